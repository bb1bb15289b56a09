/*
 * Stores, fetches, checks, deletes and lists archive files on one or more WebDAV servers, answers
 * each transaction through m_parent, and records per-volume reads, writes, deletes and errors in
 * m_volStatus. initialize reads the parameter table, splits BASEURL into NodeTimer entries, and
 * builds the WebDAVInterface and the Deleter, so it must run before any handler. The file handlers
 * turn a key into a remote path under BASEDIR and call WebDAVInterface. Most of its methods pick a
 * server with getTimer and pass the outcome back to that server's NodeTimer, which takes a server
 * out of rotation after repeated failures. Reads land as local copies in TEMPDIR, and the Deleter
 * thread removes them in the background.
 */
package com.melrelix.agents.archive;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysListSpool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.webdav.lib.WebdavResource;

public class asysAgentArMediaDAV extends asysAgentArMedia {

	private String m_baseUrl			= "";
	/**
	 * Kept without a trailing slash (see initialize); an empty value means keys are used as remote
	 * paths directly, except in handlePut, which always prefixes '/'.
	 */
	private String m_basedir			= "";
	/**
	 * Number of rotating hash subdirectories that new files are spread over; dirIndex cycles from
	 * 0 to m_hashDirs-1.
	 */
	private int m_hashDirs = 10;
	/**
	 * 1 selects NT credentials, 2 plain user/password credentials, and any other value an
	 * unauthenticated connection (see getResource).
	 */
	private int m_secureType			= 1;
	private String m_secureUser		= "";
	private String m_securePswd		= "";
	private String m_secureDomain	= "";
	private String m_secureServer		= "";
	private String m_tempDir			= "";
	/**
	 * Passed as maxAttempts; because retrying stops only once attempt exceeds it, 100 allows up to
	 * 101 tries.
	 */
	private int m_retries				= 100;
	/**
	 * Handed to Thread.sleep between retries, so it is in milliseconds.
	 */
	private int m_retryWait				= 5000;
	/**
	 * Consecutive failures after which a node is taken out of rotation; 0 means nodes are never
	 * taken out.
	 */
	private int m_failNodeAfter		= 0;
	/**
	 * Milliseconds a failed node stays out before getFailState puts it back; 0 means it stays out
	 * until getTimer resets every node.
	 */
	private int m_failNodeWait			= 0;
	
	/**
	 * One NodeTimer per ';'-separated BASEURL entry, in the order listed.
	 */
	private Vector allNodes = new Vector();
	/**
	 * Round-robin cursor into allNodes, advanced by getTimer.
	 */
	private int nodeIndex = 0;
	
	/**
	 * Next hash subdirectory for files with no target volume; it is shared between calls, which is
	 * why handlePreparePut is synchronized.
	 */
	private int dirIndex = 0;
	private WebDAVInterface m_webdav;
	private Deleter m_deleter;
	/**
	 * SimpleDateFormat pattern for an extra date directory level; empty means no date level.
	 */
	private String m_dateformat		= "";
	
	// =============================================================================
	// Protected Methods
	// =============================================================================

	/** 
	 * Initialize agent.
	 * @param root Hashtable Parameter table for this agent.
	 */
	protected void initialize(Hashtable root) throws Exception {
		// Trims BASEDIR and strips one trailing slash, e.g. " /arch/ " becomes "/arch", so later
		// joins with "/" do not double it.
		m_basedir = (String)root.get("BASEDIR");
		if (m_basedir==null) 
			m_basedir = "";
		else
			m_basedir = m_basedir.trim();
		if (m_basedir.length() > 0) {
			if (m_basedir.charAt(m_basedir.length()-1) == '/') 
				m_basedir = m_basedir.substring(0, m_basedir.length()-1);
		}
		
		String defHashDirs = (String)root.get("HASHDIRS");
		if (defHashDirs != null) {
			// A non-numeric HASHDIRS is ignored and the default of 10 stays.
			try {
				m_hashDirs = Integer.parseInt(defHashDirs);
			}catch (Exception e) {			
			}
		}
		
		m_baseUrl = (String)root.get("BASEURL");
		// SECURETYPE has no default: a missing or non-numeric value makes parseInt throw, and
		// initialize fails before any node is set up.
		m_secureType = Integer.parseInt((String)root.get("SECURETYPE"));
		m_secureUser = (String)root.get("SECUREUSER");
		m_securePswd = (String)root.get("SECUREPSWD");
		m_secureDomain = (String)root.get("SECUREDOMAIN");
		m_secureServer = (String)root.get("SECURESERVER");
		m_tempDir = (String)root.get("TEMPDIR");
		
		// Any parse failure in this block is logged and rethrown, except RETENTION, which has its
		// own catch.
		try {
			String value = (String)root.get("RETRIES");
			if (value != null) {
				if (value.length() > 0) 
					m_retries = Integer.parseInt(value);
			}
			
			value = (String)root.get("RETRYWAIT");
			if (value != null) {
				if (value.length() > 0) 
					m_retryWait = Integer.parseInt(value);
			}
			
			value = (String)root.get("RETENTION");
			try {
				if (value != null)
					m_retentionPeriod = Integer.parseInt(value.trim());
			}catch (Exception e) {
				// -2 marks an unreadable retention; handlePut only writes t.m_descr when the value
				// is above -2.
				m_retentionPeriod = -2;
			}
			
			value = (String)root.get("FAILNODEAFTER");
			if (value != null) {
				if (value.length() > 0) 
					m_failNodeAfter = Integer.parseInt(value);
			}
			
			value = (String)root.get("FAILNODEWAIT");
			if (value != null) {
				if (value.length() > 0) 
					m_failNodeWait = Integer.parseInt(value);
			}
			
			// BASEURL may list several servers separated by ';'; each becomes a node in the
			// failover rotation. A null BASEURL throws here and aborts initialization.
			StringTokenizer tokens = new StringTokenizer(m_baseUrl, ";");
			while (tokens.hasMoreTokens()) {
				String add = tokens.nextToken();
				NodeTimer d = new NodeTimer(add);
				allNodes.addElement(d);
			}
			
			value = (String)root.get("DATEFORMAT");
			if (value != null) {
				if (value.length() > 0) 
					m_dateformat = value;
			}

		}catch (Exception e) {
			m_log.debug(0, "Initializing warning : %1", e.getMessage(),"");
			throw e;
		}

		// Built after all parameters are read because it stores the credentials, retention and
		// TEMPDIR passed here and does not read the agent fields again.
		m_webdav = new WebDAVInterface(m_retentionPeriod, m_secureType, m_secureUser, m_securePswd, m_secureDomain, m_secureServer, m_tempDir);
		
		// Constructing the Deleter starts its background thread, which keeps running unless stop
		// is called.
		m_deleter  = new Deleter();
		
		return;
	}

	/** 
	 * Terminate.
	 * Close agent.
	 */
	protected void terminate() {
		return;
	}
	
