package com.melrelix.apis;

import com.melrelix.base.asysParmHashtable;

import java.net.InetAddress;

public class asysConnectBase
{
	// xmit() return codes
	public static final int RCODE_NOCONNECT = 10;
	public static final int RCODE_COMMERROR = 11;

	// public data
	public String m_lastError = "";	// debugging info for general communication errors
	public Object m_transmit = null;

	// private data
	private InetAddress localAddress;
	private String hostName;
	private String hostAddress;

	// protected data
	protected boolean m_debug;
	
	/**
	 * Starts with no cached address, so the first addAddressParms call looks it up and later calls
	 * reuse it.
	 */
	public asysConnectBase()
	{
		m_debug = false;
		localAddress = null;
		hostName = "";
		hostAddress = "";
	}

	// Get/set the most recent error
	public void setLastError(String error)
	{
		m_lastError = error;
	}
	public String getLastError()
	{
		return m_lastError;
	}

	public void setDebug(boolean debug)
	{
		m_debug = debug;
	}

	// Transmit an API to the server
	// The base implementation has no connection and returns RCODE_NOCONNECT
	public int xmit(asysApiBase api)
	{
		// Subclasses that hold a real connection override this; any caller must treat
		// RCODE_NOCONNECT as a normal outcome.
		return RCODE_NOCONNECT;
	}

	// Close connection
	public void close()
	{
	}

	// Add host computer name and IP address to parameter hashtable
	public void addAddressParms(asysParmHashtable parms)
	{
		// Look up the local address once; failures leave the previous values
		if (localAddress == null)
		{
			try
			{
				// Stays null on failure, so the next call tries the lookup again.
				localAddress = InetAddress.getLocalHost();
				hostName = localAddress.getHostName();
				hostAddress = localAddress.getHostAddress();
			}
			catch (Exception e)
			{
			}
		}
		// If the lookup failed, both values stay empty strings, so the keys are still always set.
		parms.setValue("hostname", hostName);
		parms.setValue("ipaddr", hostAddress);
	}

	// Placeholders for authorization and security verification
	public void setAuthCode(String authCode)
	{
	}
	public void setPswdCode(String pswdCode)
	{
	}

}
