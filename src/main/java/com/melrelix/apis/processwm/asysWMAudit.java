package com.melrelix.apis.processwm;

/**
* asysWMAudit class provides support for manipulating audit trail messages
*
* Methods:
*          getField: retrieve field value
**/

public class asysWMAudit
{
	// audit events
	public static final String AUDIT_CREATE = "1";
	/**
	 * Event ids are strings compared against m_event, so "10" through "14" must match exactly as
	 * text.
	 */
	public static final String AUDIT_READY = "2";
	public static final String AUDIT_RESERVE = "3";
	public static final String AUDIT_COMPLETE = "4";
	public static final String AUDIT_EXIT = "5";
	public static final String AUDIT_UNCHECK = "6";
	public static final String AUDIT_EXPT = "7";
	public static final String AUDIT_EXPTRETRY = "8";
	public static final String AUDIT_EXPTSKIP = "9";
	public static final String AUDIT_SUSPEND = "10";
	public static final String AUDIT_RESUME = "11";
	public static final String AUDIT_TERMINATE = "12";
	public static final String AUDIT_PROCSTART = "13";
	public static final String AUDIT_PROCCOMPLETED = "14";

	public		String			m_when = "";			// when
	public		String			m_event = "";			// event id
	public		String			m_what = "";			// what is acted on
	public		String			m_actor = "";			// actor
	public		String			m_detail = "";			// detailed information

	/**
	* retrieve field value
	*
	* @param fname String field name
	* @return String field value
	**/

	public String getField(String fname)
	{
		// Unknown field names give an empty string.
		if(fname.equals("WHEN"))
		{
			return m_when;
		}
		else if(fname.equals("EVENT"))
		{
			return m_event;
		}
		else if(fname.equals("WHAT"))
		{
			return m_what;
		}
		else if(fname.equals("ACTOR"))
		{
			return m_actor;
		}
		else if(fname.equals("DETAIL"))
		{
			return m_detail;
		}
		return "";
	}

}
