package com.melrelix.agents.data.asys;

import com.melrelix.agents.asysLogIF;
import com.melrelix.agents.data.asysAgentData;
import com.melrelix.agents.data.asysadmin.asysArchive;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.base.asysTransact;

import java.sql.Connection;
import java.util.Vector;

public class nativeCmdUsrContent {
	private nativeMain m_env;
	private boolean  m_isUnicode;
	private int m_dbType;
	private String m_prefix = "";
	private asysLogIF m_log;

	private void handleGetContentArchives(asysTransState ts, asysParmHashtable p)
	{
		String eid = p.getValue("eid");
		// Get cached record (or seed cache).
		eid = nativeCmdUsrElement.convertExternalId(eid);

		StringBuffer err = new StringBuffer();	
		nativeCmdUsrElement.cElement e = m_env.m_cmdUserElement.getElementRecord(ts, eid,
			err);
		if (e == null)
			return;

		// Must have USER_VIEW authorization, overall.
		if (!m_env.beenAuthorized(ts, eid,
			e.m_userSClass, "USER_VIEW"))
			return;

		Object con = ts.m_db.getCon(m_env.m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;
		}

		nativeTrans nt = new nativeTrans();
		// Get list of archives and volumes.
		boolean rc = nativeSql.getElementArchives((Connection)con, eid,
			nt,
			m_dbType, m_prefix,
			err);
		if (!rc) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6715;
			ts.m_resDefMsg = "Error reading or accessing the asysContentElement table. (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
			return;
		}

		asysParmResult res = new asysParmResult();
		res.getColumnList().setValues("ARCHIVEID", "VOLUMEID", "EXPIRATION");
		res.getColumnClass().setValues("", "", "");
		
		for (int i = 0; i < nt.m_locs.size(); i++)
		{
			nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc)nt.m_locs.elementAt(i);
			
			String archiveId = getVolumeArchive(ts, cloc.m_volumeId, err);			
			if (archiveId.equals(""))
				return;
			
