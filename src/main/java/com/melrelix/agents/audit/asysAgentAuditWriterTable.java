/*
 * Writes audit transactions as rows of a database table by sending SQL to a gateway agent and
 * creating the table when an insert fails. The startParms callback collects writer settings and
 * the column layout, and endParms then builds the CREATE TABLE text and the INSERT prefix for the
 * configured database type. handlePut maps each transaction's fields to columns, builds one
 * parameterised INSERT and sends it with auditstate 1. handleRSP drives the recovery sequence from
 * the returned auditstate and updates the counters that handleActivity reports.
 */
package com.melrelix.agents.audit;

import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysSqlUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Per-row state is kept in fields, so handlePut temporarily extends m_vFields and must shrink it
 * again before returning.
 */
public class asysAgentAuditWriterTable extends asysAgentAuditWriter {

	private String m_szTableName = "audittbl";
	private int m_nTotalTrans = 0;
	private int m_nGetTotalTrans = 0;
	private int m_nPutTotalTrans = 0;
	private int m_nGetSucceed = 0;
	private int m_nGetFailed = 0;
	private int m_nPutSucceed = 0;
	private int m_nPutFailed = 0;
	private asysParmList m_parmsWriterParms = new asysParmList();
	/**
	 * Maps an upper-cased field name to its column name; the wildcard field "*" maps to the column
	 * that receives unmapped key/value pairs.
	 */
	private Hashtable m_htFields = new Hashtable();
	/**
	 * Field names in column order, index-aligned with m_vFldLens and m_vFldTypes.
	 */
	private Vector m_vFields = new Vector();
	private Vector m_vFldLens = new Vector();
	private Vector m_vFldTypes = new Vector();
	/**
	 * Column name of the "*" field, set by endParms; while null, unmapped transaction keys are
	 * dropped.
	 */
	private String m_szWildCardField = null;

	private String m_szAuditWriterAgentData = "DATA";
	private String m_szAuditWriterAgentDataServer = "localhost:2102";
	private String m_szAuditWriterSQLGateway = "SIMPLESQL_MAIN";
	private String m_szSQLCreate = "";
	private String m_szSQLInsert = "";
	private String m_szSQL = "";
	private String m_szSQL2 = "";
	/**
	 * SQL expression for the current time, chosen by database type in endParms and used for
	 * TRANSDATE when a transaction supplies no date.
	 */
	private String m_szDateValue = "GETDATE()";
	/**
	 * Never reset, so the truncation warning is logged at most once per writer instance.
	 */
	private boolean m_blnTruncatedReported = false;

	/**
	 * TRANSDATE is always column 0, so the three parallel vectors start with one aligned entry.
	 */
	public asysAgentAuditWriterTable() {
		super();
		m_vFields.addElement("TRANSDATE");
		m_vFldLens.addElement("26");
		m_vFldTypes.addElement("date");
		m_htFields.put("TRANSDATE", "TRANSDATE");
	}

	protected void terminate() {
		super.terminate();
	}

