package com.melrelix.base;

import com.melrelix.agents.asysAgent;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class asysTransState
{
	public final static int NEED_CONNECT = 1;		// connection needed before processing can start
	public final static int NEED_AUTHCONNECT = 2;	// verify connection needed to authentication
	public final static int NEED_AUTHPROCESSCONNECT = 3;	// verify connection needed to auth process
	public final static int NEED_POSTPROCESSCONNECT = 4;	// verify connection needed to post process
	public final static int NEED_POSTDONECONNECT = 5;		// verify connection needed to post done
	public final static int INPROCESS = 6;			// running Processor thread
	public final static int NEED_AUTH = 7;			// ready to process, need authentication
	public final static int DONE = 8;				// work is complete
	public final static int AUTHPROCESS = 9;		// run auth process because authentication completed
	public final static int POSTPROCESS = 10;		// run post process processing
	public final static int INPOSTDONE = 11;		// work is ready to complete (commit), running end processor
	public final static int DISPOSE = 12;			// release transaction

	public final static int LISTREAD = 13;			// MASTER LIST re-try connection open
	public final static int LISTCLOSE = 14;			// MASTER LIST release all daos

	// -----------------
	// Pool state information
	// -----------------
	public final static int IDLE = 0;					// default holding state
	public final static int NEEDCOMMIT = 1;				// if commit, all pools will process this indicator
	public final static int NEEDROLLBACK = 2;			// if rollback, all pools will process this indicator
	public final static int INERROR = 3;				// pool connection is in error

	public final static int AUTH_VALIDUSER = 1;
	public final static int AUTH_FILTERRES = 2;
	public final static int AUTH_HASACCESS = 3;
	public final static int AUTH_GETCLASSES = 4;
	public final static int AUTH_CHECKCLASS = 5;
	public final static int AUTH_GETUSERS = 6;
	public final static int AUTH_GETGROUPS = 7;
	public final static int AUTH_GETUSERATTR = 8;
	public final static int AUTH_GETGROUPATTR = 9;


	// ---------------------------------
	// Member General Transaction Cycle values
	// ---------------------------------

	// some initial values
	public int m_state = INPROCESS;

	// simple pool connect helper class
	public class connectState
	{
		public Object m_con = null;		// connection object
		/**
		 * A pool starts out marked for rollback, so it stays that way unless setPoolCommit is
		 * called explicitly.
		 */
		public int m_state = NEEDROLLBACK;	// pool state, defaults to rollback
	}

	// simple database pool object
	public class db
	{
		public String m_needPool = "";
		public Hashtable m_connects = new Hashtable();

		/**
		 * Replaces any existing entry for the pool with a fresh connectState, which resets that
		 * pool's state to NEEDROLLBACK.
		 */
		public void setCon(String pool, Object con)
		{
			connectState cs = new connectState();
			cs.m_con = con;
			m_connects.put(pool, cs);
		}

		/**
		 * Returns null both for an unknown pool and for a pool stored with a null connection.
		 */
		public Object getCon(String pool)
		{
			connectState cs = (connectState)m_connects.get(pool);
			if (cs == null)
				return null;
			return cs.m_con;
		}

		/**
		 * Returns the shared state object, not a copy, so changes to its m_state are seen by the
		 * commit and rollback handling.
		 */
		public connectState getConState(String pool)
		{
			connectState cs = (connectState)m_connects.get(pool);	
			return cs;
		}
	}

	public db m_db;					// database pool(s) being used for current processing

	// auth processing
	public class auth
	{
		public Vector m_toks = new Vector();

		// add a completed authentication (code debug and type identification)
		public authToken addUserToken()
		{
			authToken t = new authToken(AUTH_VALIDUSER, "", "");
			m_toks.addElement(t);
			return t;
		}

		// retrieve a completed authentication token (code and type identification)
		public authToken getUserToken()
		{
			// Returns the first AUTH_VALIDUSER token in insertion order, so later tokens of that
			// type are never returned here.
			for (int i = 0; i < m_toks.size(); i++)
			{
				authToken t = (authToken)m_toks.elementAt(i);
				if (t.m_reqType == AUTH_VALIDUSER)
					return t;
			}
			return null;
		}

		// add a completed filter result with an access value
		public authToken addFilterResToken(String access)
		{
			authToken t = new authToken(AUTH_FILTERRES, "", access);
			m_toks.addElement(t);
			return t;
		}

		// add a completed filter result with an access value
		public authToken addFilterResToken(String access, Object acl)
		{
			authToken t = new authToken(AUTH_FILTERRES, "", access);
			t.m_acl = acl;
			m_toks.addElement(t);
			return t;
		}

		// add an completed authentication for access to a class for the events access value (f, r, etc)
		public authToken addAccessToken(String dClass, String access)
		{
			authToken t = new authToken(AUTH_HASACCESS, dClass, access);
			m_toks.addElement(t);
			return t;
		}

		// add a completed access authentication with its ACL
		public authToken addAccessToken(String eid, String access, asysACL acl)
		{
			authToken t = new authToken(AUTH_HASACCESS, eid, access);
			t.m_acl = acl;
			m_toks.addElement(t);
			return t;
		}

		// retrieve a token by its index, null if out of range
		public authToken getToken(int indx)
		{
			// Only the upper bound is checked, so a negative index still reaches elementAt and
			// throws.
			if (indx >= m_toks.size())
				return null;

			return (authToken)m_toks.elementAt(indx);
		}

		// retrieve a completed authentication of type access with a matching id and access value
		public authToken getAccessToken(String dClass, String access)
		{
			for (int i = 0; i < m_toks.size(); i++)
			{
				authToken t = (authToken)m_toks.elementAt(i);
				// Uses equals on the stored class, so a token built with a null class or access
				// throws here instead of being skipped.
				if (t.m_reqType == AUTH_HASACCESS && t.m_class.equals(dClass) && t.m_access.equals(access))
					return t;
			}
			return null;
		}

		// add a token for retrieving the classes with an access value
		public authToken addGetClassesToken(String access)
		{
			authToken t = new authToken(AUTH_GETCLASSES, "", access);
			m_toks.addElement(t);
			return t;
		}

		// add a token for retrieving the users
		public authToken addGetUsersToken()
		{
			authToken t = new authToken(AUTH_GETUSERS, "", "");
			m_toks.addElement(t);
			return t;
		}

		// add a token for retrieving the groups
		public authToken addGetGroupsToken()
		{
			authToken t = new authToken(AUTH_GETGROUPS, "", "");
			m_toks.addElement(t);
			return t;
		}

		// add a token for checking if the use as access to a certain dclass
		public authToken addCheckClassToken(String dclass)
		{
			authToken t = new authToken(AUTH_CHECKCLASS, dclass, "");
			m_toks.addElement(t);
			return t;
		}

		// get for the dclass value
		public authToken getCheckClassToken(String dClass)
		{
			for (int i = 0; i < m_toks.size(); i++)
			{
				authToken t = (authToken)m_toks.elementAt(i);
				if (t.m_reqType == AUTH_CHECKCLASS && t.m_class.equals(dClass))
					return t;
			}
			return null;
		}

		// add a token for retrieving a user attribute
		public authToken addUserAttrToken(String user, String attr)
		{
			authToken t = new authToken(AUTH_GETUSERATTR, user, attr);
			m_toks.addElement(t);
			return t;
		}

		// get the user attribute token for the user and attribute
		public authToken getUserAttrToken(String user, String attr)
		{
			for (int i = 0; i < m_toks.size(); i++)
			{
				authToken t = (authToken)m_toks.elementAt(i);
				// For user attribute tokens, m_class holds the user and m_access holds the
				// attribute name.
				if (t.m_reqType == AUTH_GETUSERATTR && t.m_class.equals(user) && t.m_access.equals(attr))
					return t;
			}
			return null;
		}

		// add a token for retrieving a group attribute
		public authToken addGroupUserAttrToken(String group, String attr)
		{
			authToken t = new authToken(AUTH_GETGROUPATTR, group, attr);
			m_toks.addElement(t);
			return t;
		}

		// get the group attribute token for the group and attribute
		public authToken getGroupUserAttrToken(String group, String attr)
		{
			for (int i = 0; i < m_toks.size(); i++)
			{
				authToken t = (authToken)m_toks.elementAt(i);
				// For group attribute tokens, m_class holds the group and m_access holds the
				// attribute name.
				if (t.m_reqType == AUTH_GETGROUPATTR && t.m_class.equals(group) && t.m_access.equals(attr))
					return t;
			}
			return null;
		}
	}

	/**
	 * A single record is used for every auth request type, and m_reqType decides what m_class and
	 * m_access mean.
	 */
	public class authToken
	{
		public int m_reqType = 0;				
		public int m_flags = 0;
		public String m_class = "";				// name
		public String m_access = "";
		public String m_authorization = "";		// result
		public Object m_acl = null;				// result
		public Object m_attr = null;			// result
		public boolean m_accessAuth = false;
		public boolean m_contNoAuth = false;

		public authToken(int type, String dclass, String access) 
		{
			m_reqType = type;
			m_class = dclass;
			m_access = access;
		}

	}

	public auth m_auth;				// current authentication tokens
	public asysTransact m_trans;			// transaction to process
	public asysParmBase m_parm;			// processing parameters
	public asysParmBase m_data;			// request data area

	public String m_engine;				// server engine that owns/holds trans
	public String m_target = "";		// handler/Processor command that is/was serverd
	public int m_priority = 2;			// priority of transaction (0-low) (1-med) (2-high)

	public asysParmBase m_resParm = null;	// response for subsequent processing (post process)
	public asysParmBase m_resData = null;	// response for subsequent processing (post process)
	public int m_resRcode = 0;				// our results response code
	public int m_resReason = 0;				// our results reason code
	public String m_resDefMsg = "";			// our response message text
	public String m_resIns1 = "";			// our results insert 1
	public String m_resIns2 = "";			// our results insert 2
	public int m_resDatType = 0;			// our outgoing data type to related process
	public String m_descr = "";				// description of request
	
	// ---------------------------------
	// Member Use shall clear this Hashtable
	// ---------------------------------
	public Hashtable m_private = null;		// hash of any other private members setup necessary
	public int m_runCnt = 0;				// utilities for task to store current run count for waiting task checks
	public int m_schedulerDeleteErrorCnt = 0; // for transaction scheduler uses
	public int m_schedulerDeleteSuccessCnt = 0; // for transaction sheduler uses.

	public Vector m_rollbackFileInfo = null; // rollback information for file modifications

	/**
	 * The auth and db holders are always created here, so m_auth and m_db are non-null after
	 * construction, while m_private stays null until first use.
	 */
	public asysTransState(asysTransact t, String engine)
	{
		m_trans = t;
		m_engine = engine;
		m_auth = new auth();
		m_db = new db();
	}

	/**
	 * The table is created lazily, and Hashtable rejects a null key or value with a
	 * NullPointerException.
	 */
	public void setPrivate(String key, Object obj)
	{
		if (m_private == null)
			m_private = new Hashtable();

		m_private.put(key, obj);
	}

	/**
	 * Stores a second-level table under key, so a plain value already stored under the same key
	 * makes the cast fail.
	 */
	public void setPrivate(String key, String subKey, Object obj)
	{
		if (m_private == null)
			m_private = new Hashtable();

		Hashtable sub = (Hashtable)m_private.get(key);
		if (sub == null)
		{
			sub = new Hashtable();
			m_private.put(key, sub);
		}
		
		sub.put(subKey, obj);
	}

	public Object getPrivate(String key)
	{
		if (m_private == null)
			return null;
		return m_private.get(key);
	}

	/**
	 * Returns null when there is no table, no entry for key, or no entry for subKey, so callers
	 * cannot tell these cases apart.
	 */
	public Object getPrivate(String key, String subKey)
	{
		if (m_private == null)
			return null;
		
		Hashtable sub = (Hashtable)m_private.get(key);
		if (sub == null)
			return null;

		return sub.get(subKey);
	}

	public Hashtable m_pprocsDone = null;		// Postprocessor completed (array)
	
	// set pool state to commit
	public void setPoolCommit(String pool)
	{
		// A pool that was never registered through setCon is ignored without any error.
		connectState cs = (connectState)m_db.m_connects.get(pool);
		if (cs != null)
			cs.m_state = NEEDCOMMIT;
	}

	// set a pool to rollback
	public void setPoolRollback(String pool)
	{
		connectState cs = (connectState)m_db.m_connects.get(pool);
		if (cs != null)
			cs.m_state = NEEDROLLBACK;
	}

	// set all pools to rollback
	public void setAllPoolRollback()
	{
		// Only pools that are already registered are changed, and a later setCon for a pool resets
		// it to NEEDROLLBACK anyway.
		Enumeration e = m_db.m_connects.elements();
		while (e.hasMoreElements())
		{
			connectState cs = (connectState)e.nextElement();
			cs.m_state = NEEDROLLBACK;
		}
	}

	// =====================================
	// useful for debuging
	// =====================================
	static int m_cnt = 0;
	public void dumpTransaction()
	{
		try
		{
		    // The file name is a millisecond timestamp plus a counter that runs from 1 to 99,
		    // written to the working directory.
		    SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HHmmssSSS");
			String file = formatter.format(new Date(asysAgent.getCurrentTimeMillis()));
			
			// The counter is static and not synchronized, so dumps from two threads in the same
			// millisecond can choose the same name.
			m_cnt++;
			if (m_cnt > 99)
				m_cnt = 1;

		    // Example: "2024_01_02_030405678" + "7_TS.log"; the file is opened in append mode, so
		    // a name collision adds to the existing file.
		    file += Integer.toString(m_cnt) + "_TS.log";
			FileOutputStream fDump = new FileOutputStream(file, true);
			PrintWriter pDump = new PrintWriter(fDump, true);

			pDump.println("----- Transaction State -----");
			pDump.println("State = " + Integer.toString(m_state));
			Enumeration e = m_db.m_connects.keys();
			while (e.hasMoreElements())
			{
				String pool = (String)e.nextElement();
				pDump.println("Database pool = " + pool);
			}

			pDump.println("----- Transaction -----");
			if (m_trans != null)
				m_trans.dump(pDump);

			pDump.println("----- Parameter -----");
			if (m_parm != null)
				m_parm.dump(pDump);

			pDump.println("----- Return Data -----");
			if (m_resData != null)
				m_resData.dump(pDump);

			// Any failure while dumping is caught and discarded, so this method never throws to
			// its caller.
			fDump.close();
			pDump.close();
		}
		catch (Exception e)
		{
			e.getMessage();
		}
	}
}
