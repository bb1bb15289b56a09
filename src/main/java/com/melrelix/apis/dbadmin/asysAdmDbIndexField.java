/*
 * Sends change requests for one field of an index to an engine. Each action builds a DATA engine
 * command, fills its parameters from the object's fields or from arguments, and sends it. It
 * returns the code from xmitResponse, which records the reply's error on failure. m_indexId must
 * be set before any call, and m_fieldId must also be set before moves and deletes.
 */
package com.melrelix.apis.dbadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

/**
 * One field of an index; the public fields identify it.
 */
public class asysAdmDbIndexField extends asysApiBase
{
  private int m_op;
  private asysWebMsg m_wMsg = null;

  /**
   * Only m_indexId and m_fieldId are sent by the methods here; the other public fields are held
   * for callers.
   */
  public String m_indexId = "";
  public String m_fieldId = "";
  public String m_fieldDesc = "";
  public String m_fieldOrder = "";
  public String m_fieldSize = "";
  public String m_fieldType = "";
  public String m_fieldMask = "";
  public String m_searchValidationModule = "";

  public asysAdmDbIndexField(asysConnectBase c,
                             asysWebMsg wMsg)
  {
    setConnect(c);
    m_wMsg = wMsg;
  }

  /**
   * Only fieldId and fieldDesc are checked; the request carries the given arguments.
   */
  public int update(String engine,
                    String fieldId,
                    String fieldDesc,
                    int fieldSize,
                    String fieldType,
                    String fieldMask,
                    String validation)
  {
    // Check parameters
    if ((isBlank(fieldId)) || (isBlank(fieldDesc)))
      return(setErr("entryerrs", "Parameter must not be blank"));

    // The field id comes from the argument, not from m_fieldId, and the object's own fields stay
    // as they were even after success. fieldSize is sent as text, so 40 goes out as "40".
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                                  "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_UPDFIELD);
    p.setValue("indexid", m_indexId);
    p.setValue("fieldId", fieldId);
    p.setValue("fieldDesc", fieldDesc);
    p.setValue("fieldSize", String.valueOf(fieldSize));
    p.setValue("fieldType", fieldType);
    p.setValue("fieldMask", fieldMask);
    p.setValue("validation", validation);
    return(xmit(t));
  }

  public int moveFieldUp(String engine)
  {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                                  "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_MOVEFIELD);
    p.setValue("indexid", m_indexId);
    p.setValue("id", m_fieldId);
    // The direction is "1" here and "2" in moveFieldDown; the two requests are otherwise
    // identical.
    p.setValue("direction", "1");
    return(xmit(t));
  }

  public int moveFieldDown(String engine)
  {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                                  "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_MOVEFIELD);
    p.setValue("indexid", m_indexId);
    p.setValue("id", m_fieldId);
    p.setValue("direction", "2");
    return(xmit(t));
  }

  /**
   * Identifies the field by m_indexId and m_fieldId only.
   */
  public int delete(String engine)
  {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                                  "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.STRUCDB_ADM_DELFIELD);
    p.setValue("indexid", m_indexId);
    p.setValue("fieldId", m_fieldId);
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
   * Looks up msg under page in m_wMsg when one was given, and otherwise keeps the text as passed.
   * It then records the text as the last error and returns 3, so the caller gets a nonzero code
   * without any request being sent.
   */
  private int setErr(String page, String msg)
  {
    if (m_wMsg != null)
      msg = m_wMsg.getMsg(page, msg);
    setLastError(msg);
    return(3);
  }

  /**
   * Null and "" count as blank, but a string of spaces does not.
   */
  private boolean isBlank(String val)
  {
    if (val == null || val.length() == 0)
      return(true);
    else
      return(false);
  }

}
