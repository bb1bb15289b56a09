/*
 * Holds one server definition as public fields and turns it into add, update and delete commands
 * for an engine, plus a restart control command. create and update check the id, description,
 * address and port locally first; when a check fails they record the text through setLastError and
 * return 3 without sending anything. Each request sets m_op, builds a transaction with newTransact
 * and createParm, fills named parameters and hands it to xmit. xmitResponse turns a nonzero reply
 * code into the last error.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

public class asysAdmServer extends asysApiBase
{
  public String m_serverId;
  public String m_descr;
  public String m_address;
  /**
   * Kept as text: create and update parse it only to check it, and the unparsed string is what
   * gets sent.
   */
  public String m_port;
  public String m_adminSClass;
  public Object m_engines;
  public Object m_authMngrs;
  public Object m_postProcs;
  public Object m_uAuthMngrs;
  public Object m_uPostProcs;

  private int m_op;
  /**
   * Optional message lookup; when it is null, webMsg returns the default English text unchanged.
   */
  private asysWebMsg m_wMsg;
  
  public asysAdmServer(asysConnectBase c, asysWebMsg wMsg)
  {
    m_wMsg = null;
    m_serverId = "";
    m_descr = "";
    m_address = "";
    m_port = "";
    m_adminSClass = "";
    m_engines = null;
    m_authMngrs = null;
    m_postProcs = null;
    m_uAuthMngrs = null;
    m_uPostProcs = null;
    setConnect(c);
    m_wMsg = wMsg;
  }
  
  public int create(String engine)
  {
    int port = 0;
    String error;
    // A value of only spaces counts as missing, because it is trimmed before the length test.
    if(m_serverId == null || m_serverId.trim().length() == 0 )
    {
      error = webMsg("asys.serveredit", "Invalid Server Id");
      setLastError(error);
      return 3;
    }
    if(m_descr == null || m_descr.trim().length() == 0 )
    {
      error = webMsg("asys.serveredit", "Invalid Description");
      setLastError(error);
      return 3;
    }
    if(m_address == null || m_address.trim().length() == 0 )
    {
      error = webMsg("asys.serveredit", "Invalid Address (IP or Hostname)");
      setLastError(error);
      return 3;
    }
    if(m_port == null || m_port.trim().length() == 0 )
    {
      error = webMsg("asys.serveredit", "Invalid IP Port");
      setLastError(error);
      return 3;
    }
    try
    {
      // parseInt does not trim, so " 80" passes the blank check above but fails here with the same
      // message.
      port = Integer.parseInt(m_port);
    }
    catch(Exception _ex)
    {
      error = webMsg("asys.serveredit", "Invalid IP Port");
      setLastError(error);
      return 3;
    }
    // Accepts 0 through 32767 inclusive: "32767" passes, while "40000" parses but is rejected with
    // the port message.
    if(port < 0 || port > 32767)
    {
      error = webMsg("asys.serveredit", "Invalid IP Port");
      setLastError(error);
      return 3;
    }
    // m_op records the kind of request so xmitResponse knows how to read the reply, so it is set
    // before xmit.
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_ADDSERVER);
    p.setValue("serverid", m_serverId);
    p.setValue("descr", m_descr);
    p.setValue("address", m_address);
    p.setValue("port", m_port);
    // adminsclass has no local check, so an empty value is sent as it is.
    p.setValue("adminsclass", m_adminSClass);
    return xmit(t);
  }
  
  public int update(String engine)
  {
    int port = 0;
    String error;
    if(m_serverId == null || m_serverId.trim().length() == 0 )
    {
      error = webMsg("asys.serveredit", "Invalid Server Id");
      setLastError(error);
      return 3;
    }
    if(m_descr == null || m_descr.trim().length() == 0 )
    {
      error = webMsg("asys.serveredit", "Invalid Description");
      setLastError(error);
      return 3;
    }
    if(m_address == null || m_address.trim().length() == 0 )
    {
      error = webMsg("asys.serveredit", "Invalid Address (IP or Hostname)");
      setLastError(error);
      return 3;
    }
    if(m_port == null || m_port.trim().length() == 0 )
    {
      error = webMsg("asys.serveredit", "Invalid IP Port");
      setLastError(error);
      return 3;
    }
    try
    {
      // The parsed number is used only as a check, and m_port is sent as the original string.
      port = Integer.parseInt(m_port);
    }
    catch(Exception _ex)
    {
      error = webMsg("asys.serveredit", "Invalid IP Port");
      setLastError(error);
      return 3;
    }
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_UPDSERVER);
    p.setValue("serverid", m_serverId);
    p.setValue("descr", m_descr);
    p.setValue("address", m_address);
    p.setValue("port", m_port);
    p.setValue("adminsclass", m_adminSClass);
    return xmit(t);
  }
  
  public int delete(String engine)
  {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_DELSERVER);
    // Only the server id is sent, with no local checks, so an empty id reaches the engine
    // unchanged.
    p.setValue("serverid", m_serverId);
    return xmit(t);
  }

  public int restart()
  {
    m_op = 1;
    // A control command that sets no parameters and names no engine.
    asysTransact t = newTransact(asysCmnd.CONTROL_RESTART, "DATA");
    return xmit(t);
  }
  
  public int xmitResponse(asysTransact t)
  {
    // A nonzero reply code is copied into the last error with both reasons and returned unchanged,
    // and zero is returned as success.
    if(t.m_rCode != 0)
    {
      setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
      return t.m_rCode;
    }
    if(m_op == 1)
      return t.m_rCode;
    else
      return t.m_rCode;
  }
  
  public String getField(String fname)
  {
    if(fname.equals("SERVERID"))
      return m_serverId;
    if(fname.equals("DESCR"))
      return m_descr;
    if(fname.equals("ADDRESS"))
      return m_address;
    if(fname.equals("PORT"))
      return m_port;
    if(fname.equals("ADMINSCLASS"))
      return m_adminSClass;
    // Joins address and port, so address host1 and port 8080 give "host1:8080"; any other name
    // gives an empty string.
    if(fname.equals("DETAIL"))
      return m_address + ":" + m_port;
    else
      return "";
  }
  
  private String webMsg(String page, String msg)
  {
    // Looks up the text for the page key when a message source was supplied, and otherwise returns
    // the default text.
    if(m_wMsg != null)
      return m_wMsg.getMsg(page, msg);
    else
      return msg;
  }
}
