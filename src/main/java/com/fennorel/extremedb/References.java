/*
 * Declares a runtime field annotation naming the persistent class that the field refers to.
 */
package com.fennorel.extremedb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Field annotation - reference to persistent class
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface References {
    /**
     * Class of the referenced persistent type.
     */
    Class value();
}
