package com.melrelix.apis.processwm;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;

/**
	Process role.
 * 
 */
public class asysWMRole extends asysApiBase
{
    // public data -- all are String format
    public String m_id;				// Role id
    /**
     * Both fields start empty, so a known key never gives null.
     */
    public String m_descr;			// Role description

    /** Constructor */
    public asysWMRole(asysConnectBase connection)
    {
		m_id = "";
		m_descr = "";
		setConnect(connection);
    }

	/** Return value of a specified field name */
	public String getField(String name)
	{
		// Keys are exact and case-sensitive; a null name throws NullPointerException.
		if (name.equals("ID"))
			return m_id;
		if (name.equals("DESCR"))
			return m_descr;
		// An unknown key returns an empty string.
		return "";
	}
}
