/*
 * Records activity and process history entries. Each new method queues an insert of seven values
 * into the process's history table through dbDynamic, then copies the same values into its fields.
 * newFromDb fills the fields from a row read back. The insert has no column list, so it depends on
 * the table's column order: activity instance, process instance, activity class, action, actor,
 * detail, time. Table name, process instance id and date pattern come from the env and pinst given
 * to the constructor.
 */
package com.melrelix.agents.process.process.prod;

import com.melrelix.agents.data.asysAgentData;
import com.melrelix.agents.process.asysAgentProcess;
import com.melrelix.agents.process.dbDynamic;
import com.melrelix.base.asysParmVector;

import java.text.SimpleDateFormat;

public class prodActHist
{
	/**
	 * Action codes stored in the action column; checkout, process-level and user actions pick
	 * among these or pass their own value.
	 */
	public static final int HIST_UNCHECK = 0;
	public static final int HIST_EXPT = 1;
	public static final int HIST_EXPTRETRY = 2;
	public static final int HIST_EXPTSKIP = 3;
	public static final int HIST_SUSPEND = 4;
	public static final int HIST_RESUME = 5;
	public static final int HIST_TERMINATE = 6;
	public static final int HIST_ORGCHECKOUT = 7;
	public static final int HIST_SUBPROC = 8;
	public static final int HIST_STARTUSER = 10;

	private asysAgentProcess	m_env;
	private prodProcInst			m_pinst;
	private SimpleDateFormat m_formatter;

	public String				m_actInstId = "";
	public String				m_procInstId = "";
	public String				m_actClassId = "";
	public int					m_action = 0;
	public String				m_actor = "";
	public String				m_detail = "";
	public long					m_timestamp = 0;

	public prodActHist( asysAgentProcess env, prodProcInst pinst )
	{
		m_env = env;
		m_pinst = pinst;
		m_formatter = new SimpleDateFormat( m_env.m_dateFormat );
	}

	/**
	 * Expects the same seven-column order as the insert; action and timestamp must be numeric
	 * text.
	 */
	public void newFromDb( asysParmVector rec )
	{
		m_actInstId = rec.get( 0 );
		m_procInstId = rec.get( 1 );
		m_actClassId = rec.get( 2 );
		m_action = Integer.parseInt( rec.get( 3 ) );
		m_actor = rec.get( 4 );
		m_detail = rec.get( 5 );
		m_timestamp = Long.parseLong( rec.get( 6 ) );
	}

	/**
	 * Activity-level entry: activity id and class come from ainst, the process id from m_pinst.
	 */
	public void newFromProc( dbDynamic dyn, prodActInst ainst, int action,
		String actor, String detail )
	{
		String sql = "insert into " +
			m_env.m_prefix + "%d values(%a,%a,%s,%d,%s,%s,%t)";
		dyn.addStatement( sql, m_pinst.m_proc.m_histTable, ainst.m_actInstId,
			m_pinst.m_data.m_elementId, ainst.m_actClassId,
			Integer.toString( action ), actor, detail, "" );

		m_actInstId = ainst.m_actInstId;
		m_procInstId = m_pinst.m_data.m_elementId;
		m_actClassId = ainst.m_actClassId;
		m_action = action;
		m_actor = actor;
		m_detail = detail;
		m_timestamp = asysAgentData.getCurrentTimeMillis() / 1000;
	}

	//add event to history for Check Out with organization
	public void newOrgCheckout( dbDynamic dyn, prodActInst ainst, String actor, long orgTime )
	{
		// The organization time is stored as decimal text in the detail column, for example 3600
		// becomes "3600".
		String detail = Long.toString( orgTime );
		String sql = "insert into " +
			m_env.m_prefix + "%d values(%a,%a,%s,%d,%s,%s,%t)";
		dyn.addStatement( sql, m_pinst.m_proc.m_histTable, ainst.m_actInstId,
			m_pinst.m_data.m_elementId, ainst.m_actClassId,
			Integer.toString( HIST_ORGCHECKOUT ), actor, detail, "" );

		m_actInstId = ainst.m_actInstId;
		m_procInstId = m_pinst.m_data.m_elementId;
		m_actClassId = ainst.m_actClassId;
		m_action = HIST_ORGCHECKOUT;
		m_actor = actor;
		m_detail = detail;
		m_timestamp = asysAgentData.getCurrentTimeMillis() / 1000;
	}
	//end newOrgCheckout

	public void newFromProc( dbDynamic dyn, prodProcInst pinst, int action,
		String actor, String detail )
	{
		// Process-level entry: the activity id and class are written as empty strings. The process
		// id comes from m_pinst, the instance given to the constructor.
		String sql = "insert into " +
			m_env.m_prefix + "%d values(%a,%a,%s,%d,%s,%s,%t)";
		dyn.addStatement( sql, m_pinst.m_proc.m_histTable, "",
			m_pinst.m_data.m_elementId, "", Integer.toString( action ),
			actor, detail, "" );

		m_actInstId = "";
		m_procInstId = m_pinst.m_data.m_elementId;
		m_actClassId = "";
		m_action = action;
		m_actor = actor;
		m_detail = detail;
		m_timestamp = asysAgentData.getCurrentTimeMillis() / 1000;
	}

	/**
	 * Writes the same row as the activity form of newFromProc; the caller supplies the action
	 * code.
	 */
	public void newUserDefined( dbDynamic dyn, prodActInst ainst, int action,
		String actor, String detail )
	{
		String sql = "insert into " +
			m_env.m_prefix + "%d values(%a,%a,%s,%d,%s,%s,%t)";
		dyn.addStatement( sql, m_pinst.m_proc.m_histTable, ainst.m_actInstId,
			m_pinst.m_data.m_elementId, ainst.m_actClassId,
			Integer.toString( action ), actor, detail, "" );

		m_actInstId = ainst.m_actInstId;
		m_procInstId = m_pinst.m_data.m_elementId;
		m_actClassId = ainst.m_actClassId;
		m_action = action;
		m_actor = actor;
		m_detail = detail;
		m_timestamp = asysAgentData.getCurrentTimeMillis() / 1000;
	}
}
