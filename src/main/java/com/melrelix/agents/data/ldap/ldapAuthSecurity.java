package com.melrelix.agents.data.ldap;

import com.melrelix.agents.data.asysadmin.asysSecureClassExt;
import com.melrelix.base.asysACL;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysPlainCounter;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Class for modulating access to/by groups,
 *  users and security classes using external LDAP interface.
 */
public class ldapAuthSecurity {

    private String              m_dbPool        = "";

    private UserGroupCache      m_userGroups;

    private asysSecureClassExt  m_secureClass;

    private String              m_ourTag        = "";

    private asysPlainCounter    m_stats;

    public static final int     YESAUTH         = 0;
    public static final int     NOAUTH          = 1;
    public static final int     STOPCHECK       = 2;

/**
 * Authorization handler 
 * 
 * @param ourAuthId source id.
 * @param dbPool name for DB connection.
 * @param userGroups Source for user and groups validation.
 * @param secureClass Security class authorization object.
 * @param stats Statistics object for counting events.
 * 
 */
    public ldapAuthSecurity(String ourAuthId, String dbPool, UserGroupCache userGroups, asysSecureClassExt secureClass, asysPlainCounter stats)
    {
        m_dbPool        = dbPool;
        m_userGroups    = userGroups;
        m_secureClass   = secureClass;
        m_stats         = stats;
        
        // The id is wrapped in dollar signs so its indexOf search in m_authorization matches only
        // the whole tag, not an id that contains this one.
        m_ourTag        = "$" + ourAuthId + "$";

    }

/**
 * Authorization method - check authorization tokens in
 *   transaction state and validate required rights access.
 * 
 * @param ts TransState - current transaction state.
 * 
 */
    public void authorizeTrans(asysTransState ts)
    {
        // Find unprocessed authorization tokens from the front of the queue.

        int indx = 0; 

        asysTransState.authToken at = ts.m_auth.getToken(indx);

        while(at != null)
        {
            // The tag is appended to m_authorization once a token passes, so a token that already
            // carries it is skipped on later passes over the queue. Tokens are never removed from
            // the queue, so the index keeps advancing until getToken returns null.
            int pos = at.m_authorization.indexOf(m_ourTag);
            if (pos == -1)
            {
                m_stats.update("Total Checks", 1);
                
                if (at.m_reqType == 1)
                {
                    // Simply authorize a user and store result as part of token.
                    
                    if( authorizeUser(ts) )
                    {
                        at.m_authorization += m_ourTag;
                    }
                    else
                    {
                        // State 8 means a result is set. Any other state, such as 2 (connection
                        // needed), is not counted as a failure.
                        if (ts.m_state == 8)
                            m_stats.update("Failed User Validations", 1);
                        // A user who is not validated stops processing of the remaining tokens.
                        return;
                    }
                }
                else if (at.m_reqType == 3)
                {
                    // Verify that current user has required privilege and store result.
                    
                    if( authorizeAccess(ts, at) )
                    {
                        at.m_authorization += m_ourTag;
                    }
                    else
                    {
                        if (ts.m_state == 8)
                        {
                            m_stats.update("Failed Authorizations", 1);
                            // A denied privilege stops processing of the remaining tokens. A
                            // denial where m_contNoAuth is set leaves state 6 and does not reach
                            // this point.
                            return;
                        }
                    }
                }
                else if (at.m_reqType == 2)
                {
                    // Filter data already retrieved from DB based on user security class rights.
                    m_stats.update("Results Filtered", 1);
                    // Filtering ends in state 8, including when nothing was removed.
                    filterResult(ts, at.m_access, at);
                }
                else if (at.m_reqType == 4)
                {
                    // Build result listing security classes under given priv. for user.
                    makeClassResultPriv(ts);
                }
                else if (at.m_reqType == 6)
                {
                    // Build result of all active remote users.
                    makeUserResult(ts);
                }
                else if (at.m_reqType == 7)
                {
                    // Build result of all active remote groups.
                    makeGroupResult(ts);
                }
                else if (at.m_reqType == 5)   // Check a security class is valid
                {
                    // Check whether security using class exists.

                    if (classExists(ts, at.m_class))
                    {
                        at.m_authorization += m_ourTag;
                    }
                    else
                    {
                        // When the check failed for a reason other than state 6, the remaining
                        // tokens are left for a later pass or for the reported error.
                        if (ts.m_state != 6)
                            return;
                    }
                }
                else if (at.m_reqType == 8) 
                {
                    // Build list of users allowed on current workspace.
                    
                    at.m_attr = "";
                    at.m_authorization += m_ourTag;
                    
                    ts.m_state = 6;     // All OK - proceed with request processing    
                }
                else if (at.m_reqType == 9) 
                {
                    // Build list of groups allowed on current workspace.
                    
                    at.m_attr = new Vector<String>();
                    at.m_authorization += m_ourTag;
                    
                    ts.m_state = 6;     // All OK - proceed with request processing    
                }
            }

            indx++;

            at = ts.m_auth.getToken(indx);

        }

    }

/**
 * User validation and authentication method.
 * 
 * @param ts Current transaction state.
 * @return True if user authorized.
 * 
 */
    private boolean authorizeUser(asysTransState ts)
    {
        boolean userOk = true;

        // Validate that user exists as a current directory user.
        
        ts.m_db.getCon(m_dbPool);          // Connection will always be needed

        StringBuffer dn = new StringBuffer();
        StringBuffer err = new StringBuffer();
        
        userOk = m_userGroups.userRecord(ts.m_trans.m_user, dn, err);

        // An empty error with no record found means the directory needs a connection. State 2 with
        // m_needPool asks for the pool before the check is retried.
        if ( !userOk && err.length() == 0 )
        {
            ts.m_state = 2;
            ts.m_db.m_needPool = m_dbPool;
        }
        else
        {
            if ( !userOk )
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6453;
                ts.m_resDefMsg = "The user %1 is not authorized by the LDAP directory - " +
                                  "%2.";
                
                ts.m_resIns1 = ts.m_trans.m_user;
                ts.m_resIns2 = asysParmBase.validUnicode(err.toString());

                ts.m_state = 8;
            }
            else
            {
                // A blank password is rejected.
                
                if ( ts.m_trans.m_pswd.length() == 0 )
                {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6454;
                    ts.m_resDefMsg = "The LDAP password for user %1 cannot be blank.";
                    
                    ts.m_resIns1 = ts.m_trans.m_user;

                    ts.m_state = 8;

                    return false;
                }
                else
                {
                    // If a valid directory user, validate appropriate password.
                    
                    int pwRet = m_userGroups.validateUser( ts.m_trans.m_user, ts.m_trans.m_pswd, dn.toString(), err );
                    
                    if ( pwRet != 0 )
                    {
                        // Return code 4 from validateUser means a wrong password. Any other
                        // nonzero code is reported as an internal error and shown as a number.
                        if ( pwRet == 4 )
                        {
                            ts.m_resRcode = 3;
                            ts.m_resReason = 6455;
                            ts.m_resDefMsg = "The password for user %1 is not correct.";
                            
                            ts.m_resIns1 = ts.m_trans.m_user;
                
                            ts.m_state = 8;
                            
                            userOk = false;
                        }
                        else
                        {
                            ts.m_resRcode = 3;
                            ts.m_resReason = 6456;
                            ts.m_resDefMsg = "An internal LDAP error %1 occurred validating user password.";
                            
                            ts.m_resIns1 = Integer.toString(pwRet);
                
                            ts.m_state = 8;
                            
                            userOk = false;
                        }
                    }
                    else
                    {
                        ts.m_state = 6;
                    }
                }
            }
        }

