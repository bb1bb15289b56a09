/*
 * Sends plain SQL work through a gateway: single or batched updates, selects, database info and
 * session control. Each successful reply's session ID is stored in m_sessionid and sent on every
 * later request, so calls on one object share a server session. commit, rollback and cancel refuse
 * with a client error until a session ID exists. m_op tells xmitResponse how to read the reply: a
 * select builds the asysDataResult that getResult returns, and database info fills the three m_db
 * fields.
 */
package com.melrelix.apis.asys;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.apis.data.asysDataResult;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysTransact;

import java.util.Vector;

public class asysUsrSql extends asysApiBase {
  /**
   * Request kind for xmitResponse: 1 update, 2 select, 3 database info, 4 session control.
   */
  private int m_op;
  private Vector m_sqls = new Vector();
  /**
   * Holds variable arrays only for statements added with variables, so positions here need not
   * match m_sqls; after addStatement("A") and addStatement("B",{"x"}), "x" is sent as VAR0-0.
   */
  private Vector m_vars = new Vector();
  private String m_gatewayRes = "";
  
  private asysDataResult m_result = null;
  public String m_dbType = "";
  public String m_isUnicode = "";
  public String m_dbProduct = "";
  public String m_sessionid = null;
  
  public asysUsrSql(asysConnectBase c) {
    setConnect(c);
  }
  /**
   * Passes any known session ID, then returns the ID stored by the reply, or null when the request
   * fails.
   */
  public String getSessionId (String gatewayId) {
    m_op = 4;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable ht = createParm(t,gatewayId,asysCmnd.PLAINSQL_GETSESSION);
    if (m_sessionid != null)
      ht.setValue("sessionid",m_sessionid);
    int ret = xmit(t);
    if (ret != 0) {
      return null;
    }
    return m_sessionid;
  }
  /**
   * Without a session there is nothing to commit, so no request is sent.
   */
  public int commit (String gatewayId) {
    if (m_sessionid == null) {
      // session id required
      setLastError("The session is empty.");
      return RCODE_CLIENTERROR;
    }
    m_op = 4;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable ht = createParm(t,gatewayId,asysCmnd.PLAINSQL_COMMIT);
    ht.setValue("sessionid",m_sessionid);
    return xmit(t);
  }

  public int rollback (String gatewayId) {
    if (m_sessionid == null) {
      // session id required
      setLastError("The session is empty.");       
      return RCODE_CLIENTERROR;
    }
    m_op = 4;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable ht = createParm(t,gatewayId,asysCmnd.PLAINSQL_ROLLBACK);
    ht.setValue("sessionid",m_sessionid);
    return xmit(t);
  }
  public int cancel (String gatewayId) {
    if (m_sessionid == null) {
      // session id required
      setLastError("The session is empty.");       
      return RCODE_CLIENTERROR;
    }
    m_op = 4;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable ht = createParm(t,gatewayId,asysCmnd.PLAINSQL_CANCEL);
    ht.setValue("sessionid",m_sessionid);
    return xmit(t);
  }
  public int execute (String gatewayId,String sql) {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable ht = createParm(t,gatewayId,asysCmnd.PLAINSQL_UPDATE);
    if (m_sessionid != null)
      ht.setValue("sessionid",m_sessionid);
    ht.setValue("sql",sql);
    return xmit(t);
  }
  /**
   * Variables are numbered from zero under set 0, e.g. {"a","b"} becomes VAR0-0="a" and
   * VAR0-1="b".
   */
  public int execute (String gatewayId,String sql,String[] variables) {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable ht = createParm(t,gatewayId,asysCmnd.PLAINSQL_UPDATE);
    if (m_sessionid != null)
      ht.setValue("sessionid",m_sessionid);
    
    // vars
    asysParmList d = new asysParmList();
    for (int i=0;i<variables.length;i++) {
      asysParmNameValue nv = new asysParmNameValue("VAR0-"+i,variables[i]);
      d.add(nv);
    }
    t.m_data = d;
    
    ht.setValue("sql",sql);
    return xmit(t);
  }
  public void addStatement (String sql) {
    m_sqls.addElement(sql);
  }
  public void addStatement (String sql,String[] variables) {
    m_sqls.addElement(sql);
    m_vars.addElement(variables);
  }
  public void clearStatements () {
    m_sqls.removeAllElements();
    m_vars.removeAllElements();
  }
  public int executeMulti (String gatewayId) {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable ht = createParm(t,gatewayId,asysCmnd.PLAINSQL_UPDATES);
    if (m_sessionid != null)
      ht.setValue("sessionid",m_sessionid);
    // Each queued statement goes as a name-only entry in queue order, followed by all variable
    // entries.
    asysParmList d = new asysParmList(); 
    for (int i=0;i<m_sqls.size();i++) {
      asysParmNameValue nv = new asysParmNameValue();
      nv.m_name = (String) m_sqls.elementAt(i);
      d.add(nv);
    }

    for (int i=0;i<m_vars.size();i++) {
      String[] vars = (String[]) m_vars.elementAt(i);
      for (int j=0;j<vars.length;j++) {
        // i counts positions in m_vars and j positions within that array, e.g. the second value of
        // the first stored array is VAR0-1.
        asysParmNameValue nv = new asysParmNameValue("VAR"+i+"-"+j,vars[j]);
        d.add(nv);
      }
    }
    
    t.m_data = d;
    return xmit(t);
  }
  /**
   * retrieve and open build the same select and differ only in "islist", "0" here and "1" in open;
   * max travels as its decimal string.
   */
  public int retrieve (String gatewayId,String sql,int max) {
    m_op = 2;
    m_gatewayRes = gatewayId;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable ht = createParm(t,gatewayId,asysCmnd.PLAINSQL_SELECT);
    if (m_sessionid != null)
      ht.setValue("sessionid",m_sessionid);
    ht.setValue("sql",sql);
    ht.setValue("islist","0");
    ht.setValue("max",Integer.toString(max));
  
    return xmit(t);
  }
  public int open (String gatewayId,String sql,int max) {
    m_op = 2;
    m_gatewayRes = gatewayId;
    
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable ht = createParm(t,gatewayId,asysCmnd.PLAINSQL_SELECT);
    if (m_sessionid != null)
      ht.setValue("sessionid",m_sessionid);
    ht.setValue("sql",sql);
    ht.setValue("islist","1");
    ht.setValue("max",Integer.toString(max));
    
    return xmit(t);
  }
  
