package com.melrelix.agents.process.process.prod;

import com.melrelix.agents.data.asysAgentData;
import com.melrelix.agents.process.asysAgentProcess;
import com.melrelix.agents.process.transInternalSub;
import com.melrelix.apis.asys.asysUsrElement;
import com.melrelix.apis.asys.asysUsrElementColl;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Per-instance cache of process data; each part has a 'have' flag that is set only once that part
 * is complete, so callers can tell when to read it from the store.
 */
public class prodProcInstCache
{
	private prodProcInst m_pinst;		// the process instance which is getting cached
	private prodProcessor m_proc;				// Calling processor - handles infrastructure communication
	private asysAgentProcess m_env;
	private SimpleDateFormat m_formatter;
	
		// We use 'have' flags both with the lazy initialization of objects, as well
		// as when we cache information to be returned in bulk. In both cases, the
		// cached data might be more current than what is in the tables, so we cannot always
		// read them from scratch.
	
	public boolean m_haveBasicState = false;	// do we have the basic state?
	public String m_elementId = "";
	public String m_descr = "";
	public int m_state;
	public int m_createMethod;
	public String m_createData = "";
	public int m_responseState;
	public long m_startTime;
	
	public boolean m_haveFlds = false;			// do we have the standard fields?
	public Hashtable m_flds = new Hashtable();	// Hashtable of String, keyed by field ID
	
	public boolean m_haveExFlds = false;		// do we have non-standard fields?
	public Hashtable m_exFlds = new Hashtable();	// Hashtable of String, keyed by field ID
	
	public boolean m_haveAttachments = false;	// do we have a list of attached processes?
	public Vector m_attachIds = new Vector();	// Vector of String
	public Vector m_attachDescrs = new Vector();	// Vector of String
	
	public boolean m_haveActs = false;			// do we have current activities?
	public Vector m_acts = new Vector();		// Vector of prodActInst, 0-n
	
	public boolean m_haveHists = false;			// do we have history records?
	public Vector m_hists = new Vector();		// Vector of prodActHist, 0-n
	
	public boolean m_haveExpts = false;			// do we have exception records?
	public Vector m_expts = new Vector();		// Vector of prodActExpt, 0-n

	public prodProcInstCache(asysAgentProcess env, prodProcessor proc, prodProcInst pinst)
	{
		m_env = env;
		m_proc = proc;
		m_pinst = pinst;
		m_formatter = new SimpleDateFormat(m_env.m_dateFormat);
	}
	
	public prodProcInstCache(asysAgentProcess env, prodProcessor proc, prodProcInst pinst, String eid)
	{
		m_env = env;
		m_proc = proc;
		m_pinst = pinst;
		m_elementId = eid;
		m_formatter = new SimpleDateFormat(m_env.m_dateFormat);
	}
	
		// Set our available field IDs, with the values empty. Used when we have full information
		// so we can set all the fields.
	
	public void setBlankFlds(Vector flds)
	{
		for(int i = 0; i < flds.size(); i++)
		{
			String fld = (String) flds.elementAt(i);
			m_flds.put(fld, "");
		}
		// Every model field gets an empty value, so the standard set counts as complete even
		// before values arrive.
		m_haveFlds = true;
	}
	
	public void addFld(String fld, String val)
	{
		m_flds.put(fld, val);
		m_haveFlds = true;
	}

	public void addExFld(String fld, String val)
	{
		m_exFlds.put(fld, val);
		m_haveExFlds = true;
	}

	/**
	 * Unlike addExFld, this does not mark the extended fields as loaded, so a later lazy load
	 * still reads the table.
	 */
	public void addExFldNew(String fld, String val)
	{
		m_exFlds.put(fld, val);
	}
	
	public void addAttach(String id, String descr)
	{
		m_attachIds.addElement(id);
		m_attachDescrs.addElement(descr);
		m_haveAttachments = true;
	}

	/**
	 * Like addExFldNew, this adds the entry without marking the attachment list as complete.
	 */
	public void addAttachNew(String id, String descr)
	{
		m_attachIds.addElement(id);
		m_attachDescrs.addElement(descr);
	}
	
		// Populate the basic state, and turn on the completion flags for the arrays
		// which could be partially retrieved.
	
