/*
 * Holds one field of a process definition as plain strings and returns them by upper-case key
 * through getField.
 */
package com.melrelix.apis.processwm;

import com.melrelix.apis.asysApiBase;

public class asysWMProcDefField extends asysApiBase
{
	private int			m_op;
	public String		m_defId = "";
	public String		m_id = "";
	public String		m_descr = "";
	public String		m_type = "";
	public String		m_entryLength	= "";
	public String		m_sqlType		= "";
	public String		m_required		= "";
	public String		m_listType		= "";


    /**
     * Keys are matched case-sensitively, and any other key gives "". m_defId and m_listType have
     * no key, and a null fname throws because equals is called on it.
     */
    public String getField( String fname ) {
		if ( fname.equals("ID") )
			return( m_id );
		else if ( fname.equals("DESCR") )
			return( m_descr );
		else if ( fname.equals("FIELDTYPE") )
			return( m_type );
		else if ( fname.equals("ENTRYLENGTH") )
			return( m_entryLength );
		else if ( fname.equals("SQLTYPE") )
			return( m_sqlType );
		else if ( fname.equals("REQUIRED") )
			return( m_required );
		else
			return( "" );
	}

}
