package com.melrelix.agents.data.asys;

import com.melrelix.agents.asysLogIF;
import com.melrelix.agents.data.asysAgentData;
import com.melrelix.agents.data.asysadmin.cclassSnapshot;
import com.melrelix.agents.data.asysadmin.domainSnapshot;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysTransState;

import java.sql.Connection;
import java.util.Vector;

public class nativeCmdUsrContent {

    private nativeMain m_env;
    private boolean    m_isUnicode;
    private int        m_dbType;
    private String     m_prefix      = "";
    private asysLogIF  m_log;

  //***************************************************************************
  //* Start the retrieval process.
  //***************************************************************************
  private void startBatchRetreive(asysTransState ts, nativeTrans nt) {

    // set the action
    nt.m_action = 5;

    // get connection
    Object con = ts.m_db.getCon(m_env.m_dbPool);
    // State 1 with m_needPool set means the transaction waits for a connection from that pool and
    // the step runs again later. Nothing done up to this point is kept, so repeating it is
    // harmless.
    if (con == null) {
       ts.m_state     = 1;
       ts.m_db.m_needPool  = m_env.m_dbPool;
       return;
    }

    asysParmBundle pb = (asysParmBundle)nt.m_orgData;
    nt.m_batchPuts    = new Vector<nativeTrans>(pb.count());

    for(int k = 0; k < pb.count(); k++) {

      nativeTrans tt = new nativeTrans();
      asysParmHashtable ph         = (asysParmHashtable)pb.get(k);
      String eid         = ph.getValue("EID");
      String fullId      = eid;
      eid                = nativeCmdUsrElement.convertExternalId(eid);
      String file        = ph.getValue("FILE");
      String filters     = ph.getValue("FILTER");
      String filterParms = ph.getValue("FILTERPARMS");
      StringBuffer err = new StringBuffer();

      // A nativeTrans created just above always starts with no locations, so the archive lookup
      // runs for every batch entry.
      if (tt.m_locs == null) {

        // load archives for content element
        tt.m_elementId      = eid;
        tt.m_srcFile        = file;
        tt.m_userFilters    = filters;
        tt.m_userFilterParms= filterParms;
        tt.m_fullId         = fullId;
        Object mcon = ts.m_db.getCon(m_env.m_mainPool);
        Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
        if (nativeSql.getElementArchives((Connection) con, eid, tt, m_dbType, m_prefix, err) == false) {
          ts.m_resRcode   = 3;
          ts.m_resReason  = 6715;
          ts.m_resDefMsg  = "Error reading or accessing the asysContentElement table. (%1).";
          ts.m_resIns1    = err.toString();
          ts.m_state      = 8;
          return;
        }

        // if one was not found, error
        if (tt.m_locs.size() == 0) {
          ts.m_resRcode   = 3;
          ts.m_resReason  = 6716;
          ts.m_resDefMsg  = "There are no available archives that can access content for element %1.";
          ts.m_resIns1    = eid;
          ts.m_state      = 8;
          return;
        }

         // If there is more than one location, we need the domain info.
        if (tt.m_locs.size() > 1) {

          // get info for each archive and set it into this domainSnapshot
          domainSnapshot dss = new domainSnapshot();
          dss.setSource(nt.m_orgParms.getValue("hostname"), nt.m_orgParms.getValue("ipaddr"), 2);

          for (int i = 0 ; i < tt.m_locs.size() ; i++) {
             nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc) tt.m_locs.elementAt(i);
             String archiveId = getVolumeArchive(ts, cloc.m_volumeId, err);
             // An empty archive id ends the whole request. The entries already added to
             // m_batchPuts are dropped, and any result is whatever getVolumeArchive recorded in
             // ts.
             if(archiveId.equals(""))
                return;

             dss.setArchive(archiveId);
          }

          // having loaded the data relevant to this request, load the rest of the data
          boolean domainOk = dss.loadDetails(mcon, ccon, m_env.m_shEngineDefs, m_env.m_domains, m_env.m_archives, err);

          // A failure that left a message in err is a database error. A failure with err empty
          // means a connection was missing, so the request waits on whichever pool returned null.
          if (domainOk == false && err.length()>0){
             ts.m_resRcode   = 3;
             ts.m_resReason  = 6759;
             ts.m_resDefMsg  = "Error accessing the domain details from the database (%1).";
             ts.m_resIns1    = err.toString();
             ts.m_state      = 8;
             return;
          } else if (domainOk == false){
             if (mcon == null) {
                ts.m_state     = 1;
                ts.m_db.m_needPool  = ((nativeMain) m_env).m_mainPool;
             } else if (ccon == null) {
                ts.m_state     = 1;
                ts.m_db.m_needPool  = m_env.m_dbPool_Content;
             }
             return;
          }
          tt.m_domainInfo = dss;
        }
      }

      // check the state rules for the current file location
      nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc) tt.m_locs.elementAt(0);
      if (cloc.m_contentClassId.length() > 0) {

        cclassSnapshot ss = (cclassSnapshot) tt.m_cclass;
        if (ss == null) {
          Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
          ss   = m_env.m_cclasses.getSnapshot(ccon, cloc.m_contentClassId, err);
          // A null snapshot with no error text is treated as a missing connection, so the request
          // waits on the content pool and retries. A null snapshot with error text is a real
          // failure.
          if (ss == null && err.length() == 0) {
            ts.m_state          = 1;
            ts.m_db.m_needPool  = m_env.m_dbPool_Content;
            return;
          } else if (ss == null) {
             ts.m_resRcode   = 3;
             ts.m_resReason  = 6728;
             ts.m_resDefMsg  = "Error accessing the content class or state definition tables (%1).";
             ts.m_resIns1    = err.toString();
             ts.m_state      = 8;
             return;
          }
          tt.m_cclass = ss;
        }
      }

