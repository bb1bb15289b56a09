package com.melrelix.apis.misc;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.apis.data.asysDataResult;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysTransact;

import java.util.Vector;

/**
 * Executes a request against the SimpleSql Gateway.
 * 
 * <p>
 * asysSimpleSql provides the ability to execute SQL queries and updates
 * through the SimpleSql Gateway.
 * </p>
 * 
 * <p>
 * In some cases, you may need to perform multiple updates at the same
 * time. To do this, you must add each desired SQL update using the
 * following APIs:
 * 	<ul>
 * 	<li>{@link #addUpdate(String) addUpdate(String)} - Use this if you have
 * 	no variables in your SQL statement.</li>
 * 	<li>{@link #addUpdate(String, String[]) addUpdate(String, String[])} -
 * 	Use this if you have variables. Variables are characters ('?') that
 * 	represent specific values you need to fill in later. The values of
 * 	your variables should be sent in as an array of strings in the
 * 	second parameter of this function.</li>
 * 	</ul>
 * </p>
 * 
 * <p>
 * Once you have filled in all your SQL statements, you must send the entire
 * transaction at once by calling
 * {@link #executeMultiUpdates(String) executeMultiUpdates(String)}.
 * Afterwards {@link #getMultiRowsAffected() getMultiRowsAffected()} returns
 * an array of integers. Each integer represents the number of rows affected.
 * </p>
 *
 */
public class asysSimpleSql extends asysApiBase {

	// The current operation.
	private int m_op;

	// The collection of updates.
	private Vector m_updates = new Vector();

	// The collection of variables.
	private Vector m_vars = new Vector();

	// The result object after retrieving data.
	private asysDataResult m_result = null;

	// Rows affected from single SQL update.
	private int m_rowsAffected = 0;

	// Rows affected from multiple updates.
	private int m_multiRowsAffected[] = null;

	// The engine ID for the next action.
	private String m_engineId = "";

	// The database type.
	public String m_dbType = "";

	// Is this UNICODE?
	public String m_isUnicode = "";

	// The product name of the driver.
	public String m_dbProduct = "";

	// The session ID for the engine.
	private String m_sessionid = null;

	/**
	 * Basic Constructor. Pass me the connect object.
	 * @param c 	The logged in connect object.
	 */
	public asysSimpleSql(asysConnectBase c) {
		setConnect(c);
	}

	/**
	 * Retrieves the session ID for the connection.
	 * @param gatewayId 	The SimpleSql gateway ID.
	 * @return The session ID, or <i>null</i> if it fails.
	 */
	public String getSessionId(String gatewayId) {
		// Op 5 stores only the session ID in xmitResponse, which is the value this method returns.
		m_op = 5;

		// Create the transaction
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		// Passing an existing session ID asks the gateway to keep using that session rather than
		// start a new one.
		asysParmHashtable p = createParm(t, gatewayId, asysCmnd.PLAINSQL_GETSESSION);
		if (m_sessionid != null)
			p.setValue("sessionid", m_sessionid);

		// Call the system
		int ret = xmit(t);
		// A failed call returns null even if a session ID was held before the call.
		if (ret != 0)
			return null;

		return m_sessionid;
	}

	/**
	 * Commits a transaction. A session must exist when you call this.
	 * @param gatewayId 	The SimpleSql gateway ID.
	 * @return Standard error code.
	 */
	public int commit(String gatewayId) {

		// Commit, rollback and cancel need a session, so they fail locally with code 5 without
		// contacting the server.
		if (m_sessionid == null) {
			setLastError("The session is empty.");
			return RCODE_CLIENTERROR;
		}
		m_op = 5;

		// Create the transaction
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		asysParmHashtable p = createParm(t, gatewayId, asysCmnd.PLAINSQL_COMMIT);
		p.setValue("sessionid", m_sessionid);
		return xmit(t);
	}

	/**
	 * Rolls back a transaction. A session must exist when you call this.
	 * @param gatewayId 	The SimpleSql gateway ID.
	 * @return Standard error code.
	 */
	public int rollback(String gatewayId) {

		if (m_sessionid == null) {
			setLastError("The session is empty.");
			return RCODE_CLIENTERROR;
		}
		m_op = 5;

		// Create the transaction
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		asysParmHashtable p = createParm(t, gatewayId, asysCmnd.PLAINSQL_ROLLBACK);
		p.setValue("sessionid", m_sessionid);

		return xmit(t);
	}

