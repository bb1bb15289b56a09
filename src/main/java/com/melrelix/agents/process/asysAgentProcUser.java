package com.melrelix.agents.process;

import com.melrelix.agents.data.asysAgentData;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Title:        asysAgentProcUser
 * Description:  Process class for user management
 */
public class asysAgentProcUser extends procBase {

	/**
	 * Created once in start() and reused by the alias, all-users and filter calls. The authorize
	 * and process-definition handlers open their own connection using m_id instead.
	 */
	private asysConnectGateway m_gatewayCon;	/**the gateway connect**/
	/**
	 * Built in start() from m_env.m_dateFormat. SimpleDateFormat is not thread-safe, so calls on
	 * this shared instance must not overlap.
	 */
	private SimpleDateFormat m_formatter; 		/**format for creation and expiration date fields**/
	private Hashtable m_tempPswds;				/**table of temporary passwords for the user**/
	
	/**
	 * Constructor
	 */
	public asysAgentProcUser() {
		// The table is keyed by user id and holds tempPswd entries. It lives as long as this
		// process instance and is shared by all its requests.
		m_tempPswds = new Hashtable();
	}
	
	/**
	 * Allow the process instance to initialize
	 */
	public void start() 
	{
		//create any connect objects now (so they aren't created for every transaction)
		m_gatewayCon = new asysConnectGateway("$QUEUEMNGR$",m_env.m_cmnds,false);
		//create the formatter
		m_formatter = new SimpleDateFormat(m_env.m_dateFormat);
	}
	
	/**
	 * Called to handle external requests that have been assigned to this 
	 * process instance. This is the entry point for all requests.
	 * 
	 * This routine handles the following commands:
	 *		 USER_AUTHORIZE - authorize user id and password
	 * 		 USER_GET_PROC_DEFS - get list of all process classes in system
	 *		 USER_GET_ROLES - get list of all roles user is in
	 *		 USER_GET_ALIAS - get the aliases of this user
	 *		 USER_GET_ALIAS_USER - get the users of this alias
	 *		 USER_ADD_ALIAS - add an alias to be used to authorize this users
	 *		 USER_REM_ALIAS - remove an alias to be used to authorize this users
	 *		 USER_SET_ALIAS_USER - get the authorization code to impersonate a user
	 *		 USER_GET_ALL - get all users
	 *		 USER_SET_TEMP_PSWD - set a temporary password
	 *		 USER_GET_REAL_PSWD - get the real password for a temporary password
	 * @param tRef reference to the current transaction, and the thread of execution that it is the transaction for
	 * @see asysTransact
	 */
	public void handleExternalRequest(trans tRef)
	{
		// Every handler except the get-real-password one runs only after checkUserCredentials
		// accepts t.
		asysTransact t = tRef.m_req;		//get request
		asysParmHashtable p;
		
		//get the parms
		p = (asysParmHashtable)t.m_parm;
		
		//if this is get real password - OK to use (caller only has the temporary password)
		if (p.m_subCmd != asysCmnd.PROCESS_USR_GETREALPSWD) 
		{
			//if not authorized - return
			if (!checkUserCredentials(t)) return;
		}
		
		//dispatch on how to process
		switch (p.m_subCmd)
		{
			case asysCmnd.PROCESS_USR_AUTHORIZEUSER:
				handleAuthorizeUser(t,p);
				break;
				
			case asysCmnd.PROCESS_USR_GETPROCDEFS:
				handleGetProcDefs(t,p);
				break;
				
			case asysCmnd.PROCESS_USR_GETUSERROLES:
				handleGetUserRoles(t,p);
				break;
				
			case asysCmnd.PROCESS_USR_GETUSERALIAS:
				handleGetUserAlias(t,p);
				break;
				
			case asysCmnd.PROCESS_USR_GETALIASUSER:
				handleGetAliasUser(t,p);
				break;
				
			case asysCmnd.PROCESS_USR_ADDUSERALIAS:
				handleAddUserAlias(t,p);
				break;
				
			case asysCmnd.PROCESS_USR_REMUSERALIAS:
				handleRemUserAlias(t,p);
				break;
				
			case asysCmnd.PROCESS_USR_SETALIASUSER:
				handleSetAliasUser(t,p);
				break;
				
			case asysCmnd.PROCESS_USR_GETALLUSERS:
				handleGetAllUsers(t,p);
				break;
				
			case asysCmnd.PROCESS_USR_SETTEMPPSWD:
				handleSetTempPswd(t,p);
				break;
				
			case asysCmnd.PROCESS_USR_GETREALPSWD:
				handleGetRealPswd(t,p);
				break;
		}
	}
	
