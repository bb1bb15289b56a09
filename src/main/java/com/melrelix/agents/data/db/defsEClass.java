/*
 * Keeps an in-memory copy of one adapter's EClass definitions, each with its statements,
 * attributes, functions and function parameters, read from the prefixed asysDb* tables on first
 * use. Most public synchronized methods first call cacheSet, which runs cache() once and
 * afterwards answers from memory. Lookups go through m_eclasses, and listings walk m_eclassVector.
 * Mutators write to the database and, on success, change the cached objects. Inner classes each
 * mirror one table row and use the outer adapter id, prefix, unicode flag, database type and
 * executeSql. Results come back as OK, NEEDCON or DBERROR, with error text appended to the
 * caller's StringBuffer.
 */
package com.melrelix.agents.data.db;

import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysSqlUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Outer holder of the cache. Its non-static inner classes read m_prefix, m_isUnicode, m_dbType and
 * m_adapterId directly, so one instance serves one adapter id and table prefix at a time.
 */
public class defsEClass {
	/**
	 * Adapter id bound into the load query, the outer deleteDb and every insert statement; empty
	 * until setAdapterId is called.
	 */
	private String m_adapterId;

	/**
	 * Return codes of the public methods: OK on success, NEEDCON when a connection is required but
	 * null, DBERROR for a database failure or a missing EClass, statement or function.
	 */
	public static final int OK = 0;
	public static final int NEEDCON = 1;
	public static final int DBERROR = 2;
	
	/**
	 * True only after cache() has read all tables without an SQLException. cacheSet uses it to
	 * skip reloading, and only cache() itself sets it back to false.
	 */
	private boolean m_eclassCached;
	/**
	 * Cached EClasses in listing order: database order by EClassId after a load, with later
	 * creations inserted by case-insensitive comparison.
	 */
	private Vector m_eclassVector;
	/**
	 * Holds the same EClass objects as m_eclassVector, keyed by exact EClassId; createEClass and
	 * deleteEClass keep the two in step.
	 */
	private Hashtable m_eclasses;
	private boolean m_isUnicode;
	private int m_dbType;
	private String m_prefix;

	public defsEClass()
	{
		m_adapterId = "";
		m_eclassCached = false;
		m_eclassVector = new Vector();
		m_eclasses = new Hashtable();
		m_isUnicode = false;
		// Database type 1 until setUnicode supplies another. The value is passed to every buildSql
		// call, and when it is 6 it also switches the statement column name.
		m_dbType = 1;
		m_prefix = "";
	}
	
	/**
	 * Sets the values used whenever SQL text is built. Call it before the first cache load so the
	 * load queries use the right prefix and column names.
	 */
	public void setUnicode(boolean val,int dbType,String prefix)
	{
		m_isUnicode = val;
		m_dbType = dbType;
		m_prefix = prefix;
	}
	
	/**
	 * Loads the whole cache: one query for this adapter's EClass rows, then per EClass the
	 * statement, attribute and function queries, and per function its parameter query. An
	 * SQLException appends its text to err and returns false.
	 */
	private boolean cache(Object con,StringBuffer err)
	{
		// Callers pass con as Object; it must be a java.sql.Connection, or this cast throws
		// ClassCastException.
		Connection dbcon = (Connection) con;
		// Cleared before querying so a reload never mixes old and new objects. On failure the
		// collections may hold a partial load while the flag stays false, so the next cacheSet
		// starts over.
		m_eclassCached = false;
		m_eclassVector.clear();
		m_eclasses.clear();
		
		try {
			Statement s = dbcon.createStatement();
			asysSqlUtils su = new asysSqlUtils(
				"select * from " + m_prefix + "asysDbEClass where AdapterId=%s order by EClassId");
			su.setParms(m_adapterId);
			ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode,m_dbType));
			while (rs.next())
			{
				EClassClass ec = new EClassClass();
				ec.readDb(rs);
				m_eclassVector.addElement(ec);
				// Hashtable put replaces an earlier entry with the same EClassId, while the vector
				// keeps both objects.
				m_eclasses.put(ec.m_EClassId,ec);
			}
			// Details are read only after this result set is closed, so each readDetails query
			// runs while no outer Statement is open.
			rs.close(); s.close();
			
			for (int i=0; i<m_eclassVector.size(); ++i)
			{
				EClassClass ec = (EClassClass) m_eclassVector.elementAt(i);
				ec.readDetails(dbcon);
			}
			
