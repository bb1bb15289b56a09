package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

/**
 * This class is used to manage a AUTHZ Index with the AXIS Userware server.
 *
 * <p><b>PRIVATE INTERFACE</b></p>
 * <p>This Class is not intended for use by our customers.</p>
 *
 * @see asysAdmOpenIndexUGColl
 */

public class asysAdmOpenIndexUG extends asysApiBase
{
	// Pending operation: 1=modify, 2=enable, 3=disable, 4=exists check
	private int m_op;
	/**
	 * Defaults: type "1", status "2", security classes "NONE"; these values are sent as they stand
	 * if the caller leaves them.
	 */
	public String m_indexId = "";
	public String m_type = "1";
	public String m_status = "2";
	public String m_descr = "";
	public String m_engine = "XVARMAUTH_MAIN";
	public String m_userSClass = "NONE";
	public String m_adminSClass = "NONE";
	private asysWebMsg m_wMsg = null;

	public asysParmList m_sqlLines = null;
	public boolean			m_exists = true;

	/**
	 * Constructor.
	 *
	 * @param c The server connection.
	 * @param wMsg Source of localized messages, or null.
	 */
	public asysAdmOpenIndexUG(asysConnectBase c, asysWebMsg wMsg)
	{
		setConnect(c);
		m_wMsg = wMsg;
	}

	/**
	 * Create a new AUTHZ Index.
	 *
	 * @param thruEngine The name of the engine to direct this API call.
	 * @param auth Authorization info returned from the asysAuthorize class.
	 * @return Standard API return code (0=success, !0=failure).
	 */
	public int create(String thruEngine, String auth)
	{
		// Id and description must be non-blank; unlike the non-AUTHZ index there is no user table
		// to check.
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

		// Mode 1 means the reply only carries a return code, and no local field is updated.
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		// Every AUTHZ request goes through request 1000 with the authorization string; "authcmd"
		// selects the action.
		asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
		p.setValue("id", auth);
		p.setValue("authcmd", "add_index");
		p.setValue("indexid", m_indexId);
		p.setValue("type", m_type);
		p.setValue("descr", m_descr);
		p.setValue("engine", m_engine);
		p.setValue("usersclass", m_userSClass);
		p.setValue("adminsclass", m_adminSClass);

		return(xmit(t));
	}

	/**
	 * Update an AUTHZ Index.
	 *
	 * @param thruEngine The name of the engine to direct this API call.
	 * @param auth Authorization info returned from the asysAuthorize class.
	 * @return Standard API return code (0=success, !0=failure).
	 */
	public int update(String thruEngine, String auth)
	{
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

		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
		p.setValue("id", auth);
		p.setValue("authcmd", "upd_index");
		p.setValue("indexid", m_indexId);
		p.setValue("type", m_type);
		p.setValue("descr", m_descr);
		p.setValue("engine", m_engine);
		p.setValue("usersclass", m_userSClass);
		p.setValue("adminsclass", m_adminSClass);

		return(xmit(t));
	}

	/**
	 * Delete an AUTHZ index.
	 *
	 * @param thruEngine The name of the engine to direct this API call.
	 * @param auth Authorization info returned from the asysAuthorize class.
	 * @return Standard API return code (0=success, !0=failure).
	 */
	public int delete(String thruEngine, String auth)
	{
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
		p.setValue("id", auth);
		p.setValue("authcmd", "del_index");
		p.setValue("indexid", m_indexId);

		return(xmit(t));
	}

	/**
	 * Enable an AUTHZ Index.
	 *
	 * @param thruEngine The name of the engine to direct this API call.
	 * @param auth Authorization info returned from the asysAuthorize class.
	 * @param sql SQL statements to execute.
	 * @return Standard API return code (0=success, !0=failure).
	 */
	public int enable(String thruEngine, String auth, String sql)
	{
		// Mode 2 lets xmitResponse keep returned SQL lines and set status "1" only when the reply
		// holds no data.
		m_op = 2;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
		p.setValue("id", auth);
		p.setValue("authcmd", "enable_index");
		p.setValue("indexid", m_indexId);
		p.setValue("enable", "1");
		p.setValue("sql", sql);

		return(xmit(t));
	}

	/**
	 * Check for the existence of an AUTHZ index.
	 *
	 * @param thruEngine The name of the engine to direct this API call.
	 * @param auth Authorization info returned from the asysAuthorize class.
	 * @return Standard API return code (0=success, !0=failure).
	 */
	public int exists(String thruEngine, String auth)
	{
		// Mode 4 makes xmitResponse read the "exists" answer into m_exists.
		m_op = 4;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
		p.setValue("id", auth);
		p.setValue("authcmd", "exists_index");
		p.setValue("indexid", m_indexId);

		return(xmit(t));
	}

	/**
	 * Disable an AUTHZ Index.
	 *
	 * @param thruEngine The name of the engine to direct this API call.
	 * @param auth Authorization info returned from the asysAuthorize class.
	 * @return Standard API return code (0=success, !0=failure).
	 */
	public int disable(String thruEngine, String auth)
	{
		// Disable uses the same "enable_index" command as enable, with "enable" set to "0"; mode 3
		// then sets m_status to "0".
		m_op = 3;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
		p.setValue("id", auth);
		p.setValue("authcmd", "enable_index");
		p.setValue("indexid", m_indexId);
		p.setValue("enable", "0");

		return(xmit(t));
	}

