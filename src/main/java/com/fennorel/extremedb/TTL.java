package com.fennorel.extremedb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker annotation: parameters of Time To Live (TTL) expiration mechanism
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TTL {
    /**
     * Both limits default to 0 when the annotation omits them.
     */
    long maxCount() default 0;
    long maxTime() default 0;
}
