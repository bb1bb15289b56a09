/*
 * Runs one revision of a workflow process definition and turns gateway requests and internal
 * messages into work on process instances. start() loads the instance, activity, history and
 * exception table names and checks the model's expressions. It then opens gateway and server
 * connections, sends the table details to the queue and timeout services, and loads the event
 * handlers. Both heavyHandler overloads pass instance-level work to a prodProcInst found through
 * an in-memory LRU cache, or built from its id when it is not cached. createProcInst builds the
 * user element and walks the model from its first activity through no-op nodes and or-splits,
 * collecting activity SQL in a dbDynamic. Only after that batch succeeds does it cache the
 * instance and send the queue, timeout and event notifications, and start() must have succeeded
 * before any handler runs because every request path reads the tables and connections it sets.
 */
package com.melrelix.agents.process.process.prod;

import com.melrelix.agents.data.asysAgentData;
import com.melrelix.agents.process.asysAgentProcess;
import com.melrelix.agents.process.asysConnectGateway;
import com.melrelix.agents.process.asysConnectSrvr;
import com.melrelix.agents.process.dbCreate;
import com.melrelix.agents.process.dbDynamic;
import com.melrelix.agents.process.transInternal;
import com.melrelix.agents.process.transInternalProc;
import com.melrelix.agents.process.transInternalQueue;
import com.melrelix.agents.process.transInternalTime;
import com.melrelix.apis.asys.asysUsrElement;
import com.melrelix.apis.asysadmin.asysAdmFieldType;
import com.melrelix.apis.asysadmin.asysAdmFieldTypeColl;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmField;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysDataParser;
import com.melrelix.util.asysPlainCounter;

import java.util.Hashtable;
import java.util.Vector;

//-----------------------------------------------------------------------
//   Begin class definition prodProcessor
//-----------------------------------------------------------------------
public class prodProcessor
{
//definition data
   private asysAgentProcess m_env;
   /**
    * Process definition id; joined with m_rev as "id:rev" in new instance ids and event load
    * errors, and as "id::rev" in the procdef attribute.
    */
   public String m_procId;
   public String m_rev;
   /**
    * User security class, passed to the server both when creating instance elements and when
    * asking whether a user holds a process authority.
    */
   public String m_userSClass;
   /**
    * Written only by start(): true once the table names are loaded and the model's expressions
    * pass, false on either failure.
    */
   private boolean m_acceptReqs = false;	//are requests currently accepted, i.e. workflow definitions are good?
   /**
    * Table names are empty until start() copies them from dbCreate.getInstTables; instance index
    * values and completion updates are written to m_instTable.
    */
   public String m_instTable;
   public String m_actTable;
   public String m_exptTable;
   public String m_histTable;

//connectivity
   public asysConnectGateway m_gatewayCon;
   /**
    * Opened in start(); every new instance's asysUsrElement is built on this connection, so
    * creation fails if start() has not run.
    */
   public asysConnectSrvr    m_xvarmCon;
   public prodModel          m_model;

//performance
   public asysPlainCounter   m_counts;

//events
   public prodEventsBase     m_events;

//-----------------------------------------------------------------------
//	definition accessor
//-----------------------------------------------------------------------
   public prodProcessor(asysAgentProcess e, String defId, String defRev, String usersClass,
									prodModel m)
   {
      // The constructor only stores references; tables, connections and event handlers stay unset
      // until start().
      m_env = e;
      m_procId = defId;
      m_rev = defRev;
      m_userSClass = usersClass;
      m_model = m;

      m_counts = new asysPlainCounter();
      // Seeds the total counter with an update of 0, so it is recorded before the first request
      // arrives.
      m_counts.update("Total Transactions", 0);
   }

//-----------------------------------------------------------------------
//	maps to AIS agent
//-----------------------------------------------------------------------
   public boolean setIsOld()
   {
//no effect on operation of this class
      return(true);
   }

//-----------------------------------------------------------------------
//	initialize
//-----------------------------------------------------------------------
   public boolean start()
   {
      // These buffers act as out-parameters that dbCreate.getInstTables fills in.
      StringBuffer instTable = new StringBuffer();
      StringBuffer actTable = new StringBuffer();
      StringBuffer histTable = new StringBuffer();
      StringBuffer exptTable = new StringBuffer();
      StringBuffer instStatus = new StringBuffer();
      StringBuffer err = new StringBuffer();
      if (!(dbCreate.getInstTables(m_env, m_procId, m_rev, 
							instTable, actTable, histTable, exptTable, instStatus, err)))
      {
         // A table lookup failure stops the start at once, before any connection is opened or any
         // service is told about this revision.
         m_env.m_compLog.logMessage(964, "Error starting process %1, revision %2.  Workflow processing cannot continue for this process.", m_procId, m_rev);
         m_acceptReqs = false;
         return(false);
      }
      m_instTable = instTable.toString();
      m_actTable = actTable.toString();
      m_exptTable = exptTable.toString();
      m_histTable = histTable.toString();

      // Acceptance is switched on before the expression check and switched off again if that check
      // fails, so a failed start always leaves it false.
      m_acceptReqs = true;

      if (!(m_model.initializeActs(err)))
      {
         // The parse error text from initializeActs goes into the log with the definition written
         // as "id.rev".
         m_env.m_compLog.logMessage(5038, "An error occurred (%1) parsing an expression in process definition %2.  The definition cannot be used.", err.toString(), m_procId + "." + m_rev);
         m_acceptReqs = false;
         return(false);
      }

//open connections
		m_gatewayCon = new asysConnectGateway(m_procId, m_env.m_cmnds, false);
		// Both connections are created without the flag that the "SUPER" event connection below
		// sets to true.
		m_xvarmCon = new asysConnectSrvr(m_procId, m_env.m_cmnds, false);

//send queue details
      transInternalQueue tq = new transInternalQueue();
      tq.m_instTable = m_instTable;
      tq.m_actTable = m_actTable;
      // The queue service receives both table names plus the model's activity handler map; the
      // timeout service below receives only the activity table.
      tq.m_actHandlers = m_model.makeHandlerMap();
      tq.sendQueueDetails(m_env, m_procId, m_rev);

//send timeout queue details
      transInternalTime tt = new transInternalTime();
      tt.m_actTable = m_actTable;
      tt.sendQueueDetails(m_env, m_procId, m_rev);

//load events
      asysConnectSrvr asys = new asysConnectSrvr(m_procId, m_env.m_cmnds, false, 
							"", m_env.m_xvarmServer);
      // The event layer gets two server connections: one plain and one created with the true flag
      // and "SUPER" on the configured server.
      asysConnectSrvr asysa = new asysConnectSrvr(m_procId, m_env.m_cmnds, true, 
							"SUPER", m_env.m_xvarmServer);
      try 
      {
         // If prodEvents cannot be loaded, the NoClassDefFoundError is caught and a prodEventsNull
         // takes its place, so startup still returns true.
         m_events = new prodEvents(m_model.m_scripts, asys, asysa);
      }
      catch (NoClassDefFoundError e)
      {
         m_events = new prodEventsNull(m_model.m_scripts, asys, asysa);
         prodEventsNull en = (prodEventsNull)m_events;
         // The load error text and the "id:rev" definition id are kept on the null event object.
         en.m_loadErr = e.getMessage();
         en.m_defId = m_procId + ":" + m_rev;
      }

      return(true);
   }

//-----------------------------------------------------------------------
// dispatch for gateway transactions; the light handler currently accepts
// nothing, so everything goes to the heavy handler
//-----------------------------------------------------------------------
   public boolean lightHandler(asysTransact t, asysParmHashtable p)
   {
    //heavy for all of these right now
      switch(p.m_subCmd)
      {
        default:
				return(false);
      }
   }

