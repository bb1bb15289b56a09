/*
 * Runs JavaScript event scripts with Rhino. The constructor loads the per-event scripts into
 * m_scripts and the shared action functions from actions.js into m_actions. One Context and scope
 * are created on first use and then reused, so values bound as pinst, ainst or update stay in
 * scope between runs until they are replaced. handlePostEvents works through a queued batch and
 * logs failures. The two before handlers return an updateResult only when a script ran
 * successfully. compileScript checks syntax with its own separate Context.
 */
package com.melrelix.agents.process.process.prod;

import com.melrelix.agents.asysLogIF;
import com.melrelix.agents.process.asysConnectSrvr;
import com.melrelix.apis.process.asysAdmProcProdScripts;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;

import java.io.StringReader;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;

public class prodEvents extends prodEventsBase
{
	/**
	 * Entered once in setContext and kept for later calls; Context.enter ties it to the thread
	 * that calls it.
	 */
	private Context m_cx;
	private Scriptable m_scope;
	private asysConnectSrvr m_asyson;
	private asysConnectSrvr m_asysonAsync;

	public prodEvents( asysAdmProcProdScripts scripts, asysConnectSrvr asyson, asysConnectSrvr asysonAsync )
	{
		scripts.toHashtable( m_scripts, "process/scripts/actions.js", m_actions );
		m_asyson = asyson;
		m_asysonAsync = asysonAsync;
	}

	private void setContext()
	{
	   // Created lazily, so every handler calls setContext before binding objects into m_scope.
	   if ( m_cx == null )
		{
			m_cx = Context.enter();
			m_scope = m_cx.initStandardObjects();
			// Scripts can reach standard output as out and the two server connections as con and
			// acon.
			Scriptable jsArgs = Context.toObject( System.out, m_scope );
			m_scope.put("out", m_scope, jsArgs);
			jsArgs = Context.toObject( m_asyson, m_scope );
			m_scope.put("con", m_scope, jsArgs);
			jsArgs = Context.toObject( m_asysonAsync, m_scope );
			m_scope.put("acon", m_scope, jsArgs);
		}
	}
	//end setContext

	private boolean invokeScript( String lines, StringBuffer err )
	{
		try
		{
			// The script text to evaluate; matching action function bodies are appended after it,
			// so helpers are defined along with the script.
			String eval = lines;

			//determine if any external functions are used in script, and add
			//functions to eval string
			Vector actions = new Vector();
			// Each "__" starts a name that runs up to the next "(". For example,
			// "x=__getOrg(a)+__log (b)" yields "__getOrg" and, after trim, "__log". A "(" right
			// after "__" gives pos 0, and that name is skipped.
			int pos = lines.indexOf( "__" );
			while ( pos >= 0 )
			{
				lines = lines.substring( pos + 2, lines.length() );
				pos = lines.indexOf( "(" );
				if ( pos > 0 )
				{
					String funcRef = "__" + lines.substring( 0, pos );
					actions.addElement( funcRef.trim() );
				}
				pos = lines.indexOf( "__" );
			}
			if ( actions.size() > 0 )
			{
				for ( int i = 0; i < actions.size(); i++ )
				{
					String funcRef = (String)actions.elementAt( i );
					// Names not found in m_actions add nothing. A name used twice is appended
					// twice, and the later declaration just redefines the same function.
					if ( m_actions.containsKey( funcRef ) )
					{
						String funcBody = (String)m_actions.get( funcRef );
						eval = eval + "\n" + funcBody;
					}
				}
			}

			StringReader sr = new StringReader( eval );
			// Evaluates in the shared scope, so functions and globals defined here remain for
			// later scripts.
			m_cx.evaluateReader( m_scope, sr, "<event>", 1, null );
			return true;
		}
		catch ( JavaScriptException jse )
		{
			// Failures are reported only as text in err and a false return; nothing is thrown to
			// the caller.
			String sErr = jse.getMessage();
			err.append( "JavaScriptException --> " + sErr );
			return false;
		}
		catch ( Exception ex )
		{
			String sErr = ex.getMessage();
			err.append( "Exception --> " + sErr );
			return false;
		}
	}
	//end invokeScript

