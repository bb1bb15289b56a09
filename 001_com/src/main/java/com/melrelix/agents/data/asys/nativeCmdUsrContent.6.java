package com.melrelix.agents.data.asys;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.data.asysAgentData;
import com.melrelix.agents.data.asysadmin.asysArchive;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.agents.data.asysadmin.domainSnapshot;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransState;
import com.melrelix.base.asysTransact;

import java.sql.Connection;
import java.util.Date;
import java.util.Vector;

/**
  * this class handles user content commands for elements, such as
  * replacing and copying element content.
  */
public class nativeCmdUsrContent {
    private nativeMain m_env = null;      //  link to use internals.
    private boolean m_isUnicode;
    private int m_dbType = 0;
    private String m_prefix = "";

    /**
     * do the replace of a single item to a destination.
     * @param ts transaction in progress
     * @param nt nt to use for this work
     */
    private void startSingleReplace(asysTransState ts,nativeTrans nt) {
        nt.m_action = 5;

        //  now determine adjustments to make.
        //
        String eid = nt.m_orgParms.getValue("EID");
        String fullId = eid;
        eid = nativeCmdUsrElement.convertExternalId(eid);
        String file = nt.m_orgParms.getValue("FILE");
        String fsize = nt.m_orgParms.getValue("FSIZE");

        // With no FSIZE given, 100000 bytes is used as the size estimate; a value that is not a
        // number throws here.
        long filesize = 100000L;
        if (fsize != null && fsize.equals("") == false)
            filesize = Long.parseLong(fsize);

        //  get db coonection from tstate.
        //
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        // With no pooled connection free, state 1 parks the transaction until the named pool has
        // one, and the method is run again.
        if (con == null) {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
            return;
        }

        //  locate all files for this element.
        //
        StringBuffer err = new StringBuffer();

        // The location list is loaded and checked only on the first pass; when this method runs
        // again after waiting for a db connection, the loaded locations are reused.
        if (nt.m_locs == null) {
            nt.m_elementId = eid;
            nt.m_srcFile = file;

            String filter = nt.m_orgParms.getValue("FILTER");
            String filterParms = nt.m_orgParms.getValue("FILTERPARMS");
            if (filter != null && filter.length() > 0)
                nt.m_userFilters = filter;
            else
                nt.m_userFilters = "";
            if (filterParms != null && filterParms.length() > 0)
                nt.m_userFilterParms = filterParms;
            else
                nt.m_userFilterParms = "";
            nt.m_fullId = fullId;

            //  first check for its file locations.
            //
            if (nativeSql.getElementArchives((Connection)con,eid,nt,m_dbType,m_prefix,err) == false) {
                ts.m_resRcode = 3;
                ts.m_resReason = 6715;
                ts.m_resDefMsg = "Error reading or accessing the asysContentElement table. (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
                return;
            }

            //  if no locations, this is an error because the file
            //  does not exist.
            //
            if (nt.m_locs.size() == 0) {
                ts.m_resRcode = 3;
                ts.m_resReason = 6716;
                ts.m_resDefMsg = "There are no available archives that can access content for element %1.";
                ts.m_resIns1 = eid;
                ts.m_state = 8;
                return;
            }

            //  else find what files need to be replaced.
            //
            long currenttime = asysAgent.getCurrentTimeMillis();
            for (int i = 0; i < nt.m_locs.size(); i++) {
                nativeTrans.ContentLoc cl = (nativeTrans.ContentLoc)nt.m_locs.get(i);

                // A retention period of -1 means the content is kept forever, so a replace is
                // never allowed.
                if (cl.m_retentionPeriod == -1) {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6866;
                    ts.m_resDefMsg = "The retention period was not overdue (%1).";
                    ts.m_resIns1 = cl.m_fileKey+", forever";
                    ts.m_state = 8;
                    return;
                }

                //  retentionperiod in seconds, write date is in millisec
                //
                if (cl.m_retentionPeriod != 0) {
                    // The retention period is in seconds and the write date in milliseconds. A
                    // write at 1,000,000 ms with 60 s retention becomes replaceable at 61,000 ms
                    // past that.
                    long retentiontime = cl.m_writeDate.getTime() + cl.m_retentionPeriod * 1000L;
                    if (m_env.m_debuggerId != null && m_env.m_debuggerId.length() > 0)
                        asysAgent.m_debugTracer.logMessage(m_env.m_debuggerId,"nativeCmdUsrContent","startSingleReplace("+eid+"),current("+currenttime+"):"+m_env.m_idFormatter.format(new Date(currenttime))+",retentiontime("+retentiontime+"):"+m_env.m_idFormatter.format(new Date(retentiontime)));
                    
                    if (currenttime  < retentiontime) {
                        ts.m_resRcode = 3;
                        ts.m_resReason = 6866;
                        ts.m_resDefMsg = "The retention period was not overdue (%1).";

                        String dateStr = m_env.m_idFormatter.format(new Date(retentiontime));
                        ts.m_resIns1 = cl.m_fileKey+","+dateStr;
                        ts.m_state = 8;
                        return;
                    }
                }
            }
        }

        //  loop and create replacement ids for each location and add to replication
        //  updates.
        //
        int maxRepl = 0;
        for (int i = 0; i < nt.m_locs.size();i++) {
            nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc)nt.m_locs.elementAt(i);

            // Check for same checksum with different eid
            if (asysAgentData.m_checkSum == 1940) {
                String archive = getVolumeArchive(ts,cloc.m_volumeId, err);
                int cnt = nativeSql.getChksumOtherCnt((Connection)con,eid,archive,cloc.m_fileKey,
                                                     (cloc.m_checksum != null && !cloc.m_checksum.equals("0")?
                                                     cloc.m_checksum:""),m_dbType,m_prefix,err);
                if (cnt < 0) {
                    ts.m_resRcode = 3;
                    ts.m_resReason  = 6715;
                    ts.m_resDefMsg  = "Error reading or accessing the asysContentElement table. (%1).";
                    ts.m_resIns1 = err.toString();
                    ts.m_state = 8;
                    return;
                } else if (cnt > 0)
                    cloc.m_isExistsSameChksumDiffEid = true;
                else
                    cloc.m_isExistsSameChksumDiffEid = false;
            }

            String key = cloc.m_fileKey;
            // The file key may carry a path; only the part after the last "/" is parsed, so
            // "vol/abc_123_2.bin" becomes "abc_123_2.bin".
            int pos = key.lastIndexOf("/");
            if (pos >= 0)
                key = key.substring(pos + 1,key.length());

            // A key with "_" is taken as id_time_repl. For "abc_123_2.bin" the repl part is
            // "2.bin", trimmed to 2 below, and the new id becomes "abc_" plus the current time, so
            // the old time is dropped.
            int rpos = key.lastIndexOf("_");
            if (rpos >= 0) {
                String repl = key.substring(rpos+1,key.length());
                String repeid = key.substring(0,rpos);

                //  strip off previous replication time.
                //
                int rtimepos = repeid.lastIndexOf("_");
                if (rtimepos >= 0) {
                    repeid=repeid.substring(0,rtimepos);
                    repeid = repeid + "_"+ System.currentTimeMillis();
                } else {
                    repeid = repeid + "_"+ System.currentTimeMillis();  //now
                }

                    /* Strip off .binary as this goes to the target machine as a new name as the checksum fc will try and look for the extension */

                int dotPos = repl.indexOf(".");
                if(dotPos > 0)
                    repl = repl.substring(0,dotPos);

                // The null test runs after equalsIgnoreCase, so it never guards that call; repl
                // comes from substring and is never null here.
                if (repl.equalsIgnoreCase("") || repl == null)
                    repl = "0";

                // Throws NumberFormatException if the part after the last "_" is not digits once
                // the extension is cut, and nothing here catches it.
                int tst = Integer.parseInt(repl);

                if (tst > maxRepl)
                    maxRepl = tst;

                cloc.m_repEid = repeid;
            } else {
                // A key without "_" may list spanning parts separated by commas; only the first
                // part, with no extension, seeds the new id, so "abc.bin,def.bin" gives "abc_"
                // plus the time.
                int comMaPos = key.indexOf(",");
                if(comMaPos > 0)
                    key = key.substring(0,comMaPos);

                int dotPos = key.indexOf(".");
                if(dotPos > 0)
                    key = key.substring(0,dotPos);

                cloc.m_repEid = key + "_"+ System.currentTimeMillis();
            }
        }

