package com.melrelix.agents.data.asys;

import com.melrelix.agents.data.asysAgentData;
import com.melrelix.agents.data.asysadmin.asysArchive;
import com.melrelix.agents.data.asysadmin.asysContentParser;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.agents.data.asysadmin.cclassSnapshot;
import com.melrelix.agents.data.asysadmin.domainSnapshot;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysTransState;
import com.melrelix.base.asysTransact;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class nativeCmdUsrContent
{

private nativeMain m_env;
private boolean m_isUnicode;
private int m_dbType;
private String    m_prefix = "";

private void batchCreateComplete(asysTransState ts, nativeTrans nt)
    {
    // Store the content elements of all batch puts and commit their volume space
    nt.m_action = 5;
    Object con = ts.m_db.getCon(m_env.m_dbPool);
    if(con == null)
        {
        ts.m_state=1;
        ts.m_db.m_needPool=m_env.m_dbPool;
        return;
        }
    Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
    if(ccon == null)
        {
        ts.m_state=1;
        ts.m_db.m_needPool=m_env.m_dbPool_Content;
        return;
        }

    String cclass = "";
    if((nt.m_cclass != null))
        {
        // Got a content class so must validate it before saving it
        boolean cont = m_env.m_cmdUserCClass.batchCreateContinue(ts, nt, this);
        if(!cont)
            {
            resetData(nt, ts);
            return;
            }
        cclass = nt.m_targetCClass;
        }
    else
        {
        if(!nt.m_putRcode.equals("0"))
            {
            ts.m_resRcode = 3;
            ts.m_resReason = 6708;
            ts.m_resDefMsg = "Error uploading a file(s) from a client to an archive agent (%1).";
            ts.m_resIns1 = "Reason="+nt.m_putReason+" : "+nt.m_putErrMsg;
            ts.m_state = 8;
            resetData(nt, ts);
            return;
            }
        }

    // Find the archive and its server address for each volume
    String[] archiveInfo = new String[nt.m_batchPuts.size()];
    String[] machInfo = new String[nt.m_batchPuts.size()];
    String[] filekeys = new String[nt.m_batchPuts.size()];
    StringBuffer errmsg = new StringBuffer();

    boolean hasInfo = true;
    for(int i=0; i<nt.m_batchPuts.size(); i++)
	{
	nativeTrans.batchItem bi = (nativeTrans.batchItem)nt.m_batchPuts.elementAt(i);
	String volumeId = bi.m_putVol;
	archiveInfo[i] = m_env.m_archives.getVolumeArchive(con, volumeId, errmsg);
	asysArchive.ArchiveClass ac = m_env.m_archives.getArchive(con, archiveInfo[i], errmsg);
	asysEngines.Server svr = m_env.m_shEngineDefs.getServer(ac.m_ServerId);
	machInfo[i] = svr.m_Address+":"+Integer.toString(svr.m_Port);
	filekeys[i] = bi.m_putKey;
	}

    StringBuffer err = new StringBuffer();
    nativeSqlBatch ps = nativeSqlBatch.callInsertContentElementEx((Connection)con, m_dbType, m_prefix, err);
    if(ps == null)
	{
	ts.m_resRcode = 3;
	ts.m_resReason = 6709;
	ts.m_resDefMsg = "Error inserting into the asysContentElement table (%1).";
	ts.m_resIns1 = err.toString();
	ts.m_state = 8;
	resetData(nt, ts);
	return;
	}

    // Calculate the check hint for content class with no state value
    int checkHint = 2000000000;
    if((cclass != null) && (cclass.length()>1))
        {
        cclassSnapshot ss = (cclassSnapshot)nt.m_cclass;
        // The time is taken in whole seconds as an int, and passed as both the age and the access
        // time because a freshly stored element has just been created and touched.
        int curTime = (int)(asysAgentData.getCurrentTimeMillis()/1000);
        checkHint = calcCheckhint(curTime, curTime, ss, "", nt.m_allArchives, nt.m_allCaches);
        }

    Vector delTmpFiles = new Vector();
    Hashtable arc_chksum_files = new Hashtable();

    for(int i=0; i<nt.m_batchPuts.size(); i++)
	{
	nativeTrans.batchItem bi = (nativeTrans.batchItem)nt.m_batchPuts.elementAt(i);
	int retention=0;
	if(bi.m_retentionPeriod > -2)
	    retention=bi.m_retentionPeriod;

	String volumeId = bi.m_putVol;
	String fileKey = bi.m_putKey;
	String tmpFileKey = "";
	String checksumVal = "";
	if(bi.m_checksum != null && !bi.m_checksum.equals("0"))
		checksumVal = bi.m_checksum.trim();

	boolean isChksumDone=false;
	// The checksum de-duplication below runs only when the agent-wide m_checkSum setting equals
	// 1940; with any other value every item is stored under its own volume and key.
	if(asysAgentData.m_checkSum == 1940)
        {
		// Keys in arc_chksum_files are "archive::checksum", so de-duplication works per archive;
		// the same checksum in two archives is looked up twice. Items without a checksum all share
		// the key "archive::".
		if (!arc_chksum_files.containsKey(archiveInfo[i]+"::"+checksumVal)) {
			String[] chksumInfo = nativeSql.getChksum((Connection)con, archiveInfo[i], checksumVal, m_dbType, m_prefix, err);
			if(chksumInfo != null)
    	                {
				// Already a file in the archive with this checksum - point to it instead
				tmpFileKey = fileKey;
				// The element is redirected to the existing file's volume and key. The uploaded
				// copy becomes a temp file, named "uploadedKey@CHKSUM@existingKey", that is
				// deleted after the commit.
				volumeId = chksumInfo[0];
				fileKey = chksumInfo[1];
				tmpFileKey += "@CHKSUM@"+fileKey;

				// The size uses nt's put sizes, not the item's, and m_putSizeAfter replaces
				// m_putSize only when it is set (above -1) and differs.
				long tSize = nt.m_putSize;
				if(nt.m_putSizeAfter > -1)
				{
        	                        if(nt.m_putSizeAfter != nt.m_putSize)
                	                        tSize = nt.m_putSizeAfter;
				}
		        	// The space is released on the item's original volume, bi.m_putVol, not on
		        	// volumeId, which now points at the existing file.
		        	m_env.m_volumes.cancelSpaceChange(bi.m_putVol, tSize, bi.m_blockSize,nt.getVolumeToken());

				String[] delTmpFileInfo = new String[3];
                	        delTmpFileInfo[0] = tmpFileKey;
                        	delTmpFileInfo[1] = archiveInfo[i];
	                        delTmpFileInfo[2] = machInfo[i];

				delTmpFiles.addElement(delTmpFileInfo);

                                isChksumDone=true;
			}
		} else {
			// A checksum already seen earlier in this batch is reused from the map and needs no
			// database lookup. The value is stored as "volume::key", so the split gives [0]=volume
			// and [1]=key.
			tmpFileKey = fileKey;
			String tmpVal = (String)arc_chksum_files.get(archiveInfo[i]+"::"+checksumVal);
			String[] chksumInfo = tmpVal.split("::");
			volumeId = chksumInfo[0];
			fileKey = chksumInfo[1];
			tmpFileKey += "@CHKSUM@"+fileKey;
			//Cancel space to keep spaces same for these repeated file keys
			m_env.m_volumes.cancelSpaceChange(volumeId, bi.m_putSize, 1);
			String[] delTmpFileInfo = new String[3];
	                delTmpFileInfo[0] = tmpFileKey;
        	        delTmpFileInfo[1] = archiveInfo[i];
                	delTmpFileInfo[2] = machInfo[i];
			delTmpFiles.addElement(delTmpFileInfo);

			isChksumDone=true;
		}

		// This is put on every checksum-mode item, including the first one with no existing match,
		// so later duplicates in the same batch point at that item's volume and key.
		arc_chksum_files.put(archiveInfo[i]+"::"+checksumVal, volumeId+"::"+fileKey);

        }
	boolean ok = false;
	long current = asysAgentData.getCurrentTimeMillis();
	long lastPutSize = bi.m_putSize;
        // The stored size is the after-size when one is given (above -1) and differs from the put
        // size. For example, put 1000 and after 400 stores 400.
        if(bi.m_putSizeAfter>-1)
        {
                if(bi.m_putSizeAfter != bi.m_putSize)
                        lastPutSize = bi.m_putSizeAfter;
        }
        // Rows are only added to the batch here; nothing reaches the table until ps.execute below.
        // One failed add abandons the whole batch.
        ok = ps.insertCallContentElementEx(bi.m_putId, volumeId, fileKey, lastPutSize, current, current, 1,
                cclass, "", checkHint, current, retention, (checksumVal!=null && !checksumVal.equals("0"))?checksumVal:"", m_isUnicode, err);

	if(!ok)
	    {
	    // Release the reserved space of this item unless the checksum path already did
	    if(!isChksumDone)
	    	m_env.m_volumes.cancelSpaceChange(bi.m_putVol, lastPutSize, bi.m_blockSize);

	    ts.m_resRcode = 3;
	    ts.m_resReason = 6709;
	    ts.m_resDefMsg = "Error inserting into the asysContentElement table (%1).";
	    ts.m_resIns1 = err.toString();
	    ts.m_state = 8;
	    try{ps.close();} catch(SQLException se){}
	    resetData(nt, ts);
	    return;
	    }
	}
    // OK - add them all
    boolean ok = ps.execute(err);
    if(!ok)
	{
	ts.m_resRcode = 3;
	ts.m_resReason = 6709;
	ts.m_resDefMsg = "Error inserting into the asysContentElement table (%1).";
	ts.m_resIns1 = err.toString();
	ts.m_state = 8;
	try{ps.close();} catch(SQLException se){}
	resetData(nt, ts);
	return;
	}

    // Now  update volumes - grouping space changes together
    long tSysSize = 0;
    long tSysSizeAfter = 0;
    // The items are re-sorted so that items on the same volume are next to each other. Space is
    // then committed once per volume rather than once per item.
    Vector batchPuts = m_env.sortBatchItem(nt.m_batchPuts);
    String tmpVol = "";
    int tmpBlockSize = 0;
    int tmpAlgorithm = 0;
    for(int i=0; i<batchPuts.size(); i++)
	{
	int spaceChange = 0;
	nativeTrans.batchItem bi = (nativeTrans.batchItem)batchPuts.elementAt(i);
	// Usage algorithms 3 and 4 stop the loop entirely. That item, and every item after it in
	// sorted order, gets no space commit here.
	if((bi.m_UsageAlgorithm==3 || bi.m_UsageAlgorithm==4))
		break;

	long sysSize = m_env.m_volumes.getSystemSize(bi.m_putSize, bi.m_blockSize);
	tSysSize += sysSize;
	if(bi.m_putSizeAfter > -1)
	{
		if(bi.m_putSize != bi.m_putSizeAfter)
		{
			long sysSizeAfter = m_env.m_volumes.getSystemSize(bi.m_putSizeAfter, bi.m_blockSize);
			tSysSizeAfter += sysSizeAfter;
		}
	}

	if(i == 0) {
		tmpVol = bi.m_putVol;
		tmpBlockSize = bi.m_blockSize;
		tmpAlgorithm = bi.m_UsageAlgorithm;
	}

	// This keeps adding sizes while the volume stays the same. It falls through to commit when the
	// volume changes or at the last item.
	if(tmpVol.equals(bi.m_putVol) && i<(batchPuts.size()-1)) continue;

        // If no item in the group had a differing after-size, -1 is passed to commitSpaceChange
        // instead of 0.
        if(tSysSizeAfter < 1)
                 tSysSizeAfter = -1;

	// At a volume change, tSysSize already includes the first item of the new volume, and tmpVol
	// still names the previous one. The totals are also never reset between groups, so they keep
	// growing from one group to the next.
	spaceChange = m_env.m_volumes.commitSpaceChange(ccon, tmpVol, tmpAlgorithm,
				tSysSize, tSysSizeAfter, tmpBlockSize, m_env.m_kernal.m_shell.m_farmEnabled, m_isUnicode, err,nt.getVolumeToken());
	if(spaceChange != 0)
	    {
	    // Unlike the insert errors above, a volume update failure rolls back every pool, because
	    // the content element rows are already executed.
	    ts.setAllPoolRollback();
	    ts.m_resRcode = 3;
	    ts.m_resReason = 6711;
	    ts.m_resDefMsg = "Error updating volume %1 status record. (%2).";
	    ts.m_resIns1 = bi.m_putVol;
	    ts.m_resIns2 = err.toString();
	    ts.m_state = 8;
	    resetData(nt, ts);
	    return;
	    }
	tmpVol = bi.m_putVol;
	tmpBlockSize = bi.m_blockSize;
	tmpAlgorithm = bi.m_UsageAlgorithm;
	}
    // Now commit both database pools
    ts.setPoolCommit(m_env.m_dbPool);
    ts.setPoolCommit(m_env.m_dbPool_Content);

    // Ask the archive agents to delete the checksum temp files
    if(asysAgentData.m_checkSum == 1940)
    {
        if(delTmpFiles.size() > 0)
        {
                for(int i=0; i<delTmpFiles.size(); i++)
                {
                String[] delTmpFileInfo = (String[])delTmpFiles.get(i);

                asysTransact notify = m_env.m_kernal.m_shell.newTransact(105, 1);
                asysParmFile pf = new asysParmFile();
                pf.m_key = delTmpFileInfo[0];
                pf.m_subCmd = 1;
                notify.m_data = pf;
                m_env.m_kernal.m_shell.send(notify, delTmpFileInfo[1], delTmpFileInfo[2]);
                }
        }
    }
    nt.m_action = 4;
    }

/**
 * This returns the smallest check hint over the class's conditions, at most 2000000000. A
 * condition that reports an error, or whose hint equals the age, contributes 0.
 */
private int calcCheckhint(int age, int access, cclassSnapshot ss, String uData, Vector archives, Vector caches)
    {
    // Now calculate the 'After' or 'False' values of the conditions. Return the lowest number
    StringBuffer err = new StringBuffer();
    int lowest = 2000000000;
    int cnt = ss.getOngoingCount();
    if(cnt>0)
        {
        // Are ongoing state conditions - return the lowest one from the 'False' value of each condition
        for(int i=0; i<cnt; i++)
            {
            String expr = ss.getOngoingCondition(i);
            asysContentParser parser = new asysContentParser();
            parser.parse(expr);
            int tst;
            if(ss.isOngoingIncluded(i, archives, caches))
                {
                tst = parser.calcCheckHintFalse(age, access, archives, uData, err);
                // err is shared across all conditions and never cleared, so once one condition
                // fails, every later condition also gives 0.
                if((err.length()>0)||(tst==age))
                    {
                    tst=0;
                    }
                }
            else
                {
                tst = parser.calcCheckHint(age, access, archives, uData, err);
                if((err.length()>0)||(tst==age))
                    {
                    tst=0;
                    }
                }
            if(tst < lowest)
                lowest=tst;
            }
        }
    else
        {
        // No ongoing states - find all the reachable before's and set to the lowest of their 'After' values
        cnt = ss.getRBeforeCount();
        for(int i=0; i<cnt; i++)
            {
            // Find the lowest checkHint to the 'False' of this condition
            String expr = ss.getRBeforeCondition(i);
            asysContentParser parser = new asysContentParser();
            parser.parse(expr);
            int tst;
            if(ss.isRBeforeIncluded(i, archives, caches))
                {
                tst = parser.calcCheckHintFalse(age, access, archives, uData, err);
                if((err.length()>0)||(tst==age))
                    {
                    tst=0;
                    }
                }
            else
                {
                tst = parser.calcCheckHint(age, access, archives, uData, err);
                if((err.length()>0)||(tst==age))
                    {
                    tst=0;
                    }
                }
            if(tst < lowest)
                lowest=tst;
            }

        // This second loop repeats the previous one over the same conditions and inputs.
        cnt = ss.getRBeforeCount();
        for(int i=0; i<cnt; i++)
            {
            // Find the lowest checkHint to the 'False' of this condition
            String expr = ss.getRBeforeCondition(i);
            asysContentParser parser = new asysContentParser();
            parser.parse(expr);
            int tst;
            if(ss.isRBeforeIncluded(i, archives, caches))
                {
                tst = parser.calcCheckHintFalse(age, access, archives, uData, err);
                if((err.length()>0)||(tst==age))
                    {
                    tst=0;
                    }
                }
            else
                {
                tst = parser.calcCheckHint(age, access, archives, uData, err);
                if((err.length()>0)||(tst==age))
                    {
                    tst=0;
                    }
                }
            if(tst < lowest)
                lowest=tst;
            }
        }
    return lowest;
    }


private void startSingleRetreive(asysTransState ts, nativeTrans nt)
    {
    // Retrieval of content.
    // If there are no locations, then find the element's archives and select an archive
    // Otherwise - proceed with archive/file list in nt.m_locs
    nt.m_action = 5;
    String eid = nt.m_orgParms.getValue("EID");
    String fullId = eid;
    eid = nativeCmdUsrElement.convertExternalId(eid);
    String file = nt.m_orgParms.getValue("FILE");
    String filters = nt.m_orgParms.getValue("FILTER");
    String filterParms = nt.m_orgParms.getValue("FILTERPARMS");

    Object con = ts.m_db.getCon(m_env.m_dbPool);
    if(con == null)
        {
        ts.m_state=1;
        ts.m_db.m_needPool=m_env.m_dbPool;
        return;
        }

    StringBuffer err = new StringBuffer();
    if(nt.m_locs == null)
        {
        nt.m_elementId = eid;
        nt.m_srcFile = file;
        nt.m_userFilters = filters;
        nt.m_userFilterParms = filterParms;
        nt.m_fullId = fullId;
        // Must find the archives / volumes that this element is in
        Object mcon = ts.m_db.getCon(((nativeMain)m_env).m_mainPool);
        Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
        if(!nativeSql.getElementArchives((Connection)con, eid, 
                                           nt, m_dbType, m_prefix, err))
            {
            ts.m_resRcode = 3;
            ts.m_resReason = 6715;
            ts.m_resDefMsg = "Error reading or accessing the asysContentElement table. (%1).";
            ts.m_resIns1 = err.toString();
            ts.m_state = 8;
            return;
            }
        if(nt.m_locs.size()==0)
            {
            ts.m_resRcode = 3;
            ts.m_resReason = 6716;
            ts.m_resDefMsg = "There are no available archives that can access content for element %1.";
            ts.m_resIns1 = eid;
            ts.m_state = 8;
            return;
            }

        // Domain access details are needed only when there is more than one location to choose
        // from.
        if(nt.m_locs.size()>1)
            {
            // Must determine the 'access' value for each of these archives
            // to use in state condition processing
            domainSnapshot dss = new domainSnapshot();
            dss.setSource(nt.m_orgParms.getValue("hostname"), 
                nt.m_orgParms.getValue("ipaddr"), 
                2);
            for(int i=0; i<nt.m_locs.size(); i++)
                {
                nativeTrans.ContentLoc cloc=(nativeTrans.ContentLoc)nt.m_locs.elementAt(i);
                String archiveId = getVolumeArchive(ts, cloc.m_volumeId, err);
                // An empty archive id means getVolumeArchive failed; the request simply returns
                // here.
                if(archiveId.equals(""))
                    return;
                dss.setArchive(archiveId);
                }
            boolean domainOk = dss.loadDetails(mcon, ccon, 
                m_env.m_shEngineDefs, m_env.m_domains, m_env.m_archives, err);
    
            // A failure with an error text is a hard failure. A failure with no error text means a
            // pool was not available, so the request is retried later.
            if((!domainOk)&&(err.length()>0))
                {
                ts.m_resRcode = 3;
                ts.m_resReason = 6759;
                ts.m_resDefMsg = "Error accessing the domain details from the database (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
                return;
                }
            if((!domainOk))
                {
                if(mcon == null)
                    {
                    ts.m_state=1;
                    ts.m_db.m_needPool=((nativeMain)m_env).m_mainPool;
                    }
                else if(ccon == null)
                    {
                    ts.m_state=1;
                    ts.m_db.m_needPool=m_env.m_dbPool_Content;
                    }
                return;
                }
            nt.m_domainInfo = dss;
            }
        }
    // The content class is read from the first location only, which assumes every location of an
    // element shares the same class.
    nativeTrans.ContentLoc cloc=(nativeTrans.ContentLoc)nt.m_locs.elementAt(0);
    if(cloc.m_contentClassId.length()>0)
        {
        // Must retrieve the state machine details for this content class
        cclassSnapshot ss = (cclassSnapshot)nt.m_cclass;
        if(ss == null)
            {
            Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
            ss = m_env.m_cclasses.getSnapshot(ccon, cloc.m_contentClassId, err);
            // A null snapshot with no error text means the pool is busy, so the request waits. A
            // null snapshot with an error text fails the request.
            if((ss==null)&&(err.length()==0))
                {
                // Temporarily unavailable
                ts.m_state=1;
                ts.m_db.m_needPool=m_env.m_dbPool_Content;
                return;
                }
            if(ss==null)
                {
                ts.m_resRcode = 3;
                ts.m_resReason = 6728;
                ts.m_resDefMsg = "Error accessing the content class or state definition tables (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
                return;
                }
            nt.m_cclass = ss;
            }
        }

    boolean cont=true;
    if(nt.m_cclass != null)
        cont = m_env.m_cmdUserCClassRet.beforeRetrieve(ts, nt);

    // Must select an archive to use - then launch the retrieval task
    if(cont)
        {
        // If selectNextArchive returns 0, the retrieval is started. Any other value is left for
        // selectNextArchive to have handled.
        int gotOne = selectNextArchive(nt, ts);
        if(gotOne == 0)
            {
            nt.m_action = 1;
            nt.m_subState = 1;
            }
        }
    }
}
