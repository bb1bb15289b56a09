/*
 * Sends control commands to a named agent and keeps the latest reply. Each request method builds a
 * transaction for the agent with newTransact, may attach name-value pairs, and returns the code
 * from xmit. xmitResponse stores the reply data in m_data on success and records the error details
 * otherwise.
 */
package com.melrelix.apis.oper;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysTransact;

/**
 * This class is the superclass for all of the operMonitor classes
 */

public class asysOperActivity extends asysApiBase
{

  /**
   * Reply payload from the last successful transaction. It stays null until one succeeds, and a
   * failed reply does not clear it.
   */
  public  asysParmBase m_data = null;

  /**
   * Constructor
   */
  public asysOperActivity(asysConnectBase c,boolean saveOrg)
  {
    super();
    setConnect(c);
    m_saveOrg = saveOrg;
  }
  public int retrieve(String agent)
  {
    asysTransact t = newTransact(
                     asysCmnd.CONTROL_GETACTIVITY,agent);

    return (xmit(t));
  }
  public int retrieve(String agent,String parm,String value)
  {
    asysTransact t = newTransact(
                     asysCmnd.CONTROL_GETACTIVITY,agent);
    asysParmNameValue p = new asysParmNameValue(parm,value);
    t.m_parm = p;

    return (xmit(t));
  }
  /**
   * The first pair goes in m_parm and the second in m_data, so the two filters use different slots
   * of the transaction.
   */
  public int retrieve(String agent,String parm,String value,String parm2, String value2)
  {
    asysTransact t = newTransact(
                     asysCmnd.CONTROL_GETACTIVITY,agent);
    asysParmNameValue p = new asysParmNameValue(parm,value);
    t.m_parm = p;
	asysParmNameValue p2 = new asysParmNameValue(parm2,value2);	
    t.m_data = p2;

    return (xmit(t));
  }
  public int disconnect(String agent,String linkId,String hostname)
  {

    // create the asysTransact object
    asysTransact t = newTransact(
                     asysCmnd.CONTROL_DISCONNECT,agent);
    // linkId is the pair's name and hostname is its value.
    asysParmNameValue p = new asysParmNameValue(linkId,hostname);
    t.m_parm = p;

    return (xmit(t));
  }
  public int activate(String agent,String status,String hostinfo,boolean isSetActivate)
  {

    // create the asysTransact object
	asysTransact t=null;
	// isSetActivate picks the command: true sends CONTROL_CONNECT and false sends
	// CONTROL_DISCONNECT, each with the same status/hostinfo pair.
	if (isSetActivate)
		t = newTransact(asysCmnd.CONTROL_CONNECT,agent);
	else
		t = newTransact(asysCmnd.CONTROL_DISCONNECT,agent);		

    asysParmNameValue p = new asysParmNameValue(status,hostinfo);
    t.m_parm = p;

    return (xmit(t));
  }  
  /**
    * Parses the responses xml (or parm list) and fills in data accordingly.
    *
    *@param t a response object from the server.
    */
  public int xmitResponse(asysTransact t)
  {
    if (t.m_rCode != 0)
      setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
    else
    {
      m_data = t.m_data;

      // m_xmlData is copied only in this success branch, so a failed reply leaves the previously
      // saved data unchanged.
      if (m_saveOrg)
        m_xmlData = t.m_orgData;
    }
    return(t.m_rCode);

  }

}