	/** 
	 * Handle GET transaction..
	 * @param trans asysTransact structure
	 * @param multi boolean for a multiple get, set to false for none
	 */
	protected void handleGet(asysTransact trans, boolean multi) {
		StringBuffer errmsg = new StringBuffer();
		String remotePath = "";
		if (!multi) {
			asysParmFile parmFile= (asysParmFile)trans.m_data;
			String path;
			// Without BASEDIR the key is the remote path; otherwise it is appended after BASEDIR
			// and '/'.
			if (m_basedir.length()<= 0) 
				path = parmFile.m_key;
			else
				path = m_basedir + "/" + parmFile.m_key;

			try {

				int index = path.lastIndexOf("/");
				// The download goes into TEMPDIR under the remote file's last path segment, e.g.
				// key "vol/3/abc.bin" becomes TEMPDIR + "/abc.bin".
				String lPath = m_tempDir + "/" + path.substring(index+1, path.length());
				// get retries according to m_retries and m_retryWait and fills errmsg on failure;
				// a false result is answered with error 505 and counted against the key's volume.
				if (!m_webdav.get(1, m_retries,m_retryWait, lPath, path, errmsg)) {
					m_parent.respond(trans, 3, 505, "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).", errmsg.toString(), path);
					m_volStatus.updateError(getVolume(parmFile.m_key), "Get error :: " + errmsg.toString());
					return;
				}
				
				File local = new File(lPath);
				FileInputStream stream = new FileInputStream(local);
				try {
					// $SEGMENT$ returns only part of the file: m_filterParms is two numbers split
					// by a comma, e.g. "100,50" skips 100 bytes and reads up to 50 into memory,
					// and m_size becomes the number of bytes actually read.
					if (parmFile.m_filters.equals("$SEGMENT$")) {
						int pos = parmFile.m_filterParms.indexOf(",");
						long from = Long.parseLong(parmFile.m_filterParms.substring(0, pos).trim());
						long to = Long.parseLong(parmFile.m_filterParms.substring(pos+1).trim());
						stream.skip(from);
						byte [] data = new byte[(int)to];
						// One read call fills as much of the buffer as the stream returns, so
						// bytesRead can be less than requested near the end of the file.
						int bytesRead = stream.read(data);
						ByteArrayInputStream byteStream = new ByteArrayInputStream(data, 0, bytesRead);
						stream.close();
						parmFile.setStream(byteStream);
						parmFile.m_size = bytesRead;
					}else{
						parmFile.setStream(stream);
						parmFile.m_size = local.length();
					} 
				}catch (Exception te) {
					parmFile.setStream(stream);
					parmFile.m_size = local.length();
				}catch (Throwable th) {
					throw new Exception(th);
				}

				// Type 3 is set for the single-file success response; the multi path instead falls
				// through to type 4 below.
				trans.m_type = 3;
				m_parent.respond(trans);
				
				m_volStatus.updateReads(getVolume(parmFile.m_key), 1);
				
				// The local copy is queued for later deletion rather than removed now, since the
				// stream handed to the caller may still be reading it.
				m_deleter.addTime(lPath);
				return;
				
			}catch (Exception e) {
				m_parent.respond(trans, 3, 505, "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).", e.getMessage(), path);
				m_volStatus.updateError(getVolume(parmFile.m_key), "Get error :: " + e.getMessage());
				return;
			}

		} else {
			// Files are fetched in list order; the first failure closes the streams already opened
			// for earlier entries and answers the whole transaction with an error.
			asysParmList parmList= (asysParmList)trans.m_data;
			for (int f = 0; f < parmList.count(); f++) {
				asysParmFile parmFile = (asysParmFile)parmList.get(f);
				String path;
				if (m_basedir.length()<= 0) 
					path = parmFile.m_key;
				else
					path = m_basedir + "/" + parmFile.m_key;
				try {
					
					int index = path.lastIndexOf("/");
					String lPath = m_tempDir + "/" + path.substring(index+1, path.length());
					if (!m_webdav.get(1, m_retries, m_retryWait,lPath, path, errmsg)) {
						for (int i = 0; i < f; i++) {
							parmFile = (asysParmFile)parmList.get(i);
							try {
								parmFile.m_stream.close();
							} catch (Exception ie) {	}
						}
						m_parent.respond(trans, 3, 505, "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).", errmsg.toString(), path);
						m_volStatus.updateError(getVolume(parmFile.m_key), "Get error :: " + errmsg.toString());
						return;
					}
					
					File local = new File(lPath);						
					FileInputStream stream = new FileInputStream(local);
					try {
						if (parmFile.m_filters.equals("$SEGMENT$")) {
							int pos = parmFile.m_filterParms.indexOf(",");
							long from = Long.parseLong(parmFile.m_filterParms.substring(0, pos).trim());
							long to = Long.parseLong(parmFile.m_filterParms.substring(pos+1).trim());
							stream.skip(from);
							byte [] data = new byte[(int)to];
							int bytesRead = stream.read(data);
							ByteArrayInputStream byteStream = new ByteArrayInputStream(data, 0, bytesRead);
							stream.close();
							parmFile.setStream(byteStream);
							parmFile.m_size = bytesRead;
						}else{
							parmFile.setStream(stream);
							parmFile.m_size = local.length();
						} 
					}catch (Exception te) {
						parmFile.setStream(stream);
						parmFile.m_size = local.length();						
					}catch (Throwable th) {
						throw new Exception(th);
					}
					
					m_volStatus.updateReads(getVolume(parmFile.m_key), 1);
					
					m_deleter.addTime(lPath);
					
				}catch (Exception e) {
					for (int i = 0; i < f; i++) {
						parmFile = (asysParmFile)parmList.get(i);
						try {
							parmFile.m_stream.close();
						} catch (Exception ie) {	}
					}
					
					m_parent.respond(trans, 3, 505, "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).", e.getMessage(), path);
					m_volStatus.updateError(getVolume(parmFile.m_key), "Get error :: " + e.getMessage());
					return;
				}
				
			} 
		}
		
		trans.m_type = 4;
		m_parent.respond(trans);
		return ;

	}
	
	/**
	 * Handle a file exists check.
	 * Check for existence.
	 */
	protected void handleFileExists(asysTransact trans) {
		StringBuffer errmsg = new StringBuffer();
		String path = "";
		asysParmNameValue parm = (asysParmNameValue)trans.m_parm;
		if (m_basedir.length() <= 0) 
			path = parm.m_value;
		else
			path = m_basedir + "/" + parm.m_value;
		boolean found = false;
		// exists leaves errmsg empty both when the file is found and when the server answers 404,
		// so an empty buffer means found is a real answer.
		found = m_webdav.exists(path, errmsg);
		if (errmsg.length() == 0) {
			asysParmVector resp = new asysParmVector();
			// The reply vector carries a status word, a score of "100" or "0", and the key as the
			// caller sent it, without BASEDIR.
			if (found)
				resp.setValues("valid", Long.toString(100), parm.m_value);
			else
				resp.setValues("invalid", "0", parm.m_value);
			trans.m_data = resp;
			m_parent.respond(trans);
		} else {
			m_parent.respond(trans, 3, 517, "An error occurred accessing a file for a FILEEXITS operation (Error=%1) (File=%2).", errmsg.toString(), path);
		}
		return;
	} 
	
	/**
	 * Handle a file exists check (array).
	 * Check for existence.
	 */
	protected void handleFilesExist(asysTransact trans) {
		StringBuffer errmsg = new StringBuffer();
		String path = "";
		asysParmList totResp = new asysParmList();
		asysParmList parm = (asysParmList)trans.m_parm;
		// The result list is attached to the transaction before the loop and filled in place.
		trans.m_data = totResp;

		for (int i= 0; i < parm.count(); i++) {
			asysParmNameValue data = (asysParmNameValue)parm.get(i);
			if (m_basedir.length() <= 0) 
				path = data.m_value;
			else
				path = m_basedir + "/" + data.m_value;
			boolean found = false;
			// errmsg is shared across iterations, so the first error ends the loop and the
			// transaction gets error 517 instead of partial results.
			found = m_webdav.exists(path, errmsg);
			if (errmsg.length() == 0) {
				asysParmVector resp = new asysParmVector();
				if (found)
					resp.setValues("valid", Long.toString(100), data.m_value);
				else
					resp.setValues("invalid", "0", data.m_value);
				
				totResp.add(resp);
			} else {
				m_parent.respond(trans, 3, 517, "An error occurred accessing a file for a FILEEXITS operation (Error=%1) (File=%2).", errmsg.toString(), path);
				return;
			}
		}
		m_parent.respond(trans);
		return;
	} 
	
