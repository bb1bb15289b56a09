/*
 * Acts as an archive media backend that keeps files as clips in a content-addressed pool through
 * the FPLibrary API, and stages them in local GET and PUT directories under a base directory.
 * initialize parses the configuration and opens one pool, which is shared through
 * m_scheduler.m_conMngr and reached by every handler and job through openPool. Get, put and
 * retention-update work runs in CenteraJob threads, started one at a time for single transactions
 * and up to ten at a time for lists. A put writes the received PUT file as a blob under a tag
 * named XTORM_TAG in a clip named XTORM_CLIP and stores the returned clip id in m_key; a get reads
 * that blob into GET/<clip id> and opens a stream on it for the sender. Failures become result
 * codes that setError turns into numbered messages, and the GET directory is aged out by
 * cleanGetDir once the byte counter m_currSize passes m_deletedSize.
 */
package com.melrelix.agents.archive;

import com.filepool.fplibrary.FPClip;
import com.filepool.fplibrary.FPFileInputStream;
import com.filepool.fplibrary.FPLibraryErrors;
import com.filepool.fplibrary.FPLibraryException;
import com.filepool.fplibrary.FPPool;
import com.filepool.fplibrary.FPPoolInfo;
import com.filepool.fplibrary.FPTag;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

//------------------------------------------------------------------------------
public class asysAgentArMediaEMCCentera extends asysAgentArMedia implements FPLibraryErrors
{
	/**
	 * Root of the local GET and PUT directories, with any single trailing slash removed; it stays
	 * empty when BASEDIR is missing or blank, and the paths built from it then start at "/GET" and
	 * "/PUT".
	 */
	private String m_baseDir = "";
	/**
	 * Pool addresses parsed from POOLADDRLIST; it stays null unless at least one non-blank address
	 * is found, and the whole array is passed to the FPPool constructor.
	 */
	private String[] m_addrList;
	/**
	 * Pool buffer size in bytes (configured in KB); 0 means the option is not set on the pool.
	 */
	private int m_bufferSize = 0;
	/**
	 * Pool timeout in milliseconds (configured in seconds); 0 means the option is not set.
	 */
	private int m_timeOut = 0;
	/**
	 * Number of configured addresses; put uses it as its number of write attempts.
	 */
	private int m_poolCount = 0;
	/**
	 * Default retention passed to setRetentionPeriod when a put job has no positive retention of
	 * its own; 0 means no period is set.
	 */
	private long m_retention = 0;
	/**
	 * Age in milliseconds after which cleanGetDir deletes a GET file; -1, and any value not above
	 * 0, turns age-based deletion off.
	 */
	private int m_deletedAge = 0;
	/**
	 * Running byte total that get jobs add to after each read; it is replaced with a new Long on
	 * every change and reset to 0 by cleanGetDir.
	 */
	private Long m_currSize = new Long(0);
	/**
	 * Threshold for m_currSize; the default Long.MAX_VALUE can never be exceeded, so without
	 * DELETEDSIZE cleanGetDir is never triggered.
	 */
	private Long m_deletedSize = new Long(Long.MAX_VALUE);
	/**
	 * Job type for CenteraJob, not a result code; it shares the value 4 with EMC_CHECKFILE_FAILED,
	 * but the two are never compared with each other.
	 */
	private static final int EMC_UPDATERETENTION  = 4;
	/**
	 * Result codes from here down are the values setError switches on to pick a message number;
	 * EMC_OK (0) means success.
	 */
	private static final int EMC_OK                  = 0;
	private static final int EMC_INV_FILEKEY         = 1;
	private static final int EMC_INV_CCLIP           = 2;
	private static final int EMC_INV_TAGNAME         = 3;
	private static final int EMC_CHECKFILE_FAILED    = 4;
	private static final int EMC_DELETE_FAILED       = 5;
	private static final int EMC_READ_FAILED         = 6;
	private static final int EMC_OPENPOOL_FAILED     = 7;
	private static final int EMC_WRITE_FAILED        = 8;
	private static final int EMC_NO_POOL_SPECIFIED   = 9;
	private static final int EMC_SERVER_ERROR        = 10;
	private static final int EMC_UPDRETENTION_ERROR  = 11;
	private static final int OTHER_ERROR	           = 12;
//------------------------------------------------------------------------------
	protected void initialize(Hashtable parms) throws Exception
	{
		m_baseDir = (String)parms.get("BASEDIR");
		if ((m_baseDir == null) || 
				(m_baseDir.trim().length() <= 0))
		{
			m_baseDir = "";
		}
		else
		{
			try
			{
				// Strips one trailing slash so that "/data/" plus "/GET" gives "/data/GET" rather
				// than "/data//GET".
				if (m_baseDir.charAt(m_baseDir.length() - 1) == '/')
				{
					m_baseDir = m_baseDir.substring(0, m_baseDir.length() - 1);
				}
				
				String szDir;
				File   dir;

				szDir = m_baseDir + "/GET";
				dir = new File(szDir);
				// Failures to create either directory are swallowed by the empty catch; later file
				// operations in those directories then fail on their own.
				dir.mkdirs();

				szDir = m_baseDir + "/PUT";
				dir = new File(szDir);
				dir.mkdirs();
			}
			catch (Exception e) { }
		}

		// The address list is comma-separated and blank entries are skipped, so " a, ,b " gives
		// {"a","b"} and m_poolCount 2.
		String szValue = (String)parms.get("POOLADDRLIST");
		if (szValue != null)
		{
			Vector vAddrs = new Vector();
			StringTokenizer tokens = new StringTokenizer(szValue, ",");
			while (tokens.hasMoreTokens())
			{
				String szToken = tokens.nextToken();
				if ((szToken == null) || (szToken.trim().length() <= 0))
					continue;
				szToken = szToken.trim();
				vAddrs.addElement(szToken);
			}
			if (vAddrs.size() > 0)
			{
				m_poolCount = vAddrs.size();
				m_addrList = new String[vAddrs.size()];
				for (int i = 0; i < vAddrs.size(); i++)
					m_addrList[i] = (String)vAddrs.get(i);
			}
			// Opens the pool now so the first transaction can reuse it; a failure is only logged,
			// and handlers try again through openPool.
			if (m_addrList != null)
			{
				StringBuffer errBuf = new StringBuffer();
				FPPool fpPool = openPool(errBuf);
				if (fpPool == null)
					m_log.logMessage(524, "openPool Error:%1", errBuf.toString(), "");
			}
		}
		
		// POOLBUFFERSIZE is in KB: 16 becomes 16384 bytes, while values below 4 or unparseable
		// text leave 0 and the option unset.
		szValue = (String)parms.get("POOLBUFFERSIZE");
		if (szValue != null)
		{
			try
			{
				m_bufferSize = Integer.parseInt(szValue);
				if (m_bufferSize < 4)
					m_bufferSize = 0;
				else
					m_bufferSize *= 1024;
			}
			catch(Exception e)
			{
				m_bufferSize = 0;
			}
		}
		
		// TIMEOUT is in seconds with a floor of 60: 120 becomes 120000 ms, and 30 or unparseable
		// text gives 0.
		szValue = (String)parms.get("TIMEOUT");
		if (szValue != null)
		{
			try
			{
				m_timeOut = Integer.parseInt(szValue);
				if (m_timeOut < 60)
					m_timeOut = 0;
				else
					m_timeOut *= 1000;
			}
			catch(Exception e)
			{
				m_timeOut = 0;
			}
		}

		// RETENTION is kept as parsed, with no unit conversion; unparseable text gives 0.
		szValue = (String)parms.get("RETENTION");
		if (szValue != null)
		{
			try
			{
				m_retention = Long.parseLong(szValue);
			}
			catch (Exception e)
			{
				m_retention = 0;
			}
		}

		// DELETEDAGE is in seconds and is stored in milliseconds, so 3600 becomes 3600000; missing
		// or unparseable gives -1.
		szValue = (String)parms.get("DELETEDAGE");
		if (szValue != null)
		{
			try
			{
				m_deletedAge = Integer.parseInt(szValue);
				m_deletedAge = (m_deletedAge * 1000);
			}
			catch (Exception e)
			{
				m_deletedAge = -1;
			}
		}
		else
		{
			m_deletedAge = -1;
		}
		// DELETEDSIZE is compared directly with the byte counter m_currSize; unparseable text
		// restores Long.MAX_VALUE.
		szValue = (String)parms.get("DELETEDSIZE");
		if (szValue != null)
		{
			try
			{
				m_deletedSize = new Long(szValue);
			}
			catch (Exception e)
			{
				m_deletedSize = new Long(Long.MAX_VALUE);
			}
		}
	}
//------------------------------------------------------------------------------
	protected void terminate()
	{
		// Closes the shared pool, and closePool clears m_conMngr, so a later openPool would create
		// a new pool.
		if (m_scheduler.m_conMngr != null)
			closePool((FPPool)m_scheduler.m_conMngr);
		
		// Deletes only plain files directly inside GET and then PUT; subdirectories are skipped
		// and failed deletions are ignored.
		String szDir = m_baseDir + "/GET";
		File dir = new File(szDir);
		if (dir.isDirectory() == true)
		{
			File[] files = dir.listFiles();
			
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isFile() == false)
					continue;
				File file = files[i].getAbsoluteFile();
				file.delete();
			}
		}

		szDir = m_baseDir + "/PUT";
		dir = new File(szDir);
		if (dir.isDirectory() == true)
		{
			File[] files = dir.listFiles();
			
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isFile() == false)
					continue;
				File file = files[i].getAbsoluteFile();
				file.delete();
			}
		}
	}	
