package com.melrelix.agents.data;

import com.melrelix.agents.asysLogIF;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.base.asysTransact;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Authorization manager that grants every token it sees; subclasses override the authorize and
 * handle steps to vary the rules.
 */
public class asysAgentDbAuthNull
{
  public asysAgentDbKernal m_kernal;
  public Vector m_engines = new Vector();
  public String m_ourId = "";
  public String m_mainPool = "";
  public asysEngines m_shEngineDefs;
  public asysLogIF m_log;

  public asysAgentDbAuthNull()
  {
  }

  public void initialize(String id, String mainPool, asysEngines engs, Object mainCon) 
  {
    m_ourId = id;
    m_mainPool = mainPool;
    m_shEngineDefs = engs;
  }

  public void setLog(asysLogIF log)
  {
    m_log = log;
  }

  public void setKernal(asysAgentDbKernal k)
  {
    m_kernal  = k;
  }
  public void startParms(String name, Hashtable attrs)
  {
  }

  /**
   * Authorizes every token of the transaction by appending our tag
   * to any token that does not carry it yet.
   */
  public void authorizeTrans(asysTransState ts)
  {
    int indx = 0;
    asysTransState.authToken at = ts.m_auth.getToken(indx);
    // The tag is wrapped in dollar signs so an id is matched as a whole entry inside the
    // accumulated authorization string.
    String ourTag = "$" + m_ourId + "$";
System.out.println("asysAgentDbAuthNull.authorizeTrans() - ourTag : " + ourTag);    
    while(at != null)
    {
      // Only untagged tokens are extended, so calling this twice on one transaction never appends
      // the tag twice.
      int pos = at.m_authorization.indexOf(ourTag);
System.out.println("asysAgentDbAuthNull.authorizeTrans() - at.m_authorization : " + at.m_authorization);    
      if (pos == -1)
      {
        // we have not authorized this token yet.  Add our tag to the
        // token.
        at.m_authorization = at.m_authorization + ourTag;
      }
      indx++;
      // Tokens are fetched by index until getToken returns null, so an empty token list still
      // reaches the state change below.
      at = ts.m_auth.getToken(indx);
    }
    // Every token is marked as authorized by this manager, so the transaction moves to state 6
    // unconditionally.
    ts.m_state = 6;
  }
  
  /**
   * Handle the transaction in the data engine.  In our case, all we 
   * need to do is notify the data engine that the transaction is
   * ok and it can use it from here on.
   */
  public void handleTrans(asysTransState ts)
  {
    defaultHandler(ts);
  }

  public asysParmBase handleStatus(asysParmBase priv)
  {
    return null;
    
  }


  /**
   * Completes the transaction.
   */
  public void defaultHandler(asysTransState ts)
  {
    ts.m_state = 8;
  }

  public void addAuthMngrInfo(asysParmVector row)
  {
    // Without shared engine definitions or a matching entry, the row reports the id with
    // placeholder values.
    if (null == m_shEngineDefs)
    {
      row.setValues(m_ourId, "---", "From config file", "");
    }
    else
    {
      asysEngines.AuthMngr me = m_shEngineDefs.getAuthMngr(m_ourId);
      if (null == me)
      {
        row.setValues(m_ourId, "---", "From config file", "");
      }
      else
      {
        row.setValues(m_ourId, me.m_Descr);
        row.add("class=" + me.m_AuthMngrClassId);

        // get the module on the class
        asysEngines.AuthMngrClass ac = m_shEngineDefs.getAuthMngrClass(me.m_AuthMngrClassId); 
        // A missing class definition leaves the module empty, as the icon lookup below does.
        row.add(null != ac ? ac.m_AdminModule : "");

        row.add(me.m_AuthMngrClassId);
        // Check for an icon in the class def.
        asysEngines.AuthMngrClass amc = m_shEngineDefs.getAuthMngrClass(me.m_AuthMngrClassId);
        if (null != amc)
        {
          row.add(amc.getAttr("icon", "security.gif"));
        }
        else
        {
          row.add("");
        }
      }
    }
  }

  public void notifyChange(String toClass, String group, String item) 
  {
    // The three vectors are filled in parallel, so index i refers to the same manager in each.
    Vector aIds = new Vector();
    Vector eIds = new Vector();
    Vector eAddrs = new Vector();
    m_shEngineDefs.getAuthMngrsOfType(toClass, m_ourId, aIds, eIds, eAddrs);

    for (int i = 0; i < eIds.size(); i++)
    {
      String eId = (String) eIds.elementAt(i);
      String eAddr = (String) eAddrs.elementAt(i);
      String aId = (String) aIds.elementAt(i);
      asysTransact t = m_kernal.m_shell.newTransact(asysCmnd.DATA_ENGINECMD, 1);
      // The same fixed code is used as both user and auth code on each outgoing notification.
      t.m_user = "$$00$$";
      t.m_authCode = "$$00$$";
      asysParmHashtable p = new asysParmHashtable();
      p.m_id = eId;
      p.m_subCmd = asysCmnd.NATIVE_FORWARDAUTH;
      p.setValue("id",  aId);
      p.setValue("authcmd", "defschanged");
      p.setValue("group", group);
      p.setValue("item", item);
      t.m_parm = p;
      m_kernal.m_shell.send(t, "DATA", eAddr);
    }
  }
}
