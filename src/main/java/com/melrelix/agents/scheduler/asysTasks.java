/*
 * Keeps the scheduler's task definitions in an asysTaskList stored as an XML file, and converts
 * between the tag-based asysParmList records that callers pass in and read back and the per-task
 * Hashtables held in the list. load parses the file, or creates it, then afterLoad attaches a
 * parsed asysTimeSched under "next" to each task and rebuilds chainedTasks; add, update and remove
 * change the list and write it back through save. get(GregorianCalendar, boolean) picks the tasks
 * that are due, and findTriggeringTask picks the type 60 tasks that wait on a given task id and
 * code. The public methods other than the constructor are synchronized on the instance, which
 * guards the list, chainedTasks and the stored "next" objects, and runningList is checked to hide
 * or flag tasks that are executing.
 */
package com.melrelix.agents.scheduler;

import com.melrelix.agents.asysLogIF;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.util.asysListException;
import com.melrelix.util.asysTrace;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

public class asysTasks
{
    /**
     * Holds the ids of tasks whose schedule type is 60. It is rebuilt in afterLoad, add appends
     * and remove takes the id out.
     */
    private Vector chainedTasks = new Vector();
    /**
     * Each entry is a Hashtable keyed by "taskid" that holds the task's string fields plus "next"
     * (asysTimeSched), "parmlist" (Hashtable), "blockedlist" (LinkedList of start/end Hashtables)
     * and "executed".
     */
    private asysTaskList list = null;
    private asysLogIF log = null;  // The log manager.
    private asysTrace trace = null;      // The trace manager.

    /**
     * Passed to the list as its name and also used as the prefix of every trace line.
     */
    private String name = "tasks";
    private String type = "task";
    private String filename = null;
    private String basedir = null;
    private String encoding = "";
    /**
     * Shared with the code that runs tasks; a task found here counts as blocked when due times are
     * checked, is reported with EXEC set to Yes, and is left out of the summary views.
     */
    private asysRunningTasks runningList = null;

    public asysTasks(
        String filename,
        String basedir,
        asysLogIF log,
        asysTrace trace,
        asysRunningTasks runningList,
        String encoding)
    {
        super();

        // Record the logging and trace managers.
        this.trace = trace;
        this.log = log;
        this.basedir = basedir;
        this.filename = filename;
        this.runningList = runningList;
        this.encoding = encoding;

        // Instantiate an instance of the tasks XML document.
        this.list = new asysTaskList(filename, basedir, this.encoding);

        // Set the name of the list, used in the trace/logging messages.
        this.list.setName(this.name);
        // Nothing is read from the file here; the list stays empty until load parses it.
        this.list.setType(this.type);
    }

