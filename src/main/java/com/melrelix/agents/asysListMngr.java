package com.melrelix.agents;

import com.melrelix.agents.data.asysAgentData;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransState;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysListSpool;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** asysListMngr is class for maintaining a list of results of requests.
 */
public class asysListMngr {
	protected asysLogIF m_log;
	protected String m_listDir = "";
	protected int m_curId = 1;
	protected String m_ourId;
	protected Hashtable m_lists = new Hashtable();
	protected int m_nListTimeout = 60;
	protected Hashtable m_listTime = new Hashtable();
	private asysAgentData m_shell = null;

/** creates an instance of asysListMngr.*/
	public asysListMngr(asysLogIF log, String listDir, String ourId) {
		m_log = log;
		m_listDir = listDir;
		m_ourId = ourId;
		try {
			File f = new File(listDir);
			f.mkdirs();
		}
		catch (Exception e) {
		}
	}

	public asysListMngr(asysAgentData shell, String listDir, int nListTimeout, String ourId) {
		this(shell.m_compLog, listDir, ourId);
		m_nListTimeout = nListTimeout;
		m_shell = shell;
	}

/** creates a new row working storage.
	@param maxRowSize maximum row size
	@param authFilter filter if any for handling requests to this list 
*/	
	public synchronized asysListSpool createList(int maxRowSize, String authFilter) {

		// Ids look like "ourId#1", "ourId#2"; isLocal relies on this prefix.
		String fullId = m_ourId + "#" + Integer.toString(m_curId);
		asysListSpool s = new asysListSpool(m_listDir, m_curId, fullId, maxRowSize, authFilter);
		m_lists.put(fullId, s);
		// The last access time is stored in seconds, as a string, for checkList.
		m_listTime.put(fullId, Long.toString(asysAgentData.getCurrentTimeMillis()/1000));
		// Ids keep increasing for the life of the manager and are never reused.
		m_curId++;
		return s;
	}

/** gets list of rows given identifier for row.
	@param id identifier of list
*/	
	public synchronized asysListSpool getList(String id) {
		asysListSpool s = (asysListSpool) m_lists.get(id);
		return s;
	}

/** close spool storage.
	@param sid identifier of storage
*/	
	public synchronized void closeList(String sid) {
		asysListSpool s = (asysListSpool) m_lists.get(sid);
		if (s != null) {
			s.close();
			m_lists.remove(sid);
			m_listTime.remove(sid);
		}
	}

/** close all spool storage.
*/	
	public synchronized void closeAll() {
		Enumeration e = m_lists.keys();
		while (e.hasMoreElements()) {
			String sid = (String)e.nextElement();
			asysListSpool s = (asysListSpool) m_lists.get(sid);
			s.close();
		}
		m_lists.clear();
		m_listTime.clear();
	}

/** checks to see if transaction regarding list is local or remote.
	@param t transaction reference
	@return true - is local, false otherwise
*/	
	public synchronized boolean isLocal(asysTransact t) {
		asysParmHashtable p = (asysParmHashtable)t.m_parm;
		String listId = p.getValue("listid");
		// A missing listid throws.
		return (listId.startsWith(m_ourId + "#"));
	}

/** called to handle read of another chunk from list.
	@param ts transaction state reference
*/	
	public synchronized void handleRead(asysTransState ts) {
		ts.m_state = asysTransState.DONE;
		asysParmHashtable p = (asysParmHashtable)ts.m_parm;
		String listId = p.getValue("listid");
		asysListSpool s = getList(listId);
		if (s != null) {
			// Each read refreshes the time, so only idle lists expire.
			m_listTime.put(listId, Long.toString(asysAgentData.getCurrentTimeMillis()/1000));
			String sStart = p.getValue("start");
			if (sStart != null) {
				int start = -1;
				try {
					start = Integer.parseInt(sStart);
				}
				catch (Exception e) {
				}
				// A bad or negative start is ignored and reading continues from the current
				// position.
				if (start >= 0)
					s.m_curPos = start;
			}
			if (s.m_curPos >= s.m_total) {
				// Code 1 tells the caller the list is exhausted.
				ts.m_resRcode = asysTransact.RCODE_NODATA;
			}
			else {
			    String chunkSize = p.getValue("count");
			    int chunk = 0;
			    try {
					chunk = Integer.parseInt(chunkSize);
				}
				catch (Exception e) {
				}
				if (chunk < 0)
					chunk = 0;
				// Clamps to the remaining rows, e.g. total 50, position 40 and count 25 read 10.
				if (chunk > s.m_total-s.m_curPos)
					chunk = s.m_total-s.m_curPos;
			    asysParmResult res = s.getRows(s.m_curPos, chunk);
			    // The position advances even when reading fails, so a failed chunk is skipped.
			    s.m_curPos += chunk;
			    if (res == null) {
					ts.m_resRcode = asysTransact.RCODE_ERROR;
					ts.m_resReason = 6412;
					ts.m_resDefMsg = "An error occured reading from list id %1 (%2).";
					ts.m_resIns1 = listId;
					ts.m_resIns2 = s.m_lastError;
			    }
			    else {
					ts.m_resData = res;
					ts.m_resRcode = 0;
					//check if row level security is in effect
					if (s.m_authFilter.equals("")) {
						ts.m_state = asysTransState.DONE;
					}
					else {
						ts.m_auth.addFilterResToken(s.m_authFilter);
						// State 7 sends the rows through the row-level filter before they are
						// returned.
						ts.m_state = asysTransState.NEED_AUTH;
					}
			    }
			}
			checkList();
		}
		else {
			ts.m_resRcode = asysTransact.RCODE_ERROR;
			ts.m_resReason = 6411;
			ts.m_resDefMsg = "The list id %1 specified by an application is not valid.";
			ts.m_resIns1 = listId;
		}
	}

/** called to handle close of list.
	@param t transaction state reference
*/	
	public synchronized void handleClose(asysTransState t) {
		asysParmHashtable p = (asysParmHashtable)t.m_parm;
		String listId = p.getValue("listid");
		closeList(listId);
		checkList();
		t.m_state = asysTransState.DONE;
	}

/** checks the list if any cleanup has to take place.*/	
	protected synchronized void checkList() {
		if (m_listTime.size() > 0) {
			long lCurrTime = asysAgentData.getCurrentTimeMillis()/1000;
			Vector v = new Vector();
			Enumeration e = m_listTime.keys();
			while (e.hasMoreElements()) {
				String sid = (String)e.nextElement();
				long lCheckTime = Long.parseLong((String)m_listTime.get(sid));
				// Lists idle longer than m_nListTimeout seconds (60 by default) are closed.
				if (lCurrTime - lCheckTime > m_nListTimeout)
					v.addElement(sid);
			}
			if (v.size() > 0) {
				if (m_shell != null && m_shell.m_debuggerId != null && m_shell.m_debuggerId.length() > 0)
		    		asysAgent.m_debugTracer.logMessage(m_shell.m_debuggerId, "asysListMngr", "checkList(),m_lists:" + m_lists.size());
				// Closed after the enumeration ends, so the table is not changed while it is being
				// iterated.
				for (int i = 0; i < v.size(); i++)
					closeList((String)v.elementAt(i));
			}
		}
	}
}
