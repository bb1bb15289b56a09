package com.melrelix.apis.processwm;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

/**
* asysWMActInst class provides support for activity instances
*
* Methods:
*          retrieveAttrs: retrieve activity instance attributes
*          findAttr: find an attribute in its collection
*          getAttrCollObject: return an attribute element
*          getAttrCollCount: return number of attribute items
*
* Special Properties:
*          ACTINST_ATTRS_GENERAL: general attributes retrieval filter type
*          ACTINST_ATTRS_EXPT: exception attributes retrieval filter type
**/

public class asysWMActInst extends asysApiBase
{
	// retrieve activity instances filter types
	public static final int 	ACTINST_ATTRS_GENERAL = 1;		// retrieve general attributes
	public static final int 	ACTINST_ATTRS_EXPT = 2;			// retrieve exception attributes

	// exception types
	public static final String	EXACTINSTID = "$ACTINSTID$";		// activity instance id
	public static final String	EXPROCINSTID = "$PROCINSTID$";	// process instance id
	public static final String	EXORGACTINSTID = "$ORGACTINSTID$";// original activity instance id
	public static final String	EXPTTYPE = "$EXPTTYPE$";			// exception type
	public static final String	EXTIMEIN = "$TIMEIN$";			// exception down time
	public static final String	EXTIMEOUT = "$TIMEOUT$";			// exception out time
	public static final String	EXREASON = "$REASON$";			// exception reason
	public static final String	EXRESULT = "$RESULT$";			// exception hanlding result

	public static final String	ACTINSTID = "$ACTINSTID$";		// activity instance id
	public static final String	ACTCLASSID = "$ACTCLASSID$";		// activity class id
	public static final String	ACTHANDLER = "$HANDLER$";			// activity handler
	public static final String	ACTPRIORITY = "$PRIORITY$";		// activity priority
	public static final String	ACTSTATE = "$STATE$";				// activity state
	public static final String	ACTCREATETIME = "$CREATETIME$";	// activity create time
	public static final String	ACTREADYTIME = "$READYTIME$";		// activity ready time
	public static final String	ACTCOMPLETETIME = "$COMPLETETIME$";// activity completed time
	public static final String	ACTEXITTIME = "$EXITTIME$";		// activity exit time
	public static final String	ACTRESERVEID = "$RESERVEID$";		// activity reserve id
	public static final String	ACTRESERVETIME = "$RESERVETIME$";	// activity reserve time
	public static final String 	ACTCHECKHINT = "$CHECKHINT$";		// checkin/out hint file name

	public		String			m_id = "";							// activity instance id
	public		String			m_descr = "";						// activity instance description
	public		String			m_procInstId = "";					// process instance id
	public		String			m_startTime = "";					// process start time
	public		String			m_actClassId = "";					// activity class id
	public		String			m_handler = "";						// activity instance handler
	public		String			m_priority = "";						// activity priority
	public		String			m_createTime = "";					// create time
	public		String			m_readyTime = "";						// ready time
	public		String			m_reserveTime = "";					// reserve time
	public		String			m_reserveId = "";						// reserve id
	public		String			m_completeTime = "";					// complete time
	public		String			m_exitTime = "";						// exit time
	public		String			m_state = "";						// state
	public		String			m_procDefId = "";						// process definition id
	public		String			m_procDefRev = "";					// process definition revision
	public		String			m_waitMsg = "";						// wait message
	public		String			m_deadlineMsg = "";					// deadline message
	public		int				m_iCreateTime = 0;					// actual integer create time
	public		int				m_iExitTime = 0;					// actual integer exit time
	public		int				m_nFilterType;

	public		Vector			m_vAttrs = new Vector();		// activity instance attributes collection

	private		int				m_op;							// internal operation

	/**
	* @param c asysConnectBase
	* @param procInstId String process instance id
	* @param actInstId String activity instance id
	**/

	public asysWMActInst(asysConnectBase c, String procInstId, String actInstId)
	{
		setConnect(c);

		m_procInstId = procInstId;
		m_id = actInstId;
	}

	/**
	* retrieve activity instance attributes
	*
	* @param filterType integer filter type ACTINST_ATTRS_GENERAL; ACTINST_ATTRS_EXPT
	* @return integer return code
	**/

