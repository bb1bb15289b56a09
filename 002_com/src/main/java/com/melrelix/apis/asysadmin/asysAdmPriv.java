package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;

// Implement a generic asysadmin Priv X-API.

public class asysAdmPriv extends asysApiBase
{
	// private data
	private int privId;
	
	// public data -- all are String format
	public String m_secureClassId;
	/**
	 * Every field starts as an empty string and is reported through getField by its upper-case
	 * key.
	 */
	public String m_roleId;
	public String m_priv;

    // Constructor
    public asysAdmPriv(asysConnectBase connection)
    {
		m_secureClassId = "";
		m_roleId = "";
		m_priv = "";
		setConnect(connection);
    }

	// Return value of a specified field name
	public String getField(String name)
	{
		// Keys are exact and case-sensitive; a null name throws NullPointerException.
		if (name.equals("SECURECLASSID"))
			return m_secureClassId;
		if (name.equals("ROLEID"))
			return m_roleId;
		if (name.equals("PRIV"))
			return m_priv;
		// An unknown key returns an empty string, the same as an unset field.
		return "";
	}

}
