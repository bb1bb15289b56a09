/*
 * Drives one batch of migration elements that share an action, a target archive and a source
 * archive through a multi-step exchange with the gateway and the archives. The parent process
 * calls doSend, which builds the request for the current m_step. The reply goes to handleResponse,
 * which stores what it returned in m_res or m_descr, advances m_step and calls pushReadyProc so
 * the parent will call doSend again. Action 1 copies files (reserve volume space, send from source
 * to target, add locations, and unreserve space after a failed transfer), action 2 deletes one
 * copy (media check, database update, file delete), and action 3 updates check hints in one call.
 * When a sequence ends, notifyElements passes a result code to every element still in the group.
 */
package com.melrelix.agents.migration;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysPlainCounter;

import java.util.Vector;

public class asysAgentMigGroup {

    /**
     * Owner of the group: every request goes out through it, and it keeps the ready queue, the
     * bad-archive list, the abort state and the ignore-error counters.
     */
    private asysAgentMigProcess        m_parent = null;
    /**
     * Passed unchanged as one column of every add-locations row in move step 3.
     */
    private String                     m_cclass = null;
    private asysAgentMigDefs           m_defs = null;
    /**
     * Shared counters; each finished sequence adds the group's item count under a key built from
     * the action and the archive, e.g. "deleted from " + target.
     */
    private asysPlainCounter           m_counters = null;
    public String                      m_groupId = null;
    public int                         m_action = 0;
    public String                      m_target = null;
    public String                      m_src = null;
    /**
     * Position in the current action's sequence, starting at 1. doSend chooses the request by it
     * and handleResponse advances it; move runs steps 1-4, delete steps 1-3, and check-hint
     * ignores it.
     */
    public int                         m_step = 1;
    public String                      m_targetAddr = null;
    public String                      m_srcAddr = null;
    /**
     * Set on the first doSend and never cleared here.
     */
    public boolean                     m_started = false;
    /**
     * An empty string means no cache. Only setDetails for action 1 fills it. When it is non-empty,
     * move requests carry a "cacheid" and the copy counter key names the cache.
     */
    public String                      m_targetCache = "";
    /**
     * Description from the last successful reply. In a move, the step-1 value becomes the default
     * checksum in step 2, and the step-2 value is sent as "descr" in step 3.
     */
    public String                      m_descr = "";
    /**
     * Row list from the last reply; its content depends on the step that produced it. Move steps
     * 2-4 read it by index.
     */
    public asysParmList                m_res = null;

    /**
     * Order matters: m_res row i is paired with m_items element i, so elements must not be
     * reordered between steps except through the removals in handleResponse.
     */
    public Vector m_items = new Vector();  // of asysAgentMigElement

    public asysAgentMigGroup (asysAgentMigProcess parent,
                              String              cclass,
                              asysAgentMigDefs    defs,
                              String              groupId,
                              asysPlainCounter    counters) {
        m_parent = parent;
        m_cclass = cclass;
        m_defs = defs;
        m_groupId = groupId;
        m_counters = counters;
    }

    /**
     * Must run before doSend, because the archive addresses that the sends need are resolved here.
     * Actions 1 and 2 need the target address, and only action 1 needs the source address and the
     * target cache name.
     */
    public void setDetails (int    action,
                            String target,
                            String src) {
        m_action = action;
        m_target = target;
        m_src = src;

        if (m_action == 1 ||
            m_action == 2)
            m_targetAddr = m_defs.getArchiveAddr (m_target);

        if (m_action == 1)
            m_srcAddr = m_defs.getArchiveAddr (m_src);
        
        //store cache name
        if (m_action == 1)
            m_targetCache = m_defs.getArchiveCache (target);
    }

    public void addItem (asysAgentMigElement item) {
        (m_items).addElement (item);
    }

    /**
     * Sends the request for the current step of this group's action and returns false if the send
     * failed; any failure text is appended to err.
     */
    public boolean doSend (StringBuffer err)
	throws Exception {
        m_started = true;
        if (m_action == 1)
            return handleMove (err);
        else if (m_action == 2)
            return handleDelete (err);
        else if (m_action == 3)
            return handleUpdateCheckhint (err);
        // Any action other than 1, 2 or 3 sends nothing and still reports success.
        return true;
    }

