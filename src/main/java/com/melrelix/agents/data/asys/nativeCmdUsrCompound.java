/*
 * Routes compound native user sub-commands through a staged pipeline and keeps each request's
 * nativeTrans alive across redirect round trips. handleTrans gets or restores the nativeTrans for
 * the request through getTrans, records the outcome of finished puts, gets and copies, checks
 * authorization, and then calls compoundDispatch. compoundDispatch runs the handler for the
 * current stage (archive, element, container, index or file-size update) and acts on nt.m_action:
 * it builds a redirect for a file get, put or copy, moves to the next stage, or logs completion.
 * Each redirect setup stores the nativeTrans in m_allTrans under a new id from makeTransId. A
 * later command whose "transid" parameter matches that key takes it out of the map and reattaches
 * it to the state. A timer removes map entries that have been idle longer than the retention
 * setting.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.asysLogIF;
import com.melrelix.agents.data.asysAgentData;
import com.melrelix.agents.data.asysadmin.domainSnapshot;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmRedirect;
import com.melrelix.base.asysTransState;
import com.melrelix.base.asysTransact;
import com.melrelix.util.Timer;
import com.melrelix.util.TimerAction;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class nativeCmdUsrCompound
{
	/**
	 * Next id handed out by makeTransId; it starts at 0 and only grows, and it changes only under
	 * the object lock.
	 */
	private int m_transId = 0;
	private asysLogIF m_log;
	private nativeMain	m_env;
	/**
	 * Pending compound transactions keyed by the decimal string of their id, so id 12 is stored
	 * under "12". The map is concurrent because the timer thread iterates and removes entries
	 * while request threads add and take them.
	 */
	private ConcurrentMap<String, nativeTrans> m_allTrans = 
			new ConcurrentHashMap<String, nativeTrans>();
	
	private TimerAction transClearTimer;
  	/**
  	 * Idle time in seconds after which the sweeper drops an entry; compared against milliseconds
  	 * after multiplying by 1000.
  	 */
  	private int transCacheRetention = 3600; // seconds
  	/**
  	 * Sweep interval in seconds; the constructor passes its current value to TimerAction.
  	 */
  	private int transClearRepeatTime = 60; // 1 Minute
  	
  	/**
  	 * Keeps the sweep interval no longer than the retention, so a retention of 30 also sets the
  	 * interval to 30. The constructor already passed the interval to TimerAction as an int, so
  	 * changing the field here does not change that argument.
  	 */
  	public void setTransCacheRetention(int n) {
  		transCacheRetention = n; 
  		if (transCacheRetention < transClearRepeatTime) {
  			transClearRepeatTime = transCacheRetention;
  		}
  	}
  	
	/**
	 * The sweeper calls m_log, which only setLog assigns, so setLog must run before the timer can
	 * remove any entry.
	 */
	public nativeCmdUsrCompound(nativeMain env)
	{
		m_env = env;
		
	    transClearTimer = new TimerAction(Timer.getInstance(), 
	    									transClearRepeatTime){
	          protected void work() {
	              int count = 0;
	              for (nativeTrans nt : m_allTrans.values()) {
	            	  // An entry whose last-used time is 0 never expires. The L suffix keeps the
	            	  // product in long, so the default 3600 becomes 3,600,000 ms.
	            	  if (nt.getLastUsedTime() != 0 &&
	            			  System.currentTimeMillis() - nt.getLastUsedTime() > transCacheRetention * 1000L) {
	            		    // Removes the entry under the string form of its own id, which is the
	            		    // same key addTrans used.
	            		    m_allTrans.remove(Integer.toString(nt.getTransId()));
	            		    count++;
	            	  }
	              }
	              if (count > 0) {
	                  m_log.debug(4, "%1 compound transaction has been removed by timer", count + "", "");
	              }
	          }
	      };
	}
	
	public void setLog(asysLogIF log)
	{
		m_log = log;
	}
	

	/**
	 * Selects the work by p.m_subCmd. The op type passed to getTrans takes effect only when a new
	 * nativeTrans is created; a restored one keeps its original op. A sub-command that no case
	 * matches does nothing.
	 */
	public void handleTrans(asysTransState ts, asysParmHashtable p)
	{
		String eid = null;
		
		switch (p.m_subCmd) {			
		case asysCmnd.NATIVE_USR_ADDELEMENT:
			nativeTrans nt = getTrans(ts, p, nativeTrans.OPCREATE);
			// Only the first arrival of a request sets the start time and label. Later re-entries
			// with the same nativeTrans keep them, so the QUIT log times the whole compound
			// operation.
			if (nt.m_etimeDebug == 0) {
				nt.m_etimeDebug = System.currentTimeMillis();
				nt.m_requestDebug = "PUT";
			}
			// If no USER_CREATE token exists for the SCLA class, hasSClassAuth adds a request for
			// it to ts.m_auth, sets state 7, and dispatch is skipped.
			if (hasSClassAuth(ts, p)) {
				compoundDispatch(ts, nt);
			}
			break;
			
		case asysCmnd.NATIVE_USR_PUTDONE:
			nt = getTrans(ts, p, nativeTrans.OPCREATE);
			// The put outcome is stored on nt before dispatch so the stage handler can read
			// m_putRcode and the returned file details.
			setPutResponse(ts, nt, p);
			compoundDispatch(ts, nt);
			break;
			
		case asysCmnd.NATIVE_USR_PUTSDONE:
			nt = getTrans(ts, p, nativeTrans.OPBATCH);
			setPutBatchResponse(ts, nt, p);
			compoundDispatch(ts, nt);
			break;
			
		case asysCmnd.NATIVE_USR_GETDONE:
			nt = getTrans(ts, p, nativeTrans.OPRETRIEVE);
			setGetResponse(ts, nt, p);			
			compoundDispatch(ts, nt);
			break;
			
		case asysCmnd.NATIVE_USR_GETSDONE:
			nt = getTrans(ts, p, nativeTrans.OPRETRIEVES);
			setGetResponse(ts, nt, p);			
			compoundDispatch(ts, nt);
			break;
			
		case asysCmnd.NATIVE_USR_GETCONTENT:
			nt = getTrans(ts, p, nativeTrans.OPRETRIEVE);
			if (nt.m_etimeDebug == 0) {
				nt.m_etimeDebug = System.currentTimeMillis();
				nt.m_requestDebug = "GET";
			}
			if (hasElementAuth(ts, p, "USER_VIEW")) {
				compoundDispatch(ts, nt);	
			}
			break;
			
		case asysCmnd.NATIVE_USR_DELELEMENT:
			
			boolean isFolder = false;
			// EID is read from the original transaction parameters, not from p. The suffix test
			// ignores case, so "doc_folder" and "X-FOLDER" both count as folders.
			asysParmHashtable parm = (asysParmHashtable)ts.m_trans.m_parm;
			String externalID = parm.getValue("EID");		
			if (externalID.toUpperCase().endsWith("FOLDER")) {
				isFolder = true;
			}
			
			eid = nativeCmdUsrElement.convertExternalId(externalID);
			nt = getTrans(ts, p, nativeTrans.OPEMPTY);
			if (nt.m_etimeDebug == 0) {
				nt.m_etimeDebug = System.currentTimeMillis();
				nt.m_requestDebug = "DELETE";
			}
			
			if (hasElementAuth(ts, p, "USER_DELETE")) {
				// A null version list ends this case without dispatching.
				nt.m_emptyList = m_env.m_cmdUserVersion.getVersions(eid, ts);
				if (nt.m_emptyList == null) {
					break;
				}
				
				// Folders skip retentionCheck. Other elements are dispatched only if no content
				// location is still under retention.
				if (isFolder) {   
					compoundDispatch(ts, nt);	// no need to check retention
				} else if (retentionCheck(ts, eid, nt)) {
					compoundDispatch(ts, nt);
				}
			}
			
			break;
			
		case asysCmnd.NATIVE_USR_ADDELEMENTBATCH:
			nt = getTrans(ts, p, nativeTrans.OPBATCH);
	      	// The response defaults to the original request's parameters and data before any stage
	      	// replaces them.
	      	ts.m_resParm = nt.m_orgParms;
	      	ts.m_resData = nt.m_orgData;
	      	// sclassExists checks every item's SecureClassID. Dispatch happens only if every class
	      	// already has a check token.
	      	if (sclassExists(ts)) {
	      		compoundDispatch(ts, nt);
	      	}
		    break;
		  
		case asysCmnd.NATIVE_USR_ADDRECYCLEBIN:
			nt = getTrans(ts, p, nativeTrans.OPARECYCLE);
			// Recycle-bin add and restore set the stage to ELEMENT each time this case runs, so
			// dispatch starts at the element handler.
			nt.m_stage = nativeTrans.ELEMENT;
			if (hasElementAuth(ts, p, "USER_DELETE")) {
				compoundDispatch(ts, nt);
			}			
			break;
			
      	case asysCmnd.NATIVE_USR_RESTRECYCLEBIN:
      		nt = getTrans(ts, p, nativeTrans.OPRRECYCLE);
      		nt.m_stage = nativeTrans.ELEMENT;
    		if (hasElementAuth(ts, p, "USER_DELETE")) {
    			compoundDispatch(ts, nt);
    		}			
      		break;
     
      	case asysCmnd.NATIVE_USR_EMPTYELEMENTS:
     		nt = getTrans(ts, p, nativeTrans.OPEMPTY);
     		
     		asysParmList eList = new asysParmList();
     		// The counter is reset here so it counts only the elements refused in this pass.
     		nt.m_cntNoAuth = 0;
     		asysParmList plist = (asysParmList)nt.m_orgData;
 			if (plist != null) {
 				for (int i = 0; i < plist.count(); i++) {
 					asysParmHashtable h= (asysParmHashtable)plist.get(i);
 					eid = h.getValue("eid");
 					// This overload flags the pending token with m_contNoAuth when the check
 					// leaves state 7.
 					if (hasElementAuth(ts, eid, "USER_DELETE")) {
 						eList.add(h);
 					} else {
 						// If a check leaves state 1 or 7, the method returns at once. The
 						// remaining elements are not checked and no response is built.
 						if (ts.m_state == 1 ||
 								ts.m_state == 7) {
 							return;				
 						}
 						nt.m_cntNoAuth++;
 					}
 				}
 			}
     		// Only the authorized elements are passed on for version lookup.
     		nt.m_emptyList = m_env.m_cmdUserVersion.getVersions(eList, ts);
			if (nt.m_emptyList == null) {
				break;
			}
			// If any versions are left to empty, the normal pipeline handles them and the refusal
			// report below is skipped.
			if (((asysParmList)nt.m_emptyList).count() > 0) {
				compoundDispatch(ts, nt);
				break;
			} 
			
			// Nothing is left to empty, but some elements were refused. The response carries
			// deleteall=No and message 6810 is logged with the count, so three refused elements
			// fill %1 with "3".
			if (nt.m_cntNoAuth != 0) {
    			asysParmHashtable p1 = new asysParmHashtable();
    			p1.setValue("deleteall", "No");
    			ts.m_resParm = p1;
    			m_env.m_kernal.m_shell.m_compLog.logMessage(6810, 
    					"One or more elements were not emptied from the recycle bin. " +
    					"%1 elements were not authorized for deletion.",
    					Integer.toString(nt.m_cntNoAuth), "");
			}
			
			// stop processing further, return the response
			ts.m_state = 8;
			nt.m_action = nativeTrans.QUIT;
				
			break;
			
		case asysCmnd.NATIVE_USR_EMPTYELEMENTSSHED:
			// Flags 3 marks the completion pass of a scheduled empty. The counts are reported back
			// to the scheduler instead of starting new work. rCode 3 selects the "not emptied"
			// text; any other code appends m_errMsg to the success text.
			if (ts.m_trans.m_flags == 3) {
				String desc = null;
				int	retCode = ts.m_trans.m_rCode;
				asysParmHashtable h = (asysParmHashtable)ts.m_trans.m_parm;
				String	execid = h.getValue("execid");
				String	taskid = h.getValue("taskid");
				String	srcMach = h.getValue("smach");
				String	srcAgent = h.getValue("sagent");
				String count = h.getValue("count");
				
			   
			    if (ts.m_trans.m_rCode == 0x3) {
			    	desc = count + " elements have not been emptied from the "+ m_env.m_ourId + " recycle bin.";		
			    } else {
			    	desc = count + " elements have been successfully emptied from the "+ m_env.m_ourId + " recycle bin. " + ts.m_trans.m_errMsg;
			    }
			   	
				// SCHED_FINISHED is sent to agent sagent on machine smach only when both execid
				// and taskid are non-empty. State 8 is set in either case.
				if (execid != null && execid.length() > 0 &&
					taskid != null && taskid.length() > 0) {
					asysTransact ft;
				   	ft = m_env.m_kernal.m_shell.newTransact(asysCmnd.SCHED_FINISHED, 1);
					asysParmHashtable rh = new asysParmHashtable();
					rh.setValue("execid", execid);
					rh.setValue("taskid", taskid);
					rh.setValue("code", String.valueOf(retCode));
					rh.setValue("description", desc);
					ft.m_parm = rh;
					m_env.m_kernal.m_shell.send(ft, srcAgent,srcMach);
				}
				ts.m_state = 8;
				break;
			}
			nt = getTrans(ts, p, nativeTrans.OPEMPTY);
			// On the normal path, the versions of every element in the original data list are
			// emptied, with no per-element authorization check.
			nt.m_emptyList = m_env.m_cmdUserVersion.getVersions((asysParmList)nt.m_orgData, ts);
			if (nt.m_emptyList == null) {
				break;				
			}
			compoundDispatch(ts, nt);	
			break;
				
	    case asysCmnd.NATIVE_USR_REPLACECONTENT: 
	    	nt = getTrans(ts, p, nativeTrans.OPREPLACE);
			if (nt.m_etimeDebug == 0) {
				nt.m_etimeDebug = System.currentTimeMillis();
				nt.m_requestDebug = "REPLACE";
			}
	    	if (hasElementAuth(ts, p, "USER_REVISE")) {
	    		compoundDispatch(ts, nt);
	    	}
	    	break;
	    	
	    case asysCmnd.NATIVE_USR_UPDFILESIZE:
	    	nt = getTrans(ts, p, 5);
	      	ts.m_resParm = nt.m_orgParms;
	      	ts.m_resData = nt.m_orgData;
	      	// The UPDFILESIZE stage makes compoundDispatch read the file details from ts.m_data
	      	// and update the size through the content handler.
	      	nt.m_stage = nativeTrans.UPDFILESIZE;
	        compoundDispatch(ts, nt);
	    	break;
	    	
	    case asysCmnd.NATIVE_USR_UPDCONTENTRETENTION:
	    	nt = getTrans(ts, p, nativeTrans.OPRETRIEVEARC);
	    	if (hasElementAuth(ts, p, "USER_UPDATE")) {
	    		compoundDispatch(ts, nt);
	    	}
	    	break; 
	    	
	    case asysCmnd.NATIVE_USR_GETCONTENTS: 
	    	nt = getTrans(ts, p, nativeTrans.OPRETRIEVES);
	    	if (hasElementAuth(ts, p, "USER_VIEW")) {
	    		compoundDispatch(ts, nt);
	    	}
	    	break;
	    	
	    case asysCmnd.NATIVE_USR_COPYCONTENT:   
	    	nt = getTrans(ts, p, nativeTrans.OPCOPY);
			if (nt.m_etimeDebug == 0) {
				nt.m_etimeDebug = System.currentTimeMillis();
				nt.m_requestDebug = "COPY";
			}
	    	if (hasElementAuth(ts, p, "USER_ANY") &&
	    			hasSClassAuth(ts, p)) {
	    		compoundDispatch(ts, nt);
	    	}
	    	
	    	break;
	    	
	    case asysCmnd.NATIVE_USR_MIGCONTENT: 
	    	nt = getTrans(ts, p, nativeTrans.OPMIG);
			if (nt.m_etimeDebug == 0) {
				nt.m_etimeDebug = System.currentTimeMillis();
				nt.m_requestDebug = "MIGRATE";
			}
	     	if (hasElementAuth(ts, p, "USER_ANY")) {
	    		compoundDispatch(ts, nt);
	    	}
	    	
	    	break;
	    	
	    case asysCmnd.NATIVE_USR_COPYDONE:
	    	nt = getTrans(ts, p, nativeTrans.OPCOPY);
	    	setCopyResponse(ts, nt, p);
	    	compoundDispatch(ts, nt);
			break;
	    	
	    case asysCmnd.EXT_USR_CREELEMENT:
	    	nt = getTrans(ts, p, 6);
			// Returns a freshly generated element id at once. compoundDispatch is not called, so
			// no stage runs and no finish line is logged.
			String elementid = m_env.m_cmdUserElement.makeId(null);
	 		asysParmHashtable pret = new asysParmHashtable();
	 		pret.setValue("elementid", elementid);
	 		ts.m_resParm = pret;
	 		ts.m_state = 8;
	 		// stop processing further, return the response
			nt.m_action = nativeTrans.QUIT;
	 		break;

	    case asysCmnd.NATIVE_SCHED_DELELEMENT:
			// The report-back path runs only when flags is 3 and the environment's schedStopFlag
			// is set; otherwise the deletion goes through the pipeline below.
			if (ts.m_trans.m_flags == 3 && m_env.schedStopFlag) {
				String desc = null;
				int	retCode = ts.m_trans.m_rCode;
				asysParmHashtable h = (asysParmHashtable)ts.m_trans.m_parm;
				String	execid = h.getValue("execid");
				String	taskid = h.getValue("taskid");
				String	srcMach = h.getValue("smach");
				String	srcAgent = h.getValue("sagent");
				String count = h.getValue("count");
				h.getValue("lasteid");

			    if (ts.m_trans.m_rCode == 0x3) {
			    	int errCnt = ts.m_trans.m_schedulerDeleteErrorCnt;
			    	int success = Integer.parseInt(count) - errCnt;
			    	// A return code of 3 sets schedDeleteContinueFlag before the scheduler is told
			    	// that nothing was deleted.
			    	m_env.schedDeleteContinueFlag = true;
			    	desc = count + " elements have not been deleted from the " + m_env.m_ourId + " delete scheduler.";
			    } else {
			    	desc = count + " elements have been requested to be deleted by the deletescheduler " + m_env.m_ourId + "" + ts.m_trans.m_errMsg;
			    }

				if (execid != null && execid.length() > 0 &&
					taskid != null && taskid.length() > 0) {
					asysTransact ft;
				   	ft = m_env.m_kernal.m_shell.newTransact(asysCmnd.SCHED_FINISHED, 1);
					asysParmHashtable rh = new asysParmHashtable();
					rh.setValue("execid", execid);
					rh.setValue("taskid", taskid);
					rh.setValue("code", String.valueOf(retCode));
					rh.setValue("description", desc);
					ft.m_parm = rh;
					m_env.m_kernal.m_shell.send(ft, srcAgent,srcMach);
				}
				ts.m_state = 8;
				break;
			}
			nt = getTrans(ts, p, nativeTrans.OPDELETESCHED);
			if (nt.m_etimeDebug == 0) {
				nt.m_etimeDebug = System.currentTimeMillis();
				nt.m_requestDebug = "SCHEDDELETE";
			}
			nt.m_emptyList = m_env.m_cmdUserVersion.getVersions((asysParmList)nt.m_orgData, ts);
			if (nt.m_emptyList != null) {
				compoundDispatch(ts, nt);
			}
			// This test runs whether or not dispatch happened, so a nativeTrans already at QUIT
			// also sets the continue flag.
			if (nt.m_action == nativeTrans.QUIT) {
				m_env.schedDeleteContinueFlag = true;
			}
			break;
		}
	}
	
	/**
	 * Resolves the nativeTrans in three steps. First the "trans" private value on ts; then a map
	 * entry keyed by "transid", which is removed so it is used once; otherwise a new one built
	 * from the original transaction. A vmach of "hostA:7000" gives machine "hostA" and port 7000.
	 * Only the first two parts are used, so "a:1:2" gives port 1, and a non-numeric port throws
	 * NumberFormatException.
	 */
	private nativeTrans getTrans(asysTransState ts, asysParmHashtable p, int opType)
	{
		nativeTrans nt = (nativeTrans)ts.getPrivate("trans");
		if (nt == null) {
			String transId = p.getValue("transid");
			String vmach = p.getValue("vmach");
			nt = getTrans(transId);
			if (nt != null) {
				removeTrans(transId);
				ts.setPrivate("trans", nt);
			} else {
				nt = new nativeTrans();
				nt.m_op = opType;
				nt.m_orgParms = (asysParmHashtable)ts.m_trans.m_parm;
				nt.m_orgData = ts.m_trans.m_data;
		    	nt.m_orgCmd = ts.m_trans.m_cmd;
		    	
		    	// virtual target given as "machine:port"
		    	if (vmach.length() >0 
		    			&& vmach.split(":").length > 1){
			    	String[] virtaulTarget = vmach.split(":");
			    	nt.m_virtaulTargetMach = virtaulTarget[0];
			    	nt.m_virtaulTargetPort = Integer.parseInt(virtaulTarget[1]);
		    	}
				ts.setPrivate("trans", nt);

			}
		}
		return nt;
	}
	
	/**
	 * The token is looked up by the SCLA class. When it is missing, a request is added and state 7
	 * is set so the caller skips dispatch.
	 */
	private boolean hasSClassAuth(asysTransState ts, asysParmHashtable p)
	{ 
		String userSClass = p.getValue("SCLA");
		asysTransState.authToken at = ts.m_auth.getAccessToken(userSClass, "USER_CREATE");
		if (at == null) {
			ts.m_auth.addAccessToken(userSClass, "USER_CREATE");
			ts.m_state = 7;
			return false;
		} else {
			return true;
		}
	}

	/**
	 * For BATCHGET, every EID in the bundle must pass and the loop stops at the first failure. An
	 * empty bundle returns false because ret starts false. An element whose security class lookup
	 * returns "" counts as not authorized.
	 */
	private boolean hasElementAuth(asysTransState ts, asysParmHashtable p, String auth)
	{
		boolean ret = false;
		StringBuffer err = new StringBuffer();
		if (p.m_id != null && p.m_id.equals("BATCHGET")) {	// BatchGet
			asysParmBundle pb = (asysParmBundle)ts.m_data;
			for (int i = 0; i < pb.count(); i++) {
				asysParmHashtable ph = (asysParmHashtable)pb.get(i);
				String eid = ph.getValue("EID");
				ret = false;
				String uSClass = m_env.m_cmdUserElement.getElementSClass(ts, eid, err);
				if (!uSClass.equals("")) {
					ret = m_env.beenAuthorized(ts, eid, uSClass, auth);
				}
				if (ret == false) {
					break;
				}
			}
		} else {
			String eid = nativeCmdUsrElement.convertExternalId(p.getValue("EID"));
			String uSClass = m_env.m_cmdUserElement.getElementSClass(ts, eid, err);
			if (!uSClass.equals("")) {
			ret = m_env.beenAuthorized(ts, eid, uSClass, auth);
			}
		}
		return ret;
	}
	
	/**
	 * If beenAuthorized leaves state 7, the pending token is marked m_contNoAuth. It is looked up
	 * by element id when the class is "ACL" and by class otherwise.
	 */
	private boolean hasElementAuth(asysTransState ts, String eid, String auth1)
	{
		
		boolean ret = false;
		StringBuffer err = new StringBuffer();
		eid = nativeCmdUsrElement.convertExternalId(eid);
		String uSClass = m_env.m_cmdUserElement.getElementSClass(ts, eid, err);
		if (!uSClass.equals("")) {
			ret = m_env.beenAuthorized(ts, eid, uSClass, auth1);
			if (ts.m_state == 7) {
				asysTransState.authToken at = null;
				if(uSClass.equals("ACL")){
					at = ts.m_auth.getAccessToken(eid, auth1);
				} else {
					at = ts.m_auth.getAccessToken(uSClass, auth1);
				}	
				at.m_contNoAuth = true;
			}
		}
		return ret;
	}
	
	/**
	 * Unlike hasSClassAuth, this does not stop at the first missing class. A token request is
	 * added for every missing class in one pass, and the method returns false if any was missing.
	 */
	private boolean sclassExists (asysTransState ts) {
		boolean ret = true;
		asysParmBundle b = (asysParmBundle)ts.m_trans.m_data;
		for (int i = 0; i < b.count(); i++) {
			asysParmHashtable e = (asysParmHashtable)b.get(i);
			String userSClass = e.getValue("SecureClassID");
			asysTransState.authToken at = ts.m_auth.getCheckClassToken(userSClass);
			if (at == null) {
				ts.m_auth.addCheckClassToken(userSClass);
				ts.m_state = 7;
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * First the handler for the current stage runs; it is expected to set nt.m_action. The action
	 * switch then decides what follows. The START stage has no handler here, so only its action is
	 * acted on.
	 */
	private void compoundDispatch(asysTransState ts, nativeTrans nt)
	{
		// internal stage
		if (nt.m_stage == nativeTrans.ARCHIVE) {
			m_env.m_cmdUserContent.handleCompoundTrans(ts, nt);
		} else if (nt.m_stage == nativeTrans.ELEMENT) {
			m_env.m_cmdUserElement.handleCompoundTrans(ts, nt);
		} else if (nt.m_stage == nativeTrans.CONTAINER) {
			m_env.m_cmdUserContainer.handleCompoundTrans(ts, nt);
		} else if (nt.m_stage == nativeTrans.INDEX) {
			m_env.m_cmdUserIndex.handleCompoundTrans(ts, nt);
		} else if (nt.m_stage == nativeTrans.UPDFILESIZE) {
			asysParmFile pf = (asysParmFile)ts.m_data;
			asysParmHashtable ph = (asysParmHashtable)ts.m_parm;
			// FileDiff holds the size change as text. It is parsed into m_fileSize only when
			// present and non-empty.
			String diffSize = ph.getValue("FileDiff"); 
		
			nt.m_putId = pf.m_uniqueId;
			nt.m_putKey = pf.m_key;
			nt.m_checksum = pf.m_checksum;
			// A target volume such as "vol01::AFTER::2048" splits into volume "vol01" and
			// size-after 2048. Without the marker, the size-after is set to -1.
			if (pf.m_targetVol != null && pf.m_targetVol.indexOf("::AFTER::") > -1) {
				String[] tmp = pf.m_targetVol.split("::AFTER::");
				nt.m_putVol = tmp[0];
				nt.m_putSizeAfter = Long.parseLong(tmp[1]);
			} else {
				nt.m_putVol = pf.m_targetVol;
				nt.m_putSizeAfter = -1;
			}
			nt.m_putSize = pf.m_size;
			if (diffSize != null && !diffSize.equals("")) {
				nt.m_fileSize = Long.parseLong(diffSize);
			}
			m_env.m_cmdUserContent.updateFileSize(ts, nt);
		}
		
		switch (nt.m_action) {
			case nativeTrans.FILEGET:
				setupFileGet(ts, nt);
				break;

			case nativeTrans.FILEPUT:
				setupFilePut(ts, nt);
				break;

			case nativeTrans.FILEPUTS:
				setupBatchFilePut(ts, nt);
				break;

			// NEXTSTAGE resets the sub-state and recurses in the order START, ARCHIVE, ELEMENT,
			// CONTAINER, INDEX. After INDEX, the response is set to the original parameters and
			// the action to QUIT.
			case nativeTrans.NEXTSTAGE:
				nt.m_subState = 0;
				if (nt.m_stage == nativeTrans.START) {
					nt.m_stage = nativeTrans.ARCHIVE;
					compoundDispatch(ts, nt);
				} else if (nt.m_stage == nativeTrans.ARCHIVE) {
					nt.m_stage = nativeTrans.ELEMENT;
					compoundDispatch(ts, nt);
				} else if (nt.m_stage == nativeTrans.ELEMENT) {
					nt.m_stage = nativeTrans.CONTAINER;
					compoundDispatch(ts, nt);
				} else if (nt.m_stage == nativeTrans.CONTAINER) {
					nt.m_stage = nativeTrans.INDEX;
					compoundDispatch(ts, nt);
				} else if (nt.m_stage == nativeTrans.INDEX) {
					ts.m_resParm = nt.m_orgParms;
					nt.m_action = nativeTrans.QUIT;
				}
				break;

			case nativeTrans.QUIT:
			  	// Logs only if a start time was recorded. The id falls back to m_putId when the
			  	// element id is blank, and nothing is logged if both are empty. DELETE, REPLACE
			  	// and SCHEDDELETE log at level 2; other requests log at level 5.
			  	if (nt.m_etimeDebug != 0) {
			  		long etime = System.currentTimeMillis() - nt.m_etimeDebug;
			  		String id = nt.m_elementId.trim();
			  		if (id.length() < 1) {
			  			id = nt.m_putId;
			  		}
			  		if (id.length() > 0) {
			  			int debugLevel = 5;
			  			if (nt.m_requestDebug.equals("DELETE")
			  					|| nt.m_requestDebug.equals("REPLACE")
			  					|| nt.m_requestDebug.equals("SCHEDDELETE")){
			  				debugLevel = 2;
			  			}

			  			m_log.debug(debugLevel, "%1 FINISH TRANS (%2)",
		  					nt.m_requestDebug + nt.m_stage,
		  					ts.m_trans.m_srcMach + "/" + id + " : " + Long.toString(etime) + "ms");
			  		}
			  	}
				break;

			case nativeTrans.ARCINFOGET:
				setupArcInfoGet(ts, nt);
				break;
			
			case nativeTrans.FILESGET:
				setupFilesGet(ts, nt);
				break;	
			
			case nativeTrans.FILECOPY:
				setupFileCopy(ts, nt);
				break;	
		}
	}

	/**
	 * Builds comma-joined archive and server lists in matching order, so targets [A,B] with
	 * servers [s1,s2] give "A,B" and "s1,s2". The location at the same index in m_locs supplies
	 * each archive's file key, so m_locs needs at least as many entries as m_targets.
	 */
	private void setupArcInfoGet(asysTransState ts, nativeTrans nt)
	{
		asysParmHashtable ph = new asysParmHashtable();
		asysParmHashtable ph_locs = new asysParmHashtable();
		StringBuffer archiveInfo = new StringBuffer();
		StringBuffer serverInfo = new StringBuffer();
		
		domainSnapshot dss = (domainSnapshot) nt.m_domainInfo;
		for (int i = 0; i < dss.m_targets.size(); i++) {
			String archiveId = (String) dss.m_targets.get(i);
			archiveInfo.append(archiveId);
			serverInfo.append((String) dss.m_tServerAddr.get(i));
			if (i < dss.m_targets.size() - 1) {
				archiveInfo.append(",");
				serverInfo.append(",");
			}
			
			// map archiveId to the file key of the matching location
			nativeTrans.ContentLoc cl = (nativeTrans.ContentLoc)nt.m_locs.get(i);		
			ph_locs.setValue(archiveId, cl.m_fileKey);					
		}
		
		ph.setValue("archives", archiveInfo.toString());
		ph.setValue("servers", serverInfo.toString());
		// The new id is sent as the response id and is also the map key, so a later command can
		// find this nativeTrans again.
		ph.m_id = Integer.toString(makeTransId());
		ts.m_resParm = ph;
		ts.m_resDatType = 6;
		ts.m_state = 8;
		ts.m_resData = ph_locs;

		addTrans(Integer.parseInt(ph.m_id), nt);
	}
		
	private void setupFilePut(asysTransState ts, nativeTrans nt)
	{
		asysParmRedirect r = new asysParmRedirect();
		// The virtual target replaces the real one only when its machine is non-empty and its port
		// is non-zero.
		if(!nt.m_virtaulTargetMach.equalsIgnoreCase("")
					&& nt.m_virtaulTargetPort != 0){
			r.m_mach = nt.m_virtaulTargetMach;
			r.m_port = nt.m_virtaulTargetPort;
		}else{
			r.m_mach = nt.m_targetMach;
			r.m_port = nt.m_targetPort;
		}
		r.m_agent = nt.m_targetAgent;
		r.m_type = asysParmRedirect.REDIR_TYPE_PUT;
		r.m_srcEngine = m_env.m_ourId;
		r.m_transId = makeTransId();
		
		asysParmFile f = new asysParmFile();
		f.m_srcFile = nt.m_srcFile;
		// When checksums are optional, the per-transaction flag chooses the fixed code or "0";
		// otherwise the global checksum setting is sent.
		if (asysAgentData.m_checkSumOptional) {
			if (nt.m_checksumEnabled) {
				f.m_checksum = Integer.toString(1940);
			} else {
				f.m_checksum = "0";
			}
		} else {
			f.m_checksum = Integer.toString(asysAgentData.m_checkSum);
		}
		// An empty m_putId means no id was assigned yet, so a new element id is generated for the
		// stored file.
		if (nt.m_putId.equals("")) {
			f.m_uniqueId = m_env.m_cmdUserElement.makeId(null);
		} else {
			f.m_uniqueId = nt.m_putId;
		}
		f.m_targetVol = nt.m_targetVol;
		f.m_filters = nt.m_filters;
		f.m_filterParms = nt.m_filterParms;
		
		// The size is sent only for a byte-stream source. For a named file it is left unset.
		if (nt.m_srcFile.equalsIgnoreCase("$BYTESTREAM$")) {
			f.m_size = nt.m_fileSize;
		}
		
		ts.m_resParm = r;
		ts.m_resData = f;
		ts.m_resDatType = 1;

		ts.m_state = 8;
		addTrans(r.m_transId, nt);
	}
	
	private void setPutResponse(asysTransState ts, nativeTrans nt, asysParmHashtable p)
	{
		String rCode = p.getValue("rcode");
		nt.m_putRcode = rCode;
		// Only rcode "0" copies back the stored file's id, volume, key, size and checksum; any
		// other code records reason and error text instead.
		if (rCode.equals("0")) {
			asysParmFile f = (asysParmFile)ts.m_trans.m_data;
			nt.m_putId = f.m_uniqueId;
			if (f.m_targetVol != null && f.m_targetVol.indexOf("::AFTER::") > -1) {
				String[] tmp = f.m_targetVol.split("::AFTER::");
				nt.m_putVol = tmp[0];
				nt.m_putSizeAfter = Long.parseLong(tmp[1]);
			} else {
				nt.m_putVol = f.m_targetVol;
				nt.m_putSizeAfter = -1;
			}
			nt.m_putKey = f.m_key;
			nt.m_putSize = f.m_size;
			nt.m_checksum = f.m_checksum;
		} else {
			nt.m_putReason = p.getValue("reason");
			nt.m_putErrMsg = p.getValue("errmsg");
		}
	}
		
	private void setupFileCopy(asysTransState ts, nativeTrans nt)
	{
		asysParmRedirect r = new asysParmRedirect();
		if(!nt.m_virtaulTargetMach.equalsIgnoreCase("")
					&& nt.m_virtaulTargetPort != 0){
			r.m_mach = nt.m_virtaulTargetMach;
			r.m_port = nt.m_virtaulTargetPort;
		}else{
			r.m_mach = nt.m_targetMach;
			r.m_port = nt.m_targetPort;
		}
		r.m_agent = nt.m_targetAgent;
		r.m_type = asysParmRedirect.REDIR_TYPE_COPY;
		r.m_srcEngine = m_env.m_ourId;
		r.m_transId = makeTransId();

		// The archive id, address and volume are read from the current response parameters before
		// ts.m_resParm is replaced by the redirect.
		asysParmHashtable op = (asysParmHashtable) ts.m_resParm;
		String uniqueId = "";
		if (nt.m_putId.equals("")) {
			uniqueId = m_env.m_cmdUserElement.makeId(null);
		} else {
			uniqueId = nt.m_putId;
		}

		String retention = "";
	
	    // take the retention from the file key unless it is already set as filter
		if (!nt.m_filters.equals("$RETENTION$")) {		
			int retpos = nt.m_fileKey.indexOf('R');
		    if (retpos > 0) {
		    	retention = nt.m_fileKey.substring(retpos+1);
		    	nt.m_filters = "$RETENTION$";
		    	nt.m_filterParms = retention;
		    }	
		} else {
			retention = nt.m_filterParms;
		}
				
		// COPYFILE request is sent without filters
		asysParmHashtable p = new asysParmHashtable();		
		p.setValue("archiveid", op.getValue("archiveid"));
		p.setValue("addr", op.getValue("addr"));
		p.setValue("key", nt.m_fileKey);
		p.setValue("uniqueId", uniqueId);
		p.setValue("size", Long.toString(nt.m_fileSize));
		p.setValue("volume", op.getValue("volume"));
		p.setValue("filters", "");
		p.setValue("filterParms", "");
			
		ts.m_resParm = r;
		ts.m_resData = p;
		ts.m_resDatType = 1;
        
		ts.m_state = 8;
		addTrans(r.m_transId, nt);	
	}
	
	
	private void setCopyResponse(asysTransState ts, nativeTrans nt, asysParmHashtable p)
	{
		String rCode = p.getValue("rcode");
		nt.m_putRcode = rCode;
		if (rCode.equals("0")) {
			// Only the first file in the returned list is used.
			asysParmList l = (asysParmList)ts.m_trans.m_data;
			asysParmFile f = (asysParmFile)l.get(0);
			nt.m_putId = f.m_uniqueId;
			nt.m_putVol = f.m_targetVol;
			nt.m_putKey = f.m_key;
			nt.m_putSize = f.m_size;
			
			boolean found = false;
			// A new location is added to m_migLocs only if the copy agent is not already one of
			// the element's archives. Stored times are seconds and are multiplied by 1000 for
			// Timestamp, so 10 becomes 10,000 ms.
			for (int i=0; i< nt.m_locs.size(); i++){
				nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc)nt.m_locs.elementAt(i);
				if (nt.m_copyAgent.equals(cloc.m_archiveId)){
					found = true;
					break;
				}
			}
			
			if (found != true){
				nativeTrans.ContentLoc cloc = nt.newLoc();
				cloc.m_elementId = nt.m_elementId;
				cloc.m_volumeId = nt.m_putVol;
				cloc.m_fileKey = nt.m_putKey;
				cloc.m_fileSize = nt.m_putSize;
				cloc.m_blockSize = nt.m_blockSize;
				cloc.m_createDate = new Timestamp(nt.m_createTime * 1000L);
				cloc.m_lastAccess = new Timestamp(nt.m_lastAccess * 1000L);
				cloc.m_contentType = 1;
				cloc.m_contentClassId = nt.m_targetCClass;
				cloc.m_archiveId = nt.m_copyAgent;
				if(nt.m_migLocs == null){
					nt.m_migLocs = new Vector<nativeTrans.ContentLoc>();
				}
				nt.m_migLocs.addElement(cloc);			
			}
		} else {
			nt.m_putReason = p.getValue("reason");
			nt.m_putErrMsg = p.getValue("errmsg");
		}
	}
		
	private void setupFileGet(asysTransState ts, nativeTrans nt)
	{
		asysParmRedirect r = new asysParmRedirect();
		if(!nt.m_virtaulTargetMach.equalsIgnoreCase("")
					&& nt.m_virtaulTargetPort != 0){
			r.m_mach = nt.m_virtaulTargetMach;
			r.m_port = nt.m_virtaulTargetPort;
		}else{
			r.m_mach = nt.m_targetMach;
			r.m_port = nt.m_targetPort;
		}
		r.m_agent = nt.m_targetAgent;
		r.m_type = asysParmRedirect.REDIR_TYPE_GET;
		r.m_srcEngine = m_env.m_ourId;
		r.m_transId = makeTransId();

		asysParmFile f = new asysParmFile();
		f.m_localFile = nt.m_srcFile;
		f.m_key = nt.m_fileKey;
		f.m_filters = nt.m_filters;
		f.m_filterParms = nt.m_filterParms;
		// The element id serves as the unique id, and the stored file key identifies the content
		// to fetch.
		f.m_uniqueId = nt.m_elementId;
		f.m_size = nt.m_fileSize;

		ts.m_resParm = r;
		ts.m_resData = f;
		ts.m_resDatType = 1;

		ts.m_state = 8;
		addTrans(r.m_transId, nt);
	}
		
	/**
	 * All items in the batch share one transaction id. The machine, port, agent and file come from
	 * each item (the archive selected for it).
	 */
	private void setupFilesGet(asysTransState ts, nativeTrans nt)
	{
		asysParmBundle rpb = new asysParmBundle();
		asysParmBundle fpb = new asysParmBundle();
		
		// One id is made for the whole batch and stored once in the map, so the single reply
		// restores the parent nativeTrans holding every item.
		int tranId = makeTransId();
		
		for(int i=0; i < nt.m_batchPuts.size(); i++){
			nativeTrans tt = (nativeTrans) nt.m_batchPuts.get(i);
			asysParmRedirect r = new asysParmRedirect();
			if(!tt.m_virtaulTargetMach.equalsIgnoreCase("")
						&& tt.m_virtaulTargetPort != 0){
				r.m_mach = tt.m_virtaulTargetMach;
				r.m_port = tt.m_virtaulTargetPort;
			}else{
				r.m_mach = tt.m_targetMach;
				r.m_port = tt.m_targetPort;
			}
			
			r.m_agent = tt.m_targetAgent;
			r.m_type = asysParmRedirect.REDIR_TYPE_GET;
			r.m_srcEngine = m_env.m_ourId;
			r.m_transId = tranId;

			asysParmFile f = new asysParmFile();
			// Each file is tagged with its item's target agent.
			f.m_id =  tt.m_targetAgent;
			f.m_localFile = tt.m_srcFile;
			f.m_key = tt.m_fileKey;
			f.m_filters = tt.m_filters;
			f.m_filterParms = tt.m_filterParms;
			f.m_uniqueId = tt.m_elementId;
			f.m_size = tt.m_fileSize;
			
			rpb.add(r);
			fpb.add(f);
		}

		// ts.m_descr marks the response as a batch get.
		ts.m_descr = "BATCHGET";
		ts.m_resParm = rpb;
		ts.m_resData = fpb;
		ts.m_resDatType = 1;

		ts.m_state = 8;
		addTrans(tranId, nt);
	}

	private boolean retentionCheck(asysTransState ts, String eid, nativeTrans nt)
	{
		// If getElementArchives returns false, no location is checked and deletion is allowed.
		if (m_env.m_cmdUserContent.getElementArchives(ts, eid, nt)) {
			long currenttime = asysAgent.getCurrentTimeMillis();
			for(int i=0; i<nt.m_locs.size(); i++) {
				nativeTrans.ContentLoc cl = (nativeTrans.ContentLoc) nt.m_locs.get(i);			
				// A period of -1 means keep forever and refuses at once with code 3 and reason
				// 6866. A period of 0 allows deletion immediately, and later locations are not
				// examined.
				if (cl.m_retentionPeriod == -1) {
					ts.m_resRcode = 0x3;
					ts.m_resReason = 6866;
					ts.m_resDefMsg = "The retention period was not overdue (%1).";
					ts.m_resIns1 = cl.m_fileKey + ", forever";
					ts.m_state = 8;
					return false;
				} else if (cl.m_retentionPeriod == 0) {
					return true;
				} else {
					// The period is in seconds. A file written at time W with a period of 86400
					// becomes deletable at W + 86,400,000 ms.
					long retentiontime = cl.m_writeDate.getTime() + (cl.m_retentionPeriod * 1000L);
			
					if (m_env.m_debuggerId != null &&
							m_env.m_debuggerId.length() > 0) {
						asysAgent.m_debugTracer.logMessage(m_env.m_debuggerId,
								"nativeCmdUsrCompound",
								"retentionCheck(" + eid + ")," +
								"current(" + currenttime + ")" + ":" + 
								m_env.m_idFormatter.format(new Date(currenttime)) + "," +
								"retentiontime(" + retentiontime + ")" + ":" + 
								m_env.m_idFormatter.format(new Date(retentiontime)));
					}
			
					// The first location still under retention refuses the delete, and its file
					// key and due date go into the message insert.
					if(currenttime < retentiontime) {
						ts.m_resRcode = 0x3;
						ts.m_resReason = 6866;
						ts.m_resDefMsg = "The retention period was not overdue (%1).";
						String dateStr = m_env.m_idFormatter.format(new Date(retentiontime));
						ts.m_resIns1 = cl.m_fileKey + "," + dateStr;
						ts.m_state = 8;
						return false;
					}
				}
			}
		}
		return true;
	}
	
	private void setGetResponse(asysTransState ts, nativeTrans nt, asysParmHashtable p)
	{
		String rCode = p.getValue("rcode");
		nt.m_getRcode = rCode;
		// Reason and error text are recorded only for a non-zero code. On success only the code is
		// kept.
		if (!rCode.equals("0")) {
			nt.m_getReason = p.getValue("reason");
			nt.m_getErrMsg = p.getValue("errmsg");
		}
	}
	
	/**
	 * The whole batch goes to one target under one transaction id, and the file list is sent as
	 * data type 2.
	 */
	private void setupBatchFilePut(asysTransState ts, nativeTrans nt)
	{
		asysParmRedirect r = new asysParmRedirect();
		if(!nt.m_virtaulTargetMach.equalsIgnoreCase("")
					&& nt.m_virtaulTargetPort != 0){
			r.m_mach = nt.m_virtaulTargetMach;
			r.m_port = nt.m_virtaulTargetPort;
		}else{
			r.m_mach = nt.m_targetMach;
			r.m_port = nt.m_targetPort;
		}
		r.m_agent = nt.m_targetAgent;
		r.m_type = asysParmRedirect.REDIR_TYPE_PUT;
		r.m_srcEngine = m_env.m_ourId;
		r.m_transId = makeTransId();
		
		asysParmList all = new asysParmList();

		for (int i = 0; i < nt.m_batchPuts.size(); i++) {
			nativeTrans.batchItem bi = (nativeTrans.batchItem)nt.m_batchPuts.elementAt(i);
			asysParmFile f = new asysParmFile();
			f.m_srcFile = bi.m_srcFile;
			if (asysAgentData.m_checkSumOptional) {
				if (bi.m_checksumEnabled) {
					f.m_checksum = Integer.toString(1940);
				} else {
					f.m_checksum = "0";
				}
			} else {
				f.m_checksum = Integer.toString(asysAgentData.m_checkSum);
			}
			if (bi.m_putId.equals("")) {
				f.m_uniqueId = m_env.m_cmdUserElement.makeId(null);
			} else {
				f.m_uniqueId = bi.m_putId;
			}
			f.m_targetVol = bi.m_targetVol;
			f.m_filters = nt.m_filters;
			f.m_filterParms = nt.m_filterParms;
			// A non-empty per-item filter replaces the batch-level filter and parameters for that
			// item.
			if (bi.m_filters != null && bi.m_filters.length() > 0) {
				f.m_filters = bi.m_filters;
				f.m_filterParms = bi.m_filterParms;
			}
			all.add(f);
		}
				
		ts.m_resParm = r;
		ts.m_resData = all;
		ts.m_resDatType = 2;

		ts.m_state = 8;
		addTrans(r.m_transId, nt);
	}
	
	private void setPutBatchResponse(asysTransState ts, nativeTrans nt, asysParmHashtable p)
	{
  		// The original command is restored before the stage handler runs.
  		ts.m_trans.m_cmd = nt.m_orgCmd;
		String rCode = p.getValue("rcode");
		nt.m_putRcode = rCode;
		if (rCode.equals("0")) {
			// The retention comes from the first "::" part of ts.m_descr, so "86400::x" gives
			// 86400. It stays 0 when ts.m_descr is empty.
			int retention = 0;
			if (ts.m_descr != null &&
					ts.m_descr.length() > 0) {
				String[]tmp = ts.m_descr.split("::");
				retention = Integer.parseInt(tmp[0]);
			}
			asysParmList all =  (asysParmList)ts.m_trans.m_data;

			// Returned files are matched to batch items by position, so item i receives the result
			// of file i.
			for (int i = 0; i < all.count(); i++) {
				nativeTrans.batchItem bi = (nativeTrans.batchItem)nt.m_batchPuts.elementAt(i);
				asysParmFile f = (asysParmFile)all.get(i);
				bi.m_putId = f.m_uniqueId;
				bi.m_putKey = f.m_key;
				bi.m_checksum = f.m_checksum;
				if (f.m_targetVol != null && f.m_targetVol.indexOf("::AFTER::") > -1) {
					String[] tmp = f.m_targetVol.split("::AFTER::");
					bi.m_putVol = tmp[0];
					bi.m_putSizeAfter = Long.parseLong(tmp[1]);
				} else {
					bi.m_putVol = f.m_targetVol;
					bi.m_putSizeAfter = -1;
				}
				bi.m_putSize = f.m_size;
				bi.m_retentionPeriod = retention;
				bi.m_blockSize = nt.m_blockSize;
				bi.m_autoWritable = nt.m_autoWritable;
			}
		} else {
			nt.m_putReason = p.getValue("reason");
			nt.m_putErrMsg = p.getValue("errmsg");
		}
		ts.m_trans.m_cmd = nt.m_orgCmd;
		ts.m_resParm = nt.m_orgParms;
		ts.m_resData = nt.m_orgData;
	}
	
	// For compound transaction ID
	private synchronized int makeTransId()
	{
		int ret = m_transId;
		m_transId++;
		return ret;
	}
	
	/**
	 * Stamps the id and last-used time on the nativeTrans. The sweeper uses the id to remove the
	 * entry under the same key and the time to measure how long it has been idle.
	 */
	private synchronized void addTrans(int id, nativeTrans utrans)
	{
		if (utrans != null) {
			utrans.setTransId(id);
			utrans.setLastUsedTime();
		}
		m_allTrans.put(Integer.toString(id), utrans);
	}
	
	/**
	 * A successful lookup refreshes the last-used time.
	 */
	private synchronized nativeTrans getTrans(String sid)
	{
		nativeTrans ret = m_allTrans.get(sid);
		if (ret != null) {
			ret.setLastUsedTime();
		}
		return ret;
	}
	
	/**
	 * When a debugger id is set, the map size is traced before the entry is removed.
	 */
	private synchronized void removeTrans(String sid)
	{
		if (m_env.m_kernal.m_shell.m_debuggerId != null &&
				m_env.m_kernal.m_shell.m_debuggerId.length() > 0) {
			asysAgent.m_debugTracer.logMessage(m_env.m_kernal.m_shell.m_debuggerId, 
				    "nativeCmdUsrCompound",  "removeTrans(),m_allTrans:" + m_allTrans.size());
		}
		m_allTrans.remove(sid);
	}
}
