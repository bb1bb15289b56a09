package com.melrelix.apis.processwm;

/**
* asysWMAttribute class provides support for manipulating user attributes
*
* Methods:
*          getField: retrieve field value
**/

public class asysWMAttribute
{
	public		String			m_name = "";			// attribute name
	public		String			m_descr = "";			// attribute description
	public		String			m_value = "";			// attribute true value
	public		int				m_nType = 0;			// attribute type

	/**
	* retrieve field value
	*
	* @param fname String field name
	* @return String field value
	**/

	public String getField(String fname)
	{
		// Unknown field names give an empty string; the type is returned as its decimal text.
		if(fname.equals("NAME"))
		{
			return m_name;
		}
		else if(fname.equals("DESCR"))
		{
			return m_descr;
		}
		else if(fname.equals("VALUE"))
		{
			return m_value;
		}
		else if(fname.equals("TYPE"))
		{
			return Integer.toString(m_nType);
		}
		return "";
	}

}
