package com.melrelix.agents.archive;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysThreadPoolMngr;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class asysAgentArMediaAvamar_debug extends asysAgentArMedia
{
	private String m_baseDir = "";
	private String m_tempDel = "";
	private String m_commandShell = "avamarCtl.sh";
	private String m_errLogDir = "log";	
	private int m_osType = 0;
	
	private static Hashtable m_waitingHosts = new Hashtable(10);
	private static boolean m_needWait = false;
	
	private static Vector m_hostList = null;
	private static Hashtable m_hostLocs = new Hashtable();
	private static int m_avmHostCurrentIdx = 0;

	private static final int m_tryCnt = 120;
	
	private asysThreadPoolMngr m_tpMngr = null;
	
	
	// Error codes
	private static final int EMC_OK                 = 0;
	private static final int EMC_AVAMAR_ERROR       = 11;
	private static final int BUSINESS_PROC_ERROR    = 12;
	
	// OS Types
	private static final int OS_TYPE_UNIX    	  = 1;
	private static final int OS_TYPE_WINDOWS     = 2;

    // Other charaters
	public static final String AVAMAR_PREFIX_SEP = "_";
	public static final String AVAMAR_SINGLEFILE_PREFIX = "avm_s" + AVAMAR_PREFIX_SEP;
	public static final String AVAMAR_MULTIFILE_PREFIX = "avm_m" + AVAMAR_PREFIX_SEP;

	/**
	 * asysArchiveMedia initialize routine. This method is used by child classes to do any
	 * required initialization.
	 *
	 * @param	parms		A Hashtable object that contains medium specific parameters.
	 */
	@Override
	protected void initialize(Hashtable parms)
	throws Exception
	{
 		String bgThreadPool = (String)parms.get("BGTHREADPOOL");
		if(bgThreadPool != null && !bgThreadPool.equals(""))
			m_tpMngr = new asysThreadPoolMngr(Integer.parseInt(bgThreadPool));

		m_baseDir = (String)parms.get("BASEDIR");
		if (m_baseDir != null && m_baseDir.trim().length()> 0)
		{
			try 
			{
				if (m_baseDir.charAt(m_baseDir.length()-1) == '/')
				{
					m_baseDir = m_baseDir.substring(0, m_baseDir.length()-1);
				}
				
				String szFile = m_baseDir;
				File abstractFile = new File(szFile);
				abstractFile.mkdirs();
			}
			catch (Exception e)
			{
				// nothing to do
			}
		}
		else
		{
			m_baseDir = "";
		}

		String szTmp = (String)parms.get("POOLADDRLIST");
		// The host list is static and filled only once, by the first instance that supplies
		// POOLADDRLIST; later instances reuse it. Empty entries are dropped, and if none remain
		// the list stays null.
		if(szTmp != null && (m_hostList == null))
		{
			Vector v = new Vector();
			StringTokenizer st = null;
			st = new StringTokenizer(szTmp, ",");
			
			while (st.hasMoreTokens()) 
			{
				String addr = st.nextToken();
				if (addr != null && addr.trim().length()> 0)
				{
					v.addElement(addr.trim());
				}
			}
			if (v.size() > 0)
			{
				m_hostList = v;				
			}
		}
		
		szTmp = (String)parms.get("HOSTLOCLIST");
		if(szTmp != null)
		{
			StringTokenizer st = null;
			st = new StringTokenizer(szTmp, ",");
			int hostPos = 0;
			while (st.hasMoreTokens()) 
			{
				String strLoc = st.nextToken();
				if (strLoc != null && strLoc.trim().length() > 0)
				{
					// The locations are paired by position with POOLADDRLIST: the n-th non-empty
					// location belongs to the n-th host. There must be no more locations than
					// hosts, and the host list must already be set.
					m_hostLocs.put((String)m_hostList.get(hostPos++), strLoc.trim());
				}
			}
		}
		
		// Get the "commandshell" parm from parameter file.
		m_commandShell = (String)parms.get("CMDSHELL");
		if (m_commandShell == null || m_commandShell.trim().length() <= 0)
		{
			m_commandShell = "";
		}
		
		// Get the "errLog" parm from parameter file.
		m_errLogDir = (String)parms.get("ERRLOG");
		if (m_errLogDir != null && m_errLogDir.trim().length()> 0)
		{
			try
			{
			  File abstractFile = new File(m_errLogDir);
			  if ( !abstractFile.exists() )
			  	abstractFile.mkdirs();
			}
			catch (Exception e)
			{
				// nothing to do
			}
		}
		else
		{
			m_errLogDir = "log";
		}
		
		// Get the "retention" parm from the parameter file.
		m_retentionPeriod = -1;
		szTmp = (String)parms.get("RETENTION");
		// A RETENTION value that is not a number leaves the period at -1.
		if(szTmp != null)
			try {m_retentionPeriod = Integer.parseInt(szTmp);}
			catch (NumberFormatException e) {}
				
		String tDel = (String)parms.get("TEMPDEL");
		// TEMPDEL and OSTYPE are read only while the fields still hold their defaults, so a second
		// initialize does not change them. OSTYPE must be an integer, or parseInt throws out of
		// initialize.
		if(m_tempDel.equals("") && tDel != null)
			m_tempDel= tDel.toUpperCase();
		
		String strOSType = (String)parms.get("OSTYPE");
		if((m_osType == 0) && (strOSType != null))
		{
			m_osType = Integer.parseInt(strOSType);		
		}
		
	}
	
	
	/**
	 * asysArchiveMedia terminate routine. This method is used by child classes to do any
	 * required cleanup.
	 *
	 */
	@Override
	protected void terminate()
	{
		 m_tempGetFilePool.clear();	// Clear the temp get file pool.
		 m_tempGetFilePoolOngoing.clear(); 
		 
		 //clear all temp files
		 File f = new File(m_baseDir);
		 deleteObject(f, false);
	}	

	// get the next AVAMAR Host from the "PoolAddrList" hosts, round robin
	private String getAvamarHost()
	{
		// Round robin over the static host list. The index is static and is changed without a
		// lock; the only caller shown, handlePreparePut, is synchronized per instance.
		String retHost = (String)m_hostList.get(m_avmHostCurrentIdx);
		m_avmHostCurrentIdx++;
		if(m_avmHostCurrentIdx >= m_hostList.size())
			m_avmHostCurrentIdx = 0;
		return retHost;
	} 
	
	/** This method is used to lock the AVAMAR Host, 
	 *  so that only one thread can access to the AVAMAR Host 
	 *  at a time.
	 */	
	private boolean lockAvamarHost(String hostName)
	{
		boolean ret = false;
		
		boolean doLoop = true;
		// Loops until this thread adds the host to the shared working list. After every wake-up it
		// checks again, because unLockAvamarHost wakes all waiters and only one of them can win.
		while(doLoop)
		{
		  // m_scheduler is the shared monitor for the working host list kept in
		  // m_scheduler.m_conMngr, which is created lazily on first use.
		  synchronized (m_scheduler)
		  {
			if (m_scheduler.m_conMngr == null)
			{
				m_scheduler.m_conMngr = new ArrayList(10);
			}
			ArrayList workingHostList = (ArrayList)m_scheduler.m_conMngr;
			
			if (!workingHostList.contains(hostName))
			{
				workingHostList.add(hostName);
				// m_needWait is static and shared by all instances, but each waiter sleeps on its
				// own monitor in waitResponse.
				m_needWait = false;
				doLoop = false;
				ret = true;
				break;
			}
			Vector waitingQueue = (Vector)m_waitingHosts.get(hostName);
			if(waitingQueue == null)
			{
				waitingQueue = new Vector();
				waitingQueue.addElement(this);
				m_waitingHosts.put(hostName,waitingQueue);
			}
			else
				waitingQueue.addElement(this);
			
	        System.out.println(Thread.currentThread().getName() + " put waiting pool "+hostName+"("+waitingQueue.size()+")");
			m_needWait = true;
		  }
		  // Called outside the m_scheduler block so that the unlocking thread can take m_scheduler
		  // while this thread waits.
		  waitResponse(hostName);
		}
		return ret;
	}


	/** This method is used to unlock the AVAMAR Host 
	 *  and to wake up the threads waiting for it.
	 */	
	private void unLockAvamarHost(String hostName)
	{
		synchronized (m_scheduler)
		{
			ArrayList workingHostList = (ArrayList)m_scheduler.m_conMngr;
			if(workingHostList.contains(hostName))
			{
				workingHostList.remove(hostName);
			}
			
			if(m_waitingHosts.containsKey(hostName))
			{
				Vector waitingQueue = (Vector)m_waitingHosts.get(hostName);
				if(waitingQueue != null)
				{
					while (waitingQueue.size() > 0)
					{
						asysAgentArMediaAvamar_debug tr = (asysAgentArMediaAvamar_debug)waitingQueue.remove(0);
						if(tr != null)
							tr.putResponse(false);						
					}
				}
			}
		}
	}


	private synchronized void waitResponse(String hostName)
	{
		System.out.println(Thread.currentThread().getName() + " wait "+hostName);
		try
		{
			// Skips the wait when unLockAvamarHost has already taken this waiter off the host's
			// queue, so a notify that arrives before wait() is not lost.
			Vector waitingQueue = (Vector)m_waitingHosts.get(hostName);
			if (waitingQueue != null && waitingQueue.contains(this))
			{
				wait();
			}
		}
		catch (Exception e)
		{
		}	
        System.out.println(Thread.currentThread().getName() + " waked up "+hostName);
	}


	/**
	 * Wakes one thread waiting on this instance's monitor; the caller passes false so that the
	 * waiter goes back and retries the lock.
	 */
	public synchronized void putResponse(boolean needWait)
	{
		m_needWait = needWait;
		notify();
	}

	
	private void deleteGetTempFile(asysParmList l)
	{
		if (!m_tempDel.equalsIgnoreCase("YES"))
			return;
		
		for (int i = 0; i < l.count(); i++)
		{
			asysParmFile pf = (asysParmFile)l.get(i);
			try 
			{
				File f = new File(pf.m_srcFile);
				if (f.exists())
				{
					if (pf.m_stream != null)
						pf.m_stream.close();
					boolean resDel = f.delete();
					if(resDel)
		        	{
						synchronized (m_tempGetFilePool) {
							m_tempGetFilePool.remove(pf.m_srcFile);
						}
		        	}
				}
			}
			catch (Exception e)
			{
				// nothing to do
			}
		}
	}

	
	private void deleteGetTempFile(asysParmFile pf)
	{
		if (!m_tempDel.equalsIgnoreCase("YES"))
			return;
	
		try 
		{
			File f = new File(pf.m_srcFile);
			if (f.exists())
			{
				if (pf.m_stream != null)
					pf.m_stream.close();
				boolean resDel = f.delete();
				if(resDel)
	        	{
					synchronized (m_tempGetFilePool) {
						m_tempGetFilePool.remove(pf.m_srcFile);
					}
	        	}
			}
		}
		catch (Exception e)
		{
			// nothing to do
		}
	}

	private void deletePutTempFile(asysParmList l)
	{
		// All files of a multiple put share one work directory, so the first entry is enough to
		// find it.
		asysParmFile pf = (asysParmFile)l.get(0);
		
		deletePutTempFile(pf);
	}
	
	private void deletePutTempFile(asysParmFile pf)
	{
		if (!m_tempDel.equalsIgnoreCase("YES"))
			return;
		
		// The local file lies directly in its work directory, so its parent is that directory, and
		// the whole directory is removed with it. This runs only when TEMPDEL is YES.
		int pos = pf.m_localFile.lastIndexOf("/");
		String tmpDir = pf.m_localFile.substring(0,pos);
		deleteObject(new File(tmpDir), true);
		
	}
	
	/**
	 * Handle get routine. This routine is used to retrieve a given object
	 * or list of objects from the attached archive media.
	 *
	 * @param t     asysTransact object specified by the calling routine
	 * @param multiple	Defines whether single or multiple gets to be performed.
	 *
	 */
	@Override
	protected void handleGet(asysTransact t, boolean multiple)
	{

		File cmdFile = new File(m_commandShell);
		if(!cmdFile.exists())
		{
	 		 // A CMDSHELL that was not set becomes "", and a File for "" does not exist, so every
	 		 // request fails here until it is configured.
	 		 m_parent.respond(t, 3, 505, "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).",
	 		 						"Invalid shell command",m_commandShell);
			 m_volStatus.updateError(getVolume(), "Get error :: Invalid shell command,"+m_commandShell);
			 return;
		}

		String sFile = "";
		if (!multiple) 
		{

			asysParmFile pf = (asysParmFile)t.m_data;
			sFile = pf.m_key;
			
			StringBuffer errBuff = new StringBuffer();
			int ret = EMCAvamarGet(pf, errBuff);
			if (ret != 0)
			{
				m_parent.respond(t, 3, 505, "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).", errBuff.toString(), sFile);
				m_volStatus.updateError(getVolume(), "Get error :: "+errBuff.toString());
		    	return;
			}
			
			File tFile = new File(sFile);
			if (!tFile.exists())
			{
				m_parent.respond(t, 3, 505, "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).", "The target file does not exists!", sFile);
				m_volStatus.updateError(getVolume(), "Get error :: "+"The target file does not exists!");
		    	return;			
			}
			
			try
			{
                // After the filter runs, sFile may name a different file. An empty result means
                // the filter has already responded, so only the temporary file is removed.
                if (pf.m_filters.length()> 0) 
                { 
                	sFile = handleGetFilter(t, sFile, pf.m_filters, pf.m_filterParms); 
                	if (sFile.length() == 0) 
                	{ 
                		deleteGetTempFile(pf);
                        return; 
                	} 
                }
                
                boolean doLoop = true;
                int loopCnt = 0;
                // Opening the stream is tried up to 10 times, 200 ms apart, which is about 2
                // seconds in all, before the error is passed on.
                while(doLoop && loopCnt < 10)
                {
	                try
	                {
	                	// Add a pause and try again while waiting to get a stream.
						File f = new File(sFile);
						FileInputStream fs = new FileInputStream(f);
						pf.setStream(fs);
						pf.m_size = f.length();
						t.m_type = 3;
	                	doLoop = false;
					}
	                catch (Exception ioe)
	                {
						try {Thread.sleep(200);} catch (Exception e) {}
		            	doLoop = true; 
		            	loopCnt++;
		                if (loopCnt == 10) { throw new Exception(ioe.getMessage()); }
	                }
                }
                
				m_parent.respond(t);
				m_volStatus.updateReads(getVolume(),1);
		        return;
			}
			catch (Exception e)
			{
				m_parent.respond(t, 3, 505, "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).", e.getMessage(), sFile);
				m_volStatus.updateError(getVolume(), "Get error :: "+e.getMessage());
		    	return;				
			}
		} 
		else 
		{
			asysParmList l = (asysParmList)t.m_data;
			int i = 0;
			while(i < l.count())
			{
				asysParmFile pf = (asysParmFile)l.get(i);

				sFile = pf.m_key;
				
				StringBuffer errBuff = new StringBuffer();
				int ret = EMCAvamarGet(pf, errBuff);
				if (ret != 0)
				{
					m_parent.respond(t, 3, 517, "An error occurred accessing a file for a FILEEXITS operation (Error=%1) (File=%2).", errBuff.toString(), sFile);
					m_volStatus.updateError(getVolume(), "Get error :: "+errBuff.toString());
			    	return;
				}
				
				File tFile = new File(sFile);
				if (!tFile.exists())
				{
					m_parent.respond(t, 3, 517, "An error occurred accessing a file for a FILEEXITS operation (Error=%1) (File=%2).", "The target file does not exists!", sFile);
					m_volStatus.updateError(getVolume(), "Get error :: "+"The target file does not exists!");
			    	return;					
				}

				try
				{
	                if (pf.m_filters.length()> 0) 
	                { 
	                	sFile = handleGetFilter(t, sFile, pf.m_filters, pf.m_filterParms); 
	                	
	                	if (sFile.length() == 0) 
	                	{
	                		deleteGetTempFile(pf);
	                		return; 
	                	} 
	                }
	                
	                boolean doLoop = true;
	                int loopCnt = 0;
	                while(doLoop && loopCnt < 10)
	                {
		                try
		                {
		                	// Add a pause and try again while waiting to get a stream.
							File f = new File(sFile);
							FileInputStream fs = new FileInputStream(f);
							pf.setStream(fs);
							pf.m_size = f.length();
		                	doLoop = false;
						}
		                catch (Exception ioe)
		                {
							try {Thread.sleep(200);} catch (Exception e) {}
			            	doLoop = true; 
			            	loopCnt++;
			                if (loopCnt == 10) { throw new Exception(ioe.getMessage()); }
		                }
	                }
					
					m_volStatus.updateReads(getVolume(),1);
					
					// i moves on only when the stream opened, so on any failure the whole list is
					// answered as an error and its temporary files are removed.
					i++;
				}
				catch (Exception e)
				{
					m_parent.respond(t, 3, 505, "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).", e.getMessage(), sFile);
					m_volStatus.updateError(getVolume(), "Get error :: "+e.getMessage());
					
					deleteGetTempFile(l);
			    	return;				
				}				
			}
			
			// Transaction type 4 marks the multiple get as answered once, after every file has its
			// stream.
			t.m_type = 4;
			m_parent.respond(t);
	        return;
		}
	}


	/**
	 * Handle File exits routine. This routine is used to retrieve file properties
	 * from the attached archive media.
	 *
	 * @param t     asysTransact object specified by the calling routine
	 *
	 */
	@Override
	protected void handleFileExists(asysTransact t) 
	{

		File cmdFile = new File(m_commandShell);
		if(!cmdFile.exists())
		{
	 	  m_parent.respond(t, 3, 517, "An error occurred accessing a file for a FILEEXITS operation (Error=%1) (File=%2).",
	 		 						"Invalid shell command",m_commandShell);
		  return;
		}	

		String sFile = "";
		asysParmNameValue v = (asysParmNameValue) t.m_parm;
		sFile = v.m_value;

		try 
		{
			asysParmVector res = new asysParmVector();
			
			StringBuffer msgBuff = new StringBuffer();
			int ret = EMCAvamarCheck(sFile, msgBuff);
			
			if(ret == 0)
				res.setValues("valid", (msgBuff.toString()));
			else
				res.setValues("invalid","0");          

			t.m_data = res;
			
			m_parent.respond(t);
		}
		catch (Exception e)
		{
			m_parent.respond(t, 3, 517, "An error occurred accessing a file for a FILEEXITS operation (Error=%1) (File=%2).", e.getMessage(), sFile);
		}
	}

	/**
	 * Handle File exists routine. This routine is used to determine if a file exists 
	 * in the attached archive media.
	 *
	 * @param t     asysTransact object specified by the calling routine
	 *
	 */
	@Override
	protected void handleFilesExist(asysTransact t)
	{
		File cmdFile = new File(m_commandShell);
		if(!cmdFile.exists())
		{
	 	  m_parent.respond(t, 3, 517, "An error occurred accessing a file for a FILEEXITS operation (Error=%1) (File=%2).",
	 		 						"Invalid shell command",m_commandShell);
		  return;
		}	
	
		String sFile = "";
		
		asysParmList ret = new asysParmList();
		asysParmList list = (asysParmList) t.m_parm;
		t.m_data = ret;
		for(int i = 0; i < list.count(); i++) {
			asysParmNameValue v = (asysParmNameValue) list.get(i);
			sFile = v.m_value;
			try {
				asysParmVector res = new asysParmVector();
				
				StringBuffer msgBuff = new StringBuffer();
				int retVal = EMCAvamarCheck(sFile, msgBuff);
				
				if(retVal == 0)
					res.setValues("valid", (msgBuff.toString()));
				else
					res.setValues("invalid","0"); 
				
				ret.add(res);
			}
			catch (Exception e) {
				m_parent.respond(t, 3, 527, "An error occurred accessing a file for a FILESEXIST operation (Error=%1) (File=%2).", e.getMessage(), sFile);
				return;
			}
		}
		m_parent.respond(t);
	}

	/**
	 * Handle get inventory routine. Not implemented for EMC AVAMAR.
	 * 
	 * @param t     asysTransact object specified by the calling routine
	 *
	 */
	@Override
	protected void handleGetInventory(asysTransact t)
	{
		m_parent.respond(t, 3, 536, "Invalid operation request (%1).", "This transaction is not implemented for EMC AVAMAR.");
	}


    /**
     * Handle get inventory list routine. Not implemented for EMC AVAMAR.
     * 
     * @param t     asysTransact object specified by the calling routine
     *
     */
	@Override
	protected void handleGetInventoryList(asysTransact t)
	{
		m_parent.respond(t, 3, 536, "Invalid operation request (%1).", "This transaction is not implemented for EMC AVAMAR.");
	}


    /**
     * Handle get inventory close routine. Not implemented for EMC AVAMAR.
     * 
     * @param t     asysTransact object specified by the calling routine
     *
     */
	@Override
	protected void handleGetInventoryClose(asysTransact t)
	{
		m_parent.respond(t, 3, 536, "Invalid operation request (%1).", "This transaction is not implemented for EMC AVAMAR.");
	}


    /**
     * Handle direct get routine. This routine extracts the labels of the source files
     * and opens a stream on each extracted file for the destination objects.
     * 
     * @param src   asysParmList specified contains the FileObjectLite object source information.
     * @param dst   asysParmList specified contains the FileObjectStream object destination
     *              information.
     * @param err   StringBuffer specified to contain any generated error message(s).
     * @return      -1 on success, otherwise the number of streams opened before the failure.
     * 
     */
	@Override
	protected int handleDirectGet(asysParmList src, asysParmList dst, StringBuffer err)
	{
		File cmdFile = new File(m_commandShell);
		if(!cmdFile.exists())
		{
		   err.append("Error=Invalid shell command, File=" + m_commandShell);
		   m_volStatus.updateError(getVolume(), "Get error :: " + err.toString());
		   return 0;
		}

		// Get the label of each FileObjectLite object source.
		Hashtable labels = new Hashtable();
		for (int i = 0; i < src.count(); i++)
		{
			asysParmFile pf = (asysParmFile)src.get(i);
			String sFile = pf.m_key;
			
			// Get the label directory
			int lastPos = sFile.lastIndexOf("/");
			String strLabel = sFile.substring(0,lastPos);
			labels.put(strLabel,"EMC_OK");
		}
		
		// Extract all labels from AVAMAR.
		Enumeration enm = labels.keys();
		while(enm.hasMoreElements())
		{
			String strLabel = (String)enm.nextElement();
			
			StringBuffer errBuff = new StringBuffer();
			int ret = EMCAvamarLabelGet(strLabel, errBuff);
			if (ret != 0)
			{ 
				err.append("Error=" + errBuff.toString() + ", Label="+strLabel);
				m_volStatus.updateError(getVolume(), "Get error :: " + errBuff.toString());
	    		
	    		//delete the temporary directory and files
	    		String[] labelInfo = getLabelInfo(strLabel);
	    		deleteObject(new File(labelInfo[1]), true);
	    		
				return 0;
			}
		}
		// Loop through the source and get the FileObjectStream object
		// for the currently "get".
		int i = 0;
		// dst is matched to src by index and must hold at least as many entries. On failure the
		// return value is the number of streams already opened.
		while(i < src.count())
		{
			asysParmFile pf = (asysParmFile)src.get(i);
			asysParmFile pfOut = (asysParmFile)dst.get(i);
			
			String sFile = pf.m_key;
			
			// Get file location
			int lastPos = sFile.lastIndexOf("/");
			String strLabel = sFile.substring(0,lastPos);
			String strFileName = sFile.substring(lastPos+1,sFile.length());
			
			String[] labelInfo = getLabelInfo(strLabel);
			
			sFile = labelInfo[1] + "/" + strFileName;
			try
			{
				File f = new File(sFile);
				FileInputStream fs = new FileInputStream(f);
				pfOut.setStream(fs);
				pfOut.m_size = f.length();
				m_volStatus.updateReads(getVolume(),1);
				i++;
			}
			catch (Exception e)
			{
				err.append("Error=" + e.getMessage() + ", File=" + sFile);
				m_volStatus.updateError(getVolume(), "Get error :: " + e.getMessage());
				deleteGetTempFile(src);
				deleteGetTempFile(dst);
		   		return i;
			}
		}	
		return -1;
	}

	/**
	 * handle handlePreparePut routine. This routine prepares the local work directory
	 * for the current file(s) to be sent to the archive media.
	 * Note: For this transaction type a respond needs to be made back to the calling routine
	 * in order for the transfer of the file to take place.
	 * 
	 * @param t     asysTransact object specified by the calling routine
	 * @param multiple Defines whether single or multiple puts to be performed.
	 *
	 */
	@Override
	protected synchronized void handlePreparePut(asysTransact t, boolean multiple)
	{
		if (m_baseDir == null || m_baseDir.length() < 1)
		{
			m_parent.m_compLog.logMessage(516, "An error was reported during file transfer for a PUT operation (%1).", "Invalid base directory", "");
			m_parent.respond(t);
	        return;			
		}
		
		// The host is chosen here and written into the work directory name, "avm_s_" + host + "_"
		// + uniqueId; doCLi later reads the host back from that name. uniqueId must therefore not
		// change the "_" position of the host.
		String avmHost = getAvamarHost();
		if(avmHost == null)
		{
          m_parent.m_compLog.logMessage(516, "An error was reported during file transfer for a PUT operation (%1).", "There is no enabled AVAMAR Host.", "");
		  m_parent.respond(t);
	      return;			
		}

		// single file
		if(!multiple)
		{
			asysParmFile f = (asysParmFile)t.m_data;
			
			try
			{
				//-- create the work directory under m_baseDir.
				String szFile = m_baseDir + "/" + AVAMAR_SINGLEFILE_PREFIX + avmHost + AVAMAR_PREFIX_SEP + f.m_uniqueId.trim();
				File abstractFile = new File(szFile);
				abstractFile.mkdirs();
				
				//-- set the local file path in the work directory
				f.m_localFile = szFile + "/" + f.m_uniqueId;
			}
			catch (Exception e)
			{
		    	m_parent.m_compLog.logMessage(516, "An error was reported during file transfer for a PUT operation (%1).", "Error at handlePreparePut()," + e.getMessage(), "");
		    	m_parent.respond(t);
		        return;		    	
			}
		}
		// multiple files
		else
		{			
			asysParmList l = (asysParmList)t.m_data;			
			
			try
			{
				//-- create the work directory under m_baseDir.
				asysParmFile f = (asysParmFile)l.get(0);
				String szFile = m_baseDir + "/" + AVAMAR_MULTIFILE_PREFIX + avmHost + AVAMAR_PREFIX_SEP + f.m_uniqueId.trim();
				File abstractFile = new File(szFile);
				abstractFile.mkdirs();
				
				//-- set the local file paths in the work directory
				for (int i = 0; i < l.count(); i++)
				{
					f = (asysParmFile)l.get(i);
					f.m_localFile = szFile + "/" + f.m_uniqueId;
				}
			}
			catch (Exception e)
			{
		    	m_parent.m_compLog.logMessage(516, "An error was reported during file transfer for a PUT operation (%1).", "Error at handlePreparePut()," + e.getMessage(), "");
		    	m_parent.respond(t);
		        return;		    	
			}
		}
		
		m_parent.respond(t);
        return;	
	}

	/**
	 * Handle put routine. This routine is used to store a given object
	 * or list of objects from the attached archive media.
	 *
	 * @param t     asysTransact object specified by the calling routine
	 * @param multiple	Defines whether single or multiple puts to be performed.
	 *
	 */
	@Override
	protected void handlePut(asysTransact t, boolean multiple)
	{
		File cmdFile = new File(m_commandShell);
		if(!cmdFile.exists())
		{
	       m_parent.m_compLog.logMessage(516, "An error was reported during file transfer for a PUT operation (%1).", "Invalid shell command," + m_commandShell, "");
	       m_volStatus.updateError(getVolume(), "Put error :: Invalid shell command," + m_commandShell);
	       m_parent.respond(t, 3, 516, "An error was reported during file transfer for a PUT operation (%1).", "Invalid shell command," + m_commandShell);
	       if (multiple)
	    	   deletePutTempFile((asysParmList)t.m_data);
	       else
	    	   deletePutTempFile((asysParmFile)t.m_data);
		   return;
		}
		
		StringBuffer err = new StringBuffer();
		t.m_type = 0;

		// Process the error case
		if(t.m_rCode != 0) 
		{
			m_parent.m_compLog.logMessage(516, "An error was reported during file transfer for a PUT operation (%1).", t.m_errMsg, "");
			m_parent.respond(t);
			return;
		}
		
		// m_retentionPeriod is never below -1, so this always holds and the retention, with "::"
		// after it, is always stored in the description.
		if(m_retentionPeriod > -2)
		{
			t.m_descr = Integer.toString(m_retentionPeriod) + "::";
		}
		
		//-------------------------------------------------------
		// put multiple files
		//-------------------------------------------------------
		if(multiple)
		{
			asysParmList l = (asysParmList)t.m_data;
			boolean hadProblem = false;
			
			for (int i = 0; i < l.count(); i++)
			{
				asysParmFile pf = (asysParmFile)l.get(i);

				if (pf.finalizeFile(err) == false)
				{
					m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", err.toString());
					m_volStatus.updateError(getVolume(), "Put error :: "+err.toString());
					hadProblem = true;
					break;
				}
				
                if (pf.m_filters.length()> 0) 
                {
                	if (!handlePutFilter(t, pf.m_localFile, pf.m_filters,pf.m_filterParms, null, i)) 
                	{ 
                		m_volStatus.updateError(getVolume(), "Put error :: "+"Filter");
                		deletePutTempFile(l);
                		return;
                	}
                	
					File changed = new File(pf.m_localFile);
					if (changed.exists())
					{
						// After a filter, the target volume gets the new size on the end; with a
						// file of 2048 bytes it ends in "::AFTER::2048". The cast to int cuts
						// sizes over 2 GB.
						pf.m_targetVol = pf.m_targetVol + "::AFTER::" + Integer.toString((int)changed.length());
					}
                }
                
               
			}
			
			if(!hadProblem)
			{
			    // The whole list is stored as one backup of the shared work directory, under the
			    // label of the first entry.
			    int rc = EMCAvamarPut(l, err);
				if (rc != EMC_OK)
				{
					// Error out all transactions
					m_volStatus.updateError(getVolume(), "Put error :: "+err.toString());
					t.m_errMsg = err.toString();
					setError(t, 516);
				}
				else
				{
					// Send response back.
					m_volStatus.updateWrites(getVolume(),l.count());
					m_parent.respond(t);					
				}
			}

			// The work directory is removed after both success and failure, and also after a
			// finalize error, since the loop only breaks out on that.
			deletePutTempFile(l);
	    	return;				
		} 
		else        // put single file
		{
			asysParmFile f = (asysParmFile)t.m_data;
			if (f.finalizeFile(err) == false)
			{
				m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", err.toString());
				m_volStatus.updateError(getVolume(), "Put error :: "+err.toString());
				return;
			}
			
            if (f.m_filters.length()> 0) 
            {
            	if (!handlePutFilter(t, f.m_localFile, f.m_filters, f.m_filterParms, null, 0)) 
            	{
            		deletePutTempFile(f);
            		return;
            	}
            	
				File changed = new File(f.m_localFile);
				if (changed.exists())
				{
					f.m_targetVol = f.m_targetVol + "::AFTER::" + Integer.toString((int)changed.length());
				}
            }		
			
		    int rc = EMCAvamarPut(f, err);
			if (rc == EMC_OK)
			{				
				m_volStatus.updateWrites(getVolume(),1);
				m_parent.respond(t);
			}
			else
			{
				// Error out transaction
				m_volStatus.updateError(getVolume(), "Put error :: "+err.toString());
				t.m_errMsg = err.toString();
				setError(t, 516);
			}
			
			deletePutTempFile(f);
			
	        return;
		}
	}
	
	
	/**
	 * Handle delete routine. This routine is used to delete a given object
	 * or list of objects from the attached archive media.
	 *
	 * @param t     asysTransact object specified by the calling routine
	 * @param multiple	Defines whether single or multiple deletes to be performed.
	 *
	 */
	@Override
	protected void handleDelete(asysTransact t, boolean multiple)
	{
		
		if (!multiple)
		{
			asysParmFile pf = (asysParmFile)t.m_data;

			try
			{
				StringBuffer err = new StringBuffer();
				int ret =EMCAvamarDelete(pf, err);
				if (ret ==0)
				{
					handleTransResponse(t, 0, 0, "", "", "");
					m_volStatus.updateDeletes(getVolume(),1);
				}
				else
				{
					t.m_errMsg = err.toString();
					setError(t, 508);
					m_volStatus.updateError(getVolume(), "Delete error");
				}
			}
    		catch (Exception e)
    		{
    			handleTransResponse(t, 3, 508, "An error occurred deleting the file %1 from the archive (%2).", pf.m_key, e.getMessage());
    			m_volStatus.updateError(getVolume(), "Delete error :: "+e.getMessage());
    		}
		}
		else
		{
			asysParmList l = (asysParmList)t.m_data;
			boolean hadProblem = false;
			
			for (int i = 0; i < l.count(); i++)
			{
				asysParmFile pf = (asysParmFile)l.get(i);
				
		    	try {
		    		StringBuffer err = new StringBuffer();
					int ret =EMCAvamarDelete(pf, err);
					if (ret ==0)
					{
						m_volStatus.updateDeletes(getVolume(),1);
					}
					else
					{	
						if (!hadProblem)
						{
							t.m_errMsg = err.toString();
							setError(t, 508);
						}
						hadProblem = true;
						m_volStatus.updateError(getVolume(), "Delete error");
					}
				}
			    catch (Exception e)
			    {
			    	 if (!hadProblem)
			    		 handleTransResponse(t, 3, 508, "An error occurred deleting the file %1 from the archive (%2).", pf.m_key, e.getMessage());
			    	 hadProblem = true;
			    	 m_volStatus.updateError(getVolume(), "Delete error :: "+e.getMessage());
			    }
			}
			
			 // In multiple mode the transaction is answered once: with the first error, or with
			 // success when every file was deleted.
			 if (!hadProblem)
				 handleTransResponse(t, 0, 0, "", "", "");
		}
	}


	/**
	 * Handle update status routine. This routine is used to return the health
	 * of the archive module.
	 *
	 * @param t     asysTransact object specified by the calling routine
	 *
	 */
	@Override
	protected void handleHealthStatus(asysTransact t) 
	{		
		asysParmList l = (asysParmList)t.m_data;
		asysParmVector v = new asysParmVector();
		
		StringBuffer err = new StringBuffer();
		int ret =EMCAvamarStatus(err);
		
		if(ret == 0)
			 v.setValues(m_parent.m_type, m_parent.m_name, "running normally...", "1");
		  else
			 v.setValues(m_parent.m_type,m_parent.m_name, err.toString(), "5");
		
		l.add(v);
		
		m_parent.respond(t);
	}
	

	private void handleTransResponse(asysTransact t, int err, int msg, String smsg, String ins1, String ins2)
	{
		// Only transactions with flag 2 get a reply; for all others only the errors are logged.
		if(t.m_flags == 2)
		{
			if(err == 0)
			{
				m_parent.respond(t);
			}
			else
			{
				m_parent.respond(t, err, msg, smsg, ins1, ins2);
			}
		}
		else
		{
			if(err != 0)
			{
				m_parent.m_compLog.logMessage(msg, smsg, ins1, ins2);
			}
		}
	}


    /**
     * Method used to determine the current volume id
     * 
     */
	private String getVolume()
	{
		return "EMCAvamar";
	}

	
	/**
	 * Method used to handle error conditions for this archive media. 
	 * Note - This method should take into consideration the return status option 
	 * that the original transaction had specified and the the nature of the failure.
	 * 
	 * @param t     asysTransact object specified by the calling routine
	 * @param errNum Error number to be set for this transaction.
	 * 
	 */
	private void setError(asysTransact t, int errNum)
	{
		t.m_rCode = 3;
		
		int nMsgNbr  = 0;
		String szMsg = "";
		String szIns1 = "";
		String szIns2 = "";
		String szKey = "";
		asysParmFile pf = null;
		// The class is matched by its exact name, so subclasses of these parameter types are not
		// treated as file or list.
		if (t.m_data != null && t.m_data.getClass().getName().equals("com.melrelix.base.asysParmFile"))
		{
			pf = (asysParmFile)t.m_data;
			szKey = pf.m_key;
		}
		else if ((t.m_data != null && t.m_data.getClass().getName().equals("com.melrelix.base.asysParmList")) ||
				 (t.m_parm != null && t.m_parm.getClass().getName().equals("com.melrelix.base.asysParmList")) ||
				 (t.m_parm != null && t.m_parm.getClass().getName().equals("com.melrelix.base.asysParmNameValue")))
		{
			szKey = t.m_errMsg;
			int nPos = szKey.lastIndexOf("#");
			try
			{
				if (nPos >= 0)
				{
					szKey = szKey.substring(nPos + 1);
					// The index nPos comes from the original message, but substring is called on
					// the already shortened key, so this usually throws and is ignored. The key
					// still keeps the text after the last "#".
					t.m_errMsg = szKey.substring(0, nPos);
				}
			}
			catch (Exception e)
			{
				// nothing to do
			}
		}

		nMsgNbr = errNum;
		switch(errNum)
		{
			case 505:
				szMsg = "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).";
				szIns1 = t.m_errMsg;
				szIns2 = szKey;
				break;
			case 508:
				szMsg = "An error occurred deleting the file %1 from the archive (%2).";
				szIns1 = t.m_errMsg;
				szIns2 = szKey;
				break;
			case 516:
				szMsg = "An error was reported during file transfer for a PUT operation (%1).";
				szIns1 = t.m_errMsg;
				szIns2 = szKey;
				break;
			default:
				break;
		}
		handleTransResponse(t, 3, nMsgNbr, szMsg, szIns1, szIns2);
	} 

	private String[] getLabelInfo(String labelDir)
	{
		String[] retVal = new String[2];

		// Get label
		int pos = labelDir.lastIndexOf("/");
		// For "base/avm_m_h_id" the label is "avm_m_h_id" and the extraction directory is
		// "base/batch/avm_m_h_id". The parent batch directory is created if it is missing.
		retVal[0] = labelDir.substring(pos+1,labelDir.length());
		
		// Get temp directory to store the extracted label batch.
		String strBatchBase = labelDir.substring(0,pos) + "/batch";
		File batchBase = new File(strBatchBase);
		if(!batchBase.exists()){
			batchBase.mkdirs();
		}
		retVal[1] = strBatchBase = strBatchBase + "/" + retVal[0];
		
		return retVal;
	}
	
	
	
	
	/** This method creates an AVAMAR backup of the work directory
	 *  that holds the file(s) to put.
	 *  If you want to put several files, at one time, you should
	 *  use the parameterList argument object. 
	 * 
	 *  @param  dstObject			asysParmList or asysParmFile
	 *  @param  err					A string buffer to hold any returned error message(s)
	 *  @return returnCode    		Status code from the specified operation   
	 */
	private int EMCAvamarPut(Object dstObject, StringBuffer err)
	{
		int rCode = EMC_OK;
		int iRetention = 0;
		
		// retention is given in seconds, the command expects days
		if(m_retentionPeriod <= 0)
			iRetention = 0;
		else
			iRetention = m_retentionPeriod/86400;		

		if(dstObject instanceof asysParmFile)
		{
			asysParmFile pf = (asysParmFile)dstObject;
			
			String tmpStr = pf.m_localFile;
			// The key is set to the local path, whose parent directory name is the label; later
			// gets and deletes read the label and host from this key.
			pf.m_key = pf.m_localFile;
			
			// Get directory.
			int pos = tmpStr.lastIndexOf("/");
			
			//work directory
		    String destDir = tmpStr.substring(0,pos);
		    
			pos = destDir.lastIndexOf("/");
			// The label is the name of the work directory, for example "avm_s_host_id", from which
			// doCLi takes the host.
			String strLabel = destDir.substring(pos+1,destDir.length());
			
			// Execute the command-line to put the target file/directory to the AVAMAR server 
			rCode = doCLi(new String[] {"create", Integer.toString(iRetention), destDir}, strLabel, err);
		}
		else if (dstObject instanceof asysParmList)
		{
			asysParmList pl = (asysParmList) dstObject;
			asysParmFile pf = (asysParmFile)pl.get(0);
			
			String tmpStr = pf.m_localFile;
			
			// Get directory.
			int pos = tmpStr.lastIndexOf("/");
			
			//work directory
		    String destDir = tmpStr.substring(0,pos);
		    
			pos = destDir.lastIndexOf("/");
			String strLabel = destDir.substring(pos+1,destDir.length());
			
			// Execute the command-line to put the target file/directory to the AVAMAR server 
			rCode = doCLi(new String[] {"create", Integer.toString(iRetention), destDir}, strLabel, err);
			
			for (int i = 0; i < pl.count(); i++)
			{
				asysParmFile tmpPf = (asysParmFile)pl.get(i);
				tmpPf.m_key = tmpPf.m_localFile;
			}
					
		}
		
		return rCode;
	}	


	/** This method is the management routine to get a file from 
	 *  AVAMAR into its local location.
	 * 
	 *  @param pf             		FileObjectLite object specified by the calling routine
	 *  @param err					A string buffer to hold any returned error message(s)
	 *  @return returnCode    		Status code from the specified operation   
	 */
	private int EMCAvamarGet(asysParmFile pf, StringBuffer err)
	{
		String sFile = pf.m_key;
        
		boolean isExist=false;
		boolean isExistOngoing=false;
		int rc=0;
		
		try 
		{
			synchronized (m_tempGetFilePool) 
			{
				isExist=m_tempGetFilePool.containsKey(sFile);				
				if (isExist)
				{
					File temp = new File(sFile);
					isExist=temp.exists();
				}
			}
			synchronized (m_tempGetFilePoolOngoing) 
			{
				isExistOngoing = m_tempGetFilePoolOngoing.containsKey(sFile);			
				if (!isExistOngoing) 
				{
					m_tempGetFilePoolOngoing.put(sFile, new Long(asysAgent.getCurrentTimeMillis()));
				}
			}
			
			// Another thread is extracting the same file. This polls once a second for up to
			// m_tryCnt (120) seconds until that thread records it in m_tempGetFilePool. If the
			// file was in the pool but was deleted on disk, and no other thread is fetching it,
			// the extraction runs again.
			if (!isExist && isExistOngoing) 
			{
				//wait until the other thread finishes getting the same file
				boolean isDone =false;
				int cnt=0;
				while (!isDone && cnt < m_tryCnt) 
				{
					Thread.sleep(1000);
					if (m_tempGetFilePool.containsKey(sFile)) {
						isDone=true;
					}
					cnt++;
				}
				
				if (!isDone && cnt>=m_tryCnt)
				{
					err.append("Other thread is trying to get the same file from Webdav. Please,try again.");
					return -1;
				}
			}
			
			if (!isExist && !isExistOngoing) {
				
			    // Get directory.
				int pos = sFile.lastIndexOf("/");
				
				//work directory
			    String destDir = sFile.substring(0,pos);
			    
				pos = destDir.lastIndexOf("/");
				String strLabel = destDir.substring(pos+1,destDir.length());
				
				// Execute the command-line to extract the target file from the AVAMAR server 
				rc = doCLi(new String[] {"extract", sFile, destDir}, strLabel, err);
				
			}
			
			synchronized (m_tempGetFilePoolOngoing) 
			{
				// The in-progress mark is always removed, whether or not this thread did the
				// extraction, so waiters are not held beyond their timeout.
				m_tempGetFilePoolOngoing.remove(sFile);
			}
			
			if(rc == 0)
			{
				synchronized (m_tempGetFilePool) 
				{
					m_tempGetFilePool.put(sFile, new Long(asysAgent.getCurrentTimeMillis()));
				}
			}
		}
		catch (Exception e)
		{
			synchronized (m_tempGetFilePoolOngoing) 
			{
				m_tempGetFilePoolOngoing.remove(sFile);
			}
			rc = -1;
			err.append("asysAgentArMediaAvamar.getContent(), " + e.getClass() + ", " + e.getMessage());
		}
		return rc;
	}


	private int EMCAvamarLabelGet(String labelDir, StringBuffer err)
	{		
		// Get directory name for label.
		String[] labelInfo = getLabelInfo(labelDir);
		
		// Execute the command-line to extract the label from the AVAMAR server 
	    int rc = doCLi(new String[] {"extract", labelDir, labelInfo[1]}, labelInfo[0], err);
	    
	    if(rc == 0)
        {
        	// Add work directory to the delete temp list pool.
        	synchronized (m_tempDeletePool) {
        		// Only a successful extraction is recorded, with the time, in the pool of
        		// directories to delete.
        		m_tempDeletePool.put(labelInfo[1], new Long(asysAgent.getCurrentTimeMillis()));
        	}
        }
	    return rc;
	}
	
	
	/** This method checks if the file or directory exists in AVAMAR or not.
	 *  @param fileLoc        		File location (host:/module/label/filename or host:/module/label)
	 *  @param msg					The search message from the AVAMAR
	 *  @return returnCode          0(EMC_OK) = exist, or others = no exist
	 */
	private int EMCAvamarCheck(String fileLoc, StringBuffer msg)
	{
	    int rCode = EMC_OK;
	    
	    // Get directory.
		int pos = fileLoc.lastIndexOf("/");
		String destDir = fileLoc.substring(0,pos);
	    
	    pos = destDir.lastIndexOf("/");
		String strLabel = destDir.substring(pos+1,destDir.length());
	    
	    // Execute the command-line to search the target file on the AVAMAR server 
	    rCode = doCLi(new String[] {"search", fileLoc}, strLabel, msg);
            
        return rCode;
	}

	
	/** This method deletes the AVAMAR label that holds the file.
	 *  @param pf        			FileObjectLite object whose key is the file location
	 *  @param err					A string buffer to hold any returned error message(s)
	 *  @return returnCode          Status code from the specified operation
	 */
	private int EMCAvamarDelete(asysParmFile pf, StringBuffer err)
	{
	    int rCode = EMC_OK;
	    
	    String fileLoc = pf.m_key;
	    
	    // Get directory.
		int pos = fileLoc.lastIndexOf("/");
		String destDir = fileLoc.substring(0,pos);
	    
	    pos = destDir.lastIndexOf("/");
		String strLabel = destDir.substring(pos+1,destDir.length());
	    
		// Execute the command-line to delete the label on the AVAMAR server 
		rCode = doCLi("delete", strLabel, err);
            
        return rCode;
	}
	

	/** This method gets the AVAMAR status of every host.
	 *  @param msg					The status message of the AVAMAR Server
	 *  @return returnCode          EMC_OK if all hosts are running, otherwise EMC_AVAMAR_ERROR
	 */
	private int EMCAvamarStatus(StringBuffer msg)
	{
		int rCode = EMC_OK;	
		
		int statusSum = 0;

		for(int i =0; i< m_hostList.size(); i++)
		{
			StringBuffer sb = new StringBuffer();
			String strHost = (String)m_hostList.get(i);
			
			// Execute the command-line to query the status of the AVAMAR server 
			rCode = doCLi("status","avm_c" +AVAMAR_PREFIX_SEP+strHost+AVAMAR_PREFIX_SEP+"dummy", sb);
			if(rCode == 0)
				statusSum++;
			else
			{
				// This prints the combined message built so far, not the reply from this host's
				// command, which is in sb.
				System.out.println("Error at EMCAvamarStatus() -> " + msg.toString());
				if(msg.length() > 0)
					msg.append(",");
				msg.append(strHost + " abnormal");
			}
		}
			
		// All hosts must answer normally. One failing host makes the whole result
		// EMC_AVAMAR_ERROR, and each failing host is named, separated by commas.
		if(statusSum != m_hostList.size())
		{
			rCode	= EMC_AVAMAR_ERROR;
		}
		return rCode;
	}
	

	/** This method issued AVAMAR command.
	 *  @param cmd					The AVAMAR command
	 *  @param strLabel				The label; its third "_" separated part is the host name
	 *  @param errBuff              A string buffer to hold any returned error message(s)
	 *  @return returnCode          Status code from the specified operation    
	 */
	public int doCLi (String cmd, String strLabel, StringBuffer errBuff)
	{
		// The command is split on whitespace, so a single argument that contains spaces cannot be
		// passed this way; use the array form instead.
		StringTokenizer st = new StringTokenizer(cmd);
		String[] cmdArgs = new String[st.countTokens()];
		for (int i = 0; i < cmdArgs.length; i++)
			cmdArgs[i] = st.nextToken();
		return doCLi(cmdArgs, strLabel, errBuff);
	}

	/** This method issued AVAMAR command, each element of cmdArgs being passed as one argument.
	 *  @param cmdArgs				The AVAMAR command and its arguments
	 *  @param strLabel				The label; its third "_" separated part is the host name
	 *  @param errBuff              A string buffer to hold any returned error message(s)
	 *  @return returnCode          Status code from the specified operation    
	 */
	private int doCLi (String[] cmdArgs, String strLabel, StringBuffer errBuff)
	{	
		int ret = EMC_OK;
		
		StringBuffer cmdBuff = new StringBuffer();
		for (int i = 0; i < cmdArgs.length; i++)
		{
			if (i > 0)
				cmdBuff.append(" ");
			cmdBuff.append(cmdArgs[i]);
		}
		String cmd = cmdBuff.toString();
		
		String hostName = "";
		
		try
		{
			// running the AVAMAR command in command prompt.
			String errFile = "AVAMAR_LOG_" + Thread.currentThread().getName() + ".log";
			String errFileName = m_errLogDir + "/" + errFile;

			String[] strTmps = strLabel.split(AVAMAR_PREFIX_SEP);
			// The label must have at least three "_" separated parts, the third being the host
			// name; "avm_s_hostA_id" gives "hostA". A shorter label throws here before any lock is
			// taken, and the catch below then unlocks the empty host name and returns
			// BUSINESS_PROC_ERROR.
			hostName = strTmps[2]; 
			
			Process p = null;
			
			boolean isSearchCmd = false;
			boolean isStatusCmd = false;
			// Blocks until no other command runs on this host. Every path after this point that
			// returns must pass through unLockAvamarHost, either directly, after reading the
			// output, or in the catch.
			boolean isLockingSuccess = lockAvamarHost(hostName);
			
			if(!isLockingSuccess)
			{
				ret = BUSINESS_PROC_ERROR;
	    		errBuff.append("AVAMAR Host, " + hostName +" had not been allowed. Try again!");
				return ret;
			}
			
		  System.out.println(Thread.currentThread().getName() + " locking the host," + hostName);
		
		  String hostLoc = (String)m_hostLocs.get(hostName);
			
			if (cmd.indexOf("search") > -1) 
			{
				isSearchCmd = true;
			}
			else if (cmd.indexOf("status") > -1)
			{
				isStatusCmd = true;
			}
			
			// build the command line; outside UNIX the shell path is quoted
			String totalCmd = null;
			if(m_osType == OS_TYPE_UNIX)
			{
				totalCmd = m_commandShell + " " + hostLoc + " /" + hostName + " " + cmd;
				if(strLabel != null && ((strLabel.indexOf(AVAMAR_SINGLEFILE_PREFIX) > -1) || (strLabel.indexOf(AVAMAR_MULTIFILE_PREFIX) > -1)))
					totalCmd = totalCmd + " " + strLabel;
				totalCmd = totalCmd + " " + errFile;
			}
			else
			{
				totalCmd = "\"" + m_commandShell + "\" " + hostLoc + " /" + hostName + " " + cmd;
				if(strLabel != null && ((strLabel.indexOf(AVAMAR_SINGLEFILE_PREFIX) > -1) || (strLabel.indexOf(AVAMAR_MULTIFILE_PREFIX) > -1)))
					totalCmd = totalCmd + " " + strLabel;
				totalCmd = totalCmd + " " + errFile;				
			}

		  System.out.println(Thread.currentThread().getName() + " running the cmd," + totalCmd);
		
			ArrayList cmdList = new ArrayList();
			cmdList.add(m_commandShell);
			cmdList.add(String.valueOf(hostLoc));
			cmdList.add("/" + hostName);
			for (int i = 0; i < cmdArgs.length; i++)
				cmdList.add(cmdArgs[i]);
			if(strLabel != null && ((strLabel.indexOf(AVAMAR_SINGLEFILE_PREFIX) > -1) || (strLabel.indexOf(AVAMAR_MULTIFILE_PREFIX) > -1)))
				cmdList.add(strLabel);
			cmdList.add(errFile);
			String[] cmdArray = (String[])cmdList.toArray(new String[cmdList.size()]);
		
			try {
				// Each argument is passed as its own array element, so paths with spaces reach the
				// shell unsplit; totalCmd above is built only for the log lines and error
				// messages.
				p = Runtime.getRuntime().exec(cmdArray);
			}
			catch (Exception ex)
		  {
		  	unLockAvamarHost(hostName);
				errBuff.append("Could not execute the command (" + totalCmd + ")" + ex.getMessage());
				ret = BUSINESS_PROC_ERROR;
		  	return ret;
		  }
		
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			
		String lastLine = "";	
		String fileInfoLine = "";
		String statusInfoLine = "";
		String line = "";
		int lineCnt = 0;
		
		StringBuffer printOut = new StringBuffer();
			
		// The whole output is read before the host is unlocked, so the lock covers the full run of
		// the command, not just its start.
		while ((line = br.readLine()) != null)
		{
			printOut.append(line + "\r\n");
			lastLine = line;
			
			// only search cmd 
			if(isSearchCmd && line.indexOf("<5538>") > -1)
			{
				fileInfoLine = line;
			}
			// get line 1, if it is the status cmd
			if(isStatusCmd && lineCnt == 0){
				statusInfoLine = line;
			}
			lineCnt++;			
		}
		
		unLockAvamarHost(hostName);
		System.out.println(Thread.currentThread().getName() + " unlocking the host," + hostName);

		if(lastLine == null || lastLine.equals(""))
		{
    		errBuff.append("Could not read the result message of AVAMAR.");
    		ret = BUSINESS_PROC_ERROR;
    		return ret;
		}

		// Success is judged only from the last output line, not from the process exit status; any
		// other last line counts as an AVAMAR error and the full output is appended to the
		// per-thread log file.
		if(lastLine.toUpperCase().indexOf("EXIT CODE 0: SUCCESS") < 0)
		{
			ret = EMC_AVAMAR_ERROR;
    		errBuff.append("Check -> " + errFileName);
    		
    	  BufferedWriter outBuff = new BufferedWriter(new FileWriter(errFileName, true));
    	  outBuff.write(printOut.toString(), 0, printOut.length());
    	  outBuff.flush();
    	  outBuff.close();
		}
		else
		{
			// only search cmd 
			if(isSearchCmd && fileInfoLine.length() > 0)
			{
				String[] tmp = fileInfoLine.split(",");
				String fSize = tmp[tmp.length-1];

				fSize = fSize.toUpperCase(); 
				int pos = fSize.indexOf("BYTES");
				// Takes the last comma separated field of the search line and cuts it one
				// character before "BYTES"; a field " 1024 bytes" yields "1024". If "BYTES" is
				// missing, pos is -1 and substring throws, which the outer catch turns into
				// BUSINESS_PROC_ERROR.
				fSize = fSize.substring(0, pos-1);
				fSize = fSize.trim();
				errBuff.append(fSize);
			}
			// only status cmd
			else if(isStatusCmd && statusInfoLine.length() > 0 && (statusInfoLine.toUpperCase().indexOf("CLIENT AGENT IS RUNNING") < 0))
			{
		      ret = EMC_AVAMAR_ERROR;
	    		errBuff.append("Check -> " + errFileName);
	    		
	    	  BufferedWriter outBuff = new BufferedWriter(new FileWriter(errFileName, true));
	    	  outBuff.write(printOut.toString(), 0, printOut.length());
	    	  outBuff.flush();
	    	  outBuff.close();
			}
		}
	   }
		catch (Exception e) 
		{
			unLockAvamarHost(hostName);
			errBuff.append(e.getMessage());
			ret = BUSINESS_PROC_ERROR;
		}
		
		return ret;
	}

}
