/*
 * Holds one user role's id and description, created by asysWMRoleColl, and returns them by key
 * through getField, with "" for any unknown key.
 */
package com.melrelix.apis.processwm;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;

public class asysWMRole extends asysApiBase {
	public  String		m_id = "";
	public  String		m_descr = "";

	public asysWMRole (asysConnectBase c) {
		setConnect(c);
	}

    public String getField( String fname ) {
		if ( fname.equals("ID") )
			return( m_id );
		else if ( fname.equals("DESCR") )
			return( m_descr );
		else
			return( "" );
	}

}	// class
