/*
 * Serves the administrative commands for index field types and open indexes, taking each
 * sub-command from a transaction state and writing the outcome back onto that same state. Each
 * write handler first checks the caller's admin security class through checkFieldTypeAdminLevel or
 * checkOpenIndexAdminLevel, then calls the field-type or open-index helper with connections from
 * the index and main pools. It maps the helper's return code through setFieldTypeResults or
 * setOpenIndexResults, and marks the touched pools for commit or rollback. Enabling an index can
 * also run table-creation SQL on the instance pool, or return generated create statements when the
 * index table cannot be queried.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.data.asysadmin.asysFieldType;
import com.melrelix.agents.data.asysadmin.asysOpenIndex;
import com.melrelix.agents.data.asysadmin.indexSnapshot;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransState;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Keeps no per-request data: every handler gets its asysTransState and parameters as arguments,
 * and the fields hold only the two helpers, three pool names and the SQL dialect settings.
 */
public class nativeCmdAdmIndex 
{
    /**
     * Field-type helper: reads and writes field type definitions and their value lists, always on
     * the index-pool connection.
     */
    private asysFieldType m_fType;
    /**
     * Open-index helper: it is given both the index-pool connection and the main-pool connection
     * on every call made here.
     */
    private asysOpenIndex m_oIndex;
    /**
     * Pool whose connection is passed as con to both helpers, and which every successful write
     * marks for commit.
     */
    private String        m_indxPool;
    /**
     * Pool whose connection is passed as mcon; it is committed only by create, update and delete
     * of a whole open index.
     */
    private String        m_mainPool;
	private String        m_instPool;     // Instance pool, used when creating index tables.
    /**
     * Engine id, handed to the open-index helper once in the constructor.
     */
    private String        m_engineId;
    /**
     * Only used to raise the "MASTER_INDEX" change notice after a successful create, update or
     * delete of an open index.
     */
    private nativeMain    m_env;

    private boolean        m_isUnicode = false;
	/**
	 * Chooses the SQL dialect used by buildTableCreate and executeTableSql; each value from 1 to 9
	 * selects its own type names, storage clauses and statement splitting.
	 */
	private int            m_dbType = 1;
	/**
	 * Put in front of every table and index name in the generated create statements; the default
	 * empty string leaves those names as they are.
	 */
	private String         m_prefix = "";


    /**
     * Passes the engine id to the open-index helper here, so the helper has it before any handler
     * calls into it.
     */
    public nativeCmdAdmIndex(nativeMain env, asysFieldType f, asysOpenIndex i,
        String iPool, String mainPool, String instPool, String engineId)
    {
        m_env = env;
        m_fType = f;
        m_oIndex = i;
        m_indxPool = iPool;
        m_mainPool = mainPool;
		m_instPool = instPool;
        m_engineId = engineId;

        m_oIndex.setEngineId(m_engineId);
    }


	/**
	 * Replaces the dialect settings; buildTableCreate and executeTableSql read m_dbType and
	 * m_prefix each time they run, so a change affects the next enable or exists command.
	 */
	public void setUnicode(boolean isUnicode, int dbType, String prefix)
	{
		m_isUnicode = isUnicode;
		m_dbType = dbType;
		m_prefix = prefix;
	}


    /**
     * Dispatches on p.m_subCmd; a sub-command with no case here returns without touching ts.
     */
    public void handleFldTypeTrans(asysTransState ts, asysParmHashtable p)
    {
        switch (p.m_subCmd)
        {
        case asysCmnd.NATIVE_ADM_GETFIELDTYPES:
            handleGetFieldTypes(ts, p);
            break;

        case asysCmnd.NATIVE_ADM_ADDFIELDTYPE:
            handleAddFieldType(ts, p);
            break;

        case asysCmnd.NATIVE_ADM_DELFIELDTYPE:
            handleDelFieldType(ts, p);
            break;

        case asysCmnd.NATIVE_ADM_UPDFIELDTYPE:
            handleUpdFieldType(ts, p);
            break;

        case asysCmnd.NATIVE_ADM_GETEFLDTYPELIST:
            handleGetFldTypeList(ts, p);
            break;

        case asysCmnd.NATIVE_ADM_ADDFLDTYPELIST:
            handleAddFldTypeList(ts, p);
            break;

        case asysCmnd.NATIVE_ADM_DELFLDTYPELIST:
            handleDelFldTypeList(ts, p);
            break;
        }
    }

    /**
     * Read-only, so there is no admin check and no commit; the "ADMIN_*" filter token is added
     * only when the helper returns result rows.
     */
    private void handleGetFieldTypes(asysTransState ts, asysParmHashtable p)
    {
        Object con = ts.m_db.getCon(m_indxPool);
        asysParmResult res = new asysParmResult();
        StringBuffer err = new StringBuffer();

        int ret = m_fType.getAdminResults(con, res, err);
        setFieldTypeResults(ret, res, ts, err, "ADMIN_*");
    }


    /**
     * Creation checks the requested admin class itself (exists is false), because the field type
     * has no stored class yet. Integer.parseInt throws NumberFormatException on non-numeric text,
     * and nothing here catches it.
     */
    private void handleAddFieldType(asysTransState ts, asysParmHashtable p)
    {
        StringBuffer err = new StringBuffer();
        String adminSClass = p.getValue("adminsclass");

        if (checkFieldTypeAdminLevel(ts, adminSClass, "ADMIN_CREATE", false,
            null, err) == false) return;

        Object con = ts.m_db.getCon(m_indxPool);

        int ret = m_fType.create(con, p.getValue("fieldid"), 
            p.getValue("descr"),
            Integer.parseInt(p.getValue("sqltype")), 
            Integer.parseInt(p.getValue("entrylength")),
            p.getValue("entrymask"), 
            Integer.parseInt(p.getValue("cansearch")), 
            Integer.parseInt(p.getValue("required")), 
            Integer.parseInt(p.getValue("listype")), 
            Integer.parseInt(p.getValue("hasdepth")), 
            p.getValue("ivalid"), 
            p.getValue("svalid"), 
            adminSClass,
            err);

        // The result is recorded before the pool decision; only ret 0 commits the index pool, and
        // both 1 and 2 roll it back.
        setFieldTypeResults(ret, null, ts, err, "");

        if (ret == 0)
            ts.setPoolCommit(m_indxPool);
        else
            ts.setPoolRollback(m_indxPool);
    }


