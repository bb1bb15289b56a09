package com.melrelix.agents.data.asys;
import com.melrelix.agents.data.asysAgentData;
import com.melrelix.agents.data.asysadmin.asysArchive;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.agents.data.asysadmin.cclassSnapshot;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransState;
import com.melrelix.base.asysTransact;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

public class nativeCmdUsrContent
{
    private nativeMain m_env;
    private boolean m_isUnicode;
    private int m_dbType;
    private String m_prefix = "";

    // Source of tokens that tie reserved volume space to a transaction.
    private static AtomicLong volumeToken = new AtomicLong(0L);

    /**
     * Completes an upload of one or more files to an archive by recording
     * the content elements and committing the volume space changes.
     *
     * @param ts is the transaction state.
     * @param nt is the native transaction.
     */
     private void uploadSingleComplete(asysTransState ts, nativeTrans nt)
     {
         // Action 5 marks the transaction as in progress; it becomes 4 only when the method runs
         // to the end without an early return.
         nt.m_action = 5;

         // Both pools are needed before anything is written. If either connection is missing, the
         // method sets state 1, records the pool it is waiting for and returns with no change
         // made.
         Object db = ts.m_db.getCon(m_env.m_dbPool);

         if (db == null)
         {
             ts.m_state = 1;
             ts.m_db.m_needPool = m_env.m_dbPool;
             return;
         }
         
         Object contentDb = ts.m_db.getCon(m_env.m_dbPool_Content);
         if (contentDb == null)
         {
        	 ts.m_state = 1;
             ts.m_db.m_needPool = m_env.m_dbPool_Content;
             return;
         }
         
         String cclass = "";

         if (nt.m_cclass != null)
         {
             // Content class uploads go through the content class handler. A false return means
             // that handler has already set the outcome, so nothing more is done here.
             boolean cont = m_env.m_cmdUserCClass.singleCreateContinue(ts, nt, this);

             if (!cont) return;

             // From here on, a non-empty cclass means a content class snapshot is in nt.m_cclass;
             // the cast below depends on that.
             cclass = nt.m_targetCClass;
         }
         else
         {
            // If the upload failed then release the space
            // reserved on the target volume.

            if (!nt.m_putRcode.equals("0"))
            {
                 m_env.m_volumes.cancelSpaceChange(nt.m_targetVol, nt.m_fileSize, nt.m_blockSize);

                ts.m_resRcode = 3;
                ts.m_resReason = 6708;
                ts.m_resDefMsg = "Error uploading a file(s) from a client to an archive agent (%1).";
                ts.m_resIns1 = "Reason=" + nt.m_putReason + " : " + nt.m_putErrMsg;
                ts.m_state = 8;
                return;
            }
        }

        // This default is used as-is when there is no content class. Otherwise it is replaced by a
        // value computed from the snapshot at the current time in seconds.
        int checkHint = 2000000000;

        if ((cclass != null) && (cclass.length() > 1))
        {
            cclassSnapshot ss = (cclassSnapshot)nt.m_cclass;
            int curTime = (int)(asysAgentData.getCurrentTimeMillis()/1000);
            checkHint = calcCheckhint(curTime, curTime, ss, "", nt.m_allArchives, nt.m_allCaches);
        }

        StringBuffer err = new StringBuffer();
        
        if (nt.m_batchPuts == null)
        {
            int retention = 0;
            if (ts.m_descr !=  null && ts.m_descr.length() > 0)
            {
            	// Retention is the first "::" field of the description, so "30::abc" gives 30. A
            	// non-numeric first field throws NumberFormatException.
            	String[] tmp = ts.m_descr.split("::");
            	retention = Integer.parseInt(tmp[0]);
            } 

            String volumeId = nt.m_putVol;
            String fileKey = nt.m_putKey;
            String tmpFileKey = "";
            String archiveInfo = m_env.m_archives.getVolumeArchive(db, volumeId, err);
            asysArchive.ArchiveClass ac = m_env.m_archives.getArchive(db, archiveInfo, err);
            asysEngines.Server svr = m_env.m_shEngineDefs.getServer(ac.m_ServerId);
            String machInfo = svr.m_Address + ":" + Integer.toString(svr.m_Port);
            String checksumVal = "";
            
            // A checksum of "0" is treated the same as no checksum, so an empty string is stored.
            if(nt.m_checksum != null && !(nt.m_checksum.equals("0")))
            {
            	checksumVal = nt.m_checksum.trim();
            }
            
            boolean isChksumDone = false;
            // When checksum matching is on and the archive already holds content with this
            // checksum, the new element points at the existing volume and key instead of the
            // uploaded copy.
            if(asysAgentData.m_checkSum == 1940)
            {
            	//check chksum
            	String[] chksumInfo = nativeSql.getChksum((Connection)db, archiveInfo, checksumVal, m_dbType, m_prefix, err);
            	if(chksumInfo != null)
            	{
            		// The uploaded key and the existing key are joined as "new@CHKSUM@existing".
            		// Only this joined key is sent to the archive agent once the commit is done.
            		tmpFileKey = fileKey;
            		volumeId = chksumInfo[0];
            		fileKey = chksumInfo[1];
            		tmpFileKey  = tmpFileKey + "@CHKSUM@" + fileKey;
            		//cancel space 
            		long tSize = nt.m_putSize;
		            		// A reported post-upload size (anything above -1) wins over the
		            		// requested size; for example, put 1000 and after 800 releases 800.
		            		if (nt.m_putSizeAfter > -1L && nt.m_putSizeAfter != nt.m_putSize)
			        		{
			        			tSize = nt.m_putSizeAfter;
			        		}
            		// The space reserved for the upload is released right away, because the
            		// element reuses space that is already counted.
            		m_env.m_volumes.cancelSpaceChange( nt.m_putVol,
            					tSize, nt.m_blockSize);
            		isChksumDone = true;
            	}
            }
            boolean ok = false;
            long current = asysAgentData.getCurrentTimeMillis();
            long lastPutSize = nt.m_putSize;
            // The same size rule applies to the stored element size. For example, with put 1000
            // and after 800, the element is recorded as 800.
            if (nt.m_putSizeAfter > -1L && nt.m_putSizeAfter != nt.m_putSize)
    		{
            	lastPutSize = nt.m_putSizeAfter;
    		} 
            if (nt.m_filters.equalsIgnoreCase("$ELEMENTID$"))
            	{
                	if (nt.m_filterParms != null && nt.m_filterParms.length() != 0)
                	{
                		// use the element id passed in the filter parameters
                		nt.m_putId = nt.m_filterParms;
                		
                		ok = nativeSql.insertContentElement
                        ((java.sql.Connection)db, nt.m_putId, volumeId, fileKey,
                         lastPutSize, current, current,
                         1, cclass, "", checkHint, current, retention, 
                         (checksumVal == null || checksumVal.equals("0")) ? "" : checksumVal,
                         m_isUnicode, m_prefix, err);
                	}
                	
                	
            	}
            else{
            	ok = nativeSql.insertContentElement
                ((java.sql.Connection)db, nt.m_putId, volumeId, fileKey,
                 lastPutSize, current, current,
                 1, cclass, "", checkHint, current, retention, 
                 (checksumVal == null || checksumVal.equals("0")) ? "" : checksumVal,
                 m_isUnicode, m_prefix, err);
            }
            // The result parameters report the final size and key, which is the reused key when a
            // checksum matched.
            nt.m_orgParms.setValue("fsize", Long.toString(lastPutSize));
            nt.m_orgParms.setValue("ischksumdone", Boolean.toString(isChksumDone));
            nt.m_orgParms.setValue("checksumval", checksumVal);
            nt.m_orgParms.setValue("filekey", fileKey);
            ts.m_resParm = nt.m_orgParms;
            
            if (!ok)
            {

                // On a checksum match the reservation was already released above, so releasing it
                // again here would cancel it twice.
                if(!isChksumDone)
                {
                	// If the database insert failed then release
                	// the space reserved on the volume.
                	m_env.m_volumes.cancelSpaceChange( nt.m_putVol,
                			lastPutSize, nt.m_blockSize);
                }

                ts.setAllPoolRollback();
                ts.m_resRcode = 3;
                ts.m_resReason = 6709;
                ts.m_resDefMsg = "Error inserting into the asysContentElement table (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
                return;
            }
            
            // The element insert is marked for commit before the volume update. If the volume
            // update fails, setAllPoolRollback undoes both.
            ts.setPoolCommit(m_env.m_dbPool);
            // A checksum match leaves no reservation to commit, because it was cancelled earlier.
            if(!isChksumDone)
            {
            	{
            		int spaceChange = m_env.m_volumes.commitSpaceChange( contentDb, nt.m_putVol,nt.m_UsageAlgorithm,
                                                                             nt.m_putSize, nt.m_putSizeAfter, nt.m_blockSize, m_env.m_kernal.m_shell.m_farmEnabled,
                                                                             m_isUnicode, err, nt.getVolumeToken());
            		if (spaceChange != 0)
            		{
            			ts.setAllPoolRollback();
            			ts.m_resRcode = 3;
            			ts.m_resReason = 6711;
            			ts.m_resDefMsg = "Error updating volume %1 status record. (%2).";
            			ts.m_resIns1 = nt.m_putVol;
            			ts.m_resIns2 = err.toString();
            			
            			ts.m_state = 8;

            			return;
            		}
            }
            }
            
            ts.setPoolCommit(m_env.m_dbPool_Content);
            // tmpFileKey is non-empty only after a checksum match, so the archive agent is told
            // about the duplicate upload only in that case.
            if(asysAgentData.m_checkSum == 1940 && tmpFileKey.length() > 0)
            {
            	asysTransact notify = m_env.m_kernal.m_shell.newTransact(105, 1);
            	asysParmFile pf = new asysParmFile();
            	pf.m_key = tmpFileKey;
            	notify.m_data = pf;	
            	m_env.m_kernal.m_shell.send(notify, archiveInfo, machInfo);
            }
            

        }
        else
        {
            // Items are processed in the order sortBatchItem returns. An early return leaves
            // earlier items' commit marks set but triggers setAllPoolRollback.
            Vector batchPuts = m_env.sortBatchItem(nt.m_batchPuts);
            Vector delTmpFiles = new Vector();	
            // This maps "archive::checksum" to "volume::key" within this batch. A later item with
            // the same checksum then reuses the first item's location even though that element is
            // not committed yet, which the database lookup would not find.
            Hashtable arc_chksum_files = new Hashtable();
            for (int i = 0; i < batchPuts.size(); i++)
            {
                int retention = 0;
                nativeTrans.batchItem bi = (nativeTrans.batchItem)batchPuts.elementAt(i);

                // A retention period of -2 or lower keeps the default of 0.
                if(bi.m_retentionPeriod > -2)
                {
                	retention = bi.m_retentionPeriod;
                }
                
                String volumeId = bi.m_putVol;
                String fileKey = bi.m_putKey;
                String tmpFileKey = "";
                String archiveInfo = m_env.m_archives.getVolumeArchive(db, volumeId, err);
                asysArchive.ArchiveClass ac = m_env.m_archives.getArchive(db, archiveInfo, err);
                asysEngines.Server svr = m_env.m_shEngineDefs.getServer(ac.m_ServerId);
                String machInfo = svr.m_Address + ":" + Integer.toString(svr.m_Port);
                String checksumVal = "";
                
                if(bi.m_checksum != null && !(bi.m_checksum.equals("0")))
                {
                	checksumVal = bi.m_checksum.trim();
                }
                
                boolean isChksumDone = false;
                // Unlike the single upload, a batch item with no checksum skips matching
                // altogether.
                if(asysAgentData.m_checkSum == 1940 && checksumVal.length() > 0)
                {
                	//check chksum
                	if(!arc_chksum_files.containsKey(archiveInfo+"::"+checksumVal))
                	{
	                	String[] chksumInfo = nativeSql.getChksum((Connection)db, archiveInfo, checksumVal, m_dbType, m_prefix, err);
	                	if(chksumInfo != null)
	                	{
	                		tmpFileKey = fileKey;
	                		volumeId = chksumInfo[0];
	                		fileKey = chksumInfo[1];
	                		tmpFileKey  = tmpFileKey + "@CHKSUM@" + fileKey;
	                		//cancel space 
	                		long tSize = bi.m_putSize;
	                		if (bi.m_putSizeAfter > -1L && bi.m_putSizeAfter != bi.m_putSize)
			        		{
			        			tSize = bi.m_putSizeAfter;
			        		}
	                		m_env.m_volumes.cancelSpaceChange( bi.m_putVol,
	                				tSize,bi.m_blockSize);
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
                		// In this branch the location comes from the batch map rather than the
                		// database. The item's reservation is released and the item counts as a
                		// duplicate.
                		tmpFileKey = fileKey;
                		String tmpVal = (String)arc_chksum_files.get(archiveInfo+"::"+checksumVal);
                		String[] chksumInfo_tmp = tmpVal.split("::");
                		volumeId = chksumInfo_tmp[0];
                		fileKey = chksumInfo_tmp[1];
                		tmpFileKey  = tmpFileKey + "@CHKSUM@" + fileKey;
                		m_env.m_volumes.cancelSpaceChange( volumeId,
                				bi.m_putSize,1);
                		
                		String[] delTmpFileInfo = new String[3];
    					delTmpFileInfo[0] = tmpFileKey;
    					delTmpFileInfo[1] = archiveInfo;
    					delTmpFileInfo[2] = machInfo;
    					delTmpFiles.addElement(delTmpFileInfo);
    					isChksumDone = true;
                	}
                	// The entry is written even when no match was found, so the first item with a
                	// given checksum becomes the target for later duplicates.
                	arc_chksum_files.put(archiveInfo+"::"+checksumVal, volumeId+"::"+fileKey);
                }
                
                boolean ok = false;
                long current = asysAgentData.getCurrentTimeMillis();
                long lastPutSize = bi.m_putSize;
                if (bi.m_putSizeAfter > -1L && bi.m_putSizeAfter != bi.m_putSize)
        		{
                	lastPutSize = bi.m_putSizeAfter;
        		} 
                // With the $ELEMENTID$ filter, every item takes its element id from the filter
                // parameters.
                if (nt.m_filters.equalsIgnoreCase("$ELEMENTID$"))
                {
                	if (nt.m_filterParms != null && nt.m_filterParms.length() != 0)
                	{
                		bi.m_putId = nt.m_filterParms;
                		
                		ok = nativeSql.insertContentElement
                        ((java.sql.Connection)db, bi.m_putId, volumeId, fileKey,
                         lastPutSize, current, current,
                         1, cclass, "", checkHint, current, retention, 
                         (checksumVal == null || checksumVal.equals("0")) ? "" : checksumVal,
                         m_isUnicode, m_prefix, err);
                	}
                	else err.append("elementid value is not entered");
                }
                else
                {
                	ok = nativeSql.insertContentElement
                    ((java.sql.Connection)db, nt.m_putId, volumeId, fileKey,
                     lastPutSize, current, current,
                     1, cclass, "", checkHint, current, retention, 
                     (checksumVal == null || checksumVal.equals("0")) ? "" : checksumVal,
                     m_isUnicode, m_prefix, err);
                }

                // The result parameters are overwritten by each item, so on success they describe
                // the last item in the batch.
                nt.m_orgParms.setValue("fsize", Long.toString(lastPutSize));
                nt.m_orgParms.setValue("ischksumdone", Boolean.toString(isChksumDone));
                nt.m_orgParms.setValue("checksumval", checksumVal);
                nt.m_orgParms.setValue("filekey", fileKey);
                ts.m_resParm = nt.m_orgParms;
            	
                if (!ok)
                {

                     if(!isChksumDone)
                     {
                     // If the database insert failed then release
                     // the space reserved on the volume.

                     m_env.m_volumes.cancelSpaceChange( bi.m_putVol,
                                                        lastPutSize, bi.m_blockSize);
                     }

                     ts.setAllPoolRollback();
                     ts.m_resRcode = 3;
                     ts.m_resReason = 6709;
                     ts.m_resDefMsg = "Error inserting into the asysContentElement table (%1).";
                     ts.m_resIns1 = err.toString();
                     ts.m_state = 8;
                     return;
                 }
            	if(!isChksumDone)
                {
                	{
	                     int spaceChange = m_env.m_volumes.commitSpaceChange(contentDb, bi.m_putVol, bi.m_UsageAlgorithm,
	                                                                         bi.m_putSize, bi.m_putSizeAfter, bi.m_blockSize, m_env.m_kernal.m_shell.m_farmEnabled,
                                                                                 m_isUnicode, err, nt.getVolumeToken());
	                     if (spaceChange != 0)
	                     {
	                         ts.setAllPoolRollback();
	                         ts.m_resRcode = 3;
	                         ts.m_resReason = 6711;
	                         ts.m_resDefMsg = "Error updating volume %1 status record. (%2).";
	                         ts.m_resIns1 = bi.m_putVol;
	                         ts.m_resIns2 = err.toString();
	                         ts.m_state = 8;
	
	                           	// Only this failure path puts the original parameters and data
	                           	// back into the transaction.
	                           	resetOrginalParms(nt,ts);

	                         return;
	                     }
                	}
                }
                // Each item's volume change is marked for commit as it completes. The main pool is
                // marked once, after the loop.
                ts.setPoolCommit(m_env.m_dbPool_Content);
            }
            
            ts.setPoolCommit(m_env.m_dbPool);
            if(asysAgentData.m_checkSum == 1940 && delTmpFiles.size() > 0)
            {
            	// Duplicate notifications are sent only after every item has been inserted, so a
            	// failure part-way through sends none.
            	for(int i = 0; i < delTmpFiles.size();i++)
            	{
            		String[] delTmpFileInfo = (String[])((String[])delTmpFiles.get(i));
            		//send delete
            		asysTransact notify = m_env.m_kernal.m_shell.newTransact(105, 1);
                	asysParmFile pf = new asysParmFile();
                	pf.m_key = delTmpFileInfo[0];
                	pf.m_subCmd = 1;
                	notify.m_data = pf;	
                	m_env.m_kernal.m_shell.send(notify, delTmpFileInfo[1], delTmpFileInfo[2]);
            	}
            }
        }
        // Reached only after every insert and volume update succeeded.
        nt.m_action = 4;
    }
     
	/**
	 * Builds the batch upload list from the bundle entries. Entries with no "document" value are
	 * skipped.
	 */
	private void startBatchCreate(asysTransState ts, nativeTrans nt)
	{
		nt.m_action = 5;
		
		asysParmBundle bundle = (asysParmBundle)nt.m_orgData;
		
        for (int i=0; i<bundle.count(); i++)
        { 
        	asysParmHashtable entry = (asysParmHashtable)bundle.get(i);
			
    		nt.m_fullId = entry.getValue("EClassID");
        
            String file = entry.getValue("document");
                        
            if (file != null && file.length() > 0)
            {
            	String fsize = entry.getValue("fsize");
            	// When "fsize" is missing, a size of 100000 is used to pick a volume. A
            	// non-numeric value throws NumberFormatException.
            	long filesize = 100000;
            	if(fsize != null)
            	{
            		filesize = Long.parseLong(fsize);
            	}
            				
				Object contentDb = ts.m_db.getCon(m_env.m_dbPool_Content);
				StringBuffer err = new StringBuffer();
				String archive = "";
    			
				// If we are going to be adding the content to a content  
				// class we must call the content class engine to get 
				// the archive to use.

				String cclass = entry.getValue("ContentClassID");

				if (cclass != null && cclass.length() > 0)
				{
					nt.m_targetCClass = cclass;
					// A null archive means the content class handler has already set the failure.
					archive = m_env.m_cmdUserCClass.batchCreateItem (ts, nt, contentDb, cclass, filesize, false, err);

					if (archive == null)
					{
						resetData(nt,ts);
						return;
					}
				}
				else
				{
					// Ensure we have an archive id.
					
					archive = (String)entry.getValue("ArchiveID");

					if (archive == null || archive.length() == 0)
					{
						// Without an archive or content class id
						// there is nowhere to upload the file.

						ts.m_resRcode = 3;
						ts.m_resReason = 6751;
						ts.m_resDefMsg = "The batch create transaction specified a file to upload with no archive or content class identifier.";
						ts.m_state = 8;

                         resetData(nt,ts);
						return;
					}
				}
				
				String fltTmp = entry.getValue("FILTER");
                // User filters stay on nt, so they also apply to later entries that set no FILTER
                // of their own.
                if (fltTmp != null && fltTmp.length() > 0)
                {
                	nt.m_userFilters = fltTmp;
    				nt.m_userFilterParms = entry.getValue("FILTERPARMS");
                }

				// Add the file to the content element list.

				if (!addBatchItem(nt, ts, archive, filesize, filesize, file, "",err))
				{
					resetData(nt,ts);
					return;
				}

	        }
        }
        
        // A non-empty batch list moves the transaction to the upload step (action 3, sub-state 1).
        // With no files it finishes directly with action 4.
        if(nt.m_batchPuts != null)
        {
            nt.m_action = 3;
    		nt.m_subState = 1;
        }
        else
        {
            nt.m_action = 4;
        }
	}
	
	/**
	 * When batch creation fails, this subroutine puts the
	 * transaction's original data back into the result.
	 * 
	 * @param nt is the native transaction.
	 * @param ts is the transaction state.
	 */
    public void resetData(nativeTrans nt, asysTransState ts)
    {
        // Original data is restored only on a failed result, so a successful result is never
        // overwritten.
        if ((ts.m_state==8) && (ts.m_resRcode!=0))
        {
            ts.m_resData = nt.m_orgData;
        }
    }
    
    /**
     * Puts the untouched parameters and data back on the transaction itself, not only on the
     * result.
     */
    private void resetOrginalParms(nativeTrans nt, asysTransState ts) 
    {
        ts.m_trans.m_parm = nt.m_orgParms;
        ts.m_trans.m_data = nt.m_orgData;
    }
     
	/**
	 * Add an item to the batch upload list.
	 *
	 * @param nt is the native transaction.
	 * @param ts is the transaction state.
	 * @param archive is the id of the target archive.
	 * @param filesize is the size of file.
	 * @param sysSize is the size used to find a volume.
	 * @param srcFile is the file to upload.
	 * @param putId is the element id of the item.
	 * @param err receives the error text.
	 *
	 * @return <code>true</code> if the item was successfully validated.
	 */
	public boolean addBatchItem
	(
		nativeTrans nt,
		asysTransState ts,
		String archive,
		long filesize,
		long sysSize, 
		String srcFile, 
		String putId,
                StringBuffer err
	)
	{
        // Default filters are set up only for the first item, and only when no user filters were
        // given.
        if (nt.m_batchPuts == null && nt.m_userFilters.length() < 1)
		{
			// Set up our default filter list.

			nt.m_filters = "";
	        nt.m_filterParms = "";
	
    		if (!addDefaultFilters(nt, ts, archive, 1))
    		{
                return false;
    		}
		}

        // Get the archive to which this content will be copied to.
        asysArchive.ArchiveClass arcClass = getArchive(ts, archive, err);

        // Every failure from here clears the batch list after releasing its reservations, so the
        // whole batch is abandoned rather than only this item.
        if (arcClass == null)
        {
        	// If we're failing, make sure that we release
        	// any space that may already have been reserved.
        	
        	resetVolumes(nt);
        	nt.m_batchPuts = null;
            return false;
        }
        
        // Find a size compatible archive volume into which we can drop
        // this piece of content.
        
        long token = volumeToken.incrementAndGet();
        String vol = findArchiveVolume(ts, arcClass, sysSize, arcClass.m_blockSize, err, token);

		if (vol.equals(""))
        {	
        	// If we're failing, make sure that we release
        	// any space that may already have been reserved.
        	
        	resetVolumes(nt);
           	nt.m_batchPuts = null;

            return false;
        }
		else
		{
			// The transaction keeps only the latest token. Both resetVolumes and the later commits
			// use that single token.
			nt.setVolumeToken(token);
		}

        // We have a vol and are free to upload the passed content.
        //
        asysEngines.Server server = getServer(ts, arcClass.m_ServerId, err);

        if (server == null)
		{	
        	// If we're failing, make sure that we release
        	// any space that may already have been reserved.
        	
        	resetVolumes(nt);
           	nt.m_batchPuts = null;

            return false;
		}

        // The item is created only after the archive, volume and server are all found.
        nativeTrans.batchItem bi = nt.newBatchItem();

        // Update all of the key parameters for this active
        // component.
        //
        nt.m_targetAgent = arcClass.m_ArchiveId;
        nt.m_targetMach =  server.m_Address;
        nt.m_targetPort = server.m_Port;
        nt.m_blockSize = arcClass.m_blockSize;
        nt.m_autoWritable = arcClass.m_autoWritable;
        nt.m_UsageAlgorithm = arcClass.m_UsageAlgorithm;

        bi.m_targetVol = vol;
        bi.m_fileSize = filesize;
        bi.m_srcFile = srcFile;
        bi.m_putId = putId;
        bi.m_blockSize = arcClass.m_blockSize;
        bi.m_autoWritable = arcClass.m_autoWritable;
        bi.m_UsageAlgorithm = arcClass.m_UsageAlgorithm;
        bi.m_checksumEnabled = getChecksumEnabled(ts, nt.m_fullId);

        // We may have filters coming from the command itself.
        
        if (nt.m_userFilters.length() > 0)
        {
            // We have user supplied filters that we must now
            // validate against the target archive.
            
            nt.m_filters = "";
            nt.m_filterParms = "";
            
        	String modules = validateUserFilters(nt, ts, archive, 1);
        	
        	// An empty module list means the user filters did not validate for this archive.
        	if (modules.length() == 0)
        	{
        		return false;
        	}

            // The module list is validated correctly, hence go set it.
        	
        	nt.m_filters = modules;
            nt.m_filterParms = nt.m_userFilterParms;

     		if (!addDefaultFilters(nt, ts, archive, 1))
    		{
                return false;
    		}
            
            bi.m_filters = nt.m_filters;
            bi.m_filterParms = nt.m_filterParms;
            }

            return true;
    }
    
    /**
     * Releases the reservations of every item added so far. A null list means nothing has been
     * reserved.
     */
    private void resetVolumes(nativeTrans nt)
    {
    	// If we're failing, make sure that we release
    	// any space that may already have been reserved. 
    	
    	if (nt.m_batchPuts == null)
    	{
    		return;
    	}
        Vector batchPuts = m_env.sortBatchItem(nt.m_batchPuts);
        for (int i = 0; i < batchPuts.size(); i++)
        {
            nativeTrans.batchItem bi = (nativeTrans.batchItem)batchPuts.elementAt(i);
            m_env.m_volumes.cancelSpaceChange(bi.m_targetVol, bi.m_fileSize, bi.m_blockSize, nt.getVolumeToken());
    	}
    }
}
