/*
 * Field annotation kept at runtime whose single string value must always be supplied.
 */
package com.fennorel.extremedb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target ({ElementType.FIELD})
@Retention (RetentionPolicy.RUNTIME)
public @interface Encoding
{
	String value();
}
