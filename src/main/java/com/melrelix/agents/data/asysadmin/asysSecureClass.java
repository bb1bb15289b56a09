/*
 * Caches security classes and each class's per-role privileges from the prefixed asysSecureClass
 * and asysSecureAccess tables, answers authority checks against that cache, and writes changes to
 * the database before copying them into memory. Class rows are loaded once, when first needed, by
 * basicCache into a map keyed by class id and a parallel ordered vector. Each SecureClass loads
 * its own access rows only when classCache first needs them, grouping them into one Privilege per
 * role. Public methods call basicCache first and classCache before touching a class's rights, so a
 * connection is needed only while something is unloaded or when writing. Results are the integer
 * codes below, and JDBC failure text is left in m_lastError.
 */
package com.melrelix.agents.data.asysadmin;

import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysSqlUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The Secure Class object. This object manages the organization of security
 * access to  anything that needs to be secured.  It managed security classes,
 * groups, and privileges.
 */
public class asysSecureClass {
    /**
     * Return codes of the public methods: OK means success and nothing was left unloaded, NEEDCON
     * means a null connection arrived when the cache or a write needed one, and DBERROR means a
     * JDBC failure or a missing class, with detail in m_lastError.
     */
    public static final int OK = 0;
    public static final int NOAUTH = 1;
    /**
     * YESAUTH and NOAUTH are the two answers of hasAuthority once the cache is ready.
     */
    public static final int YESAUTH = 2;
    public static final int NEEDCON = 3;
    public static final int DBERROR = 4;
    /**
     * Returned by hasAuthority for a class whose SecureType is ELEMENTLEVEL, without any role
     * being examined.
     */
    public static final int ELELEVEL = 5;

    /**
     * Values compared against SecureClass.m_SecureType; in this class only PUBLICLEVEL and
     * ELEMENTLEVEL are tested, so GROSSLEVEL, SUPERLEVEL and any other value all go through the
     * per-role privilege check.
     */
    public static final int GROSSLEVEL = 1;
    public static final int ELEMENTLEVEL = 2;
    public static final int SUPERLEVEL = 3;
    public static final int PUBLICLEVEL = 4;

    /**
     * The last database error message.
     */
    public String m_lastError = "";

    // private variables
    private boolean                m_classesCached = false;
    /**
     * Both collections hold the same SecureClass objects: the Hashtable gives lookup by id, while
     * the Vector keeps the listing order used by sclassResults and deleteAllGroupPrivs; every
     * insert or delete must update both.
     */
    private Vector                 m_secureVector  = new Vector();
    private Hashtable              m_secureClass   = new Hashtable();
    /**
     * These three are passed to every asysSqlUtils.buildSql call or prefixed to every table name,
     * including the queries built inside the inner classes.
     */
    private boolean m_isUnicode = false;
    private int     m_dbType    = 1;
    private String  m_prefix    = "";
    /**
     * Any role id equal to this string passes every privilege check in hasAuthority and sees every
     * class except ACL in the filtered sclassResults.
     */
    private String  m_superGroup = "SUPER";

    /**
     * Set a different name for the super user group.
     * @param group The group name
     */
    public void setSuperGroup(String group) {
        // Takes effect on the next check; nothing cached depends on it, so no reload is needed.
        m_superGroup = group;
    }

    /**
     * Get the super user group
     * @return The group name
     */
    public String getSuperGroup() {
        return m_superGroup;
    }

    /**
     * Set the unicode information for how to talk to the database.
     * @param isUnicode Whether the database can handle unicode or not.
     * @param dbType the type of database.
     * @param prefix the value to prefix all table names with.
     */
    public void setUnicode(boolean isUnicode, int dbType, String prefix) {
        // Only SQL built after this call uses the new settings; classes and rights already cached
        // are not reloaded.
        m_isUnicode = isUnicode;
        m_dbType    = dbType;
        m_prefix    = prefix;
    }

