package com.melrelix.agents.data.asys;

import com.melrelix.agents.control.asysAgentControl;
import com.melrelix.agents.data.asysAgentData;
import com.melrelix.agents.data.asysadmin.asysSecureClass;
import com.melrelix.agents.data.asysadmin.asysUsersGroups;
import com.melrelix.base.asysACL;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysPassword;
import com.melrelix.util.asysPlainCounter;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class implements most of the authorization code for the asys native authority agent.
 * This basically takes the authority tokens for transactions and performs that actual
 * work to authorize the transaction.
 */

public class nativeAuthSecurity
{
  /** Class constant to indicate return of allowed authority **/
  public static final int YESAUTH       =    0;
  /** Class constant to indicate return of failed authority **/
  public static final int NOAUTH        =    1;
  /** Class constant to indicate return of stop code **/
  public static final int STOPCHECK     =    2;

  // The parent object
  private nativeAuth        m_parent = null;
  // The name of the database pool to use
  private String            m_dbPool = "";
  // The user and group data
  private asysUsersGroups   m_userGroups;
  // The security classes data
  private asysSecureClass   m_secureClass;
  // Cached string used in flagging auth tokens as having been resolved
  private String            m_ourTag = "";
  // Password comparator
  private asysPassword      m_pswd = null;
  // Statistics
  private asysPlainCounter  m_stats;
  // Failed password attempt counters
  private Hashtable         m_pswdFailed = new Hashtable();
  // Number of failed password attempts allowed in period
  private int               m_pswdTries;
  // The number of seconds in the password validation period
  private int               m_pswdTime;
  // Control agent used to resolve external passwords
  private asysAgentControl  m_control = null;

  /**
   * Instance constructor
   * @param parent           The object that created this object
   * @param ourAuthId        The ID of the authorization agent this object is working inside of
   * @param dbPool           The name of the database pool commands to be run against
   * @param userGroups       The user/group data object
   * @param secureClass      The system-wide security class data object
   * @param pswd             A password comparator
   * @param stats            A counter for statistics
   * @param pswdTries        Number of failed password attempts allowed in period
   * @param pswdTime         The number of seconds in the password validation period
   */
  public nativeAuthSecurity(nativeAuth parent, String ourAuthId, String dbPool,
                            asysUsersGroups userGroups, asysSecureClass secureClass,
                            asysPassword pswd, asysPlainCounter stats,
                            int pswdTries, int pswdTime)
  {
    m_parent = parent;
    m_dbPool = dbPool;
    m_userGroups = userGroups;
    m_secureClass = secureClass;
    m_pswd = pswd;
    m_stats = stats;
    // The agent ID is wrapped in "$" so that one agent's tag cannot match as a substring of
    // another's inside m_authorization.
    m_ourTag = "$" + ourAuthId + "$";
    m_pswdTries = pswdTries;
    m_pswdTime = pswdTime;
  }

  /**
   * Performs an inline authorization of the important authority parts of a transaction
   * @param ts               The transactions state object to be updated
   */
  public void authorizeTrans(asysTransState ts)
  {
    int indx = 0;
    // Tokens are fetched by index until getToken returns null. indx is advanced at the end of
    // every pass, so each token is looked at once per call.
    for(asysTransState.authToken at=ts.m_auth.getToken(indx); at!=null; at=ts.m_auth.getToken(indx))
    {
      // See if this token has already been resolved
      int pos = at.m_authorization.indexOf(m_ourTag);
      // A token counts as resolved once m_ourTag has been appended. Running this again on the same
      // transaction skips tokens this agent has already approved.
      if (pos == -1)
      {
        // Unresolved - stat it and then try and resolve it
        m_stats.update("Total Checks", 1);
        // Check request type
        if (at.m_reqType == 1)
        {
          // A failed user check that left state 8 is counted as a failed validation. A pool wait
          // (state 2) is not counted, and processing carries on with later tokens.
          if (authorizeUser(ts))
            at.m_authorization += m_ourTag;
          else if (ts.m_state == 8)
          {
            m_stats.update("Failed User Validations", 1);
            return;
          }
        }
        else if (at.m_reqType == 3)
        {
          if (authorizeAccess(ts, at))
            at.m_authorization += m_ourTag;
          else if (ts.m_state == 8)
          {
            m_stats.update("Failed Authorizations", 1);
            // An access denial with state 8 stops processing the remaining tokens. A pool wait
            // falls through and the loop continues.
            return;
          }
        }
        else if (at.m_reqType == 2)
        {
          m_stats.update("Results Filtered", 1);
          // Filter, result and attribute tokens that do not resolve are never tagged. On a later
          // call they would run again.
          filterResult(ts, at.m_access, at);
        }
        else if (at.m_reqType == 4)
        {
          makeClassResultPriv(ts);
        }
        else if (at.m_reqType == 6)
        {
          makeUserResult(ts);
        }
        else if (at.m_reqType == 7)
        {
          makeGroupResult(ts);
        }
        else if (at.m_reqType == 5)
        {
          // When a class is missing, processing stops unless the state is 6.
          if (classExists(ts, at.m_class))
            at.m_authorization += m_ourTag;
          else if (ts.m_state != 6)
            return;
        }
        else if (at.m_reqType == 8)
        {
          if (getUserAttr(ts, at))
            at.m_authorization += m_ourTag;
        }
        else if (at.m_reqType == 9)
        {
          if (getGroupUserAttr(ts, at))
            at.m_authorization += m_ourTag;
        }
      }
      indx++;
    }
  }

