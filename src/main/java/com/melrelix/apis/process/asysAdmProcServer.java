/*
 * Holds one engine's server record (id, description, address, port, admin secure class) and sends
 * add, update or delete commands for it on the admin process channel. create and update check the
 * public fields locally first and return 3 with a message before any transaction is built; delete
 * sends only the server id. Each command sets m_op before calling xmit, and xmitResponse turns a
 * nonzero server return code into the last error. getField reads the fields by upper-case name,
 * and webMsg routes every validation message through the optional web message object.
 */
package com.melrelix.apis.process;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

/**
 * This class represents a distributed process processing engine
 */
public class asysAdmProcServer extends asysApiBase
{
  /**
   * Each of create, update and delete sets this to 1, and xmitResponse does no extra work for op
   * 1.
   */
  private int            m_op;
  /**
   * May be null; webMsg then returns the built-in English text unchanged.
   */
  private asysWebMsg     m_wMsg = null;
  
  /** Engine id */
  public String          m_serverId = "";
  /** Description */
  public String          m_descr = "";
  /** IP Address / Hostname */
  public String          m_address = "";
  /** IP port */
  public String          m_port = "";
  /** Admin secure class */
  public String          m_adminSClass = "";

  /**
   * Constructor
   * 
   * @param  c       The connection the API will use
   * @param  wMsg    The web message object
   */
  public asysAdmProcServer( asysConnectBase c, asysWebMsg wMsg )
  {
    setConnect( c );
    m_wMsg = wMsg;
  }

  /**
   * Create a new server
   * 
   * @return nonzero on error - see getLastError
   */
  public int create()
  {
    int port = 0;
    // Each check treats null or whitespace-only as missing and returns 3 at once, so only the
    // first failing field's message is recorded.
    if ( m_serverId == null || m_serverId.trim().length() == 0 )
    {
      String error = webMsg( "pro.serveredit",
                             "Invalid Server Id" );
      setLastError( error );
      return 3;
    }
    if ( m_descr == null || m_descr.trim().length() == 0 )
    {
      String error = webMsg( "pro.serveredit",
                             "Invalid Description" );
      setLastError( error );
      return 3;
    }
    if ( m_address == null || m_address.trim().length() == 0 )
    {
      String error = webMsg( "pro.serveredit",
                             "Invalid Address (IP or Hostname)" );
      setLastError( error );
      return 3;
    }
    if ( m_port == null || m_port.trim().length() == 0 )
    {
      String error = webMsg( "pro.serveredit",
                             "Invalid IP Port" );
      setLastError( error );
      return 3;
    }
    try
    {
      // parseInt does not trim, so " 80" passes the blank check but lands in the catch here, as
      // does "abc".
      port = Integer.parseInt( m_port );
    }
    catch( Exception e )
    {
      String error = webMsg( "pro.serveredit",
                             "Invalid IP Port" );
      setLastError( error );
      return 3;
    }
    // Accepts 0 through 32767 inclusive; "40000" parses but is rejected here.
    if ( port < 0 || port > 32767 )
    {
      String error = webMsg( "pro.serveredit",
                             "Invalid IP Port" );
      setLastError( error );
      return 3;
    }

    m_op = 1;
    asysTransact t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
    asysParmHashtable p = createParm( t, "$ADMIN$", asysCmnd.PROCESS_ADM_ADDSERVER );
    p.setValue( "serverid", m_serverId );
    p.setValue( "descr", m_descr );
    p.setValue( "address", m_address );
    // The original m_port string is sent, not the parsed port number.
    p.setValue( "port", m_port );
    p.setValue( "adminsclass", m_adminSClass );
    return xmit( t );
  }

  /**
   * Update a server
   * 
   * @return nonzero on error - see getLastError
   */
  public int update()
  {
    int port = 0;
    if ( m_serverId == null || m_serverId.trim().length() == 0 )
    {
      String error = webMsg( "pro.serveredit",
                             "Invalid Server Id" );
      setLastError( error );
      return 3;
    }
    if ( m_descr == null || m_descr.trim().length() == 0 )
    {
      String error = webMsg( "pro.serveredit",
                             "Invalid Description" );
      setLastError( error );
      return 3;
    }
    if ( m_address == null || m_address.trim().length() == 0 )
    {
      String error = webMsg( "pro.serveredit",
                             "Invalid Address (IP or Hostname)" );
      setLastError( error );
      return 3;
    }
    if ( m_port == null || m_port.trim().length() == 0 )
    {
      String error = webMsg( "pro.serveredit",
                             "Invalid IP Port" );
      setLastError( error );
      return 3;
    }
    // Only the parse is checked here; no range test follows, so a port such as "40000" is sent.
    try
    {
      port = Integer.parseInt( m_port );
    }
    catch( Exception e )
    {
      String error = webMsg( "pro.serveredit",
                             "Invalid IP Port" );
      setLastError( error );
      return 3;
    }

    m_op = 1;
    asysTransact t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
    asysParmHashtable p = createParm( t, "$ADMIN$", asysCmnd.PROCESS_ADM_UPDSERVER );
    p.setValue( "serverid", m_serverId );
    p.setValue( "descr", m_descr );
    p.setValue( "address", m_address );
    p.setValue( "port", m_port );
    p.setValue( "adminsclass", m_adminSClass );
    return xmit( t );
  }

  /**
   * Delete a server
   * 
   * @return nonzero on error - see getLastError
   */
  public int delete()
  {
    m_op = 1;
    asysTransact t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
    // The server id alone identifies the record, so the other fields are neither checked nor sent.
    asysParmHashtable p = createParm( t, "$ADMIN$", asysCmnd.PROCESS_ADM_DELSERVER );
    p.setValue( "serverid", m_serverId );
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
    // The server's message and both reasons become the last error; the return code goes back to
    // the caller either way.
    if ( t.m_rCode != 0 )
      setLastError( t.m_errMsg, t.m_reason1, t.m_reason2 );
    else
      if ( m_op == 1 )
      {
      }

    return t.m_rCode;
  }

  /**
   * Get data associated with engine
   * 
   * @param  fname Available fields are
   *               SERVERID    Engine Id
   *               DESCR       Description
   *               ADDRESS     IP Address/Hostname
   *               PORT        IP port
   *               ADMINSCLASS Admin SecureClass Id
   *               DETAIL      ADDRESS:PORT
   */
  public String getField( String fname )
  {
    // Names match case-sensitively, so "port" falls through to the empty string; DETAIL joins
    // address and port, e.g. "host1" and "9000" give "host1:9000".
    if ( fname.equals( "SERVERID" ) )
      return m_serverId;
    else if ( fname.equals( "DESCR" ) )
      return m_descr;
    else if ( fname.equals( "ADDRESS" ) )
      return m_address;
    else if ( fname.equals( "PORT" ) )
      return m_port;
    else if ( fname.equals( "ADMINSCLASS" ) )
      return m_adminSClass;
    
    else if ( fname.equals( "DETAIL" ) )
      return m_address + ":" + m_port;
    return "";
  }

  /**
   * page names the message group, here always "pro.serveredit" from create and update.
   */
  private String webMsg( String page, String msg )
  {
    if ( m_wMsg != null )
      return m_wMsg.getMsg( page, msg );
    return msg;
  }
}