        return userOk;

    }

/**
 * Method to check security access rights for the current user with
 * given security class and access.
 * 
 * @param ts The current transaction state.
 * @param at The current access validation token.
 * 
 * @return true if the user has the privilege access.
 * 
 */

    private boolean authorizeAccess(asysTransState ts, asysTransState.authToken at) 
    {
        int             ret;
        at.m_accessAuth = false;
        
        Object con = ts.m_db.getCon(m_dbPool);

        Vector<String> grps = new Vector<String>();

        // Get any remote groups the user might belong to.
        ret = m_userGroups.groupMembers( ts.m_trans.m_user, grps );

        // groupMembers returns 0 on success and 2 when a connection is needed. Any other value is
        // treated as a source error.
        if ( ret == 0 )
        {
            // Now check for access to this class by user directly
            // or through their groups or group privileges 

            if (at.m_acl == null)
            {
                ret = hasAccess( con, ts, grps, at.m_class, at.m_access);
            }
            else
            {
                ret = hasAccess( ts.m_trans.m_user, grps, at.m_access, (asysACL)at.m_acl);
            }

            if (ret == YESAUTH)
            {
                // All OK - proceed with request processing
                at.m_accessAuth = true;

                ts.m_state = 6;
            }
            else if (ret == NOAUTH && ! at.m_contNoAuth)
            {
                ts.m_resRcode = 3;
                ts.m_resIns1 = ts.m_trans.m_user;

                ts.m_state = 8;

                if (at.m_acl == null)
                {
                    ts.m_resReason = 6457;
                    ts.m_resDefMsg = "The user %1 does not have the required privilege " +
                        "in the LDAP authority manager (%2).";
                    // USER_ANY is reported to the user as USER_VIEW in the message.
                    if (at.m_access.equals("USER_ANY"))
                    {
                        ts.m_resIns2 = "Privilege USER_VIEW in security class " +
                            at.m_class; 
                    }
                    else
                    {
                        ts.m_resIns2 = "Privilege " + at.m_access + 
                        " in security class " + at.m_class;
                    }
                }
                else
                {
                    ts.m_resReason = 6458;
                    ts.m_resDefMsg = "The user %1 does not have the required privilege " +
                        "(%2) on this item.";

                    if (at.m_access.equals("USER_ANY"))
                    {
                        ts.m_resIns2 = "USER_VIEW"; 
                    }
                    else
                    {
                        ts.m_resIns2 = at.m_access;
                    }
                }
            }
            else if (ret == NOAUTH && at.m_contNoAuth)
            {
                // Denial is tolerated for this token, so the request proceeds. m_accessAuth stays
                // false, so the caller does not tag the token.
                ts.m_state = 6;
            }
        }
        else if (ret == 2)
        {
            // Credentials and groups are unavailable, so stop further checking.
            ts.m_db.m_needPool = m_dbPool;
            ts.m_state = 2;
        }
        else
        {
            ts.m_resRcode = 3;
            ts.m_resReason = 6451;
            ts.m_resDefMsg = "Error accessing the LDAP user or group sources (%1).";
            ts.m_resIns1 = asysParmBase.validUnicode(m_userGroups.m_lastError);
            ts.m_state = 8;
        }

        return at.m_accessAuth;

    }

