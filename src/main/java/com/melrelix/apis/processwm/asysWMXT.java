/*
 * Sends user and setup requests to the PROCESS service. Each public method sets m_op, builds a
 * transaction with newTransact and createParm, and passes it to xmit, returning its code.
 * xmitResponse then uses m_op to decide what to take from a successful reply: the gateway and
 * server names for op 1, nothing for op 2, and the password for op 3. The names stay in public
 * fields that getField exposes by key, while the password reaches callers only through
 * getRealPswd's buffer.
 */
package com.melrelix.apis.processwm;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;

public class asysWMXT extends asysApiBase
{
  // instance attributes
  private int m_op;
  /**
   * Holds the password from the last successful op 3 reply; getRealPswd copies it out to the
   * caller.
   */
  private String m_pswd = "";
  public String m_xvarmGateway = "";
  public String m_xvarmServer = "";

  // constructors
  public asysWMXT(asysConnectBase connect)
  {
    setConnect(connect);
  }

  // public methods
  public int  retrieveProcessSetup()
  {
    // Op 1 makes xmitResponse copy xgateway and xserver from the reply's parameter table into the
    // public fields.
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.PROCESS_USR_GETSETUPINFO,"PROCESS");
    asysParmHashtable p = new asysParmHashtable();
    t.m_parm = p;
    return(xmit(t));
  }

  public int connect()
  {
    m_op = 2;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    createParm(t,"$USER$",asysCmnd.PROCESS_USR_AUTHORIZEUSER);
    return(xmit(t));
  }

  public int setTempPswd(String tempPswd)
  {
    m_op = 2;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    asysParmHashtable p = createParm(t,"$USER$",asysCmnd.PROCESS_USR_SETTEMPPSWD);
    p.setValue("temp",tempPswd);
    return(xmit(t));
  }

  public int getRealPswd(StringBuffer realPswd)
  {
    m_op = 3;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    createParm(t,"$USER$",asysCmnd.PROCESS_USR_GETREALPSWD);
    int ret = xmit(t);
    // On a nonzero code the caller's buffer is left untouched; on success the password is appended
    // after whatever the buffer already held.
    if (ret == 0)
      realPswd.append(m_pswd);
    return(ret);
  }

  // implementations
  @Override
  public int xmitResponse(asysTransact t)
  {
    // handle the response
    if (t.m_rCode != 0)
      setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);
    else if (m_op == 1)
    {
      asysParmHashtable p = (asysParmHashtable)t.m_parm;
      m_xvarmGateway = p.getValue("xgateway");
      m_xvarmServer = p.getValue("xserver");
    }
    else if (m_op == 2)
    {
    }
    else if (m_op == 3)
    {
      asysParmHashtable p = (asysParmHashtable)t.m_parm;
      m_pswd = p.getValue("pswd");
    }
    return(t.m_rCode);
  }

  // property retrieval
  @Override
  public String getField(String fname)
  {
    if (fname.equals("XVARMSERVER"))
      return(m_xvarmServer);
    else
    if (fname.equals("XVARMGATEWAY"))
      return(m_xvarmGateway);
    else
      return("");
  }
}