	/**
	 * Cancels an ongoing SQL operation. A session must exist when you call
	 * this.
	 * @param gatewayId 	The SimpleSql gateway ID.
	 * @return Standard error code.
	 */
	public int cancel(String gatewayId) {

		if (m_sessionid == null) {
			setLastError("The session is empty.");
			return RCODE_CLIENTERROR;
		}
		// Op 4 makes the reply read product, dbtype and isunicode, so a successful cancel
		// overwrites m_dbProduct, m_dbType and m_isUnicode with whatever the reply holds.
		m_op = 4;

		// Create the transaction
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		asysParmHashtable p = createParm(t, gatewayId, asysCmnd.PLAINSQL_CANCEL);
		p.setValue("sessionid", m_sessionid);

		return xmit(t);

	}

	/**
	 * Clears all the update statements and variables out for a multiple
	 * update.
	 */
	public void clearUpdates() {
		// Both lists are cleared together; clearing only one would shift the variable sets against
		// the SQL statements on the next send.
		m_updates.removeAllElements();
		m_vars.removeAllElements();
	}

	/**
	 * Adds an update to the current transactor. Call this function if the
	 * update has no variables in it.
	 * @param sql	The SQL statement.
	 */
	public void addUpdate(String sql) {

		m_updates.addElement(sql);
		m_vars.addElement(new String[0]);

	}

	/**
	 * Adds an update to the current transactor. Call this function if the
	 * update has variables in it.
	 * @param sql	The SQL statement.
	 * @param variables	The variables list.
	 */
	public void addUpdate(String sql, String variables[]) {

		m_updates.addElement(sql);
		m_vars.addElement(variables);

	}

	/**
	 * Executes a series of updates.
	 * @param engine 	The SimpleSql gateway ID.
	 * @return Standard error code.
	 */
	public int executeMultiUpdates(String engine) {

		m_op = 1;

		// Create the transaction
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		asysParmHashtable p = createParm(t, engine, asysCmnd.PLAINSQL_UPDATES);
		if (m_sessionid != null)
			p.setValue("sessionid", m_sessionid);

		asysParmList l = new asysParmList();
		t.m_data = l;

		// First, let's place all the SQL updates inside.
		for (int i = 0; i < m_updates.size(); i++) {

			asysParmNameValue nsql = new asysParmNameValue();
			// The SQL text travels in the name part of the pair; the value stays empty.
			nsql.m_name = (String)m_updates.elementAt(i);

			l.add(nsql);

		}

		// Now, place the values inside. The names "VAR<set>-<index>" keep
		// the position of each value on the other side.
		for (int i = 0; i < m_vars.size(); i++) {

			// The set index i is taken from m_vars, not m_updates; e.g. the second set's third
			// value is sent as "VAR1-2".
			String vars[] = (String[])m_vars.elementAt(i);

			for (int j = 0; j < vars.length; j++) {

				asysParmNameValue nv = new asysParmNameValue(
						"VAR" + i + "-" + j, vars[j]);

				l.add(nv);

			}

		}

		// Now, just send it!
		return xmit(t);

	}

	/**
	 * Call this after you successfully called
	 * {@link #executeMultiUpdates(String) executeMultiUpdates(String)}.
	 * @return int[] 	One integer for each of the update statements that
	 * were executed in multiple mode. null is returned if no multiple
	 * update has succeeded yet.
	 */
	public int[] getMultiRowsAffected() {

		return m_multiRowsAffected;

	}

	/**
	 * Executes a single SQL update statement with variables.
	 * 
	 * <p>
	 * If the SQL statement contains no variables, use {@link
	 * #executeUpdate(String, String) executeUpdate(String, String)}.
	 * </p>
	 * @param gatewayId the gateway ID.
	 * @param sql A valid SQL DML statement.
	 * @param variables The values of the variables, indicated by '?'
	 * characters in your statement, in order of their appearance in
	 * the SQL statement.
	 * @return Standard error code.
	 */
	public int executeUpdate(String gatewayId, String sql, String variables[]) {

		m_op = 2;

		// Create the transaction
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		asysParmHashtable p = createParm(t, gatewayId, asysCmnd.PLAINSQL_UPDATE);
		if (m_sessionid != null)
			p.setValue("sessionid", m_sessionid);

		asysParmList d = new asysParmList();

		// A null variables array throws NullPointerException; an empty array sends an empty list.
		for (int i = 0; i < variables.length; i++) {

			// A single statement always uses set 0, so values are named "VAR0-0", "VAR0-1" and so
			// on.
			asysParmNameValue nv = new asysParmNameValue(
					"VAR0-" + i, variables[i]);

			d.add(nv);

		}

		t.m_data = d;

		p.setValue("sql", sql);
		return xmit(t);

	}