    //***********************************************************************//
    // Initialize the secure classes the first time
    //***********************************************************************//
    private boolean initialize(Object con) {
        // The argument must be a java.sql.Connection, since it is cast without a check; callers
        // reach here only while m_classesCached is false.
        Connection dbcon = (Connection)con;
        try {
            SecureClass sc;
            Statement s = dbcon.createStatement();
            // Rows come back in the database's order of SecureClassId, which sets the initial
            // order of m_secureVector.
            ResultSet rs = s.executeQuery("select * from " + m_prefix + "asysSecureClass order by SecureClassId");
            while (rs.next()) {
                sc = new SecureClass();
                sc.readDb(rs);
                m_secureClass.put(sc.m_SecureClassId, sc);
                m_secureVector.addElement(sc);
            }
            rs.close();
            s.close();
            // The flag is set only after every row has been read, so a failure leaves it false and
            // the next call through basicCache tries again.
            m_classesCached = true;
            return true;
        }
        catch (SQLException se) {
            m_lastError = "JDBC error :: " + se.getMessage();
            return false;
        }
    }

    /**
     * Removes a class from the database in two steps; the class itself stays in memory until
     * deleteSClass removes it there.
     */
    private boolean deleteDb(Connection con, String classid) {
        try {
            int rowsAffected;
            // Access rows for the class are deleted before the class row, so no privilege rows are
            // left under an id that no longer has a class row.
            asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysSecureAccess where SecureClassId=%s");
            su.setParms(classid);
            String sql = su.buildSql(m_isUnicode, m_dbType);
            Statement s = con.createStatement();
            rowsAffected = s.executeUpdate(sql);
            s.close();

            su = new asysSqlUtils("delete from " + m_prefix + "asysSecureClass where SecureClassId=%s");
            su.setParms(classid);
            sql = su.buildSql(m_isUnicode, m_dbType);
            s = con.createStatement();
            rowsAffected = s.executeUpdate(sql);
            s.close();
            return true;
        }
        catch (SQLException se) {
            m_lastError = "JDBC error :: " + se.getMessage();
            return false;
        }
    }

    //***********************************************************************//
    // Class representing the SecureClass database table and its privileges.
    //***********************************************************************//
    /**
     * A security class definition together with the privileges granted
     * to each role for it.
     */
    public class SecureClass {
        // database columns
        public String m_SecureClassId = "";
        /**
         * Column values as read by readDb; being a non-static inner class, each SecureClass reads
         * the outer object's prefix and database settings and writes its errors to the outer
         * m_lastError.
         */
        public String m_Descr         = "";
        public int    m_SecureType    = 0;
        public String m_AdminSClass   = "";

        /**
         * Inserts the row first and copies the values into this object only after the update
         * succeeds, so on failure the object keeps its earlier values; the type is formatted with
         * %d and the other three with %s.
         */
        public boolean addDb(Connection con, String id, String descr, int type, String sclass) {
            asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysSecureClass values (%s,%s,%d,%s)");
            su.setParms(id, descr, Integer.toString(type), sclass);
            String sql = su.buildSql(m_isUnicode, m_dbType);
            try {
                Statement s = con.createStatement();
                s.executeUpdate(sql);
                s.close();
                m_SecureClassId = id;
                m_Descr         = descr;
                m_SecureType    = type;
                m_AdminSClass   = sclass;
                return true;
            }
            catch (SQLException se) {
                m_lastError = "JDBC error :: " + se.getMessage();
                return false;
            }
        }

        /**
         * Changes only the description and admin class; SecureType is left unchanged in both the
         * table and this object.
         */
        public boolean updateDb(Connection con, String id, String descr, String sclass) {
            asysSqlUtils su = new asysSqlUtils(
                    "update " + m_prefix + "asysSecureClass set Descr=%s, AdminSClass=%s where SecureClassId=%s");
            su.setParms(descr, sclass, id);
            String sql = su.buildSql(m_isUnicode, m_dbType);
            try {
                Statement s = con.createStatement();
                s.executeUpdate(sql);
                s.close();
                m_Descr        = descr;
                m_AdminSClass = sclass;
                return true;
            }
            catch (SQLException se) {
                m_lastError = "JDBC error :: " + se.getMessage();
                return false;
            }
        }

