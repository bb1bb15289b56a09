/*
 * Serves a native agent's user content requests against its content databases and archive agents.
 * handleContentTrans answers one-shot requests, while handleCompoundTrans advances multi-stage
 * create, batch, retrieve, delete, empty, replace, copy and migrate operations. It picks each step
 * from nt.m_op and nt.m_subState (or nt.m_delLocs) and leaves the next step in nt.m_action. Start
 * stages choose archive, server, volume and filters and reserve volume space under a token from
 * the shared volumeToken counter; completion stages write asysContentElement rows, commit or
 * cancel that space and send DATA_DELETEFILE notices. A method that finds a pool exhausted sets
 * ts.m_state 1 and ts.m_db.m_needPool and returns, so stages must tolerate being entered again.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.asysLogIF;
import com.melrelix.agents.data.asysAgentData;
import com.melrelix.agents.data.asysadmin.asysArchive;
import com.melrelix.agents.data.asysadmin.asysContentParser;
import com.melrelix.agents.data.asysadmin.asysEClass;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.agents.data.asysadmin.cclassSnapshot;
import com.melrelix.agents.data.asysadmin.domainSnapshot;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.base.asysTransact;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

/**********************************************************************
 *
 *  Content Messages
 *  class nativeCmdUsrContent
 *
 *********************************************************************/

public class nativeCmdUsrContent {

    /**
     * Process-wide counter shared by every instance. incrementAndGet hands each volume reservation
     * a distinct token (1, 2, 3, ...). findArchiveVolume passes that token to reserveSpace, and
     * the transaction keeps it through setVolumeToken so that a later commitSpaceChange or
     * cancelSpaceChange names the same reservation.
     */
    private static AtomicLong volumeToken;
    /**
     * Agent environment that supplies the pool handles, the archive, volume, cache, filter and
     * class registries, the kernel shell used to send notices, and the helper command objects this
     * class calls back into.
     */
    private nativeMain m_env;
    /**
     * Set by setUnicode and passed through to nativeSql and to the volume and cache helpers; false
     * until setUnicode runs.
     */
    private boolean m_isUnicode;
    /**
     * Database type code from setUnicode. Besides going to nativeSql, migSingleComplete uses it to
     * choose the timestamp expression written into asysCacheObject inserts.
     */
    private int m_dbType;
    /**
     * Table-name prefix handed to nativeSql and placed in front of asysCacheObject in
     * migSingleComplete's SQL; empty until setUnicode replaces it.
     */
    private String m_prefix;
    /**
     * Log sink from setLog; it stays null until then. Retrieval, copy, migration, delete and
     * stored-procedure paths call it directly, so setLog has to run before those transactions
     * arrive.
     */
    private asysLogIF m_log;
    /**
     * Formats the current time as 'yyyy-MM-dd HH:mm:ss' for the SQL date literals built in
     * migSingleComplete; startSingleReplace formats with m_env.m_idFormatter instead.
     */
    private SimpleDateFormat m_idFormatter;

    static {
        // The counter starts at 0, so the first token issued is 1.
        volumeToken = new AtomicLong(0);
    }

    /**
     * Leaves m_isUnicode false, m_dbType 0 and m_log null; setUnicode and setLog are expected
     * before transactions are handled.
     */
    public nativeCmdUsrContent (nativeMain env) {
        m_prefix = "";
        m_idFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        m_env = env;
    }

    public void setUnicode(boolean isUnicode, int dbType, String prefix) {
        m_isUnicode = isUnicode;
        m_dbType = dbType;
        m_prefix = prefix;
    }

    public void setLog(asysLogIF log) {
        m_log = log;
    }

    /**
     * Routes a one-shot request by p.m_subCmd. A value that matches none of the cases leaves ts
     * untouched, so no result or state is set for it.
     */
    public void handleContentTrans(asysTransState ts, asysParmHashtable p) {
        switch(p.m_subCmd) {
        case asysCmnd.NATIVE_USR_GETCONTENTKEY:
            // get content key
            handleGetContentKey(ts, p);
            break;
        case asysCmnd.NATIVE_USR_GETCONTENTARCHIVES:
            // get content archives
            handleGetContentArchives(ts, p);
            break;
        case asysCmnd.NATIVE_USR_UPDCONTENTUSERDATA:
            // update content user data
            handleUpdContentUserData(ts, p);
            break;
        case asysCmnd.NATIVE_USR_GETCONTENTUSERDATA:
            // get content user data
            handleGetContentUserData(ts, p);
            break;
        // Matched by its literal value rather than by an asysCmnd constant.
        case 1704:
            // update content retention
            handleUpdContentRetention(ts, p);
            break;
        case asysCmnd.NATIVE_USR_EXECSTORPROC:
            // Stored Procedure
            handleStoredProc(ts, p);
            break;
        case asysCmnd.NATIVE_USR_UPDCONTENTFILEKEY:
            // update content key
            handleUpdContentKey(ts, p);
            break;
        }
    }

    /**
     * Changes the retention period of listed file locations. LOCATIONS and NEWLOCS are parallel
     * lists joined with '##'. The i-th NEWLOCS entry 'NOT' skips that location, 'DONE' stands for
     * an empty new location, and anything else is passed as the new location. Each update that
     * succeeds asks for a commit of m_dbPool; one that fails records error 6867 and asks every
     * pool to roll back. The loop goes on either way, and state 8 is set at the end whatever
     * happened.
     */
    private void handleUpdContentRetention( asysTransState ts, asysParmHashtable p ) {

        Object con = ts.m_db.getCon(m_env.m_dbPool);
        
        if (con == null)
            // wait for free db connections
        { ts.m_state = 1;
          ts.m_db.m_needPool = m_env.m_dbPool;
          return;
        }
        
        StringBuffer err = new StringBuffer();
        
        // A missing or empty RETENTION skips all updates but still ends with state 8 and no error
        // fields set.
        String tmp = p.getValue( "RETENTION" );
        
        // Change retention for selected content
        
        if (tmp != null && tmp.length() > 0) {
            // Integer.parseInt throws NumberFormatException on a non-numeric value, which leaves
            // this method before any state is set.
            int retention = Integer.parseInt(tmp);
            String fLocs = p.getValue( "LOCATIONS" );
            String newLocs = p.getValue( "NEWLOCS" );

            if (fLocs != null) {
            	// NEWLOCS has to be present and must hold at least as many '##' entries as
            	// LOCATIONS, because newlocs[i] is read for every i.
            	String[] locs = fLocs.split("##");
            	String[] newlocs = newLocs.split("##");
	        	for (int i=0; i < locs.length; i++) {
	        		if (!newlocs[i].equals("NOT")) {
		        		String loc = locs[i];
		        		// A location with a comma is cut at the first comma and given a trailing
		        		// '%', so 'V1/abc,2' is passed as 'V1/abc%'; a location without a comma is
		        		// passed unchanged.
		        		int pos = locs[i].indexOf(',');
                        if (pos >= 0) {
                        	loc = locs[i].substring(0, pos);
                        	loc += "%";
                        }
                        String newlocation = newlocs[i];
                        if (newlocation.equals("DONE")) {
            			    newlocation = "";
                        }
                        
		 	        	if( !nativeSql.updateContentRetention( (Connection)con, loc, newlocation, retention, m_isUnicode, m_prefix, err ) ) {
		 	        		//WFRE 6867=Error updating retention period (%1).
		   	        		ts.m_resRcode = 3;
		   	        		ts.m_resReason = 6867;
		   	        		ts.m_resDefMsg = "Error updating retention period (%1).";
		   	        		ts.m_resIns1 = err.toString();
                            ts.setAllPoolRollback();
		 	        	}
		 	        	else {
		                	ts.setPoolCommit(m_env.m_dbPool);
		 	        	}
	        		}
	        	}
	    	}
        }
		ts.m_state= 8;
    }


    /**
     * Dispatches one compound stage. Most operations use m_subState 0 for the start step and 1 (or
     * any nonzero value) for completion. Delete, empty and scheduled delete test m_delLocs
     * instead, which their start step fills. OPCOPY with subState 2 goes to migSingleComplete, the
     * same completion OPMIG uses for any nonzero subState. OPRETRIEVEARC has only a start step. An
     * m_op that matches no branch does nothing.
     */
    public void handleCompoundTrans( asysTransState ts, nativeTrans nt ) {

        if (nt.m_op == nativeTrans.OPCREATE) {
            if (nt.m_subState == 0) {
                startSingleCreate(ts,nt);
            }
            else if (nt.m_subState == 1) {
                uploadSingleComplete(ts,nt);
            }
        }        
        else if (nt.m_op == nativeTrans.OPRETRIEVE) {
            if (nt.m_subState == 0) {
                startSingleRetreive(ts,nt);
            }
            else if (nt.m_subState == 1) {
                retrieveSingleComplete(ts,nt);
            }
        }        
        else if (nt.m_op == nativeTrans.OPRETRIEVES) {
            if (nt.m_subState == 0) {
                startBatchRetreive(ts,nt);
            }
            else if (nt.m_subState == 1) {
                retrieveBatchComplete(ts,nt);
            }
        }        
        else if (nt.m_op == nativeTrans.OPDELETE) {
            if (nt.m_delLocs == null) {
                startSingleDelete(ts,nt);
            }
            else {
                deleteSingleComplete(ts,nt);
            }
        }        
        else if (nt.m_op == nativeTrans.OPREPLACE) {
            if (nt.m_subState == 0) {
                startSingleReplace(ts,nt);
            }
            else {
                uploadReplaceComplete(ts, nt);
            }
        }        
        else if (nt.m_op == nativeTrans.OPCOPY) {
            if (nt.m_subState == 0) {
                startSingleCopy(ts,nt);
            }
            else if (nt.m_subState == 2) {
                migSingleComplete( ts, nt );
            }
            else {
                copySingleComplete(ts,nt);
            }
        }        
        else if (nt.m_op == nativeTrans.OPMIG) {
            if (nt.m_subState == 0) {
                startSingleMig(ts,nt);
            }
            else {
                migSingleComplete( ts, nt );
            }
        }        
        else if ((nt.m_op == nativeTrans.OPEMPTY) || 
                 (nt.m_op == nativeTrans.OPDELETESCHED)) {
            if (nt.m_delLocs == null) {
                startEmptyElements(ts,nt);
            }
            else {
                deleteSingleComplete(ts,nt);
            }
        }
        else if( nt.m_op == nativeTrans.OPBATCH ) {
        	if(nt.m_subState == 0) {
        		startBatchCreate(ts, nt);
        	}
        	else {
        		batchCreateComplete(ts, nt);
        	}
        }
        else if( nt.m_op == nativeTrans.OPRETRIEVEARC ) {
        	startArchiveRetreive(ts, nt);
        }
    }

	/**
	 * Reads the element class named by qeId and reports true only when its CheckSum attribute is
	 * 'true' or 'yes' in any letter case. An unknown class, a lookup error (kept in a local
	 * buffer) or a missing attribute all give false.
	 */
	private boolean getChecksumEnabled(asysTransState ts, String qeId) {
		StringBuffer err = new StringBuffer();
		asysEClass.EClassClass qc = m_env.m_cmdUserElement.getEClass(ts, qeId, err);
		if(qc != null) {
			String ce = (String)qc.m_attrs.get("CheckSum");
			if(ce != null && (ce.equalsIgnoreCase("true") || ce.equalsIgnoreCase("yes"))) {
				return true;
			}
		}
		return false;
	}
    
    /**
     * First stage of a single create. m_action is set to QUIT up front so that any early return
     * ends the transaction. With a FILE value the method picks the target archive (from content
     * class CCLA, else ARCH), reserves space through addSingleItem and asks for FILEPUT. Without
     * FILE it goes to NEXTSTAGE with nothing reserved.
     */
    private void startSingleCreate(asysTransState ts, nativeTrans nt) {
    	nt.m_action=nativeTrans.QUIT;
        
        String file = nt.m_orgParms.getValue( "FILE" );
        // FILTER, FILTERPARMS and ECLA are stored before the FILE check, so addSingleItem and the
        // filter helpers see them through nt.
        nt.m_userFilters = nt.m_orgParms.getValue( "FILTER" );
        nt.m_userFilterParms = nt.m_orgParms.getValue( "FILTERPARMS" );
        nt.m_fullId = nt.m_orgParms.getValue( "ECLA" );
        
        // Extract source file from the list and start putting the file
        
        if (file != null && file.length() > 0) {
            // Extract filesize from the list

            long filesize = 100000;
            // Size used to reserve volume space; when FSIZE is missing or empty the reservation is
            // made for 100000.
            String fsize = nt.m_orgParms.getValue( "FSIZE" );
            if (fsize != null && !fsize.equals("") )
                filesize = Long.parseLong(fsize);
                
        	Object con = ts.m_db.getCon(m_env.m_dbPool_Content);
        	StringBuffer err = new StringBuffer();
        	String archive = "";

        	String cclass = nt.m_orgParms.getValue("CCLA");
        	// A content class takes priority over ARCH: batchCreateItem chooses the archive, with
        	// true passed where startBatchCreate passes false. A null archive ends this stage with
        	// m_action still QUIT.
        	if(cclass != null && cclass.length() > 0) {
        		nt.m_targetCClass = cclass;
        		archive = m_env.m_cmdUserCClass.batchCreateItem(ts, nt, con, cclass, filesize, true, err);
        		if(archive == null) {
        			return;
        		}
        	}
        	else {
        		archive = nt.m_orgParms.getValue( "ARCH" );
                // Without CCLA the ARCH parameter is required; when both are empty the result is
                // error 6708, naming the two missing identifiers.
                if (archive == null || archive.length() == 0) {
                    // WFRE 6708=Error uploading a file(s) from a client to an archive agent (%1).
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6708;
                    ts.m_resDefMsg = "Error uploading a file(s) from a client to an archive agent (%1).";
                    ts.m_resIns1 = "Both archiveId and contentClassId are empty";
                    ts.m_state = 8;
                    return;
                }
                
        	}
        	
        	// A false return means addSingleItem, or a lookup it called, has already put a wait or
        	// an error into ts.
        	if(!addSingleItem(ts, nt, archive, file, filesize, err)) {
        		// archive, server, volume or filter selection failed
        		return;
        	}
        	
        	// Checksum setting comes from the element class
        	nt.m_checksumEnabled = getChecksumEnabled(ts, nt.m_orgParms.getValue( "ECLA" ));
        	// FILEPUT with subState 1 makes the next handleCompoundTrans call for OPCREATE run
        	// uploadSingleComplete.
        	nt.m_action = nativeTrans.FILEPUT;
        	nt.m_subState=1; // signal upload subagent complete
        }
        else {
            // No file to upload ... continue with document processing
        	nt.m_action = nativeTrans.NEXTSTAGE;
        }
    }

    // returns true after setting m_targetAgent, m_targetMach, m_targetPort, m_targetVol on nt,
    // false when an archive, volume, server or filter could not be used
    public boolean addSingleItem(asysTransState ts, nativeTrans nt, String archive, String file, long filesize, StringBuffer err) {
    	// The archive is resolved first; when getArchive returns null it has already set a wait
    	// (state 1) or error 6703.
    	asysArchive.ArchiveClass a = getArchive(ts, archive, err);
		if(a == null) {
			return false;
		}
    	// Each call draws a fresh token. A transaction that calls this more than once, as replace
    	// and migrate do, keeps in nt only the token of its latest reservation.
    	long token = volumeToken.incrementAndGet();
		// findArchiveVolume reserves filesize on a volume of this archive under the token and
		// returns '' on failure. Once made, the reservation is not cancelled by this method when a
		// later step returns false.
		String vol = findArchiveVolume(ts, a, filesize, a.m_blockSize, err, token);
		if(vol.equals("")) {
			return false;
		}
		nt.setVolumeToken(token);

		asysEngines.Server s = getServer(ts, a.m_ServerId, err);
		if(s == null) {
			return false;
		}

		// set default filter
        nt.m_filters = "";  // initialize the filter list.
        // Filters are rebuilt from scratch for each target: user filters first, validated as type
        // 1, then the archive's default filters appended by addDefaultFilters.
        nt.m_filterParms = "";  // initialize the filter list.
        
    	// Add filter list
	    if(nt.m_userFilters.length() > 0) {
            String modules = validateUserFilters(nt, ts, archive, 1); // Only check input filters
            // An empty module list means validateUserFilters has already recorded a wait or an
            // error.
            if( modules.length() == 0 ) {
            	return false;
            }
            nt.m_filters = modules;  // list of filters
            nt.m_filterParms = nt.m_userFilterParms;	// filter parms
	    }
        
	    // addDefaultFilters appends to m_filters. It also rejects user filters when the archive
	    // has default-no-override filters, with error 6781.
	    if(!addDefaultFilters(nt, ts, archive, 1)) {
            return false;
	    }
	    
        // The target fields are written only after every check has passed, so on a false return nt
        // still holds its previous target.
        nt.m_targetAgent = a.m_ArchiveId;
        nt.m_targetMach = s.m_Address;
        nt.m_targetPort = s.m_Port;
		nt.m_targetVol = vol;
        nt.m_fileSize = filesize;
        nt.m_srcFile = file;
		nt.m_blockSize = a.m_blockSize;
		nt.m_autoWritable = a.m_autoWritable;
		nt.m_UsageAlgorithm = a.m_UsageAlgorithm;
		return true;
    }

    /**
     * Applies a size change after an upload in two steps. First updateContentSize runs on m_dbPool
     * and is committed directly on the connection; then updateSpace runs for nt.m_putVol on
     * m_dbPool_Content, also committed directly. Failures are only printed to standard output:
     * neither the ts result fields nor nt.m_action, left at QUIT, report them.
     */
    public void updateFileSize(asysTransState ts, nativeTrans nt) {

        nt.m_action = nativeTrans.QUIT;
        
        // Update content size, then volume space

        Object con = ts.m_db.getCon(m_env.m_dbPool);
        
        if (con == null)
            // wait for free db connections
        { ts.m_state = 1;
          ts.m_db.m_needPool = m_env.m_dbPool;
          return;
        }
        
        Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
        
        if (ccon == null)
            // wait for free db connections
        { ts.m_state = 1;
          ts.m_db.m_needPool = m_env.m_dbPool_Content;
          return;
        }
        
        // Step 1: Update content size
        
        StringBuffer err = new StringBuffer();
        Connection realCon = (Connection) con;
       
        int res;
        // A result of -2 is treated as failure and ends the method. Other negative results still
        // commit step 1 but skip step 2, which runs only for res >= 0.
        res = nativeSql.updateContentSize(realCon, nt.m_putId, nt.m_putKey, nt.m_putSize, m_isUnicode, m_prefix, err);
		try {
			if(res == -2) {
				System.out.println("Fail, Update cotent size with backgroud - "+err.toString());
				return;
			}
			realCon.commit();
		} catch(SQLException ex) {
			System.out.println(ex.getMessage());
			return;
		}
        
        // Step 2: Update volume info
		if(res >= 0) {
			Connection volCon = (Connection)ccon;
			try {
				// updateSpace is given the reserved size nt.m_fileSize rather than the uploaded
				// nt.m_putSize.
				res = m_env.m_volumes.updateSpace(volCon, nt.m_putVol, nt.m_fileSize, nt.m_blockSize, m_env.m_kernal.m_shell.m_farmEnabled, m_isUnicode, err);
				// The volume change is committed when res is 0 or when err holds at most one
				// character. A nonzero res with a longer message is printed and left uncommitted.
				if(res != 0 && err.length() >  1) {
					System.out.println("Fail, Update volume space with backgroud - "+err.toString());
				}
				else {
					volCon.commit();
				}
			} catch(SQLException ex) {
				System.out.println(ex.getMessage());
				return;
			}
		}
    }

    // Source of tokens that tie reserved volume space to a transaction.

