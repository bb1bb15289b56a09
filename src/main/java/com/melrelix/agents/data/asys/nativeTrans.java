package com.melrelix.agents.data.asys;

import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;

import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Per-transaction state for the native archive agent; fields are public and set directly by
 * whatever drives the transaction, so nothing here checks their consistency.
 */
public class nativeTrans 
{
	/**
	 * Operation codes stored in m_op; each value must stay unique because callers compare against
	 * these numbers.
	 */
	public static final int OPCREATE 	  	= 1;
	public static final int OPRETRIEVE	 	= 2;
	public static final int OPDELETE 	  	= 3;
	public static final int OPBATCH 	  	= 4;
	public static final int OPARECYCLE  	= 5;
	public static final int OPRRECYCLE  	= 6;
	public static final int OPEMPTY 	  	= 7;
	public static final int OPREPLACE  		= 8; 
	public static final int OPRETRIEVEARC 	= 9;
	public static final int OPRETRIEVES 	= 10;
	public static final int OPCOPY 	  		= 11;
	public static final int OPMIG 	   		= 12;	
	public static final int OPDELETESCHED	= 13;
	
	public int m_op;		 // Operation: OPCREATE, OPCOPY, OPMIG, OPDELETE 
	public int m_stage;
	public int m_action;	 // ARCHIVE, INDEX
	public int m_subState;   // ELEMENT, CONTAINER
	
	public asysParmHashtable m_orgParms;
	public asysParmBase 	 m_orgData;
	public int 				 m_orgCmd; // For async, async command

	public asysParmBase 	m_emptyList;
	public Object 			m_cElement = null; // element record of the create, for the index step

	public int m_cntNoAuth = 0; // If OPCREATE etc, number of objects without authority
	
	// @ States
	public static final int ARCHIVE = 1 ;
	public static final int ELEMENT = 2 ;
	public static final int CONTAINER = 3 ;
	public static final int INDEX = 4 ;
	public static final int UPDFILESIZE = 5;
	
	// Operation CREATE Phase ONLY - CREATE
	public String m_targetAgent ="";
	public String m_targetMach ="";
	public int m_targetPort =0;
	public String m_targetVol ="";
	
	public String m_srcFile="";
	public long m_fileSize =0;
	public String m_filters ="";
	public String m_filterParms ="";
	public String m_virtaulTargetMach=""; // For Archive redundancy
	public int    m_virtaulTargetPort=0;

	// All PUT result to write to file
	public String m_putId ="";
	public String m_putVol;
	public String m_putKey;
	public long m_putSize;
	/**
	 * Minus one marks that no post-filter size has been recorded yet.
	 */
	public long m_putSizeAfter = -1;
	public String m_checksum ="";
	public String m_oldChecksum="";
	public boolean m_checksumEnabled = false;
	public String m_putRcode;
	public String m_putReason;
	public String m_putErrMsg;
	public String m_getRcode;
	public String m_getReason;
	public String m_getErrMsg;

	// Batch put  BATCH card sent 	
	public Vector m_batchPuts; // Vector of batchItem
	/**
	 * One entry per file in a batch put, mirroring the single-put target and result fields above.
	 */
	public class batchItem
	{
		// BATCHPUT
		public String m_targetVol ="";
		public String m_srcFile="";
		public long m_fileSize =0;
		
		// Retrieve results and the results of each PUT
		public String m_putId ="";
		public String m_putVol;
		public String m_putKey;
		public long m_putSize;
		public long m_putSizeAfter = -1;
		
		/**
		 * Minus two matches the ContentLoc convention of taking the retention period from the
		 * existing content.
		 */
		public int m_retentionPeriod = -2;
		public int m_blockSize = 1;
		public int m_autoWritable = 1;									
		public int m_UsageAlgorithm = 0;
		
		// Copy to 1 of each batchPutSubData if locsPerInst. Completely compatible with old code
		public String m_filters ="";
		public String m_filterParms ="";

		public int m_loopPos =0;			// Position in loop of volumes list - save current volume
		public String m_checksum ="";
		public String m_oldChecksum="";
		public boolean m_checksumEnabled = false;
	}
	/**
	 * Creates the batch vector on first use, so m_batchPuts is null until the first item is added.
	 */
	public batchItem newBatchItem()
	{
		batchItem ret = new batchItem();
		if ( m_batchPuts == null )
			m_batchPuts =  new Vector();
		m_batchPuts.addElement( ret );
		return ret;
	}
	
	// @ For CClasses - [repRules]
	public String m_targetCClass ="";
	public Object m_cclass = null;
	public int m_ccCommitIndex; 
	public Vector m_ccPrevBatchs = null ;
	public Vector m_eids = null;  
	
