/*
 * Holds one data engine description as strings and exposes them by name through getField.
 * asysDataGatewayColl fills the fields from a result row. This class sends no request of its own,
 * and its xmitResponse only records errors.
 */
package com.melrelix.apis.data;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysTransact;

public class asysDataGateway extends asysApiBase
{
	public  String	m_gatewayId		= "";
	public  String	m_descr			= "";
	public  String	m_class			= "";
	public  String	m_classDescr	= "";
	public  String	m_serverId		= "";
	
	private int		m_op;

	public asysDataGateway(asysConnectBase conn)
	{
		setConnect(conn);
	}
	public int xmitResponse(asysTransact trans)
	{
		if (trans.m_rCode != 0) {
			setLastError(trans.m_errMsg, trans.m_reason1, trans.m_reason2);
		}
		else if (m_op == 1) {

		}

		return trans.m_rCode;
	}
	public String getField(String strName)
	{
		// Names must match exactly and in upper case; any other name returns an empty string.
		if (strName.equals("GATEWAYID"))		return m_gatewayId;
		if (strName.equals("DESCR"))			return m_descr;
		if (strName.equals("CLASS"))			return m_class;
		if (strName.equals("CLASSDESCR"))		return m_classDescr;
		if (strName.equals("SERVERID"))			return m_serverId;
		return "";
	}
}
