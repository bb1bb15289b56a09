/*
 * Represents one work item and sends its check-out, check-in, test check-in and form requests over
 * the PROCESS command. Each instance-level request derives def, rev and instid by splitting
 * m_procInstId with asysWMUtil and sends m_actInstId as actinstid. Attributes staged with
 * assignAttr accumulate in two hashtables until a successful check-in clears them; uncheckout,
 * skip, retry and Exception are check-ins with a preset ACTION control. Every request method sets
 * m_op before transmitting, so xmitResponse can tell which reply layout it is parsing.
 */
package com.melrelix.apis.processwm;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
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

//-------------------------------------------------------------------
//WorkItem API
//-------------------------------------------------------------------
public class asysWMWorkItem extends asysApiBase
{
	/**
	 * Records which request is pending (1 checkout, 2 complete, 3 testComplete, 8 retrieveForm);
	 * xmitResponse branches on it.
	 */
	private int m_op;

	public static final int COMPLETE = 4;
	public static final int EXPT = 6;
	public static final int EXIT = 5;
	public static final int PREREADY = 1;
	public static final int READY = 2;
	public static final int RESERVE = 3;
	public static final int WIATTR_CONTROL = 1;
	public static final int WIATTR_FIELD =2;

	public static final String WIATTRNAME_ACTION="ACTION";
	public static final String WIATTRNAME_EXPTREASON = "EXPTREASON";
	public static final String WIATTRCTRL_EXPT="EXPT";
	public static final String WIATTRCTRL_EXPTRETRY="EXPTRETRY";
	public static final String WIATTRCTRL_EXPTSKIP="EXPTSKIP";
	public static final String WIATTRCTRL_UNCHECK = "UNCHECK";
	public static final String WIATTRCTRL_COMPLETE = "COMPLETE";

	/**
	 * Only m_procDefId is kept from this parse. Revision and unique id are re-derived from
	 * m_procInstId on every request, so a later change to m_procInstId is picked up.
	 */
	public asysWMWorkItem(asysConnectBase connect, String szProcInstId, String szWorkItemId)
	{
		setConnect(connect);
		m_procInstId = szProcInstId;
		m_actInstId = szWorkItemId;

		asysWMUtil ut = new asysWMUtil();
		ut.parseProcInstId(szProcInstId);
		m_procDefId = ut.m_procDefId;
	}

	/**
	 * Control attributes become top-level request parameters and field attributes become
	 * asysParmField rows; reusing a name replaces the earlier value. Any other attrType stores
	 * nothing and returns 128, and Hashtable rejects null names or values with
	 * NullPointerException.
	 */
	public int assignAttr(int attrType, String attrName, String attrValue)
	{
		int rc=0;
		if (attrType == WIATTR_CONTROL)
		{
			m_htAttrControls.put(attrName, attrValue);
		}
		else if (attrType == WIATTR_FIELD)
		{
			m_htAttrFields.put(attrName, attrValue);
		}
		else rc = 128;
		return rc;
	}
	public int checkout()
	{
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");

		asysWMUtil ut = new asysWMUtil();
		ut.parseProcInstId(m_procInstId);

		asysParmHashtable p = createParm(t, ut.m_procDefId, asysCmnd.PROCESS_USR_CHECKOUT);
		p.setValue("def", ut.m_procDefId);
		p.setValue("rev", ut.m_revision);
		p.setValue("instid", ut.m_uniqueId);
		p.setValue("actinstid", m_actInstId);

		int rc = xmit(t);
		return rc;
	}
	/**
	 * Sends a check-in carrying every staged attribute: controls as named parameters on p, and
	 * fields as a list attached to the transaction data.
	 */
	public int complete()
	{
		m_op = 2;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmList pl = new asysParmList();
		pl.m_class = "asysParmField";
		t.m_data = pl;

		asysWMUtil ut = new asysWMUtil();
		ut.parseProcInstId(m_procInstId);

		asysParmHashtable p = createParm(t, ut.m_procDefId, asysCmnd.PROCESS_USR_CHECKIN);
		//loop through control attributes
		Enumeration e = m_htAttrControls.keys();
		while(e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			String value = (String) m_htAttrControls.get(key);
			p.setValue(key,value);
		}
		//loop through field attributes
		e = m_htAttrFields.keys();
		while(e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			String value = (String) m_htAttrFields.get(key);
			asysParmField field = new asysParmField();
			field.m_col = key;
			field.m_value = value;
			pl.add(field);
		}
		// These are set after the control loop, so a control attribute named def, rev, instid or
		// actinstid is overwritten by the values derived here.
		p.setValue("def", ut.m_procDefId);
		p.setValue("rev", ut.m_revision);
		p.setValue("instid", ut.m_uniqueId);
		p.setValue("actinstid", m_actInstId);

		int rc = xmit(t);
		return rc;
	}
	public int uncheckout()
	{
		// Any field attributes already staged are sent with this check-in too.
		assignAttr(WIATTR_CONTROL, WIATTRNAME_ACTION, WIATTRCTRL_UNCHECK);

		int rc = complete();
		return rc;
	}
	public int skip()
	{
		assignAttr(WIATTR_CONTROL, WIATTRNAME_ACTION, WIATTRCTRL_EXPTSKIP);

		int rc = complete();
		return rc;
	}
	public int retry()
	{
		assignAttr(WIATTR_CONTROL, WIATTRNAME_ACTION, WIATTRCTRL_EXPTRETRY);

		int rc = complete();
		return rc;
	}
	/**
	 * Both controls stay staged if the check-in fails; a null reason makes Hashtable.put throw
	 * before anything is sent.
	 */
	public int Exception(String ExceptionReason)
	{
		assignAttr(WIATTR_CONTROL, WIATTRNAME_ACTION, WIATTRCTRL_EXPT);
		assignAttr(WIATTR_CONTROL, WIATTRNAME_EXPTREASON, ExceptionReason);

		int rc = complete();
		return rc;
	}

