package com.melrelix.agents.data.asysadmin;

import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysSqlUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

/** Provides information on the archives, their filters and volumes.<p>
	All public methods which access the cache are synchronized.<p>
**/

public class asysArchive 
{

	public static final int OK = 0;
	public static final int NEEDCON = 1;
	public static final int DBERROR = 2;

	/** whether the archives have been loaded from the database **/
	private boolean m_archivesCached = false;

	/** List of all archive classes **/
	private Vector m_archiveVector = new Vector();

	/** table of archive classes, key is archive name **/
	private Hashtable m_archives = new Hashtable();

	/* is this Unicode */
	private boolean m_isUnicode = false;
	/**
	 * Database type selects SQL dialect in asysSqlUtils; type 5 also names the filter usage column
	 * Usg instead of Usage.
	 */
	private int m_dbType = 1;

	/** prefix to use in SQL table names */
	private String m_prefix = "";

	/**
	* Set whether the db supports unicode
	* @param unicode Whether the db supports unicode
	* @param dbType Database type
	* @param prefix Prefix to use in SQL table names
	*/
	public void setUnicode(boolean unicode, int dbType, String prefix)
	{
		m_isUnicode = unicode;
		m_dbType = dbType;
		m_prefix = prefix;
	}

	/** cache contents from database
	**/
	private boolean cache(Object con, StringBuffer err)
	{
		Connection dbcon = (Connection) con;
		// The cached flag, list and table are cleared first, so a failed load leaves an empty
		// cache that reports not cached and is retried on next access.
		m_archivesCached = false;
		m_archiveVector.clear();
		m_archives.clear();
		
		try {
			Statement s = dbcon.createStatement();
			// extract the archives
			ResultSet rs = s.executeQuery("select * from " + m_prefix + "asysArchive order by ArchiveId");
			while (rs.next()) {
				ArchiveClass ac = new ArchiveClass();
				ac.readDb(rs);
				m_archiveVector.addElement(ac);
				m_archives.put(ac.m_ArchiveId, ac);
			}
			// Result set and statement are closed only on success; an SQLException skips these
			// calls.
			rs.close();
			s.close();

			// and extract the details
			for (int i=0; i<m_archiveVector.size(); i++) {
				ArchiveClass ac = (ArchiveClass)m_archiveVector.elementAt(i);
				// One archive failing to read its details aborts the whole load with the cache
				// still marked unloaded.
				if (!ac.readDetails(dbcon, err))
					return false;
			}
			m_archivesCached = true;
			return true;
		} catch (SQLException se) {
			err.append("JDBC error :: " + se.getMessage());
			return false;
		}
	}

	/** delete specified archive from db. Assume that the con is not null
	**/
	private boolean deleteDb(Connection con, String id, StringBuffer err)
	{
		// create the sql strings and execute them
		asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysArchiveFilter where ArchiveId=%s");
		su.setParms(id);
		String sql1 = su.buildSql(m_isUnicode, m_dbType);

		su = new asysSqlUtils("delete from " + m_prefix + "asysArchiveVolume where ArchiveId=%s");
		su.setParms(id);
		String sql2 = su.buildSql(m_isUnicode, m_dbType);

		su = new asysSqlUtils("delete from " + m_prefix + "asysArchive where ArchiveId=%s");
		su.setParms(id);
		String sql3 = su.buildSql(m_isUnicode, m_dbType);

		// Filter and volume rows go first and the archive row last, so a failure part way never
		// leaves child rows without their archive row.
		boolean ret = executeSql(con, sql1, err);
		if (!ret)
			return ret;
		ret = executeSql(con, sql2, err);
		if (!ret)
			return ret;
		ret = executeSql(con, sql3, err);

		return ret;
	}

	/** class containing information about one archive **/
	public class ArchiveClass
	{
		public String	m_ArchiveId = "";
		public String	m_Descr = "";
		public String	m_ServerId = "";
		public int		m_MachineRank = 0;
		public int		m_DomainRank = 0;
		public int		m_UsageAlgorithm = 0;
		public String	m_AdminSClass = "";
		public int		m_blockSize = 1;
		public int		m_autoWritable = 1;

		/** insert this archive into the database. Update this object as well. Assume all parms are valid **/
		public boolean addDb(Connection con, String id, String descr, String server, int mrank, int drank, int usage,
			String adminSClass, int blocksize, int autowritable, StringBuffer err)
		{
			// Values are bound positionally, so this order must match the column order of the
			// asysArchive table.
			asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysArchive values (%s,%s,%s,%d,%d,%d,%s,%d,%d)");
			su.setParms(id, descr, server, Integer.toString(mrank), Integer.toString(drank), Integer.toString(usage), adminSClass,
				Integer.toString(blocksize), Integer.toString(autowritable));
			// SQL text is built by asysSqlUtils using the unicode flag and database type from
			// setUnicode.
			String sql = su.buildSql(m_isUnicode, m_dbType);
			boolean ret = executeSql(con, sql, err);
			if (ret) {
				m_ArchiveId = id;
				m_Descr = descr;
				m_ServerId = server;
				m_MachineRank = mrank;
				m_DomainRank = drank;
				m_UsageAlgorithm = usage;
				m_AdminSClass = adminSClass;
				m_blockSize = blocksize;
				m_autoWritable = autowritable;
			}
			return ret;
		}

		/** update this archive in the database and in this object **/
		public boolean updateDb(Connection con, String id, String descr, String server, int mrank, int drank, int usage,
			String adminSClass, int blocksize, int autowritable, StringBuffer err)
		{
			// The archive id is the key and is not changed by this update.
			asysSqlUtils su = new asysSqlUtils("update " + m_prefix + "asysArchive set Descr=%s," +
			" ServerId=%s," +
			" MachineRank=%d," +
			" DomainRank=%d," +
			" UsageAlgorithm=%d," +
			" AdminSClass=%s," +
			" BlockSize=%d," +
			" AutoWritable=%d" +
			" where ArchiveId=%s");
			su.setParms(descr, server,Integer.toString(mrank),Integer.toString(drank), Integer.toString(usage), adminSClass, Integer.toString(blocksize), 
				Integer.toString(autowritable), id);
			String sql = su.buildSql(m_isUnicode, m_dbType);
			boolean ret = executeSql(con, sql, err);
			if (ret) {
				m_ArchiveId = id;
				m_Descr = descr;
				m_ServerId = server;
				m_MachineRank = mrank;
				m_DomainRank = drank;
				m_UsageAlgorithm = usage;
				m_AdminSClass = adminSClass;
				m_blockSize = blocksize;
				m_autoWritable = autowritable;
			}
			return ret;
		}

