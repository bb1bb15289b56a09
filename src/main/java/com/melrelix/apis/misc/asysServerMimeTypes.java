package com.melrelix.apis.misc;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysTransact;

/** Retrieves MIME types from the server.
 * 
 * <p>
 * Use this class to either retrieve the MIME type for a specific extension,
 * or to retrieve a hashtable of all MIME types.
 * </p>
 * 
 * <p>
 * In order to accomplish this, use the various retrieve methods as follows:
 * 	<ul>
 * 	<li>{@link #retrieve(String) retrieve(String)} - Pass in a file extension
 * 	and this class will return the MIME data in {@link #m_mimeType
 * 	m_mimeType}.</li>
 * 	<li>{@link #retrieveAll() retrieveAll()} - Call this method if you wish
 * 	to retrieve a full hashtable of the MIME types returned in
 * 	{@link #m_htMimeType m_htMimeType}.</li>
 * 	</ul>
 * 	</p>
 * 	
 * 	<p>
 * 	You must have a logged in
 * 	{@link com.melrelix.apis.asysConnectBase asysConnectBase} object to use
 * 	this class.
 * 	</p>
 * 
 */
public class asysServerMimeTypes extends asysApiBase {

	// The current operation (1 = single extension, 2 = all).
	private int m_op;

	/**
	 * The MIME type of the extension.
	 */
	public String m_mimeType = "";

	/**
	 * The full list of MIME types.
	 */
	public asysParmHashtable m_htMimeType = null;

	/**
	 * Basic Constructor. Pass me the connect object.
	 * @param c 	The logged in connect object.
	 */
	public asysServerMimeTypes(asysConnectBase c) {
		setConnect(c);
	}

	/**
	 * Retrieves a MIME data for an extension.
	 * @param ext_mimetype The extension.
	 * @return Standard error code.
	 */
	public int retrieve(String ext_mimetype) {

		// m_op tells xmitResponse how to read the reply, so it must be set before xmit sends the
		// transaction.
		m_op = 1;

		// Create the transaction
		asysTransact t = newTransact(asysCmnd.DATA_GETMIMETYPE, "DATA");

		// The server receives the extension under the name "ext"; the reply for op 1 comes back as
		// a name/value pair whose value becomes m_mimeType.
		asysParmNameValue pnv = new asysParmNameValue();
		pnv.m_name = "ext";
		pnv.m_value = ext_mimetype;
		t.m_parm = pnv;

		// We're done.
		return xmit(t);

	}

	/**
	 * Retrieves the full collection of MIME types.
	 * @return Standard error code.
	 */
	public int retrieveAll() {

		m_op = 2;

		asysTransact t = newTransact(asysCmnd.DATA_GETMIMETYPE, "DATA");

		// Asking for "all" selects the full table; the reply's data is read as an
		// asysParmHashtable instead of a single value.
		asysParmNameValue pnv = new asysParmNameValue();
		pnv.m_name = "all";
		pnv.m_value = "all";
		t.m_parm = pnv;

		return xmit(t);

	}

	public int xmitResponse(asysTransact t) {

		// On failure neither m_mimeType nor m_htMimeType is touched, so they keep the results of
		// the last successful call.
		if (t.m_rCode != 0)
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		else {

			if (m_op == 1) {
				asysParmNameValue pnv = (asysParmNameValue)t.m_parm;
				m_mimeType = pnv.m_value;
			}

			else if (m_op == 2)
				m_htMimeType = (asysParmHashtable)t.m_data;

		}

		return t.m_rCode;

	}

}