	/**
	 * Handle a user authorization request
	 *
	 * @param t the command transaction
	 * @param p parms for the command
	 */
	private void handleAuthorizeUser(asysTransact t,asysParmHashtable p)
	{
		asysTransact out,in;
		asysConnectGateway c;

		//create the output request
		out = getGatewayTrans(asysCmnd.NATIVE_VERIFYUSER,t);
		
		//set the parameters to the request
		setParms(t,out);
		
		//connect to the gateway
		c = new asysConnectGateway(m_id,m_env.m_cmnds,false);
		
		//make the request
		in = c.xmit(out);
		
		//set the response to the incoming request
		setGatewayResults(in,t);
		
		//send the response
		m_env.respond(t);
	}
	
	/**
	 * Show all the the registered process classes
	 *
	 * @param t the command transaction
	 * @param p parms for the command
	 */
	private void handleGetProcDefs(asysTransact t,asysParmHashtable p)
	{
		asysTransact out,in;
		asysConnectGateway c;
		procBase proc;
		asysParmVector row;
		Vector procs;
		asysParmResult res;
		
		//get all the process classes
		procs = m_env.getAllActiveProc("1");
		
		//make a result set
		res = new asysParmResult();
		
		//for every active process
		for (int i = 0; i < procs.size(); i++)
		{
			// Row columns: 0 blank, 1 m_userSClass, 2 m_id, 3 m_descr, 4 m_procClass. sort(2)
			// below orders the rows by m_id.
			proc = (procBase)procs.elementAt(i);
			
			//make a row
			row = new asysParmVector();
			
			//add the row to the result
			res.add(row);
			
			//add in the proc data to the row
			row.setValues("",proc.m_userSClass,proc.m_id,proc.m_descr,proc.m_procClass);
		}
		
		//sort is by column 2
		res.sort(2);
		
		//create the output request
		out = getGatewayTrans(asysCmnd.PROCESS_DB_FILTERAUTH,t);
		
		//set the data
		out.m_data = res;

		// Set on the caller's parms before setParms(t,out) runs for the filter request.
		p.setValue("auth","WFUSER_ANY");
	
		//set the parameters to the request
		setParms(t,out);
		
		//connect to the gateway
		c = new asysConnectGateway(m_id,m_env.m_cmnds,false);
		
		//make the request
		in = c.xmit(out);
		
		//set the response to the incoming request
		setGatewayResults(in,t);
		
		//send the response
		m_env.respond(t);
	}
	
	/**
	 * Show all roles the user is a member of.
	 * The user is taken from the authorization code, or the caller if there is none.
	 * Each row holds the process qualified role id and the role description.
	 *
	 * @param t the command transaction
	 * @param p parms for the command
	 */
	private void handleGetUserRoles(asysTransact t,asysParmHashtable p)
	{
		asysConnectInternal c;
		transInternalStaff ts;
		asysParmResult res;
		String user;
		asysParmVector row;
		Vector procs;
		procBase proc;
		int j;
		
		//create a connect
		c = new asysConnectInternal(m_env,m_id,false);
		
		//create the staff transaction connect
		ts = new transInternalStaff(c);
		
		//get the real user id from the authorization code
		user = parseAuthCode(t.m_authCode);
		
		// An empty result from parseAuthCode means there is no impersonation, so roles are looked
		// up for the caller.
		if (user.length() == 0) {
			//just use the caller's user -- this will be proc or internal
			user = t.m_user;
		}
		//create the result parms
		res = new asysParmResult();
		
		//get all the user procs
		procs = m_env.getAllActiveProc("2");
		
		// One process that fails to return roles aborts the whole reply, and roles already
		// gathered are discarded.
		for (int i = 0; i < procs.size(); i++)
		{
			proc = (procBase)procs.elementAt(i);
		
			//process the requests
			if (!ts.getUserRoles(proc.m_id,user))
			{
				//could not get the roles -- respond in error
				m_env.respond(t,3,ts.m_msgId,ts.m_defMsg,ts.m_ins1,ts.m_ins2);
				
				//return, everything is done
				return;
			}
			
			//put the results into the result parms
			for (j = 0; j < ts.m_roleIds.size(); j++)
			{
				//add the roles into the return results
				row = new asysParmVector();
				// Role ids are qualified with the process id. For example, process "p1" with role
				// "admin" gives "p1.admin".
				row.add(proc.m_id+"."+(String)ts.m_roleIds.elementAt(j));
				row.add((String)ts.m_roleDescrs.elementAt(j));
				res.add(row);
			}
		}
		//sort ascending order
		res.sort(0);
		
		//set the data
		t.m_data = res;
		
		//send the response
		m_env.respond(t);
	}
	