	public void setBasic(String elementId, String descr, int state, int createMethod,
		String createData, int responseState, long startTime)
	{
		m_elementId = elementId;
		m_descr = descr;
		m_state = state;
		m_createMethod = createMethod;
		m_createData = createData;
		m_responseState = responseState;
		m_startTime = startTime;
		m_haveBasicState = true;
		// A full basic state means the activity, history and exception lists built by addAct,
		// addHist and addExpt are complete, so their flags are turned on here as well.
		m_haveActs = true;
		m_haveHists = true;
		m_haveExpts = true;
	}
	
	public void addAct(prodActInst ainst)
	{
		m_acts.addElement(ainst);
	}
	
	public void addHist(prodActHist ahist)
	{
		m_hists.addElement(ahist);
	}
	
	public void addExpt(prodActExpt aexpt)
	{
		m_expts.addElement(aexpt);
	}
	
		// Gathers the general process information, populating the process
		// instance data. Returns true if something retrieved, false if error.
	
	public boolean getGeneralInfo(asysTransact t)
	{
			// Retrieve all fields in the table, in the order specified the process model
		
		StringBuffer sql = new StringBuffer();
		
		sql.append("select ElementId,Descr,State,CreateMethod,CreateData,ResponseState," +
			"StartTime");
		// Model fields are appended in model order after the seven fixed columns; the read-back
		// loop below depends on this same order.
		for(int i = 0; i < m_proc.m_model.m_flds.size(); i++)
		{
			String fldId = (String) m_proc.m_model.m_flds.elementAt(i);
			sql.append("," + fldId);
		}
		sql.append(" from " + m_env.m_prefix + m_proc.m_instTable);

		sql.append(" where ElementId=%s");

			// Establish the gateway service request
		
		asysTransact out = getGatewayTrans(asysCmnd.PROCESS_DB_GETPROCINST);

			// Specify the SQL and field count parameters
		
		asysParmHashtable p = (asysParmHashtable) out.m_parm;
		p.setValue("sql", sql.toString());
		// The field count sent is only the model fields, not the seven fixed columns.
		p.setValue("flds", Integer.toString(m_proc.m_model.m_flds.size()));
		
			// Set up the parameters for the PreparedStatement
		
		asysParmVector parms = new asysParmVector();
		parms.add(m_elementId);
		
		out.m_data = parms;
		
			// Call into the interface
		
		p.setValue("def", m_proc.m_procId);
		p.setValue("rev", m_proc.m_rev);
		p.setValue("id", m_elementId);
		
		asysTransact in = m_proc.m_gatewayCon.xmit(out);
		if(in == null)
		{
				// Problem talking to datastore
			
			if(t != null)
				m_env.respond(t, 3, 5028,
					"An error occurred accessing the main instance table for process %1, revision %2.",
					m_proc.m_procId, m_proc.m_rev);
			return false;
		}
		if(in.m_rCode != 0)
		{
				// Error in the transaction return
			
			if(t != null)
				m_env.respond(t, 3, 5028,
					"An error occurred accessing the main instance table for process %1, revision %2.",
					m_proc.m_procId, m_proc.m_rev);
			return false;
		}
		
		asysParmResult res = (asysParmResult) in.m_data;
		if(res == null)
		{
			int i = 100;
		}
		if(res.count() == 0)
		{
				// Process instance not found in database
			
			if(t != null)
				m_env.respond(t, 3, 5061,
					"Process instance %1 not found.", m_pinst.procSignature(), "");
			return false;
		}
		// The flag is set before the columns are parsed, so a parse failure below leaves the flag
		// on with partly updated fields.
		m_haveBasicState = true;
		
			// Transfer the returned data
		
		asysParmVector rec = res.get(0);
		
		// Column 0 is ElementId, which is already known and used as the key, so reading starts at
		// column 1.
		m_descr = rec.get(1);
		// A non-numeric State, CreateMethod, ResponseState or StartTime value throws
		// NumberFormatException here, and the method does not return false in that case.
		m_state = Integer.parseInt(rec.get(2));
		m_createMethod = Integer.parseInt(rec.get(3));
		m_createData = rec.get(4);
		m_responseState = Integer.parseInt(rec.get(5));
		m_startTime = Long.parseLong(rec.get(6));
		
		m_haveFlds = true;
		// The old standard fields are cleared so that fields dropped from the model do not linger
		// in the cache.
		m_flds.clear();
		for(int i = 0; i < m_proc.m_model.m_flds.size(); i++)
		{
			String fldId = (String) m_proc.m_model.m_flds.elementAt(i);
			// Field values start at column 7 because the first seven columns are the fixed
			// ElementId..StartTime list; the i-th model field is at 7+i, so the SELECT order and
			// this loop must stay in step.
			m_flds.put(fldId, rec.get(7+i));
		}
		return true;
	}
	
