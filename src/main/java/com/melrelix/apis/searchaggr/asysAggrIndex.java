/*
 * Represents one aggregate index on a DATA engine and issues its admin commands: create, update,
 * delete, enable or disable it, and edit its ordered field list and its component indexes. Each
 * command sets m_op, fills a parameter table from the public fields, and sends it through xmit;
 * xmitResponse reads m_op to refresh the cached fields (op 2), component indexes (op 3) or full id
 * (op 4), while op 1 replies hold nothing to keep. Edits to a list re-fetch that list on success,
 * so the cached vectors follow the engine. Local checks fail with code 3 before anything is sent.
 */
package com.melrelix.apis.searchaggr;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

public class asysAggrIndex extends asysApiBase
{
  // instance attributes
  private int m_op;
  /**
   * Optional message source; when it is null, webMsg returns the built-in English text unchanged.
   */
  private asysWebMsg m_wMsg = null;
  public String m_indexId = "";
  public String m_descr = "";
  public String m_userSClass = "";
  public String m_adminSClass = "";
  /**
   * These flags are kept as strings and sent as they are; m_status changes locally only through
   * enable, disable or the collection that loads this index.
   */
  public String m_fieldAlg = "0";
  public String m_filterAlg = "0";
  public String m_status = "0";

  // index fields
  public Vector m_fieldIds = new Vector();
  public Vector m_fieldDescs = new Vector();

  // comp indexes
  public Vector m_comps = new Vector();
  public Vector m_compDescs = new Vector();

  // full comp id
  public String m_fullCompId = "";
  
  // constructors
  public asysAggrIndex(asysConnectBase connect,asysWebMsg wMsg)
  {
    setConnect(connect);
    m_wMsg = wMsg;
  }

  // public methods
  public int create(String engine)
  {
    m_op = 1;
    // A null, empty or whitespace-only id is rejected with code 3 before any transaction is built,
    // so no request reaches the engine; the message is looked up under page aggr.edit.
    if ((m_indexId == null) || (m_indexId.trim().length()==0))
    {
      String error = webMsg("aggr.edit","Invalid Index Id");
      setLastError(error);
      return(3);
    }
    if ((m_descr == null) || (m_descr.trim().length()==0))
    {
      String error = webMsg("aggr.edit","Invalid Description");
      setLastError(error);
      return(3);
    }
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable p = createParm(t,engine,asysCmnd.AGGR_ADM_ADDAGGRINDEX);
    p.setValue("indexid",m_indexId);
    p.setValue("descr",m_descr);
    p.setValue("usersclass",m_userSClass);
    p.setValue("adminsclass",m_adminSClass);
    p.setValue("fieldalg",m_fieldAlg);
    p.setValue("filteralg",m_filterAlg);
    return(xmit(t));
  }

  /**
   * Runs the same checks and sends the same parameters as create, differing only in the command.
   */
  public int update(String engine)
  {
    m_op = 1;
    if ((m_indexId == null) || (m_indexId.trim().length()==0))
    {
      String error = webMsg("aggr.edit","Invalid Index Id");
      setLastError(error);
      return(3);
    }
    if ((m_descr == null) || (m_descr.trim().length()==0))
    {
      String error = webMsg("aggr.edit","Invalid Description");
      setLastError(error);
      return(3);
    }
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable p = createParm(t,engine,asysCmnd.AGGR_ADM_UPDAGGRINDEX);
    p.setValue("indexid",m_indexId);
    p.setValue("descr",m_descr);
    p.setValue("usersclass",m_userSClass);
    p.setValue("adminsclass",m_adminSClass);
    p.setValue("fieldalg",m_fieldAlg);
    p.setValue("filteralg",m_filterAlg);
    return(xmit(t));
  }

  /**
   * Sends only the index id and does no local check, so an empty id is passed to the engine as it
   * stands.
   */
  public int delete(String engine)
  {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable p = createParm(t,engine,asysCmnd.AGGR_ADM_DELAGGRINDEX);
    p.setValue("indexid",m_indexId);
    return(xmit(t));
  }

  public int retrieveFields(String engine)
  {
    m_op = 2;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable p = createParm(t,engine,asysCmnd.AGGR_ADM_GETAGGRINDEXFIELDS);
    p.setValue("indexid",m_indexId);
    return(xmit(t));
  }