/**
 * Method to filter an already obtained result set with 
 * user result row/col filtering.
 * 
 * @param ts The current transaction state.
 * @param access The required access for output items.
 * @param at The current access validation token.
 * 
 */

    private void filterResult(asysTransState ts, String access, asysTransState.authToken at) 
    {
        int             ret;

        String          userid = ts.m_trans.m_user;
        asysParmResult  res = (asysParmResult) ts.m_resData;

        Object con = ts.m_db.getCon(m_dbPool);

        Vector<String> grps = new Vector<String>();

        // Get any remote groups the user might belong to.
        ret = m_userGroups.groupMembers( ts.m_trans.m_user, grps );

        // Here only code 3 counts as an error, and code 2 asks for a connection. Any other code
        // falls through to filtering with whatever groups were returned.
        if ( ret == 3 )
        {
            ts.m_resRcode = 3;
            ts.m_resReason = 6451;
            ts.m_resDefMsg = "Error accessing the LDAP user or group sources (%1).";
            ts.m_resIns1 = asysParmBase.validUnicode(m_userGroups.m_lastError);

            ts.m_state = 8;

            return;
        }
        else if ( ret == 2 )
        {
            ts.m_db.m_needPool = m_dbPool;
            ts.m_state = 2;
            
            return;
        }

        // Scan results, and remove columns from output if 
        //  user not authorized to view their values.

        asysParmVector pv = res.getColumnClass();

        // Each entry is 1 if the column must be dropped and 0 if it is kept. Columns with an empty
        // class are always kept.
        int[] dropCols = new int[pv.count()];

        for (int i = 0; i < pv.count(); i++)
        {
            String dClass = pv.get(i);

            if (!dClass.equals(""))
            {
                ret = hasAccess(con, ts, grps, dClass, access);

                if (ret == 0)
                {
                    dropCols[i] = 0;
                }
                else if (ret == 1)
                {
                    dropCols[i] = 1;
                }
                else
                {
                    // A result other than 0 or 1 means hasAccess has already set the transaction
                    // state (connection needed, or error state 8). Filtering stops before anything
                    // is removed, so the result is left unchanged.
                    return;
                }
            }
            else
            {
                dropCols[i] = 0;
            }
        }

        // Actually remove the denied columns.

        asysParmVector pv2 = res.getColumnList();

        int count = pv.count();

        int delSoFar = 0;

        for (int i = 0; i < count; i++)
        {
            if (dropCols[i] == 1)
            {
                // Indexes are shifted by the number of columns already removed so they still point
                // at the original column. For example, with drops at original columns 1 and 3, the
                // second removal uses index 3 - 1 = 2. The column-class list, the column-name list
                // and every row are trimmed at the same index, which keeps all three aligned.
                pv.remove(i - delSoFar);
                pv2.remove(i - delSoFar);

                for (int j = 0; j < res.count(); j++)
                {
                    res.get(j).remove(i - delSoFar);
                }

                delSoFar++;
            }
        }

        // Scan results, and remove rows for security classes 
        // user is not authorized to view their values.

        int[] dropRows = new int[res.count()];

        for (int i = 0; i < res.count(); i++)
        {
            // Column 1 of each row holds the row's security class, and column 0 holds the key used
            // to look up the row's ACL.
            String dClass = res.get(i).get(1);

            if (!dClass.equals(""))
            {
                if (dClass.equals("ACL"))
                {
                    // Get ACL from transition state.
                    Hashtable acls = (Hashtable) at.m_acl;
                    asysACL acl = null;

                    // The token's ACL object is treated here as a Hashtable of ACLs keyed by row
                    // key. In authorizeAccess the same field is cast to a single asysACL.
                    if (acls != null)
                        acl = (asysACL) acls.get(res.get(i).get(0));

                    if (acl != null)
                        ret = hasAccess(ts.m_trans.m_user, grps, access, acl);
                    else
                        ret = 0;
                }
                else if (dClass.equals("$ACL$"))    // Indicate ACL need be inserted
                {
                    // The "$ACL$" marker is rewritten to "ACL" in the output, and the row is kept
                    // without a check.
                    res.get(i).replace(1, "ACL");

                    ret = 0;
                }
                else
                {
                    ret = hasAccess(con, ts, grps, dClass, access);
                } 

                if (ret == 0)
                {
                    dropRows[i] = 0;
                }
                else if (ret == 1)
                {
                    dropRows[i] = 1;
                }
                else
                {
                    // As with columns, a failed class lookup ends filtering. Columns may already
                    // have been removed by this point, but no rows have been.
                    return;
                }
            }
            else
            {
                dropRows[i] = 0;
            }
        }

        // Actually remove the denied rows.

        count = res.count();

        delSoFar = 0;

        for (int i = 0; i < count; i++)
        {
            if (dropRows[i] == 1)
            {
                // Rows are removed the same way, shifted by delSoFar so that each index maps back
                // to its position before any removal.
                res.remove(i - delSoFar);

                delSoFar++;
            }
        }

        // Filtering done.
        ts.m_state = 8;
    }

