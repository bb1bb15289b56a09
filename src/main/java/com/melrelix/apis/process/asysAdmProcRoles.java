/*
 * Sends workrole administration requests for one object, named by m_id, over PROCESS transactions
 * and keeps the latest role and participant lists from the replies. Edit-session calls reserve,
 * save, clear, commit or release the staging copy, while role and participant calls read or change
 * roles, with m_from choosing which copy the lists are read from. Each request sets m_op before
 * xmit, and xmitResponse uses it: code 1 stores the reply data in m_roles, 3 stores it in m_parts,
 * and 2 keeps nothing. Role-changing calls refresh m_roles by calling retrieveRoles after success,
 * and the getters read rows from the stored lists by column.
 */
package com.melrelix.apis.process;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

/**
 *  This class implements getting workroles and participants
 * 
 *  <p>By convention this class is named: asysAdmProcRoles.
 *  
 * @see com.melrelix.base.asysTransact
 *
 * Process Agent Message structure:
 * <br>CONTROL: PROCESS
 *
 *
 * Transaction Descriptions
 *  <br>2009: Save edits
 *  <br>2010: Commit edits
 *  <br>2011: Clear edits
 *  <br>2012: Start edits
 *  <br>2013: Unreserve edits
 *  <br>2100: Retrieve roles
 *  <br>2101: Create role
 *  <br>2102: Delete role
 *  <br>2103: Update role 
 *  <br>2104: Retrieve participants
 *  <br>2105: Add participant to role
 *  <br>2106: Delete participant from role
 *
 */ 
public class asysAdmProcRoles  extends asysApiBase
{
    /**
     * Reply code for xmitResponse: 1 for edit-session calls and retrieveRoles, 2 for role and
     * participant changes, 3 for retrieveParticipants.
     */
    private int m_op;
    public String m_id = "";
    /**
     * Sent as the from parameter by retrieveRoles and retrieveParticipants only; the change
     * requests do not send it.
     */
    public String m_from = "staging"; 
    // from 2100, Retrieve roles
    public asysParmResult m_roles;
    // the currently selected workrole id 
    public String	m_selRole = "";
    // from 2104, Retrieve participants
    public asysParmResult m_parts;
    
	public asysAdmProcRoles( asysConnectBase con )
	{
		// store our api connection
		setConnect(con);
	}
	
    /**
     * Only stores the values; the requests built afterwards send them.
     */
    public void setInfo( String id, String from )
    {
        m_id = id;
        m_from = from;
    }


    /**
     *  Start an edit session.
     *
     * <p>Transaction ID: 2012
     *
     */
    public int startEdits( )
    {
        asysTransact t;

        // Code 1 means a successful reply's data is cast and stored in m_roles, the same as for
        // retrieveRoles.
        m_op = 1;
        t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
        createParm( t, m_id, asysCmnd.PROCESS_ADM_RESERVESTAGING	 );
        
        return xmit(t);
    }
    
    /**
     *  Saves objects in edit session.
     *
     * <p>Transaction ID: 2009
     *
     */
    public int saveEdits( )
    {
        asysTransact t;

        m_op = 1;
        t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
        createParm( t, m_id, asysCmnd.PROCESS_ADM_SAVESTAGING	 );
        
        return xmit(t);
    }    

    /**
     *  Cancel objects in edit session.
     *
     * <p>Transaction ID: 2011
     *
     */
    public int clearEdits( )
    {
        asysTransact t;

        m_op = 1;
        t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
        createParm( t, m_id, asysCmnd.PROCESS_ADM_CLEARSTAGING	 );
        
        return xmit(t);
    }

    /**
     *  Commit objects in edit session.
     *
     * <p>Transaction ID: 2010
     *
     */
    public int commitEdits( )
    {
        asysTransact t;

        m_op = 1;
        t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
        createParm( t, m_id, asysCmnd.PROCESS_ADM_COMMITSTAGING	 );
        
        return xmit(t);
    }

    /**
     *  Unreserve the object.
     *
     * <p>Transaction ID: 2013
     *
     */
    public int unReserveEdits( )
    {
        asysTransact t;

        m_op = 1;
        t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
        createParm( t, m_id, asysCmnd.PROCESS_ADM_RELEASESTAGING	 );
        
        return xmit(t);
    }

    /**
     *  Retrieves the roles of the object.
     *
     * <p>Transaction ID: 2100
     * <p>Result: roles are stored in m_roles
     *
     */
    public int retrieveRoles( )
    {
        asysTransact t;
        asysParmHashtable p;

        m_op = 1;
        t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
        p = createParm( t, m_id, asysCmnd.PROCESS_ADMSR_GETROLES	 );
		p.setValue( "from", m_from );
        
        return xmit(t);
    }  
    
    /**
     *  Creates a new role.
     *
     * <p>Transaction ID: 2101
     * <p>Result: if 0 the roles are retrieved again
     */
    public int createRole( String id, String descr )
    {
        asysTransact t;
        asysParmHashtable p;

        m_op = 2;
        t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
        p = createParm( t, m_id, asysCmnd.PROCESS_ADMSR_ADDROLE	 );
		p.setValue( "roleid", id );	
		p.setValue( "descr", descr );	
		
		// On success the list is fetched again, which resets m_op to 1 and replaces m_roles; the
		// value returned is then the refresh's result.
		int ret = xmit(t);
		if( ret == 0 )
		{
		    ret = retrieveRoles();
		}
		
        return( ret );
    }  

