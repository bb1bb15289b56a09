/*
 * Keeps a file-backed list of bundle ranges (batch id, start and end sequence, creation time) and
 * two info entries holding the last batch id and sequence number. load must run first: it creates
 * the XML file or parses it and restores the last position. add, remove and update change the list
 * in memory, and save writes it out. doRecovery reimports every entry through the gateway into
 * reimportBundles and blocks until that queue drains. doRecoveryRetry reimports only entries not
 * already waiting in the bundle queue and adds them as commit error bundles.
 */
package com.melrelix.agents.importagent;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.asysLogIF;
import com.melrelix.agents.importagent.gateway.asysImportGatewayIF;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmList;
import com.melrelix.util.asysList;
import com.melrelix.util.asysListException;
import com.melrelix.util.asysQueue;
import com.melrelix.util.asysTrace;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class asysRecovery
{
	private asysList list = null;

	private asysLogIF log = null;

	private asysTrace trace = null;

	private String name = "Recovery";

	private String type = "bundle";

	private String filename = null;

	private String basedir = null;

	private String encoding = "";

	private asysQueue reimportBundles = null;

	/**
	 * Only used inside the synchronized add, so the formatter's internal state is never shared
	 * between concurrent callers.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy MM dd HH mm ss");

	/**
	 * Mirrors the "batchid" info entry; together with lastSeqNum, "" and -1 mean no position is
	 * recorded, and load and remove reset both fields together.
	 */
	private String lastBatchId = "";

	private long lastSeqNum = -1;

	public asysRecovery(String filename, String basedir, asysLogIF log, asysTrace trace, asysQueue reimportBundles, String encoding)
	{
		this.trace = trace;
		this.log = log;
		this.basedir = basedir;
		this.filename = filename;
		this.reimportBundles = reimportBundles;
		this.encoding = encoding;
		list = new asysList(filename, basedir, this.encoding);
		list.setName(this.name);
		list.setType(this.type);
	}

	/**
	 * Defaults gatewayRecovery to true, so the range also moves the recorded last position
	 * forward.
	 */
	public synchronized void add(String batchid, long startseq, long endseq) throws asysListException
	{
		add(batchid, startseq, endseq, true);
	}

	public synchronized void add(String batchid, long startseq, long endseq, boolean gatewayRecovery) throws asysListException
	{
		Hashtable item = new Hashtable();
		item.put("batchid", batchid);
		item.put("startseq", Long.toString(startseq));
		item.put("endseq", Long.toString(endseq));
		item.put("created", new String(formatter.format(new Date(asysAgent.getCurrentTimeMillis()))));

		// only update last batchid and sequence number for gateway recovery
		if (gatewayRecovery)
			addInfo(batchid, endseq);
		list.add(item);
	}

	/**
	 * The batch ids are compared ignoring case. With last ("B1", 50), adding ("b1", 40) is
	 * skipped, while ("B1", 50), ("B1", 60) or ("B2", 10) overwrites both info entries.
	 */
	public synchronized void addInfo(String batchid, long endseq) throws asysListException
	{
		// skip the update if an older bundle of the same batch is added
		if (this.lastBatchId.equalsIgnoreCase(batchid) && endseq < this.lastSeqNum)
			return;
		this.list.addInfo("batchid", batchid);
		this.list.addInfo("seqnum", Long.toString(endseq));
		this.lastBatchId = batchid;
		this.lastSeqNum  = endseq;
	}
	public String getInfo(String name)
	{
		return list.getInfo(name);
	}

	public synchronized asysParmList getParmList() throws asysListException
	{
		return list.getParmList();
	}

	public synchronized boolean isEmpty()
	{
		return list.isEmpty();
	}

	public synchronized void load() throws asysListException
	{
		// A missing file is created at once with only the two column names, so the next load takes
		// the parse branch.
		if(!list.exists())
		{
			list.add("batchid");
			list.add("startseq");
			list.serializeToXML();

			writeToTrace(name + " XML document does not exist. Creating XML " + list.getPath());
			writeToLog(847, "recovery XML document does not exist. "
				+ "Creating XML %1.", list.getPath(), "");
		}
		else
			{
				list.parse();
				String lastID = getInfo("batchid");
				String lastSeq = getInfo("seqnum");
	
				// Missing or empty info means no last position; otherwise seqnum must parse as a
				// long, or the unchecked NumberFormatException leaves load.
				if(lastID == null || lastSeq == null || lastID.length() <= 0 || lastSeq.length() <= 0)
				{
					this.lastBatchId = "";
					this.lastSeqNum  = -1;
				}
				else
				{
					this.lastBatchId = lastID;
					this.lastSeqNum  = Long.parseLong(lastSeq);
				}
			}
	}

	/* Reimports every bundle of the recovery list that is not yet queued
	 * and adds it to the bundle queue as a commit error bundle.
	 *
	 * @param gateway	a interface to the current import gateway.
	 */
	public synchronized void doRecoveryRetry(asysImportGatewayIF gateway, asysQueueBundle bundles, asysStatistic stats)
	{
		String batchid = "";
		long startseq = 0;
		long endseq = 0;
		if(gateway == null)
		{
			writeToTrace("Fatal error invalid Import Gateway.");
			writeToLog(806, "Fatal error invalid Import Gateway.", "", "");
			return;
		}
		if(bundles == null)
		{
			writeToTrace("Fatal error invalid recovery bundle queue.");
			writeToLog(807, "Fatal error invalid recovery bundle queue.", "", "");
			return;
		}
		// The keys of each entry are matched ignoring case. The three locals live outside the
		// loop, so an entry lacking a key keeps the previous entry's value.
		Enumeration e = this.list.getDataElements();
		while(e.hasMoreElements())
		{
			Hashtable h = (Hashtable)e.nextElement();
			Enumeration ek  = h.keys();
			while(ek.hasMoreElements())
			{
				String key = (String)ek.nextElement();
				String value = (String)h.get(key);
				if(key.equalsIgnoreCase("batchid"))
					batchid = value;
				else if(key.equalsIgnoreCase("startseq"))
					startseq = Long.parseLong(value);
				else if(key.equalsIgnoreCase("endseq"))
					endseq = Long.parseLong(value);
			}
			// The bundle already is QUEUED for retry?
			if (!bundles.exists(batchid, startseq))
			{
				asysParmBundle bundle = gateway.reimport(batchid, startseq, endseq);
				if (stats != null)
				{
					try
					{
						// The reimported bundle's count is taken off its batch statistic before it
						// is queued again. A failed statistic save is ignored.
						stats.decrement(bundle.getBatchID(),  bundle.count());
						stats.save();
					}
					catch (asysListException x)
					{
					}
				}

				// addCommitErrBundle neither waits on the high watermark nor counts the bundle as
				// open, so this loop does not block on throttling.
				bundle.setCommand(1);
				bundle.setStatus(0, "OK");
				try 
				{
					bundles.addCommitErrBundle(bundle);
				}
				catch(InterruptedException ex)
				{
				}
			}
		}
	}

	/* Reimports all bundles of the recovery list, queues them for
	 * reimporting and waits until the reimport queue is empty.
	 *
	 * @param gateway	a interface to the current import gateway.
	 */
	public synchronized void doRecovery(asysImportGatewayIF gateway, asysQueueBundle bundles, asysError errBundles, asysStatistic stats)
	{
		String batchid = "";
		long startseq = 0;
		long endseq = 0;
		if(gateway == null)
		{
			writeToTrace("Fatal error invalid Import Gateway.");
			writeToLog(806, "Fatal error invalid Import Gateway.", "", "");
			return;
		}
		if(bundles == null)
		{
			writeToTrace("Fatal error invalid recovery bundle queue.");
			writeToLog(807, "Fatal error invalid recovery bundle queue.", "", "");
			return;
		}
		
		Enumeration e = this.list.getDataElements();
		while(e.hasMoreElements())
		{
			Hashtable h = (Hashtable)e.nextElement();
			Enumeration ek  = h.keys();
			while(ek.hasMoreElements())
			{
				String key = (String)ek.nextElement();
				String value = (String)h.get(key);
				if(key.equalsIgnoreCase("batchid"))
					batchid = value;
				else if(key.equalsIgnoreCase("startseq"))
					startseq = Long.parseLong(value);
				else if(key.equalsIgnoreCase("endseq"))
					endseq = Long.parseLong(value);
			}

			// Unlike the retry path, every entry is reimported, even when the same range is
			// already queued.
			asysParmBundle bundle = gateway.reimport(batchid, startseq, endseq);
			try 
			{
				bundle.setCommand(7);
				try
				{
					stats.incrementProcessing(batchid);
					stats.save();
				}
				catch(asysListException x)
				{
				}
				// An interrupt here drops only this bundle; the loop goes on with the next entry.
				reimportBundles.add(bundle);
			}
			catch(InterruptedException ex)
			{
			}
		}
		try
		{
			// Blocks while holding this object's monitor, so add, remove, save and update on this
			// instance wait until the reimport queue is empty.
			reimportBundles.waitUntilEmpty();
		}
		catch(InterruptedException ex)
		{
		}
	}

	/**
	 * Only batch id and start sequence form the match key, so the end sequence plays no part in
	 * which entry is removed.
	 */
	public synchronized void remove(String batchid, long startseq, boolean bLeave) throws asysListException
	{
		Hashtable key = new Hashtable();
		key.put("batchid", batchid);
		key.put("startseq", Long.toString(startseq)); 

		list.remove(key);
		// Emptying the list clears the last position unless bLeave is set; with bLeave the info
		// entries and fields stay.
		if(list.isEmpty() && !bLeave)
		{
			list.removeInfo("batchid");
			list.removeInfo("seqnum");
			this.lastBatchId = "";
			this.lastSeqNum  = -1;
		}
	}

	public synchronized void save() throws asysListException
	{
		// Every failure is logged as message 870 and swallowed, so callers go on even when the
		// file was not written.
		try
		{
			list.serializeToXML();
		}
		catch(Exception e)
		{
			writeToLog(870, "Warning unable to save %1 - Error Message (%2).",
				basedir+"/"+filename, e.getMessage());
		}
	}

	public synchronized void update(asysParmBundle bundle, asysError errBundles, asysStatistic statsBatches, boolean bLeave) throws asysListException
	{
int success = 0;
		// Error bundles are recorded and saved in the error list before the recovery entry is
		// removed. A failure in between therefore leaves the range still listed here.
		if(bundle.getError() == 0)
		{
			statsBatches.incrementGood(bundle.getBatchID());
		}
		else
		{
			statsBatches.incrementError(bundle.getBatchID());
			//move to error queue because it is a retry
			errBundles.add(bundle.getBatchID(), bundle.getStartSeq(), bundle.getEndSeq(), bundle.count(), bundle.getDetail());
			errBundles.save();
		}
		statsBatches.save();
		remove(bundle.getBatchID(), bundle.getStartSeq(), bLeave);
		save();
	}

	/*
	 * write a message into the trace.
	 * @param	message		message to be written into the trace
	 *
	 */
	protected void writeToTrace(String message)
	{
		// A null trace or log silently discards the message.
		if(trace != null)
			trace.writeln(name + ": " + message);
	}

	/*
	 * write a message into the log file.
	 * @param	msgID			message id
	 * @param	message			message to be written into the log file
	 * @param	ins1			first insertion text of the message
	 * @param	ins2			second insertion text of the message
	 *
	 */
	protected void writeToLog(int msgID, String message, String ins1, String ins2)
	{
		if(log != null)
			log.logMessage(msgID, message, ins1, ins2);
	}

}
