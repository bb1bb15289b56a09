package com.melrelix.apis.notify;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

/** Administers a notification channel.
 * 
 * <p>
 * This class is a container for an individual notification channel. Use the
 * parts of this class to manipulate the channel as follows:
 * 	<ul>
 * 	<li>{@link #m_channelId m_channelId} - This is the
 *  unique ID of the channel.</li>
 * 	<li>{@link #m_descr m_descr} - The description for the
 * 	channel</li>
 * 	<li>{@link #m_implClass m_implClass} - The implementation class
 *  of this channel.</li>
 * 	<li>{@link #m_idAttr m_idAttr} - The primary attribute for the
 * 	ID.</li>
 * 	<li>{@link #m_adminSClass m_adminSClass} - The administration
 * 	screen class for the channel.</li>
 * 	</ul>
 *  </p>
 *  
 *  <p>
 *  The individual channel attributes are stored in a private member.
 *  Access them using the methods {@link #getAttrCount() getAttrCount},
 *  {@link #getAttrName(int) getAttrName} and {@link #getAttrValue(int)
 *  getAttrValue}.
 *  </p>
 *
 */
public class asysAdmChannel extends asysApiBase {

	// The current operation (1 = modification, 2 = retrieve attributes).
	private int m_op;

	// Web message handler.
	private asysWebMsg m_wMsg = null;

	/**
	 * The channel ID.
	 */
	public String m_channelId = "";

	/**
	 * The description.
	 */
	public String m_descr = "";

	/**
	 * The class implementation for the channel.
	 */
	public String m_implClass = "";

	/**
	 * The ID attribute for the channel.
	 */
	public String m_idAttr = "";

	/**
	 * The administration screen for the channel.
	 */
	public String m_adminSClass = "";

	/**
	 * Parameters for the channel.
	 */
	private asysParmResult m_attrs = new asysParmResult();

	/**
	 * Basic Constructor. Pass me the connect object.
	 * @param c 	The logged in connect object.
	 * @param wMsg 	The web message object. This may be <i>null</i>.
	 */
	public asysAdmChannel(asysConnectBase c, asysWebMsg wMsg) {

		setConnect(c);
		m_wMsg = wMsg;

	}

	/**
	 * Creates a channel. To start off, you should fill in the following
	 * member variables in order to create a channel:
	 * <ul>
	 * <li>{@link #m_channelId m_channelId}
	 * <li>{@link #m_descr m_descr}
	 * <li>{@link #m_implClass m_implClass}
	 * <li>{@link #m_idAttr m_idAttr}
	 * <li>{@link #m_adminSClass m_adminSClass}
	 * </ul>
	 * @param engine The engine ID.
	 * @return Standard error code.
	 */
	public int create(String engine) {

		// Create, update, delete and attribute changes all use op 1, whose reply stores nothing.
		m_op = 1;

		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		// All fields are sent as they stand, including empty strings, so unset members reach the
		// server as blanks.
		asysParmHashtable p = createParm(t, engine, asysCmnd.NOTIFY_ADM_ADDCHAN);
		p.setValue("channelid", m_channelId);
		p.setValue("descr", m_descr);
		p.setValue("implclass", m_implClass);
		p.setValue("idattr", m_idAttr);
		p.setValue("adminsclass", m_adminSClass);
		return xmit(t);

	}

	/**
	 * Updates a channel. To start off, you should fill in the following
	 * member variables in order to update a channel:
	 * <ul>
	 * <li>{@link #m_channelId m_channelId}
	 * <li>{@link #m_descr m_descr}
	 * <li>{@link #m_implClass m_implClass}
	 * <li>{@link #m_idAttr m_idAttr}
	 * <li>{@link #m_adminSClass m_adminSClass}
	 * </ul>
	 * @param engine The engine ID.
	 * @return Standard error code.
	 */
	public int update(String engine) {

		m_op = 1;

		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		asysParmHashtable p = createParm(t, engine, asysCmnd.NOTIFY_ADM_UPDCHAN);
		p.setValue("channelid", m_channelId);
		p.setValue("descr", m_descr);
		p.setValue("implclass", m_implClass);
		p.setValue("idattr", m_idAttr);
		p.setValue("adminsclass", m_adminSClass);
		return xmit(t);

	}

