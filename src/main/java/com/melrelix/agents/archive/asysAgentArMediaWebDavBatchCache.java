/*
 * Archives files on a WebDAV server, staging them in local GET and PUT directories under a
 * configured base directory. Before START, initialize gathers settings and registers connection
 * pools; the START call builds the collection handler that every later WebDAV call goes through. A
 * single put uploads one file into a volume/hash collection, while a multiple put joins all files
 * into one bundle and gives each item a key of the form "collection/bundle,offset". Gets download
 * a bundle once, tracking finished and in-progress downloads in the inherited m_tempGetFilePool
 * and m_tempGetFilePoolOngoing maps, then copy each item's byte range into its own file and hand
 * back a stream. Each handler brackets its WebDAV work with openCon and closeCon.
 */
package com.melrelix.agents.archive;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class asysAgentArMediaWebDavBatchCache extends asysAgentArMedia {
	/**
	 * Local staging root, taken once from BASEDIR with any trailing '/' removed; GET and PUT
	 * subdirectories are created under it.
	 */
	private String m_baseDir = "";

	/**
	 * Passed to openCon by every handler; stays 60 when TIMEOUT is absent and goes back to 60 when
	 * it does not parse.
	 */
	private int m_timeOut = 60;

	/**
	 * Number of hash buckets handed to getCurrentHash when choosing the upload collection; only
	 * the first positive HASHDIRS value is kept, and START sets 10 if it is still not positive.
	 */
	private int m_hashDirs = 0;

	/**
	 * Cleared by TEMPDEL=FALSE; the four delete*TempFile helpers then leave staging files in
	 * place.
	 */
	private boolean m_tempDel = true;

	private SimpleDateFormat m_idFormatter;

	/**
	 * Counts ids issued under the current thread-number-plus-second prefix held in m_lastId.
	 */
	private int m_ticker = 0;

	private String m_lastId = "";

	private boolean m_perFile = false;

	/**
	 * Milliseconds; NODECHECK is given in seconds, so "30" becomes 30000, and values of zero or
	 * less are ignored.
	 */
	private long m_nodecheck = 60000;

	/**
	 * Collects pools during the pre-START initialize calls; at START it is handed to the scheduler
	 * if the scheduler has none yet, and is then set to null here.
	 */
	private asysAgentArMediaWebDavConMngr m_conMngr = null;

	/**
	 * Created by the START call to initialize, which must come before terminate or any handler,
	 * since all of them call into it.
	 */
	private asysAgentArMediaWebDavColl m_webdavColl = null;

	/**
	 * Parameter tables already registered; Vector.contains uses equals, so calling initialize
	 * again with an equal table adds no second pool.
	 */
	private Vector m_mediaPools = new Vector();

	/**
	 * Static, so every instance shares one cache of collection paths already known to exist. It is
	 * created empty at load and replaced, sized by HASHDIRS, when that setting is parsed in
	 * initialize.
	 */
	private static Hashtable m_collExist = new Hashtable();

	private String m_rootURI = "";

	public asysAgentArMediaWebDavBatchCache() {
		m_conMngr = new asysAgentArMediaWebDavConMngr();
		m_idFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
		m_ticker = 0;
	}

	/**
	 * Ignores the key, so all read, write, delete and error statistics are kept under the one
	 * volume name.
	 */
	private String getVolume(String key) {
		return "WebDav";
	}

	/**
	 * Compares canonical paths, which resolves ".." and links, and appends a separator to the base
	 * so that "/b/GET2/x" does not count as inside "/b/GET". The directory itself, or any path
	 * that throws while resolving, counts as outside, and callers treat that as an invalid file
	 * name.
	 */
	private boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base
					: base + File.separator);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Builds a bundle name from the media thread's number (the last '_'-separated part of its
	 * name), a yyyyMMddHHmmss stamp and a base-36 ticker. Example: thread
	 * "ArMedia_asysAgentArMediaWebDavBatchCache_7" with ticker 37 gives "7<stamp>11".
	 */
	private String makeId(Date use) {
		String ret = "";
		// The prefix starts with whatever follows the last '_' in the current thread's name.
		String[] tmp = Thread.currentThread().getName().split("_");
		ret = tmp[tmp.length - 1];
		if (use == null) {
			ret += m_idFormatter.format(new Date(asysAgent
					.getCurrentTimeMillis()));
		} else {
			ret += m_idFormatter.format(use);
		}
		// A new prefix (another second or another thread number) restarts the ticker at 0.
		if (!m_lastId.equals(ret)) {
			m_ticker = 0;
			m_lastId = ret;
		}
		ret += Integer.toString(m_ticker, 36);
		m_ticker++;
		// Only tickers 0 to 1295 are returned, "0" to "zz" in base 36. When 1296 ("100") has just
		// been used the id is discarded; the method sleeps 500 ms and retries with the current
		// time, repeating until the second changes and the ticker resets.
		if (m_ticker > 1296) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
			ret = makeId(null);
		}
		return ret;
	}

	protected void initialize(Hashtable parms) throws Exception {
		// Without START the call only configures settings and, when NAME, ADDR, COUNT and
		// PRECONNECT are all present, registers a pool; with START it activates the agent.
		String arcName = (String) parms.get("START");
		if (arcName == null || arcName.length() <= 0) {
			// BASEDIR is read only while no base directory is set, so the first non-empty value
			// wins.
			if (m_baseDir == null || m_baseDir.length() < 1) {
				m_baseDir = (String) parms.get("BASEDIR");
			}
			if (m_baseDir != null && m_baseDir.trim().length() > 0) {
				try {
					if (m_baseDir.charAt(m_baseDir.length() - 1) == '/') {
						m_baseDir = m_baseDir.substring(0,
								m_baseDir.length() - 1);
					}

					String szFile = m_baseDir + "/GET";
					File dirFile = new File(szFile);
					// mkdirs failures are ignored; a missing directory only shows up later, when
					// files are written there.
					dirFile.mkdirs();

					szFile = m_baseDir + "/PUT";
					dirFile = new File(szFile);
					dirFile.mkdirs();
				} catch (Exception e) {
				}
			}

			String hashDirs = (String) parms.get("HASHDIRS");
			if (m_hashDirs <= 0 && hashDirs != null) {
				try {
					m_hashDirs = Integer.parseInt(hashDirs);
					// Replacing the static map clears the collection cache for every instance, and
					// HASHDIRS serves only as its initial capacity.
					m_collExist = new Hashtable(m_hashDirs);
				} catch (Exception e) {
				}
			}

			String tDel = (String) parms.get("TEMPDEL");
			if (tDel != null && tDel.equalsIgnoreCase("FALSE")) {
				m_tempDel = false;
			}

			String szTmp = (String) parms.get("TIMEOUT");
			if (szTmp != null && szTmp.trim().length() > 0) {
				try {
					m_timeOut = Integer.parseInt(szTmp);
				} catch (Exception e) {
					m_timeOut = 60;
				}
			}

			szTmp = (String) parms.get("RETENTION");
			if (szTmp != null && szTmp.trim().length() > 0) {
				// Unlike TIMEOUT, a RETENTION or NODECHECK value that does not parse throws out of
				// initialize.
				m_retentionPeriod = Integer.parseInt(szTmp.trim());
			}
			szTmp = (String) parms.get("PERFILE");
			if (szTmp != null && szTmp.trim().length() > 0
					&& szTmp.trim().equalsIgnoreCase("TRUE")) {
				m_perFile = true;
			}
			szTmp = (String) parms.get("NODECHECK");
			if (szTmp != null && szTmp.trim().length() > 0) {
				int tmp = Integer.parseInt(szTmp);
				if (tmp > 0) {
					m_nodecheck = tmp * 1000L;
				}
			}

			// Settings above are still applied when these keys are missing; only pool registration
			// and the root URI are skipped.
			if (!parms.containsKey("NAME") || !parms.containsKey("ADDR")
					|| !parms.containsKey("COUNT")
					|| !parms.containsKey("PRECONNECT")) {
				return;
			}

			// set rootURI from the path part of the address
			String tmp = (String) parms.get("ADDR");
			if (m_rootURI.equals("") && tmp != null && tmp.length() > 0) {
				int pos = tmp.indexOf('/');
				// Moves to the third '/', the one after host and port, so the substring below
				// starts at the path.
				pos = tmp.indexOf('/', pos + 1);
				pos = tmp.indexOf('/', pos + 1);
				m_rootURI = tmp.substring(pos);
				if (m_rootURI.endsWith("/")) {
					m_rootURI = m_rootURI.substring(0, m_rootURI.length() - 1);
				}
			}

			// register each pool only once
			if (!m_mediaPools.contains(parms)) {
				m_mediaPools.addElement(parms);
				m_conMngr.addPool((String) parms.get("NAME"),
						(String) parms.get("ADDR"),
						(String) parms.get("USER"), (String) parms.get("PSWD"),
						(String) parms.get("COUNT"),
						(String) parms.get("PRECONNECT"));
			}
		} else {
			// Only the first instance to start with a given scheduler hands over its manager; the
			// collection handler always uses the scheduler's manager.
			if (m_scheduler.m_conMngr == null) {
				m_scheduler.m_conMngr = m_conMngr;
				m_conMngr = null;
			}
			m_webdavColl = new asysAgentArMediaWebDavColl();
			m_webdavColl.m_retentionPeriod = m_retentionPeriod;
			m_webdavColl.m_perFile = m_perFile;
			m_webdavColl.m_nodecheck = m_nodecheck;
			m_webdavColl.setCon(m_scheduler.m_conMngr);
			if (m_hashDirs <= 0) {
				m_hashDirs = 10;
			}
		}
	}

	protected void terminate() {
		// stop the WebDav collection handler
		m_webdavColl.stop();
		m_tempGetFilePool.clear();
		m_tempGetFilePoolOngoing.clear();

		String szFile = m_baseDir + "/GET";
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

		szFile = m_baseDir + "/PUT";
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
	}

	private void setError(asysTransact t, int rCode) {
		// The return code is always 3; rCode only selects the message text and the two inserts.
		t.m_rCode = 3;
		String szMsg = "", szIns1 = "", szIns2 = "", szKey = "";
		asysParmFile pf = null;
		// Matched by exact class name, so subclasses of these parameter types fall through with an
		// empty key.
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
			// the message has the form "<error>#<key>"
			szKey = t.m_errMsg;
			// Splits at the last '#', so "timeout#vol1/3/7abc0,100" leaves m_errMsg "timeout" and
			// key "vol1/3/7abc0,100"; with no '#' the whole message becomes the key.
			int nPos = szKey.lastIndexOf("#");
			try {
				if (nPos >= 0) {
					t.m_errMsg = szKey.substring(0, nPos);
					szKey = szKey.substring(nPos + 1);
				}
			} catch (Exception e) {
			}
		}

		// An unknown code leaves the message and both inserts empty.
		switch (rCode) {
		case 505:
			szMsg = "An error occurred accessing a file for a GET operation"
					+ " (Error=%1) (File=%2).";
			szIns1 = szKey;
			szIns2 = t.m_errMsg;
			break;

		case 506:
			szMsg = "An error occurred creating or writing a new "
					+ "file for a PUT operation (%1).";
			szIns1 = t.m_errMsg;
			break;

		case 508:
			szMsg = "An error occurred deleting the file "
					+ "%1 from the archive (%2).";
			szIns1 = szKey;
			szIns2 = t.m_errMsg;
			break;

		case 516:
			szMsg = "An error was reported during file "
					+ "transfer for a PUT operation (%1).";
			szIns1 = t.m_errMsg;
			break;

		case 517:
			szMsg = "An error occurred accessing a file for a "
					+ "FILEEXISTS operation (Error=%1) (File=%2).";
			szIns1 = szKey;
			szIns2 = t.m_errMsg;
			break;

		case 527:
			szMsg = "An error occurred accessing a file for a "
					+ "FILESEXIST operation (Error=%1) (File=%2).";
			szIns1 = szKey;
			szIns2 = t.m_errMsg;
			break;

		case 535:
			szMsg = "Error updating retention period [%1] (%2).";
			szIns1 = szKey;
			szIns2 = t.m_errMsg;
			break;
		default:
			break;
		}

		handleTransResponse(t, 3, rCode, szMsg, szIns1,
				szIns2);
	}

	private void handleTransResponse(asysTransact t, int err, int msg,
			String smsg, String ins1, String ins2) {
		// Only when m_flags is 2 is the requester answered; otherwise a success is silent and an
		// error is only written to the component log.
		if (t.m_flags == 2) {
			if (err == 0) {
				m_parent.respond(t);
			} else {
				m_parent.respond(t, err, msg, smsg, ins1, ins2);
			}
		} else {
			if (err != 0) {
				m_parent.m_compLog.logMessage(msg, smsg, ins1, ins2);
			}
		}
	}

	/**
	 * Walks the path one segment at a time. With base "/dav/arc" and path "vol1/3", it tests
	 * "/dav/arc/vol1" (rc 0 exists, -1 missing and created with MKCOL, above 0 a file is in the
	 * way, -2 failure) and then recurses with base "/dav/arc/vol1" and path "3". Any other rc
	 * value returns false. The cache is consulted only for the path passed in, and callers store
	 * only the full path after success. Both locks are reentrant, so the recursion does not block
	 * itself.
	 */
	private synchronized boolean checkColl(String baseURI, String path,
			StringBuffer err) {
		String toDo;
		int rc = 0;
		boolean res = false;
		if (path == null) {
			err.append("Invalid path. null");
			return false;
		}
		synchronized (m_collExist) {
			if (m_collExist.containsKey(path)) {
				return true;
			} else {
				toDo = "";
				// A path with a leading '/' (index 0) is handled as a single segment.
				if (path.indexOf('/') > 0) {
					String[] temp = path.split("/");
					toDo = baseURI + "/" + temp[0];
					int pos = path.indexOf("/");
					path = path.substring(pos + 1);
					rc = (int) m_webdavColl.exist(toDo, err);
					if (rc == 0) {
						res = checkColl(toDo, path, err);
						return res;
					} else if (rc == -1) {
						res = createColl(toDo, err);
						if (res) {
							res = checkColl(toDo, path, err);
						}
						return res;
					} else if (rc == -2 || rc > 0) {
						if (rc > 0)
							err
									.append("It can't make collection. There is a File with the same name already.");
						return false;
					}
				} else {
					toDo = baseURI + "/" + path;
					rc = (int) m_webdavColl.exist(toDo, err);
					if (rc == 0) {
						return true;
					} else if (rc == -1) {
						return createColl(toDo, err);
					} else if (rc == -2 || rc > 0) {
						if (rc > 0)
							err
									.append("It can't make collection. There is a File with the same name already.");
						return false;
					}
				}
			}
		}

		return false;
	}

	private synchronized boolean createColl(String path, StringBuffer err) {
		boolean res = false;
		res = m_webdavColl.mkcol(path, err);
		return res;
	}

	private void deleteGetTempFile(asysParmList l) {
		if (!m_tempDel) {
			return;
		}
		// Each item is handled on its own with its exceptions swallowed, so one failure does not
		// stop the rest.
		for (int i = 0; i < l.count(); i++) {
			asysParmFile pf = (asysParmFile) l.get(i);
			try {
				File f = new File(pf.m_srcFile);
				if (f.exists()) {
					// The stream handed to the caller is closed before deletion so that the open
					// handle is released.
					if (pf.m_stream != null) {
						pf.m_stream.close();
					}
					boolean resDel = f.delete();
					// The pool entry is removed only if deletion succeeded, so an undeleted file
					// stays reusable as a cached download.
					if (resDel) {
						synchronized (m_tempGetFilePool) {
							m_tempGetFilePool.remove(pf.m_srcFile);
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	private void deleteGetTempFile(asysParmFile pf) {
		if (!m_tempDel) {
			return;
		}
		try {
			File f = new File(pf.m_srcFile);
			if (f.exists()) {
				if (pf.m_stream != null) {
					pf.m_stream.close();
				}
				boolean resDel = f.delete();
				if (resDel) {
					synchronized (m_tempGetFilePool) {
						m_tempGetFilePool.remove(pf.m_srcFile);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	private void deletePutTempFile(asysParmList l) {
		if (!m_tempDel) {
			return;
		}
		for (int i = 0; i < l.count(); i++) {
			asysParmFile pf = (asysParmFile) l.get(i);
			try {
				File f = new File(pf.m_localFile);
				int cntLoop = 0;
				if (f.exists()) {
					boolean resDel = f.delete();
					// Retries up to 100 times at 100 ms, about ten seconds, and then leaves the
					// file in place without reporting anything.
					while (!resDel && cntLoop < 100) {
						try {
							Thread.sleep(100);
						} catch (Exception e) {
						}

						resDel = f.delete();
						cntLoop++;
					}
				}
			} catch (Exception e) {
			}
		}
	}

	private void deletePutTempFile(asysParmFile pf) {
		if (!m_tempDel) {
			return;
		}
		try {
			File f = new File(pf.m_localFile);
			int cntLoop = 0;
			if (f.exists()) {
				boolean resDel = f.delete();
				while (!resDel && cntLoop < 100) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}

					resDel = f.delete();
					cntLoop++;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Fetches a bundle into sFile at most once across threads and returns 0 on success or -1 (or
	 * the download's non-zero code) on failure, with the reason in err. A file counts as cached
	 * only if it is in the pool and still on disk. The first thread to claim sFile in the
	 * in-progress map downloads it, while later threads poll once a second for up to 600 tries,
	 * giving up with an error if the download neither appears nor finishes.
	 */
	private int getBundleContent(String wdFileLoc, String sFile,
			StringBuffer err) {
		boolean isExist = false;
		boolean isExistOngoing = false;
		int rc = 0;
		if (!isInsideDir(m_baseDir + "/GET", sFile)) {
			err.append("Invalid file name: " + sFile);
			return (-1);
		}
		try {
			synchronized (m_tempGetFilePool) {
				isExist = m_tempGetFilePool.containsKey(sFile);
				if (isExist) {
					File temp = new File(sFile);
					isExist = temp.exists();
				}
			}
			synchronized (m_tempGetFilePoolOngoing) { // check if some other
														// thread is trying to
														// get the same file
														// from Webdav
				isExistOngoing = m_tempGetFilePoolOngoing.containsKey(sFile);
				if (!isExistOngoing) {
					m_tempGetFilePoolOngoing.put(sFile, new Long(asysAgent
							.getCurrentTimeMillis()));
				}
			}
			if (!isExist && isExistOngoing) {
				boolean isDone = false;
				int cnt = 0;
				while (!isDone && cnt < 600) { // give up waiting after 10 min
					Thread.sleep(1000);
					// These polls read the maps without their locks; a finished download with no
					// pool entry means the other thread failed.
					if (m_tempGetFilePool.containsKey(sFile)) {
						isDone = true;
					} else if (!m_tempGetFilePoolOngoing.containsKey(sFile)) {
						// the other thread has finished; the pool shows its result
						isDone = m_tempGetFilePool.containsKey(sFile);
						break;
					}
					cnt++;
				}
				if (!isDone) {
					err
							.append("Other thread is trying to get the same file from Webdav. Please,try again.");
					return (-1);
				}
			}
			if (!isExist && !isExistOngoing) {

				rc = m_webdavColl.get(m_rootURI + "/" + wdFileLoc, sFile, err);
			}

			// rc stays 0 for a cached, waited-for or downloaded file, and each such case refreshes
			// the pool timestamp.
			if (rc == 0) {
				synchronized (m_tempGetFilePool) {
					m_tempGetFilePool.put(sFile, new Long(asysAgent
							.getCurrentTimeMillis()));
				}
			}
			// The claim is dropped whether this thread downloaded or only waited, so a failed
			// download can be retried later.
			synchronized (m_tempGetFilePoolOngoing) {
				m_tempGetFilePoolOngoing.remove(sFile);
			}
		} catch (Exception e) {
			synchronized (m_tempGetFilePoolOngoing) {
				m_tempGetFilePoolOngoing.remove(sFile);
			}
			rc = -1;
			err
					.append("asysAgentArMediaWebDavBatchCache.getBundleContent(), "
							+ e.getClass() + ", " + e.getMessage());
		}
		return rc;
	}

	/**
	 * Copies one item out of a downloaded bundle into GET/<m_uniqueId> and repoints pf.m_srcFile
	 * at the copy. A negative offset means the key had no ",offset" part, so the download itself
	 * is the item and 0 is returned unchanged. Example: with items of 100 and 250 bytes, the
	 * second has offset 100, so 250 bytes are read from byte 100.
	 */
	private int doShredding(String sFile, asysParmFile pf, long offSet,
			StringBuffer err) {
		int res = 0;
		boolean isExist = false;
		if (offSet < 0) {
			return res;
		}
		String eaFile = m_baseDir + "/GET/" + pf.m_uniqueId;
		if (!isInsideDir(m_baseDir + "/GET", eaFile)) {
			err.append("Invalid file name: " + pf.m_uniqueId);
			return -1;
		}
		long size = pf.m_size;
		pf.m_srcFile = eaFile;
		// The whole copy runs under the pool lock, so copies are serialized across threads, and an
		// item already in the pool and on disk is reused without reading the bundle.
		synchronized (m_tempGetFilePool) {
			isExist = m_tempGetFilePool.containsKey(eaFile);
			if (isExist) {
				File temp = new File(eaFile);
				isExist = temp.exists();
			}
			if (!isExist) {
				File bundledFile = new File(sFile);
				// The item is held in memory in full, with its size cast to int.
				byte[] bData = new byte[(int) size];
				RandomAccessFile fi = null;
				FileOutputStream fileOut = null;
				try {
					fi = new RandomAccessFile(bundledFile, "rw");
					fileOut = new FileOutputStream(eaFile);
					fi.seek(offSet);
					int nOffset = 0;
					long nLength = size;
					long nRead = 0;
					nRead = fi.read(bData, nOffset, (int) nLength);
					long nTotalRead = nRead;
					while (nTotalRead < size) {
						nOffset += nRead;
						nRead = fi
								.read(bData, nOffset, (int) (size - nTotalRead));
						nTotalRead += nRead;
					}
					fi.close();
					fi = null;
					fileOut.write(bData);
					fileOut.close();
					fileOut = null;
				} catch (Exception ex) {
					res = -1;
					err
							.append("asysAgentArMediaWebDavBatch.getBundleContent(), "
									+ ex.getClass() + ", " + ex.getMessage());
					try {
						if (fi != null) {
							fi.close();
						}
						if (fileOut != null) {
							fileOut.close();
						}
					} catch (Exception e) {
					}
					return res;
				}
			}
			m_tempGetFilePool.put(eaFile, new Long(asysAgent
					.getCurrentTimeMillis()));
			return res;
		}
	}

	protected void handleGet(asysTransact t, boolean multiple) {
		String sFile = "";
		StringBuffer err = new StringBuffer();
		m_webdavColl.openCon(m_timeOut, err);
		// openCon reports failure only through err, so any text longer than one character is
		// treated as a failed connection.
		if (err.length() > 1) {
			asysParmFile pf = null;
			if (!multiple) {
				pf = (asysParmFile) t.m_data;
			} else {
				asysParmList l = (asysParmList) t.m_data;
				if (l.count() > 0) {
					pf = (asysParmFile) l.get(0);
				} else {
					pf = new asysParmFile();
				}
			}
			t.m_errMsg = "Webdav connection fail. " + err.toString();
			setError(t, 505);
			m_volStatus.updateError(getVolume(pf.m_targetVol), "Get error :: "
					+ t.m_errMsg);
			return;
		}
		if (multiple) {
			asysParmList l = (asysParmList) t.m_data;
			boolean hadProblem = false;
			int errLevel = 0;
			boolean isResponded = false;
			int i = 0;
			while (i < l.count()) {
				String wdFileLoc = "";
				long offSet = -1;
				asysParmFile pf = (asysParmFile) l.get(i);
				// A key such as "vol1/3/7abc0,100" yields location "vol1/3/7abc0" and offset 100,
				// and the bundle is staged as GET/7abc0; without a comma the offset stays -1 and
				// nothing is copied out.
				if (pf.m_key.indexOf(',') > -1) {
					String[] parms = pf.m_key.split(",");
					wdFileLoc = parms[0].trim();
					offSet = Long.parseLong(parms[1]);
				} else {
					wdFileLoc = pf.m_key;
				}
				String[] temp = wdFileLoc.split("/"); // There is a bundled file
														// name in last portion
														// in this item
				String elementId = temp[temp.length - 1];
				sFile = m_baseDir + "/GET/" + elementId;
				int rc = 0;
				pf.m_srcFile = sFile;
				rc = getBundleContent(wdFileLoc, sFile, err);
				if (rc != 0) {
					m_volStatus.updateError(getVolume(pf.m_targetVol),
							"Get error :: " + err.toString());
					// Only a download failure closes the connection with -1; every other outcome
					// closes with 0.
					errLevel = -1;
					hadProblem = true;
					break;
				}
				rc = doShredding(sFile, pf, offSet, err);
				if (rc != 0) {
					m_volStatus.updateError(getVolume(pf.m_targetVol),
							"Get error :: " + err.toString());
					hadProblem = true;
					break;
				}
				sFile = pf.m_srcFile; // target file name was updated when
										// shredding done.
				if (pf.m_filters.length() > 0) {
					sFile = handleGetFilter(t, pf.m_srcFile, pf.m_filters,
							pf.m_filterParms);
					if (sFile.length() == 0) {
						err
								.append("Error : Unexpected result from get filter, "
										+ pf.m_filters + ", " + pf.m_filterParms);
						m_volStatus.updateError(getVolume(pf.m_targetVol),
								"Get error :: " + err.toString());
						hadProblem = true;
						// A filter that returns an empty name gets no 505 reply here; only its
						// temporary files are deleted.
						isResponded = true;
						break;
					}
				}
				try {
					File f = new File(sFile);
					FileInputStream fs = new FileInputStream(f);
					pf.setStream(fs);
					pf.m_size = f.length();
					m_volStatus.updateReads(getVolume(pf.m_key), 1);
					// The index advances only after a stream is attached, so any break leaves i at
					// the failed item.
					i++;
				} catch (Exception e) {
					err.append("Exception : " + String.valueOf(e.getCause()) + ", "
							+ e.getMessage());
					m_volStatus.updateError(getVolume(pf.m_targetVol),
							"Get error :: " + err.toString());
					hadProblem = true;
					break;
				}
			}

			if (hadProblem) {
				// The temporary files of every item are removed, including those already given
				// streams.
				deleteGetTempFile(l);
				m_webdavColl.closeCon(errLevel);
				if (!isResponded) {
					t.m_errMsg = err.toString();
					setError(t, 505);
				}
				return;
			}
			m_webdavColl.closeCon(0);
			// Type 4 marks a multiple-item reply; the single branch below uses type 3.
			t.m_type = 4;
			m_parent.respond(t);
		} // single
		else {
			String wdFileLoc = "";
			long offSet = -1;
			asysParmFile pf = (asysParmFile) t.m_data;
			if (pf.m_key.indexOf(',') > -1) {
				String[] parms = pf.m_key.split(",");
				wdFileLoc = parms[0].trim();
				offSet = Long.parseLong(parms[1]);
			} else {
				wdFileLoc = pf.m_key;
			}

			String[] temp = wdFileLoc.split("/"); // There is a bundled file
													// name in last portion in
													// this item
			String elementId = temp[temp.length - 1];
			sFile = m_baseDir + "/GET/" + elementId;
			int rc = 0;
			pf.m_srcFile = sFile; // in case it needs to be deleted later on
			rc = getBundleContent(wdFileLoc, sFile, err);
			if (rc != 0) {
				m_webdavColl.closeCon(-1);
				t.m_errMsg = err.toString();
				setError(t, 505);
				m_volStatus.updateError(getVolume(pf.m_targetVol),
						"Get error :: " + t.m_errMsg);
				return;
			}
			// The connection is closed right after the download because copying out the item and
			// filtering work only on local files.
			m_webdavColl.closeCon(0);
			rc = doShredding(sFile, pf, offSet, err);
			if (rc != 0) {
				t.m_errMsg = err.toString();
				setError(t, 505);
				m_volStatus.updateError(getVolume(pf.m_key), "Get error :: "
						+ t.m_errMsg);
				return;
			}
			sFile = pf.m_srcFile; // target file name was updated when done
									// shredding.

			// Apply filters, if any, and provide the data to the client
			if (pf.m_filters.length() > 0) {
				sFile = handleGetFilter(t, pf.m_srcFile, pf.m_filters,
						pf.m_filterParms);
				// No reply is sent on this path; the GET temp file is removed before returning.
				if (sFile.length() == 0) {
					// Filter terminated the transaction. Delete the get temp
					// file
					deleteGetTempFile(pf);
					return;
				}
			}
			try {
				File f = new File(sFile);
				FileInputStream fs = new FileInputStream(f);
				pf.setStream(fs);
				pf.m_size = f.length();
				t.m_type = 3;
				m_parent.respond(t);
				m_volStatus.updateReads(getVolume(pf.m_key), 1);
			} catch (Exception e) {
				t.m_errMsg = err.toString();
				setError(t, 505);
				m_volStatus.updateError(getVolume(pf.m_key), "Get error :: "
						+ t.m_errMsg);
			}
		}
	}

	/**
	 * Check for existence of an item
	 */
	protected void handleFileExists(asysTransact t) {
		asysParmNameValue v = (asysParmNameValue) t.m_parm;
		StringBuffer err = new StringBuffer();
		m_webdavColl.openCon(m_timeOut, err);
		// The value gets a "#" prefix so that setError splits it back out as the file insert.
		if (err.length() > 1) {
			err.append("#" + v.m_value);
			t.m_errMsg = "Webdav connection fail." + err.toString();
			setError(t, 517);
			return;
		}
		try {
			asysParmVector res = new asysParmVector();
			String wdFileLoc = "";
			// Only the location part before any ',' is checked, so a bundled item counts as
			// present when its whole bundle does.
			if (v.m_value.indexOf(',') > -1) {
				String[] parms = v.m_value.split(",");
				wdFileLoc = parms[0].trim();
			} else {
				wdFileLoc = v.m_value;
			}

			long rc = m_webdavColl.exist(m_rootURI + "/" + wdFileLoc, err);
			// A result above 0 counts as present; zero or a negative result produces a 517 error.
			if (rc > 0) {
				res.setValues("valid", Long.toString(rc), v.m_value);
				m_parent.respond(t);
			} else {
				res.setValues("invalid", Long.toString(rc), v.m_value);
				err.append("#" + v.m_value);
				t.m_errMsg = err.toString();
				setError(t, 517);
			}

		} catch (Exception e) {
			m_parent.respond(t, 3, 517,
					"An error occurred accessing a file "
							+ "for a FILEEXISTS operation (Error=%1) (File=%2)"
							+ ".", e.getMessage(), v.m_value);
		}
		// Reached after a reply or an error on every path past a successful connect.
		m_webdavColl.closeCon(0);
	}

	/**
	 * Check a list of files to see which ones exist
	 */
	protected void handleFilesExist(asysTransact t) {
		asysParmList ret = new asysParmList();
		asysParmList list = (asysParmList) t.m_parm;
		StringBuffer err = new StringBuffer();
		m_webdavColl.openCon(m_timeOut, err);
		if (err.length() > 1) {
			m_parent.respond(t, 3, 527,
					"An error occurred accessing a file "
							+ "for a FILESEXIST operation (Error=%1) (File=%2)"
							+ ".", "Webdav connection fail." + err.toString(),
					"batch");
			return;
		}
		// The result list is attached before the loop, so the final reply carries every item
		// found.
		t.m_data = ret;

		for (int i = 0; i < list.count(); i++) {
			asysParmNameValue v = (asysParmNameValue) list.get(i);
			try {
				asysParmVector res = new asysParmVector();
				String wdFileLoc = "";
				if (v.m_value.indexOf(',') > -1) {
					String[] parms = v.m_value.split(",");
					wdFileLoc = parms[0].trim();
				} else {
					wdFileLoc = v.m_value;
				}

				long rc = m_webdavColl.exist(m_rootURI + "/" + wdFileLoc, err);

				// The first missing item ends the loop with a 527 error, and the items already
				// found are not reported as a success.
				if (rc > 0) {
					res.setValues("valid", Long.toString(rc), v.m_value);
					ret.add(res);
				} else {
					res.setValues("invalid", Long.toString(rc), v.m_value);
					err.append("#" + v.m_value);
					t.m_errMsg = err.toString();
					setError(t, 527);
					m_webdavColl.closeCon(0);
					return;
				}
			} catch (Exception e) {
				m_parent.respond(t, 3, 527,
						"An error occurred accessing a file "
								+ "for a FILESEXIST operation (Error=%1) (File=%2)"
								+ ".", e.getMessage(), v.m_value);
				m_webdavColl.closeCon(0);
				return;
			}
		}
		m_parent.respond(t);
		m_webdavColl.closeCon(0);
	}

	/**
	 * Return file inventory
	 */
	protected void handleGetInventory(asysTransact t) {
		// The three inventory handlers always answer with error 533 and make no WebDAV call.
		m_parent
				.respond(t, 3, 533,
						"This transaction is not implemented for Webdav storage.",
						"", "");
		return;
	}

	/**
	 * Return list of file inventory
	 */
	protected void handleGetInventoryList(asysTransact t) {
		m_parent
				.respond(t, 3, 533,
						"This transaction is not implemented for Webdav storage.",
						"", "");
		return;

	}

	/**
	 * Close the inventory context
	 */
	protected void handleGetInventoryClose(asysTransact t) {
		m_parent
				.respond(t, 3, 533,
						"This transaction is not implemented for Webdav storage.",
						"", "");
		return;
	}

	/**
	 * Get a list of files directly
	 */
	protected int handleDirectGet(asysParmList src, asysParmList dst,
			StringBuffer err) {
		int res = -1;
		m_webdavColl.openCon(m_timeOut, err);
		if (err.length() > 1) {
			asysParmFile pf = null;
			if (src.count() > 0) {
				pf = (asysParmFile) src.get(0);
			} else {
				pf = new asysParmFile();
			}
			err.append("Error=Webdav connection fail." + err.toString());
			m_volStatus.updateError(getVolume(pf.m_targetVol), "Get error :: "
					+ err.toString());
			return 4;
		}
		boolean hadProblem = false;
		int errLevel = 0;
		String sFile = "";
		int i = 0;
		while (i < src.count()) {
			String wdFileLoc = "";
			long offSet = -1;
			asysParmFile pf = (asysParmFile) src.get(i);
			if (pf.m_key.indexOf(',') > -1) {
				String[] parms = pf.m_key.split(",");
				wdFileLoc = parms[0].trim();
				offSet = Long.parseLong(parms[1]);
			} else {
				wdFileLoc = pf.m_key;
			}
			String[] temp = wdFileLoc.split("/"); // There is a bundled file name
													// in last portion in this
													// item
			String elementId = temp[temp.length - 1];
			sFile = m_baseDir + "/GET/" + elementId;
			int rc = 0;
			pf.m_srcFile = sFile;
			rc = getBundleContent(wdFileLoc, sFile, err);
			if (rc != 0) {
				m_volStatus.updateError(getVolume(pf.m_targetVol),
						"Get error :: " + err.toString());
				errLevel = -1;
				hadProblem = true;
				res = i;
				break;
			}
			rc = doShredding(sFile, pf, offSet, err);
			if (rc != 0) {
				m_volStatus.updateError(getVolume(pf.m_targetVol),
						"Get error :: " + err.toString());
				hadProblem = true;
				res = i;
				break;
			}
			sFile = pf.m_srcFile; // target file name was updated when done
									// shredding.
			try {
				asysParmFile pfOut = (asysParmFile) dst.get(i); // Get parm
																// from our
																// output
																// list
				File f = new File(sFile);
				FileInputStream fs = new FileInputStream(f);
				pfOut.setStream(fs);
				pfOut.m_size = f.length();
				m_volStatus.updateReads(getVolume(pf.m_key), 1);
				i++;
			} catch (Exception e) {
				err.append("Error=" + e.getMessage() + ", File=" + sFile);
				m_volStatus.updateError(getVolume(pf.m_targetVol),
						"Get error :: " + e.getMessage());
				hadProblem = true;
				res = i;
				break;
			}
		}

		m_webdavColl.closeCon(errLevel);
		if (hadProblem) {
			// Staging files are deleted only after a failure; on success they back the streams
			// placed in dst.
			deleteGetTempFile(src);
		}
		return res;
	}

	/**
	 * Prepare to put files
	 */
	protected synchronized void handlePreparePut(asysTransact t,
			boolean multiple) {
		if (!multiple) {
			asysParmFile f = (asysParmFile) t.m_data;
			String localFile = m_baseDir + "/PUT/" + f.m_uniqueId;
			if (!isInsideDir(m_baseDir + "/PUT", localFile)) {
				t.m_errMsg = "Invalid file name: " + f.m_uniqueId;
				setError(t, 506);
				return;
			}
			f.m_localFile = localFile;
		} else {
			asysParmList l = (asysParmList) t.m_data;
			// Every name is validated before any path is assigned, so a bad name anywhere leaves
			// the whole list unassigned.
			for (int i = 0; i < l.count(); i++) {
				asysParmFile f = (asysParmFile) l.get(i);
				if (!isInsideDir(m_baseDir + "/PUT", m_baseDir + "/PUT/"
						+ f.m_uniqueId)) {
					t.m_errMsg = "Invalid file name: " + f.m_uniqueId;
					setError(t, 506);
					return;
				}
			}
			for (int i = 0; i < l.count(); i++) {
				asysParmFile f = (asysParmFile) l.get(i);
				f.m_localFile = m_baseDir + "/PUT/" + f.m_uniqueId;
			}
		}
		m_parent.respond(t);
	}

	/**
	 * Put a list of files directly
	 */
	protected void handlePut(asysTransact t, boolean multiple) {
		StringBuffer err = new StringBuffer();
		t.m_type = 0;
		// A non-zero return code means the transfer into the staging file already failed; it is
		// logged and the transaction is answered as it stands, with nothing uploaded.
		if (t.m_rCode != 0) {
			m_parent.m_compLog.logMessage(516,
					"An error was reported during file"
							+ " transfer for a PUT operation (%1).", t.m_errMsg,
					"");
			m_parent.respond(t);
			return;
		}
		m_webdavColl.openCon(m_timeOut, err);
		if (err.length() > 1) {
			t.m_errMsg = "Webdav connection fail. " + err.toString();
			setError(t, 516);
			asysParmFile pf = null;
			if (!multiple) {
				pf = (asysParmFile) t.m_data;
			} else {
				asysParmList l = (asysParmList) t.m_data;
				if (l.count() > 0) {
					pf = (asysParmFile) l.get(0);
				} else {
					pf = new asysParmFile();
				}
			}
			m_volStatus.updateError(getVolume(pf.m_targetVol), "Put error :: "
					+ t.m_errMsg);
			return;
		}

		// Put the provided retention period into the descr field of the
		// transaction
		if (m_retentionPeriod > -2) {
			// The descr field then reads, for example, "90::".
			t.m_descr = Integer.toString(m_retentionPeriod) + "::";
		}
		String sFile = "";
		if (multiple) {
			asysParmList l = (asysParmList) t.m_data;
			boolean hadProblem = false;
			for (int i = 0; i < l.count(); i++) {
				asysParmFile pf = (asysParmFile) l.get(i);

				// Finalize the local file
				if (!pf.finalizeFile(err)) {
					m_volStatus.updateError(getVolume(pf.m_targetVol),
							"Put error :: " + err.toString());
					hadProblem = true;
					break;
				}

				if (pf.m_filters.length() > 0) {
					if (!handlePutFilter(t, pf.m_localFile, pf.m_filters,
							pf.m_filterParms, null, i)) {
						m_volStatus.updateError(getVolume(pf.m_targetVol),
								"Put error :: Filter");
						hadProblem = true;
						break;
					}

					// Append the transformed size to the target volume
					File changed = new File(pf.m_localFile);
					if (changed.exists()) {
						// The target volume becomes, for example, "vol1::AFTER::4096" when the
						// filtered file is 4096 bytes.
						pf.m_targetVol = pf.m_targetVol + "::AFTER::"
								+ Integer.toString((int) changed.length());
					}
				}
			}
			// bundle all files of the transaction, in sequence, into one file
			// and store it in Webdav
			File wdfile = null;
			if (!hadProblem) {
				FileOutputStream fileOut = null;
				int nBatchOffset = 0;
				String volumeId = "";
				try {
					// Named by makeId, so bundles made by different threads or in different
					// seconds get different names.
					String uniqueId = makeId(new Date(asysAgent
							.getCurrentTimeMillis()));
					wdfile = new File(m_baseDir + "/PUT/" + uniqueId);
					fileOut = new FileOutputStream(wdfile);
					for (int i = 0; i < l.count(); i++) {
						asysParmFile pf = (asysParmFile) l.get(i);
						// The whole bundle goes under the first item's m_targetVol, as read after
						// the filter step.
						if (i == 0) {
							volumeId = pf.m_targetVol;
						}

						File filename = new File(pf.m_localFile);
						byte[] bData = new byte[(int) pf.m_size];
						FileInputStream fi = new FileInputStream(filename);
						int nOffset = 0;
						long nLength = pf.m_size;
						long nRead = 0;
						nRead = fi.read(bData, nOffset, (int) nLength);
						long nTotalRead = nRead;
						while (nTotalRead < pf.m_size) {
							nOffset += nRead;
							nRead = fi.read(bData, nOffset,
									(int) (pf.m_size - nTotalRead));
							nTotalRead += nRead;
						}
						fi.close();
						fileOut.write(bData);
						// Each key holds the item's offset for now: items of 100, 250 and 40 bytes
						// get "0", "100" and "350". Only after a successful upload do they become
						// "vol1/3/<bundle>,100" and so on.
						pf.m_key = Integer.toString(nBatchOffset);
						nBatchOffset += pf.m_size;
					}
					fileOut.close();

				} catch (Exception fe) {
					hadProblem = true;
					if (fileOut != null) {
						try {
							fileOut.close();
						} catch (Exception e) {
						}
						fileOut = null;
						wdfile.delete(); // Delete the incomplete bundle file
					}
					err.append(fe.getMessage());
					m_volStatus.updateError(getVolume(""), "Put error :: "
							+ err.toString());
				}

				// The collection check and upload are skipped after a bundle-writing error; the
				// final reply then reports the error.
				if (!hadProblem) {
					// The collection is volumeId/hash, and checkColl creates any missing levels
					// under the root URI before the upload.
					int curHash = m_volStatus.getCurrentHash(volumeId, m_hashDirs);
					sFile = volumeId + "/" + String.valueOf(curHash);
					boolean checked = checkColl(m_rootURI, sFile, err);
					if (checked == false) {
						m_volStatus.updateError(getVolume(""), "Put error :: "
								+ err.toString());
						t.m_errMsg = err.toString();
						hadProblem = true;
					} else {
						// The full path is cached so that later puts to the same collection skip
						// the existence checks.
						m_collExist.put(sFile, "Y");
						int rc = m_webdavColl.put(wdfile.getAbsolutePath(),
								m_rootURI + "/" + sFile, err);
						if (rc == 0) {
							m_volStatus.updateWrites(getVolume(""), l.count());
							// prefix each key with the location of the bundle file
							for (int i = 0; i < l.count(); i++) {
								asysParmFile pf = (asysParmFile) l.get(i);
								pf.m_key = sFile + "/" + wdfile.getName() + ","
										+ pf.m_key;
							}
						} else {
							m_volStatus.updateError(getVolume(""), "Put error :: "
									+ err.toString());
							t.m_errMsg = err.toString();
							hadProblem = true;
						}
					}
				}
			}
			// The connection is closed with 0 even after a failure here.
			m_webdavColl.closeCon(0);
			if (!hadProblem) {
				m_parent.respond(t);
			} else {
				m_parent.respond(t, 3, 506,
						"An error occurred creating or writing"
								+ " a new file for a PUT operation (%1).", err
								.toString());
			}
			// delete the bundle file
			if (wdfile != null && wdfile.exists()) {
				wdfile.delete();
			}

			deletePutTempFile(l);
		}
		// for a single object we put the file directly
		else {
			asysParmFile f = (asysParmFile) t.m_data;

			// Finalize the local file
			if (!f.finalizeFile(err)) {
				m_parent.respond(t, 3, 506,
						"An error occurred creating or writing"
								+ " a new file for a PUT operation (%1).", err
								.toString());
				m_volStatus.updateError(getVolume(f.m_targetVol),
						"Put error :: " + err.toString());
				m_webdavColl.closeCon(0);
				return;
			}

			// Captured before the filter adds "::AFTER::" to m_targetVol, so the collection uses
			// the plain volume.
			String volumeId = f.m_targetVol;
			if (f.m_filters.length() > 0) {
				if (!handlePutFilter(t, f.m_localFile, f.m_filters,
						f.m_filterParms, null, 0)) {
					// A filter failure sends no reply from this method; it only records the error
					// and deletes the staging file.
					m_volStatus.updateError(getVolume(f.m_targetVol),
							"Put error :: Filter");
					m_webdavColl.closeCon(0);
					deletePutTempFile(f);
					return;
				}

				// Append the transformed size to the target volume
				File changed = new File(f.m_localFile);
				if (changed.exists()) {
					f.m_targetVol = f.m_targetVol + "::AFTER::"
							+ Integer.toString((int) changed.length());
				}
			}

			int curHash = m_volStatus.getCurrentHash(volumeId, m_hashDirs);
			sFile = volumeId + "/" + String.valueOf(curHash);
			boolean checked = checkColl(m_rootURI, sFile, err);
			if (checked == false) {
				m_volStatus.updateError(getVolume(f.m_targetVol),
						"Put error :: " + err.toString());
				t.m_errMsg = err.toString();
				setError(t, 506);
				m_webdavColl.closeCon(0);
				deletePutTempFile(f);
				return;
			}
			m_collExist.put(sFile, "Y");

			// Store the file in the target media
			int rc = m_webdavColl.put(f.m_localFile, m_rootURI + "/" + sFile,
					err);
			if (rc == 0) {
				// A single file's key has no ",offset", so a later get treats the downloaded file
				// as the item.
				f.m_key = sFile + "/" + f.m_uniqueId;
				m_volStatus.updateWrites(getVolume(f.m_targetVol), 1);
				m_parent.respond(t);
			} else {
				m_volStatus.updateError(getVolume(f.m_targetVol),
						"Put error :: " + err.toString());
				t.m_errMsg = err.toString();
				setError(t, 506);
			}

			m_webdavColl.closeCon(0);
			deletePutTempFile(f);

		}
	}

	/** local agent-specific command to delete one or more archives */
	protected void handleDelete(asysTransact t, boolean multiple) {
		boolean res = false;
		// remove one or more items from the WebDav archive
		StringBuffer err = new StringBuffer();
		m_webdavColl.openCon(m_timeOut, err);
		if (err.length() > 1) {
			asysParmFile pf = null;
			if (!multiple) {
				pf = (asysParmFile) t.m_data;
			} else {
				asysParmList l = (asysParmList) t.m_data;
				if (l.count() > 0) {
					pf = (asysParmFile) l.get(0);
				} else {
					pf = new asysParmFile();
				}
			}
			t.m_errMsg = "Cannot connect to webdav server." + err.toString();
			setError(t, 508);
			m_volStatus.updateError(getVolume(pf.m_targetVol),
					"Delete error :: " + t.m_errMsg);
			return;
		}
		if (!multiple) {
			asysParmFile pf = (asysParmFile) t.m_data;
			try {
				String mKey = pf.m_key;
				// Only the part before ',' is deleted; for a bundled item that is the whole bundle
				// resource, which holds every item of that bundle.
				int pos = mKey.indexOf(',');
				if (pos > -1) {
					mKey = mKey.substring(0, pos);
				}
				res = m_webdavColl.delete(m_rootURI + "/" + mKey, err);
				if (res) {
					// Goes through handleTransResponse, so a success is only answered when m_flags
					// is 2.
					handleTransResponse(t, 0, 0, "", "", "");
					m_volStatus.updateDeletes(getVolume(pf.m_targetVol), 1);
				} else {
					t.m_errMsg = err.toString();
					setError(t, 508);
					m_volStatus.updateError(getVolume(pf.m_targetVol),
							"Delete error :: " + err.toString());
				}
			} catch (Exception e) {
				t.m_errMsg = e.getClass().toString() + ", " + e.getMessage();
				setError(t, 508);
				m_volStatus.updateError(getVolume(pf.m_targetVol),
						"Delete error :: " + e.getMessage());
			}
		} else {
			asysParmList l = (asysParmList) t.m_data;
			int i = 0;
			while (i < l.count()) {
				asysParmFile pf = (asysParmFile) l.get(i);
				try {
					String mKey = pf.m_key;
					int pos = mKey.indexOf(',');
					if (pos > -1) {
						mKey = mKey.substring(0, pos);
					}
					res = m_webdavColl.delete(m_rootURI + "/" + mKey, err);
					if (res) {
						m_volStatus.updateDeletes(getVolume(pf.m_targetVol), 1);
						i++;
						continue;
					}
					// err is rebuilt as archive info plus "#key", so setError reports the failed
					// key as its insert.
					err.setLength(0);
					err.append(t.m_archiveInfo);
					err.append("#" + pf.m_key);
					t.m_errMsg = err.toString();
					m_volStatus.updateError(getVolume(pf.m_targetVol),
							"Delete error :: " + err.toString());
					setError(t, 508);
					// Returns after closing the connection itself, which skips the closing call at
					// the end of the method.
					m_webdavColl.closeCon(0);
					return;
				} catch (Exception e) {
					t.m_errMsg = e.getClass().toString() + ", "
							+ e.getMessage();
					setError(t, 508);
					m_volStatus.updateError(getVolume(pf.m_targetVol),
							"Delete error :: " + e.getMessage());
					m_webdavColl.closeCon(0);
					return;
				}
			}
			handleTransResponse(t, 0, 0, "", "", "");
		}
		m_webdavColl.closeCon(0);
	}

	/** local agent-specific command to extend a retention period */
	protected void handleUpdRetention(asysTransact t) {
		boolean res = false;
		StringBuffer err = new StringBuffer();
		m_webdavColl.openCon(m_timeOut, err);
		if (err.length() > 1) {
			t
					.m_errMsg = "Cannot connect to webdav server."
					+ err.toString();
			// A connection failure here is reported with the delete message 508, not with 535.
			setError(t, 508);
			return;
		}

		asysParmFile pf = (asysParmFile) t.m_data;
		// m_descr must hold a plain number, parsed before the try block.
		long retention = Long.parseLong(t.m_descr);
		try {
			String mKey = pf.m_key;
			int pos = mKey.indexOf(',');
			if (pos > -1) {
				mKey = mKey.substring(0, pos);
			}
			// As with delete, the retention is set on the whole resource before any ',', which for
			// bundled items is the bundle.
			res = m_webdavColl.setRetention(m_rootURI + "/" + mKey, retention,
					err);
			if (res) {
				handleTransResponse(t, 0, 0, "", "", "");
			} else {
				t.m_errMsg = err.toString();
				setError(t, 535);
			}
		} catch (Exception e) {
			t.m_errMsg = e.getClass().toString() + ", " + e.getMessage();
			setError(t, 535);
		}
		m_webdavColl.closeCon(0);
	}

	/** respond to a health update event */
	protected void handleHealthStatus(asysTransact t) {
		// Adds a fixed "running normally" row with the parent's type and name and replies without
		// contacting the WebDAV server.
		asysParmList l = ((asysParmList) t.m_data);
		asysParmVector v = new asysParmVector();
		v.setValues(m_parent.m_type, m_parent.m_name,
				"running normally...", "1");
		l.add(v);
		m_parent.respond(t);
	}
}