		/** read db contents (only from asysArchive)
		**/
		public void readDb(ResultSet rs) throws SQLException
		{
			// trim() assumes these columns are never null; a null value throws
			// NullPointerException out of readDb and aborts the cache load.
			m_ArchiveId = rs.getString("ArchiveId").trim();
			m_Descr = rs.getString("Descr").trim();
			m_ServerId = rs.getString("ServerId").trim();
			m_MachineRank = rs.getInt("MachineRank");
			m_DomainRank = rs.getInt("DomainRank");
			m_UsageAlgorithm = rs.getInt("UsageAlgorithm");
			m_AdminSClass = rs.getString("AdminSClass").trim();
			m_blockSize = rs.getInt("BlockSize");
			// A stored block size of 0 is read as 1, so the cache never holds a zero block size.
			if (m_blockSize == 0)
				m_blockSize = 1;
			m_autoWritable = rs.getInt("AutoWritable");
		}

		/** set the row to asysAdminResource compatible values for this archive
		**/
		public void updateResAdminRow(asysParmVector row)
		{
			row.setValues("", m_AdminSClass, m_ArchiveId, m_Descr, m_ServerId, Integer.toString(m_MachineRank),
				Integer.toString(m_DomainRank), Integer.toString(m_UsageAlgorithm),
				m_AdminSClass, Integer.toString(m_blockSize), Integer.toString(m_autoWritable));
		}

		/** set the row to asysAdminResource compatible values for this archive, related to the given filter
		**/
		public void updateResAdminFilterRow(asysParmVector row, String fid)
		{
			// If no filter matches fid, afc is left at the last filter examined, and is null when
			// the archive has no filters.
			ArchiveFilterClass afc = null;
			for (int i=0; i<m_filters.size(); i++) {
				afc = (ArchiveFilterClass) m_filters.elementAt(i);
				if (afc.m_FilterId.equals(fid))
					break;
			}
			row.setValues("", m_AdminSClass, m_ArchiveId, m_Descr, m_ServerId, Integer.toString(m_MachineRank),
				Integer.toString(m_DomainRank), Integer.toString(m_UsageAlgorithm),
				m_AdminSClass, Integer.toString(afc.m_Usage), afc.m_Parms);
		}

		/**
		* Add a new volume to this archive's fill order at the given index
		* @param con Database connection
		* @param volid Volume Id
		* @param fillorder Volume fill order (1 is first)
		* @param err Error messages
		* @return Boolean success/failure (check err for why)
		*/
		public boolean addVolume(Connection con, String volid, int fillorder, StringBuffer err)
		{
			boolean needReorder = true;
			// A fill order of 0 or past the end appends; e.g. with 3 volumes, fillorder 7 becomes
			// 4 and no reorder runs.
			if ((fillorder == 0) || (fillorder > m_volumes.size())) {
				needReorder = false;
				fillorder = m_volumes.size() + 1;
			}

			asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysArchiveVolume values(%s,%s,%d)");
			// The row is first written at the next free position (size + 1), not at fillorder;
			// when inserting mid-list, reorderVolumes then rewrites FillOrder for this and every
			// later volume.
			su.setParms(m_ArchiveId, volid, Integer.toString((m_volumes.size() + 1)));
			String sql = su.buildSql(m_isUnicode, m_dbType);
			boolean ret = executeSql(con, sql, err);
			if (ret) {
				ArchiveVolumeClass avc = new ArchiveVolumeClass();
				avc.m_ArchiveId = m_ArchiveId;
				avc.m_VolumeId = volid;
				avc.m_FillOrder = fillorder;

				if (needReorder) {
					// The list position is fillorder - 1 because fill orders start at 1 while the
					// vector starts at 0; e.g. fillorder 2 on three volumes inserts at index 1,
					// and indexes 1..3 are renumbered 2..4.
					m_volumes.insertElementAt(avc, fillorder-1);
					// If a renumbering update fails part way, the in-memory list already holds the
					// new volume, and rows past the failure keep their old FillOrder.
					ret = reorderVolumes(con, fillorder-1, err);
				} else
					m_volumes.addElement(avc);
			}
			return ret;
		}

		/**
		* Remove a volume from this archive's fill order
		* @param con Database connection
		* @param volid Volume Id
		* @param err Error messages
		* @return Boolean success/failure (check err for why)
		*/
		public boolean removeVolume(Connection con, String volid, StringBuffer err)
		{
			asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysArchiveVolume where ArchiveId=%s and VolumeId=%s");
			su.setParms(m_ArchiveId, volid);
			String sql = su.buildSql(m_isUnicode, m_dbType);
			boolean ret = executeSql(con, sql, err);
			// The delete can succeed with no row matched; the list then has no entry for volid,
			// nothing is reordered and true is returned.
			if (ret) {
				for (int i=0; i<m_volumes.size(); i++) {
					ArchiveVolumeClass avc = (ArchiveVolumeClass) m_volumes.elementAt(i);
					if (avc.m_VolumeId.equals(volid)) {
						m_volumes.removeElementAt(i);
						// reorder from the i element onwards
						ret = reorderVolumes(con, i, err);
						break;
					}
				}
			}
			return ret;
		}

