/*
 * Keeps five-minute in-memory copies of the LDAP user and group lists, and answers listing,
 * lookup, membership and password checks from them. Each public method holds the object's lock and
 * calls a private worker. The worker reloads a stale list through the directory interface, then
 * fills an asysParmResult or an output vector. If the worker reports DBERROR, the public method
 * resets the JNDI connection and runs the worker once more. Successful password checks are also
 * kept for five minutes per user name.
 */
package com.melrelix.agents.data.ldap;

import com.melrelix.agents.data.asysAgentData;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.ldap.IUserGroups;
import com.melrelix.util.ldap.jndiConnect;

import java.util.Hashtable;
import java.util.Vector;

public class UserGroupDefaultCache extends UserGroupCache {
	public static final int OK = 0;
	public static final int USERMEMBER = 1;
	public static final int ROLEMEMBER = 2;
	public static final int DBERROR = 3;
	public static final int INVALIDPW = 4;

	/**
	 * Holds the error text from the most recent failed read of users or groups; userRecord copies
	 * it into the caller's error buffer.
	 */
	public String m_lastError = "";
	
	/**
	 * Time in milliseconds of the last successful user read; 0 means never read or cleared, so the
	 * next freshness check always reloads.
	 */
	private long m_usersCached = 0;
	private Hashtable m_users = new Hashtable();
	private Vector m_userVector = new Vector();

	private long m_groupsCached = 0;
	private Hashtable m_groups = new Hashtable();
	private Vector m_groupVector = new Vector();

	private jndiConnect m_jndiCon;
	private IUserGroups m_jndi;
	private String	m_admUser;
	private String	m_admPswd;
	private String	m_ldapRoot;

	/**
	 * Passes the connection, directory helper and admin credentials to the parent and keeps its
	 * own copies; ldapRoot is used only to build bind names in validateUser.
	 */
	public UserGroupDefaultCache(jndiConnect jndiCon, IUserGroups jndi, String admUser, String admPswd, String ldapRoot) {
		super(jndiCon,jndi, admUser, admPswd);
		m_jndiCon = jndiCon;
		m_jndi = jndi;
		m_admUser = admUser;
		m_admPswd = admPswd;
		m_ldapRoot = ldapRoot;
	}

	/**
	 * Empties both user structures before fetching, so a failed fetch leaves an empty cache and an
	 * unchanged timestamp, and the next call tries again.
	 */
	private boolean readUsers()
		{
		// clear current user cache
		m_users.clear();
		m_userVector.clear();

		Vector ids = new Vector();
		Vector descrs = new Vector();
		Vector dns = new Vector();
		StringBuffer err = new StringBuffer();

		// The admin credentials are set on the connection before each listing, because
		// validateUser rebinds the same connection as an end user.
		if (m_jndiCon.setCachedCredentials(m_admUser,m_admPswd,err) == false)
			{
			m_lastError = "JNDI error :: " + err.toString();
			return false;
			}

		if (m_jndi.getUsers(m_jndiCon, ids, descrs, dns, err) == false)
			{
			m_lastError = "JNDI error :: " + err.toString();
			return false;
			}

		// The three vectors are read by the same index, so getUsers must return them in matching
		// order and length.
		for (int i = 0; i < ids.size(); i++)
			{
			String id = (String) ids.elementAt(i);
			String descr = (String) descrs.elementAt(i);
			String dn = (String) dns.elementAt(i);

			// create user cache data
			UserClass uc = new UserClass();
			uc.m_UserId = id;
			uc.m_Descr = descr;
			uc.m_dn = dn;

			// place data in cache
			m_users.put(id, uc);
			// A duplicate id replaces the earlier entry in the hashtable but both stay in the
			// vector, so listings show both rows while lookups see the later one.
			m_userVector.addElement(uc);
			}

		// The timestamp is set only after the whole list is loaded.
		m_usersCached = asysAgentData.getCurrentTimeMillis();
		return true;
		}

