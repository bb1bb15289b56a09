/*
 * Formats trace messages as "[src] message" and forwards them, with the debugger id, to the writer
 * given to setWriter, which must be set before logging.
 */
package com.melrelix.agents;

//-------------------------------------------------------------------
/** Provide interface to add  debug (trace) to the agent engine.
 * */
//-------------------------------------------------------------------
public class asysDebug implements asysDebugIF {
	private asysDebugTraceIF m_writers = null;

	public asysDebug() {
	}
	
	public void setWriter(asysDebugTraceIF writer) {
		m_writers = writer;
	}

	public void logMessage(String debugerId, String src, String debugMsg) {
		StringBuffer sb;
		sb = new StringBuffer();
		// For src "List" and message "x", the writer receives "[List] x".
		sb.append("[" + src + "] ");
		sb.append(debugMsg);
		String baseMsg = sb.toString();
		m_writers.logMessage(debugerId, baseMsg);
	}
}
