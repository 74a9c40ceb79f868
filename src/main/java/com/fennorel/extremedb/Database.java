package com.fennorel.extremedb;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

/**
 * An in-memory database of the persistent classes it is opened with. Each class becomes a table
 * named by its simple name, with a column for each instance field and an index for its Key and
 * each of its Index annotations.
 */
public class Database {
    static {
        // Runs when the class loads, before any native method of a Database can be called.
        System.loadLibrary("fennoreldb");
    }

    public enum EventType { OnNew, OnUpdate, OnDelete }

    public enum CommitPolicy { Background, Buffered, SyncFlush }

    public static class Device {
    }

    public static class SSLParameters {
    }

    /**
     * A node's id is its position among the addresses of all the cluster's nodes.
     */
    public static class ClusterParams {
        /**
         * Must be below the number of addresses; with two addresses, 2 is refused.
         */
        public int nodeId;
        public String[] addresses;
    }

    /**
     * The most bytes, transactions and milliseconds a batch may collect.
     */
    public static class ClusterWindow {
        public int maxBytes;
        public int maxTransactions;
        public int timeout;

        public ClusterWindow(int maxBytes, int maxTransactions, int timeout) {
            this.maxBytes = maxBytes;
            this.maxTransactions = maxTransactions;
            this.timeout = timeout;
        }
    }

    public static class ClusterInfo {
        public final int nodeId;
        public final int nNodes;

        ClusterInfo(int nodeId, int nNodes) {
            this.nodeId = nodeId;
            this.nNodes = nNodes;
        }
    }

    public static class ClusterNodeInfo {
        public final int nodeId;
        public final String address;

        ClusterNodeInfo(int nodeId, String address) {
            this.nodeId = nodeId;
            this.address = address;
        }
    }

    /**
     * A replica's channel as the master sees it.
     */
    public static class HAChannelInfo {
        public final int nodeId;
        public final String address;
        public final long sentTransactions;

        HAChannelInfo(int nodeId, String address, long sentTransactions) {
            this.nodeId = nodeId;
            this.address = address;
            this.sentTransactions = sentTransactions;
        }
    }

    /**
     * classNo is the class's position among the classes the database was opened with.
     */
    public static class ClassDescriptor {
        public final int classNo;

        ClassDescriptor(int classNo) {
            this.classNo = classNo;
        }
    }

    final int config;
    long id;
    private final Map<Class, ClassDescriptor> descriptors = new HashMap<>();

    /**
     * Every class must carry Persistent. A column is NOT NULL unless its field is Nullable.
     */
    public Database(int config, Class... classes) {
        this.config = config;
        StringBuilder schema = new StringBuilder();
        // cc becomes classNo, so the order of the classes passed in fixes each class's number.
        for (int cc = 0; cc < classes.length; cc++) {
            Class cls = classes[cc];
            if (!cls.isAnnotationPresent(Persistent.class)) {
                throw new IllegalArgumentException(cls + " is not Persistent");
            }
            descriptors.put(cls, new ClassDescriptor(cc));
            String table = cls.getSimpleName();
            // Names are quoted in the SQL; for Tag this gives create table "Tag" ("code" text not
            // null);
            StringJoiner columns = new StringJoiner(", ", "create table \"" + table + "\" (", ");\n");
            for (Field f : cls.getDeclaredFields()) {
                int mod = f.getModifiers();
                // Static, transient and synthetic fields get no column. Columns follow the order
                // of getDeclaredFields, which positional inserts depend on.
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isSynthetic()) {
                    columns.add("\"" + f.getName() + "\" " + columnType(f)
                                + (f.isAnnotationPresent(Nullable.class) ? "" : " not null"));
                }
            }
            schema.append(columns);
            Key key = (Key) cls.getAnnotation(Key.class);
            if (key != null) {
                // A Key annotation becomes a unique index named table_key.
                schema.append(index(table, "key", true, key));
            }
            for (Object ix : cls.getAnnotationsByType(Index.class)) {
                Index index = (Index) ix;
                schema.append(index(table, index.name(), index.unique(), index.keys()));
            }
        }
        // The whole schema is sent in one call together with the class count; id stays 0 only
        // until this returns.
        id = open(schema.toString(), classes.length);
    }

    private static String columnType(Field f) {
        Class t = f.getType();
        // Checked first, so Blob wins over any other mapping of the field's type.
        if (f.isAnnotationPresent(Blob.class) || t == byte[].class) {
            return "blob";
        }
        if (t == float.class || t == double.class || t == Float.class || t == Double.class) {
            return "real";
        }
        // Other primitives (boolean and char included), Boolean and any Number become integer;
        // everything else, such as String, becomes text.
        return t.isPrimitive() || t == Boolean.class || Number.class.isAssignableFrom(t) ? "integer" : "text";
    }

    private static String index(String table, String name, boolean unique, Key... keys) {
        StringJoiner columns = new StringJoiner(", ", "(", ");\n");
        for (Key k : keys) {
            columns.add("\"" + k.value() + "\"" + (k.descending() ? " desc" : ""));
        }
        return "create " + (unique ? "unique " : "") + "index \"" + table + "_" + name + "\" on \""
               + table + "\" " + columns;
    }

    /**
     * Throws IllegalArgumentException for a class the database was not opened with.
     */
    public ClassDescriptor getClassDescriptor(Class cls) {
        ClassDescriptor desc = descriptors.get(cls);
        if (desc == null) {
            throw new IllegalArgumentException(cls + " is not a class of this database");
        }
        return desc;
    }

    public void close() {
        // id 0 marks the database closed, so repeated calls do nothing.
        if (id != 0) {
            close(id);
            id = 0;
        }
    }

    private native long open(String schema, int nClasses);
    private native void close(long id);
}