    /**
     * Looks up the stored admin class of the field id and requires ADMIN_DELETE on that class
     * before deleting.
     */
    private void handleDelFieldType(asysTransState ts, asysParmHashtable p)
    {
        StringBuffer err = new StringBuffer();
        String id = p.getValue("fieldid");

        if (checkFieldTypeAdminLevel(ts, id, "ADMIN_DELETE", true,
            null, err) == false) return;

        Object con = ts.m_db.getCon(m_indxPool);
        int ret = m_fType.delete(id, con, err);

        setFieldTypeResults(ret, null, ts, err, "");

        if (ret == 0)
            ts.setPoolCommit(m_indxPool);
        else
            ts.setPoolRollback(m_indxPool);
    }

    /**
     * Needs ADMIN_UPDATE on the current class, which is copied into oldSClass.
     * nativeUtils.checkChangeSClass then judges the move to the new admin class; when it returns
     * false the handler stops before any connection is used.
     */
    private void handleUpdFieldType(asysTransState ts, asysParmHashtable p)
    {
        StringBuffer err = new StringBuffer();
        StringBuffer oldSClass = new StringBuffer();
        String id = p.getValue("fieldid");

        if (checkFieldTypeAdminLevel(ts, id, "ADMIN_UPDATE", true,
            oldSClass, err) == false) return;

        if (nativeUtils.checkChangeSClass(ts, oldSClass.toString(), 
            p.getValue("adminsclass")) == false)
            return;

        Object con = ts.m_db.getCon(m_indxPool);

        int ret = m_fType.update(con, id, p.getValue("descr"),
            Integer.parseInt(p.getValue("sqltype")), 
            Integer.parseInt(p.getValue("entrylength")),
            p.getValue("entrymask"), 
            Integer.parseInt(p.getValue("cansearch")), 
            Integer.parseInt(p.getValue("required")), 
            Integer.parseInt(p.getValue("listype")), 
            Integer.parseInt(p.getValue("hasdepth")), 
            p.getValue("ivalid"), 
            p.getValue("svalid"), 
            p.getValue("adminsclass"), 
            err);

        setFieldTypeResults(ret, null, ts, err, "");

        if (ret == 0)
            ts.setPoolCommit(m_indxPool);
        else
            ts.setPoolRollback(m_indxPool);
    }


    /**
     * Read-only listing of one field type's list values, filtered by the "ADMIN_*" token like
     * handleGetFieldTypes.
     */
    private void handleGetFldTypeList(asysTransState ts, asysParmHashtable p)
    {
        Object con = ts.m_db.getCon(m_indxPool);
        asysParmResult res = new asysParmResult();
        StringBuffer err = new StringBuffer();

        int ret = m_fType.getListResults(p.getValue("fieldid"),
            con, res, err);

        setFieldTypeResults(ret, res, ts, err, "ADMIN_*");
    }


    /**
     * Adding a list value counts as an update of the owning field type, so it needs ADMIN_UPDATE
     * on that type's class.
     */
    private void handleAddFldTypeList(asysTransState ts, asysParmHashtable p)
    {
        StringBuffer err = new StringBuffer();
        String id = p.getValue("fieldid");

        if (checkFieldTypeAdminLevel(ts, id, "ADMIN_UPDATE", true,
            null, err) == false) return;

        Object con = ts.m_db.getCon(m_indxPool);

        int ret = m_fType.addList(con, id, p.getValue("val"), err);

        setFieldTypeResults(ret, null, ts, err, "");

        if (ret == 0)
            ts.setPoolCommit(m_indxPool);
        else
            ts.setPoolRollback(m_indxPool);
    }


    /**
     * Removing a list value also needs ADMIN_UPDATE on the owning field type's class, the same
     * check used for adding one.
     */
    private void handleDelFldTypeList(asysTransState ts, asysParmHashtable p)
    {
        StringBuffer err = new StringBuffer();
        String id = p.getValue("fieldid");

        if (checkFieldTypeAdminLevel(ts, id, "ADMIN_UPDATE", true,
            null, err) == false) return;

        Object con = ts.m_db.getCon(m_indxPool);

        int ret = m_fType.deleteList(con, id, p.getValue("val"), err);

        setFieldTypeResults(ret, null, ts, err, "");

        if (ret == 0)
            ts.setPoolCommit(m_indxPool);
        else
            ts.setPoolRollback(m_indxPool);
    }


    /**
     * Dispatches the open-index sub-commands; an unmatched sub-command leaves ts unchanged.
     */
    public void handleOpenIndexTrans(asysTransState ts, asysParmHashtable p)
    {
        switch (p.m_subCmd)
        {
        case asysCmnd.NATIVE_ADM_GETOPENINDXS:
            handleGetOpenIndxs(ts, p);
            break;

        case asysCmnd.NATIVE_ADM_ADDOPENINDX:
            handleAddOpenIndx(ts, p);
            break;

        case asysCmnd.NATIVE_ADM_UPDOPENINDX:
            handleUpdOpenIndx(ts, p);
            break;

        case asysCmnd.NATIVE_ADM_DELOPENINDX:
            handleDelOpenIndx(ts, p);
            break;

        case asysCmnd.NATIVE_ADM_ENABLEOPENINDX:
            handleEnableIndex(ts, p);
            break;

        case asysCmnd.NATIVE_ADM_GETINDXFIELDS:
            handleGetIndxFields(ts, p);
            break;

        case asysCmnd.NATIVE_ADM_GETINDXLINKS:
            handleGetIndxLinks(ts, p);
            break;

        case asysCmnd.NATIVE_ADM_ADDINDXFIELD:
            handleAddIndxField(ts, p);
            break;

        case asysCmnd.NATIVE_ADM_UPDINDXFIELD:
            handleUpdIndxField(ts, p);
            break;

        case asysCmnd.NATIVE_ADM_DELINDXFIELD:
            handleDelIndxField(ts, p);
            break;

        case asysCmnd.NATIVE_ADM_REORDERINDXFIELD:
            handleReorderIndxField(ts, p);
            break;

        case asysCmnd.NATIVE_ADM_OPENINDXEXISTS:
            handleIndexExists(ts, p);
            break;
        }
    }

