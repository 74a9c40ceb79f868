/*
 * Iterates a native result cursor and wraps each native row handle in a SqlTuple tied to its
 * result set. Closing detaches the cursor from the result set and frees the native handle, and the
 * finalizer calls close as well.
 */
package com.fennorel.extremedb;

import java.io.Closeable;
import java.util.Iterator;

public class SqlCursor implements Iterator<SqlTuple>, Closeable {
    private SqlResultSet rs;
    private long         id;

    public boolean  hasNext()   { return hasNext(id); }
    public SqlTuple next()      { return new SqlTuple(rs, next(id)); }
    /**
     * Removal is not supported and always throws.
     */
    public void     remove()    { throw new UnsupportedOperationException("SqlCursor.remove"); }

    public void     close() {
        // A zero id marks a closed cursor, so later calls to close, including the one from
        // finalize, do nothing.
        if (id != 0) {
            rs.detachCursor(this);
            close(id);
            id = 0;
        }
    }

    protected void finalize() {
        close();
    }

    SqlCursor(SqlResultSet resultSet, long cursor) {
        rs = resultSet;
        id = cursor;
    }

    private native boolean  hasNext(long id);
    private native long     next(long id);
    private native void     close(long id);
}
