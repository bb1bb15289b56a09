/*
 * Fetches the roles of the current user and keeps them as asysWMRole objects in m_vRoles. retrieve
 * sets m_op and sends a PROCESS transaction through xmit. xmitResponse rebuilds the list from the
 * reply rows when no error came back. findRole and the index accessors then read from that list.
 */
package com.melrelix.apis.processwm;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

public class asysWMRoleColl extends asysApiBase {

	private int			m_op;
	public  Vector		m_vRoles = new Vector();

	public asysWMRoleColl (asysConnectBase c, boolean saveOrg) {
		setConnect(c);
		m_saveOrg = saveOrg;
	}

	public int retrieve () {
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		createParm(t, "$USER$", asysCmnd.PROCESS_USR_GETUSERROLES);
		return xmit(t);
	}

	public int xmitResponse(asysTransact t) {
		// Prep to parse the result
		if (t.m_rCode != 0) { //in case of errors
			// On error the previous role list is kept, since only the success branch clears it.
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);

		} else if (m_op == 1) {
			asysParmResult res = (asysParmResult)t.m_data;
			m_vRoles.clear();
			for (int i=0; i<res.count(); i++) {
				asysParmVector	row		= res.get(i);
				asysWMRole Role	= new asysWMRole(getConnect());
				// Column 0 holds the role id and column 1 its description; further columns are not
				// read.
				Role.m_id		= row.get(0);
				Role.m_descr	= row.get(1);
				m_vRoles.addElement(Role);
			}
		}

		// With saveOrg true, the raw reply is kept whether or not it carried an error.
		if (m_saveOrg)
			m_xmlData = t.m_orgData;

		return t.m_rCode;
	}

	public asysWMRole findRole (String id) {
		// Try to find a role with the specified id
		asysWMRole ret = null;
		for (int i = 0; i < m_vRoles.size(); i++) {
			ret = (asysWMRole)m_vRoles.elementAt(i);
			// Exact, case-sensitive match; the first hit is returned, or null when none matches.
			if (ret.m_id.equals(id)) {
				break;
			} else {
				ret = null;
			}
		}
		return ret;
	}

	public int getCollCount () {
		return m_vRoles.size();
	}

	public asysApiBase getCollObject (int index) {
		// An out-of-range index gives null instead of throwing.
		if (index < 0 || index >= m_vRoles.size())
			return null;
		else
			return (asysApiBase)m_vRoles.elementAt(index);
	}
}	//class
