/*
 * Loads the field-type rows of the prefixed asysAttrFieldType table into an in-memory list and a
 * map keyed by type id, and serves reads and edits from that cache. Every public synchronized
 * method first calls cacheSet, which reads the table once and then reuses it until setCache clears
 * the flag. Create, update and delete write to the database first and change the cache only if the
 * statement succeeds. Results come back as OK, NEEDCON or DBERROR, with any message appended to
 * the caller's err buffer.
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

public class asysFieldTypeUG
{

	/**
	 * Return codes of the public methods: OK on success, NEEDCON when a connection was required
	 * but null, DBERROR on a JDBC failure or an unknown id.
	 */
	public static final int OK = 0;
	public static final int NEEDCON = 1;
	public static final int DBERROR = 2;

	/**
	 * Set by a successful cache() and cleared by setCache(); while false, the next cacheSet call
	 * rereads the whole table.
	 */
	private boolean m_fieldsCached = false;
	private Vector m_fieldVector = new Vector();
	/**
	 * Holds the same FieldTypeClass objects as m_fieldVector, keyed by the trimmed ColType id, so
	 * an in-place update shows in both.
	 */
	private Hashtable m_fields = new Hashtable();

	private boolean m_isUnicode = false;
	private int m_dbType = 1;
	private String m_prefix = "";

	// ---------------------------------------------------------------------------------------------
	public void setUnicode(boolean isUnicode, int dbType, String prefix)
	{
		// These three values are read by every SQL statement built later, including those in
		// FieldTypeClass, so they should be set before the first database call.
		m_isUnicode = isUnicode;
		m_dbType = dbType;
		m_prefix = prefix;
	}

	// ---------------------------------------------------------------------------------------------
	private boolean cache(Object con, StringBuffer err)
	{
		Connection dbcon = (Connection) con;
		// The flag and both collections are reset before the query, so a failed read leaves an
		// empty cache that the next cacheSet call retries.
		m_fieldsCached = false;
		m_fieldVector.clear();
		m_fields.clear();

		try
		{
			Statement s = dbcon.createStatement();
			// The list is filled in ColType order as the database sorts it; create later keeps
			// that order itself with a case-insensitive compare.
			ResultSet rs = s.executeQuery("select * from " + m_prefix + "asysAttrFieldType order by ColType");

			while (rs.next())
			{
				FieldTypeClass fc = new FieldTypeClass();
				fc.readDb(rs);
				m_fieldVector.addElement(fc);
				m_fields.put(fc.m_FieldTypeId, fc);
			}
			rs.close();
			s.close();
			m_fieldsCached = true;
			return true;
		}
		catch (SQLException se)
		{
			// Failure is reported only through err and the false return; cacheSet turns it into
			// DBERROR.
			err.append("JDBC error :: " + se.getMessage());
			return false;
		}
	}

	// ---------------------------------------------------------------------------------------------
	private boolean deleteDb(Connection con, String id, StringBuffer err)
	{
		boolean ret;

		// The same id is then removed from the map and from the list, but only once the delete
		// statement has succeeded.
		asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysAttrFieldType where ColType=%s");

		su.setParms(id);
		String sql = su.buildSql(m_isUnicode, m_dbType);

		ret = executeSql(con, sql, err);

		if (ret)
		{
			// The id match is exact and case-sensitive, and only the first matching list entry is
			// removed.
			m_fields.remove(id);
			for (int i = 0; i < m_fieldVector.size(); i++)
			{
				FieldTypeClass f = (FieldTypeClass) m_fieldVector.elementAt(i);
				if (f.m_FieldTypeId.equals(id))
				{
					m_fieldVector.removeElementAt(i);
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * Inner, non-static class, so its SQL uses the outer prefix, Unicode flag, database type and
	 * executeSql.
	 */
	public class FieldTypeClass
	{
		public String m_FieldTypeId = "";
		public String m_Descr = "";
		public int m_SqlType = 0;
		public int m_EntryLength = 0;
		public String m_AdminSClass = "SUPER";

		// ---------------------------------------------------------------------------------------------
		public boolean addDb(Connection con, String id, String descr, int sqlType, int entryLength, String adminSClass, StringBuffer err)
		{
			boolean ret;

			// Values go in by column position, so the order must match the table's columns: id,
			// description, SQL type, entry length, admin class.
			asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysAttrFieldType values (%s,%s,%d,%d,%s)");

			su.setParms(id, descr, Integer.toString(sqlType), Integer.toString(entryLength), adminSClass);
			String sql = su.buildSql(m_isUnicode, m_dbType);

			ret = executeSql(con, sql, err);

			// The fields are filled only after the insert succeeds, so on failure the object keeps
			// its defaults and create discards it.
			if (ret)
			{
				m_FieldTypeId = id;
				m_Descr = descr;
				m_SqlType = sqlType;
				m_EntryLength = entryLength;
				m_AdminSClass = adminSClass;
			}
			return ret;
		}

		/**
		 * The id is used only in the where clause, so m_FieldTypeId and the map key stay the same.
		 */
		public boolean updateDb(Connection con, String id, String descr, int sqlType, int entryLength, String adminSClass, StringBuffer err)
		{
			boolean ret;

			asysSqlUtils su = new asysSqlUtils("update " + m_prefix + "asysAttrFieldType set Descr=%s, SqlType=%d, EntryLength=%d, AdminSClass=%s where ColType=%s");

			su.setParms(descr, Integer.toString(sqlType), Integer.toString(entryLength), adminSClass, id);
			String sql = su.buildSql(m_isUnicode, m_dbType);

			ret = executeSql(con, sql, err);

			if (ret)
			{
				m_Descr = descr;
				m_SqlType = sqlType;
				m_EntryLength = entryLength;
				m_AdminSClass = adminSClass;
			}

			return ret;
		}

		// ---------------------------------------------------------------------------------------------
		public void readDb(ResultSet rs) throws SQLException
		{
			// A null string column becomes "" and any other value is trimmed, so padded CHAR
			// values still match the plain ids used as map keys.
			if ((m_FieldTypeId = rs.getString("ColType")) != null)
			{
				m_FieldTypeId = m_FieldTypeId.trim();
			}
			else
			{
				m_FieldTypeId = "";
			}

			if ((m_Descr = rs.getString("Descr")) != null)
			{
				m_Descr = m_Descr.trim();
			}
			else
			{
				m_Descr = "";
			}

			// JDBC getInt returns 0 for a SQL NULL, so a missing length or type reads as 0.
			m_SqlType = rs.getInt("SqlType");
			m_EntryLength = rs.getInt("EntryLength");

			if ((m_AdminSClass = rs.getString("AdminSClass")) != null)
			{
				m_AdminSClass = m_AdminSClass.trim();
			}
			else
			{
				m_AdminSClass = "";
			}
		}

		/**
		 * Appends one result row; its values start with an empty string and the admin class before
		 * the five listed columns, and the admin class appears again at the end.
		 */
		public void addResAdminRow(asysParmResult res)
		{
			asysParmVector row = new asysParmVector();
			row.setValues("", m_AdminSClass, m_FieldTypeId, m_Descr, Integer.toString(m_SqlType), Integer.toString(m_EntryLength), m_AdminSClass);
			res.add(row);
		}
	}

	// ---------------------------------------------------------------------------------------------
	public synchronized int getAdminResults(Object con, asysParmResult res, StringBuffer err)
	{
		// cacheSet may return NEEDCON or DBERROR, in which case res is left untouched.
		int ret = cacheSet((Connection) con, err);
		if (ret == OK)
		{
			// Sets the five column names, then adds one row per cached field type in list order.
			res.getColumnList().setValues("COLTYPE", "DESCR", "SQLTYPE", "ENTRYLENGTH", "ADMINSCLASS");
			res.getColumnClass().setValues("", "", "", "", "");

			for (int i = 0; i < m_fieldVector.size(); i++)
			{
				FieldTypeClass fc = (FieldTypeClass) m_fieldVector.elementAt(i);
				fc.addResAdminRow(res);
			}
		}
		return ret;
	}

	public synchronized int create(Object con, String id, String descr, int sqlType, int entryLength, String adminSClass, StringBuffer err)
	{
		boolean ret;

		// A connection is checked here even if the cache is loaded, because the insert needs one.
		if (con == null)
		{
			return NEEDCON;
		}

		int retCode = cacheSet((Connection) con, err);

		if (retCode == OK)
		{
			FieldTypeClass f = new FieldTypeClass();
			ret = f.addDb((Connection) con, id, descr, sqlType, entryLength, adminSClass, err);

			if (!ret)
			{
				return DBERROR;
			}
			else
			{
				// The new entry goes into the cache only after addDb succeeds.
				m_fields.put(f.m_FieldTypeId, f);

				boolean inserted = false;

				// Insert in order
				for (int i = 0; i < m_fieldVector.size(); i++)
				{
					FieldTypeClass tst = (FieldTypeClass) m_fieldVector.elementAt(i);

					// Places the new entry before the first existing id that sorts after it,
					// ignoring case; for example, adding "M" to [A, Z] gives [A, M, Z], and if
					// none sorts after it, the entry goes at the end.
					int compare = tst.m_FieldTypeId.compareToIgnoreCase(f.m_FieldTypeId);
					if (compare > 0)
					{
						m_fieldVector.insertElementAt(f, i);
						inserted = true;
						break;
					}
				}
				if (!inserted)
				{
					m_fieldVector.addElement(f);
				}
			}
		}

		return retCode;
	}

	// ---------------------------------------------------------------------------------------------
	public synchronized int delete(String id, Object con, StringBuffer err)
	{
		boolean ret;

		if (con == null)
		{
			return NEEDCON;
		}

		int retCode = cacheSet((Connection) con, err);

		if (retCode == OK)
		{
			// The delete statement runs even if the id is not cached; only a JDBC error gives
			// DBERROR.
			ret = deleteDb((Connection) con, id, err);
			if (!ret)
			{
				retCode = DBERROR;
			}
		}

		return retCode;
	}

	// ---------------------------------------------------------------------------------------------
	public synchronized int update(Object con, String id, String descr, int sqlType, int entryLength, String adminSClass, StringBuffer err)
	{
		boolean ret;

		if (con == null)
		{
			return NEEDCON;
		}

		int retCode = cacheSet((Connection) con, err);

		if (retCode == OK)
		{
			// An id missing from the cache fails with DBERROR before any SQL runs.
			FieldTypeClass f = (FieldTypeClass) m_fields.get(id);
			if (f == null)
			{
				err.append("Field Type " + id + " not found");
				return DBERROR;
			}
			else
			{
				// Changes the cached object in place, so the list and the map both show the new
				// values.
				ret = f.updateDb((Connection) con, id, descr, sqlType, entryLength, adminSClass, err);
				if (!ret)
				{
					return DBERROR;
				}
			}
		}
		return retCode;
	}

	// ---------------------------------------------------------------------------------------------

	public synchronized int typeExists(Object con, String id, StringBuffer err)
	{
		int retCode = cacheSet((Connection) con, err);

		if (retCode == OK)
		{
			FieldTypeClass f = (FieldTypeClass) m_fields.get(id);
			if (f == null)
			{
				err.append("Field Type " + id + " not found");
				// A missing id is reported as DBERROR with a message, and a present id as OK.
				return DBERROR;
			}
		}
		return retCode;
	}

	/**
	 * Returns a shallow Hashtable clone: the map itself can be changed freely, but the
	 * FieldTypeClass values are shared with the cache; returns null if loading fails.
	 */
	public synchronized Hashtable getFieldTypeSnapshot(Object con, StringBuffer err)
	{
		Hashtable hret = null;

		int retCode = cacheSet((Connection) con, err);

		if (retCode == OK)
		{
			hret = (Hashtable) m_fields.clone();
		}

		return hret;
	}

	/**
	 * Returns "" both when the id is unknown and when loading fails; callers tell these apart
	 * through err.
	 */
	public synchronized String getAdminSClass(Object con, String id, StringBuffer err)
	{
		String sret = "";

		int retCode = cacheSet((Connection) con, err);

		if (retCode == OK)
		{
			FieldTypeClass f = (FieldTypeClass) m_fields.get(id);
			if (f == null)
			{
				err.append("Field Type " + id + " not found");
			}
			else
			{
				sret = f.m_AdminSClass;
			}
		}

		return sret;
	}

	// ---------------------------------------------------------------------------------------------
	private int cacheSet(Connection con, StringBuffer err)
	{
		// Once loaded, the cache is used without touching con, so a null connection still gives
		// OK; NEEDCON appears only when a load is needed.
		if (!m_fieldsCached)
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
		// Only clears the flag; the old contents stay until the next cacheSet reloads them.
		m_fieldsCached = false;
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
