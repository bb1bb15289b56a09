package com.melrelix.agents.data.searchaggr;

import com.melrelix.agents.data.asys.nativeUtils;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransState;

/**
 * Administration command processing object for aggregator transactions.
 */
public class aggrCmdAdm {
   //
   // Private Data Members
   //
   private String m_aPool = "";
   private String m_mainPool = "";
   private aggrDefs m_defs;

   /**
    * Construct the object for use in command processing.
    *
    * @param defs Object holding all cache data.
    * @param aPool The pool name used to reference the aggregator database objects.
    * @param mainPool The pool name used to reference the main data catalog database.
    */
   public aggrCmdAdm(aggrDefs defs, String aPool, String mainPool) {
      m_defs = defs;
      m_aPool = aPool;
      m_mainPool = mainPool;
   }

   /**
    * This method processes all aggregator administration transactions. Transactions are
    * "local" in that they do not need to be sent to a remote engine for processing.
    *
    * @param ts Overall trnaction state object.
    * @param p Incoming command parsed as a parameter hashtable.
    */
   public void handleTrans(asysTransState ts, asysParmHashtable p) {
      switch (p.m_subCmd) {
      case asysCmnd.AGGR_ADM_GETAGGRINDEXES:
         handleGetAggrIndexes(ts, p);
         break;

      case asysCmnd.AGGR_ADM_ADDAGGRINDEX:
         handleAddAggrIndex(ts, p);
         break;

      case asysCmnd.AGGR_ADM_UPDAGGRINDEX:
         handleUpdAggrIndex(ts, p);
         break;

      case asysCmnd.AGGR_ADM_DELAGGRINDEX:
         handleDelAggrIndex(ts, p);
         break;

      case asysCmnd.AGGR_ADM_GETAGGRINDEXFIELDS:
         handleGetAggrIndexFields(ts, p);
         break;

      case asysCmnd.AGGR_ADM_ADDAGGRINDEXFIELD:
         handleAddAggrIndexField(ts, p);
         break;

      case asysCmnd.AGGR_ADM_DELAGGRINDEXFIELD:
         handleDelAggrIndexField(ts, p);
         break;

      case asysCmnd.AGGR_ADM_UPDAGGRINDEXFIELD:
         handleUpdAggrIndexField(ts, p);
         break;

      case asysCmnd.AGGR_ADM_GETALLINDEXES:
         handleGetAllIndexes(ts, p);
         break;

      case asysCmnd.AGGR_ADM_GETAGGRCOMPINDEXES:
         handleGetAggrCompIndexes(ts, p);
         break;

      case asysCmnd.AGGR_ADM_ADDAGGRCOMPINDEX:
         handleAddAggrCompIndex(ts, p);
         break;

      case asysCmnd.AGGR_ADM_DELAGGRCOMPINDEX:
         handleDelAggrCompIndex(ts, p);
         break;

      case asysCmnd.AGGR_ADM_GETAGGRFIELDMAPS:
         handleGetAggrFieldMaps(ts, p);
         break;

      case asysCmnd.AGGR_ADM_ADDAGGRFIELDMAP:
         handleAddAggrFieldMap(ts, p);
         break;

      case asysCmnd.AGGR_ADM_DELAGGRFIELDMAP:
         handleDelAggrFieldMap(ts, p);
         break;

      case asysCmnd.AGGR_ADM_GETINDEXFULLID:
         handleGetIndexFullId(ts, p);
         break;

      case asysCmnd.AGGR_ADM_ENABLEINDEX:
         handleEnableAggrIndex(ts, p);
         break;

      default:
         break;
      }
   }

   /**
    * This method fetches a list of all active accessible indexes from the database. These
    * are returned as a standard export security filtered result.
    *
    * @param ts Overall trnaction state object.
    * @param p Incoming command parsed as a parameter hashtable.
    */
   private void handleGetAggrIndexes(asysTransState ts, asysParmHashtable p) {
      //
      // Set up local references
      //
      Object mcon = ts.m_db.getCon(m_mainPool);
      Object con = ts.m_db.getCon(m_aPool);

      //
      // Fetch the requested results.
      //
      asysParmResult res = new asysParmResult();
      StringBuffer err = new StringBuffer();

      // The result is not handed back directly; setAggrResults stores it on the transaction and
      // queues the "ADMIN_*" filter token so only rows the caller may see are returned.
      int ret = m_defs.getAdminResults(mcon, con, res, err);
      setAggrResults(ret, res, ts, err, "ADMIN_*");
   }

