/*
 * Fetches the process definitions of one type and holds them as asysAdmProcessor objects, for
 * lookup by id or by index. Columns 2 to 8 of each row in a successful reply fill, in order,
 * element id, id, description, process class, state and the two class fields. Each object shares
 * this collection's connection, so it can send its own requests.
 */
package com.melrelix.apis.process;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

public class asysAdmProcessorColl extends asysApiBase {
  private int m_op;
  public Vector m_procs;


  public asysAdmProcessorColl(asysConnectBase c,boolean saveOrg) {
    m_procs = new Vector();
    setConnect(c);
    m_saveOrg = saveOrg;
  }


  // retrieveProcs
  public int retrieveProcs(int procType) {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD,"PROCESS");
    asysParmHashtable p = createParm(t,"$ADMIN$",asysCmnd.PROCESS_ADM_GETPROCS);
    // The type is sent as its decimal string; for example, 3 becomes "3".
    p.setValue("type",Integer.toString(procType));

    return(xmit(t));

  } // retrieveProcs


  // xmitResponse
  @Override
  public int xmitResponse(asysTransact t) {
    if (t.m_rCode != 0) {
      setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);

    } else if (m_op == 1) {
      asysParmResult res;
      int i;

      res = (asysParmResult)t.m_data;
      // Appends without clearing m_procs, so repeated retrieves accumulate entries.
      for(i = 0;i < res.count();i++) {
        asysParmVector row = res.get(i);
        asysAdmProcessor p = new asysAdmProcessor(getConnect());
        p.m_elementId = row.get(2);
        p.m_id = row.get(3);
        p.m_descr = row.get(4);
        p.m_procClass = row.get(5);
        p.m_state = row.get(6);
        p.m_userSClass = row.get(7);
        p.m_adminSClass = row.get(8);
        m_procs.addElement(p);
      }
    }

    // The original reply data is saved whether or not the request succeeded.
    if (m_saveOrg)
      m_xmlData = t.m_orgData;

    return(t.m_rCode);

  } // xmitResponse


  // findProc
  public asysAdmProcessor findProc(String id) {
    asysAdmProcessor ret = null;
    int i;

    // Returns the first processor whose id matches exactly, or null.
    for(i = 0;i < m_procs.size();i++) {
      ret = (asysAdmProcessor)m_procs.elementAt(i);
      if (ret.m_id.equals(id))
        break;
      else
        ret = null;
    }

    return(ret);

  } // findProc


  // getCollCount
  @Override
  public int getCollCount() {
    return(m_procs.size());

  } // getCollCount


  // getCollObject
  @Override
  public asysApiBase getCollObject(int index) {
    // Out-of-range indexes give null instead of an exception.
    if ((index >= 0) && (index < m_procs.size()))
      return((asysApiBase)m_procs.elementAt(index));
    else
      return(null);

  } // getCollObject

} // asysAdmProcessorColl
