package com.melrelix.agents.data.asys;

import com.melrelix.agents.data.asysadmin.asysCClass;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransState;

/**
 * <p>Title:nativeCmdAdmCClass</p>
 * <p>Description: This is the nativeCmdAdmCClass class. This class is 
 * responsible to handle all the transactions related to the content class 
 * maintenance.</p>
 */
public class nativeCmdAdmCClass
{

  // Member variables

  private asysCClass m_cclass;
  /**
   * Name of the connection pool used for every database call, and the pool named back to the
   * transaction state when a call has to wait for a connection or has to commit or roll back.
   */
  private String m_pool;


  // Methods

  public nativeCmdAdmCClass(asysCClass c, String pool)
  {
    m_cclass = c;
    m_pool = pool;
  }


  /**
   * Handle content class transactions.
   * Check for subcommand to perform specific handling
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  public void handleCClassTrans(asysTransState ts, asysParmHashtable p)
  {
    // Get next subcommand
    switch (p.m_subCmd)
    {
	    // Subcommands that match no case fall through without touching the transaction state, so
	    // the caller sees whatever state was already set.
	    case asysCmnd.NATIVE_ADM_GETCCLASSES: // get content classes
	      handleGetCClasses(ts, p);
	      break;
	    case asysCmnd.NATIVE_ADM_ADDCCLASS: // add content class
	      handleAddCClass(ts, p);
	      break;
	    case asysCmnd.NATIVE_ADM_UPDCCLASS: // update content class
	      handleUpdCClass(ts, p);
	      break;
	    case asysCmnd.NATIVE_ADM_DELCCLASS: // delete content class
	      handleDelCClass(ts, p);
	      break;
	    case asysCmnd.NATIVE_ADM_GETCCLASSSTATES: // get content class states
	      handleGetCClassStates(ts, p);
	      break;
	    case asysCmnd.NATIVE_ADM_ADDCCLASSSTATE: // add content class state
	      handleAddCClassState(ts, p);
	      break;
	    case asysCmnd.NATIVE_ADM_DELCCLASSSTATE: // delete content class state
	      handleDelCClassState(ts, p);
	      break;
	    case asysCmnd.NATIVE_ADM_GETCCSTATES: // get states
	      handleGetCStates(ts, p);
	      break;
	    case asysCmnd.NATIVE_ADM_ADDCCSTATE: // add state
	      handleAddCState(ts, p);
	      break;
	    case asysCmnd.NATIVE_ADM_UPDCCSTATE: // update state
	      handleUpdCState(ts, p);
	      break;
	    case asysCmnd.NATIVE_ADM_DELCCSTATE: // delete state
	      handleDelCState(ts, p);
	      break;
	    case asysCmnd.NATIVE_ADM_GETCCSTATELOCS: // get state locations
	      handleGetCStateLocs(ts, p);
	      break;
	    case asysCmnd.NATIVE_ADM_ADDCCSTATELOC: // add state location
	      handleAddCStateLoc(ts, p);
	      break;
	    case asysCmnd.NATIVE_ADM_DELCCSTATELOC: // delete state location
	      handleDelCStateLoc(ts, p);
	      break;
	    case asysCmnd.NATIVE_ADM_GETCCRANGE: // get migration range
	      handleGetCRange(ts, p);
	      break;
	    case asysCmnd.NATIVE_ADM_UPDCCRANGE: // update migration range
	      handleUpdCRange(ts, p);
	      break;
    }
  } // handleCClassTrans
  
  
  /**
   * Handle the get content classes command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleGetCClasses(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    // Get connection
    Object con = ts.m_db.getCon(m_pool);
    asysParmResult res = new asysParmResult();
    StringBuffer err = new StringBuffer();
    // Return code contract shared by every handler in this class: 1 means no connection is
    // available yet, 2 means a database error with its text in err, and anything else means
    // success.
    ret = m_cclass.getAdminResults(con, res, err);
    // The "ADMIN_*" filter token lets the authorization layer trim the returned rows to the
    // classes the caller may administer, so the read itself needs no per-row check.
    setCClassResults(ret, res, ts, err, "ADMIN_*");
  } // handleGetCClasses
  
  
  /**
   * Handle the add content class command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleAddCClass(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    StringBuffer err = new StringBuffer();
    String adminSClass = p.getValue("adminsclass");
    // For a new class there is no stored row yet, so the requested admin security class itself is
    // checked for ADMIN_CREATE (exists is false). A false result means the transaction state has
    // already been set to wait, to fail or to ask for the token.
    if (checkCClassAdminLevel(ts, adminSClass, "ADMIN_CREATE", false, null, err))
    {
      // Get connection
      Object con = ts.m_db.getCon(m_pool);
      ret = m_cclass.create(con, p.getValue("cclassid"),
        p.getValue("descr"), p.getValue("usersclass"),
        adminSClass, err);
      // Results are set before commit or rollback is chosen, so an error message is recorded even
      // when the work is rolled back.
      setCClassResults(ret, null, ts, err, "");
      // Only a zero return commits. A return of 1 (waiting for a pool) also rolls back here, so
      // the retried transaction starts again with no partial work.
      if (ret == 0)
        ts.setPoolCommit(m_pool);
      else
        ts.setPoolRollback(m_pool);
    }
  } // handleAddCClass
  
  
  /**
   * Handle the update content class command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleUpdCClass(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    StringBuffer err = new StringBuffer();
    StringBuffer oldSClass = new StringBuffer();
    String id = p.getValue("cclassid");
    // The caller needs ADMIN_UPDATE on the class's current admin security class. That class is
    // read from the stored row and copied into oldSClass for the following change check.
    if (checkCClassAdminLevel(ts, id, "ADMIN_UPDATE", true, oldSClass, err))
    {
      // A second gate for moving the class to a different admin security class. When it returns
      // false nothing is written, and no commit or rollback is set here.
      if (nativeUtils.checkChangeSClass(ts, oldSClass.toString(), p.getValue("adminsclass")))
      {
	      // Get connection
	      Object con = ts.m_db.getCon(m_pool);
	      ret = m_cclass.update(con, id, p.getValue("descr"),
	        p.getValue("usersclass"), p.getValue("adminsclass"), err);
	      setCClassResults(ret, null, ts, err, "");
	      if (ret == 0)
	        ts.setPoolCommit(m_pool);
	      else
	        ts.setPoolRollback(m_pool);
      }
	  }
  } // handleUpdCClass
  
  
  /**
   * Handle the delete content class command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleDelCClass(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    StringBuffer err = new StringBuffer();
    String id = p.getValue("cclassid");
    // Deleting checks the admin security class of the existing row, not any value sent with the
    // request.
    if (checkCClassAdminLevel(ts, id, "ADMIN_DELETE", true, null, err))
    {
      // Get connection
      Object con = ts.m_db.getCon(m_pool);
      ret = m_cclass.delete(con, id, err);
      setCClassResults(ret, null, ts, err, "");
      if (ret == 0)
        ts.setPoolCommit(m_pool);
      else
        ts.setPoolRollback(m_pool);
    }
  } // handleDelCClass


  /**
   * Handle the get content class states command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleGetCClassStates(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    // Get connection
    Object con = ts.m_db.getCon(m_pool);
    asysParmResult res = new asysParmResult();
    StringBuffer err = new StringBuffer();
    String id = p.getValue("cclassid");
    // No admin level check on reads. Visibility is left to the "ADMIN_*" result filter that
    // setCClassResults registers.
    ret = m_cclass.getCClassStatesAdminResults(con, id, res, err);
    setCClassResults(ret, res, ts, err, "ADMIN_*");
  } // handleGetCClassStates
  
  
  /**
   * Handle the add content class state command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleAddCClassState(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    StringBuffer err = new StringBuffer();
    String id = p.getValue("cclassid");
    // Adding a state to a content class counts as an update of that class, so ADMIN_UPDATE is
    // needed on the class and not on the state.
    if (checkCClassAdminLevel(ts, id, "ADMIN_UPDATE", true, null, err))
    {
      // Get connection
      Object con = ts.m_db.getCon(m_pool);
      ret = m_cclass.addCClassState(con, id, p.getValue("stateid"), err);
      setCClassResults(ret, null, ts, err, "");
      if (ret == 0)
        ts.setPoolCommit(m_pool);
      else
        ts.setPoolRollback(m_pool);
    }
  } // handleAddCClassState
  
  
  /**
   * Handle the delete content class state command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleDelCClassState(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    StringBuffer err = new StringBuffer();
    String id = p.getValue("cclassid");
    // Removing a state from a content class also needs only ADMIN_UPDATE on the class.
    if (checkCClassAdminLevel(ts, id, "ADMIN_UPDATE", true, null, err))
    {
      // Get connection
      Object con = ts.m_db.getCon(m_pool);
      ret = m_cclass.removeCClassState(con, id, p.getValue("stateid"), err);
      setCClassResults(ret, null, ts, err, "");
      if (ret == 0)
        ts.setPoolCommit(m_pool);
      else
        ts.setPoolRollback(m_pool);
    }
  } // handleDelCClassState


  /**
   * Handle the get states command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleGetCStates(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    // Get connection
    Object con = ts.m_db.getCon(m_pool);
    asysParmResult res = new asysParmResult();
    StringBuffer err = new StringBuffer();
    ret = m_cclass.getStateAdminResults(con, res, err);
    setCClassResults(ret, res, ts, err, "ADMIN_*");
  } // handleGetCStates
  
  
  /**
   * Handle the add state command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleAddCState(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    StringBuffer err = new StringBuffer();
    String adminSClass = p.getValue("adminsclass");
    // Same create rule as for content classes: the requested admin security class is checked for
    // ADMIN_CREATE, through the state-side lookup.
    if (checkStateAdminLevel(ts, adminSClass, "ADMIN_CREATE", false, null, err))
    {
      // Get connection
      Object con = ts.m_db.getCon(m_pool);
      ret = m_cclass.createState(con, p.getValue("stateid"),
        p.getValue("descr"), Integer.parseInt(p.getValue("timing")), 
        p.getValue("condition"), adminSClass, err);
      setCClassResults(ret, null, ts, err, "");
      // After an add state, both the request parameters and the result parameters are cleared from
      // the transaction state, unless the call is waiting for a pool. No other handler in this class does
      // this.
      if (ret != 1)
      {
        ts.m_trans.m_parm = null;
        ts.m_resParm = null;
      }
      if (ret == 0)
        ts.setPoolCommit(m_pool);
      else
        ts.setPoolRollback(m_pool);
    }
  } // handleAddCState
  
  
  /**
   * Handle the update state command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleUpdCState(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    StringBuffer err = new StringBuffer();
    StringBuffer oldSClass = new StringBuffer();
    String id = p.getValue("stateid");
    // The admin security class comes from the stored state row, so the caller needs ADMIN_UPDATE
    // on the state's current class before the state can be changed.
    if (checkStateAdminLevel(ts, id, "ADMIN_UPDATE", true, oldSClass, err))
    {
      if (nativeUtils.checkChangeSClass(ts, oldSClass.toString(), p.getValue("adminsclass")))
      {
	      // Get connection
	      Object con = ts.m_db.getCon(m_pool);
	      ret = m_cclass.updateState(con, id, p.getValue("descr"),
	        p.getValue("condition"), p.getValue("adminsclass"), err);
	      setCClassResults(ret, null, ts, err, "");
	      if (ret == 0)
	        ts.setPoolCommit(m_pool);
	      else
	        ts.setPoolRollback(m_pool);
      }
	  }
  } // handleUpdCState
  
  
  /**
   * Handle the delete state command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleDelCState(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    StringBuffer err = new StringBuffer();
    String id = p.getValue("stateid");
    if (checkStateAdminLevel(ts, id, "ADMIN_DELETE", true, null, err))
    {
      // Get connection
      Object con = ts.m_db.getCon(m_pool);
      ret = m_cclass.deleteState(con, id, err);
      setCClassResults(ret, null, ts, err, "");
      if (ret == 0)
        ts.setPoolCommit(m_pool);
      else
        ts.setPoolRollback(m_pool);
    }
  } // handleDelCState


  /**
   * Handle the get state locations command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleGetCStateLocs(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    // Get connection
    Object con = ts.m_db.getCon(m_pool);
    asysParmResult res = new asysParmResult();
    StringBuffer err = new StringBuffer();
    String id = p.getValue("stateid");
    ret = m_cclass.getStateLocationAdminResults(con, id, res, err);
    setCClassResults(ret, res, ts, err, "ADMIN_*");
  } // handleGetCStateLocs
  
  
  /**
   * Handle the add state location command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleAddCStateLoc(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    StringBuffer err = new StringBuffer();
    String id = p.getValue("stateid");
    // Locations belong to a state, so ADMIN_UPDATE on the state covers adding and removing them.
    if (checkStateAdminLevel(ts, id, "ADMIN_UPDATE", true, null, err))
    {
      // Get connection
      Object con = ts.m_db.getCon(m_pool);
      ret = m_cclass.addStateLocation(con, id,
        p.getValue("loc"), Integer.parseInt(p.getValue("loctype")), err);
      setCClassResults(ret, null, ts, err, "");
      if (ret == 0)
        ts.setPoolCommit(m_pool);
      else
        ts.setPoolRollback(m_pool);
    }
  } // handleAddCStateLoc
  
  
  /**
   * Handle the delete state location command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleDelCStateLoc(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    StringBuffer err = new StringBuffer();
    String id = p.getValue("stateid");
    if (checkStateAdminLevel(ts, id, "ADMIN_UPDATE", true, null, err))
    {
      // Get connection
      Object con = ts.m_db.getCon(m_pool);
      ret = m_cclass.removeStateLocation(con, id,
        p.getValue("loc"), Integer.parseInt(p.getValue("loctype")), err);
      setCClassResults(ret, null, ts, err, "");
      if (ret == 0)
        ts.setPoolCommit(m_pool);
      else
        ts.setPoolRollback(m_pool);
    }
  } // handleDelCStateLoc
  
  
  /**
   * Handle the get migration range command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleGetCRange(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    // Get connection
    Object con = ts.m_db.getCon(m_pool);
    asysParmResult res = new asysParmResult();
    String id = p.getValue("cclassid");
    StringBuffer err = new StringBuffer();
    ret = m_cclass.getRangeAdminResults(con, id, res, err);
    // Uses the range-specific result setter so that a database error reports the content class id
    // as the second insert.
    setCClassRangeResults(ret, id, res, ts, err, "ADMIN_*");
  } // handleGetCRange


  /**
   * Handle the update migration range command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleUpdCRange(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    // Get parameters
    Object con = ts.m_db.getCon(m_pool);
    String id = p.getValue("cclassid");
    String beginCond = p.getValue("begincond");
    String endCond = p.getValue("endcond");
    StringBuffer err = new StringBuffer();
    // Changing the migration range is guarded by ADMIN_DELETE on the content class, not
    // ADMIN_UPDATE.
    if (checkCClassAdminLevel(ts, id, "ADMIN_DELETE", true, null, err))
    {
      ret = m_cclass.updateRange(con, id, beginCond, endCond, err);
      // The range update returns no data, yet the access string is still passed on to
      // setCClassUpdRange.
      setCClassUpdRange(ret, id, ts, err, "ADMIN_*");
      if (ret == 0)
        ts.setPoolCommit(m_pool);
      else
        ts.setPoolRollback(m_pool);
    }
  } // handleUpdCRange


  /**
   * Set up status stuff.
   *
   * @arg ret Return code from calling check functions
   * @arg res asysParmResult object
   * @arg ts Trans state
   */
  private void setCClassRangeResults(int ret, String cclassId, asysParmResult res, asysTransState ts, StringBuffer err, String access)
  {
    // The return codes mean the same as in setCClassResults, but success always ends in state 8,
    // even when data is returned, where setCClassResults ends in state 7.
    if (ret == 1)
    {
      // Wait for pool
      ts.m_state = 1;
      // Records which pool the transaction is waiting on, so it can be resumed once a connection
      // from m_pool is free.
      ts.m_db.m_needPool = m_pool;
    }
    else if (ret == 2)
    {
      // DB error
      ts.m_resRcode = 3;
      // Reason 6868 is used only for read errors on the migration range. The message inserts are
      // the database error text (%1) and the content class id (%2).
      ts.m_resReason = 6868;
      ts.m_resDefMsg = 
        "Error getting migration status from asysMigStatus table "
        + "(%1) for content class %2.";
      ts.m_resIns1 = err.toString();
      ts.m_resIns2 = cclassId;
      ts.m_state = 8;
    }
    else
    { // Otherwise return data
      if (res != null)
      {
        ts.m_resData = res;
        // The filter token is added only when there is data to filter.
        ts.m_auth.addFilterResToken(access);
      }
      ts.m_state = 8;
    }
  } // setCClassRangeResults


