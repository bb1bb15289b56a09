/*
 * Routes content-management admin subcommands for archives, volumes, filters and caches to
 * handlers that read or change definitions through four store objects, each using a connection
 * taken from the pool named by m_pool. Read handlers pass a result set, together with the
 * "ADMIN_*" filter token, back on the transaction state. Write handlers first run a
 * check*AdminLevel gate on the record's admin class, and run only when m_auth already holds the
 * needed token. They then commit or roll back the pool, depending on the store's return code. The
 * set*Results helpers turn store return codes into transState fields: m_state, m_db.m_needPool,
 * m_resData and the m_res* error fields.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.data.asysadmin.asysArchive;
import com.melrelix.agents.data.asysadmin.asysCCache;
import com.melrelix.agents.data.asysadmin.asysFilter;
import com.melrelix.agents.data.asysadmin.asysVolume;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransState;

import java.util.Hashtable;
import java.util.Vector;

/**
Class to handle administration of 'Content Management'
commands for the user admin agent NativeAgent code.
*/

public class nativeCmdAdmContent {
	/**
	 * Archive definition store. Besides archive records it also holds the archive-to-volume and
	 * archive-to-filter links, which is why volume and filter deletes call it before their own
	 * store.
	 */
	private asysArchive m_archive;
	private asysVolume m_volume;
	private asysFilter m_filter;
	private asysCCache m_cache;
	/**
	 * Name of the database pool. Every connection comes from it, and every commit, rollback and
	 * m_needPool request names it.
	 */
	private String m_pool;
	
