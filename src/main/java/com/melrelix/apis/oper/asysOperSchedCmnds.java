package com.melrelix.apis.oper;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysTransact;

//
//QUICK GUIDE:
//1. getCmnd(int)
//where int = index of command into the list
//Returns an asysParmHashtable object
//containing all the fields for the command
//at the specified index.
//
//2. getServerCmnds(String) 
//where String = server for which the commands are to be retrieved
//Returns an asysOperSchedCmnds object
//containing the commands for the specified server
//
//3. get[Field]() methods
//where [Field] is a field value present in the original list
//Returns a value for the requested field
//at the specified index.
//
//4. getCmnd(String, String, String)
//where String = server, agent, command ID for which the command is to be retrieved
//Returns the index into the commands list of the specified command
//
//
//

public class asysOperSchedCmnds extends asysApiBase {

    //instance data
    private asysParmList cmnds = null;//list of commands
    /**
     * Holds the raw reply set by xmitResponse during xmit; retrieve then casts it to the command
     * list.
     */
    private asysParmBase m_data = null; 

    //constructor
    public asysOperSchedCmnds(asysConnectBase conn, boolean saveOrg) {
        setConnect(conn);
        m_saveOrg = saveOrg;
    }    

    //count
    //returns number of commands in the list
    public int count(){ 
        // A null list counts as empty, so callers can loop over count() before any retrieve.
        if (cmnds == null)
        return 0;

        return cmnds.count();
    }//count


    /*=======================================================================
	 * GetAgent
	 *
	 * Returns the Agent of the command specified by index.
	 *=======================================================================*/
    public String getAgent(int i){
        if (cmnds != null){
            // Only the upper bound is checked; a negative index goes straight to the list.
            // Out-of-range indexes and a missing list both give "".
            if (i < cmnds.count()){
                asysParmHashtable h = (asysParmHashtable)cmnds.get(i);
                return h.getValue("agent");
            } 
            else
            return "";
        } else
        return "";
    }    

    /*=======================================================================
	 * GetCmnd
	 *
	 * Returns the command specified by index.
	 *=======================================================================*/
    public asysParmHashtable getCmnd(int i){

        if (cmnds != null){
            if (i < cmnds.count()){
                return (asysParmHashtable)cmnds.get(i);
            } else
            return (asysParmHashtable)null;
        } else
        return (asysParmHashtable)null;
    }//GetCmnd    

    
    /**
	 * Returns the command's index of the server, agent and commandid specified as input.
	 * 
	 *@ server
	 *@ agent 
	 *@ commandid 
	 * @return command's index in the list
	 */ 
  public int getCmnd(String server, String agent, String commandid){
      
      // Exact match on server, agent and command ID, ignoring case and surrounding blanks. Returns
      // -1 when nothing matches or no list is loaded; the first match wins.
      asysParmHashtable cmnd = null;
      int indx = -1;
  
      if (cmnds==null) return indx;
  
      // The arguments must not be null; trim throws on null. Each stored field must also be
      // present.
      server = server.trim();
      agent = agent.trim();
      commandid = commandid.trim();
  
      for (int i=0; i < this.count(); i++){
          cmnd = getCmnd(i);
  
          String machine = cmnd.getValue("machine").trim();
          String agentstr = cmnd.getValue("agent").trim();
          String commandstr = cmnd.getValue("command").trim();
  
          if (machine.equalsIgnoreCase(server) && agentstr.equalsIgnoreCase(agent) &&
          commandstr.equalsIgnoreCase(commandid)){
              indx = i;
              break;
          }
      }
  
      return indx;
      
  }//GetCmnd