    /**
     * Completes an upload of one or more files to an archive by recording
     * the content elements and committing the volume space changes.
     *
     * @param ts is the transaction state.
     * @param nt is the native transaction.
     */
     private void uploadSingleComplete(asysTransState ts, nativeTrans nt)
     {
         // QUIT is set first so that each early return below ends the transaction. Both the
         // m_dbPool and m_dbPool_Content connections are needed before any work; after a wait the
         // stage is entered again and repeats these checks.
         nt.m_action = nativeTrans.QUIT;

         Object db = ts.m_db.getCon(m_env.m_dbPool);

         if (db == null)
         {
             ts.m_state = 1;
             ts.m_db.m_needPool = m_env.m_dbPool;
             return;
         }
         
         Object contentDb = ts.m_db.getCon(m_env.m_dbPool_Content);
         if (contentDb == null)
         {
        	 ts.m_state = 1;
             ts.m_db.m_needPool = m_env.m_dbPool_Content;
             return;
         }
         
         String cclass = "";

         // With a content class, singleCreateContinue decides whether to go on, and the class id
         // comes from nt.m_targetCClass. This branch does not look at m_putRcode here.
         if (nt.m_cclass != null)
         {
             boolean cont = m_env.m_cmdUserCClass.singleCreateContinue(ts, nt, this);

             if (!cont) return;

             cclass = nt.m_targetCClass;
         }
         else
         {
            // If the upload failed then release the space
            // reserved on the target volume.

            if (!nt.m_putRcode.equals("0"))
            {
                 // The cancel uses the reserved size m_fileSize and the three-argument form,
                 // without the volume token, before error 6708 reports the archive agent's reason
                 // and message.
                 m_env.m_volumes.cancelSpaceChange(nt.m_targetVol, nt.m_fileSize, nt.m_blockSize);

                ts.m_resRcode = 3;
                ts.m_resReason = 6708;
                ts.m_resDefMsg = "Error uploading a file(s) from a client to an archive agent (%1).";
                ts.m_resIns1 = "Reason=" + nt.m_putReason + " : " + nt.m_putErrMsg;
                ts.m_state = 8;
                return;
            }
        }

        // 2000000000 is the hint used when no content class applies; class ids of one character or
        // less also keep it.
        int checkHint = 2000000000;

        if ((cclass != null) && (cclass.length() > 1))
        {
            cclassSnapshot ss = (cclassSnapshot)nt.m_cclass;
            // The age and access arguments both get the current time in seconds, e.g.
            // 1700000000000 ms becomes 1700000000.
            int curTime = (int)(asysAgentData.getCurrentTimeMillis()/1000);
            checkHint = calcCheckhint(curTime, curTime, ss, "", nt.m_allArchives, nt.m_allCaches);
        }

        StringBuffer err = new StringBuffer();
        
        // m_batchPuts null means a single file was uploaded; otherwise the else branch records
        // every batch item.
        if (nt.m_batchPuts == null)
        {
            int retention = 0;
            // Retention comes from the first '::' field of ts.m_descr, e.g. '3600::other' gives
            // 3600. An empty or missing description gives 0, and a non-numeric first field throws
            // NumberFormatException.
            if (ts.m_descr !=  null && ts.m_descr.length() > 0)
            {
            	String[] tmp = ts.m_descr.split("::");
            	retention = Integer.parseInt(tmp[0]);
            } 

            String volumeId = nt.m_putVol;
            String fileKey = nt.m_putKey;
            String tmpFileKey = "";
            // The archive and server behind the uploaded volume give the address for a possible
            // delete notice. ac and svr are dereferenced directly, so the volume's archive record
            // and server record must exist.
            String archiveInfo = m_env.m_archives.getVolumeArchive(db, volumeId, err);
            asysArchive.ArchiveClass ac = m_env.m_archives.getArchive(db, archiveInfo, err);
            asysEngines.Server svr = m_env.m_shEngineDefs.getServer(ac.m_ServerId);
            String machInfo = svr.m_Address + ":" + Integer.toString(svr.m_Port);
            String checksumVal = "";
            
            // A checksum of '0' or null counts as none and leaves checksumVal empty.
            if(nt.m_checksum != null && !(nt.m_checksum.equals("0")))
            {
            	checksumVal = nt.m_checksum.trim();
            }
            
            boolean isChksumDone = false;
            // With asysAgentData.m_checkSum set to 1940, getChksum looks for a file already stored
            // in this archive with the same checksum; this single-file path queries even when
            // checksumVal is empty. If a match exists, the element is pointed at that file's
            // volume and key, the new upload's reservation is cancelled, and after the commits the
            // uploaded copy is deleted under the key 'uploadedKey@CHKSUM@existingKey'.
            if(asysAgentData.m_checkSum == 1940)
            {
            	//check chksum
            	String[] chksumInfo = nativeSql.getChksum((Connection)db, archiveInfo, checksumVal, m_dbType, m_prefix, err);
            	if(chksumInfo != null)
            	{
            		tmpFileKey = fileKey;
            		volumeId = chksumInfo[0];
            		fileKey = chksumInfo[1];
            		tmpFileKey  = tmpFileKey + "@CHKSUM@" + fileKey;
            		//cancel space 
            		long tSize = nt.m_putSize;
		            		// The cancelled size is m_putSizeAfter when that is set (above -1) and
		            		// differs from m_putSize, e.g. put 1000 with after-size 800 cancels
		            		// 800.
		            		if (nt.m_putSizeAfter > -1L && nt.m_putSizeAfter != nt.m_putSize)
			        		{
			        			tSize = nt.m_putSizeAfter;
			        		}
            		m_env.m_volumes.cancelSpaceChange( nt.m_putVol,
            					tSize, nt.m_blockSize);
            		isChksumDone = true;
            	}
            }
            boolean ok = false;
            long current = asysAgentData.getCurrentTimeMillis();
            long lastPutSize = nt.m_putSize;
            // lastPutSize, the size stored in the element row, follows the same rule: an
            // m_putSizeAfter of -1 keeps m_putSize.
            if (nt.m_putSizeAfter > -1L && nt.m_putSizeAfter != nt.m_putSize)
    		{
            	lastPutSize = nt.m_putSizeAfter;
    		} 
            // The '$ELEMENTID$' pseudo filter makes m_filterParms the element id. With empty
            // parameters no insert happens, ok stays false, and error 6709 is reported with
            // whatever err holds.
            if (nt.m_filters.equalsIgnoreCase("$ELEMENTID$"))
            	{
                	if (nt.m_filterParms != null && nt.m_filterParms.length() != 0)
                	{
                		// use the element id passed in the filter parameters
                		nt.m_putId = nt.m_filterParms;
                		
                		ok = nativeSql.insertContentElement
                        ((java.sql.Connection)db, nt.m_putId, volumeId, fileKey,
                         lastPutSize, current, current,
                         1, cclass, "", checkHint, current, retention, 
                         (checksumVal == null || checksumVal.equals("0")) ? "" : checksumVal,
                         m_isUnicode, m_prefix, err);
                	}
                	
                	
            	}
            else{
            	ok = nativeSql.insertContentElement
                ((java.sql.Connection)db, nt.m_putId, volumeId, fileKey,
                 lastPutSize, current, current,
                 1, cclass, "", checkHint, current, retention, 
                 (checksumVal == null || checksumVal.equals("0")) ? "" : checksumVal,
                 m_isUnicode, m_prefix, err);
            }
            // These four values go back in m_resParm before ok is tested, so a failed insert still
            // returns them.
            nt.m_orgParms.setValue("fsize", Long.toString(lastPutSize));
            nt.m_orgParms.setValue("ischksumdone", Boolean.toString(isChksumDone));
            nt.m_orgParms.setValue("checksumval", checksumVal);
            nt.m_orgParms.setValue("filekey", fileKey);
            ts.m_resParm = nt.m_orgParms;
            
            if (!ok)
            {

                // The reservation is cancelled only when the checksum path has not already
                // cancelled it, so the same space is not released twice.
                if(!isChksumDone)
                {
                	// If the database insert failed then release
                	// the space reserved on the volume.
                	m_env.m_volumes.cancelSpaceChange( nt.m_putVol,
                			lastPutSize, nt.m_blockSize);
                }

                ts.setAllPoolRollback();
                ts.m_resRcode = 3;
                ts.m_resReason = 6709;
                ts.m_resDefMsg = "Error inserting into the asysContentElement table (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
                return;
            }
            
            // The commit of m_dbPool is only requested here. If the space change just after fails,
            // setAllPoolRollback is called and error 6711 is reported.
            ts.setPoolCommit(m_env.m_dbPool);
            if(!isChksumDone)
            {
            	{
            		// commitSpaceChange settles the reservation on m_putVol. It receives both
            		// sizes, the block size and the volume token saved by addSingleItem, and any
            		// nonzero result is an error.
            		int spaceChange = m_env.m_volumes.commitSpaceChange( contentDb, nt.m_putVol,nt.m_UsageAlgorithm,
                                                                             nt.m_putSize, nt.m_putSizeAfter, nt.m_blockSize, m_env.m_kernal.m_shell.m_farmEnabled,
                                                                             m_isUnicode, err, nt.getVolumeToken());
            		if (spaceChange != 0)
            		{
            			ts.setAllPoolRollback();
            			ts.m_resRcode = 3;
            			ts.m_resReason = 6711;
            			ts.m_resDefMsg = "Error updating volume %1 status record. (%2).";
            			ts.m_resIns1 = nt.m_putVol;
            			ts.m_resIns2 = err.toString();
            			
            			ts.m_state = 8;

            			return;
            		}
            }
            }
            
            ts.setPoolCommit(m_env.m_dbPool_Content);
            // The delete notice for the redundant upload is sent only after both commits have been
            // requested; tmpFileKey is non-empty only when getChksum found a match.
            if(asysAgentData.m_checkSum == 1940 && tmpFileKey.length() > 0)
            {
            	asysTransact notify = m_env.m_kernal.m_shell.newTransact(asysCmnd.DATA_DELETEFILE, 1);
            	asysParmFile pf = new asysParmFile();
            	pf.m_key = tmpFileKey;
            	notify.m_data = pf;	
            	m_env.m_kernal.m_shell.send(notify, archiveInfo, machInfo);
            }
            

        }
        else
        {
            // Batch branch: items are handled in the order sortBatchItem returns. arc_chksum_files
            // maps 'archive::checksum' to 'volume::key' for items already seen, so a later item
            // with the same checksum in the same archive points at that stored file even before
            // anything is committed.
            Vector batchPuts = m_env.sortBatchItem(nt.m_batchPuts);
            Vector delTmpFiles = new Vector();	
            Hashtable arc_chksum_files = new Hashtable();
            for (int i = 0; i < batchPuts.size(); i++)
            {
                int retention = 0;
                nativeTrans.batchItem bi = (nativeTrans.batchItem)batchPuts.elementAt(i);

                // A retention period above -2 is taken as it is (so -1 is kept); -2 and below mean
                // 0.
                if(bi.m_retentionPeriod > -2)
                {
                	retention = bi.m_retentionPeriod;
                }
                
                String volumeId = bi.m_putVol;
                String fileKey = bi.m_putKey;
                String tmpFileKey = "";
                String archiveInfo = m_env.m_archives.getVolumeArchive(db, volumeId, err);
                asysArchive.ArchiveClass ac = m_env.m_archives.getArchive(db, archiveInfo, err);
                asysEngines.Server svr = m_env.m_shEngineDefs.getServer(ac.m_ServerId);
                String machInfo = svr.m_Address + ":" + Integer.toString(svr.m_Port);
                String checksumVal = "";
                
                if(bi.m_checksum != null && !(bi.m_checksum.equals("0")))
                {
                	checksumVal = bi.m_checksum.trim();
                }
                
                boolean isChksumDone = false;
                // Unlike the single-file path, this check needs a non-empty checksum.
                if(asysAgentData.m_checkSum == 1940 && checksumVal.length() > 0)
                {
                	//check chksum
                	if(!arc_chksum_files.containsKey(archiveInfo+"::"+checksumVal))
                	{
	                	String[] chksumInfo = nativeSql.getChksum((Connection)db, archiveInfo, checksumVal, m_dbType, m_prefix, err);
	                	if(chksumInfo != null)
	                	{
	                		tmpFileKey = fileKey;
	                		volumeId = chksumInfo[0];
	                		fileKey = chksumInfo[1];
	                		tmpFileKey  = tmpFileKey + "@CHKSUM@" + fileKey;
	                		//cancel space 
	                		long tSize = bi.m_putSize;
	                		if (bi.m_putSizeAfter > -1L && bi.m_putSizeAfter != bi.m_putSize)
			        		{
			        			tSize = bi.m_putSizeAfter;
			        		}
	                		m_env.m_volumes.cancelSpaceChange( bi.m_putVol,
	                				tSize,bi.m_blockSize);
	                		String[] delTmpFileInfo = new String[3];
	    					delTmpFileInfo[0] = tmpFileKey;
	    					delTmpFileInfo[1] = archiveInfo;
	    					delTmpFileInfo[2] = machInfo;
	    					delTmpFiles.addElement(delTmpFileInfo);
	                		isChksumDone = true;
	                	}
                	}
                	else
                	{
                		// A repeat within the batch reuses the volume and key recorded for the
                		// earlier item. The cancel here is made on that recorded volume, with
                		// m_putSize and block size 1.
                		tmpFileKey = fileKey;
                		String tmpVal = (String)arc_chksum_files.get(archiveInfo+"::"+checksumVal);
                		String[] chksumInfo_tmp = tmpVal.split("::");
                		volumeId = chksumInfo_tmp[0];
                		fileKey = chksumInfo_tmp[1];
                		tmpFileKey  = tmpFileKey + "@CHKSUM@" + fileKey;
                		m_env.m_volumes.cancelSpaceChange( volumeId,
                				bi.m_putSize,1);
                		
                		String[] delTmpFileInfo = new String[3];
    					delTmpFileInfo[0] = tmpFileKey;
    					delTmpFileInfo[1] = archiveInfo;
    					delTmpFileInfo[2] = machInfo;
    					delTmpFiles.addElement(delTmpFileInfo);
    					isChksumDone = true;
                	}
                	// The entry is stored even when no existing file was found, so the first item
                	// with a checksum becomes the target for later repeats. Items A then B with
                	// equal checksums keep A's file and delete B's upload.
                	arc_chksum_files.put(archiveInfo+"::"+checksumVal, volumeId+"::"+fileKey);
                }
                
                boolean ok = false;
                long current = asysAgentData.getCurrentTimeMillis();
                long lastPutSize = bi.m_putSize;
                if (bi.m_putSizeAfter > -1L && bi.m_putSizeAfter != bi.m_putSize)
        		{
                	lastPutSize = bi.m_putSizeAfter;
        		} 
                // With '$ELEMENTID$' every item is inserted under the same id taken from
                // m_filterParms; otherwise every item is inserted under nt.m_putId.
                if (nt.m_filters.equalsIgnoreCase("$ELEMENTID$"))
                {
                	if (nt.m_filterParms != null && nt.m_filterParms.length() != 0)
                	{
                		bi.m_putId = nt.m_filterParms;
                		
                		ok = nativeSql.insertContentElement
                        ((java.sql.Connection)db, bi.m_putId, volumeId, fileKey,
                         lastPutSize, current, current,
                         1, cclass, "", checkHint, current, retention, 
                         (checksumVal == null || checksumVal.equals("0")) ? "" : checksumVal,
                         m_isUnicode, m_prefix, err);
                	}
                	else err.append("elementid value is not entered");
                }
                else
                {
                	ok = nativeSql.insertContentElement
                    ((java.sql.Connection)db, nt.m_putId, volumeId, fileKey,
                     lastPutSize, current, current,
                     1, cclass, "", checkHint, current, retention, 
                     (checksumVal == null || checksumVal.equals("0")) ? "" : checksumVal,
                     m_isUnicode, m_prefix, err);
                }

                // The result parameters are overwritten for each item, so m_resParm ends with the
                // last item's values.
                nt.m_orgParms.setValue("fsize", Long.toString(lastPutSize));
                nt.m_orgParms.setValue("ischksumdone", Boolean.toString(isChksumDone));
                nt.m_orgParms.setValue("checksumval", checksumVal);
                nt.m_orgParms.setValue("filekey", fileKey);
                ts.m_resParm = nt.m_orgParms;
            	
                if (!ok)
                {

                     if(!isChksumDone)
                     {
                     // If the database insert failed then release
                     // the space reserved on the volume.

                     m_env.m_volumes.cancelSpaceChange( bi.m_putVol,
                                                        lastPutSize, bi.m_blockSize);
                     }

                     ts.setAllPoolRollback();
                     ts.m_resRcode = 3;
                     ts.m_resReason = 6709;
                     ts.m_resDefMsg = "Error inserting into the asysContentElement table (%1).";
                     ts.m_resIns1 = err.toString();
                     ts.m_state = 8;
                     return;
                 }
            	if(!isChksumDone)
                {
                	{
	                     // Each item commits its own space with the transaction's single token,
	                     // nt.getVolumeToken(), which belongs to the last reservation made.
	                     int spaceChange = m_env.m_volumes.commitSpaceChange(contentDb, bi.m_putVol, bi.m_UsageAlgorithm,
	                                                                         bi.m_putSize, bi.m_putSizeAfter, bi.m_blockSize, m_env.m_kernal.m_shell.m_farmEnabled,
                                                                                 m_isUnicode, err, nt.getVolumeToken());
	                     if (spaceChange != 0)
	                     {
	                         ts.setAllPoolRollback();
	                         ts.m_resRcode = 3;
	                         ts.m_resReason = 6711;
	                         ts.m_resDefMsg = "Error updating volume %1 status record. (%2).";
	                         ts.m_resIns1 = bi.m_putVol;
	                         ts.m_resIns2 = err.toString();
	                         ts.m_state = 8;
	
	                           	// Unlike the single-file path, this failure also puts the original
	                           	// parameters and data back on ts.m_trans.
	                           	resetOrginalParms(nt,ts);

	                         return;
	                     }
                	}
                }
                // The content pool commit is requested once per item inside the loop; the m_dbPool
                // commit follows after all items.
                ts.setPoolCommit(m_env.m_dbPool_Content);
            }
            
            ts.setPoolCommit(m_env.m_dbPool);
            // Notices for redundant uploads carry m_subCmd 1 and go to each item's own archive and
            // server address.
            if(asysAgentData.m_checkSum == 1940 && delTmpFiles.size() > 0)
            {
            	for(int i = 0; i < delTmpFiles.size();i++)
            	{
            		String[] delTmpFileInfo = (String[])delTmpFiles.get(i);
            		//send delete
            		asysTransact notify = m_env.m_kernal.m_shell.newTransact(asysCmnd.DATA_DELETEFILE, 1);
                	asysParmFile pf = new asysParmFile();
                	pf.m_key = delTmpFileInfo[0];
                	pf.m_subCmd = 1;
                	notify.m_data = pf;	
                	m_env.m_kernal.m_shell.send(notify, delTmpFileInfo[1], delTmpFileInfo[2]);
            	}
            }
        }
        // NEXTSTAGE is reached only when every step above has succeeded; each failure returns with
        // QUIT.
        nt.m_action = nativeTrans.NEXTSTAGE;
    }
     
	/**
	 * First stage of a batch create built from an asysParmBundle of per-file tables. Each entry
	 * that names a document is given an archive, from ContentClassID through batchCreateItem or
	 * else from ArchiveID, and is added through addBatchItem, which reserves space. Entries
	 * without a document are skipped. A failure ends the stage, with resetData returning the
	 * original bundle. If at least one item was added the action becomes FILEPUTS with subState 1,
	 * otherwise NEXTSTAGE.
	 */
	private void startBatchCreate(asysTransState ts, nativeTrans nt)
	{
		nt.m_action = nativeTrans.QUIT;
		
		asysParmBundle bundle = (asysParmBundle)nt.m_orgData;
		
        for (int i=0; i<bundle.count(); i++)
        { 
        	asysParmHashtable entry = (asysParmHashtable)bundle.get(i);
			
    		// EClassID becomes nt.m_fullId before addBatchItem runs, which uses it for the filter
    		// document type and for this entry's CheckSum setting.
    		nt.m_fullId = entry.getValue("EClassID");
        
            String file = entry.getValue("document");
                        
            if (file != null && file.length() > 0)
            {
            	String fsize = entry.getValue("fsize");
            	long filesize = 100000;
            	// fsize is optional (100000 when missing), but an empty or non-numeric value
            	// throws NumberFormatException.
            	if(fsize != null)
            	{
            		filesize = Long.parseLong(fsize);
            	}
            				
				Object contentDb = ts.m_db.getCon(m_env.m_dbPool_Content);
				StringBuffer err = new StringBuffer();
				String archive = "";
    			
				// If we are going to be adding the content to a content  
				// class we must call the content class engine to get 
				// the archive to use.

				String cclass = entry.getValue("ContentClassID");

				if (cclass != null && cclass.length() > 0)
				{
					nt.m_targetCClass = cclass;
					// false is passed here where single create passes true. A null archive ends
					// the whole batch after resetData.
					archive = m_env.m_cmdUserCClass.batchCreateItem (ts, nt, contentDb, cclass, filesize, false, err);

					if (archive == null)
					{
						resetData(nt,ts);
						return;
					}
				}
				else
				{
					// Ensure we have an archive id.
					
					archive = entry.getValue("ArchiveID");

					if (archive == null || archive.length() == 0)
					{
						// Without an archive or content class id
						// there is nowhere to upload the file.

						ts.m_resRcode = 3;
						ts.m_resReason = 6751;
						ts.m_resDefMsg = "The batch create transaction specified a file to upload with no archive or content class identifier.";
						ts.m_state = 8;

                         resetData(nt,ts);
						return;
					}
				}
				
				// An entry's FILTER replaces nt.m_userFilters and stays in effect for later
				// entries that have none; entries before it are not affected.
				String fltTmp = entry.getValue("FILTER");
                if (fltTmp != null && fltTmp.length() > 0)
                {
                	nt.m_userFilters = fltTmp;
    				nt.m_userFilterParms = entry.getValue("FILTERPARMS");
                }

				// Add the file to the content element list.

				if (!addBatchItem(nt, ts, archive, filesize, filesize, file, "",err))
				{
					// On archive, volume and server failures addBatchItem cancels earlier
					// reservations itself; here the bundle is only restored to the result.
					resetData(nt,ts);
					return;
				}

	        }
        }
        
        if(nt.m_batchPuts != null)
        {
            nt.m_action = nativeTrans.FILEPUTS;
    		nt.m_subState = 1;
        }
        else
        {
            nt.m_action = nativeTrans.NEXTSTAGE;
        }
	}
	
	/**
	 * When batch creation fails, this subroutine puts the
	 * transaction's original data back into the result.
	 * 
	 * @param nt is the native transaction.
	 * @param ts is the transaction state.
	 */
    public void resetData(nativeTrans nt, asysTransState ts)
    {
        // Only an error result, state 8 with a nonzero return code, gets the original data; a wait
        // (state 1) or a success leaves m_resData as it is.
        if ((ts.m_state==8) && (ts.m_resRcode!=0))
        {
            ts.m_resData = nt.m_orgData;
        }
    }
    
    /**
     * Puts nt's saved parameters and data back onto ts.m_trans; it is called after volume-status
     * failures in the batch upload, replace and copy paths.
     */
    private void resetOrginalParms(nativeTrans nt, asysTransState ts) 
    {
        ts.m_trans.m_parm = nt.m_orgParms;
        ts.m_trans.m_data = nt.m_orgData;
    }
     
	/**
	 * Add an item to the batch upload list.
	 *
	 * @param nt is the native transaction.
	 * @param ts is the transaction state.
	 * @param archive is the id of the target archive.
	 * @param filesize is the size of file.
	 * @param sysSize is the size used to find a volume.
	 * @param srcFile is the file to upload.
	 * @param putId is the element id of the item.
	 * @param err receives the error text.
	 *
	 * @return <code>true</code> if the item was successfully validated.
	 */
	public boolean addBatchItem
	(
		nativeTrans nt,
		asysTransState ts,
		String archive,
		long filesize,
		long sysSize, 
		String srcFile, 
		String putId,
                StringBuffer err
	)
	{
        // Default filters are built only for the first item, while there is no batch list yet, and
        // only when no user filters are set. Later items keep the m_filters already on nt.
        if (nt.m_batchPuts == null && nt.m_userFilters.length() < 1)
		{
			// Set up our default filter list.

			nt.m_filters = "";
	        nt.m_filterParms = "";
	
    		if (!addDefaultFilters(nt, ts, archive, 1))
    		{
                return false;
    		}
		}

        // Get the archive to which this content will be copied to.
        asysArchive.ArchiveClass arcClass = getArchive(ts, archive, err);

        // On each lookup failure every earlier item's reservation is cancelled and the batch list
        // is dropped, so none of the space reserved for this batch is kept.
        if (arcClass == null)
        {
        	// If we're failing, make sure that we release
        	// any space that may already have been reserved.
        	
        	resetVolumes(nt);
        	nt.m_batchPuts = null;
            return false;
        }
        
        // Find a size compatible archive volume into which we can drop
        // this piece of content.
        
        long token = volumeToken.incrementAndGet();
        // A new token is drawn for each item. setVolumeToken below overwrites nt's token, so nt
        // keeps the last one, while each item's reservation was made under its own.
        String vol = findArchiveVolume(ts, arcClass, sysSize, arcClass.m_blockSize, err, token);

		if (vol.equals(""))
        {	
        	// If we're failing, make sure that we release
        	// any space that may already have been reserved.
        	
        	resetVolumes(nt);
           	nt.m_batchPuts = null;

            return false;
        }
		else
		{
			nt.setVolumeToken(token);
		}

        // We have a vol and are free to upload the passed content.
        //
        asysEngines.Server server = getServer(ts, arcClass.m_ServerId, err);

        if (server == null)
		{	
        	// If we're failing, make sure that we release
        	// any space that may already have been reserved.
        	
        	resetVolumes(nt);
           	nt.m_batchPuts = null;

            return false;
		}

        nativeTrans.batchItem bi = nt.newBatchItem();

        // Update all of the key parameters for this active
        // component.
        //
        nt.m_targetAgent = arcClass.m_ArchiveId;
        // The nt target fields describe only the latest item; per-item values live on bi.
        nt.m_targetMach =  server.m_Address;
        nt.m_targetPort = server.m_Port;
        nt.m_blockSize = arcClass.m_blockSize;
        nt.m_autoWritable = arcClass.m_autoWritable;
        nt.m_UsageAlgorithm = arcClass.m_UsageAlgorithm;

        bi.m_targetVol = vol;
        bi.m_fileSize = filesize;
        bi.m_srcFile = srcFile;
        bi.m_putId = putId;
        bi.m_blockSize = arcClass.m_blockSize;
        bi.m_autoWritable = arcClass.m_autoWritable;
        bi.m_UsageAlgorithm = arcClass.m_UsageAlgorithm;
        // The CheckSum setting comes from the element class currently in nt.m_fullId.
        bi.m_checksumEnabled = getChecksumEnabled(ts, nt.m_fullId);

        // We may have filters coming from the command itself.
        
        if (nt.m_userFilters.length() > 0)
        {
            // We have user supplied filters that we must now
            // validate against the target archive.
            
            nt.m_filters = "";
            // With user filters, the list is validated against this item's archive, the default
            // filters are appended again, and the result is copied to the item. These false
            // returns do not call resetVolumes.
            nt.m_filterParms = "";
            
        	String modules = validateUserFilters(nt, ts, archive, 1);
        	
        	if (modules.length() == 0)
        	{
        		return false;
        	}

            // The module list is validated correctly, hence go set it.
        	
        	nt.m_filters = modules;
            nt.m_filterParms = nt.m_userFilterParms;

     		if (!addDefaultFilters(nt, ts, archive, 1))
    		{
                return false;
    		}
            
            bi.m_filters = nt.m_filters;
            bi.m_filterParms = nt.m_filterParms;
            }

            // Items without user filters get no m_filters of their own here.
            return true;
    }
    