	protected void startParms(String szName, Hashtable parms) {
		asysParmVector row = new asysParmVector();
		String szLength = null;

		for (Enumeration e = parms.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			String value = (String) parms.get(key);
			// LENGTH is held back and appended after the other attributes, so it comes last in the
			// stored row whatever the hashtable order.
			if (szName.equals("COLUMN") && key.equalsIgnoreCase("LENGTH")) {
				szLength = value;
			} else {
				row.setValues(szName, key, value);
			}
		}

		if (szName.equals("COLUMN") && szLength != null) {
			row.setValues(szName, "LENGTH", szLength);
		}

		m_parmsWriterParms.add(row);
		if (szName.equals("AUDITWRITER")) {
			String szTmp = (String) parms.get("NAME");
			if (szTmp != null) {
				m_szAuditWriterName = szTmp;
			}

			szTmp = (String) parms.get("DESC");
			if (szTmp != null) {
				m_szAuditWriterDesc = szTmp;
			}

			szTmp = (String) parms.get("CLASS");
			if (szTmp != null) {
				m_szAuditWriterClassName = szTmp;
			}

			szTmp = (String) parms.get("ENCODING");
			if (szTmp != null) {
				m_szAuditWriterEncoding = szTmp;
			}

			szTmp = (String) parms.get("ID");
			if (szTmp != null) {
				m_szAuditWriterId = szTmp.toUpperCase();
			}

			szTmp = (String) parms.get("OPCLASS");
			if (szTmp != null) {
				m_szAuditWriterOpClass = szTmp;
			}

			szTmp = (String) parms.get("AGENTDATA");
			if (szTmp != null) {
				m_szAuditWriterAgentData = szTmp;
			}

			szTmp = (String) parms.get("AGENTDATASERVER");
			if (szTmp != null) {
				m_szAuditWriterAgentDataServer = szTmp;
			}

			szTmp = (String) parms.get("SQLGATEWAY");
			if (szTmp != null) {
				m_szAuditWriterSQLGateway = szTmp;
			}

			szTmp = (String) parms.get("EXPR");
			if (szTmp != null) {
				m_szExpr = szTmp;
			}

			// A non-numeric DBTYPE is ignored and the current type is kept; endParms maps any
			// value outside 1 to 9 to 1.
			szTmp = (String) parms.get("DBTYPE");
			if (szTmp != null) {
				try {
					int nType = Integer.parseInt(szTmp);
					m_nDBType = nType;
				} catch (Exception e) {
				}
			}
		} else if (szName.equals("TABLE")) {
			String szTmp = (String) parms.get("TABLENAME");
			if (szTmp != null) {
				m_szTableName = szTmp;
			}
		} else if (szName.equals("COLUMN") && parms.size() == 3) {
			for (Enumeration e = parms.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				String value = (String) parms.get(key);

				if (key.equalsIgnoreCase("LENGTH")) {
					m_vFldLens.addElement(value);
				} else if (key.equalsIgnoreCase("TYPE")) {
					m_vFldTypes.addElement(value);
				} else {
					// The attribute value is the field name, upper-cased for matching against
					// transaction keys; the attribute key is the table column name.
					value = value.toUpperCase();
					m_htFields.put(value, key);
					m_vFields.addElement(value);
				}

			}
		}
	}

