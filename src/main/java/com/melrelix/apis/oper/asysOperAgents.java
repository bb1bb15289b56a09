package com.melrelix.apis.oper;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmAgent;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysTransact;

import java.util.Comparator;

/**
 * asysOperAgents defines a set of methods for API Operations against a local or
 * remote Connect Server.  
 * This class is useful when an application requires detail information 
 * about the agents registered to the Connect Server and its AgentPlatforms.
 * 
 * Retrieve method will populate list of asysParmAgent objects which describes each 
 * agent registered to the agent platform(s).
 * 
 * When m_saveOrg is set, the raw data returned from the server is stored in m_xmlData. 
 */
public class asysOperAgents extends asysApiBase
{
  /**
   * Filled by xmitResponse from whatever the last transaction returned, so it holds servers after
   * retrieveServers.
   */
  private asysParmList m_agents = null;

 /**
  * Construct asysOperAgents for the given connection.
  * @param c connection to use.
  * @param saveOrg whether to keep the raw response data.
  */
  public asysOperAgents(asysConnectBase c, boolean saveOrg)
  {
    super();
    setConnect(c);
    m_saveOrg = saveOrg;
  }

  /**
   * Retrieve list of agents from the Connect server.
   *
   * @return int error code.
   */
  public int retrieve()
  {
    asysTransact t = newTransact(asysCmnd.CONTROL_GETAGENTS, "CONTROL");
    return xmit(t);
  }

  /**
   * Retrieve list of Connect agent platform servers.
   *
   * @return int error code.
   */
  public int retrieveServers()
  {
    asysTransact t = newTransact(asysCmnd.CONTROL_GETSERVERS, "CONTROL");
    return xmit(t);
  }

  /**
   * Process transaction response data.
   * 
   * @param t response transaction
   * @return int error code. 
   */
  @Override
  public int xmitResponse(asysTransact t)
  {
    if (t.m_rCode != 0) 
    {
      this.setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
    }
    // This is stored even when the return code is nonzero, so a failed call can leave the list
    // null.
    m_agents  = (asysParmList) t.m_data;
    setList(m_agents);
    if (m_saveOrg) m_xmlData = t.m_orgData;
    return t.m_rCode;
  }

  /**
   * Find an agent in the list of agents.
   * @param name agent name (case sensitive).
   * @return asysParmAgent.
   */
  public asysParmAgent findAgent(String name) 
  {
  	// Throws when no successful retrieve has filled the list yet. Uses the first exact match.
  	for (int i = 0; i < m_agents.count(); i++) 
	{
      asysParmAgent a = (asysParmAgent) m_agents.get(i);
      if (a.m_name.equals(name)) return a;
  	}
  	return null;
  }

  /**
   * Sort the agent list by agent name.
   */
  public synchronized void sort()
  {
    if (m_agents != null) m_agents.sort(new AgentsComparator());
  }

  /**
   * Orders agents by name case-sensitively, with null names sorted first.
   */
  class AgentsComparator implements Comparator
  {
    @Override
    public int compare(Object o1, Object o2)
    {
      asysParmAgent a1 = (asysParmAgent)o1;
      asysParmAgent a2 = (asysParmAgent)o2;

      String name1 = a1.m_name;
      String name2 = a2.m_name;

      // order by name case sensitive
      if (name1 != null && name2 != null)
         return (name1.compareTo(name2));
      if (name1 != null && name2 == null)
         return 1;
      if (name1 == null && name2 != null)
         return -1;
      return 0;
    }
  }
}
