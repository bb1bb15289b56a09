package com.melrelix.agents.importagent;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.asysLogIF;
import com.melrelix.agents.importagent.gateway.asysImportGatewayIF;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysList;
import com.melrelix.util.asysListException;
import com.melrelix.util.asysTrace;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Persistent list of the bundles in error, stored as XML through asysList (one entry per
 * bundle: BATCHID, STARTSEQ, ENDSEQ, COUNT, DETAIL, BATCHARCHIVE, CREATED, processing).
 * When the current list holds more than currentMax bundles the oldest are moved to an archive
 * file err<yyyyMMddHHmmss>.xml in the same folder; archives older than ageInDays are deleted.
 * Archives are listed newest first.
 */
public class asysError
{
	private asysList list = null;

	private asysLogIF log = null;

	private asysTrace trace = null;

	private String name = "Error";

	private String type = "bundle";

	private String filename = null;

	private String basedir = null;

	private String encoding = "";

	private int ageInDays = 0;

	private int currentMax = 100;

	/**
	 * Fixed-width numeric fields, so comparing CREATED strings in cleanup() orders entries by
	 * time.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy MM dd HH mm ss");

	/**
	 * Every method that uses the shared formatter is synchronized on this instance.
	 */
	public asysError(String filename, String basedir, asysLogIF log, asysTrace trace, int ageInDays, int currentMax, String encoding)
	{
		this.trace = trace;
		this.log = log;
		this.basedir = basedir;
		this.filename = filename;
		this.ageInDays = ageInDays;
		this.currentMax = currentMax;
		this.encoding = (encoding == null ? "" : encoding);
		list = newList(filename);
	}

	/**
	 * An archive file err<name>.xml.
	 */
	public asysError(String filename, String basedir, String encoding, asysLogIF log)
	{
		this.log = log;
		this.basedir = basedir;
		this.filename = filename;
		this.encoding = (encoding == null ? "" : encoding);
		list = newList(filename);
	}

	public synchronized void load() throws asysListException
	{
		// A missing file is created empty instead of parsed, so a first start does not fail.
		if(!list.exists())
		{
			list.serializeToXML();
			writeToTrace(name + " XML document does not exist. Creating XML " + list.getPath());
			writeToLog(847, "error XML document does not exist. Creating XML %1.", list.getPath(), "");
		}
		else
			list.parse();
	}

	public synchronized void loadArchive() throws asysListException
	{
		list.parse();
	}

	public synchronized void save() throws asysListException
	{
		list.serializeToXML();
	}

	public synchronized boolean isEmpty()
	{
		return list.isEmpty();
	}

	public synchronized asysParmList getParmList() throws asysListException
	{
		return list.getParmList();
	}

	public synchronized void add(String batchid, long startseq, long endseq, int count, String detail) throws asysListException
	{
		Hashtable item = new Hashtable();
		item.put("BATCHID", batchid);
		item.put("STARTSEQ", Long.toString(startseq));
		item.put("ENDSEQ", Long.toString(endseq));
		item.put("COUNT", Integer.toString(count));
		item.put("DETAIL", (detail == null ? "" : detail));
		item.put("BATCHARCHIVE", "current");
		item.put("CREATED", formatter.format(new Date(asysAgent.getCurrentTimeMillis())));
		item.put("processing", "No");
		list.add(item);
	}

	public synchronized Hashtable get(String batchid, long startseq) throws asysListException
	{
		return list.get(key(batchid, startseq));
	}

	public synchronized boolean isContained(String batchid, long startseq) throws asysListException
	{
		return list.get(key(batchid, startseq)) != null;
	}

	public synchronized void remove(String batchid, long startseq) throws asysListException
	{
		list.remove(key(batchid, startseq));
	}

	/**
	 * Sets the statistics archive of every bundle of a batch.
	 */
	public synchronized void setArchiveBatch(String batchid, String archive)
	{
		Enumeration e = list.getDataElements();
		while(e.hasMoreElements())
		{
			Hashtable h = (Hashtable)e.nextElement();
			if(batchid.equals(h.get("BATCHID")))
				h.put("BATCHARCHIVE", archive);
		}
	}

