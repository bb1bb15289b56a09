/*
 * Represents one activity instance inside a process instance and keeps its in-memory fields in
 * step with the activity table. An instance is created either from a stored record (newFromDb),
 * from its activity model (newFromModel, which decides between READY and PREREADY), or as an
 * exception instance derived from another instance (newAsException). Each update method first
 * queues a parameterised update on a dbDynamic, keyed by ActInstId and ProcInstId, and then
 * mirrors the change on the fields. Entry and exit conditions and deadlines are evaluated through
 * asysAdmECondParser in milliseconds. The results are kept as a check hint in seconds: the
 * earliest pending time at which the instance should be re-examined.
 */
package com.melrelix.agents.process.process.prod;

import com.melrelix.agents.data.asysAgentData;
import com.melrelix.agents.process.asysAgentProcess;
import com.melrelix.agents.process.dbDynamic;
import com.melrelix.apis.process.asysAdmECondParser;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Most fields are public and mirror table columns; m_state always holds one of the state constants
 * below, and all stored times are whole seconds.
 */
public class prodActInst {

	//..... states
	public static final int	PREREADY	= 1;
	public static final int	READY		= 2;
	public static final int	RESERVE		= 3;
	public static final int	COMPLETE	= 4;
	public static final int	EXIT		= 5;
	public static final int	EXPT		= 6;
	
	//..... local vars
	private asysAgentProcess	m_env;

	//..... instance info
	private prodProcInst		m_pinst;
	/**
	 * Supplies the joins, entry and exit expressions, deadlines and handler that drive every
	 * readiness and timeout decision in this class.
	 */
	public prodModelAct			m_model;
	/**
	 * Built from the environment's date format and used only by setAttrs to turn stored seconds
	 * into display strings.
	 */
	private SimpleDateFormat	m_formatter;

	//..... fields
	public boolean	m_inDb			= false;
	public String	m_actInstId		= "";
	public String	m_actClassId	= "";
	public String	m_handler		= "";
	public int		m_priority;
	public int		m_state;
	/**
	 * Times of -1 mean "not reached yet"; setAttrs and makeInsertSql treat any value of 0 or less
	 * as unset.
	 */
	public long		m_createTime	= -1;
	public long		m_readyTime		= -1;
	public long		m_completeTime	= -1;
	public long		m_exitTime		= -1;
	public String	m_reserveId		= "";
	public long		m_reserveTime	= -1;
	/**
	 * Earliest future time in seconds at which conditions or deadlines need rechecking; 0 means
	 * there is nothing to wait for.
	 */
	public int		m_checkHint;

	//........................................................................
	public prodActInst(asysAgentProcess env, prodProcInst pinst, prodModelAct model) {

		//..... save the information
		m_env = env;
		m_pinst = pinst;
		m_model = model;

		//..... define the formatter
		m_formatter = new SimpleDateFormat(m_env.m_dateFormat);
	}
	
	//........................................................................
	public void newFromDb(asysParmVector rec) {
		// Reads fields by fixed positions in the record; positions 0, 1, 3 and 8 are not read, and
		// a non-numeric value in any numeric slot throws NumberFormatException.
		m_actInstId = rec.get(2);
		m_actClassId = rec.get(4);
		m_handler = rec.get(5);
		m_priority = Integer.parseInt(rec.get(6));
		m_state = Integer.parseInt(rec.get(7));
		m_createTime = Long.parseLong(rec.get(9));
		m_readyTime = Long.parseLong(rec.get(10));
		m_completeTime = Long.parseLong(rec.get(11));
		m_exitTime = Long.parseLong(rec.get(12));
		m_reserveId = rec.get(13);
		m_reserveTime = Long.parseLong(rec.get(14));
		m_checkHint = Integer.parseInt(rec.get(15));
	}

	//........................................................................
	// Returns the sql statement to execute
	//........................................................................
	public String newFromModel(int pri, Vector parms, StringBuffer err) {

		//..... create instance information
		m_actInstId = m_env.makeId(null);
		// The class id and handler are copied from the model so that later changes to the model do
		// not alter this instance's row.
		m_actClassId = m_model.m_id;
		m_handler = m_model.m_handler;
		m_priority = pri;
		// Creation time is stored in seconds, so condition and deadline calculations multiply it
		// back by 1000.
		m_createTime = asysAgentData.getCurrentTimeMillis() / 1000;

		//..... check if instance can be ready
		StringBuffer checkHint = new StringBuffer("0");
		// Both checks run before the error test, so an error from either one is collected even
		// when the join is incomplete.
		boolean joinDone = entryJoinComplete(err);
		boolean condsDone = entryCondsComplete(checkHint, err);
		
		//..... check error
		if (err.length() > 0) {
			// On error no SQL is produced, although the id, class, handler, priority and create
			// time have already been set on this object.
			return null;
		}
		
		//..... set flags
		if (joinDone && condsDone) {
			m_state = READY;
			m_readyTime = asysAgentData.getCurrentTimeMillis() / 1000;
			m_checkHint = evaluateTimeouts(0);
		}
		else {
			m_state = PREREADY;
			if (!joinDone) {
				m_checkHint = 0;
			}
			else {
				m_checkHint = evaluateTimeouts(Integer.parseInt(checkHint.toString()));
			}
		}
		
		//..... return the sql
		return makeInsertSql(parms);
	}
	