	/**
	 * Must run after all startParms calls, because it freezes the column list into m_szSQLCreate
	 * and m_szSQLInsert.
	 */
	protected void endParms(String name) {
		// Is there any wildcard field?
		String key, value;
		for (Enumeration e = m_htFields.keys(); e.hasMoreElements();) {
			key = (String) e.nextElement();
			value = (String) m_htFields.get(key);
			if (key.equals("*")) {
				m_szWildCardField = value;
				break;
			}
		}

		m_szAuditWriterId = m_szAuditWriterId.toUpperCase();
		// Generate the sql statements
		int i, nSize;

		String szDateFmt;
		// Picks the current-time expression and TRANSDATE column type; any other value falls back
		// to type 1.
		switch (m_nDBType) {
		case 1:
			m_szDateValue = "GETDATE()";
			szDateFmt = "datetime";
			break;
		case 2:
			m_szDateValue = "sysdate";
			szDateFmt = "date";
			break;
		case 3:
			m_szDateValue = "CURRENT TIMESTAMP";
			szDateFmt = "TIMESTAMP";
			break;
		case 4:
			m_szDateValue = "GETDATE()";
			szDateFmt = "datetime";
			break;
		case 5:
			m_szDateValue = "CURRENT_TIMESTAMP";
			szDateFmt = "datetime";
			break;
		case 6:
			m_szDateValue = "sysdate";
			szDateFmt = "date";
			break;
		case 7:
			m_szDateValue = "CURRENT";
			szDateFmt = "datetime";
			break;
		case 8:
			m_szDateValue = "sysdate";
			szDateFmt = "date";
			break;
		case 9:
			m_szDateValue = "CURRENT_TIMESTAMP";
			szDateFmt = "timestamp";
			break;
		default:
			m_nDBType = 1;
			m_szDateValue = "GETDATE()";
			szDateFmt = "datetime";
		};

		// With type 2 and a USER column mapped to USERNAME varchar 20, this yields "CREATE TABLE
		// audittbl (TRANSDATE date,USERNAME varchar(20)) TABLESPACE ASYSINDEX".
		m_szSQLCreate = "CREATE TABLE " + m_szTableName + " (";
		m_szSQLInsert = "INSERT INTO " + m_szTableName + " (";
		nSize = m_vFields.size();
		for (i = 0; i < nSize; i++) {
			key = (String) m_vFields.get(i);
			value = (String) m_htFields.get(key);

			// The first column gets no leading comma; TRANSDATE takes the date type instead of its
			// stored length and type.
			if (i == 0) {
				if (key.equals("TRANSDATE")) {
					m_szSQLCreate += value + " " + szDateFmt;
				} else {
					m_szSQLCreate += value + " " + (String) m_vFldTypes.get(i)
							+ "(" + (String) m_vFldLens.get(i) + ")";
				}
				m_szSQLInsert += value;
			} else {
				if (key.equals("TRANSDATE")) {
					m_szSQLCreate += "," + value + szDateFmt;
				} else {
					m_szSQLCreate += "," + value + " "
							+ (String) m_vFldTypes.get(i) + "("
							+ (String) m_vFldLens.get(i) + ")";
				}
				m_szSQLInsert += "," + value;
			}
		}

		// Add tail
		if (m_nDBType == 1) {
			m_szSQLCreate += ") on ASYSINDEX";
		} else if (m_nDBType == 2) {
			m_szSQLCreate += ") TABLESPACE ASYSINDEX";
		} else if (m_nDBType == 3) {
			m_szSQLCreate += ") IN ASYSINDEX";
		} else if (m_nDBType == 4) {
			m_szSQLCreate += ") on ASYSINDEX";
		} else if (m_nDBType == 5) {
			m_szSQLCreate += ") ENGINE = InnoDB;";
		} else if (m_nDBType == 6) {
			m_szSQLCreate += ") TABLESPACE ASYSINDEX;";
		} else if (m_nDBType == 7) {
			m_szSQLCreate += ") IN ASYSINDEX";
		} else if (m_nDBType == 8) {
			m_szSQLCreate += ") TABLESPACE ASYSINDEX";
		} else if (m_nDBType == 9) {
			m_szSQLCreate += ") TABLESPACE ASYSINDEX";
		}
		// The VALUES list is left open; handlePut appends one placeholder per column and the
		// closing parenthesis.
		m_szSQLInsert += ") VALUES (";
	}

	public void setPostProcParms(int nDBType, String szGroup, Hashtable ht,
			String szAuditAgentName) {
		m_szGroup = szGroup;
		m_htGroup = ht;
		m_szAuditAgentName = szAuditAgentName;
	}

	protected void handleGet(asysTransact t) {
		m_nTotalTrans++;
		m_nGetTotalTrans++;
		m_nGetSucceed++;
	}

