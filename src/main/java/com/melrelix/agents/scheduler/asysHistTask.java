package com.melrelix.agents.scheduler;

import com.melrelix.agents.asysLogIF;
import com.melrelix.base.asysParmList;
import com.melrelix.util.asysList;
import com.melrelix.util.asysListException;
import com.melrelix.util.asysTrace;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The history of one task's runs, stored as the XML file <taskid>.xml in its folder. One entry
 * per run, keyed by start (the execution id, yyyyMMddHHmmssSSS), with end, status, type, agent,
 * commanddesc and executable; at most max runs are kept (0 keeps all).
 */
public class asysHistTask
{
    private asysList list = null;
    private asysLogIF log = null;
    private asysTrace trace = null;
    private int max = 0;
    private String taskid = null;

    public asysHistTask(String taskid, String basedir, int max, asysLogIF log, asysTrace trace, String encoding)
    {
        this.taskid = taskid;
        this.max = max;
        this.log = log;
        this.trace = trace;
        // A null encoding is passed on as an empty string.
        this.list = new asysList(taskid + ".xml", basedir, (encoding == null ? "" : encoding));
        this.list.setName(taskid);
        this.list.setType("run");
    }

    public synchronized void load()
        throws asysListException
    {
        // Runs are looked up by start in update. The file is parsed only if it already exists, so
        // a task with no file starts with an empty history.
        this.list.add("start");
        if (this.list.exists()){
            this.list.parse();
        }
    }

    public synchronized void save()
        throws asysListException
    {
        this.list.serializeToXML();
    }

    /*****************
    * A run starts; the oldest runs past max are dropped.
    *****************/
    public synchronized void add(String execid, String status, String type,
                                 String agent, String commanddesc, String executable)
        throws asysListException
    {
        // Hashtable throws on null values, so taskid and execid must not be null; the other fields
        // go through value and become empty strings.
        Hashtable h = new Hashtable();
        h.put("taskid", taskid);
        h.put("start", execid);
        // Until update records the real end, a run's end equals its start.
        h.put("end", execid);
        h.put("status", value(status));
        h.put("type", value(type));
        h.put("agent", value(agent));
        h.put("commanddesc", value(commanddesc));
        h.put("executable", value(executable));
        this.list.add(h);

        // start is a fixed-width yyyyMMddHHmmssSSS string, so the smallest string is the earliest
        // run. With max 3, adding a fourth run drops the one with the smallest start. A max of 0
        // or less keeps every run.
        while (max > 0 && this.list.count() > max){
            Hashtable oldest = null;
            Enumeration e = this.list.getDataElements();
            while (e.hasMoreElements()){
                Hashtable r = (Hashtable)e.nextElement();
                if (oldest == null || ((String)r.get("start")).compareTo((String)oldest.get("start")) < 0){
                    oldest = r;
                }
            }
            this.list.remove(oldest);
        }
    }

    /*****************
    * A run ends with its end time and description.
    *****************/
    public synchronized void update(String execid, String end, String desc)
        throws asysListException
    {
        Hashtable k = new Hashtable();
        k.put("start", execid);
        // Only a run added earlier, or parsed from the file, with this same start is found; any
        // other execid throws.
        Hashtable h = this.list.get(k);
        if (h == null){
            throw new asysListException("No run " + execid + " of task " + taskid + " in its history.");
        }
        h.put("end", value(end));
        // The description replaces the status given when the run started.
        h.put("status", value(desc));
    }

    public synchronized asysParmList getParmList()
        throws asysListException
    {
        return this.list.getParmList();
    }

    private static String value(String s)
    {
        return (s == null ? "" : s);
    }
}
