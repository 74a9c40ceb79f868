/*
 * Runtime class-level annotation holding an array of Index annotations, so one type can declare
 * several.
 */
package com.fennorel.extremedb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target ({ElementType.TYPE})
@Retention (RetentionPolicy.RUNTIME)
public @interface Indexes
{
	Index[] value(); 
}
