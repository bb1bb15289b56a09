package com.melrelix.apis.oper;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;

/**
 * asysOperAuditAPI sends audit transactions to an audit agent
 * through a local or remote Connect Server.
 */
public class asysOperAuditAPI extends asysApiBase
{

 /**
  * Construct asysOperAuditAPI for the given connection.
  * @param c connection to use.
  */
  public asysOperAuditAPI(asysConnectBase c)
  {
    super();
    setConnect(c);
  }

  /**
   * Send Audit Transaction to Audit Agent.
   *
   * @param ht audit values; auditSource and auditActivity get defaults when missing.
   * @param szAgent target audit agent.
   * @return int error code.
   */
  public int send(asysParmHashtable ht, String szAgent)
  {
    asysTransact t = newTransact(asysCmnd.AUDIT_PUT, szAgent);
    t.m_parm = ht;
    String value = ht.getValue("auditSource");
    // Only a missing key gets the default; an empty string is kept as given.
    if(value == null)
        ht.setValue("auditSource","auditAPI");

    value = ht.getValue("auditActivity");
    if(value == null)
        ht.setValue("auditActivity","put");
    return xmit(t);
  }

  /**
   * Send an existing Audit Transaction to an Audit Agent.
   *
   * @param t transaction to send.
   * @param szAgent target audit agent.
   * @return int error code.
   */
  public int sendTo(asysTransact t, String szAgent)
  {
    t.m_targetAgent = szAgent;
    // Flag value 2 is sent on every call from here, overwriting any flag already set on t.
    t.m_flags = 2;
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
    
    return t.m_rCode;
  }

}
