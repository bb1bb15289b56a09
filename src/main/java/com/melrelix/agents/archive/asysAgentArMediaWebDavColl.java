package com.melrelix.agents.archive;

import com.melrelix.agents.asysAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.webdav.lib.WebdavResource;

public final class asysAgentArMediaWebDavColl
{
	public static final int EX_UNAUTH = 0;
	public static final int EX_HTTP = 1;
	public static final int EX_FATAL = 2;
	public static final int EX_IO = 3;
	public static final int EX_DISCONNECT = 4;

	public static final int OK = 0;
	public static final int ERR = -1;
	public static final int FATAL_ERR = -2;

	public static final int EXIST	= 0;
	public static final int NOTEXIST = -1;

	// WebDAV Connection Manager
	private asysAgentArMediaWebDavConMngr m_conMngr = null;

	// Retention Period of file & directory
	public long m_retentionPeriod = 0;
	public boolean m_perFile = false;

	// node check interval, passed to the connection manager.
	public long m_nodecheck = 1000*60;

	// for recursive functions.
	private int m_recursiveCnt = 0;
	// the limit number of recursive calling application recovery process.
	private int m_recNum = 10;

	// set once the upload / collection creation succeeded, so a retry only redoes the retention step.
	private boolean m_putDone = false;
	private boolean m_mkColDone = false;

	private WebdavResource webdavResource = null;
	private String connectPoolName = "";

	/**
	 * Instances are made only inside this package. setCon and openCon must run before any remote
	 * call, since checkUri fails while webdavResource is null.
	 */
	asysAgentArMediaWebDavColl()
	{
	}

	// WebDAV Connection Manager Setting
	public void setCon(Object ConMngr)
	{
		// The node check interval must be copied before start() so that the manager runs with it;
		// later changes to m_nodecheck have no effect.
		m_conMngr = (asysAgentArMediaWebDavConMngr)ConMngr;
		if(m_conMngr != null){
			m_conMngr.m_nodecheck = m_nodecheck;
			m_conMngr.start();
		}
	}

	public void stop()
	{
		m_conMngr.stop();
	}

	/**
	 * open connection (wrapper function.)
	 * @param timeOut
	 * @param err
	 */
	public void openCon(int timeOut, StringBuffer err){

		err.setLength(0);
		// wait for more time in order to get WebDAV connection
		// from Connection Pools if it is necessary.

		// result
		boolean isDone = false;

		long pastTime = 0;
		long endTime;
		long startTime = asysAgent.getCurrentTimeMillis();

		// Polls the pool without sleeping until a connection arrives or more than timeOut seconds
		// have passed; on timeout webdavResource stays null and err holds the reason.
		while(!isDone){

			webdavResource = m_conMngr.getConnect(err);
			if(webdavResource == null){

				endTime = asysAgent.getCurrentTimeMillis();
				// Elapsed time is counted in whole seconds, so with timeOut 0 the loop keeps
				// polling until a full second has passed.
				pastTime = (endTime - startTime) / 1000;

				// Check connect timeout limit.
				if(timeOut < pastTime){

					err.append("Connection timeout. limit time " + timeOut + " seconds.");
					isDone = true;
				}
				continue;

			}

			// On success getConnect leaves the pool name in err. It is kept here because
			// setConnectionPoolError needs it to mark the failing pool, and err is then cleared.
			connectPoolName = err.toString();
			err.setLength(0);

			// OK
			isDone = true;
		}
	}

	/**
	 * close connection (wrapper function)
	 * @param lastRet
	 */
	public void closeCon(int lastRet){

		// lastRet is passed to the pool so it can judge the released connection; the pool name is
		// cleared so a later error cannot mark the old pool.
		m_conMngr.releaseConnect(webdavResource, lastRet);
		connectPoolName = "";
	}
	