   /**
    * This method fetches a complete list of indexes from the database. This list
    * includes both active and inactive indexes formatted according to
    * standard export result security requirements.
    *
    * @param ts Overall trnaction state object.
    * @param p Incoming command parsed as a parameter hashtable.
    */
   private void handleGetAllIndexes(asysTransState ts, asysParmHashtable p) {
      //
      // Set up local references
      //
      Object mcon = ts.m_db.getCon(m_mainPool);
      Object con = ts.m_db.getCon(m_aPool);

      //
      // Fetch the requested results.
      //
      asysParmResult res = new asysParmResult();
      StringBuffer err = new StringBuffer();

      int ret = m_defs.getAllAdminResults(mcon, con, res, err);
      setAggrResults(ret, res, ts, err, "ADMIN_*");
   }

   /**
    * This method adds a single index used for aggregations.
    *
    * @param ts Overall trnaction state object.
    * @param p Incoming command parsed as a parameter hashtable.
    */
   private void handleAddAggrIndex(asysTransState ts, asysParmHashtable p) {
      StringBuffer err = new StringBuffer();
      String adminSClass = p.getValue("adminsclass");

      //
      // First do an administrative authorization check against the incoming
      // admin security class.
      //
      if (checkAggrAdminLevel(ts, adminSClass, "ADMIN_CREATE", false, null, err)) {
         //
         // Set up local references
         //
         Object mcon = ts.m_db.getCon(m_mainPool);
         Object con = ts.m_db.getCon(m_aPool);

         //
         // Attempt to add the index.
         //
         int ret = m_defs.createIndex(mcon, con, p.getValue("indexid"),
               p.getValue("descr"), p.getValue("usersclass"),
               p.getValue("adminsclass"),
               Integer.parseInt(p.getValue("fieldalg")),
               Integer.parseInt(p.getValue("filteralg")), err);

         setAggrResults(ret, null, ts, err, "");


         // Creating an index touches both pools, so both are committed together on success and
         // both are rolled back on any failure to keep them consistent.
         if (ret == 0) {
            ts.setPoolCommit(m_aPool);
            ts.setPoolCommit(m_mainPool);
         } else {
            ts.setPoolRollback(m_aPool);
            ts.setPoolRollback(m_mainPool);
         }
      }
   }

   /**
    * This method updates a single index used for aggregations.
    *
    * @param ts Overall trnaction state object.
    * @param p Incoming command parsed as a parameter hashtable.
    */
   private void handleUpdAggrIndex(asysTransState ts, asysParmHashtable p) {
      StringBuffer err = new StringBuffer();
      StringBuffer oldSClass = new StringBuffer();
      String id = p.getValue("indexid");

      //
      // First do an administrative authorization check against the incoming
      // admin security class. We also confirm that the index exists.
      //
      if (checkAggrAdminLevel(ts, id, "ADMIN_UPDATE", true, oldSClass, err) &&
          nativeUtils.checkChangeSClass(ts, oldSClass.toString(), p.getValue("adminsclass"))) {
         //
         // Set up local references
         //
         Object mcon = ts.m_db.getCon(m_mainPool);
         Object con = ts.m_db.getCon(m_aPool);

         //
         // Attempt to update the index.
         //
         int ret = m_defs.updateIndex(mcon, con, p.getValue("indexid"),
          p.getValue("descr"), p.getValue("usersclass"),
          p.getValue("adminsclass"),
          Integer.parseInt(p.getValue("fieldalg")),
          Integer.parseInt(p.getValue("filteralg")), err);

         // Any non-zero code rolls back both pools, including 1 (not yet in memory), which makes
         // the transaction wait for a pool rather than fail.
         setAggrResults(ret, null, ts, err, "");

         if (ret == 0) {
            ts.setPoolCommit(m_aPool);
            ts.setPoolCommit(m_mainPool);
         } else {
            ts.setPoolRollback(m_aPool);
            ts.setPoolRollback(m_mainPool);
         }
      }
   }

