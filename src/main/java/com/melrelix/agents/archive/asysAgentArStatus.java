/*
 * Keeps per-volume counts of reads, writes and deletes, plus the last error text and a rotating
 * hash index, keyed by volume name. Any updater creates a volume's record on first use. All public
 * methods lock the object, so updates from several threads do not interleave.
 */
package com.melrelix.agents.archive;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;

import java.util.Enumeration;
import java.util.Hashtable;

/////////////////////////////////////////////////////////////////////////
///	Archive Status Class.	
/////////////////////////////////////////////////////////////////////////
public class asysAgentArStatus
{
	protected asysAgent m_parent; // The parent

	private Hashtable m_vols;

	private class volStatus	{
		public String m_volume = "";
		public int m_reads = 0;
		public int m_writes = 0;
		public int m_deletes = 0;
		public String  m_lastError = "";
		/**
		 * Next value handed out by getCurrentHash; it does not appear in the status list.
		 */
		public int m_curHash  = 0;
	} // volStatus
	

	public asysAgentArStatus(){ m_vols = new Hashtable(); }

	
	public synchronized void updateReads(String vol, int count)
	{
		volStatus vs = getRecord(vol);
		vs.m_reads += count;
	}

	public synchronized void updateWrites(String vol, int count)
	{
		volStatus vs = getRecord(vol);
		vs.m_writes += count;
	}

	public synchronized void updateDeletes(String vol, int count)
	{
		volStatus vs = getRecord(vol);
		vs.m_deletes += count;
	}

	public synchronized void updateError(String vol, String err)
	{
		volStatus vs = getRecord(vol);
		vs.m_lastError = err;
	}

	/**
	 * Returns the stored index and advances it modulo maxHash, so with maxHash 3 successive calls
	 * give 0, 1, 2, 0. maxHash must be positive, because zero makes the modulo throw
	 * ArithmeticException.
	 */
	public synchronized int getCurrentHash(String vol, int maxHash)
	{
		volStatus vs = getRecord(vol);
		int ret = vs.m_curHash;
		vs.m_curHash = (vs.m_curHash + 1) % maxHash;
		return ret;
	}

	/**
	 * Builds one row per volume holding name, reads, writes, deletes and last error as strings.
	 * Row order follows Hashtable enumeration and is not fixed.
	 */
	public synchronized asysParmList makeStatusList()
	{
		asysParmList ret = new asysParmList();
		
		Enumeration e = m_vols.elements();
		while (e.hasMoreElements()) {
			volStatus vs = (volStatus)e.nextElement();
			asysParmVector row = new asysParmVector();
			row.setValues(vs.m_volume, Integer.toString(vs.m_reads), Integer.toString(vs.m_writes),
				Integer.toString(vs.m_deletes), vs.m_lastError);
			ret.add(row);
		}
		return ret;
	}

/**
 * Not synchronized; every caller already holds the object lock. A null volume name makes Hashtable
 * throw.
 */
private volStatus getRecord(String vol)
	{
		volStatus ret = (volStatus)m_vols.get(vol);
		if (ret == null) {
			ret = new volStatus();
			ret.m_volume = vol;
			m_vols.put(vol, ret);
		}
		return ret;
	}
}
