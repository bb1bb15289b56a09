/*
 * Queues SQL statements with their string parameters, then sends them to a database engine as
 * gateway transactions and keeps any query result for reading. Each addStatement overload funnels
 * into addStatement(String, Vector), which appends to two parallel vectors. execute sends one
 * statement with its own command, or several as one batch. executeSelect sends only the first
 * statement and stores the reply in m_result, which getCount and getField then read. Statements
 * must be added before either execute method is called, and getField needs a successful
 * executeSelect first.
 */
package com.melrelix.agents.process;

import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

public class dbDynamic {

	private asysAgentProcess	m_env = null;
	private String						m_processor;
	/**
	 * Parallel lists: entry i of m_parms is the Vector of strings bound to the statement at entry
	 * i of m_sqls, and both stay null until the first addStatement.
	 */
	private Vector						m_sqls, m_parms;
	/**
	 * Sent as the "ignore" value only on the single-statement path; it is "" unless setIgnoreError
	 * sets it to "1".
	 */
	private String						m_ignoreError = "";
	/**
	 * Filled only by a successful executeSelect.
	 */
	public asysParmResult			m_result = null;
	/**
	 * When set, execute reuses this gateway instead of building a new one; executeSelect always
	 * builds its own.
	 */
	public asysConnectGateway		m_con = null;

	//--------------------------------------------
	public dbDynamic(asysAgentProcess env, String processor) {
		m_env = env;
		m_processor = processor;
	}

	//--------------------------------------------
	public void addStatement(String sql) {
		addStatement(sql, new Vector());
	}

	//--------------------------------------------
	public void addStatement(String sql, String parm1) {
		// Each fixed-arity overload wraps its arguments, in order, into a new Vector and delegates
		// to addStatement(String, Vector).
		Vector parms = new Vector();
		parms.addElement(parm1);
		addStatement(sql, parms);
	}

	//--------------------------------------------
	public void addStatement(String sql, String parm1, String parm2) {
		Vector parms = new Vector();
		parms.addElement(parm1);
		parms.addElement(parm2);
		addStatement(sql, parms);
	}

	//--------------------------------------------
	public void addStatement(String sql, String parm1, String parm2, String parm3) {
		Vector parms = new Vector();
		parms.addElement(parm1);
		parms.addElement(parm2);
		parms.addElement(parm3);
		addStatement(sql, parms);
	}

	//--------------------------------------------
	public void addStatement(String sql, String parm1, String parm2, String parm3, String parm4) {
		Vector parms = new Vector();
		parms.addElement(parm1);
		parms.addElement(parm2);
		parms.addElement(parm3);
		parms.addElement(parm4);
		addStatement(sql, parms);
	}

	//--------------------------------------------
	public void addStatement(String sql, String parm1, String parm2, String parm3, String parm4, String parm5) {
		Vector parms = new Vector();
		parms.addElement(parm1);
		parms.addElement(parm2);
		parms.addElement(parm3);
		parms.addElement(parm4);
		parms.addElement(parm5);
		addStatement(sql, parms);
	}

	//--------------------------------------------
	public void addStatement(String sql, String parm1, String parm2, String parm3, String parm4, String parm5, String parm6) {
		Vector parms = new Vector();
		parms.addElement(parm1);
		parms.addElement(parm2);
		parms.addElement(parm3);
		parms.addElement(parm4);
		parms.addElement(parm5);
		parms.addElement(parm6);
		addStatement(sql, parms);
	}

	//--------------------------------------------
	public void addStatement(String sql, String parm1, String parm2, String parm3, String parm4, String parm5, String parm6, String parm7) {
		Vector parms = new Vector();
		parms.addElement(parm1);
		parms.addElement(parm2);
		parms.addElement(parm3);
		parms.addElement(parm4);
		parms.addElement(parm5);
		parms.addElement(parm6);
		parms.addElement(parm7);
		addStatement(sql, parms);
	}

	//--------------------------------------------
	public void addStatement(String sql, String parm1, String parm2, String parm3, String parm4, String parm5, String parm6, String parm7, String parm8) {
		Vector parms = new Vector();
		parms.addElement(parm1);
		parms.addElement(parm2);
		parms.addElement(parm3);
		parms.addElement(parm4);
		parms.addElement(parm5);
		parms.addElement(parm6);
		parms.addElement(parm7);
		parms.addElement(parm8);
		addStatement(sql, parms);
	}

	//--------------------------------------------
	public void addStatement(String sql, String parm1, String parm2, String parm3, String parm4, String parm5, String parm6, String parm7, String parm8, String parm9) {
		Vector parms = new Vector();
		parms.addElement(parm1);
		parms.addElement(parm2);
		parms.addElement(parm3);
		parms.addElement(parm4);
		parms.addElement(parm5);
		parms.addElement(parm6);
		parms.addElement(parm7);
		parms.addElement(parm8);
		parms.addElement(parm9);
		addStatement(sql, parms);
	}

	//--------------------------------------------
	public void addStatement(String sql, String parm1, String parm2, String parm3, String parm4, String parm5, String parm6, String parm7, String parm8, String parm9, String parm10) {
		Vector parms = new Vector();
		parms.addElement(parm1);
		parms.addElement(parm2);
		parms.addElement(parm3);
		parms.addElement(parm4);
		parms.addElement(parm5);
		parms.addElement(parm6);
		parms.addElement(parm7);
		parms.addElement(parm8);
		parms.addElement(parm9);
		parms.addElement(parm10);
		addStatement(sql, parms);
	}