        //  this 'elem_unq' value always will be 0ed.  So, the replication should
        //  be 1 greater so that when used as 'elem_unq + repl' the new value will
        //  still be 0ed.
        //
        nt.m_maxRepl = maxRepl+1;
        nt.m_curReplIdx = 0;
        // The first upload always goes to location 0; uploadReplaceComplete walks the rest using
        // m_curReplIdx.
        nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc)nt.m_locs.elementAt(0);
        String archive = getVolumeArchive(ts,cloc.m_volumeId, err);
        if (archive == null)
            return;

        //  build transaction to proxy
        //
        if (addSingleItem(ts,nt,archive,file,filesize,err) == false)
            return;

        nt.m_elementId = eid;
        // The put id joins the per-location replacement id with the shared replication number,
        // e.g. "abc_1700000000000_3" when the largest old replication was 2.
        nt.m_putId = cloc.m_repEid+"_"+Integer.toString(nt.m_maxRepl);
        nt.m_oldChecksum = cloc.m_checksum;

        // Action 2 with sub state 1 hands the upload to the proxy; its answer comes back through
        // uploadReplaceComplete.
        nt.m_action = 2;
        nt.m_subState = 1;
        ts.m_state = 8;
    }

    /**
     * replication complete callback, this is a multi-stage process.
     * first replicate to every location. Then, reset the replication
     * date and status.
     * @param ts transaction in progress
     * @param nt nt to use for this work
     */
    private void uploadReplaceComplete(asysTransState ts,nativeTrans nt) {
        StringBuffer err = new StringBuffer();

        //  do check for replication or update. This may
        //  loop back to do next replication.
        //
        nt.m_action = 5;
        // While locations remain, each completed put is recorded and the next upload is started.
        // Db updates wait until every location has taken the new file, so a failed put leaves the
        // element rows untouched.
        if (nt.m_curReplIdx < nt.m_locs.size()) {
            // Every location is a required commit; one failed put ends the whole replace.
            if (nt.m_putRcode.equals("0") == false) {
                ts.m_resRcode = 3;
                ts.m_resReason = 6752;
                ts.m_resDefMsg = "A required commit location (%1) failed (%2).  The entire transaction will be aborted.";
                ts.m_resIns1 = nt.m_targetAgent;
                ts.m_resIns2 = nt.m_putErrMsg;
                ts.m_state = 8;
                return;
            }

            //  build the batch item structure only.  The db update
            //  happens at the very end of the is method.
            //
            nativeTrans.batchItem bi = nt.newBatchItem();
            bi.m_putId = nt.m_elementId;
            bi.m_putVol = nt.m_putVol;
            bi.m_putKey = nt.m_putKey;
            bi.m_putSize = nt.m_putSize;
            bi.m_putSizeAfter = nt.m_putSizeAfter;
            bi.m_blockSize = nt.m_blockSize;
            bi.m_autoWritable = nt.m_autoWritable;
            bi.m_UsageAlgorithm = nt.m_UsageAlgorithm;

            bi.m_checksum = nt.m_checksum!=null?nt.m_checksum:"";
            bi.m_oldChecksum = nt.m_oldChecksum!=null?nt.m_oldChecksum:"";
            // The loop position lets each batch item be matched back to its location after sorting
            // below.
            bi.m_loopPos = nt.m_curReplIdx;

            nt.m_curReplIdx++;
            if (nt.m_curReplIdx < nt.m_locs.size()) {
                nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc)nt.m_locs.elementAt(nt.m_curReplIdx);
                String archive = getVolumeArchive(ts,cloc.m_volumeId, err);
                if (archive == null)
                    return;

                //  build transaction to proxy
                //
                if (addSingleItem(ts,nt,archive,nt.m_srcFile,nt.m_fileSize,err) == false)
                    return;

                nt.m_putId = cloc.m_repEid+"_"+Integer.toString(nt.m_maxRepl);
                nt.m_action = 2;
                nt.m_subState = 1;
                return;
            }
        }

        //  get db coonection from tstate.
        //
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

        //  everything has been updated. NOW, perform the item
        //  updates for each replication. This is cleaner for restarts.
        //
        Vector batchPuts = m_env.sortBatchItem(nt.m_batchPuts);
        for (int i = 0;i < batchPuts.size(); i++) {
            nativeTrans.batchItem bi = (nativeTrans.batchItem)batchPuts.elementAt(i);
            nativeTrans.ContentLoc cloc = null;
            // If no location matches, cloc is left as the last location in the list.
            for (int j = 0;j < nt.m_locs.size(); j++) {
                cloc = (nativeTrans.ContentLoc)nt.m_locs.elementAt(j);
                if (bi.m_loopPos == cloc.m_loopPos)
                    break;
            }

            //  just update the location with new volume,key,checksum
            //
            boolean ok = false;
            long lastSize = bi.m_putSize;

            // A size after modification of -1 means none was reported, and the upload size is
            // kept.
            if (bi.m_putSizeAfter > -1) {
                //  use the size after modification when it differs.
                //
                if (bi.m_putSizeAfter != bi.m_putSize)
                    lastSize = bi.m_putSizeAfter;
            }

            // The final size, checksum and key are written into the response parameters for each
            // item, so the last item's values are the ones returned.
            nt.m_orgParms.setValue("fsize",Long.toString(lastSize));
            nt.m_orgParms.setValue("checksumval",bi.m_checksum);
            nt.m_orgParms.setValue("filekey",bi.m_putKey);
            ts.m_resParm = nt.m_orgParms;

            ok = nativeSql.updateContentElement((Connection)con, nt.m_elementId,cloc.m_volumeId,
                                         bi.m_putVol,bi.m_putKey,lastSize,
                                         (bi.m_oldChecksum != null && !bi.m_oldChecksum.equals("0")?
                                          bi.m_oldChecksum:""),
                                         (bi.m_checksum != null && !bi.m_checksum.equals("0")?
                                          bi.m_checksum:""),
                                         m_isUnicode,m_prefix,err);

            if (!ok) {
                //  error state, rollback all commits and transition
                //  to failure.
                //
                ts.setAllPoolRollback();

                ts.m_resRcode = 3;
                ts.m_resReason = 6709;
                ts.m_resDefMsg = "Error inserting into the asysContentElement table (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
                return;
            }

            //  update the volume statuses on all affected destinations.
            //
            int spaceChange =
              m_env.m_volumes.commitSpaceChange(ccon,bi.m_putVol,bi.m_UsageAlgorithm,bi.m_putSize,bi.m_putSizeAfter,
                                                            bi.m_blockSize, m_env.m_kernal.m_shell.m_farmEnabled,m_isUnicode,err,nt.getVolumeToken());
            if (spaceChange != 0 ) {
                //  error state
                //
                ts.setAllPoolRollback();

                ts.m_resRcode = 3;
                ts.m_resReason = 6711;
                ts.m_resDefMsg = "Error updating volume %1 status record. (%2).";
                ts.m_resIns1 = bi.m_putVol;
                ts.m_resIns2 = err.toString();
                ts.m_state = 8;
                resetOrginalParms(nt,ts);
                return;
            }
        }

        //  commit updates ALWAYS if made. Else, the
        //  files are not found.
        //
        ts.setPoolCommit(m_env.m_dbPool_Content);
        ts.setPoolCommit(m_env.m_dbPool);

        //  everything is done, reclaim the old space.
        //  Note that more than one location may be specified.
        //
        Vector tLocs = m_env.sortContentLoc(nt.m_locs);
        for (int i = 0;i < tLocs.size(); i++) {
            nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc)tLocs.elementAt(i);

            // Old space is kept when another element shares the checksum, since its file is still
            // in use.
            if (cloc.m_isExistsSameChksumDiffEid)
                continue;

            //  remove the space from the old volume.
            //
            String separator = "";
            // Character 44 is ",", which marks a key spanning several files; such keys are skipped
            // both here and when deleting.
            if(cloc.m_fileKey.indexOf(44) > -1)
                 separator = ",";
            if(separator.length() <= 0) { //Don't adjust space for spanning files
                int rok = m_env.m_volumes.recoverSpace(ccon,cloc.m_volumeId,
                                                                        nt.m_UsageAlgorithm,
                                                                        cloc.m_fileSize,
                                                                        nt.m_blockSize,
                                                                        nt.m_autoWritable,
                                                                        m_env.m_kernal.m_shell.m_farmEnabled,m_isUnicode,err);

                if (rok != 0 ) {
                    //  error state
                    //
                    ts.setAllPoolRollback();

                    ts.m_resRcode = 3;
                    ts.m_resReason = 6711;
                    ts.m_resDefMsg = "Error updating volume %1 status record. (%2).";
                    ts.m_resIns1 = cloc.m_volumeId;
                    ts.m_resIns2 = err.toString();
                    ts.m_state = 8;
                    resetOrginalParms(nt,ts);
                    return;
                }
            }
        }

        for (int i = 0; i < tLocs.size();i++) {
            nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc)tLocs.elementAt(i);

            //  when another element shares the same checksum, only flag it.
            //  otherwise ask the archive to delete the old file.
            //
            if (cloc.m_isExistsSameChksumDiffEid) {
                nt.m_orgParms.setValue("ischksumdone",Boolean.toString(cloc.m_isExistsSameChksumDiffEid));
            } else {
                String separator = "";
                if (cloc.m_fileKey.indexOf(44) > -1)
                     separator = ",";
                if (separator.length() <= 0) { //Don't delete spanning files
                    //  first find the destination machine the target
                    //  volume lives on.
                    //
                    String archiveId = getVolumeArchive(ts,cloc.m_volumeId, err);
                    asysArchive.ArchiveClass a = getArchive(ts,archiveId,err);
                    // Returning without setting m_state relies on getArchive having set the error
                    // state.
                    if (a == null)
                        return;

                    asysEngines.Server s = getServer(ts,a.m_ServerId,err);
                    if (s == null)
                        return;

                    //  now, build the remove option use that cpserver
                    //
                    String machSpec = s.m_RealAddress + ":" + Integer.toString(s.m_Port);
                    // The delete request is sent with no reply awaited; its outcome does not
                    // change this transaction's result.
                    asysTransact notify =  m_env.m_kernal.m_shell.newTransact(105,1);
                    asysParmFile pf = new asysParmFile();
                    pf.m_key = cloc.m_fileKey;
                    notify.m_data = pf;

                    m_env.m_kernal.m_shell.send(notify,archiveId,machSpec);
                }
            }
        }

        //  check for transaction post-processes and pass along the
        //  element id and engine.
        //
        if (m_env.m_kernal.hasPostProcs(ts.m_engine)) {
            nt.m_orgParms.setValue("dstEid",nt.m_elementId);
            nt.m_orgParms.setValue("engine",ts.m_engine);
        }

        //  build final response.
        //
        ts.m_resParm = nt.m_orgParms;
        ts.m_state = 8;
    }

    /**
     * perform single item copie. This method does batch archive selection for
     * the content class if specified.
     * @param ts transaction in progress
     * @param nt nt to use for this work
     */
    private void startSingleCopy(asysTransState ts,nativeTrans nt) {
        nt.m_action = 5;

        //  get the passed content id.  This may be a real id or an
        //  external id.
        //
        String eid = nt.m_orgParms.getValue("EID");
        String fullId = eid;
        eid = nativeCmdUsrElement.convertExternalId(eid);

        //setup filters for nt
        String filters = nt.m_orgParms.getValue("FILTER");
        String filterParms = nt.m_orgParms.getValue("FILTERPARMS");

        //  get db coonection from tstate.
        //
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        if (con == null) {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
            return;
        }

        //  locate all files for this element.
        //
        StringBuffer err = new StringBuffer();
        if (nt.m_locs == null) {
            nt.m_elementId = eid;

            //setup filter for nt
            nt.m_userFilters = filters;
            nt.m_userFilterParms = filterParms;

            nt.m_fullId = fullId;

            //  get connection to main and content db for filter
            //  and domain work.
            //
            Object mcon = ts.m_db.getCon(((nativeMain)m_env).m_mainPool);
            Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);

            //  first check for its file locations.
            //
            if (nativeSql.getElementArchives((java.sql.Connection)con,eid,nt,m_dbType,m_prefix,err) == false) {
                ts.m_resRcode = 3;
                ts.m_resReason = 6715;
                ts.m_resDefMsg = "Error reading or accessing the asysContentElement table. (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
                return;
            }

            //  if no locations, this is an error because the file
            //  does not exist.
            //
            if (nt.m_locs.size() == 0) {
                ts.m_resRcode = 3;
                ts.m_resReason = 6716;
                ts.m_resDefMsg = "There are no available archives that can access content for element %1.";
                ts.m_resIns1 = eid;
                ts.m_state = 8;
                return;
            }
            //  if more than 1 location, then the source domain is
            //  needed.  Build a details object for this purpose.
            //
            if (nt.m_locs.size() > 1) {
                domainSnapshot dss = new domainSnapshot();
                dss.setSource(nt.m_orgParms.getValue("hostname"),nt.m_orgParms.getValue("ipaddr"),2);
                for (int i = 0;i < nt.m_locs.size();i++) {
                    nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc)nt.m_locs.elementAt(i);
                    String archiveId = getVolumeArchive(ts,cloc.m_volumeId, err);
                    // An empty archive id stops the copy; the error state is expected to have been
                    // set by getVolumeArchive.
                    if (archiveId.equals(""))
                        return;

                    dss.setArchive(archiveId);
                }

                //  load the details, be sure it loads...
                //
                boolean domainOk = dss.loadDetails(mcon,ccon,
                                                     m_env.m_shEngineDefs,m_env.m_domains,m_env.m_archives,err);
                // A load failure with an error message is a db error; one with no message means a
                // connection was missing, and the transaction waits for that pool.
                if (domainOk == false && err.length() > 0) {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6759;
                    ts.m_resDefMsg = "Error accessing the domain details from the database (%1).";
                    ts.m_resIns1 = err.toString();
                    ts.m_state = 8;
                    return;
                }

                //  else we need to wait for the db.
                //
                if (domainOk == false) {
                    if (mcon == null) {
                        ts.m_state = 1;
                        ts.m_db.m_needPool = ((nativeMain)m_env).m_mainPool;
                    } else if (ccon == null) {
                        ts.m_state = 1;
                        ts.m_db.m_needPool = m_env.m_dbPool_Content;
                    }
                    return;
                }
                nt.m_domainInfo = dss;
            }
        }

        //  need to get the content db connection.
        //
        String targetArchive = "";
        // This connection may be null; it is passed on to content class selection unchecked.
        Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);

        //  if content class specified, then select an archive to
        //  copy to.
        //
        String cclass = nt.m_orgParms.getValue("CCLA");
        if (cclass != null && cclass.length() > 0) {
            nt.m_targetCClass = cclass;
            // A null archive means selection failed or has to wait, and the state was set inside
            // the call.
            targetArchive = m_env.m_cmdUserCClass.batchCreateItem(ts,nt,ccon,cclass,nt.m_fileSize,true,err);
            if (targetArchive == null)
                return;
        } else {
            //  else get the archive from the parameter file instead.
            //
            targetArchive = nt.m_orgParms.getValue("ARCH");
            if (targetArchive == null || targetArchive.length() == 0) {
                ts.m_resRcode = 3;
                ts.m_resReason = 6709;
                ts.m_resDefMsg = "The batch create transaction specified a file to upload with no archive or content class identifier.";
                ts.m_state = 8;
                return;
            }
        }

        String file = nt.m_orgParms.getValue("FILE");

        //  build a proxy transaction to the target machine.
        //
        if (addSingleItem(ts,nt,targetArchive,file,nt.m_fileSize,err) == false)
            return;

        //  set params into master object for references on return.
        //  run through selection logic to get next archive lined up.
        //
        nt.m_copyVol = nt.m_targetVol;
        nt.m_copyAgent = nt.m_targetAgent;
        nt.m_copyMach = nt.m_targetMach;
        nt.m_copyPort = nt.m_targetPort;

        //  when a source archive is selected, return the copy target
        //  details and fetch the file.
        //
        int gotOne = selectNextArchive(nt,ts);
        // A zero result means a source archive was found; the copy target is returned and the file
        // fetch starts as action 8.
        if (gotOne == 0) {
            asysParmHashtable p = new asysParmHashtable();
            p.setValue("archiveid",nt.m_copyAgent);
            p.setValue("addr",nt.m_copyMach+":"+Integer.toString(nt.m_copyPort));
            p.setValue("volume",nt.m_copyVol);
            ts.m_resParm = p;

            nt.m_orgParms.setValue("FSIZE",Long.toString(nt.m_fileSize));

            nt.m_subState = 1;
            nt.m_action = 8;
        }
    }

 }
