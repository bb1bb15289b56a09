/*
 * Holds one revision of a process definition as strings and returns them by upper-case key through
 * getField.
 */
package com.melrelix.apis.processwm;

public class asysWMProcDefRev {
	public  String	m_id = "";
	public 	String	m_descr = "";
	public 	String	m_userSClass = "";
	public 	String	m_revNum = "";
	public 	String	m_revIndex = "";
	public 	String	m_xvarmServer = "";
	public 	String	m_xvarmGateway = "";
	public 	String	m_status = "";

	/**
	 * An unknown key gives "", and m_status has no key here. fname must not be null, since equals
	 * is called on it.
	 */
	public String getField( String fname ) {
		if ( fname.equals("ID") )
			return( m_id );
		else if ( fname.equals("DESCR") )
			return( m_descr );
		else if ( fname.equals("USERSCLASS") )
			return( m_userSClass );
		else if ( fname.equals("REVISION") )
			return( m_revNum );
		else if ( fname.equals("REVINDEX") )
			return( m_revIndex );
		else if ( fname.equals("XVARMSERVER") )
			return( m_xvarmServer );
		else if ( fname.equals("XVARMGATEWAY") )
			return( m_xvarmGateway );
		else
			return( "" );
	}
}
