package com.melrelix.apis.oper;

import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;

/**
 * This class is takes care of the oper.process command
 */

public class asysOperActivityProcess extends asysOperActivity
{
  /**
   * Constructor
   */
  public asysOperActivityProcess(asysConnectBase c,boolean saveOrg)
  {
	super(c,saveOrg);
  }

  public int retrieve(
                        String comp,
						String parm,
						String value)
  {
    // create the asysTransact object
    asysTransact t = newTransact(
                     asysCmnd.PROCESS_PROCCMD,
                     "PROCESS");

    // The fixed "PROCESS" target with code 2000 goes to a different endpoint than the agent
    // overload below, which uses code 10.
    asysParmHashtable p = createParm(t,comp,asysCmnd.CONTROL_GETACTIVITY);
    p.setValue("parm",parm);
    p.setValue("value",value);

    return (xmit(t));
  }
  public int retrieve(String agent,
                        String comp,
						String parm,
						String value)
  {
    // create the asysTransact object
    asysTransact t = newTransact(
                     asysCmnd.CONTROL_GETACTIVITY,
                     agent);

    // Both overloads send the same parm and value keys under component code 10.
    asysParmHashtable p = createParm(t,comp,asysCmnd.CONTROL_GETACTIVITY);
    p.setValue("parm",parm);
    p.setValue("value",value);

    return (xmit(t));
  }

  /**
    * Parses the responses xml(or parm list) and fills in data accordingly.
    *
    *@param t a response object from the server.
    */
  public int xmitResponse(asysTransact t)
  {
    if (t.m_rCode != 0)
      setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
    else
    {
      // The reply is taken as is into the inherited m_data; the raw form is kept only when saveOrg
      // was set.
      m_data = t.m_data;

      if (m_saveOrg)
        m_xmlData = t.m_orgData;
    }
    return(t.m_rCode);

   }

}