			asysParmVector row = new asysParmVector();
			long temp = cloc.m_writeDate.getTime();
			if (cloc.m_retentionPeriod > 0)
				temp = temp + (1000L * cloc.m_retentionPeriod);
			else if (cloc.m_retentionPeriod == -1)
				temp = -1;
			row.setValues("","",
				archiveId,cloc.m_volumeId,
				Long.toString(temp));
			res.add(row);
		}
		
		ts.m_resData = res;
		ts.m_state = 8;
		return;
		
	}
	
	private void handleUpdContentUserData(asysTransState ts, asysParmHashtable p)
	{
		Object con = ts.m_db.getCon(m_env.m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;
		}


		String eid = p.getValue("eid");			
		eid = nativeCmdUsrElement.convertExternalId(eid);

		String uData = p.getValue("udata");

		StringBuffer err = new StringBuffer();
		nativeCmdUsrElement.cElement e = m_env.m_cmdUserElement.getElementRecord(ts, eid,
			err);
		if (e == null) {
			return;
		}

		// Must have USER_UPDATE authorization, overall.
		if (!m_env.beenAuthorized(ts, eid,
			e.m_userSClass, "USER_UPDATE"))
			return;

		if (!nativeSql.updateElementContentUserData((Connection)con,
			eid, uData, 0, m_isUnicode, m_prefix, err)) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6796;
			ts.m_resDefMsg = "Error updating user data in asysContentElement (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
			return;
		}

		ts.setPoolCommit(m_env.m_dbPool);
		ts.m_state = 8;
		return;
	}
	
	private void handleUpdContentKey(asysTransState ts, asysParmHashtable p)
	{
		Object con = ts.m_db.getCon(m_env.m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;
		}


		String eid = p.getValue("eid");
		String fullId = eid;			
		eid = m_env.m_cmdUserElement.convertExternalId(eid);

		String filekey = p.getValue("filekey");
		String volid = p.getValue("volid");
		String filesize = p.getValue("filesize");
		long lFilesize = 0;
		try{
			lFilesize = Long.parseLong(filesize);
		}
		catch(Exception e)
		{
		}
		

		StringBuffer err = new StringBuffer();
		nativeCmdUsrElement.cElement e = m_env.m_cmdUserElement.getElementRecord(ts, eid,
			err);
		if (e == null) {
			return;
		}

		// Must have USER_UPDATE authorization, overall.
		if (!m_env.beenAuthorized(ts, eid,
			e.m_userSClass, "USER_UPDATE"))
			return;

		if (lFilesize != 0)
		{
			boolean success = nativeSql.updateContentElement((Connection)con, eid, volid, volid, filekey, lFilesize, "", "", m_isUnicode, m_prefix, err);
			if (success)
			{
				ts.setPoolCommit(m_env.m_dbPool);
				ts.m_state = 8;
				return;
			}
		}
		
		ts.m_resRcode = 3;
		ts.m_resReason = 6709;
		ts.m_resDefMsg = "Error inserting into the asysContentElement table (%1).";
		ts.m_resIns1 = err.toString();
			
		ts.m_state = 8;
		return;
	}

	private void handleGetContentUserData(asysTransState ts, asysParmHashtable p)
	{
		Object con = ts.m_db.getCon(m_env.m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;
		}


		String eid = p.getValue("eid");			
		eid = nativeCmdUsrElement.convertExternalId(eid);
		StringBuffer err = new StringBuffer();

		nativeCmdUsrElement.cElement e = m_env.m_cmdUserElement.getElementRecord(ts, eid,
			err);
		if (e == null) {
			return;
		}

		// Must have USER_VIEW authorization, overall.
		if (!m_env.beenAuthorized(ts, eid,
			e.m_userSClass, "USER_VIEW"))
			return;

		StringBuffer uData = new StringBuffer();
		StringBuffer checkHint = new StringBuffer();
		if (!nativeSql.getElementContentUserData((Connection)con,
			eid, uData, checkHint, m_dbType, m_prefix, err)) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6797;
			ts.m_resDefMsg = "Error reading user data in asysContentElement (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
			return;
		}

		p.setValue("udata", uData.toString());
		p.setValue("checkhint", checkHint.toString());
		ts.m_resParm = p;

		ts.m_state = 8;
		return;
	}

	private void handleStoredProc(asysTransState ts, asysParmHashtable p)
	{
		try { 
		Object con = ts.m_db.getCon(m_env.m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;
		}

		String storproc = p.getValue("storproc");
		int i =  Integer.parseInt(p.getValue("numparms")) ;
		String p1Value = p.getValue("p1");
		String p2Value = p.getValue("p2");
		String p3Value = p.getValue("p3");
	    
		StringBuffer sb = new StringBuffer();
		if (!nativeSql.callStoredProc((Connection)con,
			storproc, i, p1Value, p2Value, p3Value, sb)) {
			m_log.logMessage(6861,
				"An error occurred calling the user-defined stored procedure %1 - %2.",
				storproc, sb.toString());
			ts.m_resRcode = 3;
			ts.m_resReason = 6861; 
			ts.m_resDefMsg = "An error occurred calling the user-defined stored procedure %1 - %2."; 
			ts.m_resIns1 = storproc; 
			ts.m_resIns2 = sb.toString(); 
			ts.m_state = 8;
			return;
		}

		ts.setPoolCommit(m_env.m_dbPool);
		ts.m_state = 8;
		return;

		} catch ( IllegalArgumentException ex) { throw (ex); }
	}

	private void startSingleDelete(asysTransState ts, nativeTrans nt) {
	
		nt.m_action = 5;
		
		String eid = nt.m_orgParms.getValue("EID");
		eid = nativeCmdUsrElement.convertExternalId(eid);
		String dFileKey = nt.m_orgParms.getValue("dFileKey");	
		
		Object con = ts.m_db.getCon(m_env.m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;
		}
		StringBuffer err = new StringBuffer();
		nt.m_elementId = eid;
		
		boolean rc = nativeSql.getElementArchives((Connection)con,
													eid,
													nt, m_dbType, m_prefix,
													err);
		if (!rc) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6715;
			ts.m_resDefMsg = "Error reading or accessing the asysContentElement table. (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
			return;
		}
		Vector tmp = new Vector();
		for (int i = 0; i < nt.m_locs.size(); i++)
		{
			nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc)nt.m_locs.elementAt(i);

			String archiveId = getVolumeArchive(ts, cloc.m_volumeId, err);
			if (archiveId.equals(""))
				return;

			
			asysArchive.ArchiveClass archive = (asysArchive.ArchiveClass)getArchive(ts, archiveId, err);
			if (archive == null)
				return;
					
			asysEngines.Server server = getServer(ts, archive.m_ServerId, err);
			if (server == null)
				return;
			
			nativeTrans.DeleteLoc dloc = (nativeTrans.DeleteLoc)nt.newDLoc();
			dloc.m_targetAgent = archiveId;
			dloc.m_targetMach = server.m_RealAddress;
			dloc.m_targetPort = server.m_Port;
			dloc.m_targetVol = cloc.m_volumeId;
			dloc.m_fileKey = cloc.m_fileKey;
			dloc.m_blockSize = archive.m_blockSize;
			dloc.m_autoWritable = archive.m_autoWritable;
			dloc.m_UsageAlgorithm = archive.m_UsageAlgorithm;
			if (dFileKey != null && !dFileKey.equals(""))
			{
				dloc.m_fileKey = dFileKey;
			}	
			dloc.m_fileSize = cloc.m_fileSize;
			tmp.addElement(dloc);
		}
		nt.m_delLocs = tmp;

		nt.m_action = 4;
	}

	// Complete the delete operation: recover space and notify the target agents.
	private void deleteSingleComplete(asysTransState ts, nativeTrans nt) {

		// Update space and blob info.

		Object vcon = ts.m_db.getCon(m_env.m_dbPool);
		if (vcon == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			nt.m_action = 5;
			return;
		}

		StringBuffer err = new StringBuffer();
		err.setLength(0);

		// Sort the delete locations.
		int checksumCount[];
		Vector delLocs = m_env.sortDeleteLoc(nt.m_delLocs);
		checksumCount = new int[delLocs.size()];
		for (int i = 0; i < delLocs.size(); i++)
		{
			nativeTrans.DeleteLoc dloc = (nativeTrans.DeleteLoc)delLocs.elementAt(i);
		
			checksumCount[i] = 0;
		
			if(asysAgentData.m_checkSum == 1940 && dloc.m_checksum != null)
			{
				int cnt = nativeSql.getChksumCnt((Connection)vcon,
					dloc.m_targetAgent, dloc.m_fileKey,
					(dloc.m_checksum == null || dloc.m_checksum.equals("0")) ? "" : dloc.m_checksum,
					m_dbType, m_prefix,
					err);
				
				checksumCount[i] = cnt;
			}			
			
			if (checksumCount[i] < 1)
			{
				m_env.m_volumes.recoverSpace(
					vcon,
					dloc.m_targetVol,
					dloc.m_UsageAlgorithm,
					dloc.m_fileSize,
					dloc.m_blockSize,
					dloc.m_autoWritable,
					m_env.m_kernal.m_shell.m_farmEnabled,
					m_isUnicode,
					err);
				
				String cacheId = m_env.m_caches.getArchiveCache(
					vcon, dloc.m_targetAgent, err);
				
				if (cacheId.length() > 0)
				{
					m_env.m_caches.recoverSpace(
						vcon,
						cacheId,
						dloc.m_fileSize,
						m_env.m_kernal.m_shell.m_farmEnabled,
						m_isUnicode,
						err);			
				}
			}
		}

		String strYear = "";
		String strMonth = "";
		String strDate = "";
		String strHour = "";
		String strBtwStart = "0";
		String strBtwEnd = "9";

			
		for (int i = 0; i < delLocs.size(); i++) {
			nativeTrans.DeleteLoc dloc = (nativeTrans.DeleteLoc)delLocs.elementAt(i);
	
			// Send each target agent a notification.
			String machSpec = dloc.m_targetMach + ":"
					+ Integer.toString(dloc.m_targetPort);
	
			asysTransact notify = m_env.m_kernal.m_shell.newTransact(105, 1);

			asysParmFile pf = new asysParmFile();
			pf.m_key = dloc.m_fileKey;
			String separator = "";				

			if (dloc.m_fileKey.indexOf(',') > 0)
			{
				separator = ",";
			}			
				
			// Compute the range of element ids searched for other elements in the same bundle.
			if ( separator.length() > 0)
			{
				if(nt.m_elementId.length() < 10 && nt.m_elementId != null && !nt.m_elementId.equals(""))
				{
					int intBtwStart = 0;
					int intBtwEnd = 0;
					intBtwStart = Integer.parseInt(nt.m_elementId) - 1000;
					intBtwEnd = Integer.parseInt(nt.m_elementId) + 1000;
					
					strBtwStart = Integer.toString(intBtwStart);
					strBtwEnd = Integer.toString(intBtwEnd);
					
					if(Integer.toString(intBtwStart).length() == nt.m_elementId.length())
					{
						strBtwStart = Integer.toString(intBtwStart);
					}
					else if(nt.m_elementId.length() > Integer.toString(intBtwStart).length())
					{
						int difflength = nt.m_elementId.length() - Integer.toString(intBtwStart).length();
						String formatPatten = "";
						for(int k = 0; k < difflength ; k++)
						{
							formatPatten = formatPatten + "0";
						}
						strBtwStart = Integer.toString(intBtwStart);
						strBtwStart = String.format(formatPatten + "%s", intBtwStart);
					}
					else
					{
						strBtwStart = nt.m_elementId;
					}
					
					if(Integer.toString(intBtwEnd).length() == nt.m_elementId.length())
					{
						strBtwEnd = Integer.toString(intBtwEnd);
					}
					else if(nt.m_elementId.length() > Integer.toString(intBtwEnd).length())
					{
						int difflength = nt.m_elementId.length() - Integer.toString(intBtwEnd).length();
						String formatPatten = "";
						for(int l = 0; l < difflength; l++)
						{
							formatPatten = formatPatten + "0";
						}
						strBtwEnd = Integer.toString(intBtwEnd);
						strBtwEnd = String.format(formatPatten + "%s", intBtwEnd);
					}
					else
					{
						strBtwEnd = nt.m_elementId;
					}
					
				}
				else
				{
					//elementid 속에 Yymmdd를 추출한다. 연, 월, 일, 시
					if(nt.m_elementId != null && !nt.m_elementId.equals(""))
					{
						strYear = nt.m_elementId.substring(0,4);
						strMonth = nt.m_elementId.substring(4,6);
						strDate = nt.m_elementId.substring(6,8);
						strHour = nt.m_elementId.substring(8,10);
						strBtwStart = "";
						strBtwEnd = "";
					}				
		
					//월, 일, 시를 가지고 Start, End를 현재 Element의 ID기준으로 전, 후로 이동하면서 연, 월, 일, 시를 생성할려고 시도함(다음달, 다음날과 연계)
					if (strHour.equals("00"))
					{
						strBtwStart = nativeCmdUsrElement.getPrevDate(strYear,strMonth,strDate) + "23";
						strBtwEnd = strYear + strMonth + strDate + "02";
					}
					else if(strHour.equals("22"))
					{
						strBtwStart = strYear + strMonth + strDate + "21";
						strBtwEnd = nativeCmdUsrElement.getNextDate(strYear,strMonth,strDate) + "00";
					}
					else if(strHour.equals("23"))
					{
						strBtwStart = strYear + strMonth + strDate + "22";
						strBtwEnd = nativeCmdUsrElement.getNextDate(strYear,strMonth,strDate) + "01";
					}
					else if(!strHour.equals(""))
					{
						int iHour = Integer.parseInt(strHour);
						strBtwStart = strYear + strMonth + strDate + (iHour - 1 < 10 ? "0" : "") + Integer.toString(iHour - 1);
						strBtwEnd = strYear + strMonth + strDate + Integer.toString(iHour + 2);
					}					
				}				
			}
			
			if (separator.length() > 0)
			{
				// Use the first comma-separated part of the file key.
				String keyVal = "";
				String[] keyParts = dloc.m_fileKey.split(separator);
				
				for (String s  : keyParts)
				{
					keyVal = s;
					break;
				}
				

				String[] keyVals = null;					

				pf.m_key = keyVal;
				
				Integer bundleCnt = (Integer) nt.m_hBatchCount.get(nt.m_elementId);
				if (bundleCnt != null && bundleCnt > 1)
				{
					m_log.debug(4, "Other elementid in same bundle exists. and real file deletion passed.(%1)", nt.m_elementId, "");
					continue;
				}
				
				int cnt = nativeSql.getBundledCnt((Connection)vcon,
						keyVal + "%", strBtwStart, strBtwEnd,
						m_dbType, m_prefix,
						err);
				
				if (cnt > 0)
				{
					continue;
				}
			}

			int pos = -1;
			if ((pos = dloc.m_fileKey.indexOf("avm_m_")) > -1)
			{
				String tmpStr = dloc.m_fileKey.substring(pos);
				
				String[] keyVals = tmpStr.split("/");
				
				int cnt = nativeSql.getBundledCnt((Connection)vcon,
						"%" + keyVals[0].trim() + "%", strBtwStart, strBtwEnd,
						m_dbType, m_prefix,
						err);
				
				if (cnt > 0)
				{
					continue;
				}
			}
			
			if (asysAgentData.m_checkSum == 1940 && dloc.m_checksum != null ) // 1. checksum이 활성화 및 있을 경우 2. 중복된 checksum 이 0일 경우에만 실제 삭제
			{
				if(checksumCount[i] > 0)
					continue;
			}
			
			notify.m_data = pf;

			m_env.m_kernal.m_shell.send(notify, dloc.m_targetAgent, machSpec);
		}

		// Clear the bundle count cache.
		nt.m_hBatchCount.clear();
		
		if(nt.m_cntNoAuth != 0)
		{
			asysParmHashtable p = new asysParmHashtable();
			// return result as hint, empty all not completed.
			p.setValue("deleteall", "No");
			ts.m_resParm = p;	
		
			m_env.m_kernal.m_shell.m_compLog.logMessage(6810,
				"One or more elements were not emptied from the recycle bin. %1 elements were not authorized for deletion.",
					Integer.toString(nt.m_cntNoAuth) , "");
		}
		ts.m_state = 8;
		nt.m_action = 5;
		return;
	
	}

	private void startEmptyElements(asysTransState ts, nativeTrans nt) {

		nt.m_action = 5;
		Object con = ts.m_db.getCon(m_env.m_dbPool);	
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;
		}
		
		StringBuffer err = new StringBuffer();

		asysParmList plist = (asysParmList)nt.m_emptyList;
		if (plist == null) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6809;
			ts.m_resDefMsg = "No elements in the empty list for the recycle bin. (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
			return;
		}

		Vector tmp = new Vector();
		for (int i = 0; i < plist.count(); i++) {
			asysParmHashtable h = (asysParmHashtable)plist.get(i);
			String eid = h.getValue("eid");
			eid = nativeCmdUsrElement.convertExternalId(eid);
			boolean rc = nativeSql.getElementArchives((Connection)con,
				eid,
				nt,
				m_dbType, m_prefix,
				err);
			if (!rc) {
				ts.m_resRcode = 3;
				ts.m_resReason = 6715;
				ts.m_resDefMsg = "Error reading or accessing the asysContentElement table. (%1).";
				ts.m_resIns1 = err.toString();
				ts.m_state = 8;
				return;
			}

			for (int j = 0; j < nt.m_locs.size(); j++)
			{
				nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc)nt.m_locs.elementAt(j);

				String archiveId = getVolumeArchive(ts, cloc.m_volumeId, err);
				if (archiveId.equals(""))
					return;
		
				asysArchive.ArchiveClass archive = (asysArchive.ArchiveClass)getArchive(ts, archiveId, err);
				if (archive == null)
					return;
	
				asysEngines.Server server = getServer(ts, archive.m_ServerId, err);
				if (server == null)
					return;
				
				nativeTrans.DeleteLoc dloc = (nativeTrans.DeleteLoc)nt.newDLoc();
				dloc.m_targetAgent = archiveId;
				dloc.m_targetMach = server.m_RealAddress;
				dloc.m_targetPort = server.m_Port;
				dloc.m_targetVol = cloc.m_volumeId;
				dloc.m_fileKey = cloc.m_fileKey;
				dloc.m_fileSize = cloc.m_fileSize;
				dloc.m_blockSize = archive.m_blockSize;
				dloc.m_autoWritable = archive.m_autoWritable;
				dloc.m_UsageAlgorithm = archive.m_UsageAlgorithm;
				dloc.m_checksum = cloc.m_checksum;
				tmp.addElement(dloc);
			}
		}
		nt.m_delLocs = tmp;
		nt.m_action = 4;
		return;
	}	
}
