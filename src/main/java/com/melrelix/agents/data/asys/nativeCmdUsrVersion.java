/*
 * Runs the version-control subcommands for user elements. handleVersionTrans routes each
 * subcommand to a handler. That handler takes a connection from m_env's pool, checks authorization
 * through m_env, runs a checkout-timeout sweep at most once an hour, and then reads or writes the
 * version tables through nativeSql. Results go back in the asysTransState as rows, a record, or an
 * error code with a rollback mark, with a commit mark on successful writes. The five writing
 * handlers each hold a reference-counted lock token for the internal element id, so writes to one
 * element run one at a time. Status and mapping reads fill verRecs and compRecs, which later
 * checks search linearly.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.data.asysAgentData;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.base.asysTransact;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class handles user version commands.
 */
public class nativeCmdUsrVersion
{
    // save the environment
    //
    private nativeMain m_env;

    /**
     * Set only by setUnicode, together with the two fields below. m_isUnicode goes to every
     * nativeSql insert and update and to getVersionCnt and getSpecificVersionHistory. m_dbType
     * goes to every query. m_prefix goes to every nativeSql call.
     */
    private boolean m_isUnicode;

    private int m_dbType;

    /**
     * Until setUnicode runs, every nativeSql call gets this initial prefix, along with m_isUnicode
     * false and m_dbType 0.
     */
    private String m_prefix = "";

    /**
     * Maps an internal element id to its syncToken while at least one handler holds or waits on
     * it. It is read and changed only inside synchronized (m_versionIds) in getSyncToken and
     * releaseSyncToken, and an entry is removed when its count drops to zero.
     */
    private Hashtable m_versionIds = new Hashtable();

    // Constructor
    //
    // @param env - environment
    //
    public nativeCmdUsrVersion (nativeMain env)
    {
        // Only stores the environment; the database settings come later through setUnicode.
        m_env = env;
    }

    /**
     * Replaces all three database settings at once. Handlers read the fields on each call, so a
     * change affects the next nativeSql call of any handler.
     */
    public void setUnicode (boolean isUnicode, int dbType, String prefix)
    {
        m_isUnicode = isUnicode;
        m_dbType = dbType;
        m_prefix = prefix;
    }

    /**
     * This method calls the version transactions.
     *
     * @param ts The state object
     * @param    p The parameters of the transaction.
     */
    public void handleVersionTrans (asysTransState ts, asysParmHashtable p)
    {
        // Chooses the handler by p.m_subCmd. A subcommand not listed here matches no case and
        // leaves ts untouched, so no result, error or state change is produced.
        switch (p.m_subCmd)
        {
            case asysCmnd.NATIVE_USR_VERADDCONTROL:
                this.handleAddControl (ts, p);
                break;
            case asysCmnd.NATIVE_USR_VERCHECKOUT:
                this.handleCheckout (ts, p);
                break;
            case asysCmnd.NATIVE_USR_VERUNCHECKOUT:
                this.handleUnCheckout (ts, p);
                break;
            case asysCmnd.NATIVE_USR_VERCHECKIN:
                this.handleCheckin (ts, p);
                break;
            case asysCmnd.NATIVE_USR_VERMAKECURRENT:
                this.handleMakeCurrent (ts, p);
                break;
            case asysCmnd.NATIVE_USR_VERGETTREE:
                this.handleGetTree (ts, p);
                break;
            case asysCmnd.NATIVE_USR_VERGETHISTORY:
                this.handleGetHistory (ts, p);
                break;
            case asysCmnd.NATIVE_USR_VERINFO:
                this.handleGetInfo (ts, p);
                break;
        }
    }

    /**
     * This method handles getting version info for an element.
     *
     * @param ts The state object
     * @param    p The parameters of the transaction.
     */
    private void handleGetInfo (asysTransState ts, asysParmHashtable p)
    {
        // With no connection available from m_env.m_dbPool, the handler sets m_state to 1, stores
        // the pool in m_needPool and returns before any read, so no result, error or commit mark
        // is set.
        java.lang.Object con = ts.m_db.getCon(m_env.m_dbPool);
        if (con == null)
        {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
            return;
        }
        StringBuffer err = new StringBuffer();

        String eid = p.getValue("eid");
        // The id arrives in external form; every table read below uses the converted internal id.
        String iEid = nativeCmdUsrElement.convertExternalId(eid);

        // Read the user element for authorization
        // id is already internal format
        //
        nativeCmdUsrElement.cElement e = m_env.m_cmdUserElement.getElementRecord(ts, iEid, err);
        // A null record, or a failed authorization just below, ends the handler at once. ts is
        // left as getElementRecord or beenAuthorized left it, and no error is set here.
        if (e == null)
        {
            return;
        }

        // Check for authorization
        //
        if (!m_env.beenAuthorized(ts, iEid, e.m_userSClass, "USER_ANY"))
        {
            return;
        }

        // Clears expired checkouts before the status is read, so a checkout whose time has run out
        // shows as free once the sweep is due. The sweep runs only when more than 3600 seconds
        // have passed since its last completed run.
        checkTimeouts ((Connection)con, ts);

        // readMainRecord returns null only after it has set the error fields and the rollback, so
        // returning here is enough. An empty table means the element has no main version record.
        com.melrelix.base.asysParmHashtable pret = readMainRecord (ts, con, iEid);
        if (pret == null)
        {
            return;
        }
        // With no main record, pret goes back empty and none of the checkout fields are added.
        if (pret.m_table.size() > 0) // there's a record
        {
            verRecs vRecs = this.readVersionStatus ((Connection) con, iEid, ts);
            if (vRecs == null)
            {
                return;
            }

            String curVer = pret.getValue ("curver");
            StringBuffer user = new StringBuffer();
            // Only curVer, the current version from the main record, is tested. For example, with
            // status rows "1" held by userA and "2" free, and curver "2", actor comes back empty.
            if (vRecs.isCheckedOut(curVer, user))
            {
                pret.setValue ("actor", user.toString());

                // Action code 3 is the code handleCheckout writes, so this fetches a checkout
                // entry for the current version. If the call returns null, occurred and comment
                // are left out while actor is already set.
                com.melrelix.base.asysParmHashtable actRec = this.readActionRecord (ts, con, iEid, curVer, 3);
                if (actRec != null)
                {
                    pret.setValue ("occurred", actRec.getValue ("occurred"));
                    pret.setValue ("comment", actRec.getValue ("comment"));
                }
            }
            else // not checked out
            {
                // All three keys are still present, as empty strings, for an element that is not
                // checked out.
                pret.setValue ("actor", "");
                pret.setValue ("occurred", "");
                pret.setValue ("comment", "");
            }
        }

        // pret is returned even when empty, so a caller recognises an element without version
        // control by the missing keys.
        ts.m_resParm = pret;
        ts.m_state = 8;
    }

