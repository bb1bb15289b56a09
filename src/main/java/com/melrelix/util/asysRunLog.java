package com.melrelix.util;

import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Log of the runs of an agent's processes (cache cleanup, migration). A master XML list holds
 * one entry per server, gateway and item with its last run; a detail XML list per server,
 * gateway and item holds the lines of its last runs. Both are kept through asysList.
 */
public class asysRunLog {

	public String		m_lastError	= "";

	private String		m_encoding	= "";
	private asysList	m_master	= null;

	public asysRunLog(String encoding) {
		m_encoding = (encoding == null ? "" : encoding);
	}

	/**
	 * Reads the master list of runs; a missing file starts an empty list.
	 */
	public synchronized boolean readRuns(String masterFile) {
		// Cleared first, so after a failed read addRun returns false and getRunSummary adds
		// nothing until a read succeeds.
		m_master = null;
		if (masterFile == null || masterFile.length() == 0) {
			m_lastError = "No run log file";
			return false;
			}
		try {
			m_master = newList(masterFile, "runlog", "run", new String[] {"server", "gateway", "item"});
			// A file that does not exist yet is not parsed. The list starts empty and is written
			// by the first addRun.
			if (m_master.exists()) m_master.parse();
			}
		catch (Exception e) {
			m_lastError = e.getMessage();
			return false;
			}
		return true;
	}

	/**
	 * One row per server, gateway and item: server, gateway, item, last start, last elapsed, runs kept.
	 */
	public synchronized void getRunSummary(asysParmList l) {
		if (m_master == null) return;
		Vector v = sorted(m_master, new String[] {"server", "gateway", "item"}, false);
		for (int i = 0; i < v.size(); i++) {
			Hashtable h = (Hashtable) v.elementAt(i);
			asysParmVector row = new asysParmVector();
			row.setValues((String) h.get("server"), (String) h.get("gateway"), (String) h.get("item"),
						  (String) h.get("start"), (String) h.get("elapsed"), (String) h.get("runs"));
			l.add(row);
			}
	}

	/**
	 * The lines of the kept runs of one server, gateway and item, latest run first:
	 * start, elapsed, name, value.
	 */
	public synchronized void getRunDetail(String srv, String gw, String item, asysParmList l) {
		Hashtable run = getMasterEntry(srv, gw, item);
		// With no master list or no entry for the three names, nothing is added.
		if (run == null) return;
		try {
			asysList detail = readDetail((String) run.get("detailfile"));
			Vector v = sorted(detail, new String[] {"run", "line"}, true);
			for (int i = 0; i < v.size(); i++) {
				Hashtable h = (Hashtable) v.elementAt(i);
				asysParmVector row = new asysParmVector();
				row.setValues((String) h.get("start"), (String) h.get("elapsed"), (String) h.get("name"), (String) h.get("value"));
				l.add(row);
				}
			}
		catch (Exception e) {
			m_lastError = e.getMessage();
			}
	}