	public int retrieveAttrs(int filterType)
	{
		asysParmHashtable p;
		asysWMUtil ut;

		// Every request here tags the transaction as the general-attributes operation, so
		// xmitResponse fills the attribute list for both filter types; the chosen filter travels
		// only in the "type" parameter.
		m_op = ACTINST_ATTRS_GENERAL;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");

		// parse process instance id
		ut = new asysWMUtil();
		// The combined process instance id is split into definition id, revision and unique id,
		// which are then sent as separate parameters.
		ut.parseProcInstId(m_procInstId);

		p = createParm(t, ut.m_procDefId, asysCmnd.PROCESS_USR_GETACTINSTATTRS);
		// Any value other than the two filter constants is sent as ACTINST_ATTRS_GENERAL, so the
		// server only ever sees 1 or 2.
		if(filterType != ACTINST_ATTRS_GENERAL && filterType != ACTINST_ATTRS_EXPT)
			filterType = ACTINST_ATTRS_GENERAL;
		p.setValue("type", Integer.toString(filterType));
		p.setValue("def", ut.m_procDefId);
		p.setValue("rev", ut.m_revision);
		p.setValue("instid", ut.m_uniqueId);
		p.setValue("actinstid", m_id);

		return xmit(t);
	}

	/**
	* process response
	*
	* @param t asysTransact
	* @return integer return code
	**/

	public int xmitResponse(asysTransact t)
	{
		asysParmHashtable p;
		asysParmVector row;
		asysWMAttribute attr;
		asysParmResult res;
		int i;

		if(t.m_rCode != 0)
		{
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}
		else
		{
			if(m_op == ACTINST_ATTRS_GENERAL)
			{
				// The previous attributes are dropped before filling, so a successful call
				// replaces the list instead of appending to it; on an error response the old list
				// is kept.
				m_vAttrs.clear();
				p = (asysParmHashtable) t.m_parm;
				// The filter type is read back from the returned parameters rather than from the
				// request, so it reflects what the server answered; a missing or non-numeric value
				// throws NumberFormatException.
				m_nFilterType = Integer.parseInt(p.getValue("type"));
				res = (asysParmResult) t.m_data;
				for(i = 0; i < res.count(); i++)
				{
						row = res.get(i);
						attr = new asysWMAttribute();
						// Each result row is taken as a name in column 0 and a value in column 1;
						// other columns are ignored.
						attr.m_name = row.get(0);
						attr.m_value = row.get(1);
						m_vAttrs.addElement(attr);
				}
			}
		}
		return t.m_rCode;
	}

	/**
	* find an attribute in the collection
	*
	* @param attrName String attribute name
	* @return asysWMAttribute
	**/

	public asysWMAttribute findAttr(String attrName)
	{
		// Returns the first attribute whose name matches exactly and case-sensitively, or null
		// when none matches or the list is empty.
		asysWMAttribute ret = null;
		int i;

		for(i = 0; i < m_vAttrs.size(); i++)
		{
			ret = (asysWMAttribute) m_vAttrs.elementAt(i);
			if(ret.m_name.equals(attrName))
				break;
			// Reset on each miss so that null, not the last element, is returned when the loop
			// finishes without a match.
			ret = null;
		}
		return ret;
	}

	/**
	* retrieve number of attributes
	*
	* @return integer attribute count
	**/

	public int getAttrCollCount()
	{
		return m_vAttrs.size();
	}

	/**
	* retrieve indexed attribute
	*
	* @param index integer index value
	* @return asysWMAttribute
	**/

	public asysWMAttribute getAttrCollObject(int index)
	{
		asysWMAttribute ret = null;

		// An index out of range gives null instead of an exception.
		if(index < 0 || index >= m_vAttrs.size())
		{
			ret = null;
		}
		else
		{
			ret = (asysWMAttribute) m_vAttrs.elementAt(index);
		}
		return ret;
	}

	/**
	* retrieve field value
	*
	* @param fname String field name
	* @return String field value
	**/

	public String getField(String fname)
	{
		// Unknown field names give an empty string; a null name throws NullPointerException.
		if(fname.equals("ACTINSTID"))
		{
			return m_id;
		}
		else if(fname.equals("DESCR"))
		{
			return m_descr;
		}
		else if(fname.equals("PROCINSTID"))
		{
			return m_procInstId;
		}
		else if(fname.equals("FILTERTYPE"))
		{
			return Integer.toString(m_nFilterType);
		}
		return "";
	}

}
