/*
 * Adds file system handling to the search extension base. The constructor passes its settings to
 * the base init. dispatchCommand sends sub-command 1917 to a routine that registers four index
 * fields, and sends any other sub-command to the base processCommand. Registration stops at the
 * first nonzero return code, then commits or rolls back the pool and records the failure on the
 * transaction state. The two prepare methods each build a fixed, ordered list of name/value
 * settings and call the base processResults. They then store the list as the state's result data.
 */
package com.melrelix.agents.data.filesystem;

import com.melrelix.agents.data.asysAgentDbEngine;
import com.melrelix.agents.data.searchext.SearchExtHost;
import com.melrelix.agents.data.searchext.SearchExtBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;

/**
 * Search Handler.
 */

public class FileSystemSearchHandler extends SearchExtBase
{
    ////
    //
    // public methods
    //
    ////

    // constructor
    public FileSystemSearchHandler( SearchExtHost                      parent,
                        java.lang.String                   agentName,
                        java.lang.String                   cltypeName,
                        boolean                            ltmSynch,
                        int                                priority,
                        asysAgentDbEngine                  engine )
    {
      super();
      // init receives every constructor argument unchanged, including the engine and the ltmSynch
      // flag.
      super.init( parent, agentName, cltypeName, ltmSynch, priority, engine );
    }

    // dispatch a command, sub-command 1917 applies the index fields,
    // all other commands are passed to the base class
    public void dispatchCommand( asysTransState state,
                                 asysParmHashtable cmd,
                                 java.lang.Object db,
                                 java.lang.Object ddrObj)
    {
       try  {
              switch( cmd.m_subCmd )
              {
                 case 1917:
                             // apply the index fields
                             applyIndexFields( state, cmd, db, ddrObj);
                             break;

                 // Any other sub-command goes to the base processCommand with only state and cmd,
                 // so db and ddrObj are dropped on this path.
                 default:
                            // dispatch the command to super class
                            super.processCommand( state, cmd );
                            break;
              }
       }  // try
       catch ( java.lang.IllegalArgumentException //$JL-XCEPT$
              | java.lang.NullPointerException
              | java.lang.IndexOutOfBoundsException ex )
       {
           throw( ex );
       }
    }

    // applyIndexFields, apply the index keys and values
    private void applyIndexFields( asysTransState state,
                 asysParmHashtable cmd,
                                 java.lang.Object db,
                                 java.lang.Object ddrObj)
    {
         try {
            // One buffer is shared by all four addIndexField calls, so whichever call fails leaves
            // its message here for m_resDefMsg.
            java.lang.StringBuffer errmsg = new java.lang.StringBuffer();
            // All four fields are added under the same index id, read from the command's "indexid"
            // entry.
            java.lang.String indexid = cmd.getValue( "indexid" );
            // "Name" is added with 255 and 0 in the two integer arguments after "filesystem",
            // while the other three fields use 16 and 1.
            int rc = FieldIndexHelper.addIndexField( db, ddrObj, indexid, "Name", "Name", 0, "filesystem",
                                                           255, 0, "", "",
                                                           errmsg );
            // index by name
            if (rc == 0) rc = FieldIndexHelper.addIndexField( db, ddrObj, indexid, "LastModified", "Last Modified Date", 0, "filesystem",
                                                                   16, 1, "", "",
                                                                   errmsg );
            // Each later call runs only while rc is still 0. If the LastModified call returns
            // nonzero, FileSize and ElementType are never added, and rc keeps that code.
            if (rc == 0) rc = FieldIndexHelper.addIndexField( db, ddrObj, indexid, "FileSize", "File Size", 0, "filesystem",
                                                                   16, 1, "", "",
                                                                   errmsg );
            if (rc == 0) rc = FieldIndexHelper.addIndexField( db, ddrObj, indexid, "ElementType", "Element Type", 0, "filesystem",
                                                                   16, 1, "", "",
                                                                   errmsg );
            //
            if (rc == 0) {
               // The pool is committed only when all four calls returned 0.
               state.setPoolCommit(pool);
            }  else {
               // On any failure the pool is rolled back, the result code is set to 3 and the
               // accumulated error text becomes the default message.
               state.setPoolRollback(pool);
               state.m_resRcode = 3;
               state.m_resDefMsg = errmsg.toString();
            }
         } catch( java.lang.NullPointerException //$JL-XCEPT$
                  | java.lang.IndexOutOfBoundsException ex )
         {
            throw( ex );
         }
    }

