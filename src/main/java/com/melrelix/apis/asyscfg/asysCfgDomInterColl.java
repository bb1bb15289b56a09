/*
 * Fetches the interface order entries of one domain from an engine with a GETDOMAININTERS command
 * and turns each result row into an asysCfgDomInter. The entries can be checked for a destination
 * domain or walked by index. When saveOrg is set, the raw reply is kept in m_xmlData.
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

// Interface order collection

public class asysCfgDomInterColl extends asysApiBase
{
   private int          m_op;

   /**
    * Appended to on every successful retrieve and never cleared.
    */
   public  Vector       m_inters = new Vector();

   public asysCfgDomInterColl(asysConnectBase c, boolean saveOrg)
   {
      setConnect(c);
      m_saveOrg = saveOrg;
   }

   public int retrieveInters(String engine, String domainId)
   {
      m_op = 1;

      asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
      asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_GETDOMAININTERS);
      // The domain id is sent without any check, so a blank or null value goes to the engine as
      // given.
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
         if (m_op == 1)   // retrieve
         {
            asysParmResult res = (asysParmResult)t.m_data;

            // Columns 2 to 5 supply destination domain, access order, primary protocol and backup
            // protocol.
            for (int i = 0; i < res.count(); i ++)
            {
               asysParmVector row = res.get(i);
               asysCfgDomInter d = new asysCfgDomInter(this.getConnect());

               d.m_dstDomainId      = row.get(2);
               d.m_accessOrder      = row.get(3);
               d.m_primaryProtocol  = row.get(4);
               d.m_backupProtocol   = row.get(5);

               m_inters.addElement(d);
            }
         }
      }

      // Stored even when m_rCode is nonzero.
      if (m_saveOrg)
      {
         m_xmlData = t.m_orgData;
      }

      return t.m_rCode;
   }

   /**
    * Returns true at the first entry whose destination id matches exactly, and false for an empty
    * list.
    */
   public boolean containsDstDomain(String dstDomainId)
   {
      boolean ret = false;

      for (int i = 0; i < m_inters.size(); i ++)
      {
         asysCfgDomInter in = (asysCfgDomInter)m_inters.elementAt(i);
         if (in.m_dstDomainId.equals(dstDomainId))
         {
            ret = true;
            break;
         }
      }
      
      return ret;
   }
   
   public int getCollCount()
   {
      return m_inters.size();
   }

   /**
    * Indexes outside the list return null.
    */
   public asysApiBase getCollObject(int index)
   {
      if (index >= 0 && index < m_inters.size())
      {
         return (asysApiBase)m_inters.elementAt(index);
      }
      else
      {
         return null;
      }
   }

}
