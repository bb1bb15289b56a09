/*
 * Serves aggregate-index requests by dispatching each transaction on its sub-command. Index search
 * and index-field queries first build a snapshot of the aggregate and turn each member engine into
 * a server address. They then hand off to an asynchronous transaction, which is kept in a request
 * table under a numeric id. Replies flagged 3 carry that id in m_subCmd and are routed back to the
 * waiting transaction. m_defs and m_cmdAdm stay null until setKernal runs, so setKernal must
 * precede handleTrans.
 */
package com.melrelix.agents.data.searchaggr;

import com.melrelix.agents.data.asysAgentDbEngine;
import com.melrelix.agents.data.asysAgentDbKernal;
import com.melrelix.agents.data.asysadmin.asysDomain;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysPlainCounter;

import java.util.Hashtable;

public class aggrMain extends asysAgentDbEngine
{
	/**
	 * Pool holding the aggregate tables, from a non-empty DBPOOL parameter or else the pool given
	 * to initialize; m_mainPool is always the pool given to initialize.
	 */
	private String m_aPool = "";
	private String m_mainPool = "";

	private asysPlainCounter m_stats = new asysPlainCounter();
	private aggrDefs m_defs = null;
	private aggrCmdAdm m_cmdAdm = null;

	/**
	 * Next request id, starting at 1; m_reqs maps its decimal string form to the transaction
	 * object.
	 */
	private int m_transId = 1;
	private Hashtable m_reqs = new Hashtable();

	public aggrMain()
	{
	}

	public void startParms( String lastTag, Hashtable parms )
	{
		// Only the ENGINE tag is read; a missing or empty DBPOOL leaves m_aPool empty so
		// initialize can fill it.
		if ( lastTag.equals("ENGINE") )
		{
			String pool = (String) parms.get("DBPOOL");
			if ( pool != null && pool.length() > 0 )
				m_aPool = pool;
		}
	}

	public void initialize( String ourId, String dbPool, asysEngines engineDef,
			asysDomain domainDef, Object initPayload )
	{
		super.initialize(ourId, dbPool, engineDef, domainDef, initPayload);

		if ( m_aPool.length() == 0 )
			m_aPool = dbPool;
		m_mainPool = dbPool;
	}

	public void setKernal( asysAgentDbKernal k )
	{
		super.setKernal(k);
		
		// Unicode mode, database type and table prefix are read from the aggregate pool, so the
		// definitions match the tables they query.
		boolean isUnicode = m_kernal.isUnicodeConnect(m_aPool);
		int dbType = m_kernal.getDbType(m_aPool);
		String s = m_kernal.getDbTablePrefix(m_aPool);
		m_defs = new aggrDefs(isUnicode, dbType, s, m_ourId);
		m_cmdAdm = new aggrCmdAdm(m_defs, m_aPool, m_mainPool);
	}