	/**
	 * Works like readUsers, but each group carries a vector of member user ids in place of a dn.
	 */
	private boolean readGroups() 
			{
			// clear current group cache
			m_groups.clear();
			m_groupVector.clear();

			Vector ids = new Vector();
			Vector descrs = new Vector();
			Vector members = new Vector();
			StringBuffer err = new StringBuffer();

			if (m_jndiCon.setCachedCredentials(m_admUser,m_admPswd,err) == false)
				{
				m_lastError = "JNDI error :: " + err.toString();
				return false;
				}

			if (m_jndi.getGroups(m_jndiCon, ids, descrs, members, err) == false)
				{
				m_lastError = "JNDI error :: " + err.toString();
				return false;
				}

			for (int i = 0; i < ids.size(); i++)
				{
				String id = (String) ids.elementAt(i);
				String descr = (String) descrs.elementAt(i);
				// Each members element is expected to be a Vector of user id strings, compared
				// later with String.equals.
				Vector mems = (Vector) members.elementAt(i);

				// create group cache data
				GroupClass gc = new GroupClass();
				gc.m_RoleId = id;
				gc.m_Descr = descr;
				gc.m_members = mems;

				// place data in cache
				m_groups.put(id, gc);
				m_groupVector.addElement(gc);
				}

			m_groupsCached = asysAgentData.getCurrentTimeMillis();

			return true;
			}

		/**
		 * readUsers fills only the id, description and dn, so priority, password-change text and
		 * admin class keep these defaults in result rows.
		 */
		private class UserClass
			{
			public String m_UserId = "";
			public String m_Descr = "";
			public int	  m_Priority = 0;
			public String m_PwLastChange = "";
			public String m_AdminSClass = "";
			public String m_dn = "";

			public void addResRow(asysParmResult res)
				{
				asysParmVector row = new asysParmVector();
				// Writes seven values per row: an empty string, the admin class, id, description,
				// priority as text, password-change text, and the admin class again.
				row.setValues("",m_AdminSClass,m_UserId,m_Descr,Integer.toString(m_Priority),m_PwLastChange,m_AdminSClass);
				res.add(row);
				}
			}

		private class GroupClass
			{
			public String m_RoleId = "";
			public String m_Descr = "";
			public String m_AdminSClass = "";
			public Vector m_members;

			public GroupClass()
				{
				m_members = new Vector();
				}

			public void addResRow(asysParmResult res)
				{
				asysParmVector row = new asysParmVector();
				row.setValues("",m_AdminSClass,m_RoleId,m_Descr,m_AdminSClass);
				res.add(row);
				}
			}


		/**
		 * Resetting both timestamps to 0 forces the next call of any kind to refetch from the
		 * directory.
		 */
		@Override
		public synchronized void clear()
			{
			m_usersCached = 0;
			m_users.clear();
			m_userVector.clear();

			m_groupsCached = 0;
			m_groups.clear();
			m_groupVector.clear();
			}

		/**
		 * DBERROR comes back before res is touched, so the retry after reset starts from an
		 * unchanged result.
		 */
		@Override
		public synchronized int userResults(asysParmResult res)
			{
			int ret = userResultsInternal(res);
            if (ret == DBERROR)
				{
            	m_jndiCon.reset();
				ret = userResultsInternal(res);
				}
            
            return ret;
			}

		/**
		 * Rows come out in read order, then res.sort(2) reorders them.
		 */
		private int userResultsInternal(asysParmResult res)
			{
			// make sure cache is current
			if (usersCached() == false)
				if (readUsers() == false)
					return DBERROR;

			// build result columns
			res.getColumnList().setValues("USERID","DESCR","PRIORITY","PWLASTCHANGE","ADMINSCLASS");
			res.getColumnClass().setValues("","","","","");

			// populate column data
			for (int i=0; i<m_userVector.size(); i++)
				{
				UserClass uc = (UserClass) m_userVector.elementAt(i);
				uc.addResRow(res);
				}

			// sort
			res.sort(2);

			return OK;
			}

		/**
		 * Retries after a connection reset whenever the first attempt fails and leaves text in
		 * err.
		 */
		@Override
		public synchronized boolean userRecord(String id, StringBuffer dn, StringBuffer err)
			{
			boolean ret = userRecordInternal(id,dn,err);
			// Both a failed read and an unknown user write text to err, so either case resets the
			// connection and looks the user up again.
			if (ret == false && err.length() > 0)
				{
				// attempt reset on jndi connection
				m_jndiCon.reset();
				err.setLength(0);
				ret = userRecordInternal(id,dn,err);
				}
			return ret;
			}
		
