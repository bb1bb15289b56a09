/*
 * Keeps a cache of search result lists, each a Hashtable of listElement entries keyed by element
 * id. Four parallel Vectors hold, at the same position, the list, its last access time in seconds
 * as a string, its index id and its record count as a string. findElement searches from the newest
 * list back and refreshes the access time of the list it hits. checkList evicts lists past the age
 * limit, then the least recently used one while the record total exceeds the cap. Removal deletes
 * any file an entry names.
 */
package com.melrelix.agents.data.searchext;

import com.melrelix.agents.data.asysAgentData;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class extResult {
	private Vector	m_vResultList;		// Result List
	private Vector	m_vResultListTime;	// last access time for Result List
	private Vector	m_vResultListIndex;
	private Vector	m_vResultListRecord;	// record in result list
	private long	m_listAge;			// Max Age for Result list
	private int		m_maxRecord;		// max record in result list
	private int		m_currTotalRecord;	// current total record in all result list
	
	public extResult() {
		m_vResultList 		= new Vector();
		m_vResultListTime 	= new Vector();
		m_vResultListIndex	= new Vector();
		m_vResultListRecord	= new Vector();

		// The age is compared against times in seconds, so the default of 600 means ten minutes
		// without access.
		m_listAge	= 600;
		m_maxRecord	= 100000;
		m_currTotalRecord	= 0;
	}
	
	protected synchronized void addList(Hashtable ht, String szIndexId) {
		m_vResultList.addElement(ht);
		m_currTotalRecord+=ht.size();
		String szTime = Long.toString(asysAgentData.getCurrentTimeMillis() / 1000);
		m_vResultListTime.addElement(szTime);
		m_vResultListIndex.addElement(szIndexId);
		m_vResultListRecord.addElement(Integer.toString(ht.size()));
	}
	
	/**
	 * The loop does not stop at a match, so with duplicate index ids the last added list wins;
	 * null means no match.
	 */
	protected synchronized Hashtable findList(String szIndexId) {
		String szIndex;
		Hashtable ht = null;
		
		for (int i=0;i<m_vResultListIndex.size();i++) {
			szIndex = (String)m_vResultListIndex.get(i);
			if (szIndex.equals(szIndexId)) {
				ht = (Hashtable)m_vResultList.get(i);
			}
		}

		return ht;
	}

	protected synchronized void removeList(int nIdx) {
		if (nIdx>=0&&nIdx<m_vResultList.size()) {
			Hashtable ht = (Hashtable)m_vResultList.elementAt(nIdx);
			String key;
			listElement le;
			File f;
			for(Enumeration e = ht.keys(); e.hasMoreElements();) {
				key = (String)e.nextElement();
				le = (listElement)ht.get(key);
				if ((le.szFileName!=null)&&(le.szFileName.length()>0)) {
					try {
						f = new File(le.szFileName);
						f.delete();
					}
					catch (Exception e1) {}
				}				
			}
			// The total is reduced before clear, because clear makes ht.size() zero.
			m_currTotalRecord-=ht.size();
			ht.clear();
			ht = null;
			
			m_vResultList.removeElementAt(nIdx);
			m_vResultListTime.removeElementAt(nIdx);
			m_vResultListIndex.removeElementAt(nIdx);
			m_vResultListRecord.removeElementAt(nIdx);				
		}
	}

	protected synchronized void closeAllList() {
		Hashtable ht = null;
		String key;
		listElement le;
		File f;
		
		for (int nIdx=0;nIdx<m_vResultList.size();nIdx++) {
			ht = (Hashtable)m_vResultList.elementAt(nIdx);
			for(Enumeration e = ht.keys(); e.hasMoreElements();) {
				key = (String)e.nextElement();
				le = (listElement)ht.get(key);
				if ((le.szFileName!=null)&&(le.szFileName.length()>0)) {
					try {
						f = new File(le.szFileName);
						f.delete();
					}
					catch (Exception e1) {}
				}				
			}
			ht.clear();
			ht = null;
		}
		m_vResultList.removeAllElements();
		m_vResultListTime.removeAllElements();
		m_vResultListIndex.removeAllElements();
		m_vResultListRecord.removeAllElements();
		m_currTotalRecord=0;
	}
	
	protected synchronized void checkList() {
		Hashtable ht = null;
		long lTime1,lTime2;
		String szTime;
		int nIdx;
		
		// The walk goes from the end backward, so removeList shifting later elements down never
		// skips an unchecked list.
		nIdx = m_vResultListTime.size()-1;
		int nRecordIndex=-1;
		long lCurrTime = asysAgentData.getCurrentTimeMillis() / 1000;
				
		while (nIdx>=0) {
			szTime = (String)m_vResultListTime.elementAt(nIdx);
			lTime1 = Long.parseLong(szTime);
			lTime2 = asysAgentData.getCurrentTimeMillis() / 1000;
			// For example, stored 1000 and now 1600 gives 600 >= 600, so the list is removed.
			if ((lTime2 - lTime1) >= m_listAge) {
				removeList(nIdx);
				if (m_currTotalRecord>m_maxRecord) {
					// The eviction candidate and its time restart, because a candidate chosen at a
					// higher index has just shifted down by one.
					nRecordIndex=-1;
					lCurrTime = asysAgentData.getCurrentTimeMillis() / 1000;
				}
			}
			else if ((m_currTotalRecord>m_maxRecord)&&(lCurrTime > lTime1)) {
				lCurrTime = lTime1;
				nRecordIndex = nIdx;					
			}
			nIdx--;
		}
		// still too many records: drop the least recently used list
		if ((m_currTotalRecord>m_maxRecord)&&(nRecordIndex!=-1)) {
			removeList(nRecordIndex);
		}
	}

	protected synchronized listElement findElement(String eid, StringBuffer szIndexId) {
		Hashtable ht = null;
		listElement elem=null;
		long lTime2;
		String szTime;
		int nIdx;
		
		nIdx = m_vResultList.size()-1;
		while (nIdx>=0) {
			ht = (Hashtable)m_vResultList.elementAt(nIdx);
			elem = (listElement)ht.get(eid);
			if (elem==null) {
				nIdx--;
			}
			else {
				// The index id is appended, so the caller should pass an empty buffer.
				szIndexId.append((String)m_vResultListIndex.elementAt(nIdx));
				lTime2 = asysAgentData.getCurrentTimeMillis() / 1000;
				szTime = Long.toString(lTime2);
				// Refreshing the time keeps a list that is in use from age eviction and from least
				// recently used removal.
				m_vResultListTime.removeElementAt(nIdx);
				m_vResultListTime.insertElementAt(szTime,nIdx);
				break;
			}
		}
		return elem;
	}

	/**
	 * The age is in seconds and is read by checkList.
	 */
	protected void setAge(long nAge) {
		m_listAge = nAge;
	}
	
	/**
	 * This is the cap on the summed record count of all lists, not on any single list.
	 */
	protected void setMaxRecord(int nMaxRec) {
		m_maxRecord = nMaxRec;
	}
}
