/*
 * Lists the data engines known to the connection's server. retrieve sends a DATA_GETDATAENGINES
 * transaction with no parameters. xmitResponse builds an asysDataGateway for each result row from
 * columns 2 through 6 and appends it to m_gates. findGateway searches by gateway id, and
 * getCollCount and getCollObject give positional access.
 */
package com.melrelix.apis.data;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

public class asysDataGatewayColl extends asysApiBase
{
	private int m_op;
	
	public Vector	m_gates = new Vector();
	/**
	 * bSaveOrg decides whether xmitResponse copies the raw reply into m_xmlData.
	 */
	public asysDataGatewayColl(asysConnectBase conn, boolean bSaveOrg)
	{
		setConnect(conn);
		m_saveOrg = bSaveOrg;
	}
	public int retrieve()
	{
		m_op = 1;
		asysTransact trans = newTransact(asysCmnd.DATA_GETDATAENGINES, "DATA");
		return xmit(trans);
	}
	public int xmitResponse(asysTransact trans)
	{
		if (trans.m_rCode != 0) {
			setLastError(trans.m_errMsg, trans.m_reason1, trans.m_reason2);
		}
		else if (m_op == 1) {
			asysParmResult res = (asysParmResult)trans.m_data;
			// Gateways are appended and m_gates is never cleared here, so calling retrieve twice
			// lists each engine twice.
			for (int i=0;i<res.count();i++) {
				asysParmVector fv = res.get(i);
				asysDataGateway g = new asysDataGateway(getConnect());
				g.m_gatewayId	= fv.get(2);
				g.m_descr		= fv.get(3);
				g.m_class       = fv.get(4);
				g.m_classDescr  = fv.get(5);
				g.m_serverId    = fv.get(6);

				m_gates.addElement(g);
			}
		}
		// This runs even after an error, so m_xmlData then holds the failed transaction's original
		// data.
		if (m_saveOrg) {
		  m_xmlData = trans.m_orgData;
		}
		return trans.m_rCode;
	}
	public asysDataGateway findGateway(String id)
	{
		asysDataGateway ret = null;
		// Returns the first gateway whose id equals id exactly, or null when none matches, because
		// ret is reset after each miss.
		for (int i=0;i<m_gates.size();i++) {
			ret = (asysDataGateway)m_gates.elementAt(i);
			if (ret.m_gatewayId.equals(id))
				break;
			ret = null;
		}
		return ret;
	}
	/////////////////////////////////////////Base Class Overrides//////////////////////////////
	public int getCollCount()
	{
		return m_gates.size();
	}
	public asysApiBase getCollObject(int i)
	{
		// An index outside 0 to size minus one returns null instead of throwing.
		if (i >= 0 && i < m_gates.size())
			return (asysApiBase)m_gates.elementAt(i);
		return null;
	}
}
