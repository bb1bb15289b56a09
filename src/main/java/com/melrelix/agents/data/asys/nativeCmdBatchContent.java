package com.melrelix.agents.data.asys;

import com.melrelix.agents.asysListMngr;
import com.melrelix.agents.data.asysadmin.asysArchive;
import com.melrelix.agents.data.asysadmin.asysCCache;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysListSpool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Batch cache cleanup: lists cache elements to remove, then deletes them and returns their space
 * to the cache and volumes.
 */
public class nativeCmdBatchContent 
{
	//reference to objects needed
	private nativeMain m_env;
	//whether the DBMS is unicode
	private boolean m_isUnicode;
	private int m_dbType;
	private String m_prefix = "";

	public nativeCmdBatchContent(nativeMain env)
	{
		m_env = env;
	}//end constructor

	/**
	 * Must be called before handleTrans; m_dbType and m_prefix shape the generated SQL.
	 */
	public void setUnicode(boolean isUnicode, int dbType, String prefix)
	{
		m_isUnicode = isUnicode;
		m_dbType = dbType;
		m_prefix = prefix;
	}//end setUnicode()


	public void handleTrans(asysTransState ts, asysParmHashtable p, asysListMngr lMngr) 
	{
		switch(p.m_subCmd)
		{
		case asysCmnd.NATIVE_BATCH_GETCACHEITEMS: //get the cache items to clean up
			this.handleGetCacheItems(ts, p, lMngr);
			break;
		case asysCmnd.NATIVE_BATCH_GETALLCACHES: //get all caches
			this.handleGetAllCaches(ts, p);
			break;
		case asysCmnd.NATIVE_BATCH_GETCACHEINFO: //get a cache's info
			this.handleGetCacheInfo(ts, p);
			break;
		case asysCmnd.NATIVE_BATCH_DELCACHEITEMS: //delete cache items
			this.handleDelCacheItems(ts, p);
			break;
		}//end switch
	}//end handleTrans()

	/**************************************************************************
	 * asysCache BATCH operation handling 
	 *************************************************************************/
	private void handleGetAllCaches(asysTransState ts, asysParmHashtable p) 
	{
		//process the action; status==0 means success, 1==need another connection, 2==error
		Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
		StringBuffer err = new StringBuffer();
		asysParmList l = new asysParmList();

		int ret = m_env.m_caches.getAllCaches(ccon, l, err);
		if(ret==1)
		{
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool_Content;
		}//end need another connection
		else if(ret==2)
		{
			ts.m_resRcode = 3;
			ts.m_resReason = 6705;
			ts.m_resDefMsg = "Error accessing the cache definition tables (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
		}//end unexpected error
		else
		{
			ts.m_resData = l;
			ts.m_state = 8;
		}//end cache collection results
	}//end handleGetAllCaches()

	private void handleGetCacheInfo(asysTransState ts, asysParmHashtable p) 
	{
		String cacheId = p.getValue("cacheid");
		
		//process the action; status==0 means success, 1==need another connection, 2==error
		Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
		StringBuffer err = new StringBuffer();
		asysCCache.CacheClass cc = this.getCacheRecord(ccon, ts, cacheId, err);
		if(cc!=null)
		{
			asysArchive.ArchiveClass ac = m_env.m_cmdUserContent.getArchive(ts, cc.m_ArchiveId, err);
			if(ac!=null)
			{
				asysEngines.Server sc = m_env.m_cmdUserContent.getServer(ts, ac.m_ServerId, err);
				if(sc!=null)
				{
					asysParmHashtable res = new asysParmHashtable();
					res.setValue("cacheid", cc.m_CacheId);
					res.setValue("maxsize", Long.toString(cc.m_MaxSize));
					res.setValue("cursize", Long.toString(cc.m_CurrentSize));
					res.setValue("archiveid", cc.m_ArchiveId);
					res.setValue("serverid", ac.m_ServerId);
					res.setValue("serveraddr", sc.m_Address + ":" + Integer.toString(sc.m_Port));
					res.setValue("blocksize", Integer.toString(ac.m_blockSize));
					res.setValue("autowritable", Integer.toString(ac.m_autoWritable));
					//return the results
					ts.m_resData = res;
					ts.m_state = 8;
				}//end socket server
			}//end get archive
		}//end get cache
	}//end handleGetCacheInfo()