	/**
	 * Fetches each source file into a temp copy and sets the stream and size on the target entry
	 * with the same index, so target must be at least as long as source. Returns -1 when all
	 * succeed, or the index of the first failing file with errBuf describing it; streams already
	 * set on earlier targets are closed first.
	 */
	protected int handleDirectGet(asysParmList source, asysParmList target, StringBuffer errBuf) {
		for (int f = 0; f < source.count(); f++) {
			asysParmFile sFile = (asysParmFile)source.get(f);
			asysParmFile dFile = (asysParmFile)target.get(f);
			String path;
			if (m_basedir.length()<= 0) 
				path = sFile.m_key;
			else
				path = m_basedir + "/" + sFile.m_key;
			try {
				int index = path.lastIndexOf("/");
				String lPath = m_tempDir + "/" + path.substring(index+1, path.length()-1);
				if (!m_webdav.get(1, m_retries, m_retryWait, lPath, path, errBuf)) {
					for (int i = 0; i < f; i++) {
						sFile = (asysParmFile)target.get(i);
						try {
							sFile.m_stream.close();
						} catch (Exception ie) {	}
					}
					String msg = errBuf.toString();
					errBuf.append("Error="+msg+", File="+path);
					m_volStatus.updateError(getVolume(sFile.m_key), "Get error :: " + errBuf.toString());
					return f;
				}
				
				File local = new File(lPath);
				FileInputStream stream = new FileInputStream(local);
				dFile.setStream(stream);
				dFile.m_size = local.length();
					
				m_volStatus.updateReads(getVolume(sFile.m_key), 1);
					
				m_deleter.addTime(lPath);
				
			}catch (Exception e) {
					for (int i = 0; i < f; i++) {
						sFile = (asysParmFile)target.get(i);
						try {
							sFile.m_stream.close();
						} catch (Exception ie) {	}
					}
					errBuf.append("Error="+e.getMessage()+", File="+path);
					m_volStatus.updateError(getVolume(sFile.m_key), "Get error :: " + e.getMessage());
					return f;
			}
					
		} 
		
		return -1;
	} 

	/** 
	 * Handle Prepare to Put.
	 * @param trans asysTransact structure
	 * @param multi boolean for a multiple put, set to false for none
	 */
	protected synchronized void handlePreparePut(asysTransact trans, boolean multi)	{
		// monthDir is empty or a formatted date ending in '/', computed once so that all files in
		// one call share the same date directory.
		String monthDir = getDateFormat();
		StringBuffer errmsg = new StringBuffer();
		String remotePath = "";
		if (!multi) {
			asysParmFile parmFile = (asysParmFile)trans.m_data;
				
			String path;
			// Without a target volume, files rotate through hash dirs: with DATEFORMAT empty,
			// dirIndex 3 and uniqueId "abc", the key is "3/abc.bin" and the directory is BASEDIR +
			// "/3"; dirIndex then becomes 4 and wraps to 0 after m_hashDirs-1.
			if (parmFile.m_targetVol.equals("")) {
			
				if (m_basedir.length()<= 0) 
					path = monthDir + Integer.toString(dirIndex);
				else
					path = m_basedir + "/" + monthDir + Integer.toString(dirIndex);
			
				parmFile.m_key = monthDir + Integer.toString(dirIndex) + "/" + parmFile.m_uniqueId + ".bin";
				
				dirIndex = (dirIndex+1) % m_hashDirs;
			} else {
				// With a target volume, m_volStatus supplies that volume's hash directory, and the
				// key starts with the volume name, which getVolume later reads back out.
				int dir = m_volStatus.getCurrentHash(parmFile.m_targetVol, m_hashDirs);
								
				if (m_basedir.length()<= 0) 
					path = parmFile.m_targetVol + "/" + monthDir + Integer.toString(dir);
				else
					path = m_basedir + "/" + parmFile.m_targetVol + "/" + monthDir + Integer.toString(dir);
			
				parmFile.m_key = parmFile.m_targetVol + "/" + monthDir + Integer.toString(dir) + "/" + parmFile.m_uniqueId + ".bin";
				
				m_volStatus.updateWrites(parmFile.m_targetVol, 1);
			}
			
			// The result of prepareDir is not checked; the response is sent either way.
			m_webdav.prepareDir(path, errmsg);
			// The caller writes the content to this TEMPDIR file, named by uniqueId, which
			// handlePut later uploads and deletes.
			parmFile.m_localFile = m_tempDir + "/" + parmFile.m_uniqueId;
		} else {
			asysParmList parmList = (asysParmList)trans.m_data;
			for (int f = 0; f < parmList.count(); f++) {
				asysParmFile parmFile = (asysParmFile)parmList.get(f);
					
				String path;
				if (parmFile.m_targetVol.equals("")) {
					if (m_basedir.length()<= 0) 
						path = monthDir + Integer.toString(dirIndex);
					else
						path = m_basedir + "/" + monthDir + Integer.toString(dirIndex);
					
					parmFile.m_key = monthDir + Integer.toString(dirIndex) + "/" + parmFile.m_uniqueId + ".bin";
					
					dirIndex = (dirIndex+1) % m_hashDirs;
				} else {
					int dir = m_volStatus.getCurrentHash(parmFile.m_targetVol, m_hashDirs);
					
					if (m_basedir.length()<= 0) 
						path = parmFile.m_targetVol + "/" + monthDir + Integer.toString(dir);
					else
						path = m_basedir + "/" + parmFile.m_targetVol + "/" + monthDir + Integer.toString(dir);
			
					parmFile.m_key = parmFile.m_targetVol + "/" + monthDir + Integer.toString(dir) + "/" + parmFile.m_uniqueId + ".bin";
					
					m_volStatus.updateWrites(parmFile.m_targetVol, 1);
				}
				
				m_webdav.prepareDir(path, errmsg);
				path = path + "/"+parmFile.m_uniqueId;
					
				parmFile.m_localFile = m_tempDir + "/"+parmFile.m_uniqueId;
			}
		}
		m_parent.respond(trans);
		return;
	}
	