	// Gathers the extended attributes. Returns true if something retrieved,
	// false if error.
	
	public boolean getExFields(asysTransact t)
	{
		asysUsrElement ue = new asysUsrElement(m_proc.m_xvarmCon);
		ue.m_elementId = m_elementId;
		int ret = ue.retrieveAttrs();
		if(ret == 0)
		{
			// The cache takes the element's attribute table as its own, replacing any values added
			// locally.
			m_exFlds = ue.m_exAttrs;
			m_haveExFlds = true;
			return true;
		}
		
		if(t != null)
			m_env.respond(t, 3, 5071,
				"Error accessing the extended attribute table (%1).", ue.getLastError());
		return false;
	}
	
	// Gathers the attachment list. The list is established for the instance,
	// not for the definition.  Returns true if something retrieved,
	// false if error.
	
	public boolean getAttachments(asysTransact t)
	{
			// Get the list of subelements with this as the parent
		
		asysUsrElementColl ueColl = new asysUsrElementColl(m_proc.m_xvarmCon, false);
		int ret = ueColl.retrieve(m_elementId);
		
		if(ret == 0)
		{
			// Both lists are cleared together because they are parallel: index i in m_attachIds
			// matches index i in m_attachDescrs.
			m_attachIds.clear();
			m_attachDescrs.clear();
			for(int i = 0; i < ueColl.getCollCount(); i++)
			{
				asysUsrElement ue = (asysUsrElement) ueColl.getCollObject(i);
				m_attachIds.addElement(ue.m_elementId);
				m_attachDescrs.addElement(ue.m_descr);
			}
			m_haveAttachments = true;
			return true;
		}
		
		if(t != null)
			m_env.respond(t, 3, 5072,
				"Error accessing the content of the process instance (%1).", ueColl.getLastError());
		return false;
	}
	
		// Establish a list of current activity instances. We use a JOIN on the process
		// instance and activity instance tables for this. Return true if
		// successful, false if an error. If t is null,
		// no response is sent but we still log an error.
	
	public boolean getActInstances(asysTransact t)
	{
			// Get the activity list from the database
		
		asysTransact out = getGatewayTrans(asysCmnd.PROCESS_DB_GETACTINSTSP);
		asysParmVector parms = new asysParmVector();
		
			// Build the SQL statement, including a complex JOIN between the process
			// instance and activity instance tables.
		
		StringBuffer sql = new StringBuffer();
		// b.State is qualified because both joined tables have a State column; the column order
		// here is the record layout that prodActInst.newFromDb reads, and column 4 is ActClassId.
		sql.append("select Descr,StartTime,ActInstId,ProcInstId,ActClassId,Handler,Priority,b.State,MasterState,CreateTime,ReadyTime,CompleteTime,ExitTime,ReserveId,ReserveTime,CheckHint from ");
		sql.append(m_env.m_prefix + m_proc.m_instTable);
		sql.append(" a, ");
		sql.append(m_env.m_prefix + m_proc.m_actTable);
		sql.append(" b where a.ElementId=b.ProcInstId and a.ElementId=%s");
		parms.add(m_elementId);
		
			// Complete the transaction contents
		
		out.m_data = parms;
		asysParmHashtable p = (asysParmHashtable) out.m_parm;
		p.setValue("sql", sql.toString());
		p.setValue("max", "10000");
		
		p.setValue("def", m_proc.m_procId);
		p.setValue("rev", m_proc.m_rev);
		p.setValue("id", m_elementId);

			// Connect to the database
		
		asysTransact in = m_proc.m_gatewayCon.xmit(out);
		if(in == null)
		{
				// Problem talking to datastore
			
			if(t != null)
				m_env.respond(t, 3, 5037,
					"An error occurred accessing the instance table for process %1, revision %2.",
					m_proc.m_procId, m_proc.m_rev);
			else
				m_env.m_compLog.logMessage(5037,
					"An error occurred accessing the instance table for process %1, revision %2.",
					m_proc.m_procId, m_proc.m_rev);
				
			return false;
		}
		if(in.m_rCode != 0)
		{
				// Error in the transaction return
			
			if(t != null)
				m_env.respond(t, 3, 5037,
					"An error occurred accessing the instance table for process %1, revision %2.",
					m_proc.m_procId, m_proc.m_rev);
			else
				m_env.m_compLog.logMessage(5037,
					"An error occurred accessing the instance table for process %1, revision %2.",
					m_proc.m_procId, m_proc.m_rev);
			
			return false;
		}
		// The flag is set and the list cleared only after a successful reply, so a failed fetch
		// keeps the previous cached activities.
		m_haveActs = true;
		m_acts.clear();
		
			// Build a new prodActInst object for each activity record
		
		asysParmResult res = (asysParmResult) in.m_data;
		if(res == null)
		{
			int i = 100;
		}
			
		for(int i = 0; i < res.count(); i++)
		{
			asysParmVector rec = res.get(i);
			// Column 4 is ActClassId in the SELECT above; the activity model is found by this
			// class id.
			String actClassId = rec.get(4);
			
				// Establish the model definition for the instance
				
			prodModelAct amodel = m_proc.m_model.getActModel(actClassId);
			prodActInst ainst = new prodActInst(m_env, m_pinst, amodel);
			
				// Create from the database data
			
			ainst.newFromDb(rec);
			m_acts.addElement(ainst);
		}
		return true;
	}
	