    /*=======================================================================
	 * getCommandId
	 *
	 * Returns the command ID of the schedule specified by index.
	 *=======================================================================*/
    public String getCommandId(int i){
        if (cmnds != null){
            if (i < cmnds.count()){
                asysParmHashtable h = (asysParmHashtable)cmnds.get(i);
                return h.getValue("command");
            } 
            else
            return "";
        } else
        return "";
    }        
    
    
    
    
    /*=======================================================================
	 * getCommandDesc
	 *
	 * Returns command description 
	 *=======================================================================*/
    public String getCommandDesc(int i){
        if (cmnds != null){
        	 if (i < cmnds.count()){
                asysParmHashtable h = (asysParmHashtable)cmnds.get(i);
                return h.getValue("description");
            } 
        	 else
        	 return "";
        } else
        	 return "";
    }        
    
    /*=======================================================================
	 * GetNumParms 
	 *
	 * Returns the number of parms in this schedule
	 *=======================================================================*/
    public String getNumParms(int i){

        // Returns the count as the raw string from the "parameters" field, not as a number.
        if (cmnds != null){
            if (i < cmnds.count()){
					asysParmHashtable cmnd = getCmnd(i);
					if (cmnd != null) {
						return cmnd.getValue("parameters");
					}
					return "";
			   
            } 
            else
            	
            return "";
        } else
        
      return "";
    }//GetNumParms    
    

    /*=======================================================================
	 * getParmName
	 *
	 * Returns the name of the parameter specified by index.
	 *=======================================================================*/
    public String getParmName(int parmNum, int i){
        if (cmnds != null){
            if (i < cmnds.count()){
                // Parameter fields are keyed "parm" plus the number, e.g. parmNum 2 reads "parm2".
                String parm = String.valueOf(parmNum);
                asysParmHashtable cmnd = getCmnd(i);
                if (cmnd != null) {
                    return cmnd.getValue("parm"+parm);
                }
                return "";
            } 
            else
            return "";
        } else
        return "";        
    }//getParmName    
    
    /*=======================================================================
	* GetServerCmnds
	*
	* Returns an asysOperSchedCmnds object containing the
	* scheduled processes for the specified server
	*=======================================================================*/
    public asysOperSchedCmnds getServerCmnds(String server){
        // Builds a new object that shares the connection and saveOrg flag and holds references to
        // the matching entries, not copies. With no list loaded the result is empty.
        int i;
        asysParmHashtable cmnd;
        asysOperSchedCmnds serverCmnds = 
        new asysOperSchedCmnds(m_connect,m_saveOrg);
        asysParmList list = new asysParmList();
        //loop through commands and add to sub-list
        //that matches specified server
        for (i=0;i<this.count();i++){
            cmnd = this.getCmnd(i);
            String machine = cmnd.getValue("machine").trim();
            // As in getCmnd(String,String,String), the stored machine value is trimmed before
            // matching.
            if (machine.equalsIgnoreCase(server))
            list.add(cmnd);
        }
        //set sub-list into an asysOperSchedCmnds object
        serverCmnds.setCommands(list);
        return serverCmnds;
    }//getServerCmnds    
    
    

    /*=======================================================================
  	 * Get Status
  	 *
  	 * Returns the Status of the command specified by index.
  	 *=======================================================================*/
     public String getStatus(int i){
         if (cmnds != null){
             if (i < cmnds.count()){
                 asysParmHashtable h = (asysParmHashtable)cmnds.get(i);
                 return h.getValue("status");
             } 
             else
             return "";
         } else
         return "";
     }    

     
     /*=======================================================================
  	 * getStop
  	 *
  	 * Returns the Stop Task of the command specified by index.
  	 *=======================================================================*/
     public String getStop(int i){
         if (cmnds != null){
             if (i < cmnds.count()){
                 asysParmHashtable h = (asysParmHashtable)cmnds.get(i);
                 return h.getValue("stop");
             } 
             else
             return "";
         } else
         return "";
     }    
     
     

