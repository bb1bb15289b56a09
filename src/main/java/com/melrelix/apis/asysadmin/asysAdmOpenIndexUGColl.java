package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

/**
 * This class collection represents the AUTHZ Indexes that are
 * defined in the server.
 *
 * <p><b>PRIVATE INTERFACE</b></p>
 * <p>This Class is not intended for use by our customers.</p>
 *
 * @see asysAdmOpenIndexUG
 */

public class asysAdmOpenIndexUGColl extends asysApiBase
{
	private int m_op;
	public Vector m_indexes = new Vector();
	private asysWebMsg m_wMsg = null;

	/**
	 * Constructor.
	 *
	 * @param c The server connection.
	 * @param saveOrg True if the original XML message should be preserved
	 * @param wMsg Source of localized messages, or null.
	 */
	public asysAdmOpenIndexUGColl(asysConnectBase c, boolean saveOrg, asysWebMsg wMsg)
	{
		setConnect(c);
		m_saveOrg = saveOrg;
		m_wMsg = wMsg;
	}

	/**
	 * Retrieve a list of Open Indexes in the server.
	 *
	 * @param thruEngine The name of the engine to direct this API call.
	 * @param auth Authorization info returned from the asysAuthorize class.
	 * @return Standard API return code (0=success, !0=failure).
	 */
	public int retrieveIndexes(String thruEngine, String auth)
	{
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		// The list request uses the generic request 1000 with "get_indexes" and the caller's
		// authorization.
		asysParmHashtable p = createParm(t, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
		p.setValue("id", auth);
		p.setValue("authcmd", "get_indexes");

		return(xmit(t));
	}

	public int xmitResponse(asysTransact t)
	{
		// A failed call records the error and leaves the collection as it was.
		if (t.m_rCode != 0)
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		else if (m_op == 1) {
			asysParmResult res = (asysParmResult)t.m_data;

			// A successful retrieval replaces the previous contents of the collection.
			m_indexes.removeAllElements();
			for (int i = 0; i < res.count(); i++) {
				asysParmVector row = res.get(i);
				asysAdmOpenIndexUG idx = new asysAdmOpenIndexUG(getConnect(), m_wMsg);

				// Row columns 2 to 8 fill the index fields in this order; columns 0 and 1 are
				// skipped.
				idx.m_indexId = row.get(2);
				idx.m_type = row.get(3);
				idx.m_status = row.get(4);
				idx.m_descr = row.get(5);
				idx.m_engine = row.get(6);
				idx.m_userSClass = row.get(7);
				idx.m_adminSClass = row.get(8);

				m_indexes.addElement(idx);
			}
		}

		// The raw reply is stored whenever saveOrg is set, on success or failure.
		if (m_saveOrg)
			m_xmlData = t.m_orgData;
		return(t.m_rCode);
	}

	/**
	 * Search the collection for the specific indexid.
	 *
	 * @param id The indexid to search for.
	 * @return The matching object in the collection, or null if not found.
	 */
	public asysAdmOpenIndexUG findIndex(String id)
	{
		// Exact, case-sensitive match on the index id; the first match wins and null is returned
		// when none is found.
		asysAdmOpenIndexUG ret = null;

		for (int i=0; i < m_indexes.size(); i++)
		{
			ret = (asysAdmOpenIndexUG)m_indexes.elementAt(i);

			if (ret.m_indexId.equals(id))
				break;

			ret = null;
		}

		return(ret);
	}

	// Overrides for virtual methods in the asysApiBase object

	public int getCollCount() { return(m_indexes.size()); }

	public asysApiBase getCollObject(int index)
	{
		// An out-of-range position gives null rather than an exception.
		if (index >= 0 && index < m_indexes.size())
			return((asysApiBase)m_indexes.elementAt(index));
		return(null);
	}
}
