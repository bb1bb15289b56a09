package com.melrelix.apis.oper;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysTransact;

/**
 *  object to represent an operator trace control object.
 *
 */
public class asysOperTraces extends asysApiBase {

	private static final int RETRIEVE = 1;
	private static final int RETRIEVEBUF = 2;
	private static final int ENABLE = 3;

	private asysParmList m_traces = null;
	private asysParmList m_traceBuffer = null;

	/**
	 * Records which request is in flight so xmitResponse knows how to read the reply; only one
	 * request per object should be outstanding at a time.
	 */
	private int m_op;

/**
 * asysOperTraces default constructor
 * @param c asysConnectBase
 */
public asysOperTraces(asysConnectBase c, boolean saveOrg)
{
	setConnect(c);
	m_saveOrg = saveOrg;
}

/**
* retrieve asysOperTraces from the engine
* @return int transaction completion code
*/
public int retrieve() {
	// Set before xmit so the response handler stores the reply as the trace list.
	m_op = RETRIEVE;
	asysTransact t = newTransact(asysCmnd.CONTROL_GETTRACES, "CONTROL");
	return xmit(t);
}

/**
* retrieve a trace buffer from the engine
* @return int transaction completion code
*/
public int retrieveBuffer(String name, int lines) {
	m_op = RETRIEVEBUF;
	asysTransact t = newTransact(asysCmnd.CONTROL_GETTRACEBUFFER, "CONTROL");
	// The line count is sent as the value of a name/value pair keyed by the trace name, e.g.
	// ("MYTRACE", "200").
	asysParmNameValue p = new asysParmNameValue(name, Integer.toString(lines));
	t.m_parm = p;
	return xmit(t);
}

/**
* enable or disable a trace in the engine
* @param name trace name
* @param enabled true/false
* @return int transaction completion code
*/
public int enable(String name, boolean enabled) {
	m_op = ENABLE;
	asysTransact t = newTransact(asysCmnd.CONTROL_SETTRACEENABLED, "CONTROL");
	// The engine receives the flag as the text TRUE or FALSE, not as a boolean.
	String sEnabled = "TRUE";
	if (!enabled) sEnabled = "FALSE";
	asysParmNameValue p = new asysParmNameValue(name, sEnabled);
	t.m_parm = p;
	return xmit(t);
}

/**
 * Called by base class to process response data for this particular command
 * @param t asysTransact
 * @return int completion code
 */
public int xmitResponse(asysTransact t) {

	// The error is recorded but processing continues, so the list and saved reply are still
	// updated from whatever came back.
	if (t.m_rCode != 0) {
		setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
	} 
	if (m_op == RETRIEVE) {
		m_traces = (asysParmList)t.m_data;
		setList(m_traces);
	} else if (m_op == RETRIEVEBUF) {
		// A missing buffer becomes an empty list so callers never see null after a buffer request.
		if (t.m_data != null) {
			m_traceBuffer = (asysParmList)t.m_data;
			setList(m_traceBuffer);
		} else { // create empty list
			m_traceBuffer = new asysParmList();
			setList(m_traceBuffer);
		}
	}
	// The raw reply is kept only when the constructor asked for it.
	if (m_saveOrg) m_xmlData = t.m_orgData;
	return t.m_rCode;
}

}
