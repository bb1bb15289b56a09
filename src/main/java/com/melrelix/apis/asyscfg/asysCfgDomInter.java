/*
 * Holds one row of a domain's interface order: the destination domain, access order and primary
 * and backup protocols. getField reads these values by upper-case name. The values are set
 * directly by asysCfgDomInterColl when it parses a reply.
 */
package com.melrelix.apis.asyscfg;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;

// Interface order

public class asysCfgDomInter extends asysApiBase
{
   private int          m_op;

   public  String       m_dstDomainId     = "";
   public  String       m_accessOrder     = "";
   public  String       m_primaryProtocol = "";
   public  String       m_backupProtocol  = "";

   public asysCfgDomInter(asysConnectBase c)
   {
      setConnect(c);
   }

   /**
    * Exact name match, "" for an unknown name, and NullPointerException for a null fname.
    */
   public String getField(String fname)
   {
      if (fname.equals("DSTDOMAINID"))       return m_dstDomainId;
      if (fname.equals("ACCESSORDER"))       return m_accessOrder;
      if (fname.equals("PRIMARYPROTO"))      return m_primaryProtocol;
      if (fname.equals("BACKUPPROTO"))       return m_backupProtocol;
      return "";
   }

}