	/**
	 * Records a run: its lines go to the detail file (keeping the last maxEntries runs) and the
	 * master entry of the server, gateway and item points at it.
	 */
	public synchronized boolean addRun(String srv, String gw, String item, String detailFile, String start,
									   String elapsed, Vector names, Vector values, int maxEntries) {
		if (m_master == null) {
			m_lastError = "No run log file";
			return false;
			}
		try {
			asysList detail = readDetail(detailFile);

			// number the new run after the highest one kept
			int runNo = 0;
			Enumeration e = detail.getDataElements();
			while (e.hasMoreElements()) {
				// A "run" that is not a number throws, so addRun returns false with the message in
				// m_lastError. When no runs are kept, the new run is 1.
				int n = Integer.parseInt((String) ((Hashtable) e.nextElement()).get("run"));
				if (n > runNo) runNo = n;
				}
			runNo++;

			int n = (names == null ? 0 : names.size());
			// At least one line is written even with no names, with an empty name and value, so a
			// run without lines still counts.
			for (int i = 0; i < n || i == 0; i++) {
				Hashtable h = new Hashtable();
				h.put("id", runNo + "." + i);
				h.put("run", Integer.toString(runNo));
				h.put("line", Integer.toString(i));
				h.put("start", start);
				h.put("elapsed", elapsed);
				h.put("name", (i < n ? String.valueOf(names.elementAt(i)) : ""));
				// When values is shorter than names, the remaining names get an empty value.
				h.put("value", (i < n && i < values.size() ? String.valueOf(values.elementAt(i)) : ""));
				detail.add(h);
				}

			// drop the oldest runs
			if (maxEntries > 0) {
				Vector old = new Vector();
				e = detail.getDataElements();
				while (e.hasMoreElements()) {
					Hashtable h = (Hashtable) e.nextElement();
					// Keeps the last maxEntries run numbers, e.g. runNo 12 and maxEntries 5 drop
					// runs up to 7 and keep 8 to 12. Zero or less keeps all.
					if (Integer.parseInt((String) h.get("run")) <= runNo - maxEntries) old.addElement(h);
					}
				// Removed after the enumeration, so the list is not changed while it is being
				// walked.
				for (int i = 0; i < old.size(); i++) detail.remove((Hashtable) old.elementAt(i));
				}
			// The detail file is written before the master entry, so the master's run count
			// matches what was saved.
			detail.serializeToXML();

			int runs = 0;
			Hashtable seen = new Hashtable();
			e = detail.getDataElements();
			while (e.hasMoreElements()) seen.put(((Hashtable) e.nextElement()).get("run"), "");
			// Counts distinct run numbers, not lines.
			runs = seen.size();

			Hashtable m = new Hashtable();
			m.put("server", srv);
			m.put("gateway", gw);
			m.put("item", item);
			m.put("detailfile", detailFile);
			m.put("start", start);
			m.put("elapsed", elapsed);
			m.put("runs", Integer.toString(runs));
			m_master.add(m);
			m_master.serializeToXML();
			}
		catch (Exception e) {
			m_lastError = e.getMessage();
			return false;
			}
		return true;
	}

	private Hashtable getMasterEntry(String srv, String gw, String item) {
		if (m_master == null) return null;
		Hashtable k = new Hashtable();
		k.put("server", srv);
		k.put("gateway", gw);
		k.put("item", item);
		try {
			return m_master.get(k);
			}
		catch (asysListException e) {
			m_lastError = e.getMessage();
			return null;
			}
	}

	private asysList readDetail(String detailFile) throws asysListException {
		asysList detail = newList(detailFile, "rundetail", "line", new String[] {"id"});
		if (detail.exists()) detail.parse();
		return detail;
	}

	private asysList newList(String file, String name, String type, String[] keys) throws asysListException {
		File f = new File(file);
		String dir = f.getParent();
		// A bare file name is kept in the working folder ".".
		asysList list = (dir == null ? new asysList(f.getName(), ".", m_encoding) : new asysList(f.getName(), dir, m_encoding));
		list.setName(name);
		list.setType(type);
		for (int i = 0; i < keys.length; i++) list.add(keys[i]);
		return list;
	}

	/**
	 * The entries of a list sorted by the given keys; numeric keys sort the first one descending.
	 */
	private static Vector sorted(asysList list, final String[] keys, final boolean numeric) {
		Vector v = new Vector();
		Enumeration e = list.getDataElements();
		while (e.hasMoreElements()) v.addElement(e.nextElement());
		Collections.sort(v, new Comparator() {
			public int compare(Object o1, Object o2) {
				Hashtable h1 = (Hashtable) o1, h2 = (Hashtable) o2;
				for (int i = 0; i < keys.length; i++) {
					String s1 = String.valueOf(h1.get(keys[i])), s2 = String.valueOf(h2.get(keys[i]));
					// Numeric sorting needs every value of these keys to parse as an int.
					// Otherwise the exception ends getRunDetail with m_lastError set.
					int c = (numeric ? Integer.compare(Integer.parseInt(s1), Integer.parseInt(s2)) : s1.compareTo(s2));
					if (numeric && i == 0) c = -c;
					if (c != 0) return c;
					}
				return 0;
				}
			});
		return v;
	}
}
