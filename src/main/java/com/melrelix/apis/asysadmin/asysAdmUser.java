/*
 * Holds one user of an authentication manager reached through an engine, and sends user, attribute
 * and group commands as forwarded auth requests. Every request names the manager in "id" and the
 * action in "authcmd", sets m_op, then goes through xmit. Local checks on required values set the
 * last error and return 3 without sending. m_userAttrs caches name-value pairs: addAttr and
 * deleteAttr update it after a zero reply, and a retrieveAttrs or retrieveExtAttrs reply replaces
 * it, with the extended rows also kept in m_userExtAttrs for getAttrCount and getAttr.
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

public class asysAdmUser extends asysApiBase
{
  public String m_userId;
  public String m_descr;
  public String m_priority;
  public String m_pwLastChange;
  public String m_adminSClass;
  public String m_pswd;
  /**
   * Maps attribute names to values. Key order follows Hashtable enumeration, which getAttr relies
   * on when it indexes by position.
   */
  public Hashtable m_userAttrs;
  /**
   * Each element is a two-item String array of name then value, taken from reply rows marked
   * extattr.
   */
  public Vector m_userExtAttrs;

  private int m_op;
  private asysWebMsg m_wMsg;
  
  public asysAdmUser(asysConnectBase c, asysWebMsg wMsg)
  {
    m_wMsg = null;
    m_userId = "";
    m_descr = "";
    m_priority = "";
    m_pwLastChange = "";
    m_adminSClass = "";
    m_pswd = "";
    m_userAttrs = new Hashtable();
    m_userExtAttrs = new Vector();
    setConnect(c);
    m_wMsg = wMsg;
  }
  
  public int addAttr(String thruEngine, String auth, String attr, String val)
  {
    if(m_userId == null || m_userId.trim().length() == 0 )
    {
      String error = webMsg("asysauth.useredit", "Invalid User Id");
      setLastError(error);
      return 3;
    }
    if(attr == null || attr.trim().length() == 0 )
    {
      String error = webMsg("asysauth.useredit", "Invalid User Attribute");
      setLastError(error);
      return 3;
    }
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id", auth);
    p.setValue("authcmd", "adduserattr");
    p.setValue("userid", m_userId);
    p.setValue("sclass", m_adminSClass);
    p.setValue("attr", attr);
    p.setValue("value", val);
    int ret = xmit(t);
    // The cache changes only after a zero reply, so a failed send leaves it as it was.
    if(ret == 0)
      m_userAttrs.put(attr, val);
    return ret;
  }

  public int addExtAttr(String thruEngine, String auth, String tblName, Hashtable record)
  {
    if(m_userId == null || m_userId.trim().length() == 0 )
    {
      String error = webMsg("asysauth.useredit", "Invalid User Id");
      setLastError(error);
      return 3;
    }
    if(tblName == null || tblName.trim().length() == 0 )
    {
      String error = webMsg("asysauth.useredit", "Invalid User Attribute Table");
      setLastError(error);
      return 3;
    }
    if(record == null || record.size() < 1)
    {
      String error = webMsg("asysauth.useredit", "Invalid User Attribute Record");
      setLastError(error);
      return 3;
    }
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id", auth);
    p.setValue("authcmd", "adduserattr");
    p.setValue("userid", m_userId);
    p.setValue("sclass", m_adminSClass);
    p.setValue("tblname", tblName);
    // Builds key#::#value pairs joined by #%%#, so {a=1, b=2} becomes a#::#1#%%#b#::#2 or
    // b#::#2#%%#a#::#1, because Hashtable key order is not fixed. Keys and values must be Strings,
    // or the casts throw ClassCastException.
    StringBuffer gens = new StringBuffer();
    int cnt = 0;
    int cntMax = record.size();
    for (Enumeration en = record.keys(); en.hasMoreElements(); ) 
    {
      cnt++;
      String key = (String) en.nextElement();
      gens.append(key);
      gens.append("#::#");
      gens.append((String) record.get(key));
      // Comparing the count against the size leaves no separator after the last pair.
      if(cnt < cntMax)
        gens.append("#%%#");
    }
    p.setValue("record", gens.toString());
    // Unlike addAttr, a successful reply here does not change any local cache.
    int ret = xmit(t);
    return ret;
  }

  public int create(String thruEngine, String auth)
  {
    if(m_userId == null || m_userId.trim().length() == 0 )
    {
      String error = webMsg("asysauth.useredit", "Invalid User Id");
      setLastError(error);
      return 3;
    }
    if(m_descr == null || m_descr.trim().length() == 0 )
    {
      String error = webMsg("asysauth.useredit", "Invalid Description");
      setLastError(error);
      return 3;
    }
    // Only create requires the security class; update sends whatever it holds, even an empty
    // value.
    if(m_adminSClass == null || m_adminSClass.trim().length() == 0 )
    {
      String error = webMsg("asysauth.useredit", "Invalid AdminSClass");
      setLastError(error);
      return 3;
    }
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id", auth);
    p.setValue("authcmd", "adduser");
    p.setValue("userid", m_userId);
    p.setValue("descr", m_descr);
    p.setValue("pri", m_priority);
    p.setValue("sclass", m_adminSClass);
    // The password field is sent as held, with no local check, in both create and update.
    p.setValue("pswd", m_pswd);
    return xmit(t);
  }
  
  public int update(String thruEngine, String auth)
  {
    if(m_userId == null || m_userId.trim().length() == 0 )
    {
      String error = webMsg("asysauth.useredit", "Invalid User Id");
      setLastError(error);
      return 3;
    }
    if(m_descr == null || m_descr.trim().length() == 0 )
    {
      String error = webMsg("asysauth.useredit", "Invalid Description");
      setLastError(error);
      return 3;
    }
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id", auth);
    p.setValue("authcmd", "upduser");
    p.setValue("userid", m_userId);
    p.setValue("descr", m_descr);
    p.setValue("pri", m_priority);
    p.setValue("sclass", m_adminSClass);
    p.setValue("pswd", m_pswd);
    return xmit(t);
  }
  
  public int delete(String thruEngine, String auth)
  {
    // m_op 2 marks a delete, which xmitResponse treats like 1: it returns the reply code and reads
    // no data.
    m_op = 2;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id", auth);
    p.setValue("authcmd", "deluser");
    p.setValue("userid", m_userId);
    return xmit(t);
  }

  /**
   * Same as the two-argument delete, but it also names an attribute table in tblname.
   */
  public int delete(String thruEngine, String auth, String tblname)
  {
    m_op = 2;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id", auth);
    p.setValue("authcmd", "deluser");
    p.setValue("userid", m_userId);
    p.setValue("tblname", tblname);
    return xmit(t);
  }

  public int deleteAttr(String thruEngine, String auth, String attr)
  {
    if(m_userId == null || m_userId.trim().length() == 0 )
    {
      String error = webMsg("asysauth.useredit", "Invalid User Id");
      setLastError(error);
      return 3;
    }
    if(attr == null || attr.trim().length() == 0 )
    {
      String error = webMsg("asysauth.useredit", "Invalid User Attribute");
      setLastError(error);
      return 3;
    }
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id", auth);
    p.setValue("authcmd", "deluserattr");
    p.setValue("userid", m_userId);
    p.setValue("sclass", m_adminSClass);
    p.setValue("attr", attr);
    int ret = xmit(t);
    // Removal happens only on a zero reply, and removing a name that is not in the cache does
    // nothing.
    if(ret == 0)
      m_userAttrs.remove(attr);
    return ret;
  }
  
    public int deleteExtAttr(String thruEngine, String auth, String tblname)
  {
    if(m_userId == null || m_userId.trim().length() == 0 )
    {
      String error = webMsg("asysauth.deluserextattr", "Invalid User Id");
      setLastError(error);
      return 3;
    }
    if(tblname == null || tblname.trim().length() == 0 )
    {
      String error = webMsg("asysauth.deluserextattr", "Invalid User Attribute Table");
      setLastError(error);
      return 3;
    }
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id", auth);
    p.setValue("authcmd", "deluserattr");
    p.setValue("userid", m_userId);
    p.setValue("sclass", m_adminSClass);
    p.setValue("tblname", tblname);
    // The local attribute caches are left unchanged after this call.
    int ret = xmit(t);
    return ret;
  }
  
  public String getAttribute(String attr)
  {
    // Returns null for a blank name after setting the last error. It also returns null for a name
    // that is not in the cache, where no error is set.
    if(attr == null || attr.trim().length() == 0 )
    {
      String error = webMsg("asysauth.useredit", "Invalid User Attribute");
      setLastError(error);
      return null;
    }
    return (String)m_userAttrs.get(attr);
  }
  

  public int getAttrCount()
  {
    // getAttr indexes the extended attributes when there are any
    if((m_userExtAttrs != null) && (m_userExtAttrs.size() > 0))
      return m_userExtAttrs.size();
    return m_userAttrs.size();
  }
  /**
   * idx must run from 0 to getAttrCount() minus 1. Without extended attributes it walks the cache
   * keys to position idx: with keys enumerated as x, y, z, an idx of 2 returns z and an idx of 5
   * returns the empty string. With extended attributes it returns the name part of element idx,
   * and an idx out of range throws from Vector.get.
   */
  public String getAttr(int idx)
  {
    String ret = "";
    if((m_userExtAttrs == null) || (m_userExtAttrs.size() <= 0))
    {
        int enVal=0;
        // enVal counts the keys already passed, and the skip call below advances the enumeration
        // in step with it.
        for (Enumeration en = m_userAttrs.keys(); en.hasMoreElements();enVal++ ) 
        {
            if(idx==enVal)
            {
          	ret = (String)en.nextElement();
                return ret;
            }
            en.nextElement();
        }
    }
    else
    {
        String[] temp = (String[])m_userExtAttrs.get(idx);
        ret = temp[0];
    }
    return ret;
  }
   
  public int addToGroup(String thruEngine, String auth, String groupid)
  {
    // m_op 3 here and 4 in deleteFromGroup mark group changes; neither touches the attribute
    // caches.
    m_op = 3;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id", auth);
    p.setValue("authcmd", "addusergrp");
    p.setValue("userid", m_userId);
    p.setValue("groupid", groupid);
    return xmit(t);
  }
  
  public int deleteFromGroup(String thruEngine, String auth, String groupid)
  {
    m_op = 4;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id", auth);
    p.setValue("authcmd", "delusergrp");
    p.setValue("userid", m_userId);
    p.setValue("groupid", groupid);
    return xmit(t);
  }
  
  public int retrieveAttrs(String thruEngine, String auth)
  {
    if(m_userId == null || m_userId.trim().length() == 0 )
    {
      String error = webMsg("asysauth.useredit", "Invalid User Id");
      setLastError(error);
      return 3;
    }
    // m_op 5 makes xmitResponse rebuild both attribute caches from the reply rows.
    m_op = 5;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id", auth);
    p.setValue("authcmd", "usersattrs");
    p.setValue("userid", m_userId);
    return xmit(t);
  }

  public int retrieveExtAttrs(String thruEngine, String auth, String tblname)
  {
    if(m_userId == null || m_userId.trim().length() == 0 )
    {
      String error = webMsg("asysauth.useredit", "Invalid User Id");
      setLastError(error);
      return 3;
    }
    m_op = 5;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id", auth);
    p.setValue("authcmd", "usersattrs");
    p.setValue("userid", m_userId);
    p.setValue("tblname", tblname);
    return xmit(t);
  }
    
  public int xmitResponse(asysTransact t)
  {
    if(t.m_rCode != 0)
    {
      setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
      return t.m_rCode;
    }
    // Codes 1 to 4 return the reply code without reading any data from the reply.
    if(m_op == 1 || m_op == 2 || m_op == 3 || m_op == 4)
      return t.m_rCode;
    if(m_op == 5)
    {
      // Both caches are cleared before loading, so a retrieve replaces their earlier contents
      // instead of merging with them.
      m_userAttrs.clear();
      m_userExtAttrs.clear();
      asysParmResult res = (asysParmResult)t.m_data;
      for(int i = 0; i < res.count(); i++)
      {
        asysParmVector row = res.get(i);
        int colint = 3;
        // Java evaluates arguments left to right, so column 3 becomes the name and column 4 the
        // value.
        m_userAttrs.put(row.get(colint++), row.get(colint++));
        String tmp = row.get(0);
        // Rows whose column 0 is extattr are also kept in the extended list as name and value, and
        // they stay in m_userAttrs as well.
        if(tmp!=null && tmp.equals("extattr"))
        {            
            String[] temp = {row.get(3),row.get(4)};
            m_userExtAttrs.addElement(temp);
        }
      }
    }
    
    return t.m_rCode;
  }
  
  public String getField(String fname)
  {
    if(fname.equals("USERID"))
      return m_userId;
    if(fname.equals("DESCR"))
      return m_descr;
    if(fname.equals("PRIORITY"))
      return m_priority;
    if(fname.equals("PWLASTCHANGE"))
      return m_pwLastChange;
    if(fname.equals("ADMINSCLASS"))
      return m_adminSClass;
    // Returns the password field as held; an unknown name gives an empty string.
    if(fname.equals("PSWD"))
      return m_pswd;
    else
      return "";
  }
  
  private String webMsg(String page, String msg)
  {
    if(m_wMsg != null)
      return m_wMsg.getMsg(page, msg);
    else
      return msg;
  }
}