/**
 * Method to check security access rights for the user with
 * given security class and access. Specifics of the database
 * context have been provided by the calling routine.
 * 
 * @param con The database connection.
 * @param ts The current transaction state.
 * @param userGrps The groups of the user.
 * @param dClass The security class.
 * @param access The required access.
 * 
 */

    private int hasAccess(Object con, asysTransState ts, Vector userGrps, String dClass, String access) 
    {
        // Authorize create ACL access as a security class property.
        if (dClass.equals("ACL") && access.equals("USER_CREATE"))
            return 0;
            
        // Members of the super group have full access privileges.
        
        for (int i = 0; i < userGrps.size(); i++)
        {
            String grp = (String) userGrps.elementAt(i);
            if (grp.equals(m_secureClass.getSuperGroup()))
                return 0;
        }
        
        // Now check for access to this class by user directly
        // or through their groups or group privileges 

        int ret;
        int funcRet = 1;
        
        // hasAuthority's codes map as follows: 2 means granted (0), 1 means denied (1), 3 means a
        // connection is needed (2), and anything else is an error (2). A return of 2 therefore
        // means the state is already set and the caller must stop.
        ret = m_secureClass.hasAuthority(con, dClass, userGrps, access);

        if (ret == 2)
            funcRet = 0;
        else if (ret == 1)
            funcRet = 1;
        else if (ret == 3)
        {
            ts.m_db.m_needPool = m_dbPool;
            ts.m_state = 2;
            funcRet = 2;
        }
        else
        {
            ts.m_resRcode = 3;
            ts.m_resReason = 6452;
            ts.m_resDefMsg = "Error accessing the external security class tables (%1).";
            ts.m_resIns1 = m_secureClass.m_lastError;
            ts.m_state = 8;
            funcRet = 2;
        }
        
        return funcRet;
    }

