/*
 * Keeps an in-memory copy of the asysDomain, asysDomainMachine and asysInterDomain tables and
 * keeps it in step with each write. Every public synchronized method first calls cacheSet. On
 * first use, or after setCache or clear, cacheSet loads every domain with its machines and
 * interdomain links through cache. Write methods then run SQL through executeSql and patch the
 * cached objects only when the statement succeeds. Domains are held twice, in m_domainVector
 * ordered by id and in m_domains keyed by id, so every change touches both. getServerDomain and
 * getSourceDomain match a caller against the cached machine entries, including dashed address
 * ranges compared through ipLessOrEqual.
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

//asysDomain is the server level access to the asysDomain* tables
public class asysDomain
{
	/**
	 * Status codes returned by the int methods: OK when the cache is usable and any write
	 * succeeded, NEEDCON when a connection was needed but was null, DBERROR when a JDBC call
	 * failed or the domain id is not in the cache.
	 */
	public static final int OK = 0;
	public static final int NEEDCON = 1;
	public static final int DBERROR = 2;

	/**
	 * True only after cache has read every domain and its details; while false, the next cacheSet
	 * reloads everything.
	 */
	private boolean m_domainsCached;
	/**
	 * m_domainVector holds the DomainClass objects in id order for listings and scans; m_domains
	 * maps each trimmed id to the same objects for direct lookup.
	 */
	private Vector m_domainVector;
	private Hashtable m_domains;
	private boolean m_isUnicode;
	private int m_dbType;
	private String m_prefix;

	/**
	 * Starts uncached with dbType 1 and no table prefix until setUnicode supplies them.
	 */
	public asysDomain()
	{
		m_domainsCached = false;
		m_domainVector = new Vector();
		m_domains = new Hashtable();
		m_isUnicode = false;
		m_dbType = 1;
		m_prefix = "";
	}
	/**
	 * These values are read each time SQL is built, so they apply from the next statement on; data
	 * already cached is not reloaded until setCache or clear.
	 */
	public void setUnicode(boolean isUnicode, int dbType, String prefix)
	{
		m_isUnicode = isUnicode;
		m_dbType = dbType;
		m_prefix = prefix;
	}

	//Cached values ---------------
	private boolean cache(Object con, StringBuffer err)
	{
		Statement s;
		ResultSet rs;
		int i;

		Connection dbcon = (Connection)con;
		// Clearing before the reload means a failed reload leaves m_domainsCached false, so the
		// next cacheSet starts again from empty collections.
		m_domainsCached = false;
		m_domainVector.clear();	
		m_domains.clear();	
		try
		{
			s = dbcon.createStatement();
			rs = s.executeQuery("select * from " + m_prefix + "asysDomain order by DomainId");
			while (rs.next())
			{
				DomainClass dc = new DomainClass();
				dc.readDb(rs);
				m_domainVector.addElement(dc);
				m_domains.put(dc.m_DomainId, dc);
			}
			rs.close();
			s.close();

			//read the details for each domain:
			for (i = 0; i < m_domainVector.size(); i++)
			{
				// Details are read only after the domain result set is closed, and each
				// readDetails opens its own statements on the same connection. The first failure
				// returns false with the flag still unset, and the partly filled collections are
				// cleared on the next attempt.
				DomainClass dc = (DomainClass)m_domainVector.elementAt(i);
				if (!dc.readDetails(dbcon, err))
					return(false);
			}
			m_domainsCached = true;
			return(true);
		}
		catch (SQLException se)
		{
			// The message goes into the caller's buffer; the false return makes cacheSet report
			// DBERROR.
			err.append("JDBC error :: " + se.getMessage());
			return(false);
		}
	}
	//deletes the domain, its machines and all interdomain links from or to it
	private boolean deleteDb(Connection con, String id, StringBuffer err)
	{
		String sql1;
		String sql2;
		String sql3;
		String sql4;
		boolean ret;
		asysSqlUtils su;

		su = new asysSqlUtils("delete from " + m_prefix + "asysDomainMachine where DomainId=%s");
		su.setParms(id);
		sql1 = su.buildSql(m_isUnicode, m_dbType);
		su = new asysSqlUtils("delete from " + m_prefix + "asysInterDomain where SrcDomainId=%s");
		su.setParms(id);
		sql2 = su.buildSql(m_isUnicode, m_dbType);
		su = new asysSqlUtils("delete from " + m_prefix + "asysInterDomain where DstDomainId=%s");
		su.setParms(id);
		sql3 = su.buildSql(m_isUnicode, m_dbType);
		su = new asysSqlUtils("delete from " + m_prefix + "asysDomain where DomainId=%s");
		su.setParms(id);
		sql4 = su.buildSql(m_isUnicode, m_dbType);
		// Child rows go first and the domain row last, and each statement runs only if the one
		// before it succeeded; statements that already ran are not undone by this method.
		ret = executeSql(con, sql1, err);
		if (ret)
		{
			ret = executeSql(con, sql2, err);
			if (ret)
			{
				ret = executeSql(con, sql3, err);
				if (ret)
					ret = executeSql(con, sql4, err);
			}
		}
		return(ret);
	}
	
	//Cached values ---------------
	public class DomainClass
	{
		//Main info --------------
		public String m_DomainId;
		public String m_Descr;
		public String m_AdminSClass;

		/**
		 * A new instance stays empty until readDb fills it from a row or addDb fills it from
		 * arguments; its machine and link lists stay empty, with m_hasDetails false, until
		 * readDetails runs.
		 */
		public DomainClass()
		{
			m_DomainId = "";
			m_Descr = "";
			m_AdminSClass = "";
			m_hasDetails = false;
			m_machines = new Vector();
			m_interDomains = new Vector();
		}

		//add the domain to the database, set in the cache.  
		public boolean addDb(Connection con, String id, String descr, String adminSClass, StringBuffer err)
		{
			asysSqlUtils su;
			String sql;
			boolean ret;

			// No column list is named, so the values must follow the table's column order of
			// DomainId, Descr and AdminSClass. The fields change only after the insert succeeds,
			// and create then places the object in both cached collections.
			su = new asysSqlUtils("insert into " + m_prefix + "asysDomain values (%s,%s,%s)");
			su.setParms(id, descr, adminSClass);
			sql = su.buildSql(m_isUnicode, m_dbType);
			ret = executeSql(con, sql, err);
			if (ret)
			{
				m_DomainId = id;
				m_Descr = descr;
				m_AdminSClass = adminSClass;
			}
			return(ret);
		}
		//update the domain in the database, update the cache.  assumes a valid domain with the new values passed.
		public boolean updateDb(Connection con, String id, String descr, String adminSClass, StringBuffer err)
		{
			asysSqlUtils su;
			String sql;
			boolean ret;

			// id is used only in the where clause and m_DomainId is never reassigned here, so this
			// cannot rename a domain.
			su = new asysSqlUtils("update " + m_prefix + "asysDomain set Descr=%s, AdminSClass=%s where DomainId=%s");
			su.setParms(descr, adminSClass, id);
			sql = su.buildSql(m_isUnicode, m_dbType);
			ret = executeSql(con, sql, err);
			if (ret)
			{
				m_Descr = descr;
				m_AdminSClass = adminSClass;
			}
			return(ret);
		}

		public void readDb(ResultSet rs) throws SQLException
		{
			// trim strips any padding the column returns, so map keys and the equals comparisons
			// elsewhere use the bare id.
			m_DomainId = rs.getString("DomainId").trim();
			m_Descr = rs.getString("Descr").trim();
			m_AdminSClass = rs.getString("AdminSClass").trim();
		}

		//Details --------------
		public boolean m_hasDetails;
		public Vector m_machines;
		public Vector m_interDomains;

		public boolean readDetails(Connection con, StringBuffer err)
		{
			Statement s;
			ResultSet rs;
			DomainMachine dm;
			asysSqlUtils su;
			InterDomain idm;
			
			// Clearing first makes a reread replace the lists rather than append to them.
			m_machines.clear();
			m_interDomains.clear();
			try
			{
				s = con.createStatement();
				// Machines arrive sorted by spec; addMachine later keeps this list ordered with a
				// case-insensitive comparison.
				su = new asysSqlUtils("select * from " + m_prefix + "asysDomainMachine where DomainId=%s order by MachineSpec");
				su.setParms(m_DomainId);
				rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
				while(rs.next())
				{
					dm = new DomainMachine();
					dm.readDb(rs);
					m_machines.addElement(dm);
				}
				rs.close();
				s.close();
				s = con.createStatement();
				// Links arrive in AccessOrder, so index i holds the link that reorderInterDomains
				// will number i + 1.
				su = new asysSqlUtils("select * from " + m_prefix + "asysInterDomain where SrcDomainId=%s order by AccessOrder");
				su.setParms(m_DomainId);
				rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
				while(rs.next())
				{
					idm = new InterDomain();
					idm.readDb(rs);
					m_interDomains.addElement(idm);
				}
				rs.close();
				s.close();
				m_hasDetails = true;
				return(true);
			}
			catch (SQLException se)
			{
				err.append("JDBC error :: " + se.getMessage());
				return(false);
			}
		}
		//asysDomain ---------------------------
		public void addResAdminRow(asysParmResult res)
		{
			asysParmVector row = new asysParmVector();
			
			// The row carries two leading values, an empty string and m_AdminSClass, ahead of the
			// three values for the columns named by getAdminResults, so AdminSClass appears both
			// in that prefix and as the ADMINSCLASS column.
			row.setValues("", m_AdminSClass, m_DomainId, m_Descr, m_AdminSClass);
			res.add(row);
		}

		//asysDomainMachine ----------------------------
		public void addResAdminMachine(asysParmResult res)
		{
			DomainMachine dm;
			asysParmVector row;
			int i;

			//add columns here
			res.getColumnList().setValues("MACHSPEC", "MACHTYPE");
			res.getColumnClass().setValues("", "");
			
			// Each row carries the same two leading values, then the spec and the type as text, in
			// cached order; the column list set above overwrites any list already on res.
			for (i = 0; i < m_machines.size(); i++)
			{
				dm = (DomainMachine)m_machines.elementAt(i);
				row = new asysParmVector();
				row.setValues("", m_AdminSClass, dm.m_MachineSpec, Integer.toString(dm.m_MachineType));
				res.add(row);
			}
		}
		public boolean addMachine(Connection con, String machSpec, int machType, StringBuffer err)
		{
			String sql = "";
			boolean ret;
			boolean inserted;
			asysSqlUtils su;
			DomainMachine dm;
			DomainMachine tst;
			int i;
			int compare;
			
			// The type is turned into text because setParms takes strings; the %d marker places it
			// in the third column.
			su = new asysSqlUtils("insert into " + m_prefix + "asysDomainMachine values(%s,%s,%d)");
			su.setParms(m_DomainId, machSpec, Integer.toString(machType));
			sql = su.buildSql(m_isUnicode, m_dbType);
			ret = executeSql(con, sql, err);
			if (ret)
			{
				dm = new DomainMachine();
				dm.m_MachineSpec = machSpec;
				dm.m_MachineType = machType;
				inserted = false;
				// New entries go in front of the first cached spec that compares greater, ignoring
				// case. For example, adding Beta to [alpha, delta] gives alpha below, delta above,
				// so the new entry lands at index 1 as [alpha, Beta, delta]. If no spec is
				// greater, it is appended, so equal specs follow the existing ones.
				for (i = 0; i < m_machines.size(); i++)
				{
					tst = (DomainMachine)m_machines.elementAt(i);
					compare = tst.m_MachineSpec.compareToIgnoreCase(machSpec);
					if (compare > 0)
					{
						m_machines.insertElementAt(dm, i);
						inserted = true;
						break;
					}
				}
				if (!inserted)
					m_machines.addElement(dm);
				return(ret);
			}
			else
				return(ret);
		}
		public boolean deleteMachine(Connection con, String machSpec, int machType, StringBuffer err)
		{
			String sql = "";
			boolean ret;
			asysSqlUtils su;
			DomainMachine tst;
			int i;
			
			su = new asysSqlUtils("delete from " + m_prefix + "asysDomainMachine where DomainId=%s and MachineSpec=%s and MachineType=%d");
			su.setParms(m_DomainId, machSpec, Integer.toString(machType));
			sql = su.buildSql(m_isUnicode, m_dbType);
			ret = executeSql(con, sql, err);
			if (ret)
			{
				// Only the first cached entry with an exactly equal spec and the same type is
				// removed. If none is found, the result is still true because the database delete
				// succeeded.
				for (i = 0; i < m_machines.size(); i++)
				{
					tst = (DomainMachine)m_machines.elementAt(i);
					if (tst.m_MachineSpec.equals(machSpec) && tst.m_MachineType == machType)
					{
						m_machines.removeElementAt(i);
						return(ret);
					}
				}
				return(ret);
			}
			else
				return(ret);
		}

		//asysInterDomain ----------------------------
		public void addResAdminInterDomain(asysParmResult res)
		{
			InterDomain idm;
			asysParmVector row;
			int i;

			//add columns here
			res.getColumnList().setValues("DSTDOMAINID", "ACCESSORDER", "PPROTOCOL", "BPROTOCOL");
			res.getColumnClass().setValues("", "", "", "");
			
			// Each row gives the destination id, access order and both protocol numbers as text
			// after the same two leading values.
			for (i = 0; i < m_interDomains.size(); i++)
			{
				idm = (InterDomain)m_interDomains.elementAt(i);
				row = new asysParmVector();
				row.setValues("", m_AdminSClass, idm.m_DstDomainId, Integer.toString(idm.m_AccessOrder), Integer.toString(idm.m_PrimaryProtocol), Integer.toString(idm.m_BackupProtocol));
				res.add(row);
			}
		}
		public boolean addInterDomain(Connection con, String dstDomain, int order, int pproto, int bproto, StringBuffer err)
		{
			boolean ret;
			asysSqlUtils su;
			InterDomain idm;
			String sql;
			boolean needReorder;

			needReorder = true;
			// Order 0, or any order past the current count, means append. With three links, 0 or 7
			// both become 4, and no renumbering is needed.
			if (order == 0 || order > m_interDomains.size())
			{
				needReorder = false;
				order = m_interDomains.size() + 1;
			}

			// The row first gets the requested order, which can equal an existing row's
			// AccessOrder until renumbering. With A=1, B=2, C=3, adding D at order 2 gives the
			// cache [A, D, B, C], and reorderInterDomains writes A=1, D=2, B=3, C=4.
			su = new asysSqlUtils("insert into " + m_prefix + "asysInterDomain values(%s,%s,%d,%d,%d)");
			su.setParms(m_DomainId, dstDomain, Integer.toString(order), Integer.toString(pproto), Integer.toString(bproto));
			sql = su.buildSql(m_isUnicode, m_dbType);
			ret = executeSql(con, sql, err);
			if (ret)
			{
				idm = new InterDomain();
				idm.m_DstDomainId = dstDomain;
				idm.m_AccessOrder = order;
				idm.m_PrimaryProtocol = pproto;
				idm.m_BackupProtocol = bproto;
				if (needReorder)
				{
					m_interDomains.insertElementAt(idm, order - 1);
					// If renumbering stops partway, the cache already holds the new link, and only
					// rows up to the failure carry new orders.
					ret = reorderInterDomains(con, err);
				}
				else
					m_interDomains.addElement(idm);
			}
			return(ret);
		}
		public boolean deleteInterDomain(Connection con, String dstDomain, StringBuffer err)
		{
			asysSqlUtils su;
			String sql;
			boolean ret;
			InterDomain tst;
			int i;

			su = new asysSqlUtils("delete from " + m_prefix + "asysInterDomain where SrcDomainId=%s and DstDomainId=%s");
			su.setParms(m_DomainId, dstDomain);
			sql = su.buildSql(m_isUnicode, m_dbType);
			ret = executeSql(con, sql, err);
			if (ret)
			{
				// After the first cached match is removed, the remaining links are renumbered
				// without gaps: deleting B from A=1, B=2, C=3 leaves A=1, C=2. If nothing matches,
				// no renumbering happens.
				for (i = 0; i < m_interDomains.size(); i++)
				{
					tst = (InterDomain)m_interDomains.elementAt(i);
					if (tst.m_DstDomainId.equals(dstDomain))
					{
						m_interDomains.removeElementAt(i);
						ret = reorderInterDomains(con, err);
						return(ret);
					}
				}
				return(ret);
			}
			else
				return(ret);
		}

		/**
		 * Direction 1 moves the link one place toward index 0, and any other value moves it one
		 * place later. A link already at that end, or an unknown destination, returns true with
		 * nothing written. Moving C up in [A, B, C] gives [A, C, B], stored as A=1, C=2, B=3.
		 */
		public boolean changeInterDomainOrder(Connection con, String domainid, int direction, StringBuffer err)
		{
			boolean ret;
			int i;
			InterDomain idm;

			ret = true;
			for (i = 0; i < m_interDomains.size(); i++)
			{
				idm = (InterDomain)m_interDomains.elementAt(i);
				if (idm.m_DstDomainId.equals(domainid))
				{
					if (direction == 1)
					{
						if (i > 0) //0=first
						{
							m_interDomains.removeElementAt(i);
							m_interDomains.insertElementAt(idm, i - 1); //moving up
							ret = reorderInterDomains(con, err);
						}
					}
					else
					{
						if (i < m_interDomains.size() - 1) //last
						{
							m_interDomains.removeElementAt(i);
							m_interDomains.insertElementAt(idm, i + 1); //moving down
							ret = reorderInterDomains(con, err);
						}
					}
					break;
				}
			}
			return(ret);
		}
		/**
		 * Writes position + 1 for every cached link, changed or not, reusing one template and
		 * calling setParms before each buildSql. The loop stops at the first failure, and each
		 * cached order is updated only after its own write succeeds.
		 */
		public boolean reorderInterDomains(Connection con, StringBuffer err)
		{
			boolean ret;
			int i;
			InterDomain idm;
			asysSqlUtils su;
			String sql;

			ret = true;
			su = new asysSqlUtils("update " + m_prefix + "asysInterDomain set AccessOrder=%d where SrcDomainId=%s and DstDomainId=%s");
			for (i = 0; i < m_interDomains.size(); i++)
			{
				idm = (InterDomain)m_interDomains.elementAt(i);
				su.setParms(Integer.toString(i + 1), m_DomainId, idm.m_DstDomainId);
				sql = su.buildSql(m_isUnicode, m_dbType);
				ret = executeSql(con, sql, err);
				if (!ret)
					break;
				idm.m_AccessOrder = i + 1;
			}
			return(ret);
		}

		/**
		 * Changes only the cache, because deleteDb has already removed the rows that point at the
		 * deleted domain. No renumbering follows, so a gap stays in both places: dropping Y from
		 * X=1, Y=2, Z=3 leaves X=1, Z=3.
		 */
		public void interDomainDeleted(String dstId)
		{
			int i;
			InterDomain idm;

			for (i = 0; i < m_interDomains.size(); i++)
			{
				idm = (InterDomain)m_interDomains.elementAt(i);
				if (idm.m_DstDomainId.equals(dstId))
				{
					m_interDomains.removeElementAt(i);
					break;
				}
			}
		}
	}	
	/**
	 * One asysDomainMachine row; entries of type 1 are matched by hasServer and entries of type 2
	 * by hasMachine.
	 */
	public class DomainMachine
	{
		public String m_MachineSpec;
		public int m_MachineType;

		public DomainMachine()
		{
			m_MachineSpec = "";
			m_MachineType = 0;
		}
		public void readDb(ResultSet rs) throws SQLException
		{
			m_MachineSpec = rs.getString("MachineSpec").trim();
			m_MachineType = rs.getInt("MachineType");
		}
	}
	/**
	 * One asysInterDomain row from the owning domain to m_DstDomainId; after reorderInterDomains,
	 * m_AccessOrder equals its 1-based list position.
	 */
	public class InterDomain
	{
		public String m_DstDomainId;
		public int m_AccessOrder;
		public int m_PrimaryProtocol;
		public int m_BackupProtocol;

		public InterDomain()
		{
			m_DstDomainId = "";
			m_AccessOrder = 0;
			m_PrimaryProtocol = 0;
			m_BackupProtocol = 0;
		}
		public void readDb(ResultSet rs) throws SQLException
		{
			m_DstDomainId = rs.getString("DstDomainId").trim();
			m_AccessOrder = rs.getInt("AccessOrder");
			m_PrimaryProtocol = rs.getInt("PrimaryProtocol");
			m_BackupProtocol = rs.getInt("BackupProtocol");
		}
	}


	/**
	 * Unlike setCache, this empties the collections at once and holds the object lock while doing
	 * so.
	 */
	public synchronized void clear()
	{
		m_domainsCached = false;
		m_domainVector.clear();	
		m_domains.clear();	
	}

	//asysDomain -------------------------------------------------------------------
	public synchronized int getAdminResults(Object con, asysParmResult res, StringBuffer err)
	{
		DomainClass dc;
		int ret;
		int i;

		//cache
		ret = cacheSet((Connection)con, err);
		if (ret != OK)
			return(ret);

		//add the columns here
		res.getColumnList().setValues("DOMAINID", "DESCR", "ADMINSCLASS");
		res.getColumnClass().setValues("", "", "");

		for (i = 0; i < m_domainVector.size(); i++)
		{
			dc = (DomainClass)m_domainVector.elementAt(i);
			dc.addResAdminRow(res);
		}
		return(ret);
	}
	//add the domain to the database, set in the cache.  
	public synchronized int create(Object con, String id, String descr, String adminSClass, StringBuffer err)
	{
		DomainClass dc;
		DomainClass tst;
		int ret;
		boolean inserted;
		int i;
		int compare;

		// A connection is always required here, even with a loaded cache, because the insert needs
		// it.
		if (con == null)
			return(NEEDCON);
		ret = cacheSet((Connection)con, err);
		if (ret != OK)
			return(ret);
		dc = new DomainClass();
		if (!dc.addDb((Connection)con, id, descr, adminSClass, err))
			return(DBERROR);
		m_domains.put(dc.m_DomainId, dc);
		inserted = false;
		// Same case-insensitive placement as addMachine: adding dom2 to [Dom1, dom3] places it
		// before dom3.
		for (i = 0; i < m_domainVector.size(); i++)
		{
			tst = (DomainClass)m_domainVector.elementAt(i);
			compare = tst.m_DomainId.compareToIgnoreCase(dc.m_DomainId);
			if (compare > 0)
			{
				m_domainVector.insertElementAt(dc, i);
				inserted = true;
				break;
			}
		}
		if (!inserted)	
			m_domainVector.addElement(dc);
		return(ret);

	}
	//deletes the domain from the database, cache.  
	public synchronized int delete(Object con, String id, StringBuffer err)
	{
		DomainClass dc;
		int ret;
		int i;

		if (con == null)
			return(NEEDCON);
		ret = cacheSet((Connection)con, err);
		if (ret != OK)
			return(ret);
		if (!deleteDb((Connection)con, id, err))
			return(DBERROR);
		// Removed from the map only after every delete statement has succeeded.
		m_domains.remove(id);
		for (i = 0; i < m_domainVector.size(); i++)
		{
			dc = (DomainClass)m_domainVector.elementAt(i);
			if (dc.m_DomainId.equals(id))
			{
				m_domainVector.removeElementAt(i);
				// Stepping back keeps the element that shifted into slot i from being skipped.
				// Every other domain drops its cached link to the deleted id, matching the rows
				// removed by deleteDb.
				i--;
			}
			else
			{
				dc.interDomainDeleted(id); //dc is a different domain, and could have the deleted domain in its interdomain structure
			}
		}
		return(ret);
	}
	//update the domain in the database, update the cache.
	public synchronized int update(Object con, String id, String descr, String adminSClass, StringBuffer err)
	{
		DomainClass dc;
		int ret;

		if (con == null)
			return(NEEDCON);
		ret = cacheSet((Connection)con, err);
		if (ret != OK)
			return(ret);
		// The lookup uses the exact key, so the id must match the trimmed stored id, case
		// included.
		dc = (DomainClass)m_domains.get(id);
		if (dc == null)
		{
			err.append("Domain " + id + " not found");
			return(DBERROR);
		}
		if (!dc.updateDb((Connection)con, id, descr, adminSClass, err))
			return(DBERROR);
		return(ret);
	}

	//asysDomainMachine:
	public synchronized int getMachineResults(String id, Object con, asysParmResult res, StringBuffer err)
	{
		DomainClass dc;
		int ret;

		// As in getAdminResults, con may be null once the cache is loaded.
		ret = cacheSet((Connection)con, err);
		if (ret != OK)
			return(ret);
		dc = (DomainClass)m_domains.get(id);
		if (dc == null)
		{
			err.append("Domain " + id + " not found");
			return(DBERROR);
		}
		dc.addResAdminMachine(res);
		return(ret);
	}
	//add the machine to the database, set in the cache.  
	public synchronized int addMachine(Object con, String id, String machSpec, int machType, StringBuffer err)
	{
		DomainClass dc;
		int ret;

		if (con == null)
			return(NEEDCON);
		ret = cacheSet((Connection)con, err);
		if (ret != OK)
			return(ret);
		dc = (DomainClass)m_domains.get(id);
		if (dc == null)
		{
			err.append("Domain " + id + " not found");
			return(DBERROR);
		}
		if (!dc.addMachine((Connection)con, machSpec, machType, err))
			return(DBERROR);
		return(ret);
	}
	//deletes the machine from the database, cache.  
	public synchronized int deleteMachine(Object con, String id, String machSpec, int machType, StringBuffer err)
	{
		DomainClass dc;
		int ret;

		if (con == null)
			return(NEEDCON);
		ret = cacheSet((Connection)con, err);
		if (ret != OK)
			return(ret);
		dc = (DomainClass)m_domains.get(id);
		if (dc == null)
		{
			err.append("Domain " + id + " not found");
			return(DBERROR);
		}
		if (!dc.deleteMachine((Connection)con, machSpec, machType, err))
			return(DBERROR);
		return(ret);
	}
	//asysInterDomain:
	public synchronized int getInterDomainResults(String id, Object con, asysParmResult res, StringBuffer err)
	{
		DomainClass dc;
		int ret;

		ret = cacheSet((Connection)con, err);
		if (ret != OK)
			return(ret);
		dc = (DomainClass)m_domains.get(id);
		if (dc == null)
		{
			err.append("Domain " + id + " not found");
			return(DBERROR);
		}
		dc.addResAdminInterDomain(res);
		return(ret);
	}
	//add the interdomain to the database, set in the cache.  
	public synchronized int addInterDomain(Object con, String id, String dstDomain, int order, int pproto, int bproto, StringBuffer err)
	{
		DomainClass dc;
		int ret;

		if (con == null)
			return(NEEDCON);
		ret = cacheSet((Connection)con, err);
		if (ret != OK)
			return(ret);
		dc = (DomainClass)m_domains.get(id);
		if (dc == null)
		{
			err.append("Domain " + id + " not found");
			return(DBERROR);
		}
		if (!dc.addInterDomain((Connection)con, dstDomain, order, pproto, bproto, err))
			return(DBERROR);
		return(ret);
	}
	//deletes the interdomain from the database, cache.  
	public synchronized int deleteInterDomain(Object con, String id, String dstDomain, StringBuffer err)
	{
		DomainClass dc;
		int ret;

		if (con == null)
			return(NEEDCON);
		ret = cacheSet((Connection)con, err);
		if (ret != OK)
			return(ret);
		dc = (DomainClass)m_domains.get(id);
		if (dc == null)
		{
			err.append("Domain " + id + " not found");
			return(DBERROR);
		}
		if (!dc.deleteInterDomain((Connection)con, dstDomain, err))
			return(DBERROR);
		return(ret);
	}

	public synchronized int changeInterDomainOrder(Object con, String id, String dstDomain, int direction, StringBuffer err)
	{
		DomainClass dc;
		int ret;

		if (con == null)
			return(NEEDCON);
		ret = cacheSet((Connection)con, err);
		if (ret != OK)
			return(ret);
		dc = (DomainClass)m_domains.get(id);
		if (dc == null)
		{
			err.append("Domain " + id + " not found");
			return(DBERROR);
		}
		if (!dc.changeInterDomainOrder((Connection)con, dstDomain, direction, err))
			return(DBERROR);
		return(ret);
	}
	

	public synchronized String getAdminSClass(Object con, String id, StringBuffer err)
	{
		String sret;
		DomainClass dc;
		int ret;

		sret = "";
		// Returns an empty string both when loading fails and when the id is unknown; only err
		// tells these cases apart.
		ret = cacheSet((Connection)con, err);
		if (ret == OK)
		{
			dc = (DomainClass)m_domains.get(id);
			if (dc == null)
				err.append("Domain " + id + " not found");
			else
				sret = dc.m_AdminSClass;
		}
		return(sret);
	}

	//see if the server or the caller host/machine is in a domain.  If the check fails
	//then it is simply not in a domain.
	public synchronized String getServerDomain(Object con, String serverId, String addr, StringBuffer err)
	{
		String sret;
		int ret;
		int i;
		DomainClass dc;

		sret = "";
		ret = cacheSet((Connection)con, err);
		if (ret == OK)
		{
			// Server ids are checked across all domains before any address check. The first domain
			// in id order that matches wins.
			for (i = 0; i < m_domainVector.size(); i++)
			{
				dc = (DomainClass)m_domainVector.elementAt(i);
				if (hasServer(dc, serverId))
				{
					sret = dc.m_DomainId;
					break;
				}
			}
			//if didn't match the servers, check the host/IP address
			if (sret.equals(""))
			{
				for (i = 0; i < m_domainVector.size(); i++)
				{
					dc = (DomainClass)m_domainVector.elementAt(i);
					if (hasMachine(dc, addr))
					{
						sret = dc.m_DomainId;
						break;
					}
				}
			}
		}
		return(sret);
	}
	//see if the caller host/machine is in a domain.  If the check fails
	//then it is simply not in a domain.
	public synchronized String getSourceDomain(Object con, String host, String ip, StringBuffer err)
	{
		String sret;
		int ret;
		int i;
		DomainClass dc;

		sret = "";
		ret = cacheSet((Connection)con, err);
		if (ret == OK)
		{
			// Within each domain, host is tried before ip, so an earlier domain that matches only
			// by ip wins over a later domain that matches by host.
			for (i = 0; i < m_domainVector.size(); i++)
			{
				dc = (DomainClass)m_domainVector.elementAt(i);
				if (hasMachine(dc, host)) //compare by machine specifier first
				{
					sret = dc.m_DomainId;
					break;
				}
				if (hasMachine(dc, ip)) //compare by address string second
				{
					sret = dc.m_DomainId;
					break;
				}
			}
		}
		return(sret);
	}

	public synchronized int getDstDomains(Object con, String src, Vector dsts, StringBuffer err)
	{
		int ret;
		DomainClass dc;
		int i;
		InterDomain idm;

		ret = cacheSet((Connection)con, err);
		if (ret == OK)
		{
			// Destination ids are appended in access order without clearing dsts. An unknown src
			// leaves dsts untouched and still returns OK.
			dc = (DomainClass)m_domains.get(src);
			if (dc != null)
			{
				for (i = 0; i < dc.m_interDomains.size(); i++)
				{
					idm = (InterDomain)dc.m_interDomains.elementAt(i);
					dsts.addElement(idm.m_DstDomainId);
				}
			}
		}
		return(ret);
	}

	//------------------------------------------------------------
	private int cacheSet(Connection con, StringBuffer err)
	{
		// Returns OK at once when data is cached; con is checked only when a load is needed.
		if (!m_domainsCached)
		{
			if (con == null)
				return(NEEDCON);
			if (!cache(con, err))
				return(DBERROR);
		}
		return(OK);
	}
	/**
	 * Only resets the flag and holds no lock; the collections stay in place until the next
	 * cacheSet calls cache, which clears them.
	 */
	public void setCache()
	{
		m_domainsCached = false;
	}
	private boolean executeSql(Connection con, String sql, StringBuffer err)
	{
		Statement s;

		try
		{
			s = con.createStatement();
			s.executeUpdate(sql);
			s.close();
			return(true);
		}
		catch (SQLException se)
		{
			// Uses the same message prefix as cache; err is only ever appended to, so messages
			// from several steps can accumulate.
			err.append("JDBC error :: " + se.getMessage());
			return(false);
		}
	}
	private boolean hasMachine(DomainClass dc, String mach)
	{
		int i;
		int pos;
		char digit;
		DomainMachine dm;
		boolean isIP;

		isIP = false;
		if (mach.length() > 0)
		{
			digit = mach.charAt(0);
			if (digit >= '0' && digit <= '9')
				isIP = true;
		}
		for (i = 0; i < dc.m_machines.size(); i++)
		{
			dm = (DomainMachine)dc.m_machines.elementAt(i);
			if (dm.m_MachineType == 2) //only check machines, not servers
			{
				if (isIP) //do fancy address match
				{
					pos = dm.m_MachineSpec.indexOf("-");
					// A dash at index 0 gives pos 0, so that spec is compared as a whole instead
					// of as a range.
					if (pos > 0) //it is an range of IP addresses
					{
						String startIP;
						String endIP;
						boolean gt;
						boolean lt;
	
						startIP = dm.m_MachineSpec.substring(0, pos);
						startIP = startIP.trim();
						endIP = dm.m_MachineSpec.substring(pos + 1, dm.m_MachineSpec.length());	
						endIP = endIP.trim();
						try
						{
							gt = ipLessOrEqual(startIP, mach);
							lt = ipLessOrEqual(mach, endIP);
							if (gt && lt)
								return(true);
						}
						catch (RuntimeException re)
						{
							//not a dotted address pair, so compare as a plain name
							if (dm.m_MachineSpec.equalsIgnoreCase(mach))
								return(true);
						}
					}
					else if (dm.m_MachineSpec.equalsIgnoreCase(mach))
						return(true);
				}
				else
				{
					// Names are compared ignoring case.
					if (dm.m_MachineSpec.equalsIgnoreCase(mach))
						return(true);
				}
			}
		}
		return(false);
	}
	private boolean hasServer(DomainClass dc, String server)
	{
		int i;
		DomainMachine dm;

		for (i = 0; i < dc.m_machines.size(); i++)
		{
			dm = (DomainMachine)dc.m_machines.elementAt(i);
			if (dm.m_MachineType == 1)
			{
				// Server ids are compared case-sensitively, unlike the machine checks.
				if (dm.m_MachineSpec.equals(server))
					return(true);
			}
		}
		return(false);
	}

	/**
	 * Returns true when ip1 <= ip2, so both range ends are inclusive. Each side
	 * must be dotted four-part decimal; a missing dot makes substring throw, and a non-numeric
	 * part makes parseLong throw.
	 */
	private boolean ipLessOrEqual(String ip1, String ip2)
	{
		String seg1;
		String seg2;
		String seg3;
		String seg4;
		long lip1;
		long lip2;
		int pos;
		boolean ret;

		ret = false;
		pos = ip1.indexOf(".");
		seg1 = ip1.substring(0, pos);
		ip1 = ip1.substring(pos + 1, ip1.length());
		pos = ip1.indexOf(".");
		seg2 = ip1.substring(0, pos);
		ip1 = ip1.substring(pos + 1, ip1.length());
		pos = ip1.indexOf(".");
		seg3 = ip1.substring(0, pos);
		seg4 = ip1.substring(pos + 1, ip1.length());
		lip1 = (Long.parseLong(seg1) * 0x1000000);
		lip1 += (Long.parseLong(seg2) * 0x10000);
		lip1 += (Long.parseLong(seg3) * 0x100);
		lip1 += Long.parseLong(seg4);

		// The second address is split and weighted the same way, and then the two values are
		// compared.
		pos = ip2.indexOf(".");
		seg1 = ip2.substring(0, pos);
		ip2 = ip2.substring(pos + 1, ip2.length());
		pos = ip2.indexOf(".");
		seg2 = ip2.substring(0, pos);
		ip2 = ip2.substring(pos + 1, ip2.length());
		pos = ip2.indexOf(".");
		seg3 = ip2.substring(0, pos);
		seg4 = ip2.substring(pos + 1, ip2.length());
		lip2 = (Long.parseLong(seg1) * 0x1000000);
		lip2 += (Long.parseLong(seg2) * 0x10000);
		lip2 += (Long.parseLong(seg3) * 0x100);
		lip2 += Long.parseLong(seg4);
		if (lip1 <= lip2)
			ret = true;
		return(ret);
	}


}
