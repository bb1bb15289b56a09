package com.melrelix.agents.data.asys.ext;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysTransact;

public class asysExtArchiveGet {
	protected asysTransact t = null;
	protected asysAgent m_parent = null;
	protected Object m_userInst = null;

	/**
	 * Must be called before the filter so the extension can reach the transaction and the agent.
	 */
	public void setOperProp(asysTransact tr, asysAgent parent) {
		t = tr;
		m_parent = parent;
	}

	/**
	 * This method is just an example of how you can use this service. It will
	 * be executed from asysAgentLoadExt when all properties are loaded into
	 * asysprop.ini file once for all archives agent.
	 * 
	 * @param agent
	 *            agent name.
	 * @param mediaIndex
	 *            media index for specific agent.
	 */
	public void initialize(String agent, int mediaIndex) {
	}

	/**
	 * This method will be priori to get handler of file which store object.
	 * 
	 * @param srcFile
	 *            original file that indexed of objectId.
	 * @param parms
	 *            reserved parameter for extend use.
	 * @return String the file to retrieve from; by default srcFile unchanged.
	 */
	public String retrieveFilter(String srcFile, String parms, StringBuffer err) {
		// Returning srcFile unchanged keeps the default retrieve path; an override can redirect
		// the read to another file.
		return srcFile;
	}

}