	/** 
	 * Handle PUT transaction.
	 * @param trans asysTransact structure
	 * @param multi boolean for a multiple put, set to false for none
	 */
	protected void handlePut(asysTransact t, boolean multi)
	{
		StringBuffer errmsg = new StringBuffer();
		t.m_type = 0;

		// A nonzero m_rCode means the transfer into this agent already failed; it is logged and
		// the transaction is returned with its existing error.
		if (t.m_rCode != 0) {
			m_parent.m_compLog.logMessage(516, "An error was reported during file transfer for a PUT operation (%1).", t.m_errMsg, "");
			m_parent.respond(t);
			return;
		}
		
		// A readable retention is written to t.m_descr as "N::", e.g. 30 gives "30::".
		if (m_retentionPeriod > -2)
			t.m_descr = Integer.toString(m_retentionPeriod)+"::";
		
		if (multi) {
			asysParmList parmList = (asysParmList)t.m_data;
			boolean rcErr = false;
			for (int f = 0; f < parmList.count(); f++) {
				asysParmFile parmFile = (asysParmFile)parmList.get(f);

				// The remote path is BASEDIR + '/' + key even when BASEDIR is empty, which gives a
				// path starting with '/'.
				String remotePath = m_basedir;
				remotePath += "/";
				remotePath += parmFile.m_key;
				
				// "TRUE" in m_xfer means the content arrived as a stream and is sent from memory;
				// otherwise it sits in the m_localFile set by handlePreparePut.
				if (parmFile.m_xfer.equals("TRUE")) {
				
					// readStream closes the stream; a null return means it could not be read.
					byte [] buf = readStream(parmFile, errmsg);
					if (buf == null) {
						m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", errmsg.toString());
						m_volStatus.updateError(parmFile.m_targetVol, "Put error :: " + errmsg.toString());
						return;
					}
					
					if (!m_webdav.putStream(1, m_retries, m_retryWait, buf, remotePath, errmsg)) {
						m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", errmsg.toString());
						m_volStatus.updateError(parmFile.m_targetVol, "Put error :: " + errmsg.toString());
						rcErr = true;
						// The error response has already gone out, so rcErr suppresses the success
						// response, and the remaining files are not sent.
						break;
					}
				} else  {
					
				
					// Filters whose names start with '$', such as $SEGMENT$, are not run on a put;
					// any other filter rewrites the local file through handlePutFilter.
					if ((parmFile.m_filters.length() > 0) && (!parmFile.m_filters.startsWith("$"))) {
						if (!handlePutFilter(t, parmFile.m_localFile, parmFile.m_filters, parmFile.m_filterParms, null, f)) {
							try {
								File processed = new File(parmFile.m_localFile);
								processed.delete();
							}catch (Exception e) {}
							// On filter failure the local file is removed and the method returns
							// without sending a response of its own here.
							return;
						}
						File after = new File(parmFile.m_localFile);
						if (after.exists()) {
							// The filtered size is recorded by appending to m_targetVol, e.g.
							// "vol1" becomes "vol1::AFTER::2048" for a 2048-byte result.
							parmFile.m_targetVol += ("::AFTER::"+Integer.toString((int)after.length()));
						}
					}
						
					if (!m_webdav.put(1, m_retries, m_retryWait, parmFile.m_localFile, remotePath, errmsg)) {
						m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", errmsg.toString());
						m_volStatus.updateError(parmFile.m_targetVol, "Put error :: " + errmsg.toString());
						rcErr = true;
						break;
					}
					
					// The local copy is removed only after a successful upload; on failure it
					// stays in TEMPDIR.
					try {
						File local = new File(parmFile.m_localFile);
						local.delete();		
					}catch (Exception e) {}

				}

			}
			if (!rcErr)
				m_parent.respond(t);
			return ;
		} else {
			// Same steps as one pass of the loop above, except that each failure returns at once.
			asysParmFile parmFile = (asysParmFile)t.m_data;

			String remotePath = m_basedir;
			remotePath += "/";
			remotePath += parmFile.m_key;

			if (parmFile.m_xfer.equals("TRUE")) {
			
				byte [] buf = readStream(parmFile, errmsg);
				if (buf == null) {
					m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", errmsg.toString());
					m_volStatus.updateError(parmFile.m_targetVol, "Put error :: " + errmsg.toString());
					return;
				}
				
				if (!m_webdav.putStream(1, m_retries, m_retryWait, buf, remotePath, errmsg)) {
					m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", errmsg.toString());
					m_volStatus.updateError(parmFile.m_targetVol, "Put error :: " + errmsg.toString());
					return;
				}
			} else  {
			
				if ((parmFile.m_filters.length() > 0) && (!parmFile.m_filters.startsWith("$"))) {
					if (!handlePutFilter(t, parmFile.m_localFile, parmFile.m_filters, parmFile.m_filterParms, null, 0)) {
						try {
							File processed = new File(parmFile.m_localFile);
							processed.delete();
						}catch (Exception e) {}
						return;
					}
					File after = new File(parmFile.m_localFile);
					if (after.exists()) {
						parmFile.m_targetVol += ("::AFTER::"+Integer.toString((int)after.length()));
					}
				}
					
				if (!m_webdav.put(1, m_retries, m_retryWait, parmFile.m_localFile, remotePath, errmsg)) {
					m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", errmsg.toString());
					m_volStatus.updateError(parmFile.m_targetVol, "Put error :: " + errmsg.toString());
					return;
				}
				
				try {
					File local = new File(parmFile.m_localFile);
					local.delete();		
				}catch (Exception e) {}
			}
			m_parent.respond(t);
			return;
		}
	}
	
	/**
	 * Handle deletion of a file.
	 */
	protected void handleDelete(asysTransact trans, boolean multi) {
		StringBuffer errmsg = new StringBuffer();
		if (!multi) {
			//single delete
			asysParmFile parmFile = (asysParmFile)trans.m_data;
			String path;

			if (m_basedir.length()<= 0) 
				path = parmFile.m_key;
			else
				path = m_basedir + "/" + parmFile.m_key;

			// handleTransResponse replies only when m_flags is 2; otherwise nothing is sent and
			// only errors are logged.
			if (m_webdav.delete(path, errmsg)) {
				handleTransResponse(trans, 0, 0, "", "", "");
				m_volStatus.updateDeletes(getVolume(parmFile.m_key), 1);
			}else {
				// The message always reads "File doesn't exist." whatever the WebDAV failure was;
				// the actual status text is in errmsg and the log.
				handleTransResponse(trans, 3, 507, "An error occurred deleting the file %1 from the archive (%2).", path, "File doesn't exist.");	
				m_volStatus.updateError(getVolume(parmFile.m_key), "Delete error");
			}
		} else { 
			// multi delete
			asysParmList parmList = (asysParmList)trans.m_data;
			// Files are deleted in order and the first failure stops the loop; files deleted
			// before it stay deleted and their counts stay recorded.
			for (int f = 0; f < parmList.count(); f++) {
				asysParmFile parmFile = (asysParmFile)parmList.get(f);
				String path;

				if (m_basedir.length()<= 0) 
					path = parmFile.m_key;
				else
					path = m_basedir + "/" + parmFile.m_key;

				if (!m_webdav.delete(path, errmsg)) {
					handleTransResponse(trans, 3, 507, "An error occurred deleting the file %1 from the archive (%2).", path, "File doesn't exist.");
					m_volStatus.updateError(getVolume(parmFile.m_key), "Delete error");
					return;
				} else {
					m_volStatus.updateDeletes(getVolume(parmFile.m_key), 1);
				}
					
			}
			handleTransResponse(trans, 0, 0, "", "", "");
		}
	}

	
	/**
	 * Handle inventory start.
	 */
	protected void handleGetInventory(asysTransact trans) {
		StringBuffer errmsg = new StringBuffer();
		String path = "";
		// pos 0 makes getInventory record each resource path in full, since substring(0) leaves it
		// unchanged.
		int pos = 0;
		asysParmNameValue value = new asysParmNameValue();
		asysParmHashtable hash = (asysParmHashtable)trans.m_parm;
		
		// With BASEDIR set, the volume path gets a trailing '/'; without it, the bare volume name
		// is listed.
		if (m_basedir.length()<= 0) 
			path = hash.getValue("volume");
		else
			path = m_basedir + "/" +hash.getValue("volume") + "/";
		
		asysParmResult result = new asysParmResult();
		// Rows have two columns, file key and size, and are spooled into a list of 76-byte rows
		// whose id goes back in the hashtable for later reads through handleGetInventoryList.
		result.getColumnList().setValues("FILEKEY", "SIZE");
		result.getColumnClass().setValues("", "");
		hash.setValue("rowsize", "76");
		asysListSpool lSpool = ((asysAgentArchive)m_parent).m_listMngr.createList(76, "");
		hash.setValue("listid",lSpool.m_listId);
		lSpool.setColInfo(result.getColumnList(), result.getColumnClass());
		// On failure the spool list is closed so it does not stay registered with the list
		// manager.
		if (!m_webdav.getInventory(path, lSpool, pos, errmsg)) {
			((asysAgentArchive)m_parent).m_listMngr.closeList(lSpool.m_listId);
			m_parent.respond(trans, 3, 505, "An error occurred accessing a volume for an INVENTORY operation (Error=%1) (Volume=%2).", errmsg.toString(), path);
			return;
		}
		// setLastRow ends the list, and totalrecs is read from the spool after that.
		lSpool.setLastRow();
		hash.setValue("totalrecs", Integer.toString(lSpool.m_total));
		trans.m_data = result;
		m_parent.respond(trans);
		
		return;
	}
	
