/*
 * Default notification channel: initialize always succeeds without reading its parameters, stop
 * does nothing, and sendMessage always reports failure without sending anything.
 */
package com.melrelix.agents.data.notify;

import java.util.Hashtable;
import java.util.Vector;

public class channelBase
{
	public boolean initialize
	(
	Hashtable parms, 
	StringBuffer err
	)
	{
		boolean retCode = true;

		// OK, channel is setup.
		return retCode;
	}

	public void stop()
	{
		// NOP
	}

	public boolean sendMessage
	(
	Vector toCharAttrs,
	String sub, 
	String content, 
	Vector attachments, 
	StringBuffer err
	)
	{
		boolean retCode = false;

		return retCode;
	}
}
