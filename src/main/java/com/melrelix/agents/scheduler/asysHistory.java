/*
 * Keeps a log of task runs in one XML-backed list whose entries are keyed by taskid plus start.
 * load must run first: it declares those two key fields, then parses the file or, when it is
 * absent, writes an empty one. add and update change only memory until save is called, while
 * cleanup drops old runs and saves by itself. Every public method is synchronized on the instance.
 */
package com.melrelix.agents.scheduler;

import com.melrelix.agents.asysLogIF;
import com.melrelix.base.asysParmList;
import com.melrelix.util.asysList;
import com.melrelix.util.asysListException;
import com.melrelix.util.asysTrace;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The history of all task runs, stored as an XML file. One entry per run, keyed by taskid and
 * start (the execution id, yyyyMMddHHmmssSSS), with end, status, type, agent, commanddesc and
 * executable. Runs older than ageInDays are dropped by cleanup.
 */
public class asysHistory
{
    private asysList list = null;
    private asysLogIF log = null;
    private asysTrace trace = null;
    private int ageInDays = 0;
    private String name = "history";

    public asysHistory(String filename, String basedir, int ageInDays, asysLogIF log, asysTrace trace, String encoding)
    {
        this.log = log;
        this.trace = trace;
        this.ageInDays = ageInDays;
        this.list = new asysList(filename, basedir, (encoding == null ? "" : encoding));
        this.list.setName(this.name);
        this.list.setType("run");
    }

    public synchronized void load()
        throws asysListException
    {
        // Declares taskid and start as the key fields before parsing, so update's lookup by those
        // two values can find a run.
        this.list.add("taskid");
        this.list.add("start");
        if (!this.list.exists()){
            // A missing file is written out at once from the empty list, and load returns without
            // parsing.
            this.list.serializeToXML();
            writeToTrace(name + " XML document does not exist. Creating XML " + this.list.getPath() + ".");
            return;
        }
        this.list.parse();
    }

    public synchronized void save()
        throws asysListException
    {
        this.list.serializeToXML();
    }

    /*****************
    * Drops the runs started more than ageInDays ago (0 keeps all).
    *****************/
    public synchronized void cleanup()
        throws asysListException
    {
        if (ageInDays <= 0){
            return;
        }
        // Start values are fixed-width yyyyMMddHHmmssSSS strings, so comparing them as text orders
        // them by time, and the cutoff uses the same format. The L keeps the product a long: in
        // int arithmetic, 25 days times 86,400,000 ms is 2,160,000,000, past the int maximum of
        // 2,147,483,647.
        String oldest = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(
            new Date(System.currentTimeMillis() - ageInDays * 86400000L));
        // Old runs are collected first and removed after the walk, so the list is not changed
        // while its enumeration is still in use.
        Vector old = new Vector();
        Enumeration e = this.list.getDataElements();
        while (e.hasMoreElements()){
            Hashtable h = (Hashtable)e.nextElement();
            if (((String)h.get("start")).compareTo(oldest) < 0){
                old.add(h);
            }
        }
        for (int i = 0; i < old.size(); i++){
            this.list.remove((Hashtable)old.get(i));
        }
        // The file is rewritten only when something was dropped.
        if (!old.isEmpty()){
            save();
        }
    }

    /*****************
    * A run starts; until it ends its end is its start.
    *****************/
    public synchronized void add(String taskid, String execid, String status, String type,
                                 String agent, String commanddesc, String executable)
        throws asysListException
    {
        Hashtable h = new Hashtable();
        h.put("taskid", taskid);
        h.put("start", execid);
        h.put("end", execid);
        // Optional fields pass through value because a Hashtable rejects null values; taskid and
        // execid are stored as given and so must not be null.
        h.put("status", value(status));
        h.put("type", value(type));
        h.put("agent", value(agent));
        h.put("commanddesc", value(commanddesc));
        h.put("executable", value(executable));
        this.list.add(h);
    }

    /*****************
    * A run ends with its end time and description.
    *****************/
    public synchronized void update(String taskid, String execid, String end, String desc)
        throws asysListException
    {
        Hashtable k = new Hashtable();
        k.put("taskid", taskid);
        k.put("start", execid);
        // The lookup must match both taskid and start; the same execid under another task is not
        // found.
        Hashtable h = this.list.get(k);
        if (h == null){
            throw new asysListException("No run " + execid + " of task " + taskid + " in history.");
        }
        // desc replaces the status given at add.
        h.put("end", value(end));
        h.put("status", value(desc));
    }

    public synchronized asysParmList getParmList()
        throws asysListException
    {
        return this.list.getParmList();
    }

    protected void writeToTrace(String message)
    {
        if (this.trace != null){
            // Without a trace the message is dropped.
            this.trace.writeln(this.name + ": " + message);
        }
    }

    private static String value(String s)
    {
        return (s == null ? "" : s);
    }
}
