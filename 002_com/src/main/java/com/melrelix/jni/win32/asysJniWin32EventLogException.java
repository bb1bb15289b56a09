/*
 * Unchecked exception for event log errors, with an optional message.
 */
package com.melrelix.jni.win32;

class asysJniWin32EventLogException extends RuntimeException {

	public asysJniWin32EventLogException() { }
	
	public asysJniWin32EventLogException(String s) {
		super(s);
	}
	
}
