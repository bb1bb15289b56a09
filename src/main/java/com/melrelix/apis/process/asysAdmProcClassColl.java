package com.melrelix.apis.process;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

/**
 *  collection of process class definitions.
 * 
 */
public class asysAdmProcClassColl extends asysApiBase {

	private int m_op;
	public Vector m_pClasses = new Vector();

/**
 * asysAdmProcClassColl default constructor
 * @param c asysConnectBase
 */
public asysAdmProcClassColl(asysConnectBase c, boolean saveOrg)
{
	setConnect(c);
	m_saveOrg = saveOrg;
}


/**
* retrieve a list of process classes
* @return int transaction completion code
*/
public int retrieveClasses() {
	// Set before xmit so xmitResponse parses the result rows as process classes.
	m_op = 1;
	asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
	// Sends request 2002 under the "$ADMIN$" parameter of a PROCESS transaction.
	createParm(t, "$ADMIN$", asysCmnd.PROCESS_ADM_GETPROCCLASSES);
	return xmit(t);
}


/**
 * Called by base class to process response data for this particular command
 * @param t asysTransact
 * @return int completion code
 */
public int xmitResponse(asysTransact t) {

	if (t.m_rCode != 0) {
		setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
	} else if (m_op == 1) {
		asysParmResult res = (asysParmResult)t.m_data;
		for (int i = 0; i < res.count(); i++) {
			asysParmVector row = res.get(i);
			asysAdmProcClass c = new asysAdmProcClass(getConnect());
			// Columns 2 to 8 hold the class attributes; columns 0 and 1 are not read.
			c.m_procClassId = row.get(2);
			c.m_descr = row.get(3);
			c.m_procType = row.get(4);
			c.m_runtimeModule = row.get(5);
			c.m_adminModule = row.get(6);
			c.m_operModule = row.get(7);
			c.m_adminSClass = row.get(8);
			m_pClasses.addElement(c);
		}
	} 
	if (m_saveOrg) m_xmlData = t.m_orgData;
	return t.m_rCode;
}

/**
 * Returns the first class whose id matches exactly, or null when there is none.
 */
public asysAdmProcClass findClass(String id) {

	asysAdmProcClass ret = null;
	for (int i = 0; i < m_pClasses.size(); i++) {
		ret = (asysAdmProcClass)m_pClasses.elementAt(i);
		if (ret.m_procClassId.equals(id)) break;
		ret = null;
	}
	return ret;
}


/**
 * The subset shares the same class objects and does not keep the original reply data.
 */
public asysAdmProcClassColl makeTypeSubset(String ptype) {

	asysAdmProcClassColl ret = new asysAdmProcClassColl(getConnect(), false);
	for (int i = 0; i < m_pClasses.size(); i++) {
		asysAdmProcClass tst = (asysAdmProcClass)m_pClasses.elementAt(i);
		if (tst.m_procType.equals(ptype) && !excludeClass(tst.m_procClassId)) {
			ret.m_pClasses.addElement(tst);
		}
	}

	return ret;
}

/**
 * INVOKEPCTRL is always left out of type subsets.
 */
private boolean excludeClass(String pclass) {
	boolean ret = false;
	if (pclass.equals("INVOKEPCTRL")) ret = true;
	return ret;
}

/**
 * Return the number of collection items in this collection.
 * Convenience method when amount not known by owning object.
 *
 * @return int count (0 if empty)
 */
  public int getCollCount() {
	return m_pClasses.size();
  }

/**
 * Get the collection item indicated. Typically cast to desired object
 * by the caller.
 *
 * @param index, 0 is first
 * @return asysApiBase collection object
 */
  public asysApiBase getCollObject(int index) {
	if (index >= 0 && index < m_pClasses.size()) {
		return (asysApiBase)m_pClasses.elementAt(index);
	}
	return null;
  }




}
