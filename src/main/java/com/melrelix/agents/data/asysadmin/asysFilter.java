/*
 * Loads filter definitions from the prefixed asysFilter table into a list ordered by FilterId and
 * a map keyed by id, and serves lookups and edits from that cache. Public methods first call
 * cacheSet, which loads the table on first use or after setCache, then read the map or list; the
 * exception is delete, which runs SQL directly. Each write changes the database first and the
 * cache only on success. Two methods also resolve filter ids to module names for one filter type:
 * getFilterModule for a single id, and filterFilterList, which rewrites a filter list and its
 * matching parameter list in place.
 */
package com.melrelix.agents.data.asysadmin;

import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysSqlUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class asysFilter
{
	/**
	 * Return codes: OK, NEEDCON when a connection is needed but null, DBERROR on a JDBC failure
	 * or, in filterFilterList, an unknown filter.
	 */
	public static final int OK = 0;
	public static final int NEEDCON = 1;
	public static final int DBERROR = 2;

	/**
	 * Cleared by setCache and at the start of cache(); set only after a full read succeeds.
	 */
	private boolean m_filtersCached = false;
	private Vector m_filterVector = new Vector();
	/**
	 * Shares its FilterClass objects with m_filterVector, keyed by trimmed FilterId, so an
	 * in-place update shows in both.
	 */
	private Hashtable m_filters = new Hashtable();

	private boolean m_isUnicode = false;
	private int m_dbType = 1;
	private String m_prefix = "";

	// ---------------------------------------------------------------------------------------------
	public void setUnicode(boolean isUnicode, int dbType, String prefix)
	{
		// The prefix and database settings feed every statement, including those built inside
		// FilterClass.
		m_isUnicode = isUnicode;
		m_dbType = dbType;
		m_prefix = prefix;
	}

	// ---------------------------------------------------------------------------------------------
	private boolean cache(Object con, StringBuffer err)
	{
		Connection dbcon = (Connection) con;
		// Everything is emptied before the query, so after an SQLException the cache is empty and
		// unflagged, and the next cacheSet call retries.
		m_filtersCached = false;
		m_filterVector.clear();
		m_filters.clear();

		try
		{
			Statement s = dbcon.createStatement();
			// Rows arrive sorted by FilterId, which gives the starting order that create keeps.
			ResultSet rs = s.executeQuery("select * from " + m_prefix + "asysFilter order by FilterId");

			while (rs.next())
			{
				FilterClass fc = new FilterClass();
				fc.readDb(rs);
				m_filterVector.addElement(fc);
				m_filters.put(fc.m_FilterId, fc);
			}
			rs.close();
			s.close();
			// The flag is set only after every row is read.
			m_filtersCached = true;
			return true;
		}
		catch (SQLException se)
		{
			err.append("JDBC error :: " + se.getMessage());
			return false;
		}
	}

	// ---------------------------------------------------------------------------------------------
	private boolean deleteDb(Connection con, String id, StringBuffer err)
	{
		boolean ret;

		// Only builds and runs the SQL; delete updates the cache afterwards.
		asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysFilter where FilterId=%s");

		su.setParms(id);
		String sql = su.buildSql(m_isUnicode, m_dbType);

		ret = executeSql(con, sql, err);

		return ret;
	}

	// =============================================================================================

	public class FilterClass
	{
		/**
		 * Fields hold trimmed column values after readDb, or the arguments of a successful addDb
		 * or updateDb.
		 */
		public String m_FilterId = "";
		public String m_Descr = "";
		public int m_Type = 0;
		public String m_ModuleName = "";
		public String m_TypesSupported = "";
		public String m_AdminSClass = "";

		// ---------------------------------------------------------------------------------------------
		public boolean addDb(Connection con, String id, String descr, int type, String module, String types, String adminSClass, StringBuffer err)
		{
			boolean ret;

			// Values go in by column position: id, description, type, module name, supported
			// types, admin class.
			asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysFilter values (%s,%s,%d,%s,%s,%s)");

			su.setParms(id, descr, Integer.toString(type), module, types, adminSClass);
			String sql = su.buildSql(m_isUnicode, m_dbType);

			ret = executeSql(con, sql, err);

			if (ret)
			{
				m_FilterId = id;
				m_Descr = descr;
				m_Type = type;
				m_ModuleName = module;
				m_TypesSupported = types;
				m_AdminSClass = adminSClass;
			}
			return ret;
		}

		public boolean updateDb(Connection con, String id, String descr, int type, String module, String types, String adminSClass, StringBuffer err)
		{
			boolean ret;

			asysSqlUtils su = new asysSqlUtils("update " + m_prefix + "asysFilter set Descr=%s, Type=%d, ModuleName=%s, TypesSupported=%s, AdminSClass=%s where FilterId=%s");

			su.setParms(descr, Integer.toString(type), module, types, adminSClass, id);
			String sql = su.buildSql(m_isUnicode, m_dbType);

			ret = executeSql(con, sql, err);

			if (ret)
			{
				// Every field, including the id, is replaced only once the update statement
				// succeeds.
				m_FilterId = id;
				m_Descr = descr;
				m_Type = type;
				m_ModuleName = module;
				m_TypesSupported = types;
				m_AdminSClass = adminSClass;
			}

			return ret;
		}

		// ---------------------------------------------------------------------------------------------
		public void readDb(ResultSet rs) throws SQLException
		{
			// These columns are trimmed directly, while TypesSupported is trimmed only after a
			// null check.
			m_FilterId = rs.getString("FilterId").trim();
			m_Descr = rs.getString("Descr").trim();
			m_Type = rs.getInt("Type");
			m_ModuleName = rs.getString("ModuleName").trim();
			
			// A null TypesSupported becomes "", and any other value is trimmed.
			m_TypesSupported = rs.getString("TypesSupported");
			m_AdminSClass = rs.getString("AdminSClass").trim();
			
			if (m_TypesSupported == null)
				m_TypesSupported = "";
			else
				m_TypesSupported = m_TypesSupported.trim();
		}

		// ---------------------------------------------------------------------------------------------
		public void updateResAdminRow(asysParmVector row)
		{
			// Fills the caller's row with an empty string and the admin class, then the six listed
			// columns.
			row.setValues("", m_AdminSClass, m_FilterId, m_Descr, Integer.toString(m_Type), m_ModuleName, m_TypesSupported, m_AdminSClass);
		}
	// ---------------------------------------------------------------------------------------------
	}

	// ---------------------------------------------------------------------------------------------
	public synchronized String getAdminSClass(Object con, String id, StringBuffer err)
	{
		String sret = "";

		// Returns "" when loading fails or the id is unknown; the unknown case adds a message to
		// err.
		int retCode = cacheSet((Connection) con, err);

		if (retCode == OK)
		{
			FilterClass f = (FilterClass) m_filters.get(id);
			if (f == null)
			{
				// A missing filter is reported only through err; the returned string stays "".
				err.append("Filter " + id + " not found");
			}
			else
			{
				sret = f.m_AdminSClass;
			}
		}

		return sret;
	}

	// ---------------------------------------------------------------------------------------------
	public synchronized int getAdminResults(Object con, asysParmResult res, StringBuffer err)
	{
		int ret = cacheSet((Connection) con, err);
		if (ret == OK)
		{
			// Sets six column names, then adds one row per cached filter, in list order.
			res.getColumnList().setValues("FILTERID", "DESCR", "TYPE", "MODULENAME", "TYPES", "ADMINSCLASS");
			res.getColumnClass().setValues("", "", "", "", "", "");

			for (int i = 0; i < m_filterVector.size(); i++)
			{
				FilterClass fc = (FilterClass) m_filterVector.elementAt(i);
				asysParmVector row = new asysParmVector();
				fc.updateResAdminRow(row);
				res.add(row);
			}
		}
		return ret;
	}

	// ---------------------------------------------------------------------------------------------
	public synchronized int getAdminArchiveResults(Object con, Vector filters, asysParmResult res, StringBuffer err)
	{
		int i;

		// Adds two more columns, USAGE and PARMS, to the cached filter fields for the filters
		// attached to an archive.
		int ret = cacheSet((Connection) con, err);
		if (ret == OK)
		{
			res.getColumnList().setValues("FILTERID", "DESCR", "TYPE", "MODULENAME", "TYPES", "ADMINSCLASS", "USAGE", "PARMS");
			res.getColumnClass().setValues("", "", "", "", "", "", "", "");

			for (i = 0; i < filters.size(); i++)
			{
				// The filters vector must hold asysArchive.ArchiveFilterClass entries; each is
				// looked up by its m_FilterId.
				asysArchive.ArchiveFilterClass afc = (asysArchive.ArchiveFilterClass) filters.elementAt(i);

				// Archive entries whose filter is not cached are skipped without an error.
				FilterClass fc = (FilterClass) m_filters.get(afc.m_FilterId);
				if (fc != null)
				{
					asysParmVector row = new asysParmVector();
					fc.updateResAdminRow(row);
					// The archive entry's usage and parms go to setValues after the filter fields.
					row.setValues(Integer.toString(afc.m_Usage), afc.m_Parms);
					res.add(row);
				}
			}
		}
		return ret;
	}

	// ---------------------------------------------------------------------------------------------
	public synchronized int create(Object con, String id, String descr, int type, String module, String types, String adminSClass, StringBuffer err)
	{
		boolean ret;

		// A connection is required up front, because the insert runs even when the cache is
		// already loaded.
		if (con == null)
		{
			return NEEDCON;
		}

		int retCode = cacheSet((Connection) con, err);

		if (retCode == OK)
		{
			FilterClass f = new FilterClass();
			ret = f.addDb((Connection) con, id, descr, type, module, types, adminSClass, err);

			if (!ret)
			{
				return DBERROR;
			}
			else
			{
				// The new filter is cached only after addDb succeeds.
				m_filters.put(f.m_FilterId, f);
				boolean inserted = false;

				// Insert in order
				for (int i = 0; i < m_filterVector.size(); i++)
				{
					FilterClass tst = (FilterClass) m_filterVector.elementAt(i);

					// Inserts before the first id that sorts after the new one, ignoring case; for
					// example, adding "b" to [A, C] gives [A, b, C], and if none sorts after it,
					// it goes last.
					int compare = tst.m_FilterId.compareToIgnoreCase(f.m_FilterId);
					if (compare > 0)
					{
						m_filterVector.insertElementAt(f, i);
						inserted = true;
						break;
					}
				}
				if (!inserted)
				{
					m_filterVector.addElement(f);
				}
			}
		}

		return retCode;
	}

	// ---------------------------------------------------------------------------------------------
	public synchronized int update(Object con, String id, String descr, int type, String module, String types, String adminSClass, StringBuffer err)
	{
		boolean ret;

		if (con == null)
		{
			return NEEDCON;
		}

		int retCode = cacheSet((Connection) con, err);

		if (retCode == OK)
		{
			// A filter missing from the cache is reported in err, no SQL runs, and the method
			// returns OK.
			FilterClass f = (FilterClass) m_filters.get(id);
			if (f == null)
			{
				err.append("Filter " + id + " not found");
			}
			else
			{
				// Updates the shared cached object, so the map and the list both show the change.
				ret = f.updateDb((Connection) con, id, descr, type, module, types, adminSClass, err);
				if (!ret)
					retCode = DBERROR;
			}
		}
		return retCode;
	}

	// ---------------------------------------------------------------------------------------------
	public synchronized int delete(Object con, String id, StringBuffer err)
	{
		boolean ret;
		// delete returns OK unless the connection is null or the statement fails.
		int retCode = OK;

		if (con == null)
		{
			return NEEDCON;
		}

		// Runs without cacheSet, so if nothing is loaded the cache removals below find nothing,
		// and the next load reads the updated table.
		ret = deleteDb((Connection) con, id, err);

		if (!ret)
		{
			retCode = DBERROR;
		}
		else
		{
			// Removes the map key and the first list entry whose id matches exactly, with case
			// counting.
			m_filters.remove(id);
			for (int i = 0; i < m_filterVector.size(); i++)
			{
				FilterClass f = (FilterClass) m_filterVector.elementAt(i);
				if (f.m_FilterId.equals(id))
				{
					m_filterVector.removeElementAt(i);
					break;
				}
			}
		}

		return retCode;
	}

	// ---------------------------------------------------------------------------------------------
	public synchronized String getFilterModule(Object con, String filter, String type, int fType, StringBuffer err)
	{
		String mRet = "";

		int ret = cacheSet((Connection) con, err);
		if (ret == OK)
		{
			// The type argument is used only in the error text; the match is made on fType against
			// m_Type.
			FilterClass fc = (FilterClass) m_filters.get(filter);
			if (fc != null)
			{
				// A filter of another type gives "" with a message in err, the same return as an
				// unknown filter.
				if (fc.m_Type == fType)
				{
					mRet = fc.m_ModuleName;
				}
				else
				{
					err.append("Type " + type + " with filter " + filter + " not supported.");
				}
			}
			else
			{
				err.append("Filter (" + filter + ") not found.");
			}
		}
		return mRet;
	}

	// Replaces each filter id with its module name; filters of another type are dropped together with their parms
	public synchronized int filterFilterList(Object con, Vector filters, Vector parms, String type, int fType, StringBuffer err)
	{
		// filters and parms must be index-aligned, because a dropped filter removes the parms
		// entry at the same index.
		int ret = cacheSet((Connection) con, err);
		if (ret == OK)
		{
			for (int i = 0; i < filters.size(); i++)
			{
				String filter = (String) filters.elementAt(i);
				FilterClass fc = (FilterClass) m_filters.get(filter);
				if (fc != null)
				{
					if (fc.m_Type == fType)
					{
						// The id at index i is swapped for its module name, so after the loop
						// matching entries hold module names instead of ids.
						filters.removeElementAt(i);
						filters.insertElementAt(fc.m_ModuleName, i);
					}
					else
					{
						// For example, filters [A, B, C] with B of another type: at i=1, B and
						// parms[1] are removed, i drops to 0, and the loop then checks C at index
						// 1.
						filters.removeElementAt(i);
						parms.removeElementAt(i);
						i--;
					}
				}
				else
				{
					// An unknown id stays in the list unchanged; the loop continues and the method
					// returns DBERROR.
					err.append("Filter (" + filter + ") not found.");
					ret = DBERROR;
				}
			}
		}
		return ret;
	}

	// ---------------------------------------------------------------------------------------------
	private int cacheSet(Object con, StringBuffer err)
	{
		// Once loaded, the cache answers without a connection; NEEDCON is returned only when a
		// load is needed and con is null.
		if (!m_filtersCached)
		{
			if (con == null)
			{
				return NEEDCON;
			}
			else
			{
				if (!cache(con, err))
				{
					return DBERROR;
				}
			}
		}
		return OK;
	}

	// ---------------------------------------------------------------------------------------------
	public void setCache()
	{
		// Only the flag changes; the next cacheSet rereads the table.
		m_filtersCached = false;
	}

	// ---------------------------------------------------------------------------------------------
	private boolean executeSql(Connection con, String sql, StringBuffer err)
	{
		try
		{
			// Runs one update statement; a failure is reported through err and the false return,
			// not thrown.
			Statement s = con.createStatement();
			s.executeUpdate(sql);
			s.close();
			return true;
		}
		catch (SQLException se)
		{
			err.append("JDBC error :: " + se.getMessage());
			return false;
		}
	}

}
