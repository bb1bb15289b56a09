package com.melrelix.apis.oper;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
  <code>asysOperTask</code> represents a scheduler task.
  A task can be added, updated, removed or retrieved via 
  methods of this class.  In addition tasks can be
  suspended, stopped, status checked or started right away.
*/

public class asysOperTask extends asysApiBase {

  private Hashtable parms        = new Hashtable();
  // each item in this list is a hashtable - start & end.
  private LinkedList periods      = new LinkedList();
  private Vector parmNames       = new Vector();
  /**
   * Set by xmitResponse on each successful reply, so it holds only the data of the last command
   * that succeeded; read it right after xmit, before sending anything else.
   */
  private asysParmBase m_data    = null;
  private asysWebMsg wMsg        = null;

  private String taskid          = "";
  private String description     = "";
  private String active          = "Yes";
  private String schedulingStr   = "";
  private String viewSchedulingStr = "";
  private String type            = "XVARM";
  private String server          = "";
  private String agent           = "";
  private String schedAgent      = "";
  private String commandid       = "";
  private String commanddesc     = "";
  private String executable      = "";
  private String pathdir         = "";
  private String workdir         = "";
  private String arguments       = "";
  private String next            = "";
  private String status          = "";
  private String stop            = "";
  private String suspend         = "";
  /**
   * These three formats are defaults only; the constructor replaces them with the agent's formats
   * when retrieve() succeeds.
   */
  private String datetimeformat  = "yyyy-MM-dd 'at' hh:mm:ss a";
  private String timeformat      = "hh:mm:ss a";
  private String dateformat      = "yyyy-MM-dd";
  private String isRunning       = "";
  private String isSuspended    = "";
  private String message         = "";

  /**
    Constructor used to create a task.
    @param c asysConnectBase object
    @param saveOrg if this flag is set, the original XML doc is kept
    @param wMsg asysWebMsg 
    @param agent the scheduler agent to send the command to. 
  */

  public asysOperTask(asysConnectBase c, boolean saveOrg, asysWebMsg wMsg, String agent) {
    super();
    setConnect(c);
    m_saveOrg = saveOrg;
    this.wMsg = wMsg;
    schedAgent = agent;
    // Pulls the GUI formats from the scheduler agent before any period is built, because setPeriod
    // and the period getters format with them.
    retrieve();
  }

  /**
    Adds the task.
    @param agent the agent to send the command to. 
    @return 0 if no errors
  */

  public int add(String agent) {
    return send(agent, asysCmnd.SCHED_ADDTASK);
  }

  /**
    Removes parameter names
  */

  public void clearParameterNames() {
     parmNames.clear();
  }

  /**
    Removes parameters.
  */

  public void clearParameters() {
    parms.clear();
  }

  /**
    Clears blocked out periods.
  */

  public void clearPeriods() {
    periods.clear();
  }

  /**
    Deletes the task.
    @param agent the agent to send the command to. 
    @return 0 if no errors
  */

  public int delete(String agent) {
    asysParmHashtable task = new asysParmHashtable();
    task.setValue("TASKID", taskid);
    asysTransact t = newTransact(asysCmnd.SCHED_DELTASK, agent);
    t.m_parm = task;
    return xmit(t);
  }

  /**
    Removes a blocked out period.
    @param i the period to remove.
  */

  public void deletePeriod(int i) {
     periods.remove(i);
  }

  /**
    Returns the date/time format used in GUI.
    @return date/time format used in GUI.
  */

  public String getDateTimeFormat() {
    return datetimeformat;
  }

  /**
    Returns the date format used in GUI.
    @return date format used in GUI.
  */

  public String getDateFormat() {
    return dateformat;
  }

  /**
    @return the task fields
    @param name tag to retrieve
  */