	//--------------------------------------------
	public void addStatement(String sql, Vector parms) {
		// Both vectors are created together so that they always have the same length.
		if(m_sqls == null) {
			m_sqls = new Vector();
			m_parms = new Vector();
		}
		m_sqls.addElement(sql);
		// The caller's Vector is stored by reference, so later changes to it are what execute
		// sends.
		m_parms.addElement(parms);
	}

	//--------------------------------------------
	public void setIgnoreError() {
		m_ignoreError = "1";
	}

	//--------------------------------------------
	public boolean execute(StringBuffer err) {
		asysConnectGateway gateway;
		if (m_con == null)
			gateway = new asysConnectGateway(m_processor, m_env.m_cmnds, false);
		else
			gateway = m_con;
		int i, j;
		// If no statement was added, nothing is sent and execute returns true.
		if(m_sqls != null) {
			if(m_sqls.size() == 1) {
				// single statement
				asysTransact out = getGatewayTrans(asysCmnd.PROCESS_DB_EXECUTESQL);
				// The cast holds because getGatewayTrans always places an asysParmHashtable in
				// m_parm.
				asysParmHashtable table = (asysParmHashtable)out.m_parm;
				table.setValue("ignore", m_ignoreError);
				table.setValue("sql", (String) m_sqls.elementAt(0));
				asysParmVector parms = new asysParmVector();
				Vector vParms = (Vector)m_parms.elementAt(0);
				for(j = 0;j < vParms.size();j++)
					parms.add((String)vParms.elementAt(j));
				out.m_data = parms;
				asysTransact in = gateway.xmit(out);
				// A null reply means the transmission itself failed, so the text comes from the
				// gateway; a nonzero m_rCode means the engine reported the failure.
				if(in == null) {
					err.append(gateway.m_lastError);
					return false;
				}
				if(in.m_rCode != 0) {
					err.append(in.m_errMsg);
					return false;
				}
			}
			else if(m_sqls.size() > 1) {
				// several statements, sent as alternating sql / parameter vectors
				asysTransact out = getGatewayTrans(asysCmnd.PROCESS_DB_EXECUTEMULTISQL);
				// Entries alternate between statement and parameters: statement A with (x) and
				// statement B with no parameters give [A], [x], [B], [], four entries in all.
				asysParmList list = new asysParmList();
				asysParmVector sql, parms;
				for(i = 0;i < m_sqls.size();i++) {
					sql = new asysParmVector();
					sql.add((String) m_sqls.elementAt(i));
					list.add(sql);
					parms = new asysParmVector();
					Vector vParms = (Vector)m_parms.elementAt(i);
					for(j = 0;j < vParms.size();j++)
						parms.add((String)vParms.elementAt(j));
					list.add(parms);
				}
				out.m_data = list;
				asysTransact in = gateway.xmit(out);
				if(in == null) {
					err.append(gateway.m_lastError);
					return false;
				}
				if(in.m_rCode != 0) {
					err.append(in.m_errMsg);
					return false;
				}
			}
		}
		return true;
	}

	//--------------------------------------------
	public boolean executeSelect(int cols, int rowSize, StringBuffer err) {
		// Only statement 0 is used and m_con is ignored; at least one addStatement call is
		// required, since a null m_sqls makes the elementAt call throw.
		asysConnectGateway gateway = new asysConnectGateway(m_processor, m_env.m_cmnds, false);
		asysTransact out = getGatewayTrans(asysCmnd.PROCESS_DB_EXECUTESELECTSQL);
		asysParmHashtable table = (asysParmHashtable)out.m_parm;
		table.setValue("sql", (String) m_sqls.elementAt(0));
		// The counts travel as decimal strings, so cols 3 becomes "3".
		table.setValue("cols", Integer.toString(cols));
		table.setValue("rowsize", Integer.toString(rowSize));
		table.setValue("islist", "0");
		asysParmVector parms = new asysParmVector();
		Vector vParms = (Vector)m_parms.elementAt(0);
		for(int j = 0;j < vParms.size();j++)
			parms.add((String)vParms.elementAt(j));
		out.m_data = parms;
		asysTransact in = gateway.xmit(out);
		if(in == null) {
			err.append(gateway.m_lastError);
			return false;
		}
		if(in.m_rCode != 0) {
			err.append(in.m_errMsg);
			return false;
		}
		// The reply data is cast to asysParmResult and kept for getCount and getField.
		m_result = (asysParmResult)in.m_data;
		return true;
	}

	//--------------------------------------------
	public int getCount() {
		// Returns 0 until a successful executeSelect has set the result.
		if(m_result != null)
			return m_result.count();
		return 0;
	}

	//--------------------------------------------
	public String getField(int row, int col) {
		// Row and column indexes go straight to the result, and m_result is null until a
		// successful executeSelect.
		asysParmVector vRow = m_result.get(row);
		return vRow.get(col);
	}

	//----------------------------------------
	private asysTransact getGatewayTrans(int cmd) {
		// The requested database command travels as m_subCmd of the parameter table inside an
		// engine-command transaction.
		asysTransact out = m_env.newTransact(asysCmnd.DATA_ENGINECMD, 2);
		asysParmHashtable table = new asysParmHashtable();
		table.m_subCmd = cmd;
		out.m_parm = table;
		return out;
	}

}
