/*
 * Holds one activity exception record, taken either from a database row or from a new exception
 * raised by the running process, and exposes it as named placeholder values. newFromProc queues an
 * insert and fills the fields. updateExit later queues an update for the same activity and process
 * instance and records the exit time. setAttrs formats the fields for substitution. Times are kept
 * as whole seconds since the epoch.
 */
package com.melrelix.agents.process.process.prod;

import com.melrelix.agents.data.asysAgentData;
import com.melrelix.agents.process.asysAgentProcess;
import com.melrelix.agents.process.dbDynamic;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;

import java.text.SimpleDateFormat;
import java.util.Date;

public class prodActExpt
{
	private asysAgentProcess	m_env;
	private prodProcInst			m_pinst;
	private SimpleDateFormat m_formatter;

	public String				m_actInstId = "";
	public String				m_procInstId = "";
	public String				m_orgActInstId = "";
	public int					m_exptType = 0;
	public long					m_exptTimeIn = 0;
	public long					m_exptTimeOut = 0;
	public String				m_exptReason = "";
	public String				m_exptResult = "";

	public prodActExpt( asysAgentProcess env, prodProcInst pinst )
	{
		m_env = env;
		m_pinst = pinst;
		// Built once from the environment's date pattern; only setAttrs uses it.
		m_formatter = new SimpleDateFormat( m_env.m_dateFormat );
	}

	/**
	 * Columns are read by fixed position; columns 3 to 5 must hold numeric text, or parseInt or
	 * parseLong throws NumberFormatException.
	 */
	public void newFromDb( asysParmVector rec )
	{
		m_actInstId = rec.get( 0 );
		m_procInstId = rec.get( 1 );
		m_orgActInstId = rec.get( 2 );
		m_exptType = Integer.parseInt( rec.get( 3 ) );
		m_exptTimeIn = Long.parseLong( rec.get( 4 ) );
		m_exptTimeOut = Long.parseLong( rec.get( 5 ) );
		m_exptReason = rec.get( 6 );
		m_exptResult = rec.get( 7 );
	}

	public void newFromProc( dbDynamic dyn, String newInst, String orgInst,
		int type, String reason )
	{
		// The table name is appended to the prefix. ExptTimeOut and ExptResult are left out of the
		// insert and are set later by updateExit.
		String sql = "insert into " +
			m_env.m_prefix + "%d (ActInstId,ProcInstId,OrgActInstId," +
			"ExptType,ExptTimeIn,ExptReason) " +
			"values(%a,%a,%a,%d,%t,%s)";
		// Arguments follow placeholder order. The time argument is an empty string, and the
		// in-memory time below comes from the current clock.
		dyn.addStatement( sql, m_pinst.m_proc.m_exptTable, newInst,
			m_pinst.m_data.m_elementId, orgInst, Integer.toString( type ),
			"", reason );

		m_actInstId = newInst;
		m_procInstId = m_pinst.m_data.m_elementId;
		m_orgActInstId = orgInst;
		m_exptType = type;
		// Milliseconds are cut to whole seconds, for example 5123 ms becomes 5.
		m_exptTimeIn = asysAgentData.getCurrentTimeMillis() / 1000;
		m_exptReason = reason;
	}

	public void updateExit( dbDynamic dyn, String exptResult )
	{
		// The row is matched on both the activity and the process instance id, so m_actInstId must
		// already be set by newFromProc or newFromDb.
		String sql = "update " + m_env.m_prefix + "%d set ExptTimeOut=%t," +
			"ExptResult=%s where ActInstId=%a and ProcInstId=%a";
		dyn.addStatement( sql, m_pinst.m_proc.m_exptTable,
			"", exptResult, m_actInstId, m_pinst.m_data.m_elementId );

		m_exptTimeOut = asysAgentData.getCurrentTimeMillis() / 1000;
		m_exptResult = exptResult;
	}

	/**
	 * Returns eight single-pair records, one per field, each keyed by a name wrapped in dollar
	 * signs.
	 */
	public asysParmResult setAttrs()
	{
		asysParmResult res = new asysParmResult();
		asysParmVector rec;

		rec = new asysParmVector();
		rec.setValues( "$ACTINSTID$", m_actInstId );
		res.add( rec );

		rec = new asysParmVector();
		rec.setValues( "$PROCINSTID$", m_procInstId );
		res.add( rec );

		rec = new asysParmVector();
		rec.setValues( "$ORGACTINSTID$", m_orgActInstId );
		res.add( rec );

		rec = new asysParmVector();
		rec.setValues( "$EXPTTYPE$", Integer.toString( m_exptType ) );
		res.add( rec );

		rec = new asysParmVector();
		// Stored seconds are multiplied back to milliseconds for Date, for example 5 becomes 5000.
		rec.setValues( "$TIMEIN$", m_formatter.format( new Date( m_exptTimeIn * 1000 ) ) );
		res.add( rec );

		rec = new asysParmVector();
		// A zero exit time means the exception has not been exited yet, so an empty string is used
		// instead of formatting the epoch.
		if ( m_exptTimeOut > 0 )
			rec.setValues( "$TIMEOUT$", m_formatter.format( new Date( m_exptTimeOut * 1000 ) ) );
		else
			rec.setValues( "$TIMEOUT$", "" );
		res.add( rec );

		rec = new asysParmVector();
		rec.setValues( "$REASON$", m_exptReason );
		res.add( rec );

		rec = new asysParmVector();
		rec.setValues( "$RESULT$", m_exptResult );
		res.add( rec );

		return res;
	}
}