  public String getField(String name) {
    // The field names here are case-insensitive, while setField matches names exactly, so "taskid"
    // reads but does not write.
    if (name.equalsIgnoreCase("TASKID"))
      return taskid;
    else if (name.equalsIgnoreCase("DESCRIPTION"))
      return description;
    else if (name.equalsIgnoreCase("ACTIVE"))
      return active;
    else if (name.equalsIgnoreCase("SCHEDULINGSTR"))
      return schedulingStr;
    else if (name.equalsIgnoreCase("VIEWSCHEDULINGSTR"))
      return viewSchedulingStr;
    else if (name.equalsIgnoreCase("TYPE"))
      return type;
    else if (name.equalsIgnoreCase("SERVER"))
      return server;
    else if (name.equalsIgnoreCase("AGENT"))
      return agent;
    else if (name.equalsIgnoreCase("COMMANDID"))
      return commandid;
    else if (name.equalsIgnoreCase("COMMANDDESC"))
      return commanddesc;
    else if (name.equalsIgnoreCase("EXECUTABLE"))
      return executable;
    else if (name.equalsIgnoreCase("PATHDIR"))
      return pathdir;
    else if (name.equalsIgnoreCase("WORKDIR"))
      return workdir;
    else if (name.equalsIgnoreCase("ARGUMENTS"))
      return arguments;
    else if (name.equalsIgnoreCase("NEXT"))
      return next;
    else if (name.equalsIgnoreCase("VIEWNEXT")) {
      // NEXT comes from the agent in a 24-hour "yyyy-MM-dd at HH:mm:ss" form; it is reparsed and
      // shown in the GUI date/time format.
      SimpleDateFormat iformatter = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss");
      SimpleDateFormat  oformatter = new SimpleDateFormat(datetimeformat);
      Date d = null;
      try {
        d = iformatter.parse(next);
      }
      catch (ParseException pe) { return "error invalid date"; }
      return oformatter.format(d);
    }
    else if (name.equalsIgnoreCase("STATUS"))
      return status;
    else if (name.equalsIgnoreCase("STOP"))
      return stop;
    else if (name.equalsIgnoreCase("SUSPEND"))
      return suspend;
    else if (name.equalsIgnoreCase("ISRUNNING"))
      return isRunning;
    else if (name.equalsIgnoreCase("ISSUSPENDED"))
      return isSuspended;
    else if (name.equalsIgnoreCase("MESSAGE"))
      return message;
    else
      return "";
  }

  /**
    Executes the task right away.
    @param agent the agent to send the command to. 
    @return 0 if no errors
  */

  public int now(String agent) {
    asysParmHashtable task = new asysParmHashtable();
    task.setValue("TASKID", taskid);
    asysTransact t = newTransact(asysCmnd.SCHED_NOWTASK, agent);
    t.m_parm  = task;
    return xmit(t);
  }

  /**
    Returns the number of parms in the task.
    @return  the number of parms in the task.
  */

  public int getNumParms() {
    return parmNames.size();
  }

  /**
    Returns the parameter names in the task.
    @return the parameter names in the task. 
  */

  public Vector getParameterNames() {
    // Returns the live vector rather than a copy, so changes by the caller alter the task.
    return parmNames;
  }


  /**
    Returns the value of the given parameter.
    @param name the name of the parameter
  */

  public String getParameterValue(String name) {
     // Unknown names give "" rather than null.
     String value = (String) parms.get(name);
     if (value == null)
       return "";
     else
       return value;
  }

  /**
    Returns the blocked out period end time/date
  */

  public String getPeriodEnd(int i) {
     // The "viewend" key is set only by the four-argument-per-period setPeriod overloads; periods
     // loaded by retrieve or added with raw strings give null here.
     Hashtable h = (Hashtable) periods.get(i);
     return (String) h.get("viewend");
  }

  /**
    Returns the blocked out period end date
  */

  public String getPeriodEndDate(int i) {
     String value;
     Date item = null;
     SimpleDateFormat formatterdate = new SimpleDateFormat(dateformat);
     SimpleDateFormat iformatterdate = new SimpleDateFormat("yyyy-MM-dd");
     Hashtable h = (Hashtable) periods.get(i);
     value = (String) h.get("end");
     String date = "Invalid Date";
     // The stored value has the form "date at time", such as "2024-01-05 at 13:00:00"; the first
     // token is the date.
     StringTokenizer st = new StringTokenizer(value);
     if (st.hasMoreTokens()) {
       String idate = st.nextToken();
       try {
         item = iformatterdate.parse(idate);
         date = formatterdate.format(item);
       }
       catch (ParseException e) {}
       return date;
     }
     else {
       return "";
     }
  }