        /**
         * Each string column is trimmed, so ids read back compare equal to the untrimmed values
         * used as map keys elsewhere.
         */
        public void readDb(ResultSet rs) throws SQLException {
            m_SecureClassId = rs.getString("SecureClassId").trim();
            m_Descr         = rs.getString("Descr").trim();
            m_SecureType    = rs.getInt("SecureType");
            m_AdminSClass   = rs.getString("AdminSClass").trim();
        }

        /**
         * False until readRights succeeds; classCache reads this flag to decide whether the access
         * rows must be loaded.
         */
        public boolean m_hasRights = false;
        /**
         * Maps a RoleId to the single Privilege that collects all of that role's privilege strings
         * for this class.
         */
        public Hashtable  m_rights  = new Hashtable();

        /**
         * Clears the map first, so a retry after a failure starts from nothing; on a failure the
         * map may hold only some roles and m_hasRights stays false.
         */
        public boolean readRights(Connection con) {
            m_rights.clear();
            try {
                Statement s = con.createStatement();
                asysSqlUtils su = new asysSqlUtils(
                        "select * from " + m_prefix + "asysSecureAccess where SecureClassId=%s order by Priviledge");
                su.setParms(m_SecureClassId);
                ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
                while (rs.next()) {
                    Privilege p = new Privilege();
                    p.readDb(rs);
                    // Rows are grouped by role: the first row for a role becomes that role's
                    // holder, and each later row only adds its privilege string, so roles R1 with
                    // rows ADD and VIEW end up as one entry whose list is [ADD, VIEW].
                    Privilege existing = (Privilege)m_rights.get(p.m_RoleId);
                    if (existing == null) {
                        m_rights.put(p.m_RoleId, p);
                        // Appended in query order, which is sorted by the database's ordering of
                        // Priviledge, rather than through Privilege.addPriv.
                        p.m_allPrivileges.add(p.m_Privilege);
                    }
                    else {
                        existing.m_allPrivileges.add(p.m_Privilege);
                    }
                }
                m_hasRights = true;
                rs.close();
                s.close();
                return true;
            }
            catch (SQLException se) {
                m_lastError = "JDBC error :: " + se.getMessage();
                return false;
            }
        }

        /**
         * A privilege the role already holds causes no database write and still returns true, so
         * adding a duplicate succeeds and changes nothing.
         */
        public boolean addPriv(Connection con, String roleid, String priv) {
            boolean add = true;
            Privilege privObj = (Privilege)m_rights.get(roleid);
            if (privObj != null) {
                if (privObj.hasPriv(priv)) {
                    add = false;
                }
            }
            if (add) {
                asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysSecureAccess values (%s,%s,%s)");
                su.setParms(m_SecureClassId, roleid, priv);
                String sql = su.buildSql(m_isUnicode, m_dbType);
                try {
                    Statement s = con.createStatement();
                    s.executeUpdate(sql);
                    s.close();
                    // A role seen here for the first time gets a new holder; either way the string
                    // goes into the sorted list through Privilege.addPriv.
                    if (privObj == null) {
                        privObj = new Privilege();
                        privObj.m_SecureClassId = m_SecureClassId;
                        privObj.m_RoleId        = roleid;
                        privObj.m_Privilege     = priv;
                        m_rights.put(roleid, privObj);
                    }
                    privObj.addPriv(priv);
                }
                catch (SQLException se) {
                    m_lastError = "JDBC error :: " + se.getMessage();
                    return false;
                }
            }
            return true;
        }