  /**
   * Validates the user password and checks if we are allowed to perform the actual transaction
   * @param ts               The transactions state object
   * @return                 True if the user is valid to perform the transaction
   */
  private boolean authorizeUser(asysTransState ts)
  {
    Object con = ts.m_db.getCon(m_dbPool);
    StringBuffer err = new StringBuffer();
    boolean userOk = m_userGroups.getAttrInfo(con, err);
    // An empty error buffer together with a false return means the pool is unavailable, not that
    // the user is invalid. The state is set to 2 so the transaction can be retried once the pool
    // exists.
    if (!userOk && err.length() == 0)
    {
      // Database pool not ready ... String err flag is in a "" state
      ts.m_state = 2;
      ts.m_db.m_needPool = m_dbPool;
      return false;
    }
    if (!userOk)
    {
      // Some other error occurred
      ts.m_resRcode = 3;
      ts.m_resReason = 6601;
      ts.m_resDefMsg = "Error accessing the user or group tables (%1).";
      ts.m_resIns1 = ts.m_trans.m_user;
      ts.m_resIns2 = err.toString();
      ts.m_state = 8;
      return false;
    }

    // Check that the user record exists
    userOk = m_userGroups.userRecord(con, ts.m_trans.m_user, err);
    if (!userOk && err.length() == 0)
    {
      ts.m_state = 2;
      ts.m_db.m_needPool = m_dbPool;
    }
    else if (!userOk)
    {
      ts.m_resRcode = 3;
      ts.m_resReason = 6604;
      ts.m_resDefMsg = "The user %1 is not authorized by the authority manager - %2.";
      ts.m_resIns1 = ts.m_trans.m_user;
      ts.m_resIns2 = err.toString();
      ts.m_state = 8;
    }
    else
    {
    // The user exists. Validate the user password in the transaction
      StringBuffer val = new StringBuffer();
      m_userGroups.userAttr(con, ts.m_trans.m_user, "STATUS", "ENABLED", val);
      // Only the exact value DISABLED blocks the user. A missing attribute defaults to ENABLED.
      if (val.toString().equals("DISABLED"))
      {
      // User is ENABLED/DISABLED. Disabled user is denied
        ts.m_resRcode = 3;
        ts.m_resReason = 6604;
        ts.m_resDefMsg = "The user %1 is not authorized by the authority manager - %2.";
        ts.m_resIns1 = ts.m_trans.m_user;
        ts.m_resIns2 = "User Disabled";
        ts.m_state = 8;
        return false;
      }

      int pwRet = -1;
      // A password starting with "$$" is resolved through the control agent before it is compared.
      // Any other value, including null, goes straight to the comparator.
      if (ts.m_trans.m_pswd != null && ts.m_trans.m_pswd.startsWith("$$"))
      {
      // External password validation
        // Get original passwd from extpw
        String oriPswd = getExtPassword(ts.m_trans.m_pswd, err);
        // A null result or any error text rejects the login outright. The failure is not counted
        // towards lockout.
        if (oriPswd == null || err.length() >= 1)
        {
          ts.m_resRcode = 3;
          ts.m_resReason = 6604;
          ts.m_resDefMsg = "The user %1 is not authorized by the authority manager - %2.";
          ts.m_resIns1 = ts.m_trans.m_user;
          ts.m_resIns2 = "Invalid external passwd";
          ts.m_state = 8;
          return false;
        }

        pwRet = m_pswd.validate(ts.m_trans.m_user, oriPswd);
      }
      else
      {
      // Password validation from transaction data
        pwRet = m_pswd.validate(ts.m_trans.m_user, ts.m_trans.m_pswd);
      }

      // Determine if the validation failed or not
      if (pwRet != 0)
      {
        // Check return code
        if (pwRet == 105)
        {
        // Validation failed because user pwd does not equal transaction pwd. Check password
        // fail count & set status to disable is max # is reached
          if (m_pswdTries>0 && m_pswdTime>0)
          {
            pswdFail pwf = (pswdFail)m_pswdFailed.get(ts.m_trans.m_user);
            if (pwf != null)
            {
              if (pwf.addFail())
              {
                // Disabling needs a live connection. Without one, the transaction waits for the
                // pool, and this failure has already been counted in pwf.
                if (con == null)
                {
                  ts.m_state = 2;
                  ts.m_db.m_needPool = m_dbPool;
                  return false;
                }
                else
                {
                  pwRet = m_userGroups.addUserAttrImmediate(con, ts.m_trans.m_user, "STATUS", "DISABLED");
                  if (pwRet != 0)
                  {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6762;
                    ts.m_resDefMsg = "An internal error %1 occurred validating user password.";
                    ts.m_resIns1 = Integer.toString(pwRet);
                    ts.m_state = 8;
                    return false;
                  }
                }
                // The counter is dropped once the user has been disabled, so a later re-enable
                // starts from a fresh count.
                m_pswdFailed.remove(ts.m_trans.m_user);
              }
            }
            else
            {
              // The first failure only creates the counter. Disabling can start no earlier than
              // the next failure, once addFail reaches the limit.
              pwf = new pswdFail();
              m_pswdFailed.put(ts.m_trans.m_user, pwf);
            }
          } // fail count check

          // Setup transaction results object
          ts.m_resRcode = 3;
          ts.m_resReason = 6761;
          ts.m_resDefMsg = "The password for user %1 is not correct.";
          ts.m_resIns1 = ts.m_trans.m_user;
          ts.m_state = 8;
          userOk = false;
        } // return code check - password mismatch
        else
        {
          // Error occurred validating user password
          ts.m_resRcode = 3;
          ts.m_resReason = 6762;
          ts.m_resDefMsg = "An internal error %1 occurred validating user password. Exception Msg ( %2 )";
          ts.m_resIns1 = Integer.toString(pwRet);
          ts.m_resIns2 = m_pswd.getLastErrorMsg();
          ts.m_state = 8;
          userOk = false;
        }
      }
      else
      {
        // User passed validation
        ts.m_state = 6;
        // A successful login clears any partial failure count for this user.
        m_pswdFailed.remove(ts.m_trans.m_user);
      }
    } // user attributes check

    return userOk;
  }

