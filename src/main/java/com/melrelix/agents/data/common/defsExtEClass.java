/*
 * Keeps an in-memory copy of the asysExtEClass rows and their name/value attributes from
 * asysExtEClassAttr for one adapter id and table prefix, and writes each change to the database
 * before updating that copy. The public synchronized methods first call cacheSet, which loads
 * every row and its attributes through cache on first use; later calls work from the map and the
 * ordered vector. The inner EClassClass holds one row, reads its own attributes, builds its own
 * insert, update and attribute SQL, and turns itself into result rows. setUnicode and setAdapterId
 * should be called before the first load, because nothing resets m_classesCached once a load
 * succeeds. Failures come back as status codes or false, with text appended to the caller's
 * StringBuffer.
 */
package com.melrelix.agents.data.common;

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

public class defsExtEClass {

    /**
     * Status codes returned by the public methods: NEEDCON when a null connection is passed before
     * anything is cached, DBERROR when SQL fails or an id is not in the cache.
     */
    public static final int OK = 0;
    public static final int NEEDCON = 1;
    public static final int DBERROR = 2;

    private String m_adapterId = "";
    /**
     * Set true only after every row and all attribute sets have loaded, so a failed load is
     * retried in full on the next call.
     */
    private boolean m_classesCached = false;
    /**
     * Holds the same objects as m_classes, in display order: the SQL sort on first load, then
     * create keeps it ordered with compareToIgnoreCase.
     */
    private Vector m_classVector = new Vector();
    /**
     * Keyed by EClassId. If ids repeat on load, the map keeps the last row while the vector keeps
     * every row.
     */
    private Hashtable m_classes = new Hashtable();
    private boolean m_isUnicode = false;
    private int m_dbType = 1;
    private String m_prefix = "";

    /**
     * These values feed every later buildSql call, so they affect all SQL built from here on.
     */
    public void setUnicode(boolean isUnicode, int dbType, String prefix) {
	m_isUnicode = isUnicode;
	m_dbType = dbType;
	m_prefix = prefix;
    }

    /**
     * Clears the flag and both collections first, so a failure partway leaves nothing marked as
     * cached.
     */
    private boolean cache(Object con, StringBuffer err) {
	Connection dbcon = (Connection)con;
        m_classesCached = false;
        m_classVector.clear();
        m_classes.clear();
        try {
            Statement s = dbcon.createStatement();
            asysSqlUtils su = new asysSqlUtils("select * from " + m_prefix  + "asysExtEClass where AdapterId=%s order by EClassId");
            su.setParms(m_adapterId); 
            ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode,m_dbType)); 
            while (rs.next()) {
                EClassClass ec = new EClassClass();
                ec.readDb(rs);
                m_classVector.addElement(ec);
                m_classes.put(ec.m_EClassId, ec);
            }
            rs.close();
            s.close();
            // Attribute queries run only after the first result set and statement are closed. The
            // first failing class stops the load and leaves the flag false.
            for (int i = 0; i < m_classVector.size(); i++) {
                EClassClass ec = (EClassClass)m_classVector.elementAt(i);
                if (!ec.readDetails(dbcon, err)) return false;
            }
            m_classesCached = true;
            return true;
        } catch (SQLException se) {
            err.append("JDBC error :: " + se.getMessage());
            return false;
        }
    } 

    /**
     * Attribute rows are deleted before the class row; if that first delete fails, the class row
     * is left alone. The cache changes only when both statements succeed, and an id that matches
     * no row still returns true.
     */
    public boolean deleteDb(Connection con, String id, StringBuffer err) {
        asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysExtEClassAttr where AdapterId=%s and EClassId=%s");
        su.setParms(m_adapterId, id);
        String sql1 = su.buildSql(m_isUnicode,m_dbType);
        su = new asysSqlUtils("delete from " + m_prefix + "asysExtEClass where AdapterId=%s and EClassId=%s");
        su.setParms(m_adapterId, id); 
        String sql2 = su.buildSql(m_isUnicode,m_dbType);
        boolean ret = executeSql(con, sql1, err);
        if (ret) {
            ret = executeSql(con, sql2, err);
            if (ret) {
                m_classes.remove(id);
                // Only the first vector entry with this id is removed.
                for (int i = 0; i < m_classVector.size(); i++) {
                    EClassClass e = (EClassClass)m_classVector.elementAt(i);
                    if (e.m_EClassId.equals(id)) {
                        m_classVector.removeElementAt(i);
                        break;
                    }
                }
            }
        }
        return ret; 
    } 

