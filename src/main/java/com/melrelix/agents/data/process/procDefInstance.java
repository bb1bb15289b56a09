/*
 * Runs database work for processor instances and process-definition revisions on behalf of
 * transaction handlers. Most public handle methods read inputs from the transaction's parameter
 * hashtable and sometimes its data payload. They build SQL either from asysSqlUtils templates or
 * by string concatenation, using the Unicode flag, database type code and table prefix held by the
 * instance, and run it on the JDBC connection passed in as Object. Results, reason codes and
 * message inserts go back into the asysTransState, and m_state is set to 8 when a handler
 * finishes. Updating handlers mark the named pool for commit when their statements succeed, and
 * the multi-step builders request rollback on all pools at their first failure.
 * handleCreateInstTables runs a fixed sequence: queue, history and exception tables, stored
 * procedures, indexes, then a revision-table row.
 */
package com.melrelix.agents.data.process;

import com.melrelix.agents.asysListMngr;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysListSpool;
import com.melrelix.util.asysSqlUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Holds the per-database settings shared by every handler; the three fields are set by the
 * constructor and only read afterwards, so one instance serves one database type and prefix.
 */
public class procDefInstance {

    /**
     * Passed to every buildSql call, and in the DDL builders selects nchar/nvarchar column types,
     * but only in the branches that test it.
     */
    private boolean m_isUnicode = false;
    /**
     * Numeric code that selects the SQL dialect branch in each DDL builder and is also handed to
     * buildSql; codes outside the branches tested below get no column list or storage clause.
     */
    private int m_dbType = 1;
    /**
     * Prepended to every table name and to procedure names; index names get it only in some
     * dialect branches of createInstIndexes.
     */
    private String m_prefix = "";

    /**
     * Stores the settings as given with no checks; a null prefix would be concatenated into SQL as
     * the text "null" by Java string rules.
     */
    public procDefInstance(boolean isUnicode, int dbType, String prefix) {
        m_isUnicode = isUnicode;
        m_dbType = dbType;
        m_prefix = prefix;
    }