  /**
   * The actual calls to validate authority that user associated with transaction
   * has the proper authority to perform the transaction request
   * @param ts               The transactions state
   * @param at               The authorization token to operate on
   * @return                 True if the authority is allowed
   */
  private boolean authorizeAccess(asysTransState ts, asysTransState.authToken at)
  {
    // The flag is cleared first so that every error path returns false.
    at.m_accessAuth = false;
    Object con = ts.m_db.getCon(m_dbPool);
    // Validate the user against the passed access required for this transaction
    Vector  grps = new Vector();
    int     ret = m_userGroups.groupMembers(con, ts.m_trans.m_user, grps);

    if (ret == asysUsersGroups.OK)
    {
      // Got the users groups
      // Determine what type of authorization check is needed
      if (at.m_acl == null)
        ret = hasAccess(con, ts, grps, at.m_class, at.m_access);
      else
        ret = hasAccess(ts.m_trans.m_user, grps, at.m_access, (asysACL)at.m_acl);
      if (ret == YESAUTH)
      {
        // Authorized
        at.m_accessAuth = true;
        ts.m_state = 6;
      }
      else if (ret == NOAUTH && !at.m_contNoAuth)
      {
        // Not authorized - create error result for client
        ts.m_resRcode = 3;
        ts.m_resIns1 = ts.m_trans.m_user;
        ts.m_state = 8;
        if (at.m_acl == null)
        {
          ts.m_resReason = 6605;
          ts.m_resDefMsg = "The user %1 does not have the required privilege in the authority manager (%2).";
          // USER_ANY and WFUSER_ANY are reported to the client as the matching _VIEW privilege.
          if (at.m_access.equals("USER_ANY"))
            ts.m_resIns2 = "Privilege " + "USER_VIEW" + " in security class " + at.m_class;
          else if (at.m_access.equals("WFUSER_ANY"))
            ts.m_resIns2 = "Privilege " + "WFUSER_VIEW" + " in security class " + at.m_class;
          else
            ts.m_resIns2 = "Privilege " + at.m_access + " in security class " + at.m_class;
        }
        else
        {
          ts.m_resReason = 6606;
          ts.m_resDefMsg = "The user %1 does not have the required privilege (%2) on this item.";
          if (at.m_access.equals("USER_ANY"))
            ts.m_resIns2 = "USER_VIEW";
          else
            ts.m_resIns2 = at.m_access;
        }
      }
      else if (ret == NOAUTH && at.m_contNoAuth)
      {
        // Continue without auth
         ts.m_state = 6;
      }
    }

    // An error occurred reading the groups
    else if (ret == asysUsersGroups.NEEDCON)
    {
      // The DB pool is not currently available
      ts.m_db.m_needPool = m_dbPool;
      ts.m_state = 2;
    }
    else
    {
      // Some other error occurred
      ts.m_resRcode = 3;
      ts.m_resReason = 6601;
      ts.m_resDefMsg = "Error accessing the user or group tables (%1).";
      ts.m_resIns1 = m_userGroups.m_lastError;
      ts.m_state = 8;
    }

    return at.m_accessAuth;
  }

