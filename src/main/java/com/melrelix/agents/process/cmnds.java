/*
 * Sends requests to agents and gateways through the parent agent process. It keeps each pending
 * request in a table keyed by a numeric sync id, so a reply can be matched back to its trans
 * object. Each send method stores the request on the trans, registers it with addQueue, writes the
 * id into m_syncId, fills sender and routing fields, and then calls the parent's send. On a failed
 * send it logs a numbered message, appends the same text to the caller's err buffer and removes
 * the entry it just queued. getQueue takes an entry out by id, so each entry can be claimed only
 * once.
 */
package com.melrelix.agents.process;

import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;

import java.util.Hashtable;

/**
 The [cmnds] class queues transactions and sends them to agents and gateways.
<BR><BR>
*/
public class cmnds
	{
	//~ Instance/static variables .............................................

	// Variables
	private asysAgentProcess m_parent;
	/**
	 * Last id issued. addQueue increments it before use, so the first id handed out is "2" and
	 * later ids rise by one.
	 */
	private int m_transId = 1;
	/**
	 * Pending trans objects keyed by the id string. Hashtable is synchronized itself, and the
	 * methods below also lock on this object.
	 */
	private Hashtable m_queue = new Hashtable();
	
	//~ Constructors ...........................................................

	// cmnds
	public cmnds(asysAgentProcess parent)
		{
		m_parent = parent;
		}
		
	//~ Methods ................................................................

	// Add to queue
	public synchronized String addQueue(trans tr)
		{
		// The increment and the put run under the same lock, so two concurrent callers can never
		// receive the same id.
		m_transId++;
		String idStr= Integer.toString(m_transId);
		m_queue.put(idStr, tr);
		return(idStr);
		}
	
	// Get from queue
	public synchronized trans getQueue(String transId)
		{
		// Lookup and removal happen together, so an id is claimed at most once; a repeated or
		// unknown id returns null.
		trans tr = (trans)m_queue.get(transId);
		if (tr != null) m_queue.remove(transId);
		return(tr);
		}
	
	// Get from queue
	public trans getQueue(asysTransact transact)
		{
		// Hashtable throws NullPointerException for a null key, so the transaction must carry an
		// id set by one of the send methods.
		String transId = transact.m_syncId;
		return getQueue(transId);
		}
	
	// Send command to agent
	public boolean sendAgent(trans tr, asysTransact transact, String agent, String addr, StringBuffer err)
		{
		// Save the request in the transaction queue
		tr.m_req = transact;
		// The request is registered before the send, so its id can be written into the request and
		// travel with it.
		String transId = addQueue(tr);
		transact.m_syncId = transId;
		
		// Send the message
		transact.m_srcAgent = m_parent.m_name;
		boolean sendOk = m_parent.send(transact, agent, addr);
		if (!sendOk)
			{
			// The same message number and arguments go to both the log and the caller's err
			// buffer, so both carry the same text.
			m_parent.m_compLog.logMessage(5056, "Unable to send transaction to agent %1 on server %2.", agent, addr);
			err.append(m_parent.m_compLog.getMessage(5056,
				"Unable to send transaction to agent %1 on server %2.", agent, addr));
			// Drops the entry queued above, so a failed send leaves nothing pending.
			if (tr != null) getQueue(transId);
			return false;
			}
			
		return true;
		}

	// Send command to process gateway
	public boolean sendProcGateway(trans tr, int cmd, asysParmHashtable parms, asysParmBase data, StringBuffer err) 
		{return sendGateway(m_parent.m_processServer, m_parent.m_processGateway, tr, cmd, parms, data, err);}

	// Send command to gateway
	public boolean sendProcGateway(trans tr, asysTransact transact, StringBuffer err)
		{
		// Save the request in the transaction queue
		tr.m_req = transact;
		String transId = addQueue(tr);
		transact.m_syncId = transId;
		
		// Update the message
		asysParmHashtable parms = (asysParmHashtable)transact.m_parm;
		// The caller's parameter table is readdressed in place to the configured process gateway;
		// m_parm must be an asysParmHashtable or the cast throws.
		parms.m_id = m_parent.m_processGateway;
		
		// Send the message
		transact.m_srcAgent = m_parent.m_name;
		// The request goes to the DATA agent on the process server, and the gateway id travels
		// inside the parms.
		boolean sendOk = m_parent.send(transact, "DATA", m_parent.m_processServer);
		if (!sendOk)
			{
			m_parent.m_compLog.logMessage(5001,
				"Unable to send to gateway %1 on server %2.", m_parent.m_processGateway, m_parent.m_processServer);
			err.append(m_parent.m_compLog.getMessage(5001,
				"Unable to send to gateway %1 on server %2.", m_parent.m_processGateway, m_parent.m_processServer));
			if (tr != null) getQueue(transId);
			return false;
			}
			
		return true;
		}
		
	// Send command to native gateway
	public boolean sendNativeGateway(trans tr, int cmd, asysParmHashtable parms, asysParmBase data, StringBuffer err) 
		{return sendGateway(m_parent.m_xvarmServer, m_parent.m_xvarmGateway, tr, cmd, parms, data, err);}
		
	// Send command to native gateway
	public boolean sendNativeGateway(trans tr, asysTransact transact, String user, StringBuffer err)
		{
		// Save the request in the transaction queue
		tr.m_req = transact;
		String transId = addQueue(tr);
		transact.m_syncId = transId;
		
		// Update the message
		asysParmHashtable parms = (asysParmHashtable)transact.m_parm;
		// Same pattern as sendProcGateway, but addressed to the native gateway and server from the
		// parent.
		parms.m_id = m_parent.m_xvarmGateway;
		
		// Send the message
		if ((user == null) || (user.length() == 0)) transact.m_user = "XPROC";
		else transact.m_user = user;
		// Whichever user name was chosen above, the password is blanked and the same fixed auth
		// code is set.
		transact.m_pswd = "";
		transact.m_authCode = "$$00$$";
		
		transact.m_srcAgent = m_parent.m_name;
		boolean sendOk = m_parent.send(transact, "DATA", m_parent.m_xvarmServer);
		if (!sendOk)
			{
			m_parent.m_compLog.logMessage(5001,
				"Unable to send to gateway %1 on server %2.", m_parent.m_xvarmGateway, m_parent.m_xvarmServer);
			err.append(m_parent.m_compLog.getMessage(5001,
				"Unable to send to gateway %1 on server %2.", m_parent.m_xvarmGateway, m_parent.m_xvarmServer));
			if (tr != null) getQueue(transId);
			return false;
			}
			
		return true;
		}

	// Send command to any gateway
	public boolean sendAnyGateway(trans tr, asysTransact transact, String user, String server, StringBuffer err)
		{
		// Save the request in the transaction queue
		tr.m_req = transact;
		String transId = addQueue(tr);
		transact.m_syncId = transId;
		
		// Send the message
		if ((user == null) || (user.length() == 0)) transact.m_user = "XPROC";
		else transact.m_user = user;
		transact.m_pswd = "";
		transact.m_authCode = "$$00$$";
		
		transact.m_srcAgent = m_parent.m_name;
		// The target agent is taken from the request and the server from the caller. The parms are
		// not readdressed here, so m_id must already name the gateway, which the failure log below
		// reads.
		boolean sendOk = m_parent.send(transact, transact.m_targetAgent, server);
		if (!sendOk)
			{
			asysParmHashtable parms = (asysParmHashtable)transact.m_parm;
			m_parent.m_compLog.logMessage(5001,
				"Unable to send to gateway %1 on server %2.", parms.m_id, server);
			err.append(m_parent.m_compLog.getMessage(5001,
				"Unable to send to gateway %1 on server %2.", parms.m_id, server));
			if (tr != null) getQueue(transId);
			return false;
			}
			
		return true;
		}
		
	// Send as procgateway
	private boolean sendGateway(String server, String gateway, trans tr, int cmd, asysParmHashtable parms, asysParmBase data, StringBuffer err) 
		{
		// Save the request in the transaction queue
		asysTransact transact = m_parent.newTransact(asysCmnd.DATA_ENGINECMD, 2);
		String transId = "";
		// With a null tr the request is sent without being queued, transId stays empty, and no
		// reply can be matched to it.
		if (tr != null)
			{
			tr.m_req = transact;
			transId = addQueue(tr);
			transact.m_syncId = transId;
			}
		
		// Update the message
		parms.m_id = gateway;
		parms.m_subCmd = cmd;
		transact.m_parm = parms;
		transact.m_data = data;
		
		// Send the message
		transact.m_user = "XPROC";
		transact.m_pswd = "";
		transact.m_authCode = "$$00$$";
		
		boolean sendOk = m_parent.send(transact, "DATA", server);
		if (!sendOk)
			{
			m_parent.m_compLog.logMessage(5001,
				"Unable to send to gateway %1 on server %2.", gateway, server);
			err.append(m_parent.m_compLog.getMessage(5001,
				"Unable to send to gateway %1 on server %2.", gateway,server));
			if (tr != null) getQueue(transId);
			return false;
			}
			
		return true;
		}
	}
