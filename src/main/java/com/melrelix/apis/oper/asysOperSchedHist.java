/*
 * Fetches an agent's date formats on construction, then turns its task history into a list of
 * simple rows for display. Each history retrieve sends a request through xmit and then reads
 * m_data, which xmitResponse sets only when the transaction succeeds. The entries are sorted with
 * one of the two inner comparators and flattened into Hashtables keyed taskid, start, duration,
 * status, agent and command, which getField and count then read. Nothing clears list, so repeated
 * retrieves append to the rows already held.
 */
package com.melrelix.apis.oper;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

/*****************************************************************************
** asysOperSchedHist class
*****************************************************************************/

/**
*  
*
* GetField -- Generic method to return a private data member.
              Case is ignored. The data members are :
              TASKID, START, DURATION, STATUS, AGENT, COMMAND.
**
*/

public class asysOperSchedHist extends asysApiBase {

    //instance data
    private asysParmBase m_data = null;
    /**
     * One Hashtable per history entry, added in sorted order by the retrieve methods; getField
     * indexes into it directly.
     */
    private Vector list = new Vector();
    /**
     * Default display formats, replaced by the server's values when retrieve() succeeds; only
     * datetimeformat is used below, to render each start time.
     */
    private String datetimeformat = "yyyy-MM-dd 'at' hh:mm:ss a";
    private String timeformat = "hh:mm:ss a";
    private String dateformat = "yyyy-MM-dd";
    /**
     * Agent name sent with the format request in retrieve().
     */
    private String schedAgent = "";

    /*=======================================================================
    ** Constructor ...
    **
    ** INPUT:   agent - name of the agent to connect to.
    *=======================================================================*/

    public asysOperSchedHist(asysConnectBase conn, 
    boolean bSaveOrg, String agent) {

        setConnect(conn);
        m_saveOrg = bSaveOrg;
        // Must be assigned before the retrieve() call below, because that request is addressed to
        // schedAgent.
        schedAgent = agent;
        // Fetches the date formats now, since both history retrieves build a SimpleDateFormat from
        // datetimeformat. If this call fails the formats keep their defaults.
        retrieve();//get the datetime formats
    }    
      //count
    //returns number of history entries in the list
    public int count(){ 
        // Counts rows gathered by all history retrieves on this object, not just the most recent
        // one.
        return list.size();
    }

    /**
     * The name is matched without regard to case against six fixed field names; any other name
     * yields an empty string.
     */
    public String getField(int index, String name) {

        if (list.isEmpty()) {
            return "";}

        // The index must be from 0 to count() minus 1; Vector.get throws
        // ArrayIndexOutOfBoundsException outside that range.
        Hashtable h = (Hashtable)list.get(index);

        if (h == null) { return ""; }

        // The lowercase keys read here are the ones the retrieve methods put into each row.
        if (name.equalsIgnoreCase("TASKID")) {
            return  (String)h.get("taskid");
        } else if (name.equalsIgnoreCase("START")) {
            return  (String)h.get("start");
        } else if (name.equalsIgnoreCase("DURATION")) {
            return  (String)h.get("duration");
        } else if (name.equalsIgnoreCase("STATUS")) {
            return  (String)h.get("status");
        } else if (name.equalsIgnoreCase("AGENT")) {
            return  (String)h.get("agent");
        } else if (name.equalsIgnoreCase("COMMAND")) {
            return  (String)h.get("command");
        } else {
            return "";
        }

    }

  /*=======================================================================
   * RETRIEVE
   *
   * Retrieves the formats
   * 
   *=======================================================================*/


    public int retrieve(){

        // Asks the scheduler agent for its date, time and datetime display formats.
        asysTransact t = newTransact(asysCmnd.SCHED_GETFORMATS,schedAgent);

        int rcode = xmit(t);

        if (rcode == 0) {

            // The reply is read as a vector holding the datetime format at 0, the date format at 1
            // and the time format at 2.
            asysParmVector v = (asysParmVector)m_data;
            datetimeformat = v.get(0);
            dateformat = v.get(1);
            timeformat = v.get(2);
        }        

        return rcode;
    }//retrieve

  /*=======================================================================
   * RETRIEVE
   *
   * Retrieves task history for the specified agent.
   * 
   *=======================================================================*/