		/**
		* Change the order of a volume for this archive's fill order
		* @param con Database connection
		* @param volid Volume Id
		* @param direction 1 moves the volume up, any other value moves it down
		* @param err Error messages
		* @return Boolean success/failure (check err for why)
		*/
		public boolean changeVolumeOrder(Connection con, String volid, int direction, StringBuffer err)
		{
			boolean ret = true;
			for (int i=0; i<m_volumes.size(); i++) {
				ArchiveVolumeClass avc = (ArchiveVolumeClass) m_volumes.elementAt(i);
				if (avc.m_VolumeId.equals(volid)) {
					if (direction == 1) {
						// The first volume cannot move up; the call returns true without touching
						// the database.
						if (i > 0) {
							m_volumes.removeElementAt(i);
							m_volumes.insertElementAt(avc, i-1);
							// After a swap only positions from the lower of the two indexes onward
							// change, so renumbering starts there.
							ret = reorderVolumes(con, i-1, err);
						}
					} else {
						// The last volume cannot move down; likewise a no-op that reports success.
						if (i < (m_volumes.size()-1)) {
							m_volumes.removeElementAt(i);
							m_volumes.insertElementAt(avc, i+1);
							// Moving down swaps indexes i and i+1, so renumbering starts at i.
							ret = reorderVolumes(con, i, err);
						}
					}
					break;
				}
			}
			return ret;
		}

		/** reorder volumes starting at the given index. Assume db connection is valid
		 @param fillorder index to start at (0 is first)
		**/
		public boolean reorderVolumes(Connection con, int fillorder, StringBuffer err)
		{
			boolean ret = true;
			asysSqlUtils su = new asysSqlUtils("update " + m_prefix + "asysArchiveVolume set FillOrder=%d where ArchiveId=%s and VolumeId=%s");
			// Renumbering is by list position: index i is stored as FillOrder i + 1. The update
			// keys on ArchiveId and VolumeId, so only this archive's row for that volume changes.
			for (int i=fillorder; i<m_volumes.size(); i++) {
				ArchiveVolumeClass avc = (ArchiveVolumeClass) m_volumes.elementAt(i);
				su.setParms(Integer.toString((i + 1)), m_ArchiveId, avc.m_VolumeId);
				String sql = su.buildSql(m_isUnicode, m_dbType);
				ret = executeSql(con, sql, err);
				if (ret == false)
					break;
				// The cached order is changed only after its row was updated; on failure the loop
				// stops and later entries keep their old value.
				avc.m_FillOrder = i+1;
			}
			return ret;
		}

		/** indicates if this volume is in this archive
		 * @param vid volume name
		**/
		public boolean containsVolume(String vid)
		{
			for (int i=0; i<m_volumes.size(); i++) {
				ArchiveVolumeClass avc = (ArchiveVolumeClass) m_volumes.elementAt(i);
				if (avc.m_VolumeId.equals(vid))
					return true;
			}
			return false;
		}

		/**
		* Add a new filter to this archive
		* @param con Database connection
		* @param fid Filter Id to add
		* @param usage usage tag
		* @param parms argument list
		* @param err Error messages
		* @return Boolean success/failure (check err for why)
		*/
		public boolean addFilter(Connection con, String fid, int usage, String parms, StringBuffer err)
		{
			asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysArchiveFilter values(%s,%s,%d,%s)");
			su.setParms(m_ArchiveId, fid, Integer.toString(usage), parms);
			String sql = su.buildSql(m_isUnicode, m_dbType);
			boolean ret = executeSql(con, sql, err);
			if (ret) {
				ArchiveFilterClass afc = new ArchiveFilterClass();
				afc.m_ArchiveId = m_ArchiveId;
				afc.m_FilterId = fid;
				afc.m_Usage = usage;
				afc.m_Parms = parms;
				m_filters.addElement(afc);
			}
			return ret;
		}

		/**
		* Remove a filter from this archive
		* @param con Database connection
		* @param fid Filter Id to remove
		* @param err Error messages
		* @return Boolean success/failure (check err for why)
		*/
		public boolean removeFilter(Connection con, String fid, StringBuffer err)
		{
			asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysArchiveFilter " +
				"where ArchiveId=%s and FilterId=%s");
			su.setParms(m_ArchiveId, fid);
			String sql = su.buildSql(m_isUnicode, m_dbType);

			boolean ret = executeSql(con, sql, err);
			if (ret) {
				for (int i=0; i<m_filters.size(); i++) {
					ArchiveFilterClass afc = (ArchiveFilterClass) m_filters.elementAt(i);
					if (afc.m_FilterId.equals(fid)) {
						m_filters.removeElementAt(i);
						break;
					}
				}
			}
			return ret;
		}

		/** indicates if this filter is in this archive
		 * @param fid filter name
		**/
		public boolean containsFilter(String fid)
		{
			for (int i=0; i<m_filters.size(); i++) {
				ArchiveFilterClass afc = (ArchiveFilterClass) m_filters.elementAt(i);
				if (afc.m_FilterId.equals(fid))
					return true;
			}
			return false;
		}

		/** list of filters **/
		public Vector m_filters = new Vector();

		/** ordered list of volumes **/
		public Vector m_volumes = new Vector();

