/*
 * Field annotation kept at runtime, with one optional int value that defaults to 0.
 */
package com.fennorel.extremedb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target ({ElementType.FIELD})
@Retention (RetentionPolicy.RUNTIME)
public @interface Dimension
{
	int value() default 0;
}