	/**
	 * Show all the aliases a user has
	 *
	 * @param t the command transaction
	 * @param p parms for the command
	 */
	private void handleGetUserAlias(asysTransact t,asysParmHashtable p)
	{
		asysTransact tOut,in;
		asysParmHashtable pOut;
		
		//create the output request
		tOut = getGatewayTrans(asysCmnd.PROCESS_DB_GETUSERALIAS);
		
		//get the parms for the input and output request
		pOut = (asysParmHashtable)tOut.m_parm;
		
		//set alias table
		pOut.setValue("table",m_env.m_aliasTable);
		
		//set the user
		pOut.setValue("user",t.m_user);
		
		//connect to the grateway
		in = m_gatewayCon.xmit(tOut);

		//set the response to the incoming request
		setGatewayResults(in,t);
		
		// A null reply or a nonzero code skips filtering. The caller gets whatever
		// setGatewayResults put on t.
		if (in == null || in.m_rCode != 0) 
		{
			//send the response
			m_env.respond(t);
			
			//return, everything is done
			return;
		}
		
		//filter out any dates that have expired
		filterAliasExpiration(t);
		
		//make the created display
		makeAliasCreatedDisplay(t);
		
		//make the data for the expiration display
		makeAliasExpirationDisplay(t);
		
		//send the response
		m_env.respond(t);
	}
	
	/**
	 * Show all the users an alias has
	 *
	 * @param t the command transaction
	 * @param p parms for the command
	 */
	private void handleGetAliasUser(asysTransact t,asysParmHashtable p)
	{
		asysTransact tOut,in;
		asysParmHashtable pOut;
		
		//create the output request
		tOut = getGatewayTrans(asysCmnd.PROCESS_DB_GETALIASUSER);
		
		//get the parms for the input and output request
		pOut = (asysParmHashtable)tOut.m_parm;
		
		//set the parameters to the request
		pOut.setValue("table",m_env.m_aliasTable);
		// The caller's id is used as the alias, so the rows list the users this caller may act as.
		pOut.setValue("alias",t.m_user);
		
		//make the request
		in = m_gatewayCon.xmit(tOut);

		//set the response to the incoming request
		setGatewayResults(in,t);
		
		//if could not get the alias users
		if (in == null || in.m_rCode != 0) 
		{
			//send the response
			m_env.respond(t);
			
			//return, everything is done
			return;
		}

		//filter out any dates that have expired
		filterAliasExpiration(t);
		
		//filter alias not started yet
		filterAliasNotStarted(t);
		
		//make the created display
		makeAliasCreatedDisplay(t);
		
		//make the data for the expiration display
		makeAliasExpirationDisplay(t);		
		
		//send the response
		m_env.respond(t);
	}
	
