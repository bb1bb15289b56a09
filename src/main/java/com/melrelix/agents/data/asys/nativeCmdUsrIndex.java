/*
 * Handles user-index work for elements: inserting, updating and deleting an element's index row,
 * reading index definitions and field values, searching an index, and the index side of compound
 * operations (create, copy, delete, recycle, restore, batch, empty). Most handlers fetch index and
 * field-type snapshots, check access tokens, and then build SQL whose values are either bound or
 * written as literals chosen by field type. Columns whose field type has depth live in side tables
 * named table_column and are handled separately. Results and errors go back through the
 * transaction state, where state 1 with m_needPool names a missing pool connection.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.asysListMngr;
import com.melrelix.agents.data.asysAgentData;
import com.melrelix.agents.data.asysadmin.asysFieldType;
import com.melrelix.agents.data.asysadmin.eclassSnapshot;
import com.melrelix.agents.data.asysadmin.indexSnapshot;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmField;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysListSpool;
import com.melrelix.util.asysSqlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Keeps no per-request data in its own fields. Everything a request needs travels in the
 * asysTransState, including the cols/vals vectors and the partial search results parked in its
 * private data between calls.
 */
public class nativeCmdUsrIndex {

    /**
     * Environment that supplies the pool ids, the open-index and field-type sources, authorization
     * checks and result filtering. It also supplies m_ourId, the id that isLocalElement compares
     * against and that search rows report as the adapter id.
     */
    private nativeMain m_env = null;
    /**
     * When set, the $INDEXID$ and $GATEWAY$ literal columns in searches are written with an N
     * prefix.
     */
    private boolean m_isUnicode = false;
    /**
     * Prepended to every table name in the SQL built here, including side tables, asysElement and
     * asysStaticContainer. It stays empty until setUnicode is called.
     */
    private String m_prefix = "";
    /**
     * Extension checks (isFieldIndexOk, isIndexOk, isFieldSearchOk, isSearchOk) that insert,
     * update and search run before any SQL; a false result stops the handler.
     */
    private nativeCmdUsrIndexExts m_exts = new nativeCmdUsrIndexExts();
    /**
     * Database kind. Type 2 pads element ids to 16 characters, and types 2 and 6 make the internal
     * search use a plain statement instead of a prepared one. Several values choose the literal
     * that makeColSql writes for a 'current' time value.
     */
    private int m_dbType = 0;
    /**
     * Formats the present time for a 'current' value in makeColSql, as year-month-day and 24-hour
     * time.
     */
    private SimpleDateFormat m_idFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Runs searches of the $ATTR$ pseudo-index and receives the same unicode, database type and
     * prefix settings through setUnicode.
     */
    private nativeCmdUsrIndexAttrs m_attrs = new nativeCmdUsrIndexAttrs();

    public nativeCmdUsrIndex(nativeMain env) {
        m_env = env;
    }

    /**
     * Stores the settings used by all SQL built later. It forwards them, with the environment, to
     * the attribute search helper so that both build statements against the same prefixed tables.
     */
    public void setUnicode(boolean isUnicode, int dbType, String prefix) {
        m_isUnicode = isUnicode;
        m_dbType = dbType;
        m_prefix = prefix;
        m_attrs.setUnicode(m_env, isUnicode, dbType, prefix);
    }

    /**
     * Dispatches on the sub-command; an unrecognized sub-command leaves the transaction state
     * untouched.
     */
    public void handleIndexTrans(asysTransState ts, asysParmHashtable parms) {
        switch (parms.m_subCmd) {
            case asysCmnd.NATIVE_USR_ADDUPDINDEX:
                handleAddElementIndex(ts, parms);
                break;
            case asysCmnd.NATIVE_USR_DELINDEX:
                handleDeleteElementIndex(ts, parms);
                break;
            case asysCmnd.NATIVE_USR_GETINDEXFIELDS:
                handleGetIndexFieldValues(ts, parms);
                break;
            case asysCmnd.NATIVE_USR_GETFIELDLIST:
                handleGetFldTypeList(ts, parms);
                break;
        }
    }

    /**
     * Lists the open indexes for this adapter. getUserResults gets both an index-pool and a
     * main-pool connection, and setOpenIndexResults interprets its return code: 1 means a
     * connection is missing, 2 a table error, and anything else success.
     */
    public void handleGetIndexes(asysTransState ts, asysParmHashtable parms) {
        // A missing or non-numeric type makes Integer.parseInt throw NumberFormatException before
        // any connection is requested.
        int type = Integer.parseInt(parms.getValue("type"));
        String access = parms.getValue("access");
        Object con = ts.m_db.getCon(m_env.m_dbPool_Index);
        Object mcon = ts.m_db.getCon(m_env.m_mainPool);
        StringBuffer err = new StringBuffer();
        asysParmResult res = new asysParmResult();
        int ret = 0;
        ret = m_env.m_openIndexs.getUserResults(con, mcon, type, m_env.m_ourId, res, err);
        setOpenIndexResults(ret, res, ts, err, access);
    }

    /**
     * Returns the fields of one index, widened with properties from the field-type snapshot. The
     * twelve headers are set here, and the seven values appended to each row match the last seven
     * headers, SQLTYPE through HASDEPTH. Every row must therefore find its field type, or the
     * whole request fails.
     */
    public void handleGetIndexFields(asysTransState ts, asysParmHashtable parms) {
        String indexId = parms.getValue("indexid");
        indexId = nativeSql.convertExternalId(indexId);
        String access = parms.getValue("access");
        Object con = ts.m_db.getCon(m_env.m_dbPool_Index);
        Object mcon = ts.m_db.getCon(m_env.m_mainPool);
        StringBuffer err = new StringBuffer();
        asysParmResult res = new asysParmResult();
        res.getColumnList().setValues("FIELDTYPEID", "USERCOLUMN", "DESCR", "USERSCLASS", "HASSUBFIELDS", "SQLTYPE", "ENTRYLENGTH", "ENTRYMASK", "CANSEARCH", "REQUIRED", "LISTTYPE", "HASDEPTH");
        res.getColumnClass().setValues("", "", "", "", "", "", "", "", "", "", "", "");
        int ret = m_env.m_openIndexs.getUserFieldResults(con, mcon, indexId, res, err);
        if (ret == 0) {
            // A null snapshot means getFieldSnapshot has already set either state 1 for a missing
            // connection or an error, so nothing more is done here.
            Hashtable flds = getFieldSnapshot(ts, con, mcon, err);
            if (flds != null) {
                for (int i = 0; i < res.count(); i++) {
                    asysParmVector row = res.get(i);
                    // The third value of each row is the field type id, used as the snapshot key.
                    String fieldType = row.get(2);
                    asysFieldType.FieldTypeClass fc = (asysFieldType.FieldTypeClass) flds.get(fieldType);
                    if (fc != null) {
                        row.add(Integer.toString(fc.m_SqlType));
                        row.add(Integer.toString(fc.m_EntryLength));
                        row.add(fc.m_EntryMask);
                        row.add(Integer.toString(fc.m_CanSearch));
                        row.add(Integer.toString(fc.m_Required));
                        row.add(Integer.toString(fc.m_ListType));
                        row.add(Integer.toString(fc.m_HasDepth));
                        // This per-row state is replaced by setOpenIndexResults below, which sets
                        // state 7 and a filter token once every row is widened.
                        ts.m_state = 8;
                    } else {
                        // One unknown field type aborts the request with reason 6721. Rows widened
                        // before it are not returned, because no result data is set.
                        ts.m_resRcode = 3;
                        ts.m_resReason = 6721;
                        ts.m_resDefMsg = "FieldType %1 was not found in the field type list.";
                        ts.m_resIns1 = fieldType;
                        ts.m_state = 8;
                        return;
                    }
                }
                setOpenIndexResults(ret, res, ts, err, access);
            }
        } else {
            setOpenIndexResults(ret, res, ts, err, access);
        }
    }

    /**
     * Returns the value list of the field type named by fieldid, read through the main database
     * pool rather than the index pool.
     */
    private void handleGetFldTypeList(asysTransState ts, asysParmHashtable parms) {
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        asysParmResult res = new asysParmResult();
        StringBuffer err = new StringBuffer();
        int ret = m_env.m_fieldTypes.getListResults(parms.getValue("fieldid"), con, res, err);
        if (ret == 0) {
            ts.m_resData = res;
            ts.m_state = 8;
        } else if (err.length() == 0) {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
        } else {
            ts.m_resRcode = 3;
            ts.m_resReason = 6701;
            ts.m_resDefMsg = "Error accessing the index field type tables (%1).";
            ts.m_resIns1 = err.toString();
            ts.m_state = 8;
        }
    }

    /**
     * Inserts or updates one element's row in a user index, in a fixed order. The steps are:
     * connection, index snapshot, element lookup with authorization or the external-element check,
     * column and index access tokens, extension checks, then the insert (type 'insert') or update
     * (any other type), and finally a main-pool commit request. A failing step returns at once
     * without setting any state here.
     */
    public void handleAddElementIndex(asysTransState ts, asysParmHashtable parms) {
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        if (con == null) {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
            return;
        }
        String orgEid = parms.getValue("eid");
        String eid = nativeSql.convertExternalId(orgEid);
        String updType = parms.getValue("type");
        // The fields to write come from the transaction data, not from parms, and all of them go
        // to the index named by the first field.
        asysParmList flds = (asysParmList) ts.m_trans.m_data;
        asysParmField fld = (asysParmField) flds.get(0);
        String targetIdx = nativeSql.convertExternalId(fld.m_index);

        StringBuffer err = new StringBuffer();
        indexSnapshot ss = getIndexSnapshot(ts, targetIdx, err);
        if (ss == null) {
            return;
        }
        // Column names and values are parked in the transaction's private data on the first pass.
        // A later pass on the same transaction reuses them instead of rebuilding them.
        Vector cols = (Vector) ts.getPrivate("cols");
        Vector vals = (Vector) ts.getPrivate("vals");
        if (cols == null || vals == null) {
            cols = new Vector();
            vals = new Vector();
            for (int i = 0; i < flds.count(); i++) {
                fld = (asysParmField) flds.get(i);
                cols.addElement(fld.m_col);
                vals.addElement(fld.m_value);
            }
            ts.setPrivate("cols", cols);
            ts.setPrivate("vals", vals);
        }

        boolean ok;
        // An id with no '::' gateway part, or with this adapter's gateway, is local and must exist
        // as an element record; any other id is external.
        if (isLocalElement(orgEid)) {
            nativeCmdUsrElement.cElement e = m_env.m_cmdUserElement.getElementRecord(ts, eid, err);
            if (e == null) {
                return;
            }
            // The element's own security class must grant USER_ANY before its index row may
            // change.
            if (m_env.beenAuthorized(ts, eid, e.m_userSClass, "USER_ANY") == false) {
                return;
            }
            eclassSnapshot esnapshot = m_env.getEClassSnapshot(ts, e.m_eClassId, err);
            if (esnapshot == null) {
                return;
            }
            // The element class may forbid membership in this index, which is reported as reason
            // 6736.
            if (esnapshot.hasIndexRestriction(targetIdx) == true) {
                ts.m_resRcode = 3;
                ts.m_resReason = 6736;
                ts.m_resDefMsg = "Element of class %1 cannot be inserted into the index %2.";
                ts.m_resIns1 = e.m_eClassId;
                ts.m_resIns2 = targetIdx;
                ts.m_state = 8;
                return;
            }
        } else {
            // Only indexes with element type 2 or 3 accept external elements; any other type
            // rejects them with reason 6814.
            if (ss.m_ElementType != 2 && ss.m_ElementType != 3) {
                ts.m_resRcode = 3;
                ts.m_resReason = 6814;
                ts.m_resDefMsg = "External element %1 cannot be inserted into the internal index %2.";
                ts.m_resIns1 = orgEid;
                ts.m_resIns2 = targetIdx;
                ts.m_state = 8;
                return;
            }
            // External elements keep their original, unconverted id as the index key.
            eid = orgEid;
        }

        // Every column written, and the index itself, must grant USER_INDEX. Missing tokens are
        // added and state 7 is set, so all of them are requested in one pass.
        ok = hasColumnSecurity(ts, cols, ss, "USER_INDEX", "USER_INDEX");
        if (ok == false) {
            return;
        }

        // The last argument tells the field check whether this is an update: it is true for any
        // type other than 'insert'.
        ok = m_exts.isFieldIndexOk(ts, cols, vals, ss, updType.equals("insert") == false);
        if (ok == false) {
            return;
        }
        if (updType.equals("insert") == true) {
            ok = m_exts.isIndexOk(ts, cols, vals, ss, false);
            if (ok == false) {
                return;
            }

            ok = doInsertsPrep(ts, cols, vals, ss, eid, null, null);
            if (ok == false) {
                return;
            }
        } else {
            ok = m_exts.isIndexOk(ts, cols, vals, ss, true);
            if (ok == false) {
                return;
            }

            ok = doUpdatesPrep(ts, cols, vals, ss, eid);
            if (ok == false) {
                return;
            }
        }
        // Reached only when every step succeeded; it asks for the main pool's work to be
        // committed.
        ts.setPoolCommit(m_env.m_dbPool);
        ts.m_state = 8;
    }

    /**
     * Removes one element's row, and its side-table rows, from a user index. Unlike adding, it
     * checks only index-level USER_INDEX access and not per-column access, since the whole row
     * goes.
     */
    public void handleDeleteElementIndex(asysTransState ts, asysParmHashtable parms) {
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        if (con == null) {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
            return;
        }
        String orgEid = parms.getValue("eid");
        String eid = nativeSql.convertExternalId(orgEid);
        // The index id comes from parms here, whereas adding takes it from the first field in the
        // transaction data.
        String targetIdx = nativeSql.convertExternalId(parms.getValue("index"));

        StringBuffer err = new StringBuffer();
        indexSnapshot ss = getIndexSnapshot(ts, targetIdx, err);
        if (ss == null) {
            return;
        }

        boolean ok = true;

        if (isLocalElement(orgEid)) {
            nativeCmdUsrElement.cElement e = m_env.m_cmdUserElement.getElementRecord(ts, eid, err);
            if (e == null) {
                return;
            }
            if (m_env.beenAuthorized(ts, eid, e.m_userSClass, "USER_ANY") == false) {
                return;
            }
        } else {
            eid = orgEid;
        }

        // An empty element id asks beenAuthorized to judge the index's own security class.
        ok = m_env.beenAuthorized(ts, "", ss.m_UserSClass, "USER_INDEX");
        if (ok == false) {
            return;
        }

        ok = doDeletesPrep(ts, ss, eid);
        if (ok == false) {
            return;
        }

        ts.setPoolCommit(m_env.m_dbPool);
        ts.m_state = 8;
    }

