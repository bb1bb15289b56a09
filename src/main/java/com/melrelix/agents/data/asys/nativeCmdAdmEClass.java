package com.melrelix.agents.data.asys;

import com.melrelix.agents.data.asysadmin.asysEClass;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransState;

/**
 * <p>Title:nativeCmdAdmEClass</p>
 * <p>Description: This is the nativeCmdAdmEClass class. This class is
 * responsible to handle all the transactions related to the entity class
 * maintenance.</p>
 */
public class nativeCmdAdmEClass
{

  // Member variables

  private asysEClass m_eClass;
  /**
   * Name of the pool for every entity class database call. It is also the pool named when waiting,
   * committing or rolling back.
   */
  private String m_ePool;


  // Methods

  public nativeCmdAdmEClass(asysEClass e, String ePool)
  {
	  m_eClass = e;
	  m_ePool = ePool;
  }


  /**
   * Handle entity class transactions.
   * Check for subcommand to perform specific handling
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  public void handleTrans(asysTransState ts, asysParmHashtable p)
  {
    // Get next subcommand
    switch (p.m_subCmd)
    {
	    // Unknown subcommands match no case and leave the transaction state untouched.
	    case asysCmnd.NATIVE_ADM_GETECLASSES: // get entity classes
	      handleGetEClasses(ts, p);
	      break;
	    case asysCmnd.NATIVE_ADM_ADDECLASS: // add entity class
	      handleAddEClass(ts, p);
	      break;
	    case asysCmnd.NATIVE_ADM_DELECLASS: // delete entity class
	      handleDelEClass(ts, p);
	      break;
	    case asysCmnd.NATIVE_ADM_UPDECLASS: // update entity class
	      handleUpdEClass(ts, p);
	      break;
	    case asysCmnd.NATIVE_ADM_GETECLASSATTRS: // get entity class attributes
	      handleGetEClassAttrs(ts, p);
	      break;
	    case asysCmnd.NATIVE_ADM_ADDECLASSATTR: // add entity class attribute
	      handleAddEClassAttr(ts, p);
	      break;
	    case asysCmnd.NATIVE_ADM_DELECLASSATTR: // delete entity class attribute
	      handleDelEClassAttr(ts, p);
	      break;
	    case asysCmnd.NATIVE_ADM_GETECLASSRSTS: // get entity class restrictions
	      handleGetEClassRsts(ts, p);
	      break;
	    case asysCmnd.NATIVE_ADM_ADDECLASSRSTS: // add entity class restriction
	      handleAddEClassRsts(ts, p);
	      break;
	    case asysCmnd.NATIVE_ADM_DELECLASSRSTS: // delete entity class restriction
	      handleDelEClassRsts(ts, p);
	      break;
    }
  } // handleTrans


  /**
   * Handle the get entity classes command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleGetEClasses(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    // Get connection
    Object con = ts.m_db.getCon(m_ePool);
    asysParmResult res = new asysParmResult();
    StringBuffer err = new StringBuffer();
    ret = m_eClass.getAdminResults(con, res, err);
    // "ADMIN_*" restricts the returned rows to entity classes whose admin security class the
    // caller holds a token for. Reads do no explicit level check.
    setEClassResults(ret, res, ts, err, "ADMIN_*");
  } // handleGetEClasses


  /**
   * Handle the add entity class command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleAddEClass(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    StringBuffer err = new StringBuffer();
    // Check user has ADMIN_CREATE privilege for indicated class
    String adminSClass = p.getValue("adminsclass");
    // For a new class there is no stored row, so the requested admin security class is checked
    // directly (exists is false).
    if (checkEClassAdminLevel(ts, adminSClass, "ADMIN_CREATE", false, null, err))
    {
      // Get connection
      Object con = ts.m_db.getCon(m_ePool);
      ret = m_eClass.create(con, p.getValue("classid"), p.getValue("descr"),
        Integer.parseInt(p.getValue("icontainer")),
        Integer.parseInt(p.getValue("econtainer")),
        Integer.parseInt(p.getValue("dcontainer")),
        p.getValue("usersclass"), adminSClass, err);
      // Results are recorded first. Only a zero return commits, and a wait-for-pool return of 1
      // rolls back so the retry starts with no partial work.
      setEClassResults(ret, null, ts, err, "");
      if (ret == 0)
        ts.setPoolCommit(m_ePool);
      else
        ts.setPoolRollback(m_ePool);
    }
  } // handleAddEClass


  /**
   * Handle the delete entity class command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleDelEClass(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    StringBuffer err = new StringBuffer();
    // Check user has ADMIN_DELETE privilege for indicated class
    String id = p.getValue("classid");
    if (checkEClassAdminLevel(ts, id, "ADMIN_DELETE", true, null, err))
    {
      // Get connection
      Object con = ts.m_db.getCon(m_ePool);
      // delete takes the id before the connection, the reverse of the other entity class calls.
      ret = m_eClass.delete(id, con, err);
      setEClassResults(ret, null, ts, err, "");
      if (ret == 0)
        ts.setPoolCommit(m_ePool);
      else
        ts.setPoolRollback(m_ePool);
    }
  } // handleDelEClass


  /**
   * Handle the update entity class command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleUpdEClass(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    StringBuffer err = new StringBuffer();
    StringBuffer oldSClass = new StringBuffer();

    // Check user has ADMIN_UPDATE privilege for existing class and new class
    String id = p.getValue("classid");
    // The current admin security class is read from the stored row and checked for ADMIN_UPDATE.
    // It is also kept in oldSClass for the reassignment check that follows.
    if (checkEClassAdminLevel(ts, id, "ADMIN_UPDATE", true, oldSClass, err))
    {
      // When this returns false the update is skipped and no commit or rollback is set by this
      // method.
      if (nativeUtils.checkChangeSClass(ts, oldSClass.toString(), p.getValue("adminsclass")))
      {
	      // Get connection
	      Object con = ts.m_db.getCon(m_ePool);
	      ret = m_eClass.update(con, id, p.getValue("descr"),
	        Integer.parseInt(p.getValue("icontainer")),
	        Integer.parseInt(p.getValue("econtainer")),
	        Integer.parseInt(p.getValue("dcontainer")),
	        p.getValue("usersclass"), p.getValue("adminsclass"), err);
	      setEClassResults(ret, null, ts, err, "");
	      if (ret == 0)
	        ts.setPoolCommit(m_ePool);
	      else
	        ts.setPoolRollback(m_ePool);
      }
	  }
  } // handleUpdEClass


  /**
   * Handle the get entity class attributes command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleGetEClassAttrs(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    // Get connection
    Object con = ts.m_db.getCon(m_ePool);
    asysParmResult res = new asysParmResult();
    StringBuffer err = new StringBuffer();
    // No level check on reading attributes. The "ADMIN_*" filter decides visibility.
    ret = m_eClass.getAttrResults(p.getValue("classid"), con, res, err);
    setEClassResults(ret, res, ts, err, "ADMIN_*");
  } // handleGetEClassAttrs


  /**
   * Handle the add entity class attribute command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleAddEClassAttr(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    StringBuffer err = new StringBuffer();
    // Check they have UPDATE access to class that will be added to
    String id = p.getValue("classid");
    // Attribute changes count as updates of the owning class, so ADMIN_UPDATE on that class is
    // required.
    if (checkEClassAdminLevel(ts, id, "ADMIN_UPDATE", true, null, err))
    {
      // Get connection
      Object con = ts.m_db.getCon(m_ePool);
      ret = m_eClass.addAttr(con, id, p.getValue("attr"), p.getValue("val"), err);
      setEClassResults(ret, null, ts, err, "");
      if (ret == 0)
        ts.setPoolCommit(m_ePool);
      else
        ts.setPoolRollback(m_ePool);
    }
  } // handleAddEClassAttr


  /**
   * Handle the delete entity class attribute command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleDelEClassAttr(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    StringBuffer err = new StringBuffer();
    // Check user has UPDATE access to this entity class
    String id = p.getValue("classid");
    if (checkEClassAdminLevel(ts, id, "ADMIN_UPDATE", true, null, err))
    {
      // Get connection
      Object con = ts.m_db.getCon(m_ePool);
      ret = m_eClass.deleteAttr(con, id, p.getValue("attr"), err);
      setEClassResults(ret, null, ts, err, "");
      if (ret == 0)
        ts.setPoolCommit(m_ePool);
      else
        ts.setPoolRollback(m_ePool);
    }
  } // handleDelEClassAttr


  /**
   * Handle the get entity class restrictions command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleGetEClassRsts(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    // Get connection
    Object con = ts.m_db.getCon(m_ePool);

    asysParmResult res = new asysParmResult();
    StringBuffer err = new StringBuffer();
    ret = m_eClass.getRestrictResults(p.getValue("classid"), con, res, err);
    setEClassResults(ret, res, ts, err, "ADMIN_*");
  } // handleGetEClassRsts


  /**
   * Handle the add entity class restriction command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleAddEClassRsts(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    StringBuffer err = new StringBuffer();
    // Check they have UPDATE access to class that will be added to
    String id = p.getValue("classid");
    if (checkEClassAdminLevel(ts, id, "ADMIN_UPDATE", true, null, err))
    {
      // Get connection
      Object con = ts.m_db.getCon(m_ePool);
      ret = m_eClass.addRestrict(con, id,
        Integer.parseInt(p.getValue("rtype")), p.getValue("val"), err);
      setEClassResults(ret, null, ts, err, "");
      if (ret == 0)
        ts.setPoolCommit(m_ePool);
      else
        ts.setPoolRollback(m_ePool);
    }
  } // handleAddEClassRsts


  /**
   * Handle the delete entity class restriction command.
   *
   * @arg ts Trans state
   * @arg p Parameters
   */
  private void handleDelEClassRsts(asysTransState ts, asysParmHashtable p)
  {
    // Declare variables
    int ret = 0;

    StringBuffer err = new StringBuffer();
    // Check user has UPDATE access to this entity class
    String id = p.getValue("classid");
    if (checkEClassAdminLevel(ts, id, "ADMIN_UPDATE", true, null, err))
    {
      // Get connection
      Object con = ts.m_db.getCon(m_ePool);
      ret = m_eClass.deleteRestrict(con, id,
        Integer.parseInt(p.getValue("rtype")), p.getValue("val"), err);
      setEClassResults(ret, null, ts, err, "");
      if (ret == 0)
        ts.setPoolCommit(m_ePool);
      else
        ts.setPoolRollback(m_ePool);
    }
  } // handleDelEClassRsts