  /**
   * Filter the result data for admins who can view some of the row/columns, but not others
   * @param ts               The currect transactions state object
   * @param access           The type of access needed to view the result data
   * @param at               The authorization token to work on
   */
  private void filterResult(asysTransState ts, String access, asysTransState.authToken at)
  {
    asysParmResult res = (asysParmResult)ts.m_resData;

    Object con = ts.m_db.getCon(m_dbPool);
    // Validate the user against the passed access required for this transaction
    Vector  grps = new Vector();
    int     ret = m_userGroups.groupMembers(con, ts.m_trans.m_user, grps);

    // Handle the return from the groups call
    if (ret == asysUsersGroups.DBERROR)
    {
      ts.m_resRcode = 3;
      ts.m_resReason = 6601;
      ts.m_resDefMsg = "Error accessing the user or group tables (%1).";
      ts.m_resIns1 = m_userGroups.m_lastError;
      ts.m_state = 8;
      return;
    }
    else if (ret == asysUsersGroups.NEEDCON)
    {
      ts.m_db.m_needPool = m_dbPool;
      ts.m_state = 2;
      return;
    }

    // Determine what columns can be removed from the results
    asysParmVector pv = res.getColumnClass();
    // Each entry is 1 if the column must be removed and 0 if it is kept. The indices match pv as
    // it was before any removal.
    int[] dropCols = new int[pv.count()];
    for(int i=0; i<pv.count(); ++i)
    {
      String dClass = pv.get(i);
      // Columns with an empty class need no check and are always kept.
      if (!dClass.equals(""))
      {
        // We need to validate this column
        ret = hasAccess(con, ts, grps, dClass, access);
        if (ret == YESAUTH)
          dropCols[i] = 0;
        else if (ret == NOAUTH)
          dropCols[i] = 1;
        else
          // Error occurred reading the auth info - ts auth object will have been updated as required
          return;
      }
      else
      {
        // No security class for this item - user can access the item
        dropCols[i] = 0;
      }
    }

    // Delete the columns we found
    asysParmVector pv2 = res.getColumnList();
    int count = pv.count();
    int delSoFar = 0;
    for(int i=0; i<count; ++i)
    {
      if (dropCols[i] == 1)
      {
        // Every earlier removal shifts the later elements left by one, so the original index is
        // offset by delSoFar. Example: if columns 1 and 3 are dropped, column 3 is removed at
        // index 2.
        pv.remove(i-delSoFar);
        pv2.remove(i-delSoFar);
        // The same column is removed from every row to keep the rows aligned with the column list.
        for(int j=0; j<res.count(); ++j)
        {
          asysParmVector temp = res.get(j);
          temp.remove(i-delSoFar);
        }
        ++delSoFar;
      }
    }

    // Determine what rows can be removed from the results
    int[] dropRows = new int[res.count()];
    for(int i=0; i<res.count(); ++i)
    {
      asysParmVector temp = res.get(i);
      // Element 1 of each row holds that row's security class. Element 0 is the key used to look
      // up its ACL in at.m_acl.
      String dClass = temp.get(1);
      if (!dClass.equals(""))
      {
        if (dClass.equals("ACL"))
        {
          // The real column class is the ACL - get it
          Hashtable acls = (Hashtable)at.m_acl;
          asysACL acl = null;
          if (acls != null)
          {
            // at.m_acl is used as a Hashtable keyed by the row's first element.
            acl = (asysACL)acls.get(temp.get(0));
          }
          if (acl != null)
          {
            // We found the acl - see if it can be accessed
            ret = hasAccess(ts.m_trans.m_user, grps, access, acl);
          }
          else
          {
            // We didn't find the ACL - this should never happen
            ret = YESAUTH;
          }
        }
        else if (dClass.equals("$ACL$"))
        {
          // ACL returns have a specific class string. At the client it is an $ACL$. Fix it.
          temp.replace(1, "ACL");
          // The user created the ACL - hence this User can see the ACL
          ret = YESAUTH;
        }
        else
        {
          // We need to validate this row
          ret = hasAccess(con, ts, grps, dClass, access);
        }

        if (ret == YESAUTH)
          dropRows[i] = 0;
        else if (ret == NOAUTH)
          dropRows[i] = 1;
        else
          // Error occurred reading the auth info - ts auth object will have been updated as required
          return;
      }
      else
      {
        // No security class for this item - user can access the item
        dropRows[i] = 0;
      }
    }

    // Delete the rows we found
    count = res.count();
    delSoFar = 0;
    for(int i=0; i<count; ++i)
    {
      if (dropRows[i] == 1)
      {
        // Rows are removed with the same index offset used for the columns.
        res.remove(i-delSoFar);
        ++delSoFar;
      }
    }

    // State 8 is set once filtering finishes.
    ts.m_state = 8;
  }

