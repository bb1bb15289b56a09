package com.melrelix.apis.notify;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

/**
 * Administers channels.
 * 
 * <p>
 * Retrieves a list of channels and stores it in m_channels.
 * 
 * You can let it save the original XML that was sent for debugging this API.
 * This is done in m_xmlData.
 * </p>
 * 
 */
public class asysAdmChannelColl extends asysApiBase {

	// The current operation.
	private int m_op;

	// Web messages.
	private asysWebMsg m_wMsg = null;

	/**
	 * The collection of objects.
	 */
	public Vector m_channels = new Vector();

	/**
	 * Basic Constructor. Pass me the connect object.
	 * @param c 	The logged in connect object.
	 * @param saveOrg 	Do you wish to store the XML that was returned?
	 * @param wMsg 	The message handler for errors.
	 */
	public asysAdmChannelColl(asysConnectBase c, boolean saveOrg,
			asysWebMsg wMsg) {
		setConnect(c);
		// When saveOrg is set, the raw reply data is kept in m_xmlData after every reply, failed
		// or not.
		m_saveOrg = saveOrg;
		m_wMsg = wMsg;
	}

	/**
	 * Retrieves a list of channels.
	 * @param engine 	The engine ID.
	 * @return Standard error code.
	 */
	public int retrieve(String engine) {

		m_op = 1;

		// Create the transaction
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		createParm(t, engine, asysCmnd.NOTIFY_ADM_GETCHANNELS);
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
		else {

			if (m_op == 1) {

				// The list is emptied only after a successful reply; on failure the previous
				// channels remain.
				m_channels.clear();

				asysParmResult res = (asysParmResult)t.m_data;
				for (int i = 0; i < res.count(); i++) {

					asysParmVector row = res.get(i);
					asysAdmChannel c = new asysAdmChannel(getConnect(), m_wMsg);

					// Columns 2 to 6 of each row map to ID, description, implementation class, ID
					// attribute and admin screen class.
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

		if (m_saveOrg)
			m_xmlData = t.m_orgData;
		return t.m_rCode;

	}

	/**
	 * Finds a record in the collection based on its ID.
	 * 
	 * @param id The ID of the channel.
	 * @return The object if found. null if not found.
	 */
	public asysAdmChannel findChannel(String id) {

		asysAdmChannel ret = null;

		for (int i = 0; i < m_channels.size(); i++) {

			ret = (asysAdmChannel)m_channels.elementAt(i);

			// A channel with a null ID throws here; the first match wins when IDs repeat.
			if (ret.m_channelId.equals(id))
				break;

			// Reset so that finishing the loop without a match returns null instead of the last
			// element.
			ret = null;

		}

		return ret;

	}

	/**
	 * Returns the number of elements in the collection.
	 * @return The number of elements in the collection.
	 */
	public int getCollCount() {
		return m_channels.size();
	}

	/**
	 * Returns an individual object. The object will be of type
	 * asysAdmChannel cast to asysApiBase.
	 * @param index 	The 0-based index of the object.
	 * @return The object. null is returned if the object cannot be found.
	 */
	public asysApiBase getCollObject(int index) {

		// Out-of-range indexes return null rather than throwing.
		if (index < 0 || index >= m_channels.size())
			return null;

		return (asysApiBase)m_channels.elementAt(index);

	}

}
