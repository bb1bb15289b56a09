package com.melrelix.agents.data.searchext;

import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysSqlUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class represents an index data record from asysIndexes table. Refreshing content of this
 * class is controlled externally, e.g. by extCache.
 */
public class extDefIndex
{
	/**
	 * The parent supplies the table prefix, the database flags and SQL execution.
	 */
	private extDefs m_parent;

	////////////////////////////////////////////////
	//asysIndex table record columns
	////////////////////////////////////////////////

	protected String m_IndexId = "";
	protected String m_Descr = "";
	protected String m_EngineId = "";
	protected String m_UserSClass = "";
	protected String m_AdminSClass = "";


	/**
	* Construction
	*/
	public extDefIndex(extDefs parent)
	{
		m_parent = parent;
	}

	/**
	* Adds an item to the table. Sets internal variable values if successful
	*/
	protected boolean addDB(
		Connection con,
		String id,
		String descr,
		String engine,
		String userSClass,
		String adminSClass,
		StringBuffer err)
	{
		// The values are listed by position: IndexId, Descr, EngineId, UserSClass, AdminSClass.
		asysSqlUtils	su = new asysSqlUtils
			("insert into "+m_parent.m_prefix+"asysIndexes values (%s,%s,%s,%s,%s)");
		su.setParms(id, descr, engine, userSClass, adminSClass);
		String	sql = su.buildSql(m_parent.m_isUnicode, m_parent.m_dbType);
		boolean ret = m_parent.executeSql(con, sql, err);
		if (ret)
		{
			m_IndexId = id;
			m_Descr = descr;
			m_EngineId = engine;
			m_UserSClass = userSClass;
			m_AdminSClass = adminSClass;
		}
		return ret;
	}

	/**
	* Updates item in table and internal values if successful
	*/
	protected boolean updateDB(
		Connection con,
		String id,
		String descr,
		String engine,
		String userSClass,
		String adminSClass,
		StringBuffer err)
	{
		asysSqlUtils	su = new asysSqlUtils
			("update "+m_parent.m_prefix+"asysIndexes set Descr=%s, EngineId=%s, UserSClass=%s, AdminSClass=%s where IndexId=%s");
		su.setParms(descr, engine, userSClass, adminSClass, id);
		String	sql = su.buildSql(m_parent.m_isUnicode, m_parent.m_dbType);
		boolean ret = m_parent.executeSql(con, sql, err);
		// m_IndexId is not reassigned because the id only selects the row to update.
		if (ret)
		{
			m_Descr = descr;
			m_EngineId = engine;
			m_UserSClass = userSClass;
			m_AdminSClass = adminSClass;
		}
		return ret;
	}

	/**
	 * Read from query result set.
	 */
	protected void readDB(ResultSet rs) throws SQLException
	{
		// Every column must be non-null, because a null value makes trim throw a
		// NullPointerException.
		m_IndexId = rs.getString("IndexId").trim();
		m_Descr = rs.getString("Descr").trim();
		m_EngineId = rs.getString("EngineId").trim();
		m_UserSClass = rs.getString("UserSClass").trim();
		m_AdminSClass = rs.getString("AdminSClass").trim();
	}

	/**
	* Updates result admin row with values
	*/
	protected void updateResAdminRow( asysParmVector row )
	{
		// The first value is empty and AdminSClass appears twice, in the second and last
		// positions.
		row.setValues("",m_AdminSClass,m_IndexId,m_Descr,m_UserSClass,m_AdminSClass);
	}

	/**
	* Updates result user row with values
	*/
	protected void updateResUserRow( asysParmVector row, String engineId )
	{
		// The fourth value is built as engine::index::DEF, e.g. engine "E1" and index "IX" give
		// "E1::IX::DEF". The engine id comes from the caller, not from m_EngineId.
		row.setValues( "",
						 m_UserSClass,
						 m_IndexId,
						 engineId+"::"+m_IndexId+"::DEF",
						 m_Descr,
						 m_UserSClass,
						 engineId );
		// A second setValues call adds five fixed values after the first seven.
		row.setValues( "0", "0", "1", "1", "2" );
	}
}