  public int addField(String engine,String fieldId,String fieldDesc,int fieldOrder)
  {
    // Only the field id is checked here; the description is sent unchecked and fieldOrder goes out
    // as its decimal text.
    if ((fieldId == null) || (fieldId.trim().length()==0))
    {
      String error = webMsg("aggr.editfields","Invalid Field Id");
      setLastError(error);
      return(3);
    }
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable p = createParm(t,engine,asysCmnd.AGGR_ADM_ADDAGGRINDEXFIELD);
    p.setValue("indexid",m_indexId);
    p.setValue("fieldid",fieldId);
    p.setValue("descr",fieldDesc);
    p.setValue("fieldorder",Integer.toString(fieldOrder));
    int ret = xmit(t);
    // On success the field list is read again, which sets m_op to 2 so the reply refreshes
    // m_fieldIds, and that read's code becomes the result; if the add fails, the cached list is
    // left as it was.
    if (ret == 0)
      ret = retrieveFields(engine);
    return(ret);
  }

  public int deleteField(String engine, String fieldId)
  {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable p = createParm(t,engine,asysCmnd.AGGR_ADM_DELAGGRINDEXFIELD);
    p.setValue("indexid",m_indexId);
    p.setValue("fieldid",fieldId);
    int ret = xmit(t);
    if (ret == 0)
      ret = retrieveFields(engine);
    return(ret);
  }

  public int moveField(String engine,String fieldId,int direction)
  {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable p = createParm(t,engine,asysCmnd.AGGR_ADM_UPDAGGRINDEXFIELD);
    p.setValue("indexid",m_indexId);
    p.setValue("fieldid",fieldId);
    // Uses the update-field command with direction as decimal text and, like addField, reads the
    // list again on success.
    p.setValue("direction",Integer.toString(direction));
    int ret = xmit(t);
    if (ret == 0)
      ret = retrieveFields(engine);
    return(ret);
  }

  public int retrieveCompIndexes(String engine)
  {
    m_op = 3;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable p = createParm(t,engine,asysCmnd.AGGR_ADM_GETAGGRCOMPINDEXES);
    p.setValue("indexid",m_indexId);
    return(xmit(t));
  }

  public int addCompIndex(String engine,String compId)
  {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable p = createParm(t,engine,asysCmnd.AGGR_ADM_ADDAGGRCOMPINDEX);
    p.setValue("indexid",m_indexId);
    p.setValue("compid",compId);
    int ret = xmit(t);
    if (ret == 0)
      ret = retrieveCompIndexes(engine);
    return(ret);
  }

  public int deleteCompIndex(String engine, String compId)
  {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable p = createParm(t,engine,asysCmnd.AGGR_ADM_DELAGGRCOMPINDEX);
    p.setValue("indexid",m_indexId);
    p.setValue("compid",compId);
    int ret = xmit(t);
    if (ret == 0)
      ret = retrieveCompIndexes(engine);
    return(ret);
  }

  public int getFullCompId(String engine, String compId)
  {
    m_op = 4;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable p = createParm(t,engine,asysCmnd.AGGR_ADM_GETINDEXFULLID);
    // The component id is sent in the indexid slot, and the reply's fullid value lands in
    // m_fullCompId.
    p.setValue("indexid",compId);
    int ret = xmit(t);
    return(ret);
  }

  public int enable(String engine)
  {
    m_op = 1;
    if ((m_indexId == null) || (m_indexId.trim().length()==0))
    {
      String error = webMsg("aggr.edit","Invalid Index Id");
      setLastError(error);
      return(3);
    }
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable p = createParm(t,engine,asysCmnd.AGGR_ADM_ENABLEINDEX);
    p.setValue("indexid",m_indexId);
    p.setValue("enable","1");
    int ret = xmit(t);
    // m_status follows the engine only after a successful call; on failure it keeps its old value.
    if (ret == 0)
      m_status = "1";
    return(ret);
  }