  /**
   * Set up status after updating the migration range.
   *
   * @arg ret Return code from the range update
   * @arg cclassId Content class Id
   * @arg ts Trans state
   * @arg err Buffer with error message
   * @arg access Access token
   */
  private void setCClassUpdRange(int ret, String cclassId, asysTransState ts, StringBuffer err, String access)
  {
    if (ret == 1)
    {
      // Wait for pool
      ts.m_state = 1;
      ts.m_db.m_needPool = m_pool;
    }
    else if (ret == 2)
    {
      // DB error
      ts.m_resRcode = 3;
      // Reason 6869 tells a failed range write apart from the read failure (6868). The inserts are
      // the same.
      ts.m_resReason = 6869;
      ts.m_resDefMsg = 
        "Error setting migration status into asysMigStatus table "
        + "(%1) for content class %2.";
      ts.m_resIns1 = err.toString();
      ts.m_resIns2 = cclassId;
      ts.m_state = 8;
    }
    else
      ts.m_state = 8;
  } // setCClassUpdRange


  /**
   * Set up status stuff.
   *
   * @arg ret Return code from calling check functions
   * @arg res asysParmResult object
   * @arg ts Trans state
   */
  private void setCClassResults(int ret, asysParmResult res, asysTransState ts, StringBuffer err, String access)
  {
    // Every handler in this class passes its return code through here. 1 parks the transaction
    // waiting for m_pool, 2 records the database error, and anything else counts as success.
    if (ret == 1)
    {
      // Wait for pool
      ts.m_state = 1;
      ts.m_db.m_needPool = m_pool;
    }
    else if (ret == 2)
    {
      // DB error
      ts.m_resRcode = 3;
      // One reason code, 6728, covers both content class and state tables, so the message cannot
      // tell which table failed. Only the database error text is inserted.
      ts.m_resReason = 6728;
      ts.m_resDefMsg = 
        "Error accessing the content class or state definition tables (%1).";
      ts.m_resIns1 = err.toString();
      ts.m_state = 8;
    }
    else
    { // Otherwise return data
      if (res != null)
      {
        ts.m_resData = res;
        ts.m_auth.addFilterResToken(access);
        // State 7 is used when result data is attached, and state 8 when there is none. The admin
        // checks also use state 7 when they ask for an access token.
        ts.m_state = 7;
      }
      else
        ts.m_state = 8;
    }
  } // setCClassResults