  /**
   * Set up status stuff.
   *
   * @arg ret Return code from calling check functions
   * @arg res asysParmResult object
   * @arg ts Trans state
   */
  private void setEClassResults(int ret, asysParmResult res, asysTransState ts, StringBuffer err, String access)
  {
    // Return codes: 1 waits for m_ePool, 2 is a database error reported with reason 6700 and the
    // error text as %1, and anything else is success.
    if (ret == 1)
    { // Wait for pool
      ts.m_state = 1;
      ts.m_db.m_needPool = m_ePool;
    }
    else if (ret == 2)
    { // DB error
      ts.m_resRcode = 3;
      ts.m_resReason = 6700;
      ts.m_resDefMsg = "Error accessing the entity class tables (%1).";
      ts.m_resIns1 = err.toString();
      ts.m_state = 8;
    }
    else
    { // Otherwise return data
      if (res != null)
      {
        ts.m_resData = res;
        ts.m_auth.addFilterResToken(access);
        // State 7 when result data is attached, state 8 when there is none.
        ts.m_state = 7;
      }
      else
        ts.m_state = 8;
    }
  } // setEClassResults


  /**
   * Check for admin level
   *
   * @arg ts Trans state
   * @arg id Entity class ID or administration security class
   * @arg level Access level to check for
   * @arg exists True if checking against existing entity class ID otherwise false
   * @arg adminRet Return admin security class of the entity class exists
   * @arg err Error string
   */
  private boolean checkEClassAdminLevel(asysTransState ts, String id, String level, boolean exists, StringBuffer adminRet, StringBuffer err)
  {
    // Initialize variables
    boolean okContinue = false;
    // Works as in the content class handler. When exists is true, id is an existing entity class
    // whose admin security class is looked up. When exists is false, id is the admin security
    // class itself.
    Object con = ts.m_db.getCon(m_ePool);
    String adminSClass = "";
    if (exists)
    {
      adminSClass = m_eClass.getAdminSClass(con, id, err);
      if (adminRet != null)
        adminRet.append(adminSClass);
    }
    else
      adminSClass = id;
    // A found class with no error checks the token. An empty class with an error is a database
    // error, and an empty class with no error means waiting for the pool. A non-empty class
    // together with an error text falls through and returns false with no state set.
    if ((adminSClass.length() != 0) && (err.length() == 0))
    {
      if (ts.m_auth.getAccessToken(adminSClass, level) == null)
      {
        // The missing token is requested with state 7 and the method returns false, so the caller
        // skips its work until the token is held.
        ts.m_auth.addAccessToken(adminSClass, level);
        ts.m_state = 7;
      }
      else
        okContinue = true;
    }
    else if ((adminSClass.length() == 0) && (err.length() > 0))
      setEClassResults(2, null, ts, err, "");
    else if ((adminSClass.length() == 0) && (err.length() == 0))
      setEClassResults(1, null, ts, err, "");
    // True only when the token was already held, which lets the caller go on with the database
    // work.
    return okContinue;
  } // checkEClassAdminLevel

} // class nativeCmdAdmEClass

// eof (nativeCmdAdmEClass.java)