//------------------------------------------------------------------------------
	private void cleanGetDir()
	{
		String szDir = m_baseDir + "/GET";
		File   dir = new File(szDir);
		long   modifiedTime;

		try {
			if (dir.isDirectory() == true)
			{
				File[] files = dir.listFiles();

				long curTime = System.currentTimeMillis();
				
				for (int i = 0; i < files.length; i++)
				{
					// The age is measured from the current time before directories are skipped
					// below.
					modifiedTime = curTime - files[i].lastModified();
					if (files[i].isFile() == false)
						continue;
					// A file is deleted only when age cleanup is on and the file is older than the
					// limit: with m_deletedAge 3600000, a file last modified two hours ago
					// (7200000 ms) is deleted.
					if ((m_deletedAge > 0) && 
							(modifiedTime > m_deletedAge))
					{
						File file = files[i].getAbsoluteFile();
						file.delete();
					}
				}
			}
		} catch(Exception e) { }
		// The counter is reset even when nothing was deleted or age cleanup is off, so the next
		// cleanup waits until gets again add more than m_deletedSize bytes.
		m_currSize = new Long(0);
	}
//------------------------------------------------------------------------------
	protected void handleGet(asysTransact trans, boolean bList)
	{
		// Uses the shared pool, or opens it; on failure the error is reported through setError and
		// recorded against the key of the single file or the first list entry.
		StringBuffer errBuf = new StringBuffer();
		FPPool fpPool = openPool(errBuf);
		if (fpPool == null)
		{
			trans.m_errMsg = errBuf.toString();
			setError(trans, EMC_OPENPOOL_FAILED);
			
			asysParmFile file1  = null;
			if (bList == false)
			{
				file1 = (asysParmFile)trans.m_data;
			}
			else
			{
				asysParmList list = (asysParmList)trans.m_data;
				// An empty list is replaced by a blank asysParmFile so the volume error line below
				// still has a file to read m_key from.
				if (list.count() > 0)
					file1 = (asysParmFile)list.get(0);
				else
					file1 = new asysParmFile();
			}
			m_volStatus.updateError(getVolume(file1.m_key), "Get error :: " + trans.m_errMsg);
			return;
		}
		if (bList == false)
		{
			asysParmFile file1  = (asysParmFile)trans.m_data;

			try
			{
				// The single-file job is started and joined at once, so this method returns only
				// after the job has responded or reported its own error.
				CenteraJob centeraJob = new CenteraJob(trans, file1, 1, fpPool, 0);
				centeraJob.start();
				centeraJob.join();
			}
			catch (Exception e)
			{
				// Only start or join can throw here; an exception thrown inside the job thread
				// does not reach join, and the job reports its own read errors.
				m_parent.respond(trans, 3, 505,
													 "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).", 
													 e.getMessage(),
													 file1.m_key);
				m_volStatus.updateError(getVolume(file1.m_key), "Get error :: " + e.getMessage());
			}
		}
		else
		{
			String srcfile = "";
			asysParmList list = (asysParmList)trans.m_data;
			
			int j = 0;
			int i = 0;
			// Runs at most ten jobs at once: when the array is full, all ten are joined before
			// slots are reused. Each batch's m_ret values are checked for failure.
			CenteraJob[] jobArray = new CenteraJob[10];
			boolean bFailed = false;

			for (i = 0; i < list.count(); i++)
			{
				asysParmFile file1 = (asysParmFile)list.get(i);
				if (m_baseDir.length() > 0)
					srcfile = m_baseDir + "/" + file1.m_key;
				else
					srcfile = file1.m_key;
			try
			{
					if (j >= 10)
					{
						for (int k = 0; k < 10; k++)
						{
							if (jobArray[k] != null)
							{
								jobArray[k].join();
								// A non-zero m_ret marks the list as failed; the failing job has
								// already passed its error to setError.
								if (jobArray[k].m_ret != 0) bFailed = true;
							}
						}
						j = 0;
					}
					jobArray[j] = new CenteraJob(trans, file1, 1, fpPool, 0);
					jobArray[j++].start();
				}
				catch (Exception e)
				{
					// On an exception, waits for every started job and then closes any streams
					// that jobs attached to the files before index i.
					for (int k = 0; k < 10; k++)
					{
						try
						{
							if (jobArray[k] != null) jobArray[k].join();
						}
						catch (Exception ex) { }
					}
					for (int k = 0; k < i; k++)
					{
						asysParmFile file2 = (asysParmFile)list.get(k);
						try
						{ 
							if (file2.hasStream() == true)
								file2.m_stream.close();
						}
						catch(Exception ex) { }
					}
					m_parent.respond(trans, 3, 505,
														 "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).", 
														 e.getMessage(),
														 file1.m_srcFile);
					m_volStatus.updateError(getVolume(file1.m_key), "Get error :: " + e.getMessage());
					return;
				}
			}
			// Joins the last batch; slots left over from an earlier batch were already joined, and
			// joining a finished thread returns at once.
			for (int k = 0; k < 10; k++)
			{
				try
				{
					if (jobArray[k] != null)
					{
						jobArray[k].join();
						if (jobArray[k].m_ret != 0) bFailed = true;
					}
				}
				catch(Exception ex) { }
			}
			if (bFailed == false)
			{
				// For a list, get does not respond per file, because trans.m_data is not an
				// asysParmFile, so this single response with m_type 4 covers every file.
				trans.m_type = 4;
				m_parent.respond(trans);
			}
			else
			{
				// On failure every stream opened by the jobs that succeeded is closed, and no
				// further response is sent from here.
				for (int x = 0; x < list.count(); x++)
				{
					asysParmFile file2 = (asysParmFile)list.get(x);
					try 
					{ 
						if (file2.hasStream() == true) file2.m_stream.close();
					} 
					catch(Exception e2) { }
				}
			}
		}

		// Triggers age cleanup once gets have added more bytes than DELETEDSIZE allows.
		if (m_currSize > m_deletedSize)
			cleanGetDir();
	}
//------------------------------------------------------------------------------
	protected void handleFileExists(asysTransact trans)
	{
		asysParmNameValue     nvp = (asysParmNameValue)trans.m_parm;
		StringBuffer          errBuf = new StringBuffer();

		try {
			asysParmVector vparms = new asysParmVector();
			// Not-found results come back as EMC_OK with an "invalid" entry in vparms, so only
			// server-side failures reach setError.
			int rCode = EMCCenteraFileExists(nvp.m_value, vparms, errBuf);
			trans.m_data = vparms;
			if (rCode == EMC_OK)
				m_parent.respond(trans);
			else
			{
				// Appending "#" and the key lets setError, which sees an asysParmNameValue in
				// m_parm, split the key off the message again.
				errBuf.append("#" + nvp.m_value);
				trans.m_errMsg = errBuf.toString();
				setError(trans, rCode);
			}
			return;
		} catch(Exception e) {
			m_parent.respond(trans, 3, 517,
												 "An error occurred accessing a file for a FILEEXISTS operation (Error=%1) (File=%2).", 
												 e.getMessage(),
												 nvp.m_value);
		}
	}
