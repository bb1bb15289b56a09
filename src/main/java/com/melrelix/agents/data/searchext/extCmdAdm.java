/*
 * Handles administrative transactions for external search indexes, covering the indexes
 * themselves, their fields, field maps and attributes, plus two fixed lists of default attribute
 * names. handleTrans picks a handler by subcommand. Write handlers first call checkExtAdminLevel
 * against an access token, then pass connections from the two pools to extDefs, then commit or
 * roll back on the return code. Every handler ends in setExtResults, which turns the extDefs
 * return code into the transaction state, reason codes and result data. The pools, the extDefs
 * instance and the engine are shared through fields, so they must be set by the full constructor
 * or by setInfo before handleTrans runs.
 */
package com.melrelix.agents.data.searchext;

import com.melrelix.agents.data.asys.nativeUtils;
import com.melrelix.agents.data.asysAgentDbEngine;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;

import java.util.Hashtable;

//------------------------------------------------------------------------
// extCmdAdm
//------------------------------------------------------------------------
public class extCmdAdm
{
    protected String m_aPool        = "";
    protected String m_mainPool     = "";
    private Hashtable m_userSecurity = new Hashtable();
    /**
     * Does all the database work. It is passed a connection from m_mainPool and one from m_aPool,
     * except for field-map calls, which get only the m_aPool connection.
     */
    protected extDefs m_defs;
    private boolean m_isUnicode     = false;
    private int m_dbType            = 1;
    /**
     * Compared exactly and case-sensitively with "SHAREPOINT" by both attribute-name listings. Any
     * other value, including "sharepoint", takes the non-SharePoint defaults.
     */
    protected String m_szWebServer  = "";
    /**
     * Only the value 1 adds a WSPROFILE entry to the attribute-name listings. Any other value
     * leaves it out.
     */
    protected int m_nUseWSProfile   = 0;
    /**
     * Told of a MASTER_INDEX change after a committed index create, update or delete.
     */
    private asysAgentDbEngine m_env;

    
    /**
     * Leaves m_defs and m_env null. Handlers that reach them would throw NullPointerException
     * until setInfo is called.
     */
    public extCmdAdm()
    {
    }

    
    /**
     * Stores the shared collaborators that the handlers read on every transaction.
     */
    public extCmdAdm(extDefs defs, String aPool, String mainPool, boolean isUnicode, int dbType
    ,asysAgentDbEngine env)
    {
        m_defs      = defs;
        m_aPool     = aPool;
        m_mainPool  = mainPool;
        m_isUnicode = isUnicode;
        m_dbType    = dbType;
        m_env       = env;
    }
    