	/**
	 * Paging and closing of an inventory list are handled entirely by the parent's list manager,
	 * using the list id set in handleGetInventory.
	 */
	protected void handleGetInventoryList(asysTransact trans) {
		((asysAgentArchive)m_parent).m_listMngr.handleRead(trans);
		return;
	}
	
	protected void handleGetInventoryClose(asysTransact trans) {
		((asysAgentArchive)m_parent).m_listMngr.handleClose(trans);
		return;
	}
	
	protected void handleUpdRetention(asysTransact trans) {
		asysParmFile parmFile = (asysParmFile)trans.m_data;
		// m_descr carries the new retention value as text; 0 means there is nothing to set, and
		// success is returned at once.
		long reten = Long.parseLong(trans.m_descr);
		try {
			if (reten != 0) {
				String path = parmFile.m_key;
				// Only the part of the key before the first comma is used, e.g. "vol/3/abc.bin,12"
				// gives "vol/3/abc.bin".
				int pos = path.indexOf(',');
				if (pos > -1) 
					path = path.substring(0, pos);
				String remotePath;

				if (m_basedir.length()<= 0) 
					remotePath = path;
				else
					remotePath = m_basedir + "/" + path;

				StringBuffer errmsg = new StringBuffer("");
				
				// setRetention writes a retention.txt marker under the remote path rather than
				// changing the file itself.
				boolean flg = m_webdav.setRetention(1, m_retries, m_retryWait, remotePath, reten, errmsg);
				
				if (flg) {
					handleTransResponse(trans, 0, 0, "", "", "");
				} else {
					String msg = errmsg.toString();
					m_parent.respond(trans, 3, 535, "Error updating retention period [%1] (%2).", parmFile.m_key, msg);
					m_volStatus.updateError(getVolume(parmFile.m_key), "retention error :: " + msg);
				}
			} else {
				handleTransResponse(trans, 0, 0, "", "", "");
			}
		}catch (Exception e) {
			String msg =e.getClass().toString()+", "+ e.getMessage();
			m_parent.respond(trans, 3, 535, "Error updating retention period [%1] (%2).", parmFile.m_key, msg);
			m_volStatus.updateError(getVolume(parmFile.m_key), "retention error :: " + msg);
		}
		
	}

	protected void handleHealthStatus(asysTransact trans) {
		StringBuffer errmsg = new StringBuffer();
		asysParmList list = (asysParmList)trans.m_data;
		asysParmVector vec = new asysParmVector();
		boolean valid = true;
		// The server is only probed when BASEDIR is set; with no BASEDIR the agent always reports
		// running.
		if (m_basedir.length() > 0) {
			valid = m_webdav.checkStatus(errmsg);
		}
		// Status "1" goes with the normal message and "5" with the access failure.
		if (valid) 
			vec.setValues(m_parent.m_type, m_parent.m_name, "running normally...", "1");
		else
			vec.setValues(m_parent.m_type, m_parent.m_name, "can't access "+m_basedir, "5");
		list.add(vec);

		m_parent.respond(trans);
		return;
		
	}

	// =============================================================================
	// Helper Methods
	// =============================================================================

	private boolean copyContent(asysParmFile parmFile, StringBuffer errmsg) {	
		return false;
	}
	
	/**
	 * With m_flags 2 the caller expects a reply and gets success or the error; any other value
	 * sends nothing and only writes errors to the component log.
	 */
	private void handleTransResponse (asysTransact trans, int rCode, int errCode, String errMsg, String ep1, String ep2) {
		if (trans.m_flags == 2) { 
			if (rCode == 0) {
				m_parent.respond(trans);
			}else {
				m_parent.respond(trans, rCode, errCode, errMsg, ep1, ep2);
			}
		}else {
			if (rCode != 0)
				m_parent.m_compLog.logMessage(errCode, errMsg, ep1, ep2);
		}
	}
	
	/**
	 * Returns a key's first path segment as its volume: "vol1/3/abc.bin" gives "vol1",
	 * "/vol1/3/abc.bin" gives "/vol1", and a key with no further '/' is returned whole.
	 */
	private String getVolume(String key) {
		int i = -1;
		if (key.startsWith("/")) 
			i = key.indexOf("/", 1);
		else
			i = key.indexOf("/");
		if (i > 0) return key.substring(0, i);
		return key;
	}
	
	/**
	 * Sizes the buffer from available() and fills it with one read call, then closes the stream;
	 * any exception returns null with the reason appended to errmsg.
	 */
	private byte [] readStream(asysParmFile parmFile, StringBuffer errmsg) {
		byte [] content;
		try {
		
			int size = parmFile.m_stream.available();
			content = new byte[size];
			parmFile.m_stream.read(content);
			parmFile.m_stream.close();
		}catch (Exception se) {
			errmsg.append("IO Exception reading stream - " + se.getMessage());
			return null;
		}
		return content;
	}

	/**
	 * Two or more nodes make closeResource drop the cached connection after each call.
	 */
	public boolean isMulti() {
		return allNodes.size() > 1;
	}
	
	/**
	 * Walks at most one full round from nodeIndex and returns the first node whose fail state is
	 * 1, leaving nodeIndex just past it; e.g. with nodes A,B,C, nodeIndex 0 and A failed, B is
	 * returned and nodeIndex becomes 2. If every node is failed, all are reset to usable and the
	 * search repeats, which then returns the node at nodeIndex.
	 */
	public NodeTimer getTimer() {
		for (int i = 0; i < allNodes.size(); i++) {
			NodeTimer node = (NodeTimer) allNodes.elementAt(nodeIndex);
			nodeIndex = (nodeIndex + 1) % allNodes.size();
			if (node.getFailState() == 1) return node;
		}
		
		for (int i = 0; i < allNodes.size(); i++) {
			NodeTimer node = (NodeTimer) allNodes.elementAt(i);
			node.calc(true);
		}
		
		return getTimer();
	}
	
	/**
	 * Failure bookkeeping for one server URL: m_failproc 1 means usable, and 0 means it was taken
	 * out of rotation at m_time.
	 */
	public class NodeTimer{
		public String m_server = "";
		public int m_failproc = 1;
		public int m_failcount = 0;
		public long m_time;
		