  /**
   * Check to see if the user that passed in the request has the proper permissions
   * to perform the action they are doing
   * @param con              The DB connection to use
   * @param ts               The currect transactions state object
   * @param userGrps         The list of groups the user belongs to
   * @param dClass           The type of security class the request needs access to
   * @param access           The type of access needed to view the result data
   * @return                 An integer indication if the user is authorized or not
   *                         True-user OK, False-not OK,  Stop-stop all processing of this result data
   */
  private int hasAccess(Object con, asysTransState ts, Vector userGrps, String dClass, String access)
  {
    // Check for ordinary user creating an ACL
    if (dClass.equals("ACL") && access.equals("USER_CREATE"))
      // Not an admin user (no SUPER group) creating an ACL
      return YESAUTH;

    // Real attribute item, check the user is in a group that can access the item
    int funcRet = NOAUTH;
    // hasAuthority returns 2 for allowed, 1 for denied and 3 when the pool is unavailable. Any
    // other value is treated as an error.
    int ret = m_secureClass.hasAuthority(con, dClass, userGrps, access);
    if (ret == asysSecureClass.YESAUTH)
    // Successfully validated
      funcRet = YESAUTH;
    else if (ret == asysSecureClass.NOAUTH)
    // The user does not have authority to access the transaction
      funcRet = NOAUTH;
    else if (ret == asysSecureClass.NEEDCON)
    {
    // DB pool which stores the security class data not available
      ts.m_db.m_needPool = m_dbPool;
      ts.m_state = 2;
      // STOPCHECK tells callers that ts has already been updated and they should stop.
      funcRet = STOPCHECK;
    }
    else
    {
    // Unknown error occurred
      ts.m_resRcode = 3;
      ts.m_resReason = 6602;
      ts.m_resDefMsg = "Error accessing the security class tables (%1).";
      ts.m_resIns1 = m_secureClass.m_lastError;
      ts.m_state = 8;
      funcRet = STOPCHECK;
    }
    return funcRet;

  }

