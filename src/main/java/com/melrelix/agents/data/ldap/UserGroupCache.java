/*
 * Caches directory user and group listings, read with administrator credentials through the
 * jndiConnect/IUserGroups pair, and serves them as result tables or member lists. Users, groups
 * and memberships each carry their own load timestamp and are re-read after five minutes;
 * memberships are also dropped whenever users or groups expire, so they are rebuilt against the
 * fresh lists. Memberships can only be built after users and groups are loaded, and each
 * membership query loads all three in that order. Each public method is synchronized, and those
 * that report DBERROR reset the connection and retry once. Logins are checked by binding with the
 * user's own credentials, and a salted hash of each successful password is kept for five minutes.
 */
package com.melrelix.agents.data.ldap;

import com.melrelix.agents.data.asysAgentData;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.ldap.IUserGroups;
import com.melrelix.util.ldap.jndiConnect;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class UserGroupCache {

	/**
	 * Only stores its arguments; nothing is read from the directory until the first query, because
	 * the zero timestamps make every cache look stale.
	 */
	public UserGroupCache(jndiConnect jndiCon, IUserGroups jndi, String admuser, String admpswd) {
		m_jndiCon	= jndiCon;
		m_jndi		= jndi;
		m_admUser	= admuser;
		m_admPswd	= admpswd;
	}

	/**
	 * Status codes returned by the query and login methods.
	 */
	public static final int OK = 0;
	public static final int DBERROR = 3;
	public static final int INVALIDPW = 4;
	
	/**
	 * Stored in GroupMember.m_MemberType; setMembers only ever creates USERMEMBER entries.
	 */
	public static final int USERMEMBER = 1;
	public static final int ROLEMEMBER = 2;
	
	/**
	 * Holds the message of the most recent directory failure; userRecordInternal copies it into
	 * the caller's buffer.
	 */
	public String m_lastError = "";
	
	/**
	 * Millisecond load time of the user cache; zero means never loaded, and usersCached compares
	 * it against a 300000 ms (five minute) window.
	 */
	private long m_usersCached = 0;
	/**
	 * m_users gives lookup by id, while m_userVector keeps the directory's order for listing and
	 * scanning; both hold the same UserClass objects.
	 */
	private Hashtable m_users = new Hashtable();
	private Vector m_userVector = new Vector();
	
	private long m_groupsCached = 0;
	private Hashtable m_groups = new Hashtable();
	private Vector m_groupVector = new Vector();
	
	/**
	 * Load time of the membership data; usersCached and groupsCached reset it to zero so that
	 * membership is rebuilt after either list reloads.
	 */
	private long m_haveMembers = 0;
	
	private jndiConnect m_jndiCon = null;
	private IUserGroups m_jndi = null;
	private String m_admUser = "";
	private String m_admPswd = "";
	
	/**
	 * Rebuilds both user collections from one directory call that fills three parallel vectors,
	 * where index i of ids, descrs and dns describes the same user.
	 */
	private boolean readUsers() {
		
		// Clearing first means a failed read leaves an empty cache with the old timestamp, so the
		// next query tries again once the timestamp has expired.
		m_users.clear();
		m_userVector.clear();
		
		Vector ids = new Vector();
		Vector descrs = new Vector();
		Vector dns = new Vector();
		
		StringBuffer err = new StringBuffer();
		if (!m_jndiCon.setCachedCredentials(m_admUser, m_admPswd, err)) {
			m_lastError = "JNDI error :: " + err.toString();
			return false;
		}
		if (!m_jndi.getUsers(m_jndiCon, ids, descrs, dns, err)) {
			m_lastError = "JNDI error :: " + err.toString();
			return false;
		}
		
		for (int i=0; i< ids.size(); i++) {
			String id = (String) ids.elementAt(i);
			String descr = (String) descrs.elementAt(i);
			String dn = (String) dns.elementAt(i);
			UserClass uc = new UserClass();
			uc.m_UserId = id; uc.m_Descr = descr; uc.m_dn = dn;
			// If the directory returns a duplicate id, the table keeps the last entry while the
			// vector keeps both.
			m_users.put(id,uc);
			m_userVector.addElement(uc);
		}
		
		m_usersCached = asysAgentData.getCurrentTimeMillis();
		return true;
		
	}
	/**
	 * Same pattern as readUsers, but groups carry only an id and a description.
	 */
	private boolean readGroups() {
		
		m_groups.clear();
		m_groupVector.clear();
		
		Vector ids = new Vector();
		Vector descrs = new Vector();

		StringBuffer err = new StringBuffer();
		
		if (!m_jndiCon.setCachedCredentials(m_admUser, m_admPswd, err)) {
			m_lastError = "JNDI error :: " + err.toString();
			return false;
		}
		if (!m_jndi.getGroups(m_jndiCon, ids, descrs, err)) {
			m_lastError = "JNDI error :: " + err.toString();
			return false;
		}
		
		for (int i=0; i< ids.size(); i++) {
			String id = (String) ids.elementAt(i);
			String descr = (String) descrs.elementAt(i);
			GroupClass gc = new GroupClass();
			gc.m_RoleId = id; gc.m_Descr = descr;
			m_groups.put(id,gc);
			m_groupVector.addElement(gc);
		}
		
		m_groupsCached = asysAgentData.getCurrentTimeMillis();
		return true;
		
	}
	/**
	 * Fetches the user members of each group and then derives each user's group list from them
	 * through sortGroupMembers.
	 */
	private boolean readGroupMembers_old() {
		StringBuffer err = new StringBuffer();
		if (!m_jndiCon.setCachedCredentials(m_admUser, m_admPswd, err)) {
			m_lastError = "JNDI error :: " + err.toString();
			return false;
		}
		
		for (int i=0; i<m_groupVector.size(); i++) {
			Vector ids = new Vector();
			GroupClass gc = (GroupClass) m_groupVector.elementAt(i);
			if (!m_jndi.getGroupUsers(m_jndiCon, gc.m_RoleId, ids, err)) {
				m_lastError = "JNDI error :: " + err.toString();
				return false;
			}
			gc.setMembers(ids);
		}
		
		sortGroupMembers();
		
		m_haveMembers = asysAgentData.getCurrentTimeMillis();
		return true;
	}
	/**
	 * Checks every user against every group, so the cost grows with users times groups; addGroup
	 * keeps each user's list sorted and free of duplicates.
	 */
	private void sortGroupMembers() {
		for (int i=0; i<m_userVector.size(); i++) {
			UserClass uc = (UserClass) m_userVector.elementAt(i);

			for (int j=0; j<m_groupVector.size(); j++) {
				GroupClass gc = (GroupClass) m_groupVector.elementAt(j);
				if (isUserInGroup(uc.m_UserId, gc)) {
					uc.addGroup(gc.m_RoleId);
				}
			}
		}
	}
	/**
	 * Looks for the user among the group's direct users, then recurses into each nested group
	 * listed in m_memberGroups.
	 */
	private boolean isUserInGroup(String user, GroupClass gc) {
		if (gc.m_memberUsers.containsKey(user)) {
			return true;
		}
		
		for (int i=0; i<gc.m_memberGroups.size(); i++) {
			GroupMember subGroup = (GroupMember) gc.m_memberGroups.elementAt(i);
			GroupClass subClass = (GroupClass) m_groups.get(subGroup.m_MemberId);
			if (isUserInGroup(user, subClass)) {
				return true;
			}
		}
		
		return false;
	}
	/**
	 * Fills membership from both directions: each group's user members, then each user's own group
	 * list. Users and groups must already be cached, because both setMembers methods filter ids
	 * against those lists.
	 */
	private boolean readGroupMembers() {
		StringBuffer err = new StringBuffer();
		if (!m_jndiCon.setCachedCredentials(m_admUser, m_admPswd, err)) {
			m_lastError = "JNDI error :: " + err.toString();
			return false;
		}
		
		for (int i=0; i<m_groupVector.size(); i++) {
			Vector ids = new Vector();
			GroupClass gc = (GroupClass) m_groupVector.elementAt(i);
			if (!m_jndi.getGroupUsers(m_jndiCon, gc.m_RoleId, ids, err)) {
				m_lastError = "JNDI error :: " + err.toString();
				// Returning here leaves m_haveMembers unchanged, so membership counts as stale and
				// is fetched again on the next query.
				return false;
			}
			gc.setMembers(ids);
		}
		
		for (int i=0; i<m_userVector.size(); i++) {
			UserClass uc = (UserClass) m_userVector.elementAt(i);
			Vector grps = new Vector();
			if (!m_jndi.getUserGroups(m_jndiCon, uc.m_UserId, grps, err)) {
				m_lastError = "JNDI error :: " + err.toString();
				return false;
			}
			uc.setMembers(grps);
		}

		m_haveMembers = asysAgentData.getCurrentTimeMillis();
		return true;
	}
	/**
	 * Linear scan of the cached group list with case-sensitive equals.
	 */
	private boolean isGroup(String id) {
		for (int i=0; i<m_groupVector.size(); i++) {
			GroupClass gc = (GroupClass) m_groupVector.elementAt(i);
			if (gc.m_RoleId.equals(id)) { return true; }
		}
		return false;
	}
	private boolean isUser(String id) {
		for (int i=0; i<m_userVector.size(); i++) {
			UserClass uc = (UserClass) m_userVector.elementAt(i);
			if (uc.m_UserId.equals(id)) { return true; }
		}
		return false;
	}
	
	/**
	 * Inner class, so setMembers can call the outer isGroup to filter ids.
	 */
	private class UserClass {
		public String m_UserId = "";
		public String m_Descr = "";
		public int m_Priority = 0;
		public String m_PwLastChange = "";
		public String m_AdminSClass = "";
		
		public Vector m_groups = new Vector();
		public String m_dn = "";
		
		public UserClass() {}
		public void addResRow(asysParmResult res) {
			asysParmVector row = new asysParmVector();
			// Seven values are written: an empty first value, the admin class, id, description,
			// priority, password change and admin class again.
			row.setValues("", m_AdminSClass, m_UserId, m_Descr, Integer.toString(m_Priority), m_PwLastChange, m_AdminSClass);
			res.add(row);
		}
		public void setMembers(Vector grps) {
			m_groups.clear();
			
			//-- addGroup keeps m_groups sorted
			for (int i=0; i<grps.size(); i++) {
				String id = (String) grps.elementAt(i);
				// Ids that are not cached groups are skipped.
				if (isGroup(id)) {
					addGroup(id);
				}
			}
			
		}
		/**
		 * Duplicates are matched case-sensitively, but the insert position is case-insensitive.
		 * Example: with ["admin","Staff"], adding "ops" compares "admin" (less) and then "Staff"
		 * (greater), so it goes in at index 1, giving ["admin","ops","Staff"].
		 */
		public void addGroup(String groupId) {
			boolean found = false;
			for (int i=0; i<m_groups.size(); i++) {
				String s = (String) m_groups.elementAt(i);
				if (s.equals(groupId)) { found = true; break; }
			}
			if (!found) {
				//-- we need to determine where to add it
				boolean inserted = false;
				for (int i=0; i<m_groups.size(); i++) {
					String src = (String) m_groups.elementAt(i);
					int compare = src.compareToIgnoreCase(groupId);
					if (compare > 0) {
						m_groups.insertElementAt(groupId, i);
						inserted = true; break;
					}
				}
				// Reached when groupId sorts after every entry, or the list is empty.
				if (!inserted) {
					m_groups.addElement(groupId);
				}
			}
		}
		public void copyGroups(Vector target) {
			for (int i=0; i<m_groups.size(); i++) {
				target.addElement(m_groups.elementAt(i));
			}
		}
	}
	
	private class GroupClass {
		public String m_RoleId = "";
		public String m_Descr = "";
		public String m_AdminSClass = "";
		
		public void addResRow(asysParmResult res) {
			asysParmVector row = new asysParmVector();
			row.setValues("", m_AdminSClass, m_RoleId, m_Descr, m_AdminSClass);
			res.add(row);
		}
		
		public boolean m_hasMembers = false;
		public Hashtable m_memberUsers = new Hashtable();
		public Vector m_memberGroups = new Vector();
		
		/**
		 * Keeps only ids that are cached users, keyed by user id so repeats collapse;
		 * m_memberGroups is only cleared here.
		 */
		public void setMembers(Vector ids) {
			m_memberUsers.clear();
			m_memberGroups.clear();
			for (int i=0; i<ids.size(); i++) {
				String uId = (String) ids.elementAt(i);
				if (isUser(uId)) {
					GroupMember gm = new GroupMember();
					gm.m_RoleId = m_RoleId;
					gm.m_MemberId = uId;
					gm.m_MemberType = USERMEMBER;
					m_memberUsers.put(gm.m_MemberId, gm);
				} 
			}
		}
		/**
		 * Hashtable enumeration order is unspecified, so ids are insertion-sorted
		 * case-insensitively into the returned list.
		 */
		public Vector getUsers() {
			Vector ret = new Vector();
			Enumeration e = m_memberUsers.elements();
			while (e.hasMoreElements()) {
				GroupMember gm = (GroupMember) e.nextElement();
				
				boolean inserted = false;
				for (int i=0; i<ret.size(); i++) {
					String src = (String) ret.elementAt(i);
					int compare = src.compareToIgnoreCase(gm.m_MemberId);
					if (compare > 0) {
						ret.insertElementAt(gm.m_MemberId, i);
						inserted = true; break;
					}
				}
				if (!inserted) {
					ret.addElement(gm.m_MemberId);
				}
			}
			return ret;
		}
	}
	private class GroupMember {
		public String m_RoleId = "";
		public String m_MemberId = "";
		public int m_MemberType = 0;
	}
	
	/**
	 * Zeroing the three timestamps forces the next query to reload everything from the directory.
	 */
	public synchronized void clear() {	
		m_usersCached = 0;
		m_users.clear();
		m_userVector.clear();

		m_groupsCached = 0;
		m_groups.clear();
		m_groupVector.clear();
		
		m_haveMembers = 0;
		
	}
	
	/**
	 * A DBERROR from a stale connection gets one retry after m_jndiCon.reset(); a second failure
	 * is returned to the caller.
	 */
	public synchronized int userResults(asysParmResult res) {
		int ret = userResultsInternal(res);
		if (ret == DBERROR) {
			m_jndiCon.reset();
			ret = userResultsInternal(res);
		}
		return ret;
	}
	private int userResultsInternal(asysParmResult res) {
		
		if (!usersCached() && !readUsers()) {
			return DBERROR; 
		}

		// Column headers are set only after the cache is known to be loaded.
		res.getColumnList().setValues("USERID", "DESCR", "PRIORITY", "PWLASTCHANGE", "ADMINSCLASS"); 
		res.getColumnClass().setValues("", "", "", "", "");
		
		for (int i=0; i<m_userVector.size(); i++) {
			UserClass uc = (UserClass) m_userVector.elementAt(i);
			uc.addResRow(res);
		}
		
		res.sort(2);
		return OK;
		
	}
	
	/**
	 * Retries whenever err is non-empty, which includes the "User not found" case, since a fresh
	 * read may find a user added since the last load. The buffer is emptied first so only the
	 * second attempt's message remains.
	 */
	public synchronized boolean userRecord(String id, StringBuffer dn, StringBuffer err) {
		boolean ret = userRecordInternal(id, dn, err);
		if (!ret && err.length() > 0) {
			m_jndiCon.reset();
			err.setLength(0);
			ret = userRecordInternal(id, dn, err);
		}
		return ret;
	}
	private boolean userRecordInternal(String id, StringBuffer dn, StringBuffer err) {
		if (!usersCached() && !readUsers()) {
			err.append(m_lastError);
			return false;
		}
		
		boolean ret = m_users.containsKey(id);
		if (!ret) {
			err.append("User not found");
		} else {
			UserClass uc = (UserClass) m_users.get(id);
			// Appends the user's distinguished name to the caller's buffer.
			dn.append(uc.m_dn);
		}
		
		return ret;
	}
	
	public synchronized int groupResults(asysParmResult res) {
		int ret = groupResultsInternal(res);
		if (ret == DBERROR) {
			m_jndiCon.reset();
			ret = groupResultsInternal(res);
		}
		return ret;
	}
	private int groupResultsInternal(asysParmResult res) {
		
		if (!groupsCached() && !readGroups()) {
			return DBERROR;
		}

		res.getColumnList().setValues("ROLEID", "DESCR", "ADMINSCLASS"); 
		res.getColumnClass().setValues("", "", "");
		
		for (int i=0; i<m_groupVector.size(); i++) {
			GroupClass gc = (GroupClass) m_groupVector.elementAt(i);
			gc.addResRow(res);
		}
		
		res.sort(2);
		return OK;
		
	}
	
	/**
	 * Lists only the requested group ids; ids that are not cached are silently skipped.
	 */
	public synchronized int groupResults(Vector grps, asysParmResult res) {
		int ret = groupResultsInternal(grps, res);
		if (ret == DBERROR) {
			m_jndiCon.reset();
			ret = groupResultsInternal(grps, res);
		}
		return ret;
	}
	private int groupResultsInternal(Vector grps, asysParmResult res) {
		
		if (!groupsCached() && !readGroups()) {
			return DBERROR;
		}

		res.getColumnList().setValues("ROLEID", "DESCR", "ADMINSCLASS"); 
		res.getColumnClass().setValues("", "", "");
		
		for (int i=0; i<grps.size(); i++) {
			
			String groupid = (String) grps.elementAt(i);
			GroupClass gc = (GroupClass) m_groups.get(groupid);
			if (gc != null) {
				gc.addResRow(res);
			}
		}

		res.sort(2);
		return OK;
		
	}
	
	/**
	 * Appends the user's sorted group ids to the caller's vector; an unknown user yields OK with
	 * nothing added.
	 */
	public synchronized int groupMembers(String user, Vector groups) {
		int ret = groupMembersInternal(user, groups);
		if (ret == DBERROR) {
			m_jndiCon.reset();
			ret = groupMembersInternal(user, groups);
		}
		return ret;
	}
	/**
	 * Users and groups must be checked before membership, because their staleness checks can reset
	 * m_haveMembers.
	 */
	private int groupMembersInternal(String user, Vector groups) {
		if (!usersCached() && !readUsers()) {
			return DBERROR;
		}
		if (!groupsCached() && !readGroups()) {
			return DBERROR;
		}
		if (!membersCached() && !readGroupMembers()) {
			return DBERROR;
		}
		
		UserClass uc = (UserClass) m_users.get(user);
		if (uc != null) {
			uc.copyGroups(groups);
		}
		
		return OK;
	}
	
	public synchronized int groupMemberResults(asysParmResult res, String user) {
		int ret = groupMemberResultsInternal(res, user);
		if (ret == DBERROR) {
			m_jndiCon.reset();
			ret = groupMemberResultsInternal(res, user);
		}
		return ret;
	}
	/**
	 * Calls the synchronized groupMembers, which is allowed because Java monitors are reentrant;
	 * that call already does its own reset-and-retry.
	 */
	private int groupMemberResultsInternal(asysParmResult res, String user) {
		Vector groups = new Vector();
		int ret = groupMembers(user, groups);
		if (ret == OK) {
			res.getColumnList().setValues("ROLEID", "DESCR", "ADMINSCLASS"); 
			res.getColumnClass().setValues("", "", "");
			for (int i=0; i<groups.size(); i++) {
				// Ids come from the user's group list, which setMembers filtered to cached groups.
				GroupClass gc = (GroupClass) m_groups.get(groups.elementAt(i));
				gc.addResRow(res);
			}
		}
		return ret;
	}
	
	public synchronized int userMemberResults(asysParmResult res, String groupid) {
		int ret = userMemberResultsInternal(res, groupid);
		if (ret == DBERROR) {
			m_jndiCon.reset();
			ret = userMemberResultsInternal(res, groupid);
		}
		return ret;
	}
	/**
	 * An unknown group still returns OK, with headers but no rows.
	 */
	private int userMemberResultsInternal(asysParmResult res, String groupid) {
		if (!usersCached() && !readUsers()) {
			return DBERROR;
		}
		if (!groupsCached() && !readGroups()) {
			return DBERROR;
		}
		if (!membersCached() && !readGroupMembers()) {
			return DBERROR;
		}
		
		GroupClass gc = (GroupClass) m_groups.get(groupid);
		res.getColumnList().setValues("USERID", "DESCR", "PRIORITY", "PWLASTCHANGE", "ADMINSCLASS"); 
		res.getColumnClass().setValues("", "", "", "", "");
		
		if (gc != null) {
			Vector users = gc.getUsers();
			for (int i=0; i<users.size(); i++) {
				String userid = (String)users.elementAt(i);
				UserClass uc = (UserClass) m_users.get(userid);
				uc.addResRow(res);
			}
		}
		return OK;
	}
	
	/**
	 * Keyed by user name; each entry holds a salted hash of the last password that bound
	 * successfully.
	 */
	private Hashtable m_checks = new Hashtable();
	private SecureRandom m_random = new SecureRandom();
	/**
	 * A fresh cache entry decides the result without contacting the directory: a matching password
	 * returns OK and any other returns INVALIDPW. Otherwise the credentials are tested with
	 * setCredentials, and a success is cached.
	 */
	public synchronized int validateUser(String user, String pswd, String dn, StringBuffer err) {
		
		//-- successful logins are cached per user for five minutes
		checkCache cc = (checkCache) m_checks.get(user);
		// Expired entries are removed so the password is checked against the directory again.
		if (cc != null && cc.isOld()) {
			m_checks.remove(user);
			cc = null;
		}
		
		if (cc != null) {
			if (cc.matches(pswd)) {
				return OK;
			} else {
				err.append("Invalid password");
				return INVALIDPW;
			}
		}
		
		// Failed binds are not cached, so each wrong attempt without a cache entry goes to the
		// directory.
		if (!m_jndiCon.setCredentials(user, pswd, err)) {
			return INVALIDPW;
		}
		cc = new checkCache(user, pswd);
		m_checks.put(user,cc);
		
		return OK;
	}
	/**
	 * Each entry gets its own random 16-byte salt, drawn when it is created, and stores the
	 * SHA-256 of the salt followed by the UTF-8 password bytes.
	 */
	private class checkCache {
		private String m_user;
		private byte[] m_salt = new byte[16];
		private byte[] m_hash;
		private long m_checked = 0;
		
		public checkCache(String user, String pswd) {
			m_user = user;
			m_random.nextBytes(m_salt);
			m_hash = (pswd == null) ? null : digest(pswd);
			m_checked = asysAgentData.getCurrentTimeMillis();
		}
		
		private byte[] digest(String pswd) {
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				md.update(m_salt);
				return md.digest(pswd.getBytes("UTF-8"));
			} catch (Exception e) {
				// Rethrows any failure as an unchecked exception; SHA-256 and UTF-8 are both
				// required to exist on every Java platform.
				throw new IllegalStateException(e.toString());
			}
		}
		
		/**
		 * Entries expire 300000 ms (five minutes) after the successful bind; later matches do not
		 * extend the time.
		 */
		public boolean isOld() {
			
			if (asysAgentData.getCurrentTimeMillis() - m_checked > 300000) {
				return true;
			}
			return false;
		}
		
		public boolean matches(String pswd) {
			byte[] candidate = digest(pswd);
			// MessageDigest.isEqual compares the two digests in time that does not depend on where
			// they first differ.
			if (m_hash != null && MessageDigest.isEqual(candidate, m_hash)) {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * When the user list expires it also zeroes m_haveMembers, since membership was built from the
	 * old list. Example: loaded at time 1000, it stays valid until 301000 and is stale from 301001
	 * on.
	 */
	private boolean usersCached() {
		if (asysAgentData.getCurrentTimeMillis() - m_usersCached > 300000) { 
			m_haveMembers = 0; return false; 
		}
		return true;
	}
	private boolean groupsCached() {
		if (asysAgentData.getCurrentTimeMillis() - m_groupsCached > 300000) { 
			m_haveMembers = 0; return false; 
		}
		return true;
	}
	/**
	 * Unlike the other two checks, this one never resets any other timestamp.
	 */
	private boolean membersCached() {
		if (asysAgentData.getCurrentTimeMillis() - m_haveMembers > 300000) { 
			return false; 
		}
		return true;
	}

}