//------------------------------------------------------------------------------
	protected void handleFilesExist(asysTransact trans)
	{
		// errBuf is shared by every key, so text appended for earlier keys that were reported as
		// "invalid" stays in it and is placed in front of the message of a later failing key.
		asysParmList list = new asysParmList();
		asysParmList rList = (asysParmList)trans.m_parm;

		StringBuffer errBuf = new StringBuffer();
		trans.m_data = list;
		for (int i = 0; i < rList.count(); i++)
		{
			asysParmNameValue nvp = (asysParmNameValue)rList.get(i);
			try {
				asysParmVector vparms = new asysParmVector();
				// The first real error ends the loop; the entries gathered so far stay in
				// trans.m_data, but the reply is then made by setError.
				int rCode = EMCCenteraFileExists(nvp.m_value, vparms, errBuf);
				if (rCode == EMC_OK)
					list.add(vparms);
				else
				{
					errBuf.append("#" + nvp.m_value);
					trans.m_errMsg = errBuf.toString();
					setError(trans, rCode);
					return;
				}
			} catch(Exception e) {
				m_parent.respond(trans, 3, 527,
													 "An error occurred accessing a file for a FILESEXIST operation (Error=%1) (File=%2).", 
													 e.getMessage(),
													 nvp.m_value);
				return;
			}
		}
		// One response covers the whole list of result vectors, in request order.
		m_parent.respond(trans);
		return;
	}
//------------------------------------------------------------------------------
	protected void handleGetInventory(asysTransact trans)
	{
		// Answers with error 529 without touching the pool; the two methods below do the same.
		m_parent.respond(trans, 3,
												 529, "This transaction is not implemented for EMC Centera.", "", "");
		return;
	}
//------------------------------------------------------------------------------
	protected void handleGetInventoryList(asysTransact trans)
	{
		m_parent.respond(trans, 3,
												 529, "This transaction is not implemented for EMC Centera.", "", "");
		return;
	}
//------------------------------------------------------------------------------
	protected void handleGetInventoryClose(asysTransact trans)
	{
		m_parent.respond(trans, 3,
												 529, "This transaction is not implemented for EMC Centera.", "", "");
		return;
	}
//------------------------------------------------------------------------------
	// Reads the clips of localFiles and attaches the resulting streams to filerFiles.
	protected int handleDirectGet(asysParmList localFiles, asysParmList filerFiles, StringBuffer errBuf)
	{
		// Reports through its return value instead of a response: -1 when all reads succeeded,
		// otherwise a failure index or EMC_OPENPOOL_FAILED.
		FPPool fpPool = openPool(errBuf);
		if (fpPool == null)
		{
			asysParmFile file1  = null;
			if (localFiles.count() > 0)
				file1 = (asysParmFile)localFiles.get(0);
			else
				file1 = new asysParmFile();
			// A temporary transaction is built only so that setError can format and report the
			// error; whether it is sent depends on that transaction's m_flags in
			// handleTransResponse.
			asysTransact trans = new asysTransact();
			trans.m_data = file1;
			trans.m_errMsg = errBuf.toString();
			setError(trans, EMC_OPENPOOL_FAILED);
			m_volStatus.updateError(getVolume(file1.m_key), "Get error :: " + trans.m_errMsg);
			return EMC_OPENPOOL_FAILED;
		}

		CenteraJob[] jobArray = new CenteraJob[10];
		// Index of the first file whose job failed; at a join, slot k below j holds file
		// i - j + k (the slots above were checked at the join before).
		int nFailed = -1;

		int j = 0;
		int i = 0;
		for (i = 0; i < localFiles.count(); i++)
		{
			asysParmFile srcFile  = (asysParmFile)localFiles.get(i);
			// filerFiles must hold at least as many entries as localFiles, because it is indexed
			// in step with them.
			asysParmFile destFile = (asysParmFile)filerFiles.get(i);

			try
			{
				// Each job gets its own transaction wrapping srcFile; since that m_data is an
				// asysParmFile, get responds on this fresh transaction with m_type 3.
				asysTransact trans = new asysTransact();
				trans.m_data = srcFile;
				if (j >= 10)
				{
					for (int k = 0; k < 10; k++)
					{
						if (jobArray[k] != null)
						{
							jobArray[k].join();
							// At a batch join j is 10, so slot k holds file i - 10 + k: at i = 20
							// a failure in slot 4 sets nFailed to 14, and only the first failure
							// is kept.
							if (jobArray[k].m_ret != 0 && nFailed == -1) nFailed = i - j + k;
						}
					}
					j = 0;
				}
				jobArray[j] = new CenteraJob(trans, srcFile, destFile, 3, fpPool, 0);
				jobArray[j++].start();
			}
			catch(Exception e)
			{
				for (int k = 0; k < 10; k++)
				{
					try
					{
						if (jobArray[k] != null) jobArray[k].join();
					}
					catch(Exception ex) { }
				}
				// Closes the streams that jobs attached to the destination files before index i;
				// srcFile is reused here, so the key in the message below is that of the last file
				// closed, or of the failing file when i is 0.
				for (int k = 0; k < i; k++)
				{
					try
					{ 
						srcFile = (asysParmFile)filerFiles.get(k);
						if (srcFile.hasStream() == true)
							srcFile.m_stream.close();
					}
					catch(Exception ex) { }
				}
				errBuf.append("Error=" + e.getMessage() + ", File=" + srcFile.m_key);
				m_volStatus.updateError(getVolume(srcFile.m_key), "Get error :: " + e.getMessage());
				// Returns the index of the file that failed to start; -1 means every file was
				// read.
				return i;
			}
		}
		for (int k = 0; k < 10; k++)
		{
			try
			{
				if (jobArray[k] != null)
				{
					jobArray[k].join();
					// At the end i equals the count: with 13 files, j is 3 and slots 0 to 2 hold
					// files 10 to 12, so a failure in slot 1 gives 11.
					if (jobArray[k].m_ret != 0 && nFailed == -1) nFailed = i - j + k;
				}
			}
			catch(Exception ex) { }
		}
		// Any failure closes every destination stream, so the caller gets either all streams or
		// none.
		if (nFailed != -1)
		{
			for (int x = 0; x < localFiles.count(); x++)
			{
				asysParmFile srcFile = (asysParmFile)filerFiles.get(x);
				try 
				{ 
					if (srcFile.hasStream() == true)
						srcFile.m_stream.close();
				} 
				catch(Exception ex2) { }
			}
		}
		if (m_currSize > m_deletedSize)
			cleanGetDir();
		return nFailed;
	}
//------------------------------------------------------------------------------
	protected synchronized void handlePreparePut(asysTransact trans, boolean bList)
	{
		// Each file is received into the local PUT directory under its unique id.
		if (bList == false)
		{
			asysParmFile file1 = (asysParmFile)trans.m_data;
			file1.m_localFile = m_baseDir + "/PUT/" + file1.m_uniqueId; 
		}
		else
		{
			asysParmList list = (asysParmList)trans.m_data;
			for (int i = 0; i < list.count(); i++)
			{
				asysParmFile file1 = (asysParmFile)list.get(i);
				file1.m_localFile = m_baseDir + "/PUT/" + file1.m_uniqueId; 
			}
		}
		m_parent.respond(trans);
	}
