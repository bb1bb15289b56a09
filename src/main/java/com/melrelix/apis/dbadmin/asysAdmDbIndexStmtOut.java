/*
 * Adds, updates and deletes one output field of an index statement. Each action sends a DATA
 * engine command keyed by m_indexId, m_statementId and m_outField. Before sending, create and
 * update require those three to be non-blank, and they also send the key and class flags.
 * asysAdmDbIndexStmt.retrieveOuts builds objects of this type with both ids already set.
 */
package com.melrelix.apis.dbadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

public class asysAdmDbIndexStmtOut extends asysApiBase
{
  private int m_op;
  private asysWebMsg m_wMsg = null;

  public String m_indexId = "";
  public String m_statementId = "";
  public String m_outField = "";
  /**
   * Filled from a retrieved row, but none of the requests here sends it.
   */
  public String m_outOrder = "";
  public String m_isKey = "";
  public String m_isSClass = "";

  public asysAdmDbIndexStmtOut(asysConnectBase c,
                               asysWebMsg wMsg)
  {
    setConnect(c);
    m_wMsg = wMsg;
  }

  public int create(String engine)
  {
    // Check parameters
    if ((isBlank(m_indexId)) ||
        (isBlank(m_statementId)) ||
        (isBlank(m_outField))
       )
      return(setErr("entryerrs", "Parameter must not be blank"));

    // Adds "outfield", "iskey" and "issclass" to the ids; the order is not part of the request.
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                                  "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_ADDINDEXSTMTOUT);
    p.setValue("indexid", m_indexId);
    p.setValue("statementid", m_statementId);
    p.setValue("outfield", m_outField);
    p.setValue("iskey", m_isKey);
    p.setValue("issclass", m_isSClass);
    return(xmit(t));
  }

  public int update(String engine)
  {
    // Check parameters
    if ((isBlank(m_indexId)) ||
        (isBlank(m_statementId)) ||
        (isBlank(m_outField))
       )
      return(setErr("entryerrs", "Parameter must not be blank"));

    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                                  "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_UPDINDEXSTMTOUT);
    p.setValue("indexid", m_indexId);
    p.setValue("statementid", m_statementId);
    p.setValue("outfield", m_outField);
    p.setValue("iskey", m_isKey);
    p.setValue("issclass", m_isSClass);
    return(xmit(t));
  }

  /**
   * Sends only the three identifying values and does not check them before sending.
   */
  public int delete(String engine)
  {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                                  "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_DELINDEXSTMTOUT);
    p.setValue("indexid", m_indexId);
    p.setValue("statementid", m_statementId);
    p.setValue("outfield", m_outField);
    return(xmit(t));
  }

  public int xmitResponse(asysTransact t)
  {
    if (t.m_rCode != 0) {
      setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
    } else {
      if (m_op == 1) {
      }
    }
    return(t.m_rCode);
  }

  /**
   * Uses the m_wMsg text for page when one was given, records it as the last error, and returns 3
   * with no request sent.
   */
  private int setErr(String page, String msg)
  {
    if (m_wMsg != null)
      msg = m_wMsg.getMsg(page, msg);
    setLastError(msg);
    return(3);
  }

  private boolean isBlank(String val)
  {
    if (val == null || val.length() == 0)
      return(true);
    else
      return(false);
  }

}
