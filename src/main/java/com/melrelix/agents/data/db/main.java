/*
 * A data engine that checks the caller's user token and then routes each transaction by
 * sub-command. The admin range goes to cmdAdmin, the listed user queries go to cmdUser, info
 * requests are answered here, and the rest go to the inherited default handler. Setup runs in
 * order: startParms reads pool names from the ENGINE element, initialize fills any unset pool from
 * the main pool, and setKernal builds the definition helpers and both command handlers.
 * handleTrans therefore needs setKernal to have run. Helper methods parse and build ids of the
 * form engine::id::eclass.
 */
package com.melrelix.agents.data.db;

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

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

//**************************************************************************
//**************************************************************************
public class main extends asysAgentDbEngine
{
    public String m_mainPool = "";
    public String m_defPool = "";
    /**
     * Set by the DBPOOL attribute; otherwise initialize sets it to the main pool.
     */
    public String m_dbPool = "";
    /**
     * Counts admin and user transactions under named counters, which the "counters" status query
     * lists.
     */
    public asysPlainCounter m_stats = new asysPlainCounter();

    private cmdAdmin  m_cmdAdmin;
    private cmdUser   m_cmdUser;
    public defsSearch m_defsSearch;
    public defsEClass m_defsEClass;


    //**************************************************************************
    public void startParms(String name, Hashtable attrs)
    {
        if (name.equals("ENGINE"))
        {
            // A missing or empty attribute leaves the field empty, so initialize can later fill it
            // from the main pool.
            String myParm = (String)attrs.get("DBPOOL");
            if ( (myParm != null) && (myParm.length() > 0) )
            {
                m_dbPool = myParm;
            }

            myParm = (String)attrs.get("DBPOOL_DEFS");
            if ( (myParm != null) && (myParm.length() > 0) )
            {
                m_defPool = myParm;
            }
        }
    }

    //**************************************************************************
    public void initialize(String id, String mainPool, asysEngines engs, asysDomain doms, Object mainConnect)
    {
        super.initialize(id, mainPool, engs, doms, mainConnect);

        m_mainPool = mainPool;
        // The fallback applies only when startParms set nothing. Then both pools equal mainPool.
        if (m_defPool.length() == 0) { m_defPool = mainPool; }
        if (m_dbPool.length() == 0) { m_dbPool = mainPool; }
    }

    //**************************************************************************
    public void stop()
    {
        super.stop();
    }

    //**************************************************************************
    public void setKernal(asysAgentDbKernal k)
    {
        super.setKernal(k);

        // search def store settings
        boolean isMstrUnicode = m_kernal.isUnicodeConnect(m_defPool);
        int dbMstrType = m_kernal.getDbType(m_defPool);
        String s = m_kernal.getDbTablePrefix(m_defPool);

        // Both groups of settings are read from m_defPool, so the master and normal values handed
        // to defsSearch are the same.
        boolean isUnicode = m_kernal.isUnicodeConnect(m_defPool);
        int dbType = m_kernal.getDbType(m_defPool);
        String s1 = m_kernal.getDbTablePrefix(m_defPool);

        // Each helper is tagged with m_ourId, which must be set by this point.
        m_defsSearch = new defsSearch();
        m_defsSearch.setUnicode(isUnicode, dbType, s1, isMstrUnicode, dbMstrType, s);
        m_defsSearch.setAdapterId(m_ourId);

        m_defsEClass = new defsEClass();
        m_defsEClass.setUnicode(isUnicode, dbType, s1);
        m_defsEClass.setAdapterId(m_ourId);

        // The command handlers are created last, once the definition helpers exist.
        m_cmdAdmin = new cmdAdmin(this);
        m_cmdUser  = new cmdUser(this);

    }