    /**
     * Passes both connections because the helper reads the index definitions from both pools;
     * nothing is written.
     */
    private void handleGetOpenIndxs(asysTransState ts, asysParmHashtable p)
    {
        Object con = ts.m_db.getCon(m_indxPool);
        Object mcon = ts.m_db.getCon(m_mainPool);
        asysParmResult res = new asysParmResult();
        StringBuffer err = new StringBuffer();

        int ret = m_oIndex.getAdminResults(con, mcon, res, err);
        setOpenIndexResults(ret, res, ts, err, "ADMIN_*");
    }

    /**
     * Creation is authorised against the requested admin class because the index is not stored
     * yet.
     */
    private void handleAddOpenIndx(asysTransState ts, asysParmHashtable p)
    {
        StringBuffer err = new StringBuffer();
        String adminSClass = p.getValue("adminsclass");

        if (checkOpenIndexAdminLevel(ts, adminSClass, "ADMIN_CREATE", false, 
            null, err) == false) return;

        Object mcon = ts.m_db.getCon(m_mainPool);
        Object con = ts.m_db.getCon(m_indxPool);

        int ret;
        ret = m_oIndex.createIndex(con, mcon, p.getValue("indexid"), 
            p.getValue("descr"),
            p.getValue("usersclass"), 
            p.getValue("adminsclass"), 
            p.getValue("table"), 
            Integer.parseInt(p.getValue("haselements")), 
            Integer.parseInt(p.getValue("hasdups")), 
            p.getValue("securecol"), 
            p.getValue("imodule"), 
            p.getValue("smodule"), 
            Integer.parseInt(p.getValue("type")),
            Integer.parseInt(p.getValue("etype")), 
            err);

        // A created index touches both pools, so both are committed together on success and both
        // rolled back on failure.
        setOpenIndexResults(ret, null, ts, err, "");

        if (ret == 0)
        {
            ts.setPoolCommit(m_indxPool);
            ts.setPoolCommit(m_mainPool);
            // The change notice is raised only on the success path, after both commits are marked.
            m_env.notifyChange("", "MASTER_INDEX", "");
        }
        else
        {
            ts.setPoolRollback(m_indxPool);
            ts.setPoolRollback(m_mainPool);
        }
    }

    /**
     * Same authorisation sequence as handleUpdFieldType: ADMIN_UPDATE on the stored class, then
     * checkChangeSClass for the old-to-new move.
     */
    private void handleUpdOpenIndx(asysTransState ts, asysParmHashtable p)
    {
        StringBuffer err = new StringBuffer();
        StringBuffer oldSClass = new StringBuffer();
        String id = p.getValue("indexid");

        if (checkOpenIndexAdminLevel(ts, id, "ADMIN_UPDATE", true,
            oldSClass, err) == false) return;

        if (nativeUtils.checkChangeSClass(ts, oldSClass.toString(), 
            p.getValue("adminsclass")) == false)
            return;

        Object mcon = ts.m_db.getCon(m_mainPool);
        Object con = ts.m_db.getCon(m_indxPool);

        int ret;
        ret = m_oIndex.updateIndex(con, mcon, p.getValue("indexid"), 
            p.getValue("descr"),
            p.getValue("usersclass"), 
            p.getValue("adminsclass"), 
            p.getValue("table"), 
            Integer.parseInt(p.getValue("haselements")), 
            Integer.parseInt(p.getValue("hasdups")), 
            p.getValue("securecol"), 
            p.getValue("imodule"), 
            p.getValue("smodule"), 
            Integer.parseInt(p.getValue("type")),
            Integer.parseInt(p.getValue("etype")), 
            err);

        setOpenIndexResults(ret, null, ts, err, "");

        if (ret == 0)
        {
            ts.setPoolCommit(m_indxPool);
            ts.setPoolCommit(m_mainPool);
            m_env.notifyChange("", "MASTER_INDEX", "");
        }
        else
        {
            ts.setPoolRollback(m_indxPool);
            ts.setPoolRollback(m_mainPool);
        }
    }


    /**
     * Deletion needs ADMIN_DELETE on the index's stored admin class; on success both pools are
     * committed and the change notice is raised.
     */
    private void handleDelOpenIndx(asysTransState ts, asysParmHashtable p)
    {
        StringBuffer err = new StringBuffer();
        String id = p.getValue("indexid");

        if (checkOpenIndexAdminLevel(ts, id, "ADMIN_DELETE", true, 
            null, err) == false) return;

        Object mcon = ts.m_db.getCon(m_mainPool);
        Object con = ts.m_db.getCon(m_indxPool);

        int ret;
        ret = m_oIndex.deleteIndex(con, mcon, p.getValue("indexid"), err);

        setOpenIndexResults(ret, null, ts, err, "");

        if (ret == 0)
        {
            ts.setPoolCommit(m_indxPool);
            ts.setPoolCommit(m_mainPool);
            m_env.notifyChange("", "MASTER_INDEX", "");
        }
        else
        {
            ts.setPoolRollback(m_indxPool);
            ts.setPoolRollback(m_mainPool);
        }
    }


    /**
     * Read-only listing of one index's fields, filtered with the "ADMIN_*" token.
     */
    private void handleGetIndxFields(asysTransState ts, asysParmHashtable p)
    {
        Object con = ts.m_db.getCon(m_indxPool);
        Object mcon = ts.m_db.getCon(m_mainPool);
        String id = p.getValue("indexid");
        asysParmResult res = new asysParmResult();
        StringBuffer err = new StringBuffer();

        int ret;
        ret = m_oIndex.getFieldResults(id, con, mcon, res, err);

        setOpenIndexResults(ret, res, ts, err, "ADMIN_*");
    }