		/** fill in the details (filters and volumes) for this archive **/
		public boolean readDetails(Connection con, StringBuffer err)
		{
			// Existing filters and volumes are dropped first, so a failed read leaves this archive
			// with partial or empty lists.
			m_filters.clear();
			m_volumes.clear();
	
			try {
				Statement s = con.createStatement();
				// extract the filters
				asysSqlUtils su = new asysSqlUtils("select * from " + m_prefix + "asysArchiveFilter where ArchiveId=%s" + 
					" order by FilterId");
				su.setParms(m_ArchiveId);
				ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
				while (rs.next()) {
					ArchiveFilterClass af = new ArchiveFilterClass();
					af.readDb(rs);
					m_filters.addElement(af);
				}
				rs.close();
				s.close();
	
				// extract the volumes
				s = con.createStatement();
				su = new asysSqlUtils("select * from " + m_prefix + "asysArchiveVolume where ArchiveId=%s" + 
					" order by FillOrder");
				su.setParms(m_ArchiveId);
				// Ordering by FillOrder makes the vector position match the stored fill order when
				// numbers are contiguous.
				rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
				while (rs.next()) {
					ArchiveVolumeClass av = new ArchiveVolumeClass();
					av.readDb(rs);
					m_volumes.addElement(av);
				}
				rs.close();
				s.close();
				return true;
			} catch (SQLException se) {
				err.append("JDBC error :: " + se.getMessage());
				return false;
			}
		}
	}

	/** information on an archive's filter **/
	public class ArchiveFilterClass
	{
		public String m_ArchiveId = "";
		public String m_FilterId = "";
		public int		m_Usage = 0;
		public String m_Parms = "";

		/** insert this filter into the database (only asysArchiveFilter table). Update this object as well. Assume parms are valid **/
		public boolean addDb(Connection con, String id, String filterId, int usage, String parms, StringBuffer err)
		{
			asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysArchiveFilter values (%s,%s,%d,%s)");
			su.setParms(id, filterId, Integer.toString(usage), parms);
			String sql = su.buildSql(m_isUnicode, m_dbType);

			boolean ret = executeSql(con, sql, err);
			if (ret) {
				m_ArchiveId = id;
				m_FilterId = filterId;
				m_Usage = usage;
				m_Parms = parms;
			}
			return ret;
		}

		/** read db contents (only from asysArchiveFilter)
		**/
		public void readDb(ResultSet rs) throws SQLException
		{
			m_ArchiveId = rs.getString("ArchiveId").trim();
			m_FilterId = rs.getString("FilterId").trim();
			// database type 5 names the usage column Usg
			if (m_dbType == 5)
				m_Usage = rs.getInt("Usg");
			else
				m_Usage = rs.getInt("Usage");
			// Parms may be null in the database; it is read as an empty string so callers can
			// always use it as a String.
			m_Parms = rs.getString("Parms");
			if (m_Parms == null)
				m_Parms = "";
			else
				m_Parms = m_Parms.trim();
		}

	}

	/** information on a volume belonging to an archive **/
	public class ArchiveVolumeClass
	{
		public String	m_ArchiveId = "";
		public String	m_VolumeId = "";
		public int		m_FillOrder = 0;
		public boolean	m_usedLast = false;


		/** insert this volume into the database (only asysArchiveVolume table). Update this object as well. Assume parms are valid **/
		public boolean addDb(Connection con, String id, String volumeId, int fillOrder, StringBuffer err)
		{
			asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysArchiveVolume values (%s,%s,%d)");
			su.setParms(id, volumeId, Integer.toString(fillOrder));
			String sql = su.buildSql(m_isUnicode, m_dbType);

			boolean ret = executeSql(con, sql, err);
			if (ret) {
				m_ArchiveId = id;
				m_VolumeId = volumeId;
				m_FillOrder = fillOrder;
			}
			return ret;
		}

		/** read db contents (only from asysArchiveVolume)
		**/
		public void readDb(ResultSet rs) throws SQLException
		{
			m_ArchiveId = rs.getString("ArchiveId").trim();
			m_VolumeId = rs.getString("VolumeId").trim();
			m_FillOrder = rs.getInt("FillOrder");
		}
	}


	/** lookup by archive id the admin sclass
	@param con is a connection
	@param id is the archive id
	@param err returns the error description
	@return the admin sclass or empty string
	**/
	public synchronized String getAdminSClass(Object con, String id, StringBuffer err)
	{
		String sret = "";
		// The connection may be null when the cache is already loaded; it is needed only for a
		// reload.
		int ret = cacheSet((Connection)con, err);
		if (ret == OK) {
			ArchiveClass a = (ArchiveClass) m_archives.get(id);
			if (a == null) 
				err.append("Archive " + id + " not found");
			else
				sret = a.m_AdminSClass;
		}
		return sret;
	}

	/** return asysParmResult compatible result for all archives, sorted by acchive name
	 * @param con is a database connection object
	 * @param res is a result object to set values in. if no results then no rows set
	 * @param err will contain the error messages.
	 * @return OK, NEEDCON or DBERROR
	**/
	/** columns: ="ARCHIVEID", "DESCR", "SERVERID", "MRANK", "DRANK", "USAGE", "ADMINSCLASS", "BLOCKSIZE", "AUTOWRITABLE" **/
	public synchronized int getAdminResults(Object con, asysParmResult res, StringBuffer err)
	{
		int ret = cacheSet((Connection)con, err);
		if (ret == OK) {
			res.getColumnList().setValues("ARCHIVEID", "DESCR", "SERVERID", "MRANK", "DRANK", "USAGE", "ADMINSCLASS", "BLOCKSIZE", "AUTOWRITABLE");
			res.getColumnClass().setValues("", "", "", "", "", "", "", "", "");
			// generate the vector from the archive vector
			for (int i=0; i<m_archiveVector.size(); i++) {
				ArchiveClass ac = (ArchiveClass) m_archiveVector.elementAt(i);
				asysParmVector row = new asysParmVector();
				ac.updateResAdminRow(row);
				res.add(row);
			}
		}
		return ret;
	}

	/** return asysParmResult compatible result for all archives assigned to the filter
	 * @param con is a database connection object
	 * @param filterid is the filter
	 * @param res is a result object to set values in. if no results then no rows set
	 * @param err will contain the error messages.
	 * @return OK, NEEDCON or DBERROR
	**/
	/** columns: ="ARCHIVEID", "DESCR", "SERVERID", "MRANK", "DRANK", "USAGE", "ADMINSCLASS", "FUSAGE", "FPARMS" **/
	public synchronized int getAdminFilterResults(Object con, String filterid, asysParmResult res, StringBuffer err)
	{
		int ret = cacheSet((Connection)con, err);
		if (ret == OK) {
			res.getColumnList().setValues("ARCHIVEID", "DESCR", "SERVERID", "MRANK", "DRANK", "USAGE", "ADMINSCLASS", "FUSAGE", "FPARMS");
			// Seven column classes are given for nine columns here.
			res.getColumnClass().setValues("", "", "", "", "", "", "");
			// generate the vector from the archive vector
			for (int i=0; i<m_archiveVector.size(); i++) {
				ArchiveClass ac = (ArchiveClass) m_archiveVector.elementAt(i);
				if (ac.containsFilter(filterid)) {
					asysParmVector row = new asysParmVector();
					ac.updateResAdminFilterRow(row, filterid);
					res.add(row);
				}
			}
		}
		return ret;
	}

	/** return asysParmResult compatible result for all archives where this volume exists
	 * @param con is a database connection object
	 * @param volid is the volume name
	 * @param res is a result object to set values in. if no results then no rows set
	 * @param err will contain the error messages.
	 * @return OK, NEEDCON or DBERROR
	**/
	/** columns: ="ARCHIVEID", "DESCR", "SERVERID", "MRANK", "DRANK", "USAGE", "ADMINSCLASS" **/
	public synchronized int getAdminVolumeResults(Object con, String volid, asysParmResult res, StringBuffer err)
	{
		int ret = cacheSet((Connection)con, err);
		if (ret == OK) {
			res.getColumnList().setValues("ARCHIVEID", "DESCR", "SERVERID", "MRANK", "DRANK", "USAGE", "ADMINSCLASS");
			res.getColumnClass().setValues("", "", "", "", "", "", "");
			// generate the vector from the archive vector
			for (int i=0; i<m_archiveVector.size(); i++) {
				ArchiveClass ac = (ArchiveClass) m_archiveVector.elementAt(i);
				if (ac.containsVolume(volid)) {
					asysParmVector row = new asysParmVector();
					ac.updateResAdminRow(row);
					res.add(row);
				}
			}
		}
		return ret;
	}

	/** return asysParmResult compatible result for the given archive
	 * @param con is a database connection object
	 * @param archiveid is the archiveid
	 * @param res is a result object to set values in. if no results then no rows set
	 * @param err will contain the error messages.
	 * @return OK, NEEDCON or DBERROR
	**/
	/** columns: ="ARCHIVEID", "DESCR", "SERVERID", "MRANK", "DRANK", "USAGE", "ADMINSCLASS", "BLOCKSIZE", "AUTOWRITABLE" **/
	public synchronized int getAdminRecordResults(Object con, String archiveid, asysParmResult res, StringBuffer err)
	{
		int ret = cacheSet((Connection)con, err);
		if (ret == OK) {
			res.getColumnList().setValues("ARCHIVEID", "DESCR", "SERVERID", "MRANK", "DRANK", "USAGE", "ADMINSCLASS", "BLOCKSIZE", "AUTOWRITABLE");
			res.getColumnClass().setValues("", "", "", "", "", "", "", "", "");
			ArchiveClass ac = (ArchiveClass) m_archives.get(archiveid);
			if (ac != null) {
				asysParmVector row = new asysParmVector();
				ac.updateResAdminRow(row);
				res.add(row);
			}
		}
		return ret;
	}

	/** return asysParmResult compatible result for all the archives in the given server
	 * @param con is a database connection object
	 * @param serverid is the server id
	 * @param res is a result object to set values in. if no results then no rows set
	 * @param err will contain the error messages.
	 * @return OK, NEEDCON or DBERROR
	**/
	/** columns: ="ARCHIVEID", "DESCR", "SERVERID", "MRANK", "DRANK", "USAGE", "ADMINSCLASS", "BLOCKSIZE", "AUTOWRITABLE" **/
	public synchronized int getAdminServerResults(Object con, String serverid, asysParmResult res, StringBuffer err)
	{
		int ret = cacheSet((Connection)con, err);
		if (ret == OK) {
			res.getColumnList().setValues("ARCHIVEID", "DESCR", "SERVERID", "MRANK", "DRANK", "USAGE", "ADMINSCLASS", "BLOCKSIZE", "AUTOWRITABLE");
			res.getColumnClass().setValues("", "", "", "", "", "", "", "", "");
			// generate the vector from the archive vector
			for (int i=0; i<m_archiveVector.size(); i++) {
				ArchiveClass ac = (ArchiveClass) m_archiveVector.elementAt(i);
				if (ac.m_ServerId.equals(serverid)) {
					asysParmVector row = new asysParmVector();
					ac.updateResAdminRow(row);
					res.add(row);
				}
			}
		}
		return ret;
	}

	/** create a new archive in the database and the cache. If con is null then NEEDCON is returned
	@return OK, NEEDCON or DBERROR
	**/
	public synchronized int create(Object con, String id, String descr, String server, int mrank, int drank, int usage,
		String adminSClass, int blocksize, int autowritable, StringBuffer err)
	{
		// Writes need a connection even when the cache is loaded, so null is rejected up front.
		if (con == null)
			return NEEDCON;
		int ret = cacheSet((Connection)con, err);
		if (ret == OK) {
			ArchiveClass a = new ArchiveClass();
			if (!a.addDb((Connection)con, id, descr, server, mrank, drank, usage, adminSClass, blocksize, autowritable, err))
				return DBERROR;
			// The new archive goes into both the table and the sorted list so both views stay in
			// step.
			m_archives.put(a.m_ArchiveId, a);
			// place archiveclass in the vector in sorted order
			boolean inserted = false;
			for (int i=0; i<m_archiveVector.size(); i++) {
				ArchiveClass tst = (ArchiveClass) m_archiveVector.elementAt(i);
				// Insertion uses a case-insensitive compare, while the load order comes from the
				// database's ORDER BY, so the two orders can differ for mixed-case ids.
				int compare = tst.m_ArchiveId.compareToIgnoreCase(a.m_ArchiveId);
				if (compare > 0) {
					m_archiveVector.insertElementAt(a, i);
					inserted = true;
					break;
				}
			}
			// An id sorting after every existing one, or an empty list, ends up appended.
			if (!inserted)
				m_archiveVector.addElement(a);
		}
		return ret;
	}

	/**
	* Update an archive.
	* @param con java.sql.Connection; if null then NEEDCON is returned.
	* @param id String Archive Id
	* @param descr String Description
	* @param mrank int machine rank
	* @param drank int domain rank
	* @param usage int usage algorithm
	* @param adminSClass String administrative SClass
	* @param err StringBuffer Error information
	* @return int - error code - OK, NEEDCON, DBERROR
	*/
	public synchronized int update(Object con, String id, String descr, String server, int mrank, int drank, int usage,
		String adminSClass, int blocksize, int autowritable, StringBuffer err)
	{
		if (con == null)
			return NEEDCON;
		int ret = cacheSet((Connection)con, err);
		if (ret == OK) {
			ArchiveClass a = (ArchiveClass) m_archives.get(id);
			if (a == null) {
				err.append("Archive " + id + " not found");
				ret = DBERROR;
			} else {
				if (!a.updateDb((Connection) con, id, descr, server, mrank, drank, usage, adminSClass, blocksize, autowritable, err))
					ret = DBERROR;
			}
		}
		return ret;
	}

	/**
	* Delete an archive from the db and cache.
	* @param con java.sql.Connection
	* @param id String target archive id
	* @param err StringBuffer Error message
	* @return int - error code - OK, NEEDCON, DBERROR
	*/
	public synchronized int delete(Object con, String id, StringBuffer err)
	{
		int ret = OK;
		if (con == null)
			return NEEDCON;
		if (deleteDb((Connection)con, id, err)) {
			// remove the entry from the archive table and the archive vector
			m_archives.remove(id);
			for (int i=0; i<m_archiveVector.size(); i++) {
				ArchiveClass a = (ArchiveClass) m_archiveVector.elementAt(i);
				if (a.m_ArchiveId.equals(id)) {
					m_archiveVector.removeElementAt(i);
					break;
				}
			}
		} else 
			ret = DBERROR;
		return ret;
	}

	/** return the volume collection for the archive in their fill order, cloned
	@param con is the connection
	@param id is the archive id
	@param err is the error messages
	@return the volume collection (ArchiveVolumeClass) which can be altered, or null if none or error
	**/
	public synchronized Vector getArchiveVolumes(Object con, String id, StringBuffer err)
	{
		Vector vret = null;
		int ret = cacheSet((Connection)con, err);
		if (ret == OK) {
			ArchiveClass a = (ArchiveClass) m_archives.get(id);
			if (a == null) 
				err.append("Archive " + id + " not found");
			else
				vret = (Vector)a.m_volumes.clone();
		}
		return vret;
	}

	/** return the filter collection for the archive, cloned
	@param con is the connection
	@param id is the archive id
	@param err is the error messages
	@return the filter collection (ArchiveFilterClass) which can be altered, or null if none or error
	**/
	public synchronized Vector getArchiveFilters(Object con, String id, StringBuffer err)
	{
		Vector vret = null;
		int ret = cacheSet((Connection)con, err);
		if (ret == OK) {
			ArchiveClass a = (ArchiveClass) m_archives.get(id);
			if (a == null) 
				err.append("Archive " + id + " not found");
			else
				vret = (Vector)a.m_filters.clone();
		}
		return vret;
	}

	/** return the set which matches volume names to archive names
	@param con is the connection
	@param err is the error messages
	@return the hashtable (key=volume name, value = archive name)
	**/
	public synchronized Hashtable getAssignedVolumes(Object con, StringBuffer err)
	{
		Hashtable hret = new Hashtable();
		int ret = cacheSet((Connection)con, err);
		if (ret == OK) {
			for (int i=0; i<m_archiveVector.size(); i++) {
				ArchiveClass a = (ArchiveClass) m_archiveVector.elementAt(i);
				for (int j=0; j<a.m_volumes.size(); j++) {
					ArchiveVolumeClass vc = (ArchiveVolumeClass) a.m_volumes.elementAt(j);
					// A volume in several archives maps to whichever archive comes last in sorted
					// order.
					hret.put(vc.m_VolumeId, vc.m_ArchiveId);
				}
			}
		}
		return hret;
	}

	/**
	* Add a volume to an archive at the given fill order; 0 or a value past the end adds it to the end.
	* @param con java.sql.Connection; if null then NEEDCON is returned.
	* @param id String Archive Id
	* @param volid String Volume Id to add
	* @param fillorder Volume fill order (1 is first)
	* @param err StringBuffer Error information
	* @return int - error code - see static members
	*/
	public synchronized int addVolume(Object con, String id, String volid, int fillorder, StringBuffer err)
	{
		if (con == null)
			return NEEDCON;
		int ret = cacheSet((Connection)con, err);
		if (ret == OK) {
			ArchiveClass a = (ArchiveClass) m_archives.get(id);
			if (a == null) 
				err.append("Archive " + id + " not found");
			else if (a.addVolume((Connection)con, volid, fillorder, err) == false)
				ret = DBERROR;
		}
		return ret;
	}


	/**
	* Remove a volume from an archive
	* @param con java.sql.Connection; if null then NEEDCON is returned.
	* @param id String Archive Id
	* @param volid Volume Id
	* @param err StringBuffer Error information
	* @return int - error code - see static members
	*/
	public synchronized int removeVolume(Object con, String id, String volid, StringBuffer err)
	{
		if (con == null)
			return NEEDCON;
		int ret = cacheSet((Connection)con, err);
		if (ret == OK) {
			ArchiveClass a = (ArchiveClass) m_archives.get(id);
			if (a == null) 
				err.append("Archive " + id + " not found");
			else if (a.removeVolume((Connection)con, volid, err) == false)
				ret = DBERROR;
		}
		return ret;
	}


	/**
	* Change the fill order of a volume within an archive
	* @param con java.sql.Connection; if null then NEEDCON is returned.
	* @param id String Archive Id
	* @param volid Volume Id
	* @param direction 1 moves the volume up, any other value moves it down
	* @param err StringBuffer Error information
	* @return int - error code - see static members
	*/
	public synchronized int changeVolumeOrder(Object con, String id, String volid, int direction, StringBuffer err)
	{
		if (con == null)
			return NEEDCON;
		int ret = cacheSet((Connection)con, err);
		if (ret == OK) {
			ArchiveClass a = (ArchiveClass) m_archives.get(id);
			if (a == null) 
				err.append("Archive " + id + " not found");
			else if (a.changeVolumeOrder((Connection)con, volid, direction, err) == false)
				ret = DBERROR;
		}
		return ret;
	}

	/**
	* Remove a volume from all applicable archives
	* @param con java.sql.Connection; if null then NEEDCON is returned.
	* @param volid Volume Id
	* @param err StringBuffer Error information
	* @return int - error code - see static members
	*/
	public synchronized int removeAllVolumes(Object con, String volid, StringBuffer err)
	{
		if (con == null)
			return NEEDCON;
		int ret = cacheSet((Connection)con, err);
		if (ret == OK) {
			for (int i=0; i<m_archiveVector.size(); i++) {
				ArchiveClass a = (ArchiveClass) m_archiveVector.elementAt(i);
				// Each archive is tried in turn; a removal that matches no row still succeeds, and
				// the first database failure stops the loop with earlier archives already changed.
				if (a.removeVolume((Connection)con, volid, err) == false) {
					ret = DBERROR;
					break;
				}
			}
		}
		return ret;
	}

	/**
	* Add a filter to an archive.
	* @param con java.sql.Connection; if null then NEEDCON is returned.
	* @param id String Archive Id
	* @param fid String Filter Id
	* @param usage int usage identifier
	* @param parms String parm list
	* @param err StringBuffer Error information
	* @return int - error code - see static members
	*/
	public synchronized int addFilter(Object con, String id, String fid, int usage, String parms, StringBuffer err)
	{
		if (con == null)
			return NEEDCON;
		int ret = cacheSet((Connection)con, err);
		if (ret == OK) {
			ArchiveClass a = (ArchiveClass) m_archives.get(id);
			if (a == null) 
				err.append("Archive " + id + " not found");
			else if (a.addFilter((Connection)con, fid, usage, parms, err) == false)
				ret = DBERROR;
		}
		return ret;
	}

	/** remove a filter from an archive
	* @param con java.sql.Connection; if null then NEEDCON is returned.
	* @param id String Archive Id
	* @param fid String Filter Id
	* @param err StringBuffer Error information
	* @return int - error code - see static members
	*/
	public synchronized int removeFilter(Object con, String id, String fid, StringBuffer err)
	{
		if (con == null)
			return NEEDCON;
		int ret = cacheSet((Connection)con, err);
		if (ret == OK) {
			ArchiveClass a = (ArchiveClass) m_archives.get(id);
			if (a == null) 
				err.append("Archive " + id + " not found");
			else if (a.removeFilter((Connection)con, fid, err) == false)
				ret = DBERROR;
		}
		return ret;
	}

	/**
	* Remove a filter from all applicable archives
	* @param con java.sql.Connection; if null then NEEDCON is returned.
	* @param fid String Filter Id
	* @param err StringBuffer Error information
	* @return int - error code - see static members
	*/
	public synchronized int removeAllFilters(Object con, String fid, StringBuffer err)
	{
		if (con == null)
			return NEEDCON;
		int ret = cacheSet((Connection)con, err);
		if (ret == OK) {
			for (int i=0; i<m_archiveVector.size(); i++) {
				ArchiveClass a = (ArchiveClass) m_archiveVector.elementAt(i);
				if (a.removeFilter((Connection)con, fid, err) == false) {
					ret = DBERROR;
					break;
				}
			}
		}
		return ret;
	}

	/**
	* Return a vector of the volumes which are present in physical archives
	 * @param con is the database connection
	 * @param err is where error messages might appear
	 * @return Vector of ArchiveVolumeClass objects
	**/
	public synchronized Vector getPhysicalArchiveVolumes(Object con, StringBuffer err)
	{
		Vector vret = new Vector();
		int ret = cacheSet((Connection)con, err);
		if (ret == OK) {
			// this vector contains the volumes appearing in physical archives (usage algorithm 3 or 4)
			for (int i=0; i< m_archiveVector.size(); i++) {
				ArchiveClass a = (ArchiveClass) m_archiveVector.get(i);
				if ((a.m_UsageAlgorithm == asysVolume.USAGE_PHYSICAL_ROUNDROBIN) || 
					(a.m_UsageAlgorithm == asysVolume.USAGE_PHYSICAL_FILLCOMPLETELY)) {
					// Elements are shared with the cache; only the surrounding list is copied.
					vret.addAll((Collection)a.m_volumes.clone());
				}
			}
		}
		return vret;
	}

	/**
	* Return a specified archive object
	* @param con java.sql.Connection
	 * @param id archive id
	 * @param err is where error messages might appear
	 * @return ArchiveClass object or null if not found
	**/
	public synchronized ArchiveClass getArchive(Object con, String id, StringBuffer err)
	{
		ArchiveClass ret = null;
		int cache = cacheSet((Connection)con, err);
		if (cache == OK) {
			ret = (ArchiveClass) m_archives.get(id);
			if (ret == null)
				err.append("Archive " + id + " not found");
		}
		return ret;
	}

	/**
	* Return the archive to which the given volume belongs
	* @param con java.sql.Connection
	 * @param volid volume id
	 * @param err is where error messages might appear
	 * @return String Archive Id or empty string if none
	**/
	public synchronized String getVolumeArchive(Object con, String volid, StringBuffer err)
	{
		String ret = "";
		int cache = cacheSet((Connection)con, err);
		if (cache == OK) {
			for (int i=0; i<m_archiveVector.size(); i++) {
				ArchiveClass ac = (ArchiveClass) m_archiveVector.elementAt(i);
				if (ac.containsVolume(volid)) {
					ret = ac.m_ArchiveId;
					break;
				}
			}
			if (ret.equals(""))
				err.append("Volume " + volid + " isn't associated with any archive");
		}
		return ret;
	}

	/** transfer the locations and serverids into a snapshot, using the machine and domain ranks of the archive
	@param con is the connection
	@param dss is the snapshot. The target name fields are used to extract the archive rankings
	@param err returns the error messages.
	**/
	public synchronized int setDomainDetails(Object con, domainSnapshot dss, StringBuffer err)
	{
		int ret = cacheSet((Connection)con, err);
		if (ret == OK) {
			// Rank arrays are sized to the target list, one slot per target archive id by index.
			dss.m_tMachineRank = new int[dss.m_targets.size()];
			dss.m_tDomainRank = new int[dss.m_targets.size()];
			// each element represents an archive in the list
			for (int i=0; i<dss.m_targets.size(); i++) {
				String archiveId = (String) dss.m_targets.elementAt(i);
				ArchiveClass ac = (ArchiveClass) m_archives.get(archiveId);
				if (ac == null) {
					err.append("Archive " + archiveId + " given as an element location is no longer valid");
					ret = DBERROR;
					// On a stale archive id the loop stops; ranks past that index stay 0 and
					// m_tServerId holds fewer entries than targets.
					break;
				} else {
					// copy the ranks and the server id
					dss.m_tMachineRank[i] = ac.m_MachineRank;
					dss.m_tDomainRank[i] = ac.m_DomainRank;
					dss.m_tServerId.addElement(ac.m_ServerId);
				}
			}
		}
		return ret;
	}

	/** accept a list of volumes, in which case the results are gotten from the defined archives. Results are placed in asysParmResult, one row
	for each volume with the format volume id, archive id, server id (empty strings if the volume has no archive)
	@param con is the connection
	@param vols is the set of volume names (String)
	@param err returns the error descriptions
	@return the results array, which is filled in. return null if errors (could be ret = NEEDCON)
	**/
	public synchronized asysParmResult getVolumeArchives(Object con, Vector vols, StringBuffer err)
	{
		int ret = cacheSet((Connection)con, err);
		asysParmResult res = null;
		if (ret == OK) {
			res = new asysParmResult();

			// for each volume, places its archive in the row
			for (int i=0; i<vols.size(); i++) {
				String volid = (String) vols.elementAt(i);
				asysParmVector row = new asysParmVector();
				// Every row has three values: volume id, archive id, server id, with empty strings
				// when no archive contains the volume.
				row.add(volid);

				boolean found = false;
				for (int j=0; j<m_archiveVector.size(); j++) {
					ArchiveClass ac = (ArchiveClass) m_archiveVector.elementAt(j);
					// Only the first archive in sorted order containing the volume is reported.
					if (ac.containsVolume(volid)) {
						row.add(ac.m_ArchiveId);
						row.add(ac.m_ServerId);
						found = true;
						break;
					}
				}
				if (found == false) {
					row.add("");
					row.add("");
				}
				res.add(row);
			}
		}
		return res;
	}

	/** gets a list of all archive names sorted by name, along with their server ids.
	 * @param con is the connection
	 * @param err returns error messages
	 * @return an asysParmResult with rows of type String: {archiveid, serverid}
	**/
	public synchronized asysParmResult getAllArchives(Object con, StringBuffer err)
	{
		asysParmResult res = null;
		int ret = cacheSet((Connection)con, err);
		if (ret == OK) {
			res = new asysParmResult();

			// for each archive, place its id and server in a row
			for (int i=0; i<m_archiveVector.size(); i++) {
				ArchiveClass ac = (ArchiveClass) m_archiveVector.elementAt(i);
				asysParmVector row = new asysParmVector();
				row.add(ac.m_ArchiveId);
				row.add(ac.m_ServerId);
				res.add(row);
			}
		}
		return res;
	}

	/** get a list of archive filters assigned to a particular archive having a particular usage
	 * @param con is the connection
	 * @param archiveId is the archive
	 * @param usage is the filter usage
	 * @param filters will contain the list of filter ids (String)
	 * @param parms will contain the list of filter parms (String), matching the ordering in filters
	 * @param err is the error string
	 * @return OK, NEEDCON or DBERROR
	**/
	public synchronized int getArchiveFilters(Object con, String archiveId, int usage, Vector filters, Vector parms, StringBuffer err)
	{
		int ret = cacheSet((Connection)con, err);
		if (ret == OK) {
			ArchiveClass ac = (ArchiveClass) m_archives.get(archiveId);
			if (ac != null) {
				for (int i=0; i<ac.m_filters.size(); i++) {
					ArchiveFilterClass afc = (ArchiveFilterClass) ac.m_filters.elementAt(i);
					if (afc.m_Usage == usage) {
						filters.addElement(afc.m_FilterId);
						parms.addElement(afc.m_Parms);
					}
				}
			} else {
				ret = DBERROR;
				err.append("Archive not found");
			}
		}
		return ret;
	}

	/** return whether this filter is assigned to the archive
	 * @param con is the connection
	 * @param archiveId is the archive
	 * @param filter is the filter id
	 * @param err is the error string
	 * @return OK, NEEDCON or DBERROR
	**/
	public synchronized int isArchiveFilter(Object con, String archiveId, String filter, StringBuffer err)
	{
		int ret = cacheSet((Connection)con, err);
		if (ret == OK) {
			ArchiveClass ac = (ArchiveClass) m_archives.get(archiveId);
			if (ac != null) {
				for (int i=0; i<ac.m_filters.size(); i++) {
					ArchiveFilterClass afc = (ArchiveFilterClass) ac.m_filters.elementAt(i);
					if (afc.m_FilterId.equals(filter)) {
						// Returns from inside the lock as soon as the filter is found.
						return OK;
					}
				}
				// A filter that is absent is reported as DBERROR, the same code as a database
				// failure.
				ret = DBERROR;
				err.append("Filter " + filter + " not assigned to archive " + archiveId);
			} else {
				ret = DBERROR;
				err.append("Archive not found");
			}
		}
		return ret;
	}

	/**
	* Check to see if the cache is current and load it if it isn't (different con allowed for each request).
	* If the cache must be loaded and con is null then NEEDCON is returned.
	* @param con Connection object.
	* @return int - NEEDCON, DBERROR, OK
	*/
	private int cacheSet(Object con, StringBuffer err)
	{
		// Once loaded, the cache is reused until setCache or a failed reload clears the flag;
		// database changes made elsewhere are not seen before that.
		if (m_archivesCached == false) {
			if (con == null)
				return NEEDCON;
			// attempt to reload the cache
			if (cache(con, err) == false)
				return DBERROR;
		}
		return OK;
	}

	/** set the cached indicator to false so it gets refreshed on next access.
	**/
	public void setCache()
	{
		m_archivesCached = false;
	}

	/**
	* Executes an update statement in the specified connection.
	* @param con Connection
	* @param sql String
	* @param err StringBuffer
	* @return boolean
	*/
	private boolean executeSql(Connection con, String sql, StringBuffer err)
	{
		try {
			Statement s = con.createStatement();
			// Any row count is accepted, including zero, so updates and deletes that match nothing
			// still count as success.
			s.executeUpdate(sql);
			// The statement is closed only on success; after an SQLException it is left for the
			// driver to release.
			s.close();
			return true;
		} catch (SQLException se) {
			err.append("JDBC error :: " + se.getMessage());
			return false;
		}
	}
}
