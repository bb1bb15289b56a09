package com.melrelix.agents.data.filesystem;

import com.melrelix.agents.data.asysAgentDbEngine;
import com.melrelix.agents.data.asysAgentDbKernal;
import com.melrelix.agents.data.asysadmin.asysDomain;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.agents.data.searchext.extDefs;
import com.melrelix.agents.data.searchext.extSnapshot;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysPlainCounter;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class fsMain extends asysAgentDbEngine 
{


	// pool names where the data(index) is located. Note that the
	// indexes may have their own pools which is embedded in the rec 
	private String	m_aPool	= "";
	private String	m_mainPool	= "";

	private Hashtable	m_htAttrs;	// remember them to send back top manager

	// shell stuff
	private extDefs	m_defs	= null;
	private fsCmdAdm	m_cmdAdm	= null;

	// Add search implementation
	private asysPlainCounter m_stats = new asysPlainCounter();
	private fsSearch		 m_fsSearch	= null;
	private String			 m_szFSClassName = "com.melrelix.agents.data.filesystem.fsSearch";		// Default it



	// tag begin
	public void startParms(String name, Hashtable Attrs)
	// ##########################################################################
	{
		// Only the ENGINE tag is kept. An empty DBPOOL leaves m_aPool empty, so initialize later
		// falls back to the main pool.
		if (name.equals("ENGINE") == true) {
			m_htAttrs= Attrs;
			String p= (String)Attrs.get("DBPOOL");
			if (p != null && p.length() > 0) {
				m_aPool= p;
			}
		}
	}


	// allow access to the critical parts
	public void initialize(String id, String mainPool, asysEngines engs, asysDomain doms, Object mainCon)
	// ##########################################################################
	{
		super.initialize(id, mainPool, engs, doms, mainCon);

		// default to main pool if not set
		if (m_aPool.length() == 0) {
			m_aPool= mainPool;
		}
		m_mainPool = mainPool;
	}


	// service stopping
	public void stop()
	// ##########################################################################
	{
		// The search module is stopped before the base engine shuts down.
		if (m_fsSearch != null) {
			m_fsSearch.stop();
		}
		super.stop();
	}


	/**
	 *
	 * Create the specific search object from its name. All the objects are the same
	 * only names change.
	 *
	 * @param className	class name of the search module
	 * @return the search object, else null on error
	 */
	private fsSearch createSearchObject(String className)
	{
		// Reflection lets FSMODULE name any fsSearch subclass. The first public constructor is
		// invoked with no arguments, so the class must expose a public no-arg constructor first.
		// Any failure is logged and yields null.
		fsSearch eg = null;
		try {
			Class EngKernal= Class.forName(className);
			Object args[]= new Object[0];
			Constructor[] cons= EngKernal.getConstructors();	// assume one of these
			eg= (fsSearch)cons[0].newInstance(args);
		} 
		catch (Exception e) {
			m_kernal.m_shell.m_compLog.logMessage(1530, "Fatal error creating file system search object [ %1 ] (%2).", className, e.getMessage()  );
		}
		return eg;
	}	


	// allow access to the critical parts
	public void setKernal(asysAgentDbKernal k)
	// ##########################################################################
	{	
		super.setKernal(k);

		// The connection properties of m_aPool decide the table definitions. m_aPool has already
		// fallen back to the main pool in initialize, if DBPOOL was not set.
		boolean isUnicode = m_kernal.isUnicodeConnect(m_aPool);
		int dbType = m_kernal.getDbType(m_aPool);
		String s = m_kernal.getDbTablePrefix(m_aPool);
		m_defs = new extDefs(isUnicode, dbType, s, m_ourId);

		// create the admin sub-module
		m_cmdAdm= new fsCmdAdm(m_defs, m_aPool, m_mainPool, isUnicode, dbType, this);

		// Try to do the same for search functionality
		String fsModule = (String)m_htAttrs.get("FSMODULE");
		if ( fsModule != null && fsModule.trim().length() > 0 ) 
		{
			m_szFSClassName = fsModule;
		}
		// When creation fails, m_fsSearch stays null. Search commands then answer error 1531
		// instead of throwing.
		m_fsSearch = createSearchObject(m_szFSClassName);
		if ( m_fsSearch != null )
		{
			// Need to set and initialize first
			m_fsSearch.setDetails( m_szFSClassName, k, m_defs, m_ourId);
			m_fsSearch.startParms(  null, m_htAttrs );
			m_fsSearch.endParms( null );

			m_fsSearch.initialize();

			m_defs.m_mainPool = m_mainPool;
			m_defs.m_aPool = m_aPool;
		}

	}	


	// main entry point
	public void handleTrans(asysTransState ts)
    // ##########################################################################
	{
	    asysParmHashtable p= (asysParmHashtable)ts.m_trans.m_parm;

		// all sub-commands must be in this EP

		// if user auth is required then get it (the user and the result)
		if (needUserAuth(p) == true && !ts.m_trans.m_authCode.equals("$$00$$") ) {
			asysTransState.authToken at= ts.m_auth.getUserToken();	// ask for it the first trip
			if (at == null) {
				ts.m_auth.addUserToken();		// ask for it
				ts.m_state= 7;
				return;	// we're done
			}
		}
		int nSubCmd= p.m_subCmd;
		// 217 is rewritten to 1916 before dispatch, so the search and main handlers never see 217.
		// The admin range check below then matches it through 1916.
		if (p.m_subCmd == asysCmnd.DATA_GETENGINEATTRNAMES) 
		{
			p.m_subCmd= asysCmnd.EXT_ADM_GETEXTENGINEATTRNAMES;	// setup for external POV
		}

		// try to handle by individual search modules if any are registered
		if ( handleBySearchModule( ts, p ) )
		{
			return;
		}

        // try to handle by ourselves
        else if ( handleByMain( ts, p ) )
        {
        	return;
        }

		// if admin command
		else if (p.m_subCmd >= asysCmnd.EXT_ADM_START && p.m_subCmd < asysCmnd.EXT_ADM_STOP) 
		{
			m_cmdAdm.handleTrans(ts, p);
			// Admin handling may run with 217 already rewritten to 1916, so the caller's original
			// sub-command is put back before the 1901 check and before any later trip through
			// handleTrans.
			p.m_subCmd= nSubCmd;	// restore for next trip

			// Sub-command 1901 touches two pools. Once the first part succeeds, a copy of the
			// transaction runs 1917 with both connections. If that copy fails, 1903 runs on the
			// copy and the whole transaction reports error 1532.
			if (p.m_subCmd == asysCmnd.EXT_ADM_ADDEXTINDEX && ts.m_resRcode == 0 && ts.m_state == 8) {
				// do the second part of the operation (two pools are concerned)
				asysTransact t1= ts.m_trans.makeCopy();
				t1.m_parm.m_subCmd= asysCmnd.EXT_ADM_AUTOADDINDEXFIELDS;
				asysTransState ts1= new asysTransState(t1, ts.m_engine);
				asysParmHashtable p1= (asysParmHashtable)ts1.m_trans.m_parm;
				Object mcon= ts.m_db.getCon(m_mainPool);
				Object con= ts.m_db.getCon(m_aPool);
				m_cmdAdm.handleTrans(ts1, p1, mcon, con);
				if (ts1.m_resRcode != 0) {
					t1.m_parm.m_subCmd= asysCmnd.EXT_ADM_DELEXTINDEX;
					m_cmdAdm.handleTrans(ts1, p1);
					ts.m_resRcode= 3;
					ts.m_resReason= 1532;
					ts.m_resDefMsg= "Error accessing the search external tables(s) (%1).";
					// The insert is set to the default message text itself, not to an error detail
					// from ts1.
					ts.m_resIns1= ts.m_resDefMsg;
					ts.m_state= 8;
					return;
				}
			}
		}

		// get settings 
		else if (p.m_subCmd == asysCmnd.DATA_DEFSCHANGED) {
			String grp= p.getValue("group");
			// Reading settings for group MASTER_INDEX clears the cached ext definitions, so the
			// next search reloads them. A missing "group" value would throw here.
			if (grp.equals("MASTER_INDEX") ) {
				m_defs.clear();
			}
			defaultHandler(ts);
		}

		// use divert table in KR
		else if (p.m_subCmd == asysCmnd.DATA_GETHANDLER) {
			if (getHandler(ts) == false) {
				defaultHandler(ts);
			}
		}
		
		// all the other commands go the normal way 
		else {
			defaultHandler(ts);
		}

	}

	/**
		Name:			SearchCommand()
		Description:	Sets up a vector depending what kind of search command it is
		Params In:		nCmd 	- Command Type
						vParms	- Vector setup for search method
		Params Out:		true if it is a search command
	 */
	private boolean SearchCommand( int nCmd, Vector vParms )
	{
		// Maps each search sub-command to the verb the search module expects. It returns false,
		// adding nothing, for any other code.
		boolean blnGCmd = true;
		if ( nCmd == asysCmnd.DATA_INDEXSEARCH )
		{
			vParms.addElement( "SEARCH" );
		}
		else if ( nCmd == asysCmnd.DATA_GETELEMENTCONTENTS )
		{
			vParms.addElement( "GETCONTENTS" );
		}
		else if ( nCmd == asysCmnd.DATA_GETELEMENTPROPS )
		{
			vParms.addElement( "GETPROP" );
		}
		else if ( nCmd == asysCmnd.DATA_GETELEMENTATTRS )
		{
			vParms.addElement( "GETATTR" );
		}
		else if ( nCmd == asysCmnd.DATA_ADDELEMENTATTR )
		{
			vParms.addElement( "ADDATTR" );
		}
		else if ( nCmd == asysCmnd.DATA_DELELEMENTATTR )
		{
			vParms.addElement( "DELETEATTR" );
		}
		else if ( nCmd == asysCmnd.DATA_GETELEMENTCCLASS )
		{
			vParms.addElement( "GETCCLASS" );
		}
		else if ( nCmd == asysCmnd.DATA_GETCONTENT )
		{
			vParms.addElement( "GETCONTENT" );
		}
		else if ( nCmd == asysCmnd.DATA_GETECLASSES )
		{
			vParms.addElement( "GETECLASSES" );
		}
		else if ( nCmd == asysCmnd.DATA_GETECLASSATTRS )
		{
			vParms.addElement( "GETECLASSESATTR" );
		}
		else if ( nCmd == asysCmnd.NATIVE_USR_UPDELEMENTDESCR )
		{
			vParms.addElement( "UPDATEELEMENTDESCR" );
		}
		else if ( nCmd == asysCmnd.DATA_REMOVEELEMENT )
		{
			vParms.addElement( "REMOVEELEMENT" );
		}
		else if ( nCmd == asysCmnd.DATA_DELELEMENT )
		{
			vParms.addElement( "DELETEELEMENT" );
		}
		else if ( nCmd == asysCmnd.DATA_INSERTELEMENT )
		{
			vParms.addElement( "INSERTELEMENT" );
		}
		else if ( nCmd == asysCmnd.DATA_ADDELEMENT )
		{
			vParms.addElement( "ADDELEMENT" );
		}
		else if ( nCmd == asysCmnd.EXT_GETEINFO )
		{
			vParms.addElement( "GETELEMINFO" );
		}

		else
		{
			blnGCmd = false;
		}

		return blnGCmd;
	}


	/**
	 *
	 * If there is a specific command that needs to be sent
	 * to the search module, it goes here.
	 * 
	 * @param ts	transaction state structure
	 * @param p		parsed command
	 * @return true if the command was handled
	 */
	private boolean handleBySearchModule(asysTransState ts, asysParmHashtable p )
	{
		Vector vParms = new Vector();
		boolean blnHandled = true;
		// try to handle by individual search modules
		if ( SearchCommand( p.m_subCmd, vParms ) )
		{
			// add db connection
			Object mcon= ts.m_db.getCon(m_mainPool);
			Object con= ts.m_db.getCon(m_aPool);

			// Need to make sure the cache is good
			StringBuffer err= new StringBuffer();
			// The ext definition cache has to be loaded before any search command runs. A result
			// of 1 suspends the transaction until a connection is provided, and 2 ends it with an
			// error.
			int ret= m_defs.cacheSet(mcon, con, err);
			if (ret != 0) {
				setExtIndexResults(ret, null, ts, err, "");
				return true;
			}
			// The counter is keyed by index id, so each distinct "indexid" value, including null,
			// gets its own line in the "counters" status list.
			if (p.m_subCmd == asysCmnd.DATA_INDEXSEARCH) {
				String indexId = p.getValue("indexid");
				m_stats.update("Searches on file system index -- "+indexId, 1);
			}
			if ( m_fsSearch != null )
			{
				// handle
				m_fsSearch.handleTrans(ts, m_kernal.m_listMngr, (String)vParms.get(0)  );
			}
			else
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 1531;
				ts.m_resDefMsg = "Error Search module is not running (%1).";
				ts.m_resIns1 = m_szFSClassName;
				ts.m_state = 8;
			}
		}
		else
		{
			blnHandled = false;
		}
		return blnHandled;
	}


	/**
	 Name:			handleByMain()
	 Description:	Handles the commands processed directly by this engine.
	 Params Out:	true if the command was handled
	 */
	private boolean handleByMain( asysTransState ts, asysParmHashtable p )
	{
		boolean blnHandled = true;
		// get the index list (used to look up an object in the index)
		if (p.m_subCmd == asysCmnd.DATA_GETINDEXES) 
		{
			handleGetIndexes(ts, p);
		}
		else if (p.m_subCmd == asysCmnd.DATA_GETINDEXFIELDS) 
		{
			String indexId = p.getValue("indexid");
			indexId= convertExternalId(indexId);

			// get the snapshot
			extSnapshot ss= makeSnapshot(ts, indexId);
			if (ss != null) 
			{
				asysParmResult res= m_defs.makeResult(ss);
				ts.m_resData= res;
				ts.m_state= 8;
			}
		}
        // get results of an element in the index (get its parents)
		else if (p.m_subCmd == asysCmnd.NATIVE_USR_GETINDEXFIELDS) 
		{
			String indexId = p.getValue("index");
			String eid = p.getValue("eid");
			indexId= convertExternalId(indexId);

			// get the snapshot
			extSnapshot ss= makeSnapshot(ts, indexId);
			if (ss != null) 
			{
				asysParmResult res= m_defs.makeIndexResult(ss);
				ts.m_resData= res;
				ts.m_state= 8;
			}
		}
		// get the root elements via Admin 
		else if (p.m_subCmd == asysCmnd.NATIVE_USR_GETCONTENTCLASSES) 
		{
			// currently empty
			asysParmResult res= new asysParmResult();
			ts.m_resData= res;
			ts.m_state= 8;
		} 

		// get storage location for folders
		else if (p.m_subCmd == asysCmnd.EXT_ELEMENTLOCATION) 
		{
			// The storage location is answered with a fixed "1", written back into the request
			// parameters.
			p.setValue("location", "1");
			ts.m_state= 8;
		}

		// get the agent information
		else if (p.m_subCmd == asysCmnd.DATA_INFO) 
		{
			handleInfo(ts);
		}
		else 
		{
			blnHandled = false;
		}

		return blnHandled;
	}

	// override the user authorizations
	private boolean needUserAuth(asysParmHashtable p)
    // ##########################################################################
	{
		boolean ret= true;

		return ret;
	}



	// handle state get commands from secure service
	public asysParmBase handleStatus(asysParmBase priv)
    // ##########################################################################
	{
		asysParmNameValue in= (asysParmNameValue)priv;

		if (in.m_name.equals("oppage") == true) {
			return new asysParmNameValue("/servlet/asyservlets.asysOperDataFS", "");
		}

		else if (in.m_name.equals("counters") == true) {
			asysParmList l= new asysParmList();
			m_stats.makeList(l);
			return l;
		}

		else if (in.m_name.equals("config") == true) 
		{
			asysParmList l= new asysParmList();
			// copy it all to a list
			Enumeration e= m_htAttrs.keys();
			while (e.hasMoreElements()) {
				String key= (String)e.nextElement();
				String value= (String)m_htAttrs.get(key);
				asysParmNameValue row;
				// PASSWORD values are masked in the config listing, with the key matched
				// case-insensitively. Every other attribute is returned as it is.
				if (key.equalsIgnoreCase("PASSWORD")) {
					row= new asysParmNameValue(key, "********************");
				} else {
					row= new asysParmNameValue(key, value);
				}
				l.add(row);
			}

			return l;
		}
		return null;
	}




	// static info about this engine
	private void handleInfo(asysTransState ts)
    // ##########################################################################
	{
		asysParmHashtable p= (asysParmHashtable)ts.m_parm;

		// fill out the result
		asysParmResult res= new asysParmResult();
		res.getColumnList().setValues( "PROPERTY", "VALUE");
		res.getColumnClass().setValues("", "");
		asysParmVector row;

		// first line is the id
		row= new asysParmVector();
		row.setValues("Adapter Id", m_ourId);
		res.add(row);

		// add engine description info
		asysEngines.DataEngine me= m_shEngineDefs.getEngine(m_ourId);
		if (me != null) {
			row= new asysParmVector();
			row.setValues("Description", me.m_Descr);
			res.add(row);

			row= new asysParmVector();
			row.setValues("Class Id", me.m_EngineClassId);
			res.add(row);

			asysEngines.EngineClass ec= m_shEngineDefs.getEngineClass(me.m_EngineClassId);
			row= new asysParmVector();
			// Assumes every engine's class id resolves to a class; a null here would throw.
			row.setValues("Class Description", ec.m_Descr);
			res.add(row);

			row= new asysParmVector();
			row.setValues("Admin servlet", ec.m_AdminModule);
			res.add(row);
		}
		
		ts.m_resData= res;
		ts.m_state= 8;
	}


	// use divert table in KR
	private boolean getHandler(asysTransState ts)
    // ##########################################################################
	{
        asysParmHashtable p = (asysParmHashtable)ts.m_parm;
		String szCmd		= p.getValue( "cmd" );		// cmd name
        String szSource 	= p.getValue( "source" );	// which app
		// get page out of array
		String szMenuHandler = "";
		String szBodyHandler = "";
		String szForwardHandler = "";
		boolean blnFound = true;

		// we return menu, body, forward items
		if ( szSource.equalsIgnoreCase("asysElement") ){

			// Now check the type of command used

			//extprops.jsp
			if ( szCmd.equalsIgnoreCase( "props" ) )
			{
				szMenuHandler 		= "/xvarm/user/gotomenu.jsp";
				szBodyHandler 		= "/xvarm/user/extprops.jsp";
				szForwardHandler 	= "/user/userframe.jsp";
			}
			else if ( szCmd.equalsIgnoreCase( "goprops" ) )
			{
				szMenuHandler 		= "/xvarm/user/gotomenu.jsp";
				szBodyHandler 		= "/xvarm/user/extprops.jsp";
				szForwardHandler 	= "/user/userframe.jsp";
			}
			// doupdsattrs & propchidx
			else if ( szCmd.equalsIgnoreCase( "doupdsattrs" ) )
			{
				szMenuHandler 		= "/xvarm/user/gotomenu.jsp";
				szBodyHandler 		= "/xvarm/user/extprops.jsp";
				szForwardHandler 	= "/user/userframe.jsp";
			}
			else if ( szCmd.equalsIgnoreCase( "propchidx" ) )
			{
				szForwardHandler 	= "/user/extprops.jsp";
			}
			// newfolder
			else if ( szCmd.equalsIgnoreCase( "newfolder" ) )
			{
				szForwardHandler 	= "/user/extnewfolder.jsp";
			}
			// newdoc
			else if ( szCmd.equalsIgnoreCase( "newdoc" ) )
			{
				szForwardHandler 	= "/user/extnewdoc.jsp";
			}

			// attribute pages
			else if ( szCmd.equalsIgnoreCase( "updcprops"  ) )
			{
				szForwardHandler 	= "/user/extattr.jsp";
			}
			else if ( szCmd.equalsIgnoreCase( "addprop"  ) )
			{
				szForwardHandler 	= "/user/extattr.jsp";
			}
			else if ( szCmd.equalsIgnoreCase( "remprop"   ) )
			{
				szForwardHandler 	= "/user/extattr.jsp";
			}

			// submit or updates back to
			else if ( szCmd.equalsIgnoreCase( "updsattrs"  ) )
			{
				szForwardHandler 	= "/user/extestnd_props.jsp";
			}
			else
				blnFound = false;
		}
		else
			blnFound = false;

		// did we put in anything
		if (blnFound) 
		{
			asysParmVector res;
			res= new asysParmVector();
			res.setValues(szMenuHandler, szBodyHandler, szForwardHandler);
			ts.m_resData= res;
			ts.m_state= 8;
		}

		return blnFound;	// false if not selected
	}




	/**
	 Get the external indexes available and what access the user has.

	 @function	handleGetIndexes
	 @param		ts		state transaction structure
	 @param		p		parsed command
	 @return none
	 */
	private void handleGetIndexes(asysTransState ts, asysParmHashtable p)
    // ##########################################################################
	{
		Object con= ts.m_db.getCon(m_aPool);
		Object mcon= ts.m_db.getCon(m_mainPool);

		StringBuffer err= new StringBuffer();
		asysParmResult res= new asysParmResult();

		int ret= m_defs.getUserResults(mcon, con, res, err);

		setExtIndexResults(ret, res, ts, err, "USER_ANY");
	}


	/**
	 Lookup an index that is passed in - our indexes are modelled in meta engine.

	 @param		ts		transaction state structure
	 @param		indexId	index id to look up
	 @return the index snapshot, else null for error
	 */
	private extSnapshot makeSnapshot(asysTransState ts, String indexId)
    // ##########################################################################
	{
		Object con= ts.m_db.getCon(m_aPool);
		Object mcon= ts.m_db.getCon(m_mainPool);

		StringBuffer err= new StringBuffer();
		extSnapshot ss= m_defs.makeSnapshot(mcon, con, indexId, err);

        // no snapshot and no error text
		if (ss == null && err.length() == 0) 
		{
			setExtIndexResults(extDefs.NEEDCON, null, ts, err, "");
		}

        // set some error
		else if (ss == null) 
		{
			setExtIndexResults(extDefs.DBERROR, null, ts, err, "");
		}

		return ss;
	}


	/**
	 Set the result structure of the transaction state

	 @function	setExtIndexResults
	 @param		ret		result of call
	 @param		res		result structure (extIndexs)
	 @param		ts		transaction state structure
	 @param		err		error text
	 @param		access	access to is resource
	 @return void
	 */
	private void setExtIndexResults(int ret, asysParmResult res, asysTransState ts, StringBuffer err, String access)
    // ##########################################################################
	{
		// ret 1 means a connection was missing. State 1 asks for one: m_aPool when that pool has
		// no connection yet, else the main pool. ret 2 is a failure whose text is carried in err.
		// Any other ret with a result needs an auth filter pass (state 7). Otherwise the
		// transaction ends with no data.
		if (ret == extDefs.NEEDCON) 
		{
			// request a database connection
			ts.m_state= 1;
			Object con= ts.m_db.getCon(m_aPool);
			if (con == null)
				ts.m_db.m_needPool= m_aPool;
			else
				ts.m_db.m_needPool= m_mainPool;
		} 
		else if (ret == extDefs.DBERROR) 
		{
			ts.m_resRcode= 3;
			ts.m_resReason= 1532;
			ts.m_resDefMsg= "Error searching file system resource (%1).";
			ts.m_resIns1= err.toString();
			ts.m_state= 8;
		} 
		else if (res != null) 
		{
			ts.m_resData= res;
			ts.m_auth.addFilterResToken(access);
			ts.m_state= 7;	// need to auth call below
		} 

		// not found
		else 
		{
			ts.m_state= 8;	// tell caller we're done
		}

	}



	// strips the prefix and suffix from an id of the form "prefix::id::suffix"
	public static String convertExternalId(String id)
    // ##########################################################################
	{
		// Returns the input unchanged when "::" is absent or at position 0. For "ab::42::x" the
		// middle part "42" is returned. A prefix and id with no second "::" make indexOf return -1
		// and substring throw; a null id throws at once.
		String ret= id;
		int pos= id.indexOf("::");
		if (pos > 0) 
		{
			id= id.substring(pos + 2, id.length());
			pos= id.indexOf("::");
			ret= id.substring(0, pos);
		}
		return ret;
	}





}
