/*
 * Unchecked exception with an optional message, so callers need not declare it.
 */
package com.melrelix.jni.win32;

class asysJniWin32EventLogException extends RuntimeException
{
	public asysJniWin32EventLogException()
	{
		super();
	}
	public asysJniWin32EventLogException(String why)
	{
		super(why);
	}
}
