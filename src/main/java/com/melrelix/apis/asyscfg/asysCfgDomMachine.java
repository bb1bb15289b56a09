/*
 * Holds one machine definition, a spec and a type, filled by asysCfgDomMachineColl. getField reads
 * each value by upper-case name and returns "" for an unknown name.
 */
package com.melrelix.apis.asyscfg;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;

// Machine definition

public class asysCfgDomMachine extends asysApiBase
{
   private int          m_op;

   public  String       m_machineSpec     = "";
   public  String       m_machineType     = "";

   public asysCfgDomMachine(asysConnectBase c)
   {
      setConnect(c);
   }

   public String getField(String fname)
   {
      if (fname.equals("MACHINESPEC"))       return m_machineSpec;
      if (fname.equals("MACHINETYPE"))       return m_machineType;
      return "";
   }

}