   /**
    * This method deletes a single index used for aggregations.
    *
    * @param ts Overall trnaction state object.
    * @param p Incoming command parsed as a parameter hashtable.
    */
   private void handleDelAggrIndex(asysTransState ts, asysParmHashtable p) {
      StringBuffer err = new StringBuffer();
      String id = p.getValue("indexid");

      //
      // First do an administrative authorization check against the incoming
      // admin security class. We also confirm that the index exists.
      //
      if (checkAggrAdminLevel(ts, id, "ADMIN_DELETE", true, null, err)) {
         //
         // Set up local references
         //
         Object mcon = ts.m_db.getCon(m_mainPool);
         Object con = ts.m_db.getCon(m_aPool);

         //
         // Attempt to delete the index.
         //
         int ret = m_defs.deleteIndex(mcon, con, p.getValue("indexid"), err);

         setAggrResults(ret, null, ts, err, "");

         if (ret == 0) {
            ts.setPoolCommit(m_aPool);
            ts.setPoolCommit(m_mainPool);
         } else {
            ts.setPoolRollback(m_aPool);
            ts.setPoolRollback(m_mainPool);
         }
      }
   }

   /**
    * This method fetches a list of all fields for a single aggregator index from the
    * database. These are returned as a standard export security filtered result.
    *
    * @param ts Overall trnaction state object.
    * @param p Incoming command parsed as a parameter hashtable.
    */
   private void handleGetAggrIndexFields(asysTransState ts, asysParmHashtable p) {
      //
      // Set up local references
      //
      StringBuffer err = new StringBuffer();
      String id = p.getValue("indexid");
      asysParmResult res = new asysParmResult();

      //
      // Set up local references
      //
      Object mcon = ts.m_db.getCon(m_mainPool);
      Object con = ts.m_db.getCon(m_aPool);

      //
      // Fetch the results.
      //
      int ret = m_defs.getFieldAdminResults(mcon, con, id, res, err);

      // A null result is passed so setAggrResults sets state 8 with no security filter; the field
      // rows are attached afterwards only on success, so they go back unfiltered.
      setAggrResults(ret, null, ts, err, "");

      if (ret == 0) {
         ts.m_resData = res;
      }
   }

   /**
    * This method adds a field to the administrative fields array for an index.
    *
    * @param ts Overall trnaction state object.
    * @param p Incoming command parsed as a parameter hashtable.
    */
   private void handleAddAggrIndexField(asysTransState ts, asysParmHashtable p) {
      StringBuffer err = new StringBuffer();
      String id = p.getValue("indexid");

      //
       // First do an administrative authorization check against the incoming
       // admin security class and that the index exists.
      //
      if (checkAggrAdminLevel(ts, id, "ADMIN_UPDATE", true, null, err)) {
         //
         // Set up local references
         //
         Object mcon = ts.m_db.getCon(m_mainPool);
         Object con = ts.m_db.getCon(m_aPool);

         //
         // Attempt to add the field.
         //
         int ret = m_defs.addField(mcon, con, id, p.getValue("fieldid"),
               p.getValue("descr"),
               Integer.parseInt(p.getValue("fieldorder")), err);

         setAggrResults(ret, null, ts, err, "");

         if (ret == 0) {
            ts.setPoolCommit(m_aPool);
         } else {
            ts.setPoolRollback(m_aPool);
         }
      }
   }

   /**
    * This method deletes a field from the administrative fields array for an index.
    *
    * @param ts Overall trnaction state object.
    * @param p Incoming command parsed as a parameter hashtable.
    */
   private void handleDelAggrIndexField(asysTransState ts, asysParmHashtable p) {
      StringBuffer err = new StringBuffer();
      String id = p.getValue("indexid");

      //
       // First do an administrative authorization check against the incoming
       // admin security class and that the index exists.
      //
      if (checkAggrAdminLevel(ts, id, "ADMIN_UPDATE", true, null, err)) {
         //
         // Set up local references
         //
         Object mcon = ts.m_db.getCon(m_mainPool);
         Object con = ts.m_db.getCon(m_aPool);

         //
         // Attempt to delete the field.
         //
         int ret = m_defs.delField(mcon, con, id, p.getValue("fieldid"), err);

         setAggrResults(ret, null, ts, err, "");

         if (ret == 0) {
            ts.setPoolCommit(m_aPool);
         } else {
            ts.setPoolRollback(m_aPool);
         }
      }
   }

