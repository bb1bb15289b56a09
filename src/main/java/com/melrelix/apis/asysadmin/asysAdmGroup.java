/*
 * Builds and sends group administration requests and holds one group's data. Create, update,
 * delete and the extended-attribute calls each check the public fields, fill a forwarded-auth
 * parameter table with an authcmd verb plus id, groupid and related values, and pass the
 * transaction to xmit. Each request first sets m_op, which xmitResponse reads when it handles a
 * reply; only attribute retrieval (m_op 5) parses rows, refilling m_roleAttrs and m_roleExtAttrs
 * for getAttribute, getAttrCount and getAttr to read. A failed check stores a message through
 * webMsg and returns 3 without sending anything.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class asysAdmGroup extends asysApiBase
{
  /**
   * Request kind set before xmit: 1 for create, update and attribute add or delete, 2 for delete,
   * 5 for attribute retrieval; xmitResponse acts only on 5.
   */
  private int            m_op;
  /**
   * Message source for webMsg; when it is null, the default texts passed to webMsg are used as
   * they stand.
   */
  private asysWebMsg     m_wMsg       = null;
  public String          m_roleId     = "";
  public String          m_descr      = "";
  public String          m_adminSClass= "";
  /**
   * Rebuilt on each successful attribute retrieval from every returned row, extended or not; a
   * repeated name keeps only the last value.
   */
  public Hashtable       m_roleAttrs  = new Hashtable();
                         //key=attrid value=attrvalue
  public Vector          m_roleExtAttrs = new Vector();
                         //Vector of "attrname", "attrvalue"

  public asysAdmGroup(asysConnectBase c, asysWebMsg wMsg)
  {
    setConnect(c);
    m_wMsg = wMsg;
  }

  /**
   * Sends authcmd addgroup with groupid, descr and sclass; m_roleId and m_descr must both be
   * non-blank, and a whitespace-only value counts as blank; otherwise returns the result of xmit.
   */
  public int create(String thruEngine, String auth)
  {
    m_op = 1;

    if (m_roleId==null || m_roleId.trim().length()==0) {
      String error = webMsg("asysauth.groupedit","Invalid Group Id");
      setLastError(error);
      return 3;
    }

    if (m_descr==null || m_descr.trim().length()==0) {
      String error = webMsg("asysauth.groupedit","Invalid Description");
      setLastError(error);
      return 3;
    }

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                      "DATA");
    asysParmHashtable p = createParm(t, thruEngine,
                            asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id",auth);
    p.setValue("authcmd","addgroup");
    p.setValue("groupid",m_roleId);
    p.setValue("descr",m_descr);
    p.setValue("sclass",m_adminSClass);
    return xmit(t);
  }

  /**
   * Same checks and parameters as create, but with authcmd updgroup, so the server receives a
   * different verb for the same data.
   */
  public int update(String thruEngine, String auth)
  {
    m_op = 1;

    if (m_roleId==null || m_roleId.trim().length()==0) {
      String error = webMsg("asysauth.groupedit","Invalid Group Id");
      setLastError(error);
      return 3;
    }

    if (m_descr==null || m_descr.trim().length()==0) {
      String error = webMsg("asysauth.groupedit","Invalid Description");
      setLastError(error);
      return 3;
    }

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                      "DATA");
    asysParmHashtable p = createParm(t, thruEngine,
                            asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id",auth);
    p.setValue("authcmd","updgroup");
    p.setValue("groupid",m_roleId);
    p.setValue("descr",m_descr);
    p.setValue("sclass",m_adminSClass);
    return xmit(t);
  }

  /**
   * Sends delgroup for m_roleId with no local check, so an empty id goes to the server unchanged.
   */
  public int delete(String thruEngine, String auth)
  {
    m_op = 2;

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                      "DATA");
    asysParmHashtable p = createParm(t, thruEngine,
                            asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id",auth);
    p.setValue("authcmd","delgroup");
    p.setValue("groupid",m_roleId);
    return xmit(t);
  }

  /**
   * Same request as the two-argument delete plus a tblname parameter.
   */
  public int delete(String thruEngine, String auth, String tblname)
  {
    m_op = 2;

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                      "DATA");
    asysParmHashtable p = createParm(t, thruEngine,
                            asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id",auth);
    p.setValue("authcmd","delgroup");
    p.setValue("groupid",m_roleId);
    p.setValue("tblname",tblname);

    return xmit(t);
  }


  /**
   * Sends addgroupattr with the whole record flattened into one record parameter; record must be
   * non-null and hold String keys and values, since both are cast.
   */
  public int addExtAttr(String thruEngine, String auth, String tblName,
            Hashtable record)
  {
    m_op = 1;

    if (m_roleId==null || m_roleId.trim().length()==0) {
      String error = webMsg("asysauth.addextgroupattr","Invalid Group Id");
      setLastError(error);
      return 3;
    }

    if (tblName==null || tblName.trim().length()==0) {
      String error = webMsg("asysauth.addextgroupattr",
                             "Invalid extended attribute table name");
      setLastError(error);
      return 3;
    }

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                      "DATA");
    asysParmHashtable p = createParm(t, thruEngine,
                            asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id",auth);
    p.setValue("authcmd","addgroupattr");
    p.setValue("groupid",m_roleId);
    p.setValue("tblname",tblName);

    // cnt counts emitted pairs so the separator goes between pairs but not after the last one; an
    // empty record yields an empty string.
    int    cnt    = 0;
    int    cntMax = record.size();
    Enumeration e = record.keys();

    // record is sent as key#::#value pairs separated by #%%#
    StringBuffer sb = new StringBuffer();
    String    key;
    // For {a=1, b=2} the result is a#::#1#%%#b#::#2, with pairs in whatever order the Hashtable
    // enumerates its keys, not insertion order.
    while (e.hasMoreElements())
    {
      cnt++;
      key = (String)e.nextElement();
      sb.append(key);
      sb.append("#::#");
      sb.append((String)record.get(key));
      if (cnt<cntMax)  sb.append("#%%#");
    }

    p.setValue("record",sb.toString());
    return xmit(t);
  }


  /**
   * Sends delgroupattr for m_roleId and tblname once both pass the non-blank check; m_op is set
   * only after the checks, so a rejected call leaves the previous value.
   */
  public int deleteExtAttr(String thruEngine, String auth, String tblname)
  {
    if (m_roleId==null || m_roleId.trim().length()==0) {
      String error = webMsg("asysauth.delgroupextattr","Invalid Group Id");
      setLastError(error);
      return 3;
    }

    if (tblname==null || tblname.trim().length()==0) {
      String error = webMsg("asysauth.delgroupextattr",
                             "Invalid Group Attribute Table");
      setLastError(error);
      return 3;
    }

    m_op = 1;

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                      "DATA");
    asysParmHashtable p = createParm(t, thruEngine,
                            asysCmnd.NATIVE_FORWARDAUTH);

    p.setValue("id",auth);
    p.setValue("authcmd","delgroupattr");
    p.setValue("groupid",m_roleId);
    p.setValue("tblname",tblname);

    int ret = xmit(t);

    return ret;
  }

  /**
   * Requests groupattrs for m_roleId from tblname, which is sent unchecked; m_op 5 makes a
   * successful reply refill the attribute collections.
   */
  public int retrieveExtAttrs(String thruEngine, String auth, String tblname)
  {
    if (m_roleId==null || m_roleId.trim().length()==0) {
      String error = webMsg("asysauth.getgroupatttr","Invalid Group Id");
      setLastError(error);
      return 3;
    }

    m_op = 5;

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                       "DATA");
    asysParmHashtable p = createParm(t, thruEngine,
                            asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id", auth);
    p.setValue("authcmd","groupattrs");
    p.setValue("groupid", m_roleId);
    p.setValue("tblname", tblname);

    int ret = xmit(t);

    return ret;
  }

  /**
   * Reads a value from the last retrieval; a blank name stores an error and returns null, and an
   * unknown name also returns null but sets no error.
   */
  public String getAttribute(String attr)
  {
    if (attr==null || attr.trim().length()==0) {
      String error = webMsg("asysauth.groupedit","Invalid Group Attribute");
      setLastError(error);
      return null;
    }
    return (String)m_roleAttrs.get(attr);
  }

  /**
   * Counts the retrieved extended attributes, the ones that getAttr indexes.
   */
  public int getAttrCount()
  {
    return m_roleExtAttrs.size();
  }

  /**
   * Returns element 0, the name, of the idx-th extended attribute in arrival order, or an empty
   * string when none were retrieved; the value in element 1 is not returned here.
   */
  public String getAttr(int idx)
  {
    String ret = "";
    if (m_roleExtAttrs!=null && m_roleExtAttrs.size()>0)
    {
      String[] temp = ((String[])m_roleExtAttrs.get(idx));
      ret = temp[0];
    }
    return ret;
  }

  /**
   * On a nonzero return code, records the message and both reasons; on success, only a groupattrs
   * reply (m_op 5) is parsed; the return code is passed back either way.
   */
  @Override
  public int xmitResponse(asysTransact t)
  {
    if (t.m_rCode != 0)
    {
      setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
    }
    else
    {
      if (m_op == 5) //getting group attributes
      {
        // Both collections are cleared first, so a retrieval replaces earlier results rather than
        // adding to them.
        m_roleAttrs.clear();
        m_roleExtAttrs.clear();
        //force to ParmResult
        asysParmResult res = (asysParmResult)t.m_data;
        // Column 3 holds the attribute name and column 4 its value; for example, a row with
        // extattr in column 0, color in column 3 and red in column 4 yields color=red in
        // m_roleAttrs and one entry {color, red} in m_roleExtAttrs.
        for (int i = 0 ; i < res.count(); i++)
        {
          asysParmVector row = res.get(i);
          m_roleAttrs.put(row.get(3),row.get(4));

          // flag extended attributes as they come
          String tmp = row.get(0);
          if (tmp!=null && tmp.equals("extattr")==true) 
          {
            String[] temp = new String[] { row.get(3), row.get(4) };
            m_roleExtAttrs.addElement(temp);
          }
        }
      }
    }
    return t.m_rCode;
  }


  /**
   * Maps upper-case column names to the group fields; matching is exact and case-sensitive, and
   * any other name returns an empty string.
   */
  @Override
  public String getField(String fname)
  {
    if (fname.equals("ROLEID"))
    {
      return m_roleId;  //db column name in uppercase
    }
    if (fname.equals("DESCR"))
    {
      return m_descr;
    }
    if (fname.equals("ADMINSCLASS"))
    {
      return m_adminSClass;
    }
    return "";
  }

  /**
   * Returns the text for msg on page from m_wMsg, or msg itself when no message source was given.
   */
  private String webMsg(String page, String msg)
  {
    if (m_wMsg != null)
    {
      return m_wMsg.getMsg(page,msg);
    }
    return msg;
  }
}