	/**
	 * Moves every bundle of a batch to another error list.
	 */
	public synchronized void move(String batchid, asysError dest) throws asysListException
	{
		// Collected into a separate Vector first, so the list is not changed while it is
		// enumerated. Neither list is saved here.
		Vector v = entries(batchid);
		for(int i = 0; i < v.size(); i++)
		{
			Hashtable h = (Hashtable)v.get(i);
			dest.list.add(h);
			list.remove(h);
		}
	}

	/**
	 * Drops a bundle in error for good. When its batch then has no bundle left in error or in
	 * the queue, the batch is complete: it is post processed and deleted from the gateway as
	 * asked.
	 */
	public synchronized void deleteBundle(String batchid, long startseq, asysStatistic stats, asysImportGatewayIF gateway,
			asysQueueBundle bundles, boolean delete, boolean post) throws asysListException
	{
		// An unknown bundle throws before anything is removed or saved.
		if(list.get(key(batchid, startseq)) == null)
			throw new asysListException("Bundle " + batchid + ":" + startseq + " is not in the error list.");
		remove(batchid, startseq);
		// Saved before the statistics are touched, so the removal persists even if the statistics
		// calls fail.
		save();

		if(stats == null || !stats.isContained(batchid))
			return;
		stats.decrementError(batchid);
		// The batch completes only when no bundle of it remains in this list, its statistics are
		// OK, its end marker was seen, and the queue holds no open bundle of it. A null queue
		// counts as none open.
		if(entries(batchid).isEmpty() && stats.isOK(batchid) && !stats.isMoreData(batchid)
				&& (bundles == null || !bundles.isOpenBatch(batchid)))
		{
			stats.complete(batchid);
			// A failed post process is only logged. The delete below still runs.
			if(post && gateway != null && !gateway.postBatchProcess(batchid, 0))
				writeToLog(817, "Error - post process from import gateway (%1) did not finish successfully - %2.", gateway.getName(), batchid);
			if(delete && gateway != null)
			{
				if(gateway.deleteBatch(batchid))
					stats.deleted(batchid);
				else
					writeToLog(818, "Error - delete batch from import gateway (%1) did not finish successfully - %2.", gateway.getName(), batchid);
			}
		}
		// Reached whenever the batch is known, complete or not, because decrementError changed it.
		stats.save();
	}

	/**
	 * Clears the processing flag left by a stop in the current list and in every archive.
	 */
	public synchronized void resetProcessingInArchives() throws asysListException
	{
		// Each file is rewritten only when a flag actually changed.
		if(resetProcessing(list))
			save();
		String[] a = archives();
		for(int i = 0; i < a.length; i++)
		{
			asysList l = newList("err" + a[i] + ".xml");
			l.parse();
			if(resetProcessing(l))
				l.serializeToXML();
		}
	}

	/**
	 * Moves the oldest bundles past currentMax to a new archive and deletes the archives older
	 * than ageInDays.
	 */
	public synchronized void cleanup() throws asysListException
	{
		// currentMax <= 0 disables the size limit. With currentMax 100 and 130 entries, the 30
		// oldest move to one new archive.
		if(currentMax > 0 && list.count() > currentMax)
		{
			Vector v = new Vector();
			Enumeration e = list.getDataElements();
			while(e.hasMoreElements())
				v.add(e.nextElement());
			Hashtable[] all = (Hashtable[])v.toArray(new Hashtable[v.size()]);
			Arrays.sort(all, new java.util.Comparator() {
				public int compare(Object o1, Object o2) {
					return ((String)((Hashtable)o1).get("CREATED")).compareTo((String)((Hashtable)o2).get("CREATED"));
				}
			});
			// Named after the current time, not after the entries' CREATED values.
			asysList archive = newList("err" + newArchiveName() + ".xml");
			for(int i = 0; i < all.length - currentMax; i++)
			{
				archive.add(all[i]);
				list.remove(all[i]);
			}
			archive.serializeToXML();
			save();
		}
		if(ageInDays > 0)
		{
			// Long arithmetic: 7 days gives 604,800,000 ms. Age is taken from the file's
			// modification time, not from CREATED.
			long oldest = asysAgent.getCurrentTimeMillis() - ageInDays * 86400000L;
			String[] a = archives();
			for(int i = 0; i < a.length; i++)
			{
				File f = new File(path("err" + a[i] + ".xml"));
				if(f.lastModified() < oldest)
					f.delete();
			}
		}
	}

