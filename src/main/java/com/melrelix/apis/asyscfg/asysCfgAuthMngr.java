/*
 * Holds one Authority Manager's settings in public fields and sends them to an engine as add,
 * update or delete commands, each built as a DATA_ENGINECMD transaction with named parameters and
 * sent with xmit. Before sending, create, update and addAttr check their required text fields and
 * return 3 with a last-error message if one is blank. Callers fill the fields first, since every
 * command reads them when it is built. Attribute lists are loaded into separate asysAdmAttrColl
 * objects, and getField and hasEngine let collections and pages read or filter the settings.
 */
package com.melrelix.apis.asyscfg;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.apis.asysadmin.asysAdmAttrColl;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

// Authority Manager instance

public class asysCfgAuthMngr extends asysApiBase
{
   /**
    * Each command that sends a transaction sets this to 1, and xmitResponse tests it.
    */
   private int          m_op;
   /**
    * May be null, in which case webMsg returns the default English text as it is.
    */
   private asysWebMsg   m_wMsg = null;

   public  String       m_authMngrId       = "";
   public  String       m_descr            = "";
   public  String       m_authMngrClassId  = "";
   public  String       m_serverId         = "";
   public  String       m_adminSClass      = "";

   /**
    * Stays null until setEngines runs, and hasEngine iterates it without a null check, so
    * setEngines must be called first.
    */
   public  Vector       m_engines;
   /**
    * Replaced by a new collection on every retrieveAttrs call.
    */
   public  asysAdmAttrColl m_attrs;
   /**
    * Replaced by a new collection on every retrieveClassAttrs call.
    */
   public  asysAdmAttrColl m_clsAttrs;

   public asysCfgAuthMngr(asysConnectBase c, asysWebMsg wMsg)
   {
      setConnect(c);
      m_wMsg = wMsg;
   }

   /**
    * Stores the Vector that the inherited parseCommaString builds from flds, replacing any earlier
    * list.
    */
   public void setEngines(String flds)
   {
      m_engines = parseCommaString(flds);
   }