    /**
     * This method handles getting tree for an element.
     *
     * @param ts The state object
     * @param    p The parameters of the transaction.
     */
    private void handleGetTree (asysTransState ts, asysParmHashtable p)
    {
        // Same connection step as handleGetInfo: with no connection, m_state 1 and m_needPool are
        // set and nothing else happens.
        java.lang.Object con = ts.m_db.getCon(m_env.m_dbPool);
        if (con == null)
        {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
            return;
        }
        StringBuffer err = new StringBuffer();

        String eid = p.getValue("eid");
        String iEid = nativeCmdUsrElement.convertExternalId(eid);
        // The class comes from the external id as sent and is used below to turn each stored
        // component id back into external form.
        String eClass = nativeCmdUsrElement.getIdEClass (eid);

        // Read the user element for authorization
        // id is already internal format
        //
        nativeCmdUsrElement.cElement e = m_env.m_cmdUserElement.getElementRecord(ts, iEid, err);
        if (e == null)
        {
            return;
        }

        // Check for authorization
        //
        if (!m_env.beenAuthorized(ts, iEid, e.m_userSClass, "USER_ANY"))
        {
            return;
        }

        checkTimeouts ((Connection)con, ts);

        // Checkout status is loaded once, before the tree query. Every row's CHECKEDOUT value
        // comes from this snapshot, not from the tree result.
        verRecs vRecs = this.readVersionStatus ((Connection) con, iEid, ts);
        if (vRecs == null)
        {
            return;
        }

        boolean hadErr = false;
        String errIns = "";
        nativeSqlResult sres = new nativeSqlResult();
        // On success sres holds an open result set and statement, both closed after the loop. On a
        // false return, err carries the message used as the error insert.
        if (nativeSql.getVersionTree ((Connection) con, iEid, sres, m_dbType, m_prefix, err))
        {
            asysParmResult res = new asysParmResult();
            // Each row gets eight values in this order: element id, component id in external form,
            // version, revision, ACTOR and OCCURRED from query columns 5 and 6, the checkout user
            // from vRecs, and the comment from column 7.
            res.getColumnList().setValues("ELEMENTID", "COMP", "VERSION", "REVISION", "ACTOR", "OCCURRED", "CHECKEDOUT", "COMMENT");
            res.getColumnClass().setValues("", "", "", "", "", "", "");
           try
            {
                asysParmVector row;
                StringBuffer cUser = new StringBuffer();
                ResultSet rs = sres.m_resSet;
                while (rs.next())
                {
                    row = new asysParmVector();
                    res.add (row);
                    // Only columns 2 and 7 are tested for null. A null column 2 becomes an empty
                    // component id and a null column 7 an empty comment.
                    row.add (rs.getString(1).trim());

                    String compId = rs.getString(2);
                    if (compId == null)
                    {
                        compId = "";
                    }
                    compId = compId.trim();
                    // convertInternalId gets the trimmed id and the class of the requested
                    // element, so every component is rendered with that one class.
                    compId = m_env.m_cmdUserElement.convertInternalId (compId, eClass);
                    row.add (compId);

                    String ver = rs.getString(3).trim();
                    row.add (ver);
                    row.add (rs.getString(4).trim());
                    row.add (rs.getString(5).trim());
                    row.add (rs.getString(6).trim());

                    // The buffer is reused for every row and isCheckedOut appends rather than
                    // replaces, so it is cleared first. Without this, a row after a checked-out
                    // row would carry the earlier user's name joined to its own.
                    cUser.setLength(0);
                    // The boolean result is not needed: a version that is not checked out leaves
                    // the buffer empty, which becomes an empty CHECKEDOUT value.
                    vRecs.isCheckedOut (ver, cUser);
                    row.add (cUser.toString());

                    if (rs.getString(7) == null)
                    {
                        row.add("");
                    }
                    else
                    {
                        row.add(rs.getString(7).trim());
                    }
                }

                // The result is stored before the result set and statement are closed. If a close
                // throws, hadErr is set and the error path below runs with m_resData already
                // filled.
                ts.m_resData = res;
                rs.close();
                sres.m_statement.close();
            }
            catch (SQLException se)
            {
                // A failure while reading rows takes the same error path as a failed query, with
                // the exception message as the insert.
                hadErr = true;
                errIns = se.getMessage();
            }
        }
        else
        {
            hadErr = true;
            errIns = err.toString();
        }

        // Any failure reports code 3 and reason 6920 with the message in insert 1, and marks every
        // pool for rollback.
        if (hadErr)
        {
            ts.m_resRcode = 3;
            ts.m_resReason = 6920;
            ts.m_resDefMsg = "Error accessing the version control tables(s) (%1).";
            ts.m_resIns1 = errIns;
            ts.setAllPoolRollback();
            ts.m_state = 8;
        }
        else
        {
            // On success the main record is read again and returned beside the rows. If that read
            // fails, it sets its own error fields and m_resParm becomes null.
            ts.m_resParm = this.readMainRecord (ts, con, iEid);
        }

        // m_state ends at 8 on both paths.
        ts.m_state = 8;
    }


    /**
     * This method handles getting history for an element.
     *
     * @param ts The state object
     * @param    p The parameters of the transaction.
     */
    private void handleGetHistory (asysTransState ts, asysParmHashtable p)
    {
        // With no connection, m_state 1 and m_needPool are set and nothing is read.
        java.lang.Object con = ts.m_db.getCon(m_env.m_dbPool);
        if (con == null)
        {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
            return;
        }
        StringBuffer err = new StringBuffer();

        String eid = p.getValue("eid");
        String iEid = nativeCmdUsrElement.convertExternalId(eid);

        // Read the user element for authorization
        // id is already internal format
        //
        nativeCmdUsrElement.cElement e = m_env.m_cmdUserElement.getElementRecord(ts, iEid, err);
        if (e == null)
        {
            return;
        }

        // Check for authorization
        //
        if (!m_env.beenAuthorized(ts, iEid, e.m_userSClass, "USER_ANY"))
        {
            return;
        }

        // The sweep runs before the history query, so the history can include the code 5 entries
        // the sweep has just written on this connection.
        checkTimeouts ((Connection)con, ts);

        boolean hadErr = false;
        String errIns = "";
        nativeSqlResult sres = new nativeSqlResult();
        // Same result handling as handleGetTree, but without the checkout status or the main
        // record; only m_resData is set.
        if (nativeSql.getVersionHistory ((Connection) con, iEid, sres, m_dbType, m_prefix, err))
        {
            asysParmResult res = new asysParmResult();
            // Seven values per row, taken in order from the query's seven columns. Columns 2, 3
            // and 7 become empty strings when null, and the rest are only trimmed.
            res.getColumnList().setValues("ELEMENTID", "VERSION", "REVISION", "ACTION", "ACTOR", "OCCURRED", "COMMENT");
            res.getColumnClass().setValues("", "", "", "", "", "", "");
           try
            {
                asysParmVector row;
                String tmp;
                ResultSet rs = sres.m_resSet;
                while (rs.next())
                {
                    row = new asysParmVector();
                    res.add (row);
                    row.add (rs.getString(1).trim());

                    tmp = rs.getString(2);
                    if (tmp == null)
                    {
                        tmp = "";
                    }
                    row.add (tmp.trim());
                    tmp = rs.getString(3);
                    if (tmp == null)
                    {
                        tmp = "";
                    }
                    row.add (tmp.trim());
                    row.add (rs.getString(4).trim());
                    row.add (rs.getString(5).trim());
                    row.add (rs.getString(6).trim());
                    tmp = rs.getString(7);
                    if (tmp == null)
                    {
                        tmp = "";
                    }
                    row.add (tmp.trim());
                }

                // As in handleGetTree, the rows are stored before the closes, so a failing close
                // still leaves them in m_resData beside the error.
                ts.m_resData = res;
                rs.close();
                sres.m_statement.close();
            }
            catch (SQLException se)
            {
                hadErr = true;
                errIns = se.getMessage();
            }
        }
        else
        {
            hadErr = true;
            errIns = err.toString();
        }

        // On any failure: code 3, reason 6920, the message as insert 1, and rollback for every
        // pool. This handler marks no commit of its own, since it writes nothing.
        if (hadErr)
        {
            ts.m_resRcode = 3;
            ts.m_resReason = 6920;
            ts.m_resDefMsg = "Error accessing the version control tables(s) (%1).";
            ts.m_resIns1 = errIns;
            ts.setAllPoolRollback();
            ts.m_state = 8;
        }

        ts.m_state = 8;
    }