	/**
	 * Builds the same payload as complete() but with the test check-in command. xmitResponse has
	 * no branch for op 3, so staged attributes stay in place for a following complete().
	 */
	public int testComplete()
	{
		m_op = 3;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmList pl = new asysParmList();
		pl.m_class = "asysParmField";
		t.m_data = pl;

		asysWMUtil ut = new asysWMUtil();
		ut.parseProcInstId(m_procInstId);
		asysParmHashtable p = createParm(t, ut.m_procDefId, asysCmnd.PROCESS_USR_TESTCHECKIN);

		//loop through control attributes
		Enumeration e = m_htAttrControls.keys();
		while(e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			String value = (String) m_htAttrControls.get(key);
			p.setValue(key,value);
		}
		//loop through field attributes
		e = m_htAttrFields.keys();
		while(e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			String value = (String) m_htAttrFields.get(key);

			asysParmField field = new asysParmField();
			field.m_col = key;
			field.m_value = value;
			pl.add(field);
		}

		p.setValue("def", ut.m_procDefId);
		p.setValue("rev", ut.m_revision);
		p.setValue("instid", ut.m_uniqueId);
		p.setValue("actinstid", m_actInstId);

		int rc = xmit(t);
		return rc;
	}

	/**
	 * Sends def, rev and m_actClassId but no instance ids, so m_actClassId must already be set,
	 * for example by a successful checkout reply (column 4).
	 */
	public int retrieveForm()
	{
		m_op = 8;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");

		asysWMUtil ut = new asysWMUtil();
		ut.parseProcInstId(m_procInstId);

		asysParmHashtable p = createParm(t, ut.m_procDefId, asysCmnd.PROCESS_USR_GETACTIVITYFORM);
		p.setValue("def", ut.m_procDefId);
		p.setValue("rev", ut.m_revision);
		p.setValue("actclassid", m_actClassId);
		int rc = xmit(t);
		return rc;
	}
	public int xmitResponse(asysTransact t)
	{
		// On failure the error is recorded and no object state changes; the return code is passed
		// back in both cases.
		if (t.m_rCode != 0)
		{
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}
		else
		{
			if (m_op ==1)
			{
				// The checkout reply is a single row rather than a result set, and its 13 columns
				// are read by fixed position.
				asysParmVector row = (asysParmVector) t.m_data;
				m_descr = row.get(0);
				m_processStartTime = row.get(1);
				m_id = row.get(2);
				// Overwrites the id passed to the constructor, so later requests use the value
				// from the reply.
				m_procInstId = row.get(3);
				m_actClassId = row.get(4);
				m_handler = row.get(5);
				m_priority = row.get(6);
				m_activityCreateTime = row.get(7);
				m_activityReadyTime = row.get(8);
				m_reserveTime = row.get(9);
				m_reserveId = row.get(10);

				m_procDefId = row.get(11);
				m_procDefRev = row.get(12);

			}
			else if (m_op ==2)
			{
				// Clearing only after a successful check-in lets a failed one be retried without
				// restaging, while the next check-in after a success starts empty.
				m_htAttrFields.clear();
				m_htAttrControls.clear();
			}
			else if (m_op == 7)
			{
				asysParmResult res = (asysParmResult) t.m_data;
				m_vActs.clear();
				for (int i = 0; i < res.count(); i++)
				{
					asysParmVector row = res.get(i);
					String procInstId = row.get(3);
					String actInstId = row.get(2);
					asysWMActInst ainst = new asysWMActInst(getConnect(), procInstId, actInstId);
					ainst.m_descr = row.get(0);
					ainst.m_startTime = row.get(1);
					ainst.m_actClassId = row.get(4);
					ainst.m_handler = row.get(5);
					ainst.m_priority = row.get(6);
					ainst.m_createTime = row.get(7);
					ainst.m_readyTime = row.get(8);
					ainst.m_reserveTime = row.get(9);
					ainst.m_reserveId = row.get(10);
					ainst.m_completeTime = row.get(11);
					ainst.m_exitTime = row.get(12);
					ainst.m_state = row.get(13);
					ainst.m_procDefId = row.get(14);
					ainst.m_procDefRev = row.get(15);
					ainst.m_waitMsg = row.get(16);
					ainst.m_deadlineMsg= row.get(17);
					// Columns 18 and 19 must be integer strings; otherwise parseInt throws
					// NumberFormatException and m_vActs keeps only the rows added so far.
					ainst.m_iCreateTime=Integer.parseInt(row.get(18));
					ainst.m_iExitTime = Integer.parseInt(row.get(19));
					m_vActs.addElement(ainst);
				}
			}
			else if (m_op == 8)
			{
				asysParmResult res = (asysParmResult) t.m_data;
				// Each reply row becomes one asysWMFormField, replacing the previously held form.
				m_formFields.clear();
				for (int i = 0; i < res.count(); i++)
				{
					asysParmVector row = res.get(i);

					asysWMFormField ff = new asysWMFormField(getConnect());
					ff.m_label = row.get(0);
					ff.m_ctrl = row.get(1);
					ff.m_src = row.get(2);
					ff.m_srcType = row.get(3);
					ff.m_fldType = row.get(4);
					ff.m_fldLength =row.get(5);
					ff.m_fldSqlType = row.get(6);
					ff.m_fldRequired = row.get(7);
					ff.m_fldListType= row.get(8);

					m_formFields.addElement(ff);
				}
			}
		} //if rc = 0
		return t.m_rCode;
	}

