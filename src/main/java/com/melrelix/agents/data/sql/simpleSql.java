/*
 * Runs SQL text carried in a transaction's parameter table against one configured connection pool,
 * choosing a select, a single update, a list of updates or a database-info query from the
 * sub-command. Each handler first asks the transaction for a connection from m_dbPool; if none is
 * available it sets state 1 and returns, and handleTrans then stores the pool name in m_needPool
 * so the transaction can wait for a connection. On success a handler fills the result fields and
 * sets state 8; the select and update handlers also mark the pool for commit. On a JDBC error it
 * sets return code 3, a reason number and a message insert, and also sets state 8. Select and
 * update counts are kept in m_stats and reported through handleStatus.
 */
package com.melrelix.agents.data.sql;

import com.melrelix.agents.asysListMngr;
import com.melrelix.agents.data.asysAgentDbEngine;
import com.melrelix.agents.data.asysAgentDbKernal;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysListSpool;
import com.melrelix.util.asysPlainCounter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Hashtable;

public class simpleSql extends asysAgentDbEngine {

	// Defaults
	private String m_dbPool = "master";
	/**
	 * Read from the kernel for m_dbPool in setKernal and reported as "1" or "0" by handleDbInfo.
	 */
	private boolean m_isUnicode;
	private int m_dbType;
    /**
     * Row cap used when a select request has an empty "max"; a MAXROW engine attribute replaces
     * it.
     */
    private int m_maxrow = 20000;

    // Counters
    private asysPlainCounter m_stats = new asysPlainCounter();

	public simpleSql() {
	}


	// Handle config for this engine
	public void startParms(String name,Hashtable attrs) {

		// Only the ENGINE element carries settings, but the counters below are registered whatever
		// the element name.
		if (name.equals("ENGINE")) {
			String pool = (String)attrs.get("DBPOOL");
			if (pool != null) {
				if (pool.length()>0)
					m_dbPool = pool;

			}

			String maxrow = (String)attrs.get("MAXROW");
			if (maxrow != null) {
				if (maxrow.length() >0) {
					try {
						// A MAXROW that is not a number is ignored, so the previous cap stays.
						m_maxrow = Integer.parseInt(maxrow);
					} catch (Exception e) {
					}
				}
			}
		}

		m_stats.update("SQL Selects",0);
		m_stats.update("SQL Inserts/Updates",0);

	}

	// Install core
	public void setKernal(asysAgentDbKernal k) {
		super.setKernal(k);
		// Both lookups use m_dbPool, so they match the configured pool only if startParms has
		// already set DBPOOL.
		m_isUnicode = m_kernal.isUnicodeConnect(m_dbPool);
		m_dbType = m_kernal.getDbType(m_dbPool);
	}

	// Handle transaction processing
	public void handleTrans(asysTransState ts) {
		// Every sub-command expects the transaction parameter to be a hashtable; a list of updates
		// comes separately in m_trans.m_data.
		asysParmHashtable p = (asysParmHashtable)ts.m_parm;
		if (p.m_subCmd == asysCmnd.PLAINSQL_SELECT)
			handleSelect(ts,p,m_kernal.m_listMngr);
		else if (p.m_subCmd == asysCmnd.PLAINSQL_UPDATE)
			handleUpdate(ts,p);
		else if (p.m_subCmd == asysCmnd.PLAINSQL_UPDATES)
			handleUpdates(ts,p,(asysParmList)ts.m_trans.m_data);
		else if (p.m_subCmd == asysCmnd.PLAINSQL_DBINFO) {
			handleDbInfo(ts, p);
		} else
			defaultHandler(ts);

		// waiting for a database connection
		if (ts.m_state == 1)
			ts.m_db.m_needPool = m_dbPool;

	}

	// Handle status/admin calls
	public asysParmBase handleStatus(asysParmBase priv) {
		asysParmNameValue in = (asysParmNameValue)priv;
		// Only "oppage", "counters" and "config" are answered; any other name gives null.
		if (in.m_name.equals("oppage"))
            return new asysParmNameValue("/servlet/asyservlets.asysOperDataNative","");
		else if (in.m_name.equals("counters")) {
            asysParmList l = new asysParmList();
            m_stats.makeList(l);
            return l;
        } else if (in.m_name.equals("config")) {
            asysParmList l = new asysParmList();
            asysParmNameValue row = new asysParmNameValue("Access to Database",m_dbPool);
            l.add(row);
            return l;
        } else
			return null;
	}


