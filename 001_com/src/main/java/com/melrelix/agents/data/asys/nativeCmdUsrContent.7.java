package com.melrelix.agents.data.asys;
import com.melrelix.agents.asysLogIF;
import com.melrelix.agents.data.asysAgentData;
import com.melrelix.agents.data.asysadmin.asysArchive;
import com.melrelix.agents.data.asysadmin.asysContentParser;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.agents.data.asysadmin.cclassSnapshot;
import com.melrelix.agents.data.asysadmin.domainSnapshot;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;

import java.sql.Connection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class nativeCmdUsrContent {	
	private nativeMain m_env;
	private boolean m_isUnicode = false;
	private int m_dbType = 0;
	private String m_prefix = "";
	private asysLogIF m_log;
	/**
	 * Finishes a single or batch upload: records each stored copy in the content element table and
	 * commits its volume space change. On return, m_action 4 means done, 8 means another copy must
	 * be sent to the archive in ts.m_resParm, and 5 with m_state set to 1 means a pooled
	 * connection must be obtained first.
	 */
	private void copySingleComplete(asysTransState ts, nativeTrans nt) {
		nt.m_action = 5;
		
		// Both connections are fetched before any work, so a missing one defers the whole step
		// with no partial inserts to undo.
		Object con = ts.m_db.getCon(m_env.m_dbPool);	
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;	
		}		
		Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);	
		if (ccon == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool_Content;
			return;	
		}
		
		// Reason 510 marks a failed read from the source archive; another archive holding the
		// content is tried before the put is treated as a failure.
		if (!nt.m_putRcode.equals("0") && nt.m_putReason.trim().equals("510")) {
			m_log.logMessage(6717,"Error (%1) retrieving content to a client file from archive %2.  Other archives will be tried.", nt.m_getErrMsg, nt.m_targetAgent);
			int gotOne = selectNextArchive(nt, ts);
			// A zero result means another source archive was chosen into the m_copy fields; the
			// file size is kept in FSIZE so the next transfer can reuse it.
			if (gotOne == 0) {
				asysParmHashtable p = new asysParmHashtable();
				p.setValue("archiveid", nt.m_copyAgent);
				p.setValue("addr", nt.m_copyMach + ":" + Integer.toString(nt.m_copyPort));
				p.setValue("volume", nt.m_copyVol);
				ts.m_resParm = p;
				nt.m_orgParms.setValue("FSIZE", Long.toString(nt.m_fileSize));
				nt.m_subState = 1;
				nt.m_action = 8;
				return;
			}
		}

		
		String cclass = "";
		if (nt.m_cclass != null) {
			// With a content class, that handler decides whether this copy ends the work; false
			// means it has already set the next action or the error.
			boolean cont = m_env.m_cmdUserCClass.singleCopyContinue(ts, nt, this);
			if (!cont) return;
			cclass = nt.m_targetCClass;
		} else {
			if (!nt.m_putRcode.equals("0")) {
				// Without a content class there is no retry, so the reserved volume space is
				// released before the error is reported.
				m_env.m_volumes.cancelSpaceChange(nt.m_targetVol, nt.m_fileSize, nt.m_blockSize, nt.getVolumeToken());
				ts.m_resRcode = 3;
				ts.m_resReason = 6708;
				ts.m_resDefMsg = "Error uploading a file(s) from a client to an archive agent (%1).";
				ts.m_resIns1 = "Reason=" + nt.m_putReason + " : " + nt.m_putErrMsg;
				ts.m_state = 8;
				return;
			}	
		}
		
		
		// The hint stays at this ceiling unless a content class gives rule expressions to
		// evaluate.
		int checkHint = 2000000000;
		if (cclass != null && cclass.length() > 1) {
			cclassSnapshot ss = (cclassSnapshot) nt.m_cclass;
			
			int curTime = (int)(asysAgentData.getCurrentTimeMillis()/1000L);
			checkHint = calcCheckhint(curTime, curTime, ss, "", nt.m_allArchives, nt.m_allCaches);
		}	
		
		StringBuffer err = new StringBuffer();	
		if (nt.m_batchPuts == null) {
			int retention = 0;
			if (ts.m_descr != null && ts.m_descr.length() > 0) {
				// The description holds the retention first, then "::". A non-numeric first field
				// makes parseInt throw.
				String[] tmp = ts.m_descr.split("::");
				retention = Integer.parseInt(tmp[0]);
			}
			long current = asysAgentData.getCurrentTimeMillis();
			
			long putsize = 0;
			// A positive after-size that differs from the sent size is what the archive actually
			// stored, so that value is recorded. For example, sent 1000 and after 400 records 400;
			// an after-size of -1 keeps 1000.
			if (nt.m_putSizeAfter > -1 && nt.m_putSizeAfter != nt.m_putSize) {
				putsize = nt.m_putSizeAfter;
			} else {
				putsize = nt.m_putSize;
			}
			// A checksum of "0" or null is stored as an empty string.
			boolean ok = nativeSql.insertContentElement((Connection)con, nt.m_putId, nt.m_putVol, nt.m_putKey, putsize, current, current, (1), cclass, "", checkHint, current, retention, nt.m_checksum != null && !nt.m_checksum.equals("0") ? nt.m_checksum : "", m_isUnicode, m_prefix, err);
			if (!ok) {
				ts.setAllPoolRollback();
				
				ts.m_resRcode = 3;
				ts.m_resReason = 6709;
				ts.m_resDefMsg = "Error inserting into the asysContentElement table (%1).";
				ts.m_resIns1 = err.toString();
				ts.m_state = 8;
				return;
			}			
			// The element insert is committed only together with the volume update below; a
			// failure there rolls back every pool, including this insert.
			ts.setPoolCommit(m_env.m_dbPool);
			
			int spaceChange = m_env.m_volumes.commitSpaceChange(ccon, nt.m_putVol, nt.m_UsageAlgorithm, nt.m_putSize, nt.m_putSizeAfter, nt.m_blockSize, m_env.m_kernal.m_shell.m_farmEnabled, m_isUnicode, err, nt.getVolumeToken());
			if (spaceChange != 0) {
				ts.setAllPoolRollback();

				ts.m_resRcode = 3;
				ts.m_resReason = 6711;
				ts.m_resDefMsg = "Error updating volume %1 status record. (%2).";
				ts.m_resIns1 = nt.m_putVol;
				ts.m_resIns2 = err.toString();
				ts.m_state = 8;
				return;
			}
			ts.setPoolCommit(m_env.m_dbPool_Content);			
		} else {
			for (int i = 0; i < nt.m_batchPuts.size(); i++) {	
				nativeTrans.batchItem bi = (nativeTrans.batchItem) nt.m_batchPuts.elementAt(i);
				
				int retention = 0;
				// Values of -2 or less leave the retention at 0.
				if (bi.m_retentionPeriod > (-2)) retention =  bi.m_retentionPeriod;
				long current = asysAgentData.getCurrentTimeMillis();
				
				long putsize = 0;
				if (bi.m_putSizeAfter > -1 && bi.m_putSizeAfter != bi.m_putSize) {
					putsize = bi.m_putSizeAfter;
				} else {
					putsize = bi.m_putSize;
				}
				
				boolean ok = nativeSql.insertContentElement((Connection)con, bi.m_putId, bi.m_putVol, bi.m_putKey, putsize, current, current, (1), cclass, "", checkHint, current, retention, bi.m_checksum != null && !bi.m_checksum.equals("0") ? bi.m_checksum : "", m_isUnicode, m_prefix, err);
				if (!ok) {
					ts.setAllPoolRollback();
					
					ts.m_resRcode = 3;
					ts.m_resReason = 6709;
					ts.m_resDefMsg = "Error inserting into the asysContentElement table (%1).";
					ts.m_resIns1 = err.toString();
					ts.m_state = 8;
					return;
				}

				// The volume token always comes from the parent transaction, even though the sizes
				// come from the batch item.
				int spaceChange = m_env.m_volumes.commitSpaceChange(ccon, bi.m_putVol, bi.m_UsageAlgorithm, bi.m_putSize, bi.m_putSizeAfter, bi.m_blockSize, m_env.m_kernal.m_shell.m_farmEnabled, m_isUnicode, err, nt.getVolumeToken());
				if (spaceChange != 0) {
					ts.setAllPoolRollback();

					ts.m_resRcode = 3;
					ts.m_resReason = 6711;
					ts.m_resDefMsg = "Error updating volume %1 status record. (%2).";
					ts.m_resIns1 = bi.m_putVol;
					ts.m_resIns2 = err.toString();
					ts.m_state = 8;
					resetOrginalParms(nt, ts);
					return;
				}
				// The content pool is committed per item, so items already done keep their volume
				// changes even when a later item fails.
				ts.setPoolCommit(m_env.m_dbPool_Content);					
			}
			ts.setPoolCommit(m_env.m_dbPool);
		}
		nt.m_action = 4;
	}	
	/**
	 * Starts migrating one element: loads where its content lives, works out from the content
	 * class rules which archives it should be in, and starts a copy to the first missing one. When
	 * nothing is missing, subState 2 with action 5 ends the move.
	 */
	private void startSingleMig(asysTransState ts, nativeTrans nt) {
		nt.m_action = 5;
		String eid = nt.m_orgParms.getValue("EID");
		String fullId = eid;
		eid = nativeCmdUsrElement.convertExternalId(eid);
		
		String filters = nt.m_orgParms.getValue("FILTER");
		String filterParms = nt.m_orgParms.getValue("FILTERPARMS");
		
		
		Object con = ts.m_db.getCon(m_env.m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;	
		}
		StringBuffer err = new StringBuffer();
		
		// m_locs is loaded only on the first pass; when the step re-runs after waiting for a
		// connection, the cached locations and snapshots are reused.
		if (nt.m_locs == null) {
			nt.m_elementId = eid;
			nt.m_userFilters = filters;
			nt.m_userFilterParms = filterParms;
			nt.m_fullId = fullId;
			
			Object mcon = ts.m_db.getCon(m_env.m_mainPool);
			Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);

			
			if (!nativeSql.getElementArchives((Connection)con, eid, nt, m_dbType, m_prefix, err)) {
				ts.m_resRcode = 3;
				ts.m_resReason = 6715;
				ts.m_resDefMsg = "Error reading or accessing the asysContentElement table. (%1).";
				ts.m_resIns1 = err.toString();
				ts.m_state = 8;
				return;
			}
			if (nt.m_locs.size() == 0) {
				ts.m_resRcode = 3;
				ts.m_resReason = 6716;
				ts.m_resDefMsg = "There are no available archives that can access content for element %1.";
				ts.m_resIns1 = eid;
				ts.m_state = 8;
				return;
			}
			// Domain details are needed only when more than one archive holds the content, so that
			// a source can be chosen.
			if (nt.m_locs.size() > 1) {
				domainSnapshot dss = new domainSnapshot();
				dss.setSource(nt.m_orgParms.getValue("hostname"), nt.m_orgParms.getValue("ipaddr"), 2);
				for (int i = 0; i < nt.m_locs.size(); i++) {
					nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc) nt.m_locs.elementAt(i);
					String archiveId = getVolumeArchive(ts, cloc.m_volumeId, err);
					// An empty archive id means getVolumeArchive has already set the error or the
					// wait state.
					if (archiveId.equals("")) return;
					dss.setArchive(archiveId);
				}
				
				boolean domainOk = dss.loadDetails(mcon, ccon, m_env.m_shEngineDefs, m_env.m_domains, m_env.m_archives, err);
				// A failure with no message means a connection was missing; the missing pool is
				// requested and the step re-runs.
				if (!domainOk && err.length() > 0) {
					ts.m_resRcode = 3;
					ts.m_resReason = 6759;
					ts.m_resDefMsg = "Error accessing the domain details from the database (%1).";
					ts.m_resIns1 = err.toString();
					ts.m_state = 8;
					return;					
				}
				if (!domainOk) {
					if (mcon == null) {
						ts.m_state = 1;
						ts.m_db.m_needPool = m_env.m_mainPool;
					} else if (ccon == null) {
						ts.m_state = 1;
						ts.m_db.m_needPool = m_env.m_dbPool_Content;
					}
					return;
				}
				nt.m_domainInfo = dss;
			}
		}
		nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc) nt.m_locs.elementAt(0);

		if (cloc.m_contentClassId.length() > 0) {	
			cclassSnapshot ss = (cclassSnapshot) nt.m_cclass;
			if (ss == null) {
				Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
				
				ss = m_env.m_cclasses.getSnapshot(ccon, cloc.m_contentClassId, err);
				// A null snapshot with no error text means the content connection was not ready.
				if (ss == null && err.length() == 0) {
					ts.m_state = 1;
					ts.m_db.m_needPool = m_env.m_dbPool_Content;
					return;
				}
				if (ss == null) {
					ts.m_resRcode = 3;
					ts.m_resReason = 6728;
					ts.m_resDefMsg = "Error accessing the xvarm content class or state definition tables (%1).";
					ts.m_resIns1 = err.toString();
					ts.m_state = 8;
					return;
				}
				nt.m_cclass = ss;
				
				String udata = nt.m_orgParms.getValue("UDATA");
				if (udata == null) udata = "";
	
				nt.m_targetCClass = ss.m_ContentClassId;
				nt.m_parsers = new Vector<>();
				
				Vector archives = makeArchiveVector(ts, nt.m_locs);
				
				
				asysParmResult glist = ss.makeOngoingList();
				
				nt.m_shouldBe = new Vector<>();
				nt.m_createTime = (int)(cloc.m_createDate.getTime()/1000L);
				nt.m_lastAccess = (int)(cloc.m_lastAccess.getTime()/1000L);
				boolean bret = calcShouldbe(glist, ccon, nt.m_createTime, nt.m_lastAccess, udata, archives, nt.m_shouldBe, nt.m_parsers, err);
				if (!bret) {
					ts.m_resRcode = 3;
					ts.m_resReason = 6728;
					ts.m_resDefMsg = "Error accessing the xvarm content class or state definition tables (%1).";
					ts.m_resIns1 = err.toString();
					ts.m_state = 8;
					return;
				}
				// Archive ids are written back by position, so archives must have the same order
				// and length as m_locs.
				for (int i = 0; i < archives.size(); i++) {
					nativeTrans.ContentLoc loc = (nativeTrans.ContentLoc)nt.m_locs.get(i);
					loc.m_archiveId = (String) archives.get(i);
				}
			}
					
			String targetArchive = "";
			targetArchive = findMovetoArchive(nt.m_locs, nt.m_shouldBe);
			if (targetArchive.length() < 1) {
				nt.m_subState = 2;
				nt.m_action = 5;
				return;
			}
			
			String file = nt.m_orgParms.getValue("FILE");		
			if (!addSingleItem(ts, nt, targetArchive, file, nt.m_fileSize, err)) {
				return;
			}
			
			nt.m_copyVol = nt.m_targetVol;
			nt.m_copyAgent=nt.m_targetAgent;
			nt.m_copyMach=nt.m_targetMach;
			nt.m_copyPort=nt.m_targetPort;
		
			// Zero means a source archive was found; the content is then fetched from it and sent
			// to the target.
			int gotOne = selectNextArchive(nt, ts);
			if (gotOne == 0) {
				asysParmHashtable p = new asysParmHashtable();
				p.setValue("archiveid", nt.m_copyAgent);
				p.setValue("addr", nt.m_copyMach + ":" + Integer.toString(nt.m_copyPort));
				p.setValue("volume", nt.m_copyVol);
				ts.m_resParm = p;
				nt.m_putId = nt.m_elementId;
				nt.m_orgParms.setValue("FSIZE", Long.toString(nt.m_fileSize));
				nt.m_subState = 2;
				nt.m_action = 8;
			}
		} else {
			ts.m_resRcode = 3;
			ts.m_resReason = 6709;
			ts.m_resDefMsg = "The batch create transaction specified a file to upload with no archive or content class identifier.";
			ts.m_state = 8;
			return;
		}		
	}
	/**
	 * Returns the first required archive that holds no copy yet, or "" when every required archive
	 * already has one.
	 */
	private String findMovetoArchive(Vector locs, Vector shouldBe) {
		for (int i = 0; i < shouldBe.size(); i++) {
			String target = (String) shouldBe.elementAt(i);
			
			boolean found = false;
			for (int j = 0; j < locs.size(); j++) {
				nativeTrans.ContentLoc el = (nativeTrans.ContentLoc) locs.elementAt(j);
				if (el.m_archiveId.equals(target)) {
					found = true;
					break;
				}
			}
			if (!found) return target;
		}
		return "";	
	}
	/**
	 * Queues deletes for copies in archives that are no longer required. ilocs counts copies that
	 * can still stand as a real copy (non-cache or expiring), and a delete is queued only while
	 * more than one remains, so the last copy is never removed. On a lookup failure the method
	 * returns early and keeps the deletes already queued.
	 */
	private void findDeleteArchive(asysTransState ts, nativeTrans nt, Vector shouldBe) {
		int ilocs = 0;
		for (int i = 0; i < nt.m_locs.size(); i++) {
			nativeTrans.ContentLoc el = (nativeTrans.ContentLoc) nt.m_locs.elementAt(i);
			if (el.m_cache.indexOf("##EXPIRE##") >= 0) ilocs++;
			if (el.m_cache.equals("")) ilocs++;			
		}
		for (int i = 0; i < nt.m_locs.size(); i++) {
			nativeTrans.ContentLoc el = (nativeTrans.ContentLoc) nt.m_locs.elementAt(i);
			
			boolean found = false;
			for (int j = 0; j < shouldBe.size(); j++) {
				String target = (String) shouldBe.elementAt(j);
				if (target.equals(el.m_archiveId)) {
					found = true;
					break;
				}
			}
			// Only non-cache copies are deleted; each delete lowers the count of remaining copies.
			if (!found && el.m_cache.equals("") && ilocs > 1) {
				
				nativeTrans.DeleteLoc dl = nt.newDLoc();
					
				StringBuffer err = new StringBuffer();
				asysArchive.ArchiveClass a = getArchive(ts, el.m_archiveId, err);
				if (a == null) return;
				asysEngines.Server s = getServer(ts, a.m_ServerId, err);
				if (s == null) return;
				dl.m_targetMach = s.m_RealAddress;
				dl.m_targetPort = s.m_Port;
				dl.m_elementid = el.m_elementId;
				dl.m_fileKey = el.m_fileKey;
				dl.m_fileSize = el.m_fileSize;
				dl.m_blockSize = el.m_blockSize;
				dl.m_targetAgent = el.m_archiveId;
				dl.m_targetVol = el.m_volumeId;
				if (nt.m_delLocs == null) nt.m_delLocs = new Vector<>();
				nt.m_delLocs.addElement(dl);
				ilocs--;
			}
		}		
	}	
	/**
	 * Unresolved volumes give "" entries, so the result stays aligned with locs by index.
	 */
	private Vector makeArchiveVector(asysTransState ts, Vector locs) {
		Vector ret = new Vector();
		StringBuffer err = new StringBuffer("");
		
		for (int i = 0; i < locs.size(); i++) {
			nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc)locs.elementAt(i);
			
			String archiveId = getVolumeArchive(ts, cloc.m_volumeId, err);
			ret.addElement(archiveId);
		}
		return ret;
	}	
	/**
	 * Evaluates each rule row against the element's age, access time, archives and user data.
	 * Column 0 is the expression, followed by pairs of archive id and type. Type "1" is an
	 * archive; any other type is a cache resolved to its archive. The Hashtable removes
	 * duplicates, so the order of shouldBe is not defined. Every parser is kept for later hint
	 * calculations.
	 */
	private boolean calcShouldbe(asysParmResult osstates, Object ccon, int age, int access, String uData, Vector archives, Vector shouldBe, Vector parsers, StringBuffer err) {
		Hashtable tmp = new Hashtable();	
		for (int i = 0; i < osstates.count(); i++) {
			asysParmVector row = osstates.get(i);
			String expr = row.get(0);
			
			asysContentParser parser = new asysContentParser();
			if (!parser.parse(expr)) {
				err.append("Content expression parser error");
				return false;
			}
			// Error text is cleared so a false result with no message counts as not matching, not
			// as a failure.
			err.setLength(0);
			boolean eret = parser.evalExpr(age, access, archives, uData, err);
			if (eret) {
				for (int idx = 1; row.count() > idx; idx+=2) {
					String archive = row.get(idx);
					String atype = row.get(idx + 1);
					
					if (atype.equals("1")) {
						tmp.put(archive, archive);
					} else {
						String ar = m_env.m_caches.getCacheArchive(ccon, archive, err);
						tmp.put(ar, ar);
					}
				}
			} else if (err.length() > 0) {
				return false;
			}
			parsers.addElement(parser);
		}
		Enumeration e = tmp.elements();
		while (e.hasMoreElements()) {
			shouldBe.addElement(e.nextElement());
		}
		return true;
	}	
	/**
	 * Returns the earliest time any rule would change its result: rules now true give the time
	 * they turn false, and the others the time they turn true. The value is 2000000000 when there
	 * are no parsers.
	 */
	public int calcCheckHint(nativeTrans nt, int age, int access, String uData, Vector archives) {
		boolean cur[] = new boolean[nt.m_parsers.size()];
		StringBuffer err = new StringBuffer();
		for (int i = 0; i < nt.m_parsers.size(); i++) {
			asysContentParser parser = (asysContentParser) nt.m_parsers.elementAt(i);
			boolean eret = parser.evalExpr(age, access, archives, uData, err);
			cur[i] = eret;
		}
		
		int m_lowest = 2000000000;
		for (int i = 0; i < nt.m_parsers.size(); i++) {
			asysContentParser parser = (asysContentParser) nt.m_parsers.elementAt(i);
			
			int tst;
			if (cur[i]) {
				tst = parser.calcCheckHintFalse(age, access, archives, uData, err);
			} else {
				tst = parser.calcCheckHint(age, access, archives, uData, err);
			}
			
			if (tst < m_lowest) m_lowest = tst;
		}
		return m_lowest;  
	}	
}
