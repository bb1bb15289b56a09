/*
 * Groups integer error codes as constants in a class that cannot be instantiated; the codes
 * through WM_INVALID_FILTER put a number in bits 4 and up with a zero low nibble.
 */
package com.melrelix.apis.processwm;

public class asysWMError
{
	// Error codes
	public final static int WM_MAIN_ERR_MASK= 0xFFFF0000;
	/**
	 * Every code listed here is below 0x10000, so masking with WM_SUB_ERR_MASK leaves it unchanged
	 * and WM_MAIN_ERR_MASK yields 0.
	 */
	public final static int WM_SUB_ERR_MASK = 0x0000FFFF;

	public final static int WM_SUCCESS = 0;
	/**
	 * For example, 0x0001 shifted left by 4 is 16, and WM_TRANSITION_NOT_ALLOWED is 0x000a
	 * shifted, which is 160.
	 */
	public final static int WM_CONNECT_FAILED = ((0x0001 << 4) | 0);
	public final static int WM_INVALID_PROCESS_DEFINITION = ((0x0002 << 4) | 0);
	public final static int WM_INVALID_ACTIVITY_NAME = ((0x0003 << 4) | 0);
	public final static int WM_INVALID_PROCESS_INSTANCE = ((0x0004 << 4) | 0);
	public final static int WM_INVALID_ACTIVITY_INSTANCE = ((0x0005 << 4) | 0);
	public final static int WM_INVALID_WORKITEM = ((0x0006 << 4) | 0);
	public final static int WM_INVALID_ATTRIBUTE = ((0x0007 << 4) | 0);
	public final static int WM_ATTRIBUTE_ASSIGNMENT_FAILED = ((0x0008 << 4) | 0);
	public final static int WM_INVALID_STATE = ((0x0009 << 4) | 0);
	public final static int WM_TRANSITION_NOT_ALLOWED = ((0x000a << 4) | 0);
	public final static int WM_INVALID_SESSION_HANDLE = ((0x000b << 4) | 0);
	public final static int WM_INVALID_QUERY_HANDLE = ((0x000c << 4) | 0);
	public final static int WM_INVALID_SOURCE_USER = ((0x000d << 4) | 0);
	public final static int WM_INVALID_TARGET_USER = ((0x000e << 4) | 0);
	public final static int WM_INVALID_FILTER = ((0x000f << 4) | 0);
	/**
	 * These four share 0x000f<<4 = 240 with WM_INVALID_FILTER and differ only in the low nibble,
	 * giving 241 to 244.
	 */
	public final static int WM_LOCKED = ((0x000f << 4) | 1);
	public final static int WM_NOT_LOCKED = ((0x000f << 4) | 2);
	public final static int WM_NO_MORE_DATA = ((0x000f << 4) | 3);
	public final static int WM_INSUFFICIENT_BUFFER_SIZE = ((0x000f << 4) | 4);

	// Private constructor prevents instantiation.
	private asysWMError()
	{
	};

}