/**
 * Method to check security access rights for the user with
 * given ACL and access. 
 * 
 * @param user The user id.
 * 
 */
    private int hasAccess(String user, Vector userGrps, String access, asysACL acl) 
    {
        // Create access is always granted.
        if (access.equals("USER_CREATE"))
            return 0;
            
        // Members of the super group have full access privileges.
        
        for (int i = 0; i < userGrps.size(); i++)
        {
            String grp = (String) userGrps.elementAt(i);
            if (grp.equals(m_secureClass.getSuperGroup()))
                return 0;
        }


        // Privileges held directly by the user are checked before group privileges. Either one is
        // enough for a grant.
        if (acl.userHasPriv(user, access))
            return 0;
        
        if (acl.grpsHavePriv(userGrps, access))
            return 0;
        
        return 1;
    }

/**
 * Method to build result listing security classes,
 * to be filtered afterwards by the given access.
 * 
 * @param ts Transition state.
 * @param access The required access for the filter.
 * 
 */
    private void makeClassResult( asysTransState ts, String access )
    {
        Object con = ts.m_db.getCon(m_dbPool);

        asysParmResult res = new asysParmResult();

        int ret = m_secureClass.sclassResults( con, res );

        if (ret == 3)
        {
            ts.m_state = 2;
            ts.m_db.m_needPool = m_dbPool;
        }
        else if (ret == 4)
        {
            ts.m_resRcode = 3;
            ts.m_resReason = 6452;
            ts.m_resDefMsg = "Error accessing the external security class tables (%1).";
            ts.m_resIns1 = m_secureClass.m_lastError;
            ts.m_state = 8;
        }
        else
        {
            ts.m_resData = res;

            // A row filter token is queued so a later pass drops classes the user may not access.
            // State 7 is set instead of the 8 used for final results.
            ts.m_auth.addFilterResToken(access);  // Insert row-filtering token

            ts.m_state = 7;
        }
    }