    /**
     * Performs the index part of a multi-stage element operation chosen by nt.m_op. The action
     * starts as QUIT and becomes NEXTSTAGE only on the success paths of create/copy, delete, batch
     * and empty; recycle and restore end with QUIT after setting state 8. Each branch that touches
     * the database first makes sure a main-pool connection exists, and otherwise sets state 1 and
     * returns.
     */
    public void handleCompoundTrans(asysTransState ts, nativeTrans nt) {
        nt.m_action = nativeTrans.QUIT;
        //Use same field values for all indexes on creation of new element.
        if ((nt.m_op == nativeTrans.OPCREATE) || (nt.m_op == nativeTrans.OPCOPY)) {
            // A create or copy without field values has nothing to index, so the stage completes
            // and moves on.
            if (nt.m_orgData == null) {
                //Nothing to do
                ts.m_state = 8;
                nt.m_action = nativeTrans.NEXTSTAGE;
                return;
            }
            boolean ok;
            Object con = ts.m_db.getCon(m_env.m_dbPool);
            if (con == null) {
                ts.m_state = 1;
                ts.m_db.m_needPool = m_env.m_dbPool;
                return;
            }

            // Maps each distinct index id in the field list to its snapshot, so each index is
            // looked up once however many fields name it.
            Hashtable indexes = new Hashtable();
            asysParmList flds = (asysParmList) nt.m_orgData;
            asysParmField fld = null;
            int i;
            StringBuffer err = new StringBuffer();
            for (i = 0; i < flds.count(); i++) {
                fld = (asysParmField) flds.get(i);
                indexSnapshot ss = (indexSnapshot) indexes.get(fld.m_index);
                if (ss == null) {
                    ss = getIndexSnapshot(ts, fld.m_index, err);
                    if (ss != null) {
                        indexes.put(fld.m_index, ss);
                    }
                }
                // A snapshot that could not be built stops the stage. getIndexSnapshot has already
                // set the state, and the action stays QUIT.
                if (ss == null) {
                    return;
                }
            }

            Enumeration en = indexes.keys();
            boolean flag = false;
            while (en.hasMoreElements() == true) {
                String indexid = (String) en.nextElement();
                indexSnapshot ss = (indexSnapshot) indexes.get(indexid);
                // Columns and values are grouped per index and cached under keys suffixed with the
                // index id. Example: fields (A, col1), (B, col2), (A, col3) give cols_A = [col1,
                // col3] and cols_B = [col2].
                Vector cols = (Vector) ts.getPrivate("cols_" + indexid);
                Vector vals = (Vector) ts.getPrivate("vals_" + indexid);
                if (cols == null || vals == null) {
                    cols = new Vector();
                    vals = new Vector();
                    for (i = 0; i < flds.count(); i++) {
                        fld = (asysParmField) flds.get(i);
                        if (indexid.equals(fld.m_index)) {
                            cols.addElement(fld.m_col);
                            vals.addElement(fld.m_value);
                        }
                    }
                    ts.setPrivate("cols_" + indexid, cols);
                    ts.setPrivate("vals_" + indexid, vals);
                }
                ok = hasColumnSecurity(ts, cols, ss, "USER_INDEX", "USER_INDEX");
                if (ok == false) {
                    return;
                }
                ok = m_exts.isFieldIndexOk(ts, cols, vals, ss, false);
                if (ok == false) {
                    return;
                }
                ok = m_exts.isIndexOk(ts, cols, vals, ss, false);
                if (ok == false) {
                    return;
                }
                // The new element's record supplies the id used as the ElementId key in every
                // index.
                nativeCmdUsrElement.cElement ele = (nativeCmdUsrElement.cElement) nt.m_cElement;
                // The first failed insert stops the loop, leaving no commit request and the action
                // at QUIT; doInsertsPrep has recorded the insert error.
                flag = this.doInsertsPrep(ts, cols, vals, ss, ele.m_elementId, null, null);
                if (flag == false) {
                    break;
                }
            }
            if (flag == true) {
                ts.setPoolCommit(m_env.m_dbPool);
                ts.m_state = 8;
                nt.m_action = nativeTrans.NEXTSTAGE;
            }
        } else //Delete all instances of this element from open indexes.
        if (nt.m_op == nativeTrans.OPDELETE) {
            // Removes the element, and its recycled 'r' id, from every user element table. A
            // field-type snapshot is used to find the side tables that also need clearing.
            Object con = ts.m_db.getCon(m_env.m_dbPool);
            if (con == null) {
                ts.m_state = 1;
                ts.m_db.m_needPool = m_env.m_dbPool;
                return;
            }
            StringBuffer err = new StringBuffer();
            Object icon = ts.m_db.getCon(m_env.m_dbPool_Index);
            Object mcon = ts.m_db.getCon(m_env.m_mainPool);
            Hashtable fTypes = getFieldSnapshot(ts, icon, mcon, err);
            if (fTypes == null) {
                return;
            }
            // A null table list with an empty error buffer means a connection is missing. The
            // index pool is named first, then the main pool.
            Vector ssTables = m_env.m_openIndexs.getAllUserElementTables(icon, mcon, err);
            if (ssTables != null) {
                deleteAllIndex((Connection) con, fTypes, ssTables, nt.m_elementId);
                nt.m_stage = nativeTrans.START;
                nt.m_action = nativeTrans.NEXTSTAGE;
            } else {
                if (err.length() == 0) {
                    ts.m_state = 1;
                    if (icon == null) {
                        ts.m_db.m_needPool = m_env.m_dbPool_Index;
                    } else if (mcon == null) {
                        ts.m_db.m_needPool = m_env.m_mainPool;
                    }
                } else {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6702;
                    ts.m_resDefMsg = "Error accessing the open index definition tables (%1).";
                    ts.m_resIns1 = err.toString();
                    ts.m_state = 8;
                }
            }
        } else if ((nt.m_op != nativeTrans.OPEMPTY) && (nt.m_op != nativeTrans.OPDELETESCHED)) {
            if (nt.m_op == nativeTrans.OPARECYCLE) {
                Object con = ts.m_db.getCon(m_env.m_dbPool);
                if (con == null) {
                    ts.m_state = 1;
                    ts.m_db.m_needPool = m_env.m_dbPool;
                    return;
                }
                StringBuffer err = new StringBuffer();
                Object icon = ts.m_db.getCon(m_env.m_dbPool_Index);
                Object mcon = ts.m_db.getCon(m_env.m_mainPool);
                Vector ssTables = m_env.m_openIndexs.getAllUserElementTables(icon, mcon, err);
                if (ssTables != null) {
                    boolean ok;
                    StringBuffer rberr = new StringBuffer();
                    // The recycled id is the element id with its first character replaced by 'r';
                    // for example, 'A1234' becomes 'r1234'. recycleAllIndex and restoreAllIndex
                    // move rows between these two ids.
                    StringBuffer reid = new StringBuffer(nt.m_elementId);
                    reid.setCharAt(0, 'r');
                    String user = ts.m_trans.m_user;
                    String type = nt.m_orgParms.getValue("TYPE");
                    String strInfo = nt.m_orgParms.getValue("INFO");
                    // recycleAllIndex requests a commit or a rollback of all pools itself and
                    // records any error. This branch then ends with state 8 and action QUIT
                    // whatever the outcome.
                    ok = recycleAllIndex((Connection) con, ts, ssTables, nt.m_elementId, reid.toString(), user, type, strInfo, rberr);
                    ts.m_state = 8;
                    nt.m_action = nativeTrans.QUIT;
                } else {
                    if (err.length() == 0) {
                        ts.m_state = 1;
                        if (icon == null) {
                            ts.m_db.m_needPool = m_env.m_dbPool_Index;
                        } else if (mcon == null) {
                            ts.m_db.m_needPool = m_env.m_mainPool;
                        }
                    } else {
                        ts.m_resRcode = 3;
                        ts.m_resReason = 6702;
                        ts.m_resDefMsg = "Error accessing the open index definition tables (%1).";
                        ts.m_resIns1 = err.toString();
                        ts.m_state = 8;
                    }
                }
            } else if (nt.m_op == nativeTrans.OPRRECYCLE) {
                Object con = ts.m_db.getCon(m_env.m_dbPool);
                if (con == null) {
                    ts.m_state = 1;
                    ts.m_db.m_needPool = m_env.m_dbPool;
                    return;
                }
                StringBuffer err = new StringBuffer();
                Object icon = ts.m_db.getCon(m_env.m_dbPool_Index);
                Object mcon = ts.m_db.getCon(m_env.m_mainPool);
                Vector ssTables = m_env.m_openIndexs.getAllUserElementTables(icon, mcon, err);
                if (ssTables != null) {
                    boolean ok;
                    StringBuffer rberr = new StringBuffer();
                    StringBuffer reid = new StringBuffer(nt.m_elementId);
                    reid.setCharAt(0, 'r');
                    String type = nt.m_orgParms.getValue("TYPE");
                    // Renames rows back from the recycled id to the element id and removes the
                    // recycle-bin entry, again with its own commit or rollback request.
                    ok = this.restoreAllIndex((Connection) con, ts, ssTables, nt.m_elementId, reid.toString(), type, rberr);
                    ts.m_state = 8;
                    nt.m_action = nativeTrans.QUIT;
                } else {
                    if (err.length() == 0) {
                        ts.m_state = 1;
                        if (icon == null) {
                            ts.m_db.m_needPool = m_env.m_dbPool_Index;
                        } else if (mcon == null) {
                            ts.m_db.m_needPool = m_env.m_mainPool;
                        }
                    } else {
                        ts.m_resRcode = 3;
                        ts.m_resReason = 6702;
                        ts.m_resDefMsg = "Error accessing the open index definition tables (%1).";
                        ts.m_resIns1 = err.toString();
                        ts.m_state = 8;
                    }
                }
            } else if (nt.m_op == nativeTrans.OPBATCH) {
                // Inserts index rows for a bundle of entries in one pass, taking values from each
                // entry's keys of the form index<delimiter>column. Entries that name a procedure
                // in storproc go to a stored-procedure batch. All other entries share a single
                // prepared-statement batch.
                Object con = ts.m_db.getCon(m_env.m_dbPool);
                if (con == null) {
                    ts.m_state = 1;
                    ts.m_db.m_needPool = m_env.m_dbPool;
                    return;
                }
                StringBuffer err = new StringBuffer();
                PreparedStatement preparedstatement = null;
                Statement batch = null;
                boolean ok;

                int batchStatements = 0;
                Hashtable storStatements = null;

                asysParmBundle bundle = (asysParmBundle) nt.m_orgData;
                for (int i = 0; i < bundle.count(); ++i) {
                    asysParmHashtable entry = (asysParmHashtable) bundle.get(i);
                    String indexId = "";
                    // The delimiter defaults to ':' when it is absent or empty.
                    String delim = entry.getValue("Delimiter");
                    if ((delim == null) || (delim.equals(""))) {
                        delim = ":";
                    }
                    Vector cols = null;
                    Vector vals = null;

                    Enumeration en = entry.m_table.keys();
                    while (en.hasMoreElements()) {
                        String key = (String) en.nextElement();

                        // Only keys whose delimiter sits after the first character are field keys,
                        // so plain keys such as elementId, storproc and Delimiter are skipped.
                        // Example: 'IDX1:Name' gives index IDX1 and column Name. Each field key
                        // overwrites indexId, so an entry is expected to name a single index.
                        int pos = key.indexOf(delim);
                        if (pos > 0) {
                            String[] keys = key.split(delim);
                            indexId = keys[0];

                            if (cols == null) {
                                cols = new Vector();
                                vals = new Vector();
                            }

                            String col = keys[1];
                            cols.addElement(col);
                            vals.addElement(entry.m_table.get(key));
                        }
                    }

                    // An entry without any field key is skipped.
                    if (indexId.equals("") == false) {
                        indexSnapshot ss = getIndexSnapshot(ts, indexId, err);
                        if (ss == null) {
                            // Every early return closes the shared prepared statement and all
                            // cached stored-procedure calls, so no statement outlives the request.
                            closeStatement(batch);
                            closeStatement(preparedstatement);
                            closeStorProcs(storStatements);
                            return;
                        }

                        ok = m_exts.isFieldIndexOk(ts, cols, vals, ss, false);
                        if (ok == false) {
                            closeStatement(batch);
                            closeStatement(preparedstatement);
                            closeStorProcs(storStatements);
                            return;
                        }

                        ok = m_exts.isIndexOk(ts, cols, vals, ss, false);
                        if (ok == false) {
                            closeStatement(batch);
                            closeStatement(preparedstatement);
                            closeStorProcs(storStatements);
                            return;
                        }
                        String eid = entry.getValue("elementId");

                        // Stored-procedure entries are bound and added to a CallableStatement
                        // batch cached by its call text. Those batches run only after the prepared
                        // batch, in commitStorProcs.
                        String sProc = entry.getValue("storproc");
                        if ((sProc != null) && (sProc.length() != 0)) {
                            if (storStatements == null) {
                                storStatements = new Hashtable();
                            }
                            ok = doInserts(ts, cols, vals, ss, eid, sProc, storStatements);
                            if (ok == false) {
                                closeStatement(batch);
                                closeStatement(preparedstatement);
                                closeStorProcs(storStatements);
                                return;
                            }
                        } else {
                            batchStatements++;
                            // The first plain entry fixes the INSERT text: doInsertsPrep runs with
                            // sqlOut and returns only the statement text, which is then prepared.
                            // Later entries reuse this statement, so every plain entry must carry
                            // the same columns in the same order as the first.
                            if (preparedstatement == null) {
                                StringBuffer colSqlBuf = new StringBuffer();
                                ok = doInsertsPrep(ts, cols, vals, ss, eid, null, colSqlBuf);
                                if (ok == false) {
                                    closeStatement(batch);
                                    closeStatement(preparedstatement);
                                    closeStorProcs(storStatements);
                                    return;
                                }

                                preparedstatement = nativeSql.getPrepStatement((Connection) con, colSqlBuf.toString(), err);
                            }

                            // Given a prepared statement, doInsertsPrep binds this entry's values
                            // and adds them as one batch row without executing anything.
                            ok = doInsertsPrep(ts, cols, vals, ss, eid, preparedstatement, null);

                            if (ok == false) {
                                closeStatement(batch);
                                closeStatement(preparedstatement);
                                closeStorProcs(storStatements);
                                return;
                            }

                        }
                    }
                }
                // The prepared batch runs once, after all entries are collected. On failure the
                // stored-procedure calls are closed and reason 6740 is reported.
                if (batchStatements > 0) {
                    ok = false;

                    ok = nativeSql.executePrepSql(preparedstatement, err);

                    if (ok == false) {
                        closeStorProcs(storStatements);
                        ts.m_resRcode = 3;
                        ts.m_resReason = 6740;
                        ts.m_resDefMsg = "General error inserting or accessing the index database (%1).";
                        ts.m_resIns1 = err.toString();
                        ts.m_state = 8;
                        return;
                    }
                } else {
                    closeStatement(batch);
                    closeStatement(preparedstatement);
                }
                // Stored-procedure batches run last, and the first failing one stops the rest.
                if ((storStatements != null) && (storStatements.size() > 0)) {
                    ok = commitStorProcs(storStatements, err);
                    if (ok == false) {
                        closeStorProcs(storStatements);
                        ts.m_resRcode = 3;
                        ts.m_resReason = 6740;
                        ts.m_resDefMsg = "General error inserting or accessing the index database (%1).";
                        ts.m_resIns1 = err.toString();
                        ts.m_state = 8;
                        return;
                    }
                }
                // Reached only when both kinds of batch succeeded.
                ts.setPoolCommit(m_env.m_dbPool);
                ts.m_state = 8;
                nt.m_action = nativeTrans.NEXTSTAGE;
            }
        } else {
            //Remove the index entries of every element in the empty list.
            Object con = ts.m_db.getCon(m_env.m_dbPool);
            if (con == null) {
                ts.m_state = 1;
                ts.m_db.m_needPool = m_env.m_dbPool;
                return;
            }
            StringBuffer err = new StringBuffer();
            Object icon = ts.m_db.getCon(m_env.m_dbPool_Index);
            Object mcon = ts.m_db.getCon(m_env.m_mainPool);
            Hashtable fTypes = getFieldSnapshot(ts, icon, mcon, err);
            if (fTypes == null) {
                return;
            }
            Vector ssTables = m_env.m_openIndexs.getAllUserElementTables(icon, mcon, err);
            if (ssTables != null) {
                // Each entry of the empty list carries an external element id, which is converted
                // to the internal form before its index rows are deleted.
                asysParmList plist = (asysParmList) nt.m_emptyList;
                for (int i = 0; i < plist.count(); i++) {
                    asysParmHashtable hash = (asysParmHashtable) plist.get(i);
                    String uniqueId = hash.getValue("eid");
                    String type = hash.getValue("type");
                    // Uses nativeCmdUsrElement's id conversion, while the other paths here use
                    // nativeSql's.
                    uniqueId = nativeCmdUsrElement.convertExternalId(uniqueId);
                    deleteAllIndex((Connection) con, fTypes, ssTables, uniqueId);
                }
                nt.m_stage = nativeTrans.START;
                nt.m_action = nativeTrans.NEXTSTAGE;
            } else {
                if (err.length() == 0) {
                    ts.m_state = 1;
                    if (icon == null) {
                        ts.m_db.m_needPool = m_env.m_dbPool_Index;
                    } else if (mcon == null) {
                        ts.m_db.m_needPool = m_env.m_mainPool;
                    }
                } else {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6702;
                    ts.m_resDefMsg = "Error accessing the open index definition tables (%1).";
                    ts.m_resIns1 = err.toString();
                    ts.m_state = 8;
                }
            }
        }
    }

