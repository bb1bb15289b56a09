package com.melrelix.apis.asyscfg;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;

// Implement a generic asyscfg Dominter X-API.

public class asysCfgDomInter extends asysApiBase
{
	// private data
	private int domainIndex;

	// public data -- all are String format
	public String m_dstDomainId;
	/**
	 * All four values are strings even where they look numeric or ordered, such as the access
	 * order.
	 */
	public String m_accessOrder;
	public String m_primaryProtocol;
	public String m_backupProtocol;

    // Constructor
    public asysCfgDomInter(asysConnectBase connection)
    {
		m_dstDomainId = "";
		m_accessOrder = "";
		m_primaryProtocol = "";
		m_backupProtocol = "";
		setConnect(connection);
    }

	// Return value of a specified field name
	public String getField(String name)
	{
		if (name.equals("DSTDOMAINID"))
			return m_dstDomainId;
		if (name.equals("ACCESSORDER"))
			return m_accessOrder;
		// The keys are shortened, PRIMARYPROTO and BACKUPPROTO, and do not match the field names.
		if (name.equals("PRIMARYPROTO"))
			return m_primaryProtocol;
		if (name.equals("BACKUPPROTO"))
			return m_backupProtocol;
		// Unknown keys return an empty string; a null name throws NullPointerException.
		return "";
	}

}