    /**
     * Field changes need ADMIN_UPDATE on the owning index. Only the index pool is committed or
     * rolled back, even though mcon is passed to the helper.
     */
    private void handleAddIndxField(asysTransState ts, asysParmHashtable p)
    {
        StringBuffer err = new StringBuffer();
        String id = p.getValue("indexid");

        if (checkOpenIndexAdminLevel(ts, id, "ADMIN_UPDATE", true, 
            null, err) == false) return;

        Object con = ts.m_db.getCon(m_indxPool);
        Object mcon = ts.m_db.getCon(m_mainPool);
        String typeId = p.getValue("typeid");

        // The type id must exist before the field is added. A non-zero code is reported through
        // the field-type mapping (1 asks for the index pool, 2 gives reason 6701), and the handler
        // returns without touching any pool.
        int fret = m_fType.typeExists(con, typeId, err);

        if (fret != 0)
        {
            setFieldTypeResults(fret, null, ts, err, "");
            return;
        }


        int ret;
        ret = m_oIndex.addIndexField(con, mcon, id, 
            p.getValue("col"),
            p.getValue("descr"),
            p.getValue("typeid"), 
            p.getValue("usersclass"), 
            Integer.parseInt(p.getValue("colorder")),
			err);

        setOpenIndexResults(ret, null, ts, err, "");

        if (ret == 0)
            ts.setPoolCommit(m_indxPool);
        else
            ts.setPoolRollback(m_indxPool);
    }


    /**
     * Removes one column from the index under ADMIN_UPDATE; as with adding a field, only the index
     * pool's commit or rollback is set.
     */
    private void handleDelIndxField(asysTransState ts, asysParmHashtable p)
    {
        StringBuffer err = new StringBuffer();
        String id = p.getValue("indexid");

        if (checkOpenIndexAdminLevel(ts, id, "ADMIN_UPDATE", true, 
            null, err) == false) return;


        Object con = ts.m_db.getCon(m_indxPool);
        Object mcon = ts.m_db.getCon(m_mainPool);

        int ret;
        ret = m_oIndex.deleteIndexField(con, mcon, id, 
            p.getValue("col"), err);

        setOpenIndexResults(ret, null, ts, err, "");

        if (ret == 0)
            ts.setPoolCommit(m_indxPool);
        else
            ts.setPoolRollback(m_indxPool);
    }


    /**
     * Updates a field's description, type and user class; colorder is not read here, so the column
     * order is left to handleReorderIndxField.
     */
    private void handleUpdIndxField(asysTransState ts, asysParmHashtable p)
    {
        StringBuffer err = new StringBuffer();
        String id = p.getValue("indexid");

        if (checkOpenIndexAdminLevel(ts, id, "ADMIN_UPDATE", true, 
            null, err) == false) return;

        Object con = ts.m_db.getCon(m_indxPool);
        Object mcon = ts.m_db.getCon(m_mainPool);

        int ret;
        ret = m_oIndex.updateIndexField(con, mcon, id, 
            p.getValue("col"),
            p.getValue("descr"),
            p.getValue("typeid"), 
            p.getValue("usersclass"),
			err);

        setOpenIndexResults(ret, null, ts, err, "");

        if (ret == 0)
            ts.setPoolCommit(m_indxPool);
        else
            ts.setPoolRollback(m_indxPool);
    }


    /**
     * Moves one column; "direction" is parsed as an int and its meaning is left to
     * updateIndexFieldOrder.
     */
    private void handleReorderIndxField(asysTransState ts, asysParmHashtable p)
    {
        StringBuffer err = new StringBuffer();
        String id = p.getValue("indexid");

        if (checkOpenIndexAdminLevel(ts, id, "ADMIN_UPDATE", true, 
            null, err) == false) return;

        Object con = ts.m_db.getCon(m_indxPool);
        Object mcon = ts.m_db.getCon(m_mainPool);

        int ret = m_oIndex.updateIndexFieldOrder(con, mcon, id, 
            p.getValue("col"),
            Integer.parseInt(p.getValue("direction")),
			err);

        setOpenIndexResults(ret, null, ts, err, "");

        if (ret == 0)
            ts.setPoolCommit(m_indxPool);
        else
            ts.setPoolRollback(m_indxPool);
    }

    /**
     * Read-only listing of an index's links through both connections, filtered with the "ADMIN_*"
     * token.
     */
    private void handleGetIndxLinks(asysTransState ts, asysParmHashtable p)
    {
        Object con = ts.m_db.getCon(m_indxPool);
        Object mcon = ts.m_db.getCon(m_mainPool);

        String id = p.getValue("indexid");
        asysParmResult res = new asysParmResult();
        StringBuffer err = new StringBuffer();

        int ret;
        ret = m_oIndex.getLinkResults(id, con, mcon, res, err);

        setOpenIndexResults(ret, res, ts, err, "ADMIN_*");
    }