   /**
    * Every gateway sub-command reaches this method. Each instance-level case reads the "instid"
    * parameter, resolves it through findProcInst and hands the whole transaction to that instance.
    */
   public void heavyHandler(asysTransact t)
   {
   prodProcInst pinst;

		// createProcInst bumps "Total Transactions" again, so each create request arriving here
		// adds two to that counter.
		m_counts.update("Total Transactions", 1);

      asysParmHashtable p = (asysParmHashtable)t.m_parm;
      switch(p.m_subCmd)
      {
      case asysCmnd.PROCESS_USR_CREATEPROCINST:
			createProcInst(t, p);
			break;
      case asysCmnd.PROCESS_USR_GETPINSTATTRS:
			m_counts.update("Get Attributes", 1);
			pinst = findProcInst(p.getValue("instid"));
			pinst.handleGetInstAttrs(t, p);
			break;
      case asysCmnd.PROCESS_USR_CHECKOUT:
			m_counts.update("Check Outs", 1);
			pinst = findProcInst(p.getValue("instid"));
			pinst.handleCheckoutAct(t, p);
			break;
      case asysCmnd.PROCESS_USR_CHECKIN:
			m_counts.update("Check Ins", 1);
			pinst = findProcInst(p.getValue("instid"));
			pinst.handleCheckinAct(t, p);
			break;
      case asysCmnd.PROCESS_USR_GETACTINSTATTRS:
			m_counts.update("Get Attributes", 1);
			pinst = findProcInst(p.getValue("instid"));
			pinst.handleGetActInstAttrs(t, p);
			break;
      case asysCmnd.PROCESS_USR_SETPINSTATTRS:
			m_counts.update("Set Attributes", 1);
			pinst = findProcInst(p.getValue("instid"));
			pinst.handleSetPInstAttrs(t, p);
			break;
      case asysCmnd.PROCESS_USR_PROCINSTSUSPEND:
			m_counts.update("Suspends", 1);
			pinst = findProcInst(p.getValue("instid"));
			pinst.handleProcInstSuspend(t, p);
			break;
      case asysCmnd.PROCESS_USR_PROCINSTRESUME:
			m_counts.update("Resumes", 1);
			pinst = findProcInst(p.getValue("instid"));
			pinst.handleProcInstResume(t, p);
			break;
      case asysCmnd.PROCESS_USR_PROCINSTTERMINATE:
			m_counts.update("Terminates", 1);
			pinst = findProcInst(p.getValue("instid"));
			pinst.handleProcInstTerminate(t, p);
			break;
      case asysCmnd.PROCESS_USR_GETPINSTSEQAUDIT:
			m_counts.update("Get Audits", 1);
			pinst = findProcInst(p.getValue("instid"));
			pinst.handleProcInstSeqAudit(t, p);
			break;
      // Activity audits update no named counter, only the total.
      case asysCmnd.PROCESS_USR_GETPINSTACTAUDIT:
			pinst = findProcInst(p.getValue("instid"));
			pinst.handleProcInstActAudit(t, p);
			break;
      // Attribute deletions are counted under "Set Attributes", and test check-ins below under
      // "Check Ins".
      case asysCmnd.PROCESS_USR_DELPINSTATTRS:
			m_counts.update("Set Attributes", 1);
			pinst = findProcInst(p.getValue("instid"));
			pinst.handleDelPInstAttrs(t, p);
			break;
      case asysCmnd.PROCESS_USR_TESTCHECKIN:
			m_counts.update("Check Ins", 1);
			pinst = findProcInst(p.getValue("instid"));
			pinst.handleTestCheckinAct(t, p);
			break;
      case asysCmnd.PROCESS_USR_PROCINSTDESTROY:
			m_counts.update("Destroys", 1);
			pinst = findProcInst(p.getValue("instid"));
			pinst.handleProcInstDestroy(t, p);
			break;
      case asysCmnd.PROCESS_USR_RETIREREV:
			retireRev(t, p);
			break;
      case asysCmnd.PROCESS_USR_GETSTARTFORM:
			getStartForm(t, p);
			break;
      case asysCmnd.PROCESS_USR_GETACTIVITYFORM:
			getActivityForm(t, p);
			break;
      case asysCmnd.PROCESS_USR_GETPROCACTS:
			getProcActs(t, p);
			break;
      // Unrecognised sub-commands fall through with no handling, so no response is sent from this
      // method.
      default:
			break;
      }
   }

//-----------------------------------------------------------------------
//	search through the cache to find an instance
//-----------------------------------------------------------------------
	private prodProcInst findProcInst(String id)
	{
	prodProcInst pinst;

      // On a miss a new prodProcInst is built from the id and cached at once, so this never
      // returns null and later requests for the same id reuse that object.
      pinst = getFromCache(id);
		if (pinst == null)
		{
			pinst = new prodProcInst(m_env, this, id);
			addToCache(pinst);
		}

		return(pinst);
	}

//-----------------------------------------------------------------------
//	dispatch for internal transactions
//-----------------------------------------------------------------------
	public void heavyHandler(transInternal t)
	{
	prodProcInst pinst;
	transInternalTime tt;
	transInternalProc tp;

		// The command code decides which subclass the message is: CHECKHINTEXPIRE is cast to
		// transInternalTime and every other listed command to transInternalProc. A code not listed
		// here is counted and otherwise ignored.
		m_counts.update("Total Internal Transactions", 1);

		if (t.m_cmd == transInternal.CHECKHINTEXPIRE)
		{
			tt = (transInternalTime)t;
			pinst = findProcInst(tt.m_procInstId);
			pinst.handleTimeout(tt);
		}
		else if (t.m_cmd == transInternal.GETPARMINPUTS)
		{
			tp = (transInternalProc)t;
			pinst = findProcInst(tp.m_procInstId);
			pinst.handleGetInParms(tp);
		}
		else if (t.m_cmd == transInternal.GETATTACHMENTS)
		{
			tp = (transInternalProc)t;
			pinst = findProcInst(tp.m_procInstId);
			pinst.handleGetAttachments(tp);
		}
		else if (t.m_cmd == transInternal.WORKDONE)
		{
			tp = (transInternalProc)t;
			pinst = findProcInst(tp.m_procInstId);
			pinst.handleWorkDone(tp);
		}
		else if (t.m_cmd == transInternal.RESERVEACT)
		{
			tp = (transInternalProc)t;
			pinst = findProcInst(tp.m_procInstId);
			pinst.handleReserveAct(tp);
		}
		else if (t.m_cmd == transInternal.GETPARMOUTPUTS)
		{
			tp = (transInternalProc)t;
			pinst = findProcInst(tp.m_procInstId);
			pinst.handleGetOutParms(tp);
		}
		else if (t.m_cmd == transInternal.GETFIELDVALUES)
		{
			tp = (transInternalProc)t;
			pinst = findProcInst(tp.m_procInstId);
			pinst.handleGetFieldValues(tp);
		}
		else if (t.m_cmd == transInternal.TERMINATESUB)
		{
			tp = (transInternalProc)t;
			pinst = findProcInst(tp.m_procInstId);
			pinst.handleInternalTerminate(tp);
		}
	}
      

//-----------------------------------------------------------------------
//	fetch the workdisplay form for this process, currently in memory
//-----------------------------------------------------------------------
   public void getStartForm(asysTransact t, asysParmHashtable p)
   {
   asysAdmFieldTypeColl fc = null;

      // Field types are fetched from the server only when the form references at least one;
      // otherwise fc stays null.
      if (m_model.hasFormField()) //ie we have at least one reference to a field type id in the form description
      {
		asysConnectSrvr asys = new asysConnectSrvr(m_procId, m_env.m_cmnds, false);
         fc = new asysAdmFieldTypeColl(asys, false, null);
         int ret = fc.retrieveFTypes(m_env.m_xvarmGateway);
         if (ret != 0)
         {
            // A nonzero retrieve result ends the request with message 5012 and the collection's
            // last error.
            m_env.respond(t, 3, 5012, "An error occurred due to an XDS error (%1).", fc.getLastError(), "");
            return;
         }
      }

      // Each result row starts with label, control, field and source value taken at the same index
      // of the model's four parallel form vectors.
      asysParmResult res = new asysParmResult();
      for (int i=0; i<m_model.m_formLabels.size(); i++)
      {
         asysParmVector row = new asysParmVector();
         row.add((String)m_model.m_formLabels.elementAt(i));
         row.add((String)m_model.m_formCtrls.elementAt(i));
         row.add((String)m_model.m_formFields.elementAt(i));
         row.add((String)m_model.m_formValues.elementAt(i));
         
         String srcType = (String)m_model.m_formValues.elementAt(i);
         // Only rows whose source value is "1" are resolved to a field type; any other value takes
         // the custom branch.
         if (srcType.equals("1"))
         {
            String fld = (String)m_model.m_formFields.elementAt(i);
            String fldType = "";
            // m_flds and m_fldTypes are parallel, and the first name match supplies the type id.
            // For example, with fields ["Amount","Owner"] and types ["FT1","FT2"], the field
            // "Owner" yields "FT2", and a name with no match leaves the type id empty.
            for (int j=0; j<m_model.m_flds.size(); j++)
            {
               String fldTst = (String)m_model.m_flds.elementAt(j);
               if (fldTst.equals(fld))
               {
                  fldType = (String)m_model.m_fldTypes.elementAt(j);
                  break;
               }
            }
            row.add(fldType);

            asysAdmFieldType ft = null;
            // The first field type in the fetched collection whose id equals the resolved type id
            // gives the entry length, SQL type, required flag and list type.
            for (int j=0; j<fc.getCollCount(); j++)
            {
               asysAdmFieldType tst = (asysAdmFieldType)fc.getCollObject(j);
               if (tst.m_fieldTypeId.equals(fldType))
               {
                  ft = tst;
                  break;
               }
            }
            if (ft != null)
            {
               row.setValues(ft.m_entryLength, ft.m_sqlType, ft.m_required, ft.m_listType);
            }
            else
            {
               // When no field type matches, four empty strings are passed in place of the type's
               // attributes.
               row.setValues("", "", "", "");
            }
         }
         else //custom value, no field type
         {
            row.setValues("", "", "", "", "");
         }

         res.add(row);
      }

      // The whole row set is attached to the transaction and sent back in one response.
      t.m_data = res;
		m_env.respond(t);
   }


//-----------------------------------------------------------------------
//	fetch the workdisplay form for the act in this process, currently in memory
//-----------------------------------------------------------------------
   public void getActivityForm(asysTransact t, asysParmHashtable p)
   {
   String actClassId = p.getValue("actclassid");
   asysAdmFieldTypeColl fc = null;

      // An unknown activity class id ends the request with message 5096 before any server call.
      prodModelAct ma = m_model.getActModel(actClassId);
      if (ma == null)
      {
         m_env.respond(t, 3, 5096, "An invalid activity class ID was specified (%1).", actClassId);
         return;
      }

      if (ma.hasFormField()) //ie we have at least one reference to a field type id in the form description
      {
		asysConnectSrvr asys = new asysConnectSrvr(m_procId, m_env.m_cmnds, false);
         fc = new asysAdmFieldTypeColl(asys, false, null);
         int ret = fc.retrieveFTypes(m_env.m_xvarmGateway);
         if (ret != 0)
         {
            m_env.respond(t, 3, 5012, "An error occurred due to an XDS error (%1).", fc.getLastError(), "");
            return;
         }
      }

      asysParmResult res = new asysParmResult();
      for (int i=0; i<ma.m_formLabels.size(); i++)
      {
         asysParmVector row = new asysParmVector();
         row.add((String)ma.m_formLabels.elementAt(i));
         row.add((String)ma.m_formCtrls.elementAt(i));
         // Activity forms take their field name and source type from the activity's form source
         // vectors rather than the process form vectors.
         row.add((String)ma.m_formSrcs.elementAt(i));
         row.add((String)ma.m_formSrcTypes.elementAt(i));
         
         String srcType = (String)ma.m_formSrcTypes.elementAt(i);
         if (srcType.equals("1"))
         {
            String fld = (String)ma.m_formSrcs.elementAt(i);
            String fldType = "";
            // Field type ids for activity forms are still looked up in the process-wide field
            // list, not in anything held by the activity.
            for (int j=0; j<m_model.m_flds.size(); j++)
            {
               String fldTst = (String)m_model.m_flds.elementAt(j);
               if (fldTst.equals(fld))
               {
                  fldType = (String)m_model.m_fldTypes.elementAt(j);
                  break;
               }
            }
            row.add(fldType);

            asysAdmFieldType ft = null;
            for (int j=0; j<fc.getCollCount(); j++)
            {
               asysAdmFieldType tst = (asysAdmFieldType)fc.getCollObject(j);
               if (tst.m_fieldTypeId.equals(fldType))
               {
                  ft = tst;
                  break;
               }
            }
            if (ft != null)
            {
               row.setValues(ft.m_entryLength, ft.m_sqlType, ft.m_required, ft.m_listType);
            }
            else
            {
               row.setValues("", "", "", "");
            }
         }
         else //custom value, no field type
         {
            row.setValues("", "", "", "", "");
         }

         res.add(row);
      }

      t.m_data = res;
		m_env.respond(t);
   }

//-----------------------------------------------------------------------
//	fetch all the acts for this process
//-----------------------------------------------------------------------
   public void getProcActs(asysTransact t, asysParmHashtable p)
   {
      asysParmResult res = new asysParmResult();
      for (int i=0; i<m_model.m_acts.size(); i++)
      {
         prodModelAct am = (prodModelAct)m_model.m_acts.elementAt(i);
         asysParmVector row = new asysParmVector();
         // One row per model activity: its id, its description, the handler type as decimal text,
         // and the handler.
         row.add(am.m_id);
         row.add(am.m_descr);
         row.add(Integer.toString(am.m_handlerType));
         row.add(am.m_handler);
         res.add(row);
      }

      t.m_data = res;
		m_env.respond(t);
   }
		
//-----------------------------------------------------------------------
//	retire a revision so that only legacy instances exist
//-----------------------------------------------------------------------
   public void retireRev(asysTransact t, asysParmHashtable p)
   {
   StringBuffer err = new StringBuffer();
		
		// err collects the server's reason, but the response always uses the fixed privilege
		// message 5044.
		if (!(checkUserAuthority("ADMIN_ANY", t.m_user, t.m_pswd, err)))
		{
			m_env.respond(t, 3, 5044, 
				"The user %1 does not have a required privilege on process %2.", t.m_user, m_procId);
			return;
		}
	
		// The revision is marked in the database first; if marking fails, the queue and timeout
		// services are left untouched.
		if (!(dbCreate.markInstStatus(m_env, m_procId, m_rev, 2, err)))
		{
         m_env.respond(t, 3, 5019, 
				"The processor instance %1 cannot change activate status (%2).", 
					m_procId + " (" + m_rev + ")", err.toString());
         return;
		}
		
      // After marking, the queue and timeout services are told to drop this revision, matching the
      // details start() sent them.
      transInternalQueue tq = new transInternalQueue();
      tq.sendQueueRemove(m_env, m_procId, m_rev);
      transInternalTime tt = new transInternalTime();
      tt.sendQueueRemove(m_env, m_procId, m_rev);
			
		m_env.respond(t);
   }
  
//-----------------------------------------------------------------------
//	create a process instance
//-----------------------------------------------------------------------
	public void createProcInst(asysTransact t, asysParmHashtable p)
	{
   // Gateway creates count here as well as in heavyHandler; internal creates use separate
   // counters.
   m_counts.update("Total Transactions", 1);
   m_counts.update("Instance Creates", 1);

   StringBuffer err = new StringBuffer();

	//check security
		if (!(checkUserAuthority("WFUSER_CREATE", t.m_user, t.m_pswd, t.m_authCode, err)))
		{
			m_env.respond(t, 3, 5044,
				"The user %1 does not have a required privilege on process %2.", t.m_user, m_procId);
			return;
		}
	
      // t.m_data must hold an asysParmList of field column/value pairs, which the shared create
      // routine sorts into standard fields, attachments and extended attributes.
      asysParmList flds = (asysParmList)t.m_data;
		String descr = p.getValue("descr");
		// An empty description is replaced by the agent's default description.
		if ( descr.length() == 0 ) descr = m_env.m_defDescr;
		
		// createmethod and responsestate are parsed with no guard, so a non-numeric value makes
		// parseInt throw out of this method.
		int cMethod = Integer.parseInt(p.getValue("createmethod"));
		String cData = p.getValue("createdata");
		int rState = Integer.parseInt(p.getValue("responsestate"));
      int pri = m_env.m_defPri;
      try
      {
         // A missing or non-numeric pri makes parseInt throw; the exception is swallowed and the
         // agent default priority stays.
         pri = Integer.parseInt(p.getValue("pri"));
      }
      catch (Exception e) {}

      StringBuffer newId = new StringBuffer();
      StringBuffer defMsg = new StringBuffer();
      StringBuffer ins1 = new StringBuffer();
      StringBuffer ins2 = new StringBuffer();
      // The shared routine returns 0 on success or a message id, filling defMsg, ins1 and ins2
      // with the message text and inserts.
      int msgId = createProcInst(descr, cMethod, cData, rState, pri, flds, newId, 
								defMsg, ins1, ins2);
		if (msgId > 0)
      {
         m_env.respond(t, 3, msgId, defMsg.toString(), ins1.toString(), ins2.toString());
      }
      else
      {
         // The returned id joins definition, revision and element short id; for example,
         // definition "P1", revision "2" and short id "77" give "P1:2:77".
         p.setValue("newid", m_procId + ":" + m_rev + ":" + newId.toString());
         // neweid joins the gateway name, the short id and the default instance element type,
         // separated by "::".
         p.setValue("neweid", m_env.m_xvarmGateway + "::" +
									newId.toString() + "::" + m_env.m_defPInstEType);
         m_env.respond(t);
      }
	}


//-----------------------------------------------------------------------
//	create with internal msg
//-----------------------------------------------------------------------
	public void createProcInst(transInternalProc tp)
	{
      // Internal creates skip the authority check that the gateway path performs.
      m_counts.update("Total Internal Transactions", 1);
      m_counts.update("Internal Instance Creates", 1);

      StringBuffer newId = new StringBuffer();
      StringBuffer defMsg = new StringBuffer();
      StringBuffer ins1 = new StringBuffer();
      StringBuffer ins2 = new StringBuffer();
      int msgId = createProcInst(tp.m_descr, tp.m_cMethod, tp.m_cData, tp.m_rState, tp.m_pri,
                                    tp.m_fldVals, newId, defMsg, ins1, ins2);

      // Errors are recorded on the message instead of producing an error response, and procRespond
      // is called in both cases.
      if (msgId > 0)
      {
         tp.setError(msgId, defMsg.toString(), ins1.toString(), ins2.toString());
      }
      tp.m_rev = m_rev;
      // newId is appended only on success, so a failed create leaves the instance id on the
      // message empty.
      tp.m_procInstId = newId.toString();
      m_env.procRespond(tp);
   }

//-----------------------------------------------------------------------
//	internal rtn to create. Used by both the API and an asynch internal msg request
//-----------------------------------------------------------------------
   private int createProcInst(String descr, int cMethod, String cData, int rState, int pri, 
							asysParmList flds, StringBuffer newId, 
							StringBuffer defMsg, StringBuffer ins1, StringBuffer ins2)
   {
   Vector content = new Vector();
	StringBuffer err = new StringBuffer();

      // The instance object is filled in step by step alongside the element, so its in-memory data
      // mirrors what is written.
      prodProcInst pinst = new prodProcInst(m_env, this);
      // Every model field starts blank before the supplied values are added.
      pinst.m_data.setBlankFlds(m_model.m_flds);
         
      asysUsrElement ue = new asysUsrElement(m_xvarmCon);
		ue.setInfo(descr, m_userSClass, m_env.m_defPInstEType, "");
		ue.addIndexValue(m_instTable, "Descr", descr);
		// New instances are indexed in the READY state; the later completion update changes this
		// when every activity has exited.
		ue.addIndexValue(m_instTable, "State", Integer.toString(prodProcInst.READY));
		ue.addIndexValue(m_instTable, "CreateMethod", Integer.toString(cMethod));
		ue.addIndexValue(m_instTable, "CreateData", cData);
		ue.addIndexValue(m_instTable, "ResponseState", Integer.toString(rState));
		ue.addIndexValue(m_instTable, "StartTime", "current");

      asysParmField row;
      // Each supplied field takes one of three paths: a standard model field becomes an index
      // column, a column name containing "::" after its first character becomes an attachment, and
      // anything else becomes an extended attribute.
      for (int i=0; i<flds.count(); i++)
      {
         row = (asysParmField)flds.get(i);
			// For example, "a::b" has "::" at index 1 and is deferred as an attachment, while
			// "::b" has it at index 0 and is stored as an extended attribute.
			if (m_model.isFldStandard(row.m_col))
			{
         	ue.addIndexValue(m_instTable, row.m_col, row.m_value);
				pinst.m_data.addFld(row.m_col, row.m_value);
			}
			else if (row.m_col.indexOf("::") > 0)
			{
				//attachment - handle later
            content.addElement(row);
			}
			else
			{
         	ue.setExAttribute(row.m_col, row.m_value);
				pinst.m_data.addExFld(row.m_col, row.m_value);
			}
      }
           
      // With the agent setting equal to "1", each instance also carries a procdef attribute of
      // "id::rev".
      if (m_env.m_defIncAttr.equals("1"))
      {
      String val = m_procId + "::" + m_rev;
         ue.setExAttribute("procdef", val);
			pinst.m_data.addExFld("procdef", val);
      }
           
      // This is the first write; if it fails, no element exists, so the 5009 return below has
      // nothing to delete.
      int ret = ue.create(m_env.m_xvarmGateway);
      if (ret != 0)
      {
         defMsg.append("The processor instance %1 cannot be created due to a database error and will not be used (%2).");
         ins1.append(m_procId);
         ins2.append(ue.getLastError());
         return(5009);	
      }

      // The start time stored in memory is in whole seconds, matching the cache timestamps.
      pinst.m_data.setBasic(ue.getShortID(), descr, 1, cMethod, 
										cData, rState, asysAgentData.getCurrentTimeMillis()/1000);
               
		// Attachments are inserted only after create because insert needs the created element. A
		// failed insert deletes the element, so no half-built instance is left.
		for (int i=0; i<content.size(); i++)
      {
         row = (asysParmField)content.elementAt(i);
         ret = ue.insert(row.m_col);
         if (ret != 0)
         {
            defMsg.append("The processor instance %1 cannot be created due to a database error and will not be used (%2).");
            ins1.append(m_procId);
            ins2.append(ue.getLastError());
            ue.delete();
            return(5009);
         }
			pinst.m_data.addAttach(row.m_col, row.m_value);
      }

		//collect notifications, dispatched once the database update succeeds
		transInternalQueue qNotify = new transInternalQueue();
		// Timeout hint updates are tied to the new element id, which exists only after create.
		transInternalTime tNotify = new transInternalTime(pinst.m_data.m_elementId);
		// Events are only queued here; fire() runs after the database batch succeeds.
		postEvents eNotify = new postEvents(m_events, pinst);
		eNotify.add(postEvents.EVT_PROCSTART, null);

		dbDynamic dyn = new dbDynamic(m_env, m_procId);

      // An empty handler marks a no-op activity, which gets no instance of its own; the path is
      // followed past it instead.
      prodModelAct amodel = m_model.getFirstAct();
		if ( !amodel.m_handler.equals(""))
      {
		Vector parms = new Vector();
		prodActInst ainst = new prodActInst(m_env, pinst, amodel);
			// newFromModel returns SQL and its parameters, which are queued in the batch; no
			// activity row is written until dyn.execute.
			String sql = ainst.newFromModel(pri, parms, err);
			dyn.addStatement(sql, parms);
			pinst.m_data.addAct(ainst);

			// A READY activity is queued for work and raises an ACTREADY event; a PREREADY one
			// raises only a wait-entry event.
			if (ainst.m_state == prodActInst.READY)
			{
				qNotify.addNewActNotify(ainst.makeWorkRecord());
				eNotify.add(postEvents.EVT_ACTREADY, ainst);
			}
			else if (ainst.m_state == prodActInst.PREREADY)
			{
				eNotify.add(postEvents.EVT_ACTWAITENTRY, ainst);
			}

			//notify service about hint
			if (ainst.m_checkHint > 0)
				tNotify.addCheckHintUpdate(ainst.m_actInstId, ainst.m_checkHint);
      }
		else	//no-op, follow path forward and create non-noops
      {
			// A route failure deletes the element already created and returns 5078 with the route
			// error text.
			if (!(followPath(pinst, amodel, pri, dyn, qNotify, tNotify, eNotify, err)))
         {
				defMsg.append("Cannot create a new process instance due to a route processing error (%1).");
				ins1.append(err.toString());
            ue.delete();
            return(5078);
         }				
      }

		//Determine if process is complete
		if (pinst.m_data.allActsExit())
		{
			// An instance whose activities have all exited after creation, for example one made
			// only of no-ops, is marked COMPLETED in the same batch.
			dyn.addStatement("update " + m_env.m_prefix + "%d set State" +
				"=%d where ElementId=%a", m_instTable, Integer.toString(prodProcInst.COMPLETED), pinst.m_data.m_elementId);
			eNotify.add(postEvents.EVT_PROCCOMPLETE, null);
		}

		// The instance is cached and the notifications are sent only when the whole batch
		// succeeds. On failure the element is deleted and 5026 is returned, so nothing is cached
		// or sent.
		if (dyn.execute(err))
		{
			newId.append(ue.getShortID());

			//if we got here, then add to cache
			addToCache(pinst);
		
			//dispatch notifies
			qNotify.sendQueueNewUpdate(m_env, m_procId, m_rev);
			// Hint updates are sent after the queue update, and events are fired last with the
			// component log.
			tNotify.sendCheckHintUpdate(m_env, m_procId, m_rev);
			eNotify.fire(m_env.m_compLog);
         return(0);
      }
		else
		{
         ue.delete();
			defMsg.append("An error occurred creating one or more activity instance records for process %1.  The process instance has been deleted.");
			ins1.append(m_procId);
			return(5026);
      }
   }
	
//-----------------------------------------------------------------------
//	follow the path recursively until all the noops are handled, and the first activity is built
//-----------------------------------------------------------------------
	public boolean followPath(prodProcInst pinst, prodModelAct act, int pri, dbDynamic dyn, 
											transInternalQueue qNotify, 
											transInternalTime tNotify, postEvents eNotify, StringBuffer err)
	{
   // isOrSplit becomes true at the first route that has a valid expression; actsCreated counts
   // every route taken, including no-ops and join updates.
   boolean isOrSplit = false;
   int actsCreated = 0;

      Vector NOPActs = new Vector();
      Vector toCondExprs = new Vector();
      Vector toCondVars = new Vector();
      Vector toActModels = new Vector();

		// getActOuts fills three parallel vectors, one entry per outgoing route: an expression
		// parser, the variable names it uses, and the target activity model.
		m_model.getActOuts(act.m_id, toCondExprs, toCondVars, toActModels);
		for (int i=0; i<toCondExprs.size() ; i++)
      {
          asysDataParser parser = (asysDataParser)toCondExprs.elementAt(i);
          boolean doAct = true;

          // A route with no valid expression is always taken; a valid one is evaluated against the
          // instance's current field values.
          if (parser.isValid())
          {
              isOrSplit = true;
              Vector exprVars = (Vector)toCondVars.elementAt(i);
              Hashtable vals = new Hashtable();
              // A failure to read the field values aborts the whole walk with false, leaving err
              // set by the instance.
              if (!pinst.getFieldValues(exprVars, vals, err))
              {
                 return(false);
              }
              parser.setVarVals(vals);
              String res = parser.evalExpr(err);
              // Only a result of "0" skips the route; any other result string takes it.
              if (res.equals("0"))
              {
                 doAct = false;
              }
          }

          if (doAct)
            {
              actsCreated++;
              prodModelAct amodel = (prodModelAct)toActModels.elementAt(i);
              // No-op targets are collected and walked after this loop, so every real activity at
              // this level is built first.
              if (amodel.m_handler.equals(""))   //noop
              {
                 NOPActs.addElement(amodel);
              }
          else
              {
                 prodActInst exist = pinst.m_data.findActivityByClass(amodel.m_id);
                 // A join target that already has an instance is updated instead of duplicated,
                 // and only while it is still PREREADY.
                 if (amodel.getJoinCount() > 0 && exist != null)
                 {
                    if (exist.m_state == prodActInst.PREREADY)
                    {
                       // The old hint is kept so the timeout service hears about a hint only when
                       // the join evaluation changes it.
                       int oldCheckHint = exist.m_checkHint;
                       if (!exist.updateEvalJoinComplete(dyn, err))
                       {
                          return(false);
                       }
                       if (exist.m_state == prodActInst.READY)
                       {
                          qNotify.addNewActNotify(exist.makeWorkRecord());
                          eNotify.add(postEvents.EVT_ACTREADY, exist);
                       }
                       if (oldCheckHint != exist.m_checkHint)
                          tNotify.addCheckHintUpdate(exist.m_actInstId, exist.m_checkHint);
                    }
                 }
                 else
                 {
                    Vector parms = new Vector();
                    prodActInst ainst = new prodActInst(m_env, pinst, amodel);
                    String sql = ainst.newFromModel(pri, parms, err);
                    dyn.addStatement(sql, parms);
                    pinst.m_data.addAct(ainst);
                
                    if (ainst.m_state == prodActInst.READY)
                    {
                       qNotify.addNewActNotify(ainst.makeWorkRecord());
						eNotify.add(postEvents.EVT_ACTREADY, ainst);
                    }
                    else if (ainst.m_state == prodActInst.PREREADY)
                    {
						eNotify.add(postEvents.EVT_ACTWAITENTRY, ainst);
                    }
                    // Only positive hints are sent to the timeout service.
                    if (ainst.m_checkHint > 0)
                       tNotify.addCheckHintUpdate(ainst.m_actInstId, ainst.m_checkHint);
               }
              }
              // Once a conditional route has been seen, the next route taken ends the scan, so the
              // first route that passes wins the or-split.
              if (isOrSplit)
                 break;
            }
         }
		// If a conditional route was seen and nothing was taken, the walk fails with route error
		// 5041.
		if (isOrSplit && actsCreated == 0)
      {
			err.append(m_env.m_compLog.getMessage(5041, 
										"Route error - No or-split expression evaluated to true.", "", ""));
			return(false);
      }

      //handle noops after regular nodes built
      for (int i=0; i<NOPActs.size(); i++)
      {
         prodModelAct amodel = (prodModelAct)NOPActs.elementAt(i);
         // Each no-op is followed recursively with the same batch and notifiers, and the first
         // failure stops the whole walk.
         if (!followPath(pinst, amodel, pri, dyn, qNotify, tNotify, eNotify, err))
         {
            return(false);
         }
      }

      return(true);
   }
   
//-----------------------------------------------------------------------
//	check user authority
//-----------------------------------------------------------------------
	public boolean checkUserAuthority(String auth, String user, String pswd, StringBuffer err)
	{
   // Two gateway round trips in order: first the user and password are verified, then the named
   // authority is checked for that user within this process's user class.
   asysTransact out = m_env.newTransact(asysCmnd.DATA_ENGINECMD, 2);
   asysTransact in;
	asysParmHashtable p;	

			//show the server that the user is valid
			p = new asysParmHashtable();
			p.m_subCmd = asysCmnd.NATIVE_VERIFYUSER;
			out.m_parm = p;
			out.m_user = user;
			out.m_pswd = pswd;

			in = m_gatewayCon.xmit(out);
			// A null reply means the send itself failed and the connection's last error is used; a
			// nonzero return code means the server refused and its message is used.
			if (in == null)
			{
				err.append(m_gatewayCon.m_lastError);
				return(false);
			}
			if (in.m_rCode != 0)
			{
				err.append(in.m_errMsg);
				return(false);
			}

			//check the specific auth
   		out = m_env.newTransact(asysCmnd.DATA_ENGINECMD, 2);
			p = new asysParmHashtable();
			// The second request carries no password, only the user class, user name and authority
			// name.
			p.m_subCmd = asysCmnd.PROCESS_DB_HASPROCUSRAUTH;
			out.m_parm = p;

			p.setValue("usersclass", m_userSClass);
			p.setValue("user", user);
			p.setValue("auth", auth);
			in = m_gatewayCon.xmit(out);
			if (in == null)
			{
				err.append(m_gatewayCon.m_lastError);
				return(false);
			}
			if (in.m_rCode != 0)
			{
				err.append(in.m_errMsg);
				return(false);
			}

			return(true);
	}
	
//-----------------------------------------------------------------------
//	check user authority; the password is checked whatever auth code the request carries
//-----------------------------------------------------------------------
	public boolean checkUserAuthority(String auth, String user, String pswd, 
													String authCode, StringBuffer err)
	{
		// authCode is accepted for the callers' signature but not passed on.
		return checkUserAuthority(auth, user, pswd, err);
	}
	
//-----------------------------------------------------------------------
//  simple instance cache with a max size and LRU eviction
//-----------------------------------------------------------------------
   private int m_maxcache = 100;
   /**
    * Holds instCache entries in insertion order; every lookup, update and removal is a linear scan
    * comparing element ids.
    */
   private Vector m_pcache = new Vector();
   /**
    * Pairs a cached instance with the time, in whole seconds, it was last added or fetched.
    */
   private class instCache
   {
      public long m_lastTouched;
      public prodProcInst m_pinst;
   }