  /**
    Returns the blocked out period end time.
  */

  public String getPeriodEndTime(int i) {
     String value;
     Date item = null;
     SimpleDateFormat formattertime = new SimpleDateFormat(timeformat);
     SimpleDateFormat iformattertime = new SimpleDateFormat("HH:mm:ss");
     Hashtable h = (Hashtable) periods.get(i);
     value = (String) h.get("end");
     String time = "Invalid Time";
     // Tokens are date, "at", time, so the time is the third token; fewer tokens give "".
     StringTokenizer st = new StringTokenizer(value);
     if (st.hasMoreTokens()) {
       st.nextToken();
       if (st.hasMoreTokens()) {
         String itime1 = st.nextToken();
         if (st.hasMoreTokens()) {
           itime1 = st.nextToken();
           try {
             // The stored time is 24-hour and is converted to the GUI time format, such as
             // "13:00:00" to "01:00:00 PM" under the default format.
             item = iformattertime.parse(itime1);
             time = formattertime.format(item);
           }
           catch (ParseException e) {}
           return time;
         }
         else {
           return "";
         }
       }
       else {
         return "";
       }
     }
     else {
       return "";
     }
  }

  /**
    Returns the blocked out period start time/date
  */

  public String getPeriodStart(int i) {
     Hashtable h = (Hashtable) periods.get(i);
     return (String) h.get("viewstart");
  }

  /**
    Returns the blocked out period start date
  */

  public String getPeriodStartDate(int i) {
     String value;
     Date item = null;
     SimpleDateFormat formatterdate = new SimpleDateFormat(dateformat);
     SimpleDateFormat iformatterdate = new SimpleDateFormat("yyyy-MM-dd");
     Hashtable h = (Hashtable) periods.get(i);
     value = (String) h.get("start");
     String date = "Invalid Date";
     StringTokenizer st = new StringTokenizer(value);
     if (st.hasMoreTokens()) {
       String idate = st.nextToken();
       try {
         item = iformatterdate.parse(idate);
         date = formatterdate.format(item);
       }
       catch (ParseException e) {}
       return date;
     }
     else {
       return "";
     }
  }

  /**
    Returns the blocked out period start time.
  */

  public String getPeriodStartTime(int i) {
     String value;
     Date item = null;
     SimpleDateFormat formattertime = new SimpleDateFormat(timeformat);
     SimpleDateFormat iformattertime = new SimpleDateFormat("HH:mm:ss");
     Hashtable h = (Hashtable) periods.get(i);
     value = (String) h.get("start");
     String time = "Invalid Time";
     StringTokenizer st = new StringTokenizer(value);
     if (st.hasMoreTokens()) {
       st.nextToken();
       if (st.hasMoreTokens()) {
         String itime1 = st.nextToken();
         if (st.hasMoreTokens()) {
           itime1 = st.nextToken();
           try {
             item = iformattertime.parse(itime1);
             time = formattertime.format(item);
           }
           catch (ParseException e) {}
           return time;
         }
         else {
           return "";
         }
       }
       else {
         return "";
       }
     }
     else {
       return "";
     }
  }
 
  /**
    Returns the time format used in GUI.
    @return time format used in GUI.
  */

  public String getTimeFormat() {
    return timeformat;
  }
 
  /**
    Returns the number of blocked out periods.
    @return number of blocked out periods.
  */

  public int periodCount() {
    return periods.size();
  }

  /**
    Retrieves the task information.
    @param agent the agent to send the command to. 
    @param id the task id
    @return 0 if no errors
  */