    /**
     * Rebinds the same state as the full constructor, so an instance made with the no-argument
     * constructor can be made usable, or can be pointed at other pools.
     */
    public void setInfo (extDefs defs, String aPool, String mainPool, boolean isUnicode, int dbType
    ,asysAgentDbEngine env)
    {
        m_defs      = defs;
        m_aPool     = aPool;
        m_mainPool  = mainPool;
        m_isUnicode = isUnicode;
        m_dbType    = dbType;
        m_env       = env;
    }
    //------------------------------------------------------------------------
    // Handle Transaction
    //------------------------------------------------------------------------
    public void handleTrans(asysTransState ts, asysParmHashtable p)
    {
        // Routes on p.m_subCmd. A subcommand that matches no case does nothing and leaves ts
        // unchanged. EXT_ADM_GETEXTENGINEATTRNAMES is served by the gateway attribute listing.
        switch(p.m_subCmd)
        {
            case asysCmnd.EXT_ADM_GETEXTINDEXES:         handleGetExtIndexes(ts,p);       break;
            case asysCmnd.EXT_ADM_ADDEXTINDEX:           handleAddExtIndex(ts,p);         break;
            case asysCmnd.EXT_ADM_UPDEXTINDEX:           handleUpdExtIndex(ts,p);         break;
            case asysCmnd.EXT_ADM_DELEXTINDEX:           handleDelExtIndex(ts,p);         break;
            case asysCmnd.EXT_ADM_GETEXTINDEXFIELDS:     handleGetExtIndexFields(ts,p);   break;
            case asysCmnd.EXT_ADM_ADDEXTINDEXFIELD:      handleAddExtIndexField(ts,p);    break;
            case asysCmnd.EXT_ADM_DELEXTINDEXFIELD:      handleDelExtIndexField(ts,p);    break;
            case asysCmnd.EXT_ADM_UPDEXTINDEXFIELD:      handleUpdExtIndexField(ts,p);    break;
            case asysCmnd.EXT_ADM_GETEXTFIELDMAPS:       handleGetExtFieldMaps(ts,p);     break;
            case asysCmnd.EXT_ADM_ADDEXTFIELDMAP:        handleAddExtFieldMap(ts,p);      break;
            case asysCmnd.EXT_ADM_DELEXTFIELDMAP:        handleDelExtFieldMap(ts,p);      break;
            case asysCmnd.EXT_ADM_GETEXTINDEXATTRS:      handleGetExtIndexAttrs(ts,p);    break;
            case asysCmnd.EXT_ADM_ADDEXTINDEXATTR:       handleAddExtIndexAttr(ts,p);     break;
            case asysCmnd.EXT_ADM_DELEXTINDEXATTR:       handleDelExtIndexAttr(ts,p);     break;
            case asysCmnd.EXT_ADM_ENABLEEXTINDEX:        handleEnableExtIndex(ts,p);      break;
            case asysCmnd.EXT_ADM_GETEXTINDEXATTRNAMES:  handleGetExtIndexAttrNames(ts,p); break;
            case asysCmnd.EXT_ADM_GETEXTENGINEATTRNAMES: handleGetExtGatewayAttrNames(ts,p);    break;
        }
    }
    //------------------------------------------------------------------------
    // Handle Get External Indexes
    //------------------------------------------------------------------------
    private void handleGetExtIndexes(asysTransState ts, asysParmHashtable p)
    {
        // Get the connections
        Object mcon = ts.m_db.getCon(m_mainPool);
        // Lists indexes with no permission check. Both connections are fetched even if one is
        // null, because extDefs reports a missing connection through its return code.
        Object con  = ts.m_db.getCon(m_aPool);

        // Set output results
        asysParmResult res = new asysParmResult();
        StringBuffer err = new StringBuffer();
        // On success extDefs fills res and leaves err empty. On failure err holds the text that
        // setExtResults puts into the message insert.
        int ret = m_defs.getAdminResults(mcon, con, res, err);

        // res is passed here rather than set afterwards, so setExtResults attaches it only when
        // ret is not NEEDCON, DBERROR or 3.
        setExtResults(ret, res, ts, err, "ADMIN_*");
    }
    //------------------------------------------------------------------------
    // Handle Add External Index
    //------------------------------------------------------------------------
    private void handleAddExtIndex(asysTransState ts, asysParmHashtable p){
        // Permissions
        StringBuffer err     = new StringBuffer();
        // The new index has no stored admin class yet, so permission is checked against the admin
        // class the request is about to assign.
        String adminSClass  = p.getValue("adminsclass");
        // With exists=false, the id argument is the admin class itself and no lookup happens. If
        // no token is held, checkExtAdminLevel queues one and the whole method does nothing.
        if (checkExtAdminLevel(ts, adminSClass, "ADMIN_CREATE", false, null, err))
        {
            // Get the connections
            Object mcon = ts.m_db.getCon(m_mainPool);
            Object con  = ts.m_db.getCon(m_aPool);
            
            // Set input parameters
            int ret = m_defs.createIndex(mcon, con,
                                     p.getValue("indexid"), 
                                     p.getValue("descr"), 
                                     p.getValue("usersclass"),
                                     p.getValue("adminsclass"),
                                     p.getValue("php"),
                                     p.getValue("workspace"),
                                     p.getValue("wsprofile"),
                                     p.getValue("searchvalidationmodule"),
                                     err);
            // The result state is set before the commit or rollback flag, so the pool flags are
            // recorded on the same ts whatever the outcome.
            setExtResults(ret, null, ts, err, "");
            if (ret == 0)
            {
                // Index definitions touch both pools, so both are committed together.
                ts.setPoolCommit(m_aPool);
                ts.setPoolCommit(m_mainPool);
                // Announced only after a successful create, so listeners never see an index that
                // will be rolled back.
                m_env.notifyChange("", "MASTER_INDEX", "");
            }
            else
            {
                // Any non-zero return, a connection request included, rolls back both pools.
                ts.setPoolRollback(m_aPool);
                ts.setPoolRollback(m_mainPool);
            }
        }
    }
    //------------------------------------------------------------------------
    // Handle Update External Index
    //------------------------------------------------------------------------   
    private void handleUpdExtIndex(asysTransState ts, asysParmHashtable p)
    {
        StringBuffer err     = new StringBuffer();
        // Filled by checkExtAdminLevel with the admin class currently stored for the index. It is
        // then compared with the requested one.
        StringBuffer oldSClass = new StringBuffer();
        String id = p.getValue("indexid");
        // The && order matters: checkChangeSClass runs only after checkExtAdminLevel has filled
        // oldSClass and granted ADMIN_UPDATE. Otherwise it would compare an empty old class.
        if (checkExtAdminLevel(ts, id, "ADMIN_UPDATE", true, oldSClass, err)
             && nativeUtils.checkChangeSClass(ts, oldSClass.toString(), p.getValue("adminsclass")))
        {
            // Get the connections
            Object mcon = ts.m_db.getCon(m_mainPool);
            Object con  = ts.m_db.getCon(m_aPool);

            // Set input parameters
            int ret = m_defs.updateIndex(mcon, con,
                                    id, 
                                    p.getValue("descr"), 
                                    p.getValue("usersclass"),
                                    p.getValue("adminsclass"),
                                    p.getValue("php"),
                                    p.getValue("workspace"),
                                    p.getValue("wsprofile"),
                                    p.getValue("searchvalidationmodule"),
                                    err);
            setExtResults(ret, null, ts, err, "");
            if (ret == 0)
            {
                ts.setPoolCommit(m_aPool);
                ts.setPoolCommit(m_mainPool);
                // The change is announced only after a successful update, as with create.
                m_env.notifyChange("", "MASTER_INDEX", "");
            }
            else
            {
                ts.setPoolRollback(m_aPool);
                ts.setPoolRollback(m_mainPool);
            }
        }
    }
    //------------------------------------------------------------------------
    // Handle Delete External Index
    //------------------------------------------------------------------------    
    private void handleDelExtIndex(asysTransState ts, asysParmHashtable p)
    {
        StringBuffer err     = new StringBuffer();
        String id = p.getValue("indexid");
        // With exists=true, the admin class is looked up from the index id, so the caller needs
        // ADMIN_DELETE on the class stored for that index.
        if (checkExtAdminLevel(ts, id, "ADMIN_DELETE", true, null, err))
        {
            // Get the connections
            Object mcon = ts.m_db.getCon(m_mainPool);
            Object con  = ts.m_db.getCon(m_aPool);

            // Set input parameters
            int ret = m_defs.deleteIndex(mcon, con, id, err);
            setExtResults(ret, null, ts, err, "");
            if (ret == 0)
            {
                ts.setPoolCommit(m_aPool);
                ts.setPoolCommit(m_mainPool);
                m_env.notifyChange("", "MASTER_INDEX", "");
            }
            else
            {
                ts.setPoolRollback(m_aPool);
                ts.setPoolRollback(m_mainPool);
            }
        }
    }