	/**
	 * Turns one audit transaction into an INSERT, sends it to the gateway without waiting, and
	 * acknowledges the original transaction at once.
	 */
	protected void handlePut(asysTransact t) {
		asysParmHashtable ht = (asysParmHashtable) t.m_parm;
		String sender = (String) ht.m_table.get("auditsender");
		// A transaction sent by TABLE whose id equals the gateway name is acknowledged without
		// writing a row or counting it.
		if (sender != null && sender.equals("TABLE")) {
			String id = (String) ht.m_table.get("id");
			if (id != null && id.equalsIgnoreCase(m_szAuditWriterSQLGateway)) {
				ht.setValue("hasDone", "YES");
				// Resend trans back to audit agent
				handleTransResponse(t, 0, 0, "", "", "");
				return;
			}
		}

		m_nTotalTrans++;
		m_nPutTotalTrans++;

		String key, key1, value, value2;
		String szWildCardData = "";
		Hashtable htUCase = new Hashtable();
		// Routing and control keys are skipped; every other key either fills a mapped column or
		// goes into the wildcard text.
		for (Enumeration e = ht.m_table.keys(); e.hasMoreElements();) {
			key = (String) e.nextElement();
			if (key.equalsIgnoreCase("dest")
					|| key.equalsIgnoreCase("auditActivity")
					|| key.equalsIgnoreCase("class")
					|| key.equalsIgnoreCase("auditSource")
					|| key.equalsIgnoreCase("sql")
					|| key.equalsIgnoreCase("auditAction")
					|| key.equalsIgnoreCase("hasDone")) {
				;
			} else {
				key1 = key.toUpperCase();
				value = (String) ht.m_table.get(key);
				value2 = (String) m_htFields.get(key1);
				// SUBCMD is parsed as an integer and replaced by the string getCommand returns for
				// it.
				if (key1 != null && key1.equals("SUBCMD")) {
					value = getCommand(Integer.parseInt(value));
				}
				if (value2 != null) {
					htUCase.put(key1, value);
				} else if (m_szWildCardField != null) {
					if (szWildCardData.length() == 0) {
						szWildCardData = key + "=\"" + value + "\"";
					} else {
						szWildCardData += " " + key + "=\"" + value + "\"";
					}
				}
			}
		}

		// Holds one placeholder per column: %t for the date expression and %s for string values.
		Vector vFormat = new Vector();
		int nSize = m_vFields.size();
		int nLen;
		for (int i = 0; i < nSize; i++) {
			key = (String) m_vFields.get(i);
			nLen = Integer.parseInt((String) m_vFldLens.get(i));
			// The wildcard column receives the collected pair text, cut to its column length.
			if (key.equals("*")) {
				if (szWildCardData.length() > nLen) {
					if (!m_blnTruncatedReported) {
						m_blnTruncatedReported = true;
						m_parent.m_compLog.logMessage(1011,
								"Data is truncated in table %1 by %2.",
								m_szTableName, m_szAuditWriterName);
					}
					szWildCardData = szWildCardData.substring(0, nLen);
				}
				// Each column appends exactly one value after the field names, so the second half
				// of m_vFields holds this row's values.
				m_vFields.addElement(szWildCardData);
				vFormat.addElement("%s");
				continue;
			} else {
				value = (String) htUCase.get(key);
				if (value == null) {
					if (key.equals("TRANSDATE")) {
						m_vFields.addElement(m_szDateValue);
						vFormat.addElement("%t");
					} else {
						m_vFields.addElement("");
						vFormat.addElement("%s");
					}
					continue;
				} else {
					if (value.length() > nLen) {
						if (!m_blnTruncatedReported) {
							m_blnTruncatedReported = true;
							m_parent.m_compLog.logMessage(1011,
									"Data is truncated in table %1 by %2.",
									m_szTableName, m_szAuditWriterName);
						}
						value = value.substring(0, nLen);
					}
					m_vFields.addElement(value);
					vFormat.addElement("%s");
				}
			}
		}

		// Generate the sql to be sent to audit agent
		m_szSQL = m_szSQLInsert;
		for (int i = 0; i < vFormat.size(); i++) {
			if (i != 0) {
				m_szSQL += ",";
			}
			m_szSQL += (String) vFormat.elementAt(i);
		}
		m_szSQL += ")";
		// Only the appended values, taken from index nSize/2 onward, are passed as parameters, in
		// column order.
		asysSqlUtils su = new asysSqlUtils(m_szSQL);
		nSize = m_vFields.size();
		int nSizeHalf = nSize / 2;
		for (int i = nSizeHalf; i < nSize; i++) {
			su.addParm((String) m_vFields.get(i));
		}
		// The unicode flag is passed to buildSql only for database type 1.
		if ((m_szAuditWriterEncoding.equalsIgnoreCase("unicode")) // Encoding
				// support
				&& (m_nDBType == 1)) {
			m_szSQL = su.buildSql(true, m_nDBType); // Encoding support
		} else { // Encoding support
			m_szSQL = su.buildSql(false, m_nDBType); // Encoding
		} // support

		// Remove expanded fileds
		for (int i = nSize - 1; i >= nSize / 2; i--) {
			// Drops the appended values so that m_vFields again lists only field names for the
			// next put.
			m_vFields.remove(i);
		}

		// Send SQL statement
		asysTransact SQLTran = m_parent.newTransact(asysCmnd.DATA_ENGINECMD, asysTransact.RSP_REQUESTED);
		asysParmHashtable pht = new asysParmHashtable();
		SQLTran.m_srcAgent = m_szAuditAgentName;
		pht.m_id = m_szAuditWriterSQLGateway;
		pht.m_subCmd = asysCmnd.PLAINSQL_UPDATE;
		pht.setValue("auditsender", m_szAuditWriterId);
		SQLTran.m_parm = pht;
		pht.setValue("sql", m_szSQL);
		// The insert is also sent as sql2 so that, if the table must first be created, handleRSP
		// can resend it from the response.
		pht.setValue("sql2", m_szSQL);
		pht.setValue("auditstate", "1"); // Normall put
		// Send the message to gateway agent
		m_parent.send(SQLTran, m_szAuditWriterAgentData,
				m_szAuditWriterAgentDataServer);

		// The original transaction is marked done and answered before the gateway responds;
		// success or failure is counted later in handleRSP.
		ht.setValue("hasDone", "YES");
		// Resend trans back to audit agent
		handleTransResponse(t, 0, 0, "", "", "");
	}

