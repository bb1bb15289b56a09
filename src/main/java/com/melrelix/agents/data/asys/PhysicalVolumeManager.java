/*
 * Runs on its own thread and, every m_iterCheckPhysical seconds, asks the archive agents for disk
 * information on physical archive volumes. job takes a database connection and lists the archive
 * volumes. For each volume with a physical mount point, it sends a DATA_GETINFO transaction to the
 * server of that volume's archive, carrying the volume id, the autowritable flag and the mount
 * point. updateVolume takes a parameter table with the same volume fields plus total, free and
 * usable space and writes total and usable space to the volume record. Each method takes its own
 * connection and releases it in a finally block.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.data.asysAgentData;
import com.melrelix.agents.data.asysAgentDbKernal;
import com.melrelix.agents.data.asysadmin.asysArchive;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.agents.data.asysadmin.asysVolume;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;

import java.sql.Connection;
import java.util.Vector;

/**
 * <p>
 * Periodically requests disk space info for physical archive volumes.  <BR>
 */
public class PhysicalVolumeManager implements Runnable
{
	private nativeMain m_env;
	private asysAgentDbKernal m_kernal;
	private String m_dbPool_Content;
	private boolean     m_terminate = false;

	public PhysicalVolumeManager(asysAgentDbKernal kernal, nativeMain env, String dbPool)
	{
		m_kernal = kernal;
		m_env = env;
		m_dbPool_Content = dbPool;
	} // PhysicalVolumeManager

	public void run()
	{
		job();
		while ( m_terminate == false )
		{
			waitTime();
			if ( m_terminate == true )
				break;
			job();
		}
	} // run


	/**
	 * <p>
	 * processes archive volumes and check available disk space. <br>
	 * <br>
	 *
	 * @return 0 on success, 1 otherwise
	 */
	public int job()
	{
		int lastError = 0;
		Vector vols;
		StringBuffer sb = new StringBuffer();
		// On failure getConnect leaves its error text in sb. Once a connection is obtained, the
		// finally block releases it on every return path. lastError is never changed here, so it
		// is always released with 0.
		Connection con = (Connection )m_kernal.getConnect(m_dbPool_Content, sb);
		if(con==null)
		{
			m_kernal.m_shell.m_compLog.logMessage(6403,"Fatal error obtaining a database connection to complete the transaction [%1].  Check the server log for details.",sb.toString(),"");
			return 1;
		}
		try
		{
			vols = m_env.m_archives.getPhysicalArchiveVolumes(con,sb);
			// An empty list returns 1 before sb is checked, so "nothing to do" and a lookup error
			// both give 1.
			if(vols.size()<=0)
			{
				m_kernal.m_shell.m_compLog.debug(1,"PhysicalVolumeManager is passed (No vols to process exist).","","");
				return 1;
			}
			// sb is shared by every call in this method, so any text in it counts as an error and
			// the whole run is skipped.
			if(sb.length()>0)
			{
				m_kernal.m_shell.m_compLog.debug(1,"PhysicalVolumeManager is passed because a error occurred (%1).", sb.toString(), "");
				return 1;
			}
			int count = 0;
			for(int i=0; i<vols.size(); i++)
			{
				asysArchive.ArchiveVolumeClass avc = (asysArchive.ArchiveVolumeClass)vols.elementAt(i);
				asysArchive.ArchiveClass a = m_env.m_archives.getArchive(con,avc.m_ArchiveId,sb);
				asysVolume.VolumeClass v = m_env.m_volumes.getVolume(con,avc.m_VolumeId,sb);
				// Volumes with an empty mount point are neither queried nor counted.
				if (v.m_parmPhysical.length() > 0)
				{
					asysEngines.Server s = m_env.m_shEngineDefs.getServer(a.m_ServerId);
					if ( s == null ) {
						m_kernal.m_shell.m_compLog.debug(0,"PhysicalVolumeManager : Volume(%1) is passed because a error occurred (%2).",avc.m_VolumeId,"Server info is empty");
						continue;
					}
					// Target written as host and port, e.g. server address "host" with port 2102
					// gives "host:2102".
					String machSpec = s.m_RealAddress + ":" + Integer.toString(s.m_Port);
					asysTransact info = m_env.m_kernal.m_shell.newTransact(asysCmnd.DATA_GETINFO,2);
					info.m_id = m_env.m_ourId;
					asysParmHashtable ph = new asysParmHashtable();
					ph.m_id = m_env.m_ourId;
					ph.setValue("volumeid", avc.m_VolumeId);
					ph.setValue("autowritable", Integer.toString(a.m_autoWritable));
					ph.setValue("mountpt", v.m_parmPhysical);
					info.m_parm = ph;
					// A failed send is only logged and the volume is still counted, so count is
					// the number of requests attempted, not the number answered.
					if ( ! m_env.m_kernal.m_shell.send(info, avc.m_ArchiveId, machSpec) ) {
						m_kernal.m_shell.m_compLog.debug(0,"PhysicalVolumeManager : Volume(%1) is passed because a error occurred (%2).",avc.m_VolumeId,"Couldn't obtain disk info");
					}
					count++;
				}
			}
			m_kernal.m_shell.m_compLog.debug(3,"PhysicalVolumeManager is processed (count:%1)",Integer.toString(count), "");

		}
		catch(Exception e)
		{
			// Any exception stops the remaining volumes and returns 1. The connection is still
			// released in finally.
			m_kernal.m_shell.m_compLog.debug(0,"PhysicalVolumeManager : A error occurred (%1).",e.getClass()+","+e.getMessage(),"");
			return 1;
		}
		finally
		{
			m_kernal.releaseConnect(m_dbPool_Content, con, lastError);
		}
		return 0;
	}

