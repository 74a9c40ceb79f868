/*
 * Unchecked exception for SQL errors; the message is kept in a public final field and returned by
 * getMessage, not passed to the superclass.
 */
package com.fennorel.extremedb;

public class SqlException extends RuntimeException {
    public final String message;

    public SqlException(String message) {
        this.message = message;
    }
    public String getMessage() {
        return message;
    }
}