	/**
	 * Add a field to this AUTHZ index.
	 *
	 * @param thruEngine The name of the engine to direct this API call.
	 * @param auth Authorization info returned from the asysAuthorize class.
	 * @param col The column name.
	 * @param descr The field description.
	 * @param typeid The field type id.
	 * @param usersclass The user security class.
	 * @param colorder The column order.
	 * @return Standard API return code (0=success, !0=failure).
	 */
	public int createField(String thruEngine, String auth, String col, String descr,
						   String typeid, String usersclass, String colorder)
	{
		// Only the column name is validated; the other values go to the server as given.
		if (col == null || col.trim().length() == 0) {
			String error = webMsg("asys.indexfields","Invalid Column Name");
			setLastError(error);
			return(3);
		}

		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
		p.setValue("id", auth);
		p.setValue("authcmd", "add_idxfield");
		p.setValue("indexid", m_indexId);
		p.setValue("col", col);
		p.setValue("descr", descr);
		p.setValue("typeid", typeid);
		p.setValue("usersclass", usersclass);
		p.setValue("colorder", colorder);

		return(xmit(t));
	}

	/**
	 * Update a field of this AUTHZ index.
	 *
	 * @param thruEngine The name of the engine to direct this API call.
	 * @param auth Authorization info returned from the asysAuthorize class.
	 * @param col The column name.
	 * @param descr The field description.
	 * @param typeid The field type id.
	 * @param usersclass The user security class.
	 * @return Standard API return code (0=success, !0=failure).
	 */
	public int updateField(String thruEngine, String auth, String col,
						   String descr, String typeid, String usersclass)
	{
		if (col == null || col.trim().length() == 0) {
			String error = webMsg("asys.indexfields","Invalid Column Name");
			setLastError(error);
			return(3);
		}

		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
		p.setValue("id", auth);
		p.setValue("authcmd", "upd_idxfield");
		p.setValue("indexid", m_indexId);
		p.setValue("col", col);
		p.setValue("descr", descr);
		p.setValue("typeid", typeid);
		p.setValue("usersclass", usersclass);

		return(xmit(t));
	}

	/**
	 * Delete a field from this AUTHZ index.
	 *
	 * @param thruEngine The name of the engine to direct this API call.
	 * @param auth Authorization info returned from the asysAuthorize class.
	 * @param col The column name.
	 * @return Standard API return code (0=success, !0=failure).
	 */
	public int deleteField(String thruEngine, String auth, String col)
	{
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
		p.setValue("id", auth);
		p.setValue("authcmd", "del_idxfield");
		p.setValue("indexid", m_indexId);
		p.setValue("col", col);

		return(xmit(t));
	}

	/**
	 * Move a field up for this AUTHZ index.
	 *
	 * @param thruEngine The name of the engine to direct this API call.
	 * @param auth Authorization info returned from the asysAuthorize class.
	 * @param col The column name.
	 * @return Standard API return code (0=success, !0=failure).
	 */
	public int moveFieldUp(String thruEngine, String auth, String col)
	{
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
		p.setValue("id", auth);
		// Up and down share "reorder_idxfield"; "direction" "1" is up and "2" is down.
		p.setValue("authcmd", "reorder_idxfield");
		p.setValue("indexid", m_indexId);
		p.setValue("col", col);
		p.setValue("direction", "1");

		return(xmit(t));
	}

	/**
	 * Move a field down for this AUTHZ index.
	 *
	 * @param thruEngine The name of the engine to direct this API call.
	 * @param auth Authorization info returned from the asysAuthorize class.
	 * @param col The column name.
	 * @return Standard API return code (0=success, !0=failure).
	 */
	public int moveFieldDown(String thruEngine, String auth, String col)
	{
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
		p.setValue("id", auth);
		p.setValue("authcmd", "reorder_idxfield");
		p.setValue("indexid", m_indexId);
		p.setValue("col", col);
		p.setValue("direction", "2");

		return(xmit(t));
	}

	/**
	 * Applies the reply according to the mode set by the last request; on failure only the error
	 * is recorded.
	 */
	public int xmitResponse(asysTransact t)
	{
		if (t.m_rCode != 0)
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		else if (m_op != 1) {
			if (m_op == 2) {
				// Any returned data is taken as SQL lines and leaves the status unchanged.
				m_sqlLines = (asysParmList)t.m_data;
				if (t.m_data == null)
					m_status = "1";
			}
			else if (m_op == 3) {
				m_status = "0";
			}
			else if (m_op == 4) {
				asysParmHashtable h = (asysParmHashtable)t.m_data;

				// m_exists changes only when the reply has a table, and any value other than
				// "yes", in any case, counts as false.
				if (h != null) {
					String exists = h.getValue("exists");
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
	 * Maps upper-case names to members; unknown names give an empty string.
	 */
	public String getField(String fname)
	{
		if (fname.equals("INDEXID")) {
			return(m_indexId);
		}
		else if (fname.equals("TYPE")) {
			return(m_type);
		}
		else if (fname.equals("STATUS")) {
			return(m_status);
		}
		else if (fname.equals("DESCR")) {
			return(m_descr);
		}
		else if (fname.equals("ENGINE")) {
			return(m_engine);
		}
		else if (fname.equals("USERSCLASS")) {
			return(m_userSClass);
		}
		else if (fname.equals("ADMINSCLASS")) {
			return(m_adminSClass);
		}

		return("");
	}

	/**
	 * Uses the untranslated text when no message source was given.
	 */
	private String webMsg(String page, String msg)
	{
		if (m_wMsg != null)
			return(m_wMsg.getMsg(page, msg));
		else
			return(msg);
	}
}