//------------------------------------------------------------------------------
	protected void handlePut(asysTransact trans, boolean bList)
	{
		long retention = 0;
		StringBuffer errBuf = new StringBuffer();
		// The type is reset before any response is sent on this transaction.
		trans.m_type = 0;
		// An error reported by the earlier transfer is passed back unchanged, and the pool is not
		// opened.
		if (trans.m_rCode != 0)
		{
			m_parent.m_compLog.logMessage(516, "An error was reported during file transfer for a PUT operation (%1).",
				trans.m_errMsg, "");
			m_parent.respond(trans);
			return;
		}			

		FPPool fpPool = openPool(errBuf);
		if (fpPool == null)
		{
			trans.m_errMsg = errBuf.toString();
			setError(trans, EMC_OPENPOOL_FAILED);
			
			asysParmFile parmFile  = null;
			if (bList == false)
			{
				parmFile = (asysParmFile)trans.m_data;
			}
			else
			{
				asysParmList list = (asysParmList)trans.m_data;
				if (list.count() > 0)
					parmFile = (asysParmFile)list.get(0);
				else
					parmFile = new asysParmFile();
				}
			m_volStatus.updateError(getVolume(parmFile.m_key), "Put error :: " + trans.m_errMsg);
			return;
		}

		if (bList == true)
		{
			boolean bFailed = false;
			asysParmList list = (asysParmList)trans.m_data;
			
			// The retention passed to each job is the largest seen so far, not over the whole
			// list: retentions 10, none, 30 give the jobs 10, 10 and 30.
			long maxRetention = 0;

			CenteraJob[] jobArray = new CenteraJob[10];
			int j = 0;
			for (int i = 0; i < list.count(); i++)
			{
				asysParmFile file1 = (asysParmFile)list.get(i);

				// A file that cannot be finalized gets an immediate error response; later files
				// are not started, and bFailed stops the final response.
				if (file1.finalizeFile(errBuf) == false) {
					m_parent.respond(trans, 3, 506,
					"An error occurred creating or writing a new file for a PUT operation (%1).", errBuf.toString());
					m_volStatus.updateError(getVolume(file1.m_key), "Put error :: " + errBuf.toString());
					bFailed = true;
					break;
				}
				if (file1.m_filters.length() > 0)
				{
					StringBuffer filters = new StringBuffer(file1.m_filters);
					StringBuffer filterParms = new StringBuffer(file1.m_filterParms);
					
					// getRetention removes $RETENTION$ and its parameter from the buffers, so
					// handlePutFilter gets only the remaining filters.
					retention = getRetention(filters, filterParms);
					if (retention > maxRetention)
						maxRetention = retention;

					// When a filter fails, the local file is deleted and the started jobs are
					// awaited, and the method returns without a response of its own.
					if (handlePutFilter(trans, file1.m_localFile, filters.toString(), filterParms.toString(), null, i) == false)
					{
						try { 
							File file = new File(file1.m_localFile);
							file.delete();
						} catch(Exception ex) { }

						for (int k = 0; k < 10; k++)
						{
							try
							{
								if (jobArray[k] != null) jobArray[k].join();
							}
							catch(Exception ex2) { }
						}
						return;
					}
				}
				// j is set back to 0 only after all ten joins have finished.
				if (j >= 10)
				{
					try
					{
						for (int k = 0; k < 10; k++)
						{
							if (jobArray[k] != null)
							{
								jobArray[k].join();
								if (jobArray[k].m_ret != 0)
									bFailed = true;
							}
						}
						j = 0;
					}
					catch(Exception e) 
					{ ; }
				}
				// Type 2 is a put; it reads the file from m_localFile and stores the new clip id
				// in m_key.
				jobArray[j] = new CenteraJob(trans, file1, 2, fpPool, maxRetention);
				jobArray[j++].start();
			}
			for (int k = 0; k < 10; k++)
			{
				try
				{
					if (jobArray[k] != null)
					{
						jobArray[k].join();
						if (jobArray[k].m_ret != 0)
							bFailed = true;
					}
				}
				catch(Exception ex) { }
			}
			// A single success response covers the list; each failed put has already gone through
			// setError inside its job.
			if (bFailed == false)
				m_parent.respond(trans);
			return;
		}
		else
		{
			asysParmFile parmFile  = (asysParmFile)trans.m_data;
			if (parmFile.finalizeFile(errBuf) == false) {
				m_parent.respond(trans, 3, 506,
				"An error occurred creating or writing a new file for a PUT operation (%1).", errBuf.toString());
				m_volStatus.updateError(getVolume(parmFile.m_key), "Put error :: " + errBuf.toString());
				return;
			}
			if (parmFile.m_filters.length() > 0)
			{
				StringBuffer filters = new StringBuffer(parmFile.m_filters);
				StringBuffer filterParms = new StringBuffer(parmFile.m_filterParms);
				
				// With no $RETENTION$ filter this stays 0, and put falls back to m_retention.
				retention = getRetention(filters, filterParms);

				if (handlePutFilter(trans, parmFile.m_localFile, filters.toString(), filterParms.toString(), null, 0) == false)
				{
					try { 
						File file = new File(parmFile.m_localFile);
						file.delete();
					} catch(Exception ex) { }
					return;
				}
			}
			try
			{
				// The job runs synchronously and responds by itself, since trans.m_data is an
				// asysParmFile here.
				CenteraJob centeraJob = new CenteraJob(trans, parmFile, 2, fpPool, retention);
				centeraJob.start();
				centeraJob.join();
			}
			catch(Exception e) { }
		}
	}
//------------------------------------------------------------------------------
	protected void handleDelete(asysTransact trans, boolean bList)
	{
		// An IndexOutOfBoundsException raised anywhere below ends the method silently, with no
		// response.
		try
		{
			StringBuffer errBuf = new StringBuffer();
			FPPool fpPool = openPool(errBuf);
			if (fpPool == null)
			{
				trans.m_errMsg = errBuf.toString();
				setError(trans, EMC_OPENPOOL_FAILED);
				
				asysParmFile parmFile  = null;
				if (bList == false)
				{
					parmFile = (asysParmFile)trans.m_data;
				}
				else
				{
					asysParmList list = (asysParmList)trans.m_data;
					if (list.count() > 0)
						parmFile = (asysParmFile)list.get(0);
					else
						parmFile = new asysParmFile();
					}
				m_volStatus.updateError(getVolume(parmFile.m_key), "Delete error :: " + trans.m_errMsg);
				return;
			}
			if (bList == false)
			{
				asysParmFile parmFile  = (asysParmFile)trans.m_data;
				try {
					// Deletes the clip whose id is the file's m_key.
					int rdeleteCode = EMCCenteraDelete(fpPool, parmFile, errBuf);
					if (rdeleteCode == EMC_OK) {
						// A success is sent to the requester only when m_flags is 2; otherwise
						// nothing is sent.
						handleTransResponse(trans, 0, 0, "", "", "");
						m_volStatus.updateDeletes(getVolume(parmFile.m_key), 1);
						return;
					}
					trans.m_errMsg = errBuf.toString();
					setError(trans, rdeleteCode);
					m_volStatus.updateError(getVolume(parmFile.m_key), "Delete error");
					return;
				} catch(Exception e) {
					handleTransResponse(trans, 3, 508,
															 "An error occurred deleting the file %1 from the archive (%2).", 
															 parmFile.m_key,
															 e.getMessage());
					m_volStatus.updateError(getVolume(parmFile.m_key), "Delete error :: " + e.getMessage());
					return;
				}
			}
			asysParmList list = (asysParmList)trans.m_data;

			// Deletes run one after another on this thread and stop at the first failure; clips
			// already deleted stay deleted and have been counted.
			for (int i = 0; i < list.count(); i++)
			{
				asysParmFile parmFile  = (asysParmFile)list.get(i);

				try {
					int rdeleteCode = EMCCenteraDelete(fpPool, parmFile, errBuf);
					if (rdeleteCode != EMC_OK) {
						// The "#key" suffix lets setError recover the failing key from the
						// message.
						errBuf.append("#" + parmFile.m_key);
						trans.m_errMsg = errBuf.toString();
						m_volStatus.updateError(getVolume(parmFile.m_key), "Delete error");
						setError(trans, rdeleteCode);
						return;
					} else
						m_volStatus.updateDeletes(getVolume(parmFile.m_key), 1);
				} catch(Exception e) {
					handleTransResponse(trans, 3, 508,
															 "An error occurred deleting the file %1 from the archive (%2).", 
															 parmFile.m_key,
															 e.getMessage());
					m_volStatus.updateError(getVolume(parmFile.m_key), "Delete error :: " + e.getMessage());
					return;
				}
			}
			handleTransResponse(trans, 0, 0, "", "", "");
		}
		catch(IndexOutOfBoundsException ex) { }
	}
//------------------------------------------------------------------------------
	protected void handleHealthStatus(asysTransact trans)
	{

		// EMCCenteraHealthStatus fills one parameter vector, which is added to the transaction's
		// list before the single response.
		asysParmList list = (asysParmList)trans.m_data;
		asysParmVector parms = new asysParmVector();
		EMCCenteraHealthStatus(trans, parms); 
		list.add(parms);
		m_parent.respond(trans);
	}
//------------------------------------------------------------------------------
	protected void handleGetInfo(asysTransact trans)
	{
		asysParmHashtable nvp = (asysParmHashtable)trans.m_parm;

		nvp.getValue("mountpt");
		StringBuffer errBuf = new StringBuffer();

		// The text is "total,free,usable", or empty when the pool cannot be opened or queried.
		String szInfo = EMCCenteraGetSpace(errBuf);
		if (szInfo == null)
			szInfo = "";
		if (szInfo != null)
		{
			// An empty string splits into a single empty element, so failures reach the branch
			// that sets all three values to "-1".
			String [] sizes = szInfo.split(",");
			if ((sizes == null) || 
				(sizes.length < 3))
			{
				m_parent.m_compLog.debug(0, "An error occurred accessing a physical file system for a GETINFO operation (%1)", errBuf.toString(), "");
				nvp.setValue("totalspace", "-1");
				nvp.setValue("freespace", "-1");
				nvp.setValue("usablespace", "-1");
			}
			else
			{
				nvp.setValue("totalspace", sizes[0]);
				nvp.setValue("freespace", sizes[1]);
				nvp.setValue("usablespace", sizes[2]);
			}
		}
		m_parent.respond(trans);
		return;
	}
