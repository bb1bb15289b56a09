package com.melrelix.apis.processwm;

// Implement process definition revision.

public class asysWMProcDefRev
{
	// public data -- all are String format
    public String m_id;				// process-definition Id
    /**
     * Every field is a string, including the revision number and index.
     */
    public String m_descr;			// process-definition description
    public String m_userSClass;
    public String m_revNum;
    public String m_revIndex;
    public String m_xvarmServer;
    public String m_xvarmGateway;
    public String m_status;

    // Constructor
    public asysWMProcDefRev()
    {
		m_id = "";
		m_descr = "";
		m_userSClass = "";
		m_revNum = "";
		m_revIndex = "";
		m_xvarmServer = "";
		m_xvarmGateway = "";
		m_status = "";
    }

	// Return value of a specified field name
	public String getField(String name)
	{
		// m_status has no key, so it cannot be read through getField.
		if (name.equals("ID"))
			return m_id;
		if (name.equals("DESCR"))
			return m_descr;
		if (name.equals("USERSCLASS"))
			return m_userSClass;
		// The key REVISION maps to m_revNum.
		if (name.equals("REVISION"))
			return m_revNum;
		if (name.equals("REVINDEX"))
			return m_revIndex;
		if (name.equals("XVARMSERVER"))
			return m_xvarmServer;
		if (name.equals("XVARMGATEWAY"))
			return m_xvarmGateway;
		// Unknown names give an empty string.
		return "";
	}
}
