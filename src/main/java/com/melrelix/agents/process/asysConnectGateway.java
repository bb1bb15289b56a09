package com.melrelix.agents.process;

import com.melrelix.base.asysTransact;

/**
 The [asysConnectGateway] class sends transactions to the process gateway and waits for the results.
<BR><BR>
*/
public class asysConnectGateway 
	{
	//~ Instance/static variables .............................................

	// Declare public variables
	public String m_lastError;			// Last error message
	/**
	 * Set by setResults from the reply; stays null when the send fails or the wait ends with no
	 * reply.
	 */
	public asysTransact m_res;			// Results message
	
	// Declare private variables
	private String m_procId = "";
	/**
	 * Queues each request so the reply can be matched back to this connection's trans.
	 */
	private cmnds m_cmds = null;
	private boolean m_async = false;
	private int m_parseRet = 10;

	//~ Constructors ...........................................................

	// Connect Object
	public asysConnectGateway(String procId, cmnds cmds, boolean async)
		{
		m_lastError = "";
		
		m_procId = procId;
		m_cmds = cmds;
		m_async = async;
		
		m_res = null;
		}

	//~ Methods ................................................................

	// Send Message
	public synchronized asysTransact xmit(asysTransact transact)
		{
		// Inits
		m_res = null;

		// Create a transaction object
		trans tr = new trans(trans.GATETRANS);
		tr.m_from = m_procId;
		tr.m_connect = this;
		
		// Start the transaction
		StringBuffer err = new StringBuffer();
		// The request is queued and sent before waiting, so this thread holds the monitor until
		// wait() frees it for setResults.
		if (!m_cmds.sendProcGateway(tr, transact, err))
			{
			m_lastError = err.toString();
			return null;
			}
		
		// Wait for results
		if (!m_async)
			{
			try
				{
				// Plain wait() with no loop or timeout; a stray wakeup returns m_res as still
				// null.
				wait();
				}
			catch (Exception ex)
				{
				// The wait failed, so m_res is returned as it stands, normally null.
				m_lastError = "Exception waiting for process gateway response :: " + ex.getMessage();
				}
			}
		
		return m_res;
		}
	
	// Receive Results
	public synchronized void setResults(trans tr) {m_res = tr.m_res; notify();}
	}
