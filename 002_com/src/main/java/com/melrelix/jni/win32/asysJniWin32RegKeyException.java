/*
 * Unchecked exception for registry key errors, with an optional message.
 */
package com.melrelix.jni.win32;

class asysJniWin32RegKeyException extends RuntimeException {

	public asysJniWin32RegKeyException() { }
	
	public asysJniWin32RegKeyException(String s) {
		super(s);
	}
	
}
