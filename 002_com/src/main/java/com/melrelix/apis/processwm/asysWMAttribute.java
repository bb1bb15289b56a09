/*
 * Holds one attribute's name, description, string value and integer type, and returns any of these
 * as a string when asked by upper-case field name.
 */
package com.melrelix.apis.processwm;

public class asysWMAttribute
{
	// public data
	public String m_name;
	public String m_descr;
	public String m_value;
	public int m_nType;

	// Constructor
    public asysWMAttribute()
    {
		m_name = "";
		m_descr = "";
		m_value = "";
		m_nType = 0;
    }

	// Return value of a specified field name
	public String getField(String name)
	{
		if (name.equals("NAME"))
			return m_name;
		if (name.equals("DESCR"))
			return m_descr;
		if (name.equals("VALUE"))
			return m_value;
		// TYPE is the only numeric field, so it is converted to decimal text; 0 gives "0".
		if (name.equals("TYPE"))
			return Integer.toString(m_nType);
		// Unmatched names give "".
		return "";
	}

}