  /**
   * Check is the user has authority to perform the requested action
   * @param user             The user identifier who is sending the request
   * @param userGrps         The list of groups the user belongs to
   * @param access           The type of access needed to view the result data
   * @param acl              The ACL to validate the user against
   * @return                 True-user OK, False-not OK,  Stop-stop all processing of this result data
   */
  private int hasAccess(String user, Vector userGrps, String access, asysACL acl)
  {
    // USER_CREATE is allowed before any ACL or group check.
    if (access.equals("USER_CREATE"))
      // Not an admin user (no SUPER group) creating an ACL
      return YESAUTH;

    // Check for super group
    for(int i=0; i<userGrps.size(); ++i)
    {
      String grp = (String)userGrps.elementAt(i);
      if (grp.equals("SUPER"))
        return YESAUTH;
    }

    // Check user against ACL
    if (acl.userHasPriv(user, access))
      return YESAUTH;

    // Check groups against ACL
    if (acl.grpsHavePriv(userGrps,access))
      return YESAUTH;

    return NOAUTH;
  }

  /**
   * Create the result data to send to the requester. Basically a list of all security classes
   * @param ts               The currect transactions state object
   * @param access           The type of access needed to view the result data
   */
  private void makeClassResult(asysTransState ts, String access)
  {
    // Create a DB connection
    Object con = ts.m_db.getCon(m_dbPool);
    // Додаємо до результатів всі класи
    asysParmResult res = new asysParmResult();
    int ret = m_secureClass.sclassResults(con, res);
    if (ret == asysSecureClass.NEEDCON)
    {
      // No DB pool currently available
      ts.m_state = 2;
      ts.m_db.m_needPool = m_dbPool;
    }
    else if (ret == asysSecureClass.DBERROR)
    {
      // Unknown error occurred
      ts.m_resRcode = 3;
      ts.m_resReason = 6602;
      ts.m_resDefMsg = "Error accessing the security class tables (%1).";
      ts.m_resIns1 = m_secureClass.m_lastError;
      ts.m_state = 8;
    }
    else
    // Processing is OK - filter the results to remove any data the user does not have authority to see
    {
      ts.m_resData = res;
      // The raw class list is attached, and a filter token is queued so a later pass removes the
      // classes this user may not see.
      ts.m_auth.addFilterResToken(access);
      ts.m_state = 7;
    }
  }

  /**
 * Determines if a security class exists to validate a transaction access against
 * @param ts               The transactions packet that needs to be validated
 * @param sclass           The security class to be validated
 * @return                 True if the security class is OK
 */
  private boolean classExists(asysTransState ts, String sclass)
  {
    boolean ret = false;
    Object con = ts.m_db.getCon(m_dbPool);
    StringBuffer err = new StringBuffer();
    String asclass = m_secureClass.getAdminSClass(con, sclass, err);
    // An empty class name with no error text means the pool is not ready. Any error text is
    // reported as a table error.
    if (asclass.equals("") && err.length() == 0)
    // DB pool not ready to be used currently
    {
      ts.m_state = 2;
      ts.m_db.m_needPool = m_dbPool;
    }
    else if (err.length() > 0)
    // Some other error occurred
    {
      ts.m_resRcode = 3;
      ts.m_resReason = 6602;
      ts.m_resDefMsg = "Error accessing the security class tables (%1).";
      ts.m_resIns1 = err.toString();
      ts.m_state = 8;
    }
    else
    {
      ret = true;
      ts.m_state = 6;
    }
    return ret;
  }

