/*
 * Serves data-engine transactions for external search indexes by routing each one to a loaded
 * query grammar module, to local handlers, or to the admin command handler. startParms must see
 * the ENGINE element before setKernal runs, because setKernal reads the stored attributes without
 * a null check. setKernal builds the shared extDefs and extCmdAdm from the kernal's pool settings.
 * It then loads the class named by GMODULE, if given, and copies its web-server settings into both
 * objects. Every outcome is written onto the transaction state as result data, error code and
 * reason, and m_state.
 */
package com.melrelix.agents.data.searchext;

import com.melrelix.agents.data.asysAgentDbEngine;
import com.melrelix.agents.data.asysAgentDbKernal;
import com.melrelix.agents.data.asysadmin.asysDomain;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysPlainCounter;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//////////////////////////////////////////////////////////////////////////
//
//  extMain -- Implements the data engine interface for external
//              search indexes
//
//////////////////////////////////////////////////////////////////////////
public	class	extMain	extends asysAgentDbEngine {

    
	// Vars
	private	String 				m_aPool = "";
	/**
	 * m_aPool takes DBPOOL from the ENGINE attributes and falls back to the main pool. m_mainPool
	 * is always the pool passed to initialize. Both connections are fetched for each definitions
	 * lookup.
	 */
	private	String 				m_mainPool = "";
    /**
     * Attributes of the ENGINE element, kept whole. setKernal reads GMODULE from them and hands
     * them to the grammar module, and the "config" status request lists them.
     */
    private Hashtable           m_htAttrs;
    
    /**
     * Created in setKernal. It caches the index definitions, is cleared when the MASTER_INDEX
     * group changes, and receives the grammar module's web-server settings.
     */
    private extDefs             m_defs = null;
    private extCmdAdm           m_cmdAdm = null;
	
    /**
     * Counts searches per index id; its contents are returned by the "counters" status request.
     */
    private asysPlainCounter    m_stats = new asysPlainCounter();
    /**
     * Stays null when GMODULE is absent or blank or the class fails to load; grammar commands then
     * fail with reason 1531.
     */
    private extSearch           m_grammar = null;
    /**
     * Null when GMODULE is missing; it is still used as the insert in the 1531 error message.
     */
    private String              m_szQGClassName = "";
    
	
    /**
     * Only the "ENGINE" element is kept. A missing or empty DBPOOL leaves m_aPool empty so that
     * initialize can substitute the main pool.
     */
    public void startParms(String name, Hashtable attrs) {
        if (name.equals("ENGINE")) {
            m_htAttrs = attrs;
            String pool = (String) attrs.get("DBPOOL");
            if (pool != null && pool.length() > 0)
                m_aPool = pool;
        }
    } /* function startParms */
    
    public void initialize(String id, String mainPool, asysEngines engs, asysDomain doms, Object mainCon) {
        super.initialize(id, mainPool, engs, doms, mainCon);
        
        // For example, with no DBPOOL and main pool "X", both m_aPool and m_mainPool become "X".
        if (m_aPool.length() == 0)
            m_aPool = mainPool;
        m_mainPool = mainPool;        
    } /* function initialize */

    public void stop() {
        
        // The grammar module is stopped before the base engine shuts down.
        if (m_grammar != null)
            m_grammar.stop();
        
        super.stop();
    } /* function stop */
    
    /**
     * Loads the class by name and calls the first constructor from getConstructors with an empty
     * argument array, so it works only when that constructor takes no arguments. Any failure,
     * including the cast to extSearch, is logged as 1530 and yields null.
     */
    private extSearch createGrammarObject(String className) {
        extSearch eg = null;
        
        try {
            Class 		grammarClass = Class.forName(className);
            Object[]	args = new Object[0];
            Constructor[] cons = grammarClass.getConstructors();
            eg = (extSearch) cons[0].newInstance(args);
        } catch (Exception e) {
            m_kernal.m_shell.m_compLog.logMessage(1530, "Fatal error geting query grammar module [ %1 ] (%2).", className, e.getMessage());
        }
        return eg;
    } /* function createGrammarObject */

