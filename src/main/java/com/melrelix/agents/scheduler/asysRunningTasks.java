/*
 * Tracks running tasks in an in-memory list keyed by taskid alone. add fills every field, with
 * suspended set to No and message empty; the accessors look an entry up by taskid and change its
 * fields in place. Lookups through entry throw when there is no entry, while isInList answers
 * false instead.
 */
package com.melrelix.agents.scheduler;

import com.melrelix.agents.asysLogIF;
import com.melrelix.base.asysParmList;
import com.melrelix.util.asysList;
import com.melrelix.util.asysListException;
import com.melrelix.util.asysTrace;

import java.util.Hashtable;

/**
 * The scheduler's list of running tasks, one entry per task id, kept in memory only.
 * An entry holds taskid, start (the execution id), agent, command, active, status, stop,
 * suspend, suspended and message.
 */
public class asysRunningTasks
{
    private asysList list = null;
    private asysLogIF log = null;
    private asysTrace trace = null;

    public asysRunningTasks(asysLogIF log, asysTrace trace)
        throws asysListException
    {
        this.log = log;
        this.trace = trace;
        this.list = new asysList();
        this.list.setFileName("runningtasks.xml");
        this.list.setName("runningtasks");
        this.list.setType("task");
        // taskid is the sole key field, so lookups through key need only the id.
        this.list.add("taskid");
    }

    public synchronized void add(String taskid, String execid, String agent, String command,
                                 String active, String status, String stop, String suspend)
        throws asysListException
    {
        Hashtable h = new Hashtable();
        h.put("taskid", taskid);
        h.put("start", execid);
        h.put("agent", value(agent));
        h.put("command", value(command));
        h.put("active", value(active));
        h.put("status", value(status));
        h.put("stop", value(stop));
        h.put("suspend", value(suspend));
        // A new run starts unsuspended and with no message; optional fields pass through value
        // since a Hashtable holds no null values.
        h.put("suspended", "No");
        h.put("message", "");
        this.list.add(h);
    }

    public synchronized Hashtable get(String taskid)
        throws asysListException
    {
        // Returns null when the task is not listed, unlike the accessors below, which throw.
        return this.list.get(key(taskid));
    }

    public synchronized void remove(String taskid)
        throws asysListException
    {
        this.list.remove(key(taskid));
    }

    public synchronized boolean isInList(String taskid)
    {
        try{
            // A null id is answered false before any lookup, and a failing lookup also counts as
            // not listed.
            return taskid != null && this.list.get(key(taskid)) != null;
        }
        catch (asysListException e){
            return false;
        }
    }

    public synchronized asysParmList getParmList()
        throws asysListException
    {
        return this.list.getParmList();
    }

    /*****************
    * The task's run goes on after a suspend.
    *****************/
    public synchronized void cont(String taskid)
        throws asysListException
    {
        // Like the other accessors, this throws through entry when the task has no entry.
        entry(taskid).put("suspended", "No");
    }

    public synchronized void suspend(String taskid)
        throws asysListException
    {
        entry(taskid).put("suspended", "Yes");
    }

    public synchronized boolean isSuspended(String taskid)
        throws asysListException
    {
        // Any value other than Yes, in any case, counts as not suspended.
        return "Yes".equalsIgnoreCase((String)entry(taskid).get("suspended"));
    }

    public synchronized void setMessage(String taskid, String msg)
        throws asysListException
    {
        entry(taskid).put("message", value(msg));
    }

    public synchronized String getMessage(String taskid)
        throws asysListException
    {
        return (String)entry(taskid).get("message");
    }

    /*****************
    * Flips the active flag of a running task (Yes/No).
    *****************/
    public synchronized void toggleActive(String taskid)
        throws asysListException
    {
        Hashtable h = entry(taskid);
        // Any value but Yes (ignoring case), including empty, becomes Yes; Yes becomes No.
        h.put("active", "Yes".equalsIgnoreCase((String)h.get("active")) ? "No" : "Yes");
    }

    private Hashtable entry(String taskid)
        throws asysListException
    {
        // Shared by the accessors: turns a missing entry into an exception naming the task.
        Hashtable h = this.list.get(key(taskid));
        if (h == null){
            throw new asysListException("Task " + taskid + " is not running.");
        }
        return h;
    }

    private static Hashtable key(String taskid)
    {
        // Builds a fresh one-field key map per call; lookups match on taskid only.
        Hashtable k = new Hashtable();
        k.put("taskid", taskid);
        return k;
    }

    private static String value(String s)
    {
        // Null becomes empty since a Hashtable rejects null values.
        return (s == null ? "" : s);
    }
}
