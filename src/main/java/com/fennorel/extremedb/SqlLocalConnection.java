package com.fennorel.extremedb;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs SQL on the database it is connected to and keeps the result sets it returned open until
 * they are closed or detached.
 */
public class SqlLocalConnection extends Connection implements SqlConnection {
    private final List<SqlResultSet> resultSets = new ArrayList<>();

    public SqlLocalConnection(Database db) {
        super(db);
    }

    public SqlResultSet executeQuery(String sqlQuery, Object... params) {
        // Registered so that disconnect can close it; closing it removes it again through
        // detachResultSet.
        SqlResultSet rs = new SqlResultSet(this, executeQuery(id, sqlQuery, params));
        resultSets.add(rs);
        return rs;
    }

    /**
     * Returns the number of rows changed.
     */
    public int executeStatement(String sqlStatement, Object... params) {
        return executeStatement(id, sqlStatement, params);
    }

    public void detachResultSet(SqlResultSet resultSet) {
        resultSets.remove(resultSet);
    }

    /**
     * Result sets still open are closed before the connection is released.
     */
    public void disconnect() {
        // Iterates a copy because rs.close calls detachResultSet, which removes from this list
        // while the loop runs.
        for (SqlResultSet rs : new ArrayList<>(resultSets)) {
            rs.close();
        }
        // Runs only after the result sets are closed, so none outlives its native connection.
        super.disconnect();
    }

    private native long executeQuery(long id, String sqlQuery, Object[] params);
    private native int executeStatement(long id, String sqlStatement, Object[] params);
}