	/**
	 * Executes a single SQL update statement.
	 * 
	 * @param gatewayId the gateway ID.
	 * @param sql A valid SQL DML statement.
	 * @return Standard error code.
	 */
	public int executeUpdate(String gatewayId, String sql) {

		m_op = 2;

		// Create the transaction
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		asysParmHashtable p = createParm(t, gatewayId, asysCmnd.PLAINSQL_UPDATE);
		if (m_sessionid != null)
			p.setValue("sessionid", m_sessionid);
		p.setValue("sql", sql);
		return xmit(t);

	}

	/**
	 * Call this after running an update in the following circumstance:
	 * <ul>
	 * <li>You successfully called {@link #executeUpdate(String, String)
	 * executeUpdate(String, String)} or {@link #executeUpdate(String, String,
	 * String[]) executeUpdate(String, String, String[])}.
	 * </ul>
	 * @return The number of rows that were affected.
	 */
	public int getRowsAffected() {

		return m_rowsAffected;

	}

	/**
	 * Executes a simple SELECT SQL statement and retrieves the results as
	 * an element of {@link com.melrelix.apis.data.asysDataResult
	 * asysDataResult}. After successfully running this, call {@link
	 * #getResults() getResults} to retrieve the actual result data.
	 * 
	 * <p>
	 * If the SQL statement contains variables, use {@link
	 * #executeSelect(String, String, String[]) executeSelect(String, String,
	 * String[])}.
	 * </p>
	 * @param engine the gateway ID.
	 * @param sql The SQL SELECT statement.
	 * @return Standard error code.
	 */
	public int executeSelect(String engine, String sql) {

		m_engineId = engine;
		m_op = 3;

		// Create the transaction
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		asysParmHashtable p = createParm(t, engine, asysCmnd.PLAINSQL_SELECT);
		if (m_sessionid != null)
			p.setValue("sessionid", m_sessionid);
		p.setValue("sql", sql);
		// "islist" is "0" for executeSelect and "1" for openSelect; that flag is the only
		// difference between the two requests.
		p.setValue("islist", "0");
		return xmit(t);

	}

	/**
	 * Executes a simple SELECT SQL statement in list mode. After
	 * successfully running this, call {@link #getResults() getResults} to
	 * retrieve the result object.
	 * 
	 * <p>
	 * If the SQL statement contains variables, use {@link
	 * #openSelect(String, String, String[]) openSelect(String, String,
	 * String[])}.
	 * </p>
	 * 
	 * @param engine the gateway ID.
	 * @param sql The SQL SELECT statement.
	 * @return Standard error code.
	 */
	public int openSelect(String engine, String sql) {

		m_engineId = engine;
		m_op = 3;

		// Create the transaction
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		asysParmHashtable p = createParm(t, engine, asysCmnd.PLAINSQL_SELECT);
		if (m_sessionid != null)
			p.setValue("sessionid", m_sessionid);
		p.setValue("sql", sql);
		p.setValue("islist", "1");
		return xmit(t);

	}

	/**
	 * Executes a single SELECT statement with parameters. For UPDATE
	 * statements, use {@link #executeUpdate(String, String, String[])
	 * executeUpdate(String, String, String[])}.
	 * 
	 * <p>
	 * Once executed, you must use {@link #getResults()
	 * getResults()} to access the result object.
	 * </p>
	 * @param engine the gateway ID.
	 * @param sql The SQL SELECT statement.
	 * @param variables The values of the variables, indicated by '?'
	 * characters in your statement, in order of their appearance in
	 * the SQL statement.
	 * @return Standard error code.
	 */
	public int executeSelect(String engine, String sql, String variables[]) {

		m_engineId = engine;
		m_op = 3;

		// Create the transaction
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		asysParmHashtable p = createParm(t, engine, asysCmnd.PLAINSQL_SELECT);
		if (m_sessionid != null)
			p.setValue("sessionid", m_sessionid);

		asysParmList d = new asysParmList();

		for (int i = 0; i < variables.length; i++) {

			asysParmNameValue nv = new asysParmNameValue(
					"VAR0-" + i, variables[i]);

			d.add(nv);

		}

		t.m_data = d;

		p.setValue("sql", sql);
		p.setValue("islist", "0");
		return xmit(t);

	}

