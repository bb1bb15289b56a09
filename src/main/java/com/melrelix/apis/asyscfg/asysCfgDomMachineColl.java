/*
 * Retrieves one domain's machine definitions from an engine with a GETDOMAINMACHS command. Each
 * result row becomes an asysCfgDomMachine that can be read by index. When saveOrg is set, the raw
 * reply is kept in m_xmlData.
 */
package com.melrelix.apis.asyscfg;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

// Machine definition collection

public class asysCfgDomMachineColl extends asysApiBase
{
   private int          m_op;

   /**
    * Appended to by each successful retrieveMachines and never cleared.
    */
   public  Vector       m_machines = new Vector();

   public asysCfgDomMachineColl(asysConnectBase c, boolean saveOrg)
   {
      setConnect(c);
      m_saveOrg = saveOrg;
   }

   public int retrieveMachines(String engine, String domainId)
   {
      m_op = 1;

      asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
      asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_GETDOMAINMACHS);
      p.setValue("domainid", domainId);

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
         if (m_op == 1)   // retrieve definitions
         {
            asysParmResult res = (asysParmResult)t.m_data;

            // Column 2 supplies the machine spec and column 3 the type; other columns are not
            // read.
            for (int i = 0; i < res.count(); i ++)
            {
               asysParmVector row = res.get(i);
               asysCfgDomMachine d = new asysCfgDomMachine(this.getConnect());

               d.m_machineSpec = row.get(2);
               d.m_machineType = row.get(3);

               m_machines.addElement(d);
            }
         }
      }

      // Copied whether or not the call succeeded.
      if (m_saveOrg)
      {
         m_xmlData = t.m_orgData;
      }

      return t.m_rCode;
   }

   public int getCollCount()
   {
      return m_machines.size();
   }

   /**
    * Returns null for a negative index or one at or past the size.
    */
   public asysApiBase getCollObject(int index)
   {
      if (index >= 0 && index < m_machines.size())
      {
         return (asysApiBase)m_machines.elementAt(index);
      }
      else
      {
         return null;
      }
   }

}