    /**
     * Works in two passes when the caller lacks rights: if the ADMIN_CREATE token for the admin
     * security class is absent, it adds the token, sets m_state to 7 and returns without touching
     * the database. Once the token is present, it inserts one row and sets reason 6952 with the
     * table name and JDBC text on failure, or marks the pool for commit on success. Either outcome
     * ends with m_state 8.
     */
    public void handleAddTempProc(Object con, asysTransState ts, String pool) {
        Connection dbcon = (Connection) con;
        asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
        String table = p.getValue("table");
        try {
            String adminSClass = p.getValue("adminsclass");
            // The token check must come before any SQL, so that a pass ending in state 7 never
            // leaves a half-done insert behind.
            if (ts.m_auth.getAccessToken(adminSClass, "ADMIN_CREATE") == null) {
                ts.m_auth.addAccessToken(adminSClass, "ADMIN_CREATE");
                ts.m_state = 7;
                return;
            }
            String id = p.getValue("id");
            String descr = p.getValue("descr");
            String procClass = p.getValue("procclass");
            String state = p.getValue("state");
            String userSClass = p.getValue("usersclass");
            StringBuffer err = new StringBuffer();
            // The insert has no column list, so the seven placeholders must match the table's
            // physical column order. state uses %d while the rest use %s. For example, id "P1"
            // fills both of the first two columns with "P1".
            asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + table + " values (%s,%s,%s,%s,%d,%s,%s)");
            // Parameter order follows the placeholders: id, id, descr, procclass, state,
            // usersclass, adminsclass.
            su.setParms(id, id, descr, procClass, state, userSClass, adminSClass);
            String sql = su.buildSql(m_isUnicode, m_dbType);
            boolean ret = executeSql((Connection) con, sql, err);
            if (!ret) {
                ts.m_resRcode = 3;
                ts.m_resReason = 6952;
                ts.m_resDefMsg = "Error adding a new processor instance to table %1 (%2).";
                ts.m_resIns1 = table;
                ts.m_resIns2 = err.toString();
            } else {
                ts.setPoolCommit(pool);
            }
            ts.m_state = 8;
        } catch (Exception e) {
        }
    }

    /**
     * Checks that the caller holds the requested right on a processor instance's admin security
     * class. It uses err to tell an empty lookup result apart from a failed one. No row means
     * reason 6953 with the id. A JDBC failure means reason 6951 with the table and message. A
     * missing token is added and the method returns with m_state 7. A token already present ends
     * with m_state 8 and no result code.
     */
    public void handleHasProcAuth(Object con, asysTransState ts) {
        StringBuffer err = new StringBuffer();
        asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
        String id = p.getValue("id");
        String table = p.getValue("table");
        String auth = p.getValue("auth");

        String adminSClass = getProcASClass(con, table, id, err);
        // Order matters: an empty class with an empty err means the query ran and found nothing
        // (or an AdminSClass that trims to ""). An empty class with text in err means the query
        // itself failed.
        if (adminSClass.length() == 0 && err.length() == 0) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6953;
            ts.m_resDefMsg = "The processor instance %1 cannot be found.";
            ts.m_resIns1 = id;
            ts.m_state = 8;
        } else if (adminSClass.length() == 0) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6951;
            ts.m_resDefMsg = "Error accessing processor instances from the index %1 (%2).";
            ts.m_resIns1 = table;
            ts.m_resIns2 = err.toString();
            ts.m_state = 8;
        } else {
            // The right to test comes from the request's auth parameter, not a fixed name, unlike
            // handleAddTempProc, which always uses ADMIN_CREATE.
            if (ts.m_auth.getAccessToken(adminSClass, auth) == null) {
                ts.m_auth.addAccessToken(adminSClass, auth);
                ts.m_state = 7;
                return;
            }
            ts.m_state = 8;
        }
    }

    /**
     * Deletes the instance rows whose Id matches. executeSql discards the update count, so
     * deleting zero rows still counts as success and commits. On failure it sets reason 6954 with
     * the table and JDBC text. m_state is 8 on both outcomes.
     */
    public void handleDelTempProc(Object con, asysTransState ts, String pool) {
        Connection dbcon = (Connection) con;
        asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
        String table = p.getValue("table");
        try {
            String id = p.getValue("id");
            StringBuffer err = new StringBuffer();
            // Only the id is a bound template parameter; the table name is concatenated straight
            // after m_prefix.
            asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + table + " where Id=%s");
            su.setParms(id);
            String sql = su.buildSql(m_isUnicode, m_dbType);
            boolean ret = executeSql((Connection) con, sql, err);
            if (!ret) {
                ts.m_resRcode = 3;
                ts.m_resReason = 6954;
                ts.m_resDefMsg = "Error deleting a processor instance from table %1 (%2).";
                ts.m_resIns1 = table;
                ts.m_resIns2 = err.toString();
            } else {
                ts.setPoolCommit(pool);
            }
            ts.m_state = 8;
        } catch (Exception e) {
        }
    }

    /**
     * Sets the numeric State column for the matching Id. A missing Id updates nothing but is still
     * treated as success, because the update count is ignored. On failure it sets reason 6955,
     * otherwise it marks the pool for commit.
     */
    public void handleUpdProcStatus(Object con, asysTransState ts, String pool) {
        Connection dbcon = (Connection) con;
        asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
        String table = p.getValue("table");
        String id = p.getValue("id");
        String state = p.getValue("state");
        try {
            StringBuffer err = new StringBuffer();
            // The placeholder order is State (%d) then Id (%s), so setParms must pass state before
            // id.
            asysSqlUtils su = new asysSqlUtils("update " + m_prefix + table + " set State=%d where Id=%s");
            su.setParms(state, id);
            String sql = su.buildSql(m_isUnicode, m_dbType);
            boolean ret = executeSql((Connection) con, sql, err);
            if (!ret) {
                ts.m_resRcode = 3;
                ts.m_resReason = 6955;
                ts.m_resDefMsg = "Error updating a processor instance in table %1 (%2).";
                ts.m_resIns1 = table;
                ts.m_resIns2 = err.toString();
            } else {
                ts.setPoolCommit(pool);
            }
            ts.m_state = 8;
        } catch (Exception e) {
        }
        return;
    }

    /**
     * Runs one caller-supplied statement. The template comes from the "sql" parameter, and the
     * asysParmVector in m_data supplies its parameters in order, one addParm each. A failure never
     * commits. If the "ignore" parameter is exactly "1", the failure leaves the result code fields
     * untouched, so the caller sees no error. Otherwise reason 6958 carries the JDBC text.
     */
    public void handleExecuteSql(Object con, asysTransState ts, String pool) {
        Connection dbcon = (Connection) con;
        asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
        asysParmVector parms = (asysParmVector) ts.m_trans.m_data;
        String template = p.getValue("sql");
        asysSqlUtils su = new asysSqlUtils(template);
        // Parameters are consumed positionally, so the vector order must match the placeholder
        // order in the template; an empty vector adds none.
        for (int i = 0; i < parms.count(); i++) {
            su.addParm(parms.get(i));
        }
        String sql = su.buildSql(m_isUnicode, m_dbType);
        StringBuffer err = new StringBuffer();
        boolean ret = executeSql((Connection) con, sql, err);
        if (!ret) {
            // A null or absent ignore value is treated the same as any value other than "1".
            String ignore = p.getValue("ignore");
            if (ignore != null && ignore.equals("1")) {
                ts.m_state = 8;
            } else {
                ts.m_resRcode = 3;
                ts.m_resReason = 6958;
                ts.m_resDefMsg = "Dynamic SQL transaction failed (%1).";
                ts.m_resIns1 = err.toString();
            }
        } else {
            ts.setPoolCommit(pool);
        }
        // Reached on every path, including the ignored-failure branch that already set 8, so the
        // handler always finishes with m_state 8.
        ts.m_state = 8;
    }

    /**
     * Runs a batch of statements from the asysParmList in m_data. The list alternates a vector
     * whose first entry is the SQL template with a vector holding that template's parameters.
     * Statements run in list order. The first failure sets reason 6958, requests rollback on all
     * pools and returns. The pool is marked for commit only after every statement succeeds.
     */
    public void handleExecuteMultiSql(Object con, asysTransState ts, String pool) {
        StringBuffer err = new StringBuffer();
        Connection dbcon = (Connection) con;
        asysParmList sqls = (asysParmList) ts.m_trans.m_data;
        for (int i = 0; i < sqls.count(); i++) {
            asysParmVector vSql = (asysParmVector) sqls.get(i);
            asysSqlUtils su = new asysSqlUtils(vSql.get(0));
            // Consumes the parameter vector paired with this template; with the loop's own
            // increment, i advances by two per statement. For example, a four-element list runs
            // templates 0 and 2 with parameter sets 1 and 3.
            i++;
            asysParmVector parmSet = (asysParmVector) sqls.get(i);
            for (int j = 0; j < parmSet.count(); j++) {
                su.addParm(parmSet.get(j));
            }
            String sql = su.buildSql(m_isUnicode, m_dbType);
            boolean ret = executeSql((Connection) con, sql, err);
            if (!ret) {
                ts.m_resRcode = 3;
                ts.m_resReason = 6958;
                ts.m_resDefMsg = "Dynamic SQL transaction failed (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
                // Requests rollback on all pools rather than just this one, so statements that
                // already ran earlier in the batch are not committed through the normal commit
                // path.
                ts.setAllPoolRollback();
                return;
            }
        }
		// Commit if succeeds
        ts.setPoolCommit(pool);
        ts.m_state = 8;
    }

    /**
     * Runs a caller-built SELECT and returns its first cols columns as trimmed strings, with SQL
     * NULL mapped to "". If islist is "0", rows are collected into an asysParmResult placed in
     * m_resData. Otherwise they are streamed into a spool list created by lMngr, whose id is
     * returned as listid. cols and rowsize are parsed with Integer.parseInt, so a missing or
     * non-numeric value throws NumberFormatException, which is not caught here.
     */
    public void handleExecuteSelectSql(Object con, asysTransState ts, String pool, asysListMngr lMngr) {
        StringBuffer err = new StringBuffer();
        Connection dbcon = (Connection) con;
        asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
        String template = p.getValue("sql");
        int cols = Integer.parseInt(p.getValue("cols"));
        int rowSize = Integer.parseInt(p.getValue("rowsize"));
        String isList = p.getValue("islist");
        asysParmVector parms = (asysParmVector) ts.m_trans.m_data;
        asysSqlUtils su = new asysSqlUtils(template);
        for (int i = 0; i < parms.count(); i++) {
            su.addParm(parms.get(i));
        }
        String sql = su.buildSql(m_isUnicode, m_dbType);
        // Only SQLException is caught; it covers the query, reading columns and closing, and leads
        // to reason 6726.
        try {
            Statement s = dbcon.createStatement();
            ResultSet rs = s.executeQuery(sql);
            asysParmResult res = new asysParmResult();
            asysParmVector colList = res.getColumnList();
            asysParmVector colClass = res.getColumnClass();
            // One blank name and class per requested column; the same vectors are handed to the
            // spool, so its column count matches the rows built below.
            for (int i = 0; i < cols; i++) {
                colList.add("");
                colClass.add("");
            }
            asysParmHashtable pRet = new asysParmHashtable();
            pRet.setValue("rowsize", Integer.toString(rowSize));
            asysListSpool spool = null;
            // islist must be present, because equals is called on it; any value other than "0"
            // selects spooling.
            if (isList.equals("0")) {
                pRet.setValue("listid", "");
            } else {
                spool = lMngr.createList(rowSize, "");
                pRet.setValue("listid", spool.m_listId);
                spool.setColInfo(colList, colClass);
            }
            // pRet is attached before rows are read, so a spool failure still returns listid and
            // rowsize to the caller, but without totalrecs.
            ts.m_resParm = pRet;
            int totalRecs = 0;
            // totalRecs counts rows in both modes. When spooling, res keeps only its placeholder
            // columns and gets no rows, yet is still returned as m_resData.
            while (rs.next()) {
                totalRecs++;
                asysParmVector row = new asysParmVector();
                for (int i = 0; i < cols; i++) {
                    // JDBC columns are 1-based, so loop index 0 reads column 1. If cols exceeds
                    // the query's column count, getString throws SQLException and the 6726 branch
                    // runs.
                    String val = rs.getString(i + 1);
                    if (val != null) {
                        val = val.trim();
                    } else {
                        val = "";
                    }
                    row.add(val);
                }
                if (spool != null) {
                    // On a spool write failure, the spool is marked at its last row and the list
                    // is closed before returning reason 6725 with the spool's own error text.
                    if (!spool.addRow(row)) {
                        ts.m_resRcode = 3;
                        ts.m_resReason = 6725;
                        ts.m_resDefMsg = "An error occurred spooling a dynamic select statement to a server file (%1).";
                        ts.m_resIns1 = spool.m_lastError;
                        ts.m_state = 8;
                        spool.setLastRow();
                        lMngr.closeList(spool.m_listId);
                        rs.close();
                        s.close();
                        return;
                    }
                } else {
                    res.add(row);
                }
            }
            rs.close();
            s.close();
            // Set only on this full-read path; for example, five rows read yields totalrecs "5".
            pRet.setValue("totalrecs", Integer.toString(totalRecs));
            ts.m_resData = res;
            ts.m_state = 8;
            // On success the spool is marked finished but not closed, unlike the failure path
            // above.
            if (spool != null) {
                spool.setLastRow();
            }
            return;
        } catch (SQLException se) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6726;
            ts.m_resDefMsg = "An error occurred in a dynamic SELECT statement (%1) (%2).";
            ts.m_resIns1 = "JDBC Error : " + se.getMessage();
            ts.m_resIns2 = sql;
            ts.m_state = 8;
        }
    }

    /**
     * Returns the trimmed AdminSClass of the first row whose Id matches. It returns "" when no row
     * matches or when a SQLException occurs. In the failure case the message is appended to err,
     * which is how handleHasProcAuth tells the two cases apart. The caller's err buffer is
     * appended to, not cleared.
     */
    public String getProcASClass(Object con, String table, String id, StringBuffer err) {
        Connection dbcon = (Connection) con;
        String ret = "";
        try {
            Statement s = dbcon.createStatement();
            asysSqlUtils su = new asysSqlUtils("select AdminSClass from " + m_prefix + table + " where Id=%s");
            su.setParms(id);
            ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
            if (rs.next()) {
                ret = rs.getString(1).trim();
            }
            rs.close();
            s.close();
        } catch (SQLException se) {
            err.append("JDBC Error :: " + se.getMessage());
        }
        return ret;
    }

    /**
     * Builds the per-revision storage for a process. Three tables are named by suffixing the
     * insttable parameter; for example "ORD" gives ORD_act, ORD_hist and ORD_expt, each with
     * m_prefix in front. Read procedures and indexes follow, then one row in the revision table.
     * Each step returns at its first failure with its own reason code and a rollback of all pools.
     * The pool is marked for commit only after all steps succeed.
     */
    public void handleCreateInstTables(Object con, asysTransState ts, String pool) {
        StringBuffer err = new StringBuffer();
        Connection dbcon = (Connection) con;
        asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
        String procId = p.getValue("procid");
        String instTable = p.getValue("insttable");
        String revTable = p.getValue("revtable");
        String rev = p.getValue("rev");

		// create queue table
        String queueTable = instTable + "_act";
        StringBuffer sql = new StringBuffer();
        sql.append("create table ");
        sql.append(m_prefix + queueTable);
        // Each dialect branch differs in date type (datetime, date, timestamp or DATETIME YEAR TO
        // SECOND), in whether m_isUnicode switches text columns to nchar, and in the storage
        // clause. Code 9 gets no storage clause. A code not listed produces "create table" with a
        // name only.
        if (m_dbType == 1 || m_dbType == 4) {
            if (m_isUnicode) {
                sql.append(" (ActInstId char(16), ProcInstId char(16), ActClassId nchar(24), Handler nchar(32), Priority smallint, State smallint, MasterState smallint, CreateTime datetime, ReadyTime datetime, CompleteTime datetime, ExitTime datetime, ReserveId nchar(32), ReserveTime datetime, CheckHint integer)");
            } else {
                sql.append(" (ActInstId char(16), ProcInstId char(16), ActClassId char(24), Handler char(32), Priority smallint, State smallint, MasterState smallint, CreateTime datetime, ReadyTime datetime, CompleteTime datetime, ExitTime datetime, ReserveId char(32), ReserveTime datetime, CheckHint integer)");
            }
            sql.append(" ON ASYSINDEX");
        } else if (m_dbType == 2 || m_dbType == 6 || m_dbType == 8) {
            sql.append(" (ActInstId char(16), ProcInstId char(16), ActClassId char(24), Handler char(32), Priority smallint, State smallint, MasterState smallint, CreateTime date, ReadyTime date, CompleteTime date, ExitTime date, ReserveId char(32), ReserveTime date, CheckHint integer)");
            sql.append(" TABLESPACE ASYSINDEX");
        } else if (m_dbType == 3) {
            sql.append(" (ActInstId char(16), ProcInstId char(16), ActClassId char(24), Handler char(32), Priority smallint, State smallint, MasterState smallint, CreateTime timestamp, ReadyTime timestamp, CompleteTime timestamp, ExitTime timestamp, ReserveId char(32), ReserveTime timestamp, CheckHint integer)");
            sql.append(" IN ASYSINDEX");
        } else if (m_dbType == 5) {
            if (m_isUnicode) {
                sql.append(" (ActInstId char(16), ProcInstId char(16), ActClassId nchar(24), Handler nchar(32), Priority smallint, State smallint, MasterState smallint, CreateTime datetime, ReadyTime datetime, CompleteTime datetime, ExitTime datetime, ReserveId nchar(32), ReserveTime datetime, CheckHint integer)");
            } else {
                sql.append(" (ActInstId char(16), ProcInstId char(16), ActClassId char(24), Handler char(32), Priority smallint, State smallint, MasterState smallint, CreateTime datetime, ReadyTime datetime, CompleteTime datetime, ExitTime datetime, ReserveId char(32), ReserveTime datetime, CheckHint integer)");
            }
            sql.append(" ENGINE = InnoDB");
        } else if (m_dbType == 7) {
            if (m_isUnicode) {
                sql.append(" (ActInstId char(16), ProcInstId char(16), ActClassId nchar(24), Handler nchar(32), Priority smallint, State smallint, MasterState smallint, CreateTime DATETIME YEAR TO SECOND, ReadyTime DATETIME YEAR TO SECOND, CompleteTime DATETIME YEAR TO SECOND, ExitTime DATETIME YEAR TO SECOND, ReserveId nchar(32), ReserveTime DATETIME YEAR TO SECOND, CheckHint integer)");
            } else {
                sql.append(" (ActInstId char(16), ProcInstId char(16), ActClassId char(24), Handler char(32), Priority smallint, State smallint, MasterState smallint, CreateTime DATETIME YEAR TO SECOND, ReadyTime DATETIME YEAR TO SECOND, CompleteTime DATETIME YEAR TO SECOND, ExitTime DATETIME YEAR TO SECOND, ReserveId char(32), ReserveTime DATETIME YEAR TO SECOND, CheckHint integer)");
            }
            sql.append(" IN ASYSINDEX");
        } else if (m_dbType == 9) {
            sql.append(" (ActInstId char(16), ProcInstId char(16), ActClassId char(24), Handler char(32), Priority smallint, State smallint, MasterState smallint, CreateTime timestamp, ReadyTime timestamp, CompleteTime timestamp, ExitTime timestamp, ReserveId char(32), ReserveTime timestamp, CheckHint integer)");
        }
        // err is shared across all steps, but since each failure returns at once it holds only the
        // failing step's message.
        if (!executeSql(dbcon, sql.toString(), err)) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6959;
            ts.m_resDefMsg = "Error creating queue table for process %1 (%2).";
            ts.m_resIns1 = procId;
            ts.m_resIns2 = err.toString();
            ts.m_state = 8;
            ts.setAllPoolRollback();
            return;
        }
		// create history table
        String histTable = instTable + "_hist";
        sql = new StringBuffer();
        sql.append("create table ");
        sql.append(m_prefix + histTable);
        if (m_dbType == 1 || m_dbType == 4) {
            if (m_isUnicode) {
                sql.append(" (ActInstId char(16), ProcInstId char(16), ActClassId nchar(24), Action smallint, Actor nchar(16), Detail nvarchar(64), Timestamp datetime)");
            } else {
                sql.append(" (ActInstId char(16), ProcInstId char(16), ActClassId char(24), Action smallint, Actor char(16), Detail varchar(64), Timestamp datetime)");
            }
            sql.append(" ON ASYSINDEX");
        } else if (m_dbType == 2 || m_dbType == 6 || m_dbType == 8) {
            sql.append(" (ActInstId char(16), ProcInstId char(16), ActClassId char(24), Action smallint, Actor char(16), Detail varchar2(64), Timestamp date)");
            sql.append(" TABLESPACE ASYSINDEX");
        } else if (m_dbType == 3) {
            // This branch alone names the history time column Tstamp; every other branch uses
            // Timestamp.
            sql.append(" (ActInstId char(16), ProcInstId char(16), ActClassId char(24), Action smallint, Actor char(16), Detail varchar(64), Tstamp timestamp)");
            sql.append(" IN ASYSINDEX");
        } else if (m_dbType == 5) {
            if (m_isUnicode) {
                sql.append(" (ActInstId char(16), ProcInstId char(16), ActClassId nchar(24), Action smallint, Actor nchar(16), Detail nvarchar(64), Timestamp datetime)");
            } else {
                sql.append(" (ActInstId char(16), ProcInstId char(16), ActClassId char(24), Action smallint, Actor char(16), Detail varchar(64), Timestamp datetime)");
            }
            sql.append(" ENGINE = InnoDB");
        } else if (m_dbType == 7) {
            if (m_isUnicode) {
                sql.append(" (ActInstId char(16), ProcInstId char(16), ActClassId nchar(24), Action smallint, Actor nchar(16), Detail nvarchar(64), Timestamp DATETIME YEAR TO SECOND)");
            } else {
                sql.append(" (ActInstId char(16), ProcInstId char(16), ActClassId char(24), Action smallint, Actor char(16), Detail varchar(64), Timestamp DATETIME YEAR TO SECOND)");
            }
            sql.append(" IN ASYSINDEX");
        } else if (m_dbType == 9) {
            sql.append(" (ActInstId char(16), ProcInstId char(16), ActClassId char(24), Action smallint, Actor char(16), Detail varchar(64), Timestamp timestamp)");
        }
        // Reason 6960 separates a history-table failure from the queue-table failure (6959) and
        // the exception-table failure (6963).
        if (!executeSql(dbcon, sql.toString(), err)) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6960;
            ts.m_resDefMsg = "Error creating history table for process %1 (%2).";
            ts.m_resIns1 = procId;
            ts.m_resIns2 = err.toString();
            ts.m_state = 8;
            ts.setAllPoolRollback();
            return;
        }
		// create exception table
        String exptTable = instTable + "_expt";
        sql = new StringBuffer();
        sql.append("create table ");
        sql.append(m_prefix + exptTable);
        if (m_dbType == 1 || m_dbType == 4) {
            if (m_isUnicode) {
                // Under Unicode, OrgActInstId becomes nchar(16) while ActInstId and ProcInstId
                // stay char(16).
                sql.append(" (ActInstId char(16), ProcInstId char(16), OrgActInstId nchar(16), ExptType smallint, ExptTimeIn datetime, ExptTimeOut datetime, ExptReason nvarchar(255), ExptResult nchar(32))");
            } else {
                sql.append(" (ActInstId char(16), ProcInstId char(16), OrgActInstId char(16), ExptType smallint, ExptTimeIn datetime, ExptTimeOut datetime, ExptReason varchar(255), ExptResult char(32))");
            }
            sql.append(" ON ASYSINDEX");
        } else if (m_dbType == 2 || m_dbType == 6 || m_dbType == 8) {
            sql.append(" (ActInstId char(16), ProcInstId char(16), OrgActInstId char(16), ExptType smallint, ExptTimeIn date, ExptTimeOut date, ExptReason varchar2(255), ExptResult char(32))");
            sql.append(" TABLESPACE ASYSINDEX");
        } else if (m_dbType == 3) {
            sql.append(" (ActInstId char(16), ProcInstId char(16), OrgActInstId char(16), ExptType smallint, ExptTimeIn timestamp, ExptTimeOut timestamp, ExptReason varchar(255), ExptResult char(32))");
            sql.append(" IN ASYSINDEX");
        } else if (m_dbType == 5) {
            if (m_isUnicode) {
                sql.append(" (ActInstId char(16), ProcInstId char(16), OrgActInstId nchar(16), ExptType smallint, ExptTimeIn datetime, ExptTimeOut datetime, ExptReason nvarchar(255), ExptResult nchar(32))");
            } else {
                sql.append(" (ActInstId char(16), ProcInstId char(16), OrgActInstId char(16), ExptType smallint, ExptTimeIn datetime, ExptTimeOut datetime, ExptReason varchar(255), ExptResult char(32))");
            }
            sql.append(" ENGINE = InnoDB");
        } else if (m_dbType == 7) {
            if (m_isUnicode) {
                sql.append(" (ActInstId char(16), ProcInstId char(16), OrgActInstId nchar(16), ExptType smallint, ExptTimeIn DATETIME YEAR TO SECOND, ExptTimeOut DATETIME YEAR TO SECOND, ExptReason nvarchar(255), ExptResult nchar(32))");
            } else {
                sql.append(" (ActInstId char(16), ProcInstId char(16), OrgActInstId char(16), ExptType smallint, ExptTimeIn DATETIME YEAR TO SECOND, ExptTimeOut DATETIME YEAR TO SECOND, ExptReason varchar(255), ExptResult char(32))");
            }
            sql.append(" IN ASYSINDEX");
        } else if (m_dbType == 9) {
            sql.append(" (ActInstId char(16), ProcInstId char(16), OrgActInstId char(16), ExptType smallint, ExptTimeIn timestamp, ExptTimeOut timestamp, ExptReason varchar(255), ExptResult char(32))");
        }
        if (!executeSql(dbcon, sql.toString(), err)) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6963;
            ts.m_resDefMsg = "Error creating Exception table for process %1 (%2).";
            ts.m_resIns1 = procId;
            ts.m_resIns2 = err.toString();
            ts.m_state = 8;
            ts.setAllPoolRollback();
            return;
        }
		// create stored procedures
        asysParmList flds = (asysParmList) ts.m_trans.m_data;
        // createStorProcs records its own error and rollback, so a false return here only needs to
        // stop the sequence.
        if (!createStorProcs(dbcon, ts, flds, procId, rev, instTable, queueTable)) {
            return;
        }
		// create indexes
        if (!createInstIndexes(dbcon, ts, procId, rev, queueTable, histTable, exptTable)) {
            return;
        }
		// make rev. table entry
        asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "%d values (%s,%s,%s,%s,%s,%s,%d)");
        su.setParms(revTable, procId, rev, instTable, queueTable, histTable, exptTable, "1");
        String ssql = su.buildSql(m_isUnicode, m_dbType);
        if (!executeSql(dbcon, ssql, err)) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6961;
            ts.m_resDefMsg = "Error updating revision status table for process %1 (%2).";
            ts.m_resIns1 = procId;
            ts.m_resIns2 = err.toString();
            ts.m_state = 8;
            ts.setAllPoolRollback();
            return;
        }
        // Reached only when the tables, procedures, indexes and revision row have all succeeded.
        ts.setPoolCommit(pool);
        ts.m_state = 8;
    }

    /**
     * Creates two read procedures per process revision, named sp_bpmGetPInst_<procid>_<rev> and
     * sp_bpmGetAInst_<procid>_<rev> plus m_prefix. For example, procid "ORD" with rev "2" gives
     * sp_bpmGetPInst_ORD_2. The first selects fixed columns plus the dynamic fields from the
     * instance table by ElementId. The second joins instance rows (a) to queue rows (b) on
     * ElementId=ProcInstId. It returns false after setSPError on the first failure, and true
     * otherwise, including for an unlisted dialect code where nothing runs.
     */
    private boolean createStorProcs(Connection dbcon, asysTransState ts, asysParmList flds,
            String procId, String rev, String instTable, String queueTable) {
        StringBuffer err = new StringBuffer();
        // The caller passes unprefixed names; prefixing here means every branch below can use the
        // names directly in FROM clauses.
        instTable = m_prefix + instTable;
        queueTable = m_prefix + queueTable;
        StringBuffer dynSel = new StringBuffer();
        // Each field name is preceded by a comma so the result can follow the fixed column list
        // directly. For example, fields Amount and Region give ",Amount,Region"; an empty list
        // gives "".
        for (int i = 0; i < flds.count(); i++) {
            asysParmNameValue nv = (asysParmNameValue) flds.get(i);
            dynSel.append(",");
            dynSel.append(nv.m_name);
        }
        if (m_dbType == 1 || m_dbType == 4) {
			// for SELECT DATA
            String sName = "sp_bpmGetPInst_" + procId + "_" + rev;
            StringBuffer sql = new StringBuffer();
            sql.append("create procedure ");
            sql.append(m_prefix + sName);
            sql.append(" @sElementId char(16) AS select ElementId,Descr,State,CreateMethod,CreateData,ResponseState,StartTime");
            sql.append(dynSel);
            sql.append(" from ");
            sql.append(instTable);
            sql.append(" where ElementId=@sElementId");
            if (!executeSql(dbcon, sql.toString(), err)) {
                setSPError(ts, procId, err);
                return false;
            }
            sName = "sp_bpmGetAInst_" + procId + "_" + rev;
            sql = new StringBuffer();
            sql.append("create procedure ");
            sql.append(m_prefix + sName);
            // State is qualified as b.State because both joined tables have a State column; the
            // instance table's State is the one selected by the PInst procedure.
            sql.append(" @sElementId char(16) AS select Descr,StartTime,ActInstId,ProcInstId,ActClassId,Handler,Priority,b.State,MasterState,CreateTime,ReadyTime,CompleteTime,ExitTime,ReserveId,ReserveTime,CheckHint from ");
            sql.append(instTable);
            sql.append(" a, ");
            sql.append(queueTable);
            sql.append(" b where a.ElementId=b.ProcInstId and ElementId=@sElementId");
            if (!executeSql(dbcon, sql.toString(), err)) {
                setSPError(ts, procId, err);
                return false;
            }
        } else if (m_dbType == 2 || m_dbType == 8) {
            String sName = "sp_bpmGetPInst_" + procId + "_" + rev;
            StringBuffer sql = new StringBuffer();
            sql.append("create or replace procedure ");
            sql.append(m_prefix + sName);
            sql.append("(sElementId char, RC1 IN OUT asys_TYPES.RETCUR) AS BEGIN open RC1 for select ElementId,Descr,State,CreateMethod,CreateData,ResponseState,StartTime");
            sql.append(dynSel);
            sql.append(" from ");
            sql.append(instTable);
            sql.append(" where ElementId=sElementId; END ");
            sql.append(sName);
            sql.append(";");
            if (!executeSql(dbcon, sql.toString(), err)) {
                setSPError(ts, procId, err);
                return false;
            }
            sName = "sp_bpmGetAInst_" + procId + "_" + rev;
            sql = new StringBuffer();
            sql.append("create or replace procedure ");
            sql.append(m_prefix + sName);
            sql.append("(sElementId char, RC1 IN OUT asys_TYPES.RETCUR) AS BEGIN open RC1 for select Descr,StartTime,ActInstId,ProcInstId,ActClassId,Handler,Priority,b.State,MasterState,CreateTime,ReadyTime,CompleteTime,ExitTime,ReserveId,ReserveTime,CheckHint from ");
            sql.append(instTable);
            sql.append(" a, ");
            sql.append(queueTable);
            sql.append(" b where a.ElementId=b.ProcInstId and ElementId=sElementId; END ");
            sql.append(sName);
            sql.append(";");
            if (!executeSql(dbcon, sql.toString(), err)) {
                setSPError(ts, procId, err);
                return false;
            }
        } else if (m_dbType == 3) {
			// create procedure returning a result set
            String sName = "sp_bpmGetPInst_" + procId + "_" + rev;
            StringBuffer sql = new StringBuffer();
            sql.append("create procedure ");
            sql.append(m_prefix + sName);
            // This form declares one returned result set and opens a cursor declared WITH RETURN,
            // so rows reach the caller without an output parameter.
            sql.append(" (IN sElementId char(16)) RESULT SETS 1 LANGUAGE SQL BEGIN ");
            sql.append(" DECLARE c1 CURSOR WITH RETURN FOR ");
            sql.append(" select ElementId,Descr,State,CreateMethod,CreateData,ResponseState,StartTime");
            sql.append(dynSel);
            sql.append(" from ");
            sql.append(instTable);
            sql.append(" where ElementId=sElementId; ");
            sql.append(" OPEN c1; ");
            sql.append(" END");
            if (!executeSql(dbcon, sql.toString(), err)) {
                setSPError(ts, procId, err);
                return false;
            }
            sName = "sp_bpmGetAInst_" + procId + "_" + rev;
            sql = new StringBuffer();
            sql.append("create procedure ");
            sql.append(m_prefix + sName);
            sql.append(" (IN sElementId char(16)) RESULT SETS 1 LANGUAGE SQL BEGIN ");
            sql.append(" DECLARE c1 CURSOR WITH RETURN FOR ");
            sql.append(" select Descr,StartTime,ActInstId,ProcInstId,ActClassId,Handler,Priority,b.State,MasterState,CreateTime,ReadyTime,CompleteTime,ExitTime,ReserveId,ReserveTime,CheckHint from ");
            sql.append(instTable);
            sql.append(" a, ");
            sql.append(queueTable);
            sql.append(" b where a.ElementId=b.ProcInstId and ElementId=sElementId; ");
            sql.append(" OPEN c1; ");
            sql.append(" END");
            if (!executeSql(dbcon, sql.toString(), err)) {
                setSPError(ts, procId, err);
                return false;
            }
        } else if (m_dbType == 5) {
			// create procedure
            String sName = "sp_bpmGetPInst_" + procId + "_" + rev;
            StringBuffer sql = new StringBuffer();
            sql.append("create procedure ");
            sql.append(m_prefix + sName);
            // This form selects directly in the procedure body, with no cursor parameter, and the
            // body ends with the unprefixed name.
            sql.append("(sElementId char) BEGIN select ElementId,Descr,State,CreateMethod,CreateData,ResponseState,StartTime");
            sql.append(dynSel);
            sql.append(" from ");
            sql.append(instTable);
            sql.append(" where ElementId=sElementId; END ");
            sql.append(sName);
            sql.append(";");
            if (!executeSql(dbcon, sql.toString(), err)) {
                setSPError(ts, procId, err);
                return false;
            }
            sName = "sp_bpmGetAInst_" + procId + "_" + rev;
            sql = new StringBuffer();
            sql.append("create procedure ");
            sql.append(m_prefix + sName);
            sql.append("(sElementId char) BEGIN select Descr,StartTime,ActInstId,ProcInstId,ActClassId,Handler,Priority,b.State,MasterState,CreateTime,ReadyTime,CompleteTime,ExitTime,ReserveId,ReserveTime,CheckHint from ");
            sql.append(instTable);
            sql.append(" a, ");
            sql.append(queueTable);
            sql.append(" b where a.ElementId=b.ProcInstId and ElementId=sElementId; END ");
            sql.append(sName);
            sql.append(";");
            if (!executeSql(dbcon, sql.toString(), err)) {
                setSPError(ts, procId, err);
                return false;
            }
        } else if (m_dbType == 6) {
            String sName = "sp_bpmGetPInst_" + procId + "_" + rev;
            StringBuffer sql = new StringBuffer();
            sql.append("create procedure ");
            sql.append(m_prefix + sName);
            sql.append("(sElementId char) AS BEGIN select ElementId,Descr,State,CreateMethod,CreateData,ResponseState,StartTime");
            sql.append(dynSel);
            sql.append(" from ");
            sql.append(instTable);
            sql.append(" where ElementId=sElementId; END ");
            sql.append(sName);
            sql.append(";");
            if (!executeSql(dbcon, sql.toString(), err)) {
                setSPError(ts, procId, err);
                return false;
            }
            sName = "sp_bpmGetAInst_" + procId + "_" + rev;
            sql = new StringBuffer();
            sql.append("create procedure ");
            sql.append(m_prefix + sName);
            sql.append("(sElementId char) AS BEGIN select Descr,StartTime,ActInstId,ProcInstId,ActClassId,Handler,Priority,b.State,MasterState,CreateTime,ReadyTime,CompleteTime,ExitTime,ReserveId,ReserveTime,CheckHint from ");
            sql.append(instTable);
            sql.append(" a, ");
            sql.append(queueTable);
            sql.append(" b where a.ElementId=b.ProcInstId and ElementId=sElementId; END ");
            sql.append(sName);
            sql.append(";");
            if (!executeSql(dbcon, sql.toString(), err)) {
                setSPError(ts, procId, err);
                return false;
            }
        } else if (m_dbType == 7) {
			// create function
            String sName = "sp_bpmGetPInst_" + procId + "_" + rev;
            StringBuffer sql = new StringBuffer();
            sql.append("create function ");
            sql.append(m_prefix + sName);
            // This form is a function that declares its returned columns up front and returns each
            // fetched row with RETURN ... WITH RESUME inside a FOREACH loop. The RETURNING list
            // and the INTO list each name seven values.
            sql.append("(sElementId char(16)) RETURNING CHAR(16) as ElementId,VARCHAR(64) as Descr,INT as State,INT as CreateMethod,VARCHAR(64) as CreateData,INT as ResponseState,DATETIME YEAR TO SECOND as StartTime;");
            sql.append(" DEFINE r1 CHAR(16); DEFINE r2 VARCHAR(64); DEFINE r3 INT; DEFINE r4 INT; DEFINE r5 VARCHAR(64); DEFINE r6 INT; DEFINE r7 DATETIME YEAR TO SECOND;");
            sql.append(" FOREACH cursor1 FOR select ElementId,Descr,State,CreateMethod,CreateData,ResponseState,StartTime");
            sql.append(dynSel);
            sql.append(" INTO r1,r2,r3,r4,r5,r6,r7 ");
            sql.append(" from ");
            sql.append(instTable);
            sql.append(" where ElementId=sElementId");
            sql.append(" RETURN r1,r2,r3,r4,r5,r6,r7 WITH RESUME;");
            sql.append(" END FOREACH;");
            sql.append(" END FUNCTION;");
            if (!executeSql(dbcon, sql.toString(), err)) {
                setSPError(ts, procId, err);
                return false;
            }
            sName = "sp_bpmGetAInst_" + procId + "_" + rev;
            sql = new StringBuffer();
            sql.append("create function ");
            sql.append(m_prefix + sName);
            sql.append("(sElementId char(16)) ");
            // The sixteen RETURNING types are listed in the same order as the select and the r1 to
            // r16 variables, so the three lists must be changed together.
            sql.append("RETURNING VARCHAR(64) as Descr, DATETIME YEAR TO SECOND as StartTime, CHAR(16) as ActInstId, ");
            sql.append("CHAR(16) as ProcInstId, CHAR(24) as ActClassId, CHAR(32) as Handler, SMALLINT as Priority, ");
            sql.append("INT as State, SMALLINT as MasterState, ");
            sql.append("DATETIME YEAR TO SECOND as CreateTime, DATETIME YEAR TO SECOND as ReadyTime, DATETIME YEAR TO SECOND as CompleteTime, DATETIME YEAR TO SECOND as ExitTime, ");
            sql.append("CHAR(32) as ReserveId, DATETIME YEAR TO SECOND as ReserveTime, INT as CheckHint; ");
            sql.append("DEFINE r1 VARCHAR(64); DEFINE r2 DATETIME YEAR TO SECOND; DEFINE r3 CHAR(16); DEFINE r4 CHAR(16); DEFINE r5 CHAR(24); DEFINE r6 CHAR(32); DEFINE r7 SMALLINT; ");
            sql.append("DEFINE r8 INT; DEFINE r9 SMALLINT; DEFINE r10 DATETIME YEAR TO SECOND; DEFINE r11 DATETIME YEAR TO SECOND; DEFINE r12 DATETIME YEAR TO SECOND; DEFINE r13 DATETIME YEAR TO SECOND; ");
            sql.append("DEFINE r14 CHAR(32); DEFINE r15 DATETIME YEAR TO SECOND; DEFINE r16 INT; ");
            sql.append("FOREACH cursor1 FOR ");
            sql.append("select Descr,StartTime,ActInstId,ProcInstId,ActClassId,Handler,Priority,b.State,MasterState,CreateTime,ReadyTime,CompleteTime,ExitTime,ReserveId,ReserveTime,CheckHint ");
            sql.append("INTO r1,r2,r3,r4,r5,r6,r7,r8,r9,r10,r11,r12,r13,r14,r15,r16 ");
            sql.append("from ");
            sql.append(instTable);
            sql.append(" a, ");
            sql.append(queueTable);
            sql.append(" b where a.ElementId=b.ProcInstId and ElementId=sElementId ");
            sql.append("RETURN r1,r2,r3,r4,r5,r6,r7,r8,r9,r10,r11,r12,r13,r14,r15,r16 WITH RESUME; ");
            sql.append("END FOREACH; END FUNCTION;");
            if (!executeSql(dbcon, sql.toString(), err)) {
                setSPError(ts, procId, err);
                return false;
            }
        } else if (m_dbType == 9) {
			// create procedure opening a cursor, called with a refcursor out parameter
            String sName = "sp_bpmGetPInst_" + procId + "_" + rev;
            StringBuffer sql = new StringBuffer();
            sql.append("create procedure ");
            sql.append(m_prefix + sName);
            // The cursor is handed back through the INOUT refcursor RC1, and the body is quoted
            // with $$ so its inner semicolons stay part of one statement.
            sql.append("(sElementId char, RC1 INOUT refcursor) AS $$ BEGIN open RC1 for select ElementId,Descr,State,CreateMethod,CreateData,ResponseState,StartTime");
            sql.append(dynSel);
            sql.append(" from ");
            sql.append(instTable);
            sql.append(" where ElementId=sElementId; END $$ LANGUAGE plpgsql");
            if (!executeSql(dbcon, sql.toString(), err)) {
                setSPError(ts, procId, err);
                return false;
            }
            sName = "sp_bpmGetAInst_" + procId + "_" + rev;
            sql = new StringBuffer();
            sql.append("create procedure ");
            sql.append(m_prefix + sName);
            sql.append("(sElementId char, RC1 INOUT refcursor) AS $$ BEGIN open RC1 for select Descr,StartTime,ActInstId,ProcInstId,ActClassId,Handler,Priority,b.State,MasterState,CreateTime,ReadyTime,CompleteTime,ExitTime,ReserveId,ReserveTime,CheckHint from ");
            sql.append(instTable);
            sql.append(" a, ");
            sql.append(queueTable);
            sql.append(" b where a.ElementId=b.ProcInstId and ElementId=sElementId; END $$ LANGUAGE plpgsql");
            if (!executeSql(dbcon, sql.toString(), err)) {
                setSPError(ts, procId, err);
                return false;
            }
        }

        return true;
    }

    /**
     * Common failure path for every procedure statement: reason 6965 with the process id and JDBC
     * text, m_state 8, and a rollback of all pools.
     */
    private void setSPError(asysTransState ts, String procId, StringBuffer err) {
        ts.m_resRcode = 3;
        ts.m_resReason = 6965;
        ts.m_resDefMsg = "Error creating stored procedure for process %1 (%2).";
        ts.m_resIns1 = procId;
        ts.m_resIns2 = err.toString();
        ts.m_state = 8;
        ts.setAllPoolRollback();
    }

    /**
     * Creates five indexes: ActInstId, ProcInstId and (ActInstId, ProcInstId) on the queue table,
     * and ProcInstId on each of the history and exception tables. Code 9 matches no branch, so it
     * creates none and returns true. It returns false after setIdxError at the first failing
     * statement.
     */
    private boolean createInstIndexes(Connection dbcon, asysTransState ts, String procId, String rev,
            String queueTable, String histTable, String exptTable) {
        StringBuffer err = new StringBuffer();
		// make indexes
        if (m_dbType == 1 || m_dbType == 4) {
            // For codes 1 and 4 the index name starts with bpm_ and has no m_prefix. For example,
            // procid "ORD" with rev "2" gives bpm_ORD_2_qainst.
            String sName = "bpm_" + procId + "_" + rev + "_qainst";
            StringBuffer sql = new StringBuffer();
            sql.append("create index ");
            sql.append(sName);
            sql.append(" on ");
            sql.append(m_prefix + queueTable);
            sql.append("(ActInstId) ON ASYSINDEX");
            if (!executeSql(dbcon, sql.toString(), err)) {
                setIdxError(ts, procId, err);
                return false;
            }
            sName = "bpm_" + procId + "_" + rev + "_qpinst";
            sql = new StringBuffer();
            sql.append("create index ");
            sql.append(sName);
            sql.append(" on ");
            sql.append(m_prefix + queueTable);
            sql.append("(ProcInstId) ON ASYSINDEX");
            if (!executeSql(dbcon, sql.toString(), err)) {
                setIdxError(ts, procId, err);
                return false;
            }
            sName = "bpm_" + procId + "_" + rev + "_qpainst";
            sql = new StringBuffer();
            sql.append("create index ");
            sql.append(sName);
            sql.append(" on ");
            sql.append(m_prefix + queueTable);
            sql.append("(ActInstId, ProcInstId) ON ASYSINDEX");
            if (!executeSql(dbcon, sql.toString(), err)) {
                setIdxError(ts, procId, err);
                return false;
            }
            sName = "bpm_" + procId + "_" + rev + "_hpinst";
            sql = new StringBuffer();
            sql.append("create index ");
            sql.append(sName);
            sql.append(" on ");
            sql.append(m_prefix + histTable);
            sql.append("(ProcInstId) ON ASYSINDEX");
            if (!executeSql(dbcon, sql.toString(), err)) {
                setIdxError(ts, procId, err);
                return false;
            }
            sName = "bpm_" + procId + "_" + rev + "_epinst";
            sql = new StringBuffer();
            sql.append("create index ");
            sql.append(sName);
            sql.append(" on ");
            sql.append(m_prefix + exptTable);
            sql.append("(ProcInstId) ON ASYSINDEX");
            if (!executeSql(dbcon, sql.toString(), err)) {
                setIdxError(ts, procId, err);
                return false;
            }
        } else if (m_dbType == 3 || m_dbType == 5) {
            // Codes 3 and 5 use shorter names without the bpm_ prefix or m_prefix, for example
            // ORD_2_qa, and add no storage clause.
            String sName = procId + "_" + rev + "_qa";
            StringBuffer sql = new StringBuffer();
            sql.append("create index ");
            sql.append(sName);
            sql.append(" on ");
            sql.append(m_prefix + queueTable);
            sql.append("(ActInstId)");
            if (!executeSql(dbcon, sql.toString(), err)) {
                setIdxError(ts, procId, err);
                return false;
            }
            sName = procId + "_" + rev + "_qp";
            sql = new StringBuffer();
            sql.append("create index ");
            sql.append(sName);
            sql.append(" on ");
            sql.append(m_prefix + queueTable);
            sql.append("(ProcInstId)");
            if (!executeSql(dbcon, sql.toString(), err)) {
                setIdxError(ts, procId, err);
                return false;
            }
            sName = procId + "_" + rev + "_qpp";
            sql = new StringBuffer();
            sql.append("create index ");
            sql.append(sName);
            sql.append(" on ");
            sql.append(m_prefix + queueTable);
            sql.append("(ActInstId, ProcInstId)");
            if (!executeSql(dbcon, sql.toString(), err)) {
                setIdxError(ts, procId, err);
                return false;
            }
            sName = procId + "_" + rev + "_hp";
            sql = new StringBuffer();
            sql.append("create index ");
            sql.append(sName);
            sql.append(" on ");
            sql.append(m_prefix + histTable);
            sql.append("(ProcInstId)");
            if (!executeSql(dbcon, sql.toString(), err)) {
                setIdxError(ts, procId, err);
                return false;
            }
            sName = procId + "_" + rev + "_ep";
            sql = new StringBuffer();
            sql.append("create index ");
            sql.append(sName);
            sql.append(" on ");
            sql.append(m_prefix + exptTable);
            sql.append("(ProcInstId)");
            if (!executeSql(dbcon, sql.toString(), err)) {
                setIdxError(ts, procId, err);
                return false;
            }
        } else if (m_dbType == 2 || m_dbType == 6 || m_dbType == 7 || m_dbType == 8) {
            // Only this branch prefixes the index name with m_prefix as well as the table name.
            String sName = "bpm_" + procId + "_" + rev + "_qainst";
            StringBuffer sql = new StringBuffer();
            sql.append("create index ");
            sql.append(m_prefix + sName);
            sql.append(" on ");
            sql.append(m_prefix + queueTable);
            sql.append("(ActInstId) ");
            // Code 7 places the index with IN ASYSINDEX, while codes 2, 6 and 8 use TABLESPACE
            // ASYSINDEX.
            if (m_dbType == 7) {
                sql.append("IN ASYSINDEX");
            } else {
                sql.append("TABLESPACE ASYSINDEX");
            }
            if (!executeSql(dbcon, sql.toString(), err)) {
                setIdxError(ts, procId, err);
                return false;
            }
            sName = "bpm_" + procId + "_" + rev + "_qpinst";
            sql = new StringBuffer();
            sql.append("create index ");
            sql.append(m_prefix + sName);
            sql.append(" on ");
            sql.append(m_prefix + queueTable);
            sql.append("(ProcInstId) ");
            if (m_dbType == 7) {
                sql.append("IN ASYSINDEX");
            } else {
                sql.append("TABLESPACE ASYSINDEX");
            }
            if (!executeSql(dbcon, sql.toString(), err)) {
                setIdxError(ts, procId, err);
                return false;
            }
            sName = "bpm_" + procId + "_" + rev + "_qpainst";
            sql = new StringBuffer();
            sql.append("create index ");
            sql.append(m_prefix + sName);
            sql.append(" on ");
            sql.append(m_prefix + queueTable);
            sql.append("(ActInstId, ProcInstId) ");
            if (m_dbType == 7) {
                sql.append("IN ASYSINDEX");
            } else {
                sql.append("TABLESPACE ASYSINDEX");
            }
            if (!executeSql(dbcon, sql.toString(), err)) {
                setIdxError(ts, procId, err);
                return false;
            }
            sName = "bpm_" + procId + "_" + rev + "_hpinst";
            sql = new StringBuffer();
            sql.append("create index ");
            sql.append(m_prefix + sName);
            sql.append(" on ");
            sql.append(m_prefix + histTable);
            sql.append("(ProcInstId) ");
            if (m_dbType == 7) {
                sql.append("IN ASYSINDEX");
            } else {
                sql.append("TABLESPACE ASYSINDEX");
            }
            if (!executeSql(dbcon, sql.toString(), err)) {
                setIdxError(ts, procId, err);
                return false;
            }
            sName = "bpm_" + procId + "_" + rev + "_epinst";
            sql = new StringBuffer();
            sql.append("create index ");
            sql.append(m_prefix + sName);
            sql.append(" on ");
            sql.append(m_prefix + exptTable);
            sql.append("(ProcInstId) ");
            if (m_dbType == 7) {
                sql.append("IN ASYSINDEX");
            } else {
                sql.append("TABLESPACE ASYSINDEX");
            }
            if (!executeSql(dbcon, sql.toString(), err)) {
                setIdxError(ts, procId, err);
                return false;
            }
        }

        return true;
    }

    /**
     * Common failure path for index creation, with reason 6966; otherwise it has the same effects
     * as setSPError.
     */
    private void setIdxError(asysTransState ts, String procId, StringBuffer err) {
        ts.m_resRcode = 3;
        ts.m_resReason = 6966;
        ts.m_resDefMsg = "Error creating database index for process %1 (%2).";
        ts.m_resIns1 = procId;
        ts.m_resIns2 = err.toString();
        ts.m_state = 8;
        ts.setAllPoolRollback();
    }

    /**
     * Reports whether any of the four per-revision tables already exists by running a probe query
     * against each one in turn. It stops at the first table that answers. The answer is written as
     * found "1" or "0" into the request's own parameter hashtable, which is then returned as
     * m_resParm. No error code is ever set and nothing is committed.
     */
    public void handleCheckInstTables(Object con, asysTransState ts) {
        Connection dbcon = (Connection) con;
        asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
        String instTable = p.getValue("insttable");

		// Check whether any of the instance tables already exists
        boolean oneExists = false;

        // The table name fills %d after m_prefix. The filter on '0' keeps the probe cheap; whether
        // any row matches is irrelevant to the result.
        asysSqlUtils su = new asysSqlUtils("select ElementId from " + m_prefix + "%d where ElementId='0'");
        su.setParms(instTable);
        if (checkTableExists(dbcon, su)) {
            oneExists = true;
        }
        if (!oneExists) {
            // The _act, _hist and _expt probes select ProcInstId, a column those three tables
            // share, while the instance table probe uses ElementId.
            su = new asysSqlUtils("select ProcInstId from " + m_prefix + "%d where ProcInstId='0'");
            su.setParms(instTable + "_act");
            if (checkTableExists(dbcon, su)) {
                oneExists = true;
            }
        }
        if (!oneExists) {
            su = new asysSqlUtils("select ProcInstId from " + m_prefix + "%d where ProcInstId='0'");
            su.setParms(instTable + "_hist");
            if (checkTableExists(dbcon, su)) {
                oneExists = true;
            }
        }
        if (!oneExists) {
            su = new asysSqlUtils("select ProcInstId from " + m_prefix + "%d where ProcInstId='0'");
            su.setParms(instTable + "_expt");
            if (checkTableExists(dbcon, su)) {
                oneExists = true;
            }
        }

        if (oneExists) {
            p.setValue("found", "1");
        } else {
            p.setValue("found", "0");
        }

        ts.m_resParm = p;
        ts.m_state = 8;
    }

    /**
     * Returns true whenever the query executes, whether or not it returns rows, since the result
     * of rs.next is not used. Any SQLException returns false, so a query that fails for any reason
     * counts as an absent table.
     */
    private boolean checkTableExists(Connection dbcon, asysSqlUtils su) {
        Statement s = null;
        ResultSet rs = null;
        try {
            s = dbcon.createStatement();
            rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
            if (rs.next()) {
            }
            rs.close();
            s.close();
            return true;
        } catch (SQLException se) {
            // rs or s can still be null here if createStatement or executeQuery threw; the
            // resulting NullPointerException is swallowed by the surrounding catch.
            try {
                rs.close();
            } catch (Exception e) {
            }
            try {
                s.close();
            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * Deletes every revision-table row for the process id, across all revisions at once. Zero
     * matching rows still counts as success. On failure it reuses reason 6961 and its
     * revision-status message, then requests rollback on all pools.
     */
    public void handleDeleteRevisionRecs(Object con, asysTransState ts, String pool) {
        StringBuffer err = new StringBuffer();
        Connection dbcon = (Connection) con;
        asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
        String procId = p.getValue("procid");
        String revTable = p.getValue("revtable");

        asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "%d where ProcId=%s");
        su.setParms(revTable, procId);
        String ssql = su.buildSql(m_isUnicode, m_dbType);
        if (!executeSql(dbcon, ssql, err)) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6961;
            ts.m_resDefMsg = "Error updating revision status table for process %1 (%2).";
            ts.m_resIns1 = procId;
            ts.m_resIns2 = err.toString();
            ts.m_state = 8;
            ts.setAllPoolRollback();
            return;
        }
        ts.setPoolCommit(pool);
        ts.m_state = 8;
        return;
    }

    /**
     * Copies the first matching revision row into the request's parameter hashtable under
     * insttable, acttable, histtable, expttable and status, then returns that hashtable. If no row
     * matches, the hashtable comes back without those values and no error code is set. A
     * SQLException sets reason 6962.
     */
    public void handleGetInstRecord(Object con, asysTransState ts, String pool) {
        StringBuffer err = new StringBuffer();
        Connection dbcon = (Connection) con;
        asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
        String procId = p.getValue("procid");
        String rev = p.getValue("rev");
        String revTable = p.getValue("revtable");
        try {
            Statement s = dbcon.createStatement();
            // The select column order fixes the getString indexes 1 to 5 used below.
            asysSqlUtils su = new asysSqlUtils("select InstTable, ActTable, HistTable, ExptTable, Status from " + m_prefix
                    + "%d where ProcId=%s and Revision=%s");
            su.setParms(revTable, procId, rev);
            ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
            if (rs.next()) {
                p.setValue("insttable", rs.getString(1).trim());
                p.setValue("acttable", rs.getString(2).trim());
                p.setValue("histtable", rs.getString(3).trim());
                p.setValue("expttable", rs.getString(4).trim());
                p.setValue("status", rs.getString(5).trim());
            }
            rs.close();
            s.close();
            ts.m_resParm = p;
            ts.m_state = 8;
        } catch (SQLException se) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6962;
            ts.m_resDefMsg = "Error accessing revision status table for process %1 (%2).";
            ts.m_resIns1 = procId;
            ts.m_resIns2 = "JDBC Error : " + se.getMessage();
            ts.m_state = 8;
        }
    }

    /**
     * Returns every revision of a process as a list of two-entry vectors, [Revision, Status],
     * ordered by Revision. A process with no revisions yields an empty list rather than an error.
     * A SQLException sets reason 6962.
     */
    public void handleGetInstRevStatus(Object con, asysTransState ts, String pool) {
        StringBuffer err = new StringBuffer();
        Connection dbcon = (Connection) con;
        asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
        String procId = p.getValue("procid");
        String revTable = p.getValue("revtable");
        try {
            Statement s = dbcon.createStatement();
            asysSqlUtils su = new asysSqlUtils("select Revision, Status from " + m_prefix
                    + "%d where ProcId=%s order by Revision");
            su.setParms(revTable, procId);
            ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
            asysParmList l = new asysParmList();
            while (rs.next()) {
                asysParmVector row = new asysParmVector();
                row.setValues(rs.getString(1).trim(), rs.getString(2).trim());
                l.add(row);
            }
            rs.close();
            s.close();
            ts.m_resData = l;
            ts.m_state = 8;
        } catch (SQLException se) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6962;
            ts.m_resDefMsg = "Error accessing revision status table for process %1 (%2).";
            ts.m_resIns1 = procId;
            ts.m_resIns2 = "JDBC Error : " + se.getMessage();
            ts.m_state = 8;
        }
    }

    /**
     * Sets the numeric Status of one process revision. A missing revision updates nothing but is
     * still treated as success and commits. A JDBC failure sets reason 6962 without requesting
     * rollback.
     */
    public void handleUpdInstRecord(Object con, asysTransState ts, String pool) {
        Connection dbcon = (Connection) con;
        asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
        String procId = p.getValue("procid");
        String rev = p.getValue("rev");
        String status = p.getValue("status");
        String revTable = p.getValue("revtable");
        StringBuffer err = new StringBuffer();
        // Placeholder order is table (%d), status (%d), procid, rev, matching the setParms call
        // below.
        asysSqlUtils su = new asysSqlUtils("update " + m_prefix + "%d set Status=%d where ProcId=%s and Revision=%s");
        su.setParms(revTable, status, procId, rev);
        String sql = su.buildSql(m_isUnicode, m_dbType);
        boolean ret = executeSql((Connection) con, sql, err);
        if (!ret) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6962;
            ts.m_resDefMsg = "Error accessing revision status table for process %1 (%2).";
            ts.m_resIns1 = procId;
            ts.m_resIns2 = err.toString();
        } else {
            ts.setPoolCommit(pool);
        }
        ts.m_state = 8;
        return;
    }

    /**
     * Creates the subprocess link table and its queue table. The return value of each create is
     * ignored, so a failure leaves no result code in ts. The pool is still marked for commit and
     * m_state set to 8.
     */
    public void handleCreateSubprocTable(Object con, asysTransState ts, String pool) {
        StringBuffer err = new StringBuffer();
        Connection dbcon = (Connection) con;
        asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
        String table = p.getValue("table");
        String qtable = p.getValue("qtable");

		// create link table
        StringBuffer sql = new StringBuffer();
        sql.append("create table ");
        sql.append(m_prefix + table);
        // Unlike the instance-table DDL, codes 5 and 7 share the Unicode column choice with 1 and
        // 4 here, and differ only in the storage clause chosen just below.
        if (m_dbType == 1 || m_dbType == 4 || m_dbType == 5 || m_dbType == 7) {
            if (m_isUnicode) {
                sql.append(" (ParentProcInstId char(16), ParentActInstId char(16), ParentDefId nchar(16), ParentDefRev char(16), ChildProcInstId char(16), ChildDefId nchar(16), ChildRev char(16), LinkStatus smallint)");
            } else {
                sql.append(" (ParentProcInstId char(16), ParentActInstId char(16), ParentDefId char(16), ParentDefRev char(16), ChildProcInstId char(16), ChildDefId char(16), ChildRev char(16), LinkStatus smallint)");
            }
            if (m_dbType == 1 || m_dbType == 4) {
                sql.append(" ON ASYSINDEX");
            } else if (m_dbType == 5) {
                sql.append(" ENGINE = InnoDB");
            } else if (m_dbType == 7) {
                sql.append(" IN ASYSINDEX");
            }
        } else if (m_dbType == 2 || m_dbType == 6 || m_dbType == 8) {
            sql.append(" (ParentProcInstId char(16), ParentActInstId char(16), ParentDefId char(16), ParentDefRev char(16), ChildProcInstId char(16), ChildDefId char(16), ChildRev char(16), LinkStatus smallint)");
            sql.append(" TABLESPACE ASYSINDEX");
        } else if (m_dbType == 3) {
            sql.append(" (ParentProcInstId char(16), ParentActInstId char(16), ParentDefId char(16), ParentDefRev char(16), ChildProcInstId char(16), ChildDefId char(16), ChildRev char(16), LinkStatus smallint)");
            sql.append(" IN ASYSINDEX");
        } else if (m_dbType == 9) {
            sql.append(" (ParentProcInstId char(16), ParentActInstId char(16), ParentDefId char(16), ParentDefRev char(16), ChildProcInstId char(16), ChildDefId char(16), ChildRev char(16), LinkStatus smallint)");
        }
        executeSql(dbcon, sql.toString(), err);

		// create queue table
        sql = new StringBuffer();
        sql.append("create table ");
        sql.append(m_prefix + qtable);
        // Uses the same dialect grouping as the link table, so both tables get matching text types
        // and storage clauses.
        if (m_dbType == 1 || m_dbType == 4 || m_dbType == 5 || m_dbType == 7) {
            if (m_isUnicode) {
                sql.append(" (ParentProcInstId char(16), ParentActInstId char(16), Field nchar(32), NewVal nvarchar(255))");
            } else {
                sql.append(" (ParentProcInstId char(16), ParentActInstId char(16), Field char(32), NewVal varchar(255))");
            }
            if (m_dbType == 1 || m_dbType == 4) {
                sql.append(" ON ASYSINDEX");
            } else if (m_dbType == 5) {
                sql.append(" ENGINE = InnoDB");
            } else if (m_dbType == 7) {
                sql.append(" IN ASYSINDEX");
            }
        } else if (m_dbType == 2 || m_dbType == 6 || m_dbType == 8) {
            sql.append(" (ParentProcInstId char(16), ParentActInstId char(16), Field char(32), NewVal varchar2(255))");
            sql.append(" TABLESPACE ASYSINDEX");
        } else if (m_dbType == 3) {
            sql.append(" (ParentProcInstId char(16), ParentActInstId char(16), Field char(32), NewVal varchar(255))");
            sql.append(" IN ASYSINDEX");
        } else if (m_dbType == 9) {
            sql.append(" (ParentProcInstId char(16), ParentActInstId char(16), Field char(32), NewVal varchar(255))");
        }
        executeSql(dbcon, sql.toString(), err);

        ts.setPoolCommit(pool);
        ts.m_state = 8;
    }

    /**
     * Runs one non-query statement and discards its update count, so callers see only success or
     * failure. On SQLException it appends "JDBC error :: " and the message to err, then returns
     * false. Text is appended, not replaced, so a buffer reused across calls collects every
     * failure message.
     */
    private boolean executeSql(Connection con, String sql, StringBuffer err) {
        try {
            Statement s = con.createStatement();
            s.executeUpdate(sql);
            s.close();
            return true;
        } catch (SQLException se) {
            err.append("JDBC error :: " + se.getMessage());
        }
        return false;
    }
}
