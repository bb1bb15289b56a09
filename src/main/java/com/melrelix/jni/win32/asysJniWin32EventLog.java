/*
 * Passes event reports to the native reportEvent method; the static block loads the
 * asysWin32EventLog library when the class is initialized.
 */
package com.melrelix.jni.win32;

public class asysJniWin32EventLog {

	public asysJniWin32EventLog() { }
	
	// Implemented in the native asysWin32EventLog library.
	public native void reportEvent(
		int eventType, String eventSource, int eventID,
		String messageFile, String message);

	static {
		System.loadLibrary("asysWin32EventLog");
	}
}
