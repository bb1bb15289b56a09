/*
 * Keeps an in-memory cache of EClass rows, with their restrict and attribute rows, read from
 * prefixed database tables, and serves admin and user result listings from it. Each public
 * operation first calls cacheSet. On first use, or after setCache clears the flag, that call loads
 * every class ordered by EClassId along with each class's details. Write operations build SQL
 * through asysSqlUtils with the unicode flag, database type and table prefix set by setUnicode,
 * and run it through executeSql. They change the cached objects only when the statement succeeds.
 * Results come back as OK, NEEDCON or DBERROR, with messages appended to the caller's err buffer.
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
	Dataclass for EClass.

*/

public class asysEClass {

//=================================================================
// Constants 
//=================================================================

public static final int OK = 0;
/**
 * NEEDCON means a connection was required but null was passed. DBERROR covers both a failed
 * statement and an id that is not in the cache.
 */
public static final int NEEDCON = 1;
public static final int DBERROR = 2;

//=================================================================
// members
//=================================================================

private boolean m_classesCached = false;
/**
 * Holds the cached classes in EClassId order. cache relies on the query's ORDER BY, and create
 * inserts by case-insensitive comparison to keep that order.
 */
private Vector m_classVector = new Vector();
/**
 * Holds the same EClassClass objects as m_classVector, keyed by EClassId. create, deleteDb and
 * cache update both collections together so lookups and listings agree.
 */
private Hashtable m_classes = new Hashtable();
private boolean m_isUnicode = false;
private int m_dbType = 1;
private String m_prefix = "";

//=================================================================
// Configuration
//=================================================================

public void setUnicode(boolean isUnicode, int dbType, String prefix)
{
	// Every later SQL build reads these values. A class list already cached under an earlier
	// prefix stays in use until setCache forces a reload.
	m_isUnicode = isUnicode;
	m_dbType = dbType;
	m_prefix = prefix;
}

//=================================================================
// Inner class EClass 
//=================================================================

public class EClassClass {

/**
 * The class is an inner non-static class, so its SQL uses the enclosing object's prefix, unicode
 * flag, database type and executeSql.
 */
public String m_EClassId = "";
public String m_Descr = "";
public int m_InternalContainer = 0;
public int m_ExternalContainer = 0;
public int m_DynamicContainer = 0;
public String m_UserSClass = "";
public String m_AdminSClass = "";
public eclassSnapshot m_snapshot = null;

/**
 * The insert lists values by position: id, descr, the three container numbers, user class, then
 * admin class. The fields are filled only after the insert succeeds, so on failure create drops an
 * empty object.
 */
public boolean addDb(
	Connection con,
	String id,
	String descr, 
	int icontainer,
	int econtainer,
	int dcontainer,
	String userSClass,
	String adminSClass,
	StringBuffer err)
{
	asysSqlUtils su = new asysSqlUtils(
		"insert into " + m_prefix + 
			"asysEClass values (%s,%s,%d,%d,%d,%s,%s)");
	su.setParms(
		id,
		descr, 
		Integer.toString(icontainer),
		Integer.toString(econtainer),
		Integer.toString(dcontainer),
		userSClass,
		adminSClass);

	String sql = su.buildSql(m_isUnicode, m_dbType);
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
 * The id only selects the row and is never changed. On success the cached fields are replaced and
 * the snapshot is dropped, so the next getSnapshot rebuilds it from the new values.
 */
public boolean updateDb(
	Connection con,
	String id,
	String descr, 
	int icontainer,
	int econtainer,
	int dcontainer,
	String userSClass,
	String adminSClass,
	StringBuffer err)
{
	asysSqlUtils su = new asysSqlUtils(
		"update " + m_prefix + 
			"asysEClass " +
			"set Descr=%s, " +
				"InternalContainer=%d, " +
				"ExternalContainer=%d, " +
				"DynamicContainer=%d, " +
				"UserSClass=%s, " +
				"AdminSClass=%s " +
			"where EClassId=%s");
	su.setParms(
		descr, 
		Integer.toString(icontainer),
		Integer.toString(econtainer),
		Integer.toString(dcontainer),
		userSClass,
		adminSClass,
		id);
	String sql = su.buildSql(m_isUnicode, m_dbType);
	boolean ret = executeSql(con, sql, err);
	if (ret) {
		m_Descr = descr; 
		m_InternalContainer = icontainer;
		m_ExternalContainer = econtainer;
		m_DynamicContainer = dcontainer;
		m_UserSClass = userSClass;
		m_AdminSClass = adminSClass;
		m_snapshot = null;
	}
	return ret;
}

/**
 * Copies the current result-set row into the fields. Strings are trimmed so that cached ids and
 * map keys compare equal to caller input without surrounding spaces.
 */
public void readDb(ResultSet rs)
	throws SQLException
{
	m_EClassId = rs.getString("EClassId").trim();
	m_Descr = rs.getString("Descr").trim();
	m_InternalContainer = rs.getInt("InternalContainer");
	m_ExternalContainer = rs.getInt("ExternalContainer");
	m_DynamicContainer = rs.getInt("DynamicContainer");
	m_UserSClass = rs.getString("UserSClass").trim();
	m_AdminSClass = rs.getString("AdminSClass").trim();
}

/**
 * m_hasDetails turns true only after readDetails has loaded both lists. m_attrs maps AttrName to
 * AttrValue, and m_restricts keeps Restrict objects in query order.
 */
public boolean m_hasDetails = false;
public Hashtable m_attrs = new Hashtable();
public Vector m_restricts = new Vector();

/**
 * Both collections are cleared first, so a reload replaces the details rather than adding
 * duplicates. On an SQLException, whatever rows were read so far stay in place, m_hasDetails is
 * left unchanged, and false is returned with the message in err.
 */
public boolean readDetails(
	Connection con,
	StringBuffer err)
{
	m_attrs.clear();
	m_restricts.clear();

	try 
	{
		Restrict r;
		asysSqlUtils su;

		// Read the restricts first.
		//
		su = new asysSqlUtils(
			"select * from " + m_prefix + 
				"asysEClassRestrict where EClassId=%s");
		su.setParms(m_EClassId);
		Statement s = con.createStatement();
		ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
		while (rs.next()) 
		{
			r = new Restrict();
			r.readDb(rs);
			m_restricts.addElement(r);
		}
		rs.close();
		s.close();

		// Read the attributes.
		//
		s = con.createStatement();
		su = new asysSqlUtils(
			"select * from " + m_prefix + 
				"asysEClassAttribute where EClassId=%s");
		su.setParms(m_EClassId);
		rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
		while (rs.next()) {
			String attr = rs.getString("AttrName").trim();
			String val = rs.getString("AttrValue").trim();
			m_attrs.put(attr,val);
		}
		rs.close();
		s.close();
		m_hasDetails = true;
		return true;
	}
	catch (SQLException se) {
		err.append("JDBC error :: "+se.getMessage());
		return false;
	}
}

/**
 * Nine values are added: an empty value and the admin class come before the seven columns that
 * getAdminResults names, from CLASSID through ADMINSCLASS.
 */
public void addResAdminRow(asysParmResult res)
{
	asysParmVector row = new asysParmVector();
	row.setValues(
		"",
		m_AdminSClass,
		m_EClassId, 
		m_Descr,
		Integer.toString(m_InternalContainer), 
		Integer.toString(m_ExternalContainer), 
		Integer.toString(m_DynamicContainer), 
		m_UserSClass,
		m_AdminSClass);
	res.add(row);
}

/**
 * Sets the ATTR/VALUE headers on res and then adds one row per attribute. Rows follow Hashtable
 * key order, which is unspecified.
 */
public void addResAdminAttrs(asysParmResult res)
{
	res.getColumnList().setValues("ATTR","VALUE");
	res.getColumnClass().setValues("","");
	Enumeration e = m_attrs.keys();
	while ( e.hasMoreElements() ) {
		String attr = (String) e.nextElement();
		String val = (String) m_attrs.get(attr);
		asysParmVector row = new asysParmVector();
		row.setValues("",m_AdminSClass,attr,val);
		res.add(row);
	}
}

/**
 * The snapshot is dropped before the SQL runs, so it is rebuilt even if the statement fails.
 * Insert or update is chosen from the cached map. For example, a first call with "color" inserts
 * (EClassId,"color",val), and a second call with "color" updates that row's AttrValue.
 */
public boolean addAttr(
	Connection con,
	String attr,
	String val,
	StringBuffer err)
{
	String sql = "";
	m_snapshot = null;

	if ( !m_attrs.containsKey(attr) ) {

		// New attr
		//
		asysSqlUtils su = new asysSqlUtils(
			"insert into " + m_prefix + 
				"asysEClassAttribute " +
				"values(%s,%s,%s)");
		su.setParms(m_EClassId,attr,val);
		sql = su.buildSql(m_isUnicode, m_dbType);
	}
	else {

		// Existing attr.
		//
		asysSqlUtils su = new asysSqlUtils(
			"update " + m_prefix + 
				"asysEClassAttribute " +
				"set AttrValue=%s " +
				"where EClassId=%s and AttrName=%s");
		su.setParms(val,m_EClassId,attr);
		sql = su.buildSql(m_isUnicode, m_dbType);
	}

	boolean ret = executeSql(con,sql,err);
	if ( ret ) {
		m_attrs.put(attr,val);
	}
	return ret;
}

/**
 * The delete runs even when the attribute is not cached. The cache entry is removed only on
 * success, and removing an absent key has no effect.
 */
public boolean deleteAttr(
	Connection con,
	String attr, 
	StringBuffer err)
{
	m_snapshot = null;
	asysSqlUtils su = new asysSqlUtils(
		"delete from " + m_prefix + 
			"asysEClassAttribute " +
			"where EClassId=%s and AttrName=%s");
	su.setParms(m_EClassId,attr);
	String sql = su.buildSql(m_isUnicode, m_dbType);

	boolean ret = executeSql(con,sql,err);
	if ( ret ) {
		m_attrs.remove(attr);
	}
	return ret;
}

/**
 * Each row carries the restrict type as a decimal string plus its value, and rows follow the order
 * of m_restricts.
 */
public void addResAdminRestricts(asysParmResult res)
{
	res.getColumnList().setValues("RTYPE","VALUE");
	res.getColumnClass().setValues("","");
	for (int i=0; i<m_restricts.size(); i++) {
		Restrict r = (Restrict) m_restricts.elementAt(i);
		asysParmVector row = new asysParmVector();
		row.setValues("",
			m_AdminSClass,Integer.toString(r.m_RestrictType),r.m_Value);
		res.add(row);
	}
}

/**
 * Only an exact type-and-value pair counts as an existing restrict. With (2,"x") cached, a call
 * with (2,"x") takes the update branch, while (2,"y") inserts a new row and appends a new
 * Restrict.
 */
public boolean addRestrict(
	Connection con,
	int rtype,
	String val,
	StringBuffer err)
{
	String sql = "";
	m_snapshot = null;
	boolean found = false;
	Restrict r = null;
	for (int i=0; i<m_restricts.size(); i++) {
		r = (Restrict) m_restricts.elementAt(i);
		// A match needs the same type and the same value. When found, the update below matches on
		// type and value, so only the rows equal to this cached entry are touched.
		if ( r.m_RestrictType == rtype && r.m_Value.equals(val) ) {
			found = true;
			break;
		}
	}

	if ( !found ) {
		// no matching restrict. new one.
		//
		asysSqlUtils su = new asysSqlUtils(
			"insert into " + m_prefix + 
				"asysEClassRestrict values(%s,%d,%s)");
		su.setParms(m_EClassId,Integer.toString(rtype),val);
		sql = su.buildSql(m_isUnicode, m_dbType);
	}
	else {
		asysSqlUtils su = new asysSqlUtils(
			"update " + m_prefix + 
				"asysEClassRestrict " +
				"set Value=Value " +
				"where EClassId=%s and RestrictType=%d and Value=%s");
		su.setParms(m_EClassId,Integer.toString(rtype),val);
		sql = su.buildSql(m_isUnicode, m_dbType);
	}

	boolean ret = executeSql(con,sql,err);
	if ( ret && found ) {
		// r still refers to the matched entry because the loop breaks on a match.
		r.m_Value = val;
	}
	else if (ret && !found) {
		// A fresh object is needed here because after an unmatched loop r points at the last
		// element, or is null when the list is empty.
		r = new Restrict();
		r.m_EClassId = m_EClassId;
		r.m_RestrictType = rtype;
		r.m_Value = val;
		m_restricts.addElement(r);
	}
	return ret;
}

/**
 * The SQL deletes every row with this type and value. On success the cache drops only the first
 * matching entry.
 */
public boolean deleteRestrict(
	Connection con,
	int rtype,
	String val,
	StringBuffer err)
{
	m_snapshot = null;
	asysSqlUtils su = new asysSqlUtils(
		"delete from " + m_prefix + 
			"asysEClassRestrict " +
			"where EClassId=%s and RestrictType=%d and Value=%s");
	su.setParms(m_EClassId, Integer.toString(rtype), val);
	String sql = su.buildSql(m_isUnicode, m_dbType);

	boolean ret = executeSql(con,sql,err);
	if ( ret ) {
		for (int i=0; i<m_restricts.size(); i++) {
			Restrict r = (Restrict) m_restricts.elementAt(i);
			if ( r.m_RestrictType == rtype && r.m_Value.equals(val) ) {
				m_restricts.removeElementAt(i);
				break;
			}
		}
	}
	return ret;
}

/**
 * Eight values are added: an empty value and the user class come before the six columns named in
 * getUserResults. The admin class is not included.
 */
public void addResUserRow(asysParmResult res)
{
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

};//end EClass class

//=========================================
// Restricts 
//=========================================

private class Restrict {

/**
 * m_RestrictType and m_Value are the pair that addRestrict and deleteRestrict match on. They are
 * set by readDb or directly by addRestrict.
 */
public String m_EClassId = "";
public int m_RestrictType;
public String m_Value;

/**
 * Reads one asysEClassRestrict row and trims the string columns, as the class reader does.
 */
public void readDb(ResultSet rs)
	throws SQLException
{
	m_EClassId = rs.getString("EClassId").trim();
	m_RestrictType = rs.getInt("RestrictType");
	m_Value = rs.getString("Value").trim();
}

}; // class Restrict

//#######################################
//#######################################
//#######################################

//=================================================================
// PUBLIC METHODS
//=================================================================

// getAdminResults
//
public synchronized int getAdminResults(Object con,
	asysParmResult res,
	StringBuffer err)
{
	// con may be null once the cache is loaded, because cacheSet needs it only for loading.
	// Headers and rows are added only when the result is OK.
	int ret = cacheSet((Connection)con, err);
	if ( ret == OK ) 
	{
		res.getColumnList().setValues(
			"CLASSID","DESCR","ICONTAIN","ECONTAIN","DCONTAIN","USERSCLASS","ADMINSCLASS");
		res.getColumnClass().setValues("","","","","","","");
		for (int i=0; i<m_classVector.size(); i++) {
			EClassClass ec = (EClassClass) m_classVector.elementAt(i);
			ec.addResAdminRow(res);
		}
	}

	return ret;
}

// create
//
public synchronized int create(
	Object con,
	String id, 
	String descr,
	int icontainer,
	int econtainer,
	int dcontainer,
	String userSClass,
	String adminSClass,
	StringBuffer err)
{
	// A connection is always needed here because the insert runs even when the cache is already
	// loaded.
	if ( con == null) {
		return NEEDCON;
	}
	int ret = cacheSet((Connection)con, err);
	if ( ret == OK ) {

		// Create & store the class.
		//
		EClassClass e = new EClassClass();
		if ( !e.addDb(
			(Connection)con, 
			id,
			descr, 
			icontainer,
			econtainer,
			dcontainer,
			userSClass,
			adminSClass,
			err
			) ) 
		{
			return DBERROR;
		}
		// The map and the vector receive the new class only after the insert succeeds.
		m_classes.put(e.m_EClassId,e);

		// And keep it sorted in the vector!
		//
		boolean inserted = false;
		// Inserts before the first id that sorts higher, ignoring case. With "alpha" and "delta"
		// cached, a new "Beta" compares negative against "alpha" and positive against "delta", so
		// it lands at index 1.
		for (int i=0; i<m_classVector.size(); i++) {
			EClassClass tst = (EClassClass) m_classVector.elementAt(i);
			int compare = tst.m_EClassId.compareToIgnoreCase(e.m_EClassId);
			if ( compare > 0 ) {
				m_classVector.insertElementAt(e,i);
				inserted = true;
				break;
			}
		}

		// Must be highest value, append at end.
		//
		if ( !inserted ) {
			m_classVector.addElement(e);
		}
	}

	return ret;
}

// delete
//
public synchronized int delete(String id, 
	Object con,
	StringBuffer err)
{
	// The null check comes before cacheSet because deleteDb always needs a live connection.
	if ( con == null ) {
		return NEEDCON;
	}

	int ret = cacheSet((Connection)con,err);
	if ( ret == OK ) {

		// Remove the class from the database
		// and the cache.
		//
		if ( !deleteDb((Connection)con, id, err) ) {
			return DBERROR;
		}
	}

	return ret;
}

// update
//
public synchronized int update(
	Object con,
	String id, 
	String descr,
	int icontainer,
	int econtainer,
	int dcontainer,
	String userSClass,
	String adminSClass,
	StringBuffer err)
{
	if ( con == null) {
		return NEEDCON;
	}
	int ret = cacheSet((Connection)con,err);
	if ( ret == OK ) 
	{
		// The id is looked up in the cache, not the table, so a row that was added outside this
		// object is reported as not found until a reload.
		EClassClass e = (EClassClass)m_classes.get(id);
		if ( e == null ) {
			err.append("EClass "+id+" not found A-1");
			return DBERROR;
		}

		if (!e.updateDb(
			(Connection)con, 
			id,
			descr, 
			icontainer,
			econtainer,
			dcontainer,
			userSClass,
			adminSClass,
			err)) 
		{
			return DBERROR;
		}
	}
	return ret;
}

// getAttrResults
//
public synchronized int getAttrResults(
	String id, 
	Object con,
	asysParmResult res,
	StringBuffer err)
{
	// This listing can run with a null con once the cache is loaded. The attribute rows come from
	// details that were read when the cache was loaded.
	int ret = cacheSet((Connection)con,err);
	if ( ret == OK ) {
		EClassClass e = (EClassClass)m_classes.get(id);
		if ( e == null ) {
			err.append("EClass "+id+" not found A-2");
			return DBERROR;
		}
		e.addResAdminAttrs(res);
	}

	return ret;
}

// addAttr
//
public synchronized int addAttr(Object con, String id, 
	String attr, 
	String val,
	StringBuffer err)
{
	if ( con == null) {
		return NEEDCON;
	}
	int ret = cacheSet((Connection)con,err);
	if ( ret == OK ) {
		EClassClass e = (EClassClass)m_classes.get(id);
		if ( e == null ) {
			err.append("EClass "+id+" not found A-3");
			return DBERROR;
		}
		if ( !e.addAttr((Connection)con,attr,val,err) ) {
			return DBERROR;
		}
	}
	return ret;
}

// deleteAttr
//
public synchronized int deleteAttr(Object con,
	String id, 
	String attr, 
	StringBuffer err)
{
	if ( con == null) {
		return NEEDCON;
	}
	int ret = cacheSet((Connection)con,err);
	if ( ret == OK ) {
		EClassClass e = (EClassClass)m_classes.get(id);
		if ( e == null ) {
			err.append("EClass "+id+" not found A-4");
			return DBERROR;
		}
		if ( !e.deleteAttr((Connection)con,attr,err) ) {
			return DBERROR;
		}
	}
	return ret;
}

// getRestrictResults
//
public synchronized int getRestrictResults(
	String id, 
	Object con,
	asysParmResult res,
	StringBuffer err)
{
	int ret = cacheSet((Connection)con,err);
	if ( ret == OK ) {
		EClassClass e = (EClassClass)m_classes.get(id);
		if ( e == null ) {
			err.append("EClass "+id+" not found A-5");
			return DBERROR;
		}
		e.addResAdminRestricts(res);
	}
	return ret;
}

// addRestrict
//
public synchronized int addRestrict(Object con, 
	String id, 
	int rType,
	String val, 
	StringBuffer err)
{
	if ( con == null) {
		return NEEDCON;
	}
	int ret = cacheSet((Connection)con,err);
	if ( ret == OK ) {
		EClassClass e = (EClassClass)m_classes.get(id);
		if ( e == null ) {
			err.append("EClass "+id+" not found A-6");
			return DBERROR;
		}
		if ( !e.addRestrict((Connection)con,rType,val,err) ) {
			return DBERROR;
		}
	}
	return ret;
}

// deleteRestrict
//
public synchronized int deleteRestrict(Object con,
	String id, 
	int rType,
	String val, 
	StringBuffer err)
{
	if ( con == null) {
		return NEEDCON;
	}
	int ret = cacheSet((Connection)con,err);
	if ( ret == OK ) {
		EClassClass e = (EClassClass)m_classes.get(id);
		if ( e == null ) {
			err.append("EClass "+id+" not found A-7");
			return DBERROR;
		}
		if ( !e.deleteRestrict((Connection)con,rType,val,err) ) {
			return DBERROR;
		}
	}
	return ret;
}

// getAdminSClass
//
public synchronized String getAdminSClass(Object con,
	String id, 
	StringBuffer err)
{
	// An empty string comes back both when loading fails and when the id is unknown, so the caller
	// has to check err to tell these apart from a class whose admin class is empty.
	String sret = "";
	int ret = cacheSet((Connection)con,err);
	if ( ret == OK ) {
		EClassClass e = (EClassClass)m_classes.get(id);
		if ( e == null ) {
			err.append("EClass "+id+" not found A-8");
		}
		else {
			sret = e.m_AdminSClass;
		}
	}
	return sret;
}

// getEClass
//
public EClassClass getEClass(Object con, String id, StringBuffer err)
{
	// Returns the cached object itself, so the caller's changes to its fields show up in later
	// listings and lookups.
	EClassClass eret = null;
	int ret = cacheSet((Connection)con,err);
	if ( ret == OK ) {
		eret = (EClassClass)m_classes.get(id);
		if ( eret == null ) {
			err.append("EClass "+id+" not found A-9");
		}
	}
	return eret;
}

// Snapshot
//
public synchronized eclassSnapshot getSnapshot(
		Object con, String id, StringBuffer err)
{
	// The snapshot for a class is built once and reused until updateDb or an attribute or restrict
	// change sets m_snapshot back to null.
	eclassSnapshot sret = null;
	int ret = cacheSet((Connection)con,err);

	if ( ret == OK ) {
		EClassClass ec = (EClassClass)m_classes.get(id);
		if ( ec == null ) {
			err.append("EClass "+id+" not found A-10");
		}
		else if ( ec.m_snapshot != null ) {
			sret = ec.m_snapshot;
		}
		else {
			sret = new eclassSnapshot();
			// The snapshot is stored on the class before it is filled. Filling happens within this
			// synchronized method, so it completes before any other synchronized call can see it.
			ec.m_snapshot = sret;
			sret.m_EClassId = ec.m_EClassId;
			sret.m_Descr = ec.m_Descr;
			sret.m_InternalContainer = ec.m_InternalContainer;
			sret.m_ExternalContainer = ec.m_ExternalContainer;
			sret.m_DynamicContainer = ec.m_DynamicContainer;
			sret.m_UserSClass = ec.m_UserSClass;
			sret.m_AdminSClass = ec.m_AdminSClass;
			// The arrays are sized from the current list and map sizes, so each index below stays
			// in range.
			sret.m_restrictTypes = new int[ec.m_restricts.size()];
			sret.m_restrictVals = new String[ec.m_restricts.size()];
			sret.m_attrs = new String[ec.m_attrs.size()];
			sret.m_attrVals = new String[ec.m_attrs.size()];
			for (int i=0; i<ec.m_restricts.size(); i++) {
				Restrict r = (Restrict) ec.m_restricts.elementAt(i);
				sret.m_restrictTypes[i] = r.m_RestrictType;
				sret.m_restrictVals[i] = r.m_Value;
			}
			// Keys and values are filled in parallel with one counter, so m_attrs[i] always pairs
			// with m_attrVals[i].
			int i = 0;
			Enumeration e = ec.m_attrs.keys();
			while (e.hasMoreElements()) {
				sret.m_attrs[i] = (String) e.nextElement();
				sret.m_attrVals[i] = (String)ec.m_attrs.get(sret.m_attrs[i]);
				i++;
			}
		}
	}
	return sret;
}

// getUserResults
//
public synchronized int getUserResults(Object con,
	asysParmResult res,
	StringBuffer err)
{
	int ret = cacheSet((Connection)con, err);
	if ( ret == OK ) 
	{
		res.getColumnList().setValues(
			"CLASSID","DESCR","ICONTAIN","ECONTAIN","DCONTAIN","USERSCLASS");
		res.getColumnClass().setValues("","","","","","");
		for (int i=0; i<m_classVector.size(); i++) {
			EClassClass ec = (EClassClass) m_classVector.elementAt(i);
			ec.addResUserRow(res);
		}
	}

	return ret;
}

//*****************************
// Private Methods 
//*****************************

private int cacheSet(Connection con, StringBuffer err)
{
	// Once the cache is loaded this returns OK without touching con, even when con is null.
	if ( !m_classesCached ) {
		if ( con == null ) {
			return NEEDCON;
		}
		if ( !cache(con,err) ) {
			return DBERROR;
		}
	}
	return OK;
}

/**
 * Clearing the flag makes the next public call reload every class and its details from the
 * database.
 */
public void setCache()
{
	m_classesCached = false;
}

/**
 * The cache is cleared before loading. If loading fails the flag stays false, so the next call
 * clears any partial content and tries again.
 */
private synchronized boolean cache(Object con, StringBuffer err)
{
	Connection dbcon = (Connection)con;

	// The flag is checked again here because cache is also guarded separately from cacheSet's own
	// check.
	if (m_classesCached) {
		return true;
	}
	m_classesCached = false;
	m_classVector.clear();
	m_classes.clear();

	try 
	{
		// Read in the basic classes.
		//
		Statement s = dbcon.createStatement();
		ResultSet rs = s.executeQuery(
			"select * from " + m_prefix + 
				"asysEClass order by EClassId");
		while (rs.next()) {
			EClassClass ec = new EClassClass();
			ec.readDb(rs);
			m_classVector.addElement(ec);
			m_classes.put(ec.m_EClassId,ec);
		}
		rs.close();
		s.close();

		// Now go fetch all the details for each
		// one.
		//
		for (int i=0; i<m_classVector.size(); i++) {
			EClassClass ec = (EClassClass) m_classVector.elementAt(i);
			if (!ec.readDetails(dbcon,err) ) {
				return false;
			}
		}

		m_classesCached = true;
		return true;
	}
	catch (SQLException se) {
		err.append("JDBC error :: "+se.getMessage());
		return false;
	}
}

/**
 * Deletes restrict rows, then attribute rows, then the class row. Each statement runs only if the
 * previous one succeeded. Deletes that already ran are not undone by this method, and the cache
 * changes only after all three succeed.
 */
private boolean deleteDb(
	Connection con,
	String id,
	StringBuffer err)
{
	asysSqlUtils su = new asysSqlUtils(
		"delete from " + m_prefix + "asysEClassRestrict where EClassId=%s");
	su.setParms(id);
	String sql1 = su.buildSql(m_isUnicode, m_dbType);
	su = new asysSqlUtils(
		"delete from " + m_prefix + "asysEClassAttribute where EClassId=%s");
	su.setParms(id);
	String sql2 = su.buildSql(m_isUnicode, m_dbType);
	su = new asysSqlUtils(
		"delete from " + m_prefix + "asysEClass where EClassId=%s");
	su.setParms(id);
	String sql3 = su.buildSql(m_isUnicode, m_dbType);

	boolean ret = executeSql(con, sql1, err);
	if (ret) {
		ret = executeSql(con, sql2, err);
		if ( ret ) {
			ret = executeSql(con, sql3, err);
			if (ret) {
				m_classes.remove(id);
				for (int i=0; i<m_classVector.size(); i++) {
					EClassClass e = (EClassClass) m_classVector.elementAt(i);
					if ( e.m_EClassId.equals(id) ) {
						m_classVector.removeElementAt(i);
						break;
					}
				}
			}
		}
	}

	return ret;
}

//*****************************
// Private Helper Methods. 
//*****************************

private boolean executeSql(Connection con, String sql, StringBuffer err) 
{
	try 
	{
		Statement s = con.createStatement();
		s.executeUpdate(sql);
		s.close();
		return true;
	}
	catch (SQLException se) {
		err.append("JDBC error :: "+se.getMessage());
		return false;
	}
}

} //asysEclass