	//........................................................................
	public void newAsException(dbDynamic dyn, int exptType, prodActInst org, String defaultHandler) {

		//..... create instance information
		m_actInstId = m_env.makeId(null);
		// The suffix keeps exception instances distinguishable from normal instances of the same
		// class.
		m_actClassId = org.m_model.m_id + "_$EXPT$";
		m_handler = org.m_model.getExptHandler(exptType);
		// "$PROCESS" defers to the caller's default handler; if that default is empty as well, the
		// next check falls back to "System.Exception".
		if (m_handler.equals("$PROCESS")) {
			m_handler = defaultHandler;
		}
		if (m_handler.length() == 0) {
			m_handler = "System.Exception";
		}
		m_priority = org.m_priority;
		m_createTime = asysAgentData.getCurrentTimeMillis() / 1000;
		// Exception instances start READY at once, with no join or condition checks and no
		// deadline hint.
		m_state = READY;
		m_readyTime = asysAgentData.getCurrentTimeMillis() / 1000;
		m_checkHint = 0;
		
		//..... create the statement
		Vector parms = new Vector();
		String sql = makeInsertSql(parms);
		// Unlike newFromModel, the insert is queued directly instead of being returned to the
		// caller.
		dyn.addStatement(sql, parms);
	}
	
	//........................................................................
	public asysParmVector makeWorkRecord() {

		//..... setup the values
		asysParmVector ret = new asysParmVector();
		// The record holds 15 string values: process description and start time first, then this
		// instance's id, the process element id and the instance columns in table order.
		ret.add(m_pinst.m_data.m_descr);
		ret.add(Long.toString(m_pinst.m_data.m_startTime));
		ret.add(m_actInstId);
		ret.add(m_pinst.m_data.m_elementId);
		ret.add(m_actClassId);
		ret.add(m_handler);
		ret.add(Integer.toString(m_priority));
		ret.add(Integer.toString(m_state));
		ret.add(Long.toString(m_createTime));
		ret.add(Long.toString(m_readyTime));
		ret.add(Long.toString(m_completeTime));
		ret.add(Long.toString(m_exitTime));
		ret.add(m_reserveId);
		ret.add(Long.toString(m_reserveTime));
		ret.add(Integer.toString(m_checkHint));
		return ret;
	}

	//........................................................................
	public asysParmResult setAttrs() {

		//..... local vars
		asysParmResult res = new asysParmResult();
		asysParmVector rec;

		//..... id
		rec = new asysParmVector();
		rec.setValues("$ACTINSTID$", m_actInstId);
		res.add(rec);

		//..... acts id
		rec = new asysParmVector();
		rec.setValues("$ACTCLASSID$", m_actClassId);
		res.add(rec);

		//..... handler
		rec = new asysParmVector();
		rec.setValues("$HANDLER$", m_handler);
		res.add(rec);

		//..... priority
		rec = new asysParmVector();
		rec.setValues("$PRIORITY$", Integer.toString(m_priority));
		res.add(rec);

		//..... state
		rec = new asysParmVector();
		rec.setValues("$STATE$", Integer.toString(m_state));
		res.add(rec);

		//..... creating time
		rec = new asysParmVector();
		rec.setValues("$CREATETIME$", m_formatter.format(new Date(m_createTime * 1000)));
		res.add(rec);

		//..... ready time
		rec = new asysParmVector();
		if (m_readyTime > 0) {
			rec.setValues("$READYTIME$", m_formatter.format(new Date(m_readyTime * 1000)));
		}
		else {
			rec.setValues("$READYTIME$", "");
		}
		res.add(rec);

		//..... completing time
		rec = new asysParmVector();
		if (m_completeTime > 0) {
			rec.setValues("$COMPLETETIME$", m_formatter.format(new Date(m_completeTime * 1000)));
		}
		else {
			rec.setValues("$COMPLETETIME$", "");
		}
		res.add(rec);

		//..... exiting time
		rec = new asysParmVector();
		if (m_exitTime > 0) {
			rec.setValues("$EXITTIME$", m_formatter.format(new Date(m_exitTime * 1000)));
		}
		else {
			rec.setValues("$EXITTIME$", "");
		}
		res.add(rec);

		//..... reserveid
		rec = new asysParmVector();
		rec.setValues("$RESERVEID$", m_reserveId);
		res.add(rec);

		//..... reserve time
		rec = new asysParmVector();
		if (m_reserveTime > 0) {
			rec.setValues("$RESERVETIME$", m_formatter.format(new Date(m_reserveTime * 1000)));
		}
		else {
			rec.setValues("$RESERVETIME$", "");
		}
		res.add(rec);

		//..... checkhint
		rec = new asysParmVector();
		rec.setValues("$CHECKHINT$", Integer.toString(m_checkHint));
		res.add(rec);

		//..... return the results
		return res;
	}

