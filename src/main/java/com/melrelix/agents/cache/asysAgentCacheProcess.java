/*
 * Runs one cleanup pass over a single cache as a chain of asynchronous requests: each send method
 * posts a transaction through the parent agent, and handleResponse routes each reply to the
 * handler that sends the next request. The pass reads cache sizes from the data agent and works
 * out how much to delete from the free-space percentage. It then checks the archive media and asks
 * the data agent for a list of items to delete. That list is read in chunks of up to 50 records,
 * and each chunk becomes a segment that has its database records deleted and then its archive
 * files deleted, with at most four segments held at once. When the list close is answered, or a
 * step fails, notifyStopped reports the outcome, timing and collected log lines to the parent.
 */
package com.melrelix.agents.cache;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class asysAgentCacheProcess
{

	private asysAgentCache m_parent;
	private int m_idx;
	private int m_subIdx;
	private String m_server;
	private String m_gateway;
	public String m_cache;
	private int m_pctFree;
	private String m_dateFormat;
	
	/**
	 * Amount the cache is over its target, as computed from the cache info reply; positive means
	 * deletes are needed.
	 */
	private long m_reduceBy;
	/**
	 * Set from the cache info reply; every later sendArchive call is routed with this id and
	 * m_sAddress.
	 */
	private String m_archiveId;
	private String m_sAddress;
	private String m_start;

	/**
	 * Clock value used by notifyStopped to compute the run duration; m_start holds the start time
	 * formatted for display.
	 */
	private long m_startMs;

	/**
	 * Parallel vectors: the name at each position labels the log line at the same position, so
	 * both must always grow together.
	 */
	private Vector m_logNames = new Vector();
	private Vector m_logLines = new Vector();
	
	/**
	 * Text of the current activity, reported by getStatus.
	 */
	private String m_current = "???";
	
	public asysAgentCacheProcess(
		asysAgentCache parent,
		int idx,
		int subIdx,
		String server,
		String gateway,
		String cache,
		int pctFree,
		String dateFormat)
	{
		m_parent = parent;
		m_idx = idx;
		m_subIdx = subIdx;
		m_server = server;
		m_gateway = gateway;
		m_cache = cache;
		m_pctFree = pctFree;
		m_dateFormat = dateFormat;
				
		// The start time uses the caller's pattern; an invalid pattern makes SimpleDateFormat
		// throw IllegalArgumentException here.
		SimpleDateFormat df = new SimpleDateFormat(m_dateFormat);
		m_start = df.format(new Date(asysAgent.getCurrentTimeMillis()));
		
		m_startMs = asysAgent.getCurrentTimeMillis();
	}
	
	/**
	 * First step of the pass. A failed send ends the pass at once, because no reply will arrive to
	 * drive the next step.
	 */
	public void start()
	{
		StringBuffer err = new StringBuffer();
		asysParmHashtable p = new asysParmHashtable();
		
		m_current = "Getting cache details";
		if (!sendGateway(asysCmnd.NATIVE_BATCH_GETCACHEINFO, p, null, err))
		{
			m_parent.setHealthLevel(5, "Error sending to data agent");
			notifyStopped(err.toString());
		}		
	}
	
	/**
	 * Appends six values in fixed order: server, gateway, cache, start time, current activity and
	 * a counts summary; the file-delete count is of records sent for deletion, not confirmed.
	 */
	public void getStatus(asysParmVector s)
	{
		s.add(m_server);
		s.add(m_gateway);
		s.add(m_cache);
		s.add(m_start);
		s.add(m_current);
		
		String stat = 
			"Total records=" + 
			Integer.toString(m_totalRecs) + 
			", Files deleted=" +
			Integer.toString(m_fileDels);
		s.add(stat);
	}
	
	/**
	 * Replies to sendGateway arrive as DATA_ENGINECMD and are told apart by the sub-command set
	 * there; replies to sendGatewayCmd and sendArchive carry their own command. Any other command
	 * is ignored.
	 */
	public void handleResponse(asysTransact t)
	{
		asysParmHashtable p = (asysParmHashtable)t.m_parm;
		
		if (t.m_cmd == asysCmnd.DATA_ENGINECMD)
		{
			if (p.m_subCmd == asysCmnd.NATIVE_BATCH_GETCACHEINFO)
				handleCacheInfo(t);
			else if (p.m_subCmd == asysCmnd.NATIVE_BATCH_GETCACHEITEMS)
				handleGetCacheItems(t);
			else if (p.m_subCmd == asysCmnd.NATIVE_BATCH_DELCACHEITEMS)
				handleDbDelRsp(t);
		}
		else if (t.m_cmd == asysCmnd.DATA_MEDIAREADY)
			handleMediaReady(t);
		else if (t.m_cmd == asysCmnd.DATA_DELETEFILES)
			handleFileDelRsp(t);
		else if (t.m_cmd == asysCmnd.DATA_LISTREAD)
			handleReadRsp(t);
		else if (t.m_cmd == asysCmnd.DATA_LISTCLOSE)
			handleCloseRsp(t);
	}
	
	public void handleCacheInfo(asysTransact t)
	{
		if (t.m_rCode == 0)
		{
			asysParmHashtable d = (asysParmHashtable)t.m_data;
			// A size value that is not numeric makes Long.parseLong throw NumberFormatException
			// out of this handler.
			long max = Long.parseLong(d.getValue("maxsize"));
			long cur = Long.parseLong(d.getValue("cursize"));
			
			m_archiveId = d.getValue("archiveid");
			m_sAddress = d.getValue("serveraddr");
			
			m_logNames.addElement("CacheInfo");
			m_logLines.addElement(
				"Maximum size=" +
				Long.toString(max) +
				", Current size=" +
				Long.toString(cur));
			
			// Example: maxsize 1000 and pctFree 20 give freeTarget 200 and target 800; cursize 900
			// gives m_reduceBy 100 and the pass goes on, while cursize 750 gives -50 and the pass
			// ends with no deletes.
			long freeTarget = (max * m_pctFree) / 100;
			long target = max - freeTarget;
			m_reduceBy = cur - target;
			
			if (m_reduceBy <= 0)
			{
				m_logNames.addElement("Result");
				m_logLines.addElement("Cache within defined limits - no deletes done");
				notifyStopped("");
			}
			else
			{
				asysParmHashtable p = new asysParmHashtable();
				StringBuffer err = new StringBuffer();
				
				m_current = "Checking media availability";
				if (!sendArchive(asysCmnd.DATA_MEDIAREADY, p, null, err))
					notifyStopped(err.toString());
			}
		}
		else
		{
			// The same message is logged and then passed on as the stop reason.
			m_parent.setHealthLevel(5, "Error response received getting cache details");
			m_parent.m_compLog.logMessage(
				2003,
				"Error response received getting cache details %1.  Transaction error :: %2.",
				m_gateway + "/" + m_cache,
				t.m_errMsg);
			String err =
				m_parent.m_compLog.getMessage(
					2003,
					"Error response received getting cache details %1.  Transaction error :: %2.",
					m_gateway + "/" + m_cache,
					t.m_errMsg);
			notifyStopped(err);
		}	
	}
	
	private void handleMediaReady(asysTransact t)
	{
		if (t.m_rCode == 0)
		{
			asysParmHashtable p = new asysParmHashtable();
			p.setValue("eid", "2000000000000000");
			// The data agent builds the list of items from this amount; this class only learns the
			// resulting record count from the reply.
			p.setValue("delamount", Long.toString(m_reduceBy));
			
			StringBuffer err = new StringBuffer();
			m_current = "Getting cache delete list";
			if (!sendGateway(asysCmnd.NATIVE_BATCH_GETCACHEITEMS, p, null, err))
				notifyStopped(err.toString());
		}
		else
		{
			// This failure path logs and stops without changing the parent's health level.
			m_parent.m_compLog.logMessage(
				2005,
				"Error response received verifying archive %1 is currently accessable.  Transaction error :: %2.",
				m_archiveId + "/" + m_sAddress,
				t.m_errMsg);
			String err =
				m_parent.m_compLog.getMessage(
					2005,
					"Error response received verifying archive %1 is currently accessable.  Transaction error :: %2.",
					m_archiveId + "/" + m_sAddress,
					t.m_errMsg);
			notifyStopped(err);
		}	
	}
	
	private void handleGetCacheItems(asysTransact t)
	{
		if (t.m_rCode == 0)
		{
			// The list details come back in the reply's parameters rather than its data.
			asysParmHashtable p = (asysParmHashtable)t.m_parm;
			// totalrecs bounds the chunked reads; if it is zero, continueProc reads nothing and
			// closes the list straight away.
			m_totalRecs = Integer.parseInt(p.getValue("totalrecs"));
			m_listId = p.getValue("listid");
			
			m_logNames.addElement("Records");
			m_logLines.addElement("To delete=" + Integer.toString(m_totalRecs));
			m_current = "Processing";
			
			continueProc();
		}
		else
		{
			m_parent.m_compLog.logMessage(
				2006,
				"Error response received getting cache items from gateway %1.  Transaction error :: %2.",
				m_gateway + "/" + m_cache,
				t.m_errMsg);
			String err =
				m_parent.m_compLog.getMessage(
					2006,
					"Error response received getting cache items from gateway %1.  Transaction error :: %2.",
					m_gateway + "/" + m_cache,
					t.m_errMsg);
			notifyStopped(err);
		}		
	}
	
	/**
	 * Next segment id to hand out; ids only increase and are never reused.
	 */
	private int m_chunkCount = 0;
	private int m_totalRecs = 0;
	/**
	 * Counts records requested so far, not records received.
	 */
	private int m_totalRead = 0;
	private String m_listId = "";
	private boolean m_inError = false;
	/**
	 * m_segments holds the read chunks and m_segStatus holds their status at the same position;
	 * entries are added and removed from both together.
	 */
	private Vector m_segments = new Vector();
	private Vector m_segStatus = new Vector();
	/**
	 * True while a list read is outstanding, so at most one read is in flight.
	 */
	private boolean m_reading = false;

	/**
	 * Holds the most recent processing error, passed to notifyStopped when the close is answered;
	 * stays empty if nothing failed.
	 */
	private String m_procErr = "";

	/**
	 * Counts of records sent for deletion, increased when each request goes out.
	 */
	private int m_dbDels = 0;
	private int m_fileDels = 0;
	
	/**
	 * Runs after every reply that touches the list. It sends the next request for each segment
	 * that is waiting for one, keeps one read going while there is room, and closes the list once
	 * nothing is held or being read. Segments in status 2 or 4 are waiting for a reply and are
	 * skipped.
	 */
	private void continueProc()
	{
		for (int i = 0; i < m_segStatus.size(); i++)
		{
			String status = (String)m_segStatus.elementAt(i);
			int held = m_segStatus.size();
			
			// If the status is 1 (DB_PROCESSING), send out a db delete
			if (status.equals("1"))
				sendDbDelete(i);
				
			// Else if the status is 3 (FILE_PROCESSING), send out a file delete
			else if (status.equals("3"))
				sendFileDelete(i);

			// A failed send drops the segment and has already run this step again in full
			if (m_segStatus.size() < held)
				return;
		}

		// If there's no error, more to read and fewer than 4 segments pending, read the next chunk
		if (!m_inError &&
			m_totalRead < m_totalRecs &&
			m_segStatus.size() < 4 &&
			!m_reading)
		{
			readNextChunk();
		}
		
		// If all segments are gone and no read is outstanding, close the list
		if (!m_reading &&
			m_segStatus.size() == 0)
		{
			// Also reached after an error: m_inError stops new reads, so the list is closed once
			// the segments already in flight have finished.
			sendClose();
		}
	}

	private void readNextChunk()
	{
		asysParmHashtable p = new asysParmHashtable();
		p.setValue("listid", m_listId);
		p.setValue("start", Integer.toString(m_totalRead));
		
		// Reads up to 50 records from the current position; for example, with 120 records of which
		// 100 are already requested, count is 20.
		int recsToRead = 50;
		if (m_totalRecs - m_totalRead < 50)
			recsToRead = m_totalRecs - m_totalRead;
		p.setValue("count", Integer.toString(recsToRead));
		
		StringBuffer err = new StringBuffer();
		if (!sendGatewayCmd(asysCmnd.DATA_LISTREAD, p, err))
		{
			// m_reading stays false, so continueProc closes the list once the held segments are
			// done.
			m_inError = true;
		}
		else
		{
			m_reading = true;
			// Advanced on send, so a failed read reply is never retried for the same records.
			m_totalRead += recsToRead;
		}
	}

	private void handleReadRsp(asysTransact t)
	{
		m_reading = false;
		
		if (t.m_rCode == 0)
		{			
			asysParmResult res = (asysParmResult)t.m_data;
			// The chunk number is stored in m_subCmd as a lasting segment id, because positions in
			// m_segments shift as segments are removed; the id travels as segidx, and getSegIndex
			// maps it back.
			res.m_subCmd = m_chunkCount;
			m_chunkCount++;
			m_segments.addElement(res);
			m_segStatus.addElement("1"); // DB_PROCESSING
		}
		else
		{
			m_parent.m_compLog.logMessage(
				2007,
				"Error response received reading from the cache item list for cache %1.  Transaction error :: %2.",
				m_gateway + "/" + m_cache,
				t.m_errMsg);
			m_procErr =
				m_parent.m_compLog.getMessage(
					2007,
					"Error response received reading from the cache item list for cache %1.  Transaction error :: %2.",
					m_gateway + "/" + m_cache,
					t.m_errMsg);
			m_inError = true;
		}
		
		continueProc();
	}
	
	private void sendDbDelete(int idx)
	{
		asysParmResult res = (asysParmResult)m_segments.elementAt(idx);
		
		// Build data for data agent
		asysParmList out = new asysParmList();
		for (int i = 0; i < res.count(); i++) // Loop through records
		{
			asysParmVector inrow = res.get(i);
			asysParmVector outrow = new asysParmVector();
			// Each output row takes columns 2, 3 and 5 of the list record, with the cache id
			// placed between them.
			outrow.add(inrow.get(2));
			outrow.add(inrow.get(3));
			outrow.add(m_cache); // cacheid
			outrow.add(inrow.get(5));
			out.add(outrow);
		}

		StringBuffer err = new StringBuffer();
		asysParmHashtable p = new asysParmHashtable();
		p.setValue("segidx", Integer.toString(res.m_subCmd));
		if (!sendGateway(asysCmnd.NATIVE_BATCH_DELCACHEITEMS, p, out, err))
		{
			m_inError = true;
			m_procErr = err.toString();
			m_segments.removeElementAt(idx); // causes segments to renumber
			m_segStatus.removeElementAt(idx); // causes segments to renumber
			continueProc();
		}
		else
		{
			// Counted when sent, so the total includes records whose delete later fails.
			m_dbDels += res.count();
			m_segStatus.setElementAt("2", idx); // DB_IN_PROGRESS
		}
	}
	
	private void handleDbDelRsp(asysTransact t)
	{
		int idx;

		asysParmHashtable p = (asysParmHashtable)t.m_parm;
		idx = Integer.parseInt(p.getValue("segidx"));
		// Maps the segment id echoed in segidx back to the segment's current position.
		idx = getSegIndex(idx);

		if (t.m_rCode == 0)
		{
			// The next continueProc sends this segment's file delete.
			m_segStatus.setElementAt("3", idx); //FILE_PROCESSING
		}
		else
		{
			m_parent.m_compLog.logMessage(
				2008,
				"Error response received deleting cache records from the database for cache %1.  Transaction error :: %2.",
				m_gateway + "/" + m_cache,
				t.m_errMsg);
			m_procErr =
				m_parent.m_compLog.getMessage(
					2008,
					"Error response received deleting cache records from the database for cache %1.  Transaction error :: %2.",
					m_gateway + "/" + m_cache,
					t.m_errMsg);
			// A segment whose records failed to delete is dropped without a file delete.
			m_segments.removeElementAt(idx); // causes segments to renumber
			m_segStatus.removeElementAt(idx); // causes segments to renumber
			m_inError = true;
		}
		
		continueProc();
	}
	
	private void sendFileDelete(int idx)
	{
		asysParmResult res = (asysParmResult)m_segments.elementAt(idx);
		
		// Build data for file delete request
		asysParmList out = new asysParmList();
		for (int i = 0; i < res.count(); i++) // Loop through records
		{
			asysParmVector inrow = res.get(i);
			asysParmFile pf = new asysParmFile();
			// Column 4 of each list record is used as the archive file key.
			pf.m_key = inrow.get(4);
			out.add(pf);
		}

		StringBuffer err = new StringBuffer();
		asysParmHashtable p = new asysParmHashtable();
		p.setValue("segidx", Integer.toString(res.m_subCmd));
		if (!sendArchive(asysCmnd.DATA_DELETEFILES, p, out, err))
		{
			m_inError = true;
			m_procErr = err.toString();
			m_segments.removeElementAt(idx); // causes segments to renumber
			m_segStatus.removeElementAt(idx); // causes segments to renumber
			continueProc();
		}
		else
		{
			m_segStatus.setElementAt("4", idx); // FILE_IN_PROGRESS
			m_fileDels += res.count();
		}
	}
	
	private void handleFileDelRsp(asysTransact t)
	{
		int idx;

		asysParmHashtable p =
			(asysParmHashtable)t.m_parm;
		idx = Integer.parseInt(p.getValue("segidx"));
		idx = getSegIndex(idx);

		if (t.m_rCode != 0)
		{
			m_parent.m_compLog.logMessage(
				2009,
				"Error response received deleting files from archive %1.  Transaction error :: %2.",
				m_archiveId,
				t.m_errMsg);
			m_procErr =
				m_parent.m_compLog.getMessage(
					2009,
					"Error response received deleting files from archive %1.  Transaction error :: %2.",
					m_archiveId,
					t.m_errMsg);
			m_inError = true;
		}

		// The segment is removed whether or not the file delete succeeded
		m_segments.removeElementAt(idx); // causes segments to renumber
		m_segStatus.removeElementAt(idx); // causes segments to renumber
		continueProc();
	}
	
	private void sendClose()
	{
		asysParmHashtable p = new asysParmHashtable();
		p.setValue("listid", m_listId);
		
		StringBuffer err = new StringBuffer();
		if (!sendGatewayCmd(asysCmnd.DATA_LISTCLOSE, p, err))
			notifyStopped(err.toString());
	}
	
	/**
	 * Stops whether or not the close succeeded; the reported result is any error recorded during
	 * processing.
	 */
	private void handleCloseRsp(asysTransact t)
	{
		notifyStopped(m_procErr);
	}
	
	/**
	 * Wraps the command as a sub-command of DATA_ENGINECMD addressed to the gateway and sends it
	 * to the data agent on m_server. On failure, the message is appended to err for the caller to
	 * pass to notifyStopped.
	 */
	private boolean sendGateway(int cmd, asysParmHashtable p, asysParmBase d, StringBuffer err)
	{
		asysTransact t = m_parent.newTransact(asysCmnd.DATA_ENGINECMD, asysTransact.RSP_REQUESTED);
		p.m_id = m_gateway;
		p.m_subCmd = cmd;
		p.setValue("cacheid", m_cache);
		p.setValue("idx", Integer.toString(m_idx));
		p.setValue("subidx", Integer.toString(m_subIdx));
		
		t.m_parm = p;
		t.m_data = d;
		
		boolean sendOk = m_parent.send(t, "DATA", m_server);

		if (!sendOk)
		{
			m_parent.m_compLog.logMessage(
				2001,
				"Unable to send to data agent on server %1.  Cache cleanup will be stopped on that server.",
				m_server,
				"");
			err.append(
				m_parent.m_compLog.getMessage(
					2001,
					"Unable to send to data agent on server %1.  Cache cleanup will be stopped on that server.",
					m_server,
					""));
			return false;
		}
		else
			return true;
	}
	
	/**
	 * Sends the command itself rather than wrapping it, and sets no gateway id; used for the list
	 * read and close, whose replies handleResponse matches by top-level command.
	 */
	private boolean sendGatewayCmd(int cmd, asysParmHashtable p, StringBuffer err)
	{
		asysTransact t = m_parent.newTransact(cmd, asysTransact.RSP_REQUESTED);
		p.setValue("cacheid", m_cache);
		p.setValue("idx", Integer.toString(m_idx));
		p.setValue("subidx", Integer.toString(m_subIdx));
		
		t.m_parm = p;
		
		boolean sendOk = m_parent.send(t, "DATA", m_server);

		if (!sendOk)
		{
			m_parent.m_compLog.logMessage(
				2001,
				"Unable to send to data agent on server %1.  Cache cleanup will be stopped on that server.",
				m_server,
				"");
			err.append(
				m_parent.m_compLog.getMessage(
					2001,
					"Unable to send to data agent on server %1.  Cache cleanup will be stopped on that server.",
					m_server,
					""));
			return false;
		}
		else
			return true;
	}
	
	/**
	 * Routes to the archive agent found by handleCacheInfo, so it must not be called before that
	 * reply has been handled; unlike the data agent sends, it adds no cacheid.
	 */
	private boolean sendArchive(int cmd, asysParmHashtable p, asysParmBase d, StringBuffer err)
	{
		asysTransact t = m_parent.newTransact(cmd, asysTransact.RSP_REQUESTED);
		p.setValue("idx", Integer.toString(m_idx));
		p.setValue("subidx", Integer.toString(m_subIdx));
		
		t.m_parm = p;
		t.m_data = d;
		
		boolean sendOk = m_parent.send(t, m_archiveId, m_sAddress);
		
		if (!sendOk)
		{
			m_parent.m_compLog.logMessage(
				2004,
				"Unable to send to archive agent %1 on server %2.",
				m_archiveId,
				m_sAddress);
			err.append(
				m_parent.m_compLog.getMessage(
					2004,
					"Unable to send to archive agent %1 on server %2.",
					m_archiveId,
					m_sAddress));
			return false;
		}
		else
			return true;
	}

	/**
	 * Searches the held segments in order for the given id; if none matches, it returns 0, the
	 * first position.
	 */
	private int getSegIndex(int id)
	{
		asysParmResult res;
		int ret = 0;

		for (int i = 0; i < m_segments.size(); i++)
		{
			res = (asysParmResult)m_segments.elementAt(i);
			if (id == res.m_subCmd)
			{
				ret = i;
				break;
			}
		}
		return ret;
	}
	
	private void notifyStopped(String err)
	{
		long cur = asysAgent.getCurrentTimeMillis();
		// Example: 125 seconds elapsed gives "2 minutes, 5 seconds"; up to 60 seconds is given in
		// seconds only.
		long secs = (cur - m_startMs) / 1000;
		
		String duration = "";
		if (secs > 60)
		{
			long mins = secs / 60;
			secs = secs % 60;
			if (mins == 1)
				duration = Long.toString(mins) + " minute, " + Long.toString(secs) + " seconds";
			else
				duration = Long.toString(mins) + " minutes, " + Long.toString(secs) + " seconds";
		}
		else
		{
			if (secs == 1)
				duration = Long.toString(secs) + " second";
			else
				duration = Long.toString(secs) + " seconds";
		}

		// An empty err means the pass ended without error, so no Error entry is logged.
		if (err.length() > 0)
		{
			m_logNames.addElement("Error");
			m_logLines.addElement(err);
		}

		// Statistics are logged only when at least one delete request was sent.
		if (m_dbDels > 0 || m_fileDels > 0)
		{
			m_logNames.addElement("Statistics");
			m_logLines.addElement(
				Integer.toString(m_dbDels) + " db cache deletes, " +
				Integer.toString(m_fileDels) + " file deletes");
		}
		
		// Hands the collected log vectors to the parent along with this processor's index and
		// cache.
		m_parent.processorStopped(m_idx, err, m_start, duration, m_logNames, m_logLines, m_cache);
	}
}
