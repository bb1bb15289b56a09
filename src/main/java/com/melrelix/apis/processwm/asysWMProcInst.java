/*
 * Stands for one process instance on the server. Until start succeeds, m_id is empty: attribute
 * assignments are kept locally in m_htTmpAttrs, and terminate, destroy, suspend, resume and
 * removeAttr send nothing. Every request sets m_op, builds a PROCESS transaction and passes it to
 * xmit. The reply arrives in xmitResponse, which uses m_op to update m_state, take the new id, or
 * rebuild the attribute, audit or activity-audit lists. Because m_op holds only the latest
 * request, each reply is read according to whichever call set it last.
 */
package com.melrelix.apis.processwm;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.asysConnectSimpleSecure;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmField;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class asysWMProcInst extends asysApiBase {
	private int			m_op;

	/**
	 * m_state is always set from the TXT constants below, never from these numeric codes.
	 */
	public static final String READY		= "1";
	public static final String SUSPENDED	= "2";
	public static final String COMPLETED	= "3";
	public static final String TERMINATEED	= "4";

	public static final String TXTREADY		= "READY";
	public static final String TXTSUSPENDED	= "SUSPENDED";
	public static final String TXTCOMPLETED	= "COMPLETED";
	public static final String TXTTERMINATED= "TERMINATED";

	// Attribute filter definition
	public static final int PROCINST_ATTRS_GENERAL			= 1;
	public static final int PROCINST_ATTRS_DATA				= 2;
	public static final int PROCINST_ATTRS_EXDATA			= 3;
	public static final int PROCINST_ATTRS_ATTACH			= 4;
	/**
	 * retrieveAttrs accepts any value from 1 to 8. xmitResponse marks attributes as attachments
	 * only for 4, so the refresh variant 8 does not mark them.
	 */
	public static final int PROCINST_ATTRS_GENERAL_WREFRESH	= 5;
	public static final int PROCINST_ATTRS_DATA_WREFRESH	= 6;
	public static final int PROCINST_ATTRS_EXDATA_WREFRESH	= 7;
	public static final int PROCINST_ATTRS_ATTACH_WREFRESH	= 8;

	// ProcDefFields for Process Instances

	public static final String PROCINST_ID					= "$ID$";
	public static final String PROCINST_DESCR				= "$DESCR$";
	public static final String PROCINST_STATE				= "$STATE$";
	public static final String PROCINST_CREATEMETHOD		= "$CREATEMETHOD$";
	public static final String PROCINST_CREATEDATA			= "$CREATEDATA$";
	public static final String PROCINST_RESPONSESTATE		= "$RESPONSESTATE$";
	public static final String PROCINST_STARTTIME			= "$STARTTIME$";
	public static final String PROCINST_DEFID				= "$DEFID$";
	public static final String PROCINST_DEFREV				= "$DEFREV$";
	/**
	 * start and assignAttr treat $DESCR$ and $PRI$ specially, mapping them to the descr and pri
	 * parameters. Every other key is sent as a field.
	 */
	public static final String PROCINST_PRIORITY			= "$PRI$";

	public String			m_id = "";
	public String			m_elementId = "";
	public String			m_descr = "";
	/**
	 * The state text starts as READY even before the instance exists on the server.
	 */
	public String			m_state = TXTREADY;
	public String			m_priority = "";
	public String			m_procDefId = "";
	/**
	 * Overwritten from the "type" value echoed back with each successful attribute retrieve.
	 */
	public int				m_nFilterType = PROCINST_ATTRS_GENERAL;
	public Vector			m_vAttrs = new Vector();
	public Hashtable		m_htTmpAttrs = new Hashtable();	//track newly added but not set attributes until start.
	public Vector			m_vAudits = new Vector();
	public Vector			m_vActAudits = new Vector();

	/**
	 * The definition id given here is what start creates the instance from. It may be "" and later
	 * filled in by setProcessInstanceId.
	 */
	public asysWMProcInst (asysConnectBase c, String szProcDefId) {
		setConnect(c);
		m_procDefId = szProcDefId;
	}

	public int start () {
		// m_op is set to 3 even when m_id is already filled and nothing is sent.
		m_op = 3; //start proc instance
		if (m_id.equals("")) { // only if we have not already started the instance
			asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
			asysParmList pl = new asysParmList();
			// The field list is attached as the transaction data here; buffered attributes other
			// than description and priority are appended to it in the loop below.
			pl.m_class = "asysParmField";
			t.m_data = pl;
			asysParmHashtable p = createParm(t, m_procDefId, asysCmnd.PROCESS_USR_CREATEPROCINST);

			//Set required fields which user hasn't had the chance to setup yet.
			p.setValue("responsestate", "0");

			// The user name goes into createdata only when the connection's class name matches one
			// of these two names exactly. A subclass or any other connection sends "".
			Object o = (Object)getConnect();
			if (o.getClass().getName().equals("com.melrelix.apis.asysConnectData")) {
				p.setValue("createdata", ((asysConnectData)getConnect()).getUser());
			} else if (o.getClass().getName().equals("com.melrelix.apis.asysConnectSimpleSecure")) {
				p.setValue("createdata", ((asysConnectSimpleSecure)getConnect()).getUser());
			} else {
				p.setValue("createdata", "");
			}
			p.setValue("createmethod", "0");
			//Just in case these hadn't been set...
			p.setValue("descr", "");
			// These defaults are written before the loop so buffered values can overwrite them.
			// For example, assignAttr("$PRI$", "1") before start sends pri=1 instead of 3.
			p.setValue("pri", "3");
			//Now add 'any' proc instance attributes
			for (Enumeration e = m_htTmpAttrs.keys(); e.hasMoreElements();) {
				// Hashtable enumeration order is unspecified, so fields reach the list in no
				// particular order.
				String key = (String)e.nextElement();
				String value = (String)m_htTmpAttrs.get(key);
				if (key.equals(PROCINST_DESCR)) {
					p.setValue("descr", value);
				} else if (key.equals(PROCINST_PRIORITY)) {
					p.setValue("pri", value);
				} else {
					asysParmField field = new asysParmField();
					field.m_col = key;
					field.m_value = value;
					pl.add(field);
				}
			}

			// m_id is filled only when xmitResponse handles a successful op-3 reply. Until then it
			// stays "", and the calls guarded on m_id keep doing nothing.
			return xmit(t);
		} else {
			return 0;
		}
	}

	public int terminate () {
		// The 0 returned here equals the no-error code that xmitResponse passes back, so the
		// result alone doesn't show whether anything was sent.
		if (m_id.equals("")) { // only if we already have performed a start...
			return 0;
		}

		m_op = 4; //terminate proc instance
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysWMUtil ut = new asysWMUtil();
		ut.parseProcInstId(m_id);
		// After parseProcInstId, ut's definition id, revision and unique id fill def, rev and
		// instid. The same pattern is repeated by every call below that addresses the existing
		// instance.
		asysParmHashtable p = createParm(t, ut.m_procDefId, asysCmnd.PROCESS_USR_PROCINSTTERMINATE);
		p.setValue("def", ut.m_procDefId);
		p.setValue("rev", ut.m_revision);
		p.setValue("instid", ut.m_uniqueId);

		return xmit(t);
	}


	public int destroy (boolean destroyLocalAtt) {
		if (m_id.equals("")) { // only if we already have performed a start...
			return 0;
		}

		// Because op 4 is reused, a successful destroy also leaves m_state as TERMINATED.
		m_op = 4; //destroy proc instance, treated like a terminate
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysWMUtil ut = new asysWMUtil();
		ut.parseProcInstId(m_id);
		asysParmHashtable p = createParm(t, ut.m_procDefId, asysCmnd.PROCESS_USR_PROCINSTDESTROY);
		p.setValue("def", ut.m_procDefId);
		p.setValue("rev", ut.m_revision);
		p.setValue("instid", ut.m_uniqueId);
		// atop carries destroyLocalAtt as "1" or "0".
		if (destroyLocalAtt)
			p.setValue("atop", "1");
		else
			p.setValue("atop", "0");

		return xmit(t);
	}


	public int suspend () {
		if (m_id.equals("")) { // only if we already have performed a start...
			return 0;
		}

		// On success xmitResponse sets m_state to SUSPENDED; resume (op 6) sets it back to READY.
		m_op = 5; //suspend proc instance
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysWMUtil ut = new asysWMUtil();
		ut.parseProcInstId(m_id);
		asysParmHashtable p = createParm(t, ut.m_procDefId, asysCmnd.PROCESS_USR_PROCINSTSUSPEND);
		p.setValue("def", ut.m_procDefId);
		p.setValue("rev", ut.m_revision);
		p.setValue("instid", ut.m_uniqueId);

		return xmit(t);
	}


	public int resume () {
		if (m_id.equals("")) { // only if we already have performed a start...
			return 0;
		}

		m_op = 6; //resume proc instance
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysWMUtil ut = new asysWMUtil();
		ut.parseProcInstId(m_id);
		asysParmHashtable p = createParm(t, ut.m_procDefId, asysCmnd.PROCESS_USR_PROCINSTRESUME);
		p.setValue("def", ut.m_procDefId);
		p.setValue("rev", ut.m_revision);
		p.setValue("instid", ut.m_uniqueId);

		return xmit(t);
	}


	/**
	 * Binds this object to an existing instance. If no definition id is set yet, the text before
	 * the first colon becomes the definition id: "ORDER:2:17" gives "ORDER". Without a colon it
	 * stays "".
	 */
	public void setProcessInstanceId (String szProcInstId) {
		m_id = szProcInstId;
		if (m_procDefId.equals("")) {
			// get the procDefId
			int nPos = m_id.indexOf(":");
			if (nPos >= 0) {
				m_procDefId = m_id.substring(0, nPos);
			}
		}
	}

	public int assignAttr (String attrName, String attrValue) {
		// Once started, every call sends the assignment to the server at once and nothing is
		// buffered.
		if (m_id.equals("")) { // not started yet
			//store in temporary collection, and allow new intitial inst to pick them up.
			m_htTmpAttrs.put(attrName, attrValue);
			// m_priority and m_descr mirror the value only on this pre-start path; after start
			// they are not updated from assignments.
			if (attrName.equals(PROCINST_PRIORITY))
				m_priority = attrValue;
			else if (attrName.equals(PROCINST_DESCR))
				m_descr = attrValue;
			return 0;
		}

		m_op = 8; //assign attribute
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		// setup data to reflect attribute to assign
		asysParmList pl = new asysParmList();
		pl.m_class = "asysParmField";
		asysParmField field = new asysParmField();
		field.m_col = attrName;
		field.m_value = attrValue;
		pl.add(field);

		t.m_data = pl;
		asysWMUtil ut = new asysWMUtil();
		ut.parseProcInstId(m_id);
		asysParmHashtable p = createParm(t, ut.m_procDefId, asysCmnd.PROCESS_USR_SETPINSTATTRS);
		p.setValue("def", ut.m_procDefId);
		p.setValue("rev", ut.m_revision);
		p.setValue("instid", ut.m_uniqueId);

		return xmit(t);
	}

	public int removeAttr (String attrName) {
		// Before start nothing is sent, the entry already buffered in m_htTmpAttrs stays, and the
		// result is 0.
		if (!m_id.equals("")) {		// only if we already have performed a start.
			m_op = 9; //remove attribute
			asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
			// setup data to reflect attribute to remove
			asysParmList pl = new asysParmList();
			pl.m_class = "asysParmField";
			asysParmField field = new asysParmField();
			field.m_col = attrName;
			// Only the column name is given, since a removal needs no value.
			pl.add(field);

			t.m_data = pl;
			asysWMUtil ut = new asysWMUtil();
			ut.parseProcInstId(m_id);
			asysParmHashtable p = createParm(t, ut.m_procDefId, asysCmnd.PROCESS_USR_DELPINSTATTRS);
			p.setValue("def", ut.m_procDefId);
			p.setValue("rev", ut.m_revision);
			p.setValue("instid", ut.m_uniqueId);

			return xmit(t);
		}
		return 0;
	}

	public int retrieveAttrs (int filterType) {
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");

		asysWMUtil ut = new asysWMUtil();
		ut.parseProcInstId(m_id);
		asysParmHashtable p = createParm(t, ut.m_procDefId, asysCmnd.PROCESS_USR_GETPINSTATTRS);
		//should screen for legal set of options here, not just 'any out of 8'.
		if (filterType < PROCINST_ATTRS_GENERAL || filterType > PROCINST_ATTRS_ATTACH_WREFRESH)
			filterType = PROCINST_ATTRS_GENERAL;
		// xmitResponse reads "type" back from t.m_parm to set m_nFilterType, so this parameter
		// must be present on every attribute request.
		p.setValue("type", Integer.toString(filterType));
		p.setValue("def", ut.m_procDefId);
		p.setValue("rev", ut.m_revision);
		p.setValue("instid", ut.m_uniqueId);

		return xmit(t);
	}

	public int retrieveAudits () {
		m_op = 2;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");

		asysWMUtil ut = new asysWMUtil();
		ut.parseProcInstId(m_id);
		asysParmHashtable p = createParm(t, ut.m_procDefId, asysCmnd.PROCESS_USR_GETPINSTSEQAUDIT);
		p.setValue("def", ut.m_procDefId);
		p.setValue("rev", ut.m_revision);
		p.setValue("instid", ut.m_uniqueId);

		return xmit(t);
	}

	public int retrieveActAudits () {
		m_op = 7;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");

		asysWMUtil ut = new asysWMUtil();
		ut.parseProcInstId(m_id);
		asysParmHashtable p = createParm(t, ut.m_procDefId, asysCmnd.PROCESS_USR_GETPINSTACTAUDIT);
		p.setValue("def", ut.m_procDefId);
		p.setValue("rev", ut.m_revision);
		p.setValue("instid", ut.m_uniqueId);

		return xmit(t);
	}

	/**
	 * Unlike retrieveAttrs, the filter value here is sent unchecked.
	 */
	public int retrieveActAudits (int filterType) {
		m_op = 7;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");

		asysWMUtil ut = new asysWMUtil();
		ut.parseProcInstId(m_id);
		asysParmHashtable p = createParm(t, ut.m_procDefId, asysCmnd.PROCESS_USR_GETPINSTACTAUDIT);
		p.setValue("def", ut.m_procDefId);
		p.setValue("rev", ut.m_revision);
		p.setValue("instid", ut.m_uniqueId);
		p.setValue("type", Integer.toString(filterType));

		return xmit(t);
	}


	/**
	 * A reply with a nonzero code only records the error and leaves every local list, id and state
	 * unchanged. Otherwise the branch chosen by m_op interprets the data, and the reply code is
	 * returned in both cases.
	 */
	public int xmitResponse(asysTransact t) {
		// Prep to parse the result
		if (t.m_rCode != 0) { //in case of errors
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);

		} else if (m_op == 1) {
			asysParmResult res = (asysParmResult)t.m_data;
			m_vAttrs.clear();
			// remember which filter type was retrieved
			asysParmHashtable p = (asysParmHashtable)t.m_parm;
			m_nFilterType = Integer.parseInt(p.getValue("type"));
			for (int i=0; i<res.count(); i++) {
				asysParmVector	row		= res.get(i);
				asysWMAttribute attr	= new asysWMAttribute();
				attr.m_name		= row.get(0);
				attr.m_value	= row.get(1);
				attr.m_descr	= row.get(2);
				// Only filter 4 sets type 1 on the attributes; the other attributes keep whatever
				// asysWMAttribute starts with.
				if (m_nFilterType == PROCINST_ATTRS_ATTACH) {
					attr.m_nType = 1;
				}
				m_vAttrs.addElement(attr);
			}
		} else if (m_op == 2) {
			// Like the other retrieves, audits replace the previously retrieved collection.
			asysParmResult res = (asysParmResult)t.m_data;
			m_vAudits.clear();
			for (int i=0; i<res.count(); i++) {
				asysParmVector	row		= res.get(i);
				asysWMAudit audit = new asysWMAudit();
				audit.m_when 	= row.get(0);
				audit.m_event 	= row.get(1);
				audit.m_what 	= row.get(2);
				audit.m_actor 	= row.get(3);
				audit.m_detail 	= row.get(4);
				m_vAudits.addElement(audit);
			}
		} else if (m_op == 3) {  //start process instance
			//flagged as started.
			m_state = TXTREADY;

			asysParmHashtable p = (asysParmHashtable)t.m_parm;
			// The server-assigned ids are stored here, and the buffered attributes are cleared
			// because they already went out with the create request.
			m_id = p.getValue("newid");
			m_elementId = p.getValue("neweid");
			m_htTmpAttrs.clear();	//removed the temp attrs
		} else if (m_op == 4) {  //abort process instance
			m_state = TXTTERMINATED;
		} else if (m_op == 5) {  //suspend process instance
			m_state = TXTSUSPENDED;
		} else if (m_op == 6) {  //resume process instance
			m_state = TXTREADY;
		} else if (m_op == 7) {
			asysParmResult res = (asysParmResult)t.m_data;

			m_vActAudits.clear();
			for (int i=0; i<res.count(); i++) {
				asysParmVector	row		= res.get(i);

				//make some assumptions here on how the result columns are laid out
				String procInstId = row.get(3);
				String actInstId = row.get(2);
				asysWMActInst ainst = new asysWMActInst(getConnect(), procInstId, actInstId);
				ainst.m_descr 			= row.get(0);
				ainst.m_startTime 		= row.get(1);
				ainst.m_actClassId 		= row.get(4);
				ainst.m_handler 		= row.get(5);
				ainst.m_priority 		= row.get(6);
				ainst.m_createTime 		= row.get(7);
				ainst.m_readyTime 		= row.get(8);
				ainst.m_reserveTime 	= row.get(9);
				ainst.m_reserveId 		= row.get(10);
				ainst.m_completeTime 	= row.get(11);
				ainst.m_exitTime 		= row.get(12);
				ainst.m_state 			= row.get(13);
				ainst.m_procDefId 		= row.get(14);
				ainst.m_procDefRev 		= row.get(15);
				ainst.m_waitMsg 		= row.get(16);
				ainst.m_deadlineMsg 	= row.get(17);

				ainst.m_iCreateTime 	= Integer.parseInt(row.get(18));
				ainst.m_iExitTime 	= Integer.parseInt(row.get(19));

				m_vActAudits.addElement(ainst);
			}
		} else if (m_op == 8) { //Assign attribute

		} else if (m_op == 9) { //Remove attribute

		}

		return t.m_rCode;
	}

	/**
	 * A linear search on exact, case-sensitive name; returns the first match or null.
	 */
	public asysWMAttribute findAttr (String attrName) {
		// Try to find a proce attribute with the specified name
		asysWMAttribute ret = null;
		for (int i = 0; i < m_vAttrs.size(); i++) {
			ret = (asysWMAttribute)m_vAttrs.elementAt(i);
			if (ret.m_name.equals(attrName)) {
				break;
			} else {
				ret = null;
			}
		}
		return ret;
	}

	public int getAttrCollCount () {
		return m_vAttrs.size();
	}

	public asysWMAttribute getAttrCollObject (int index) {
		asysWMAttribute ret = null;

		// An index outside 0..size-1 gives null.
		if (index >= 0 && index < m_vAttrs.size()) {
			ret = (asysWMAttribute)m_vAttrs.elementAt(index);
		}
		return ret;
	}

	public int getAuditCollCount () {
		return m_vAudits.size();
	}

	public asysWMAudit getAuditCollObject (int index) {
		if (index < 0 || index >= m_vAudits.size())
			return null;
		else
			return (asysWMAudit)m_vAudits.elementAt(index);
	}

	/**
	 * An insertion sort: each audit is placed before the first sorted entry whose key is greater,
	 * ignoring case. Keys "b", "A", "a" end as "A", "a", "b". A field outside 0..4 compares ""
	 * with "", so the order is kept.
	 */
	public void sortAuditColl (int field) {	// 0=date,1=event,2=activity,3=user,4=detail
		Vector newItems = new Vector();
		for (int i = 0; i < m_vAudits.size(); i++) {
			asysWMAudit row = (asysWMAudit)m_vAudits.elementAt(i);
			boolean inserted = false;
			// Sort A - the long way round, enter each item in alphabetical order
			for (int j = 0; j < newItems.size(); j++) {
				asysWMAudit tst = (asysWMAudit)newItems.elementAt(j);
				int compare = 0;
				String sRow = ""; //strings to compare
				String sTst = "";
				if (field == 0) {
					sRow = row.m_when;
					sTst = tst.m_when;
				} else if (field == 1) {
					sRow = row.m_event;
					sTst = tst.m_event;
				} else if (field == 2) {
					sRow = row.m_what;
					sTst = tst.m_what;
				} else if (field == 3) {
					sRow = row.m_actor;
					sTst = tst.m_actor;
				} else if (field == 4) {
					sRow = row.m_detail;
					sTst = tst.m_detail;
				}
				// The strict greater-than test keeps entries with equal keys in their arrival
				// order.
				compare = sTst.compareToIgnoreCase(sRow);
				if (compare > 0) {
					newItems.insertElementAt(row, j);
					inserted = true;
					break;
				}
			}
			if (!inserted)
				newItems.addElement(row);
		}
		// A new Vector replaces the field, so references to the old m_vAudits keep the unsorted
		// order.
		m_vAudits = newItems;
	}

    /**
     * FILTERTYPE returns the numeric filter as a string; any unknown key gives "".
     */
    public String getField( String fname ) {
		if ( fname.equals("PROCINSTID") )
			return( m_id );
		else if ( fname.equals("DESCR") )
			return( m_descr );
		else if ( fname.equals("STATE") )
			return( m_state );
		else if ( fname.equals("PRIORITY") )
			return( m_priority );
		else if ( fname.equals("PROCDEFID") )
			return( m_procDefId );
		else if ( fname.equals("FILTERTYPE") )
			return( Integer.toString(m_nFilterType));
		else
			return( "" );
	}


	public int getActAuditCollCount () {
		return m_vActAudits.size();
	}

	public asysWMActInst getActAuditCollObject (int index) {
		// An index outside 0..size-1 gives null.
		if (index < 0 || index >= m_vActAudits.size())
			return null;
		else
			return (asysWMActInst)m_vActAudits.elementAt(index);
	}

}	// class
