/*
 * Authorization manager that stamps each auth token of a transaction with its own tag and answers
 * by the token's request type, and serves one data-engine command, "info", which reports this
 * manager's definition as property/value rows. It reuses the id and engine definitions stored by
 * the parent's initialize, so initialize must run before authorizing or answering info. Tokens
 * already holding the tag are skipped, so authorizing the same transaction again adds nothing.
 */
package com.melrelix.agents.data;

import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This is the basic pass authorization manager.  It provides authorization only,
 * no authentication or login is done here.
 */
public class asysAgentDbAuthPass extends asysAgentDbAuthNull
{
  /**
   * Marker appended to token authorization strings; an id of "A1" gives "$A1$".
   */
  private String m_ourTag = "";

  public asysAgentDbAuthPass()
  {
    super();
    m_ourTag = "$" + m_ourId + "$";
  }



  public void startParms(String name, Hashtable attrs)
  {
  }

  public void initialize(String id, String mainPool, asysEngines engs, Object mainCon) 
  {
    super.initialize(id, mainPool, engs, mainCon);
    // Rebuilt here because only now does m_ourId hold the real id; tokens are matched against this
    // exact string.
    m_ourTag = "$" + m_ourId + "$";
  }

  public void setKernal(asysAgentDbKernal k)
  {
    super.setKernal(k);
  }

  /**
   * Authorize the transaction's tokens according to their request type.
   */
  public void authorizeTrans(asysTransState ts)
  {
    handleAuthorizeTrans(ts);
  }

  /**
   * Handle the transaction in the data engine.  Only the "info"
   * command is supported; anything else completes with an error.
   */
  public void handleTrans(asysTransState ts)
  {
    asysParmHashtable p = (asysParmHashtable) ts.m_parm;
    String authCmd = p.getValue("authcmd");
    // Any other command ends with return code 3, reason 600 and the command text inserted as %1;
    // state 8 completes the transaction, as in defaultHandler.
    if (authCmd.equals("info"))
    {
      handleInfo(ts);
    }
    else
    {
      ts.m_resRcode = 3;
      ts.m_resReason = 600;
      ts.m_resDefMsg = "The xvarm security manager received an unknown transaction (%1).";
      ts.m_resIns1 = authCmd;
      ts.m_state = 8;
    }
  }

  private void handleInfo(asysTransState ts)
  {
    asysParmHashtable p = (asysParmHashtable) ts.m_parm;
    asysParmResult res = new asysParmResult();
    // Two-column table: each row added below is one property name with its value.
    res.getColumnList().setValues("PROPERTY", "VALUE");
    res.getColumnClass().setValues("", "");
    asysParmVector row = new asysParmVector();
    row.setValues("Manager Id", m_ourId);
    res.add(row);

    // The manager id row is always present; description and class rows follow only if this id is
    // defined, and class rows only if its class is defined too, giving 1, 3 or 5 rows.
    asysEngines.AuthMngr me = m_shEngineDefs.getAuthMngr(m_ourId);
    if (null != me)
    {
      row = new asysParmVector();
      row.setValues("Description", me.m_Descr);
      res.add(row);

      row = new asysParmVector();
      row.setValues("Class Id", me.m_AuthMngrClassId);
      res.add(row);

      asysEngines.AuthMngrClass ac = m_shEngineDefs.getAuthMngrClass(me.m_AuthMngrClassId); 
      if (null != ac)
      {
      row = new asysParmVector();
      row.setValues("Class Description", ac.m_Descr);
      res.add(row);

      row = new asysParmVector();
      row.setValues("Admin servlet", ac.m_AdminModule);
      res.add(row);
      }
    }
    ts.m_resData = res;
    ts.m_state = 8;
  }

  /**
   * Walks tokens by index until getToken returns null. Types 1, 3, 5, 8 and 9 stamp the token and
   * set state 6; type 2 stamps and sets state 8; types 4, 6 and 7 replace the result data and set
   * state 8 without stamping; other types are left untouched. The state is written per token, so
   * the last handled token decides it.
   */
  private void handleAuthorizeTrans(asysTransState ts)
  {
    int indx = 0;
    asysTransState.authToken at = ts.m_auth.getToken(indx);
    while(at != null)
    {
      int pos = at.m_authorization.indexOf(m_ourTag);
      if (pos == -1)
      {
        // we have not authorized this token yet.
        if (at.m_reqType == 1)
        {
          at.m_authorization = at.m_authorization + m_ourTag;
          ts.m_state = 6;
        }
        else if (at.m_reqType == 3)
        {
          // Type 3 also grants the access flag before stamping.
          at.m_accessAuth = true;
          at.m_authorization = at.m_authorization + m_ourTag;
          ts.m_state = 6;
        }
        else if (at.m_reqType == 2)
        {
          // get info
          asysParmResult res = (asysParmResult) ts.m_resData;
          res.getColumnClass();
          at.m_authorization = at.m_authorization + m_ourTag;
          ts.m_state = 8;
        }
        else if (at.m_reqType == 4)
        {
          ts.m_resData = makeClassResult(ts);
          ts.m_state = 8;
        }
        else if (at.m_reqType == 6)
        {
          ts.m_resData = makeUserResult(ts);
          ts.m_state = 8;
        }
        else if (at.m_reqType == 7)
        {
          ts.m_resData = makeGroupResult(ts);
          ts.m_state = 8;
        }
        else if (at.m_reqType == 5)
        {
          at.m_authorization = at.m_authorization + m_ourTag;
          ts.m_state = 6;
        }
        else if (at.m_reqType == 8)
        {
          // Type 8 answers with an empty attribute string, type 9 below with an empty Vector.
          at.m_attr = "";
          at.m_authorization = at.m_authorization + m_ourTag;
          ts.m_state = 6;
        }
        else if (at.m_reqType == 9)
        {
          at.m_attr = new Vector();
          at.m_authorization = at.m_authorization + m_ourTag;
          ts.m_state = 6;
        }
      }
      indx++;
      at = ts.m_auth.getToken(indx);
    }
  }

  /**
   * Returns a result with no columns or rows; makeGroupResult does the same.
   */
  private asysParmResult makeUserResult(asysTransState ts)
  {
    asysParmResult res = new asysParmResult();

    return res;
  }

  private asysParmResult makeGroupResult(asysTransState ts)
  {
    asysParmResult res = new asysParmResult();

    return res;
  }

  private asysParmResult makeClassResult(asysTransState ts)
  {
    asysParmResult res = new asysParmResult();
    // Fixed single-row table describing a class named NONE.
    res.getColumnList().setValues("CLASSID", "DESCR", "TYPE", "ADMINSCLASS");
    res.getColumnClass().setValues("", "", "", "");
    asysParmVector rec = new asysParmVector();
    rec.setValues("", "", "NONE", "None", "1", "NONE");
    res.add(rec);
    return res;
  }
}