	/**
	 * Keeps the four stores and the pool name for the life of the object. No method reassigns
	 * them, so one instance serves every content subcommand against that pool.
	 */
	public nativeCmdAdmContent(asysArchive archive, asysVolume volume, asysFilter filter, asysCCache cache, String pool) {
			m_archive = archive;
			m_volume = volume;
			m_filter = filter;
			m_cache = cache;
			m_pool = pool;
		}
	/**
	 * Dispatches on params.m_subCmd to exactly one handler. A subcommand with no matching case
	 * falls through without touching transState, so the caller keeps whatever state it already
	 * had.
	 */
	public void handleContentTrans(asysTransState transState, asysParmHashtable params) {
			switch (params.m_subCmd) {
			case asysCmnd.NATIVE_ADM_GETARCHIVES:{
						handleGetArchives(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_GETARCHIVEVOLUMES:{
						handleGetArchiveVolumes(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_GETARCHIVEVOLUMES_CNT:{
						handleGetArchiveVolumesCnt(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_GETARCHIVEFILTERS:{
						handleGetArchiveFilters(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_GETVOLUMEARCHIVES:{
						handleGetVolumeArchives(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_GETFILTERARCHIVES:{
						handleGetFilterArchives(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_GETSERVERARCHIVES:{
						handleGetServerArchives(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_GETARCHIVERECORD:{
						handleGetArchiveRecord(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_ADDARCHIVE:{
						handleAddArchive(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_UPDARCHIVE:{
						handleUpdArchive(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_DELARCHIVE:{
						handleDelArchive(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_ADDARCHIVEVOLUME:{
						handleAddArchiveVolume(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_DELARCHIVEVOLUME:{
						handleDelArchiveVolume(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_UPDARCHIVEVOLUME:{
						handleUpdArchiveVolume(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_ADDARCHIVEFILTER:{
						handleAddArchiveFilter(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_DELARCHIVEFILTER:{
						handleDelArchiveFilter(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_GETUNASSIGNEDVOLUMES:{
						handleGetUnassignedVolumes(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_GETVOLUMES:{
						handleGetVolumes(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_GETVOLUMES_CNT:{
						handleGetVolumesCnt(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_ADDVOLUME:{
						handleAddVolume(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_UPDVOLUME:{
						handleUpdVolume(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_DELVOLUME:{
						handleDelVolume(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_GETFILTERS:{
						handleGetFilters(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_ADDFILTER:{
						handleAddFilter(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_UPDFILTER:{
						handleUpdFilter(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_DELFILTER:{
						handleDelFilter(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_GETCACHES:{
						handleGetCaches(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_ADDCACHE:{
						handleAddCache(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_UPDCACHE:{
						handleUpdCache(transState, params);
					}
					break;				
			case asysCmnd.NATIVE_ADM_DELCACHE:{
						handleDelCache(transState, params);
					}
					break;				
			}
		}
	/**
	 * Read-only list of all archives, so there is no admin-level check and no commit. The result
	 * set goes to setArchiveResults with the "ADMIN_*" token.
	 */
	private void handleGetArchives(asysTransState transState, asysParmHashtable params) {
	 		Object con = transState.m_db.getCon(m_pool);
	 		asysParmResult res = new asysParmResult();
	 		StringBuffer err = new StringBuffer();
	 		int ret = m_archive.getAdminResults(con, res, err);

	 		setArchiveResults(ret, res, transState, err, "ADMIN_*");

		}
	/**
	 * Same read pattern as handleGetArchives, narrowed to archives linked to the given volumeid,
	 * which is passed to m_archive unchecked.
	 */
	private void handleGetVolumeArchives(asysTransState transState, asysParmHashtable params) {
	 		Object con = transState.m_db.getCon(m_pool);
			String id = params.getValue("volumeid");
	 		asysParmResult res = new asysParmResult();
	 		StringBuffer err = new StringBuffer();
	 		int ret = m_archive.getAdminVolumeResults(con, id, res, err);

	 		setArchiveResults(ret, res, transState, err, "ADMIN_*");

		}
	/**
	 * Archives linked to the given filterid; same read pattern and result handling as the other
	 * archive lists.
	 */
	private void handleGetFilterArchives(asysTransState transState, asysParmHashtable params) {
	 		Object con = transState.m_db.getCon(m_pool);
			String id = params.getValue("filterid");
	 		asysParmResult res = new asysParmResult();
	 		StringBuffer err = new StringBuffer();
	 		int ret = m_archive.getAdminFilterResults(con, id, res, err);

	 		setArchiveResults(ret, res, transState, err, "ADMIN_*");

		}
	/**
	 * Single archive record by archiveid, returned through the same path as the archive lists.
	 */
	private void handleGetArchiveRecord(asysTransState transState, asysParmHashtable params) {
	 		Object con = transState.m_db.getCon(m_pool);
			String id = params.getValue("archiveid");
	 		asysParmResult res = new asysParmResult();
	 		StringBuffer err = new StringBuffer();
	 		int ret = m_archive.getAdminRecordResults(con, id, res, err);

	 		setArchiveResults(ret, res, transState, err, "ADMIN_*");

		}
	/**
	 * Archives for the given serverid; same read pattern as the other archive lists.
	 */
	private void handleGetServerArchives(asysTransState transState, asysParmHashtable params) {
	 		Object con = transState.m_db.getCon(m_pool);
			String id = params.getValue("serverid");
	 		asysParmResult res = new asysParmResult();
	 		StringBuffer err = new StringBuffer();
	 		int ret = m_archive.getAdminServerResults(con, id, res, err);

	 		setArchiveResults(ret, res, transState, err, "ADMIN_*");

		}
	/**
	 * Two-step read: the archive's volume list comes from m_archive, then the volume rows for that
	 * list come from m_volume on the same connection.
	 */
	private void handleGetArchiveVolumes(asysTransState transState, asysParmHashtable params) {
	 		Object con = transState.m_db.getCon(m_pool);
	 		StringBuffer err = new StringBuffer();
			String id = params.getValue("archiveid");
			String startPos = params.getValue("startpos");
			String rowNum = params.getValue("rownum");
			// A null vector means the lookup failed. Whether err was filled then decides between
			// code 1 and code 2 below.
			Vector avols = m_archive.getArchiveVolumes(con, id, err);
			if (avols != null) {
		 		asysParmResult res = new asysParmResult();
				int ret = 0;		
				// Paging is used only when startpos is non-empty. In that case rownum must also
				// parse, or Integer.parseInt throws NumberFormatException. Example: startpos "20"
				// and rownum "10" call the paged overload with 20 and 10.
				if (startPos != null && startPos.length() > 0) 
					ret = m_volume.getAdminArchiveResults(con, avols, res, err, Integer.parseInt(startPos), Integer.parseInt(rowNum));
				else 
					ret = m_volume.getAdminArchiveResults(con, avols, res, err);
				setVolumeResults(ret, res, transState, err, "ADMIN_*");
			}
			else if (err.length() == 0) 
			{
				// No vector and no error text is reported as code 1 (needs a pool connection). It
				// goes through the archive messages because m_volume was never reached.
				setArchiveResults(1, null, transState, err, "");
			}
			else setArchiveResults(2, null, transState, err, "");	

		}
	/**
	 * Count variant of handleGetArchiveVolumes, with no paging; a null vector is handled the same
	 * way.
	 */
	private void handleGetArchiveVolumesCnt(asysTransState transState, asysParmHashtable params) {
	 		Object con = transState.m_db.getCon(m_pool);
	 		StringBuffer err = new StringBuffer();
			String id = params.getValue("archiveid");
			Vector avols = m_archive.getArchiveVolumes(con, id, err);
			if (avols != null) {
		 		asysParmResult res = new asysParmResult();
				int ret = 0;		
				ret = m_volume.getAdminArchiveResultsCnt(con, avols, res, err);
				setVolumeResults(ret, res, transState, err, "ADMIN_*");
			}
			else if (err.length() == 0) 
			{
				setArchiveResults(1, null, transState, err, "");
			}
			else setArchiveResults(2, null, transState, err, "");			
		}
	/**
	 * Filter version of handleGetArchiveVolumes: the archive's filter links come first, then
	 * filter rows from m_filter. Success is reported through setFilterResults, failures of the
	 * link lookup through setArchiveResults.
	 */
	private void handleGetArchiveFilters(asysTransState transState, asysParmHashtable params) {
	 		Object con = transState.m_db.getCon(m_pool);
			String id = params.getValue("archiveid");
	 		StringBuffer err = new StringBuffer();
			Vector filters = m_archive.getArchiveFilters(con, id, err);
			if (filters != null) {
		 		asysParmResult res = new asysParmResult();
				int ret = m_filter.getAdminArchiveResults(con, filters, res, err);
				setFilterResults(ret, res, transState, err, "ADMIN_*");
			}
			else if (err.length() == 0) 
			{
				setArchiveResults(1, null, transState, err, "");
			}
			else setArchiveResults(2, null, transState, err, "");	

		}
	/**
	 * When creating, the check runs with exists false, so the requested adminsclass itself is the
	 * class tested; there is no stored record yet to read it from.
	 */
	private void handleAddArchive(asysTransState transState, asysParmHashtable params) {
	 		StringBuffer err = new StringBuffer();
			String adminSClass = params.getValue("adminsclass");
			if (checkArchiveAdminLevel(transState, adminSClass, "ADMIN_CREATE", false, null, err)) {		
		 		Object con = transState.m_db.getCon(m_pool);
		 		// blocksize defaults to 1 and autowritable to 0 when absent or empty. mrank, drank
		 		// and usage have no default and must parse as integers.
		 		int blocksize = 1;
		 		int autowritable = 0;
		 		String tmp = params.getValue("blocksize");
		 		if (tmp != null && tmp.length() > 0)
		 			blocksize = Integer.parseInt(tmp);
		 		tmp = params.getValue("autowritable");
		 		if (tmp != null && tmp.length() > 0)
		 			autowritable = Integer.parseInt(tmp);
		 		int ret = m_archive.create(con, params.getValue("archiveid"), params.getValue("descr"), 
		 			params.getValue("server"), Integer.parseInt(params.getValue("mrank")), 
		 			Integer.parseInt(params.getValue("drank")), Integer.parseInt(params.getValue("usage")), adminSClass,
		 			blocksize, autowritable, err);
		 		// Writes pass a null res. On ret 0, setArchiveResults therefore reaches its last
		 		// branch and sets m_state to 8.
		 		setArchiveResults(ret, null, transState, err, "");
		 		// Commit or rollback depends only on ret, so any nonzero code, including 1, rolls
		 		// the pool back.
		 		if (ret == 0) transState.setPoolCommit(m_pool);
		 			else transState.setPoolRollback(m_pool);
			}
		}
	/**
	 * Update has two gates joined by &&, so checkChangeSClass is skipped when the first fails. The
	 * caller must hold ADMIN_UPDATE on the record's current class, and
	 * nativeUtils.checkChangeSClass must accept the move from that class to the requested
	 * adminsclass.
	 */
	private void handleUpdArchive(asysTransState transState, asysParmHashtable params) {
	 		StringBuffer err = new StringBuffer();
	 		StringBuffer oldSClass = new StringBuffer();
			String id = params.getValue("archiveid");
			// With exists true the check reads the stored class for id and appends it to
			// oldSClass. This is the only way that buffer gets filled before checkChangeSClass
			// reads it.
			if (checkArchiveAdminLevel(transState, id, "ADMIN_UPDATE", true, oldSClass, err) && 
				nativeUtils.checkChangeSClass(transState, oldSClass.toString(), params.getValue("adminsclass"))) {		
		 		Object con = transState.m_db.getCon(m_pool);
		 		int blocksize = 1;
		 		int autowritable = 0;
		 		String tmp = params.getValue("blocksize");
		 		if (tmp != null && tmp.length() > 0)
		 			blocksize = Integer.parseInt(tmp);
		 		tmp = params.getValue("autowritable");
		 		if (tmp != null && tmp.length() > 0)
		 			autowritable = Integer.parseInt(tmp);
		 		int ret = m_archive.update(con, params.getValue("archiveid"), params.getValue("descr"), 
		 			params.getValue("server"), Integer.parseInt(params.getValue("mrank")), 
		 			Integer.parseInt(params.getValue("drank")), Integer.parseInt(params.getValue("usage")), 
		 			params.getValue("adminsclass"), blocksize, autowritable, err);
		 		setArchiveResults(ret, null, transState, err, "");
		 		if (ret == 0) transState.setPoolCommit(m_pool);
		 			else transState.setPoolRollback(m_pool);
			}
		}
	/**
	 * Needs ADMIN_DELETE on the archive's stored class. Unlike the volume and filter deletes, no
	 * link-removal step runs first here.
	 */
	private void handleDelArchive(asysTransState transState, asysParmHashtable params) {
	 		StringBuffer err = new StringBuffer();
			String id = params.getValue("archiveid");
			if (checkArchiveAdminLevel(transState, id, "ADMIN_DELETE", true, null, err)) {		
		 		Object con = transState.m_db.getCon(m_pool);
		 		int ret = m_archive.delete(con, id, err);
		 		setArchiveResults(ret, null, transState, err, "");
		 		if (ret == 0) transState.setPoolCommit(m_pool);
		 			else transState.setPoolRollback(m_pool);
			}
		}
	/**
	 * Linking a volume changes the archive, so the gate is ADMIN_UPDATE on the archive's class and
	 * no volume check is made. fillorder must parse as an integer.
	 */
	private void handleAddArchiveVolume(asysTransState transState, asysParmHashtable params) {
	 		StringBuffer err = new StringBuffer();
			String archiveid = params.getValue("archiveid");
			if (checkArchiveAdminLevel(transState, archiveid, "ADMIN_UPDATE", true, null, err)) {		
		 		Object con = transState.m_db.getCon(m_pool);
		 		int ret = m_archive.addVolume(con, archiveid, params.getValue("volid"), Integer.parseInt(params.getValue("fillorder")), err);
		 		setArchiveResults(ret, null, transState, err, "");
		 		if (ret == 0) transState.setPoolCommit(m_pool);
		 			else transState.setPoolRollback(m_pool);
			}
		}
	/**
	 * Unlinks volid from the archive under the same archive ADMIN_UPDATE gate.
	 */
	private void handleDelArchiveVolume(asysTransState transState, asysParmHashtable params) {
	 		StringBuffer err = new StringBuffer();
			String archiveid = params.getValue("archiveid");
			if (checkArchiveAdminLevel(transState, archiveid, "ADMIN_UPDATE", true, null, err)) {		
		 		Object con = transState.m_db.getCon(m_pool);
		 		int ret = m_archive.removeVolume(con, archiveid, params.getValue("volid"), err);
		 		setArchiveResults(ret, null, transState, err, "");
		 		if (ret == 0) transState.setPoolCommit(m_pool);
		 			else transState.setPoolRollback(m_pool);
			}
		}
	/**
	 * Moves a linked volume within the archive's order. direction is parsed as an integer and
	 * passed to changeVolumeOrder unchanged.
	 */
	private void handleUpdArchiveVolume(asysTransState transState, asysParmHashtable params) {
	 		StringBuffer err = new StringBuffer();
			String archiveid = params.getValue("archiveid");
			if (checkArchiveAdminLevel(transState, archiveid, "ADMIN_UPDATE", true, null, err)) {		
		 		Object con = transState.m_db.getCon(m_pool);
		 		int ret = m_archive.changeVolumeOrder(con, archiveid, params.getValue("volid"),
		 			Integer.parseInt(params.getValue("direction")), err);
		 		setArchiveResults(ret, null, transState, err, "");
		 		if (ret == 0) transState.setPoolCommit(m_pool);
		 			else transState.setPoolRollback(m_pool);
			}
		}
	/**
	 * Links filter fid with an integer usage and a parms string, guarded by ADMIN_UPDATE on the
	 * archive's class.
	 */
	private void handleAddArchiveFilter(asysTransState transState, asysParmHashtable params) {
	 		StringBuffer err = new StringBuffer();
			String archiveid = params.getValue("archiveid");
			if (checkArchiveAdminLevel(transState, archiveid, "ADMIN_UPDATE", true, null, err)) {		
		 		Object con = transState.m_db.getCon(m_pool);
		 		int ret = m_archive.addFilter(con, archiveid, params.getValue("fid"),
		 			Integer.parseInt(params.getValue("usage")), params.getValue("parms"), err);
		 		setArchiveResults(ret, null, transState, err, "");
		 		if (ret == 0) transState.setPoolCommit(m_pool);
		 			else transState.setPoolRollback(m_pool);
			}
		}
	/**
	 * Unlinks filter fid from the archive under the same archive ADMIN_UPDATE gate.
	 */
	private void handleDelArchiveFilter(asysTransState transState, asysParmHashtable params) {
	 		StringBuffer err = new StringBuffer();
			String archiveid = params.getValue("archiveid");
			if (checkArchiveAdminLevel(transState, archiveid, "ADMIN_UPDATE", true, null, err)) {		
		 		Object con = transState.m_db.getCon(m_pool);
		 		int ret = m_archive.removeFilter(con, archiveid, params.getValue("fid"), err);
		 		setArchiveResults(ret, null, transState, err, "");
		 		if (ret == 0) transState.setPoolCommit(m_pool);
		 			else transState.setPoolRollback(m_pool);
			}
		}
	/**
	 * All volumes, optionally paged. The same startpos and rownum rule applies as in
	 * handleGetArchiveVolumes.
	 */
	private void handleGetVolumes(asysTransState transState, asysParmHashtable params) {
	 		Object con = transState.m_db.getCon(m_pool);
	 		asysParmResult res = new asysParmResult();
	 		StringBuffer err = new StringBuffer();
	 		String startPos = params.getValue("startpos");
	 		String rowNum = params.getValue("rownum");
	 		int ret = 0;
	 		if (startPos != null && startPos.length() > 0) 
	 			ret = m_volume.getAdminResults(con, res, err, Integer.parseInt(startPos), Integer.parseInt(rowNum));
	 		else ret = m_volume.getAdminResults(con, res, err);

	 		setVolumeResults(ret, res, transState, err, "ADMIN_*");

		}
	/**
	 * Count of all volumes; no paging parameters are read.
	 */
	private void handleGetVolumesCnt(asysTransState transState, asysParmHashtable params) {
	 		Object con = transState.m_db.getCon(m_pool);
	 		asysParmResult res = new asysParmResult();
	 		StringBuffer err = new StringBuffer();
	 		int ret = m_volume.getAdminResultsCnt(con, res, err);
	 		setVolumeResults(ret, res, transState, err, "ADMIN_*");
		}
	/**
	 * m_archive returns a Hashtable of volumes already linked to archives, and m_volume builds
	 * results from it. A null table is handled like the null vectors in the other two-step reads.
	 */
	private void handleGetUnassignedVolumes(asysTransState transState, asysParmHashtable params) {
	 		StringBuffer err = new StringBuffer();
	 		Object con = transState.m_db.getCon(m_pool);
			Hashtable avols = m_archive.getAssignedVolumes(con, err);
			if (avols != null) {
		 		asysParmResult res = new asysParmResult();
				int ret = m_volume.getUnassignedAdminResults(con, avols, res, err);
				setVolumeResults(ret, res, transState, err, "ADMIN_*");
			}
			else if (err.length() == 0) 
			{
				setArchiveResults(1, null, transState, err, "");
			}
			else setArchiveResults(2, null, transState, err, "");			
		}
	/**
	 * usableSpace defaults to 0 and physicalParm to an empty string. max and left must parse as
	 * longs, and recover and status as integers.
	 */
	private void handleAddVolume(asysTransState transState, asysParmHashtable params) {
	 		StringBuffer err = new StringBuffer();
			String adminSClass = params.getValue("adminsclass");
			if (checkVolumeAdminLevel(transState, adminSClass, "ADMIN_CREATE", false, null, err)) {		
		 		Object con = transState.m_db.getCon(m_pool);
		 		long lusable = 0;
		 		String usableSpace = params.getValue("usableSpace");
		 		if (usableSpace != null && usableSpace.length() > 0) 
		 			lusable = Long.parseLong(params.getValue("usableSpace"));
		 		String physicalParm = params.getValue("physicalParm");
		 		// Replacing null with an empty string means create always receives a non-null
		 		// physicalParm.
		 		if (physicalParm == null) physicalParm = "";
		 		int ret = m_volume.create(con, params.getValue("volumeid"), params.getValue("descr"), 
		 			Long.parseLong(params.getValue("max")), Long.parseLong(params.getValue("left")),	
		 			Integer.parseInt(params.getValue("recover")), Integer.parseInt(params.getValue("status")), adminSClass,
		 			physicalParm, lusable, err);
		 		setVolumeResults(ret, null, transState, err, "");
		 		if (ret == 0) transState.setPoolCommit(m_pool);
		 			else transState.setPoolRollback(m_pool);
			}
		}
	/**
	 * Same two gates as handleUpdArchive, using the volume's stored class; the optional fields get
	 * the same defaults as handleAddVolume.
	 */
	private void handleUpdVolume(asysTransState transState, asysParmHashtable params) {
	 		StringBuffer err = new StringBuffer();
	 		StringBuffer oldSClass = new StringBuffer();
			String id = params.getValue("volumeid");
			if (checkVolumeAdminLevel(transState, id, "ADMIN_UPDATE", true, oldSClass, err) && 
				nativeUtils.checkChangeSClass(transState, oldSClass.toString(), params.getValue("adminsclass")))	{	
		 		Object con = transState.m_db.getCon(m_pool);
		 		long lusable = 0;
		 		String usableSpace = params.getValue("usableSpace");
		 		if (usableSpace != null && usableSpace.length() > 0) 
		 			lusable = Long.parseLong(params.getValue("usableSpace"));
		 		String physicalParm = params.getValue("physicalParm");
		 		if (physicalParm == null) physicalParm = "";
		 		int ret = m_volume.update(con, params.getValue("volumeid"), params.getValue("descr"), 
		 			Long.parseLong(params.getValue("max")), Long.parseLong(params.getValue("left")),	
		 			Integer.parseInt(params.getValue("recover")), Integer.parseInt(params.getValue("status")), 
		 			params.getValue("adminsclass"), physicalParm, lusable, err);
		 		setVolumeResults(ret, null, transState, err, "");
		 		if (ret == 0) transState.setPoolCommit(m_pool);
		 			else transState.setPoolRollback(m_pool);
			}
		}
	/**
	 * Order matters here. The volume's links are removed from the archives first, then the volume
	 * record is deleted, both on a connection from m_pool; the commit or rollback below applies to
	 * that pool.
	 */
	private void handleDelVolume(asysTransState transState, asysParmHashtable params) {
	 		StringBuffer err = new StringBuffer();
			String id = params.getValue("volumeid");
			if (checkVolumeAdminLevel(transState, id, "ADMIN_DELETE", true, null, err)) {		
		 		Object con = transState.m_db.getCon(m_pool);
		 		int ret2 = 0;
		 		int ret = m_archive.removeAllVolumes(con, id, err);
		 		// If unlinking fails, the volume delete is not attempted and the code is reported
		 		// with archive reason 6703. Example: ret 0 and ret2 2 report reason 6704 and roll
		 		// back.
		 		if (ret == 0) {
		 			ret2 = m_volume.delete(con, id, err);
			 		setVolumeResults(ret2, null, transState, err, "");
		 		}
		 		else setArchiveResults(ret, null, transState, err, "");	
		 		// Commits only when both steps returned 0. ret2 stays 0 when the second step is
		 		// skipped, but ret is then nonzero anyway.
		 		if (ret == 0 && ret2 == 0) 
		 			transState.setPoolCommit(m_pool);
		 		else transState.setPoolRollback(m_pool);	
			}
		}
	/**
	 * Read of all filters with the "ADMIN_*" token; no admin-level check.
	 */
	private void handleGetFilters(asysTransState transState, asysParmHashtable params) {
	 		Object con = transState.m_db.getCon(m_pool);
	 		asysParmResult res = new asysParmResult();
	 		StringBuffer err = new StringBuffer();
	 		int ret = m_filter.getAdminResults(con, res, err);
	 		setFilterResults(ret, res, transState, err, "ADMIN_*");
		}
	/**
	 * type must parse as an integer. module and types are passed as strings along with the
	 * requested class.
	 */
	private void handleAddFilter(asysTransState transState, asysParmHashtable params) {
	 		StringBuffer err = new StringBuffer();
			String adminSClass = params.getValue("adminsclass");
			if (checkFilterAdminLevel(transState, adminSClass, "ADMIN_CREATE", false, null, err)) {		
		 		Object con = transState.m_db.getCon(m_pool);
		 		int ret = m_filter.create(con, params.getValue("filterid"), params.getValue("descr"), 
		 			Integer.parseInt(params.getValue("type")), params.getValue("module"), params.getValue("types"), adminSClass, err);
		 		setFilterResults(ret, null, transState, err, "");
		 		if (ret == 0) transState.setPoolCommit(m_pool);
		 			else transState.setPoolRollback(m_pool);
			}
		}
	/**
	 * Same two gates as the other updates, using the filter's stored class.
	 */
	private void handleUpdFilter(asysTransState transState, asysParmHashtable params) {
	 		StringBuffer err = new StringBuffer();
	 		StringBuffer oldSClass = new StringBuffer();
			String id = params.getValue("filterid");
			if (checkFilterAdminLevel(transState, id, "ADMIN_UPDATE", true, oldSClass, err) && 
				nativeUtils.checkChangeSClass(transState, oldSClass.toString(), params.getValue("adminsclass"))) {		
		 		Object con = transState.m_db.getCon(m_pool);
		 		int ret = m_filter.update(con, params.getValue("filterid"), params.getValue("descr"), 
		 			Integer.parseInt(params.getValue("type")), params.getValue("module"), params.getValue("types"), 
		 			params.getValue("adminsclass"), err);
		 		setFilterResults(ret, null, transState, err, "");
		 		if (ret == 0) transState.setPoolCommit(m_pool);
		 			else transState.setPoolRollback(m_pool);
			}
		}
	/**
	 * Same two-step delete as handleDelVolume: the filter's archive links are removed with
	 * removeAllFilters, then the filter record is deleted. A first-step failure is reported with
	 * the archive messages.
	 */
	private void handleDelFilter(asysTransState transState, asysParmHashtable params) {
	 		StringBuffer err = new StringBuffer();
			String id = params.getValue("filterid");
			if (checkFilterAdminLevel(transState, id, "ADMIN_DELETE", true, null, err)) {		
		 		Object con = transState.m_db.getCon(m_pool);
		 		int ret2 = 0;	 		
		 		int ret = m_archive.removeAllFilters(con, id, err);
		 		if (ret == 0) {
		 			ret2 = m_filter.delete(con, id, err);
			 		setFilterResults(ret2, null, transState, err, "");		
		 		}
		 		else setArchiveResults(ret, null, transState, err, "");	
		 		if (ret == 0 && ret2 == 0) 
		 			transState.setPoolCommit(m_pool);
		 		else transState.setPoolRollback(m_pool);
			}
		}
	/**
	 * Read of all caches with the "ADMIN_*" token; no admin-level check.
	 */
	private void handleGetCaches(asysTransState transState, asysParmHashtable params) {
	 		Object con = transState.m_db.getCon(m_pool);
	 		asysParmResult res = new asysParmResult();
	 		StringBuffer err = new StringBuffer();
	 		int ret = m_cache.getAdminResults(con, res, err);
	 		setCacheResults(ret, res, transState, err, "ADMIN_*");
		}
	/**
	 * max and current must parse as longs, and overflow and type as integers. archive is passed as
	 * a plain string.
	 */
	private void handleAddCache(asysTransState transState, asysParmHashtable params) {
	 		StringBuffer err = new StringBuffer();
			String adminSClass = params.getValue("adminsclass");
			if (checkCacheAdminLevel(transState, adminSClass, "ADMIN_CREATE", false, null, err)) {		
		 		Object con = transState.m_db.getCon(m_pool);
		 		int ret = m_cache.create(con, params.getValue("cacheid"), params.getValue("descr"), 
		 			Long.parseLong(params.getValue("max")), Long.parseLong(params.getValue("current")), 
		 			params.getValue("archive"), Integer.parseInt(params.getValue("overflow")), Integer.parseInt(params.getValue("type")), 
		 			adminSClass, err);
		 		setCacheResults(ret, null, transState, err, "");
		 		if (ret == 0) transState.setPoolCommit(m_pool);
		 			else transState.setPoolRollback(m_pool);
			}
		}
	/**
	 * Same two gates as the other updates, using the cache's stored class.
	 */
	private void handleUpdCache(asysTransState transState, asysParmHashtable params) {
	 		StringBuffer err = new StringBuffer();
	 		StringBuffer oldSClass = new StringBuffer();
			String id = params.getValue("cacheid");
			if (checkCacheAdminLevel(transState, id, "ADMIN_UPDATE", true, oldSClass, err) && 
				nativeUtils.checkChangeSClass(transState, oldSClass.toString(), params.getValue("adminsclass"))) {	
		 		Object con = transState.m_db.getCon(m_pool);
		 		int ret = m_cache.update(con, params.getValue("cacheid"), params.getValue("descr"), 
		 			Long.parseLong(params.getValue("max")), Long.parseLong(params.getValue("current")), 
		 			params.getValue("archive"), Integer.parseInt(params.getValue("overflow")), 
		 			Integer.parseInt(params.getValue("type")), params.getValue("adminsclass"), err);
		 		setCacheResults(ret, null, transState, err, "");
		 		if (ret == 0) transState.setPoolCommit(m_pool);
		 			else transState.setPoolRollback(m_pool);
			}
		}
	/**
	 * Deletes only the cache record; no link-removal step runs before it.
	 */
	private void handleDelCache(asysTransState transState, asysParmHashtable params) {
	 		StringBuffer err = new StringBuffer();
			String id = params.getValue("cacheid");
			if (checkCacheAdminLevel(transState, id, "ADMIN_DELETE", true, null, err)) {	
		 		Object con = transState.m_db.getCon(m_pool);
		 		int ret = m_cache.delete(con, id, err);
		 		setCacheResults(ret, null, transState, err, "");
		 		if (ret == 0) transState.setPoolCommit(m_pool);
		 			else transState.setPoolRollback(m_pool);
			}
		}
	// ret: 1 = a pool connection is needed, 2 = error accessing the tables
	private void setArchiveResults(int ret, asysParmResult res, asysTransState transState, StringBuffer err, String access) {
			// ret is tested before res, so any result set is dropped when ret is 1 or 2. Any other
			// ret with a non-null res counts as success.
			if (ret == 1) {
				transState.m_state = 1;
				transState.m_db.m_needPool = m_pool;
			}
			else if (ret == 2) {
				// Table error: return code 3 and reason 6703. The err text goes into m_resIns1,
				// next to a message that has a %1 placeholder.
				transState.m_resRcode = 3;
				transState.m_resReason = 6703;
				transState.m_resDefMsg = "Error accessing the archive definition tables (%1).";
				transState.m_resIns1 = err.toString();
				transState.m_state = 8;
			}
			else if (res != null) {
				// Read success stores the data and adds the caller's access pattern ("ADMIN_*" for
				// every read here) as a filter token. Writes pass null res and fall to the final
				// branch.
				transState.m_resData = res;
				transState.m_auth.addFilterResToken(access); 			
				transState.m_state = 7;
			}
			else {
				transState.m_state = 8;
			}
		}
	/**
	 * Admin-level gate for archive writes. With exists true it reads the class from the stored
	 * record; otherwise id is the class itself. Example: class "X", level ADMIN_UPDATE, no token
	 * held: the token is added, m_state becomes 7, false is returned, and the handler does nothing
	 * more on this call.
	 */
	private boolean checkArchiveAdminLevel(asysTransState transState, String id, String level, boolean exists, StringBuffer adminRet, StringBuffer err) {
			boolean okContinue = false;
	 		Object con = transState.m_db.getCon(m_pool);
			String adminSClass = "";
			if (exists) {
				adminSClass = m_archive.getAdminSClass(con, id, err);
				if (adminRet != null)
					adminRet.append(adminSClass);
			}
			else
				adminSClass = id;
			// A non-empty class is used only while err is still empty.
			if (adminSClass.length() != 0 && err.length() == 0) {
				// A missing token is added to m_auth and m_state is set to 7. The operation runs
				// only when getAccessToken already returns a token.
				if (transState.m_auth.getAccessToken(adminSClass, level) == null) {
					transState.m_auth.addAccessToken(adminSClass, level); 
					transState.m_state = 7;
				}
				else okContinue = true;
			}
			else if (adminSClass.length() == 0 && err.length() > 0) 
				setArchiveResults(2, null, transState, err, "");			
			else if (adminSClass.length() == 0 && err.length() == 0) 
				setArchiveResults(1, null, transState, err, "");
			// okContinue becomes true only on the path where the token already exists.
			return okContinue;			
		}
	/**
	 * Same as setArchiveResults, but with reason 6704 and the volume table message.
	 */
	private void setVolumeResults(int ret, asysParmResult res, asysTransState transState, StringBuffer err, String access) {
			if (ret == 1) {
				transState.m_state = 1;
				transState.m_db.m_needPool = m_pool;
			}
			else if (ret == 2) {
				transState.m_resRcode = 3;
				transState.m_resReason = 6704;
				transState.m_resDefMsg = "Error accessing the volume definition tables (%1).";
				transState.m_resIns1 = err.toString();
				transState.m_state = 8;
			}
			else if (res != null) {
				transState.m_resData = res;
				transState.m_auth.addFilterResToken(access); 			
				transState.m_state = 7;
			}
			else {
				transState.m_state = 8;
			}
		}
	/**
	 * Volume version of checkArchiveAdminLevel: the stored class comes from m_volume and failures
	 * are reported through setVolumeResults.
	 */
	private boolean checkVolumeAdminLevel(asysTransState transState, String id, String level, boolean exists, StringBuffer adminRet, StringBuffer err) {
			boolean okContinue = false;
	 		Object con = transState.m_db.getCon(m_pool);		
			String adminSClass = "";
			if (exists) {
				adminSClass = m_volume.getAdminSClass(con, id, err);
				if (adminRet != null)
					adminRet.append(adminSClass);
			}
			else
				adminSClass = id;
			if (adminSClass.length() != 0 && err.length() == 0) {
				if (transState.m_auth.getAccessToken(adminSClass, level) == null) {
					transState.m_auth.addAccessToken(adminSClass, level); 
					transState.m_state = 7;
				}
				else okContinue = true;
			}
			else if (adminSClass.length() == 0 && err.length() > 0) 
				setVolumeResults(2, null, transState, err, "");			
			else if (adminSClass.length() == 0 && err.length() == 0) 
				setVolumeResults(1, null, transState, err, "");	
			return okContinue;	
		}
	/**
	 * Same as setArchiveResults, but with reason 6705 and the cache table message.
	 */
	private void setCacheResults(int ret, asysParmResult res, asysTransState transState, StringBuffer err, String access) {
			if (ret == 1) {
				transState.m_state = 1;
				transState.m_db.m_needPool = m_pool;
			}
			else if (ret == 2) {
				transState.m_resRcode = 3;
				transState.m_resReason = 6705;
				transState.m_resDefMsg = "Error accessing the cache definition tables (%1).";
				transState.m_resIns1 = err.toString();
				transState.m_state = 8;
			}
			else if (res != null) {
				transState.m_resData = res;
				transState.m_auth.addFilterResToken(access); 			
				transState.m_state = 7;
			}
			else {
				transState.m_state = 8;
			}
		}
	/**
	 * Cache version of checkArchiveAdminLevel: the stored class comes from m_cache and failures
	 * are reported through setCacheResults.
	 */
	private boolean checkCacheAdminLevel(asysTransState transState, String id, String level, boolean exists, StringBuffer adminRet, StringBuffer err) {
			boolean okContinue = false;
	 		Object con = transState.m_db.getCon(m_pool);		
			String adminSClass = "";
			if (exists) {
				adminSClass = m_cache.getAdminSClass(con, id, err);
				if (adminRet != null)
					adminRet.append(adminSClass);
			}
			else
				adminSClass = id;
			if (adminSClass.length() != 0 && err.length() == 0) {
				if (transState.m_auth.getAccessToken(adminSClass, level) == null) {
					transState.m_auth.addAccessToken(adminSClass, level); 
					transState.m_state = 7;
				}
				else okContinue = true;
			}
			else if (adminSClass.length() == 0 && err.length() > 0) 
				setCacheResults(2, null, transState, err, "");			
			else if (adminSClass.length() == 0 && err.length() == 0) 
				setCacheResults(1, null, transState, err, "");	
			return okContinue;	
		}
	/**
	 * Same as setArchiveResults, but with reason 6706 and the filter table message.
	 */
	private void setFilterResults(int ret, asysParmResult res, asysTransState transState, StringBuffer err, String access) {
			if (ret == 1) {
				transState.m_state = 1;
				transState.m_db.m_needPool = m_pool;
			}
			else if (ret == 2) {
				transState.m_resRcode = 3;
				transState.m_resReason = 6706;
				transState.m_resDefMsg = "Error accessing the filter definition tables (%1).";
				transState.m_resIns1 = err.toString();
				transState.m_state = 8;
			}
			else if (res != null) {
				transState.m_resData = res;
				transState.m_auth.addFilterResToken(access); 			
				transState.m_state = 7;
			}
			else {
				transState.m_state = 8;
			}
		}
	/**
	 * Filter version of checkArchiveAdminLevel: the stored class comes from m_filter and failures
	 * are reported through setFilterResults.
	 */
	private boolean checkFilterAdminLevel(asysTransState transState, String id, String level, boolean exists, StringBuffer adminRet, StringBuffer err) {
			boolean okContinue = false;
	 		Object con = transState.m_db.getCon(m_pool);		
			String adminSClass = "";
			if (exists) {
				adminSClass = m_filter.getAdminSClass(con, id, err);
				if (adminRet != null)
					adminRet.append(adminSClass);
			}
			else
				adminSClass = id;
			if (adminSClass.length() != 0 && err.length() == 0) {
				if (transState.m_auth.getAccessToken(adminSClass, level) == null) {
					transState.m_auth.addAccessToken(adminSClass, level); 
					transState.m_state = 7;
				}
				else okContinue = true;
			}
			else if (adminSClass.length() == 0 && err.length() > 0) 
				setFilterResults(2, null, transState, err, "");			
			else if (adminSClass.length() == 0 && err.length() == 0) 
				setFilterResults(1, null, transState, err, "");	
			return okContinue;	
		}								
	}
