/*
 * Stores new or copied content across the ordered commit locations of a content class, keeping its
 * progress in a nativeTrans object between calls. batchCreateItem resolves the class snapshot and
 * the first location, which is either an archive id or a cache reservation. Each *Continue method
 * first looks at the outcome of the put it prepared last (stage 1), picks the next location by
 * m_ccCommitIndex, and prepares the next put through a makeNext helper. When no locations remain,
 * updateDbStatus or updateSingleDbStatus commits the reserved cache space and writes cache object
 * rows. Results and errors go back through asysTransState fields: state 8 on error, state 1 when
 * waiting for the content pool.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.asysLogIF;
import com.melrelix.agents.data.asysAgentData;
import com.melrelix.agents.data.asysadmin.cclassSnapshot;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransState;

import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class nativeCmdUsrContentClass
{
	/**
	 * Shared environment that supplies the content class lookup (m_cclasses), cache space
	 * bookkeeping (m_caches), volume sizing and the two database pool ids used here.
	 */
	private nativeMain m_env;

	/**
	 * Passed through to every cache reservation and commit, and to the single cache object insert.
	 */
	private boolean m_isUnicode;

	/**
	 * Selects the SQL timestamp expression in updateDbStatus; the values 1 to 9 are handled there.
	 */
	private int m_dbType;

	/**
	 * Prepended to the asysCacheObject table name; setUnicode must run before updateDbStatus,
	 * otherwise the string "null" is concatenated into the table name.
	 */
	private String m_prefix;

	private asysLogIF m_log;

	/**
	 * Formats the current time for the database types that take a quoted timestamp; its pattern
	 * matches the TO_DATE mask YYYY-MM-DD HH24:MI:SS.
	 */
	private SimpleDateFormat m_idFormatter = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public nativeCmdUsrContentClass(nativeMain env)
	{
		m_env = env;
	}
	
	/**
	 * Stores the settings that the cache and SQL steps read later; nothing here checks dbType or
	 * prefix.
	 */
	public void setUnicode(boolean isUnicode, int dbType, String prefix)
	{
		m_isUnicode = isUnicode;
		m_dbType = dbType;
		m_prefix = prefix;
	}

	public void setLog(asysLogIF log)
	{
		m_log = log;
	}
	
	/**
	 * Returns the location for the first commit target (index 0) of the content class. For an
	 * archive target (type 1) that is the target itself; for a cache target (type 2) it is the
	 * archive returned by reserving filesize bytes. Null means the caller must read ts.m_state: 1
	 * to wait for the content pool, 7 after a USER_ANY access token was added, 8 on error. The
	 * snapshot is fetched once per transaction and kept in nt.m_cclass, and m_ccCommitIndex is
	 * then set to 1 so the continue methods start at the second location.
	 */
	public String batchCreateItem(asysTransState ts, nativeTrans nt, Object con, String cclass, long filesize, boolean checkCCUser, StringBuffer err)
	{
		String archive = null;
		cclassSnapshot ss = (cclassSnapshot) nt.m_cclass;
		if(ss == null) {
			ss = m_env.m_cclasses.getSnapshot(con, cclass, err);
			if(ss == null && err.length() == 0) {
				// The content class is not available yet.  Wait for the
				// content pool and try again.
				ts.m_state = 1;
				ts.m_db.m_needPool = m_env.m_dbPool_Content;
				return archive;
			} else if(ss == null) {
				ts.m_resRcode = 3;
				ts.m_resReason = 6728;
				ts.m_resDefMsg = "Error accessing the content class or state definition tables (%1).";
				ts.m_resIns1 = err.toString();
				ts.m_state = 8;
				return archive;
			}
			nt.m_cclass = ss;
			nt.m_ccCommitIndex = 1;
			// Check if we need special authorization...
			if(checkCCUser
					&& ts.m_auth.getAccessToken(ss.m_UserSClass, "USER_ANY") == null) {
				// The token is added and the call ends with state 7, so authorization is handled
				// before any location is resolved. On a later call nt.m_cclass is already set, so
				// this block is skipped.
				ts.m_auth.addAccessToken(ss.m_UserSClass, "USER_ANY");
				ts.m_state = 7;
				return archive;
			}
		}
		StringBuffer target = new StringBuffer();
		// getCommitTarget fills target and returns its kind: 1 for an archive, 2 for a cache, and
		// anything else for no location.
		int locType = ss.getCommitTarget(0, target);
		if(locType == 1) {
			archive = target.toString();
		} else if(locType == 2) {
			archive = m_env.m_caches.reserveSpace(con,
					target.toString(), filesize, m_isUnicode, err);
			// reserveSpace reports through its return value. An empty string with err set is a
			// failure, an empty string alone means no space yet, and "$$SKIP$$" means the cache
			// cannot serve as a first location.
			if(archive.equals("") && err.length() > 0) {
				ts.m_resRcode = 3;
				ts.m_resReason = 6705;
				ts.m_resDefMsg = "Error accessing the cache definition tables (%1).";
				ts.m_resIns1 = err.toString();
				ts.m_state = 8;
				rollbackCache(nt, true);
				return null;
			}
			if(archive.equals("")) {
				// No cache space is available yet.  We need to wait here.
				ts.m_state = 1;
				ts.m_db.m_needPool = m_env.m_dbPool_Content;
				return null;
			}
			if(archive.equals("$$SKIP$$")) {
				ts.m_resRcode = 3;
				ts.m_resReason = 6755;
				ts.m_resDefMsg = "The cache %1 has OVERFLOW action set to IGNORE.  This cache cannot be used in an initial COMMIT state.";
				ts.m_resIns1 = target.toString();
				ts.m_state = 8;
				rollbackCache(nt, true);
				return null;
			}
			nt.m_curCache = target.toString();
			// The reservation is remembered so that rollbackCache can cancel it if a later step
			// fails.
			nt.m_curCacheSize += filesize;
			if(nt.m_curCacheEles == null) {
				nt.m_curCacheEles = new Vector<>();
			}
			// Records the element position as a string, e.g. "0" for the first element, in the
			// same form makeNextCacheBatch uses.
			nt.m_curCacheEles.addElement(Integer.toString(nt.m_curCacheEles.size()));
		} else {
			ts.m_resRcode = 3;
			ts.m_resReason = 6750;
			ts.m_resDefMsg = "There are no commit locations for content class %1.";
			ts.m_resIns1 = cclass;
			ts.m_state = 8;
		}
		return archive;
	}
	
	/**
	 * Cancels in-memory cache reservations. The pending one in m_curCache is always cancelled;
	 * with all set, every reservation already moved to m_allCaches is cancelled too, using the
	 * size at the same index of m_allCacheSize. The m_all lists themselves are not cleared here.
	 */
	private void rollbackCache(nativeTrans nt, boolean all)
	{
		if(nt.m_curCache != null) {
			m_env.m_caches.cancelSpaceChange(nt.m_curCache, nt.m_curCacheSize);
			nt.m_curCache = null;
			nt.m_curCacheSize = 0;
		}
		if(nt.m_allCaches != null && all) {
			for(int i = 0; i < nt.m_allCaches.size(); i++) {
				String cache = (String) nt.m_allCaches.elementAt(i);
				String ssize = (String) nt.m_allCacheSize.elementAt(i);
				m_env.m_caches.cancelSpaceChange(cache, Long.parseLong(ssize));
			}
		}
	}

	/**
	 * Moves a batch create through the remaining commit locations and returns true only when all
	 * locations are done and the database updates succeeded. False means one of three things,
	 * which ts.m_state tells apart: a new put was prepared (m_action FILEPUTS, stage 1), the
	 * transaction is waiting, or it failed.
	 */
	public boolean batchCreateContinue(asysTransState ts, nativeTrans nt,
			nativeCmdUsrContent c)
	{
		cclassSnapshot ss = (cclassSnapshot) nt.m_cclass;
		if(nt.m_ccStage == 1) {
			if(!nt.m_putRcode.equals("0")) {
				// m_ccCommitIndex was advanced when the put was prepared, so index minus one is
				// the location that just answered; e.g. after the first location (0) the index is
				// 1, and isCommitRequired(0) is checked.
				if(ss.isCommitRequired(nt.m_ccCommitIndex - 1)) {
					ts.m_resRcode = 3;
					ts.m_resReason = 6752;
					ts.m_resDefMsg = "A required commit location (%1) failed (%2).  The entire transaction will be aborted.";
					ts.m_resIns1 = nt.m_targetAgent;
					ts.m_resIns2 = nt.m_putErrMsg;
					ts.m_state = 8;
					return false;
				}
				// An optional location failed: only its pending reservation is released, earlier
				// locations are kept, and its element positions are dropped.
				rollbackCache(nt, false);
				nt.m_curCacheEles = null;
			} else {
				// If it succeeds, then save the details of where this batch
				// went...
				if(nt.m_ccPrevBatchs == null) {
					// On the first successful location, the put ids of its batch become m_eids,
					// the per-file id list that later batches and updateDbStatus index by file
					// position.
					nt.m_ccPrevBatchs = new Vector<>();
					nt.m_eids = new Vector<>();
					for(int i = 0; i < nt.m_batchPuts.size(); i++) {
						nativeTrans.batchItem bi = (nativeTrans.batchItem) nt.m_batchPuts.elementAt(i);
						nt.m_eids.addElement(bi.m_putId);
					}
				}
				// The batch moves into m_ccPrevBatchs and m_batchPuts is cleared, so the next
				// location builds a fresh batch.
				nt.m_ccPrevBatchs.addElement(nt.m_batchPuts);
				nt.m_batchPuts = null;
				if(nt.m_curCache != null) {
					if(nt.m_allCaches == null) {
						nt.m_allCaches = new Vector<>();
						nt.m_allCacheSize = new Vector<>();
						nt.m_allCacheEles = new Vector<>();
						nt.m_allCacheSizeAfter = new Vector<>();
					}
					// The four m_allCache lists grow together, one entry per cache location, so
					// index i in each list refers to the same cache.
					nt.m_allCaches.addElement(nt.m_curCache);
					nt.m_allCacheSize.addElement(Long.toString(nt.m_curCacheSize));
					nt.m_allCacheSizeAfter.addElement(Long.toString(nt.m_putSizeAfter));
					nt.m_allCacheEles.addElement(nt.m_curCacheEles);
					nt.m_curCache = null;
					nt.m_curCacheSize = 0;
					nt.m_curCacheEles = null;
				} else {
					if(nt.m_allArchives == null) {
						nt.m_allArchives = new Vector<>();
					}
					nt.m_allArchives.addElement(nt.m_targetAgent);
				}
			}
		}
		// A failed optional location is skipped.
		// Are there more locations?
		nt.m_ccStage = 2;
		StringBuffer target = new StringBuffer();
		int locType = ss.getCommitTarget(nt.m_ccCommitIndex, target);
		if(locType == 1) {
			// There is a next location.  Try to send to it.
			boolean batchOk = makeNextBatch(ts, nt, c, target.toString());
			if(batchOk) {
				nt.m_ccCommitIndex++;
				nt.m_ccStage = 1;
				nt.m_action = nativeTrans.FILEPUTS;
				nt.m_subState = 1;
			}
			// False here hands control back to run the prepared put, or reports the failure that
			// makeNextBatch left in ts.
			return false;
		}
		if(locType == 2) {
			boolean batchOk = makeNextCacheBatch(ts, nt, c, target.toString());
			// A cache location counts only if at least one file got space. When every file was
			// skipped, m_curCache stays null or empty, no put is issued, and the next location is
			// tried by recursion.
			if(batchOk && nt.m_curCache != null && !nt.m_curCache.equals("")) {
				nt.m_ccCommitIndex++;
				nt.m_ccStage = 1;
				nt.m_action = nativeTrans.FILEPUTS;
				nt.m_subState = 1;
			} else if(batchOk) {
				// The cache was skipped.  Move on to the next location.
				nt.m_ccCommitIndex++;
				return batchCreateContinue(ts, nt, c);
			}
			return false;
		}
		// No more locations.  All that needs to be done is to commit the
		// database changes before returning the list of archives back to
		// the client.
		if(nt.m_ccPrevBatchs == null) {
			// No location accepted a batch, so there is nothing to commit or report.
			ts.m_resRcode = 3;
			ts.m_resReason = 6753;
			ts.m_resDefMsg = "No archives can be written to processing a content class.  The whole transaction will be aborted.failed.";
			ts.m_state = 8;
			return false;
		}
		boolean dbOk = updateDbStatus(ts, nt);
		if(!dbOk) return false;
		// The batches of all successful locations are joined into the first one, whose vector is
		// extended in place; e.g. two locations with three files each give a m_batchPuts of six
		// items.
		nt.m_batchPuts = (Vector) nt.m_ccPrevBatchs.elementAt(0);
		for(int i = 1; i < nt.m_ccPrevBatchs.size(); i++) {
			Vector batch = (Vector) nt.m_ccPrevBatchs.elementAt(i);
			for(int j = 0; j < batch.size(); j++) {
				nt.m_batchPuts.addElement(batch.elementAt(j));
			}
		}
		return true;
	}
	
	/**
	 * Builds the batch for an archive location with one item per original entry that has a
	 * document value. filesize defaults to 100000 when fsize is absent, and sysSize comes from
	 * getSystemSize using the transaction block size. As soon as an item or its user filters
	 * cannot be added, it clears m_batchPuts and returns false.
	 */
	private boolean makeNextBatch(asysTransState ts, nativeTrans nt, nativeCmdUsrContent c, String archive)
	{
		asysParmBundle b = (asysParmBundle) nt.m_orgData;
		ts.m_db.getCon(m_env.m_dbPool_Content);
		StringBuffer err = new StringBuffer();
		int fileCount = 0;
		// For each file, do the following:
		for(int i = 0; i < b.count(); i++) {
			asysParmHashtable e = (asysParmHashtable) b.get(i);
			String file = e.getValue("document");
			if(file == null || file.length() <= 0) continue;
			String fsize = e.getValue("fsize");
			long filesize = 100000;
			long sysSize = 100000;
			if(fsize != null) {
				filesize = Long.parseLong(fsize);
				sysSize = m_env.m_volumes.getSystemSize(filesize, nt.m_blockSize);
			}
			// fileCount counts only the entries that have a document, so m_eids must hold ids in
			// the same order as these entries; each file keeps the same id at every location.
			String eid = (String) nt.m_eids.elementAt(fileCount);
			fileCount++;
			// Add position as an element...
			boolean addOk = c.addBatchItem(nt, ts, archive, filesize, sysSize, file, eid, err);
			if(!addOk) {
				nt.m_batchPuts = null;
				return false;
			}
			// Re-add the filters if user-filters were added
			// to orginal FILE element...
			if(nt.m_batchPuts != null && nt.m_batchPuts.size() > 0) {
				// The item just added is the last one in m_batchPuts; its filters are replaced by
				// the transaction filters plus the validated user modules.
				nativeTrans.batchItem bi = (nativeTrans.batchItem) nt.m_batchPuts.elementAt(nt.m_batchPuts.size() - 1);
				// Set user filters...
				nt.m_userFilters = e.getValue("FILTER");
				nt.m_userFilterParms = e.getValue("FILTERPARMS");
				if(nt.m_userFilters.length() > 0) {
					String modules = c.validateUserFilters(nt, ts, archive, 1);
					if(modules.length() == 0) {
						nt.m_batchPuts = null;
						return false;
					}
					// The combined lists are joined with a semicolon, e.g. base filters "a" and
					// modules "b" give "a;b"; the parameter lists are joined the same way.
					if(nt.m_filters.length() > 0) {
						bi.m_filters = nt.m_filters + ";" + modules;
						bi.m_filterParms = nt.m_filterParms + ";" + nt.m_userFilterParms;
					} else {
						bi.m_filters = modules;
						bi.m_filterParms = nt.m_userFilterParms;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Builds the batch for a cache location, reserving space file by file. Files the cache answers
	 * with "$$SKIP$$" are left out, so the batch may be empty and m_curCache unset, which callers
	 * treat as a skipped cache. Each added file raises m_curCacheSize; e.g. files of 2000 and 3000
	 * bytes leave 5000 reserved.
	 */
	private boolean makeNextCacheBatch(asysTransState ts, nativeTrans nt, nativeCmdUsrContent c, String cacheId)
	{
		asysParmBundle b = (asysParmBundle) nt.m_orgData;
		Object con =ts.m_db.getCon(m_env.m_dbPool_Content);
		StringBuffer err = new StringBuffer();
		int fileCount = 0;
		// Reserve cache space for each file and add it to the batch.
		for(int i = 0; i < b.count(); i++) {
			asysParmHashtable e = (asysParmHashtable) b.get(i);
			String file = e.getValue("document");
			if(file == null || file.length() <= 0) continue;
			String fsize = e.getValue("fsize");
			long filesize = 100000;
			long sysSize = 100000;
			if(fsize != null) {
				filesize = Long.parseLong(fsize);
				sysSize = m_env.m_volumes.getSystemSize(filesize, nt.m_blockSize);
			}
			String eid = (String) nt.m_eids.elementAt(fileCount);
			fileCount++;
			String archive = m_env.m_caches.reserveSpace(con, cacheId, filesize, m_isUnicode, err);
			// A lookup failure cancels every reservation of the transaction, earlier locations
			// included, before the error state is set.
			if(archive.equals("") && err.length() > 0) {
				ts.m_resRcode = 3;
				ts.m_resReason = 6705;
				ts.m_resDefMsg = "Error accessing the cache definition tables (%1).";
				ts.m_resIns1 = err.toString();
				ts.m_state = 8;
				rollbackCache(nt, true);
				return false;
			}
			if(archive.equals("")) {
				// No cache space is available yet.  We need to wait here.
				ts.m_state = 1;
				ts.m_db.m_needPool = m_env.m_dbPool_Content;
				// While waiting, the partial batch and this location's pending reservation are
				// dropped, so nothing from this location stays reserved.
				nt.m_batchPuts = null;
				rollbackCache(nt, false);
				nt.m_curCacheEles = null;
				return false;
			}
			if(!archive.equals("$$SKIP$$")) {
				// Add position as an element...
				boolean addOk = c.addBatchItem(nt, ts, archive, filesize, filesize, file, eid, err);
				if(!addOk) {
					nt.m_batchPuts = null;
					rollbackCache(nt, false);
					return false;
				}
				nt.m_curCache = cacheId;
				nt.m_curCacheSize += filesize;
				if(nt.m_curCacheEles == null) {
					nt.m_curCacheEles = new Vector<>();
				}
				// This stores the position among the files sent (fileCount - 1). updateDbStatus
				// uses it as an index into m_eids.
				nt.m_curCacheEles.addElement(Integer.toString(fileCount - 1));
			}
		}
		return true;
	}
	
	/**
	 * Commits each recorded cache reservation and queues one asysCacheObject insert per file
	 * stored in that cache. All inserts go out in one JDBC batch on the main pool connection,
	 * while the space changes use the content pool connection. Any failure sets state 8, closes
	 * the statement and returns false; a failure before the execute step leaves the queued inserts
	 * unrun.
	 */
	private boolean updateDbStatus(asysTransState ts, nativeTrans nt)
	{
		StringBuffer err = new StringBuffer();
		Object con = ts.m_db.getCon(m_env.m_dbPool);
		Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
		// For each file, add the corresponding cache status.
		// We need to update the CACHE record and the CACHEOBJECT
		// table.
		// We'll do this all in a batch for speed.
		if(nt.m_allCaches != null) {
			Statement cbatch = nativeSql.getBatchStatement((Connection) con, err);
			for(int i = 0; i < nt.m_allCaches.size(); i++) {
				String cache = (String) nt.m_allCaches.elementAt(i);
				String ssize = (String) nt.m_allCacheSize.elementAt(i);
				long csize = Long.parseLong(ssize);
				String asizestr = (String) nt.m_allCacheSizeAfter.elementAt(i);
				long asize = Long.parseLong(asizestr);
				int iret = 0;
				// The size after the put is passed only when it is known (above -1) and differs
				// from the reserved size; e.g. reserved 5000 with 4096 after passes 4096, while an
				// after size of -1 or 5000 passes -1.
				if(asize > -1 && asize != csize) {
					iret = m_env.m_caches.commitSpaceChange(ccon, cache, csize, asize, m_isUnicode, err);
				} else {
					iret = m_env.m_caches.commitSpaceChange(ccon, cache, csize, -1, m_isUnicode, err);
				}
				if(iret != 0) {
					ts.m_resRcode = 3;
					ts.m_resReason = 6756;
					ts.m_resDefMsg = "Error updating asysCache table to reflect the current cache size (%1).";
					ts.m_resIns1 = err.toString();
					ts.m_state = 8;
					try { cbatch.close(); }
					catch(Exception e) { }
					return false;
				}
				Vector eles = (Vector) nt.m_allCacheEles.elementAt(i);
				// Insert object....
				long current = asysAgentData.getCurrentTimeMillis();
				// One timestamp is taken per cache and shared by all of its rows.
				String dateStr = m_idFormatter.format(new java.util.Date(current));
				String tmpStr = "";
				for(int j = 0; j < eles.size(); j++) {
					// Each element is a file position; it is mapped through m_eids to the element
					// id written to the row.
					int idx = Integer.parseInt((String) eles.elementAt(j));
					String eid = (String) nt.m_eids.elementAt(idx);
					String sql = "";
					// Timestamp expression for the database type.
					if(m_dbType == 2 || m_dbType == 6 || m_dbType == 8) {
						tmpStr = "TO_DATE('"+dateStr+"', 'YYYY-MM-DD HH24:MI:SS')";
					} else if(m_dbType == 3) {
						tmpStr = "CURRENT TIMESTAMP";
					} else if(m_dbType == 1 || m_dbType == 4 || m_dbType == 5) {
						tmpStr = "'"+dateStr+"'";
					} else if(m_dbType == 7) {
						tmpStr = "CURRENT";
					} else if(m_dbType == 9) {
						tmpStr = "CURRENT_TIMESTAMP";
					}
					
					// Single quotes in the cache and element ids are doubled so they stay inside
					// the SQL string literals.
					sql = "insert into "+m_prefix+"asysCacheObject values('"+cache.replace("'", "''")+"','"+eid.replace("'", "''")+"'," + tmpStr + ")";
					boolean ret = nativeSql.addBatchStatement(cbatch, sql, err);
					if(!ret) {
						ts.m_resRcode = 3;
						ts.m_resReason = 6757;
						ts.m_resDefMsg = "Error updating asysCacheObject table (%1).";
						ts.m_resIns1 = err.toString();
						ts.m_state = 8;
						try { cbatch.close(); }
						catch(Exception e) { }
						return false;
					}
				}
			}
			// The batch runs only after every cache has been committed and every row has been
			// queued.
			boolean ok = nativeSql.executeBatchSql(cbatch, err);
			if(!ok) {
				ts.m_resRcode = 3;
				ts.m_resReason = 6757;
				ts.m_resDefMsg = "Error updating asysCacheObject table (%1).";
				ts.m_resIns1 = err.toString();
				ts.m_state = 8;
				try { cbatch.close(); }
				catch(Exception e) { }
				return false;
			}
		}
		return true;
	}

	/**
	 * This method processes single copies from create to multiple archives.
	 */
	public boolean singleCopyContinue(asysTransState ts, nativeTrans nt,
			nativeCmdUsrContent c)
	{
		// Runs the same location loop as batchCreateContinue, for one file being copied. Each
		// successful location becomes a batch item built from the put results. After each new put
		// is prepared, ts.m_resParm carries the target's archiveid, its addr as machine and port
		// joined by a colon (e.g. port 7000 gives "<machine>:7000"), and its volume.
		cclassSnapshot ss = (cclassSnapshot) nt.m_cclass;
		if(nt.m_ccStage == 1) {
			if(!nt.m_putRcode.equals("0")) {
				if(ss.isCommitRequired(nt.m_ccCommitIndex - 1)) {
					ts.m_resRcode = 3;
					ts.m_resReason = 6752;
					ts.m_resDefMsg = "A required commit location (%1) failed (%2).  The entire transaction will be aborted.";
					ts.m_resIns1 = nt.m_targetAgent;
					ts.m_resIns2 = nt.m_putErrMsg;
					ts.m_state = 8;
					return false;
				}
				// An optional location failed; the flag is left in the original parameters and the
				// loop moves on.
				nt.m_orgParms.setValue("optionalfail", "true");
			} else {
				// If it succeeds, then save the details of where this batch
				// went...
				/******************
				 * re-use code from batch feature.
				 ******************/
				nativeTrans.batchItem bi = nt.newBatchItem();
				// The new item takes over the result fields of the put that just finished.
				bi.m_putId = nt.m_putId;
				bi.m_putVol = nt.m_putVol;
				bi.m_putKey = nt.m_putKey;
				bi.m_putSize = nt.m_putSize;
				bi.m_putSizeAfter = nt.m_putSizeAfter;
				bi.m_blockSize = nt.m_blockSize;
				bi.m_autoWritable = nt.m_autoWritable;
				bi.m_checksum = nt.m_checksum;
				bi.m_UsageAlgorithm = nt.m_UsageAlgorithm;
				if(nt.m_curCache != null) {
					if(nt.m_allCaches == null) {
						nt.m_allCaches = new Vector<>();
						nt.m_allCacheSize = new Vector<>();
						nt.m_allCacheEles = new Vector<>();
						nt.m_allCacheSizeAfter = new Vector<>();
					}
					nt.m_allCaches.addElement(nt.m_curCache);
					nt.m_allCacheSize.addElement(Long.toString(nt.m_curCacheSize));
					nt.m_allCacheSizeAfter.addElement(Long.toString(nt.m_putSizeAfter));
					// For single puts the element entry is the put id itself, not a vector of
					// positions.
					nt.m_allCacheEles.addElement(nt.m_putId);
					nt.m_curCache = null;
					nt.m_curCacheSize = 0;
				} else {
					if(nt.m_allArchives == null) {
						nt.m_allArchives = new Vector<>();
					}
					nt.m_allArchives.addElement(nt.m_targetAgent);
				}
			}
		}
		// A failed optional location is skipped.
		// Are there more locations?
		nt.m_ccStage = 2;
		StringBuffer target = new StringBuffer();
		int locType = ss.getCommitTarget(nt.m_ccCommitIndex, target);
		if(locType == 1) {
			// There is a next location.  Try to send to it.
			boolean ok = makeNextSingle(ts, nt, c, target.toString());
			if(ok) {
				// Set params so that we can return info....
				nt.m_copyVol = nt.m_targetVol;
				nt.m_copyAgent = nt.m_targetAgent;
				nt.m_copyMach = nt.m_targetMach;
				nt.m_copyPort = nt.m_targetPort;

				asysParmHashtable p = new asysParmHashtable();
				p.setValue("archiveid", nt.m_copyAgent);
				p.setValue("addr", nt.m_copyMach + ":" + 
						Integer.toString(nt.m_copyPort));
				p.setValue("volume", nt.m_copyVol);
				ts.m_resParm = p;

				nt.m_ccCommitIndex++;
				nt.m_ccStage = 1;
				nt.m_action = nativeTrans.FILECOPY;
				nt.m_subState = 1;
			}
			return false;
		}
		if(locType == 2) {
			boolean ok = makeNextCacheSingle(ts, nt, c, target.toString());
			// makeNextCacheSingle sets m_curCache to the cache id, or to an empty string when the
			// cache said "$$SKIP$$", so m_curCache is not null once ok is true.
			if(ok && !nt.m_curCache.equals("")) {
				nt.m_copyVol = nt.m_targetVol;
				nt.m_copyAgent = nt.m_targetAgent;
				nt.m_copyMach = nt.m_targetMach;
				nt.m_copyPort = nt.m_targetPort;

				asysParmHashtable p = new asysParmHashtable();
				p.setValue("archiveid", nt.m_copyAgent);
				p.setValue("addr", nt.m_copyMach + ":" + 
						Integer.toString(nt.m_copyPort));
				p.setValue("volume", nt.m_copyVol);
				ts.m_resParm = p;

				nt.m_ccCommitIndex++;
				nt.m_ccStage = 1;
				nt.m_action = nativeTrans.FILECOPY;
				nt.m_subState = 1;
			} else if(ok) {
				// The cache was skipped.  Move on to the next location.
				nt.m_ccCommitIndex++;
				return singleCopyContinue(ts, nt, c);
			}
			return false;
		}
		// No more locations.  All that needs to be done is to commit the
		// database changes before returning the list of archives back to
		// the client.
		if(nt.m_batchPuts == null) {
			// m_batchPuts is checked here instead of m_ccPrevBatchs, because single puts record
			// their results as batch items.
			ts.m_resRcode = 3;
			ts.m_resReason = 6753;
			ts.m_resDefMsg = "No archives can be written to processing a content class.  The whole transaction will be aborted.failed.";
			ts.m_state = 8;
			return false;
		}
		boolean dbOk = updateSingleDbStatus(ts, nt);
		if(!dbOk) return false;
		return true;
	}
	
	/**
	 * Add single.
	 */
	public boolean singleCreateContinue(asysTransState ts, nativeTrans nt,
			nativeCmdUsrContent c)
	{
		// Runs the same location loop for a single new file and prepares FILEPUT actions. Unlike
		// the copy flow, it sets no result parameters and does not mark optional failures.
		cclassSnapshot ss = (cclassSnapshot) nt.m_cclass;
		if(nt.m_ccStage == 1) {
			if(!nt.m_putRcode.equals("0")) {
				if(ss.isCommitRequired(nt.m_ccCommitIndex - 1)) {
					ts.m_resRcode = 3;
					ts.m_resReason = 6752;
					ts.m_resDefMsg = "A required commit location (%1) failed (%2).  The entire transaction will be aborted.";
					ts.m_resIns1 = nt.m_targetAgent;
					ts.m_resIns2 = nt.m_putErrMsg;
					ts.m_state = 8;
					return false;
				}
			} else {
				// If it succeeds, then save the details of where this batch
				// went...
				/******************
				 *  re-use code from batch feature.
				 ******************/
				nativeTrans.batchItem bi = nt.newBatchItem();
				bi.m_putId = nt.m_putId;
				bi.m_putVol = nt.m_putVol;
				bi.m_putKey = nt.m_putKey;
				bi.m_putSize = nt.m_putSize;
				bi.m_putSizeAfter = nt.m_putSizeAfter;
				bi.m_blockSize = nt.m_blockSize;
				bi.m_autoWritable = nt.m_autoWritable;
				bi.m_checksum = nt.m_checksum;
				bi.m_UsageAlgorithm = nt.m_UsageAlgorithm;
				
				// The description starts with the retention period,
				// separated from the rest by "::".
				if (ts.m_descr != null && ts.m_descr.length() > 0){
					// E.g. "30::rest" gives a retention period of 30. Without "::" the whole
					// description must be an integer, or parseInt throws NumberFormatException.
					String[] arrVal = ts.m_descr.split("::");
					bi.m_retentionPeriod = Integer.parseInt(arrVal[0]);
				}
					
				if(nt.m_curCache != null) {
					if(nt.m_allCaches == null) {
						nt.m_allCaches = new Vector<>();
						nt.m_allCacheSize = new Vector<>();
						nt.m_allCacheEles = new Vector<>();
						nt.m_allCacheSizeAfter = new Vector<>();						
					}
					nt.m_allCaches.addElement(nt.m_curCache);
					nt.m_allCacheSize.addElement(Long.toString(nt.m_curCacheSize));
					nt.m_allCacheSizeAfter.addElement(Long.toString(nt.m_putSizeAfter));
					nt.m_allCacheEles.addElement(nt.m_putId);
					nt.m_curCache = null;
					nt.m_curCacheSize = 0;
				} else {
					if(nt.m_allArchives == null) {
						nt.m_allArchives = new Vector<>();
					}
					nt.m_allArchives.addElement(nt.m_targetAgent);
				}
			}
		}
		// A failed optional location is skipped.
		// Are there more locations?
		nt.m_ccStage = 2;
		StringBuffer target = new StringBuffer();
		int locType = ss.getCommitTarget(nt.m_ccCommitIndex, target);
		if(locType == 1) {
			// There is a next location.  Try to send to it.
			boolean ok = makeNextSingle(ts, nt, c, target.toString());
			if(ok) {
				nt.m_ccCommitIndex++;
				nt.m_ccStage = 1;
				nt.m_action = nativeTrans.FILEPUT;
				nt.m_subState = 1;
			}
			return false;
		}
		if(locType == 2) {
			boolean ok = makeNextCacheSingle(ts, nt, c, target.toString());
			if(ok && !nt.m_curCache.equals("")) {
				nt.m_ccCommitIndex++;
				nt.m_ccStage = 1;
				nt.m_action = nativeTrans.FILEPUT;
				nt.m_subState = 1;
			} else if(ok) {
				// The cache was skipped.  Move on to the next location.
				nt.m_ccCommitIndex++;
				return singleCreateContinue(ts, nt, c);
			}
			return false;
		}
		// No more locations.  All that needs to be done is to commit the
		// database changes before returning the list of archives back to
		// the client.
		if(nt.m_batchPuts == null) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6753;
			ts.m_resDefMsg = "No archives can be written to processing a content class.  The whole transaction will be aborted.failed.";
			ts.m_state = 8;
			return false;
		}
		boolean dbOk = updateSingleDbStatus(ts, nt);
		if(!dbOk) return false;
		return true;
	}
	
	/**
	 * Prepares a single put of the original FILE to an archive location, with FSIZE parsed as a
	 * long, or 100000 when it is missing.
	 */
	private boolean makeNextSingle(asysTransState ts, nativeTrans nt, nativeCmdUsrContent c, String archive)
	{
		String file = nt.m_orgParms.getValue("FILE");
		String fsize = nt.m_orgParms.getValue("FSIZE");
		long filesize = 100000;
		if(fsize != null) {
			filesize = Long.parseLong(fsize);
		}
		
		StringBuffer err = new StringBuffer();
		
		return c.addSingleItem(ts, nt, archive, file, filesize, err);
	}
	
	/**
	 * Reserves space for the original FILE in a cache and prepares the put. On success m_curCache
	 * holds the cache id, or an empty string when the cache answered "$$SKIP$$" and no put was
	 * prepared. Reserved bytes accumulate in m_curCacheSize.
	 */
	private boolean makeNextCacheSingle(asysTransState ts, nativeTrans nt, nativeCmdUsrContent c, String cacheId)
	{
		String file = nt.m_orgParms.getValue("FILE");
		String fsize = nt.m_orgParms.getValue("FSIZE");
		long filesize = 100000;
		if(fsize != null) {
			filesize = Long.parseLong(fsize);
		}
		
		StringBuffer err = new StringBuffer();
		Object con =ts.m_db.getCon(m_env.m_dbPool_Content);

		String archive = m_env.m_caches.reserveSpace(con, cacheId, filesize, m_isUnicode, err);
		// A lookup failure cancels all reservations of the transaction.
		if(archive.equals("") && err.length() > 0) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6705;
			ts.m_resDefMsg = "Error accessing the cache definition tables (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
			rollbackCache(nt, true);
			return false;
		}
		if(archive.equals("")) {
			// No cache space is available yet.  We need to wait here.
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool_Content;
			nt.m_batchPuts = null;
			return false;
		}
		if(!archive.equals("$$SKIP$$")) {
			// Add position as an element...
			boolean addOk = c.addSingleItem(ts, nt, archive, file, 
					filesize, err);
			if(!addOk) {
				// A failed add releases only the reservation pending for this location.
				rollbackCache(nt, false);
				return false;
			}
			nt.m_curCache = cacheId;
			nt.m_curCacheSize += filesize;
		} else {
			nt.m_curCache = "";
		}
		return true;
	}
	
	/**
	 * Commits each recorded cache reservation the same way as updateDbStatus, then inserts one
	 * cache object row per cache right away through nativeSql.insertCacheObject on the main pool
	 * connection. Every row uses nt.m_putId; the ids stored in m_allCacheEles are not read here.
	 * The first failure stops the loop, so caches handled earlier stay committed.
	 */
	private boolean updateSingleDbStatus(asysTransState ts, nativeTrans nt)
	{
		StringBuffer err = new StringBuffer();
		Object con = ts.m_db.getCon(m_env.m_dbPool);
		Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
		// For each cache, update the CACHE record and the CACHEOBJECT
		// table.
		if(nt.m_allCaches != null) {
			for(int i = 0; i < nt.m_allCaches.size(); i++) {
				String cache = (String) nt.m_allCaches.elementAt(i);
				String ssize = (String) nt.m_allCacheSize.elementAt(i);
				long csize = Long.parseLong(ssize);
				String asizestr = (String) nt.m_allCacheSizeAfter.elementAt(i);
				long asize = Long.parseLong(asizestr);
				int iret = 0;
				// Same rule as in updateDbStatus: the after size is passed only when it is known
				// and different from the reserved size.
				if(asize > -1 && asize != csize) {
					iret = m_env.m_caches.commitSpaceChange(ccon, cache, csize, asize, m_isUnicode, err);
				} else {
					iret = m_env.m_caches.commitSpaceChange(ccon, cache, csize, -1, m_isUnicode, err);
				}
				if(iret != 0) {
					ts.m_resRcode = 3;
					ts.m_resReason = 6756;
					ts.m_resDefMsg = "Error updating asysCache table to reflect the current cache size (%1).";
					ts.m_resIns1 = err.toString();
					ts.m_state = 8;
					return false;
				}
				// Insert object....
				boolean ret = nativeSql.insertCacheObject((Connection) con, cache, 
						nt.m_putId, asysAgentData.getCurrentTimeMillis(), m_isUnicode, 
						m_prefix, err);
				if(!ret) {
					ts.m_resRcode = 3;
					ts.m_resReason = 6757;
					ts.m_resDefMsg = "Error updating asysCacheObject table (%1).";
					ts.m_resIns1 = err.toString();
					ts.m_state = 8;
					return false;
				}
			}
		}
		return true;
	}
}