  public int retrieve(String agent, String id) {
    // Only the first "task" entry in the reply is applied; later ones are ignored.
    boolean notask = true;
    asysTransact t;
    asysParmHashtable taskidh  = new asysParmHashtable();
    // the data contains a list of hashtables
    asysParmList task = null;
    t = newTransact(asysCmnd.SCHED_GETTASK, agent);
    // The same TASKID parameter is reused for the status command that follows.
    taskidh.setValue("TASKID", id);
    t.m_parm = taskidh;
    int rcode = xmit(t);
    if (rcode == 0) {
      // A reply that is not a list fails here with ClassCastException.
      task = (asysParmList) m_data;
      if (task != null) {
        for (int i=0;i < task.count();++i) {
          asysParmHashtable h = (asysParmHashtable) task.get(i);
          String tag = h.getValue("TAG");
          if (tag.equalsIgnoreCase("task") && notask) {
            taskid = h.getValue("TASKID");
            description = h.getValue("DESCRIPTION");
            active = h.getValue("ACTIVE");
            schedulingStr = h.getValue("SCHEDULINGSTR");
            type = h.getValue("TYPE");
            next = h.getValue("NEXT");
            stop = h.getValue("STOP");
            status = h.getValue("STATUS");
            suspend = h.getValue("SUSPEND");
            // Only the fields of the matching task type are loaded; the other type's fields keep
            // their earlier values.
            if (type.equalsIgnoreCase("xvarm")) {
              server = h.getValue("SERVER");
              this.agent = h.getValue("AGENT");
              commandid = h.getValue("COMMANDID");
              commanddesc = h.getValue("COMMANDDESC");
            }
            else if (type.equalsIgnoreCase("executable")) {
              executable = h.getValue("EXECUTABLE");
              pathdir = h.getValue("PATHDIR");
              workdir = h.getValue("WORKDIR");
              arguments = h.getValue("ARGUMENTS");
            }
            notask = false;
          }

          else if (tag.equalsIgnoreCase("parm")) {
            String name = h.getValue("NAME");
            String value1 = h.getValue("VALUE");
            // Parameters and periods are appended, not replaced, so calling retrieve twice on one
            // object duplicates them unless the clear methods are called first.
            parmNames.add(name);
            parms.put(name, value1);
          }
          
          else if (tag.equalsIgnoreCase("blocked")) {
            // Only "start" and "end" are kept, so getPeriodStart and getPeriodEnd return null for
            // these periods.
            Hashtable period = new Hashtable();
            String start = h.getValue("START");
            String end = h.getValue("END");
            period.put("start", start);
            period.put("end", end);
            periods.add(period);
          }
        }     
        // get status
        t = newTransact(asysCmnd.SCHED_TASKRUN, agent);
        t.m_parm = taskidh;
        // The returned code is that of the status command once the task fetch succeeds, so a
        // status failure is reported even when the task was loaded.
        rcode = xmit(t);
        if (rcode == 0) {
          asysParmHashtable h = (asysParmHashtable) m_data;
          // No status data means the task is treated as neither running nor suspended.
          if (h == null) {
            message = "";
            isRunning = "No";
            isSuspended = "No";
          }
          else {
            isRunning = h.getValue("isrunning");
            isSuspended = h.getValue("issuspended");
            message = h.getValue("message");
          }
        }
      }
    }
    return rcode;
  }

  /**
   Retrieves the default date/time/dateTime formats used in the GUI
   from the scheduler agent.
   @return 0 if no errors
  */

  public int retrieve() {
    asysTransact t;
    t = newTransact(asysCmnd.SCHED_GETFORMATS, schedAgent);
    int rcode = xmit(t);
    if (rcode == 0) {
      // The reply must hold at least three strings in the order date/time, date, time.
      asysParmVector v = (asysParmVector) m_data;
      datetimeformat = v.get(0);
      dateformat = v.get(1);
      timeformat = v.get(2);
    }
    return rcode;
  }

  /**
    Sends ADD/UPDATE command for a task. 
    @param agent the agent to send the command to. 
    @param agentCommand the agent command (add or update). 
    @return 0 if no errors
  */