		// Get the history records for this process. These are returned from the database
		// in the 'standard' prodActHist object format. If there are already stored values,
		// they are replaced by the retrieved set.
	
	public boolean getHistoryRecs(asysTransact t)
	{
			// Get the history list from the database
		
		asysTransact out = getGatewayTrans(asysCmnd.PROCESS_DB_GETACTHIST);
		asysParmVector parms = new asysParmVector();
		
		StringBuffer sql = new StringBuffer();
		sql.append("select ActInstId,ProcInstId,ActClassId,Action,Actor,Detail,%d from ");
		sql.append(m_env.m_prefix + m_proc.m_histTable);
		sql.append(" where ProcInstId=%s");
		// The history query has a %d placeholder as well as %s, so two values are bound here:
		// "Timestamp" for %d and the element id for %s.
		parms.setValues("Timestamp", m_elementId);
		
			// Complete the transaction contents
		
		out.m_data = parms;
		asysParmHashtable p = (asysParmHashtable) out.m_parm;
		p.setValue("sql", sql.toString());
		
			// Connect to the database
		
		asysTransact in = m_proc.m_gatewayCon.xmit(out);
		if(in == null)
		{
				// Problem talking to datastore
			
			if(t != null)
				m_env.respond(t, 3, 5037,
					"An error occurred accessing the instance table for process %1, revision %2.",
					m_proc.m_procId, m_proc.m_rev);
			else
				m_env.m_compLog.logMessage(5037,
					"An error occurred accessing the instance table for process %1, revision %2.",
					m_proc.m_procId, m_proc.m_rev);
				
			return false;
		}
		if(in.m_rCode != 0)
		{
				// Error in the transaction return
			
			if(t != null)
				m_env.respond(t, 3, 5037,
					"An error occurred accessing the instance table for process %1, revision %2.",
					m_proc.m_procId, m_proc.m_rev);
			else
				m_env.m_compLog.logMessage(5037,
					"An error occurred accessing the instance table for process %1, revision %2.",
					m_proc.m_procId, m_proc.m_rev);
			
			return false;
		}
		m_haveHists = true;
		m_hists.clear();
		
			// Build a new prodActHist object for each record
		
		asysParmResult res = (asysParmResult) in.m_data;
			
		for(int i = 0; i < res.count(); i++)
		{
			asysParmVector rec = res.get(i);
			prodActHist hist = new prodActHist(m_env, m_pinst);
			
				// Create from the database data
			
			hist.newFromDb(rec);
			m_hists.addElement(hist);
		}
		return true;
	}
	
		// Get the exception records for this process. These are returned from the database
		// in the 'standard' prodActExpt object format. If there are already stored values,
		// they are replaced by the retrieved set.
	