		/**
		 * A failure counts only when FAILNODEAFTER is above 0, and reaching that count marks the
		 * node failed and stamps the time. Any success clears the count, e.g. with FAILNODEAFTER
		 * 3, fail, fail, success, fail leaves the count at 1.
		 */
		public void calc(boolean isGood) {
			if (!isGood) {
				if (m_failNodeAfter > 0) {
					m_failcount++;
					if (m_failcount >= m_failNodeAfter) {
						m_failproc = 0;
						m_time = System.currentTimeMillis();
					}
				} 
			} else {
				m_failproc = 1;
				m_failcount  = 0;
				m_time = 0;
			}
		}
		
		/**
		 * Reading the state also revives a failed node once FAILNODEWAIT milliseconds have passed
		 * since it failed, e.g. a node failed at time t with a wait of 60000 returns 1 from
		 * t+60000 on.
		 */
		public int getFailState() {
			if (m_failproc == 0) {
				if (m_failNodeWait > 0) {
					long now = System.currentTimeMillis();
					if ((now - m_time) >= m_failNodeWait) {
						m_failproc = 1;
						m_failcount  = 0;
						m_time = 0;
					}
				}
			}
			
			return m_failproc;
		}
				
		public NodeTimer(String node){
			m_server = node;
		}
	}
	
	/**
	 * Formats the agent's current time with DATEFORMAT and appends '/', so the result can go
	 * straight in front of the hash directory number.
	 */
	private String getDateFormat(){
		String retVal = "";
		if (m_dateformat.length() >0) {
			SimpleDateFormat sdf = new SimpleDateFormat(m_dateformat);
			retVal = sdf.format(new Date(asysAgent.getCurrentTimeMillis()))+"/";
		}
		return retVal;
	}
	/**
	 * Pairs a temp file path with the time it was queued.
	 */
	private class SavedTime {
		public String m_name = "";
		public long m_time;
		public SavedTime(String name) {
			m_name = name;
			m_time = System.currentTimeMillis();
		}
	}
	
	/**
	 * Background cleaner for downloaded temp files; addTime and delete are synchronized because
	 * the handlers call addTime while run calls delete on the cleaner's own thread.
	 */
	private class Deleter implements Runnable{
		private Vector m_list;
		private boolean running = false;
		public Deleter() {
			m_list = new Vector();
			running = true;
			Thread thr = new Thread(this, "DAVArcDeleter");
			thr.start();	
		}
		public synchronized void addTime(String name) {
			SavedTime st = new SavedTime(name);
			m_list.addElement(st);
		}
		
		public synchronized void stop() {
			running = false;
		}
		
		public synchronized void delete() {
			long now = System.currentTimeMillis();
			// Entries are appended in time order, so the head is the oldest; removal works from
			// the head and stops at the first entry that is not older than 30000 ms.
			for (int i = 0; i < m_list.size(); i++) {
				SavedTime st = (SavedTime) m_list.elementAt(0);
				if (!((now - st.m_time) > 30000)) break;
				try{
					File rem = new File(st.m_name);
					// A file that cannot be deleted is still dropped from the list and is not
					// retried.
					rem.delete();
				}catch (Exception se) {}
				m_list.removeElementAt(0);
			}
		}
		
		/**
		 * Wakes every 5000 ms to run delete; interruptions and other exceptions are ignored, and
		 * the loop continues until stop clears running.
		 */
		public void run() {
			while (running) {
				try {
					Thread.currentThread().sleep(5000);
					delete();
				} catch (Exception aa) {}
			}
		}
	}
	
	/**
	 * Sends WebDAV requests to the node chosen by getTimer, caching one WebdavResource in
	 * m_resource; its methods report failure by returning false with the reason text in errBuf.
	 */
	public class WebDAVInterface {
		private int m_retention = -2;
		private int m_secureType;
		private String m_secureUser;
		private String m_securePswd;
		private String m_secureDomain;
		private String m_secureServer;
		private String m_tempDir;
		private WebdavResource m_resource;
		/**
		 * Query string added to PUT paths when a positive retention is configured, e.g. retention
		 * 30 gives path + "?retention=30".
		 */
		private final String HTTP_RETENTION_STRING = "?retention=";
		
		public WebDAVInterface(int retentionPeriod, int secureType, String secureUser, String securePswd, String secureDomain, String secureServer, String tempDir) {
			m_resource = null;
			m_retention = retentionPeriod;			
			m_secureType = secureType;
			m_secureUser = secureUser;
			m_securePswd = securePswd;
			m_secureDomain = secureDomain;
			m_secureServer = secureServer;
			m_tempDir = tempDir;

		}
			
		public boolean prepareDir(String path, StringBuffer errBuf) {
			return false;
		}
		
		/**
		 * Retries by recursion: each failure calls again with attempt+1 until attempt exceeds
		 * maxAttempts. An "ADDRESS ALREADY IN USE" error sleeps secsToWaitOnFail ms and clears
		 * errBuf without marking the node, while any other error counts a failure on the node.
		 * Each recursive call takes its node from getTimer again.
		 */
		public boolean put(int attempt, int maxAttempts, int secsToWaitOnFail, String localPath, String remotePath, StringBuffer errBuf){
			NodeTimer tmr = getTimer();
			if (!putb(tmr, localPath, remotePath, errBuf)) {
				if (attempt > maxAttempts) return false;
				String msg = errBuf.toString().toUpperCase();
				if ((msg.indexOf("ADDRESS ALREADY IN USE")> 0) ) {
					try {
						Thread.currentThread().sleep(secsToWaitOnFail);
					}catch (Exception aa) {}
					errBuf.setLength(0);
					return put((attempt+1), maxAttempts,secsToWaitOnFail, localPath, remotePath, errBuf);
				}				
				tmr.calc(false);
				tmr = getTimer();
				return put((attempt+1), maxAttempts,secsToWaitOnFail, localPath, remotePath, errBuf);
			}	
			tmr.calc(true);		
			return true;
		}
		/**
		 * Reads the whole local file into memory and PUTs it in a single request.
		 */
		public boolean putb(NodeTimer tmr, String localPath, String remotePath, StringBuffer errBuf) {
			WebdavResource resource = getResource(tmr, errBuf);
			if (resource == null) {
				return false;
			}
			try {
				File local = new File(localPath);
				byte [] buf = new byte[(int)local.length()];
				FileInputStream fstream = new FileInputStream(local);
				fstream.read(buf);
				fstream.close();
				String path;
				if (m_retention <= 0)
					path = remotePath;
				else
					path = remotePath + HTTP_RETENTION_STRING + m_retention;
				// If the PUT reports failure, getack tries to GET the same path; if that works,
				// the file is taken to be stored already, a warning is logged, and the put counts
				// as a success.
				if (!resource.putMethod(path, buf)) {
					String resp = resource.getStatusMessage();
					StringBuffer buf2 = new StringBuffer();
					boolean pth = getack(resource, remotePath,  buf2);
					if (pth) {
						m_log.logMessage(560, "Warning - A WebDAV error occurred - %1." , "A file specified in a PUT already exists (" + remotePath + ").", "");
						closeResource();
						return true;
					}else {
						if (buf2.length() > 0)
							errBuf.append("Error validating path after commitFile error - " + buf2.toString());
					}
					
					errBuf.append(resource.getStatusMessage() + "--> Writing " +remotePath + " using address " + tmr.m_server);
					m_log.logMessage(560, "Warning - A WebDAV error occurred - %1." , errBuf.toString(), "");
					closeResource();
					return false;				
				}				
			}catch (Exception ie) {
				errBuf.append("IO Exception - " + ie.getMessage());
				m_log.logMessage(560, "Warning - A WebDAV error occurred - %1." , errBuf.toString(), "");
				closeResource();
				return false;
			}
			closeResource();
			return true;
		}
		
