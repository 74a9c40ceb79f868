package com.fennorel.extremedb;

/**
 * Class that controls the master-replica evolution. Connects to @see Database that is been replicated
 * All methods of the class may throw com.fennorel.extremedb.DatabaseError if problems detected at native level
 * All methods of the class are thread-safe
 */
public class ReplicaConnection extends Connection {
    /**
     * Replication starts only when attachMaster is called on this connection.
     */
    public ReplicaConnection(Database db) {
        super(db);
    }

    /**
     * Each value is a distinct single bit, so several can be OR-ed together into
     * Parameters.modeFlags.
     */
    public static final int MCO_HAMODE_FORCE_MASTER = 0x4000;
    public static final int MCO_HAMODE_FORCE_SYNC = 0x10000;
    public static final int MCO_HAMODE_SEND_RESTLIST = 0x20000;
    public static final int MCO_HAMODE_EXPLICIT_WRITE_ACCESS = 0x40000;

    /**
     * Receives progress and failure events from the replica during attach and synchronization.
     */
    public interface ReplicaNotifying {
        public enum NotificationCode {
            Connected,
            ConnectFailed,
            DbEqual,
            DbLoadBegin,
            DbLoadFailed,
            DbLoadOK,
            CommitFailed,
            ReplicaStopped,
            DbCreationFailed,
            HotSync,
            HotSyncEnd,
            StatefulSync,
            StatefulSyncEnd,
            MasterDbExtended,
            MasterDbCleaned
        }

        /**
         * The meaning of param depends on the notification code.
         */
        void onNotify(NotificationCode code, long param);
    }

    public static class Parameters {
        public static final int MSEC = 1000;
        /**
         * Timeout of commit operation
         */
        public int commitTimeout;

        /**
         * Amount of time replica waits for master connection establishment
         */
        public int initialTimeout;

        /**
         * Amount of time replica waits for master's answer
         */
        public int waitDataTimeout;

        /**
         * Number of reconnection attempts if the master becomes inaccessible
         * When set to 0 the replica won't attempt to reconnect -just stops the synchronization with the master
         */
        public int repeatCounter;

        /**
         * Default multicast port number
         */
        public int mcastPort;

        /**
         * Multicast address
         */
        public String mcastAddr;

        /**
         * Policy of commit for initial data loading from master
         */
        public Database.CommitPolicy initialCommitPolicy;

        /**
         * Maximum number objects that replica commits as a single local transaction during initial data loading from master
         */
        public int initialObjsInTrans;

        /**
         * Upper bound of batch size in bytes
         */
        public int batchCommitBSize;

        /**
         * Upper bound of batch size in transactions
         */
        public int batchCommitLength;

        /**
         * Batch commit period in milliseconds
         */
        public int batchCommitPeriod;

        /**
         * Combination of the MCO_HAMODE_* bits above.
         */
        public int modeFlags;

        /**
         * Interrupt indicator
         */
        public String cancelpointAddr;

        /**
         * Specifies the notification function
         */
        public ReplicaNotifying notifyCallback;

        /**
         * Level of traffic compression
         */
        public int compressionLevel;

        /**
         * Iterator to perform data filtering
         */
        public TransIterator.Iterator iterator;

        /**
         * SSL configuration
         */
        public Database.SSLParameters sslParameters = null;

        /**
         * Native defaults are loaded first and modeFlags is assigned afterwards. Reversed, the
         * defaults would overwrite the caller's flags.
         */
        public Parameters(int modeFlags) {
            initParameters(this);
            this.modeFlags = modeFlags;
        }

        /**
         * Every field takes whatever default initParameters fills in. The caller may change fields
         * before passing the object to attachMaster.
         */
        public Parameters() {
            initParameters(this);
        }
    }

    /**
     * Connects to master @see java.net.InetAddress, initiates replication on this database connection
     *
     * @param address    Master database address: "192.168.0.10:20000" or "MCO_SSL_URL\x1cPARAM=value\x1cPARAM=value"
     * @param parameters @see ReplicaConnection.Parameters
     * @param timeout    Connection timeout
     * @return -true if same database at master and replica
     */
    public boolean attachMaster(String address, Parameters parameters, int timeout) {
        // id is the native handle of this connection, inherited from Connection.
        return attachMaster(id, address, parameters, timeout);
    }

    /**
     * Interrupts replication.
     */
    public void stopReplication() {
        stopReplication(id);
    }

    /**
     * Enable filter handling
     */
    public void enableFilter(boolean enable) {
        enableFilter(id, enable);
    }

    /**
     * Cancel replication waiting
     *
     * @param address Address of the cancelpoint
     * @param mode    Specifies how the Wait operation should be cancelled.
     *                Cancellation can be done in two different ways: soft, -can be ignored by the
     *                target application, or hard - target application cannot ignore it.
     */
    public static native void cancel(String address, int mode);

    /**
     * The native methods take the connection handle explicitly. The public wrappers always pass
     * this connection's id.
     */
    private native boolean attachMaster(long connPtr, String address, Parameters parameters, int timeout);

    private native void stopReplication(long connPtr);

    private native void enableFilter(long connPtr, boolean enable);

    /**
     * Static because it only fills the given Parameters object and needs no connection handle.
     */
    private native static void initParameters(Parameters parameters);
}