   /**
    * addToCache does not check for an existing entry with the same element id; callers add only
    * instances that were not found or were just created.
    */
   private synchronized void addToCache(prodProcInst pinst)
   {
      // At the 100-entry limit the entry with the smallest timestamp is removed first; for
      // example, with entries touched at seconds 1000 to 1099, the one touched at 1000 goes.
      if (m_pcache.size() >= m_maxcache)
      {
      // The starting minimum is a fixed seconds value, so any entry whose timestamp is below it
      // can be chosen; if none is, index 0 is removed.
      long oldest = 2000000000L;
      int oldIdx = 0;

         for (int i=0; i<m_pcache.size(); i++)
         {
            instCache c = (instCache)m_pcache.elementAt(i);
            if (c.m_lastTouched < oldest)
            {
               oldest = c.m_lastTouched;
               oldIdx = i;
            }
         }
         m_pcache.removeElementAt(oldIdx);
      }

      instCache c = new instCache();
      // Timestamps are milliseconds divided by 1000, so entries touched within the same second tie
      // and the earlier index wins eviction.
      c.m_lastTouched = asysAgentData.getCurrentTimeMillis()/1000;
      c.m_pinst = pinst;
      m_pcache.addElement(c);
   }

   /**
    * Refreshes the timestamp of the entry whose element id matches, so recent use protects it from
    * eviction; an instance not in the cache is ignored.
    */
   private synchronized void updateCache(prodProcInst pinst)
   {
      for (int i=0; i<m_pcache.size(); i++)
      {
         instCache c = (instCache)m_pcache.elementAt(i);
		   if (c.m_pinst.m_data.m_elementId.equals(pinst.m_data.m_elementId))
         {
            c.m_lastTouched = asysAgentData.getCurrentTimeMillis()/1000;
            break;
         }
      }
   }

   /**
    * Drops the first entry whose element id matches; a later findProcInst for that id builds a
    * fresh instance.
    */
   public synchronized void removeFromCache(prodProcInst pinst) //public so prodProcInst can get at it
   {
      for (int i=0; i<m_pcache.size(); i++)
      {
         instCache c = (instCache)m_pcache.elementAt(i);
		   if (c.m_pinst.m_data.m_elementId.equals(pinst.m_data.m_elementId))
         {
            m_pcache.removeElementAt(i);
            break;
         }
      }
   }
   
   /**
    * A hit refreshes the entry's timestamp before returning it; a miss returns null and
    * findProcInst then builds and caches a new instance.
    */
   private synchronized prodProcInst getFromCache(String id)
   {
      for (int i=0; i<m_pcache.size(); i++)
      {
         instCache c = (instCache)m_pcache.elementAt(i);
		   if (c.m_pinst.m_data.m_elementId.equals(id))
         {
            c.m_lastTouched = asysAgentData.getCurrentTimeMillis()/1000;
            return(c.m_pinst);
         }
      }
      return(null);
   }

	
}
