/*
 * Runtime class-level annotation naming a key by string, ascending unless descending is set to
 * true.
 */
package com.fennorel.extremedb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target ({ElementType.TYPE})
@Retention (RetentionPolicy.RUNTIME)
public @interface Key
{
	String value(); 
	boolean descending() default false;
}
