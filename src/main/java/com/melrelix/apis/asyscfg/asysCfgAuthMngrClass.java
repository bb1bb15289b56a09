/*
 * Holds one Authority Manager class definition in public fields and sends add, update or delete
 * commands for it to an engine as DATA_ENGINECMD transactions. create and update check the class
 * id, the description and the runtime module in that order. They stop at the first blank one,
 * record a localised error and return 3 without sending. Otherwise they return the result of xmit.
 * retrieveAttrs loads the class's attributes into m_attrs, and getField exposes the fields by
 * upper-case name for generic display code.
 */
package com.melrelix.apis.asyscfg;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.apis.asysadmin.asysAdmAttrColl;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

// Authority Manager class

public class asysCfgAuthMngrClass extends asysApiBase
{
   /**
    * Each sending command sets this to 1 before xmit, and xmitResponse tests it.
    */
   private int          m_op;
   /**
    * May be null, in which case webMsg returns the supplied default text unchanged.
    */
   private asysWebMsg   m_wMsg = null;

   public  String       m_authMngrClassId = "";
   public  String       m_descr           = "";
   /**
    * Required by create and update; a blank value stops either call with return code 3.
    */
   public  String       m_runtimeModule   = "";
   /**
    * Optional: it is sent even when empty.
    */
   public  String       m_adminModule     = "";
   public  String       m_adminSClass     = "";

   /**
    * Replaced by a new collection each time retrieveAttrs runs.
    */
   public  asysAdmAttrColl m_attrs;

   public asysCfgAuthMngrClass(asysConnectBase c, asysWebMsg wMsg)
   {
      setConnect(c);
      m_wMsg = wMsg;
   }

   /**
    * Validation messages are looked up under the "asyscfg.eclassedit" page key. Because of the
    * nesting order, only the first failing field is reported.
    */
   public int create(String engine)
   {
      int ret;

      m_op = 1;

      if ((m_authMngrClassId == null) || (m_authMngrClassId.trim().length() == 0))
      {
         String error = webMsg("asyscfg.eclassedit", "Invalid Class Id");
         setLastError(error);
         ret = 3;
      }
      else
      {
         if ((m_descr == null) || (m_descr.trim().length() == 0))
         {
            String error = webMsg("asyscfg.eclassedit", "Invalid Description");
            setLastError(error);
            ret = 3;
         }
         else
         {
            // Text that is only whitespace counts as blank because of the trim.
            if ((m_runtimeModule == null) || (m_runtimeModule.trim().length() == 0))
            {
               String error = webMsg("asyscfg.eclassedit", "Invalid Runtime Module");
               setLastError(error);
               ret = 3;
            }
            else
            {
               asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
               asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_ADDAUTHMNGRCLASS);
               // The class id goes out under the parameter name "authmngrid", the same key the
               // instance class uses for its own id.
               p.setValue("authmngrid",   m_authMngrClassId);
               p.setValue("descr",        m_descr);
               p.setValue("runtime",      m_runtimeModule);
               p.setValue("admin",        m_adminModule);
               p.setValue("adminsclass",  m_adminSClass);
               ret = xmit(t);
            }
         }
      }

      return ret;
   }

   /**
    * Applies the same three checks as create and sends the same five fields, differing only in the
    * command code.
    */
   public int update(String engine)
   {
      int ret;

      m_op = 1;

      if ((m_authMngrClassId == null) || (m_authMngrClassId.trim().length() == 0))
      {
         String error = webMsg("asyscfg.eclassedit", "Invalid Class Id");
         setLastError(error);
         ret = 3;
      }
      else
      {
         if ((m_descr == null) || (m_descr.trim().length() == 0))
         {
            String error = webMsg("asyscfg.eclassedit", "Invalid Description");
            setLastError(error);
            ret = 3;
         }
         else
         {
            if ((m_runtimeModule == null) || (m_runtimeModule.trim().length() == 0))
            {
               String error = webMsg("asyscfg.eclassedit", "Invalid Runtime Module");
               setLastError(error);
               ret = 3;
            }
            else
            {
               asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
               asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_UPDAUTHMNGRCLASS);
               p.setValue("authmngrid",   m_authMngrClassId);
               p.setValue("descr",        m_descr);
               p.setValue("runtime",      m_runtimeModule);
               p.setValue("admin",        m_adminModule);
               p.setValue("adminsclass",  m_adminSClass);
               ret = xmit(t);
            }
         }
      }

      return ret;
   }

   /**
    * Sends no validation first, so an empty class id is transmitted as is.
    */
   public int delete(String engine)
   {
      m_op = 1;

      asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
      asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_DELAUTHMNGRCLASS);

      p.setValue("authmngrid", m_authMngrClassId);

      return xmit(t);
   }

   public int retrieveAttrs(String engine)
   {
      // The false flag is passed to the collection's constructor, and m_authMngrClassId should be
      // set before this call.
      m_attrs = new asysAdmAttrColl(getConnect(), false);
      return m_attrs.retrieveAuthMngrClassAttrs(engine, m_authMngrClassId);
   }

   /**
    * A nonzero m_rCode stores the error message and both reason values as the last error. The
    * return code is passed back whether or not it is zero.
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
    * Names are matched exactly, an unrecognised name returns "", and a null fname throws
    * NullPointerException.
    */
   public String getField(String fname)
   {
      if (fname.equals("CLASSID"))       return m_authMngrClassId;
      if (fname.equals("DESCR"))         return m_descr;
      if (fname.equals("RUNTIMEMODULE")) return m_runtimeModule;
      if (fname.equals("ADMINMODULE"))   return m_adminModule;
      if (fname.equals("ADMINSCLASS"))   return m_adminSClass;
      return "";
   }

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