  private int send(String agent, int agentCommand) {
    asysTransact t;
    // The agent expects a list whose first entry is the TASK record, followed by PARM and BLOCKED
    // records.
    asysParmList sendTask = new asysParmList();
    // always a list
    asysParmHashtable task2 = new asysParmHashtable();
    task2.setValue("TAG", "TASK");
    task2.setValue("TASKID", taskid);
    task2.setValue("DESCRIPTION", description);
    task2.setValue("ACTIVE", active);
    task2.setValue("SCHEDULINGSTR", schedulingStr);
    task2.setValue("TYPE", type);
    task2.setValue("STOP", stop);
    task2.setValue("STATUS", status);
    task2.setValue("SUSPEND", suspend);
    if (type.equalsIgnoreCase("xvarm")) {
      task2.setValue("SERVER", server);
      task2.setValue("AGENT", this.agent);
      task2.setValue("COMMANDID", commandid);
      task2.setValue("COMMANDDESC", commanddesc);
    }
    else if (type.equalsIgnoreCase("executable")) {
      task2.setValue("EXECUTABLE", executable);
      task2.setValue("PATHDIR", pathdir);
      task2.setValue("WORKDIR", workdir);
      task2.setValue("ARGUMENTS", arguments);
    }


    sendTask.add(task2);
    // Add parms

    Enumeration e = parms.keys();
    while (e.hasMoreElements()) {
      asysParmHashtable parm = new asysParmHashtable();
      parm.setValue("TAG", "PARM");
      String name = (String) e.nextElement();
      String value = (String) parms.get(name);
      parm.setValue("NAME", name);
      parm.setValue("VALUE", value);
      sendTask.add(parm);
    }
    // add blocked out periods
    ListIterator i = periods.listIterator();
    while (i.hasNext()) {
      asysParmHashtable period = new asysParmHashtable();
      period.setValue("TAG", "BLOCKED"); 
      Hashtable perioddata = (Hashtable) i.next();
      // Only "start" and "end" are sent; the "view" keys exist only for display.
      period.setValue("START", (String) perioddata.get("start"));
      period.setValue("END", (String) perioddata.get("end"));
      sendTask.add(period);
    }

    t = newTransact(agentCommand, agent);
    t.m_parm = sendTask;
    return xmit(t);
  }

  /**
    Sets the task field (tag = value).
    @param name tag to set
    @param value value
  */
  public void setField(String name, String value) {
    if (name.equals("TASKID")) {
      // Runs of whitespace in the id are collapsed into single spaces and leading and trailing
      // whitespace is dropped, such as "  a   b " becoming "a b".
      taskid = "";
      StringTokenizer st = new StringTokenizer(value);
      while (st.hasMoreTokens()) {
        String str = st.nextToken();
        if (taskid.length() > 0)
          taskid += ' ' + str;
        else
          taskid = str;
      }
    }
    else if (name.equals("DESCRIPTION"))
      description = value;
    else if (name.equals("ACTIVE"))
      active = value;
    else if (name.equals("SCHEDULINGSTR"))
      schedulingStr = value;
    else if (name.equals("VIEWSCHEDULINGSTR"))
      viewSchedulingStr = value;
    else if (name.equals("TYPE"))
      type = value;
    else if (name.equals("SERVER"))
      server = value;
    else if (name.equals("AGENT"))
      agent = value;
    else if (name.equals("COMMANDID"))
      commandid = value;
    else if (name.equals("COMMANDDESC"))
      commanddesc = value;
    else if (name.equals("EXECUTABLE"))
      executable = value;
    else if (name.equals("PATHDIR"))
      pathdir = value;
    else if (name.equals("WORKDIR"))
      workdir = value;
    else if (name.equals("ARGUMENTS"))
      arguments = value;
    else if (name.equals("STATUS"))
      status = value;
    else if (name.equals("STOP"))
      stop = value;
    else if (name.equals("SUSPEND"))
      suspend = value;
  }

  /**
    Sets the parameter name.
    @param name the name of the parm name
  */

  public void setParameterName(String name) {
    // Names and values are stored apart; validate compares their counts for xvarm tasks.
    parmNames.add(name);
  }

  /**
    Sets the name/value parm pair.
    @param name the name of the parm name
    @param value the value of the parm
  */

  public void setParameterValue(String name, String value) {
    parms.put(name, value);
  }

  /**
    Inserts a blocked out period at position i.
    @param start start date/time
    @param end end date/time
    @param i the period # to set
  */

