package com.melrelix.apis.asys;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

/** This class is for version/revision apis */
public class asysUsrVersionElement extends asysApiBase
{
    /**
     * m_op records which request was last sent, so that xmitResponse knows which fields to fill
     * from the reply: 1 for check in, 2 for the revision tree, 3 for history and 4 for status. It
     * must be set before xmit is called.
     */
    private int m_op;
    public String m_elementId = "";
    public asysParmResult m_revTree = null;  // resulting revTree
    public String m_currentRev = "";         // current revision of this object
    public String m_currentVer = "";         // current version of this object
    public String m_status = "1";            // Version/Revision status
    public String m_checkedUser = "";        // user object is checked out to
    public String m_checkedWhen = "";        // when object is checked out
    public String m_checkedComment = "";     // comment for checked out object
    // Allows the caller to impersonate another user to take the version action.

    public String m_impersonate = null;      // actor to act on behalf of...

    public asysParmResult m_history = null;  // result of get version history

    public asysUsrVersionElement(asysConnectBase connect)
    {
        setConnect(connect);
    }
    /**
    Look up the version status of an element.

    @param eid full element id in :: separated format, empty to reuse m_elementId

    @see m_currentRev
    @see m_currentVer
    @see m_status
    @see m_checkedUser
    @see m_checkedWhen
    @see m_checkedComment

    @return 0 on success, another number otherwise, see m_lastError
    @see getLastError()
    @see getLastError(StringBuffer)
    @see getLastError(StringBuffer, StringBuffer)
    */
    public int retrieveStatus(String eid)
    {
        int rc;

        m_op = 4;
        // An empty eid keeps the previous m_elementId, so one object can be reused for several
        // calls on the same element. A null eid throws before any request is sent.
        if (eid.length() > 0) m_elementId = eid;

        // Setting m_op to 4 makes the reply fill the current version, revision, status and the
        // check out user, time and comment.
        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p  = createParm(t, m_elementId, asysCmnd.NATIVE_USR_VERINFO);
        p.setValue("eid", m_elementId);

        rc = xmit(t);

        return rc;
    }

    /**
    Look up a revision tree.

    @param eid full element id in :: separated format, empty to reuse m_elementId

    @see m_revTree
    @see getRevTVersion()
    @see getRevTRevision()
    @see getCompId()
    @see m_currentRev
    @see m_currentVer
    @see isCurrent()
    @see m_status

    @return 0 on success, another number otherwise, see m_lastError
    @see getLastError()
    @see getLastError(StringBuffer)
    @see getLastError(StringBuffer, StringBuffer)
    */
    public int retrieveRevisionTree(String eid)
    {
        int rc;

        // Setting m_op to 2 makes the reply store the revision tree in m_revTree and also refresh
        // m_currentRev, m_currentVer and m_status.
        m_op = 2;
        if (eid.length() > 0) m_elementId = eid;

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p  = createParm(t, m_elementId, asysCmnd.NATIVE_USR_VERGETTREE);
        p.setValue("eid", m_elementId);

        rc = xmit(t);

        return rc;
    }

    /**
    Convert current object tree to support version/revision control.

    A new element is created for the version and revision passed in, and
    then the element is placed under revision control.

    @param eid full element id in :: separated format, empty to reuse m_elementId
    @param ver version string
    @param rev revision string
    @param comments comment for the action

    @return 0 on success, another number otherwise, see m_lastError
    */

    public int addRevisionControl(String eid, String ver, String rev,
                                  String comments)
    {
        int rc;

        if (eid.length() > 0)
            m_elementId = eid;

        // The gateway is the text before the first "::" and the class is the text after the last
        // "::". For "gw::a::doc" the gateway is "gw" and the class is "doc". An id with no "::"
        // makes indexOf return -1, and substring then throws.
        int pos = m_elementId.indexOf("::");
        String gateway = m_elementId.substring(0, pos);

        pos = m_elementId.lastIndexOf("::");
        String eclass = m_elementId.substring(pos + 2, m_elementId.length());

        // create the element holding the initial revision
        asysUsrElement ueTmp = new asysUsrElement(getConnect());
        // The new element is described as "ver, rev", so ver "2" and rev "5" give "2, 5". Unlike
        // checkIn, this description is not cut to 63 characters.
        ueTmp.setInfo(ver + ", " + rev, "NONE", eclass, "");
        ueTmp.m_checkAllowVersions = true;

        // The revision element must exist before the request is sent, because its id goes out as
        // "newele". If creation fails, its error is copied to this object and nothing more is
        // sent.
        rc = ueTmp.create(gateway);
        if (rc != 0) {
            m_lastError = ueTmp.m_lastError;
            return rc;
        }

        m_op = 1;
        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p  = createParm(t, m_elementId, asysCmnd.NATIVE_USR_VERADDCONTROL);
        p.setValue("eid", m_elementId);
        p.setValue("ver", ver);
        p.setValue("rev", rev);
        p.setValue("comment", comments);
        p.setValue("newele", ueTmp.m_elementId);
        if (m_impersonate != null)
            p.setValue("impersonate", m_impersonate);

        // A failed request here leaves the element created above in place, whereas checkIn deletes
        // its element when the request fails.
        rc = xmit(t);

        return rc;
    }

