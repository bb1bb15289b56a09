/*
 * Runs the database steps behind process revisions: checking for and creating a revision's
 * instance table, recording revisions in the revision table, reading and updating their status,
 * and creating subprocess tables. Most methods build a DATA_ENGINECMD request with
 * getGatewayTrans, put named values in its parm table, and send it through a synchronous
 * asysConnectGateway, so each call blocks until the process gateway answers. A null reply copies
 * the connection's last error into err, and a non-zero rCode copies the reply's error message;
 * both cases return false. makeInstTables first drives an index admin API over asysConnectSrvr
 * against the native gateway, then records the revision through the process gateway.
 */
package com.melrelix.agents.process;

import com.melrelix.apis.asysadmin.asysAdmOpenIndex;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Comparator;
import java.util.Vector;

/**
 The [dbCreate] utility class creates process tables.
<BR><BR>
*/
public class dbCreate
	{
	//~ Methods ................................................................

	// Check for process tables
	static public boolean checkInstTables(asysAgentProcess env, String procId, String rev, StringBuffer err)
		{
		// Get table names
		String newIdx = procId + "_" + rev;
		
		// Create and transmit the gateway request
		asysConnectGateway conn = new asysConnectGateway(procId, env.m_cmnds, false);
		// Only the sub command is set here; sendProcGateway fills in the gateway id when the
		// request is sent.
		asysTransact out = getGatewayTrans(env, asysCmnd.PROCESS_DB_CHECKINSTTABLES);
		asysParmHashtable parms = (asysParmHashtable)out.m_parm;
		// The table name is procId and rev joined by an underscore, so "ORDER" and "3" give
		// "ORDER_3".
		parms.setValue("insttable", newIdx);
		
		// The connection was built with async false, so this call waits for setResults before
		// returning.
		asysTransact in = conn.xmit(out);
		
		// Parse the response
		if (in == null)
			{
			// A null reply means the send failed or no result was stored before the wait ended;
			// the reason is in m_lastError.
			err.append(conn.m_lastError);
			return false;
			}
		if (in.m_rCode != 0)
			{
			err.append(in.m_errMsg);
			return false;
			}
		
		parms = (asysParmHashtable)in.m_parm;
		String sFound = parms.getValue("found");
		// Only the exact value "0" means not found, and any other value counts as found. Errors
		// also return false, so callers tell the cases apart by whether err was filled.
		if (sFound.equals("0")) return false;
		else return true;
		}

	// Create process tables
	static public boolean makeInstTables(asysAgentProcess env, String procId, String rev, 
			Vector flds, Vector fldDescrs, Vector fldTypes, String userSClass, String adminSClass, StringBuffer err)
		{
		// Get table names
		String newIdx = procId + "_" + rev;
		int ret;
		
		// Create instance table
		asysConnectSrvr asys = new asysConnectSrvr(procId, env.m_cmnds, false);
		// The connection has no server name, so every index request goes through sendNativeGateway
		// and blocks until answered.
		asysAdmOpenIndex idx  = new asysAdmOpenIndex(asys, null);
		
		idx.m_indexId = newIdx;
		idx.m_descr = "Instances for " + procId + " (" + rev + ")";
		idx.m_userSClass = userSClass;
		idx.m_adminSClass = adminSClass;
		idx.m_userTable = newIdx;
		idx.m_hasElements = "1";
		idx.m_hasDuplicates = "0";
		idx.m_secureColumn = "";
		idx.m_indexValidationModule = "";
		idx.m_searchValidationModule = "";
		idx.m_indexType = "0";
		idx.m_elementType = "1";
		
		// Each admin call returns non-zero on failure. The method stops at the first failure and
		// leaves in place whatever was already created.
		ret = idx.create(env.m_xvarmGateway);
		if (ret != 0)
			{
			err.append(idx.m_lastError);
			return false;
			}
		
		// Add table fields
		ret = idx.createField(env.m_xvarmGateway, "Descr", "Description", "XPROC_DESCR", "NONE", "0");
		if (ret != 0)
			{
			err.append(idx.m_lastError);
			return false;
			}
		// Six fixed columns are created first, in this order, before the caller's columns.
		ret = idx.createField(env.m_xvarmGateway, "State", "State", "XPROC_STATE", "NONE", "0");
		if (ret != 0)
			{
			err.append(idx.m_lastError);
			return false;
			}
		ret = idx.createField(env.m_xvarmGateway, "CreateMethod", "Create Method", "XPROC_STATE", "NONE", "0");
		if (ret != 0)
			{
			err.append(idx.m_lastError);
			return false;
			}
		ret = idx.createField(env.m_xvarmGateway, "CreateData", "Create Details", "XPROC_DESCR", "NONE", "0");
		if (ret != 0)
			{
			err.append(idx.m_lastError);
			return false;
			}
		ret = idx.createField(env.m_xvarmGateway, "ResponseState", "Response Status", "XPROC_STATE", "NONE", "0");
		if (ret != 0)
			{
			err.append(idx.m_lastError);
			return false;
			}
		ret = idx.createField(env.m_xvarmGateway, "StartTime", "Start Time", "XPROC_TIME", "NONE", "0");
		if (ret != 0)
			{
			err.append(idx.m_lastError);
			return false;
			}
		// flds, fldDescrs and fldTypes are read at the same index, so the other two must hold at
		// least as many entries as flds, and every entry must be a String.
		for (int i=0; i < flds.size(); i++)
			{
			String fld = (String)flds.elementAt(i);
			String fldDescr = (String)fldDescrs.elementAt(i);
			String fldType = (String)fldTypes.elementAt(i);
			ret = idx.createField(env.m_xvarmGateway, fld, fldDescr, fldType, "NONE", "0");
			if (ret != 0)
				{
				err.append(idx.m_lastError);
				return false;
				}
			}

		// Enable the user table
		ret = idx.enable(env.m_xvarmGateway, "");
		if (ret != 0)
			{
			err.append(idx.m_lastError);
			return false;
			}

		// Apply the database objects
		StringBuffer idxSql = new StringBuffer();
		// The first enable call passes no SQL. The lines read here are whatever idx.m_sqlLines
		// holds after that call, and each line, including the last, ends with CRLF.
		for (int i=0; i < idx.m_sqlLines.count(); i++)
			{
			asysParmNameValue line = (asysParmNameValue)idx.m_sqlLines.get(i);
			idxSql.append(line.m_value);
			idxSql.append("\r\n");	// CRLF
			}

		// The second enable call sends the gathered SQL text; its failure is handled like every
		// earlier step.
		ret = idx.enable(env.m_xvarmGateway, idxSql.toString());
		if (ret != 0)
			{
			err.append(idx.m_lastError);
			return false;
			}

		// Insert into revision table
		asysParmList list = new asysParmList();
		// Each caller column becomes a name-value pair with an empty value, and the list is sent
		// as the request data.
		for (int i=0; i < flds.size(); i++)
			{
			String col = (String)flds.elementAt(i);
			asysParmNameValue nv = new asysParmNameValue(col, "");
			list.add(nv);
			}
			
		asysConnectGateway conn = new asysConnectGateway(procId, env.m_cmnds, false);
		asysTransact out = getGatewayTrans(env, asysCmnd.PROCESS_DB_CREATEINSTTABLES);
		asysParmHashtable parms = (asysParmHashtable)out.m_parm;
		parms.setValue("procid", procId);
		parms.setValue("insttable", newIdx);
		// The revision table name comes from the agent environment, not from the caller.
		parms.setValue("revtable", env.m_revTable);
		parms.setValue("rev", rev);
		out.m_data = list;
		
		asysTransact in = conn.xmit(out);
		
		// Parse the response
		if (in == null)
			{
			err.append(conn.m_lastError);
			return false;
			}
		if (in.m_rCode != 0)
			{
			err.append(in.m_errMsg);
			return false;
			}
			
		// Return success
		return true;
		}
	
	// Delete revision records
	static public boolean deleteRevisionRecs(asysAgentProcess env, String procId, StringBuffer err)
		{
		// Create and transmit the gateway request
		asysConnectGateway conn = new asysConnectGateway(procId, env.m_cmnds, false);
		asysTransact out = getGatewayTrans(env, asysCmnd.PROCESS_DB_DELREVISIONRECS);
		asysParmHashtable parms = (asysParmHashtable)out.m_parm;
		parms.setValue("procid", procId);
		parms.setValue("revtable", env.m_revTable);
		
		asysTransact in = conn.xmit(out);
		
		// Parse the response
		if (in == null)
			{
			err.append(conn.m_lastError);
			return false;
			}
		if (in.m_rCode != 0)
			{
			err.append(in.m_errMsg);
			return false;
			}
			
		// Return success
		return true;
		}
	
	// Get the instance tables and status of a revision
	static public boolean getInstTables(asysAgentProcess env, String procId, String rev, StringBuffer instTable, StringBuffer actTable, 
			StringBuffer histTable, StringBuffer exptTable, StringBuffer status, StringBuffer err) 
		{
		// Create and transmit the gateway request
		asysConnectGateway conn = new asysConnectGateway(procId, env.m_cmnds, false);
		asysTransact out = getGatewayTrans(env, asysCmnd.PROCESS_DB_GETINSTRECORD);
		asysParmHashtable parms = (asysParmHashtable)out.m_parm;
		parms.setValue("procid", procId);
		parms.setValue("rev", rev);
		parms.setValue("revtable", env.m_revTable);
		
		asysTransact in = conn.xmit(out);
		
		// Parse the response
		if (in == null)
			{
			err.append(conn.m_lastError);
			return false;
			}
		if (in.m_rCode != 0)
			{
			err.append(in.m_errMsg);
			return false;
			}

		parms = (asysParmHashtable)in.m_parm;
		instTable.append(parms.getValue("insttable"));
		actTable.append(parms.getValue("acttable"));
		histTable.append(parms.getValue("histtable"));
		exptTable.append(parms.getValue("expttable"));
		status.append(parms.getValue("status"));
		
		// Return success
		return true;
		}

	// Get all instance status
	static public boolean getAllInstStatus(asysAgentProcess env, String procId, Vector revs, Vector status, StringBuffer err) 
		{
		// Create and transmit the gateway request
		asysConnectGateway conn = new asysConnectGateway(procId, env.m_cmnds, false);
		asysTransact out = getGatewayTrans(env, asysCmnd.PROCESS_DB_GETINSTREVSTATUS);
		asysParmHashtable parms = (asysParmHashtable)out.m_parm;
		parms.setValue("procid", procId);
		parms.setValue("revtable", env.m_revTable);
		
		asysTransact in = conn.xmit(out);
		
		// Parse the response
		if (in == null)
			{
			err.append(conn.m_lastError);
			return false;
			}
		if (in.m_rCode != 0)
			{
			err.append(in.m_errMsg);
			return false;
			}

		// Parse the list
		asysParmList list = (asysParmList)in.m_data;
		// Rows are sorted numerically by revision before copying, so revs and status end up as
		// parallel vectors in ascending revision order.
		list.sort(new compareRevs());
		for (int i=0; i < list.count(); i++)
			{
			asysParmVector row = (asysParmVector)list.get(i);
			// Column 0 of each row holds the revision and column 1 holds its status; both are
			// appended to the caller's vectors.
			revs.addElement(row.get(0));
			status.addElement(row.get(1));
			}
		
		// Return success
		return true;
		}

	// Mark the process instance with new status
	static public boolean markInstStatus(asysAgentProcess env, String procId, String rev, int status, StringBuffer err)
		{
		// Create and transmit the gateway request
		asysConnectGateway conn = new asysConnectGateway(procId, env.m_cmnds, false);
		asysTransact out = getGatewayTrans(env, asysCmnd.PROCESS_DB_UPDINSTRECORD);
		asysParmHashtable parms = (asysParmHashtable)out.m_parm;
		parms.setValue("procid", procId);
		parms.setValue("rev", rev);
		// The status is sent as decimal text, so 4 becomes "4".
		parms.setValue("status", Integer.toString(status));
		parms.setValue("revtable", env.m_revTable);
		
		asysTransact in = conn.xmit(out);
		
		// Parse the response
		if (in == null)
			{
			err.append(conn.m_lastError);
			return false;
			}
		if (in.m_rCode != 0)
			{
			err.append(in.m_errMsg);
			return false;
			}
			
		// Return success
		return true;
		}
		
	// Create subprocess tables
	static public boolean createSubprocTables(asysAgentProcess env, String procId, StringBuffer err) 
		{
		// Create and transmit the gateway request
		asysConnectGateway conn = new asysConnectGateway(procId, env.m_cmnds, false);
		asysTransact out = getGatewayTrans(env, asysCmnd.PROCESS_DB_CREATESUBPROCTABLE);
		asysParmHashtable parms = (asysParmHashtable)out.m_parm;
		// For procId "ORDER" this gives the table names "ORDER_sub" and "ORDER_subupd".
		parms.setValue("table", procId + "_sub");
		parms.setValue("qtable", procId + "_subupd");
		
		asysTransact in = conn.xmit(out);
		
		// Parse the response
		if (in == null)
			{
			err.append(conn.m_lastError);
			return false;
			}
		if (in.m_rCode != 0)
			{
			err.append(in.m_errMsg);
			return false;
			}
			
		// Return success
		return true;
		}
		
	//~ Worker Methods .........................................................
	
	// Build a gateway transaction for the given sub command
	static private asysTransact getGatewayTrans(asysAgentProcess env, int cmd)
		{
		// Build the request
		asysTransact out = env.newTransact(asysCmnd.DATA_ENGINECMD, 2);
		// A fresh parameter table with no gateway id, which sendProcGateway sets when the request
		// is sent.
		asysParmHashtable parms = new asysParmHashtable();
		parms.m_subCmd = cmd;
		out.m_parm = parms;
		
		return out;
		}

	//~ compareRevs class .......................................................
	
	static private class compareRevs implements Comparator
		{
		//~ Methods ....................................................

		// Compare
		public int compare(Object o1, Object o2)
			{
			asysParmVector v1 =(asysParmVector)o1;
			asysParmVector v2 =(asysParmVector)o2;

			// Revisions are compared as integers, not strings, so "10" sorts after "9". A
			// non-numeric revision makes parseInt throw and aborts the sort.
			int rev1 = Integer.parseInt(v1.get(0));
			int rev2 = Integer.parseInt(v2.get(0));

			// The difference gives the order: revisions 3 and 10 give -7, so 3 comes first.
			return(rev1 - rev2);
			}

		// Equals
		public boolean equals(Object obj)
			{
			// Only the same comparator instance counts as equal.
			if (obj == this) return true;
			else return false;
			}
		} //end of nested class compareRevs
	}