        /**
         * Deleting a privilege the role does not hold, or a role with no entry, makes no database
         * call and returns true.
         */
        public boolean delPriv(Connection con, String roleid, String priv) {
            boolean del = true;
            Privilege privObj = (Privilege)m_rights.get(roleid);
            if (privObj != null) {
                if (! privObj.hasPriv(priv)) del = false;
            }
            else {
                del = false;
            }
            if (del) {
                asysSqlUtils su = new asysSqlUtils(
                        "delete from " + m_prefix + "asysSecureAccess where SecureClassId=%s and RoleId=%s and Priviledge=%s");
                su.setParms(m_SecureClassId, roleid, priv);
                String sql = su.buildSql(m_isUnicode, m_dbType);
                try {
                    Statement s = con.createStatement();
                    s.executeUpdate(sql);
                    s.close();
                    privObj.removePriv(priv);
                    // When the last privilege of a role is removed, the role's entry is dropped
                    // too, so getGroupList stops listing that role.
                    if (privObj.m_allPrivileges.size() == 0) {
                        m_rights.remove(roleid);
                    }
                }
                catch (SQLException se) {
                    m_lastError = "JDBC error :: " + se.getMessage();
                    return false;
                }
            }
            return true;
        }

        /**
         * Acts only on roles already present in the cached map, so the rights must be loaded first
         * or the table rows are left in place; an absent role returns true.
         */
        public boolean delGroupPriv(Connection con, String roleid) {
            Privilege privObj = (Privilege)m_rights.get(roleid);
            if (privObj != null) {
                asysSqlUtils su = new asysSqlUtils(
                        "delete from " + m_prefix + "asysSecureAccess where SecureClassId=%s and RoleId=%s");
                su.setParms(m_SecureClassId, roleid);
                String sql = su.buildSql(m_isUnicode, m_dbType);
                try {
                    Statement s = con.createStatement();
                    s.executeUpdate(sql);
                    s.close();
                    m_rights.remove(roleid);
                }
                catch (SQLException se) {
                    m_lastError = "JDBC error :: " + se.getMessage();
                    return false;
                }
            }
            return true;
        }

        /**
         * Adds one row built from this class's fields, as used by both sclassResults methods.
         */
        public void addResRow(asysParmResult res) {
            asysParmVector row = new asysParmVector();
            row.setValues("", m_AdminSClass, m_SecureClassId, m_Descr, Integer.toString(m_SecureType), m_AdminSClass);
            res.add(row);
        }

        /**
         * Appends to the caller's vector without clearing it; Hashtable key order is unspecified,
         * so roles come out in no defined order.
         */
        public void getGroupList(Vector ret) {
            Enumeration e = m_rights.keys();
            while (e.hasMoreElements()) {
              ret.addElement(e.nextElement());
            }
        }

        /**
         * A role with no entry adds no rows and is not reported as an error.
         */
        public void getGroupPrivList(String roleid, asysParmResult res) {
            Privilege existing = (Privilege)m_rights.get(roleid);
            if (existing != null) {
                existing.addResRows(res, m_AdminSClass);
            }
        }
    }

    //***********************************************************************//
    // Class representing the privileges of a role within a security class
    //***********************************************************************//
    private class Privilege {
        // database columns
        public String m_SecureClassId = "";
        /**
         * These hold the values of the first row read for the role; the full set of its privileges
         * is kept in m_allPrivileges.
         */
        public String m_RoleId        = "";
        public String m_Privilege     = "";

        // all privileges held by this role in the security class
        public Vector m_allPrivileges = new Vector();

        /**
         * Reads one asysSecureAccess row, whose privilege column is spelled Priviledge in the
         * queries and here.
         */
        public void readDb(ResultSet rs) throws SQLException {
            m_SecureClassId = rs.getString("SecureClassId").trim();
            m_RoleId        = rs.getString("RoleId").trim();
            m_Privilege     = rs.getString("Priviledge").trim();
        }

        /**
         * Adds one result row per privilege, in list order, each with the given admin class, class
         * id and role id.
         */
        public void addResRows(asysParmResult res, String sclass) {
            for (int i=0; i<m_allPrivileges.size(); i++) {
                asysParmVector row = new asysParmVector();
                row.setValues("", sclass, m_SecureClassId, m_RoleId, (String)m_allPrivileges.elementAt(i));
                res.add(row);
            }
        }

