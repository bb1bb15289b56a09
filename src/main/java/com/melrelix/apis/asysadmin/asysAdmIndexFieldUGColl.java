/*
 * Loads the fields of one index through a forwarded-auth request that carries authcmd
 * get_indexfields and the caller's auth id, unlike the direct native command in
 * asysAdmIndexFieldColl. Each row of a successful reply becomes an asysAdmIndexFieldUG appended to
 * m_fields, which findField, getCollCount and getCollObject read. With saveOrg set, the raw reply
 * is kept in m_xmlData.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

public class asysAdmIndexFieldUGColl extends asysApiBase
{
  private int        m_op;
  public  Vector     m_fields = new Vector();

  public asysAdmIndexFieldUGColl(asysConnectBase c, boolean saveOrg)
  {
    setConnect(c);
    m_saveOrg = saveOrg;
  }

  public int retrieveFields(String thruEngine, String auth, String indexId)
  {
    m_op = 1;

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                       "DATA");
    asysParmHashtable p = createParm(t,thruEngine,asysCmnd.NATIVE_FORWARDAUTH);
    p.setValue("id", auth);
    p.setValue("authcmd","get_indexfields");
    p.setValue("indexid",indexId);
    return xmit(t);
  }

  @Override
  public int xmitResponse(asysTransact t)
  {
    if (t.m_rCode != 0)
    {
      setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
    }
    else if (m_op == 1)
    {
      //force to ParmResult
      asysParmResult res = (asysParmResult)t.m_data;

      // Columns 2 to 6 map to index id, user column, description, field type id and security
      // class.
      for (int i = 0 ; i < res.count(); i++)
      {
        asysParmVector row = res.get(i);
        asysAdmIndexFieldUG f = new asysAdmIndexFieldUG(getConnect());
        f.m_indexId     = row.get(2);
        f.m_userColumn  = row.get(3);
        f.m_descr       = row.get(4);
        f.m_fieldTypeId = row.get(5);
        f.m_userSClass  = row.get(6);
        m_fields.addElement(f);
      }
    }
    // Outside the return-code test, so failed replies are saved as well.
    if (m_saveOrg)
    {
      m_xmlData = t.m_orgData;
    }
    return t.m_rCode;
  }

  /**
   * First field whose user column equals col exactly, or null if none does.
   */
  public asysAdmIndexFieldUG findField(String col)
  {
    asysAdmIndexFieldUG ret = null;

    for (int i = 0 ; i < m_fields.size(); i++)
    {
      ret = (asysAdmIndexFieldUG)m_fields.elementAt(i);
      if (ret.m_userColumn.equals(col))
      {
        break; //found mapping
      }
      ret = null;
    }
    return ret;
  }

  @Override
  public int getCollCount()
  {
    return m_fields.size();
  }

  @Override
  public asysApiBase getCollObject(int index)
  {
    asysApiBase ret = null;
    if (index >= 0 && index < m_fields.size())
    {
      ret =(asysApiBase)m_fields.elementAt(index);
    }
    return ret;
  }
}
