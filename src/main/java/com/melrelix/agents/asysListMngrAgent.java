/*
 * Serves list read and close transactions directly. It reuses the inherited spool lookup, position
 * tracking and timeout cleanup, but sets the return code and rows on the transaction itself. It
 * replies through the parent agent's respond methods, and each path calls respond once.
 */
package com.melrelix.agents;

import com.melrelix.agents.data.asysAgentData;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysListSpool;

/** asysListMngrAgent is class for maintaining a list of results of requests.
 */
public class asysListMngrAgent extends asysListMngr {
	private asysAgent m_parent = null;

/** creates an instance of asysListMngrAgent.*/
	public asysListMngrAgent(asysLogIF log, String listDir, String ourId, asysAgent parent) {
		super(log, listDir, ourId);
		m_parent = parent;
	}

/** creates an instance of asysListMngrAgent.*/
	public asysListMngrAgent(asysAgentData shell, String listDir, int nListTimeout, String ourId, asysAgent parent) {
		super(shell, listDir, nListTimeout, ourId);
		m_parent = parent;
	}

/** called to handle read of another chunk from list.
	@param t transaction reference
*/	
	public void handleRead(asysTransact t) {
		asysParmHashtable p = (asysParmHashtable)t.m_parm;
		String listId = p.getValue("listid");
		asysListSpool s = getList(listId);
		if (s != null) {
			m_listTime.put(listId, Long.toString(asysAgentData.getCurrentTimeMillis()/1000));
			String sStart = p.getValue("start");
			if (sStart != null) {
				int start = -1;
				try {
					start = Integer.parseInt(sStart);
				}
				catch (Exception e) {
				}
				// A missing, non-numeric or negative start keeps the current position, so repeated
				// reads page forward.
				if (start >= 0)
					s.m_curPos = start;
			}
			// Reading at or past the end answers with RCODE_NODATA and no rows.
			if (s.m_curPos >= s.m_total) {
				t.m_rCode = asysTransact.RCODE_NODATA;
				m_parent.respond(t);
			}
			else {
			    String chunkSize = p.getValue("count");
			    int chunk = 0;
			    try {
					chunk = Integer.parseInt(chunkSize);
				}
				catch (Exception e) {
				}
				// For 10 rows at position 8, a count of 5 becomes 2 and the position moves to 10;
				// a missing or invalid count reads 0 rows.
				if (chunk < 0)
					chunk = 0;
				if (chunk > s.m_total-s.m_curPos)
					chunk = s.m_total-s.m_curPos;
			    asysParmResult res = s.getRows(s.m_curPos, chunk);
			    s.m_curPos += chunk;
			    if (res == null) {
					t.m_rCode = asysTransact.RCODE_ERROR;
					m_parent.respond(t, asysTransact.RCODE_ERROR, 6412, "An error occured reading from list id %1 (%2).", listId, s.m_lastError);
			    }
			    else {
					t.m_data = res;
					t.m_rCode = 0;
					m_parent.respond(t);
			    }
			}
			// Each read renews this list's timestamp, then closes any list idle longer than the
			// timeout.
			checkList();
		}
		else {
			m_parent.respond(t, asysTransact.RCODE_ERROR, 6411, "The list id %1 specified by an application is not valid.", listId, "");
		}
	}

/** called to handle close of list.
	@param t transaction reference
*/	
	public void handleClose(asysTransact t) {
		asysParmHashtable p = (asysParmHashtable)t.m_parm;
		String listId = p.getValue("listid");
		// Closing an unknown id does nothing, yet the transaction is still answered.
		closeList(listId);
		checkList();
		m_parent.respond(t);
	}
}
