/*
 * Enumerates names under a registry key through native methods; the constructor stores the handle
 * and name and starts with index -1 and count 0.
 */
package com.melrelix.jni.win32;

import java.util.Enumeration;

class asysJniWin32RegKeyNameEnumeration implements Enumeration {
	private int keyHandle;
	private String keyName;
	private int index, count, subKeyCount, maxValueLength;

	asysJniWin32RegKeyNameEnumeration(int handle, String name) {
		index = -1;
		count = 0;
		keyHandle = handle;
		keyName = name;
	}
	
	public native boolean hasMoreElements();
	
	public native Object nextElement();
	
}