	/**
	 * Opens a single SELECT statement with parameters in list mode. After
	 * successfully running this, call {@link #getResults() getResults} to
	 * retrieve the result object.
	 * 
	 * @param engine the gateway ID.
	 * @param sql The SQL SELECT statement.
	 * @param variables The values of the variables, indicated by '?'
	 * characters in your statement, in order of their appearance in
	 * the SQL statement.
	 * @return Standard error code.
	 */
	public int openSelect(String engine, String sql, String variables[]) {

		m_engineId = engine;
		m_op = 3;

		// Create the transaction
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		asysParmHashtable p = createParm(t, engine, asysCmnd.PLAINSQL_SELECT);
		if (m_sessionid != null)
			p.setValue("sessionid", m_sessionid);

		asysParmList d = new asysParmList();

		for (int i = 0; i < variables.length; i++) {

			asysParmNameValue nv = new asysParmNameValue(
					"VAR0-" + i, variables[i]);

			d.add(nv);

		}

		t.m_data = d;

		p.setValue("sql", sql);
		p.setValue("islist", "1");
		return xmit(t);

	}

	/**
	 * Call this after you successfully called {@link
	 * #executeSelect(String, String) executeSelect()} or {@link
	 * #openSelect(String, String) openSelect()} or their variations.
	 * The previous result object is closed when a new SELECT succeeds.
	 * @return The result set.
	 */
	public asysDataResult getResults() {

		return m_result;

	}

	/**
	 * Hidden, future use.
	 * @param fname Name of the field
	 * @return Always an empty string.
	 */
	public String getField(String fname) {
		return "";
	}

	/**
	 * Retrieves general information on the database driver into
	 * {@link #m_dbProduct m_dbProduct}, {@link #m_dbType m_dbType} and
	 * {@link #m_isUnicode m_isUnicode}.
	 * @param gatewayId The SimpleSql engine ID.
	 * @return Standard error code.
	 */
	public int retrieveDbInfo(String gatewayId) {

		m_op = 4;

		// Create the transaction
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		asysParmHashtable p = createParm(t, gatewayId, asysCmnd.PLAINSQL_DBINFO);

		if (m_sessionid != null)
			p.setValue("sessionid", m_sessionid);

		return xmit(t);

	}

	/**
	 * Parses a transaction and assigns it to the current object.
	 * @param t The received transaction.
	 * @return application level error.
	 */
	public int xmitResponse(asysTransact t) {

		// If we got an error, save the error and fail somehow.
		if (t.m_rCode != 0)
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		else {

			// Every successful reply that carries a parameter table refreshes the session ID,
			// whatever the operation.
			asysParmHashtable p = (asysParmHashtable)t.m_parm;
			if (p != null)
				m_sessionid = p.getValue("sessionid");

			if (m_op == 1) {

				asysParmList l = (asysParmList)t.m_data;
				// One count per entry in the reply, in the order the server lists them; a
				// non-numeric value throws NumberFormatException.
				m_multiRowsAffected = new int[l.count()];

				for (int i = 0; i < l.count(); i++) {

					asysParmNameValue nv = (asysParmNameValue)l.get(i);

					m_multiRowsAffected[i] = Integer.parseInt(nv.m_value);

				}

			}

			else if (m_op == 2) {

				// Assumes the reply parameters are present and hold a numeric "rowsaffected";
				// otherwise this throws.
				m_rowsAffected = Integer.parseInt(p.getValue("rowsaffected"));

			}

			else if (m_op == 3) {

				// The previous result is closed before being replaced, so callers must not keep
				// using a result object after a later SELECT succeeds.
				if (m_result != null)
					m_result.close();

				m_result = new asysDataResult(getConnect());
				// m_engineId was saved by the SELECT call, since the result needs the gateway ID
				// for later requests.
				m_result.setResultInfo(t, m_engineId);

			}

			else if (m_op == 4) {

				m_dbProduct = p.getValue("product");
				m_dbType = p.getValue("dbtype");
				m_isUnicode = p.getValue("isunicode");

			}

			else if (m_op == 5) {

			}

		}

		return t.m_rCode;

	}

}
