package com.melrelix.apis;

import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysTransact;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Base class for the APIs: holds the connection, the error state and the result list.
 */

public class asysApiBase {

	// Reason codes for API GetError
	
	public static final int RCODE_NOAPICONNECT = 15;
	public static final int RCODE_FILENOTFOUND	= 16;
	public static final int RCODE_CLIENTERROR	= 5;
	
	/**
	 * Last error
	 */
	public String m_lastError;					// API error return
	
	/**
	 * Server reason codes (reason 1, reason 2)
	 */
	public int m_srvrR1;						// Reason 1 (if applicable)
	public int m_srvrR2;						// Reason 2 (if applicable)

	public asysConnectBase m_connect;			// Connection to server
	
	public asysTransact m_out;					// Current transaction out
	
	public asysParmList m_list;					// The response data is a list of rows
	
	public boolean m_saveOrg;					// Should the original XML response be saved
	
	public byte[] m_xmlData;					// Formatted XML output
	
	public InputStream m_fileIn;				// The input file if applicable
	
	public OutputStream m_fileOut;				// The output file if applicable

	public asysSnooperListenerIF m_listenerOut;	// File requestor listener for each file

	
	/**
	 * Constructor for APIs
	 */
	
	public asysApiBase ()
	{
		m_lastError = "";
		m_srvrR1 = 0;
		m_srvrR2 = 0;
		m_connect = null;
		m_out = null;
		m_list = null;
		m_saveOrg = false;
		m_xmlData = null;
		m_fileIn = null;
		m_fileOut = null;
		m_listenerOut = null;
	}
	
	public void setLastError(String s)
	{
		m_lastError = s;
	}
	
	public String getLastError()
	{
		return m_lastError;
	}
	
	/**
	 * Sets the error message together with the server reason codes
	 */
	public void setLastError(String s, int x, int y)
	{
		m_lastError = s;
		m_srvrR1 = x;
		m_srvrR2 = y;
	}
	
	/**
	 * Copies all error information to this API base
	 * @param a <b>asysApiBase</b> containing the source error info
	 */
	public void setLastError(asysApiBase a)
	{
		m_lastError = a.m_lastError;
		m_srvrR1 = a.m_srvrR1;
		m_srvrR2 = a.m_srvrR2;
	}
	
	public void setConnect(asysConnectBase c) {
		m_connect = c;
	}
	
	public asysConnectBase getConnect() {
		return m_connect;
	}
	
	/**
	 * Transmit the API transaction over the current connection
	 * @param t <b>asysTransact</b> containing the request
	 * @return Standard API return code
	 */
	
	public int xmit(asysTransact t) {
		// With no connection the result is RCODE_NOAPICONNECT (15), not the connection's
		// RCODE_NOCONNECT (10), so callers can tell a missing connection from a failed one.
		int ret = asysConnectBase.RCODE_NOCONNECT;
		
		if (m_connect != null) {
			// The connection is handed this API rather than the transaction, so m_out has to be
			// set before the call.
			m_out = t;
			
			ret = m_connect.xmit(this);
			
			// Only connection-level failures copy the connection's message; any other non-zero
			// code keeps the error set during response handling.
			if (ret == asysConnectBase.RCODE_NOCONNECT || ret == asysConnectBase.RCODE_COMMERROR)
				setLastError(m_connect.getLastError());
			
		} else {
			setLastError("No connection");
			ret = RCODE_NOAPICONNECT;
		}
			
		return ret;
	}
	
	/**
	 * Called by the connection with the response transaction
	 */
	public int xmitResponse(asysTransact t) {
		// Default processing
		return 0;
	}
	
	/**
	 * Adds the address parameters required for the API to access server
	 * @param p <b>asysParmHashtable</b> with the parameters required to log in
	 */
	public void addAddressParms(asysParmHashtable p) {
		if (m_connect != null)
			m_connect.addAddressParms(p);
	}
	
	public asysTransact newTransact(int cmd)
	{
		asysTransact t = new asysTransact();
		t.m_flags = 2;
		t.m_cmd = cmd;
		
		return t;
	}
	
	public asysTransact newTransact(int cmd, String agent)
	{
		asysTransact t = newTransact(cmd);
		t.m_targetAgent = agent;
		
		return t;
	}
	
	/**
	 * Creates a parameter table for the target component and attaches it to the transaction
	 */
	public asysParmHashtable createParm(asysTransact t, String target, int subCmd)
	{
		asysParmHashtable p = new asysParmHashtable();
		p.m_id = target;
		p.m_subCmd = subCmd;
		
		// Replaces any parameter table already attached to the transaction.
		t.m_parm = p;
		return p;
	}

	public void setList (asysParmList l)
	{
		m_list = l;
	}
	
	public int count()
	{
		int ret = 0;
		
		if (m_list != null)
			ret = m_list.count();
			
		return ret;
	}
	
	public asysParmBase get(int index)
	{
		asysParmBase ret = null;
		
		// A missing list or an out-of-range index gives null rather than an exception.
		if (m_list != null && index >= 0 && index < m_list.count())
			ret = m_list.get(index);
		
		return ret;
	}
	
	public int getCollCount()
	{
		return 0;
	}
	
	public asysApiBase getCollObject(int index)
	{
		return null;
	}
	
	public String getField(String fname)
	{
		return "";
	}
	
	public int getFieldCount(String fname)
	{
		return 0;
	}
	
	public String getField(String fname, int index)
	{
		return "";
	}
	
	// Replaces every double quote with &quot;
	public String convertQuot(String value)
	{
		int index = 0;
		// A null value throws NullPointerException here.
		String tmp = new String (value);
		
		// Each pass replaces the last remaining quote, and "&quot;" holds no quote, so the loop
		// ends. For example, a"b"c becomes a&quot;b&quot;c.
		while ((index = tmp.lastIndexOf ("\"")) != -1)
		{
			StringBuffer tmpbuf = new StringBuffer (tmp);
			tmpbuf = tmpbuf.replace (index, index + 1, "&quot;");
			tmp = tmpbuf.toString();
		}
		
		return tmp;
	}
	
	protected Vector parseCommaString (String val)
	{
		Vector toks = new Vector();
		
		// Empty tokens are skipped, so "a,,b," gives [a, b] and "" gives an empty Vector.
		StringTokenizer st = new StringTokenizer (val, ",");
		
		while (st.hasMoreTokens ())
			toks.addElement (st.nextToken ());
			
		return toks;
	}
}