	/**
	 * Depends on the kernal to read the Unicode flag, database type and table prefix for m_aPool,
	 * so the definitions and admin objects can only be built here.
	 */
	public	void	setKernal( asysAgentDbKernal k ) {
          
        super.setKernal(k);
        
        boolean isUnicode = m_kernal.isUnicodeConnect(m_aPool);
        int dbType = m_kernal.getDbType(m_aPool);
        String   s = m_kernal.getDbTablePrefix(m_aPool);
        
        m_defs = new extDefs(isUnicode, dbType, s, m_ourId);
        m_cmdAdm	= new extCmdAdm(m_defs, m_aPool, m_mainPool, isUnicode, dbType, this);
            
        
        m_szQGClassName = (String) m_htAttrs.get("GMODULE");
        if (   (m_szQGClassName != null)
            && (m_szQGClassName.trim().length() > 0)) {

            m_grammar = createGrammarObject(m_szQGClassName);
            if (m_grammar != null) {
                // Order matters: setDetails first, then the ENGINE attributes are fed in through
                // startParms and endParms with a null name, then initialize. Only after that are
                // the module's fields read below.
                m_grammar.setDetails(m_szQGClassName, k, m_defs, m_ourId);
                // Initialize parms
                m_grammar.startParms(null, m_htAttrs);
                m_grammar.endParms(null);

                m_grammar.initialize();
                
                // A web server of "SHAREPOINT" sets the workspace-profile flag to 1 and any other
                // value sets it to 0. The same flag is also given to the admin handler.
                m_defs.m_nUseWSProfile = m_grammar.m_szWebServer.equals("SHAREPOINT") 
                                            ? 1 : 0;
                m_defs.m_PHP = m_grammar.m_PHP;
                m_defs.m_WorkSpace = m_grammar.m_WorkSpace;
                m_defs.m_WSProfile = m_grammar.m_WSProfile;
                m_defs.m_mainPool = m_mainPool;
                m_defs.m_aPool = m_aPool;
                
                m_cmdAdm.m_nUseWSProfile = m_grammar.m_szWebServer.equals("SHAREPOINT") 
                                                ? 1 : 0;
                m_cmdAdm.m_szWebServer = m_grammar.m_szWebServer;
            }
        }
    } /* function setKernal */

    public	void	handleTrans(asysTransState ts){
            
        asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
        
        // needUserAuth always returns true, so every transaction except one with auth code
        // "$$00$$" needs a user token. When there is none, a token request is added, the state
        // becomes 7 and nothing else runs.
        if (   needUserAuth(p)
               && !ts.m_trans.m_authCode.equals("$$00$$")) {
                   
            asysTransState.authToken at = ts.m_auth.getUserToken();
            
            if (at == null) {
                ts.m_auth.addUserToken();
                ts.m_state = 7;
                return;
            }
        }
        
        // The original subcommand is saved because the engine-attribute-names request is rewritten
        // to its admin variant. It is put back only after the admin branch has handled it.
        int nSubCmd = p.m_subCmd;
        
        if (p.m_subCmd == asysCmnd.DATA_GETENGINEATTRNAMES)
            p.m_subCmd = asysCmnd.EXT_ADM_GETEXTENGINEATTRNAMES;

        // Order of precedence: grammar-module verbs, then locally answered commands, then the
        // admin subcommand range, then definition changes and handler lookup, and finally the
        // default handler.
        if (   !handleByGrammarModule(ts, p)
            && !handleByMain(ts, p)) {
            if (   p.m_subCmd >= asysCmnd.EXT_ADM_START 
                && p.m_subCmd < asysCmnd.EXT_ADM_STOP ) {
                m_cmdAdm.handleTrans(ts, p);
                p.m_subCmd = nSubCmd;
            }
            else if ( p.m_subCmd == asysCmnd.DATA_DEFSCHANGED) {
                String grp = p.getValue("group");
                
                // Only the MASTER_INDEX group clears the cached definitions; the default handler
                // runs for every group.
                if (grp.equals("MASTER_INDEX"))
                    m_defs.clear();
                
                defaultHandler(ts);
            } else if ( p.m_subCmd == asysCmnd.DATA_GETHANDLER) {
                if (!getHandler(ts))
                    defaultHandler(ts);
            } else
                defaultHandler(ts);
        }
    } /* function handleTrans */

