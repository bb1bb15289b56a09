/*
 * Routes administrative subcommands of a transaction to handlers that read or change index
 * definitions, eclass definitions and user-database metadata, and records each outcome in the
 * asysTransState. handleTrans switches on the parameter table's m_subCmd. Most handlers then check
 * access through checkDbIndexAdminLevel or checkDbEClassAdminLevel before calling
 * m_env.m_defsSearch, m_env.m_defsEClass or discover with connections from ts.m_db.
 * setDbIndexResults and setDbEClassResults turn each return code into ts.m_state, result data or
 * error fields, and successful changes mark their pools for commit through ts.setPoolCommit. When
 * a connection is missing, the handler sets state 1 and names the needed pool in
 * ts.m_db.m_needPool instead of doing the work.
 */
package com.melrelix.agents.data.db;

import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransState;

public class cmdAdmin
{
    /**
     * Shared environment for every handler, set once in the constructor. It supplies the pool
     * identifiers (m_dbPool, m_defPool, m_mainPool), the m_defsSearch and m_defsEClass helpers,
     * and notifyChange.
     */
    private main m_env;

    public cmdAdmin(main env)
    {
        m_env=env;
    }

    /**
     * Entry point for one admin transaction. It assumes ts.m_trans.m_parm is an asysParmHashtable,
     * and any other type raises ClassCastException here. Each case calls exactly one handler and
     * then breaks.
     */
    public void handleTrans(asysTransState ts)
    {
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        switch (p.m_subCmd)
        {
        case asysCmnd.STRUCDB_ADM_GETTABLES:
            handleGetTables(ts);
            break;
        case asysCmnd.STRUCDB_ADM_GETTABLECOLUMNS:
            handleGetTableColumns(ts);
            break;
        case asysCmnd.STRUCDB_ADM_GETINDEXES:
            handleGetIndexes(ts);
            break;
        case asysCmnd.STRUCDB_ADM_CREATEINDEX:
            handleCreateIndex(ts);
            break;
        case asysCmnd.STRUCDB_ADM_ENABLEDBINDX: 
            handleEnableIndex(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_DELETEINDEX: 
            handleDeleteIndex(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_UPDATEINDEX: 
            handleUpdateIndex(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_CREATEFIELD: 
            handleCreateField(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_UPDFIELD: 
            handleUpdIndexField(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_DELFIELD: 
            handleDelIndexField(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_MOVEFIELD: 
            handleReorderIndexField(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_GETFIELDS: 
            handleGetFields(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_GETSTMTS: 
            handleGetStmts(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_GETSTMTOUTS: 
            handleGetStmtOuts(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_ADDINDEXSTMT: 
            handleAddIndexStmt(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_UPDINDEXSTMT: 
            handleUpdIndexStmt(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_ADDINDEXSTMTOUT: 
            handleAddIndexStmtOut(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_UPDINDEXSTMTOUT: 
            handleUpdIndexStmtOut(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_DELINDEXSTMTOUT: 
            handleDelIndexStmtOut(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_GETECLASSES: 
            handleGetEClasses(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_CREATEECLASS: 
            handleCreateEClass(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_UPDECLASS: 
            handleUpdEClass(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_DELETEECLASS: 
            handleDeleteEClass(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_ADDECLASSSTMT: 
            handleAddEClassStmt(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_UPDECLASSSTMT: 
            handleUpdEClassStmt(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_GETECLASSATTRS: 
            handleGetEClassAttrs(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_ADDECLASSATTR: 
            handleAddEClassAttr(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_DELECLASSATTR: 
            handleDelEClassAttr(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_GETECLFUNCS: 
            handleGetEClassFuncs(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_ADDECLFUNC: 
            handleAddEClassFunc(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_UPDECLFUNC: 
            handleUpdEClassFunc(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_DELETEECLFUNC: 
            handleDelEClassFunc(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_ADDECLFUNCPARM: 
            handleAddEClassFuncParm(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_UPDECLFUNCPARM: 
            handleUpdEClassFuncParm(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_DELECLFUNCPARM: 
            handleDelEClassFuncParm(ts);
            break; 
        case asysCmnd.STRUCDB_ADM_GETECLFUNCPARMS: 
            handleGetEClassFuncParms(ts);
            break; 
        // An unknown subcommand falls into this empty default, so the method returns with ts
        // unchanged and the caller sees whatever state and result fields it already held.
        default:
        }	
    }

    /**
     * Lists tables of the user database, using m_dbPool rather than the definition pools. No
     * access check is made before the lookup.
     */
    private void handleGetTables(asysTransState ts)
    {
        Object con=ts.m_db.getCon(m_env.m_dbPool);
        // With no connection yet, the method sets state 1 and names m_dbPool as the pool needed,
        // then returns before discover is called. No error fields are touched in that case.
        if (con==null)
        {
            ts.m_state=1;
            ts.m_db.m_needPool=m_env.m_dbPool;
            return;
        }
        StringBuffer err=new StringBuffer();
        // The result is stored before err is inspected, so on error m_resData still holds whatever
        // getTables returned, alongside the error fields.
        ts.m_resData=discover.getTables(con,err);
        if (err.length()>0)
        {
            // Any text discover wrote into err makes this return code 3, reason 6500, with the err
            // text as insert 1 for the %1 in the default message.
            ts.m_resRcode=3;
            ts.m_resReason=6500;
            ts.m_resDefMsg="Error getting meta-data for user database. (%1)";
            ts.m_resIns1=err.toString();
        }	
        // State 8 is set on both the error path and the success path.
        ts.m_state=8;
    }
    
    /**
     * Same flow as handleGetTables, but it asks discover for the columns of the one table named by
     * the "table" parameter. No access check is made here either.
     */
    private void handleGetTableColumns(asysTransState ts)
    {
        Object con=ts.m_db.getCon(m_env.m_dbPool);
        if (con==null)
        {
            ts.m_state=1;
            ts.m_db.m_needPool=m_env.m_dbPool;
            return;
        }
        StringBuffer err=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String table=p.getValue("table");
        ts.m_resData=discover.getTableColumns(con,table,err);
        if (err.length()>0)
        {
            ts.m_resRcode=3;
            ts.m_resReason=6500;
            ts.m_resDefMsg="Error getting meta-data for user database. (%1)";
            ts.m_resIns1=err.toString();
        }	
        ts.m_state=8;
    }

    /**
     * Lists index definitions with no access check first. Neither connection is tested for null
     * here: both are passed as-is to getAdminResults. A NEEDCON return lets setDbIndexResults
     * decide which pool to request, and a returned result carries the "ADMIN_VIEW" filter token.
     */
    private void handleGetIndexes(asysTransState ts)
    {
        Object con=ts.m_db.getCon(m_env.m_defPool);
        Object mcon=ts.m_db.getCon(m_env.m_mainPool);
        asysParmResult res=new asysParmResult();
        StringBuffer err=new StringBuffer();
        int ret=m_env.m_defsSearch.getAdminResults(con,mcon,res,err);
        setDbIndexResults(ret, res, ts, err, "ADMIN_VIEW");
    }

    /**
     * Creates an index. Because it uses the four-argument check, ADMIN_CREATE is tested against
     * the adminsclass parameter in the request rather than against an admin class stored for the
     * index.
     */
    private void handleCreateIndex(asysTransState ts)
        {
            StringBuffer err=new StringBuffer();
            asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
            String adminSClass = p.getValue("adminsclass");
            if (checkDbIndexAdminLevel(ts, adminSClass, "ADMIN_CREATE", err))
            {
                Object con=ts.m_db.getCon(m_env.m_defPool);
                Object mcon=ts.m_db.getCon(m_env.m_mainPool);
                // "status" is parsed before the call. A non-numeric value makes Integer.parseInt
                // throw NumberFormatException, which leaves this method and handleTrans with no
                // result set.
                int ret=m_env.m_defsSearch.createIndex(
                    con,mcon,p.getValue("indexid"),p.getValue("descr"),
                    p.getValue("usersclass"),p.getValue("adminsclass"),
                    p.getValue("defeclass"),Integer.parseInt(p.getValue("status")),
                    err);
                // res is null, so on success setDbIndexResults ends at state 8 without result
                // data.
                setDbIndexResults(ret,null,ts,err,"");
                // Only return code 0 commits. Both pools are marked because createIndex received
                // both connections, and notifyChange signals "MASTER_INDEX"; among the index
                // handlers only create and delete send that signal.
                if (ret==0)
                {
                    ts.setPoolCommit(m_env.m_mainPool);
                    ts.setPoolCommit(m_env.m_defPool);
                    m_env.notifyChange("","MASTER_INDEX","");
                }
            }
        }

    /**
     * Updates an index. The access check uses the admin class already stored for "indexid",
     * fetched by the five-argument variant. The new "adminsclass" sent in the request is therefore
     * not the one checked.
     */
    private void handleUpdateIndex(asysTransState ts)
        {
            StringBuffer err=new StringBuffer();
            StringBuffer adminSClass=new StringBuffer();
            asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
            String indexId=p.getValue("indexid");
            if (checkDbIndexAdminLevel(ts, indexId, "ADMIN_UPDATE", adminSClass, err))
            {
                Object con=ts.m_db.getCon(m_env.m_defPool);
                Object mcon=ts.m_db.getCon(m_env.m_mainPool);
                int ret=m_env.m_defsSearch.updateIndex(
                    con,mcon,p.getValue("indexid"),p.getValue("descr"),
                    p.getValue("usersclass"),p.getValue("adminsclass"),
                    p.getValue("defeclass"),Integer.parseInt(p.getValue("status")),
                    err);
                // A failed check returns false after the checker has already set ts, so no update
                // call or commit happens on that pass.
                setDbIndexResults(ret,null,ts,err,"");
                if (ret==0)
                {
                    ts.setPoolCommit(m_env.m_mainPool);
                    ts.setPoolCommit(m_env.m_defPool);
                }
            }
        }

    /**
     * Deletes the index named by "indexid" after an ADMIN_DELETE check against its stored admin
     * class. On return code 0 it commits both pools and signals "MASTER_INDEX".
     */
    private void handleDeleteIndex(asysTransState ts)
        {
            StringBuffer err=new StringBuffer();
            StringBuffer adminSClass=new StringBuffer();
            asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
            String indexId=p.getValue("indexid");
            if (checkDbIndexAdminLevel(ts, indexId, "ADMIN_DELETE", adminSClass, err))
            {
                Object con=ts.m_db.getCon(m_env.m_defPool);
                Object mcon=ts.m_db.getCon(m_env.m_mainPool);
                int ret=m_env.m_defsSearch.deleteIndex(con,mcon,indexId,err);
                setDbIndexResults(ret,null,ts,err,"");
                if (ret==0)
                {
                    ts.setPoolCommit(m_env.m_mainPool);
                    ts.setPoolCommit(m_env.m_defPool);
                    m_env.notifyChange("","MASTER_INDEX","");
                }
            }
        }

    /**
     * Turns an index on or off. It requires only the ADMIN_UPDATE level, not a separate level.
     * "enable" is parsed as an int and passed through unchanged, and success commits both pools.
     */
    private void handleEnableIndex(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String indexId=p.getValue("indexid");
        if (checkDbIndexAdminLevel(ts, indexId, "ADMIN_UPDATE", adminSClass, err))
        {
            String enable = p.getValue("enable");
            Object con=ts.m_db.getCon(m_env.m_defPool);
            Object mcon=ts.m_db.getCon(m_env.m_mainPool);
            int ret=m_env.m_defsSearch.enableIndex(con,mcon,indexId,Integer.parseInt(enable),err);
            setDbIndexResults(ret,null,ts,err,"");
            if (ret==0)
            {
                ts.setPoolCommit(m_env.m_mainPool);
                ts.setPoolCommit(m_env.m_defPool);
            }
        }
    }

    /**
     * Lists the fields of one index after an ADMIN_VIEW check. On return code 0 it also marks the
     * definition pool for commit, which handleGetStmts does not do.
     */
    private void handleGetFields(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String indexId=p.getValue("indexid");
        if (checkDbIndexAdminLevel(ts, indexId, "ADMIN_VIEW", adminSClass, err))
        {
            Object con=ts.m_db.getCon(m_env.m_defPool);
            Object mcon=ts.m_db.getCon(m_env.m_mainPool);
            asysParmResult res=new asysParmResult();
            int ret=m_env.m_defsSearch.getFieldResults(indexId, con, mcon, res, err);
            setDbIndexResults(ret,res,ts,err, "ADMIN_VIEW");
            if (ret==0)
            {
                ts.setPoolCommit(m_env.m_defPool);
            }
        }
    }

    /**
     * Adds a field to an index. "fieldSize" must parse as an int. Both connections are passed in,
     * yet only the definition pool is committed on success.
     */
    private void handleCreateField(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String indexId=p.getValue("indexid");
        if (checkDbIndexAdminLevel(ts, indexId, "ADMIN_UPDATE", adminSClass, err))
        {
            Object con=ts.m_db.getCon(m_env.m_defPool);
            Object mcon=ts.m_db.getCon(m_env.m_mainPool);
            int ret=m_env.m_defsSearch.addIndexField(
                con,mcon,indexId,p.getValue("fieldId"),
                p.getValue("fieldDesc"),Integer.parseInt(p.getValue("fieldSize")),
                p.getValue("fieldType"),p.getValue("fieldMask"),
                p.getValue("validation"),
                err);
            setDbIndexResults(ret,null,ts,err,"");
            if (ret==0)
                ts.setPoolCommit(m_env.m_defPool);
        }
    }

    /**
     * Field update with the same parameter set and commit rule as handleCreateField. Access is
     * ADMIN_UPDATE on the stored admin class of "indexid".
     */
    private void handleUpdIndexField(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String indexId=p.getValue("indexid");
        if (checkDbIndexAdminLevel(ts, indexId, "ADMIN_UPDATE", adminSClass, err))
        {
            Object con=ts.m_db.getCon(m_env.m_defPool);
            Object mcon=ts.m_db.getCon(m_env.m_mainPool);
            int ret=m_env.m_defsSearch.updateIndexField(
                con,mcon,indexId,p.getValue("fieldId"),
                p.getValue("fieldDesc"),Integer.parseInt(p.getValue("fieldSize")),
                p.getValue("fieldType"),p.getValue("fieldMask"),
                p.getValue("validation"),
                err);
            setDbIndexResults(ret,null,ts,err,"");
            if (ret==0)
                ts.setPoolCommit(m_env.m_defPool);
        }
    }

    /**
     * Field removal is guarded by ADMIN_UPDATE, not ADMIN_DELETE. Only "indexid" and "fieldId" are
     * read.
     */
    private void handleDelIndexField(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String indexId=p.getValue("indexid");
        if (checkDbIndexAdminLevel(ts, indexId, "ADMIN_UPDATE", adminSClass, err))
        {
            Object con=ts.m_db.getCon(m_env.m_defPool);
            Object mcon=ts.m_db.getCon(m_env.m_mainPool);
            int ret=m_env.m_defsSearch.deleteIndexField(
                con,mcon,indexId,p.getValue("fieldId"),
                err);
            setDbIndexResults(ret,null,ts,err,"");
            if (ret==0)
                ts.setPoolCommit(m_env.m_defPool);
        }
    }

    /**
     * Moves a field within an index. The field is named by the "id" parameter, not "fieldId", and
     * "direction" is parsed as an int and passed unchanged to updateIndexFieldOrder.
     */
    private void handleReorderIndexField(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String indexId=p.getValue("indexid");
        if (checkDbIndexAdminLevel(ts, indexId, "ADMIN_UPDATE", adminSClass, err))
        {
            Object con=ts.m_db.getCon(m_env.m_defPool);
            Object mcon=ts.m_db.getCon(m_env.m_mainPool);
            int ret=m_env.m_defsSearch.updateIndexFieldOrder(
                con,mcon,indexId,p.getValue("id"),
                Integer.parseInt(p.getValue("direction")),err);
            setDbIndexResults(ret,null,ts,err,"");
            if (ret==0)
                ts.setPoolCommit(m_env.m_defPool);
        }
    }

    /**
     * Lists statements of an index after an ADMIN_VIEW check. Nothing is committed, even on
     * success.
     */
    private void handleGetStmts(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String indexId=p.getValue("indexid");
        if (checkDbIndexAdminLevel(ts, indexId, "ADMIN_VIEW", adminSClass, err))
        {
            Object con=ts.m_db.getCon(m_env.m_defPool);
            Object mcon=ts.m_db.getCon(m_env.m_mainPool);
            asysParmResult res=new asysParmResult();
            int ret=m_env.m_defsSearch.getStmtResults(indexId, con, mcon, res, err);
            setDbIndexResults(ret,res,ts,err, "ADMIN_VIEW");
        }
    }

    /**
     * Adds a statement to an index. addIndexStatement fills retId with the new statement's id.
     */
    private void handleAddIndexStmt(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String indexId=p.getValue("indexid");
        if (checkDbIndexAdminLevel(ts, indexId, "ADMIN_UPDATE", adminSClass, err))
        {
            Object con=ts.m_db.getCon(m_env.m_defPool);
            Object mcon=ts.m_db.getCon(m_env.m_mainPool);
            StringBuffer retId=new StringBuffer();
            int ret=m_env.m_defsSearch.addIndexStatement(
                con,mcon,indexId,p.getValue("statement"),
                p.getValue("eclass"),Integer.parseInt(p.getValue("type")),
                retId,err);
            setDbIndexResults(ret,null,ts,err,"");
            // On success the new id is written back into the request's own parameter table under
            // "statementid". That same table becomes m_resParm, so the response echoes every
            // request parameter plus the id.
            if (ret==0)
            {
                ts.setPoolCommit(m_env.m_defPool);
                p.setValue("statementid",retId.toString());
                ts.m_resParm=p;
            }
        }
    }

    /**
     * Updates a statement. "statementid" and "type" must both parse as ints before any database
     * call is made.
     */
    private void handleUpdIndexStmt(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String indexId=p.getValue("indexid");
        if (checkDbIndexAdminLevel(ts, indexId, "ADMIN_UPDATE", adminSClass, err))
        {
            Object con=ts.m_db.getCon(m_env.m_defPool);
            Object mcon=ts.m_db.getCon(m_env.m_mainPool);
            StringBuffer retId=new StringBuffer();
            int ret=m_env.m_defsSearch.updateIndexStatement(
                con,mcon,indexId,Integer.parseInt(p.getValue("statementid")),
                p.getValue("statement"),p.getValue("eclass"),
                Integer.parseInt(p.getValue("type")),retId,err);
            setDbIndexResults(ret,null,ts,err,"");
            if (ret==0)
            {
                ts.setPoolCommit(m_env.m_defPool);
            }
        }
    }
    
    /**
     * Adds an output field to a statement. "statementid", "iskey" and "issclass" are each parsed
     * as ints.
     */
    private void handleAddIndexStmtOut(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String indexId=p.getValue("indexid");
        if (checkDbIndexAdminLevel(ts, indexId, "ADMIN_UPDATE", adminSClass, err))
        {
            Object con=ts.m_db.getCon(m_env.m_defPool);
            Object mcon=ts.m_db.getCon(m_env.m_mainPool);
            int ret=m_env.m_defsSearch.addIndexStatementOut(
                con,mcon,indexId,Integer.parseInt(p.getValue("statementid")),
                p.getValue("outfield"),Integer.parseInt(p.getValue("iskey")),
                Integer.parseInt(p.getValue("issclass")),err);
            setDbIndexResults(ret,null,ts,err,"");
            if (ret==0)
            {
                ts.setPoolCommit(m_env.m_defPool);
            }
        }
    }

    /**
     * Same parameters and commit rule as handleAddIndexStmtOut, routed to updateIndexStatementOut.
     */
    private void handleUpdIndexStmtOut(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String indexId=p.getValue("indexid");
        if (checkDbIndexAdminLevel(ts, indexId, "ADMIN_UPDATE", adminSClass, err))
        {
            Object con=ts.m_db.getCon(m_env.m_defPool);
            Object mcon=ts.m_db.getCon(m_env.m_mainPool);
            int ret=m_env.m_defsSearch.updateIndexStatementOut(
                con,mcon,indexId,Integer.parseInt(p.getValue("statementid")),
                p.getValue("outfield"),Integer.parseInt(p.getValue("iskey")),
                Integer.parseInt(p.getValue("issclass")),err);
            setDbIndexResults(ret,null,ts,err,"");
            if (ret==0)
            {
                ts.setPoolCommit(m_env.m_defPool);
            }
        }
    }

    /**
     * Removes an output field, identified by "statementid" and "outfield". It is guarded by
     * ADMIN_UPDATE.
     */
    private void handleDelIndexStmtOut(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String indexId=p.getValue("indexid");
        if (checkDbIndexAdminLevel(ts, indexId, "ADMIN_UPDATE", adminSClass, err))
        {
            Object con=ts.m_db.getCon(m_env.m_defPool);
            Object mcon=ts.m_db.getCon(m_env.m_mainPool);
            int ret=m_env.m_defsSearch.deleteIndexStatementOut(
                con,mcon,indexId,Integer.parseInt(p.getValue("statementid")),
                p.getValue("outfield"),err);
            setDbIndexResults(ret,null,ts,err,"");
            if (ret==0)
            {
                ts.setPoolCommit(m_env.m_defPool);
            }
        }
    }

    /**
     * Lists the outputs of one statement. The statement number is read from "stmtid", not
     * "statementid" as in the writing handlers, and success also marks the definition pool for
     * commit.
     */
    private void handleGetStmtOuts(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String indexId=p.getValue("indexid");
        if (checkDbIndexAdminLevel(ts, indexId, "ADMIN_VIEW", adminSClass, err))
        {
            Object con=ts.m_db.getCon(m_env.m_defPool);
            Object mcon=ts.m_db.getCon(m_env.m_mainPool);
            asysParmResult res=new asysParmResult();
            int stmtId = Integer.parseInt(p.getValue("stmtid"));
            int ret=m_env.m_defsSearch.getStmtOutResults(indexId, stmtId, con, mcon, res, err);
            setDbIndexResults(ret,res,ts,err, "ADMIN_VIEW");
            if (ret==0)
                ts.setPoolCommit(m_env.m_defPool);
        }
    }

    /**
     * Lists eclass definitions with no access check first. Only the definition pool is used, and
     * its connection is not tested here. A NEEDCON return is mapped by setDbEClassResults.
     */
    private void handleGetEClasses(asysTransState ts)
    {
        Object con=ts.m_db.getCon(m_env.m_defPool);
        asysParmResult res=new asysParmResult();
        StringBuffer err=new StringBuffer();
        int ret=m_env.m_defsEClass.getAdminResults(con,res,err);
        setDbEClassResults(ret,res,ts,err,"ADMIN_VIEW");
    }

    /**
     * Creates an eclass. ADMIN_CREATE is checked against the "adminsclass" parameter itself, and
     * "statementid" and "contenttype" must parse as ints.
     */
    private void handleCreateEClass(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String adminSClass = p.getValue("adminsclass");
        if (checkDbEClassAdminLevel(ts, adminSClass, "ADMIN_CREATE", err))
        {
            Object con=ts.m_db.getCon(m_env.m_defPool);
            int ret=m_env.m_defsEClass.createEClass(
                con, 
                p.getValue("eclassid"),
                Integer.parseInt(p.getValue("statementid")),
                Integer.parseInt(p.getValue("contenttype")),
                p.getValue("contentparms"),
                p.getValue("sclassstatement"),
                p.getValue("usersclass"),
                p.getValue("adminsclass"),
                err);
            setDbEClassResults(ret,null,ts,err,"");
            if (ret==0)
                ts.setPoolCommit(m_env.m_defPool);
        }
    }

    /**
     * Updates an eclass after an ADMIN_UPDATE check on the admin class stored for "eclassid".
     * Unlike create, it reads no "statementid".
     */
    private void handleUpdEClass(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String eclassId=p.getValue("eclassid");
        if (checkDbEClassAdminLevel(ts, eclassId, "ADMIN_UPDATE", adminSClass, err))
        {
            Object con=ts.m_db.getCon(m_env.m_defPool);
            int ret=m_env.m_defsEClass.updateEClass(
                con,
                eclassId,
                Integer.parseInt(p.getValue("contenttype")),
                p.getValue("contentparms"),
                p.getValue("sclassstatement"),
                p.getValue("usersclass"),
                p.getValue("adminsclass"),
                err);
            setDbEClassResults(ret,null,ts,err,"");
            if (ret==0)
                ts.setPoolCommit(m_env.m_defPool);
        }
    }

    /**
     * Deletes an eclass after an ADMIN_DELETE check on its stored admin class. Return code 0
     * commits the definition pool.
     */
    private void handleDeleteEClass(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String eclassId=p.getValue("eclassid");
        if (checkDbEClassAdminLevel(ts, eclassId, "ADMIN_DELETE", adminSClass, err))
        {
            Object con=ts.m_db.getCon(m_env.m_defPool);
            int ret=m_env.m_defsEClass.deleteEClass(con,eclassId,err);
            setDbEClassResults(ret,null,ts,err,"");
            if (ret==0)
                ts.setPoolCommit(m_env.m_defPool);
        }
    }

    /**
     * Attaches a statement, given by an int "statementid" and its text, to an eclass under
     * ADMIN_UPDATE.
     */
    private void handleAddEClassStmt(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String eClassId=p.getValue("eclassid");
        if (checkDbEClassAdminLevel(ts, eClassId, "ADMIN_UPDATE", adminSClass, err))
        {
            Object con=ts.m_db.getCon(m_env.m_defPool);
            int ret=m_env.m_defsEClass.addStatement(
                con,
                eClassId,
                Integer.parseInt(p.getValue("statementid")),
                p.getValue("statement"),
                err);
            setDbEClassResults(ret,null,ts,err,"");
            if (ret==0)
                ts.setPoolCommit(m_env.m_defPool);
        }
    }

    /**
     * Same parameters as handleAddEClassStmt, routed to updateStatement.
     */
    private void handleUpdEClassStmt(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String eClassId=p.getValue("eclassid");
        if (checkDbEClassAdminLevel(ts, eClassId, "ADMIN_UPDATE", adminSClass, err))
        {
            Object con=ts.m_db.getCon(m_env.m_defPool);
            int ret=m_env.m_defsEClass.updateStatement(
                con,
                eClassId,
                Integer.parseInt(p.getValue("statementid")),
                p.getValue("statement"),
                err);
            setDbEClassResults(ret,null,ts,err,"");
            if (ret==0)
                ts.setPoolCommit(m_env.m_defPool);
        }
    }

    /**
     * Lists eclass attributes after an ADMIN_VIEW check. It passes "" rather than "ADMIN_VIEW" as
     * the filter token to setDbEClassResults.
     */
    private void handleGetEClassAttrs(asysTransState ts)
    {	
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String eClassId=p.getValue("eclassid");
        if (checkDbEClassAdminLevel(ts, eClassId, "ADMIN_VIEW", adminSClass, err))
        {
            Object con=ts.m_db.getCon(m_env.m_defPool);
            asysParmResult res=new asysParmResult();
            int ret=m_env.m_defsEClass.getAttrsAdminResult(con, eClassId, res, err);
            setDbEClassResults(ret,res,ts,err,"");
        }
    }
    
    /**
     * Adds a name/value attribute to an eclass. Return code 0 commits the definition pool.
     */
    private void handleAddEClassAttr(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String eClassId=p.getValue("eclassid");
        if (checkDbEClassAdminLevel(ts, eClassId, "ADMIN_UPDATE", adminSClass, err))
        {
            Object con=ts.m_db.getCon(m_env.m_defPool);
            int ret=m_env.m_defsEClass.addAttr(
                con,
                eClassId,
                p.getValue("name"),
                p.getValue("value"),
                err);
            setDbEClassResults(ret,null,ts,err,"");
            if (ret==0)
                ts.setPoolCommit(m_env.m_defPool);
        }
    }

    /**
     * Attribute removal reads only "name" and is guarded by ADMIN_UPDATE, not ADMIN_DELETE.
     */
    private void handleDelEClassAttr(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String eClassId=p.getValue("eclassid");
        if (checkDbEClassAdminLevel(ts, eClassId, "ADMIN_UPDATE", adminSClass, err))
        {
            Object con=ts.m_db.getCon(m_env.m_defPool);
            int ret=m_env.m_defsEClass.deleteAttr(
                con,
                eClassId,
                p.getValue("name"),
                err);
            setDbEClassResults(ret,null,ts,err,"");
            if (ret==0)
                ts.setPoolCommit(m_env.m_defPool);
        }
    }

    /**
     * Lists the functions of an eclass. Like the attribute listing, it passes "" as the filter
     * token.
     */
    private void handleGetEClassFuncs(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String eClassId=p.getValue("eclassid");
        if (checkDbEClassAdminLevel(ts, eClassId, "ADMIN_VIEW", adminSClass, err))
        {
            Object con=ts.m_db.getCon(m_env.m_defPool);
            asysParmResult res=new asysParmResult();
            int ret=m_env.m_defsEClass.getFuncsAdminResult(con, eClassId, res, err);
            setDbEClassResults(ret,res,ts,err,"");
        }
    }

    /**
     * Adds a function to an eclass. "funcname", "stmt", "instauth" and "eclassauth" are passed
     * through as strings with no parsing.
     */
    private void handleAddEClassFunc(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String eClassId=p.getValue("eclassid");
        if (checkDbEClassAdminLevel(ts, eClassId, "ADMIN_UPDATE", adminSClass, err))
        {
            Object con=ts.m_db.getCon(m_env.m_defPool);
            int ret=m_env.m_defsEClass.addFunction(
                con,
                eClassId,
                p.getValue("funcname"),
                p.getValue("stmt"),
                p.getValue("instauth"),
                p.getValue("eclassauth"),
                err);
            setDbEClassResults(ret,null,ts,err,"");
            if (ret==0)
                ts.setPoolCommit(m_env.m_defPool);
        }
    }

    /**
     * Same four string parameters as handleAddEClassFunc, routed to updateFunction.
     */
    private void handleUpdEClassFunc(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String eClassId=p.getValue("eclassid");
        if (checkDbEClassAdminLevel(ts, eClassId, "ADMIN_UPDATE", adminSClass, err))
        {
            Object con=ts.m_db.getCon(m_env.m_defPool);
            int ret=m_env.m_defsEClass.updateFunction(
                con,
                eClassId,
                p.getValue("funcname"),
                p.getValue("stmt"),
                p.getValue("instauth"),
                p.getValue("eclassauth"),
                err);
            setDbEClassResults(ret,null,ts,err,"");
            if (ret==0)
                ts.setPoolCommit(m_env.m_defPool);
        }
    }
    /**
     * Function removal needs ADMIN_DELETE, whereas removing a function's parameter needs only
     * ADMIN_UPDATE.
     */
    private void handleDelEClassFunc(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String eClassId=p.getValue("eclassid");
        if (checkDbEClassAdminLevel(ts, eClassId, "ADMIN_DELETE", adminSClass, err))
        {
            Object con=ts.m_db.getCon(m_env.m_defPool);
            int ret=m_env.m_defsEClass.deleteFunction(
                con,
                eClassId,
                p.getValue("funcname"),
                err);
            setDbEClassResults(ret,null,ts,err,"");
            if (ret==0)
                ts.setPoolCommit(m_env.m_defPool);
        }
    }

    /**
     * Adds a parameter to a function. "maxlen" and "type" must parse as ints, or
     * NumberFormatException is thrown before the call.
     */
    private void handleAddEClassFuncParm(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String eClassId=p.getValue("eclassid");
        if (checkDbEClassAdminLevel(ts, eClassId, "ADMIN_UPDATE", adminSClass, err))
            {
                Object con=ts.m_db.getCon(m_env.m_defPool);
                int ret=m_env.m_defsEClass.addFunctionParm(
                    con,
                    eClassId,
                    p.getValue("funcname"),	
                    p.getValue("parm"),
                    p.getValue("descr"),
                    Integer.parseInt(p.getValue("maxlen")),
                    Integer.parseInt(p.getValue("type")),
                    err);
                setDbEClassResults(ret,null,ts,err,"");
                if (ret==0)
                    ts.setPoolCommit(m_env.m_defPool);
            }
    }

    /**
     * Same parameters as handleAddEClassFuncParm, routed to updateFunctionParm.
     */
    private void handleUpdEClassFuncParm(asysTransState ts)
    {	
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String eClassId=p.getValue("eclassid");
        if (checkDbEClassAdminLevel(ts, eClassId, "ADMIN_UPDATE", adminSClass, err))
            {
                Object con=ts.m_db.getCon(m_env.m_defPool);
                int ret=m_env.m_defsEClass.updateFunctionParm(
                    con,
                    eClassId,
                    p.getValue("funcname"),	
                    p.getValue("parm"),
                    p.getValue("descr"),
                    Integer.parseInt(p.getValue("maxlen")),
                    Integer.parseInt(p.getValue("type")),
                    err);
                setDbEClassResults(ret,null,ts,err,"");
                if (ret==0)
                    ts.setPoolCommit(m_env.m_defPool);
            }
    }

    /**
     * Removes the parameter named by "parm" from function "funcname". Return code 0 commits the
     * definition pool.
     */
    private void handleDelEClassFuncParm(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String eClassId=p.getValue("eclassid");
        if (checkDbEClassAdminLevel(ts, eClassId, "ADMIN_UPDATE", adminSClass, err))
            {
                Object con=ts.m_db.getCon(m_env.m_defPool);
                int ret=m_env.m_defsEClass.deleteFunctionParm(
                    con,
                    eClassId,
                    p.getValue("funcname"),
                    p.getValue("parm"),
                    err);
                setDbEClassResults(ret,null,ts,err,"");
                if (ret==0)
                    ts.setPoolCommit(m_env.m_defPool);
            }
    }

    /**
     * Lists the parameters of one function after an ADMIN_VIEW check. Nothing is committed.
     */
    private void handleGetEClassFuncParms(asysTransState ts)
    {
        StringBuffer err=new StringBuffer();
        StringBuffer adminSClass=new StringBuffer();
        asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
        String eClassId=p.getValue("eclassid");
        if (checkDbEClassAdminLevel(ts, eClassId, "ADMIN_VIEW", adminSClass, err))
            {
                Object con=ts.m_db.getCon(m_env.m_defPool);
                asysParmResult res=new asysParmResult();
                int ret=m_env.m_defsEClass.getFuncParmsAdminResult(con, eClassId, p.getValue("funcname"), res, err);
                setDbEClassResults(ret,res,ts,err,"");
            }
    }

    /**
     * Maps an index-definition return code onto ts, checking in this order: NEEDCON, then DBERROR,
     * then non-null res, then everything else. Any code other than NEEDCON or DBERROR, not just 0,
     * therefore takes one of the last two branches. Callers still commit only on 0.
     */
    private void setDbIndexResults(int ret, asysParmResult res, 
                                   asysTransState ts, StringBuffer err, String access)
        {
            if (ret==defsSearch.NEEDCON)
            {
                ts.m_state=1;
                // Both definition calls need two connections, and this picks which one is still
                // missing. For example, if the definition pool returns a connection but the main
                // one did not, getCon here is non-null and m_mainPool is requested. If the
                // definition connection is missing, it is requested first.
                Object con=ts.m_db.getCon(m_env.m_defPool);
                if (con==null)
                    ts.m_db.m_needPool=m_env.m_defPool;
                else
                    ts.m_db.m_needPool=m_env.m_mainPool;
            }
            else if (ret==defsSearch.DBERROR)
            {
                // Return code 3 with reason 6501 carries err as insert 1. State 8 is set here
                // because this branch returns no data.
                ts.m_resRcode=3;
                ts.m_resReason=6501;
                ts.m_resDefMsg="Error accessing the database index definition tables (%1).";
                ts.m_resIns1=err.toString();
                ts.m_state=8;
            }
            else if (res != null)
            {
                // A result set is returned with state 7 and the given access string added as a
                // filter token. Error fields are left as they were.
                ts.m_resData=res;
                ts.m_auth.addFilterResToken(access);
                ts.m_state=7;
            }
            else
            {
                ts.m_state=8;
            }
        }

        //control handling of dbIndex with valid AdminSClass
    private boolean checkDbIndexAdminLevel(asysTransState ts, String classId,
                                           String level, StringBuffer err)
        {
            // Four-argument check used when the admin class is already known. It returns true only
            // when an access token exists for classId at the given level. Otherwise it requests
            // the token, sets state 7 and returns false, so the handler does no database work on
            // this pass.
            if (ts.m_auth.getAccessToken(classId,level) == null)
            {
                ts.m_auth.addAccessToken(classId,level); //try using access token
                ts.m_state=7;
                return false;
            }
            return true;
        }

        //control handling of dbIndex without valid AdminSClass - gets/validates
        //an AdmSClass first
    private boolean checkDbIndexAdminLevel(asysTransState ts, String indexId, 
                                           String level, StringBuffer adminRet, StringBuffer err)
        {
            // Five-argument check: it first looks up the admin class stored for the index, then
            // tests the token. A non-empty class with empty err goes to the token test. An empty
            // class with err text is reported as DBERROR. An empty class with empty err is treated
            // as NEEDCON. A non-empty class with err text matches no branch, so the method returns
            // false and leaves ts untouched.
            boolean okContinue = false;
            Object con=ts.m_db.getCon(m_env.m_defPool);
            Object mcon=ts.m_db.getCon(m_env.m_mainPool);
            String adminSClass = m_env.m_defsSearch.getAdminSClass(con,mcon,indexId, err);
            // The looked-up class is appended before it is validated, so adminRet holds whatever
            // getAdminSClass returned even when the check fails.
            adminRet.append(adminSClass);
            if (adminSClass.length() != 0 && err.length() == 0)
            {
                if (ts.m_auth.getAccessToken(adminSClass,level) == null)
                {
                    ts.m_auth.addAccessToken(adminSClass,level); //try using access token
                    ts.m_state=7;
                }
                else
                {
                    okContinue = true;
                }
            }
            else if (adminSClass.length() == 0 && err.length() > 0)
            {
                // If getAdminSClass returns an empty class and writes an error, the request ends
                // with reason 6501 and state 8, and false is returned.
                setDbIndexResults(defsSearch.DBERROR,null,ts,err,"");
            }
            else if (adminSClass.length() == 0 && err.length() == 0)
            {
                // An empty class with no error is taken to mean a connection was missing.
                // setDbIndexResults then re-tests the definition connection to choose which pool
                // to request.
                setDbIndexResults(defsSearch.NEEDCON,null,ts,err,"");
            }
            return okContinue;
        }

    /**
     * Eclass counterpart of setDbIndexResults, with the same branch order. It uses reason 6502,
     * and NEEDCON always requests m_defPool because the eclass handlers use only the definition
     * connection.
     */
    private void setDbEClassResults(int ret, asysParmResult res, 
                                    asysTransState ts, StringBuffer err, String access)
        {
            if (ret==defsEClass.NEEDCON)
            {
                ts.m_state=1;
                ts.m_db.m_needPool=m_env.m_defPool;
            }
            else if (ret==defsEClass.DBERROR)
            {
                ts.m_resRcode=3;
                ts.m_resReason=6502;
                ts.m_resDefMsg="Error accessing the database eclass definition tables (%1).";
                ts.m_resIns1=err.toString();
                ts.m_state=8;
            }
            else if (res != null)
            {
                ts.m_resData=res;
                ts.m_auth.addFilterResToken(access);
                ts.m_state=7;
            }
            else
            {
                ts.m_state=8;
            }
        }
    
        //control handling of EClass with valid AdminSClass
    private boolean checkDbEClassAdminLevel(asysTransState ts, String classId,
                                            String level, StringBuffer err)
        {
            // Same rule as the four-argument index check: it returns true only if a token for
            // (classId, level) is present. Otherwise it requests the token and leaves ts at state
            // 7.
            if (ts.m_auth.getAccessToken(classId,level) == null)
            {
                ts.m_auth.addAccessToken(classId,level); //try using access token
                ts.m_state=7;
                return false;
            }
            return true;
        }

        //control handling of EClass without valid AdminSClass - gets/validates
        //an AdmSClass first
    private boolean checkDbEClassAdminLevel(asysTransState ts, String eclassId, 
                                            String level, StringBuffer adminRet, StringBuffer err)
        {
            // Eclass counterpart of the five-argument index check. The admin class is looked up
            // through m_defsEClass with only the definition connection, and the same four cases of
            // class and err decide the outcome.
            boolean okContinue = false;
            Object con=ts.m_db.getCon(m_env.m_defPool);
            String adminSClass = m_env.m_defsEClass.getAdminSClass(con,eclassId,err);
            adminRet.append(adminSClass);
            if (adminSClass.length() !=0 && err.length() == 0)
            {
                if (ts.m_auth.getAccessToken(adminSClass,level) == null)
                {
                    ts.m_auth.addAccessToken(adminSClass,level); //try using access token
                    ts.m_state=7;
                }
                else
                {
                    okContinue = true;
                }
            }
            else if (adminSClass.length() == 0 && err.length() > 0)
            {
                // An empty class with err text ends the request through setDbEClassResults with
                // reason 6502.
                setDbEClassResults(defsEClass.DBERROR,null,ts,err,"");
            }
            else if (adminSClass.length() == 0 && err.length() == 0)
            {
                // An empty class with no error makes setDbEClassResults set state 1 and request
                // m_defPool.
                setDbEClassResults(defsEClass.NEEDCON,null,ts,err,"");
            }
            return okContinue;
        }
}
