/*
 * Keeps one handler's ready activity rows cached per source table pair and hands clients work
 * lists merged across those sources. addSource registers sources, using the procdef directive that
 * setFilter parses, so setFilter has to run first for that filter to apply. newActs, remActs,
 * procInstDescr and procInstPri edit a source's cached rows or drop them. getWorkList picks rows
 * through a sortStat map, refetches any source whose cached rows were all taken while more may
 * remain in the database, then starts over. m_isEmpty, set by getWorkList, and m_doNotify together
 * decide whether newActs sends a queue notify.
 */
package com.melrelix.agents.process;

import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * This class handles the work queue of one handler across its source tables
 */
public class QueueHandler
{ 
	// Constants
	protected static final String SORTREADY = "1";
	/**
	 * m_sortBy is compared with these two codes; any other value, including empty, gives plain
	 * source order in setNextSort and no order by clause in the query.
	 */
	protected static final String SORTPRI   = "2";
	
	protected asysAgentProcess           m_env;
	protected asysAgentProcQueueMngr     m_mngr;
	protected asysConnectGateway         m_gatewayCon;
	protected SimpleDateFormat           m_formatter;

	// Variables
	public String    m_type    = "";
	public String    m_handler = "";
	public String    m_sortBy  = "";
	public String    m_filter  = "";
	public Vector    m_srcs    = new Vector();
	public boolean   m_isEmpty = false;
	public boolean   m_doNotify = false;
	/**
	 * Not read or written anywhere in this class.
	 */
	public long      m_lastTouched = 0;
	
	private String	 m_filterProc = "";
	private String   m_filterSql  = "";

	/**
	 *Class queuSrc keeps track of the stuff related to One
	 *source table
	 */
	protected class queueSrc
	{
		public String  m_procDef;
		public String  m_procRev;
		public String  m_instTable;
		public String  m_actTable;
		/**
		 * Overwritten with the max passed to getActInstances on each fetch.
		 */
		public int     m_tryMax = 100;

		public asysParmResult m_items    = new asysParmResult();
		/**
		 * True means the cached rows may not be every matching row; only a fetch returning fewer
		 * than max rows clears it.
		 */
		public boolean  m_moreInDb = true;
	}

	public QueueHandler(asysAgentProcess env, asysAgentProcQueueMngr mngr)
	{
		m_env  = env;
		m_mngr = mngr;

		// Create the database connection handle and open it
		m_gatewayCon = new asysConnectGateway("$QUEUEMNGR$", m_env.m_cmnds, false);

		// Used by makeReturnRec to format columns that hold seconds since the epoch.
		m_formatter = new SimpleDateFormat(m_env.m_dateFormat);
	} 

