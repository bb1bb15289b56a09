package com.melrelix.agents.data.notify;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysTransState;
import com.melrelix.base.asysTransact;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class cmdNotify extends cmdBase
{
	// Declarations
	//
	private checkDeferred       m_check;
	private instSql             m_isql;
	private Hashtable           m_channelCache = new Hashtable();
	private SimpleDateFormat	m_idFormatter;
	private int					m_ticker = 0;
	private String				m_lastId = "";

	///////////////////////////////////////////////////////////////////////////
	// cmdNotify
	//
	public cmdNotify(main env, boolean isUnicode, int dbType, String prefix)
	{
		super(env);
		
		// Instensiate our databse commands:
		//
		m_isql = new instSql(isUnicode, dbType, prefix, m_env.m_failRetry);
		
		// Create our id formatter and starting counter:
		//
		m_idFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
		m_ticker = 0;
		
		// Create our pending/repeat check thread:
		//
		m_check = new checkDeferred();
		Thread t = new Thread(m_check, "cmdNotifyChecker");
		t.start();
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Stop
	//
	/**
	 *	Stops all of the background activity for this module.
	 *
	 */
	public void stop()
	{
		m_check.abort();
		
		// Stops every cached channel but leaves them in the cache.
		Enumeration e = m_channelCache.elements();
		while (e.hasMoreElements()) {
			channelBase ch = (channelBase)e.nextElement();
			ch.stop();
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Command Handlers
	//
	////////////////////////////////////////////////////////////////////////////

	///////////////////////////////////////////////////////////////////////////
	// handleTrans
	//
	/**
	 *	This is the normal (non error) transaction handler.
	 *
	 * @param ts The tran.
	 */
	public void handleTrans(asysTransState ts)
	{
		// Any other subcommand is ignored without changing the state.
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
		switch (p.m_subCmd) {
			case	asysCmnd.NOTIFY_USR_NOTIFY:	// send notification
				handleSendNotify(ts);
				break;
			case	asysCmnd.NOTIFY_USR_CHECKPENDING:	// check pending/repeat
				handleCheckPending(ts);
				break;
		}
	}
	

	///////////////////////////////////////////////////////////////////////////
	// handleSendNotify
	//
	/**
	 *	This handles the send notfication transaction.  It uses several internal
	 * classes to hold the data.
	 *
	 */
	private void handleSendNotify(asysTransState ts)
	{
		Object con = ts.m_db.getCon(m_env.m_dbPool);
		if (con == null) {
			//
			// No DB connection, request one.
			//
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;
		}
		
		// First time only:
		//
		StringBuffer err = new StringBuffer();
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
		notify n = (notify)ts.getPrivate("notify");
		if (n == null) {
			String notifyId = p.getValue("notifyid");
			n = new notify();
			n.m_nc = m_env.m_defs.getNotifyClass(con, notifyId, err);
			if (n.m_nc == null) {
				//
				// Can't get the notification:
				//
				setDefsResults(defs.DBERROR, null, ts, err, "");
				return;
			}
			
			// Setup our destinations:
			//
			asysParmList dests = (asysParmList)ts.m_trans.m_data;

			// Get all the channels for this notification:
			//
			for (int i=0; i<n.m_nc.m_channels.size(); i++) {
				String channelId = (String)n.m_nc.m_channels.elementAt(i);
				channel c = new channel(channelId);
				c.m_cc = m_env.m_defs.getChannelClass(con, channelId, err);
				if (c.m_cc == null) {
					setDefsResults(defs.DBERROR, null, ts, err, "");
					return;
				}
				n.m_outs.addElement(c);
				//
				// Build a list of addresses for this channel.  
				//
				// First add the default recipients (from the notificationdefs):
				//
				for (int j=0; j<n.m_nc.m_tos.size(); j++) {
					String to = (String)n.m_nc.m_tos.elementAt(j);
					String totype = (String)n.m_nc.m_toTypes.elementAt(j);
					if (totype.equals("1"))
						c.m_direct.addElement(to);
					else if (totype.equals("2"))
						c.m_users.addElement(to);
					else if (totype.equals("3"))
						c.m_groups.addElement(to);
				}

				// Normalize the incoming data to our data structs:
				//
				for (int j=0; j<dests.count(); j++) {
					asysParmNameValue nv = (asysParmNameValue)dests.get(j);
					if (nv.m_value.equals("1"))
						addUnique(c.m_direct, nv.m_name);
					else if (nv.m_value.equals("2"))
						addUnique(c.m_users, nv.m_name);
					else if (nv.m_value.equals("3"))
						addUnique(c.m_groups, nv.m_name);
				}
			}
			// The notify is cached on the transaction, so when the method runs again after an auth
			// lookup it skips the definition load and keeps the channel lists.
			ts.setPrivate("notify", n);
		}
		
		//
		// Now we should have the class.  
		//
		// First we need to expand any lists:
		//
		for (int i=0; i<n.m_outs.size(); i++) {
			channel c = (channel)n.m_outs.elementAt(i);
			
			for (int j=0; j<c.m_users.size(); j++) {
				String user = (String)c.m_users.elementAt(j);
				// A missing token means the user's id attribute is not loaded yet. The method
				// queues a lookup, returns with state 7 and runs again later.
				asysTransState.authToken at = ts.m_auth.getUserAttrToken(user,c.m_cc.m_IdAttr);
				if (at == null) {
					ts.m_auth.addUserAttrToken(user,c.m_cc.m_IdAttr);
					ts.m_state = 7;
					return;
				}
				// A user with an empty or null id attribute is skipped and gets nothing on this
				// channel.
				String id = (String)at.m_attr; 
				if (id != null && id.length() > 0)
					addUnique(c.m_direct, id);
			}
			
			for (int j=0; j<c.m_groups.size(); j++) {
				String group = (String)c.m_groups.elementAt(j);
				asysTransState.authToken at = ts.m_auth.getGroupUserAttrToken(group,c.m_cc.m_IdAttr);
				if (at == null) {
					ts.m_auth.addGroupUserAttrToken(group,c.m_cc.m_IdAttr);
					ts.m_state = 7;
					return;
				}
				Vector ids = (Vector)at.m_attr;
				if (ids != null) {
					for (int k=0; k<ids.size(); k++) {
						String id = (String)ids.elementAt(k);
						addUnique(c.m_direct, id);
					}
				}
			}
		}
		
		// Perform variable substitues on the subject and body:
		//
		String subject = doSubstitues(n.m_nc.m_Subject, "@", p.m_table);
		String body = doSubstitues(n.m_nc.m_Body, "@", p.m_table);

		// Attachments come in any parameter whose name starts with "attach":
		//
		Vector attachs = new Vector();
		Enumeration e = p.m_table.keys();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			if (key.startsWith("attach"))
				attachs.addElement(p.m_table.get(key));
		}

		// Setup our result tracking:
		//
		boolean hadError = false;
		StringBuffer recips = new StringBuffer();
		StringBuffer channelsOk = new StringBuffer();
		StringBuffer errMsg = new StringBuffer();
		
		// Go through every channel and attempt to send the message:
		//
		for (int i=0; i<n.m_outs.size(); i++) {
			channel c = (channel)n.m_outs.elementAt(i);
			
			//
			// Initialize the channel:
			//
			channelBase ch = getChannel(c, err);
			if (ch == null) {
				String lMsg = m_env.m_log.getMessage(6851, "Initialize Channel Error", "", "");
				appendError(lMsg, errMsg, err);
				hadError = true;
			}
			else {
				//
				// Send via the channel:
				//
				if (!ch.sendMessage(c.m_direct, subject, body, attachs, err)) {
					String lMsg = m_env.m_log.getMessage(6852, "Send Channel Error", "", "");
					appendError(lMsg, errMsg, err);
					hadError = true;
				}
				else {
					if (channelsOk.length() > 0)
						channelsOk.append(";");
					channelsOk.append(c.m_cc.m_ChannelId);
				}
			}
			
			// Keep track of who we sent to
			//
			for (int j=0; j<c.m_direct.size(); j++) {
				// Recipients are recorded as channelId::addr joined by ';'. This is the format
				// getAddrsFor parses when sending a pending or repeat message again.
				String addr = (String)c.m_direct.elementAt(j);
				if (recips.length() > 0)
					recips.append(";");
				recips.append(c.m_cc.m_ChannelId);
				recips.append("::");
				recips.append(addr);
			}
		}
		
		// State 8 is set once the sends finish, whatever the results, before any database writes.
		ts.m_state = 8;
		
		// Create a new msgId:
		//
		String msgid = makeId();
		
		// Check the error flag, if we had an error
		//
		if (hadError) {
			// With any other error flag the failure is not logged and nothing is deferred.
			switch (n.m_nc.m_ErrorFlg) {
				case 2:	// log only
					m_env.m_log.logMessage(6853, "At least one error occured sending a notification - %1.", errMsg.toString(), "");
					break;
				
				case 3:	// log and defer for a retry
					String sAtts = makeAttList(attachs);
					// Only the channels that succeeded are recorded, so a retry sends to the
					// failed channels only.
					if (!m_isql.addPending((Connection)con, msgid, n.m_nc.m_NotifyId, recips.toString(), subject, body, sAtts, channelsOk.toString(), err))
						m_env.m_log.logMessage(6856, "An error occured accessing the asysNotifyPending table (%1).", err.toString(), "");
					m_env.m_log.logMessage(6853, "At least one error occured sending a notification - %1.", errMsg.toString(), "");
					break;
			}
		}

		// Check the repeat count.  If greater than 1, add it to our repeat table.
		//
		if (n.m_nc.m_RepeatCount > 1) {
			String sAtts = makeAttList(attachs);
			if (!m_isql.addRepeat((Connection)con, msgid, n.m_nc.m_NotifyId, recips.toString(), subject, body, sAtts, n.m_nc.m_RepeatCount, n.m_nc.m_RepeatInterval, err))
				m_env.m_log.logMessage(6854, "An error occured accessing the asysNotifyHistory table (%1).", err.toString(), "");
		}
		
		// Log our history:
		//
		if (n.m_nc.m_HistoryFlg == 1) {
			if (!m_isql.addHistory((Connection)con, msgid, n.m_nc.m_NotifyId, recips.toString(), subject, body, err))
				m_env.m_log.logMessage(6855, "An error occured accessing the asysNotifyRepeat table (%1).", err.toString(), "");
		}
		ts.setPoolCommit(m_env.m_dbPool);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// addUnique
	//
	/**
	 *	Add an address to a list.  Only add it if it is not a duplicate.
	 *
	 * @param list The List
	 * @param item The item to add.
	 */
	private void addUnique(Vector list, String item)
	{
		if (!list.contains(item))
			list.addElement(item);
	}

	///////////////////////////////////////////////////////////////////////////
	// appendError
	//
	/**
	 *	This appends to a multiple error list in a "fancy" way.
	 * 
	 * @param label The label of the error.
	 * @param all The list to append it to.
	 * @param insert The msg to insert.
	 */
	private void appendError(String label, StringBuffer all, StringBuffer insert)
	{
		if (all.length() > 0)
			all.append(" --- ");
		all.append(label);
		all.append(" :: ");
		all.append(insert.toString());
		// The insert buffer is cleared so the shared err buffer does not carry this text into the
		// next channel's message.
		insert.setLength(0);
	}

	///////////////////////////////////////////////////////////////////////////
	// makeAttList
	//
	/**
	 *	This makes a ';' delimited list.
	 * 
	 * @param attachs The vector of attachments.
	 * @return A delimited list.
	 */
	private String makeAttList(Vector attachs)
	{
		StringBuffer sAtts = new StringBuffer();
		for (int i=0; i<attachs.size(); i++) {
			String sAtt = (String)attachs.elementAt(i);
			if (sAtts.length() > 0)
				sAtts.append(";");
			sAtts.append(sAtt);
		}
		return sAtts.toString();
	}
	
	///////////////////////////////////////////////////////////////////////////
	// doSubstitues
	//
	/**
	 * Do variable substitutions within this
	 * string. This routine searches for a delimiter.  If the next delimter
	 * (after the first one found) is found to have matching data in the table,
	 * that value is substitued in the place.
	 *
	 * @param str The input string.
	 * @param delim The delimiter.  Best if a single letter.
	 * @param keyVals The values.
	 * @return The substituted string.
	 */
	private String doSubstitues(String str, String delim, Hashtable keyVals)
	{
		StringBuffer ret = new StringBuffer();
		
		// Text between two delimiters is a key. In "Hi @name@!" with name=Bob the result is "Hi
		// Bob!".
		int pos = str.indexOf(delim);
		boolean inSub = false;
		while (pos >= 0) {
			if (!inSub) {
				ret.append(str.substring(0, pos));
				str = str.substring(pos+1, str.length());
				inSub = true;
			}
			else {
				// Check out this sub:
				//
				String fromKey = str.substring(0, pos);
				String sub = (String)keyVals.get(fromKey);
				if (sub != null) {
					ret.append((String)keyVals.get(fromKey));
					str = str.substring(pos+1, str.length());
				}
				else {
					// Not a key, keep the text as it was:
					//
					ret.append(delim);
					ret.append(fromKey);
					// Only the key text is consumed and the closing delimiter is kept, so it can
					// open the next key. "a@b@c@" with only c known gives "a@bc".
					str = str.substring(pos, str.length());
				}
				inSub = false;
			}
			pos = str.indexOf(delim);
		}
		
		//
		// Grab the rest, including an unmatched delimiter.
		//
		if (inSub)
			ret.append(delim);
		ret.append(str);
		
		return ret.toString();
	}

	///////////////////////////////////////////////////////////////////////////
	// getChannel
	//
	/**
	 *	Returns a channelBase implementation class.
	 *
	 */
	private synchronized channelBase getChannel(channel c, StringBuffer err)
	{
		// A channel instance is cached per channel id and reused across transactions until
		// clearChannelCache or stop. The method is synchronized so only one instance is built per
		// id.
		channelBase ret = (channelBase)m_channelCache.get(c.m_channelId);
		if (ret != null)
			return ret;

		try {
			Class engineClass = Class.forName(c.m_cc.m_ImplClass);
			Object[] args = new Object[0];
			Constructor[] cons = engineClass.getConstructors();
			ret = (channelBase)cons[0].newInstance(args); // Uses the first public ctor, expected to take no params.

			// Load our params:
			//
			Hashtable parms = new Hashtable();
			for (int i=0; i<c.m_cc.m_attrs.size(); i++) 
				parms.put(c.m_cc.m_attrs.elementAt(i), c.m_cc.m_attrVals.elementAt(i));
			// An instance that fails initialize is returned as null and never cached, so the next
			// call builds a new one.
			if (!ret.initialize(parms,err))
				return null;

			m_channelCache.put(c.m_channelId,ret);
		}
		catch (Exception e) {
			// After an exception an instance that was built but not initialized or cached is
			// dropped, and null is returned.
			ret = null;
			err.append(e.getMessage());
		}
		catch(NoClassDefFoundError e) {
			err.append(e.getMessage());
		}
		return ret;
	}
	
	public synchronized void clearChannelCache(String channelId)
	{
		if (m_channelCache.containsKey(channelId)) {
			channelBase ret = (channelBase)m_channelCache.get(channelId);
			ret.stop();
			m_channelCache.remove(channelId);
		}
	}


	///////////////////////////////////////////////////////////////////////////
	// makeId
	//
	/**
	 *	Makes a new id.
	 *
	 */
	public synchronized String makeId()
	{
		// Fourteen digits, yyyyMMddHHmmss, one id per wall-clock second before the counter is
		// added.
		String ret = m_idFormatter.format(new Date(asysAgent.getCurrentTimeMillis()));

		// If we have a machine id, we add it at the beginning.
		//
		if (asysAgent.m_machineId > 0) {
			// The machine id is added to the first digit, so a machine id of 1 turns a leading "2"
			// into "3". replaceFirst takes that digit as a regex, which is a plain digit here.
			String tmp = ret.substring(0,1);
			ret = ret.replaceFirst(tmp, Integer.toString(asysAgent.m_machineId + Integer.parseInt(tmp)));
		}

		// Only count each second.  A base 36 counter is appended, allowing
		// about 36 to the 2nd power or 1296 notifications per second.
		//
		if (!m_lastId.equals(ret)) {
			m_ticker = 0;
			m_lastId = ret;
		}
		
		// The counter is in base 36 and has no fixed width: 0 to 9, then a to z, then two
		// characters from 36 ("10") on.
		ret = ret + Integer.toString(m_ticker, 36);
		m_ticker++;
		// The ticker is incremented before this check, so the value that reaches 1296 ("100" in
		// base 36) is still used. The recursive call after the sleep gets a fresh second only if
		// the clock has moved on.
		if (m_ticker > 1296) {
			// Wait a bit and try again:
			//
			try {
				Thread.sleep(500);
			}
			catch (Exception e) {}
			ret = makeId();
		}
		
		return ret;
	}
	
	///////////////////////////////////////////////////////////////////////////
	//
	// Data Classes
	//
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 *	An overall notification definition.
	 *
	 */
	class notify
	{
		public defs.NotifyClass m_nc;
		public Vector m_outs = new Vector();
	}
	
	///////////////////////////////////////////////////////////////////////////
	// class channel
	//
	/**
	 *	A helper class.  This keeps track of the channel for a notification.
	 *	In addition it keeps track of all of the attributes for the channel,
	 * but also any lists that need resloved.
	 *
	 */
	class channel
	{
		public String m_channelId = "";
		public defs.ChannelClass m_cc;
		public Vector m_users = new Vector();
		public Vector m_groups = new Vector();
		public Vector m_direct = new Vector();
		
		public channel(String channelId)
		{
			m_channelId = channelId;
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Repeat and failure class
	//
	////////////////////////////////////////////////////////////////////////////

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// CHECKDEFERRED
	//
	/**
	 *	This periodically posts a check pending transaction, so that pending failed
	 * notifications and repeats get sent.
	 *
	 */
	class checkDeferred implements Runnable
	{
		private boolean m_first = true;
		/**
		 * The default value is always replaced by the constructor with the configured interval in
		 * minutes, for example 10 gives 600000 ms.
		 */
		private long    CHECKINTERVAL = (10 * 60000); 
		private boolean m_abort = false;
		
		///////////////////////////////////////////////////////////////////////
		// checkDeferred
		//
		// 
		checkDeferred()
		{
			CHECKINTERVAL = m_env.m_checkInterval * 60L * 1000L;
		}

		///////////////////////////////////////////////////////////////////////
		// run
		//
		// 
		public void run()
		{
			while (!m_abort) {			
				waitInterval();
				// The first wait is a fixed 20 seconds after startup. After that the wait is the
				// configured interval.
				m_first = false;
				if (!m_abort) {
					// Post the checkpending transaction to ourselves.
					//
					asysTransact t = m_env.m_kernal.m_shell.newTransact(asysCmnd.DATA_ENGINECMD, 1);
					t.m_targetAgent = "DATA";
					asysParmHashtable p = new asysParmHashtable();
					p.m_id = m_env.m_ourId;
					p.m_subCmd = asysCmnd.NOTIFY_USR_CHECKPENDING;
					t.m_parm = p;
					// The check transaction is posted back to this agent as subcommand 3601, which
					// handleTrans sends to handleCheckPending.
					t.m_authCode = "$$00$$";
					m_env.m_kernal.m_shell.sendDirect(t);
				}
			}
		}
		
		///////////////////////////////////////////////////////////////////////
		// waitInterval
		//
		// 
		private synchronized void waitInterval() 
		{
			try {
				if (m_first)
					wait(20000);
				else
					wait(CHECKINTERVAL);
			}
			catch (Exception e) {}
		}				
		
		///////////////////////////////////////////////////////////////////////
		// abort
		//
		// This is called to stop this thread.  It will be called when the 
		// agent is stopping.
		//
		public synchronized void abort() 
		{
			m_abort = true;
			// Wakes the waiting thread at once so the loop sees m_abort without waiting out the
			// interval.
			notify();
		}				

	}

	///////////////////////////////////////////////////////////////////////////
	// handleCheckPending
	//
	/**
	 *	This handled the checkpending transaction.  It reads the asysNotifyPending
	 * and asysNotifyRepeat tables.  For each record it needs to send a message for.
	 * 
	 */
	private void handleCheckPending(asysTransState ts)
	{
		Object con = ts.m_db.getCon(m_env.m_dbPool);
		if (con == null) {
			//
			// No DB connection, request one.
			//
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;
		}
		
		ts.m_state = 8;

		// First read through the pending table.
		//
		Vector recs = new Vector();
		StringBuffer err = new StringBuffer();
		if (m_isql.getPending((Connection)con,recs,err)) {
			for (int i=0; i<recs.size(); i++) {
				instSql.pending p = (instSql.pending)recs.elementAt(i);
				
				// We need to get the notify class:
				//
				defs.NotifyClass nc = m_env.m_defs.getNotifyClass(con, p.m_NotifyId, err);
				if (nc == null) {
					m_env.m_log.logMessage(6859, "An error occured accessing the definition for notification %1 - %2.", p.m_NotifyId, err.toString());
					// A missing definition ends the whole check, so the remaining pending rows and
					// all repeat rows wait until the next run.
					return;
				}
				
				// Build up the address list:
				//
				Vector addrs = parseStringToVector(p.m_Recipients);
				Vector channelsOk = parseStringToVector(p.m_ChannelsOk);
				Vector atts = parseStringToVector(p.m_Attach);
				boolean hadError = false;
				boolean chChanged = false;
				for (int j=0; j<nc.m_channels.size(); j++) {
					String channelId = (String)nc.m_channels.elementAt(j);
					// Channels already in the stored success list are skipped, so a channel is
					// never sent to twice for one message.
					if (!stringInVector(channelsOk,channelId)) {
						channel c = new channel(channelId);
						c.m_cc = m_env.m_defs.getChannelClass(con, channelId, err);
						if (c.m_cc == null) {
							m_env.m_log.logMessage(6860, "An error occured accessing the definition for channel %1 - %2.", channelId, err.toString());
							return;
						}
						
						// Get the addresses for this channel:
						//
						Vector chAddrs = getAddrsFor(addrs, channelId);
						if (sendToChannel(c, chAddrs, p.m_Subject, p.m_Body, atts)) {
							chChanged = true;
							channelsOk.addElement(channelId);
						}
						else
							hadError = true;
					}
				}

				// Now do the pending table:
				//
				if (!hadError) {
					if (!m_isql.deletePending((Connection)con, p.m_MsgId, err))
						m_env.m_log.logMessage(6856, "An error occured accessing the asysNotifyPending table (%1).", err.toString(), "");
				}
				else {
					// If no new channel succeeded, the shorter update keeps the stored channel
					// list unchanged.
					if (chChanged) {
						String sNewChans = makeChannelsString(channelsOk);
						if (!m_isql.updatePending((Connection)con, p.m_MsgId, sNewChans, err))
							m_env.m_log.logMessage(6856, "An error occured accessing the asysNotifyPending table (%1).", err.toString(), "");
					}
					else {
						if (!m_isql.updatePending((Connection)con, p.m_MsgId, err))
							m_env.m_log.logMessage(6856, "An error occured accessing the asysNotifyPending table (%1).", err.toString(), "");
					}
				}
				
				// Increment the history date:
				//
				if (!m_isql.updateHistory((Connection)con, p.m_MsgId, err))
					m_env.m_log.logMessage(6855, "An error occured accessing the asysNotifyRepeat table (%1).", err.toString(), "");
				
				// Committed after each record, so work on earlier rows stays saved if a later one
				// ends the method early.
				ts.setPoolCommit(m_env.m_dbPool);
			}
		}
		else {
			// Log an error
			m_env.m_log.logMessage(6856, "An error occured accessing the asysNotifyPending table (%1).", err.toString(), "");
		}

		// Now do the repeat table:
		//
		recs = new Vector();
		err = new StringBuffer();
		if (m_isql.getRepeat((Connection)con,recs,err)) {
			for (int i=0; i<recs.size(); i++) {
				instSql.repeat r = (instSql.repeat)recs.elementAt(i);
				
				// We need to get the notify class:
				//
				defs.NotifyClass nc = m_env.m_defs.getNotifyClass(con, r.m_NotifyId, err);
				if (nc == null) {
					m_env.m_log.logMessage(6859, "An error occured accessing the definition for notification %1 - %2.", r.m_NotifyId, err.toString());
					return;
				}
				
				// Build up the address list:
				//
				Vector addrs = parseStringToVector(r.m_Recipients);
				Vector atts = parseStringToVector(r.m_Attach);
				boolean hadError = false;
				StringBuffer channelsOk = new StringBuffer();
				for (int j=0; j<nc.m_channels.size(); j++) {
					String channelId = (String)nc.m_channels.elementAt(j);
					channel c = new channel(channelId);
					c.m_cc = m_env.m_defs.getChannelClass(con, channelId, err);
					if (c.m_cc == null) {
						m_env.m_log.logMessage(6860, "An error occured accessing the definition for channel %1 - %2.", channelId, err.toString());
						return;
					}
					
					// Get the addresses for this channel:
					//
					Vector chAddrs = getAddrsFor(addrs, channelId);
					if (sendToChannel(c, chAddrs, r.m_Subject, r.m_Body, atts)) {
						if (channelsOk.length() > 0)
							channelsOk.append(";");
						channelsOk.append(channelId);
					}
					else
						hadError = true;
				}

				// A failed repeat becomes a pending row under the same msgid. Only the channels
				// that succeeded are recorded, so retries reach the failed channels only.
				if (hadError) {
					if (!m_isql.addPending((Connection)con, r.m_MsgId, r.m_NotifyId, r.m_Recipients, r.m_Subject, r.m_Body, r.m_Attach, channelsOk.toString(), err))
						m_env.m_log.logMessage(6856, "An error occured accessing the asysNotifyPending table (%1).", err.toString(), "");
				}
				
				// Now do the repeat table:
				//
				if (r.m_SendCount > 1) {
					if (!m_isql.updateRepeat((Connection)con, r.m_MsgId, r.m_SendCount - 1, nc.m_RepeatCount, err))
						m_env.m_log.logMessage(6856, "An error occured accessing the asysNotifyPending table (%1).", err.toString(), "");
				}
				else {
					if (!m_isql.deleteRepeat((Connection)con, r.m_MsgId, err))
						m_env.m_log.logMessage(6856, "An error occured accessing the asysNotifyPending table (%1).", err.toString(), "");
				}
				
				// Increment the history date:
				//
				if (!m_isql.updateHistory((Connection)con, r.m_MsgId, err))
					m_env.m_log.logMessage(6855, "An error occured accessing the asysNotifyRepeat table (%1).", err.toString(), "");
				
				ts.setPoolCommit(m_env.m_dbPool);
			}
		}
		else {
			// Log an error
			m_env.m_log.logMessage(6855, "An error occured accessing the asysNotifyRepeat table (%1).", err.toString(), "");
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// parseStringToVector
	//
	/**
	 *	Splits a ';' delimited string into a vector.
	 *
	 * @param s The delimited string.
	 * @return A vector of the parts.
	 */
	private Vector parseStringToVector(String s)
	{
		Vector toks = new Vector();
		// StringTokenizer drops empty tokens, so an empty string gives an empty vector and ";;"
		// adds nothing.
		StringTokenizer st = new StringTokenizer(s, ";");
		while (st.hasMoreTokens())
			toks.addElement(st.nextToken());
		return toks;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// stringInVector
	//
	/**
	 *	Returns true if s is in this vector.
	 *
	 * @param v The vector ot check in.
	 * @param s Are we in here?
	 * @return TRUE if found.
	 */
	private boolean stringInVector(Vector v, String s)
	{
		for (int i=0; i<v.size(); i++) {
			String tst = (String)v.elementAt(i);
			if (tst.equals(s))
				return true;
		}
		return false;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// getAddrsFor
	//
	/**
	 *	This returns a list of the addresses (after the ::) for this channel.
	 *
	 * @param addrs The original list of addresses (:: delimited).
	 * @param channel The channel to return.
	 * @return A vector of addrs.
	 */
	private Vector getAddrsFor(Vector addrs, String channel)
	{
		Vector ret = new Vector();
		for (int i=0; i<addrs.size(); i++) {
			String s = (String)addrs.elementAt(i);
			int pos = s.indexOf("::");
			// Each entry must contain "::". An entry without it makes indexOf return -1 and
			// substring throw.
			String chTst = s.substring(0,pos);
			if (chTst.equals(channel)) {
				String addr = s.substring(pos+2, s.length());
				ret.addElement(addr);
			}
		}
		return ret;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// makeChannelsString
	//
	/**
	 *	This makes a string list of the channels.
	 *
	 */
	private String makeChannelsString(Vector chans)
	{
		StringBuffer channelsOk = new StringBuffer();
		for (int i=0; i<chans.size(); i++) {
			String ch = (String)chans.elementAt(i);
			if (channelsOk.length() > 0)
				channelsOk.append(";");
			channelsOk.append(ch);
		}
		return channelsOk.toString();
	}

	///////////////////////////////////////////////////////////////////////////
	// sendToChannel
	//
	/**
	 *	This sends a message to this channel.  We return TRUE if we were successful,
	 * returns FALSE if there was any errors.
	 * 
	 */
	private boolean sendToChannel(channel c, Vector addrs, String subject, String body, Vector attachs)
	{
		boolean isOk = true;
		StringBuffer err = new StringBuffer();
		StringBuffer errMsg = new StringBuffer();
		
		//
		// Initialize the channel:
		//
		channelBase ch = getChannel(c, err);
		if (ch == null) {
			m_env.m_log.logMessage(6858, "An error occured initializing notification channel %1 - %2", c.m_cc.m_ChannelId, err.toString());
			isOk = false;
		}
		else {
			//
			// Send via the channel:
			//
			if (!ch.sendMessage(addrs, subject, body, attachs, err)) {
				m_env.m_log.logMessage(6857, "An error occured sending a notification to channel %1 - %2", c.m_cc.m_ChannelId, err.toString());
				isOk = false;
			}
		}
		
		return isOk;
	}	
	
}