    /*****************
    * Add a task.
    *****************/
    public synchronized void add(asysParmList task)
        throws asysListException, asysTimeSchedException
    {
        // Only the first TASK record in the input is used; later TASK records are ignored, while
        // every PARM and BLOCKED record is collected.
        boolean notask = true;
        Hashtable taskdata = new Hashtable();
        Hashtable parms = new Hashtable();
        LinkedList periods = new LinkedList();

        for (int i=0; i<task.count(); i++){
            asysParmHashtable h = (asysParmHashtable)task.get(i);
            String tag = h.getValue("TAG");

            if (tag.equalsIgnoreCase("task") && notask){
                String taskid = h.getValue("TASKID");
                String description = h.getValue("DESCRIPTION");
                String active = h.getValue("ACTIVE");
                String schedulingStr = h.getValue("SCHEDULINGSTR");
                String type = h.getValue("TYPE");
                String stop = h.getValue("STOP");
                String status = h.getValue("STATUS");
                String suspend = h.getValue("SUSPEND");

                // Types other than xvarm and executable keep only the common fields set below.
                if (type.equalsIgnoreCase("xvarm")){
                    String server = h.getValue("SERVER");
                    String agent = h.getValue("AGENT");
                    String commandid = h.getValue("COMMANDID");
                    String commanddesc = h.getValue("COMMANDDESC");

                    taskdata.put("server", server);
                    taskdata.put("agent", agent);
                    taskdata.put("commandid", commandid);
                    taskdata.put("commanddesc", commanddesc);
                }
                else if (type.equalsIgnoreCase("executable")){
                    String executable = h.getValue("EXECUTABLE");
                    String pathdir = h.getValue("PATHDIR");
                    String workdir = h.getValue("WORKDIR");
                    String arguments = h.getValue("ARGUMENTS");

                    taskdata.put("executable", executable);
                    taskdata.put("path", pathdir);
                    taskdata.put("workdir", workdir);
                    taskdata.put("arguments", arguments);
                }

                taskdata.put("taskid", taskid);
                taskdata.put("description", description);
                taskdata.put("active", active);
                taskdata.put("schedule", schedulingStr);
                taskdata.put("type", type);
                taskdata.put("stop", stop);
                taskdata.put("status", status);
                taskdata.put("suspend", suspend);

                // Create a new timer task object that will keep track of
                // the scheduling.
                asysTimeSched next = new asysTimeSched(schedulingStr);
                // The asysTimeSched constructor just above throws asysTimeSchedException on a bad
                // schedule string, and that happens before anything reaches chainedTasks or the
                // list, so a rejected add leaves the stored tasks unchanged.
                taskdata.put("next", next);

                // Type 60 schedules carry a triggering task id and code; their ids are recorded so
                // findTriggeringTask can scan only these tasks.
                if (next.getType() == 60){
                    this.chainedTasks.add(taskid);
                }

                // Set the execute flag to no.
                taskdata.put("executed", "No");
                // The executed flag set just above starts at No; get(GregorianCalendar, boolean)
                // leaves out a type 10 task once that flag reads Yes.
                notask = false;
            }
            else if (tag.equalsIgnoreCase("parm")){
                String name = h.getValue("NAME");
                String value = h.getValue("VALUE");
                // A repeated parameter name overwrites the earlier value, so only the last one is
                // kept.
                parms.put(name, value);
            }
            else if (tag.equalsIgnoreCase("blocked")){
                Hashtable period = new Hashtable();
                String start = h.getValue("START");
                String end = h.getValue("END");

                period.put("start", start);
                period.put("end", end);
                // Periods keep their input order; their START and END strings are only parsed
                // later, with the pattern "yyyy-MM-dd 'at' HH:mm:ss", when due tasks are selected.
                periods.add(period);
            }
        }

        // Both collections are stored even when empty, so readers always find the keys present.
        taskdata.put("parmlist", parms);
        taskdata.put("blockedlist", periods);
        // The whole list is then written to the XML file, so each add costs a full rewrite.
        this.list.add(taskdata);
        save();
    }

    /****************************************************
    * Finds and returns a list of triggered tasks.
    ****************************************************/
    public synchronized Vector findTriggeringTask(String taskid, int code)
    {
        // Lookups go through get(String); a task whose lookup throws is logged with message 4040
        // and skipped, and the scan goes on.
        Hashtable h = null;
        Vector v = new Vector();

        // Iterate all the chained tasks...
        for (int i=0; i<this.chainedTasks.size(); i++){
            String id = (String)this.chainedTasks.get(i);

            // Retrieve the chained task from the tasks list..
            try{
                h = get(id);
            }
            catch (asysListException e){
                writeToLog(4040, "Error - tasks XML document unable to get triggering task (%1) for task id (%2).", id, taskid + " : " + String.valueOf(code));
                continue;
            }

            // Parse the scheduling information..
            asysTimeSched next = (asysTimeSched)h.get("next");
            String trigId = next.getTriggeringTaskID();
            int trigCode = next.getTriggeringCode();

            if (trigId.equalsIgnoreCase(taskid)){
                // The id match ignores case, and a trigger code of -1 accepts any code; for
                // example, trigId "A" with trigCode -1 matches taskid "a" with code 3, while
                // trigCode 0 does not match code 3.
                if (trigCode == code || trigCode == -1){
                    // This task is triggered.
                    v.add(h);
                }
            }
        }

        // The Vector holds the task Hashtables as returned by the list, not converted records.
        return v;
    }

