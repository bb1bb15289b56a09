package com.melrelix.apis;

import com.melrelix.base.asysParmHashtable;

import java.net.InetAddress;

/**
 * Base class for connections to the server used by the APIs
 */

public class asysConnectBase {
	
	//API Reason codes
	public static final int RCODE_NOCONNECT		= 10;	// getLastError returns: From normal API failure
	public static final int RCODE_COMMERROR		= 11;	// getLastError returns: There was a communications error
		
	// Member variables
	public String m_lastError;
	public Object	m_transmit;
	
	private InetAddress m_host;
	private String m_ourHostname;
	private String m_ourIP;
	
	protected boolean m_debug;
	protected String m_setOurHostname;
	
	public asysConnectBase()
	{
		m_lastError = "";
		m_transmit = null;
		m_host = null;
		m_ourHostname = "";
		m_ourIP = "";
		m_debug = false;
		m_setOurHostname = "";
	}

	/**
    * Set up last error that occurred 
    */
	public void setLastError(String s)
	{
		m_lastError = s;
	}

	/**
	 * Retrieves the last error message 
	 * @return the last error message from previous API call
	 */
	public String getLastError()
	{
		return m_lastError;
	}

	public void setDebug (boolean flg)
	{
		m_debug = flg;
	}
	
	/**
	 * Allows a specific hostname and IP address to be specified for all transactions.
	 * @param hostname The IP address or hostname string
	 */
	public void setHostname (String hostname)
	{
		m_setOurHostname = hostname;
	}
	
	public int xmit (asysApiBase a)
	{
		// The base connection cannot transmit, so every call fails with RCODE_NOCONNECT.
		return RCODE_NOCONNECT;
	}
	
	public void close ()
	{
		
	}
	
	/**
	 * Adds the hostname and IP address, either the ones set via setHostname or those of the local host
	 * @param p the parameters to add the address to
	 */
	
	public void addAddressParms(asysParmHashtable p)
	{
		// A hostname set through setHostname takes precedence and is sent as both hostname and
		// ipaddr.
		if (m_setOurHostname == null || m_setOurHostname.equals (""))
		{
			// The local host lookup is cached after the first success. If it fails, m_host stays
			// null, the lookup is retried on the next call, and the empty defaults are sent.
			if (m_host == null)
			{
				try
				{
					m_host = InetAddress.getLocalHost();
					m_ourHostname = m_host.getHostName();
					m_ourIP = m_host.getHostAddress();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			p.setValue("hostname", m_ourHostname);
			p.setValue("ipaddr", m_ourIP);
		}
		else
		{
			p.setValue ("hostname", m_setOurHostname);
			p.setValue ("ipaddr", m_setOurHostname);
		}
	}
	
	public void setAuthCode (String code)
	{
		
	}
	
	public void setPswdCode (String code)
	{
		
	}
}