    /**
     * An "enable" value of "0" disables the index under ADMIN_UPDATE. Any other value enables it,
     * which needs the instance pool and ADMIN_CREATE because tables may be created.
     */
    private void handleEnableIndex(asysTransState ts, asysParmHashtable p)
    {
        StringBuffer err = new StringBuffer();

        String enable = p.getValue("enable");
        String id = p.getValue("indexid");


        // Disabling never touches the instance pool, so it skips the pool checks used by the
        // enabling branch.
        if (enable.equals("0"))
        {
            if (checkOpenIndexAdminLevel(ts, id, "ADMIN_UPDATE", true, 
                null, err) == false) return;

            Object con = ts.m_db.getCon(m_indxPool);
            Object mcon = ts.m_db.getCon(m_mainPool);

            int ret = m_oIndex.enableIndex(con, mcon, id, 0, err);
            setOpenIndexResults(ret, null, ts, err, "");

            if (ret == 0)
                ts.setPoolCommit(m_indxPool);
            else
                ts.setPoolRollback(m_indxPool);
        }
        else // enabling
        {
			// Check that the instance pool is available for table creation.

			Object instcon = ts.m_db.getCon(m_instPool);
			// A missing instance connection ends the command before any permission check, with
			// state 1 and m_needPool naming the instance pool.
			if (instcon == null)
			{
				ts.m_state = 1;
				ts.m_db.m_needPool = m_instPool;
				return;
			}

			if (checkOpenIndexAdminLevel(ts, id, "ADMIN_CREATE", true, 
				null, err) == false) return;

			Object mcon = ts.m_db.getCon(m_mainPool);
			Object con = ts.m_db.getCon(m_indxPool);
            String sql = p.getValue("sql");

			// A non-empty "sql" parameter is run on the instance connection before the index is
			// marked enabled. An empty one takes the snapshot path below.
			if (sql.length() > 0) // SQL variant of enable/create comes in as sql.
			{
				// Check that the index pool is still available.

				if (con == null)
				{
					ts.m_state = 1;
					ts.m_db.m_needPool = m_indxPool;
					return;
				}

				// executeTableSql runs the supplied text as-is; how it is split into statements
				// depends on m_dbType.
				boolean ok = executeTableSql((Connection) instcon, sql, err);

				if (ok == false)
				{
					// On SQL failure no pool is marked for commit or rollback; the reply carries
					// reason 6730 with the index id and the JDBC message.
					ts.m_resRcode = 3;
					ts.m_resReason = 6730;
					ts.m_resDefMsg = "Error creating an index table or associated index for index %1 (%2).";
					ts.m_resIns1 = id;
					ts.m_resIns2 = err.toString();
					ts.m_state = 8;
				}
				else
				{
					// The enable flag is written only after the table SQL succeeded. The index and
					// instance pools then share one outcome: both commit or both roll back.
					int ret = m_oIndex.enableIndex(con, mcon, id, 1, err);
					setOpenIndexResults(ret, null, ts, err, "");

					if (ret == 0)
					{
						ts.setPoolCommit(m_indxPool);
						ts.setPoolCommit(m_instPool);
					}
					else
					{
						ts.setPoolRollback(m_indxPool);
						ts.setPoolRollback(m_instPool);
					}
				}
			}
			else    // No sql given: return the create statements if the index table can't be accessed.
			{
				// Without SQL the helper builds a snapshot of the index definition, and the field
				// types are loaded to learn each column's SQL type and flags.
				indexSnapshot ss = m_oIndex.makeSnapshot(mcon, con, id, err);

				if (ss != null)
				{
					Hashtable flds = m_fType.getFieldTypeSnapshot(con, err);

					if (flds != null)
					{
						boolean exists = canAccessIndex((Connection) instcon, ss, flds);

						// When the table cannot be queried the index stays disabled, and the reply
						// is the generated create statements with state 8. Sending them back in
						// "sql" takes the branch above.
						if (exists == false)
						{
							asysParmList sqllist = new asysParmList();
							buildTableCreate(ss, flds, sqllist);
							ts.m_resData = sqllist;
							ts.m_state = 8;
						}
						else
						{
							// The table already answers a query, so only the enable flag is
							// written and only the index pool is committed.
							int ret = m_oIndex.enableIndex(con, mcon, id, 1, err);
							setOpenIndexResults(ret, null, ts, err, "");

							if (ret == 0)
								ts.setPoolCommit(m_indxPool);
							else
								ts.setPoolRollback(m_indxPool);
						}
					}
					else
					{
						// A null field-type table maps to code 2 (reason 6701 with the message)
						// when err has text, otherwise to code 1 (the index pool is needed).
						if (err.length() > 0)
							setFieldTypeResults(2, null, ts, err, "");
						else
							setFieldTypeResults(1, null, ts, err, "");
					}
				}
				else
				{
					// A null snapshot is mapped the same way through the open-index codes, so code
					// 2 gives reason 6702.
					if (err.length() > 0)
						setOpenIndexResults(2, null, ts, err, "");
					else
						setOpenIndexResults(1, null, ts, err, "");
				}
			}
        }
    }


    /**
     * Reports whether the index's table can be queried, as "exists" set to "yes" or "no" in a
     * result hashtable. There is no admin check, and no pool is committed.
     */
    private void handleIndexExists(asysTransState ts, asysParmHashtable p)
    {
        StringBuffer err = new StringBuffer();
        String id = p.getValue("indexid");

		// Make sure necessary pools are available before processing the command.

		Object instcon = ts.m_db.getCon(m_instPool);
		
        // The instance pool is checked first because canAccessIndex runs its probe query on that
        // connection.
        if (instcon == null)
		{
			ts.m_state = 1;
			ts.m_db.m_needPool = m_instPool;
			return;
        }

        Object mcon = ts.m_db.getCon(m_mainPool);
        Object con = ts.m_db.getCon(m_indxPool);
        indexSnapshot ss = m_oIndex.makeSnapshot(mcon, con, id, err);

        if (ss != null)
        {
            Hashtable flds = m_fType.getFieldTypeSnapshot(con, err);

            if (flds != null)
            {
                asysParmHashtable h = new asysParmHashtable();
                boolean exists = canAccessIndex((Connection) instcon, ss, flds);

                if (exists == false)
                    h.setValue("exists", "no");
                else
                    h.setValue("exists", "yes");

                ts.m_resData = h;
                ts.m_state = 8;
            }
            else
            {
                if (err.length() > 0)
                    setFieldTypeResults(2, null, ts, err, "");
                else
                    setFieldTypeResults(1, null, ts, err, "");
            }
        }
        else
        {
            if (err.length() > 0)
                setOpenIndexResults(2, null, ts, err, "");
            else
                setOpenIndexResults(1, null, ts, err, "");
        }
    }


    /**
     * Only codes 1 and 2 count as failures here. Code 1 sets state 1 and asks for the index pool.
     * Code 2 sets return code 3 with reason 6701 and state 8. Otherwise, result rows go out with
     * the given filter token and state 7, and no rows means state 8.
     */
    private void setFieldTypeResults(int ret, asysParmResult res, asysTransState ts, StringBuffer err, String access)
    {
        if (ret == 1)
        {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_indxPool;
        }
        else if (ret == 2)
        {
            ts.m_resRcode = 3;
            ts.m_resReason = 6701;
            ts.m_resDefMsg = "Error accessing the index field type tables (%1).";
            ts.m_resIns1 = err.toString();
            ts.m_state = 8;
        }
        else if (res != null)
        {
            ts.m_resData = res;
            ts.m_auth.addFilterResToken(access);
            ts.m_state = 7;
        }
        else
        {
            ts.m_state = 8;
        }
    }