   /**
    * This method updates an existing field in the administrative fields array for
    * an index.
    *
    * @param ts Overall trnaction state object.
    * @param p Incoming command parsed as a parameter hashtable.
    */
   private void handleUpdAggrIndexField(asysTransState ts, asysParmHashtable p) {
      StringBuffer err = new StringBuffer();
      String id = p.getValue("indexid");

      //
       // First do an administrative authorization check against the incoming
       // admin security class and that the index exists.
      //
      if (checkAggrAdminLevel(ts, id, "ADMIN_UPDATE", true, null, err)) {
         //
         // Set up local references
         //
         Object mcon = ts.m_db.getCon(m_mainPool);
         Object con = ts.m_db.getCon(m_aPool);

         //
         // Attempt to move the field.
         //
         int ret = m_defs.moveField(mcon, con, id, p.getValue("fieldid"),
               Integer.parseInt(p.getValue("direction")), err);

         setAggrResults(ret, null, ts, err, "");

         if (ret == 0) {
            ts.setPoolCommit(m_aPool);
         } else {
            ts.setPoolRollback(m_aPool);
         }
      }
   }

   /**
    * This method fetches a list of all component indexes for an aggregator index from the
    * database. These are returned as a standard export security filtered result.
    *
    * @param ts Overall trnaction state object.
    * @param p Incoming command parsed as a parameter hashtable.
    */
   private void handleGetAggrCompIndexes(asysTransState ts, asysParmHashtable p) {
      //
      // Set up local references
      //
      StringBuffer err = new StringBuffer();
      String id = p.getValue("indexid");
      asysParmResult res = new asysParmResult();

      //
      // Set up local references
      //
      Object mcon = ts.m_db.getCon(m_mainPool);
      Object con = ts.m_db.getCon(m_aPool);

      //
      // Fetch the results.
      //
      int ret = m_defs.getCompIndexAdminResults(mcon, con, id, res, err);

      // As with the field list, component indexes are attached after setAggrResults without a
      // filter token.
      setAggrResults(ret, null, ts, err, "");

      if (ret == 0) {
         ts.m_resData = res;
      }
   }

   /**
    * This method adds an active component index to an aggregated index.
    *
    * @param ts Overall trnaction state object.
    * @param p Incoming command parsed as a parameter hashtable.
    */
   private void handleAddAggrCompIndex(asysTransState ts, asysParmHashtable p) {
      StringBuffer err = new StringBuffer();
      String id = p.getValue("indexid");

      //
       // First do an administrative authorization check against the incoming
       // admin security class and that the index exists.
      //
      if (checkAggrAdminLevel(ts, id, "ADMIN_UPDATE", true, null, err)) {
         //
         // Set up local references
         //
         Object mcon = ts.m_db.getCon(m_mainPool);
         Object con = ts.m_db.getCon(m_aPool);

         //
         // Attempt to add the component index.
         //
         int ret = m_defs.addCompIndex(mcon, con, id, p.getValue("compid"), err);

         setAggrResults(ret, null, ts, err, "");

         if (ret == 0) {
            ts.setPoolCommit(m_aPool);
         } else {
            ts.setPoolRollback(m_aPool);
         }
      }
   }

   /**
    * This method deletes an active component index from an aggregate index.
    *
    * @param ts Overall trnaction state object.
    * @param p Incoming command parsed as a parameter hashtable.
    */
   private void handleDelAggrCompIndex(asysTransState ts, asysParmHashtable p) {
      StringBuffer err = new StringBuffer();
      String id = p.getValue("indexid");

      //
       // First do an administrative authorization check against the incoming
       // admin security class and that the index exists.
      //
      if (checkAggrAdminLevel(ts, id, "ADMIN_UPDATE", true, null, err)) {
         //
         // Set up local references
         //
         Object mcon = ts.m_db.getCon(m_mainPool);
         Object con = ts.m_db.getCon(m_aPool);

         //
         // Attempt to delete the component index.
         //
         int ret = m_defs.deleteCompIndex(mcon, con, id, p.getValue("compid"), err);

         setAggrResults(ret, null, ts, err, "");

         if (ret == 0) {
            ts.setPoolCommit(m_aPool);
         } else {
            ts.setPoolRollback(m_aPool);
         }
      }
   }

   /**
    * This method fetches a list of all field maps for aggregator index fields from the
    * database. These are returned as a standard export security filtered result.
    *
    * @param ts Overall trnaction state object.
    * @param p Incoming command parsed as a parameter hashtable.
    */
   private void handleGetAggrFieldMaps(asysTransState ts, asysParmHashtable p) {
      //
      // Set up local references
      //
      StringBuffer err = new StringBuffer();
      String id = p.getValue("indexid");
      String compId = p.getValue("compid");
      asysParmResult res = new asysParmResult();

      //
      // Set up local references
      //
      Object mcon = ts.m_db.getCon(m_mainPool);
      Object con = ts.m_db.getCon(m_aPool);

      //
      // Fetch the results.
      //
      int ret = m_defs.getFieldMapAdminResults(mcon, con, id, compId, res, err);

      setAggrResults(ret, null, ts, err, "");

      if (ret == 0) {
         ts.m_resData = res;
      }
   }