    //------------------------------------------------------------------------
    // Handle Enable External Index
    //------------------------------------------------------------------------    
    private void handleEnableExtIndex(asysTransState ts, asysParmHashtable p)
    {
        StringBuffer err     = new StringBuffer();
        String id = p.getValue("indexid");
        // Parsed before the permission check. A value that is not a decimal int throws
        // NumberFormatException, and if getValue returns null, parseInt throws it too.
        int nStatus = Integer.parseInt(p.getValue("status"));
        // Enabling or disabling an index requires the same ADMIN_DELETE level as deleting it.
        if (checkExtAdminLevel(ts, id, "ADMIN_DELETE", true, null, err))
        {
            // Get the connections
            Object mcon = ts.m_db.getCon(m_mainPool);
            Object con  = ts.m_db.getCon(m_aPool);

            // Set input parameters
            int ret = m_defs.enableIndex(mcon, con, id, nStatus, err);
            // Unlike create, update and delete, a successful status change announces no
            // MASTER_INDEX change.
            setExtResults(ret, null, ts, err, "");
            if (ret == 0)
            {
                ts.setPoolCommit(m_aPool);
                ts.setPoolCommit(m_mainPool);
            }
            else
            {
                ts.setPoolRollback(m_aPool);
                ts.setPoolRollback(m_mainPool);
            }
        }
    }



