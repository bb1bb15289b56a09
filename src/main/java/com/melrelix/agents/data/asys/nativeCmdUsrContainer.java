/*
 * Carries out user-level operations on container elements: adding, removing and reordering members
 * of a static container, reading and storing the index id and criteria of a dynamic container, and
 * listing a container's contents. Requests enter through handleContainerTrans, which picks a
 * handler by sub-command; each handler takes a connection from the environment's pool, loads the
 * element record, checks authorization and calls nativeSql, marking the pool for commit on success
 * or rolling back all pools on failure. Listing a dynamic container can take two steps:
 * handleGetContent registers a search helper in a synchronized request table under a numeric id,
 * and handleResponse later finds it by the response's sub-command; both paths end in
 * getContentContinue, which gathers static, external and dynamic rows into an inline result or a
 * spooled list. handleCompoundTrans separately inserts container memberships for a batch of newly
 * created elements, using backward-counted references between them.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.asysListMngr;
import com.melrelix.agents.data.asysadmin.eclassSnapshot;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysListSpool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

/*
**           Module : nativeCmdUsrContainer.java
**
** Purpose: Handles all user level container transactions.
**
*/

public class nativeCmdUsrContainer
{
    /* ...
    ** Data members
    */

    private nativeMain   m_env;                 // Our environment.
    /**
     * Next id handed out by addRequest; starts at 1 and only increases, so each pending dynamic
     * search during this object's life gets a distinct key.
     */
    private int          m_transId = 1;         // Our trans id for callbacks.
    /**
     * Maps the decimal text of an id from addRequest to its waiting nativeCmdUsrContainerDyn;
     * touched only through the synchronized add, remove and get methods below.
     */
    private Hashtable    m_reqs = new Hashtable();  // Requests in process.
    /**
     * Passed to the nativeSql calls that write (insert, remove, reorder and both dynamic-content
     * writers), while the read calls take m_dbType instead.
     */
    private boolean      m_isUnicode;           // Database flags.
    /**
     * Database type handed to the nativeSql read calls: getDynamicContainer and the two static
     * content queries.
     */
    private int          m_dbType;
    /**
     * Prepended to table names; handleCompoundTrans builds the asysStaticContainer table name from
     * it, and every nativeSql call receives it. Stays empty until setUnicode is called.
     */
    private String       m_prefix = "";



    /* ...
    ** Constructor
    */

    public nativeCmdUsrContainer( nativeMain env )
    {
        // The environment supplies the connection pool, element lookups, authorization checks,
        // class snapshots and result filtering used by every handler.
        m_env = env;
    }



    /* ...
    ** Sets database info.
    */

    public void setUnicode( boolean isUnicode, int dbType, String prefix )
    {
        // Until this runs the handlers use false, 0 and an empty prefix, so it has to be called
        // before requests are handled for these settings to reach nativeSql.
        m_isUnicode = isUnicode;
        m_dbType = dbType;
        m_prefix = prefix;
    }



    /* ...
    ** Dispatches a user container request.
    */

    public void handleContainerTrans( asysTransState ts, asysParmHashtable p, asysListMngr lMngr )
    {
        // A sub-command not listed here leaves ts untouched. Only the get-contents path needs the
        // list manager.
        switch( p.m_subCmd )
        {
        case asysCmnd.NATIVE_USR_INSERTELEMENT:
            handleInsert( ts, p );
            break;

        case asysCmnd.NATIVE_USR_REMOVEELEMENT:
            handleRemove( ts, p );
            break;

        case asysCmnd.NATIVE_USR_REORDERELEMENT:
            handleReorder( ts, p );
            break;
 
        case asysCmnd.NATIVE_USR_GETELEMENTCONTENTS:
            // May finish the request now or, for a dynamic container with criteria, hand off to a
            // search whose reply arrives later through handleResponse.
            handleGetContent( ts, p, lMngr );
            break;

        case asysCmnd.NATIVE_USR_UPDDYNAMICCONTENT:
            handleUpdDynamicContent( ts, p );
            break;

        case asysCmnd.NATIVE_USR_GETDYNAMICCONTENT:
            handleGetDynamicContent( ts, p );
            break;
        }
    }



    /* ...
    ** Handles an insert into a static container.
    */