    /**
     * With exists true the admin class is read from the stored field type, otherwise id is the
     * class itself. Example: adminsclass "SC1" with no ADMIN_CREATE token yet adds a token
     * request, sets state 7 and returns false, so the handler stops before writing. Once the token
     * is present it returns true. An empty class maps to code 2 if err has text, else code 1.
     */
    private boolean checkFieldTypeAdminLevel(asysTransState ts, String id,
        String level, boolean exists, StringBuffer adminRet, StringBuffer err)
    {
        boolean okContinue = false;
        Object con = ts.m_db.getCon(m_indxPool);
        String adminSClass = "";

        if (exists)
        {
            adminSClass = m_fType.getAdminSClass(con, id, err);

            // adminRet, when given, gets the stored class so update handlers can compare it with
            // the requested new class.
            if (adminRet != null) adminRet.append(adminSClass);
        }
        else
            adminSClass = id;

        if ((adminSClass.length() != 0) && (err.length() == 0))
        {
            Object allowed = ts.m_auth.getAccessToken(adminSClass, level);

            if (allowed == null)
            {
                ts.m_auth.addAccessToken(adminSClass, level);
                ts.m_state = 7;
            }
            else
                okContinue = true;
        }
        else if ((adminSClass.length() == 0) && (err.length() > 0))
            setFieldTypeResults(2, null, ts, err, "");
        else if ((adminSClass.length() == 0) && (err.length() == 0))
            setFieldTypeResults(1, null, ts, err, "");

        return okContinue;
    }


    /**
     * Same mapping as setFieldTypeResults, except that code 1 chooses the pool to ask for.
     * Example: an index-pool connection that is present means the missing pool is taken to be the
     * main pool, so m_needPool gets m_mainPool. Code 2 uses reason 6702.
     */
    private void setOpenIndexResults(int ret, asysParmResult res, asysTransState ts, StringBuffer err, String access)
    {
        if (ret == 1)
        {
            ts.m_state = 1;
            Object con = ts.m_db.getCon(m_indxPool);

            if (con == null)
                ts.m_db.m_needPool = m_indxPool;
            else
                ts.m_db.m_needPool = m_mainPool;
        }
        else if (ret == 2)
        {
            ts.m_resRcode = 3;
            ts.m_resReason = 6702;
            ts.m_resDefMsg = "Error accessing the open index definition tables (%1).";
            ts.m_resIns1 = err.toString();
            ts.m_state = 8;
        }
        else if (res != null)
        {
            ts.m_resData = res;
            ts.m_auth.addFilterResToken(access);
            ts.m_state = 7;
        }
        else
        {
            ts.m_state = 8;
        }
    }


    /**
     * Mirrors checkFieldTypeAdminLevel, but reads the stored class through the open-index helper
     * with both connections, and maps failures through setOpenIndexResults.
     */
    private boolean checkOpenIndexAdminLevel(asysTransState ts, String id,
        String level, boolean exists, StringBuffer adminRet, StringBuffer err)
    {
        boolean okContinue = false;
        Object con = ts.m_db.getCon(m_indxPool);
        Object mcon = ts.m_db.getCon(m_mainPool);
        String adminSClass = "";

        if (exists)
        {
            adminSClass = m_oIndex.getAdminSClass(con, mcon, id, err);

            if (adminRet != null) adminRet.append(adminSClass);
        }
        else
            adminSClass = id;

        if ((adminSClass.length() != 0) && (err.length() == 0))
        {
            Object allowed = ts.m_auth.getAccessToken(adminSClass, level);

            if (allowed == null)
            {
                ts.m_auth.addAccessToken(adminSClass, level);
                ts.m_state = 7;
            }
            else
                okContinue = true;
        }
        else if ((adminSClass.length() == 0) && (err.length() > 0))
            setOpenIndexResults(2, null, ts, err, "");
        else if ((adminSClass.length() == 0) && (err.length() == 0))
            setOpenIndexResults(1, null, ts, err, "");

        return okContinue;
    }


    /**
     * Probes the index's user table by querying one column. Returns true when the query runs, even
     * if it finds no rows, and false on any SQLException or when the index has no fields.
     */
    private boolean canAccessIndex(Connection con, indexSnapshot ss,
        Hashtable flds)
    {
        boolean ret = false;

        // Find the first searchable non-composite field and use it for
        // testing.

        String tstCol = "";
        String tstColType = "";
		asysFieldType.FieldTypeClass ft = null;

        // Stops at the first field whose type is searchable and has no depth. If none qualifies,
        // the loop ends on the last field and that field is used. Example: fields A (not
        // searchable) and B (searchable, depth 0) pick B.
        for (int i = 0; i < ss.m_fieldCols.size(); i++)
        {
            tstCol = (String) ss.m_fieldCols.elementAt(i);
            tstColType = (String) ss.m_fieldTypeIds.elementAt(i);
            ft = (asysFieldType.FieldTypeClass) flds.get(tstColType);

            if ((ft.m_CanSearch == 1) && (ft.m_HasDepth == 0)) break;
        }

        if (ft == null) return ret; // Index has no fields.

        StringBuffer sql = new StringBuffer();

        // Example: user table IDX, column B with SQL type 2 gives "select * from IDX where B=123";
        // SQL type 1 puts the literal in quotes instead.
        sql.append("select * from " + ss.m_UserTable + " where " + tstCol + "=");

        if (ft.m_SqlType == 1)
            sql.append("'123'");
        else
            sql.append("123");  // Good enough

        try
        {
            Statement s = con.createStatement();
            ResultSet rs = s.executeQuery(sql.toString());

            // Reads through every row before closing, so the whole query runs on the connection.
            while (rs.next()) { } // do nothing

            rs.close();
            s.close();
            ret = true;
        }
        catch (SQLException e)
        {
            // Table or field or both don't exist. No error.
        }

        return ret;
    }


