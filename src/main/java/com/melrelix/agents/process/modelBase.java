/*
 * Base class for models, holding flags for file reading, pending changes and a status line. Its
 * read, save and copy methods return false or do nothing by default. updateStatus rewrites the
 * status with a timestamp and an actor.
 */
package com.melrelix.agents.process;

import com.melrelix.agents.asysAgent;

import java.io.BufferedReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class modelBase {

	public boolean			m_fileRead = false;
	public String			m_status = "";
	public boolean			m_changes = false;

	/**
	 * The default readers and savers return false and leave err unchanged.
	 */
	public boolean readDetails(String file, StringBuffer err) {
		return false;
	}
	public boolean readDetails(BufferedReader fi, StringBuffer err) {
		return false;
	}

	public boolean saveDetails(String file, StringBuffer err) {
		return false;
	}
	public boolean saveDetails(OutputStreamWriter log, StringBuffer err) {
		return false;
	}

	public void copy(modelBase model) {
	}

	public void updateStatus(String actor, asysAgentProcess env) {
		// The HH pattern gives a 24-hour clock, so 14:05 is shown as 14:05.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss");
		// With an environment, the text comes from the component log's message 5086, with %1 as
		// the time and %2 as the actor; without one, the same English text is built directly.
		if(env != null)
			m_status = env.m_compLog.getMessage(5086, "Last updated %1 by %2.", formatter.format(new Date(asysAgent.getCurrentTimeMillis())), actor);
		else
			m_status = "Last updated " + formatter.format(new Date(asysAgent.getCurrentTimeMillis())) + " by " + actor;
	}

}