    //**************************************************************************
    public void handleTrans(asysTransState ts)
    {
        // The cast requires an asysParmHashtable; any other parameter type throws
        // ClassCastException.
        asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

        // validate user credentials
            if (!ts.m_trans.m_authCode.equals("$$00$$"))
            {
                // Any auth code other than the "$$00$$" literal needs a user token before routing.
                // If there is none, a token request is queued and state 7 is set.
                asysTransState.authToken at = ts.m_auth.getUserToken();
                if (at == null)
                {
                    ts.m_auth.addUserToken();
                    ts.m_state = 7;
                    return; // need to come back again when we validate the token
                }
            }

        // admin command range
        if ( (p.m_subCmd >= asysCmnd.STRUCDB_ADM_START) &&
                (p.m_subCmd < asysCmnd.STRUCDB_ADM_END) )
        {
        	// The range is half-open: STRUCDB_ADM_START is included and STRUCDB_ADM_END is not.
        	m_stats.update("Admin Transactions", 1);
        	m_cmdAdmin.handleTrans(ts);
        }
        else
        {
        	switch (p.m_subCmd)
        	{
                    case asysCmnd.DATA_GETINDEXES:
                    case asysCmnd.DATA_GETINDEXFIELDS:
                    case asysCmnd.DATA_INDEXSEARCH:
                    case asysCmnd.DATA_GETECLASSES:
                    case asysCmnd.DATA_GETECLASSATTRS:
                    case asysCmnd.DATA_GETELEMENTATTRS:
                    case asysCmnd.DATA_GETELEMENTPROPS:
                    case asysCmnd.DATA_GETCONTENT:
                    case asysCmnd.STRUCDB_USR_GETECLFUNCS:
                    case asysCmnd.STRUCDB_USR_GETECLFUNCPARMS:
                    // The listed cases fall through to this one, so each user command adds one to
                    // "User Transactions" before cmdUser handles it.
                    case asysCmnd.STRUCDB_USR_EXEFUNC: m_stats.update("User Transactions", 1);
                               m_cmdUser.handleTrans(ts);
                               break;

                    // DATA_DEFSCHANGED reads the group value and then defers to defaultHandler.
                    case asysCmnd.DATA_DEFSCHANGED:  p.getValue("group");
                               defaultHandler(ts);
                               break;

                    case asysCmnd.DATA_INFO:               handleInfo(ts);                 break;
                    case asysCmnd.DATA_ADDELEMENTATTR:     handleAddElementAttr(ts);       break;
                    case asysCmnd.DATA_DELELEMENTATTR:     handleDelElementAttr(ts);       break;
                    case asysCmnd.DATA_ADDELEMENT:         handleAddElement(ts);           break;
                    case asysCmnd.DATA_DELELEMENT:         handleDelElement(ts);           break;
                    case asysCmnd.DATA_INSERTELEMENT:      handleInsertElement(ts);        break;
                    case asysCmnd.DATA_REMOVEELEMENT:      handleRemoveElement(ts);        break;
                    case asysCmnd.DATA_GETELEMENTCONTENTS: handleGetElementContents(ts);   break;

                    // Any sub-command not named here and outside the admin range gets the
                    // inherited handling.
                    default:                              defaultHandler(ts);           break;
                }
        }
    }

    //**************************************************************************
    public asysParmBase handleStatus(asysParmBase priv)
    {
    	// The cast requires a name/value query. The name picks the answer, and an unknown name
    	// returns null.
    	asysParmNameValue in = (asysParmNameValue)priv;
    	if (in.m_name.equals("oppage"))
    	{
    		return new asysParmNameValue("/servlet/asyservlets.asysOperDataSample", "");
    	}
        else if (in.m_name.equals("counters"))
        {
        	asysParmList l = new asysParmList();
        	m_stats.makeList(l);
        	return l;
        }
        else if (in.m_name.equals("config"))
        {
		asysParmList l = new asysParmList();
		// "config" reports the pool names in effect after the main-pool fallback in initialize.
		asysParmNameValue row = new asysParmNameValue("DBPOOL", m_dbPool);
		l.add(row);
		row = new asysParmNameValue("DBPOOL_DEFS", m_defPool);
		l.add(row);
		return l;
        }
        return null;
    }

    //**************************************************************************
    //**************************************************************************
    private void handleAddElementAttr(asysTransState ts)
    {
        // I need to get an access token for the class
        asysTransState.authToken at = ts.m_auth.getAccessToken("NONE", "USER_UPDATE");
        // Needs an access token with class NONE and right USER_UPDATE. Without one, a request is
        // queued and state 7 is set, as in the user check.
        if (at == null)
        {
            ts.m_auth.addAccessToken("NONE", "USER_UPDATE");
            ts.m_state = 7;
            return; // need to come back again when we validate the token
        }

        asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
        // eid must be present; convertExternalId calls indexOf on it and throws on null.
        convertExternalId(p.getValue("eid"));
        p.getValue("attr");
        p.getValue("value");

        // State 8 returns the transaction with no result data set here.
        ts.m_state = 8;
    }

    //**************************************************************************
    private void handleDelElementAttr(asysTransState ts)
    {
        // I need to get an access token for the class
        asysTransState.authToken at = ts.m_auth.getAccessToken("NONE", "USER_UPDATE");
        // Same token rule as handleAddElementAttr: class NONE, right USER_UPDATE.
        if (at == null)
        {
            ts.m_auth.addAccessToken("NONE", "USER_UPDATE");
            ts.m_state = 7;
            return; // need to come back again when we validate the token
        }

        asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
        convertExternalId(p.getValue("eid"));
        p.getValue("attr");

        ts.m_state = 8;
    }