    /**
     * Builds labelled statements in this order: the main table, an ElementId index when duplicates
     * are allowed, one index per searchable flat field, then a side table with two indexes for
     * each field that has depth. Fields with depth never become columns of the main table.
     */
    private void buildTableCreate(indexSnapshot ss, Hashtable flds,
        asysParmList sqlLines)
    {
        int totalCols = 0;
        StringBuffer sql = new StringBuffer();
        sql.append("create table " + m_prefix + ss.m_UserTable + "(");

        // ElementId is char(16) when the element type is 1, and char(255) for any other value; the
        // side tables below use the same rule.
        if (ss.m_HasElements == 1)
        {
			if (ss.m_ElementType == 1)
				sql.append("ElementId char(16) not null");
			else
				sql.append("ElementId char(255) not null");

            totalCols++;
        }

        for (int i = 0; i < ss.m_fieldCols.size(); i++)
        {
            String col = (String) ss.m_fieldCols.elementAt(i);
            String colType = (String) ss.m_fieldTypeIds.elementAt(i);
            asysFieldType.FieldTypeClass ft = (asysFieldType.FieldTypeClass) flds.get(colType);

            if (ft.m_HasDepth == 0)
            {
                // totalCols counts the columns already written, including ElementId, so a comma
                // comes before every column except the first.
                if (totalCols > 0)
                    sql.append(", ");

                sql.append(col + " ");

                // Column types by SQL type: 1 is varchar (varchar2 for dialect 2), 3 is a national
                // varchar chosen by dialect, 2 is integer, 4 is a date or time type chosen by
                // dialect, and 5 is float. The entry length sizes the string types.
                if (ft.m_SqlType == 1)
                {
					if (m_dbType == 2)
						sql.append("varchar2 (" + Integer.toString(ft.m_EntryLength) + ")");
					else
						sql.append("varchar (" + Integer.toString(ft.m_EntryLength) + ")");
                }
                else if (ft.m_SqlType == 3)
                {
					if ((m_dbType == 1) ||
						(m_dbType == 5) ||
						(m_dbType == 7) ||
						(m_dbType == 8))
						sql.append("nvarchar (" + Integer.toString(ft.m_EntryLength) + ")");
					else if (m_dbType == 2)
						sql.append("nvarchar2 (" + Integer.toString(ft.m_EntryLength) + ")");
					else if (m_dbType == 4)
						sql.append("univarchar (" + Integer.toString(ft.m_EntryLength) + ")");
					else if ((m_dbType == 6) ||
						(m_dbType == 9))
						sql.append("varchar (" + Integer.toString(ft.m_EntryLength) + ")");
                }
                else if (ft.m_SqlType == 2)
                {
					sql.append("integer");
                }
                else if (ft.m_SqlType == 4)
                {
					if ((m_dbType == 1) ||
						(m_dbType == 4) ||
						(m_dbType == 5) ||
						(m_dbType == 7))
						sql.append("datetime");
					else if ((m_dbType == 2) ||
						(m_dbType == 6) ||
						(m_dbType == 8))
						sql.append("date");
					else if ((m_dbType == 3) ||
						(m_dbType == 9))
						sql.append("timestamp");
                }
                else if (ft.m_SqlType == 5)
                {
					sql.append("float");
                }

                totalCols++;
            }
        }

        // With elements and no duplicates, ElementId becomes the primary key. Dialect 7 leaves the
        // constraint unnamed; the others name it PK_ plus the user table, without m_prefix.
        if ((ss.m_HasElements == 1) && (ss.m_HasDuplicates == 0))
        {
			sql.append(", ");

			if (m_dbType == 7)
				sql.append(" primary key (ElementId)");
			else
				sql.append(" constraint PK_" + ss.m_UserTable +
					" primary key (ElementId)");
        }

		// Closes the column list and adds the dialect's storage clause. Example: prefix "P_",
		// table IDX, elements of type 1, no duplicates, one column NAME of SQL type 1 and length
		// 40, dialect 1 gives "create table P_IDX(ElementId char(16) not null, NAME varchar (40),
		// constraint PK_IDX primary key (ElementId)) on ASYSINDEX".
		if ((m_dbType == 1) ||
			(m_dbType == 4))
			sql.append(") on ASYSINDEX");
		else if ((m_dbType == 2) ||
			(m_dbType == 6) ||
			(m_dbType == 8) ||
			(m_dbType == 9))
			sql.append(") TABLESPACE ASYSINDEX;");
		else if ((m_dbType == 3) ||
			(m_dbType == 7))
			sql.append(") in ASYSINDEX;");
		else if (m_dbType == 5)
			sql.append(") ENGINE = InnoDB;");

        asysParmNameValue line;

		line = new asysParmNameValue("Main Table", sql.toString());
		sqlLines.add(line);
        // The buffer is cleared after each statement is stored, so every list entry holds exactly
        // one statement.
        sql.setLength(0);

        // With elements and duplicates allowed, ElementId gets a plain index named with the suffix
        // _El in place of the primary key.
        if ((ss.m_HasElements == 1) && (ss.m_HasDuplicates == 1))
        {
			sql.append("create index " + m_prefix + ss.m_UserTable + "_El on "
				 + m_prefix + ss.m_UserTable + "(ElementId)");

			if ((m_dbType == 1) ||
				(m_dbType == 4))
				sql.append(" on ASYSINDEX");
			else if ((m_dbType == 2) ||
				(m_dbType == 6) ||
				(m_dbType == 8) ||
				(m_dbType == 9))
				sql.append(" TABLESPACE ASYSINDEX;");
			else if (m_dbType == 3)
				sql.append(" ;");
			else if (m_dbType == 5)
				sql.append(" ;");
			else if (m_dbType == 7)
				sql.append(" in ASYSINDEX;");

			line = new asysParmNameValue("ElementId Index", sql.toString());
			sqlLines.add(line);
        }

        // Numbers the per-field indexes in field order, giving names like P_IDX_1 and P_IDX_2 that
        // stay unique within one table.
        int tmpIdx = 1;
        String col;

        for (int i = 0; i < ss.m_fieldCols.size(); i++)
        {
            col = (String) ss.m_fieldCols.elementAt(i);
            String colType = (String) ss.m_fieldTypeIds.elementAt(i);
            asysFieldType.FieldTypeClass ft = (asysFieldType.FieldTypeClass) flds.get(colType);

            if ((ft.m_HasDepth == 0) && (ft.m_CanSearch == 1))
            {
				sql.setLength(0);
                sql.append("create index " + m_prefix + ss.m_UserTable + "_" + Integer.toString(tmpIdx) + " on "
					+ m_prefix + ss.m_UserTable + "(" + col + ")");
                tmpIdx++;

				if ((m_dbType == 1) ||
					(m_dbType == 4))
					sql.append(" on ASYSINDEX");
				else if ((m_dbType == 2) ||
					(m_dbType == 6) ||
					(m_dbType == 8) ||
					(m_dbType == 9))
					sql.append(" TABLESPACE ASYSINDEX;");
				else if ((m_dbType == 3) ||
					(m_dbType == 5))
					sql.append(" ;");
				else if (m_dbType == 7)
					sql.append(" in ASYSINDEX;");

				// col is reused here as the entry label, so every per-field index entry has the
				// same label, " Index".
				col = " Index";
				line = new asysParmNameValue(col, sql.toString());
				sqlLines.add(line);
            }
        }

        for (int i = 0; i < ss.m_fieldCols.size(); i++)
        {
            col = (String) ss.m_fieldCols.elementAt(i);
            String colType = (String) ss.m_fieldTypeIds.elementAt(i);
            asysFieldType.FieldTypeClass ft = (asysFieldType.FieldTypeClass) flds.get(colType);

            // Each field with depth gets its own table, named the user table plus "_" plus the
            // column, holding ElementId and Value, with indexes _El and _V on it.
            if (ft.m_HasDepth == 1)
            {
                String table = ss.m_UserTable + "_" + col;

				sql.setLength(0);
                sql.append("create table " + m_prefix + table +
                    " (ElementId char (");

				if (ss.m_ElementType == 1)
					sql.append("16");
				else
					sql.append("255");

                // The Value column's type follows the same SQL-type and dialect rules as the main
                // table's columns.
                sql.append("), Value ");

                if (ft.m_SqlType == 1)
                {
					if (m_dbType == 2)
						sql.append("varchar2 (" + Integer.toString(ft.m_EntryLength) + ")");
					else
						sql.append("varchar (" + Integer.toString(ft.m_EntryLength) + ")");
                }
                else if (ft.m_SqlType == 3)
                {
					if ((m_dbType == 1) ||
						(m_dbType == 5) ||
						(m_dbType == 7) ||
						(m_dbType == 8))
						sql.append("nvarchar (" + Integer.toString(ft.m_EntryLength) + ")");
					else if (m_dbType == 2)
						sql.append("nvarchar2 (" + Integer.toString(ft.m_EntryLength) + ")");
					else if (m_dbType == 4)
						sql.append("univarchar (" + Integer.toString(ft.m_EntryLength) + ")");
					else if ((m_dbType == 6) ||
						(m_dbType == 9))
						sql.append("varchar (" + Integer.toString(ft.m_EntryLength) + ")");
                }
                else if (ft.m_SqlType == 2)
                {
					sql.append("integer");
                }
                else if (ft.m_SqlType == 4)
                {
					if ((m_dbType == 1) ||
						(m_dbType == 4) ||
						(m_dbType == 5) ||
						(m_dbType == 7))
						sql.append("datetime");
					else if ((m_dbType == 2) ||
						(m_dbType == 6) ||
						(m_dbType == 8))
						sql.append("date");
					else if ((m_dbType == 3) ||
						(m_dbType == 9))
						sql.append("timestamp");
                }
                else if (ft.m_SqlType == 5)
                {
					sql.append("float");
                }

				if ((m_dbType == 1) ||
					(m_dbType == 4))
					sql.append(") on ASYSINDEX");
				else if ((m_dbType == 2) ||
					(m_dbType == 6) ||
					(m_dbType == 8) ||
					(m_dbType == 9))
					sql.append(") TABLESPACE ASYSINDEX;");
				else if ((m_dbType == 3) ||
					(m_dbType == 7))
					sql.append(") in ASYSINDEX;");
				else if (m_dbType == 5)
					sql.append(") ENGINE = InnoDB;");

				// Three entries are added per depth field, labelled " Table", " Table ElementId
				// Index" and " Table Value Index".
				col = " Table";
				line = new asysParmNameValue(col, sql.toString());
				sqlLines.add(line);
                sql.setLength(0);
                sql.append("create index " + m_prefix + table +
					"_El on " + m_prefix + table + "(ElementId)");

				if ((m_dbType == 1) ||
					(m_dbType == 4))
					sql.append(" on ASYSINDEX");
				else if ((m_dbType == 2) ||
					(m_dbType == 6) ||
					(m_dbType == 8) ||
					(m_dbType == 9))
					sql.append(" TABLESPACE ASYSINDEX;");
				else if ((m_dbType == 3) ||
					(m_dbType == 5))
					sql.append(" ;");
				else if (m_dbType == 7)
					sql.append(" in ASYSINDEX;");

				col = " Table ElementId Index";
				line = new asysParmNameValue(col, sql.toString());
				sqlLines.add(line);
                sql.setLength(0);
                sql.append("create index " + m_prefix + table +
					"_V on " + m_prefix + table + "(Value)");

				if ((m_dbType == 1) ||
					(m_dbType == 4))
					sql.append(" on ASYSINDEX");
				else if ((m_dbType == 2) ||
					(m_dbType == 6) ||
					(m_dbType == 8) ||
					(m_dbType == 9))
					sql.append(" TABLESPACE ASYSINDEX;");
				else if ((m_dbType == 3) ||
					(m_dbType == 5))
					sql.append(" ;");
				else if (m_dbType == 7)
					sql.append(" in ASYSINDEX;");

				col = " Table Value Index";
				line = new asysParmNameValue(col, sql.toString());
				sqlLines.add(line);
            }
        }
    }


