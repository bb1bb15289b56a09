package com.melrelix.apis.oper;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.apis.asysConnectSimple;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysTransact;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class asysOperSchedParm extends asysApiBase {

    //instance data
    private asysParmBase m_data = null;
    /**
     * Values are keyed by "parm1", "parm2" and so on. parmNames only sets how many keys get and
     * set walk.
     */
    private Hashtable parms = new Hashtable();
    private Vector parmNames = new Vector();
    private String server = "";
    private String agent = "";
    private String command = "";

    //constructor
    public asysOperSchedParm(asysConnectBase conn, boolean saveOrg) {
        setConnect(conn);
        m_saveOrg = saveOrg;
    }

  /*=======================================================================
   * Get
   *
   * Loads the agent, command, server and parameter values from the task
   *=======================================================================*/
    public void get(asysOperTask task){
        // The names vector comes from the task as given; its size decides how many parmN values
        // are copied.
        parmNames = task.getParameterNames();
        setAgent(task.getField("AGENT"));
        setCommand(task.getField("COMMANDID"));
        setServer(task.getField("SERVER"));
    
        for (int i = 0; i < getNumParms(); i++) {
      
            String webname = new String("parm" + String.valueOf(i + 1));
            String value = task.getParameterValue(webname);
            setParameterValue(webname,value);
        }
    
    }   
   /*=======================================================================
   * Get Number of Parms 
   *
   * Returns the number of parms
   *=======================================================================*/	
	public int getNumParms(){
	
		return parmNames.size();
	}
	
   /*=======================================================================
   * Get Parameter Names
   *
   * Returns the the list of parameter names
   *=======================================================================*/
	public Vector getParameterNames(){
	
		return parmNames;
	}    
	

   /*=======================================================================
   * GetParameterValue
   *
   * Returns the value of the specified task parameter
   *=======================================================================*/
	public String getParameterValue(String name){
		
		String value = (String)parms.get(name);
		
		if (value == null) 
			return "";
			
		return value;
	}


   /*=======================================================================
   * Set 
   *
   * Copies the parameter values into the task
   *=======================================================================*/
    public void set(asysOperTask task){
    
      // Clears the task first, so only parm1 up to parmN from this object remain on it.
      task.clearParameters();
      
        for (int i = 0; i < this.getNumParms(); i++) {
            String webname = new String("parm" + String.valueOf(i + 1));
            String value = this.getParameterValue(webname);
          	task.setParameterValue(webname,value);
        }    
    }
	
   /*=======================================================================
   * SetAgent
   *
   * Sets the agent name 
   *=======================================================================*/	
	public void setAgent(String agent){
		this.agent = agent;
	}
	
   /*=======================================================================
   * SetCommand
   *
   * Sets the commandid
   *=======================================================================*/	
	public void setCommand(String command){
		this.command = command;
	}	
	
   /*=======================================================================
   * SetParameterNames
   *
   * Sets the list of parameter names
   *=======================================================================*/
	public void setParameterNames(Vector parmNames){
		this.parmNames = parmNames;
	}  
	    
	
   /*=======================================================================
   * Set Parameter Value
   *
   * Sets the value of the specified task parameter
   *=======================================================================*/
	public void setParameterValue(String name, String value){
		
		parms.put(name,value);
		
	}	
	
   /*=======================================================================
   * SetServer
   *
   * Sets the servername, optional port
   *=======================================================================*/	
	public void setServer(String server){
		this.server = server;
	}
	
   /*=======================================================================
   * Validate
   *
   * Validates the value of the specified agent parameters
   *=======================================================================*/
	public int validate(){
	
		int rcode = 0;;
		
		asysParmHashtable params = new asysParmHashtable();
			
      Enumeration e =  parms.keys();
        
      while (e.hasMoreElements()) {

          String name = (String)e.nextElement();
        	String value = (String)parms.get(name);
        	
        	params.setValue(name, value);
        }	
        	
      // With any identifier missing or empty, it returns 0 without contacting the server.
      if (command == null || agent == null || server == null || command.length() <= 0 || agent.length() <= 0 || server.length() <= 0)
      	return rcode;
        	
      String serverStr = "";
      // Server is "host" or "host:port"; the port defaults to 2102, e.g. "box:3000" gives host box
      // and port 3000. A non-numeric port throws.
      int port = 2102;
      	
      int cnt = 0;
      StringTokenizer st = new StringTokenizer(server, ":");
         	
         while (st.hasMoreTokens()) {
         	String s = st.nextToken();
         	
         	if (cnt == 0 && s != null && s.length() > 0){
         		serverStr = s;
         	}
         	else if (cnt == 1 && s != null && s.length() > 0){
         		port = Integer.parseInt(s);	
         	}
         	
         	cnt++;
         }	
         
         asysConnectSimple c = new asysConnectSimple(serverStr,port,"opscheduler");
         
         asysConnectBase realc = getConnect();
         // Points this object at the scheduler connection for the call. The original connection is
         // put back on every return path after xmit.
         setConnect(c);
	
		// The command must be numeric; it travels as the subcommand. A parse failure here leaves
		// the temporary connection set.
		int cmnd = Integer.parseInt(command);

        asysTransact t = newTransact(asysCmnd.SCHED_VALPARMS_CMND, agent);
  	  	t.m_parm = params;
  	  	t.m_subCmd = cmnd;
        rcode = xmit(t);
        
        if (rcode == 0){
        	// A successful reply with no data means the values were accepted.
        	if (m_data == null){
        		setConnect(realc);
        		c.close();
        		return rcode;
        	}
        	
        	// Any returned name/value pair means a parameter was rejected: the result becomes 3
        	// and the error text names that parameter.
        	rcode = 3;
        	
        	asysParmNameValue retn = (asysParmNameValue)m_data;
        	String name = retn.getValue("NAME");
        	String msg = retn.getValue("VALUE");
        	
        	setLastError("PARAMETER: " + name + " MESSAGE: " + msg);
        }
        
        setConnect(realc);
		  c.close();  
		
		return rcode;
	}	
	
    
    
    
    
    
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
        if (t.m_rCode != 0) {//if an error occured while sending the request
            setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
        }
        else {//request was successful
            m_data = t.m_data;
          
            if (m_saveOrg) {//if the user wants to save the original response xml
                m_xmlData = t.m_orgData;
            }
          
        }
    return t.m_rCode;
    }    
    
    
    

}//class
