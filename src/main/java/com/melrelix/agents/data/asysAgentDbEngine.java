/*
 * Supplies the default behaviour shared by data-agent engines: setup fields set by initialize and
 * setKernal, empty hooks that subclasses override, and defaultHandler. defaultHandler answers the
 * gateway's standard sub-commands by filling result fields on the transaction state and setting
 * its m_state. The class also builds description rows for admin listings from the shared engine
 * definitions, and sends definition-change and farm-sync transactions. Every outgoing call goes
 * through m_kernal.m_shell, so setKernal must be called before notifyChange, farmSync,
 * DATA_FORWARD-style handling or a DATA_GETHANDLER request reaches these methods.
 */
package com.melrelix.agents.data;

import com.melrelix.agents.asysLogIF;
import com.melrelix.agents.data.asysadmin.asysDomain;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.base.asysTransact;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* Base class for engine server class (data agent)
*/

public class asysAgentDbEngine {

	public asysAgentDbKernal		m_kernal;

	public String					m_ourId = "";
	public String					m_mainPool = "";
	public asysEngines				m_shEngineDefs;
	public asysDomain				m_shDomainDefs;
	public asysLogIF				m_log;

	/**
	 * m_shEngineDefs may be null. Both info methods handle that case with a fallback row.
	 */
	public void initialize (String id, String mainPool, asysEngines engs, asysDomain doms, Object mainCon) {

		m_ourId = id;
		m_mainPool = mainPool;
		m_shEngineDefs = engs;
		m_shDomainDefs = doms;
	}

	public void setKernal (asysAgentDbKernal k) {

		m_kernal = k;
	}

	/**
	 * The base versions of these hooks return false, empty or null, or do nothing. Subclasses
	 * override the ones they need.
	 */
	public boolean handlesUnknown () {

		return false;
	}

	public void setLog (asysLogIF log) {
		m_log = log;
	}

	public String getMsgFile () {
		return "";
	}

	public void startParms (String name, Hashtable attrs) {}

	public void handleTrans (asysTransState ts) {}

	public asysParmBase handleStatus (asysParmBase priv) {

		return null;
	} 
	
	//
	// defaultHandler : handle default transaction actions of gateway
	//
	
	public void defaultHandler (asysTransState ts) {

		// The incoming parameter must be an asysParmHashtable, and its sub-command selects the
		// reply. Most branches set result fields and state 8; the auth-related branches queue a
		// token on ts.m_auth and set state 7.
		asysParmHashtable p = (asysParmHashtable) ts.m_parm;

		switch (p.m_subCmd) {

			//
			// return empty result
			//

			case asysCmnd.DATA_GETINDEXES:

				ts.m_resData = new asysParmResult ();
				ts.m_state = 8;
				break;

			// Definition-change notices only set state 12.
			case asysCmnd.DATA_DEFSCHANGED:

				ts.m_state = 12;
				break;

			//
			// return handlers for command
			//

			case asysCmnd.DATA_GETHANDLER:

				// handleGetHandler sets either result data or an error code, and state 8 is set in
				// both cases.
				handleGetHandler (ts);
				ts.m_state = 8;
				break;

			//
			// null reply
			//

			case asysCmnd.DATA_GETENGINEATTRNAMES:

				ts.m_state = 8;
				break;

			// The target is taken from the id value. Forwarding here uses state 9, while
			// post-processor forwarding below uses state 10.
			case asysCmnd.NATIVE_FORWARDAUTH:

				ts.m_target = p.getValue ("id");
				ts.m_state = 9;
				break;

			//
			// get list of classes
			//

			case asysCmnd.NATIVE_GETAUTHCLASSES: {

				ts.m_auth.addGetClassesToken ("ADMIN_CREATE");
				ts.m_state = 7;
				break;
			}

			//
			// authorize user
			//

			case asysCmnd.NATIVE_VERIFYUSER: {
				
				// Succeeds with return code 0 once a user token exists. Without one, a token
				// request is queued and state 7 is set, as in the other auth branches.
				asysTransState.authToken at = ts.m_auth.getUserToken ();
				if (at == null) {
					ts.m_auth.addUserToken ();
					ts.m_state = 7;
					break;
				}

				ts.m_resRcode = 0;
				ts.m_state = 8;
				break;
			}

			//
			// get list of users
			//

			case asysCmnd.NATIVE_GETAUTHUSERS: {

				ts.m_auth.addGetUsersToken ();
				ts.m_state = 7;
				break;
			}

			//
			// get list of groups
			//

			case asysCmnd.NATIVE_GETAUTHGROUPS: {

				ts.m_auth.addGetGroupsToken ();
				ts.m_state = 7;
				break;
			}

			case asysCmnd.DATA_GETELEMENTCCLASS:

				// The request's own parameters are filled with empty or zero values and returned
				// as the result parameters.
				p.setValue ("cclass", "");
				p.setValue ("fsize", "0");
				p.setValue ("cdate", "");
				ts.m_resParm = p;
				ts.m_state = 8;
				break;

			case asysCmnd.EXT_GETEINFO: {

				asysParmHashtable pht = new asysParmHashtable ();
				ts.m_resData = pht;
				ts.m_state = 8;
				break;
			}

			case asysCmnd.EXT_ELEMENTLOCATION:

				p.setValue ("location", "0");
				ts.m_state = 8;
				break;

			//
			// return failure
			//

			case asysCmnd.EXT_CREATEELEMENT:

				// Element creation fails with return code 3, the same code as the default branch
				// but with no reason set.
				ts.m_resRcode = 3;
				ts.m_state = 8;
				break;

			case asysCmnd.NATIVE_FORWARDPOSTPROC:

				ts.m_target = p.getValue ("id");
				ts.m_state = 10;
				break;
			
			default:

				// Any other sub-command is rejected with code 3 and reason 6555, with this
				// engine's id as the first insert.
				ts.m_resRcode = 3;
				ts.m_resReason = 6555;
				ts.m_resDefMsg = "Invalid request received for gateway=%1, error:%2.";
				ts.m_resIns1 = m_ourId;
				ts.m_state = 8;
				break;
		}
	}
		