  public int disable(String engine)
  {
    m_op = 1;
    if ((m_indexId == null) || (m_indexId.trim().length()==0))
    {
      String error = webMsg("aggr.edit","Invalid Index Id");
      setLastError(error);
      return(3);
    }
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable p = createParm(t,engine,asysCmnd.AGGR_ADM_ENABLEINDEX);
    p.setValue("indexid",m_indexId);
    p.setValue("enable","0");
    int ret = xmit(t);
    if (ret == 0)
      m_status = "0";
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
    }
    else if (m_op == 2)
    {
      // Both vectors are cleared first, so a fresh read replaces the list rather than appending to
      // it; an empty result leaves them empty.
      m_fieldIds.clear();
      m_fieldDescs.clear();
      asysParmResult res = (asysParmResult) t.m_data;
      for (int i=0;i<res.count();i++)
      {
        asysParmVector row = res.get(i);
        // Field rows carry the id and description in columns 3 and 4, while the component rows
        // below use columns 2 and 3.
        m_fieldIds.addElement(row.get(3));
        m_fieldDescs.addElement(row.get(4));
      }
    }
    else if (m_op == 3)
    {
      m_comps.clear();
      m_compDescs.clear();
      asysParmResult res = (asysParmResult) t.m_data;
      for (int i=0;i<res.count();i++)
      {
        asysParmVector row = res.get(i);
        m_comps.addElement(row.get(2));
        m_compDescs.addElement(row.get(3));
      }
    }
    else if (m_op == 4)
    {
      asysParmHashtable p = (asysParmHashtable) t.m_parm;
      // Read only on success, so a failed op 4 leaves the previous m_fullCompId in place.
      m_fullCompId = p.getValue("fullid");
    }
    return(t.m_rCode);
  }

  public int getFieldCount() { return(m_fieldIds.size()); }
  
  public String getFieldId(int idx)
  {
    // Indexes out of range, including negative ones, return null instead of throwing.
    if ((idx >= 0) && (idx < m_fieldIds.size()))
      return((String) m_fieldIds.elementAt(idx));
    else
      return(null);
  }

  public String getFieldDesc(int idx)
  {
    if ((idx >= 0) && (idx < m_fieldDescs.size()))
      return((String) m_fieldDescs.elementAt(idx));
    else
      return(null);
  }

  public int getCompIndexCount() { return(m_comps.size()); }

  public String getCompIndexId(int idx)
  {
    if ((idx >= 0) && (idx < m_comps.size()))
      return((String) m_comps.elementAt(idx));
    else
      return(null);
  }

  public String getCompIndexDesc(int idx)
  {
    if ((idx >= 0) && (idx < m_compDescs.size()))
      return((String) m_compDescs.elementAt(idx));
    else
      return(null);
  }

  /**
   * Appends to the caller's ids and descrs, in cached order, every field whose id is not in exIds,
   * and keeps the two outputs parallel. For fields A, B, C and exIds [B], ids gains A and C.
   * Anything already in ids and descrs is kept. Cost grows with the number of fields times the
   * number of exclusions.
   */
  public void makeFieldListEx(Vector exIds, Vector ids, Vector descrs)
  {
    for (int i=0;i<m_fieldIds.size();i++)
    {
      String id = (String) m_fieldIds.elementAt(i);
      boolean found = false;
      for (int j=0;j<exIds.size();j++)
      {
        String tst = (String) exIds.elementAt(j);
        if (id.equals(tst))
        {
          found = true;
          break;
        }
      }
      if (!found)
      {
        ids.addElement(id);
        descrs.addElement(m_fieldDescs.elementAt(i));
      }
    }
  }

  // property retrieval
  @Override
  public String getField(String fname)
  {
    // Unknown names return an empty string; m_status and the cached lists cannot be reached by
    // name.
    if (fname.equals("INDEXID"))
      return(m_indexId);
    else
    if (fname.equals("DESCR"))
      return(m_descr);
    else
    if (fname.equals("USERSCLASS"))
      return(m_userSClass);
    else
    if (fname.equals("ADMINSCLASS"))
      return(m_adminSClass);
    else
    if (fname.equals("FIELDALG"))
      return(m_fieldAlg);
    else
    if (fname.equals("FILTERALG"))
      return(m_filterAlg);
    else
      return("");
  }

  /**
   * Looks up a localized message for the page, falling back to the given text when no message
   * source was supplied.
   */
  private String webMsg(String page, String msg)
  {
    if (m_wMsg != null)
      return(m_wMsg.getMsg(page,msg));
    else
      return(msg);
  }
}
