package com.melrelix.apis.process;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

/**
 * This class represents a collection of secure classes from the perspective of administrating
 * an engine. 
 */
public class asysAdmProcSecureClassColl extends asysApiBase
{
  /**
   * m_op tells xmitResponse how to read the reply. Every retrieve method sets it to 1 before
   * sending, so any successful reply is read as rows of secure classes.
   */
  private int            m_op;
  /**
   * This is handed to every secure class built from a response, so they share one message source.
   */
  private asysWebMsg     m_wMsg = null;
  
  /** The collection of secure classes */
  public Vector          m_sclass = new Vector();
  
  /**
   * Constructor
   * 
   * @param  c        The connection the API will use
   * @param  saveOrg  If true will save the xml raw data that comes back from the server
   * @param  wMsg     The web message object
   */
  public asysAdmProcSecureClassColl( asysConnectBase c, boolean saveOrg,
                                     asysWebMsg wMsg )
  {
    setConnect( c );
    m_saveOrg = saveOrg;
    m_wMsg = wMsg;
  }

  /**
   * Retrieves a collection of secure classes for the given authorization id
   * 
   * @param  thruEngine   The engine to query
   * @param  auth         The Authorization Id of the registered client
   * @return nonzero on error - see getLastError
   */
  public int retrieveClasses( String thruEngine, String auth )
  {
    m_op = 1;
    asysTransact t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
    asysParmHashtable p = createParm( t, "$ADMIN$", asysCmnd.PROCESS_ADM_FORWARDAUTH );
    p.setValue( "id", auth );
    p.setValue( "authcmd", "sclasses" );
    return xmit( t );
  }

  /**
   * Retrieves a collection of secure classes for a given client privilege
   * 
   * @param  thruEngine   The engine to query
   * @param  auth         The Authorization Id of the registered client
   * @param  priv         The name of the registered privilege
   * @param  include      Include condition
   * @return nonzero on error - see getLastError
   */
  public int retrieveClasses( String thruEngine, String auth, String priv, String include )
  {
    m_op = 1;
    asysTransact t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
    asysParmHashtable p = createParm( t, "$ADMIN$", asysCmnd.PROCESS_ADM_FORWARDAUTH );
    p.setValue( "id", auth );
    p.setValue( "authcmd", "sclassesforpriv" );
    p.setValue( "priv", priv );
    p.setValue( "include", include );
    return xmit( t );
  }

  /**
   * Retrieves a collection of secure class from the administrating engine.
   * 
   * @param   engine    the engine id to query
   * @return nonzero on error - see getLastError
   */
  public int retrieveClassesFromEngine( String engine )
  {
    m_op = 1;
    asysTransact t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
    createParm( t, "$ADMIN$", asysCmnd.PROCESS_ADM_GETAUTHCLASSES );
    return xmit( t );
  }

  /**
   * Retrieves a collection of secure classes from the administrating engine for
   * a given client privilege
   * 
   * @param  engine       The engine to query
   * @param  priv         The name of the registered privilege
   * @param  include      Include condition
   * @return nonzero on error - see getLastError
   */
  public int retrieveClassesFromEngine( String engine, String priv, String include )
  {
    m_op = 1;
    asysTransact t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
    asysParmHashtable p = createParm( t, "$ADMIN$", asysCmnd.PROCESS_ADM_GETAUTHCLASSES );
    p.setValue( "priv", priv );
    p.setValue( "include", include );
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
    asysAdmProcSecureClass s;

    // On a nonzero return code the error text and both reasons are recorded and no rows are read.
    // The raw data is still saved below when saveOrg is set.
    if ( t.m_rCode != 0 )
      setLastError( t.m_errMsg, t.m_reason1, t.m_reason2 );
    else
      if ( m_op == 1 )
      {
        asysParmResult res = (asysParmResult) t.m_data;
        // Each result row becomes one secure class. Columns 2 to 5 hold the id, description,
        // secure type and admin secure class, so columns 0 and 1 are not read here.
        for ( int i = 0; i < res.count(); i++ )
        {
          asysParmVector row = res.get( i );
          s = new asysAdmProcSecureClass( getConnect(), m_wMsg );
          s.m_secureClassId = row.get( 2 );
          s.m_descr = row.get( 3 );
          s.m_secureType = row.get( 4 );
          s.m_adminSClass = row.get( 5 );
          // Rows are appended and never cleared. Calling a retrieve method twice on the same
          // object keeps the earlier classes and can repeat ids.
          m_sclass.addElement( s );
        }
      }

    if ( m_saveOrg )
      m_xmlData = t.m_orgData;
    return t.m_rCode;
  }

  /**
   * Find a secure classes by id
   * 
   * @return the secure class object or null if not found
   */
  public asysAdmProcSecureClass findClass( String id )
  {
    asysAdmProcSecureClass  ret = null;
    // This is a linear search that returns the first match, so with duplicate ids the later
    // entries are never found. ret is reset to null after each miss, so a search with no match
    // returns null.
    for ( int i = 0; i < m_sclass.size(); i++ )
    {
      ret = (asysAdmProcSecureClass) m_sclass.elementAt( i );
      if ( ret.m_secureClassId.equals( id ) )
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
    return m_sclass.size();
  }

  /**
   * Get collection object by index
   */
  public asysApiBase getCollObject( int index )
  {
    // An index out of range returns null instead of throwing.
    if ( index < 0 || index >= m_sclass.size() )
      return null;
    return (asysApiBase) m_sclass.elementAt( index );
  }
}