      // see if the cmd center should override this...
      boolean cont = true;
      // The command-center hook is called only for elements that have a content class. Returning
      // false drops that entry from the batch without recording an error.
      if(tt.m_cclass != null)
         cont = m_env.m_cmdUserCClassRet.beforeRetrieve(ts, tt);

      if (cont == true) {
        // select archive for retrieval
          int gotOne = selectNextArchive(tt, ts);
          // Only entries for which an archive was found go into the batch. Entries with no
          // reachable archive are left out without an error.
          if (gotOne == 0) {
            nt.m_batchPuts.addElement(tt);
          }
      }
    }

    // Action 7 hands the collected batch on for the archive put, even when it is empty.
    nt.m_action = 7;
    nt.m_subState = 1;
  }

  // load the archives of a content element into the given transaction
  public boolean getElementArchives(asysTransState ts, String eid, nativeTrans nt) {
    // get connection
    Object con = ts.m_db.getCon(m_env.m_dbPool);
    if (con == null) {
       ts.m_state     = 1;
       ts.m_db.m_needPool  = m_env.m_dbPool;
       return false;
    }

    if (nt.m_locs == null) {
      // load archives for content element
      nt.m_elementId      = eid;
      StringBuffer err = new StringBuffer();
      if (nativeSql.getElementArchives((Connection) con, eid, nt, m_dbType, m_prefix, err) == false) {
         ts.m_resRcode   = 3;
         ts.m_resReason  = 6715;
         ts.m_resDefMsg  = "Error reading or accessing the asysContentElement table. (%1).";
         ts.m_resIns1    = err.toString();
         ts.m_state      = 8;
         return false;
      }

      // if one was not found, error
      if (nt.m_locs.size() == 0) {
         ts.m_resRcode   = 3;
         ts.m_resReason  = 6716;
         ts.m_resDefMsg  = "There are no available archives that can access content for element %1.";
         ts.m_resIns1    = eid;
         ts.m_state      = 8;
         return false;
      }
    }

     return true;
   }


  //***************************************************************************
  //* Start the retrieval process.
  //***************************************************************************
  private void startArchiveRetreive(asysTransState ts, nativeTrans nt) {

    // set the action
    nt.m_action = 5;

    // get the params
    String eid      = nt.m_orgParms.getValue("EID");
    String fullId   = eid;
    eid             = nativeCmdUsrElement.convertExternalId(eid);

    // get connection
    Object con = ts.m_db.getCon(m_env.m_dbPool);
    if (con == null) {
       ts.m_state     = 1;
       ts.m_db.m_needPool  = m_env.m_dbPool;
       return;
    }

    // get the data archive information if not done so already.
    // NOTE: For this retrieve request the state rules are not checked.
    StringBuffer err = new StringBuffer();
    // The archives and domain info are loaded only on the first pass. On a retry after waiting for
    // a pool, the nt.m_locs that was already filled is reused.
    if (nt.m_locs == null) {

      // load archives for content element
      nt.m_elementId = eid;
      nt.m_fullId = fullId;
      Object mcon = ts.m_db.getCon(m_env.m_mainPool);
      Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
      if (nativeSql.getElementArchives((Connection) con, eid, nt, m_dbType, m_prefix, err) == false) {
         ts.m_resRcode   = 3;
         ts.m_resReason  = 6715;
         ts.m_resDefMsg  = "Error reading or accessing the asysContentElement table. (%1).";
         ts.m_resIns1    = err.toString();
         ts.m_state      = 8;
         return;
      }

      // if one was not found, error
      if (nt.m_locs.size() == 0) {
         ts.m_resRcode   = 3;
         ts.m_resReason  = 6716;
         ts.m_resDefMsg  = "There are no available archives that can access content for element %1.";
         ts.m_resIns1    = eid;
         ts.m_state      = 8;
         return;
      }

      // If there is at least one location, load the domain info.
      if (nt.m_locs.size() >= 1) {

         // get info for each archive and set it into this domainSnapshot
         domainSnapshot dss = new domainSnapshot();
         dss.setSource(nt.m_orgParms.getValue("hostname"), nt.m_orgParms.getValue("ipaddr"), 2);

         for (int i = 0 ; i < nt.m_locs.size() ; i++) {
            nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc) nt.m_locs.elementAt(i);
            String archiveId = getVolumeArchive(ts, cloc.m_volumeId, err);
            if(archiveId.equals(""))
               return;

            dss.setArchive(archiveId);
         }

         // having loaded the data relevant to this request, load the rest of the data
         boolean domainOk = dss.loadDetails(mcon, ccon, m_env.m_shEngineDefs, m_env.m_archives, err);

         if (domainOk == false && err.length()>0){
            ts.m_resRcode   = 3;
            ts.m_resReason  = 6759;
            ts.m_resDefMsg  = "Error accessing the domain details from the database (%1).";
            ts.m_resIns1    = err.toString();
            ts.m_state      = 8;
           return;
         } else if (domainOk == false){
            if (mcon == null) {
               ts.m_state     = 1;
               ts.m_db.m_needPool  = ((nativeMain) m_env).m_mainPool;
            } else if (ccon == null) {
               ts.m_state     = 1;
               ts.m_db.m_needPool  = m_env.m_dbPool_Content;
            }
            return;
         }
         nt.m_domainInfo = dss;
      }
    }

    // Action 6 starts the single retrieve. The archive choice is left to the later step.
    nt.m_action = 6;
    nt.m_subState = 1;
  }

  //***************************************************************************
  //* Update the tables with RetrieveFile request results.
  //***************************************************************************
  private void retrieveSingleComplete(asysTransState ts, nativeTrans nt) {

    // set the action
    nt.m_action = 5;

    // get the results
    if (nt.m_getRcode.equals("0")) {

        // get connection
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        if (con == null) {
           ts.m_state     = 1;
           ts.m_db.m_needPool  = m_env.m_dbPool;
           return;
        }

        // update the last access time in the archive cache
        StringBuffer err = new StringBuffer();
        Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
        String cacheId = m_env.m_caches.getArchiveCache(ccon, nt.m_targetAgent, err);
        long current = asysAgentData.getCurrentTimeMillis();
        // If the cache lookup fails, the method returns with action 5 and no result code, and the
        // access times are not updated.
        if (err.length()>0)
           return;

        // update
        if (cacheId.length()>0) {
           if (nativeSql.updateCacheObjectAccess((Connection) con, cacheId, nt.m_elementId, current, m_isUnicode, m_prefix, err) == false) {
              ts.m_resRcode   = 3;
              ts.m_resReason  = 6758;
              ts.m_resDefMsg  = "Error updating asysCacheObject table for last access time (%1).";
              ts.m_resIns1    = err.toString();
              ts.m_state      = 8;
           return;
           }
        }
        // update archive stats data
        m_env.m_stats.update("Retrieves", 1);

        // update the last access time in the asysContentElement table
        if (nativeSql.updateContentElementAccess((Connection) con, nt.m_elementId, nt.m_targetVol, current, m_isUnicode, m_prefix, err) == false) {
            ts.m_resRcode   = 3;
            ts.m_resReason  = 6718;
            ts.m_resDefMsg  = "Error updating the asysContentElement table.  The last access time is not correct. (%1).";
            ts.m_resIns1    = err.toString();
            ts.m_state      = 8;
            return;
        }

        // ask the db pool to commit the updates
        ts.setPoolCommit(m_env.m_dbPool);

        ts.m_state      = 8;
        // dstEid and engine are added only when post-processors exist for this engine, and they go
        // into the same parameters that are returned as the result.
        if (m_env.m_kernal.hasPostProcs(ts.m_engine))  {
            nt.m_orgParms.setValue("dstEid", nt.m_elementId);
            nt.m_orgParms.setValue("engine", ts.m_engine);
        }
      ts.m_resParm = nt.m_orgParms;
    }
    else {
        // some error
        // try the next location.
        // don't set an error in the transState yet as there may be another opportunity
        // to retrieve...

      m_log.logMessage(6717, "Error (%1) retrieving content to a client file from archive %2.  Other archives will be tried.", nt.m_getErrMsg, nt.m_targetAgent);

      // If no other archive is left, nothing is set here, so the outcome is whatever
      // selectNextArchive leaves in ts.
      int gotOne = selectNextArchive(nt, ts);
      if (gotOne == 0) {
        // Action 1 restarts the retrieve against the newly selected archive.
        nt.m_action = 1;
        nt.m_subState = 1;
      }
    }
  }

  //***************************************************************************
  //* Update the tables with BatchRetrieve request results.
  //***************************************************************************
  private void retrieveBatchComplete(asysTransState ts, nativeTrans nt) {

    // set the action
    nt.m_action = 5;

    // get the results
    if (nt.m_getRcode.equals("0")) {

    // get connection
    Object con = ts.m_db.getCon(m_env.m_dbPool);
    if (con == null) {
       ts.m_state     = 1;
       ts.m_db.m_needPool  = m_env.m_dbPool;
       return;
    }

      // update the last access time for each element in the archive cache
      StringBuffer err = new StringBuffer();
      Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
      StringBuffer batchItems = null ;

      if (m_env.m_kernal.hasPostProcs(ts.m_engine))
         batchItems = new StringBuffer() ;

      for (int i = 0; i < nt.m_batchPuts.size(); i++) {

        nativeTrans tt = (nativeTrans)nt.m_batchPuts.get(i);

        // This builds a comma-separated list of element ids with no trailing comma. For example,
        // ids A, B and C give "A,B,C".
        if (batchItems != null) {
            batchItems.append(tt.m_elementId);
            if (i < nt.m_batchPuts.size() - 1)
                batchItems.append(",");
        }

        // Each element gets its own timestamp, so the access times within one batch can differ
        // slightly.
        long current = asysAgentData.getCurrentTimeMillis();
        String cacheId = m_env.m_caches.getArchiveCache(ccon, tt.m_targetAgent, err);
        if (err.length() > 0) {
            return;
        }

        if (cacheId.length() > 0) {
          if (nativeSql.updateCacheObjectAccess((Connection) con, cacheId, tt.m_elementId, current, m_isUnicode, m_prefix, err) == false) {
             ts.m_resRcode   = 3;
             ts.m_resReason  = 6758;
             ts.m_resDefMsg  = "Error updating asysCacheObject table for last access time (%1).";
             ts.m_resIns1    = err.toString();
             ts.m_state      = 8;
             return;
          }
        }
        // update archive stats data
        m_env.m_stats.update("Retrieves", 1);

        // update the last access time in the asysContentElement table
        if (nativeSql.updateContentElementAccess((Connection) con, tt.m_elementId, tt.m_targetVol, current, m_isUnicode, m_prefix, err) == false) {
            ts.m_resRcode   = 3;
            ts.m_resReason  = 6718;
            ts.m_resDefMsg  = "Error updating the asysContentElement table.  The last access time is not correct. (%1).";
            ts.m_resIns1    = err.toString();
            ts.m_state      = 8;
            return;
        }
      }
      // ask the db pool to commit the updates
      ts.setPoolCommit(m_env.m_dbPool);

      ts.m_state      = 8;
      ts.m_resParm = nt.m_orgParms;
      if (batchItems!=null) {
        nt.m_orgParms.setValue("dstEid", batchItems.toString());
        nt.m_orgParms.setValue("engine", ts.m_engine);
      }
    }
    else {

        String tmpEids[] = nt.m_getErrMsg.split(" -> ");
        boolean isMatched = false;
        // Only the text after the first " -> " in the error message is taken as the failing
        // element id, trimmed; a message without that separator leaves isMatched false and ends
        // the whole batch with reason 6717.
        if ((tmpEids != null) && (tmpEids.length > 1)) {

            String errorEid = tmpEids[1].trim();
            int gotOne = 1;
            for (int i = 0; i < nt.m_batchPuts.size(); i++) {
                nativeTrans tt = (nativeTrans) nt.m_batchPuts.get(i);
                if (errorEid.equals(tt.m_elementId) == true) {
                    isMatched = true;
                    // Only the first batch entry whose element id matches is moved to its next
                    // archive; the loop breaks after it, so a duplicate id later in the batch
                    // keeps its current archive.
                    gotOne = selectNextArchive(tt, ts);
                    if (gotOne == 0) {
                        // Action 7 resubmits the batch only when another archive was found;
                        // otherwise the action stays 5 and, since ts.m_state is not set here, the
                        // failed entry is left as it is.
                        nt.m_action = 7;
                        nt.m_subState = 1;
                    }
                    break;
                }
            }
        }

        if (isMatched == false) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6717;
            ts.m_resDefMsg = "Error (%1) retrieving content to a client file from archive %2.  Other archives will be tried.";
            ts.m_resIns1 = nt.m_getErrMsg;
            ts.m_resIns2 = nt.m_targetAgent;
            ts.m_state = 8;
            return;
        } else {
            // try the next location.
            // don't set an error in the transState yet as there may be another opportunity
            // to retrieve...
            m_log.logMessage(6717, "Error (%1) retrieving content to a client file from archive %2.  Other archives will be tried.", nt.m_getErrMsg, nt.m_targetAgent);
            return;
        }
    }
  }

  //***************************************************************************
  //* Handle the GetContentKey request.
  //***************************************************************************
  private void handleGetContentKey(asysTransState ts, asysParmHashtable p) {

    String eid         = p.getValue("EID");
    eid                = nativeCmdUsrElement.convertExternalId(eid);
    String filters     = p.getValue("FILTER");
    String filterParms = p.getValue("FILTERPARMS");
    String cIndex      = p.getValue("CONTENTINDEX");
    // CONTENTINDEX must be a decimal integer. A missing or non-numeric value throws
    // NumberFormatException out of this handler instead of setting a result code.
    int    cIdx        = Integer.parseInt(cIndex);

    // get the content element record
    StringBuffer err = new StringBuffer();
    nativeCmdUsrElement.cElement e = m_env.m_cmdUserElement.getElementRecord(ts, eid, err);
    if (e == null)
       return;
    if (m_env.beenAuthorized(ts, eid, e.m_userSClass, "USER_VIEW") == false) {
       return;
    }

    Object con = ts.m_db.getCon(m_env.m_dbPool);
    if (con == null) {
       ts.m_state     = 1;
       ts.m_db.m_needPool  = m_env.m_dbPool;
       return;
    }

    nativeTrans nt = new nativeTrans();
    Object mcon = ts.m_db.getCon(m_env.m_mainPool);
    Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
    nt.m_userFilters    = filters;
    nt.m_userFilterParms= filterParms;
    if (nativeSql.getElementArchives((Connection) con, eid, nt, m_dbType, m_prefix, err) == false) {
       ts.m_resRcode   = 3;
       ts.m_resReason  = 6715;
       ts.m_resDefMsg  = "Error reading or accessing the asysContentElement table. (%1).";
       ts.m_resIns1    = err.toString();
       ts.m_state      = 8;
       return;
    }

    // if one was not found, error
    if (nt.m_locs.size() == 0) {
       ts.m_resRcode   = 3;
       ts.m_resReason  = 6716;
       ts.m_resDefMsg  = "There are no available archives that can access content for element %1.";
       ts.m_resIns1    = eid;
       ts.m_state      = 8;
       return;
    }

    // If there is more than one location, we need the domain info.
    if (nt.m_locs.size() > 1) {

       // get info for each archive and set it into this domainSnapshot
       domainSnapshot dss = new domainSnapshot();
       dss.setSource(p.getValue("hostname"), p.getValue("ipaddr"), 2);

       for (int i = 0 ; i < nt.m_locs.size() ; i++) {
          nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc) nt.m_locs.elementAt(i);
          String archiveId = getVolumeArchive(ts, cloc.m_volumeId, err);
          if(archiveId.equals(""))
             return;

          dss.setArchive(archiveId);
       }

       // having loaded the data relevant to this request, load the rest of the data
       boolean domainOk = dss.loadDetails(mcon, ccon, m_env.m_shEngineDefs, m_env.m_domains, m_env.m_archives, err);

       if (domainOk == false && err.length()>0){
          ts.m_resRcode   = 3;
          ts.m_resReason  = 6759;
          ts.m_resDefMsg  = "Error accessing the domain details from the database (%1).";
          ts.m_resIns1    = err.toString();
          ts.m_state      = 8;
          return;
       } else if (domainOk == false){
          if (mcon == null) {
             ts.m_state     = 1;
             ts.m_db.m_needPool  = m_env.m_mainPool;
          } else if (ccon == null) {
             ts.m_state     = 1;
             ts.m_db.m_needPool  = m_env.m_dbPool_Content;
          }
          return;
       }
       nt.m_domainInfo = dss;
    }

    // make sure there are at least cIdx locations
    if (nt.m_locs.size() < cIdx) {
       ts.m_resRcode   = 3;
       ts.m_resReason  = 6716;
       ts.m_resDefMsg  = "There are no available archives that can access content for element %1.";
       ts.m_resIns1    = eid;
       ts.m_state      = 8;
       return;
    }

    // select the archive retrieval request
    for (int i = 0; i < cIdx; i++) {
       int gotOne = selectNextArchive(nt, ts);
       if (gotOne != 0) return;
    }

    // build the key
    // key = agent###machine###port###volId###fileSize###filekey###filter###filterParms
    StringBuffer key = new StringBuffer();
    key.append(nt.m_targetAgent);
    key.append("###");
    key.append(nt.m_targetMach);
    key.append("###");
    key.append(nt.m_targetPort);
    key.append("###");
    key.append(nt.m_targetVol);
    key.append("###");
    key.append(nt.m_fileSize);
    key.append("###");
    key.append(nt.m_fileKey);
    key.append("###");
    key.append(nt.m_filters);
    key.append("###");
    key.append(nt.m_filterParms);

    asysParmNameValue nv = new asysParmNameValue();
    nv.m_name = "key";
    nv.m_value = key.toString();
    ts.m_resData = nv;
    ts.m_state = 8;
  }

}