    /**
    Get version/revision history on an element. If the element id is
    empty, m_elementId is used.

    @param eid full element id in :: separated format

    @see m_history
    @see getHistoryCount()
    @see getHistoryField()

    @return 0 on success, another number otherwise, see m_lastError
    @see getLastError()
    @see getLastError(StringBuffer)
    @see getLastError(StringBuffer, StringBuffer)
    */
    public int retrieveHistory(String eid)
    {
        int rc;

        // History replies are handled as m_op 3, which stores t.m_data in m_history.
        m_op = 3;
        if (eid.length() > 0) m_elementId = eid;

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p  = createParm(t, m_elementId, asysCmnd.NATIVE_USR_VERGETHISTORY);
        p.setValue("eid", m_elementId);

        rc = xmit(t);

        return rc;
    }

    /**
    Place a lock on a version to do any actions on a revision.

    @param eid full element id in :: separated format
    @param ver version update state
    @param comment comment for the action
    @param timeOut time out
    @param silent flag to request a silent check out

    @return 0 on success, another number otherwise, see m_lastError
    @see getLastError()
    @see getLastError(StringBuffer)
    @see getLastError(StringBuffer, StringBuffer)
    */
    public int checkOut(String eid, String ver, String comment, int timeOut,
                        boolean silent)
    {
        int rc;

        // checkOut, unCheckOut and changeCurrent also set m_op to 3, so a successful reply to them
        // replaces m_history with t.m_data.
        m_op = 3;
        if (eid.length() > 0) m_elementId = eid;

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p  = createParm(t, m_elementId, asysCmnd.NATIVE_USR_VERCHECKOUT);
        p.setValue("eid", m_elementId);
        p.setValue("ver", ver);
        p.setValue("comment", comment);
        // The timeout is sent as decimal text, so 30 becomes "30".
        p.setValue("timeout", Integer.toString(timeOut));
        // The "silent" and "impersonate" keys are sent only when asked for; otherwise they are
        // left out of the request rather than sent empty.
        if (silent) p.setValue("silent", "1");
        if (m_impersonate != null)
            p.setValue("impersonate", m_impersonate);

        rc = xmit(t);

        return rc;
    }

    /**
    Remove a lock on a version.

    @param eid full element id in :: separated format
    @param ver version update state
    @param comment comment for the action
    @param silent flag to request a silent undo of the check out

    @return 0 on success, another number otherwise, see m_lastError
    */
    public int unCheckOut(String eid, String ver, String comment, boolean silent)
    {
        int rc;

        m_op = 3;
        if (eid.length() > 0) m_elementId = eid;

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p  = createParm(t, m_elementId, asysCmnd.NATIVE_USR_VERUNCHECKOUT);
        p.setValue("eid", m_elementId);
        p.setValue("ver", ver);
        p.setValue("comment", comment);
        if (silent) p.setValue("silent", "1");
        if (m_impersonate != null)
            p.setValue("impersonate", m_impersonate);

        rc = xmit(t);

        return rc;
    }