/**
 * A non-static inner class, so each instance reads the outer object's prefix, adapter id and
 * database settings when it builds SQL.
 */
public class EClassClass {

    public String m_EClassId = "";
    public String m_Descr = "";
    public int m_InternalContainer = 0;
    public int m_ExternalContainer = 0;
    public int m_DynamicContainer = 0;
    public String m_UserSClass = "";
    public String m_AdminSClass = "";

    /**
     * The insert is positional: AdapterId, id, descr, the three container ints, userSClass,
     * adminSClass, so the table's column order must match. The fields are set only when the insert
     * succeeds.
     */
    public boolean addDb(Connection con,String id, String descr, int icontainer, 
            int econtainer, int dcontainer, String userSClass, String adminSClass, StringBuffer err) {
        asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysExtEClass values (%s,%s,%s,%d,%d,%d,%s,%s)");
        su.setParms(m_adapterId,id,descr,Integer.toString(icontainer),Integer.toString(econtainer),Integer.toString(dcontainer),userSClass,adminSClass);
        String sql = su.buildSql(m_isUnicode,m_dbType);
        boolean ret = executeSql(con, sql, err);
        if (ret) {
            m_EClassId = id;
            m_Descr = descr;
            m_InternalContainer = icontainer;
            m_ExternalContainer = econtainer;
            m_DynamicContainer = dcontainer;
            m_UserSClass = userSClass;
            m_AdminSClass = adminSClass;
        }
        return ret;
    }

    /**
     * id appears only in the WHERE clause and m_EClassId is not changed. The fields are updated
     * only after the statement succeeds.
     */
    public boolean updateDb(Connection con, String id, String descr,
            int icontainer, int econtainer, int dcontainer,
            String userSClass, String adminSClass, StringBuffer err) {
        asysSqlUtils su = new asysSqlUtils("update "  + m_prefix + "asysExtEClass set " +
                "Descr=%s, " +
                "InternalContainer=%d, " +
                "ExternalContainer=%d, " +
                "DynamicContainer=%d, " +
                "UserSClass=%s, " +
                "AdminSClass=%s " +
                "where AdapterId=%s and EClassId=%s");
        su.setParms(descr,Integer.toString(icontainer),Integer.toString(econtainer),Integer.toString(dcontainer),userSClass, adminSClass, m_adapterId, id);
        String sql = su.buildSql(m_isUnicode,m_dbType);
        boolean ret = executeSql(con, sql, err);
        if (ret) {
            m_Descr = descr;
            m_InternalContainer = icontainer;
            m_ExternalContainer = econtainer;
            m_DynamicContainer = dcontainer;
            m_UserSClass = userSClass;
            m_AdminSClass = adminSClass;
        }
        return ret;
    }

    /**
     * String columns are trimmed. A NULL in any of them makes trim throw NullPointerException,
     * which is not an SQLException and so is not caught in cache.
     */
    public void readDb(ResultSet rs) throws SQLException {
        m_EClassId = rs.getString("EClassId").trim();
        m_Descr = rs.getString("Descr").trim();
        m_InternalContainer = rs.getInt("InternalContainer");
        m_ExternalContainer = rs.getInt("ExternalContainer");
        m_DynamicContainer = rs.getInt("DynamicContainer");
        m_UserSClass = rs.getString("UserSClass").trim();
        m_AdminSClass = rs.getString("AdminSClass").trim();
    } 

