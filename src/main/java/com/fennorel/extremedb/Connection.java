package com.fennorel.extremedb;

/**
 * A native connection to a database; subclasses key their native calls by id.
 */
public class Connection {
    protected Database db;
    /**
     * Holds the native handle; 0 means disconnected.
     */
    protected long id;

    public Connection(Database db) {
        this.db = db;
        id = connect(db.id);
    }

    /**
     * Releases the native connection once. Zeroing id makes repeated calls do nothing.
     */
    public void disconnect() {
        if (id != 0) {
            disconnect(id);
            id = 0;
        }
    }

    private native long connect(long db);
    private native void disconnect(long id);
}