    /**
     * Maps a subcommand to the grammar verb appended to vParms and returns whether a mapping
     * exists. For example, DATA_GETELEMENTCONTENTS appends "PROPFIND". When there is no mapping,
     * vParms stays empty and the result is false.
     */
    private boolean GrammarCommand(int nCmd, Vector vParms) {
        boolean blnGCmd = true;
        
        if ( nCmd == asysCmnd.EXT_WEBDAV) 
            vParms.addElement("WEBDAV");
        else if ( nCmd == asysCmnd.DATA_INDEXSEARCH ) 
		    vParms.addElement("SEARCH");
        else if ( nCmd == asysCmnd.DATA_GETELEMENTCONTENTS) 
		    vParms.addElement("PROPFIND");
        else if ( nCmd == asysCmnd.DATA_GETELEMENTPROPS ) 
		    vParms.addElement("GETPROP");
        else if ( nCmd == asysCmnd.DATA_GETELEMENTATTRS )
		    vParms.addElement("GETATTR");
        else if ( nCmd == asysCmnd.DATA_ADDELEMENTATTR )
		    vParms.addElement("ADDATTR");
        else if (nCmd == asysCmnd.DATA_DELELEMENTATTR)
		    vParms.addElement("DELETEATTR");
        else if ( nCmd == asysCmnd.DATA_GETELEMENTCCLASS ) 
		    vParms.addElement("GETCCLASS");
        else if ( nCmd == asysCmnd.DATA_GETCONTENT ) 
		    vParms.addElement("GETCONTENT");
        else if ( nCmd == asysCmnd.DATA_GETECLASSES ) 
		    vParms.addElement("GETECLASSES");
        else if ( nCmd == asysCmnd.DATA_GETECLASSATTRS ) 
		    vParms.addElement("GETECLASSESATTR");
        else if ( nCmd == asysCmnd.NATIVE_USR_UPDELEMENTDESCR ) 
		    vParms.addElement("UPDATEELEMENTDESCR");
        else if ( nCmd == asysCmnd.DATA_REMOVEELEMENT ) 
		    vParms.addElement("REMOVEELEMENT");
        else if ( nCmd == asysCmnd.DATA_DELELEMENT) 
		    vParms.addElement("DELETEELEMENT");
        else if ( nCmd == asysCmnd.DATA_INSERTELEMENT ) 
		    vParms.addElement("INSERTELEMENT");
        else if ( nCmd == asysCmnd.DATA_ADDELEMENT) 
		    vParms.addElement("ADDELEMENT");
        else if ( nCmd == asysCmnd.EXT_GETEINFO) 
		    vParms.addElement("GETELEMINFO");
        else if ( nCmd == asysCmnd.EXT_GETEXTPROFILES) 
		    vParms.addElement("GETPROFILES");
        else if ( nCmd == asysCmnd.EXT_GETEXTPROFILEPROPS) 
		    vParms.addElement("GETPROFILEPROPS");
        else if ( nCmd == asysCmnd.EXT_AUTOMAPEXTINDEX) 
		    vParms.addElement("AUTOMAP");
        else
            blnGCmd = false;
        
        return blnGCmd;
    } /* function GrammarCommand */
    
