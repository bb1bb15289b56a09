/*
 * Keeps the most recent audit PUT records in memory as rows of configured field values and reports
 * them back on activity requests. Configuration arrives section by section through startParms,
 * then endParms. After that, handlePut runs on the inherited worker thread and turns each
 * transaction's parameters into one row, ordered like m_vFields. handleActivityDetail returns a
 * header row plus all stored rows. m_vFields is shared by both methods: it holds the field names,
 * and handlePut appends values to it only temporarily. The counters feed the summary from
 * getActivity, and handleConfig returns every saved configuration attribute.
 */
package com.melrelix.agents.audit;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class asysAgentAuditWriterBuffer extends asysAgentAuditWriter {

	/**
	 * Record list capacity. MAXRECORD below 0 resets it to 100; 0 gives a list that stays empty,
	 * because handlePut adds no record when the capacity is 0.
	 */
	private long m_nMaxRecord = 100;

	/**
	 * Number of records stored so far; it stops growing at m_nMaxRecord, after which the list
	 * drops its oldest row for each new one.
	 */
	private long m_nCurrWriteRecord = 0;

	private SimpleDateFormat m_szFormatter;

	private int m_nTotalTrans = 0;
	private int m_nGetTotalTrans = 0;
	private int m_nPutTotalTrans = 0;
	private int m_nGetSucceed = 0;
	private int m_nGetFailed = 0;
	private int m_nPutSucceed = 0;
	private int m_nPutFailed = 0;

	private Vector m_recordList = new Vector();
	/**
	 * One row per configuration section, filled by startParms and sent by handleConfig.
	 */
	private asysParmList m_parmsWriterParms = new asysParmList();

	/**
	 * Maps each field's uppercase column name to the attribute name that declared it; DATE maps to
	 * itself, so the date column header reads DATE.
	 */
	private Hashtable m_htFields = new Hashtable();
	private Vector m_vFields = new Vector();

	/**
	 * Attribute name of the field declared as "*", set in endParms; while it is null, parameters
	 * that match no field are dropped.
	 */
	private String m_szWildCardField = null;

	private String m_szLastErrorMsg;

	public asysAgentAuditWriterBuffer() {
		m_szFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		m_vFields.addElement("DATE");
		m_htFields.put("DATE", "DATE");
	}

	protected void terminate() {
		super.terminate();
	}

protected void startParms(String szName, Hashtable parms) 
{
	//save all the parms

	asysParmVector row = new asysParmVector();

	Enumeration e = parms.keys();
	while (e.hasMoreElements()) {
		String key = (String) e.nextElement();
		String value = (String) parms.get(key);
		// Every attribute of every section is stored with its section name, so handleConfig can
		// return the whole configuration.
		row.setValues(szName, key, value);
	}
	m_parmsWriterParms.add(row);

	if (szName.equals("AUDITWRITER")) {

		// set the class name
		// set the name
		// set the description
		// set the encoding

		String szTmp = (String) parms.get("NAME");
		if (szTmp != null)
			m_szAuditWriterName = szTmp;

		szTmp = (String) parms.get("DESC");
		if (szTmp != null)
			m_szAuditWriterDesc = szTmp;

		szTmp = (String) parms.get("CLASS");
		if (szTmp != null)
			m_szAuditWriterClassName = szTmp;

		szTmp = (String) parms.get("ENCODING");
		if (szTmp != null)
			m_szAuditWriterEncoding = szTmp;

		szTmp = (String) parms.get("ID");
		if (szTmp != null)
			m_szAuditWriterId = szTmp.toUpperCase();

		szTmp = (String) parms.get("OPCLASS");
		if (szTmp != null)
			m_szAuditWriterOpClass = szTmp;

		szTmp = (String) parms.get("EXPR");
		if (szTmp != null)
			m_szExpr = szTmp;

		szTmp = (String) parms.get("DATEFORMAT");
		// An empty DATEFORMAT keeps the "yyyy-MM-dd HH:mm:ss" default from the constructor.
		if (szTmp != null && !szTmp.equals("")) {
			m_szFormatter = new SimpleDateFormat(szTmp);
		}
	} else if (szName.equals("BUFFER")) {
		// set the maximum number of records kept
		String szTmp = (String) parms.get("MAXRECORD");
		if (szTmp != null) {
			try {
				// A non-numeric MAXRECORD throws, is caught, and leaves the previous capacity in
				// place.
				m_nMaxRecord = Integer.parseInt(szTmp);
				if (m_nMaxRecord < 0)
					m_nMaxRecord = 100;
			} catch (Exception e1) {
				// incase something goes wrong, just continue
			}
		}
	} else if (szName.equals("FIELD")) {

		e = parms.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String value = (String) parms.get(key);
			// The column is uppercased so it matches transaction keys, which handlePut also
			// uppercases; for example user="login" gives column LOGIN with header user.
			value = value.toUpperCase();

			m_htFields.put(value, key);
			m_vFields.addElement(value);
		}
	}
}