  public int retrieve (String gatewayId,String sql,String[] variables,int max) {
    m_op = 2;
    m_gatewayRes = gatewayId;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable ht = createParm(t,gatewayId,asysCmnd.PLAINSQL_SELECT);
    if (m_sessionid != null)
      ht.setValue("sessionid",m_sessionid);
    // vars
    asysParmList d = new asysParmList();
    for (int i=0;i<variables.length;i++) {
      asysParmNameValue nv = new asysParmNameValue("VAR0-"+i,variables[i]);
      d.add(nv);
    }
    t.m_data = d;
    ht.setValue("sql",sql);
    ht.setValue("islist","0");
    ht.setValue("max",Integer.toString(max));
    return xmit(t);
  }
  public int open (String gatewayId,String sql,String[] variables,int max) {
    m_op = 2;
    m_gatewayRes = gatewayId;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable ht = createParm(t,gatewayId,asysCmnd.PLAINSQL_SELECT);
    if (m_sessionid != null)
      ht.setValue("sessionid",m_sessionid);
    // vars
    asysParmList d = new asysParmList();
    for (int i=0;i<variables.length;i++) {
      asysParmNameValue nv = new asysParmNameValue("VAR0-"+i,variables[i]);
      d.add(nv);
    }
    t.m_data = d;
    
    ht.setValue("sql",sql);
    ht.setValue("islist","1");
    ht.setValue("max",Integer.toString(max));
    return xmit(t);
  }
  public asysDataResult getResult () {
    return m_result;
  }
  public int retrieveDbInfo (String gatewayId) {
    m_op = 3;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    asysParmHashtable ht = createParm(t,gatewayId,asysCmnd.PLAINSQL_DBINFO);
    if (m_sessionid != null)
      ht.setValue("sessionid",m_sessionid);
    return xmit(t);
  }
  
  public int xmitResponse (asysTransact t) {
    if (t.m_rCode != 0) {
      setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);
    } else {
      // Any successful reply that has a parameter table overwrites the stored session ID, whatever
      // the request kind.
      asysParmHashtable p = (asysParmHashtable) t.m_parm;
      if (p != null) {
        m_sessionid =  p.getValue("sessionid");
      }
      if (m_op == 1) {
      } else if (m_op == 2) {
        // Each successful select replaces the previous result, and a failed one leaves it in
        // place.
        m_result = new asysDataResult(getConnect());
        m_result.setResultInfo(t,m_gatewayRes);
      } else if (m_op == 3) {
        // Database info is read from the reply's parameter table.
        m_dbProduct = p.getValue("product");
        m_dbType = p.getValue("dbtype");
        m_isUnicode = p.getValue("isunicode");
      } else if (m_op == 4) {
      }
    }
    return t.m_rCode;
  }
}
