package com.melrelix.agents.data.asys;

import com.melrelix.agents.asysLogIF;
import com.melrelix.agents.data.asysadmin.asysArchive;
import com.melrelix.agents.data.asysadmin.asysEClass;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransState;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicLong;

/**********************************************************************
 *
 *  Content Messages
 *  class nativeCmdUsrContent
 *
 *********************************************************************/

public class nativeCmdUsrContent {

    private static AtomicLong volumeToken;
    private nativeMain m_env;
    private boolean m_isUnicode;
    private int m_dbType;
    private String m_prefix;
    private asysLogIF m_log;
    private SimpleDateFormat m_idFormatter;

    static {
        volumeToken = new AtomicLong(0);
    }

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

    public void handleContentTrans(asysTransState ts, asysParmHashtable p) {
        switch(p.m_subCmd) {
        case 1700:
            // get content key
            handleGetContentKey(ts, p);
            break;
        case 1701:
            // get content archives
            handleGetContentArchives(ts, p);
            break;
        case 1702:
            // update content user data
            handleUpdContentUserData(ts, p);
            break;
        case 1703:
            // get content user data
            handleGetContentUserData(ts, p);
            break;
        case 1704:
            // update content retention
            handleUpdContentRetention(ts, p);
            break;
        case 1705:
            // Stored Procedure
            handleStoredProc(ts, p);
            break;
        case 1706:
            // update content key
            handleUpdContentKey(ts, p);
            break;
        }
    }