	/**
	 * Add a username to be able to access an alias.
	 * When the alias is entered, it is valid only if the alias is valid and not expired.
	 * Parms are passed through to the gateway.
	 *
	 * @param t the command transaction
	 * @param p parms for the command
	 */
	private void handleAddUserAlias(asysTransact t,asysParmHashtable p)
	{
		asysTransact tOut,in;
		asysParmHashtable pOut;
		// parseLong throws NumberFormatException on a missing or non-numeric expire, before any
		// gateway call is made.
		long secs = Long.parseLong(p.getValue("expire"));
		long now;
		
		//get current time -- values stored are in seconds, Java
		//keeps time in millisecons -- so convert
		now = asysAgentData.getCurrentTimeMillis();
		// Stored alias times are in seconds. For example, now 1000 with expire 3600 is stored as
		// 4600.
		now /= 1000;
		
		//create the output request
		tOut = getGatewayTrans(asysCmnd.PROCESS_DB_ADDUSERALIAS);
		
		//get the parms for the input and output request
		pOut = (asysParmHashtable)tOut.m_parm;
		
		//set the parameters to the request
		pOut.setValue("table",m_env.m_aliasTable);
		// The caller's own id is the user; the alias comes from the request.
		pOut.setValue("user",t.m_user);
		pOut.setValue("alias",p.getValue("alias"));
		pOut.setValue("from",p.getValue("from"));
		// A zero or negative duration is stored as "0", which the filters and the display read as
		// "never expires".
		if (secs > 0) 
		{
			pOut.setValue("expire",Long.toString(now+secs));
		} else {
			pOut.setValue("expire","0");
		}
		// The requested duration is sent as well, alongside the absolute expiry time.
		pOut.setValue("expiresecs",Long.toString(secs));
		
		pOut.setValue("purpose",p.getValue("purpose"));
		
		//make the request
		in = m_gatewayCon.xmit(tOut);
		
		//set the response to the incoming request
		setGatewayResults(in,t);
		
		//send the response
		m_env.respond(t);
	}

	/**
	 * Remove an alias for a user. Just pass the call through to the gateway
	 *
	 * @param t the command transaction
	 * @param p parms for the command
	 */
	private void handleRemUserAlias(asysTransact t,asysParmHashtable p)
	{
		asysTransact tOut,in;
		asysParmHashtable pOut;
		
		//create the output request
		tOut = getGatewayTrans(asysCmnd.PROCESS_DB_REMUSERALIAS);
		
		//get the parms for the input and output request
		pOut = (asysParmHashtable)tOut.m_parm;
		
		//set the parameters to the request
		pOut.setValue("table",m_env.m_aliasTable);
		pOut.setValue("user",t.m_user);
		pOut.setValue("alias",p.getValue("alias"));
		
		//make the request
		in = m_gatewayCon.xmit(tOut);
		
		//set the response to the incoming request
		setGatewayResults(in,t);
		
		//send the response
		m_env.respond(t);
	}
	
	/**
	 * Request to act as a different user through an alias. Responds
	 * with the authorization code that is required to impersonate
	 * the user.
	 *
	 * @param t the command transaction
	 * @param p parms for the command
	 */
	private void handleSetAliasUser(asysTransact t,asysParmHashtable p)
	{
		asysTransact tOut,in;
		asysParmHashtable pOut;
		asysParmResult res;
		asysParmVector row = null;
		int i;
		String purpose="";
		String impersonate = p.getValue("impersonate");
		boolean found;
		
		//create the output request
		tOut = getGatewayTrans(asysCmnd.PROCESS_DB_GETALIASUSER);
		
		//get the parms for the input and output request
		pOut = (asysParmHashtable)tOut.m_parm;
		
		//set the parameters to the request
		pOut.setValue("table",m_env.m_aliasTable);
		// As in handleGetAliasUser, the caller is the alias, so only users it may impersonate are
		// returned.
		pOut.setValue("alias",t.m_user);
		
		//make the request
		in = m_gatewayCon.xmit(tOut);

		//set the response to the incoming request
		setGatewayResults(in,t);
		
		//if could not get the alias users
		if (in == null || in.m_rCode != 0) 
		{
			//send the response
			m_env.respond(t);
			
			//return, everything is done
			return;
		}
		
		//filter out any dates that have expired
		filterAliasExpiration(t);
		
		//filter any aliases that haven't started yet
		filterAliasNotStarted(t);
		
		// Holds the gateway rows after both filters, so only aliases that have started and not
		// expired can match.
		res = (asysParmResult)t.m_data;
		found = false;
		
		//check to see if the passed user is in the list
		for (i = 0; i < res.count(); i++)
		{
			row = res.get(i);
			// Column 0 is the user and column 4 is the purpose that goes into the auth code.
			if (row.get(0).equals(impersonate)) {
				purpose = row.get(4);			
				found = true;
				break;
			}
		}
		
		//if user wasn't found
		if (!found) 
		{
			//return error
			m_env.respond(t,3,5083,"Not authorized to impersonate the user %1.",impersonate);
		} else {
			// The code is returned in the caller's own parms under "authcode".
			p.setValue("authcode",makeAuthCode(impersonate,purpose));
			
			//return the results
			t.m_parm = p;
			m_env.respond(t);
		}
	}
	