    /*****************
    * Get a task by task id.
    *****************/
    public synchronized asysParmList get(asysParmHashtable taskid)
        throws asysListException
    {
        // Stays null when no task has the given TASKID.
        asysParmList retTask = null;
        Hashtable taskdata = null;
        Hashtable key = new Hashtable();

        key.put("taskid", taskid.getValue("TASKID"));
        taskdata = this.list.get(key);

        // The result mirrors the input format of add: one TASK record, then PARM records, then
        // BLOCKED records, so it can be edited and passed back to update.
        if (taskdata != null){
            retTask = new asysParmList();

            asysParmHashtable task = new asysParmHashtable();
            task.setValue("TAG", "TASK");

            String type = (String)taskdata.get("type");
            String id = (String)taskdata.get("taskid");
            task.setValue("TASKID", id);
            task.setValue("DESCRIPTION", (String)taskdata.get("description"));
            task.setValue("ACTIVE", (String)taskdata.get("active"));
            task.setValue("SCHEDULINGSTR", (String)taskdata.get("schedule"));
            task.setValue("TYPE", type);
            task.setValue("STOP", (String)taskdata.get("stop"));
            task.setValue("STATUS", (String)taskdata.get("status"));
            task.setValue("SUSPEND", (String)taskdata.get("suspend"));

            asysTimeSched next = (asysTimeSched)taskdata.get("next");

            // NEXT is present only when the schedule parsed at load or add time.
            if (next != null){
                task.setValue("NEXT", next.toString());
            }

            // EXEC reflects the running list at the moment of this call.
            if (this.runningList.isInList(id)){
                task.setValue("EXEC", "Yes");
            }
            else {
                task.setValue("EXEC", "No");
            }

            if (type.equalsIgnoreCase("xvarm")){
                task.setValue("SERVER", (String)taskdata.get("server"));
                task.setValue("AGENT", (String)taskdata.get("agent"));
                task.setValue("COMMANDID", (String)taskdata.get("commandid"));
                task.setValue("COMMANDDESC", (String)taskdata.get("commanddesc"));
            }
            else if (type.equalsIgnoreCase("executable")){
                task.setValue("EXECUTABLE", (String)taskdata.get("executable"));
                task.setValue("PATHDIR", (String)taskdata.get("path"));
                task.setValue("WORKDIR", (String)taskdata.get("workdir"));
                task.setValue("ARGUMENTS", (String)taskdata.get("arguments"));
            }

            retTask.add(task);
            Hashtable parms = (Hashtable)taskdata.get("parmlist");

            // Parameters are returned only for xvarm tasks, even if other types have some stored.
            if (parms != null && !parms.isEmpty() && type.equalsIgnoreCase("xvarm")){

                // Hashtable key order is unspecified, so PARM records may come back in a different
                // order than they were added.
                Enumeration e = parms.keys();
                while (e.hasMoreElements()){
                    asysParmHashtable parm = new asysParmHashtable();
                    parm.setValue("TAG", "PARM");
                    String name = (String)e.nextElement();
                    String value = (String)parms.get(name);
                    parm.setValue("NAME", name);
                    parm.setValue("VALUE", value);
                    retTask.add(parm);
                }
            }

            // Retrieve the schedule blocks.
            LinkedList periods = (LinkedList)taskdata.get("blockedlist");

            // BLOCKED records keep the order in which the periods were stored.
            if (periods != null && !periods.isEmpty()){
                ListIterator i = periods.listIterator();

                while (i.hasNext()){
                    asysParmHashtable period = new asysParmHashtable();
                    period.setValue("TAG", "BLOCKED");
                    Hashtable perioddata = (Hashtable)i.next();
                    period.setValue("START", (String)perioddata.get("start"));
                    period.setValue("END", (String)perioddata.get("end"));
                    retTask.add(period);
                }
            }
        }

        return retTask;
    }

    /**********************
    * Retrieve the entire list of tasks in the task list.
    **********************/
    public synchronized asysParmList get()
        throws asysListException
    {
        asysParmList tasks = new asysParmList();

        Enumeration e = this.list.getDataElements();
        while (e.hasMoreElements()){
            asysParmHashtable task = new asysParmHashtable();
            Hashtable h = (Hashtable)e.nextElement();
            String taskid = (String)h.get("taskid");
            // Only the id is returned, and under the lower-case key "taskid", unlike the
            // upper-case keys the other record methods use.
            task.setValue("taskid", taskid);
            tasks.add(task);
        }

        return tasks;
    }