	/**
	 * Appends one row to res. When definitions exist, the row holds the id, description, LOCAL,
	 * the adapter class label, the class admin module, the linked authorization managers, the
	 * post-processors, the class id and the icon. Without definitions or a matching engine, it is
	 * a fixed seven-value row.
	 */
	public void addEngineInfo (asysParmResult res, boolean includeRemote) {

		asysParmVector row = new asysParmVector ();

		if (m_shEngineDefs == null) {
			row.setValues (m_ourId, "---", "Local", "From config file", "", "", "");
		} else {
			asysEngines.DataEngine me = m_shEngineDefs.getEngine (m_ourId);
			if (me == null) {
				row.setValues (m_ourId, "---", "Local", "From config file", "", "", "");
			} else {
				row.setValues (m_ourId, me.m_Descr, "LOCAL");

				//
				// engine class data
				//

				row.add ("adapter class=" + me.m_EngineClassId);
				asysEngines.EngineClass ec = m_shEngineDefs.getEngineClass (me.m_EngineClassId);
				// A missing class leaves the module empty, as the icon lookup below does.
				row.add (ec != null ? ec.m_AdminModule : "");

				//
				// authorization managers associated
				//

				row.add (m_shEngineDefs.getEngineAuthMngrs (me.m_EngineId));
				
				//
				// post-processors associated
				//

				row.add (m_shEngineDefs.getEnginePostProcs (me.m_EngineId));

				//
				// engine class and icon
				//

				row.add (me.m_EngineClassId);
				asysEngines.EngineClass meec = m_shEngineDefs.getEngineClass (me.m_EngineClassId);
				if (meec != null) {
					// information.gif is passed as the default when asking the class for its icon.
					row.add (meec.getAttr ("icon", "information.gif"));
				} else {
					row.add ("");
				}
			}
		}

		res.add (row);
	}

	public void addDataEngineInfo (asysParmResult res, boolean includeRemote) {

		asysParmVector row = new asysParmVector ();

		if (m_shEngineDefs == null) {
			row.setValues ("", "", m_ourId, "---", "", "");
		} else {
			asysEngines.DataEngine me = m_shEngineDefs.getEngine (m_ourId);
			if (me == null) {
				row.setValues ("", "", m_ourId, "---", "", "");
			} else {
				// Leaves the first two columns empty and fills the id, description and class id,
				// then passes the class description and server id in a second setValues call.
				row.setValues ("", "", m_ourId, me.m_Descr, me.m_EngineClassId);
				asysEngines.EngineClass ec = m_shEngineDefs.getEngineClass (me.m_EngineClassId);
				row.setValues (ec.m_Descr, me.m_ServerId);
			}
		}

		res.add (row);
	}

	public void notifyChange (String toClass, String group, String item) {

		//
		// get engine ids of specified class
		//

		Vector eIds = new Vector ();
		Vector eAddrs = new Vector ();

		// getEnginesOfType fills eIds and eAddrs as parallel vectors, so index i in both refers to
		// the same engine.
		m_shEngineDefs.getEnginesOfType (toClass, m_ourId, eIds, eAddrs);

		for (int i = 0; i < eIds.size (); i++) {

			String eId = (String) eIds.elementAt (i);
			String eAddr = (String) eAddrs.elementAt (i);

			// Each engine gets its own DATA_ENGINECMD transaction whose parameters carry its id
			// and the DATA_DEFSCHANGED sub-command. defaultHandler answers that sub-command by
			// setting state 12.
			asysTransact t = m_kernal.m_shell.newTransact (asysCmnd.DATA_ENGINECMD, 1);
			t.m_user = "$$00$$";
			t.m_authCode = "$$00$$";
			asysParmHashtable p = new asysParmHashtable ();
			p.m_id = eId;
			p.m_subCmd = asysCmnd.DATA_DEFSCHANGED;
			p.setValue ("group", group);
			p.setValue ("item", item);
			t.m_parm = p;

			m_kernal.m_shell.send (t, "DATA", eAddr);
		}
	}

