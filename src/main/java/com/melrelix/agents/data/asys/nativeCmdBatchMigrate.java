/*
 * Serves the batch-migration subcommands of an agent. handleTrans routes each request by
 * subcommand to a handler, which reads parameters from the hashtable and row lists from the
 * transaction, works through connections from the main and content pools, and writes a result
 * code, message or result data back into the transaction state. A handler sets state 1 and names a
 * pool when a connection is lacking, and state 8 when it has finished. RESERVEVOLSPACE records
 * each group's block size in m_groupInfos; UNRESERVEVOLSPACE and ADDLOCATIONS later read that
 * entry, and ADDLOCATIONS removes it. setLog and setUnicode should be called before requests
 * arrive.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.asysListMngr;
import com.melrelix.agents.asysLogIF;
import com.melrelix.agents.data.asysAgentData;
import com.melrelix.agents.data.asysadmin.asysArchive;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.agents.data.asysadmin.cclassSnapshot;
import com.melrelix.agents.data.asysadmin.domainSnapshot;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysListSpool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The <code>nativeCmdBatchMigrate</code> class encapsulates subcommands from
 * the CMD_BATCHMIGRATE command set.
 *
 */
public class nativeCmdBatchMigrate
{
	
	/**
	 * Constructs an instance of this class
	 * @param env the environment object for the current instance
	 */
	public nativeCmdBatchMigrate(nativeMain env)
	{
		// Every handler reaches pools, volumes, archives, caches, filters and server definitions
		// through this environment object.
		m_env = env;
	}
	
	/**
	 * Sets a reference to the agent system log.
	 * @param log the agent system log
	 */
	public void setLog(asysLogIF log)
	{
		this.log = log;
	}
	
	/**
	 * Sets Unicode support.
	 * @param isUnicode <code>true</code> if Unicode character set is supported
	 * @param dbType the database type
	 * @param prefix table names prefix
	 */
	public void setUnicode(boolean isUnicode, int dbType, String prefix)
	{
		// The prefix is put before each table name in the SQL built here and passed to nativeSql,
		// and the database type chooses the timestamp expression written into asysCacheObject
		// rows.
		m_isUnicode = isUnicode;
		m_dbType = dbType;
		m_prefix = prefix;
	}
	
    /**
     * Handles every <code>asysTransact</code> packet with the <code>CMD_BATCHMIGRATE</code>
     * command.
     *
     * @param ts the <code>asysTransState</code> object associated with the
     * packet
     * @param p a <code>asysParmHashtable</code> object containing the
     * parameters sent from the sender in connection with the packet
     * @param lMngr a <code>asysListMngr</code> object to be used to access
     * list files
     */
	public void handleTrans(asysTransState ts, asysParmHashtable p, asysListMngr lMngr)
	{
		// A subcommand not listed here falls through without touching ts, so its state and result
		// stay as the caller left them.
		switch(p.m_subCmd)
		{
			case asysCmnd.NATIVE_BATCH_GETBATCHVOLUMES:
				handleGetBatchVolumes(ts);
				break;
			case asysCmnd.NATIVE_BATCH_GETCCLASSONGOING:
				handleGetCClassOngoing(ts, p);
				break;
			case asysCmnd.NATIVE_BATCH_GETARCHIVEDETAILS:
				handleGetArchiveDetails(ts);
				break;
			case asysCmnd.NATIVE_BATCH_GETDOMAINARCHIVES:
				handleGetDomainArchives(ts, p);
				break;
			case asysCmnd.NATIVE_BATCH_GETMIGRATIONITEMS:
				handleGetMigrationItems(ts, p, lMngr);
				break;
			case asysCmnd.NATIVE_BATCH_DELMIGRATIONITEMS:
				handleDelMigrationItems(ts, p);
				break;
			case asysCmnd.NATIVE_BATCH_UPDCHECKHINT:
				handleUpdCheckHint(ts, p);
				break;
			case asysCmnd.NATIVE_BATCH_RESERVEVOLSPACE:
				handleReserveVolSpace(ts, p);
				break;
			case asysCmnd.NATIVE_BATCH_UNRESERVEVOLSPACE:
				handleUnreserveVolSpace(ts, p);
				break;
			case asysCmnd.NATIVE_BATCH_ADDLOCATIONS:
				handleAddLocations(ts, p);
				break;
			case asysCmnd.NATIVE_BATCH_MIGSTAT:
				handleMigStat(ts, p);
				break;
		}
	}
	
	/** handles the CMD_BATCHMIGRATE_MIGSTAT subcommand */
    private void handleMigStat(asysTransState ts, asysParmHashtable p)
    {
        // With no connection from the main pool, state 1 and m_needPool ask for the transaction to
        // wait for that pool; nothing has been read or written yet, so running the handler again
        // repeats it from the start.
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        if (con == null)
        {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
            return;
        }

        StringBuffer err = new StringBuffer();
        String starttime = p.getValue("starttime");
        String endtime = p.getValue("endtime");
        String seid = p.getValue("seid");
        String eeid = p.getValue("eeid");
        String duration = p.getValue("duration");
        String serverid = p.getValue("serverid");
        String contentclassid = p.getValue("contentclassid");
        String copyarc = p.getValue("copyarc");
        String copycount = p.getValue("copycount");
        String deletearc = p.getValue("deletearc");
        String deletecount = p.getValue("deletecount");
        String endtype = p.getValue("endtype");
        String errmsg = p.getValue("error");

        // The row goes in as a single insert of the sender's strings; err collects the SQL error
        // text that the log line below reports.
        boolean ok = nativeSql.insertMigStat((Connection) con, starttime, endtime, seid, eeid, duration, serverid, contentclassid, copyarc, deletearc, copycount, deletecount, errmsg, endtype, m_isUnicode, m_prefix, err);
        // On failure the work is rolled back on every pool and the error only goes to the log; no
        // result code is set, and the request still ends with state 8.
        if( !ok )
        {
            ts.setAllPoolRollback();
            log.debug(0, "Error inserting into the asysMigStat table MigInfo :%1 SQLException (%2)", serverid + "::" + contentclassid, err.toString());
            ts.m_state = 8;
            return;
        }

        // commit to the database
        ts.m_state = 8;
        // m_dbPool is marked for commit through the transaction state, where the other writers in
        // this class call commit on their connections directly.
        ts.setPoolCommit(m_env.m_dbPool);
        return;
    }