	/**
	 * Maps an exception to an EX_* class and appends a message to err. Callers retry only when the
	 * result is EX_FATAL or higher, i.e. 5xx, codes below 100, non-HTTP errors and EX_IO or
	 * EX_DISCONNECT (405); 401 and other 4xx codes are never retried.
	 */
	private static int handleException(Exception ex
									   , StringBuffer err)
	{	 
		if (ex instanceof HttpException)
		{
			if (((HttpException)ex).getReasonCode() == HttpStatus.SC_METHOD_NOT_ALLOWED)
			{
				err.append("Warning: Not WebDAV-enabled?");
				return EX_DISCONNECT;
			}
			else if (((HttpException)ex).getReasonCode() == HttpStatus.SC_UNAUTHORIZED)
			{
				err.append("Warning: Unauthorized");
				return EX_UNAUTH;
			}
			else if (((HttpException)ex).getReasonCode() >= HttpStatus.SC_INTERNAL_SERVER_ERROR)
			{
				err.append("Warning: Server Error");
				return EX_FATAL;
			}
			else if (((HttpException)ex).getReasonCode() < HttpStatus.SC_CONTINUE)
			{
				err.append("Fatal Error: " + ex.getMessage());
				return EX_FATAL;
			}
			else
			{
				err.append("Warning: " + ex.getMessage());
				return EX_HTTP;
			}
		}
		else if (ex instanceof IOException)
		{
			err.append("Error: " + ex.getMessage());
			return EX_IO;
		}
		else
		{
			err.append("Fatal Error: " + ex.getMessage());
			return EX_FATAL;
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * get file name from the local directory path.
	 * @param path
	 */
	private static String getLocalTragetFileName(String path
			, String filename
			, StringBuffer err){
		
		String srcFileName = null;
		String tarFileName = null;
		
		// get file name from path
		StringTokenizer st = new StringTokenizer(path, "/\\");
		while (st.hasMoreTokens()){
			srcFileName = st.nextToken();
		}
		
		if(filename == null){
			err.append("Invalid local file.");
			return null;
		}
		
		// check local target directory.
		File targetFile = new File(filename);
		try{
			if(targetFile.isDirectory()){
				tarFileName = targetFile.getCanonicalPath() + "/" + srcFileName;
			} else {
				tarFileName = targetFile.getCanonicalPath();
			}
			
		} catch (IOException e){
			err.append(e.toString()+ ", " + e.getMessage());
			return null;
		}
		
		return tarFileName;
	}
	
	/**
	 * Get a file named by URI from an Webdav server
	 *
	 * @param path The relative/absolute URI of a remote collection entry
	 * @param filename The filename to save
	 * @param err Error DataBuffer
	 * @return int Error code
	 */
	
	public int get (String path
					, String filename
					, StringBuffer err){
		
		FileOutputStream fos = null;
		BufferedInputStream bis = null;
		
		// convert filename
		filename = 
			getLocalTragetFileName(path, filename, err);
		if(filename == null){
			m_recursiveCnt = 0;
			return ERR;
		}
		
		try{
			String src = checkUri(path);
			String dest = filename != null
						  ? filename
						  : URIUtil.getName(src.endsWith("/")
											? src.substring(0, src.length()-1)
											: src);

			// Obtain file name from the last slash
			int pos = src.lastIndexOf("/");
			
			// parent folder 
			String parentFolder = src.substring(0, pos + 1);
			
			webdavResource.setPath(parentFolder);
			
			// Let's check the file size before getting the file(=download).
			Vector basiclist = webdavResource.listBasic();
			
			if(basiclist == null){
				err.append(webdavResource.getStatusMessage());
				int res = webdavResource.getStatusCode();
				if (res >= HttpStatus.SC_INTERNAL_SERVER_ERROR 
					|| res < HttpStatus.SC_CONTINUE)
				{
					throw new IOException(err.toString());
				}
				
				m_recursiveCnt = 0;
				return ERR;
			}
					
			// get full size of the specific file on the webdav server.
			long fullSize = 0;
			for(int i = 0 ; i < basiclist.size(); i++){
				String[] longFormat = (String[])basiclist.elementAt(i);
				// Column 4 of a listBasic entry is compared as the name and column 1 is parsed as
				// the size; the entry matches only when the parent folder plus this name equals
				// src exactly.
				String tname = parentFolder + longFormat[4].trim();	
				if(tname.equals(src)){
					
					// get file size : longFormat[1].trim()
					fullSize = Long.parseLong(longFormat[1].trim());
					break;
				}
			}
			
			// File not exist
			if(fullSize == 0){
				System.out.println("WebDav - There is no file on WebDav named " + src);
				return ERR;
			}
			
			
			// check long -> int casting
			// ... at least, file size should be under 2.147 GB
			int tfsize = (int)fullSize;
			// The whole transfer is tracked as an int, so files of 2^31 bytes or more are rejected
			// instead of being truncated.
			if(tfsize != fullSize){
				System.out.println("WebDav file size changed from "
								   + fullSize
								   + " to "
								   + tfsize
								   + " not intentionally.");
				
				return ERR;
			}
			
			
			// Open the output file
			File file = new File(dest);

			//create a buffered file writer object
			fos = new FileOutputStream(file);

			// get file data
			bis = new BufferedInputStream(webdavResource.getMethodData(src));

			if(bis	== null){
				err.append(webdavResource.getStatusMessage());
				int res = webdavResource.getStatusCode();
				if (res >= HttpStatus.SC_INTERNAL_SERVER_ERROR 
					|| res < HttpStatus.SC_CONTINUE)
				{
					throw new IOException(err.toString());
				}
				
				m_recursiveCnt = 0;
				return ERR;
			}
			
			int nBufferSize = 512000;  // you will set suitable buffer size
			int  nLen = 0;	
			boolean done = false;
			byte[] buf = null;
			
			// check if out of memory
			try{
					
				// The buffer is at most 512000 bytes and shrinks to the file size for smaller
				// files, e.g. a 1000-byte file gets a 1000-byte buffer.
				if(tfsize > nBufferSize){
					buf = new byte[nBufferSize];
				} else {
					buf = new byte[tfsize];
				}
			
			} catch(OutOfMemoryError oome){
				err.append("[Out of memory]");
				
				if(bis != null){
					bis.close();
				}
				
				if(fos != null){
					fos.close();
				}
				
				return ERR;
			}
			
			int totalRead = 0;
			while(!done){

				int toRead = 0;
				// Never asks for more bytes than remain, so the loop stops at exactly tfsize even
				// if the stream holds more.
				if(tfsize - totalRead > nBufferSize){
					toRead = nBufferSize;
				} else {
					toRead = tfsize - totalRead;
				}
				
				nLen = bis.read(buf, 0, toRead);
				
				if(nLen > -1){
					totalRead += nLen;
					
					// write file
					if ( fos != null && nLen > 0) {
						fos.write(buf, 0, nLen);
					} 
					
					// check file size
					if(totalRead >= tfsize){
						done = true;
					}
					
				} else {
					
					// End of stream before tfsize bytes counts as a broken connection; the
					// IOException reaches the generic handler and, as EX_IO, triggers a reconnect
					// and retry.
					if(tfsize > totalRead){
						
						String msg = "WebDav '"
										+ connectPoolName
										+ "' is in abnormal situation"
										+ ", received file size is different,"
										+ " and it will be tried again.(rcnt:"
										+ m_recursiveCnt
										+ ")";

						// message
						System.out.println(msg);
						
						// retry acquiring resource again.
						throw new IOException(msg);
					}
					
					// reset flag.
					m_recursiveCnt = 0;
					return ERR;
				}
			}

			bis.close();
			bis = null;
				
			fos.close();
			fos = null;

			// reset flag.
			m_recursiveCnt = 0;
			return OK;

		}
		catch(SocketTimeoutException ste){
			// A timeout always reconnects and retries, whatever the HTTP state. Note that bis is
			// dropped here without being closed.
			try{
				bis = null;
				if(fos != null){
					fos.close();
				}
			}catch(IOException ioe) {
				// ignored
			}
		
			// release resource in the pool as we get an error
			// get a webdav resource again from pool.
			m_conMngr.setConnectionPoolError(connectPoolName);
			webdavResource = m_conMngr.getConnect(err);
			
			if(webdavResource != null){
				
				// run again.
				m_recursiveCnt++;
				if(m_recursiveCnt < m_recNum){
					return get(path, filename, err);
				}
			}
	
			m_recursiveCnt = 0;
			return ERR;
		}
		catch (Exception ex)
		{
			try{
				if(bis != null){
					bis.close();
				}
				
				if(fos != null){
					fos.close();
				}
			}catch(IOException ioe) {
				// ignored
			}
			
			int ret = handleException(ex, err);
			
			if(ret >= EX_FATAL){
				// release resource in the pool as we get an error
				// get a webdav resource again from pool.
				m_conMngr.setConnectionPoolError(connectPoolName);
				webdavResource = m_conMngr.getConnect(err);
				
				if(webdavResource != null){
					
					// run again.
					m_recursiveCnt++;
					if(m_recursiveCnt < m_recNum){
						return get(path, filename, err);
					}
				}
			}
			
			// handleException
			m_recursiveCnt = 0;
			return ERR;
		}
	}

	
	/**
	 * Is resource(file, directory) exist?
	 * @param path
	 * @return EXIST(0) for a collection, the content length for a file,
	 *         NOTEXIST(-1) if it does not exist, FATAL_ERR(-2) on error
	 */
	public long exist(String path, StringBuffer err){

		String currentPath = "";
		
		try{
			
			String target = "";	
			if(path != null){
				target = checkUri(path);
			} else {
				m_recursiveCnt = 0;
				err.append("Invalid path. It is null.");
				return FATAL_ERR;
			}
			
			currentPath = webdavResource.getPath();
			
			// test target path
			webdavResource.setPath(target); 	

			// check if 'target' exists.
			boolean ret = webdavResource.exists();

			if (ret){
				ret = webdavResource.isCollection();
				if(ret){
					m_recursiveCnt = 0;
					return EXIST;
				} else {				
					int res = webdavResource.getStatusCode();
					if (res >= HttpStatus.SC_INTERNAL_SERVER_ERROR 
						|| res < HttpStatus.SC_CONTINUE)
					{
						throw new IOException(err.toString());
					}
					
					m_recursiveCnt = 0;
					// For a non-collection the content length is returned, so a zero-length file
					// gives 0, which is the same value as EXIST; callers cannot tell that case
					// apart from a collection.
					return webdavResource.getGetContentLength();
				}
			} else {
				
				int res = webdavResource.getStatusCode();
				if (res >= HttpStatus.SC_INTERNAL_SERVER_ERROR 
					|| res < HttpStatus.SC_CONTINUE)
				{
					throw new IOException(err.toString());
				}
				
				m_recursiveCnt = 0;
				// recover the path.
				webdavResource.setPath(currentPath);
				err.append("Invalid path. It does not exist.");
				return NOTEXIST;
			}
			
		} catch (Exception ex)
		{			
			int ret = handleException(ex, err);
			
			// A 4xx HTTP failure other than 401 or 405 is treated as "does not exist", not as an
			// error.
			if(ret == EX_HTTP){
				m_recursiveCnt = 0;
				return NOTEXIST;
			} 

			try{
				// recover the path.
				webdavResource.setPath(currentPath);
			} catch(Exception be){
				// ignored
			}
			
			if(ret >= EX_FATAL){
				// release resource in the pool as we get an error
				// get a webdav resource again from pool.
				m_conMngr.setConnectionPoolError(connectPoolName);
				webdavResource = m_conMngr.getConnect(err);
				
				if(webdavResource != null){
					
					// run again.
					m_recursiveCnt++;
					if(m_recursiveCnt < m_recNum){
						return exist(path, err);
					}
				}
			}
			
			// handleException
			m_recursiveCnt = 0;
			return FATAL_ERR;
		}
	}

	/**
	 * Returns the remote target as the collection path plus the last segment of the local
	 * filename. The target must be an existing collection; otherwise null is returned and the
	 * resource path is restored.
	 */
	private String getRemoteTragetFileName(String filename
			, String path
			, StringBuffer err) throws Exception{
		
		String srcPathName = null;
		String target = null;
		
		// get file name from path
		StringTokenizer st = new StringTokenizer(filename, "/\\");
		while (st.hasMoreTokens()){
			srcPathName = st.nextToken();
		}

		try{
			if(path != null){
				target = checkUri(path);
			} else {
				err.append("Invalid path. It is null.");
				return null;
			}
			
			String currentPath = webdavResource.getPath();
			
			// test target path
			webdavResource.setPath(target);

			// check if 'target' exists.
			boolean ret = webdavResource.exists();

			if (ret){
				
				if(webdavResource.isCollection()){
					target += "/" + srcPathName;
				} else {
					
					// error
					// recover the path.
					webdavResource.setPath(currentPath);
					err.append("Invalid path. It's not a collection.");
					return null;
				}
			} else {
				
				int res = webdavResource.getStatusCode();
				if (res >= HttpStatus.SC_INTERNAL_SERVER_ERROR 
						|| res < HttpStatus.SC_CONTINUE)
					{
					throw new IOException(err.toString());
				}
				
				// recover the path.
				webdavResource.setPath(currentPath);
				err.append("Invalid path. It does not exist.");
				return null;
			}
			
		} catch(Exception e){
		
			throw e;
		}
		
		return target;
	}
	
	/**
	 * Puts a file to an Webdav server.
	 *
	 * @param filename The file to put on the server
	 * @param path The relative/absolute URI of a remote collection
	 * @param err Exception buffer
	 * @return OK(0) on success, ERR(-1) on error, or the HTTP status code of a failed request
	 */
	public int put (String filename
					, String path
					, StringBuffer err){

		// default
		int res = OK;
		
		try{

			// get remote target file name
			String src = filename;
			String dest = getRemoteTragetFileName(filename
					, path
					, err);
			if(dest == null){
				m_recursiveCnt = 0;
				return ERR;
			}
			
			// upload local file to remote webdav folder
			boolean ret = false;
			
			// After a successful upload a retry skips the upload and only redoes the retention
			// write, so the file is not sent twice.
			if(!m_putDone){
			
				File file = new File(src);
				if (!file.exists()){
					
					// file doesn't exists.
					m_recursiveCnt = 0;
					err.append("Warning: File not exists");
					return ERR;
				}
	
				ret = webdavResource.putMethod(dest, file);
				if (ret){
					res = OK;
					m_putDone = true;
				} else {				
					err.append(webdavResource.getStatusMessage());
					// A non-5xx failure status is returned to the caller as is, e.g. 403; it is
					// not mapped to ERR.
					res = webdavResource.getStatusCode();
					if (res >= HttpStatus.SC_INTERNAL_SERVER_ERROR 
						|| res < HttpStatus.SC_CONTINUE)
					{
						throw new IOException(err.toString());
					}

					// reset flag.
					m_recursiveCnt = 0;
					return res;
				}
			}

			// put retention period data
			if(m_perFile == true && m_retentionPeriod != 0){
				// Retention is written under the metadata tree, found by replacing the first
				// "fcfs_data" in the destination with "fcfs_metadata", as the text "A+<seconds>s",
				// e.g. 3600 becomes "A+3600s".
				String metaLoc = dest.replaceFirst("fcfs_data", "fcfs_metadata");
				webdavResource.setPath(metaLoc);
				ret = webdavResource.putMethod(metaLoc + "/retention.txt"
											   ,"A+" + Long.toString(m_retentionPeriod) + "s");
				if(ret){
					res = OK;
				} else {
					err.append(webdavResource.getStatusMessage());
					res = webdavResource.getStatusCode();
					if (res >= HttpStatus.SC_INTERNAL_SERVER_ERROR 
						|| res < HttpStatus.SC_CONTINUE)
					{
						throw new IOException(err.toString());
					}
				}
			}

			// reset flag.
			m_putDone = false;

			// reset flag.
			m_recursiveCnt = 0;
			return res;
			
		} catch (Exception ex)
		{
			int ret = handleException(ex, err);
			
			if(ret >= EX_FATAL){
				
				// release resource in the pool as we get an error
				// get a webdav resource again from pool.
				m_conMngr.setConnectionPoolError(connectPoolName);
				webdavResource = m_conMngr.getConnect(err);
				
				if(webdavResource != null){
					
					// run again.
					m_recursiveCnt++;
					if(m_recursiveCnt < m_recNum){
						return put(filename, path, err);
					}
				}
			}

			
			// reset flag.
			m_putDone = false;

			// reset flag.
			m_recursiveCnt = 0;
			return ERR;
		}
	}
			
	/**
	 * Deletes the resource from an Webdav server
	 *
	 * @param path The relative/absolute URI of a remote resource
	 * @return If success, return true, otherwise return false.
	 */
	public boolean delete(String path, StringBuffer err)
	{
		try
		{
			boolean ret;
			path = checkUri(path);
			ret = webdavResource.deleteMethod(path);
			
			if (ret)
			{
				// reset flag.
				m_recursiveCnt = 0;
				return true;
			}
			
			else
			{
				err.append(webdavResource.getStatusMessage());
				int res = webdavResource.getStatusCode();
				
				// reset flag.
				if (res == HttpStatus.SC_NOT_FOUND)
				{
					m_recursiveCnt = 0;
					return true;
				}
				else if (res >= HttpStatus.SC_INTERNAL_SERVER_ERROR 
						|| res < HttpStatus.SC_CONTINUE)
				{
					throw new IOException(err.toString());
				}
				
				// reset flag.
				m_recursiveCnt = 0;
				return false;
			}
		}
				
		catch (Exception ex)
		{
			int ret = handleException(ex, err);
			
			if(ret >= EX_FATAL){
				// release resource in the pool as we get an error
				// get a webdav resource again from pool.
				m_conMngr.setConnectionPoolError(connectPoolName);
				webdavResource = m_conMngr.getConnect(err);
				
				if(webdavResource != null){
					
					// run again.
					m_recursiveCnt++;
					if(m_recursiveCnt < m_recNum){
						return delete(path, err);
					}
				}
			}
			
			m_recursiveCnt = 0;
			return false;
		}
	}
	
	/**
	 * Writes the retention period to the metadata location of the given path.
	 * @param path
	 * @param retention
	 * @return false if an exception occurred, otherwise true
	 */
	public boolean setRetention(String path, long retention, StringBuffer err){
			
			// default
			int res = OK;
			
			try{

				// put retention period data
				String metaLoc = path.replaceFirst("fcfs_data", "fcfs_metadata");
				webdavResource.setPath(metaLoc);
				
				boolean ret = webdavResource.putMethod(metaLoc + "/retention.txt"
							,"A+" + Long.toString(retention) + "s");
				if(ret){
					res = OK;

					// reset flag.
					m_recursiveCnt = 0;
					
				} else {
					err.append(webdavResource.getStatusMessage());
					res = webdavResource.getStatusCode();
					if (res >= HttpStatus.SC_INTERNAL_SERVER_ERROR 
						|| res < HttpStatus.SC_CONTINUE)
					{
						throw new IOException(err.toString());
					}
				}
	
				// Returns true for any non-exception outcome, including a 4xx failure of the PUT;
				// only exceptions give false. On success the counter is reset only in that branch.
				return true;
				
			} catch (Exception ex)
			{
				int ret = handleException(ex, err);
				
				if(ret >= EX_FATAL){
					
					// release resource in the pool as we get an error
					// get a webdav resource again from pool.
					m_conMngr.setConnectionPoolError(connectPoolName);
					webdavResource = m_conMngr.getConnect(err);
					
					if(webdavResource != null){
						
						// run again.
						m_recursiveCnt++;
						if(m_recursiveCnt < m_recNum){
							return setRetention(path, retention, err);
						}
					}
				}
				
				// reset flag.
				m_putDone = false;
	
				// reset flag.
				m_recursiveCnt = 0;
				return false;
			}
		}
				
	
	/**
	 * Creates a collection at the resource location given by 'path'
	 *
	 * @param path The relative/absolute URI of a remote collection
	 * @return boolean The result of the collection create
	 */
	public boolean mkcol (String path, StringBuffer err){
		
		boolean retVal = false;

		try{
			// After the collection exists, a retry redoes only the directory retention write and
			// skips MKCOL.
			if(!m_mkColDone){
				path = checkUri(path);
				retVal = webdavResource.mkcolMethod(path);
	
				if (!retVal){
					
					err.append(webdavResource.getStatusMessage());
					int res = webdavResource.getStatusCode();
					if (res >= HttpStatus.SC_INTERNAL_SERVER_ERROR 
						|| res < HttpStatus.SC_CONTINUE)
					{
						throw new IOException(err.toString());
					}
	
					// reset flag.
					m_recursiveCnt = 0;
					return retVal;
				}
				
				m_mkColDone = true;
			} 
			
			// for directory.
			if(m_perFile == false && m_retentionPeriod != 0){
				
				// put retention period data
				String metaLoc = path.replaceFirst("fcfs_data", "fcfs_metadata");
				webdavResource.setPath(path);
				retVal = webdavResource.putMethod(metaLoc + "/.directory-metadata/settings/retention.txt"
							,"A+" + Long.toString(m_retentionPeriod) + "s");
				if(!retVal){
					err.append(webdavResource.getStatusMessage());
					int res	= webdavResource.getStatusCode();
					if (res >= HttpStatus.SC_INTERNAL_SERVER_ERROR 
							|| res < HttpStatus.SC_CONTINUE)
					{
						throw new IOException(err.toString());
					}
				}
			}

			// reset flag.
			m_recursiveCnt = 0;
			m_mkColDone = false;
			return retVal;
			
		}
		catch (Exception ex){
			int ret = handleException(ex, err);
			
			if(ret >= EX_FATAL){
				// release resource in the pool as we get an error
				// get a webdav resource again from pool.
				m_conMngr.setConnectionPoolError(connectPoolName);
				webdavResource = m_conMngr.getConnect(err);
				
				if(webdavResource != null){
					
					// run again.
					m_recursiveCnt++;
					if(m_recursiveCnt < m_recNum){
						return mkcol(path, err);
					}
				}
			}
			
			m_recursiveCnt = 0;
			m_mkColDone = false;
			return false;
		} 
	}

	
	//
	// internal function
	//
	
	private String checkUri(String uri) throws Exception{
		String retVal = null;
		
		if (webdavResource == null)
			throw new IOException("Not connected yet.");
		// A null uri falls back to the resource's current path; the result is always normalized.
		if (uri == null)
		{
			try
			{
				retVal = webdavResource.getPath();
			}
			catch (Exception ex)
			{
				throw ex;
			}
		}
		else
			retVal = uri;
	
		return normalize(retVal);
	}

	private static String normalize(String path)
	{
		if (path == null)
			return null;
		
		// Create a place for the normalized path
		String normalized = path;
		if (normalized.indexOf('\\') >= 0)
			normalized = normalized.replace('\\', '/');
		// Every normalized path is absolute; a relative "a/b" becomes "/a/b".
		if (!normalized.startsWith("/"))
			normalized = "/" + normalized;
	
		while (true)
		{
			int index = normalized.indexOf("/./");
			if (index < 0)
				break;
			// Drops "/." and keeps the following slash, e.g. "/a/./b" becomes "/a/b".
			normalized = normalized.substring(0, index) + normalized.substring(index + 2);
		}
	
		while (true)
		{
			int index = normalized.indexOf("/../");
			if (index < 0)
				break;
			if (index == 0)
				return "/";
			int index2 = normalized.lastIndexOf('/', index - 1);
			// Removes the segment before "/../" together with it, e.g. "/a/b/../c" becomes "/a/c";
			// a path that starts with "/../" collapses to "/" as a whole.
			normalized = normalized.substring(0, index2) + normalized.substring(index + 3);
		}
		
		while (true)
		{
			int index = normalized.indexOf("//");
			if (index < 0)
				break;
			// Collapses repeated slashes one at a time, e.g. "/a//b" becomes "/a/b"; this runs
			// last because the earlier passes can leave doubled slashes behind.
			normalized = normalized.substring(0, index) + normalized.substring(index + 1);
		}
		
		return normalized;
	}
}
