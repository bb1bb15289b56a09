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
 * Persistent statistics of the imported batches, stored as XML through asysList (one entry per
 * batch: BATCHID, STATUS, RECORDS, BUNDLES, TOTALBUNDLES, PROCESSING, GOOD, ERROR, MOREDATA,
 * DELETED, FINISHED, START, END). When more than currentMax finished batches are in the current
 * list the oldest are moved to an archive file stat<yyyyMMddHHmmss>.xml in the same folder (their
 * bundles in error are told the archive); archives older than ageInDays are deleted. Archives
 * are listed newest first.
 */
public class asysStatistic
{
	private asysList list = null;

	private asysLogIF log = null;

	private asysTrace trace = null;

	private String name = "Statistic";

	private String type = "batch";

	private String filename = null;

	private String basedir = null;

	private String encoding = "";

	private int ageInDays = 0;

	private int currentMax = 100;

	private asysError errors = null;

	private asysImportGatewayIF gateway = null;

	/**
	 * now() is only called from synchronized methods, so this formatter is used by one thread at a
	 * time.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy MM dd HH mm ss");

	public asysStatistic(String filename, String basedir, asysLogIF log, asysTrace trace, int ageInDays, int currentMax,
			asysError errors, asysImportGatewayIF gateway, String encoding)
	{
		this.trace = trace;
		this.log = log;
		this.basedir = basedir;
		this.filename = filename;
		this.ageInDays = ageInDays;
		this.currentMax = currentMax;
		this.errors = errors;
		this.gateway = gateway;
		this.encoding = (encoding == null ? "" : encoding);
		list = newList(filename);
	}

	/**
	 * An archive file stat<name>.xml.
	 */
	public asysStatistic(String filename, String basedir, String encoding)
	{
		this.basedir = basedir;
		this.filename = filename;
		this.encoding = (encoding == null ? "" : encoding);
		list = newList(filename);
	}