  /**
   * Check for admin level
   *
   * @arg ts Trans state
   * @arg id Content class ID or administration security class
   * @arg level Access level to check for
   * @arg exists True if checking against existing content class ID otherwise false
   * @arg adminRet Return admin security class of the content class exists
   * @arg err Error string
   */
  private boolean checkCClassAdminLevel(asysTransState ts, String id, String level, boolean exists, StringBuffer adminRet, StringBuffer err)
  {
    // Initialize variables
    boolean okContinue = false;

    // Serves two cases. When exists is true, id is an existing content class whose admin security
    // class is read from the database. When exists is false, id is itself the admin security
    // class.
    Object con = ts.m_db.getCon(m_pool);
    String adminSClass = "";
    if (exists)
    {
      adminSClass = m_cclass.getAdminSClass(con, id, err);
      // adminRet receives the class even when it is empty, so callers that pass oldSClass get ""
      // if the lookup found nothing.
      if (adminRet != null)
        adminRet.append(adminSClass);
    }
    else
      adminSClass = id;
    // Four outcomes: a found class with no error checks the token; no class with an error text is
    // a database error; no class with no error is treated as waiting for the pool. A non-empty
    // class together with an error text matches no branch, so the method returns false without
    // setting any state.
    if ((adminSClass.length() != 0) && (err.length() == 0))
    {
      // When the token is not held yet, it is requested and state 7 is set. The method returns
      // false, so the caller does no work on this pass and continues only once the token is held.
      if (ts.m_auth.getAccessToken(adminSClass, level) == null)
      {
        ts.m_auth.addAccessToken(adminSClass, level);
        ts.m_state = 7;
      }
      else
        okContinue = true;
    }
    else if ((adminSClass.length() == 0) && (err.length() > 0))
      setCClassResults(2, null, ts, err, "");
    else if ((adminSClass.length() == 0) && (err.length() == 0))
      setCClassResults(1, null, ts, err, "");
    // True only when the access token was already present. The caller may then go on with the
    // database work.
    return okContinue;
  } // checkCClassAdminLevel