protected void endParms(String name)
	{
		Enumeration e = m_htFields.keys();

		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			String value = (String) m_htFields.get(key);
			// Keys are unique, so at most one "*" entry exists; a later "*" field overwrites the
			// attribute name stored by an earlier one.
			if (key.equals("*"))
			{
				m_szWildCardField = value;
				break;
			}
		}
		m_szAuditWriterId = m_szAuditWriterId.toUpperCase();
	}

	protected void handleGet(asysTransact t) {
		m_nTotalTrans++;
		m_nGetTotalTrans++;
		m_nGetSucceed++;
	}

	protected void handlePut(asysTransact t) {
		// Is the sender set? This means that we are getting the
		// audit transaction after the post processor has sent it.
		// We should not publish in this case
		asysParmHashtable ht1 = (asysParmHashtable) t.m_parm;
		String szSender = ht1.getValue("auditsender");
		// A transaction that already carries auditsender is only acknowledged; it is neither
		// stored nor counted.
		if (szSender != null && szSender.length() > 0) {
			// mark the transaction as handled
			ht1.setValue("hasDone", "YES");

			// respond to the transact
			handleTransResponse(t, 0, 0, "", "", "");

			return;
		}

		m_nTotalTrans++;
		m_nPutTotalTrans++;
		String szWildCardData = "";
		asysParmHashtable ht = (asysParmHashtable) t.m_parm;

		Hashtable htUCase = new Hashtable();

		Enumeration e = ht.m_table.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();

			// Routing and control keys are skipped so they never reach a column or the wildcard
			// text.
			if (key.equalsIgnoreCase("dest")
			|| key.equalsIgnoreCase("auditActivity")
			|| key.equalsIgnoreCase("class")
			|| key.equalsIgnoreCase("auditSource")
			|| key.equalsIgnoreCase("auditAction")
			|| key.equalsIgnoreCase("hasDone"))
				continue;

			String key1 = key.toUpperCase();

			String value = (String) ht.m_table.get(key);
			String value2 = (String) m_htFields.get(key1);
			
			if ((key1 != null) && (key1.equals("SUBCMD")))
			{
				// SUBCMD numbers are shown as command names such as PUT or GET; any other number
				// stays as its decimal text.
				value = this.getCommand(Integer.parseInt(value));
			}

			if (value2 != null)
				htUCase.put(key1, value);

			else if (m_szWildCardField != null) {
				//build up the wild card field
				if (szWildCardData.length() == 0) {
					// Unmatched keys keep their original case; user=bob and id=7 give user="bob"
					// id="7", in whatever order the Hashtable yields them.
					szWildCardData = key + "=\"" + value + "\"";
				} else {
					szWildCardData = szWildCardData + " " + key + "=\"" + value + "\"";
				}
			}
		}

		String szDate =
			m_szFormatter.format(new Date(asysAgent.getCurrentTimeMillis()));

		// append the record values after the field names, then move them out
		int nSize = m_vFields.size();
		// Example: fields [DATE, LOGIN] hold two names, and this loop appends two values to make
		// four entries. The upper half, indexes 2 and 3, is then copied into vData and removed,
		// which leaves the names unchanged.
		for (int i = 0; i < nSize; i++) {
			String key = (String) m_vFields.get(i);

			if (key.equals("*")) {
				m_vFields.addElement(szWildCardData);
			} else {
				String value = (String) htUCase.get(key);
				if (value == null) {
					// DATE takes the formatted current time unless the transaction supplies its
					// own DATE key.
					if (key.equals("DATE")) {
						m_vFields.addElement(szDate);
					} else {
						m_vFields.addElement("");
					}
				} else {
					m_vFields.addElement(value);
				}
			}
		}
		asysParmVector vData = new asysParmVector();

		nSize = m_vFields.size();
		for (int i = (nSize / 2); i < nSize; i++)
		{
			vData.add((String) m_vFields.get(i));
		}

		for (int i = nSize - 1; i >= (nSize /2); i--)
		{
			m_vFields.remove(i);
		}

		// With a capacity of 2, the third put removes row 0 and appends the new row, so the newest
		// two rows stay.
		if (m_nCurrWriteRecord < m_nMaxRecord) {
			m_recordList.addElement(vData);
			m_nCurrWriteRecord++;
		} else if (m_nMaxRecord > 0) {
			m_recordList.remove(0);
			m_recordList.addElement(vData);
		}

		// mark the transaction as handled
		ht1.setValue("hasDone", "YES");
		handleTransResponse(t, 0, 0, "", "", "");
		m_nPutSucceed++;

	}

	protected void handleActivity(asysTransact t) {
		String szActivity = "";

		if (t.m_parm
			.getClass()
			.getName()
			.equals("com.melrelix.base.asysParmHashtable")) {
			asysParmHashtable pht = (asysParmHashtable) t.m_parm;
			szActivity = pht.getValue("auditActivity");
		} else if (
			t.m_parm.getClass().getName().equals(
				"com.melrelix.base.asysParmNameValue")) {
			asysParmNameValue pnv = (asysParmNameValue) t.m_parm;
			szActivity = pnv.getValue("VALUE");
		}

		asysParmList pl = null;
		// Any other activity leaves m_data null but still answers with success.
		if (szActivity.equals("activity")) {
			pl = getActivity();
		} else if (szActivity.equals("writerdetail")) {
			pl = handleActivityDetail();
		}

		t.m_data = pl;
		handleTransResponse(t, 0, 0, "", "", "");
	}

	private asysParmList getActivity() {
		asysParmList pl = new asysParmList();

		asysParmVector row = new asysParmVector();
		row.setValues(m_szAuditWriterId);
		// The row's columns are the writer ID, total transactions, successes and failures, and
		// each count sums GET and PUT.
		row.setValues(Integer.toString(m_nPutTotalTrans + m_nGetTotalTrans));
		row.setValues(String.valueOf(m_nPutSucceed + m_nGetSucceed));
		row.setValues(String.valueOf(m_nPutFailed + m_nGetFailed));

		pl.add(row);
		return pl;
	}

	protected asysParmList handleActivityDetail() {
		asysParmList pl = new asysParmList();

		asysParmVector row = new asysParmVector();

		// The header row lists each column's declaring attribute name in the same order as the
		// record values.
		for (int i = 0; i < m_vFields.size(); i++) {
			String key = (String) m_vFields.get(i);
			String value = (String) m_htFields.get(key);

			row.setValues(value);
		}

		pl.add(row);

		for (int i = 0; i < m_recordList.size(); i++) {
			row = new asysParmVector();
			asysParmVector vData = (asysParmVector) m_recordList.get(i);

			int nSize = vData.count();

			for (int j = 0; j < nSize; j++) {
				row.setValues(vData.get(j));
			}

			pl.add(row);
		}

		return pl;
	}

	protected void handleConfig(asysTransact t) {
		// Hands over the list itself rather than a copy, so the receiver sees the saved
		// configuration rows.
		t.m_data = m_parmsWriterParms;
		handleTransResponse(t, 0, 0, "", "", "");
	}
}
