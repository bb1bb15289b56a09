package com.melrelix.util;

import java.util.Hashtable;

/**
 * The <code>asysConfigIF</code> interface is implemented by interested parties
 * wishing to read configurations. This interface is designed to allow any number
 * or type of configuration to be parsed using the same XML file.
 *
 */
public interface asysConfigIF
{
	/**
	 * Interested parties must grab the configurations they need.
	 * @param kind Identifies a specific configuration
	 * @param parms Optional parameters
	 */
	public void startParms(String kind, Hashtable parms);
	/**
	 * Interested parties must finish parsing the configurations they need.
	 * @param kind Identifies a specific configuration
	 */
	public void endParms(String kind);
}
