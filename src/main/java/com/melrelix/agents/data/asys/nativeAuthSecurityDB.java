package com.melrelix.agents.data.asys;

import com.melrelix.agents.control.asysAgentControl;
import com.melrelix.agents.data.asysAgentData;
import com.melrelix.agents.data.asysadmin.asysSecureClass;
import com.melrelix.agents.data.asysadmin.asysUsersGroupsDB;
import com.melrelix.base.asysACL;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysPasswordDB;
import com.melrelix.util.asysPlainCounter;

import java.util.Hashtable;
import java.util.Vector;

/**
* This class services the authorization process for the
* nativeAuthDB. This is really just a layer on top of two
* other objects - one retrieving UserGroup data,
* the other retrieving SecureClass data.
*
*/
public class nativeAuthSecurityDB
{
  /**
  This is the one reference back to the data
  agent that owns us.
  **/
  private nativeAuthDB m_parent = null;

  /**
  This is the pool name we use to do our
  SQL calls.
  **/
  private String m_dbPool = "";

  /**
  This is a reference to the classes that manage
  users and groups and record info about those
  database objects.
  **/
  private asysUsersGroupsDB m_userGroups;

  /**
  This is a reference to the classes that manage
  security classes and record info about those
  database objects.
  **/
  private asysSecureClass m_secureClass;

  /**
  This is the tag we add to the authorization
  string on authTokens that we process.
  **/
  private String m_ourTag = "";

  /**
  This is a reference to an asysPasswordDB object.
  **/
  private asysPasswordDB m_pswd = null;

  /**
  A stats collector we update..
  **/
  private asysPlainCounter m_stats;

  /**
  This hashtable is used to keep track of users
  whose passwords failed and that may be in
  consecutive failure mode. No locking is done.
  **/
  private Hashtable m_pswdFailed = new Hashtable();

  /**
  Consecutive failures allowed in m_pswdTime seconds
  before the user is disabled.
  **/
  private int m_pswdTries;
  private int m_pswdTime;

  /**
  This is a hook to the local agentControl, which
  has a hook into the external password routine.
  **/
  private asysAgentControl m_control = null;

  /**
   * Return codes for authorization checks.
   */
  public static final int YESAUTH = 0;
  public static final int NOAUTH = 1;
  public static final int STOPCHECK = 2;


  /**
   * pswdTries or pswdTime of 0 or less turns off the consecutive-failure lockout.
   */
  public nativeAuthSecurityDB(
    nativeAuthDB parent,
    String ourAuthId,
    String dbPool,
    asysUsersGroupsDB userGroups,
    asysSecureClass secureClass,
    asysPasswordDB pswd,
    asysPlainCounter stats,
    int pswdTries,
    int pswdTime )
  {
    m_parent = parent;
    m_dbPool = dbPool;
    m_userGroups = userGroups;
    m_secureClass = secureClass;
    m_pswd = pswd;
    m_stats = stats;
    // The tag wraps the auth id in '$' signs and is appended to each token this object has
    // processed.
    m_ourTag = "$" + ourAuthId + "$";
    m_pswdTries = pswdTries;
    m_pswdTime = pswdTime;
  }

