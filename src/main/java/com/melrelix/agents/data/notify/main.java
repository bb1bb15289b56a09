/*
 * Notify agent data engine that reads its settings from the ENGINE block, builds its command
 * handlers once the kernel is set, and routes each transaction by subcommand. initialize falls
 * back to the main pool only when no DBPOOL was read, and setKernal then reads the unicode flag,
 * database type and table prefix of that pool to build defs and the command objects. handleTrans
 * checks the user token, counts the transaction in m_stats and dispatches it. handleStatus and
 * handleInfo report counters, configuration and engine details, and three helpers convert between
 * external element ids and internal ids.
 */
package com.melrelix.agents.data.notify;

import com.melrelix.agents.data.asysAgentDbEngine;
import com.melrelix.agents.data.asysAgentDbKernal;
import com.melrelix.agents.data.asysadmin.asysDomain;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysPlainCounter;

import java.util.Hashtable;

/**
 * The notify agent data engine class.
 *
 */
public class main extends asysAgentDbEngine {
   public String m_mainPool = "";
   public String m_dbPool = "";
   /**
    * These defaults stay in effect when the ENGINE block omits FAILRETRY or CHECKINTERVAL or gives
    * a value that is not an integer.
    */
   public int m_failRetry = 30;
   public int m_checkInterval = 10;
   /**
    * Holds named counters that handleTrans updates and handleStatus lists under counters.
    */
   public asysPlainCounter m_stats = new asysPlainCounter();

   private cmdAdmin m_cmdAdmin;
   private cmdUser m_cmdUser;
   public cmdNotify m_cmdNotify;
   public defs m_defs;

   /**
    * Receive the sax start block.
    */
   public void startParms(String name, Hashtable attrs) {
      if (name.equals("ENGINE")) {
         String myParm = (String) attrs.get("DBPOOL");
         if (myParm != null && myParm.length() > 0)
            m_dbPool = myParm;

         myParm = (String) attrs.get("FAILRETRY");
         // A value that fails to parse is ignored, and the default is kept.
         if (myParm != null && myParm.length() > 0) {
            try {
               int tmp = Integer.parseInt(myParm);
               m_failRetry = tmp;
            } catch (Exception e) {
            }
         }

         myParm = (String) attrs.get("CHECKINTERVAL");
         if (myParm != null && myParm.length() > 0) {
            try {
               int tmp = Integer.parseInt(myParm);
               m_checkInterval = tmp;
            } catch (Exception e) {
            }
         }
      }
   }

   public void initialize(String id, String mainPool, asysEngines engs, asysDomain doms, Object mainConnect) {
      super.initialize(id, mainPool, engs, doms, mainConnect);
      m_mainPool = mainPool;
      // A DBPOOL value read from the ENGINE block is kept; otherwise the data pool is the main
      // pool.
      if (m_dbPool.length() == 0)
         m_dbPool = mainPool;
   }

   public void stop() {
      // m_cmdNotify is created in setKernal, so stop relies on setKernal having run.
      m_cmdNotify.stop();
      super.stop();
   }

   public void setKernal(asysAgentDbKernal k) {
      super.setKernal(k);

      // Save the unicode flag for later
      boolean isUnicode = m_kernal.isUnicodeConnect(m_dbPool);
      // All three settings are read for m_dbPool, so the pool name must already be settled by
      // initialize when the kernel is set.
      int dbType = m_kernal.getDbType(m_dbPool);
      String s = m_kernal.getDbTablePrefix(m_dbPool);
      m_defs = new defs();
      m_defs.setUnicode(isUnicode, dbType, s);

      m_cmdAdmin = new cmdAdmin(this);
      m_cmdUser = new cmdUser(this);
      // cmdNotify receives the same unicode flag, database type and prefix as defs, so both work
      // against the same database settings.
      m_cmdNotify = new cmdNotify(this, isUnicode, dbType, s);
   }

   /**
    * Handle datatrans records.
    */
   public void handleTrans(asysTransState ts) {
      asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
      // Check for a valid user except the agent call
      if (!ts.m_trans.m_authCode.equals("$$00$$")) {
         // When no user token exists, a token is added and the transaction ends with state 7.
         // Everything below runs only for a caller that already holds a token or for the agent's
         // own call.
         asysTransState.authToken at = ts.m_auth.getUserToken();
         if (at == null) {
            ts.m_auth.addUserToken();
            ts.m_state = 7;
            return;
         }
      }
      // Admin subcommands form a half-open range: NOTIFY_ADM_START is included and NOTIFY_ADM_END
      // is not.
      if (p.m_subCmd >= asysCmnd.NOTIFY_ADM_START && p.m_subCmd < asysCmnd.NOTIFY_ADM_END) {
         m_stats.update("Admin Transactions", 1);
         m_cmdAdmin.handleTrans(ts);
      } else {
         switch (p.m_subCmd) {
            case asysCmnd.DATA_GETINDEXES:
            case asysCmnd.DATA_GETINDEXFIELDS:
            case asysCmnd.DATA_INDEXSEARCH:
            case asysCmnd.DATA_GETCONTENT:
            case asysCmnd.DATA_GETECLASSES:
            case asysCmnd.DATA_GETECLASSATTRS:
            case asysCmnd.DATA_GETELEMENTATTRS:
            case asysCmnd.DATA_GETELEMENTPROPS:
               m_stats.update("User Transactions", 1);
               m_cmdUser.handleTrans(ts);
               break;
            case asysCmnd.DATA_DEFSCHANGED:
               p.getValue("group");
               defaultHandler(ts);
               break;
            case asysCmnd.DATA_INFO:
               handleInfo(ts);
               break;
            case asysCmnd.NOTIFY_USR_NOTIFY:
               m_stats.update("Notifications", 1);
               m_cmdNotify.handleTrans(ts);
               break;
            // Pending and repeat checks take the same cmdNotify path as new notifications but are
            // counted under a separate name.
            case asysCmnd.NOTIFY_USR_CHECKPENDING:
               m_stats.update("Pending/Repeat Checks", 1);
               m_cmdNotify.handleTrans(ts);
               break;
            default:
               defaultHandler(ts);
         }

      }
   }