    private void resetVolumes(nativeTrans nt)
    {
    	// If we're failing, make sure that we release
    	// any space that may already have been reserved. 
    	
    	if (nt.m_batchPuts == null)
    	{
    		return;
    	}
        // Each item's reservation is cancelled on bi.m_targetVol for bi.m_fileSize, all with nt's
        // current token.
        Vector batchPuts = m_env.sortBatchItem(nt.m_batchPuts);
        for (int i = 0; i < batchPuts.size(); i++)
        {
            nativeTrans.batchItem bi = (nativeTrans.batchItem)batchPuts.elementAt(i);
            m_env.m_volumes.cancelSpaceChange(bi.m_targetVol, bi.m_fileSize, bi.m_blockSize, nt.getVolumeToken());
    	}
    }

private void batchCreateComplete(asysTransState ts, nativeTrans nt)
    {
    // Store the content elements of all batch puts and commit their volume space
    nt.m_action = nativeTrans.QUIT;
    // Both pools are required before anything is recorded; a wait returns with QUIT and the stage
    // runs again later.
    Object con = ts.m_db.getCon(m_env.m_dbPool);
    if(con == null)
        {
        ts.m_state=1;
        ts.m_db.m_needPool=m_env.m_dbPool;
        return;
        }
    Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
    if(ccon == null)
        {
        ts.m_state=1;
        ts.m_db.m_needPool=m_env.m_dbPool_Content;
        return;
        }

    String cclass = "";
    // With a content class, batchCreateContinue decides whether to go on. Without one, a failed
    // put fails the whole batch with error 6708, and the original bundle is returned.
    if((nt.m_cclass != null))
        {
        // Got a content class so must validate it before saving it
        boolean cont = m_env.m_cmdUserCClass.batchCreateContinue(ts, nt, this);
        if(!cont)
            {
            resetData(nt, ts);
            return;
            }
        cclass = nt.m_targetCClass;
        }
    else
        {
        if(!nt.m_putRcode.equals("0"))
            {
            ts.m_resRcode = 3;
            ts.m_resReason = 6708;
            ts.m_resDefMsg = "Error uploading a file(s) from a client to an archive agent (%1).";
            ts.m_resIns1 = "Reason="+nt.m_putReason+" : "+nt.m_putErrMsg;
            ts.m_state = 8;
            resetData(nt, ts);
            return;
            }
        }

    // Find the archive and its server address for each volume
    String[] archiveInfo = new String[nt.m_batchPuts.size()];
    // These arrays follow m_batchPuts order, the same index i used in the insert loop below. ac
    // and svr must exist for each item's volume.
    String[] machInfo = new String[nt.m_batchPuts.size()];
    String[] filekeys = new String[nt.m_batchPuts.size()];
    StringBuffer errmsg = new StringBuffer();

    boolean hasInfo = true;
    for(int i=0; i<nt.m_batchPuts.size(); i++)
	{
	nativeTrans.batchItem bi = (nativeTrans.batchItem)nt.m_batchPuts.elementAt(i);
	String volumeId = bi.m_putVol;
	archiveInfo[i] = m_env.m_archives.getVolumeArchive(con, volumeId, errmsg);
	asysArchive.ArchiveClass ac = m_env.m_archives.getArchive(con, archiveInfo[i], errmsg);
	asysEngines.Server svr = m_env.m_shEngineDefs.getServer(ac.m_ServerId);
	machInfo[i] = svr.m_Address+":"+Integer.toString(svr.m_Port);
	filekeys[i] = bi.m_putKey;
	}

    StringBuffer err = new StringBuffer();
    // callInsertContentElementEx prepares a batch statement. Each insertCallContentElementEx adds
    // one row, and the rows are sent together by ps.execute after the loop.
    nativeSqlBatch ps = nativeSqlBatch.callInsertContentElementEx((Connection)con, m_dbType, m_prefix, err);
    if(ps == null)
	{
	ts.m_resRcode = 3;
	ts.m_resReason = 6709;
	ts.m_resDefMsg = "Error inserting into the asysContentElement table (%1).";
	ts.m_resIns1 = err.toString();
	ts.m_state = 8;
	resetData(nt, ts);
	return;
	}

    // Calculate the check hint for content class with no state value
    int checkHint = 2000000000;
    if((cclass != null) && (cclass.length()>1))
        {
        cclassSnapshot ss = (cclassSnapshot)nt.m_cclass;
        int curTime = (int)(asysAgentData.getCurrentTimeMillis()/1000);
        checkHint = calcCheckhint(curTime, curTime, ss, "", nt.m_allArchives, nt.m_allCaches);
        }

    Vector delTmpFiles = new Vector();
    // arc_chksum_files plays the same role as in uploadSingleComplete's batch branch, mapping
    // 'archive::checksum' to 'volume::key'.
    Hashtable arc_chksum_files = new Hashtable();

    for(int i=0; i<nt.m_batchPuts.size(); i++)
	{
	nativeTrans.batchItem bi = (nativeTrans.batchItem)nt.m_batchPuts.elementAt(i);
	int retention=0;
	if(bi.m_retentionPeriod > -2)
	    retention=bi.m_retentionPeriod;

	String volumeId = bi.m_putVol;
	String fileKey = bi.m_putKey;
	String tmpFileKey = "";
	String checksumVal = "";
	if(bi.m_checksum != null && !bi.m_checksum.equals("0"))
		checksumVal = bi.m_checksum.trim();

	boolean isChksumDone=false;
	// Here the duplicate check also runs for an empty checksum, keyed as 'archive::'.
	if(asysAgentData.m_checkSum == 1940)
        {
		if (!arc_chksum_files.containsKey(archiveInfo[i]+"::"+checksumVal)) {
			String[] chksumInfo = nativeSql.getChksum((Connection)con, archiveInfo[i], checksumVal, m_dbType, m_prefix, err);
			if(chksumInfo != null)
    	                {
				// Already a file in the archive with this checksum - point to it instead
				tmpFileKey = fileKey;
				// The element is redirected to the existing file's volume and key. The uploaded
				// copy is deleted after the commit, its delete sent as "uploadedKey@CHKSUM@existingKey".
				volumeId = chksumInfo[0];
				fileKey = chksumInfo[1];
				tmpFileKey += "@CHKSUM@"+fileKey;

				// The size uses the item's put sizes, and m_putSizeAfter replaces
				// m_putSize only when it is set (above -1) and differs.
				long tSize = bi.m_putSize;
				if(bi.m_putSizeAfter > -1)
				{
        	                        if(bi.m_putSizeAfter != bi.m_putSize)
                	                        tSize = bi.m_putSizeAfter;
				}
		        	// This cancel passes the volume token, unlike the cancels in
		        	// uploadSingleComplete, which pass none.
		        	m_env.m_volumes.cancelSpaceChange(bi.m_putVol, tSize, bi.m_blockSize,nt.getVolumeToken());

				String[] delTmpFileInfo = new String[3];
                	        delTmpFileInfo[0] = tmpFileKey;
                        	delTmpFileInfo[1] = archiveInfo[i];
	                        delTmpFileInfo[2] = machInfo[i];

				delTmpFiles.addElement(delTmpFileInfo);

                                isChksumDone=true;
			}
		} else {
			tmpFileKey = fileKey;
			String tmpVal = (String)arc_chksum_files.get(archiveInfo[i]+"::"+checksumVal);
			String[] chksumInfo = tmpVal.split("::");
			volumeId = chksumInfo[0];
			fileKey = chksumInfo[1];
			tmpFileKey += "@CHKSUM@"+fileKey;
			//Cancel space to keep spaces same for these repeated file keys
			m_env.m_volumes.cancelSpaceChange(volumeId, bi.m_putSize, 1);
			String[] delTmpFileInfo = new String[3];
	                delTmpFileInfo[0] = tmpFileKey;
        	        delTmpFileInfo[1] = archiveInfo[i];
                	delTmpFileInfo[2] = machInfo[i];
			delTmpFiles.addElement(delTmpFileInfo);

			isChksumDone=true;
		}

		arc_chksum_files.put(archiveInfo[i]+"::"+checksumVal, volumeId+"::"+fileKey);

        }
	boolean ok = false;
	long current = asysAgentData.getCurrentTimeMillis();
	long lastPutSize = bi.m_putSize;
        // Size stored for the row: m_putSizeAfter when it is set and different, e.g. 4096 put with
        // 3000 after stores 3000.
        if(bi.m_putSizeAfter>-1)
        {
                if(bi.m_putSizeAfter != bi.m_putSize)
                        lastPutSize = bi.m_putSizeAfter;
        }
        ok = ps.insertCallContentElementEx(bi.m_putId, volumeId, fileKey, lastPutSize, current, current, 1,
                cclass, "", checkHint, current, retention, (checksumVal!=null && !checksumVal.equals("0"))?checksumVal:"", m_isUnicode, err);

	if(!ok)
	    {
	    // Release the reserved space of this item unless the checksum path already did
	    if(!isChksumDone)
	    	m_env.m_volumes.cancelSpaceChange(bi.m_putVol, lastPutSize, bi.m_blockSize);

	    ts.m_resRcode = 3;
	    ts.m_resReason = 6709;
	    ts.m_resDefMsg = "Error inserting into the asysContentElement table (%1).";
	    ts.m_resIns1 = err.toString();
	    ts.m_state = 8;
	    try{ps.close();} catch(SQLException se){}
	    resetData(nt, ts);
	    return;
	    }
	}
    // OK - add them all
    boolean ok = ps.execute(err);
    if(!ok)
	{
	ts.m_resRcode = 3;
	ts.m_resReason = 6709;
	ts.m_resDefMsg = "Error inserting into the asysContentElement table (%1).";
	ts.m_resIns1 = err.toString();
	ts.m_state = 8;
	try{ps.close();} catch(SQLException se){}
	resetData(nt, ts);
	return;
	}

    // Now  update volumes - grouping space changes together
    long tSysSize = 0;
    // Volume updates are grouped: consecutive sorted items on the same volume add up their system
    // sizes and are committed once. Sorted items V1, V1, V2 produce two commitSpaceChange calls,
    // the first carrying both V1 sizes.
    long tSysSizeAfter = 0;
    Vector batchPuts = m_env.sortBatchItem(nt.m_batchPuts);
    String tmpVol = "";
    int tmpBlockSize = 0;
    int tmpAlgorithm = 0;
    // Grouping merges only neighbours, so it depends on the order sortBatchItem returns.
    for(int i=0; i<batchPuts.size(); i++)
	{
	int spaceChange = 0;
	nativeTrans.batchItem bi = (nativeTrans.batchItem)batchPuts.elementAt(i);
	// Items with usage algorithms 3 and 4 get no space commit here. They are skipped, and later
	// items are still processed.
	if((bi.m_UsageAlgorithm==3 || bi.m_UsageAlgorithm==4))
		continue;

	// The group adds the getSystemSize result for each item's size and block size, and the commit
	// receives the block size and usage algorithm of the group's last item.
	long sysSize = m_env.m_volumes.getSystemSize(bi.m_putSize, bi.m_blockSize);
	tSysSize += sysSize;
	if(bi.m_putSizeAfter > -1)
	{
		if(bi.m_putSize != bi.m_putSizeAfter)
		{
			long sysSizeAfter = m_env.m_volumes.getSystemSize(bi.m_putSizeAfter, bi.m_blockSize);
			tSysSizeAfter += sysSizeAfter;
		}
	}

	tmpVol = bi.m_putVol;
	tmpBlockSize = bi.m_blockSize;
	tmpAlgorithm = bi.m_UsageAlgorithm;

	// This keeps adding sizes while the next item stays on the same volume and is not skipped for
	// algorithm 3 or 4. It falls through to commit when the volume changes or at the last item.
	nativeTrans.batchItem nextBi = (i<(batchPuts.size()-1)) ? (nativeTrans.batchItem)batchPuts.elementAt(i+1) : null;
	if(nextBi != null && tmpVol.equals(nextBi.m_putVol) && nextBi.m_UsageAlgorithm!=3 && nextBi.m_UsageAlgorithm!=4) continue;

        // A group with no changed sizes has tSysSizeAfter 0, which is sent as -1, the value the
        // single-item paths pass when there is no after-size.
        if(tSysSizeAfter < 1)
                 tSysSizeAfter = -1;

	// The same token, nt's latest, is passed for every group.
	spaceChange = m_env.m_volumes.commitSpaceChange(ccon, tmpVol, tmpAlgorithm,
				tSysSize, tSysSizeAfter, tmpBlockSize, m_env.m_kernal.m_shell.m_farmEnabled, m_isUnicode, err,nt.getVolumeToken());
	if(spaceChange != 0)
	    {
	    ts.setAllPoolRollback();
	    ts.m_resRcode = 3;
	    ts.m_resReason = 6711;
	    ts.m_resDefMsg = "Error updating volume %1 status record. (%2).";
	    ts.m_resIns1 = bi.m_putVol;
	    ts.m_resIns2 = err.toString();
	    ts.m_state = 8;
	    resetData(nt, ts);
	    return;
	    }
	// the next volume's group starts from zero
	tSysSize = 0;
	tSysSizeAfter = 0;
	}
    // Now commit both database pools
    ts.setPoolCommit(m_env.m_dbPool);
    ts.setPoolCommit(m_env.m_dbPool_Content);

    // Ask the archive agents to delete the checksum temp files
    if(asysAgentData.m_checkSum == 1940)
    {
        if(delTmpFiles.size() > 0)
        {
                for(int i=0; i<delTmpFiles.size(); i++)
                {
                String[] delTmpFileInfo = (String[])delTmpFiles.get(i);

                asysTransact notify = m_env.m_kernal.m_shell.newTransact(asysCmnd.DATA_DELETEFILE, 1);
                asysParmFile pf = new asysParmFile();
                pf.m_key = delTmpFileInfo[0];
                pf.m_subCmd = 1;
                notify.m_data = pf;
                m_env.m_kernal.m_shell.send(notify, delTmpFileInfo[1], delTmpFileInfo[2]);
                }
        }
    }
    nt.m_action = nativeTrans.NEXTSTAGE;
    }

private int calcCheckhint(int age, int access, cclassSnapshot ss, String uData, Vector archives, Vector caches)
    {
    // Now calculate the 'After' or 'False' values of the conditions. Return the lowest number
    StringBuffer err = new StringBuffer();
    // The start value 2000000000 is returned when there are no conditions to test.
    int lowest = 2000000000;
    int cnt = ss.getOngoingCount();
    // Ongoing conditions are used when there are any; reachable-before conditions are used only
    // when there are none.
    if(cnt>0)
        {
        // Are ongoing state conditions - return the lowest one from the 'False' value of each condition
        for(int i=0; i<cnt; i++)
            {
            String expr = ss.getOngoingCondition(i);
            asysContentParser parser = new asysContentParser();
            parser.parse(expr);
            int tst;
            // A condition that isOngoingIncluded reports for these archives and caches uses
            // calcCheckHintFalse; otherwise calcCheckHint is used.
            if(ss.isOngoingIncluded(i, archives, caches))
                {
                tst = parser.calcCheckHintFalse(age, access, archives, uData, err);
                // A parser error or a result equal to age becomes 0, which forces the minimum to
                // 0. err is shared and not cleared, so after one error every later condition also
                // yields 0.
                if((err.length()>0)||(tst==age))
                    {
                    tst=0;
                    }
                }
            else
                {
                tst = parser.calcCheckHint(age, access, archives, uData, err);
                if((err.length()>0)||(tst==age))
                    {
                    tst=0;
                    }
                }
            if(tst < lowest)
                lowest=tst;
            }
        }
    else
        {
        // No ongoing states - find all the reachable before's and set to the lowest of their 'After' values
        cnt = ss.getRBeforeCount();
        for(int i=0; i<cnt; i++)
            {
            // Find the lowest checkHint to the 'False' of this condition
            String expr = ss.getRBeforeCondition(i);
            asysContentParser parser = new asysContentParser();
            parser.parse(expr);
            int tst;
            if(ss.isRBeforeIncluded(i, archives, caches))
                {
                tst = parser.calcCheckHintFalse(age, access, archives, uData, err);
                if((err.length()>0)||(tst==age))
                    {
                    tst=0;
                    }
                }
            else
                {
                tst = parser.calcCheckHint(age, access, archives, uData, err);
                if((err.length()>0)||(tst==age))
                    {
                    tst=0;
                    }
                }
            if(tst < lowest)
                lowest=tst;
            }

        cnt = ss.getRBeforeCount();
        for(int i=0; i<cnt; i++)
            {
            // Find the lowest checkHint to the 'False' of this condition
            String expr = ss.getRBeforeCondition(i);
            asysContentParser parser = new asysContentParser();
            parser.parse(expr);
            int tst;
            if(ss.isRBeforeIncluded(i, archives, caches))
                {
                tst = parser.calcCheckHintFalse(age, access, archives, uData, err);
                if((err.length()>0)||(tst==age))
                    {
                    tst=0;
                    }
                }
            else
                {
                tst = parser.calcCheckHint(age, access, archives, uData, err);
                if((err.length()>0)||(tst==age))
                    {
                    tst=0;
                    }
                }
            if(tst < lowest)
                lowest=tst;
            }
        }
    // e.g. candidate values 900, 0 and 1200 return 0; with no conditions the result is 2000000000.
    return lowest;
    }


private void startSingleRetreive(asysTransState ts, nativeTrans nt)
    {
    // Retrieval of content.
    // If there are no locations, then find the element's archives and select an archive
    // Otherwise - proceed with archive/file list in nt.m_locs
    nt.m_action = nativeTrans.QUIT;
    // EID arrives as an external id and is converted. The unconverted form is kept as m_fullId,
    // from which the filter helpers take the document type after the last '::'.
    String eid = nt.m_orgParms.getValue("EID");
    String fullId = eid;
    eid = nativeCmdUsrElement.convertExternalId(eid);
    String file = nt.m_orgParms.getValue("FILE");
    String filters = nt.m_orgParms.getValue("FILTER");
    String filterParms = nt.m_orgParms.getValue("FILTERPARMS");

    Object con = ts.m_db.getCon(m_env.m_dbPool);
    if(con == null)
        {
        ts.m_state=1;
        ts.m_db.m_needPool=m_env.m_dbPool;
        return;
        }

    StringBuffer err = new StringBuffer();
    // Locations are loaded only when m_locs is null, so a re-entry after a wait reuses them.
    if(nt.m_locs == null)
        {
        nt.m_elementId = eid;
        nt.m_srcFile = file;
        nt.m_userFilters = filters;
        nt.m_userFilterParms = filterParms;
        nt.m_fullId = fullId;
        // Must find the archives / volumes that this element is in
        Object mcon = ts.m_db.getCon(m_env.m_mainPool);
        // mcon and ccon may be null here. loadDetails receives them as they are, and their
        // nullness is examined only when it fails without an error message.
        Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
        if(!nativeSql.getElementArchives((Connection)con, eid, 
                                           nt, m_dbType, m_prefix, err))
            {
            ts.m_resRcode = 3;
            ts.m_resReason = 6715;
            ts.m_resDefMsg = "Error reading or accessing the asysContentElement table. (%1).";
            ts.m_resIns1 = err.toString();
            ts.m_state = 8;
            return;
            }
        if(nt.m_locs.size()==0)
            {
            ts.m_resRcode = 3;
            ts.m_resReason = 6716;
            ts.m_resDefMsg = "There are no available archives that can access content for element %1.";
            ts.m_resIns1 = eid;
            ts.m_state = 8;
            return;
            }

        // A domain snapshot is built only when there are several locations; it supplies
        // selectNextArchive's archive choice for each try, ranked from the client's hostname and
        // ipaddr.
        if(nt.m_locs.size()>1)
            {
            // Must determine the 'access' value for each of these archives
            // to use in state condition processing
            domainSnapshot dss = new domainSnapshot();
            dss.setSource(nt.m_orgParms.getValue("hostname"), 
                nt.m_orgParms.getValue("ipaddr"), 
                2);
            for(int i=0; i<nt.m_locs.size(); i++)
                {
                nativeTrans.ContentLoc cloc=(nativeTrans.ContentLoc)nt.m_locs.elementAt(i);
                String archiveId = getVolumeArchive(ts, cloc.m_volumeId, err);
                // When getVolumeArchive returns '' it has already set a wait or error 6703.
                if(archiveId.equals(""))
                    return;
                dss.setArchive(archiveId);
                }
            boolean domainOk = dss.loadDetails(mcon, ccon, 
                m_env.m_shEngineDefs, m_env.m_domains, m_env.m_archives, err);
    
            if((!domainOk)&&(err.length()>0))
                {
                ts.m_resRcode = 3;
                ts.m_resReason = 6759;
                ts.m_resDefMsg = "Error accessing the domain details from the database (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
                return;
                }
            // A failure with empty err is treated as a missing connection: the main pool is waited
            // for first, then the content pool.
            if((!domainOk))
                {
                if(mcon == null)
                    {
                    ts.m_state=1;
                    ts.m_db.m_needPool=m_env.m_mainPool;
                    }
                else if(ccon == null)
                    {
                    ts.m_state=1;
                    ts.m_db.m_needPool=m_env.m_dbPool_Content;
                    }
                return;
                }
            nt.m_domainInfo = dss;
            }
        }
    // State rules come from the first location's content class; a snapshot already on nt is
    // reused.
    nativeTrans.ContentLoc cloc=(nativeTrans.ContentLoc)nt.m_locs.elementAt(0);
    if(cloc.m_contentClassId.length()>0)
        {
        // Must retrieve the state machine details for this content class
        cclassSnapshot ss = (cclassSnapshot)nt.m_cclass;
        if(ss == null)
            {
            Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
            ss = m_env.m_cclasses.getSnapshot(ccon, cloc.m_contentClassId, err);
            // A null snapshot with no error text is taken as an unavailable content pool, so the
            // stage waits and runs again.
            if((ss==null)&&(err.length()==0))
                {
                // Temporarily unavailable
                ts.m_state=1;
                ts.m_db.m_needPool=m_env.m_dbPool_Content;
                return;
                }
            if(ss==null)
                {
                ts.m_resRcode = 3;
                ts.m_resReason = 6728;
                ts.m_resDefMsg = "Error accessing the content class or state definition tables (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
                return;
                }
            nt.m_cclass = ss;
            }
        }

    boolean cont=true;
    // beforeRetrieve may veto the retrieval; when it does, this stage ends with QUIT.
    if(nt.m_cclass != null)
        cont = m_env.m_cmdUserCClassRet.beforeRetrieve(ts, nt);

    // Must select an archive to use - then launch the retrieval task
    if(cont)
        {
        // selectNextArchive returns 0 after filling the target fields. On 1 it has set a wait or
        // an error, and the action stays QUIT.
        int gotOne = selectNextArchive(nt, ts);
        if(gotOne == 0)
            {
            nt.m_action = nativeTrans.FILEGET;
            nt.m_subState = 1;
            }
        }
    }

  //***************************************************************************
  //* Start the retrieval process.
  //***************************************************************************
  private void startBatchRetreive(asysTransState ts, nativeTrans nt) {

    // set the action
    nt.m_action = nativeTrans.QUIT;

    // get connection
    Object con = ts.m_db.getCon(m_env.m_dbPool);
    if (con == null) {
       ts.m_state     = 1;
       ts.m_db.m_needPool  = m_env.m_dbPool;
       return;
    }

    // Each bundle entry gets its own nativeTrans. Those that selectNextArchive accepts are
    // collected in nt.m_batchPuts, which here holds nativeTrans objects rather than batch items,
    // as retrieveBatchComplete expects.
    asysParmBundle pb = (asysParmBundle)nt.m_orgData;
    nt.m_batchPuts    = new Vector<nativeTrans>(pb.count());

    for(int k = 0; k < pb.count(); k++) {

      nativeTrans tt = new nativeTrans();
      asysParmHashtable ph         = (asysParmHashtable)pb.get(k);
      String eid         = ph.getValue("EID");
      String fullId      = eid;
      eid                = nativeCmdUsrElement.convertExternalId(eid);
      String file        = ph.getValue("FILE");
      String filters     = ph.getValue("FILTER");
      String filterParms = ph.getValue("FILTERPARMS");
      StringBuffer err = new StringBuffer();

      if (tt.m_locs == null) {

        // load archives for content element
        tt.m_elementId      = eid;
        tt.m_srcFile        = file;
        tt.m_userFilters    = filters;
        tt.m_userFilterParms= filterParms;
        tt.m_fullId         = fullId;
        Object mcon = ts.m_db.getCon(m_env.m_mainPool);
        Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
        if (nativeSql.getElementArchives((Connection) con, eid, tt, m_dbType, m_prefix, err) == false) {
          ts.m_resRcode   = 3;
          ts.m_resReason  = 6715;
          ts.m_resDefMsg  = "Error reading or accessing the asysContentElement table. (%1).";
          ts.m_resIns1    = err.toString();
          ts.m_state      = 8;
          return;
        }

        // if one was not found, error
        if (tt.m_locs.size() == 0) {
          ts.m_resRcode   = 3;
          ts.m_resReason  = 6716;
          ts.m_resDefMsg  = "There are no available archives that can access content for element %1.";
          ts.m_resIns1    = eid;
          ts.m_state      = 8;
          return;
        }

         // If there is more than one location, we need the domain info.
        if (tt.m_locs.size() > 1) {

          // get info for each archive and set it into this domainSnapshot
          domainSnapshot dss = new domainSnapshot();
          // The source host and address come from the outer request, so every entry is ranked for
          // the same client.
          dss.setSource(nt.m_orgParms.getValue("hostname"), nt.m_orgParms.getValue("ipaddr"), 2);

          for (int i = 0 ; i < tt.m_locs.size() ; i++) {
             nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc) tt.m_locs.elementAt(i);
             String archiveId = getVolumeArchive(ts, cloc.m_volumeId, err);
             if(archiveId.equals(""))
                return;

             dss.setArchive(archiveId);
          }

          // having loaded the data relevant to this request, load the rest of the data
          boolean domainOk = dss.loadDetails(mcon, ccon, m_env.m_shEngineDefs, m_env.m_domains, m_env.m_archives, err);

          if (domainOk == false && err.length()>0){
             ts.m_resRcode   = 3;
             ts.m_resReason  = 6759;
             ts.m_resDefMsg  = "Error accessing the domain details from the database (%1).";
             ts.m_resIns1    = err.toString();
             ts.m_state      = 8;
             return;
          } else if (domainOk == false){
             if (mcon == null) {
                ts.m_state     = 1;
                ts.m_db.m_needPool  = m_env.m_mainPool;
             } else if (ccon == null) {
                ts.m_state     = 1;
                ts.m_db.m_needPool  = m_env.m_dbPool_Content;
             }
             return;
          }
          tt.m_domainInfo = dss;
        }
      }

      // check the state rules for the current file location
      nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc) tt.m_locs.elementAt(0);
      if (cloc.m_contentClassId.length() > 0) {

        cclassSnapshot ss = (cclassSnapshot) tt.m_cclass;
        if (ss == null) {
          Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
          ss   = m_env.m_cclasses.getSnapshot(ccon, cloc.m_contentClassId, err);
          if (ss == null && err.length() == 0) {
            ts.m_state          = 1;
            ts.m_db.m_needPool  = m_env.m_dbPool_Content;
            return;
          } else if (ss == null) {
             ts.m_resRcode   = 3;
             ts.m_resReason  = 6728;
             ts.m_resDefMsg  = "Error accessing the content class or state definition tables (%1).";
             ts.m_resIns1    = err.toString();
             ts.m_state      = 8;
             return;
          }
          tt.m_cclass = ss;
        }
      }

      // see if the cmd center should override this...
      boolean cont = true;
      if(tt.m_cclass != null)
         cont = m_env.m_cmdUserCClassRet.beforeRetrieve(ts, tt);

