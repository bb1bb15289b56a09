/*
 * Keeps an in-memory copy of the asysCache table and tracks how much space each cache uses, has
 * reserved and may hold. Nearly every public method first calls cacheSet, which loads every row
 * into both an id-keyed Hashtable and a Vector kept in CacheId order, and then serves lookups and
 * listings from memory. create, update and delete write to the database first and change the
 * memory copy only when the write succeeds. Space is handled in two steps: reserveSpace adds to a
 * cache's in-memory reservation, then commitSpaceChange moves it into the current size and stores
 * that size, or cancelSpaceChange gives it back.
 */
package com.melrelix.agents.data.asysadmin;

import com.melrelix.agents.data.asys.nativeSql;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysSqlUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class asysCCache
{

    /**
     * Values of m_OverflowAction that reserveSpace checks when a reservation would pass MaxSize;
     * any value other than the first two is handled like OVERFLOW_IGNORE.
     */
    public static final int OVERFLOW_STOPERRROR = 1;
    public static final int OVERFLOW_KEEPWRITING = 2;
    public static final int OVERFLOW_IGNORE = 3;
    /**
     * Values of m_type; only TYPE_TERMINATION is tested, and it makes the archive lookups add
     * DELIMITER_EXPIRE to the cache id.
     */
    public static final int TYPE_CACHE = 1;
    public static final int TYPE_TERMINATION = 2;
    /**
     * Status codes returned by the int methods: NEEDCON when no connection was given where one is
     * needed, DBERROR when loading or writing failed.
     */
    public static final int OK = 0;
    public static final int NEEDCON = 1;
    public static final int DBERROR = 2;
    /**
     * True only after a full load has succeeded; cacheSet reloads whenever it is false.
     */
    private boolean m_cachesCached = false;
    /**
     * The same CacheClass objects as m_caches, kept in CacheId order so listings come out sorted.
     */
    private java.util.Vector m_cacheVector = new java.util.Vector();
    private java.util.Hashtable m_caches = new java.util.Hashtable();
    private boolean m_isUnicode = false;
    private int m_dbType = 1;
    /**
     * Prepended to the table name asysCache in every statement built here.
     */
    private String m_prefix = "";
    /**
     * Added to a cache id to mark a TYPE_TERMINATION cache, e.g. id "C1" becomes "C1##EXPIRE##".
     */
    public static final String DELIMITER_EXPIRE = "##EXPIRE##";

    /**
     * Sets how SQL is built and which table prefix is used; it does not reset loaded data, so it
     * should be called before the first load.
     */
    public void setUnicode(boolean isUnicode, int dbType, String prefix)
    {
         m_isUnicode = isUnicode;
         m_dbType = dbType;
         m_prefix = prefix;
    }

    /**
     * Loads every row into fresh CacheClass objects, so reservations held in m_reserved start
     * again at zero after each reload.
     */
    private boolean cache(Object con, StringBuffer err)
    {
        Connection dbcon = (Connection)con;
        // The flag and both collections are cleared first, so a failed query leaves them empty
        // with the flag false and the next cacheSet tries again.
        m_cachesCached = false;
        m_cacheVector.clear();
        m_caches.clear();
        try
        {
            Statement s = dbcon.createStatement();
            ResultSet rs = s.executeQuery("select * from "+m_prefix+"asysCache order by CacheId");
            while (rs.next())
            {
                CacheClass cc = new CacheClass();

                cc.readDb(rs);
                m_cacheVector.addElement(cc);
                m_caches.put(cc.m_CacheId,cc);
            }
            rs.close();
            s.close();
        }
        catch (SQLException se)
        {
            err.append("JDBC error :: "+se.getMessage());
            return false;
        }
        m_cachesCached = true;
        return true;
    }

    /**
     * Fills the %s placeholder with id via asysSqlUtils, using the Unicode flag and database type
     * from setUnicode, and runs the delete.
     */
    private boolean deleteDb(Connection con, String id, StringBuffer err)
    {
	    String sql1 = "delete from " + m_prefix+"asysCache where CacheId=%s";
	    asysSqlUtils su = new asysSqlUtils(sql1);
		boolean ret = false;

	    su.setParms(id);
	    sql1 = su.buildSql(m_isUnicode,m_dbType);

	    ret = executeSql(con, sql1, err);

	    return ret;
    }

    // One row of the asysCache table, plus the space reserved in memory.
    public class CacheClass
    {
        public String m_CacheId = "";
        public String m_Descr = "";
        public long m_MaxSize = 0;
        public long m_CurrentSize = 0;
        public String m_ArchiveId = "";
        public int m_OverflowAction = 0;
        public int m_type = 0;
        public String m_AdminSClass = "";
        /**
         * Space promised by reserveSpace but not yet committed; it exists only in memory and is
         * never read from or written to the table.
         */
        public long m_reserved = 0;

		/**
		 * Inserts a row and copies the values into this object only when the insert succeeds, so a
		 * failed insert leaves every field at its default.
		 */
		public boolean addDb(Connection con, 	//in
							  String id,		//in
							  String descr,		//in
							  long max,			//in
							  long current,		//in
							  String archive,	//in
							  int overflow,		//in
							  int type,			//in
							  String adminSClass, //in
							  StringBuffer err)
		{
			// The values are positional, so they must follow the table's column order; adminSClass
			// comes before type here, unlike the parameter list.
			asysSqlUtils su = new asysSqlUtils("insert into "+m_prefix+"asysCache"+
							  " values (%s,%s,%d,%d,%s,%d,%s,%d)");
			boolean ret = true;
			su.setParms(id,descr,Long.toString(max),Long.toString(current),
						archive,Integer.toString(overflow),adminSClass,Integer.toString(type));
			String sql2 = su.buildSql(m_isUnicode,m_dbType);
			
			ret =executeSql(con, sql2, err);

			if (ret)
			{
				m_CacheId = id;
				m_Descr = descr;
				m_MaxSize = max;
				m_CurrentSize = current;
				m_ArchiveId = archive;
				m_OverflowAction = overflow;
				m_AdminSClass = adminSClass;
				m_type = type;
			}
			return ret;
		}

		/**
		 * Rewrites every column except CacheId and refreshes this object's fields only if the
		 * update statement succeeds.
		 */
		public boolean updateDb(Connection con, 	//in
							  String id,		//in
							  String descr,		//in
							  long max,			//in
							  long current,		//in
							  String archive,	//in
							  int overflow,		//in
							  int type,			//in
							  String adminSClass, //in
							  StringBuffer err)
		{
			asysSqlUtils su = new asysSqlUtils("update "+m_prefix+"asysCache set Descr=%s,"+
							  " MaxSize=%d, CurrentSize=%d, ArchiveId=%s,"+
							  " OverflowAction=%d, AdminSClass=%s, CacheType=%d"+
							  " where CacheId=%s");
			boolean ret =true;
			// id comes last because it fills the where clause placeholder.
			su.setParms(descr,Long.toString(max),Long.toString(current),
						archive,Integer.toString(overflow),adminSClass,
						Integer.toString(type),id);
			String sql2 = su.buildSql(m_isUnicode,m_dbType);
			
			ret = executeSql(con, sql2, err);

			if (ret)
			{
				m_CacheId = id;
				m_Descr = descr;
				m_MaxSize = max;
				m_CurrentSize = current;
				m_ArchiveId = archive;
				m_OverflowAction = overflow;
				m_AdminSClass = adminSClass;
				m_type = type;
			}
			return ret;

		}

        /**
         * Copies the current row into the fields, trimming the string columns; the type comes from
         * the CacheType column and m_reserved is left unchanged.
         */
        public void readDb(ResultSet rs) throws SQLException
        {
            m_CacheId = rs.getString("CacheId").trim();
            m_Descr = rs.getString("Descr").trim();
            m_MaxSize = rs.getLong("MaxSize");
            m_CurrentSize = rs.getLong("CurrentSize");
            m_ArchiveId = rs.getString("ArchiveId").trim();
            m_OverflowAction = rs.getInt("OverflowAction");
            m_AdminSClass = rs.getString("AdminSClass").trim();
            m_type = rs.getInt("CacheType");
		}

        /**
         * Fills a result row with two leading values, an empty string and the admin class,
         * followed by eight values in the order of the column names that getAdminResults sets.
         */
        public void updateResAdminRow(asysParmVector row)
        {
            row.setValues("",
                           m_AdminSClass,
                           m_CacheId,
                           m_Descr,
                           Long.toString(m_MaxSize),
                           Long.toString(m_CurrentSize),
                           m_ArchiveId,
                           Integer.toString(m_OverflowAction),
                           Integer.toString(m_type),
						   m_AdminSClass);
        }
    }


    /**
     * Returns the admin class of one cache, or "" when loading fails or the id is unknown, with
     * the reason written to err.
     */
    public synchronized String getAdminSClass(Object con, String id, StringBuffer err)
    {
        String sret="";
        int ret = cacheSet((Connection)con,err);

        if (ret == OK)
        {
            CacheClass c = (CacheClass)m_caches.get(id);

            if (c == null)
            {
                err.append("Cache "+id+" not found");
            }
            else
            {
                sret = c.m_AdminSClass;
            }
        }
        return sret;

    }



    /**
     * Adds the column header and one row per cache, in CacheId order; on a load failure res is
     * left untouched and the status is returned.
     */
    public synchronized int getAdminResults(Object con, asysParmResult res, StringBuffer err)
    {
	    int ret = cacheSet((Connection)con,err);

		if (ret == OK)
        {
			//Add the column names
			res.getColumnList().setValues("CACHEID",
										   "DESCR",
										   "MAXSIZE",
										   "CURRENTSIZE",
										   "ARCHIVEID",
										   "OVERFLOW",
										   "TYPE",
										   "ADMINSCLASS");

			// Add column classification
			res.getColumnClass().setValues("","","","","","","","");

			for (int i=0;i<m_cacheVector.size();i++)
			{
				CacheClass cc = (CacheClass)m_cacheVector.elementAt(i);

				asysParmVector row = new asysParmVector();

				cc.updateResAdminRow(row);
				res.add(row);
			}
		}
		return ret;
    }



    /**
     * Needs a connection even if data is already loaded, because it inserts a row; the load
     * happens first so the new entry joins a complete in-memory set.
     */
    public synchronized int create(Object con, //in
							        String id, //in
                        			String descr, //in
                        			long max, //in
                        			long current, //in
                        			String archive, //in
                        			int overflow, //in
                        			int type, //in
									String adminSClass, //in
									StringBuffer err)
    {
		if (con == null)
		{
	    	return NEEDCON;
		}
		int ret = cacheSet((Connection)con,err);
		if (ret == OK)
		{
			CacheClass c = new CacheClass();
			if(!c.addDb((Connection)con,id,descr,max,current,archive,overflow,type,adminSClass,err))
			{
				ret =DBERROR;
				return ret;
			}
			m_caches.put(c.m_CacheId,c);

			// Insert it into the vector
			boolean inserted = false;
			// Keeps the Vector sorted: the new entry goes before the first id that compares
			// greater ignoring case, e.g. adding "d" to A, C, E puts it at index 2.
			for (int i=0;i<m_cacheVector.size();i++)
			{
				CacheClass tst = (CacheClass)m_cacheVector.elementAt(i);
				int compare = tst.m_CacheId.compareToIgnoreCase(c.m_CacheId);
				if (compare > 0)
				{
					m_cacheVector.insertElementAt(c,i);
					inserted = true;
					break;
				}
			}
			// No greater id was found, so the new id sorts last and is appended.
			if (!inserted)
			{
				m_cacheVector.addElement(c);
			}
			
			return ret;
		}
		return ret;
    }

    /**
     * Changes an existing cache in both the table and memory; the CacheClass object is updated in
     * place, so its place in the Vector is unchanged.
     */
    public synchronized int update(Object con, //in
								   String id, //in
								   String descr, //in
								   long max, //in
								   long current, //in
								   String archive, //in
								   int overflow, //in
								   int type, //in
								   String adminSClass, //in
								   StringBuffer err)
    {
        if (con == null)
        {
            return NEEDCON;
        }
		int ret = cacheSet((Connection)con,err);
        if (ret == OK)
        {
            CacheClass c = (CacheClass)m_caches.get(id);

            // An unknown id only writes a message to err while the status stays OK, so callers
            // have to check err as well.
            if (c == null)
            {
                err.append("Cache "+id+" not found");
            }
			else
			{
				if(!c.updateDb((Connection)con,id,descr,max,current,archive,overflow,type,adminSClass,err))
				{
					ret =DBERROR;
				}
           	}
        }
        return ret;

    }

    /**
     * Deletes the table row before touching memory; it does not load first, so if nothing is
     * loaded only the database row is removed.
     */
    public synchronized int delete(Object con,String id,StringBuffer err)
    {
        if (con == null)
        {
            return NEEDCON;
        }
		int ret = OK;
		if (deleteDb((Connection)con,id,err))
		{
			// Removes the entry from both collections; the Vector scan matches the id exactly and
			// stops at the first hit.
			m_caches.remove(id);
			for (int i=0;i<m_cacheVector.size();i++)
			{
		   	 	CacheClass c = (CacheClass)m_cacheVector.elementAt(i);
		    	if (c.m_CacheId.equals(id))
		    		{
		        	m_cacheVector.removeElementAt(i);
		        	break;
		    		}
			}
		}
		 else
			{
				ret = DBERROR;
			}
		return ret;
    }

    /**
     * Returns the archive id when space is granted, "" when the cache is full under
     * OVERFLOW_STOPERRROR or unknown (reason in err), and "$$SKIP$$" for any other overflow
     * action.
     */
    public synchronized String reserveSpace(Object con, String cacheId, long size, boolean isUnicode, StringBuffer err)
    {
        String ret = "";

        int cache = cacheSet((Connection)con, err);
        if ( cache  == OK )
        {
            CacheClass cc=null;

            cc=(CacheClass)m_caches.get(cacheId);
            if (cc !=null)
            {
                // Counts uncommitted reservations as used: max 1000, current 900, reserved 50 and
                // size 100 gives 1050, more than 1000, so the cache is full.
                if (cc.m_MaxSize < (cc.m_CurrentSize+cc.m_reserved+size))
                {
                    // Full
                    if (cc.m_OverflowAction == OVERFLOW_STOPERRROR)
                    {
                        err.append("Cache "+cacheId+" is full");
                    }
                    else if (cc.m_OverflowAction == OVERFLOW_KEEPWRITING)
                    {
                        // OVERFLOW_KEEPWRITING grants the space even though the total then passes
                        // MaxSize.
                        cc.m_reserved+=size;
                        ret = cc.m_ArchiveId;
                    }
                    else
                    {
                        // Nothing is reserved in this case, so the caller should not cancel or
                        // commit this size.
                        ret = "$$SKIP$$";
                    }
                }
                else
                {
                    cc.m_reserved+=size;
                    ret = cc.m_ArchiveId;
                }
            }
            else
            {
                err.append("Cache "+cacheId+" not found.");
            }
        }
        return ret;
    }

    /**
     * Gives back a reservation made by reserveSpace; it does not load, and an unknown id is
     * ignored.
     */
    public synchronized void cancelSpaceChange(String cacheId,long size)
    {
        CacheClass cc=null;
        cc=(CacheClass)m_caches.get(cacheId);
        if (cc!=null)
        {
            cc.m_reserved-=size;
        }
    }


    /**
     * Moves a reservation into the current size and stores the new size; sizeafter is the size
     * actually written and defaults to size when it is zero or negative.
     */
    public int commitSpaceChange(Object con, String cacheId, long size, long sizeafter, boolean isUnicode, StringBuffer err)
    {
        CacheClass cc = null;
        int ret = OK;

        if (con == null)
            return NEEDCON;

        // These lock this object, so they exclude the synchronized
        // methods that also change m_reserved and m_CurrentSize.
        synchronized (this)
        {
		    ret = cacheSet((Connection)con,err);
			if (ret == OK)
			{
                cc=(CacheClass)m_caches.get(cacheId);
                if (cc != null)
                {
                    if(sizeafter <=0)
                    {
                        sizeafter = size;
                    }

                    // The reservation is always released by size, but the current size grows by
                    // sizeafter when one is given: size 100 and sizeafter 80 add 80 to current and
                    // remove 100 from reserved.
                    if(sizeafter > 0 && sizeafter != size)
                    {
	                    cc.m_CurrentSize+=sizeafter;
	                    cc.m_reserved-=size;
                    }
                    else
                    {
	                    cc.m_CurrentSize+=size;
	                    cc.m_reserved-=size;
                    }
                }
                else
                {
                    err.append("Cache "+cacheId+" no longer found on commit update");
                    ret = DBERROR;
                }
            }
        }
        // The database write is done after the lock is released; cc is set here because OK at this
        // point means the lookup succeeded.
        if (ret == OK)
        {
            if (!nativeSql.updateCache((Connection)con,cacheId, cc.m_CurrentSize, isUnicode, m_prefix, err))
                ret = DBERROR;
        }
        return ret;
    }


    /**
     * Lowers the current size by size in memory, then writes the new value to the table outside
     * the lock.
     */
    public int recoverSpace(Object con, String cacheId, long size, boolean farm, boolean isUnicode, StringBuffer err)
    {
        CacheClass cc = null;
        int ret = OK;

        if (con == null)
            return NEEDCON;

        synchronized (this)
        {
		    ret = cacheSet((Connection)con, err);
			if (ret == OK)
			{
                cc=(CacheClass)m_caches.get(cacheId);
                if (cc != null)
                {
                    cc.m_CurrentSize-=size;
                }
                else
                {
                    err.append("Cache "+cacheId+" no longer found on commit update");
                    ret = DBERROR;
                }
            }
        }
        if (ret == OK)
        {
            if (!nativeSql.updateCache((Connection)con,cacheId, cc.m_CurrentSize, isUnicode, m_prefix, err))
                ret = DBERROR;
        }
        return ret;
    }

    /**
     * Returns the first cache, in CacheId order, whose archive id matches exactly, or "" if none
     * matches or the load fails.
     */
    public synchronized String getArchiveCache(Object con, String archive, StringBuffer err)
    {
        String sret="";
        int ret = cacheSet((Connection)con,err);
        if ( ret == OK)
        {
            for (int i=0;i<m_cacheVector.size();i++)
            {
                CacheClass cc = (CacheClass)m_cacheVector.elementAt(i);
                if (cc.m_ArchiveId.equals(archive))
                {
                    sret = cc.m_CacheId;
                    break;
                }

            }
        }
        return sret;

    }


    /**
     * Same lookup as above, but with withOption set a TYPE_TERMINATION cache comes back with
     * DELIMITER_EXPIRE added to its id.
     */
    public String getArchiveCache(Object con, String archive, boolean withOption, StringBuffer err)
    {
        String sret="";
        int ret = cacheSet((Connection)con, err);

        if (ret == OK)
        {
            for (int i=0;i<m_cacheVector.size();i++)
            {
                CacheClass cc = (CacheClass)m_cacheVector.elementAt(i);
                if (cc.m_ArchiveId.equals(archive))
                {
                    String terminate="";
                    if (withOption && cc.m_type == TYPE_TERMINATION)
                    {
                        terminate = DELIMITER_EXPIRE;
                    }
                    sret = cc.m_CacheId+terminate;
                    break;
                }

            }
        }
        return sret;
    }


    /**
     * Scans the Vector for an exact id match and returns its archive id, or "" when there is none.
     */
    public synchronized String getCacheArchive(Object con, String cache, StringBuffer err)
    {
        String sret="";

        int ret = cacheSet((Connection)con, err);

        if ( ret == OK)
        {
            for (int i=0;i<m_cacheVector.size();i++)
            {
                CacheClass cc = (CacheClass)m_cacheVector.elementAt(i);
                if (cc.m_CacheId.equals(cache))
                {
                    sret=cc.m_ArchiveId;
                    break;
                }
            }
        }
        return sret;
    }


    /**
     * Returns the object held in the cache, so changes made by the caller affect what every other
     * method sees; null when the id is unknown or the load fails.
     */
    public synchronized CacheClass getCacheRecord(Object con, String cacheId, StringBuffer err)
    {
        int ret = cacheSet((Connection)con,err);
        if(ret == OK)
        {
            CacheClass cc = (CacheClass) m_caches.get(cacheId);
            if(cc == null)
                err.append("Cache " + cacheId + " not found");
            return cc;
        }
        return null;
    }

    /**
     * Adds one (id, description) row per cache, in CacheId order.
     */
    public synchronized int getAllCaches(Object con, asysParmList l, StringBuffer err)
    {
        int ret = cacheSet((Connection)con,err);
        if (ret == OK)
        {
            for (int i=0;i<m_cacheVector.size();i++)
            {
                CacheClass cc = (CacheClass)m_cacheVector.elementAt(i);

                asysParmVector row = new asysParmVector();
                row.setValues(cc.m_CacheId,cc.m_Descr);
                l.add(row);
            }
        }
        return ret;
    }

    /**
     * Fills two parallel Vectors so that index i of each refers to the same cache.
     */
    public synchronized int getAllCacheArchives(Object con, java.util.Vector cache, java.util.Vector archive, StringBuffer err)
    {
        int ret = cacheSet((Connection)con,err);
        if (ret == OK)
        {
            for (int i=0;i<m_cacheVector.size();i++)
            {
                CacheClass cc = (CacheClass)m_cacheVector.elementAt(i);
                String terminate="";
                if (cc.m_type == TYPE_TERMINATION)
                {
                    terminate  = DELIMITER_EXPIRE;
                }
                // An empty id is added as it is, never as the bare delimiter.
                if (cc.m_CacheId.length() > 0)
                {
                    cache.addElement(cc.m_CacheId+terminate);
                }
                else
                {
                    cache.addElement(cc.m_CacheId);
                }
                archive.addElement(cc.m_ArchiveId);
            }
        }
        return ret;
    }


    /**
     * Loads from the database only when nothing is loaded yet; after that con is not used and may
     * be null.
     */
    private int cacheSet(Object con, StringBuffer err)
    {
        if(!m_cachesCached)
        {
            if (con == null)
				return NEEDCON;

			if (!cache(con,err))
			{
				return DBERROR;
			}
        }
        return OK;
    }




    // Forces the caches to be reloaded from the database on next access.
    public void setCache()
    {
	    // The next cacheSet rebuilds every CacheClass, so reservations not yet committed are
	    // dropped.
	    m_cachesCached = false;
    }


	/**
	 * Runs one update statement and returns false with the JDBC message added to err when it
	 * throws.
	 */
	private boolean executeSql(Connection con, String sql, StringBuffer err)
	{
		try
		{
			Statement s = con.createStatement();
			s.executeUpdate(sql);
            s.close();
		}
        catch (SQLException se)
        {
            err.append("JDBC error :: "+se.getMessage());
            return false;
        }
		return true;
	}

}