	/**
	 * Filter out any user/alias combos that have expired. Remove these
	 * from the user/alias list.
	 *
	 * @param t the transaction
	 */
	private void filterAliasExpiration(asysTransact t)
	{
		long now = asysAgentData.getCurrentTimeMillis();
		asysTransact tOut;
		asysParmHashtable pOut;
		asysParmResult res;
		asysParmVector row;
		long tstExpire;
		
		now /= 1000;
		
		res = (asysParmResult)t.m_data;
		
		//for every row in the alias data returned
		for (int i = 0; i < res.count();)
		{
			row = res.get(i);
			
			// Column 3 must still hold raw seconds here. Both filters therefore run before the
			// display methods, which replace columns 2 and 3 with formatted text that parseLong
			// cannot read.
			tstExpire = Long.parseLong(row.get(3));
			
			// An expire of 0 means the alias never expires. Only a positive value in the past
			// drops the row, and that row is also deleted from the alias table.
			if (tstExpire > 0 && tstExpire < now) 
			{
				//remove the row because it expired
				res.remove(i);
				
				//remove the alias from the database
				//create the output request
				tOut = getGatewayTrans(asysCmnd.PROCESS_DB_REMUSERALIAS);
				
				//get the parms for the input and output request
				pOut = (asysParmHashtable)tOut.m_parm;
				
				//set the parameters to the request
				pOut.setValue("table",m_env.m_aliasTable);
				// Rows are user, alias, created, expire, purpose; columns 0 and 1 identify the
				// entry to delete.
				pOut.setValue("user",row.get(0));
				pOut.setValue("alias",row.get(1));
				
				//send the request -- but don't mess up return stuff
				//(i.e., don't use auth code etc. etc.)
				m_gatewayCon.xmit(tOut);				
			} else {
				// The row is kept, so move to the next one. After a removal i stays put.
				i++;
			}
		}
	}
	
	/**
	 * Filter out any alias user combos that
	 * have not started yet. Remove these
	 * from the user/alias list.
	 *
	 * @param t the transaction
	 */
	private void filterAliasNotStarted(asysTransact t)
	{
		long now = asysAgentData.getCurrentTimeMillis();
		asysParmResult res;
		asysParmVector row;
		long tstCreated;
		
		now /= 1000;
		
		res = (asysParmResult)t.m_data;
		
		//for every row in the alias data returned
		for (int i = 0; i < res.count();)
		{
			row = res.get(i);
			
			tstCreated = Long.parseLong(row.get(2));
			
			// Rows whose start time (column 2) is still ahead are only hidden from this reply.
			// Unlike expired rows, they stay in the table.
			if (tstCreated > now) 
			{
				//remove the row because it has not started yet
				res.remove(i);
			} else {
				// Same rule as the expiry filter: advance only past rows that are kept.
				i++;
			}
		}
	}	
	
	/**
	 * Converts the seconds to a string for alias expiration display
	 *
	 * @param t the transaction
	 */
	private void makeAliasExpirationDisplay(asysTransact t)
	{
		asysParmResult res;
		asysParmVector row;
		long expire;
		
		res = (asysParmResult)t.m_data;
		
		//for every row in the alias data returned
		for (int i = 0; i < res.count();i++)
		{
			row = res.get(i);
			
			expire = Long.parseLong(row.get(3));
			if (expire > 0) 
			{
				// Seconds become milliseconds for Date. For example, 4600 becomes 4600000.
				row.replace(3,m_formatter.format(new Date(expire*1000)));
			} else {
				row.replace(3,"");
			}
			
			//add the raw value in milliseconds
			row.add(Long.toString(expire*1000));
		}
	}
	
	/**
	 * Converts the seconds to a string for alias created display
	 *
	 * @param t the transaction
	 */
	private void makeAliasCreatedDisplay(asysTransact t)
	{
		asysParmResult res;
		asysParmVector row;
		long created;
		
		res = (asysParmResult)t.m_data;
		
		//for every row in the alias data returned
		for (int i = 0; i < res.count();i++)
		{
			row = res.get(i);
			
			created = Long.parseLong(row.get(2));
			
			// Created has no zero case, so every value is formatted.
			row.replace(2,m_formatter.format(new Date(created*1000)));

			//add the raw value in milliseconds
			row.add(Long.toString(created*1000));
		}
	}	

