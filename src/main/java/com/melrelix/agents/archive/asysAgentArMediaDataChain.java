/*
 * Stores, fetches and deletes archive files on a remote HTTP service for the archive agent, using
 * a local temporary directory as the staging area in both directions. initialize parses the
 * settings, creates the GET and PUT subdirectories of TEMPDIR and starts a GetDeleter thread that
 * the scheduler holds for later lookups. A GET downloads each key into a uniquely named file under
 * GET, optionally filters it and hands back a stream on it, then queues the file for timed
 * removal. A PUT first gets a path under PUT from handlePreparePut, then uploads the finished file
 * as a multipart POST and takes the reply body as the file's new key. Deletes go out as HTTP
 * DELETE requests, and all requests share one pooled HttpClient built on first use.
 */
package com.melrelix.agents.archive;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysListSpool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

public class asysAgentArMediaDataChain extends asysAgentArMedia
{
	
	/**
	 * Host part of BASEURL, with any port, after initialize strips the scheme prefix; every
	 * request passes it to URIBuilder.setHost.
	 */
	private String	m_baseUrl		= "";
	private String	m_scheme		= "http";
	/**
	 * Request path for uploads, and the prefix for download paths of the form m_basedir/key;
	 * defaults to /file when BASEDIR is missing or empty.
	 */
	private String	m_basedir		= "";
	private int		m_hashDirs		= 10;
	private int		m_secureType	= 1;
	private String	m_secureUser	= "";
	private String	m_user			= "";
	private String	m_securePswd	= "";
	 /**
	  * SECRETCODE setting; when non-empty it is sent as the X-SEC header and turns downloads from
	  * GET into POST requests.
	  */
	 private String m_secureCode = null;
	private String	m_secureServer	= "";
	/**
	 * Root of the GET and PUT staging directories, kept without a trailing slash; set to the empty
	 * string when TEMPDIR is missing or blank.
	 */
	private String	m_tempDir		= "";
	/**
	 * initialize overwrites this default, first with the size of allNodes and then with RETRIES
	 * when that is given.
	 */
	private int		m_retries		= 10;
	private int		m_retryWait		= 5000;
	private String  m_retention		= "";
	/**
	 * Path prefix for DELETE requests only, kept apart from m_basedir; defaults to /data.
	 */
	private String m_deletebase ="/data";
	/**
	 * Charset for the multipart body and for decoding every response body; set from CHARSET.
	 */
	private String m_charsetName="UTF-8";
	
	/**
	 * Only its size is read, by isMulti and by initialize when seeding m_retries.
	 */
	private Vector	allNodes		= new Vector();

	private int		m_pos;
	private int		m_hash;
	private int currNode=0;
	private int currHash=0;

	/**
	 * Sent unchanged as the X-Saving-Date header on uploads and downloads, and used by
	 * getDateFormat as a SimpleDateFormat pattern.
	 */
	private String m_dateformat="0";

	private Boolean bIsInitialized = false;		// IsInitialized flag
	private String sEncodedUserName;			// Encoded User Name
	private String sEncodedPassword;			// Encoded Password
	private String sHCPURLFilePath;				// HCP Base URL
	/**
	 * Shared by all requests; getResource builds it once, and each request method calls
	 * getResource while it is still null.
	 */
	private HttpClient mHttpClient;				// mHttClient Instance
	private int    m_connTimeOut = 60000;
	private int maxTotalConnections = 200;
	private int maxHostConnections = 20;
	private int idleTimeout = 120;
	private boolean	m_bBatch = false;
	/**
	 * Milliseconds a queued temporary file must wait before GetDeleter removes it; DELETEDAGE
	 * gives seconds, default one hour.
	 */
	private long			m_deletedAge = 0;

	public asysAgentArMediaDataChain()
	{
		m_pos = 0;
		m_hash = 0;
	}

	final String CRLF = "\r\n";
	final String HYPHENS = "--";
	/**
	 * Written between the multipart parts of every upload.
	 */
	final String BOUNDARY = "++--++";
	final String MIME_TYPE = "application/octet-stream";


	// Background thread that removes temporary files once they are older than m_deletedAge
	private class GetDeleter implements Runnable
	{
		/**
		 * ObjTimer entries in the order they were added, so the oldest is always at index 0;
		 * delete depends on this order to stop early.
		 */
		private Vector m_list;
		/**
		 * Cleared by stop(); run keeps its one-minute cycle going while this is set.
		 */
		private boolean	keepGoing = false;;
		
		/**
		 * Synchronized with delete, so request threads can queue paths while the deleter thread
		 * walks the list.
		 */
		public synchronized void addPath(String strPath)
		{
			ObjTimer time = new ObjTimer(strPath);
			m_list.addElement(time);
		}
		
		public synchronized void stop() {
			keepGoing = false;
		}
		
		/**
		 * Walks from the head of the list; a normal pass stops at the first entry not older than
		 * m_deletedAge, since every later entry is younger. With m_deletedAge 3600000, an entry
		 * queued 600000 ms ago stops the pass and stays. A forced pass removes every entry. A file
		 * that can't be deleted is still dropped from the list.
		 */
		public synchronized void delete(boolean bForce) {
			ObjTimer temp;
			long lCurrTime = System.currentTimeMillis();
			
			while(m_list.size() > 0)
			{
				temp = (ObjTimer)m_list.elementAt(0);
				if(!bForce && lCurrTime - temp.m_time <= m_deletedAge) return;
				
				try {
					File file= new File(temp.m_name);
					file.delete();
				} catch (Exception ex) {}
				m_list.removeElementAt(0);
			}
		}

		/**
		 * Runs a normal pass about once a minute; once stop() clears keepGoing, a final forced
		 * pass removes every file still queued.
		 */
		public void run()
		{
			while(keepGoing) {
				try {
					Thread.currentThread().sleep(60000);
					delete(false);
				} catch (Exception ex) {}
			}

			delete(true);
		}