        /**
         * Exact, case-sensitive match only; wildcard and ANY handling happens in the outer
         * hasPrivilege.
         */
        public boolean hasPriv(String priv) {
            for (int i=0; i<m_allPrivileges.size(); i++) {
                String s = (String)m_allPrivileges.elementAt(i);
                if (s.equals(priv)) return true;
            }
            return false;
        }

        /**
         * Keeps the list in ascending String.compareTo order by inserting before the first entry
         * that compares greater: with [ADD, VIEW], adding EDIT stops at VIEW and gives [ADD, EDIT,
         * VIEW]; an entry greater than everything is appended.
         */
        public void addPriv(String priv) {
            int compare;
            boolean inserted = false;
            for (int i=0; i<m_allPrivileges.size(); i++) {
                String tst = (String)m_allPrivileges.elementAt(i);
                compare = tst.compareTo(priv);
                if (compare > 0) {
                    m_allPrivileges.insertElementAt(priv, i);
                    inserted = true;
                    break;
                }
            }
            if (! inserted) {
                m_allPrivileges.addElement(priv);
            }
        }

        /**
         * Removes only the first equal entry, and does nothing when the string is absent.
         */
        public void removePriv(String priv) {
            for (int i=0; i<m_allPrivileges.size(); i++) {
                String s = (String)m_allPrivileges.elementAt(i);
                if (s.equals(priv)) {
                    m_allPrivileges.removeElementAt(i);
                    break;
                }
            }
        }
    }

    /**
     * Check to see if a role has a particular privilege within a security class.
     * @param con The JDBC connection to check against if the sclass information
     *            wasn't preloaded.
     * @param secureClass The security class.
     * @param roleIds The roles this user is associated with.
     * @param priv The privilege to check.
     * @return YESAUTH, NOAUTH, ELELEVEL or an error code.
     */
    public synchronized int hasAuthority(Object con, String secureClass, Vector roleIds, String priv) {
        // An unknown class id gives NOAUTH rather than an error, while a failure to load classes
        // or rights returns NEEDCON or DBERROR.
        int ret;
        ret = basicCache(con);
        if (ret != OK) return ret;

        SecureClass sc = (SecureClass)m_secureClass.get(secureClass);
        if (sc != null) {
            ret = classCache(con, sc);
            if (ret != OK) return ret;
            // Public classes authorize every caller and element-level classes return ELELEVEL; in
            // both cases the role list is not examined.
            if (sc.m_SecureType == PUBLICLEVEL) {
                return YESAUTH;
            }
            else if (sc.m_SecureType == ELEMENTLEVEL) {
                return ELELEVEL;
            }
            else {
                // Roles are checked in the order given, and the first one that is the super group
                // or holds a matching privilege returns YESAUTH.
                for (int i=0; i<roleIds.size(); i++) {
                    String role = (String)roleIds.elementAt(i);
                    // see if this is the supergroup - if it is, then he can do anything.
                    if (role.equals(m_superGroup)) {
                        return YESAUTH;
                    }
                    Privilege p = (Privilege)sc.m_rights.get((String)roleIds.elementAt(i));
                    if (p != null) {
                        // Matching goes through hasPrivilege, so wildcard entries ending in * and
                        // requests ending in ANY also count.
                        if (hasPrivilege(p.m_allPrivileges, priv)) {
                            return YESAUTH;
                        }
                    }
                }
            }
        }
        return NOAUTH;
    }

    /**
     * Lists every cached class, in m_secureVector order, with no permission filter.
     */
    public synchronized int sclassResults(Object con, asysParmResult res) {
        int ret;
        ret = basicCache(con);
        if (ret != OK) return ret;

        res.getColumnList().setValues("CLASSID", "DESCR", "TYPE", "ADMINSCLASS");
        res.getColumnClass().setValues("", "", "", "");
        for (int i=0; i<m_secureVector.size(); i++) {
            SecureClass sc = (SecureClass)m_secureVector.elementAt(i);
            sc.addResRow(res);
        }
        return OK;
    }

