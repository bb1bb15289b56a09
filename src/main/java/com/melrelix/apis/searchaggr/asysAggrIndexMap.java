/*
 * Describes one mapping that ties a field of an aggregate index to a source field of a component
 * index, and adds or removes that mapping on a DATA engine. Both commands set m_op to 1 and send
 * the public fields as parameters. Replies carry nothing to keep, so xmitResponse only records
 * errors and returns the code. getField exposes the four ids by name and gives an empty string for
 * any other name.
 */
package com.melrelix.apis.searchaggr;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;

public class asysAggrIndexMap extends asysApiBase
{
  // instance attributes
  private int m_op;
  public String m_indexId;
  public String m_fieldId;
  public String m_compIndexId;
  public String m_srcFieldId;

  // constructors
  public asysAggrIndexMap(asysConnectBase connect)
  {
    setConnect(connect);
  }

  // public methods
  public int create(String engine)
  {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable p = createParm(t,engine,asysCmnd.AGGR_ADM_ADDAGGRFIELDMAP);
    p.setValue("indexid",m_indexId);
    p.setValue("fieldid",m_fieldId);
    p.setValue("compid",m_compIndexId);
    p.setValue("srcfield",m_srcFieldId);
    return(xmit(t));
  }

  /**
   * Delete identifies the mapping by its index, field and component ids only; the source field is
   * not sent.
   */
  public int delete(String engine)
  {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable p = createParm(t,engine,asysCmnd.AGGR_ADM_DELAGGRFIELDMAP);
    p.setValue("indexid",m_indexId);
    p.setValue("fieldid",m_fieldId);
    p.setValue("compid",m_compIndexId);
    return(xmit(t));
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

    }
    return(t.m_rCode);
  }

  // property retrieval
  @Override
  public String getField(String fname)
  {
    if (fname.equals("INDEXID"))
      return(m_indexId);
    else
    if (fname.equals("FIELDID"))
      return(m_fieldId);
    else
    if (fname.equals("COMPINDEXID"))
      return(m_compIndexId);
    else
    if (fname.equals("SRCFIELDID"))
      return(m_srcFieldId);
    else
      return("");
  }
}