    /**
     * Processes the reply to the last doSend. It either queues the group for its next step,
     * settles every element through groupDone, or marks an archive bad or aborts the parent. It
     * returns false whenever the reply carries a non-zero m_rCode.
     */
    public boolean handleResponse (asysTransact t, StringBuffer err)
	throws Exception {
        int fileidx = 0;
        asysAgentMigElement el = null;
        boolean ret = true;

        if (m_action == 1) {

            // The move failed at the current step; which archive is blamed and which step follows
            // depend on that step.
            if (t.m_rCode != 0) {
                if (m_step == 1) {
                    err.append (t.m_errMsg + " (Copy Reserve Volume Space Response)");
                    m_parent.addBadArchive (m_target);
                    notifyElements(1, m_defs);
                } else if (m_step == 2) {
                    // In step 2, a failed transfer names the failing file by its index in m_items:
                    // "filenum" for a plain copy failure, "filenumput" for a failure on the put
                    // side.
                    asysParmHashtable p = (asysParmHashtable)t.m_parm;
                    String filenum = p.getValue ("filenum");
		            String filenumput = p.getValue("filenumput");
                    
                    // Only the named file is blamed: it is removed from the group and settled with
                    // code 1, and every remaining element gets -2. For example, filenum "2" in a
                    // 5-item group removes element 2, then notifies the other 4 with -2.
                    if (filenum != null && filenum.length() > 0) {
                        err.append (t.m_errMsg + " (Copy File Response)");
                        fileidx = Integer.parseInt (filenum);
                        el = (asysAgentMigElement)m_items.elementAt (fileidx);
                        m_items.removeElementAt (fileidx);
                        el.groupDone (m_defs, 1, m_action, m_target, m_src);
                        notifyElements(-2, m_defs);
                    } else if (t.m_reason1 > 300 && t.m_reason1 < 350) {
                        m_parent.addBadArchive (m_src);
                        err.append (t.m_errMsg + " (Copy Files Response)");
                        notifyElements(-1, m_defs);
		    } else if (filenumput != null && filenumput.length() > 0 && m_parent.m_errCurrIgnore.intValue() < m_parent.m_errMaxIgnore) {
			err.append (t.m_errMsg + " (Copy File Response:Put)" + m_parent.m_errCurrIgnore.intValue() + "/" + m_parent.m_errMaxIgnore);
 			fileidx = Integer.parseInt (filenumput);
                        el = (asysAgentMigElement)m_items.elementAt (fileidx);
                        m_items.removeElementAt (fileidx);
                        el.groupDone (m_defs, 1, m_action, m_target, m_src);
                        notifyElements(-2, m_defs);
			synchronized (m_parent.m_errCurrIgnore) {
				m_parent.m_errCurrIgnore = new Integer (m_parent.m_errCurrIgnore.intValue() + 1);
			}
                    } else {
                        err.append
                            (t.m_errMsg + " (Copy Files Response : retry count(" +m_parent.m_errCurrIgnore.intValue() + "/" + m_parent.m_errMaxIgnore +"))");
                        m_parent.addBadArchive (m_target);
                        notifyElements(1, m_defs);
                    }

                    // Whatever the cause, the reserved space is released next: step 4 resends the
                    // rows from this reply. If the reply has no data, no unreserve is queued.
                    m_step = 4;
                    m_res = (asysParmList)t.m_data;
                    if (m_res == null)
                        err.append ("Data is empty.");
                    else
                        m_parent.pushReadyProc (this);
                } else if (m_step == 3) {
                    // A failed database update stops the whole migration.
                    err.append (t.m_errMsg + " (Copy UpdateDb Response)");
                    m_parent.setAbort("Database Problem");
                } else if (m_step == 4) {
                    err.append (t.m_errMsg + " (Copy Unreserve Volspace Response)");
                }
                ret = false;
            } else {

                // Steps 1 and 2 succeeded: keep the returned rows for the next request and requeue
                // the group. Without data, the group is neither advanced nor requeued.
                if (m_step == 1 || m_step == 2) {
                    m_res = (asysParmList)t.m_data;
                    if (m_res == null)
                        err.append ("Data is empty.");
                    else {
                        m_step++;
                        m_descr = t.m_descr;
                        m_parent.pushReadyProc (this);
                    }
                } else if (m_step == 3) {
                    // Walks m_res, not m_items, so every returned file row must have an element at
                    // the same index.
                    for (int i = 0; i < m_res.count(); i++) {
                        el = (asysAgentMigElement)m_items.elementAt (i);
                        asysParmFile pf = (asysParmFile)m_res.get (i);
			            el.addLocation(pf.m_targetVol, pf.m_key, m_target, m_targetCache);	
                    }
		            // With an empty cache name the counter key is "copied to " + target; otherwise
		            // the cache name is included.
		            if( m_targetCache.length() == 0)
                    	m_counters.update("copied to " + m_target, m_items.size());
                    else
			        	m_counters.update("copied to cache " + m_targetCache + "/" + m_target, m_items.size());               
                    notifyElements(0, m_defs);
                }
            }
        } else if (m_action == 2) {

            // For delete, the reply's own m_rCode, not a fixed code, is passed to every element.
            if (t.m_rCode != 0) {
                if (m_step == 1) {
                    err.append (t.m_errMsg + " (Delete Check Media Response)");
                    m_parent.addBadArchive (m_target);
                } else if (m_step == 2) {
                    err.append (t.m_errMsg + " (Delete UpdateDb Response)");
                    m_parent.setAbort("Database Problem");
                } else if (m_step == 3) {
                    err.append (t.m_errMsg + " (Delete Files Response)");
                }
                ret = false;
                notifyElements (t.m_rCode, m_defs);
            } else {

                // Success moves to the next step; after the step-3 file delete m_step becomes 4,
                // and the sequence ends.
                m_step++;
                m_descr = t.m_descr;
                if (m_step > 3) {
                    m_counters.update("deleted from " + m_target, m_items.size());
                    notifyElements(0, m_defs);
                } else {
                    // The database reply lists rows by element id in column 0. An element is
                    // marked DELETE_OK only if column 7 is null or empty; unmarked elements are
                    // left out of the step-3 file delete.
                    if (m_step == 3 && t.m_data != null) {
                        asysParmList l = (asysParmList)t.m_data;
                        for (int i = 0; i < l.count(); i++) {
                            asysParmVector row = (asysParmVector)l.get (i);
                            String eid = row.get (0);
                            String dontdelete = row.get(7);
                            for (int j = 0; j < m_items.size(); j++) {
                                el = (asysAgentMigElement)m_items.get (j);
                                if (eid.equals (el.m_elementId) && (dontdelete == null || dontdelete.length() <= 0)) 
                                    el.m_dstKey = "DELETE_OK";
                            }
                        }
                    }
                    m_parent.pushReadyProc (this);
                }
            }
        } else if (m_action == 3) {
            // Check-hint has a single step, so any error aborts the parent and success settles
            // every element at once.
            if (t.m_rCode != 0) {
                err.append (t.m_errMsg + " (Update CheckHint Response)");
                m_parent.setAbort("Database Problem");
                ret = false;
            } else {
                m_descr = t.m_descr;
                m_counters.update("status updates", m_items.size());
                // m_rCode is 0 on this path, so the elements receive the success code.
                notifyElements(t.m_rCode, m_defs);
            }
        }

        return ret;
    }

