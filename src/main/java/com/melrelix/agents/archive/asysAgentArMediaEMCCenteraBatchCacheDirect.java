/*
 * Stores files as clips in a content-addressed pool through FPLibrary, staging data in GET and PUT
 * working directories under a configured base directory. initialize reads the settings, and each
 * handler opens the pool on first use; the connection is shared with other agents through the
 * scheduler and counted by openPool and closePool. The EMCCentera* helpers return the EMC_* codes,
 * and setError turns those into numbered messages. A multi-file put joins its members into one
 * batch blob and gives each member the key "clip,offset". A get fetches the blob into GET,
 * coordinating threads through two shared maps, then cuts out the member with doShredding.
 * terminate releases the connection and empties both working directories.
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
 * Implementing FPLibraryErrors brings the library's error-code constants into scope. Handlers run
 * per transaction, while the pool connection itself is held on m_scheduler and shared.
 */
public class asysAgentArMediaEMCCenteraBatchCacheDirect extends asysAgentArMedia
		implements FPLibraryErrors {

	private String m_baseDir = ""; // base working directory for temporary
									// local working directories
	private String[] m_addrList = null;
	/**
	 * Keeps the raw POOLADDRLIST text. When it contains '?' after its first character, openPool
	 * and EMCCenteraHealthStatus pass this whole string to FPPool instead of m_addrList.
	 */
	private String m_addrStr = "";
	/**
	 * When true, a get reads only the member's byte range from the batch blob into a file named by
	 * m_uniqueId, so no later shredding is needed.
	 */
	private boolean m_isBlobPartialRead = false;
	/**
	 * Controls whether openPool sets the "collisionavoidance" option. It stays on unless
	 * C_AVOIDANCE is exactly "FALSE", ignoring case.
	 */
	private boolean m_isCollisionAvoidance = true;
	/**
	 * Selects FPClip.AuditedDelete over FPClip.Delete in EMCCenteraDelete.
	 */
	private boolean m_isAuditedDelete = false;
	/**
	 * When true, EMCCenteraDelete skips the check that the clip's retention period has passed.
	 */
	private boolean m_isRetentionDelete = false;
	/**
	 * Buffer size in bytes. Zero leaves the "buffersize" option unset in openPool.
	 */
	private int m_bufferSize = 0;
	/**
	 * Timeout in milliseconds. Zero leaves the "timeout" option unset in openPool.
	 */
	private int m_timeOut = 0;
	/**
	 * Number of parsed addresses. EMCCenteraPut uses it as its maximum number of write attempts.
	 */
	private int m_poolCount = 0;
	/**
	 * When false, all four delete*TempFile methods return at once and temporary files stay on
	 * disk.
	 */
	private boolean m_tempDel = true;
	/**
	 * This agent's reference to the pool shared through m_scheduler.m_conMngr. It stays null until
	 * openPool succeeds, and each handler tests it before touching the pool.
	 */
	private FPPool Centera = null;

	/**
	 * Result codes of the EMCCentera* helpers. Each nonzero one is mapped by setError to its own
	 * message number; any other value gets the generic GET message 505.
	 */
	private static final int EMC_OK = 0;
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
	 * When true, clips and tags are accepted whatever their names, instead of requiring
	 * "XTORM_CLIP" and "XTORM_TAG".
	 */
	private boolean m_bIgnoreClipName = false;
	/**
	 * When true, EMCCenteraGetSpace divides capacity and free space by 1024.
	 */
	private boolean m_kb = false;

	/**
	 * Reads the agent settings from parms. Each flag changes from its default only when its key is
	 * present and the value matches. Numeric values that are missing, too small or unparsable
	 * leave the matching pool option unset.
	 */
	@Override
	protected void initialize(Hashtable parms) throws Exception {
		String szTmp;

		// IGNORECLIPNAME is trimmed and accepts TRUE or YES in any case. The later boolean keys
		// are compared untrimmed.
		String ignoreClipName = (String) parms.get("IGNORECLIPNAME");
		if (ignoreClipName != null) {
			if (ignoreClipName.trim().equalsIgnoreCase("TRUE")
					|| ignoreClipName.trim().equalsIgnoreCase("YES"))
				m_bIgnoreClipName = true;
		}

		// get the base directory
		m_baseDir = (String) parms.get("BASEDIR");
		if (m_baseDir != null && m_baseDir.trim().length() > 0) {
			// first find last char
			try {
				// Drops one trailing slash so that the paths become "<base>/GET" rather than
				// "<base>//GET". For example, "/data/" becomes "/data".
				if (m_baseDir.charAt(m_baseDir.length() - 1) == '/')
					m_baseDir = m_baseDir.substring(0,
							m_baseDir.length() - 1);

				// check if the GET and PUT directories exist, if not
				// create
				String szFile = m_baseDir + "/GET";
				File abstractFile = new File(szFile);
				// mkdirs succeeds quietly when the directory already exists. Any exception here is
				// swallowed, so a failure only shows later, when files are written.
				abstractFile.mkdirs();

				szFile = m_baseDir + "/PUT";
				abstractFile = new File(szFile);
				abstractFile.mkdirs();
			} catch (Exception e) {
			}
		} else
			m_baseDir = "";

		// get pool address list
		szTmp = (String) parms.get("POOLADDRLIST");
		if (szTmp != null) {
			m_addrStr = szTmp;
			Vector v = new Vector();

			// if addresses are separated by comma
			StringTokenizer st = null;
			String addr;
			int pos = -1;

			// strip any options following '?' before splitting the addresses
			if ((pos = szTmp.indexOf('?')) > 0) {
				String tmpStr = szTmp.substring(0, pos);
			    st = new StringTokenizer(tmpStr, ",");
			}
			else
			    st = new StringTokenizer(szTmp, ",");

			while (st.hasMoreTokens()) {
				addr = st.nextToken();

				// store them one-by-one
				if (addr != null && addr.trim().length() > 0) {
					addr = addr.trim();
					v.addElement(addr);
				}
			}

			// convert to a string array
			if (v.size() > 0) {
				m_poolCount = v.size();
				m_addrList = new String[v.size()];

				for (int i = 0; i < v.size(); i++)
					m_addrList[i] = (String) v.get(i);
			}
		}

		// get buffer size
		szTmp = (String) parms.get("POOLBUFFERSIZE");
		if (szTmp != null) {
			try {
				m_bufferSize = Integer.parseInt(szTmp);
				// POOLBUFFERSIZE is given in kilobytes. Values below 4 become 0, which means the
				// option is not set. For example, 16 becomes 16384 bytes.
				if (m_bufferSize < 4)
					m_bufferSize = 0;
				else
					m_bufferSize = m_bufferSize * 1024;
			} catch (Exception e) {
				m_bufferSize = 0;
			}
		}

		// get timeout value
		szTmp = (String) parms.get("TIMEOUT");
		if (szTmp != null) {
			try {
				m_timeOut = Integer.parseInt(szTmp);

				// TIMEOUT is given in seconds. Values below 60 become 0, which means the option is
				// not set. For example, 120 becomes 120000 milliseconds.
				if (m_timeOut < 60)
					m_timeOut = 0;
				else
					m_timeOut = m_timeOut * 1000;
			} catch (Exception e) {
				m_timeOut = 0;
			}
		}

		// get retention period
		szTmp = (String) parms.get("RETENTION");
		if (szTmp != null) {
			try {
				// An unparsable RETENTION becomes 0, and EMCCenteraPut then sets no retention
				// period on new clips.
				m_retentionPeriod = Integer.parseInt(szTmp);
			} catch (NumberFormatException nfe) {
				m_retentionPeriod = 0;
			}
		}

		// Only the exact word FALSE, in any case, turns off temporary-file deletion.
		String tDel = (String) parms.get("TEMPDEL");
		if (tDel != null
				&& tDel.equalsIgnoreCase("FALSE"))
			m_tempDel = false;

		String blobPartialRead = (String) parms.get("BLOBPARTIALREAD");
		if (blobPartialRead != null) {
			if (blobPartialRead.equalsIgnoreCase("TRUE") || blobPartialRead.equalsIgnoreCase("YES"))
				m_isBlobPartialRead = true;
		}

		String collisionavoidance = (String) parms.get("C_AVOIDANCE");
		if (collisionavoidance != null) {
			if (collisionavoidance.equalsIgnoreCase("FALSE"))
				m_isCollisionAvoidance = false;
		}

		String auditedDelete = (String) parms.get("AUDITEDDELETE");
		if (auditedDelete != null) {
			if (auditedDelete.equalsIgnoreCase("TRUE") || auditedDelete.equalsIgnoreCase("YES"))
				m_isAuditedDelete = true;
		}

		String retentionDelete = (String) parms.get("RETENTIONDELETE");
		if (retentionDelete != null) {
			if (retentionDelete.equalsIgnoreCase("TRUE")
					|| retentionDelete.equalsIgnoreCase("YES"))
				m_isRetentionDelete = true;
		}

		// FILESYSTEMKB accepts TRUE or YES.
		String kb = (String) parms.get("FILESYSTEMKB");
		if (kb != null) {
			if (kb.equalsIgnoreCase("TRUE")
					|| kb.equalsIgnoreCase("YES"))
				m_kb = true;
		}
	}

	@Override
	protected void terminate() {
		// Clears both file-tracking maps before the files are removed, so no later lookup treats a
		// deleted file as cached.
		m_tempGetFilePool.clear();
		m_tempGetFilePoolOngoing.clear();

		// release the shared connection (the last agent holding it closes and clears it)
		if (Centera != null)
			closePool(Centera);

		// remove temporary local GET files
		String szFile = m_baseDir + "/GET";

		File f = new File(szFile);

		// Only regular files directly inside GET and PUT are deleted. Subdirectories and their
		// contents are left in place.
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					// get absolute file name
					File f2 = files[i].getAbsoluteFile();
					f2.delete();
				}
			}
		}

		// remove temporary local PUT files
		szFile = m_baseDir + "/PUT";

		f = new File(szFile);

		if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					// get absolute file name
					File f2 = files[i].getAbsoluteFile();
					f2.delete();
				}
			}
		}
	}

	/**
	 * Removes the GET files named by each entry's m_srcFile, which after shredding is the
	 * extracted member file. A file's map entry is dropped only when its delete succeeds.
	 * Exceptions are swallowed per entry, so one bad file does not stop cleanup of the rest.
	 */
	private void deleteGetTempFile(asysParmList l) {
		if ( m_tempDel == false )
			return;

		for (int i = 0; i < l.count(); i++) {
			asysParmFile pf = (asysParmFile) l.get(i);

			try {
				// first get whether the file exists
				File f = new File(pf.m_srcFile);

				// The entry's stream is closed first so that its open handle does not keep the
				// file from being removed.
				if (f.exists()) {
					// close the stream
					if (pf.m_stream != null)
						pf.m_stream.close();

					boolean resDel = f.delete();
					if (resDel) {
						synchronized (m_tempGetFilePool) {
							m_tempGetFilePool.remove(pf.m_srcFile);
						}
					}
				}
			} catch (Exception e) {
				// ignore error as this is cleanup only
			}
		}
	}

	/**
	 * Single-entry form of the list variant above, with the same rules for the stream, the delete
	 * and the map entry.
	 */
	private void deleteGetTempFile(asysParmFile pf) {
		if ( m_tempDel == false )
			return;
		
		try {
			// first get whether the file exists
			File f = new File(pf.m_srcFile);

			if (f.exists()) {
				// close the stream
				if (pf.m_stream != null)
					pf.m_stream.close();

				boolean resDel = f.delete();
				if (resDel) {
					synchronized (m_tempGetFilePool) {
						m_tempGetFilePool.remove(pf.m_srcFile);
					}
				}
			}
		} catch (Exception e) {
			// ignore error as this is cleanup only
		}
	}

	/**
	 * Deletes each entry's m_localFile in PUT. When a delete returns false, it retries up to 100
	 * times at 100 ms intervals, about ten seconds per file, and then gives up without reporting.
	 */
	private void deletePutTempFile(asysParmList l) {
		// delete the temporary file
		if ( m_tempDel == false )
			return;
		
		for (int i = 0; i < l.count(); i++) {
			asysParmFile pf = (asysParmFile) l.get(i);

			try {
				// first get whether the file exists
				File f = new File(pf.m_localFile);

				int cntLoop = 0;
				if (f != null && f.exists()) {
					boolean resDel = f.delete();

					// try few times to delete file as sometimes system takes a
					// while to release a file
					while (resDel == false && cntLoop < 100) {
						try {
							Thread.sleep(100);
						} catch (Exception e) {
						}

						resDel = f.delete();
						cntLoop++;
					}
				}
			} catch (Exception e) {
				// ignore error as this is cleanup only
			}
		}
	}

	/**
	 * Single-entry form of the list variant above, with the same retry limit.
	 */
	private void deletePutTempFile(asysParmFile pf) {
		// delete the temporary file
		if ( m_tempDel == false )
			return;
		
		try {
			// first get whether the file exists
			File f = new File(pf.m_localFile);

			int cntLoop = 0;
			if (f != null && f.exists()) {
				boolean resDel = f.delete();

				// try few times to delete file as sometimes system takes a
				// while to release a file
				while (resDel == false && cntLoop < 100) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}

					resDel = f.delete();
					cntLoop++;
				}
			}
		} catch (Exception e) {
			// ignore error as this is cleanup only
		}
	}
	
	/**
	 * Both paths are made canonical, which resolves ".." and links, before the prefix test. A key
	 * such as "../x" that resolves outside GET therefore fails. GET itself also fails because of
	 * the trailing separator. An IOException counts as outside.
	 */
	private boolean isInGetDir(String path) {
		try {
			String base = new File(m_baseDir + "/GET").getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Makes sure the blob file sFile exists in GET. A copy recorded in m_tempGetFilePool that is
	 * still on disk is reused. A path marked in m_tempGetFilePoolOngoing by another thread is
	 * waited for. Otherwise this thread claims the path and fetches it with EMCCenteraBundleGet.
	 * Returns EMC_OK, an EMC_* code, or -1.
	 */
	private int getBundleContent(asysParmFile pf, String sFile, StringBuffer err) {
		boolean isExist=false;
		boolean isExistOngoing=false;
		int rc=EMC_OK;

		// Keys that resolve outside GET are rejected before any map is touched.
		if (!isInGetDir(sFile)) {
			err.append("Invalid file key (" + pf.m_key + ")");
			return EMC_INV_FILEKEY;
		}

		try {
			// A cached entry counts only while its file still exists, so a file deleted outside
			// the maps is fetched again.
			synchronized(m_tempGetFilePool) {
				isExist=m_tempGetFilePool.containsKey(sFile);

				if ( isExist == true ) {
					File temp=new File(sFile);

					if ( temp.exists() == false )
						isExist=false;
				}
			}

			// synchronize this area
			synchronized(m_tempGetFilePoolOngoing) {
				// is file in the areas
				isExistOngoing=m_tempGetFilePoolOngoing.containsKey(sFile);

				if ( isExistOngoing == false ) {
					//insert into the hashtable indicating that we are working on
					m_tempGetFilePoolOngoing.put(sFile, new Long(asysAgent.getCurrentTimeMillis()));
				}
			}

			// A waiting thread polls once a second for up to 600 polls, about ten minutes, until
			// the path appears in m_tempGetFilePool. On timeout it returns -1, which setError
			// reports with the generic message 505.
			if ( isExist == false && isExistOngoing == true ) {
				// we need to wait for the first thread to complete
				boolean isDone=false;
				int cnt=0;

				while ( isDone == false && cnt < 600 ) {
					Thread.sleep(1000);

					if ( m_tempGetFilePool.containsKey(sFile) )
						isDone=true;
					cnt++;
				}

				if ( isDone == false && cnt >= 600 ) {
					err.append("Other thread is trying to get the same file from Webdav. Please,try again.");
					return -1;
				}
			}

			// The fetch happens only for the thread that made the claim. A waiting thread reaches
			// this point with rc still EMC_OK.
			if ( isExist == false && isExistOngoing == false ) {
				// file does not exist
				// write the file
				rc=EMCCenteraBundleGet(pf, err);
			}

			// make sure the ongoing entry is removed
			synchronized(m_tempGetFilePoolOngoing) {
				// The claim is removed whatever the fetch returned, so a later call can try again.
				m_tempGetFilePoolOngoing.remove(sFile);
			}

			if ( rc == EMC_OK ) {
				// mark the file as available
				synchronized(m_tempGetFilePool) {
					// The timestamp records when the file became available in the cache.
					m_tempGetFilePool.put(sFile, new Long(asysAgent.getCurrentTimeMillis()));
				}
			}
		}
		catch ( Exception e ) {
			// make sure the ongoing entry is removed
			synchronized(m_tempGetFilePoolOngoing) {
				// Exceptions such as an interrupted sleep also drop the claim and return -1 with
				// the exception text.
				m_tempGetFilePoolOngoing.remove(sFile);
			}

			rc = -1;
			err.append("asysAgentArMediaWebDavBatchCache.getBundleContent(), " + e.getClass() + ", " + e.getMessage());
		}
		return rc;
	}
	
	/**
	 * Copies one batch member out of the blob file sFile. It reads pf.m_size bytes starting at
	 * offSet and writes them to GET/<m_uniqueId>, then points pf.m_srcFile there. For example, key
	 * "c,2048" with size 100 copies bytes 2048 to 2147. A negative offset returns EMC_OK and
	 * changes nothing.
	 */
	private int doShredding(String sFile, asysParmFile pf, long offSet, StringBuffer err) {
		int res=EMC_OK;
		boolean isExist=false;

		if ( offSet < 0 )
			return res;
		
		// unpack archive here
		String eaFile = m_baseDir + "/GET/" + pf.m_uniqueId;
		// The member is buffered whole in memory, so its size must fit in an int.
		int size=(int)pf.m_size;

		if (!isInGetDir(eaFile)) {
			err.append("Invalid file key (" + pf.m_key + ")");
			return EMC_INV_FILEKEY;
		}

		pf.m_srcFile=eaFile;

		// Holding the cache lock across the check and the copy means only one thread extracts at a
		// time, and no second copy of the same member is made.
		synchronized (m_tempGetFilePool) {
			isExist = m_tempGetFilePool.containsKey(eaFile);
			
			if (isExist == true) {
				File temp = new File(eaFile);
				isExist = temp.exists();
			}

			if (isExist == false) {
				// read in the bundle
				File bundledFile = new File(sFile);
				byte[] bData = new byte[size];
				RandomAccessFile fi = null;
				FileOutputStream fileOut = null;

				try {
					// Random access lets the read start at the member's offset without reading the
					// bytes before it.
					fi = new RandomAccessFile(bundledFile, "rw");
					fileOut = new FileOutputStream(eaFile);

					// seek to the correct offset
					fi.seek(offSet);

					// read the file
					int nOffset = 0;
					int nLength = size;
					int nRead = 0;
					int nTotalRead = 0;
					nRead = fi.read(bData, nOffset, nLength);
					nTotalRead = nRead;
					// A read may return fewer bytes than asked for, so the loop continues from
					// where the last read stopped until size bytes are in the buffer.
					while (nTotalRead < size) {
						nOffset += nRead;
						nRead = fi.read(bData, nOffset, (size - nTotalRead));
						nTotalRead += nRead;
					}

					fi.close();
					fi = null;

					fileOut.write(bData);
					fileOut.close();
					fileOut = null;
				} catch (Exception ex) {
					// error reading file
					res = -1;
					err.append("asysAgentArMediaEMCCenteraBatchCacheDirect.doShredding(), "
							+ ex.getClass() + ", " + ex.getMessage());

					try {
						if (fi != null)
							fi.close();

						if (fileOut != null)
							fileOut.close();
					} catch (Exception e2) {
					}
					
					return res;
				}
			}

			// mark the extracted file as available
			m_tempGetFilePool.put(eaFile, new Long(asysAgent.getCurrentTimeMillis()));
		}
		return res;
	}

	/**
	 * Serves a GET for one file, answering with type 3, or for a list, answering once with type 4
	 * after every entry has a stream. Each entry goes through the same steps: build the GET path
	 * from the key, getBundleContent, doShredding for batch members, an optional get filter, then
	 * opening a stream into the entry. Any failure sets an error and stops.
	 */
	@Override
	protected void handleGet(asysTransact t, boolean multiple) {
		asysParmFile pf;
		String sFile = "";
		long offSet = -1;
		int rc = EMC_OK;
		StringBuffer err = new StringBuffer();

		// The pool is opened on first use. If it cannot be opened, the error is charged to the
		// first entry, or to an empty placeholder when the list is empty.
		if (Centera == null) {
			openPool(err);

			if (Centera == null || err.length() > 0) {
				t.m_errMsg = err.toString();
				setError(t, EMC_OPENPOOL_FAILED);

				if (multiple == false) {
					pf = (asysParmFile) t.m_data;
				} else {
					asysParmList l = (asysParmList) t.m_data;

					if (l.count() > 0)
						pf = (asysParmFile) l.get(0);
					else
						pf = new asysParmFile();
				}
				m_volStatus.updateError(getVolume(pf.m_key), "Get error :: "
						+ t.m_errMsg);

				return;
			}
		}

		if (multiple == false) {
			pf = (asysParmFile) t.m_data;
			sFile = m_baseDir + "/GET/";
			String separator = "";

			// A key "<clip>/<offset>" or "<clip>,<offset>" names a batch member. A key without
			// either names a whole clip. When both characters appear, '/' wins. For example,
			// "abc,512" gives offset 512 and the file GET/abc, or GET/<m_uniqueId> in partial-read
			// mode.
			int nPos = pf.m_key.indexOf('/');
			if (nPos > -1)
				separator = "/";
			else {
				nPos = pf.m_key.indexOf(',');
				separator = ",";
			}

			if (nPos > -1) {
				// Neither "/" nor "," is special in a regular expression, so split cuts at the
				// literal character. A second field must exist or parsing fails.
				String parms[] = pf.m_key.split(separator);
				offSet = Long.parseLong(parms[1]);

				if (m_isBlobPartialRead)
					sFile = sFile + pf.m_uniqueId;
				else
					sFile = sFile + parms[0].trim();
			} else {
				sFile = sFile + pf.m_key;
			}

			pf.m_srcFile = sFile;
			rc = getBundleContent(pf, sFile, err);
			if (rc != EMC_OK) {
				t.m_errMsg = err.toString();
				setError(t, rc);
				m_volStatus.updateError(getVolume(pf.m_key), "Get error :: "
						+ t.m_errMsg);
				return;
			}
			
			// Shredding is needed only when the whole blob was fetched and the key carried an
			// offset. In partial-read mode the fetched file already holds just the member.
			if ((m_isBlobPartialRead == false) && (nPos > -1)) {
				rc = doShredding(sFile, pf, offSet, err);
				if (rc != EMC_OK) {
					t.m_errMsg = err.toString();
					setError(t, rc);
					m_volStatus.updateError(getVolume(pf.m_key), "Get error :: "
							+ t.m_errMsg);
					return;
				}
			} else {
				pf.m_srcFile = sFile;
			}
			
			sFile = pf.m_srcFile;

			// "$SEGMENT$" is not a filter name. It asks for a byte range, which is handled when
			// the stream is opened. Any other filter goes through handleGetFilter, whose empty
			// result means failure.
			if (pf.m_filters.length() > 0 && !pf.m_filters.equals("$SEGMENT$")) {
				sFile = handleGetFilter(t, pf.m_srcFile, pf.m_filters,
						pf.m_filterParms);

				// check for empty return
				if (sFile.length() == 0) {
					// filter failed, clean up the temporary file
					deleteGetTempFile(pf);
					return;
				}
			}

			try {
				// retry a few times on file conflicts
				boolean doLoop = true;
				int loopCnt = 0;
				// Opening the file is tried up to 10 times, 200 ms apart. The tenth failure is
				// rethrown to the outer handler.
				while (doLoop == true && loopCnt < 10) {
					try {
						File file = new File(sFile);
						FileInputStream fileInput = new FileInputStream(file);
						try {
							// check whether segment processing
							if ( pf.m_filters.equals("$SEGMENT$") ) {
								// m_filterParms holds "offset,length". For example, "100,50" skips
								// 100 bytes and reads up to 50. m_size becomes the byte count that
								// single read call returned.
								int commaPos = pf.m_filterParms.indexOf(",");
								long offsetValue = Long.parseLong(pf.m_filterParms.substring(0, commaPos).trim());
								long lengthValue = Long.parseLong(pf.m_filterParms.substring(commaPos+1).trim());
								// seek to position and get byte array
								fileInput.skip(offsetValue);

								// get the bytes
								byte[] segment = new byte[(int)lengthValue];
								int bytesRead = fileInput.read(segment);
								
								// wrap in ByteArrayInputStream
								ByteArrayInputStream bas = new ByteArrayInputStream(segment, 0, bytesRead);

								// close the original stream
								fileInput.close();

								// set streams
								pf.setStream(bas);
								pf.m_size = bytesRead;
							}
							else {
								pf.setStream(fileInput);
								pf.m_size = file.length();
							}
						} catch (Exception ex) {
							// Any exception during segment handling, for example malformed
							// m_filterParms, falls back to streaming the whole file.
							pf.setStream(fileInput);
							pf.m_size = file.length();
						} catch (Throwable th) {
							// give up after this attempt
							loopCnt = 9;
							throw new Exception(th);
						}

						t.m_type = 3;

						// exit the loop
						doLoop = false;
					} catch (Exception ioe) {
						// if we get a file conflict, then retry with delay
						if (m_parent.m_debuggerId != null
								&& m_parent.m_debuggerId.length() > 0)
							asysAgent.m_debugTracer.logMessage(
									m_parent.m_debuggerId,
									"asysAgentArMediaEMCCenteraBatchCacheDirect",
									"["
											+ m_parent.m_name
											+ "] handleGet(),file conflict:"
											+ sFile);

						// sleep briefly
						try {
							Thread.sleep(200);
						} catch (Exception e) {
						}

						// set loop flag
						doLoop = true;
						++loopCnt;

						// if retry count reached, throw exception
						if (loopCnt == 10)
							throw new Exception(ioe.getMessage());
					}
				}
				// The response goes out first, and the read is counted only after it.
				m_parent.respond(t);
				m_volStatus.updateReads(getVolume(pf.m_key), 1);
			} catch (Exception e) {
				// rc is still EMC_OK here, so setError reports this failure with the generic GET
				// message 505.
				t.m_errMsg = err.toString();
				setError(t, rc);
				m_volStatus.updateError(getVolume(pf.m_key), "Get error :: "
						+ t.m_errMsg);
			}
		} else {
			asysParmList l = (asysParmList) t.m_data;

			int i = 0;
			while (i < l.count()) {
				pf = (asysParmFile) l.get(i);
				// m_descr carries the unique id of the entry being processed, so error messages
				// refer to that entry.
				t.m_descr = pf.m_uniqueId;
				sFile = m_baseDir + "/GET/";
				String separator = "";

				int nPos = pf.m_key.indexOf('/');
				if (nPos > -1)
					separator = "/";
				else {
					nPos = pf.m_key.indexOf(',');
					separator = ",";
				}

				if (nPos > -1) {
					String parms[] = pf.m_key.split(separator);
					offSet = Long.parseLong(parms[1]);

					if (m_isBlobPartialRead)
						sFile = sFile + pf.m_uniqueId;
					else
						sFile = sFile + parms[0].trim();
				} else {
					sFile = sFile + pf.m_key;
				}

				pf.m_srcFile = sFile;
				rc = getBundleContent(pf, sFile, err);
				if (rc != EMC_OK) {
					t.m_errMsg = err.toString();
					setError(t, rc);
					m_volStatus.updateError(getVolume(pf.m_key),
							"Get error :: " + t.m_errMsg);
					return;
				}
				
				if ((m_isBlobPartialRead == false) && (nPos > -1)) {
					rc = doShredding(sFile, pf, offSet, err);
					if (rc != EMC_OK) {
						t.m_errMsg = err.toString();
						setError(t, rc);
						m_volStatus.updateError(getVolume(pf.m_key),
								"Get error :: " + t.m_errMsg);
						return;
					}
				} else {
					pf.m_srcFile = sFile;
				}
				
				sFile = pf.m_srcFile;

				if (pf.m_filters.length() > 0 && !pf.m_filters.equals("$SEGMENT$")) {
					// check if we need to transform the file
					sFile = handleGetFilter(t, pf.m_srcFile, pf.m_filters,
							pf.m_filterParms);

					// check for empty return
					if (sFile.length() == 0) {
						// filter failed, clean up the temporary file
						deleteGetTempFile(pf);
						return;
					}
				}

				try {
					// retry a few times on file conflicts
					boolean doLoop = true;
					int loopCnt = 0;
					while (doLoop == true && loopCnt < 10) {
						try {
							File file = new File(sFile);
							FileInputStream fileInput = new FileInputStream(file);
							try {
								// check whether segment processing
								if ( pf.m_filters.equals("$SEGMENT$") ) {
									int commaPos = pf.m_filterParms.indexOf(",");
									long offsetValue = Long.parseLong(pf.m_filterParms.substring(0, commaPos).trim());
									long lengthValue = Long.parseLong(pf.m_filterParms.substring(commaPos+1).trim());
									// seek to position and get byte array
									fileInput.skip(offsetValue);

									// get the bytes
									byte[] segment = new byte[(int)lengthValue];
									int bytesRead = fileInput.read(segment);
									
									// wrap in ByteArrayInputStream
									ByteArrayInputStream bas = new ByteArrayInputStream(segment, 0, bytesRead);

									// close the original stream
									fileInput.close();

									// set streams
									pf.setStream(bas);
									pf.m_size = bytesRead;
								}
								else {
									pf.setStream(fileInput);
									pf.m_size = file.length();
								}
							} catch (Exception ex) {
								pf.setStream(fileInput);
								pf.m_size = file.length();
							} catch (Throwable th) {
								// give up after this attempt
								loopCnt = 9;
								throw new Exception(th);
							}

							// exit the loop
							doLoop = false;
						} catch (Exception ioe) {
							// if we get a file conflict, then retry with delay
							if (m_parent.m_debuggerId != null
									&& m_parent.m_debuggerId.length() > 0)
								asysAgent.m_debugTracer
										.logMessage(
												m_parent.m_debuggerId,
												"asysAgentArMediaEMCCenteraBatchCacheDirect",
												"["
														+ m_parent.m_name
														+ "] handleGet(),file conflict:"
														+ sFile);

							// sleep briefly
							try {
								Thread.sleep(200);
							} catch (Exception e) {
							}

							// set loop flag
							doLoop = true;
							++loopCnt;

							// if retry count reached, throw exception
							if (loopCnt == 10)
								throw new Exception(ioe.getMessage());
						}
					}
					// Each entry keeps its own open stream. The single type 4 response after the
					// loop delivers all of them.
					m_volStatus.updateReads(getVolume(pf.m_key), 1);
					i++;
				} catch (Exception e) {
					t.m_errMsg = err.toString();
					setError(t, rc);
					m_volStatus.updateError(getVolume(pf.m_key),
							"Get error :: " + t.m_errMsg);

					// we should delete all the files
					deleteGetTempFile(l);

					return;
				}
			}
			t.m_type = 4;
			m_parent.respond(t);
		}
	}

	@Override
	protected void handleFileExists(asysTransact t) {
		asysParmNameValue v;

		// The key to check is in t.m_parm as a name-value pair. The result vector is placed in
		// m_data whether the check succeeds or not.
		v = (asysParmNameValue) t.m_parm;

		StringBuffer err = new StringBuffer();

		try {
			asysParmVector res = new asysParmVector();

			int rc = EMCCenteraFileExists(v.m_value, res, err);

			t.m_data = res;

			if (rc == EMC_OK)
				m_parent.respond(t);
			else {
				// Appending "#key" lets setError split the key off after the last '#' in the
				// message.
				err.append("#" + v.m_value);
				t.m_errMsg = err.toString();
				setError(t, rc);
			}
		} catch (Exception e) {
			m_parent
					.respond(
							t,
							3,
							517,
							"An error occurred accessing a file for a FILEEXISTS operation (Error=%1) (File=%2).",
							e.getMessage(), v.m_value);
		}
	}

	/**
	 * Checks each key in the t.m_parm list and adds one result vector per key to the returned
	 * list. The first failing key ends the transaction with an error, and later keys are not
	 * checked.
	 */
	@Override
	protected void handleFilesExist(asysTransact t) {
		asysParmNameValue v;
		asysParmVector res;
		asysParmList ret = new asysParmList();
		asysParmList list = (asysParmList) t.m_parm;
		StringBuffer err = new StringBuffer();

		t.m_data = ret;
		for (int i = 0; i < list.count(); i++) {
			v = (asysParmNameValue) list.get(i);

			try {
				res = new asysParmVector();

				int rc = EMCCenteraFileExists(v.m_value, res, err);

				if (rc != EMC_OK) {
					err.append("#" + v.m_value);
					t.m_errMsg = err.toString();
					setError(t, rc);
					return;
				}

				ret.add(res);
			} catch (Exception e) {
				m_parent
						.respond(
								t,
								3,
								527,
								"An error occurred accessing a file for a FILESEXIST operation (Error=%1) (File=%2).",
								e.getMessage(), v.m_value);
				return;
			}
		}
		m_parent.respond(t);
	}

	@Override
	protected void handleGetInventory(asysTransact t) {
		// Inventory transactions are not supported here. All three handlers answer at once with
		// error 3 and message 529.
		m_parent.respond(t, 3, 529,
				"This transaction is not implemented for EMC Centera.", "", "");
	}

	@Override
	protected void handleGetInventoryList(asysTransact t) {
		m_parent.respond(t, 3, 529,
				"This transaction is not implemented for EMC Centera.", "", "");
	}

	@Override
	protected void handleGetInventoryClose(asysTransact t) {
		m_parent.respond(t, 3, 529,
				"This transaction is not implemented for EMC Centera.", "", "");
	}
	
	/**
	 * Works like a multi-file get without filters. Each source entry src[i] is fetched and
	 * shredded like a get, and its stream is placed on dst[i]. Returns -1 when every entry
	 * succeeds, otherwise the index of the entry that failed. Errors are recorded through setError
	 * on a new transaction per entry.
	 */
	@Override
	protected int handleDirectGet(asysParmList src, asysParmList dst, StringBuffer err) {
		asysParmFile pf;
		asysParmFile pfOut;
		String sFile = "";
		long offSet = -1;
		int rc = EMC_OK;
		asysTransact t;

		if (Centera == null) {
			openPool(err);

			if (Centera == null || err.length() > 0) {
				pf = null;
				if (src.count() > 0)
					pf = (asysParmFile) src.get(0);
				else
					pf = new asysParmFile();

				t = new asysTransact();
				t.m_data = pf;

				t.m_errMsg = err.toString();
				setError(t, EMC_OPENPOOL_FAILED);
				m_volStatus.updateError(getVolume(pf.m_key), "Get error :: "
						+ t.m_errMsg);
				// When the pool cannot be opened, the return value is the code
				// EMC_OPENPOOL_FAILED, not an entry index.
				return EMC_OPENPOOL_FAILED;
			}
		}

		int i=0;
		while (i < src.count() ) {
			pf = (asysParmFile) src.get(i);
			t = new asysTransact();
			t.m_data = pf;

			sFile = m_baseDir + "/GET/";
			String separator = "";

			int nPos = pf.m_key.indexOf('/');
			if (nPos > -1)
				separator = "/";
			else {
				nPos = pf.m_key.indexOf(',');
				separator = ",";
			}

			if (nPos > -1) {
				String parms[] = pf.m_key.split(separator);
				offSet = Long.parseLong(parms[1]);

				if (m_isBlobPartialRead)
					sFile = sFile + pf.m_uniqueId;
				else
					sFile = sFile + parms[0].trim();
			} else {
				sFile = sFile + pf.m_key;
			}

			pf.m_srcFile = sFile;
			rc = getBundleContent(pf, sFile, err);
			if (rc != EMC_OK) {
				t.m_errMsg = err.toString();
				setError(t, rc);
				m_volStatus.updateError(getVolume(pf.m_key),
						"Get error :: " + t.m_errMsg);
				// On any failure, the GET temp files of all source entries are removed before the
				// index is returned.
				deleteGetTempFile(src);
				return i;
			}

			if ((m_isBlobPartialRead == false) && (nPos > -1)) {
				rc = doShredding(sFile, pf, offSet, err);
				if (rc != EMC_OK) {
					t.m_errMsg = err.toString();
					setError(t, rc);
					m_volStatus.updateError(getVolume(pf.m_key),
							"Get error :: " + t.m_errMsg);
					deleteGetTempFile(src);
					return i;
				}
			} else {
				pf.m_srcFile = sFile;
			}
			
			sFile = pf.m_srcFile;

			try {
				// get the output parameters
				pfOut = (asysParmFile) dst.get(i);

				// retry a few times on file conflicts
				boolean doLoop = true;
				int loopCnt = 0;
				while (doLoop == true && loopCnt < 10) {
					try {
						// setup for streaming input
						File f = new File(sFile);
						FileInputStream fs = new FileInputStream(f);
						pfOut.setStream(fs);
						pfOut.m_size = f.length();

						// exit the loop
						doLoop = false;
					} catch (Exception ioe) {
						// if we get a file conflict, then retry with delay
						if (m_parent.m_debuggerId != null
								&& m_parent.m_debuggerId.length() > 0)
							asysAgent.m_debugTracer.logMessage(
									m_parent.m_debuggerId,
									"asysAgentArMediaEMCCenteraBatchCacheDirect",
									"["
											+ m_parent.m_name
											+ "] handleDirectGet(),file conflict:"
											+ sFile);

						// sleep briefly
						try {
							Thread.sleep(200);
						} catch (Exception e) {
						}

						// set loop flag
						doLoop = true;
						++loopCnt;

						// if retry count reached, throw exception
						if (loopCnt == 10)
							throw new Exception(ioe.getMessage());
					}
				}
				m_volStatus.updateReads(getVolume(pf.m_key), 1);
				i++;
			} catch (Exception e) {
				// we should delete all the files
				t.m_errMsg = err.toString();
				setError(t, rc);
				m_volStatus.updateError(getVolume(pf.m_key), "Get error :: "
						+ t.m_errMsg);
				deleteGetTempFile(src);
				// dst entries are cleaned as well, because their m_srcFile may name GET files too.
				deleteGetTempFile(dst);
				return i;
			}
		}
		return -1;
	}

	/**
	 * Gives every entry a PUT path named by its m_uniqueId before the data is transferred. In a
	 * list sent from a different machine, unfiltered entries get the prefix "MERGEFILETO##".
	 * handlePut splits the first entry's path at "##" to find the batch file.
	 */
	@Override
	protected synchronized void handlePreparePut(asysTransact t, boolean multiple) {
		// calculate a local filename
		if (multiple == false) {
			// a single acquisition
			asysParmFile f = (asysParmFile) t.m_data;
			f.m_localFile = m_baseDir + "/PUT/" + f.m_uniqueId;
		} else {
			// a multiple file acquisition
			asysParmList l = (asysParmList) t.m_data;
			for (int i = 0; i < l.count(); i++) {
				// process each file one by one
				asysParmFile f = (asysParmFile) l.get(i);
				f.m_localFile = m_baseDir + "/PUT/" + f.m_uniqueId;

				// Machine names are compared without regard to case. Only unfiltered entries get
				// the prefix.
				if (t.m_srcMach.toUpperCase().equals(t.m_targetMach.toUpperCase()) == false) {
					if ( f.m_filters.length() < 1 )
						f.m_localFile = "MERGEFILETO##" + m_baseDir + "/PUT/" + f.m_uniqueId;
				}
			}
		}

		// respond to the handle file put
		m_parent.respond(t);
	}

	/**
	 * Stores a PUT in the pool. A single file is finalized, optionally filtered, then written as
	 * its own clip. A list is joined into one batch file and written as one clip carrying a member
	 * count. Each member's key then becomes "<clip>,<offset>". Temporary files are removed at the
	 * end.
	 */
	@Override
	protected void handlePut(asysTransact t, boolean multiple) {
		asysParmFile f;
		StringBuffer err = new StringBuffer();

		// reset type
		t.m_type = 0;

		// check the send file status
		if (t.m_rCode != 0) {
			// error with send file
			m_parent.m_compLog
					.logMessage(
							516,
							"An error was reported during file transfer for a PUT operation (%1).",
							t.m_errMsg, "");
			// A transfer that already failed is only logged as 516 and answered with the
			// transaction unchanged. Nothing is written to the pool.
			m_parent.respond(t);
			return;
		}

		if (Centera == null) {
			openPool(err);

			if (Centera == null || err.length() > 0) {
				t.m_errMsg = err.toString();
				setError(t, EMC_OPENPOOL_FAILED);

				if (multiple == false) {
					f = (asysParmFile) t.m_data;
				} else {
					asysParmList l = (asysParmList) t.m_data;

					if (l.count() > 0)
						f = (asysParmFile) l.get(0);
					else
						f = new asysParmFile();
				}
				m_volStatus.updateError(getVolume(f.m_key), "Put error :: "
						+ t.m_errMsg);

				return;
			}
		}

		// pass the retention period along in m_descr
		if (m_retentionPeriod > -2) {
			// The retention period travels to the caller in m_descr as "<period>::". For example,
			// 3600 becomes "3600::".
			t.m_descr = Integer.toString(m_retentionPeriod) + "::";
		}

		StringBuffer errCode = new StringBuffer();
		int rc;
		int i;

		if (multiple == false) {
			f = (asysParmFile) t.m_data;

			// finalize the local file first
			if (f.finalizeFile(err) == false) {
				// finalizeFile completes the local file. If it fails, the put ends with message
				// 506 and nothing is sent to the pool.
				m_parent.respond(t, 3, 506,
						"An error occurred creating or writing a new file for a PUT operation (%1).",
						err.toString());
				m_volStatus.updateError(getVolume(f.m_key), "Put error :: "
						+ err.toString());
				return;
			}

			// Once the put filter runs, the filtered file's length is appended to m_targetVol as
			// "::AFTER::<length>" and replaces m_size.
			if (f.m_filters.length() > 0) {
				// handle the put filter
				if (handlePutFilter(t, f.m_localFile, f.m_filters,
						f.m_filterParms, null, 0) == false) {

					// delete the temporary file
					deletePutTempFile(f);
					return;
				}

				// check if the size was modified
				File changed = new File(f.m_localFile);

				if (changed.exists()) {
					f.m_targetVol += "::AFTER::"
							+ Long.toString(changed.length());

					// set the size to be the filtered size
					f.m_size = changed.length();
				}
			}

			rc = EMCCenteraPut(f, errCode, err);
			// The status comes from errCode, into which EMCCenteraPut appends its code, rather
			// than from the return value.
			rc = Integer.parseInt(errCode.toString());

			if (rc == EMC_OK) {
				m_volStatus.updateWrites(getVolume(f.m_key), 1);
				m_parent.respond(t); // just send a status
			} else {
				m_volStatus.updateError(getVolume(f.m_key), "Put error :: "
						+ err.toString());
				t.m_errMsg = err.toString();
				setError(t, rc);
			}

			// delete the temporary file
			deletePutTempFile(f);
		} else {
			// we need to batch the files together first
			int nBatchOffset = 0;
			asysParmFile pf;
			File emcfile = null;
			FileOutputStream fileOut = null;
			boolean hadProblem = false;			
			boolean isNetworkThrough = false;
			boolean isFilterChecked = true;
			int offset = 0;
			String szLocalBatchFile = "";

			// The batch counts as sent across the network when the source and target machine names
			// differ, ignoring case.
			if (t.m_srcMach.toUpperCase().equals(t.m_targetMach.toUpperCase()) == false) {
				isNetworkThrough = true;
			}

			asysParmList l = (asysParmList) t.m_data;
			asysParmFile checkOne = (asysParmFile) l.get(0);

			// Only the first entry's filter decides the mode for the whole batch. Unfiltered
			// members are streamed straight into one batch file while they are finalized. Filtered
			// members are each finalized and filtered on their own, then joined.
			if (checkOne.m_filters.length() < 1) {
				isFilterChecked = false;
				if ( isNetworkThrough == false ) {
					try {
						// For an unfiltered batch on the same machine, the batch file is a
						// temporary "EMCCentera*.tmp" in the base directory. A failure to create
						// it is swallowed and leaves fileOut null.
						emcfile = File.createTempFile("EMCCentera", ".tmp", new File(
								m_baseDir));
						fileOut = new FileOutputStream(emcfile);
					} catch (Exception e) {}
				}
			}

			for (i = 0; hadProblem == false && i < l.count(); i++) {
				pf = (asysParmFile) l.get(i);

				// For an unfiltered batch sent across the network, the batch file is the path
				// after "##" in the first entry. For example, "MERGEFILETO##/b/PUT/u1" gives
				// "/b/PUT/u1". A path without the marker is rejected.
				if (i == 0 && isNetworkThrough == true && isFilterChecked == false ) {
					String fName[] = pf.m_localFile.split("##");
					if ( fName.length < 2 ) {
						m_volStatus.updateError(getVolume(pf.m_key),	"Put error :: " + "Invalid file key - " + pf.m_localFile);
						hadProblem = true;
						break;
					}
					
					emcfile = new File(fName[1]);
				}

				if (isFilterChecked == true) {
					// finalize the local file first
					if (pf.finalizeFile(err) == false) {
						m_parent.respond(t, 3, 506,
								"An error occurred creating or writing a new file for a PUT operation (%1).",
								err.toString());
						m_volStatus.updateError(getVolume(pf.m_targetVol),
								"Put error :: " + err.toString());
						hadProblem = true;
						break;
					}

					if (handlePutFilter(t, pf.m_localFile, pf.m_filters,	pf.m_filterParms, null, i) == false) {
						m_volStatus.updateError(getVolume(pf.m_targetVol),	"Put error :: Filter");
						hadProblem = true;
						break;
					}

					File changed = new File(pf.m_localFile);
					if (changed.exists()) {
						pf.m_targetVol += "::AFTER::"+ Long.toString(changed.length());

						// set the size to be the filtered size
						pf.m_size = changed.length();
					}
				} else {
					// finalize the local file first
					if (pf.finalizeFile(fileOut, err) == false) {
						// This form of finalizeFile receives the open batch stream, which is null
						// in the network case.
						m_parent.respond(t, 3, 506,
								"An error occurred creating or writing a new file for a PUT operation (%1).",
								err.toString());
						m_volStatus.updateError(getVolume(pf.m_targetVol), "Put error :: " + err.toString());
						hadProblem = true;
						break;
					}

					// set the key here
					pf.m_key = Integer.toString(offset);

					// Each member's key is its start offset in the batch. For example, sizes 100
					// and 250 give the keys "0" and "100", and offset ends at 350.
					offset += pf.m_size;
				}
			}
			
			if (isFilterChecked == false) {
				if ( fileOut != null ) {
					try {
						fileOut.close();
						fileOut=null;
					} catch (Exception er) {
						// A failure to close the stream gets its own 506 response only if no
						// earlier failure has already answered.
						if (hadProblem == false) {
							m_parent.respond(t, 3, 506,
									"An error occurred creating or writing a new file for a PUT operation (%1).",
									er.getMessage());
						}
						hadProblem = true;
					}
				}
			}
			
			if (hadProblem == false) {
				if (isFilterChecked == true) {
					// create the new file
					try {
						// For a filtered batch, each filtered file is read whole into memory and
						// appended, and its offset is recorded the same way as in the unfiltered
						// path.
						emcfile = File.createTempFile("EMCCentera", ".tmp", new File(
								m_baseDir));
						fileOut = new FileOutputStream(emcfile);
	
						for (i = 0; i < l.count(); i++) {
							pf = (asysParmFile) l.get(i);
							File filename = new File(pf.m_localFile);
							int fSize = (int) pf.m_size;
							byte[] bData = new byte[fSize];
	
							// open the file
							FileInputStream fi = new FileInputStream(filename);
	
							// read in the entire file
							int nOffset = 0;
							int nLength = fSize;
							int nRead = 0;
							int nTotalRead = 0;
							nRead = fi.read(bData, nOffset, nLength);
							nTotalRead = nRead;
							while (nTotalRead < pf.m_size) {
								nOffset += nRead;
								nRead = fi.read(bData, nOffset, (fSize - nTotalRead));
								nTotalRead += nRead;
							}
							fi.close();
	
							// write out to a file and close
							fileOut.write(bData);
	
							// set the batch offset
							pf.m_key = Integer.toString(nBatchOffset);
	
							nBatchOffset += pf.m_size;
						}
						fileOut.close();
					} catch (Exception fe) {
						hadProblem = true;
						if (fileOut != null) {
							try {
								fileOut.close();
							} catch (Exception e) {}
							fileOut = null;
							emcfile.delete();
						}

						err.append(fe.getMessage());
						m_parent
								.respond(
										t,
										3,
										506,
										"An error occurred creating or writing a new file for a PUT operation (%1).",
										err.toString());
						m_volStatus.updateError("EMCCentera", "Put error :: "
								+ err.toString());
					}
				} else {
					// In the unfiltered path, the running offset already equals the total batch
					// size.
					nBatchOffset = offset;
				}

				if ( hadProblem == false ) {
					// close the streams
					if ( fileOut != null ) {
						try {
							fileOut.close();
						} catch (Exception ier) {
						}
						fileOut = null;
					}
					
					// now send to centera
					asysParmFile pfbatch = new asysParmFile();
					// The batch is sent as one entry with key "BATCH" and m_subCmd set to the
					// member count, which EMCCenteraPut stores as the COUNT attribute. The path is
					// kept for the final cleanup.
					szLocalBatchFile = emcfile.getAbsolutePath();
					pfbatch.m_localFile = szLocalBatchFile;
					emcfile = null;
					pfbatch.m_size = nBatchOffset;
					pfbatch.m_key = "BATCH";
					pfbatch.m_subCmd = l.count();
					EMCCenteraPut(pfbatch, errCode, err);
					rc = Integer.parseInt(errCode.toString());
	
					if (rc != EMC_OK) {
						err.append("#" + pfbatch.m_key);
						t.m_errMsg = err.toString();
						setError(t, rc);
						hadProblem = true;
						m_volStatus.updateError(getVolume(pfbatch.m_key), "Put error :: "
								+ err.toString());
					} else {
						m_volStatus.updateWrites(getVolume(pfbatch.m_key), l.count());
						for (i = 0; i < l.count(); i++) {
							pf = (asysParmFile) l.get(i);
							// Each member's key becomes the new clip id plus its offset, for
							// example "<clip>,100". This is the form that get and delete parse.
							pf.m_key = pfbatch.m_key + "," + pf.m_key;
						}
						m_parent.respond(t); // just send a status
					}
				}
			}

			// remove the batch file and the temporary files
			try{
				// The batch file is removed whatever the outcome. Separate member files exist to
				// be removed only in filtered mode.
				File ff = new File(szLocalBatchFile);
				if(ff.exists())
					ff.delete();
				if(isFilterChecked == true)
					deletePutTempFile(l);
				
			} catch (Exception ignore) {
			}
			return;
		}
	}

	@Override
	protected void handleDelete(asysTransact t,
			boolean multiple) {
		asysParmFile pf;
		StringBuffer err = new StringBuffer();

		if (Centera == null) {
			openPool(err);
			if (Centera == null || err.length() > 0) {
				t.m_errMsg = err.toString();
				setError(t, EMC_OPENPOOL_FAILED);

				if (multiple == false) {
					pf = (asysParmFile) t.m_data;
				} else {
					asysParmList l = (asysParmList) t.m_data;

					if (l.count() > 0)
						pf = (asysParmFile) l.get(0);
					else
						pf = new asysParmFile();
				}
				m_volStatus.updateError(getVolume(pf.m_key), "Delete error :: "
						+ t.m_errMsg);

				return;
			}
		}

		// Results go through handleTransResponse, so a reply is sent only for transactions with
		// m_flags 2. Otherwise errors are only logged.
		if (multiple == false) {
			pf = (asysParmFile) t.m_data;

			try {
				int rc = EMCCenteraDelete(pf, err);

				if (rc == EMC_OK) {
					handleTransResponse(t, 0, 0, "", "", "");
					m_volStatus.updateDeletes(getVolume(pf.m_key), 1);
				} else {
					t.m_errMsg = err.toString();
					setError(t, rc);
					m_volStatus.updateError(getVolume(pf.m_key), "Delete error");
				}
			} catch (Exception e) {
				handleTransResponse(t, 3, 508,
						"An error occurred deleting the file %1 from the archive (%2).",
						pf.m_key, e.getMessage());
				m_volStatus.updateError(getVolume(pf.m_key), "Delete error :: "
						+ e.getMessage());
			}
		} else {
			asysParmList l = (asysParmList) t.m_data;

			int i = 0;
			while (i < l.count()) {
				pf = (asysParmFile) l.get(i);

				try {
					int rc = EMCCenteraDelete(pf, err);

					if (rc != EMC_OK) {
						// For a list, the first failure stops the loop. "#key" lets setError
						// recover the failing key, and deletes already done are not undone.
						err.append("#" + pf.m_key);
						t.m_errMsg = err.toString();
						m_volStatus
								.updateError(getVolume(pf.m_key), "Delete error");
						setError(t, rc);
						return;
					}

					m_volStatus.updateDeletes(getVolume(pf.m_key), 1);
					i++;
				} catch (Exception e) {
					handleTransResponse(t, 3, 508,
							"An error occurred deleting the file %1 from the archive (%2).",
							pf.m_key, e.getMessage());
					m_volStatus.updateError(getVolume(pf.m_key),
							"Delete error :: " + e.getMessage());
					return;
				}
			}

			handleTransResponse(t, 0, 0, "", "", "");
		}
	}

	@Override
	protected void handleUpdRetention(asysTransact t) {
		int res;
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
		// m_descr must hold the new retention period as an integer. It is cleared, so it can carry
		// the new clip id back on success.
		int retention = Integer.parseInt(t.m_descr);
		t.m_descr = "";

		try {
			// keep only the clip id part of the key
			String mKey = pf.m_key;
			// Only the clip id before the first comma is used, so a batch member's key updates its
			// whole batch clip.
			int pos = mKey.indexOf(',');
			if (pos > -1)
				mKey = mKey.substring(0, pos);
			pf.m_key = mKey;

			res = EMCCenteraUpdRetention(pf, retention, err);

			if (res == EMC_OK) {
				// set new clip id in successful response
				t.m_descr = pf.m_uniqueId;
				handleTransResponse(t, 0, 0, "", "", "");
			} else {
				t.m_errMsg = err.toString();
				setError(t, EMC_UPDRETENTION_ERROR);
			}
		} catch (Exception e) {
			t.m_errMsg = e.getClass().toString() + ", "	+ e.getMessage();
			setError(t, EMC_UPDRETENTION_ERROR);
		}
	}
	
	@Override
	protected void handleHealthStatus(asysTransact t) {
		asysParmList l = (asysParmList)t.m_data;
		asysParmVector v=new asysParmVector();
		// The health result goes back as one vector added to the caller's list, and the
		// transaction is answered as a success even when connections fail.
		EMCCenteraHealthStatus(t, v);
		l.add(v);
		m_parent.respond(t);
		return;
	}
	
	@Override
	protected void handleGetInfo(asysTransact t) {
		asysParmHashtable p = (asysParmHashtable)t.m_parm;
		p.getValue("mountpt");
		StringBuffer err=new StringBuffer();
		String all = EMCCenteraGetSpace(err);
		if ( all == null ) {
			all = "";
		}
		
		if ( all != null ) {
			// parse by comma
			String values[] = all.split(",");
			// The space string must have three comma-separated values. An empty result from a pool
			// error gives one field, so all three values become "-1".
			if ( values == null || values.length < 3 ) {
				m_parent.m_compLog.debug(0, "An error occurred accessing a physical file system for a GETINFO operation (%1)",err.toString(), "");
				p.setValue("totalspace", "-1");
				p.setValue("freespace", "-1");
				p.setValue("usablespace", "-1");
			} else {
				// set the values
				p.setValue("totalspace", values[0]);
				p.setValue("freespace", values[1]);
				p.setValue("usablespace", values[2]);
			}
		}

		m_parent.respond(t);
		return;
	}
		
	/* EMC FUNCTIONALITY STARTS HERE */
	//returns "total,free,free"
	private String EMCCenteraGetSpace(StringBuffer err) {
		// Opens the pool if needed and returns "" when that fails. Free space is reported twice,
		// for free and usable space, so the result is "total,free,free".
		if (Centera == null) {
			openPool(err);
			if (Centera == null || err.length() > 0) {
				return "";
			}
		}	

		try {
			FPPoolInfo poolInfo = Centera.getPoolInfo();
			long lTotal = poolInfo.getCapacity();
			long lFree = poolInfo.getFreeSpace();
			// With FILESYSTEMKB set, both figures are divided by 1024 using integer division, so
			// the remainder is dropped.
			if ( m_kb ) {
				lTotal = lTotal / 1024;
				lFree = lFree / 1024;
			}
			return lTotal + "," + lFree + "," + lFree;
		}
		catch ( FPLibraryException fe ) {
			err.append(fe.getErrorCode() + ", " + fe.getMessage());
			return "";
		}
	}
	
	private void handleTransResponse(asysTransact t, int err, int msg,
			String smsg, String ins1, String ins2) {
		// m_flags 2 means the caller waits for a reply, either a success or the error. For other
		// values, a success sends nothing and an error is only logged.
		if (t.m_flags == 2) {
			// linked transaction: respond directly
			if (err == 0)
				m_parent.respond(t);
			else
				m_parent.respond(t, err, msg, smsg, ins1, ins2);
		} else if (err != 0) {
			// otherwise only log the error
			m_parent.m_compLog.logMessage(msg, smsg, ins1, ins2);
		}
	}

	private String getVolume(String key) {
		// The key is not used. Every read, write, delete and error is counted under the single
		// name "EMCCentera".
		return "EMCCentera";
	}

	private int EMCCenteraPut(asysParmFile pf, StringBuffer errCode,
			StringBuffer err) {
		if (Centera == null) {
			openPool(err);
			if (Centera == null || err.length() > 0)
				return EMC_OPENPOOL_FAILED;
		}

		int rCode = EMC_OK;
		File filename = new File(pf.m_localFile);
		int nTryCount;
		FPFileInputStream ImageStream;
		FPTag ImageTag;
		FPClip ImageClip;
		String ImageId;

		// Without a parsed address list, no write is attempted and EMC_NO_POOL_SPECIFIED is
		// returned.
		if (m_addrList != null) {
			nTryCount = m_poolCount;
			ImageStream = null;
			ImageTag = null;
			ImageClip = null;
			ImageId = null;
			// At most m_poolCount attempts are made. For example, three addresses allow three
			// tries. Only error code -10020 is retried, and only while attempts remain. Any other
			// result ends the loop at the break.
			while (nTryCount-- > 0) {
				try {
					ImageClip = new FPClip(Centera, "XTORM_CLIP");
					// A retention period of zero leaves the clip without one.
					if (m_retentionPeriod != 0)
						ImageClip.setRetentionPeriod(m_retentionPeriod);

					FPTag TopTag = ImageClip.getTopTag();
					ImageTag = new FPTag(TopTag, "XTORM_TAG");
					TopTag.Close();
					// For a batch, COUNT records how many members share the blob. EMCCenteraDelete
					// decrements it.
					if (pf.m_key.equals("BATCH") == true) {
						ImageTag.setAttribute("COUNT", pf.m_subCmd);
					}

					ImageStream = new FPFileInputStream(filename);
					ImageTag.BlobWrite(ImageStream, 2);

					// Add the blob into the cliplist and write the clip
					ImageId = ImageClip.Write();
					// The clip id that Write returns replaces pf.m_key. An empty or null id counts
					// as a failed write.
					if ((ImageId != null) && (ImageId.length() >= 1))
						pf.m_key = ImageId;
					else {
						err
								.append("EMCCenteraPut Error : Invalid file key returned ("
										+ ImageId + ")");
						rCode = EMC_WRITE_FAILED;
					}
				} catch (Exception e) {
					if (e instanceof FPLibraryException) {
						FPLibraryException fpe = (FPLibraryException) e;
						if (fpe.getErrorCode() == -10020 && nTryCount > 0) {
							// close everything and retry
							try {
								// Objects from the failed attempt are closed before the next
								// attempt, and errors from closing are ignored.
								ImageTag.Close();
								ImageTag = null;
								ImageStream.close();
								ImageStream = null;
								ImageClip.Close();
								ImageClip = null;
							} catch (Exception e1) {
							}

							continue;
						}
						err.append("Error Code="
								+ Integer.toString(fpe.getErrorCode())
								+ " Error Message=" + fpe.getMessage());
						rCode = EMC_WRITE_FAILED;
					} else {
						err.append(e.getMessage());
						rCode = EMC_WRITE_FAILED;
					}
				}
				break;
			}
			// Closing errors also set EMC_WRITE_FAILED, whatever the write itself returned.
			try {
				if (ImageTag != null)
					ImageTag.Close();
				if (ImageStream != null)
					ImageStream.close();
				if (ImageClip != null)
					ImageClip.Close();
			} catch (FPLibraryException fpe) {
				err.append("Error Code=" + Integer.toString(fpe.getErrorCode())
						+ " Error Message=" + fpe.getMessage());
				rCode = EMC_WRITE_FAILED;
			} catch (IOException e) {
				err.append(e.getMessage());
				rCode = EMC_WRITE_FAILED;
			}
		} else {
			rCode = EMC_NO_POOL_SPECIFIED;
		}

		// delete the file from local filesystem
		if (filename != null)
			filename.delete();

		// The local file has been deleted by this point whatever the outcome. The code is appended
		// to errCode, which handlePut parses.
		errCode.append(rCode);
		return rCode;
	}

	private int EMCCenteraBundleGet(asysParmFile pf, StringBuffer err) {
		if (Centera == null) {
			openPool(err);
			if (Centera == null || err.length() > 0)
				return EMC_OPENPOOL_FAILED;
		}

		int rCode = EMC_OK;
		// Fetches a clip's blob into GET. The clip id is the part of the key before the separator.
		// With partial reads, the file is named by m_uniqueId and only the member's byte range is
		// read.
		String ImageId = pf.m_key;
		FileOutputStream ImageStream = null;
		FPTag ImageTag = null;
		FPClip ImageClip = null;
		String szFile = ImageId;
		int offset = -1; // EA offset

		String separator = "";
		int nPos = pf.m_key.indexOf('/');
		if (nPos > -1)
			separator = "/";
		else {
			nPos = pf.m_key.indexOf(',');
			separator = ",";
		}

		if (nPos >= 0) {
			String[] szTmp = ImageId.split(separator);
			ImageId = szTmp[0];
			if ((ImageId != null) && (ImageId.length() >= 1))
				szFile = ImageId;
			else {
				err
						.append("EMCCenteraBundleGet Error : Invalid file key ("
								+ pf.m_key + ")");
				return EMC_READ_FAILED;
			}

			if (m_isBlobPartialRead) {
				szFile = pf.m_uniqueId;
				// In a key "c,4096,512", 4096 becomes the read offset and 512 replaces m_size. A
				// missing third field keeps the existing m_size. The offset is parsed as an int.
				offset = Integer.parseInt(szTmp[1]);
				if (szTmp.length > 2) {
					pf.m_size = Integer.parseInt(szTmp[2]);
				}
			}
		}
		
		pf.m_srcFile = m_baseDir + "/GET/" + szFile;

		// Partial-read names come from m_uniqueId rather than the key, so the path is checked
		// again here.
		if (!isInGetDir(pf.m_srcFile)) {
			err.append("EMCCenteraBundleGet Error : Invalid file key ("
					+ pf.m_key + ")");
			return EMC_INV_FILEKEY;
		}

		try {
			ImageClip = new FPClip(Centera, ImageId, 2);
			String name = ImageClip.getName();

			// Unless names are ignored, the clip must be named "XTORM_CLIP" and the first tag
			// named "XTORM_TAG" is used. When names are ignored, the first tag returned is used.
			if (m_bIgnoreClipName
					|| name.equalsIgnoreCase("XTORM_CLIP") == true) {
				while ((ImageTag = ImageClip.FetchNext()) != null) {
					name = ImageTag.getTagName();
					if (name.equalsIgnoreCase("XTORM_TAG") == true
							|| m_bIgnoreClipName) {
						break;
					}
				}
				if (ImageTag == null)
					rCode = EMC_INV_TAGNAME;
				else {
					ImageStream = new FileOutputStream(new File(pf.m_srcFile));

					// offset is at least 0 only when the key carried one, so partial mode with a
					// plain clip key still reads the whole blob.
					if (m_isBlobPartialRead && offset >= 0)
						ImageTag.BlobReadPartial(ImageStream, offset, pf.m_size, 0);
					else
						ImageTag.BlobRead(ImageStream);
				}
			} else {
				rCode = EMC_INV_CCLIP;
			}
		} catch (Exception e) {
			if (e instanceof FPLibraryException) {
				FPLibraryException fpe = (FPLibraryException) e;
				err.append("Error Code="
						+ Integer.toString(fpe.getErrorCode())
						+ " Error Message=" + fpe.getMessage());
			} else {
				err.append(e.getMessage());
			}
			rCode = EMC_READ_FAILED;
		}

		// The file is closed before the tag and the clip. A closing error turns the result into
		// EMC_READ_FAILED.
		try {
			if (ImageStream != null)
				ImageStream.close();
			if (ImageTag != null)
				ImageTag.Close();
			if (ImageClip != null)
				ImageClip.Close();
		} catch (FPLibraryException fpe) {
			err.append("Error Code=" + Integer.toString(fpe.getErrorCode())
					+ " Error Message=" + fpe.getMessage());
			rCode = EMC_READ_FAILED;
		} catch (IOException e) {
			err.append(e.getMessage());
			rCode = EMC_READ_FAILED;
		}

		return rCode;
	}

	private int EMCCenteraDelete(asysParmFile pf, StringBuffer err) {
		int rCode = EMC_OK;
		FPClip ImageClip = null;
		String cdfID = pf.m_key;

		// Removes the key's clip, or for a batch member, one member's share of it. pf.m_key is
		// rewritten to the bare clip id.
		int nPos = pf.m_key.indexOf('/');
		if (nPos < 0)
			nPos = pf.m_key.indexOf(',');

		if (nPos > -1) {
			cdfID = pf.m_key.substring(0, nPos);
			pf.m_key = cdfID;
		}

		try {
			if (Centera == null) {
				openPool(err);

				if (Centera == null || err.length() > 0)
					return EMC_OPENPOOL_FAILED;
			}
			
			ImageClip = new FPClip(Centera, cdfID, 2);
			String name = ImageClip.getName();
			if (!m_bIgnoreClipName
					&& name.equalsIgnoreCase("XTORM_CLIP") == false) {
				rCode = EMC_INV_CCLIP;
			} else {
				long clipAge = 0;
				long retentionTime = 0;
				boolean canDelete = false;
				// Unless retention is ignored, deletion is allowed once the clip's age reaches its
				// retention period multiplied by 1000. For example, a period of 3600 needs an age
				// of at least 3600000.
				if (m_isRetentionDelete)
					canDelete = true;
				else {
					clipAge = Centera.getClusterTime()
							- ImageClip.getCreationDate();
					retentionTime = ImageClip.getRetentionPeriod() * 1000;
					canDelete = clipAge >= retentionTime;
				}
				if (canDelete) {
					String prevClipID = ImageClip
							.getDescriptionAttribute("prev.clip");
					// If the clip records an earlier clip in "prev.clip", that one is deleted
					// first by recursion, which follows the whole chain. This clip, kept in cdfID,
					// is deleted only after that succeeds.
					if (prevClipID != null && prevClipID.length() > 0) {
						pf.m_key = prevClipID;
						rCode = EMCCenteraDelete(pf, err);
						if (rCode == EMC_OK) {
							ImageClip.Close();
							if (m_isAuditedDelete) {
								FPClip.AuditedDelete(Centera, cdfID,
										"configuration",
										1L);
							} else {
								FPClip.Delete(Centera, cdfID);
							}
						}
					} else {
						// A key that carried an offset names a batch member, so the clip is
						// deleted only when no other member remains.
						if (nPos >= 0) {
							FPTag fptag = null;
							FPTag fptag1 = ImageClip.getTopTag();
							fptag = fptag1.getFirstChild();
							fptag1.Close();

							// The top tag's children are walked through siblings until "XTORM_TAG"
							// is found. Each tag that is passed over is closed.
							while (fptag != null) {
								String s2 = fptag.getTagName();
								if (s2.equalsIgnoreCase("XTORM_TAG") == true) {
									break;
								}
								FPTag fptag2 = fptag;
								fptag = fptag2.getSibling();
								fptag2.Close();
							}
							if (fptag == null)
								rCode = EMC_INV_TAGNAME;
							else {
								// COUNT 1 means this is the last member, so the whole clip is
								// deleted. Otherwise the count drops by one, for example from 3 to
								// 2, and the clip is kept.
								long l = fptag.getLongAttribute("COUNT");
								if (l == 1L) {
									fptag.Close();
									ImageClip.Close();
									if (m_isAuditedDelete) {
										FPClip.AuditedDelete(Centera, pf.m_key,
												"configuration",
												1L);
									} else {
										FPClip.Delete(Centera, pf.m_key);
									}
								} else {
									l--;
									fptag.setAttribute("COUNT", l);
								}
							}
						} else {
							ImageClip.Close();
							if (m_isAuditedDelete) {
								FPClip.AuditedDelete(Centera, pf.m_key,
										"configuration",
										1L);
							} else {
								FPClip.Delete(Centera, pf.m_key);
							}
						}
					}
				} else {
					// The remaining time is shown in seconds. For example, a retention of 3600000
					// and an age of 1000000 show 2600.
					err.append("Error Code=-1 Error Message="
							+ "The use of this operation is restricted. (Retention period still remain "
							+ (retentionTime - clipAge) / 1000 + " seconds)");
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
		} catch (FPLibraryException fpe) {
			err.append("Error Code=" + Integer.toString(fpe.getErrorCode())
					+ " Error Message=" + fpe.getMessage());
			rCode = EMC_DELETE_FAILED;
		}
		return rCode;
	}

	private int EMCCenteraUpdRetention(asysParmFile pf, int newRetention,
			StringBuffer err) {
		int rCode = EMC_OK;

		// check connection to centera cluster
		if (Centera == null) {
			openPool(err);

			if (Centera == null || err.length() > 0)
				return EMC_OPENPOOL_FAILED;
		}

		FPClip ImageClip = null;
		try {
			String oldClipId = pf.m_key;

			// Clip names are checked as in the get path. A retention of -1 is treated as forever
			// and cannot be changed. A finite new period must be larger than the old one. A new
			// period of -1 skips that comparison.
			ImageClip = new FPClip(Centera, oldClipId, 1);
			String name = ImageClip.getName();

			if (!m_bIgnoreClipName
					&& name.equalsIgnoreCase("XTORM_CLIP") == false) {
				rCode = EMC_INV_CCLIP;
			} else {
				// m_uniqueId is cleared first, so it is empty on every failure and holds the new
				// clip id only after Write.
				pf.m_uniqueId = "";
				long oldRetention = ImageClip.getRetentionPeriod();
				// -1 means the clip is retained forever
				if (oldRetention == -1L) {
					err.append("The original retention period is forever. (oldRetention : "
									+ oldRetention + ")");
					rCode = EMC_UPDRETENTION_ERROR;
					return rCode;
				}
				// For example, with an old period of 100, a new period of 50 or 100 is rejected,
				// while 200 is written.
				if (newRetention > -1 && oldRetention >= newRetention) {
					err.append("The new retention period should be bigger than the old one. (oldRetention : "
									+ oldRetention
									+ ", newRetention : "
									+ newRetention + ")");
					rCode = EMC_UPDRETENTION_ERROR;
					return rCode;
				}

				ImageClip.setRetentionPeriod(newRetention);
				pf.m_uniqueId = ImageClip.Write();
			}
		} catch (Exception e) {
			if (e instanceof FPLibraryException) {
				FPLibraryException fpe = (FPLibraryException) e;
				err.append("Error Code="
						+ Integer.toString(fpe.getErrorCode())
						+ " Error Message=" + fpe.getMessage());
			} else {
				err.append(e.getMessage());
			}
			rCode = EMC_UPDRETENTION_ERROR;
		}

		try {
			if (ImageClip != null)
				ImageClip.Close();
		} catch (FPLibraryException fpe) {
			err.append("Error Code=" + Integer.toString(fpe.getErrorCode())
					+ " Error Message=" + fpe.getMessage());
			rCode = EMC_UPDRETENTION_ERROR;
		}
		return rCode;
	}

	private int EMCCenteraFileExists(String szKey, asysParmVector vRes, StringBuffer err) {
		int rCode = EMC_OK;
		long nFileSize=0;
		String ImageId = szKey;
		
		// Only the clip id before any '/' or ',' is checked, so every member of a batch reports
		// the size of the whole clip.
		int nPos = ImageId.indexOf('/');
		if ( nPos < 0 )
			nPos = ImageId.indexOf(',');
		
		if ( nPos >= 0 ) {
			ImageId = ImageId.substring(0, nPos);
		}

		try {
			if ( Centera == null ) {
				openPool(err);

				if ( Centera == null || err.length() > 0)
					return EMC_OPENPOOL_FAILED;
			}

			nFileSize = EMCCenteraFileExists(ImageId, err);
			if ( nFileSize > -1 ) {
				rCode = EMC_OK;
			} else {
				rCode = EMC_CHECKFILE_FAILED;
			}
		}
		catch ( FPLibraryException e ) {
			// A library exception's own error code becomes the return value. setError reports such
			// codes with the generic message 505.
			rCode = e.getErrorCode();
			err.append("Error Code=" + rCode + " Error Message=" + e.getMessage());
		}

		//return set the keys accordingly
		if ( rCode == EMC_OK )
			vRes.setValues("valid", Long.toString(nFileSize));
		else
			vRes.setValues("invalid", Long.toString(nFileSize));
		
		return rCode;
	}

	private long EMCCenteraFileExists(String clipId, StringBuffer err) throws FPLibraryException {
		long fileSize = 0;
		int numBlobs = 0;
		FPClip fpClip = null;
		FPTag nextTag = null;
		StringBuffer blobExistMsg = new StringBuffer();

		try {

			try {
				// Opens the clip, then visits each tag in turn. It adds up the sizes of blobs that
				// exist and compares their number with the clip's blob count. A mismatch writes to
				// err, and any text in err makes the result -1.
				fpClip = new FPClip(Centera,clipId,2);
			} catch (FPLibraryException feclip) {
				throw new FPLibraryException(feclip.getErrorCode(), "Can't open CDF : " + clipId + "," + feclip.getMessage());
			}

			try {
				numBlobs = fpClip.getNumBlobs();
			} catch (FPLibraryException feclip) {
				throw new FPLibraryException(feclip.getErrorCode(),	"Can't take a number of BLOBs for this CDF : " + clipId + "," + feclip.getMessage());
			}

			int checkBlobs = 0;
			try {
				nextTag = fpClip.getTopTag();
			} catch (FPLibraryException fetag) {
				throw new FPLibraryException(fetag.getErrorCode(), "Can't open Top Tag : " + clipId + "," + fetag.getMessage());
			}

			// count the existing blobs and sum their sizes
			while (nextTag != null) {
				// The codes follow the messages below: -1 for a tag with no blob, 0 for a missing
				// blob, 1 for a blob that is present and counted.
				switch (nextTag.BlobExists()) {
				case -1:
					blobExistMsg.append("No-associated-BLOB<"
							+ nextTag.getTagName() + ">\t");
					break;
				case 0:
					blobExistMsg.append("BLOB-missing<" + nextTag.getTagName()
							+ ">\t");
					break;
				case 1:
					++checkBlobs;
					fileSize += nextTag.getBlobSize();
					break;
				default:
					break;
				}
				nextTag.Close();
				nextTag = fpClip.FetchNext();
			}
			if (checkBlobs < numBlobs) {
				err.append(clipId + ",BLOB missing:" + blobExistMsg.toString());
			} else if (checkBlobs > numBlobs) {
				err.append(clipId + ",BLOB too many:" + blobExistMsg.toString());
			}

			// err belongs to the caller, so text already in it also turns the result into -1.
			if (err.length() > 1)
				fileSize = -1;

			if (nextTag != null)
				nextTag.Close();
			fpClip.Close();
		} catch (FPLibraryException ex) {
			// Tag and clip are closed before the exception is passed on to the caller.
			if (nextTag != null)
				nextTag.Close();
			if (fpClip != null)
				fpClip.Close();
			throw ex;
		}

		return fileSize;
	}
	
	private void EMCCenteraHealthStatus(asysTransact t, asysParmVector vRes) {
		FPPool centera = null;
		String addr = "";
		boolean blnOneFailed=false;

		// process one-by-one
		if (m_addrStr != null && m_addrStr.indexOf('?') > 0) {
		    try {
			    // Opens and closes a separate pool for the full address string, or for each listed
			    // address. The shared connection is not used. Each failure adds a row with status
			    // "5", and one row "running normally..." with status "1" is added only when all
			    // succeed.
			    centera = new FPPool(m_addrStr);
			    if (centera != null) {
				    centera.Close();
				    centera = null;
			    }
		    }
		    catch (Exception e2) {
		        vRes.setValues(m_parent.m_type, m_parent.m_name, "Unable to open connection with " + m_addrStr + " Error:" + e2.getMessage(), "5");
			    blnOneFailed = true;
		    }
		}
		else {
		    for (int i = 0; i < m_addrList.length; i++) {				
			    addr=m_addrList[i];
			    try {
				    // try to open a connection pool
				    centera = new FPPool(addr);
				    if (centera != null) {
					    centera.Close();
					    centera = null;
				    }
			    }
			    catch (Exception e2) {
			    	vRes.setValues(m_parent.m_type, m_parent.m_name, "Unable to open connection with " + addr + " Error:" + e2.getMessage(), "5");
				    blnOneFailed = true;
			    }
		    }
	    }
		
		if (blnOneFailed == false)
		    vRes.setValues(m_parent.m_type, m_parent.m_name, "running normally...", "1");
	}

	/* MESSAGE HANDLING STARTS HERE */
	private void setError(asysTransact t, int rCode) {
		// Marks the transaction with rCode 3, finds the key and maps rCode to a message number,
		// then replies through handleTransResponse. For lists and name-values, the key is the text
		// after the last '#' in m_errMsg, which is cut off. For example, "failed#abc" gives the
		// message "failed" and the key "abc".
		t.m_rCode = 3;
		int nMsgNbr = 0;
		String szMsg = "";
		String szIns1 = "";
		String szIns2 = "";
		String szKey = "";
		asysParmFile pf = null;

		if (t.m_data != null
				&& t.m_data.getClass().getName().equals(
						"com.melrelix.base.asysParmFile")) {
			pf = (asysParmFile) t.m_data;
			szKey = pf.m_key;
		} else if ((t.m_data != null && t.m_data.getClass().getName().equals(
				"com.melrelix.base.asysParmList"))
				|| (t.m_parm != null && t.m_parm.getClass().getName().equals(
						"com.melrelix.base.asysParmList"))
				|| (t.m_parm != null && t.m_parm.getClass().getName().equals(
						"com.melrelix.base.asysParmNameValue"))) {
			// the key follows the last '#' in the error message
			szKey = t.m_errMsg;
			int nPos = szKey.lastIndexOf("#");
			try {
				if (nPos >= 0) {
					t.m_errMsg = szKey.substring(0, nPos);
					szKey = szKey.substring(nPos + 1);
				}
			} catch (Exception e) {
			}
		}

		switch (rCode) {
		case EMC_INV_FILEKEY:
			nMsgNbr = 518;
			szMsg = "Invalid file key in the transaction. File Key = %1.";
			szIns1 = szKey;
			break;
		case EMC_INV_CCLIP:
			nMsgNbr = 519;
			szMsg = "File Clip does not appear to be an %1 C-Clip.";
			szIns1 = szKey;
			break;
		case EMC_INV_TAGNAME:
			nMsgNbr = 520;
			szMsg = "Unable to retrieve tag name from the tag list. File Key = %1.";
			szIns1 = szKey;
			break;
		case EMC_CHECKFILE_FAILED:
			nMsgNbr = 521;
			szMsg = "Unable to check file for C-Clip. File Key = %1. Error:%2.";
			szIns1 = szKey;
			szIns2 = t.m_errMsg;
			break;
		case EMC_DELETE_FAILED:
			nMsgNbr = 522;
			szMsg = "Unable to delete file for C-Clip. File Key = %1. Error:%2.";
			szIns1 = szKey;
			szIns2 = t.m_errMsg;
			break;
		case EMC_READ_FAILED:
			nMsgNbr = 523;
			szMsg = "Unable to read file for C-Clip. File Key = %1. Error:%2.";
			szIns1 = szKey;
			szIns2 = t.m_errMsg;
			break;
		case EMC_OPENPOOL_FAILED:
			nMsgNbr = 524;
			szMsg = "Unable to open connection to cluster. Pool Address List = %1. Error:%2.";
			// The message for a failed open lists all pool addresses separated by commas, appended
			// to any key already found.
			for (int i = 0; i < m_addrList.length; i++) {
				if (i != 0)
					szKey += ",";
				szKey += m_addrList[i];
			}
			szIns1 = szKey;
			szIns2 = t.m_errMsg;
			break;
		case EMC_WRITE_FAILED:
			nMsgNbr = 525;
			szMsg = "Unable to write file for C-Clip. Element Id = %1. Error:%2.";
			if (pf != null)
				szKey = pf.m_uniqueId;
			szIns1 = szKey;
			szIns2 = t.m_errMsg;
			break;
		case EMC_NO_POOL_SPECIFIED:
			nMsgNbr = 526;
			szMsg = "No connection pool address defined in conf.xml file.";
			break;
		case EMC_SERVER_ERROR:
			nMsgNbr = 528;
			szMsg = "EMC Centera server error. File Key = %1. Error:%2";
			szIns1 = szKey;
			szIns2 = t.m_errMsg;
			break;
		case EMC_UPDRETENTION_ERROR:
			nMsgNbr = 535;
			szMsg = "Error updating retention period [%1] (%2).";
			szIns1 = szKey;
			szIns2 = t.m_errMsg;
			break;
		// Codes without a case, such as -1, EMC_OK or a library error code, fall back to the GET
		// message 505.
		default:
			nMsgNbr = 505;
			szMsg = "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).";
			szIns1 = t.m_errMsg;
			szIns2 = szKey;
			break;
		}

		handleTransResponse(t, 3, nMsgNbr, szMsg, szIns1,
				szIns2);
	}

	/**
	 * The first agent to call creates the pool and stores it on m_scheduler, and later agents
	 * reuse it. Each success increments m_conUsers, which closePool decrements. Failures are
	 * appended to err, so callers check both Centera and err.
	 */
	private synchronized void openPool(StringBuffer err) {
		try {
			synchronized (m_scheduler) {
				if (m_scheduler.m_conMngr == null) {
					// The global "openstrategy" option is set before the pool is built, so it
					// applies to this connection.
					FPPool.setGlobalOption("openstrategy", 1);
					FPPool Centera_local = null;
					if (m_addrStr != null && m_addrStr.indexOf('?') > 0) {
						Centera_local = new FPPool(m_addrStr);
					}
					else {
						Centera_local = new FPPool(m_addrList);
					}
					System.out.println("Connection open OK to Centera");	

					if (Centera_local != null) {
						if (m_bufferSize > 0)
							Centera_local.setOption("buffersize", m_bufferSize);
						if (m_timeOut > 0)
							Centera_local.setOption("timeout", m_timeOut);
						if (m_isCollisionAvoidance)
							Centera_local.setOption("collisionavoidance", 1);

						// Options are applied only when the pool is first created. Agents that
						// reuse it keep the settings of the agent that opened it.
						m_scheduler.m_conMngr = Centera_local;
						Centera_local=null;
						Centera = (FPPool)m_scheduler.m_conMngr;
					}
				} else {
					Centera = (FPPool) m_scheduler.m_conMngr;
				}
				if (Centera != null)
					m_scheduler.m_conUsers++;
			}
		} catch (FPLibraryException fpe) {
			err.append("Error Code=" + Integer.toString(fpe.getErrorCode())
					+ " Error Message=" + fpe.getMessage());
		}
		
	}

	private synchronized void closePool(FPPool Centera) {
		try {
			if (Centera != null) {
				synchronized(m_scheduler) {
					// Only the release that brings m_conUsers to zero closes the shared pool and
					// clears m_conMngr. Any exception is swallowed.
					if ( m_scheduler.m_conMngr != null && --m_scheduler.m_conUsers <= 0 ) {
						Centera.Close();
						System.out.println("Connection close OK to Centera.");
						m_scheduler.m_conMngr=null;
					}
				}
			}
			Centera = null;
		} catch (Exception e) {
		}
	}
	
}