	//------collection operation
	private Vector m_vActs = new Vector();
	private Vector m_formFields = new Vector();

	public int getFormCollCount()
	{
		return m_formFields.size();
	}

	public asysWMFormField getFormCollObject(int index)
	{
		// Out-of-range indexes return null rather than throwing.
		if (index >=0 && index <m_formFields.size()) return (asysWMFormField) m_formFields.elementAt(index);
		else return null;
	}

	public int getActCollCount()
	{
		return m_vActs.size();
	}
	public asysWMActInst getActCollObject(int index)
	{
		if (index >=0 && index <m_vActs.size()) return (asysWMActInst) m_vActs.elementAt(index);
		else return null;
	}

	//--- property
	public String m_id = "";
	public String m_descr = "";
	public String m_priority = "";
	public String m_procInstId = "";
	public String m_actInstId = "";
	public String m_actClassId = "";
	public String m_handler = "";
	public String m_processStartTime = "";
	public String m_activityCreateTime = "";
	public String m_activityReadyTime = "";
	public String m_reserveId = "";
	public String m_reserveTime = "";

	public String m_procDefId = "";
	public String m_procDefRev = "";
	public String m_exceptionFlag = "";
	public String m_exceptionReason = "";

	/**
	 * Set by asysWMWorkItemColl from the work list; getField exposes neither this nor m_deadline.
	 */
	public int    m_timeDeadline = 0;
	public String m_deadline = "";

	//--------control & Fields
	public Hashtable m_htAttrControls =new Hashtable();
	public Hashtable m_htAttrFields =new Hashtable();


	/**
	 * Names are matched exactly and case-sensitively; ACTINSTCLASSID returns m_actClassId, and any
	 * unknown name returns an empty string.
	 */
	public String getField(String fname)
	{
		if(fname.equals("ID")) return (m_id);
		if(fname.equals("DESCR")) return (m_descr);
		if(fname.equals("PRIORITY")) return (m_priority);
		if(fname.equals("PROCINSTID")) return (m_procInstId);
		if(fname.equals("ACTINSTID")) return (m_actInstId);
		if(fname.equals("ACTINSTCLASSID")) return (m_actClassId);
		if(fname.equals("HANDLER")) return (m_handler);
		if(fname.equals("PROCSTARTTIME")) return (m_processStartTime);
		if(fname.equals("ACTCREATETIME")) return (m_activityCreateTime);
		if(fname.equals("ACTREADYTIME")) return (m_activityReadyTime);
		if(fname.equals("RESERVEID")) return (m_reserveId);
		if(fname.equals("RESERVETIME")) return (m_reserveTime);

		if(fname.equals("PROCDEFID")) return (m_procDefId);
		if(fname.equals("PROCDEFREV")) return (m_procDefRev);
		if(fname.equals("EXCEPTIONFLAG")) return (m_exceptionFlag);
		if(fname.equals("EXCEPTIONREASON")) return (m_exceptionReason);

		return "";
	}
}