  public void setPeriod(int i, String start, String end) {
    Hashtable period = new Hashtable();
    period.put("start", start);
    period.put("end", end);
    // Inserts without replacing; throws IndexOutOfBoundsException unless 0 <= i <= periodCount().
    periods.add(i, period);
  }

  /**
    Sets blocked out period at position i.
    @param startd start date, in the GUI date format.
    @param startt start time, in the GUI time format.
    @param endd end date.
    @param endt end time.
    @param i the period # to set
  */

  public void setPeriod(int i, String startd, String startt, String endd, String endt) {
    Date item = null;
    SimpleDateFormat formattertime = new SimpleDateFormat(timeformat);
    SimpleDateFormat formatterdate = new SimpleDateFormat(dateformat);
    SimpleDateFormat iformattertime = new SimpleDateFormat("HH:mm:ss");
    SimpleDateFormat iformatterdate = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat cformatterdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat vformatterdate = new SimpleDateFormat(datetimeformat);

    Hashtable period = new Hashtable();
    String idate = "Invalid Date";
    String itime = "Invalid Time";
    String vdate = "Invalid Datetime";
    // Each part falls back to an "Invalid ..." marker when it cannot be parsed, so a bad input is
    // stored as text instead of throwing.
    try {
      item = formatterdate.parse(startd);
      idate = iformatterdate.format(item);
    }
    catch (ParseException e) {}
    try {
      item = formattertime.parse(startt);
      itime = iformattertime.format(item);
    }
    catch (ParseException e) {
    }
    try {
      // A marker in either part makes this parse fail, which leaves the view value "Invalid
      // Datetime".
      item = cformatterdate.parse(idate + " " + itime);
      vdate = vformatterdate.format(item);
    }
    catch (ParseException e) {
    }
    // Stored in the agent's form, such as "2024-01-05 at 13:00:00", which the period getters later
    // split on whitespace.
    period.put("start", idate + " at " + itime);
    period.put("viewstart", vdate);
    idate = "Invalid Date";
    itime = "Invalid Time";
    vdate = "Invalid Datetime";
    try {
      item = formatterdate.parse(endd);
      idate = iformatterdate.format(item);
    }
    catch (ParseException e) {}
    try {
      item = formattertime.parse(endt);
      itime = iformattertime.format(item);
    }
    catch (ParseException e) {
    }
    try {
      item = cformatterdate.parse(idate + " " + itime);
      vdate = vformatterdate.format(item);
    }
    catch (ParseException e) {
    }
    period.put("end", idate + " at " + itime);
    period.put("viewend", vdate);
    // Replaces the period at i; i must already exist, or remove throws.
    periods.remove(i);
    periods.add(i, period);
  }

  /**
    Adds a new blocked out period.
    @param start start date/time
    @param end end date/time
  */

  public void setPeriod(String start, String end) {
    Hashtable period = new Hashtable();
    period.put("start", start);
    period.put("end", end);
    periods.add(period);
  }


  /**
    Adds a new blocked out period.
    @param startd start date, in the GUI date format.
    @param startt start time, in the GUI time format.
    @param endd end date.
    @param endt end time.
  */

  public void setPeriod(String startd, String startt, String endd, String endt) {
    Date item = null;
    SimpleDateFormat formattertime = new SimpleDateFormat(timeformat);
    SimpleDateFormat formatterdate = new SimpleDateFormat(dateformat);
    SimpleDateFormat iformattertime = new SimpleDateFormat("HH:mm:ss");
    SimpleDateFormat iformatterdate = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat cformatterdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat vformatterdate = new SimpleDateFormat(datetimeformat);

    Hashtable period = new Hashtable();
    String idate = "Invalid Date";
    String itime = "Invalid Time";
    String vdate = "Invalid Datetime";
    try {
      item = formatterdate.parse(startd);
      idate = iformatterdate.format(item);
    }
    catch (ParseException e) {}
    try {
      item = formattertime.parse(startt);
      itime = iformattertime.format(item);
    }
    catch (ParseException e) {
    }
    try {
      item = cformatterdate.parse(idate + " " + itime);
      vdate = vformatterdate.format(item);
    }
    catch (ParseException e) {
    }
    period.put("start", idate + " at " + itime);
    period.put("viewstart", vdate);
    idate = "Invalid Date";
    itime = "Invalid Time";
    vdate = "Invalid Datetime";
    try {
      item = formatterdate.parse(endd);
      idate = iformatterdate.format(item);
    }
    catch (ParseException e) {}
    try {
      item = formattertime.parse(endt);
      itime = iformattertime.format(item);
    }
    catch (ParseException e) {
    }
    try {
      item = cformatterdate.parse(idate + " " + itime);
      vdate = vformatterdate.format(item);
    }
    catch (ParseException e) {
    }
    period.put("end", idate + " at " + itime);
    period.put("viewend", vdate);
    periods.add(period);
  }