	// States for processing verbs
	public static final int START = 0;
	/**
	 * Sub-state values for m_subState; some numbers reuse values of the ARCHIVE..UPDFILESIZE
	 * constants, so the two sets must not be mixed in one field.
	 */
	public static final int FILEGET = 1;
	public static final int FILEPUT = 2;
	public static final int FILEPUTS = 3;
	public static final int NEXTSTAGE = 4;
	public static final int QUIT = 5;
	public static final int ARCINFOGET = 6;
	public static final int FILESGET = 7;
	public static final int FILECOPY = 8;
	
	public int m_ccStage = 1 ;
	
	public Vector m_allArchives = null;

	
	// for cache management
	public String m_curCache = null;
	public long m_curCacheSize = 0;
	public Vector m_curCacheEles = null;
	public Vector m_allCaches = null;
	public Vector m_allCacheSize = null;
	public Vector m_allCacheEles = null;
	public Vector m_allCacheSizeAfter = null;
	
	// ContentLoc for copying/migrating and replace/recycle existing data
	public class ContentLoc
	{
		public String  m_elementId;
		public String  m_volumeId;
		public String  m_fileKey;
		public long m_fileSize;
		public Timestamp m_createDate;
		public Timestamp m_lastAccess;
		public int m_contentType;
		public String m_contentClassId;
		public Timestamp m_writeDate;
		public int m_retentionPeriod = -2;   // -1: Default from elementclass; -2: Take from existing.
		public int m_loopPos =0;			 // Position in loop of volumes list - save current volume
		public String m_checksum ="";
		public boolean m_isExistsSameChksumDiffEid = false;
		
		// @ For pias - may become part of CClass
		public String m_archiveId;
		public String m_cache ="";      // for cache management
		public int m_blockSize =1;
		public String m_repEid ="";
	};
	
	// @ For MIG and COPY - document and contentloc lists
	public ContentLoc newLoc()
	{
		ContentLoc ret = new ContentLoc();
		m_locs.addElement( ret );
		return ret;
	}
	
	public String m_elementId = "";
	public Vector  m_locs;
	public int m_curTry = 0;

	// @ Map from TPM name (m_targetAgent,m_targetMach,m_targetPort) to nativeTargetInfo	
	public Object m_domainInfo = null;

	/**
	 * Shares the value 6 with ARCINFOGET, so it is only meaningful where the other set of
	 * constants is not in use.
	 */
	public static final int CREELEMENT = 6;
	
	public Vector m_delLocs = null;
	
	public class DeleteLoc
	{
		String m_targetAgent;
		String m_targetMach;
		int m_targetPort;
		String m_targetVol; 
		String m_fileKey; 
		long m_fileSize;
		String m_elementid;
		int m_blockSize = 1;
		int m_autoWritable = 1;									
		int m_UsageAlgorithm = 0;
		// @ Added for checksum
		public String m_checksum ="";
	};
	
	// Ditto for deletes
	public DeleteLoc newDLoc()
	{
		DeleteLoc ret = new DeleteLoc();
		return ret;
	}
	
	public int m_maxRepl;
	public int m_curReplIdx;

	public String m_fileKey = "";
	public String m_userFilters ="";
	public String m_userFilterParms ="";
	public String m_fullId = "";
	public long m_etimeDebug = 0L;
	public Vector m_parsers = null;
	public Vector m_shouldBe = null;
	//cache
	public String m_targetCache = "";      // for cache management
	
// for cache management
	public int m_createTime = 0;
	public int m_lastAccess = 0;
	public int m_checkHint = 0;
// Added to check for "copy block"
	public String m_copyAgent="";
	public String m_copyMach="";
	public int m_copyPort =0;
	public String m_copyVol ="";
	public Vector m_migLocs = null;

	// Add "mig loc" for current retrieve loc - donot retrieve again
	public ContentLoc newMLoc()
	{
		ContentLoc ret = new ContentLoc();
		m_migLocs.addElement( ret );
		return ret;
	}

	public Hashtable m_hBatchCount = new Hashtable();
	public String m_requestDebug="";
	// add for batchput for fetching blocksize
	public int m_blockSize = 1;
	public int m_autoWritable = 1;
	public int m_UsageAlgorithm = 0;
	
	private long lastUsedTime = 0;
	
	private int transId = 0;
	/**
	 * Minus one means no volume token has been assigned.
	 */
	private long volumeToken = -1;
	
	public long getVolumeToken() {
		return volumeToken;
	}

	public void setVolumeToken(long volumeToken) {
		this.volumeToken = volumeToken;
	}
	
	public void setLastUsedTime() {
		
		// Wall-clock time in milliseconds since the epoch.
		lastUsedTime = (new java.util.Date()).getTime();
	}
	
	public long getLastUsedTime() {
		
		return lastUsedTime;
	}
	
	public int getTransId() {
		
		return transId;
	}
	
	public void setTransId(int transId) {
		
		this.transId = transId;
	}
	
	/**
	 * Starts at stage 1 with no action and the START sub-state.
	 */
	public nativeTrans()
	{
		m_stage =  ARCHIVE;
		m_action= 0;
		m_subState = START;
	}
}