			m_eclassCached = true;
		} catch (SQLException se)
		{
			err.append("JDBC error :: " + se.getMessage());
			return false;
		}			
		
		return true;
	}

	/**
	 * Removes one EClass and its child rows, children first: function parms, functions,
	 * attributes, statements, then the EClass row. All five SQL strings are built before any runs.
	 * Touches only the database; deleteEClass updates the cache.
	 */
	public boolean deleteDb(Connection con,String id,StringBuffer err)
	{
		// delete function parms
		asysSqlUtils su = new asysSqlUtils(
			"delete from " + m_prefix + "asysDbFunctionParm where AdapterId=%s and EClassId=%s");
		su.setParms(m_adapterId,id);
		String sql0 = su.buildSql(m_isUnicode,m_dbType);

		// delete functions
		su = new asysSqlUtils(
			"delete from " + m_prefix + "asysDbFunction where AdapterId=%s and EClassId=%s");
		su.setParms(m_adapterId,id);
		String sql1 = su.buildSql(m_isUnicode,m_dbType);

		// delete attributes
		su = new asysSqlUtils(
			"delete from " + m_prefix + "asysDbEClassAttr where AdapterId=%s and EClassId=%s");
		su.setParms(m_adapterId,id);
		String sql2 = su.buildSql(m_isUnicode,m_dbType);
		
		// delete statements
		su = new asysSqlUtils(
			"delete from " + m_prefix + "asysDbEClassStatement where AdapterId=%s and EClassId=%s");
		su.setParms(m_adapterId,id);
		String sql3 = su.buildSql(m_isUnicode,m_dbType);
		
		// delete eclass
		su = new asysSqlUtils(
			"delete from " + m_prefix + "asysDbEClass where AdapterId=%s and EClassId=%s");
		su.setParms(m_adapterId,id);
		String sql4 = su.buildSql(m_isUnicode,m_dbType);
		
		// Each step runs only if every earlier one returned true. For example, a failure on the
		// attribute delete leaves sql3 and sql4 unrun and returns false. Rows deleted by earlier
		// steps are not restored here, so what happens to them depends on the connection's commit
		// mode.
		boolean ret = executeSql(con,sql0,err);
		if (ret)
			ret = executeSql(con,sql1,err);
		if (ret)
			ret = executeSql(con,sql2,err);
		if (ret)
			ret = executeSql(con,sql3,err);
		if (ret)
			ret = executeSql(con,sql4,err);
		return ret;
	}
	
 	/**
 	 * One cached asysDbEClass row plus its statements, attributes and functions. As an inner
 	 * class, it builds SQL with the outer prefix, unicode flag and database type and writes
 	 * through the outer executeSql.
 	 */
 	public class EClassClass {
 		public String m_AdapterId;
		public String m_EClassId;
		/**
		 * Id of the content statement. buildContent, updateResAdminRow and updateAttrUserResult
		 * look it up in m_stmts.
		 */
		public int m_StatementId;
		public int m_ContentType;
		public String m_ContentParms;
		public String m_SClassStatement;
		public String m_UserSClass;
		public String m_AdminSClass;
		
		/**
		 * Inserts a new EClass row for the outer adapter id. Only if the insert succeeds are the
		 * values copied into this object; numbers go in as strings for the %d slots.
		 */
		public boolean addDb(Connection con,String id,int statementId,int contentType,
			String contentParms,String sClassStatement,String userSClass,String adminSClass,StringBuffer err)
		{
			asysSqlUtils su = new asysSqlUtils(
				"insert into " + m_prefix + "asysDbEClass values (%s,%s,%d,%d,%s,%s,%s,%s)");
			su.setParms(m_adapterId,id,Integer.toString(statementId),Integer.toString(contentType),
				contentParms,sClassStatement,userSClass,adminSClass);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				m_EClassId = id;
				m_StatementId = statementId;
				m_ContentType = contentType;
				m_ContentParms = contentParms;
				m_SClassStatement = sClassStatement;
				m_UserSClass = userSClass;
				m_AdminSClass = adminSClass;
			}
			return ret;
		}

		/**
		 * Rewrites the five editable columns for this EClass, matched on adapter id and
		 * m_EClassId; the id and statement id stay. Fields change only after the update succeeds,
		 * so on failure the cache still matches the previous row.
		 */
		public boolean updateDb(Connection con,int contentType,
			String contentParms,String sClassStatement,String userSClass,String adminSClass,StringBuffer err)
		{
			asysSqlUtils su = new asysSqlUtils(
				"update " + m_prefix + "asysDbEClass set ContentType=%d,ContentParms=%s,SClassStatement=%s,UserSClass=%s,AdminSClass=%s " +
				"where AdapterId=%s and EClassId=%s");
			su.setParms(Integer.toString(contentType),contentParms,sClassStatement,userSClass,adminSClass,
				m_adapterId,m_EClassId);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				m_ContentType = contentType;
				m_ContentParms = contentParms;
				m_SClassStatement = sClassStatement;
				m_UserSClass = userSClass;
				m_AdminSClass = adminSClass;
			}
			return ret;
		}
		
		/**
		 * Fills the fields from the current row of rs, trimming the strings. A SQL NULL in any
		 * trimmed column makes getString return null and trim throw NullPointerException.
		 */
		public void readDb(ResultSet rs) throws SQLException
		{
			m_AdapterId = rs.getString("AdapterId").trim();
			m_EClassId = rs.getString("EClassId").trim();
			m_StatementId = rs.getInt("StatementId");
			m_ContentType = rs.getInt("ContentType");
			m_ContentParms = rs.getString("ContentParms").trim();
			m_SClassStatement = rs.getString("SClassStatement").trim();
			m_UserSClass = rs.getString("UserSClass").trim();
			m_AdminSClass = rs.getString("AdminSClass").trim();
		}

		/**
		 * Builds one admin listing row: two leading values, the second being the admin security
		 * class, then eight values in the column order set by getAdminResults. The content
		 * statement text comes from the entry in m_stmts whose id matches m_StatementId; if none
		 * matches, that column is empty.
		 */
		public void updateResAdminRow(asysParmVector row)
		{
			String contentStatement = "";
			for (int i=0; i<m_stmts.size(); ++i) {
				StatementClass sc = (StatementClass) m_stmts.elementAt(i);
				if (m_StatementId == sc.m_StatementId) {
					contentStatement = sc.m_Statement;
					break;
				}
			}
			row.setValues("",m_AdminSClass,
				m_EClassId,
				Integer.toString(m_StatementId),
				Integer.toString(m_ContentType),
				contentStatement,
				m_ContentParms,m_SClassStatement,m_UserSClass,m_AdminSClass);
		}
		
		/**
		 * Builds one user listing row for the six columns of getUserResults, after two empty
		 * leading values. The EClass id fills both ECLASSID and DESCR, the three container columns
		 * get "0", and the user security class comes last.
		 */
		public void updateResUserRow(asysParmVector row)
		{
			row.setValues("","",
				m_EClassId,
				m_EClassId,
				"0","0","0",m_UserSClass);
		}
			
		/**
		 * Child rows filled by readDetails or by the add methods. m_stmts holds StatementClass,
		 * m_attrs holds EAttrClass and m_funcs holds FunctionClass objects.
		 */
		public Vector m_stmts;
		public Vector m_attrs;
		public Vector m_funcs;
		
		public EClassClass()
		{
			m_stmts = new Vector();
			m_attrs = new Vector();
			m_funcs = new Vector();
		}
		
		/**
		 * Loads this EClass's statements, attributes and functions, matched on the row's own
		 * adapter id and EClass id, then each function's parameters. Functions come back ordered
		 * by FuncName. It appends without clearing, and cache() calls it only on newly created
		 * objects, so each list starts empty. An SQLException propagates to cache().
		 */
		public void readDetails(Connection con) throws SQLException
		{
			Statement s = con.createStatement();
			asysSqlUtils su = new asysSqlUtils(
				"select * from " + m_prefix + "asysDbEClassStatement where AdapterId=%s and EClassId=%s order by EClassId");
			su.setParms(m_AdapterId,m_EClassId);
			ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode,m_dbType));
			while (rs.next())
			{
				StatementClass sc = new StatementClass();
				sc.readDb(rs);
				m_stmts.addElement(sc);
			}
			rs.close(); s.close();
			
			s = con.createStatement();
			su = new asysSqlUtils(
				"select * from " + m_prefix + "asysDbEClassAttr where AdapterId=%s and EClassId=%s order by EClassId");
			su.setParms(m_AdapterId,m_EClassId);
			rs = s.executeQuery(su.buildSql(m_isUnicode,m_dbType));
			while (rs.next())
			{
				EAttrClass ec = new EAttrClass();
				ec.readDb(rs);
				m_attrs.addElement(ec);
			}
			rs.close(); s.close();
			
			s = con.createStatement();
			su = new asysSqlUtils(
				"select * from " + m_prefix + "asysDbFunction where AdapterId=%s and EClassId=%s order by FuncName");
			su.setParms(m_AdapterId,m_EClassId);
			rs = s.executeQuery(su.buildSql(m_isUnicode,m_dbType));
			while (rs.next())
			{
				FunctionClass fc = new FunctionClass();
				fc.readDb(rs);
				m_funcs.addElement(fc);
			}
			rs.close(); s.close();
			
			// Parameters are read after the function result set is closed, with one query per
			// function.
			for (int i=0; i<m_funcs.size(); ++i)
			{
				FunctionClass fc = (FunctionClass) m_funcs.elementAt(i);
				fc.readDetails(con);
			}
		}
		
		/**
		 * Inserts a statement row and adds it to m_stmts only on success. No check for an existing
		 * statement id is made here.
		 */
		public boolean addStatement(Connection con,int statementId,String statement,StringBuffer err)
		{
			StatementClass sc = new StatementClass();
			boolean ret = sc.addDb(con,m_EClassId,statementId,statement,err);
			if (ret) m_stmts.addElement(sc);
			return ret;
		}
		
		/**
		 * Updates the first cached statement with this id. Returns false with nothing appended to
		 * err when none matches.
		 */
		public boolean updateStatement(Connection con,int statementId,String statement,StringBuffer err)
		{
			for (int i=0; i<m_stmts.size(); ++i) {
				StatementClass sc = (StatementClass) m_stmts.elementAt(i);
				if (statementId == sc.m_StatementId) {
					return sc.updateDb(con,m_EClassId,statementId,statement,err);
				}
			}
			return false;
		}
		
		/**
		 * Appends this EClass's content settings to the caller's buffers, along with the text of
		 * the statement whose id equals m_StatementId. Success is judged by the statement buffer's
		 * length. A missing statement, or one with empty text, gives DBERROR with the other four
		 * buffers already filled. The caller must pass an empty statement buffer for this check to
		 * hold.
		 */
		public int buildContent(StringBuffer cType,StringBuffer cParms,
								StringBuffer statement,StringBuffer userSClass,
								StringBuffer sClassStmt,StringBuffer err)
		{
			cType.append(Integer.toString(m_ContentType));
			cParms.append(m_ContentParms);
			userSClass.append(m_UserSClass);
			sClassStmt.append(m_SClassStatement);
			for (int i=0; i<m_stmts.size(); ++i) {
				StatementClass sc = (StatementClass) m_stmts.elementAt(i);
				if (m_StatementId == sc.m_StatementId) {
					statement.append(sc.m_Statement);
					break;
				}
			}
			if (statement.length() == 0) {
				err.append("No content statement found");
				return DBERROR;
			}

			return OK;
		}
		
		/**
		 * Works as an upsert. A cached attribute with exactly this name is updated; otherwise a
		 * new row is inserted and added to m_attrs on success.
		 */
		public boolean addAttr(Connection con,String name,String value,StringBuffer err)
		{
			for (int i=0; i<m_attrs.size(); ++i) {
				EAttrClass ec = (EAttrClass) m_attrs.elementAt(i);
				if (ec.m_AttrName.equals(name)) {
					return ec.updateDb(con,m_EClassId,name,value,err);
				}
			}
			EAttrClass ec = new EAttrClass();
			boolean ret = ec.addDb(con,m_EClassId,name,value,err);
			if (ret) m_attrs.addElement(ec);
			return ret;
		}
		
		/**
		 * Deletes the attribute with this exact name from the database and then from m_attrs. A
		 * name that is not cached returns true without touching the database.
		 */
		public boolean deleteAttr(Connection con,String name,StringBuffer err)
		{
			for (int i=0; i<m_attrs.size(); ++i) {
				EAttrClass ec = (EAttrClass) m_attrs.elementAt(i);
				if (ec.m_AttrName.equals(name)) {
					boolean ret = ec.deleteDb(con,m_EClassId,name,err);
					if (ret) m_attrs.removeElementAt(i);
					return ret;
				}
			}
			return true;
		}
		
		/**
		 * Fills a user result with four fixed name/value records (sys_ctype, sys_cparms, sys_sstmt
		 * and sys_cstmt), then one record per attribute. sys_cstmt holds the content statement
		 * text, or is empty if m_StatementId matches no statement. An attribute with one of these
		 * reserved names appears alongside the fixed record.
		 */
		public void updateAttrUserResult(asysParmResult res)
		{
			String statement = "";
			for (int i=0; i<m_stmts.size(); ++i) {
				StatementClass sc = (StatementClass) m_stmts.elementAt(i);
				if (sc.m_StatementId == m_StatementId) {
					statement = sc.m_Statement;
					break;
				}
			}
			
			asysParmVector rec = new asysParmVector();
			rec.setValues("","","sys_ctype",Integer.toString(m_ContentType));
			res.add(rec);
			rec = new asysParmVector();
			rec.setValues("","","sys_cparms",m_ContentParms);
			res.add(rec);
			rec = new asysParmVector();
			rec.setValues("","","sys_sstmt",m_SClassStatement);
			res.add(rec);
			rec = new asysParmVector();
			rec.setValues("","","sys_cstmt",statement);
			res.add(rec);
			
			for (int i=0; i<m_attrs.size(); ++i) {
				EAttrClass ec = (EAttrClass) m_attrs.elementAt(i);
				rec = new asysParmVector();
				rec.setValues("","",ec.m_AttrName,ec.m_AttrValue);
				res.add(rec);
			}
		}
		
		/**
		 * Admin view: only the attribute name/value records, without the sys_ entries added for
		 * users.
		 */
		public void updateAttrAdminResult(asysParmResult res)
		{
			for (int i=0; i<m_attrs.size(); ++i) {
				EAttrClass ec = (EAttrClass) m_attrs.elementAt(i);
				asysParmVector rec = new asysParmVector();
				rec.setValues("","",ec.m_AttrName,ec.m_AttrValue);
				res.add(rec);
			}
		}
		
		/**
		 * One record per function, in m_funcs order, with name, statement text and both auth
		 * flags.
		 */
		public void updateFuncsAdminResult(asysParmResult res)
		{
			for (int i=0; i<m_funcs.size(); ++i) {
				FunctionClass fc = (FunctionClass) m_funcs.elementAt(i);
				asysParmVector rec = new asysParmVector();
				rec.setValues("","",fc.m_FuncName,fc.m_Statement,fc.m_InstAuthRequired,fc.m_EClassAuthRequired);
				res.add(rec);
			}
		}
		
		/**
		 * One record per function carrying the user security class, name, both auth flags and the
		 * EClass id; the statement text is left out.
		 */
		public void updateFuncsUserResult(asysParmResult res)
		{
			for (int i=0; i<m_funcs.size(); ++i) {
				FunctionClass fc = (FunctionClass) m_funcs.elementAt(i);
				asysParmVector rec = new asysParmVector();
				rec.setValues("",m_UserSClass,fc.m_FuncName,fc.m_InstAuthRequired,fc.m_EClassAuthRequired,m_EClassId);
				res.add(rec);
			}
		}
	
		/**
		 * Appends the statement and both auth flags of the first function named func. As in
		 * buildContent, only the statement buffer's length decides the result. An unknown name, or
		 * a function with empty statement text, returns DBERROR with "No function found".
		 */
		public int buildFunctionDetails(String func,StringBuffer statement,StringBuffer instAuth,
										StringBuffer eclassAuth,StringBuffer err)
		{
			for (int i=0; i<m_funcs.size(); ++i) {
				FunctionClass fc = (FunctionClass) m_funcs.elementAt(i);
				if (fc.m_FuncName.equals(func)) {
					statement.append(fc.m_Statement);
					instAuth.append(fc.m_InstAuthRequired);
					eclassAuth.append(fc.m_EClassAuthRequired);
					break;
				}
			}
			if (statement.length() == 0) {
				err.append("No function found");
				return DBERROR;
			}
	
			return OK;
		}
		
		/**
		 * Inserts a function row and appends it to m_funcs on success. A new function therefore
		 * sits after the loaded ones regardless of name, and its parameter list starts empty.
		 */
		public boolean addFunc(Connection con,String funcname,String stmt,String instAuth,String eclassAuth,StringBuffer err)
		{
			FunctionClass fc = new FunctionClass();
			boolean ret = fc.addDb(con,m_EClassId,funcname,stmt,instAuth,eclassAuth,err);
			if (ret) m_funcs.addElement(fc);
			return ret;
		}
		
		public boolean updateFunc(Connection con,String funcname,String stmt,String instAuth,String eclassAuth,StringBuffer err)
		{
			boolean ret = true;
			for (int i=0; i<m_funcs.size(); ++i) {
				FunctionClass fc = (FunctionClass) m_funcs.elementAt(i);
				if (fc.m_FuncName.equals(funcname)) {
					ret = fc.updateDb(con,m_EClassId,funcname,stmt,instAuth,eclassAuth,err);
					break;
				}
			}
			return ret;
		}
		
		/**
		 * Deletes the function's parameters and row, then drops it from m_funcs only if both
		 * deletes succeeded. Returns false when the name is not cached.
		 */
		public boolean deleteFunc(Connection con,String funcname,StringBuffer err)
		{
			boolean ret = false;
			for (int i=0; i<m_funcs.size(); ++i) {
				FunctionClass fc = (FunctionClass) m_funcs.elementAt(i);
				if (fc.m_FuncName.equals(funcname)) {
					ret = fc.deleteDb(con,m_EClassId,funcname,err);
					if (ret)
						m_funcs.removeElementAt(i);
					break;
				}
			}
			return ret;
		}
		
		/**
		 * Forwards to the first function named funcname, which inserts the parameter under that
		 * function's own EClass id.
		 */
		public boolean addFuncParm(Connection con,String funcname,String parm,String descr,int maxLength,int type,StringBuffer err)
		{
			boolean ret = true;
			for (int i=0; i<m_funcs.size(); ++i) {
				FunctionClass fc = (FunctionClass) m_funcs.elementAt(i);
				if (fc.m_FuncName.equals(funcname)) {
					ret = fc.addParm(con,m_EClassId,funcname,parm,descr,maxLength,type,err);
					break;
				}
			}
			return ret;
		}
		
		public boolean updateFuncParm(Connection con,String funcname,String parm,String descr,int maxLength,int type,StringBuffer err)
		{
			boolean ret = true;
			for (int i=0; i<m_funcs.size(); ++i) {
				FunctionClass fc = (FunctionClass) m_funcs.elementAt(i);
				if (fc.m_FuncName.equals(funcname)) {
					ret = fc.updateParm(con,m_EClassId,funcname,parm,descr,maxLength,type,err);
					break;
				}
			}
			return ret;
		}
		
		public boolean deleteFuncParm(Connection con,String funcname,String parm,StringBuffer err)
		{
			boolean ret = true;
			for (int i=0; i<m_funcs.size(); ++i) {
				FunctionClass fc = (FunctionClass) m_funcs.elementAt(i);
				if (fc.m_FuncName.equals(funcname)) {
					ret = fc.deleteParm(con,funcname,parm,err);
					break;
				}
			}
			return ret;
		}
		
		/**
		 * The admin and user parameter listings (this method and the next) both forward to the
		 * first function with the exact name. Nothing is added to res when the name is unknown.
		 */
		public void updateFuncParmAdminResult(asysParmResult res,String funcname)
		{
			for (int i=0; i<m_funcs.size(); ++i) {
				FunctionClass fc = (FunctionClass) m_funcs.elementAt(i);
				if (fc.m_FuncName.equals(funcname)) {
					fc.updateParmFuncAdminResult(res);
					break;
				}
			}
		}
		
		public void updateFuncParmUserResult(asysParmResult res,String funcname)
		{
			for (int i=0; i<m_funcs.size(); ++i) {
				FunctionClass fc = (FunctionClass) m_funcs.elementAt(i);
				if (fc.m_FuncName.equals(funcname)) {
					fc.updateParmFuncUserResult(res);
					break;
				}
			}
		}
	}
	
	/**
	 * One asysDbEClassStatement row: a numbered statement owned by an EClass, referred to by an
	 * EClass's m_StatementId.
	 */
	public class StatementClass {
		public String m_AdapterId;
		public String m_EClassId;
		public int m_StatementId;
		public String m_Statement;
		
		public boolean addDb(Connection con,String id,int statementId,String statement,StringBuffer err)
		{
			asysSqlUtils su = new asysSqlUtils(
				"insert into " + m_prefix + "asysDbEClassStatement values (%s,%s,%d,%s)");
			su.setParms(m_adapterId,id,Integer.toString(statementId),statement);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				m_AdapterId = m_adapterId;
				m_EClassId = id;
				m_StatementId = statementId;
				m_Statement = statement;
			}
			return ret;
		}

		/**
		 * When m_dbType is 6 the text column is named Stmt, otherwise Statement. readDb makes the
		 * same choice, so the two must change together.
		 */
		public boolean updateDb(Connection con,String id,int statementId,String statement,StringBuffer err)
		{
			asysSqlUtils su = null;
			if (m_dbType == 6) {
				su = new asysSqlUtils(
				"update " + m_prefix + "asysDbEClassStatement set Stmt=%s where AdapterId=%s and EClassId=%s and StatementId=%d");
				}
			else {
				su = new asysSqlUtils(
				"update " + m_prefix + "asysDbEClassStatement set Statement=%s where AdapterId=%s and EClassId=%s and StatementId=%d");
				}
			// Parameter order must follow the placeholders: text, adapter id, EClass id, then the
			// numeric statement id.
			su.setParms(statement,m_AdapterId,id,Integer.toString(statementId));
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				m_Statement = statement;
			}
			return ret;
		}
		
		public void readDb(ResultSet rs) throws SQLException
		{
			m_AdapterId = rs.getString("AdapterId").trim();
			m_EClassId = rs.getString("EClassId").trim();
			m_StatementId = rs.getInt("StatementId");
			if (m_dbType == 6) {
				m_Statement = rs.getString("Stmt").trim();
				}
			else {
				m_Statement = rs.getString("Statement").trim();
				}
		}
	}
	
	/**
	 * One name/value attribute of an EClass, stored in asysDbEClassAttr.
	 */
	public class EAttrClass {
		public String m_AdapterId;
		public String m_EClassId;
		public String m_AttrName;
		public String m_AttrValue;
		
		public boolean addDb(Connection con,String id,String attrName,String attrValue,StringBuffer err)
		{
			asysSqlUtils su = new asysSqlUtils(
				"insert into " + m_prefix + "asysDbEClassAttr values (%s,%s,%s,%s)");
			su.setParms(m_adapterId,id,attrName,attrValue);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				m_AdapterId = m_adapterId;
				m_EClassId = id;
				m_AttrName = attrName;
				m_AttrValue = attrValue;
			}
			return ret;
		}

		/**
		 * Rewrites the value of the attribute named attrName. AttrName is set to the same name it
		 * is matched on, so this method never renames an attribute.
		 */
		public boolean updateDb(Connection con,String id,String attrName,String attrValue,StringBuffer err)
		{
			asysSqlUtils su = new asysSqlUtils(
				"update " + m_prefix + "asysDbEClassAttr set AttrName=%s, AttrValue=%s where AdapterId=%s and EClassId=%s and AttrName=%s");
			su.setParms(attrName,attrValue,m_AdapterId,id,attrName);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				m_AttrName = attrName;
				m_AttrValue = attrValue;
			}
			return ret;
		}

		public void readDb(ResultSet rs) throws SQLException
		{
			m_AdapterId = rs.getString("AdapterId").trim();
			m_EClassId = rs.getString("EClassId").trim();
			// The name is not trimmed, unlike the other strings, so addAttr and deleteAttr match
			// it exactly as stored, including any padding.
			m_AttrName = rs.getString("AttrName");
			m_AttrValue = rs.getString("AttrValue").trim();
		}		

		/**
		 * Deletes by the row's own adapter id, with the given EClass id and name. The caller
		 * removes the cached object.
		 */
		public boolean deleteDb(Connection con,String id,String attrName,StringBuffer err)
		{
			asysSqlUtils su = new asysSqlUtils(
				"delete from " + m_prefix + "asysDbEClassAttr where AdapterId=%s and EClassId=%s and AttrName=%s");
			su.setParms(m_AdapterId,id,attrName);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			return executeSql(con,sql,err);
		}
	}
	
	/**
	 * One asysDbFunction row: a named statement with two auth flags, plus its parameters in
	 * m_parms.
	 */
	public class FunctionClass {
		public String m_AdapterId;
		public String m_EClassId;
		public String m_FuncName;
		public String m_Statement;
		public String m_InstAuthRequired;
		public String m_EClassAuthRequired;

		public boolean addDb(Connection con,String id,String funcname,
							 String statement,String instAuth,String eclassAuth,StringBuffer err)
		{
			asysSqlUtils su = new asysSqlUtils(
				"insert into " + m_prefix + "asysDbFunction values (%s,%s,%s,%s,%s,%s)");
			su.setParms(m_adapterId,id,funcname,statement,instAuth,eclassAuth);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				m_AdapterId = m_adapterId;
				m_EClassId = id;
				m_FuncName = funcname;
				m_Statement = statement;
				m_InstAuthRequired = instAuth;
				m_EClassAuthRequired = eclassAuth;
			}
			return ret;
		}

		public boolean updateDb(Connection con,String id,String funcname,
								String statement,String instAuth,String eclassAuth,StringBuffer err)
		{
			asysSqlUtils su = null;
			// Same m_dbType 6 column switch as in StatementClass: Stmt instead of Statement.
			// readDb below follows the same rule.
			if (m_dbType == 6) {
				su = new asysSqlUtils(
					"update " + m_prefix + "asysDbFunction set Stmt=%s,InstAuthRequired=%s,EClassAuthRequired=%s " +
						"where AdapterId=%s and EClassId=%s and FuncName=%s");
				}
			else {
				su = new asysSqlUtils(
					"update " + m_prefix + "asysDbFunction set Statement=%s,InstAuthRequired=%s,EClassAuthRequired=%s " +
						"where AdapterId=%s and EClassId=%s and FuncName=%s");
				}
			su.setParms(statement,instAuth,eclassAuth,m_AdapterId,id,funcname);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				m_Statement = statement;
				m_InstAuthRequired = instAuth;
				m_EClassAuthRequired = eclassAuth;
			}
			return ret;
		}

		/**
		 * Name, statement and auth flags are kept untrimmed, so function lookups by equals must
		 * match the stored text exactly.
		 */
		public void readDb(ResultSet rs) throws SQLException
		{
			m_AdapterId = rs.getString("AdapterId").trim();
			m_EClassId = rs.getString("EClassId").trim();
			m_FuncName = rs.getString("FuncName");
			if (m_dbType == 6) {
				m_Statement = rs.getString("Stmt");
				}
			else {
				m_Statement = rs.getString("Statement");
				}
			m_InstAuthRequired = rs.getString("InstAuthRequired");
			m_EClassAuthRequired = rs.getString("EClassAuthRequired");
		}
		
		/**
		 * Parameters of this function, filled by readDetails or addParm.
		 */
		Vector m_parms;
		
		public FunctionClass()
		{
			m_parms = new Vector();
		}
		
		/**
		 * Reads all parameters of this function in database order, matched on adapter id, EClass
		 * id and function name. An SQLException goes back to cache() through
		 * EClassClass.readDetails.
		 */
		public void readDetails(Connection con) throws SQLException
		{
			Statement s = con.createStatement();
			asysSqlUtils su = new asysSqlUtils(
				"select * from " + m_prefix + "asysDbFunctionParm where AdapterId=%s and EClassId=%s and FuncName=%s");
			su.setParms(m_AdapterId,m_EClassId,m_FuncName);
			ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode,m_dbType));
			while (rs.next())
			{
				FunctionParmClass pc = new FunctionParmClass();
				pc.readDb(rs);
				m_parms.addElement(pc);
			}
			rs.close(); s.close();
		}
		
		/**
		 * Removes the function's parameters before the function row, and runs the second delete
		 * only if the first succeeded. m_parms is left as is because deleteFunc drops the whole
		 * object.
		 */
		public boolean deleteDb(Connection con,String id,String funcName,StringBuffer err)
		{
			asysSqlUtils su = new asysSqlUtils(
				"delete from " + m_prefix + "asysDbFunctionParm where AdapterId=%s and EClassId=%s and FuncName=%s");
			su.setParms(m_AdapterId,id,funcName);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				su = new asysSqlUtils(
					"delete from " + m_prefix + "asysDbFunction where AdapterId=%s and EClassId=%s and FuncName=%s");
				su.setParms(m_AdapterId,id,funcName);
				sql = su.buildSql(m_isUnicode,m_dbType);
				ret = executeSql(con,sql,err);
			}
			return ret;
		}
		
		public boolean addParm(Connection con,String id,String funcname,String parm,String descr,int maxLength,int type,StringBuffer err)
		{
			FunctionParmClass fpc = new FunctionParmClass();
			boolean ret = fpc.addDb(con,m_EClassId,funcname,parm,descr,maxLength,type,err);
			if (ret) m_parms.addElement(fpc);
			return ret;
		}
		
		public boolean updateParm(Connection con,String id,String funcname,String parm,String descr,int maxLength,int type,StringBuffer err)
		{
			boolean ret = true;
			for (int i=0; i<m_parms.size(); ++i) {
				FunctionParmClass fpc = (FunctionParmClass) m_parms.elementAt(i);
				if (fpc.m_Parm.equals(parm)) {
					ret = fpc.updateDb(con,m_EClassId,funcname,parm,descr,maxLength,type,err);
					break;
				}
			}
			return ret;
		}
		
		/**
		 * Deletes the first parameter with this name and removes it from m_parms on success.
		 * Returns false when no such parameter is cached.
		 */
		public boolean deleteParm(Connection con,String funcname,String parm,StringBuffer err)
		{
			boolean ret = false;
			for (int i=0; i<m_parms.size(); ++i) {
				FunctionParmClass fpc = (FunctionParmClass) m_parms.elementAt(i);
				if (fpc.m_Parm.equals(parm)) {
					ret = fpc.deleteDb(con,m_EClassId,funcname,parm,err);
					if (ret)
						m_parms.removeElementAt(i);
					break;
				}
			}
			return ret;
		}
		
		/**
		 * Writes one record per parameter: name, description, maximum length and type, the numbers
		 * as strings. updateParmFuncUserResult below produces identical records.
		 */
		public void updateParmFuncAdminResult(asysParmResult res)
		{
			for (int i=0; i<m_parms.size(); ++i) {
				FunctionParmClass pc = (FunctionParmClass) m_parms.elementAt(i);
				asysParmVector rec = new asysParmVector();
				rec.setValues("","",pc.m_Parm,pc.m_Descr,Integer.toString(pc.m_MaxLength),Integer.toString(pc.m_Type));
				res.add(rec);
			}
		}

		public void updateParmFuncUserResult(asysParmResult res)
		{
			for (int i=0; i<m_parms.size(); ++i) {
				FunctionParmClass pc = (FunctionParmClass) m_parms.elementAt(i);
				asysParmVector rec = new asysParmVector();
				rec.setValues("","",pc.m_Parm,pc.m_Descr,Integer.toString(pc.m_MaxLength),Integer.toString(pc.m_Type));
				res.add(rec);
			}
		}
	}
	
	/**
	 * One asysDbFunctionParm row describing an input of a function: description, maximum length
	 * and an integer type.
	 */
	public class FunctionParmClass {
		public String m_AdapterId;
		public String m_EClassId;
		public String m_FuncName;
		public String m_Parm;
		public String m_Descr;
		public int m_MaxLength;
		public int m_Type;
		
		/**
		 * Inserts seven values in table column order, with maxLength and type filling the two %d
		 * slots as strings. Fields are set only on success.
		 */
		public boolean addDb(Connection con,String id,String funcname,String parm,String descr,int maxLength,int type,StringBuffer err)
		{
			asysSqlUtils su = new asysSqlUtils(
				"insert into " + m_prefix + "asysDbFunctionParm values (%s,%s,%s,%s,%s,%d,%d)");
			su.setParms(m_adapterId,id,funcname,parm,descr,Integer.toString(maxLength),Integer.toString(type));
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				m_AdapterId = m_adapterId;
				m_EClassId = id;
				m_FuncName = funcname;
				m_Parm = parm;
				m_Descr = descr;
				m_MaxLength = maxLength;
				m_Type = type;
			}
			return ret;
		}

		/**
		 * Changes the description, length and type of the parameter matched by adapter id, EClass
		 * id, function and name; the name itself stays.
		 */
		public boolean updateDb(Connection con,String id,String funcname,String parm,String descr,int maxLength,int type,StringBuffer err)
		{
			asysSqlUtils su = new asysSqlUtils(
				"update " + m_prefix + "asysDbFunctionParm set Descr=%s,MaxLength=%d,Type=%d "+
				"where AdapterId=%s and EClassId=%s and FuncName=%s and Parm=%s");
			su.setParms(descr,Integer.toString(maxLength),Integer.toString(type),m_AdapterId,id,funcname,parm);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			boolean ret = executeSql(con,sql,err);
			if (ret) {
				m_Descr = descr;
				m_MaxLength = maxLength;
				m_Type = type;
			}
			return ret;
		}
		
		public void readDb(ResultSet rs) throws SQLException
		{
			m_AdapterId = rs.getString("AdapterId").trim();
			m_EClassId = rs.getString("EClassId").trim();
			m_FuncName = rs.getString("FuncName");
			m_Parm = rs.getString("Parm");
			m_Descr = rs.getString("Descr");
			m_MaxLength = rs.getInt("MaxLength");
			m_Type = rs.getInt("Type");
		}		

		public boolean deleteDb(Connection con,String id,String funcName,String parm,StringBuffer err)
		{
			asysSqlUtils su = new asysSqlUtils(
				"delete from " + m_prefix + "asysDbFunctionParm where AdapterId=%s and EClassId=%s and FuncName=%s and Parm=%s");
			su.setParms(m_AdapterId,id,funcName,parm);
			String sql = su.buildSql(m_isUnicode,m_dbType);
			return executeSql(con,sql,err);
		}
	}
	
	// public interface
	
	public void setAdapterId(String adapterId)
	{
		// Set this before the first cached call, because the load query and the inserts use it.
		// Changing it after loading does not reload the cache.
		m_adapterId = adapterId;
	}
	
	// admin routines
	
	public synchronized String getAdminSClass(Object con,String id,StringBuffer err)
	{
		// Returns an empty string when the cache cannot be loaded or the id is unknown. Callers
		// must read err to tell those cases apart from an empty stored value.
		String sret = "";
		int ret = cacheSet((Connection) con,err);
		if (ret == OK) {
			EClassClass ec = (EClassClass) m_eclasses.get(id);
			if (ec == null) err.append("EClass " + id + " not found 1");
			else sret = ec.m_AdminSClass;
		}
		return sret;
	}
	
	public synchronized int getAdminResults(Object con,asysParmResult res,StringBuffer err)
	{
		// Declares eight column names, then adds one row per EClass in m_eclassVector order via
		// updateResAdminRow.
		int ret = cacheSet((Connection) con,err);
		if (ret == OK) {
			res.getColumnList().setValues("ECLASSID","STATEMENTID","CONTENTTYPE","CONTENTSTATEMENT",
										  "CONTENTPARMS","SCLASSSTMT","USERSCLASS","ADMINSCLASS");
			res.getColumnClass().setValues("","","","","","","");
			for (int i=0; i<m_eclassVector.size(); ++i) {
				EClassClass ec = (EClassClass) m_eclassVector.elementAt(i);
				asysParmVector row = new asysParmVector();
				ec.updateResAdminRow(row);
				res.add(row);
			}
		}
		return ret;
	}
	
	public synchronized int createEClass(Object con,String id,int statementId,int contentType,
			String contentParms,String sClassStatement,String userSClass,String adminSClass,StringBuffer err)
	{
		// A null connection returns NEEDCON before the cache is touched, even when the cache is
		// already loaded.
		if (con == null)
			return NEEDCON;
		// The cache is loaded before the new object is added, because a later cache() call clears
		// both collections and rebuilds them from the database.
		int ret = cacheSet((Connection) con,err);
		if (ret == OK) {
			EClassClass ec = new EClassClass();
			if (!ec.addDb(((Connection) con),id,statementId,contentType,contentParms,sClassStatement,userSClass,adminSClass,err)) {
				return DBERROR;
			}
			else
				m_eclasses.put(id,ec);
			// keep the list sorted by id, ignoring case
			boolean inserted = false;
			// Inserts before the first entry whose id compares greater ignoring case, otherwise
			// appends. Example: with [alpha, Gamma], adding beta compares alpha (<0), then Gamma
			// (>0), and lands at index 1.
			for (int i=0; i<m_eclassVector.size(); ++i) {
				EClassClass tst = (EClassClass) m_eclassVector.elementAt(i);
				int compare = tst.m_EClassId.compareToIgnoreCase(ec.m_EClassId);
				if (compare > 0) {
					m_eclassVector.insertElementAt(ec,i);
					inserted = true;
					break;
				}
			}
			if (!inserted)
				m_eclassVector.addElement(ec);
		}
		return ret;
	}
	
	public synchronized int updateEClass(Object con,String id,int contentType,
			String contentParms,String sClassStatement,String userSClass,String adminSClass,StringBuffer err)
	{
		if (con == null)
			return NEEDCON;
		int ret = cacheSet((Connection) con,err);
		if (ret == OK) {
			// An unknown id gives DBERROR with a message. A failed update leaves the cached values
			// unchanged.
			EClassClass ec = (EClassClass) m_eclasses.get(id);
			if (ec == null) {
				err.append("EClass " + id + " not found 2");
				ret = DBERROR;
			} else {
				if (!ec.updateDb(((Connection) con),contentType,contentParms,sClassStatement,userSClass,adminSClass,err)) {
					ret = DBERROR;
				}
			}
		}
		return ret;
	}
	
	public synchronized int deleteEClass(Object con,String id,StringBuffer err)
	{
		int ret = OK;
		if (con == null)
			return NEEDCON;
		// There is no cacheSet call here. The database rows are deleted whether or not the cache
		// is loaded, and if it is not, the removals below find nothing.
		if (!deleteDb(((Connection) con),id,err)) {
			ret = DBERROR;
		} else {
			// The map is keyed, and the vector searched, by exact id, so an id differing only in
			// letter case removes nothing from memory.
			m_eclasses.remove(id);
			for (int i=0; i<m_eclassVector.size(); ++i) {
				EClassClass ec = (EClassClass) m_eclassVector.elementAt(i);
				if (ec.m_EClassId.equals(id)) {
					m_eclassVector.removeElementAt(i);
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * The admin mutators from here on share one pattern: connection required, cache loaded, EClass
	 * looked up by exact id, then the work delegated to it. Any false from the delegate becomes
	 * DBERROR.
	 */
	public synchronized int addStatement(Object con,String eClassId,int statementId,String statement,StringBuffer err)
	{
		if (con == null)
			return NEEDCON;
		int ret = cacheSet((Connection) con,err);
		if (ret == OK) {
			EClassClass ec = (EClassClass) m_eclasses.get(eClassId);
			if (ec == null) {
				err.append("EClass " + eClassId + " not found 3");
				ret = DBERROR;
			} else {
				if (!ec.addStatement(((Connection) con),statementId,statement,err))
					ret = DBERROR;
			}
		}
		return ret;
	}
	
	public synchronized int updateStatement(Object con,String eClassId,int statementId,String statement,StringBuffer err)
	{
		if (con == null)
			return NEEDCON;
		int ret = cacheSet((Connection) con,err);
		if (ret == OK) {
			EClassClass ec = (EClassClass) m_eclasses.get(eClassId);
			if (ec == null) {
				err.append("EClass " + eClassId + " not found 4");
				ret = DBERROR;
			} else {
				if (!ec.updateStatement(((Connection) con),statementId,statement,err))
					ret = DBERROR;
			}
		}
		return ret;
	}
	
	public synchronized int getAttrsAdminResult(Object con,String eClassId,asysParmResult res,StringBuffer err)
	{
		if (con == null)
			return NEEDCON;
		int ret = cacheSet((Connection) con,err);
		if (ret == OK) {
			EClassClass ec = (EClassClass) m_eclasses.get(eClassId);
			if (ec == null) {
				err.append("EClass " + eClassId + " not found 5");
				ret = DBERROR;
			} else {
				ec.updateAttrAdminResult(res);
				ret = OK;
			}
		}
		return ret;
	}
	
	public synchronized int addAttr(Object con,String eClassId,String name,String value,StringBuffer err)
	{
		if (con == null)
			return NEEDCON;
		int ret = cacheSet((Connection) con,err);
		if (ret == OK) {
			EClassClass ec = (EClassClass) m_eclasses.get(eClassId);
			if (ec == null) {
				err.append("EClass " + eClassId + " not found 6");
				ret = DBERROR;
			} else {
				if (!ec.addAttr(((Connection) con),name,value,err))
					ret = DBERROR;
			}
		}
		return ret;
	}
	
	public synchronized int deleteAttr(Object con,String eClassId,String name,StringBuffer err)
	{
		if (con == null)
			return NEEDCON;
		int ret = cacheSet((Connection) con,err);
		if (ret == OK) {
			EClassClass ec = (EClassClass) m_eclasses.get(eClassId);
			if (ec == null) {
				err.append("EClass " + eClassId + " not found 7");
				ret = DBERROR;
			} else {
				if (!ec.deleteAttr(((Connection) con),name,err))
					ret = DBERROR;
			}
		}
		return ret;
	}
	
	public synchronized int getFuncsAdminResult(Object con,String eClassId,asysParmResult res,StringBuffer err)
	{
		// This is read-only, so unlike the mutators there is no con check. A null connection works
		// once the cache is loaded and yields NEEDCON from cacheSet before then.
		int ret = cacheSet((Connection) con,err);
		if (ret == OK) {
			EClassClass ec = (EClassClass) m_eclasses.get(eClassId);
			if (ec == null) {
				err.append("EClass " + eClassId + " not found 8");
				ret = DBERROR;
			} else {
				ec.updateFuncsAdminResult(res);
				ret = OK;
			}
		}
		return ret;
	}
	
	public synchronized int addFunction(Object con,String eClassId,String funcname,String stmt,
										String instAuth,String eclassAuth,StringBuffer err)
	{
		if (con == null)
			return NEEDCON;
		int ret = cacheSet((Connection) con,err);
		if (ret == OK) {
			EClassClass ec = (EClassClass) m_eclasses.get(eClassId);
			if (ec == null) {
				err.append("EClass " + eClassId + " not found 9");
				ret = DBERROR;
			} else {
				if (!ec.addFunc(((Connection) con),funcname,stmt,instAuth,eclassAuth,err))
					ret = DBERROR;
			}
		}
		return ret;
	}
	
	public synchronized int updateFunction(Object con,String eClassId,String funcname,String stmt,
										   String instAuth,String eclassAuth,StringBuffer err)
	{
		if (con == null)
			return NEEDCON;
		int ret = cacheSet((Connection) con,err);
		if (ret == OK) {
			EClassClass ec = (EClassClass) m_eclasses.get(eClassId);
			if (ec == null) {
				err.append("EClass " + eClassId + " not found 10");
				ret = DBERROR;
			} else {
				if (!ec.updateFunc(((Connection) con),funcname,stmt,instAuth,eclassAuth,err))
					ret = DBERROR;
			}
		}
		return ret;
	}
	
	public synchronized int deleteFunction(Object con,String eClassId,String funcname,StringBuffer err)
	{
		if (con == null)
			return NEEDCON;
		int ret = cacheSet((Connection) con,err);
		if (ret == OK) {
			EClassClass ec = (EClassClass) m_eclasses.get(eClassId);
			if (ec == null) {
				err.append("EClass " + eClassId + " not found 11");
				ret = DBERROR;
			} else {
				if (!ec.deleteFunc(((Connection) con),funcname,err))
					ret = DBERROR;
			}
		}
		return ret;
	}
	
	public synchronized int addFunctionParm(Object con,String eClassId,String funcname,
		String parm,String descr,int maxLength,int type,StringBuffer err)
	{
		if (con == null)
			return NEEDCON;
		int ret = cacheSet((Connection) con,err);
		if (ret == OK) {
			EClassClass ec = (EClassClass) m_eclasses.get(eClassId);
			if (ec == null) {
				err.append("EClass " + eClassId + " not found 12");
				ret = DBERROR;
			} else {
				if (!ec.addFuncParm(((Connection) con),funcname,parm,descr,maxLength,type,err))
					ret = DBERROR;
			}
		}
		return ret;
	}
	
	public synchronized int updateFunctionParm(Object con,String eClassId,String funcname,
		String parm,String descr,int maxLength,int type,StringBuffer err)
	{
		if (con == null)
			return NEEDCON;
		int ret = cacheSet((Connection) con,err);
		if (ret == OK) {
			EClassClass ec = (EClassClass) m_eclasses.get(eClassId);
			if (ec == null) {
				err.append("EClass " + eClassId + " not found 13");
				ret = DBERROR;
			} else {
				if (!ec.updateFuncParm(((Connection) con),funcname,parm,descr,maxLength,type,err))
					ret = DBERROR;
			}
		}
		return ret;
	}
	
	public synchronized int deleteFunctionParm(Object con,String eClassId,String funcname,String parm,StringBuffer err)
	{
		if (con == null)
			return NEEDCON;
		int ret = cacheSet((Connection) con,err);
		if (ret == OK) {
			EClassClass ec = (EClassClass) m_eclasses.get(eClassId);
			if (ec == null) {
				err.append("EClass " + eClassId + " not found 14");
				ret = DBERROR;
			} else {
				if (!ec.deleteFuncParm(((Connection) con),funcname,parm,err))
					ret = DBERROR;
			}
		}
		return ret;
	}
	
	public synchronized int getFuncParmsAdminResult(Object con,String eClassId,String funcname,asysParmResult res,StringBuffer err)
	{
		int ret = cacheSet((Connection) con,err);
		if (ret == OK) {
			EClassClass ec = (EClassClass) m_eclasses.get(eClassId);
			if (ec == null) {
				err.append("EClass " + eClassId + " not found 15");
				ret = DBERROR;
			} else {
				// An unknown function name adds no records but still returns OK.
				ec.updateFuncParmAdminResult(res,funcname);
				ret = OK;
			}
		}
		return ret;
	}
	
	// security routines
	
	public synchronized int getEClassContent(Object con,String eclassId,StringBuffer cType,StringBuffer cParms,
								StringBuffer statement,StringBuffer userSClass,StringBuffer sClassStmt,StringBuffer err)
	{
		// Returns buildContent's code, so a missing content statement gives DBERROR even though
		// the EClass exists.
		int ret = cacheSet((Connection) con,err);
		if (ret == OK) {
			EClassClass ec = (EClassClass) m_eclasses.get(eclassId);
			if (ec == null) {
				err.append("EClass " + eclassId + " not found 16");
				ret = DBERROR;
			} else {
				ret = ec.buildContent(cType,cParms,statement,userSClass,sClassStmt,err);
			}
		}
		return ret;
	}
	
	public synchronized int getUserResults(Object con,asysParmResult res,StringBuffer err)
	{
		int ret = cacheSet((Connection) con,err);
		if (ret == OK) {
			// The six columns match updateResUserRow's values after its two leading entries.
			res.getColumnList().setValues("ECLASSID","DESCR","ICONTAINER","ECONTAINER","DCONTAINER","USERSCLASS");
			res.getColumnClass().setValues("","","","","","");
			for (int i=0; i<m_eclassVector.size(); ++i) {
				EClassClass ec = (EClassClass) m_eclassVector.elementAt(i);
				asysParmVector row = new asysParmVector();
				ec.updateResUserRow(row);
				res.add(row);
			}
		}
		return ret;
	}
	
	public synchronized int getUserAttrResults(Object con,String eclassId,asysParmResult res,StringBuffer err)
	{
		int ret = cacheSet((Connection) con,err);
		if (ret == OK) {
			EClassClass ec = (EClassClass) m_eclasses.get(eclassId);
			if (ec == null) {
				err.append("EClass " + eclassId + " not found 17");
				ret = DBERROR;
			} else {
				ec.updateAttrUserResult(res);
				ret = OK;
			}
		}
		return ret;
	}
	
	public synchronized int getUserFunctionResults(Object con,String eClassId,asysParmResult res,StringBuffer err)
	{
		int ret = cacheSet((Connection) con,err);
		if (ret == OK) {
			// Column headers are set before the EClass lookup, so res has them even when DBERROR
			// is returned.
			res.getColumnList().setValues("FUNCNAME","INSTAUTH","ECLASSAUTH");
			res.getColumnClass().setValues("","","");
			
			EClassClass ec = (EClassClass) m_eclasses.get(eClassId);
			if (ec == null) {
				err.append("EClass " + eClassId + " not found 18");
				ret = DBERROR;
			} else {
				ec.updateFuncsUserResult(res);
				ret = OK;
			}
		}
		return ret;
	}
	
	public synchronized int getUserFuncParmResults(Object con,String eClassId,String func,asysParmResult res,StringBuffer err)
	{
		int ret = cacheSet((Connection) con,err);
		if (ret == OK) {
			res.getColumnList().setValues("PARM","DESCR","MAXLEN","TYPE");
			res.getColumnClass().setValues("","","","");
			
			EClassClass ec = (EClassClass) m_eclasses.get(eClassId);
			if (ec == null) {
				err.append("EClass " + eClassId + " not found 19");
				ret = DBERROR;
			} else {
				ec.updateFuncParmUserResult(res,func);
				ret = OK;
			}
		}
		return ret;
	}
	
	public synchronized int getEClassFunction(Object con,String eclassId,String func,StringBuffer statement,StringBuffer instAuth,
								StringBuffer eclassAuth,StringBuffer userSClass,StringBuffer sClassStmt,StringBuffer err)
	{
		int ret = cacheSet((Connection) con,err);
		if (ret == OK) {
			EClassClass ec = (EClassClass) m_eclasses.get(eclassId);
			if (ec == null) {
				err.append("EClass " + eclassId + " not found 20");
				ret = DBERROR;
			} else {
				// The security values are appended before the function lookup, so they are filled
				// even when buildFunctionDetails returns DBERROR.
				userSClass.append(ec.m_UserSClass);
				sClassStmt.append(ec.m_SClassStatement);
				ret = ec.buildFunctionDetails(func,statement,instAuth,eclassAuth,err);
			}
		}
		return ret;
	}
	
	public synchronized int getEClassSecurity(Object con,String eclassId,StringBuffer userSClass,
											  StringBuffer sClassStmt,StringBuffer err)
	{
		// Fills only the two security buffers; ret stays OK once the EClass is found.
		int ret = cacheSet((Connection) con,err);
		if (ret == OK) {
			EClassClass ec = (EClassClass) m_eclasses.get(eclassId);
			if (ec == null) {
				err.append("EClass " + eclassId + " not found 21");
				ret = DBERROR;
			} else {
				userSClass.append(ec.m_UserSClass);
				sClassStmt.append(ec.m_SClassStatement);
			}
		}
		return ret;
	}
	
	// utility routines
	
	private int cacheSet(Object con,StringBuffer err)
	{
		// The cache loads at most once per success. Once m_eclassCached is true, con is ignored,
		// so database changes made outside this object are not seen. A null con only matters
		// before the first load.
		if (!m_eclassCached) {
			if (con == null)
				return NEEDCON;
			if (!cache(con,err))
				return DBERROR;
		}
		return OK;
	}
	
	/**
	 * Runs one update on a fresh Statement. On SQLException it appends "JDBC error :: " and the
	 * message to err, which is only appended to and never cleared, and returns false.
	 */
	private boolean executeSql(Connection con,String sql,StringBuffer err)
	{
		try {
			Statement s = con.createStatement();
			s.executeUpdate(sql);
			s.close();
		} catch (SQLException se)
		{
			err.append("JDBC error :: " + se.getMessage());
			return false;
		}			
		return true;
	}
}
