/*
 * Declares a runtime field annotation describing a sequence field: its element type, an optional
 * sort order and an element size.
 */
package com.fennorel.extremedb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Field annotation - sequence
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Sequence {
    enum Type {UInt1, UInt2, UInt4, UInt8, Int1, Int2, Int4, Int8, Float, Double, Char, DateTime}
    public enum Order {None, Ascending, Descending}

    Type type();
    /**
     * Unordered unless stated; elemSize defaults to 0.
     */
    Order order() default  Order.None;
    int elemSize() default 0;
}