	//........................................................................
	// Instance is completing and already checked in
	// returns false on error
	//........................................................................
	public boolean updateCheckinCompleteExit(dbDynamic dyn, StringBuffer err) {

		//..... check if exit true
		StringBuffer checkHint = new StringBuffer("0");
		// Because m_completeTime is not yet set, exitCondsComplete measures completion-relative
		// conditions from the current time.
		if (exitCondsComplete(checkHint, err)) {
			
			//..... create the update statement
			String sql =
					"update " +
					m_env.m_prefix + "%d set " +
					"State=%d," +
					"CompleteTime=%t," +
					"ExitTime=%t," +
					"CheckHint=%d " +
					"where ActInstId=%a and ProcInstId=%a";
			// The two %t placeholders receive empty strings while the in-memory complete and exit
			// times are set to the current time.
			dyn.addStatement(
					sql,
					m_pinst.m_proc.m_actTable,
					Integer.toString(EXIT),
					"",
					"",
					"0",
					m_actInstId,
					m_pinst.m_data.m_elementId);
			m_state = EXIT;
			m_completeTime = asysAgentData.getCurrentTimeMillis() / 1000;
			// The clock is read separately for each time, so completion and exit time can differ
			// by a second.
			m_exitTime = asysAgentData.getCurrentTimeMillis() / 1000;
			m_checkHint = 0;
			return true;
		}

		//..... check for error
		if (err.length() == 0) {
			// For a completed instance the hint comes only from pending exit conditions; deadlines
			// from evaluateTimeouts are not merged in.
			m_checkHint = Integer.parseInt(checkHint.toString());

			//..... create the update statement
			String sql =
					"update " +
					m_env.m_prefix + "%d set " +
					"State=%d," +
					"CompleteTime=%t," +
					"CheckHint=%d " +
					"where ActInstId=%a and ProcInstId=%a";
			dyn.addStatement(
					sql,
					m_pinst.m_proc.m_actTable,
					Integer.toString(COMPLETE),
					"",
					checkHint.toString(),
					m_actInstId,
					m_pinst.m_data.m_elementId);
			m_state = COMPLETE;
			m_completeTime = asysAgentData.getCurrentTimeMillis() / 1000;
			return true;
		}

		//..... return error
		return false;
	}

	//........................................................................
	// Instance is getting unchecked out
	//........................................................................
	public void updateUnCheck(dbDynamic dyn) {

		//..... create the update statement
		String sql =
				"update " +
				m_env.m_prefix + "%d set " +
				"State=%d," +
				"ReserveId=%s " +
				"where ActInstId=%a and ProcInstId=%a";
		// Returns the instance to READY and clears the reservation; m_reserveTime is left as it
		// was.
		dyn.addStatement(
				sql,
				m_pinst.m_proc.m_actTable,
				Integer.toString(READY),
				"",
				m_actInstId,
				m_pinst.m_data.m_elementId);
		m_state = READY;
		m_reserveId = "";
	}

	//........................................................................
	// Instance is getting priority changed
	//........................................................................
	public void updatePri(dbDynamic dyn, String newPri) {

		//..... create the update statement
		String sql =
				"update " +
				m_env.m_prefix + "%d set " +
				"Priority=%d " +
				"where ActInstId=%a and ProcInstId=%a";
		// The new value is queued before it is parsed, so a non-numeric newPri throws only after
		// the update has already been added.
		dyn.addStatement(
				sql,
				m_pinst.m_proc.m_actTable,
				newPri,
				m_actInstId,
				m_pinst.m_data.m_elementId);
		m_priority = Integer.parseInt(newPri);
	}

	//........................................................................
	// Instance is getting an exception
	//........................................................................
	public void updateExpt(dbDynamic dyn) {

		//..... create the update statement
		String sql =
				"update " +
				m_env.m_prefix + "%d set " +
				"State=%d," +
				"ReserveId=%s," +
				"CheckHint=0 " +
				"where ActInstId=%a and ProcInstId=%a";
		// The check hint is cleared so that no timed recheck fires for an instance held in
		// exception.
		dyn.addStatement(
				sql,
				m_pinst.m_proc.m_actTable,
				Integer.toString(EXPT),
				"",
				m_actInstId,
				m_pinst.m_data.m_elementId);
		m_state = EXPT;
		m_reserveId = "";
		m_checkHint = 0;
	}

