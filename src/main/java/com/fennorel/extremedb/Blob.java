/*
 * Runtime-retained marker annotation for fields; it has no values, so only its presence can be
 * read.
 */
package com.fennorel.extremedb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target ({ElementType.FIELD})
@Retention (RetentionPolicy.RUNTIME)
public @interface Blob
{
}
