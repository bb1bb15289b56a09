package com.melrelix.apis;

import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;

/**
 * Generic API that sends any trans command to a server component.
 * <ol>
 * <li>Create a connection, for example an <b>asysConnectHttp</b>.</li>
 * <li>Create an asysApiGeneric with the trans command, target agent, target component and sub command.</li>
 * <li>Fill an <b>asysParmHashtable</b> with the required field data and call <b>transact(p)</b>.</li>
 * <li>On a non-zero return, <b>getLastError()</b> gives the error message.</li>
 * </ol>
 * On success the response data is available in <b>m_results</b>.
 * 
 * @see asysParmBase
 * 
 * @see asysParmHashtable
 * 
 * @see asysApiBase
 * 
 * @see asysConnectBase
 * 
 * @see asysConnectHttp
 */

public class asysApiGeneric extends asysApiBase {
	private int m_op;
	private int m_transCmd;
	private String m_agent;
	private String m_targetComp;
	private int m_subCmd;
	
	/**
	 * The response data of the last successful transaction
	 */
	public asysParmBase m_results;
	
	/**
	 * This is a generic API used to perform any trans operation
	 * 
	 * @param c A valid connection <b>asysConnectBase</b>
	 * @param transCmd the trans command to perform
	 * @param agent the target agent
	 * @param targetComp the target component
	 * @param subCmd The sub command to execute on the target component
	 */
	
	public asysApiGeneric (asysConnectBase c, int transCmd, String agent, String targetComp, int subCmd)
	{
		setConnect (c);
		m_transCmd = transCmd;
		m_agent = agent;
		m_targetComp = targetComp;
		m_subCmd = subCmd;
	}

	/**
	 * Sends the parameters to the target component
	 * @param p the field data for the command
	 * @return Standard API return code
	 */
	public int transact (asysParmHashtable p)
	{
		// Marks the call so that xmitResponse stores the response data; before the first transact
		// nothing is stored.
		m_op = 1;
		asysTransact t = newTransact (m_transCmd, m_agent);
		// The caller's table is modified: its id and sub command are overwritten with the values
		// given to the constructor.
		p.m_id = m_targetComp;
		p.m_subCmd = m_subCmd;
		t.m_parm = p;
		
		return xmit (t);
	}

	public int xmitResponse (asysTransact t)
	{
		int ret = t.m_rCode;
		
		// On an error m_results is left unchanged, so it still holds the data of the previous
		// successful transaction.
		if (t.m_rCode != 0)
			setLastError (t.m_errMsg, t.m_reason1, t.m_reason2);
		else if (m_op == 1)
			m_results = t.m_data;
		
		return ret;
	}
}