    public int deleteRole( String id )
    {
        asysTransact t;
        asysParmHashtable p;

        m_op = 2;
        t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
        p = createParm( t, m_id, asysCmnd.PROCESS_ADMSR_DELTROLE	 );
		p.setValue( "roleid", id );	
		
		int ret = xmit(t);
		if( ret == 0 )
		{
		    ret = retrieveRoles();
		}

        // Clears the selection when it names the deleted role; this check runs after both requests
        // whatever their result.
        if( id.equals(m_selRole) )
        {
            m_selRole = "";
        }
		
        return( ret );
    } 
    
    public int updateRole( String id, String descr )
    {
        asysTransact t;
        asysParmHashtable p;

        m_op = 2;
        t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
        p = createParm( t, m_id, asysCmnd.PROCESS_ADMSR_UPDROLE	 );
		p.setValue( "roleid", id );	
		p.setValue( "descr", descr );	
		
		int ret = xmit(t);
		if( ret == 0 )
		{
		    ret = retrieveRoles();
		}
		
        return( ret );
    } 
    
    /**
     *  Retrieves the participants of a role.
     *
     * <p>Transaction ID: 2104
     * <p>Result: participants are stored in m_parts
     *
     */
    public int retrieveParticipants( String roleId )
    {
        asysTransact t;
        asysParmHashtable p;

        m_op = 3;
        t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
        p = createParm( t, m_id, asysCmnd.PROCESS_ADMSR_GETROLEPARTS	 );
		p.setValue( "from", m_from );
		p.setValue( "roleid", roleId );
		// Recorded before the request is sent, so m_selRole changes even if the retrieval fails.
		m_selRole = roleId;
        
        return xmit(t);
    }
    
    /**
     * Participant changes are not followed by a refresh; call retrieveParticipants again to see
     * them in m_parts.
     */
    public int addParticipant( String roleId, String part, String type )
    {
        asysTransact t;
        asysParmHashtable p;

        m_op = 2;
        t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
        p = createParm( t, m_id, asysCmnd.PROCESS_ADMSR_ADDROLEPART	 );
		p.setValue( "roleid", roleId );
		p.setValue( "part", part );
		p.setValue( "parttype", type );
 		        
        return( xmit(t) );
    }

    public int deleteParticipant( String roleId, String part, String type )
    {
        asysTransact t;
        asysParmHashtable p;

        m_op = 2;
        t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
        p = createParm( t, m_id, asysCmnd.PROCESS_ADMSR_DELTROLEPART	 );
		p.setValue( "roleid", roleId );
		p.setValue( "part", part );
		p.setValue( "parttype", type );
 		        
        return( xmit(t) );
    }
    
     /**
      * Returns the reply code; a failure only records the error, leaving m_roles and m_parts as
      * they were.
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
                m_roles = (asysParmResult)t.m_data;
            }
            else if( m_op == 2 )
            {
            }
            else if( m_op == 3 )
            {
                m_parts = (asysParmResult)t.m_data;
            }
         }
         
         return( t.m_rCode);
     }
     
     /**
      * m_roles stays null until a code 1 reply succeeds, so the role getters assume retrieveRoles
      * has run; each row holds the role id in column 0 and its description in column 1.
      */
     public int getRoleCount()
     {
         return m_roles.count();
     }
     
     public String getRoleId( int idx )
     {
         asysParmVector row = m_roles.get(idx);
         return row.get(0);
     }

     public String getRoleDescr( int idx )
     {
         asysParmVector row = m_roles.get(idx);
         return row.get(1);
     }
  
     /**
      * Linear scan that returns the description of the first row with a matching id, or an empty
      * string if none matches.
      */
     public String getRoleDescr( String roleId )
     {
         String tstId;
         
         // find the descr
         for( int i=0; i < getRoleCount(); i++ )
         {
             tstId = getRoleId(i);
             if( tstId.equals(roleId) == true )
             {
                 return getRoleDescr(i);
             }
         }
         return "";
     }

     /**
      * Same precondition with m_parts and retrieveParticipants; column 0 holds the participant and
      * column 1 its type.
      */
     public int getParticipantCount()
     {
         return m_parts.count();
     }
     
     public String getParticipant( int idx )
     {
         asysParmVector row = m_parts.get(idx);
         return row.get(0);
     }

     public String getParticipantType( int idx )
     {
         asysParmVector row = m_parts.get(idx);
         return row.get(1);
     }
     
     /**
      * Returns, in reply order, the participants whose type equals type exactly; an empty Vector
      * if none match.
      */
     public Vector getParticipants( String type )
     {
         String p;
         String pType;
         
         Vector ret = new Vector();
         
         for( int i=0; i < m_parts.count(); i++ )
         {
             p = getParticipant(i);
             pType = getParticipantType(i);
             
             if( pType.equals(type) )
             {
                 ret.addElement( p );
             }
         }
         
         return ret;
     }
}
