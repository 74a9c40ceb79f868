/*
 * Interface for objects that expose one no-argument initialize method.
 */
package com.fennorel.extremedb;

public interface Initializable
{
	public void initialize();
}
