/*
 * Requests a file from a data engine. retrieveFile sends a DATA_GETFILE transaction addressed by
 * engine id, with the handle and root reference as a name-value parameter. xmitResponse records
 * errors and, when bSaveOrg was set, keeps the raw reply in m_xmlData; no other result is stored.
 */
package com.melrelix.apis.data;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysTransact;

public class asysDataFiles extends asysApiBase
{
	private static final int GETFILE = 1;
	private int	m_op;

	public asysDataFiles(asysConnectBase conn, boolean bSaveOrg)
	{
		setConnect(conn);
		m_saveOrg = bSaveOrg;
	}
	public int retrieveFile(String engineId, String handle, String rootRef)
	{
		m_op = GETFILE;
		asysTransact trans = newTransact(asysCmnd.DATA_GETFILE, "DATA");

		// Unlike the engine-command requests, the engine id goes directly on the transaction
		// instead of through createParm.
		trans.m_id = engineId;
		asysParmNameValue p = new asysParmNameValue(handle, rootRef);
		trans.m_parm = p;
		return xmit(trans);
	}

	public int xmitResponse(asysTransact trans)
	{
		if (trans.m_rCode != 0) {
			setLastError(trans.m_errMsg, trans.m_reason1, trans.m_reason2);
		}
		else if (m_op == GETFILE) {

		}
		if (m_saveOrg) {
		  m_xmlData = trans.m_orgData;
		}
		return trans.m_rCode;
	}
}