    //------------------------------------------------------------------------
    // Handle Get External Fields
    //------------------------------------------------------------------------    
    private void handleGetExtIndexFields(asysTransState ts, asysParmHashtable p)
    {
        StringBuffer err     = new StringBuffer();
        // Reading fields needs no access token, only the index id.
        String id = p.getValue("indexid");
        asysParmResult res = new asysParmResult();

        // Get the connections
        Object mcon = ts.m_db.getCon(m_mainPool);
        Object con  = ts.m_db.getCon(m_aPool);

        // Set input parameters
        int ret = m_defs.getFieldAdminResults(mcon, con, id, res, err);
        // null is passed for res, so setExtResults only sets the state. The data is attached
        // separately just below.
        setExtResults(ret, null, ts, err, "");
        // Attached only when ret is 0. An error or connection request leaves m_resData as it was.
        if (ret == 0)
            ts.m_resData = res;
    }
    //------------------------------------------------------------------------
    // Handle Add External Field
    //------------------------------------------------------------------------    
    private void handleAddExtIndexField(asysTransState ts, asysParmHashtable p)
    {
        // Permissions
        StringBuffer err     = new StringBuffer();
        String id = p.getValue("indexid");
        if (checkExtAdminLevel(ts, id, "ADMIN_CREATE", true, null, err))
        {
            // Get the connections
            Object mcon = ts.m_db.getCon(m_mainPool);
            // Field changes use both connections for the call, but only m_aPool is committed or
            // rolled back.
            Object con  = ts.m_db.getCon(m_aPool);
            
            // Set input parameters
            int ret = m_defs.addField(mcon, con, id, p.getValue("fieldid"), p.getValue("descr"),
                        Integer.parseInt(p.getValue("fieldorder")), p.getValue("fieldmap"),
                        Integer.parseInt(p.getValue("fieldsize")),  Integer.parseInt(p.getValue("fieldtype")),
                        p.getValue("fieldmask"), p.getValue("searchvalidationmodule"), err);
            // fieldorder, fieldsize and fieldtype are parsed with Integer.parseInt in the call
            // above, so a non-numeric value throws before any result is set.
            setExtResults(ret, null, ts, err, "");
            // Only the m_aPool pool receives a commit or rollback flag here.
            if (ret == 0)
                ts.setPoolCommit(m_aPool);
            else
                ts.setPoolRollback(m_aPool);
        }
    }

    //------------------------------------------------------------------------
    // Handle Delete External Field
    //------------------------------------------------------------------------    
    private void handleDelExtIndexField(asysTransState ts, asysParmHashtable p)
    {
        StringBuffer err     = new StringBuffer();
        String id = p.getValue("indexid");
        if (checkExtAdminLevel(ts, id, "ADMIN_DELETE", true, null, err))
        {
            // Get the connections
            Object mcon = ts.m_db.getCon(m_mainPool);
            Object con  = ts.m_db.getCon(m_aPool);

            // Set input parameters
            int ret = m_defs.delField(mcon, con, id, p.getValue("fieldid"), err);
            // The field is named by indexid plus fieldid. ADMIN_DELETE is checked on the index's
            // stored admin class.
            setExtResults(ret, null, ts, err, "");
            if (ret == 0)
                ts.setPoolCommit(m_aPool);
            else
                ts.setPoolRollback(m_aPool);
        }
    }
    
    //------------------------------------------------------------------------
    // Handle Update External Fields
    //------------------------------------------------------------------------   
    private void handleUpdExtIndexField(asysTransState ts, asysParmHashtable p)
    {
        StringBuffer err     = new StringBuffer();
        String id = p.getValue("indexid");
        if (checkExtAdminLevel(ts, id, "ADMIN_UPDATE", true, null, err))
        {
            // Get the connections
            Object mcon = ts.m_db.getCon(m_mainPool);
            Object con  = ts.m_db.getCon(m_aPool);

            // Set input parameters
            int ret = m_defs.moveField(mcon, con, id, p.getValue("fieldid"),
                        Integer.parseInt(p.getValue("direction")), err);
            // This update only moves a field. moveField gets the parsed direction, and a
            // non-numeric direction throws NumberFormatException.
            setExtResults(ret, null, ts, err, "");
            if (ret == 0)
                ts.setPoolCommit(m_aPool);
            else
                ts.setPoolRollback(m_aPool);
        }
    }
    