    /**
    Check back in a version with an update to a new revision number

    @param eid full element id in :: separated format
    @param ver version update state
    @param newVer new version update state
    @param rev revision
    @param comment comment for the action
    @param file source file name
    @param cClass site specific classification as used in publishing
    @param archive source archive for object
    @param keepChecked flag to keep in the checked out state

    @return 0 on success, another number otherwise, see m_lastError
    */
    public int checkIn(String eid, String ver, String newVer,
            String rev, String comment, String file,
            String cClass, String archive, boolean keepChecked)
    {
        int rc;

        m_op = 1;
        if (eid.length() > 0) m_elementId = eid;

        // create shell component to attach it too
        int pos = m_elementId.indexOf("::");
        // engine is the text before the first "::" and eClass the text after the last "::". The id
        // must contain "::", or substring throws.
        int epos = m_elementId.lastIndexOf("::");

        String engine = m_elementId.substring(0, pos);
        String eClass = m_elementId.substring(epos + 2, m_elementId.length());

        asysUsrElement revE = new asysUsrElement(getConnect());
        String descr = ver + ", " + rev;
        // A description over 64 characters is cut to its first 63, so a 70 character "ver, rev"
        // keeps 63 characters. A description of exactly 64 characters is kept whole.
        if (descr.length() > 64)
            descr = descr.substring(0, 63);
        revE.setInfo(descr, "NONE", eClass, file);
        revE.m_archive = archive;
        revE.m_cClassId = cClass;

        // The shell element holding the new revision is created first, because its id is sent as
        // "newele" in the check in request.
        rc = revE.create(engine);
        if (rc != 0) {
            m_lastError = revE.m_lastError;
            return rc;
        }

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p  = createParm(t, m_elementId, asysCmnd.NATIVE_USR_VERCHECKIN);
        p.setValue("eid", m_elementId);
        p.setValue("newele", revE.m_elementId);
        p.setValue("ver", ver);
        p.setValue("newver", newVer);
        p.setValue("rev", rev);
        p.setValue("comment", comment);
        if (keepChecked) p.setValue("leavechecked", "1");
        if (m_impersonate != null)
            p.setValue("impersonate", m_impersonate);

        rc = xmit(t);

        // If the check in request fails, the shell element created above is deleted, so it is not
        // left unattached. Any error from delete is ignored and rc still comes from the check in.
        if (rc != 0) {
            revE.delete();
        }

        return rc;
    }

    /**
    Check back in a version with an update to a new revision number

    @param eid full element id in :: separated format
    @param ver version update state
    @param newVer new version update state
    @param rev revision
    @param comment comment for the action
    @param file source file name
    @param cClass site specific classification as used in publishing
    @param archive source archive for object
    @param filter Filter to apply on imported object
    @param filterParm parameter of filter to apply on imported object
    @param keepChecked flag to keep in the checked out state

    @return 0 on success, another number otherwise, see m_lastError
    */
    public int checkIn(String eid, String ver, String newVer,
            String rev, String comment, String file,
            String cClass, String archive, String filter, String filterParm, boolean keepChecked)
    {
        int rc;

        m_op = 1;
        if (eid.length() > 0) m_elementId = eid;

        // create shell component to attach it too
        int pos = m_elementId.indexOf("::");
        int epos = m_elementId.lastIndexOf("::");

        String engine = m_elementId.substring(0, pos);
        String eClass = m_elementId.substring(epos + 2, m_elementId.length());

        asysUsrElement revE = new asysUsrElement(getConnect());
        String descr = ver + ", " + rev;
        if (descr.length() > 64)
            descr = descr.substring(0, 63);
        revE.setInfo(descr, "NONE", eClass, file);
        revE.m_archive = archive;
        revE.m_cClassId = cClass;

        // This overload is the same as the plain check in, except that filter and filterParm are
        // passed on to create the revision element.
        rc = revE.create(engine, filter, filterParm);
        if (rc != 0) {
            m_lastError = revE.m_lastError;
            return rc;
        }

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p  = createParm(t, m_elementId, asysCmnd.NATIVE_USR_VERCHECKIN);
        p.setValue("eid", m_elementId);
        p.setValue("newele", revE.m_elementId);
        p.setValue("ver", ver);
        p.setValue("newver", newVer);
        p.setValue("rev", rev);
        p.setValue("comment", comment);
        if (keepChecked) p.setValue("leavechecked", "1");
        if (m_impersonate != null)
            p.setValue("impersonate", m_impersonate);

        rc = xmit(t);

        if (rc != 0) {
            revE.delete();
        }

        return rc;
    }

