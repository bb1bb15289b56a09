/*
 * Base for an aggregate transaction. start stores the parent, the original transaction, the id and
 * the snapshot, then leaves ts pending with state 12 and a null transaction. buildFrwdTransact
 * copies the original, stamped with our id and the transaction id, for forwarding to the
 * components.
 */
package com.melrelix.agents.data.searchaggr;

import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransState;
import com.melrelix.base.asysTransact;

public class aggrTrans
{
  public aggrMain m_parent;
  public asysTransact m_trans;
  public int m_transId;
  public aggrSnapshot m_ss;
  
  public void start(aggrMain parent, asysTransState ts, int transId, aggrSnapshot ss)
  {
    this.m_parent = parent;
    this.m_trans = ts.m_trans;
    this.m_transId = transId;
    
    this.m_ss = ss;
    
    ts.m_trans = null;
    ts.m_state = 12;
  }
  
  public void response(asysTransState ts, asysParmHashtable p) {}
  
  public asysTransact buildFrwdTransact(asysTransact t)
  {
    asysTransact frwd = t.makeCopy();
    frwd.m_id = this.m_parent.m_ourId;
    frwd.m_subCmd = this.m_transId;
    frwd.m_returnLink = null;
    frwd.m_srcAgent = "DATA";
    
    return frwd;
  }
}