	public boolean getExptRecs(asysTransact t)
	{
			// Get the exception list from the database
		
		asysTransact out = getGatewayTrans(asysCmnd.PROCESS_DB_GETACTEXPT);
		asysParmVector parms = new asysParmVector();
		
		StringBuffer sql = new StringBuffer();
		sql.append("select ActInstId,ProcInstId,OrgActInstId,ExptType,ExptTimeIn,ExptTimeOut,ExptReason,ExptResult from ");
		sql.append(m_env.m_prefix + m_proc.m_exptTable);
		sql.append(" where ProcInstId=%s");
		parms.add(m_elementId);
		
			// Complete the transaction contents
		
		out.m_data = parms;
		asysParmHashtable p = (asysParmHashtable) out.m_parm;
		p.setValue("sql", sql.toString());
		
			// Connect to the database
		
		asysTransact in = m_proc.m_gatewayCon.xmit(out);
		if(in == null)
		{
				// Problem talking to datastore
			
			if(t != null)
				m_env.respond(t, 3, 5037,
					"An error occurred accessing the instance table for process %1, revision %2.",
					m_proc.m_procId, m_proc.m_rev);
			else
				m_env.m_compLog.logMessage(5037,
					"An error occurred accessing the instance table for process %1, revision %2.",
					m_proc.m_procId, m_proc.m_rev);
				
			return false;
		}
		if(in.m_rCode != 0)
		{
				// Error in the transaction return
			
			if(t != null)
				m_env.respond(t, 3, 5037,
					"An error occurred accessing the instance table for process %1, revision %2.",
					m_proc.m_procId, m_proc.m_rev);
			else
				m_env.m_compLog.logMessage(5037,
					"An error occurred accessing the instance table for process %1, revision %2.",
					m_proc.m_procId, m_proc.m_rev);
			
			return false;
		}
		m_haveExpts = true;
		m_expts.clear();
		
			// Build a new prodActExpt object for each record
		
		asysParmResult res = (asysParmResult) in.m_data;
			
		for(int i = 0; i < res.count(); i++)
		{
			asysParmVector rec = res.get(i);
			prodActExpt expt = new prodActExpt(m_env, m_pinst);
			
				// Create from the database data
			
			expt.newFromDb(rec);
			m_expts.addElement(expt);
		}
		return true;
	}
	
	// Process the current checklist to see if the current user has a checked out activity. A
	// work list can have several checked out, but this has to be for the current user.
	
	public boolean isActChecked(String instId, asysTransact t)
	{
		prodActInst ainst = findActivity(instId);
		
		if(ainst != null)
		{
			// Only an activity in state 3 that is reserved by the requesting user counts as
			// checked out; t must not be null.
			if(ainst.m_state == prodActInst.RESERVE && ainst.m_reserveId.equals(t.m_user))
				return true;
		}
		return false;
	}
	
	// Process the current checklist to see if this particular activity is available.
	
	public boolean isActAvailable(String instId, asysTransact t)
	{
		prodActInst ainst = findActivity(instId);
		
		if(ainst == null)
		{
				// activity not found
				
			m_env.respond(t, 3, 5030,
				"Activity instance %1 not found.", instId);
			return false;
		}
		else if(ainst.m_state != prodActInst.READY || m_state != prodProcInst.READY)
		{
				// Activity state not appropriate or process not enabled
			
			m_env.respondNoLog(t, 3, 5031,
				"Work item %1 is not available.", instId, "");
			return false;
		}
		return true;
	}
	
	// Update the cached activity instance, and return an updated one populated with
	// checkout information from the cache.
	
	public asysParmVector updateActInst(String instId, String reserveId)
	{
		prodActInst ainst = findActivity(instId);
		if(ainst != null)
		{
			// State 3 with a reserve id is the same checked-out test that isActChecked uses.
			ainst.m_state = prodActInst.RESERVE;
			ainst.m_reserveId = reserveId;
			// The reserve time is kept in whole seconds, like the other times, which are
			// multiplied by 1000 when formatted.
			ainst.m_reserveTime = asysAgentData.getCurrentTimeMillis() / 1000;
			return makeCheckoutRecord(ainst);
		}
		return null;
	}

	// Find the activity, given its instance ID
	
