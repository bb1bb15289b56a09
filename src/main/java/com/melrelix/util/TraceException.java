/*
 * Checked exception for trace failures, with an optional message.
 */
package com.melrelix.util;

public class TraceException extends Exception {

	public TraceException() { }

	public TraceException(String exMsg) {
		super(exMsg);
	}

}
