/*
 * Stores files in a content-addressed pool through FPLibrary and serves reads of them back from a
 * local cache under BASEDIR/GET, with list PUTs packed into a single clip. initialize parses the
 * configuration and creates the GET and PUT directories. Handlers that use the pool call openPool
 * when this agent holds none; openPool keeps one FPPool in the scheduler and counts its users, and
 * terminate gives this agent's share back through closePool and empties both directories. A list
 * PUT joins the element files into one batch file, writes it as one clip and turns each element
 * key into 'clipId,offset'. A GET fetches that clip once into the cache, with m_tempGetFilePool
 * and m_tempGetFilePoolOngoing coordinating threads, then cuts out each element and attaches a
 * stream; setError turns failure codes into numbered messages sent through handleTransResponse.
 */
package com.melrelix.agents.archive;

import com.filepool.fplibrary.FPClip;
import com.filepool.fplibrary.FPFileInputStream;
import com.filepool.fplibrary.FPLibraryErrors;
import com.filepool.fplibrary.FPLibraryException;
import com.filepool.fplibrary.FPPool;
import com.filepool.fplibrary.FPPoolInfo;
import com.filepool.fplibrary.FPTag;
import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implementing FPLibraryErrors brings the library's error constants into scope. m_parent,
 * m_volStatus, m_scheduler, m_retentionPeriod and the two temp-file pools are inherited rather
 * than declared in this class.
 */
