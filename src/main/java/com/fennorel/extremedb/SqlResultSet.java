package com.fennorel.extremedb;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one query. Each iterator is a new cursor over them from the first row.
 */
public class SqlResultSet implements Iterable<SqlTuple> {
    private SqlConnection conn;
    private long id;
    private final List<SqlCursor> cursors = new ArrayList<>();

    SqlResultSet(SqlConnection conn, long id) {
        this.conn = conn;
        this.id = id;
    }

    public SqlCursor iterator() {
        // Each call opens a new native cursor and tracks it so that close can close it.
        SqlCursor cursor = new SqlCursor(this, openCursor(id));
        cursors.add(cursor);
        return cursor;
    }

    /**
     * Throws SqlException for a name that the result has no column for.
     */
    public int getColumnNo(String name) {
        return getColumnNo(id, name);
    }

    void detachCursor(SqlCursor cursor) {
        cursors.remove(cursor);
    }

    /**
     * Closes the open cursors and detaches from the connection once; later calls do nothing.
     */
    public void close() {
        if (id != 0) {
            // Iterates a copy so the list may change while the cursors are closed.
            for (SqlCursor cursor : new ArrayList<>(cursors)) {
                cursor.close();
            }
            conn.detachResultSet(this);
            close(id);
            id = 0;
        }
    }

    private native long openCursor(long id);
    private native int getColumnNo(long id, String name);
    private native void close(long id);
}