    /**
     * Lists the classes the given roles may see: any super-group role sees all of them, the class
     * named by include is always listed, and every other class is listed only if hasAuthority
     * returns YESAUTH for priv.
     */
    public synchronized int sclassResults(Object con, asysParmResult res, Vector roleIds, String priv, String include) {
        int ret;
        ret = basicCache(con);
        if (ret != OK) return ret;

        // The whole role list is scanned here, once, before any class is looked at.
        boolean superUser = false;
        for (int i=0; i<roleIds.size(); i++) {
            String roleId = (String)roleIds.elementAt(i);
            if (roleId.equals(m_superGroup)) superUser = true;
        }

        res.getColumnList().setValues("CLASSID", "DESCR", "TYPE", "ADMINSCLASS");
        res.getColumnClass().setValues("", "", "", "");
        for (int i=0; i<m_secureVector.size(); i++) {
            SecureClass sc = (SecureClass)m_secureVector.elementAt(i);
            // The class with id ACL is never listed, even for the super group.
            if (! sc.m_SecureClassId.equals("ACL")) {
                if (superUser) {
                    sc.addResRow(res);
                }
                else if (sc.m_SecureClassId.equals(include)) {
                    sc.addResRow(res);
                }
                else {
                    // hasAuthority is synchronized on this same object, so this nested call
                    // re-enters the lock that is already held.
                    ret = hasAuthority(con, sc.m_SecureClassId, roleIds, priv);
                    if (ret == YESAUTH) {
                        sc.addResRow(res);
                    }
                    else if (ret == NOAUTH) {
                        // do nothing - means they can't access
                    }
                    else {
                        // Any result other than YESAUTH or NOAUTH, including ELELEVEL for an
                        // element-level class, ends the loop and is returned, and the rows already
                        // added stay in res.
                        return ret; // unknown error in hasAuthority
                    }
                }
            }
        }
        return OK;
    }
    
    /**
     * Unlike basicCache, a null connection on an empty cache gives an empty string with nothing
     * added to err, while a load failure or an unknown id gives an empty string and a message
     * appended to err.
     */
    public synchronized String getAdminSClass(Object con, String id, StringBuffer err) {
        if (! m_classesCached) {
            if (con == null) return "";
            if (! initialize(con)) {
                err.append(m_lastError);
                return "";
            }
        }
        
        SecureClass sc = (SecureClass)m_secureClass.get(id);
        if (sc != null) {
            return sc.m_AdminSClass;
        }
        err.append("Secure Class " + id + " not found.");
        return "";
    }

    // Retrieve the list of groups for a secure class.
    public synchronized int sclassGroups(String classid, Object con, Vector grps) {
        // An unknown class id returns OK and leaves grps unchanged, since ret still holds the OK
        // from basicCache.
        int ret;
        ret = basicCache(con);
        if (ret != OK) return ret;
        SecureClass sc = (SecureClass)m_secureClass.get(classid);
        if (sc != null) {
            ret = classCache(con, sc);
            if (ret != OK) return ret;
            sc.getGroupList(grps);
        }
        return ret;
    }

    // Retrieve the list of privileges for a secure class gtoup.
    public synchronized int sclassGroupPrivs(String classid, String roleid, Object con, asysParmResult res) {
        // Unknown class ids and roles both return OK and add no rows to res.
        int ret;
        ret = basicCache(con);
        if (ret != OK) return ret;
        SecureClass sc = (SecureClass)m_secureClass.get(classid);
        if (sc != null) {
            ret = classCache(con, sc);
            if (ret != OK) return ret;
            sc.getGroupPrivList(roleid, res);
        }
        return ret;
    }
    
