/*
 * Declares the SQL operations: queries that return result sets, statements that return an int,
 * disconnecting, and detaching a result set.
 */
package com.fennorel.extremedb;

public interface SqlConnection {
    SqlResultSet executeQuery(String sqlQuery, Object... params);
    int executeStatement(String sqlStatement, Object... params);
    void disconnect();
    void detachResultSet(SqlResultSet resultSet);
}
