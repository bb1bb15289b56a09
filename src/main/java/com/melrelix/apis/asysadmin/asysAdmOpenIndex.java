package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

/**
 * This class is used to manage a classic Open Index (non-AUTHZ) with the AXIS Userware server.
 *
 * <p><b>PRIVATE INTERFACE</b></p>
 * <p>This Class is not intended for use by our customers.</p>
 *
 * @see asysAdmOpenIndexColl
 */

public class asysAdmOpenIndex extends asysApiBase
{
	// Pending operation: 1=modify, 2=enable, 3=disable, 4=exists check
	private int m_op;
	private asysWebMsg m_wMsg = null;
	public String		m_indexId = "";
	public String		m_descr = "";
	public String		m_userSClass = "";
	public String		m_adminSClass = "";
	public String		m_userTable = "";
	public String		m_hasElements = "";
	public String		m_hasDuplicates = "";
	public String		m_secureColumn = "";
	public String		m_indexValidationModule = "";
	public String		m_searchValidationModule = "";
	public String 		m_indexType = "";
	public String 		m_elementType = "";
	public String		m_status = "";

	public asysParmList		m_sqlLines = null;
	public boolean			m_exists = true;

	/**
	 * Constructor.
	 *
	 * @param c The server connection.
	 * @param wMsg Source of localized messages, or null.
	 */
	public asysAdmOpenIndex(asysConnectBase c, asysWebMsg wMsg)
	{
		setConnect(c);
		m_wMsg = wMsg;
	}

	/**
	 * Create an Open Index.
	 *
	 * @param engine The name of the engine to direct this API call.
	 * @return Standard API return code (0=success, !0=failure).
	 */
	public int create(String engine)
	{
		// Each required field is checked before anything is sent, so a blank or whitespace-only
		// id, description or table fails locally with code 3 and no transaction goes to the
		// server.
		if (m_indexId == null || m_indexId.trim().length() == 0) {
			String error = webMsg("asys.indexedit","Invalid Index Id");
			setLastError(error);
			return(3);
		}
		if (m_descr == null || m_descr.trim().length() == 0) {
			String error = webMsg("asys.indexedit","Invalid Description");
			setLastError(error);
			return(3);
		}
		if (m_userTable == null || m_userTable.trim().length() == 0) {
			String error = webMsg("asys.indexedit","Invalid User Table Name");
			setLastError(error);
			return(3);
		}

		// Mode 1 tells xmitResponse to record only the return code and error, leaving m_status,
		// m_sqlLines and m_exists untouched.
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		// Request 1141 creates the index and 1142 updates it; both send the same field set, so a
		// new field must be added to both methods.
		asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_ADDOPENINDX);
		p.setValue("indexid", m_indexId);
		p.setValue("descr", m_descr);
		p.setValue("usersclass", m_userSClass);
		p.setValue("adminsclass", m_adminSClass);
		p.setValue("table", m_userTable);
		p.setValue("haselements", m_hasElements);
		p.setValue("hasdups", m_hasDuplicates);
		p.setValue("securecol", m_secureColumn);
		p.setValue("imodule", m_indexValidationModule);
		p.setValue("smodule", m_searchValidationModule);
		p.setValue("type", m_indexType);
		p.setValue("etype", m_elementType);

