/*
 * Keeps an in-memory cache of users, roles (groups), role memberships and attribute definitions
 * read over JDBC, and writes each change to the database before mirroring it in the cache. Public
 * methods are synchronized and take the connection as an Object. When a needed part of the cache
 * is still empty and no connection is given they return NEEDCON; on SQL failure they return
 * DBERROR and leave the text in m_lastError. Users and groups load lazily in readUsers and
 * readGroups, and group membership is resolved after both. Each cached user then holds a sorted
 * list of the groups it belongs to, directly or through nested groups. Extended attribute tables
 * are described by definition rows that getAttrInfo loads once, and the inner classes use those
 * definitions with the outer prefix and SQL options to build and parse rows for such tables.
 */
package com.melrelix.agents.data.asysadmin;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysSqlUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class asysUsersGroups {

    /**
     * Status codes returned by the int-returning public methods: OK on success, NEEDCON when a
     * load is needed but the connection argument is null, and DBERROR when a statement fails or a
     * requested record is missing.
     */
    public static final int OK           = 0;

    public static final int NEEDCON      = 2;
    public static final int DBERROR      = 3;

    /**
     * MemberType values stored in the role membership table: a member row with 1 names a user, and
     * a row with 2 names another role nested inside the group.
     */
    public static final int USERMEMBER   = 1;
    public static final int ROLEMEMBER   = 2;

    /**
     * Text of the most recent failure. It is set by this class and by its inner classes, which
     * write to the outer instance's field. It is never reset on success, so it only means
     * something right after a call reports failure.
     */
    public String m_lastError = "";

    /**
     * Users keyed by UserId in m_users, with the same objects in m_userVector. m_usersCached
     * becomes true only after both the user rows and their attributes have loaded.
     */
    protected boolean               m_usersCached = false;
    protected Hashtable             m_users       = new Hashtable();
    protected Vector                m_userVector  = new Vector();   // Users in ascending order

    /**
     * Groups keyed by RoleId and also kept in m_groupVector. The flag is set as soon as the role
     * rows load, before memberships are read.
     */
    protected boolean               m_groupsCached = false;
    protected Hashtable             m_groups       = new Hashtable();
    protected Vector                m_groupVector  = new Vector();  // Groups in ascedning order

    /**
     * True once memberships have been resolved against a loaded user cache, so every cached user's
     * group list is complete.
     */
    protected boolean               m_haveMembers = false;

    /**
     * SQL build options and table-name prefix. They are applied to every asysSqlUtils build and
     * every fixed table name such as asysUser. Tables named by tblname arguments are used without
     * the prefix.
     */
    private boolean                 m_isUnicode = false;
    private int                     m_dbType = 1;
    private String                  m_prefix = "";

    /**
     * Attribute table definitions keyed by InstName, and field types keyed by ColType. Each map
     * loads once, guarded by its checked flag, and clear leaves both untouched.
     */
    private Hashtable               m_attrInfo               = new Hashtable();  // Field definitions
    private Hashtable               m_attrColType            = new Hashtable();  // Field type definitions
    private boolean                 m_attrInfoChecked        = false;
    private boolean                 m_attrColTypeChecked     = false;

    /**
     * When false, the join-based membership load skips resolving each user's group list.
     * setSortGroup is the only code that changes it.
     */
    private boolean                 m_sortGroup = true;

    /**
     * Call this before any database access, since the cached loads build their SQL text from these
     * values.
     */
    public void setUnicode(boolean isUnicode, int dbType, String prefix) {
        m_isUnicode = isUnicode;
        m_dbType = dbType;
        m_prefix = prefix;
    }

    /**
     * Reports whether tblname is a registered attribute table, loading the definitions first if
     * they were never loaded and a connection exists. Callers then place tblname directly into
     * SQL, so this check decides which table names reach a statement. With a null name, or with no
     * connection before the first load, it returns false and sets m_lastError.
     */
    private boolean isAttrTable(Object con, String tblname) {
        if (!m_attrInfoChecked && con != null) {
            getAttrInfo(con, new StringBuffer());
        }
        if (tblname != null && m_attrInfo.containsKey(tblname)) {
            return true;
        }
        m_lastError = "JDBC error :: There is no attribute table. (" + tblname + ")";
        return false;
    }

    /**
     * Loads every user row in UserId order into both the map and the vector, then loads all user
     * attributes. The cached flag is set only when both steps succeed, and the timings are printed
     * to standard output.
     */
    private boolean readUsers(Object con) {

        long start = System.currentTimeMillis();

        Connection dbcon = (Connection) con;

        try {
            Statement s = dbcon.createStatement();
            ResultSet rs = s.executeQuery("select * from " + m_prefix +
                                          "asysUser order by UserId");

            while (rs.next()) {
                UserClass uc = new UserClass();
                uc.readDb(rs);
                m_users.put(uc.m_UserId,uc);
                m_userVector.addElement(uc);
            }
            rs.close();
            s.close();

            long attrStart = System.currentTimeMillis();
            // Attributes are attached by looking users up in m_users, so this must run after the
            // user loop has filled the map.
            readUserAttrs(dbcon);
            long attrEnd = System.currentTimeMillis();
            System.out.println("DBLoading readUserAttrs : "+ (attrEnd-attrStart) +"ms");

            m_usersCached = true;
        }
        catch (SQLException se) {
            m_lastError = ("JDBC error :: " + se.getMessage());
            return false;
        }

        long end = System.currentTimeMillis();
        System.out.println("DBLoading readUsers : "+ (end-start) +"ms");

        return true;
    }

    /**
     * Refreshes one user from the database and reloads its extended attributes from tblname. The
     * full cache is loaded first if needed, and the user must already be cached. The existing
     * UserClass object is updated in place, so any reference held elsewhere sees the new values.
     * Returns false when no row matches or when the attribute read fails.
     */
    private boolean readUsers(Object con, String userId, String tblname) {
        boolean res = false;

        Connection dbcon = (Connection) con;

        try {
        	// The cache must be loaded here because the refreshed object is the one already held
        	// in m_users.
        	if (!m_usersCached && !readUsers(con)) return false;
        	UserClass uc = (UserClass) m_users.get(userId);
        	if(uc==null) {
        		m_lastError = userId + " user does not exist.";
        		return false;		// User must exist
        	}

            Statement s = dbcon.createStatement();
            // Single quotes are doubled so that a quote in the id stays inside the SQL string
            // literal; for example O'Neil becomes O''Neil.
            ResultSet rs = s.executeQuery("select * from " + m_prefix +
                              "asysUser where UserId='" + userId.replace("'", "''") + "'");

            while (rs.next()) {
                uc.readDb(rs);
                // res reflects the last matching row. If no row matches, it stays false.
                res = readUserAttrs(dbcon, uc, tblname);
                if(res)
                	m_users.put(uc.m_UserId,uc);
            }
            rs.close();
            s.close();
        }
        catch (SQLException se) {
            m_lastError = ("JDBC error :: " + se.getMessage());
            return false;
        }

        return res;
    }

    /**
     * Reads all attributes in one join with asysUser, so only rows whose UserId belongs to an
     * existing user are returned. Each row is added to the cached user with the same id.
     */
    private boolean readUserAttrs(Object con) {
    	
    	Connection dbcon = (Connection) con;

        try {
            Statement sAttr = dbcon.createStatement();
            ResultSet rsAttr = sAttr.executeQuery("select " + " A.UserId, A.attrname , A.attrvalue"+
            		" from " + m_prefix +	"asysUserAttr A , "+
            		m_prefix +	"asysUser B " + 
            		" where A.UserId=B.UserId order by A.UserId , A.AttrName");

            while (rsAttr.next()) {
                // The id is trimmed to match the keys stored by readDb, which trims UserId.
                UserClass ucattr  = (UserClass) m_users.get(rsAttr.getString("UserId").trim());
                
                ucattr.readAttrDb(rsAttr);
            }
            
            rsAttr.close();
            sAttr.close();
        }
        catch (SQLException se) {
        	se.printStackTrace();
            m_lastError = ("JDBC error :: " + se.getMessage());
            return false;
        }

        return true;
    }    
    /**
     * Reloads the plain attributes of one user into its attribute map, adding new entries and
     * overwriting existing ones.
     */
    private boolean readUserAttrs(Object con, UserClass uc) {

        Connection dbcon = (Connection) con;

        try {
            Statement s = dbcon.createStatement();
            ResultSet rs = s.executeQuery("select * from " + m_prefix +
                                          "asysUserAttr where UserId='" +
                                          uc.m_UserId +
                                          "' order by AttrName ");

            while (rs.next()) {
                uc.readAttrDb(rs);
            }
            rs.close();
            s.close();
        }
        catch (SQLException se) {
            m_lastError = ("JDBC error :: " + se.getMessage());
            return false;
        }

        return true;
    }

    private boolean readUserAttrs(Object con, UserClass uc, boolean all) {
        Connection dbcon = (Connection) con;

        try {
            Statement s = dbcon.createStatement();
            ResultSet rs = s.executeQuery("select * from " + m_prefix +
                                          "asysUserAttr " +
                                          "' order by userid , AttrName");

            while (rs.next()) {
                uc.readAttrDb(rs);
            }
            rs.close();
            s.close();
        }
        catch (SQLException se) {
            m_lastError = ("JDBC error :: " + se.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Fills uc.m_extAttrs from the rows of a registered attribute table, reading the columns in
     * the order given by the table's definition. The list is emptied first so that no values from
     * an earlier read remain.
     */
    private boolean readUserAttrs(Object con, UserClass uc, String tblname) {
        if (!isAttrTable(con, tblname)) return false;
    	Connection dbcon = (Connection) con;

        try {
            Statement s = dbcon.createStatement();
            ResultSet rs = s.executeQuery("select * from " + tblname +
            	    " where UserId='" +
                    uc.m_UserId.replace("'", "''") +
                    "'");
            AttrDefClass adc = (AttrDefClass) m_attrInfo.get(tblname);
            // Column definitions come back in ascending ColOrder, which fixes the order of the
            // entries in the extended list.
            Vector records = adc.orderByColOrder(adc.SORT_ASC);
            uc.m_extAttrs.removeAllElements();
            while (rs.next()) {
                uc.readAttrDb(rs, records);
            }
            rs.close();
            s.close();
        }
        catch (SQLException se) {
            m_lastError = ("JDBC error :: " + se.getMessage());
            return false;
        }

        return true;
	}

    /**
     * Group counterpart of the user reader: it matches rows by RoleId and fills the group's
     * extended attribute list.
     */
    private boolean readGroupAttrs(Object con, GroupClass gc, String tblname) {
        if (!isAttrTable(con, tblname)) return false;
    	Connection dbcon = (Connection) con;

        try {
            Statement s = dbcon.createStatement();
            ResultSet rs = s.executeQuery("select * from " + tblname +
            	    " where RoleId='" +
                    gc.m_RoleId.replace("'", "''") +
                    "'");
            AttrDefClass adc = (AttrDefClass) m_attrInfo.get(tblname);
            Vector records = adc.orderByColOrder(adc.SORT_ASC);
            gc.m_extAttrs.removeAllElements();
            while (rs.next()) {
                gc.readAttrDb(rs, records);
            }
            rs.close();
            s.close();
        }
        catch (SQLException se) {
            m_lastError = ("JDBC error :: " + se.getMessage());
            return false;
        }

        return true;
	}

    /**
     * Loads every role in RoleId order, marks groups as cached, then loads memberships through the
     * join path.
     */
    private boolean readGroups(Object con) {
        Connection dbcon = (Connection) con;

        try {
            Statement s = dbcon.createStatement();
            ResultSet rs = s.executeQuery("select * from " + m_prefix +
                                          "asysRole order by RoleId");

            while (rs.next()) {
                GroupClass gc = new GroupClass();
                gc.readDb(rs);
                m_groups.put(gc.m_RoleId,gc);
                m_groupVector.addElement(gc);
            }
            rs.close();
            s.close();
            
            m_groupsCached = true;
            
            // This runs only after m_groupsCached is set, and its result does not change this
            // method's return value.
            readGroupMembers(dbcon, true);
        }
        catch (SQLException se) {
            m_lastError = ("JDBC error :: " + se.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Refreshes one cached group and reloads its extended attributes from tblname, mirroring the
     * single-user reader. Returns false when the group is not cached, when no row matches, or when
     * the attribute read fails.
     */
    private boolean readGroups(Object con, String roleId, String tblname) {
        boolean res = false;

        Connection dbcon = (Connection) con;

        try {
        	if (!m_groupsCached && !readGroups(con)) return false;
        	GroupClass gc = (GroupClass) m_groups.get(roleId);
        	if(gc==null) {
        		m_lastError = roleId + " group does not exist.";
        		return false;		// Group must exist
        	}

            Statement s = dbcon.createStatement();
            ResultSet rs = s.executeQuery("select * from " + m_prefix +
                              "asysRole where RoleId='" + roleId.replace("'", "''") + "'");

            while (rs.next()) {
            	gc.readDb(rs);
                res = readGroupAttrs(dbcon, gc, tblname);
                if(res)
                	m_groups.put(gc.m_RoleId,gc);
            }
            rs.close();
            s.close();
        }
        catch (SQLException se) {
            m_lastError = ("JDBC error :: " + se.getMessage());
            return false;
        }

        return res;
    }

    /**
     * Join-based membership load used right after readGroups. Each joined row goes to its group's
     * readMembers, which clears the group's member sets on the first row and then adds users or
     * nested roles. With init false no query runs and the method returns false. m_haveMembers
     * follows m_usersCached because the per-user group lists can only be filled for users already
     * in the cache. When groups load before users, a later caller reloads memberships through the
     * per-group path.
     */
    private boolean readGroupMembers(Object con, boolean init) {
        boolean ret = false;

        Connection dbcon = (Connection) con;
        System.out.println("m_haveMembers START ");
        if(init){
        try {
            Statement sAttr = dbcon.createStatement();
            ResultSet rsAttr = sAttr.executeQuery("select " + 
								" A.RoleId,A.Descr , A.AdminSClass ,"+
                                " B.MemberId , B.MemberType"+
                                " from " + m_prefix + "asysrole A , " + m_prefix + "asysrolemember B "+
                                " where A.RoleId=B.RoleId "+
							    " order by A.RoleId");

            while (rsAttr.next()) {
                // Groups were read from the same role table moments earlier, so each joined RoleId
                // is expected to be found in m_groups.
                GroupClass grattr = (GroupClass) m_groups.get(rsAttr.getString("RoleId").trim());
                grattr.readMembers(rsAttr);
            }
            rsAttr.close();
            sAttr.close();
            ret = true;
        }
        catch (SQLException se) {
        	se.printStackTrace();
            m_lastError = ("JDBC error :: " + se.getMessage());
            return false;
        }
        }
        
        if (ret) {
        	if(m_sortGroup) sortGroupMembers();
            m_haveMembers = m_usersCached;
            return m_haveMembers;
        }

        return false;
    }

    /**
     * Per-group membership load: one query per cached group, stopping at the first failure. Unlike
     * the join path, it always resolves user group lists and sets m_haveMembers. Callers therefore
     * run it only after both users and groups are cached.
     */
    private boolean readGroupMembers(Object con) {
        boolean ret = true;

        Connection dbcon = (Connection) con;

        for (int i=0; i<m_groupVector.size(); i++) {
            GroupClass gc = (GroupClass) m_groupVector.elementAt(i);
            if (!gc.readMembers(dbcon)) {
                ret = false;
                break;
            }
        }
        if (ret) {
            sortGroupMembers();
            m_haveMembers = true;
        }
        return ret;
    }

    /**
     * Adds to each cached user every group that contains it, directly or through nested groups.
     * For example, if user u is a direct member of B and B is listed as a member of A, both A and
     * B are added to u's list. addGroup ignores duplicates and keeps the list in case-insensitive
     * order, so repeated runs leave lists unchanged. The cost grows with users times groups times
     * nesting depth.
     */
    private void sortGroupMembers() {

        for (int i=0; i<m_userVector.size(); i++) {
            UserClass uc = (UserClass) m_userVector.elementAt(i);
            for (int j=0; j<m_groupVector.size(); j++) {
                GroupClass gc = (GroupClass) m_groupVector.elementAt(j);
                if (isUserInGroup(uc.m_UserId,gc)) {
                    uc.addGroup(gc.m_RoleId);
                }
            }
        }

    }

    /**
     * Recursive membership test. It returns true if the user is a direct member; otherwise it
     * returns true if any nested role, looked up in m_groups by member id, contains the user.
     */
    private boolean isUserInGroup(String user, GroupClass gc) {
        if (gc.m_memberUsers.containsKey(user)) {
            return true;
        }
        for (int i=0; i<gc.m_memberGroups.size(); i++) {
            GroupMember subGroup = (GroupMember) gc.m_memberGroups.elementAt(i);
            GroupClass subClass = (GroupClass) m_groups.get(subGroup.m_MemberId);
            if (isUserInGroup(user,subClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes a user through the stored procedure, passing the id, the user member type and an
     * empty third argument. What the procedure removes is defined in the database. The statement
     * is closed on both the success and the failure path.
     */
    private boolean deleteUserDb(Connection con, String userid) {
        CallableStatement s = null;

        try {
            s = con.prepareCall("{call " + m_prefix + "sp_asysAdminDelUser (?,?,?)}");
            s.setString(1,userid);
            s.setInt(2,asysUsersGroups.USERMEMBER);       // 1 is USERMEMBER  - stored procedure
            s.setString(3,"");
            s.executeUpdate();

            s.close();
        }
        catch(SQLException se) {
            m_lastError = ("JDBC error :: " + se.getMessage());
            if (s != null) {
                try {
                    s.close();
                }
                catch(SQLException e) {}
            }
            return false;
        }

        return true;
    }
    
    /**
     * With a non-empty tblname, the user's rows in that registered attribute table are deleted
     * first, and the procedure runs only if that delete succeeds. With a null or empty name, only
     * the procedure runs.
     */
    private boolean deleteUserDb(Connection con, String userid, String tblname) {
        if (tblname != null && !tblname.equals("") && !isAttrTable(con, tblname)) return false;
    	
    	if(tblname != null && !tblname.equals("")) {
	    	
            Statement s = null; 
            
	    	try{
	            asysSqlUtils su = new asysSqlUtils("delete from " + tblname + 
	            		" where UserId=%s");
	
	            su.setParms(userid);
	
	            String sql = su.buildSql(m_isUnicode, m_dbType);
	
	            s = con.createStatement();
	            s.executeUpdate(sql);
	            s.close();
	        }
	        catch (SQLException se) {
	            m_lastError = ("JDBC error :: " + se.getMessage());
	            if (s != null) {
	                try {
	                    s.close();
	                }
	                catch(SQLException e) {}
	            }
	            return false;
	        }    		    		
    	}
	    return deleteUserDb(con, userid);
    }

    /**
     * Inserts a membership row by position as role id, member id, member type. The argument order
     * must therefore match the column order of asysRoleMember.
     */
    private boolean addUserGroupDb(Connection con, String userid, String groupid) {
        try {
            asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix +
                                               "asysRoleMember values(%s,%s,%d)");

            su.setParms(groupid,userid,Integer.toString(asysUsersGroups.USERMEMBER));

            String sql = su.buildSql(m_isUnicode, m_dbType);

            Statement s = con.createStatement();
            s.executeUpdate(sql);
            s.close();
        }
        catch (SQLException se) {
            m_lastError = ("JDBC error :: " + se.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Removes only the row that records the user as a direct member. Memberships reached through
     * other roles are untouched.
     */
    private boolean deleteUserGroupDb(Connection con, String userid, String groupid) {
        try {
            asysSqlUtils su = new asysSqlUtils
                ("delete from " + m_prefix + 
                 "asysRoleMember where RoleId=%s and MemberId=%s and MemberType=%d");

            su.setParms(groupid,userid,
                        Integer.toString(asysUsersGroups.USERMEMBER));

            String sql = su.buildSql(m_isUnicode, m_dbType);

            Statement s = con.createStatement();
            s.executeUpdate(sql);
            s.close();
        }
        catch (SQLException se) {
            m_lastError = ("JDBC error :: " + se.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Deletes a group through its stored procedure, passing the role member type. The caller
     * updates the cache.
     */
    private boolean deleteGroupDb(Connection con, String groupid) {
        CallableStatement s = null;
        try {
            s = con.prepareCall("{call " + m_prefix + "sp_asysAdminDelGroup (?,?)}");
            s.setString(1,groupid);
            s.setInt(2,asysUsersGroups.ROLEMEMBER);
            s.executeUpdate();

            s.close();
        }
        catch(SQLException se) {
            m_lastError = ("JDBC error :: " + se.getMessage());
            if (s != null) {
                try {
                    s.close();
                }
                catch(SQLException e) {}
            }
            return false;
        }
        return true;
    }

    /**
     * Group counterpart of the tblname user delete: the attribute rows keyed by RoleId are deleted
     * first, then the procedure runs.
     */
    private boolean deleteGroupDb(Connection con, String groupid, String tblname) {
        if (tblname != null && !tblname.equals("") && !isAttrTable(con, tblname)) return false;
    	if(tblname != null && !tblname.equals("")) {
	    	
            Statement s = null; 
            
	    	try{
	            asysSqlUtils su = new asysSqlUtils("delete from " + tblname + 
	            		" where RoleId=%s");
	
	            su.setParms(groupid);
	
	            String sql = su.buildSql(m_isUnicode, m_dbType);
	
	            s = con.createStatement();
	            s.executeUpdate(sql);
	            s.close();
	        }
	        catch (SQLException se) {
	            m_lastError = ("JDBC error :: " + se.getMessage());
	            if (s != null) {
	                try {
	                    s.close();
	                }
	                catch(SQLException e) {}
	            }
	            return false;
	        }    		    		
    	}
	    return deleteGroupDb(con, groupid);
	}

	/**
	 * Resets users, groups and memberships so the next call reloads them. Attribute definitions
	 * and field types stay loaded.
	 */
	public synchronized void clear() {
        m_usersCached = false;
        m_users.clear();
        m_userVector.clear();

        m_groupsCached = false;
        m_groups.clear();
        m_groupVector.clear();
        m_haveMembers = false;
    }

    /**
     * Fills res with one row per cached user in vector order, loading the users first if needed.
     */
    public synchronized int userResults(Object con, asysParmResult res) {
        if (!m_usersCached) {
            if (con == null)
                return asysUsersGroups.NEEDCON;
            if (!readUsers(con))
                return asysUsersGroups.DBERROR;
        }

        res.getColumnList().setValues("USERID","DESCR","PRIORITY","PWLASTCHANGE","ADMINSCLASS");
        res.getColumnClass().setValues("","","","","");

        // hh is the 12-hour clock with no AM/PM marker, so 14:05:09 and 02:05:09 both print as
        // 02:05:09. One formatter serves all rows of this call.
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd 'at' hh:mm:ss");

        for (int i=0; i<m_userVector.size(); i++) {
            UserClass uc = (UserClass) m_userVector.elementAt(i);
            uc.addResRow(res,formatter);
        }

        return asysUsersGroups.OK;
    }

    /**
     * Lists the plain attributes of one user. NEEDCON is returned only when nothing is cached and
     * no connection is given; DBERROR is also returned when the user is not found.
     */
    public synchronized int userAttrsResults(Object con, String userid, asysParmResult res) {
        if (!m_usersCached && (con == null) ) {
            return asysUsersGroups.NEEDCON;
        }

        UserClass uc = null;
        StringBuffer err = new StringBuffer();
        if (userRecord(con,userid,err)) {
            uc = (UserClass) m_users.get(userid);
        }
        else {
            return asysUsersGroups.DBERROR;
        }

        res.getColumnList().setValues("USERID","ATTR","ATTRVAL");
        res.getColumnClass().setValues("","","");

        uc.addAttrsToRes(res);

        return asysUsersGroups.OK;
    }

    /**
     * Always needs a connection, because the user and its extended attributes are re-read on every
     * call.
     */
    public synchronized int userAttrsResults(Object con, String userid, String tblname, asysParmResult res) {
        if (con == null) {
            return asysUsersGroups.NEEDCON;
        }

        UserClass uc = null;
        StringBuffer err = new StringBuffer();
        if (userRecord(con,userid,tblname,err)) {
            uc = (UserClass) m_users.get(userid);
        }
        else {
            return asysUsersGroups.DBERROR;
        }

        res.getColumnList().setValues("USERID","ATTR","ATTRVAL");
        res.getColumnClass().setValues("","","");

        uc.addExtAttrsToRes(res);

        return asysUsersGroups.OK;
    }

    /**
     * Group counterpart of the tblname attribute listing; the group is re-read from the database
     * on every call.
     */
    public synchronized int groupAttrsResults(Object con, String groupid, String tblname, asysParmResult res) {
        if (con == null) {
            return asysUsersGroups.NEEDCON;
        }

        GroupClass gc = null;
        StringBuffer err = new StringBuffer();
        if (groupRecord(con,groupid,tblname,err)) {
            gc = (GroupClass) m_groups.get(groupid);
        }
        else {
            return asysUsersGroups.DBERROR;
        }

        res.getColumnList().setValues("ROLEID","ATTR","ATTRVAL");
        res.getColumnClass().setValues("","","");

        gc.addExtAttrsToRes(res);

        return asysUsersGroups.OK;
    }

    /**
     * Appends the attribute value, or def when the user has no such attribute, to val. val is
     * appended to rather than replaced, so pass an empty buffer. An unknown user gives DBERROR and
     * leaves val unchanged.
     */
    public synchronized int userAttr(Object con,String userid,String attr,String def,
                                     StringBuffer val) {
        if (!m_usersCached && (con == null) ) {
            return asysUsersGroups.NEEDCON;
        }

        UserClass uc = null;
        StringBuffer err = new StringBuffer();
        if (userRecord(con,userid,err)) {
            uc = (UserClass) m_users.get(userid);
        }
        else {
            return asysUsersGroups.DBERROR;
        }

        String ret = uc.getAttr(attr);

        if (ret != null)
            val.append(ret);
        else
            val.append(def);

        return asysUsersGroups.OK;
    }

    /**
     * Returns true when the user is cached, loading the cache first if needed. With no cache and a
     * null connection, it returns false without writing to err.
     */
    public synchronized boolean userRecord(Object con, String id, StringBuffer err) {
        if(!m_usersCached) {
            if(con == null) {
                return false;
            }
            if (!readUsers(con)) {
                err.append(m_lastError);
                return false;
            }
        }
        boolean ret = m_users.containsKey(id);
        if(!ret) err.append("User not found");

        return ret;
    }
    
    /**
     * Re-reads the user row and its tblname attributes on every call, which refreshes the cached
     * data for that user. A null connection returns false without an error text.
     */
    public synchronized boolean userRecord(Object con, String id, String tblname, StringBuffer err) {
        if(con == null) {
            return false;
        }
        if (!readUsers(con, id, tblname)) {
            err.append(m_lastError);
            return false;
        }
        
        boolean ret = m_users.containsKey(id);
        if(!ret) err.append("User not found");

        return ret;
    }
    
    /**
     * Group counterpart of the tblname user lookup: it re-reads the group and its tblname
     * attributes on every call.
     */
    public synchronized boolean groupRecord(Object con, String id, String tblname, StringBuffer err) {
        if(con == null) {
            return false;
        }
        if (!readGroups(con, id, tblname)) {
            err.append(m_lastError);
            return false;
        }
        
        boolean ret = m_groups.containsKey(id);
        if(!ret) err.append("User not found");

        return ret;
    }
    
    /**
     * Loads attribute table definitions once. For each definition row, its field records are read
     * and stored, and the definition is keyed by InstName. The flag is set before field types
     * load, and the return value reflects only the definitions. A field-type failure appears only
     * in err, and a field-record failure only leaves m_lastError set.
     */
    public synchronized boolean getAttrInfo(Object con, StringBuffer err) {
        if(m_attrInfoChecked) return true;
        if(con == null) return false;
        
        Connection dbcon = (Connection) con;

        try {
	        Statement s = dbcon.createStatement();
	        ResultSet rs = s.executeQuery("select * from " + m_prefix +
	                                      "asysAttrDefs");
	        while (rs.next()) {
	            AttrDefClass adc = new AttrDefClass();
	            adc.readDef(rs);
	            
	            getAttrDefRecs(con, adc);
	            
	            m_attrInfo.put(adc.m_instName, adc);
	        }
	        rs.close();
	        s.close();
	        
	        m_attrInfoChecked = true;

            getAttrFieldType(con, err);
	        
	        return true;
        }
        catch (SQLException se) {
            m_lastError = ("JDBC error :: " + se.getMessage());
            System.out.println(m_lastError);
            err.append(m_lastError);
            return false;
        }
        
	}
    
    /**
     * Reads the field records of one definition in ColOrder and stores them in its map keyed by
     * ColName. A later record with the same ColName replaces the earlier one.
     */
    private boolean getAttrDefRecs(Object con, AttrDefClass adc) {

        Connection dbcon = (Connection) con;

        try {
	        Statement s = dbcon.createStatement();
	        ResultSet rs = s.executeQuery("select * from " + m_prefix +
	                                      "asysAttrDefFields" + 
	                                      " where InstName='" + adc.m_instName + "'" +
	                                      " order by ColOrder");
	        
	        while (rs.next()) {
	            AttrDefRecClass adrc = new AttrDefRecClass();
	            adrc.readDefRecs(rs);
	            
	            adc.putRecs(adrc);
	        }
	        rs.close();
	        s.close();

	        return true;
        }
        catch (SQLException se) {
            m_lastError = ("JDBC error :: " + se.getMessage());
            return false;
        }
    }
    
    /**
     * Loads the field type table once, keyed by ColType. Each type's sqlType code later chooses
     * how values are written and read.
     */
    private boolean getAttrFieldType(Object con, StringBuffer err) {
        if(m_attrColTypeChecked) return true;

        Connection dbcon = (Connection) con;

        try {
	        Statement s = dbcon.createStatement();
	        ResultSet rs = s.executeQuery("select * from " + m_prefix +
	                                      "asysAttrFieldType");
	        while (rs.next()) {
	            AttrFieldType aft = new AttrFieldType();
	            aft.readFieldType(rs);
	            m_attrColType.put(aft.m_colType, aft);
	        }
	        rs.close();
	        s.close();
	        
	        m_attrColTypeChecked = true;
	        
	        return true;
        }
        catch (SQLException se) {
            m_lastError = ("JDBC error :: " + se.getMessage());
            err.append(m_lastError);
            return false;
        }        
    }

    /**
     * Returns the user's AdminSClass. It returns an empty string when a load is needed but there
     * is no connection, when the load fails, or when the user is unknown; only the last two cases
     * write to err.
     */
    public synchronized String getUserAdminSClass(Object con, String id, StringBuffer err) {
        if (!m_usersCached)
        {
            if (con == null)
                return "";
            if (!readUsers(con))
            {
                err.append(m_lastError);
                return "";
            }
        }

        UserClass uc = (UserClass) m_users.get(id);

        if (uc != null)
        return uc.m_AdminSClass;

        err.append("User "+ id + " not found.");
        return "";
    }

    /**
     * Adds one row per cached group in vector order, loading the groups first if needed.
     */
    public synchronized int groupResults(Object con, asysParmResult res) {
        if (!m_groupsCached) {
            if (con == null)
                return asysUsersGroups.NEEDCON;
            if (!readGroups(con))
                return asysUsersGroups.DBERROR;
        }

        res.getColumnList().setValues("ROLEID","DESCR","ADMINSCLASS");
        res.getColumnClass().setValues("","","");

        for (int i=0; i<m_groupVector.size(); i++) {
            GroupClass gc = (GroupClass) m_groupVector.elementAt(i);
            gc.addResRow(res);
        }

        return asysUsersGroups.OK;
    }

    /**
     * Adds rows only for the ids in grps that are cached, in the order of grps. Unknown ids are
     * skipped, and a repeated id yields a repeated row.
     */
    public synchronized int groupResults(Object con, Vector grps, asysParmResult res) {
        if (!m_groupsCached) {
            if (con == null)
                return asysUsersGroups.NEEDCON;
            if (!readGroups(con))
                return asysUsersGroups.DBERROR;
        }

        res.getColumnList().setValues("ROLEID","DESCR","ADMINSCLASS");
        res.getColumnClass().setValues("","","");

        for (int i=0; i<grps.size(); i++) {
            String groupid = (String) grps.elementAt(i);
            GroupClass gc = (GroupClass) m_groups.get(groupid);
            if (gc != null) {
                gc.addResRow(res);
            }
        }

        return asysUsersGroups.OK;
    }

    /**
     * Group counterpart of getUserAdminSClass. For an unknown group, the error text also goes to
     * m_lastError.
     */
    public synchronized String getGroupAdminSClass(Object con, String id, StringBuffer err) {
        if (!m_groupsCached) {
            if (con == null)
                return "";
            if (!readGroups(con)) {
                err.append(m_lastError);
                return "";
            }
        }

        GroupClass gc = (GroupClass) m_groups.get(id);

        if (gc != null)
        return gc.m_AdminSClass;

        err.append("Group "+ id + " not found.");
        m_lastError = err.toString();
        return "";
    }

    /**
     * Copies the sorted list of groups the user belongs to, directly or through nesting, into
     * groups. Users must load before groups and memberships, because membership resolution fills
     * lists only for cached users. An unknown user returns OK with nothing added, and groups is
     * appended to, not cleared.
     */
    public synchronized 
        int groupMembers(Object con, String user, Vector groups) {            

        if (!m_usersCached) {
            if (con == null)
                return asysUsersGroups.NEEDCON;
            if (!readUsers(con))
                return asysUsersGroups.DBERROR;
        }
        if (!m_groupsCached) {
        	
        	long start = System.currentTimeMillis();
            if (con == null)
                return asysUsersGroups.NEEDCON;
            if (!readGroups(con))
                return asysUsersGroups.DBERROR;
            long end = System.currentTimeMillis();
            System.out.println("m_groupsCached  + m_haveMembers: "+ (end-start)+"ms");
        }
        // m_haveMembers is set only when the join path ran with users loaded or the per-group path
        // completed. Otherwise memberships are read again group by group.
        if (!m_haveMembers) {
        	long start = System.currentTimeMillis();
            if (con == null)
                return asysUsersGroups.NEEDCON;
            if (!readGroupMembers(con))
                return asysUsersGroups.DBERROR;
            long end = System.currentTimeMillis();
            System.out.println("m_haveMembers : "+ (end-start)+"ms");
        }

        UserClass uc = (UserClass) m_users.get(user);
        if (uc != null) {
            uc.copyGroups(groups);
        }

        return asysUsersGroups.OK;
    }

    /**
     * Adds rows for each group of the user in case-insensitive RoleId order. On NEEDCON or
     * DBERROR, res is left untouched.
     */
    public synchronized int groupMemberResults(Object con, asysParmResult res, String user) {

        Vector groups = new Vector();

        int ret = groupMembers(con,user,groups);

        if (ret == asysUsersGroups.OK) {
            res.getColumnList().setValues("ROLEID","DESCR","ADMINSCLASS");
            res.getColumnClass().setValues("","","");

            for (int i=0; i<groups.size(); i++) {
                GroupClass gc = (GroupClass) m_groups.get(groups.elementAt(i));
                gc.addResRow(res);
            }
        }

        return ret;
    }

    /**
     * Lists the direct user members of a group, sorted case-insensitively by id. Users reached
     * only through nested groups are not included. An unknown group yields only the column headers
     * and still returns OK.
     */
    public synchronized int userMemberResults(Object con, asysParmResult res, String groupid) {
        if (!m_usersCached) {
            if (con == null)
                return asysUsersGroups.NEEDCON;
            if (!readUsers(con))
                return asysUsersGroups.DBERROR;
        }
        if (!m_groupsCached) {
            if (con == null)
                return asysUsersGroups.NEEDCON;
            if (!readGroups(con))
                return asysUsersGroups.DBERROR;
        }
        if (!m_haveMembers) {
            if (con == null)
                return asysUsersGroups.NEEDCON;
            if (!readGroupMembers(con))
                return asysUsersGroups.DBERROR;
        }

        GroupClass gc = (GroupClass) m_groups.get(groupid);

        res.getColumnList().setValues("USERID","DESCR","PRIORITY","PWLASTCHANGE","ADMINSCLASS");
        res.getColumnClass().setValues("","","","","");

        if (gc != null) {
            SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd 'at' hh:mm:ss");
            Vector users = gc.getUsers();
            for (int i=0; i<users.size(); i++) {
                String userid = (String) users.elementAt(i);
                UserClass uc = (UserClass) m_users.get(userid);
                uc.addResRow(res,formatter);
            }
        }

        return asysUsersGroups.OK;
    }

    /**
     * Builds the same member list as userMemberResults, but appends plain user ids to retUsers.
     */
    public synchronized int userMemberVector(Object con, Vector retUsers, String groupid) {
        if (!m_usersCached) {
            if (con == null)
                return asysUsersGroups.NEEDCON;
            if (!readUsers(con))
                return asysUsersGroups.DBERROR;
        }
        if (!m_groupsCached) {
            if (con == null)
                return asysUsersGroups.NEEDCON;
            if (!readGroups(con))
                return asysUsersGroups.DBERROR;
        }
        if (!m_haveMembers) {
            if (con == null)
                return asysUsersGroups.NEEDCON;
            if (!readGroupMembers(con))
                return asysUsersGroups.DBERROR;
        }

        GroupClass gc = (GroupClass) m_groups.get(groupid);

        if (gc != null) {
            Vector users = gc.getUsers();
            for (int i=0; i<users.size(); i++) {
                String userid = (String) users.elementAt(i);
                retUsers.addElement(userid);
            }
        }

        return asysUsersGroups.OK;
    }

    /**
     * Inserts the user in the database. Only when the user cache is loaded does it then add the
     * user to the map and insert it into the vector in case-insensitive order. For example, with
     * cached ids alice and carol, adding Bob stops at carol, the first id that compares greater,
     * and lands between them. When the cache is not loaded, nothing is stored in memory.
     */
    public synchronized int addUser(Object con, String userid, String descr, int pri, String sclass) {
        if (con == null)
            return asysUsersGroups.NEEDCON;

        UserClass uc = new UserClass();
        if (uc.addDb((Connection) con,userid,descr,pri,sclass)) {
            if (m_usersCached) {
                m_users.put(uc.m_UserId,uc);

                boolean inserted = false;

                for (int i=0; i<m_userVector.size(); i++) {
                    UserClass tst = (UserClass) m_userVector.elementAt(i);
                    int compare = tst.m_UserId.compareToIgnoreCase(uc.m_UserId);
                    if (compare > 0) {
                        m_userVector.insertElementAt(uc,i);
                        inserted = true;
                        break;
                    }
                }

                if (!inserted)
                m_userVector.addElement(uc);
                   }
        }
        else {
            return asysUsersGroups.DBERROR;
        }

        return asysUsersGroups.OK;
    }
    
    /**
     * Sets one plain attribute after making sure the user is cached. The user's method inserts or
     * updates depending on whether the attribute is already known.
     */
    public synchronized int addUserAttr(Object con, String userid, 
    		String attr, String value) {
    	if(con == null) {
            return asysUsersGroups.NEEDCON;
    	}
    	
        UserClass uc = null;
        StringBuffer err = new StringBuffer();
        boolean ret = userRecord(con,userid,err);
        if(ret) {
            uc = (UserClass) m_users.get(userid);

	        if (uc.addAttrDb((Connection) con,userid,attr,value)) {
	            return asysUsersGroups.OK;
	        }
	        else {
	            return asysUsersGroups.DBERROR;
	        }
        }
        
        return asysUsersGroups.DBERROR;
    }

    /**
     * Inserts one row into an extended attribute table for the user and commits it. The record
     * maps column names to string values.
     */
    public synchronized int addUserAttrImmediate(Object con, String userid, 
    		String tblName, Hashtable record) {
    	if(con == null) {
            return asysUsersGroups.NEEDCON;
    	}
    	
        UserClass uc = null;
        StringBuffer err = new StringBuffer();
        boolean ret = userRecord(con,userid,err);
        if(ret) {
            uc = (UserClass) m_users.get(userid);

	        if (uc.addAttrDbImmediate((Connection) con, userid, tblName, record)) {
	            return asysUsersGroups.OK;
	        }
	        else {
	            return asysUsersGroups.DBERROR;
	        }
        }
        
        return asysUsersGroups.DBERROR;
    }
    
    /**
     * Validates and refreshes the group through groupRecord, which also confirms that tblName is a
     * registered attribute table, then inserts and commits the row.
     */
    public synchronized int addGroupAttrImmediate(Object con, String roleId, 
    		String tblName, Hashtable record) {
    	if(con == null) {
            return asysUsersGroups.NEEDCON;
    	}
    	
        GroupClass gc = null;
        StringBuffer err = new StringBuffer();
        boolean ret = groupRecord(con,roleId,tblName,err);
        if(ret) {
            gc = (GroupClass) m_groups.get(roleId);

	        if (gc.addAttrDbImmediate((Connection) con, roleId, tblName, record)) {
	            return asysUsersGroups.OK;
	        }
	        else {
	            return asysUsersGroups.DBERROR;
	        }
        }
        
        return asysUsersGroups.DBERROR;
    }
    
    /**
     * Like addUserAttr, but the user's method commits the connection right after the statement.
     */
    public synchronized int addUserAttrImmediate(Object con, String userid, 
    		String attr, String value) {
    	if(con == null) {
            return asysUsersGroups.NEEDCON;
    	}
    	
        UserClass uc = null;
        StringBuffer err = new StringBuffer();
        boolean ret = userRecord(con,userid,err);
        if(ret) {
            uc = (UserClass) m_users.get(userid);

	        if (uc.addAttrDbImmediate((Connection) con,userid,attr,value)) {
	            return asysUsersGroups.OK;
	        }
	        else {
	            return asysUsersGroups.DBERROR;
	        }
        }
        
        return asysUsersGroups.DBERROR;
    }
    
    /**
     * A connection is required even when users are cached, since the update always goes to the
     * database. The cached object changes only after the statement succeeds.
     */
    public synchronized int updateUser(Object con, String userid, String descr, int pri, String sclass,
                                       boolean pswdChanged) {
        if (con == null)
            return asysUsersGroups.NEEDCON;

        if (!m_usersCached) {
            if (!readUsers(con))
                return asysUsersGroups.DBERROR;
        }

        UserClass uc = (UserClass) m_users.get(userid);

        if (uc == null) {
            m_lastError = "User "+userid+" not found.";
            return asysUsersGroups.DBERROR;
        }

        if (!uc.updateDb((Connection) con,userid,descr,pri,sclass,pswdChanged)) {
            return asysUsersGroups.DBERROR;
        }

        return asysUsersGroups.OK;
    }

    /**
     * After the database delete succeeds, the user is dropped from the map, from the vector and
     * from each cached group's direct member set.
     */
    public synchronized int deleteUser(Object con, String userid) {
        if (con == null)
            return asysUsersGroups.NEEDCON;

        if (deleteUserDb((Connection) con,userid)) {
            m_users.remove(userid);
            for (int i=0; i<m_userVector.size(); i++) {
                UserClass uc = (UserClass) m_userVector.elementAt(i);
                // Exact, case-sensitive match on the id.
                if (uc.m_UserId.equals(userid)) {
                    m_userVector.removeElementAt(i);
                    break;
                }
            }

            for (int i=0; i<m_groupVector.size(); i++) {
                GroupClass gc = (GroupClass) m_groupVector.elementAt(i);
                gc.removeUser(userid);
            }
        }
        else {
            return asysUsersGroups.DBERROR;
        }

        return asysUsersGroups.OK;
    }
    
    /**
     * Same cache cleanup, after the variant that first clears the user's rows in tblname.
     */
    public synchronized int deleteUser(Object con, String userid, String tblname) {
        if (con == null)
            return asysUsersGroups.NEEDCON;

        if (deleteUserDb((Connection) con, userid, tblname)) {
            m_users.remove(userid);
            for (int i=0; i<m_userVector.size(); i++) {
                UserClass uc = (UserClass) m_userVector.elementAt(i);
                if (uc.m_UserId.equals(userid)) {
                    m_userVector.removeElementAt(i);
                    break;
                }
            }

            for (int i=0; i<m_groupVector.size(); i++) {
                GroupClass gc = (GroupClass) m_groupVector.elementAt(i);
                gc.removeUser(userid);
            }
        }
        else {
            return asysUsersGroups.DBERROR;
        }

        return asysUsersGroups.OK;
    }
    
    /**
     * Deletes one plain attribute. The cached map loses the entry after any successful statement,
     * even when no row was deleted.
     */
    public synchronized int deleteUserAttr(Object con, String userid, String attr) {
    	if(con == null) {
            return asysUsersGroups.NEEDCON;
    	}
    	
        UserClass uc = null;
        StringBuffer err = new StringBuffer();
        boolean ret = userRecord(con,userid,err);
        if(ret) {
            uc = (UserClass) m_users.get(userid);

	        if (uc.delAttrDb((Connection) con,userid,attr)) {
	            return asysUsersGroups.OK;
	        }
	        else {
	            return asysUsersGroups.DBERROR;
	        }
        }
        
        return asysUsersGroups.DBERROR;
    }

    /**
     * Deletes all of the user's rows in tblname and empties the cached extended attribute list.
     */
    public synchronized int deleteUserExtAttr(Object con, String userid, String tblname) {
    	if(con == null) {
            return asysUsersGroups.NEEDCON;
    	}
    	
        UserClass uc = null;
        StringBuffer err = new StringBuffer();
        boolean ret = userRecord(con,userid,err);
        if(ret) {
            uc = (UserClass) m_users.get(userid);

	        if (uc.delExtAttrDb((Connection) con,userid,tblname)) {
	            return asysUsersGroups.OK;
	        }
	        else {
	            return asysUsersGroups.DBERROR;
	        }
        }
        
        return asysUsersGroups.DBERROR;
    }

    
    /**
     * Group counterpart of addUser. It keeps m_groupVector in case-insensitive RoleId order and
     * updates memory only when groups are cached.
     */
    public synchronized int addGroup(Object con, String groupid, String descr, String sclass) {
        if (con == null)
            return asysUsersGroups.NEEDCON;

        GroupClass gc = new GroupClass();
        if (gc.addDb((Connection) con,groupid,descr,sclass)) {
            if (m_groupsCached) {
                m_groups.put(gc.m_RoleId,gc);

                boolean inserted = false;

                for (int i=0; i<m_groupVector.size(); i++) {
                    GroupClass tst = (GroupClass) m_groupVector.elementAt(i);

                    int compare = tst.m_RoleId.compareToIgnoreCase(gc.m_RoleId);
                    if (compare > 0) {
                        m_groupVector.insertElementAt(gc,i);
                        inserted = true;
                        break;
                    }
                }

                if (!inserted)
                m_groupVector.addElement(gc);
                   }
        }
        else {
            return asysUsersGroups.DBERROR;
        }

        return asysUsersGroups.OK;
    }

    /**
     * Group counterpart of updateUser: a connection is always needed, the cache is loaded if
     * empty, and an unknown id is reported in m_lastError.
     */
    public synchronized int updateGroup(Object con, String roleid, String descr, String sclass) {
        if (con == null)
            return asysUsersGroups.NEEDCON;

        if (!m_groupsCached) {
            if (!readGroups(con))
                return asysUsersGroups.DBERROR;
        }

        GroupClass gc = (GroupClass) m_groups.get(roleid);

        if (gc == null) {
            m_lastError = "Group "+roleid+" not found.";
            return asysUsersGroups.DBERROR;
        }

        if (!gc.updateDb((Connection) con,roleid,descr,sclass)) {
            return asysUsersGroups.DBERROR;
        }

        return asysUsersGroups.OK;
    }

    /**
     * After the database delete succeeds, the group is dropped from the map, from the vector and
     * from every cached user's group list.
     */
    public synchronized int deleteGroup(Object con, String groupid) {
        if (con == null)
            return asysUsersGroups.NEEDCON;

        if (deleteGroupDb((Connection) con,groupid)) {
            m_groups.remove(groupid);
            for (int i=0; i<m_groupVector.size(); i++) {
                GroupClass gc = (GroupClass) m_groupVector.elementAt(i);
                if (gc.m_RoleId.equals(groupid)) {
                    m_groupVector.removeElementAt(i);
                    break;
                }
            }

            for (int i=0; i<m_userVector.size(); i++) {
                UserClass uc = (UserClass) m_userVector.elementAt(i);
                uc.removeGroup(groupid);
            }
        }
        else {
            return asysUsersGroups.DBERROR;
        }

        return asysUsersGroups.OK;
    }
    
    /**
     * Same cache cleanup, after the variant that first clears the group's rows in tblname.
     */
    public synchronized int deleteGroup(Object con, String groupid, String tblname) {
        if (con == null)
            return asysUsersGroups.NEEDCON;

        if (deleteGroupDb((Connection) con, groupid, tblname)) {
            m_groups.remove(groupid);
            for (int i=0; i<m_groupVector.size(); i++) {
                GroupClass gc = (GroupClass) m_groupVector.elementAt(i);
                if (gc.m_RoleId.equals(groupid)) {
                    m_groupVector.removeElementAt(i);
                    break;
                }
            }

            for (int i=0; i<m_userVector.size(); i++) {
                UserClass uc = (UserClass) m_userVector.elementAt(i);
                uc.removeGroup(groupid);
            }
        }
        else {
            return asysUsersGroups.DBERROR;
        }

        return asysUsersGroups.OK;
    }
    
    /**
     * Refreshes the group through groupRecord, then deletes its rows in tblname.
     */
    public synchronized int deleteGroupExtAttr(Object con, String groupid, String tblname) {
    	if(con == null) {
            return asysUsersGroups.NEEDCON;
    	}
    	
        GroupClass gc = null;
        StringBuffer err = new StringBuffer();
        boolean ret = groupRecord(con,groupid,tblname,err);
        if(ret) {
            gc = (GroupClass) m_groups.get(groupid);

	        if (gc.delExtAttrDb((Connection) con,groupid,tblname)) {
	            return asysUsersGroups.OK;
	        }
	        else {
	            return asysUsersGroups.DBERROR;
	        }
        }
        
        return asysUsersGroups.DBERROR;
    }
    
    /**
     * Writes to the database first. The cache is updated only on success, and only for the sides
     * that are loaded. Both sides ignore duplicates: the user's list compares ids exactly, and the
     * group's member set compares keys.
     */
    public synchronized int addUserToGroup(Object con, String userid, String groupid) {
        if (con == null)
            return asysUsersGroups.NEEDCON;

        if (addUserGroupDb((Connection) con,userid,groupid)) {
            UserClass uc = (UserClass) m_users.get(userid);
            if (uc != null) {
                uc.addGroup(groupid);
            }
            GroupClass gc = (GroupClass) m_groups.get(groupid);
            if (gc != null) {
                gc.addUser(userid);
            }
        }
        else {
            return asysUsersGroups.DBERROR;
        }

        return asysUsersGroups.OK;
    }

    /**
     * Removes the direct membership in the database and then from both cached sides. The user's
     * list loses groupid outright.
     */
    public synchronized int deleteUserFromGroup(Object con, String userid, String groupid) {
        if (con == null)
            return asysUsersGroups.NEEDCON;

        if (deleteUserGroupDb((Connection) con,userid,groupid)) {
            UserClass uc = (UserClass) m_users.get(userid);
            if (uc != null) {
                uc.removeGroup(groupid);
            }

            GroupClass gc = (GroupClass) m_groups.get(groupid);
            if (gc != null) {
                gc.removeUser(userid);
            }
        }
        else {
            return asysUsersGroups.DBERROR;
        }

        return asysUsersGroups.OK;
    }

	/**
	 * Definition of one extended attribute table. InstName is the table name and its key in
	 * m_attrInfo, and the field records are keyed by ColName. As an inner class, it builds SQL
	 * with the outer prefix and options and reports failures in the outer m_lastError.
	 */
	public class AttrDefClass {
		public String m_instName = "";
		public int m_type = 0;
		public int m_status = 0;
		
		public Hashtable m_records = new Hashtable();
		
		public void readDef(ResultSet rs) throws SQLException {
			m_instName = rs.getString("InstName").trim();
			m_type = rs.getInt("Type");
			m_status = rs.getInt("Status");
		}
	
		public void putRecs(AttrDefRecClass adrc) throws SQLException {
			m_records.put(adrc.m_colName, adrc);
		}
	
        /**
         * The map entry is removed only when the database delete succeeds.
         */
        public void delRecs(Connection con, AttrDefRecClass adrc) throws SQLException {
			boolean ret = adrc.delDefRecs(con);
			if(ret)
				m_records.remove(adrc.m_colName);
		}
	
		public boolean addDef(Connection con) {
	        asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix +
	                "asysAttrDefs values (%s,%d,%d)");
	
	        su.setParms(m_instName,Integer.toString(m_type),Integer.toString(m_status));
	
	        String sql = su.buildSql(m_isUnicode, m_dbType);
	
	        try {
	            Statement s = con.createStatement();
	            s.executeUpdate(sql);
	            s.close();
	        }
	        catch (SQLException se) {
	            m_lastError = ("JDBC error :: " + se.getMessage());
	            return false;
	        }
	
	        return true;			
		}

		/**
		 * Deletes the field records before the definition row, and empties the record map between
		 * the two statements. If the second delete fails, the map is already empty.
		 */
		public boolean delDef(Connection con) {
	        asysSqlUtils su = new asysSqlUtils
	            ("delete from " + m_prefix + 
	             "asysAttrDefFields where InstName=%s");
	
	        su.setParms(m_instName);
	
	        String sql = su.buildSql(m_isUnicode, m_dbType);
	
	        try {
	            Statement s = con.createStatement();
	            int rowsAffected = s.executeUpdate(sql);
	            
	            m_records = new Hashtable();
	            
	            su = new asysSqlUtils
	            ("delete from " + m_prefix + 
	             "asysAttrDefs where InstName=%s");
		
		        su.setParms(m_instName);
		
		        sql = su.buildSql(m_isUnicode, m_dbType);

	            s = con.createStatement();
	            rowsAffected = s.executeUpdate(sql);
	            s.close();
	        }
	        catch (SQLException se) {
	            m_lastError = ("JDBC error :: " + se.getMessage());
	            return false;
	        }
	
	        return true;
		}
		
		/**
		 * Mode values for orderByColOrder. Any mode other than 0 sorts in descending order.
		 */
		public int SORT_ASC = 0;
		public int SORT_DESC = 1;
		
		/**
		 * Returns the field records sorted by ColOrder, or null when there are none. The orders
		 * are copied to an array and sorted by pairwise swaps, then each position is filled with
		 * the record carrying that order. For orders 3, 1, 2 in ascending mode, the array becomes
		 * 1, 2, 3 and the vector holds those records in that order. Each record appears exactly
		 * once only when the ColOrder values are distinct.
		 */
		public Vector orderByColOrder(int mode) {
			Vector ordered = null;
			
			if(m_records == null || m_records.size() < 1) return ordered;
			
			int rcCount = m_records.size();
			int temp[] = new int[rcCount];
			int cnt = 0;
			Enumeration e = m_records.elements();
			
			while (e.hasMoreElements()) {
				AttrDefRecClass adrc = (AttrDefRecClass) e.nextElement();
				temp[cnt++] = adrc.m_colOrder;
			}
			
			if(mode == 0) {
				for (int i = 0; i < temp.length; i++) {
		            for (int j=i+1; j < temp.length; j++) {
		            	int tmp = 0;
		                if (temp[i] > temp[j]) {                    
		                	tmp = temp[i];
		                	temp[i] = temp[j];
		                	temp[j] = tmp;
		                }
		            }
		        }
			}else{			// SORT_DESC
				for (int i = 0; i < temp.length; i++) {
		            for (int j=i+1; j < temp.length; j++) {
		            	int tmp = 0;
		                if (temp[i] < temp[j]) {                    
		                	tmp = temp[i];
		                	temp[i] = temp[j];
		                	temp[j] = tmp;
		                }
		            }
		        }				
			}
			
			ordered = new Vector(rcCount);
			
			for(int k = 0; k < rcCount; k++) {
				Enumeration recEnum = m_records.elements();
	            while (recEnum.hasMoreElements()) {
	                AttrDefRecClass adrc = (AttrDefRecClass) recEnum.nextElement();
	                if(adrc.m_colOrder == temp[k]) {
	                	// Positions 0 to k-1 are already filled, so with distinct orders add(k,
	                	// ...) appends at the end.
	                	ordered.add(k, adrc);
	                }
	            }				
			}
			
			return ordered;
		}
	}
	
	/**
	 * One column of an attribute table: its name, description, type key into m_attrColType, and
	 * the position used to order reads.
	 */
	public class AttrDefRecClass {
		public String m_instName = "";
		public String m_colName = "";
		public String m_descr = "";
		public String m_colType = "";
		public int m_colOrder = 0;
		
		public void readDefRecs(ResultSet rs) throws SQLException {
			 m_instName = rs.getString("InstName").trim();
			 m_colName = rs.getString("ColName").trim();
			 m_descr = rs.getString("Descr");
			 m_colType = rs.getString("ColType").trim();
			 m_colOrder = rs.getInt("ColOrder");
		}
		
		public boolean addDefRecs(Connection con) {
	        asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix +
	                "asysAttrDefFields values (%s,%s,%s,%s,%d)");
	
	        su.setParms(m_instName,m_colName,m_descr,m_colType,Integer.toString(m_colOrder));
	
	        String sql = su.buildSql(m_isUnicode, m_dbType);
	
	        try {
	            Statement s = con.createStatement();
	            s.executeUpdate(sql);
	            s.close();
	        }
	        catch (SQLException se) {
	            m_lastError = ("JDBC error :: " + se.getMessage());
	            return false;
	        }
	
	        return true;			
		}

		public boolean delDefRecs(Connection con) {
	        asysSqlUtils su = new asysSqlUtils
	            ("delete from " + m_prefix + 
	             "asysAttrDefFields where InstName=%s and ColName=%s");
	
	        su.setParms(m_instName, m_colName);
	
	        String sql = su.buildSql(m_isUnicode, m_dbType);
	
	        try {
	            Statement s = con.createStatement();
	            s.executeUpdate(sql);
	            s.close();
	        }
	        catch (SQLException se) {
	            m_lastError = ("JDBC error :: " + se.getMessage());
	            return false;
	        }
	
	        return true;			
		}
	}
	
	/**
	 * Field type row. m_sqlType picks the placeholder used when inserting (1 %s, 2 %a, 3 %d, 4 %t,
	 * 5 %f). It also picks the getter used when reading: getInt for 3, getFloat for 5, and
	 * getString for 1, 2 and 4.
	 */
	public class AttrFieldType {
		public String m_colType = "";
		public String m_descr = "";
		public int m_sqlType = 0;
		public int m_length = 0;
		
		public void readFieldType(ResultSet rs) throws SQLException {
			 m_colType = rs.getString("ColType").trim();
			 m_descr = rs.getString("Descr");
			 m_sqlType = rs.getInt("SqlType");
			 m_length = rs.getInt("EntryLength");
		}
		
		public boolean addFieldType(Connection con) {
	        asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix +
	                "asysAttrFieldType values (%s,%s,%d,%d)");
	
	        su.setParms(m_colType,m_descr,Integer.toString(m_sqlType),Integer.toString(m_length));
	
	        String sql = su.buildSql(m_isUnicode, m_dbType);
	
	        try {
	            Statement s = con.createStatement();
	            s.executeUpdate(sql);
	            s.close();
	        }
	        catch (SQLException se) {
	            m_lastError = ("JDBC error :: " + se.getMessage());
	            return false;
	        }
	
	        return true;			
		}

		public boolean delFieldType(Connection con) {
	        asysSqlUtils su = new asysSqlUtils
	            ("delete from " + m_prefix + 
	             "asysAttrFieldType where ColType=%s");
	
	        su.setParms(m_colType);
	
	        String sql = su.buildSql(m_isUnicode, m_dbType);
	
	        try {
	            Statement s = con.createStatement();
	            s.executeUpdate(sql);
	            s.close();
	        }
	        catch (SQLException se) {
	            m_lastError = ("JDBC error :: " + se.getMessage());
	            return false;
	        }
	
	        return true;			
		}
	}
	
    /**
     * Cached user. m_groups holds the sorted ids of groups reached directly or through nesting,
     * and m_userAttrs maps plain attribute names to values. m_extAttrs holds String triples of
     * column name, value and ColOrder from the last extended table read.
     */
    public class UserClass {
        public String  m_UserId = "";
        public String  m_Descr = "";
        public int     m_Priority = 0;
        public java.sql.Date   m_PwLastChange;
        public String  m_AdminSClass = "";

        public Vector     m_groups        = new Vector();
        public Hashtable  m_userAttrs     = new Hashtable();
 
        public Vector  m_extAttrs         = new Vector(); 

        /**
         * Inserts the user row by position. The in-memory fields are set only after the insert
         * succeeds, and PwLastChange is taken from the agent clock rather than read back from the
         * row.
         */
        public boolean addDb(Connection con, String id, String descr, int pri, String sclass) {
            asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix +
                                               "asysUser values (%s,%s,%d,%t,%s)");

            su.setParms(id,descr,Integer.toString(pri),"",sclass);

            String sql = su.buildSql(m_isUnicode, m_dbType);

            try {
                Statement s = con.createStatement();
                s.executeUpdate(sql);
                s.close();

                m_UserId = id;
                m_Descr = descr;
                m_Priority = pri;
                m_PwLastChange = new java.sql.Date((new java.util.Date(asysAgent.getCurrentTimeMillis())).getTime());
                m_AdminSClass = sclass;
            }
            catch (SQLException se) {
                m_lastError = ("JDBC error :: " + se.getMessage());
                return false;
            }
            return true;
        }
        
        /**
         * Chooses insert or update by whether the attribute is already in the cached map, which
         * relies on the user's attributes having been loaded with the cache. The map is updated
         * only when a row was affected.
         */
        public boolean addAttrDb(Connection con, String id, String attr, String value) {
            asysSqlUtils su = null;
            if(!m_userAttrs.containsKey(attr)) {	// 추가
                su = new asysSqlUtils("insert into " + m_prefix +
                                               "asysUserAttr values (%s,%s,%s)");

                su.setParms(id,attr,value);
            }else{									// 변경
            	su = new asysSqlUtils("update " + m_prefix + 
            			"asysUserAttr set AttrValue=%s where UserId=%s and AttrName=%s");
            	su.setParms(value,id,attr);
            }
            
            String sql = su.buildSql(m_isUnicode, m_dbType);

            try {
                Statement s = con.createStatement();
                int rowsAffected = s.executeUpdate(sql);
                s.close();
                
                if(rowsAffected > 0)
                	m_userAttrs.put(attr, value);
            }
            catch (SQLException se) {
                m_lastError = ("JDBC error :: " + se.getMessage());
                return false;
            }
            return true;
        }
        
        /**
         * Builds an insert whose column list and value list each start with the id column,
         * followed by the record's columns in the map's key order. Column names are bound to %d
         * placeholders, and values to the placeholder chosen by each field's sqlType. For a record
         * with Dept of type 1 and Age of type 3, the templates become %d,%d,%d and %s,%s,%d, and
         * the parameters are UserId, Dept, Age, the id, then the two values. Every key must be a
         * field of tblName with a known type, or nothing is written.
         */
        public boolean addAttrDbImmediate(Connection con, String id, String tblName, Hashtable record) {
            asysSqlUtils su = null;
        	
        	int colCount = record.size();
        	StringBuffer sCol = new StringBuffer();
        	StringBuffer sVal = new StringBuffer();
        	
        	// The leading pair is for the owning id column, so both lists have one more entry than
        	// the record.
        	sCol.append("%d,");
        	sVal.append("%s,");
        	
        	int colCnt = 0;
        	AttrDefClass adc = (AttrDefClass) m_attrInfo.get(tblName);
        	
        	if(adc == null) {
        		m_lastError = "JDBC error :: " +
                				"There is no user attribute table. (" + tblName + ")";
        		return false;
        	}
        	
        	Enumeration e = record.keys();
        	while (e.hasMoreElements()) {
            	colCnt++;
            	
            	String key = (String) e.nextElement();
                AttrDefRecClass adrc = (AttrDefRecClass) adc.m_records.get(key);
                
                if(adrc == null) {
                	m_lastError = "JDBC error :: " +
                					"There is no field. (" + key + ")";
                	return false;
                }
                
                AttrFieldType aft = (AttrFieldType) m_attrColType.get(adrc.m_colType);
                
                if(aft == null) {
                	m_lastError = "JDBC error :: " +
                					"There is no field type. (" + adrc.m_colType + ")";
                	return false;
                }
                
                if(aft.m_sqlType == 1) {
                	sVal.append("%s");
                }else if(aft.m_sqlType == 2) {
                	sVal.append("%a");
                }else if(aft.m_sqlType == 3) {
                	sVal.append("%d");
                }else if(aft.m_sqlType == 4) {
                	sVal.append("%t");
                }else if(aft.m_sqlType == 5) {
                	sVal.append("%f");
                }
                
            	sCol.append("%d");
            	
            	// colCnt counts keys, so a separator follows every column but the last.
            	if(colCnt < colCount) {
            		sCol.append(",");
            		sVal.append(",");
            	}
			}
        	
        	su = new asysSqlUtils
        		("insert into " + tblName + " (" + sCol.toString() + ") values (" +
        				sVal.toString() + ")");

            su.addParm("UserId");

            // Names and values are enumerated from the same unchanged map, so the n-th name lines
            // up with the n-th value.
            Enumeration keyEnum = record.keys();
            while (keyEnum.hasMoreElements()) {
                String key = (String) keyEnum.nextElement();
                su.addParm(key);
            }
            
            su.addParm(id);
            
            Enumeration valueEnum = record.keys();
            while (valueEnum.hasMoreElements()) {
                String key = (String) valueEnum.nextElement();
            	su.addParm((String) record.get(key));
            }

            String sql = su.buildSql(m_isUnicode, m_dbType);

            try {
                Statement s = con.createStatement();
                s.executeUpdate(sql);
                s.close();
                // Commits all pending work on the connection, this insert included, before
                // returning.
                con.commit();

            }
            catch (SQLException se) {
            	m_lastError = ("JDBC error :: " + se.getMessage());
                return false;
            }
            return true;
        }
        
        /**
         * Single-attribute variant that commits the connection's pending work right after the
         * statement, then updates the cached map when a row changed.
         */
        public boolean addAttrDbImmediate(Connection con, String id, String attr, String value) {
            asysSqlUtils su = null;
            if(!m_userAttrs.containsKey(attr)) {	// 추가
                su = new asysSqlUtils("insert into " + m_prefix +
                                               "asysUserAttr values (%s,%s,%s)");

                su.setParms(id,attr,value);
            }else{									// 변경
            	su = new asysSqlUtils("update " + m_prefix + 
            			"asysUserAttr set AttrValue=%s where UserId=%s and AttrName=%s");
            	su.setParms(value,id,attr);
            }

            String sql = su.buildSql(m_isUnicode, m_dbType);

            try {
                Statement s = con.createStatement();
                int rowsAffected = s.executeUpdate(sql);
                s.close();
                con.commit();
                
                if(rowsAffected > 0)
                	m_userAttrs.put(attr, value);
            }
            catch (SQLException se) {
                m_lastError = ("JDBC error :: " + se.getMessage());
                return false;
            }
            return true;
        }
        
        public boolean delAttrDb(Connection con, String id, String attr) {
            asysSqlUtils su = new asysSqlUtils
                ("delete from " + m_prefix + 
                 "asysUserAttr where UserId=%s and AttrName=%s");

            su.setParms(id,attr);

            String sql = su.buildSql(m_isUnicode, m_dbType);

            try {
                Statement s = con.createStatement();
                s.executeUpdate(sql);
                s.close();
                
                m_userAttrs.remove(attr);
            }
            catch (SQLException se) {
                m_lastError = ("JDBC error :: " + se.getMessage());
                return false;
            }
            return true;
		}
        
        /**
         * The registration check runs before any SQL executes; only the template is built earlier.
         */
        public boolean delExtAttrDb(Connection con, String id, String tblname) {
            asysSqlUtils su = new asysSqlUtils
                ("delete from " + tblname + 
                 " where UserId=%s");

            if (!isAttrTable(con, tblname)) return false;

            su.setParms(id);

            String sql = su.buildSql(m_isUnicode, m_dbType);

            try {
                Statement s = con.createStatement();
                s.executeUpdate(sql);
                s.close();
                
                m_extAttrs.removeAllElements();
            }
            catch (SQLException se) {
                m_lastError = ("JDBC error :: " + se.getMessage());
                return false;
            }
            return true;
        }
        
        /**
         * With pswdChanged, the statement also sets PwLastChange, and the cached date is taken
         * from the agent clock. Otherwise the stored date is left as it is.
         */
        public boolean updateDb(Connection con, String id, String descr, int pri, String sclass,
                                boolean pswdChanged) {
            String sql = "";

            if (pswdChanged) {
                asysSqlUtils su = new asysSqlUtils
                    ("update " + m_prefix +
                     "asysUser set Descr=%s, Priority=%d, AdminSClass=%s, PwLastChange=%t where UserId=%s");

                su.setParms(descr,Integer.toString(pri),sclass,"",id);
                sql = su.buildSql(m_isUnicode, m_dbType);
            }
            else {
                asysSqlUtils su = new asysSqlUtils
                    ("update " + m_prefix +
                     "asysUser set Descr=%s, Priority=%d, AdminSClass=%s where UserId=%s");

                su.setParms(descr,Integer.toString(pri),sclass,id);
                sql = su.buildSql(m_isUnicode, m_dbType);
            }

            try {
                Statement s = con.createStatement();
                s.executeUpdate(sql);
                s.close();

                m_Descr = descr;
                m_Priority = pri;
                m_AdminSClass = sclass;

                if (pswdChanged)
                m_PwLastChange = new java.sql.Date((new java.util.Date(asysAgent.getCurrentTimeMillis())).getTime());
            }
            catch (SQLException se) {
                m_lastError = ("JDBC error :: " + se.getMessage());
                return false;
            }

            return true;
        }

        /**
         * Fills the fields from the current row, trimming the text columns, and converts
         * PwLastChange from a timestamp.
         */
        public void readDb(ResultSet rs) throws SQLException
        {

            m_UserId       = rs.getString("UserId").trim();
            m_Descr        = rs.getString("Descr").trim();
            m_Priority     = rs.getInt("Priority");
            Timestamp ts   = rs.getTimestamp("PwLastChange");
            m_PwLastChange = new java.sql.Date(ts.getTime());
            m_AdminSClass  = rs.getString("AdminSClass").trim();

        }
        
        /**
         * Adds one plain attribute. A null value becomes an empty string, and a later row with the
         * same name replaces the earlier value.
         */
        public void readAttrDb(ResultSet rs) throws SQLException
        {
            String attr = rs.getString("AttrName").trim();
            String value = rs.getString("AttrValue");
            if (value == null)
                value = "";
            value = value.trim();

            m_userAttrs.put(attr,value);

        }
        
        /**
         * Reads one extended attribute row, adding one entry per column definition in the given
         * order, and throws when a column's type is unknown. An sqlType outside 1 to 5 leaves the
         * value empty.
         */
        public void readAttrDb(ResultSet rs, Vector colsName) throws SQLException
        {
        	for(int i = 0; i < colsName.size(); i++) {
        		AttrDefRecClass adrc = (AttrDefRecClass) colsName.get(i);
        		AttrFieldType aft = (AttrFieldType) m_attrColType.get(adrc.m_colType);
                String attr = adrc.m_colName;
                String value = "";
                
                if(aft == null){
                	throw new SQLException("There is no field type. (" + adrc.m_colType + ")");
                }
                
                if(aft.m_sqlType == 1) {
                	value = rs.getString(adrc.m_colName);
                }else if(aft.m_sqlType == 2) {
                	value = rs.getString(adrc.m_colName);
                }else if(aft.m_sqlType == 3) {
                	value = Integer.toString(rs.getInt(adrc.m_colName));
                }else if(aft.m_sqlType == 4) {
                	value = rs.getString(adrc.m_colName);
                }else if(aft.m_sqlType == 5) {
                	value = Float.toString(rs.getFloat(adrc.m_colName));
                }
                if (value == null)
                    value = "";
                
                String attrVals[] = {attr, value, Integer.toString(adrc.m_colOrder)};
                 
                // add(i, ...) places entry i at index i, so for a single row the list follows the
                // order of colsName.
                m_extAttrs.add(i, attrVals);
			}
        }
        
        /**
         * The row holds two leading values, an empty one and the AdminSClass, ahead of the five
         * listed columns, so AdminSClass appears twice.
         */
        public void addResRow(asysParmResult res,SimpleDateFormat formatter) {
            asysParmVector row = new asysParmVector();
            row.setValues("",m_AdminSClass,m_UserId,m_Descr,Integer.toString(m_Priority),
                          formatter.format(m_PwLastChange),m_AdminSClass);
            res.add(row);
        }

        /**
         * Hashtable enumeration order is unspecified, so rows are added in any order and then
         * sorted with res.sort(2) when there are any.
         */
        public void addAttrsToRes(asysParmResult res)
        {
            if (m_userAttrs.isEmpty()) {
                return;
            }
            Enumeration e = m_userAttrs.keys();

            while (e.hasMoreElements()) {
                String attr = (String) e.nextElement();
                String value = (String) m_userAttrs.get(attr);

                asysParmVector row = new asysParmVector();
                row.setValues("","",m_UserId,attr,value);
                res.add(row);
            }

            if (res.count() > 0)
            res.sort(2);
        }

        /**
         * Each row carries an extattr tag, then the ColOrder, the column name and the value.
         */
        public void addExtAttrsToRes(asysParmResult res)
        {
        	if(m_extAttrs.isEmpty())
        		return;
        	
        	for(int i = 0; i < m_extAttrs.size(); i++) {
                String[] attrVals = (String[]) m_extAttrs.get(i);
                asysParmVector row = new asysParmVector();
                row.setValues("extattr","",attrVals[2],attrVals[0],attrVals[1]);
                res.add(row);
        	}
        }
        
        public String getAttr(String name) {
            return (String) m_userAttrs.get(name);
        }

        /**
         * Skips ids already present by exact comparison; otherwise inserts before the first id
         * that compares greater ignoring case. With [Admin, staff], adding Ops compares greater
         * than Admin and less than staff, giving [Admin, Ops, staff].
         */
        public void addGroup(String groupId) {
            // Insert this group in the order of m_groups string vector
            boolean found = false;

            for (int i=0; i<m_groups.size(); i++) {
                String s = (String) m_groups.elementAt(i);
                if (s.equals(groupId)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                boolean inserted = false;
                for (int i=0; i<m_groups.size(); i++) {
                    String src = (String) m_groups.elementAt(i);
                    int compare = src.compareToIgnoreCase(groupId);
                    if (compare > 0) {
                        m_groups.insertElementAt(groupId,i);
                        inserted = true;
                        break;
                    }
                }

                if (!inserted)
                m_groups.addElement(groupId);
            }
        }

        /**
         * Appends to target without clearing it.
         */
        public void copyGroups(Vector target)
        {
            for (int i=0; i<m_groups.size(); i++) {
                target.addElement(m_groups.elementAt(i));
            }
        }

        /**
         * Removes the first exact match only; addGroup keeps the ids unique.
         */
        public void removeGroup(String roleid)
        {
            for (int i=0; i<m_groups.size(); i++) {
                String s = (String) m_groups.elementAt(i);
                if (s.equals(roleid)) {
                    m_groups.removeElementAt(i);
                    break;
                }
            }
        }
    }

	/**
	 * Cached group. m_memberUsers maps direct user member ids to their membership rows, and
	 * m_memberGroups lists the rows that name nested roles. m_extAttrs has the same triple layout
	 * as a user's.
	 */
	public class GroupClass {
      	public String  m_RoleId = "";
        public String  m_Descr = "";
        public String  m_AdminSClass = "";
       
        public Vector  m_extAttrs         = new Vector();
        
        public boolean addDb(Connection con, String id, String descr, String sclass) {
            asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix +
                                               "asysRole values (%s,%s,%s)");

            su.setParms(id,descr,sclass);

            String sql = su.buildSql(m_isUnicode, m_dbType);

            try {
                Statement s = con.createStatement();
                s.executeUpdate(sql);
                s.close();

                m_RoleId = id;
                m_Descr = descr;
                m_AdminSClass = sclass;
            }
            catch (SQLException se) {
                m_lastError = ("JDBC error :: " + se.getMessage());
                return false;
            }
            return true;
        }

        public boolean updateDb(Connection con, String id, String descr, String sclass) {
            asysSqlUtils su = new asysSqlUtils
                ("update " + m_prefix +
                 "asysRole set Descr=%s, AdminSClass=%s where RoleId=%s");

            su.setParms(descr,sclass,id);
            String sql = su.buildSql(m_isUnicode, m_dbType);

            try {
                Statement s = con.createStatement();
                s.executeUpdate(sql);
                s.close();

                m_Descr = descr;
                m_AdminSClass = sclass;
            }
            catch (SQLException se) {
                m_lastError = ("JDBC error :: " + se.getMessage());
                return false;
            }

            return true;
        }

        public void readDb(ResultSet rs) throws SQLException
        {

            m_RoleId       = rs.getString("RoleId").trim();
            m_Descr        = rs.getString("Descr").trim();
            m_AdminSClass  = rs.getString("AdminSClass").trim();

        }
        
        public void addResRow(asysParmResult res) {
            asysParmVector row = new asysParmVector();
            // Same leading-value layout as a user row, with AdminSClass repeated as the last
            // column.
            row.setValues("",m_AdminSClass,m_RoleId,m_Descr,m_AdminSClass);
            res.add(row);
        }

      
        /////  MEMBERS
        public boolean  m_hasMembers   = false;

        public Hashtable m_memberUsers = new Hashtable();

        public Vector    m_memberGroups = new Vector();

        /**
         * Join path, called once per joined row. The member sets are cleared only on the first
         * call after creation, marked by m_hasMembers, so later rows accumulate. A user member is
         * also added to the cached user's group list when that user is loaded. Read errors are
         * printed and the row is dropped.
         */
        public void readMembers(ResultSet rs)
        {
            if (!m_hasMembers) {
                m_memberUsers.clear();
                m_memberGroups.clear();
                m_hasMembers = true;
            }

            GroupMember gm = new GroupMember();
            try {
	            gm.readDb(rs);
	            if (gm.m_MemberType == asysUsersGroups.USERMEMBER) {
	                m_memberUsers.put(gm.m_MemberId,gm);
	                Object tmp = m_users.get(gm.m_MemberId);
	                if (tmp != null) {
	                    UserClass userInfo = (UserClass) tmp;
	                    userInfo.addGroup(m_RoleId);
	                }
	            }
	            else if (gm.m_MemberType == asysUsersGroups.ROLEMEMBER) {
	                m_memberGroups.addElement(gm);
	            }
            }
            catch(SQLException e) {e.printStackTrace();}
        }

        /**
         * Per-group path. It always clears both member sets and rebuilds them from this role's
         * rows, adding the role to each cached user member's list as it goes.
         */
        public boolean readMembers(Connection con)
        {
            m_memberUsers.clear();
            m_memberGroups.clear();

            try {
                Statement s = con.createStatement();
                asysSqlUtils su = new asysSqlUtils("select * from " + m_prefix +
                                              "asysRoleMember where RoleId=%s order by RoleId");
                su.setParms(m_RoleId);
                ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
                while (rs.next()) {
                    GroupMember gm = new GroupMember();
                    gm.readDb(rs);
                    if (gm.m_MemberType == asysUsersGroups.USERMEMBER) {
                        m_memberUsers.put(gm.m_MemberId,gm);
                        Object tmp = m_users.get(gm.m_MemberId);
                        if (tmp != null) {
                            UserClass userInfo = (UserClass) tmp;
                            userInfo.addGroup(m_RoleId);
                        }
                    }
                    else if (gm.m_MemberType == asysUsersGroups.ROLEMEMBER) {
                        m_memberGroups.addElement(gm);
                    }
                }
                m_hasMembers = true;

                rs.close();
                s.close();

            }
            catch (SQLException se) {
                m_lastError = ("JDBC error :: " + se.getMessage());
                return false;
            }

            return true;
        }


        /**
         * Drops only the direct user membership; nested role entries are kept separately.
         */
        public void removeUser(String userid)
        {
            m_memberUsers.remove(userid);
        }

        /**
         * Adds a direct user member if it is not already present, building the membership row in
         * memory.
         */
        public void addUser(String userid)
        {
            GroupMember gm = (GroupMember) m_memberUsers.get(userid);
            if (gm == null) {
                gm = new GroupMember();
                gm.m_RoleId = m_RoleId;
                gm.m_MemberId = userid;
                gm.m_MemberType = asysUsersGroups.USERMEMBER;
                m_memberUsers.put(userid,gm);
            }
        }

        /**
         * Returns direct user member ids sorted ignoring case, by insertion. For members bob,
         * Alice and carl, the result is Alice, bob, carl whatever order the map yields them in.
         */
        public Vector getUsers()
        {
            Vector ret = new Vector();
            Enumeration e = m_memberUsers.elements();

            while (e.hasMoreElements()) {
                GroupMember gm = (GroupMember) e.nextElement();

                boolean inserted = false;
                for (int i=0; i<ret.size(); i++) {
                    String src = (String) ret.elementAt(i);
                    int compare = src.compareToIgnoreCase(gm.m_MemberId);
                    if (compare > 0) {
                        ret.insertElementAt(gm.m_MemberId,i);
                        inserted = true;
                        break;
                    }
                }

                if (!inserted)
                ret.addElement(gm.m_MemberId);
            }
            return ret;
        }
        
        /**
         * Same column mapping as the user reader, filling this group's extended list.
         */
        public void readAttrDb(ResultSet rs, Vector colsName) throws SQLException
        {
        	for(int i = 0; i < colsName.size(); i++) {
        		AttrDefRecClass adrc = (AttrDefRecClass) colsName.get(i);
        		AttrFieldType aft = (AttrFieldType) m_attrColType.get(adrc.m_colType);
                String attr = adrc.m_colName;
                String value = "";
                
                if(aft == null){
                	throw new SQLException("There is no field type. (" + adrc.m_colType + ")");
                }
                
                if(aft.m_sqlType == 1) {
                	value = rs.getString(adrc.m_colName);
                }else if(aft.m_sqlType == 2) {
                	value = rs.getString(adrc.m_colName);
                }else if(aft.m_sqlType == 3) {
                	value = Integer.toString(rs.getInt(adrc.m_colName));
                }else if(aft.m_sqlType == 4) {
                	value = rs.getString(adrc.m_colName);
                }                 
                else if(aft.m_sqlType == 5) {
                   value = Float.toString(rs.getFloat(adrc.m_colName));
                 }
                if (value == null)
                    value = "";
                
                String attrVals[] = {attr, value, Integer.toString(adrc.m_colOrder)};
                 
                m_extAttrs.add(i, attrVals);
			}
        }
        
        /**
         * Same template building as the user insert, with RoleId as the leading column; it commits
         * after the insert.
         */
        public boolean addAttrDbImmediate(Connection con, String id, String tblName, Hashtable record) {
            asysSqlUtils su = null;
        	
        	int colCount = record.size();
        	StringBuffer sCol = new StringBuffer();
        	StringBuffer sVal = new StringBuffer();
        	
        	sCol.append("%d,");
        	sVal.append("%s,");
        	
        	int colCnt = 0;
        	AttrDefClass adc = (AttrDefClass) m_attrInfo.get(tblName);
        	
        	if(adc == null) {
        		m_lastError = "JDBC error :: " +
                				"There is no group attribute table. (" + tblName + ")";
        		return false;
        	}
        	
        	Enumeration e = record.keys();
        	while (e.hasMoreElements()) {
            	colCnt++;
            	
            	String key = (String) e.nextElement();
                AttrDefRecClass adrc = (AttrDefRecClass) adc.m_records.get(key);
                
                if(adrc == null) {
                	m_lastError = "JDBC error :: " +
                					"There is no field. (" + key + ")";
                	return false;
                }
                
                AttrFieldType aft = (AttrFieldType) m_attrColType.get(adrc.m_colType);
                
                if(aft == null) {
                	m_lastError = "JDBC error :: " +
                					"There is no field type. (" + adrc.m_colType + ")";
                	return false;
                }
                
                if(aft.m_sqlType == 1) {
                	sVal.append("%s");
                }else if(aft.m_sqlType == 2) {
                	sVal.append("%a");
                }else if(aft.m_sqlType == 3) {
                	sVal.append("%d");
                }else if(aft.m_sqlType == 4) {
                	sVal.append("%t");
                }else if(aft.m_sqlType == 5) {
                	sVal.append("%f");
                }
                
            	sCol.append("%d");
            	
            	if(colCnt < colCount) {
            		sCol.append(",");
            		sVal.append(",");
            	}
			}
        	
        	su = new asysSqlUtils
        		("insert into " + tblName + " (" + sCol.toString() + ") values (" +
        				sVal.toString() + ")");

            su.addParm("RoleId");

            Enumeration keyEnum = record.keys();
            while (keyEnum.hasMoreElements()) {
                String key = (String) keyEnum.nextElement();
                su.addParm(key);
            }
            
            su.addParm(id);
            
            Enumeration valueEnum = record.keys();
            while (valueEnum.hasMoreElements()) {
                String key = (String) valueEnum.nextElement();
            	su.addParm((String) record.get(key));
            }

            String sql = su.buildSql(m_isUnicode, m_dbType);

            try {
                Statement s = con.createStatement();
                s.executeUpdate(sql);
                s.close();
                con.commit();

            }
            catch (SQLException se) {
            	m_lastError = ("JDBC error :: " + se.getMessage());
                return false;
            }
            return true;
        }
        
        /**
         * Checks that the table is registered before deleting the group's rows, then empties the
         * cached list.
         */
        public boolean delExtAttrDb(Connection con, String id, String tblname) {
            asysSqlUtils su = new asysSqlUtils
                ("delete from " + tblname + 
                 " where RoleId=%s");

            if (!isAttrTable(con, tblname)) return false;

            su.setParms(id);

            String sql = su.buildSql(m_isUnicode, m_dbType);

            try {
                Statement s = con.createStatement();
                s.executeUpdate(sql);
                s.close();
                
                m_extAttrs.removeAllElements();
            }
            catch (SQLException se) {
                m_lastError = ("JDBC error :: " + se.getMessage());
                return false;
            }
            return true;
        }
        
        public void addExtAttrsToRes(asysParmResult res)
        {
        	if(m_extAttrs.isEmpty())
        		return;
        	
        	for(int i = 0; i < m_extAttrs.size(); i++) {
                String[] attrVals = (String[]) m_extAttrs.get(i);
                asysParmVector row = new asysParmVector();
                row.setValues("extattr","",attrVals[2],attrVals[0],attrVals[1]);
                res.add(row);
        	}
        }
    }

    /**
     * One row of the role membership table. readMembers keeps only rows whose m_MemberType is
     * USERMEMBER or ROLEMEMBER.
     */
    protected class GroupMember {

        public String m_RoleId = "";
        public String m_MemberId = "";
        public int    m_MemberType = 0;

        public void readDb(ResultSet rs) throws SQLException {
            m_RoleId      = rs.getString("RoleId").trim();
            m_MemberId    = rs.getString("MemberId").trim();
            m_MemberType  = rs.getInt("MemberType");
        }

		@Override
		public String toString() {
			return "GroupMember [m_RoleId=" + m_RoleId + ", m_MemberId="
					+ m_MemberId + ", m_MemberType=" + m_MemberType + "]";
		}
    }

	/**
	 * YES or TRUE, in any case, sets m_sortGroup to false, which stops the join-based membership
	 * load from resolving user group lists. Any other value leaves the flag as it is. A null
	 * argument throws NullPointerException.
	 */
	public void setSortGroup(String sortGroupMembers) {
		if(sortGroupMembers.equalsIgnoreCase("YES") || 
				sortGroupMembers.equalsIgnoreCase("TRUE")) {
   		 	m_sortGroup = false;
   		 }
	}

}
