package com.melrelix.agents.data.searchext;

import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysSqlUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class represents an index data record from asysExtIndexes table. Refreshing content of this
 * class is controlled externally, e.g. by extCache.
 */
public class extDefDaslIndex
{
	////////////////////////////////////////////////
	//asysExtIndex table record columns
	////////////////////////////////////////////////

	protected String m_IndexId = "";

	/**
	 * Status column tells us whether the index name is an actual VRA url or the A1 alias of the index
	 * name.
	 */
	protected int m_nStatus = 0;

	/**
	 * The Application PHP prefix if dasl Status is VRA or empty if Status is A1
	 */
	protected String m_PHP = "";

	/**
	 * The Application WorkSpace prefix if dasl Status is VRA or the actual A1 alias if Status is A1
	 * works as the path prefix
	 */
	protected String m_WorkSpace = "";

	/**
	 * The search Validation Module full qualified name that will be used to validate the query and
	 * changed the query to append the system required search parameters.
	 */
	protected String m_searchValidationModule = "";
	
	/**
	 * The owning extDefs supplies the table prefix, the unicode and database-type flags used for
	 * SQL building, and SQL execution.
	 */
	private extDefs m_parent = null;

	/**
	*
	* Construction
	*/
	public extDefDaslIndex(extDefs parent)
	{
		m_parent = parent;
	}

	/**
	* Adds an item to the table. Sets internal variable values if successful
	*/
	protected boolean addDB(
		Connection con,
		String indexId,
		int nStatus,
		String php,
		String workSpace,
		String searchValidationModule,
		StringBuffer err)
	{
		// The insert lists values by position, so the argument order must match the column order
		// of asysExtIndexes: IndexId, Status, PHP, WorkSpace, SearchValidationModule.
		asysSqlUtils	su = new asysSqlUtils(
			"insert into "+m_parent.m_prefix+"asysExtIndexes values (%s,%d,%s,%s,%s)");
		// The %d placeholder receives the status as a string because setParms takes strings.
		su.setParms(indexId, Integer.toString(nStatus),
							php, workSpace, searchValidationModule);
		String	sql = su.buildSql(m_parent.m_isUnicode, m_parent.m_dbType);
		boolean ret = m_parent.executeSql(con, sql, err);
		// Fields change only after the statement succeeds, so a failed insert leaves this object
		// as it was.
		if (ret)
		{
			m_IndexId = indexId;
			m_nStatus = nStatus;
			m_PHP = php;
			m_WorkSpace = workSpace;
			m_searchValidationModule = searchValidationModule;
		}
		return ret;
	}

	/**
	* Updates row in table and internal members if successful
	*/
	protected boolean updateDB(
		Connection con,
		String indexId,
		int nStatus,
		String php,
		String workSpace,
		String searchValidationModule,
		StringBuffer err)
	{
		asysSqlUtils	su = new asysSqlUtils(
			"update "+m_parent.m_prefix+"asysExtIndexes set Status=%d, PHP=%s, WorkSpace=%s, SearchValidationModule=%s where IndexId=%s");
		// The parameters follow the placeholder order, so indexId comes last here to fill the
		// where clause.
		su.setParms(Integer.toString(nStatus),
							php, workSpace, searchValidationModule, indexId);
		String	sql = su.buildSql(m_parent.m_isUnicode, m_parent.m_dbType);
		boolean ret = m_parent.executeSql(con, sql, err);
		if (ret)
		{
			m_IndexId = indexId;
			m_nStatus = nStatus;
			m_PHP = php;
			m_WorkSpace = workSpace;
			m_searchValidationModule = searchValidationModule;
		}
		return ret;
	}

	/**
	* Deletes row from table
	*/
	protected boolean deleteDB(
		Connection con,
		String indexId,
		StringBuffer err)
	{
		// The in-memory fields are not cleared after a delete; keeping the cached record in step
		// is left to the caller.
		asysSqlUtils	su = new asysSqlUtils
			("delete from "+m_parent.m_prefix+"asysExtIndexes where IndexId=%s");
		su.setParms(indexId);
		String	sql = su.buildSql(m_parent.m_isUnicode, m_parent.m_dbType);
		return m_parent.executeSql(con, sql, err);
	}
	
	/**
	 * Read from query result set.
	 */
	protected void readDB(ResultSet rs) throws SQLException
	{
		// IndexId and Status are required. A null IndexId throws a NullPointerException, which is
		// not caught here.
		m_IndexId = rs.getString("IndexId").trim();
		m_nStatus = rs.getInt("Status");
		// A null or missing optional column is stored as an empty string rather than failing the
		// whole read.
		try {
			m_PHP = rs.getString("PHP").trim();
		}
		catch (Exception e) {
			m_PHP = "";
		}
		try {
			m_WorkSpace = rs.getString("WorkSpace").trim();
		}
		catch (Exception e) {
			m_WorkSpace = "";
		}
		try {
			m_searchValidationModule = rs.getString("SearchValidationModule").trim();
		}
		catch (Exception e) {
			m_searchValidationModule = "";
		}
	}

	/**
	 * Updates the status column of the row and internal members if successful.
	 */
	protected boolean updateStatus(
		Connection con,
		String indexId,
		int nStatus,
		StringBuffer err)
	{
		asysSqlUtils	su = new asysSqlUtils
			("update "+m_parent.m_prefix+"asysExtIndexes set Status=%d where IndexId=%s");
		su.setParms(Integer.toString(nStatus),indexId);
		String	sql = su.buildSql(m_parent.m_isUnicode, m_parent.m_dbType);
		boolean ret = m_parent.executeSql(con, sql, err);
		// Only the id and status change here; the other cached fields keep their previous values.
		if (ret) {
			m_IndexId = indexId;
			m_nStatus = nStatus;
		}
		return ret;
	}

	/**
	* Updates result admin row with values
	*/
	protected void updateResAdminRow( asysParmVector row )
	{
		// The values are written in the order status, PHP, workspace, validation module; the index
		// id is not included.
		row.setValues(Integer.toString(m_nStatus), m_PHP, m_WorkSpace, m_searchValidationModule);
	}
}