    /*****************
    * Get all the task search by the current time.
    *****************/
    public synchronized Vector get(GregorianCalendar now)
    {
        // Passing true means tasks whose active flag is not Yes are left out.
        return get(now, true);
    }

    /*****************
    * Get all the task search by the current time.
    *****************/
    public synchronized Vector get(GregorianCalendar now, boolean checkActive)
    {
        // The pattern must match the START and END strings stored for blocked periods; a string
        // that fails to parse is logged and that period is ignored.
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd 'at' HH:mm:ss");
        boolean blocked = false;

        Vector v = new Vector();
        GregorianCalendar start = (GregorianCalendar)now.clone();
        GregorianCalendar end = (GregorianCalendar)now.clone();

        // The window is start to now, with both ends excluded: for now at 12:00:00, a task due at
        // 11:57:30 is returned, but one due at exactly 11:55:00 or 12:00:00 is not.
        start.add(GregorianCalendar.MINUTE, -5);

        Enumeration e = this.list.getDataElements();
        while (e.hasMoreElements()){
            // Reset for each task so one task's block does not carry over to the next.
            blocked = false;

            Hashtable task = (Hashtable)e.nextElement();
            String taskid = (String)task.get("taskid");
            String schedulingStr = (String)task.get("schedule");

            // If this task is already running, don't bother checking the blocked list.
            if (this.runningList.isInList(taskid)){
                // A running task is treated like a blocked one, which also sends it to the
                // schedule rebuild at the end of the loop.
                blocked = true;
            }

            // Retrieved the requested schedule for the task.
            asysTimeSched next = (asysTimeSched)task.get("next");

            // A task whose schedule could not be parsed at load has no "next" and is skipped.
            if (next == null){
                continue;
            }

            // Retrieve the active flag.
            String active = (String)task.get("active");

            // The schedule may yield no next date, so taskdate can be null.
            GregorianCalendar taskdate = next.get();

            // With checkActive false, inactive tasks can still be returned.
            if (checkActive && !active.equalsIgnoreCase("Yes")){
                blocked = true;
            }

            // Retrieve the schedule blocks.
            LinkedList periods = (LinkedList)task.get("blockedlist");

            // Periods are only checked for a task that is not yet blocked and has a next date.
            if (periods != null && !blocked && taskdate != null){
                for (int i=0; i<periods.size(); i++){
                    Hashtable p = (Hashtable)periods.get(i);
                    String startstr = (String)p.get("start");
                    String endstr = (String)p.get("end");
                    Date pstart = null;
                    Date pend = null;

                    try{
                        pstart = formatter.parse(startstr);
                    }
                    catch (ParseException pe){
                        writeToLog(4033, "Error - tasks XML document unable to parse date (%1) with task id (%2).", startstr, taskid);
                        // A period with an unparseable start or end is skipped, and the remaining
                        // periods are still checked.
                        continue;
                    }

                    try{
                        pend = formatter.parse(endstr);
                    }
                    catch (ParseException pe){
                        writeToLog(4033, "Error - tasks XML document unable to parse date (%1) with task id (%2).", endstr, taskid);
                        continue;
                    }

                    GregorianCalendar ps = new GregorianCalendar();
                    GregorianCalendar pe = new GregorianCalendar();
                    ps.setTime(pstart);
                    pe.setTime(pend);

                    // Both ends are inclusive: for a period from 10:00:00 to 11:00:00, a task due
                    // at exactly 11:00:00 is blocked.
                    if ((taskdate.after(ps) && taskdate.before(pe)) || taskdate.equals(ps) || taskdate.equals(pe)){
                        blocked = true;
                        break;
                    }
                }
            }

            if (!blocked){
                if (taskdate != null){
                    if (taskdate.after(start) && taskdate.before(end)){

                        // Use the schedule type to decide whether or not to place on list.
                        int type = next.getType();

                        // Type 60 tasks are never returned here, since they run only through
                        // findTriggeringTask; type 10 tasks are returned unless already executed;
                        // all other types are returned whenever they fall in the window.
                        if (type == 60 || type == 10){
                            if (type == 10){
                                String executed = (String)task.get("executed");

                                if (executed != null && executed.equalsIgnoreCase("Yes")){
                                    //Don't place an already executed task on the list.
                                }
                                else {
                                    v.add(task);
                                }
                            }
                        }
                        else {
                            v.add(task);
                        }
                    }
                }
            }
            else {
                // A blocked, running or inactive task gets a fresh asysTimeSched built from its
                // schedule string; if that parse fails, the old object is kept and stored again.
                try{
                    next = new asysTimeSched(schedulingStr);
                }
                catch (asysTimeSchedException te){
                }

                task.put("next", next);
            }
        }

        return v;
    }

