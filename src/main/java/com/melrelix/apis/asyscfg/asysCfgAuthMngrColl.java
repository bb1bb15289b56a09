/*
 * Loads all Authority Managers from an engine with one GETAUTHMNGRS command and builds an
 * asysCfgAuthMngr from each result row, including its engine list. The makeColl methods then build
 * new, unsaved collections that reference subsets of the same manager objects. The subsets are
 * chosen by server, by server and engine, by class, by server with no engines, or by absence from
 * another collection. Changing a manager through a subset therefore changes it in this collection
 * too.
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

// Authority Manager Collection

public class asysCfgAuthMngrColl extends asysApiBase
{
   private int          m_op;
   private asysWebMsg   m_wMsg = null;

   /**
    * Rows are appended, never cleared, so a second retrieveAll on the same object duplicates
    * entries.
    */
   public Vector        m_authMngrs = new Vector();

   public asysCfgAuthMngrColl(asysConnectBase c, boolean saveOrg, asysWebMsg wMsg)
   {
      setConnect(c);
      m_saveOrg = saveOrg;
      m_wMsg = wMsg;
   }

   public int retrieveAll(String engine)
   {
      m_op = 1;

      asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
      createParm(t, engine, asysCmnd.NATIVE_CFGADM_GETAUTHMNGRS);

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

            // Columns 2 to 7 give id, description, class id, server id, the engine list and the
            // admin class. The engine list goes through setEngines, so every loaded manager has
            // m_engines set.
            for (int i = 0; i < res.count(); i ++)
            {
               asysParmVector row = res.get(i);
               asysCfgAuthMngr a = new asysCfgAuthMngr(this.getConnect(), m_wMsg);
               a.m_authMngrId       = row.get(2);
               a.m_descr            = row.get(3);
               a.m_authMngrClassId  = row.get(4);
               a.m_serverId         = row.get(5);
               a.setEngines(row.get(6));
               a.m_adminSClass      = row.get(7);

               m_authMngrs.addElement(a);
            }

         }
      }

      // Copied even on error, so m_xmlData reflects the last reply whatever its return code.
      if (m_saveOrg)
      {
         m_xmlData = t.m_orgData;
      }

      return t.m_rCode;
   }

   /**
    * Exact, case-sensitive match on the manager id. It returns the first match, or null when none
    * is found.
    */
   public asysCfgAuthMngr findAuthMngr(String id)
   {
      asysCfgAuthMngr ret = null;

      for (int i = 0; i < m_authMngrs.size(); i ++)
      {
         ret = (asysCfgAuthMngr)m_authMngrs.elementAt(i);
         if (ret.m_authMngrId.equals(id))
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

   /**
    * Keeps a manager only if both conditions hold. hasEngine reads m_engines, which is set for
    * every manager that xmitResponse loads.
    */
   public asysCfgAuthMngrColl makeCollFromServerEngine(String serverId, String engineId)
   {
      asysCfgAuthMngrColl ret = new asysCfgAuthMngrColl(this.getConnect(), false, m_wMsg);
      for (int i = 0; i < m_authMngrs.size(); i ++)
      {
         asysCfgAuthMngr am = (asysCfgAuthMngr)m_authMngrs.elementAt(i);

         if (am.m_serverId.equals(serverId) && (am.hasEngine(engineId)))
         {
            ret.m_authMngrs.addElement(am);
         }
      }
      return ret;
   }

   public asysCfgAuthMngrColl makeCollFromServer(String serverId)
   {
      asysCfgAuthMngrColl ret = new asysCfgAuthMngrColl(this.getConnect(), false, m_wMsg);
      for (int i = 0; i < m_authMngrs.size(); i ++)
      {
         asysCfgAuthMngr am = (asysCfgAuthMngr)m_authMngrs.elementAt(i);

         if (am.m_serverId.equals(serverId))
         {
            ret.m_authMngrs.addElement(am);
         }
      }
      return ret;
   }
   
   /**
    * Keeps the managers whose id findAuthMngr cannot find in ex, so the cost grows with the
    * product of both sizes. For example, with ids A, B and C here and B in ex, the result holds A
    * and C.
    */
   public asysCfgAuthMngrColl makeCollExclusive(asysCfgAuthMngrColl ex)
   {
      asysCfgAuthMngrColl ret = new asysCfgAuthMngrColl(this.getConnect(), false, m_wMsg);
      for (int i = 0; i < m_authMngrs.size(); i ++)
      {
         asysCfgAuthMngr am = (asysCfgAuthMngr)m_authMngrs.elementAt(i);

         asysCfgAuthMngr tst = ex.findAuthMngr(am.m_authMngrId);
         if (tst == null)
         {
            ret.m_authMngrs.addElement(am);
         }
      }
      return ret;
   }
   
   /**
    * A manager counts as unassigned when its engine list is null or empty; it must also belong to
    * the given server.
    */
   public asysCfgAuthMngrColl makeCollFromServerUnassigned(String serverId)
   {
      asysCfgAuthMngrColl ret = new asysCfgAuthMngrColl(this.getConnect(), false, m_wMsg);
      for (int i = 0; i < m_authMngrs.size(); i ++)
      {
         asysCfgAuthMngr am = (asysCfgAuthMngr)m_authMngrs.elementAt(i);

         if (am.m_serverId.equals(serverId) && 
             (am.m_engines == null || am.m_engines.size() == 0))
         {
            ret.m_authMngrs.addElement(am);
         }
      }
      return ret;
   }
   
   public asysCfgAuthMngrColl makeCollFromClass(String classId)
   {
      asysCfgAuthMngrColl ret = new asysCfgAuthMngrColl(this.getConnect(), false, m_wMsg);
      for (int i = 0; i < m_authMngrs.size(); i ++)
      {
         asysCfgAuthMngr am = (asysCfgAuthMngr)m_authMngrs.elementAt(i);

         if (am.m_authMngrClassId.equals(classId))
         {
            ret.m_authMngrs.addElement(am);
         }
      }
      return ret;
   }
   
   public int getCollCount()
   {
      return m_authMngrs.size();
   }

   /**
    * Gives null outside 0 to size minus 1 instead of throwing.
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
