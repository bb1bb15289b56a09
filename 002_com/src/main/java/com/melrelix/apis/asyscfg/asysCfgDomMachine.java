package com.melrelix.apis.asyscfg;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;

// Implement a generic asyscfg Dommachine X-API.

public class asysCfgDomMachine extends asysApiBase
{
	// private data
	private int machineId;
	
	// public data -- all are String format
	public String m_machineSpec;
	/**
	 * Both fields start empty; getField uses MACHINESPEC and MACHINETYPE as keys.
	 */
	public String m_machineType;

    // Constructor
    public asysCfgDomMachine(asysConnectBase connection)
    {
		m_machineSpec = "";
		m_machineType = "";
		setConnect(connection);
    }

	// Return value of a specified field name
	public String getField(String name)
	{
		// Matching is exact and case-sensitive; a null name throws NullPointerException.
		if (name.equals("MACHINESPEC"))
			return m_machineSpec;
		if (name.equals("MACHINETYPE"))
			return m_machineType;
		// An unknown name gives an empty string.
		return "";
	}

}
