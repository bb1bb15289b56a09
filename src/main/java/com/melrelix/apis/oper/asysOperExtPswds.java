package com.melrelix.apis.oper;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysTransact;

/**
 * asysOperExtPswds defines a set of methods for manipulating external passwords
 * used by Connect agents.  
 * When m_saveOrg is set, the raw data returned from the server is stored in m_xmlData. 
 */
public class asysOperExtPswds extends asysApiBase
{
  private asysParmList m_pswds = null;
  /**
   * Records which request is in flight, so that only a reply to retrieve replaces m_pswds.
   */
  private int m_op;

  /**
   * Construct asysOperExtPswds for the given connection.
   * @param c connection to use.
   * @param saveOrg whether to keep the raw response data.
   */
    public asysOperExtPswds(asysConnectBase c, boolean saveOrg)
    {
      super();
      setConnect(c);
      m_saveOrg = saveOrg;
    }

   /**
    * Retrieve all external passwords.
    *
    * @return int error code.
    */
  	public int retrieve()
  	{
      m_op = 1;
      asysTransact t = newTransact(asysCmnd.CONTROL_GETEXTPSWDS, "CONTROL");
      return xmit(t);
  	}

    /**
     * Update the specified password key pair.
     *
     * @param  passKey password key
     * @param  pswd password value.
     * @return int error code.
     */
    public int update(String passKey, String pswd)
    {
      m_op = 2;
      asysTransact t = newTransact(asysCmnd.CONTROL_ADDEXTPSWD, "CONTROL");

      asysParmNameValue p = new asysParmNameValue(passKey,pswd);
      t.m_parm = p;
      return xmit(t);
    }

    /**
     * Delete the specified password key pair.
     *
     * @param  passKey password key
     * @return int error code.
     */
    public int delete(String passKey)
    {
      m_op = 2;
      asysTransact t = newTransact(asysCmnd.CONTROL_DELEXTPSWD, "CONTROL");

      // A delete sends the key with an empty value.
      asysParmNameValue p = new asysParmNameValue(passKey, "");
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
      if (m_op == 1) {
        m_pswds = (asysParmList) t.m_data;
      }

      if (m_saveOrg) m_xmlData = t.m_orgData;
    }

    return t.m_rCode;
  }

  /**
   * Throws until retrieve has succeeded once.
   */
  public int getPswdCount() {
    return m_pswds.count();
  }

  /**
   * Returns only the key name; the password value is not exposed.
   */
  public String getPswdKey(int idx) {
    asysParmNameValue nv = (asysParmNameValue) m_pswds.get(idx);
    return nv.m_name;
  }

}