	@Override
	public void handlePostEvents( postEvents evts, asysLogIF compLog )
	{
		Scriptable jsArgs = null;
		// Events run one by one in queue order; a failing script is logged and the loop goes on to
		// the next event.
		for ( int i = 0; i < evts.m_events.size(); i++ )
		{
			postEvents.evt e = (postEvents.evt)evts.m_events.elementAt( i );

			String scr = "";
			String scrFunc = "";
			// Process events use fixed script keys. Activity events build their key with
			// makeActFunction from the activity class, so each class can have its own script. An
			// unknown type leaves scr empty, and that event is skipped.
			if ( e.m_type == postEvents.EVT_PROCSTART )
			{
				scr = (String)m_scripts.get( EVT_PROCSTART );
				scrFunc = EVT_PROCSTART;
			}
			else if ( e.m_type == postEvents.EVT_PROCCOMPLETE )
			{
				scr = (String)m_scripts.get( EVT_PROCCOMPLETE );
				scrFunc = EVT_PROCCOMPLETE;
			}
			else if ( e.m_type == postEvents.EVT_PROCSUSPEND )
			{
				scr = (String)m_scripts.get( EVT_PROCSUSPEND );
				scrFunc = EVT_PROCSUSPEND;
			}
			else if ( e.m_type == postEvents.EVT_PROCRESUME )
			{
				scr = (String)m_scripts.get( EVT_PROCRESUME );
				scrFunc = EVT_PROCRESUME;
			}
			else if ( e.m_type == postEvents.EVT_ACTWAITENTRY )
			{
				scrFunc = makeActFunction( EVT_ACTWAITENTRY, e.m_actInst.m_actClassId );
				scr = (String)m_scripts.get( scrFunc );
			}
			else if ( e.m_type == postEvents.EVT_ACTREADY )
			{
				scrFunc = makeActFunction( EVT_ACTREADY, e.m_actInst.m_actClassId );
				scr = (String)m_scripts.get( scrFunc );
			}
			else if ( e.m_type == postEvents.EVT_ACTCOMPLETE )
			{
				scrFunc = makeActFunction( EVT_ACTCOMPLETE, e.m_actInst.m_actClassId );
				scr = (String)m_scripts.get( scrFunc );
			}
			else if ( e.m_type == postEvents.EVT_ACTWAITEXIT )
			{
				scrFunc = makeActFunction( EVT_ACTWAITEXIT, e.m_actInst.m_actClassId );
				scr = (String)m_scripts.get( scrFunc );
			}
			else if ( e.m_type == postEvents.EVT_ACTException )
			{
				scrFunc = makeActFunction( EVT_ACTException, e.m_actInst.m_actClassId );
				scr = (String)m_scripts.get( scrFunc );
			}
			// A missing key gives null from the table, and an empty script is treated the same;
			// neither enters the scope setup.
			if ( scr != null && scr.length() > 0 )
			{
				StringBuffer err = new StringBuffer();
				setContext();
				// Activity events bind their activity instance as ainst before pinst is bound for
				// every event.
				setPostScope( e );
				jsArgs = Context.toObject( evts.m_pInst, m_scope );
				m_scope.put("pinst", m_scope, jsArgs);
				if ( !invokeScript( scr, err ) )
				{
					String id = "Process " + evts.m_pInst.m_proc.m_procId +
						", rev " + evts.m_pInst.m_proc.m_rev + ", function " + scrFunc;
					// Message 5093 names the process id, revision and script key, followed by the
					// error text from invokeScript.
					compLog.logMessage( 5093,
						"An error occurred executing a post-event JavaScript " +
						"(%1) - %2.%", id, err.toString() );
				}
			}
		}
	}
	//end handlePostEvents

	private void setPostScope( postEvents.evt e )
	{
		Scriptable jsArgs = null;
		// All five activity event types get the same binding; process-level types bind nothing
		// here.
		if ( e.m_type == postEvents.EVT_ACTWAITENTRY )
		{
			jsArgs = Context.toObject( e.m_actInst, m_scope );
			m_scope.put("ainst", m_scope, jsArgs);
		}
		else if ( e.m_type == postEvents.EVT_ACTREADY )
		{
			jsArgs = Context.toObject( e.m_actInst, m_scope );
			m_scope.put("ainst", m_scope, jsArgs);
		}
		else if ( e.m_type == postEvents.EVT_ACTCOMPLETE )
		{
			jsArgs = Context.toObject( e.m_actInst, m_scope );
			m_scope.put("ainst", m_scope, jsArgs);
		}
		else if ( e.m_type == postEvents.EVT_ACTWAITEXIT )
		{
			jsArgs = Context.toObject( e.m_actInst, m_scope );
			m_scope.put("ainst", m_scope, jsArgs);
		}
		else if ( e.m_type == postEvents.EVT_ACTException )
		{
			jsArgs = Context.toObject( e.m_actInst, m_scope );
			m_scope.put("ainst", m_scope, jsArgs);
		}
	}
	//end setPostScope

