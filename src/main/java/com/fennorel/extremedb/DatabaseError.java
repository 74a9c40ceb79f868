/*
 * Unchecked exception carrying a numeric error code and its description, which getMessage combines
 * into one text.
 */
package com.fennorel.extremedb;

public class DatabaseError extends RuntimeException
{
	public final int errorCode;					
	public final String errorCodeDescription;

	public DatabaseError(int code, String description) 
	{
		errorCode = code;
		errorCodeDescription = description;
	}
	
	public String getMessage() 
	{
	    return "eXtremeDB runtime error " + errorCode + ": " + errorCodeDescription; 
	}
}