    private void handleInsert( asysTransState ts, asysParmHashtable p )
    {
        String        eid, econid, iEid, iEconid;
        nativeCmdUsrElement.cElement      e, econ;
        eclassSnapshot      snapshot;
        boolean       authOk;
        Object        con;
        StringBuffer  err = new StringBuffer();

        /*
        ** Get a connection.
        */

        con = ts.m_db.getCon( m_env.m_dbPool );

        // No free connection in the environment's pool: the needed pool is recorded and state 1
        // set before anything is read or written, so running the handler again from its start
        // repeats no work.
        if( con == null )
        {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
            return;
        }

        /*
        ** Are we inserting a local or remote element?  Note that we
        ** support inserting remote elements into local containers.
        ** Assume local unless otherwise.
        */

        eid = p.getValue( "eid" );
        econid = p.getValue( "econid" );

        // Both raw and converted ids are kept: the converted ones drive record lookups, while the
        // raw eid is still needed to tell whether the element names another gateway and, if so, is
        // stored exactly as given.
        iEid = nativeCmdUsrElement.convertExternalId( eid );
        iEconid = nativeCmdUsrElement.convertExternalId( econid );

        /*
        ** Get the container element record.
        */

        econ = m_env.m_cmdUserElement.getElementRecord( ts, iEconid, err );
        // A null record ends the handler at once; whatever the lookup wrote into ts stands as the
        // outcome.
        if( econ == null ) return;

        /*
        ** Have the authorization to insert this element into the 
        ** container (ie, already agreed to have been gate keepered).
        */

        authOk = m_env.beenAuthorized( ts, iEconid, econ.m_userSClass, "USER_INSERT" );
        // The container itself must be authorized for USER_INSERT; the inserted element is checked
        // separately, and only on the local path.
        if( authOk == false )
            return;

        /*
        ** Get the element class snapshot of the container.
        */

        snapshot = m_env.getEClassSnapshot( ts, econ.m_eClassId, err );
        // The snapshot of the container's element class decides between the external and local
        // paths and holds the class restrictions.
        if( snapshot == null )
            return;

        /*
        ** If external, we insert the element id as is (eid).
        */

        if( snapshot.m_ExternalContainer == 1  && isLocalElement( eid ) == false )
        {
            // Taken only when the container's class allows external content and eid names another
            // gateway: the raw eid is stored without loading its record, checking its
            // authorization or applying class restrictions.
            if( nativeSql.insertStaticContainerContent( (Connection)con, eid, econ.m_elementId, m_isUnicode, m_prefix, err ) == false )
            {
                // On failure the nativeSql message fills %1 and every pool is rolled back; on
                // success only the environment's pool is marked for commit.
                ts.m_resRcode = 3;
                ts.m_resReason = 6732;
                ts.m_resDefMsg = "Database Error inserting static content (%1).";
                ts.m_resIns1 = err.toString();
                ts.setAllPoolRollback();
            }
            else
            {
                ts.setPoolCommit( m_env.m_dbPool );
            }
        }
        else
        {
            /*
            ** Element to insert has to have the right end state.  The
            ** local end state can be anything we would like.
            */

            e = m_env.m_cmdUserElement.getElementRecord( ts, iEid, err );
            // Local path, also used for a remote eid when the container is not external: the
            // element must exist and be authorized for USER_ANY.
            if( e == null ) return;

            authOk = m_env.beenAuthorized( ts, iEid, e.m_userSClass, "USER_ANY" );
            if( authOk == false )
                return;

            /*
            ** Restriction allowed?
            */

            if( snapshot.hasRestriction( e.m_eClassId ) )
            {
                // A restriction on the element's class rejects the insert, with the element's user
                // class as %1 and the container's as %2. Nothing has been written yet, so neither
                // commit nor rollback is marked.
                ts.m_resRcode = 3;
                ts.m_resReason = 6731;
                ts.m_resDefMsg = "Element of class %1 cannot be inserted into an element of class %2.";
                ts.m_resIns1 = e.m_userSClass;
                ts.m_resIns2 = econ.m_userSClass;
                ts.m_state = 8;
                return;
            }

            /*
            ** Insert into static container table.
            */

            if( nativeSql.insertStaticContainerContent( (Connection)con, iEid, econ.m_elementId, m_isUnicode, m_prefix, err ) == false )
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6732;
                ts.m_resDefMsg = "Database Error inserting static content (%1).";
                ts.m_resIns1 = err.toString();
                ts.setAllPoolRollback();
            }
            else
            {
                ts.setPoolCommit( m_env.m_dbPool );
            } 
        }
        // Reached after either write path, successful or not; the early returns above do not set
        // m_state here.
        ts.m_state = 8;
    }



    /* ...
    ** Handles a remove from a static container.
    */

    private void handleRemove( asysTransState ts, asysParmHashtable p )
    {
        String        eid, econid, iEid, iEconid;
        nativeCmdUsrElement.cElement      e, econ;
        eclassSnapshot      snapshot;
        Object        con;
        boolean       authOk;
        StringBuffer  err = new StringBuffer();

        /*
        ** Get a connection.
        */

        con = ts.m_db.getCon( m_env.m_dbPool );

        // Same wait-for-connection exit as handleInsert.
        if( con == null )
        {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
            return;
        }

        /*
        ** Are we removing a local or remote element?  Assume local
        ** unless otherwise.
        */

        eid = p.getValue( "eid" );
        econid = p.getValue( "econid" );

        iEid = nativeCmdUsrElement.convertExternalId( eid );
        iEconid = nativeCmdUsrElement.convertExternalId( econid );

        /*
        ** Get the container element record.
        */

        econ = m_env.m_cmdUserElement.getElementRecord( ts, iEconid, err );
        if( econ == null ) return;

        /*
        ** Have the authorization to insert this element into the 
        ** container (ie, already agreed to have been gate keepered).
        */

        authOk = m_env.beenAuthorized( ts, iEconid, econ.m_userSClass, "USER_INSERT" );
        // Removal asks for the same USER_INSERT right on the container that insertion does.
        if( authOk == false )
            return;

        /*
        ** Get the element class snapshot of the container.
        */

        snapshot = m_env.getEClassSnapshot( ts, econ.m_eClassId, err );
        if( snapshot == null )
            return;

        /*
        ** If external, we remove the element id as is (eid).
        */

        if( snapshot.m_ExternalContainer == 1 && isLocalElement( eid ) == false )
        {
            // External container and non-local eid: the row is matched on the raw eid, mirroring
            // how handleInsert stored it.
            if( nativeSql.removeStaticContainerContent( (Connection)con, eid, econ.m_elementId, m_isUnicode, m_prefix, err ) == false )
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6733;
                ts.m_resDefMsg = "Database Error removing static content (%1).";
                ts.m_resIns1 = err.toString();
                ts.setAllPoolRollback();
            }
            else
            {
                ts.setPoolCommit( m_env.m_dbPool );
            }
        }
        else
        {
            /*
            ** Element to remove has to have the right end state.  The
            ** local end state can be anything we would like.
            */

            e = m_env.m_cmdUserElement.getElementRecord( ts, iEid, err );
            // Local path: the element record must exist and be authorized for USER_ANY; no class
            // restriction applies to removal.
            if( e == null ) return;

            authOk = m_env.beenAuthorized( ts, iEid, e.m_userSClass, "USER_ANY" );
            if( authOk == false )
                return;

            /*
            ** Remove the content from the static container table.
            */

            if( nativeSql.removeStaticContainerContent( (Connection)con, e.m_elementId, econ.m_elementId, m_isUnicode, m_prefix, err ) == false )
            {
                // The local row was matched on the loaded record's m_elementId; a failure reports
                // the nativeSql message as %1 and rolls back every pool.
                ts.m_resRcode = 3;
                ts.m_resReason = 6733;
                ts.m_resDefMsg = "Database Error removing static content (%1).";
                ts.m_resIns1 = err.toString();
                ts.setAllPoolRollback();
            }
            else
            {
                ts.setPoolCommit( m_env.m_dbPool );
            }
        }
        ts.m_state = 8;
    }



    /* ...
    ** Handles a reorder of a static container.
    */

    private void handleReorder( asysTransState ts, asysParmHashtable p )
    {
        String        eid, econid, iEid, iEconid, order;
        nativeCmdUsrElement.cElement      e, econ;
        eclassSnapshot      snapshot;
        boolean       authOk;
        Object        con;
        StringBuffer  err = new StringBuffer();

        /*
        ** Get a connection.
        */

        con = ts.m_db.getCon( m_env.m_dbPool );

        if( con == null )
        {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
            return;
        }

        /*
        ** Are we reordering a local or remote element?  Assume local
        ** unless otherwise.
        */

        eid = p.getValue( "eid" );
        econid = p.getValue( "econid" );
        // "neworder" is read as text and parsed with Integer.parseInt at the write, so it must be
        // a decimal integer such as "3"; other text throws NumberFormatException out of this
        // handler after the authorization checks have run.
        order = p.getValue( "neworder" );

        iEid = nativeCmdUsrElement.convertExternalId( eid );
        iEconid = nativeCmdUsrElement.convertExternalId( econid );

        /*
        ** Get the container element record.
        */

        econ = m_env.m_cmdUserElement.getElementRecord( ts, iEconid, err );
        if( econ == null ) return;

        /*
        ** Have the authorization to insert this element into the 
        ** container (ie, already agreed to have been gate keepered).
        */

        authOk = m_env.beenAuthorized( ts, iEconid, econ.m_userSClass, "USER_INSERT" );
        // Same container-level USER_INSERT check as insert and remove.
        if( authOk == false )
            return;

        /*
        ** Get the element class snapshot of the container.
        */

        snapshot = m_env.getEClassSnapshot( ts, econ.m_eClassId, err );
        if( snapshot == null )
            return;

        /*
        ** If external, we reorder the element id as is (eid).
        */

        if( snapshot.m_ExternalContainer == 1 && isLocalElement( eid ) == false )
        {
            // External container and non-local eid: the raw eid and the parsed order are passed to
            // the reorder call.
            if( nativeSql.reorderStaticContainerContent( (Connection)con, eid, econ.m_elementId, Integer.parseInt( order ), m_isUnicode, m_prefix, err ) == false )
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6734;
                ts.m_resDefMsg = "Database Error reordering static content (%1).";
                ts.m_resIns1 = err.toString();
                ts.setAllPoolRollback();
            }
            else
            {
                ts.setPoolCommit( m_env.m_dbPool );
            }
        }
        else
        {
            /*
            ** Element to reorder has to have the right end state.  The
            ** local end state can be anything we would like.
            */

            e = m_env.m_cmdUserElement.getElementRecord( ts, iEid, err );
            // Local path: the element must exist and be authorized for USER_ANY before its
            // position is changed.
            if( e == null ) return;

            authOk = m_env.beenAuthorized( ts, iEid, e.m_userSClass, "USER_ANY" );
            if( authOk == false )
                return;

            /*
            ** Reorder content in the static container table.
            */

            if( nativeSql.reorderStaticContainerContent( (Connection)con, e.m_elementId, econ.m_elementId, Integer.parseInt(order), m_isUnicode, m_prefix, err ) == false )
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6734;
                ts.m_resDefMsg = "Database Error reordering static content (%1).";
                ts.m_resIns1 = err.toString();
                ts.setAllPoolRollback();
            }
            else
            {
                ts.setPoolCommit( m_env.m_dbPool );
            }
        }
        // Set after either write path, whether it succeeded or failed.
        ts.m_state = 8;
    }



    /* ...
    ** Handles updating dynamic container info.  Note that we assume
    ** they are local.
    */

    private void handleUpdDynamicContent( asysTransState ts, asysParmHashtable p )
    {
        String        eid, iEid, indexId, criteria;
        nativeCmdUsrElement.cElement      e;
        Object        con;
        boolean       authOk;
        StringBuffer  err = new StringBuffer();

        /*
        ** Get a connection.
        */

        con = ts.m_db.getCon( m_env.m_dbPool );

        // Same wait-for-connection exit as the static container handlers.
        if( con == null )
        {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
            return;
        }

        /*
        ** Check for authorization.
        */

        eid = p.getValue( "eid" );
        // Both values go to updDynamicContainer as received; no class snapshot is loaded, so the
        // element's class is not checked for being a dynamic container here.
        indexId = p.getValue( "indexid" );
        criteria = p.getValue( "criteria" );
        iEid = nativeCmdUsrElement.convertExternalId( eid );

        e = m_env.m_cmdUserElement.getElementRecord( ts, iEid, err );
        if( e == null ) return;

        // Writing the criteria needs USER_UPDATE on the element itself, unlike the static
        // handlers, which check USER_INSERT on the container.
        authOk = m_env.beenAuthorized( ts, iEid, e.m_userSClass, "USER_UPDATE" );
        if( authOk == false )
            return;

        /*
        ** Update the table.
        */

        if( nativeSql.updDynamicContainer( (Connection)con, iEid, indexId, criteria, m_isUnicode, m_prefix, err ) == false )
        {
            // Failure rolls back every pool; success marks only the environment's pool for commit;
            // both then end in state 8.
            ts.m_resRcode = 3;
            ts.m_resReason = 6791;
            ts.m_resDefMsg = "Database error inserting dynamic content details (%1).";
            ts.m_resIns1 = err.toString();
            ts.setAllPoolRollback();
        }
        else
        {
            ts.setPoolCommit( m_env.m_dbPool );
        }
        ts.m_state = 8;
    }



    /* ...
    ** Handles getting dynamic container info.  Note that we assume
    ** it is local.
    */

    private void handleGetDynamicContent( asysTransState ts, asysParmHashtable p )
    {
        String        eid, iEid;
        StringBuffer  indexId, criteria;
        nativeCmdUsrElement.cElement      e;
        Object        con;
        boolean       authOk;
        StringBuffer  err = new StringBuffer();

        /*
        ** Get a connection.
        */

        con = ts.m_db.getCon( m_env.m_dbPool );

        if( con == null )
        {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
            return;
        }

        /*
        ** Check for authorization.
        */

        eid = p.getValue( "eid" );
        iEid = nativeCmdUsrElement.convertExternalId( eid );

        e = m_env.m_cmdUserElement.getElementRecord( ts, iEid, err );
        if( e == null ) return;

        // Reading the criteria only needs USER_ANY on the element.
        authOk = m_env.beenAuthorized( ts, iEid, e.m_userSClass, "USER_ANY" );
        if( authOk == false )
            return;

        /*
        ** Get the dynamic container info.
        */

        indexId = new StringBuffer();
        // The two buffers are output parameters filled in by getDynamicContainer.
        criteria = new StringBuffer();
        if( nativeSql.getDynamicContainer( (Connection)con, iEid, indexId, criteria, m_dbType, m_prefix, err ) == false )
        {
            // The failure path ends the transaction here, with the nativeSql message as %1 and the
            // converted element id as %2.
            ts.m_resRcode = 3;
            ts.m_resReason = 6792;
            ts.m_resDefMsg = "Database error getting dynamic content details for element %2 (%1).";
            ts.m_resIns1 = err.toString();
            ts.m_resIns2 = iEid;
            ts.setAllPoolRollback();
            ts.m_state = 8;
            return;
        }

        /*
        ** Finish building result.  Return results.
        */

        p.setValue( "indexid", indexId.toString() );
        p.setValue( "criteria", criteria.toString() );

        ts.m_resParm = p;
        ts.m_state = 8;
    }



    /* ...
    ** Handles a get content of a container request.
    */

    private void handleGetContent( asysTransState ts, asysParmHashtable p, asysListMngr lMngr )
    {
        String            islist, eid, iEid;
        Object            con;
        nativeCmdUsrElement.cElement          e;
        eclassSnapshot          snapshot;
        boolean           authOk;
        StringBuffer      err = new StringBuffer();

        /*
        ** Get a connection.
        */

        con = ts.m_db.getCon( m_env.m_dbPool );

        if( con == null )
        {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
            return;
        }

        /*
        ** Check for authorization.
        */

        eid = p.getValue( "eid" );
        iEid = nativeCmdUsrElement.convertExternalId( eid );
        // Passed on to getContentContinue, where "0" means rows are returned inline and any other
        // value means they are spooled to a list.
        islist = p.getValue( "islist" );

        e = m_env.m_cmdUserElement.getElementRecord( ts, iEid, err );
        if( e == null ) return;

        // Listing needs USER_ANY on the element whose contents are read.
        authOk = m_env.beenAuthorized( ts, iEid, e.m_userSClass, "USER_ANY" );
        if( authOk == false )
            return;

        /*
        ** Get the element class snapshot.
        */

        snapshot = m_env.getEClassSnapshot( ts, e.m_eClassId, err );
        // The snapshot's internal, external and dynamic flags select which sources
        // getContentContinue reads.
        if( snapshot == null )
            return;

        /*
        ** If we have dynamic content, we have to do this thing
        ** async.  The goal here is for us to go get our dynamic
        ** content first and then fall through to existing code.
        */

        if( snapshot.m_DynamicContainer == 1 )
        {
            /*
            ** If need be, we launch searches. We then leave to get the
            ** searches back.  If no need to search dynamic content, we will 
            ** proceed on to getContentContinue.
            */

            StringBuffer indexId = new StringBuffer();
            StringBuffer criteria = new StringBuffer();

            // For a dynamic container the stored index id and criteria are read first; a read
            // failure ends the whole request before any static content is fetched.
            if( nativeSql.getDynamicContainer( (Connection)con, iEid, indexId, criteria, m_dbType, m_prefix, err ) == false )
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6792;
                ts.m_resDefMsg = "Database error getting dynamic content details for element %2 (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_resIns2 = iEid;
                ts.setAllPoolRollback();
                ts.m_state = 8;
                return;
            }

            /*
            ** Any dynamic criteria?  If none, fall through, else
            ** go generate some sql searchs.
            */

            if( indexId.length() > 0 && criteria.length() > 0 )
            {
                // A search starts only when both index id and criteria are non-empty; if either is
                // empty the code falls through with dyn null and dynamic results are skipped. The
                // helper keeps e, snapshot, islist and the id so the listing can resume from
                // handleResponse.
                nativeCmdUsrContainerDyn dyn = new nativeCmdUsrContainerDyn( m_env );

                dyn.setData( e, snapshot, islist, iEid );
                // Registered before the search starts, so the entry exists when a response looks
                // it up; the returned id, e.g. 1 for the first request, is what handleResponse
                // later matches against the response's sub-command.
                dyn.m_transId = addRequest( dyn );
                // If the search cannot be started the registration is dropped so no entry lingers;
                // either way this handler returns without setting m_state itself.
                if( dyn.startSearchRequest( ts, iEid, indexId.toString(), criteria.toString() ) == false )
                    removeRequest( Integer.toString( dyn.m_transId ) );
                return;
            }
        }

        /*
        ** Go on to continue get content again.
        */

        getContentContinue( ts, lMngr, con, null, e, snapshot, islist, iEid );
    }



    /* ...
    ** Handles responses for the dynamic content searchs.
    */

    public void handleResponse( asysTransState ts, asysListMngr lMngr )
    {
        Object                   con;
        nativeCmdUsrContainerDyn dyn;

        /*
        ** Get our wait request.
        */

        dyn = (nativeCmdUsrContainerDyn)getRequest( Integer.toString( ts.m_trans.m_subCmd ) );
        // The helper is found by the decimal text of the response's sub-command, which must equal
        // the id addRequest gave it; e.g. sub-command 1 finds the entry stored under "1".
        if( dyn != null )
        {
            /*
            ** Get a connection.
            */

            con = ts.m_db.getCon( m_env.m_dbPool );

            // The connection is checked before the entry is removed, so when none is free the
            // helper stays registered and the same response can be handled again once the pool has
            // one.
            if( con == null )
            {
                ts.m_state = 1;
                ts.m_db.m_needPool = m_env.m_dbPool;
                return;
            }

            /*
            ** Get rid of the request.
            */

            removeRequest( Integer.toString( ts.m_trans.m_subCmd ) );

            /*
            ** Handle the response.
            */

            if( dyn.responseSearchRequest( ts ) == true )
                getContentContinue( ts, lMngr, con, dyn, dyn.m_e, dyn.m_snapshot, dyn.m_islist, dyn.m_eid );
        }
        else
        {
            /* no pending request for this response */
            ts.m_trans = null;
            // A response with no registered helper, for instance one already removed, clears
            // ts.m_trans and sets state 12.
            ts.m_state = 12;
        }

    }



    /* ...
    ** Does rest of container get content.
    */

    private void getContentContinue( asysTransState ts, asysListMngr lMngr, Object con, nativeCmdUsrContainerDyn dyn, 
        nativeCmdUsrElement.cElement e, eclassSnapshot snapshot, String islist, String iEid )
    {
        nativeSqlResult   sres;
        ResultSet         rs;
        asysParmResult       res;
        asysParmVector       row;
        asysParmHashtable    pRet;
        asysListSpool        spool;
        String            internalId, descr, userSClass, externalId, eClassId;
        int               totalRecs;
        StringBuffer      err = new StringBuffer();


        /*
        ** Setup return/spool results.
        */

        totalRecs = 0;
        // Five column names with empty column classes; when spooling, the same list and classes
        // are copied to the spool.
        res = new asysParmResult();
        res.getColumnList().setValues( "ELEMENTID", "DESCR", "USERSCLASS", "ECLASSID", "SOURCE" );
        res.getColumnClass().setValues( "", "", "", "", "" );

        pRet = new asysParmHashtable();
        // Row size 160 is both reported to the caller as "rowsize" and passed to createList below.
        pRet.setValue( "rowsize", "160" );

        // "0" keeps rows in res and reports an empty listid; any other value creates a USER_ANY
        // list through the list manager and reports its id, after which rows read here go to the
        // spool instead of res.
        if( islist.equals( "0" ) )
        {
            pRet.setValue( "listid", "" );
            spool = null;
        }
        else
        {
            spool = lMngr.createList( 160, "USER_ANY" );
            pRet.setValue( "listid", spool.m_listId );
            spool.setColInfo( res.getColumnList(), res.getColumnClass() );
        }

        // pRet becomes the reply parameters now, so the error paths below still return rowsize and
        // listid; totalrecs is added only on the success path.
        ts.m_resParm = pRet;

        /*
        ** Get contents.
        */

        if( snapshot.m_InternalContainer > 0 )
        {
            // m_InternalContainer is tested as greater than zero, while the external and dynamic
            // flags are compared with 1.
            sres = new nativeSqlResult();
            // On success sres holds an open result set and its statement, which this method closes
            // after reading.
            if( nativeSql.getStaticContainerContent( (Connection)con, e.m_elementId, sres, m_dbType, m_prefix, err ) == false )
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6735;
                ts.m_resDefMsg = "Database Error getting static content (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
                ts.setAllPoolRollback();

                // A list already created is marked finished and closed before returning, so the
                // error does not leave it open in the list manager.
                if( spool != null ) 
                {
                    spool.setLastRow();
                    lMngr.closeList( spool.m_listId );
                }
                return;
            }

            try {
                rs = sres.m_resSet;
                while( rs.next() )
                {
                    // Counts each static row read, internal and external; rows added later by the
                    // dynamic helper are not counted here.
                    totalRecs = totalRecs + 1;

                    row = new asysParmVector();
                    // Columns 1, 3 and 4 are trimmed directly, while the description in column 2
                    // may be null and then becomes "".
                    internalId = rs.getString(1).trim();
                    descr = "";
                    if( rs.getString(2) != null ) descr = rs.getString(2).trim();
                    userSClass = rs.getString(3).trim();
                    eClassId = rs.getString(4).trim();

                    // The stored internal id is turned back into an external id using the row's
                    // class, and that external id leads the row.
                    externalId = m_env.m_cmdUserElement.convertInternalId( internalId, eClassId );
                    row.setValues( externalId, userSClass, internalId, descr, userSClass, eClassId );
                    // Internal rows get "1" through this second call, where external rows below
                    // carry "3" as their last value.
                    row.setValues( "1" );

                    if( spool != null )
                    {
                        // A failed spool write ends the request: the spool's error is reported as
                        // %1, the list is finished and closed, and the result set and statement
                        // are closed before returning.
                        if( spool.addRow( row ) == false )
                        {
                            ts.m_resRcode = 3;
                            ts.m_resReason = 6723;
                            ts.m_resDefMsg = "An error occurred spooling search results to a server file (%1).";
                            ts.m_resIns1 = spool.m_lastError;
                            ts.m_state = 8;
                            spool.setLastRow();
                            lMngr.closeList( spool.m_listId );

                            rs.close();
                            sres.m_statement.close();
                            return;
                        }
                    }
                    else
                    {
                        res.add( row );
                    }
                }

                rs.close();
                sres.m_statement.close();
            }
            catch( SQLException se )
            {
                // A SQLException while reading reports the same reason as the query failure, with
                // %1 taken from err as the query call left it, and also finishes and closes any
                // list.
                ts.m_resRcode = 3;
                ts.m_resReason = 6735;
                ts.m_resDefMsg = "Database Error getting static content (%1).";
                ts.m_resIns1 = err.toString();
                ts.setAllPoolRollback();
                ts.m_state = 8;

                if( spool != null ) 
                {
                    spool.setLastRow();
                    lMngr.closeList( spool.m_listId );
                }
                return;
            }
        }

        // External content is read after internal content, so when both flags are set the internal
        // rows come first.
        if( snapshot.m_ExternalContainer == 1 )
        {
            sres = new nativeSqlResult();
            if( nativeSql.getStaticContainerContentExternal( (Connection)con, e.m_elementId, sres, m_dbType, m_prefix, err ) == false )
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6735;
                ts.m_resDefMsg = "Database Error getting static content (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
                ts.setAllPoolRollback();

                if( spool != null ) 
                {
                    spool.setLastRow();
                    lMngr.closeList( spool.m_listId );
                }
                return;
            }

            try {
                rs = sres.m_resSet;
                while( rs.next() )
                {
                    totalRecs = totalRecs + 1;

                    row = new asysParmVector();
                    internalId = rs.getString(1).trim();
                    // External rows only have the stored id, which fills the first and third
                    // values; the text values stay empty and the last value is "3".
                    row.setValues( internalId, "", internalId, "", "", "", "3" );

                    if( spool != null )
                    {
                        if( spool.addRow( row ) == false )
                        {
                            ts.m_resRcode = 3;
                            ts.m_resReason = 6723;
                            ts.m_resDefMsg = "An error occurred spooling search results to a server file (%1).";
                            ts.m_resIns1 = spool.m_lastError;
                            ts.m_state = 8;
                            spool.setLastRow();
                            lMngr.closeList( spool.m_listId );

                            rs.close();
                            sres.m_statement.close();
                            return;
                        }
                    }
                    else
                    {
                        res.add( row );
                    }
                }

                rs.close();
                sres.m_statement.close();
            }
            catch( SQLException se )
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6735;
                ts.m_resDefMsg = "Database Error getting static content (%1).";
                ts.m_resIns1 = err.toString();
                ts.setAllPoolRollback();
                ts.m_state = 8;

                if( spool != null ) 
                {
                    spool.setLastRow();
                    lMngr.closeList( spool.m_listId );
                }
                return;
            }
        }

        /*
        ** Add in any dynamic content results.
        */

        if( snapshot.m_DynamicContainer == 1 )
        {
            // Dynamic rows are copied only when a search actually ran; a dynamic container listed
            // without criteria arrives with dyn null. If copyResults fails the method returns at
            // once, leaving ts as copyResults set it.
            if( dyn != null )
            {
                if( dyn.copyResults( ts, lMngr, spool, res ) == false )
                {
                    return;
                }
            }
        }

        /*
        ** Return result.  If we are spooling a list, the rows went to
        ** the spool; otherwise the results are filtered and returned.
        */

        pRet.setValue( "totalrecs", Integer.toString( totalRecs ) );

        // Spooled: the list is marked finished and the reply completed here with state 8. Inline:
        // res goes through the environment's USER_ANY filter, which receives ts and the
        // connection; this method sets no state on that path.
        if( spool != null )
        {
            ts.m_resData = res;
            ts.m_state = 8;
            spool.setLastRow();
        }
        else
        {
            m_env.filterResults( (Connection)con, ts, res, "USER_ANY" );
        }
    }



    /* ...
    ** Handles any container commands that are compounded in with a 
    ** bi diection command.
    */

    public void handleCompoundTrans( asysTransState ts, nativeTrans nt )
    {
        asysParmBundle b;
        asysParmHashtable e;
        String          ref, eid, conId, cnt;
        int             nref, ncnt;
        boolean         haveRef;
        Statement       batch;
        Object          con;
        StringBuffer    err;
        boolean         ok;
        Vector          eids, ecnts;

        // QUIT is set first so every early return below, including the wait for a connection and
        // the batch errors, leaves that action; only the three success exits set NEXTSTAGE.
        nt.m_action = nativeTrans.QUIT;

        /*
        ** Handle creating a compound container object?
        */

        if( nt.m_op == nativeTrans.OPBATCH )
        {
            haveRef = false;
            // For a batch, m_orgData holds one parameter table per new element, in bundle order.
            b = (asysParmBundle)nt.m_orgData;
            // A first pass only looks for any non-empty "container" value, so a batch without
            // container links moves on without taking a connection.
            for( int i = 0; i < b.count(); i++ )
            {
                e = (asysParmHashtable)b.get( i );
                ref = e.getValue( "container" );
                if( ref != null && ref.length() > 0 )
                {
                    haveRef = true;
                    break;
                }
            }

            /*
            ** If no elments have containers in them, then we do nothing.
            */

            if( haveRef == false )
            {
                nt.m_action = nativeTrans.NEXTSTAGE;
                return;
            }

            /*
            ** Populate the static container tables.
            */

            con = ts.m_db.getCon( m_env.m_dbPool );
            if( con == null )
            {
                ts.m_state = 1;
                ts.m_db.m_needPool = m_env.m_dbPool;
                return;
            }

            err = new StringBuffer();
            // All inserts are queued on one batch statement that is executed once after the loop.
            batch = nativeSql.getBatchStatement( (Connection)con, err );

            if( batch == null )
            {
                // If no batch statement can be made the request ends with state 8 before any
                // insert has been queued.
                ts.m_resRcode = 3;
                ts.m_resReason = 6782;
                ts.m_resDefMsg = "General error inserting or accessing the static container tables (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
                return;
            }

            /*
            ** Populate our batch command.
            */

            ok = true;
            // eids and ecnts run parallel to the bundle: index i holds item i's elementId and, as
            // decimal text, how many members have been linked to it so far.
            eids = new Vector();
            ecnts = new Vector();

            for( int i = 0; i < b.count(); i++ )
            {
                e = (asysParmHashtable)b.get( i );

                eid = e.getValue( "elementId" );
                eids.addElement( eid );
                // Each item's own id and zero count are added before its reference is resolved, so
                // an item can only point to itself or to an earlier item.
                ecnts.addElement( "0" );

                ref = e.getValue( "container" );
                if( ref != null && ref.length() > 0 )
                {
                    /*
                    ** Notice that we are using counted references to our elements
                    ** and containers.
                    */

                    nref = Integer.parseInt( ref );
                    // The "container" value is a backward offset, not an id: for item 4 with
                    // container "3", nref = 4 - 3 = 1, so the container is item 1. Offsets outside
                    // 0..i make elementAt throw.
                    nref = i - nref;
                    conId = (String)eids.elementAt( nref );
                    cnt = (String)ecnts.elementAt( nref );
                    ncnt = Integer.parseInt( cnt );
                    // The container's count is raised before the row is built, so its first member
                    // gets position 1 and the next 2; e.g. items 2 and 3 both pointing back to
                    // item 0 get positions 1 and 2.
                    ncnt = ncnt + 1;

                    /*
                    ** We makeup the insert and add it to the list.
                    */

                    ecnts.removeElementAt( nref );
                    // Together with the removal above, replaces the old count text with the new
                    // one at the same index, keeping positions aligned with eids.
                    ecnts.insertElementAt( Integer.toString( ncnt ), nref );
                    // Values are container id, member id and position; both ids pass through
                    // escapeSql because they are spliced into the statement text.
                    String sql = "insert into " + m_prefix + "asysStaticContainer values('" + escapeSql( conId ) + "','" + escapeSql( eid ) + "'," + Integer.toString(ncnt) + ")"; 
                    if( nativeSql.addBatchStatement( batch, sql, err ) == false )
                    {
                        // On a failed add the batch is closed, any close error is ignored, and the
                        // loop stops with the error already in ts.
                        try { batch.close(); } catch( SQLException e1 ) {}
                        ok = false;
                        ts.m_resRcode = 3;
                        ts.m_resReason = 6782;
                        ts.m_resDefMsg = "General error inserting or accessing the static container tables (%1).";
                        ts.m_resIns1 = err.toString();
                        ts.m_state = 8;
                        break;
                    }
                }
            }

            /*
            ** Execute batch and commit.
            */

            if( ok == false ) 
            {
                return;
            }

            // Runs all queued inserts at once; on failure the error is reported and the method
            // returns with QUIT still set.
            ok = nativeSql.executeBatchSql( batch, err );

            if( ok == false )
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6782;
                ts.m_resDefMsg = "General error inserting or accessing the static container tables (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
                return;
            }

            // Only a successful batch marks the environment's pool for commit before moving to the
            // next stage.
            ts.setPoolCommit( m_env.m_dbPool );

            /*
            ** Post command and return.
            */

            nt.m_action = nativeTrans.NEXTSTAGE;
            return;
        }

        /*
        ** Not creating an object, nothing to do.
        */

        nt.m_action = nativeTrans.NEXTSTAGE;
        return;
    }



    /* ...
    ** Doubles single quotes so a value can sit inside an SQL string literal.
    */

    private static String escapeSql( String value )
    {
        // null stays null; otherwise each single quote is doubled, e.g. it's becomes it''s.
        if( value == null )
            return null;
        return value.replace( "'", "''" );
    }



    /* ...
    ** Add a record to our dynamic criteria table.
    */

    public boolean addDynamicCriteria( asysTransState ts, String elementId, String indexId, String criteria )
    {
        Object con;
        StringBuffer  err;

        /*
        ** Get the database.
        */

        con = ts.m_db.getCon( m_env.m_dbPool );
        err = new StringBuffer();

        /*
        ** Add into table.
        */

        if( nativeSql.addDynamicContainer( (Connection)con, elementId, indexId, criteria, m_isUnicode, m_prefix, err ) == false )
        {
            // Failure reports the nativeSql message, rolls back every pool, sets state 8 and
            // returns false; success marks only the environment's pool for commit and returns
            // true, leaving m_state to the caller.
            ts.m_resRcode = 3;
            ts.m_resReason = 6791;
            ts.m_resDefMsg = "Database Error inserting dynamic content details (%1).";
            ts.m_resIns1 = err.toString();
            ts.setAllPoolRollback();
            ts.m_state = 8;
            return false;
        }

        /*
        ** Commit and return.
        */

        ts.setPoolCommit( m_env.m_dbPool );
        return true;
    }



    /* ...
    ** Our request storage methods.
    */

    private synchronized int addRequest( Object req )
    {
        // Returns the current counter and then advances it, so the first call yields 1 and the
        // next 2; the map key is that number as text, which is what getRequest and removeRequest
        // look up.
        int ret = m_transId;

        String transId = Integer.toString( m_transId );
        m_reqs.put( transId, req );

        m_transId++;
        return ret;
    }

    /**
     * Removing an id that is not present leaves the table unchanged.
     */
    private synchronized void removeRequest( String transId )
    {
        m_reqs.remove( transId );
    }

    /**
     * Yields null when nothing is registered under the id, which handleResponse treats as an
     * unknown response.
     */
    private synchronized Object getRequest( String transId )
    {
        return m_reqs.get( transId );
    }



    /* ...
    ** Returns true if the element is local.
    */

    private boolean isLocalElement( String eid )
    {
        String    gateway;
        int       pos;

        // An id of the form gateway::rest is remote unless the part before the first "::" equals
        // the environment's m_ourId; e.g. "X::42" counts as local only when m_ourId is "X".
        pos = eid.indexOf( "::" );
        if( pos > 0 )
        {
            gateway = eid.substring( 0, pos );
            if( gateway.equals( m_env.m_ourId ) == true )
                return true;
            else
                return false;
        }
        else
        {
            // Ids without "::", or with "::" at position 0 so the gateway part would be empty,
            // count as local.
            return true;
        }
    }

}
