package com.melrelix.apis.process;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

/**
 * This class represents a collection of process servers from the perspective of administrating
 * an engine. 
 */
public class asysAdmProcServerColl extends asysApiBase
{
  /**
   * Every retrieve sets m_op to 1, so successful replies are read as server rows.
   */
  private int            m_op;
  private asysWebMsg     m_wMsg = null;
  
  /** The collection of servers */
  public Vector          m_servers = new Vector();
  
  /**
   * Constructor
   * 
   * @param  c        The connection the API will use
   * @param  saveOrg  If true will save the xml raw data that comes back from the server
   * @param  wMsg     The web message object
   */
  public asysAdmProcServerColl( asysConnectBase c, boolean saveOrg,
                                     asysWebMsg wMsg )
  {
    setConnect( c );
    m_saveOrg = saveOrg;
    m_wMsg = wMsg;
  }

  /**
   * Retrieves the collection of servers
   */
  public int retrieveServers()
  {
    m_op = 1;
    asysTransact t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
    createParm( t, "$ADMIN$", asysCmnd.PROCESS_ADM_GETSERVERS );
    return xmit( t );
  }

  /**
   * Process XML DATA response
   * 
   * @param t       response for transaction
   * @return return code
   */
  public int xmitResponse( asysTransact t )
  {
    asysAdmProcServer s;

    // On error the reason is recorded and no rows are read. The raw data is still saved when
    // saveOrg is set.
    if ( t.m_rCode != 0 )
      setLastError( t.m_errMsg, t.m_reason1, t.m_reason2 );
    else
      if ( m_op == 1 )
      {
        asysParmResult res = (asysParmResult) t.m_data;
        m_servers.removeAllElements();
        // Columns 2 to 6 hold the id, description, address, port and admin secure class. Columns 0
        // and 1 are not read.
        for ( int i = 0; i < res.count(); i++ )
        {
          asysParmVector row = res.get( i );
          s = new asysAdmProcServer( getConnect(), m_wMsg );
          s.m_serverId = row.get( 2 );
          s.m_descr = row.get( 3 );
          s.m_address = row.get( 4 );
          s.m_port = row.get( 5 );
          s.m_adminSClass = row.get( 6 );
          // Rows replace the servers of any earlier retrieve.
          m_servers.addElement( s );
        }
      }

    if ( m_saveOrg )
      m_xmlData = t.m_orgData;
    return t.m_rCode;
  }

  /**
   * Find a server by id
   * 
   * @return the server object or null if not found
   */
  public asysAdmProcServer findServer( String id )
  {
    asysAdmProcServer  ret = null;
    // The first server whose id matches is returned. If none matches the result is null.
    for ( int i = 0; i < m_servers.size(); i++ )
    {
      ret = (asysAdmProcServer) m_servers.elementAt( i );
      if ( ret.m_serverId.equals( id ) )
        break;
      ret = null;
    }
    return ret;
  }

  /**
   * Get collection object count
   */
  public int getCollCount()
  {
    return m_servers.size();
  }

  /**
   * Get collection object by index
   */
  public asysApiBase getCollObject( int index )
  {
    if ( index < 0 || index >= m_servers.size() )
      return null;
    return (asysApiBase) m_servers.elementAt( index );
  }
}