		// xmit hands the reply to xmitResponse, and its return code is passed straight back to the
		// caller.
		return(xmit(t));
	}

	/**
	 * Update an Open Index.
	 *
	 * @param engine The name of the engine to direct this API call.
	 * @return Standard API return code (0=success, !0=failure).
	 */
	public int update(String engine)
	{
		// Same validation as create; update also refuses a blank description or user table.
		if (m_indexId == null || m_indexId.trim().length() == 0) {
			String error = webMsg("asys.indexedit","Invalid Index Id");
			setLastError(error);
			return(3);
		}
		if (m_descr == null || m_descr.trim().length() == 0) {
			String error = webMsg("asys.indexedit","Invalid Description");
			setLastError(error);
			return(3);
		}
		if (m_userTable == null || m_userTable.trim().length() == 0) {
			String error = webMsg("asys.indexedit","Invalid User Table Name");
			setLastError(error);
			return(3);
		}

		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_UPDOPENINDX);
		p.setValue("indexid", m_indexId);
		p.setValue("descr", m_descr);
		p.setValue("usersclass", m_userSClass);
		p.setValue("adminsclass", m_adminSClass);
		p.setValue("table", m_userTable);
		p.setValue("haselements", m_hasElements);
		p.setValue("hasdups", m_hasDuplicates);
		p.setValue("securecol", m_secureColumn);
		p.setValue("imodule", m_indexValidationModule);
		p.setValue("smodule", m_searchValidationModule);
		p.setValue("type", m_indexType);
		p.setValue("etype", m_elementType);

		return(xmit(t));
	}

	/**
	 * Delete an open index.
	 *
	 * @param engine The name of the engine to direct this API call.
	 * @return Standard API return code (0=success, !0=failure).
	 */
	public int delete(String engine)
	{
		// Delete sends only the index id and does no local check, so an empty id goes to the
		// server as it stands.
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_DELOPENINDX);
		p.setValue("indexid", m_indexId);

		return(xmit(t));
	}

	/**
	 * Enable an Open Index.
	 *
	 * @param engine The name of the engine to direct this API call.
	 * @param sql SQL statements to execute.
	 * @return Standard API return code (0=success, !0=failure).
	 */
	public int enable(String engine, String sql)
	{
		// Mode 2 lets xmitResponse keep any SQL lines the server returns and mark the index
		// enabled only when none come back.
		m_op = 2;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_ENABLEOPENINDX);
		p.setValue("indexid", m_indexId);
		// Enable and disable share request 1144; only the "enable" flag, "1" or "0", tells them
		// apart.
		p.setValue("enable", "1");
		p.setValue("sql", sql);

		return(xmit(t));
	}

	/**
	 * Check for the existence of an Open Index.
	 *
	 * @param engine The name of the engine to direct this API call.
	 * @return Standard API return code (0=success, !0=failure).
	 */
	public int exists(String engine)
	{
		// Mode 4 makes xmitResponse read the "exists" answer into m_exists.
		m_op = 4;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_OPENINDXEXISTS);
		p.setValue("indexid", m_indexId);

		return(xmit(t));
	}

	/**
	 * Disable an Open Index.
	 *
	 * @param engine The name of the engine to direct this API call.
	 * @return Standard API return code (0=success, !0=failure).
	 */
	public int disable(String engine)
	{
		// Mode 3 makes a successful reply set m_status to "0" locally.
		m_op = 3;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_ENABLEOPENINDX);
		p.setValue("indexid", m_indexId);
		p.setValue("enable", "0");

		return(xmit(t));
	}

	/**
	 * Create a field for this index.
	 *
	 * @param engine The name of the engine to direct this API call.
	 * @param col The column name.
	 * @param descr The field description.
	 * @param typeid The field type id.
	 * @param usersclass The user security class.
	 * @param colorder The column order.
	 * @return Standard API return code (0=success, !0=failure).
	 */
	public int createField(String engine, String col, String descr, String typeid,
						   String usersclass, String colorder)
	{
		// Only the column name is checked; description, type and order are sent as given, null
		// included.
		if (col == null || col.trim().length() == 0) {
			String error = webMsg("asys.indexfields","Invalid Column Name");
			setLastError(error);
			return(3);
		}

		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_ADDINDXFIELD);
		p.setValue("indexid", m_indexId);
		p.setValue("col", col);
		p.setValue("descr", descr);
		p.setValue("typeid", typeid);
		p.setValue("usersclass", usersclass);
		p.setValue("colorder", colorder);

		return(xmit(t));
	}

	/**
	 * Update the field for this index.
	 *
	 * @param engine The name of the engine to direct this API call.
	 * @param col The column name.
	 * @param descr The field description.
	 * @param typeid The field type id.
	 * @param usersclass The user security class.
	 * @return Standard API return code (0=success, !0=failure).
	 */
	public int updateField(String engine, String col, String descr,
						   String typeid, String usersclass)
	{
		if (col == null || col.trim().length() == 0) {
			String error = webMsg("asys.indexfields","Invalid Column Name");
			setLastError(error);
			return(3);
		}

		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_UPDINDXFIELD);
		p.setValue("indexid", m_indexId);
		p.setValue("col", col);
		p.setValue("descr", descr);
		p.setValue("typeid", typeid);
		p.setValue("usersclass", usersclass);

		return(xmit(t));
	}

	/**
	 * Delete the field for this index.
	 *
	 * @param engine The name of the engine to direct this API call.
	 * @param col The column name.
	 * @return Standard API return code (0=success, !0=failure).
	 */
	public int deleteField(String engine, String col)
	{
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_DELINDXFIELD);
		p.setValue("indexid", m_indexId);
		p.setValue("col", col);

		return(xmit(t));
	}

	/**
	 * Move the specified field up in the order for this index.
	 *
	 * @param engine The name of the engine to direct this API call.
	 * @param col The column name.
	 * @return Standard API return code (0=success, !0=failure).
	 */
	public int moveFieldUp(String engine, String col)
	{
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		// Up and down share request 1152; "direction" is "1" for up and "2" for down.
		asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_REORDERINDXFIELD);
		p.setValue("indexid", m_indexId);
		p.setValue("col", col);
		p.setValue("direction", "1");

		return(xmit(t));
	}

	/**
	 * Move the specified field down in the order for this index.
	 *
	 * @param engine The name of the engine to direct this service call.
	 * @param col The column name.
	 * @return Standard API return code (0=success, !0=failure).
	 */
	public int moveFieldDown(String engine, String col)
	{
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_REORDERINDXFIELD);
		p.setValue("indexid", m_indexId);
		p.setValue("col", col);
		p.setValue("direction", "2");

		return(xmit(t));
	}

	/**
	 * Applies the reply to this object according to m_op, which the last request set. On failure
	 * the server error and reasons are stored and no field changes.
	 */
	public int xmitResponse(asysTransact t)
	{
		if (t.m_rCode != 0)
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		else if (m_op != 1) {
			if (m_op == 2) {
				// A non-null reply is kept as SQL lines and the status stays unchanged; only an
				// empty reply sets m_status to "1".
				m_sqlLines = (asysParmList)t.m_data;
				if (t.m_data == null)
					m_status = "1";
			}
			else if (m_op == 3) {
				m_status = "0";
			}
			else if (m_op == 4) {
				// m_exists starts true and is changed only when the reply carries a table, so a
				// reply with no data leaves the last value in place.
				asysParmHashtable h = (asysParmHashtable)t.m_data;

				if (h != null) {
					String exists = h.getValue("exists");
					// Any value other than "yes", in any case, counts as not existing; a table
					// without an "exists" entry would throw here.
					if (exists.equalsIgnoreCase("yes"))
						m_exists = true;
					else
						m_exists = false;
				}
			}
		}

		return(t.m_rCode);
	}

	/**
	 * Maps upper-case field names to members; names that are not listed, such as the secure
	 * column, give an empty string.
	 */
	public String getField(String fname)
	{
		if (fname.equals("INDEXID")) {
			return(m_indexId);
		}
		else if (fname.equals("DESCR")) {
			return(m_descr);
		}
		else if (fname.equals("USERSCLASS")) {
			return(m_userSClass);
		}
		else if (fname.equals("ADMINSCLASS")) {
			return(m_adminSClass);
		}
		else if (fname.equals("USERTABLE")) {
			return(m_userTable);
		}
		else if (fname.equals("HASELEMENTS")) {
			return(m_hasElements);
		}
		else if (fname.equals("HASDUPLICATES")) {
			return(m_hasDuplicates);
		}
		else if (fname.equals("IMODULE")) {
			return(m_indexValidationModule);
		}
		else if (fname.equals("SMODULE")) {
			return(m_searchValidationModule);
		}
		else if (fname.equals("INDEXTYPE")) {
			return(m_indexType);
		}
		else if (fname.equals("ELEMENTTYPE")) {
			return(m_elementType);
		}
		else if (fname.equals("STATUS")) {
			return(m_status);
		}

		return("");
	}

	/**
	 * Falls back to the English text when no message source was given.
	 */
	private String webMsg(String page, String msg)
	{
		if (m_wMsg != null)
			return(m_wMsg.getMsg(page, msg));
		else
			return(msg);
	}
}