	//........................................................................
	// Instance in exception is set back to ready
	//........................................................................
	public void updateExptRetry(dbDynamic dyn) {

		//..... calc checkhint
		m_checkHint = evaluateTimeouts(0);

		//..... create the update statement
		if (m_readyTime > 0) {
			String sql =
					"update " +
					m_env.m_prefix + "%d set " +
					"State=%d," +
					"CheckHint=%d " +
					"where ActInstId=%a and ProcInstId=%a";
			dyn.addStatement(
					sql,
					m_pinst.m_proc.m_actTable,
					Integer.toString(READY),
					Integer.toString(m_checkHint),
					m_actInstId,
					m_pinst.m_data.m_elementId);
		}
		else {
			String sql =
					"update " +
					m_env.m_prefix + "%d set " +
					"State=%d," +
					"ReadyTime=%t," +
					"CheckHint=%d " +
					"where ActInstId=%a and ProcInstId=%a";
			dyn.addStatement(
					sql,
					m_pinst.m_proc.m_actTable,
					Integer.toString(READY),
					"",
					Integer.toString(m_checkHint),
					m_actInstId,
					m_pinst.m_data.m_elementId);
			// Ready time is set only when the instance has never been ready before.
			m_readyTime = asysAgentData.getCurrentTimeMillis() / 1000;
		}
		m_state = READY;
	}

	//........................................................................
	// Instance in exception is set to exited
	//........................................................................
	public void updateExptExit(dbDynamic dyn) {

		//..... create the update statement
		String sql =
				"update " +
				m_env.m_prefix + "%d set " +
				"State=%d," +
				"CompleteTime=%t," +
				"ExitTime=%t," +
				"CheckHint=0 " +
				"where ActInstId=%a and ProcInstId=%a";
		dyn.addStatement(
				sql,
				m_pinst.m_proc.m_actTable,
				Integer.toString(EXIT),
				"",
				"",
				m_actInstId,
				m_pinst.m_data.m_elementId);
		m_state = EXIT;
		m_completeTime = asysAgentData.getCurrentTimeMillis() / 1000;
		// Exit time reuses the completion time, so both values are identical here, unlike in
		// updateCheckinCompleteExit.
		m_exitTime = m_completeTime;
		m_checkHint = 0;
		return;
	}

	//........................................................................
	// Reevaluate a preready or completed state activity
	// Returns false on failure
	//........................................................................
	public boolean updateDataChange(dbDynamic dyn, StringBuffer err) {

		//..... check which state
		if (m_state == PREREADY) {

			//..... check if able to be ready
			StringBuffer checkHint = new StringBuffer("0");
			// Short-circuiting means the conditions are not evaluated while the join is
			// incomplete, leaving checkHint at "0". The error test is still needed because a
			// condition can report true while evaluate has appended an error.
			if (entryJoinComplete(err) && entryCondsComplete(checkHint, err) && err.length() == 0) {

				//..... calc hint
				m_checkHint = evaluateTimeouts(0);

				//..... create the update statement
				String sql =
						"update " +
						m_env.m_prefix + "%d set " +
						"State=%d," +
						"ReadyTime=%t," +
						"CheckHint=%d " +
						"where ActInstId=%a and ProcInstId=%a";
				dyn.addStatement(
						sql,
						m_pinst.m_proc.m_actTable,
						Integer.toString(READY),
						"",
						Integer.toString(m_checkHint),
						m_actInstId,
						m_pinst.m_data.m_elementId);
				m_state = READY;
				m_readyTime = asysAgentData.getCurrentTimeMillis() / 1000;
			}
			else {
				if (err.length() != 0) {
					return false;
				}

				//..... check for a different timeout time and update
				int tst = evaluateTimeouts(Integer.parseInt(checkHint.toString()));
				// The update is queued only when the hint changes, so repeated data changes do not
				// cause redundant writes.
				if (tst != m_checkHint) {
					String sql =
							"update " +
							m_env.m_prefix + "%d set " +
							"CheckHint=%d " +
							"where ActInstId=%a and ProcInstId=%a";
					dyn.addStatement(
							sql,
							m_pinst.m_proc.m_actTable,
							Integer.toString(tst),
							m_actInstId,
							m_pinst.m_data.m_elementId);
					m_checkHint = tst;
				}
			}

		}
		else if (m_state == COMPLETE) {

			//..... check if exit is true
			StringBuffer checkHint = new StringBuffer("0");
			// Here the stored completion time is used, since a COMPLETE instance already has one.
			if (exitCondsComplete(checkHint, err)) {

				//..... create the update statement
				String sql =
						"update " +
						m_env.m_prefix + "%d set " +
						"State=%d," +
						"ExitTime=%t," +
						"CheckHint=0 " +
						"where ActInstId=%a and ProcInstId=%a";
				dyn.addStatement(
						sql,
						m_pinst.m_proc.m_actTable,
						Integer.toString(EXIT),
						"",
						m_actInstId,
						m_pinst.m_data.m_elementId);
				m_state = EXIT;
				m_exitTime = asysAgentData.getCurrentTimeMillis() / 1000;
				m_checkHint = 0;
				return true;
			}
			if (err.length() != 0) {
				return false;
			}

			//..... check if different checkhint is calculated
			int tst = Integer.parseInt(checkHint.toString());
			if (m_checkHint != tst) {

				//..... create the update statement
				String sql =
						"update " +
						m_env.m_prefix + "%d set " +
						"CheckHint=%d " +
						"where ActInstId=%a and ProcInstId=%a";
				dyn.addStatement(
						sql,
						m_pinst.m_proc.m_actTable,
						checkHint.toString(),
						m_actInstId,
						m_pinst.m_data.m_elementId);
				m_checkHint = tst;
			}
		}
		return true;
	}

