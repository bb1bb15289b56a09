/*
 * Sends a transaction to another agent for one processor and, unless built as async, blocks until
 * the agent hands back the reply through setResults.
 */
package com.melrelix.agents.process;

import com.melrelix.base.asysTransact;

public class asysConnectAgent
{
	private String			m_procId	= "";
	private cmnds			m_cmds		= null;
	private boolean			m_async		= false;

	private int				m_parseRet	= 10;

	public String			m_lastError	= "";
	public asysTransact		m_res		= null;

	public asysConnectAgent(String procId, cmnds cmds, boolean async)
	{
		m_procId = procId;
		m_cmds = cmds;
		m_async = async;
	}

	public synchronized asysTransact xmit(asysTransact t, String agent, String addr)
	{
		m_res = null;

		trans	tr	= new trans(trans.AGENTTRANS);
		tr.m_from = m_procId;
		tr.m_connect = this;

		StringBuffer	err	= new StringBuffer();
		if (!m_cmds.sendAgent(tr, t, agent, addr, err))
		{
			m_lastError = err.toString();
			return null;
		}

		// Async callers return without waiting; the reply lands in m_res when setResults runs.
		if (!m_async)
			try
			{
				wait();
			}
			catch (Exception e)
			{
				m_lastError = "Exception waiting for agent response :: " + e.getMessage();
			}

		return m_res;
	}

	public synchronized void setResults(trans tr)
	{
		m_res = tr.m_res;
		notify();
	}
}