	public prodActInst findActivity(String instId)
	{
		for(int i = 0; i < m_acts.size(); i++)
		{
			prodActInst ainst = (prodActInst) m_acts.elementAt(i);
			if(ainst.m_actInstId.equals(instId))
				return ainst;
		}
		return null;
	}

	// Find the activity, given its class ID.
	
	public prodActInst findActivityByClass(String clsId)
	{
		for(int i = 0; i < m_acts.size(); i++)
		{
			prodActInst ainst = (prodActInst) m_acts.elementAt(i);
			if(ainst.m_actClassId.equals(clsId))
				return ainst;
		}
		return null;
	}
	
		// Checks if all the current activities have Exited
	
	public boolean allActsExit()
	{
		for(int i = 0; i < m_acts.size(); i++)
		{
			prodActInst ainst = (prodActInst) m_acts.elementAt(i);
			// An empty activity list returns true.
			if(ainst.m_state != prodActInst.EXIT)
				return false;
		}
		return true;
	}

        // Create a hashtable of the current IDs and the activity instances
		
	public Hashtable makeCurrentActivityList()
	{
		Hashtable ret = new Hashtable();
		for(int i = 0; i < m_acts.size(); i++)
		{
			prodActInst ainst = (prodActInst) m_acts.elementAt(i);
			ret.put(ainst.m_actInstId, ainst);
		}
		return ret;
	}
	
	// Create a result containing all the new activity instances since
	// the passed-in list was created. This does not process updates, only additions.

	public asysParmResult makeDiffActivityList(Hashtable old)
	{
		asysParmResult res = new asysParmResult();
		for(int i = 0; i < m_acts.size(); i++)
		{
			prodActInst ainst = (prodActInst) m_acts.elementAt(i);
			// Only ids missing from the old snapshot are reported; changed activities that were
			// already present are not.
			prodActInst aOld = (prodActInst) old.get(ainst.m_actInstId);
			if(aOld == null)
				res.add(makeActInstRecord(ainst));
		}
		return res;
	}

	// Update a field value, with different code for the standard fields.
	
	public void updateFieldValue(String id, String val)
	{
		// A standard field is only updated once the standard set is loaded; otherwise it falls
		// through to the special-name checks and may land in the extended fields.
		if(m_proc.m_model.isFldStandard(id) && m_haveFlds)
			m_flds.put(id, val);
		else if(id.equals("$DESCR$"))
			m_descr = val;
		else if(id.equals("$PRI$"))
		{
				// Priority is not cached here
				
			;
		}
		else if(id.indexOf("::") > 0)
		{
				// Attachment
			
			m_attachIds.addElement(id);
			m_attachDescrs.addElement(val);
		}
		else
		{
			// Extended fields are only updated once loaded, so a later full load does not find a
			// partial table marked as complete.
			if(m_haveExFlds)
				m_exFlds .put(id, val);
		}
	}	

	// Delete a field value, with different code for attachments.
	
	public void deleteFieldValue(String id)
	{
		if(id.indexOf("::") > 0)
		{
				// Attachment
			
			int pos = m_attachIds.indexOf(id);
			if(pos >= 0)
			{
				m_attachIds.removeElement(id);
				m_attachDescrs.removeElementAt(pos);
			}
		}
		else
		{
			if(this.m_haveExFlds)
				m_exFlds.remove(id);
		}
	}	

	// Find the exception record, given its activity instance ID
	
	public prodActExpt findExpt(String actInstId)
	{
		for(int i = 0; i < m_expts.size(); i++)
		{
			prodActExpt expt = (prodActExpt) m_expts.elementAt(i);
			if(expt.m_actInstId.equals(actInstId))
				return expt;
		}
		return null;
	}

	// Find the exception activity for an original activity
	
	public prodActExpt findOrgExpt(String actInstId)
	{
		for(int i = 0; i < m_expts.size(); i++)
		{
			prodActExpt expt = (prodActExpt) m_expts.elementAt(i);
			if(expt.m_orgActInstId.equals(actInstId))
				return expt;
		}
		return null;
	}

	// Find the exception for an activity instance (given its ID), and then
	// find the original activity instance
	
	public prodActInst findExptAct(String actInstId)
	{
		prodActExpt expt = findExpt(actInstId);
		
		if(expt != null)
			return findActivity(expt.m_orgActInstId);
		return null;
	}
	