	/**
	 * The addresses are the keys of dAddrs, so each distinct engine address gets exactly one
	 * DATA_DEFSCHANGED transaction, with details attached as its data. Hashtable key order decides
	 * the send order.
	 */
	public void notifyChange (String group, String item, asysParmBase details) {

		Hashtable dAddrs = new Hashtable ();
		m_shEngineDefs.getUniqueEngineAddrs (m_kernal.m_shell.m_localAgents.getOurTarget (), dAddrs);

		Enumeration e = dAddrs.keys ();
		while (e.hasMoreElements ()) {

			String dAddr = (String) e.nextElement ();
			asysTransact t = m_kernal.m_shell.newTransact (asysCmnd.DATA_DEFSCHANGED, 1);
			asysParmHashtable p = new asysParmHashtable ();
			p.setValue ("group", group);
			p.setValue ("item", item);
			t.m_parm = p;
			t.m_data = details;
			m_kernal.m_shell.send (t, "DATA", dAddr);
		}
	}

	public void farmSync (String subject) {
		if (m_kernal.m_shell.m_farmEnabled)
		{
			// The farm address and port vectors are parallel. For address hostA and port 7001, the
			// target is "hostA:7001".
			for (int i = 0; i < m_kernal.m_shell.m_farmServerAddr.size (); i++) {
				String addr = (String)m_kernal.m_shell.m_farmServerAddr.elementAt (i);
				String port = (String)m_kernal.m_shell.m_farmServerPort.elementAt (i);
				asysTransact t = m_kernal.m_shell.newTransact (asysCmnd.DATA_ENGINECMD, 1);
				asysParmHashtable p = new asysParmHashtable ();
				p.m_subCmd = asysCmnd.DATA_FARMSYNC;
				p.m_id = m_ourId;
				p.setValue ("subject", subject);
				t.m_parm = p;
				m_kernal.m_shell.send (t, "DATA", addr + ":" + port);
			}
		}

	}

	/// PRIVATE METHODS ///
	
	//
	// handleGetHandler : request a list of handlers for given gateway and command
	// 

	private void handleGetHandler (asysTransState ts) {

		// The lookup key joins this engine's id, the trimmed source and the trimmed command, all
		// lowercased. For example, id Gw1, source " web " and cmd List give gw1weblist. A miss
		// retries with defaultgateway in place of the id.
		asysParmHashtable p = (asysParmHashtable) ts.m_parm;
		String szCmd = p.getValue ("cmd");
		String szSource = p.getValue ("source");
		String szMenuHandler = "";
		String szBodyHandler = "";
		String szForwardHandler = "";

		//
		// retrieve list for specified command and source
		//

		String szKey = m_ourId + szSource.trim () + szCmd.trim ();
		szKey = szKey.toLowerCase ();
		String szHandler = m_kernal.m_shell.getHandler (szKey);

		//
		// not found -- try general gateway class
		//

		if (szHandler == null) {

			szKey = "defaultgateway" + szSource.trim () + szCmd.trim ();
			szKey = szKey.toLowerCase ();
			szHandler = m_kernal.m_shell.getHandler (szKey);
		}

		if (szHandler != null) {

			// The handler string is comma-separated, so "menu, body, fwd" yields menu, body and
			// fwd, each trimmed. Tokens after the third are ignored, and missing ones stay empty.
			StringTokenizer st = new StringTokenizer (szHandler, ",");

			//
			// gather tokens
			//

			int nIndex = 1;

			while (st.hasMoreTokens ()) {

				//
				// first token, menu handler
				//

				if (nIndex == 1) {

					szMenuHandler = st.nextToken ().trim ();

				//
				// second token, body handler
				//

				} else if (nIndex == 2) {

					szBodyHandler = st.nextToken ().trim ();

				//
				// third token, forward handler
				//

				} else if (nIndex == 3) {

					szForwardHandler = st.nextToken ().trim ();
					break;
				}
				nIndex++;
			}

		//
		// handler not found - return error
		//

		} else {

			ts.m_resRcode = 3;
			ts.m_resReason = 6572;
			ts.m_resDefMsg = "Unable to retrieve handler for unknown command [%1] in Gateway %2.";
			ts.m_resIns1 = szCmd;
			ts.m_resIns2 = m_ourId;

		}

		//
		// prepare response
		//

		if (ts.m_resRcode == 0) {

			asysParmVector res;
			res = new asysParmVector ();
			res.setValues (szMenuHandler, szBodyHandler, szForwardHandler);
			ts.m_resData = res;
		}
	}

	public void stop () {}
	
	//
	// resetTrans : reset the transaction for continuation
	//

	public asysTransact resetTrans (asysTransState ts) {

		// Returns the existing transaction unchanged. An override can rebuild it before
		// continuation.
		return ts.m_trans;
	}
}