  /**
  This routine is the main authorize routine, which walks
  the authToken vector and calls helper routines for the
  different types of authorization requests we must deal with.
  **/
  public void authorizeTrans( asysTransState ts )
  {
    int indx = 0;

    asysTransState.authToken at = ts.m_auth.getToken( indx );
    while (at != null)
    {
      // A token already carrying our tag was handled on an earlier pass, so it is skipped; this
      // lets authorizeTrans be called again on the same transaction.
      int pos = at.m_authorization.indexOf(m_ourTag);
      if ( pos == -1 )
      {
        m_stats.update("Total Checks",1);

        if ( at.m_reqType == 1 )
        {
          // Validate user
          if ( authorizeUser(ts) )
            at.m_authorization += m_ourTag;
          else
          {
            // The counter is bumped only for a final failure (state 8), not when the call is
            // waiting on a connection; a final failure stops the walk.
            if ( ts.m_state == 8 )
            {
              m_stats.update("Failed User Validations",1);
              return;
            }
          }
        }
        else
        if ( at.m_reqType == 3 )
        {
          // Check specific security class access
          if ( authorizeAccess(ts,at) )
            at.m_authorization += m_ourTag;
          else
          {
            // A final access failure stops the walk, so later tokens are not processed for this
            // pass.
            if ( ts.m_state == 8 )
            {
              m_stats.update("Failed Authorizations",1);
              return;
            }
          }
        }
        else
        if ( at.m_reqType == 2 )
        {
          // Filter results based on privs
          m_stats.update("Results Filtered",1);

          // Filter access as specified in the filter
          // since we now have the results, we can finally
          // do it.
          filterResult(ts,at.m_access,at);
        }
        else
        if ( at.m_reqType == 4 )
        {
          // Get the classes this user has the
          // requested privs to
          makeClassResultPriv(ts);
        }
        else
        if ( at.m_reqType == 6 )
        {
          // Get all the users
          makeUserResult(ts);
        }
        else
        if ( at.m_reqType == 7 )
        {
          // Get all the groups
          makeGroupResult(ts);
        }
        else
        if ( at.m_reqType == 5 )
        {
          // Any outcome other than state 6 (waiting on a pool or an error) ends the walk; an
          // existing class gets our tag.
          if ( classExists(ts,at.m_class) )
            at.m_authorization += m_ourTag;
          else
          if ( ts.m_state != 6 )
          {
            return;
          }
        }
        else
        if ( at.m_reqType == 8 )
        {
          // Get one user attribute
          if ( getUserAttr(ts,at) )
            at.m_authorization += m_ourTag;
        }
        else
        if ( at.m_reqType == 9 )
        {
          // Get one attribute for every user in a group
          if ( getGroupUserAttr(ts,at) )
            at.m_authorization += m_ourTag;
        }
      }
      // Tokens can be appended while walking, such as the filter token added by makeClassResult,
      // so the next token is fetched by index on each loop.
      indx++;

      at = ts.m_auth.getToken( indx );
    }

  }