//------------------------------------------------------------------------------
    private String EMCCenteraGetSpace(StringBuffer errBuf)
    {
        FPPool fpPool = openPool(errBuf);
		if (fpPool == null)
		{
            return "";
        }
        try {
            FPPoolInfo poolInfo = fpPool.getPoolInfo();
            long lTotal = poolInfo.getCapacity();
            long lFree  = poolInfo.getFreeSpace();
            // The free space is reported twice, as both free and usable: capacity 1000 and free
            // 400 give "1000,400,400".
            return (lTotal + "," + lFree + "," + lFree);
        }
        catch(FPLibraryException fe)
        {
            errBuf.append(fe.getErrorCode() + ", " + fe.getMessage());
        }
        return "";
    }
//------------------------------------------------------------------------------
	protected void handleControl(asysTransact trans)
	{
		String szFile = "";
		asysParmHashtable controls = (asysParmHashtable)trans.m_parm;
		// Control works on a single file only; its filters carry the new retention.
		asysParmFile parmFile  = (asysParmFile)trans.m_data;
		StringBuffer errBuf = new StringBuffer();

		FPPool fpPool = openPool(errBuf);
		if (fpPool == null)
		{
			trans.m_errMsg = errBuf.toString();
			setError(trans, EMC_OPENPOOL_FAILED);
			
			m_volStatus.updateError(getVolume(parmFile.m_key), "Control error :: " + trans.m_errMsg);
			return;
		}
		try
		{
			try
			{
				StringBuffer filters = new StringBuffer(parmFile.m_filters);
				StringBuffer filterParms = new StringBuffer(parmFile.m_filterParms);
					
				// Only a $RETENTION$ filter is handled; any other filter gives a retention of 0
				// and the "not supported filter" error below.
				long retention = getRetention(filters, filterParms);
				if (retention > 0)
				{
					if (retention > 0)
					{
						try
						{
							// Type 4 rewrites the clip with the new retention; the job responds or
							// calls setError by itself.
							CenteraJob centeraJob = new CenteraJob(trans, parmFile, EMC_UPDATERETENTION, fpPool, retention);
							centeraJob.start();
							centeraJob.join();
						}
						catch(Exception e)
						{
							String szErr = "CONTROL// retention error (" + e.getMessage() + ")";
							m_parent.respond(trans, 3, 506,
																	 "An error occurred creating or writing a new file for a PUT operation (%1).", 
																	 szErr);
							m_volStatus.updateError(getVolume(parmFile.m_key), "Control error :: " + szErr);
							return;
						}
					}
				}
				else
				{
					String szErr = "CONTROL// not supported filter:" + parmFile.m_filters;
					m_parent.respond(trans, 3, 506,
																			"An error occurred creating or writing a new file for a PUT operation (%1).", 
																			szErr);
					m_volStatus.updateError(getVolume(parmFile.m_key), "Control error :: " + szErr);
					return;
				}
			}
			catch (Exception e)
			{
				// Wrapping a cause in new Exception gives a message equal to the cause's toString,
				// and that text is what the outer catch reports.
				throw (new Exception(e));
			}
			catch (Throwable th)
			{
				throw (new Exception(th));
			}
		}
		catch (Exception e)
		{
			m_parent.respond(trans, 3, 506,
													 "An error occurred creating or writing a new file for a PUT operation (%1).", 
													 e.getMessage());
			m_volStatus.updateError(getVolume(parmFile.m_key), "Control error :: " + e.getMessage());
			return;
		}
	}
//------------------------------------------------------------------------------
	private boolean copyContent(asysParmFile parmFile, StringBuffer errBuf)
	{
		return(false);
	}
//------------------------------------------------------------------------------
	private void handleTransResponse(asysTransact trans, int rCode, int nMsgNbr, String szMsg,
																	 String szIns1, String szIns2)
	{
		// Flag 2 means the requester gets a response for success or error; otherwise a success is
		// silent and an error is only logged.
		if (trans.m_flags == 2)
		{
			if (rCode == 0)
				m_parent.respond(trans);
			else
				m_parent.respond(trans, rCode, nMsgNbr, szMsg, szIns1, szIns2);
		}
		else if (rCode != 0)
			m_parent.m_compLog.logMessage(nMsgNbr, szMsg, szIns1, szIns2);
	}
//------------------------------------------------------------------------------
	private String getVolume(String szKey)
	{
		// Every key maps to one fixed volume name, so all reads, writes, deletes and errors go to
		// a single status entry.
		return("EMCCentera");
	}
//------------------------------------------------------------------------------
	private int EMCCenteraDelete(FPPool fpPool, asysParmFile parmFile, StringBuffer errBuf)
	{
		int rCode = EMC_OK;
		String szFileId = parmFile.m_key;

		try {
			FPClip.Delete(fpPool, szFileId);
		}
		catch(FPLibraryException ex) {
			// The library's error code and message are kept in errBuf, while the returned value is
			// the local EMC_DELETE_FAILED.
			errBuf.append("Error Code=" + Integer.toString(ex.getErrorCode()) + 
										" Error Message=" + ex.getMessage());
			rCode = EMC_DELETE_FAILED;
		}
		return rCode;
	}
//------------------------------------------------------------------------------
	private int EMCCenteraFileExists(String szFilekey, 
		       asysParmVector parms, StringBuffer errBuf)
	{
			int rCode = EMC_OK;
			String szName;
			long size = 0;
			FPTag fpTag = null;
			FPTag fpTopTag = null;
			FPClip fpClip = null;
			FPPool fpPool  = null;
			String clipId = szFilekey;
			try
			{
				// Opens a separate pool for each call instead of using the shared one; it is
				// closed below with the clip.
				fpPool = new FPPool(m_addrList);
				fpClip = new FPClip(fpPool, clipId, 1);
				szName = fpClip.getName();
				// Only a clip named XTORM_CLIP is taken as a stored file; any other name gives
				// EMC_INV_CCLIP.
				if (szName.equalsIgnoreCase("XTORM_CLIP"))
				{
					// Walks the children of the top tag until one is named XTORM_TAG, closing each
					// tag it skips; the matching tag stays open for getBlobSize and is closed
					// below.
					fpTopTag = fpClip.getTopTag();
					fpTag = fpTopTag.getFirstChild();
					fpTopTag.Close();
					while(fpTag != null)
					{
						szName = fpTag.getTagName();
						if (szName.equalsIgnoreCase("XTORM_TAG"))
							break;
						FPTag lastTag = fpTag;
						fpTag = lastTag.getSibling();
						lastTag.Close();
					}
					if (fpTag == null)
						rCode = EMC_INV_TAGNAME;
					else
						size = fpTag.getBlobSize();
				}
				else
					rCode = EMC_INV_CCLIP;
			}
			catch(FPLibraryException ex) {
				// The listed library codes count as the file not being found
				// (EMC_CHECKFILE_FAILED), and any other code as EMC_SERVER_ERROR; errBuf records
				// the mapped local code, not the library's.
				rCode = ex.getErrorCode();
				if ((rCode == -10021) ||
					(rCode == -10017) ||
					(rCode == -10016) ||
					(rCode == -10022) ||
					(rCode == -10001))
					rCode = EMC_CHECKFILE_FAILED;
				else
					rCode = EMC_SERVER_ERROR;
				errBuf.append("Error Code=" + Integer.toString(rCode) + 
											" Error Message=" + ex.getMessage());
			}

			// Closes the tag, clip and pool in that order; if one Close throws, the ones after it
			// are skipped and the result becomes EMC_SERVER_ERROR.
			try
			{
				if (fpTag != null)
					fpTag.Close();
				if (fpClip != null)
					fpClip.Close();
				if (fpPool != null)
					fpPool.Close();
			}
			catch(FPLibraryException ex) {
				errBuf.append("Error Code=" + Integer.toString(ex.getErrorCode()) + 
											" Error Message=" + ex.getMessage());
				rCode = EMC_SERVER_ERROR;
			}
			if (rCode == EMC_OK)
				parms.setValues("valid", Long.toString(size), szFilekey);
			else
			{
				// Not-found outcomes become EMC_OK with an "invalid" entry so callers answer
				// normally: a clip with another name gives ("invalid", "0", key) and returns 0,
				// while server errors also get "invalid" but keep their code.
				if ((rCode == EMC_CHECKFILE_FAILED) ||
						(rCode == EMC_INV_CCLIP) ||
						(rCode == EMC_INV_TAGNAME))
					rCode = EMC_OK;
				parms.setValues("invalid", Long.toString(size), szFilekey);
			}
			return rCode;
	}
