package com.fennorel.extremedb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One index of a persistent class over the fields its keys name; repeated ones are held by Indexes.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(Indexes.class)
public @interface Index {
    /**
     * Joined to the table name, so the schema index is named table_name.
     */
    String name();
    Key[] keys();
    /**
     * When true, an insert that repeats existing key values fails.
     */
    boolean unique() default false;
}