  /**
    Sends a status command for the task.
    @param agent the agent to send the command to. 
    @return 0 if no errors
  */

  public int status(String agent) {
    asysTransact t;
    asysParmHashtable task  = new asysParmHashtable();
    task.setValue("TASKID", taskid);
    t = newTransact(asysCmnd.SCHED_STATUSTASK, agent);
    t.m_parm = task;
    return xmit(t);
  }

  /**
    Sends a stop command for the task.
    @param agent the agent to send the command to. 
    @return 0 if no errors
  */

  public int stop(String agent) {
    asysTransact t;
    asysParmHashtable task  = new asysParmHashtable();
    task.setValue("TASKID", taskid);
    t = newTransact(asysCmnd.SCHED_STOPTASK, agent);
    t.m_parm = task;
    return xmit(t);
  }

  /**
    Sends a suspend command for the task.
    @param agent the agent to send the command to. 
    @return 0 if no errors
  */

  public int suspend(String agent) {
    asysTransact t;
    asysParmHashtable task  = new asysParmHashtable();
    task.setValue("TASKID", taskid);
    t = newTransact(asysCmnd.SCHED_SUSPENDTASK, agent);
    t.m_parm = task;
    return xmit(t);
  }

  /**
    Updates the task.
    @param agent the agent to send the command to. 
    @return 0 if no errors
  */

  public int update(String agent) {
    return send(agent, asysCmnd.SCHED_UPDTASK);
  }

  /**
    Validates the data.
    @return 0 no errors.
    @param tasks the list of currently defined tasks
    @param nodups if true, don't allow duplicate tasks
  */

  public int validate(asysOperTasks tasks, boolean nodups) {
    int rcode = 0;
    // Each check stops at the first failure and returns 3, with the message placed in the last
    // error.
    if ((taskid == null) || (taskid.length() <= 0)) {
      String error = webMsg("scheduler.task", "Task id is not defined");
      setLastError(error);
      return 3;
    }
    // The check is against the task list as last fetched, and ids are compared without regard to
    // case.
    if (nodups && tasks.isValid(taskid)) {
      String error = webMsg("scheduler.task", "A task exists with this task id");
      setLastError(error);
      return 3;
    }
    if ((schedulingStr == null) || (schedulingStr.length() <= 0)) {
      String error = webMsg("scheduler.task", "No scheduling time defined");
      setLastError(error);
      return 3;
    }
    // This fails only when some names are declared and the count of values differs.
    if (type.equalsIgnoreCase("xvarm") && (parmNames.size() > 0) 
      && (parmNames.size() != parms.size())) {
      String error = webMsg("scheduler.task", "No parameters defined");
      setLastError(error);
      return 3;
    }
    return rcode;
  }

  /**
    @return 0 if no errors, places data in m_data.
    @param t the transact object related to the command
  */

  public int xmitResponse(asysTransact t) {
    // On failure m_data keeps the data from the previous successful reply.
    if (t.m_rCode != 0) {
      setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
    }
    else {
      m_data = t.m_data;
      if (m_saveOrg)
        m_xmlData = t.m_orgData;
    }
    return t.m_rCode;
  }

  private String webMsg(String webPage, String msg) {
    // Without a message source the English text is used as it stands.
    if (wMsg != null) 
      return wMsg.getMsg(webPage, msg);
    return msg;
  }
}
