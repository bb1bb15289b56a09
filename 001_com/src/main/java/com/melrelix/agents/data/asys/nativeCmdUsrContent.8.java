package com.melrelix.agents.data.asys;
import com.melrelix.agents.asysLogIF;
import com.melrelix.agents.data.asysAgentData;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransState;
import com.melrelix.base.asysTransact;

import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class nativeCmdUsrContent
{

    // Finishes a single-item migration: retries other archives after a failed fetch, records the new
    // copies, updates content and cache tables, removes old elements and notifies the archive agents.
    private void migSingleComplete(asysTransState ts, nativeTrans nt)
    {
        nt.m_action = 5;

        Object con = ts.m_db.getCon( m_env.m_dbPool ) ;
        if ( con == null ) {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
            return;
        }

        Object ccon = ts.m_db.getCon( m_env.m_dbPool_Content );
        if ( ccon == null ) {
            ts.m_state = 1 ;
            ts.m_db.m_needPool = m_env.m_dbPool_Content ;
            return;
        }

        // Reason 510 on a failed put means the source could not be read. The next archive is then
        // tried, and the failed copy location is passed back in the result so the caller can retry
        // from another source.
        if ( nt.m_putRcode != null && !nt.m_putRcode.equals("0") && nt.m_putReason.trim().equals("510") ) {
            m_log.logMessage(6717,
                            "Error (%1) retrieving content to a client file from archive %2.  Other archives will be tried.",
                            nt.m_getErrMsg, nt.m_targetAgent);
            String targetVolume = nt.m_copyVol;
            String targetAgent = nt.m_copyAgent;
            String targetAddr = nt.m_copyMach + ":" + Integer.toString(nt.m_copyPort);

            int gotOne = selectNextArchive( nt, ts ) ;

            // A zero return means another archive was selected. The transaction goes back to
            // sub-state 2 for another put instead of failing.
            if ( gotOne == 0 ) {
                asysParmHashtable p = new asysParmHashtable() ;
                p.setValue("archiveid", targetAgent );
                p.setValue("addr", targetAddr );
                p.setValue("volume", targetVolume );
                ts.m_resParm = p ;
                nt.m_putId = nt.m_elementId;
                nt.m_orgParms.setValue("FSIZE", Long.toString(nt.m_fileSize) );
                nt.m_subState = 2 ;
                nt.m_action = 8 ;
                return;
            }
        }

        // Any other failed put ends the transaction. The volume space reserved for the target is
        // released first so it is not lost.
        if ( nt.m_putRcode != null && !nt.m_putRcode.equals("0") ) {
            m_env.m_volumes.cancelSpaceChange( nt.m_targetVol, nt.m_fileSize, nt.m_blockSize,nt.getVolumeToken() ) ;
            ts.m_resRcode = 3 ;
            ts.m_resReason = 6708 ;
            ts.m_resDefMsg   = "Error uploading a file(s) from a client to an archive agent (%1)." ;
            ts.m_resIns1 = "Reason=" + nt.m_putReason + " : " + nt.m_putErrMsg ;
            ts.m_state = 8 ;
            return ;
        }

        // A non-empty result means another archive still needs a copy. The item is added there and
        // the method returns for another put cycle, so the database updates below run only after
        // all required copies exist.
        String newTarget = findMovetoArchive( nt.m_locs, nt.m_shouldBe);

        if ( newTarget.length() > 0 ) {


            String targetArchive = newTarget;
            String file = nt.m_orgParms.getValue("FILE");

            StringBuffer err = new StringBuffer("") ;
            if ( ! addSingleItem( ts, nt, targetArchive, file, nt.m_fileSize, err) )
                return;

            // The new target becomes the copy destination reported back in the result parameters
            // for the next put.
            nt.m_copyVol = nt.m_targetVol;
            nt.m_copyAgent = nt.m_targetAgent;
            nt.m_copyMach = nt.m_targetMach;
            nt.m_copyPort = nt.m_targetPort;

            asysParmHashtable p = new asysParmHashtable() ;
            p.setValue("archiveid", nt.m_copyAgent );
            p.setValue("addr", nt.m_copyMach + ":" + Integer.toString(nt.m_copyPort) );
            p.setValue("volume", nt.m_copyVol );
            ts.m_resParm = p ;
            nt.m_putId = nt.m_elementId;
            nt.m_subState = 2 ;
            nt.m_action = 8 ;
            return;
        }

        StringBuffer err = new StringBuffer() ;
        int i;
        // Each location gets its archive's cache id. Any "##EXPIRE##" suffix is removed from the
        // id kept as the target cache. When several locations have caches, the last one wins.
        for ( i = 0; i < nt.m_locs.size(); i++ ) {
            nativeTrans.ContentLoc el = (nativeTrans.ContentLoc) nt.m_locs.elementAt(i);
            String cacheId = m_env.m_caches.getArchiveCache( ccon, el.m_archiveId, true, err ) ;
            if ( cacheId.length() > 0 ) {
                int pos;
                el.m_cache = cacheId;
                pos = cacheId.indexOf("##EXPIRE##");
                if ( pos >= 0 )
                    nt.m_targetCache = cacheId.substring(0,pos);
                else
                    nt.m_targetCache = cacheId ;
            } else {
                el.m_cache = "";
            }
        }

        Vector aVector = makeArchiveVector( ts, nt.m_locs);

        int newHint = calcCheckHint(nt, nt.m_createTime, nt.m_lastAccess, "", aVector);

        if ( newHint != nt.m_checkHint ) {
            nt.m_checkHint = newHint ;
        }

        // This map collects, per volume, the system size of the new copies. It is later committed
        // as a space change on each volume.
        Hashtable volMap = new Hashtable() ;

        nativeSqlBatch ps = nativeSqlBatch.callInsertContentElementEx( (Connection) con, m_dbType, m_prefix, err ) ;
        if ( ps == null ) {
            ts.m_resRcode = 3;
            ts.m_resReason= 6770 ;
            ts.m_resDefMsg = "Unknown databae error attempting to update either the asysContentStatus or asysContentElement tables (%1).";
            ts.m_resIns1 = err.toString() ;
            ts.m_state = 8 ;
            return;
        }

        if (  nt.m_migLocs != null && nt.m_migLocs.size() > 0 ) {
            long totalSize = 0 ;
            long totalSizeAfter = 0 ;
            boolean isExistAfter = false ;
            int retention = 0 ;

            int spaceChange = 0 ;

            long current = asysAgentData.getCurrentTimeMillis() ;
            for ( i = 0; i < nt.m_migLocs.size(); i++ ) {
                nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc) nt.m_migLocs.elementAt(i);
                // Each migrated location adds the put size once, so the total is the put size
                // times the number of new copies.
                totalSize += nt.m_putSize ;
                boolean ok = ps.insertCallContentElementEx(cloc.m_elementId,
                                                           cloc.m_volumeId,
                                                           cloc.m_fileKey,
                                                           cloc.m_fileSize,
                                                           cloc.m_createDate.getTime(),
                                                           cloc.m_lastAccess.getTime(),
                                                           1,
                                                           cloc.m_contentClassId,
                                                           "",
                                                           nt.m_checkHint,
                                                           current,
                                                           retention,
                                                           (cloc.m_checksum == null || cloc.m_checksum.equals("0") )
                                                              ? "": cloc.m_checksum,
                                                           m_isUnicode, err ) ;
                if ( ! ok ) {
                    volMap.clear();
                    volMap = null ;
                    try { ps.close();} catch ( Exception ee) {}
                    ts.m_resRcode = 3;
                    ts.m_resReason= 6770 ;
                    ts.m_resDefMsg = "Unknown databae error attempting to update either the asysContentStatus or asysContentElement tables (%1).";
                    ts.m_resIns1 = err.toString() ;
                    ts.m_state = 8 ;
                    return;
                }
                // Sizes are rounded by getSystemSize using the block size before they are summed
                // per volume. For example, two copies on one volume add both rounded sizes.
                Long sp = (Long) volMap.get(cloc.m_volumeId);
                long k1 = m_env.m_volumes.getSystemSize( cloc.m_fileSize, cloc.m_blockSize );
                if (sp == null) {
                    sp = new Long(k1);
                    volMap.put(cloc.m_volumeId, sp);
                } else {
                    long newSize = sp.longValue() + k1;
                    volMap.put(cloc.m_volumeId, new Long(newSize));
                }
            }

            // The inserts are only queued until this execute call, and a failure here rolls back
            // all pools.
            if ( !ps.execute(err) ) {
                volMap.clear();
                volMap = null ;
                try { ps.close();} catch ( Exception ee) {}
                ts.m_resRcode = 3;
                ts.m_resReason= 6770 ;
                ts.m_resDefMsg = "Unknown databae error attempting to update either the asysContentStatus or asysContentElement tables (%1).";
                ts.m_resIns1 = err.toString() ;
                ts.m_state = 8 ;
                ts.setAllPoolRollback() ;
                return;
            }


            // Cache rows are written only when a target cache was found above. The cache space is
            // committed before the asysCacheObject rows are inserted.
            String cacheId = nt.m_targetCache;
            if ( cacheId != null && cacheId.length() > 0 ) {
                int iret = m_env.m_caches.commitSpaceChange( ccon, cacheId, totalSize, totalSizeAfter, m_isUnicode, err ) ;
                if ( iret != 0 ) {
                    ts.m_resRcode = 3;
                    ts.m_resReason= 6705 ;
                    ts.m_resDefMsg = "Error accessing the xvarm cache definition tables (%1).";
                    ts.m_resIns1 = err.toString();
                    ts.m_state = 8 ;
                    ts.setAllPoolRollback() ;
                    return;
                }

                Statement s = nativeSql.getBatchStatement((Connection)con, err) ;
                if ( s == null ) {
                    ts.m_resRcode = 3;
                    ts.m_resReason= 6757 ;
                    ts.m_resDefMsg = "Error updating asysCacheObject table (%1).";
                    ts.m_resIns1 = err.toString();
                    ts.m_state = 8 ;
                    ts.setAllPoolRollback() ;
                    return;
                }

                String dateStr = m_idFormatter.format( new Date(current) ) ;
                String tmpStr = "" ;
                for ( i = 0; i < nt.m_migLocs.size(); i++ ) {
                    nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc) nt.m_migLocs.elementAt(i);
                    String sql = "";
                    // The timestamp literal depends on the database type. Some types use the
                    // server's current time instead of the formatted date, and an unlisted type
                    // leaves the literal empty.
                    if ( m_dbType == 2 || m_dbType == 6 ) {
                        tmpStr = "TO_DATE('" + dateStr + "', 'YYYY-MM-DD HH24:MI:SS')";
                    } else if ( m_dbType == 1 || m_dbType == 4 ) {
                        tmpStr = "'" + dateStr + "'";
                    } else if ( m_dbType == 3 ) {
                        tmpStr = "CURRENT TIMESTAMP";
                    } else if ( m_dbType == 5 ) {
                        tmpStr = "'" + dateStr + "'";
                    } else if ( m_dbType == 7 ) {
                        tmpStr = "CURRENT";
                    } else if ( m_dbType == 9 ) {
                        tmpStr = "CURRENT_TIMESTAMP";
                    }
                     // quotes in the values are doubled so they stay inside the SQL literals
                     sql = "insert into " + m_prefix + "asysCacheObject values ('" + cacheId.replace("'", "''") + "','"
                             + String.valueOf(cloc.m_elementId).replace("'", "''") + "', " + tmpStr + ")";

                    if ( ! nativeSql.addBatchStatement(s, sql, err) ) {
                        ts.m_resRcode = 3;
                        ts.m_resReason= 6757 ;
                        ts.m_resDefMsg = "Error updating asysCacheObject table (%1).";
                        ts.m_resIns1 = err.toString();
                        ts.m_state = 8 ;
                        ts.setAllPoolRollback() ;
                        try{ s.close(); } catch ( Exception e) {}
                        return;
                    }
                }
                if ( ! nativeSql.executeBatchSql(s, err) ) {
                    ts.m_resRcode = 3;
                    ts.m_resReason= 6757 ;
                    ts.m_resDefMsg = "Error updating asysCacheObject table (%1).";
                    ts.m_resIns1 = err.toString();
                    ts.m_state = 8 ;
                    ts.setAllPoolRollback() ;
                    try{ s.close(); } catch ( Exception e) {}
                    return;
                }
            }
        }

        // This fills nt.m_delLocs with the locations to remove. It runs after the new copies are
        // recorded, so an element row is never deleted before its replacement exists.
        findDeleteArchive( ts, nt, nt.m_shouldBe);

        nativeSqlBatch batch = null;
        Hashtable volSpace = new Hashtable() ;
        if (  nt.m_delLocs != null && nt.m_delLocs.size() > 0 ) {
            err.setLength( 0 );
            batch = nativeSqlBatch.callDeleteContentElement( ( Connection )con, m_dbType, m_prefix, err);
            if ( batch == null ) {
                volMap.clear();
                volMap = null ;
                volSpace.clear(); volSpace = null;
                ts.m_resRcode = 3;
                ts.m_resReason= 6770 ;
                ts.m_resDefMsg = "Unknown databae error attempting to update either the asysContentStatus or asysContentElement tables (%1).";
                ts.m_resIns1 = err.toString() ;
                ts.m_state = 8 ;
                ts.setAllPoolRollback() ;
                return ;
            }

            long totalRecovered = 0;

            for ( i = 0; i < nt.m_delLocs.size(); i++ ) {
                nativeTrans.DeleteLoc row = (nativeTrans.DeleteLoc ) nt.m_delLocs.get(i);
                String eid = row.m_elementid;
                String volid = row.m_targetVol ;
                long lfsize = row.m_fileSize;

                // The recovered total is computed here but not used further in this method.
                totalRecovered += lfsize ;
                boolean ret = batch.deleteCallContentElement(eid, volid, m_isUnicode, err);

                if ( ! ret ) {
                    volMap.clear();
                    volMap = null ;
                    volSpace.clear(); volSpace = null;
                    ts.m_resRcode = 3;
                    ts.m_resReason= 6770 ;
                    ts.m_resDefMsg = "Unknown databae error attempting to update either the asysContentStatus or asysContentElement tables (%1).";
                    ts.m_resIns1 = err.toString() ;
                    ts.m_state = 8 ;
                    try { batch.close();
                    } catch ( Exception e1 ) {}
                    ts.setAllPoolRollback() ;
                    return ;
                }
                // This map collects freed space per volume in the same way as volMap, rounded to
                // the block size.
                Long spc = (Long) volSpace.get(volid);
                long k1 = m_env.m_volumes.getSystemSize(lfsize, row.m_blockSize );
                if ( spc == null ) {
                    spc = new Long(k1);
                    volSpace.put(volid, spc);
                } else  {
                    Long newspc = new Long( spc.longValue() + k1 );
                    volSpace.put(volid,newspc);
                }
            }
            boolean ok = batch.execute(err);
            if ( ! ok ) {
                volMap.clear();
                volMap = null ;
                volSpace.clear(); volSpace = null;
                ts.m_resRcode = 3;
                ts.m_resReason= 6770 ;
                ts.m_resDefMsg = "Unknown databae error attempting to update either the asysContentStatus or asysContentElement tables (%1).";
                ts.m_resIns1 = err.toString() ;
                ts.m_state = 8 ;
                try { batch.close();
                } catch ( Exception e1 ) {}
                ts.setAllPoolRollback() ;
                return ;
            }
        }

            // Volume usage is adjusted only for usage algorithms other than 3 and 4. Holding the
            // lock on this object keeps the volume space updates from concurrent transactions of
            // this instance apart.
            if ( nt.m_UsageAlgorithm != 4 && nt.m_UsageAlgorithm != 3 ) {
                synchronized (this ) {

                    Enumeration e = volMap.keys();
                    while (e.hasMoreElements() ) {
                        String volId = (String) e.nextElement();
                        Long sp = (Long) volMap.get( volId ) ;

                        // The positive space change for the added copies is committed before space
                        // is recovered from deleted copies.
                        int spaceChange = m_env.m_volumes.commitSpaceChange( ccon,volId, nt.m_UsageAlgorithm,sp.longValue(), -1L, 1,
                                                                             this.m_env.m_kernal.m_shell.m_farmEnabled, m_isUnicode, err,nt.getVolumeToken()) ;

                        if ( spaceChange != 0 ) {
                            volMap.clear();
                            volMap = null ;
                            volSpace.clear(); volSpace = null;
                            try {ps.close();} catch ( Exception ee) {}
                            ts.m_resRcode = 3;
                            ts.m_resReason= 6711 ;
                            ts.m_resDefMsg = "Error updating volume %1 status record. (%2).";
                            ts.m_resIns1 = volId ;
                            ts.m_resIns2 = err.toString();
                            ts.m_state = 8 ;
                            ts.setAllPoolRollback() ;
                            return;
                        }
                    }

                    e = volSpace.keys();
                    while (e.hasMoreElements() ) {
                        String volid = (String) e.nextElement();
                        Long spc = (Long) volSpace.get(volid);
                        long size = spc.longValue();
                        int ret = m_env.m_volumes.recoverSpace( ccon, volid, nt.m_UsageAlgorithm,size, 1,
                                                                nt.m_autoWritable, this.m_env.m_kernal.m_shell.m_farmEnabled,
                                                                m_isUnicode, err );
                        // Only a return value of 2 from recoverSpace is treated as a failure.
                        if ( ret == 2 ) {
                            volMap.clear();
                            volMap = null ;
                            volSpace.clear(); volSpace = null;
                            ts.m_resRcode = 3;
                            ts.m_resReason= 6711 ;
                            ts.m_resDefMsg = "Error updating volume %1 status record. (%2).";
                            ts.m_resIns1 = volid ;
                            ts.m_resIns2 = err.toString();
                            ts.m_state = 8 ;
                            try { batch.close();
                            } catch ( Exception e1 ) {
                            }
                            ts.setAllPoolRollback() ;
                            return;
                        }
                    }

                }
            }

        volMap.clear(); volMap = null ;
        volSpace.clear(); volSpace = null;

        // Both pools are committed before the status update, so the element and volume changes
        // persist even if the status update below fails.
        ts.setPoolCommit( m_env.m_dbPool );
        ts.setPoolCommit( m_env.m_dbPool_Content );

        batch = nativeSqlBatch.callUpdateContentStatus( (Connection) con, m_dbType, m_prefix, err ) ;
        if ( batch == null ) {
            ts.m_resRcode = 3;
            ts.m_resReason= 6770 ;
            ts.m_resDefMsg = "Unknown databae error attempting to update either the asysContentStatus or asysContentElement tables (%1).";
            ts.m_resIns1 = err.toString() ;
            ts.m_state = 8 ;
            ts.setAllPoolRollback() ;
            return;
        }

        // When no put id was set, the status is updated for the original element id.
        if ( nt.m_putId == null || nt.m_putId.length() == 0 )
            nt.m_putId = nt.m_elementId ;
        String eid = nt.m_putId ;
        String checkhint = java.lang.Integer.toString(nt.m_checkHint);
        boolean ret = batch.updateCallContentStatus( eid, Integer.parseInt(checkhint), m_isUnicode, err );
        if ( ! ret ) {
            ts.m_resRcode = 3;
            ts.m_resReason= 6770 ;
            ts.m_resDefMsg = "Unknown databae error attempting to update either the asysContentStatus or asysContentElement tables (%1).";
            ts.m_resIns1 = err.toString() ;
            ts.m_state = 8 ;
            try{ batch.close(); } catch (Exception ee ) {}
            ts.setAllPoolRollback() ;
            return;
        }
        boolean ok = batch.execute(err) ;
        if ( ! ok) {
            ts.m_resRcode = 3;
            ts.m_resReason= 6770 ;
            ts.m_resDefMsg = "Unknown databae error attempting to update either the asysContentStatus or asysContentElement tables (%1).";
            ts.m_resIns1 = err.toString() ;
            ts.m_state = 8 ;
            try{ batch.close(); } catch (Exception ee ) {}
            ts.setAllPoolRollback() ;
            return;
        }
        // After the status update only the main pool needs a second commit; the content pool has
        // nothing new.
        ts.setPoolCommit( m_env.m_dbPool );

        // Physical deletes are requested only after the database changes have been committed, so a
        // failed commit never leaves rows pointing at removed files.
        if (  nt.m_delLocs != null && nt.m_delLocs.size() > 0 ) {
            for ( i = 0; i < nt.m_delLocs.size(); i++ ) {
                nativeTrans.DeleteLoc dloc = ( nativeTrans.DeleteLoc) nt.m_delLocs.elementAt(i);

                boolean bDeleteOk = true ;
                String elementid = dloc.m_elementid;
                String volid     = dloc.m_targetVol ;
                String filekey   = dloc.m_fileKey ;
                int  cnt=0 ;

                int comma = -1 ;

                // Only a file key containing a comma is treated as a container of several items,
                // and only then is the container checked for other remaining elements before
                // deletion.
                if ( comma < 0) comma = filekey.indexOf(','); // multiple items in a container

                if ( comma >= 0) {
                    filekey = filekey.substring(0, comma);
                    cnt = nativeSql.getContainerCount((Connection) con, elementid, volid, m_dbType, m_prefix, err );
                    if ( cnt == -1 ) {
                        ts.m_resRcode = 3;
                        ts.m_resReason= 6770 ;
                        ts.m_resDefMsg = "Unknown databae error attempting to update the asysContentElement table (%1).";
                        ts.m_resIns1 = err.toString() ;
                        ts.m_state = 8 ;
                        try { batch.close(); } catch ( Exception ee) {}
                        return;
                    }
                    // Another element still references this container, so the file is kept and no
                    // delete notification is sent.
                    if ( cnt > 0 ) {
                        bDeleteOk = false ;
                        continue ;
                    }
                    String strYear = "";
                    String strMonth = "";
                    String strDate = "";
                    String strHour = "";
                    String strBtwStart = "";
                    String strBtwEnd   = "";
                    if ( elementid != null && !elementid.equals("") )
                    {
                        // The element id is read as a timestamp whose first ten characters are
                        // year, month, day and hour; an id shorter than ten characters would throw
                        // here.
                        strYear  = elementid.substring(0,4);
                        strMonth = elementid.substring(4,6);
                        strDate  = elementid.substring(6,8);
                        strHour  = elementid.substring(8,10);
                        strBtwStart = "";
                        strBtwEnd   = "";
                    }
                    // The bundled search window runs from one hour before to two hours after the
                    // element's hour, crossing into the previous or next day where needed. For
                    // example, hour "00" gives previous date + "23" to same date + "02".
                    if ( strHour.equals("00") )
                    {
                        strBtwStart = nativeCmdUsrElement.getPrevDate( strYear, strMonth, strDate ) + "23";
                        strBtwEnd   = strYear + strMonth + strDate + "02";
                    }
                    else if ( strHour.equals("22") )
                    {
                        strBtwStart = strYear + strMonth + strDate + "21";
                        strBtwEnd   = nativeCmdUsrElement.getNextDate( strYear, strMonth, strDate ) + "00";
                    }
                    else if ( strHour.equals("23") )
                    {
                        strBtwStart = strYear + strMonth + strDate + "22";
                        strBtwEnd   = nativeCmdUsrElement.getNextDate( strYear, strMonth, strDate ) + "01";
                    }
                    else if ( ! strHour.equals("") )
                    {
                        // For hours 01 to 21 the window stays inside the same day. For example,
                        // hour "09" gives "08" to "11" and hour "21" gives "20" to "23".
                        int iHour = java.lang.Integer.parseInt(strHour);
                        strBtwStart = strYear + strMonth + strDate + (iHour - 1 < 10 ? "0": "") + java.lang.Integer.toString(iHour - 1);
                        strBtwEnd   = strYear + strMonth + strDate + (iHour + 2 < 10 ? "0": "") + java.lang.Integer.toString(iHour + 2);
                    }

                    // The trailing "%" turns the container part of the key into a prefix match, so
                    // any other element still bundled in the same container within the window
                    // blocks the physical delete.
                    cnt = nativeSql.getBundledCnt((Connection) con, filekey + "%", strBtwStart, strBtwEnd, m_dbType, m_prefix, err );
                    if ( cnt < 0 )
                    {
                        ts.m_resRcode = 3;
                        ts.m_resReason= 6770 ;
                        ts.m_resDefMsg = "Unknown databae error attempting to update the asysContentElement table (%1).";
                        ts.m_resIns1 = err.toString() ;
                        ts.m_state = 8 ;
                        try { batch.close(); } catch ( Exception ee) {}
                        return;
                    }
                    if ( cnt > 0 ) {
                        bDeleteOk = false ;
                        continue ;
                    }
                }

                if ( bDeleteOk)
                {
                    final String machSpec = dloc.m_targetMach + ":" + java.lang.Integer.toString(dloc.m_targetPort);
                    // The delete request is sent to the archive agent holding the file as
                    // transaction 105. The code does not wait for a reply, so a failed delete on
                    // the archive does not affect this result.
                    asysTransact notify =  m_env.m_kernal.m_shell.newTransact( 105, 1 );
                    final asysParmFile pf = new asysParmFile();
                    pf.m_key  = dloc.m_fileKey ;
                    notify.m_data = pf ;

                    m_env.m_kernal.m_shell.send( notify, dloc.m_targetAgent, machSpec);

                }
            }
        }

        // On success the original request parameters are returned as the result.
        ts.m_state = 8;
        ts.m_resParm = nt.m_orgParms;
        nt.m_action = 5;
    }

    private asysLogIF m_log ;
    private nativeMain  m_env ;
    private boolean   m_isUnicode ;
    private int       m_dbType ;

    private String m_prefix="";

    /**
     * This format produces the "YYYY-MM-DD HH24:MI:SS" layout expected by the TO_DATE literal and
     * the quoted date literals above.
     */
    private SimpleDateFormat m_idFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
