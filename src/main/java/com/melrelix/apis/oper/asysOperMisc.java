package com.melrelix.apis.oper;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysTransact;

/**
 * asysOperMisc provides methods against various aspects of a Connect Platform.
 * Methods included are change the current control's password, retrieve how many
 * transaction are queued against a Connect Platform, request its status and to
 * perform a stop on a Connect Platform.
 * When m_saveOrg is set, the raw data returned from the server is stored in m_xmlData. 
 */
public class asysOperMisc extends asysApiBase
{
  /**
   * 1 means no reply data is needed, 2 is the transaction count and 3 is status data.
   */
  private int m_op;
  /**
   * This field shadows any inherited m_data.
   */
  public asysParmBase m_data = null;
  public int m_transCount = 0;

 /**
  * Construct asysOperMisc for the given connection.
  * @param c connection to use.
  * @param saveOrg whether to keep the raw response data.
  */
    public asysOperMisc(asysConnectBase c, boolean saveOrg)
    {
      super();
      setConnect(c);
      m_saveOrg = saveOrg;
    }

    /**
     * Change the current control's password.
     *
     * @param newPswd new password.
     * @return int error code.
     */
    public int changePswd(String newPswd)
    {
      m_op = 1;
      asysTransact t = newTransact(asysCmnd.CONTROL_CHANGEPSWD, "CONTROL");

      // A single-argument change sends the new password as both name and value.
      asysParmNameValue p = new asysParmNameValue(newPswd,newPswd);
      t.m_parm = p;
      return xmit(t);
    }

    /**
     * Change the password for a specified user control .
     *
     * @param userid user id to change password.
     * @param newPswd new password.
     * @return int error code.
     */
    public int changePswd(String userid, String newPswd)
    {
      m_op = 1;
      asysTransact t = newTransact(asysCmnd.CONTROL_CHANGEPSWD, "CONTROL");

      asysParmNameValue p = new asysParmNameValue(userid,newPswd);
      t.m_parm = p;
      return xmit(t);
    }

    /**
     * Retrieve the number of transactions that are queued up against
     * the Connect Platform agent transaction queue.
     *
     * @return int error code.
     */
    public int retrieveTransCount()
    {
      m_op = 2;
      asysTransact t = newTransact(asysCmnd.CONTROL_GETTRANSCOUNT, "CONTROL");
      return xmit(t);
    }
    
    /**
     * Keeps returning the last successful count, and 0 before any successful count.
     */
    public int getTransCount()
    {
      return m_transCount;
    }

    /**
     * Send a stop transaction to a Connect agent platform.
     *
     * @return int error code.
     */
    public int stopServer()
    {
      m_op = 1;
      asysTransact t = newTransact(asysCmnd.CONTROL_STOPALL, "CONTROL");
      return xmit(t);
    }

    /**
     * Send a status transaction to the Connect agent platform.
     *
     * @param op status option.
     * @return int error code.
     */
    public int statusServer(String op)
    {
      m_op = 3;
      asysTransact t = newTransact(asysCmnd.CONTROL_AGENTSTATUS, "CONTROL");

      asysParmNameValue p = new asysParmNameValue();
      // The status option goes in the name, and the value is left unset.
      p.m_name = op;
      t.m_parm = p;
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
    } else {
      if (m_op == 2) {
        asysParmNameValue p = (asysParmNameValue)t.m_data;
        // The count arrives in the name field as decimal text; non-numeric text throws
        // NumberFormatException.
        m_transCount = Integer.parseInt(p.m_name);
      } else if (m_op == 3) {
        m_data = t.m_data;
      }
      
      if (m_saveOrg) m_xmlData = t.m_orgData;
    }
    
    return t.m_rCode;
  }

}