//------------------------------------------------------------------------------
	private void EMCCenteraHealthStatus(asysTransact trans, asysParmVector parms)
	{
		try
		{
			FPPool fpPool  = null;
			boolean error = false;
			String szName = "";
			
			// Each address is opened alone and closed at once; each address that fails gets a
			// setValues call with status "5".
			for (int i = 0; i < m_addrList.length; ++i) {
				String szPool = m_addrList[i];
				try {
					fpPool = new FPPool(szPool);
				if(fpPool != null)
						{
							fpPool.Close();
							fpPool = null;
					}
				} catch(Exception e) {
					parms.setValues(m_parent.m_type, m_parent.m_name, "Unable to open connection with " + szPool + " Error:" + e.getMessage(), 
												"5");
					error = true;
				}
			}
			// The "running normally" entry with status "1" is written only when every address
			// opened.
			if(error == false)
				parms.setValues(m_parent.m_type, m_parent.m_name, "running normally...", 
												"1");
		} catch(NullPointerException e)
		{
			return ;
		}
	}
//------------------------------------------------------------------------------
	private void setError(asysTransact trans, int rCode)
	{
		trans.m_rCode = 3;
		int nMsgNbr = 0;
		String szMsg = "";
		String szIns1 = "";
		String szIns2 = "";
		String szKey = "";

		asysParmFile parmFile = null;
		// The class names are compared exactly, so subclasses of these types do not match.
		if ((trans.m_data != null) &&
			  (trans.m_data.getClass().getName().equals(new String("com.melrelix.base.asysParmFile"))))
		{
			parmFile = (asysParmFile)trans.m_data;
			szKey = parmFile.m_key;
		}
		else if (((trans.m_data != null) &&
				      (trans.m_data.getClass().getName().equals(new String("com.melrelix.base.asysParmList")))) ||
				     ((trans.m_parm != null) &&
				      (trans.m_parm.getClass().getName().equals(new String("com.melrelix.base.asysParmList")))) ||
		        ((trans.m_parm != null) &&
				      (trans.m_parm.getClass().getName().equals(new String("com.melrelix.base.asysParmNameValue")))))
		{
			// The key follows the last '#' of the error message.
			szKey = trans.m_errMsg;
			int nPos = szKey.lastIndexOf("#");
			if (nPos >= 0)
			{
				szKey = szKey.substring(nPos + 1);
				trans.m_errMsg = trans.m_errMsg.substring(0, nPos);
			}
		}
		// Codes with no case here, such as OTHER_ERROR, leave message number 0 and empty text but
		// still set rCode 3.
		switch(rCode) {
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
				szIns2 = trans.m_errMsg;
				break;
			case EMC_DELETE_FAILED:
				nMsgNbr = 522;
				szMsg = "Unable to delete file for C-Clip. File Key = %1. Error:%2.";
				szIns1 = szKey;
				szIns2 = trans.m_errMsg;
				break;
			case EMC_READ_FAILED:
				nMsgNbr = 523;
				szMsg = "Unable to read file for C-Clip. File Key = %1. Error:%2.";
				szIns1 = szKey;
				szIns2 = trans.m_errMsg;
				break;
			case EMC_OPENPOOL_FAILED:
				nMsgNbr = 524;
				szMsg = "Unable to open connection to cluster. Pool Address List = %1. Error:%2.";
				// The addresses are joined with commas and added after any key already found:
				// {"a","b"} with an empty key gives "a,b".
				for (int i = 0; i < m_addrList.length; ++i) {
					if (i != 0)
						szKey += ",";
					szKey += m_addrList[i];
				}
				szIns1 = szKey;
				szIns2 = trans.m_errMsg;
				break;
			case EMC_WRITE_FAILED:
				nMsgNbr = 525;
				szMsg = "Unable to write file for C-Clip. Element Id = %1. Error:%2.";
				// A write failure is identified by the element's unique id rather than by its key.
				if (parmFile != null)
					szKey = parmFile.m_uniqueId;
				szIns1 = szKey;
				szIns2 = trans.m_errMsg;
				break;
			case EMC_NO_POOL_SPECIFIED:
				nMsgNbr = 526;
				szMsg = "No connection pool address defined in conf.xml file.";
				break;
			case EMC_SERVER_ERROR:
				nMsgNbr = 528;
				szMsg = "EMC Centera server error. File Key = %1. Error:%2";
				szIns1 = szKey;
				szIns2 = trans.m_errMsg;
				break;
			case EMC_UPDRETENTION_ERROR:
				nMsgNbr = 535;
				szMsg = "Error updating retention period [%1] (%2).";
				szIns1 = szKey;
				szIns2 = trans.m_errMsg;
				break;
		}
		handleTransResponse(trans, 3, nMsgNbr, szMsg,
												szIns1,	szIns2);
	}
//------------------------------------------------------------------------------
	private FPPool openPool(StringBuffer errBuf)
	{
		FPPool Centera = null;

		// Returns the shared pool without locking when one is already stored.
		if (m_scheduler.m_conMngr != null)
		{
			Centera = (FPPool)m_scheduler.m_conMngr;
			return Centera;
		}

		// Creation and closePool share the m_scheduler lock, so a pool is not stored while another
		// thread is clearing it.
		synchronized(m_scheduler)
		{
			try
			{
				// The global options are set before the pool is created, so they apply to it.
				FPPool.setGlobalOption("embedding_threshold", 100*1024);
				FPPool.setGlobalOption("openstrategy", 1);
				Centera = new FPPool(m_addrList);
				System.out.println("Connection open OK to Centera.");
				// The buffer and timeout options are set only when configured, with values already
				// in bytes and milliseconds.
				if(m_bufferSize > 0)
					Centera.setOption("buffersize", m_bufferSize);
				if(m_timeOut > 0)
					Centera.setOption("timeout", m_timeOut);
				// The stored pool is reused by every handler and job until terminate or a put
				// retry closes it.
				m_scheduler.m_conMngr = Centera;
			}
			catch(FPLibraryException ex)
			{
				errBuf.append("Error Code=" + Integer.toString(ex.getErrorCode()) + " Error Message=" + ex.getMessage());
			}
			// Returns null on failure, with the library code and message in errBuf.
			return Centera;
		}
	}
//------------------------------------------------------------------------------
	private void closePool(FPPool fpPool)
	{
		synchronized(m_scheduler)
		{
			try
			{
				// The shared slot is cleared only after Close succeeds; if Close throws, m_conMngr
				// keeps its reference.
				if(fpPool != null)
				{
					fpPool.Close();
					m_scheduler.m_conMngr = null;
					System.out.println("Connection close OK to Centera.");
				}
			}
			catch(Exception e)
			{
			}
		}
	}
//------------------------------------------------------------------------------
	private long getRetention(StringBuffer filters, StringBuffer filterParms)
	{
		try{ 
			int idx = 0;
			long days = 0;
			
			// get filters
			String filterStr = filters.toString();
			String parms = filterParms.toString();
			// Without the $RETENTION$ marker it returns 0 and leaves both buffers unchanged.
			if (filterStr.indexOf("$RETENTION$") > -1) {
				// Splitting drops empty tokens; filters is rebuilt without the marker, and idx
				// records the marker's position.
				String [] fileNames = split(filterStr, ";");
				filters.delete(0, filters.length());
				for(int i=0; i < fileNames.length; i++) {
					String filterName = fileNames[i].trim();
					if (filterName.equalsIgnoreCase("$RETENTION$")) {
						idx = i;
					}
					else {
						// Separators are kept from the original positions, so "ZIP;$RETENTION$"
						// becomes "ZIP;" with a trailing semicolon.
						if ( i == fileNames.length-1)
							filters.append(fileNames[i]);
						else
							filters.append(fileNames[i]+";");
					}
				}

				// get filterParms
				String[] parmsToken = split(parms, ";");
				filterParms.delete(0, filterParms.length());
				try {
					// Only two positions are handled: if the marker is not first, the value is the
					// second parameter and the first is kept; otherwise the value is the first and
					// the second is kept. For example "ZIP;$RETENTION$" with "9;30" gives 30 days
					// and parameters "9".
					if (idx > 0) {
						// intValue keeps only the low 32 bits of the parsed long.
						days = Long.valueOf(parmsToken[1].trim()).intValue();
						filterParms.append(parmsToken[0]);
					}
					else {
						days = Long.valueOf(parmsToken[0].trim()).intValue();
						if (parmsToken.length > 1)
							filterParms.append(parmsToken[1]);
					}
				}
				catch(Exception e) {
					// Any parse or index failure gives 0 days, and filterParms stays cleared.
					e.printStackTrace();
					days = 0;
				}
			}
			return days;
		} catch (NullPointerException npe) {
			throw npe;
		}
	}