		/**
		 * Appends the cached dn to the caller's buffer on success; it does not clear the buffer
		 * first.
		 */
		private boolean userRecordInternal(String id, StringBuffer dn, StringBuffer err)
			{
			// check for current cache
			if (usersCached() == false)
				if (readUsers() == false)
					{
					err.append(m_lastError);
					return false;
					}

			// check user data in cache
			boolean ret = m_users.containsKey(id);
			if (!ret)
				err.append("User not found");
			else {
				UserClass uc = (UserClass) m_users.get(id);
				dn.append(uc.m_dn);
				}

			return ret;
			}

		@Override
		public synchronized int groupResults(asysParmResult res)
			{
			int ret = groupResultsInternal(res);
            if (ret == DBERROR)
				{
            	m_jndiCon.reset();
				ret = groupResultsInternal(res);
				}
            
            return ret;
			}

    	private int groupResultsInternal(asysParmResult res)
			{
			// make sure cache is current
			if (groupsCached() == false)
				if (readGroups() == false)
					return DBERROR;

			// build result columns
			res.getColumnList().setValues("ROLEID","DESCR","ADMINSCLASS");
			res.getColumnClass().setValues("","","");

			// populate column data
			for (int i=0; i<m_groupVector.size(); i++)
				{
				GroupClass gc = (GroupClass) m_groupVector.elementAt(i);
				gc.addResRow(res);
				}

			// sort
			res.sort(2);

			return OK;
			}

		@Override
		public synchronized int groupResults(Vector grps, asysParmResult res)
			{
			int ret = groupResultsInternal(grps,res);
            if (ret == DBERROR)
				{
            	m_jndiCon.reset();
				ret = groupResultsInternal(grps,res);
				}
            
            return ret;
			}
		
		/**
		 * Lists only the requested group ids. Unknown ids are skipped, and a repeated id produces
		 * a repeated row.
		 */
		private int groupResultsInternal(Vector grps, asysParmResult res)
			{
			// make sure cache is current
			if (groupsCached() == false)
				if (readGroups() == false)
					return DBERROR;

			// build result columns
			res.getColumnList().setValues("ROLEID","DESCR","ADMINSCLASS");
			res.getColumnClass().setValues("","","");

			// using submitted vector for group lookup
			// check each one

			for (int i=0; i<grps.size(); i++)
				{
				String groupid = (String) grps.elementAt(i);
				GroupClass gc = (GroupClass) m_groups.get(groupid);
                if (gc != null)
                    gc.addResRow(res);
				}
		
			// sort
			res.sort(2);

			return OK;
			}

		@Override
		public synchronized int groupMembers(String user, Vector groups)
			{
			int ret = groupMembersInternal(user,groups);
            if (ret == DBERROR)
				{
            	m_jndiCon.reset();
				ret = groupMembersInternal(user,groups);
				}
            
            return ret;
			}
		
		/**
		 * Refreshes both caches, then scans every group's member list for the user. Matching group
		 * ids are appended to the caller's vector, which is not cleared first.
		 */
		private int groupMembersInternal(String user, Vector groups)
			{
			// make sure cache is current
			if (usersCached() == false)
				if (readUsers() == false)
					return DBERROR;

			if (groupsCached() == false)
				if (readGroups() == false)
					return DBERROR;

			new Hashtable();

			// for each group in group cache, check its members 
			// for matching user id

			for (int i=0; i<m_groupVector.size(); i++)
				{
				GroupClass gc = (GroupClass) m_groupVector.elementAt(i);
				// The comparison is exact and case-sensitive, so the user name must match the
				// stored member string.
				for (int j=0; j<gc.m_members.size(); j++)
					{
					String uid = (String) gc.m_members.elementAt(j);

					if (uid.equals(user))
						{
						groups.addElement(gc.m_RoleId);
						// Stops at the first match, so a user listed twice in one group adds that
						// group only once.
						break;
						}
					}
				}

			return OK;
			}

		@Override
		public synchronized int groupMemberResults(asysParmResult res, String user)
			{
			int ret = groupMemberResultsInternal(res,user);
            if (ret == DBERROR)
				{
            	m_jndiCon.reset();
				ret = groupMemberResultsInternal(res,user);
				}
            
            return ret;
			}
		
		/**
		 * The lock is reentrant, so calling the public groupMembers here works. That call already
		 * retries once after a reset, so a failure reaching the outer retry has been tried twice.
		 */
		private int groupMemberResultsInternal(asysParmResult res, String user)
			{
			Vector groups = new Vector();
			int ret = groupMembers(user,groups);

			if (ret == OK)
				{
				res.getColumnList().setValues("ROLEID","DESCR","ADMINSCLASS");
				res.getColumnClass().setValues("","","");

				for (int i=0; i<groups.size(); i++)
					{
					// Every id in groups came from m_groups during this same locked call, so the
					// lookup finds a group.
					GroupClass gc = (GroupClass) m_groups.get(groups.elementAt(i));
					gc.addResRow(res);
					}
				}
			return ret;
			}

