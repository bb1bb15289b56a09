package com.melrelix.agents.data.asys.ext;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysTransact;

public class asysExtArchivePut {
	protected asysTransact t = null;
	protected asysAgent m_parent = null;
	protected Object m_userInst = null;

	/**
	 * Gives the extension the transaction and agent before any put filter runs.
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
	 * This method will be priori to FILEPUTS service. You can convert file spec
	 * and pass object data as input file.
	 * 
	 * @param srcFile
	 *            original file that indexed of objectId.
	 * @param parms
	 *            reserved parameter for extend use.
	 * @param aTPM FileTransaction object
	 * @return boolean true if execute be successful otherwise false.
	 */

	public boolean putFilter(String srcFile, String parms, StringBuffer err, Object aTPM) {
		// Returning true lets the put continue; an override reports a failure by returning false,
		// with text in err.
		return true;
	}	
	/**
	 * This method will be priori to FILEPUTS service. You can convert file spec
	 * and pass object data as input file.
	 * 
	 * @param srcFile
	 *            original file that indexed of objectId.
	 * @param parms
	 *            reserved parameter for extend use.
	 * @param aTPM FileTransaction object
	 * @param outFileName output file
	 * @return boolean true if execute be successful otherwise false.
	 */

	public boolean putFilterEx(String srcFile, String parms, StringBuffer err, Object aTPM, StringBuffer outFileName) {
		// The default leaves outFileName untouched, so callers see whatever it held before the
		// call.
		return true;
	}
}