	//........................................................................
	// Instance is getting a joincomplete event
	//........................................................................
	public boolean updateEvalJoinComplete(dbDynamic dyn, StringBuffer err) {

		//..... check if preready
		if (m_state == PREREADY) {

			//..... check if able to be ready
			StringBuffer checkHint = new StringBuffer("0");
			// Both checks run before the error test, so both can report problems in a single call.
			boolean joinComplete = entryJoinComplete(err);
			boolean condsComplete = entryCondsComplete(checkHint, err);
			if (err.length() > 0) {
				return false;
			}

			//..... check the flags
			if (joinComplete && condsComplete) {

				//..... calc hint
				m_checkHint = evaluateTimeouts(0);

				//..... create the update statement
				String sql =
						"update " +
						m_env.m_prefix + "%d set " +
						"State=%d," +
						"ReadyTime=%t," +
						"CheckHint=%d " +
						"where ActInstId=%a and ProcInstId=%a";
				dyn.addStatement(
						sql,
						m_pinst.m_proc.m_actTable,
						Integer.toString(READY),
						"",
						Integer.toString(m_checkHint),
						m_actInstId,
						m_pinst.m_data.m_elementId);
				m_state = READY;
				m_readyTime = asysAgentData.getCurrentTimeMillis() / 1000;
			}

			//..... update timeout
			else if (joinComplete) {
				int condCheck = Integer.parseInt(checkHint.toString());
				m_checkHint = evaluateTimeouts(condCheck);

				//..... create the update statement
				String sql =
						"update " +
						m_env.m_prefix + "%d set " +
						"CheckHint=%d " +
						"where ActInstId=%a and ProcInstId=%a";
				dyn.addStatement(
						sql,
						m_pinst.m_proc.m_actTable,
						Integer.toString(m_checkHint),
						m_actInstId,
						m_pinst.m_data.m_elementId);
			}
		}
		// Instances not in PREREADY are left untouched and still report success.
		return true;
	}

	//........................................................................
	// Returns whether entry join complete
	//........................................................................
	public boolean entryJoinComplete(StringBuffer err) {

		//..... check for joins
		if (m_model.m_joinIds.size() > 0) {

			//..... get instances
			if (!m_pinst.m_data.m_haveActs) {
				if (!m_pinst.m_data.getActInstances(null)) {
					err.append(
						m_env.m_compLog.getMessage(5040,
								"Error accessing one or more instance " +
								"tables.  See the DATA agent log message " +
								"for details.",
								"", ""));
					// A load failure is the only case that fills err; the other false results just
					// mean "still waiting".
					return false;
				}
			}

			//..... check join activities
			for (int i = 0; i < m_model.m_joinIds.size(); i++) {
				String clsId = (String)m_model.m_joinIds.elementAt(i);

				//..... get the act class model
				prodModelAct amodel = m_pinst.m_proc.m_model.getActModel(clsId);

				//..... check that the act class is bindable
				if (amodel.m_handler.length() > 0) {

					//..... check that the act instance exists
					prodActInst ainst = m_pinst.m_data.findActivityByClass(clsId);
					// A missing instance for a bindable joined class counts as not yet complete,
					// not as an error.
					if (ainst == null) {
						return false;
					}
					if (ainst.m_state != EXIT) {
						return false;
					}
				}
			}
		}
		return true;
	}