	private void handleSelect(asysTransState ts, asysParmHashtable p, asysListMngr lMngr) {

		// A null connection means none is free yet; state 1 makes handleTrans request m_dbPool,
		// and nothing is counted or run.
		Connection con = (Connection)ts.m_db.getCon(m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			return;
		}
        m_stats.update("SQL Selects",1);
		String sql = p.getValue("sql");

        String islist = p.getValue("islist");

        // With the default cap, "" gives a 20000-row limit, "50" gives 50, and "0" calls no
        // setMaxRows, so the statement keeps its driver default.
        String max = p.getValue("max");
        int maxrow = m_maxrow;
        boolean maxexist = false;
        if (max.length() > 0) {
            if (!max.equalsIgnoreCase("0")) {
                maxexist = true;
                maxrow = Integer.parseInt(max);
            }
        }

		PreparedStatement s = null;
		ResultSet rs = null;

		try {
			s = con.prepareStatement (sql);
			m_log.debug(5,"[" + ts.m_trans.m_srcMach + "]simpleSql Query = %1 , maxrow = %2",sql,Integer.toString(maxrow));
            // True for an empty "max" (engine cap) or a nonzero one (request cap); false only for
            // "0".
            if (maxexist || max.length() == 0)
                s.setMaxRows(maxrow);
			rs = s.executeQuery();

			ResultSetMetaData meta = rs.getMetaData();

			// The return datatype
			asysParmResult res = new asysParmResult();
			asysParmVector colList = res.getColumnList();
			asysParmVector colClass = res.getColumnClass();

            // Sum of the display sizes of all columns, e.g. widths 10 and 30 give 40; it sizes the
            // spool list and is returned as "rowsize".
            int maxrowsize=0;
			// JDBC numbers columns from 1, hence i+1 here and in the row loop.
			for (int i=0;i<meta.getColumnCount();i++) {
				colList.add(meta.getColumnLabel(i+1));
				colClass.add("");
                maxrowsize += meta.getColumnDisplaySize(i+1);
            }

            // Check if this is to be spooled to a list file
            // Setup for return
            asysParmHashtable pRet = new asysParmHashtable();
            pRet.setValue("rowsize",Integer.toString(maxrowsize));
            pRet.setValue("sql",sql);
            pRet.setValue("max",max);
            asysListSpool spool = null;
            // "0" keeps rows in memory in res; any other value spools every row to a list created
            // by lMngr and returns its id.
            if (islist.equals("0"))
                pRet.setValue("listid","");
            else {
                spool = lMngr.createList(maxrowsize,"");
                pRet.setValue("listid",spool.m_listId);
                spool.setColInfo(colList,colClass);
            }
            // The return table is attached before rows are read, so the spool-error path still
            // returns sql, max and listid.
            pRet.m_subCmd = p.m_subCmd;
            ts.m_resParm = pRet;

            int totalRecs = 0;

			while (rs.next()) {
                totalRecs++;

				asysParmVector row = new asysParmVector();
                row.setValues("","");
				for (int i=0;i<meta.getColumnCount();i++) {
					// Null columns become "" and others are trimmed, so a null and a blank value
					// come back the same.
					String val = rs.getString(i+1);
					if (val != null)
						val = val.trim();
					else
						val = "";
					row.add(val);
				}
                if (spool != null) {
                    // On a spool failure the list is finished and closed, the result set and
                    // statement are closed, and no commit is set for the pool.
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
                } else
                    res.add(row);

			}

			rs.close();
			s.close();

            // Counts every row read, whether spooled or kept in res.
            pRet.setValue("totalrecs",Integer.toString(totalRecs));
			ts.m_resData = res;
			ts.setPoolCommit(m_dbPool);

			ts.m_state = 8;

            // Marks the end of the spooled list only after the whole result set was read.
            if (spool != null)
                spool.setLastRow();


		} catch (SQLException se) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6726;
			ts.m_resDefMsg = "An error occurred in a dynamic SELECT statement (%1).";
			// The insert carries both the driver message and the SQL text.
			ts.m_resIns1 = "JDBC Error : " + se.getMessage() + ", (" + sql + ")";
			ts.m_state = 8;
			// rs can still be null if prepare or execute failed; the catch absorbs the resulting
			// exception so the statement close is still tried.
			try {rs.close();}catch (Exception e){}
			try {s.close();} catch (Exception e) {}
			return;
		}

	}

	private void handleUpdate(asysTransState ts, asysParmHashtable p) {

		Connection con = (Connection)ts.m_db.getCon(m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			return;
		}
        m_stats.update("SQL Inserts/Updates",1);
		String sql = p.getValue("sql");

		PreparedStatement s = null;

		try {
			m_log.debug(5,"simpleSql Query = %1 , values = %2",sql,"");
			s = con.prepareStatement (sql);
			int rowsAffected = s.executeUpdate();
			s.close();
			// The affected-row count is written back into the request table p.
			p.setValue("rowsaffected",Integer.toString(rowsAffected));
			ts.setPoolCommit(m_dbPool);
			ts.m_state = 8;
		} catch (SQLException se) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6727;
			ts.m_resDefMsg = "An error occurred in a dynamic INSERT or UPDATE statement (%1).";
			ts.m_resIns1 = "JDBC Error : " + se.getMessage();
			ts.m_state = 8;
			try {s.close();} catch (Exception e) {}
			return;
		}

	}

    /**
     * Each list entry's name is an SQL statement and its value is overwritten with that
     * statement's affected-row count; all run on one connection and the counter rises once per
     * call.
     */
    private void handleUpdates(asysTransState ts, asysParmHashtable p, asysParmList l) {

		Connection con = (Connection)ts.m_db.getCon(m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			return;
		}
        m_stats.update("SQL Inserts/Updates",1);
        int i=0;
        // i advances only after a statement succeeds; any failure returns, so the loop never
        // repeats a statement.
        while (i<l.count()) {
    		asysParmNameValue nsql = (asysParmNameValue)l.get(i);
    		String sql = nsql.m_name;

    		PreparedStatement s = null;

    		try {
    			m_log.debug(5,"simpleSql Query = %1 , values = %2",sql,"");
    			s = con.prepareStatement (sql);
    			int rowsAffected = s.executeUpdate();
    			s.close();
    			nsql.m_value = Integer.toString(rowsAffected);
                i++;
    		} catch (SQLException se) {
    			ts.m_resRcode = 3;
    			ts.m_resReason = 6727;
    			ts.m_resDefMsg = "An error occurred in a dynamic INSERT or UPDATE statement (%1).";
    			ts.m_resIns1 = "JDBC Error : " + se.getMessage();
    			ts.m_state = 8;
                // Marks every pool for rollback and sets no commit, so statements already run in
                // this call are not committed here.
                ts.setAllPoolRollback();
    			try {s.close();} catch (Exception e) {}
    			return;
    		}
        }

		// The returned list is the input list with values now holding row counts.
		ts.m_resData = l;
		ts.setPoolCommit(m_dbPool);
		ts.m_state = 8;

	}

	private void handleDbInfo(asysTransState ts, asysParmHashtable p) {

		Connection con = (Connection)ts.m_db.getCon(m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			return;
		}

		try {

            // Only the product name needs a live call; dbtype and the unicode flag are the values
            // cached by setKernal.
            p.setValue("product",con.getMetaData().getDatabaseProductName());
			p.setValue("dbtype",Integer.toString(m_dbType));

			String isUnicode = "0";
			if (m_isUnicode) isUnicode = "1";
			p.setValue("isunicode",isUnicode);

			ts.m_resParm = p;

		} catch (SQLException se) {
			ts.m_resRcode = 3;
			// A metadata failure reuses the SELECT reason and message.
			ts.m_resReason = 6726;
			ts.m_resDefMsg = "An error occurred in a dynamic SELECT statement (%1).";
			ts.m_resIns1 = "JDBC Error : " + se.getMessage();
		}

		// Reached on success and on error, so the transaction always ends here once a connection
		// was available.
		ts.m_state = 8;

	}

}