	@Override
	public updateResult handleActivityBeforeExecuteEvent( prodModel model,
		prodProcInst pInst, prodActInst aInst, asysParmList upds, StringBuffer err )
	{
		// The key is built from the execute event and the activity class. The result is null both
		// when no script exists and when the script fails, but err is filled only on failure.
		String scrFunc = makeActFunction( EVT_ACTEXECUTE, aInst.m_actClassId );
		if ( m_scripts.containsKey( scrFunc ) )
		{
			setContext();
			Scriptable jsArgs = Context.toObject( pInst, m_scope );
			m_scope.put("pinst", m_scope, jsArgs);

			jsArgs = Context.toObject( aInst, m_scope );
			m_scope.put("ainst", m_scope, jsArgs);

			// Scripts change the run through this object, which is exposed as update and returned
			// to the caller after a successful run.
			updateResult res = new updateResult( model, pInst, aInst, upds );
			jsArgs = Context.toObject( res, m_scope );
			m_scope.put("update", m_scope, jsArgs);

			String script = (String)m_scripts.get( scrFunc );
			if ( invokeScript( script, err ) )
				return res;
		}
		return null;
	}
	//end handleActivityBeforeExecuteEvent

	@Override
	public updateResult handleProcessBeforeDataEvent( prodModel model,
		prodProcInst pInst, asysParmList upds, StringBuffer err )
	{
		// Same contract as the activity version, except the key is fixed and the update object
		// gets no activity instance.
		if ( m_scripts.containsKey( EVT_PROCCDBEFORE ) )
		{
			setContext();
			Scriptable jsArgs = Context.toObject( pInst, m_scope );
			m_scope.put("pinst", m_scope, jsArgs);

			updateResult res = new updateResult( model, pInst, null, upds );
			jsArgs = Context.toObject( res, m_scope );
			m_scope.put("update", m_scope, jsArgs);

			String script = (String)m_scripts.get( EVT_PROCCDBEFORE );
			if ( invokeScript( script, err ) )
				return res;
		}
		return null;
	}
	//end handleProcessBeforeDataEvent

	@Override
	public void handleProcessAfterDataEvent( prodModel model, prodProcInst pInst,
		asysParmList upds, asysLogIF compLog )
	{
		// Runs after the data change, so there is nothing to return; a failure is only logged with
		// the same 5093 message.
		if ( m_scripts.containsKey( EVT_PROCCDAFTER ) )
		{
			setContext();
			Scriptable jsArgs = Context.toObject( pInst, m_scope );
			m_scope.put("pinst", m_scope, jsArgs);

			updateResult res = new updateResult( model, pInst, null, upds );
			jsArgs = Context.toObject( res, m_scope );
			m_scope.put("update", m_scope, jsArgs);

			String script = (String)m_scripts.get( EVT_PROCCDAFTER );
			StringBuffer err = new StringBuffer();
			if ( !invokeScript( script, err ) )
			{
				String id = "Process " + pInst.m_proc.m_procId +
					", rev " + pInst.m_proc.m_rev + ", function " + EVT_PROCCDAFTER;
				compLog.logMessage( 5093,
					"An error occurred executing a post-event JavaScript " +
					"(%1) - %2.%", id, err.toString() );
			}
		}
	}
	//end handleProcessAfterDataEvent

	static public boolean compileScript( asysParmList lines, StringBuffer err )
	{
		// Uses a fresh Context and scope of its own, with only out bound; it compiles without
		// running, so names like con or pinst are not resolved here.
		Context cx = Context.enter();
		Scriptable scope = cx.initStandardObjects();
		Scriptable jsArgs = Context.toObject( System.out, scope );
		scope.put("out", scope, jsArgs);

		StringBuffer strLines = new StringBuffer();
		// Only the values of each name-value pair are joined, one per line; the names are ignored.
		for ( int i = 0; i < lines.count(); i++ )
		{
			asysParmNameValue nv = (asysParmNameValue)lines.get( i );
			strLines.append( nv.m_value );
			strLines.append( "\n" );
		}

		try
		{
			StringReader sr = new StringReader( strLines.toString() );
			cx.compileReader( sr, "<script>", 1, null );
			// err receives a message on both success and failure, so callers can show it either
			// way.
			err.append( "Success!" );
		}
		catch ( Exception ex )
		{
			String sErr = ex.getMessage();
			err.append( "Error --> " + sErr );
			return  false;
		}

		finally
		{
			// Runs on both paths, leaving the Context entered at the start of this method.
			Context.exit();
		}

		return true;
	}
	//end compileScript
}
