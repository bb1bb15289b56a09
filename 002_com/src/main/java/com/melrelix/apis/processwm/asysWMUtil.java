package com.melrelix.apis.processwm;

public class asysWMUtil
{
	// public data
	public String m_procDefId;
	public String m_revision;
	public String m_uniqueId;

	// Constructor
    public asysWMUtil()
    {
		m_procDefId = "";
		m_revision = "";
		m_uniqueId = "";
    }

	// Parse a ProcInstId into its ":"-separated component parts
	// (revision and unique id are set only when the second ":" is present)
	public void parseProcInstId(String procInstId)
	{
		int index;
		String temp;

		// With no ":" nothing changes, and earlier values stay. A null argument throws
		// NullPointerException.
		index = procInstId.indexOf(":");
		if (index < 0)
			return;
		m_procDefId = procInstId.substring(0, index);
		temp = procInstId.substring(index + 1);
		index = temp.indexOf(":");
		if (index < 0)
			return;
		m_revision = temp.substring(0, index);
		// Everything after the second ":" is kept, so "a:b:c:d" gives "a", "b" and "c:d".
		m_uniqueId = temp.substring(index + 1);
	}
    
}