  /**
  This routine validates the user's credentials. This includes
  validating the user exists and is enabled, checking the
  password, and disabling the user after too many consecutive
  password failures.
  **/
  private boolean authorizeUser( asysTransState ts )
  {
    Object con = ts.m_db.getCon( m_dbPool );
    StringBuffer err = new StringBuffer();
    boolean userOk = true;

    // Prep
    userOk = m_userGroups.getAttrInfo(con ,err);
    // An empty err with a false result marks a connection problem (state 2, waiting for the pool)
    // rather than a table error; the same convention is used after userRecord.
    if ( userOk == false && err.length() == 0 )
    {
      // con error
      ts.m_state = 2;
      ts.m_db.m_needPool = m_dbPool;
      return false;
    }
    else
    if ( userOk == false )
    {
      // table error
      ts.m_resRcode = 3;
      ts.m_resReason = 6601;
      ts.m_resDefMsg = "Error accessing the user or group tables (%1).";
      ts.m_resIns1 = ts.m_trans.m_user;
      ts.m_resIns2 = err.toString();
      ts.m_state = 8;
      return false;
    }

    // Retrieve user

    userOk = m_userGroups.userRecord(
      con ,
      ts.m_trans.m_user ,
      err);
    // Unlike the prep step, this branch does not return; it falls through to return userOk, which
    // is false.
    if ( userOk == false && err.length() == 0 )
    {
      // db connect error
      ts.m_state = 2;
      ts.m_db.m_needPool = m_dbPool;
    }
    else
    if ( userOk == false )
    {
      // ... not authorized
      ts.m_resRcode = 3;
      ts.m_resReason = 6604;
      ts.m_resDefMsg = "The user %1 is not authorized by the authority manager - %2.";
      ts.m_resIns1 = ts.m_trans.m_user;
      ts.m_resIns2 = err.toString();
      ts.m_state = 8;
    }
    else
    {
      // Validate STATUS
      StringBuffer val = new StringBuffer();
      m_userGroups.userAttr(
        con,
        ts.m_trans.m_user,
        "STATUS",
        "ENABLED",
        val);
      // Assume if it fails the user is ok.
      if ( val.toString().equals("DISABLED") )
      {
        // ... not authorized (disabled)
        ts.m_resRcode = 3;
        ts.m_resReason = 6604;
        ts.m_resDefMsg = "The user %1 is not authorized by the authority manager - %2.";
        ts.m_resIns1 = ts.m_trans.m_user;
        ts.m_resIns2 = "User Disabled";
        ts.m_state = 8;
        return false;
      }

      // validate pswd

      // Check for external passwd format
      //
      //    $$<ENCRYPTED_EXTERNAL_PASSWD>
      //
      // that needs to be decrypted as the
      // local one is invalid.
      //
      int pwRet = -1;
      // A password starting with "$$" is decrypted through the control agent before validation;
      // any text in err counts as failure even if a value was returned.
      if (    ts.m_trans.m_pswd != null &&
              ts.m_trans.m_pswd.startsWith( "$$" ) )
      {
        String oriPswd = getExtPassword( ts.m_trans.m_pswd ,err );
        if (    oriPswd == null ||
                err.length() >= 1 )
        {
          // Can't decrypt pswd
          ts.m_resRcode = 3;
          ts.m_resReason = 6604;
          ts.m_resDefMsg = "The user %1 is not authorized by the authority manager - %2.";
          ts.m_resIns1 = ts.m_trans.m_user;
          ts.m_resIns2 = "Invalid external passwd";
          ts.m_state = 8;
          return false;
        }
        pwRet = m_userGroups.validate(
          ts.m_trans.m_user,
          oriPswd);
      }
      else
      {
        pwRet = m_userGroups.validate( ts.m_trans.m_user, ts.m_trans.m_pswd);
      }

      if ( pwRet != 0 )
      {
        // 105 is handled as a wrong password and feeds the lockout count; every other non-zero
        // code is reported as an internal error with that code and does not count toward lockout.
        if (pwRet == 105 )
        {
          pswdFail pwf = null;
          // See if they are getting bad pswds quick
          if ( m_pswdTries > 0 && m_pswdTime > 0 )
          {
            // Entries are only added or removed here, on a wrong password (105), when the user is
            // disabled, or on a successful check; the table is not locked, so concurrent calls for
            // one user can miss or double count a failure.
            pwf = (pswdFail) m_pswdFailed.get(ts.m_trans.m_user);
            if (pwf != null)
            {
              // Add failure
              if ( pwf.addFail() == true )
              {
                // Too many failures in the window,
                // disable this user
                if (con == null)
                {
                  ts.m_state = 2;
                  ts.m_db.m_needPool = m_dbPool;
                  return false;
                }
                pwRet = m_userGroups.addUserAttrImmediate(
                  con,
                  ts.m_trans.m_user,
                  "STATUS",
                  "DISABLED");
                if (pwRet != 0)
                {
                  ts.m_resRcode = 3;
                  ts.m_resReason = 6762;
                  ts.m_resDefMsg = "An internal error %1 occurred validating user password.";
                  ts.m_resIns1 = Integer.toString(pwRet);
                  ts.m_state = 8;
                  return false;
                }
                // Dropping the entry after disabling means a later re-enable starts a fresh count.
                m_pswdFailed.remove(ts.m_trans.m_user);
              }
            }
            else
            {
              // A first failure only records the entry; it can never disable the user by itself.
              pwf = new pswdFail();
              m_pswdFailed.put(ts.m_trans.m_user,pwf);
            }
          }

          ts.m_resRcode = 3;
          ts.m_resReason = 6761;
          ts.m_resDefMsg = "The password for user %1 is not correct.";
          ts.m_resIns1 = ts.m_trans.m_user;
          ts.m_state = 8;
          userOk = false;
        }
        else
        {
          ts.m_resRcode = 3;
          ts.m_resReason = 6762;
          ts.m_resDefMsg = "An internal error %1 occurred validating user password.";
          ts.m_resIns1 = Integer.toString(pwRet);
          ts.m_state = 8;
          userOk = false;
        }
      }
      else
      {
        ts.m_state = 6;
        // Clear any consecutive failures
        m_pswdFailed.remove(ts.m_trans.m_user);
      }
    }

    return userOk;
  }