	//........................................................................
	// Returns whether entry conditions complete, and the checkhint
	//........................................................................
	public boolean entryCondsComplete(StringBuffer checkHint, StringBuffer err) {

		//..... init vars
		boolean ret = true;
		int lowest = 0;

		//..... check conditions
		for (int i = 0; i < m_model.m_entryExprs.size(); i++) {
			asysAdmECondParser p = (asysAdmECondParser)m_model.m_entryExprs.elementAt(i);
			if (p.m_parser == null) {
				long to = p.calcCheckHint(
						m_createTime * 1000,
						m_readyTime * 1000,
						m_completeTime * 1000,
						m_pinst.m_data.m_startTime * 1000);
				// A time condition is unmet only while its time is still in the future; once
				// reached, it counts as satisfied.
				if (to > asysAgentData.getCurrentTimeMillis()) {
					int tst = (int)(to / 1000);
					if (lowest == 0 || tst < lowest) {
						lowest = tst;
					}
					ret = false;
				}
			}
			else {

				//..... get the variable values
				Vector vars = (Vector)m_model.m_entryExprVars.elementAt(i);
				Hashtable vals = new Hashtable();
				if (!m_pinst.getFieldValues(vars, vals, err)) {
					// On a field read error the method returns at once and leaves checkHint as the
					// caller supplied it.
					return false;
				}
				String res = p.evaluate(vals, err);
				// A data expression evaluating to "0" is unmet; its time is folded into the hint
				// whether or not that time has passed.
				if (res.equals("0")) {
					long to = p.calcCheckHint(
							m_createTime * 1000,
							m_readyTime * 1000,
							m_completeTime * 1000,
							m_pinst.m_data.m_startTime * 1000);
					int tst = (int)(to / 1000);
					if (lowest == 0 || tst < lowest) {
						lowest = tst;
					}
					ret = false;
				}
			}
		}

		//..... set result and return
		checkHint.setLength(0);
		checkHint.append(Integer.toString(lowest));
		return ret;
	}

	//........................................................................
	// Returns true if an unmet data condition has timed out before now
	// (or the field values could not be read); otherwise appends the
	// datawait level and returns false
	//........................................................................
	public boolean entryTimeout(int now, StringBuffer datawait, StringBuffer err) {

		//..... init vars
		boolean allTrue = true;

		//..... check conditions
		for (int i = 0; i < m_model.m_entryExprs.size(); i++) {
			asysAdmECondParser p = (asysAdmECondParser)m_model.m_entryExprs.elementAt(i);
			if (p.m_parser != null) {

				//..... get the variable values
				Vector vars = (Vector)m_model.m_entryExprVars.elementAt(i);
				Hashtable vals = new Hashtable();
				if (!m_pinst.getFieldValues(vars, vals, err)) {
					return true;
				}
				String res = p.evaluate(vals, err);
				if (res.equals("0")) {
					long to = p.calcCheckHint(
							m_createTime * 1000,
							m_readyTime * 1000,
							m_completeTime * 1000,
							m_pinst.m_data.m_startTime * 1000);
					int tst = (int)(to / 1000);
					if (tst < now) {
						return true;
					}
					allTrue = false;
				}
			}
		}

		//..... set datawait level
		if (allTrue)
			datawait.append("0");
		else
			datawait.append("1");
		return false;
	}

	//........................................................................
	// Returns whether all entry time conditions have expired by now
	//........................................................................
	public boolean entryExpire(int now, StringBuffer err) {

		//..... init vars
		boolean ret = true;

		//..... check conditions
		for (int i = 0; i < m_model.m_entryExprs.size(); i++) {
			asysAdmECondParser p = (asysAdmECondParser)m_model.m_entryExprs.elementAt(i);
			if (p.m_parser == null) {
				long to = p.calcCheckHint(
						m_createTime * 1000,
						m_readyTime * 1000,
						m_completeTime * 1000,
						m_pinst.m_data.m_startTime * 1000);
				int tst = (int)(to / 1000);
				// A condition expires once its time is at or before now; one later time makes the
				// result false.
				if (tst > now) {
					ret = false;
				}
			}
		}
		return ret;
	}

	//........................................................................
	// Returns whether exit conditions complete, and the checkhint
	//........................................................................
	public boolean exitCondsComplete(StringBuffer checkHint, StringBuffer err) {

		//..... init vars
		boolean ret = true;
		int lowest = 0;
		// When the instance has no completion time yet, the current time stands in for it, so exit
		// conditions measured from completion can be evaluated during check-in.
		long tmpCompleteTime = asysAgentData.getCurrentTimeMillis() / 1000;
		if (m_completeTime > 0)
			tmpCompleteTime = m_completeTime;

		//..... check conditions
		for (int i = 0; i < m_model.m_exitExprs.size(); i++) {
			asysAdmECondParser p = (asysAdmECondParser)m_model.m_exitExprs.elementAt(i);
			if (p.m_parser == null) {
				long to = p.calcCheckHint(
						m_createTime * 1000,
						m_readyTime * 1000,
						tmpCompleteTime * 1000,
						m_pinst.m_data.m_startTime * 1000);
				if (to > asysAgentData.getCurrentTimeMillis()) {
					int tst = (int)(to / 1000);
					if (lowest == 0 || tst < lowest) {
						lowest = tst;
					}
					ret = false;
				}
			}
			else {

				//..... get the variable values
				Vector vars = (Vector)m_model.m_exitExprVars.elementAt(i);
				Hashtable vals = new Hashtable();
				if (!m_pinst.getFieldValues(vars, vals, err)) {
					return false;
				}
				String res = p.evaluate(vals, err);
				if (res.equals("0")) {
					long to = p.calcCheckHint(
							m_createTime * 1000,
							m_readyTime * 1000,
							tmpCompleteTime * 1000,
							m_pinst.m_data.m_startTime * 1000);
					int tst = (int)(to / 1000);
					if (lowest == 0 || tst < lowest) {
						lowest = tst;
					}
					ret = false;
				}
			}
		}

		//..... set result and return
		checkHint.setLength(0);
		checkHint.append(Integer.toString(lowest));
		return ret;
	}