      // An entry that is vetoed or has no usable archive is left out and the loop goes on. Errors
      // from the lookups above return at once with QUIT; FILESGET with subState 1 after the loop
      // sends the next call to retrieveBatchComplete.
      if (cont == true) {
        // select archive for retrieval
          int gotOne = selectNextArchive(tt, ts);
          if (gotOne == 0) {
            nt.m_batchPuts.addElement(tt);
          }
      }
    }

    nt.m_action = nativeTrans.FILESGET;
    nt.m_subState = 1;
  }

  // load the archives of a content element into the given transaction
  public boolean getElementArchives(asysTransState ts, String eid, nativeTrans nt) {
    // get connection
    Object con = ts.m_db.getCon(m_env.m_dbPool);
    if (con == null) {
       ts.m_state     = 1;
       ts.m_db.m_needPool  = m_env.m_dbPool;
       return false;
    }

    // Locations already loaded are kept and true is returned; false means a wait (state 1) or
    // error 6715 was set.
    if (nt.m_locs == null) {
      // load archives for content element
      nt.m_elementId      = eid;
      StringBuffer err = new StringBuffer();
      if (nativeSql.getElementArchives((Connection) con, eid, nt, m_dbType, m_prefix, err) == false) {
         ts.m_resRcode   = 3;
         ts.m_resReason  = 6715;
         ts.m_resDefMsg  = "Error reading or accessing the asysContentElement table. (%1).";
         ts.m_resIns1    = err.toString();
         ts.m_state      = 8;
         return false;
      }
    }

     return true;
   }


  //***************************************************************************
  //* Start the retrieval process.
  //***************************************************************************
  private void startArchiveRetreive(asysTransState ts, nativeTrans nt) {

    // set the action
    nt.m_action = nativeTrans.QUIT;

    // get the params
    String eid      = nt.m_orgParms.getValue("EID");
    String fullId   = eid;
    eid             = nativeCmdUsrElement.convertExternalId(eid);

    // get connection
    Object con = ts.m_db.getCon(m_env.m_dbPool);
    if (con == null) {
       ts.m_state     = 1;
       ts.m_db.m_needPool  = m_env.m_dbPool;
       return;
    }

    // get the data archive information if not done so already.
    // NOTE: For this retrieve request the state rules are not checked.
    StringBuffer err = new StringBuffer();
    // Locations are loaded once, as in the other retrieve paths. The domain snapshot is built even
    // for a single location and uses the loadDetails overload that takes no domain list.
    if (nt.m_locs == null) {

      // load archives for content element
      nt.m_elementId = eid;
      nt.m_fullId = fullId;
      Object mcon = ts.m_db.getCon(m_env.m_mainPool);
      Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
      if (nativeSql.getElementArchives((Connection) con, eid, nt, m_dbType, m_prefix, err) == false) {
         ts.m_resRcode   = 3;
         ts.m_resReason  = 6715;
         ts.m_resDefMsg  = "Error reading or accessing the asysContentElement table. (%1).";
         ts.m_resIns1    = err.toString();
         ts.m_state      = 8;
         return;
      }

      // if one was not found, error
      if (nt.m_locs.size() == 0) {
         ts.m_resRcode   = 3;
         ts.m_resReason  = 6716;
         ts.m_resDefMsg  = "There are no available archives that can access content for element %1.";
         ts.m_resIns1    = eid;
         ts.m_state      = 8;
         return;
      }

      // If there is at least one location, load the domain info.
      if (nt.m_locs.size() >= 1) {

         // get info for each archive and set it into this domainSnapshot
         domainSnapshot dss = new domainSnapshot();
         dss.setSource(nt.m_orgParms.getValue("hostname"), nt.m_orgParms.getValue("ipaddr"), 2);

         for (int i = 0 ; i < nt.m_locs.size() ; i++) {
            nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc) nt.m_locs.elementAt(i);
            String archiveId = getVolumeArchive(ts, cloc.m_volumeId, err);
            if(archiveId.equals(""))
               return;

            dss.setArchive(archiveId);
         }

         // having loaded the data relevant to this request, load the rest of the data
         boolean domainOk = dss.loadDetails(mcon, ccon, m_env.m_shEngineDefs, m_env.m_archives, err);

         if (domainOk == false && err.length()>0){
            ts.m_resRcode   = 3;
            ts.m_resReason  = 6759;
            ts.m_resDefMsg  = "Error accessing the domain details from the database (%1).";
            ts.m_resIns1    = err.toString();
            ts.m_state      = 8;
           return;
         } else if (domainOk == false){
            if (mcon == null) {
               ts.m_state     = 1;
               ts.m_db.m_needPool  = m_env.m_mainPool;
            } else if (ccon == null) {
               ts.m_state     = 1;
               ts.m_db.m_needPool  = m_env.m_dbPool_Content;
            }
            return;
         }
         nt.m_domainInfo = dss;
      }
    }

    // handleCompoundTrans sends every OPRETRIEVEARC call to the start method regardless of
    // m_subState.
    nt.m_action = nativeTrans.ARCINFOGET;
    nt.m_subState = 1;
  }

  //***************************************************************************
  //* Update the tables with RetrieveFile request results.
  //***************************************************************************
  private void retrieveSingleComplete(asysTransState ts, nativeTrans nt) {

    // set the action
    nt.m_action = nativeTrans.QUIT;

    // get the results
    if (nt.m_getRcode.equals("0")) {

        // get connection
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        if (con == null) {
           ts.m_state     = 1;
           ts.m_db.m_needPool  = m_env.m_dbPool;
           return;
        }

        // update the last access time in the archive cache
        StringBuffer err = new StringBuffer();
        // The cache holding copies of the target archive is looked up on the content pool. An
        // empty cacheId means no cache and skips the cache-object update.
        Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
        String cacheId = m_env.m_caches.getArchiveCache(ccon, nt.m_targetAgent, err);
        long current = asysAgentData.getCurrentTimeMillis();
        // If the cache lookup fails, the method ends with an error result, and the access times
        // are not updated.
        if (err.length()>0) {
           ts.m_resRcode   = 3;
           ts.m_resReason  = 6705;
           ts.m_resDefMsg  = "Error accessing the xvarm cache definition tables (%1).";
           ts.m_resIns1    = err.toString();
           ts.m_state      = 8;
           return;
        }

        // update
        if (cacheId.length()>0) {
           if (nativeSql.updateCacheObjectAccess((Connection) con, cacheId, nt.m_elementId, current, m_isUnicode, m_prefix, err) == false) {
              ts.m_resRcode   = 3;
              ts.m_resReason  = 6758;
              ts.m_resDefMsg  = "Error updating asysCacheObject table for last access time (%1).";
              ts.m_resIns1    = err.toString();
              ts.m_state      = 8;
           return;
           }
        }
        // update archive stats data
        m_env.m_stats.update("Retrieves", 1);

        // update the last access time in the asysContentElement table
        if (nativeSql.updateContentElementAccess((Connection) con, nt.m_elementId, nt.m_targetVol, current, m_isUnicode, m_prefix, err) == false) {
            ts.m_resRcode   = 3;
            ts.m_resReason  = 6718;
            ts.m_resDefMsg  = "Error updating the asysContentElement table.  The last access time is not correct. (%1).";
            ts.m_resIns1    = err.toString();
            ts.m_state      = 8;
            return;
        }

        // ask the db pool to commit the updates
        ts.setPoolCommit(m_env.m_dbPool);

        // State 8 ends the transaction with m_orgParms as the result; dstEid and engine are added
        // only for engines with post-processing.
        ts.m_state      = 8;
        if (m_env.m_kernal.hasPostProcs(ts.m_engine))  {
            nt.m_orgParms.setValue("dstEid", nt.m_elementId);
            nt.m_orgParms.setValue("engine", ts.m_engine);
        }
      ts.m_resParm = nt.m_orgParms;
    }
    else {
        // some error
        // try the next location.
        // don't set an error in the transState yet as there may be another opportunity
        // to retrieve...

      m_log.logMessage(6717, "Error (%1) retrieving content to a client file from archive %2.  Other archives will be tried.", nt.m_getErrMsg, nt.m_targetAgent);

      // After a failed get the next location is tried, and FILEGET sends the next call back here.
      // When none is left, selectNextArchive has recorded error 6716.
      int gotOne = selectNextArchive(nt, ts);
      if (gotOne == 0) {
        nt.m_action = nativeTrans.FILEGET;
        nt.m_subState = 1;
      }
    }
  }

  //***************************************************************************
  //* Update the tables with BatchRetrieve request results.
  //***************************************************************************
  private void retrieveBatchComplete(asysTransState ts, nativeTrans nt) {

    // set the action
    nt.m_action = nativeTrans.QUIT;

    // get the results
    if (nt.m_getRcode.equals("0")) {

    // get connection
    Object con = ts.m_db.getCon(m_env.m_dbPool);
    if (con == null) {
       ts.m_state     = 1;
       ts.m_db.m_needPool  = m_env.m_dbPool;
       return;
    }

      // update the last access time for each element in the archive cache
      StringBuffer err = new StringBuffer();
      Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
      // With post-processing, batchItems collects the element ids separated by commas, e.g.
      // 'E1,E2,E3', returned as dstEid.
      StringBuffer batchItems = null ;

      if (m_env.m_kernal.hasPostProcs(ts.m_engine))
         batchItems = new StringBuffer() ;

      for (int i = 0; i < nt.m_batchPuts.size(); i++) {

        nativeTrans tt = (nativeTrans)nt.m_batchPuts.get(i);

        if (batchItems != null) {
            batchItems.append(tt.m_elementId);
            if (i < nt.m_batchPuts.size() - 1)
                batchItems.append(",");
        }

        long current = asysAgentData.getCurrentTimeMillis();
        String cacheId = m_env.m_caches.getArchiveCache(ccon, tt.m_targetAgent, err);
        // A cache lookup error returns with QUIT and no result fields set.
        if (err.length() > 0) {
            return;
        }

        if (cacheId.length() > 0) {
          if (nativeSql.updateCacheObjectAccess((Connection) con, cacheId, tt.m_elementId, current, m_isUnicode, m_prefix, err) == false) {
             ts.m_resRcode   = 3;
             ts.m_resReason  = 6758;
             ts.m_resDefMsg  = "Error updating asysCacheObject table for last access time (%1).";
             ts.m_resIns1    = err.toString();
             ts.m_state      = 8;
             return;
          }
        }
        // update archive stats data
        m_env.m_stats.update("Retrieves", 1);

        // update the last access time in the asysContentElement table
        if (nativeSql.updateContentElementAccess((Connection) con, tt.m_elementId, tt.m_targetVol, current, m_isUnicode, m_prefix, err) == false) {
            ts.m_resRcode   = 3;
            ts.m_resReason  = 6718;
            ts.m_resDefMsg  = "Error updating the asysContentElement table.  The last access time is not correct. (%1).";
            ts.m_resIns1    = err.toString();
            ts.m_state      = 8;
            return;
        }
      }
      // ask the db pool to commit the updates
      ts.setPoolCommit(m_env.m_dbPool);

      ts.m_state      = 8;
      ts.m_resParm = nt.m_orgParms;
      if (batchItems!=null) {
        nt.m_orgParms.setValue("dstEid", batchItems.toString());
        nt.m_orgParms.setValue("engine", ts.m_engine);
      }
    }
    else {

        // The error text is expected as 'message -> elementId': 'read error -> E7' selects E7, and
        // only that entry gets a next archive. Text without ' -> ', or with an id not in the
        // batch, fails the batch with error 6717.
        String tmpEids[] = nt.m_getErrMsg.split(" -> ");
        boolean isMatched = false;
        if ((tmpEids != null) && (tmpEids.length > 1)) {

            String errorEid = tmpEids[1].trim();
            int gotOne = 1;
            for (int i = 0; i < nt.m_batchPuts.size(); i++) {
                nativeTrans tt = (nativeTrans) nt.m_batchPuts.get(i);
                if (errorEid.equals(tt.m_elementId) == true) {
                    isMatched = true;
                    // Only the failed entry's m_curTry advances; FILESGET with subState 1 sends
                    // the next call back to this method.
                    gotOne = selectNextArchive(tt, ts);
                    if (gotOne == 0) {
                        nt.m_action = nativeTrans.FILESGET;
                        nt.m_subState = 1;
                    }
                    break;
                }
            }
        }

        if (isMatched == false) {
            ts.m_resRcode = 3;
            ts.m_resReason = 6717;
            ts.m_resDefMsg = "Error (%1) retrieving content to a client file from archive %2.  Other archives will be tried.";
            ts.m_resIns1 = nt.m_getErrMsg;
            ts.m_resIns2 = nt.m_targetAgent;
            ts.m_state = 8;
            return;
        } else {
            // try the next location.
            // don't set an error in the transState yet as there may be another opportunity
            // to retrieve...
            m_log.logMessage(6717, "Error (%1) retrieving content to a client file from archive %2.  Other archives will be tried.", nt.m_getErrMsg, nt.m_targetAgent);
            // The log message is written even when selectNextArchive found no further archive and
            // recorded an error.
            return;
        }
    }
  }

  //***************************************************************************
  //* Handle the GetContentKey request.
  //***************************************************************************
  private void handleGetContentKey(asysTransState ts, asysParmHashtable p) {

    String eid         = p.getValue("EID");
    eid                = nativeCmdUsrElement.convertExternalId(eid);
    String filters     = p.getValue("FILTER");
    String filterParms = p.getValue("FILTERPARMS");
    // CONTENTINDEX is required and must be numeric, since it is parsed without a check; its value
    // n selects the n-th archive choice below.
    String cIndex      = p.getValue("CONTENTINDEX");
    int    cIdx        = Integer.parseInt(cIndex);

    // get the content element record
    StringBuffer err = new StringBuffer();
    // The element record and USER_VIEW authorization are checked before any connection is taken; a
    // failure of either simply returns.
    nativeCmdUsrElement.cElement e = m_env.m_cmdUserElement.getElementRecord(ts, eid, err);
    if (e == null)
       return;
    if (m_env.beenAuthorized(ts, eid, e.m_userSClass, "USER_VIEW") == false) {
       return;
    }

    Object con = ts.m_db.getCon(m_env.m_dbPool);
    if (con == null) {
       ts.m_state     = 1;
       ts.m_db.m_needPool  = m_env.m_dbPool;
       return;
    }

    nativeTrans nt = new nativeTrans();
    Object mcon = ts.m_db.getCon(m_env.m_mainPool);
    Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
    nt.m_userFilters    = filters;
    nt.m_userFilterParms= filterParms;
    if (nativeSql.getElementArchives((Connection) con, eid, nt, m_dbType, m_prefix, err) == false) {
       ts.m_resRcode   = 3;
       ts.m_resReason  = 6715;
       ts.m_resDefMsg  = "Error reading or accessing the asysContentElement table. (%1).";
       ts.m_resIns1    = err.toString();
       ts.m_state      = 8;
       return;
    }

    // if one was not found, error
    if (nt.m_locs.size() == 0) {
       ts.m_resRcode   = 3;
       ts.m_resReason  = 6716;
       ts.m_resDefMsg  = "There are no available archives that can access content for element %1.";
       ts.m_resIns1    = eid;
       ts.m_state      = 8;
       return;
    }

    // If there is more than one location, we need the domain info.
    if (nt.m_locs.size() > 1) {

       // get info for each archive and set it into this domainSnapshot
       domainSnapshot dss = new domainSnapshot();
       dss.setSource(p.getValue("hostname"), p.getValue("ipaddr"), 2);

       for (int i = 0 ; i < nt.m_locs.size() ; i++) {
          nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc) nt.m_locs.elementAt(i);
          String archiveId = getVolumeArchive(ts, cloc.m_volumeId, err);
          if(archiveId.equals(""))
             return;

          dss.setArchive(archiveId);
       }

       // having loaded the data relevant to this request, load the rest of the data
       boolean domainOk = dss.loadDetails(mcon, ccon, m_env.m_shEngineDefs, m_env.m_domains, m_env.m_archives, err);

       if (domainOk == false && err.length()>0){
          ts.m_resRcode   = 3;
          ts.m_resReason  = 6759;
          ts.m_resDefMsg  = "Error accessing the domain details from the database (%1).";
          ts.m_resIns1    = err.toString();
          ts.m_state      = 8;
          return;
       } else if (domainOk == false){
          if (mcon == null) {
             ts.m_state     = 1;
             ts.m_db.m_needPool  = m_env.m_mainPool;
          } else if (ccon == null) {
             ts.m_state     = 1;
             ts.m_db.m_needPool  = m_env.m_dbPool_Content;
          }
          return;
       }
       nt.m_domainInfo = dss;
    }

    // make sure there are at least cIdx locations
    if (nt.m_locs.size() < cIdx) {
       ts.m_resRcode   = 3;
       ts.m_resReason  = 6716;
       ts.m_resDefMsg  = "There are no available archives that can access content for element %1.";
       ts.m_resIns1    = eid;
       ts.m_state      = 8;
       return;
    }

    // select the archive retrieval request
    for (int i = 0; i < cIdx; i++) {
       // selectNextArchive is called cIdx times, and each success advances m_curTry, so cIdx 2
       // leaves the second choice in the target fields; with cIdx 0 no choice is made.
       int gotOne = selectNextArchive(nt, ts);
       if (gotOne != 0) return;
    }

    // build the key
    // key = agent###machine###port###volId###fileSize###filekey###filter###filterParms
    StringBuffer key = new StringBuffer();
    // e.g. 'A1###host###7000###V1###1024###k1###F1###P1'; empty filters leave empty fields between
    // the separators.
    key.append(nt.m_targetAgent);
    key.append("###");
    key.append(nt.m_targetMach);
    key.append("###");
    key.append(nt.m_targetPort);
    key.append("###");
    key.append(nt.m_targetVol);
    key.append("###");
    key.append(nt.m_fileSize);
    key.append("###");
    key.append(nt.m_fileKey);
    key.append("###");
    key.append(nt.m_filters);
    key.append("###");
    key.append(nt.m_filterParms);

    // The key goes back as a single name/value pair called 'key', together with state 8.
    asysParmNameValue nv = new asysParmNameValue();
    nv.m_name = "key";
    nv.m_value = key.toString();
    ts.m_resData = nv;
    ts.m_state = 8;
  }

	private void handleGetContentArchives(asysTransState ts, asysParmHashtable p)
	{
		// Uses the lowercase 'eid' parameter, unlike the 'EID' read by the compound stages.
		String eid = p.getValue("eid");
		// Get cached record (or seed cache).
		eid = nativeCmdUsrElement.convertExternalId(eid);

		StringBuffer err = new StringBuffer();	
		nativeCmdUsrElement.cElement e = m_env.m_cmdUserElement.getElementRecord(ts, eid,
			err);
		if (e == null)
			return;

		// Must have USER_VIEW authorization, overall.
		if (!m_env.beenAuthorized(ts, eid,
			e.m_userSClass, "USER_VIEW"))
			return;

		Object con = ts.m_db.getCon(m_env.m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;
		}

		nativeTrans nt = new nativeTrans();
		// Get list of archives and volumes.
		boolean rc = nativeSql.getElementArchives((Connection)con, eid,
			nt,
			m_dbType, m_prefix,
			err);
		if (!rc) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6715;
			ts.m_resDefMsg = "Error reading or accessing the asysContentElement table. (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
			return;
		}

		// Result table with columns ARCHIVEID, VOLUMEID and EXPIRATION, one row per stored
		// location.
		asysParmResult res = new asysParmResult();
		res.getColumnList().setValues("ARCHIVEID", "VOLUMEID", "EXPIRATION");
		res.getColumnClass().setValues("", "", "");
		
		for (int i = 0; i < nt.m_locs.size(); i++)
		{
			nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc)nt.m_locs.elementAt(i);
			
			String archiveId = getVolumeArchive(ts, cloc.m_volumeId, err);			
			if (archiveId.equals(""))
				return;
			
			asysParmVector row = new asysParmVector();
			// Expiration in milliseconds is the write date plus retention seconds times 1000;
			// written at 1,000,000 ms with 60 s retention gives 1,060,000. Retention -1 gives -1,
			// and 0 or other negative values give the write date itself.
			long temp = cloc.m_writeDate.getTime();
			if (cloc.m_retentionPeriod > 0)
				temp = temp + (1000L * cloc.m_retentionPeriod);
			else if (cloc.m_retentionPeriod == -1)
				temp = -1;
			row.setValues("","",
				archiveId,cloc.m_volumeId,
				Long.toString(temp));
			res.add(row);
		}
		
		ts.m_resData = res;
		ts.m_state = 8;
		return;
		
	}
	
	/**
	 * Replaces the user data text of one element. The connection is taken before the element
	 * lookup and the USER_UPDATE check, so a pool wait repeats nothing else; the update is
	 * committed through setPoolCommit.
	 */
	private void handleUpdContentUserData(asysTransState ts, asysParmHashtable p)
	{
		Object con = ts.m_db.getCon(m_env.m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;
		}


		String eid = p.getValue("eid");			
		eid = nativeCmdUsrElement.convertExternalId(eid);

		String uData = p.getValue("udata");

		StringBuffer err = new StringBuffer();
		nativeCmdUsrElement.cElement e = m_env.m_cmdUserElement.getElementRecord(ts, eid,
			err);
		if (e == null) {
			return;
		}

		// Must have USER_UPDATE authorization, overall.
		if (!m_env.beenAuthorized(ts, eid,
			e.m_userSClass, "USER_UPDATE"))
			return;

		if (!nativeSql.updateElementContentUserData((Connection)con,
			eid, uData, 0, m_isUnicode, m_prefix, err)) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6796;
			ts.m_resDefMsg = "Error updating user data in asysContentElement (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
			return;
		}

		ts.setPoolCommit(m_env.m_dbPool);
		ts.m_state = 8;
		return;
	}
	
	/**
	 * Points an element's content at a new file key and size on volume volid, which is passed as
	 * both the old and the new volume. A missing or non-numeric filesize becomes 0; 0 skips the
	 * update and reports error 6709 with err possibly empty, and a failed update reports the same
	 * error.
	 */
	private void handleUpdContentKey(asysTransState ts, asysParmHashtable p)
	{
		Object con = ts.m_db.getCon(m_env.m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;
		}


		String eid = p.getValue("eid");
		eid = m_env.m_cmdUserElement.convertExternalId(eid);

		String filekey = p.getValue("filekey");
		String volid = p.getValue("volid");
		String filesize = p.getValue("filesize");
		long lFilesize = 0;
		try{
			lFilesize = Long.parseLong(filesize);
		}
		catch(Exception e)
		{
		}
		

		StringBuffer err = new StringBuffer();
		nativeCmdUsrElement.cElement e = m_env.m_cmdUserElement.getElementRecord(ts, eid,
			err);
		if (e == null) {
			return;
		}

		// Must have USER_UPDATE authorization, overall.
		if (!m_env.beenAuthorized(ts, eid,
			e.m_userSClass, "USER_UPDATE"))
			return;

		if (lFilesize != 0)
		{
			boolean success = nativeSql.updateContentElement((Connection)con, eid, volid, volid, filekey, lFilesize, "", "", m_isUnicode, m_prefix, err);
			if (success)
			{
				ts.setPoolCommit(m_env.m_dbPool);
				ts.m_state = 8;
				return;
			}
		}
		
		ts.m_resRcode = 3;
		ts.m_resReason = 6709;
		ts.m_resDefMsg = "Error inserting into the asysContentElement table (%1).";
		ts.m_resIns1 = err.toString();
			
		ts.m_state = 8;
		return;
	}

	/**
	 * Reads the element's user data and check hint and returns them by writing 'udata' and
	 * 'checkhint' into the request table itself, which then becomes m_resParm.
	 */
	private void handleGetContentUserData(asysTransState ts, asysParmHashtable p)
	{
		Object con = ts.m_db.getCon(m_env.m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;
		}


		String eid = p.getValue("eid");			
		eid = nativeCmdUsrElement.convertExternalId(eid);
		StringBuffer err = new StringBuffer();

		nativeCmdUsrElement.cElement e = m_env.m_cmdUserElement.getElementRecord(ts, eid,
			err);
		if (e == null) {
			return;
		}

		// Must have USER_VIEW authorization, overall.
		if (!m_env.beenAuthorized(ts, eid,
			e.m_userSClass, "USER_VIEW"))
			return;

		StringBuffer uData = new StringBuffer();
		StringBuffer checkHint = new StringBuffer();
		if (!nativeSql.getElementContentUserData((Connection)con,
			eid, uData, checkHint, m_dbType, m_prefix, err)) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6797;
			ts.m_resDefMsg = "Error reading user data in asysContentElement (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
			return;
		}

		p.setValue("udata", uData.toString());
		p.setValue("checkhint", checkHint.toString());
		ts.m_resParm = p;

		ts.m_state = 8;
		return;
	}

	/**
	 * Calls a named stored procedure with up to three string parameters, p1 to p3, where numparms
	 * tells how many are used; success is committed on m_dbPool.
	 */
	private void handleStoredProc(asysTransState ts, asysParmHashtable p)
	{
		try { 
		Object con = ts.m_db.getCon(m_env.m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;
		}

		String storproc = p.getValue("storproc");
		// A missing or non-numeric numparms throws NumberFormatException, a kind of
		// IllegalArgumentException, which the catch at the end rethrows unchanged.
		int i =  Integer.parseInt(p.getValue("numparms")) ;
		String p1Value = p.getValue("p1");
		String p2Value = p.getValue("p2");
		String p3Value = p.getValue("p3");
	    
		StringBuffer sb = new StringBuffer();
		if (!nativeSql.callStoredProc((Connection)con,
			storproc, i, p1Value, p2Value, p3Value, sb)) {
			m_log.logMessage(6861,
				"An error occurred calling the user-defined stored procedure %1 - %2.",
				storproc, sb.toString());
			ts.m_resRcode = 3;
			ts.m_resReason = 6861; 
			ts.m_resDefMsg = "An error occurred calling the user-defined stored procedure %1 - %2."; 
			ts.m_resIns1 = storproc; 
			ts.m_resIns2 = sb.toString(); 
			ts.m_state = 8;
			return;
		}

		ts.setPoolCommit(m_env.m_dbPool);
		ts.m_state = 8;
		return;

		} catch ( IllegalArgumentException ex) { throw (ex); }
	}

	/**
	 * First delete stage. It turns every stored location of the element into a DeleteLoc holding
	 * archive, server real address, volume, key, size and volume settings. Setting m_delLocs makes
	 * handleCompoundTrans route the next call to deleteSingleComplete. A failed lookup returns
	 * with QUIT and m_delLocs still null, so a re-entry starts over.
	 */
	private void startSingleDelete(asysTransState ts, nativeTrans nt) {
	
		nt.m_action = nativeTrans.QUIT;
		
		String eid = nt.m_orgParms.getValue("EID");
		eid = nativeCmdUsrElement.convertExternalId(eid);
		// A non-empty dFileKey replaces the stored file key of every location.
		String dFileKey = nt.m_orgParms.getValue("dFileKey");	
		
		Object con = ts.m_db.getCon(m_env.m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;
		}
		StringBuffer err = new StringBuffer();
		nt.m_elementId = eid;
		
		boolean rc = nativeSql.getElementArchives((Connection)con,
													eid,
													nt, m_dbType, m_prefix,
													err);
		if (!rc) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6715;
			ts.m_resDefMsg = "Error reading or accessing the asysContentElement table. (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
			return;
		}
		Vector tmp = new Vector();
		for (int i = 0; i < nt.m_locs.size(); i++)
		{
			nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc)nt.m_locs.elementAt(i);

			String archiveId = getVolumeArchive(ts, cloc.m_volumeId, err);
			if (archiveId.equals(""))
				return;

			
			asysArchive.ArchiveClass archive = getArchive(ts, archiveId, err);
			if (archive == null)
				return;
					
			asysEngines.Server server = getServer(ts, archive.m_ServerId, err);
			if (server == null)
				return;
			
			nativeTrans.DeleteLoc dloc = nt.newDLoc();
			dloc.m_targetAgent = archiveId;
			// Delete notices are addressed with the server's m_RealAddress, whereas retrieval and
			// upload use m_Address.
			dloc.m_targetMach = server.m_RealAddress;
			dloc.m_targetPort = server.m_Port;
			dloc.m_targetVol = cloc.m_volumeId;
			dloc.m_fileKey = cloc.m_fileKey;
			dloc.m_blockSize = archive.m_blockSize;
			dloc.m_autoWritable = archive.m_autoWritable;
			dloc.m_UsageAlgorithm = archive.m_UsageAlgorithm;
			if (dFileKey != null && !dFileKey.equals(""))
			{
				dloc.m_fileKey = dFileKey;
			}	
			dloc.m_fileSize = cloc.m_fileSize;
			tmp.addElement(dloc);
		}
		nt.m_delLocs = tmp;

		nt.m_action = nativeTrans.NEXTSTAGE;
	}

	// Complete the delete operation: recover space and notify the target agents.
	private void deleteSingleComplete(asysTransState ts, nativeTrans nt) {

		// Update space and blob info.

		Object vcon = ts.m_db.getCon(m_env.m_dbPool);
		if (vcon == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			nt.m_action = nativeTrans.QUIT;
			return;
		}

		StringBuffer err = new StringBuffer();
		err.setLength(0);

		// Sort the delete locations.
		int checksumCount[];
		// Phase one recovers space for each sorted location; phase two, below, decides which files
		// the archive agents are asked to delete.
		Vector delLocs = m_env.sortDeleteLoc(nt.m_delLocs);
		checksumCount = new int[delLocs.size()];
		for (int i = 0; i < delLocs.size(); i++)
		{
			nativeTrans.DeleteLoc dloc = (nativeTrans.DeleteLoc)delLocs.elementAt(i);
		
			checksumCount[i] = 0;
		
			// With the 1940 checksum setting and a checksum on the location, getChksumCnt's count
			// decides: recoverSpace runs only when it is below 1, and phase two skips the delete
			// when it is above 0.
			if(asysAgentData.m_checkSum == 1940 && dloc.m_checksum != null)
			{
				int cnt = nativeSql.getChksumCnt((Connection)vcon,
					dloc.m_targetAgent, dloc.m_fileKey,
					(dloc.m_checksum == null || dloc.m_checksum.equals("0")) ? "" : dloc.m_checksum,
					m_dbType, m_prefix,
					err);
				
				checksumCount[i] = cnt;
			}			
			
			if (checksumCount[i] < 1)
			{
				// Volume space is recovered for the file size, and cache space too when the
				// archive has a cache.
				m_env.m_volumes.recoverSpace(
					vcon,
					dloc.m_targetVol,
					dloc.m_UsageAlgorithm,
					dloc.m_fileSize,
					dloc.m_blockSize,
					dloc.m_autoWritable,
					m_env.m_kernal.m_shell.m_farmEnabled,
					m_isUnicode,
					err);
				
				String cacheId = m_env.m_caches.getArchiveCache(
					vcon, dloc.m_targetAgent, err);
				
				if (cacheId.length() > 0)
				{
					m_env.m_caches.recoverSpace(
						vcon,
						cacheId,
						dloc.m_fileSize,
						m_env.m_kernal.m_shell.m_farmEnabled,
						m_isUnicode,
						err);			
				}
			}
		}

		// These range values live outside the loop. A later location whose key has a comma but is
		// checked without a new range, or an 'avm_m_' key, sees the range computed for an earlier
		// location, or '0' and '9' if none was computed.
		String strYear = "";
		String strMonth = "";
		String strDate = "";
		String strHour = "";
		String strBtwStart = "0";
		String strBtwEnd = "9";

			
		for (int i = 0; i < delLocs.size(); i++) {
			nativeTrans.DeleteLoc dloc = (nativeTrans.DeleteLoc)delLocs.elementAt(i);
	
			// Send each target agent a notification.
			String machSpec = dloc.m_targetMach + ":"
					+ Integer.toString(dloc.m_targetPort);
	
			asysTransact notify = m_env.m_kernal.m_shell.newTransact(asysCmnd.DATA_DELETEFILE, 1);

			asysParmFile pf = new asysParmFile();
			pf.m_key = dloc.m_fileKey;
			String separator = "";				

			// A comma after the first character marks a key holding several files; only such keys
			// get the element-id range and bundle checks below.
			if (dloc.m_fileKey.indexOf(',') > 0)
			{
				separator = ",";
			}			
				
			// Compute the range of element ids searched for other elements in the same bundle.
			if ( separator.length() > 0)
			{
				// Ids shorter than 10 characters are read as numbers and widened by 1000 each way,
				// zero-padded to the id's length: '0005000' gives '0004000' to '0006000'. A result
				// longer than the id, such as '999' + 1000 = '1999' or '500' - 1000 = '-500', is
				// replaced by the id itself. Non-numeric short ids throw NumberFormatException.
				if(nt.m_elementId.length() < 10 && nt.m_elementId != null && !nt.m_elementId.equals(""))
				{
					int intBtwStart = 0;
					int intBtwEnd = 0;
					intBtwStart = Integer.parseInt(nt.m_elementId) - 1000;
					intBtwEnd = Integer.parseInt(nt.m_elementId) + 1000;
					
					strBtwStart = Integer.toString(intBtwStart);
					strBtwEnd = Integer.toString(intBtwEnd);
					
					if(Integer.toString(intBtwStart).length() == nt.m_elementId.length())
					{
						strBtwStart = Integer.toString(intBtwStart);
					}
					else if(nt.m_elementId.length() > Integer.toString(intBtwStart).length())
					{
						int difflength = nt.m_elementId.length() - Integer.toString(intBtwStart).length();
						String formatPatten = "";
						for(int k = 0; k < difflength ; k++)
						{
							formatPatten = formatPatten + "0";
						}
						strBtwStart = Integer.toString(intBtwStart);
						strBtwStart = String.format(formatPatten + "%s", intBtwStart);
					}
					else
					{
						strBtwStart = nt.m_elementId;
					}
					
					if(Integer.toString(intBtwEnd).length() == nt.m_elementId.length())
					{
						strBtwEnd = Integer.toString(intBtwEnd);
					}
					else if(nt.m_elementId.length() > Integer.toString(intBtwEnd).length())
					{
						int difflength = nt.m_elementId.length() - Integer.toString(intBtwEnd).length();
						String formatPatten = "";
						for(int l = 0; l < difflength; l++)
						{
							formatPatten = formatPatten + "0";
						}
						strBtwEnd = Integer.toString(intBtwEnd);
						strBtwEnd = String.format(formatPatten + "%s", intBtwEnd);
					}
					else
					{
						strBtwEnd = nt.m_elementId;
					}
					
				}
				else
				{
					//elementid 속에 Yymmdd를 추출한다. 연, 월, 일, 시
					if(nt.m_elementId != null && !nt.m_elementId.equals(""))
					{
						// Longer ids are read as year, month, day and hour digits (yyyyMMddHH) and
						// need at least 10 characters.
						strYear = nt.m_elementId.substring(0,4);
						strMonth = nt.m_elementId.substring(4,6);
						strDate = nt.m_elementId.substring(6,8);
						strHour = nt.m_elementId.substring(8,10);
						strBtwStart = "";
						strBtwEnd = "";
					}				
		
					//월, 일, 시를 가지고 Start, End를 현재 Element의 ID기준으로 전, 후로 이동하면서 연, 월, 일, 시를 생성할려고 시도함(다음달, 다음날과 연계)
					if (strHour.equals("00"))
					{
						// The range runs from one hour before to two hours after the id's hour:
						// hour 14 gives hours 13 to 16 of the same date. Hour 00 starts at 23 of
						// the previous date, and hours 22 and 23 end at 00 or 01 of the next date.
						strBtwStart = nativeCmdUsrElement.getPrevDate(strYear,strMonth,strDate) + "23";
						strBtwEnd = strYear + strMonth + strDate + "02";
					}
					else if(strHour.equals("22"))
					{
						strBtwStart = strYear + strMonth + strDate + "21";
						strBtwEnd = nativeCmdUsrElement.getNextDate(strYear,strMonth,strDate) + "00";
					}
					else if(strHour.equals("23"))
					{
						strBtwStart = strYear + strMonth + strDate + "22";
						strBtwEnd = nativeCmdUsrElement.getNextDate(strYear,strMonth,strDate) + "01";
					}
					else if(!strHour.equals(""))
					{
						int iHour = Integer.parseInt(strHour);
						strBtwStart = strYear + strMonth + strDate + (iHour - 1 < 10 ? "0" : "") + Integer.toString(iHour - 1);
						strBtwEnd = strYear + strMonth + strDate + (iHour + 2 < 10 ? "0" : "") + Integer.toString(iHour + 2);
					}					
				}				
			}
			
			if (separator.length() > 0)
			{
				// Use the first comma-separated part of the file key.
				String keyVal = "";
				// pf.m_key becomes the first comma-separated part, e.g. 'f1.bin,2' sends 'f1.bin'.
				String[] keyParts = dloc.m_fileKey.split(separator);
				
				for (String s  : keyParts)
				{
					keyVal = s;
					break;
				}
				

				String[] keyVals = null;					

				pf.m_key = keyVal;
				
				// m_hBatchCount maps element ids to counts; a count above 1 skips the real
				// deletion of this bundle file.
				Integer bundleCnt = (Integer) nt.m_hBatchCount.get(nt.m_elementId);
				if (bundleCnt != null && bundleCnt > 1)
				{
					m_log.debug(4, "Other elementid in same bundle exists. and real file deletion passed.(%1)", nt.m_elementId, "");
					continue;
				}
				
				// getBundledCnt is asked with the prefix pattern 'part%' and the range; any
				// positive count keeps the file.
				int cnt = nativeSql.getBundledCnt((Connection)vcon,
						keyVal + "%", strBtwStart, strBtwEnd,
						m_dbType, m_prefix,
						err);
				
				if (cnt > 0)
				{
					continue;
				}
			}

			int pos = -1;
			// Keys containing 'avm_m_' are checked the same way, with the pattern '%segment%', the
			// segment running from 'avm_m_' to the next '/': 'x/avm_m_12/f' gives '%avm_m_12%'.
			if ((pos = dloc.m_fileKey.indexOf("avm_m_")) > -1)
			{
				String tmpStr = dloc.m_fileKey.substring(pos);
				
				String[] keyVals = tmpStr.split("/");
				
				int cnt = nativeSql.getBundledCnt((Connection)vcon,
						"%" + keyVals[0].trim() + "%", strBtwStart, strBtwEnd,
						m_dbType, m_prefix,
						err);
				
				if (cnt > 0)
				{
					continue;
				}
			}
			
			if (asysAgentData.m_checkSum == 1940 && dloc.m_checksum != null ) // 1. checksum이 활성화 및 있을 경우 2. 중복된 checksum 이 0일 경우에만 실제 삭제
			{
				if(checksumCount[i] > 0)
					continue;
			}
			
			// pf was built for every location, but only a location that passed all checks has it
			// sent.
			notify.m_data = pf;

			m_env.m_kernal.m_shell.send(notify, dloc.m_targetAgent, machSpec);
		}

		// Clear the bundle count cache.
		nt.m_hBatchCount.clear();
		
		// A nonzero m_cntNoAuth returns deleteall=No as a hint and logs message 6810 with that
		// count through the component log.
		if(nt.m_cntNoAuth != 0)
		{
			asysParmHashtable p = new asysParmHashtable();
			// return result as hint, empty all not completed.
			p.setValue("deleteall", "No");
			ts.m_resParm = p;	
		
			m_env.m_kernal.m_shell.m_compLog.logMessage(6810,
				"One or more elements were not emptied from the recycle bin. %1 elements were not authorized for deletion.",
					Integer.toString(nt.m_cntNoAuth) , "");
		}
		ts.m_state = 8;
		nt.m_action = nativeTrans.QUIT;
		return;
	
	}

	/**
	 * First stage of emptying the recycle bin or of a scheduled delete. It collects DeleteLocs,
	 * including each location's checksum, for every location of every element in m_emptyList, then
	 * sets m_delLocs and NEXTSTAGE so the next call goes to deleteSingleComplete. A null list
	 * yields error 6809 with an empty insert.
	 */
	private void startEmptyElements(asysTransState ts, nativeTrans nt) {

		nt.m_action = nativeTrans.QUIT;
		Object con = ts.m_db.getCon(m_env.m_dbPool);	
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;
		}
		
		StringBuffer err = new StringBuffer();

		asysParmList plist = (asysParmList)nt.m_emptyList;
		if (plist == null) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6809;
			ts.m_resDefMsg = "No elements in the empty list for the recycle bin. (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
			return;
		}

		Vector tmp = new Vector();
		for (int i = 0; i < plist.count(); i++) {
			asysParmHashtable h = (asysParmHashtable)plist.get(i);
			String eid = h.getValue("eid");
			eid = nativeCmdUsrElement.convertExternalId(eid);
			// getElementArchives fills nt.m_locs for this element, and the inner loop reads it
			// straight away.
			boolean rc = nativeSql.getElementArchives((Connection)con,
				eid,
				nt,
				m_dbType, m_prefix,
				err);
			if (!rc) {
				ts.m_resRcode = 3;
				ts.m_resReason = 6715;
				ts.m_resDefMsg = "Error reading or accessing the asysContentElement table. (%1).";
				ts.m_resIns1 = err.toString();
				ts.m_state = 8;
				return;
			}

			for (int j = 0; j < nt.m_locs.size(); j++)
			{
				nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc)nt.m_locs.elementAt(j);

				String archiveId = getVolumeArchive(ts, cloc.m_volumeId, err);
				if (archiveId.equals(""))
					return;
		
				asysArchive.ArchiveClass archive = getArchive(ts, archiveId, err);
				if (archive == null)
					return;
	
				asysEngines.Server server = getServer(ts, archive.m_ServerId, err);
				if (server == null)
					return;
				
				nativeTrans.DeleteLoc dloc = nt.newDLoc();
				dloc.m_targetAgent = archiveId;
				dloc.m_targetMach = server.m_RealAddress;
				dloc.m_targetPort = server.m_Port;
				dloc.m_targetVol = cloc.m_volumeId;
				dloc.m_fileKey = cloc.m_fileKey;
				dloc.m_fileSize = cloc.m_fileSize;
				dloc.m_blockSize = archive.m_blockSize;
				dloc.m_autoWritable = archive.m_autoWritable;
				dloc.m_UsageAlgorithm = archive.m_UsageAlgorithm;
				dloc.m_checksum = cloc.m_checksum;
				tmp.addElement(dloc);
			}
		}
		nt.m_delLocs = tmp;
		nt.m_action = nativeTrans.NEXTSTAGE;
		return;
	}	

