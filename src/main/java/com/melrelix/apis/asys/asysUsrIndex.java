/*
 * Manages the field values of one index on an element. A caller picks the index with setIndex,
 * stages field/value pairs with addIndexValue, then create or update sends every staged pair.
 * delete and getFields address only the current m_indexId. A getFields reply fills a name-to-value
 * map plus two parallel vectors, which the getField and getFieldVal accessors read.
 */
package com.melrelix.apis.asys;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmField;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class asysUsrIndex extends asysApiBase {
  private int m_op;
  
  public String m_indexId;
  /**
   * Staged values as index ID mapped to a table of field name to value.
   */
  public Hashtable m_indexs;
  private Hashtable m_fieldVals;
  
  public Vector m_vIndexs;
  public Vector m_vIndexVals;
  
  public asysUsrIndex (asysConnectBase c) {
    setConnect(c);
  }
  public void setIndex (String indexId) {
    m_indexId = indexId;
  }
  /**
   * Pairs are filed under the current m_indexId, so setIndex must come first; a repeated field
   * name overwrites its earlier value.
   */
  public void addIndexValue (String field,String value) {
    if (m_indexs == null) {
      m_indexs = new Hashtable();
    }
    // does index body already exist?
    Hashtable fields = (Hashtable) m_indexs.get(m_indexId);
    if (fields != null) {
      fields.put(field,value);
    } else {
      fields = new Hashtable();
      fields.put(field,value);
      m_indexs.put(m_indexId,fields);
    }
  }
  public void clearIndexes () {
    m_indexs = null;
  }
  /**
   * Flattens every staged pair into one asysParmField that carries its index ID and field name,
   * e.g. {"I1":{"F":"v"}} gives ("I1","F","","v",""). Returns null when nothing is staged, and
   * Hashtable enumeration gives no fixed order.
   */
  private asysParmList bundleCreateIndexes () {
    asysParmList ret = null;
    if (m_indexs != null) {
      ret = new asysParmList();
      Enumeration idx =  m_indexs.keys();
      while (idx.hasMoreElements()) {
        String indexId = (String) idx.nextElement();
        Hashtable vals = (Hashtable) m_indexs.get(indexId);
        Enumeration e = vals.keys();
        while (e.hasMoreElements()) {
          String key = (String) e.nextElement();
          asysParmField fld = new asysParmField(indexId,key,"",(String)vals.get(key),"");
          ret.add(fld);
        }
      }
    }
    return ret;
  }
  
  /**
   * create and update differ only in the "type" value sent, and neither clears the staged pairs,
   * so clearIndexes is needed before staging a different set.
   */
  public int create (String elementId) {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable p = createParm(t,m_indexId,asysCmnd.NATIVE_USR_ADDUPDINDEX);
    p.setValue("eid",elementId);
    p.setValue("type","insert");
    t.m_data = bundleCreateIndexes();
    return xmit(t);
  }
  public int update (String elementId) {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable p = createParm(t,m_indexId,asysCmnd.NATIVE_USR_ADDUPDINDEX);
    p.setValue("eid",elementId);
    p.setValue("type","update");
    t.m_data = bundleCreateIndexes();
    return xmit(t);
  }
  public int delete (String elementId) {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable p = createParm(t,m_indexId,asysCmnd.NATIVE_USR_DELINDEX);
    p.setValue("eid",elementId);
    p.setValue("index",m_indexId);
    return xmit(t);
  }
  public int getFields (String elementId) {
    m_op = 2;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable p = createParm(t,m_indexId,asysCmnd.NATIVE_USR_GETINDEXFIELDS);
    p.setValue("eid",elementId);
    p.setValue("index",m_indexId);
    return xmit(t);
  }
  public int xmitResponse (asysTransact t) {
    if (t.m_rCode != 0) {
      setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);
    } else {
      if (m_op == 1) {
        // create, update, delete
      } else if (m_op == 2) {
        // get fields
        m_indexs = null;
        m_fieldVals = new Hashtable();
        m_vIndexs = new Vector();
        m_vIndexVals = new Vector();
        asysParmResult res = (asysParmResult) t.m_data;
        for (int i=0;i<res.count();i++) {
          asysParmVector row = res.get(i);
          // Columns 2 and 3 hold field name and value; for a duplicate name the map keeps the last
          // value, while the vectors keep every row in reply order.
          m_fieldVals.put(row.get(2),row.get(3));
          m_vIndexs.addElement(row.get(2));
          m_vIndexVals.addElement(row.get(3));
        }
      }
    }
    return t.m_rCode;
  }
  /**
   * Valid only after a successful getFields, since m_vIndexs stays null until then.
   */
  public int getFieldCount () {
    return m_vIndexs.size();
  }
  public String getField (int idx) {
    if (idx >= 0 && idx < m_vIndexs.size())
      return (String) m_vIndexs.elementAt(idx);
    else
      return null;
  }
  public String getFieldVal (int idx) {
    if (idx >= 0 && idx < m_vIndexVals.size())
      return (String) m_vIndexVals.elementAt(idx);
    else
      return null;
  }
  /**
   * A field absent from the last getFields reply yields "" rather than null.
   */
  public String getFieldVal (String field) {
    String val = (String) m_fieldVals.get(field);
    if (val != null)
      return val;
    else
      return "";
  }
  /**
   * Returns the text between the first and last "::", e.g. "A::B::C" gives "B", so the ID needs
   * two separate markers.
   */
  public String getShortID () {
    int pos = m_indexId.indexOf("::");
    int epos = m_indexId.lastIndexOf("::");
    return m_indexId.substring(pos+2,epos);
  }
}