	/**
	 * Needs connections from both pools; the main pool is requested first and the content pool
	 * through getCacheRecord.
	 */
	private void handleGetCacheItems(asysTransState ts, asysParmHashtable p, asysListMngr lMngr) 
	{
		//process the action; status==0 means success, 1==need another connection, 2==error
		Object con = ts.m_db.getCon(m_env.m_dbPool);
		if(con==null)
		{
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;
		}//end need con
		Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
		StringBuffer err = new StringBuffer();
		// Elements are selected below this element id, and collection stops once delamount bytes
		// are gathered.
		String lessThanId = p.getValue("eid");
		// Long.parseLong throws on a missing or non-numeric delamount.
		long delAmount = Long.parseLong(p.getValue("delamount"));
		String cacheId = p.getValue("cacheid");
		//get the cache record
		asysCCache.CacheClass cc = this.getCacheRecord(ccon, ts, cacheId, err);
		if(cc==null) return;
		//get the volumes of the cache's archive
		Vector vols = this.getArchiveVolumes(ccon, ts, cc.m_ArchiveId, err);
		if(vols==null) return;
		//select the cache elements
		nativeSqlResult sqlres = new nativeSqlResult();
		boolean ok = nativeSql.getCacheElements((Connection)con, cacheId, lessThanId, sqlres, 
				m_isUnicode, m_dbType, m_prefix, err);
		if(ok) //create type data
		{
			int totalRecs = 0;
			asysParmResult res = new asysParmResult();
			res.getColumnList().setValues("ELEMENTID", "VOLID", "FILEKEY", "FSIZE");
			res.getColumnClass().setValues("", "", "", "");
			// pRet is the request table itself, so rowsize, listid and totalrecs are written into
			// p.
			asysParmHashtable pRet = p;
			pRet.setValue("rowsize", "160");
			//spool the results to file
			asysListSpool spool = lMngr.createList(160, "");
			pRet.setValue("listid", spool.m_listId);
			spool.setColInfo(res.getColumnList(), res.getColumnClass());
			ts.m_resParm = pRet;
			//read the results and spool to list
			ResultSet rs = sqlres.m_resSet;
			long delSoFar = 0;
			try 
			{
				while(rs.next())
				{
					String id = rs.getString(1).trim();
					String volId = rs.getString(2).trim();
					String key = rs.getString(3).trim();
					long fsize = rs.getLong(4);
					//make sure the volume is included
					boolean inList = false;
					// Elements on volumes outside the cache's archive are skipped and do not count
					// toward delAmount.
					for(int i=0; i<vols.size(); i++)
					{
						asysArchive.ArchiveVolumeClass avc = (asysArchive.ArchiveVolumeClass)vols.elementAt(i);
						if(volId.equals(avc.m_VolumeId))
						{
							inList = true;
							break;
						}//end add this element
					}//end check volume inclusion in cache
					//process included volume
					if(inList) 
					{
						//add the elements file size
						delSoFar += fsize;
						totalRecs++;
						//create the element row
						asysParmVector row = new asysParmVector();
						// The two leading empty values precede the four declared columns.
						row.setValues("", "", id, volId, key, Long.toString(fsize));
						if(spool.addRow(row)==false)
						{
							ts.m_resRcode = 3;
							ts.m_resReason = 6723;
							ts.m_resDefMsg = "An error occurred spooling search results to a server file (%1).";
							ts.m_resIns1 = spool.m_lastError;
							ts.m_state = 8;
							spool.setLastRow();
							lMngr.closeList(spool.m_listId);
							//close the result set and statement
							rs.close();
							sqlres.m_statement.close();
							return;
						}//end failed to spool a row
						//break if we have reached the desired amount
						if(delSoFar>=delAmount) break;
						
					}//end add this element
				}//end collect elements
				rs.close();
				sqlres.m_statement.close();
			} 
			catch(Exception e) 
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6765;
				ts.m_resDefMsg = "An error occurred reading the asysCacheElement table (%1) - cache cleanup for cache %2 cannot continue.";
				// err is not filled by the exception, so the message insert may be empty here.
				ts.m_resIns1 = err.toString();
				ts.m_resIns2 = cacheId;
				ts.setAllPoolRollback();
				if(spool!=null)
				{
					spool.setLastRow();
					lMngr.closeList(spool.m_listId);
				}
				ts.m_state = 8;
				return;
			}//end read the next file size
			//set the number of recs to process
			pRet.setValue("totalrecs", Integer.toString(totalRecs));
			//return the results
			ts.m_resData = res;
			spool.setLastRow();
		}//end no error
		else
		{
			ts.m_resRcode = 3;
			ts.m_resReason = 6765;
			ts.m_resDefMsg = "An error occurred reading the asysCacheElement table (%1) - cache cleanup for cache %2 cannot continue.";
			ts.m_resIns1 = err.toString();
			ts.m_resIns2 = cacheId;
		}//end error results
		ts.m_state = 8;
	}//end handleGetCacheItems()

	/**
	 * Expects ts.m_trans.m_data to be a list of rows (elementid, volid, cacheid, fsize) and
	 * ts.m_resData, if set, to carry blocksize and autowritable.
	 */
	private void handleDelCacheItems(asysTransState ts, asysParmHashtable p) 
	{
		//process the action; status==0 means success, 1==need another connection, 2==error
		Object con = ts.m_db.getCon(m_env.m_dbPool);
		if(con==null)
		{
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;
		}//end need con
		Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
		if(ccon==null)
		{
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool_Content;
			return;
		}//end need con
		StringBuffer err = new StringBuffer();
		Statement batch = nativeSql.getBatchStatement((Connection)con, err);
		if(batch==null)
		{
			ts.m_resRcode = 3;
			ts.m_resReason = 6766;
			ts.m_resDefMsg = "Unknown database error attempting to update either the asysCacheObject or asysContentElement tables (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
			return;
		}//end create statement error
		//get list of files to delete from cache and volumes
		asysParmList l = (asysParmList)ts.m_trans.m_data;
		//update cache and volumes, generate sql statements
		long totalRecovered = 0;
		Hashtable volSpace = new Hashtable();
		// All rows are assumed to share one cache; the last row's cacheid is the one credited
		// below.
		String cacheid ="";
		String blocksize = "1";
		String autowritable = "1";
		if(ts.m_resData!=null)
		{
			blocksize = ts.m_resData.getValue("blocksize");
			autowritable = ts.m_resData.getValue("autowritable");
		}//end ts.m_resData setup
		for(int i=0; i<l.count(); i++)
		{
			asysParmVector row = (asysParmVector)l.get(i);
			String eid = row.get(0);
			String volid = row.get(1);
			cacheid = row.get(2);
			String fsize = row.get(3);
			long lfsize = Long.parseLong(fsize);
			// Volumes get back the block-rounded system size, while the cache gets back the raw
			// file size.
			long sysSize = m_env.m_volumes.getSystemSize(lfsize, Integer.parseInt(blocksize));
			totalRecovered += lfsize;
			//create delete statements for asysCacheObject and asysContentElement
			String sql1 = "";
			String sql2 = "";
			// Types 1 and 4 take N'' literals for the Unicode id columns.
			if (m_dbType == 1 || m_dbType == 4) {
				sql1 = "delete from "+m_prefix+"asysCacheObject where ElementId='"+sqlQuote(eid)+"' and CacheId=N'"+sqlQuote(cacheid)+"'";
				sql2 = "delete from "+m_prefix+"asysContentElement where ElementId='"+sqlQuote(eid)+"' and VolumeId=N'"+sqlQuote(volid)+"'";
			} else {
				sql1 = "delete from "+m_prefix+"asysCacheObject where ElementId='"+sqlQuote(eid)+"' and CacheId='"+sqlQuote(cacheid)+"'";
				sql2 = "delete from "+m_prefix+"asysContentElement where ElementId='"+sqlQuote(eid)+"' and VolumeId='"+sqlQuote(volid)+"'";
			}//end type of SQL syntax to use
			boolean ret1 = nativeSql.addBatchStatement(batch, sql1, err);
			boolean ret2 = nativeSql.addBatchStatement(batch, sql2, err);
			if(ret1==false || ret2==false)
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6766;
				ts.m_resDefMsg = "Unknown databae error attempting to update either the asysCacheObject or asysContentElement tables (%1).";
				ts.m_resIns1 = err.toString();
				ts.m_state = 8;
				try {batch.close();} catch(Exception e) {}
				return;
			}//end create statement error
			//add each volume to which recovered space will be returned
			Long spc = (Long)volSpace.get(volid);
			if(spc==null)
			{
				spc = new Long(sysSize);
				volSpace.put(volid, spc);
			}
			else
			{
				Long newspc = new Long(spc.longValue() + sysSize);
				volSpace.put(volid, newspc);
			}//end volume hashtable add
		}//end create update SQL's
		//update the cache table
		int ret = m_env.m_caches.recoverSpace(ccon, cacheid, totalRecovered, 
				m_env.m_kernal.m_shell.m_farmEnabled, m_isUnicode, err);
		if(ret==2)
		{
			ts.m_resRcode = 3;
			ts.m_resReason = 6757;
			ts.m_resDefMsg = "Error updating asysCacheObject table (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
			try {batch.close();} catch(Exception e) {}
			ts.setAllPoolRollback();
			return;
		}//end update cache error
		//update the volumes
		Vector volList = m_env.sortHashtable(volSpace);
		for(int volIndex=0; volIndex< volList.size(); volIndex++) 
		{
			//get the volume and add the size back
			String volid = (String)volList.elementAt(volIndex);
			Long spc = (Long)volSpace.get(volid);
			long size = spc.longValue();
			String strArciveId = m_env.m_archives.getVolumeArchive(ccon, volid, err);
			asysArchive.ArchiveClass ac = m_env.m_archives.getArchive(ccon, strArciveId, err);
			ret = m_env.m_volumes.recoverSpace(ccon, volid, ac.m_UsageAlgorithm, size, Integer.parseInt(blocksize), Integer.parseInt(autowritable), m_env.m_kernal.m_shell.m_farmEnabled,	m_isUnicode, err);
			if(ret==2)
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6711;
				ts.m_resDefMsg = "Error updating volume %1 status record. (%2).";
				ts.m_resIns1 = volid;
				ts.m_resIns2 = err.toString();
				ts.m_state = 8;
				try {batch.close();} catch(Exception e) {}
				ts.setAllPoolRollback();
				return;
			}//end update volume error
		}//end update all volumes in list
		//make changes in asysCacheObject and asysContentElement
		boolean ok = nativeSql.executeBatchSql(batch, err);
		if(ok==false)
		{
			ts.m_resRcode = 3;
			ts.m_resReason = 6766;
			ts.m_resDefMsg = "Unknown databae error attempting to update either the asysCacheObject or asysContentElement tables (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
			try {batch.close();} catch(Exception e) {}
			ts.setAllPoolRollback();
			return;
		}//end sql execute error
		//commit as needed
		ts.setPoolCommit(m_env.m_dbPool_Content);
		ts.setPoolCommit(m_env.m_dbPool);
		ts.m_state = 8;
	}//end handleDelCacheItems()

	//escape single quotes for use inside an SQL string literal
	private static String sqlQuote(String s)
	{
		// Doubles quotes, so O'Brien becomes O''Brien; null passes through unchanged.
		return s==null ? null : s.replace("'", "''");
	}//end sqlQuote()
	
	//private methods for working with data in the tables
	private asysCCache.CacheClass getCacheRecord(Object con, asysTransState ts, 
	        String cacheId, StringBuffer err)
	{
		//get the cache record
		asysCCache.CacheClass cc = m_env.m_caches.getCacheRecord(con, cacheId, err);
		// A null record with no error text means a content connection is needed, not that the
		// cache is missing.
		if(cc==null)
		{
			if(err.length()==0)
			{
				ts.m_state = 1;
				ts.m_db.m_needPool = m_env.m_dbPool_Content;
			}//end need con
			else
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6705;
				ts.m_resDefMsg = "Error accessing the cache definition tables (%1).";
				ts.m_resIns1 = err.toString();
				ts.m_state = 8;
			}//end error
		}//end cache problem
		return cc;
	}//end getCacheRecord()
	
	/**
	 * Returns null when the caller must stop, after setting ts to retry with a content connection
	 * or to end with error 6704.
	 */
	public Vector getArchiveVolumes(Object con, asysTransState ts, String archiveId, StringBuffer err)
	{
		//get cache archive volumes
		Vector vols = m_env.m_archives.getArchiveVolumes(con, archiveId, err);
		if(vols==null)
		{
			if(err.length()==0)
			{
				ts.m_state = 1;
				ts.m_db.m_needPool = m_env.m_dbPool_Content;
			}
			else
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6704;
				ts.m_resDefMsg = "Error accessing the volume definition tables (%1).";
				ts.m_resIns1 = err.toString()+" - "+archiveId;
				ts.m_state = 8;
			}//end error
		}//end no volumes collection results
		return vols;
	}//end gerArchiveVolumes()

}//end nativeCmdBatchContent
