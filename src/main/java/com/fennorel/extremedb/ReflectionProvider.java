/*
 * Defines a pluggable way to get a class's default constructor and write field values, with one
 * setter per primitive type plus a generic object setter; every method may throw any exception.
 */
package com.fennorel.extremedb;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public interface ReflectionProvider {
    /**
     * Returns the no-argument constructor of cls.
     */
    Constructor getDefaultConstructor(Class cls) throws Exception;
    void setInt(Field type, Object obj, int value) throws Exception;
    void setLong(Field type, Object obj, long value) throws Exception;
    void setShort(Field type, Object obj, short value) throws Exception;
    void setChar(Field type, Object obj, char value) throws Exception;
    void setByte(Field type, Object obj, byte value) throws Exception;
    void setFloat(Field type, Object obj, float value) throws Exception;
    void setDouble(Field type, Object obj, double value) throws Exception;
    void setBoolean(Field type, Object obj, boolean value) throws Exception;
    /**
     * Writes reference-typed values, with no primitive conversion.
     */
    void set(Field type, Object obj, Object value) throws Exception;
}