	/**
	 * The newest archive name, or null.
	 */
	public synchronized String getFirstArchive()
	{
		String[] a = archives();
		return (a.length > 0 ? a[0] : null);
	}

	/**
	 * [0] the archive after the given one ("" when none), [1] the given archive ("" when it
	 * does not exist).
	 */
	public synchronized asysParmVector getNextArchive(String archive)
	{
		asysParmVector row = new asysParmVector();
		String[] a = archives();
		int i = Arrays.asList(a).indexOf(archive);
		if(i < 0)
			row.setValues("", "");
		else
			row.setValues((i + 1 < a.length ? a[i + 1] : ""), a[i]);
		return row;
	}

	/**
	 * The archive before the given one, or null when it is the first.
	 */
	public synchronized String getPrevArchive(String archive)
	{
		String[] a = archives();
		int i = Arrays.asList(a).indexOf(archive);
		// Returns null both for the first archive and for an unknown name.
		return (i > 0 ? a[i - 1] : null);
	}

	/**
	 * The archive name when it exists ("current" for the current list), else null.
	 */
	public synchronized String archiveExists(String archive)
	{
		if(archive == null)
			return null;
		if(archive.equalsIgnoreCase("current"))
			return archive;
		return (new File(path("err" + archive + ".xml")).exists() ? archive : null);
	}

	private Vector entries(String batchid)
	{
		Vector v = new Vector();
		Enumeration e = list.getDataElements();
		while(e.hasMoreElements())
		{
			Hashtable h = (Hashtable)e.nextElement();
			if(batchid.equals(h.get("BATCHID")))
				v.add(h);
		}
		return v;
	}

	private static boolean resetProcessing(asysList l)
	{
		boolean changed = false;
		Enumeration e = l.getDataElements();
		while(e.hasMoreElements())
		{
			Hashtable h = (Hashtable)e.nextElement();
			if("Yes".equalsIgnoreCase((String)h.get("processing")))
			{
				h.put("processing", "No");
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * The archive names (err<name>.xml in the folder, the current file left out), newest first.
	 */
	private String[] archives()
	{
		File dir = new File(basedir == null ? "." : basedir);
		String[] files = dir.list();
		Vector v = new Vector();
		for(int i = 0; files != null && i < files.length; i++)
		{
			// Length > 7 skips "err.xml", which would give an empty name. The current file is
			// skipped only when filename equals the bare entry name.
			if(files[i].startsWith("err") && files[i].endsWith(".xml") && !files[i].equals(filename) && files[i].length() > 7)
				v.add(files[i].substring(3, files[i].length() - 4));
		}
		String[] a = (String[])v.toArray(new String[v.size()]);
		// Ascending sort, then reversed in place: timestamp names put the newest first, and a "_n"
		// suffixed name sorts ahead of its unsuffixed twin.
		Arrays.sort(a);
		for(int i = 0; i < a.length / 2; i++)
		{
			String s = a[i];
			a[i] = a[a.length - 1 - i];
			a[a.length - 1 - i] = s;
		}
		return a;
	}

	private String newArchiveName()
	{
		String n = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(asysAgent.getCurrentTimeMillis()));
		String s = n;
		// Several archives created in the same second get the suffixes _1, _2 and so on.
		for(int i = 1; new File(path("err" + s + ".xml")).exists(); i++)
			s = n + "_" + i;
		return s;
	}

	private asysList newList(String file)
	{
		asysList l = new asysList(file, basedir, encoding);
		l.setName(name);
		l.setType(type);
		try
		{
			// BATCHID and STARTSEQ form the entry key that key() builds for lookups.
			l.add("BATCHID");
			l.add("STARTSEQ");
		}
		catch(asysListException e)
		{
		}
		return l;
	}

	private String path(String file)
	{
		return (basedir == null ? file : basedir + "/" + file);
	}

	private static Hashtable key(String batchid, long startseq)
	{
		Hashtable k = new Hashtable();
		k.put("BATCHID", batchid);
		// Stored with Long.toString, the same form that add() writes, so lookups match.
		k.put("STARTSEQ", Long.toString(startseq));
		return k;
	}

	protected void writeToTrace(String message)
	{
		if(trace != null)
			trace.writeln(name + ": " + message);
	}

	protected void writeToLog(int msgID, String message, String ins1, String ins2)
	{
		if(log != null)
			log.logMessage(msgID, message, ins1, ins2);
	}
}