	//........................................................................
	// Returns true if an unmet exit data condition has timed out before now
	// (or the field values could not be read); otherwise appends the
	// datawait level and returns false
	//........................................................................
	public boolean exitTimeout(int now, StringBuffer datawait, StringBuffer err) {

		//..... init vars
		boolean allTrue = true;

		//..... check conditions
		for (int i = 0; i < m_model.m_exitExprs.size(); i++) {
			asysAdmECondParser p = (asysAdmECondParser)m_model.m_exitExprs.elementAt(i);
			if (p.m_parser != null) {

				//..... get the variable values
				Vector vars = (Vector)m_model.m_exitExprVars.elementAt(i);
				Hashtable vals = new Hashtable();
				if (!m_pinst.getFieldValues(vars, vals, err)) {
					return true;
				}
				String res = p.evaluate(vals, err);
				if (res.equals("0")) {
					long to = p.calcCheckHint(
							m_createTime * 1000,
							m_readyTime * 1000,
							m_completeTime * 1000,
							m_pinst.m_data.m_startTime * 1000);
					int tst = (int)(to / 1000);
					if (tst < now) {
						return true;
					}
					allTrue = false;
				}
			}
		}

		//..... set datawait level
		if (allTrue)
			datawait.append("0");
		else
			datawait.append("1");
		return false;
	}

	//........................................................................
	// Returns whether all exit time conditions have expired by now
	//........................................................................
	public boolean exitExpire(int now, StringBuffer err) {

		//..... init vars
		boolean ret = true;

		//..... check conditions
		for (int i = 0; i < m_model.m_exitExprs.size(); i++) {
			asysAdmECondParser p = (asysAdmECondParser)m_model.m_exitExprs.elementAt(i);
			if (p.m_parser == null) {
				long to = p.calcCheckHint(
						m_createTime * 1000,
						m_readyTime * 1000,
						m_completeTime * 1000,
						m_pinst.m_data.m_startTime * 1000);
				int tst = (int)(to / 1000);
				if (tst > now) {
					ret = false;
				}
			}
		}
		return ret;
	}

	//........................................................................
	// Deadline units 0..3 map to parser units 4..1
	//........................................................................
	public int evaluateTimeouts(int lowest) {

		//..... check activity start timeout
		if (m_model.m_asDeadline > 0) {
			asysAdmECondParser p = new asysAdmECondParser();
			p.m_adjust = asysAdmECondParser.ADJUST_EXACT;
			p.m_time = m_model.m_asDeadline;
			p.m_from = asysAdmECondParser.FROM_CREATE;
			// If the units match none of the four values, m_unit keeps the parser's default.
			if (m_model.m_asDeadlineUnits == prodModelAct.DL_UNITS_WEEKS)
				p.m_unit = asysAdmECondParser.UNITS_WEEKS;
			else if (m_model.m_asDeadlineUnits == prodModelAct.DL_UNITS_DAYS)
				p.m_unit = asysAdmECondParser.UNITS_DAYS;
			else if (m_model.m_asDeadlineUnits == prodModelAct.DL_UNITS_HOURS)
				p.m_unit = asysAdmECondParser.UNITS_HOURS;
			else if (m_model.m_asDeadlineUnits == prodModelAct.DL_UNITS_MINUTES)
				p.m_unit = asysAdmECondParser.UNITS_MINS;
			long chk = p.calcCheckHint(m_createTime * 1000, 0, 0, 0);
			int tst = (int)(chk / 1000);
			if (lowest == 0 || tst < lowest) {
				lowest = tst;
			}
		}

		//..... check process start timeout
		if (m_model.m_psDeadline > 0) {
			asysAdmECondParser p = new asysAdmECondParser();
			p.m_adjust = asysAdmECondParser.ADJUST_EXACT;
			p.m_time = m_model.m_psDeadline;
			p.m_from = asysAdmECondParser.FROM_CREATE;
			if (m_model.m_psDeadlineUnits == prodModelAct.DL_UNITS_WEEKS)
				p.m_unit = asysAdmECondParser.UNITS_WEEKS;
			else if (m_model.m_psDeadlineUnits == prodModelAct.DL_UNITS_DAYS)
				p.m_unit = asysAdmECondParser.UNITS_DAYS;
			else if (m_model.m_psDeadlineUnits == prodModelAct.DL_UNITS_HOURS)
				p.m_unit = asysAdmECondParser.UNITS_HOURS;
			else if (m_model.m_psDeadlineUnits == prodModelAct.DL_UNITS_MINUTES)
				p.m_unit = asysAdmECondParser.UNITS_MINS;
			// The process start time is passed in the creation slot, so FROM_CREATE measures this
			// deadline from process start.
			long chk = p.calcCheckHint(m_pinst.m_data.m_startTime * 1000, 0, 0, 0);
			int tst = (int)(chk / 1000);
			if (lowest == 0 || tst < lowest) {
				lowest = tst;
			}
		}

		//..... return the lowest value
		return lowest;
	}