    // prepare search results
    protected void prepareSearch( asysTransState state,
                           asysParmHashtable cmd )
    {
      try  {
          java.lang.StringBuffer output = new java.lang.StringBuffer();
          asysParmResult  searchResult = new asysParmResult();
          asysParmVector  vec = new asysParmVector();
          // level is a local int passed by value and never reassigned, so the level == 0 check
          // below always holds.
          int level  = 0;

          // APITIMEOUT
          vec.setValues( "APITIMEOUT", "60");
          // vec is replaced with a new object before each later setValues, so vectors already
          // added to searchResult are not changed.
          searchResult.add(vec);
          // AUTHORITY
          vec = new asysParmVector();
          vec.setValues( "AUTHORITY", "1");
          searchResult.add(vec);
          // CASESENSITIVE
          vec = new asysParmVector();
          vec.setValues( "CASESENSITIVE", "1");
          searchResult.add(vec);
          // MAXRECORDS
          vec = new asysParmVector();
          vec.setValues( "MAXRECORD", "0");
          searchResult.add(vec);
          // OVERWRITE
          vec = new asysParmVector();
          vec.setValues( "OVERWRITE", "1");
          searchResult.add(vec);
          // SEARCHDEPTH
          vec = new asysParmVector();
          vec.setValues( "SEARCHDEPTH", "1");
          searchResult.add(vec);
          vec = new asysParmVector();
          // invoke the search results handler
          super.processResults( level, null, state, output, "");
          // set the resdata to be the searchResult when the level is 0
          if (level == 0) {
             // This assignment runs after processResults returns. m_resData therefore ends as the
             // six settings in order: APITIMEOUT 60, AUTHORITY 1, CASESENSITIVE 1, MAXRECORD 0,
             // OVERWRITE 1, SEARCHDEPTH 1.
             state.m_resData = searchResult;
          }
      }  // try
      catch( java.lang.IndexOutOfBoundsException //$JL-XCEPT$
             | java.lang.NullPointerException ex )
      {
          throw( ex );
      }
   }

    // prepare filesearch results
    protected void prepareFileSearch( asysTransState state,
                           asysParmHashtable cmd )
    {
      try  {
          java.lang.StringBuffer output = new java.lang.StringBuffer();
          asysParmResult  searchResult = new asysParmResult();
          asysParmVector  vec = new asysParmVector();
          // As in prepareSearch, level stays 0, so the result list is always stored at the end.
          int level  = 0;

          // APITIMEOUT
          vec.setValues( "APITIMEOUT", "60");
          searchResult.add(vec);
          // AUTHORITY
          vec = new asysParmVector();
          vec.setValues( "AUTHORITY", "1");
          searchResult.add(vec);
          // CASESENSITIVE
          vec = new asysParmVector();
          vec.setValues( "CASESENSITIVE", "1");
          searchResult.add(vec);
          // ECLASSCOLL
          vec = new asysParmVector();
          // Three entries exist only in this variant: ECLASSCOLL, ECLASSFILE and FSMODULE.
          vec.setValues( "ECLASSCOLL", "Folder");
          searchResult.add(vec);
          // ECLASSFILE
          vec = new asysParmVector();
          vec.setValues( "ECLASSFILE", "File");
          searchResult.add(vec);
          // FSMODULE
          vec = new asysParmVector();
          // FSMODULE is given a fully qualified class name as a plain string value.
          vec.setValues( "FSMODULE", "com.melrelix.agents.data.filesystem.fsSearch");
          searchResult.add(vec);
          // OVERWRITE
          vec = new asysParmVector();
          vec.setValues( "OVERWRITE", "1");
          // Here OVERWRITE is added before MAXRECORD, the reverse of the order in prepareSearch.
          searchResult.add(vec);
          // MAXRECORDS
          vec = new asysParmVector();
          vec.setValues( "MAXRECORD", "0");
          searchResult.add(vec);
          // SEARCHDEPTH
          vec = new asysParmVector();
          vec.setValues( "SEARCHDEPTH", "1");
          searchResult.add(vec);
          // invoke the search results handler
          super.processResults( level, null, state, output, "");
          // set the resdata to be the searchResult when the level is 0
          if (level == 0) {
             // m_resData ends as nine settings in the order added, starting with APITIMEOUT 60 and
             // ending with SEARCHDEPTH 1.
             state.m_resData = searchResult;
          }
      }  // try
      catch( java.lang.IndexOutOfBoundsException //$JL-XCEPT$
             | java.lang.NullPointerException ex )
      {
          throw( ex );
      }
   }
}