  /**
   * Create the result data to send to the requester assuming the user has authorization
   * Essentially update the ts state object so that the result data is sent to the client
   * @param ts               The currect transactions state object
   */
  public void makeClassResultPriv(asysTransState ts)
  {
    // DB connection
    Object con = ts.m_db.getCon(m_dbPool);

    // Validate the user against the passed access required for this transaction
    Vector  grps = new Vector();
    int     ret = m_userGroups.groupMembers(con, ts.m_trans.m_user, grps);

    // Handle the return from the groups call
    if (ret == asysUsersGroups.OK)
    {
      // Get def priv needed to include the class in the result set
      asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
      String priv = p.getValue("priv");
      // If the request does not supply priv, a missing or empty value defaults to ADMIN_*. A
      // missing include defaults to "".
      if (priv == null || priv.equals(""))
        priv = "ADMIN_*";
      String include = p.getValue("include");
      if (include == null)
        include = "";

      // Add all security classes aclmngr can admin to the results, return if acl returned or not
      asysParmResult res = new asysParmResult();
      ret = m_secureClass.sclassResults(con, res, grps, priv, include);
      if (ret == asysSecureClass.NEEDCON)
      {
        // The DB pool is not currently available
        ts.m_state = 2;
        ts.m_db.m_needPool = m_dbPool;
      }
      else if (ret == asysSecureClass.DBERROR)
      {
        // An unknown error occurred
        ts.m_resRcode = 3;
        ts.m_resReason = 6602;
        ts.m_resDefMsg = "Error accessing the security class tables (%1).";
        ts.m_resIns1 = m_secureClass.m_lastError;
        ts.m_state = 8;
      }
      else
      {
        ts.m_resData = res;
        ts.m_state = 8;
      }
    }
    else if (ret == asysUsersGroups.NEEDCON)
    {
      ts.m_db.m_needPool = m_dbPool;
      ts.m_state = 2;
    }
    else
    {
      // Некоторіе errors
      ts.m_resRcode = 3;
      ts.m_resReason = 6601;
      ts.m_resDefMsg = "Error accessing the user or group tables (%1).";
      ts.m_resIns1 = m_userGroups.m_lastError;
      ts.m_state = 8;
    }
  }

  /**
   * Create a list of users for the administration utility to display
   * @param ts               The currect transactions state object
   */
  public void makeUserResult(asysTransState ts)
  {
    // Create DB connection
    Object con = ts.m_db.getCon(m_dbPool);
    asysParmResult res = new asysParmResult();
    int ret = m_userGroups.userResults(con, res);
    if (ret == asysUsersGroups.OK)
    {
      ts.m_resData = res;
      ts.m_state = 8;
    }
    else if (ret == asysUsersGroups.NEEDCON)
    {
      // Specified DB pool for communications gone or not available
      ts.m_db.m_needPool = m_dbPool;
      ts.m_state = 2;
    }
    else
    {
      // Unknown error occurred
      ts.m_resRcode = 3;
      ts.m_resReason = 6601;
      ts.m_resDefMsg = "Error accessing the user or group tables (%1).";
      ts.m_resIns1 = m_userGroups.m_lastError;
      ts.m_state = 8;
    }
  }

  /**
   * Create a list of groups for the administration utility to display
   * @param ts               The currect transactions state object
   */
  public void makeGroupResult(asysTransState ts)
  {
    // Create DB connection
    Object con = ts.m_db.getCon(m_dbPool);
    asysParmResult res = new asysParmResult();
    int ret = m_userGroups.groupResults(con, res);
    if (ret == asysUsersGroups.OK)
    {
      ts.m_resData = res;
      ts.m_state = 8;
    }
    else if (ret == asysUsersGroups.NEEDCON)
    {
      // Specified DB pool not available for use
      ts.m_db.m_needPool = m_dbPool;
      ts.m_state = 2;
    }
    else
    {
      // Unknown error occurred
      ts.m_resRcode = 3;
      ts.m_resReason = 6601;
      ts.m_resDefMsg = "Error accessing the user or group tables (%1).";
      ts.m_resIns1 = m_userGroups.m_lastError;
      ts.m_state = 8;
    }
  }

