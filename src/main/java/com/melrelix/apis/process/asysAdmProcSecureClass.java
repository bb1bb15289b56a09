/*
 * Holds one secure class's id, description, type and admin class and reads them by upper-case
 * field name; its reply handler only records errors, and message text goes through an optional web
 * message source.
 */
package com.melrelix.apis.process;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

/**
 *  This class manages a Process Secure Class
 *  
 *  <p>These are for the Security Secure Class API
 *  <p>By convention this class is named: asysAdmProcSecureClass.
 *
 * @see com.melrelix.base.asysTransact
 *
 */
public class asysAdmProcSecureClass extends asysApiBase
{
     private int m_op;     
     private asysWebMsg m_wMsg = null;
     
     public String m_secureClassId = "";
     public String m_descr = "";
     public String m_secureType = "";
     public String m_adminSClass = "";
 
	public asysAdmProcSecureClass( asysConnectBase con, asysWebMsg wMsg )
	{
		// store our api connection
		setConnect(con);
		m_wMsg = wMsg;
	}
	
     /**
      * Returns the reply code; no field is set from a successful reply.
      */
     public int xmitResponse( asysTransact t )
     {
        if( t.m_rCode != 0 )
        {
            setLastError( t.m_errMsg, t.m_reason1, t.m_reason2 );
        }
        else
        {
            if( m_op == 1 )
            {
            }
        }

        return( t.m_rCode);
     }

    /**
     * Names must match exactly in upper case; any other name returns an empty string.
     */
    public String getField( String fname )
    {
        if( fname.equals("SECURECLASSID") )
        {
            return m_secureClassId;
        }
        else if( fname.equals("DESCR") )
        {
            return m_descr;
        }        
        else if( fname.equals("SECURETYPE") )
        {
            return m_secureType;
        }        
        else if( fname.equals("ADMINSCLASS") )
        {
            return m_adminSClass;
        }        
        return "";
    }
    
    
    /**
     * Falls back to the message key itself when no asysWebMsg was given.
     */
    private String webMsg(String page, String msg )
    {
        if( m_wMsg != null )
        {
            return m_wMsg.getMsg(page, msg );
        }
        else
        {
            return msg;
        }
    }     
}
