/*
 * Runtime annotation for types or fields that must give both a name and a Database.EventType.
 */
package com.fennorel.extremedb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target ({ElementType.TYPE, ElementType.FIELD})
@Retention (RetentionPolicy.RUNTIME)
public @interface Event
{
    String name();
    Database.EventType type();
}
