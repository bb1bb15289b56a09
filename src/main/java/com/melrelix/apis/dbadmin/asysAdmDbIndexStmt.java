/*
 * Edits one statement of an index and reads the statement's output fields. create and update send
 * the statement text, class and type. A successful reply to either supplies the statement id,
 * which retrieveOuts then sends together with m_indexId to fetch the outputs. m_op tells
 * xmitResponse which of the two reply shapes to read, so each request sets it before sending. Each
 * output becomes an asysAdmDbIndexStmtOut carrying this statement's ids.
 */
package com.melrelix.apis.dbadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

public class asysAdmDbIndexStmt extends asysApiBase
{
  private int m_op;
  private asysWebMsg m_wMsg = null;

  public String m_indexId = "";
  public String m_statementId = "";
  public String m_statement = "";
  public String m_eClass = "";
  public String m_type = "";
  /**
   * Holds asysAdmDbIndexStmtOut objects from the latest successful retrieveOuts.
   */
  public Vector m_outs = new Vector();

  public asysAdmDbIndexStmt(asysConnectBase c,
                            asysWebMsg wMsg)
  {
    setConnect(c);
    m_wMsg = wMsg;
  }

  /**
   * Needs m_indexId and m_statement but no statement id, because the reply provides one.
   */
  public int create(String engine)
  {
    // Check parameters
    if ((isBlank(m_indexId)) ||
        (isBlank(m_statement))
       )
      return(setErr("entryerrs", "Parameter must not be blank"));

    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                                  "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_ADDINDEXSTMT);
    p.setValue("indexid", m_indexId);
    p.setValue("statement", m_statement);
    p.setValue("eclass", m_eClass);
    p.setValue("type", m_type);
    return(xmit(t));
  }

  public int update(String engine)
  {
    // Check parameters
    if ((isBlank(m_indexId)) ||
        (isBlank(m_statementId)) ||
        (isBlank(m_statement))
       )
      return(setErr("entryerrs", "Parameter must not be blank"));

    // update also uses op 1, so its reply overwrites m_statementId just as create's does.
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                                  "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_UPDINDEXSTMT);
    p.setValue("indexid", m_indexId);
    p.setValue("statementid", m_statementId);
    p.setValue("statement", m_statement);
    p.setValue("eclass", m_eClass);
    p.setValue("type", m_type);
    return(xmit(t));
  }

  /**
   * Uses op 2 so that the reply is read as rows of outputs rather than as a statement id.
   */
  public int retrieveOuts(String engine)
  {
    m_op = 2;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                                  "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_GETSTMTOUTS);
    p.setValue("indexid", m_indexId);
    p.setValue("stmtid", m_statementId);
    return(xmit(t));
  }

  public int xmitResponse(asysTransact t)
  {
    if (t.m_rCode != 0) {
      setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
    } else {
      if (m_op == 1) {
        // Fetch statementId
        asysParmHashtable p = (asysParmHashtable)t.m_parm;
        // create sends no statement id, so this is how a new statement learns the id that update
        // and retrieveOuts later send.
        m_statementId = p.getValue("statementid");
      } else if (m_op == 2) {
        // Fetch Outs
        m_outs.clear();
        // The list is cleared only on success, so a failed retrieveOuts keeps the earlier outputs.
        // Each new output copies this statement's ids as they are when the reply arrives.
        asysParmResult res = (asysParmResult)t.m_data;
        for (int i = 0; i < res.count(); i++) {
          asysParmVector row = res.get(i);

          asysAdmDbIndexStmtOut o = new asysAdmDbIndexStmtOut(getConnect(), m_wMsg);
          o.m_indexId = m_indexId;
          o.m_statementId = m_statementId;
          o.m_outField = row.get(3);
          o.m_outOrder = row.get(4);
          o.m_isKey = row.get(5);
          o.m_isSClass = row.get(6);
          m_outs.addElement(o);
        }
      }
    }
    return(t.m_rCode);
  }

  public int getOutCollCount()
  {
    return(m_outs.size());
  }

  public asysApiBase getOutCollObject(int index)
  {
    // Positions outside 0 to size-1 give null rather than an exception.
    if (index >= 0 && index < m_outs.size())
      return((asysApiBase)m_outs.elementAt(index));
    else
      return(null);
  }

  public String getHTMLStatement()
  {
    // Passes m_statement through asysParmBase.cleanChars and returns the result; m_statement
    // itself is not changed.
    return(asysParmBase.cleanChars(m_statement));
  }

  private int setErr(String page, String msg)
  {
    // Uses the m_wMsg text for page when one was given, records it as the last error, and returns
    // 3 without sending anything.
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