    //*******************************************************************//
    // Update methods
    //*******************************************************************//
    public synchronized int addSClass(String classid, String descr, int stype, String adminSClass, Object con) {
        // A connection is needed even when the cache is loaded, because the row is inserted first
        // and memory is changed only on success.
        if (con == null) return NEEDCON;
        int compare;
        boolean inserted;

        SecureClass sc = new SecureClass();
        if (sc.addDb((Connection)con, classid, descr, stype, adminSClass)) {
            // A class that was just inserted is marked as loaded, so classCache never reads access
            // rows for it and its rights map starts empty.
            sc.m_hasRights = true;
            // When the cache has not been loaded yet, the new class is not added to memory; the
            // next initialize reads it from the table.
            if (m_classesCached) {
                m_secureClass.put(sc.m_SecureClassId, sc);
                inserted = false;
                for (int i=0; i<m_secureVector.size(); i++) {
                    SecureClass tst = (SecureClass)m_secureVector.elementAt(i);
                    // The new class goes before the first entry whose id compares greater ignoring
                    // case, so adding Beta to [Alpha, Gamma] gives [Alpha, Beta, Gamma].
                    compare = tst.m_SecureClassId.compareToIgnoreCase(sc.m_SecureClassId);
                    if (compare > 0) {
                        m_secureVector.insertElementAt(sc, i);
                        inserted = true;
                        break;
                    }
                }
                if (! inserted) {
                    m_secureVector.addElement(sc);
                }
            }
        }
        else {
            return DBERROR;
        }
        return OK;
    }

    /**
     * Needs a connection even when the cache is loaded, and loads the class list first so the id
     * can be looked up.
     */
    public synchronized int updateSClass(Object con, String id, String descr, String sclass) {
        if (con == null) return NEEDCON;
        if (! m_classesCached) {
            if (! initialize(con)) return DBERROR;
        }
        SecureClass sc = (SecureClass)m_secureClass.get(id);
        if (sc != null) {
            // SecureClass.updateDb sets m_lastError itself when it fails.
            if (sc.updateDb((Connection)con, id, descr, sclass)) {
                ;
            }
            else {
                return DBERROR;
            }
        }
        else {
            m_lastError = "SecureClass " + id + " not found.";
            return DBERROR;
        }
        return OK;
    }

    /**
     * The class is removed from memory only after both database deletes succeed, and from both
     * collections so they stay in step.
     */
    public synchronized int deleteSClass(String classid, Object con) {
        if (con == null) return NEEDCON;
        if (deleteDb((Connection)con, classid)) {
            if (m_classesCached) {
                m_secureClass.remove(classid);
                for (int i=0; i<m_secureVector.size(); i++) {
                    SecureClass sc = (SecureClass)m_secureVector.elementAt(i);
                    if (sc.m_SecureClassId.equals(classid)) {
                        m_secureVector.removeElementAt(i);
                        break;
                    }
                }
            }
        }
        else {
            return DBERROR;
        }
        return OK;
    }

    /**
     * Add a privilege for a user for an sclass.
     * @param classid The class name
     * @param roleid The role id/group name
     * @param priv The privilege
     * @param con The JDBC connection.
     * @return Error codes.
     */
    public synchronized int addSClassPriv(String classid, String roleid, String priv, Object con) {
        // An unknown class returns DBERROR with a message, and adding a privilege the role already
        // has returns OK.
        if (con == null) return NEEDCON;

        int ret;
        ret = basicCache(con);
        if (ret != OK) return ret;
        SecureClass sc = (SecureClass)m_secureClass.get(classid);
        if (sc != null) {
            ret = classCache(con, sc);
            if (ret != OK) return ret;
            if (! sc.addPriv((Connection)con, roleid, priv)) {
                ret = DBERROR;
            }
        }
        else {
            ret = DBERROR;
            m_lastError = "Security class " + classid + " not found on the server";
        }
        return ret;
    }

