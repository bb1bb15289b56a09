/*
 * Data engine that reads a base directory from its ENGINE start parameters and answers file-get
 * requests, but only for transactions that already carry a user authorization token.
 */
package com.melrelix.agents.data;

import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysTransState;

import java.util.Hashtable;

/**
* filesys server class
*/

public class asysAgentDbEngFilesys extends asysAgentDbEngine {

	private String				m_baseDir = "";

	/**
	* startParms : read start up parameters
	*/

	public void startParms (String name, Hashtable attrs) {

		//
		// gather attributes
		//

		if (name.equals ("ENGINE")) {

			// Only the ENGINE parameter set is read. A missing BASEDIR becomes an empty string, so
			// the field is never null.
			m_baseDir = (String) attrs.get ("BASEDIR");
			if (m_baseDir == null)
				m_baseDir = "";
		}
	}

	public void handleTrans (asysTransState ts) {

		//
		// need authorization token
		//

		asysTransState.authToken at = ts.m_auth.getUserToken ();
		// Without a user token, a token request is queued on ts.m_auth and the state is set to 7.
		if (at == null) {
			ts.m_auth.addUserToken ();
			ts.m_state = 7;
			return;
		}

		//
		// process request
		//

		try {

			switch (ts.m_trans.m_cmd) {

				// Only DATA_GETFILE is handled. It replies through the kernel's shell and sets
				// state 8 only if that call returns normally.
				case asysCmnd.DATA_GETFILE: {
					asysParmNameValue p = (asysParmNameValue) ts.m_trans.m_parm;

					try {

						//
						// invoke
						//

						m_kernal.m_shell.respond (ts.m_trans);
						ts.m_state = 8;

					} catch (Exception e) {
						e.getMessage ();
					}
					break;
				}
			}

		} catch (Exception e) {}
	}
}
