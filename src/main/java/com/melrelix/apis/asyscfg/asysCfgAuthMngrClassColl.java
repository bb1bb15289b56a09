/*
 * Loads every Authority Manager class from an engine with a single GETAUTHMNGRCLASS command. It
 * turns each result row into an asysCfgAuthMngrClass that shares this collection's connection and
 * message source. After loading, callers can look up a class by id or walk the list by index
 * through getCollCount and getCollObject. When saveOrg is set, the raw response data is kept in
 * m_xmlData.
 */
package com.melrelix.apis.asyscfg;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

// Authority Manager class collection

public class asysCfgAuthMngrClassColl extends asysApiBase
{
   private int          m_op;
   private asysWebMsg   m_wMsg = null;

   /**
    * Rows are appended and never cleared, so calling retrieve twice on one object lists each class
    * twice.
    */
   public Vector        m_authMngrs = new Vector();

   public asysCfgAuthMngrClassColl(asysConnectBase c, boolean saveOrg, asysWebMsg wMsg)
   {
      setConnect(c);
      m_saveOrg = saveOrg;
      m_wMsg = wMsg;
   }

   /**
    * m_op is set before sending so that xmitResponse parses the reply as a class list.
    */
   public int retrieve(String engine)
   {
      m_op = 1;

      asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
      createParm(t, engine, asysCmnd.NATIVE_CFGADM_GETAUTHMNGRCLASS);

      return xmit(t);
   }

   public int xmitResponse(asysTransact t)
   {
      if (t.m_rCode != 0)
      {
         setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
      }
      else
      {
         if (m_op == 1)   // retrieve
         {
            asysParmResult res = (asysParmResult)t.m_data;

            // Columns 2 to 6 map to id, description, runtime module, admin module and admin class.
            // The earlier columns are not read.
            for (int i = 0; i < res.count(); i ++)
            {
               asysParmVector row = res.get(i);
               asysCfgAuthMngrClass ac = new asysCfgAuthMngrClass(this.getConnect(), m_wMsg);
               ac.m_authMngrClassId  = row.get(2);
               ac.m_descr            = row.get(3);
               ac.m_runtimeModule    = row.get(4);
               ac.m_adminModule      = row.get(5);
               ac.m_adminSClass      = row.get(6);

               m_authMngrs.addElement(ac);
            }

         }
      }

      // Runs even when the return code is nonzero, so m_xmlData holds the raw reply data for
      // failed calls as well.
      if (m_saveOrg)
      {
         m_xmlData = t.m_orgData;
      }

      return t.m_rCode;
   }

   /**
    * Linear search by exact id that returns the first match. ret is reset to null on each miss, so
    * the result is null when nothing matches.
    */
   public asysCfgAuthMngrClass findAuthMngrClass(String id)
   {
      asysCfgAuthMngrClass ret = null;

      for (int i = 0; i < m_authMngrs.size(); i ++)
      {
         ret = (asysCfgAuthMngrClass)m_authMngrs.elementAt(i);
         if (ret.m_authMngrClassId.equals(id))
         {
            break;
         }
         else
         {
            ret = null;
         }
      }

      return ret;
   }

   public int getCollCount()
   {
      return m_authMngrs.size();
   }

   /**
    * Returns null for any index out of range, for example index 3 when there are 3 entries.
    */
   public asysApiBase getCollObject(int index)
   {
      if (index >= 0 && index < m_authMngrs.size())
      {
         return (asysApiBase)m_authMngrs.elementAt(index);
      }
      else
      {
         return null;
      }
   }

}