  /**
  This routine processes an authorize request for a user
  to access a security class.
  **/
  private boolean authorizeAccess( asysTransState ts,  asysTransState.authToken at )
  {
    int ret = 0;
    Object con = null;
    at.m_accessAuth = false;

    // Get connection
    con = ts.m_db.getCon( m_dbPool );

    // Setup user's groups..
    Vector grps = new Vector();
    ret = m_userGroups.groupMembers( con, ts.m_trans.m_user, grps );
    if (ret == asysUsersGroupsDB.OK )
    {
      // With no ACL the security class tables decide; with an ACL the check is done in memory
      // against the user and groups.
      if (at.m_acl == null)
        ret = hasAccess(con,ts,grps,at.m_class,at.m_access);
      else
        ret = hasAccess(ts.m_trans.m_user,grps,at.m_access,(asysACL)at.m_acl);

      if ( ret == YESAUTH )
      {
        at.m_accessAuth = true;
        ts.m_state = 6;
      }
      else
      if (    ret == NOAUTH &&
              at.m_contNoAuth == false )
      {
          ts.m_resRcode = 3;
          ts.m_resIns1 = ts.m_trans.m_user;
          ts.m_state = 8;

          if ( at.m_acl == null )
          {
            ts.m_resReason = 6605;
            ts.m_resDefMsg = "The user %1 does not have the required privilege in the authority manager (%2).";

            // The ..._ANY privileges are shown to the user as the matching ..._VIEW privilege in
            // the message.
            if ( at.m_access.equals("USER_ANY") == true )
              ts.m_resIns2 = "Privilege " + "USER_VIEW" +
                " in security class " + at.m_class;
            else
            if ( at.m_access.equals("WFUSER_ANY") == true )
              ts.m_resIns2 = "Privilege " + "WFUSER_VIEW" +
                " in security class " + at.m_class;
            else
              ts.m_resIns2 = "Privilege " + at.m_access +
                " in security class " + at.m_class;
          }
          else
          {
            ts.m_resReason = 6606;
            ts.m_resDefMsg = "The user %1 does not have the required privilege (%2) on this item.";

            if ( at.m_access.equals("USER_ANY") == true )
              ts.m_resIns2 = "USER_VIEW";
            else
              ts.m_resIns2 = at.m_access;
          }
        }
        else
        if (    ret == NOAUTH &&
                at.m_contNoAuth )
        {
          // The caller handles the missing authorization itself
          ts.m_state = 6;
        }
    }
    else
    if ( ret == asysUsersGroupsDB.NEEDCON )
    {
      ts.m_db.m_needPool = m_dbPool;
      ts.m_state = 2;
    }
    else
    {
      ts.m_resRcode = 3;
      ts.m_resReason = 6601;
      ts.m_resDefMsg = "Error accessing the user or group tables (%1).";
      ts.m_resIns1 = m_userGroups.m_lastError;
      ts.m_state = 8;
    }

    return at.m_accessAuth;
  }


