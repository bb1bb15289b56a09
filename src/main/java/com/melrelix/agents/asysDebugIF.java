package com.melrelix.agents;

//-------------------------------------------------------------------
/** Base interface for adding debug (trace) to the agent engine.
 * */
//-------------------------------------------------------------------
public interface asysDebugIF {
	/**
	 * Chooses the writer that receives every message logged afterwards.
	 */
	public void setWriter(asysDebugTraceIF writer);
	/**
	 * The id selects which trace output receives the message.
	 */
	public void logMessage(String debugerId, String src, String debugMsg);
}
