package com.melrelix.apis.processwm;

public class asysWMAudit
{
	// Audit record event values
	public final static String AUDIT_CREATE = "1";
	/**
	 * Event codes are decimal strings from "1" to "14"; compare m_event with equals, not ==.
	 */
	public final static String AUDIT_READY = "2";
	public final static String AUDIT_RESERVE = "3";
	public final static String AUDIT_COMPLETE = "4";
	public final static String AUDIT_EXIT = "5";
	public final static String AUDIT_UNCHECK = "6";
	public final static String AUDIT_EXPT = "7";
	public final static String AUDIT_EXPTRETRY = "8";
	public final static String AUDIT_EXPTSKIP = "9";
	public final static String AUDIT_SUSPEND = "10";
	public final static String AUDIT_RESUME = "11";
	public final static String AUDIT_TERMINATE = "12";
	public final static String AUDIT_PROCSTART = "13";
	public final static String AUDIT_PROCCOMPLETED = "14";

	// public data -- all are String format
    public String m_when;		// audit time
	/**
	 * Holds one of the AUDIT_* strings, or an empty string before it is set.
	 */
	public String m_event;		// audit event, see values above
	public String m_what;		// item affected
	public String m_actor;		// user who affected it
	public String m_detail;		// event detail

	// Constructor
    public asysWMAudit()
    {
		m_when = "";
		m_event = "";
		m_what = "";
		m_actor = "";
		m_detail = "";
    }

	// Return value of a specified field name
	public String getField(String name)
	{
		// Keys are exact, upper-case and case-sensitive; a null name throws NullPointerException.
		if (name.equals("WHEN"))
			return m_when;
		if (name.equals("EVENT"))
			return m_event;
		if (name.equals("WHAT"))
			return m_what;
		if (name.equals("ACTOR"))
			return m_actor;
		if (name.equals("DETAIL"))
			return m_detail;
		// An unknown name returns an empty string.
		return "";
	}
    
}