    /*****************
    * Get a task by task id.
    *****************/
    public synchronized Hashtable get(String taskid)
        throws asysListException
    {
        // A one-entry Hashtable keyed by "taskid" is the lookup key shape used with the list
        // throughout this class.
        Hashtable key = new Hashtable();

        key.put("taskid", taskid);
        this.list.get(key);

        return this.list.get(key);
    }

    /****************************
    * Retrieve the parameter list for a task.
    ****************************/
    public synchronized asysParmHashtable getParameters(String taskid)
        throws asysListException
    {
        // Returns a flat name-to-value table of the parameters, or null when the task is not xvarm
        // or has none.
        asysParmHashtable ret = null;
        Hashtable key = new Hashtable();

        key.put("taskid", taskid);
        Hashtable h = this.list.get(key);

        String type = (String)h.get("type");
        Hashtable parms = (Hashtable)h.get("parmlist");

        if (parms != null && !parms.isEmpty() && type.equalsIgnoreCase("xvarm")){
            ret = new asysParmHashtable();

            Enumeration e = parms.keys();

            while (e.hasMoreElements()){
                String name = (String)e.nextElement();
                String value = (String)parms.get(name);
                ret.setValue(name, value);
            }
        }

        return ret;
    }

    /*****************
    * Retrieve the entire master task list.
    *****************/
    public synchronized asysParmList getParmList()
        throws asysListException
    {
        // The list builds this record form itself, without the EXEC and NEXT fields that
        // get(asysParmHashtable) adds.
        return this.list.getParmList();
    }

    /*****************
    * Retrieve the scheduled tasks that are not running, sorted, up to numToView.
    *****************/
    public synchronized asysParmList getParmList(int numToView)
        throws asysListException
    {
        // Builds one summary row per task that is not running, has a parsed schedule and is not
        // type 60, sorts the rows, then keeps the first numToView.
        asysParmList tasks = new asysParmList();
        asysParmList retTasks = new asysParmList();

        Enumeration e = this.list.getDataElements();
        while (e.hasMoreElements()){
            String agentname = "";
            String command = "";
            asysParmHashtable task = new asysParmHashtable();
            Hashtable h = (Hashtable)e.nextElement();
            String taskid = (String)h.get("taskid");

            // If the task is running, omit it from the list.
            if (this.runningList.isInList(taskid)){
                continue;
            }

            String type = (String)h.get("type");
            String active = (String)h.get("active");

            // Every type other than XVARM is labelled "Executable" and shows its executable as the
            // command.
            if (type.equalsIgnoreCase("XVARM")){
                agentname = (String)h.get("agent");
                command = (String)h.get("commanddesc");
            }
            else {
                agentname = "Executable";
                command = (String)h.get("executable");
            }

            asysTimeSched next = (asysTimeSched)h.get("next");

            if (next == null){
                continue;
            }

            // Do not place it on the list if it is a triggered task.
            if (next.getType() == 60){
                continue;
            }

            task.setValue("taskid", taskid);
            task.setValue("next", next.toString());
            task.setValue("agent", agentname);
            task.setValue("command", command);
            task.setValue("active", active);
            tasks.add(task);
        }

        // Sort the list.
        tasksComparator c = new tasksComparator();
        // Rows are sorted by the text of next.toString() followed by the task id, so the order is
        // lexical on that text.
        tasks.sort(c);

        // A numToView of zero or less returns an empty list.
        for (int i=0; i<tasks.count() && i < numToView; i++){
            asysParmHashtable task = (asysParmHashtable)tasks.get(i);
            retTasks.add(task);
        }

        return retTasks;
    }