	// Get the specified field value

	public String getFieldValue(String id)
	{
		// Returns null when the id is absent or when the matching table has not been loaded yet.
		if(m_proc.m_model.isFldStandard(id))
			return (String) m_flds.get(id);
		return (String) m_exFlds.get(id);
	}
	
	// Get the array of activities in a wait state
	
	public Vector getWaitActs()
	{
		Vector ret = new Vector();
		
		for(int i = 0; i < m_acts.size(); i++)
		{
			prodActInst ainst = (prodActInst) m_acts.elementAt(i);
			// States 1 and 4 are the ones makeActInstRecord reports with a wait message.
			if(ainst.m_state == prodActInst.PREREADY || ainst.m_state == prodActInst.COMPLETE)
				ret.addElement(ainst);
		}
		return ret;
	}
	
	// Update the subprocess information if this is a child process. We don't check whether
	// there is an exit.
	
	public void setStateChangeActs(transInternalSub sNotify)
	{
			// Indicate to the parent if this is a subprocess
		
		if(m_createMethod == prodProcInst.PROCINST_CREATE_SUBPROC)
			sNotify.setSubStateChange(m_createData, m_elementId, m_state);
		
			// Indicate to all subprocesses if any
		
		for(int i = 0; i < m_acts.size(); i++)
		{
			prodActInst ainst = (prodActInst) m_acts.elementAt(i);
			// An activity in state 3 reserved by "$SUBPROC" stands for a child process; its
			// handler is passed as the target of the parent-state notice.
			if(ainst.m_state == prodActInst.RESERVE && ainst.m_reserveId.equals("$SUBPROC"))
				sNotify.setParentStateChange(ainst.m_handler, m_elementId, m_state, ainst.m_actInstId);
		}
	}

	// Make notification records for all activities with their current contents.
	
	public asysParmResult makeActRecs()
	{
		asysParmResult ret = new asysParmResult();
		for(int i = 0; i < m_acts.size(); i++)
		{
			prodActInst ainst = (prodActInst) m_acts.elementAt(i);
			ret.add(makeActInstRecord(ainst));
		}
		return ret;
	}

	// Make notification records for activity of one state, with their current contents.
	
	public asysParmResult makeActRecsState(int state)
	{
		asysParmResult ret = new asysParmResult();
		for(int i = 0; i < m_acts.size(); i++)
		{
			prodActInst ainst = (prodActInst) m_acts.elementAt(i);
			if(ainst.m_state == state)
				ret.add(makeActInstRecord(ainst));
		}
		return ret;
	}

	// Get the current priority, which is that of the first activity instance which is
	// not in exited state. In all other cases, it is 1.
	
	public int getPriority()
	{
		for(int i = 0; i < m_acts.size(); i++)
		{
			prodActInst ainst = (prodActInst) m_acts.elementAt(i);
			// The priority comes from the first activity not in state 5, in list order; 1 is used
			// when all activities are in state 5 or there are none.
			if(ainst.m_state != prodActInst.EXIT)
				return ainst.m_priority;
		}
		return 1;
	}
	
	// Get the full qualified process instance Id
	
	public String getFullId()
	{
		// Same procId:rev:elementId form as the id column in the activity records.
		return m_proc.m_procId + ":" + m_proc.m_rev + ":" + m_elementId;
	}

	// Get a transaction with an initialized gateway transaction parameter
	// specifying the subCmd.
	
	public asysTransact getGatewayTrans(int cmd)
	{
		// Every gateway call shares this envelope, and only the sub-command differs.
		asysTransact out = m_env.newTransact(asysCmnd.DATA_ENGINECMD, 2);
		asysParmHashtable p = new asysParmHashtable();
		p.m_subCmd = cmd;
		out.m_parm = p;
		return out;
	}

		// Make a checked out activity record.
	
