/*
 * Fetches scheduler data for one agent and serves it back field by field. Each getX(agent) call
 * sends a transaction through xmit. On return code 0 it reads the reply from m_data, sorts it with
 * one of the inner comparators and keeps it in a list field. getTasks and getRunTasks then send a
 * second transaction whose reply replaces the three format fields. The numOfX and getX(i, name)
 * accessors read only the stored lists, and taskList, trigTaskList and runTaskList start null, so
 * a fetch must come first.
 */
package com.melrelix.apis.oper;

import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class asysOperActivitySched extends asysOperActivity {
	public asysParmBase m_parm = null;
	/**
	 * Holds one Hashtable per server with the keys "name" and "address", in the order set by
	 * serversComparator; only getServers fills it.
	 */
	private Vector servers  = new Vector();
	private asysParmList taskList = null;
	private asysParmList trigTaskList = null;
	private asysParmList runTaskList = null;
	
	// These are replaced by the formats returned from transaction 4019
	private String datetimeformat = "yyyy-MM-dd 'at' hh:mm:ss a";
	private String  timeformat = "hh:mm:ss a";
	private String  dateformat = "yyyy-MM-dd";

	public asysOperActivitySched(asysConnectBase c, boolean saveOrg){
		super(c, saveOrg);
	}
	
  public int doDiscovery(String agent)
  {
  	// Sends the discovery command to the agent and returns xmit's code; no reply data is kept
  	// here.
  	asysTransact t = newTransact(asysCmnd.SCHED_DODISCOVERY, agent);
  	return xmit(t);
  }


/**
 * Returns one field of the running task at sorted position i, chosen by a case-insensitive name
 * such as "Status". An unknown name, or an i at or past the end, gives an empty string.
 */
public String getRunTask(int i, String name){
    if (i >= runTaskList.count() ) {
        return "";
    }
    if (name.equalsIgnoreCase("TASKID")){
    	return ((asysParmHashtable) runTaskList.get(i)).getValue("taskid");
    }
    if (name.equalsIgnoreCase("START")){
        // The stored start value is a 17-digit stamp ending in milliseconds. It prints through
        // datetimeformat, so an hour of 13 shows as 01 with PM under the default pattern.
        SimpleDateFormat  iformatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        SimpleDateFormat  oformatter = new SimpleDateFormat( datetimeformat );
        Date d = null;
        try {
            d = iformatter.parse(((asysParmHashtable) runTaskList.get(i)).getValue("start"));
        } catch ( ParseException pe ) {
        	// A start value that will not parse returns this fixed text instead of throwing.
        	return "error invalid date";}
    	return oformatter.format(d);
    }
    if (name.equalsIgnoreCase("ACTIVE")){
    	return ((asysParmHashtable) runTaskList.get(i)).getValue("active");
    }
    if (name.equalsIgnoreCase("AGENT")){
    	return ((asysParmHashtable) runTaskList.get(i)).getValue("agent");
    }
    if (name.equalsIgnoreCase("COMMAND")){
    	return ((asysParmHashtable) runTaskList.get(i)).getValue("command");
    }
    if (name.equalsIgnoreCase("STOP")){
    	return ((asysParmHashtable) runTaskList.get(i)).getValue("stop");
    }
    if (name.equalsIgnoreCase("STATUS")){
    	return ((asysParmHashtable) runTaskList.get(i)).getValue("status");
    }
    if (name.equalsIgnoreCase("SUSPEND")){
    	return ((asysParmHashtable) runTaskList.get(i)).getValue("suspend");
    } 
    if (name.equalsIgnoreCase("SUSPENDED")){
    	return ((asysParmHashtable) runTaskList.get(i)).getValue("suspended");
    }
    if (name.equalsIgnoreCase("MESSAGE")){
    	return ((asysParmHashtable) runTaskList.get(i)).getValue("message");
    } 
    return "";
}	
	

	
/**
 * Requests "runningtasks" from the agent and sorts them by start stamp, then by task id. The
 * formats request runs only when the first succeeds, and its code becomes the result. A nonzero
 * result can therefore mean the list was loaded but the formats were not.
 */
public int getRunTasks(String agent)
{
	int rcode = 0;
  asysTransact t = newTransact(asysCmnd.CONTROL_GETACTIVITY, agent);
  asysParmNameValue p = new asysParmNameValue("runningtasks", "");
  t.m_parm = p;
  rcode = xmit(t);
  if (rcode == 0 ) {
  	runTaskList  = (asysParmList) m_data;
  	runTasksComparator c = new runTasksComparator();
  	runTaskList.sort(c);

  	// Reply index 0 replaces the pattern used to print START and NEXT; indexes 1 and 2 fill the
  	// date and time patterns.
  	t = newTransact(asysCmnd.SCHED_GETFORMATS, agent);
  	rcode = xmit(t);
  	if (rcode == 0) {
		asysParmVector v = (asysParmVector) m_data;
		datetimeformat = v.get( 0 );
		dateformat = v.get( 1 );
		timeformat = v.get( 2 );
  	} 	
  }
  return rcode;
}	

/**
 * Returns the address of the server at i, or empty when no servers are held.
 */
public String getServer(int i) {
	
	if (servers.isEmpty()) {
		return "";
	}
	
	Hashtable h = (Hashtable) servers.get(i);
	return (String)h.get("address");
}
public String getServerName(int i) {
	if (servers.isEmpty()) {
		return "";
	}
	Hashtable h = (Hashtable) servers.get(i);
	String s = (String)h.get("name");
	// names starting with $NAME$ are treated as unset
	if (s != null) {
		if (s.startsWith("$NAME$")) {
			s = "";
		}
		return s;
	}
	return "";
}
/**
 * Each successful call replaces the contents of servers with the servers of the given agent.
 */
public int getServers(String agent){
	int rcode = 0;
	asysTransact t = newTransact(asysCmnd.CONTROL_AGENTGETSERVERS, agent);
	rcode = xmit(t); 
	if (rcode == 0) {
		// The list is cleared only after a successful reply, so a failed call keeps the previous
		// servers.
		servers.clear();
		asysParmList list = (asysParmList) m_data;
		if (list != null) {
			// Rows are sorted by their VALUE (the address), not by name, before copying. Indexes
			// passed to getServer and getServerName therefore follow address order.
			serversComparator c = new serversComparator();
			list.sort(c);			
			for ( int i = 0; i < list.count(); i++) {
				Hashtable h = new Hashtable();
				asysParmNameValue row = (asysParmNameValue) list.get(i);
				h.put("name",row.getValue("NAME"));
				h.put("address", row.getValue("VALUE"));
				servers.add(h);
			}
		}
	}
	return rcode;
}
 
/**
 * Returns a field of the scheduled task at sorted position i, by case-insensitive name.
 * Out-of-range or unknown names give an empty string, and getTasks must have succeeded first.
 */
public String getTask(int i, String name){
    if (i >= taskList.count() ) {
        return "";
    }
    if (name.equalsIgnoreCase("TASKID")){
    	return ((asysParmHashtable) taskList.get(i)).getValue("taskid");
    }
    if (name.equalsIgnoreCase("NEXT")){
	// The agent reports the next run in 24-hour form, such as "at 13:05:00". Under the default
	// output pattern this reprints as "at 01:05:00 PM".
	SimpleDateFormat  iformatter = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss");
	SimpleDateFormat  oformatter = new SimpleDateFormat( datetimeformat );
	Date d = null;
	try {
		 d = iformatter.parse(((asysParmHashtable) taskList.get(i)).getValue("next"));
	}  catch ( ParseException pe ) {
		return "error invalid date";}
		return oformatter.format(d);
    }
    if (name.equalsIgnoreCase("ACTIVE")){
    	return ((asysParmHashtable) taskList.get(i)).getValue("active");
    }
    if (name.equalsIgnoreCase("AGENT")){
    	return ((asysParmHashtable) taskList.get(i)).getValue("agent");
    }
    if (name.equalsIgnoreCase("COMMAND")){
    	return ((asysParmHashtable) taskList.get(i)).getValue("command");
    }
    return "";
}	

/**
 * Requests "tasks" from the agent and sorts them by next run time, then by id. Like getRunTasks,
 * it follows a successful fetch with the formats request and returns that second code.
 */
public int getTasks(String agent)
{
  int rcode = 0;
  asysTransact t = newTransact(asysCmnd.CONTROL_GETACTIVITY, agent);
  asysParmNameValue p = new asysParmNameValue("tasks", "");
  t.m_parm = p;
  rcode = xmit(t);
  if (rcode == 0 ) {
  	taskList  = (asysParmList) m_data;
  	tasksComparator c = new tasksComparator();
  	taskList.sort(c);

  	t = newTransact(asysCmnd.SCHED_GETFORMATS, agent);
  	rcode = xmit(t);
  	if (rcode == 0) {
		asysParmVector v = (asysParmVector) m_data;
		datetimeformat = v.get( 0 );
		dateformat = v.get( 1 );
		timeformat = v.get( 2 );
  	} 	
  }
  return rcode;

}

 
/**
 * Returns a field of the trigger task at sorted position i; besides the common fields it offers
 * TRIGGER.
 */
public String getTrigTask(int i, String name){
    if (i >= trigTaskList.count() ) {
        return "";
    }
    if (name.equalsIgnoreCase("TASKID")){
    	return ((asysParmHashtable) trigTaskList.get(i)).getValue("taskid");
    }
    if (name.equalsIgnoreCase("TRIGGER")){
    	return ((asysParmHashtable) trigTaskList.get(i)).getValue("trigger");
    }
    if (name.equalsIgnoreCase("ACTIVE")){
    	return ((asysParmHashtable) trigTaskList.get(i)).getValue("active");
    }
    if (name.equalsIgnoreCase("AGENT")){
    	return ((asysParmHashtable) trigTaskList.get(i)).getValue("agent");
    }
    if (name.equalsIgnoreCase("COMMAND")){
    	return ((asysParmHashtable) trigTaskList.get(i)).getValue("command");
    }
    return "";
}	
 
/**
 * Requests "trigtasks" and sorts them by task id. Unlike the other task fetches, this one leaves
 * the format fields as they were.
 */
public int getTrigTasks(String agent)
{
  int rcode = 0;
  asysTransact t = newTransact(asysCmnd.CONTROL_GETACTIVITY, agent);
  asysParmNameValue p = new asysParmNameValue("trigtasks", "");
  t.m_parm = p;
  rcode = xmit(t);
  if (rcode == 0 ) {
  	trigTaskList  = (asysParmList) m_data;
  	trigTasksComparator c = new trigTasksComparator();
  	trigTaskList.sort(c);
  }
  return rcode;

}

	/**
	 * Counts the running tasks held from the last successful getRunTasks.
	 */
	public int numOfRuningTasks() {
		return runTaskList.count();
	}

	public int numOfServers() {
		return servers.size();
	}

	public int numOfTasks() {
		return taskList.count();
	}

	public int numOfTrigTasks() {
	   return trigTaskList.count();
	}
 
	/**
	 * Start stamps are fixed-width digits, so comparing start plus task id orders by time first
	 * and by id only on equal stamps. With equal stamps, the ids "10" and "9" compare as strings,
	 * so "10" comes first.
	 */
	class runTasksComparator implements Comparator {
		@Override
		public int compare(Object arg0, Object arg1) {
			asysParmHashtable h1 = (asysParmHashtable) arg0;
			asysParmHashtable h2 = (asysParmHashtable) arg1;
			String str1 = h1.getValue("start");
			String str2 = h2.getValue("start");
			String task1 = str1 + h1.getValue("taskid");
			String task2 = str2 + h2.getValue("taskid");
	        
	       // order by start time then by task id
	       if (task1 != null && task2 != null)
	           return (task1.compareTo(task2));
	       if (task1 != null && task2 == null)
	           return 1;
	       if (task1 == null && task2 != null)
	           return -1;
	       return 0;
		}  
	}


	/**
	 * Compares the server addresses ignoring case, so "Host" and "host" tie; a null address sorts
	 * first.
	 */
	class serversComparator implements Comparator {
		@Override
		public int compare(Object arg0, Object arg1) {
			asysParmNameValue p1 = (asysParmNameValue)arg0;
			asysParmNameValue p2 = (asysParmNameValue)arg1;
			String server1 = p1.getValue("VALUE");
			String server2 = p2.getValue("VALUE");
			
	       // sort by server case insensitive
	       if (server1 != null && server2 != null)
	           return (server1.compareToIgnoreCase(server2));
	       if (server1 != null && server2 == null)
	           return 1;
	       if (server1 == null && server2 != null)
	           return -1;
	       return 0;
		} 	
	}

	class tasksComparator implements Comparator {
	    @Override
	    public int compare(Object arg0, Object arg1) {
	       asysParmHashtable h1 = (asysParmHashtable) arg0;
	       asysParmHashtable h2 = (asysParmHashtable) arg1;
	       // Each next value is reparsed and rewritten without "at" in 24-hour fixed-width form,
	       // so that string order matches time order.
	       SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss");
	       SimpleDateFormat mformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	       Date d1  = null;
	       Date d2 = null;
	       String str1, str2;
	       
	       str1 = h1.getValue("next");
	       str2 = h2.getValue("next");
	       try {
	    	   d1 = formatter.parse(str1);
	    	   str1 = mformatter.format(d1);
	       } catch ( ParseException pe ) {
	    	   // A next value that fails to parse becomes empty. Its key is then just the task id,
	    	   // which sorts before every key that starts with a dated value.
	    	   str1 = "";}
	       
	       
	       try {
	     	  d2 = formatter.parse( str2 );
	     	   str2 = mformatter.format(d2);
	       } catch ( ParseException pe ) {
	    	   str2 = "";}
	    	  
	       
	       // Appending the task id breaks ties between equal times by string order of the ids.
	       String task1 = str1 + h1.getValue("taskid");
	       String task2 = str2 + h2.getValue("taskid");
	       
	       // order by date then by task id
	       if (task1 != null && task2 != null)
	           return (task1.compareTo(task2));
	       if (task1 != null && task2 == null)
	           return 1;
	       if (task1 == null && task2 != null)
	           return -1;
	       return 0;
	    }
	}


	/**
	 * Orders trigger tasks by task id as strings, so "10" sorts before "9"; a null id sorts first.
	 */
	class trigTasksComparator implements Comparator {
		@Override
		public int compare(Object arg0, Object arg1) {
			asysParmHashtable h1 = (asysParmHashtable) arg0;
			asysParmHashtable h2 = (asysParmHashtable) arg1;
			String task1 = h1.getValue("taskid");
			String task2 = h2.getValue("taskid");
	        
	       // order by task id
			if (task1 != null && task2 != null)
				return (task1.compareTo(task2));
			if (task1 != null && task2 == null)
				return 1;
			if (task1 == null && task2 != null)
				return -1;
			return 0;
		}  
	}

}
