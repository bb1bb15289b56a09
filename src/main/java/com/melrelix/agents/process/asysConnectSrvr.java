package com.melrelix.agents.process;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;

/**
 The [asysConnectSrvr] class provides the API connection that sends requests
 through a server gateway.
<BR><BR>
*/
public class asysConnectSrvr extends asysConnectBase
	{
	//~ Instance/static variables .............................................

	// Declare private variables
	private String m_procId = "";
	private cmnds m_cmds = null;
	private String m_user = "";
	/**
	 * Null sends through the native gateway; otherwise sendAnyGateway targets this server.
	 */
	private String m_server = null;
	private boolean m_async = false;
	/**
	 * Stays 10 until setResults stores the parser's code, so 10 marks a reply that never came; it
	 * is not reset between calls.
	 */
	private int m_parseRet = 10;

	//~ Constructors ...........................................................

	// Connect Object
	public asysConnectSrvr(String procId, cmnds cmds, boolean async)
		{
		m_procId = procId;
		m_cmds = cmds;
		m_async = async;
		}

	// Connect Object
	public asysConnectSrvr(String procId, cmnds cmds, boolean async, String user)
		{
		m_procId = procId;
		m_cmds = cmds;
		m_async = async;
		m_user = user;
		}

	// Connect Object
	public asysConnectSrvr(String procId, cmnds cmds, boolean async, String user, String server)
		{
		m_procId = procId;
		m_cmds = cmds;
		m_async = async;
		m_user = user;
		m_server = server;
		}

	//~ Methods ................................................................

	// Send Message
	public synchronized int xmit(asysApiBase api)
		{
		// Create a transaction object
		trans tr = new trans(trans.APITRANS);
		tr.m_from = m_procId;
		
		// Setup the connection
		tr.m_apiBase = api;
		tr.m_connect = this;
		
		// Start the transaction
		StringBuffer err = new StringBuffer();
		// The three constructors leave m_server null unless a server is given.
		if (m_server == null)
			{
			if (!m_cmds.sendNativeGateway(tr, api.m_out, m_user, err))
				{
				api.setLastError(err.toString());
				// 1 marks a send failure; the detail is already on the API object.
				return 1;
				}
			}
		else
			{
			if (!m_cmds.sendAnyGateway(tr, api.m_out, m_user, m_server, err))
				{
				api.setLastError(err.toString());
				return 1;
				}
			}
			
		// Wait for results
		if (!m_async)
			{
			try
				{
				// Released by notify() in setResults; an interruption is ignored and the check on
				// m_parseRet below covers it.
				wait();
				}
			catch (Exception ex)
				{
				}
			
			// 10 means no results were parsed yet
			if (m_parseRet == 10)
				api.setLastError("API results not returned");
				
			// Async calls return 0 at once; the result code arrives later through setResults.
			return m_parseRet;
			}
		else return 0;
		}	
	
	// Receive Results
	public synchronized int setResults(trans tr)
		{
		// Output the results
		asysApiBase api = (asysApiBase)tr.m_apiBase;
		// The API object parses the raw reply itself; its return code becomes xmit's result.
		m_parseRet = api.xmitResponse(tr.m_res);
	
		notify();
		
		return m_parseRet;
		}
	}
