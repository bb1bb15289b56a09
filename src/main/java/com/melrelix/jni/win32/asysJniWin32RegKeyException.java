/*
 * Unchecked exception with an optional message, so callers need not declare it.
 */
package com.melrelix.jni.win32;

class asysJniWin32RegKeyException extends RuntimeException
{
	public asysJniWin32RegKeyException()
	{
		super();
	}
	public asysJniWin32RegKeyException(String why)
	{
		super(why);
	}
}