    private boolean handleByGrammarModule(asysTransState ts, asysParmHashtable p) {
        Vector vParms = new Vector();
        boolean blnHandled = true;
                
        if (GrammarCommand(p.m_subCmd, vParms)) {
            Object mcon = ts.m_db.getCon(m_mainPool);
            Object con = ts.m_db.getCon(m_aPool);
            StringBuffer err = new StringBuffer();
            // The definitions cache is loaded with both connections before any grammar call. A
            // non-zero return is reported through setExtIndexResults, and true is returned so that
            // no other handler runs.
            int     ret = m_defs.cacheSet(mcon, con, err);
            
            if (ret != 0) {
	            setExtIndexResults(ret, null, ts, err, "");
                return true;
            }
            // Update stats
            if (p.m_subCmd == asysCmnd.DATA_INDEXSEARCH) {
                String szIndexId = p.getValue("indexid");
                // One counter per index id; for example, indexid "7" increments "Searches on
                // external index -- 7" by 1.
                m_stats.update("Searches on external index -- " + szIndexId, 1);
            }
            
            if (m_grammar != null) {
                // The verb appended by GrammarCommand is the only element, at index 0.
                m_grammar.handleTrans(ts, m_kernal.m_listMngr, 
                                                             (String) vParms.get(0));
            } else {
                // Without a loaded module the transaction ends as error 1531, with the configured
                // class name as the insert.
                ts.m_resRcode = 3;
                ts.m_resReason = 1531;
                ts.m_resDefMsg = "Error Query grammar module is not running (%1).";
                ts.m_resIns1 = m_szQGClassName;
                ts.m_state = 8;
            }
        } else
            blnHandled = false;
        
        return blnHandled;
    } /* function handleByGrammarModule */
    
    /**
     * Answers the index, field, content-class, location and info requests without the grammar
     * module, and returns false for every other subcommand.
     */
    private boolean handleByMain(asysTransState ts, asysParmHashtable p) {
        boolean blnHandled = true;
                
        if (p.m_subCmd == asysCmnd.DATA_GETINDEXES) {
            handleGetIndexes(ts, p);
        } else if (p.m_subCmd == asysCmnd.DATA_GETINDEXFIELDS) {
            String szIndexId = p.getValue("indexid");
            // Both field requests reduce a compound id to its middle part before building the
            // snapshot, but they read it from different keys: "indexid" here, "index" below.
            szIndexId = convertExternalId(szIndexId);
            extSnapshot ss = makeSnapshot(ts, szIndexId);
            
            // A null snapshot already has its results set by makeSnapshot, so nothing more is done
            // here.
            if (ss != null) {
                asysParmResult res = m_defs.makeResult(ss);
                ts.m_resData = res;
                ts.m_state = 8;
            }

        } else if (p.m_subCmd == asysCmnd.NATIVE_USR_GETINDEXFIELDS) {
            String szIndexId = p.getValue("index");
            p.getValue("eid");
            szIndexId = convertExternalId(szIndexId);
            extSnapshot ss = makeSnapshot(ts, szIndexId);
            
            if (ss != null) {
                asysParmResult res = m_defs.makeIndexResult(ss);
                ts.m_resData = res;
                ts.m_state = 8;
            }

        } else if (p.m_subCmd == asysCmnd.NATIVE_USR_GETCONTENTCLASSES) {
            // Content classes are always answered with an empty result.
            asysParmResult res = new asysParmResult();
            
            ts.m_resData = res;
            ts.m_state = 8;
        } else if (p.m_subCmd == asysCmnd.EXT_ELEMENTLOCATION) {
            // The answer is written back into the request parameters as location "1" rather than
            // as result data.
            p.setValue("location", "1");
            ts.m_state = 8;
        } else if (p.m_subCmd == asysCmnd.DATA_INFO)
            handleInfo(ts);
        else
            blnHandled = false;
        
        return blnHandled;
    } /* function handleByMain */

    /**
     * Returns true for every parameter set.
     */
    private boolean needUserAuth(asysParmHashtable p) {
        boolean ret = true;
        
        return ret;
    } /* function needUserAuth */
    
