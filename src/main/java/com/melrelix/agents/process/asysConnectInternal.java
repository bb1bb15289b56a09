package com.melrelix.agents.process;

/**
 The [asysConnectInternal] class forwards transactions to another processor and waits for the response.
<BR><BR>
*/
public class asysConnectInternal 
	{
	//~ Instance/static variables .............................................

	// Declare public variables
	public String m_lastError;			// Last error message
	
	// Declare private variables
	private String m_procId = "";
	/**
	 * Owner processor used to forward the request to the target processor.
	 */
	private asysAgentProcess m_env = null;
	private boolean m_async = false;
	private int m_parseRet = 10;
	private trans m_rsp = null;

	//~ Constructors ...........................................................

	// Api Object
	public asysConnectInternal(asysAgentProcess env, String procId, boolean async)
		{
		m_lastError = "";
		
		m_env = env;
		m_procId = procId;
		m_async = async;
		
		m_rsp = null;
		}

	//~ Methods ................................................................

	// Send Message
	public synchronized trans xmit(trans tr, String toProc)
		{
		// Inits
		m_rsp = null;
		// Stamped with this processor's id so the reply can be routed back.
		tr.m_from = m_procId;
		
		// Inits
		tr.m_connect = this;
		
		// Start the transaction
		if (!m_env.procForward(tr, m_procId, toProc))
			{
			// procForward returned false; this message takes it that the target processor is
			// unknown.
			m_lastError = "Target processor '" + toProc + "' doesn't exist";
			return null;
			}
	
		// Wait for results
		if (!m_async)
			{
			try
				{
				// Gives up the monitor so setResults can store the reply and notify this thread.
				wait();
				}
			catch (Exception ex)
				{
				m_lastError = "Exception waiting for processor response :: " + ex.getMessage();
				}
			}
		
		// Null in async mode, or when the wait ended before a reply arrived.
		return m_rsp;
		}
	
	
	// Receive Results
	public synchronized void setResults(trans tr) {m_rsp = tr; notify();}
	}