	/**
	 * Advances the insert/create sequence from the response's auditstate: 1 is a normal insert, 2
	 * a table creation, 3 a resent insert.
	 */
	protected void handleRSP(asysTransact t) {
		asysParmHashtable p1 = null;
		// A response without a parameter hashtable or auditstate is treated as state 1.
		int nState = 1;
		if (t.m_parm.getClass().getName()
				.equals("com.melrelix.base.asysParmHashtable")) {
			p1 = (asysParmHashtable) t.m_parm;

			String szState = p1.getValue("auditstate");
			if (szState != null) {
				try {
					nState = Integer.parseInt(szState);
				} catch (Exception e) {
				}
			}
		}

		if (t.m_rCode == 0) {

			switch (nState) {
			case 1:
				m_nPutSucceed++;
				break;

			// After the table is created, the insert carried in sql2 is resent as state 3.
			case 2:
				m_parent.m_compLog.logMessage(1010,
						"Database table %1 is created successfully by %2",
						m_szTableName, m_szAuditWriterName);
				asysTransact SQLTran = m_parent.newTransact(asysCmnd.DATA_ENGINECMD, asysTransact.RSP_REQUESTED);
				asysParmHashtable p = new asysParmHashtable();
				SQLTran.m_srcAgent = m_szAuditAgentName;
				p.m_id = m_szAuditWriterSQLGateway;
				p.m_subCmd = asysCmnd.PLAINSQL_UPDATE;
				p.setValue("auditstate", "3");
				if (p1 != null) {
					m_szSQL2 = p1.getValue("sql2");
				}
				p.setValue("sql", m_szSQL2);
				p.setValue("auditsender", m_szAuditWriterId);
				SQLTran.m_parm = p;
				// Send the message to gateway agent
				m_parent.send(SQLTran, m_szAuditWriterAgentData,
						m_szAuditWriterAgentDataServer);
				break;

			case 3:
				m_nPutSucceed++;
				break;
			}
		} else {
			// A failed state-1 insert triggers CREATE TABLE as state 2, carrying the insert along
			// in sql2.
			switch (nState) {
			case 1: {
				// Create Table SQL statement
				asysTransact SQLTran = m_parent.newTransact(asysCmnd.DATA_ENGINECMD, asysTransact.RSP_REQUESTED);
				SQLTran.m_srcAgent = m_szAuditAgentName;
				asysParmHashtable p = new asysParmHashtable();
				p.m_id = m_szAuditWriterSQLGateway;
				p.m_subCmd = asysCmnd.PLAINSQL_UPDATE;
				p.setValue("auditstate", "2");
				p.setValue("sql", m_szSQLCreate);

				if (p1 != null) {
					m_szSQL2 = p1.getValue("sql2");
				}
				p.setValue("sql2", m_szSQL2);
				p.setValue("auditsender", m_szAuditWriterId);
				SQLTran.m_parm = p;
				// Send the message to gateway agent
				m_parent.send(SQLTran, m_szAuditWriterAgentData,
						m_szAuditWriterAgentDataServer);
				break;
			}

			// Even if creation fails, for example because the table already exists, the insert is
			// retried once as state 3.
			case 2: {
				// Resend original SQL statement
				asysTransact SQLTran = m_parent.newTransact(asysCmnd.DATA_ENGINECMD, asysTransact.RSP_REQUESTED);
				asysParmHashtable p = new asysParmHashtable();
				SQLTran.m_srcAgent = m_szAuditAgentName;
				p.m_id = m_szAuditWriterSQLGateway;
				p.m_subCmd = asysCmnd.PLAINSQL_UPDATE;
				if (p1 != null) {
					m_szSQL2 = p1.getValue("sql2");
				}
				p.setValue("auditstate", "3");// Wait for resending original
				// sql
				p.setValue("sql", m_szSQL2);
				p.setValue("auditsender", m_szAuditWriterId);
				SQLTran.m_parm = p;
				// Send the message to gateway agent
				m_parent.send(SQLTran, m_szAuditWriterAgentData,
						m_szAuditWriterAgentDataServer);
				break;
			}

			// Only a failed retry counts as a put failure; a failed first insert is not counted.
			case 3:
				m_nPutFailed++;
				break;
			}
		}
	}