    /**
     * Dialects 1 and 4 get the whole text in one executeUpdate. Dialects 2, 3 and 5 to 9 split it
     * on ';' and run each non-blank piece. Any other dialect runs nothing and returns true.
     */
    private boolean executeTableSql(Connection con, String sql, StringBuffer err)
    {
        try
        {
			if ((m_dbType == 1) ||
				(m_dbType == 4))
			{
				Statement s = con.createStatement();
				s.executeUpdate(sql);
				s.close();
			}
			else if ((m_dbType == 2) ||
				(m_dbType == 3) ||
				(m_dbType == 5) ||
				(m_dbType == 6) ||
				(m_dbType == 7) ||
				(m_dbType == 8) ||
				(m_dbType == 9))
			{
				// These databases take one statement per call.
				StringTokenizer st = new StringTokenizer(sql, ";");

				// Trimming and skipping empty pieces handles the trailing ';' that the generated
				// statements end with.
				while (st.hasMoreTokens())
				{
					String sqlLine = st.nextToken();
					sqlLine = sqlLine.trim();

					if (sqlLine.length() > 0)
					{
						Statement s = con.createStatement();
						s.executeUpdate(sqlLine);
						s.close();
					}
				}
			}
        }
        catch (SQLException se)
        {
            // The first failure stops the loop and returns false. Pieces run before it in the same
            // call have already been executed.
            err.append("JDBC error :: " + se.getMessage());
            return false;
        }

        return true;
    }

}