    private void handleUpdContentRetention( asysTransState ts, asysParmHashtable p ) {

        // No free connection sets state 1 and names the pool, so the transaction waits and this
        // handler runs again from the start.
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        
        if (con == null)
            // wait for free db connections
        { ts.m_state = 1;
          ts.m_db.m_needPool = m_env.m_dbPool;
          return;
        }
        
        StringBuffer err = new StringBuffer();
        
        String tmp = p.getValue( "RETENTION" );
        
        // Change retention for selected content
        
        if (tmp != null && tmp.length() > 0) {
            int retention = Integer.parseInt(tmp);
            String fLocs = p.getValue( "LOCATIONS" );
            String newLocs = p.getValue( "NEWLOCS" );

            if (fLocs != null) {
            	String[] locs = fLocs.split("##");
            	String[] newlocs = newLocs.split("##");
	        	// LOCATIONS and NEWLOCS are parallel "##"-separated lists, so NEWLOCS must have at
	        	// least as many entries as LOCATIONS. An entry of "NOT" skips its location, and
	        	// "DONE" clears the new location.
	        	for (int i=0; i < locs.length; i++) {
	        		if (!newlocs[i].equals("NOT")) {
		        		String loc = locs[i];
		        		// A location with a comma keeps only the part before it, plus "%". For
		        		// example, "A12,3" becomes "A12%", so that one update covers every
		        		// location with that prefix.
		        		int pos = locs[i].indexOf(',');
                        if (pos >= 0) {
                        	loc = locs[i].substring(0, pos);
                        	loc += "%";
                        }
                        String newlocation = newlocs[i];
                        if (newlocation.equals("DONE")) {
            			    newlocation = "";
                        }
                        
		 	        	// Each location is committed or rolled back on its own, so earlier
		 	        	// successes stay committed when a later one fails. The failure code then
		 	        	// reflects the last failing location.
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
		// The final state is set even when RETENTION is missing or empty, which ends the
		// transaction as a no-op.
		ts.m_state= 8;
    }


    public void handleCompoundTrans( asysTransState ts, nativeTrans nt ) {

        // Each operation is driven in steps. m_subState 0 starts the work, and later calls finish
        // it once the subagent reports back.
        if (nt.m_op == 1) {
            if (nt.m_subState == 0) {
                startSingleCreate(ts,nt);
            }
            else if (nt.m_subState == 1) {
                uploadSingleComplete(ts,nt);
            }
        }        
        else if (nt.m_op == 2) {
            if (nt.m_subState == 0) {
                startSingleRetreive(ts,nt);
            }
            else if (nt.m_subState == 1) {
                retrieveSingleComplete(ts,nt);
            }
        }        
        else if (nt.m_op == 10) {
            if (nt.m_subState == 0) {
                startBatchRetreive(ts,nt);
            }
            else if (nt.m_subState == 1) {
                retrieveBatchComplete(ts,nt);
            }
        }        
        else if (nt.m_op == 3) {
            // Deletes and empties use m_delLocs rather than m_subState to tell the start from the
            // completion. The locations list is null until the start step has run.
            if (nt.m_delLocs == null) {
                startSingleDelete(ts,nt);
            }
            else {
                deleteSingleComplete(ts,nt);
            }
        }        
        else if (nt.m_op == 8) {
            if (nt.m_subState == 0) {
                startSingleReplace(ts,nt);
            }
            else {
                uploadReplaceComplete(ts, nt);
            }
        }        
        else if (nt.m_op == 11) {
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
        else if (nt.m_op == 12) {
            if (nt.m_subState == 0) {
                startSingleMig(ts,nt);
            }
            else {
                migSingleComplete( ts, nt );
            }
        }        
        else if ((nt.m_op == 7) || 
                 (nt.m_op == 13)) {
            if (nt.m_delLocs == null) {
                startEmptyElements(ts,nt);
            }
            else {
                deleteSingleComplete(ts,nt);
            }
        }
        else if( nt.m_op == 4 ) {
        	if(nt.m_subState == 0) {
        		startBatchCreate(ts, nt);
        	}
        	else {
        		batchCreateComplete(ts, nt);
        	}
        }
        else if( nt.m_op == 9 ) {
        	startArchiveRetreive(ts, nt);
        }
    }

	private boolean getChecksumEnabled(asysTransState ts, String qeId) {
		StringBuffer err = new StringBuffer();
		asysEClass.EClassClass qc = m_env.m_cmdUserElement.getEClass(ts, qeId, err);
		if(qc != null) {
			String ce = (String)qc.m_attrs.get("CheckSum");
			// Only "true" or "yes", ignoring case, enable the checksum. A missing element class or
			// attribute leaves it disabled.
			if(ce != null && (ce.equalsIgnoreCase("true") || ce.equalsIgnoreCase("yes"))) {
				return true;
			}
		}
		return false;
	}
    
    private void startSingleCreate(asysTransState ts, nativeTrans nt) {
    	nt.m_action=5;
        
        String file = nt.m_orgParms.getValue( "FILE" );
        nt.m_userFilters = nt.m_orgParms.getValue( "FILTER" );
        nt.m_userFilterParms = nt.m_orgParms.getValue( "FILTERPARMS" );
        nt.m_fullId = nt.m_orgParms.getValue( "ECLA" );
        
        // Extract source file from the list and start putting the file
        
        if (file != null && file.length() > 0) {
            // Extract filesize from the list

            long filesize = 100000;
            String fsize = nt.m_orgParms.getValue( "FSIZE" );
            if (fsize != null && !fsize.equals("") )
                filesize = Long.parseLong(fsize);
                
        	Object con = ts.m_db.getCon(m_env.m_dbPool_Content);
        	StringBuffer err = new StringBuffer();
        	String archive = "";

        	String cclass = nt.m_orgParms.getValue("CCLA");
        	// A content class takes precedence over an explicit ARCH value. In that case the class
        	// picks the archive, and a null result stops here with its own outcome already set.
        	if(cclass != null && cclass.length() > 0) {
        		nt.m_targetCClass = cclass;
        		archive = m_env.m_cmdUserCClass.batchCreateItem(ts, nt, con, cclass, filesize, true, err);
        		// Here, and when addSingleItem fails, m_action stays 5 and m_subState stays 0.
        		if(archive == null) {
        			return;
        		}
        	}
        	else {
        		archive = nt.m_orgParms.getValue( "ARCH" );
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
        	
        	if(!addSingleItem(ts, nt, archive, file, filesize, err)) {
        		// archive, server, volume or filter selection failed
        		return;
        	}
        	
        	// Checksum setting comes from the element class
        	nt.m_checksumEnabled = getChecksumEnabled(ts, nt.m_orgParms.getValue( "ECLA" ));
        	// Sub-state 1 routes the next compound call to uploadSingleComplete.
        	nt.m_action = 2;
        	nt.m_subState=1; // signal upload subagent complete
        }
        else {
            // No file to upload ... continue with document processing
        	nt.m_action = 4;
        }
    }

    // returns true after setting m_targetAgent, m_targetMach, m_targetPort, m_targetVol on nt,
    // false when an archive, volume, server or filter could not be used
    public boolean addSingleItem(asysTransState ts, nativeTrans nt, String archive, String file, long filesize, StringBuffer err) {
    	asysArchive.ArchiveClass a = getArchive(ts, archive, err);
		if(a == null) {
			return false;
		}
    	// Every call takes a fresh token from the static counter, so concurrent uploads across all
    	// instances never share a value. The token goes to the volume lookup and is stored on the
    	// transaction only once a volume is found.
    	long token = volumeToken.incrementAndGet();
		String vol = findArchiveVolume(ts, a, filesize, a.m_blockSize, err, token);
		// An empty volume name means no volume of the archive could take filesize bytes at its
		// block size. The error text is then left in err.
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
        nt.m_filterParms = "";  // initialize the filter list.
        
    	// Add filter list
	    if(nt.m_userFilters.length() > 0) {
            String modules = validateUserFilters(nt, ts, archive, 1); // Only check input filters
            if( modules.length() == 0 ) {
            	return false;
            }
            nt.m_filters = modules;  // list of filters
            nt.m_filterParms = nt.m_userFilterParms;	// filter parms
	    }
        
	    if(!addDefaultFilters(nt, ts, archive, 1)) {
            return false;
	    }
	    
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

    public void updateFileSize(asysTransState ts, nativeTrans nt) {

        nt.m_action = 5;
        
        // Update content size, then volume space

        Object con = ts.m_db.getCon(m_env.m_dbPool);
        
        if (con == null)
            // wait for free db connections
        { ts.m_state = 1;
          ts.m_db.m_needPool = m_env.m_dbPool;
          return;
        }
        
        // Content size lives in the main pool and volume space lives in the content pool, so both
        // connections must be held before either update runs.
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
        res = nativeSql.updateContentSize(realCon, nt.m_putId, nt.m_putKey, nt.m_putSize, m_isUnicode, m_prefix, err);
		try {
			// A result of -2 returns before the commit, leaving the size update on the open
			// connection uncommitted. Any other result is committed, including other negative
			// codes, which then skip step 2.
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
				res = m_env.m_volumes.updateSpace(volCon, nt.m_putVol, nt.m_fileSize, nt.m_blockSize, m_env.m_kernal.m_shell.m_farmEnabled, m_isUnicode, err);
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
}