	protected void handleActivity(asysTransact t) {
		asysParmList pl = getActivity();
		t.m_data = pl;
		handleTransResponse(t, 0, 0, "", "", "");
	}

	/**
	 * Returns a single row: writer id, total transactions, successes and failures, with gets and
	 * puts summed.
	 */
	private asysParmList getActivity() {
		asysParmList pl = new asysParmList();
		asysParmVector row = new asysParmVector();

		row.setValues(m_szAuditWriterId);
		row.setValues(Integer.toString(m_nPutTotalTrans + m_nGetTotalTrans));
		row.setValues(String.valueOf(m_nPutSucceed + m_nGetSucceed));
		row.setValues(String.valueOf(m_nPutFailed + m_nGetFailed));

		pl.add(row);

		return pl;
	}

	/**
	 * Returns the raw parameter rows collected by startParms, in the order they arrived.
	 */
	protected void handleConfig(asysTransact t) {
		t.m_data = m_parmsWriterParms;
		handleTransResponse(t, 0, 0, "", "", "");
	}

	/**
	 * Copies the text, replacing each single quote with a backtick.
	 */
	private String convertSingleQuote(StringBuffer sb) {
		StringBuffer sb1 = new StringBuffer();
		for (int i = 0; i < sb.length(); i++) {
			if (sb.charAt(i) == '\'') {
				sb1.append("`");
			} else {
				sb1.append(sb.charAt(i));
			}
		}

		return sb1.toString();
	}
}