    /**
    Check back in a version with an update to a new revision number

    @param eid full element id in :: separated format
    @param ver version update state
    @param newVer new version update state
    @param rev revision
    @param comment comment for the action
    @param fileData source file data
    @param cClass site specific classification as used in publishing
    @param archive source archive for object
    @param keepChecked flag to keep in the checked out state

    @return 0 on success, another number otherwise, see m_lastError
    */
    public int checkIn(String eid, String ver, String newVer,
            String rev, String comment, ByteArrayInputStream fileData,
            String cClass, String archive, boolean keepChecked)
    {
        int rc;

        m_op = 1;
        if (eid.length() > 0) m_elementId = eid;

        // create shell component to attach it too
        int pos = m_elementId.indexOf("::");
        int epos = m_elementId.lastIndexOf("::");

        String engine = m_elementId.substring(0, pos);
        String eClass = m_elementId.substring(epos + 2, m_elementId.length());

        asysUsrElement revE = new asysUsrElement(getConnect());
        String descr = ver + ", " + rev;
        if (descr.length() > 64)
            descr = descr.substring(0, 63);
        revE.setInfo(descr, "NONE", eClass, "");
        revE.m_archive = archive;
        revE.m_cClassId = cClass;

        // The revision content comes from the stream rather than a file name, which is why setInfo
        // above gets an empty file.
        rc = revE.create(engine, fileData, "", "");
        if (rc != 0) {
            m_lastError = revE.m_lastError;
            return rc;
        }

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p  = createParm(t, m_elementId, asysCmnd.NATIVE_USR_VERCHECKIN);
        p.setValue("eid", m_elementId);
        p.setValue("newele", revE.m_elementId);
        p.setValue("ver", ver);
        p.setValue("newver", newVer);
        p.setValue("rev", rev);
        p.setValue("comment", comment);
        if (keepChecked) p.setValue("leavechecked", "1");
        if (m_impersonate != null)
            p.setValue("impersonate", m_impersonate);

        rc = xmit(t);

        if (rc != 0) {
            revE.delete();
        }

        return rc;
    }

    /**
    Set the current release or version for this element tree

    @param eid full element id in :: separated format
    @param newVer new current version
    @param newRev new current revision
    @param comment comment for the action

    @return 0 on success, another number otherwise, see m_lastError
    */
    public int changeCurrent(String eid, String newVer, String newRev,
                             String comment)
    {
        int rc;

        m_op = 3;
        if (eid.length() > 0) m_elementId = eid;

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p  = createParm(t, m_elementId, asysCmnd.NATIVE_USR_VERMAKECURRENT);
        p.setValue("eid", m_elementId);
        p.setValue("ver", newVer);
        p.setValue("rev", newRev);
        p.setValue("comment", comment);
        if (m_impersonate != null)
            p.setValue("impersonate", m_impersonate);

        rc = xmit(t);

        return rc;
    }

    /**
    Process the response to the transaction call.

    @param t transact API element being processed

    @return code of transactions, 0 on success, anything else is an error
    */
    public int xmitResponse(asysTransact t)
    {
        // Any non-zero code only records the error text. The op specific fields keep their earlier
        // values.
        int rc = t.m_rCode;
        if (rc != 0)
        {
            setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
        }
        else if (m_op == 1) // check in
        {
        }
        else if (m_op == 2) // retrieveRevTree
        {
            // we also have several other values to save
            asysParmHashtable p = (asysParmHashtable)(t.m_parm);
            // currev, curver and state come from the reply parameters, while the tree rows come
            // from t.m_data.
            m_currentRev = p.getValue("currev");
            m_currentVer = p.getValue("curver");
            m_status = p.getValue("state");

            asysParmResult res = (asysParmResult)(t.m_data);
            m_revTree = res;
        }
        else if (m_op == 3) // get version history
        {
            m_history = (asysParmResult)(t.m_data);
        }
        else if (m_op == 4) //Get version status
        {
            asysParmHashtable p = (asysParmHashtable)(t.m_parm);
            m_currentRev = p.getValue("currev");
            m_currentVer = p.getValue("curver");
            m_status = p.getValue("state");
            m_checkedUser = p.getValue("actor");
            m_checkedWhen = p.getValue("occurred");
            m_checkedComment = p.getValue("comment");
        }
        return rc;
    }
    //////////////////////
    ////      Search
    //////////////////////