    /**
     * Searches one index by the criteria in the transaction data. The $ATTR$ index is handed to
     * the attribute helper. Any other index goes through access checks on criteria and requested
     * columns, extension checks, and operator and sort checks. Then one or two queries run: a join
     * with asysElement for internal element types, and a query on the user table alone for
     * external types or when tables are partitioned. For element type 3 without partitioning both
     * queries run, and their rows form one result.
     */
    public void handleSearch(asysTransState ts, asysParmHashtable parms, asysListMngr lMngr) {
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        if (con == null) {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
            return;
        }
        asysParmList criteria = (asysParmList) ts.m_trans.m_data;
        // A search without criteria is refused with reason 6724 before any index lookup.
        if (criteria.count() == 0) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6724;
            ts.m_resDefMsg = "At least one search criteria must be specified to search an index.";
            ts.m_state = 8;
            return;
        }

        String indexId = parms.getValue("indexid");
        indexId = nativeSql.convertExternalId(indexId);

        StringBuffer err = new StringBuffer();

        // extra_orderby is a comma list whose first item is ignored; each later item has the form
        // key:direction and must contain a colon. Example: 'x,$CREATEDATE$:desc,$DESCR$:asc' gives
        // {$CREATEDATE$=desc, $DESCR$=asc}.
        String extraOrderBy = parms.getValue("extra_orderby");
        Hashtable extraOrderByHash = new Hashtable();
        if (extraOrderBy != null && extraOrderBy.length() > 0) {
            String[] tmp = extraOrderBy.split(",");
            for (int i = 1; i < tmp.length; i++) {
                String[] strTmp = tmp[i].split(":");
                extraOrderByHash.put(strTmp[0], strTmp[1]);
            }
        }

        //Folder search
        String folderId = parms.getValue("folderid");
        boolean isIncludeSubfolder = false;
        // includesub is read only when a folder is given, and it must then be present; only '1'
        // turns on sub-folder search.
        if (folderId != null && folderId.length() > 0) {
            String includeSubfolder = parms.getValue("includesub");
            if (includeSubfolder.equals("1")) {
                isIncludeSubfolder = true;
            }
        } else {
            folderId = "";
        }

        // For the $ATTR$ index the folder list is the folder alone, or the folder followed by all
        // its descendants, and null when no folder is given. The index-specific checks below are
        // skipped.
        if (indexId.equals("$ATTR$")) {
            if (folderId.length() > 0) {
                if (isIncludeSubfolder == true) {
                    Vector subFolders = new Vector();
                    boolean ret = getSubFolderList((Connection) con, ts, folderId, subFolders);
                    if (ret == true) {
                        // The starting folder goes in front of its descendants.
                        subFolders.add(0, folderId);
                        m_attrs.handleSearch(con, ts, parms, criteria, lMngr, subFolders, extraOrderByHash);
                    }
                } else {
                    Vector subFolders = new Vector();
                    subFolders.addElement(folderId);
                    m_attrs.handleSearch(con, ts, parms, criteria, lMngr, subFolders, extraOrderByHash);
                }
            } else {
                m_attrs.handleSearch(con, ts, parms, criteria, lMngr, null, extraOrderByHash);
            }
            return;
        }

        indexSnapshot ss = this.getIndexSnapshot(ts, indexId, err);
        if (ss == null) {
            return;
        }

        // Pseudo columns starting with '$' are not index columns and are left out of the access
        // check.
        Vector cols = new Vector();
        for (int i = 0; i < criteria.count(); i++) {
            asysParmField fld = (asysParmField) criteria.get(i);
            if (fld.m_col.startsWith("$") == true) {
                continue;
            }
            cols.addElement(fld.m_col);
        }

        //Check security rights for columns in the search clauses.
        boolean ok;
        ok = this.hasColumnSecurity(ts, cols, ss, "USER_ANY", "USER_ANY");
        if (ok == false) {
            return;
        }

        //Check security rights for column requested.
        cols.removeAllElements();
        // The requested columns need USER_ANY too; parseColList with true drops the '$' pseudo
        // columns.
        cols = this.parseColList(parms.getValue("collist"), true);
        ok = this.hasColumnSecurity(ts, cols, ss, "USER_ANY", "USER_ANY");
        if (ok == false) {
            return;
        }

        ok = m_exts.isFieldSearchOk(ts, criteria, ss);
        if (ok == false) {
            return;
        }
        ok = m_exts.isSearchOk(ts, criteria, ss);
        if (ok == false) {
            return;
        }

        //The operator of an element id or description criterion goes into the SQL text as given.
        for (int i = 0; i < criteria.count(); i++) {
            asysParmField fld = (asysParmField) criteria.get(i);
            if ((fld.m_col.equals("$ELEMENTID$") || fld.m_col.equals("$DESCR$"))
                    && !nativeCmdUsrIndexAttrs.isComparison(fld.m_colOper)) {
                ts.m_resRcode = 3;
                ts.m_resReason = 6722;
                ts.m_resDefMsg = "An error occurred searching index %1 (%2).";
                ts.m_resIns1 = indexId;
                ts.m_resIns2 = "Invalid search criteria: " + fld.m_colOper;
                ts.m_state = 8;
                return;
            }
        }