  /**
   * Check for admin level
   *
   * @arg ts Trans state
   * @arg id State ID or administration security class
   * @arg level Access level to check for
   * @arg exists True if checking against existing state ID otherwise false
   * @arg adminRet Return admin security class of the state if it exists
   * @arg err Error string
   */
  private boolean checkStateAdminLevel(asysTransState ts, String id, String level, boolean exists, StringBuffer adminRet, StringBuffer err)
  {
    // Initialize variables
    boolean okContinue = false;

    // Same rules as checkCClassAdminLevel, but the stored admin security class is looked up by
    // state id.
    Object con = ts.m_db.getCon(m_pool);
    String adminSClass = "";
    if (exists)
    {
      adminSClass = m_cclass.getStateAdminSClass(con, id, err);
      if (adminRet != null)
        adminRet.append(adminSClass);
    }
    else
      adminSClass = id;
    // Same four-way outcome as in the content class check. A non-empty class together with an
    // error text sets no state.
    if ((adminSClass.length() != 0) && (err.length() == 0))
    {
      if (ts.m_auth.getAccessToken(adminSClass, level) == null)
      {
        ts.m_auth.addAccessToken(adminSClass, level);
        ts.m_state = 7;
      }
      else
        okContinue = true;
    }
    else if ((adminSClass.length() == 0) && (err.length() > 0))
      setCClassResults(2, null, ts, err, "");
    else if ((adminSClass.length() == 0) && (err.length() == 0))
      setCClassResults(1, null, ts, err, "");
    return okContinue;
  } // checkStateAdminLevel

} // class nativeCmdAdmCClass

// eof (nativeCmdAdmCClass.java)
