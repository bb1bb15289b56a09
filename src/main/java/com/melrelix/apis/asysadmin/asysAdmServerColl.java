/*
 * Fetches the list of servers known to an engine and keeps them as asysAdmServer objects for
 * lookup by id or by position. retrieveServers sends the request. xmitResponse empties m_servers
 * and rebuilds it from the result rows, and it keeps the raw reply in m_xmlData when the
 * collection was built with saveOrg set.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

public class asysAdmServerColl extends asysApiBase
{
  public Vector m_servers;

  private int m_op;
  private asysWebMsg m_wMsg;
  
  public asysAdmServerColl(asysConnectBase c, boolean saveOrg, asysWebMsg wMsg)
  {
    m_wMsg = null;
    m_servers = new Vector();
    setConnect(c);
    m_saveOrg = saveOrg;
    m_wMsg = wMsg;
  }
  
  /**
   * Results replace the servers of any earlier retrieve.
   */
  public int retrieveServers(String engine)
  {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    createParm(t, engine, asysCmnd.NATIVE_ADM_GETSERVERS);
    return xmit(t);
  }
  
  public int xmitResponse(asysTransact t)
  {
    if(t.m_rCode != 0)
    {
      setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
      return t.m_rCode;
    }
    if(m_op == 1)
    {
      asysParmResult res = (asysParmResult)t.m_data;
      m_servers.removeAllElements();
      for(int i = 0; i < res.count(); i++)
      {
        asysParmVector row = res.get(i);
        asysAdmServer s = new asysAdmServer(getConnect(), m_wMsg);
        // Server fields start at column 2, in the order id, description, address, port and class;
        // columns 0 and 1 are not read.
        int colint = 2;
        s.m_serverId = row.get(colint++);
        s.m_descr = row.get(colint++);
        s.m_address = row.get(colint++);
        s.m_port = row.get(colint++);
        s.m_adminSClass = row.get(colint++);
        m_servers.addElement(s);
      }
    }

    if(m_saveOrg == true)
      m_xmlData = t.m_orgData;
    return t.m_rCode;
  }
  
  public asysAdmServer findServer(String id)
  {
    asysAdmServer ret = null;
    for(int i = 0; i < m_servers.size(); i++)
    {
      ret = (asysAdmServer)m_servers.elementAt(i);
      // Returns the first server whose id equals the argument, or null when none matches, which
      // includes a null id.
      if(ret.m_serverId.equals(id))
        break;
      ret = null;
    }

    return ret;
  }
  
  public int getCollCount()
  {
    return m_servers.size();
  }
  
  public asysApiBase getCollObject(int colId)
  {
    // Positions out of range, whether negative or at least the count, return null rather than
    // throwing.
    if(colId >= 0 && colId < m_servers.size())
      return (asysApiBase)m_servers.elementAt(colId);
    else
      return null;
  }
}