    //
    // private
    //

    private boolean handleMove (StringBuffer err)
	throws Exception {
        // Builds and sends the request for the current move step. If the send fails, it appends a
        // context tag to err and either aborts the parent or, in step 2, falls back to releasing
        // the reserved space.
        boolean ret = true;

        // Step 1 asks the gateway to reserve target volume space. Each row holds element id, file
        // size and the checksum of the element's first known location, or "" if it has none.
        if (m_step == 1) {
            asysParmHashtable p = new asysParmHashtable ();
            p.setValue ("groupid", m_groupId);
            p.setValue ("archiveid", m_target);
            if (m_targetCache.length() > 0)
            p.setValue ("cacheid", asysAgentMig.getOrgCache(m_targetCache));            
            asysParmList l = new asysParmList ();
            StringBuffer elements = new StringBuffer();
            for (int i = 0; i < m_items.size(); i++) {
                asysAgentMigElement el = (asysAgentMigElement)m_items.elementAt (i);
                asysParmVector row = new asysParmVector ();
                row.add (el.m_elementId);
                row.add (Long.toString (el.m_fsize));
                String cs = "";
				if( el.m_locs.size() > 0 )
                {
                	String tempcs = ((asysAgentMigElement.eLoc)el.m_locs.get(0)).m_checksum;
                	if( tempcs != null )
						cs = tempcs;                	
                }
                row.add (cs);
                elements.append(el.m_elementId + ";");
                l.add (row);
            }
			if(  m_parent.m_debuggerId != null && m_parent.m_debuggerId.length() > 0 )
				asysAgent.m_debugTracer.logMessage(m_parent.m_debuggerId, "asysAgentMigGroup", "handleMove(),do NATIVE_BATCH_RESERVEVOLSPACE," + m_target + "," + m_groupId + "," + elements.toString());
            // A failed gateway send stops the parent at once rather than marking an archive.
            ret = m_parent.sendGateway
		(asysCmnd.NATIVE_BATCH_RESERVEVOLSPACE, p, l, err);
            if (! ret) {
                err.append (" (Move Get Volume Space)");
                m_parent.setAbortImmediate("No data agent");
            }
        } else if (m_step == 2) {
            // Step 2 tells the source archive to send each file directly to the target address.
            // Each m_res row from step 1 gives a unique id (column 0), size (1), target volume
            // (2), optional per-file filters (3) and a checksum flag (4).
            asysParmHashtable p = new asysParmHashtable ();
            p.setValue ("groupid", m_groupId);
            p.setValue ("archiveid", m_target);
            p.setValue ("addr", m_targetAddr);
            StringBuffer elements = new StringBuffer();                        
            asysParmList l = new asysParmList ();
            for (int i = 0; i < m_res.count(); i++) {
                asysParmVector row = (asysParmVector)m_res.get (i);
                asysAgentMigElement el = (asysAgentMigElement)m_items.elementAt (i);
                asysParmFile fout = new asysParmFile ();
                fout.m_key = el.m_srcKey;
                fout.m_uniqueId = row.get (0);
                fout.m_size = Long.parseLong (row.get (1));
                fout.m_targetVol = row.get(2);
                // Parent-wide filters and parameters are the defaults, used unless column 3
                // overrides them.
                if( m_parent.m_filters != null && m_parent.m_filters.length() > 0 )
                    fout.m_filters = m_parent.m_filters;
                if( m_parent.m_filterParms != null && m_parent.m_filterParms.length() > 0 )
                    fout.m_filterParms = m_parent.m_filterParms;
                // Per-file filter info overrides the parent filters. For example "f1&::&p1,f2&::&"
                // gives filters "f1;f2" and parms "p1;", each filter with its own parms.
                String filterInfo = row.get(3);
                if( filterInfo != null && !filterInfo.equals("") )
                {
                    String temp1[] = filterInfo.split(",");
                    StringBuffer fl = new StringBuffer();
                    StringBuffer pl = new StringBuffer();
                    for( int k = 0; k < temp1.length; k++ )
                    {
                        String tmp[] = temp1[k].split("&::&");
                        if( k > 0 )
                        {
                            fl.append(";");
                            pl.append(";");
                        }
                        fl.append(tmp.length > 0 ? tmp[0] : "");
                        pl.append(tmp.length > 1 ? tmp[1] : "");
                    }
                    fout.m_filters = fl.toString();
                    // A single entry with no parameters, such as "f1", leaves pl empty, so the
                    // parameter string already in fout (possibly the parent's) is kept.
                    if( pl.length() > 0 || temp1.length > 1 )
                        fout.m_filterParms = pl.toString();
                }
				// The checksum defaults to the step-1 reply description. A present column 4
				// overrides it: a non-empty value is used as is, and an empty one becomes "0".
				fout.m_checksum = m_descr;	
				String checksumFlag = row.get( 4 );
				if( checksumFlag != null )	
				{
					if( checksumFlag.length() > 0 )
						fout.m_checksum = checksumFlag;
					else
						fout.m_checksum = "0";
				}
                elements.append(fout.m_key + ";");
                l.add (fout);
            }
			if(  m_parent.m_debuggerId != null && m_parent.m_debuggerId.length() > 0 )
				asysAgent.m_debugTracer.logMessage(m_parent.m_debuggerId, "asysAgentMigGroup", "handleMove(),do DATA_SENDDIRECT," + m_groupId + "," + elements.toString());
            ret = m_parent.sendArchive
            	(m_src, m_srcAddr,
                 asysCmnd.DATA_SENDDIRECT, p, l, err);
            // If the source archive cannot be reached, the source is blamed and the group jumps to
            // step 4, using the list just built so that the reservation is still released.
            if (! ret) {
                err.append (" (Move Forward Source Archive)");
                m_parent.addBadArchive (m_src);
                notifyElements(-1, m_defs);
                m_res = l;
                m_step = 4;
                m_parent.pushReadyProc (this);
            }
        } else if (m_step == 3) {
            // Step 3 records the new copies in the database. m_res now holds the asysParmFile rows
            // returned by the archive in step 2.
            asysParmHashtable p = new asysParmHashtable ();
            p.setValue ("groupid", m_groupId);
            p.setValue ("descr", m_descr);
            if (m_targetCache.length() > 0)            
            p.setValue ("cacheid", asysAgentMig.getOrgCache(m_targetCache));            
            StringBuffer elements = new StringBuffer();            
            asysParmList l = new asysParmList ();
            for (int i = 0; i < m_res.count(); i++) {
                asysParmFile pf = (asysParmFile)m_res.get (i);
                asysAgentMigElement el = (asysAgentMigElement)m_items.elementAt (i);
                asysParmVector row = new asysParmVector ();
                row.add (el.m_elementId);
                // A target volume of the form "vol::AFTER::id" is split. The volume part goes in
                // the volume column and the part after the marker is appended as a 12th column.
                // Plain volumes give 11 columns.
                if (pf.m_targetVol != null && pf.m_targetVol.indexOf("::AFTER::") > -1) {
                  String tmp[] = pf.m_targetVol.split("::AFTER::");
                  row.add (tmp[0]);
                  row.add (pf.m_key);
                  row.add (Long.toString(pf.m_size));
                  row.add (Integer.toString (el.m_create));
                  row.add (Integer.toString (el.m_access));
                  row.add (Integer.toString (el.m_ctype));
                  row.add (m_cclass);
                  row.add (el.m_gData);
                  row.add (Integer.toString (el.m_checkHint));
                  row.add( pf.m_checksum != null ? pf.m_checksum : "" );
                  //add in the unique
                  row.add( tmp[1] );
                } else {
                  row.add (pf.m_targetVol);
                  row.add (pf.m_key);
                  row.add (Long.toString(pf.m_size));
                  row.add (Integer.toString (el.m_create));
                  row.add (Integer.toString (el.m_access));
                  row.add (Integer.toString (el.m_ctype));
                  row.add (m_cclass);
                  row.add (el.m_gData);
                  row.add (Integer.toString (el.m_checkHint));
                  row.add( pf.m_checksum != null ? pf.m_checksum : "" );
                }
                elements.append(pf.m_key + ";");                
                l.add (row);
            }
			if(  m_parent.m_debuggerId != null && m_parent.m_debuggerId.length() > 0 )
				asysAgent.m_debugTracer.logMessage(m_parent.m_debuggerId, "asysAgentMigGroup", "handleMove(),do NATIVE_BATCH_ADDLOCATIONS," + m_groupId + "," + elements.toString());
            // No step 4 follows a successful step 3; handleResponse settles the elements directly.
            ret = m_parent.sendGateway(asysCmnd.NATIVE_BATCH_ADDLOCATIONS, p, l, err);
            if (! ret) {
                err.append (" (Move UpdateDb)");
                m_parent.setAbortImmediate("No data agent");
            }
        } else if (m_step == 4) {
            // Step 4 releases the space reserved in step 1 for every row in m_res, sending unique
            // id, target volume and size.
            asysParmHashtable p = new asysParmHashtable ();
            p.setValue ("groupid", m_groupId);
		    if (m_targetCache.length() > 0)            
            p.setValue ("cacheid", asysAgentMig.getOrgCache(m_targetCache));            
            StringBuffer elements = new StringBuffer();            
            asysParmList l = new asysParmList ();
            for (int i = 0; i < m_res.count(); i++) {
                asysParmFile pf = (asysParmFile)m_res.get (i);
                asysParmVector row = new asysParmVector ();
                row.add (pf.m_uniqueId);
                row.add (pf.m_targetVol);
                row.add (Long.toString (pf.m_size));
                elements.append(pf.m_uniqueId + ";");                
                l.add (row);
            }
			if(  m_parent.m_debuggerId != null && m_parent.m_debuggerId.length() > 0 )
				asysAgent.m_debugTracer.logMessage(m_parent.m_debuggerId, "asysAgentMigGroup", "handleMove(),do NATIVE_BATCH_UNRESERVEVOLSPACE," + m_groupId + "," + elements.toString());
            ret = m_parent.sendGateway
		(asysCmnd.NATIVE_BATCH_UNRESERVEVOLSPACE, p, l, err);
            if (! ret) {
                err.append (" (Move Unreserve Space)");
                m_parent.setAbortImmediate("No data agent");
            }
        }

        return ret;
    }

