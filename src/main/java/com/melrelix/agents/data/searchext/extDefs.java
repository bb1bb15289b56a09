/*
 * Loads and caches the external search index definitions for one engine id from five tables read
 * over the master connection: index rows, their extension rows, attributes, ordered fields and
 * field maps. It then serves admin and user result sets from that cache. Most public methods are
 * synchronized and first call cacheSet, which runs cache() once and reuses the result until
 * clear() resets the flag. createIndex and deleteIndex write to the database and then adjust the
 * cached tables to match, so no reload is needed. Int methods report OK, NEEDCON, DBERROR or
 * DUPERROR and append detail to the caller's StringBuffer.
 */
package com.melrelix.agents.data.searchext;

import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysSqlUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class extDefs
{
	/**
	 * NEEDCON is returned when a needed connection is null, and DBERROR on a failed read or write
	 * or an unknown index. DUPERROR comes only from enableIndex, for an unknown index or one that
	 * fails its readiness checks.
	 */
	public static final	int	OK = 0, NEEDCON = 1, DBERROR = 2, DUPERROR = 3;
	
	/**
	 * m_isUnicode and m_dbType are passed to asysSqlUtils.buildSql for every statement, and
	 * m_prefix is prepended to every table name.
	 */
	protected boolean	m_isUnicode = false;
	protected int		m_dbType = 1;
	protected	String		m_prefix = "";
	/**
	 * Filters the asysIndexes read and, together with the 'ALL' rows, the field map read.
	 */
	protected	String		m_ourEngine;
	
	/**
	 * When this equals 1, updateIndex also writes the WSPROFILE attribute. It is also reported as
	 * the USEPROFILE column. This class only reads it.
	 */
	protected int		m_nUseWSProfile=0;
	/**
	 * Fallback values: enableIndex counts an index as having PHP or a workspace if these are
	 * non-blank. They also fill the $$DASLPROFILE$$ row.
	 */
	protected String	m_WorkSpace="";
	protected String	m_PHP="";
	protected String	m_WSProfile="";
	
	public String		m_mainPool ="";
	public String		m_aPool="";

	/**
	 * Update count from the most recent executeSql call, overwritten on each call.
	 */
	protected int		m_rowsAffected = 0;

	/**
	 * Set true only after cache() completes all five reads. cacheSet checks it to decide whether
	 * to load.
	 */
	private boolean			m_cached = false;
	/**
	 * The same extDefIndex objects are held twice: keyed by IndexId for lookups, and in a vector
	 * kept in IndexId order that drives the order of result rows.
	 */
	private Hashtable		m_htAllIndexes = new Hashtable();
	private Vector			m_vAllIndexes = new Vector();

	/**
	 * One extDefIndexFields per cached index, present even when the index has no field rows.
	 */
	private Hashtable		m_extDefIndexFields = new Hashtable();
	private extDefIndexFieldMap	m_extDefIndexFieldMap = new extDefIndexFieldMap(this);

	/**
	 * At most one extDefDaslIndex per index. If asysExtIndexes has several rows for an index, the
	 * last one read replaces the others. Indexes with no entry here are skipped by both result
	 * builders.
	 */
	private Hashtable		m_htAllExtIndexes = new Hashtable(); // extIndexes of this engine
	/**
	 * One extDefIndexAttrs per cached index, possibly with no attributes.
	 */
	private Hashtable		m_extDefIndexAttrs = new Hashtable();

	/**
	 * Only stores settings and touches no database. Loading happens later, on the first cacheSet.
	 */
	public	extDefs(boolean isUnicode, int dbType, String tableprefix, String ourEngine)
	{
		m_isUnicode = isUnicode;
		m_dbType = dbType;
		m_prefix = tableprefix;
		m_ourEngine = ourEngine;
	}
	
	/**
	 * Resets the flag so the next cacheSet reloads. The ext index and attribute tables are not
	 * emptied here, but cache() clears each of them before refilling it.
	 */
	public synchronized void clear()
	{
		m_htAllIndexes.clear();
		m_vAllIndexes.clear();

		m_extDefIndexFields.clear();
		m_extDefIndexFieldMap.clear();

		m_cached = false;
	}

	/**
	 * Every query goes through mastercon. The index list is read first because the three per-index
	 * reads that follow loop over it.
	 */
	private boolean cache(Object mastercon, Object con, StringBuffer err)
	{
		Connection	mdbcon = (Connection)mastercon;
		Connection	dbcon = (Connection)con;

		// Cleared first, so a failure partway through leaves the cache marked unloaded and the
		// next cacheSet tries again.
		m_cached = false;
		try
		{
			// ----------------------------------------------------------
			// Read ALL asysIndexes for our engine
			// ----------------------------------------------------------
			m_htAllIndexes.clear();
			m_vAllIndexes.clear();
			// Rows come back ordered by IndexId, so the vector starts sorted. createIndex keeps
			// that order when it inserts.
			Statement s = mdbcon.createStatement();
			String	szSql = "select * from " + m_prefix + "asysIndexes where EngineId = '" + m_ourEngine + "' order by IndexId";
			asysSqlUtils	su = new asysSqlUtils(szSql);
			ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
			while (rs.next()) 
			{
				extDefIndex	ic = new extDefIndex(this);
				ic.readDB(rs);
				m_vAllIndexes.addElement(ic);
				m_htAllIndexes.put(ic.m_IndexId, ic);
			}
			rs.close();
			s.close();
			
			// ----------------------------------------------------------
			// Read all extIndexes into a Hashtable
			// ----------------------------------------------------------
			m_htAllExtIndexes.clear();
			// One Statement serves every per-index query. Each ResultSet is closed before the next
			// query runs on it.
			s = mdbcon.createStatement();
			for (int i = 0; i < m_vAllIndexes.size(); i++)
			{
				extDefIndex	ic= (extDefIndex)m_vAllIndexes.elementAt(i);
				su = new asysSqlUtils("select * from " + m_prefix + "asysExtIndexes where IndexId=%s order by IndexId");
				su.setParms(ic.m_IndexId);
				rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));

				while (rs.next())
				{
					extDefDaslIndex	ef = new extDefDaslIndex(this);
					ef.m_IndexId = ic.m_IndexId;
					ef.readDB(rs);
					// Keyed by index id, so a later row for the same index overwrites an earlier
					// one.
					m_htAllExtIndexes.put(ic.m_IndexId, ef);
				}
				rs.close();
			}
			s.close();

			// ----------------------------------------------------------
			// Read all index attributes into a Hashtable
			// ----------------------------------------------------------
			m_extDefIndexAttrs.clear();
			s = mdbcon.createStatement();
			for (int i = 0; i < m_vAllIndexes.size(); i++)
			{
				extDefIndex	ic = (extDefIndex)m_vAllIndexes.elementAt(i);
				su = new asysSqlUtils("select * from " + m_prefix + "asysExtIndexAttr where IndexId=%s order by AttrName");
				su.setParms(ic.m_IndexId);
				rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));

				// Created before any rows are read, so an index with no attribute rows still gets
				// an empty entry that addAttr and updateIndex can find.
				extDefIndexAttrs	ias = new extDefIndexAttrs(this);
				ias.m_IndexId = ic.m_IndexId;
				while (rs.next())
				{
					ias.readDB(rs);
				}
				m_extDefIndexAttrs.put(ias.m_IndexId, ias);
				rs.close();
			}
			s.close();

			// ----------------------------------------------------------
			// Read all index fields into a Hashtable
			// ----------------------------------------------------------
			m_extDefIndexFields.clear();
			s = mdbcon.createStatement();
			for (int i = 0; i < m_vAllIndexes.size(); i++)
			{
				extDefIndex	ic = (extDefIndex)m_vAllIndexes.elementAt(i);
				su = new asysSqlUtils("select * from " + m_prefix + "asysExtFields where IndexId=%s order by FieldOrder");
				su.setParms(ic.m_IndexId);
				rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));

				// As with attributes, an index with no field rows still gets an empty entry. Rows
				// are fed to readDB in FieldOrder order.
				extDefIndexFields	ef = new extDefIndexFields(this);
				ef.m_IndexId = ic.m_IndexId;
				while (rs.next())
				{
					ef.readDB(rs);
				}
				m_extDefIndexFields.put(ef.m_IndexId, ef);
				rs.close();
			}
			s.close();

			// ----------------------------------------------------------
			// Read ALL field maps read proper ones for our engine
			// ----------------------------------------------------------
			m_extDefIndexFieldMap.clear();
			s = mdbcon.createStatement();
			// Reads the shared 'ALL' rows together with this engine's rows, ordered by EngineId
			// then FieldMap. Each row is handed to the same field map object.
			szSql = "select * from " + m_prefix + "asysExtFieldMap where EngineId='ALL' or EngineId ='" + m_ourEngine + "' order by EngineId, FieldMap";
			su = new asysSqlUtils(szSql);
			rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
			while (rs.next())
			{
				m_extDefIndexFieldMap.readDB(rs);
			}
			rs.close();
			s.close();

			// Reached only after all five reads succeed.
			m_cached = true;
			return true;
		}
		catch (SQLException se)
		{
			// The JDBC message goes into err. Returning false leaves m_cached false, and cacheSet
			// turns that into DBERROR.
			err.append("JDBC error :: " + se.getMessage());
			return false;
		} 
	}

	/**
	 * Deletes dependent rows first: fields, attributes, the ext row, and the index row last. Each
	 * step runs only if the previous one succeeded, so a failure leaves the later tables
	 * untouched.
	 */
	public boolean deleteDB(Connection mcon, Connection con, String id, StringBuffer err)
	{
		asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysExtFields where IndexId=%s");
		su.setParms(id);
		String	sql1=su.buildSql(m_isUnicode, m_dbType);

		su = new asysSqlUtils("delete from " + m_prefix + "asysExtIndexAttr where IndexId=%s");
		su.setParms(id);
		String	sql2 = su.buildSql(m_isUnicode, m_dbType);

		su = new asysSqlUtils("delete from " + m_prefix + "asysExtIndexes where IndexId=%s");
		su.setParms(id);
		String	sql3 = su.buildSql(m_isUnicode, m_dbType);

		su = new asysSqlUtils("delete from " +m_prefix + "asysIndexes where IndexId=%s");
		su.setParms(id);
		String	sql4 = su.buildSql(m_isUnicode, m_dbType);

		boolean ret = executeSql(mcon, sql1, err);
		if (ret)
		{
			ret = executeSql(mcon, sql2, err);
			if (ret)
			{
				ret = executeSql(mcon, sql3, err);
				if (ret)
				{
					ret = executeSql(mcon, sql4, err);
				}
			}
		}
		return ret;
	}

	/**
	 * Reads the cache without loading it. Returns null for an unknown id or before the first load.
	 */
	public String getUserSClass(String id)
	{
		String sret = null;
		extDefIndex	ic = (extDefIndex)m_htAllIndexes.get(id);
		if (ic != null)
		{
			sret = ic.m_UserSClass;
		}
		return sret;
	}
	
	/**
	 * Loads the cache if needed. Returns "" for an unknown id, with a message appended, or when
	 * loading fails.
	 */
	public String getAdminSClass(Object mcon, Object con, String id, StringBuffer err)
	{
		String sret = "";
		int ret = cacheSet(mcon, con, err);
		if (ret == OK)
		{
			extDefIndex	ic = (extDefIndex)m_htAllIndexes.get(id);
			if (ic == null)
			{
				err.append("Index " + id + " not found");
			}
			else
			{
				sret = ic.m_AdminSClass;
			}
		}
		return sret;
	}
	
	/**
	 * Emits one row per cached index that has an ext row, in vector order. Each row is filled by
	 * the index object, then the ext object, then the profile and use flag. A trailing
	 * $$DASLPROFILE$$ row follows, carrying the global PHP, workspace and profile values.
	 */
	public synchronized int getAdminResults(Object mcon, Object con, asysParmResult res, StringBuffer err)
	{
		int ret = cacheSet((Connection)mcon, (Connection)con, err);
		if (ret == OK)
		{
			// Write result set
			res.getColumnList().setValues("INDEXID", "DESCR", "USERSCLASS", "ADMINSCLASS", "STATUS", "PHP", "WORKSPACE", "SEARCHVALIDATIONMODULE", "PROFILE", "USEPROFILE");
			res.getColumnClass().setValues("", "", "", "", "", "", "", "", "", "");

			for (int i = 0; i < m_vAllIndexes.size(); i++)
			{
				extDefIndex	ic = (extDefIndex)m_vAllIndexes.elementAt(i);
				extDefDaslIndex	di = (extDefDaslIndex)m_htAllExtIndexes.get(ic.m_IndexId);
				if (di != null)
				{
					asysParmVector row = new asysParmVector();
					ic.updateResAdminRow(row);
					di.updateResAdminRow(row);

					extDefIndexAttrs	ias = (extDefIndexAttrs)m_extDefIndexAttrs.get(ic.m_IndexId);
					String	profile="";
					// Takes the first WSPROFILE attribute found. If there is none, the profile
					// stays "".
					for (int j = 0; j < ias.m_vAttrs.size(); j++)
					{
						extDefIndexAttr	ia = (extDefIndexAttr)ias.m_vAttrs.get(j);
						if (ia.m_AttrName.equals("WSPROFILE"))
						{
							profile = ia.m_AttrValue;
							break;
						}
					}
					row.setValues(profile, Integer.toString(m_nUseWSProfile));;

					res.add(row);
				}
			}

			asysParmVector row = new asysParmVector();
			
			// A pseudo row, distinguished by the $$DASLPROFILE$$ marker, that holds the global
			// settings rather than an index.
			row.setValues("", "", "$$DASLPROFILE$$", "", "", "",  "", m_PHP, m_WorkSpace, "", m_WSProfile, Integer.toString(m_nUseWSProfile));
			res.add(row);
		}
		return ret;
	}

	/**
	 * Writes in a fixed order: the index row, then the ext row, then an optional WSPROFILE
	 * attribute. Each cache entry is added after its own write. A failure returns DBERROR, and
	 * earlier writes and cache entries remain.
	 */
	public synchronized int createIndex(Object mcon, Object con, String id, String descr, 
			String userSClass, String adminSClass, String php, String workspace, 
			String profile, String searchValidationModule, StringBuffer err)
	{
		if (con == null || mcon == null)
		{
			return NEEDCON;
		}
		
		int ret = cacheSet((Connection)mcon, (Connection)con, err);
		if (ret != OK)
		{
			return ret;
		}

		// CHECK - cache it while in the lock - for next calls?
		extDefIndex	ic = new extDefIndex(this);
		if (!ic.addDB((Connection)mcon, id, descr, m_ourEngine, userSClass, adminSClass, err))
		{
			return DBERROR;
		}
		m_htAllIndexes.put(id, ic);

		boolean	inserted = false;
		// Inserts before the first entry that sorts after the new id, ignoring case. Example: with
		// [A, C] and new id "b", "A" compares below and "C" above, so "b" goes in at position 1,
		// giving [A, b, C]. With no larger entry, it is appended.
		for (int i = 0; i < m_vAllIndexes.size(); i++)
		{
			extDefIndex	tst = (extDefIndex)m_vAllIndexes.elementAt(i);
			int	compare = tst.m_IndexId.compareToIgnoreCase(ic.m_IndexId);
			if (compare > 0)
			{
				m_vAllIndexes.insertElementAt(ic, i);
				inserted = true;
				break;
			}
		}
		if (!inserted)
		{
			m_vAllIndexes.addElement(ic);
		}

		// CHECK - necessary?
		extDefIndexFields ef = new extDefIndexFields(this);
		ef.m_IndexId = id;
		m_extDefIndexFields.put(ef.m_IndexId, ef);

		extDefDaslIndex	di = new extDefDaslIndex(this);
		// The ext row is created with status 0. getUserResults lists only status 1, so the index
		// stays hidden from users until enableIndex succeeds.
		if (!di.addDB((Connection)mcon, id, 0, php, workspace, searchValidationModule, err))
		{
			return DBERROR;
		}
		m_htAllExtIndexes.put(id, di);

		extDefIndexAttrs	dis = new extDefIndexAttrs(this);
		dis.m_IndexId = id;
		// The attribute row is written only for a non-blank profile. The attrs entry is cached
		// either way, so later addAttr calls find the index.
		if (profile!=null && profile.trim().length() > 0)
		{
			if (!dis.addAttr((Connection)mcon, "WSPROFILE", profile, err))
			{
				return DBERROR;
			}
		}
		m_extDefIndexAttrs.put(id, dis);
		return ret;
	}

	/**
	 * Both the asysIndexes row and the ext row must already be cached, otherwise the call returns
	 * DBERROR. Every write goes through mcon.
	 */
	public synchronized int updateIndex(Object mcon, Object con, String id, String descr, String userSClass, String adminSClass, String php, String workspace, String profile, String searchValidationModule, StringBuffer err)
	{
		if (con == null || mcon == null)
		{
			return NEEDCON;
		}
		
		int ret = cacheSet((Connection)mcon, (Connection)con, err);
		if (ret != OK)
		{
			return ret;
		}

		// Both cache lookups must succeed. An index row without an ext row still fails, after the
		// index row has already been updated.
		extDefIndex	ic = (extDefIndex)m_htAllIndexes.get(id);
		if (ic != null)
		{
			if (!ic.updateDB((Connection)mcon, id, descr, m_ourEngine, userSClass, adminSClass, err))
			{
				return DBERROR;
			}
		}
		else
		{
			err.append("UPDATE:External Index [" + id + "] not found");
			return DBERROR;
		}

		extDefDaslIndex	di = (extDefDaslIndex)m_htAllExtIndexes.get(id);
		if (di != null)
		{
			// Passes the cached status back unchanged; status changes only through enableIndex.
			if (!di.updateDB((Connection)mcon, id, di.m_nStatus, php, workspace, searchValidationModule, err))
			{
				return DBERROR;
			}

			if (m_nUseWSProfile==1)
			{
				extDefIndexAttrs	dis = (extDefIndexAttrs)m_extDefIndexAttrs.get(id);
				// A null profile is stored as an empty string, and surrounding spaces are trimmed
				// before the write.
				if (profile== null)
					profile = "";
				profile = profile.trim();
				if (!dis.updateAttr((Connection)mcon, "WSPROFILE", profile, err))
				{
					return DBERROR;
				}
			}
		}
		else
		{
			err.append("UPDATE:External Index [" + id + "] not found");
			return DBERROR;			
		}
		return ret;
	}

	/**
	 * Does not call cacheSet. Cache entries are dropped only after all four deletes succeed, so on
	 * failure the cache still lists the index.
	 */
	public synchronized int deleteIndex(Object mcon, Object con, String id, StringBuffer err)
	{
		int ret = OK;
	
		if (con == null || mcon == null)
		{
			return NEEDCON;
		}
		
		// Delete Index from cache and db
		if (!deleteDB((Connection)mcon, (Connection)con, id, err))
		{
			ret = DBERROR;
		}
		else
		{
			m_htAllIndexes.remove(id);
			m_extDefIndexFields.remove(id);

			// Removes only the first vector entry whose id matches exactly, with case taken into
			// account.
			for (int i = 0; i < m_vAllIndexes.size(); i++)
			{
				extDefIndex	ic = (extDefIndex)m_vAllIndexes.elementAt(i);
				if (ic.m_IndexId.equals(id))
				{
					m_vAllIndexes.removeElementAt(i);
					break;
				}
			}
			m_htAllExtIndexes.remove(id);
			m_extDefIndexAttrs.remove(id);
		}
		return ret;
	}
	
	/**
	 * Does not load the cache, so before the first load every call returns DUPERROR. nStatus works
	 * as a toggle on the current value: passing 1 writes 0, and any other value writes 1 once the
	 * checks pass.
	 */
	public synchronized int enableIndex(Object mcon, Object con, String id, int nStatus, StringBuffer err)
	{
		boolean blnDoit = false;
		int ret = OK;
		
		// check for proper status
		extDefDaslIndex	di = (extDefDaslIndex)m_htAllExtIndexes.get(id);
		if (di == null)
		{
			ret = DUPERROR;
		}
		else
		{
			// The disable path needs no checks.
			if (nStatus == 1)
			{
				blnDoit = true;
				nStatus = 0;
			}
			else
			{
				// Enabling requires at least one field, plus PHP and a workspace taken from the
				// index or the global fallback. Example: index PHP "" with m_PHP "x" still counts
				// as having PHP.
				extDefIndexFields	dif = (extDefIndexFields)m_extDefIndexFields.get(id);
				if (dif.size() > 0)
				{
					boolean blnHasPHP = false;
					boolean blnHasWorkSpace = false;
					if (di.m_PHP.trim().length() > 0)
					{
						blnHasPHP = true;
					}
					else
					{
						if (m_PHP.trim().length() > 0)
						{
							blnHasPHP = true;
						}
					}
					
					if (di.m_WorkSpace.trim().length() > 0)
					{
						blnHasWorkSpace = true;
					}
					else
					{
						if (m_WorkSpace.trim().length() > 0)
						{
							blnHasWorkSpace = true;
						}
					}
					
					if (blnHasWorkSpace && blnHasPHP)
					{
						blnDoit = true;
						nStatus = 1;
					}
					else
					{
						err.append("Missing PHP or WorkSPace");
					}
				}
				else
				{
					err.append("Missing fields");
				}
			}
			
			if (!blnDoit)
			{
				ret = DUPERROR;
			}
			else
			{
				// check to see if we have a connection
				if (con == null || mcon == null)
				{
					return NEEDCON;
				}

				if (!di.updateStatus((Connection)mcon, id, nStatus, err))
				{
					ret = DBERROR;
				}
				else
				{
					// The cached status changes only after the database write succeeds.
					di.m_nStatus = nStatus;
				}
			}
		}
		return ret;
	}

	// EXTERNAL
	public synchronized int getFieldAdminResults(Object mcon, Object con, String id, asysParmResult res, StringBuffer err)
	{
		if (con == null || mcon == null)
		{
			return NEEDCON;
		}
		
		int ret = cacheSet((Connection)mcon, (Connection)con, err);
		if (ret != OK)
		{
			return ret;
		}

		// An unknown id leaves res unchanged and still returns OK.
		extDefIndexFields	ef = (extDefIndexFields)m_extDefIndexFields.get(id);
		if (ef != null)
		{
			ef.makeFieldResult(res);
		}
		return ret;
	}

	// EXTERNAL
	public synchronized int addField(Object mcon, Object con, String id, String fieldId, String descr, int fieldOrder, String fieldMap, int fieldSize, int nFieldType, String fieldMask, String fieldSearchValidationModule, StringBuffer err)
	{
		if (con == null || mcon == null)
		{
			return NEEDCON;
		}
		
		int ret = cacheSet((Connection)mcon, (Connection)con, err);
		if (ret != OK)
		{
			return ret;
		}

		// The cache holds a fields entry for every cached index, so a miss here means the id is
		// unknown.
		extDefIndexFields	ef = (extDefIndexFields)m_extDefIndexFields.get(id);
		if (ef != null)
		{
			if (!ef.addField((Connection)mcon, fieldId, descr, fieldOrder, fieldMap, fieldSize, nFieldType, fieldMask, fieldSearchValidationModule, err))
			{
				return DBERROR;
			}
		}
		else
		{
			err.append("ADD:External Index [" + id + "] not found in asysExtFields table");
			return DBERROR;
		}
		return ret;
	}

	// EXTERNAL
	public synchronized int delField(Object mcon, Object con, String id, String fieldId, StringBuffer err)
	{
		if (con == null || mcon == null)
		{
			return NEEDCON;
		}
		
		int ret = cacheSet((Connection)mcon, (Connection)con, err);
		if (ret != OK)
		{
			return ret;
		}

		extDefIndexFields	ef = (extDefIndexFields)m_extDefIndexFields.get(id);
		if (ef != null)
		{
			if (!ef.deleteField((Connection)mcon, fieldId, err))
			{
				return DBERROR;
			}
		}
		else
		{
			err.append("DELETE:External Index [" + id + "] not found in asysExtFields table");
			return DBERROR;			
		}
		return ret;
	}

	// EXTERNAL
	public synchronized int moveField(Object mcon, Object con, String id, String fieldId, int direction, StringBuffer err)
	{
		if (con == null || mcon == null)
		{
			return NEEDCON;
		}
		
		int ret = cacheSet((Connection)mcon, (Connection)con, err);
		if (ret != OK)
		{
			return ret;
		}

		extDefIndexFields	ef = (extDefIndexFields)m_extDefIndexFields.get(id);
		if (ef != null)
		{
			// direction is passed through unchanged to changeFieldOrder.
			if (!ef.changeFieldOrder((Connection)mcon, fieldId, direction, err))
			{
				return DBERROR;
			}
		}
		else
		{
			err.append("MOVE:External Index [" + id + "] not found in asysExtFields table");
			return DBERROR;			
		}
		return ret;
	}

	// EXTERNAL
	public synchronized int getFieldMapAdminResults(Object mcon, Object con, asysParmResult res, StringBuffer err)
	{
		if (con == null || mcon == null)
		{
			return NEEDCON;
		}
		
		int ret = cacheSet((Connection)mcon, (Connection)con, err);
		if (ret == OK)
		{
			// Write result set
			res.getColumnList().setValues("GATEWAYID", "FIELDMAP", "FIELDNAME");
			res.getColumnClass().setValues("", "", "");
			// Rows follow the order of the m_vFieldMaps keys, and each value is looked up in
			// m_FieldMaps by its key.
			for (int i = 0; i < m_extDefIndexFieldMap.m_vFieldMaps.size(); i++)
			{
				asysParmVector row = new asysParmVector();
				String	key = (String)m_extDefIndexFieldMap.m_vFieldMaps.elementAt(i);
				m_extDefIndexFieldMap.updateResAdminRow(row, key, (String)m_extDefIndexFieldMap.m_FieldMaps.get(key));
				res.add(row);
			}
		}
		return ret;
	}

	// EXTERNAL
	public synchronized int getIndexAttrAdminResults(Object mcon, Object con, String indexId, asysParmResult res, StringBuffer err)
	{
		if (con == null || mcon == null)
		{
			return NEEDCON;
		}

		int ret = cacheSet((Connection)mcon, (Connection)con, err);
		if (ret == OK)
		{
			// An unknown index id leaves res empty and still returns OK.
			extDefIndexAttrs	ias = (extDefIndexAttrs)m_extDefIndexAttrs.get(indexId);
			if (ias!= null)
			{
				ias.makeAttrResult(res);
			}
		}
		return ret;
	}

	/**
	 * Not synchronized itself. Connections are needed only for the first load: once cached, it
	 * returns OK even when both are null.
	 */
	public int cacheSet(Object mastercon, Object con, StringBuffer err)
	{
		if (!m_cached)
		{
			if (con == null || mastercon == null)
			{
				return NEEDCON;
			}
			if (!cache(mastercon, con, err))
			{
				return DBERROR;
			}
		}
		return OK;
	}

	public synchronized int getUserResults(Object mcon, Object con, asysParmResult res, StringBuffer err)
	{
		if (con == null || mcon == null)
		{
			return NEEDCON;
		}
		
		int ret = cacheSet((Connection)mcon, (Connection)con, err);
		if (ret != OK)
		{
			return ret;
		}

		// Write result set
		res.getColumnList().setValues("INDEXID", "FULLID", "DESCR", "USERSCLASS", "ENGINEID", "HASELEMENTS", "HASDUPS", "ELEMENTYPE", "STATUS", "INDEXTYPE");
		res.getColumnClass().setValues("", "", "", "", "", "", "", "", "");
		// Lists only indexes whose ext row has status 1; indexes without an ext row are skipped.
		for (int i = 0; i < m_vAllIndexes.size(); i++)
		{
			extDefIndex	ic = (extDefIndex)m_vAllIndexes.elementAt(i);

			extDefDaslIndex	di = (extDefDaslIndex)m_htAllExtIndexes.get(ic.m_IndexId);
			if (di != null)
			{
				if (di.m_nStatus == 1)
				{
					asysParmVector row = new asysParmVector();
					ic.updateResUserRow(row, m_ourEngine);
					res.add(row);
				}
			}
		}
		return ret;
	}

	/**
	 * Returns null when loading fails or the index has no fields entry. The snapshot holds the
	 * cached fields object itself.
	 */
	public synchronized extSnapshot makeSnapshot(Object mcon, Object con, String indexId, StringBuffer err)
	{
		extSnapshot	ss=null;
		int ret = cacheSet((Connection)mcon, (Connection)con, err);
		if (ret == OK)
		{
			extDefIndexFields	ef = (extDefIndexFields)m_extDefIndexFields.get(indexId);
			if (ef == null)
			{
				err.append("External Index fields for index [" + indexId + "] not found");
			}
			else
			{
				ss=new extSnapshot();
				ss.m_fields.addElement(ef);
			}
		}
		return ss;
	}
	
	/**
	 * Reads only the first snapshot entry. Each row supplies, in turn, two blanks, an empty
	 * string, the field id and description, fixed "NONE" and "0", the field type and size, the
	 * mask, and four fixed "0" values.
	 */
	public asysParmResult makeResult(extSnapshot ss)
	{
		asysParmResult res = new asysParmResult();
		//Write result set
		res.getColumnList().setValues("FIELDTYPEID", "USERCOLUMN", "DESCR", "USERSCLASS", "HASSUBFIELDS", "SQLTYPE", "ENTRYLENGTH", "ENTRYMASK", "CANSEARCH", "REQUIRED", "LISTTYPE", "HASDEPTH");
		res.getColumnClass().setValues("", "", "", "", "", "", "", "", "", "", "", "");

		extDefIndexFields	efs = (extDefIndexFields)ss.m_fields.elementAt(0);
		for (int i = 0; i < efs.size(); i++)
		{
			asysParmVector row = new asysParmVector();
			extDefIndexField	ef = (extDefIndexField)efs.m_fields.elementAt(i);

			String retVal = "";
			row.setValues("", "", retVal, ef.m_FieldId, ef.m_FieldDesc);
			// SPECIAL
			retVal = "NONE";
			row.setValues(retVal);
			// SPECIAL
			retVal = "0";
			row.setValues(retVal);

			retVal = Integer.toString(ef.m_nFieldType);
			row.setValues(retVal);
			retVal = Integer.toString(ef.m_nFieldSize);
			row.setValues(retVal);
			retVal = ef.m_FieldMask;
			row.setValues(retVal);
			// SPECIAL
			retVal = "0";
			row.setValues(retVal);
			// SPECIAL
			retVal = "0";
			row.setValues(retVal);
			// SPECIAL
			retVal = "0";
			row.setValues(retVal);
			// SPECIAL
			retVal = "0";
			row.setValues(retVal);
			res.add(row);
		}
		return res;
	}

	/**
	 * Adds one row of four empty values for each snapshot entry.
	 */
	public asysParmResult makeIndexResult(extSnapshot ss)
	{
		asysParmResult res = new asysParmResult();
		// Write result set
		for (int i = 0; i < ss.m_fields.size(); i++)
		{
			extDefIndexFields	efs = (extDefIndexFields)ss.m_fields.elementAt(i);
			asysParmVector row = new asysParmVector();
			row.setValues("", "", "", "");
			res.add(row);
		}
		return res;
	}

	/**
	 * Any exception becomes a message in err and a false return, so callers need only check the
	 * boolean.
	 */
	protected boolean executeSql(Connection con, String sql, StringBuffer err)
	{
		try 
		{
			Statement s = con.createStatement();
			m_rowsAffected = s.executeUpdate(sql);
			s.close();
			return true;
		}
		catch (SQLException se)
		{
			err.append("JDBC error :: " + se.getMessage());
			return false;
		} 
		catch (Exception e)
		{
			err.append("JDBC error :: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Uses a single connection, unlike the index methods, and does not load the cache first.
	 */
	public int addFieldMap(Object con, String gatewayId, String fieldMap, String fieldName, StringBuffer err)
	{
		if (con == null)
		{
			return NEEDCON;
		}

		// FIX : check existance first
		boolean blnRet = m_extDefIndexFieldMap.addDB((Connection)con, gatewayId, fieldMap, fieldName, err);
		int	ret = OK;
		if (!blnRet)
		{
			ret = DBERROR;
		}
		return ret;
	}

	public int updateFieldMap(Object con, String oldGatewayId, String newGatewayId, String oldFieldMap, String newFieldMap, String newFieldName, StringBuffer err)
	{
		if (con == null)
		{
			return NEEDCON;
		}

		// FIX : check existance first
		boolean blnRet = m_extDefIndexFieldMap.updateDB((Connection)con, oldGatewayId, newGatewayId, oldFieldMap, newFieldMap, newFieldName, err);
		int	ret = OK;
		if (!blnRet)
		{
			ret = DBERROR;
		}
		return ret;
	}

	public int deleteFieldMap(Object con, String fieldMap, StringBuffer err)
	{
		if (con == null)
		{
			return NEEDCON;
		}

		// FIX : check existance first
		boolean blnRet = m_extDefIndexFieldMap.deleteDB((Connection)con, fieldMap, err);
		int	ret = OK;
		if (!blnRet)
		{
			ret = DBERROR;
		}
		return ret;
	}

	/**
	 * Delegates to the cached field map object without loading the cache, so before the first load
	 * the answer depends on that object's empty state.
	 */
	public String getFieldMap(String szFieldMap)
	{
		return m_extDefIndexFieldMap.getFieldMap1(szFieldMap);
	}

	public extDefIndexFields getExtFields(String indexId)
	{
		return (extDefIndexFields)m_extDefIndexFields.get(indexId);
	}

	/**
	 * A linear search with exact field id comparison. Returns null when either the index or the
	 * field is absent.
	 */
	public String getExtFieldMap(String indexId, String fieldid)
	{
		String fieldmap = null;
		extDefIndexFields	efs = (extDefIndexFields)m_extDefIndexFields.get(indexId);
		if (efs != null)
		{
			for (int i = 0; i < efs.size(); i++)
			{
				extDefIndexField	ef=efs.getExtField(i);
				if (ef.m_FieldId.equals(fieldid))
				{
					fieldmap = ef.m_FieldMap;
					break;
				}
			}
		}
		return fieldmap;
	}

	/**
	 * Returns 0 when either the index or the column is absent; getExtFieldType below does the
	 * same.
	 */
	public int getExtFieldSize(String indexId, String colName)
	{
		int nSize = 0;
		extDefIndexFields	efs = (extDefIndexFields)m_extDefIndexFields.get(indexId);
		if (efs != null)
		{
			extDefIndexField	ef = efs.getExtField(colName);
			if (ef != null)
			{
				nSize = ef.m_nFieldSize;
			}
		}
		return nSize;
	}

	public int getExtFieldType(String indexId, String colName)
	{
		int nType = 0;
		extDefIndexFields	efs = (extDefIndexFields)m_extDefIndexFields.get(indexId);
		if (efs != null)
		{
			extDefIndexField	ef = efs.getExtField(colName);
			if (ef != null)
			{
				nType = ef.m_nFieldType;
			}
		}
		return nType;
	}
	
	public synchronized int addAttr(Object mcon, Object con, String id, String attrname, String attrvalue, StringBuffer err)
	{
		if (con == null || mcon == null)
		{
			return NEEDCON;
		}
		
		int ret = cacheSet((Connection)mcon, (Connection)con, err);
		if (ret != OK)
		{
			return ret;
		}

		// The cache holds an attrs entry for every cached index, so a miss here means the id is
		// unknown.
		extDefIndexAttrs	ias = (extDefIndexAttrs)m_extDefIndexAttrs.get(id);
		if (ias != null)
		{
			if (!ias.addAttr((Connection)mcon, attrname, attrvalue, err))
			{
				return DBERROR;
			}
		}
		else
		{
			err.append("ADD:External Index [" + id + "] Attribute [" + attrname + "] not found in asysExtIndexAttr table");
			return DBERROR;
		}
		return ret;
	}

	public synchronized int delAttr(Object mcon, Object con, String id, String attrname, StringBuffer err)
	{
		if (con == null || mcon == null)
		{
			return NEEDCON;
		}
		
		int ret = cacheSet((Connection)mcon, (Connection)con, err);
		if (ret != OK)
		{
			return ret;
		}

		extDefIndexAttrs	ias = (extDefIndexAttrs)m_extDefIndexAttrs.get(id);
		if (ias != null)
		{
			if (!ias.deleteAttr((Connection)mcon, attrname, err))
			{
				return DBERROR;
			}
		}
		else
		{
			err.append("DELETE:External Index [" + id + "] Attribute [" + attrname + "] not found in asysExtIndexAttr table");
			return DBERROR;			
		}
		return ret;
	}

	/**
	 * The requested name is upper-cased before an exact compare, so "wsprofile" finds a stored
	 * "WSPROFILE". A stored name in any other case never matches.
	 */
	public String getExtIndexAttr(String indexId, String attrName, String szDefault)
	{
		String	attrValue = szDefault;
		attrName = attrName.toUpperCase();
		extDefIndexAttrs	ias = (extDefIndexAttrs)m_extDefIndexAttrs.get(indexId);
		if (ias != null)
		{
			for (int j = 0; j < ias.m_vAttrs.size(); j++)
			{
				extDefIndexAttr	ia = (extDefIndexAttr)ias.m_vAttrs.get(j);
				if (ia.m_AttrName.equals(attrName))
				{
					attrValue = ia.m_AttrValue;
					break;
				}
			}
		}
		return attrValue;
	}

	/**
	 * PHP and WORKSPACE fall back to the default when the stored value is empty. STATUS is
	 * returned as its decimal string. SEARCHVALIDATIONMODULE is returned as stored, even when
	 * empty. Unknown field names and unknown indexes return the default.
	 */
	public String getExtIndexFieldValue(String indexId, String fieldName, String defaultValue)
	{
		String	szValue = defaultValue;
		
		extDefDaslIndex	di = (extDefDaslIndex)m_htAllExtIndexes.get(indexId);
		if (di != null)
		{
			if (fieldName.equalsIgnoreCase("PHP") && (di.m_PHP.length() > 0))
			{
				szValue = di.m_PHP;
			}
			else if (fieldName.equalsIgnoreCase("WORKSPACE") && (di.m_WorkSpace.length() > 0))
			{
				szValue =  di.m_WorkSpace;
			}
			else if (fieldName.equalsIgnoreCase("STATUS"))
			{
				szValue = Integer.toString(di.m_nStatus);
			}
			else if (fieldName.equalsIgnoreCase("SEARCHVALIDATIONMODULE"))
			{
				szValue = di.m_searchValidationModule;						
			}
		}
		return szValue;
	}
}
