/*
 * Starts and stops index backup processes for an archive, reporting each outcome to the requesting
 * agent as a scheduler-finished transaction and logging failures. handleIDXBackup runs in two
 * passes on the same object. With m_tryWrite false it checks the input and loads the archive's
 * volumes, the requested index snapshots and the field types into fields, then sets m_tryWrite. On
 * the next call it builds and starts an asysArchiveBackup and registers it in m_archiveBkpProcs
 * under the archive name, which handleIDXBackupStop later uses to stop it. When a pool connection
 * is missing, either handler sets state 1, names the pool in m_needPool and returns.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.data.asysadmin.asysArchive;
import com.melrelix.agents.data.asysadmin.asysArchiveBackup;
import com.melrelix.agents.data.asysadmin.indexSnapshot;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransState;
import com.melrelix.base.asysTransact;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class nativeCmdIndexBackup {
	private nativeMain m_env;
	public boolean     m_isUnicode;
	public int         m_dbType;
	private String     m_prefix = "";
	/**
	 * Field type snapshot read in the first pass and handed unchanged to every backup thread in
	 * the second.
	 */
	private Hashtable  m_fieldTypes;
	/**
	 * Keys are the index ids requested in usertbl; after a successful first pass every value is
	 * that id's indexSnapshot. Empty when usertbl is absent, which selects the
	 * one-thread-per-volume branch.
	 */
	private Hashtable  m_xIndexes;
	/**
	 * True between a completed first pass and the next call, which resets it to false whether
	 * setInfo succeeds or fails.
	 */
	private boolean    m_tryWrite = false;
	private Vector     m_volumes;
	private Vector     m_openIndexes;

	/**
	 * Running backups keyed by archive name, guarded by synchronizing on the map, so a later start
	 * or stop for the same archive finds the earlier process.
	 */
	public Hashtable m_archiveBkpProcs = new Hashtable ();
	

	public nativeCmdIndexBackup (nativeMain env) {
		m_env = env;
	}

	public void setUnicode (boolean isUnicode, int dbType, String prefix) {
		m_isUnicode = isUnicode;
		m_dbType    = dbType;
		m_prefix    = prefix;
	}

	// Data Index Backup
	public void handleIDXBackup (asysTransState ts, asysParmHashtable p) {
		String execid  = p.getValue("execid");
		String taskid  = p.getValue("taskid");
		String srcMach = p.getValue("smach");
        String srcAgent= p.getValue("sagent");
        String archive = p.getValue("archive");
        String usertbl = p.getValue("usertbl");
        String incremental = p.getValue("incremental");
        String basedirs = p.getValue("basedirs");
		Object  con;
		Object  mcon;
		Object  ccon;
		Object  icon;
        StringBuffer err = new StringBuffer();
        
        if (archive == null || archive.length() < 1) {
            sendToScheduler(execid, taskid, srcAgent, srcMach, "Invalid archive agent.", 3);
    		sendToLog(6863, "Index backup failed (%1). %2", "Invalid archive agent.", "");
            ts.m_state = 8;
            return;
        }
        
        // Existence and directory checks share one catch, so any exception they throw is reported
        // with its message like the other failures.
        File bkpBaseDir = new File (basedirs);
        try {
			if (bkpBaseDir.exists() == false || bkpBaseDir.isDirectory() == false) {
		        sendToScheduler(execid, taskid, srcAgent, srcMach, "Invalid base directory.", 3);
		    	sendToLog(6863, "Index backup failed (%1). %2", archive, "Invalid base directory.");
		        ts.m_state = 8;
		        return;
			}
		} catch (Exception e) {
            sendToScheduler(execid, taskid, srcAgent, srcMach, e.getMessage(), 3);
        	sendToLog(6863, "Index backup failed (%1). %2", archive, e.getMessage());
            ts.m_state = 8;
            return;
		}
        
		// settings already retrieved: start the backup
		if (m_tryWrite) {
			con = ts.m_db.getCon(m_env.m_dbPool);
			if (con == null) {
				ts.m_state = 1;
				ts.m_db.m_needPool = m_env.m_dbPool;
				return;
			}

			// stop existing process
			synchronized (m_archiveBkpProcs) {
				if (m_archiveBkpProcs != null && m_archiveBkpProcs.size() > 0) {
					asysArchiveBackup abt = (asysArchiveBackup) m_archiveBkpProcs.get(archive);
					if (abt != null) {
						abt.stopProcess();
					}
				}
			}
			
			// spin new process
			StringBuffer sb = new StringBuffer();
			
			asysArchiveBackup ab = new asysArchiveBackup();
			boolean inc = false;
			// Only the value YES, in any letter case, makes the backup incremental.
			if (incremental.equalsIgnoreCase("YES")) {
				inc = true;
			}
			asysArchive.ArchiveVolumeClass avc;
			// One thread per index and volume pair, e.g. two requested indexes over three volumes
			// give six threads; with no indexes requested, three volumes give three threads with a
			// null snapshot.
			if (m_xIndexes.size() > 0) {
				for (Enumeration e = m_xIndexes.keys(); e.hasMoreElements();) {
					String key = (String)e.nextElement();
					indexSnapshot temp = (indexSnapshot)m_xIndexes.get(key);
					for (int i=0; i<m_volumes.size(); i++) {
						avc = (asysArchive.ArchiveVolumeClass)m_volumes.get(i);
						ab.addThread(temp, m_fieldTypes, avc.m_VolumeId);
					}
				}
			} else {
				for (int i=0; i<m_volumes.size(); i++) {
					avc = (asysArchive.ArchiveVolumeClass)m_volumes.get(i);
					ab.addThread(null, m_fieldTypes, avc.m_VolumeId);
				}
			}
			// On failure setInfo leaves its reason in sb; resetting m_tryWrite makes the next call
			// gather settings again.
			boolean res = ab.setInfo(this, basedirs, archive, inc, m_prefix, sb);
			if (res == false) {
				sendToScheduler(execid, taskid, srcAgent, srcMach, sb.toString(), 3);
				sendToLog(6863, "Index backup failed (%1). %2", archive, sb.toString());
				ts.m_state = 8;
				m_tryWrite = false;
				return;
			}
			ab.startProcess(con);
			synchronized (m_archiveBkpProcs) {
				m_archiveBkpProcs.put(archive, ab);
			}
			
			// reply
	        String desc = "Data idnex backup was started successfully";
	        sendToScheduler(execid, taskid, srcAgent, srcMach, desc, 0);
	        
	        ts.m_state = 8;
	        m_tryWrite = false;
			return;
		}
		
		// First pass takes three connections in order: content, main, index. A missing one returns
		// before m_tryWrite is set, so a later call repeats the first pass from the start.
		ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
		if (ccon == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool_Content;
			return;
		}
		mcon = ts.m_db.getCon (m_env.m_mainPool);
		if (mcon == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_mainPool;
			return;
		}
		icon = ts.m_db.getCon (m_env.m_dbPool_Index);
		if (icon == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool_Index;
			return;
		}
		
		// retrieve setting
		m_volumes = m_env.m_archives.getArchiveVolumes(ccon, archive, err);
		// Both lookups append to the same err buffer, so a failure in either aborts here.
		m_openIndexes = m_env.m_openIndexs.getAllUserElementTables(icon, mcon, err);
		if (err.length() > 0) {
			sendToScheduler(execid, taskid, srcAgent, srcMach, err.toString(), 3);
			sendToLog(6863, "Index backup failed (%1). %2", archive, err.toString());
			ts.m_state = 8;
			return;
		}
		m_xIndexes = new Hashtable();
		if (usertbl != null && usertbl.length() > 0) {
			// A list such as "a, b" gives trimmed keys "a" and "b", each first mapped to an empty
			// string as a marker.
			if (usertbl.indexOf(",") > 0) {
				String[] indexes =  usertbl.split(",");
				for (int i=0; i<indexes.length; i++) {
					m_xIndexes.put(indexes[i].trim(), "");
				}
			} else {
				m_xIndexes.put(usertbl.trim(), "");
			}
			indexSnapshot is;
			for (int i=0; i<m_openIndexes.size(); i++) {
				is = (indexSnapshot)m_openIndexes.get(i);
				// Only ids found among the open index tables have their marker replaced by the
				// snapshot.
				if (m_xIndexes.containsKey(is.m_IndexId) == true) {
					m_xIndexes.put(is.m_IndexId, is);
				}
			}
			
			// Any key still holding the marker is not an open index table, and the whole request
			// is rejected.
			for (Enumeration e = m_xIndexes.keys(); e.hasMoreElements();) {
				String key = (String)e.nextElement();
				Object temp = m_xIndexes.get(key);
				if (!(temp instanceof indexSnapshot)) {
					String desc = "Invalid index id(" + key + "). All transaction aborted.";
			        sendToScheduler(execid, taskid, srcAgent, srcMach, desc, 3);
			        sendToLog(6863, "Index backup failed (%1). %2", desc, "");
			        ts.m_state = 8;
			        return;
				}
			}
		}
		m_fieldTypes = m_env.m_fieldTypes.getFieldTypeSnapshot (icon, err);
		if (err.length() > 0) {
			sendToScheduler(execid, taskid, srcAgent, srcMach, err.toString(), 3);
			sendToLog(6863, "Index backup failed (%1). %2", archive, err.toString());
			ts.m_state = 8;
			return;
		}
		// The first pass leaves m_state unset; the settings stay in this object's fields for the
		// next call.
		m_tryWrite = true;
		return;
	}
	
	/**
	 * The code value is the mode: this class passes 0 on success and 3 on failure. The reply goes
	 * to the source agent on the source machine.
	 */
	private void sendToScheduler (String execid, String taskid, String srcAgent, String srcMach, String msg, int mode) {
		asysTransact     ft = m_env.m_kernal.m_shell.newTransact (asysCmnd.SCHED_FINISHED, 1);
		asysParmHashtable rh;
		rh =  new asysParmHashtable();
		rh.setValue ("execid", execid);
		rh.setValue ("taskid", taskid);
		rh.setValue ("code"  , String.valueOf(mode));
		rh.setValue ("description" , msg);
		ft.m_parm = rh;
        m_env.m_kernal.m_shell.send (ft, srcAgent, srcMach);   		
	}
	
	/**
	 * Does nothing when no log is set; locking on the log serializes calls from concurrent
	 * handlers.
	 */
	public void sendToLog(int msgID, String message, String ins1, String ins2 ) {
		if (m_env.m_log != null) {
			synchronized( m_env.m_log) {
				m_env.m_log.logMessage( msgID, message, ins1, ins2 );
			}
		}	
	}
	
	// Stop Data Index Backup
	public void handleIDXBackupStop (asysTransState ts, asysParmHashtable p) {
		String execid  = p.getValue("execid");
		String taskid  = p.getValue("taskid");
		String srcMach = p.getValue("smach");
        String srcAgent= p.getValue("sagent");
        String archive = p.getValue("archive");
        
        if (archive == null || archive.length() < 1) {
            sendToScheduler(execid, taskid, srcAgent, srcMach, "Invalid archive agent.", 3);
    		sendToLog(6864, "Stop index backup failed (%1). %2", "Invalid archive agent.", "");
            ts.m_state = 8;
            return;
        }
        
        synchronized (m_archiveBkpProcs) {
        	asysArchiveBackup ab = (asysArchiveBackup)m_archiveBkpProcs.get(archive);
        	if (ab != null) {
        		ab.stopProcess();
        	}
        }

		// reply
        String desc = "Data idnex backup was stopped successfully";
        sendToScheduler(execid, taskid, srcAgent, srcMach, desc, 0);
        
        ts.m_state = 8;
	}
}
