/*
 * Implements the base of an archive storage medium that belongs to an archive agent. Each instance
 * runs one worker thread that takes transactions one at a time through process, dispatches them by
 * command code to handler methods, and then tells the scheduler through processDone. Most storage
 * handlers are empty hooks for a subclass. This class itself implements the two-phase direct
 * transfer of files between archives, chaining of get/put filter classes loaded by name, file
 * hashing, copying, and timed cleanup of temporary files tracked in static tables shared by all
 * instances. setDetails must run before process or stop, because it creates the thread those use.
 */
package com.melrelix.agents.archive;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.asysLogIF;
import com.melrelix.agents.data.asys.ext.asysExtArchiveGet;
import com.melrelix.agents.data.asys.ext.asysExtArchivePut;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysThreadPoolMngr;
import com.melrelix.ws.util.wfCrypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class asysAgentArMedia
{
   protected asysLogIF			m_log;
   protected asysAgent			m_parent;
   protected asysAgentArStatus	m_volStatus;
   protected asysAgentArSched   m_scheduler;
   protected procThread			m_thread;
   private int                  m_uniqueNum;
   
   /**
    * These static tables are shared by every media instance. handleIterator and handleVerbose read
    * their keys as file paths and their values as Long last-access times in milliseconds.
    */
   protected static Hashtable	m_tempGetFilePool          = new Hashtable(100, 10);
   protected static Hashtable	m_tempGetFilePoolOngoing   = new Hashtable(100, 10);
   protected static Hashtable	m_tempDeletePool           = new Hashtable(100, 10);
   protected int m_retentionPeriod = -2;
   
   /**
    * calcHashValue creates this lazily and then reuses it.
    */
   private wfCrypto				m_crypto = null;

   /**
    * Stores the collaborators and lets the subclass configure itself through initialize, then
    * starts the worker thread. The thread name uses the simple name from CLASS: "com.x.DiskMedia"
    * with num 3 gives "ArMedia_DiskMedia_3", and a missing CLASS gives "ArMedia_3".
    */
   public void setDetails(asysLogIF log, Hashtable parms, asysAgentArSched scheduler, asysAgent parent, asysAgentArStatus volStatus, int num) throws Exception
   {
      m_log = log;
      m_scheduler = scheduler;
      m_parent = parent;
      m_volStatus = volStatus;
      m_uniqueNum = num;

      // Do initialization.
      initialize(parms);

      // Create processing thread.
      m_thread = new procThread();
      
      String thname = "";
      String classname = (String)parms.get("CLASS");
      if (classname != null)
      {
    	  // lastIndexOf returns -1 for an unqualified name, which leaves the whole name in place.
    	  int pos = classname.lastIndexOf('.');
    	  if (pos >= 0)
    		  classname = classname.substring(pos+1);
    	  
          thname = "ArMedia_"+classname+"_"+num;
      }
      else
    	  thname = "ArMedia_"+num;
      Thread t = new Thread(m_thread, thname);
      t.start();
   }

   /**
    * Works like the other setDetails, but after the main table it passes each table in parms1 to
    * initialize in order. It then makes one last call with a table whose only entry maps START to
    * the parent agent's name.
    */
   public void setDetails(asysLogIF log, Hashtable parms, Vector parms1, asysAgentArSched scheduler, asysAgent parent, asysAgentArStatus volStatus, int num) throws Exception
   {
      m_log = log;
      m_scheduler = scheduler;
      m_parent = parent;
      m_volStatus = volStatus;
      m_uniqueNum = num;

      // Do initialization.
      initialize(parms);
      // When parms1 is null, the extra tables and the START call are both skipped.
      if (parms1!=null)
      {
          for (int i=0; i<parms1.size(); i++)
          {
              initialize((Hashtable)parms1.get(i));
          }
          Hashtable hs = new Hashtable();
          hs.put("START", m_parent.m_name);
          initialize(hs);
      }

      // Create processing thread.
      m_thread = new procThread();
      
      String thname = "";
      String classname = (String)parms.get("CLASS");
      if (classname != null)
      {
    	  int pos = classname.lastIndexOf('.');
    	  if (pos >= 0)
    		  classname = classname.substring(pos+1);
    	  
          thname = "ArMedia_"+classname+"_"+num;
      }
      else
    	  thname = "ArMedia_"+num;
      Thread t = new Thread(m_thread, thname);
      t.start();
   }

   public void stop()
   {
      // Only sets the terminate flag and wakes the worker; a handler that is already running is
      // not interrupted.
      m_thread.stop();
   }

   public void process(asysTransact t)
   {
      // The worker holds a single transaction slot. processDone reports to the scheduler once that
      // slot has been emptied.
      m_thread.putTrans(t);
   }

   public void processDone()
   {
      // The worker calls this after every transaction it takes, including ones whose handler
      // threw.
      m_scheduler.processDone(this);
   }

   /**
    * Hands off one transaction at a time through a monitor. putTrans and stop change state and
    * notify under the object lock, and waitTrans blocks until one of them does.
    */
   class procThread implements Runnable
   {
      private asysTransact m_t = null;
      private boolean      m_terminate = false;

      public void run()
      {
         while (!m_terminate)
         {
            waitTrans();
            if (m_t != null)
            {
               try
               {
                  // Commands with no case here get no handler, but they still reach processDone
                  // below.
                  switch (m_t.m_cmd)
                  {
                  case asysCmnd.CONTROL_GETAGENTHEALTH:
                     handleHealthStatus(m_t);
                     break;

                  case asysCmnd.DATA_GETFILE:
                     handleGet(m_t,false);
                     break;

                  case asysCmnd.DATA_GETFILES:
                     handleGet(m_t,true);
                     break;

                  // A put arrives either as a prepare request or as the actual put. m_type 3
                  // (single file) or 4 (several files) selects handlePut.
                  case asysCmnd.DATA_PUTFILE:
                     if (m_t.m_type == 3)
                        handlePut(m_t,false);
                     else
                        handlePreparePut(m_t,false);
                     break;

                  case asysCmnd.DATA_PUTFILES:
                     if (m_t.m_type == 4)
                        handlePut(m_t,true);
                     else
                        handlePreparePut(m_t,true);
                     break;

                  case asysCmnd.DATA_DELETEFILE:
                     handleDelete(m_t,false);
                     break;

                  case asysCmnd.DATA_DELETEFILES:
                     handleDelete(m_t,true);
                     break;

                  case asysCmnd.DATA_MEDIAREADY:
                     handleMediaReady(m_t);
                     break;

                  case asysCmnd.DATA_SENDDIRECT:
                     handleSendDirect(m_t);
                     break;

                  // m_type 4 is the actual put on the target archive. m_flags 3 marks a reply
                  // returning to the source archive. Anything else is the target's prepare step.
                  case asysCmnd.DATA_PUTFILESDIRECT:
                     if (m_t.m_type == 4)
                        handlePut(m_t,true);
                     else
                     {
                        if (m_t.m_flags == 3)
                           handleDirectPreparePutResponse(m_t);
                        else
                           handlePreparePut(m_t,true);
                     }
                     break;

                  case asysCmnd.DATA_FILEEXIST:
                     handleFileExists(m_t);
                     break;

                  case asysCmnd.DATA_GETINVENTORY:
                     handleGetInventory(m_t);
                     break;

                  case asysCmnd.DATA_FILESEXIST:
                     handleFilesExist(m_t);
                     break;

                  case asysCmnd.DATA_GETAGENTLIST:
                     handleGetInventoryList(m_t);
                     break;

                  case asysCmnd.DATA_GETAGENTCLOSE:
                     handleGetInventoryClose(m_t);
                     break;

                  case asysCmnd.DATA_UPDRETENTION:
                     handleUpdRetention(m_t);
                     break;

                  case asysCmnd.DATA_CONTROLFILE:
                     handleControl(m_t);
                     break;
                     
                  case asysCmnd.DATA_GETINFO:
                     handleGetInfo(m_t);
                     break;
                  }
               }
               catch(Exception ex)
               {
                  try
                  {
                     m_parent.respond(m_t,
                        3,
                        536,
                        "Invalid operation request (%1).",m_t.m_targetAgent+" - "+ex.getMessage());
                  }
                  catch(Exception e)
                  {}
                  ex.printStackTrace();
               }

               // m_t is cleared before processDone so that a new transaction handed over in
               // response to processDone is not wiped out.
               m_t = null;
               processDone();
            }
         }
      }

      /**
       * The while loop guards against spurious wakeups. The method returns with m_t still null
       * only when termination was requested.
       */
      private synchronized void waitTrans()
      {
         try
         {
            while (m_t == null && !m_terminate) {
               wait();
            }
         }
         catch(Exception e) {}
      }

      public synchronized void putTrans(asysTransact t)
      {
         m_t = t;
         notify();
      }

      public synchronized void stop()
      {
         m_terminate = true;
         notify();
      }
   }

   /**
    * Starts a direct transfer from this source archive to another archive. The original request is
    * parked in the scheduler under a key sent as "akey". A PUTFILESDIRECT request carrying only
    * each file's metadata is then sent to the archive named by archiveid at addr. The target's
    * reply returns through handleDirectPreparePutResponse.
    */
   private void handleSendDirect(asysTransact t)
   {
      asysParmHashtable p = (asysParmHashtable)t.m_parm;
      asysParmList l = (asysParmList)t.m_data;
      String archiveId = p.getValue("archiveid");
      String addr = p.getValue("addr");

      // Save original transaction object.
      String key = m_scheduler.savePrivate(t);
      p.setValue("akey",key);

      // Create Put Direct request.
      asysParmList lout = new asysParmList();
      for (int i=0; i<l.count(); i++)
      {
         asysParmFile fin = (asysParmFile)l.get(i);
         asysParmFile fout = new asysParmFile();
         lout.add(fout);
         fout.m_size = fin.m_size;
         fout.m_targetVol = fin.m_targetVol;
         fout.m_uniqueId = fin.m_uniqueId;
         fout.m_filters = fin.m_filters;
         fout.m_filterParms = fin.m_filterParms;
         fout.m_checksum = fin.m_checksum;
      }
      
      asysTransact tout = m_parent.newTransact(asysCmnd.DATA_PUTFILESDIRECT, 2);
      tout.m_descr = t.m_descr;
      // The same parameter table is reused, so archiveid, addr and akey all travel with the
      // request and come back in the reply.
      tout.m_parm = p;
      tout.m_data = lout;

      // If the send fails, getPrivate takes the parked request back out, and the requester
      // receives error 509.
      if (!m_parent.send(tout, archiveId, addr))
      {
         m_scheduler.getPrivate(key);
         m_parent.respond(t,
                          3,
                          509,
                          "An unexpected error occurred trying to send put direct to archive %1 on server %2.",
                          archiveId,addr);
      }
   }

   /**
    * Handles a PUTFILESDIRECT reply on the source side. Without "putresp" it is the target's
    * answer to the prepare request; with "1" it is the target's answer to the final put, which
    * handleDirectPutResponse handles.
    */
   private void handleDirectPreparePutResponse(asysTransact t)
   {
      asysParmHashtable p = (asysParmHashtable)t.m_parm;
      String putRes = p.getValue("putresp");

      // Check if the response actually came from the src archive after a put attempt on the target,
      // if so, handle it.
      if (putRes != null && putRes.equals("1"))
      {
         handleDirectPutResponse(t);
         return;
      }
      
      String key = p.getValue("akey");
      // The original request is recovered using the key stored in handleSendDirect. It is parked
      // again under a new key before the second phase starts.
      asysTransact orgTrans = (asysTransact)m_scheduler.getPrivate(key);
      orgTrans.m_descr = t.m_descr;

      if (t.m_rCode == 0)
      {
         StringBuffer err = new StringBuffer();

         // The target archive accepted the request, get the files from this source archive.
         asysParmList src = (asysParmList)orgTrans.m_data;
         asysParmList dst = (asysParmList)t.m_data;
         // handleDirectGet reads the local files for src into dst and returns -1 on success, or
         // the index of the failing file, which is reported as "filenum". The base version returns
         // 0, which takes the error branch, so direct transfer needs a subclass override.
         int badFile = handleDirectGet(src, dst, err);
         if (badFile == -1)
         {
            // Now send a put direct request to the target archive.
            key = m_scheduler.savePrivate(orgTrans);
            p.setValue("akey",key);
            // "putresp" set to "1" makes the next reply for this transfer go to
            // handleDirectPutResponse.
            p.setValue("putresp","1");
            
            asysTransact tout = m_parent.newTransact(asysCmnd.DATA_PUTFILESDIRECT, 2);
            tout.m_descr = t.m_descr;
            tout.m_parm = p;
            tout.m_data = dst;
            // m_type 4 makes the target's dispatcher call handlePut with multiple set.
            tout.m_type = 4;

            // The final put goes back to the agent and machine that sent the prepare reply, which
            // is the target archive.
            if (!m_parent.send(tout, t.m_srcAgent, t.m_srcMach))
            {
               m_scheduler.getPrivate(key);
               m_parent.respond(orgTrans,
                                3,
                                509,
                                "An unexpected error occurred trying to send put direct to archive %1 on server %2.",
                                t.m_srcAgent,t.m_srcMach);
            }
         }
         else
         {
            p = (asysParmHashtable)orgTrans.m_parm;
            p.setValue("filenum",Integer.toString(badFile));

            m_parent.respond(orgTrans,
               3,
               510,
               "An error occurred opening a file on the local archive attempting to move files between archives (%1).",err.toString());
         }
      }
      else
      {
         // The target's "filenumput" is copied so the requester learns which file failed there.
         asysParmHashtable orgp = (asysParmHashtable)orgTrans.m_parm;
         String filenumput = p.getValue("filenumput");
         if (filenumput != null)
            orgp.setValue("filenumput",filenumput);
         m_parent.respond(orgTrans,
            3,
            511,
            "An error response was received from archive %1 on server %2 attempting to transfer files between archives.  Check those log messages for the details.",
            p.getValue("archiveid"),p.getValue("addr"));
      }
   }

   /**
    * Matches the reply's file list to the original list by position, so both lists must have the
    * same order and count. For example, reply file 0 gives its key, size, target volume and
    * checksum to request file 0.
    */
   private void handleDirectPutResponse(asysTransact t)
   {
      // The response received in this transaction came from the archive where a put file request is
      // offered.  If we received a favorable response, save the keys for the new files and continue.
      // Otherwise, report an error.  Note, if there is "filenumput" data, this belongs to the target
      // archive, pass it along to the original requester.

      asysParmHashtable p = (asysParmHashtable)t.m_parm;
      String key = p.getValue("akey");
      asysTransact orgTrans = (asysTransact)m_scheduler.getPrivate(key);
      orgTrans.m_descr = t.m_descr;

      if (t.m_rCode == 0)
      {
         // Get the keys for all the files that were successfully put in the target source.
         asysParmList src = (asysParmList)t.m_data;
         asysParmList dst = (asysParmList)orgTrans.m_data;

         for (int i=0; i<src.count(); i++)
         {
            asysParmFile fsrc = (asysParmFile)src.get(i);
            asysParmFile fdst = (asysParmFile)dst.get(i);
            fdst.m_key = fsrc.m_key;
            fdst.m_size = fsrc.m_size;
            fdst.m_targetVol = fsrc.m_targetVol;
            fdst.m_checksum = fsrc.m_checksum;
         }

         // Tell the original requestor that the operation was successful.
         m_parent.respond(orgTrans);
      }
      else
      {
         asysParmHashtable orgp = (asysParmHashtable)orgTrans.m_parm;
         String filenumput = p.getValue("filenumput");
         if (filenumput != null)
            orgp.setValue("filenumput",filenumput);
         m_parent.respond(orgTrans,
            3,
            511,
            "An error response was received from archive %1 on server %2 attempting to transfer files between archives.  Check those log messages for the details.",
            p.getValue("archiveid"),p.getValue("addr"));
      }
   }
   
   /**
    * Filter objects are cached by class name for the life of this media object, so each filter
    * class is constructed and initialized once per instance.
    */
   private java.util.Hashtable m_getFilters = new java.util.Hashtable();
   private java.util.Hashtable m_putFilters = new java.util.Hashtable();

   /**
    * Runs the file through each filter in the semicolon-separated list in order, feeding each
    * result path into the next filter. For example, "a.F1;b.F2" yields F2 applied to F1's output.
    * After responding with error 513 (load failure) or 512 (the filter returned an empty path), it
    * returns "", so callers must treat "" as already answered.
    */
   public String handleGetFilter(asysTransact t, String srcFile, String filters, String fParms)
   {
      StringBuffer err = new StringBuffer();
      
      StringTokenizer st = new StringTokenizer(filters,";");
      while (st.hasMoreTokens())
      {
         String filter = st.nextToken();
         asysExtArchiveGet ag = (asysExtArchiveGet)m_getFilters.get(filter);
         if (ag == null)
         {
            try
            {
               // The filter is built with its first public constructor and no arguments. A class
               // whose first constructor needs arguments fails here and produces error 513.
               Class modClass = Class.forName(filter);
               Object[] args = new Object[0];
               Constructor[] cons = modClass.getConstructors();
               ag = (asysExtArchiveGet)cons[0].newInstance(args);
               ag.setOperProp(t, m_parent);				// set the calling transaction and agent
               ag.initialize(m_parent.m_name, m_uniqueNum);
               m_getFilters.put(filter,ag);
            }
            catch(Exception e)
            {
               m_parent.respond(t,
                  3,
                  513,
                  "An error occurred loading GET filter %1 (%2).",filter,e.getMessage());
               return "";
            }
         }

         // setOperProp is repeated before every use because a cached filter serves many
         // transactions.
         ag.setOperProp(t, m_parent);				// set the current transaction and the agent
         srcFile = ag.retrieveFilter(srcFile, fParms, err);
         if (srcFile.length() == 0)
         {
            m_parent.respond(t,
               3,
               512,
               "An error was reported by the %1 GET filter (%2).",filter,err.toString());
            return "";
         }
      }

      return srcFile;
   }

   /**
    * Same as the full overload but discards the output file name.
    */
   public boolean handlePutFilter(asysTransact t, String srcFile, String filters, String fParms, asysThreadPoolMngr aTPM, int row)
   {
      return handlePutFilter(t, srcFile, filters, fParms, aTPM, row, new StringBuffer());
   }

   /**
    * Unlike the get filters, every put filter receives the same srcFile rather than the previous
    * filter's output, and putFilterEx runs only if putFilter succeeded. On failure it stores the
    * row index as "filenumput", responds with error 514 or 515, and returns false.
    */
   public boolean handlePutFilter(asysTransact t, String srcFile, String filters, String fParms, asysThreadPoolMngr aTPM, int row, StringBuffer outFileName)
   {
      asysParmHashtable p = (asysParmHashtable)t.m_parm;
      StringBuffer err = new StringBuffer();

      StringTokenizer st = new StringTokenizer(filters,";");
      while (st.hasMoreTokens())
      {
         String filter = st.nextToken();
         asysExtArchivePut ap = (asysExtArchivePut)m_putFilters.get(filter);
         if (ap == null)
         {
            try
            {
               Class modClass = Class.forName(filter);
               Object[] args = new Object[0];
               Constructor[] cons = modClass.getConstructors();
               ap = (asysExtArchivePut)cons[0].newInstance(args);
               ap.initialize(m_parent.m_name, m_uniqueNum);
               m_putFilters.put(filter,ap);  
            }
            catch(Exception e)
            {
               // p is null when the transaction carries no parameter table, in which case the
               // failing row is not recorded.
               if (p != null)
                  p.setValue("filenumput",Integer.toString(row));
               m_parent.respond(t,
                  3,
                  514,
                  "An error occurred loading PUT filter %1 (%2).",filter,e.getMessage());
               e.printStackTrace();
               return false;
            }
         }
         
         // Run the original putFilter call, then putFilterEx, which may also return the output file name.
         ap.setOperProp(t, m_parent);			// set the current transaction and the agent
         boolean ok = ap.putFilter(srcFile, fParms, err, aTPM);
         if (ok) ok = ap.putFilterEx(srcFile, fParms, err, aTPM, outFileName);
         if (!ok)
         {
            if (p != null)
               p.setValue("filenumput",Integer.toString(row));
            m_parent.respond(t,
               3,
               515,
               "An error was reported by the %1 PUT filter (%2).",filter,err.toString());
            return false;
         }
      }

      return true;
   }

   // Methods expected to be overridden in subclass
   /** 
	 * Initializes the new instance of the ArMedia.
	 * @param  parms an associative array of configuration parameters, for instance
	 * "CLASS" (the media class name) or "START".
	 * 
	 * @throws Exception when the initialization fails.
	 */   

   protected void initialize(Hashtable parms) throws Exception
   {
   }

   protected void terminate()
   {
   }

   /**
    * These storage-specific handlers are empty hooks. The base versions send no response, so a
    * subclass supplies the real handling and the reply.
    */
   protected void handleGet(asysTransact t, boolean multiple)
   {
   }

   protected void handleFileExists(asysTransact t)
   {
   }

   protected void handleFilesExist(asysTransact t)
   {
   }

   protected void handleGetInventory(asysTransact t)
   {
   }

   protected void handleGetInventoryList(asysTransact t)
   {
   }

   protected void handleGetInventoryClose(asysTransact t)
   {
   }

   /**
    * Per its caller, an override returns -1 when every file was read into dst, and otherwise
    * returns the index of the failing file with a message in err.
    */
   protected int handleDirectGet(asysParmList src, asysParmList dst, StringBuffer err)
   {
      return 0;
   }

   protected void handlePreparePut(asysTransact t, boolean multiple)
   {
   }

   protected void handlePut(asysTransact t, boolean multiple)
   {
   }

   protected void handleDelete(asysTransact t, boolean multiple)
   {
   }
   
   /** Calculates the hash value for the target file.
    * @param  fileLoc the absolute path of a file.
    * @param  err receives the error message if the calculation fails.
    * @return the hash value, or null if the calculation failed.
    */
   protected String calcHashValue(String fileLoc, StringBuffer err)
   {
      String res = null;
      
      // If construction fails, m_crypto stays null, so the next call tries to create it again.
      if (m_crypto == null){
         try 
         {
            m_crypto = new wfCrypto();
         } 
         catch (Exception ex) 
         {
        	 err.append(ex.getMessage());
        	 return null;
         }
      }
      
      try 
      {
         res = m_crypto.calcHashFile(fileLoc);    	  
      } 
      catch (Exception ex) 
      {
    	  // On a hashing failure res stays null and the message is appended to err.
    	  err.append(ex.getMessage());
      }
      
      return res;
   }   

   protected void handleMediaReady(asysTransact t)
   {
      m_parent.respond(t);
   }

   protected void handleHealthStatus(asysTransact t)
   {
      asysParmList l = (asysParmList)t.m_data;
      asysParmVector v = new asysParmVector();
      // Appends one status row for the parent agent to the caller's list, then answers with the
      // same transaction.
      v.setValues(m_parent.m_type,m_parent.m_name,"running normally...","1");
      l.add(v);
      m_parent.respond(t);
   }

   protected void handleUpdRetention(asysTransact t)
   {
      // Clears the description and acknowledges the request without changing anything.
      t.m_descr = "";
      m_parent.respond(t);
   }

   protected void handleControl(asysTransact t)
   {
   }
   
   protected void handleGetInfo(asysTransact t)
   {
   }   

   /**
    * Evicts temporary get files idle longer than limitSeconds by deleting the file if it exists
    * and dropping its entry. With limitSeconds 600 the limit is 600000 ms, so an entry last
    * touched 700000 ms ago is removed.
    */
   protected void handleIterator(int limitSeconds)
   {
	   long	current = asysAgent.getCurrentTimeMillis();
	   // The 1000L literal makes the multiplication use long arithmetic, so large limits do not
	   // overflow int.
	   long limitMilliSeconds = limitSeconds*1000L;
	   
	   // If an object stored in this table has not been accessed for longer than
	   // limitSeconds, delete it.
	   synchronized (m_tempGetFilePool){
		   
		   Enumeration en = m_tempGetFilePool.keys();
		   // The Enumeration returned by Hashtable.keys is not fail-fast, so removing entries
		   // during the scan does not throw.
		   while (en.hasMoreElements()){
			   String key = (String) en.nextElement();
			   Long lastAccessed = (Long) m_tempGetFilePool.get(key);
			   if (current- lastAccessed > limitMilliSeconds){
				   File tFile = new File(key);
				   try {
					   if (tFile.exists()) 
						   tFile.delete();
					   
					   m_tempGetFilePool.remove(key);
				   } catch (Exception e1){
					   // Ignored; the entry is examined again on the next pass.
				   }
			   }
		   }
	   }
   }
   
   /**
    * Applies the same idle test to m_tempDeletePool but removes whole directory trees through
    * deleteObject. The entry is dropped whether or not deletion succeeded.
    */
   protected void handleVerbose( int limitSeconds ) {

	   long current = asysAgent.getCurrentTimeMillis();
	   long limitMilliSeconds = limitSeconds*1000L;
	   synchronized(m_tempDeletePool){
		   Enumeration e = m_tempDeletePool.keys();
		   while (e.hasMoreElements()){
			   String key = (String) e.nextElement(); 
			   Long lastAccessed = (Long) m_tempDeletePool.get(key);
			   if (current- lastAccessed > limitMilliSeconds){
				   File	tObject = new File(key);
				   deleteObject(tObject, true);
				   m_tempDeletePool.remove(key);
			   }
		   }
	   }
   }   
      
   // Delete a file (or directory) in a directory structure.
   protected void deleteObject(File tObject, boolean doDeleteItSelf){
	   
	   if ( !tObject.exists()){
		   System.out.println("Does not exists a temporary object, " + tObject.getAbsolutePath());
		   return;
	   }
	   
	   int		cntLoop = 0;
	   boolean	resDel = true;	   
	   
	   if (tObject.isDirectory()){
		   File[] files = tObject.listFiles();
		   for( int i=0 ; i < files.length ; i++){
			   deleteObject(files[i], true);
		   }
		   
		   if (doDeleteItSelf){
			   
			   resDel = true;
			   cntLoop = 0;
		   
			   // Retries about 100 times at 100 ms intervals, roughly 10 seconds per stubborn
			   // object, which accommodates files that are still held open.
			   while (((resDel = tObject.delete()) != true) && (cntLoop < 100)){
				   try {Thread.sleep(100);} catch (Exception e1) {}
				   cntLoop++;
			   }
			   
			   // The message is printed only when the final retry also failed.
			   if (( resDel != true) && (cntLoop == 100)){
				   System.out.println("Cannot delete a temporary directory, " + tObject.getAbsolutePath());
			   }
		   }
	   }
	   else {
		   while (((resDel = tObject.delete()) != true) && (cntLoop < 100)){
			   try {Thread.sleep(100);} catch (Exception e1) {}
			   cntLoop++;
		   }
		   
		   if (( resDel != true) && (cntLoop == 100)){
			   System.out.println("Cannot delete a temporary file, " + tObject.getAbsolutePath());
		   }
	   }
   }
   
   /**
    * Copies in 1 KB chunks; dest is created or overwritten. It returns false with the exception
    * message in err on any I/O failure.
    */
   protected boolean copyFile(File srcFile, File dest, StringBuffer err){
	   
	   try {
		   FileInputStream filestream 	= new FileInputStream(srcFile);
		   FileOutputStream outStream	= new FileOutputStream(dest);
		   byte[ ] b = new byte[1024];
		   
		   for (int numRead = filestream.read(b); numRead != -1; numRead = filestream.read(b)){
			   outStream.write( b, 0, numRead );
		   }
		   
		   outStream.flush();
		   outStream.close();		   
		   if ( filestream != null )
			   filestream.close();
	   } catch (Exception e){
		   err.append(e.getMessage());
		   return false;
	   }	   
	   return true;
   }
   
   /**
    * These get, delete and put state and count values are only stored and returned by this class;
    * their meaning comes from the code that sets them.
    */
   private int m_statGet;
   private int m_statDelete;
   private int m_statPut;

   private int m_nGet;
   private int m_nDelete;
   private int m_nPut;

   public int getStateGet() {
		return m_statGet;
   }
   
   public void setStateGet(int i) {
	    m_statGet = i;
   }
   
   public int getCountGet() {
		return m_nGet;
   }
   
   public void setCountGet(int i) {
	    m_nGet = i;
   }

   public int getStateDelete() {
		return m_statDelete;
  }
  
	public void setStateDelete(int i) {
		m_statDelete = i;
	}
	
	public int getCountDelete() {
		return m_nDelete;
	}
	
	public void setCountDelete(int i) {
		m_nDelete = i;
	}

	public int getStatePut() {
  		return m_statPut;
	}
	
	public void setStatePut(int i) {
		m_statPut = i;
	}
	
	public int getCountPut() {
		return m_nPut;
	}
	
	public void setCountPut(int i) {
		m_nPut = i;
	}
} // End asysAgentArMedia class.