   /**
    * Checks the id and then the description, stopping at the first one that fails, so a blank id
    * hides a blank description. On success it returns whatever xmit returns.
    */
   public int create(String engine)
   {
      int ret;

      m_op = 1;

      // Trimming means a value of only spaces, such as "   ", is rejected and returns 3, the same
      // as null or "".
      if ((m_authMngrId == null) || (m_authMngrId.trim().length() == 0))
      {
         String error = webMsg("asyscfg.authmngredit", "Invalid Authority Manager Id");
         setLastError(error);
         ret = 3;
      }
      else
      {
         if ((m_descr == null) || (m_descr.trim().length() == 0))
         {
            String error = webMsg("asyscfg.authmngredit", "Invalid Description");
            setLastError(error);
            ret = 3;
         }
         else
         {
            asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
            // Unlike update, create also sends classid and serverid, and it sends them even when
            // they are empty.
            asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_ADDAUTHMNGR);
            p.setValue("authmngrid",   m_authMngrId);
            p.setValue("descr",        m_descr);
            p.setValue("classid",      m_authMngrClassId);
            p.setValue("serverid",     m_serverId);
            p.setValue("adminsclass",  m_adminSClass);
            ret = xmit(t);
         }
      }
      return ret;
   }

   /**
    * Uses the same checks as create but sends only id, description and adminsclass, so class and
    * server cannot be changed through this call.
    */
   public int update(String engine)
   {
      int ret;

      m_op = 1;

      if ((m_authMngrId == null) || (m_authMngrId.trim().length() == 0))
      {
         String error = webMsg("asyscfg.authmngredit", "Invalid Authority Manager Id");
         setLastError(error);
         ret = 3;
      }
      else
      {
         if ((m_descr == null) || (m_descr.trim().length() == 0))
         {
            String error = webMsg("asyscfg.authmngredit", "Invalid Description");
            setLastError(error);
            ret = 3;
         }
         else
         {
            asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
            asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_UPDAUTHMNGR);
            p.setValue("authmngrid",   m_authMngrId);
            p.setValue("descr",        m_descr);
            p.setValue("adminsclass",  m_adminSClass);
            ret = xmit(t);
         }
      }
      return ret;
   }

   /**
    * No validation here, so a blank m_authMngrId is sent as it is.
    */
   public int delete(String engine)
   {
      m_op = 1;

      asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
      asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_DELAUTHMNGR);

      p.setValue("authmngrid", m_authMngrId);

      return xmit(t);
   }

   public int retrieveAttrs(String engine)
   {
      // The false flag is passed to the collection's constructor; its meaning is defined there.
      m_attrs = new asysAdmAttrColl(getConnect(), false);
      return m_attrs.retrieveAuthMngrAttrs(engine, m_authMngrId);
   }

   public int retrieveClassAttrs(String engine)
   {
      m_clsAttrs = new asysAdmAttrColl(getConnect(), false);
      // Looks up attributes by m_authMngrClassId, not by this manager's own id, so the class id
      // must be set first.
      return m_clsAttrs.retrieveAuthMngrClassAttrs(engine, m_authMngrClassId);
   }

   /**
    * Returns 3 without sending anything if attr or val is null, empty or only spaces; a blank
    * m_authMngrId is not checked.
    */
   public int addAttr(String engine, String attr, String val)
   {
      int ret;

      m_op = 1;

      if ((attr == null) || (attr.trim().length() == 0))
      {
         String error = webMsg("asyscfg.authmngredit", "Invalid Attribute");
         setLastError(error);
         ret = 3;
      }
      else
      {
         if ((val == null) || (val.trim().length() == 0))
         {
            String error = webMsg("asyscfg.authmngredit", "Invalid Attribute Value");
            setLastError(error);
            ret = 3;
         }
         else
         {
            asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
            asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_ADDAUTHMNGRATTR);
            p.setValue("authmngrid", m_authMngrId);
            p.setValue("attr",       attr);
            p.setValue("value",      val);
            ret = xmit(t);
         }
      }

      return ret;
   }

   public int deleteAttr(String engine, String attr)
   {
      m_op = 1;

      asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
      asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_DELAUTHMNGRATTR);

      p.setValue("authmngrid", m_authMngrId);
      p.setValue("attr",       attr);

      return xmit(t);
   }

   /**
    * Handles a finished transaction: a nonzero m_rCode copies the error message and both reasons
    * into the last error. The code is returned unchanged either way.
    */
   public int xmitResponse(asysTransact t)
   {
      if (t.m_rCode != 0)
      {
         setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
      }
      else
      {
         if (m_op == 1)
         {
         }
      }
      return t.m_rCode;
   }
   
   /**
    * Matching is exact and case-sensitive, an unknown name gives "", and a null fname throws
    * NullPointerException.
    */
   public String getField(String fname)
   {
      if (fname.equals("AUTHMNGRID"))   return m_authMngrId;
      if (fname.equals("DESCR"))        return m_descr;
      if (fname.equals("CLASSID"))      return m_authMngrClassId;
      if (fname.equals("SERVERID"))     return m_serverId;
      if (fname.equals("ADMINSCLASS"))  return m_adminSClass;
      // Builds display text, so a class id of "X1" gives "Class - X1".
      if (fname.equals("DETAIL"))       return "Class - " + m_authMngrClassId;
      return "";

   }

   /**
    * Compares ids exactly and stops at the first match, so duplicate entries in the list make no
    * difference.
    */
   public boolean hasEngine(String id)
   {
      boolean ret = false;

      for (int i = 0; i < m_engines.size(); i ++)
      {
         String tst = (String)m_engines.elementAt(i);
         if (tst.equals(id))
         {
            ret = true;
            break;
         }
      }
      
      return ret;
   }

   /**
    * The page key selects which message set m_wMsg looks in, and msg is both the lookup text and
    * the fallback.
    */
   private String webMsg(String page, String msg)
   {
      if (m_wMsg != null)
      {
         return m_wMsg.getMsg(page, msg);
      }
      else
      {
         return msg;
      }
   }

}
