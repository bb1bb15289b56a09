/*
 * Routes domain configuration admin subcommands to handlers that read or change domains, their
 * machines and their inter-domain links. Each handler works through the shared domain object,
 * using a connection taken from one named database pool. Before any change, the handler must pass
 * checkDomainAdminLevel, which finds the security class guarding the domain and requires the
 * transaction to already hold an access token for it at the needed level. After a change, a return
 * code of 0 commits the pool and sends a "domain" change notice to the main config; any other code
 * rolls the pool back. setDomainResults maps every return code onto the transaction's state, error
 * fields or result data.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.data.asysadmin.asysDomain;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransState;

public class nativeCfgCmdDomain
{
   /**
    * Receives notifyChange("domain", ...) after each committed change, never after a rollback or a
    * read.
    */
   private nativeMainConfig  m_env;
   private asysDomain        m_domain;
   /**
    * Pool name used for every getCon, setPoolCommit and setPoolRollback here, and handed to
    * m_needPool when a lookup returns code 1.
    */
   private String            m_dbPool;


   public nativeCfgCmdDomain(nativeMainConfig env, asysDomain domainObj, String poolName)
   {
      m_env    = env;
      m_domain = domainObj;
      m_dbPool = poolName;
   }

   /**
    * A subcommand that matches no case falls through silently, leaving ts with whatever state it
    * already had.
    */
   public void handleDomainTrans(asysTransState ts, asysParmHashtable ph)
   {
      switch (ph.m_subCmd)
      {
        case asysCmnd.NATIVE_CFGADM_GETDOMAINS:
            handleGetDomains(ts, ph);
            break;

        case asysCmnd.NATIVE_CFGADM_ADDDOMAIN:
            handleAddDomain(ts, ph);
            break;

        case asysCmnd.NATIVE_CFGADM_UPDDOMAIN:
            handleUpdDomain(ts, ph);
            break;

        case asysCmnd.NATIVE_CFGADM_DELDOMAIN:
            handleDelDomain(ts, ph);
            break;

        case asysCmnd.NATIVE_CFGADM_GETDOMAINMACHS:
            handleGetDomainMachs(ts, ph);
            break;

        case asysCmnd.NATIVE_CFGADM_ADDDOMAINMACH:
            handleAddDomainMach(ts, ph);
            break;

        case asysCmnd.NATIVE_CFGADM_DELDOMAINMACH:
            handleDelDomainMach(ts, ph);
            break;

        case asysCmnd.NATIVE_CFGADM_GETDOMAININTERS:
            handleGetDomainInters(ts, ph);
            break;

        case asysCmnd.NATIVE_CFGADM_ADDDOMAININTER:
            handleAddDomainInter(ts, ph);
            break;

        case asysCmnd.NATIVE_CFGADM_DELDOMAININTER:
            handleDelDomainInter(ts, ph);
            break;

        case asysCmnd.NATIVE_CFGADM_UPDDOMAININTERORDER:
            handleUpdDomainInterOrder(ts, ph);
            break;
      }
   }


   private void handleGetDomains(asysTransState ts, asysParmHashtable ph)
   {
      Object            con;
      asysParmResult    res;
      StringBuffer      err;
      int               ret;

      // The read handlers do no admin-level check; instead setDomainResults tags the returned rows
      // with the "ADMIN_*" filter token.
      con = ts.m_db.getCon(m_dbPool);
      res = new asysParmResult();
      err = new StringBuffer();
      ret = m_domain.getAdminResults(con, res, err);
      setDomainResults(ret, res, ts, err, "ADMIN_*");
   }

   private void handleAddDomain(asysTransState ts, asysParmHashtable ph)
   {
      Object            con;
      StringBuffer      err;
      int               ret;
      String            adminSClass;

      err = new StringBuffer();
      adminSClass = ph.getValue("adminsclass");
      // The domain does not exist yet, so exists is false and the requested adminsclass itself is
      // the class checked for ADMIN_CREATE.
      if (checkDomainAdminLevel(ts, adminSClass, "ADMIN_CREATE", false, null, err) == true)
      {
         con = ts.m_db.getCon(m_dbPool);
         ret = m_domain.create(con, ph.getValue("domainid"), ph.getValue("descr"), adminSClass, err);
         setDomainResults(ret, null, ts, err, "");
         // For ret 0, setDomainResults has already set state 8 because no result object was
         // passed; this branch only chooses commit or rollback.
         if (ret == 0)
         {
            ts.setPoolCommit(m_dbPool);
            m_env.notifyChange("domain", "", (asysParmBase) null);
         }
         else
            ts.setPoolRollback(m_dbPool);
      }
   }

   private void handleUpdDomain(asysTransState ts, asysParmHashtable ph)
   {
      Object         con;
      int            ret;
      StringBuffer   err;
      StringBuffer   oldSClass;
      String         id;

      err      = new StringBuffer();
      oldSClass = new StringBuffer();
      id       = ph.getValue("domainid");
      // Passing oldSClass captures the domain's current admin class, so the next check can compare
      // it with the requested adminsclass.
      if (checkDomainAdminLevel(ts, id, "ADMIN_UPDATE", true, oldSClass, err) == true)
         if (nativeUtils.checkChangeSClass(ts, oldSClass.toString(), ph.getValue("adminsclass")) == true)
         {
            con = ts.m_db.getCon(m_dbPool);
            ret = m_domain.update(con, ph.getValue("domainid"), ph.getValue("descr"), ph.getValue("adminsclass"), err);
            setDomainResults(ret, null, ts, err, "");
            if (ret == 0)
            {
               ts.setPoolCommit(m_dbPool);
               m_env.notifyChange("domain", "", (asysParmBase) null);
            }
            else
               ts.setPoolRollback(m_dbPool);
         }
   }

   private void handleDelDomain(asysTransState ts, asysParmHashtable ph)
   {
      Object         con;
      int            ret;
      StringBuffer   err;
      String         id;

      err = new StringBuffer();
      id  = ph.getValue("domainid");
      if (checkDomainAdminLevel(ts, id, "ADMIN_DELETE", true, null, err) == true)
      {
         con = ts.m_db.getCon(m_dbPool);
         ret = m_domain.delete(con, ph.getValue("domainid"), err);
         setDomainResults(ret, null, ts, err, "");
         if (ret == 0)
         {
            ts.setPoolCommit(m_dbPool);
            m_env.notifyChange("domain", "", (asysParmBase) null);
         }
         else
            ts.setPoolRollback(m_dbPool);
      }
   }
 
   private void handleGetDomainMachs(asysTransState ts, asysParmHashtable ph)
   {
      Object            con;
      asysParmResult    res;
      StringBuffer      err;
      int               ret;

      con = ts.m_db.getCon(m_dbPool);
      res = new asysParmResult();
      err = new StringBuffer();
      // The domainid comes straight from the request, and only the rows the domain object returns
      // are filtered by the ADMIN_* token.
      ret = m_domain.getMachineResults(ph.getValue("domainid"), con, res, err);
      setDomainResults(ret, res, ts, err, "ADMIN_*");
   }

   private void handleAddDomainMach(asysTransState ts, asysParmHashtable ph)
   {
      Object         con;
      StringBuffer   err;
      int            ret;
      String         id;

      err = new StringBuffer();
      id = ph.getValue("domainid");
      // Changing a domain's machine list needs ADMIN_UPDATE on the domain's existing admin class,
      // the same level used for updating the domain itself.
      if (checkDomainAdminLevel(ts, id, "ADMIN_UPDATE", true, null, err) == true)
      {
         con = ts.m_db.getCon(m_dbPool);
         // Integer.valueOf throws NumberFormatException for non-numeric machtype text; that
         // happens after getCon but before addMachine, so neither commit nor rollback is set here.
         ret = m_domain.addMachine(con, ph.getValue("domainid"), ph.getValue("machspec"), (Integer.valueOf(ph.getValue("machtype"))).intValue(), err);
         setDomainResults(ret, null, ts, err, "");
         if (ret == 0)
         {
            ts.setPoolCommit(m_dbPool);
            m_env.notifyChange("domain", "", (asysParmBase) null);
         }
         else
            ts.setPoolRollback(m_dbPool);
      }
   }

   private void handleDelDomainMach(asysTransState ts, asysParmHashtable ph)
   {
      Object         con;
      StringBuffer   err;
      int            ret;
      String         id;

      err = new StringBuffer();
      id = ph.getValue("domainid");
      if (checkDomainAdminLevel(ts, id, "ADMIN_UPDATE", true, null, err) == true)
      {
         con = ts.m_db.getCon(m_dbPool);
         ret = m_domain.deleteMachine(con, ph.getValue("domainid"), ph.getValue("machspec"), (Integer.valueOf(ph.getValue("machtype"))).intValue(), err);
         setDomainResults(ret, null, ts, err, "");
         if (ret == 0)
         {
            ts.setPoolCommit(m_dbPool);
            m_env.notifyChange("domain", "", (asysParmBase) null);
         }
         else
            ts.setPoolRollback(m_dbPool);
      }
   }

   private void handleGetDomainInters(asysTransState ts, asysParmHashtable ph)
   {
      Object            con;
      asysParmResult    res;
      StringBuffer      err;
      int               ret;

      con = ts.m_db.getCon(m_dbPool);
      res = new asysParmResult();
      err = new StringBuffer();
      ret = m_domain.getInterDomainResults(ph.getValue("domainid"), con, res, err);
      setDomainResults(ret, res, ts, err, "ADMIN_*");
   }

   private void handleAddDomainInter(asysTransState ts, asysParmHashtable ph)
   {
      Object         con;
      StringBuffer   err;
      int            ret;
      String         id;

      err = new StringBuffer();
      id = ph.getValue("domainid");
      if (checkDomainAdminLevel(ts, id, "ADMIN_UPDATE", true, null, err) == true)
      {
         con = ts.m_db.getCon(m_dbPool);
         // Three numeric fields are parsed in argument order (order, pproto, bproto), and any one
         // that is not a number throws before addInterDomain runs.
         ret = m_domain.addInterDomain(con, ph.getValue("domainid"), ph.getValue("dstdomain"), (Integer.valueOf(ph.getValue("order"))).intValue(), (Integer.valueOf(ph.getValue("pproto"))).intValue(), (Integer.valueOf(ph.getValue("bproto"))).intValue(), err);
         setDomainResults(ret, null, ts, err, "");
         if (ret == 0)
         {
            ts.setPoolCommit(m_dbPool);
            m_env.notifyChange("domain", "", (asysParmBase) null);
         }
         else
            ts.setPoolRollback(m_dbPool);
      }
   }

   private void handleDelDomainInter(asysTransState ts, asysParmHashtable ph)
   {
      Object         con;
      StringBuffer   err;
      int            ret;
      String         id;

      err = new StringBuffer();
      id = ph.getValue("domainid");
      if (checkDomainAdminLevel(ts, id, "ADMIN_UPDATE", true, null, err) == true)
      {
         con = ts.m_db.getCon(m_dbPool);
         // An inter-domain link is identified by the source domainid plus dstdomain alone, with no
         // order or protocol values.
         ret = m_domain.deleteInterDomain(con, ph.getValue("domainid"), ph.getValue("dstdomain"), err);
         setDomainResults(ret, null, ts, err, "");
         if (ret == 0)
         {
            ts.setPoolCommit(m_dbPool);
            m_env.notifyChange("domain", "", (asysParmBase) null);
         }
         else
            ts.setPoolRollback(m_dbPool);
      }
   }

   private void handleUpdDomainInterOrder(asysTransState ts, asysParmHashtable ph)
   {
      Object         con;
      StringBuffer   err;
      int            ret;
      String         id;

      err = new StringBuffer();
      id = ph.getValue("domainid");
      if (checkDomainAdminLevel(ts, id, "ADMIN_UPDATE", true, null, err) == true)
      {
         con = ts.m_db.getCon(m_dbPool);
         // The direction text is parsed to an int and passed unchanged; its meaning is left to
         // changeInterDomainOrder.
         ret = m_domain.changeInterDomainOrder(con, ph.getValue("domainid"), ph.getValue("dstdomain"), (Integer.valueOf(ph.getValue("direction"))).intValue(), err);
         setDomainResults(ret, null, ts, err, "");
         if (ret == 0)
         {
            ts.setPoolCommit(m_dbPool);
            m_env.notifyChange("domain", "", (asysParmBase) null);
         }
         else
            ts.setPoolRollback(m_dbPool);
      }
   }

   /**
    * Maps a return code onto ts. Code 1 sets state 1 and names this pool in m_needPool. Code 2
    * sets an error with rcode 3 and reason 6729 and state 8; for example, err "x" becomes
    * m_resIns1 "x" in place of %1. Any other code with a result object stores the data, adds the
    * access filter token and sets state 7; with no result object it sets state 8.
    */
   private void setDomainResults(int ret, asysParmResult res, asysTransState ts, StringBuffer err, String access)
   {
      if (ret == 1)
      {
         ts.m_state = 1;
         ts.m_db.m_needPool = m_dbPool;
      }
      else if (ret == 2)
      {
         ts.m_resRcode   = 3;
         ts.m_resReason  = 6729;
         ts.m_resDefMsg  = "Error accessing the domain, domain machine, or inter domain tables (%1).";
         ts.m_resIns1    = err.toString();
         ts.m_state = 8;
      }
      else if (res != null)
      {
         ts.m_resData    = res;
         ts.m_auth.addFilterResToken(access);
         ts.m_state = 7;
      }
      else
         ts.m_state = 8;
   }

   /**
    * Returns true only when the guarding class is non-empty, err is empty and ts.m_auth already
    * holds a token for that class and level. With exists set, the class is looked up from the
    * domain id and appended to adminRet when one is given; otherwise id is taken as the class.
    */
   private boolean checkDomainAdminLevel(asysTransState ts, String id, String level, boolean exists, StringBuffer adminRet, StringBuffer err)
   {
      Object            con;
      String            adminSClass;
      boolean           okContinue;

      okContinue = false;
      con        = ts.m_db.getCon(m_dbPool);
      adminSClass = "";
      if (exists == true)
      {
         adminSClass = m_domain.getAdminSClass(con, id, err);
         if (adminRet != null)
            adminRet.append(adminSClass);
      }
      else
         adminSClass = id;
      // Checking err as well as the class means a lookup that returns a class but also writes
      // error text passes no branch, so the method returns false with ts unchanged.
      if ((adminSClass.length() != 0) && (err.length() == 0))
      {
         // When the token is missing it is requested and state 7 is set, and the false return
         // stops the caller from touching the database on this pass.
         if (ts.m_auth.getAccessToken(adminSClass, level) == null)
         {
            ts.m_auth.addAccessToken(adminSClass, level);
            ts.m_state = 7;
         }
         else
            okContinue = true;
      }
      else if ((adminSClass.length() == 0) && (err.length() > 0))
         setDomainResults(2, null, ts, err, "");
      else if ((adminSClass.length() == 0) && (err.length() == 0))
         setDomainResults(1, null, ts, err, "");
      // An empty class maps to code 2 when err holds text and code 1 otherwise. For example, a
      // lookup returning "" with err "no table" ends in state 8 with reason 6729.
      return okContinue;
   }
}