//------------------------------------------------------------------------------
	private boolean isInsideDir(File dir, File file)
	{
		try
		{
			// Canonical paths resolve ".." and links, so a key like "../x" ends up outside GET and
			// the check returns false.
			String szDir = dir.getCanonicalPath();
			String szFile = file.getCanonicalPath();
			// Adding the separator keeps a sibling such as "GET2/x" from counting as inside "GET";
			// the directory itself does not count as inside.
			return szFile.startsWith(szDir + File.separator);
		}
		catch (IOException e)
		{
			// A path that cannot be made canonical counts as outside.
			return false;
		}
	}
//------------------------------------------------------------------------------
	private String[] split(String src, String delimiter) {
		String token;
		Vector tokens = new Vector();
		// StringTokenizer skips empty tokens: "a;;b" gives {"a","b"} and "" gives an empty array.
		StringTokenizer st = new StringTokenizer(src, delimiter);
		while(st.hasMoreTokens()) {
			token = st.nextToken();
			tokens.add(token);
		}
		String[] result = new String[tokens.size()];
		for(int i=0; i < tokens.size(); i++) {
			result[i] = (String)tokens.get(i);
		}
		return result;
	}
//------------------------------------------------------------------------------
	class CenteraJob extends Thread
	{
		/**
		 * parmFile is the clip being worked on; parmFile1 is set only by the second constructor
		 * and receives the read stream for type 3.
		 */
		asysParmFile parmFile;
		asysParmFile parmFile1;
		asysTransact transact;
		int m_type;
		FPPool fppool;
		/**
		 * List callers read m_ret after join, and join makes the thread's writes visible to them.
		 */
		int m_ret = 0;
		/**
		 * Retention passed to put or updateRetention; 0 lets put use m_retention.
		 */
		long retention = 0;

		public CenteraJob(asysTransact trans, asysParmFile file1, int ntype, FPPool fpp, 
						  long nSecs)
		{
			super ("CenteraJob");
			transact = trans;
			parmFile = file1;
			m_type   = ntype;
			fppool   = fpp;
			retention = nSecs;
		}

		public CenteraJob(asysTransact trans, asysParmFile file1, asysParmFile file2, 
						  int ntype, FPPool fpp, long nSecs)
		{
			super ("CenteraJob");
			transact = trans;
			parmFile = file1;
			parmFile1 = file2;
			m_type   = ntype;
			fppool   = fpp;
			retention = nSecs;
		}
		// Job types: 1 = get, 2 = put, 3 = get into a second file, 4 = update retention.
		public void run()
		{	      
			// A type other than 1 to 4 makes the thread end without doing anything.
			if (m_type == 2)
				put(fppool, transact, parmFile);
			else if ( m_type == 1)
				get(fppool, transact, parmFile, null);
			else if ( m_type == 3)
				get(fppool, transact, parmFile, parmFile1);
			else if ( m_type == EMC_UPDATERETENTION)
			{
				updateRetention(fppool, transact, parmFile, retention);
			}
		}

//------------------------------------------------------------------------------
		private int updateRetention(FPPool fpPool, asysTransact trans, asysParmFile parmFile,
									long newRetentionPeriod)
		{
			int rCode = EMC_OK;
			String   clipId;
			FPClip fpClip = null;
			StringBuffer errBuf = new StringBuffer();
			try
			{
				clipId = parmFile.m_key;
				// The clip is opened by its id, which is the file's current key.
				fpClip = new FPClip(fpPool, clipId, 1);
				String szName = fpClip.getName();
				if (!szName.equalsIgnoreCase("XTORM_CLIP"))
				{
					rCode = EMC_INV_CCLIP;
				}
				else
				{
					// The key is cleared before the checks, so after this point a failure reports
					// an empty key; on success it is replaced by the id that Write returns.
					parmFile.m_key = "";
					long oldretention = fpClip.getRetentionPeriod();
					// A period of -1 is reported as forever and sets an error code, as does a new
					// period not longer than the old one; the clip is then not rewritten.
					if (oldretention == -1)
					{
						errBuf.append("The original retention period is forever. (oldRetention : " + oldretention + ")");
						rCode = EMC_UPDRETENTION_ERROR;
					}
					if (newRetentionPeriod > -1)
					{
						// The new period must be strictly longer: old 100 and new 100 gives the
						// error, while a new value of -1 skips this comparison.
						if (oldretention >= newRetentionPeriod)
						{
							errBuf.append("The new retention period should be bigger than the old one. (oldRetention : "
													+ oldretention + ", newRetention : " + newRetentionPeriod + ")");
							rCode = EMC_UPDRETENTION_ERROR;
						}
					}
					if (rCode == EMC_OK)
					{
						fpClip.setRetentionPeriod(newRetentionPeriod);
						// Writing the clip returns a new clip id, which becomes the file's key.
						clipId = fpClip.Write();
						parmFile.m_key = clipId;
					}
				}
			} catch(Exception e) {
				if (e instanceof FPLibraryException)
				{
					FPLibraryException ex = (FPLibraryException)e;
					errBuf.append("Error Code=" + Integer.toString(ex.getErrorCode()) + 
												" Error Message=" + ex.getMessage());
				}
				else
				{
					errBuf.append(e.getMessage());
				}
				rCode = EMC_UPDRETENTION_ERROR;
			}
			try
			{
				if (fpClip != null)
					fpClip.Close();
			}
			catch(FPLibraryException ex)
			{
				errBuf.append("Error Code=" + Integer.toString(ex.getErrorCode()) + 
											" Error Message=" + ex.getMessage());
				rCode = EMC_UPDRETENTION_ERROR;
			}
			// Reporting is done under the m_volStatus lock so that jobs running at the same time
			// update status and call setError one at a time.
			synchronized(m_volStatus)
			{
				if (rCode != EMC_OK)
				{
					errBuf.append("#" + parmFile.m_key);
					trans.m_errMsg = errBuf.toString();
					setError(trans,  rCode);
					m_volStatus.updateError( getVolume(parmFile.m_key), "Retention error :: " + errBuf.toString());
				}
				else
				{
					m_volStatus.updateWrites( getVolume(parmFile.m_key), 1);
					// Only a single-file transaction gets a response here; list callers send one
					// response after joining.
					if (trans.m_data instanceof asysParmFile)
					{
						m_parent.respond(trans);
					}
				}
			}
			return rCode;
		}
//------------------------------------------------------------------------------
		private int put(FPPool fpPool, asysTransact trans, asysParmFile parmFile)
		{
			m_ret = 0;
			String   clipId;

			File file = new File(parmFile.m_localFile);
			StringBuffer errBuf = new StringBuffer();

			// With no addresses configured nothing is written and the result is
			// EMC_NO_POOL_SPECIFIED.
			if (m_addrList != null)
			{
				// One attempt per configured address: with two addresses the write is tried at
				// most twice.
				int nTries = m_poolCount;
				FPFileInputStream iStream = null;
				FPTag fpTag = null;
				FPClip fpClip = null;
				FPTag fpMainTag = null;
				while(nTries-- > 0)
				{
					try
					{
						fpClip = new FPClip(fpPool, "XTORM_CLIP");
						// The job's retention wins over the configured default; if neither is
						// positive, no period is set on the clip.
						if (retention > 0)
						{
							fpClip.setRetentionPeriod(retention);						
						}
						else if (m_retention > 0)
						{
							fpClip.setRetentionPeriod(m_retention);						
						}

						fpMainTag = fpClip.getTopTag();
						// The blob goes under one new tag named XTORM_TAG below the top tag, which
						// is the layout get and EMCCenteraFileExists search for.
						fpTag = new FPTag(fpMainTag, "XTORM_TAG");
						fpMainTag.Close();
						fpMainTag = null;

						iStream = new FPFileInputStream(file);
						fpTag.BlobWrite( iStream, 2);
						clipId = fpClip.Write();
						// The clip id returned by Write becomes the file's key.
						parmFile.m_key = clipId;
					}
					catch(Exception e)
					{
						if (e instanceof FPLibraryException)
						{
							FPLibraryException ex = (FPLibraryException)e;
							// Reopen the pool and retry on this error code while attempts remain;
							// on the last one it is recorded as a failed write below.
							if (ex.getErrorCode() == -10020 && nTries > 0)
							{
								try
								{
									fpTag.Close();
									fpTag = null;
									iStream.close();
									iStream = null;
									fpClip.Close();
									fpClip = null;
									// closePool clears the shared slot, so openPool creates a new
									// shared pool that other jobs get on their next openPool call;
									// jobs that already hold the old pool keep using it.
									closePool(fpPool);
									fpPool = openPool(errBuf);
									continue;
								} catch(Exception ie) {
									continue;
								}
							}
							errBuf.append("Error Code=" + Integer.toString(ex.getErrorCode()) + 
														" Error Message=" + ex.getMessage());
							m_ret = EMC_WRITE_FAILED;
						}
						else
						{
							errBuf.append(e.getMessage());
							m_ret = EMC_WRITE_FAILED;
						}
					}
					// Reached after a success or a non-retried error, so the loop runs again only
					// through the continue above.
					break;
				}
				// Closes the tag, then the stream, then the clip; a failure here turns a
				// successful write into EMC_WRITE_FAILED.
				try
				{
					if (fpTag != null)
						fpTag.Close();
					if (iStream != null)
						iStream.close();
					if (fpClip != null)
						fpClip.Close();
				}
				catch(FPLibraryException ex)
				{
					errBuf.append("Error Code=" + Integer.toString(ex.getErrorCode()) + 
												" Error Message=" + ex.getMessage());
					m_ret = EMC_WRITE_FAILED;
				}
				catch(IOException ex)
				{
					errBuf.append(ex.getMessage());
					m_ret = EMC_WRITE_FAILED;
				}
			}
			else
			{
				m_ret = EMC_NO_POOL_SPECIFIED;
			}
			// The local PUT file is deleted whether or not the write succeeded.
			if (file != null)
			{
				file.delete();
				file = null;
			}

			synchronized(m_volStatus)
			{
				if (m_ret != 0)
				{
					errBuf.append("#" + parmFile.m_key);
					trans.m_errMsg = errBuf.toString();
					setError(trans, m_ret);
					m_volStatus.updateError(getVolume(parmFile.m_key), "Put error :: " + errBuf.toString());
				}
				else
				{
					m_volStatus.updateWrites(getVolume(parmFile.m_key), 1);
					if (trans.m_data instanceof asysParmFile)
					{
						m_parent.respond(trans);
					}
				}
			}
			return m_ret;
		}
//------------------------------------------------------------------------------
		private int get(FPPool fpPool, asysTransact trans, asysParmFile parmFile, 
				        asysParmFile parmFile1)
		{
			m_ret = 0;
			String   clipId;

			clipId = parmFile.m_key;
			// The GET directory caches each blob under its clip id, so repeated gets of the same
			// key reuse the file.
			parmFile.m_srcFile = m_baseDir + "/GET/" + clipId;
			
			FileOutputStream oStream = null;
			FPTag fpTag = null;
			FPClip fpClip = null;
			StringBuffer errBuf = new StringBuffer();

			File srcFile = new File(parmFile.m_srcFile);
			// A key that resolves outside GET is refused before any read, and the failure path
			// below then leaves that path untouched.
			if (isInsideDir(new File(m_baseDir + "/GET"), srcFile) == false)
			{
				m_ret = EMC_INV_FILEKEY;
			}
			else if ((parmFile.m_filters.equals("$SEGMENT$") == false) &&
		    	(srcFile.exists() == true))
			{
				long curTime = System.currentTimeMillis();
				srcFile.setLastModified(curTime);
			}
			else
			{
				try
				{
					fpClip = new FPClip(fpPool, clipId, 1);
                    String szName = fpClip.getName();
					if (szName.equalsIgnoreCase("XTORM_CLIP"))
					{
                        FPTag fpTopTag = fpClip.getTopTag();
						fpTag = fpTopTag.getFirstChild();
						fpTopTag.Close();
						// Same search as in EMCCenteraFileExists: skipped tags are closed, and the
						// matching one is closed after the read.
						while(fpTag != null)
						{
							szName = fpTag.getTagName();
							if (szName.equalsIgnoreCase("XTORM_TAG"))
								break;
							FPTag lastTag = fpTag;
							fpTag = lastTag.getSibling();
							lastTag.Close();
						}
						if (fpTag == null)
							m_ret = EMC_INV_TAGNAME;
						else
						{
							oStream = new FileOutputStream(new File(parmFile.m_srcFile));
							if (parmFile.m_filters.equals("$SEGMENT$"))
							{
								// filterParms holds "offset,length": "1024,4096" reads 4096 bytes
								// starting at 1024, while text with no comma makes substring throw
								// and gives EMC_READ_FAILED.
								int idx = parmFile.m_filterParms.indexOf(",");
								long lOffset = Long.parseLong(parmFile.m_filterParms.substring(0, idx).trim());
								long lReadSize = Long.parseLong(parmFile.m_filterParms.substring(idx+1).trim());
								fpTag.BlobReadPartial(oStream, lOffset, lReadSize, 0);
							}
							else
							{
								fpTag.BlobRead(oStream);
							}
						}
					}
					else
					{
						m_ret = EMC_INV_CCLIP;
					}
				}
				catch(Exception e)
				{
					if (e instanceof FPLibraryException)
					{
						FPLibraryException ex = (FPLibraryException)e;
						errBuf.append("Error Code=" + Integer.toString(ex.getErrorCode()) + 
													" Error Message=" + ex.getMessage());
									}
					else
						errBuf.append(e.getMessage());
					m_ret = EMC_READ_FAILED;
				}
			}
			// Closes the output file before the tag and clip; a failure here turns a good read
			// into EMC_READ_FAILED.
			try
			{
				if (oStream != null)
					oStream.close();
				if (fpTag != null)
					fpTag.Close();
				if (fpClip != null)
					fpClip.Close();
			}
			catch(FPLibraryException ex)
			{
				errBuf.append("Error Code=" + Integer.toString(ex.getErrorCode()) + 
											" Error Message=" + ex.getMessage());
				m_ret = EMC_READ_FAILED;
			}
			catch(IOException ex)
			{
				errBuf.append(ex.getMessage());
				m_ret = EMC_READ_FAILED;
			}
			if (m_ret == 0)
			{
				// Get filters run on the cached file except for type 3 and segment reads, and the
				// size of the file before filtering is added to the counter here.
				if (( m_type != 3) && 
						(parmFile.m_filters.length() > 0) && 
						(parmFile.m_filters.equals("$SEGMENT$") == false))
				{
					String szNewFile = "";
					szNewFile = handleGetFilter(trans, parmFile.m_srcFile, parmFile.m_filters, parmFile.m_filterParms);
					m_currSize = new Long(m_currSize.longValue() + new File(parmFile.m_srcFile).length() );
					// The filtered result replaces the path that the stream below is opened on.
					if (szNewFile.length() != 0)
						parmFile.m_srcFile = szNewFile;
					else
					{
						// handleGetFilter has responded with the error; m_ret tells list callers
						// this job failed. No volume status update is made.
						m_ret = OTHER_ERROR;
						return m_ret;
					}
				}
				// If opening the stream fails, the exception is ignored and no stream is attached;
				// the destination is parmFile1 for direct gets and parmFile otherwise.
				File nfile = new File(parmFile.m_srcFile);
				// open stream for sender
				try
				{
					FPFileInputStream inStream = new FPFileInputStream(nfile);
					if (parmFile1 == null)
					{
						parmFile.setStream(inStream);
						parmFile.m_size = nfile.length();
					}
					else
					{				
						parmFile1.setStream(inStream);
						parmFile1.m_size = nfile.length();
					}
				} 
				catch (Exception e) { }
				
				// Only a single-file transaction is answered here, with m_type 3.
				if (trans.m_data instanceof asysParmFile)
				{
					trans.m_type = 3;
					m_parent.respond(trans);
				}
				
				synchronized(m_volStatus)
				{
					m_volStatus.updateReads(getVolume(parmFile.m_key), 1);
				}
				// The final file's size is added too, so a filtered get counts both the original
				// and the filtered file.
				m_currSize = new Long(m_currSize.longValue() + nfile.length());
			}
			else
			{
				errBuf.append("#" + parmFile.m_key);
				trans.m_errMsg = errBuf.toString();
				setError(trans, m_ret);
				// The partial or cached GET file is deleted on failure, except when the key
				// resolved outside GET, because that path was never written.
				if (m_ret != EMC_INV_FILEKEY)
				{
					File file = new File(parmFile.m_srcFile);
					file.delete();
				}
			}
			return m_ret;
		}
	}//CenteraJob
}