/**
 * Method to check whether a security using class exists.
 * 
 * @param ts Transition state.
 * @param sclass The class name to be checked.
 * 
 * @return true if the class exists else false.
 * 
 */
    private boolean classExists( asysTransState ts, String sclass )
    {
        boolean ret = false;
        
        Object con = ts.m_db.getCon(m_dbPool);
        
        StringBuffer err = new StringBuffer();

        String asclass =  m_secureClass.getAdminSClass(con, sclass, err);
        
        // An empty class name with no error text means a connection is needed, not that the class
        // is missing.
        if (asclass.equals("") && err.length() == 0)       // Empty without error: connection needed
        {
            ts.m_state = 2;
            
            ts.m_db.m_needPool = m_dbPool;
        }
        else if (err.length() > 0)
        {
            ts.m_resRcode = 3;
            ts.m_resReason = 6452;
            ts.m_resDefMsg = "Error accessing the external security class tables (%1).";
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
 * Method to build result listing security classes 
 * with given priv. for the user.
 * 
 * @param ts Transition state.
 * 
 */
    public void makeClassResultPriv( asysTransState ts )
    {
        int             ret;

        Object con = ts.m_db.getCon(m_dbPool);

        Vector<String> grps = new Vector<String>();

        // Get any remote groups the user might belong to.
        ret = m_userGroups.groupMembers( ts.m_trans.m_user, grps );

        if ( ret == 0 )
        {
            // Check for priv. result filter.
            asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;

            String priv = p.getValue("priv");

            // With no priv parameter, the default ADMIN_* is used. A missing include parameter
            // becomes an empty string.
            if (priv == null || priv.equals(""))
                priv = "ADMIN_*";
            
            // And that for optional filter inclusion.
            String include = p.getValue("include");

            if (include == null)
                include = "";
            
            // Run query and return results.

            asysParmResult res = new asysParmResult();

            ret = m_secureClass.sclassResults( con, res, grps, priv, include );

            // Now populate the result table.

            if (ret == 3)
            {
                ts.m_state = 2;
                ts.m_db.m_needPool = m_dbPool;
            }
            else if (ret == 4)
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6452;
                ts.m_resDefMsg = "Error accessing the external security class tables (%1).";
                ts.m_resIns1 = m_secureClass.m_lastError;
                ts.m_state = 8;
            }
            else
            {
                ts.m_resData = res;

                // Results returned here are already limited by the user's groups and privilege, so
                // no filter token is added.
                ts.m_state = 8;            
            }
        }
        else if ( ret == 2 )
        {
            ts.m_db.m_needPool = m_dbPool;
            ts.m_state = 2;
        }
        else
        {
            ts.m_resRcode = 3;
            ts.m_resReason = 6451;
            ts.m_resDefMsg = "Error accessing the LDAP user or group sources (%1).";
            ts.m_resIns1 = asysParmBase.validUnicode(m_userGroups.m_lastError);
            ts.m_state = 8;
        }

    }
    
/**
 * Method to build result listing active remote users.
 * 
 * @param ts Transition state.
 * 
 * Get remote cached users.
 * 
 */
    public void makeUserResult( asysTransState ts )
    {
        ts.m_db.getCon(m_dbPool);

        asysParmResult res = new asysParmResult();

        int ret = m_userGroups.userResults( res );

        if ( ret == 0 )
        {
            ts.m_resData = res;
            
            ts.m_state = 8;            
        }
        else if ( ret == 2 )
        {
            ts.m_db.m_needPool = m_dbPool;
            ts.m_state = 2;
        }
        else
        {
            ts.m_resRcode = 3;
            ts.m_resReason = 6451;
            ts.m_resDefMsg = "Error accessing the LDAP user or group sources (%1).";
            ts.m_resIns1 = asysParmBase.validUnicode(m_userGroups.m_lastError);
            ts.m_state = 8;
        }

    }
    
    
/**
 * Method to build result listing active remote groups.
 * 
 * @param ts Transition state.
 * 
 * Get remote cached groups.
 * 
 */
    public void makeGroupResult( asysTransState ts )
    {
        ts.m_db.getCon(m_dbPool);

        asysParmResult res = new asysParmResult();

        int ret = m_userGroups.groupResults( res );

        if ( ret == 0 )
        {
            ts.m_resData = res;
            
            ts.m_state = 8;            
        }
        else if ( ret == 2 )
        {
            ts.m_db.m_needPool = m_dbPool;
            ts.m_state = 2;
        }
        else
        {
            ts.m_resRcode = 3;
            ts.m_resReason = 6451;
            ts.m_resDefMsg = "Error accessing the LDAP user or group sources (%1).";
            ts.m_resIns1 = asysParmBase.validUnicode(m_userGroups.m_lastError);
            ts.m_state = 8;
        }
    }

}