    /**
     * Delete a privilege for an sclass
     * @param classid The class
     * @param roleid The role id/group name
     * @param priv The privilege to delete
     * @param con The JDBC connection to use.
     * @return Error codes.
     */
    public synchronized int deleteSClassPriv(String classid, String roleid, String priv, Object con) {
        // Deleting a privilege the role does not hold returns OK; an unknown class returns DBERROR
        // with a message.
        if (con == null) return NEEDCON;

        int ret;
        ret = basicCache(con);
        if (ret != OK) return ret;
        SecureClass sc = (SecureClass)m_secureClass.get(classid);
        if (sc != null) {
            ret = classCache(con, sc);
            if (ret != OK) return ret;
            if (! sc.delPriv((Connection)con, roleid, priv)) {
                ret = DBERROR;
            }
        }
        else {
            ret = DBERROR;
            m_lastError = "Security class " + classid + " not found on the server";
        }
        return ret;
    }

    /**
     * Delete all privilege for a role.
     * @param roleid The role id to delete all privileges from.
     * @param con The JDBC connection.
     * @return Error codes.
     */
    public synchronized int deleteAllGroupPrivs(String roleid, Object con) {
        // Removes the role from every class, for example when the role itself goes away.
        if (con == null) return NEEDCON;

        int ret;
        ret = basicCache(con);
        if (ret != OK) return ret;

        // make sure all security classes and privileges are loaded
        for (int i=0; i<m_secureVector.size(); i++) {
            SecureClass sc = (SecureClass)m_secureVector.elementAt(i);
            ret = classCache(con, sc);
            if (ret != OK) return ret;
        }

        // Stops at the first failing class; classes earlier in the vector have already lost the
        // role in both the table and memory.
        for (int i=0; i<m_secureVector.size(); i++) {
            SecureClass sc = (SecureClass)m_secureVector.elementAt(i);
            if (! sc.delGroupPriv((Connection)con, roleid)) {
                ret = DBERROR;
                break;
            }
        }
        return ret;
    }

    // helper function to check privileges, including wildcard and class-wide matches.
    private boolean hasPrivilege(Vector privs, String priv) {
        // Matches are tried in this order for each held entry: exact equality, then a held prefix
        // ending in *, then a requested prefix ending in ANY.
        boolean privIsClass = false;
        String  privClassPrefix = "";
        String  prefix;
        String  tstPriv;

        // see if we have a request for a class - that is, ANY at the end of the privilege.
        privIsClass = priv.endsWith("ANY");
        // Stripping the three letters of ANY turns EDITANY into EDIT, which any held privilege
        // starting with EDIT then satisfies; a request of just ANY leaves an empty prefix that
        // every held entry starts with.
        if (privIsClass) {
            privClassPrefix = priv.substring(0, priv.length() - 3);
        }

        // Examples: held EDIT* allows a request for EDITDOC, since EDITDOC starts with EDIT; a
        // held entry ending in * never reaches the ANY check, so EDITX* does not satisfy EDITANY,
        // while EDITX does.
        for (int i=0; i<privs.size(); i++) {
            tstPriv = (String)privs.elementAt(i);
            if (tstPriv.equals(priv)) {
                return true;
            }
            else if (tstPriv.endsWith("*")) {
               prefix = tstPriv.substring(0, tstPriv.length() - 1);
               if (priv.startsWith(prefix)) return true;
            }
            else if (privIsClass) {
                // if the privilege we are checking for is a class-wide check
                if (tstPriv.startsWith(privClassPrefix)) return true;
            }
        }
        return false;
    }

    // make sure the secure class information is cached.
    private int basicCache(Object con) {
        // Ensures the class list is loaded, needing a connection only while it is still unloaded.
        if (! m_classesCached) {
            if (con == null) return NEEDCON;
            if (! initialize(con)) return DBERROR;
        }
        return OK;
    }

    // make sure the secure class access information is cached.
    private int classCache(Object con, SecureClass sc) {
        // Ensures one class's access rows are loaded; once m_hasRights is true, later calls make
        // no queries and need no connection.
        if (! sc.m_hasRights) {
            if (con == null) return NEEDCON;
            if (! sc.readRights((Connection)con)) return DBERROR;
        }
        return OK;
    }
}