    /**
     * Answers the status queries "oppage", "counters" and "config", and returns null for any other
     * name. For "config", a key equal to "PASSWORD" in any case has its value masked. Every
     * attribute value is cast to String.
     */
    public	asysParmBase handleStatus(asysParmBase priv) {

        asysParmNameValue in = (asysParmNameValue) priv;
        
        if (in.m_name.equals( "oppage")) {
                
            return new asysParmNameValue( "/servlet/asyservlets.asysOperDataExt", "");
        } else if (in.m_name.equals( "counters")) {
	        
            asysParmList l = new asysParmList();
            m_stats.makeList(l);
            return l;
    	} else if (in.m_name.equals( "config")) {            
			asysParmList l = new asysParmList();
            asysParmNameValue row;
            Enumeration e = m_htAttrs.keys();
            
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String value = (String) m_htAttrs.get(key);
                
                if (key.equalsIgnoreCase("PASSWORD"))
                    row = new asysParmNameValue(key, "********************");
                else
                    row = new asysParmNameValue(key, value);
                l.add(row);
            }
			return l;
		}
        
		return null;
	} /* function handleStatus */
	
    /**
     * Always returns the adapter id row. The description, class id, class description and admin
     * servlet rows are added only when the engine definition is found.
     */
    private void handleInfo(asysTransState ts) {
        asysParmHashtable   p = (asysParmHashtable) ts.m_parm;
        asysParmResult  res = new asysParmResult();
        
		res.getColumnList().setValues("PROPERTY", "VALUE");
		res.getColumnClass().setValues("", "");
        
        asysParmVector row = new asysParmVector();
		row.setValues("Adapter Id", m_ourId);
        res.add(row);
        asysEngines.DataEngine		me = m_shEngineDefs.getEngine(m_ourId);
        if (me != null) {
            row = new asysParmVector();
    		row.setValues("Description", me.m_Descr);
            res.add(row);
            
            row = new asysParmVector();
    		row.setValues("Class Id", me.m_EngineClassId);
            res.add(row);
            
            asysEngines.EngineClass		ec = m_shEngineDefs.getEngineClass(me.m_EngineClassId);
            
            row = new asysParmVector();
    		row.setValues("Class Description", ec.m_Descr);
            res.add(row);
            
            row = new asysParmVector();
    		row.setValues("Admin servlet", ec.m_AdminModule);
            res.add(row);
        }
        ts.m_resData = res;
        ts.m_state = 8;
    } /* function handleInfo */
    
    /**
     * Only source "asysElement" is recognised, with commands compared case-insensitively. props,
     * goprops and doupdsattrs return menu, body and forward pages; the other known commands return
     * only a forward page, leaving menu and body as empty strings. An unknown command sets nothing
     * and returns false.
     */
    private boolean getHandler(asysTransState ts) {
        asysParmHashtable   p = (asysParmHashtable) ts.m_parm;
        String              szCmd = p.getValue("cmd");
        String              szSource = p.getValue("source");
        String              szMenuHandler = "";
        String              szBodyHandler = "";
        String              szForwardHandler = "";
        boolean             blnFound = true;
        
        if (szSource.equalsIgnoreCase("asysElement")) {
            if (szCmd.equalsIgnoreCase("props")) {
                szMenuHandler = "/xvarm/user/gotomenu.jsp";
                szBodyHandler = "/xvarm/user/extprops.jsp";
                szForwardHandler = "/user/userframe.jsp";
            } else if (szCmd.equalsIgnoreCase("goprops")) {
                szMenuHandler = "/xvarm/user/gotomenu.jsp";
                szBodyHandler = "/xvarm/user/extprops.jsp";
                szForwardHandler = "/user/userframe.jsp";
            } else if (szCmd.equalsIgnoreCase("doupdsattrs")) {
                szMenuHandler = "/xvarm/user/gotomenu.jsp";
                szBodyHandler = "/xvarm/user/extprops.jsp";
                szForwardHandler = "/user/userframe.jsp";
            } else if (szCmd.equalsIgnoreCase("propchidx")) {
                szForwardHandler = "/user/extprops.jsp";
            } else if (szCmd.equalsIgnoreCase("newfolder")) {
                szForwardHandler = "/user/extnewfolder.jsp";
            } else if (szCmd.equalsIgnoreCase("newdoc")) {
                szForwardHandler = "/user/extnewdoc.jsp";
            } else if (szCmd.equalsIgnoreCase("updcprops")) {
                szForwardHandler = "/user/extattr.jsp";
            } else if (szCmd.equalsIgnoreCase("addprop")) {
                szForwardHandler = "/user/extattr.jsp";
            } else if (szCmd.equalsIgnoreCase("remprop")) {
                szForwardHandler = "/user/extattr.jsp";
            } else if (szCmd.equalsIgnoreCase("updsattrs")) {
                szForwardHandler = "/user/extestnd_props.jsp";
            } else
                blnFound = false;
        } else
            blnFound = false;
                
        if (blnFound) {
            asysParmVector		res = new asysParmVector();
            
            res.setValues(szMenuHandler, szBodyHandler, szForwardHandler);
            ts.m_resData = res;
            ts.m_state = 8;
        }
        
        return blnFound;
    } /* function getHandler */

    /**
     * The user's index list is filled by the definitions object. On success it is returned with a
     * "USER_ANY" filter token.
     */
    private void handleGetIndexes(asysTransState ts, asysParmHashtable p) {
        Object con = ts.m_db.getCon(m_aPool);
        Object mcon = ts.m_db.getCon(m_mainPool);
        StringBuffer err = new StringBuffer();
        asysParmResult res = new asysParmResult();
        int     ret = m_defs.getUserResults(mcon, con, res, err);
            
        setExtIndexResults(ret, res, ts, err, "USER_ANY");
    } /* function handleGetIndexes */
    
    /**
     * A null snapshot with no error text means a connection is missing and is reported as NEEDCON.
     * Null with error text is reported as DBERROR. Either way, the caller gets null with the
     * results already set.
     */
    private extSnapshot makeSnapshot(asysTransState ts, String szIndexId) {
        Object con = ts.m_db.getCon(m_aPool);
        Object mcon = ts.m_db.getCon(m_mainPool);
        StringBuffer err = new StringBuffer();
        extSnapshot ss = m_defs.makeSnapshot(mcon, con, szIndexId, err);
        
        if (ss == null && err.length() == 0)
            setExtIndexResults(extDefs.NEEDCON, null, ts, err, "");
        else if (ss == null)
            setExtIndexResults(extDefs.DBERROR, null, ts, err, "");
            
        return ss;
    } /* function makeSnapshot */
    
    /**
     * NEEDCON sets state 1 and asks for m_aPool if that connection is absent, otherwise for the
     * main pool. DBERROR ends as error 1532 with the error text as the insert. A non-null result
     * is stored with a filter token for the given access and state 7. Any other case just ends
     * with state 8.
     */
    private void setExtIndexResults(int ret, asysParmResult res, 
                                    asysTransState ts, StringBuffer err, String access) {
        if (ret == extDefs.NEEDCON) {
            // A connection is missing; ask for the pool that is needed
            ts.m_state = 1;

            Object con = ts.m_db.getCon(m_aPool);
            if (con == null)
                ts.m_db.m_needPool	= m_aPool;
            else
                ts.m_db.m_needPool	= m_mainPool;
        } else if (ret == extDefs.DBERROR) {
            ts.m_resRcode = 3;
            ts.m_resReason = 1532;
            ts.m_resDefMsg = "Error searching external resource (%1).";
            ts.m_resIns1 = err.toString();
            ts.m_state = 8;
        } else if (res != null) {
            ts.m_resData = res;
            
            ts.m_auth.addFilterResToken(access);
            ts.m_state = 7;
        } else
            ts.m_state = 8;
    } /* function setExtIndexResults */
    
    /**
     * Returns the part between the first and second "::". For example, "ext::42::abc" gives "42",
     * "ext::42" gives "42", and "42" is returned unchanged. A leading "::" at position 0 is not
     * treated as a separator, so "::42" is also returned unchanged.
     */
    public static String convertExternalId(String szId) {
        String ret = szId;
        
        int pos = szId.indexOf("::");
        if (pos > 0) {
            szId = szId.substring(pos + 2, szId.length());
            pos = szId.indexOf("::");
            ret = pos >= 0 ? szId.substring(0, pos) : szId;
        }
        return ret;
    } /* function convertExternalId */
    
    
} /* class extMain */
