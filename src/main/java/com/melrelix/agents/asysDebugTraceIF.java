/*
 * Contract for the writer that asysDebug forwards to: startParms sets up output for a debugger id
 * from attributes, logMessage writes to it, and getLastError reports setup failures.
 */
package com.melrelix.agents;

import com.melrelix.util.asysTrace;

import java.util.Hashtable;

//-------------------------------------------------------------------
/** Interface for adding debug (trace) to the agent engine.
 * */
//-------------------------------------------------------------------
public interface asysDebugTraceIF {
	public void setConsole(asysTrace console);
	public void logMessage(String debugerId, String debugMsg);
	public void startParms(String name, Hashtable t);
	public void endParms(String name);
	public void close();
	public String getLastError();
}