    public int retrieve(String agent){


        Date sdate = null;
        Date edate = null;
        long l = 0;


        // Parses the server's 17-digit timestamps: year, month, day, 24-hour hour, minute, second
        // and millisecond.
        SimpleDateFormat formatter =  new SimpleDateFormat ("yyyyMMddHHmmssSSS"); 
        // Renders the part of a duration below one day; the day count is prefixed separately
        // below.
        SimpleDateFormat durformatter =  new SimpleDateFormat (":HH:mm:ss.SSS"); 
        // Built from datetimeformat, so retrieve() must have run first for the server's format to
        // apply.
        SimpleDateFormat sformatter = new SimpleDateFormat (datetimeformat); 


        asysTransact t = newTransact(asysCmnd.SCHED_GETHISTORY,agent);

        int rcode = xmit(t);

        if (rcode == 0){

            asysParmList histories = (asysParmList)m_data;

            // Sort the list
            if (histories != null){
                // Orders entries by start time and then taskid before they are copied into list.
                AllHistComparator c = new AllHistComparator();
                histories.sort(c);

                for (int i = 0; i < histories.count(); i++){

                    asysParmHashtable hist = (asysParmHashtable)histories.get(i);
                    Hashtable h = new Hashtable();

                    String agentname = "";
                    String command = "";
                    String duration = "";


                    String taskid = hist.getValue("taskid");
                    String start = hist.getValue("start");
                    String end = hist.getValue("end");
                    String status = hist.getValue("status");
                    String type = hist.getValue("type");
                    
                    
                    // Entries of type XVARM report their agent and command description; any other
                    // type is shown as an executable with its executable value.
                    if (type.equalsIgnoreCase("XVARM")){
                      
                      agentname = hist.getValue("agent");
                      command = hist.getValue("commanddesc");
                      
                    } else {
                      
                      agentname = "Executable";
                      command = hist.getValue("executable");
                    }

                    Date epoch = null;
                    try {

                        GregorianCalendar temp = new GregorianCalendar();

                        sdate = formatter.parse (start); 
                        edate = formatter.parse (end);
                        temp.setTime(sdate);

                        // Elapsed milliseconds between the end and start timestamps.
                        l = edate.getTime() - sdate.getTime();

                        start = sformatter.format(sdate);

                        // Parsed with the same formatter, so this is midnight in the default time
                        // zone; adding the elapsed time to it lets the calendar fields read back
                        // as a plain duration with no zone offset.
                        epoch = formatter.parse("19700101000000000"); 

                    }         
                    catch (ParseException e) { epoch = new GregorianCalendar(1970, 0, 1).getTime(); }

                    // Calculate the duration
                    GregorianCalendar temp = new GregorianCalendar();
                    // epoch is local midnight on 1 January 1970 here, even if the entry fails to parse.
                    temp.setTime(epoch);

                    // The cast to int keeps durations exact only up to Integer.MAX_VALUE
                    // milliseconds, about 24.8 days.
                    temp.add(temp.MILLISECOND, (int)l);

                    // The epoch day is day 1 of the year, so dd minus 1 is the number of whole
                    // elapsed days.
                    long dd = temp.get(temp.DAY_OF_YEAR);
                    DecimalFormat form =  new DecimalFormat ("00");
                    // Pads the day count to at least two digits. Example: l = 90,061,000 ms gives
                    // day 2, so ddstr is "01", and with ":01:01:01.000" from durformatter the
                    // duration becomes "01:01:01:01.000".
                    String ddstr = form.format(dd - 1);

                    duration = durformatter.format(temp.getTime());
                    duration = ddstr + duration;


                    // Keys must match those getField reads.
                    h.put("taskid",taskid);
                    h.put("start",start);
                    h.put("duration",duration);
                    h.put("status",status);
                    h.put("agent",agentname);
                    h.put("command",command);
                    
                    // Appends to rows from earlier calls rather than replacing them.
                    list.add(h);

                }//for

            }//if

        }//if 

        return rcode;

    }//retrieve

  /*=======================================================================
   * RETRIEVE
   *
   * Retrieves task history for the specified agent and taskid.
   * 
   *=======================================================================*/

