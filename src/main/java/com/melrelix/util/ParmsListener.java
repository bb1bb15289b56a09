/*
 * Callback contract for the start and end of a typed parameter set.
 */
package com.melrelix.util;

import java.util.Hashtable;

public interface ParmsListener {
	public void startParms(String type, Hashtable parms);
	public void endParms(String type);
}