    //**************************************************************************
    private void handleGetEClasses(asysTransState ts)
    {
        asysParmResult res = new asysParmResult();
        asysParmVector rec = new asysParmVector();

        // One fixed row for an ABOUT class, with the first two fields left empty.
        rec.setValues("", "", "ABOUT", "Custom EClass", "0", "0", "0", "NONE");
        res.add(rec);

        ts.m_resData = res;
        ts.m_state = 8;
    }

    //**************************************************************************
    private void handleGetEClassAttrs(asysTransState ts)
    {
        asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
        // eclassid must be present, since convertExternalId throws on null. The answer below is
        // the same fixed icon row for any class.
        convertExternalId(p.getValue("eclassid"));

        asysParmResult res = new asysParmResult();
        asysParmVector rec = new asysParmVector();

        rec.setValues("", "", "icon", "html.gif");
        res.add(rec);

        ts.m_resData = res;
        ts.m_state = 8;
    }

    //**************************************************************************
    //**************************************************************************
    private void handleGetElementContents(asysTransState ts)
    {

    }

    //**************************************************************************
    private void handleInsertElement(asysTransState ts)
    {

    }

    //**************************************************************************
    private void handleRemoveElement(asysTransState ts)
    {

    }

    //**************************************************************************
    private void handleAddElement(asysTransState ts)
    {

    }

    //**************************************************************************
    private void handleDelElement(asysTransState ts)
    {

    }

    //**************************************************************************
    private void handleInfo(asysTransState ts)
    {
        asysParmHashtable p = (asysParmHashtable)ts.m_parm;

        asysParmResult res = new asysParmResult();
        // The result has two columns, PROPERTY and VALUE. The adapter id row is always present;
        // the other rows appear only if this engine is in the definitions.
        res.getColumnList().setValues("PROPERTY", "VALUE");
        res.getColumnClass().setValues("", "");

        asysParmVector row = new asysParmVector();
        row.setValues("Adapter Id", m_ourId);
        res.add(row);

        asysEngines.DataEngine me = m_shEngineDefs.getEngine(m_ourId);
        if (me != null)
        {
            row = new asysParmVector();
            row.setValues("Description", me.m_Descr);
            res.add(row);

            row = new asysParmVector();
            row.setValues("Class Id", me.m_EngineClassId);
            res.add(row);

            // The engine's class must be defined, since ec is used without a check.
            asysEngines.EngineClass ec = m_shEngineDefs.getEngineClass(me.m_EngineClassId);

            row = new asysParmVector();
            row.setValues("Class Description", ec.m_Descr);
            res.add(row);

            row = new asysParmVector();
            row.setValues("Admin servlet", ec.m_AdminModule);
            res.add(row);
        }
        ts.m_resData = res;
        ts.m_state = 8;
    }

    //**************************************************************************
    // utility functions
    //**************************************************************************
    public String convertExternalId(String id)
    {
        // Returns the middle part: for "ENG::ID::CLS", pos is 3, id becomes "ID::CLS", pos is 2,
        // and the result is "ID". An id without "::" comes back unchanged. An id with only one
        // "::" makes substring throw.
        String ret = id;
        int pos = id.indexOf("::");
        if (pos > 0)
        {
            id = id.substring(pos + 2, id.length());
            pos = id.indexOf("::");
            ret = id.substring(0, pos);
        }
        return ret;
    }

    //**************************************************************************
    public String getExternalEClass(String id)
    {
        // Returns the last part: "ENG::ID::CLS" becomes "ID::CLS" and then "CLS". An id without
        // "::" comes back unchanged.
        String ret = id;
        int pos = id.indexOf("::");
        if (pos > 0)
        {
            id = id.substring(pos + 2, id.length());
            pos = id.indexOf("::");
            ret = id.substring(pos + 2, id.length());
        }
        return ret;
    }

    //**************************************************************************
    public String convertInternalId(String id, String eClass)
    {
        // Builds the form the two methods above take apart: "ID" and "CLS" give m_ourId +
        // "::ID::CLS".
        return m_ourId + "::" + id + "::" + eClass;
    }

    //**************************************************************************
    public Vector parseColList(String colspec, String delim)
    {
        Vector ret = new Vector();

        // Each character of delim separates tokens, and empty tokens are skipped: "a,,b" with ","
        // gives [a, b].
        StringTokenizer st = new StringTokenizer(colspec, delim);
        while (st.hasMoreTokens()) { ret.addElement(st.nextToken()); }

        return ret;
    }
}