  /**
   * Get the value of a user attribute
   * @param ts               The currect transactions state object
   * @param at               The authorization token to work on
   * @return                 True if the authority is allowed
   */
  public boolean getUserAttr(asysTransState ts, asysTransState.authToken at)
  {
    // Create DB connection
    Object con = ts.m_db.getCon(m_dbPool);
    // Actual result
    asysParmResult res = new asysParmResult();
    // Value of the user attribute we will get
    StringBuffer val = new StringBuffer();
    // Try to get tha user attribute value
    int ret = m_userGroups.userAttr(con, at.m_class, at.m_access, "", val);
    if (ret == asysUsersGroups.OK)
    {
      at.m_attr = val.toString();
      ts.m_state = 6;
      return true;
    }
    else if (ret == asysUsersGroups.NEEDCON)
    {
      // Req DB pool not available for use
      ts.m_db.m_needPool = m_dbPool;
      ts.m_state = 2;
      return false;
    }
    else
    {
      // Some other error occurred
      ts.m_resRcode = 3;
      ts.m_resReason = 6601;
      ts.m_resDefMsg = "Error accessing the user or group tables (%1).";
      ts.m_resIns1 = m_userGroups.m_lastError;
      ts.m_state = 8;
      return false;
    }
  }

  /**
   * Get a vector of user values from a specific attribute of all users in a group
   * @param ts               The currect transactions state object
   * @param at               The authorization token to work on
   * @return                 True if the authority is allowed
   */
  public boolean getGroupUserAttr(asysTransState ts, asysTransState.authToken at)
  {
    // Create DB connection
    Object con = ts.m_db.getCon(m_dbPool);
   // Members of the group
    Vector users = new Vector();
    // Get the members of the group
    int ret = m_userGroups.userMemberVector(con, users, at.m_class); //m_class used to store the group name in asysTransState.authToken
    if (ret == asysUsersGroups.OK)
    {
      // Got list of members - build list of attribute values
      Vector attrs = new Vector();
      for(int i=0; i<users.size(); ++i)
      {
        String userId = (String)users.elementAt(i);
        StringBuffer val = new StringBuffer();
        // The return code is ignored here, so a failed lookup adds whatever val holds for that
        // user. Each attrs entry stays in the same order as users.
        m_userGroups.userAttr(con, userId, at.m_access, "", val);
        attrs.addElement(val.toString());
      }
      at.m_attr = attrs;
      ts.m_state = 6;
      return true;
    }
    else if (ret == asysUsersGroups.NEEDCON)
    {
      // Req DB pool not available for use
      ts.m_db.m_needPool = m_dbPool;
      ts.m_state = 2;
      return false;
    }
    else
    {
      // Some other error occurred
      ts.m_resRcode = 3;
      ts.m_resReason = 6601;
      ts.m_resDefMsg = "Error accessing the user or group tables (%1).";
      ts.m_resIns1 = m_userGroups.m_lastError;
      ts.m_state = 8;
      return false;
    }
  }

  /**
   * Tracks failed password attempts for one user inside a sliding window of m_pswdTime seconds. An
   * entry starts at count 1 because it is only created on a first failure.
   */
  private class pswdFail
  {
    public int  m_failCount = 1;
    public long m_failStart = asysAgentData.getCurrentTimeMillis();

    public pswdFail()
    {
    }

    public boolean addFail()
    {
      long now = asysAgentData.getCurrentTimeMillis();
      // A gap longer than m_pswdTime seconds since the first failure starts a new window. The
      // count is reset to 0 so the increment below makes this failure number 1.
      if (now - m_failStart > m_pswdTime*1000L)
      {
        m_failCount = 0;
        m_failStart = asysAgentData.getCurrentTimeMillis();
      }
      ++m_failCount;
      // More than m_pswdTries failures always triggers a disable. Exactly m_pswdTries triggers it
      // only while still inside the window. Example: with tries 3 and time 60, a third failure 30
      // s after the first returns true.
      if (m_failCount > m_pswdTries)
        return true;
      else if (m_failCount == m_pswdTries)
        if (asysAgentData.getCurrentTimeMillis()-m_failStart < m_pswdTime*1000L)
          return true;
      return false;
    }
  }

  private String getExtPassword(String encPswd, StringBuffer err)
  {
    if (m_control == null)
    {
      // The control agent is looked up once and cached in m_control for later calls.
      m_control = (asysAgentControl)m_parent.m_kernal.m_shell.m_localAgents.get("CONTROL");
    }
    return m_control.getExtPassword(encPswd, err);
  }
}
