package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

/**
 * This class collection represents the non-AUTHZ Open Indexes that are
 * defined in the server.
 *
 * <p><b>PRIVATE INTERFACE</b></p>
 * <p>This Class is not intended for use by our customers.</p>
 *
 * @see asysAdmOpenIndex
 */

public class asysAdmOpenIndexColl extends asysApiBase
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
	public asysAdmOpenIndexColl(asysConnectBase c, boolean saveOrg, asysWebMsg wMsg)
	{
		setConnect(c);
		m_saveOrg = saveOrg;
		m_wMsg = wMsg;
	}

	/**
	 * Retrieve a list of the Open Indexes in the server.
	 *
	 * @param engine The name of the engine to direct this API call.
	 * @return Standard API return code (0=success, !0=failure).
	 */
	public int retrieveIndexes(String engine)
	{
		// Mode 1 marks the reply as an index list to be parsed.
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		createParm(t, engine, asysCmnd.NATIVE_ADM_GETOPENINDXS);

		return(xmit(t));
	}

	public int xmitResponse(asysTransact t)
	{
		// On failure the error is recorded and m_indexes is left as it was.
		if (t.m_rCode != 0)
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		else if (m_op == 1) {
			asysParmResult res = (asysParmResult)t.m_data;

			// A successful retrieval replaces the previous contents of the collection.
			m_indexes.removeAllElements();
			for (int i = 0; i < res.count(); i++) {
				asysParmVector row = res.get(i);
				asysAdmOpenIndex idx = new asysAdmOpenIndex(getConnect(), m_wMsg);

				// Row columns 2 to 14 map to index fields in this fixed order; columns 0 and 1 are
				// not used.
				idx.m_indexId = row.get(2);
				idx.m_descr = row.get(3);
				idx.m_userSClass = row.get(4);
				idx.m_adminSClass = row.get(5);
				idx.m_userTable = row.get(6);
				idx.m_hasElements = row.get(7);
				idx.m_hasDuplicates = row.get(8);
				idx.m_secureColumn = row.get(9);
				idx.m_indexValidationModule = row.get(10);
				idx.m_searchValidationModule = row.get(11);
				idx.m_indexType= row.get(12);
				idx.m_elementType = row.get(13);
				idx.m_status = row.get(14);

				m_indexes.addElement(idx);
			}
		}

		// The raw reply is kept whenever saveOrg was set, whether the call succeeded or failed.
		if (m_saveOrg)
			m_xmlData = t.m_orgData;
		return(t.m_rCode);
	}

	/**
	 * Find a specific Open Index in the collection.
	 *
	 * @param id The id of the index to search for in the collection.
	 * @return The matching index, or null if not found.
	 */
	public asysAdmOpenIndex findIndex(String id)
	{
		// Returns the first entry whose id matches exactly, case included; a null id matches
		// nothing.
		asysAdmOpenIndex ret = null;

		for (int i=0; i < m_indexes.size(); i++)
		{
			ret = (asysAdmOpenIndex)m_indexes.elementAt(i);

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
		// Out-of-range indexes return null instead of throwing.
		if (index >= 0 && index < m_indexes.size())
			return((asysApiBase)m_indexes.elementAt(index));
		return(null);
	}
}