  /**
  This routine processes an authorize request for a user
  filtering results. The access info driving this is in
  the result (where each row or column has an associated
  security class).
  **/
  private void filterResult( asysTransState ts,  String access, asysTransState.authToken at )
  {
    asysParmVector pv2 = null;
    int          ret = 0;
    asysParmResult   res = (asysParmResult) ts.m_resData;
    Object   con = null;

    // Get connection
    con = ts.m_db.getCon( m_dbPool );

    // Setup user's groups..
    Vector grps = new Vector();
    ret = m_userGroups.groupMembers( con, ts.m_trans.m_user, grps );
    if (ret == asysUsersGroupsDB.DBERROR)
    {
      ts.m_resRcode = 3;
      ts.m_resReason = 6601;
      ts.m_resDefMsg = "Error accessing the user or group tables (%1).";
      ts.m_resIns1 = m_userGroups.m_lastError;
      ts.m_state = 8;
      return;
    }
    else
    if (ret == asysUsersGroupsDB.NEEDCON)
    {
      ts.m_db.m_needPool = m_dbPool;
      ts.m_state = 2;
      return;
    }

    // PHASE 1 - Filter columns..

    // Using the class that specifies each
    // column, find which columns to remove
    // (not accessible)
    asysParmVector pv = res.getColumnClass();
    // One flag per column: 1 drops it, 0 keeps it; columns with an empty class are always kept.
    int dropCols[] = new int[pv.count()];
    for (int i = 0; i < pv.count(); i++)
    {
      String dClass = pv.get(i);

      if (    dClass.equals("") == false )
      {
        ret = hasAccess(con,ts,grps,dClass,access);
        if ( ret == YESAUTH )
          dropCols[i] = 0; // Keep
        else
        if ( ret == NOAUTH )
          dropCols[i] = 1; // Drop
        else
          return; // Error processed in the hasAccess call, just return
      }
      else
        dropCols[i] = 0; // Keep
    }

    // Remove the columns
    pv2 = res.getColumnList();
    int count = pv.count();
    int delSoFar = 0;
    for (int i = 0; i < count; i++)
    {
      if (dropCols[i] == 1)
      {
        // Each earlier removal shifts later indexes left by one. Example: dropping columns 1 and 3
        // removes index 1 and then index 3-1=2. The class list, column names and every row are
        // removed together so they stay aligned.
        pv.remove(i-delSoFar);
        pv2.remove(i-delSoFar);
        for (int j = 0; j < res.count(); j++)
          res.get(j).remove(i-delSoFar);
        delSoFar++;
      }
    }

    // PHASE 2 - Filter rows..

    // Using the class that specifies each
    // row, find which rows to remove
    // (not accessible)
    int dropRows[] = new int[res.count()];
    for (int i = 0; i < res.count(); i++)
    {
      // Element 1 of each row holds its security class; for "ACL" rows, element 0 is the key into
      // the hashtable of ACLs passed in the token.
      String dClass = 
        (res.get(i).get(1));

      if ( dClass.equals("") == false )
      {
        if ( dClass.equals("ACL") == true )
        {
          asysACL acl = null;
          Hashtable acls = (Hashtable)at.m_acl;
          if (acls != null )
            acl = (asysACL)acls.get(res.get(i).get(0));
          if ( acl != null )
            ret = hasAccess(ts.m_trans.m_user,grps,access,acl);
          else
            // No acl for this row, keep it
            ret = YESAUTH;

        }
        else
        if ( dClass.equals("$ACL$") == true )
        {
          // Marker for an ACL class; convert it back to ACL
          res.get(i).replace(1,"ACL");
          ret = YESAUTH;
        }
        else
          ret = hasAccess(con,ts,grps,dClass,access);

        if ( ret == YESAUTH )
          dropRows[i] = 0; // Keep
        else
        if ( ret == NOAUTH )
          dropRows[i] = 1; // Drop
        else
          return; // Error processed in the hasAccess call, just return
      }
      else
        dropRows[i] = 0; // Keep
    }

    // Remove the rows
    count = res.count();
    delSoFar = 0;
    for (int i = 0; i < count; i++)
    {
      if (dropRows[i] == 1)
      {
        // Rows are removed with the same shifting index as the columns above.
        res.remove(i-delSoFar);
        delSoFar++;
      }
    }

    // We have filtered the results
    ts.m_state = 8;
  }