   /**
    * This method adds a  field map for an index field from a component index.
    *
    * @param ts Overall trnaction state object.
    * @param p Incoming command parsed as a parameter hashtable.
    */
   private void handleAddAggrFieldMap(asysTransState ts, asysParmHashtable p) {
      StringBuffer err = new StringBuffer();
      String id = p.getValue("indexid");

      //
       // First do an administrative authorization check against the incoming
       // admin security class and that the index exists.
      //
      if (checkAggrAdminLevel(ts, id, "ADMIN_UPDATE", true, null, err)) {
         //
         // Set up local references
         //
         Object mcon = ts.m_db.getCon(m_mainPool);
         Object con = ts.m_db.getCon(m_aPool);

         //
         // Attempt to add the map.
         //
         int ret = m_defs.addFieldMap(mcon, con, id,
           p.getValue("fieldid"), p.getValue("compid"),
           p.getValue("srcfield"), err);

         setAggrResults(ret, null, ts, err, "");

         if (ret == 0) {
            ts.setPoolCommit(m_aPool);
         } else {
            ts.setPoolRollback(m_aPool);
         }
      }
   }

   /**
    * This method deletes an index field map from a component index.
    *
    * @param ts Overall trnaction state object.
    * @param p Incoming command parsed as a parameter hashtable.
    */
   private void handleDelAggrFieldMap(asysTransState ts, asysParmHashtable p) {
      StringBuffer err = new StringBuffer();
      String id = p.getValue("indexid");

      //
       // First do an administrative authorization check against the incoming
       // admin security class and that the index exists.
      //
      if (checkAggrAdminLevel(ts, id, "ADMIN_UPDATE", true, null, err)) {
         //
         // Set up local references
         //
         Object mcon = ts.m_db.getCon(m_mainPool);
         Object con = ts.m_db.getCon(m_aPool);

         //
         // Attempt to delete the map.
         //
         int ret = m_defs.deleteFieldMap(mcon, con, id,
            p.getValue("fieldid"), p.getValue("compid"), err);

         setAggrResults(ret, null, ts, err, "");

         if (ret == 0) {
            ts.setPoolCommit(m_aPool);
         } else {
            ts.setPoolRollback(m_aPool);
         }
      }
   }

   /**
    * This method confirms the existence of an index in the cache and returns
    * the full reference id of the index (which is enginid::indexid::DEF). If the
    * index is not found, the transaction is set up to wait for the required pool.
    *
    * @param ts Overall trnaction state object.
    * @param p Incoming command parsed as a parameter hashtable.
    */
   private void handleGetIndexFullId(asysTransState ts, asysParmHashtable p) {
      StringBuffer err = new StringBuffer();
      String id = p.getValue("indexid");

      //
      // Set up local references
      //
      Object mcon = ts.m_db.getCon(m_mainPool);
      Object con = ts.m_db.getCon(m_aPool);

      //
      // Confirm the lookup.
      //
      String fullId = m_defs.getFullIndexId(mcon, con, id, err);

      // A non-empty id means success. The request parameters are reused as the reply with "fullid"
      // added, and the state goes straight to 8 without calling setAggrResults.
      if (fullId.length() > 0) {
         p.setValue("fullid", fullId);
         ts.m_resParm = p;
         ts.m_state = 8;
      } else if (err.length() == 0) {
         //
         // Index not found
         //
         setAggrResults(aggrDefs.NEEDCON, null, ts, err, "");
      } else {
         setAggrResults(aggrDefs.DBERROR, null, ts, err, "");
      }
   }

   /**
    * This method enables or disables an aggregator index.
    *
    * @param ts Overall trnaction state object.
    * @param p Incoming command parsed as a parameter hashtable.
    */
   private void handleEnableAggrIndex(asysTransState ts, asysParmHashtable p) {
      StringBuffer err = new StringBuffer();
      StringBuffer oldSClass = new StringBuffer();
      String id = p.getValue("indexid");

      //
      // First do an administrative authorization check against the incoming
      // admin security class. We also confirm that the index exists.
      //
      if (checkAggrAdminLevel(ts, id, "ADMIN_UPDATE", true, oldSClass, err)) {
         //
         // Set up local references
         //
         Object mcon = ts.m_db.getCon(m_mainPool);
         Object con = ts.m_db.getCon(m_aPool);

         //
         // Attempt to toggle the index.
         //
         int ret = m_defs.enableIndex(mcon, con, p.getValue("indexid"),
               Integer.parseInt(p.getValue("enable")), err);

         setAggrResults(ret, null, ts, err, "");

         if (ret == 0) {
            ts.setPoolCommit(m_aPool);
         } else {
            ts.setPoolRollback(m_aPool);
         }
      }
   }