    /**
     * Set true once readDetails has loaded this class's attributes.
     */
    public boolean m_hasDetails = false;
    /**
     * Maps trimmed AttrName to trimmed AttrValue for this class.
     */
    public  Hashtable m_attrs = new Hashtable();

    /**
     * Clears the old attributes first. If attribute names repeat, the last value read wins.
     */
    public boolean readDetails(Connection con, StringBuffer err) {
        m_attrs.clear();
        try {
            Statement s = con.createStatement();
            asysSqlUtils su = new asysSqlUtils("select * from " + m_prefix + "asysExtEClassAttr " +
                    "where AdapterId=%s and EClassId=%s");
            su.setParms(m_adapterId, m_EClassId);
            ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode,m_dbType));
            while (rs.next()) {
                String attr = rs.getString("AttrName").trim();
                String val = rs.getString("AttrValue").trim();
                m_attrs.put(attr,val);
            }
            rs.close();
            s.close();
            m_hasDetails = true;
            return true;
        } catch (SQLException se) {
            err.append("JDBC error :: " + se.getMessage());
            return false;
        }
    } 

    /**
     * The row starts with an empty string and the admin security class, then the seven values in
     * the order of the columns set in getAdminResults; m_AdminSClass therefore appears twice.
     */
    public void addResAdminRow(asysParmResult res) {
        asysParmVector row = new asysParmVector();
        row.setValues("",m_AdminSClass,m_EClassId,
                m_Descr,
                Integer.toString(m_InternalContainer),
                Integer.toString(m_ExternalContainer),
                Integer.toString(m_DynamicContainer),
                m_UserSClass,
                m_AdminSClass);
        res.add(row);
    } 

    /**
     * Overwrites the result's column headers. Row order follows Hashtable enumeration, so it is
     * neither sorted nor the order of insertion.
     */
    public void addResAdminAttrs(asysParmResult res) {
        res.getColumnList().setValues("ATTR","VALUE");
        res.getColumnClass().setValues("","");
        Enumeration e = m_attrs.keys();
        while (e.hasMoreElements()) {
            String attr = (String)e.nextElement();
            String val = (String)m_attrs.get(attr);
            asysParmVector row = new asysParmVector();
            row.setValues("",m_AdminSClass,attr,val);
            res.add(row);
        }
    } 

    /**
     * Chooses insert or update from the cached map, not from the database. For example, adding "x"
     * when m_attrs lacks "x" inserts a row whose fifth column is the literal 0; adding "x" again
     * updates AttrValue instead.
     */
    public boolean addAttr(Connection con, String attr, String val, StringBuffer err) {
        String sql = "";
        if (!m_attrs.containsKey(attr)) {
            asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysExtEClassAttr values(%s,%s,%s,%s,0)");
            su.setParms(m_adapterId, m_EClassId, attr, val);
            sql = su.buildSql(m_isUnicode,m_dbType);
        } else {
            asysSqlUtils su = new asysSqlUtils("update " + m_prefix + "asysExtEClassAttr set " +
                    "AttrValue=%s where AdapterId=%s and EClassId=%s and AttrName=%s");
            su.setParms(val, m_adapterId, m_EClassId, attr);
            sql = su.buildSql(m_isUnicode,m_dbType);
        } 
        boolean ret = executeSql(con, sql, err);
        if (ret) m_attrs.put(attr, val);
        return ret;
    } 

    /**
     * The delete runs even if the attribute is not cached; the cache entry is removed only on
     * success.
     */
    public boolean deleteAttr(Connection con, String attr, StringBuffer err) {
        asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysExtEClassAttr where AdapterId=%s and EClassId=%s and AttrName=%s");
        su.setParms(m_adapterId, m_EClassId, attr); String sql = su.buildSql(m_isUnicode,m_dbType);
        boolean ret = executeSql(con, sql, err);
        if (ret) m_attrs.remove(attr);
        return ret;
    } 

    /**
     * Same layout as addResAdminRow but with the user security class and six values, matching the
     * six columns in getUserResults.
     */
    public void addResUserRow(asysParmResult res) {
        asysParmVector row = new asysParmVector();
        row.setValues(
                "",
                m_UserSClass,
                m_EClassId,
                m_Descr,
                Integer.toString(m_InternalContainer),
                Integer.toString(m_ExternalContainer),
                Integer.toString(m_DynamicContainer),
                m_UserSClass);
        res.add(row);
    }
}
    public void setAdapterId(String adapterId) { m_adapterId = adapterId; }
    /**
     * No null check of its own: a null connection gives NEEDCON only while nothing is cached, so
     * read-only calls work without a connection after the first load.
     */
    public synchronized int getAdminResults(Object con, asysParmResult res, StringBuffer err) {
        int ret = cacheSet((Connection) con, err);
        if (ret == OK) {
            res.getColumnList().setValues("CLASSID","DESCR","ICONTAIN","ECONTAIN","DCONTAIN","USERSCLASS","ADMINSCLASS");
            res.getColumnClass().setValues("","","","","","","");
            for (int i = 0; i < m_classVector.size(); i++) {
                EClassClass ec = (EClassClass)m_classVector.elementAt(i);
                ec.addResAdminRow(res);
            } 
        } 
        return ret;
    } 

    /**
     * The database insert comes first; the caches change only if it succeeds. The new entry goes
     * before the first id that sorts after it ignoring case. For ids "A","C" and new "b": "A" vs
     * "b" is negative, "C" vs "b" is positive, so "b" lands at index 1. If nothing sorts after it,
     * it is appended.
     */
    public synchronized int create(Object con,
            String id, String descr,
            int icontainer, int econtainer, int dcontainer,
            String userSClass, String adminSClass, StringBuffer err) {
        if (con == null) return NEEDCON;
        int ret = cacheSet((Connection) con, err);
        if (ret == OK) {
            EClassClass e = new EClassClass();
            if (!e.addDb((Connection)con,id,descr,icontainer,econtainer,dcontainer,userSClass,adminSClass,err)) {
                return DBERROR;
            } 
            m_classes.put(e.m_EClassId, e);
            boolean inserted = false;
            for (int i = 0; i < m_classVector.size(); i++) {
                EClassClass tst = (EClassClass)m_classVector.elementAt(i);
                int compare = tst.m_EClassId.compareToIgnoreCase(e.m_EClassId);
                if (compare > 0) {
                    m_classVector.insertElementAt(e, i);
                    inserted = true;
                    break;
                } 
            }
            if (!inserted) m_classVector.addElement(e);
        } 
        return ret;
    }

    /**
     * The id is not checked against the cache, so an unknown id still runs both deletes and
     * returns OK.
     */
    public synchronized int delete(String id, Object con, StringBuffer err) {
        if (con == null) return NEEDCON;
        int ret = cacheSet((Connection) con, err);
        if (ret == OK) {
            if (!deleteDb((Connection)con, id, err)) return DBERROR;
        }
        return ret;
    } 

    /**
     * The id must already be cached; otherwise the error text ends in E-1 and no SQL runs.
     */
    public synchronized int update(Object con, String id, String descr,
            int icontainer, int econtainer, int dcontainer,
            String userSClass, String adminSClass, StringBuffer err) {
        if (con == null) return NEEDCON;
        int ret = cacheSet((Connection) con, err);
        if (ret == OK) {
            EClassClass e = (EClassClass)m_classes.get(id);
            if (e == null) {
                err.append("EClass " + id + " not found E-1");
                return DBERROR;
            } 
            if (!e.updateDb((Connection)con,id,descr,icontainer,econtainer,dcontainer,userSClass,adminSClass,err)) {
                return DBERROR;
            } 
        }
        return ret;
    }

    /**
     * Returns the cached attributes of one class, with the column headers ATTR and VALUE set by
     * addResAdminAttrs.
     */
    public synchronized int getAttrResults(String id, Object con, asysParmResult res, StringBuffer err) {
        int ret = cacheSet((Connection) con, err);
        if (ret == OK) {
            EClassClass e = (EClassClass)m_classes.get(id);
            if (e == null) {
                err.append("EClass " + id + " not found E-2");
                return DBERROR;
            } 
            e.addResAdminAttrs(res);
        }
        return ret;
    } 

    public synchronized int addAttr(Object con, String id, String attr, String val, StringBuffer err) {
        if (con == null) return NEEDCON;
        int ret = cacheSet((Connection) con, err);
        if (ret == OK) {
            EClassClass e = (EClassClass)m_classes.get(id);
            if (e == null) {
                err.append("EClass " + id + " not found E-3");
                return DBERROR;
            } 
            if (!e.addAttr((Connection)con,attr,val,err)) return DBERROR;
        } 
        return ret;
    } 

    public synchronized int deleteAttr(Object con, String id, String attr, StringBuffer err) {
        if (con == null) return NEEDCON;
        int ret = cacheSet((Connection) con, err);
        if (ret == OK) {
            EClassClass e = (EClassClass)m_classes.get(id);
            if (e == null) {
                err.append("EClass " + id + " not found E-4");
                return DBERROR;
            }
            if (!e.deleteAttr((Connection)con,attr,err)) return DBERROR;
        }
        return ret;
    } 

    /**
     * Returns an empty string on any failure, including a load failure that appends no "not found"
     * text, so callers must check err.
     */
    public synchronized String getAdminSClass(Object con, String id, StringBuffer err) {
        String sret = "";
        int ret = cacheSet((Connection) con, err);
        if (ret == OK) {
            EClassClass e = (EClassClass)m_classes.get(id);
            if (e == null) {
                err.append("EClass " + id + " not found E-5");
            } else {
                sret = e.m_AdminSClass;
            } 
        } 
        return sret;
    } 

    /**
     * Not synchronized, unlike its neighbours. It returns the cached object itself, so later
     * changes through it show up in the cache.
     */
    public EClassClass getEClass(Object con, String id, StringBuffer err) {
        EClassClass eret = null;
        int ret = cacheSet((Connection) con, err);
        if (ret == OK) {
            eret = (EClassClass)m_classes.get(id);
            if (eret == null) {
                err.append("EClass " + id + " not found E-6");
            } 
        } 
        return eret;
    } 

    public synchronized int getUserResults(Object con, asysParmResult res, StringBuffer err) {
        int ret = cacheSet((Connection) con, err);
        if (ret == OK) {
            res.getColumnList().setValues("CLASSID","DESCR","ICONTAIN","ECONTAIN","DCONTAIN","USERSCLASS");
            res.getColumnClass().setValues("","","","","","");
            for (int i = 0; i < m_classVector.size(); i++) {
                EClassClass ec = (EClassClass)m_classVector.elementAt(i);
                ec.addResUserRow(res);
            } 
        } 
        return ret;
    } 

    /**
     * The connection is needed only for the first successful load; after that OK is returned
     * whatever is passed.
     */
    private int cacheSet(Connection con, StringBuffer err) {
        if (!m_classesCached) {
            if (con == null) return NEEDCON;
            if (!cache(con, err)) return DBERROR;
        } 
        return OK;
    }

    /**
     * The update count is ignored, so a statement that matches no rows still returns true.
     */
    private boolean executeSql(Connection con, String sql, StringBuffer err) {
        try {
            Statement s = con.createStatement();
            s.executeUpdate(sql);
            s.close();
            return true;
        } catch (SQLException se) {
            err.append("JDBC error :: " + se.getMessage());
            return false;
        }
    } 
}