	public void setFilter(String filter)
	{
		m_filter = filter;
		// An empty filter returns at once and leaves any values parsed earlier in place.
		if (m_filter.length() > 0)
		{
			final int DIRINPUT     = 0;
			final int DIRPROCDEF   = 1;
			final int DIRSQL       = 2;
			int       directive = DIRINPUT;
			StringReader sr = new StringReader(m_filter);
			StreamTokenizer st = new StreamTokenizer(sr);
			st.ordinaryChar('=');
			st.quoteChar('\"');
			st.whitespaceChars(' ',' ');
			st.wordChars('a','Z');
			try
			{
				// A word token picks the directive and the next quoted string is stored under it;
				// for procdef = "Order" sql = "Priority < 3" this yields m_filterProc "Order" and
				// m_filterSql "Priority < 3". Any other word resets the directive, so a quoted
				// string after it is ignored, and a parse exception is swallowed, keeping whatever
				// was stored before it.
				st.nextToken();
				while ((st.ttype != st.TT_EOF) && (st.ttype != 0xA))
				{
					if (st.ttype != '=')
					{
						if (st.ttype == st.TT_WORD)
						{
							if (st.sval.equalsIgnoreCase("procdef"))
							{
								directive = DIRPROCDEF;
							}
							else
							{
								if (st.sval.equalsIgnoreCase("sql"))
								{
									directive = DIRSQL;
								}
								else
								{
									directive = DIRINPUT;
								}
							}
						}
						else
						{
							if (st.ttype == '\"')
							{
								if (directive == DIRPROCDEF)
								{
									m_filterProc = st.sval;
								}
								else if (directive == DIRSQL)
								{
									m_filterSql = st.sval;
								}
							}
						}
					}
					st.nextToken();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	public void addSource(String procDef, String rev, String instTable, String actTable)
	{
		// An empty proc filter accepts every procDef; duplicates are not checked, so adding the
		// same procDef and rev twice gives two entries.
		if ((m_filterProc.length() == 0) ||
			(m_filterProc.equals(procDef)))
		{
			// See if we need to add
			queueSrc src = new queueSrc();
			src.m_procDef   = procDef;
			src.m_procRev   = rev;
			src.m_instTable = instTable;
			src.m_actTable = actTable;

			m_srcs.addElement(src);
		}
	}

	public void removeSource(String procDef, String rev)
	{
		for (int i=0; i < m_srcs.size(); i++)
		{
			queueSrc src = (queueSrc) m_srcs.elementAt(i);
			if( (src.m_procDef.equals(procDef) ) &&
				(src.m_procRev.equals(rev)     )     )
			{
				// Only the first matching entry is removed.
				m_srcs.removeElementAt(i);
				break;
			}
		}
	}

	public boolean isSource(String procDef, String rev)
	{
		for (int i=0; i < m_srcs.size(); i++)
		{
			queueSrc src = (queueSrc) m_srcs.elementAt(i);
			if( (src.m_procDef.equals(procDef) ) &&
				(src.m_procRev.equals(rev)     )     )
			{
				return true;
			}
		}
		return false;
	}

	public void newActs(String procDef, String rev, Vector recs)
	{
		boolean oneAffected = false;
		for (int i=0; i < m_srcs.size(); i++)
		{
			queueSrc src = (queueSrc) m_srcs.elementAt(i);
			if( (src.m_procDef.equals(procDef) ) &&
				(src.m_procRev.equals(rev)     )     )
			{
				// See if any acts are for my handler
				boolean affected = false;
				for (int j=0; j < recs.size(); j++)
				{
					asysParmVector rec = (asysParmVector)recs.elementAt(j);
					// Column 5 is Handler in the query built by getActInstances.
					String handler = rec.get(5);
					if (handler.equals(m_handler))
					{
						affected = true;
						break;
					}
				}
				if (affected)
				{
					oneAffected = true;
					// Emptying the cache and setting m_moreInDb makes the source count as fully
					// taken with more in the database, so the next getWorkList refetches it.
					src.m_items = new asysParmResult();
					src.m_moreInDb = true;
				}
				// Only the first source matching procDef and rev is examined.
				break;
			}
		}

		// A notify goes out only if the last work list came back empty and notifying is on.
		if (oneAffected         &&
			m_isEmpty           &&
			m_doNotify            )
		{
			transInternalQueue tq = new transInternalQueue();
			tq.sendQueueNotify(m_env, m_handler);
		}
	}

	public void remActs(String procDef, String rev, Vector actInsts)
	{
		for (int i=0; i < m_srcs.size(); i++)
		{
			queueSrc src = (queueSrc) m_srcs.elementAt(i);
			if( (src.m_procDef.equals(procDef) ) &&
				(src.m_procRev.equals(rev)     )     )
			{
				// For each actinst id
				for (int j=0; j < actInsts.size(); j++)
				{
					String actInstId = (String)actInsts.elementAt(j);
					for (int k=0; k < src.m_items.count(); k++)
					{
						asysParmVector row = src.m_items.get(k);
						// Column 2 is ActInstId; only the first cached row per id is removed, and
						// m_moreInDb is left as it was.
						if (row.get(2).equals(actInstId))
						{
							src.m_items.remove(k);
							break;
						}
					}
				}
				break;
			}
		}
	}

	public void procInstDescr(String procDef, String rev,
							  String procInstId, String newDescr)
	{
		for (int i=0; i < m_srcs.size(); i++)
		{
			queueSrc src = (queueSrc) m_srcs.elementAt(i);
			if( (src.m_procDef.equals(procDef) ) &&
				(src.m_procRev.equals(rev)     )     )
			{
				for (int j=0; j < src.m_items.count(); j++)
				{
					asysParmVector row = src.m_items.get(j);
					// Column 3 is ProcInstId; column 0, Descr, is replaced in place on every
					// cached row of that instance.
					if (row.get(3).equals(procInstId))
					{
						row.replace(0, newDescr);
					}
				}
				break;
			}
		}
	}

	public void procInstPri(String procDef, String rev,
							String procInstId, int newPri)
	{
		for (int i=0; i < m_srcs.size(); i++)
		{
			queueSrc src = (queueSrc) m_srcs.elementAt(i);
			if( (src.m_procDef.equals(procDef) ) &&
				(src.m_procRev.equals(rev)     )     )
			{
				boolean affected = false;
				for (int j=0; j < src.m_items.count(); j++)
				{
					asysParmVector row = src.m_items.get(j);
					if (row.get(3).equals(procInstId))
					{
						// Column 6 is Priority, stored back as a string.
						row.replace(6, Integer.toString(newPri));
						affected = true;
					}
				}

				// If sort by priority we may need to refresh
				if (affected &&
					m_sortBy.equals(SORTPRI) )
				{
					// The cache holds the first max rows ordered by priority, so a changed
					// priority can alter which rows belong in it; dropping it forces a refetch.
					src.m_items = new asysParmResult();
					src.m_moreInDb = true;
				}
				break;
			}
		}
	}

	/**
	 *Get a work list to send to a client
	 */
	public asysParmResult getWorkList(int max, StringBuffer err)
	{
		asysParmResult res = new asysParmResult();
		// The sort map is built from the cached rows as they are now, so it is rebuilt on each
		// call, including the recursive one.
		sortStat ss = new sortStat();

		for (int i = 0; i < max; i++)
		{
			if (setNextSort(ss))
			{
				// Marking the row makes setNextSort skip it on later picks in this call.
				ss.setRecStat(ss.m_sortRow, ss.m_sortCol);
				queueSrc src = (queueSrc)m_srcs.elementAt(ss.m_sortRow);
				asysParmVector rec = makeReturnRec(src, src.m_items.get(ss.m_sortCol));
				res.add(rec);
			}
			else
			{
				break;
			}
		}

		// Now check for needed refresh
		Vector refList = needRefresh(ss);
		if (refList.size() > 0)
		{
			for (int i = 0; i < refList.size(); i++)
			{
				queueSrc src = (queueSrc)refList.elementAt(i);
				// Refetches ask for five times the requested count; with max 10 and two sources
				// each holding 3 cached rows and more in the database, both are fully taken, both
				// refetch 50 rows, and the whole list is rebuilt.
				if ( !getActInstances(src, max * 5, err) )
				{
					// Null signals failure, with the reason appended to err.
					return null;
				}
			}
			// Redo
			return getWorkList(max, err);
		}

		// Check if we're empty
		if (res.count() == 0)
		{
			// Read by newActs to decide whether to send a queue notify.
			m_isEmpty     = true;
		}
		else
		{
			m_isEmpty     = false;
		}

		return res;
	}

	/**
	 *Read refreshed lists from the database
	 */
	private boolean getActInstances(queueSrc src, int max, StringBuffer err)
	{
		asysTransact t = m_mngr.getGatewayTrans(asysCmnd.PROCESS_DB_GETACTINST);
		asysParmVector parms = new asysParmVector();

		// Construct the query command
		StringBuffer sql = new StringBuffer();
		// The select order fixes the column indexes used elsewhere: 0 Descr, 1 StartTime, 2
		// ActInstId, 3 ProcInstId, 4 ActClassId, 5 Handler, 6 Priority, 9 CreateTime, 10
		// ReadyTime, 15 CheckHint.
		sql.append("select Descr,StartTime,ActInstId,ProcInstId,ActClassId,"+
				 "Handler,Priority,b.State,MasterState,CreateTime,ReadyTime,"+
				 "CompleteTime,ExitTime,ReserveId,ReserveTime,CheckHint from ");
		sql.append(m_env.m_prefix+src.m_instTable);
		sql.append(" a, ");
		sql.append(m_env.m_prefix+src.m_actTable);
		// The %s placeholder is bound to m_handler through parms; only rows with State 2 and
		// MasterState 1 are returned.
		sql.append(" b where a.ElementId=b.ProcInstId and "+
				 "b.State=2 and MasterState=1 and Handler=%s");
		parms.add(m_handler);
		if (m_filterSql.length() > 0)
		{
			sql.append(" and ");
			// The filter text parsed by setFilter is appended as is, joined with and.
			sql.append(m_filterSql);
		}
		if (m_sortBy.length() > 0)
		{
			if (m_sortBy.equals(SORTREADY))
			{
				sql.append(" order by ReadyTime");
			}
			else if (m_sortBy.equals(SORTPRI))
			{
				sql.append(" order by Priority, ReadyTime");
			}
		}

		src.m_tryMax = max;
		t.m_data = parms;
		asysParmHashtable p = (asysParmHashtable)t.m_parm;
		p.setValue("sql", sql.toString());
		p.setValue("max", Integer.toString(max));

		// Xmit the request
		asysTransact in = m_gatewayCon.xmit(t);
		if (in == null)
		{
			// On any failure the cache is emptied with m_moreInDb true, so the next work list call
			// tries the fetch again.
			src.m_items  = new asysParmResult();
			src.m_moreInDb = true;
			err.append(m_gatewayCon.m_lastError);
			return false;
		}

		// Check response
		if (in.m_rCode != 0)
		{
			src.m_items  = new asysParmResult();
			src.m_moreInDb = true;
			err.append(in.m_errMsg);
			return false;
		}

		src.m_items = (asysParmResult)in.m_data;
		// Fewer rows than max means every match was returned; with max 50, exactly 50 rows keeps
		// m_moreInDb true.
		if (src.m_items.count() < max)
		{
			src.m_moreInDb = false;
		}
		else
		{
			src.m_moreInDb = true;
		}
		
		return true;
	}

	/**
	 *Used to maintain a map indicating which record to return
	 *next
	 */
	protected class sortStat
	{
		/**
		 * One int array per source, in the same order as m_srcs, each sized to that source's
		 * cached row count at construction; 0 means not yet picked, 1 means picked.
		 */
		public Vector m_sortStat = new Vector();
		public int    m_sortRow;
		public int    m_sortCol;

		/**
		 *Constructor
		 */
		public sortStat()
		{
			for (int i=0; i < m_srcs.size(); i++)
			{
				queueSrc src = (queueSrc) m_srcs.elementAt(i);
				int [] recs = new int[src.m_items.count()];
				for (int j=0; j < src.m_items.count(); j++)
				{
					recs[j] = 0;
				}
				m_sortStat.addElement(recs);
			}
		}

		/**
		 *Get the stat of a given record
		 *@param row the row source
		 *@param col the record
		 *@return 0=Not set 1=SET
		 */
		public int getRecStat(int row, int col)
		{
			int [] recs = (int [])m_sortStat.elementAt(row);
			return recs[col];
		}

		/**
		 *Set the record for use
		 *@param row the row source
		 *@param col the record
		 */
		public void setRecStat(int row, int col)
		{
			int [] recs = (int [])m_sortStat.elementAt(row);
			recs[col] = 1;
		}

		/**
		 *Check if a row has been completely set
		 *@param row the row source
		 *@return true if the row has been completely set
		 */
		public boolean rowSet(int row)
		{
			// A source with no cached rows counts as fully set, which is what lets an emptied
			// cache trigger a refetch.
			int [] recs = (int [])m_sortStat.elementAt(row);
			boolean ret = true;
			for (int i=0; i < recs.length; i++)
			{
				if (recs[i] == 0)
				{
					ret = false;
					break;
				}
			}
			return ret;
		}
	}

	/**
	 *Find the next record to send
	 *@return true if a current record in the sort map is available.
	 */
	protected boolean setNextSort(sortStat ss)
	{  
		// These starting bounds mean a row with priority 1000 or higher is never chosen under
		// priority sort, and a row with ReadyTime 2000000000 or higher is never chosen under ready
		// sort.
		int lowPri = 1000;
		int lowReady = 2000000000;
		int bestRow = 0;
		int bestCol = 0;
		boolean gotOne = false;
		
		if (m_sortBy.equals(SORTREADY))
		{  
			for(int i=0; i < m_srcs.size(); i++)
			{  
				queueSrc src = (queueSrc)m_srcs.elementAt(i);
				for(int j=0; j < src.m_items.count(); j++)
				{  
					if (ss.getRecStat(i,j) == 0)
					{  
						asysParmVector row = src.m_items.get(j);
						// Column 10 is ReadyTime in seconds; the earliest unpicked row across all
						// sources wins, the first found on ties.
						int tst = Integer.parseInt(row.get(10));
						if (tst < lowReady)
						{  
							lowReady = tst;
							bestRow = i;
							bestCol = j;
							gotOne = true;
						}
					}
				}
			}
		}
		else if (m_sortBy.equals(SORTPRI))
		{ 
			for(int i=0; i < m_srcs.size(); i++)
			{
				queueSrc src = (queueSrc)m_srcs.elementAt(i);
				for(int j=0; j < src.m_items.count(); j++)
				{
					if (ss.getRecStat(i,j) == 0)
					{  
						asysParmVector row = src.m_items.get(j);
						int tstPri = Integer.parseInt(row.get(6));
						int tstReady = Integer.parseInt(row.get(10));
						// A lower priority number wins, ties go to the earlier ReadyTime; so (pri
						// 1, ready 900) beats (pri 2, ready 500).
						if (tstPri < lowPri)
						{  
							lowPri = tstPri;
							lowReady = tstReady;
							bestRow = i;
							bestCol = j;
							gotOne = true;
						}
						else if (tstPri == lowPri)
						{  
							if (tstReady < lowReady)
							{
								lowReady = tstReady;
								bestRow = i;
								bestCol = j;
								gotOne = true;
							}
						}
					}
				}
			}
		}
		else
		{
			// With no sort code, the first unpicked row in source order is taken.
			for(int i=0; (i < m_srcs.size()) && !gotOne; i++)
			{
				queueSrc src = (queueSrc)m_srcs.elementAt(i);
				for(int j=0; (j < src.m_items.count()) && !gotOne; j++)
				{
					if (ss.getRecStat(i,j) == 0)
					{
						bestRow = i;
						bestCol = j;
						gotOne = true;
					}
				}
			}
		}
		ss.m_sortRow = bestRow;
		ss.m_sortCol = bestCol;
		return gotOne;
	}

	/**
	 *Find out if any row is complete and has more records available in the DB
	 *@return a Vector of queueSrc objects which are in need of refreshing
	 */
	protected Vector needRefresh(sortStat ss)
	{
		Vector ret = new Vector();
		for (int i=0; i < m_srcs.size(); i++)
		{
			queueSrc src = (queueSrc)m_srcs.elementAt(i);

			// Check if there are more records available in the db
			if (ss.rowSet(i) && src.m_moreInDb)
			{
				ret.addElement(src);
			}
		}
		return ret;
	}

	/**
	 *Build the record returned to the client
	 */
	private asysParmVector makeReturnRec(queueSrc src, asysParmVector srcRec)
	{
		asysParmVector dst = new asysParmVector();
		dst.add(srcRec.get(0)); // Descr	
		// The seconds are widened to long before multiplying by 1000 so the millisecond value
		// cannot overflow an int.
		int i = Integer.parseInt(srcRec.get(1));
		dst.add(m_formatter.format(new Date((long)i * (long)1000))); // StartTime
		dst.add(srcRec.get(2)); // ActInstId
		// Joins procedure, revision and instance, for example Order:3:1234.
		dst.add(src.m_procDef + ":" + src.m_procRev + ":" + srcRec.get(3)); // ProcDef:Rev:ProcInstId
		dst.add(srcRec.get(4)); // ActClassId
		dst.add(srcRec.get(5)); // Handler
		dst.add(srcRec.get(6)); // Priority
		i = Integer.parseInt(srcRec.get(9));
		dst.add(m_formatter.format(new Date((long)i * (long)1000)));  // CreateTime
		i = Integer.parseInt(srcRec.get(10));
		dst.add(m_formatter.format(new Date((long)i * (long)1000)));  // ReadyTime
		dst.add(src.m_procDef);
		dst.add(src.m_procRev);

		// Flag exception activities
		String tst = srcRec.get(4);
		// An ActClassId ending in _$EXPT$ is reported with flag 1, any other with 0.
		if (tst.endsWith("_$EXPT$"))
		{
			dst.add("1");
		}
		else
		{
			dst.add("0");
		}

		// CheckHint, and its formatted time unless it is "0"
		String cHint = srcRec.get(15);
		dst.add(cHint);
		// A hint of "0" gets an empty formatted time; any other value must parse as a long of
		// seconds.
		if (cHint.equals("0"))
		{
			dst.add("");
		}
		else
		{
			dst.add(m_formatter.format(new Date(Long.parseLong(cHint) * 1000L)));
		}
		return dst;
	}
}