	//........................................................................
	public int evaluateProcStartTimeout() {

		//..... check process start timeout
		if (m_model.m_psDeadline > 0) {
			asysAdmECondParser p = new asysAdmECondParser();
			p.m_adjust = asysAdmECondParser.ADJUST_EXACT;
			p.m_time = m_model.m_psDeadline;
			p.m_from = asysAdmECondParser.FROM_CREATE;
			if (m_model.m_psDeadlineUnits == prodModelAct.DL_UNITS_WEEKS)
				p.m_unit = asysAdmECondParser.UNITS_WEEKS;
			else if (m_model.m_psDeadlineUnits == prodModelAct.DL_UNITS_DAYS)
				p.m_unit = asysAdmECondParser.UNITS_DAYS;
			else if (m_model.m_psDeadlineUnits == prodModelAct.DL_UNITS_HOURS)
				p.m_unit = asysAdmECondParser.UNITS_HOURS;
			else if (m_model.m_psDeadlineUnits == prodModelAct.DL_UNITS_MINUTES)
				p.m_unit = asysAdmECondParser.UNITS_MINS;
			long chk = p.calcCheckHint(m_pinst.m_data.m_startTime * 1000, 0, 0, 0);
			return (int)(chk / 1000);
		}

		//..... return zero
		return 0;
	}

	//........................................................................
	public int evaluateActStartTimeout() {

		//..... check activity start timeout
		if (m_model.m_asDeadline > 0) {
			asysAdmECondParser p = new asysAdmECondParser();
			p.m_adjust = asysAdmECondParser.ADJUST_EXACT;
			p.m_time = m_model.m_asDeadline;
			p.m_from = asysAdmECondParser.FROM_CREATE;
			if (m_model.m_asDeadlineUnits == prodModelAct.DL_UNITS_WEEKS)
				p.m_unit = asysAdmECondParser.UNITS_WEEKS;
			else if (m_model.m_asDeadlineUnits == prodModelAct.DL_UNITS_DAYS)
				p.m_unit = asysAdmECondParser.UNITS_DAYS;
			else if (m_model.m_asDeadlineUnits == prodModelAct.DL_UNITS_HOURS)
				p.m_unit = asysAdmECondParser.UNITS_HOURS;
			else if (m_model.m_asDeadlineUnits == prodModelAct.DL_UNITS_MINUTES)
				p.m_unit = asysAdmECondParser.UNITS_MINS;
			long chk = p.calcCheckHint(m_createTime * 1000, 0, 0, 0);
			return (int)(chk / 1000);
		}

		//..... return zero
		return 0;
	}

	//........................................................................
	// Creates the act instance persist statement
	//........................................................................
	private String makeInsertSql(Vector parms) {
		StringBuffer sql = new StringBuffer();
		sql.append("insert into ");
		// The table name is joined directly into the text here, while the update statements pass
		// m_actTable as a parameter after the prefix.
		sql.append(m_env.m_prefix + m_pinst.m_proc.m_actTable);
		sql.append(" (ActInstId,ProcInstId,ActClassId,Handler,");
		sql.append("Priority,State,MasterState,CreateTime");
		// The ReadyTime column and its placeholder are added under the same test, so column count,
		// placeholder count and parameter count stay equal.
		if (m_readyTime > 0)
			sql.append(",ReadyTime");
		sql.append(",ReserveId,CheckHint)");
		sql.append(" values (%s,%s,%s,%s");
		sql.append(",%d,%d,%d,%t");
		if (m_readyTime > 0)
			sql.append(",%t");
		sql.append(",%s,%d)");
		parms.addElement(m_actInstId);
		parms.addElement(m_pinst.m_data.m_elementId);
		parms.addElement(m_actClassId);
		parms.addElement(m_handler);
		parms.addElement(Integer.toString(m_priority));
		parms.addElement(Integer.toString(m_state));
		// MasterState is copied from the process instance's current state at insert time.
		parms.addElement(Integer.toString(m_pinst.m_data.m_state));
		// Create time and ready time receive empty strings as their %t parameters; complete, exit
		// and reserve times are not inserted at all.
		parms.addElement("");
		if (m_readyTime > 0)
			parms.addElement("");
		parms.addElement(m_reserveId);
		parms.addElement(Integer.toString(m_checkHint));
		return sql.toString();
	}

}