     /*=======================================================================
   	 * getSuspend
   	 *
   	 * Returns the Suspend Task of the command specified by index.
   	 *=======================================================================*/
      public String getSuspend(int i){
          if (cmnds != null){
              if (i < cmnds.count()){
                  asysParmHashtable h = (asysParmHashtable)cmnds.get(i);
                  return h.getValue("suspend");
              } 
              else
              return "";
          } else
          return "";
      }    
    
    /*=======================================================================
	* RETRIEVE
	*
	* Retrieves the scheduled commands from the Agent Server
	* for the specified agent.
	*=======================================================================*/
    /**
     *Retrieves the list of schedule commands from the specified 
     *agent server. 
     * 
     *@param	agent		The name of the agent for which to
     *                      retrieve the list of schedule commands.
     * @return 				0  if successful, otherwise 
     *                      will return a non-zero value.
     */

    public int retrieve(String agent){

        // xmit calls xmitResponse, which sets m_data before this method reads it. On failure the
        // old list is kept.
        asysTransact t = newTransact(asysCmnd.SCHED_GETCOMMANDS, agent);
        int rcode = xmit(t);
        if (rcode == 0){
            cmnds = (asysParmList)m_data;
        }
        return rcode;
    }//retrieve
   
    
    
    
    /**
     * Compares agent and command ID of entry i, ignoring case and blanks; the server is not
     * compared. A null agent or commandid gives false, but only after entry i has been read.
     */
    public boolean same(int i, String agent, String commandid){

        asysParmHashtable h;
        String agentcmnd;
        String commandidcmnd;

        if (cmnds==null) return false;
        h = (asysParmHashtable)cmnds.get(i);

        agentcmnd = h.getValue("agent");
        commandidcmnd = h.getValue("command");
        agentcmnd = agentcmnd.trim();
        commandidcmnd = commandidcmnd.trim();

        if ((agent == null)||(commandid == null)) return false;
        agent = agent.trim();
        commandid = commandid.trim();
        if (agent.equalsIgnoreCase(agentcmnd)){
            if (commandid.equalsIgnoreCase(commandidcmnd)) return true;
        }

        return false; 
    }//same
   

    
    /**
     * Returns the schedule command index of the server, agent and commandid specified as input.
     * If no match is made, returns the first encountered commandid index
     * 
     *@ server
     *@ agent 
     *@ commandid 
     * @return index
     */ 
    public int searchCmnds(String server, String agent, String commandid){
        
        // First tries an exact server, agent and command match. If none is found, it falls back to
        // the first entry with the same server and command ID, whatever its agent.
        asysParmHashtable cmnd = null;
        int indx = -1;
        boolean found = false;
    
        if (cmnds==null) return indx;
    
        server = server.trim();
        agent = agent.trim();
        commandid = commandid.trim();
    
        for (int i=0; i < this.count(); i++){
            cmnd = getCmnd(i);
    
            String machine = cmnd.getValue("machine").trim();
            String agentstr = cmnd.getValue("agent").trim();
            String commandstr = cmnd.getValue("command").trim();
    
            if (machine.equalsIgnoreCase(server) && agentstr.equalsIgnoreCase(agent) &&
            commandstr.equalsIgnoreCase(commandid)){
                found = true;      
                indx = i;
                break;
            }
        }
    
        // The fallback runs only when the exact pass finds nothing, so an exact match always takes
        // priority.
        if (!found) {
            for (int i=0; i < this.count(); i++){
                cmnd = getCmnd(i);
      
                String machine = cmnd.getValue("machine").trim();
                String commandstr = cmnd.getValue("command").trim();
                if (machine.equalsIgnoreCase(server) &&
                commandstr.equalsIgnoreCase(commandid)){
                    found = true;      
                    indx = i;
                    break;
                }
            }
        }
    
        return indx;
        
    }//searchCmnds
    
    
    
    
    
    
    
    
    
    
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

    /**
     * Replaces the list directly; used by getServerCmnds to fill the subset object.
     */
    protected void setCommands(asysParmList list){
        cmnds = list;
    }

}
