/*
 * Holds one storage volume's settings as text fields and sends add, update or delete requests for
 * it through the inherited connection. create and update check the fields locally first, then
 * build a DATA engine command whose parameter table carries the field values under fixed keys, and
 * return the result of xmit. xmitResponse turns a non-zero reply code into the last error and
 * returns that code. getField exposes the same fields by upper-case name. webMsg supplies the text
 * for each local check failure.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

public class asysAdmVolume extends asysApiBase
{
	/**
	 * Set to 1 by create, update and delete before sending. xmitResponse tests it, but its op-1
	 * branch is empty, so a successful reply changes no fields.
	 */
	private int m_op;

	private asysWebMsg m_wMsg = null;

	/**
	 * Every field is plain text. create and update send the strings exactly as they stand, so a
	 * caller fills them in before calling either one.
	 */
	public String m_volumeId;
	public String m_descr;
	public String m_maxSpace;		// Long
	public String m_spaceLeft;		// Long
	public String m_parmPhysical;
	public String m_usableSpace;
	public String m_recoverSpace;
	public String m_status;
	public String m_adminSClass;
	public String m_fillOrder;		// used only for Archive Volume

	/**
	 * Fields start as empty strings, not null. So create or update on an untouched object fails
	 * the Volume Id check and returns 3 before any request is built.
	 */
	public asysAdmVolume(asysConnectBase cb, asysWebMsg wMsg) 
	{
		m_volumeId = "";
		m_descr = "";
		m_maxSpace = "";
		m_spaceLeft = "";
		m_parmPhysical = "";
		m_usableSpace = "";
		m_recoverSpace = "";
		m_status = "";
		m_adminSClass = "";
		m_fillOrder = "";

		setConnect(cb);
		m_wMsg = wMsg;
	}

	/**
	 * Checks the fields in a fixed order and stops at the first failure. It records a localized
	 * message through setLastError and returns 3 without sending anything. Only when every check
	 * passes does it send an add-volume request.
	 */
	public int create(String sessionId)
	{
		long max = 0, left = 0, test = 0, usable = 0;

		// need to validate parameters before send message to back-end
		if ((m_volumeId == null) || (m_volumeId.trim().length() == 0))
		{
			String error = webMsg("asys.volumeedit", "Invalid Volume Id");
			setLastError(error);
			return 3;
		}
		
		if ((m_descr == null) || (m_descr.trim().length() == 0))
		{
			String error = webMsg("asys.volumeedit", "Invalid Description");
			setLastError(error);
			return 3;
		}
			
		// Maximum Space
		// ------------------------------------------
		try {
			// Long.parseLong throws on null, empty or non-digit text, such as the default "" or
			// "12GB". The catch turns that into error 3.
			max = Long.parseLong(m_maxSpace);
			// The upper limit is fourteen nines. "100000000000000" (15 digits) parses but fails
			// the range check below, and so does "-1".
			test = Long.parseLong("99999999999999");
		} catch (Exception e) {
			String error = webMsg("asys.volumeedit", "Invalid Maximum Space");
			setLastError(error);
			return 3;
		}
		
		if ((max < 0) || (max > test))
		{
			String error = webMsg("asys.volumeedit", "Invalid Maximum Space");
			setLastError(error);
			return 3;
		}

		// Space Left
		// ------------------------------------------
		try {
			left = Long.parseLong(m_spaceLeft);
		} catch (Exception e) {
			String error = webMsg("asys.volumeedit", "Invalid Space Left");
			setLastError(error);
			return 3;
		}
		
		if ((left < 0) || (left > test))
		{
			String error = webMsg("asys.volumeedit", "Invalid Space Left");
			setLastError(error);
			return 3;
		}

		// Parm Physical
		// ------------------------------------------
		if (m_parmPhysical == null)
		{
			String error = webMsg("asys.volumeedit", "Invalid parmeter");
			setLastError(error);
			return 3;
		}
			
		// Usable Space
		// ------------------------------------------
		try {
			usable = Long.parseLong(m_usableSpace);
		} catch (Exception e) {
			String error = webMsg("asys.volumeedit", "Invalid Usable Space");
			setLastError(error);
			return 3;
		}
		
		if ((usable < 0) || (usable > test))
		{
			String error = webMsg("asys.volumeedit", "Invalid Usable Space");
			setLastError(error);
			return 3;
		}
		
		m_op = 1;
		
		asysTransact req = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable parm = createParm(req, sessionId, asysCmnd.NATIVE_ADM_ADDVOLUME);
		// The raw strings are sent, not the parsed longs, so "007" goes to the back end as typed.
		// Recover, status and admin class are passed on without any check, and m_fillOrder is not
		// part of the request.
		parm.setValue("volumeid", m_volumeId);
		parm.setValue("descr", m_descr);
		parm.setValue("max", m_maxSpace);
		parm.setValue("left", m_spaceLeft);
		parm.setValue("physicalParm", m_parmPhysical);
		parm.setValue("usableSpace", m_usableSpace);
		parm.setValue("recover", m_recoverSpace);
		parm.setValue("status", m_status);
		parm.setValue("adminsclass", m_adminSClass);
		
		return xmit(req);
	}
	
	/**
	 * Runs the same checks with the same error code as create; it differs only in the command code
	 * sent.
	 */
	public int update(String sessionId)
	{
		long max = 0, left = 0, test = 0, usable = 0;

		// need to validate parameters before send message to back-end
		if ((m_volumeId == null) || (m_volumeId.trim().length() == 0))
		{
			String error = webMsg("asys.volumeedit", "Invalid Volume Id");
			setLastError(error);
			return 3;
		}
		
		if ((m_descr == null) || (m_descr.trim().length() == 0))
		{
			String error = webMsg("asys.volumeedit", "Invalid Description");
			setLastError(error);
			return 3;
		}
			
		// Maximum Space
		// ------------------------------------------
		try {
			max = Long.parseLong(m_maxSpace);
			test = Long.parseLong("99999999999999");
		} catch (Exception e) {
			String error = webMsg("asys.volumeedit", "Invalid Maximum Space");
			setLastError(error);
			return 3;
		}
		
		if ((max < 0) || (max > test))
		{
			String error = webMsg("asys.volumeedit", "Invalid Maximum Space");
			setLastError(error);
			return 3;
		}

		// Space Left
		// ------------------------------------------
		try {
			left = Long.parseLong(m_spaceLeft);
		} catch (Exception e) {
			String error = webMsg("asys.volumeedit", "Invalid Space Left");
			setLastError(error);
			return 3;
		}
		
		if ((left < 0) || (left > test))
		{
			String error = webMsg("asys.volumeedit", "Invalid Space Left");
			setLastError(error);
			return 3;
		}

		// Parm Physical
		// ------------------------------------------
		if (m_parmPhysical == null)
		{
			String error = webMsg("asys.volumeedit", "Invalid parmeter");
			setLastError(error);
			return 3;
		}
			
		// Usable Space
		// ------------------------------------------
		try {
			usable = Long.parseLong(m_usableSpace);
		} catch (Exception e) {
			String error = webMsg("asys.volumeedit", "Invalid Usable Space");
			setLastError(error);
			return 3;
		}
		
		if ((usable < 0) || (usable > test))
		{
			String error = webMsg("asys.volumeedit", "Invalid Usable Space");
			setLastError(error);
			return 3;
		}
		
		m_op = 1;
		
		asysTransact req = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable parm = createParm(req, sessionId, asysCmnd.NATIVE_ADM_UPDVOLUME);
		parm.setValue("volumeid", m_volumeId);
		parm.setValue("descr", m_descr);
		parm.setValue("max", m_maxSpace);
		parm.setValue("left", m_spaceLeft);
		parm.setValue("physicalParm", m_parmPhysical);
		parm.setValue("usableSpace", m_usableSpace);
		parm.setValue("recover", m_recoverSpace);
		parm.setValue("status", m_status);
		parm.setValue("adminsclass", m_adminSClass);
		
		return xmit(req);
	}
	
	/**
	 * Sends only the volume Id, with no local check, so even an empty Id reaches the back end and
	 * the outcome comes from xmit.
	 */
	public int delete(String sessionId)
	{
		m_op = 1;

		// need to validate sessionId or other required parmeters
		
		asysTransact req = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable parm = createParm(req, sessionId, asysCmnd.NATIVE_ADM_DELVOLUME);
		parm.setValue("volumeid", m_volumeId);
		
		return xmit(req);
	}


	// Method required by base class
	// ----------------------------------------------
	@Override
	public int xmitResponse(asysTransact trans)
	{
		// A non-zero reply code copies the reply's message and its two reason values into the last
		// error. The code is returned either way, so callers test it for zero.
		if (trans.m_rCode != 0)
		{
			setLastError(trans.m_errMsg, trans.m_reason1, trans.m_reason2);
		}
		else if (m_op == 1)
		{
		}

		return trans.m_rCode;
	}

	@Override
	public String getField(String fname)
	{
		// Names match exactly and case-sensitively. FILLORDER can be read here even though create
		// and update never send it, and any unknown name yields an empty string.
		if (fname.equals("VOLUMEID"))
		{
			return m_volumeId;
		}

		if (fname.equals("DESCR"))
		{
			return m_descr;
		}

		if (fname.equals("MAX"))
		{
			return m_maxSpace;
		}

		if (fname.equals("LEFT"))
		{
			return m_spaceLeft;
		}

		if (fname.equals("PHYSICALPARM"))
		{
			return m_parmPhysical;
		}

		if (fname.equals("USABLESPACE"))
		{
			return m_usableSpace;
		}

		if (fname.equals("RECOVER"))
		{
			return m_recoverSpace;
		}

		if (fname.equals("STATUS"))
		{
			return m_status;
		}

		if (fname.equals("ADMINSCLASS"))
		{
			return m_adminSClass;
		}

		if (fname.equals("FILLORDER"))
		{
			return m_fillOrder;
		}

		return "";
	}

	/**
	 * Returns localized text when a message source was supplied. Otherwise the message Id itself
	 * becomes the text, for example "Invalid Volume Id".
	 */
	private String webMsg(String pageName, String msgId)
	{
		if (m_wMsg != null)
		{
			return m_wMsg.getMsg(pageName, msgId);
		}
		
		return msgId;
	}
}
