package com.melrelix.apis.process;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;

/**
 *  This class manages a Process remote agents 
 *  and provides the ability to administer Process Agents
 *  on Process Servers.
 *  
 *  <p> By convention this class is named: asysAdmProcRemote.
 *  
 *  <p> Object contains fields:
 *  <br> m_serverId - the scheduler server ID
 *  <br> m_remoteAgent - the remote agent ID
 *  <br> m_descr - description
 *  <br> m_agentType - agent type
 *  <br> m_adminSClass - admin security class
 *
 * @see com.melrelix.base.asysTransact
 * @see com.melrelix.apis.process.asysAdmProcRemoteColl
 *
 * Process Agent Message structure:
 * <br>CONTROL: PROCESS
 *
 */ 
public class asysAdmProcRemote extends asysApiBase
{
    /**
     * Every request sets this to 1, and the response branch for 1 is empty, so a reply changes
     * only the error state.
     */
    private int m_op;
    
    /**
     *   The scheduler server ID
     */
    public String m_serverId = "";
    /**
     *  The remote agent
     */
    public String m_remoteAgent = "";
    /**
     *  The description
     */
    public String m_descr = "";
    /**
     * The agentType
     */
    public String m_agentType = "";
    /**
     * The admin security class
     */
    public String m_adminSClass = "";	
    
    /**
     * Constructor
     */
	public asysAdmProcRemote( asysConnectBase con )
	{
		// store our api connection
		setConnect(con);
	}
	
	/**
     *  Creates a new remote agent
     *
     * <p>Transaction ID: 2022
     * <p>Result: 0
     */
    public int create()
    {
        asysTransact t;
        asysParmHashtable p;

        m_op = 1;
        t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
        // The "$ADMIN$" key routes these requests to administration, not to one product.
        p = createParm( t, "$ADMIN$", asysCmnd.PROCESS_ADM_ADDREMAGENT );
        
        p.setValue( "serverid", m_serverId );
        p.setValue( "agentid", m_remoteAgent );
        p.setValue( "descr", m_descr );
        p.setValue( "type", m_agentType );
        p.setValue( "adminsclass", m_adminSClass );
        
        return( xmit(t) );
    }  

	/**
     *  Updates a remote agent
     *
     * <p>Transaction ID: 2023
     * <p>Result: 0
     */
    public int update()
    {
        asysTransact t;
        asysParmHashtable p;

        // The update sends the same full set of fields as create, so fields left empty are sent as
        // empty values.
        m_op = 1;
        t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
        p = createParm( t, "$ADMIN$", asysCmnd.PROCESS_ADM_UPDREMAGENT );

        p.setValue( "serverid", m_serverId );
        p.setValue( "agentid", m_remoteAgent );
        p.setValue( "descr", m_descr );
        p.setValue( "type", m_agentType );
        p.setValue( "adminsclass", m_adminSClass );        
        return( xmit(t) );
    }

	/**
     *  Deletes a remote agent
     *
     * <p>Transaction ID: 2024
     * <p>Result: 0
     */
    public int delete()
    {
        asysTransact t;
        asysParmHashtable p;

        m_op = 1;
        t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
        p = createParm( t, "$ADMIN$", asysCmnd.PROCESS_ADM_DELREMAGENT );
        
        // Only the agent ID is sent for a delete; the other fields are ignored.
        p.setValue( "agentid", m_remoteAgent );
    
        return( xmit(t ) );
    }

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
    	return( t.m_rCode );
    }  
            
}