    /**
     * Builds and sends the request for the current delete step; media and file-delete failures
     * blame the target, and database failures abort the parent.
     */
    private boolean handleDelete (StringBuffer err)
	throws Exception {
        boolean ret = true;

        // Step 1 asks the target archive whether its media is ready, sending only the group id.
        if (m_step == 1) {
            asysParmHashtable p = new asysParmHashtable ();
            p.setValue ("groupid", m_groupId);
			if(  m_parent.m_debuggerId != null && m_parent.m_debuggerId.length() > 0 )
				asysAgent.m_debugTracer.logMessage(m_parent.m_debuggerId, "asysAgentMigGroup", "handleDelete(),do DATA_MEDIAREADY," + m_target + "," + m_groupId);
            ret = m_parent.sendArchive
            	(m_target, m_targetAddr,
                 asysCmnd.DATA_MEDIAREADY, p, null, err);
            if (! ret) {
                err.append (" (Delete Check Media)");
                m_parent.addBadArchive (m_target);
                notifyElements(1, m_defs);
            }
        } else if (m_step == 2) {

	    // Step 2 asks the gateway to remove the database records. Each row holds element id,
	    // volume to delete from and file size, followed by details of the copy on that volume.
	    StringBuffer elements = new StringBuffer();            
            asysParmList out = new asysParmList ();
            for (int i = 0; i < m_items.size(); i++) {
                asysAgentMigElement el =
                    (asysAgentMigElement)m_items.elementAt (i);
                asysParmVector row = new asysParmVector ();
                row.add (el.m_elementId);
                row.add (el.m_delVol);
                row.add (Long.toString (el.m_fsize));
                elements.append(el.m_elementId + ";");                
               
                // only the copy on the volume being deleted is sent
                for (int j = 0; j < el.m_locs.size(); j++) {
                    asysAgentMigElement.eLoc loc =
                        (asysAgentMigElement.eLoc)el.m_locs.get (j);
                    // Only the first location on m_delVol is added; if none matches, the row keeps
                    // just its three leading columns.
                    if (loc.m_volid.equals (el.m_delVol)) {
                        row.add (Long.toString (loc.m_filesize));
                        row.add (Integer.toString (loc.m_writeDate));
                        row.add (Integer.toString (loc.m_retention));
                        row.add (loc.m_filekey);
                        row.add( loc.m_checksum != null ? loc.m_checksum : "" );                        
                        break;
                    }
                }
                out.add (row);
            }
            asysParmHashtable p = new asysParmHashtable ();
            p.setValue ("groupid", m_groupId);
			if(  m_parent.m_debuggerId != null && m_parent.m_debuggerId.length() > 0 )
				asysAgent.m_debugTracer.logMessage(m_parent.m_debuggerId, "asysAgentMigGroup", "handleDelete(),do NATIVE_BATCH_DELMIGRATIONITEMS," + m_target + "," + m_groupId + "," + elements.toString());            
            ret = m_parent.sendGateway(asysCmnd.NATIVE_BATCH_DELMIGRATIONITEMS, p, out, err);
            if (! ret) {
                err.append (" (Delete UpdateDb)");
                m_parent.setAbortImmediate("No data agent");
            }
        } else if (m_step == 3) {
	    boolean isBatched = false;
	    boolean isChecked = false;

            StringBuffer elements = new StringBuffer();            
            asysParmList out = new asysParmList ();
            // Step 3 sends only the elements that the step-2 reply marked DELETE_OK; if there are
            // none, the list is sent empty.
            for (int i = 0; i < m_items.size(); i++) {
                asysAgentMigElement el=
                    (asysAgentMigElement)m_items.elementAt (i);
                if (el.m_dstKey != null && el.m_dstKey.equals ("DELETE_OK")) {
                    asysParmFile pf = new asysParmFile ();
                    pf.m_key = el.m_delKey;
                    // The parameter field carries the target archive id and address joined by
                    // "##".
                    pf.m_filterParms = m_target + "##" + m_targetAddr;
                    pf.m_uniqueId = el.m_elementId;
                    elements.append(el.m_delKey + ";");                    
                    out.add (pf);
                }
            }

            asysParmHashtable p = new asysParmHashtable ();
            p.setValue ("groupid", m_groupId);
	            
            if (isBatched)
                {
                    if(  m_parent.m_debuggerId != null && m_parent.m_debuggerId.length() > 0 )
                        asysAgent.m_debugTracer.logMessage(m_parent.m_debuggerId, "asysAgentMigGroup", "handleDelete(),do NATIVE_USR_DELELEMENTS," + m_groupId + "," + elements.toString());
                    ret = m_parent.sendGateway
                        (asysCmnd.NATIVE_USR_DELELEMENTS, p, out, err);
                    if (! ret) {
                        err.append (" (Delete Files)");
                        m_parent.addBadArchive (m_target);
                        notifyElements(1, m_defs);
                    }
                }
            else
                {
                    if(  m_parent.m_debuggerId != null && m_parent.m_debuggerId.length() > 0 )
                        asysAgent.m_debugTracer.logMessage(m_parent.m_debuggerId, "asysAgentMigGroup", "handleDelete(),do DATA_DELETEFILES," + m_groupId + "," + elements.toString());
                    // The file delete goes to the target archive; if it cannot be reached, the
                    // whole group is settled with code 1.
                    ret = m_parent.sendArchive
                        (m_target, m_targetAddr,
                         asysCmnd.DATA_DELETEFILES, p, out, err);
                    if (! ret) {
                        err.append (" (Delete Files)");
                        m_parent.addBadArchive (m_target);
                        notifyElements(1, m_defs);
                    }
                }
        }

        return ret;
    }

