/*
 * Sends a dynamic container's search to the gateway that owns its index, then copies the returned
 * rows into the caller's result or list spool. startSearchRequest takes the gateway from the index
 * ID, finds its server, sends a copy of the current transaction as an index search, and keeps the
 * original in m_orgTrans. responseSearchRequest puts that original back and stores the reply's
 * result in m_res. copyResults reads m_res, so it must run only after responseSearchRequest has
 * returned true.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.asysListMngr;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.agents.data.asysadmin.eclassSnapshot;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmField;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysListSpool;

import java.io.StreamTokenizer;
import java.io.StringReader;

public class nativeCmdUsrContainerDyn {
	private nativeMain			m_env;
	private String				m_server;
	private String				m_gateway;
	private String				m_listId;

	public int					m_inProgress;
	public int					m_transId;
	public asysTransact			m_orgTrans;
	public nativeCmdUsrElement.cElement m_e;
	public eclassSnapshot		m_snapshot;
	public String				m_islist;
	public String				m_eid;

	private asysParmResult		m_res;

	public nativeCmdUsrContainerDyn(nativeMain env) {
		m_env = env;
	}

	public void setData(nativeCmdUsrElement.cElement e, eclassSnapshot snapshot, String islist, String iEid) {
		m_e = e;
		m_snapshot = snapshot;
		m_islist = islist;
		m_eid = iEid;
	}

	/**
	 * The gateway is the text before the first "::", so "GW1::IDX" gives pos 3 and gateway "GW1";
	 * a missing separator (-1) or a leading one (0) is rejected.
	 */
	public boolean startSearchRequest(asysTransState ts, String eid, String indexId, String criteria) {
		// Find gateway in index ID.
		int pos = indexId.indexOf("::");
		if (pos <= 0) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6793;
			ts.m_resDefMsg = "The format of index ID in the dynamic container %1 is invalid.";
			ts.m_resIns1 = eid;
			ts.m_state = 8;
			return false;
		}
		m_gateway = indexId.substring(0, pos);

		// Get the server id and address from the gateway id
		asysEngines.DataEngine eng = m_env.m_shEngineDefs.getEngine(m_gateway);
		asysEngines.Server srvr = null;
		if (eng != null) {
			srvr = m_env.m_shEngineDefs.getServer(eng.m_ServerId);
		}
		if (eng == null || srvr == null) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6794;
			ts.m_resDefMsg = "The gateway in index ID %1 in the dynamic container %2 is not defined.";
			ts.m_resIns1 = indexId;
			ts.m_resIns2 = eid;
			ts.m_state = 8;
			return false;
		}
		m_inProgress = 213;
		m_server = srvr.m_Address + ":" + Integer.toString(srvr.m_Port);

		// Build and send a search request to the indicated gateway.
		asysTransact t = ts.m_trans;
		// The original transaction is kept so that responseSearchRequest can restore it.
		// ts.m_trans is cleared below because the forwarded copy, not the original, is now in
		// flight.
		m_orgTrans = t;
		asysTransact frwd = t.makeCopy();
		frwd.m_id = m_env.m_ourId;
		frwd.m_subCmd = m_transId;
		frwd.m_returnLink = null;
		frwd.m_srcAgent = "DATA";
		asysParmHashtable p = new asysParmHashtable();
		p.setValue("indexid", indexId);
		p.setValue("max", "5000");
		p.setValue("access", "USER_ANY");
		p.setValue("orderby", "");
		p.setValue("collist", "$ELEMENTID$;$DESCR$;$SCLASS$;$ECLASS$");
		p.setValue("islist", "0");
		p.m_id = indexId;
		p.m_subCmd = asysCmnd.DATA_INDEXSEARCH;
		frwd.m_parm = p;
		// The free-text criteria become a field list through parseSql; criteria that yield no
		// complete comparison produce an empty list.
		frwd.m_data = parseSql(criteria);
		m_env.m_kernal.m_shell.send(frwd, "DATA", m_server);
		ts.m_trans = null;
		ts.m_state = 12;
		return true;
	}

	/**
	 * On a non-zero return code, the gateway's error text becomes the only insert of reason 6795.
	 * In both cases ts.m_trans is switched back to the original request.
	 */
	public boolean responseSearchRequest(asysTransState ts) {
		asysTransact rsp = ts.m_trans;
		asysParmHashtable p = (asysParmHashtable) rsp.m_parm;
		if (rsp.m_rCode != 0) {
			ts.m_trans = m_orgTrans;
			ts.m_resRcode = 3;
			ts.m_resReason = 6795;
			ts.m_resDefMsg = "";
			ts.m_resIns1 = rsp.m_errMsg;
			ts.m_state = 8;
			return false;
		}

		ts.m_trans = m_orgTrans;
		m_res = (asysParmResult) rsp.m_data;
		return true;
	}

	/**
	 * Each row goes to the spool when one is given, otherwise to res. If a spool write fails, the
	 * list is closed and false is returned, with earlier rows already written.
	 */
	public boolean copyResults(asysTransState ts, asysListMngr lMngr, asysListSpool spool, asysParmResult res) {
		for (int i = 0; i < m_res.count(); i++) {
			asysParmVector row = m_res.get(i);
			row.setValues("2");
			// For element searches, the ACL system class is reported as $ACL$.
			if (m_islist.equals("0")) {
				String sClass = row.get(1);
				if (sClass.equals("ACL")) {
					row.replace(1, "$ACL$");
				}
			}

			if (spool != null) {
				if (!spool.addRow(row)) {
					ts.m_resRcode = 3;
					ts.m_resReason = 6723;
					ts.m_resDefMsg = "An error occurred spooling search results to a server file (%1).";
					ts.m_resIns1 = spool.m_lastError;
					ts.m_state = 8;
					spool.setLastRow();
					lMngr.closeList(spool.m_listId);
					return false;
				}
			} else {
				res.add(row);
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private asysParmList parseSql(String expr) {
		asysParmList flds = new asysParmList();
		asysParmField fld = new asysParmField();
		int toks = 0;

		StringReader sr = new StringReader(expr);
		StreamTokenizer st = new StreamTokenizer(sr);
		st.parseNumbers();
		st.ordinaryChar('=');
		st.quoteChar('\'');
		st.whitespaceChars(32, 32);
		st.wordChars('a', 'Z');
		st.wordChars('_', '_');
		try {
			st.nextToken();
			while (st.ttype != StreamTokenizer.TT_EOF && st.ttype != StreamTokenizer.TT_EOL) {
				if (st.ttype == '=') {
					fld.m_colOper = "=";
					toks++;
				} else if (st.ttype == StreamTokenizer.TT_WORD) {
					if (st.sval.equalsIgnoreCase("like")) {
						fld.m_colOper = "like";
						toks++;
					} else if (st.sval.equalsIgnoreCase("and")) {
						// A connector stores itself on the current field and pushes it whatever
						// its token count, then starts a new field.
						fld.m_oper = "and";
						flds.add(fld);
						fld = new asysParmField();
						toks = 0;
					} else if (st.sval.equalsIgnoreCase("or")) {
						fld.m_oper = "or";
						flds.add(fld);
						fld = new asysParmField();
						toks = 0;
					} else {
						// The first plain word of a field is its column name; any later word
						// replaces the value.
						if (toks == 0)
							fld.m_col = st.sval;
						else
							fld.m_value = st.sval;
						toks++;
					}
				} else if (st.ttype == '\'') {
					fld.m_value = st.sval;
					toks++;
				} else if (st.ttype == StreamTokenizer.TT_NUMBER) {
					fld.m_value = Integer.toString((int) st.nval);
					toks++;
				}
				st.nextToken();
			}
		} catch (Exception e) {
		}
		// A trailing field is kept only if it saw column, operator and value, so "name =" with no
		// value is dropped.
		if (toks >= 3)
			flds.add(fld);
		return flds;
	}
}
