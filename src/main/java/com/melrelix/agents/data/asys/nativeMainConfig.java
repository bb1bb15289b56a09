/*
 * Serves configuration and administration requests: each transaction is checked for a user token
 * and then routed by its sub-command number to an instance, class, engine or domain handler, or
 * answered here with a property table. The domain handler is kept for the life of this object,
 * while the others are built anew per transaction over the current shared engine definitions.
 * handleStatus answers only the "oppage" query.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.data.asysAgentDbEngine;
import com.melrelix.agents.data.asysadmin.asysDomain;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;

import java.util.Hashtable;

public class nativeMainConfig extends asysAgentDbEngine
{

	/**
	 * Built in initialize and reused for every domain sub-command, so handleTrans needs initialize
	 * to have run first.
	 */
	private nativeCfgCmdDomain m_cmdDomain;


	public nativeMainConfig()
	{
	}

	public void startParms( String name, Hashtable attrs )
	{
	}

	/**
	 * The domain handler is built from m_mainPool, so super.initialize has to run before it; the
	 * others take m_shEngineDefs per transaction, as a restart (cmd 23) replaces it.
	 */
	public void initialize( String id, String mainPool, asysEngines engs,
			asysDomain doms, Object mainCon )
	{
		super.initialize( id, mainPool, engs, doms, mainCon );

		m_cmdDomain = new nativeCfgCmdDomain( this, doms, m_mainPool );
	}

	public asysParmBase handleStatus( asysParmBase priv )
	{
		asysParmNameValue in = ( asysParmNameValue )priv;
		// Only "oppage" is answered, with a fixed page path and an empty value; any other name
		// returns null.
		if ( in.m_name.equals( "oppage" ) )
		{
			return new asysParmNameValue(
				"/oper/cfgframe.htm", "" );
		}
		else
		{
			return null;
		}
	}

	public void handleTrans( asysTransState ts )
	{
		asysParmHashtable p = ( asysParmHashtable )ts.m_parm;

		// every sub-command except 214 requires a user token
		if ( p.m_subCmd != asysCmnd.DATA_DEFSCHANGED )
		{
			// Without a token one is added to ts.m_auth and the transaction ends with state 7,
			// without any handler running.
			asysTransState.authToken at = ts.m_auth.getUserToken();
			if ( at == null )
			{
				ts.m_auth.addUserToken();
				ts.m_state = 7;
				return;
			}
		}

		// Each range is half-open, START included and END excluded; a number in none of them that
		// is not NATIVE_INFO goes to defaultHandler.
		if ( p.m_subCmd >= asysCmnd.NATIVE_CFGADM_INSTSTART && p.m_subCmd < asysCmnd.NATIVE_CFGADM_INSTEND )
		{
			new nativeCfgCmdInstance( m_shEngineDefs, m_mainPool ).handleInstanceTrans( ts, p );
		}
		else if ( p.m_subCmd >= asysCmnd.NATIVE_CFGADM_CLASSSTART && p.m_subCmd < asysCmnd.NATIVE_CFGADM_CLASSEND )
		{
			new nativeCfgCmdClass( m_shEngineDefs, m_mainPool ).handleClassTrans( ts, p );
		}
		else if ( p.m_subCmd >= asysCmnd.NATIVE_ADM_ENGINESTART && p.m_subCmd < asysCmnd.NATIVE_ADM_ENGINEEND )
		{
			new nativeCmdAdmEngine( this, m_shEngineDefs, m_mainPool ).handleEngineTrans( ts, p );
		}
		else if ( p.m_subCmd >= asysCmnd.NATIVE_CFGADM_DOMAINSTART && p.m_subCmd < asysCmnd.NATIVE_CFGADM_DOMAINEND )
		{
			m_cmdDomain.handleDomainTrans( ts, p );
		}
		else if ( p.m_subCmd == asysCmnd.NATIVE_INFO )
		{
			handleInfo( ts );
		}
		else
		{
			defaultHandler( ts );
		}
	}

	private void handleInfo( asysTransState ts )
	{
		asysParmHashtable p = ( asysParmHashtable )ts.m_parm;
		asysParmResult res = new asysParmResult();
		res.getColumnList().setValues( "PROPERTY", "VALUE" );
		res.getColumnClass().setValues( "", "" );
		asysParmVector row;

		row = new asysParmVector();
		row.setValues( "Adapter Id", m_ourId );
		res.add( row );

		asysEngines.EngineClass ec;
		// Rows after the adapter id appear only when the shared definitions hold an engine under
		// m_ourId; the class rows look up that engine's class by its class id.
		asysEngines.DataEngine me = m_shEngineDefs.getEngine( m_ourId );
		if ( me != null )
		{
			row = new asysParmVector();
			row.setValues( "Description", me.m_Descr );
			res.add( row );

			row = new asysParmVector();
			row.setValues( "Class Id", me.m_EngineClassId );
			res.add( row );

			ec = m_shEngineDefs.getEngineClass( me.m_EngineClassId );

			row = new asysParmVector();
			row.setValues( "Class Description", ec.m_Descr );
			res.add( row );

			row = new asysParmVector();
			row.setValues( "Admin servlet", ec.m_AdminModule );
			res.add( row );
		}

		// The two-column table goes back through ts.m_resData, with state 8 set.
		ts.m_resData = res;
		ts.m_state = 8;
	}
}