	private asysParmVector makeCheckoutRecord(prodActInst ainst)
	{
		asysParmVector dst = new asysParmVector();
		dst.add(m_descr);
		// Times are stored in seconds; for example 1000 becomes new Date(1000000), which is 1000
		// seconds after the epoch.
		dst.add(m_formatter.format(new Date(m_startTime * 1000)));
		dst.add(ainst.m_actInstId);
		dst.add(m_proc.m_procId + ":" + m_proc.m_rev + ":" + m_elementId);
		dst.add(ainst.m_actClassId);
		dst.add(ainst.m_handler);
		dst.add(Integer.toString(ainst.m_priority));
		dst.add(m_formatter.format(new Date(ainst.m_createTime * 1000)));
		dst.add(m_formatter.format(new Date(ainst.m_readyTime * 1000)));
		dst.add(m_formatter.format(new Date(ainst.m_reserveTime * 1000)));
		dst.add(ainst.m_reserveId);
		dst.add(m_proc.m_procId);
		dst.add(m_proc.m_rev);
		return dst;
	}
	
		// Make an activity instance record, given an activity instance.
	
	private asysParmVector makeActInstRecord(prodActInst ainst)
	{
			// Now create the record for it
			
		asysParmVector dst = new asysParmVector();
		dst.add(m_descr);
		dst.add(m_formatter.format(new Date(m_startTime * 1000)));
		dst.add(ainst.m_actInstId);
		dst.add(m_proc.m_procId + ":" + m_proc.m_rev + ":" + m_elementId);
		dst.add(ainst.m_actClassId);
		dst.add(ainst.m_handler);
		dst.add(Integer.toString(ainst.m_priority));
		dst.add(m_formatter.format(new Date(ainst.m_createTime * 1000)));
		
		// A zero or negative time means the event has not happened and is shown as an empty
		// column, unlike the checkout record, which always formats it.
		if(ainst.m_readyTime > 0)
			dst.add(m_formatter.format(new Date(ainst.m_readyTime * 1000)));
		else
			dst.add("");
			
		if(ainst.m_reserveTime > 0)
			dst.add(m_formatter.format(new Date(ainst.m_reserveTime * 1000)));
		else
			dst.add("");
		dst.add(ainst.m_reserveId);
				
		if(ainst.m_completeTime > 0)
			dst.add(m_formatter.format(new Date(ainst.m_completeTime * 1000)));
		else
			dst.add("");
		
		if(ainst.m_exitTime > 0)
			dst.add(m_formatter.format(new Date(ainst.m_exitTime * 1000)));
		else
			dst.add("");
		dst.add(Integer.toString(ainst.m_state));
		
		dst.add(m_proc.m_procId);
		dst.add(m_proc.m_rev);
		
			// Add the optional message field, which in this case is a comment on
			// the window of time in which the event can take place, if there is
			// a wait.
		
		String msg = "";
		
		if(ainst.m_state == prodActInst.COMPLETE)
		{
			StringBuffer err = new StringBuffer();
			StringBuffer checkHint = new StringBuffer();
			if(!ainst.exitCondsComplete(checkHint, err))
			{
				// The hint is in seconds and is widened with 1000L so that the multiplication
				// cannot overflow int; a value of 0 or less means there is no end time.
				int cHint = Integer.parseInt(checkHint.toString());
				if(cHint > 0)
					msg = "Wait until " + m_formatter.format(new Date(cHint * 1000L));
				else
					msg = "Wait indefinitely";
			}
		}
		
		if(ainst.m_state == prodActInst.PREREADY)
		{
			StringBuffer err = new StringBuffer();
			StringBuffer checkHint = new StringBuffer();
			if(!ainst.entryCondsComplete(checkHint, err))
			{
				int cHint = Integer.parseInt(checkHint.toString());
				if(cHint > 0)
					msg = "Wait until " + m_formatter.format(new Date(cHint * 1000L));
				else
					msg = "Wait indefinitely";
			}
		}
		dst.add(msg);
		
			// Add the deadline, if any
		
		msg = "";
		if(ainst.m_state == prodActInst.READY || ainst.m_state == prodActInst.RESERVE)
		{
			if(ainst.m_model != null)
			{
				// A deadline is only computed for states 2 and 3 and only when the activity has a
				// model.
				int cHint = ainst.evaluateTimeouts(0);
				if(cHint > 0)
					msg = "Deadline at " + m_formatter.format(new Date(cHint * 1000L));
			}
		}
		dst.add(msg);

			// Insert the 64-bit times at the end
		
		dst.add(Long.toString(ainst.m_createTime));
		dst.add(Long.toString(ainst.m_exitTime));
		return dst;
	}
}