    //------------------------------------------------------------------------
    // Handle Add External Index Attribute
    //------------------------------------------------------------------------    
    private void handleAddExtIndexAttr(asysTransState ts, asysParmHashtable p)
    {
        // Permissions
        StringBuffer err     = new StringBuffer();
        String id = p.getValue("indexid");
        if (checkExtAdminLevel(ts, id, "ADMIN_CREATE", true, null, err))
        {
            // Get the connections
            Object mcon = ts.m_db.getCon(m_mainPool);
            Object con  = ts.m_db.getCon(m_aPool);
            
            // Set input parameters
            int ret = m_defs.addAttr(mcon, con, id, p.getValue("attrname"), p.getValue("attrvalue"), err);
            // The attribute is stored with the name and value taken straight from the request.
            // Only m_aPool is committed or rolled back.
            setExtResults(ret, null, ts, err, "");
            if (ret == 0)
                ts.setPoolCommit(m_aPool);
            else
                ts.setPoolRollback(m_aPool);
        }      
    }

    //------------------------------------------------------------------------
    // Handle Delete External Index Attribute
    //------------------------------------------------------------------------    
    private void handleDelExtIndexAttr(asysTransState ts, asysParmHashtable p)
    {
        StringBuffer err     = new StringBuffer();
        String id = p.getValue("indexid");
        if (checkExtAdminLevel(ts, id, "ADMIN_DELETE", true, null, err))
        {
            // Get the connections
            Object mcon = ts.m_db.getCon(m_mainPool);
            Object con  = ts.m_db.getCon(m_aPool);

            // Set input parameters
            int ret = m_defs.delAttr(mcon, con, id, p.getValue("attrname"), err);
            // The attribute is removed by indexid and attrname, under the ADMIN_DELETE level of
            // the index's admin class.
            setExtResults(ret, null, ts, err, "");
            if (ret == 0)
                ts.setPoolCommit(m_aPool);
            else
                ts.setPoolRollback(m_aPool);
        }
    }

    //------------------------------------------------------------------------
    // Handle Get External FieldMaps
    //------------------------------------------------------------------------    
    private void handleGetExtFieldMaps(asysTransState ts, asysParmHashtable p)
    {
        // Set output results
        StringBuffer err = new StringBuffer();
        asysParmResult res = new asysParmResult();

        // Get the connections
        Object mcon = ts.m_db.getCon(m_mainPool);
        Object con  = ts.m_db.getCon(m_aPool);

        // Field maps are listed for all gateways with no permission check and no index id.
        int ret = m_defs.getFieldMapAdminResults(mcon, con, res, err);
        // The data is attached only on ret 0, as with the other read handlers.
        setExtResults(ret, null, ts, err, "");
        if (ret == 0)
            ts.m_resData = res;
    }
     //------------------------------------------------------------------------
    // Handle Add External FieldMap
    //------------------------------------------------------------------------    
    private void handleAddExtFieldMap(asysTransState ts, asysParmHashtable p){
        // Permissions
        StringBuffer err     = new StringBuffer();
        // The admin class comes from the request, not from a stored index, so a non-empty value is
        // checked with exists=false.
        String adminSClass  = p.getValue("adminsclass");
        // a field map has no admin class: the client sends none, and then none is checked
        if (adminSClass.length() == 0 || checkExtAdminLevel(ts, adminSClass, "ADMIN_CREATE", false, null, err))
        {
            // Get the connections
           Object con  = ts.m_db.getCon(m_aPool);
            
            // Set input parameters
           int ret = m_defs.addFieldMap(con, p.getValue("gatewayid"),
                                    p.getValue("fieldmap"), p.getValue("fieldname"), err);
            // The field map is keyed by gatewayid, fieldmap and fieldname, and lives only in the
            // m_aPool pool.
            setExtResults(ret, null, ts, err, "");
            if (ret == 0){
                ts.setPoolCommit(m_aPool);
            }
            else{
                ts.setPoolRollback(m_aPool);
            }
        }
    }