    /**
     * This method handles adding an element to the version control system.
     *
     * @param ts The state object
     * @param    p The parameters of the transaction.
     */
    private void handleAddControl (asysTransState ts, asysParmHashtable p)
    {
        // The lock token below is keyed on the converted internal id, not the id as sent.
        String eid = p.getValue("eid");
        String iEid = nativeCmdUsrElement.convertExternalId(eid);

        // make sure we don't re-enter this code simultaneously!!
        //
        syncToken st = getSyncToken (iEid);
        // getSyncToken has already raised the token's count, so every return from this block calls
        // releaseSyncToken exactly once to bring it back down, early returns included.
        synchronized (st)
        {

            // The connection is requested inside the lock. With none available, the handler
            // releases the token and returns with m_state 1, having written nothing.
            java.lang.Object con = ts.m_db.getCon(m_env.m_dbPool);
            if (con == null)
            {
                ts.m_state = 1;
                ts.m_db.m_needPool = m_env.m_dbPool;
                releaseSyncToken (iEid);
                return;
            }

            // Authorization -- requires USER_REVISE access
            //
            if (!m_env.beenAuthorizedElement (ts, iEid, "USER_REVISE"))
            {
                releaseSyncToken (iEid);
                return;
            }

            // Check to see if the element is already under version control
            //
            checkTimeouts ((Connection)con, ts);

            // Null means the read failed and ts already carries the error and the rollback. An
            // empty table means the element is not yet under version control, which is the only
            // case allowed to go on.
            com.melrelix.base.asysParmHashtable pret = readMainRecord (ts, con, iEid);
            if (pret == null)
            {
                releaseSyncToken (iEid);
                return;
            }
            // An existing main record rejects the request with reason 6921 rather than adding a
            // second set of rows.
            if (pret.m_table.size() > 0) // there's a record
            {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6921;
                    ts.m_resDefMsg = "The element is already under version control.";
                    ts.setAllPoolRollback();
                    ts.m_state = 8;
                    releaseSyncToken (iEid);
                    return;
            }


            StringBuffer err = new StringBuffer();

            String ver = p.getValue("ver");
            String rev = p.getValue("rev");
            // newele names the element recorded as the first version's component; it is converted
            // to internal form like eid.
            String newEId = p.getValue("newele");
            newEId = nativeCmdUsrElement.convertExternalId(newEId);
            // The actor in the action record is the impersonated user when one is given, otherwise
            // the transaction's user.
            String user = this.findUser(ts.m_trans, p);
            String comment = p.getValue("comment");
            boolean ok = false;

            // Taken once and written as the action record's timestamp, in milliseconds.
            long current = asysAgentData.getCurrentTimeMillis();

            // Four inserts run in order, each only if the one before returned true. They are the
            // main record with state 1, the mapping from ver and rev to newEId, a status row for
            // ver with no checkout user and timeout 0, and an action record with code 2. The first
            // failure leaves ok false and its message in err, and any rows already inserted are
            // left to the pool rollback marked below.
            if (nativeSql.addVersion ((Connection) con, iEid, ver, rev, 1, m_isUnicode, m_prefix, err))
            {
                if (nativeSql.addVersionElement ((Connection) con, iEid, newEId, ver, rev, m_isUnicode, m_prefix, err))
                {
                    if (nativeSql.addVersionStatus ((Connection) con, iEid, ver, "", 0, m_isUnicode, m_prefix, err))
                    {
                        if (nativeSql.addVersionAction ((Connection) con, iEid, ver, rev, 2, user, current, comment, m_isUnicode, m_prefix, err))
                        {
                            ok = true;
                        }
                    }
                }
            }

            if (!ok)
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6920;
                ts.m_resDefMsg = "Error accessing the version control tables(s) (%1).";
                ts.m_resIns1 = err.toString();
                ts.setAllPoolRollback();
                ts.m_state = 8;
                releaseSyncToken (iEid);
                return;
            }

            // Only m_dbPool is marked for commit, and only after all four inserts succeed.
            ts.setPoolCommit (m_env.m_dbPool);
            ts.m_state = 8;

            releaseSyncToken (iEid);
        }
    }

    /**
     * This method handles checking out an element.
     *
     * @param ts The state object
     * @param    p The parameters of the transaction.
     */
    private void handleCheckout (asysTransState ts, asysParmHashtable p)
    {
        String eid = p.getValue("eid");
        String iEid = nativeCmdUsrElement.convertExternalId(eid);

        // make sure we don't re-enter this code simultaneously!!
        //
        syncToken st = getSyncToken (iEid);
        // The token is held for the whole check-then-update sequence, so a second checkout of the
        // same element cannot pass the already-checked-out test before this one writes its status
        // row.
        synchronized (st)
        {


            java.lang.Object con = ts.m_db.getCon(m_env.m_dbPool);
            if (con == null)
            {
                ts.m_state = 1;
                ts.m_db.m_needPool = m_env.m_dbPool;
                releaseSyncToken (iEid);
                return;
            }

            // Authorization -- requires USER_REVISE access
            //
            if (!m_env.beenAuthorizedElement (ts, iEid, "USER_REVISE"))
            {
                releaseSyncToken (iEid);
                return;
            }

            // Running the sweep first lets a checkout whose deadline has passed be taken by a new
            // user, once the sweep is due.
            checkTimeouts ((Connection)con, ts);

            String ver = p.getValue("ver");
            String user = this.findUser(ts.m_trans, p);
            String comment = p.getValue("comment");
            // timeout must parse as an int, or Integer.parseInt throws. A silent value of exactly
            // "1" skips the action record below; any other value keeps it.
            int timeOut = Integer.parseInt (p.getValue("timeout"));
            boolean isSilent = false;
            if (p.getValue("silent").equals("1"))
            {
                isSilent = true;
            }

            // Make sure the version exists and is not already checked out
            //
            StringBuffer err = new StringBuffer();

            // If fewer than one version matches ver, the handler fails with reason 6920 and the
            // fixed insert "Invalid version" instead of a database message.
            if (nativeSql.getVersionCnt ((Connection) con, iEid, ver, "", m_dbType, m_isUnicode, m_prefix, err) < 1)
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6920;
                ts.m_resDefMsg = "Error accessing the version control tables(s) (%1).";
                ts.m_resIns1 = "Invalid version";
                ts.setAllPoolRollback();
                ts.m_state = 8;
                releaseSyncToken (iEid);
                return;
            }

            // Null means the status read failed and has already set the error fields. The rollback
            // is marked again here before the token is released.
            verRecs vRecs = this.readVersionStatus ((Connection) con, iEid, ts);
            if (vRecs == null)
            {
                ts.setAllPoolRollback();
                releaseSyncToken (iEid);
                return;
            }

            // err doubles as the output buffer: isCheckedOut appends the holder's name, and the
            // buffer then becomes insert 1 of reason 6922. Any holder counts, including the
            // caller.
            if (vRecs.isCheckedOut(ver, err))
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6922;
                ts.m_resDefMsg = "The element is already checked out to user %1.";
                ts.m_resIns1 = err.toString();
                ts.setAllPoolRollback();
                ts.m_state = 8;
                releaseSyncToken (iEid);
                return;
            }

            // we set the timeout as UTC seconds
            if (timeOut > 0)
            {
                // Turns a relative timeout into an absolute time in seconds. For example, with now
                // at 5000 seconds and a timeout of 600, the stored value is 5600. A value of 0 or
                // below is passed on unchanged.
                long now = asysAgentData.getCurrentTimeMillis() / 1000;
                timeOut = (int) (now + timeOut);
            }

            boolean ok = false;

            // Millisecond timestamp for the action record written below.
            long current = asysAgentData.getCurrentTimeMillis();

            // Writes the user and the deadline into ver's status row, then an action record with
            // code 3 unless silent. handleGetInfo later looks up code 3 to show when the checkout
            // happened and its comment.
            if (nativeSql.updVersionStatus ((Connection) con, iEid, ver, user, timeOut, m_isUnicode, m_prefix, err))
            {
                if (isSilent || nativeSql.addVersionAction ((Connection) con, iEid, ver, "", 3, user, current, comment, m_isUnicode, m_prefix, err))
                {
                    ok = true;
                }
            }

            if (!ok)
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6920;
                ts.m_resDefMsg = "Error accessing the version control tables(s) (%1).";
                ts.m_resIns1 = err.toString();
                ts.setAllPoolRollback();
                ts.m_state = 8;
                releaseSyncToken (iEid);
                return;
            }

            // Commit is marked for m_dbPool only after the status update and the optional action
            // record both succeed.
            ts.setPoolCommit (m_env.m_dbPool);
            ts.m_state = 8;

            releaseSyncToken (iEid);
        }
    }

    /**
     * This method handles unchecking out an element.
     *
     * @param ts The state object
     * @param    p The parameters of the transaction.
     */
    private void handleUnCheckout (asysTransState ts, asysParmHashtable p)
    {
        String eid = p.getValue("eid");
        String iEid = nativeCmdUsrElement.convertExternalId(eid);

        // make sure we don't re-enter this code simultaneously!!
        //
        syncToken st = getSyncToken (iEid);
        synchronized (st)
        {

            // With no connection, the token is released and the handler returns with m_state 1,
            // having written nothing.
            java.lang.Object con = ts.m_db.getCon(m_env.m_dbPool);
            if (con == null)
            {
                ts.m_state = 1;
                ts.m_db.m_needPool = m_env.m_dbPool;
                releaseSyncToken (iEid);
                return;
            }

            // Authorization -- requires USER_REVISE access
            //
            if (!m_env.beenAuthorizedElement (ts, iEid, "USER_REVISE"))
            {
                releaseSyncToken (iEid);
                return;
            }

            checkTimeouts ((Connection)con, ts);

            String ver = p.getValue("ver");
            String user = this.findUser(ts.m_trans, p);
            String comment = p.getValue("comment");
            boolean isSilent = false;
            if (p.getValue("silent").equals("1"))
            {
                isSilent = true;
            }

            // Make sure the version exists and is checked out to the user
            //
            StringBuffer err = new StringBuffer();

            // Same existence check as handleCheckout: fewer than one matching version gives reason
            // 6920 with the insert "Invalid version".
            if (nativeSql.getVersionCnt ((Connection) con, iEid, ver, "", m_dbType, m_isUnicode, m_prefix, err) < 1)
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6920;
                ts.m_resDefMsg = "Error accessing the version control tables(s) (%1).";
                ts.m_resIns1 = "Invalid version";
                ts.setAllPoolRollback();
                ts.m_state = 8;
                releaseSyncToken (iEid);
                return;
            }

            verRecs vRecs = this.readVersionStatus ((Connection) con, iEid, ts);
            if (vRecs == null)
            {
                ts.setAllPoolRollback();
                releaseSyncToken (iEid);
                return;
            }

            // Only the holder may undo a checkout, and the holder is compared with the
            // impersonated user when one is given. For example, a version held by userA and
            // requested by userB fails with reason 6923, and so does a version that is not checked
            // out at all.
            if (!vRecs.isCheckedOut(ver, user))
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6923;
                ts.m_resDefMsg = "The element is not checked out to user %1.";
                ts.m_resIns1 = err.toString();
                ts.setAllPoolRollback();
                ts.m_state = 8;
                releaseSyncToken (iEid);
                return;
            }

            boolean ok = false;

            long current = asysAgentData.getCurrentTimeMillis();

            // Clearing writes an empty user and timeout 0 into ver's status row; unless silent, an
            // action record with code 4 follows.
            if (nativeSql.updVersionStatus ((Connection) con, iEid, ver, "", 0, m_isUnicode, m_prefix, err))
            {
                if (isSilent || nativeSql.addVersionAction ((Connection) con, iEid, ver, "", 4, user, current, comment, m_isUnicode, m_prefix, err))
                {
                    ok = true;
                }
            }

            if (!ok)
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6920;
                ts.m_resDefMsg = "Error accessing the version control tables(s) (%1).";
                ts.m_resIns1 = err.toString();
                ts.setAllPoolRollback();
                ts.m_state = 8;
                releaseSyncToken (iEid);
                return;
            }

            ts.setPoolCommit (m_env.m_dbPool);
            ts.m_state = 8;

            releaseSyncToken (iEid);
        }
    }

    /**
     * This method handles checking in an element.
     *
     * @param ts The state object
     * @param    p The parameters of the transaction.
     */
    private void handleCheckin (asysTransState ts, asysParmHashtable p)
    {
        String eid = p.getValue("eid");
        String iEid = nativeCmdUsrElement.convertExternalId(eid);

        // make sure we don't re-enter this code simultaneously!!
        //
        syncToken st = getSyncToken (iEid);
        // The lock spans all the checks, inserts and content switches. The error returns inside
        // the block release the token as in the other handlers, while the success path marks the
        // commit and releases the token after the block closes.
        synchronized (st)
        {


            java.lang.Object con = ts.m_db.getCon(m_env.m_dbPool);
            if (con == null)
            {
                ts.m_state = 1;
                ts.m_db.m_needPool = m_env.m_dbPool;
                releaseSyncToken (iEid);
                return;
            }

            // Authorization -- requires USER_REVISE access
            //
            if (!m_env.beenAuthorizedElement (ts, iEid, "USER_REVISE"))
            {
                releaseSyncToken (iEid);
                return;
            }

            checkTimeouts ((Connection)con, ts);

            // ver is the checked-out version being checked in. newver and rev name the version and
            // revision being created, and newele is the element that holds their content.
            String ver = p.getValue("ver");
            String newVer = p.getValue("newver");
            String rev = p.getValue("rev");
            String newEId = p.getValue("newele");
            newEId = nativeCmdUsrElement.convertExternalId(newEId);
            String user = this.findUser(ts.m_trans, p);
            String comment = p.getValue("comment");
            // With leavechecked exactly "1", the status update that clears the checkout is skipped
            // in both branches below, so the user keeps the checkout after checking in.
            boolean leaveChecked = false;
            if (p.getValue("leavechecked").equals("1"))
            {
                leaveChecked = true;
            }

            // Make sure the version is already checked out
            //

            verRecs vRecs = this.readVersionStatus ((Connection) con, iEid, ts);
            if (vRecs == null)
            {
                ts.setAllPoolRollback();
                releaseSyncToken (iEid);
                return;
            }

            StringBuffer err = new StringBuffer();
            // Requires ver to be checked out to this user, according to the status snapshot read
            // just above.
            if (!vRecs.isCheckedOut(ver, user))
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6923;
                ts.m_resDefMsg = "The element is not checked out to user %1.";
                ts.m_resIns1 = err.toString();
                ts.setAllPoolRollback();
                ts.m_state = 8;
                releaseSyncToken (iEid);
                return;
            }


            // Make sure the new version does not already exist
            //
            if (nativeSql.getVersionCnt ((Connection) con, iEid, newVer, rev, m_dbType, m_isUnicode, m_prefix, err) > 0)
            {
                // Reached when getVersionCnt finds at least one row for newVer together with rev;
                // the request is rejected with reason 6924 before anything is written.
                ts.m_resRcode = 3;
                ts.m_resReason = 6924;
                ts.m_resDefMsg = "The new version to be created already exists.";
                ts.setAllPoolRollback();
                ts.m_state = 8;
                releaseSyncToken (iEid);
                return;
            }

            // The current version and revision are read before any write, so the switch below can
            // find the component that was current.
            com.melrelix.base.asysParmHashtable pret = readMainRecord (ts, con, iEid);
            if (pret == null)
            {
                releaseSyncToken (iEid);
                return;
            }
            String curver = pret.getValue ("curver");
            String currev = pret.getValue ("currev");

            boolean ok = false;

            long current = asysAgentData.getCurrentTimeMillis();

            // The path depends on whether a status row for newVer already exists. For example,
            // with status rows for "1" and "2", checking in as "2" takes this branch and adds only
            // a mapping and an action. Checking in as "3" takes the else branch, which also
            // creates a status row for "3".
            if (vRecs.versionExists(newVer))
            {
                // just add a new version to element mapping
                //
                if (leaveChecked || nativeSql.updVersionStatus ((Connection) con, iEid, newVer, "", 0, m_isUnicode, m_prefix, err))
                {
                    // Both branches add the mapping from newVer and rev to newEId, then an action
                    // record with code 2 stamped with current.
                    if (nativeSql.addVersionElement ((Connection) con, iEid, newEId, newVer, rev, m_isUnicode, m_prefix, err))
                    {
                        if (nativeSql.addVersionAction ((Connection) con, iEid, newVer, rev, 2, user, current, comment, m_isUnicode, m_prefix, err))
                        {
                            ok = true;
                        }
                    }
                }
            }
            else
            {
                // need all of the records added
                //
                if (leaveChecked || nativeSql.updVersionStatus ((Connection) con, iEid, ver, "", 0, m_isUnicode, m_prefix, err))
                {
                    // The new version gets its own status row, with no checkout user and timeout
                    // 0, after ver's checkout has been cleared unless leaveChecked is set.
                    if (nativeSql.addVersionStatus ((Connection) con, iEid, newVer, "", 0, m_isUnicode, m_prefix, err))
                    {
                        if (nativeSql.addVersionElement ((Connection) con, iEid, newEId, newVer, rev, m_isUnicode, m_prefix, err))
                        {
                            if (nativeSql.addVersionAction ((Connection) con, iEid, newVer, rev, 2, user, current, comment, m_isUnicode, m_prefix, err))
                            {
                                ok = true;
                            }
                        }
                    }
                }
            }

            // The content switch runs only when newVer equals the current version from the main
            // record. Otherwise the new revision is recorded while the element's content and main
            // record stay as they were.
            if (curver.equals(newVer)) // switch the components, if needed
            {
                if (ok)
                {
                    // A null cr means the mapping read failed and has set the error fields. This
                    // path marks the rollback and releases the token without setting m_state
                    // again.
                    compRecs cr = this.readVersionElements ((Connection) con, iEid, ts);
                    if (cr == null)
                    {
                        releaseSyncToken (iEid);
                        ts.setAllPoolRollback();
                        return;
                    }

                    // compId is the component that holds the revision current before this
                    // check-in, found by curver and currev. If no mapping matches it is an empty
                    // string and is passed on as such.
                    String compId = cr.getCompId (curver, currev);

                    // switch the components
                    // new is new, old is old so switch the names
                    // main record points to new record
                    //
                    ok = false;
                    // ok was reset so that only a full run of both content switches and the
                    // main-record update counts as success. The steps run in this order and stop
                    // at the first false; the last one points the main record at newVer and rev
                    // with state 1.
                    if (nativeSql.switchElementContent ((Connection) con, iEid, compId, m_isUnicode, m_prefix, err))
                    {
                        if (nativeSql.switchElementContent ((Connection) con, newEId, iEid, m_isUnicode, m_prefix, err))
                        {
                            // newver already may be the current version, but just in case
                            //
                            if (nativeSql.updVersion ((Connection) con, iEid, newVer, rev, 1, m_isUnicode, m_prefix, err))
                            {
                                ok = true;
                            }
                        }
                    }
                }
            }

            // Any failed step reports code 3 and reason 6920 with err as insert 1, and marks every
            // pool for rollback.
            if (!ok)
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6920;
                ts.m_resDefMsg = "Error accessing the version control tables(s) (%1).";
                ts.m_resIns1 = err.toString();
                ts.setAllPoolRollback();
                ts.m_state = 8;
                releaseSyncToken (iEid);
                return;
            }

        }
        // Reached only on success, after the synchronized block. Every early return inside the
        // block has already released the token, so this release pairs with getSyncToken on the
        // success path alone.
        ts.setPoolCommit (m_env.m_dbPool);
        ts.m_state = 8;

        releaseSyncToken (iEid);
    }

    /**
     * This method handles making an element current in the version control system.
     *
     * @param ts The state object
     * @param    p The parameters of the transaction.
     */
    private void handleMakeCurrent (asysTransState ts, asysParmHashtable p)
    {
        String eid = p.getValue("eid");
        String iEid = nativeCmdUsrElement.convertExternalId(eid);

        // make sure we don't re-enter this code simultaneously!!
        //
        syncToken st = getSyncToken (iEid);
        // The token serialises this switch with any other write to the same internal id.
        synchronized (st)
        {


            java.lang.Object con = ts.m_db.getCon(m_env.m_dbPool);
            if (con == null)
            {
                ts.m_state = 1;
                ts.m_db.m_needPool = m_env.m_dbPool;
                releaseSyncToken (iEid);
                return;
            }

            // Authorization -- requires USER_REVISE access
            //
            if (!m_env.beenAuthorizedElement (ts, iEid, "USER_REVISE"))
            {
                releaseSyncToken (iEid);
                return;
            }

            checkTimeouts ((Connection)con, ts);

            // ver and rev name the version and revision to make current; nothing here requires it
            // to be the latest one.
            String newver = p.getValue("ver");
            String newrev = p.getValue("rev");
            String user = this.findUser(ts.m_trans, p);
            String comment = p.getValue("comment");

            com.melrelix.base.asysParmHashtable pret = readMainRecord (ts, con, iEid);
            if (pret == null)
            {
                releaseSyncToken (iEid);
                return;
            }
            String curver = pret.getValue ("curver");
            String currev = pret.getValue ("currev");

            // Mappings are read after the main record, so the old and the new component ids come
            // from one list. A null result has already set the error fields.
            compRecs cr = this.readVersionElements ((Connection) con, iEid, ts);
            if (cr == null)
            {
                ts.setAllPoolRollback();
                releaseSyncToken (iEid);
                return;
            }

            // Both lookups need the exact version and revision. A pair without a mapping yields an
            // empty string, which is passed to switchElementContent unchanged.
            String oldCompId = cr.getCompId (curver, currev);
            String newCompId = cr.getCompId (newver, newrev);

            StringBuffer err = new StringBuffer();
            boolean ok = false;

            long current = asysAgentData.getCurrentTimeMillis();

            // Same two content switches as handleCheckin: first the main id with the old
            // component, then the new component with the main id. Next the main record is set to
            // the requested version and revision with state 1, and an action record with code 7 is
            // written. Each step runs only if the one before returned true.
            if (nativeSql.switchElementContent ((Connection) con, iEid, oldCompId, m_isUnicode, m_prefix, err))
            {
                if (nativeSql.switchElementContent ((Connection) con, newCompId, iEid, m_isUnicode, m_prefix, err))
                {
                    if (nativeSql.updVersion ((Connection) con, iEid, newver, newrev, 1, m_isUnicode, m_prefix, err))
                    {
                        if (nativeSql.addVersionAction ((Connection) con, iEid, newver, newrev, 7, user, current, comment, m_isUnicode, m_prefix, err))
                        {
                            ok = true;
                        }
                    }
                }
            }

            // A failed step reports reason 6920 with err as insert 1 and marks every pool for
            // rollback.
            if (!ok)
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6920;
                ts.m_resDefMsg = "Error accessing the version control tables(s) (%1).";
                ts.m_resIns1 = err.toString();
                ts.setAllPoolRollback();
                ts.m_state = 8;
                releaseSyncToken (iEid);
                return;
            }

        }
        // Commit and release happen after the block, on the success path only.
        ts.setPoolCommit (m_env.m_dbPool);
        ts.m_state = 8;

        releaseSyncToken (iEid);
    }

    /**
     * determine user name for impersonate check
     * @param t The transaction
     * @param p The parameters of the transaction.
     * @return  the user to use
     */
    private String findUser (asysTransact t, asysParmHashtable p)
    {
        // A non-empty impersonate value wins; null or an empty string falls back to the
        // transaction's user. The result is the actor in action records and the user compared with
        // the checkout holder.
        String ret = p.getValue("impersonate");
        if (ret != null && ret.length() > 0)
        {
            return ret;
        }

        return t.m_user;
    }

    /**
     * This method gets the main version record.
     *
     * @param ts The state object
     * @param    con The database connection
     * @param    eid The element id
     * @return    the parameter hashtable with the record
     */
    private com.melrelix.base.asysParmHashtable readMainRecord (asysTransState ts, java.lang.Object con, String eid)
    {
        // Every row overwrites the same four keys, so with several rows the last one wins, and
        // with none the table stays empty, which callers read as no version record. Null is
        // returned only on a failed query or row read, after code 3, reason 6920 and a rollback
        // for every pool have been set.
        com.melrelix.base.asysParmHashtable ret = new com.melrelix.base.asysParmHashtable();
        boolean hadErr = false;
        String errIns = "";
        StringBuffer err = new StringBuffer();
        nativeSqlResult sres = new nativeSqlResult();
        if (nativeSql.getVersion ((Connection) con, eid, sres, m_dbType, m_prefix, err))
        {
            try
            {
                ResultSet rs = sres.m_resSet;
                while (rs.next())
                {
                    // Keys eid, curver, currev and state take query columns 1 to 4 in that order.
                    ret.setValue ("eid", rs.getString(1).trim());
                    ret.setValue ("curver", rs.getString(2).trim());
                    ret.setValue ("currev", rs.getString(3).trim());
                    ret.setValue ("state", rs.getString(4).trim());
                }

                // A failure while closing is treated like any other SQL error and makes the method
                // return null.
                rs.close();
                sres.m_statement.close();
            }
            catch (SQLException se)
            {
                hadErr = true;
                errIns = se.getMessage();
            }
        }
        else
        {
            hadErr = true;
            errIns = err.toString();
        }

        if (hadErr)
        {
            ts.m_resRcode = 3;
            ts.m_resReason = 6920;
            ts.m_resDefMsg = "Error accessing the version control tables(s) (%1).";
            ts.m_resIns1 = errIns;
            ts.setAllPoolRollback();
            ts.m_state = 8;

            return null;
        }

        return ret;
    }

    /**
     * This method gets the last history item of a certain action type for a version.
     *
     * @param ts The state object
     * @param    con The database connection
     * @param    eid The element id
     * @param    ver The version
     * @param    action The action
     * @return    the parameter hashtable with the record
     */
    private com.melrelix.base.asysParmHashtable readActionRecord (asysTransState ts, java.lang.Object con, String eid, String ver, int action)
    {
        // Only the first row is read, so which entry comes back depends on the order of
        // getSpecificVersionHistory's result. No match leaves the table empty; null means failure
        // after the error fields are set.
        com.melrelix.base.asysParmHashtable ret = new com.melrelix.base.asysParmHashtable();
        boolean hadErr = false;
        String errIns = "";
        StringBuffer err = new StringBuffer();
        nativeSqlResult sres = new nativeSqlResult();
        if (nativeSql.getSpecificVersionHistory ((Connection) con, eid, ver, action, sres, m_dbType, m_isUnicode, m_prefix, err))
        {
            try
            {
                String tmp;
                ResultSet rs = sres.m_resSet;
                if (rs.next())
                {
                    ret.setValue ("eid", rs.getString(1).trim());

                    // Version, revision and comment are stored as empty strings when null; action,
                    // actor and occurred are only trimmed.
                    tmp = rs.getString(2);
                    if (tmp == null)
                    {
                        tmp = "";
                    }
                    ret.setValue ("ver", tmp.trim());

                    tmp = rs.getString(3);
                    if (tmp == null)
                    {
                        tmp = "";
                    }
                    ret.setValue ("rev", tmp.trim());

                    ret.setValue ("action", rs.getString(4).trim());
                    ret.setValue ("actor", rs.getString(5).trim());
                    ret.setValue ("occurred", rs.getString(6).trim());

                    tmp = rs.getString(7);
                    if (tmp == null)
                    {
                        tmp = "";
                    }
                    ret.setValue ("comment", tmp.trim());
                }

                rs.close();
                sres.m_statement.close();
            }
            catch (SQLException se)
            {
                hadErr = true;
                errIns = se.getMessage();
            }
        }
        else
        {
            hadErr = true;
            errIns = err.toString();
        }

        if (hadErr)
        {
            ts.m_resRcode = 3;
            ts.m_resReason = 6920;
            ts.m_resDefMsg = "Error accessing the version control tables(s) (%1).";
            ts.m_resIns1 = errIns;
            ts.setAllPoolRollback();
            ts.m_state = 8;

            return null;
        }

        return ret;
    }

    /**
     * This method gets the checkout status of the element.
     *
     * @param ts The state object
     * @param    con The database connection
     * @param    eid The element id
     * @return    the verRecs class with the record
     */
    private verRecs readVersionStatus (java.sql.Connection con, String eid, asysTransState ts)
    {
        // Builds three parallel vectors with one entry per status row, so index i in each refers
        // to the same row, and isCheckedOut depends on that. Null means the query or a row read
        // failed after the error fields and the rollback were set.
        verRecs ret = new verRecs();
        boolean hadErr = false;
        String errIns = "";
        StringBuffer err = new StringBuffer();
        nativeSqlResult sres = new nativeSqlResult();
        if (nativeSql.getVersionStatus (con, eid, sres, m_dbType, m_prefix, err))
        {
            try
            {
                String tmp;
                ResultSet rs = sres.m_resSet;
                while (rs.next())
                {
                    tmp = rs.getString(1).trim();      // not used
                    ret.m_version.addElement (rs.getString(2).trim());

                    // A null checkout user becomes an empty string, which isCheckedOut treats as
                    // not checked out.
                    tmp = rs.getString(3);
                    if (tmp == null)
                    {
                        tmp = "";
                    }

                    ret.m_checkout.addElement (tmp.trim());
                    ret.m_checkto.addElement (rs.getString(4).trim());
                }

                rs.close();
                sres.m_statement.close();
            }
            catch (SQLException se)
            {
                hadErr = true;
                errIns = se.getMessage();
            }
        }
        else
        {
            hadErr = true;
            errIns = err.toString();
        }

        if (hadErr)
        {
            ts.m_resRcode = 3;
            ts.m_resReason = 6920;
            ts.m_resDefMsg = "Error accessing the version control tables(s) (%1).";
            ts.m_resIns1 = errIns;
            ts.setAllPoolRollback();
            ts.m_state = 8;

            return null;
        }

        return ret;
    }

    /**
     * Holds one element's status rows as three index-aligned vectors filled by readVersionStatus.
     * Entries are searched linearly in insertion order, so with duplicate versions the first
     * matching row decides.
     */
    private class verRecs
    {
        /**
         * Version name of each status row.
         */
        public Vector m_version = new Vector();
        /**
         * Checkout user of each row, empty when the version is not checked out.
         */
        public Vector m_checkout = new Vector();
        public Vector m_checkto = new Vector();

        /**
         * check to see if version is checked out, if so, who to
         * @param   ver The version
         * @param    user The user to fill in if appropriate
         * @return    true if checked out, false otherwise
        */
        public boolean isCheckedOut (String ver, StringBuffer user)
        {
            // Stops at the first row whose version matches and whose user is non-empty. For
            // example, with rows ("1", "") and ("1", "userA"), asking for "1" skips the first and
            // appends userA. The name is appended to whatever the buffer already holds, so callers
            // pass an empty buffer.
            for (int i=0; i<m_version.size(); i++)
            {
                String tstVer = (String) m_version.elementAt(i);
                String tstUser = (String) m_checkout.elementAt(i);

                if (tstVer.equals(ver) && tstUser.length() > 0)
                {
                    // Checked out
                    //
                    user.append (tstUser);
                    return true;
                }
            }

            return false;
        }

        /**
         * check to see if version is checked out to a particular user
         * @param   ver The version
         * @param    user The user to check
         * @return    true if checked out, false otherwise
        */
        public boolean isCheckedOut (String ver, String user)
        {
            // True only if the version is checked out and its holder equals user exactly, case
            // included. For example, a holder "userA" and a caller "UserA" give false.
            boolean ret = false;

            StringBuffer checkedUser = new StringBuffer();
            if (isCheckedOut (ver, checkedUser))
            {
                if (user.equals(checkedUser.toString()))
                {
                    ret = true;
                }
            }

            return ret;
        }


        /**
         * check to see if a version exists
         * @param   ver The version
         * @return    true if the version exists, false otherwise
        */
        public boolean versionExists (String ver)
        {
            // Matches any row with this version, checked out or not. handleCheckin uses it to
            // decide whether a status row still has to be created.
            for (int i=0; i<m_version.size(); i++)
            {
                String tstVer = (String) m_version.elementAt(i);

                if (tstVer.equals(ver))
                {
                    // exists
                    //
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * This method gets the component ids, versions, and revisions of the element.
     *
     * @param ts The state object
     * @param    con The database connection
     * @param    eid The element id
     * @return    the compRecs class with the record
     */
    private compRecs readVersionElements (java.sql.Connection con, String eid, asysTransState ts)
    {
        // Fills three index-aligned vectors, one entry per mapping row: the component id from
        // column 2 (empty when null), the version from column 3 and the revision from column 4.
        // Null means failure after the error fields and the rollback were set.
        compRecs ret = new compRecs();
        boolean hadErr = false;
        String errIns = "";
        StringBuffer err = new StringBuffer();
        nativeSqlResult sres = new nativeSqlResult();
        if (nativeSql.getVersionElements (con, eid, sres, m_dbType, m_prefix, err))
        {
            try
            {
                String tmp;
                ResultSet rs = sres.m_resSet;
                while (rs.next())
                {
                    tmp = rs.getString(1).trim();
                    tmp = rs.getString(2);
                    if (tmp == null)
                    {
                        tmp = "";
                    }

                    ret.m_comp.addElement (tmp.trim());
                    ret.m_version.addElement (rs.getString(3).trim());
                    ret.m_revision.addElement (rs.getString(4).trim());
                }

                rs.close();
                sres.m_statement.close();
            }
            catch (SQLException se)
            {
                hadErr = true;
                errIns = se.getMessage();
            }
        }
        else
        {
            hadErr = true;
            errIns = err.toString();
        }

        if (hadErr)
        {
            ts.m_resRcode = 3;
            ts.m_resReason = 6920;
            ts.m_resDefMsg = "Error accessing the version control tables(s) (%1).";
            ts.m_resIns1 = errIns;
            ts.setAllPoolRollback();
            ts.m_state = 8;

            return null;
        }

        return ret;
    }

    /**
     * Component mappings of one element as parallel vectors filled by readVersionElements; a
     * lookup needs both the version and the revision.
     */
    private class compRecs
    {
        public Vector m_comp = new Vector();
        public Vector m_version = new Vector();
        public Vector m_revision = new Vector();

        /**
         * find the component id of a version and revision
         * @param   ver The version
         * @param    rev The revision
         * @return    the component id, or empty if not found
        */
        public String getCompId (String ver, String rev)
        {
            // Returns the component of the first row whose version and revision both match. For
            // example, with rows ("1","1") and ("1","2"), asking for ("1","2") returns the second
            // component id, and asking for ("2","1") returns an empty string.
            for (int i=0; i<m_version.size(); i++)
            {
                String tstVer = (String) m_version.elementAt(i);
                String tstRev = (String) m_revision.elementAt(i);


                if (tstVer.equals(ver) && tstRev.equals(rev))
                {
                    // found
                    //
                    return (String) m_comp.elementAt(i);
                }
            }

            return "";
        }
    }


    /**
     * Under the table's monitor, returns the existing token for eid with its count raised, or
     * creates one with count 1. Callers synchronize on the returned object, so handlers for the
     * same id share one monitor while different ids get different tokens. For example, two
     * handlers for one id raise the count to 2, and the token stays in the table until both have
     * released it.
     */
    private syncToken getSyncToken (String eid)
    {
        syncToken st = null;

        synchronized (m_versionIds)
        {
            st = (syncToken) m_versionIds.get (eid);
            if (st == null)
            {
                st = new syncToken();
                st.m_eid = eid;
                st.m_refCnt = 1;
                m_versionIds.put (eid, st);
            }
            else
            {
                st.m_refCnt++;
            }
        }

        return st;
    }

    /**
     * Lowers the count and removes the entry at zero, so the next getSyncToken for that id creates
     * a new token. It needs a matching earlier getSyncToken: with no entry for eid, st is null and
     * the decrement throws a NullPointerException.
     */
    private void releaseSyncToken (String eid)
    {
        synchronized (m_versionIds)
        {
            syncToken st = (syncToken) m_versionIds.get (eid);
            st.m_refCnt--;

            if (st.m_refCnt == 0)
            {
                m_versionIds.remove(eid);
            }

        }
    }

    /**
     * Monitor object for one element id. m_refCnt counts handlers holding or waiting for it and is
     * changed only while m_versionIds is locked.
     */
    private class syncToken
    {
        String m_eid = "";
        int m_refCnt = 0;
    }

    /**
     * Time, in seconds, of the last completed timeout sweep. Starting at 0 makes the first call
     * sweep.
     */
    long m_lastChecked = 0;

    /**
     * check to see if any checkouts have timed out
    */
    private void checkTimeouts (Connection con, asysTransState ts)
    {
        // Sweeps only when more than 3600 seconds have passed since the last completed sweep. For
        // example, with m_lastChecked at 10000, a call at 13600 skips and a call at 13601 sweeps.
        long now = asysAgentData.getCurrentTimeMillis() / 1000;
        if ((now - m_lastChecked) > 3600)
        {
               // get all of the timed out checkouts, and clear their checkouts
            nativeSqlResult sres = new nativeSqlResult();
            StringBuffer err = new StringBuffer();
            // The query gets the current time in seconds, the same unit handleCheckout stores as
            // the checkout deadline.
            if (nativeSql.getCheckoutTimeouts (con, (int) now, sres, m_dbType, m_prefix, err))
            {
                try
                {
                    ResultSet rs = sres.m_resSet;

                    boolean oneUpdated = false;
                    // Each expired row gets its checkout cleared and an action record with code 5
                    // and actor "$SYSTEM$". The results of the two calls are not tested, so a row
                    // that fails does not stop the rest.
                    while (rs.next())
                    {
                        long current = asysAgentData.getCurrentTimeMillis();

                        // timed out, clear
                        //
                        String eid = rs.getString(1).trim();
                        String ver = rs.getString(2).trim();
                        nativeSql.updVersionStatus (con, eid, ver, "", 0, m_isUnicode, m_prefix, err);
                        nativeSql.addVersionAction (con, eid, ver, "", 5, "$SYSTEM$", current, "", m_isUnicode, m_prefix, err);

                        oneUpdated = true;
                    }

                    // m_lastChecked moves forward only after the loop finishes. An SQLException
                    // skips this line, so the next handler call tries the sweep again.
                    m_lastChecked = now;
                    rs.close();
                    sres.m_statement.close();

                    // Commit is marked only when at least one row was cleared, and only for
                    // m_dbPool.
                    if (oneUpdated)
                    {
                        ts.setPoolCommit(m_env.m_dbPool);
                    }
                }
                catch (SQLException e)
                {
                    ;
                }
            }
        }
    }


    /**
     * get the version list of one element
     * @param eid       The element's id
     * @return          The list of versions
    */
    public asysParmList getVersions (String eid, asysTransState ts)
    {
        // Returns the element first, then one entry per component mapping, each with type "0"; an
        // element with two mappings yields three entries. With no connection it returns null after
        // setting m_state 1 and m_needPool.
        asysParmList pList = new asysParmList();

        java.lang.Object con = ts.m_db.getCon(m_env.m_dbPool);
        if (con == null)
        {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
            return null;
        }

        // id is external format
        String elemId = nativeCmdUsrElement.convertExternalId (eid);

        compRecs recs = this.readVersionElements ((Connection) con, elemId, ts);
        asysParmHashtable h = new asysParmHashtable();
        // The first entry carries the internal id, while the component entries carry the ids as
        // stored in the mapping rows.
        h.setValue("eid", elemId);
        h.setValue("type", new String("0"));
        pList.add(h);
        // A failed read still returns the one-entry list, and the error fields and rollback set by
        // readVersionElements stay in ts.
        if (recs == null)
        {
            return pList;
        }

        for (int i=0; i<recs.m_comp.size(); i++)
        {
            h = new asysParmHashtable();
            String veid = (String) recs.m_comp.elementAt(i);

            h.setValue("eid", veid);
            h.setValue("type", new String("0"));
            pList.add(h);
        }
        return pList;
    }

    /**
     * get the list of versions of a list of elements
     * @param idList        The list of elements id
     * @return                The list of versions
    */
    public asysParmList getVersions (asysParmList idList, asysTransState ts)
    {
        // For each input entry, adds that entry object unchanged, with its external id, followed
        // by one new entry per component of that element. A null idList gives an empty list, but
        // only after a connection has been obtained.
        asysParmList pList = new asysParmList();

        java.lang.Object con = ts.m_db.getCon(m_env.m_dbPool);
        if (con == null)
        {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
            return null;
        }

        if (idList == null)
        {
            return pList;
        }

        for (int j=0; j<idList.count(); j++)
        {
            asysParmHashtable h = (asysParmHashtable)idList.get(j);
            // elementids are in external format
            String eid = nativeCmdUsrElement.convertExternalId (h.getValue("eid"));


            compRecs recs = this.readVersionElements ((Connection) con, eid, ts);
            pList.add(h);

            // A failed read for one element skips only that element's components. The loop goes on
            // with the next id while the error fields stay set in ts.
            if (recs == null)
            {
                continue;
            }

            for (int i=0; i<recs.m_comp.size(); i++)
            {
                h = new asysParmHashtable();
                String veid = (String) recs.m_comp.elementAt(i);
                h.setValue("eid", veid);
                h.setValue("type", new String("0"));
                pList.add(h);
            }
        }
        return pList;
    }
}