	/**
	 * Show all the users in the system
	 *
	 * @param t the command transaction
	 * @param p parms for the command
	 */
	private void handleGetAllUsers(asysTransact t,asysParmHashtable p)
	{
		asysTransact tOut,in;
		
		//create the output request
		tOut = getGatewayTrans(asysCmnd.NATIVE_GETAUTHUSERS);
		
		//make the request
		in = m_gatewayCon.xmit(tOut);

		//set the response to the incoming request
		setGatewayResults(in,t);
		
		//send the response
		m_env.respond(t);
	}
	
	/**
	 * Handles a request to change your password to
	 * something temporary for the purpose of calling
	 * another process. 
	 * This method just puts the user's temporary password and real password
	 * into a hash table; the temporary password is only accepted
	 * for two minutes.
	 *
	 * @param t the command transaction
	 * @param p parms for the command
	 */
	private void handleSetTempPswd(asysTransact t,asysParmHashtable p)
	{
		//create the temp pswd
		tempPswd tp = new tempPswd(p.getValue("temp"),t.m_pswd);
			
		//put the temp pswd stuff and also the real pswd
		//into the allowable lists
		m_tempPswds.put(t.m_user,tp);

		//send the response
		m_env.respond(t);
	}
	
	/**
	 * Request to get the real password
	 *
	 * @param t the command transaction
	 * @param p parms for the command
	 */
	private void handleGetRealPswd(asysTransact t,asysParmHashtable p)
	{
		// There is one entry per user. A later set-temp call replaces the earlier one. After any
		// attempt, whether it matches or not, the entry is removed, so each temporary password can
		// be used once.
		tempPswd tp = (tempPswd)m_tempPswds.get(t.m_user);
			
		//if it is set
		if (tp != null) 
		{
			// The temporary password arrives as the request's password. This is why this command
			// skips the credential check in handleExternalRequest.
			if (tp.ok(t.m_pswd)) {
				//put the real pswd into the reply then
				p.setValue("pswd",tp.getReal());
				
				//send the response
				m_env.respond(t);
						
			} else {
				//send a message the temp is wrong
				m_env.respond(t,3,5092,"An error occured getting temporary password - temporary value not correct or timed out");
			}
			
			//remove it
			m_tempPswds.remove(t.m_user);
		} else {
			//send a message the temp is not set
			m_env.respond(t,3,5091,"An error occured getting temporary password - temporary value not set.");
		}
	}
	
	/**
	 * Inner class to store a temporary password
	 */
	private class tempPswd
	{
		private long m_timeSet;		/**millis when time set **/
		private String m_tempPswd;	/**temp pswd **/
		private String m_realPswd;	/**real pswd **/
		
		/**
		 * Store a temporary password
		 *
		 * @param temp the temporary pswd
		 * @param real the real pswd
		 */
		public tempPswd(String temp, String real) 
		{
			m_tempPswd = temp;
			m_realPswd = real;
			
			// The two-minute window counts from construction, not from first use.
			m_timeSet = asysAgentData.getCurrentTimeMillis();
		}
		
		/**
		 * Tests to see if this is ok, i.e., it matches
		 * and hasn't expired.
		 *
		 * @param temp the temporary pswd
		 * @return true if the passed temp pswd matches and hasn't expired
		 */
		public boolean ok(String temp)
		{
			//if more than 2 minutes, the pswd
			//has expired
			if (asysAgentData.getCurrentTimeMillis() - m_timeSet > 2 * 60 * 1000) 
			{
				// Expired once more than 120000 ms (2*60*1000) have passed since it was set. At
				// exactly 120000 ms it is still accepted.
				return false;
			}
			// The comparison is exact and case-sensitive.
			if (!temp.equals(m_tempPswd)) 
			{
				return false;
			}
			return true;
		}
		
		/**
		 * Returns the real pswd
		 *
		 * @return the real pswd
		 */
		public String getReal()
		{
			return m_realPswd;
		}
	}
}