  /**
  This routine checks a user's access to a security class.
  Returns 0 if allowed, 1 if not allowed and 2 on error.
  **/
  private int hasAccess(
    Object con,
    asysTransState ts,
    Vector userGrps,
    String dClass,
    String access )
  {
    int ret = NOAUTH;

    // Shortcut - always allow creating ACLs
    if (    dClass.equals("ACL") &&
            access.equals("USER_CREATE") )
      return YESAUTH;

    int brc = m_secureClass.hasAuthority( con ,
      dClass ,
      userGrps ,
      access );
    // hasAuthority codes are mapped to this method's 0/1/2: 2 means allowed, 1 means denied, 3
    // means waiting for a connection, and anything else is a table error.
    if ( brc == asysSecureClass.YESAUTH )
      ret = YESAUTH;
    else
    if ( brc == asysSecureClass.NOAUTH )
    {
      ret = NOAUTH;
    }
    else
    if ( brc == asysSecureClass.NEEDCON )
    {
      ts.m_db.m_needPool = m_dbPool;
      ts.m_state = 2;
      ret = STOPCHECK;
    }
    else
    {
      ts.m_resRcode = 3;
      ts.m_resReason = 6602;
      ts.m_resDefMsg = "Error accessing the security class tables (%1).";
      ts.m_resIns1 = m_secureClass.m_lastError;
      ts.m_state = 8;
      ret = STOPCHECK;
    }

    return ret;
  }

  /**
  Given an ACL and a user's groups, are they specified as having
  access by the ACL privs?
  **/
  private int hasAccess(
    String user,
    Vector userGrps,
    String access,
    asysACL acl )
  {
    // Shortcut - always allow USER_CREATE
    if ( access.equals("USER_CREATE") )
      return YESAUTH;

    // Check for OK to pass all through
    for (int i = 0; i < userGrps.size(); i++)
    {
      String grp = (String) userGrps.elementAt(i);
      // Membership in the SUPER group passes every ACL check.
      if ( grp.equals("SUPER") )
        return YESAUTH;
    }

    // Check for username
    if ( acl.userHasPriv(user, access) == true )
      return YESAUTH;

    // Check for group
    if ( acl.grpsHavePriv(userGrps, access) == true )
      return YESAUTH;

    return  NOAUTH;
  }

  /**
  This routine builds a list of all security classes and
  adds a filter token for the given access so the result
  gets filtered.
  **/
  private void makeClassResult( asysTransState ts, String access )
  {
    int ret = 0;
    Object   con = null;

    // Get connection
    con = ts.m_db.getCon( m_dbPool );

    // Get the stuff
    asysParmResult res = new asysParmResult();

    // Do the call..
    ret = m_secureClass.sclassResults(con,res);
    if (ret == asysSecureClass.NEEDCON)
    {
      ts.m_state = 2;
      ts.m_db.m_needPool = m_dbPool;
    }
    else
    if (ret == asysSecureClass.DBERROR)
    {
      ts.m_resRcode = 3;
      ts.m_resReason = 6602;
      ts.m_resDefMsg = "Error accessing the security class tables (%1).";
      ts.m_resIns1 = m_secureClass.m_lastError;
      ts.m_state = 8;
    }
    else
    {
      ts.m_resData = res;
      // A filter token is queued so authorizeTrans later trims this result; state 7 marks that the
      // result is not final yet.
      ts.m_auth.addFilterResToken( access );
      // Now they will use the result to call filter result
      ts.m_state = 7;
    }

    return;
  }