    /*****************
    * Retrieve the entire trigger task list.
    *****************/
    public synchronized asysParmList getTriggeringTasks(int numToView)
        throws asysListException
    {
        // The opposite selection to getParmList(int): only type 60 tasks that are not running are
        // shown, with their trigger in place of a next time.
        asysParmList tasks = new asysParmList();
        asysParmList retTasks = new asysParmList();

        Enumeration e = this.list.getDataElements();
        while (e.hasMoreElements()){
            String agentname = "";
            String command = "";
            asysParmHashtable task = new asysParmHashtable();
            Hashtable h = (Hashtable)e.nextElement();
            String taskid = (String)h.get("taskid");

            // If the task is running, omit it from the list.
            if (this.runningList.isInList(taskid)){
                continue;
            }

            String type = (String)h.get("type");
            String active = (String)h.get("active");

            if (type.equalsIgnoreCase("XVARM")){
                agentname = (String)h.get("agent");
                command = (String)h.get("commanddesc");
            }
            else {
                agentname = "Executable";
                command = (String)h.get("executable");
            }

            asysTimeSched next = (asysTimeSched)h.get("next");

            if (next == null){
                continue;
            }

            // Only place it on the list if it is a triggered task.
            if (next.getType() != 60){
                continue;
            }

            String trigTask = next.getTriggeringTaskID();
            int trigCode = next.getTriggeringCode();

            // Builds the trigger label, for example "A (0)" for trigger A with code 0, or "A
            // (always)" when the code is -1.
            if (trigCode != -1){
                trigTask = trigTask + " (" + String.valueOf(trigCode) + ")";
            }
            else {
                trigTask = trigTask + " (always)";
            }

            task.setValue("taskid", taskid);
            task.setValue("trigger", trigTask);
            task.setValue("agent", agentname);
            task.setValue("command", command);
            task.setValue("active", active);
            tasks.add(task);
        }

        // Sort the list.
        trigsComparator c = new trigsComparator();
        // Sorted by task id alone, then cut to numToView as in getParmList(int).
        tasks.sort(c);

        for (int i=0; i<tasks.count() && i < numToView; i++){
            asysParmHashtable task = (asysParmHashtable)tasks.get(i);
            retTasks.add(task);
        }

        return retTasks;
    }

    /*********************************************
    * Returns true if the task list is empty.
    *********************************************/
    public synchronized boolean isEmpty()
    {
        return this.list.isEmpty();
    }

    /*************
    * Load.
    *************/
    public synchronized void load()
        throws asysListException
    {
        // On first use, an empty list keyed by "taskid" is written so that later saves and loads
        // find a file.
        if (!this.list.exists()){
            // First time, just write out an empty tasks XML towards the file system.
            this.list.add("taskid");
            this.list.serializeToXML();

            writeToTrace(name + " XML document does not exist. Creating XML " + this.list.getPath() + ".");
            writeToLog(4006, "tasks XML document does not exist. Creating XML %1.", this.list.getPath(), "");

            // Returns without calling afterLoad, so chainedTasks keeps whatever it already held.
            return;
        }

        // afterLoad must run after parse, because it needs the list to be ready and reads the
        // parsed entries to attach their schedules.
        this.list.parse();
        afterLoad();
    }

    /*****************
    * Remove a task.
    *****************/
    public synchronized void remove(asysParmHashtable task)
        throws asysListException
    {
        // Removes the entry from both the list and chainedTasks, then rewrites the file.
        Hashtable key = new Hashtable();

        key.put("taskid", task.getValue("TASKID"));
        this.list.remove(key);
        // Vector.remove drops only the first entry equal to the id, and the comparison is
        // case-sensitive.
        this.chainedTasks.remove(task.getValue("TASKID"));
        save();
    }

    /**************
    * Save.
    **************/
    public synchronized void save()
        throws asysListException
    {
        // Writes the whole list; every method that changes the list calls this.
        this.list.serializeToXML();
    }