/**
  * this class handles user content commands for elements, such as
  * replacing and copying element content.
  */
    /**
     * do the replace of a single item to a destination.
     * @param ts transaction in progress
     * @param nt nt to use for this work
     */
    private void startSingleReplace(asysTransState ts,nativeTrans nt) {
        nt.m_action = nativeTrans.QUIT;

        //  now determine adjustments to make.
        //
        String eid = nt.m_orgParms.getValue("EID");
        String fullId = eid;
        eid = nativeCmdUsrElement.convertExternalId(eid);
        String file = nt.m_orgParms.getValue("FILE");
        String fsize = nt.m_orgParms.getValue("FSIZE");

        // The reservation size defaults to 100000 when FSIZE is missing or empty, as in
        // startSingleCreate.
        long filesize = 100000L;
        if (fsize != null && fsize.equals("") == false)
            filesize = Long.parseLong(fsize);

        //  get db coonection from tstate.
        //
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        if (con == null) {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
            return;
        }

        //  locate all files for this element.
        //
        StringBuffer err = new StringBuffer();

        // Locations and retention checks run only on the first pass; a re-entry after a pool wait
        // keeps the list already checked.
        if (nt.m_locs == null) {
            nt.m_elementId = eid;
            nt.m_srcFile = file;

            String filter = nt.m_orgParms.getValue("FILTER");
            String filterParms = nt.m_orgParms.getValue("FILTERPARMS");
            if (filter != null && filter.length() > 0)
                nt.m_userFilters = filter;
            else
                nt.m_userFilters = "";
            if (filterParms != null && filterParms.length() > 0)
                nt.m_userFilterParms = filterParms;
            else
                nt.m_userFilterParms = "";
            nt.m_fullId = fullId;

            //  first check for its file locations.
            //
            if (nativeSql.getElementArchives((Connection)con,eid,nt,m_dbType,m_prefix,err) == false) {
                ts.m_resRcode = 3;
                ts.m_resReason = 6715;
                ts.m_resDefMsg = "Error reading or accessing the asysContentElement table. (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
                return;
            }

            //  if no locations, this is an error because the file
            //  does not exist.
            //
            if (nt.m_locs.size() == 0) {
                ts.m_resRcode = 3;
                ts.m_resReason = 6716;
                ts.m_resDefMsg = "There are no available archives that can access content for element %1.";
                ts.m_resIns1 = eid;
                ts.m_state = 8;
                return;
            }

            //  else find what files need to be replaced.
            //
            long currenttime = asysAgent.getCurrentTimeMillis();
            for (int i = 0; i < nt.m_locs.size(); i++) {
                nativeTrans.ContentLoc cl = (nativeTrans.ContentLoc)nt.m_locs.get(i);

                // Retention -1 blocks replacement outright and is reported as 'forever'; 0 means
                // there is nothing to wait for.
                if (cl.m_retentionPeriod == -1) {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6866;
                    ts.m_resDefMsg = "The retention period was not overdue (%1).";
                    ts.m_resIns1 = cl.m_fileKey+", forever";
                    ts.m_state = 8;
                    return;
                }

                //  retentionperiod in seconds, write date is in millisec
                //
                if (cl.m_retentionPeriod != 0) {
                    // Retention is in seconds and the write date in milliseconds: a file written
                    // at 0 ms with retention 86400 can be replaced from 86,400,000 ms on. Earlier
                    // attempts fail with error 6866 and the formatted expiry date.
                    long retentiontime = cl.m_writeDate.getTime() + cl.m_retentionPeriod * 1000L;
                    if (m_env.m_debuggerId != null && m_env.m_debuggerId.length() > 0)
                        asysAgent.m_debugTracer.logMessage(m_env.m_debuggerId,"nativeCmdUsrContent","startSingleReplace("+eid+"),current("+currenttime+"):"+m_env.m_idFormatter.format(new Date(currenttime))+",retentiontime("+retentiontime+"):"+m_env.m_idFormatter.format(new Date(retentiontime)));
                    
                    if (currenttime  < retentiontime) {
                        ts.m_resRcode = 3;
                        ts.m_resReason = 6866;
                        ts.m_resDefMsg = "The retention period was not overdue (%1).";

                        String dateStr = m_env.m_idFormatter.format(new Date(retentiontime));
                        ts.m_resIns1 = cl.m_fileKey+","+dateStr;
                        ts.m_state = 8;
                        return;
                    }
                }
            }
        }

        //  loop and create replacement ids for each location and add to replication
        //  updates.
        //
        int maxRepl = 0;
        for (int i = 0; i < nt.m_locs.size();i++) {
            nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc)nt.m_locs.elementAt(i);

            // Check for same checksum with different eid
            if (asysAgentData.m_checkSum == 1940) {
                // With the 1940 checksum setting, a location whose checksum is also used under
                // another element id is flagged, so its old file is neither space-recovered nor
                // deleted later; a negative count is a read error.
                String archive = getVolumeArchive(ts,cloc.m_volumeId, err);
                int cnt = nativeSql.getChksumOtherCnt((Connection)con,eid,archive,cloc.m_fileKey,
                                                     (cloc.m_checksum != null && !cloc.m_checksum.equals("0")?
                                                     cloc.m_checksum:""),m_dbType,m_prefix,err);
                if (cnt < 0) {
                    ts.m_resRcode = 3;
                    ts.m_resReason  = 6715;
                    ts.m_resDefMsg  = "Error reading or accessing the asysContentElement table. (%1).";
                    ts.m_resIns1 = err.toString();
                    ts.m_state = 8;
                    return;
                } else if (cnt > 0)
                    cloc.m_isExistsSameChksumDiffEid = true;
                else
                    cloc.m_isExistsSameChksumDiffEid = false;
            }

            // New ids are derived from the last path segment of the old key.
            String key = cloc.m_fileKey;
            int pos = key.lastIndexOf("/");
            if (pos >= 0)
                key = key.substring(pos + 1,key.length());

            // 'E100_1699_3.binary' splits at the last '_' into repl '3.binary' and 'E100_1699'.
            // The old time suffix '_1699' is swapped for the current milliseconds, and repl is cut
            // at '.' to 3. The highest such number over all locations sets m_maxRepl.
            int rpos = key.lastIndexOf("_");
            if (rpos >= 0) {
                String repl = key.substring(rpos+1,key.length());
                String repeid = key.substring(0,rpos);

                //  strip off previous replication time.
                //
                int rtimepos = repeid.lastIndexOf("_");
                if (rtimepos >= 0) {
                    repeid=repeid.substring(0,rtimepos);
                    repeid = repeid + "_"+ System.currentTimeMillis();
                } else {
                    repeid = repeid + "_"+ System.currentTimeMillis();  //now
                }

                    /* Strip off .binary as this goes to the target machine as a new name as the checksum fc will try and look for the extension */

                int dotPos = repl.indexOf(".");
                if(dotPos > 0)
                    repl = repl.substring(0,dotPos);

                if (repl.equalsIgnoreCase("") || repl == null)
                    repl = "0";

                // A non-numeric replication part throws NumberFormatException.
                int tst = Integer.parseInt(repl);

                if (tst > maxRepl)
                    maxRepl = tst;

                cloc.m_repEid = repeid;
            } else {
                // A segment without '_' is cut at its first ',' and its first '.', so 'E100.bin,2'
                // gives 'E100_' plus the current milliseconds.
                int comMaPos = key.indexOf(",");
                if(comMaPos > 0)
                    key = key.substring(0,comMaPos);

                int dotPos = key.indexOf(".");
                if(dotPos > 0)
                    key = key.substring(0,dotPos);

                cloc.m_repEid = key + "_"+ System.currentTimeMillis();
            }
        }

        //  this 'elem_unq' value always will be 0ed.  So, the replication should
        //  be 1 greater so that when used as 'elem_unq + repl' the new value will
        //  still be 0ed.
        //
        nt.m_maxRepl = maxRepl+1;
        // Replication starts at the first location; uploadReplaceComplete walks m_curReplIdx
        // through the rest.
        nt.m_curReplIdx = 0;
        nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc)nt.m_locs.elementAt(0);
        // The first upload goes to the archive holding the first location and reserves space there
        // through addSingleItem.
        String archive = getVolumeArchive(ts,cloc.m_volumeId, err);
        if (archive == null)
            return;

        //  build transaction to proxy
        //
        if (addSingleItem(ts,nt,archive,file,filesize,err) == false)
            return;

        nt.m_elementId = eid;
        // With m_repEid 'E100_<now>' and m_maxRepl 4 the put id is 'E100_<now>_4'.
        nt.m_putId = cloc.m_repEid+"_"+Integer.toString(nt.m_maxRepl);
        // The first location's checksum is kept as the old checksum for the element updates made
        // after all uploads.
        nt.m_oldChecksum = cloc.m_checksum;

        nt.m_action = nativeTrans.FILEPUT;
        nt.m_subState = 1;
        ts.m_state = 8;
    }

    /**
     * replication complete callback, this is a multi-stage process.
     * first replicate to every location. Then, reset the replication
     * date and status.
     * @param ts transaction in progress
     * @param nt nt to use for this work
     */
    private void uploadReplaceComplete(asysTransState ts,nativeTrans nt) {
        StringBuffer err = new StringBuffer();

        //  do check for replication or update. This may
        //  loop back to do next replication.
        //
        nt.m_action = nativeTrans.QUIT;
        // While m_curReplIdx is inside the location list, each call records the finished put and
        // starts the upload for the next location. A failed put at any location aborts with error
        // 6752 before anything is written.
        if (nt.m_curReplIdx < nt.m_locs.size()) {
            if (nt.m_putRcode.equals("0") == false) {
                ts.m_resRcode = 3;
                ts.m_resReason = 6752;
                ts.m_resDefMsg = "A required commit location (%1) failed (%2).  The entire transaction will be aborted.";
                ts.m_resIns1 = nt.m_targetAgent;
                ts.m_resIns2 = nt.m_putErrMsg;
                ts.m_state = 8;
                return;
            }

            //  build the batch item structure only.  The db update
            //  happens at the very end of the is method.
            //
            nativeTrans.batchItem bi = nt.newBatchItem();
            bi.m_putId = nt.m_elementId;
            bi.m_putVol = nt.m_putVol;
            bi.m_putKey = nt.m_putKey;
            bi.m_putSize = nt.m_putSize;
            bi.m_putSizeAfter = nt.m_putSizeAfter;
            bi.m_blockSize = nt.m_blockSize;
            bi.m_autoWritable = nt.m_autoWritable;
            bi.m_UsageAlgorithm = nt.m_UsageAlgorithm;

            bi.m_checksum = nt.m_checksum!=null?nt.m_checksum:"";
            bi.m_oldChecksum = nt.m_oldChecksum!=null?nt.m_oldChecksum:"";
            // m_loopPos ties the item to the index of the location it replaced and is matched
            // later against ContentLoc.m_loopPos.
            bi.m_loopPos = nt.m_curReplIdx;

            nt.m_curReplIdx++;
            if (nt.m_curReplIdx < nt.m_locs.size()) {
                // Each further location is uploaded into its own archive with the same replication
                // number, e.g. '<that location's repEid>_4'.
                nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc)nt.m_locs.elementAt(nt.m_curReplIdx);
                String archive = getVolumeArchive(ts,cloc.m_volumeId, err);
                if (archive == null)
                    return;

                //  build transaction to proxy
                //
                if (addSingleItem(ts,nt,archive,nt.m_srcFile,nt.m_fileSize,err) == false)
                    return;

                nt.m_putId = cloc.m_repEid+"_"+Integer.toString(nt.m_maxRepl);
                nt.m_action = nativeTrans.FILEPUT;
                nt.m_subState = 1;
                return;
            }
        }

        //  get db coonection from tstate.
        //
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        if (con == null) {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
            return;
        }
        Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
        if (ccon == null) {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool_Content;
            return;
        }

        //  everything has been updated. NOW, perform the item
        //  updates for each replication. This is cleaner for restarts.
        //
        Vector batchPuts = m_env.sortBatchItem(nt.m_batchPuts);
        for (int i = 0;i < batchPuts.size(); i++) {
            nativeTrans.batchItem bi = (nativeTrans.batchItem)batchPuts.elementAt(i);
            nativeTrans.ContentLoc cloc = null;
            // The matching location is found by m_loopPos; without a match cloc is left at the
            // last location.
            for (int j = 0;j < nt.m_locs.size(); j++) {
                cloc = (nativeTrans.ContentLoc)nt.m_locs.elementAt(j);
                if (bi.m_loopPos == cloc.m_loopPos)
                    break;
            }

            //  just update the location with new volume,key,checksum
            //
            boolean ok = false;
            long lastSize = bi.m_putSize;

            if (bi.m_putSizeAfter > -1) {
                //  use the size after modification when it differs.
                //
                if (bi.m_putSizeAfter != bi.m_putSize)
                    lastSize = bi.m_putSizeAfter;
            }

            nt.m_orgParms.setValue("fsize",Long.toString(lastSize));
            nt.m_orgParms.setValue("checksumval",bi.m_checksum);
            nt.m_orgParms.setValue("filekey",bi.m_putKey);
            ts.m_resParm = nt.m_orgParms;

            // The element's row on the old volume is moved to the new volume, key, size and
            // checksum; old and new checksums of '0' become empty.
            ok = nativeSql.updateContentElement((Connection)con, nt.m_elementId,cloc.m_volumeId,
                                         bi.m_putVol,bi.m_putKey,lastSize,
                                         (bi.m_oldChecksum != null && !bi.m_oldChecksum.equals("0")?
                                          bi.m_oldChecksum:""),
                                         (bi.m_checksum != null && !bi.m_checksum.equals("0")?
                                          bi.m_checksum:""),
                                         m_isUnicode,m_prefix,err);

            if (!ok) {
                //  error state, rollback all commits and transition
                //  to failure.
                //
                ts.setAllPoolRollback();

                ts.m_resRcode = 3;
                ts.m_resReason = 6709;
                ts.m_resDefMsg = "Error inserting into the asysContentElement table (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
                return;
            }

            //  update the volume statuses on all affected destinations.
            //
            int spaceChange =
              m_env.m_volumes.commitSpaceChange(ccon,bi.m_putVol,bi.m_UsageAlgorithm,bi.m_putSize,bi.m_putSizeAfter,
                                                            bi.m_blockSize, m_env.m_kernal.m_shell.m_farmEnabled,m_isUnicode,err,nt.getVolumeToken());
            // Each new copy's reservation is committed with the transaction's latest token; a
            // nonzero result restores the original parameters and reports error 6711.
            if (spaceChange != 0 ) {
                //  error state
                //
                ts.setAllPoolRollback();

                ts.m_resRcode = 3;
                ts.m_resReason = 6711;
                ts.m_resDefMsg = "Error updating volume %1 status record. (%2).";
                ts.m_resIns1 = bi.m_putVol;
                ts.m_resIns2 = err.toString();
                ts.m_state = 8;
                resetOrginalParms(nt,ts);
                return;
            }
        }

        //  commit updates ALWAYS if made. Else, the
        //  files are not found.
        //
        ts.setPoolCommit(m_env.m_dbPool_Content);
        ts.setPoolCommit(m_env.m_dbPool);

        //  everything is done, reclaim the old space.
        //  Note that more than one location may be specified.
        //
        Vector tLocs = m_env.sortContentLoc(nt.m_locs);
        // Old space is recovered for each sorted location using nt's usage algorithm, block size
        // and writability, which are those of the last target archive addSingleItem chose.
        for (int i = 0;i < tLocs.size(); i++) {
            nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc)tLocs.elementAt(i);

            if (cloc.m_isExistsSameChksumDiffEid)
                continue;

            //  remove the space from the old volume.
            //
            String separator = "";
            // indexOf(44) looks for ',' (character code 44); keys with a comma are skipped both
            // here and for deletion.
            if(cloc.m_fileKey.indexOf(44) > -1)
                 separator = ",";
            if(separator.length() <= 0) { //Don't adjust space for spanning files
                int rok = m_env.m_volumes.recoverSpace(ccon,cloc.m_volumeId,
                                                                        nt.m_UsageAlgorithm,
                                                                        cloc.m_fileSize,
                                                                        nt.m_blockSize,
                                                                        nt.m_autoWritable,
                                                                        m_env.m_kernal.m_shell.m_farmEnabled,m_isUnicode,err);

                if (rok != 0 ) {
                    //  error state
                    //
                    ts.setAllPoolRollback();

                    ts.m_resRcode = 3;
                    ts.m_resReason = 6711;
                    ts.m_resDefMsg = "Error updating volume %1 status record. (%2).";
                    ts.m_resIns1 = cloc.m_volumeId;
                    ts.m_resIns2 = err.toString();
                    ts.m_state = 8;
                    resetOrginalParms(nt,ts);
                    return;
                }
            }
        }

        for (int i = 0; i < tLocs.size();i++) {
            nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc)tLocs.elementAt(i);

            //  when another element shares the same checksum, only flag it.
            //  otherwise ask the archive to delete the old file.
            //
            if (cloc.m_isExistsSameChksumDiffEid) {
                // A shared-checksum location only reports ischksumdone true in the result, and its
                // old file stays.
                nt.m_orgParms.setValue("ischksumdone",Boolean.toString(cloc.m_isExistsSameChksumDiffEid));
            } else {
                String separator = "";
                if (cloc.m_fileKey.indexOf(44) > -1)
                     separator = ",";
                if (separator.length() <= 0) { //Don't delete spanning files
                    //  first find the destination machine the target
                    //  volume lives on.
                    //
                    String archiveId = getVolumeArchive(ts,cloc.m_volumeId, err);
                    asysArchive.ArchiveClass a = getArchive(ts,archiveId,err);
                    if (a == null)
                        return;

                    asysEngines.Server s = getServer(ts,a.m_ServerId,err);
                    if (s == null)
                        return;

                    //  now, build the remove option use that cpserver
                    //
                    String machSpec = s.m_RealAddress + ":" + Integer.toString(s.m_Port);
                    asysTransact notify =  m_env.m_kernal.m_shell.newTransact(asysCmnd.DATA_DELETEFILE, 1);
                    asysParmFile pf = new asysParmFile();
                    pf.m_key = cloc.m_fileKey;
                    notify.m_data = pf;

                    m_env.m_kernal.m_shell.send(notify,archiveId,machSpec);
                }
            }
        }

        //  check for transaction post-processes and pass along the
        //  element id and engine.
        //
        if (m_env.m_kernal.hasPostProcs(ts.m_engine)) {
            nt.m_orgParms.setValue("dstEid",nt.m_elementId);
            nt.m_orgParms.setValue("engine",ts.m_engine);
        }

        //  build final response.
        //
        ts.m_resParm = nt.m_orgParms;
        ts.m_state = 8;
    }

    /**
     * perform single item copie. This method does batch archive selection for
     * the content class if specified.
     * @param ts transaction in progress
     * @param nt nt to use for this work
     */
    private void startSingleCopy(asysTransState ts,nativeTrans nt) {
        nt.m_action = nativeTrans.QUIT;

        //  get the passed content id.  This may be a real id or an
        //  external id.
        //
        String eid = nt.m_orgParms.getValue("EID");
        String fullId = eid;
        eid = nativeCmdUsrElement.convertExternalId(eid);

        //setup filters for nt
        String filters = nt.m_orgParms.getValue("FILTER");
        String filterParms = nt.m_orgParms.getValue("FILTERPARMS");

        //  get db coonection from tstate.
        //
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        if (con == null) {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
            return;
        }

        //  locate all files for this element.
        //
        StringBuffer err = new StringBuffer();
        // Location loading and domain ranking follow startSingleRetreive and happen once per
        // transaction.
        if (nt.m_locs == null) {
            nt.m_elementId = eid;

            //setup filter for nt
            nt.m_userFilters = filters;
            nt.m_userFilterParms = filterParms;

            nt.m_fullId = fullId;

            //  get connection to main and content db for filter
            //  and domain work.
            //
            Object mcon = ts.m_db.getCon(m_env.m_mainPool);
            Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);

            //  first check for its file locations.
            //
            if (nativeSql.getElementArchives((java.sql.Connection)con,eid,nt,m_dbType,m_prefix,err) == false) {
                ts.m_resRcode = 3;
                ts.m_resReason = 6715;
                ts.m_resDefMsg = "Error reading or accessing the asysContentElement table. (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
                return;
            }

            //  if no locations, this is an error because the file
            //  does not exist.
            //
            if (nt.m_locs.size() == 0) {
                ts.m_resRcode = 3;
                ts.m_resReason = 6716;
                ts.m_resDefMsg = "There are no available archives that can access content for element %1.";
                ts.m_resIns1 = eid;
                ts.m_state = 8;
                return;
            }
            //  if more than 1 location, then the source domain is
            //  needed.  Build a details object for this purpose.
            //
            if (nt.m_locs.size() > 1) {
                domainSnapshot dss = new domainSnapshot();
                dss.setSource(nt.m_orgParms.getValue("hostname"),nt.m_orgParms.getValue("ipaddr"),2);
                for (int i = 0;i < nt.m_locs.size();i++) {
                    nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc)nt.m_locs.elementAt(i);
                    String archiveId = getVolumeArchive(ts,cloc.m_volumeId, err);
                    if (archiveId.equals(""))
                        return;

                    dss.setArchive(archiveId);
                }

                //  load the details, be sure it loads...
                //
                boolean domainOk = dss.loadDetails(mcon,ccon,
                                                     m_env.m_shEngineDefs,m_env.m_domains,m_env.m_archives,err);
                if (domainOk == false && err.length() > 0) {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6759;
                    ts.m_resDefMsg = "Error accessing the domain details from the database (%1).";
                    ts.m_resIns1 = err.toString();
                    ts.m_state = 8;
                    return;
                }

                //  else we need to wait for the db.
                //
                if (domainOk == false) {
                    if (mcon == null) {
                        ts.m_state = 1;
                        ts.m_db.m_needPool = m_env.m_mainPool;
                    } else if (ccon == null) {
                        ts.m_state = 1;
                        ts.m_db.m_needPool = m_env.m_dbPool_Content;
                    }
                    return;
                }
                nt.m_domainInfo = dss;
            }
        }

        //  need to get the content db connection.
        //
        String targetArchive = "";
        Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);

        //  if content class specified, then select an archive to
        //  copy to.
        //
        String cclass = nt.m_orgParms.getValue("CCLA");
        // The target archive comes from CCLA through batchCreateItem, sized by nt.m_fileSize, or
        // from ARCH; having neither gives error 6709.
        if (cclass != null && cclass.length() > 0) {
            nt.m_targetCClass = cclass;
            targetArchive = m_env.m_cmdUserCClass.batchCreateItem(ts,nt,ccon,cclass,nt.m_fileSize,true,err);
            if (targetArchive == null)
                return;
        } else {
            //  else get the archive from the parameter file instead.
            //
            targetArchive = nt.m_orgParms.getValue("ARCH");
            if (targetArchive == null || targetArchive.length() == 0) {
                ts.m_resRcode = 3;
                ts.m_resReason = 6709;
                ts.m_resDefMsg = "The batch create transaction specified a file to upload with no archive or content class identifier.";
                ts.m_state = 8;
                return;
            }
        }

        String file = nt.m_orgParms.getValue("FILE");

        //  build a proxy transaction to the target machine.
        //
        if (addSingleItem(ts,nt,targetArchive,file,nt.m_fileSize,err) == false)
            return;

        //  set params into master object for references on return.
        //  run through selection logic to get next archive lined up.
        //
        nt.m_copyVol = nt.m_targetVol;
        // The copy target is saved in m_copy* because selectNextArchive below overwrites m_target*
        // with the source location.
        nt.m_copyAgent = nt.m_targetAgent;
        nt.m_copyMach = nt.m_targetMach;
        nt.m_copyPort = nt.m_targetPort;

        //  when a source archive is selected, return the copy target
        //  details and fetch the file.
        //
        int gotOne = selectNextArchive(nt,ts);
        // The result tells the caller where to copy (archive id, host:port, volume), and FSIZE
        // becomes the source file size that selectNextArchive set. FILECOPY with subState 1 leads
        // to copySingleComplete.
        if (gotOne == 0) {
            asysParmHashtable p = new asysParmHashtable();
            p.setValue("archiveid",nt.m_copyAgent);
            p.setValue("addr",nt.m_copyMach+":"+Integer.toString(nt.m_copyPort));
            p.setValue("volume",nt.m_copyVol);
            ts.m_resParm = p;

            nt.m_orgParms.setValue("FSIZE",Long.toString(nt.m_fileSize));

            nt.m_subState = 1;
            nt.m_action = nativeTrans.FILECOPY;
        }
    }

 

	private void copySingleComplete(asysTransState ts, nativeTrans nt) {
		nt.m_action = nativeTrans.QUIT;
		
		Object con = ts.m_db.getCon(m_env.m_dbPool);	
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;	
		}		
		Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);	
		if (ccon == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool_Content;
			return;	
		}
		
		// A put that failed with reason '510' tries the next source location and issues FILECOPY
		// again to the same target. If no source is left, selectNextArchive records error 6716 and
		// the method carries on into the handling below.
		if (!nt.m_putRcode.equals("0") && nt.m_putReason.trim().equals("510")) {
			m_log.logMessage(6717,"Error (%1) retrieving content to a client file from archive %2.  Other archives will be tried.", nt.m_getErrMsg, nt.m_targetAgent);
			int gotOne = selectNextArchive(nt, ts);
			if (gotOne == 0) {
				asysParmHashtable p = new asysParmHashtable();
				p.setValue("archiveid", nt.m_copyAgent);
				p.setValue("addr", nt.m_copyMach + ":" + Integer.toString(nt.m_copyPort));
				p.setValue("volume", nt.m_copyVol);
				ts.m_resParm = p;
				nt.m_orgParms.setValue("FSIZE", Long.toString(nt.m_fileSize));
				nt.m_subState = 1;
				nt.m_action = nativeTrans.FILECOPY;
				return;
			}
		}

		
		String cclass = "";
		// With a content class, singleCopyContinue decides whether to go on. Otherwise a failed
		// put cancels the target reservation with the volume token and reports error 6708.
		if (nt.m_cclass != null) {
			boolean cont = m_env.m_cmdUserCClass.singleCopyContinue(ts, nt, this);
			if (!cont) return;
			cclass = nt.m_targetCClass;
		} else {
			if (!nt.m_putRcode.equals("0")) {
				m_env.m_volumes.cancelSpaceChange(nt.m_targetVol, nt.m_fileSize, nt.m_blockSize, nt.getVolumeToken());
				ts.m_resRcode = 3;
				ts.m_resReason = 6708;
				ts.m_resDefMsg = "Error uploading a file(s) from a client to an archive agent (%1).";
				ts.m_resIns1 = "Reason=" + nt.m_putReason + " : " + nt.m_putErrMsg;
				ts.m_state = 8;
				return;
			}	
		}
		
		
		int checkHint = 2000000000;
		if (cclass != null && cclass.length() > 1) {
			cclassSnapshot ss = (cclassSnapshot) nt.m_cclass;
			
			int curTime = (int)(asysAgentData.getCurrentTimeMillis()/1000L);
			checkHint = calcCheckhint(curTime, curTime, ss, "", nt.m_allArchives, nt.m_allCaches);
		}	
		
		StringBuffer err = new StringBuffer();	
		// A single copy inserts one row under m_putId and commits its space; the batch branch
		// inserts and commits space for each item.
		if (nt.m_batchPuts == null) {
			int retention = 0;
			if (ts.m_descr != null && ts.m_descr.length() > 0) {
				String[] tmp = ts.m_descr.split("::");
				// Retention is taken from ts.m_descr as in uploadSingleComplete, with the same
				// NumberFormatException on a non-numeric first field.
				retention = Integer.parseInt(tmp[0]);
			}
			long current = asysAgentData.getCurrentTimeMillis();
			
			long putsize = 0;
			// Stored size: m_putSizeAfter when it is set and different, otherwise m_putSize.
			if (nt.m_putSizeAfter > -1 && nt.m_putSizeAfter != nt.m_putSize) {
				putsize = nt.m_putSizeAfter;
			} else {
				putsize = nt.m_putSize;
			}
			boolean ok = nativeSql.insertContentElement((Connection)con, nt.m_putId, nt.m_putVol, nt.m_putKey, putsize, current, current, (1), cclass, "", checkHint, current, retention, nt.m_checksum != null && !nt.m_checksum.equals("0") ? nt.m_checksum : "", m_isUnicode, m_prefix, err);
			if (!ok) {
				ts.setAllPoolRollback();
				
				ts.m_resRcode = 3;
				ts.m_resReason = 6709;
				ts.m_resDefMsg = "Error inserting into the asysContentElement table (%1).";
				ts.m_resIns1 = err.toString();
				ts.m_state = 8;
				return;
			}			
			ts.setPoolCommit(m_env.m_dbPool);
			
			int spaceChange = m_env.m_volumes.commitSpaceChange(ccon, nt.m_putVol, nt.m_UsageAlgorithm, nt.m_putSize, nt.m_putSizeAfter, nt.m_blockSize, m_env.m_kernal.m_shell.m_farmEnabled, m_isUnicode, err, nt.getVolumeToken());
			if (spaceChange != 0) {
				ts.setAllPoolRollback();

				ts.m_resRcode = 3;
				ts.m_resReason = 6711;
				ts.m_resDefMsg = "Error updating volume %1 status record. (%2).";
				ts.m_resIns1 = nt.m_putVol;
				ts.m_resIns2 = err.toString();
				ts.m_state = 8;
				return;
			}
			ts.setPoolCommit(m_env.m_dbPool_Content);			
		} else {
			for (int i = 0; i < nt.m_batchPuts.size(); i++) {	
				nativeTrans.batchItem bi = (nativeTrans.batchItem) nt.m_batchPuts.elementAt(i);
				
				int retention = 0;
				if (bi.m_retentionPeriod > (-2)) retention =  bi.m_retentionPeriod;
				long current = asysAgentData.getCurrentTimeMillis();
				
				long putsize = 0;
				if (bi.m_putSizeAfter > -1 && bi.m_putSizeAfter != bi.m_putSize) {
					putsize = bi.m_putSizeAfter;
				} else {
					putsize = bi.m_putSize;
				}
				
				boolean ok = nativeSql.insertContentElement((Connection)con, bi.m_putId, bi.m_putVol, bi.m_putKey, putsize, current, current, (1), cclass, "", checkHint, current, retention, bi.m_checksum != null && !bi.m_checksum.equals("0") ? bi.m_checksum : "", m_isUnicode, m_prefix, err);
				if (!ok) {
					ts.setAllPoolRollback();
					
					ts.m_resRcode = 3;
					ts.m_resReason = 6709;
					ts.m_resDefMsg = "Error inserting into the asysContentElement table (%1).";
					ts.m_resIns1 = err.toString();
					ts.m_state = 8;
					return;
				}

				int spaceChange = m_env.m_volumes.commitSpaceChange(ccon, bi.m_putVol, bi.m_UsageAlgorithm, bi.m_putSize, bi.m_putSizeAfter, bi.m_blockSize, m_env.m_kernal.m_shell.m_farmEnabled, m_isUnicode, err, nt.getVolumeToken());
				if (spaceChange != 0) {
					ts.setAllPoolRollback();

					ts.m_resRcode = 3;
					ts.m_resReason = 6711;
					ts.m_resDefMsg = "Error updating volume %1 status record. (%2).";
					ts.m_resIns1 = bi.m_putVol;
					ts.m_resIns2 = err.toString();
					ts.m_state = 8;
					resetOrginalParms(nt, ts);
					return;
				}
				// The content pool commit is requested once per item, and the m_dbPool commit once
				// after the loop.
				ts.setPoolCommit(m_env.m_dbPool_Content);					
			}
			ts.setPoolCommit(m_env.m_dbPool);
		}
		nt.m_action = nativeTrans.NEXTSTAGE;
	}	
	/**
	 * First migration stage; it works only for elements whose first location has a content class,
	 * otherwise error 6709. On the first pass it loads the class snapshot, evaluates the ongoing
	 * states into the archives the content should be in (nt.m_shouldBe), and keeps the parsers for
	 * later hints. It then picks the first such archive without a copy, reserves space there,
	 * selects a source, and asks for FILECOPY with subState 2. If every should-be archive already
	 * has a copy, it stops with subState 2 and QUIT.
	 */
	private void startSingleMig(asysTransState ts, nativeTrans nt) {
		nt.m_action = nativeTrans.QUIT;
		String eid = nt.m_orgParms.getValue("EID");
		String fullId = eid;
		eid = nativeCmdUsrElement.convertExternalId(eid);
		
		String filters = nt.m_orgParms.getValue("FILTER");
		String filterParms = nt.m_orgParms.getValue("FILTERPARMS");
		
		
		Object con = ts.m_db.getCon(m_env.m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;	
		}
		StringBuffer err = new StringBuffer();
		
		if (nt.m_locs == null) {
			nt.m_elementId = eid;
			nt.m_userFilters = filters;
			nt.m_userFilterParms = filterParms;
			nt.m_fullId = fullId;
			
			Object mcon = ts.m_db.getCon(m_env.m_mainPool);
			Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);

			
			if (!nativeSql.getElementArchives((Connection)con, eid, nt, m_dbType, m_prefix, err)) {
				ts.m_resRcode = 3;
				ts.m_resReason = 6715;
				ts.m_resDefMsg = "Error reading or accessing the asysContentElement table. (%1).";
				ts.m_resIns1 = err.toString();
				ts.m_state = 8;
				return;
			}
			if (nt.m_locs.size() == 0) {
				ts.m_resRcode = 3;
				ts.m_resReason = 6716;
				ts.m_resDefMsg = "There are no available archives that can access content for element %1.";
				ts.m_resIns1 = eid;
				ts.m_state = 8;
				return;
			}
			if (nt.m_locs.size() > 1) {
				domainSnapshot dss = new domainSnapshot();
				dss.setSource(nt.m_orgParms.getValue("hostname"), nt.m_orgParms.getValue("ipaddr"), 2);
				for (int i = 0; i < nt.m_locs.size(); i++) {
					nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc) nt.m_locs.elementAt(i);
					String archiveId = getVolumeArchive(ts, cloc.m_volumeId, err);
					if (archiveId.equals("")) return;
					dss.setArchive(archiveId);
				}
				
				boolean domainOk = dss.loadDetails(mcon, ccon, m_env.m_shEngineDefs, m_env.m_domains, m_env.m_archives, err);
				if (!domainOk && err.length() > 0) {
					ts.m_resRcode = 3;
					ts.m_resReason = 6759;
					ts.m_resDefMsg = "Error accessing the domain details from the database (%1).";
					ts.m_resIns1 = err.toString();
					ts.m_state = 8;
					return;					
				}
				if (!domainOk) {
					if (mcon == null) {
						ts.m_state = 1;
						ts.m_db.m_needPool = m_env.m_mainPool;
					} else if (ccon == null) {
						ts.m_state = 1;
						ts.m_db.m_needPool = m_env.m_dbPool_Content;
					}
					return;
				}
				nt.m_domainInfo = dss;
			}
		}
		nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc) nt.m_locs.elementAt(0);

		if (cloc.m_contentClassId.length() > 0) {	
			cclassSnapshot ss = (cclassSnapshot) nt.m_cclass;
			if (ss == null) {
				Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
				
				ss = m_env.m_cclasses.getSnapshot(ccon, cloc.m_contentClassId, err);
				if (ss == null && err.length() == 0) {
					ts.m_state = 1;
					ts.m_db.m_needPool = m_env.m_dbPool_Content;
					return;
				}
				if (ss == null) {
					ts.m_resRcode = 3;
					ts.m_resReason = 6728;
					ts.m_resDefMsg = "Error accessing the xvarm content class or state definition tables (%1).";
					ts.m_resIns1 = err.toString();
					ts.m_state = 8;
					return;
				}
				nt.m_cclass = ss;
				
				String udata = nt.m_orgParms.getValue("UDATA");
				if (udata == null) udata = "";
	
				nt.m_targetCClass = ss.m_ContentClassId;
				nt.m_parsers = new Vector<>();
				
				// Archive ids are resolved for each location in m_locs order, so archives.get(i)
				// belongs to m_locs.get(i).
				Vector archives = makeArchiveVector(ts, nt.m_locs);
				
				
				asysParmResult glist = ss.makeOngoingList();
				
				nt.m_shouldBe = new Vector<>();
				// Create and access times are stored in seconds for condition evaluation, e.g.
				// 1700000000123 ms becomes 1700000000.
				nt.m_createTime = (int)(cloc.m_createDate.getTime()/1000L);
				nt.m_lastAccess = (int)(cloc.m_lastAccess.getTime()/1000L);
				boolean bret = calcShouldbe(glist, ccon, nt.m_createTime, nt.m_lastAccess, udata, archives, nt.m_shouldBe, nt.m_parsers, err);
				if (!bret) {
					ts.m_resRcode = 3;
					ts.m_resReason = 6728;
					ts.m_resDefMsg = "Error accessing the xvarm content class or state definition tables (%1).";
					ts.m_resIns1 = err.toString();
					ts.m_state = 8;
					return;
				}
				// Each location learns its archive id here, and findMovetoArchive and
				// findDeleteArchive compare against it.
				for (int i = 0; i < archives.size(); i++) {
					nativeTrans.ContentLoc loc = (nativeTrans.ContentLoc)nt.m_locs.get(i);
					loc.m_archiveId = (String) archives.get(i);
				}
			}
					
			String targetArchive = "";
			targetArchive = findMovetoArchive(nt.m_locs, nt.m_shouldBe);
			if (targetArchive.length() < 1) {
				nt.m_subState = 2;
				nt.m_action = nativeTrans.QUIT;
				return;
			}
			
			String file = nt.m_orgParms.getValue("FILE");		
			if (!addSingleItem(ts, nt, targetArchive, file, nt.m_fileSize, err)) {
				return;
			}
			
			nt.m_copyVol = nt.m_targetVol;
			nt.m_copyAgent=nt.m_targetAgent;
			nt.m_copyMach=nt.m_targetMach;
			nt.m_copyPort=nt.m_targetPort;
		
			int gotOne = selectNextArchive(nt, ts);
			if (gotOne == 0) {
				asysParmHashtable p = new asysParmHashtable();
				p.setValue("archiveid", nt.m_copyAgent);
				p.setValue("addr", nt.m_copyMach + ":" + Integer.toString(nt.m_copyPort));
				p.setValue("volume", nt.m_copyVol);
				ts.m_resParm = p;
				// The put id is the element's own id, so the copy is recorded under the same
				// element.
				nt.m_putId = nt.m_elementId;
				nt.m_orgParms.setValue("FSIZE", Long.toString(nt.m_fileSize));
				nt.m_subState = 2;
				nt.m_action = nativeTrans.FILECOPY;
			}
		} else {
			ts.m_resRcode = 3;
			ts.m_resReason = 6709;
			ts.m_resDefMsg = "The batch create transaction specified a file to upload with no archive or content class identifier.";
			ts.m_state = 8;
			return;
		}		
	}
	/**
	 * Returns the first should-be archive that no location already occupies, or '' when all are
	 * covered; shouldBe [A, B] with copies only in A returns B. The order follows shouldBe, which
	 * calcShouldbe fills from a Hashtable.
	 */
	private String findMovetoArchive(Vector locs, Vector shouldBe) {
		for (int i = 0; i < shouldBe.size(); i++) {
			String target = (String) shouldBe.elementAt(i);
			
			boolean found = false;
			for (int j = 0; j < locs.size(); j++) {
				nativeTrans.ContentLoc el = (nativeTrans.ContentLoc) locs.elementAt(j);
				if (el.m_archiveId.equals(target)) {
					found = true;
					break;
				}
			}
			if (!found) return target;
		}
		return "";	
	}
	/**
	 * Queues deletion of copies that are no longer wanted. ilocs counts locations with no cache or
	 * with '##EXPIRE##' in their cache id. A location is removed when it is outside shouldBe, has
	 * no cache and ilocs is above 1, and each removal lowers ilocs. Three uncached copies in A, B
	 * and C with shouldBe [A] lose B and C; with an empty shouldBe, A and B are deleted and C is
	 * kept.
	 */
	private void findDeleteArchive(asysTransState ts, nativeTrans nt, Vector shouldBe) {
		int ilocs = 0;
		for (int i = 0; i < nt.m_locs.size(); i++) {
			nativeTrans.ContentLoc el = (nativeTrans.ContentLoc) nt.m_locs.elementAt(i);
			if (el.m_cache.indexOf("##EXPIRE##") >= 0) ilocs++;
			if (el.m_cache.equals("")) ilocs++;			
		}
		for (int i = 0; i < nt.m_locs.size(); i++) {
			nativeTrans.ContentLoc el = (nativeTrans.ContentLoc) nt.m_locs.elementAt(i);
			
			boolean found = false;
			for (int j = 0; j < shouldBe.size(); j++) {
				String target = (String) shouldBe.elementAt(j);
				if (target.equals(el.m_archiveId)) {
					found = true;
					break;
				}
			}
			if (!found && el.m_cache.equals("") && ilocs > 1) {
				
				nativeTrans.DeleteLoc dl = nt.newDLoc();
					
				StringBuffer err = new StringBuffer();
				asysArchive.ArchiveClass a = getArchive(ts, el.m_archiveId, err);
				// A failed archive or server lookup returns at once, keeping the DeleteLocs
				// already queued; the lookup has set the wait or error on ts.
				if (a == null) return;
				asysEngines.Server s = getServer(ts, a.m_ServerId, err);
				if (s == null) return;
				dl.m_targetMach = s.m_RealAddress;
				dl.m_targetPort = s.m_Port;
				dl.m_elementid = el.m_elementId;
				dl.m_fileKey = el.m_fileKey;
				dl.m_fileSize = el.m_fileSize;
				dl.m_blockSize = el.m_blockSize;
				dl.m_targetAgent = el.m_archiveId;
				dl.m_targetVol = el.m_volumeId;
				if (nt.m_delLocs == null) nt.m_delLocs = new Vector<>();
				nt.m_delLocs.addElement(dl);
				ilocs--;
			}
		}		
	}	
	/**
	 * One archive id per location, in the same order. A failed lookup adds '' after
	 * getVolumeArchive has set a wait or error on ts, and the loop goes on.
	 */
	private Vector makeArchiveVector(asysTransState ts, Vector locs) {
		Vector ret = new Vector();
		StringBuffer err = new StringBuffer("");
		
		for (int i = 0; i < locs.size(); i++) {
			nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc)locs.elementAt(i);
			
			String archiveId = getVolumeArchive(ts, cloc.m_volumeId, err);
			ret.addElement(archiveId);
		}
		return ret;
	}	
	/**
	 * Each osstates row holds an expression in column 0 followed by (id, type) pairs. When the
	 * expression is true for this age, access time, archive list and user data, its ids join the
	 * set: type '1' is an archive id, and any other type is a cache id replaced by that cache's
	 * archive. Duplicates collapse in the Hashtable, so two true rows naming A give A once.
	 */
	private boolean calcShouldbe(asysParmResult osstates, Object ccon, int age, int access, String uData, Vector archives, Vector shouldBe, Vector parsers, StringBuffer err) {
		Hashtable tmp = new Hashtable();	
		for (int i = 0; i < osstates.count(); i++) {
			asysParmVector row = osstates.get(i);
			String expr = row.get(0);
			
			asysContentParser parser = new asysContentParser();
			// A parse failure stops with a message, and an evaluation that is false with text in
			// err also returns false.
			if (!parser.parse(expr)) {
				err.append("Content expression parser error");
				return false;
			}
			err.setLength(0);
			boolean eret = parser.evalExpr(age, access, archives, uData, err);
			if (eret) {
				for (int idx = 1; row.count() > idx; idx+=2) {
					String archive = row.get(idx);
					String atype = row.get(idx + 1);
					
					if (atype.equals("1")) {
						tmp.put(archive, archive);
					} else {
						String ar = m_env.m_caches.getCacheArchive(ccon, archive, err);
						tmp.put(ar, ar);
					}
				}
			} else if (err.length() > 0) {
				return false;
			}
			// Every parsed expression is kept, true or false, so parsers follows row order for
			// calcCheckHint.
			parsers.addElement(parser);
		}
		Enumeration e = tmp.elements();
		while (e.hasMoreElements()) {
			shouldBe.addElement(e.nextElement());
		}
		return true;
	}	
	/**
	 * Returns the lowest hint over the parsers saved by calcShouldbe. Each expression is evaluated
	 * first; a true one then contributes calcCheckHintFalse and a false one calcCheckHint. With no
	 * parsers the result is 2000000000. Unlike calcCheckhint, errors and results equal to age are
	 * not turned into 0.
	 */
	public int calcCheckHint(nativeTrans nt, int age, int access, String uData, Vector archives) {
		boolean cur[] = new boolean[nt.m_parsers.size()];
		StringBuffer err = new StringBuffer();
		for (int i = 0; i < nt.m_parsers.size(); i++) {
			asysContentParser parser = (asysContentParser) nt.m_parsers.elementAt(i);
			boolean eret = parser.evalExpr(age, access, archives, uData, err);
			cur[i] = eret;
		}
		
		int m_lowest = 2000000000;
		for (int i = 0; i < nt.m_parsers.size(); i++) {
			asysContentParser parser = (asysContentParser) nt.m_parsers.elementAt(i);
			
			int tst;
			if (cur[i]) {
				tst = parser.calcCheckHintFalse(age, access, archives, uData, err);
			} else {
				tst = parser.calcCheckHint(age, access, archives, uData, err);
			}
			
			if (tst < m_lowest) m_lowest = tst;
		}
		return m_lowest;  
	}	

    // Finishes a single-item migration: retries other archives after a failed fetch, records the new
    // copies, updates content and cache tables, removes old elements and notifies the archive agents.
    private void migSingleComplete(asysTransState ts, nativeTrans nt)
    {
        nt.m_action = nativeTrans.QUIT;

        Object con = ts.m_db.getCon( m_env.m_dbPool ) ;
        if ( con == null ) {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
            return;
        }

        Object ccon = ts.m_db.getCon( m_env.m_dbPool_Content );
        if ( ccon == null ) {
            ts.m_state = 1 ;
            ts.m_db.m_needPool = m_env.m_dbPool_Content ;
            return;
        }

        // Reason '510' on the copy starts the next source and issues FILECOPY again to the target
        // recorded in m_copy*. Those fields are read before selectNextArchive changes the target
        // fields.
        if ( nt.m_putRcode != null && !nt.m_putRcode.equals("0") && nt.m_putReason.trim().equals("510") ) {
            m_log.logMessage(6717,
                            "Error (%1) retrieving content to a client file from archive %2.  Other archives will be tried.",
                            nt.m_getErrMsg, nt.m_targetAgent);
            String targetVolume = nt.m_copyVol;
            String targetAgent = nt.m_copyAgent;
            String targetAddr = nt.m_copyMach + ":" + Integer.toString(nt.m_copyPort);

            int gotOne = selectNextArchive( nt, ts ) ;

            if ( gotOne == 0 ) {
                asysParmHashtable p = new asysParmHashtable() ;
                p.setValue("archiveid", targetAgent );
                p.setValue("addr", targetAddr );
                p.setValue("volume", targetVolume );
                ts.m_resParm = p ;
                nt.m_putId = nt.m_elementId;
                nt.m_orgParms.setValue("FSIZE", Long.toString(nt.m_fileSize) );
                nt.m_subState = 2 ;
                nt.m_action = nativeTrans.FILECOPY ;
                return;
            }
        }

        // Any other put failure cancels the target reservation with the volume token and reports
        // error 6708.
        if ( nt.m_putRcode != null && !nt.m_putRcode.equals("0") ) {
            m_env.m_volumes.cancelSpaceChange( nt.m_targetVol, nt.m_fileSize, nt.m_blockSize,nt.getVolumeToken() ) ;
            ts.m_resRcode = 3 ;
            ts.m_resReason = 6708 ;
            ts.m_resDefMsg   = "Error uploading a file(s) from a client to an archive agent (%1)." ;
            ts.m_resIns1 = "Reason=" + nt.m_putReason + " : " + nt.m_putErrMsg ;
            ts.m_state = 8 ;
            return ;
        }

        // If findMovetoArchive still finds a should-be archive without a copy in m_locs, a copy to
        // it is started before anything is recorded.
        String newTarget = findMovetoArchive( nt.m_locs, nt.m_shouldBe);

        if ( newTarget.length() > 0 ) {


            String targetArchive = newTarget;
            String file = nt.m_orgParms.getValue("FILE");

            StringBuffer err = new StringBuffer("") ;
            if ( ! addSingleItem( ts, nt, targetArchive, file, nt.m_fileSize, err) )
                return;

            nt.m_copyVol = nt.m_targetVol;
            nt.m_copyAgent = nt.m_targetAgent;
            nt.m_copyMach = nt.m_targetMach;
            nt.m_copyPort = nt.m_targetPort;

            asysParmHashtable p = new asysParmHashtable() ;
            p.setValue("archiveid", nt.m_copyAgent );
            p.setValue("addr", nt.m_copyMach + ":" + Integer.toString(nt.m_copyPort) );
            p.setValue("volume", nt.m_copyVol );
            ts.m_resParm = p ;
            nt.m_putId = nt.m_elementId;
            nt.m_subState = 2 ;
            nt.m_action = nativeTrans.FILECOPY ;
            return;
        }

        StringBuffer err = new StringBuffer() ;
        int i;
        // Each location's cache id is looked up and kept on the location. m_targetCache ends as
        // the last cached location's id without its '##EXPIRE##' suffix: 'C1##EXPIRE##x' gives
        // 'C1'.
        for ( i = 0; i < nt.m_locs.size(); i++ ) {
            nativeTrans.ContentLoc el = (nativeTrans.ContentLoc) nt.m_locs.elementAt(i);
            String cacheId = m_env.m_caches.getArchiveCache( ccon, el.m_archiveId, true, err ) ;
            if ( cacheId.length() > 0 ) {
                int pos;
                el.m_cache = cacheId;
                pos = cacheId.indexOf("##EXPIRE##");
                if ( pos >= 0 )
                    nt.m_targetCache = cacheId.substring(0,pos);
                else
                    nt.m_targetCache = cacheId ;
            } else {
                el.m_cache = "";
            }
        }

        Vector aVector = makeArchiveVector( ts, nt.m_locs);

        // The new hint uses the saved create and access times, empty user data and the current
        // archive list.
        int newHint = calcCheckHint(nt, nt.m_createTime, nt.m_lastAccess, "", aVector);

        if ( newHint != nt.m_checkHint ) {
            nt.m_checkHint = newHint ;
        }

        Hashtable volMap = new Hashtable() ;

        nativeSqlBatch ps = nativeSqlBatch.callInsertContentElementEx( (Connection) con, m_dbType, m_prefix, err ) ;
        if ( ps == null ) {
            ts.m_resRcode = 3;
            ts.m_resReason= 6770 ;
            ts.m_resDefMsg = "Unknown databae error attempting to update either the asysContentStatus or asysContentElement tables (%1).";
            ts.m_resIns1 = err.toString() ;
            ts.m_state = 8 ;
            return;
        }

        // Rows for m_migLocs are added to one batch and sent by ps.execute. volMap sums each
        // volume's system size, so two files on V1 give one V1 entry holding both sizes.
        if (  nt.m_migLocs != null && nt.m_migLocs.size() > 0 ) {
            long totalSize = 0 ;
            long totalSizeAfter = 0 ;
            boolean isExistAfter = false ;
            int retention = 0 ;

            int spaceChange = 0 ;

            long current = asysAgentData.getCurrentTimeMillis() ;
            for ( i = 0; i < nt.m_migLocs.size(); i++ ) {
                nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc) nt.m_migLocs.elementAt(i);
                // totalSize, later charged to the cache, adds nt.m_putSize once per migrated
                // location, e.g. three locations with m_putSize 500 give 1500; totalSizeAfter
                // stays 0.
                totalSize += nt.m_putSize ;
                boolean ok = ps.insertCallContentElementEx(cloc.m_elementId,
                                                           cloc.m_volumeId,
                                                           cloc.m_fileKey,
                                                           cloc.m_fileSize,
                                                           cloc.m_createDate.getTime(),
                                                           cloc.m_lastAccess.getTime(),
                                                           1,
                                                           cloc.m_contentClassId,
                                                           "",
                                                           nt.m_checkHint,
                                                           current,
                                                           retention,
                                                           (cloc.m_checksum == null || cloc.m_checksum.equals("0") )
                                                              ? "": cloc.m_checksum,
                                                           m_isUnicode, err ) ;
                if ( ! ok ) {
                    volMap.clear();
                    volMap = null ;
                    try { ps.close();} catch ( Exception ee) {}
                    ts.m_resRcode = 3;
                    ts.m_resReason= 6770 ;
                    ts.m_resDefMsg = "Unknown databae error attempting to update either the asysContentStatus or asysContentElement tables (%1).";
                    ts.m_resIns1 = err.toString() ;
                    ts.m_state = 8 ;
                    return;
                }
                Long sp = (Long) volMap.get(cloc.m_volumeId);
                long k1 = m_env.m_volumes.getSystemSize( cloc.m_fileSize, cloc.m_blockSize );
                if (sp == null) {
                    sp = new Long(k1);
                    volMap.put(cloc.m_volumeId, sp);
                } else {
                    long newSize = sp.longValue() + k1;
                    volMap.put(cloc.m_volumeId, new Long(newSize));
                }
            }

            if ( !ps.execute(err) ) {
                volMap.clear();
                volMap = null ;
                try { ps.close();} catch ( Exception ee) {}
                ts.m_resRcode = 3;
                ts.m_resReason= 6770 ;
                ts.m_resDefMsg = "Unknown databae error attempting to update either the asysContentStatus or asysContentElement tables (%1).";
                ts.m_resIns1 = err.toString() ;
                ts.m_state = 8 ;
                ts.setAllPoolRollback() ;
                return;
            }


            String cacheId = nt.m_targetCache;
            // Cache bookkeeping runs only when a target cache was found.
            if ( cacheId != null && cacheId.length() > 0 ) {
                int iret = m_env.m_caches.commitSpaceChange( ccon, cacheId, totalSize, totalSizeAfter, m_isUnicode, err ) ;
                if ( iret != 0 ) {
                    ts.m_resRcode = 3;
                    ts.m_resReason= 6705 ;
                    ts.m_resDefMsg = "Error accessing the xvarm cache definition tables (%1).";
                    ts.m_resIns1 = err.toString();
                    ts.m_state = 8 ;
                    ts.setAllPoolRollback() ;
                    return;
                }

                Statement s = nativeSql.getBatchStatement((Connection)con, err) ;
                if ( s == null ) {
                    ts.m_resRcode = 3;
                    ts.m_resReason= 6757 ;
                    ts.m_resDefMsg = "Error updating asysCacheObject table (%1).";
                    ts.m_resIns1 = err.toString();
                    ts.m_state = 8 ;
                    ts.setAllPoolRollback() ;
                    return;
                }

                String dateStr = m_idFormatter.format( new Date(current) ) ;
                String tmpStr = "" ;
                for ( i = 0; i < nt.m_migLocs.size(); i++ ) {
                    nativeTrans.ContentLoc cloc = (nativeTrans.ContentLoc) nt.m_migLocs.elementAt(i);
                    String sql = "";
                    // The timestamp expression depends on m_dbType. Types 2 and 6 use TO_DATE on
                    // the formatted time, 1, 4 and 5 a quoted literal, 3 'CURRENT TIMESTAMP', 7
                    // 'CURRENT' and 9 'CURRENT_TIMESTAMP'. Any other type keeps tmpStr as an
                    // earlier row set it, or empty.
                    if ( m_dbType == 2 || m_dbType == 6 ) {
                        tmpStr = "TO_DATE('" + dateStr + "', 'YYYY-MM-DD HH24:MI:SS')";
                    } else if ( m_dbType == 1 || m_dbType == 4 ) {
                        tmpStr = "'" + dateStr + "'";
                    } else if ( m_dbType == 3 ) {
                        tmpStr = "CURRENT TIMESTAMP";
                    } else if ( m_dbType == 5 ) {
                        tmpStr = "'" + dateStr + "'";
                    } else if ( m_dbType == 7 ) {
                        tmpStr = "CURRENT";
                    } else if ( m_dbType == 9 ) {
                        tmpStr = "CURRENT_TIMESTAMP";
                    }
                     // quotes in the values are doubled so they stay inside the SQL literals
                     sql = "insert into " + m_prefix + "asysCacheObject values ('" + cacheId.replace("'", "''") + "','"
                             + String.valueOf(cloc.m_elementId).replace("'", "''") + "', " + tmpStr + ")";

                    if ( ! nativeSql.addBatchStatement(s, sql, err) ) {
                        ts.m_resRcode = 3;
                        ts.m_resReason= 6757 ;
                        ts.m_resDefMsg = "Error updating asysCacheObject table (%1).";
                        ts.m_resIns1 = err.toString();
                        ts.m_state = 8 ;
                        ts.setAllPoolRollback() ;
                        try{ s.close(); } catch ( Exception e) {}
                        return;
                    }
                }
                if ( ! nativeSql.executeBatchSql(s, err) ) {
                    ts.m_resRcode = 3;
                    ts.m_resReason= 6757 ;
                    ts.m_resDefMsg = "Error updating asysCacheObject table (%1).";
                    ts.m_resIns1 = err.toString();
                    ts.m_state = 8 ;
                    ts.setAllPoolRollback() ;
                    try{ s.close(); } catch ( Exception e) {}
                    return;
                }
            }
        }

        // Copies outside the should-be set are queued in m_delLocs. Their rows are removed in one
        // batch, and volSpace sums the freed system size per volume.
        findDeleteArchive( ts, nt, nt.m_shouldBe);

        nativeSqlBatch batch = null;
        Hashtable volSpace = new Hashtable() ;
        if (  nt.m_delLocs != null && nt.m_delLocs.size() > 0 ) {
            err.setLength( 0 );
            batch = nativeSqlBatch.callDeleteContentElement( ( Connection )con, m_dbType, m_prefix, err);
            if ( batch == null ) {
                volMap.clear();
                volMap = null ;
                volSpace.clear(); volSpace = null;
                ts.m_resRcode = 3;
                ts.m_resReason= 6770 ;
                ts.m_resDefMsg = "Unknown databae error attempting to update either the asysContentStatus or asysContentElement tables (%1).";
                ts.m_resIns1 = err.toString() ;
                ts.m_state = 8 ;
                ts.setAllPoolRollback() ;
                return ;
            }

            long totalRecovered = 0;

            for ( i = 0; i < nt.m_delLocs.size(); i++ ) {
                nativeTrans.DeleteLoc row = (nativeTrans.DeleteLoc ) nt.m_delLocs.get(i);
                String eid = row.m_elementid;
                String volid = row.m_targetVol ;
                long lfsize = row.m_fileSize;

                totalRecovered += lfsize ;
                boolean ret = batch.deleteCallContentElement(eid, volid, m_isUnicode, err);

                if ( ! ret ) {
                    volMap.clear();
                    volMap = null ;
                    volSpace.clear(); volSpace = null;
                    ts.m_resRcode = 3;
                    ts.m_resReason= 6770 ;
                    ts.m_resDefMsg = "Unknown databae error attempting to update either the asysContentStatus or asysContentElement tables (%1).";
                    ts.m_resIns1 = err.toString() ;
                    ts.m_state = 8 ;
                    try { batch.close();
                    } catch ( Exception e1 ) {}
                    ts.setAllPoolRollback() ;
                    return ;
                }
                Long spc = (Long) volSpace.get(volid);
                long k1 = m_env.m_volumes.getSystemSize(lfsize, row.m_blockSize );
                if ( spc == null ) {
                    spc = new Long(k1);
                    volSpace.put(volid, spc);
                } else  {
                    Long newspc = new Long( spc.longValue() + k1 );
                    volSpace.put(volid,newspc);
                }
            }
            boolean ok = batch.execute(err);
            if ( ! ok ) {
                volMap.clear();
                volMap = null ;
                volSpace.clear(); volSpace = null;
                ts.m_resRcode = 3;
                ts.m_resReason= 6770 ;
                ts.m_resDefMsg = "Unknown databae error attempting to update either the asysContentStatus or asysContentElement tables (%1).";
                ts.m_resIns1 = err.toString() ;
                ts.m_state = 8 ;
                try { batch.close();
                } catch ( Exception e1 ) {}
                ts.setAllPoolRollback() ;
                return ;
            }
        }

            // Usage algorithms 3 and 4 skip the volume bookkeeping, as in batchCreateComplete.
            // Sizes are already system sizes, so they are committed with block size 1 and
            // after-size -1, and freed space is recovered the same way; only a recoverSpace result
            // of 2 counts as an error.
            if ( nt.m_UsageAlgorithm != 4 && nt.m_UsageAlgorithm != 3 ) {
                // Two threads running this block on the same instance take turns, so their volume
                // commits and recoveries do not interleave.
                synchronized (this ) {

                    Enumeration e = volMap.keys();
                    while (e.hasMoreElements() ) {
                        String volId = (String) e.nextElement();
                        Long sp = (Long) volMap.get( volId ) ;

                        int spaceChange = m_env.m_volumes.commitSpaceChange( ccon,volId, nt.m_UsageAlgorithm,sp.longValue(), -1L, 1,
                                                                             this.m_env.m_kernal.m_shell.m_farmEnabled, m_isUnicode, err,nt.getVolumeToken()) ;

                        if ( spaceChange != 0 ) {
                            volMap.clear();
                            volMap = null ;
                            volSpace.clear(); volSpace = null;
                            try {ps.close();} catch ( Exception ee) {}
                            ts.m_resRcode = 3;
                            ts.m_resReason= 6711 ;
                            ts.m_resDefMsg = "Error updating volume %1 status record. (%2).";
                            ts.m_resIns1 = volId ;
                            ts.m_resIns2 = err.toString();
                            ts.m_state = 8 ;
                            ts.setAllPoolRollback() ;
                            return;
                        }
                    }

                    e = volSpace.keys();
                    while (e.hasMoreElements() ) {
                        String volid = (String) e.nextElement();
                        Long spc = (Long) volSpace.get(volid);
                        long size = spc.longValue();
                        int ret = m_env.m_volumes.recoverSpace( ccon, volid, nt.m_UsageAlgorithm,size, 1,
                                                                nt.m_autoWritable, this.m_env.m_kernal.m_shell.m_farmEnabled,
                                                                m_isUnicode, err );
                        if ( ret == 2 ) {
                            volMap.clear();
                            volMap = null ;
                            volSpace.clear(); volSpace = null;
                            ts.m_resRcode = 3;
                            ts.m_resReason= 6711 ;
                            ts.m_resDefMsg = "Error updating volume %1 status record. (%2).";
                            ts.m_resIns1 = volid ;
                            ts.m_resIns2 = err.toString();
                            ts.m_state = 8 ;
                            try { batch.close();
                            } catch ( Exception e1 ) {
                            }
                            ts.setAllPoolRollback() ;
                            return;
                        }
                    }

                }
            }

        volMap.clear(); volMap = null ;
        volSpace.clear(); volSpace = null;

        // Both pools are committed before the status update, which then runs as a separate batch
        // and is committed on m_dbPool again.
        ts.setPoolCommit( m_env.m_dbPool );
        ts.setPoolCommit( m_env.m_dbPool_Content );

        try { ps.close(); } catch ( Exception ee) {}
        batch = nativeSqlBatch.callUpdateContentStatus( (Connection) con, m_dbType, m_prefix, err ) ;
        if ( batch == null ) {
            ts.m_resRcode = 3;
            ts.m_resReason= 6770 ;
            ts.m_resDefMsg = "Unknown databae error attempting to update either the asysContentStatus or asysContentElement tables (%1).";
            ts.m_resIns1 = err.toString() ;
            ts.m_state = 8 ;
            ts.setAllPoolRollback() ;
            return;
        }

        // The status row is keyed by m_putId, falling back to the element id when that is empty.
        if ( nt.m_putId == null || nt.m_putId.length() == 0 )
            nt.m_putId = nt.m_elementId ;
        String eid = nt.m_putId ;
        String checkhint = java.lang.Integer.toString(nt.m_checkHint);
        boolean ret = batch.updateCallContentStatus( eid, Integer.parseInt(checkhint), m_isUnicode, err );
        if ( ! ret ) {
            ts.m_resRcode = 3;
            ts.m_resReason= 6770 ;
            ts.m_resDefMsg = "Unknown databae error attempting to update either the asysContentStatus or asysContentElement tables (%1).";
            ts.m_resIns1 = err.toString() ;
            ts.m_state = 8 ;
            try{ batch.close(); } catch (Exception ee ) {}
            ts.setAllPoolRollback() ;
            return;
        }
        boolean ok = batch.execute(err) ;
        if ( ! ok) {
            ts.m_resRcode = 3;
            ts.m_resReason= 6770 ;
            ts.m_resDefMsg = "Unknown databae error attempting to update either the asysContentStatus or asysContentElement tables (%1).";
            ts.m_resIns1 = err.toString() ;
            ts.m_state = 8 ;
            try{ batch.close(); } catch (Exception ee ) {}
            ts.setAllPoolRollback() ;
            return;
        }
        ts.setPoolCommit( m_env.m_dbPool );

        if (  nt.m_delLocs != null && nt.m_delLocs.size() > 0 ) {
            for ( i = 0; i < nt.m_delLocs.size(); i++ ) {
                nativeTrans.DeleteLoc dloc = ( nativeTrans.DeleteLoc) nt.m_delLocs.elementAt(i);

                boolean bDeleteOk = true ;
                String elementid = dloc.m_elementid;
                String volid     = dloc.m_targetVol ;
                String filekey   = dloc.m_fileKey ;
                int  cnt=0 ;

                int comma = -1 ;

                // For container keys (a comma in the key), the file is kept when getContainerCount
                // or the bundle range count is positive. The range spans one hour before to two
                // hours after the id's yyyyMMddHH, as in deleteSingleComplete.
                if ( comma < 0) comma = filekey.indexOf(','); // multiple items in a container

                if ( comma >= 0) {
                    filekey = filekey.substring(0, comma);
                    cnt = nativeSql.getContainerCount((Connection) con, elementid, volid, m_dbType, m_prefix, err );
                    if ( cnt == -1 ) {
                        ts.m_resRcode = 3;
                        ts.m_resReason= 6770 ;
                        ts.m_resDefMsg = "Unknown databae error attempting to update the asysContentElement table (%1).";
                        ts.m_resIns1 = err.toString() ;
                        ts.m_state = 8 ;
                        try { batch.close(); } catch ( Exception ee) {}
                        return;
                    }
                    if ( cnt > 0 ) {
                        bDeleteOk = false ;
                        continue ;
                    }
                    String strYear = "";
                    String strMonth = "";
                    String strDate = "";
                    String strHour = "";
                    String strBtwStart = "";
                    String strBtwEnd   = "";
                    // The element id needs at least 10 characters for these substrings.
                    if ( elementid != null && !elementid.equals("") )
                    {
                        strYear  = elementid.substring(0,4);
                        strMonth = elementid.substring(4,6);
                        strDate  = elementid.substring(6,8);
                        strHour  = elementid.substring(8,10);
                        strBtwStart = "";
                        strBtwEnd   = "";
                    }
                    if ( strHour.equals("00") )
                    {
                        strBtwStart = nativeCmdUsrElement.getPrevDate( strYear, strMonth, strDate ) + "23";
                        strBtwEnd   = strYear + strMonth + strDate + "02";
                    }
                    else if ( strHour.equals("22") )
                    {
                        strBtwStart = strYear + strMonth + strDate + "21";
                        strBtwEnd   = nativeCmdUsrElement.getNextDate( strYear, strMonth, strDate ) + "00";
                    }
                    else if ( strHour.equals("23") )
                    {
                        strBtwStart = strYear + strMonth + strDate + "22";
                        strBtwEnd   = nativeCmdUsrElement.getNextDate( strYear, strMonth, strDate ) + "01";
                    }
                    else if ( ! strHour.equals("") )
                    {
                        int iHour = java.lang.Integer.parseInt(strHour);
                        strBtwStart = strYear + strMonth + strDate + (iHour - 1 < 10 ? "0": "") + java.lang.Integer.toString(iHour - 1);
                        strBtwEnd   = strYear + strMonth + strDate + (iHour + 2 < 10 ? "0": "") + java.lang.Integer.toString(iHour + 2);
                    }

                    cnt = nativeSql.getBundledCnt((Connection) con, filekey + "%", strBtwStart, strBtwEnd, m_dbType, m_prefix, err );
                    if ( cnt < 0 )
                    {
                        ts.m_resRcode = 3;
                        ts.m_resReason= 6770 ;
                        ts.m_resDefMsg = "Unknown databae error attempting to update the asysContentElement table (%1).";
                        ts.m_resIns1 = err.toString() ;
                        ts.m_state = 8 ;
                        try { batch.close(); } catch ( Exception ee) {}
                        return;
                    }
                    if ( cnt > 0 ) {
                        bDeleteOk = false ;
                        continue ;
                    }
                }

                if ( bDeleteOk)
                {
                    // Deletes go to the server's real address recorded by findDeleteArchive, and
                    // pf.m_key carries the full stored key, not only the part before the comma.
                    final String machSpec = dloc.m_targetMach + ":" + java.lang.Integer.toString(dloc.m_targetPort);
                    asysTransact notify =  m_env.m_kernal.m_shell.newTransact(asysCmnd.DATA_DELETEFILE, 1);
                    final asysParmFile pf = new asysParmFile();
                    pf.m_key  = dloc.m_fileKey ;
                    notify.m_data = pf ;

                    m_env.m_kernal.m_shell.send( notify, dloc.m_targetAgent, machSpec);

                }
            }
        }

        ts.m_state = 8;
        ts.m_resParm = nt.m_orgParms;
        nt.m_action = nativeTrans.QUIT;
    }

	/**
	 * Looks up an archive on the content pool. Null with no error text is treated as an
	 * unavailable connection (state 1, wait on the content pool); null with text gives error 6703.
	 */
	public  asysArchive.ArchiveClass getArchive(asysTransState ts, String archiveId, StringBuffer err)
	{
		asysArchive.ArchiveClass ret = null;
		
		Object con = ts.m_db.getCon(m_env.m_dbPool_Content);

		ret = m_env.m_archives.getArchive(con, archiveId, err);

		if (ret == null)
		{
			if (err.length() == 0)
			{
				ts.m_state = 1;
				ts.m_db.m_needPool = m_env.m_dbPool_Content;
			}
			else
			{
				ts.m_resRcode   = 3;
				ts.m_resReason  = 6703;
				ts.m_resDefMsg  = "Error accessing the archive definition tables (%1).";
				ts.m_resIns1    = err.toString();
				ts.m_state      = 8;
			}
		}

		return ret;
	}

	/**
	 * Servers come from the in-memory engine definitions, so no connection is needed; an unknown
	 * id fails with error 6710.
	 */
	public  asysEngines.Server getServer(asysTransState ts, String serverId, StringBuffer err)
	{
		asysEngines.Server ret = null;
		
		ret = m_env.m_shEngineDefs.getServer(serverId);

		if (ret == null)
		{
			ts.m_resRcode   = 3;
			ts.m_resReason  = 6710;
			ts.m_resDefMsg  = "No server record found for server id %1.";
			ts.m_resIns1    = serverId;
			ts.m_state      = 8;
		}

		return ret;
	}
	/**
	 * Reserves size on one of the archive's volumes through reserveSpace under volumeToken and
	 * returns the volume id, or '' on failure. '' with no error text waits on the content pool;
	 * otherwise error 6704 (reservation) or 6703 (volume list) is set.
	 */
	public  String findArchiveVolume(	asysTransState ts, 
											asysArchive.ArchiveClass a, 
											long size, 
											int blocksize, 
											StringBuffer err,
											long volumeToken)
	{
		String vol = "";
		
		Object con = ts.m_db.getCon(m_env.m_dbPool_Content);

		Vector vols = m_env.m_archives.getArchiveVolumes(con, a.m_ArchiveId, err);
		if (vols != null)
		{
			vol = m_env.m_volumes.reserveSpace(con, vols, a.m_UsageAlgorithm, size, blocksize, m_env.m_kernal.m_shell.m_farmEnabled, err, volumeToken);
			if (vol.equals(""))
			{
				if (err.length() == 0)
				{
					ts.m_state = 1;
					ts.m_db.m_needPool = m_env.m_dbPool_Content;
				}
				else
				{
					ts.m_resRcode   = 3;
					ts.m_resReason  = 6704;
					ts.m_resDefMsg  = "Error accessing the volume definition tables (%1).";
					ts.m_resIns1    = err.toString() + " - " + a.m_ArchiveId;
					ts.m_state      = 8;
				}
			}
		}
		else
		{
			if (err.length() == 0)
			{
				ts.m_state = 1;
				ts.m_db.m_needPool = m_env.m_dbPool_Content;
			}
			else
			{
				ts.m_resRcode   = 3;
				ts.m_resReason  = 6703;
				ts.m_resDefMsg  = "Error accessing the archive definition tables (%1).";
				ts.m_resIns1    = err.toString();
				ts.m_state      = 8;
			}
		}

		return vol;
	}

	/**
	 * Maps a volume id to its archive id. '' means failure: a wait when err is empty, error 6703
	 * otherwise. The result of m_archives.getVolumeArchive is used without a null check.
	 */
	public  String getVolumeArchive(asysTransState ts, String volId, StringBuffer err)
	{
		String ret = null;
		
		Object con = ts.m_db.getCon(m_env.m_dbPool_Content);

		ret = m_env.m_archives.getVolumeArchive(con, volId, err);

		if (ret.equals(""))
		{
			if (err.length() == 0)
			{
				ts.m_state = 1;
				ts.m_db.m_needPool = m_env.m_dbPool_Content;
			}
			else
			{
				ts.m_resRcode   = 3;
				ts.m_resReason  = 6703;
				ts.m_resDefMsg  = "Error accessing the archive definition tables (%1).";
				ts.m_resIns1    = err.toString();
				ts.m_state      = 8;
			}
		}

		return ret;
	}


	// Called when a retrieve is attempted
	public  int selectNextArchive(nativeTrans t, asysTransState ts)
	{
		// Returns 0 after filling the target fields with the chosen location and advancing
		// m_curTry, or 1 after a wait or error was set. m_curTry counts only successful choices,
		// so a failure leaves it unchanged.
		int ret = 1;

		// When all locations have been tried, error 6716 names the element and the file key of the
		// previous choice.
		if (t.m_curTry >= t.m_locs.size())
		{
			ts.m_resRcode   = 3;
			ts.m_resReason  = 6716;
			ts.m_resDefMsg  = "There are no available archives that can access content for element %1, last local path %2.";
			ts.m_resIns1    = t.m_elementId;
			ts.m_resIns2    = t.m_fileKey;
			ts.m_state      = 8;
		}
		else
		{
			StringBuffer err = new StringBuffer();

			nativeTrans.ContentLoc cloc = null;
			String archiveId = "";
			domainSnapshot dss = (domainSnapshot) t.m_domainInfo;

			if (dss != null)
			{
				// The domain snapshot's choice for this try is matched against the locations'
				// archives; if none matches, cloc stays at the last location examined.
				archiveId = dss.nextChoice(t.m_curTry);


				// Validate the preference against the choices
				for (int i = 0; i < t.m_locs.size(); i++)
				{
					cloc= (nativeTrans.ContentLoc)t.m_locs.elementAt(i);

					String tstArc = getVolumeArchive(ts, cloc.m_volumeId, err);

					if (tstArc.equals(""))
						return ret;

					if (tstArc.equals(archiveId))
						break;
				}

				if (archiveId.equals(""))
				{
					ts.m_resRcode   = 3;
					ts.m_resReason  = 6764;
					ts.m_resDefMsg  = "An internal error occurred evaluating source domain %1 for a multiple location retrieval.";
					ts.m_resIns1    = dss.m_srcDomain;
					ts.m_state      = 8;				
				}
			}
			else
			{
				// Just use the next location in line.
				cloc= (nativeTrans.ContentLoc)t.m_locs.elementAt(t.m_curTry);
				archiveId = getVolumeArchive(ts, cloc.m_volumeId, err);
			}

			if (!archiveId.equals(""))
			{
				// Because this is not our first rodeo, we need to clean up
				// any filter info on the transaction that we may have set before and account for the user filters
				t.m_filters       = "";
				t.m_filterParms   = "";

				// User filters are validated against the chosen archive as type 2, where uploads
				// use type 1.
				if (t.m_userFilters.length() > 0)
				{
					String modules = validateUserFilters(t, ts, archiveId, 2);

					if (modules.length() == 0)
						return ret;

					t.m_filters     = modules;
					t.m_filterParms = t.m_userFilterParms;
				}


				// Get the archive
				asysArchive.ArchiveClass a = getArchive(ts, archiveId, err);

				if (a != null)
				{
					if (addDefaultFilters(t, ts, archiveId, 2))
					{
						// Get the server info
						com.melrelix.agents.data.asysadmin.asysEngines.Server s = getServer(ts, a.m_ServerId, err);

						if (s != null)
						{
							// Now we can finally go to the next one in the preference list
							t.m_targetAgent = archiveId;
							// Transfers use m_Address, not m_RealAddress.
							t.m_targetMach  = s.m_Address;
							t.m_targetPort  = s.m_Port;
							t.m_targetVol   = cloc.m_volumeId;
							t.m_fileSize    = cloc.m_fileSize;
							t.m_blockSize   = cloc.m_blockSize;
							t.m_fileKey     = cloc.m_fileKey;
							ret             = 0;

							// Update the current try
							t.m_curTry++;
						}
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Turns a ';'-separated list of user filters into their modules for this document type and
	 * archive. It returns the modules joined with ';', or '' after setting a wait or an error. A
	 * list starting with '$', such as '$ELEMENTID$', is returned unchanged without any checks.
	 */
	public  String validateUserFilters(nativeTrans t, asysTransState ts, String archiveId, int fType)
	{
		if (t.m_userFilters.startsWith("$"))
			return t.m_userFilters;

		// Get the short ID from the long description
		String eid = t.m_fullId;

		String filters = t.m_userFilters;

		// The document type is the text after the last '::' of m_fullId, so 'lib::Invoice' gives
		// 'Invoice'; without '::', or with it at index 0, the whole id is used.
		int pos = eid.lastIndexOf("::");
		String type = eid;
		if (pos > 0)
			type = eid.substring(pos + 2, eid.length());

		Object con = ts.m_db.getCon(m_env.m_dbPool_Content);
		StringBuffer err  = new StringBuffer();
		StringBuffer mRet = new StringBuffer();

		StringTokenizer st = new StringTokenizer(filters, ";");
		while (st.hasMoreTokens())
		{
			String filter = st.nextToken();

			filter = filter.trim();

			// Make sure the filter and the document type are legit
			String module = m_env.m_filters.getFilterModule(con, filter, type, fType, err);
			// An empty module with error text is error 6706; without text it is treated as a
			// connection wait.
			if (module.length() == 0 && err.length() > 0)
			{
				ts.m_resRcode   = 3;
				ts.m_resReason  = 6706;
				ts.m_resDefMsg  = "Error accessing the filter definition tables (%1).";
				ts.m_resIns1    = err.toString();
				ts.m_state      = 8;
				return "";
			}
			else
			{
				if (module.length() == 0)
				{
					ts.m_state = 1;
					ts.m_db.m_needPool = m_env.m_dbPool_Content;
					return "";
				}
			}

			if (mRet.length() == 0)
				mRet.append(module);
			else
				mRet.append(";"+module);

			// Make sure the filter is legit for the archive
			int ret = m_env.m_archives.isArchiveFilter(con, archiveId, filter, err);
			// isArchiveFilter results: 1 waits on the content pool, 2 is error 6703, and any other
			// value accepts the filter.
			if (ret == 1)
			{
				ts.m_state = 1;
				ts.m_db.m_needPool = m_env.m_dbPool_Content;
				return "";
			}
			else if (ret == 2)
			{
				ts.m_resRcode   = 3;
				ts.m_resReason  = 6703;
				ts.m_resDefMsg  = "Error accessing the archive definition tables (%1).";
				ts.m_resIns1    = err.toString();
				ts.m_state      = 8;
				return "";
			}
		}

		return mRet.toString();
	}

	/**
	 * Appends the archive's default filters for this document type to t.m_filters and
	 * t.m_filterParms, joined with ';': starting from '', F1 then F2 gives 'F1;F2' and 'P1;P2'.
	 * Filters of kind 2 are added in every case; kind 1 only when the caller gave no user filters.
	 * Returns false after setting a wait or an error.
	 */
	public  boolean addDefaultFilters(nativeTrans t, asysTransState ts, String archiveId, int fType)
	{
		Object con = ts.m_db.getCon(m_env.m_dbPool_Content);
		StringBuffer err = new StringBuffer();
		Vector filters = new Vector();
		Vector parms   = new Vector();

		// Do default-no-override filters
		int ret = m_env.m_archives.getArchiveFilters(con, archiveId, 2, filters, parms, err);
		// getArchiveFilters results: 1 waits on the content pool and 2 is error 6703.
		// filterFilterList uses the same codes, with 2 as error 6706.
		if (ret == 1)
		{
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool_Content;
			return false;
		}
		else if (ret == 2)
		{
			ts.m_resRcode   = 3;
			ts.m_resReason  = 6703;
			ts.m_resDefMsg  = "Error accessing the archive definition tables (%1).";
			ts.m_resIns1    = err.toString();
			ts.m_state      = 8;
			return false;
		}
		else
		{
			if (filters.size() > 0)
			{
				// Get the short ID from the long description
				String eid = t.m_fullId;

				int pos = eid.lastIndexOf("::");
				String type = eid;
				if (pos > 0)
					type = eid.substring(pos + 2, eid.length());

				// See whether the filters are appropriate for this document
				ret = m_env.m_filters.filterFilterList(con, filters, parms, type, fType, err);
				if (ret == 1)
				{
					ts.m_state = 1;
					ts.m_db.m_needPool = m_env.m_dbPool_Content;
					return false;
				}
				else if (ret == 2)
				{
					ts.m_resRcode   = 3;
					ts.m_resReason  = 6706;
					ts.m_resDefMsg  = "Error accessing the filter definition tables (%1).";
					ts.m_resIns1    = err.toString();
					ts.m_state      = 8;
					return false;
				}

				// Copy filters to the transaction
				for (int i = 0; i < filters.size(); i++)
				{
					if (t.m_filters.length() == 0)
					{
						t.m_filters = (String)filters.elementAt(i);
						t.m_filterParms = (String)parms.elementAt(i);
					}
					else
					{
						t.m_filters = t.m_filters + ";" + (String)filters.elementAt(i);
						t.m_filterParms = t.m_filterParms + ";" + (String)parms.elementAt(i);
					}
				}
			}
		}

		// A caller that specifies filters themselves while default-no-override filters
		// are assigned gets an error; without user filters the default filters are added.
		if (t.m_userFilters.length() > 0)
		{
			// filters still holds the kind 2 list as filterFilterList left it, so its size decides
			// the conflict.
			if (filters.size() > 0)
			{
				ts.m_resRcode   = 3;
				ts.m_resReason  = 6781;
				ts.m_resDefMsg  = "A user filter cannot be specified when a default-no-override filter is assigned to an archive.";
				ts.m_resIns1    = err.toString();
				ts.m_state      = 8;
				return false;
			}
		}
		else
		{
			String eid = t.m_fullId;
			int pos = eid.lastIndexOf("::");
			String type = eid;
			if (pos > 0)
				type = eid.substring(pos + 2, eid.length());

			filters.clear();
			parms.clear();

			// Here any nonzero result is error 6703, with no wait case.
			ret = m_env.m_archives.getArchiveFilters(con, archiveId, 1, filters, parms, err);
			if (ret != 0)
			{
				ts.m_resRcode   = 3;
				ts.m_resReason  = 6703;
				ts.m_resDefMsg  = "Error accessing the archive definition tables (%1).";
				ts.m_resIns1    = err.toString();
				ts.m_state      = 8;
				return false;
			}

			if (filters.size() > 0)
			{
				ret = m_env.m_filters.filterFilterList(con, filters, parms, type, fType, err);
				if (ret == 1)
				{
					ts.m_state = 1;
					ts.m_db.m_needPool = m_env.m_dbPool_Content;
					return false;
				}
				else if (ret == 2)
				{
					ts.m_resRcode   = 3;
					ts.m_resReason  = 6706;
					ts.m_resDefMsg  = "Error accessing the filter definition tables (%1).";
					ts.m_resIns1    = err.toString();
					ts.m_state      = 8;
					return false;
				}

				// Copy filters to the transaction.
				for (int i = 0; i < filters.size(); i++)
				{
					if (t.m_filters.length() == 0)
					{
						t.m_filters = (String)filters.elementAt(i);
						t.m_filterParms = (String)parms.elementAt(i);
					}
					else
					{
						t.m_filters = t.m_filters + ";" + (String)filters.elementAt(i);
						t.m_filterParms = t.m_filterParms + ";" + (String)parms.elementAt(i);
					}
				}
			}
		}

		return true;
	}
}