   /**
    * Utility procedure to set up the transaction state information as a
    * result of a catalog access.
    *
    * @param ret Return code (0 = OK, 1 = not found, 2 = error).
    * @param res Result object (may be null).
    * @param ts Overall transaction state.
    * @param err Error message string if required.
    * @param access Access token used to filter the result.
    */
   private void setAggrResults(int ret,
                               asysParmResult res,
                               asysTransState ts,
                               StringBuffer err,
                               String access) {
      // Code 1 does not fail the request. State 1 parks it until the pool named in m_needPool can
      // be used, and the transaction is then retried.
      if (ret == aggrDefs.NEEDCON) {
         //
         // The requested definition is not yet in memory.
         //
         ts.m_state = 1;

         //
         // In this instance, the needPool indicates the actual pool required.
         //
         Object con = ts.m_db.getCon(m_aPool);

         // If no aggregator connection is available that pool is requested first; otherwise the
         // main catalog pool must be the one still missing.
         if (con == null) {
            ts.m_db.m_needPool = m_aPool;
         } else {
            ts.m_db.m_needPool = m_mainPool;
         }
      } else if (ret == aggrDefs.DBERROR) {
         //
         // Error occurred fetching the requested cache.
         //
         ts.m_resRcode = 3;
         ts.m_resReason = 6900;
         // %1 is filled from m_resIns1, the text gathered in err by the failing call.
         ts.m_resDefMsg = "Error accessing the search aggregator tables(s) (%1).";
         ts.m_resIns1 = err.toString();
         ts.m_state = 8;
      } else {
         //
         // The result value may be a filtered state.
         //
         if (res != null) {
            // State 7 hands the result to the security process, which filters it by the access
            // token before it is returned.
            ts.m_resData = res;

            //
            // Set up for the security process to be applied.
            //
            ts.m_auth.addFilterResToken(access);
            ts.m_state = 7;
         } else {
            //
            // No access block, the requested cache was found and accessible.
            //
            ts.m_state = 8;
         }
      }
   }

   /**
    * Utility procedure to do a standard check for an administrative
    * action / access level. If the access token is not yet present, it is
    * requested from the security object and the state is set to 7.
    *
    * @param ts Overall trancation state object.
    * @param id Index ID string (or the admin security class if the index need not exist).
    * @param level Level of access required.
    * @param exists Flag of object needs to exist.
    * @param adminRet Used to return the admin security class of the index (may be null).
    * @param err Used to return standard error message if needed.
    * @return Boolean of ok to continue;
    */
   private boolean checkAggrAdminLevel(asysTransState ts, String id,
      String level, boolean exists, StringBuffer adminRet, StringBuffer err) {
      boolean okContinue = false;

      //
      // Set up local references
      //
      Object mcon = ts.m_db.getCon(m_mainPool);
      Object con = ts.m_db.getCon(m_aPool);
      String adminSClass = "";

      // When exists is true, id is an index id and its admin class is looked up. When it is false,
      // id is already the admin class to check.
      if (exists) {
         adminSClass = m_defs.getAdminSClass(mcon, con, id, err);

         if (adminRet != null) {
            adminRet.append(adminSClass);
         };
      } else {
         adminSClass = id;
      }

      // A token already present means this level was granted earlier, perhaps when this same
      // transaction was run again after state 7. Otherwise the token is requested and the caller
      // stops until security answers.
      if (adminSClass.length() != 0 && err.length() == 0) {
         if (ts.m_auth.getAccessToken(adminSClass, level) == null) {
            //
            // Ask the security object to check for administrative rights.
            //
            ts.m_auth.addAccessToken(adminSClass, level);
            ts.m_state = 7;
         } else {
            okContinue = true;
         }
      } else if (adminSClass.length() == 0 && err.length() > 0) {
         setAggrResults(aggrDefs.DBERROR, null, ts, err, "");
      } else if (adminSClass.length() == 0 && err.length() == 0) {
         setAggrResults(aggrDefs.NEEDCON, null, ts, err, "");
      }

      return okContinue;
   }
}