	/**
	 * Deletes a channel. To start off, you should fill in the following
	 * member variables in order to delete a channel:
	 * <ul>
	 * <li>{@link #m_channelId m_channelId}
	 * </ul>
	 * @param engine The engine ID.
	 * @return Standard error code.
	 */
	public int delete(String engine) {

		m_op = 1;

		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		asysParmHashtable p = createParm(t, engine, asysCmnd.NOTIFY_ADM_DELCHAN);
		p.setValue("channelid", m_channelId);
		return xmit(t);

	}

	/**
	 * Adds an attribute to the channel.
	 * @param engine The engine ID.
	 * @param attr The name of the attribute.
	 * @param val The value of the attribute.
	 * @return Standard error code.
	 */
	public int addAttr(String engine, String attr, String val) {

		m_op = 1;

		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		// The attribute belongs to the channel in m_channelId, which must be set before calling
		// this.
		asysParmHashtable p = createParm(t, engine, asysCmnd.NOTIFY_ADM_ADDCHANATTR);
		p.setValue("channelid", m_channelId);
		p.setValue("attr", attr);
		p.setValue("value", val);
		return xmit(t);

	}

	/**
	 * Removes an attribute.
	 * @param engine The engine ID.
	 * @param attr The name of the attribute.
	 * @return Standard error code.
	 */
	public int removeAttr(String engine, String attr) {

		m_op = 1;

		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		asysParmHashtable p = createParm(t, engine, asysCmnd.NOTIFY_ADM_REMCHANATTR);
		p.setValue("channelid", m_channelId);
		p.setValue("attr", attr);
		return xmit(t);

	}

	/**
	 * Retrieves a collection of attributes for a channel. Use the following
	 * general methods to access the data:
	 * <ul>
	 * <li>{@link #getAttrCount() getAttrCount} - Returns the number of
	 * attributes in this collection.</li>
	 * <li>{@link #getAttrName(int) getAttrName} - Returns the name of the
	 * attribute.</li>
	 * <li>{@link #getAttrValue(int) getAttrValue} - Returns the value of the
	 * attribute.</li>
	 * </ul>
	 * <p>
	 * To start off, you should fill in the following member variables in
	 * order to retrieve the list of attributes:
	 * <ul>
	 * <li>{@link #m_channelId m_channelId}
	 * </ul>
	 * @param engine The engine ID.
	 * @return Standard error code.
	 */
	public int retrieveAttrs(String engine) {

		m_op = 2;

		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		asysParmHashtable p = createParm(t, engine, asysCmnd.NOTIFY_ADM_GETCHANNELATTRS);
		p.setValue("channelid", m_channelId);
		return xmit(t);

	}

	/**
	 * Parses a transaction and assigns it to the current object.
	 * @param t The received transaction.
	 * @return application level error.
	 */
	public int xmitResponse(asysTransact t) {

		// If we got an error, save the error and fail somehow.
		if (t.m_rCode != 0)
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		else if (m_op != 1 && m_op == 2) {
			// Replaced only on a successful attribute retrieval; the earlier list stays when the
			// call fails.
			m_attrs = (asysParmResult)t.m_data;
		}

		return t.m_rCode;

	}

	/**
	 * Returns the number of attributes for the channel returned from
	 * {@link #retrieveAttrs(String) retrieveAttrs()}.
	 * @return The number of attributes for this channel.
	 */
	public int getAttrCount() {
		// Before any successful retrieveAttrs this counts the initially empty result.
		return m_attrs.count();
	}

	/**
	 * Returns the name of the attribute for the channel returned from
	 * {@link #retrieveAttrs(String) retrieveAttrs()}.
	 * @param idx The 0-based index of the attribute.
	 * @return The name of the attribute.
	 */
	public String getAttrName(int idx) {
		// Column 2 of each row holds the attribute name and column 3 its value; an out-of-range
		// idx is not checked here.
		return m_attrs.get(idx).get(2);
	}

	/**
	 * Returns the value of the attribute for the channel returned from
	 * {@link #retrieveAttrs(String) retrieveAttrs()}.
	 * @param idx The 0-based index of the attribute.
	 * @return The value of the attribute.
	 */
	public String getAttrValue(int idx) {
		return m_attrs.get(idx).get(3);
	}

	/**
	 * Sets the error.
	 */
	private int setErr(String page, String msg) {
		// Without a web message handler the raw msg text is stored as the error.
		if (m_wMsg != null)
			msg = m_wMsg.getMsg(page, msg);
		setLastError(msg);
		// Always returns error code 3 so callers can return the result directly.
		return 3;
	}

	/**
	 * Is the string blank?
	 */
	private boolean isBlank(String val) {
		if (val == null || val.length() == 0)
			return true;
		return false;
	}

}
