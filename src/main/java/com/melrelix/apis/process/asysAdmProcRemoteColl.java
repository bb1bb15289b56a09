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
 *  This class manages an collection of Process remote agents 
 *  and provides the ability to administer Process Agents
 *  on Process Servers.
 *  
 *  <p> By convention this class is named: asysAdmProcRemoteColl.
 *  
 *  <p> Object contains fields:
 *  <br> m_agents - contains collection of remote agents
 *
 * @see com.melrelix.base.asysTransact
 * @see com.melrelix.apis.process.asysAdmProcRemote
 *
 * Process Agent Message structure:
 * <br>CONTROL: PROCESS
 *
 */ 
public class asysAdmProcRemoteColl extends asysApiBase
{
    private int m_op;
    
    /**
     * List of agents
     */
    public Vector m_agents = new Vector();
    
    /**
     * Constructor
     */
	public asysAdmProcRemoteColl( asysConnectBase con, boolean saveOrg )
	{		
		// store our API connection
		setConnect(con);  

        // When this is true, xmitResponse keeps the raw reply in m_xmlData, even on failure.
        m_saveOrg = saveOrg;
	}
	
	/**
     *  Gets the agents
     *
     * <p>Transaction ID: 2021
     * <p>Result: 0
     */
    public int retrieveAgents( String type )
    {
        asysTransact t;
        asysParmHashtable p;

        m_op = 1;
        t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
        p = createParm( t, "$ADMIN$", asysCmnd.PROCESS_ADM_GETREMAGENTS  );
        
        p.setValue("type", type );
        
        return( xmit(t) );
    } 

    public int xmitResponse( asysTransact t )
    {
        asysAdmProcRemote a;
        asysParmResult res;
       	asysParmVector row;
       	        
    	if( t.m_rCode != 0 )
    	{
    		setLastError( t.m_errMsg, t.m_reason1, t.m_reason2 );
    	}
    	else
    	{
    		if( m_op == 1 )
    		{
    			// The columns are taken by position, 2 to 6; columns 0 and 1 are not used. A reply
    			// with fewer than 7 columns makes get fail.
    			res = (asysParmResult)t.m_data;
    			
    			for( int i=0; i < res.count(); i++ )
    			{
    				row = res.get(i);
    				// get the response row
    				a = new asysAdmProcRemote( getConnect() );
    				a.m_serverId = row.get(2);
    				a.m_remoteAgent = row.get(3);
    				a.m_descr = row.get(4);
    				a.m_agentType = row.get(5);
    				a.m_adminSClass = row.get(6);
    				// Results are appended, so calling retrieveAgents again adds duplicates unless
    				// m_agents is cleared first.
    				m_agents.addElement( a );
    			}
    		}
    	}

        if( m_saveOrg == true )
        {
            m_xmlData = t.m_orgData;
        }
    	return( t.m_rCode );
    }
    
    /**
     *  Finds an agent in the collection given the agent Id
     *
     * <p>Result: null if not found, otherwise the found agent object 
     * @param agentId
     */
    public asysAdmProcRemote findAgent( String agentId )
    {
        asysAdmProcRemote ret = null;
        
        for( int i=0; i < m_agents.size(); i++ )
        {
            ret = (asysAdmProcRemote)m_agents.elementAt(i);
            // The match is case-sensitive; the first match wins, and null means no agent has that
            // ID.
            if( ret.m_remoteAgent.equals(agentId) == true )
            {
                break;
            }
            ret = null;
        }
        return ret;
    } 
    
    /**
     *  Makes a subset of agents for a particular server
     *
     * <p>Result: new collection for the server
     * @param serverId the server ID
     */
    public asysAdmProcRemoteColl makeServerSubset( String serverId )
    {
        // The subset shares the same agent objects, so changing one changes it in both
        // collections, and it does not keep m_saveOrg.
        asysAdmProcRemoteColl ret = new asysAdmProcRemoteColl(getConnect(), false);
        asysAdmProcRemote rem;
        
        for( int i=0; i < m_agents.size(); i++ )
        {
             rem = (asysAdmProcRemote)m_agents.elementAt(i);
             if( rem.m_serverId.equals(serverId) )
             {
                 ret.m_agents.addElement( rem );
             }
        }
        return ret;
    }
    
    public int getCollCount()
    {
         return m_agents.size();
    }
    
    public asysApiBase getCollObject( int index )
    {
        // An index out of range returns null and does not throw.
        if( index < 0 || index >= m_agents.size() )
        {
            return null;
        }
        else
        {
            return( (asysApiBase) m_agents.elementAt(index) );
        }    
    }         
}