public class asysAgentArMediaEMCCenteraBatchCacheDirectAVIVAFN extends asysAgentArMedia implements
		FPLibraryErrors {
	/* Starting directory for file reads and files writes */
	private String m_baseDir = "";
	/* List of connection pool addresses for open strategy */
	private String[] m_addrList = null;
	
	/**
	 * Raw POOLADDRLIST value. When it holds a '?' after its first character, openPool and the
	 * health check pass this whole string to FPPool instead of the parsed list.
	 */
	private String m_addrStr = "";
	
	/**
	 * Set by BLOBPARTIALREAD=TRUE. When set, a GET reads only the element's byte range out of the
	 * clip into a file of its own, and doShredding is skipped.
	 */
	private boolean m_isBlobPartialRead = false;
	
	/**
	 * On by default; only C_AVOIDANCE=FALSE turns it off. Otherwise openPool sets the pool's
	 * collisionavoidance option to 1.
	 */
	private boolean m_isCollisionAvoidance = true;
	
	/**
	 * Pool buffersize in bytes, taken from POOLBUFFERSIZE given in KiB; 0 means openPool leaves
	 * the option unset.
	 */
	private int m_bufferSize = 0;
	
	/**
	 * Pool timeout in milliseconds, taken from TIMEOUT given in seconds; 0 means openPool leaves
	 * the option unset.
	 */
	private int m_timeOut = 0;

	/**
	 * Number of parsed pool addresses. EMCCenteraPut uses it as the number of write attempts.
	 */
	private int m_poolCount = 0;
	/* Temporary file deletion flag */
	private boolean m_tempDel = true;
	/* Reference to the EMC Centera Connection Library object this plug-in
	 * needs in order to communicate with the Centera System. */
	private FPPool Centera = null;

	/* Result codes of the EMC Centera operations */
	private static final int EMC_OK = 0;
	/**
	 * setError switches on these values, 1 through 11, to choose a message. Any other code, such
	 * as -1 or a raw library code, falls to its default GET message.
	 */
	private static final int EMC_INV_FILEKEY = 1;
	private static final int EMC_INV_CCLIP = 2;
	private static final int EMC_INV_TAGNAME = 3;
	private static final int EMC_CHECKFILE_FAILED = 4;
	private static final int EMC_DELETE_FAILED = 5;
	private static final int EMC_READ_FAILED = 6;
	private static final int EMC_OPENPOOL_FAILED = 7;
	private static final int EMC_WRITE_FAILED = 8;
	private static final int EMC_NO_POOL_SPECIFIED = 9;
	private static final int EMC_SERVER_ERROR = 10;
	private static final int EMC_UPDRETENTION_ERROR = 11;

	/**
	 * Reads the configuration parameters this plug-in needs to interface
	 * with the Centera pool and prepares the local GET and PUT directories.
	 * 
	 * @param parms Configuration parameters list
	 * 
	 * @exception Exception
	 */
	protected void initialize(Hashtable parms) throws Exception {
		// First, retrieve list of configuration parameters.
		m_baseDir = (String) parms.get("BASEDIR");
		// A missing or blank BASEDIR leaves an empty base, so the cache paths become "/GET" and
		// "/PUT".
		if (m_baseDir == null || m_baseDir.trim().length() <= 0) m_baseDir = "";
		else {
			// Failures while creating the directories are swallowed; a later file open under GET
			// or PUT fails instead.
			try {
				/* Check for last character specifications,
				 * We should remove "/" at the end of the string.
				 * */
				if (m_baseDir.charAt(m_baseDir.length() - 1) == '/')
					m_baseDir = m_baseDir.substring(0, m_baseDir.length() - 1);
				// Both cache directories must exist before any GET or PUT writes into them. mkdirs
				// just returns false when they already exist.
				String szFile = m_baseDir + "/" + "GET";
				File abstractFile = new File(szFile);
				abstractFile.mkdirs();
				szFile = m_baseDir + "/" + "PUT";
				abstractFile = new File(szFile);
				abstractFile.mkdirs();
			}
			catch (Exception e) {}
		}
		/* List of node addresses for pool open */
		String szTmp = (String) parms.get("POOLADDRLIST");
		if (szTmp != null) {
			m_addrStr = szTmp;
			Vector v = new Vector();
			StringTokenizer st = null;
			int pos = -1;
			// Everything from the first '?' onward is left out of the address list but kept in
			// m_addrStr. A '?' at index 0 is not split off, because pos must be greater than 0.
			if ((pos = szTmp.indexOf('?')) > 0) {
				String tmpStr = szTmp.substring(0, pos);
				st = new StringTokenizer(tmpStr, ",");
			}
			else st = new StringTokenizer(szTmp, ",");
			while (st.hasMoreTokens()) {
				String addr = st.nextToken();
				// Blank tokens are dropped, so "a, ,b" yields two addresses.
				if (addr != null && addr.trim().length() > 0) {
					addr = addr.trim();
					v.addElement(addr);
				}
			}
			// With no usable address, m_addrList stays null and m_poolCount stays 0, and
			// EMCCenteraPut then returns EMC_NO_POOL_SPECIFIED.
			if (v.size() > 0) {
				m_poolCount =  v.size();
				m_addrList = new String[v.size()];
				for (int i = 0; i < v.size(); i++)
					m_addrList[i] = (String) v.get(i);
			}
		}
		/* Pool buffer size */
		szTmp = (String) parms.get("POOLBUFFERSIZE");
		if (szTmp != null) {
			try {
				m_bufferSize = Integer.parseInt(szTmp);
				// Values below 4 turn the option off; for example 64 becomes 64 * 1024 = 65536
				// bytes.
				if (m_bufferSize < 4) m_bufferSize = 0;
				else m_bufferSize *= 1024;
			}
			catch (Exception e) {
				m_bufferSize = 0;
			}
		}
		/* Pool operation timeout */
		szTmp = (String) parms.get("TIMEOUT");
		if (szTmp != null) {
			try {
				m_timeOut = Integer.parseInt(szTmp);
				// Values below 60 seconds turn the timeout off; for example 120 becomes 120000 ms.
				if (m_timeOut < 60) m_timeOut = 0;
				else m_timeOut *= 1000;
			}
			catch (Exception e) {
				m_timeOut = 0;
			}
		}
		/* retention specification */
		szTmp = (String) parms.get("RETENTION");
		if (szTmp != null) {
			try {
				// A value that is not numeric, or is too large for int, resets the retention to 0,
				// and EMCCenteraPut then sets no retention on the clip.
				m_retentionPeriod = Integer.parseInt(szTmp);
			}
			catch (NumberFormatException nfe) {
				m_retentionPeriod = 0;
			}
		}
		/* Temporary file deletion flag */
		String tDel = (String) parms.get("TEMPDEL");
		// Only the literal FALSE, in any case, turns deletion off; any other value keeps the
		// default.
		if (tDel != null) {
			if (tDel.equalsIgnoreCase("FALSE"))
				m_tempDel = false;
		}
		
		String blobPartialRead = (String) parms.get("BLOBPARTIALREAD");
		if (blobPartialRead != null) {
			if (blobPartialRead.equalsIgnoreCase("TRUE"))
				m_isBlobPartialRead = true;
		}
		String collisionavoidance = (String) parms.get("C_AVOIDANCE");
		if (collisionavoidance != null) {
			if (collisionavoidance.equalsIgnoreCase("FALSE"))
				m_isCollisionAvoidance = false;
		}
	}	// end of initialize

	/*
	 * @see com.melrelix.agents.archive.asysAgentArMedia#terminate()
	 */
	protected void terminate() {
		// Drops the cache bookkeeping first; the files themselves are deleted below.
		m_tempGetFilePool.clear();
		m_tempGetFilePoolOngoing.clear();
		
		// Releases this agent's share of the scheduler's pool. closePool closes the pool only when
		// its user count drops to zero.
		if (Centera != null)
			closePool(Centera);
		
		// Only plain files directly inside GET are deleted; subdirectories are left in place. PUT
		// is emptied the same way below.
		String szFile = m_baseDir + "/" + "GET";
		File f = new File(szFile);
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					File f2 = files[i].getAbsoluteFile();
					f2.delete();
				}
			}
		}
		szFile = m_baseDir + "/" + "PUT";
		f = new File(szFile);
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					File f2 = files[i].getAbsoluteFile();
					f2.delete();
				}
			}
		}
		
	}	// end of terminate


	////////////////////////////////////////////////////////////////////////////
	// File I/O
	////////////////////////////////////////////////////////////////////////////

	/**
	 * deleteGetTempFile
	 *   - this method removes temporary file(that also can be found in the source folder).
	 * 
	 * @param l asysParmList
	 */
	private void deleteGetTempFile(asysParmList l) {
		// With TEMPDEL=FALSE, cached GET files stay on disk and in m_tempGetFilePool, so later
		// GETs of the same key reuse them.
		if (!m_tempDel) return;
		
		for (int i = 0; i < l.count(); i++) {
			asysParmFile pf = (asysParmFile) l.get(i);
			try {
				File f = new File(pf.m_srcFile);
				if (f.exists()) {
					// The element's stream is closed before the delete, so this agent no longer
					// holds the file open when it is removed.
					if (pf.m_stream != null)
						pf.m_stream.close();
					// The pool entry is dropped only when the delete succeeds. If the delete
					// fails, the file and its entry both stay and can still be reused.
					boolean resDel = f.delete();
					if (resDel)
					{
						// Uses the same lock as getBundleContent and doShredding, which read and
						// fill this map.
						synchronized (m_tempGetFilePool) {
							m_tempGetFilePool.remove(pf.m_srcFile);
						}
					}
				}
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * deleteGetTempFile
	 *   - this method removes temporary file(that also can be found in the source folder).
	 * 
	 * @param pf asysParmFile
	 */
	private void deleteGetTempFile(asysParmFile pf) {
		// Single-element form of the cleanup above: it closes the element's stream, deletes its
		// m_srcFile and forgets the entry once the delete succeeds.
		if (!m_tempDel) return;
		
		try {
			File f = new File(pf.m_srcFile);
			if (f.exists()) {
				if (pf.m_stream != null)
					pf.m_stream.close();
				boolean resDel = f.delete();
				if (resDel)
				{
					synchronized (m_tempGetFilePool) {
						m_tempGetFilePool.remove(pf.m_srcFile);
					}
				}
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * deletePutTempFile
	 *   - this method removes temporary file(that also can be found in the destination folder).
	 * 
	 * @param l asysParmList
	 */
	private void deletePutTempFile(asysParmList l) {
		// Deletes each element's local PUT file, retrying while the delete keeps failing. PUT
		// files are not tracked in any pool, so only the disk is touched.
		if (!m_tempDel) return;
		for (int i = 0; i < l.count(); i++) {
			asysParmFile pf = (asysParmFile) l.get(i);
			try {
				File f = new File(pf.m_localFile);
				boolean resDel;
				int cntLoop=0;
				if (f.exists()) {
					resDel = f.delete();
					// Up to 100 retries 100 ms apart, about 10 seconds per file, before giving up
					// silently.
					while (!resDel && cntLoop<100) {
						try{Thread.sleep(100);}catch(Exception e){}
						resDel = f.delete();
						cntLoop++;
					}
				}
			}
			catch (Exception e) {}
		}
		
	}	// end of deletePutTempFile
	
	/**
	 * deletePutTempFile
	 *   - this method removes temporary file(that also can be found in the destination folder).
	 * 
	 * @param pf asysParmFile
	 */
	private void deletePutTempFile(asysParmFile pf) {
		// Single-element form of the PUT cleanup, with the same retries of up to 100 times 100 ms.
		if (!m_tempDel) return;
		try {
			File f = new File(pf.m_localFile);
			boolean resDel;
			int cntLoop=0;
			if (f.exists()) {
				resDel = f.delete();
				while (!resDel && cntLoop<100) {
					try{Thread.sleep(100);}catch(Exception e){}
					resDel = f.delete();
					cntLoop++;
				}
			}
		}
		catch (Exception e) {}
	}	// end of deletePutTempFile

	/**
	 * getBundleContent
	 * @param pf
	 * @param sFile
	 * @param err
	 * @return
	 */
	private int getBundleContent(asysParmFile pf, String sFile, StringBuffer err) {
		
		// Makes sure the content for sFile is in the GET cache and fetches it at most once across
		// threads. A cached entry whose file still exists is reused, a fetch already running in
		// another thread is waited for, and otherwise this thread fetches through
		// EMCCenteraBundleGet. Returns 0 on success, EMC_INV_FILEKEY for a path outside GET, -1 on
		// a wait timeout or exception, or else the fetch's code.
		boolean isExist = false;
		boolean isExistOngoing = false;
		int rc = 0;
		boolean isDone;
		// Refuses keys that resolve outside BASEDIR/GET, such as ones containing "..", before
		// anything is read or written.
		if (!isInsideDir(sFile, m_baseDir + "/GET")) {
			err.append("Invalid file key (" + pf.m_key + ")");
			return EMC_INV_FILEKEY;
		}
		try {
			// An entry counts only if its file still exists, so a file deleted behind the map's
			// back is fetched again.
			synchronized (m_tempGetFilePool) {
				isExist = m_tempGetFilePool.containsKey(sFile);
				if (isExist) {
					File temp = new File(sFile);
					isExist = temp.exists();
				}
			}
			/////////////////////////////////////////////////////////
			//including thread access check part
			synchronized (m_tempGetFilePoolOngoing) {
				// Check and claim happen under one lock, so only one thread registers itself as
				// the fetcher of a given sFile; other threads find the mark already set.
				isExistOngoing = m_tempGetFilePoolOngoing.containsKey(sFile);
				if (!isExistOngoing) m_tempGetFilePoolOngoing.put(sFile, new Long(com.melrelix.agents.asysAgent.getCurrentTimeMillis()));
			}
			// A waiter polls once per second, up to 600 times (about 10 minutes), until the
			// fetching thread publishes sFile in m_tempGetFilePool.
			if (!isExist && isExistOngoing) {
				isDone = false;
				int cnt = 0;
				while(!isDone && cnt<600) {
					Thread.sleep(1000);
					if (m_tempGetFilePool.containsKey(sFile)) isDone = true;
					cnt++;
				}
				// On timeout the method returns -1 and leaves the other thread's ongoing mark in
				// place.
				if (!isDone && cnt>=600) {
					err.append("Other thread is trying to get the same file from Webdav. Please,try again.");
					return -1;
				}
			}
			//////////////////////////////////////////////////////////////
			if (!isExist && !isExistOngoing) rc = EMCCenteraBundleGet(pf, err);
			
			// A cache hit or a completed wait leaves rc at 0 without fetching. Every thread that
			// gets here clears the ongoing mark for sFile.
			synchronized (m_tempGetFilePoolOngoing) {
				m_tempGetFilePoolOngoing.remove(sFile);
			}
			// Each successful path, a cache hit included, refreshes the entry's timestamp.
			if (rc == 0) {
				synchronized (m_tempGetFilePool) {
					m_tempGetFilePool.put(sFile, new Long(com.melrelix.agents.asysAgent.getCurrentTimeMillis()));
				}
			}
		}
		catch(Exception e){
			// Any exception here, including an interrupted sleep, clears the ongoing mark so later
			// requests do not wait for it, and returns -1.
			synchronized (m_tempGetFilePoolOngoing) {
				m_tempGetFilePoolOngoing.remove(sFile);
			}
			rc = -1;
			err.append("asysAgentArMediaWebDavBatchCache.getBundleContent(), " + e.getClass() + ", " + e.getMessage());
		}
		return rc;
	}	// end of getBundleContent
	
	/**
	 * doShredding
	 * @param sFile
	 * @param pf
	 * @param offSet
	 * @param err
	 * @return
	 */
	private int doShredding(String sFile, asysParmFile pf, long offSet, StringBuffer err) {
		// Cuts one element out of a cached batch file. It reads pf.m_size bytes starting at offSet
		// from sFile into GET/<uniqueId>, which becomes pf.m_srcFile. A negative offset, as from a
		// key without a comma, returns 0 at once and leaves the caller serving the whole fetched
		// file. An element already cut and still on disk is reused.
		int res = 0;
		boolean isExist = false;
		if (offSet < 0) return res; 
		
		// The piece is named after the element id, so different elements of the same batch get
		// separate cache files.
		String eaFile = m_baseDir+ "/GET/" + pf.m_uniqueId;
		if (!isInsideDir(eaFile, m_baseDir + "/GET")) {
			err.append("Invalid file key (" + pf.m_uniqueId + ")");
			return EMC_INV_FILEKEY;
		}
		// The size is narrowed to int and the whole element is buffered in memory. For example,
		// key "X,1000" with m_size 500 copies bytes 1000 to 1499.
		int size = (int)pf.m_size;
		pf.m_srcFile = eaFile;
		// The whole check, read and write runs under the pool lock, so two threads never cut the
		// same piece at the same time; it also means only one piece is cut at a time.
		synchronized (m_tempGetFilePool) {
			isExist = m_tempGetFilePool.containsKey(eaFile);
			if (isExist) {
				File temp = new File(eaFile);
				isExist = temp.exists();
			}
			if (!isExist) {
				// read in the bundled file and return the proper piece as the stream for the file
				File bundledFile = new File(sFile);
				byte[] bData = new byte[size];
				RandomAccessFile fi = null;
			    FileOutputStream fileOut = null;
			    try {
					fi = new RandomAccessFile(bundledFile, "rw");
					fileOut = new FileOutputStream(eaFile);
					fi.seek(offSet);
					int nOffset = 0;
					int nLength = size;
					int nRead = 0;
					
					// RandomAccessFile.read may return fewer bytes than asked, so the loop keeps
					// reading until size bytes are in the buffer.
					nRead = fi.read(bData, nOffset, nLength);
					int nTotalRead = nRead;
					while ( nTotalRead < size )
					{
					    nOffset += nRead;
					    nRead = fi.read(bData, nOffset, size - nTotalRead);
					    nTotalRead += nRead;
					}
					fi.close();
					fi = null;
					
					fileOut.write(bData);
					fileOut.close();
					fileOut = null;
				}
			    catch (Exception ex) {
			    	res = -1;
			    	err.append("asysAgentArMediaEMCCenteraBatch.getBundleContent(), "+ex.getClass()+", "+ex.getMessage());
			    	try{
			    		if (fi != null) fi.close();
			    		if (fileOut != null) fileOut.close();
			    	}catch(Exception e) {}
			    	return res;
			    }
			}
			// Records the piece, whether new or reused, with the current time. deleteGetTempFile
			// removes this entry when it deletes the file.
			m_tempGetFilePool.put(eaFile, new Long(com.melrelix.agents.asysAgent.getCurrentTimeMillis()));
		}
		return res;
	}	// end of doShredding

	/**
	 * handleGet
	 * @param t
	 * @param multiple
	 */
	protected void handleGet(asysTransact t, boolean multiple) {
		// Serves a GET for one element or for a list. Each key is resolved to a cache path,
		// getBundleContent makes the clip content local, doShredding cuts the element out (or the
		// partial-read file is used as it is), a named filter is applied, and a stream and size
		// are attached to the element. A single GET responds once for its element; a list stops at
		// the first failure and responds once after every element succeeds.
		StringBuffer err = new StringBuffer();
		
		// Opens the pool on first use. Any text in err after openPool counts as failure, even when
		// a pool was obtained.
		if (Centera == null) {
			openPool(err);
			if (Centera == null || err.length() > 0) {
				t.m_errMsg = err.toString();
				setError(t, EMC_OPENPOOL_FAILED);
				// setError has already reported the failure. The element is only needed for the
				// volume error, and an empty list gets a blank element for it.
				asysParmFile pf = null;
				if (!multiple)
					pf = (asysParmFile) t.m_data;
				else {
					asysParmList l = (asysParmList) t.m_data;
					if (l.count() > 0)
						pf = (asysParmFile) l.get(0);
					else pf = new asysParmFile();
				}
				m_volStatus.updateError(getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
				return;
			}
		}

		String sFile = ""; 
		long offSet = -1;
		int rc=0;
		boolean isDone;
		int cnt=0;

		if (!multiple) {
			asysParmFile pf = (asysParmFile) t.m_data;
			sFile = m_baseDir + "/GET/";
			// A key of the form "clipId,offset" comes from a list PUT. Without partial reads the
			// cache file is the whole clip, GET/clipId; with partial reads it is GET/<uniqueId>.
			// For example, "ABC,2048" gives GET/ABC and offSet 2048, while a key without a comma
			// names the clip and leaves offSet at -1.
			if (pf.m_key.indexOf(',') > -1) {
				String[] parms = pf.m_key.split(",");
				offSet = Long.parseLong(parms[1]);
				if (m_isBlobPartialRead)
					sFile += pf.m_uniqueId;
				else 
					sFile += parms[0].trim();
			}
			else
				sFile += pf.m_key;
			pf.m_srcFile = sFile;
			rc = getBundleContent(pf, sFile, err);
			if (rc == 0) {
				if (!m_isBlobPartialRead) {
					// With offSet -1, doShredding returns 0 and m_srcFile stays the whole fetched
					// file.
					rc = doShredding(sFile, pf, offSet, err);
					if (rc != 0) {
						t.m_errMsg = err.toString();
						setError(t, rc);
						m_volStatus.updateError(
							getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
						return;
					}
				}
				else pf.m_srcFile = sFile;
				
				// From here on, sFile is the per-element file: either the shredded piece or the
				// element's part read from the clip.
				sFile = pf.m_srcFile;
				
				// "$SEGMENT$" is not passed to a filter; it is a byte-range request handled when
				// the stream is opened. handleGetFilter returns the path to serve, and an empty
				// result ends the GET here after the cached piece is deleted.
				if (pf.m_filters.length() > 0 && !pf.m_filters.equals("$SEGMENT$")) {
					sFile = handleGetFilter(t, pf.m_srcFile, pf.m_filters, pf.m_filterParms);
					if (sFile.length() == 0) {
						deleteGetTempFile(pf);
						return;
					}
				}
				
				// Opening the file is tried up to 10 times, 200 ms apart, with a "file conflict"
				// trace each time. isDone here means that the loop is still retrying.
				try {
					isDone=true;
					cnt=0;
					while(isDone && cnt<10) {
						try {
					    	File file = new File(sFile);
					    	FileInputStream fileInputStream = new FileInputStream(file);
					    	try {
					    		// The segment parameters are "offset,length". For example "100,50"
					    		// skips 100 bytes and serves up to 50 bytes from memory, with
					    		// m_size set to the bytes actually read; the file stream is closed
					    		// because the data has been copied.
					    		if (pf.m_filters.equals("$SEGMENT$")) {
					    			int comma = pf.m_filterParms.indexOf(",");
					    			long segOffset = Long.parseLong(pf.m_filterParms.substring(0,comma).trim());
					    			long segLength = Long.parseLong(pf.m_filterParms.substring(comma+1).trim());
					    			fileInputStream.skip(segOffset);
					    			byte[] segData = new byte[(int)segLength];
					    			int bytesRead = fileInputStream.read(segData);
					    			ByteArrayInputStream bas = new ByteArrayInputStream(segData,0,bytesRead);
					    			fileInputStream.close();
					    			pf.setStream(bas);
					    			pf.m_size = bytesRead;
					    		}
					    		else {
					    			pf.setStream(fileInputStream);
					    			pf.m_size = file.length();
					    		}
					    	} catch (Exception exx) {
					    		// Any Exception while handling the segment, such as malformed
					    		// parameters, falls back to streaming the whole file.
					    		pf.setStream(fileInputStream);
				    			pf.m_size = file.length();
					    	} catch (Throwable th) {
					    		// A Throwable that is not an Exception sets cnt to 9, so the outer
					    		// catch's increment reaches 10 and the retries end with an error.
					    		cnt=9;
					    		throw new Exception(th);
					    	}
					    	t.m_type = 3;
					    	isDone=false;
						} catch (Exception ioe) {
				    		if (this.m_parent.m_debuggerId!=null && this.m_parent.m_debuggerId.length()>0)
								com.melrelix.agents.asysAgent.m_debugTracer.logMessage(this.m_parent.m_debuggerId, "asysAgentArMediaEMCCenteraBatchCacheDirect",
									"["+this.m_parent.m_name+"] handleGet(),"+"file conflict:"+sFile);
				    		
				    		try{Thread.sleep(200);}catch(Exception e1){}
				    		isDone=true;
				    		cnt++;
				    		if (cnt==10) throw new Exception(ioe.getMessage());
				    	}
					}
					// Responds for this element and counts one read.
					this.m_parent.respond(t);
					m_volStatus.updateReads(getVolume(pf.m_key), 1);
					
				}
				catch (Exception e) {
					// rc is still 0 at this point, so setError uses its default GET message.
					t.m_errMsg = err.toString();
					setError(t, rc);
					m_volStatus.updateError(
						getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
				}
			}
			else {
				t.m_errMsg = err.toString();
				setError(t, rc);
				m_volStatus.updateError(
					getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
			}
		}
		else {
			// The list branch repeats the same steps for each element, attaching a stream without
			// responding, so every element has its stream before the single response at the end.
			asysParmList l = (asysParmList) t.m_data;
			asysParmFile pf;
			for (int i = 0; i < l.count(); i++) {
			
				pf = (asysParmFile) l.get(i);
				// t.m_descr holds the id of the element being processed, so an error names the
				// element where the list stopped.
				t.m_descr = pf.m_uniqueId;
				sFile = m_baseDir + "/GET/";
				offSet = -1;
				if (pf.m_key.indexOf(',') > -1) {
					String[] parms = pf.m_key.split(",");
					offSet = Long.parseLong(parms[1]);
					if (m_isBlobPartialRead)
						sFile += pf.m_uniqueId;
					else 
						sFile += parms[0].trim();
				}
				else
					sFile += pf.m_key;
				pf.m_srcFile = sFile;
				rc = getBundleContent(pf, sFile, err);
				if (rc == 0) {
					if (!m_isBlobPartialRead) {
						rc = doShredding(sFile, pf, offSet, err);
						if (rc != 0) {
							t.m_errMsg = err.toString();
							setError(t, rc);
							m_volStatus.updateError(
								getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
							// A cutting error reports the failure and ends the whole list at this
							// element.
							return;
						}
					}
					else pf.m_srcFile = sFile;
				
					sFile = pf.m_srcFile;
					
					if (pf.m_filters.length() > 0 && !pf.m_filters.equals("$SEGMENT$")) {
						sFile = handleGetFilter(t, pf.m_srcFile, pf.m_filters, pf.m_filterParms);
						if (sFile.length() == 0) {
							deleteGetTempFile(pf);
							return;
						}
					}
					
					try {
						isDone=true;
						cnt=0;
						while(isDone && cnt<10) {
							try {
						    	File file = new File(sFile);
						    	FileInputStream fileInputStream = new FileInputStream(file);
						    	try {
						    		if (pf.m_filters.equals("$SEGMENT$")) {
						    			int comma = pf.m_filterParms.indexOf(",");
						    			long segOffset = Long.parseLong(pf.m_filterParms.substring(0,comma).trim());
						    			long segLength = Long.parseLong(pf.m_filterParms.substring(comma+1).trim());
						    			fileInputStream.skip(segOffset);
						    			byte[] segData = new byte[(int)segLength];
						    			int bytesRead = fileInputStream.read(segData);
						    			ByteArrayInputStream bas = new ByteArrayInputStream(segData,0,bytesRead);
						    			fileInputStream.close();
						    			pf.setStream(bas);
						    			pf.m_size = bytesRead;
						    		}
						    		else {
						    			pf.setStream(fileInputStream);
						    			pf.m_size = file.length();
						    		}
						    	} catch (Exception exx) {
						    		pf.setStream(fileInputStream);
					    			pf.m_size = file.length();
						    	} catch (Throwable th) {
						    		cnt=9;
						    		throw new Exception(th);
						    	}
						    	isDone=false;
							} catch (Exception ioe) {
					    		if (this.m_parent.m_debuggerId!=null && this.m_parent.m_debuggerId.length()>0)
									com.melrelix.agents.asysAgent.m_debugTracer.logMessage(this.m_parent.m_debuggerId, "asysAgentArMediaEMCCenteraBatchCacheDirect",
										"["+this.m_parent.m_name+"] handleGet(),"+"file conflict:"+sFile);
					    		
					    		try{Thread.sleep(200);}catch(Exception e1){}
					    		isDone=true;
					    		cnt++;
					    		if (cnt==10) throw new Exception(ioe.getMessage());
					    	}
						}
						m_volStatus.updateReads(getVolume(pf.m_key), 1);
					}
					catch (Exception e) {
						t.m_errMsg = err.toString();
						setError(t, rc);
						m_volStatus.updateError(
							getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
						// On a stream failure, the cached GET files of every element are deleted
						// when TEMPDEL allows, which also closes streams already attached to
						// earlier elements.
						deleteGetTempFile(l);
						return;
					}
				}
				else {
					t.m_errMsg = err.toString();
					setError(t, rc);
					m_volStatus.updateError(
						getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
					return;
				}
			}
			// The list-level response is sent only after every element has its stream.
			t.m_type = 4;
			this.m_parent.respond(t);
		}	// end of else statement
	}	// end of handleGet
	
	/**
	 * handleFileExists
	 * @param t
	 */
	protected void handleFileExists(asysTransact t) {
		// The key to check comes in t.m_parm as a name/value pair. The result vector, 'valid' or
		// 'invalid' plus the size, is placed in t.m_data even when the check fails.
		asysParmNameValue v = (asysParmNameValue) t.m_parm;
		StringBuffer err = new StringBuffer();

		try {
			asysParmVector res = new asysParmVector();
			int rc = EMCCenteraFileExists(v.m_value, res, err);
			t.m_data = res;
			if (rc == EMC_OK)
				m_parent.respond(t);
			else {
				// "#key" is appended so setError can split the key back off the message at the
				// last '#'.
				err.append("#"+v.m_value);
				t.m_errMsg = err.toString();
				setError(t, rc);
			}
		}
		catch (Exception e) {
			m_parent.respond(t, 3, 517,
				"An error occurred accessing a file for a FILEEXISTS operation (Error=%1) (File=%2).",
				e.getMessage(), v.m_value);
		}
	}	// end of handleFileExists
	
	/**
	 * handleFilesExist
	 * @param t
	 */
	protected void handleFilesExist(asysTransact t) {
		// Checks each key in turn and collects one result vector per key. The first failing key
		// reports an error and ends the request with no success response.
		asysParmList ret = new asysParmList();
		asysParmList l = (asysParmList) t.m_parm;
		asysParmNameValue v;
		StringBuffer err = new StringBuffer();
	
		t.m_data = ret;
		for (int i = 0; i < l.count(); i++) {
			v = (asysParmNameValue) l.get(i);
			try {
				asysParmVector res = new asysParmVector();
				int rc = EMCCenteraFileExists(v.m_value, res, err);
				if (rc == EMC_OK)
					ret.add(res);
				else {
					err.append("#"+v.m_value);
					t.m_errMsg = err.toString();
					setError(t, rc);
					return;
				}
			}
			catch (Exception e) {
				m_parent.respond(t, 3, 527,
					"An error occurred accessing a file for a FILESEXIST operation (Error=%1) (File=%2).",
					e.getMessage(), v.m_value);
				return;
			}
		}	// end of for statement
	
		// Responds once, after every key has passed.
		m_parent.respond(t);
	}	// end of handleFilesExist
	
	/**
	 * handleGetInventory
	 * @param t
	 */
	protected void handleGetInventory(asysTransact t) {
		// Inventory requests always receive error 529; nothing is read from the pool.
		m_parent.respond(t, 3, 529,
			"This transaction is not implemented for EMC Centera.", "", "");
	}
	
	/**
	 * handleGetInventoryList
	 * @param t
	 */
	protected void handleGetInventoryList(asysTransact t) {
		// Same fixed error reply as handleGetInventory.
		m_parent.respond(t, 3, 529,
			"This transaction is not implemented for EMC Centera.", "", "");
	}
	
	/**
	 * handleGetInventoryClose
	 * @param t
	 */
	protected void handleGetInventoryClose(asysTransact t) {
		// Same fixed error reply as handleGetInventory.
		m_parent.respond(t, 3, 529,
			"This transaction is not implemented for EMC Centera.", "", "");
	}

	/**
	 * handleDirectGet
	 *   - processes a list of GET requests from a list of asysParmFile, that can 
	 *   	also be considered as delta-archiving way or optimized file seeking way.
	 *   	instead of performing handle to a file at a time, a list of asysParmFile is 
	 *     input. Since file retrieval is performed in the HandleGet method, only the file
	 *     handle is opened for reading, then the output stream from the ParmFile 
	 *     can be redirected. This can be very useful to the case requiring batch processing.
	 * @param src private asysParmList
	 * @param dst private asysParmList
	 * @param err private StringBuffer
	 * @returns int first error location in the input list or -1 (no error)
	 */
	protected int handleDirectGet(asysParmList src, asysParmList dst, StringBuffer err) {
		// List form of the GET path for callers that pass matching source and destination lists.
		// Element i of src is fetched and cut as in handleGet, and the stream on its file is
		// attached to element i of dst. No response is sent. Returns the index of the first
		// failing element, -1 when all succeed, or EMC_OPENPOOL_FAILED (7) when the pool cannot be
		// opened.
		if (Centera == null) {
			openPool(err);
			if (Centera == null || err.length() > 0) {
				asysParmFile pf;
				if (src.count() > 0) pf = (asysParmFile)src.get(0);
				else pf = new asysParmFile();
				// A throwaway transaction carries the element so setError can build its message.
				asysTransact t = new asysTransact();
				t.m_data = pf;
				t.m_errMsg = err.toString();
				setError(t, EMC_OPENPOOL_FAILED);
				m_volStatus.updateError(getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
				return EMC_OPENPOOL_FAILED;
			}
		}

		String sFile = ""; 
		long offSet = -1;
		int rc=0;
		boolean isDone;
		int cnt;

		asysParmFile pf, pfOut;
		asysTransact t;
		for (int i = 0; i < src.count(); i++) {
			
			pf = (asysParmFile) src.get(i);
			// A fresh transaction for each element, used only for error reporting.
			t = new asysTransact();
			t.m_data = pf;
			sFile = m_baseDir + "/GET/";
			offSet = -1;
			if (pf.m_key.indexOf(',') > -1) {
				String[] parms = pf.m_key.split(",");
				offSet = Long.parseLong(parms[1]);
				if (m_isBlobPartialRead)
					sFile += pf.m_uniqueId;
				else 
					sFile += parms[0].trim();
			}
			else
				sFile += pf.m_key;
			pf.m_srcFile = sFile;
			rc = getBundleContent(pf, sFile, err);
			if (rc == 0) {
				if (!m_isBlobPartialRead) {
					rc = doShredding(sFile, pf, offSet, err);
					if (rc != 0) {
						t.m_errMsg = err.toString();
						setError(t, rc);
						m_volStatus.updateError(
								getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
						// On failure, the cached files of the whole source list are deleted and
						// the failing index is returned.
						deleteGetTempFile(src);
						return i;
					}
				}
				else pf.m_srcFile = sFile;
				
				sFile = pf.m_srcFile;
				
				try {
					// dst is indexed in step with src: pf only supplies the path, and dst's
					// element receives the stream and size. Unlike handleGet, no filter and no
					// "$SEGMENT$" handling happen here.
					pfOut = (asysParmFile)dst.get(i);
					isDone=true;
					cnt=0;
					// Tried up to 10 times, 200 ms apart; on the last failure the exception
					// message is appended to err before the error is reported.
					while(isDone && cnt<10) {
						try {
							File f = new File(sFile);
							FileInputStream fs = new FileInputStream(f);
							pfOut.setStream(fs);
							pfOut.m_size = f.length();
							isDone=false;
						}catch (Exception ioe) {
				    		if (this.m_parent.m_debuggerId!=null && this.m_parent.m_debuggerId.length()>0)
								com.melrelix.agents.asysAgent.m_debugTracer.logMessage(this.m_parent.m_debuggerId, "asysAgentArMediaEMCCenteraBatchCacheDirect",
									"["+this.m_parent.m_name+"] handleDirectGet(),"+"file conflict:"+sFile);
				    		
				    		try{Thread.sleep(200);}catch(Exception e1){}
				    		isDone=true;
				    		cnt++;
				    		if (cnt==10) {
				    			err.append(ioe.getMessage());
				    			throw new Exception(ioe.getMessage());
				    		}
				    	}
					}
					m_volStatus.updateReads(getVolume(pf.m_key), 1);

				}
				catch (Exception e) {
					t.m_errMsg = err.toString();
					setError(t, rc);
					m_volStatus.updateError(
							getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
					deleteGetTempFile(src);
					// Runs the cleanup over dst as well, closing any streams already attached to
					// its elements whose m_srcFile exists.
					deleteGetTempFile(dst);				
					return i;
				}
			}
			else {
				t.m_errMsg = err.toString();
				setError(t, rc);
				m_volStatus.updateError(
						getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
				deleteGetTempFile(src);
				return i;
			}
		}
		return -1;
	}	// end of handleDirectGet
	
	/**
	 * handlePreparePut
	 * @param t
	 * @param multiple
	 */
	protected synchronized void handlePreparePut(asysTransact t, boolean multiple) {
		// Gives each element a local PUT path, BASEDIR/PUT/<uniqueId>, before the transfer, and
		// refuses ids that would resolve outside PUT. Being synchronized, it runs for only one
		// transaction at a time on this agent.
		asysParmFile f;
		if (!multiple) {
			f = (asysParmFile) t.m_data;
			f.m_localFile = m_baseDir + "/PUT/" + f.m_uniqueId;
			if (!isInsideDir(f.m_localFile, m_baseDir + "/PUT")) {
				m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", "Invalid element id " + f.m_uniqueId);
				return;
			}
		}
		else {
			asysParmList l = (asysParmList) t.m_data;
			for (int i = 0; i < l.count(); i++) {
				f = (asysParmFile) l.get(i);
				f.m_localFile = m_baseDir + "/PUT/" + f.m_uniqueId;
				if (!isInsideDir(f.m_localFile, m_baseDir + "/PUT")) {
					m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", "Invalid element id " + f.m_uniqueId);
					return;
				}
				// When source and target machines differ (ignoring case) and the element has no
				// filter, the path gets the prefix "MERGEFILETO##", as in
				// "MERGEFILETO##/base/PUT/42". handlePut later takes the part after "##" of the
				// first element as the batch file.
				if (!t.m_srcMach.toUpperCase().equals(t.m_targetMach.toUpperCase())) {
					if (f.m_filters.length() < 1)
						f.m_localFile = "MERGEFILETO##" + m_baseDir + "/PUT/" + f.m_uniqueId;
				}
			}
		}
		m_parent.respond(t);
	}	// end of handlePreparePut

	/**
	 * Checks that the given path resolves to a location inside the given directory.
	 */
	private boolean isInsideDir(String path, String dir) {
		// Compares canonical paths, so ".." segments and symbolic links are resolved first.
		// Appending the separator keeps the directory itself and siblings out: "/a/GET2/x" does
		// not start with "/a/GET/". Any IOException counts as outside.
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		}
		catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * handlePut
	 * @param t
	 * @param multiple
	 */
	protected void handlePut(asysTransact t, boolean multiple)
	{
		// Stores one element as its own clip, or a list as one batch clip. A single element is
		// finalized, optionally filtered and written, and the clip id becomes its m_key. For a
		// list, the element bytes are joined into one file, each m_key first becomes the element's
		// byte offset, and after the batch write it becomes "clipId,offset".
		StringBuffer err = new StringBuffer();
		t.m_type = 0;

		// A failure already reported for the transfer is logged and answered unchanged, without
		// touching the pool.
		if (t.m_rCode != 0)
		{
			m_parent.m_compLog.logMessage(516, "An error was reported during file transfer for a PUT operation (%1).", t.m_errMsg, "");
			m_parent.respond(t);
			return;
		}

		if (Centera == null) {
			openPool(err);
			if (Centera == null || err.length() > 0) {
				t.m_errMsg = err.toString();
				setError(t, EMC_OPENPOOL_FAILED);
				asysParmFile pf = null;
				if (!multiple)
					pf = (asysParmFile) t.m_data;
				else {
					asysParmList l = (asysParmList) t.m_data;
					if (l.count() > 0)
						pf = (asysParmFile) l.get(0);
					else pf = new asysParmFile();
				}
				m_volStatus.updateError(getVolume(pf.m_key), "Put error :: " + t.m_errMsg);
				return;
			}
		}
		
		// For any retention above -2, t.m_descr is prefixed with it; for example 30 gives "30::".
		if (m_retentionPeriod > -2) {
			t.m_descr = Integer.toString(m_retentionPeriod) + "::";
		}
		
		StringBuffer errCode = new StringBuffer();
		
		if (multiple) {
			File emcfile = null;
			FileOutputStream fileOut = null;
			boolean isNetworkThrough = false;
			boolean isFilterChecked = true;
			int	offset=0;
			// When source and target machines differ, no local batch file is opened for an
			// unfiltered list; the batch file is taken from the first element's local path
			// instead.
			if (!t.m_srcMach.toUpperCase().equals(t.m_targetMach.toUpperCase())) {
				isNetworkThrough = true;
			}
			
			asysParmList l = (asysParmList) t.m_data;
			// The first element's filter decides the mode of the whole list. With no filter,
			// elements are written straight into one batch stream as they are finalized. With a
			// filter, each is finalized and filtered on its own and copied into a batch file
			// afterwards.
			asysParmFile checkOne = (asysParmFile)l.get(0);
			if (checkOne.m_filters.length() < 1) {
				isFilterChecked = false;
				if (!isNetworkThrough) {
					try {
						// The batch temp file is created directly in BASEDIR. Creation errors are
						// swallowed and leave fileOut null.
						emcfile = File.createTempFile("EMCCentera", ".tmp", new File(m_baseDir));
						fileOut = new FileOutputStream(emcfile);
					}catch(Exception e) {
					}
				}
			}
			
			asysParmFile pf;
			String fName[];
			boolean hadProblem = false;
			String szLocalBatchFile="";
			for (int i = 0; i < l.count(); i++) {
				pf = (asysParmFile) l.get(i);
				if (i==0 && isNetworkThrough && !isFilterChecked) {
					// For example, "MERGEFILETO##/base/PUT/42" yields /base/PUT/42 as the batch
					// file.
					fName = pf.m_localFile.split("##");
					if (fName.length < 1) {
						m_volStatus.updateError(getVolume(pf.m_key), 
							"Put error :: Invalid file key - "+pf.m_localFile);
						hadProblem = true;
						break;
					}
					emcfile = new File(fName[1]);
				}
				if (isFilterChecked) {
					if (!pf.finalizeFile(err)) {
						m_volStatus.updateError(getVolume(pf.m_targetVol), "Put error :: " + err.toString());
						hadProblem = true;
						m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", err.toString());
						break;
					}
					else {
						if (!handlePutFilter(t, pf.m_localFile, pf.m_filters, pf.m_filterParms, null, i)) {
							m_volStatus.updateError(getVolume(pf.m_targetVol), "Put error :: Filter");
							hadProblem = true;
							break;
						}
						// The filter may rewrite the local file, and its new length is appended to
						// m_targetVol; for example 1234 bytes gives "<vol>::AFTER::1234".
						File changed = new File(pf.m_localFile);
						if (changed.exists())
							pf.m_targetVol += "::AFTER::" + Integer.toString((int)changed.length());
					}
				}
				else {
					// Each element's key becomes its starting offset in the batch. For example,
					// sizes 100 and then 250 give keys "0" and "100", and offset ends at 350,
					// which is the batch size.
					if (!pf.finalizeFile(fileOut, err)) {
						m_volStatus.updateError(getVolume(pf.m_targetVol), "Put error :: " + err.toString());
						hadProblem = true;
						m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", err.toString());
						break;
					}
					pf.m_key = Integer.toString(offset);
					offset += pf.m_size;
				}
			}
			// The batch stream is closed before the clip is written. A close error is reported
			// only if nothing was reported before it.
			if (!isFilterChecked && fileOut != null) {
				try {
					fileOut.close();
					fileOut = null;
				}
				catch (Exception e) {
					if (!hadProblem) {
						err.append(e.getMessage());
						m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", err.toString());
					}
					hadProblem = true;
				}
			}
			if (!hadProblem) {
				int nBatchOffset=0;
				// Filtered mode: m_size bytes of each element's local file are read and appended
				// to a new batch temp file, with offsets assigned the same way as in the
				// unfiltered branch.
				if (isFilterChecked) {
					try
					{
						emcfile = File.createTempFile("EMCCentera", ".tmp", new File(m_baseDir));
						fileOut = new FileOutputStream(emcfile);
						for (int i=0;i<l.count();i++)
						{
							pf = (asysParmFile) l.get(i);
							File filename = new File(pf.m_localFile);
							int fSize = (int)pf.m_size;
							byte[] bData = new byte[fSize];
							FileInputStream fi = new FileInputStream(filename);
							int nOffset=0;
							int nLength=fSize;
							int nRead=0;
							// FileInputStream.read may return fewer bytes than asked, so the loop
							// keeps reading until m_size bytes are buffered.
							nRead = fi.read(bData, nOffset, nLength);
							int nTotalRead = nRead;
							while ( nTotalRead < pf.m_size )
							{
							    nOffset += nRead;
							    nRead = fi.read(bData, nOffset, fSize - nTotalRead);
							    nTotalRead += nRead;
							}
							fi.close();

							fileOut.write(bData);
							pf.m_key = Integer.toString(nBatchOffset);
							nBatchOffset += pf.m_size;
						}
						fileOut.close();
					}
					catch (Exception fe)
					{
						// On failure the partial batch file is deleted and the error is reported
						// once.
						hadProblem = true;
						if (fileOut!=null)
						{
							try{fileOut.close();}catch(Exception ex){}
							fileOut = null;
							emcfile.delete();
						}
						err.append(fe.getMessage());
						m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", err.toString());
						m_volStatus.updateError(getVolume(""), "Put error :: " + err.toString());
					}
				}
				else {
					// In unfiltered mode the offset after the last element is already the batch
					// size.
					nBatchOffset = offset;
				}
				
				if (!hadProblem) {
					if (fileOut!=null)
					{
						try{fileOut.close();}catch(Exception ex){}
						fileOut = null;
					}

					// A stand-alone element describes the whole batch. Its key "BATCH" is replaced
					// by the clip id when the write succeeds.
					asysParmFile pfbatch = new asysParmFile();
					szLocalBatchFile = emcfile.getAbsolutePath();
					pfbatch.m_localFile = szLocalBatchFile;
					emcfile = null;
					pfbatch.m_size = nBatchOffset;
					pfbatch.m_key = "BATCH";
					
					EMCCenteraPut(pfbatch, errCode, err);
					// The result code is read back from the text EMCCenteraPut appended to
					// errCode.
					int rc = Integer.parseInt(errCode.toString());
					if (rc != EMC_OK) {
						// "#<key>" lets setError recover the key for its message.
						err.append("#"+pfbatch.m_key);
						t.m_errMsg = err.toString();
						setError(t, rc);
						hadProblem = true;
						m_volStatus.updateError(getVolume(pfbatch.m_key), "Put error :: " + err.toString());
					}
					else {
						m_volStatus.updateWrites(getVolume(pfbatch.m_key), l.count());
						for (int i=0;i<l.count();i++) {
							pf = (asysParmFile)l.get(i);
							// For example, clip id "ABC" and offset key "100" give "ABC,100", the
							// form that handleGet, handleDelete and EMCCenteraBundleGet split at
							// the comma.
							pf.m_key = pfbatch.m_key + "," + pf.m_key;
						}
						m_parent.respond(t);
					}
				}
			}
			// The batch file is removed whether or not the write succeeded. Per-element PUT files
			// are cleaned up here only in filtered mode.
			try {
				File ff = new File(szLocalBatchFile);
				if (ff.exists()) ff.delete();
				
				if (isFilterChecked) deletePutTempFile(l);
			}
			catch(Exception e) {
			}
		}
		else
		{
			// Single element: on every path after a successful finalizeFile, the local PUT file is
			// deleted before returning.
			asysParmFile f = (asysParmFile) t.m_data;
			if (!f.finalizeFile(err))
			{
				m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", err.toString());
				m_volStatus.updateError(getVolume(f.m_key), "Put error :: " + err.toString());
			}
			else
			{
				if (f.m_filters.length() > 0)
				{
					// A failed filter ends the PUT here without a response from this method.
					if (!handlePutFilter(t, f.m_localFile, f.m_filters, f.m_filterParms, null, 0))
					{
						deletePutTempFile(f);
						return;
					}
					File changed = new File(f.m_localFile);
					if (changed.exists())
						f.m_targetVol += "::AFTER::" + Integer.toString((int)changed.length());
				}
				EMCCenteraPut(f, errCode, err);
				int rc = Integer.parseInt(errCode.toString());
				if (rc == EMC_OK)
				{
					m_volStatus.updateWrites(getVolume(f.m_key), 1);
					m_parent.respond(t);
				}
				else {
					m_volStatus.updateError(getVolume(f.m_key), "Put error :: " + err.toString());
					t.m_errMsg = err.toString();
					setError(t, rc);
				}
				deletePutTempFile(f);
			}
		}
	}	// end of handlePut

	/**
	 * handleDelete
	 * @param t
	 * @param multiple
	 */
	protected void handleDelete(asysTransact t, boolean multiple) {
		// Deletes one clip or each clip of a list. Because batch keys are cut down to the clip id,
		// deleting any element of a batch deletes the one clip that holds all of its elements.
		StringBuffer err = new StringBuffer();

		if (Centera == null) {
			openPool(err);
			if (Centera == null || err.length() > 0) {
				t.m_errMsg = err.toString();
				setError(t, EMC_OPENPOOL_FAILED);
				asysParmFile pf = null;
				if (!multiple)
					pf = (asysParmFile) t.m_data;
				else {
					asysParmList l = (asysParmList) t.m_data;
					if (l.count() > 0)
						pf = (asysParmFile) l.get(0);
					else pf = new asysParmFile();
				}
				m_volStatus.updateError(getVolume(pf.m_key), "Delete error :: " + t.m_errMsg);
				return;
			}
		}

		if (!multiple) {
			asysParmFile pf = (asysParmFile) t.m_data;
			try {
				// Strip the batch offset from the key, keeping the clip id only.
				String mKey = pf.m_key;
				// For example, "ABC,100" becomes "ABC", and pf.m_key is overwritten, so the
				// element keeps only the clip id afterwards.
				int pos = mKey.indexOf(',');
				if (pos > -1) {
					mKey = mKey.substring(0, pos);
					pf.m_key = mKey;
				}
				int rc = EMCCenteraDelete(pf, err);
				if (rc == EMC_OK) {
					// handleTransResponse sends a reply only when t.m_flags is 2; otherwise a
					// success passes silently.
					handleTransResponse(t, 0, 0, "", "", "");
					m_volStatus.updateDeletes(getVolume(pf.m_key), 1);
				}
				else {
					t.m_errMsg = err.toString();
					setError(t, rc);
					m_volStatus.updateError(getVolume(pf.m_key), "Delete error");
				}
			}
			catch (Exception e) {
				handleTransResponse(t, 3, 508,
					"An error occurred deleting the file %1 from the archive (%2).",
					pf.m_key, e.getMessage());
				m_volStatus.updateError(getVolume(pf.m_key),
					"Delete error :: " + e.getMessage());
			} 
		}	// end of if statement
		else
		{
			asysParmFile pf;
			asysParmList l = (asysParmList) t.m_data;
			// The list stops at the first failure, and clips deleted before it stay deleted.
			for (int i = 0; i < l.count(); i++) {
				pf = (asysParmFile) l.get(i);
				try {
					// Strip the batch offset from the key, keeping the clip id only.
					String mKey = pf.m_key;
					int pos = mKey.indexOf(',');
					if (pos > -1) {
						mKey = mKey.substring(0, pos);
						pf.m_key = mKey;
					}
					int rc = EMCCenteraDelete(pf, err);
					if (rc == EMC_OK)
						m_volStatus.updateDeletes(getVolume(pf.m_key), 1);
					else {
						err.append("#"+pf.m_key);
						t.m_errMsg = err.toString();
						m_volStatus.updateError(getVolume(pf.m_key), "Delete error");
						setError(t, rc);
						return;
					}
				}
				catch (Exception e) {
					handleTransResponse(t, 3, 508,
						"An error occurred deleting the file %1 from the archive (%2).",
						pf.m_key, e.getMessage());
					m_volStatus.updateError(getVolume(pf.m_key),
						"Delete error :: " + e.getMessage());
					return;
				} 
			}	// end of for statement
			handleTransResponse(t, 0, 0, "", "", "");
		}	// end of else statement
	}	// end of handleDelete

	/**
	 * handleUpdRetention
	 * @param t
	 */
	protected void handleUpdRetention(asysTransact t) {
		// On entry, t.m_descr holds the new retention as a decimal string; it is cleared, and on
		// success it holds the id returned by the clip write.
		StringBuffer err = new StringBuffer();

		if (Centera == null) {
			openPool(err);
			if (Centera == null || err.length() > 0) {
				t.m_errMsg = err.toString();
				setError(t, EMC_OPENPOOL_FAILED);
				return;
			}
		}
		asysParmFile pf = (asysParmFile) t.m_data;
		int retention = Integer.parseInt(t.m_descr);

		t.m_descr = "";
		try {
			// Strip the batch offset from the key, keeping the clip id only.
			String mKey = pf.m_key;
			int pos = mKey.indexOf(',');
			if (pos > -1) {
				mKey = mKey.substring(0, pos);
			}
			pf.m_key = mKey;
			int res = EMCCenteraUpdRetention(pf, retention, err);
			if (res == 0) {
				// The id comes from the clip write in EMCCenteraUpdRetention and is passed back in
				// t.m_descr.
				t.m_descr = pf.m_uniqueId;
				handleTransResponse(t, 0, 0, "", "", ""); 
			}
			else {
				t.m_errMsg = err.toString();
				setError(t, EMC_UPDRETENTION_ERROR);
			}
		}
		catch (Exception e) {
			t.m_errMsg = e.getClass().toString() + ", " + e.getMessage();
			setError(t, EMC_UPDRETENTION_ERROR);
		}
	}	// end of handleUpdRetention
	
	////////////////////////////////////////////////////////////////////////////
	// Health
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * handleHealthStatus
	 * @param t
	 */
	protected void handleHealthStatus(asysTransact t) {
		// Adds one status vector, filled by EMCCenteraHealthStatus, to the list in t.m_data and
		// responds. The check opens its own connections rather than using the shared pool.
		asysParmList l = (asysParmList) t.m_data;
		asysParmVector v = new asysParmVector();

		EMCCenteraHealthStatus(t, v);

		l.add(v);
		m_parent.respond(t);
	}

	////////////////////////////////////////////////////////////////////////////
	// Utility
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * handleGetInfo
	 * @param t
	 */
	protected void handleGetInfo(asysTransact t) {
		asysParmHashtable p = (asysParmHashtable) t.m_parm;		
		p.getValue("mountpt");
		StringBuffer err = new StringBuffer();
		
		// EMCCenteraGetSpace returns "total,free,free" or an empty string. Fewer than three
		// fields, the empty case included, sets all three values to -1.
		String all = EMCCenteraGetSpace(err);
		
		if (all == null) all = "";
		if (all != null) {
			String[] values = all.split(",");
			if (values == null || values.length < 3) {
				m_parent.m_compLog.debug(0, "An error occurred accessing a physical file system for a GETINFO operation (%1)", err.toString(), "");
				p.setValue("totalspace", "-1");
				p.setValue("freespace", "-1");
				p.setValue("usablespace", "-1");
			}
			else {
				p.setValue("totalspace", values[0]);
				p.setValue("freespace", values[1]);
				p.setValue("usablespace", values[2]);
			}
		}
		
		m_parent.respond(t);
	}

	/**
	 * Reads capacity and free space from FPPoolInfo and uses the free space again as the usable
	 * value; for example, capacity 1000 and free 400 give "1000,400,400". Returns an empty string,
	 * with details in err, when the pool cannot be opened or queried.
	 */
	private String EMCCenteraGetSpace(StringBuffer err) {
		if (Centera == null) {
			openPool(err);
			if (Centera == null || err.length() > 0) {
				return "";
			}
		}
					
		try
		{
			FPPoolInfo poolInfo = Centera.getPoolInfo();
            long lTotal = poolInfo.getCapacity();
            long lFree = poolInfo.getFreeSpace();
                        
			return lTotal+","+lFree+","+lFree;
		}
		catch (FPLibraryException fe)
		{
			err.append(fe.getErrorCode() + ", " + fe.getMessage());
			return "";
		}
	}	// end of EMCCenteraGetSpace

	/**
	 * Responds to a requested transaction, otherwise logs the error if any.
	 */
	private void handleTransResponse(asysTransact t, int err, int msg, String smsg, String ins1, String ins2)
	{
		// With m_flags equal to 2, both success and errors are sent through m_parent.respond. With
		// any other value nothing is sent, and only errors are written to the component log.
		if (t.m_flags == 2)
		{
			if (err == 0)
				m_parent.respond(t);
			else
				m_parent.respond(t, err, msg, smsg, ins1, ins2);
		}
		else
		{
			if (err != 0)
				m_parent.m_compLog.logMessage(msg, smsg, ins1, ins2);
		}
	}

	/**
	 * This method returns the volume associated with a given file key.
	 * For this media it is always the EMC Centera pool.
	 * 
	 * @param key File Key
	 * 
	 * @return Return volume associated with a given file key.
	 */
	private String getVolume(String key)
	{
		// The key is ignored, so every volume statistic of this agent is recorded under one name.
		return "EMCCentera";
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Implementation
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Adds a new file and its associated Content Address (e.g. BLOB) to the
	 * Centera pool listed in the agent configuration parameters. 
	 * 
	 * @param pf Information for the file to add
	 * @param errCode Error code in case the request fails
	 * @param err Error message in case the request fails
	 * 
	 * @return Zero if successful, Non zero if an error occurred and errCode
	 *         and err contain information about the error.
	 */
	private int EMCCenteraPut(asysParmFile pf, StringBuffer errCode, StringBuffer err) {
		// Writes pf.m_localFile as the blob of a "XTORM_TAG" tag in a new "XTORM_CLIP" clip, sets
		// the retention when it is non-zero, and stores the returned clip id in pf.m_key. After
		// the pool check, the code goes both to the return value and, as text, to errCode.
		int rCode = EMC_OK;
		
		if (Centera == null) {
			openPool(err);
			if (Centera == null || err.length() > 0) {
				return EMC_OPENPOOL_FAILED;
			}
		}
		
		File filename = new File(pf.m_localFile);
		if (m_addrList!=null) {
			// One attempt per configured address. A failed attempt is retried only for library
			// error -10020 while attempts remain; any other outcome leaves the loop through the
			// break.
			int nTryCount = m_poolCount;
			FPFileInputStream ImageStream = null;
			FPTag TopTag = null, ImageTag = null;
			FPClip ImageClip = null;
			String ImageId = null;
			
			while (nTryCount-- > 0) {
				try {
					ImageClip = new FPClip (Centera, "XTORM_CLIP");
					if (m_retentionPeriod != 0) {
						ImageClip.setRetentionPeriod(m_retentionPeriod); 
					}
					TopTag = ImageClip.getTopTag();
					ImageTag = new FPTag(TopTag, "XTORM_TAG");
					// The top tag is only needed as the parent of the new tag, so it is closed
					// right away.
					TopTag.Close();
					ImageStream = new FPFileInputStream(filename);
	                ImageTag.BlobWrite (ImageStream, 2);
	                
	                ImageId = ImageClip.Write();
	                if (ImageId == null || ImageId.length() < 1) {
	                	err.append("EMCCenteraPut Error : Invalid file key returned (" + ImageId + ")");
			        	rCode = EMC_WRITE_FAILED;
			        }
			        else {
			        	pf.m_key = ImageId;
			        }
				}
			    catch (Exception e) {
			    	if ( e instanceof FPLibraryException ) {
			    		FPLibraryException fpe = (FPLibraryException)e;
			    		// this error code is retried while tries remain
			    		if (fpe.getErrorCode() == -10020 && nTryCount > 0) {
			    			// Closes what the failed attempt opened before retrying. An error
			    			// while closing still leads to a retry.
			    			try {
				    			ImageTag.Close();
				    			ImageTag = null;
				    			ImageStream.close();
				    			ImageStream = null;
				    			ImageClip.Close();
				    			ImageClip = null;
				    			continue;
			    			}catch(Exception e1){
			    				continue;
			    			}
			    		}
						err.append("Error Code=" + Integer.toString(fpe.getErrorCode())
								+ " Error Message=" + fpe.getMessage());
						rCode = EMC_WRITE_FAILED;
			    	}
			    	else {
			    		err.append(e.getMessage());
			    		rCode = EMC_WRITE_FAILED;
			    	}
		    	}
	        	break;
			}
			// Closes the tag, stream and clip of the last attempt. A close error turns the result
			// into EMC_WRITE_FAILED, even after a successful write.
			try {
				if (ImageTag != null)
			        ImageTag.Close();
				if (ImageStream != null)
			        ImageStream.close();
				if (ImageClip != null)
			        ImageClip.Close();
			} catch(FPLibraryException fpe) {
				err.append("Error Code=" + Integer.toString(fpe.getErrorCode())
						+ " Error Message=" + fpe.getMessage());
				rCode = EMC_WRITE_FAILED;
			} catch (IOException e) {
				err.append(e.getMessage());
				rCode = EMC_WRITE_FAILED;
			}
		}
		else rCode = EMC_NO_POOL_SPECIFIED;
				
		// The local file is deleted in every case once the pool is open, whether the write
		// succeeded or failed.
		if (filename != null) filename.delete();	
		
		errCode.append(rCode);
		return rCode;
		
	}	// end of EMCCenteraPut
	
	/**
	 * Retrieves the Content Address, with its associated file, from the
	 * Centera pool listed in the agent configuration parameters.
	 * 
	 * @param pf Information for the file to retrieve
	 * @param err Error message in case the request fails
	 * 
	 * @return Zero if successful, Non zero on error. The err method parameter
	 *         will contain information about the error.
	 */
	private int EMCCenteraBundleGet(asysParmFile pf, StringBuffer err) {
		
		// Fetches the blob of a clip's first tag into BASEDIR/GET. Normally the whole blob goes to
		// GET/<clipId>. With partial reads and a "clipId,offset" key, only pf.m_size bytes from
		// that offset go to GET/<uniqueId>; for example "ABC,2048" with size 500 reads bytes 2048
		// to 2547.
		if (Centera == null) {
			openPool(err);
			if (Centera == null || err.length() > 0) {
				return EMC_OPENPOOL_FAILED;
			}
		}

		int rCode = EMC_OK;
		String ImageId = pf.m_key;
		FileOutputStream ImageStream = null;
		FPTag ImageTag = null;
		FPClip ImageClip = null;
		String szFile;
		int offset = -1;

		int nPos = ImageId.indexOf(",");
		if (nPos >= 0) {
			String[] szTmp = ImageId.split(",");
			ImageId = szTmp[0];
			// An empty clip id, as in ",100", is refused before the pool is used.
			if (ImageId == null || ImageId.length() < 1) {
				err.append("EMCCenteraBundleGet Error : Invalid file key (" + pf.m_key + ")");
				rCode = EMC_READ_FAILED;
				return rCode;
			}
			szFile = ImageId;
			if (m_isBlobPartialRead) {
				szFile = pf.m_uniqueId;
				// The element's offset in the clip's blob: only its part is read below.
				offset = Integer.parseInt(szTmp[1]);
			}
				
		}
		else szFile = ImageId;

		pf.m_srcFile = m_baseDir + "/GET/"+szFile;
		if (!isInsideDir(pf.m_srcFile, m_baseDir + "/GET")) {
			err.append("EMCCenteraBundleGet Error : Invalid file key (" + pf.m_key + ")");
			return EMC_INV_FILEKEY;
		}
		
		try {
			// Only the first tag fetched from the clip is read, which is the single tag
			// EMCCenteraPut writes.
			ImageClip = new FPClip(Centera, ImageId, 2);
			ImageTag = ImageClip.FetchNext();
			// The cache file is created before the read, so a failed read can leave a partial file
			// behind. getBundleContent does not record it, because rc is then non-zero.
			ImageStream = new FileOutputStream(new File(pf.m_srcFile));
			if (m_isBlobPartialRead && offset >= 0)
				ImageTag.BlobReadPartial(ImageStream, offset, pf.m_size, 0);
			else
				ImageTag.BlobRead (ImageStream);
		}
        catch (Exception e) {
    		if ( e instanceof FPLibraryException ) {
    			FPLibraryException fpe = (FPLibraryException)e;
				err.append("Error Code=" + Integer.toString(fpe.getErrorCode())
						+ " Error Message=" + fpe.getMessage());
    		}
    		else {
    			err.append(e.getMessage());
    		}
    		rCode = EMC_READ_FAILED;
    	}
        
		// A close error also marks the read as failed.
		try {
	        if (ImageStream != null)
		        ImageStream.close();
	        if (ImageTag != null)
		        ImageTag.Close();
	        if (ImageClip != null)
		        ImageClip.Close();
		} catch(FPLibraryException fpe) {
			err.append("Error Code=" + Integer.toString(fpe.getErrorCode())
					+ " Error Message=" + fpe.getMessage());
			rCode = EMC_READ_FAILED;
		} catch (IOException e) {
			err.append(e.getMessage());
			rCode = EMC_READ_FAILED;
		}
		return rCode;
		
	}	// end of EMCCenteraBundleGet
	
	/**
	 * Deletes the specified Content Address from the Centera pool listed
	 * in the agent configuration parameters.
	 * 
	 * @param pf Identification for the Content Address to delete.
	 * @param err Error message in case the request fails
	 * 
	 * @return Zero if successfull. Non zero if an error occurred, the err method
	 *         parameter will contain information about the error.
	 */
	private int EMCCenteraDelete(asysParmFile pf, StringBuffer err) {
		// Deletes a clip after deleting the chain of earlier clips named by its "prev.clip"
		// description attribute, by recursion. Each clip is deleted only after every earlier one
		// in the chain succeeded. Only clips named "XTORM_CLIP" whose retention has passed are
		// deleted.
		int rCode = EMC_OK;
		FPClip ImageClip = null;
		String cdfID = pf.m_key;
		String prevClipID;

		try {
			if (Centera == null) {
				openPool(err);
				if (Centera == null || err.length() > 0) {
					return EMC_OPENPOOL_FAILED;
				}
			}
			ImageClip = new FPClip (Centera, cdfID, 2);
			String name = ImageClip.getName();

			if ( ! name.equalsIgnoreCase("XTORM_CLIP") )
				rCode = EMC_INV_CCLIP;
			else {
				/* Centera Check - prevent deleting object, which hasn't reached to retained time */
				long clipAge = Centera.getClusterTime() - ImageClip.getCreationDate();
				// The retention is scaled by 1000 to compare with the age. For example, retention
				// 3600 with an age of 1,000,000 gives 3,600,000 against 1,000,000, so the delete
				// is refused with 2600 seconds remaining.
				long retentionTime = ImageClip.getRetentionPeriod() * 1000L;  
				
				boolean canDelete = (clipAge >= retentionTime); 
				
				if ( canDelete ) {
					prevClipID = ImageClip.getDescriptionAttribute("prev.clip");
					if ( prevClipID != null && prevClipID.length() > 0 ) {
						// pf.m_key is overwritten with the earlier clip's id, so after the
						// recursion it no longer holds this clip's id; this clip is deleted
						// through the saved cdfID.
						pf.m_key = prevClipID;
						rCode = EMCCenteraDelete(pf, err);	
						if (rCode == EMC_OK ) {
							ImageClip.Close();
							FPClip.Delete(Centera, cdfID);
						}
					}
					else {
						ImageClip.Close();
						FPClip.Delete(Centera, pf.m_key);
					}
				}
				else {
					err.append("Error Code=" + -1 + " Error Message=The use of this operation is restricted. (Retention period still remain " + (retentionTime - clipAge)/1000L +" seconds)");
					rCode = EMC_DELETE_FAILED;
				}
			}
		} catch (FPLibraryException fpe) {
			err.append("Error Code=" + Integer.toString(fpe.getErrorCode()) 
					+ " Error Message=" + fpe.getMessage());
			rCode = EMC_DELETE_FAILED;
		}
		try {
			if (ImageClip != null)
				ImageClip.Close();
		} catch(FPLibraryException fpe) {
			err.append("Error Code=" + Integer.toString(fpe.getErrorCode()) 
					+ " Error Message=" + fpe.getMessage());
			rCode = EMC_DELETE_FAILED;
		}
		return rCode;
		
	}	// end of EMCCenteraDelete

	/**
	 * Updates Retention Period of an exist file with new retention period.
	 * @param pf asysParmFile - File storing information
	 * @param newRetention int - new retention period
	 * @param err StringBuffer - error message in case request fails.
	 * @return Zero if successful. Non zero on error. The err method parameter
	 *         will contain information about the error.
	 */
	private int EMCCenteraUpdRetention(asysParmFile pf, int newRetention, StringBuffer err) {
		
		// Raises a clip's retention and writes the clip again, putting the id returned by the
		// write in pf.m_uniqueId, which is first cleared. It refuses when the current retention is
		// -1, or when a non-negative new value is not larger than the current one; a negative new
		// value skips that comparison. For example, old 3600 and new 3600 is refused, while new -1
		// is accepted.
		int rCode = EMC_OK;
		if (Centera == null) {
			openPool(err);
			if (Centera == null || err.length() > 0) {
				return EMC_OPENPOOL_FAILED;
			}
		}
		
		FPClip ImageClip = null;
		String name;
		long oldRetention;
		
		try {
			String oldClipId = pf.m_key;
			ImageClip = new FPClip(Centera, oldClipId, 1);
			name = ImageClip.getName();
			if ( ! name.equalsIgnoreCase("XTORM_CLIP") ) rCode = EMC_INV_CCLIP;
			else {
				pf.m_uniqueId = "";
				oldRetention = ImageClip.getRetentionPeriod();
				if (oldRetention == -1) {
					err.append("The original retention period is forever. (oldRetention : " + oldRetention + ")");
					return EMC_UPDRETENTION_ERROR;
				}
				else {
					if (newRetention > -1 && oldRetention >= newRetention) {
						err.append("The new retention period should be bigger than the old one. (oldRetention : " + oldRetention + ", newRetention : " + newRetention + ")");
						return EMC_UPDRETENTION_ERROR;
					}
				}
				ImageClip.setRetentionPeriod(newRetention);
				pf.m_uniqueId = ImageClip.Write();
			}
		}
        catch (Exception e) {
    		if ( e instanceof FPLibraryException ) {
    			FPLibraryException fpe = (FPLibraryException)e;
				err.append("Error Code=" + Integer.toString(fpe.getErrorCode())
						+ " Error Message=" + fpe.getMessage());
    		}
    		else {
    			err.append(e.getMessage());
    		}
    		rCode = EMC_UPDRETENTION_ERROR;
    	}
        
		try {
	        if (ImageClip != null)
		        ImageClip.Close();
		} catch(FPLibraryException fpe) {
			err.append("Error Code=" + Integer.toString(fpe.getErrorCode())
					+ " Error Message=" + fpe.getMessage());
			rCode = EMC_UPDRETENTION_ERROR;
		}
		
		return rCode;		
	}	// end of EMCCenteraUpdRetention
	
	/**
	 * Checks to see that the Content Address specified by the szKey
	 * parameter exists on the Centera pool listed in the agent
	 * configuration parameters.
	 * 
	 * @param szKey Content Address to check.
	 * @param vRes Vector which holds check results. 
	 * @param err Error message in case the request fails
	 * 
	 * @return Zero if Content Address exists. Non zero if the Content Address
	 *         does not exist or if an error occurred checking for existence.
	 *         The err method parameter in this case holds information about the
	 *         error or missing file.
	 */
	private int EMCCenteraFileExists(String szKey, asysParmVector vRes, StringBuffer err) {
		// Checks the clip part of a key, the text before the first comma, and records "valid" or
		// "invalid" with the total blob size in vRes.
		int rCode = EMC_OK;
		long nFileSize = 0;
		String ImageId = szKey;
		
		int nPos = ImageId.indexOf(",");
		if (nPos >= 0) ImageId = ImageId.substring(0, nPos);
		
		try {
			if (Centera == null) {
				openPool(err);
				if (Centera == null || err.length() > 0) {
					return EMC_OPENPOOL_FAILED;
				}
			}
			
			nFileSize = EMCCenteraFileExists(ImageId, err);
			
			// A negative size marks the check as failed, and err then holds the missing-blob detail.
			if( nFileSize > -1 ) rCode = EMC_OK;
			else rCode = EMC_CHECKFILE_FAILED;
		} catch (FPLibraryException e) {
			// Here the code is the library's own error code rather than an EMC_ constant, and
			// setError picks its message from that number.
			rCode = e.getErrorCode();
			err.append("Error Code=" + rCode + " Error Message=" + e.getMessage());
		}

		if (rCode == 0)
			vRes.setValues("valid", Long.toString(nFileSize));
		else
			vRes.setValues("invalid", Long.toString(nFileSize));
		
		return rCode;
	}	// end of EMCCenteraFileExists

	/**
	 * EMCCenteraFileExists
	 * @param clipId
	 * @param err
	 * @return
	 * @throws FPLibraryException
	 */
	private long EMCCenteraFileExists(String clipId, StringBuffer err) throws FPLibraryException {
		// Walks every tag of the clip, counting tags whose blob exists and adding up their sizes,
		// then compares the count with the clip's blob count. Returns the total size, or -1 when a
		// blob is missing or extra, with the tag names in err. Library errors are thrown again
		// with the failing step named, after what was opened is closed.
		long fileSize = 0;
		int checkBlobs, numBlobs=0;
		FPClip fpClip = null;
		FPTag nextTag = null;
		StringBuffer blobExistMsg = new StringBuffer();
		try {
			try
			{
				fpClip = new FPClip(Centera, clipId, 2);
			} catch (FPLibraryException feclip) {
				throw new FPLibraryException(feclip.getErrorCode(), "Can't open CDF : "+clipId+","+feclip.getMessage());
			}
			try
			{
				numBlobs = fpClip.getNumBlobs();
			} catch (FPLibraryException feclip) {
				throw new FPLibraryException(feclip.getErrorCode(), "Can't take a number of BLOBs for this CDF : "+clipId+","+feclip.getMessage());
			}
			try
			{
				nextTag = fpClip.getTopTag();
				checkBlobs=0;
			} catch (FPLibraryException fetag) {
				throw new FPLibraryException(fetag.getErrorCode(), "Can't open Top Tag : "+clipId+","+fetag.getMessage());
			}
	
			while (nextTag != null) {
				switch(nextTag.BlobExists()) {
				case -1:
					// No associated BLOB with this tag.
					blobExistMsg.append("No-associated-BLOB<"+nextTag.getTagName()+">\t");
					break;
				case 0:
					// BLOB associated with this tag doesn't exist.
					blobExistMsg.append("BLOB-missing<"+nextTag.getTagName()+">\t");
					break;
				case 1:
					// BLOB associated with this tag exists.
					checkBlobs++;
					fileSize += nextTag.getBlobSize();
					break;
				default:
					break;
				}
				nextTag.Close();
				nextTag = fpClip.FetchNext();
			}
			
			// For example, two blobs declared but only one found gives "<clipId>,BLOB missing:"
			// followed by the recorded tag notes.
			if (checkBlobs < numBlobs) err.append(clipId +",BLOB missing:"+blobExistMsg.toString());
			else if (checkBlobs > numBlobs) err.append(clipId +",BLOB too many:"+blobExistMsg.toString());
			
			// Any text longer than one character in err marks the clip as failed, including text
			// that was there before this call.
			if (err.length() > 1) fileSize = -1;

			if (nextTag != null)
				nextTag.Close();
			fpClip.Close();
			
			return fileSize;
		} catch (FPLibraryException ex) {
			if (nextTag != null)
				nextTag.Close();
			if (fpClip != null)
				fpClip.Close();
			throw ex;
		}
	}	// end of EMCCenteraFileExists
	
	/**
	 * Determines the health status of the Centera servers.
	 */
	private void EMCCenteraHealthStatus(asysTransact t, asysParmVector vRes) {
		// Opens and immediately closes a separate FPPool, either for the full address string when
		// it holds a '?' after its first character or for each parsed address. Each failure adds
		// an entry with status "5", and "running normally..." with status "1" is added only when
		// none failed.
		FPPool centera = null;
		String addr = "";
		boolean blnOneFailed = false;
		
		if (m_addrStr!=null && m_addrStr.indexOf('?')>0) {
			try {
				centera = new FPPool(m_addrStr);
				if (centera!=null) {
					centera.Close();
					centera = null;
				}
			}
			catch (Exception e) {
				vRes.setValues(m_parent.m_type, m_parent.m_name, "Unable to open connection with " + m_addrStr + " Error:" + e.getMessage(), "5");
				blnOneFailed = true;
			}
			
		}
		else for(int i=0;i<m_addrList.length; i++) {
			addr = m_addrList[i];
			try {
				centera = new FPPool(addr);
				if (centera!=null) {
					centera.Close();
					centera = null;
				}
			}
			catch (Exception e) {
				vRes.setValues(m_parent.m_type, m_parent.m_name, "Unable to open connection with " + addr + " Error:" + e.getMessage(), "5");
				blnOneFailed = true;
			}
		}
		if (!blnOneFailed)
			vRes.setValues(m_parent.m_type, m_parent.m_name, "running normally...", "1");
	}	// end of EMCCenteraHealthStatus
	
	////////////////////////////////////////////////////////////////////////////
	// EMC Centera Errors and Exceptions
	////////////////////////////////////////////////////////////////////////////

	/**
	 * setError
	 * @param t
	 * @param rCode
	 */
	private void setError(asysTransact t, int rCode) {
		// Each call marks the transaction as failed with m_rCode 3, picks a message number and
		// text from rCode, and passes them to handleTransResponse.
		t.m_rCode = 3;
		
		int nMsgNbr = 0;
		String szMsg = "";
		String szIns1 = "";
		String szIns2 = "";
		String szKey = "";
		
		asysParmFile pf = null;
		
		// For single-element data, the key is taken from the element. For list or name/value data
		// it is cut from m_errMsg after the last '#', which also removes it from the message; for
		// example "not found#ABC" gives key "ABC" and message "not found".
		if (t.m_data != null && t.m_data.getClass().getName().equals("com.melrelix.base.asysParmFile"))
		{
			pf = (asysParmFile) t.m_data;
			szKey = pf.m_key;
		}
		else if ((t.m_data != null && t.m_data.getClass().getName().equals("com.melrelix.base.asysParmList")) ||
				 (t.m_parm != null && t.m_parm.getClass().getName().equals("com.melrelix.base.asysParmList")) ||
				 (t.m_parm != null && t.m_parm.getClass().getName().equals("com.melrelix.base.asysParmNameValue")))
		{	
			szKey = t.m_errMsg;
			int nPos = szKey.lastIndexOf("#");
			try{
				if (nPos >= 0) {
					szKey = szKey.substring(nPos+1);
					t.m_errMsg = t.m_errMsg.substring(0, nPos);
				}
			}catch(Exception e){}
		}
				
		switch (rCode) {
			case 1:
			{
				nMsgNbr = 518;
				szMsg = "Invalid file key in the transaction. File Key = %1.";
				szIns1 = szKey;
				break;
			}	
			case 2:
			{
				nMsgNbr = 519;
				szMsg = "File Clip does not appear to be an %1 C-Clip.";
				szIns1 = szKey;
				break;
			}
			case 3:
			{
				nMsgNbr = 520;
				szMsg = "Unable to retrieve tag name from the tag list. File Key = %1.";
				szIns1 = szKey;
				break;
			}
			case 4:
			{
				nMsgNbr = 521;
				szMsg = "Unable to check file for C-Clip. File Key = %1. Error:%2.";
				szIns1 = szKey;
				szIns2 = t.m_errMsg;
				break;
			}
			case 5:
			{
				nMsgNbr = 522;
				szMsg = "Unable to delete file for C-Clip. File Key = %1. Error:%2.";
				szIns1 = szKey;
				szIns2 = t.m_errMsg;
				break;
			}
			case 6:
			{
				nMsgNbr = 523;
				szMsg = "Unable to read file for C-Clip. File Key = %1. Error:%2.";
				szIns1 = szKey;
				szIns2 = t.m_errMsg;
				break;
			}
			case 7:
			{
				nMsgNbr = 524;
				szMsg = "Unable to open connection to cluster. Pool Address List = %1. Error:%2.";
				// The configured addresses are appended to szKey, separated by commas, for the
				// message.
				for (int i = 0; i < m_addrList.length; i++)
				{
					if (i != 0)
						szKey += ",";
					szKey += m_addrList[i];
				}
				szIns1 = szKey;
				szIns2 = t.m_errMsg;
				break;
			}
			case 8:
			{
				nMsgNbr = 525;
				szMsg = "Unable to write file for C-Clip. Element Id = %1. Error:%2.";
				// For write failures the element id is shown instead of the key, when the data is
				// a single element.
				if (pf != null)
					szKey = pf.m_uniqueId;
				szIns1 = szKey;
				szIns2 = t.m_errMsg;
				break;
			}
			case 9:
			{
				nMsgNbr = 526;
				szMsg = "No connection pool address defined in conf.xml file.";
				break;
			}
			case 10:
			{
				nMsgNbr = 528;
				szMsg = "EMC Centera server error. File Key = %1. Error:%2";
				szIns1 = szKey;
				szIns2 = t.m_errMsg;
				break;			
			}
			case 11:
			{
				nMsgNbr = 535;
				szMsg = "Error updating retention period [%1] (%2).";
				szIns1 = szKey;
				szIns2 = t.m_errMsg;
				break;			
			}
			default:
			{
				// Any other code, including -1 and library codes, uses the generic GET message,
				// with the error text first and the key second.
				nMsgNbr = 505;
				szMsg = "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).";
				szIns1 = t.m_errMsg;
				szIns2 = szKey;
				break;
			}		
		}	// end of switch
		
		handleTransResponse(t, 3, nMsgNbr, szMsg, szIns1, szIns2);
	}	// end of setError

	////////////////////////////////////////////////////////////////////////////
	// EMC Centera Connection Handling
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * openPool 
	 * @param err
	 */
	private synchronized void openPool(StringBuffer err) {

		// A single FPPool is kept in m_scheduler.m_conMngr so that callers sharing the scheduler
		// reuse it. The first caller opens it with the configured options, later callers take it
		// as it is, and each call that gets a pool increments m_conUsers, which closePool
		// decrements.
		try {
			synchronized (m_scheduler) {
				if (m_scheduler.m_conMngr == null) {
					// The open strategy is a global library option, set before the first pool is
					// created.
					FPPool.setGlobalOption("openstrategy", 1);

					FPPool Centera_local=null;
					// With a '?' after the first character, the raw address string is passed
					// whole; otherwise the parsed address array is used.
					if (m_addrStr!=null && m_addrStr.indexOf('?')>0)
						Centera_local = new FPPool(m_addrStr);
					else
						Centera_local = new FPPool(m_addrList);
					System.out.println("Connection open OK to Centera");
					if (Centera_local != null) {
						if (m_bufferSize > 0)
							Centera_local.setOption("buffersize", m_bufferSize);
						if (m_timeOut > 0)
							Centera_local.setOption("timeout", m_timeOut);
						if (m_isCollisionAvoidance)
							Centera_local.setOption("collisionavoidance", 1);
						
						m_scheduler.m_conMngr = Centera_local;
						Centera_local = null;
						Centera = (FPPool) m_scheduler.m_conMngr;
					}
				}
				else
					Centera = (FPPool) m_scheduler.m_conMngr;
				// Counted only when a pool was obtained, so that closePool closes it when the last
				// user releases it.
				if (Centera != null)
					m_scheduler.m_conUsers++;
			}
		}
		catch (FPLibraryException fpe) {
			// Errors go into err, and callers treat any text there as failure.
			err.append("Error Code=" + Integer.toString(fpe.getErrorCode())
					+ " Error Message=" + fpe.getMessage());
		}

	}	// end of openPool
    
	/**
	 * closePool
	 * @param Centera
	 */
	private synchronized void closePool(FPPool Centera)	{

		// Decrements the shared user count and closes the pool only when the count reaches zero,
		// clearing m_conMngr so the next openPool creates a new pool. Errors are swallowed.
		try {
			if (Centera != null) {
				synchronized (m_scheduler) {
					if (m_scheduler.m_conMngr != null && --m_scheduler.m_conUsers <= 0) {
						Centera.Close();
						System.out.println("Connection close OK to Centera.");
						m_scheduler.m_conMngr = null;
					}
				}
			}
			Centera = null;
		}
		catch (Exception e) {
		}
	}	// end of closePool

}	// end of asysAgentArMediaEMCCenteraBatchCacheDirectAVIVAFN