  /**
  This routine processes an request for a user to get TRUE
  if the class exists in the high level administrative class
  table.
  **/
  private boolean classExists( asysTransState ts, String sclass )
  {
    boolean ret = false;
    Object   con = null;

    // Get connection
    con = ts.m_db.getCon( m_dbPool );

    // Get the stuff
    StringBuffer err = new StringBuffer();
    String asclass = m_secureClass.getAdminSClass(
      con,
      sclass,
      err);

    // An empty class name with no error text means no connection; a name with no error text means
    // the class exists.
    if (    asclass.equals("") &&
            err.length() == 0 )
    {
      ts.m_state = 2;
      ts.m_db.m_needPool = m_dbPool;
    }
    else
    if ( err.length() > 0 )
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
  This routine processes an request for a user to get a
  priv-filtered list of security classes.
  **/
  public void makeClassResultPriv( asysTransState ts )
  {
    int                   ret = 0;
    Object                con = null;
    String                priv;
    String                include;

    // Get connection
    con = ts.m_db.getCon( m_dbPool );

    // Setup user's groups..
    Vector grps = new Vector();
    ret = m_userGroups.groupMembers( con, ts.m_trans.m_user, grps );

    if (ret == asysUsersGroupsDB.OK)
    {
      // Get parms from request
      asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
      priv = p.getValue( "priv" );
      // An empty or missing priv defaults to "ADMIN_*"; a missing include becomes empty.
      if (    priv == null ||
        priv.equals("") )
        priv = "ADMIN_*";
      include = p.getValue( "include" );
      if ( include == null)
        include = "";

      // Get the stuff
      asysParmResult res = new asysParmResult();

      // Do the call..
      ret = m_secureClass.sclassResults(con,res,grps,priv,include);
      if (ret == asysSecureClass.NEEDCON)
      {
        ts.m_state = 2;
        ts.m_db.m_needPool = m_dbPool;
      }
      else
      if (ret == asysSecureClass.DBERROR)
      {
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
    else
    if (ret == asysUsersGroupsDB.NEEDCON)
    {
      ts.m_db.m_needPool = m_dbPool;
      ts.m_state = 2;
    }
    else
    {
      ts.m_resRcode = 3;
      ts.m_resReason = 6601;
      ts.m_resDefMsg = "Error accessing the user or group tables (%1).";
      ts.m_resIns1 = m_userGroups.m_lastError;
      ts.m_state = 8;
      return;
    }
  }

  /**
  This routine processes an request to get a list
  of the users.
  **/
  public void makeUserResult( asysTransState ts )
  {
    int                    ret = 0;
    Object                 con = null;

    // Get connection
    con = ts.m_db.getCon( m_dbPool );

    // Get the stuff
    asysParmResult res = new asysParmResult();

    // Do the call..
    ret = m_userGroups.userResults(con,res);
    if (ret == asysUsersGroupsDB.OK)
    {
      ts.m_resData = res;
      ts.m_state = 8;
    }
    else
    if (ret == asysUsersGroupsDB.NEEDCON)
    {
      ts.m_db.m_needPool = m_dbPool;
      ts.m_state = 2;
    }
    else
    {
      ts.m_resRcode = 3;
      ts.m_resReason = 6601;
      ts.m_resDefMsg = "Error accessing the user or group tables (%1).";
      ts.m_resIns1 = m_userGroups.m_lastError;
      ts.m_state = 8;
      return;
    }

    return;
  }

  /**
  This routine processes an request to get a list
  of the groups.
  **/
  public void makeGroupResult( asysTransState ts )
  {
    int                    ret = 0;
    Object                 con = null;

    // Get connection
    con = ts.m_db.getCon( m_dbPool );

    // Get the stuff
    asysParmResult res = new asysParmResult();

    // Do the call..
    ret = m_userGroups.groupResults(con,res);
    if (ret == asysUsersGroupsDB.OK)
    {
      ts.m_resData = res;
      ts.m_state = 8;
    }
    else
    if (ret == asysUsersGroupsDB.NEEDCON)
    {
      ts.m_db.m_needPool = m_dbPool;
      ts.m_state = 2;
    }
    else
    {
      ts.m_resRcode = 3;
      ts.m_resReason = 6601;
      ts.m_resDefMsg = "Error accessing the user or group tables (%1).";
      ts.m_resIns1 = m_userGroups.m_lastError;
      ts.m_state = 8;
      return;
    }
  }

  /**
  This routine processes an request for a user to get one attribute
  of a user.
  **/
  public boolean getUserAttr(asysTransState ts,  asysTransState.authToken at )
  {
    int                     ret = 0;
    Object                  con = null;

    // Get connection
    con = ts.m_db.getCon( m_dbPool );

    // Get the stuff
    asysParmResult res = new asysParmResult();
    StringBuffer val = new StringBuffer();

    // Do the call..
    ret = m_userGroups.userAttr(
      con ,
      at.m_class ,
      at.m_access ,
      "" ,
      val );
    if (ret == asysUsersGroupsDB.OK)
    {
      at.m_attr = val.toString();
      ts.m_state = 6;
      return true;
    }
    else
    if (ret == asysUsersGroupsDB.NEEDCON)
    {
      ts.m_db.m_needPool = m_dbPool;
      ts.m_state = 2;
      return false;
    }
    else
    {
      ts.m_resRcode = 3;
      ts.m_resReason = 6601;
      ts.m_resDefMsg = "Error accessing the user or group tables (%1).";
      ts.m_resIns1 = m_userGroups.m_lastError;
      ts.m_state = 8;
      return false;
    }
  }

  /**
  This routine processes an request for a user to get one attribute
  for every user in the group.
  **/
  public boolean getGroupUserAttr(asysTransState ts,  asysTransState.authToken at )
  {
    int                     ret = 0;
    Object                  con = null;

    // Get connection
    con = ts.m_db.getCon( m_dbPool );

    // Get the stuff
    Vector users = new Vector();

    // Do the call..
    ret = m_userGroups.userMemberVector(
      con ,
      users ,
      at.m_class );
    if (ret == asysUsersGroupsDB.OK)
    {
      Vector attrs = new Vector();
      for (int i = 0; i < users.size(); i++)
      {
        String userId = (String)users.elementAt(i);
        StringBuffer val = new StringBuffer();
        // Each user's attribute lookup is not checked; a failed lookup adds whatever is in val
        // (empty by default) so the list keeps one entry per user, in order.
        m_userGroups.userAttr(
          con ,
          userId ,
          at.m_access ,
          "" ,
          val );
        attrs.addElement(val.toString());
      }
      at.m_attr = attrs;
      ts.m_state = 6;
      return true;
    }
    else
    if (ret == asysUsersGroupsDB.NEEDCON)
    {
      ts.m_db.m_needPool = m_dbPool;
      ts.m_state = 2;
      return false;
    }
    else
    {
      ts.m_resRcode = 3;
      ts.m_resReason = 6601;
      ts.m_resDefMsg = "Error accessing the user or group tables (%1).";
      ts.m_resIns1 = m_userGroups.m_lastError;
      ts.m_state = 8;
      return false;
    }
  }


  /**
  This class encapsulates a password failure sequence.
  **/
  private class pswdFail
  {
    /**
     * Starts at 1 because the object is only created on a failure, which counts as the first in
     * its window.
     */
    public int m_failCount = 1;
    public long m_failStart = 0;

    public pswdFail()
    {
      // The window is timed from the first failure, not from the most recent one.
      m_failStart = asysAgentData.getCurrentTimeMillis();
    }

    public boolean addFail()
    {
      long now = asysAgentData.getCurrentTimeMillis();

      // A gap longer than m_pswdTime seconds since the first failure restarts the window; the
      // count is reset to 0 so the increment below makes this failure number 1. Example:
      // m_pswdTime 60 and a failure 61000 ms after the start begins a new window.
      if ( now-m_failStart > m_pswdTime*1000L)
      {
        m_failCount = 0;
        m_failStart = asysAgentData.getCurrentTimeMillis();
      }

      m_failCount++;
      // Returns true once failures exceed m_pswdTries, or reach it while still inside the window.
      // Example: m_pswdTries 3 returns true on the third failure within the window, since the
      // first is counted when the entry is created.
      if ( m_failCount > m_pswdTries )
      {
        return true;
      }
      else
      if (    m_failCount == m_pswdTries &&
              (asysAgentData.getCurrentTimeMillis()-m_failStart)<m_pswdTime*1000L )
        return true;

      return false;
    }
  }

  /**
  This routine uses the local control agent to decrypt an
  external password and converts it to our native passwd.
  **/
  private String getExtPassword(
    String encPswd,
    StringBuffer err )
  {
    if ( m_control == null )
    {
      // The control agent is looked up on first use and cached; it is not in the constructor's
      // arguments.
      m_control = (asysAgentControl) m_parent.m_kernal.m_shell.m_localAgents.get("CONTROL");
    }

    return m_control.getExtPassword(encPswd,err);
  }
}
