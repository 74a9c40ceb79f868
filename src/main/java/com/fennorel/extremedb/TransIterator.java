/*
 * Holds transaction iterators backed by native handles. JsonConverter creates one that writes JSON
 * to the given output stream, and close releases the handle only once.
 */
package com.fennorel.extremedb;

import java.io.OutputStream;

public class TransIterator {

    /**
     * ReplicaConnection.Parameters accepts an instance as its filtering iterator.
     */
    public static abstract class Iterator {
        /**
         * Native handle; zero means already closed, so repeated close calls do nothing.
         */
        long handle;

        public void close() {
            if (handle != 0) {
                closeIterator(handle);
                handle = 0;
            }
        }
    }

    public static class JsonConverter extends Iterator {
        private OutputStream os;

        public JsonConverter(OutputStream os, boolean compact, boolean ignoreStreamErrors) {
            this.os = os;
            this.handle = createJsonConverter(os, compact, ignoreStreamErrors);
        }

        /**
         * Same as the full constructor, with compact output on and stream errors not ignored.
         */
        public JsonConverter(OutputStream os) {
            this.os = os;
            this.handle = createJsonConverter(os, true, false);
        }

        protected void finalize() {
            close();
        }

    }

    private static native long createJsonConverter(OutputStream os, boolean compact, boolean ignoreStreamErrors);

    private static native void closeIterator(long handle);
}
