/*
 * Splits a process instance id of the form def:rev:unique at its first two colons. For example,
 * "D:R:U:X" gives "D", "R" and "U:X"; with fewer than two colons, the unset parts stay empty.
 */
package com.melrelix.apis.processwm;

public class asysWMUtil
{
	public String m_procDefId="";
	public String m_revision="";
	public String m_uniqueId="";
	public asysWMUtil()
	{
	}

	public void parseProcInstId(String procInstId)
	{
		int nPos = procInstId.indexOf(":");
		if (nPos>=0)
		{
			m_procDefId = procInstId.substring(0,nPos);
			procInstId = procInstId.substring(nPos+1);
			nPos = procInstId.indexOf(":");
			if (nPos>=0)
			{
				m_revision = procInstId.substring(0,nPos);
				m_uniqueId = procInstId.substring(nPos+1);
			}
		}
	}
}
