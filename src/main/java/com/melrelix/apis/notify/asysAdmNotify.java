package com.melrelix.apis.notify;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

/** Manages a notification.
 * 
 * <p>
 * A notification has a subject and a body and can be addressed to two
 * kinds of destinations:
 * <br><br>
 * <b>Addresses</b><br><br>
 * Individual destinations, identified by their ID and type. See
 * {@link #addTo(String, String, String) addTo} and
 * {@link #retrieveTos(String) retrieveTos}.<br><br>
 * <b>Channels</b><br><br>
 * Notification channels, identified by their channel ID. See
 * {@link #addChannel(String, String) addChannel} and
 * {@link #retrieveChannels(String) retrieveChannels}.
 * </p>
 * 
 */
public class asysAdmNotify extends asysApiBase {

	// The current operation (1 = modification, 2 = addresses, 3 = channels).
	private int m_op;

	// Messages
	private asysWebMsg m_wMsg = null;

	/**
	 * The notification ID.
	 */
	public String m_notifyId = "";

	/**
	 * The description for the notification ID.
	 */
	public String m_descr = "";

	/**
	 * The component of the notification ID.
	 */
	public String m_component = "";

	/**
	 * The subject of the notification.
	 */
	public String m_subject = "";

	/**
	 * The body of the notification.
	 */
	public String m_body = "";

	/**
	 * The administration screen for the object.
	 */
	public String m_adminSClass = "";

	/**
	 * The repeat count. This is the number of times the tran should repeat.
	 */
	public String m_repeatCount = "";

	/**
	 * The repeat interval between each repeat.
	 */
	public String m_repeatInterval = "";

	/**
	 * Do we want to save history for this transaction?
	 */
	public String m_historyFlg = "";

	/**
	 * Do we want to save error history for this transaction?
	 */
	public String m_errorFlg = "";

	/**
	 * The list of things to which to notify.
	 */
	private asysParmResult m_tos = new asysParmResult();

	/**
	 * The collection of channels that belong to this object.
	 */
	private Vector m_channels = new Vector();

	/**
	 * Basic Constructor. Pass me the connect object.
	 * @param c 	The logged in connect object.
	 * @param wMsg 	The web message object. This may be <i>null</i>.
	 */
	public asysAdmNotify(asysConnectBase c, asysWebMsg wMsg) {

		setConnect(c);
		m_wMsg = wMsg;

	}

	/**
	 * Creates a notification object. 
	 * 
	 * @param engine The engine ID.
	 * @return Standard error code.
	 */
	public int create(String engine) {

		m_op = 1;

		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		// Create and update send the same ten fields and differ only in the command number.
		asysParmHashtable p = createParm(t, engine, asysCmnd.NOTIFY_ADM_ADDNOTIFY);
		p.setValue("notifyid", m_notifyId);
		p.setValue("descr", m_descr);
		p.setValue("comp", m_component);
		p.setValue("subject", m_subject);
		p.setValue("body", m_body);
		p.setValue("adminsclass", m_adminSClass);
		p.setValue("repeatcnt", m_repeatCount);
		// Repeat count and interval are passed as strings with no numeric check on this side.
		p.setValue("repeatint", m_repeatInterval);
		p.setValue("historyflg", m_historyFlg);
		p.setValue("errorflg", m_errorFlg);

		return xmit(t);

	}

	/**
	 * Updates a notification object.
	 * @param engine The engine ID.
	 * @return Standard error code.
	 */
	public int update(String engine) {

		m_op = 1;

		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		asysParmHashtable p = createParm(t, engine, asysCmnd.NOTIFY_ADM_UPDNOTIFY);
		p.setValue("notifyid", m_notifyId);
		p.setValue("descr", m_descr);
		p.setValue("comp", m_component);
		p.setValue("subject", m_subject);
		p.setValue("body", m_body);
		p.setValue("adminsclass", m_adminSClass);
		p.setValue("repeatcnt", m_repeatCount);
		p.setValue("repeatint", m_repeatInterval);
		p.setValue("historyflg", m_historyFlg);
		p.setValue("errorflg", m_errorFlg);

		return xmit(t);

	}

	/**
	 * Deletes a notification object. 
	 * @param engine The engine ID.
	 * @return Standard error code.
	 */
	public int delete(String engine) {

		m_op = 1;

		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		asysParmHashtable p = createParm(t, engine, asysCmnd.NOTIFY_ADM_DELNOTIFY);
		p.setValue("notifyid", m_notifyId);

		return xmit(t);

	}

	/**
	 * Adds an entry to the notification list.
	 * @param engine The engine ID.
	 * @param dest The destination.
	 * @param type The destination type
	 * @return Standard error code.
	 */
	public int addTo(String engine, String dest, String type) {

		m_op = 1;

		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		// An address is identified by the pair of destination and type, the same pair isToExists
		// compares.
		asysParmHashtable p = createParm(t, engine, asysCmnd.NOTIFY_ADM_ADDNOTIFYTO);
		p.setValue("notifyid", m_notifyId);
		p.setValue("dest", dest);
		p.setValue("type", type);

		return xmit(t);

	}

	/**
	 * Removes an entry from the notification list.
	 * @param engine The engine ID.
	 * @param dest The destination.
	 * @param type The destination type
	 * @return Standard error code.
	 */
	public int removeTo(String engine, String dest, String type) {

		m_op = 1;

		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		asysParmHashtable p = createParm(t, engine, asysCmnd.NOTIFY_ADM_REMNOTIFYTO);
		p.setValue("notifyid", m_notifyId);
		p.setValue("dest", dest);
		p.setValue("type", type);

		return xmit(t);

	}