    /**
    * Handle any status processing.
    *
    * @param priv The private data from the handleAdminPage call
    * @return The status message to return to the user
    */
   public asysParmBase handleStatus(asysParmBase priv) {
      // priv must be an asysParmNameValue whose name selects the reply. oppage gives the operator
      // page path, counters gives the stats list and config gives the three settings. Any other
      // name returns null.
      asysParmNameValue in = (asysParmNameValue) priv;
      if (in.m_name.equals("oppage"))
         return new asysParmNameValue("/servlet/asyservlets.asysOperDataSample", "");
      else if (in.m_name.equals("counters")) {
         asysParmList l = new asysParmList();
         m_stats.makeList(l);
         return l;
      } else if (in.m_name.equals("config")) {
         asysParmList l = new asysParmList();
		 asysParmNameValue row = new asysParmNameValue("DBPOOL",m_dbPool);
		 l.add(row);
		 row = new asysParmNameValue("FAILRETRY",Integer.toString(m_failRetry));
		 l.add(row);
		 row = new asysParmNameValue("CHECKINTERVAL",Integer.toString(m_checkInterval));
		 l.add(row);
         return l;
      }
      return null;
   }
    
   /**
    * Handle the info command.
    *
    * @param ts The transaction state
    */
   private void handleInfo(asysTransState ts) {
      asysParmHashtable p = (asysParmHashtable) ts.m_parm;
      asysParmResult res = new asysParmResult();
      res.getColumnList().setValues("PROPERTY", "VALUE");
      res.getColumnClass().setValues("", "");

      asysParmVector row = new asysParmVector();
      row.setValues("Adapter Id", m_ourId);
      res.add(row);

      // The adapter id row is always added. The description, class and admin servlet rows are
      // added only when the engine is found in the shared definitions.
      asysEngines.DataEngine me = m_shEngineDefs.getEngine(m_ourId);
      if (me != null) {
         row = new asysParmVector();
         row.setValues("Description", me.m_Descr);
         res.add(row);

         row = new asysParmVector();
         row.setValues("Class Id", me.m_EngineClassId);
         res.add(row);

         asysEngines.EngineClass ec = m_shEngineDefs.getEngineClass(me.m_EngineClassId);
         row = new asysParmVector();
         row.setValues("Class Description", ec.m_Descr);
         res.add(row);

         row = new asysParmVector();
         row.setValues("Admin servlet", ec.m_AdminModule);
         res.add(row);
      }

      ts.m_resData = res;
      ts.m_state = 8;
   }

   /**
    * Extract the element id from an internal id.
    *
    * @param id The id to convert
    * @return The element id
    */
   public String convertExternalId(String id) {
      // Returns the text between the first and second :: markers, so OUR::E1::cls gives E1. An id
      // whose first :: is missing or at position 0 is returned unchanged.
      String ret = id;
      int pos = id.indexOf("::");
      if (pos > 0) {
         id = id.substring(pos + 2, id.length());
         pos = id.indexOf("::");
         ret = id.substring(0, pos);
      }
      return ret;
   }

   /**
    * Extract the element class from an internal id.
    *
    * @param id The id to convert
    * @return The element class
    */
   public String getExternalEClass(String id) {
      // Returns everything after the second :: marker, so OUR::E1::cls gives cls. An id whose
      // first :: is missing or at position 0 is returned unchanged.
      String ret = id;
      int pos = id.indexOf("::");
      if (pos > 0) {
         id = id.substring(pos + 2, id.length());
         pos = id.indexOf("::");
         ret = id.substring(pos + 2, id.length());
      }
      return ret;
   }

   /**
    * Convert the external element id to an internal one.
    *
    * @param id The id to convert
    * @param eClass The element class
    * @return The internal id
    */
   public String convertInternalId(String id, String eClass) {
      // Builds the form the two readers above take apart: engine id OUR, element E1 and class cls
      // give OUR::E1::cls.
      return m_ourId + "::" + id + "::" + eClass;
   }
}