	public synchronized void load() throws asysListException
	{
		if(!list.exists())
		{
			// A missing file is created empty instead of parsed.
			list.serializeToXML();
			writeToTrace(name + " XML document does not exist. Creating XML " + list.getPath());
			writeToLog(847, "statistic XML document does not exist. Creating XML %1.", list.getPath(), "");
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

	public synchronized Hashtable get(String batchid) throws asysListException
	{
		return list.get(key(batchid));
	}

	public synchronized boolean isContained(String batchid) throws asysListException
	{
		return list.get(key(batchid)) != null;
	}

	public synchronized void remove(String batchid) throws asysListException
	{
		list.remove(key(batchid));
	}

	/**
	 * Adds a batch entry taken from another statistics list.
	 */
	public synchronized void insert(Hashtable batch) throws asysListException
	{
		list.add(batch);
	}

	/**
	 * A new bundle of count records of the batch is sent.
	 */
	public synchronized void add(String batchid, int count) throws asysListException
	{
		Hashtable h = entry(batchid);
		addTo(h, "RECORDS", count);
		addTo(h, "BUNDLES", 1);
	}

	/**
	 * A bundle of count records is taken back to be sent again.
	 */
	public synchronized void decrement(String batchid, int count) throws asysListException
	{
		Hashtable h = entry(batchid);
		addTo(h, "RECORDS", -count);
		addTo(h, "BUNDLES", -1);
	}

	/**
	 * A bundle of the batch is processed again.
	 */
	public synchronized void incrementProcessing(String batchid) throws asysListException
	{
		Hashtable h = entry(batchid);
		addTo(h, "PROCESSING", 1);
		h.put("STATUS", "Processing");
		h.put("FINISHED", "No");
	}

	public synchronized void incrementGood(String batchid) throws asysListException
	{
		Hashtable h = entry(batchid);
		addTo(h, "GOOD", 1);
		addTo(h, "PROCESSING", -1);
	}

	public synchronized void incrementError(String batchid) throws asysListException
	{
		Hashtable h = entry(batchid);
		addTo(h, "ERROR", 1);
		addTo(h, "PROCESSING", -1);
	}

	/**
	 * A bundle in error is reprocessed or deleted.
	 */
	public synchronized void decrementError(String batchid) throws asysListException
	{
		addTo(entry(batchid), "ERROR", -1);
	}

	/**
	 * The whole batch has been read: nBundles bundles.
	 */
	public synchronized void noMoreData(String batchid, int nBundles) throws asysListException
	{
		Hashtable h = entry(batchid);
		h.put("MOREDATA", "No");
		h.put("TOTALBUNDLES", Integer.toString(nBundles));
	}

	public synchronized boolean isMoreData(String batchid) throws asysListException
	{
		Hashtable h = list.get(key(batchid));
		return (h != null && "Yes".equals(h.get("MOREDATA")));
	}

	/**
	 * No bundle of the batch is in error.
	 */
	public synchronized boolean isOK(String batchid) throws asysListException
	{
		Hashtable h = list.get(key(batchid));
		// An unknown batch counts as OK.
		return (h == null || Integer.parseInt((String)h.get("ERROR")) == 0);
	}

	public synchronized void complete(String batchid) throws asysListException
	{
		Hashtable h = list.get(key(batchid));
		if(h == null)
			return;
		h.put("STATUS", "Complete");
		h.put("END", now());
	}

	public synchronized void deleted(String batchid) throws asysListException
	{
		Hashtable h = list.get(key(batchid));
		if(h != null)
			h.put("DELETED", "Yes");
	}

	/**
	 * The batch is finished (in error when it did not complete); the oldest finished batches
	 * past currentMax go to a new archive.
	 */
	public synchronized void archiveBatch(String batchid) throws asysListException
	{
		Hashtable h = list.get(key(batchid));
		if(h == null)
			return;
		if(!"Complete".equals(h.get("STATUS")))
		{
			h.put("STATUS", "Error");
			h.put("END", now());
		}
		h.put("FINISHED", "Yes");

		Vector done = new Vector();
		Enumeration e = list.getDataElements();
		while(e.hasMoreElements())
		{
			Hashtable b = (Hashtable)e.nextElement();
			if("Yes".equals(b.get("FINISHED")))
				done.add(b);
		}
		// A currentMax of 0 or less turns archiving off.
		if(currentMax <= 0 || done.size() <= currentMax)
			return;
		Hashtable[] all = (Hashtable[])done.toArray(new Hashtable[done.size()]);
		// END uses the fixed-width "yyyy MM dd HH mm ss" format, ordered from year down, so a
		// string compare sorts oldest first. An empty END sorts before all others.
		Arrays.sort(all, new java.util.Comparator() {
			public int compare(Object o1, Object o2) {
				return ((String)((Hashtable)o1).get("END")).compareTo((String)((Hashtable)o2).get("END"));
			}
		});
		String file = "stat" + newArchiveName() + ".xml";
		asysList archive = newList(file);
		// Moves the surplus oldest. For example, 105 finished batches with currentMax 100 archive
		// 5 and keep 100.
		for(int i = 0; i < all.length - currentMax; i++)
		{
			archive.add(all[i]);
			list.remove(all[i]);
			if(errors != null)
				errors.setArchiveBatch((String)all[i].get("BATCHID"), file);
		}
		// The current list is not saved here. Until the caller calls save(), the moved batches are
		// also still in the current file on disk.
		archive.serializeToXML();
		if(errors != null)
			errors.save();
	}

	/**
	 * Brings a batch back from its archive into the current list.
	 */
	public synchronized void move(String batchid) throws asysListException
	{
		String[] a = archives();
		// Archives are searched newest first, and only the first match is moved.
		for(int i = 0; i < a.length; i++)
		{
			String file = "stat" + a[i] + ".xml";
			asysList l = newList(file);
			l.parse();
			Hashtable h = l.get(key(batchid));
			if(h != null)
			{
				// The current list is changed only in memory, while the archive is rewritten at
				// once. If save() is not called afterwards, the batch is in neither file on disk.
				list.add(h);
				l.remove(h);
				// An emptied archive is deleted rather than written empty.
				if(l.isEmpty())
					new File(path(file)).delete();
				else
					l.serializeToXML();
				if(errors != null)
				{
					errors.setArchiveBatch(batchid, "current");
					errors.save();
				}
				return;
			}
		}
	}

	/**
	 * Clears the processing counts left by a stop in the current list and in every archive.
	 */
	public synchronized void resetProcessingInArchives() throws asysListException
	{
		// Each list is written only if one of its entries changed.
		if(resetProcessing(list))
			save();
		String[] a = archives();
		for(int i = 0; i < a.length; i++)
		{
			asysList l = newList("stat" + a[i] + ".xml");
			l.parse();
			if(resetProcessing(l))
				l.serializeToXML();
		}
	}

	/**
	 * Deletes the archives older than ageInDays.
	 */
	public synchronized void cleanup() throws asysListException
	{
		if(ageInDays <= 0)
			return;
		// The L literal keeps the product in long. For example, 30 days is 2,592,000,000 ms, which
		// is past the int maximum.
		long oldest = asysAgent.getCurrentTimeMillis() - ageInDays * 86400000L;
		String[] a = archives();
		for(int i = 0; i < a.length; i++)
		{
			File f = new File(path("stat" + a[i] + ".xml"));
			// Age is taken from the file's modification time, not its name, so an archive
			// rewritten by move counts as new.
			if(f.lastModified() < oldest)
				f.delete();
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
		// The order is newest first, so "after" means the next older archive.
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
		// The order is newest first, so "before" means the next newer archive.
		return (i > 0 ? a[i - 1] : null);
	}

	/**
	 * Every counter update goes through here, so updating an unknown batch creates it with zero
	 * counts, MOREDATA "Yes" and START set to now.
	 */
	private Hashtable entry(String batchid) throws asysListException
	{
		Hashtable h = list.get(key(batchid));
		if(h == null)
		{
			h = new Hashtable();
			h.put("BATCHID", batchid);
			h.put("STATUS", "Processing");
			h.put("RECORDS", "0");
			h.put("BUNDLES", "0");
			h.put("TOTALBUNDLES", "0");
			h.put("PROCESSING", "0");
			h.put("GOOD", "0");
			h.put("ERROR", "0");
			h.put("MOREDATA", "Yes");
			h.put("DELETED", "No");
			h.put("FINISHED", "No");
			h.put("START", now());
			h.put("END", "");
			list.add(h);
		}
		return h;
	}

	/**
	 * Adds to a count, which stays at 0 or more.
	 */
	private static void addTo(Hashtable h, String field, int n)
	{
		int v = Integer.parseInt((String)h.get(field)) + n;
		h.put(field, Integer.toString(v < 0 ? 0 : v));
	}

	private static boolean resetProcessing(asysList l)
	{
		boolean changed = false;
		Enumeration e = l.getDataElements();
		while(e.hasMoreElements())
		{
			Hashtable h = (Hashtable)e.nextElement();
			if(!"0".equals(h.get("PROCESSING")))
			{
				h.put("PROCESSING", "0");
				changed = true;
			}
		}
		return changed;
	}

	private String now()
	{
		return formatter.format(new Date(asysAgent.getCurrentTimeMillis()));
	}

	/**
	 * The archive names (stat<name>.xml in the folder, the current file left out), newest first.
	 */
	private String[] archives()
	{
		File dir = new File(basedir == null ? "." : basedir);
		String[] files = dir.list();
		Vector v = new Vector();
		for(int i = 0; files != null && i < files.length; i++)
		{
			// Requiring more than 8 characters leaves out "stat.xml", whose name would be empty.
			// The substring strips "stat" and ".xml", so "statabc.xml" gives "abc". The current
			// file is left out only when filename equals the bare file name.
			if(files[i].startsWith("stat") && files[i].endsWith(".xml") && !files[i].equals(filename) && files[i].length() > 8)
				v.add(files[i].substring(4, files[i].length() - 4));
		}
		String[] a = (String[])v.toArray(new String[v.size()]);
		// The names start with yyyyMMddHHmmss, so reversing the ascending sort puts the newest
		// first. A "_1" suffix sorts after its base name and so counts as newer.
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
		// A second archive created in the same second gets "_1", then "_2", and so on.
		for(int i = 1; new File(path("stat" + s + ".xml")).exists(); i++)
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
			l.add("BATCHID");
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

	private static Hashtable key(String batchid)
	{
		Hashtable k = new Hashtable();
		k.put("BATCHID", batchid);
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