	/**
	 * Adds a channel to the notification. This identifies the channel
	 * by the unique channel ID.
	 * @param engine The engine ID.
	 * @param channelId 	The channel ID.
	 * @return Standard error code.
	 */
	public int addChannel(String engine, String channelId) {

		m_op = 1;

		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		asysParmHashtable p = createParm(t, engine, asysCmnd.NOTIFY_ADM_ADDNOTIFYCHAN);
		p.setValue("notifyid", m_notifyId);
		p.setValue("channelid", channelId);

		return xmit(t);

	}

	/**
	 * Removes a channel from the notification.
	 * @param engine The engine ID.
	 * @param channelId 	The channel ID.
	 * @return Standard error code.
	 */
	public int removeChannel(String engine, String channelId) {

		m_op = 1;

		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		asysParmHashtable p = createParm(t, engine, asysCmnd.NOTIFY_ADM_REMNOTIFYCHAN);
		p.setValue("notifyid", m_notifyId);
		p.setValue("channelid", channelId);

		return xmit(t);

	}

	/**
	 * Retrieves a list of addresses associated with the notification.
	 * 
	 * @param engine The engine ID.
	 * @return Standard error code.
	 */
	public int retrieveTos(String engine) {

		m_op = 2;

		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		asysParmHashtable p = createParm(t, engine, asysCmnd.NOTIFY_ADM_GETNOTIFYTOS);
		p.setValue("notifyid", m_notifyId);

		return xmit(t);

	}

	/**
	 * Retrieves an array of channels that are assigned to a notification.
	 * 
	 * @param engine The engine ID.
	 * @return Standard error code.
	 */
	public int retrieveChannels(String engine) {

		m_op = 3;

		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		asysParmHashtable p = createParm(t, engine, asysCmnd.NOTIFY_ADM_GETNOTIFYCHANS);
		p.setValue("notifyid", m_notifyId);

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
		else if (m_op != 1) {
			// Op 2 keeps the server result as is, while op 3 turns each row into an
			// asysAdmChannel.
			if (m_op == 2) {
				m_tos = (asysParmResult)t.m_data;
			}
			else if (m_op == 3) {

				// The channel list is rebuilt from scratch, so an empty reply leaves it empty.
				m_channels.clear();

				asysParmResult res = (asysParmResult)t.m_data;
				for (int i = 0; i < res.count(); i++) {

					asysParmVector row = res.get(i);
					asysAdmChannel c = new asysAdmChannel(getConnect(), m_wMsg);

					// Rows use the same column layout as asysAdmChannelColl: ID, description,
					// class, ID attribute, admin screen in columns 2 to 6.
					c.m_channelId = row.get(2);
					c.m_descr = row.get(3);
					c.m_implClass = row.get(4);
					c.m_idAttr = row.get(5);
					c.m_adminSClass = row.get(6);

					// Add it to the collection
					m_channels.addElement(c);

				}

			}
		}

		return t.m_rCode;

	}

	/**
	 * Returns the number of addresses assigned to this notification.
	 * @see #retrieveTos(String) retrieveTos
	 * @return The number assigned to this notification.
	 */
	public int getToCount() {
		return m_tos.count();
	}

	/**
	 * Returns the name (the address's ID) at the index returned from
	 * {@link #retrieveTos(String) retrieveTos}.
	 * @param idx The 0-based index of the address.
	 * @return The ID of the address.
	 */
	public String getToName(int idx) {
		return m_tos.get(idx).get(2);
	}

	/**
	 * Returns the type at the index returned from
	 * {@link #retrieveTos(String) retrieveTos}.
	 * @param idx The 0-based index of the address.
	 * @return The type of the address.
	 */
	public String getToType(int idx) {
		// Column 2 holds the address ID and column 3 its type.
		return m_tos.get(idx).get(3);
	}

	/**
	 * Does the ID exist?
	 * @param id	The ID to check.
	 * @param type	The type.
	 * @return Does the ID exist?
	 */
	public boolean isToExists(String id, String type) {

		// Scans only the addresses loaded by the last successful retrieveTos; with none loaded it
		// returns false.
		for (int i = 0; i < getToCount(); i++) {

			String tstId = getToName(i);
			String tstType = getToType(i);

			// Both ID and type must match; a null ID or type from the server throws here.
			if (tstId.equals(id) && tstType.equals(type))
				return true;

		}

		return false;

	}

	/**
	 * Returns the number of channels in the collection.
	 * @return The number of elements in the collection.
	 */
	public int getChannelCollCount() {
		return m_channels.size();
	}

	/**
	 * Returns an individual channel object. The object will be of type
	 * asysAdmChannel cast to asysApiBase.
	 * @param index 	The 0-based index of the object.
	 * @return The object. null is returned if the object cannot be found.
	 */
	public asysApiBase getChannelCollObject(int index) {

		if (index < 0 || index >= m_channels.size())
			return null;

		return (asysApiBase)m_channels.elementAt(index);

	}

	/**
	 * Finds a channel in the collection based on its ID.
	 * 
	 * @param channelId 	The ID of the object.
	 * @return The channel if found. null if not found.
	 */
	public asysAdmChannel findChannelCollObject(String channelId) {

		for (int i = 0; i < m_channels.size(); i++) {

			asysAdmChannel c = (asysAdmChannel)m_channels.elementAt(i);
			// Returns the first channel whose ID matches; searches only the list from the last
			// retrieveChannels.
			if (c.m_channelId.equals(channelId))
				return c;

		}

		return null;

	}

	/**
	 * Sets the error.
	 */
	private int setErr(String page, String msg) {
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