    /**
    Private utility function to return item in the revison tree result.

    @param row row number being addressed
    @param col column index being addressed

    @return value of specified rev tree row, column
    */
    private String getRevTreeItem(int row, int col)
    {
        // Rows and columns are not range checked here. m_revTree must be loaded by
        // retrieveRevisionTree before this is called, or it is still null.
        asysParmVector v = m_revTree.get(row);
        return v.get(col);
    }
    /**
    Return a distinct version of the revison tree result.

    @param idx index of the distinct version
    @param user receives the user of this version

    @return value of specified rev tree version idx row on success, "" otherwise
    */
    public String getRevTVersion(int idx, StringBuffer user)
    {
        // user is cleared first, so it stays empty when "" is returned.
        user.setLength(0);
        int i;
        int verCount = 0;

        // Versions are counted by first appearance in column 2, so rows with versions A, A, B give
        // index 0 for A and index 1 for B. The user is taken from column 6 of the first row of
        // that version.
        Hashtable vers = new Hashtable();
        for (i = 0; i < m_revTree.count(); ++i)
        {
            String ver = getRevTreeItem(i, 2);

            if (vers.containsKey(ver) == false)
            {
                vers.put(ver, ver);
                if (verCount == idx)
                {
                    user.append(getRevTreeItem(i, 6));
                    return ver;
                }
                ++verCount;
            }
        }
        return "";
    }
    /**
    Return a revision of a version in the revison tree result.

    @param version version the revision belongs to
    @param idx index of the revision within the version
    @param actor receives the name of user making revision
    @param when receives when the revision was made

    @return value of specified rev tree version revison row on success, ""
            otherwise
    */
    public String getRevTRevision(String version, int idx, StringBuffer actor,
                                  StringBuffer when)
    {
        actor.setLength(0);
        when.setLength(0);
        int i;
        int revCount = 0;
        // Revisions are numbered in row order among rows whose column 2 equals version. Column 3
        // holds the revision, 4 the actor and 5 the time.
        for (i = 0; i < m_revTree.count(); ++i)
        {
            String ver = getRevTreeItem(i, 2);
            if (version.equals(ver) == true)
            {
                String rev = getRevTreeItem(i, 3);
                if (revCount == idx)
                {
                    actor.append(getRevTreeItem(i, 4));
                    when.append(getRevTreeItem(i, 5));
                    return rev;
                }
                ++revCount;
            }
        }
        return "";
    }
    /**
    Return a revision of a version in the revison tree result.

    @param version version the revision belongs to
    @param idx index of the revision within the version
    @param actor receives the name of user making revision
    @param when receives when the revision was made
    @param comment receives the revision comment
    @return value of specified rev tree version revison row on success, ""
            otherwise
    */
    public String getRevTRevision(String version, int idx, StringBuffer actor,
            StringBuffer when, StringBuffer comment)
    {
        actor.setLength(0);
        when.setLength(0);
        comment.setLength(0);
        int i;
        int revCount = 0;
        for (i = 0; i < m_revTree.count(); ++i)
        {
            String ver = getRevTreeItem(i, 2);
            if (version.equals(ver) == true)
            {
                String rev = getRevTreeItem(i, 3);
                if (revCount == idx)
                {
                    actor.append(getRevTreeItem(i, 4));
                    when.append(getRevTreeItem(i, 5));
                    // Column 7 holds the revision comment.
                    comment.append(getRevTreeItem(i, 7));
                    return rev;
                }
                ++revCount;
            }
        }
        return "";
    }

    /**
    Given a version and revision, convert them to the unqiue element id. This
    is valid for revision trees loaded from this element only.

    @param ver Version number
    @param rev Revision
    @return eid in :: seperated format or "" if fails.
    */
    public String getCompId(String ver, String rev)
    {
        // The current version and revision map to this element's own id, not to a row of the tree.
        if (isCurrent(ver, rev)) {
            return m_elementId;
        }
        int i;
        for (i = 0; i < m_revTree.count(); ++i)
        {
            String cVer = getRevTreeItem(i, 2);
            String cRev = getRevTreeItem(i, 3);

            if (ver.equals(cVer) == true &&
                rev.equals(cRev) == true)
            {
                // the elementid is in column 1
                return getRevTreeItem(i, 1);
            }
        }
        return "";
    }
    /**
    Check whether a version and revision are the current ones of this element.

    @param ver Version number
    @param rev Revision
    @return true if current entry
    */
    public boolean isCurrent(String ver, String rev)
    {
        // Both ver and rev must match. A null ver throws.
        if (ver.equals(m_currentVer) && rev.equals(m_currentRev)) {
            return true;
        }
        return false;
    }

    /**
    Get the number of history records for this object.

    @return count of history records
    */
    public int getHistoryCount()
    {
        // m_history must be loaded by retrieveHistory first, or this throws.
        return m_history.count();
    }
    /**
    Get a history field from an entry in the history table

    @param index 0 based index to entry to recover
    @param field the field to pull out of the entry

    @return data requested or null if out of range
    */
    public String getHistoryField(int index, int field)
    {
        if (index >= 0 && index < m_history.count())
        {
            asysParmVector row = m_history.get(index);
            // Only the row index is range checked. A field outside the row's width is not caught
            // here.
            return row.get(field);
        }
        return null;
    }
}
