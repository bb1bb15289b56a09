package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;

// Implement a generic asysadmin Attr X-API.

public class asysAdmAttr extends asysApiBase
{
	// private data
	private int attrId;

	// public data -- all are String format
	public String m_attr;
	/**
	 * Both fields start empty, so getField never returns null for a known name.
	 */
	public String m_val;

    // Constructor
    public asysAdmAttr(asysConnectBase connection)
    {
		m_attr = "";
		m_val = "";
		setConnect(connection);
    }

	// Return value of a specified field name
	public String getField(String name)
	{
		// Names match exactly and case-sensitively; a null name throws NullPointerException.
		if (name.equals("ATTR"))
			return m_attr;
		if (name.equals("VALUE"))
			return m_val;
		// Unknown names give an empty string, not null.
		return "";
	}

}