    /*****************
    * Update a task.
    *****************/
    public synchronized void update(asysParmList task)
        throws asysListException, asysTimeSchedException
    {
        String taskid = null;

        for (int i=0; i<task.count(); i++){
            asysParmHashtable h = (asysParmHashtable)task.get(i);
            String tag = h.getValue("TAG");

            // Only the first TASK record is looked at; if there is none, nothing is removed before
            // add runs.
            if (tag.equalsIgnoreCase("task")){
                taskid = h.getValue("TASKID");
                // The schedule is parsed before the remove, so a bad schedule throws while the
                // stored task is still in place.
                new asysTimeSched(h.getValue("SCHEDULINGSTR"));
                // remove also saves, so the file briefly holds the list without this task until
                // add writes it again.
                remove(h);
                break;
            }
        }

        add(task);
        // add has already saved, so this writes the same content again.
        save();

        // If taskid is found in the running list, toggle its active flag.
        if (taskid != null){
            // toggleActive is called only for a task that is executing at the time of the update.
            if (this.runningList.isInList(taskid)){
                this.runningList.toggleActive(taskid);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Protected and Private Methods.
    ////////////////////////////////////////////////////////////////////////

    /******************************************************
    * Writes an entry to the trace if it is stored.
    ******************************************************/
    protected void writeToTrace(String message)
    {
        // With no trace manager the message is dropped.
        if (this.trace != null){
            this.trace.writeln(this.name + ": " + message);
        }
    }

    /******************************************************
    * Writes a line item to the log.
    ******************************************************/
    protected void writeToLog(int msgID, String message, String ins1, String ins2)
    {
        // The message text carries %1 and %2 markers that match ins1 and ins2; with no log manager
        // nothing is written.
        if (this.log != null){
            this.log.logMessage(msgID, message, ins1, ins2);
        }
    }

    //////////////////////////////////////////////////
    // Private Methods.
    //////////////////////////////////////////////////

    /*******************
    * Rebuilds the schedule of every loaded task and the list of
    * chained tasks.
    ********************/
    private synchronized void afterLoad()
        throws asysListException
    {
        asysTimeSched next = null;

        // Throws if parse has not left the list ready.
        if (!this.list.isReady()){
            throw new asysListException("List is not initialized.");
        }

        // Cleared first so a reload does not add the same chained ids twice.
        this.chainedTasks.clear();

        Enumeration e = this.list.getDataElements();
        while (e.hasMoreElements()){
            Hashtable h = (Hashtable)e.nextElement();
            String taskid = (String)h.get("taskid");
            String schedulingStr = (String)h.get("schedule");

            // Create a new timer task object that will keep track of
            // the scheduling.
            try{
                // If a schedule fails to parse, the failure is traced and the task is left
                // without a schedule object.
                next = new asysTimeSched(schedulingStr);
            }
            catch (asysTimeSchedException te){
                writeToTrace("unable to parse schedule (" + schedulingStr + ") for task id (" + taskid + ").");
                continue;
            }

            // Replaces any schedule object from an earlier load.
            h.put("next", next);

            if (next.getType() == 60){
                this.chainedTasks.add(taskid);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // Private Classes.
    //////////////////////////////////////////////////////////////////////////////

    // Comparator sorting tasks by next run time and task id.
    class tasksComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            asysParmHashtable h1 = (asysParmHashtable)o1;
            asysParmHashtable h2 = (asysParmHashtable)o2;

            // Appending the task id breaks ties between tasks with the same next text.
            String task1 = h1.getValue("next") + h1.getValue("taskid");
            String task2 = h2.getValue("next") + h2.getValue("taskid");

            // A non-null key sorts after a null one.
            if (task1 != null && task2 != null){
                return task1.compareTo(task2);
            }
            else if (task1 != null && task2 == null){
                return 1;
            }
            else if (task1 == null && task2 != null){
                return -1;
            }

            return 0;
        }
    }

    // Comparator sorting tasks by task id.
    class trigsComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            asysParmHashtable h1 = (asysParmHashtable)o1;
            asysParmHashtable h2 = (asysParmHashtable)o2;

            String task1 = h1.getValue("taskid");
            String task2 = h2.getValue("taskid");

            // Ids compare by case-sensitive String order, and a null id sorts first.
            if (task1 != null && task2 != null){
                return task1.compareTo(task2);
            }
            else if (task1 != null && task2 == null){
                return 1;
            }
            else if (task1 == null && task2 != null){
                return -1;
            }

            return 0;
        }
    }
}