        //The sort columns and directions go into the SQL text too: only index columns, asc or desc.
        Object createDateDir = extraOrderByHash.get("$CREATEDATE$");
        Object descrDir = extraOrderByHash.get("$DESCR$");
        // An invalid orderby clause, or an extra direction other than asc/desc, rejects the search
        // with reason 6722; the message quotes both texts.
        if (!isOrderByOk(ss, parms.getValue("orderby"))
                || (createDateDir != null && !nativeCmdUsrIndexAttrs.isSortDirection(createDateDir))
                || (descrDir != null && !nativeCmdUsrIndexAttrs.isSortDirection(descrDir))) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6722;
            ts.m_resDefMsg = "An error occurred searching index %1 (%2).";
            ts.m_resIns1 = indexId;
            ts.m_resIns2 = "Invalid sort order: " + parms.getValue("orderby") + " " + extraOrderBy;
            ts.m_state = 8;
            return;
        }

        //Now fetch the list of selected columns.
        cols.removeAllElements();
        // This time the '$' pseudo columns stay. buildSearchSql turns them into element columns or
        // literals, and doSearchSql maps result columns back to this list by position.
        cols = this.parseColList(parms.getValue("collist"), false);
        String islist = parms.getValue("islist");
        // Without maxrows the limit is 2000000000 rows, applied both to the statement and to the
        // count of rows kept.
        int maxRecs = 2000000000;
        String sMax = parms.getValue("maxrows");
        if (sMax != null && sMax.length() > 0) {
            maxRecs = Integer.parseInt(sMax);
        }

        //With table partitioning the non-partitioned search is skipped, so that non-partition elements are not returned.
        if ((asysAgentData.m_tablePartition == false) && ((ss.m_ElementType == 1) || (ss.m_ElementType == 3))) {
            //Build search statement
            Vector bindVals = null;
            Vector bindTypes = null;
            // For database types 2 and 6 the bind vectors stay null, which makes doSearchSql use a
            // plain statement; otherwise an empty pair selects a prepared statement.
            if ((m_dbType != 2) && (m_dbType != 6)) {
                bindVals = new Vector();
                bindTypes = new Vector();
            }
            String sql;
            Vector subFolders = new Vector();

            // When sub-folders are requested but cannot be listed, getSubFolderList has already
            // set error 6722 and no query runs.
            if ((folderId.length() > 0) && (isIncludeSubfolder == true)) {
                boolean ret = getSubFolderList((Connection) con, ts, folderId, subFolders);

                if (ret == true) {
                    sql = this.buildSearchSql(criteria, cols, ss, null, parms.getValue("orderby"), folderId, isIncludeSubfolder, subFolders, extraOrderByHash);
                    boolean firstFinish = true;
                    // For type 3 the internal search does not finish the request; its rows are
                    // parked for the external search that follows.
                    if (ss.m_ElementType == 3) {
                        firstFinish = false;
                    }
                    doSearchSql((Connection) con, sql, ts, ss, islist, lMngr, cols, maxRecs, parms, firstFinish, bindVals, bindTypes);
                }
            } else {
                sql = this.buildSearchSql(criteria, cols, ss, null, parms.getValue("orderby"), folderId, false, null, extraOrderByHash);
                boolean firstFinish = true;
                if (ss.m_ElementType == 3) {
                    firstFinish = false;
                }
                doSearchSql((Connection) con, sql, ts, ss, islist, lMngr, cols, maxRecs, parms, firstFinish, bindVals, bindTypes);
            }
        }

        //if this is an external index, build secondary statement.
        if ((ss.m_ElementType == 2) ||
                (ss.m_ElementType == 3) || asysAgentData.m_tablePartition) {
            // The external query reads the user table alone. firstCont is true only for element
            // type 3 without partitioning, where doExtSearchSql continues the result that
            // doSearchSql began; otherwise it starts a new result.
            String sql = this.buildExtSearchSql(criteria, cols, ss, null, parms.getValue("orderby"));
            boolean firstCont = true;
            if ((ss.m_ElementType == 2) || asysAgentData.m_tablePartition) {
                firstCont = false;
            }
            this.doExtSearchSql((Connection) con, sql, ts, ss, islist, lMngr, cols, maxRecs, parms, firstCont);
        }
    }

    /**
     * Runs the caller's select and turns each row into a hashtable holding the external element id
     * and the row type; the first three columns must be internal id, type and element class.
     * Returns null after setting state 1 when the main pool has no connection, or after recording
     * reason 6805 on a JDBC error.
     */
    public Vector handleSearchRecycleBin(asysTransState ts, String select, asysListMngr lMngr) {
        Vector list = new Vector();
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        if (con == null) {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
            return null;
        }

        Statement s = null;
        try {
            s = ((Connection) con).createStatement();
            ResultSet rs = s.executeQuery(select);

            int totalRecs = 0;
            while (rs.next()) {
                totalRecs++;
                Hashtable h = new Hashtable();
                String internalId = rs.getString(1).trim();
                String type = rs.getString(2).trim();
                String eClassId = rs.getString(3).trim();
                // Example: adapter id GW, internal id 123 and class DOC give the external id
                // GW::123::DOC.
                String eid = makeExistingId(m_env.m_ourId, internalId, eClassId);
                h.put("eid", eid);
                h.put("type", type);
                list.add(h);
            }
            rs.close();

        } catch (SQLException se) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6805;
            ts.m_resDefMsg = "An error occurred empting the Recycle Bin %1 (%2).";
            ts.m_resIns1 = "RECYCLEBIN";
            ts.m_resIns2 = "JDBC Error : " + se.getMessage();
            ts.m_state = 8;
            return null;
        } finally {
            closeStatement(s);
        }

        return list;
    }

    //Writes the ids of the matching elements to a file and returns the file name.
    public String handleSearchShcedDelete(asysTransState ts, String generalData, String startElementid, String endElementid, String listDir) {
        // Takes ids from asysContentElement within the inclusive range from startElementid to
        // endElementid with matching GeneralData, keeping those that also exist in asysElement.
        // The file is named listDir/startElementid_<current millis>, with one id per line. Returns
        // null with state 1 when there is no connection, or with reason 6805 on a JDBC error.
        String selQuery = "";
        String fileName = "";
        PreparedStatement s = null;
        PrintStream ps = null;
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        if (con == null) {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
            return null;
        }
        try {
    
            selQuery = "select ElementId  from " + m_prefix + "asysElement where ElementId in ( select ElementId from " + m_prefix + "asysContentElement where ElementId>= ? and ElementId<= ? and GeneralData = ? )";
    	
            // With partitioning, the table names are replaced by the partition tables for the
            // start id and for the end id. When both ids fall in the same partition one query is
            // used. Otherwise the query is repeated for each partition and the two are joined with
            // union, which needs a second set of three parameters.
            if(asysAgentData.m_tablePartition) {
                String sPartitionContentTableName = asysSqlUtils.getPartitionTableName("asysContentElement", startElementid);
                String sPartitionElementTableName = asysSqlUtils.getPartitionTableName("asysElement", startElementid);
    	    String ePartitionContentTableName = asysSqlUtils.getPartitionTableName("asysContentElement", endElementid);
                String ePartitionElementTableName = asysSqlUtils.getPartitionTableName("asysElement", endElementid);
    
    	    if(sPartitionContentTableName.equalsIgnoreCase(ePartitionContentTableName)) {
                    selQuery = selQuery.replace("asysContentElement", sPartitionContentTableName);
                    selQuery = selQuery.replace("asysElement", sPartitionElementTableName);
    		System.out.println(selQuery);
    	    }
    	    else {
    		String unionselQuery = selQuery;
    		
                    selQuery = selQuery.replace("asysContentElement", sPartitionContentTableName);
                    selQuery = selQuery.replace("asysElement", sPartitionElementTableName);
    		
    		selQuery = selQuery + " union ";
    		
    		unionselQuery = unionselQuery.replace("asysContentElement", ePartitionContentTableName);
    		unionselQuery = unionselQuery.replace("asysElement", ePartitionElementTableName);
    		selQuery = selQuery + unionselQuery;
    		System.out.println("selQuery::"+selQuery);
    	    }
            }
            s = ((Connection) con).prepareStatement(selQuery);
            s.setString(1, startElementid);
            s.setString(2, endElementid);
            s.setString(3, generalData);
            // The union is detected from the query text, and its second half is bound with the
            // same start, end and GeneralData values.
            if (selQuery.indexOf(" union ") > 0) {
                s.setString(4, startElementid);
                s.setString(5, endElementid);
                s.setString(6, generalData);
            }
            ResultSet rs = s.executeQuery();
            int totalRecs = 0;
            fileName = listDir + File.separator + startElementid + "_" + asysAgentData.getCurrentTimeMillis();
            // An existing file of the same name is overwritten rather than appended to.
            FileOutputStream listStream = new FileOutputStream(fileName, false); //true to append
            ps = new PrintStream(listStream);
            while (rs.next()) {
                totalRecs++;
                String delelementid = rs.getString(1).trim();
                ps.println(delelementid);
            }
            rs.close();
            ps.close();
            listStream.close();
        } catch (SQLException se) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6805;
            ts.m_resDefMsg = "An error occurred empting the Sched Delete %1 (%2).";
            ts.m_resIns1 = "SCHEDDELETE";
            ts.m_resIns2 = "JDBC Error : " + se.getMessage();
            ts.m_state = 8;
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (ps != null) {
                ps.close();
            }
            closeStatement(s);
        }
        return fileName;
    }

    /**
     * Builds the definition snapshot of one index, read through the index pool and the main pool,
     * and attaches the field-type snapshot. When makeSnapshot returns null, an empty error buffer
     * means a missing connection: state 1 names the index pool if its connection is null, else the
     * main pool. A non-empty buffer gives reason 6702. A missing field-type snapshot is handled
     * the same way, with reason 6701.
     */
    private indexSnapshot getIndexSnapshot(asysTransState ts, String indexId, StringBuffer err) {
        indexSnapshot ret = null;
        Object con = ts.m_db.getCon(m_env.m_dbPool_Index);
        Object mcon = ts.m_db.getCon(m_env.m_mainPool);
        ret = m_env.m_openIndexs.makeSnapshot(mcon, con, indexId, err);
        if (ret != null) {
            ret.m_fieldTypes = m_env.m_fieldTypes.getFieldTypeSnapshot(con, err);
            if (ret.m_fieldTypes == null) {
                if (err.length() == 0) {
                    ts.m_state = 1;
                    if (con == null) {
                        ts.m_db.m_needPool = m_env.m_dbPool_Index;
                    } else if (mcon == null) {
                        ts.m_db.m_needPool = m_env.m_mainPool;
                    }
                } else {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6701;
                    ts.m_resDefMsg = "Error accessing the index field type tables (%1).";
                    ts.m_resIns1 = err.toString();
                    ts.m_state = 8;
                }
            }
        } else if (err.length() == 0) {
            ts.m_state = 1;
            if (con == null) {
                ts.m_db.m_needPool = m_env.m_dbPool_Index;
            } else if (mcon == null) {
                ts.m_db.m_needPool = m_env.m_mainPool;
            }
        } else {
            ts.m_resRcode = 3;
            ts.m_resReason = 6702;
            ts.m_resDefMsg = "Error accessing the open index definition tables (%1).";
            ts.m_resIns1 = err.toString();
            ts.m_state = 8;
        }
        return ret;
    }

    /**
     * Checks that each listed column exists in the index and that the caller holds colAccess for
     * the column's security class. It then checks idxAccess for the index's own class. It keeps
     * going after a problem, so every missing token is added in one pass; an unknown column sets
     * reason 6719. An empty list checks only the index.
     */
    private boolean hasColumnSecurity(asysTransState ts, Vector flds, indexSnapshot ss, String colAccess, String idxAccess) {
        boolean ret = true;
        for (int i = 0; i < flds.size(); i++) {
            String col = (String) flds.elementAt(i);
            int colIdx = getColumnIndex(ss, col);
            if (colIdx == -1) {
                ts.m_resRcode = 3;
                ts.m_resReason = 6719;
                ts.m_resDefMsg = "Column %1 not found in index %2.";
                ts.m_resIns1 = col;
                ts.m_resIns2 = ss.m_IndexId;
                ts.m_state = 8;
                ret = false;
            } else {
                // m_fieldSClasses runs parallel to m_fieldCols, so the column's position gives its
                // security class.
                String uSClass = (String) ss.m_fieldSClasses.elementAt(colIdx);
                if (ts.m_auth.getAccessToken(uSClass, colAccess) == null) {
                    ts.m_auth.addAccessToken(uSClass, colAccess);
                    ts.m_state = 7;
                    ret = false;
                }
            }
        }
        if (ts.m_auth.getAccessToken(ss.m_UserSClass, idxAccess) == null) {
            ts.m_auth.addAccessToken(ss.m_UserSClass, idxAccess);
            ts.m_state = 7;
            ret = false;
        }
        return ret;
    }

    //An order by clause is "order by" and a comma list of the index's columns (or the element's
    //ElementId, Descr, EClassId, UserSClass), each after an optional "a." or "b." and before an optional asc or desc.
    private boolean isOrderByOk(indexSnapshot ss, String orderBy) {
        // Checks an orderby clause before it is written into the search SQL. A null or blank
        // clause is accepted, because no ordering is then added.
        if (orderBy == null || orderBy.trim().length() == 0) {
            return true;
        }
        // Splits into at most three words: 'order', 'by' and the whole rest. Example: 'order by
        // a.Name desc, Descr' gives the items 'a.Name desc' and 'Descr', both accepted when Name
        // is an index column.
        String[] words = orderBy.trim().split("\\s+", 3);
        if (words.length < 3 || !words[0].equalsIgnoreCase("order") || !words[1].equalsIgnoreCase("by")) {
            return false;
        }
        // The limit -1 keeps empty items. A trailing comma, as in 'order by Name,', therefore
        // yields an empty item that matches no column and is rejected.
        String[] items = words[2].split(",", -1);
        for (int i = 0; i < items.length; i++) {
            String[] item = items[i].trim().split("\\s+");
            if (item.length > 2 || (item.length == 2 && !nativeCmdUsrIndexAttrs.isSortDirection(item[1]))) {
                return false;
            }
            String col = item[0];
            if (col.startsWith("a.") || col.startsWith("b.")) {
                col = col.substring(2);
            }
            // Index columns must match case-sensitively, while the four element columns match in
            // any case.
            if (getColumnIndex(ss, col) == -1 && !col.matches("(?i)ElementId|Descr|EClassId|UserSClass")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the position of the first index column whose name equals col exactly, case included,
     * or -1 when none does. The same position also indexes m_fieldTypeIds and m_fieldSClasses.
     */
    private int getColumnIndex(indexSnapshot ss, String col) {
        int ret = -1;
        for (int i = 0; i < ss.m_fieldCols.size(); i++) {
            String s = (String) ss.m_fieldCols.elementAt(i);
            if (s.equals(col) == true) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    /**
     * Builds one INSERT for the index row, plus one side-table INSERT for each column whose field
     * type has depth. Field type 4 values are written into the text by makeColSql; other values
     * become ? with their SQL type. With sqlOut it only returns the text; with prepStmt it adds
     * the bound values as a batch row. Otherwise it executes the insert and then each side-table
     * insert.
     */
    private boolean doInsertsPrep(asysTransState ts, Vector cols, Vector vals, indexSnapshot ss, String eid, PreparedStatement prepStmt, StringBuffer sqlOut) {
        boolean flag = true;
        StringBuffer sql = new StringBuffer();
        Vector lineItems = null;
        Vector bindVals = new Vector();
        Vector bindTypes = new Vector();

        int i = 0;
        int j;
        sql.append("insert into ");
        sql.append(m_prefix + ss.m_UserTable + " (");
        int colIdx;
        String colName, typeId;
        asysFieldType.FieldTypeClass fieldType;
        // When the index is keyed by element, ElementId is the first column and its value the
        // first bound parameter.
        if (ss.m_HasElements == 1) {
            sql.append("ElementId");
            i++;
        }
        for (j = 0; j < cols.size(); j++) {
            colName = (String) cols.elementAt(j);
            colIdx = getColumnIndex(ss, (String) cols.elementAt(j));
            if (colIdx == -1) {
                ts.m_resRcode = 3;
                ts.m_resReason = 6719;
                ts.m_resDefMsg = "Column %1 not found in index %2.";
                ts.m_resIns1 = (String) cols.elementAt(j);
                ts.m_resIns2 = ss.m_IndexId;
                ts.m_state = 8;
                return false;
            }
            typeId = (String) ss.m_fieldTypeIds.elementAt(colIdx);
            fieldType = (asysFieldType.FieldTypeClass) ss.m_fieldTypes.get(typeId);
            // Depth columns are left out of the main column list. The counter i decides where
            // commas go in both lists, which keeps the column and value lists aligned.
            if (fieldType.m_HasDepth == 0) {
                if (i > 0) {
                    sql.append(",");
                }
                sql.append((String) cols.elementAt(j));
                i++;
            }
        }
        i = 0;
        asysFieldType.FieldTypeClass ft;
        // Example: cols [Name of type 1, Tags with depth, Made of type 4 with 'current'] and
        // HasElements 1 give insert into <prefix>T (ElementId,Name,Made) values (?,?,<time
        // literal>). It is bound to [eid, name value], plus one side-table insert into
        // <prefix>T_Tags.
        sql.append(") values (");
        if (ss.m_HasElements == 1) {
            sql.append("?");
            bindVals.addElement(eid);
            bindTypes.addElement("1");
            i++;
        }
        for (int k = 0; k < cols.size(); k++) {
            colIdx = getColumnIndex(ss, (String) cols.elementAt(k));
            typeId = (String) ss.m_fieldTypeIds.elementAt(colIdx);
            ft = (asysFieldType.FieldTypeClass) ss.m_fieldTypes.get(typeId);
            // Enumerated field types (list type 2) must hold one of their listed values. Otherwise
            // the insert stops with reason 6767 before anything runs.
            if (ft.m_ListType == 2) {
                if (ft.valueInList((String) vals.elementAt(k)) == false) {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6767;
                    ts.m_resDefMsg = "A field value (%1) of type %2 could not be validated against the enumerated list.";
                    ts.m_resIns1 = (String) vals.elementAt(k);
                    ts.m_resIns2 = ft.m_FieldTypeId;
                    ts.m_state = 8;
                    return false;
                }
            }

            if (ft.m_HasDepth == 0) {
                if (i > 0) {
                    sql.append(",");
                }
                // Type 4 values are written as literals rather than bound, because makeColSql may
                // turn them into expressions such as CURRENT_TIMESTAMP that cannot be a bound
                // value.
                if (ft.m_SqlType == 4) {
                    sql.append(makeColSql(ft.m_SqlType, (String) vals.elementAt(k)));
                } else {
                    sql.append("?");
                    bindVals.addElement((String) vals.elementAt(k));
                    bindTypes.addElement(Integer.toString(ft.m_SqlType));
                }
                i++;
            } else {
                // Side-table inserts are collected here and run only after the main insert
                // succeeded.
                if (lineItems == null) {
                    lineItems = new Vector();
                }
                lineItems.addElement(makeLineItemSql(eid, (String) cols.elementAt(k), (String) vals.elementAt(k), ss.m_UserTable, ft.m_SqlType));
            }
        }
        sql.append(")");
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        StringBuffer errBuf = new StringBuffer();
        // In sqlOut mode nothing runs; in batch mode the values join the batch and execution is
        // left to the caller.
        if (sqlOut != null) {
            sqlOut.append(sql.toString());
            flag = true;
        } else if (prepStmt != null) {
            flag = nativeSql.addBatchPrepStatement(prepStmt, bindVals, bindTypes, errBuf);
        } else {
            // Direct mode runs the main insert, then each side-table insert, on the main pool
            // connection, stopping at the first failure.
            flag = nativeSql.executeMakePrep((Connection) con, sql.toString(), bindVals, bindTypes, errBuf);
            if (lineItems != null && flag == true) {
                for (j = 0; j < lineItems.size(); j++) {
                    String lineItem = (String) lineItems.elementAt(j);
                    flag = nativeSql.executeSql((Connection) con, lineItem, errBuf);
                    if (flag == false) {
                        break;
                    }
                }
            }
        }

        // The error text carries the SQL and the bound values after the driver message, reported
        // as reason 6720.
        if (flag == false) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6720;
            ts.m_resDefMsg = "Error inserting new record into index %1 (%2).";
            ts.m_resIns1 = ss.m_IndexId;
            errBuf.append("[QUERY]" + sql.toString());
            errBuf.append("[VALUES]" + bindVals.toString());
            ts.m_resIns2 = errBuf.toString();
            ts.m_state = 8;
        }
        return flag;
    }

    /**
     * Builds a side-table insert: the table is the user table name plus '_' and the column, and
     * its two values are the quoted element id and the value as makeColSql writes it. Example:
     * table T, column Tags, id E1 and type 1 value x give insert into <prefix>T_Tags
     * values('E1','x').
     */
    private String makeLineItemSql(String eid, String col, String val, String userTable, int colType) {
        StringBuffer sql = new StringBuffer("insert into ");
        sql.append(m_prefix + userTable + "_" + col);
        sql.append(" values(");
        sql.append("'" + eid + "',");
        sql.append(makeColSql(colType, val));
        sql.append(")");
        return sql.toString();
    }

    /**
     * Turns a value into SQL literal text by field SQL type. Type 1 is quoted after scrubSQLParm,
     * type 3 the same with an N prefix, types 2 and 5 go through numericSql, and type 4 is handled
     * below. Any other type yields an empty string.
     */
    private String makeColSql(int sqlType, String val) {
        String sql = "";
        if (sqlType == 1) {
            sql = "'" + asysSqlUtils.scrubSQLParm(val) + "'";
        } else if (sqlType == 2) {
            sql = numericSql(val);
        } else if (sqlType == 3) {
            sql = "N'" + asysSqlUtils.scrubSQLParm(val) + "'";
        } else if (sqlType == 4) {
            // The value 'current' becomes the present time: a quoted formatted time for database
            // types 1, 4 and 5, and TO_DATE with a matching format for 2, 6 and 8. Types 3, 7 and
            // 9 get keywords, and any other database type gives an empty string.
            if (val.equals("current") == true) {
                long current = asysAgentData.getCurrentTimeMillis();
                String dateStr = m_idFormatter.format(new Date(current));
                if ((m_dbType == 1) || (m_dbType == 4)) {
                    sql = "'" + dateStr + "'";
                } else if ((m_dbType == 2) || (m_dbType == 6) || (m_dbType == 8)) {
                    sql = "TO_DATE('" + dateStr + "', 'YYYY-MM-DD HH24:MI:SS')";
                } else if (m_dbType == 3) {
                    sql = "CURRENT TIMESTAMP";
                } else if (m_dbType == 5) {
                    sql = "'" + dateStr + "'";
                } else if (m_dbType == 7) {
                    sql = "CURRENT";
                } else if (m_dbType == 9) {
                    sql = "CURRENT_TIMESTAMP";
                }
            } else if ((val.length() > 0) && (Character.isDigit(val.charAt(0)) == false)) {
                sql = val;
            } else {
                sql = "'" + val + "'";
            }
        } else if (sqlType == 5) {
            sql = numericSql(val);
        }
        return sql;
    }

    //Returns a numeric value or null as is, anything else as a quoted literal.
    private String numericSql(String val) {
        // Accepts an optional sign, optional digits, an optional point, at least one digit and an
        // optional exponent. '42', '-3.5', '.5' and '1e10' pass unchanged, while '5.' or 'abc'
        // become quoted literals. A null value comes back as null, which StringBuffer.append
        // writes as the word null.
        if (val == null || val.matches("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?")) {
            return val;
        }
        return "'" + asysSqlUtils.scrubSQLParm(val) + "'";
    }

    /**
     * Builds one UPDATE that sets every non-depth column of the element's row, keyed by ElementId
     * when the index has elements. Depth-column values become side-table inserts, so they add rows
     * beside existing ones rather than replacing them. With no plain columns the UPDATE is skipped
     * and only the side-table inserts run.
     */
    private boolean doUpdatesPrep(asysTransState ts, Vector flds, Vector vals, indexSnapshot ss, String eid) {
        boolean ret = true;
        StringBuffer sql = new StringBuffer();
        Vector lineSql = null;
        Vector bindVals = new Vector();
        Vector bindTypes = new Vector();
        int i;
        int colIdx, updCols = 0;
        String sft;
        asysFieldType.FieldTypeClass ft;
        sql.append("update ");
        sql.append(m_prefix + ss.m_UserTable + " set ");
        for (i = 0; i < flds.size(); i++) {
            // Column positions are not checked here. Callers reject unknown columns beforehand
            // through hasColumnSecurity, since elementAt(-1) would throw.
            colIdx = getColumnIndex(ss, (String) flds.elementAt(i));
            sft = (String) ss.m_fieldTypeIds.elementAt(colIdx);
            ft = (asysFieldType.FieldTypeClass) ss.m_fieldTypes.get(sft);
            if (ft.m_ListType == 2) {
                if (ft.valueInList((String) vals.elementAt(i)) == false) {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6767;
                    ts.m_resDefMsg = "A field value (%1) of type %2 could not be validated against the enumerated list.";
                    ts.m_resIns1 = (String) vals.elementAt(i);
                    ts.m_resIns2 = ft.m_FieldTypeId;
                    ts.m_state = 8;
                    return false;
                }
            }

            // updCols counts the assignments written and places the commas between them.
            if (ft.m_HasDepth == 0) {
                if (updCols > 0) {
                    sql.append(",");
                }
                sql.append((String) flds.elementAt(i));
                sql.append("=");
                if (ft.m_SqlType == 4) {
                    sql.append(makeColSql(ft.m_SqlType, (String) vals.elementAt(i)));
                } else {
                    sql.append("?");
                    bindVals.addElement((String) vals.elementAt(i));
                    bindTypes.addElement(Integer.toString(ft.m_SqlType));
                }
                updCols++;
            } else {
                String lsql = makeLineItemSql(eid, (String) flds.elementAt(i), (String) vals.elementAt(i), ss.m_UserTable, ft.m_SqlType);
                if (lineSql == null) {
                    lineSql = new Vector();
                }
                lineSql.addElement(lsql);
            }
        }
        sql.append(" where ");
        // With elements, the row is selected by ElementId, bound as a string after the column
        // values.
        if (ss.m_HasElements == 1) {
            //This database type needs the id padded with blanks to the key column width.
            if (m_dbType == 2) {
                bindVals.addElement(nativeUtils.fillBlank(eid, 16));
            } else {
                bindVals.addElement(eid);
            }
            bindTypes.addElement("1");
            sql.append("ElementId=?");
        }
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        StringBuffer err = new StringBuffer();
        // Side-table inserts run only after the UPDATE succeeded or was not needed, stopping at
        // the first failure with reason 6737.
        if (updCols > 0) {
            ret = nativeSql.executeMakePrep((Connection) con, sql.toString(), bindVals, bindTypes, err);
        } else {
            ret = true;
        }
        if (ret == false) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6737;
            ts.m_resDefMsg = "Error updating existing record in index %1 (%2).";
            ts.m_resIns1 = ss.m_IndexId;
            ts.m_resIns2 = err.toString();
            ts.m_state = 8;
        } else if (lineSql != null) {
            String lsql;
            for (i = 0; i < lineSql.size(); i++) {
                lsql = (String) lineSql.elementAt(i);
                ret = nativeSql.executeSql((Connection) con, lsql, err);
                if (ret == false) {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6737;
                    ts.m_resDefMsg = "Error updating existing record in index %1 (%2).";
                    ts.m_resIns1 = ss.m_IndexId;
                    ts.m_resIns2 = err.toString();
                    ts.m_state = 8;
                    return ret;
                }
            }
        }
        return ret;
    }

    /**
     * Deletes the element's main row, then its rows in the side table of each depth column; the
     * first failure stops the work and reports reason 6738. It runs on the main pool connection,
     * and the caller requests the commit.
     */
    private boolean doDeletesPrep(asysTransState ts, indexSnapshot ss, String eid) {
        boolean ret = true;
        StringBuffer sql = new StringBuffer();
        Vector bindVals = new Vector();
        Vector bindTypes = new Vector();
        sql.append("delete from ");
        sql.append(m_prefix + ss.m_UserTable + " where ElementId=?");
        //This database type needs the id padded with blanks to the key column width.
        if (m_dbType == 2) {
            bindVals.addElement(nativeUtils.fillBlank(eid, 16));
        } else {
            bindVals.addElement(eid);
        }
        bindTypes.addElement("1");
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        StringBuffer err = new StringBuffer();
        ret = nativeSql.executeMakePrep((Connection) con, sql.toString(), bindVals, bindTypes, err);
        if (ret == false) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6738;
            ts.m_resDefMsg = "Error deleting existing record in index %1 (%2).";
            ts.m_resIns1 = ss.m_IndexId;
            ts.m_resIns2 = err.toString();
            ts.m_state = 8;
        } else {
            String col, colType;
            int i;
            asysFieldType.FieldTypeClass ft;
            // Side tables are found from the index definition, not from any values, so the table
            // of every depth column is cleared.
            for (i = 0; i < ss.m_fieldCols.size(); i++) {
                col = (String) ss.m_fieldCols.elementAt(i);
                colType = ss.getFieldType(col);
                ft = (asysFieldType.FieldTypeClass) ss.m_fieldTypes.get(colType);
                if (ft.m_HasDepth == 1) {
                    sql.setLength(0);
                    bindVals.clear();
                    bindTypes.clear();
                    sql.append("delete from ");
                    sql.append(m_prefix + ss.m_UserTable + "_" + col);
                    sql.append(" where ElementId=?");
                    if (m_dbType == 2) {
                        bindVals.addElement(nativeUtils.fillBlank(eid, 16));
                    } else {
                        bindVals.addElement(eid);
                    }
                    bindTypes.addElement("1");
                    ret = nativeSql.executeMakePrep((Connection) con, sql.toString(), bindVals, bindTypes, err);
                    if (ret == false) {
                        ts.m_resRcode = 3;
                        ts.m_resReason = 6738;
                        ts.m_resDefMsg = "Error deleting existing record in index %1 (%2).";
                        ts.m_resIns1 = ss.m_IndexId;
                        ts.m_resIns2 = err.toString();
                        ts.m_state = 8;
                        return ret;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Removes an element from every given user table, matching both its id and its recycled 'r'
     * id. It also clears the element's rows in the side tables of depth columns, found through the
     * flds field-type map. A failing main delete skips that table's side tables, and the loop goes
     * on with the next table.
     */
    private boolean deleteAllIndex(Connection con, Hashtable flds, Vector ssTables, String eid) {
        boolean ret = true;
        Vector bindVals = new Vector();
        Vector bindTypes = new Vector();
        StringBuffer sql = new StringBuffer();
        int i;
        int j;
        String col, colType;
        asysFieldType.FieldTypeClass ft;
        indexSnapshot ss;
        StringBuffer err = new StringBuffer();
        StringBuffer reid = new StringBuffer(eid);
        reid.setCharAt(0, 'r');
        for (i = 0; i < ssTables.size(); i++) {
            ss = (indexSnapshot) ssTables.elementAt(i);
            sql.setLength(0);
            sql.append("delete from ");
            // Both ids are bound, so rows still parked under the recycled id are removed too.
            sql.append(m_prefix + ss.m_UserTable + " where ElementId=? or ElementId=?");
            //This database type needs the ids padded with blanks to the key column width.
            if (m_dbType == 2) {
                bindVals.addElement(nativeUtils.fillBlank(eid, 16));
                bindVals.addElement(nativeUtils.fillBlank(reid.toString(), 16));
            } else {
                bindVals.addElement(eid);
                bindVals.addElement(reid.toString());
            }
            bindTypes.addElement("1");
            bindTypes.addElement("1");
            ret = nativeSql.executeMakePrep(con, sql.toString(), bindVals, bindTypes, err);
            if (ret == true) {
                for (j = 0; j < ss.m_fieldCols.size(); j++) {
                    col = (String) ss.m_fieldCols.elementAt(j);
                    colType = (String) ss.m_fieldTypeIds.elementAt(j);
                    ft = (asysFieldType.FieldTypeClass) flds.get(colType);
                    if (ft != null && ft.m_HasDepth == 1) {
                        sql.setLength(0);
                        bindVals.clear();
                        bindTypes.clear();
                        sql.append("delete from ");
                        sql.append(m_prefix + ss.m_UserTable + "_" + col);
                        sql.append(" where ElementId=?");
                        if (m_dbType == 2) {
                            bindVals.addElement(nativeUtils.fillBlank(eid, 16));
                        } else {
                            bindVals.addElement(eid);
                        }
                        bindTypes.addElement("1");
                        ret = nativeSql.executeMakePrep(con, sql.toString(), bindVals, bindTypes, err);
                    }
                }
            }
            // The shared bind vectors are cleared after each table, so the next delete starts with
            // exactly two values.
            bindVals.clear();
            bindTypes.clear();
        }
        return ret;
    }

    /**
     * Moves an element's rows in every element-keyed user table from its id to the recycled id. It
     * then records the element in the recycle bin with user, type, info and the current time. Any
     * failure records reason 6813 or 6798 and requests a rollback of all pools; success requests a
     * main-pool commit.
     */
    private boolean recycleAllIndex(Connection con, asysTransState ts, Vector ssTables, String eid, String reid, String user, String type, String strInfo, StringBuffer err) {
        boolean ret = true;
        int i;
        indexSnapshot ss;
        StringBuffer sql = new StringBuffer();
        Vector bindVals = new Vector();
        Vector bindTypes = new Vector();
        for (i = 0; i < ssTables.size(); i++) {
            ss = (indexSnapshot) ssTables.elementAt(i);
            // Tables without elements have no ElementId rows to move, so they are skipped.
            if (ss.m_HasElements == 1) {
                sql.setLength(0);
                sql.append("update ");
                sql.append(m_prefix + ss.m_UserTable + " set ElementId=? where ElementId=?");
                //This database type needs the ids padded with blanks to the key column width.
                if (m_dbType == 2) {
                    bindVals.addElement(nativeUtils.fillBlank(reid, 16));
                    bindVals.addElement(nativeUtils.fillBlank(eid, 16));
                } else {
                    bindVals.addElement(reid);
                    bindVals.addElement(eid);
                }
                bindTypes.addElement("1");
                bindTypes.addElement("1");
                ret = nativeSql.executeMakePrep(con, sql.toString(), bindVals, bindTypes, err);
                if (ret == false) {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6813;
                    ts.m_resDefMsg = "Error accessing the index table (%1) while recycling an Element (%2).";
                    ts.m_resIns1 = ss.m_UserTable;
                    ts.m_resIns2 = err.toString();
                    ts.setAllPoolRollback();
                    return ret;
                }
                bindVals.clear();
                bindTypes.clear();
            }
        }
        if (ret == true) {
            long current = asysAgentData.getCurrentTimeMillis();
            ret = nativeSql.addToRecycleBin(con, eid, reid, type, user, current, strInfo, m_prefix, err);
            if (ret == false) {
                ts.m_resRcode = 3;
                ts.m_resReason = 6798;
                ts.m_resDefMsg = "Error accessing the recycle bin table (%1).";
                ts.m_resIns1 = err.toString();
                ts.setAllPoolRollback();
            } else {
                ts.setPoolCommit(m_env.m_dbPool);
            }
        }
        return ret;
    }

    /**
     * Reverses recycleAllIndex: renames rows in every given table from the recycled id back to the
     * element id, then deletes the recycle-bin entry. Failures record reason 6813 or 6798 and roll
     * back all pools, and success requests a main-pool commit. Unlike recycling, tables are not
     * filtered by HasElements.
     */
    private boolean restoreAllIndex(Connection con, asysTransState ts, Vector ssTables, String eid, String reid, String type, StringBuffer err) {
        boolean ret = true;
        int i;
        indexSnapshot ss;
        StringBuffer sql = new StringBuffer();
        Vector bindVals = new Vector();
        Vector bindTypes = new Vector();
        for (i = 0; i < ssTables.size(); i++) {
            ss = (indexSnapshot) ssTables.elementAt(i);
            sql.setLength(0);
            sql.append("update ");
            sql.append(m_prefix + ss.m_UserTable + " set ElementId=? where ElementId=?");
            //This database type needs the ids padded with blanks to the key column width.
            if (m_dbType == 2) {
                bindVals.addElement(nativeUtils.fillBlank(eid, 16));
                bindVals.addElement(nativeUtils.fillBlank(reid, 16));
            } else {
                bindVals.addElement(eid);
                bindVals.addElement(reid);
            }
            bindTypes.addElement("1");
            bindTypes.addElement("1");
            ret = nativeSql.executeMakePrep(con, sql.toString(), bindVals, bindTypes, err);
            bindVals.clear();
            bindTypes.clear();
            if (ret == false) {
                ts.m_resRcode = 3;
                ts.m_resReason = 6813;
                ts.m_resDefMsg = "Error accessing the index table (%1) while recycling an Element (%2).";
                ts.m_resIns1 = ss.m_UserTable;
                ts.m_resIns2 = err.toString();
                ts.setAllPoolRollback();
                return ret;
            }
        }
        if (ret == true) {
            ret = nativeSql.deleteFromRecycleBin(con, eid, type, m_prefix, err);
            if (ret == false) {
                ts.m_resRcode = 3;
                ts.m_resReason = 6798;
                ts.m_resDefMsg = "Error accessing the recycle bin table (%1).";
                ts.m_resIns1 = err.toString();
                ts.setAllPoolRollback();
            } else {
                ts.setPoolCommit(m_env.m_dbPool);
            }
        }
        return ret;
    }

    /**
     * Maps a return code from the open-index source onto the transaction. Code 1 sets state 1,
     * naming the index pool if its connection is missing and otherwise the main pool. Code 2
     * records reason 6702. Any other value returns the result with a filter token for the given
     * access and state 7, or state 8 when there is no result.
     */
    private void setOpenIndexResults(int ret, asysParmResult res, asysTransState ts, StringBuffer err, String access) {
        if (ret == 1) {
            ts.m_state = 1;
            Object con = ts.m_db.getCon(m_env.m_dbPool_Index);
            if (con == null) {
                ts.m_db.m_needPool = m_env.m_dbPool_Index;
            } else {
                ts.m_db.m_needPool = m_env.m_mainPool;
            }
        } else if (ret == 2) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6702;
            ts.m_resDefMsg = "Error accessing the open index definition tables (%1).";
            ts.m_resIns1 = err.toString();
            ts.m_state = 8;
        } else {
            if (res != null) {
                ts.m_resData = res;
                ts.m_auth.addFilterResToken(access);
                ts.m_state = 7;
            } else {
                ts.m_state = 8;
            }
        }
    }

    /**
     * Reads the field-type snapshot through con. On null, an empty error buffer sets state 1,
     * naming the index pool if con is null or else the main pool if mcon is null; a non-empty
     * buffer records reason 6701.
     */
    private Hashtable getFieldSnapshot(asysTransState ts, Object con, Object mcon, StringBuffer err) {
        Hashtable ret = m_env.m_fieldTypes.getFieldTypeSnapshot(con, err);
        if (ret == null) {
            if (err.length() == 0) {
                ts.m_state = 1;
                if (con == null) {
                    ts.m_db.m_needPool = m_env.m_dbPool_Index;
                } else if (mcon == null) {
                    ts.m_db.m_needPool = m_env.m_mainPool;
                }
            } else {
                ts.m_resRcode = 3;
                ts.m_resReason = 6701;
                ts.m_resDefMsg = "Error accessing the index field type tables (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
            }
        }
        return ret;
    }

    /**
     * Splits a ';' list, dropping empty items; with excludeStd the '$' pseudo columns are left
     * out. Example: 'Name;$DESCR$;;Date' gives [Name, Date] with true and [Name, $DESCR$, Date]
     * with false.
     */
    private Vector parseColList(String cols, boolean excludeStd) {
        Vector ret = new Vector();
        StringTokenizer st = new StringTokenizer(cols, ";");
        String rcol;
        while (st.hasMoreTokens()) {
            rcol = st.nextToken();
            if (excludeStd == true) {
                if (rcol.startsWith("$") == false) {
                    ret.addElement(rcol);
                }
            } else {
                ret.addElement(rcol);
            }
        }
        return ret;
    }

    /*
     * Builds the index search statement, optionally restricted to a folder and its sub-folders.
     */
    public String buildSearchSql(asysParmList flds, Vector collist, indexSnapshot ss, Hashtable subSnapshots,
            String orderBy, String folderId, boolean includeSub, Vector subFolders, Hashtable extraOrderByHash) {
        //Select Statement
        String sRet;
        // Alias a is the user table and b is asysElement, joined on ElementId. The three leading
        // columns are the ones doSearchSql reads as id, class and security class, and the
        // requested columns follow in collist order.
        int i, colIdx;
        String colType, tbl;
        StringBuffer sql = new StringBuffer();
        sql.append("select b.ElementId,b.EClassId,b.UserSClass,");
        String col;
        asysFieldType.FieldTypeClass ft;

        for (i = 0; i < collist.size(); i++) {
            col = (String) collist.elementAt(i);
            // Pseudo columns map to element columns or to literal index and adapter ids; an
            // unrecognised '$' name adds no column.
            if (col.startsWith("$")) {
                if (col.equals("$ELEMENTID$")) {
                    sql.append("b.ElementId,");
                } else if (col.equals("$DESCR$")) {
                    sql.append("b.Descr,");
                } else if (col.equals("$SCLASS$")) {
                    sql.append("b.UserSClass,");
                } else if (col.equals("$ECLASS$")) {
                    sql.append("b.EClassId,");
                } else if (col.equals("$INDEXID$")) {
                    if (m_isUnicode == true) {
                        sql.append("N'" + ss.m_IndexId + "',");
                    } else {
                        sql.append("'" + ss.m_IndexId + "',");
                    }
                } else if (col.equals("$GATEWAY$")) {
                    if (m_isUnicode == true) {
                        sql.append("N'" + m_env.m_ourId + "',");
                    } else {
                        sql.append("'" + m_env.m_ourId + "',");
                    }
                }
            } else {
                colIdx = getColumnIndex(ss, col);
                colType = ss.getFieldType(col);
                ft = (asysFieldType.FieldTypeClass) ss.m_fieldTypes.get(colType);
                if (ft.m_HasDepth == 0) {
                    sql.append("a." + col + ",");
                } else {
                    // A depth column has no single value in the main row, so a '*' placeholder
                    // keeps the column positions aligned with collist.
                    sql.append("'*',");
                }
            }
        }
        // Drops the trailing comma; with an empty collist this leaves just the three standard
        // columns.
        sql.setLength(sql.length() - 1);
        sql.append(" from ");
        sql.append(m_prefix + ss.m_UserTable);
        sql.append(" a," + m_prefix + "asysElement b where a.ElementId=b.ElementId and (");

        //Where Clause
        asysParmField fld;
        for (i = 0; i < flds.count(); i++) {
            fld = (asysParmField) flds.get(i);
            // A criterion with an empty column contributes only its m_oper text, which lets
            // callers insert grouping text. Other criteria are written as column, operator and
            // literal, followed by m_oper unless they are last. Example: Name = x with oper 'and',
            // then Size > 5, where Name is type 1 and Size type 2, give (a.Name = 'x' and a.Size >
            // 5.
            if (fld.m_col.equals("") == false) {
                if (fld.m_col.equals("$ELEMENTID$")) {
                    sql.append("b.ElementId");
                    sql.append(" " + fld.m_colOper + " ");
                    sql.append("'" + asysSqlUtils.scrubSQLParm(fld.m_value) + "'");

                } else if (fld.m_col.equals("$DESCR$")) {
                    sql.append("b.Descr");
                    sql.append(" " + fld.m_colOper + " ");
                    sql.append("'" + asysSqlUtils.scrubSQLParm(fld.m_value) + "'");

                } else {
                    colType = ss.getFieldType(fld.m_col);
                    ft = (asysFieldType.FieldTypeClass) ss.m_fieldTypes.get(colType);
                    if (ft.m_HasDepth == 0) {
                        sql.append("a." + fld.m_col);
                        sql.append(" " + fld.m_colOper + " ");
                        sql.append(makeColSql(ft.m_SqlType, fld.m_value));
                    } else {
                        // A depth column matches when any of its side-table Value rows satisfies
                        // the operator.
                        tbl = ss.m_UserTable + "_" + fld.m_col;
                        sql.append("a.ElementId in (select ElementId from " + m_prefix + tbl + " where Value ");
                        sql.append(fld.m_colOper + " ");
                        sql.append(makeColSql(ft.m_SqlType, fld.m_value));
                        sql.append(")");
                    }
                }
                if (i + 1 < flds.count()) {
                    sql.append(" " + fld.m_oper + " ");
                }
            } else {
                sql.append(fld.m_oper);
            }
        }

        //Extra sort on creation order and description
        if (extraOrderByHash != null && extraOrderByHash.size() > 0) {
            // Extra orderings are appended after the caller's clause, or form the clause
            // themselves. Example: an empty orderby with $CREATEDATE$=desc and $DESCR$=asc gives
            // order by b.ElementId desc, b.Descr asc.
            if (orderBy != null && orderBy.length() > 0) {
                Object tmpObj = extraOrderByHash.get("$CREATEDATE$");
                if (tmpObj != null) {
                    orderBy = orderBy + ", b.ElementId " + (String) tmpObj;
                }
                tmpObj = extraOrderByHash.get("$DESCR$");
                if (tmpObj != null) {
                    orderBy = orderBy + ", b.Descr " + (String) tmpObj;
                }
            } else {
                boolean isExistHead = false;
                Object tmpObj = extraOrderByHash.get("$CREATEDATE$");
                if (tmpObj != null) {
                    orderBy = orderBy + "order by b.ElementId " + (String) tmpObj;
                    isExistHead = true;
                }
                tmpObj = extraOrderByHash.get("$DESCR$");
                if (tmpObj != null) {
                    if (isExistHead == false) {
                        orderBy = orderBy + "order by b.Descr " + (String) tmpObj;
                    } else {
                        orderBy = orderBy + ", b.Descr " + (String) tmpObj;
                    }
                }
            }
        }

        //Add folder search condition
        if ((folderId != null) && (folderId.length() > 0)) {
            // The folder filter closes the criteria parenthesis. It keeps only rows listed in
            // asysStaticContainer as contents of the folder, or of any sub-folder when includeSub
            // is set.
            if (includeSub == false) {
                sql.append(") and a.ElementId in (select ContentId from " + m_prefix + "asysStaticContainer where ElementId='" + folderId + "') ");
            } else {
                sql.append(") and a.ElementId in (select ContentId from " + m_prefix + "asysStaticContainer where ElementId='" + folderId + "'");
                for (int isub = 0; isub < subFolders.size(); isub++) {
                    sql.append(" or ");
                    sql.append("ElementId='" + (String) subFolders.get(isub) + "'");
                }
                sql.append(") ");
            }

            //Order By Clause
            sql.append(orderBy);
        } else {
            //Order By Clause
            sql.append(") " + orderBy);
        }

        sRet = sql.toString();
        return sRet;
    }

    //Collects all sub-folders of a folder recursively, without duplicates.
    private boolean getSubFolderList(Connection con, asysTransState ts, String folderId, Vector subFolders) {
        // Asks nativeSql for the direct sub-folders of folderId, appends those not yet listed,
        // then recurses into each child, so subFolders ends up with all descendants. Any error
        // records reason 6722 and stops the walk.
        nativeSqlResult sres = new nativeSqlResult();
        StringBuffer err = new StringBuffer();
        if (nativeSql.getSubFolders(con, folderId, sres, m_dbType, m_prefix, err) == false) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6722;
            ts.m_resDefMsg = "An error occurred searching index %1 (%2).";
            ts.m_resIns1 = "(sub-folder retrieve, "+ folderId +")";
            ts.m_resIns2 = err.toString();
            ts.m_state = 8;
            return false;
        }

        try {
            ResultSet rs = sres.m_resSet;
            Vector localFolders = new Vector();
            while (rs.next() == true) {
                String internalId = rs.getString(1).trim();
                localFolders.addElement(internalId);
                if (subFolders.contains(internalId) == false) {
                    subFolders.addElement(internalId);
                }
            }
            rs.close();
            // The result set and statement are closed before recursing, so no query from this
            // level stays open during the recursion.
            sres.m_statement.close();

            for (int isub = 0; isub < localFolders.size(); isub++) {
                boolean res = getSubFolderList(con, ts, (String) localFolders.get(isub), subFolders);
                if (res == false) {
                    return false;
                }
            }
        } catch (SQLException se) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6722;
            ts.m_resDefMsg = "An error occurred searching index %1 (%2).";
            ts.m_resIns1 = "(sub-folder list setting, "+ folderId +")";
            ts.m_resIns2 = "JDBC Error : " + se.getMessage();
            ts.m_state = 8;
            return false;
        }
        return true;
    }

    /**
     * Runs the internal search and turns each row into a result row of external id, security class
     * and requested values, either spooled to a list file or kept in memory. When finish is false,
     * the result is parked in private data for doExtSearchSql instead of being completed. JDBC
     * errors record reason 6722 and state 8; the method returns false only when spooling fails.
     */
    private boolean doSearchSql(Connection con, String select, asysTransState ts,
            indexSnapshot ss, String islist, asysListMngr lMngr, Vector cols,
            int maxRows, asysParmHashtable pRet, boolean finish, Vector bindVals, Vector bindTypes) {
        try {
            Statement s = con.createStatement();
            s.setMaxRows(maxRows);
            ResultSet rs = s.executeQuery(select);
            Object stmt = null;
            // Null bind vectors select a plain statement. Otherwise a prepared statement is built
            // and given the bind values; the vectors handleSearch passes stay empty because
            // buildSearchSql writes values into the text.
            if (bindVals == null) {
                stmt = con.createStatement();
                ((Statement) stmt).setMaxRows(maxRows);
                rs = ((Statement) stmt).executeQuery(select);
            } else {
                StringBuffer sqlOut = new StringBuffer();
                PreparedStatement preparedstatement = nativeSql.getPrepStatement(con, select, sqlOut);
                preparedstatement.setMaxRows(maxRows);
                nativeSql.addBatchPrepStatement(preparedstatement, bindVals, bindTypes, sqlOut);
                rs = preparedstatement.executeQuery();
                stmt = preparedstatement;
            }

            ResultSetMetaData meta = rs.getMetaData();
            //Standard items
            asysParmResult res = new asysParmResult();
            asysParmVector colList = res.getColumnList();
            asysParmVector colClass = res.getColumnClass();

            String col = "";
            String colc = "";
            // Row-size estimate: 96, plus 16 per index-id or adapter-id column, plus the display
            // size of each labelled column and 2 for each unlabelled one. It sizes the spool list.
            int maxrowsize = 96;
            for (int i = 3; //skip first three std columns
                    i < meta.getColumnCount(); i++) {
                // Result column i (0-based) after the three standard ones corresponds to request
                // column i-3, and JDBC metadata is 1-based, hence i + 1.
                String reqCol = (String) cols.elementAt(i - 3);
                if (reqCol.equals("$INDEXID$")) {
                    colList.add("Index ID");
                    colClass.add("");
                    maxrowsize += 16;
                } else if (reqCol.equals("$GATEWAY$")) {
                    colList.add("Adapter ID");
                    colClass.add("");
                    maxrowsize += 16;
                } else {
                    // A labelled column takes its security class from the index column of the same
                    // name, or an empty class when none matches.
                    String mLabel = meta.getColumnLabel(i + 1);
                    if (mLabel != null && mLabel.length() > 0) {
                        colList.add(meta.getColumnLabel(i + 1));
                        col = meta.getColumnName(i + 1);
                        colc = "";
                        for (int j = 0; j < ss.m_fieldCols.size(); j++) {
                            if (col.equals((String) ss.m_fieldCols.elementAt(j))) {
                                colc = (String) ss.m_fieldSClasses.elementAt(j);
                                break;
                            }
                        }
                        colClass.add(colc);
                        maxrowsize += meta.getColumnDisplaySize(i + 1);
                    } else {
                        colList.add(reqCol);
                        colClass.add("");
                        maxrowsize += 2;
                    }
                }
            }
            pRet.setValue("rowsize", Integer.toString(maxrowsize));
            pRet.setValue("indexid", ss.m_IndexId);
            asysListSpool spool = null;
            // islist '0' keeps rows in memory; any other value spools them to a new list, whose id
            // is returned in listid.
            if (islist.equals("0")) {
                pRet.setValue("listid", "");
            } else {
                spool = lMngr.createList(maxrowsize, "USER_ANY");
                pRet.setValue("listid", spool.m_listId);
                spool.setColInfo(colList, colClass);
            }
            ts.m_resParm = pRet;

            int totalRecs = 0;

            //startpos/endpos, when given, select the range of rows that is returned.
            String startPos = ts.m_parm.getValue("startpos");
            String endPos = ts.m_parm.getValue("endpos");
            int sP = 0,  eP = 0,  flag = 0;
            // Paging needs both positions; they count rows from 1 and are inclusive. Example:
            // startpos 11 and endpos 20 keep rows 11 to 20, while later rows are still read and
            // skipped.
            if (startPos != null && !startPos.equals("") &&
                    endPos != null && !endPos.equals("")) {
                sP = Integer.parseInt(startPos);
                eP = Integer.parseInt(endPos);
                flag = 1;
            }

            if (flag == 1) {
                int cnt = 0;
                while (rs.next()) {
                    cnt++;
                    if (cnt < sP || cnt > eP)
                        continue;
                    else {
                        totalRecs++;
                        asysParmVector row = new asysParmVector();
                        String internalId = rs.getString(1).trim();
                        String eclass = rs.getString(2).trim();
                        String sclass = rs.getString(3).trim();
                        // The external id is the adapter id, internal id and element class joined
                        // by '::'.
                        String eid = makeExistingId(m_env.m_ourId, internalId, eclass);
                        row.setValues(eid, sclass);
                        String val;
                        for (int i = 3; i < meta.getColumnCount(); i++) {
                            val = rs.getString(i + 1);
                            if (val != null) {
                                val = trim(val);
                            } else {
                                val = "";
                            }
                            row.add(val);
                        }
                        if (spool != null) {
                            if (spool.addRow(row) == false) {
                                ts.m_resRcode = 3;
                                ts.m_resReason = 6723;
                                ts.m_resDefMsg = "An error occurred spooling search results to a server file (%1).";
                                ts.m_resIns1 = spool.m_lastError;
                                ts.m_state = 8;
                                spool.setLastRow();
                                lMngr.closeList(spool.m_listId);
                                try {
                                    rs.close();
                                } catch (Exception e) {
                                }
                                try {
                                    s.close();
                                } catch (Exception e) {
                                }
                                try {
                                    ((Statement) stmt).close();
                                } catch (Exception e) {
                                }
                                return false;
                            }
                        } else {
                            res.add(row);
                        }
                        // The rows kept are capped at maxRows, on top of the statement's own
                        // limit.
                        if (totalRecs >= maxRows) {
                            break;
                        }
                    }
                }
            } else {
                while (rs.next()) {
                    totalRecs++;
                    asysParmVector row = new asysParmVector();
                    String internalId = rs.getString(1).trim();
                    String eclass = rs.getString(2).trim();
                    String sclass = rs.getString(3).trim();
                    String eid = makeExistingId(m_env.m_ourId, internalId, eclass);
                    row.setValues(eid, sclass);
                    String val;
                    for (int i = 3; i < meta.getColumnCount(); i++) {
                        val = rs.getString(i + 1);
                        if (val != null) {
                            val = trim(val);
                        } else {
                            val = "";
                        }
                        row.add(val);
                    }
                    if (spool != null) {
                        if (spool.addRow(row) == false) {
                            ts.m_resRcode = 3;
                            ts.m_resReason = 6723;
                            ts.m_resDefMsg = "An error occurred spooling search results to a server file (%1).";
                            ts.m_resIns1 = spool.m_lastError;
                            ts.m_state = 8;
                            spool.setLastRow();
                            lMngr.closeList(spool.m_listId);
                            try {
                                rs.close();
                            } catch (Exception e) {
                            }
                            try {
                                s.close();
                            } catch (Exception e) {
                            }
                            try {
                                ((Statement) stmt).close();
                            } catch (Exception e) {
                            }
                            return false;
                        }
                    } else {
                        res.add(row);
                    }
                    if (totalRecs >= maxRows) {
                        break;
                    }
                }
            }

            try {
                rs.close();
            } catch (Exception e) {
            }
            try {
                s.close();
            } catch (Exception e) {
            }
            try {
                ((Statement) stmt).close();
            } catch (Exception e) {
            }

            // When finishing with spooled rows, the list is closed off and the empty in-memory
            // result carries only column info. In-memory rows are instead filtered by USER_ANY
            // access through the environment.
            if (finish == true) {
                pRet.setValue("totalrecs", Integer.toString(totalRecs));
                if (spool != null) //results are spooled to a file
                {
                    ts.m_resData = res;
                    ts.m_state = 8;
                    spool.setLastRow();
                } else {
                    m_env.filterResults(con, ts, res, "USER_ANY");
                }
                ts.m_state = 8;
            } else {
                //Keep the partial results for the external search that follows.
                ts.setPrivate("spool", spool);
                // The keys spool, result and totalrecs are the ones doExtSearchSql reads when
                // started is true.
                ts.setPrivate("result", res);
                ts.setPrivate("totalrecs", Integer.toString(totalRecs));
            }
        } catch (SQLException se) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6722;
            ts.m_resDefMsg = "An error occurred searching index %1 (%2).";
            ts.m_resIns1 = ss.m_IndexId;
            ts.m_resIns2 = "JDBC Error : " + se.getMessage();
            ts.m_state = 8;
        }
        return true;
    }

    /**
     * Builds the search over the user table alone, for external elements. The first column is the
     * stored ElementId, which doExtSearchSql splits with parseFullId. Element pseudo columns add
     * no select column here, because doExtSearchSql derives them from that id.
     */
    public String buildExtSearchSql(asysParmList flds, Vector collist, indexSnapshot ss, Hashtable subSnapshots, String orderBy) {
        //Select Statement
        String sRet;
        int i, colIdx;
        String colType, tbl;
        StringBuffer sql = new StringBuffer();
        sql.append("select ElementId,");
        String col;
        asysFieldType.FieldTypeClass ft;

        for (i = 0; i < collist.size(); i++) {
            col = (String) collist.elementAt(i);
            if (col.startsWith("$")) {
                if (col.equals("$INDEXID$")) {
                    if (m_isUnicode == true) {
                        sql.append("N'" + ss.m_IndexId + "',");
                    } else {
                        sql.append("'" + ss.m_IndexId + "',");
                    }
                } else if (col.equals("$GATEWAY$")) {
                    if (m_isUnicode == true) {
                        sql.append("N'" + m_env.m_ourId + "',");
                    } else {
                        sql.append("'" + m_env.m_ourId + "',");
                    }
                }
            } else {
                colIdx = getColumnIndex(ss, col);
                colType = ss.getFieldType(col);
                ft = (asysFieldType.FieldTypeClass) ss.m_fieldTypes.get(colType);
                // A depth column is selected as the placeholder '*'.
                if (ft.m_HasDepth == 0) {
                    sql.append(col + ",");
                } else {
                    sql.append("'*',");
                }
            }
        }
        // Drops the trailing comma left by the column loop.
        sql.setLength(sql.length() - 1);
        sql.append(" from ");
        sql.append(m_prefix + ss.m_UserTable);
        sql.append(" where ");

        //Where Clause
        asysParmField fld;
        // Criteria are written as in buildSearchSql, but without the a. alias and without the
        // element-column cases.
        for (i = 0; i < flds.count(); i++) {
            fld = (asysParmField) flds.get(i);
            if (fld.m_col.equals("") == false) {
                colType = ss.getFieldType(fld.m_col);
                ft = (asysFieldType.FieldTypeClass) ss.m_fieldTypes.get(colType);
                if (ft.m_HasDepth == 0) {
                    sql.append(fld.m_col);
                    sql.append(" " + fld.m_colOper + " ");
                    sql.append(makeColSql(ft.m_SqlType, fld.m_value));
                } else {
                    tbl = ss.m_UserTable + "_" + fld.m_col;
                    sql.append("ElementId in (select ElementId from " + m_prefix + tbl + " where Value ");
                    sql.append(fld.m_colOper + " ");
                    sql.append(makeColSql(ft.m_SqlType, fld.m_value));
                    sql.append(")");
                }
                if (i + 1 < flds.count()) {
                    sql.append(" " + fld.m_oper + " ");
                }
            } else {
                sql.append(fld.m_oper);
            }
        }

        //Order By Clause
        sql.append(" " + orderBy);
        sRet = sql.toString();
        System.out.println("sRet:" + sRet);
        return sRet;
    }

    /**
     * Runs the user-table search and appends its rows. With started false it builds the column
     * info, row size and spool or in-memory result itself, and counts a search in the statistics.
     * With started true it continues the spool, result and count that doSearchSql left. It ends
     * with state 8 and totalrecs set; only a spooling failure returns false.
     */
    private boolean doExtSearchSql(Connection con, String select, asysTransState ts,
            indexSnapshot ss, String islist, asysListMngr lMngr,
            Vector cols, int maxRows, asysParmHashtable pRet, boolean started) {

        if (started == false) {
            m_env.m_stats.update("Searches", 1);
        }

        asysListSpool spool = null;
        asysParmResult res = null;
        int totalRecs = 0;
        if (started == true) {
            spool = (asysListSpool) ts.getPrivate("spool");
            res = (asysParmResult) ts.getPrivate("result");
            totalRecs = Integer.parseInt((String) ts.getPrivate("totalrecs"));
        }
        try {
            Statement s = con.createStatement();
            s.setMaxRows(maxRows);
            ResultSet rs = s.executeQuery(select);

            // Column info and the spool are created only on a fresh start; when continuing, the
            // result from doSearchSql already carries them.
            if (started == false) {
                ResultSetMetaData meta = rs.getMetaData();
                res = new asysParmResult();
                asysParmVector colList = res.getColumnList();
                asysParmVector colClass = res.getColumnClass();

                String col = "";
                String colc = "";
                int maxrowsize = 96;
                // realIdx walks the result columns: column 1 is ElementId, and each requested
                // column not handled as a pseudo column takes the next one.
                int realIdx = 1;
                for (int i = 0; i < cols.size(); i++) {
                    String reqCol = (String) cols.elementAt(i);
                    if (reqCol.equals("$ELEMENTID$")) {
                        colList.add("ElementId");
                        colClass.add("");
                        maxrowsize += 64;
                    } else if (reqCol.equals("$DESCR$")) {
                        colList.add("Descr");
                        colClass.add("");
                        maxrowsize += 64;
                    } else if (reqCol.equals("$SCLASS$")) {
                        colList.add("UserSClass");
                        colClass.add("");
                        maxrowsize += 16;
                    } else if (reqCol.equals("$ECLASS$")) {
                        colList.add("EClassId");
                        colClass.add("");
                        maxrowsize += 16;
                    } else if (reqCol.equals("$INDEXID$")) {
                        colList.add("Index ID");
                        colClass.add("");
                        maxrowsize += 16;
                    } else if (reqCol.equals("$GATEWAY$")) {
                        colList.add("Adapter ID");
                        colClass.add("");
                        maxrowsize += 16;
                    } else {
                        String mLabel = meta.getColumnLabel(realIdx + 1);
                        if (mLabel != null && mLabel.length() > 0) {
                            colList.add(meta.getColumnLabel(realIdx + 1));
                            col = meta.getColumnName(realIdx + 1);
                            colc = "";
                            for (int j = 0; j < ss.m_fieldCols.size(); j++) {
                                if (col.equals((String) ss.m_fieldCols.elementAt(j))) {
                                    colc = (String) ss.m_fieldSClasses.elementAt(j);
                                    break;
                                }
                            }
                            colClass.add(colc);
                            maxrowsize += meta.getColumnDisplaySize(realIdx + 1);
                        } else {
                            colList.add(reqCol);
                            colClass.add("");
                            maxrowsize += 2;
                        }
                        realIdx++;
                    }
                }
                pRet.setValue("rowsize", Integer.toString(maxrowsize));
                pRet.setValue("indexid", ss.m_IndexId);

                if (islist.equals("0")) {
                    pRet.setValue("listid", "");
                } else {
                    spool = lMngr.createList(maxrowsize, "USER_ANY");
                    pRet.setValue("listid", spool.m_listId);
                    spool.setColInfo(colList, colClass);
                }
                ts.m_resParm = pRet;
            }

            while (rs.next()) {
                totalRecs++;
                asysParmVector row = new asysParmVector();
                String internalId = rs.getString(1).trim();
                StringBuffer adapter = new StringBuffer();
                StringBuffer eclass = new StringBuffer();
                // Example: 'GW::123::DOC' gives adapter GW, short id 123 and class DOC; an id
                // without '::' is used whole as the short id, with an empty class.
                String shortId = parseFullId(internalId, adapter, eclass);
                // With partitioning the class is reported as XXX instead of the parsed one.
                if (asysAgentData.m_tablePartition) {
    	        eclass = new StringBuffer();
                eclass.append("XXX");
    	        System.out.println("eclass::"+eclass.toString());
                }
                // Rows start with the full stored id and NONE as the security class, followed by
                // the requested values. Element id and description both show the short id, and
                // security class shows N/A.
                row.setValues(internalId, "NONE");
                String val;
                int realIdx = 1;
                for (int i = 0; i < cols.size(); i++) {
                    String reqCol = (String) cols.elementAt(i);
                    if (reqCol.equals("$ELEMENTID$")) {
                        row.add(shortId);
                    } else if (reqCol.equals("$DESCR$")) {
                        row.add(shortId);
                    } else if (reqCol.equals("$SCLASS$")) {
                        row.add("N/A");
                    } else if (reqCol.equals("$ECLASS$")) {
                        row.add(eclass.toString());
                    } else {
                        val = rs.getString(realIdx + 1);
                        if (val != null) {
                            val = trim(val);
                        } else {
                            val = "";
                        }
                        row.add(val);
                        realIdx++;
                    }
                }
                if (spool != null) {
                    if (spool.addRow(row) == false) {
                        ts.m_resRcode = 3;
                        ts.m_resReason = 6723;
                        ts.m_resDefMsg = "An error occurred spooling search results to a server file (%1).";
                        ts.m_resIns1 = spool.m_lastError;
                        ts.m_state = 8;
                        spool.setLastRow();
                        lMngr.closeList(spool.m_listId);
                        rs.close();
                        s.close();
                        return false;
                    }
                } else {
                    res.add(row);
                }
            }
            rs.close();
            s.close();

            // When continuing, totalrecs covers the rows from both searches.
            pRet.setValue("totalrecs", Integer.toString(totalRecs));
            if (spool != null) //results are spooled to a file
            {
                ts.m_resData = res;
                ts.m_state = 8;
                spool.setLastRow();
            } else {
                m_env.filterResults(con, ts, res, "USER_ANY");
            }
        } catch (SQLException se) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6722;
            ts.m_resDefMsg = "An error occurred searching index %1 (%2).";
            ts.m_resIns1 = ss.m_IndexId;
            ts.m_resIns2 = "JDBC Error : " + se.getMessage();
            ts.m_state = 8;
        }
        ts.m_state = 8;
        return true;
    }

    /**
     * Joins adapter id, internal id and element class with '::', the form parseFullId splits back
     * apart. Example: GW, 123 and DOC give GW::123::DOC.
     */
    public static String makeExistingId(String eng, String id, String type) {
        return (eng + "::" + id + "::" + type);
    }

    /**
     * Returns every field value of one element in one index as rows of (empty, security class,
     * column, value), one row per column for each matching record. It adds a USER_ANY filter token
     * with state 7, and depth columns report '*'. Only index-level USER_ANY access is checked
     * before reading.
     */
    public void handleGetIndexFieldValues(asysTransState ts, asysParmHashtable parms) {
        String indexId = parms.getValue("index");
        indexId = nativeSql.convertExternalId(indexId);
        String orgEid = parms.getValue("eid");
        String eid = nativeSql.convertExternalId(orgEid);
        StringBuffer err = new StringBuffer();

        indexSnapshot ss = getIndexSnapshot(ts, indexId, err);
        if (ss == null) {
            return;
        }

        // The read uses the index pool connection, unlike inserts and deletes, which use the main
        // pool.
        java.sql.Connection con = (Connection) ts.m_db.getCon(m_env.m_dbPool_Index);

        if (con == null) {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool_Index;
            return;
        }
        boolean ok = true;

        if (isLocalElement(orgEid)) {
            nativeCmdUsrElement.cElement e = m_env.m_cmdUserElement.getElementRecord(ts, eid, err);
            if (e == null) {
                return;
            }
            if (m_env.beenAuthorized(ts, eid, e.m_userSClass, "USER_ANY") == false) {
                return;
            }
        } else {
            eid = orgEid;
        }

        // An empty column list makes hasColumnSecurity check only the index's own class.
        ok = hasColumnSecurity(ts, new Vector(), ss, "USER_ANY", "USER_ANY");
        if (ok == false) {
            return;
        }

        //Select Statement
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        asysFieldType.FieldTypeClass ft;
        String col, ftype;
        // Every index column is selected in definition order, so result column i + 1 matches
        // m_fieldCols position i.
        for (int i = 0; i < ss.m_fieldCols.size(); i++) {
            if (i != 0) {
                sql.append(",");
            }
            col = (String) ss.m_fieldCols.elementAt(i);
            ftype = ss.getFieldType(col);
            ft = (asysFieldType.FieldTypeClass) ss.m_fieldTypes.get(ftype);
            if (ft.m_HasDepth == 0) {
                sql.append((String) ss.m_fieldCols.elementAt(i));
            } else {
                sql.append("'*'");
            }
        }

        //From Clause:
        sql.append(" from ");
        sql.append(m_prefix + ss.m_UserTable);

        //Where Clause:
        sql.append(" where ElementId=?");

        try {
            PreparedStatement s = con.prepareStatement(sql.toString());
            //This database type needs the id padded with blanks to the key column width.
            if (m_dbType == 2) {
                s.setString(1, nativeUtils.fillBlank(eid, 16));
            } else {
                s.setString(1, eid);
            }
            ResultSet rs = s.executeQuery();

            asysParmResult res = new asysParmResult();
            asysParmVector tmp = res.getColumnList();
            for (int i = 0; i < ss.m_fieldCols.size(); i++) {
                tmp.setValues((String) ss.m_fieldCols.elementAt(i));
            }
            tmp = res.getColumnClass();
            for (int i = 0; i < ss.m_fieldCols.size(); i++) {
                tmp.setValues("");
            }

            asysParmVector row;
            String val;
            while (rs.next()) {
                for (int i = 0; i < ss.m_fieldCols.size(); i++) {
                    row = new asysParmVector();
                    val = rs.getString(i + 1);
                    if (val != null) {
                        val = trim(val);
                    } else {
                        val = "";
                    }
                    // Each index column becomes its own row, so one record with three columns
                    // yields three rows.
                    row.setValues("", (String) ss.m_fieldSClasses.elementAt(i), (String) ss.m_fieldCols.elementAt(i), val);
                    res.add(row);
                }
            }
            rs.close();
            s.close();
            ts.m_resData = res;
            ts.m_auth.addFilterResToken("USER_ANY");
            ts.m_state = 7;
        } catch (SQLException se) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6722;
            ts.m_resDefMsg = "An error occurred searching index %1 (%2).";
            ts.m_resIns1 = ss.m_IndexId;
            ts.m_resIns2 = "JDBC Error : " + se.getMessage();
            ts.m_state = 8;
        }
    }

    /**
     * Binds one entry's values to a stored procedure call and adds them to that call's batch. The
     * template names the procedure and its parameters by column: EID (any case) receives the
     * element id, and every other name must be one of the entry's columns and an index column. SQL
     * types 1, 2, 3 and 5 are bound as string, int, unicode string and float, and parse errors
     * report reason 6813.
     */
    private boolean doInserts(asysTransState ts, Vector flds, Vector vals, indexSnapshot ss, String eid, String template, Hashtable stmts) {
        Connection con = (Connection) ts.m_db.getCon(m_env.m_dbPool);

        Vector sParms = new Vector();
        // Produces the JDBC call text used as the cache key and fills sParms with the parameter
        // names in template order.
        String sFunc = parseStorTemplate(template, sParms);

        CallableStatement sS = null;
        // Calls are cached per call text in stmts, so entries using the same procedure share one
        // batch.
        if (stmts.containsKey(sFunc)) {
            sS = (CallableStatement) stmts.get(sFunc);
        }

        if (sS == null) {
            try {
                sS = con.prepareCall(sFunc);
                stmts.put(sFunc, sS);
            } catch (SQLException se) {
                ts.m_resRcode = 3;
                ts.m_resReason = 6813;
                ts.m_resDefMsg = "Error creating, accessing, or executing a stored procedure for user table indexing - %1 (%2).";
                ts.m_resIns1 = sFunc;
                ts.m_resIns2 = "JDBC Error : " + se.getMessage();
                ts.m_state = 8;
                return false;
            }
        }

        // Parameter positions follow the template order, starting at 1.
        for (int i = 0; i < sParms.size(); i++) {
            String colName = (String) sParms.elementAt(i);
            if (colName.equalsIgnoreCase("EID") == false) {
                String colVal = null;
                for (int j = 0; j < flds.size(); j++) {
                    String fldName = (String) flds.elementAt(j);
                    if (fldName.equals(colName) == true) {
                        colVal = (String) vals.elementAt(j);
                        break;
                    }
                }
                if (colVal == null) {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6719;
                    ts.m_resDefMsg = "Column %1 not found in index %2.";
                    ts.m_resIns1 = colName;
                    ts.m_resIns2 = ss.m_IndexId;
                    ts.m_state = 8;
                    return false;
                }

                int colIdx = getColumnIndex(ss, colName);
                if (colIdx == -1) {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6719;
                    ts.m_resDefMsg = "Column %1 not found in index %2.";
                    ts.m_resIns1 = colName;
                    ts.m_resIns2 = ss.m_IndexId;
                    ts.m_state = 8;
                    return false;
                }
                String sft = (String) ss.m_fieldTypeIds.elementAt(colIdx);
                asysFieldType.FieldTypeClass ft = (asysFieldType.FieldTypeClass) ss.m_fieldTypes.get(sft);
                int sqlType = ft.m_SqlType;
                try {
                    if (sqlType == 1) {
                        sS.setString(i + 1, colVal);
                    } else if (sqlType == 2) {
                        sS.setInt(i + 1, Integer.parseInt(colVal));
                    } else if (sqlType == 3) {
                        nativeSql.setUnicodeString(sS, i + 1, colVal);
                    } else if (sqlType == 5) {
                        sS.setFloat(i + 1, Float.parseFloat(colVal));
                    }
                } catch (Exception se) {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6813;
                    ts.m_resDefMsg = "Error creating, accessing, or executing a stored procedure for user table indexing - %1 (%2).";
                    ts.m_resIns1 = sFunc;
                    ts.m_resIns2 = "JDBC Error : " + se.getMessage();
                    ts.m_state = 8;
                    return false;
                }
            } else {
                try {
                    sS.setString(i + 1, eid);
                } catch (Exception se) {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6813;
                    ts.m_resDefMsg = "Error creating, accessing, or executing a stored procedure for user table indexing - %1 (%2).";
                    ts.m_resIns1 = sFunc;
                    ts.m_resIns2 = "JDBC Error : " + se.getMessage();
                    ts.m_state = 8;
                    return false;
                }
            }
        }

        try {
            // Execution is deferred to commitStorProcs, after all entries are collected.
            sS.addBatch();
        } catch (Exception se) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6813;
            ts.m_resDefMsg = "Error creating, accessing, or executing a stored procedure for user table indexing - %1 (%2).";
            ts.m_resIns1 = sFunc;
            ts.m_resIns2 = "JDBC Error : " + se.getMessage();
            ts.m_state = 8;
            return false;
        }
        return true;
    }

    /**
     * Closes a statement if there is one, ignoring errors on close.
     */
    private void closeStatement(Statement s) {
        if (s != null) {
            try {
                s.close();
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Splits a template on parentheses, commas and spaces: the first token is the procedure name,
     * and the rest, in order, are parameter names added to cols. Returns the JDBC escape call with
     * one ? per parameter. Example: 'proc(EID, Name, Size)' gives {call proc(?,?,?)} and [EID,
     * Name, Size]; 'proc' alone gives {call proc()}.
     */
    private String parseStorTemplate(String template, Vector cols) {
        StringTokenizer st = new StringTokenizer(template, "(,) ");
        boolean isFirst = true;
        String tok;
        String funcName = "";
        while (st.hasMoreTokens()) {
            tok = st.nextToken();
            if (isFirst) {
                isFirst = false;
                funcName = tok;
            } else {
                cols.addElement(tok);
            }
        }
        StringBuffer jdbcTemplate = new StringBuffer();
        jdbcTemplate.append("{call ");
        jdbcTemplate.append(funcName);
        jdbcTemplate.append("(");
        for (int i = 0; i < cols.size(); i++) {
            String colName = (String) cols.elementAt(i);
            if (i > 0) {
                jdbcTemplate.append(",");
            }
            jdbcTemplate.append("?");
        }
        jdbcTemplate.append(")}");
        return jdbcTemplate.toString();
    }

    /**
     * Closes every cached call, ignoring close errors; null is allowed.
     */
    private void closeStorProcs(Hashtable sProcs) {
        if (sProcs != null) {
            Enumeration e = sProcs.elements();
            while (e.hasMoreElements()) {
                CallableStatement cs = (CallableStatement) e.nextElement();
                try {
                    cs.close();
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * Runs executeCallSql on each cached call in Hashtable order, which is unspecified, stopping
     * at the first failure; null or empty means success.
     */
    private boolean commitStorProcs(Hashtable sProcs, StringBuffer err) {
        if (sProcs != null) {
            Enumeration e = sProcs.elements();
            while (e.hasMoreElements()) {
                CallableStatement cs = (CallableStatement) e.nextElement();
                if (nativeSql.executeCallSql(cs, err) == false) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * An id is local when it has no '::' after its first character, or when the part before the
     * first '::' equals this adapter's id. Example: with adapter GW, 'GW::1::C' and '1234' are
     * local and 'X::1::C' is not; '::1' is local because its '::' starts at position 0.
     */
    private boolean isLocalElement(String eid) {
        int pos = eid.indexOf("::");
        if (pos > 0) {
            String gateway = eid.substring(0, pos);
            if (gateway.equals(m_env.m_ourId)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Splits an id of the form adapter::id::class: the adapter goes to adapter, the class to
     * eclass, and the middle part is returned. An id with one '::' returns the part after it, with
     * no class. An id without '::', or starting with it, is returned whole.
     */
    private String parseFullId(String fullId, StringBuffer adapter, StringBuffer eclass) {
        int pos = fullId.indexOf("::");
        if (pos > 0) {
            adapter.append(fullId.substring(0, pos));
            fullId = fullId.substring(pos + 2, fullId.length());
            pos = fullId.indexOf("::");
            if (pos > 0) {
                eclass.append(fullId.substring(pos + 2, fullId.length()));
                return fullId.substring(0, pos);
            } else {
                return fullId;
            }
        } else {
            return fullId;
        }
    }

    //Strips leading and trailing blanks.
    private String trim(String src) {
        // Removes only the space character at both ends, unlike String.trim, which also removes
        // tabs and other control characters. Example: '  ab\t ' becomes 'ab\t'.
        StringBuffer sb = new StringBuffer(src);
        // After each deletion the index is reset to the new last character, and any non-blank
        // character ends the loop.
        int idx = sb.length() - 1;
        //strip trailing blanks
        while (idx >= 0) {
            if ((sb.charAt(idx)) == ' ') {
                sb.deleteCharAt(idx);
                idx = sb.length() - 1;
            } else {
                idx = -1;
            }
        }
        //then strip leading blanks
        boolean keepGoing = true;
        while (keepGoing == true && sb.length() > 0) {
            if ((sb.charAt(0)) == ' ') {
                sb.deleteCharAt(0);
            } else {
                keepGoing = false;
            }
        }
        String finalStr = sb.toString();
        return finalStr;
    }
}