		@Override
		public synchronized int userMemberResults(asysParmResult res, String groupid)
			{
			int ret = userMemberResultsInternal(res,groupid);
            if (ret == DBERROR)
				{
            	m_jndiCon.reset();
				ret = userMemberResultsInternal(res,groupid);
				}
            return ret;
			}
		
		/**
		 * An unknown group id still returns OK with columns and no rows, and members missing from
		 * the user cache are skipped.
		 */
		private int userMemberResultsInternal(asysParmResult res, String groupid)
			{
			// make sure cache is current
			if (usersCached() == false)
				if (readUsers() == false)
					return DBERROR;

			if (groupsCached() == false)
				if (readGroups() == false)
					return DBERROR;

			// get group from cache and get member list
			GroupClass gc = (GroupClass) m_groups.get(groupid);

			// build result columns
			res.getColumnList().setValues("USERID","DESCR","PRIORITY","PWLASTCHANGE","ADMINSCLASS");
			res.getColumnClass().setValues("","","","","");

			if (gc != null)
				{
				// lookup each user id, get data, and add to res
				for (int i=0; i<gc.m_members.size(); i++)
					{
					String userid = (String) gc.m_members.elementAt(i);
					UserClass uc = (UserClass) m_users.get(userid);
					if (uc != null)
						uc.addResRow(res);
					}
				}

			return OK;
			}

		/**
		 * Maps user name to checkCache for recent successful logins; an entry is removed only when
		 * it is looked up after it has expired.
		 */
		private Hashtable m_checks = new Hashtable();
		private class checkCache
			{
			private String m_user = "";
			private String m_pswd = "";
			private long m_checked = 0;

			public checkCache(String user, String pswd)
				{
				m_user = user;
				m_pswd = pswd;
				m_checked = asysAgentData.getCurrentTimeMillis();
				}

			/**
			 * More than 300000 ms (five minutes) after the entry was made counts as old.
			 */
			public boolean isOld()
				{
				if (asysAgentData.getCurrentTimeMillis() - m_checked > 300000)
					return true;
				else
					return false;
				}

			public boolean matches(String pswd)
				{
				if (pswd.equals(m_pswd))
					return true;
				else
					return false;
				}
			}


		/**
		 * Returns OK or INVALIDPW; directory failures during the bind are also reported as
		 * INVALIDPW.
		 */
		@Override
		public synchronized int validateUser(String user, String pswd, String dn, StringBuffer err)
			{
			// is it in recent cache?
			checkCache cc = (checkCache) m_checks.get(user);
			// An expired entry is dropped, so the password is checked against the directory again.
			if (cc != null && cc.isOld())
				{
				m_checks.remove(user);
				cc = null;
				}
			if (cc != null)
				{
				// Within five minutes a cached user is checked only against the stored password,
				// with no directory call; a wrong password is rejected without a bind.
				if (cc.matches(pswd))
					return OK;
				else {
					err.append("Invalid password");
					return INVALIDPW;
					}
				}
			
			// not cached - use dn to authenticate user
			String userDn = dn + "," + m_ldapRoot;
			// For example, dn "uid=a" with root "o=x" binds as "uid=a,o=x"; on failure err holds
			// the connection's message and nothing is cached.
			if (m_jndiCon.setCredentials(userDn, pswd, err) == false)
				return INVALIDPW;
		
			// cache good authentication
			cc = new checkCache(user,pswd);
			// Only successful binds are stored, so failed attempts always go to the directory.
			m_checks.put(user,cc);
			
			return OK;
			}

		/**
		 * With m_usersCached at 1,000,000, a time of 1,300,000 gives 300000 and still counts as
		 * fresh, while 1,300,001 forces a reload; a timestamp of 0 is always stale.
		 */
		private boolean usersCached()
			{
			if (asysAgentData.getCurrentTimeMillis() - m_usersCached > 300000)
				return false;
			else
				return true;
			}

		private boolean groupsCached()
			{
			if (asysAgentData.getCurrentTimeMillis() - m_groupsCached > 300000)
				return false;
			else
				return true;
			}
	}
