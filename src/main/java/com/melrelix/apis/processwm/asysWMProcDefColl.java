/*
 * Fetches the process definitions available to the current user and keeps them as asysWMProcDef
 * objects in m_vProcDefs. retrieve sets m_op and sends a PROCESS transaction through xmit. The
 * reply comes back through xmitResponse, which checks m_op to decide how to read the rows.
 * findProcDef and the index accessors only read the list left by the last successful retrieve.
 */
package com.melrelix.apis.processwm;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

public class asysWMProcDefColl extends asysApiBase {
	private int			m_op;
	public  Vector		m_vProcDefs = new Vector();

	public asysWMProcDefColl (asysConnectBase c, boolean saveOrg) {
		setConnect(c);
		m_saveOrg = saveOrg;
	}

	public int retrieve () {
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		createParm(t, "$USER$", asysCmnd.PROCESS_USR_GETPROCDEFS);
		return xmit(t);
	}

	public int xmitResponse(asysTransact t) {
		// Prep to parse the result
		if (t.m_rCode != 0) { //in case of errors
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);

		} else if (m_op == 1) {
			asysParmResult res = (asysParmResult)t.m_data;
			// The list is cleared only on a successful reply, so each retrieve replaces the
			// previous contents. An error reply leaves the old list in place.
			m_vProcDefs.clear();
			for (int i=0; i<res.count(); i++) {
				asysParmVector	row		= res.get(i);
				asysWMProcDef	procDef	= new asysWMProcDef(getConnect());
				// Column 0 of each row is not read; columns 1 to 4 fill the four fields.
				procDef.m_userSClass	= row.get(1);
				procDef.m_id			= row.get(2);
				procDef.m_descr			= row.get(3);
				procDef.m_procDefClass	= row.get(4);
				m_vProcDefs.addElement(procDef);
			}
		}

		// When the collection was built with saveOrg true, the raw reply is kept even if the reply
		// carried an error code.
		if (m_saveOrg)
			m_xmlData = t.m_orgData;

		return t.m_rCode;
	}

	public asysWMProcDef findProcDef (String id) {
		// Try to find a process definition with the specified id
		asysWMProcDef ret = null;
		for (int i = 0; i < m_vProcDefs.size(); i++) {
			ret = (asysWMProcDef)m_vProcDefs.elementAt(i);
			// The first definition whose id matches exactly (case-sensitive) is returned; null
			// means no match.
			if (ret.m_id.equals(id)) {
				break;
			} else {
				ret = null;
			}
		}
		return ret;
	}

	public int getCollCount () {
		return m_vProcDefs.size();
	}

	public asysApiBase getCollObject (int index) {
		// An index outside 0..size-1 gives null instead of throwing.
		if (index < 0 || index >= m_vProcDefs.size())
			return null;
		else
			return (asysApiBase)m_vProcDefs.elementAt(index);
	}
}