	/**
	 * <p>
	 * updates total space, free space info to database. <br>
	 * <br>
	 *
	 */
	public void updateVolume(asysParmHashtable p) {
		StringBuffer sb = new StringBuffer();
		int lastError = 0;
		Connection con = (Connection )m_kernal.getConnect(m_dbPool_Content, sb);
		if(con==null)
		{
			m_kernal.m_shell.m_compLog.logMessage(6403,"Fatal error obtaining a database connection to complete the transaction [%1].  Check the server log for details.",sb.toString(),"");
			return;
		}

		// Read before the try so that the catch block can name the volume in its log entry.
		String volumeId = p.getValue("volumeid");
		try {
        	// A missing or non-numeric autowritable value throws NumberFormatException, which is
        	// caught below and ends the update.
        	int autowritable  = Integer.parseInt(p.getValue("autowritable"));

        	String sTotalspace = p.getValue("totalspace");
        	String sFreespace = p.getValue("freespace");
        	String sUsablespace = p.getValue("usablespace");
        	// All three space values must be present and non-empty. Otherwise the update is
        	// skipped before Long.parseLong is reached.
        	if ( sTotalspace == null || sFreespace == null || sUsablespace == null
        		 || sTotalspace.length() < 1 || sFreespace.length() < 1 || sUsablespace.length() < 1 ) {
				m_kernal.m_shell.m_compLog.debug(0,"PhysicalVolumeManager : Volume(%1) is passed because a error occurred (%2).",volumeId,"No values returned from archive agent");
				return;
        	}
        	DiskSpace space = new DiskSpace(Long.parseLong(sTotalspace), Long.parseLong(sFreespace), Long.parseLong(sUsablespace));

        	if ( volumeId == null ) {
				m_kernal.m_shell.m_compLog.debug(0,"PhysicalVolumeManager : Volume(%1) is passed because a error occurred (%2).",volumeId,"volume id is empty");
				return;
			}
			// A negative figure means disk information could not be read. If m_onErrorReadOnly is
			// false, the stored values are left alone. Otherwise all three are set to 0 and
			// written, e.g. (-1, 500, 500) becomes (0, 0, 0).
			if ( space.total < 0 || space.free < 0 || space.usable < 0 ) {
				if ( asysAgentData.m_onErrorReadOnly == false ) {
					m_kernal.m_shell.m_compLog.debug(0,"PhysicalVolumeManager : A error occurred but IGNORED. (see ONERRORREADONLY attribute) (Volume=%1) (%2).",volumeId, "Couldn't obtain disk info (details : "+space.total+","+space.free+","+space.usable+")");
					return;
				} else {
					space.total = 0;
					space.free = 0;
					space.usable = 0;;
				}
			}
			// Only total and usable space are written; free space is not. Only a return of 1 marks
			// lastError for releaseConnect, and other non-zero codes are logged but released with
			// 0.
			int ret = m_env.m_volumes.update(con, volumeId, space.total, space.usable, autowritable, sb);
			if(ret!=0)
			{
				m_kernal.m_shell.m_compLog.debug(0,"PhysicalVolumeManager : Volume(%1) is passed because a error occurred (%2).",volumeId,sb.toString());
				if(ret==1) lastError = 1;
			}
			else
			{
				m_kernal.m_shell.m_compLog.debug(3,"PhysicalVolumeManager : A volume(%1) is updated (%2)",volumeId, space.total+", "+space.usable);
			}

		} catch ( Exception e ) {
			m_kernal.m_shell.m_compLog.debug(0,"PhysicalVolumeManager : Couldn't update Volume(%1) (reason=%2).", volumeId, e.getClass()+","+e.getMessage());
			return;
        } finally
		{
			m_kernal.releaseConnect(m_dbPool_Content, con, lastError);
		}

	}



	private synchronized void waitTime()
	{
		try
		{ wait(asysAgentData.m_iterCheckPhysical * 1000L); }
		catch(Exception e)
		{ ; }
	} // waitTime

	public synchronized void stop() // stop PhysicalVolumeManager
	{
		m_terminate = true;
		notify();
	} // stop



	/**
	 * Mutable holder for the three figures; updateVolume zeroes it in place on the read-only path.
	 */
	public class DiskSpace {
		long total = 0, free = 0, usable = 0;
		DiskSpace(long total, long free, long usable) { setSpace(total, free, usable); }
		protected Object clone() { return new DiskSpace(total, free, usable); }
		void setSpace(long total, long free, long usable) { this.total=total; this.free=free; this.usable=usable; }
	} // DiskSpace


}; // class