	public void handleTrans( asysTransState ts )
	{
		asysTransact t = ts.m_trans;
		asysParmHashtable p = (asysParmHashtable) t.m_parm;

		// needUserAuth always returns true, so every transaction without the "$$00$$" auth code
		// needs a user token; if none exists one is requested and processing stops in state 7.
		if ( this.needUserAuth(p) && 
			!ts.m_trans.m_authCode.equals("$$00$$") )
		{
			asysTransState.authToken at = ts.m_auth.getUserToken();
			if ( at == null )
			{
				ts.m_auth.addUserToken();
				ts.m_state = 7;
				return;
			}
		}

		// A reply to an outstanding request: m_subCmd holds the id from addRequest, e.g. the third
		// request made is looked up as "3"; an unknown id drops the transaction with state 12.
		if ( t.m_flags == 3 )
		{
			int transId = t.m_subCmd;
			aggrTrans trans = (aggrTrans) getRequest( Integer.toString(transId) );
			if ( trans != null )
				trans.response( ts, (asysParmHashtable) t.m_parm );
			else
			{
				ts.m_trans = null;
				ts.m_state = 12;
			}
		}
		else
		if ( p.m_subCmd == asysCmnd.DATA_GETINDEXES )
		{
			handleGetIndexes(ts, p);
		}
		else
		if ( p.m_subCmd == asysCmnd.DATA_GETINDEXFIELDS )
		{
			// Search module expects field descriptions for an index step.
			String indexId = p.getValue( "indexid" );
			indexId = convertExternalId(indexId);
			aggrSnapshot ss = makeSnapshot(ts, indexId);
			// A null snapshot means makeSnapshot already set the state, either waiting for a
			// connection or reporting an error.
			if ( ss != null )
			{
				// An aggregate with no member indexes is answered at once with an empty result
				// set.
				if ( ss.m_indexes.size() == 0 )
				{
					ts.m_resData = new asysParmResult();
					ts.m_state = 8;
				}
				else
				{
					aggrGetFieldTrans trans = new aggrGetFieldTrans();
					// The request is registered before start so a reply can find it by id.
					int transId = addRequest( trans );
					trans.start( this, ts, transId, ss );
				}
			}
		}
		else
		if ( p.m_subCmd == asysCmnd.DATA_INDEXSEARCH )
		{
			// Start a transaction to call the listmanager submit and await the result.
			// Once received we simply return the result to the search module.
			String indexId = p.getValue( "indexid" );
			indexId = convertExternalId(indexId);
			aggrSnapshot ss = makeSnapshot(ts, indexId);
			if ( ss != null )
			{
				// Counted per aggregate id, only for searches whose snapshot was built, including
				// empty aggregates.
				m_stats.update("Searches on aggregate " + indexId, 1);
				if ( ss.m_indexes.size() == 0 )
				{
					ts.m_resData = new asysParmResult();
					ts.m_state = 8;
				}
				else
				{
					aggrSearchTrans trans = new aggrSearchTrans();
					int transId = addRequest( trans );
					trans.start( this, ts, transId, ss, m_kernal.m_listMngr );
				}
			}
		}
		else
		if ( p.m_subCmd == asysCmnd.NATIVE_USR_GETINDEXFIELDS )
		{
			ts.m_resRcode = 3;
			ts.m_resReason = 6904;
			ts.m_resDefMsg = "The aggregate index gateway cannot return index field values since there can be more than one for each field.";
			ts.m_state = 8;
		}
		else
		if (p.m_subCmd >= asysCmnd.AGGR_ADM_START
				&& p.m_subCmd < asysCmnd.AGGR_ADM_STOP)
		{
			m_cmdAdm.handleTrans(ts, p);
		}
		else
		if ( p.m_subCmd == asysCmnd.DATA_INFO )
		{
			handleInfo(ts);
		}
		else
		if (p.m_subCmd == asysCmnd.DATA_DEFSCHANGED)
		{
			String grp = p.getValue("group");
			// A change to MASTER_INDEX definitions clears the cached aggregate definitions, and
			// the default handling still runs afterwards.
			if (grp.equals("MASTER_INDEX"))
				m_defs.clear();
			defaultHandler(ts);
		}
		else
		{
			defaultHandler(ts);
		}
	}

	private void handleInfo( asysTransState ts )
	{
		asysParmHashtable p = (asysParmHashtable) ts.m_parm;

		// Display basic information for the agent engine.
		// Prepare a two column result set and set the names of the columns.
		asysParmResult res = new asysParmResult();
		res.getColumnList().setValues("PROPERTY","VALUE");
		res.getColumnClass().setValues("","");

		// Simple information we have are the name of the engine, and engine class.
		asysParmVector row = new asysParmVector();
		row.setValues("Adapter Id",m_ourId);
		res.add(row);

		// If this engine has no definition, only the adapter id row is returned.
		asysEngines.DataEngine me = m_shEngineDefs.getEngine( m_ourId );
		if ( me != null )
		{
			row = new asysParmVector();
			row.setValues("Description",me.m_Descr);
			res.add(row);

			row = new asysParmVector();
			row.setValues("Class Id",me.m_EngineClassId);
			res.add(row);

			asysEngines.EngineClass ec =
				m_shEngineDefs.getEngineClass( me.m_EngineClassId );
			row = new asysParmVector();
			row.setValues("Class Description",ec.m_Descr);
			res.add(row);

			row = new asysParmVector();
			row.setValues("Admin servlet",ec.m_AdminModule);
			res.add(row);
		}

		// Set the result down to be the data.
		ts.m_resData = res;
		ts.m_state = 8;
	}

	public asysParmBase handleStatus( asysParmBase _priv )
	{
		// Provide status information about the agent to a requester.
		asysParmNameValue in = (asysParmNameValue) _priv;
		// Unknown names return null.
		if ( in.m_name.equals("oppage") )
		{
			return new asysParmNameValue("/servlet/asyservlets.asysOperDataNative","");
		}
		else
		if ( in.m_name.equals("counters") )
		{
			asysParmList l = new asysParmList();
			m_stats.makeList(l);
			return l;
		}
		else
		if ( in.m_name.equals("config") )
		{
			asysParmList l = new asysParmList();
			asysParmNameValue row =
				new asysParmNameValue("Aggregate Database",m_aPool);
			l.add(row);
			return l;
		}
		return null;
	}

	private void handleGetIndexes( asysTransState ts, asysParmHashtable p )
	{
		Object con = ts.m_db.getCon(m_aPool);
		Object mcon = ts.m_db.getCon(m_mainPool);
		StringBuffer err = new StringBuffer();
		asysParmResult res = new asysParmResult();
		// The return code lets setAggrIndexResults choose between waiting for a connection,
		// reporting a table error, and returning the list with a USER_ANY filter token.
		int ret = m_defs.getUserResults(mcon, con, res, err);
		setAggrIndexResults(ret, res, ts, err, "USER_ANY");
	}