    /**
     * Sends every element's id and current check hint to the gateway in one request. The outcome
     * arrives in handleResponse, and a failed send aborts the parent.
     */
    private boolean handleUpdateCheckhint (StringBuffer err)
	throws Exception {
        boolean ret = false;
        StringBuffer elements = new StringBuffer();                    
        asysParmList out = new asysParmList ();
        for (int i = 0; i < m_items.size(); i++) {
            asysAgentMigElement el =(asysAgentMigElement)m_items.elementAt (i);
            asysParmVector row = new asysParmVector ();
            row.add (el.m_elementId);
            row.add (Integer.toString (el.m_checkHint));
            elements.append(el.m_elementId + ";");                        
            out.add (row);
        }
        asysParmHashtable p = new asysParmHashtable ();
        p.setValue ("groupid", m_groupId);
		if(  m_parent.m_debuggerId != null && m_parent.m_debuggerId.length() > 0 )
			asysAgent.m_debugTracer.logMessage(m_parent.m_debuggerId, "asysAgentMigGroup", "handleUpdateCheckhint(),do NATIVE_BATCH_UPDCHECKHINT," + m_groupId + "," + elements.toString());

        ret = m_parent.sendGateway
	       (asysCmnd.NATIVE_BATCH_UPDCHECKHINT, p, out, err);

        if (! ret) {
            err.append (" (UpdateCheckhint)");
            m_parent.setAbortImmediate("No data agent");
        }

        return ret;
    }

    /**
     * Settles every element still in m_items with the same code. Elements already removed by
     * handleResponse are not called again.
     */
    private void notifyElements (int rcode, asysAgentMigDefs d) {
		for (int i = 0; i < m_items.size(); i++) {
			asysAgentMigElement el =
				(asysAgentMigElement)m_items.elementAt (i);
			el.groupDone(d, rcode, m_action, m_target, m_src);
		}
	}

	/**
	 * Settles a single element outside any group with the codes the group uses. For a move it gets
	 * 1 when the bad archive is the target and -1 otherwise. For a delete it always gets 1, and
	 * any other action leaves the element untouched.
	 */
	public static void addBadItem
		(asysAgentMigDefs        d,
	         int                     action,
	         String                  target,
	         String                  src,
	         asysAgentMigElement     el,
	         String                  bad) {
		if (action == 1) {
			if (target.equals (bad))
				el.groupDone(d, 1, action, target, src);
			else
				el.groupDone(d, -1, action, target, src);
	    } else if (action == 2) {
			el.groupDone(d, 1, action, target, src);
	    }
	}
}