    public int retrieve(String agent, String id){


        Date sdate = null;
        Date edate = null;
        long l = 0;

        SimpleDateFormat formatter =  new SimpleDateFormat ("yyyyMMddHHmmssSSS"); 
        SimpleDateFormat durformatter =  new SimpleDateFormat (":HH:mm:ss.SSS"); 
        SimpleDateFormat sformatter = new SimpleDateFormat (datetimeformat); 

        // Sending the task id as the request parameter narrows the history reply to that task.
        asysParmHashtable taskidh = new asysParmHashtable();
        asysTransact t = newTransact(asysCmnd.SCHED_GETHISTORY,agent);
        taskidh.setValue("taskid",id);
        t.m_parm = taskidh;

        int rcode = xmit(t);

        if (rcode == 0){

            asysParmList histories = (asysParmList)m_data;

            if (histories != null) {

                // Sorts by start time alone, since every entry in this reply belongs to the same
                // requested task.
                HistComparator c = new HistComparator();
                histories.sort(c);

                for (int i = 0; i < histories.count(); i++){

                    asysParmHashtable hist = (asysParmHashtable)histories.get(i);
                    
                    Hashtable h = new Hashtable();

                    String agentname = "";
                    String command = "";
                    String duration = "";

                    String start = hist.getValue("start");
                    String end = hist.getValue("end");
                    String status = hist.getValue("status");
                    String type = hist.getValue("type");
                    
                    
                    if (type.equalsIgnoreCase("XVARM")) { 
                      agentname = hist.getValue("agent");
                      command = hist.getValue("commanddesc");
                    } else {
                      agentname = "Executable";
                      command = hist.getValue("executable");
                    }

                    Date epoch = null;
                    try {

                        GregorianCalendar temp = new GregorianCalendar();

                        sdate = formatter.parse (start); 
                        edate = formatter.parse (end);
                        temp.setTime(sdate);

                        l = edate.getTime() - sdate.getTime();

                        start = sformatter.format(sdate);

                        epoch = formatter.parse("19700101000000000"); 

                    }         
                    catch (ParseException e) { epoch = new GregorianCalendar(1970, 0, 1).getTime(); }

                    // Calculate the duration
                    GregorianCalendar temp = new GregorianCalendar();
                    temp.setTime(epoch);

                    // Same duration conversion as in retrieve(String), including the limit of the
                    // int cast.
                    temp.add(temp.MILLISECOND, (int)l);

                    long dd = temp.get(temp.DAY_OF_YEAR);
                    DecimalFormat form =  new DecimalFormat ("00");
                    String ddstr = form.format(dd - 1);

                    duration = durformatter.format(temp.getTime());
                    duration = ddstr + duration;

                    // Stores the id passed in, not a taskid read from the entry.
                    h.put("taskid",id);
                    h.put("start",start);
                    h.put("duration",duration);
                    h.put("status",status);
                    h.put("agent",agentname);
                    h.put("command",command);
                    
                    list.add(h);
                    
                }//for

            }//if

        }//if 

        return rcode;

    }//retrieve
    

    
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Handles the Agent Server response.
     *  
     * @param  t   A reference to the transaction object that wraps the request 
     * and response.
     * @return 0 if successful, otherwise returns the return code from the API.
     */
    /////////////////////////////////////////////////////////////////////////
    public int xmitResponse(asysTransact t) {
        // On failure the error details are recorded and m_data keeps whatever it held before,
        // which is why the retrieve methods read it only when the return code is 0.
        if (t.m_rCode != 0) {//if an error occured while sending the request
            setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
        }
        else {//request was successful
            // This is the field the retrieve methods cast and read after xmit returns 0.
            m_data = t.m_data;
          
            if (m_saveOrg) {//if the user wants to save the original response xml
                m_xmlData = t.m_orgData;
            }
          
        }
    return t.m_rCode;
    }

    /**
     * Compares start followed by taskid as one string; because start is a fixed-width 17-digit
     * timestamp, text order is time order, and equal starts fall back to taskid compared as text,
     * so taskid "10" sorts before "9".
     */
    class AllHistComparator implements Comparator 
    {

        public int compare (Object o1, Object o2) {

            asysParmHashtable h1 = (asysParmHashtable) o1;
            asysParmHashtable h2 = (asysParmHashtable) o2;

            String start1 = h1.getValue("start") + h1.getValue("taskid");
            String start2 = h2.getValue("start") + h2.getValue("taskid");

            if (start1 != null && start2 != null){
                return start1.compareTo (start2);
            } else if (start1 != null && start2 == null) {
                return 1;
            } else if (start1 == null && start2 != null) {
                return -1;
            } else {
                return 0;
            }
        }
    }//comparator

    /**
     * Compares start timestamps as text, which matches time order for the fixed-width format; a
     * null start sorts before a non-null one.
     */
    class HistComparator implements Comparator 
    {

        public int compare (Object o1, Object o2) {

            asysParmHashtable h1 = (asysParmHashtable) o1;
            asysParmHashtable h2 = (asysParmHashtable) o2;

            String start1 = h1.getValue("start");
            String start2 = h2.getValue("start");

            if (start1 != null && start2 != null){
                return start1.compareTo (start2);
            } else if (start1 != null && start2 == null) {
                return 1;
            } else if (start1 == null && start2 != null) {
                return -1;
            } else {
                return 0;
            }
        }
    }//comparator
    
    

}//class