		/**
		 * Each instance starts its own thread at construction, so initialize starts one new thread
		 * per call.
		 */
		public GetDeleter()
		{
			m_list = new Vector();
			keepGoing = true;
			
			// m_list and keepGoing are set before start, because run reads keepGoing and delete
			// reads m_list straight away.
			Thread thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Pairs a queued path with the time in milliseconds at which it was queued.
	 */
	private class ObjTimer {
		public String m_name	= "";
		public long m_time;

		public ObjTimer(String str) {
			m_name		= str;
			m_time		= System.currentTimeMillis();
		}
	}

	/**
	 * Removes the plain files directly inside the GET and PUT staging directories; subdirectories
	 * and their contents are left alone.
	 */
	protected void terminate()
	{
        String szFile = m_tempDir + "/GET";
        File f    = new File(szFile);

        if(f.isDirectory()) {

            File[] files = f.listFiles();
            for(int ii = 0; ii < files.length; ++ii) {
                if(files[ii].isFile()) {
                    File f2 = files[ii].getAbsoluteFile();
                    f2.delete();
                }
            }
        }

        szFile = m_tempDir + "/PUT";
        f    = new File(szFile);

        if(f.isDirectory()) {

            File[] files = f.listFiles();
            for(int ii = 0; ii < files.length; ++ii) {
                if(files[ii].isFile()) {
                    File f2 = files[ii].getAbsoluteFile();
                    f2.delete();
                }
            }
        }
	}
	
	/**
	 * When sbDescr holds a $RETENTION$ token, returns a retention number taken from sbUserID and
	 * rewrites both buffers in place; otherwise returns 0 and leaves them as they are. The token's
	 * position picks the field: descr "$RETENTION$;a" with user "30;bob" gives 30, user "bob" and
	 * descr "a". descr "a;$RETENTION$" with user "bob;30" gives 30, user "bob" and descr "a;". A
	 * field that isn't a number gives 0, with sbUserID left empty.
	 */
	private long getRetention(StringBuffer sbDescr, StringBuffer sbUserID)
	{
		long lRet = 0;
		
		try
		{
			String sDesc = sbDescr.toString();
			String sUser = sbUserID.toString();
			int ii;
			if(sDesc.indexOf("$RETENTION$")>-1) {
				String[] sArr = split(sDesc, ";");
				
				sbDescr.delete(0, sbDescr.length());
				for(ii=0; ii<sArr.length; ii++) {
					if(sArr[ii].trim().equalsIgnoreCase("$RETENTION$")) {
						// Records where the token sat; only whether this is zero matters below.
						lRet = ii;
						continue;
					}
					
					if(ii == sArr.length -1)
						sbDescr.append(sArr[ii]);
					else
						sbDescr.append(sArr[ii]).append(";");
				}
				
				sArr = split(sUser, ";");
				
				sbUserID.delete(0, sbUserID.length());
				try {
					if(lRet > 0) {
						lRet = Long.valueOf(sArr[1].trim()).longValue();
						sbUserID.append(sArr[0]);
					}
					else {
						lRet = Long.valueOf(sArr[0].trim()).longValue();
						if(sArr.length > 1)
							sbUserID.append(sArr[1]);
					}
				}
				catch(Exception ex) {
					System.err.println(asysAgent.getCurrentTime());
					ex.printStackTrace();

					lRet = 0;
				}
			}
		}
		catch(NullPointerException ex)
		{ throw ex; }
		
		return lRet;
	}
	
	/**
	 * StringTokenizer drops empty fields, so "a;;b" gives two entries and an empty string gives a
	 * zero-length array.
	 */
	private String[] split(String str, String delimiter)
	{
		Vector		vRet	= new Vector();
		String[]	strRet	= null;
		
	    StringTokenizer sTok = new StringTokenizer(str, delimiter);

		while(sTok.hasMoreTokens()) {
			String sDum = sTok.nextToken();
			
			vRet.add(sDum);
		}
		
		strRet = new String[vRet.size()];
		
		for(int ii=0; ii<vRet.size(); ii++)
			strRet[ii] = (String)vRet.get(ii);
		
		return strRet;
	}

	/**
	 * Reads the settings in order, falling back to defaults for missing values, then creates the
	 * staging directories and the deleter thread.
	 */
	protected void initialize(Hashtable parms) throws Exception
	{
		String		value	= null;
		
		m_basedir	= (String)parms.get("BASEDIR");
		if(m_basedir == null || m_basedir.equalsIgnoreCase(""))
			m_basedir ="/file";
		m_deletebase = (String)parms.get("DELETEDIR");
		if(m_deletebase == null || m_deletebase.equalsIgnoreCase(""))
			m_deletebase ="/data";		
		m_baseUrl = (String)parms.get("BASEURL");
		// BASEURL may name its scheme (https://host:port, so that the secret code and the data
		// travel encrypted); without one it is http
		if (m_baseUrl != null && m_baseUrl.indexOf("://") > 0)
		{
			m_scheme = m_baseUrl.substring(0, m_baseUrl.indexOf("://"));
			m_baseUrl = m_baseUrl.substring(m_baseUrl.indexOf("://") + 3);
		}
		m_user		= (String)parms.get("USERID");
		if(m_user == null || m_user.equalsIgnoreCase(""))
			m_user ="SUPER";
		m_tempDir	= (String)parms.get("TEMPDIR");
		m_secureCode=(String)parms.get("SECRETCODE");
		if (m_tempDir != null && m_tempDir.trim().length() > 0) {
			try {
				// Only one trailing slash is removed, so paths built later from m_tempDir don't
				// hold a double separator; failures in mkdirs are ignored.
				if (m_tempDir.charAt(m_tempDir.length() - 1) == '/')
					m_tempDir = m_tempDir.substring(0, m_tempDir.length() - 1);
	
				String szFile = m_tempDir + File.separator + "GET";
				File abstractFile = new File(szFile);
	
				if (!abstractFile.exists())
					abstractFile.mkdirs();
	
				szFile = m_tempDir + File.separator + "PUT";
				abstractFile = new File(szFile);
	
				if (!abstractFile.exists())
					abstractFile.mkdirs();
			}
			catch (Exception ey) {
				;
			}
		}
		else
			m_tempDir = "";

		try{
			value = (String)parms.get("RETRYWAIT" );
			if(value!=null&&value.length()>0)
			{
				try {
					m_retryWait=Integer.parseInt(value);
				}
				catch (Exception e) {
					m_log.debug(1, "DataChain Initializing RETRYWAIT warning : %1", e.getMessage(),"");
				}
			}
			// A RETRIES value that isn't a number leaves this block for the outer catch, so every
			// setting read after it keeps its default.
			m_retries=allNodes.size();
			value = (String)parms.get("RETRIES" );
			if(value!=null&&value.length()>0)
			{
				m_retries=Integer.parseInt(value);
			}
			value = (String)parms.get("RETENTION");
			try {
				if(value != null) {
					// m_retentionPeriod goes to handlePut as a descriptor prefix; a value that
					// isn't a number sets it to -2, which handlePut reads as "no prefix".
					m_retentionPeriod = Integer.parseInt(value.trim());
					m_retention = value.trim();
				}
			}
			catch(Exception ex) {
				m_retentionPeriod = -2;
			}
			value = (String)parms.get("TIMEOUT");
			if (value!=null)
			{
				try {
					m_connTimeOut = Integer.parseInt(value) ;
				}
				catch (Exception e) {
					m_log.debug(1, "DataChain Initializing TIMEOUT warning : %1", e.getMessage(),"");
				}
			}
			value = (String)parms.get("MAXTOTALCONNECTIONS");
			if (value!=null)
			{
				try {
					maxTotalConnections = Integer.parseInt(value) ;
				}
				catch (Exception e) {
					m_log.debug(1, "DataChain Initializing MAXTOTALCONNECTIONS warning : %1", e.getMessage(),"");
				}
			}
			
			value = (String)parms.get("MAXHOSTCONNECTIONS");
			if (value!=null)
			{
				try {
					maxHostConnections = Integer.parseInt(value) ;
				}
				catch (Exception e) {
					m_log.debug(1, "DataChain Initializing MAXHOSTCONNECTIONS warning : %1", e.getMessage(),"");
				}
			}
			
			
			//connection idle timeout
			value = (String)parms.get("IDLETIMEOUT");
			if (value!=null)
			{
				try {
					idleTimeout = Integer.parseInt(value) ;
				}
				catch (Exception e) {
					m_log.debug(1, "Hcp Initializing warning : %1", e.getMessage(),"");
				}
			}
			

			value = (String)parms.get("MAXTOTALCONNECTIONS");
			if (value!=null)
			{
				try {
					maxTotalConnections = Integer.parseInt(value) ;
				}
				catch (Exception e) {
					m_log.debug(1, "DataChain Initializing MAXTOTALCONNECTIONS warning : %1", e.getMessage(),"");
				}
			}
			
			value = (String)parms.get("DATEFORMAT");
			if(value!=null&&value.length()>0)
			{
				
				m_dateformat = value;
			}
			value = (String)parms.get("CHARSET");
			if(value!=null&&value.length()>0)
			{
				m_charsetName =value;
			}
			
			value = (String)parms.get("DELETEDAGE");
			if(value != null) {
				try {
					// Seconds become milliseconds: 600 gives 600000. A value that isn't a number,
					// or no value, gives 3600000.
					m_deletedAge = Long.parseLong(value);
					m_deletedAge *= 1000;
				}
				catch(Exception ex) {
					m_deletedAge = 60*60*1000;
				}
			}
			else
				m_deletedAge = 60*60*1000;		

			
		}
		catch (Exception ex)
		{
			m_log.debug(0, "Initializing warning : %1", ex.getMessage(),"");
		}


		// The deleter is stored in a new table under THREAD_GETDELETER, which replaces whatever
		// m_conMngr held before; addDeleterPath reads it back from there.
		synchronized(m_scheduler) {
			Hashtable	htTmp = new Hashtable();  
			GetDeleter delThread =new GetDeleter();
			
			htTmp.put("THREAD_GETDELETER", delThread);
			m_scheduler.m_conMngr = htTmp;
		}
	}
	
	/**
	 * Requires initialize to have run, since the deleter is fetched from the scheduler's table and
	 * not from a field of this object.
	 */
	private void addDeleterPath(String strPath)
	{
		Hashtable	htTmp	= (Hashtable)m_scheduler.m_conMngr;
		GetDeleter delThread =(GetDeleter)htTmp.get("THREAD_GETDELETER");
		
		delThread.addPath(strPath);
	}

	/**
	 * The single case answers with type 3 and one stream; the list case downloads every entry in
	 * order and answers once with type 4, or with an error at the first failure.
	 */
	protected void handleGet(asysTransact trans, boolean isMulti)
	{
		StringBuffer	errors	= new StringBuffer();
		if(!isMulti)
		{
			asysParmFile	p1		= (asysParmFile)trans.m_data;
			String			key		= p1.m_key;

			try
			{
				int ii=key.lastIndexOf("/");
				// The name is the last path segment of the key plus the time and thread id, as in
				// abc_<millis>_<thread id>, so two threads fetching the same key don't write the
				// same file.
				String strFile = (m_tempDir + File.separator + "GET" +
					File.separator + key.substring(ii+1, key.length())+
					"_"+System.currentTimeMillis()+"_"+Thread.currentThread().getId());
				// The text after the first comma of m_filterParms becomes the expected size, and
				// the whole parameter string is appended to the key the server sees: parms
				// "100,50" give size 50 and a request for key,100,50.
				if(p1.m_filters.equals("$SEGMENT$"))
				{
					ii=p1.m_filterParms.indexOf(",");
					long lSize=Long.parseLong(p1.m_filterParms.substring(ii+1).trim());
					p1.m_size=lSize;
					key+=","+p1.m_filterParms;
				}
				boolean downret=false ;
				long cDownTime = System.currentTimeMillis();
				// An empty secret code is passed as null; downloadFile treats both the same way
				// and sends a plain GET.
				if(m_secureCode != null && !m_secureCode.equalsIgnoreCase(""))
					downret =downloadFile(key, strFile,m_secureCode,errors);
				else
					downret =downloadFile(key, strFile,null,errors);
					
				long etime = System.currentTimeMillis()-cDownTime;		
				m_log.debug(5, "[Elapsed time] DataChain Get TIME  : %1 : %2 "
										, key, Long.toString(etime)+"ms");
				
				
				if(!downret)
				{
					m_parent.respond(trans, 3, 505,
						"An error occurred accessing a file for a DataChain GET operation " +
						"(Error=%1) (File=%2).", errors.toString(), key);
					m_volStatus.updateError(getVolume(p1.m_key), "Get error :: " + errors.toString());
					return;
				}

				String newFile = strFile;

				try {
					// Filters other than $SEGMENT$ write a new file; a null or empty result ends
					// the call here without a response from this method, and the unfiltered
					// download is queued for removal.
					if(p1.m_filters.length() > 0 && !p1.m_filters.equals("$SEGMENT$")) {
						newFile = handleGetFilter(trans, strFile, p1.m_filters, p1.m_filterParms);
						if(newFile == null || newFile.length() < 1)
							return;

						addDeleterPath(strFile);
					}
				}
				catch(Exception ex)
				{ m_log.debug(4, "filtering warning : %1", ex.getMessage(), ""); throw ex; }
				catch(Throwable tex)
				{ throw new Exception(tex); }

				// The stream opened here is handed to the reply, and the file is only queued for
				// removal, so the reader has until m_deletedAge passes before the deleter removes
				// it.
				File fGet	= new File(newFile);
				FileInputStream		str	= new FileInputStream(fGet);

				p1.setStream(str);
				p1.m_size		= fGet.length();

				trans.m_type = 3;
				m_parent.respond(trans);
				m_volStatus.updateReads(getVolume(p1.m_key), 1);
				
				addDeleterPath(newFile);
			}
			catch (Exception ex)
			{
				m_parent.respond(trans, 3, 505,
					"An error occurred accessing a file for a GET operation (Error=%1) " +
					"(File=%2).", ex.getMessage(), key);
				m_volStatus.updateError(getVolume(p1.m_key), "Get error :: " + ex.getMessage());

				return;
			}
		}
		else
		{
			asysParmList	p1	= (asysParmList)trans.m_data;

			for(int ii=0; ii<p1.count(); ii++)
			{
				asysParmFile	p2;
				p2 = (asysParmFile)p1.get(ii);
				String key = p2.m_key;
				try
				{
					int jj=key.lastIndexOf("/");
					String strFile2 = (m_tempDir + File.separator + "GET" +
						File.separator + key.substring(jj+1, key.length()) +
						"_"+System.currentTimeMillis()+"_"+Thread.currentThread().getId());
					if(p2.m_filters.equals("$SEGMENT$"))
					{
						jj=p2.m_filterParms.indexOf(",");
						long lSize=Long.parseLong(p2.m_filterParms.substring(jj+1).trim());
						p2.m_size=lSize;
						key+=","+p2.m_filterParms;
					}
					// Here m_secureCode goes in as it is, and downloadFile treats null and empty
					// alike.
					if (!downloadFile(key, strFile2, m_secureCode, errors))
					{
						// Streams already opened for earlier entries are closed before the error
						// reply, since the reply carries none of them.
						for(int kk=0; kk<ii; kk++)
						{
							p2 = (asysParmFile)p1.get(kk);
							try { p2.m_stream.close(); } catch (Exception ex) {}
						}

						m_parent.respond(trans, 3, 505,
							"An error occurred accessing a file for a GET operation (Error=%1)" +
							" (File=%2).", errors.toString(), key);
						m_volStatus.updateError(getVolume(p2.m_key), "Get error :: " + errors.toString());

						return;
					}

					String newFile = strFile2;

					try {
						if(p2.m_filters.length() > 0 && !p2.m_filters.equals("$SEGMENT$")) {
							newFile = handleGetFilter(trans, strFile2, p2.m_filters, p2.m_filterParms);
							// Unlike the single case, a null result here throws, and the catch
							// below answers with an error.
							if(newFile.length() == 0)
								return;

							addDeleterPath(strFile2);
						}
					}
					catch(Exception ex)
					{ m_log.debug(4, "filtering warning : %1", ex.getMessage(), ""); throw ex; }
					catch(Throwable tex)
					{ throw new Exception(tex); }

					File fGet	= new File(newFile);
					FileInputStream		str	= new FileInputStream(fGet);

					p2.setStream(str);
					p2.m_size		= fGet.length();
					m_volStatus.updateReads(getVolume(p2.m_key), 1);
					
					addDeleterPath(newFile);
				}
				catch (Exception ex)
				{
					for(int jj=0; jj<ii; jj++)
					{
						p2 = (asysParmFile)p1.get(jj);
						try { p2.m_stream.close(); } catch (Exception ex2) {}
					}

					m_parent.respond(trans, 3, 505,
						"An error occurred accessing a file for a GET operation (Error=%1)" +
						" (File=%2).", ex.getMessage(), key);
					m_volStatus.updateError(getVolume(p2.m_key), "Get error :: " + ex.getMessage());

					return;
				}
			}
			trans.m_type = 4;
			m_parent.respond(trans);
		}
	}

	/**
	 * Downloads every file of arg0 into the entry at the same position in arg1, recording the
	 * staging path in m_srcFile. Returns -1 when all succeed, or the index of the first failure
	 * after closing the streams opened before it. arg2 gathers the error text. Files fetched here
	 * are not queued with the deleter.
	 */
	protected int handleDirectGet(asysParmList arg0, asysParmList arg1, StringBuffer arg2)
	{
		for(int ii=0; ii<arg0.count(); ii++)
		{
			asysParmFile	p2 = (asysParmFile)arg0.get(ii);
			asysParmFile	p3 = (asysParmFile)arg1.get(ii);
			String key = p2.m_key;
			try
			{
			
				int jj=key.lastIndexOf("/");
				
				String strFile = m_tempDir + File.separator + "GET" +
					File.separator + key.substring(jj+1, key.length()-1)+
					"_"+System.currentTimeMillis()+"_"+Thread.currentThread().getId();
				if (downloadFile(key, strFile, m_secureCode, arg2))
				{
					File fGet					= new File(strFile);
					FileInputStream		str	= new FileInputStream(fGet);

					p3.m_srcFile = strFile;
					p3.setStream(str);
					p3.m_size		= fGet.length();
					m_volStatus.updateReads(getVolume(p2.m_key), 1);
				}
				else
				{
					for(int k=0; k<ii; k++)
					{
						p2 = (asysParmFile)arg1.get(k);
						try { p2.m_stream.close(); } catch (Exception ex) {}
					}
					// errm copies what downloadFile appended, so after the next line arg2 holds
					// that text followed by the combined Error=..., File=... message.
					String errm=arg2.toString();
					arg2.append("Error=" + errm + ", File=" + key);
					m_volStatus.updateError(getVolume(p2.m_key), "Get error :: " + arg2.toString());
					return(ii);
				}
			}
			catch (Exception ex)
			{
				for(int k=0; k<ii; k++)
				{
					p2 = (asysParmFile)arg1.get(k);
					try { p2.m_stream.close(); } catch (Exception ex2) {}
				}

				arg2.append("Error=" 
					+ ex.getMessage() + ", File=" + key);
				m_volStatus.updateError(getVolume(p2.m_key), "Get error :: " + ex.getMessage());

				return(ii);
			}
		}
		return(-1);
	}

	/**
	 * Gives each file a staging path under PUT named by its unique id, then answers so the caller
	 * can write the content there before handlePut runs.
	 */
	protected synchronized void handlePreparePut(asysTransact trans, boolean isMulti)
	{
		if(!isMulti)
		{
			asysParmFile	wfile	= (asysParmFile)trans.m_data;

			wfile.m_localFile = m_tempDir + "/PUT/" + wfile.m_uniqueId;
		}
		else
		{
			asysParmList	p1	= (asysParmList)trans.m_data;

			for(int ii=0; ii<p1.count(); ii++)
			{
				asysParmFile		p2		= (asysParmFile)p1.get(ii);

				p2.m_localFile = m_tempDir + "/PUT/" + p2.m_uniqueId;
			}
		}

		m_parent.respond(trans);
	}

	/**
	 * Uploads the staged files and replaces each key with the id the server returns. A transfer
	 * error already recorded in m_rCode is logged and answered without uploading. The list case
	 * reads USERID from the request and sends no original name. The single case also sends DESC as
	 * the name of the multipart part.
	 */
	protected void handlePut(asysTransact trans, boolean isMulti)
	{
		String			id			= null, orgFileName="",userid="";
		StringBuffer	errors		= new StringBuffer();

		trans.m_type = 0;
		if(trans.m_rCode != 0)
		{
			m_parent.
				m_compLog.
					logMessage(516, "An error was reported during file transfer " +
						"for a PUT operation (%1).",
						trans.m_errMsg, "");
			m_parent.respond(trans);

			return;
		}
		if(m_retentionPeriod > -2)
			trans.m_descr = Integer.toString(m_retentionPeriod)+"::";
		if(isMulti)
		{
			asysParmList	p1	= (asysParmList)trans.m_data;
			asysParmFile	p2	= null;
			boolean error_occurred =false;
			userid =trans.m_parm.getValue("USERID");
			if (userid ==null || userid.equals(""))
				userid = m_user;
			for(int ii=0; ii<p1.count(); ii++)
			{
				p2 = (asysParmFile)p1.get(ii);
				if(p2.finalizeFile(errors))
				{
					;
				}
				else
				{
					m_parent.respond(trans, 3, 506,
						"An error occurred creating or writing a new file for a PUT operation " +
						"(%1).", errors.toString());
					m_volStatus.updateError(getVolume(p2.m_key), "Put error :: " + errors.toString());
					error_occurred=true;
					break;
				}
				try
				{
					// Filters whose name begins with $ are markers and aren't applied on upload.
					if(p2.m_filters.length() > 0 && !p2.m_filters.startsWith("$"))
					{
						if(!handlePutFilter(trans, p2.m_localFile, p2.m_filters,
								p2.m_filterParms, null, 0))
						{
							try {
								File ft = new File(p2.m_localFile);
								ft.delete();
							} catch (Exception ex) { }

							return;
						}
						File changed = new File(p2.m_localFile);
						if(!changed.exists())
						{
							m_parent.respond(trans, 3, 506,
									"An error occurred creating or writing a new file for " +
									"Datachain PUT operation (%1).", "file not found");
							m_volStatus.updateError(p2.m_targetVol, "Put error :: file not found");
							return;
						}
						// Records the size after filtering, as in vol::AFTER::2048, and m_size
						// follows the filtered file.
						p2.m_targetVol = p2.m_targetVol + "::AFTER::" + Long.toString(changed.length());
						p2.m_size = changed.length();
					}
					id="";
					
					long cUpTime = System.currentTimeMillis();
					if(m_secureCode != null && !m_secureCode.equalsIgnoreCase(""))
						id =uploadFile(p2.m_localFile, "0", userid,m_secureCode,orgFileName,errors);
					else
						id =uploadFile(p2.m_localFile, "0", userid,null,orgFileName,errors);
					long etime = System.currentTimeMillis()-cUpTime;
					m_log.debug(5, "[Elapsed time] DataChain Put Time  : %1 : %2 "
							, id, Long.toString(etime)+"ms");
					 
					// An empty id means the upload failed; the failing key is added to the error
					// text as #key and the loop stops, so later entries are never sent.
					if(!id.equalsIgnoreCase(""))
					{
						try
						{
							File file = new File(p2.m_localFile);
							file.delete();
						}
						catch(Exception ex){;}
					}
					else
					{
						error_occurred =true;
						errors.append("#" + p2.m_key);
						trans.m_errMsg = errors.toString();
						m_parent.respond(trans, 3, 506,
							"An error occurred creating or writing a new file for Datachain PUT operation " +
							"(%1).", errors.toString());
						m_volStatus.updateError(p2.m_targetVol, "Put error :: " + errors.toString());
						break;
					}
						
					// The server's reply becomes the key, and later GET and DELETE requests put
					// that key into the request path.
					p2.m_key = id;
					m_volStatus.updateWrites(getVolume(p2.m_key), 1);
				}
				catch(Exception ex)
				{
					m_parent.respond(trans, 3, 506,
						"An error occurred creating or writing a new file for a PUT operation " +
						"(%1).", errors.toString());
					m_volStatus.updateError(p2.m_targetVol, "Put error :: " + errors.toString());
					error_occurred =true;
					break;
				}
			}
			if(!error_occurred)
				m_parent.respond(trans);
			return;
		}

		asysParmFile	wFile	= (asysParmFile)trans.m_data;
		orgFileName =trans.m_parm.getValue("DESC");
		userid =trans.m_parm.getValue("USERID");
		if (userid ==null || userid.equals(""))
			userid = m_user;
		
		try
		{
			if(!wFile.finalizeFile(errors))
			{
				m_parent.respond(trans, 3, 506,
					"An error occurred creating or writing a new file for a PUT operation " +
					"(%1).", errors.toString());

				m_volStatus.updateError(getVolume(wFile.m_key), "Put error :: " + errors.toString());
			}
			else {
				long lFileSize = wFile.m_size;       
				if(wFile.m_filters.length()>0 && !wFile.m_filters.startsWith("$"))
				{
					if(!handlePutFilter(trans,
							wFile.m_localFile,
							wFile.m_filters,
							wFile.m_filterParms,
							null,
							0))
					{
						try {
							File ft = new File(wFile.m_localFile);
							ft.delete();
						} catch (Exception ex) { }

						return;
					}

					File changed = new File(wFile.m_localFile);
					if(!changed.exists())
					{
						m_parent.respond(trans, 3, 506,
								"An error occurred creating or writing a new file for " +
								"Datachain PUT operation (%1).", "file not found");
						m_volStatus.updateError(wFile.m_targetVol, "Put error :: file not found");
						return;
					}

					wFile.m_targetVol = wFile.m_targetVol + "::AFTER::" + Long.toString(changed.length());
					wFile.m_size = changed.length();
				}
				id="";
				long cUpTime = System.currentTimeMillis();
				// Without a secret code the seven-argument overload runs, and it deletes the local
				// file itself whether or not the upload succeeded.
				if(m_secureCode != null && !m_secureCode.equalsIgnoreCase(""))
					id =uploadFile(wFile.m_localFile, "0", userid,m_secureCode,orgFileName,errors);
				else
					id =uploadFile(wFile.m_localFile,wFile.m_srcFile, "0", userid,null,orgFileName, errors);
				
				long etime = System.currentTimeMillis()-cUpTime;
				m_log.debug(5, "[Elapsed time] DataChain Put Time  : %1 : %2 "
						, id, Long.toString(etime)+"ms");
				if(id.equalsIgnoreCase(""))
				{
					m_parent.respond(trans, 3, 506,
						"An error occurred creating or writing a new file for Datachain PUT operation " +
						"(%1).", errors.toString());

					m_volStatus.updateError(wFile.m_targetVol, "Put error :: " + errors.toString());

					return;
				}
				try
				{
					File file = new File(wFile.m_localFile);
					file.delete();
				}
				catch(Exception ex)
				{
					// Nothing
				}

				wFile.m_key = id;
				m_volStatus.updateWrites(getVolume(wFile.m_key), 1);
			}
		}
		catch(Exception ex)
		{
			m_parent.respond(trans, 3, 506,
				"An error occurred creating or writing a new file for Datachain PUT operation " +
				"(%1).", errors.toString());
			m_volStatus.updateError(wFile.m_targetVol, "Put error :: " + errors.toString());

			return;
		}

		m_parent.respond(trans);
	}

	/**
	 * Each key becomes a DELETE request; replies go through handleTransResponse, so whether the
	 * caller hears of the outcome depends on m_flags.
	 */
	protected void handleDelete(asysTransact trans, boolean isMulti)
	{
		StringBuffer	errors		= new StringBuffer();

		if(!isMulti)
		{
			asysParmFile	p1			= (asysParmFile)trans.m_data;
			String			key			= p1.m_key;
			if(deleteData(key, errors)){
				handleTransResponse(trans,0,0,"", "", "");
				
					m_volStatus.updateDeletes(getVolume(p1.m_key), 1);
				
			}
			else{
				handleTransResponse(trans,3, 507,
						"An error occurred DataChain deleting the file %1 from the archive " +
						"(%2).", key, "File doesn't exist.");
				m_volStatus.updateError(getVolume(p1.m_key), "Delete error");
             }
		}
		else
		{
			asysParmList		p1			= (asysParmList)trans.m_data;

			for(int ii=0; ii<p1.count(); ii++)
			{
				asysParmFile	p2				= (asysParmFile)p1.get(ii);
				String			key			= p2.m_key;
				// The list case stops at the first failure, so entries after it are never deleted.
				if(deleteData(key, errors)){
						m_volStatus.updateDeletes(getVolume(p2.m_key), 1);
					
				}
				else{
					handleTransResponse(trans,3, 507,
							"An error occurred DataChain deleting the file %1 from the archive " +
							"(%2).", key, "File doesn't exist.");
					m_volStatus.updateError(getVolume(p2.m_key), "Delete error");
					return;
				}
			}
			// The list is answered once: after the first failure, or when every entry is deleted.
			handleTransResponse(trans,0,0,"", "", "");
		}
	}

	/**
	 * Opens an inventory list with FILEKEY and SIZE columns and 76-byte rows, returning its
	 * listid, rowsize and totalrecs in the request's parameter table. No rows are added here, and
	 * the list is marked complete at once, so totalrecs reports whatever the new spool holds. Rows
	 * are then read and the list closed through the two methods below.
	 */
	protected void handleGetInventory(asysTransact trans)
	{
		StringBuffer		errors	= new StringBuffer();

		String			volList	= "";
		int				rowsize	= 0;
		asysParmNameValue	nv;
		nv = new asysParmNameValue();
		asysParmHashtable	ht	= (asysParmHashtable)trans.m_parm;

		
		if (m_basedir.length() <=0)
			volList=ht.getValue("volume");
		else
			volList=m_basedir +"/"+ht.getValue("volume")+"/";
		
		asysParmResult		rs	= new asysParmResult();
		
		rs.getColumnList().setValues("FILEKEY","SIZE");
		rs.getColumnClass().setValues("", "");

		rowsize = 76;

		ht.setValue("rowsize", Integer.toString(rowsize*1));
		asysListSpool	ls	= ((asysAgentArchive)m_parent).m_listMngr.createList(rowsize, "");
		
		ht.setValue("listid", ls.m_listId);
		ls.setColInfo(rs.getColumnList(), rs.getColumnClass());
		ls.setLastRow();

		ht.setValue("totalrecs", Integer.toString(ls.m_total));
		trans.m_data = rs;

		m_parent.respond(trans);
	}

	/**
	 * Reading is left to the list manager, which finds the list from the request.
	 */
	protected void handleGetInventoryList(asysTransact trans)
	{
		((asysAgentArchive)m_parent).m_listMngr.handleRead(trans);
	}

	protected void handleGetInventoryClose(asysTransact trans)
	{
		((asysAgentArchive)m_parent).m_listMngr.handleClose(trans);
	}


	private boolean copyContent(asysParmFile		file,
								StringBuffer		errors	)
	{
		return(false);
	}

	/**
	 * With m_flags 2 every outcome is answered to the caller; otherwise success is silent and a
	 * failure is only written to the component log.
	 */
	private void handleTransResponse(asysTransact trans, int rcode, int msgno, String msg,
		String sparm1, String sparm2)
	{
		if(trans.m_flags == 2)
		{
			if(rcode == 0)
				m_parent.respond(trans);
			else
				m_parent.respond(trans, rcode, msgno, msg, sparm1, sparm2);
		}
		else
		{
			if(rcode != 0)
				m_parent.m_compLog.logMessage(msgno, msg, sparm1, sparm2);
		}
	}

	/**
	 * Every key maps to the one volume name DataChain, so all read, write, delete and error
	 * counters in m_volStatus go to a single entry.
	 */
	private String getVolume(String key)
	{
		return "DataChain";
	}

	/**
	 * Sizes the buffer from available(), fills it with one read and closes the stream; on an
	 * exception it appends the message to errors and returns null.
	 */
	private byte[] readStream(asysParmFile		wfile,
							  StringBuffer		errors	)
	{
		byte[]	data	= null;

		try
		{
			int available=wfile.m_stream.available();
			data=new byte[available];
			wfile.m_stream.read(data);
			wfile.m_stream.close();
		}
		catch(Exception ex)
		{
			errors.append("IO Exception reading stream - " + ex.getMessage());

			data = null;
		}

		return(data);
	}

	/**
	 * True when allNodes holds zero or one element, false otherwise.
	 */
	public boolean isMulti()
	{
		if(allNodes.size()<=1)
			return(true);
		return(false);
	}
	/**
	 * Formats the current agent time with the m_dateformat pattern and adds a trailing slash, so a
	 * pattern such as yyyyMM gives six digits then "/"; an empty pattern gives "".
	 */
	private String getDateFormat()
	{
		if(m_dateformat.length()>0)
		{

			java.text.SimpleDateFormat formatter =new java.text.SimpleDateFormat(m_dateformat);

			String returnString = formatter.format(new java.util.Date(asysAgent.
			getCurrentTimeMillis()));
			return returnString+"/";
		}
		return "";
	}

	/**
	 * Builds the pooled client on first use: MAXHOSTCONNECTIONS caps connections per route,
	 * MAXTOTALCONNECTIONS caps the pool, TIMEOUT becomes the socket read timeout in milliseconds,
	 * and buffers are 8 KB.
	 */
	private HttpClient getResource() throws Exception {
	    if (mHttpClient == null) {
	        synchronized (this) {
	        	 PoolingHttpClientConnectionManager pm = new PoolingHttpClientConnectionManager();
				 pm.setDefaultMaxPerRoute(maxHostConnections);
				 pm.setMaxTotal(maxTotalConnections);
				

				ConnectionConfig cc = ConnectionConfig.custom()
						.setBufferSize(8192).build();
				SocketConfig sc = SocketConfig.custom()
						.setSoTimeout(m_connTimeOut).setTcpNoDelay(true)
						.setRcvBufSize(8192).setSndBufSize(8192).build();
				mHttpClient = HttpClients.custom().setConnectionManager(pm)
						.setDefaultConnectionConfig(cc)
						.setDefaultSocketConfig(sc).build();
				
	        }
	    }

	    return mHttpClient;
	}

	private String uploadFile(String realLocalFile,String savingDate,String userid,String encryptkey,String orgfilename,StringBuffer errors) {
		String retVal = "";        
		HttpResponse response =null;
		File realFile = null;  
		try {
			if (this.mHttpClient == null ) {
				this.mHttpClient = getResource();
				if (this.mHttpClient == null)
					return retVal;
			}
			URIBuilder uri = new URIBuilder();
			uri = uri.setScheme(m_scheme).setHost(this.m_baseUrl).setPath(m_basedir);
			uri = uri.addParameter("user", userid);
			
			HttpPost httppost = new HttpPost(uri.build());
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				// X-Saving-Date carries m_dateformat, and X-SEC is added only for a non-empty key.
				httppost.setHeader("X-ID",  "0");
				httppost.setHeader("X-Saving-Date",  m_dateformat);
				
				
				if(encryptkey != null && !encryptkey.equalsIgnoreCase(""))
				{
					httppost.setHeader("X-SEC",  encryptkey);
					
				}
				builder.setContentType(ContentType.MULTIPART_FORM_DATA);            
				builder.setBoundary(BOUNDARY);
				builder.setCharset(Charset.forName(m_charsetName));
				
				realFile = new File(realLocalFile);
				FileBody fileBody =null;
				// A given original name becomes the part's file name; otherwise FileBody uses the
				// local file's own name.
				if (orgfilename != null &&! orgfilename.equals(""))
					fileBody =new FileBody(realFile,ContentType.APPLICATION_OCTET_STREAM,orgfilename);
				else
					fileBody =new FileBody(realFile,ContentType.APPLICATION_OCTET_STREAM);                
				builder.addPart("file", fileBody);
				
				httppost.setEntity(builder.build());
				response = this.mHttpClient.execute(httppost);                
				InputStream msgRecived = response.getEntity().getContent();        
				
				if (response.getStatusLine().getStatusCode() != 200) {
					errors.append("Error : " +response.getStatusLine().getReasonPhrase());
					System.out.println(response.getStatusLine().getReasonPhrase());
					byte[] msgData = new byte[msgRecived.available()];			
					msgRecived.read(msgData);
					retVal="";
					String rec = new String(msgData, m_charsetName);            
				}  
				else {
					
					byte[] responseOutput = msgRecived.readAllBytes();
					retVal = new String(responseOutput, m_charsetName);
					
				}
				
				// Consuming the entity releases the connection back to the pool; the finally block
				// repeats this for the error paths.
				EntityUtils.consume(response.getEntity());			
			
			
		}   
		catch(Exception e) {
			e.printStackTrace();
		}         
		finally {    
			try {
				if (response != null)
					EntityUtils.consume(response.getEntity());
							
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return retVal;

	}
	/**
	 * Sends the same request as the six-argument overload; oriFileName is not sent. The finally
	 * block deletes realLocalFile whatever the outcome, so a failed upload leaves no staged copy.
	 */
	private String uploadFile(String realLocalFile,String oriFileName,String savingDate,String userid,String encryptkey,String orgfilename,StringBuffer errors) {
		String retVal = "";        
		HttpResponse response =null;
		File realFile = null;  
		try {
			if (this.mHttpClient == null ) {
				this.mHttpClient = getResource();
				if (this.mHttpClient == null)
					return retVal;
			}
			URIBuilder uri = new URIBuilder();
			uri = uri.setScheme(m_scheme).setHost(this.m_baseUrl).setPath(m_basedir);
			uri = uri.addParameter("user", userid);
			
			HttpPost httppost = new HttpPost(uri.build());
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				httppost.setHeader("X-ID",  "0");
				httppost.setHeader("X-Saving-Date",  m_dateformat);
				
				
				if(encryptkey != null && !encryptkey.equalsIgnoreCase(""))
				{
					httppost.setHeader("X-SEC",  encryptkey);
					
				}
				builder.setContentType(ContentType.MULTIPART_FORM_DATA);            
				builder.setBoundary(BOUNDARY);
				builder.setCharset(Charset.forName(m_charsetName));
				
				realFile = new File(realLocalFile);
				FileBody fileBody =null;
				if (orgfilename != null &&! orgfilename.equals(""))
					fileBody =new FileBody(realFile,ContentType.APPLICATION_OCTET_STREAM,orgfilename);
				else
					fileBody =new FileBody(realFile,ContentType.APPLICATION_OCTET_STREAM);                
				builder.addPart("file", fileBody);
				
				httppost.setEntity(builder.build());
				response = this.mHttpClient.execute(httppost);                
				InputStream msgRecived = response.getEntity().getContent();        
				
				if (response.getStatusLine().getStatusCode() != 200) {
					errors.append("Error : " +response.getStatusLine().getReasonPhrase());
					System.out.println(response.getStatusLine().getReasonPhrase());
					byte[] msgData = new byte[msgRecived.available()];			
					msgRecived.read(msgData);
					retVal="";
					String rec = new String(msgData, m_charsetName);            
				}  
				else {
					
					byte[] responseOutput = msgRecived.readAllBytes();
					retVal = new String(responseOutput, m_charsetName);
					
				}
				
				EntityUtils.consume(response.getEntity());			
			
			
		}   
		catch(Exception e) {
			e.printStackTrace();
		}         
		finally {    
			try {
				realFile.delete();
				if (response != null)
					EntityUtils.consume(response.getEntity());
							
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return retVal;

	}
	
	/**
	 * Fetches m_basedir/id: with a non-empty key as a POST carrying X-SEC, otherwise as a GET. On
	 * status 200 the body is streamed into filePath in 8 KB chunks and true is returned. Any other
	 * status appends the reason and the bytes already available from the body to errors and
	 * returns false, and an exception also gives false.
	 */
	private boolean downloadFile(String id, String filePath, String encryptkey,StringBuffer errors) {
		boolean b_ret =true;
		HttpResponse response =null;		
		
		try 
		{
			if (this.mHttpClient  == null ) {
				this.mHttpClient  = getResource();
				if (this.mHttpClient  == null) {
					return false;
				}
			}
			URIBuilder uri = new URIBuilder();
			uri = uri.setScheme(m_scheme).setHost(this.m_baseUrl).setPath(m_basedir+"/"+id);
		    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		
		
			
				if(encryptkey != null && !encryptkey.equalsIgnoreCase(""))
				{
					HttpPost httpPost = new HttpPost(uri.build());
					httpPost.setHeader("X-ID",  "0");
					httpPost.setHeader("X-Saving-Date",  m_dateformat);
					httpPost.setHeader("X-SEC",  encryptkey);

					response = this.mHttpClient .execute(httpPost);
				}
				else
				{
					HttpGet httpget = new HttpGet(uri.build());
					
					httpget.setHeader("X-ID",  "0");
					httpget.setHeader("X-Saving-Date",  m_dateformat);

					
					response = this.mHttpClient .execute(httpget);
				}

				InputStream msgRecived = response.getEntity().getContent();
				
				if (response.getStatusLine().getStatusCode() != 200) {
					System.out.println(response.getStatusLine().getReasonPhrase());

					errors.append("GET Error" +response.getStatusLine().getReasonPhrase());
					
						byte[] msgData = new byte[msgRecived.available()];			
						msgRecived.read(msgData);
						String rec = new String(msgData, m_charsetName);
						errors.append("Error MESSAGE : "+rec);
						b_ret = false;
										
				}
				else {
					
					FileOutputStream fos = new FileOutputStream(filePath);
			        byte[] buffer = new byte[8192];
					int readBytes;
					while ((readBytes = msgRecived.read(buffer)) != -1) {

						fos.write(buffer, 0, readBytes);

					}
					fos.close();

				}

				
		

		} catch(Exception e) {
			e.printStackTrace();
			b_ret = false;
		} finally {
			try {
				if (response != null)
					EntityUtils.consume(response.getEntity());
						

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return b_ret;
	}
	
	/**
	 * Sends DELETE for m_deletebase/id; only status 200 counts as success, and any other status
	 * appends the reason phrase to errors.
	 */
	private boolean deleteData(String id, StringBuffer errors) {
		boolean b_ret = true;
		HttpResponse response = null;
		try {
			if (this.mHttpClient == null) {
				this.mHttpClient = getResource();
				if (this.mHttpClient == null) {
					return false;
				}
			}
			URIBuilder uri = new URIBuilder();
			uri = uri.setScheme(m_scheme).setHost(this.m_baseUrl)
					.setPath(m_deletebase+"/"+id);
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			HttpDelete httpDelete = new HttpDelete(uri.build());
			httpDelete.setHeader("Content-Type", "text/plain; charset=utf-8");

			response = this.mHttpClient.execute(httpDelete);

	

			if (response.getStatusLine().getStatusCode() != 200) {
				errors.append("Delete Data Error Occurred : ");
				errors.append(response.getStatusLine().getReasonPhrase());
				b_ret = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			b_ret = false;
		} finally {
			try {
				if (response != null) {
					EntityUtils.consume(response.getEntity());
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return b_ret;
	}
	/**
	 * Reads the stream line by line with the platform charset, joins the lines without separators,
	 * prints and returns them; an exception gives "".
	 */
	private static String printResponseMessage(InputStream data) {
		String retVal="";
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(data));
			String inputLine;
			StringBuilder response = new StringBuilder();
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			System.out.println("Response Msg : " + response.toString());
			retVal= response.toString();
		}
		catch(Exception e) {}
		return retVal;
	}

}