		/**
		 * Same retry rules as put, but sends a byte array from memory instead of a local file.
		 */
		public boolean putStream(int attempt, int maxAttempts, int secsToWaitOnFail, byte[] data, String remotePath, StringBuffer errBuf){
			NodeTimer tmr = getTimer();
			if (!putStreamb(tmr, data, remotePath, errBuf)) {
				if (attempt > maxAttempts) return false;
				String msg = errBuf.toString().toUpperCase();
				if ((msg.indexOf("ADDRESS ALREADY IN USE")> 0) ) {
					try {
						Thread.currentThread().sleep(secsToWaitOnFail);
					}catch (Exception aa) {}
					errBuf.setLength(0);
					return putStream((attempt+1), maxAttempts,secsToWaitOnFail, data, remotePath, errBuf);
				}				
				tmr.calc(false);
				tmr = getTimer();
				return putStream((attempt+1), maxAttempts,secsToWaitOnFail, data, remotePath, errBuf);
			}	
			tmr.calc(true);		
			return true;
		}
		public boolean putStreamb(NodeTimer tmr, byte[] data, String remotePath, StringBuffer errBuf) {
			WebdavResource resource = getResource(tmr, errBuf);
			if (resource == null) {
				return false;
			}
			try {
				String path;
				if (m_retention <= 0)
					path = remotePath;
				else
					path = remotePath + HTTP_RETENTION_STRING + m_retention;
				if (!resource.putMethod(path, data)) {
					String resp = resource.getStatusMessage();
					StringBuffer buf2 = new StringBuffer();
					boolean pth = getack(resource, remotePath,  buf2);
					if (pth) {
						m_log.logMessage(560, "Warning - A WebDAV error occurred - %1." , "A file specified in a PUT already exists (" + remotePath + ").", "");
						closeResource();
						return true;
					}else {
						if (buf2.length() > 0)
							errBuf.append("Error validating path after commitFile error - " + buf2.toString());
					}
					
					errBuf.append(resp + "--> Writing " +remotePath + " using address " + tmr.m_server);
					m_log.logMessage(560, "Warning - A WebDAV error occurred - %1." , errBuf.toString(), "");
					closeResource();
					return false;				
				}				
			}catch (Exception ie) {
				errBuf.append("IO Exception - " + ie.getMessage());
				m_log.logMessage(560, "Warning - A WebDAV error occurred - %1." , errBuf.toString(), "");
				closeResource();
				return false;
			}
			closeResource();
			return true;
		}
		
		/**
		 * Same retry rules as put; a failure other than the address error marks the node, and the
		 * next attempt picks its node through getTimer.
		 */
		public boolean get(int attempt, int maxAttempts, int secsToWaitOnFail, String localPath, String remotePath, StringBuffer errBuf){
			NodeTimer tmr = getTimer();
			if (!getb(tmr, localPath, remotePath, errBuf)) {
				if (attempt > maxAttempts) return false;
				String msg = errBuf.toString().toUpperCase();
				if ((msg.indexOf("ADDRESS ALREADY IN USE")> 0) ) {
					try {
						Thread.currentThread().sleep(secsToWaitOnFail);
					}catch (Exception aa) {}
					errBuf.setLength(0);
					return get((attempt+1), maxAttempts,secsToWaitOnFail, localPath, remotePath, errBuf);
				}				
				tmr.calc(false);
				return get((attempt+1), maxAttempts,secsToWaitOnFail, localPath, remotePath, errBuf);
			}
			tmr.calc(true);
			return true;
		}
		
		/**
		 * Downloads remotePath straight into the local file at localPath.
		 */
		public boolean getb(NodeTimer tmr, String localPath, String remotePath, StringBuffer errBuf) {
			WebdavResource resource = getResource(tmr, errBuf);
			if (resource == null) {
				return false;
			}
			try {
				File trgt = new File(localPath);
				if (!resource.getMethod(remotePath, trgt)) {
					errBuf.append(resource.getStatusMessage() + "--> Reading " + remotePath + " using address " + tmr.m_server);
					m_log.logMessage(560, "Warning - A WebDAV error occurred - %1." , errBuf.toString(), "");
					closeResource();
					return false;
				}
			} catch (Exception ex) {
				errBuf.append("WebDAV error " + ex.getMessage());
				m_log.logMessage(560, "Warning - A WebDAV error occurred - %1." , errBuf.toString(), "");
				closeResource();
				return false;
			}	
			closeResource();
			return true;		
		}
		
		/**
		 * A failure to connect, a 404 and other errors all return false, but only non-404 errors
		 * write to errBuf, which is how callers tell "missing" from "error". A 404 counts as a
		 * response from a healthy node; other false results mark the node failed.
		 */
		public boolean exists(String path, StringBuffer errBuf) {
			NodeTimer tmr = getTimer();
			WebdavResource resource = getResource(tmr, errBuf);
			if (resource == null) {
				tmr.calc(false);
				return false;
			}
			// The current path is saved and restored because the resource may stay cached for the
			// next call.
			String curPath = resource.getPath();
			try {
				resource.setPath(path);
				boolean ret = resource.exists();	
				resource.setPath(curPath);
				closeResource();
				return ret;			
			} catch (HttpException he) {
				if (he.getReasonCode() != 404) {
					errBuf.append("WebDAV error " + he.getReason());
					m_log.logMessage(560, "Warning - A WebDAV error occurred - %1." , errBuf.toString(), "");
				}
			} catch (Exception ex) {
				errBuf.append("WebDAV error " + ex.getMessage());
				m_log.logMessage(560, "Warning - A WebDAV error occurred - %1." , errBuf.toString(), "");
			}
			try {
				resource.setPath(curPath);
			}catch (Exception ee) {}
			closeResource();
			tmr.calc(errBuf.length() == 0);
			return false;
		}
		
		/**
		 * Same existence check on a resource the caller supplies, without touching node state or
		 * closing the resource.
		 */
		public boolean resourceExists(WebdavResource resource, String path, StringBuffer errBuf) {
			String curPath = resource.getPath();
			try {
				resource.setPath(path);
				boolean ret = resource.exists();	
				resource.setPath(curPath);
				return ret;			
			} catch (HttpException he) {
				if (he.getReasonCode() != 404) {
					errBuf.append("WebDAV error " + he.getReason());
					m_log.logMessage(560, "Warning - A WebDAV error occurred - %1." , errBuf.toString(), "");
				}
			} catch (Exception ex) {
				errBuf.append("WebDAV error " + ex.getMessage());
				m_log.logMessage(560, "Warning - A WebDAV error occurred - %1." , errBuf.toString(), "");
			}
			try {
				resource.setPath(curPath);
			}catch (Exception ee) {}
			return false;
		}

		/**
		 * Same retry rules as put, applied to writing the retention marker.
		 */
		public boolean setRetention(int attempt, int maxAttempts, int secsToWaitOnFail,String remotePath, long retention, StringBuffer errBuf){
			NodeTimer tmr = getTimer();
			if (!setRetentionR(tmr, remotePath, retention, errBuf)) {
				if (attempt > maxAttempts) return false;
				String msg = errBuf.toString().toUpperCase();
				if ((msg.indexOf("ADDRESS ALREADY IN USE")> 0) ) {
					try {
						Thread.currentThread().sleep(secsToWaitOnFail);
					}catch (Exception aa) {}
					errBuf.setLength(0);
					return setRetention((attempt+1), maxAttempts,secsToWaitOnFail, remotePath, retention, errBuf);
				}				
				tmr.calc(false);
				tmr = getTimer();
				return setRetention((attempt+1), maxAttempts,secsToWaitOnFail, remotePath, retention, errBuf);
			}	
			tmr.calc(true);		
			return true;
		}
		
