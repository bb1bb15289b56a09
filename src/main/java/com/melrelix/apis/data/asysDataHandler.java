/*
 * Asks a data engine for a handler for a command and source. retrieveHandler stores the engine id,
 * command and source, then sends them as a DATA_GETHANDLER engine command. On success,
 * xmitResponse keeps the returned data object in m_data. getField reads back the stored request
 * values and returns the engine id under the name GATEWAYID.
 */
package com.melrelix.apis.data;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;

public class asysDataHandler extends asysApiBase
{
	private int m_op;
	
	public asysParmBase	m_data		= null;
	public String		m_engineId	= "";
	public String		m_cmd		= "";
	public String		m_source	= "";
	
	public asysDataHandler(asysConnectBase conn)
	{
		setConnect(conn);
	}
	public int retrieveHandler(String szEngineId, String szCmd, String szSource)
	{
		m_op					= 1;
		// These are stored before sending, so getField reports them even if the request fails.
		m_engineId	= szEngineId;
		m_cmd		= szCmd;
		m_source	= szSource;

		asysTransact trans = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(trans, m_engineId, asysCmnd.DATA_GETHANDLER);
		p.setValue("cmd", m_cmd);
		p.setValue("source", m_source);
		
		return xmit(trans);
	}
	public int xmitResponse(asysTransact trans)
	{
		if (trans.m_rCode != 0) {
			setLastError(trans.m_errMsg, trans.m_reason1, trans.m_reason2);
		}
		else if (m_op == 1) {
			// Stored as the generic parameter object; on a non-zero return code m_data keeps its
			// previous value.
			m_data = trans.m_data;
		}
		return trans.m_rCode;
	}
	public String getField(String strName)
	{
		if (strName.equals("GATEWAYID"))	return m_engineId;
		if (strName.equals("CMD"))			return m_cmd;
		if (strName.equals("SOURCE"))		return m_source;
		return "";
	}
}