	/** handles the CMD_BATCHMIGRATE_GETMIGRATIONITEMS subcommand */
	private void handleGetMigrationItems(asysTransState ts, asysParmHashtable p, asysListMngr lMngr)
	{
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        if( con == null )
        {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
            return;
        }
		
		// get parms
		String cclass = p.getValue("cclass");
		// checkhint and max must be numeric; a missing or non-numeric value throws
		// NumberFormatException out of this handler before anything is read.
		int checkHint = Integer.parseInt(p.getValue("checkhint"));
		String eid = p.getValue("eid");
		int max = Integer.parseInt(p.getValue("max"));
		// Only a case-insensitive YES turns on manual mode; null or any other value leaves it off.
		String manual = p.getValue("manual");
		boolean isManual = false;
		if (manual != null)
		{
			if(manual.equalsIgnoreCase("YES") )
			isManual = true;
		}
		StringBuffer err = new StringBuffer();
		nativeSqlResult sqlres = new nativeSqlResult();
		
		boolean ok = false;
		// The element id range starts at the requested eid and by default ends at "9", which is
		// the upper bound handed to getMigrationElements.
		String beginCond = eid;
		String endCond = "9";
		int totalRecs = 0;
		
		asysParmResult res = null;
		asysListSpool spool = null;
		asysParmHashtable pRet = null;
		if(isManual)
		{
			String beginLocal = beginCond;
			
			// Manual mode first reads the recorded migration status for the content class to get
			// stored begin and end bounds.
			ok = nativeSql.getMigStatus((Connection)con, cclass, sqlres, m_isUnicode, m_dbType, m_prefix, err);
			if (ok == false)
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6868;
				ts.m_resDefMsg = "Error getting migration status from "+m_prefix+"asysMigStatus table (%1) for content class %2.";
				ts.m_resIns1 = err.toString();
				ts.m_resIns2 = cclass;
				ts.m_state = 8;
				return;
			}
			ResultSet rs = sqlres.m_resSet;
			try
			{
				// If several status rows come back, the last one wins for both bounds; with no
				// rows beginLocal stays the requested eid and endCond stays "9".
				while (rs.next())
				{
					beginLocal = rs.getString(1).trim();
					endCond = rs.getString(2).trim();
				}
				rs.close();
				sqlres.m_statement.close();
			}
			catch (Exception e)
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6868;
				ts.m_resDefMsg = "Error getting migration status from "+m_prefix+"asysMigStatus table (%1) for content class %2.";
				ts.m_resIns1 = err.toString();
				ts.m_resIns2 = cclass;
				ts.setAllPoolRollback();
				ts.m_state = 8;
				return;
			}
			finally
			{
				if( rs != null )
				{
					try
					{
						rs.close();
					}
					catch(Exception e){}
				}
			}
			// The stored begin bound replaces the request's only when the caller passed eid "0",
			// while the stored end bound applies whenever a status row exists.
			if(beginCond.equals("0"))
			beginCond = beginLocal;
		}
		log.debug(1, "Getting migration items (%1 ~ %2)", beginCond, endCond );
		// Elements are selected between the two bounds for the class and check hint, limited by
		// max; sqlres receives the open result set and its statement.
		ok = nativeSql.getMigrationElements((Connection)con, beginCond, endCond, cclass, checkHint, max, sqlres, m_isUnicode, m_dbType, m_prefix, err);
		if (ok == false)
		{
			ts.m_resRcode = 3;
			ts.m_resReason = 6769;
			ts.m_resDefMsg = "Error getting migration elements from "+m_prefix+"asysContentElement table (%1) for content class %2.";
			ts.m_resIns1 = err.toString();
			ts.m_resIns2 = cclass;
			ts.m_state = 8;
			return;
		}
		
		if( res == null )
		{
			// Rows are not returned inline but spooled into a server list created through lMngr;
			// its listid and a rowsize of 200 are written into the request's own parameter table,
			// which then serves as the reply parameters.
			res = new asysParmResult();
			res.getColumnList().setValues( "ELEMENTID", "VOLID", "FILEKEY", "FSIZE", "CREATE", "ACCESS", "CTYPE", "CCLASS", "GDATA", "CHECKHINT", "WRITE", "RETENTION" );
			res.getColumnClass().setValues( "", "", "", "", "", "", "", "", "", "", "", "" );
			pRet = p;
			pRet.setValue("rowsize", "200");
			
			spool = lMngr.createList(200, "");
			// Spool memory is capped by the agent-wide m_memcache setting.
			spool.setMaxMemory( asysAgentData.m_memcache );
			pRet.setValue("listid", spool.m_listId);
			spool.setColInfo(res.getColumnList(), res.getColumnClass());
			ts.m_resParm = pRet;
		}
		ResultSet rs = sqlres.m_resSet;
		try
		{
			while (rs.next())
			{
				totalRecs++;
				asysParmVector row = new asysParmVector();
				beginCond = rs.getString(1).trim();
				// Columns 1 to 4 are trimmed, so a null in any of them throws and is handled by
				// the catch below as a read failure.
				row.setValues( "", "", rs.getString(1).trim(), rs.getString(2).trim(), rs.getString(3).trim(), rs.getString(4).trim() );
				Timestamp times = rs.getTimestamp(5);
				// Timestamps are sent as whole seconds since the epoch, the milliseconds dropped:
				// 90,061,500 ms becomes "90061". A null timestamp throws and reaches the catch
				// below.
				int di = (int) (times.getTime() / 1000);
				row.add(Integer.toString(di));
				
				times = rs.getTimestamp(6);
				di = (int) (times.getTime() / 1000);
				row.add(Integer.toString(di));
				row.setValues( rs.getString(7), rs.getString(8).trim() );
				// Column 9 is the only text column that may be null; it is sent as an empty
				// string.
				String gData = rs.getString(9);
				if (gData == null)
					gData = "";
				else
					gData = gData.trim();
				
				row.setValues( gData, rs.getString(10).trim() );
				
				times = rs.getTimestamp(11);
				di = (int) (times.getTime() / 1000);
				row.add(Integer.toString(di));
				
				// Retention below -1 is sent as 0, while -1 itself passes through;
				// handleDelMigrationItems treats -1 as kept forever.
				int tmp = rs.getInt(12);
				if(tmp < -1)
					tmp = 0;
				row.add(Integer.toString(tmp));
				
				// Column 13 is appended as the checksum, or as an empty string when null or empty.
				String checksum = rs.getString(13);
				
				if(checksum != null && !checksum.equals(""))
					row.add(checksum);
				else
					row.add("");
				// On a spool failure the list is closed and the result set and statement released
				// before error 6723 is returned; no rollback is requested because nothing has been
				// written.
				if (spool.addRow(row) == false)
				{
					ts.m_resRcode = 3;
					ts.m_resReason = 6723;
					ts.m_resDefMsg = "An error occurred spooling search results to a server file (%1).";
					ts.m_resIns1 = spool.m_lastError;
					ts.m_state = 8;
					spool.setLastRow();
					lMngr.closeList(spool.m_listId);
					rs.close();
					sqlres.m_statement.close();
					return;
				}
				// The count is checked after the row is stored, so max 5 stops after the fifth
				// row, and a max of 0 or less still returns one row when any exists.
				if( totalRecs >= max )
					break;
			}
			rs.close();
			sqlres.m_statement.close();
		}
		catch (Exception e)
		{
			// Any read failure, including a null caught by the reads above, rolls back, closes the
			// partly filled list and reports the exception message.
			ts.m_resRcode = 3;
			ts.m_resReason = 6769;
			ts.m_resDefMsg = "Error getting migration elements from "+m_prefix+"asysContentElement table (%1) for content class %2.";
			ts.m_resIns1 = e.getMessage();
			ts.m_resIns2 = cclass;
			ts.setAllPoolRollback();
			if (spool != null)
			{
				spool.setLastRow();
				lMngr.closeList(spool.m_listId);
			}
			ts.m_state = 8;
			return;
		}
		finally
		{
			// Closing again in finally also covers the early returns; a second close of an already
			// closed result set is swallowed.
			if( rs != null )
			{
				try
				{
					rs.close();
				}
				catch(Exception e){}
			}
		}
		
		// totalrecs tells the caller how many rows the list holds; setLastRow is called here as on
		// every error path, so the list is ended in both cases.
		pRet.setValue("totalrecs", Integer.toString(totalRecs));
		ts.m_resData = res;
		spool.setLastRow();
		
		ts.m_state = 8;
	}
	
	/** handles the CMD_BATCHMIGRATE_DELETEMIGRATEDITEMS subcommand */
	private void handleDelMigrationItems(asysTransState ts, asysParmHashtable p)
	{
		// Deletions go through the main pool and volume space is given back through the content
		// pool, so connections from both must be in hand before any work starts.
		Object con = ts.m_db.getCon(m_env.m_dbPool);
        if( con == null )
        {
            ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
            return;
        }
		Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
        if( ccon == null )
        {
            ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool_Content;
            return;
        }
		StringBuffer err = new StringBuffer();
		
		// Element deletes are only queued on this batch; they run after every row has passed its
		// retention check and every volume's space has been recovered.
		nativeSqlBatch batch =nativeSqlBatch.callDeleteContentElement((Connection) con, m_dbType, m_prefix,err);
		if( batch ==null)
		{
			ts.m_resRcode = 3;
			ts.m_resReason = 6770;
			ts.m_resDefMsg = "Unknown databae error attempting to update the asysContentElement table (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
			return;
		}
		
		// Each input row holds the element id, volume id, size in column 3, write time and
		// retention in seconds in columns 4 and 5, and in column 6 the file key read later; this
		// same list object becomes the reply.
		asysParmList l = (asysParmList)ts.m_trans.m_data;
		Hashtable volSpace = new Hashtable();
		Hashtable blockSize = new Hashtable();
		Hashtable autoWritable = new Hashtable();
		Hashtable usageAlgorithm = new Hashtable();
		
		for( int i=0; i<l.count(); i++ )
		{
			asysParmVector row = (asysParmVector)l.get(i);
			String eid = row.get(0);
			String volid = row.get(1);
			String fsize = row.get(3);
			String writestr = row.get(4);
			String retentionstr = row.get(5);
			String accessstr = row.get(6);
			long lfsize = Long.parseLong(fsize);
			int writetime = Integer.parseInt(writestr);
			int retentiontime = Integer.parseInt(retentionstr);
			
			// Expiry is write time plus retention, in milliseconds: write 1,000 s and retention
			// 86,400 s give 87,400,000 ms, and the element may go only once the current time has
			// reached that.
			long expiredtime = writetime * 1000L + retentiontime * 1000L;
			long currenttime = asysAgentData.getCurrentTimeMillis();

			// a retention of -1 means the element is kept forever
			if( retentiontime == -1 )
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6866;
				ts.m_resDefMsg = "The retention period was not overdue (%1).";
				ts.m_resIns1 = eid + ", forever";
				ts.m_state = 8;
				return;
			}

			// A single row that has not yet expired rejects the whole request, as a -1 retention
			// does; the batch has not been executed, so nothing is deleted.
			if( currenttime < expiredtime )
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6866;
				ts.m_resDefMsg = "The retention period was not overdue (%1).";
				// The reported expiry is formatted with the environment's id formatter.
				String dateStr = m_env.m_idFormatter.format(new java.util.Date(expiredtime));
				ts.m_resIns1 = eid + "," + dateStr;
				ts.m_state = 8;
				return;
			}

			// Block size, auto-writable flag and usage algorithm come from the volume's archive
			// and are kept per volume, the last row for a volume setting them.
			String archiveId = m_env.m_archives.getVolumeArchive(con, volid, err);
			asysArchive.ArchiveClass ac = m_env.m_archives.getArchive(con, archiveId, err);
			int blocksize = ac.m_blockSize;
			autoWritable.put(volid, new Integer(ac.m_autoWritable));
			blockSize.put(volid, new Integer(blocksize));
			usageAlgorithm.put(volid, new Integer(ac.m_UsageAlgorithm));
			
			// getSystemSize turns the file size into the space it takes on the volume for that
			// block size; this is the amount recovered later.
			long systemSize = m_env.m_volumes.getSystemSize(lfsize, blocksize);
			
			boolean ret = batch.deleteCallContentElement(eid,volid,m_isUnicode, err);
			if( !ret )
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6770;
				ts.m_resDefMsg = "Unknown databae error attempting to update the asysContentElement table (%1).";
				ts.m_resIns1 = err.toString();
				ts.m_state = 8;
				try
				{
					batch.close();
				}
				catch(Exception xe)
				{
				}
				return;
			}
			// Recovered space is summed per volume: two rows on one volume with system sizes 4,096
			// and 8,192 give 12,288 for that volume.
			Long spc = (Long) volSpace.get(volid);
			if( spc == null )
			{
				spc = new Long(systemSize);
				volSpace.put(volid, spc);
			}
			else
			{
				Long newspc = new Long(spc.longValue() + systemSize);
				volSpace.put(volid, newspc);
			}
		}

		ts.m_resData = l;
		
		// Volumes are updated in the order returned by sortHashtable rather than in hash order.
		Vector volList = m_env.sortHashtable(volSpace);

		for( int i=0; i<volList.size(); i++ )
		{
			String volid = (String) volList.elementAt(i);
			Long spc = (Long) volSpace.get(volid);
			long size = spc.longValue();
			Integer blocks = (Integer) blockSize.get(volid);
			Integer autow = (Integer) autoWritable.get(volid);
			Integer usage = (Integer) usageAlgorithm.get(volid);
			// recoverSpace returns 2 on failure, which rolls back; any other value moves on to the
			// next volume.
			int ret = m_env.m_volumes.recoverSpace(ccon, volid, usage, size, blocks, autow, m_env.m_kernal.m_shell.m_farmEnabled, m_isUnicode, err);
			if( ret == 2 )
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6711;
				ts.m_resDefMsg = "Error updating volume %1 status record. (%2).";
				ts.m_resIns1 = volid;
				ts.m_resIns2 = err.toString();
				ts.m_state = 8;
				try
				{
					batch.close();
				}
				catch(Exception xe)
				{
				}
				ts.setAllPoolRollback();
				return;
			}
		}
		// The queued deletes run only now, after space recovery has succeeded for every volume.
		boolean ok = batch.execute(err);
		if(!ok)
		{
			ts.m_resRcode = 3;
			ts.m_resReason = 6770;
			ts.m_resDefMsg = "Unknown databae error attempting to update the asysContentElement table (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
			try
			{
				batch.close();
			}
			catch(Exception xe)
			{
			}
			ts.setAllPoolRollback();
			return;
		}
		try
		{
			java.sql.Connection tcon = (Connection) con;
			java.sql.Connection tccon = (Connection) ccon;
			// Both connections are committed explicitly before the file-key checks below, so the
			// deletions and space changes stand whatever those checks report.
			tcon.commit();
			tccon.commit();
		}
		catch (SQLException se)
		{
			ts.m_resRcode = 3;
			ts.m_resReason = 6410;
			ts.m_resDefMsg = "An error occurred committing database data to a connection in pool %1.  JDBC Return (%2).";
			ts.m_resIns1 = "MIGRATION(DEL)";
			ts.m_resIns2 = se.getMessage();
			ts.m_state = 8;
			return;
		}
		// This pass writes a verdict into column 7 of each returned row: "DONTDELETE" when the
		// stored file is still in use elsewhere, an empty string when the caller may remove it.
		for( int i=0; i<l.count(); i++ )
		{
			asysParmVector row = (asysParmVector)l.get(i);
			String eid = row.get(0);
			String volid = row.get(1);
			String fsize = row.get(3);
			String filekey = row.get(6);
			// check for duplicate filekey
            int comma = filekey.indexOf(","); 
            if (comma >= 0)
            {
                filekey = filekey.substring(0, comma);//trim ",key1,key2" off the filekey
                // A positive container count for this element on this volume keeps the file; -1
                // reports an error.
                int cnt = nativeSql.getContainerCount((Connection) con, eid, volid, m_dbType, m_prefix,err);
                if (cnt == -1)
                {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6770;
                    ts.m_resDefMsg = "Unknown databae error attempting to update the asysContentElement table (%1).";
                    ts.m_resIns1 = err.toString();
                    ts.m_state = 8;
                    try { batch.close(); } catch(Exception xe) {}
                    return;
                }
                else if (cnt > 0)
                {
                    row.replace(7, "DONTDELETE");
                    continue;
                }
                // now see if filekey is used by bundled objects or contentunique id with datetime
                String strYear = "";
                String strMonth = "";
                String strDate = "";
                String strHour = "";
                String strBtwStart= "";
                String strBtwEnd = "";
                int iHour = 0;

                // The element id is cut into four-, two-, two- and two-character fields named
                // year, month, day and hour; a non-empty id shorter than ten characters throws.
                if((eid != null) && (!eid.equals("")))
                {
                    strYear = eid.substring(0,4);
                    strMonth = eid.substring(4,6);
                    strDate = eid.substring(6,8);
                    strHour = eid.substring(8,10);
                    strBtwStart= "";
                    strBtwEnd = "";

                }
                // The search window runs from one hour before the element's hour to two hours
                // after, crossing the day boundary where needed: hour 00 gives previous day 23 to
                // same day 02, 22 gives 21 to next day 00, and 23 gives 22 to next day 01.
                if(strHour.equals("00"))
                {
	            	strBtwStart= nativeCmdUsrElement.getPrevDate(strYear, strMonth, strDate)+"23";
	            	strBtwEnd = strYear + strMonth + strDate + "02";
	            }
                else if(strHour.equals("22"))
                {
	            	strBtwStart= strYear + strMonth + strDate + "21";
	            	strBtwEnd = nativeCmdUsrElement.getNextDate(strYear, strMonth, strDate)+"00";
	            }
                else if(strHour.equals("23"))
                {
	            	strBtwStart= strYear + strMonth + strDate + "22";
	            	strBtwEnd = nativeCmdUsrElement.getNextDate(strYear, strMonth, strDate)+"01";
	            }
                else if( (strHour!=null) && (!strHour.equals("")))
                {
	            	// For other hours the window is hour-1 to hour+2; hour 05 gives 04 to 07.
	            	iHour = Integer.parseInt(strHour);
	            	strBtwStart= strYear + strMonth + strDate + ( (iHour < 10) ? "0" : "") + Integer.toString(iHour-1);
	            	strBtwEnd = strYear + strMonth + strDate + ( (iHour+2 < 10) ? "0" : "") + Integer.toString(iHour+2);
	            }

                // Counts bundled objects whose key starts with the base file key inside the
                // window; any match keeps the file.
                cnt = nativeSql.getBundledCnt((Connection) con, filekey+"%", strBtwStart, strBtwEnd, m_dbType, m_prefix, err);
                if (cnt <0 )
                {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6770;
                    ts.m_resDefMsg = "Unknown databae error attempting to update the asysContentElement table (%1).";
                    ts.m_resIns1 = err.toString();
                    ts.m_state = 8;
                    try { batch.close(); } catch(Exception xe) {}
                    return;
                }
                else if (cnt > 0)
                {
                    row.replace(7, "DONTDELETE");
                    continue;
                }
            }
            // Reached for plain keys and for comma keys that no container or bundle still uses.
            row.replace(7, "");
		}
		ts.m_state = 8;
	}
	
	/** handles the CMD_BATCHMIGRATE_UPDATECHECKHINT subcommand */
	private void handleUpdCheckHint(asysTransState ts, asysParmHashtable p)
	{
		// Each row holds an element id and its new check hint; all updates go into one batch that
		// is executed and committed on the main connection only after every row has been queued.
		Object con = ts.m_db.getCon(m_env.m_dbPool);
        if( con == null )
        {
            ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
            return;
        }
		
		StringBuffer err = new StringBuffer();
		
		nativeSqlBatch batch = nativeSqlBatch.callUpdateContentStatus( (java.sql.Connection) con, m_dbType, m_prefix, err );
		if( batch ==null)
		{
			ts.m_resRcode = 3;
			ts.m_resReason = 6770;
			ts.m_resDefMsg = "Unknown databae error attempting to update the asysContentElement table (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
			return;
		}
		
		asysParmList l = (asysParmList)ts.m_trans.m_data;
		for( int i=0; i<l.count(); i++ )
		{
			asysParmVector row = (asysParmVector)l.get(i);
			String eid = row.get(0);
			String checkhint = row.get(1);
			
			boolean ret = batch.updateCallContentStatus( eid, Integer.parseInt(checkhint), m_isUnicode, err );
			if( ret == false )
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6770;
				ts.m_resDefMsg = "Unknown databae error attempting to update the asysContentElement table (%1).";
				ts.m_resIns1 = err.toString();
				ts.m_state = 8;
				try
				{
					batch.close();
				}
				catch(Exception xe)
				{
				}
				return;
			}
		}
		
		// A failed execute rolls back every pool; a failed commit below reports reason 6410
		// without a rollback.
		boolean ok = batch.execute(err);
		if( ok == false )
		{
			ts.m_resRcode = 3;
			ts.m_resReason = 6770;
			ts.m_resDefMsg = "Unknown databae error attempting to update the asysContentElement table (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
			try
			{
				batch.close();
			}
			catch(Exception xe)
			{
			}
			ts.setAllPoolRollback();
			return;
		}
		try
		{
			java.sql.Connection tcon = (Connection) con;
			tcon.commit();
		}
		catch (SQLException se)
		{
			ts.m_resRcode = 3;
			ts.m_resReason = 6410;
			ts.m_resDefMsg = "An error occurred committing database data to a connection in pool %1.  JDBC Return (%2).";
			ts.m_resIns1 = "MIGRATION(DEL)";
			ts.m_resIns2 = se.getMessage();
			ts.m_state = 8;
			return;
		}
		ts.m_state = 8;
	}

	/** handles the CMD_BATCHMIGRATE_RESERVEVOLESPACE subcommand */
	private void handleReserveVolSpace(asysTransState ts, asysParmHashtable p)
	{
		// The content connection is not checked here; an archive lookup that returns null with an
		// empty err is taken as a missing connection and answered with state 1.
		StringBuffer err = new StringBuffer();
		String archiveId = p.getValue("archiveid");
		Object con = ts.m_db.getCon(m_env.m_dbPool_Content);

		asysArchive.ArchiveClass a = m_env.m_archives.getArchive(con, archiveId, err);
		if( a != null )
		{
			Vector vols = m_env.m_archives.getArchiveVolumes(con, a.m_ArchiveId, err);
			if( vols != null )
			{
				String groupId = p.getValue("groupid");
				String idx = p.getValue("idx");
				String vals = Integer.toString(a.m_blockSize) + "::" + Integer.toString(a.m_autoWritable);
				// The archive's block size and auto-writable flag are stored as
				// "blockSize::autoWritable" under "idx:groupid", for example "4096::1" under
				// "3:G1", so later unreserve and add-location requests for that group can find
				// them.
				m_groupInfos.put( idx + ":" + groupId, vals );
				
				asysParmList l = (asysParmList)ts.m_data;
				asysParmList lout = new asysParmList();
				int totalSize = 0;
				
				StringBuffer sb = new StringBuffer();
				// Filters with a usage other than 3 are joined into one string of module&::&parms
				// entries separated by commas; this string travels with every reserved row.
				for (int k=0; k< a.m_filters.size(); k++)
				{
					asysArchive.ArchiveFilterClass afc = (asysArchive.ArchiveFilterClass)  a.m_filters.get(k);
					if (afc.m_Usage != 3)
					{
						StringBuffer filterErr = new StringBuffer();
						String module = m_env.m_filters.getFilterModule(con, afc.m_FilterId ,"", 1, filterErr);
						// A filter whose lookup fails with error text is left out; only an empty
						// module with no error text stops the handler to wait for the pool.
						if (module != null && module.length() > 0 && filterErr.length() <1)
						{
							sb.append(module);
							sb.append("&::&");
							sb.append(afc.m_Parms);
							if(k< a.m_filters.size()-1)
								sb.append(",");
						}
						else
						{
							if (filterErr.length() == 0)
							{
								// no connection available, wait for the pool
								ts.m_state = 1;
								ts.m_db.m_needPool = m_env.m_dbPool_Content;
								return;
							}
						}
					}
				}

				String filterInfo="";
				if(sb.length()>0)
					filterInfo = sb.toString();

				// Each input row gives an id in column 0, a size in column 1 and an optional
				// checksum in column 2; one volume is reserved per row from the archive's volumes
				// using its usage algorithm.
				for( int i=0; i<l.count(); i++ )
				{
					asysParmVector row = (asysParmVector)l.get(i);
					long size = Long.parseLong(row.get(1));
					totalSize += (int) size;
					String vol = m_env.m_volumes.reserveSpace( con, vols, a.m_UsageAlgorithm, size, a.m_blockSize, m_env.m_kernal.m_shell.m_farmEnabled, err );
					// An empty volume id ends the loop with lout shorter than l, which the code
					// below uses to release the reservations already made.
					if( vol.equals("") )
					{
						if (err.length() == 0)
						{
							// no connection available, wait for the pool
							ts.m_state = 1;
							ts.m_db.m_needPool = m_env.m_dbPool_Content;
						}
						else
						{
							ts.m_resRcode = 3;
							ts.m_resReason = 6704;
							ts.m_resDefMsg = "Error accessing the volume definition tables (%1).";
							ts.m_resIns1 = err.toString()+" - "+a.m_ArchiveId;
							ts.m_state = 8;
						}
						break;
					}
					asysParmVector rowout = new asysParmVector();
					rowout.add(row.get(0));
					rowout.add(row.get(1));
					rowout.add(vol);
					if (!filterInfo.equals(""))
						rowout.add(filterInfo);
					else
						rowout.add("");

					String checksum = row.get(2);

					if(checksum != null && checksum.length()>0)
						rowout.add(checksum);
					else
						rowout.add("");
					lout.add(rowout);
				}
				// The cache reservation and the reply are reached only when every row got a
				// volume.
				if( l.count() == lout.count() )
				{
					String cacheId = p.getValue("cacheid");
					if( cacheId != null && cacheId.length() > 0 )
					{
						boolean undo = false;
						// The cache is reserved for the summed sizes; an empty id means no
						// connection or an error, "$$SKIP$$" means the cache is full, and each of
						// these undoes the volume reservations.
						String aId = m_env.m_caches.reserveSpace(con, cacheId, totalSize, m_isUnicode, err);
						if( aId.length() == 0 )
						{
							if (err.length() == 0)
							{
								// no connection available, wait for the pool
								ts.m_state = 1;
								ts.m_db.m_needPool = m_env.m_dbPool_Content;
								undo = true;
							}
							else
							{
								ts.m_resRcode = 3;
								ts.m_resReason = 6705;
								ts.m_resDefMsg = "Error accessing the cache definition tables (%1).";
								ts.m_resIns1 = err.toString();
								ts.m_state = 8;
								undo = true;
							}
						}
						else
						{
							if (aId.equals("$$SKIP$$") )
							{
								ts.m_resRcode = 3;
								ts.m_resReason = 6771;
								ts.m_resDefMsg = "The cache being used during content migration is full.";
								ts.m_state = 8;
								undo = true;
							}
							else
								undo = false;
						}

						if(undo)
						{
							// Each volume reservation is released by the requested size and the
							// archive's block size; the group entry stays in m_groupInfos.
							for( int i=0; i<lout.count(); i++ )
							{
								asysParmVector row = (asysParmVector)lout.get(i);
								m_env.m_volumes.cancelSpaceChange(row.get(2), Long.parseLong(row.get(1)), a.m_blockSize);
							}
							return;
						}
					}
					// ts.m_descr carries the agent's checksum setting back with the reserved rows,
					// each holding id, size, volume, filter string and checksum.
					ts.m_descr=Integer.toString(asysAgentData.m_checkSum);
					ts.m_resData = lout;
					ts.m_state = 8;
					return;
				}
				// Reached when a volume reservation failed partway: rows already reserved are
				// released so no space stays held.
				for( int i=0; i<lout.count(); i++ )
				{
					asysParmVector row = (asysParmVector)lout.get(i);
					m_env.m_volumes.cancelSpaceChange(row.get(2), Long.parseLong(row.get(1)), a.m_blockSize);
				}
			}
			else
			{
				// As in the other handlers, an empty err after a null result is taken as a missing
				// connection rather than a failure.
				if (err.length() == 0)
				{
					// no connection available, wait for the pool
					ts.m_state = 1;
					ts.m_db.m_needPool = m_env.m_dbPool_Content;
				}
				else
				{
					ts.m_resRcode = 3;
					ts.m_resReason = 6703;
					ts.m_resDefMsg = "Error accessing the archive definition tables (%1).";
					ts.m_resIns1 = err.toString();
					ts.m_state = 8;
				}
			}
		}
		else
		{
			if (err.length() == 0)
			{
				// no connection available, wait for the pool
				ts.m_state = 1;
				ts.m_db.m_needPool = m_env.m_dbPool_Content;
			}
			else
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6703;
				ts.m_resDefMsg = "Error accessing the archive definition tables (%1).";
				ts.m_resIns1 = err.toString();
				ts.m_state = 8;
			}
		}
	}
	
	/** handles the CMD_BATCHMIGRATE_UNRESERVEVOLSPACE subcommand */
	private void handleUnreserveVolSpace(asysTransState ts, asysParmHashtable p)
	{
		asysParmList l = (asysParmList) ts.m_data;
		int totalSize = 0;
		// The group entry written by handleReserveVolSpace supplies the block size; it is read but
		// left in place.
		String vals = (String) m_groupInfos.get(p.getValue("idx") + ":" + p.getValue("groupid"));
		if( vals == null || vals.length() < 1 )
		{
			ts.m_resRcode = 3;
			ts.m_resReason = 6865;
			ts.m_resDefMsg = "Invalid groupid to update volume information (%1).";
			ts.m_resIns1 = "groupid #" + p.getValue("groupid");
			ts.m_state = 8;
			return;
		}
		String[] arrVal = vals.split("::"); // [0]:block size, [1]:auto writable
		for( int i=0; i<l.count(); i++ )
		{
			asysParmVector row = (asysParmVector) l.get(i);
			long fsize = Long.parseLong(row.get(2));
			// Each row's size in column 2 is converted to system size for the group's block size
			// before its reservation on the column-1 volume is released.
			long systemSize = m_env.m_volumes.getSystemSize(fsize, Integer.parseInt(arrVal[0]));
			// Raw sizes are summed for the cache release below.
			totalSize += (int) fsize;
			m_env.m_volumes.cancelSpaceChange(row.get(1), systemSize, Integer.parseInt(arrVal[0]));
		}
		String cacheId = p.getValue("cacheid");
		if( cacheId != null && cacheId.length() > 0 )
		{
			// The cache is released only when the request names one.
			m_env.m_caches.cancelSpaceChange(cacheId, totalSize);
		}
		ts.m_state = 8;
	}

	/** handles the CMD_BATCHMIGRATE_ADDLOCATIONS subcommand */
	private void handleAddLocations(asysTransState ts, asysParmHashtable p)
	{
		// Element rows for migrated files are inserted on the main connection while volume space
		// is committed on the content connection, so both must be available first.
		Object con = ts.m_db.getCon(m_env.m_dbPool);
        if( con == null )
        {
            ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
            return;
        }
		Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
        if( ccon == null )
        {
            ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool_Content;
            return;
        }
		StringBuffer err = new StringBuffer();
		nativeSqlBatch ps = nativeSqlBatch.callInsertContentElementEx((Connection) con, m_dbType, m_prefix,err);
		if (ps != null)
		{
			asysParmList l = (asysParmList) ts.m_data;
			long totalSize = 0;
			long totalSizeAfter = 0;
			boolean isExistAfter = false;
			// The group entry is removed as soon as it is read, so a second add-locations for the
			// same idx and groupid fails with reason 6865; the pool-wait returns above come before
			// removal, so a retry still finds it.
			String vals = (String) m_groupInfos.get(p.getValue("idx") + ":" + p.getValue("groupid"));
			if( vals == null || vals.length() < 1 )
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6865;
				ts.m_resDefMsg = "Invalid groupid to update volume information (%1).";
				ts.m_resIns1 = "groupid #" + p.getValue("groupid");
				ts.m_state = 8;
				return;
			}
			m_groupInfos.remove( p.getValue("idx") + ":" + p.getValue("groupid") );
			String[] arrVal = vals.split("::"); // [0]:block size, [1]:auto writable
			String descr = p.getValue("descr");
			int retention = 0;
			// The default retention is the first "::" field of descr; a missing or non-numeric
			// value leaves 0.
			if (descr!= null && descr.length() > 0)
			{
				String[] tmp = descr.split("::");
				try
				{
					retention = Integer.parseInt(tmp[0]);// set default retention for MIGRATION
				}
				catch(Exception e){ }
			}
			long current = asysAgentData.getCurrentTimeMillis();
			
			Vector delTmpFiles = new Vector();
        	Hashtable arc_chksum_files = new Hashtable();
        	
       	   	// Rows are handled in the order returned by sortAsysParmList, while the cache object
       	   	// rows later follow the original list order.
       	   	Vector sortedList = m_env.sortAsysParmList(l);

			for( int i=0; i<sortedList.size(); i++ )
			{
				asysParmVector row = (asysParmVector) sortedList.elementAt(i);
				String vol = row.get(1);
				long fsize = Long.parseLong(row.get(3));
				long fsizeAfter = 0;
				try
				{
					// Column 11, when present, is the size after storing and replaces the size
					// only when it is 0 or more and different: size 1,000 with 800 after stores
					// 800, while 1,000 or -1 after keeps 1,000. A non-numeric value counts as
					// absent.
					if( row.count() > 11 ) 
					{
						fsizeAfter = Long.parseLong(row.get(11)); 
						if ( fsizeAfter > -1 && fsizeAfter != fsize)
						{
							isExistAfter = true;
						}
						else
						{
							isExistAfter = false;
						}
						
					}
				}
				catch(Exception e)
				{
					isExistAfter = false;
				}
				String volumeId = vol;
				String fileKey = row.get(2);
				String tmpFileKey = "";

	            // Each row's volume leads to its archive and that archive's server, whose address
	            // and port are where a duplicate file's delete notice is sent.
	            String archiveInfo = m_env.m_archives.getVolumeArchive(con, volumeId, err);
	            asysArchive.ArchiveClass ac = m_env.m_archives.getArchive(con, archiveInfo, err);
	            asysEngines.Server svr = m_env.m_shEngineDefs.getServer( ac.m_ServerId );
	            String machInfo = svr.m_RealAddress+":"+Integer.toString(svr.m_Port);
	            
            	String checksumVal = ""; 
                checksumVal = row.get(10);
                    
                // A checksum of "0" is treated as no checksum.
                if (checksumVal.equals("0"))
                    checksumVal = ""; 

                boolean isChksumDone = false;                   

				// Deduplication runs only when the agent's checksum setting equals 1940 and the
				// row has a checksum; matches are keyed by archive and checksum.
				if (asysAgentData.m_checkSum == 1940 && checksumVal.length() > 0)
				{
		             
		            if (!arc_chksum_files.containsKey(archiveInfo+"::"+checksumVal))
		            {
	        	        // The first row for an archive and checksum is looked up in the database;
	        	        // on a match the element is pointed at the stored volume and file key, and
	        	        // the key just written is queued for deletion as
	        	        // "newKey@CHKSUM@storedKey".
	        	        String[] chksumInfo =  nativeSql.getChksum( (Connection) con, archiveInfo, checksumVal , m_dbType, m_prefix,err);
	        	                  
		                if (chksumInfo != null) 
	                    {
	                        tmpFileKey = fileKey;
	                        volumeId = chksumInfo[0];
	                        fileKey = chksumInfo[1];
	                        tmpFileKey += "@CHKSUM@"+fileKey;
	                        // The space reserved for this row is released on the stored copy's
	                        // volume, with block size 1.
	                        m_env.m_volumes.cancelSpaceChange(volumeId, fsize, 1);
	                        String[] delTmpFileInfo = new String[3];
	                        delTmpFileInfo[0] = tmpFileKey;
	                        delTmpFileInfo[1] = archiveInfo;
	                        delTmpFileInfo[2] = machInfo;
	                        delTmpFiles.addElement(delTmpFileInfo);
	                        isChksumDone = true;
	                    }
		            }
		            else
		            { 
		            	// Later rows with the same archive and checksum reuse the location
		            	// remembered in the map without a database lookup.
		            	tmpFileKey = fileKey;
	                    String tmpVal = (String) arc_chksum_files.get(archiveInfo+"::"+checksumVal);
	                    String[] chksumInfo =  tmpVal.split("::");
	                    volumeId = chksumInfo[0];
                        fileKey = chksumInfo[1];
                        tmpFileKey += "@CHKSUM@"+fileKey;
                        m_env.m_volumes.cancelSpaceChange(volumeId, fsize, 1);
                        String[] delTmpFileInfo = new String[3];
                        delTmpFileInfo[0] = tmpFileKey;
                        delTmpFileInfo[1] = archiveInfo;
                        delTmpFileInfo[2] = machInfo;
                        delTmpFiles.addElement(delTmpFileInfo);
                        isChksumDone = true;		            	
		            }
		            // The map is updated even when no stored copy was found, so the first row's
		            // own volume and key become the target for later duplicates in this request.
		            arc_chksum_files.put(archiveInfo+"::"+checksumVal, volumeId+"::"+fileKey);
				}
				// commitSpaceChange must return 0; anything else closes the batch and rolls back.
				int spaceChange = 0;

				if(isExistAfter)
	            {
					totalSizeAfter += fsizeAfter;
					totalSize += fsize;
					// Times in columns 4 and 5 are seconds and are passed as milliseconds; the
					// current time and the default retention go with each row.
					boolean ok = ps.insertCallContentElementEx(
							row.get(0), volumeId, fileKey, fsizeAfter, 
							Integer.parseInt(row.get(4))*1000L, 
							Integer.parseInt(row.get(5))*1000L, 
							Integer.parseInt(row.get(6)), 
							row.get(7), row.get(8), Integer.parseInt(row.get(9)), 
							current, retention, checksumVal, m_isUnicode, err);
					if( !ok )
					{
						try
						{
							ps.close();
						}
						catch(Exception xe)
						{
						}
						ts.m_resRcode = 3;
						ts.m_resReason = 6770;
						ts.m_resDefMsg = "Unknown databae error attempting to update the asysContentElement table (%1).";
						ts.m_resIns1 = err.toString();
						ts.m_state = 8;
						return;
					}
					// Space is committed on the row's original volume, with the size after storing
					// passed alongside the size.
					spaceChange = m_env.m_volumes.commitSpaceChange(ccon, vol, ac.m_UsageAlgorithm, fsize, fsizeAfter, Integer.parseInt(arrVal[0]), m_env.m_kernal.m_shell.m_farmEnabled, m_isUnicode, err);				}
				else
				{
					totalSize += fsize;
					boolean ok = ps.insertCallContentElementEx(
							row.get(0), volumeId, fileKey, fsize, 
							Integer.parseInt(row.get(4))*1000L, 
							Integer.parseInt(row.get(5))*1000L, 
							Integer.parseInt(row.get(6)), 
							row.get(7), row.get(8), Integer.parseInt(row.get(9)), 
							current, retention, checksumVal, m_isUnicode, err);
					if( !ok )
					{
						try
						{
							ps.close();
						}
						catch(Exception xe)
						{
						}
						ts.m_resRcode = 3;
						ts.m_resReason = 6770;
						ts.m_resDefMsg = "Unknown databae error attempting to update the asysContentElement table (%1).";
						ts.m_resIns1 = err.toString();
						ts.m_state = 8;
						return;
					}
					// -1 in place of the size after storing tells commitSpaceChange that only the
					// original size applies.
					spaceChange = m_env.m_volumes.commitSpaceChange(ccon, vol, ac.m_UsageAlgorithm, fsize, -1, Integer.parseInt(arrVal[0]), m_env.m_kernal.m_shell.m_farmEnabled, m_isUnicode, err);
				}
				if( spaceChange != 0 )
				{
					try
					{
						ps.close();
					}
					catch(Exception xe)
                    {
                    }
					ts.m_resRcode = 3;
					ts.m_resReason = 6711;
					ts.m_resDefMsg = "Error updating volume %1 status record. (%2).";
					ts.m_resIns1 = vol;
					ts.m_resIns2 = err.toString();
					ts.m_state = 8;
					ts.setAllPoolRollback();
					return;
				}
			}
			// Inserts run only after every row's space commit succeeded.
			boolean ok = ps.execute( err );
			if( ok == false )
			{
				try
				{
					ps.close();
				}
				catch(Exception xe)
                {
                }
				ts.m_resRcode = 3;
				ts.m_resReason = 6770;
				ts.m_resDefMsg = "Unknown databae error attempting to update the asysContentElement table (%1).";
				ts.m_resIns1 = err.toString();
				ts.m_state = 8;
				ts.setAllPoolRollback();
				return;
			}
			try
			{
				java.sql.Connection tcon = (Connection) con;
				java.sql.Connection tccon = (Connection) ccon;
				// Both connections are committed before the delete notices go out, so a duplicate
				// file is removed only after the element rows pointing at the stored copy exist.
				tcon.commit();
				tccon.commit();
			}
			catch (SQLException se)
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6410;
				ts.m_resDefMsg = "An error occurred committing database data to a connection in pool %1.  JDBC Return (%2).";
				ts.m_resIns1 = "MIGRATION";
				ts.m_resIns2 = se.getMessage();
				ts.m_state = 8;
				return;
			}
			if(( asysAgentData.m_checkSum == 1940) && (delTmpFiles.size() >0))
			{ 
				for( int i=0; i< delTmpFiles.size(); i++)
				{
					String[] delTmpFileInfo = (String[]) delTmpFiles.get(i);
					// Each queued duplicate gets a DATA_DELETEFILE transaction with subcommand 1,
					// sent to its archive at the server address found above.
					asysTransact notify = m_env.m_kernal.m_shell.newTransact(asysCmnd.DATA_DELETEFILE, 1);
					asysParmFile pf = new asysParmFile();
					pf.m_key = delTmpFileInfo[0];
					pf.m_subCmd = 1;
					notify.m_data = pf;
					m_env.m_kernal.m_shell.send( notify, delTmpFileInfo[1], delTmpFileInfo[2] );
				}
			}
			
			String cacheId = p.getValue("cacheid");
			if( cacheId != null && cacheId.length() > 0 )
			{
				// Cache accounting and cache object rows are written after the explicit commit and
				// are left to the pool commits marked at the end.
				int ret = m_env.m_caches.commitSpaceChange(ccon, cacheId, totalSize, totalSizeAfter, m_isUnicode, err);
				if( ret != 0 )
				{
					ts.m_resRcode = 3;
					ts.m_resReason = 6705;
					ts.m_resDefMsg = "Error accessing the cache definition tables (%1).";
					ts.m_resIns1 = err.toString();
					ts.m_state = 8;
					ts.setAllPoolRollback();
					return;
				}
                Statement s = nativeSql.getBatchStatement( (java.sql.Connection) con, err );
                if( s == null)
                {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6757;
                    ts.m_resDefMsg = "Error updating asysCacheObject table (%1).";
                    ts.m_resIns1 = err.toString();
                    ts.m_state = 8;
                    ts.setAllPoolRollback();
                    return;
                }
                // Every cache object row shares one timestamp, the handler's start time, formatted
                // as yyyy-MM-dd HH:mm:ss.
                String dateStr = m_idFormatter.format(new java.util.Date(current));
                String tmpStr = "";
                for (int i = 0; i < l.count(); i++)
                {
                    asysParmVector row = (asysParmVector)l.get(i);
                    String sql = "";
                    // current timestamp expression depends on the database type
                    if (m_dbType == 1 || m_dbType == 4)
                        tmpStr = "'" + dateStr + "'";
                    else if (m_dbType == 2 || m_dbType == 6 || m_dbType == 8)
                        tmpStr = "TO_DATE('" + dateStr + "', 'YYYY-MM-DD HH24:MI:SS')";
                    else if (m_dbType == 3)
                        tmpStr = "CURRENT TIMESTAMP";
                    else if (m_dbType == 5)
                        tmpStr = "'" + dateStr + "'";
                    else if (m_dbType == 7)
                        tmpStr = "CURRENT";
                    else if (m_dbType == 9)
                        tmpStr = "CURRENT_TIMESTAMP";
                    // Single quotes in the cache id and element id are doubled before being built
                    // into the statement; one insert per input element is added to the batch.
                    sql = "insert into " + m_prefix + "asysCacheObject values ('"+cacheId.replace("'", "''")+"','"+String.valueOf(row.get(0)).replace("'", "''")+"', " + tmpStr + ")";
                    if (!nativeSql.addBatchStatement(s, sql, err))
                    {
                        ts.m_resRcode = 3;
                        ts.m_resReason = 6757;
                        ts.m_resDefMsg = "Error updating asysCacheObject table (%1).";
                        ts.m_resIns1 = err.toString();
                        ts.m_state = 8;
                        ts.setAllPoolRollback();
                        try { s.close(); } catch(Exception xe) {}
                        return;
                    }
                }
                if( !nativeSql.executeBatchSql( s, err ) )
                {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6757;
                    ts.m_resDefMsg = "Error updating asysCacheObject table (%1).";
                    ts.m_resIns1 = err.toString();
                    ts.m_state = 8;
                    ts.setAllPoolRollback();
                    try { s.close(); } catch(Exception xe) {}
                    return;
                }
                
                
				}
			// Both pools are marked for commit, which covers the cache changes made after the
			// explicit commit.
			ts.setPoolCommit(m_env.m_dbPool);
			ts.setPoolCommit(m_env.m_dbPool_Content);
			ts.m_state = 8;
		}
		else
		{
			ts.m_resRcode = 3;
			ts.m_resReason = 6770;
			ts.m_resDefMsg = "Unknown databae error attempting to update the asysContentElement table (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
		}
	}
	
	/** handles the CMD_BATCHMIGRATE_GETBATCHVOLUMES subcommand */
	private void handleGetBatchVolumes(asysTransState ts)
	{
		// Builds the archive list for the batch volumes, each row extended first with its cache id
		// and then with its server's address:port, or an empty string when the server is unknown.
		StringBuffer err = new StringBuffer();
		asysParmResult res = null;
		Object con = ts.m_db.getCon(m_env.m_dbPool_Content);

		Vector vols = m_env.m_volumes.getBatchVolumes( con, m_isUnicode, err );
		if( vols != null )
		{
			res = m_env.m_archives.getVolumeArchives(con, vols, err);
			if( res != null )
			{
				for( int i=0; i<res.count(); i++ )
				{
					asysParmVector row = res.get(i);
					// err is checked after every cache lookup, so any error text ends the whole
					// reply with reason 6705; column 1 holds the archive id.
					String cacheId = m_env.m_caches.getArchiveCache(con, row.get(1), err);
					if( err.length() == 0 )
					{
						row.add(cacheId);
					}
					else
					{
						ts.m_resRcode = 3;
						ts.m_resReason = 6705;
						ts.m_resDefMsg = "Error accessing the cache definition tables (%1).";
						ts.m_resIns1 = err.toString();
						ts.m_state = 8;
						res = null;
						return;
					}
				}
				for( int i=0; i<res.count(); i++ )
				{
					asysParmVector row = res.get(i);
					// Column 2 holds the server id, looked up in the shared engine definitions.
					String serverId = row.get(2);
					asysEngines.Server srvr = m_env.m_shEngineDefs.getServer( serverId );
					if( srvr != null )
					{
						row.add( srvr.m_RealAddress + ":" + Integer.toString(srvr.m_Port) );
					}
					else
					{
						row.add("");
					}
				}
				ts.m_resData = res;
				ts.m_state = 8;
			}
			else
			{
				if (err.length() == 0)
				{
					// no connection available, wait for the pool
					ts.m_state = 1;
					ts.m_db.m_needPool = m_env.m_dbPool_Content;
				}
				else
				{
					ts.m_resRcode = 3;
					ts.m_resReason = 6703;
					ts.m_resDefMsg = "Error accessing the archive definition tables (%1).";
					ts.m_resIns1 = err.toString();
					ts.m_state = 8;
				}
			}
		}
		else
		{
			if (err.length() == 0)
			{
				// no connection available, wait for the pool
				ts.m_state = 1;
				ts.m_db.m_needPool = m_env.m_dbPool_Content;
			}
			else
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6704;
				ts.m_resDefMsg = "Error accessing the volume definition tables (%1).";
				ts.m_resIns1 = err.toString();
				ts.m_state = 8;
			}
		}
	}
	
	/** handles the CMD_BATCHMIGRATE_GETCCLASSONGOING subcommand */
	private void handleGetCClassOngoing(asysTransState ts, asysParmHashtable p)
	{
		StringBuffer err = new StringBuffer();
		String cclass = p.getValue("cclass");
		Object con = ts.m_db.getCon(m_env.m_dbPool_Content);

		// The reply is the snapshot's ongoing list for the named content class.
		cclassSnapshot ss = m_env.m_cclasses.getSnapshot(con, cclass, err);
		if( ss != null )
		{
			ts.m_resData = ss.makeOngoingList();
			ts.m_state = 8;
		}
		else
		{
			if (err.length() == 0)
			{
				// no connection available, wait for the pool
				ts.m_state = 1;
				ts.m_db.m_needPool = m_env.m_dbPool_Content;
			}
			else
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6728;
				ts.m_resDefMsg = "Error accessing the content class or state definition tables (%1).";
				ts.m_resIns1 = err.toString();
				ts.m_state = 8;
			}
		}
	}
	
	/** handles the CMD_BATCHMIGRATE_GETARCHIVEDETAILS subcommand */
	private void handleGetArchiveDetails(asysTransState ts)
	{
		StringBuffer err = new StringBuffer();
		Object con = ts.m_db.getCon(m_env.m_dbPool_Content);
		Vector cVector = new Vector();
		Vector aVector = new Vector();

		// cVector and aVector are filled in step: the cache at index j belongs to the archive at
		// index j.
		int ret = m_env.m_caches.getAllCacheArchives(con, cVector, aVector, err);
		if( ret == 0 )
		{
			asysParmResult res = m_env.m_archives.getAllArchives(con, err);
			if( res != null )
			{
				for( int i=0; i<res.count(); i++ )
				{
					asysParmVector row = res.get(i);
					String serverId = row.get(1);
					asysEngines.Server srvr = m_env.m_shEngineDefs.getServer( serverId );
					if( srvr != null )
					{
						row.add( srvr.m_RealAddress + ":" + Integer.toString(srvr.m_Port) );
					}
				}
				for( int i=0; i<res.count(); i++ )
				{
					asysParmVector row = res.get(i);
					String archiveId = row.get(0);
					boolean found = false;
					// The search takes the first cache found for an archive; an archive without
					// one gets an empty string.
					for( int j=0; j<aVector.size(); j++ )
					{
						String tst = (String) aVector.elementAt(j);
						if( archiveId.equals(tst) )
						{
							found = true;
							row.add( (String) cVector.elementAt(j) );
							break;
						}
					}
					if( !found )
					{
						row.add("");
					}
				}
				ts.m_resData = res;
				ts.m_state = 8;
			}
			else
			{
				if (err.length() == 0)
				{
					// no connection available, wait for the pool
					ts.m_state = 1;
					ts.m_db.m_needPool = m_env.m_dbPool_Content;
				}
				else
				{
					ts.m_resRcode = 3;
					ts.m_resReason = 6703;
					ts.m_resDefMsg = "Error accessing the archive definition tables (%1).";
					ts.m_resIns1 = err.toString();
					ts.m_state = 8;
				}
			}
		}
		else
		{
			if (err.length() == 0)
			{
				// no connection available, wait for the pool
				ts.m_state = 1;
				ts.m_db.m_needPool = m_env.m_dbPool_Content;
			}
			else
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6705;
				ts.m_resDefMsg = "Error accessing the cache definition tables (%1).";
				ts.m_resIns1 = err.toString();
				ts.m_state = 8;
			}
		}
	}
	
	/** handles the CMD_BATCHMIGRATE_GETDOMAINARCHIVES subcommand */
	private void handleGetDomainArchives(asysTransState ts, asysParmHashtable p)
	{
		StringBuffer err = new StringBuffer();
		String target = p.getValue("archiveid");
		Object con = ts.m_db.getCon(m_env.m_dbPool_Content);
		// A main-pool connection is also taken because domain details are loaded from both
		// connections.
		Object mcon = ts.m_db.getCon(m_env.m_mainPool);

		asysParmResult res = m_env.m_archives.getAllArchives(con, err);
		if( res != null )
		{
			domainSnapshot dss = new domainSnapshot();
			int tIdx = -1;
			// Finds the requested archive, records its server as the source and remembers its row
			// index.
			for( int i=0; i<res.count(); i++ )
			{
				asysParmVector row = res.get(i);
				String archiveId = row.get(0);
				if( archiveId.equals(target) )
				{ // bingo
					String serverId = row.get(1);
					asysEngines.Server srvr = m_env.m_shEngineDefs.getServer(serverId);
					dss.setSource( serverId, srvr.m_RealAddress, 1 );
					tIdx = i;
					break;
				}
			}
			if( tIdx >= 0 )
			{
				// Every other archive is added as a candidate.
				for( int i=0; i<res.count(); i++ )
				{
					asysParmVector row = res.get(i);
					String archiveId = row.get(0);
					if( i != tIdx )
					{
						dss.setArchive( archiveId );
					}
				}
				boolean domainOk = dss.loadDetails(mcon, 
												   con, 
												   m_env.m_shEngineDefs, 
												   m_env.m_domains, 
												   m_env.m_archives, 
												   err);
				if( domainOk )
				{
					// The reply holds count-1 archive ids, taken from nextChoice for indices 0
					// upward.
					int cnt = res.count() - 1;
					asysParmVector vres = new asysParmVector();
					for( int i=0; i<cnt; i++ )
					{
						String archiveId = dss.nextChoice(i);
						vres.add(archiveId);
					}
					ts.m_resData = vres;
					ts.m_state = 8;
				}
				else
				{
					if (err.length() == 0)
					{
						// no connection available, wait for the pool
						ts.m_state = 1;
						// With no error text, the pool to wait for is the content pool when its
						// connection was null, otherwise the main pool.
						ts.m_db.m_needPool = con == null ? m_env.m_dbPool_Content : m_env.m_mainPool;
					}
					else
					{
						ts.m_resRcode = 3;
						ts.m_resReason = 6759;
						ts.m_resDefMsg = "Error accessing the domain details from the database (%1).";
						ts.m_resIns1 = err.toString();
						ts.m_state = 8;
					}
				}
			}
			else
			{
				// The requested archive is absent from the archive list, which is reported with
				// reason 6768 and no retry.
				ts.m_resRcode = 3;
				ts.m_resReason = 6768;
				ts.m_resDefMsg = "The archive %1 is no longer in the master archive list.";
				ts.m_resIns1 = target;
				ts.m_state = 8;
			}
		}
		else
		{
			if (err.length() == 0)
			{
				// no connection available, wait for the pool
				ts.m_state = 1;
				ts.m_db.m_needPool = m_env.m_dbPool_Content;
			}
			else
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6703;
				ts.m_resDefMsg = "Error accessing the archive definition tables (%1).";
				ts.m_resIns1 = err.toString();
				ts.m_state = 8;
			}
		}
	}
	
	/** get next date of the date specified by the given year, month and day */
	private String getNextDate(String year, String month, String day)
	{
		java.util.GregorianCalendar cl = new java.util.GregorianCalendar();
		// The calendar is set to day 1 of the month only to learn its length: day 30 of a 30-day
		// month gives the next month and 01, and the last day of month 12 gives year+1 and 0101.
		cl.set(Integer.parseInt(year), Integer.parseInt(month)-1, 1);
		int lastDate = cl.getActualMaximum(java.util.Calendar.DATE);
		int intDate = Integer.parseInt(day);
		String res = "";

		// Inside the month the day is advanced and padded; the month and year strings are reused
		// as given, so they must already be two and four digits for an eight-character result.
		if(lastDate > intDate)
		{
			res += (year + month + getTwoByteVal(intDate+1));
		}
		else if(lastDate <= intDate)
		{
			int monVal = Integer.parseInt(month);
			if(monVal < 12)
				res += (year + getTwoByteVal(monVal+1) + "01");
			else
			{
				int yearVal = Integer.parseInt(year);
				res += (Integer.toString(yearVal+1) + "0101");
			}
		}
		return res;
	}


	/**
	 * Converts a given single digit value to a two digit string value.
	 */
	private String getTwoByteVal(int val)
	{
		String ret = "";
		// Values 0 to 9 get a leading zero: 7 gives "07" and 12 gives "12".
		int rem = val / 10;
		if(rem > 0)
			ret = Integer.toString(val);
		else
			ret = "0" + Integer.toString(val);
		return ret;
	}
	
	/** agent data object for the agent */
	private nativeMain m_env;
	/** <code>true</code> if Unicode character set is supported */
	private boolean m_isUnicode;
	/** the database type */
	private int m_dbType;
	/** the agent system log */
	private asysLogIF log;
	/** database tables prefix */
	private String m_prefix = "";
	/** holds the group information for which space has been reserved */
	private Hashtable m_groupInfos = new Hashtable();
	/**
	 * the date format used for cache object timestamps
	 */
	private SimpleDateFormat m_idFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
}
