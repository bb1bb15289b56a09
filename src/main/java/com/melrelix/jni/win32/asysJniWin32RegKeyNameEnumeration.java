/*
 * Enumeration whose nextElement and hasMoreElements are native methods; the Java side only stores
 * the root number and path it is built with.
 */
package com.melrelix.jni.win32;

import java.util.Enumeration;

class asysJniWin32RegKeyNameEnumeration implements Enumeration
{
	private int root;
	private String path;

	asysJniWin32RegKeyNameEnumeration(int theRoot, String thePath)
	{
		root = theRoot;
		path = thePath;
	}

	public native Object nextElement();
	public native boolean hasMoreElements();

	private int index = -1;
	private int hkey = 0;
	private int maxsize;
	private int count;
}
