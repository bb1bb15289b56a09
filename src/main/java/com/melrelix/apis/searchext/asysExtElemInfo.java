/*
 * Asks the server for one element's info or resource location, using m_elementId as the key, which
 * must be set before retrieve or retrieveResource is called. Each request records its kind in
 * m_op, so xmitResponse knows whether to take the reply's data table or its "location" parameter.
 * Failed replies only record the error.
 */
package com.melrelix.apis.searchext;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;

public class asysExtElemInfo extends asysApiBase {
	public	String				m_elementId = "";
	public	String				m_eContainerId =  "";
	public	String				m_eClassId =  "";
	public	String				m_gatewayId =  "";
	public	String				m_cClassId =  "";
	public	String				m_archive =  "";
	public	String				m_location = "0";
	public	asysParmHashtable	m_htElemInfo = new asysParmHashtable();
	/**
	 * Set to 1 by retrieve and 2 by retrieveResource; while still 0, a successful reply changes no
	 * fields.
	 */
	private	int					m_op;

	public asysExtElemInfo(asysConnectBase c) {
		setConnect(c);
	}

	// This operation returns the element info.
	public int retrieve() 
	{
		m_op = 1;	// retrieve

		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		asysParmHashtable p = createParm(t, m_elementId, asysCmnd.EXT_GETEINFO);
		p.setValue("elementid", m_elementId);

		return xmit(t);
	}

	// This operation returns the resource location of the element.
	public int retrieveResource() 
	{
		m_op = 2;	// retrieve resource

		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		asysParmHashtable p = createParm(t, m_elementId, asysCmnd.EXT_ELEMENTLOCATION);
		p.setValue("elementid", m_elementId);

		return xmit(t);
	}

	public int xmitResponse(asysTransact t) 
	{
		if (t.m_rCode != 0)
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		else {
			if (m_op == 1)
			{
				asysParmHashtable pht = (asysParmHashtable)t.m_data;

				// A reply without a data table keeps the previous m_htElemInfo, so getValue still
				// answers from the last table received.
				if (pht != null)
					m_htElemInfo = pht;
			}
			else if (m_op == 2)
			{
				// m_location stays "0" until a location reply succeeds.
				m_location = t.m_parm.getValue("location");
			}
		}

		return t.m_rCode;
	}

	public String getValue(String fname) 
	{
		if (fname == null || fname.length() <= 0)
			return null;
		else
			return m_htElemInfo.getValue(fname);
	}

	public String getField(String fname)
	{
		// Any other name returns "", not null.
		if (fname.equals("ELEMENTID"))
			return m_elementId;
		else if (fname.equals("ECLASSID"))
			return m_eClassId;
		else if (fname.equals("GATEWAYID"))
			return m_gatewayId;
		else
			return "";
	}
}