    //------------------------------------------------------------------------
    // Handle Delete External FieldMap
    //------------------------------------------------------------------------    
    private void handleDelExtFieldMap(asysTransState ts, asysParmHashtable p)
    {
        StringBuffer err     = new StringBuffer();
        // An empty admin class skips the permission check, so the delete goes ahead with no token.
        String adminSClass  = p.getValue("adminsclass");
        // a field map has no admin class: the client sends none, and then none is checked
        if (adminSClass.length() == 0 || checkExtAdminLevel(ts, adminSClass, "ADMIN_DELETE", false, null, err))
        {
            // Get the connections
            Object con  = ts.m_db.getCon(m_aPool);

            // Set input parameters
            int ret = m_defs.deleteFieldMap(con, 
                                    p.getValue("fieldmap"), err);
            // The delete names only the fieldmap, and no gateway id is passed.
            setExtResults(ret, null, ts, err, "");
            if (ret == 0)
                ts.setPoolCommit(m_aPool);
            else
                ts.setPoolRollback(m_aPool);
        } 
    }
    //------------------------------------------------------------------------
    // Get External Index Attributes
    //------------------------------------------------------------------------    
    private void handleGetExtIndexAttrs(asysTransState ts, asysParmHashtable p){

        StringBuffer err = new StringBuffer();
        asysParmResult res = new asysParmResult();

        // Get the connections
        Object mcon = ts.m_db.getCon(m_mainPool);
        Object con = ts.m_db.getCon(m_aPool);

        // Reads the attributes of one index, with no permission check.
        int ret = m_defs.getIndexAttrAdminResults(mcon, con, p.getValue("indexid"), res, err);
        setExtResults(ret, null, ts, err, "");

        if (ret == 0)
            ts.m_resData = res;
    } 

//------------------------------------------------------------------------
// Handle Get External Index Attributes names
//------------------------------------------------------------------------    
protected void handleGetExtIndexAttrNames(asysTransState ts, asysParmHashtable p)
{    // Set output results
        // Builds a fixed default list of index attribute names and values, with no database
        // access. Entries are added in alphabetical order, and the SharePoint-only ones are
        // slotted into their place. With "SHAREPOINT" the list holds 12 entries, adding ALLCOLUMNS
        // and FORMSOF and dropping CASESENSITIVE. Otherwise it holds 11 entries. WSPROFILE adds
        // one more in either case.
        StringBuffer err = new StringBuffer();
        asysParmResult res = new asysParmResult();
        int ret = 0;

        // This entry comes first because ALLCOLUMNS sorts ahead of APITIMEOUT.
        if (m_szWebServer.equals("SHAREPOINT")) {
            asysParmVector v = new asysParmVector();
            v.setValues("ALLCOLUMNS", "0");
            res.add( v );
        }

        // A new vector is made for each entry, because res.add keeps the vector it is given and
        // reusing one would alter entries already added.
        asysParmVector v = new asysParmVector();
        v.setValues("APITIMEOUT", "60");
        res.add( v );

        v = new asysParmVector();
        v.setValues("AUTHENTICATION", "Basic");
        res.add( v );
        
        // CASESENSITIVE appears only for non-SharePoint servers, and FORMSOF only for SharePoint,
        // so the two are mutually exclusive.
        if ( !m_szWebServer.equals("SHAREPOINT") )
        {
            v = new asysParmVector();
            v.setValues("CASESENSITIVE", "1");
            res.add( v );
        }

        if ( m_szWebServer.equals("SHAREPOINT") )
        {
            v = new asysParmVector();
            v.setValues("FORMSOF", "INFLECTIONAL");
            res.add( v );
        }


        v = new asysParmVector();
        v.setValues("HTTPTIMEOUT", "60");
        res.add( v );


        v = new asysParmVector();
        v.setValues("MAXRECORD", "0");
        res.add( v );

        v = new asysParmVector();
        v.setValues("PASSWORD", "");
        res.add( v );

        v = new asysParmVector();

        v.setValues("SEARCHDEPTH", "1");
        res.add( v );

        v = new asysParmVector();

        // SEARCHMETHOD is always present, but its default depends on the server: "1" for
        // SharePoint and "0" otherwise.
        if ( m_szWebServer.equals("SHAREPOINT") )
            v.setValues("SEARCHMETHOD", "1");
        else
            v.setValues("SEARCHMETHOD", "0");

        res.add( v );

        v = new asysParmVector();
        v.setValues("SEARCHRULE", "WORD");
        res.add( v );


        v = new asysParmVector();
        v.setValues("USELOGON", "1");
        res.add( v );

        v = new asysParmVector();
        v.setValues("USER", "");
        res.add( v );
        
        // WSPROFILE sorts last, so it is appended at the end when m_nUseWSProfile is 1.
        if ( m_nUseWSProfile == 1 ) {
            v = new asysParmVector();
            v.setValues("WSPROFILE", "");
            res.add( v );
        }        


        // ret is fixed at 0 and never changes, so the check that follows attaches the list.
        setExtResults(ret, null, ts, err, "");
        if (ret == 0)
            ts.m_resData = res;
    }
    //------------------------------------------------------------------------
    // Handle Get External Gateway Attributes names
    //------------------------------------------------------------------------    
    protected void handleGetExtGatewayAttrNames(asysTransState ts, asysParmHashtable p){
        // Set output results
        StringBuffer err = new StringBuffer();
        asysParmResult res = new asysParmResult();
        int ret = 0;

        // The gateway listing follows the index listing, adding ECLASSCOLL, ECLASSFILE, GMODULE,
        // PHP and WORKSPACE in their alphabetical slots. The non-SharePoint list holds 16 entries
        // and the SharePoint one 17, plus WSPROFILE when m_nUseWSProfile is 1.
        if (m_szWebServer.equals("SHAREPOINT") )
        {
            asysParmVector v = new asysParmVector();
            v.setValues("ALLCOLUMNS", "0");
            res.add( v );
        }

        asysParmVector v = new asysParmVector();
        v.setValues("APITIMEOUT", "60");
        res.add( v );

        v = new asysParmVector();
        v.setValues("AUTHENTICATION", "Basic");
        res.add( v );

        if ( !m_szWebServer.equals("SHAREPOINT") )
        {
            v = new asysParmVector();
            v.setValues("CASESENSITIVE", "1");
            res.add( v );
        }

        // The two ECLASS defaults name the class for collections ("Folder") and for files
        // ("File").
        v = new asysParmVector();
        v.setValues("ECLASSCOLL", "Folder");
        res.add( v );
        
        v = new asysParmVector();
        v.setValues("ECLASSFILE", "File");
        res.add( v );

        if ( m_szWebServer.equals("SHAREPOINT") )
        {
            v = new asysParmVector();
            v.setValues("FORMSOF", "INFLECTIONAL");
            res.add( v );
        }

        
        // GMODULE defaults to a fully qualified class name in this package, chosen by the server
        // type.
        v = new asysParmVector();
        if ( m_szWebServer.equals("SHAREPOINT") )
            v.setValues("GMODULE", "com.melrelix.agents.data.searchext.extSearchSql" );
        else
            v.setValues("GMODULE", "com.melrelix.agents.data.searchext.extSearchBasic" );

        res.add( v );


        v = new asysParmVector();
        v.setValues("HTTPTIMEOUT", "60");
        res.add( v );


        v = new asysParmVector();
        v.setValues("MAXRECORD", "0");
        res.add( v );

        v = new asysParmVector();
        v.setValues("PASSWORD", "");
        res.add( v );
        
        // PHP and WORKSPACE sit in their sorted places with empty defaults, and appear only in the
        // gateway list.
        v = new asysParmVector();
        v.setValues("PHP", "");
        res.add( v );

        v = new asysParmVector();
        v.setValues("SEARCHDEPTH", "1");
        res.add( v );

        v = new asysParmVector();
        if ( m_szWebServer.equals("SHAREPOINT") )
            v.setValues("SEARCHMETHOD", "1");
        else
            v.setValues("SEARCHMETHOD", "0");

        res.add( v );
        
        v = new asysParmVector();
        v.setValues("SEARCHRULE", "WORD");
        res.add( v );


        v = new asysParmVector();
        v.setValues("USELOGON", "1");
        res.add( v );

        v = new asysParmVector();
        v.setValues("USER", "");
        res.add( v );
       
        
        v = new asysParmVector();
        v.setValues("WORKSPACE", "");
        res.add( v );


        if ( m_nUseWSProfile == 1 ) {
            v = new asysParmVector();
            v.setValues("WSPROFILE", "");
            res.add( v );
        }

        // As in the index listing, ret stays 0, so the list is attached below.
        setExtResults(ret, null, ts, err, "");
        if (ret == 0)
            ts.m_resData = res;
    }
    //------------------------------------------------------------------------
    // Set External Results
    //------------------------------------------------------------------------
    protected void setExtResults(int ret, asysParmResult res, asysTransState ts, StringBuffer err, String access)
    {
        // Turns an extDefs return code into transaction state. NEEDCON sets state 1 and names one
        // pool to obtain. DBERROR and 3 set return code 3, a reason code, a message template and
        // its %1 insert from err, then state 8. Any other code sets state 8 and attaches res when
        // it is non-null.
        if (ret == extDefs.NEEDCON)
        {   
            // State 1, together with m_needPool, asks for a connection before the transaction goes
            // on.
            ts.m_state = 1;
            // m_aPool is asked for first when it has no connection. Only when it does have one is
            // m_mainPool asked for. With both missing, the first request names m_aPool.
            Object con  = ts.m_db.getCon(m_aPool);
            if (con == null)
                ts.m_db.m_needPool = m_aPool;
            else
                ts.m_db.m_needPool = m_mainPool;
        }
        else if (ret == extDefs.DBERROR)
        {
            // Reason 1532 with the err text as %1. For example, err "table not found" fills the
            // template with that text.
            ts.m_resRcode = 3;
            ts.m_resReason = 1532;
            ts.m_resDefMsg = "Error accessing the search external tables(s) (%1).";
            ts.m_resIns1 = err.toString();
            ts.m_state = 8;
        }
        else if (ret == 3)
        {
            // Return code 3 from extDefs gets its own reason, 1573, for missing required or index
            // fields.
            ts.m_resRcode = 3;
            ts.m_resReason = 1573;
            ts.m_resDefMsg = "Required fields/Index fields is missing for external tables(s) (%1).";
            ts.m_resIns1 = err.toString();
            ts.m_state = 8;
        }
        
        else if (res != null)
        {
            // Data is attached only here, so a NEEDCON or error return never exposes a partly
            // filled res.
            ts.m_resData = res;
            ts.m_state = 8;
        }
        else
        {
            // Codes other than NEEDCON, DBERROR and 3, including 0, end the transaction with no
            // error fields set.
            ts.m_state = 8;
        }
    }
    //------------------------------------------------------------------------
    // Check ExtAdmin level
    //------------------------------------------------------------------------
    private boolean checkExtAdminLevel(asysTransState ts, String id,
                                       String level, boolean exists,
                                       StringBuffer adminRet, StringBuffer err)
    {
        // Returns true only when the access token for the admin class and level is already held.
        // In every other case it returns false and leaves ts in the state it set: 7 for a queued
        // token, or the NEEDCON or DBERROR mapping. Callers skip their work when it returns false.
        boolean okContinue = false;

        Object mcon = ts.m_db.getCon(m_mainPool);
        Object con  = ts.m_db.getCon(m_aPool);
        String adminSClass = "";
        // When exists is true, id is an index id and its stored admin class is looked up. When it
        // is false, id is the admin class itself.
        if (exists)
        {
            // An empty result together with an empty err is taken to mean the lookup could not
            // run, and is handled further down as a connection request.
            adminSClass = m_defs.getAdminSClass(mcon, con, id, err);
            // The looked-up class is handed back so that handleUpdExtIndex can compare it with the
            // requested class.
            if (adminRet != null)
                adminRet.append(adminSClass);
        }
        else
            adminSClass = id;
        
        // an empty admin class from the request is asked for like any other (no one holds it)
        if ((adminSClass.length() != 0 || !exists) && err.length() == 0)
        {
            // Tokens are keyed by admin class and level. For example, updating index X whose
            // stored class is A needs the token (A, ADMIN_UPDATE).
            if (ts.m_auth.getAccessToken(adminSClass, level) == null)
            {
                // Request the access token and ask for verification
                ts.m_auth.addAccessToken(adminSClass, level);
                // State 7 asks for the newly added token to be verified. The method returns false,
                // so the caller does nothing for now.
                ts.m_state = 7;
            }
            else okContinue = true;
        }
        else if (adminSClass.length() == 0 && err.length() > 0)
            setExtResults(extDefs.DBERROR, null, ts, err, ""); 
        else if (adminSClass.length() == 0 && err.length() == 0)
            setExtResults(extDefs.NEEDCON, null, ts, err, ""); 
        // Returns false after a lookup that yields a class but also writes to err, and in that
        // case no state is set here.
        return okContinue;
    }
}