		public boolean setRetentionR(NodeTimer tmr,String remotePath, long retention, StringBuffer errBuf) {
			WebdavResource resource = getResource(tmr, errBuf);
			if (resource == null) {
				return false;
			}
			try {
				// A retention of 0 or less is refused without sending anything to the server.
				if (retention <= 0) {								
					errBuf.append("invalid retention");
					m_log.logMessage(560, "Warning - A WebDAV error occurred - %1." , errBuf.toString(), "");
					return false;
				}
				// The marker is a retention.txt under remotePath holding "A+", the value and "s",
				// e.g. 3600 gives "A+3600s".
				if (!resource.putMethod(remotePath+"/retention.txt", "A+"+Long.toString(retention)+"s")) {
					String resp = resource.getStatusMessage();
					errBuf.append(resource.getStatusMessage() + "--> Writing " +remotePath + " using address " + tmr.m_server);
					m_log.logMessage(560, "Warning - A WebDAV error occurred - %1." , errBuf.toString(), "");
					closeResource();
					return false;				
				}				
			}catch (Exception ie) {
				errBuf.append("IO Exception - " + ie.getMessage());
				m_log.logMessage(560, "Warning - A WebDAV error occurred - %1." , errBuf.toString(), "");
				closeResource();
				return false;
			}
			closeResource();
			return true;
		}	
		
		/**
		 * Checks that remotePath can be read by downloading it to TEMPDIR as its name plus "_achk"
		 * and then deleting the copy; true means the GET worked.
		 */
		public boolean getack(WebdavResource resource,String remotePath, StringBuffer errBuf) {
			try {
				int idx = remotePath.lastIndexOf("/");				
				String lPath = m_tempDir + "/" +remotePath.substring(idx+1, remotePath.length()) + "_achk";
				File trgt = new File(lPath);
				if (!resource.getMethod(remotePath, trgt)) {
					return false;
				}
				trgt.delete();
			}catch (HttpException he) {
				errBuf.append("WebDAV error " + he.getReason());
				m_log.logMessage(560, "Warning - A WebDAV error occurred - %1." , errBuf.toString(), "");
				return false;
			} catch (Exception ex) {
				errBuf.append("WebDAV error " + ex.getMessage());
				m_log.logMessage(560, "Warning - A WebDAV error occurred - %1." , errBuf.toString(), "");
				return false;
			}
			return true;
		}

		/**
		 * There is no retry here: one failure returns false and counts against the node, and a
		 * success clears the node's failure count.
		 */
		public boolean delete(String remotePath, StringBuffer errBuf) {
			NodeTimer tmr = getTimer();
			WebdavResource resource = getResource(tmr, errBuf);
			if (resource == null) {
				tmr.calc(false);
				return false;
			}
			try {
				if (!resource.deleteMethod(remotePath)) {
					errBuf.append(resource.getStatusMessage() + "--> Deleting " + remotePath + " using address " + tmr.m_server);
					m_log.logMessage(560, "Warning - A WebDAV error occurred - %1." , errBuf.toString(), "");
					closeResource();
					tmr.calc(false);
					return false;
				}
			} catch (Exception ex) {
				errBuf.append("WebDAV error " + ex.getMessage());
				m_log.logMessage(560, "Warning - A WebDAV error occurred - %1." , errBuf.toString(), "");
				closeResource();
				tmr.calc(false);
				return false;
			}	
			closeResource();
			tmr.calc(true);
			return true;
		}
		
		/**
		 * Lists basePath and recurses into each collection, adding a row with the path and content
		 * length for every file found; a failure at any depth returns false.
		 */
		public boolean getInventory(String basePath, asysListSpool lSpool, int pos, StringBuffer errBuf) {
			NodeTimer tmr = getTimer();
			WebdavResource resource = getResource(tmr, errBuf);
			if (resource == null) {
				tmr.calc(false);
				return false;
			}
			try {
				String curPath = resource.getPath();
				resource.setPath(basePath);
				WebdavResource[] resources = resource.listWebdavResources();
				for (int i = 0; i < resources.length; i++) {
					WebdavResource rsrc = resources[i];
					String fPath = rsrc.getPath();
					if (rsrc.isCollection()) {
						if (!getInventory(fPath, lSpool, pos, errBuf)) {
							resource.setPath(curPath);
							closeResource();
							tmr.calc(false);
							return false;
						}
					} else {
						asysParmVector vec = new asysParmVector();
						// pos drops that many leading characters from the path; 0 keeps the full
						// path.
						if (fPath.length() > pos) {
							fPath = fPath.substring(pos);
						}
						vec.setValues(fPath, Long.toString(rsrc.getGetContentLength()), "", "");
						lSpool.addRow(vec);
					}
				}
				closeResource();
				resource.setPath(curPath);
			} catch (Exception ie) {
				errBuf.append("WebDAV error " + ie.getMessage());
				closeResource();
				tmr.calc(false);
				return false;
			}
			tmr.calc(true);
			return true;
		}

		/**
		 * Probes the next node by opening and closing a connection with NT credentials whatever
		 * SECURETYPE says; only a failure updates the node's state.
		 */
		public boolean checkStatus(StringBuffer errBuf) {
			NodeTimer tmr = getTimer();
			NTCredentials creds;
			try {
				creds = new NTCredentials(m_secureUser, m_securePswd, m_secureServer, m_secureDomain);
			    WebdavResource resource = new WebdavResource(tmr.m_server, creds);
				resource.close();
			} catch (Exception ie) {
				tmr.calc(false);
				errBuf.append("WebDAV error " + ie.getMessage());
				return false;
			}
			return true;
		}
		
		/**
		 * Returns the cached resource if there is one, whichever node tmr names; otherwise it
		 * connects to tmr.m_server with credentials chosen by m_secureType and caches the result.
		 * A connection error returns null with the reason in errBuf.
		 */
		private WebdavResource getResource(NodeTimer tmr, StringBuffer errBuf) {
			if (m_resource != null)
				return m_resource;
			try {
				if ( m_secureType ==1 ) {
					NTCredentials creds = new NTCredentials(m_secureUser, m_securePswd, m_secureServer, m_secureDomain);
					WebdavResource ret = new WebdavResource(tmr.m_server,creds);
					m_resource = ret;
					return ret;
				}else if ( m_secureType ==2 ) {
					UsernamePasswordCredentials creds = new UsernamePasswordCredentials(m_secureUser, m_securePswd);
					WebdavResource ret = new WebdavResource(tmr.m_server,creds);
					m_resource = ret;
					return ret;
				}
			    WebdavResource ret = new WebdavResource(tmr.m_server);
				m_resource = ret;
				return ret;

			} catch (Exception ie) {
				errBuf.append("WebDAV error " + ie.getMessage());
				return null;
			}
			
		}
		
		/**
		 * Drops the cached resource after each call when there are two or more nodes, so the next
		 * call takes the server that getTimer returns; with one node the resource stays cached.
		 */
		private void closeResource() {
			if (isMulti()) {
				try {
					m_resource.close();
				} catch (Exception e) {
					e.getMessage();
				}
				m_resource = null;
			}
		}
	}
}