	private aggrSnapshot makeSnapshot( asysTransState ts, String indexId )
	{
		aggrSnapshot ss = null;
		Object con = ts.m_db.getCon(m_aPool);
		Object mcon = ts.m_db.getCon(m_mainPool);
		StringBuffer err = new StringBuffer();
		ss = m_defs.makeSnapshot(mcon, con, indexId, err);
		// A null snapshot with no error text is taken as a missing connection; with error text it
		// is reported as a database error.
		if ( ss == null && err.length() == 0 )
		{
			setAggrIndexResults(aggrDefs.NEEDCON, null, ts, err, "");
		}
		else
		if ( ss != null )
		{
			// Convert the hidden engine Ids into real server addresses.
			// Fill in the m_addrs vector of the snapshot.
			for (int i=0; i<ss.m_engines.size(); i++ )
			{
				// Each engine id goes through its engine definition to its server, giving
				// "address:port", e.g. address A and port 7000 give "A:7000". The message insert
				// takes m_indexes at the same position, so m_indexes and m_engines are read as
				// parallel lists.
				String engineId = (String) ss.m_engines.elementAt(i);
				asysEngines.DataEngine e =
					m_shEngineDefs.getEngine( engineId );
				if ( e != null )
				{
					asysEngines.Server s =
						m_shEngineDefs.getServer( e.m_ServerId );
					if ( s != null )
					{
						ss.m_addrs.addElement(
							s.m_Address + ":" + Integer.toString(s.m_Port) );
					}
					else
					{
						ts.m_resRcode = 3;
						ts.m_resReason = 6902;
						ts.m_resDefMsg = "Aggregate index %1 is not associated with a gateway server, and cannot be searched.";
						ts.m_resIns1 = (String) ss.m_indexes.elementAt(i);
						ts.m_state = 8;
						// Any engine that cannot be resolved discards the whole snapshot, so no
						// partial address list is returned.
						ss = null;
						break;
					}
				}
				else
				{
					ts.m_resRcode = 3;
					ts.m_resReason = 6901;
					ts.m_resDefMsg = "Aggregate index %1 is not associated with a gateway, and cannot be searched.";
					ts.m_resIns1 = (String) ss.m_indexes.elementAt(i);
					ts.m_state = 8;
					ss = null;
					break;
				}
			}
		}
		else
		{
			// ss == null && err.length() != 0
			setAggrIndexResults(aggrDefs.DBERROR, null, ts, err, "");
		}
		return ss;
	}

	private void setAggrIndexResults( int ret, asysParmResult res, asysTransState ts, StringBuffer err,
			String access )
	{
		// 1: connections are needed, 2: table access error, otherwise the result is ready
		if ( ret == aggrDefs.NEEDCON )
		{
			// The aggregate pool is requested first if its connection is missing; otherwise the
			// main pool must be the one lacking.
			ts.m_state = 1;
			Object con = ts.m_db.getCon(m_aPool);
			if ( con == null )
				ts.m_db.m_needPool = m_aPool;
			else
				ts.m_db.m_needPool = m_mainPool;
		}
		else if (ret == aggrDefs.DBERROR)
		{
			ts.m_resRcode = 3;
			ts.m_resReason = 6900;
			ts.m_resDefMsg = "Error accessing the search aggregator tables(s) (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
		}
		else
		if ( res != null )
		{
			ts.m_resData = res;
			// The result is returned with a filter token for the given access level and state 7
			// rather than 8.
			ts.m_auth.addFilterResToken(access);
			ts.m_state = 7;
		}
		else
			ts.m_state = 8;
	}

	private boolean needUserAuth(asysParmHashtable p)
	{
		boolean ret = true;
		return ret;
	}

	private synchronized int addRequest( Object req )
	{
		// Call for the initiator of a transaction.
		// It registers the transaction in a hashed request collection.
		// Return a request Id.
		int ret = m_transId;
		// The value returned is the id before the increment, so ids run 1, 2, 3 and so on, and
		// none repeats until the counter wraps.
		String transId = Integer.toString(m_transId);
		m_reqs.put(transId,req);
		m_transId++;
		return ret;
	}

	public synchronized void removeRequest( String transId )
	{
		// Removing an id that is not present has no effect.
		m_reqs.remove(transId);
	}

	private synchronized Object getRequest( String transId )
	{
		return m_reqs.get(transId);
	}

	public static String convertExternalId(String id)
	{
		/*
		 * Aggregates can sometimes be passed as external Ids, in which case they
		 * are of the form <comp>::agg.id::itemid
		 */
		String ret = id;
		// Worked example: "c::42::7" has pos 1, leaving "42::7" and returning "42"; "c::42"
		// returns "42". An id with no "::", or one that starts with "::" (pos 0), is returned
		// unchanged.
		int pos = id.indexOf("::");
		if (pos > 0)
		{
			id = id.substring(pos+2, id.length());
			pos = id.indexOf("::");
			ret = pos >= 0 ? id.substring(0, pos) : id;
		}
		return ret;
	}
}
