/*
 * Archive agent that stores, reads, checks and deletes files in a clip store through FPLibrary,
 * sharing one FPPool that openPool creates lazily and caches in the scheduler's m_conMngr. Puts
 * stage files under BASEDIR/PUT and then store each file as its own clip, or pack a batch into one
 * or more shared clips; each batched file's key becomes "clip/offset/size". Gets parse that key
 * form, read the whole blob or a byte range into BASEDIR/GET, and attach a stream to the request
 * entry. Transfers run on centeraJob threads, at most ten per batch at a time, and the jobs report
 * failures through setError and the volume status while holding a lock on m_volStatus. initialize
 * must run before any handler because it sets the addresses and directories, and terminate closes
 * the pool and removes the staged files.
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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class asysAgentArMediaEMCCenteraBatch extends asysAgentArMedia implements FPLibraryErrors
{
   /**
    * Root for staged files; initialize removes one trailing slash and creates GET and PUT beneath
    * it, and get() and handlePreparePut build every local path from it.
    */
   private String m_baseDir = "";
   /**
    * Pool addresses from POOLADDRLIST, trimmed, with blank entries dropped; it stays null when
    * none are given, and put and memput then end with EMC_NO_POOL_SPECIFIED.
    */
   private String m_addrList[] = null;
   /**
    * Pool buffer size in bytes; openPool sets the option only when the value is positive, so zero
    * keeps the library default.
    */
   private int    m_bufferSize = 0;
   /**
    * Pool timeout in milliseconds; zero means openPool leaves the option unset.
    */
   private int    m_timeOut    = 0;
   /**
    * Count of configured addresses; put and memput make their single write attempt only when it is
    * above zero.
    */
   private int    m_poolCount  = 0;
   /**
    * Default retention from RETENTION, used for a new clip only when the per-put retention from
    * the filter list is not positive.
    */
   private long   m_retention  = 0;
   /**
    * Directory for batch temp files; when empty, File.createTempFile uses its default directory,
    * and terminate matches this by sweeping java.io.tmpdir.
    */
   private String m_tempDir    = "";
   /**
    * Age in milliseconds after which cleanGetDir and cleanPutDir remove staged files; both require
    * a positive value, so -1 or 0 disables removal.
    */
   private int    m_deletedAge = 0;
   /**
    * Bytes fetched into GET since the last cleanGetDir; each update replaces the Long object with
    * a new one.
    */
   private Long   m_currSize   = new Long(0);
   /**
    * Bytes staged for puts since the last cleanPutDir.
    */
   private Long   m_totalSize  = new Long(0);
   /**
    * Threshold that starts the matching sweep once either counter exceeds it; the default is 100 *
    * 1024 * 1024 = 104857600 bytes.
    */
   private Long   m_deletedSize= new Long(100 * 1024 * 1024);
   /**
    * When true, a batch put packs its files into in-memory bundles that memput jobs write; when
    * false, it writes one temp file that a single put job stores.
    */
   private boolean m_bufferstream = false;
   /**
    * Makes EMCCenteraDelete use FPClip.AuditedDelete instead of FPClip.Delete.
    */
   private boolean m_isAuditedDelete = false;

   /**
    * Result codes that pass between the jobs, the EMCCentera* helpers and setError; setError maps
    * each code to a message number and text, and OTHER_ERROR has no case there.
    */
   private final static int EMC_OK           = 0;
   private final static int EMC_INV_FILEKEY  = 1;
   private final static int EMC_INV_CCLIP    = 2;
   private final static int EMC_INV_TAGNAME  = 3;
   private final static int EMC_CHECKFILE_FAILED  = 4;
   private final static int EMC_DELETE_FAILED  = 5;
   private final static int EMC_READ_FAILED  = 6;
   private final static int EMC_OPENPOOL_FAILED  = 7;
   private final static int EMC_WRITE_FAILED  = 8;
   private final static int EMC_NO_POOL_SPECIFIED = 9;
   private final static int EMC_SERVER_ERROR = 10;
   private final static int OTHER_ERROR      = 11;
   /**
    * Bundle threshold for buffered batch puts, 8 * 1024 * 1024 = 8388608 bytes; a bundle is sent
    * once its running size exceeds this, so one bundle can be larger than the threshold.
    */
   private final static int EMC_CONTAINSIZE  = 8*1024*1024;
   /**
    * Length of each job slot array; a batch starts at most this many jobs, then joins all of them
    * before it reuses the slots.
    */
   private final static int EMC_BUNDLE_THREADS = 10;

   /**
    * Set by FILESYSTEMKB; EMCCenteraGetSpace then divides capacity and free space by 1024.
    */
   private boolean         m_kb = false;
   /////////////////////////////////////////////////////////////////////////////
   //
   // Name: initialize
   // Type: Protected Methid
   //
   // Desc: Gets a string down type parameter, which is supposed to be an
   // instance of Hashtable. Used for initializing this archive with
   // parameter values.
   //
   /////////////////////////////////////////////////////////////////////////////
   protected void initialize(Hashtable aevparms) throws Exception
   {
      // Each setting is read on its own; a bad number falls back to that setting's default instead
      // of failing, and errors while creating directories are ignored. If the table itself is
      // null, the NullPointerException is swallowed and every field keeps its default.
      String szParm = "";

      try
      {
         // Get base directory for EMC temporary files
         m_baseDir = (String)aevparms.get("BASEDIR");
         if (m_baseDir==null || m_baseDir.trim().length()<=0)
            m_baseDir = "";
         else
         {
            try
            {
               // Strip out ending slash if present
               if (m_baseDir.charAt(m_baseDir.length()-1)=='/')
                  m_baseDir = m_baseDir.substring(0, m_baseDir.length()-1);

               // Create directory both GET and PUT sub-directories
               String szDir = m_baseDir+"/GET";
               // Only one trailing slash is removed, so "/data/" becomes "/data" and the
               // subdirectories are "/data/GET" and "/data/PUT"; mkdirs also creates any missing
               // parents.
               File fDir = new File(szDir);
               fDir.mkdirs();
               szDir = m_baseDir+"/PUT";
               fDir = new File(szDir);
               fDir.mkdirs();
            }
            catch (Exception e)
            {
            }
         }

         // Get pool address
         szParm = (String)aevparms.get("POOLADDRLIST");
         // Example: " a, ,b " yields the addresses "a" and "b" with m_poolCount 2; an empty or
         // all-blank list leaves m_addrList null and skips the startup connection.
         if (szParm!=null)
         {
            Vector vAddr = new Vector();
            StringTokenizer st = new StringTokenizer(szParm, ",");
            while (st.hasMoreTokens())
            {
               String szVal = st.nextToken();
               if (szVal!=null && szVal.trim().length()>0)
               {
                  szVal = szVal.trim();
                  vAddr.addElement(szVal);
               }
            }
            if (vAddr.size()>0)
            {
               m_poolCount = vAddr.size();
               m_addrList = new String[vAddr.size()];
               for (int i=0; i<vAddr.size(); i++)
               {
                  m_addrList[i] = (String)vAddr.get(i);
               }
            }

            // Opening the pool at startup makes a bad address show up in the log early. A failure
            // is only logged: openPool caches nothing when it returns null, so the next request
            // tries again.
            if (m_addrList != null)
            {
               StringBuffer errInfo = new StringBuffer();
               FPPool pool = openPool(errInfo); // open connection at startup, make sure OK.
               if (pool == null)
                  m_log.debug(0, "openPool Error:%1", errInfo.toString(), "");
            }
         }

         // Get Emc buffer size
         szParm = (String)aevparms.get("POOLBUFFERSIZE");
         if (szParm != null)
         {
            try
            {
               // The value is in kilobytes: 64 becomes 65536 bytes, while anything below 4, or a
               // value that does not parse, becomes 0 and the option is never set.
               m_bufferSize = Integer.parseInt(szParm);
               if( m_bufferSize < 4 )  // minimum 4K
                  m_bufferSize = 0;
               else
                  m_bufferSize *= 1024;
            }
            catch (Exception e)
            {
               m_bufferSize = 0;
            }
         }
         // Get Emc timeout
         szParm = (String)aevparms.get("TIMEOUT");
         if (szParm != null)
         {
            try
            {
               // The value is in seconds: 120 becomes 120000 ms, while anything below 60 becomes 0
               // and the library default stays.
               m_timeOut = Integer.parseInt(szParm);
               if( m_timeOut < 60 )  // minimum 60 seconds
                  m_timeOut = 0;
               else
                  m_timeOut *= 1000;
            }
            catch (Exception e)
            {
               m_timeOut = 0;
            }
         }
         // Get Retention Period
         szParm = (String)aevparms.get("RETENTION");
         if (szParm!=null)
         {
            try
            {
               // Kept as given and passed straight to setRetentionPeriod; a value that is not a
               // number gives 0, meaning no default retention.
               m_retention = Long.parseLong(szParm);
            }
            catch (Exception e)
            {
               m_retention = 0;
            }
         }
         // Get temp directory for EMC
         m_tempDir = (String)aevparms.get("TEMPDIR");
         // Same trailing-slash rule as BASEDIR. The directory is created here because
         // File.createTempFile in handlePut throws when the target directory does not exist.
         if (m_tempDir==null || m_tempDir.trim().length()<=0)
            m_tempDir = "";
         else
         {
            try
            {
               // Strip out ending slash if present
               if (m_tempDir.charAt(m_tempDir.length()-1)=='/')
                  m_tempDir = m_tempDir.substring(0, m_tempDir.length()-1);

               // Create the temp directory if missing
               File fDir = new File(m_tempDir);
               if (!fDir.exists())
                  fDir.mkdirs();
            }
            catch (Exception e)
            {
            }
         }
         // Get Deleted Aged
         szParm = (String)aevparms.get("DELETEDAGE");
         if (szParm != null)
         {
            try
            {
               // Seconds are converted to milliseconds, so 3600 becomes 3600000; a missing or bad
               // value gives -1, which both sweeps treat as never delete.
               m_deletedAge = Integer.parseInt(szParm);
               m_deletedAge *= 1000;
            }
            catch (Exception e)
            {
               m_deletedAge = -1; //no deletion
            }
         }
         else
            m_deletedAge = -1; //no deletion
         // Get Deleted size
         szParm = (String)aevparms.get("DELETEDSIZE");
         if (szParm != null)
         {
            try
            {
               // Taken in bytes, not kilobytes; a bad value restores the 104857600 default.
               m_deletedSize = new Long(szParm);
            }
            catch (Exception e)
            {
               m_deletedSize = new Long(100 * 1024 * 1024);
            }
         }
         szParm = (String)aevparms.get("BUFFERSTREAM");
         if (szParm != null)
         {
            // Any value other than a case-insensitive "true" turns buffered bundling off.
            if (szParm.compareToIgnoreCase("true")==0)
               m_bufferstream = true;
            else
               m_bufferstream = false;
         }

         // Get IsAuditedDelete
         String szIsAuditedDelete = (String)aevparms.get("AUDITEDDELETE");
         // Audited delete and KB reporting both accept TRUE or YES in any case; any other value
         // leaves the flag false.
         if (szIsAuditedDelete != null && (szIsAuditedDelete.equalsIgnoreCase("TRUE")
                                        || szIsAuditedDelete.equalsIgnoreCase("YES")))
         {
            m_isAuditedDelete = true;
         }
         
         String szKB = (String)aevparms.get("FILESYSTEMKB");
         if (szKB != null && (szKB.equalsIgnoreCase("TRUE") || szKB.equalsIgnoreCase("YES")))
            m_kb = true;
      }
      catch (NullPointerException npe)
      {
      }
   }

   /////////////////////////////////////////////////////////////////////////////
   //
   // Name: terminate
   // Type: Protected Methid
   //
   // Desc: Closes the pool connection and removes the temporary files.
   //
   /////////////////////////////////////////////////////////////////////////////
   protected void terminate()
   {
      //close connection;
      if (super.m_scheduler.m_conMngr !=null)
         closePool((FPPool)super.m_scheduler.m_conMngr);

      //delete temperory files.
      String szDir = m_baseDir+"/GET";
      // Removes only regular files that sit directly in GET and PUT, so subdirectories and their
      // contents stay. The shared pool is closed before this, which also clears the scheduler's
      // cached pool.
      File fDir = new File(szDir);
      if (fDir.isDirectory())
      {
         File fNames[] = fDir.listFiles();
         for (int i=0; i < fNames.length; i++)
         {
            if (fNames[i].isFile())
            { //delete file only
               File fTemp = fNames[i].getAbsoluteFile();
               fTemp.delete();
            }
         }
      }
      szDir = m_baseDir+"/PUT";
      fDir = new File(szDir);
      if (fDir.isDirectory())
      {
         File fNames[] = fDir.listFiles();
         for (int i=0; i < fNames.length; i++)
         {
            if (fNames[i].isFile())
            { //delete file only
               File fTemp = fNames[i].getAbsoluteFile();
               fTemp.delete();
            }
         }
      }
      //delete other file in temp dir.
      File filePath = null;
      // Falls back to java.io.tmpdir when TEMPDIR is empty, which is where File.createTempFile
      // placed the batch files. Only names that start with EMCCentera and end in .tmp are deleted,
      // so other temp files in a shared directory stay.
      if (m_tempDir.length() == 0)
      {
         String szTempDir = System.getProperty("java.io.tmpdir");
         filePath = new File(szTempDir);
      }
      else
      {
         filePath = new File(m_tempDir);
      }
      try{
         if (filePath.isDirectory())
         {
            File fNames[] = filePath.listFiles();
            for (int i=0; i < fNames.length; i++)
            {
               String szFN = fNames[i].getName();
               if (fNames[i].isFile() && szFN.startsWith("EMCCentera") && szFN.endsWith(".tmp"))
               {
                  //delete file only
                  File fTemp = fNames[i].getAbsoluteFile();
                  fTemp.delete();
               }
            }
         }
      }
      catch (Exception e)
      {}
   }

   /////////////////////////////////////////////////////////////////////////////
   //
   // Name: cleanGetDir
   // Type: Private Methid
   //
   // Desc: Clean the files in the temperory directory, which are created by Get
   //
   /////////////////////////////////////////////////////////////////////////////
   private void cleanGetDir()
   {
      // Age-based sweep of GET, started by handleGet and handleDirectGet once m_currSize passes
      // m_deletedSize. Example: with m_deletedAge 3600000, a file last modified two hours ago has
      // lDiff of about 7200000 and is removed, while one modified ten minutes ago stays. get()
      // refreshes the modified time whenever it reuses a staged file, so files still being read
      // are not aged out.
      String szDir="";
      long lTime=0, lDiff=0;
      try{
         szDir = m_baseDir+"/GET";
         File fDir = new File(szDir);
         try
         {
            if (fDir.isDirectory())
            {
               File fNames[] = fDir.listFiles();
               lTime = System.currentTimeMillis();
               for (int i=0; i < fNames.length; i++)
               {
                  lDiff = lTime - fNames[i].lastModified();
                  if (fNames[i].isFile() && m_deletedAge>0 && lDiff>m_deletedAge)
                  { //delete the file only, when the lastModified date > deleteage.
                     File fTemp = fNames[i].getAbsoluteFile();
                     fTemp.delete();
                  }
               }
            }
         }
         catch (Exception e)
         {}
         // The counter restarts at zero even when no file was old enough, so the next sweep waits
         // for another m_deletedSize bytes of reads.
         m_currSize = new Long("0");
      }
      catch(NullPointerException npe)
      {}
   }

   ///////////////////////////////////////////////////////////////////
   //      clean the files in the temperory directory Put
   ///////////////////////////////////////////////////////////////////
   private void cleanPutDir()
   {
      // Same age rule as cleanGetDir, applied to PUT and started from handlePut when m_totalSize
      // passes m_deletedSize.
      String szDir="";
      long lTime=0, lDiff=0;
      try{
         szDir = m_baseDir+"/PUT";
         File fDir = new File(szDir);
         try
         {
            if (fDir.isDirectory())
            {
               File fNames[] = fDir.listFiles();
               lTime = System.currentTimeMillis();
               for (int i=0; i < fNames.length; i++)
               {
                  lDiff = lTime - fNames[i].lastModified();
                  if (fNames[i].isFile() && m_deletedAge>0 && lDiff>m_deletedAge)
                  { //delete the file only, when the lastModified date > deleteage.
                     File fTemp = fNames[i].getAbsoluteFile();
                     fTemp.delete();
                  }
               }
            }
         }
         catch (Exception e)
         {}
         // Reset regardless of how many files were removed.
         m_totalSize = new Long("0");
      }
      catch(NullPointerException npe)
      {}
   }

   ///////////////////////////////////////////////////////////////////////
   //
   //    handleGet will be called when EV need to get data from archives
   //parameters:
   //  asysTransact alttransact: Data set in asysTransact is request by transaction manager
   //  boolean flag: indicate batch (true) or single (false) file
   //
   ///////////////////////////////////////////////////////////////////////
   protected void handleGet(asysTransact alttransact, boolean flag)
   {
      // Every read runs on a type 1 centeraJob, and this method waits for it. In single mode get()
      // itself responds on success; in batch mode this method responds once, after every job has
      // finished without error. When a job fails, that job has already called setError on this
      // transaction, so this method only closes the streams already attached.
      try{
         String szDir="";
         asysParmFile altparmfile = null;
         StringBuffer errInfo = new StringBuffer();
         FPPool pool = openPool(errInfo);
         // Without a pool the first list entry, or an empty asysParmFile when the batch is empty,
         // only supplies a key for the volume error.
         if (pool == null)
         {
            alttransact.m_errMsg = errInfo.toString();
            setError(alttransact, EMC_OPENPOOL_FAILED);
            if (!flag)
            {
               altparmfile = (asysParmFile)alttransact.m_data;
            }
            else
            {
               asysParmList altparmlist = (asysParmList)alttransact.m_data;
               if (altparmlist.count() >0)
                  altparmfile = (asysParmFile)altparmlist.get(0);
               else
                  altparmfile = new asysParmFile();
            }
            super.m_volStatus.updateError(getVolume(altparmfile.m_key),  "Get error :: " + alttransact.m_errMsg);
            return;
         }


         //Single File
         if (!flag)
         {
            altparmfile = (asysParmFile)alttransact.m_data;
            // start followed by join runs the read on its own thread but blocks until it ends, so
            // the caller sees the finished result.
            try{
               centeraJob cJob = new centeraJob(alttransact, altparmfile, 1, pool, 0);
               cJob.start();
               cJob.join();
            }catch (Exception e)
            {
               super.m_parent.respond(alttransact, 3, 505,
                  "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).",
                  e.getMessage(), altparmfile.m_key);
               super.m_volStatus.updateError(getVolume(altparmfile.m_key),  "Get error :: " + e.getMessage());
            }
         }
         //Batch Files
         else
         {
            asysParmList altparmlist = (asysParmList)alttransact.m_data;
            boolean isError = false;
            centeraJob cJob[] = new centeraJob[EMC_BUNDLE_THREADS];
            int i = 0, totalget = 0;
            while (totalget < altparmlist.count())
            {
               altparmfile = (asysParmFile)altparmlist.get(totalget);
               try{
                  // Example with 25 files: jobs fill slots 0 to 9; the eleventh file joins all ten
                  // and restarts at slot 0; the twenty-first does the same; the closing loop then
                  // joins slots 0 to 4 along with the jobs in slots 5 to 9 that have already
                  // ended.
                  if (i >= EMC_BUNDLE_THREADS)//check if any thread finished work, to avoid memory leak.
                  {
                     for (int j=0; j<EMC_BUNDLE_THREADS; j++)
                     {
                        if (cJob[j] != null)
                        {
                           cJob[j].join();
                           if (cJob[j].m_ret != 0)
                              isError = true;
                        }
                     }
                     i = 0;
                  }
                  cJob[i] = new centeraJob(alttransact, altparmfile, 1, pool, 0);
                  cJob[i++].start();
                  totalget++;
               }catch (Exception ex)
               {
                  // A failure to start a job first waits for every job already started, then
                  // closes any stream attached to the entries started so far, and then answers
                  // with message 505.
                  for (int k=0; k<EMC_BUNDLE_THREADS; k++)
                  {
                     try{
                        if (cJob[k] != null)
                           cJob[k].join();
                     }catch (Exception ex1){}
                  }
                  for (int k=0; k<totalget; k++)
                  {
                     asysParmFile openfile = (asysParmFile)altparmlist.get(k);
                     try{
                        if (openfile.hasStream())
                           openfile.m_stream.close();
                     }
                     catch (Exception ex1) {}
                  }
                  super.m_parent.respond(alttransact, 3, 505,
                  "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).",
                  ex.getMessage(), altparmfile.m_srcFile);
                  super.m_volStatus.updateError(getVolume(altparmfile.m_key), "Get error :: " + ex.getMessage());
                  return;
               }
            }
            boolean ret = false;
            // The body runs once: it joins every slot, including jobs already joined, and records
            // any non-zero m_ret in isError.
            while (!ret)
            {
               for (i=0; i<EMC_BUNDLE_THREADS;i++)
               {
                  try{
                     if (cJob[i] != null)
                     {
                        cJob[i].join();
                        if (cJob[i].m_ret !=0)
                           isError = true;
                     }
                  }catch (Exception ex1){}
               }
               ret = true;//all threads are done
            }
            // On failure this method sends no response; the failing job already reported through
            // setError.
            if (isError)
            {// delete all stream from super.
               for (int j=0; j<altparmlist.count(); j++)
               {
                  altparmfile = (asysParmFile)altparmlist.get(j);
                  try{
                     if (altparmfile.hasStream())
                        altparmfile.m_stream.close();
                  }
                  catch (Exception ex2){}
               }
            }
            else
            {
               // Type 4 is set before the batch response; the single-file path gets type 3 from
               // get() instead.
               alttransact.m_type = 4;
               super.m_parent.respond(alttransact);
            }
         }

         //cleanGet if the total files exceed deletedsize.
         if (m_currSize.longValue() > m_deletedSize.longValue())
            cleanGetDir();
      }catch (IndexOutOfBoundsException ie)
      {}
   }

   ///////////////////////////////////////////////////////
   // Checks whether the file object with the given unique id exists in the
   // archive. The result vector holds "valid" or "invalid", the file size
   // and the unique id.
   ///////////////////////////////////////////////////////
   protected void handleFileExists(asysTransact alttransact)
   {
      // A file that is not there is not an error here. EMCCenteraFileExists returns EMC_OK with an
      // "invalid" vector, so only server or close failures reach setError. "#id" is appended to
      // the message so that setError can split the key back out of it.
      asysParmNameValue altparmnamevalue = (asysParmNameValue)alttransact.m_parm;
      StringBuffer errInfo = new StringBuffer();
      try{
         asysParmVector altparmvector = new asysParmVector();
         int     nret = EMCCenteraFileExists(altparmnamevalue.m_value, altparmvector, errInfo);
         alttransact.m_data = altparmvector;
         if (nret==EMC_OK)
            super.m_parent.respond(alttransact);
         else
         {
            errInfo.append("#"+altparmnamevalue.m_value);
            alttransact.m_errMsg = errInfo.toString();
            setError(alttransact, nret);
         } 
      }catch (Exception ex)
      {
         super.m_parent.respond(alttransact, 3, 517,
             "An error occurred accessing a file for a FILEEXISTS operation (Error=%1) (File=%2).",
             ex.getMessage(), altparmnamevalue.m_value );
      }
   }

   ///////////////////////////////////////////////////////
   // Checks whether the file objects with the given unique ids exist in the
   // archive. The result list holds one vector per file object with "valid"
   // or "invalid", the file size and the unique id.
   ///////////////////////////////////////////////////////
   protected void handleFilesExist(asysTransact alttransact)
   {
      // Checks each id in order and stops at the first server error, reporting only that id.
      // m_data already points at the result list, so entries gathered before the error stay in it.
      // Files that are not found still add an "invalid" entry, and the loop goes on.
      asysParmList alist = new asysParmList();
      asysParmList alttrans = (asysParmList)alttransact.m_parm;
      StringBuffer errInfo = new StringBuffer();
      
      alttransact.m_data = alist;
      for (int i=0; i<alttrans.count(); i++)
      {
         asysParmNameValue altparmnamevalue = (asysParmNameValue)alttrans.get(i);
         try{
            asysParmVector altparmvector = new asysParmVector();
            int     nret = EMCCenteraFileExists(altparmnamevalue.m_value, altparmvector, errInfo);
            if (nret==EMC_OK)
               alist.add(altparmvector);
            else
            {
               errInfo.append("#"+altparmnamevalue.m_value);
               alttransact.m_errMsg = errInfo.toString();
               setError(alttransact, nret);
               return;
            }
         }catch (Exception ex)
         {
            super.m_parent.respond(alttransact, 3, 527,
                "An error occurred accessing a file for a FILESEXIST operation (Error=%1) (File=%2).",
                ex.getMessage(), altparmnamevalue.m_value );
            return;
         }
      }
      super.m_parent.respond(alttransact);
   }

   ///////////////////////////////////////////////////////
   // Inventory is not supported for EMC Centera.
   ///////////////////////////////////////////////////////
   protected void handleGetInventory(asysTransact alttransact)
   {
      // Every inventory request is answered with return code 3 and message 529.
      try{
         super.m_parent.respond(alttransact, 3, 529,
                   "This transaction is not implemented for EMC Centera.", "", "");
      }catch (IllegalArgumentException e)
      {}
   }

   ///////////////////////////////////////////////////////
   // Inventory lists are not supported for EMC Centera.
   ///////////////////////////////////////////////////////
   protected void handleGetInventoryList(asysTransact alttransact)
   {
      // Same not-implemented answer as handleGetInventory.
      try{
         super.m_parent.respond(alttransact, 3, 529,
                   "This transaction is not implemented for EMC Centera.", "", "");
      }catch (IllegalArgumentException e)
      {}
   }

   ///////////////////////////////////////////////////////
   // Inventory cursors are not supported for EMC Centera.
   ///////////////////////////////////////////////////////
   protected void handleGetInventoryClose(asysTransact alttransact)
   {
      // Same not-implemented answer as handleGetInventory.
      try{
         super.m_parent.respond(alttransact, 3, 529,
                   "This transaction is not implemented for EMC Centera.", "", "");
      }catch (IllegalArgumentException e)
      {}
   }

   ///////////////////////////////////////////////////////
   // Reads the files of alist and attaches their streams to the matching
   // entries of blist. Returns -1 on success, the failing index when a job
   // could not be started, EMC_READ_FAILED when a read job failed, or
   // EMC_OPENPOOL_FAILED.
   ///////////////////////////////////////////////////////
   protected int handleDirectGet(asysParmList alist, asysParmList blist, StringBuffer errInfo)
   {
      // Unlike handleGet, the reads run as type 3 jobs. Each alist entry is read, and its stream
      // and size go to the blist entry at the same index, so blist needs at least as many entries
      // as alist. Each job gets its own new asysTransact that wraps the alist entry, so a job's
      // errors are recorded on that transaction and not on a caller's.
      asysParmFile altparmfileA, altparmfileB;
      FPPool pool = openPool(errInfo);
      if (pool == null)
      {
         // No caller transaction exists here, so a temporary one carries the pool error into
         // setError.
         altparmfileA = null;
         if (alist.count() >0)
            altparmfileA = (asysParmFile)alist.get(0);
         else
            altparmfileA = new asysParmFile();
         asysTransact altrans = new asysTransact();
         altrans.m_data = altparmfileA;
         altrans.m_errMsg = errInfo.toString();
         setError(altrans, EMC_OPENPOOL_FAILED);
         super.m_volStatus.updateError(getVolume(altparmfileA.m_key),  "Get error :: " + altrans.m_errMsg);
         return EMC_OPENPOOL_FAILED;
      }
      
      centeraJob cJob[] = new centeraJob[EMC_BUNDLE_THREADS];
      int i=0, totalget = 0;
      boolean isError = false;
      while (totalget < alist.count())
      {
         altparmfileA = (asysParmFile)alist.get(totalget);
         altparmfileB = (asysParmFile)blist.get(totalget);
         try{
            asysTransact    altransact = new asysTransact();
            altransact.m_data = altparmfileA;
            // Same slot reuse as handleGet: after ten jobs have started, all ten are joined before
            // slot 0 is used again.
            if (i >= EMC_BUNDLE_THREADS)//check if any thread finished work, to avoid memory leak.
            {
               for (int j=0; j<EMC_BUNDLE_THREADS; j++)
               {
                  if (cJob[j] != null)
                  {
                     cJob[j].join();
                     if (cJob[j].m_ret != 0)
                        isError = true;
                  }
               }
               i = 0;
            }
            cJob[i] = new centeraJob(altransact, altparmfileA, altparmfileB, 3, pool, 0);
            cJob[i++].start();
            totalget++;
         }catch (Exception e)
         {
            // Starting a job failed: the started jobs are awaited, the streams already placed on
            // blist are closed, and totalget is returned, which is the index of the entry that
            // could not start (for example 2 for the third entry).
            for (int k=0; k<EMC_BUNDLE_THREADS; k++)
            {
               try{
                  if (cJob[k] != null)
                     cJob[k].join();
               }catch (Exception ex1){}
            }
            for (int k=0; k<totalget; k++)
            {
               try{
                  altparmfileA = (asysParmFile)blist.get(k);
                  if (altparmfileA.hasStream())
                     altparmfileA.m_stream.close();
               }
               catch (Exception ex1){}
            }
            errInfo.append("Error="+e.getMessage()+", File="+altparmfileA.m_key);
            super.m_volStatus.updateError(getVolume(altparmfileA.m_key),  "Get error :: " + e.getMessage());
            return totalget;
         }
      }
      boolean ret = false;
      while (!ret)
      {
         for (i=0; i<EMC_BUNDLE_THREADS;i++)
         {
            try{
               if (cJob[i] != null)
               {
                  cJob[i].join();
                  if (cJob[i].m_ret != 0)
                     isError = true;
               }
            }catch (Exception ex4){}
         }
         ret = true;
      }
      if (isError)
      {// delete all stream from super.
         for (i=0; i<alist.count(); i++)
         {
            altparmfileA = (asysParmFile)blist.get(i);
            try{
               if (altparmfileA.hasStream())
                  altparmfileA.m_stream.close();
            }
            catch (Exception ex2){}
         }
      }
      
      //cleanGet if the total files exceed deletedsize.
      if (m_currSize.longValue() > m_deletedSize.longValue())
         cleanGetDir();

      // Returns -1 when every job succeeded, or EMC_READ_FAILED (6) when any job reported a
      // non-zero code; in that case the blist streams have been closed above.
      totalget = isError ? EMC_READ_FAILED : -1;
      return totalget;
   }

   ///////////////////////////////////////////////////////////////
   //
   // handlePreparePut will be called when EV prepares to store data in
   // in external archive, get file full path name will perform here,
   // and write the full path into altparmfile.
   //
   ///////////////////////////////////////////////////////////////////////////////
   synchronized protected void handlePreparePut(asysTransact alttransact, boolean flag)
   {
      // Gives each file the staging path BASEDIR/PUT/<uniqueId>, then responds; the method is
      // synchronized, so concurrent prepares run one at a time. isInsideDir rejects any id whose
      // canonical path is not strictly below PUT, such as "../x", or an empty id, which resolves
      // to PUT itself.
      File fPutDir = new File(m_baseDir + "/PUT");
      if (!flag)
      {
         asysParmFile altparmfile = (asysParmFile)alttransact.m_data;
         String szLocal = m_baseDir + "/PUT/" + altparmfile.m_uniqueId;
         if (!isInsideDir(fPutDir, new File(szLocal)))
         {
            alttransact.m_errMsg = "Invalid element id";
            setError(alttransact, EMC_WRITE_FAILED);
            return;
         }
         altparmfile.m_localFile = szLocal;
      }
      else
      {
         asysParmList altparmlist = (asysParmList)alttransact.m_data;
         // In batch mode the first rejected id ends the request, and the entries before it keep
         // the local path already assigned.
         for (int i=0; i<altparmlist.count(); i++)
         {
            asysParmFile altparmfile = (asysParmFile)altparmlist.get(i);
            String szLocal = m_baseDir + "/PUT/" + altparmfile.m_uniqueId;
            if (!isInsideDir(fPutDir, new File(szLocal)))
            {
               alttransact.m_errMsg = "Invalid element id#" + altparmfile.m_uniqueId;
               setError(alttransact, EMC_WRITE_FAILED);
               return;
            }
            altparmfile.m_localFile = szLocal;
         }
      }
      super.m_parent.respond(alttransact);
   }

   //////////////////////////////////////////////////////////////
   //  Like handleGET, will be called when EV need to Put Data
   //  Parameters:
   //      asysTransact alttransact: Data set in asysTransact is request by transaction manager
   //      boolean flag: indicate batch (true) or single (false) file
   //
   //  after put data into archives successfully, EMC Centera return a identifier,
   // which will store to transact, and be recored in EV
   //////////////////////////////////////////////////////////////
   protected void handlePut(asysTransact alttransact, boolean flag)
   {
      // A put takes one of three shapes: a single file becomes its own clip; a batch is joined
      // into one temp file stored as a single clip; or, with BUFFERSTREAM, a batch is split into
      // in-memory bundles of about EMC_CONTAINSIZE each, stored by memput. Batch keys end as
      // "clip/offset/size", where offset is the file's position inside the clip that holds it.
      StringBuffer errInfo = new StringBuffer();
      long curRetention = 0;
      alttransact.m_type = 0;  /// defalt type for handleTransResponse();
      //if return an error from FILE_UPLOAD, then output the warning only, respond to opcon
      if (alttransact.m_rCode != 0)
      {
         // An error reported by the upload is only logged, and the transaction is passed back
         // unchanged; nothing is stored.
         super.m_parent.m_compLog.logMessage( 516,
                         "An error was reported during file transfer for a PUT operation (%1).",
                          alttransact.m_errMsg, "" );
         super.m_parent.respond(alttransact);
         return;
      }
      
      FPPool pool = openPool(errInfo);
      if (pool == null)
      {
         alttransact.m_errMsg = errInfo.toString();
         setError(alttransact, EMC_OPENPOOL_FAILED);
         asysParmFile altparmfile = null;
         if (!flag)
         {
            altparmfile = (asysParmFile)alttransact.m_data;
         }
         else
         {
            asysParmList altparmlist = (asysParmList)alttransact.m_data;
            if (altparmlist.count() >0)
               altparmfile = (asysParmFile)altparmlist.get(0);
            else
               altparmfile = new asysParmFile();
         }
         super.m_volStatus.updateError(getVolume(altparmfile.m_key),  "Put error :: " + alttransact.m_errMsg);
         return;
      }
      
      //begin put data into archives, and get identifier.
      //Single File
      if (!flag)
      {
         asysParmFile altparmfile = (asysParmFile)alttransact.m_data;
         // finalizeFile must succeed before the staged file is read; if it fails, message 506 is
         // sent and nothing is stored.
         if (!altparmfile.finalizeFile(errInfo))
         {
            super.m_parent.respond(alttransact, 3, 506,
               "An error occurred creating or writing a new file for a PUT operation (%1).",
               errInfo.toString() );
            super.m_volStatus.updateError(getVolume(altparmfile.m_key),  "Put error :: " + errInfo.toString());
         }
         else
         {
            // getRetention removes $RETENTION$ and its parameter from copies of the filter
            // strings, so handlePutFilter sees only the remaining filters; a positive result
            // overrides m_retention for this clip.
            if (altparmfile.m_filters.length()>0)
            {               
               StringBuffer filter     =new StringBuffer(altparmfile.m_filters);
               StringBuffer filterparms=new StringBuffer(altparmfile.m_filterParms);
               curRetention = getRetention(filter, filterparms);
               if (!handlePutFilter(alttransact, altparmfile.m_localFile, 
                                    filter.toString(),
                                    filterparms.toString(),
                                    null,
                                    0))
               {
                  // A failed filter ends the put here: the staged file is removed and no further
                  // response comes from this method.
                  try{
                     File fOne = new File(altparmfile.m_localFile);
                     fOne.delete();
                  }catch (Exception e){}
                  return;
               }
            }
            // The size is read after the filter step so that it matches the bytes actually sent.
            altparmfile.m_size = (new File(altparmfile.m_localFile)).length();
            try{
               // put() responds on success and calls setError on failure, so this path sends no
               // response of its own.
               centeraJob cJob = new centeraJob(alttransact, altparmfile, 2, pool, curRetention);
               cJob.start();
               cJob.join();
            }catch (Exception e){}
            File fOne = new File(altparmfile.m_localFile);
            m_totalSize = new Long(m_totalSize.longValue() + fOne.length());
            //delete temporary file
            File fRemove = new File(altparmfile.m_localFile);
            fRemove.delete();
         }
      }
      else
      {
         asysParmList altparmlist = (asysParmList)alttransact.m_data;
         int i;
         curRetention = 0;
         boolean error = false;
         // Each entry is finalized and filtered in order. The batch uses the largest retention
         // among its files, so values of 3600 and 86400 give 86400 for the whole clip.
         for (i=0; i<altparmlist.count(); i++)
         {
            asysParmFile altparmfile = (asysParmFile)altparmlist.get(i);
            if (!altparmfile.finalizeFile(errInfo))
            {
               super.m_parent.respond(alttransact, 3, 506,
                  "An error occurred creating or writing a new file for a PUT operation (%1).",
                  errInfo.toString() );
               super.m_volStatus.updateError(getVolume(altparmfile.m_key),  "Put error :: " + errInfo.toString());
               error = true;
               break;
            }
            if (altparmfile.m_filters.length()>0)
            {
               StringBuffer filter     =new StringBuffer(altparmfile.m_filters);
               StringBuffer filterparms=new StringBuffer(altparmfile.m_filterParms);
               long lRetention = getRetention(filter, filterparms);
               if (lRetention > curRetention)
                  curRetention = lRetention;
               if (!handlePutFilter(alttransact, altparmfile.m_localFile, 
                                    filter.toString(),
                                    filterparms.toString(),
                                    null,
                                    i))
               {
                  try{
                     File fOne = new File(altparmfile.m_localFile);
                     fOne.delete();
                  }catch (Exception e){}
                  return;
               }
            }
            altparmfile.m_size = (new File(altparmfile.m_localFile)).length();
         }  
         centeraJob cJob[] = new centeraJob[EMC_BUNDLE_THREADS];
         int n = 0;
         if (!error)
         {
            FileOutputStream outstream = null;
            File             tempF = null;
            // totalsize is the running offset that becomes each file's m_key. With buffering it
            // restarts at 0 for each bundle, so each offset is relative to the clip that holds the
            // file.
            int              totalsize= 0;
            byte[] printdata = new byte[0];
            int begin = 0;
            ArrayList        listBuffers = new ArrayList(); 
            try{
               if (!m_bufferstream)
               {
                  if (m_tempDir.length() == 0)
                     tempF = File.createTempFile("EMCCentera", ".tmp");
                  else
                     tempF = File.createTempFile("EMCCentera", ".tmp", new File(m_tempDir));
                  outstream = new FileOutputStream(tempF);
               }
               for (i=0;i<altparmlist.count(); i++)
               {
                  asysParmFile altfile = (asysParmFile)altparmlist.get(i);
                  File aFile = new File(altfile.m_localFile);
                  // The whole file is read into memory. The loop repeats because read may return
                  // fewer bytes than requested, and the array length is m_size, recorded above and
                  // cast to int.
                  byte[] fdata = new byte[(int)altfile.m_size];
                  FileInputStream filestream = new FileInputStream(aFile);
                  int off=0, len=(int)altfile.m_size, size = 0;
                  size = filestream.read(fdata,off,len);
                  for (int k=size; k<altfile.m_size; k+=size)
                  {
                     off += size;
                     size = filestream.read(fdata,off,(int)altfile.m_size-k);
                  }
                  filestream.close();
                  // Example: sizes of 100 and 250 give the keys "0" and "100"; after the write
                  // they become the clip id followed by "/0/100" and "/100/250".
                  altfile.m_key = Integer.toString(totalsize);
                  totalsize += altfile.m_size;
                  m_totalSize = new Long(m_totalSize.longValue() + altfile.m_size);
                  if (m_bufferstream)
                  {
                     listBuffers.add(fdata);
                     // Example with three files of 3 MiB: the running total is 3, 6, then 9 MiB,
                     // so after the third file 9437184 > 8388608 and one bundle of files 0 to 2
                     // goes out with COUNT 3, and begin moves to 3.
                     if (totalsize > EMC_CONTAINSIZE)
                     {
                        int p = 0;
                        byte[] data = new byte[totalsize];
                        for (int q=0; q<listBuffers.size(); q++)
                        {
                           byte[] tempB = (byte[])listBuffers.get(q);
                           System.arraycopy(tempB, 0, data, p, tempB.length);
                           p += tempB.length;
                        }
                        listBuffers.clear();
                        try{
                           if(n >= EMC_BUNDLE_THREADS)//check if any thread finished work, to avoid memory leak.
                           {
                              for (int k=0; k<EMC_BUNDLE_THREADS; k++)
                              {
                                 if (cJob[k] != null)
                                 {
                                    cJob[k].join();
                                    if (cJob[k].m_ret != 0)
                                       error = true;
                                 }
                              }
                              n = 0;
                           }
                        }catch (Exception e1){}
                        // The job covers list entries from begin up to, but not including, i+1;
                        // memput uses that range both for the COUNT attribute and to rewrite those
                        // entries' keys.
                        cJob[n] = new centeraJob(alttransact, begin, i+1, data, 4, pool, curRetention); 
                        cJob[n++].start();
                        begin = i+1;
                        totalsize = 0;
                     }
                  }
                  else
                     outstream.write(fdata);
               }
               // Sends whatever remains after the last full bundle; its range ends at the list
               // size.
               if (!listBuffers.isEmpty() && m_bufferstream && totalsize != 0)
               {
                  byte[] data = new byte[totalsize];
                  int p = 0;
                  for (int q=0; q<listBuffers.size(); q++)
                  {
                     byte[] tempB = (byte[])listBuffers.get(q);
                     System.arraycopy(tempB, 0, data, p, tempB.length);
                     p += tempB.length;
                  }
                  listBuffers.clear();
                  if(n >= EMC_BUNDLE_THREADS)//check if any thread finished work, to avoid memory leak.
                  {
                     for (int k=0; k<EMC_BUNDLE_THREADS; k++)
                     {
                        if (cJob[k] != null)
                        {
                           cJob[k].join();
                           if (cJob[k].m_ret != 0)
                              error = true;
                        }
                     }
                     n = 0;
                  }
                  cJob[n] = new centeraJob(alttransact, begin, altparmlist.count(), data, 4, pool, curRetention);
                  cJob[n].start();
               }
               if (!m_bufferstream)
                  outstream.close();
            }catch (Exception e){
               // Any read or write failure here sends message 506 once and skips the store step;
               // the staged files are still deleted below.
               error = true;
               if (outstream !=null) {try{outstream.close();}catch(Exception em){} outstream = null; tempF.delete();}
               errInfo.append(e.getClass().getName()+":"+e.getMessage());
               super.m_parent.respond(alttransact, 3, 506,
                  "An error occurred creating or writing a new file for a PUT operation (%1).",
                  errInfo.toString() );
               super.m_volStatus.updateError(getVolume(""),  "Put error :: " + errInfo.toString());
            }
            //delete temporary file
            for (i=0;i<altparmlist.count(); i++)
            {
               // Staged files are removed whether or not an error occurred, since their bytes are
               // already in the bundle buffers or the temp file.
               asysParmFile altfile = (asysParmFile)altparmlist.get(i);
               File aFile = new File(altfile.m_localFile);
               aFile.delete();
            }
            if (!error)
            {
               //update data
               if (m_bufferstream)
               {
                  // Waits for the outstanding bundle jobs; any failed job sets error, which holds
                  // back the batch response below.
                  for(n=0; n<=EMC_BUNDLE_THREADS; n++)////check if any thread finished work, to avoid memory leak.
                  {
                     try{
                        if (cJob[n] != null)
                        {
                           cJob[n].join();
                           if (cJob[n].m_ret != 0)
                              error = true;
                        }
                     }catch (Exception e3){}
                  }
               }
               else
               {
                  if (outstream !=null )
                     try{outstream.close();}catch (Exception em){} outstream = null;
                  // The whole batch goes out as one clip. The key "BATCH" makes put() set COUNT to
                  // m_subCmd, which is the number of files, and put() then rewrites each list
                  // entry's key from its offset.
                  asysParmFile altTemp = new asysParmFile();
                  altTemp.m_localFile = tempF.getAbsolutePath();
                  tempF = null;
                  altTemp.m_size = totalsize;
                  altTemp.m_key  = "BATCH";
                  altTemp.m_subCmd = altparmlist.count();
                  try{
                     centeraJob cJob1 = new centeraJob(alttransact, altTemp, 2, pool, curRetention);
                     cJob1.start();
                     cJob1.join();
                     if (cJob1.m_ret != 0)
                        error = true;
                  }catch (Exception e2){}
                  //remove temp
                  try{
                     File fRemove = new File(altTemp.m_localFile);
                     fRemove.delete();
                  }catch (Exception e){}
               } 
            }                
         }
         // Only a fully successful batch gets a response here; failures were already reported
         // through setError or the 506 response.
         if (!error)
            super.m_parent.respond(alttransact);
      }
      //check directory for separately cleanPut
      if (m_totalSize.longValue() > m_deletedSize.longValue())
         cleanPutDir(); 
   }

   ////////////////////////////////////////////////////////////////////
   //  Delete Transaction
   ////////////////////////////////////////////////////////////////////
   protected void handleDelete(asysTransact alttransact, boolean flag)
   {
      asysParmFile altparmfile;
      StringBuffer errInfo = new StringBuffer();
      FPPool pool = openPool(errInfo);
      if (pool == null)
      {
         alttransact.m_errMsg = errInfo.toString();
         setError(alttransact, EMC_OPENPOOL_FAILED);
         altparmfile = null;
         if (!flag)
         {
            altparmfile = (asysParmFile)alttransact.m_data;
         }
         else
         {
            asysParmList altparmlist = (asysParmList)alttransact.m_data;
            if (altparmlist.count() >0)
               altparmfile = (asysParmFile)altparmlist.get(0);
            else
               altparmfile = new asysParmFile();
         }
         super.m_volStatus.updateError(getVolume(altparmfile.m_key), "Delete error :: " +alttransact.m_errMsg);
         return;
      }

      {
        
         //Single File
         if (!flag)
         {
            altparmfile = (asysParmFile)alttransact.m_data;
         
            try{
               // Single deletes answer through handleTransResponse, which responds only to
               // transactions flagged 2 and otherwise just logs errors.
               int nret = EMCCenteraDelete(pool, altparmfile, errInfo);
               if (nret == EMC_OK)
               {
                  handleTransResponse(alttransact, 0, 0, "", "", "");
                  super.m_volStatus.updateDeletes(getVolume(altparmfile.m_key), 1);
               }
               else
               {
                  alttransact.m_errMsg = errInfo.toString();
                  setError(alttransact, nret);
                  super.m_volStatus.updateError(getVolume(altparmfile.m_key), "Delete error");
               }
            }catch (Exception ex)
            {
               handleTransResponse(alttransact, 3, 508, 
                     "An error occurred deleting the file %1 from the archive (%2).",
                     altparmfile.m_key, ex.getMessage());
               super.m_volStatus.updateError(getVolume(altparmfile.m_key), "Delete error :: " + ex.getMessage());
            }
         }
         //Batch Files
         else
         {
            asysParmList altparmlist = (asysParmList)alttransact.m_data;
            int i = 0;
            // Deletes in order and stops at the first failure. Files already deleted stay deleted
            // and counted, and only the failing key is reported.
            while (i < altparmlist.count())
            {
               altparmfile = (asysParmFile)altparmlist.get(i);
         
               ///delete key file///
               try{
                  int nret = EMCCenteraDelete(pool, altparmfile, errInfo);
                  if (nret == EMC_OK)
                  {
                     super.m_volStatus.updateDeletes(getVolume(altparmfile.m_key),  1);
                     i++;
                  }
                  else
                  {
                     errInfo.append("#"+altparmfile.m_key);
                     alttransact.m_errMsg = errInfo.toString();
                     super.m_volStatus.updateError(getVolume(altparmfile.m_key), "Delete error");
                     setError(alttransact, nret);
                     return;
                  }  
               }catch (Exception ex)
               {
                  handleTransResponse(alttransact, 3, 508, 
                     "An error occurred deleting the file %1 from the archive (%2).",
                     altparmfile.m_key, ex.getMessage());
                  super.m_volStatus.updateError(getVolume(altparmfile.m_key), "Delete error :: " + ex.getMessage());
                  return;
               }
            }
            // Reached only when every entry has been deleted.
            handleTransResponse(alttransact, 0, 0, "", "", "");
         }
      }
   }

   /////////////////////////////////////////////////////////////////////////////
   //
   // Name: handleHealthStatus
   // Type: Protected Methid
   //
   // Desc: Evaluates  the agent Health status for run time. 
   //
   /////////////////////////////////////////////////////////////////////////////
   protected void handleHealthStatus(asysTransact alttransact)
   {
      // Appends one status vector to the list already held in m_data, then responds; the vector
      // carries the parent's type and name, a message, and status 1 or 5 from
      // EMCCenteraHealthStatus.
      asysParmList altrans = (asysParmList)alttransact.m_data;
      asysParmVector altparmvector = new asysParmVector();
      EMCCenteraHealthStatus(alttransact, altparmvector);
      altrans.add(altparmvector);
      super.m_parent.respond(alttransact);
   }

   /////////////////////////////////////////////////////////////////////////////
   //
   // Name: handleGetInfo
   // Type: Protected Methid
   //
   // Desc: Gets Archive Space Infomations. 
   //
   /////////////////////////////////////////////////////////////////////////////
   protected void handleGetInfo(asysTransact transact)
   {
      asysParmHashtable apparms = (asysParmHashtable)transact.m_parm;

      String szDir = apparms.getValue( "mountpt" );
      StringBuffer errInfo = new StringBuffer();
      // Fills totalspace, freespace and usablespace. On failure EMCCenteraGetSpace gives "", and
      // "".split(",") is a one-element array, so all three become -1 and a debug message is
      // logged.
      String strspace = EMCCenteraGetSpace(errInfo);
      if( strspace==null )
         strspace = "";
      if (strspace!=null)
      {
         String[] space = strspace.split(",");
         if (space==null || space.length<3)
         {
            super.m_parent.m_compLog.debug( 0,
                                           "An error occurred accessing a physical file system for a GETINFO operation (%1)",
                                           errInfo.toString(), "");
            apparms.setValue( "totalspace", "-1");
            apparms.setValue( "freespace", "-1" );
            apparms.setValue( "usablespace", "-1" );
         }
         else
         {
            apparms.setValue( "totalspace", space[0]);
            apparms.setValue( "freespace", space[1] );
            apparms.setValue( "usablespace", space[2] );
         }
      }
      super.m_parent.respond( transact );
   }

   /////////////////////////////////////////////////////////////////////////////
   //
   // Name: EMCCenteraGetSpace
   // Type: Private Methid
   //
   // Desc: Returns "total,free,free" of the pool, or "" on error.
   //
   /////////////////////////////////////////////////////////////////////////////
   private String EMCCenteraGetSpace(StringBuffer errInfo)
   {
      // Usable space is reported as equal to free space. With FILESYSTEMKB set, 2048000 bytes are
      // reported as 2000; otherwise the values are in bytes.
      FPPool pool = openPool(errInfo);
      if (pool == null)
         return "";
      try{
         FPPoolInfo pInfo = pool.getPoolInfo();
         long lTotal = pInfo.getCapacity();
         long lFree  = pInfo.getFreeSpace();
         if (m_kb)
         {
            lTotal /= 1024;
            lFree  /= 1024;
         }
         return lTotal + "," + lFree + "," + lFree;
      }catch (FPLibraryException fe)
      {
         errInfo.append(fe.getErrorCode() + ", " + fe.getMessage());
         return "";
      }
   }

   private boolean copyContent(asysParmFile altparmfile, StringBuffer errInfo)
   {
      boolean  isOK = false;

      return isOK;
   }

   /////////////////////////////////////////////////////////////////////////////
   //
   // Name: handleTransResponse
   // Type: Private Methid
   //
   // Desc: Responds to request transactions, otherwise logs errors only.
   //
   /////////////////////////////////////////////////////////////////////////////
   private void handleTransResponse(asysTransact    alttrans,
                                    int             acode,
                                    int             amsgNbr,
                                    String          amsg,
                                    String          ains1,
                                    String          ains2    )
   {
      // Only transactions with m_flags 2 get a response; for all others a success is silent and an
      // error goes only to the component log.
      if( alttrans.m_flags == 2 )
      {
         if( acode == 0 )
         {
            super.m_parent.respond( alttrans );
         }
         else
            super.m_parent.respond( alttrans, acode, amsgNbr, amsg, ains1, ains2 );
      }
      else
      {
         // Otherwise just log a message to Opcon
         if( acode != 0 )
            super.m_parent.m_compLog.logMessage( amsgNbr, amsg, ains1, ains2 );
      }
   }

   /**
    * Every key maps to the same volume name, so all read, write, delete and error counts go to one
    * volume entry.
    */
   private String getVolume(String key)
   {
      return "EMCCentera";
   }

   /**
    * Both paths are made canonical, which resolves ".." and links, and the directory gets a
    * trailing separator so that "/base/PUT" does not accept "/base/PUTX/a". The directory itself
    * does not count as inside, and an IOException while resolving counts as outside.
    */
   private boolean isInsideDir(File dir, File file)
   {
      try{
         String szDir = dir.getCanonicalPath();
         if (!szDir.endsWith(File.separator))
            szDir += File.separator;
         return file.getCanonicalPath().startsWith(szDir);
      }catch (IOException e)
      {
         return false;
      }
   }
   
   /**
    * A key without "/" names a clip that holds one file, and that clip is deleted outright. A key
    * of the form "clip/offset/size" names one file in a shared clip: the clip's XTORM_TAG COUNT is
    * read, the clip is deleted when COUNT is 1, and otherwise COUNT is set to one less. Returns
    * EMC_OK, EMC_DELETE_FAILED, EMC_INV_CCLIP or EMC_INV_TAGNAME.
    */
   private int EMCCenteraDelete(FPPool pool, asysParmFile altparmfile, StringBuffer errInfo)
   {
      byte ncode   = EMC_OK;
      FPTag    tag = null;
      FPClip clip  = null;
      String szKey = altparmfile.m_key;
      String szClip = "";
      
      int npos = szKey.indexOf("/");
      if (npos < 0)
      { // Delete C-Clip Directly
         try{
            if (m_isAuditedDelete)
            {
               System.out.println("AuditedDelete called!!!");
               FPClip.AuditedDelete(pool, szKey, "configuration", 1);
            }
            else
               FPClip.Delete(pool, szKey); //Deletes the C-Clip
         }catch(FPLibraryException fe)
         {
            errInfo.append("Error Code="+Integer.toString(fe.getErrorCode())+" Error Message="+fe.getMessage());
            ncode = EMC_DELETE_FAILED;
         }
      }
      else
      { // Other situation
         szClip = szKey.substring(0, npos);
         // The scheduler hands out one lock object per clip id, so concurrent deletes of files in
         // the same clip read and change COUNT one at a time; the releaseSyncObject call after the
         // block pairs with this call.
         Object syncObj = super.m_scheduler.getSyncObject(szClip);
         synchronized (syncObj)
         {
            try{
               //Get the Clip File
               clip = new FPClip(pool, szClip, 1); //Open for Read
               String sClipName = clip.getName();
               //Check for XTORM_CClip
               if (sClipName.equalsIgnoreCase("XTORM_CLIP"))
               {//get top tags
                  FPTag ttag = clip.getTopTag();
                  //Get XTORM_CLIP 
                  tag = ttag.getFirstChild();
                  ttag.Close();
                  boolean isEnd = false;
                  // Walks the children of the top tag and closes each tag that does not match as
                  // it moves on, so that only the XTORM_TAG stays open.
                  while (!isEnd && tag != null)
                  {
                     String name = tag.getTagName();
                     if (!name.equalsIgnoreCase("XTORM_TAG"))
                     {
                        FPTag tempTag = tag;
                        tag = tempTag.getSibling();
                        tempTag.Close();
                     }
                     else
                        isEnd = true;
                  }
                  //Get attribute "COUNT"
                  if (tag == null)
                     ncode = EMC_INV_TAGNAME;
                  else
                  {
                     long lValue = tag.getLongAttribute("COUNT");
                     // Example: COUNT 3 becomes 2 and the clip stays; a later delete that finds
                     // COUNT 1 removes the clip. The tag and clip are closed before that delete.
                     if (lValue == 1)
                     { // Only This File, delete C-Clip
                        tag.Close();
                        tag = null;
                        clip.Close();
                        clip = null;
                        if (m_isAuditedDelete)
                           FPClip.AuditedDelete(pool, szClip, "configuration", 1);
                        else
                           FPClip.Delete(pool, szClip); //Deletes the C-Clip
                     }
                     else
                     {
                        lValue --;
                        tag.setAttribute("COUNT", lValue);
                     }
                  }
               }
               else
                  ncode = EMC_INV_CCLIP;
            }catch (Exception ex)
            {
               if (ex instanceof FPLibraryException)
               {
                  FPLibraryException fe = (FPLibraryException)ex;
                  errInfo.append("Error Code="+Integer.toString(fe.getErrorCode())+" Error Message="+fe.getMessage());
               }
               else
                  errInfo.append(ex.getMessage());
               ncode = EMC_DELETE_FAILED;
            }
            // A failure while closing also marks the delete as failed, even when the delete itself
            // went through.
            try{
               if (tag != null)
                  tag.Close();
               if (clip != null)
                  clip.Close();
            }catch(FPLibraryException fe)
            {
               errInfo.append("Error Code="+Integer.toString(fe.getErrorCode())+" Error Message="+fe.getMessage());
               ncode = EMC_DELETE_FAILED;
            }
         }
         super.m_scheduler.releaseSyncObject(szClip);
      }
      return ncode;
   }

   ////////////////////////////////////////////////////////////
   // Check Whether EMC Centera file is valid
   // Return: EMC_OK unless the server reported an error
   ////////////////////////////////////////////////////////////
   private int EMCCenteraFileExists(String szid, asysParmVector altparmvector, StringBuffer errInfo)
   {
      // Opens a private FPPool for this one check instead of using the shared pool, and closes it
      // at the end.
      String szKey = szid;
      String szClip= "";
      long   nSize = 0;
      int    ncode = EMC_OK;
      FPPool pool = null;
      FPClip clip = null;
      FPTag  tag = null;
      
      // Only the clip part before the first "/" is opened; for keys of the form "clip/offset/size"
      // the size is taken from the last segment.
      int npos = szKey.indexOf("/");
      if (npos < 0)
         szClip = szKey;
      else
         szClip = szKey.substring(0, npos);
      
      // Open Pool Connection
      try{
         pool = new FPPool(m_addrList);
         //Get the Clip File
         clip = new FPClip(pool, szClip, 1); //Open for Read
         String sClipName = clip.getName();
         //Check for XTORM_CClip
         if (sClipName.equalsIgnoreCase("XTORM_CLIP"))
         {//get top tags
            FPTag ttag = clip.getTopTag();
            //Get XTORM_CLIP 
            tag = ttag.getFirstChild();
            ttag.Close();
            boolean isEnd = false;
            while (!isEnd && tag != null)
            {
               String name = tag.getTagName();
               if (!name.equalsIgnoreCase("XTORM_TAG"))
               {
                  FPTag tempTag = tag;
                  tag = tempTag.getSibling();
                  tempTag.Close();
               }
               else
                  isEnd = true;
            }
            if (tag == null)
            {
               ncode = EMC_INV_TAGNAME;
            }
            else
            {
               //Get Size
               if (npos >= 0)
               {//long blob
                  // Example: a key ending in "/100/250" reports size 250 without reading the blob;
                  // a bare clip id reports the tag's blob size.
                  int nzz = szKey.lastIndexOf("/");
                  String szTt = szKey.substring(nzz+1);
                  nSize = Long.parseLong(szTt);
               }
               else
                  nSize = tag.getBlobSize();
            }
         }
         else
            ncode = EMC_INV_CCLIP;
      }catch (FPLibraryException fe)
      {
         // The five listed library codes become EMC_CHECKFILE_FAILED and later come back as a
         // plain "invalid" answer; any other code becomes EMC_SERVER_ERROR. errInfo records the
         // mapped code, not the library code.
         ncode = fe.getErrorCode();
         if (ncode != -10021 && ncode != -10017 &&
            ncode != -10016 && ncode != -10022 &&
            ncode != -10001)
            ncode = EMC_SERVER_ERROR;
         else
            ncode = EMC_CHECKFILE_FAILED;
         errInfo.append("Error Code="+Integer.toString(ncode)+" Error Message="+fe.getMessage());
      }
      try{
         if (tag != null)
            tag.Close();
         if (clip != null)
            clip.Close();
         if (pool != null)
            pool.Close();
      }catch(FPLibraryException fe)
      {
         errInfo.append("Error Code="+Integer.toString(fe.getErrorCode())+" Error Message="+fe.getMessage());
         ncode = EMC_SERVER_ERROR;
      }
      
      if (ncode == EMC_OK)
         altparmvector.setValues("valid", Long.toString(nSize), szid);
      else
      {
         // A check failure, a clip with another name, or a missing tag is a normal answer: the
         // vector says "invalid" and EMC_OK is returned, so callers raise no error.
         if (ncode == EMC_CHECKFILE_FAILED || ncode == EMC_INV_CCLIP || ncode == EMC_INV_TAGNAME)
            ncode = EMC_OK; //file does not exist
         altparmvector.setValues("invalid", Long.toString(nSize), szid);
      }
      return ncode;
   }
   ///////////////////////////////////////////////////////////
   // Check Whether EMC Centera agent is health
   ///////////////////////////////////////////////////////////
   private void EMCCenteraHealthStatus(asysTransact alttransact, asysParmVector altparmvector)
   {
      // Opens and closes a separate pool for each address, so one unreachable address is enough
      // for status 5, and each failing address calls setValues with its own message. Status 1 is
      // set only when every address opened.
      FPPool   pool = null;
      String szPool = "";
      boolean isError = false;
      //get pool size
      for (int i=0; i<m_addrList.length; i++)
      {
         szPool = m_addrList[i];

         try{
            pool = new FPPool(szPool);
            if (pool != null)
            {
               //Close Pool immediately
               pool.Close();
               pool = null;
            }
         }catch (Exception ex)
         {
            altparmvector.setValues(super.m_parent.m_type, super.m_parent.m_name, "Unable to open connection with " + szPool + " Error:" + ex.getMessage(), "5");
            isError = true;
         }
      }
      if (!isError)
         altparmvector.setValues(super.m_parent.m_type, 
                              super.m_parent.m_name, "running normally...", "1");
   }


   /**
    * Marks the transaction as failed (m_rCode 3) and sends or logs the message for rCode through
    * handleTransResponse. For a single file the key comes from pf.m_key. For lists and name/value
    * requests, callers append "#key" to m_errMsg and it is split off here; for example "read
    * failed#abc" gives the key "abc" and the message "read failed".
    */
   private void setError(asysTransact  t,
                           int             rCode )
   {
      int            nMsgNbr = 0;
      String         szMsg = "";
      String         szIns1 = "";
      String         szIns2 = "";
      String         szKey = "";
      asysParmFile    pf = null;

      t.m_rCode = 3;
      // The check compares exact class names, so a subclass of asysParmFile or asysParmList falls
      // through to the other branches.
      if( t.m_data != null && t.m_data.getClass().getName().equals
                              ("com.melrelix.base.asysParmFile") )
      {
         pf = (asysParmFile)t.m_data;
         szKey = pf.m_key;
      }
      else if ( ( t.m_data != null && t.m_data.getClass().getName().equals
                                ("com.melrelix.base.asysParmList") )
                || ( t.m_parm != null && t.m_parm.getClass().getName().equals
                                   ("com.melrelix.base.asysParmList") )
                || ( t.m_parm != null && t.m_parm.getClass().getName().equals
                                 ("com.melrelix.base.asysParmNameValue") ) )
      {
         szKey = t.m_errMsg;
         int npos = szKey.lastIndexOf("#");
         if (npos >= 0)
         {
            szKey = szKey.substring(npos+1);
            t.m_errMsg = t.m_errMsg.substring(0, npos);
         }
      }
      switch( rCode )
      {
         case EMC_SERVER_ERROR:
            nMsgNbr = 528;
            szMsg = "EMC Centera server error. File Key = %1. Error:%2";
            szIns1 = szKey;
            szIns2 = t.m_errMsg;
            break;
         case EMC_OPENPOOL_FAILED:
            nMsgNbr = 524;
            szMsg = "Unable to open connection to cluster. Pool Address List = %1. Error:%2.";
            // For pool failures the key insert is the comma-joined address list, for example
            // "a,b".
            for (int i=0; i<m_addrList.length; i++)
            {
               if (i!=0)
                  szKey = szKey + ",";
               szKey += m_addrList[i];
            }
            szIns1 = szKey;
            szIns2 = t.m_errMsg;
            break;
         case EMC_NO_POOL_SPECIFIED:
            nMsgNbr = 526;
            szMsg = "No connection pool address defined in conf.xml file.";
            break;
         case EMC_READ_FAILED:
            nMsgNbr = 523;
            szMsg = "Unable to read file for C-Clip. File Key = %1. Error:%2.";
            szIns1 = szKey;
            szIns2 = t.m_errMsg;
            break;
         case EMC_DELETE_FAILED:
            nMsgNbr = 522;
            szMsg = "Unable to delete file for C-Clip. File Key = %1. Error:%2.";
            szIns1 = szKey;
            szIns2 = t.m_errMsg;
            break;
         case EMC_CHECKFILE_FAILED:
            nMsgNbr = 521;
            szMsg = "Unable to check file for C-Clip. File Key = %1. Error:%2.";
            szIns1 = szKey;
            szIns2 = t.m_errMsg;
            break;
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
         case EMC_WRITE_FAILED:
            nMsgNbr = 525;
            szMsg = "Unable to write file for C-Clip. Element Id = %1. Error:%2.";
            // A single-file write failure names the element by its uniqueId, because a clip key
            // may not exist yet.
            if( pf != null )
               szKey = pf.m_uniqueId;
            szIns1 = szKey;
            szIns2 = t.m_errMsg;
            break;
         // Codes without a case, such as OTHER_ERROR, still mark the transaction as failed, but
         // with message number 0 and empty text.
         default:
            break;
      }
      handleTransResponse(t, 3, 
                           nMsgNbr, szMsg, szIns1, szIns2);
   }

   /**
    * Returns the pool cached in the scheduler when there is one. Otherwise it creates the pool
    * under the scheduler lock and caches it for all later calls and jobs. On a library error it
    * returns null with the code and message in errInfo and caches nothing, so the next call tries
    * again.
    */
   private FPPool openPool(StringBuffer errInfo)
   {
      if (super.m_scheduler.m_conMngr != null)
      {
         return (FPPool)super.m_scheduler.m_conMngr;
      }
      synchronized (super.m_scheduler)
      {
         FPPool Centera = null;
      
         try{
            // Global options affect pools created afterwards, so they are set before construction.
            FPPool.setGlobalOption("embedding_threshold", 100*1024);
            FPPool.setGlobalOption("openstrategy", 1);
            Centera = new FPPool(m_addrList);
            System.out.println("Connection open OK to Centera.");

            // Buffer size and timeout are per-pool options and are applied only when configured.
            if (m_bufferSize > 0)
               Centera.setOption("buffersize", m_bufferSize);
            if (m_timeOut > 0)
               Centera.setOption("timeout", m_timeOut);
            super.m_scheduler.m_conMngr = Centera;
         }catch (FPLibraryException fe)
         {
            errInfo.append("Error Code="+Integer.toString(fe.getErrorCode())+" Error Message="+fe.getMessage());
         }
         return Centera;
      }
   }
   /**
    * Closes the given pool and clears the cache under the same lock, so the next openPool connects
    * afresh; errors while closing are ignored, and the cache then stays as it was.
    */
   private void closePool(FPPool pool)
   {
      synchronized (super.m_scheduler)
      {
         try{
            if (pool != null)
            {
               pool.Close();
               super.m_scheduler.m_conMngr = null;
               System.out.println("Connection close OK to Centera.");
            }
         }catch (Exception ef){}
      }
   }

   /**
    * Worker thread for one transfer: type 1 reads into parmFile, type 2 stores parmFile's local
    * file, type 3 reads the clip named by parmFile into parmFile2, and type 4 stores the data
    * buffer for list entries start to end. m_ret holds the result code once the thread ends, so
    * callers join before they read it.
    */
   class centeraJob extends Thread
   {
      asysParmFile parmFile;
      asysParmFile parmFile2;
      asysTransact transact;
      int  m_type;
      FPPool pool = null;
      /**
       * Result code, written by the job thread and read by callers only after join.
       */
      int  m_ret = 0;
      byte[] data;
      /**
       * Range of list entries a bundle covers; end is exclusive.
       */
      int start, end;
      long retention = 0;
      
      public centeraJob(asysTransact transact, asysParmFile parmFile, int type, FPPool pool, long curRetention)
      {
         super("CenteraJob");
         this.transact = transact;
         this.parmFile = parmFile;
         this.m_type   = type;
         this.pool     = pool;
         this.retention= curRetention;
      }
      
      public centeraJob(asysTransact transact, asysParmFile parmFile, asysParmFile parmFile2, int type, FPPool pool, long curRetention)
      {
         super("CenteraJob");
         this.transact = transact;
         this.parmFile = parmFile;
         this.parmFile2= parmFile2;
         this.m_type   = type;
         this.pool     = pool;
         this.retention= curRetention;
      }
      
      /**
       * Bundle constructor used for memput; data, start and end are read only by type 4.
       */
      public centeraJob(asysTransact transact, int start, int end, byte[] data, int type, FPPool pool, long curRetention)
      {
         this.transact = transact;
         this.start = start;
         this.end = end;
         this.data = data;
         this.m_type = type;
         this.pool     = pool;
         this.retention= curRetention;
      }
      /**
       * Any other type value does nothing and leaves m_ret at 0.
       */
      public void run()
      {
         try{
            if (m_type  == 2)
               put(pool, transact, parmFile);
            else if (m_type == 1)
               get(pool, transact, parmFile, null);
            else if (m_type == 3)
               get(pool, transact, parmFile, parmFile2);
            else if (m_type == 4)
               memput(pool, transact, start, end); 
         }catch (IllegalArgumentException e) {}
      }

      /**
       * Writes one in-memory bundle as a new XTORM_CLIP with one XTORM_TAG whose COUNT is the
       * number of files in the bundle. Retention comes from the per-put value when positive,
       * otherwise from m_retention when positive, and otherwise none is set.
       */
      private int memput(FPPool pool, asysTransact transact, int start,int end)
      {
         ///The following send to EMC Centera.
         int    remainPoolCount = 0;
         StringBuffer errInfo = new StringBuffer();
         m_ret = EMC_OK;
         String szCPA = null;
   
         //No pool is specified
         if (m_addrList == null)
         {
            m_ret = EMC_NO_POOL_SPECIFIED;
         }
         else
         {
            remainPoolCount = m_poolCount;
            InputStream inputstream = new ByteArrayInputStream(data);
            FPTag    tag   = null;
            FPClip   clip  = null;
   
            // The write runs once, and only when at least one address was configured.
            if( remainPoolCount-- >0 )
            {
               try{
                  //create clip and put data
                  //Create Clip File use Default tags
                  clip = new FPClip( pool, "XTORM_CLIP" );
                  if (retention > 0)
                     clip.setRetentionPeriod(retention);
                  else if (m_retention > 0)
                     clip.setRetentionPeriod(m_retention);
                  //get top tags
                  FPTag    ttag = clip.getTopTag();
                  //Create user-defined tag
                  tag = new FPTag( ttag, "XTORM_TAG" );
                  ttag.Close();
                  tag.setAttribute("COUNT",(long)end-start);
                  //write data with BlobType 2
                  tag.BlobWrite(inputstream, 2L);
                  szCPA = clip.Write();
               }catch (Exception ex)
               {
                  if (ex instanceof FPLibraryException)
                  {
                     FPLibraryException fe = (FPLibraryException)ex;
                     //if Broken pipe, reconnect to another server immediately
                     if (fe.getErrorCode() == -10020)
                     {
                        // For this one error code the job closes its handles, then closes the
                        // shared pool and opens a new one so that later jobs and requests
                        // reconnect; the current write is still reported as failed.
                        try{
                           tag.Close();
                           tag = null;
                           inputstream.close();
                           inputstream = null;
                           clip.Close();
                           clip = null;
                           //reconnect to another server again
                           closePool(pool);
                           pool = openPool(errInfo);
                        }catch (Exception e){}
                     }
                     errInfo.append("Error Code="+Integer.toString(fe.getErrorCode())+" Error Message="+fe.getMessage());
                     m_ret = EMC_WRITE_FAILED;
                  }
                  else
                  {
                     errInfo.append(ex.getMessage());
                     m_ret = EMC_WRITE_FAILED;
                  }
               }
            }
            try{
               if (tag != null)
                  tag.Close();
               if (inputstream != null)
                  inputstream.close();
               if (clip != null)
                  clip.Close();
            }catch(FPLibraryException fe)
            {
               errInfo.append("Error Code="+Integer.toString(fe.getErrorCode())+" Error Message="+fe.getMessage());
               m_ret = EMC_WRITE_FAILED;
            }catch (IOException ioe)
            {
               errInfo.append(ioe.getMessage());
               m_ret = EMC_WRITE_FAILED;
            }
         }
         // Status updates, setError and key rewrites run under the m_volStatus lock, because
         // several jobs of one batch end at the same time and share the transaction.
         synchronized(m_volStatus)
         {
            //send response message according to handleTransResponse() or flow
            if (m_ret != EMC_OK)
            {
               errInfo.append("#"+szCPA);  //for set key to the transact;
               transact.m_errMsg = errInfo.toString();
               setError(transact, m_ret);
               m_volStatus.updateError(getVolume(szCPA),  "Put error :: " + errInfo.toString());
            }
            else
            {
               ///each key becomes clip id/offset/size.
               asysParmList alist = (asysParmList)transact.m_data;
               m_volStatus.updateWrites(getVolume(szCPA),  end - start);
               // Rewrites the keys only for this bundle's entries, start to end-1, turning each
               // offset into "clip/offset/size".
               for (int i=start; i<end; i++)
               {
                  asysParmFile parmfile = (asysParmFile)alist.get(i);
                  parmfile.m_key = szCPA+"/"+parmfile.m_key+"/"+Long.toString(parmfile.m_size);
               }
            }
         }
         return m_ret;
      }

      /**
       * Stores the file at parmfile.m_localFile as a new clip and deletes that file afterwards,
       * whatever the outcome. For a batch temp file (key "BATCH") COUNT is set to the file count;
       * a single file gets no COUNT, and its key becomes the bare clip id.
       */
      private int put(FPPool pool, asysTransact transact, asysParmFile parmfile)
      {
         ///The following send to EMC Centera.
         int    remainPoolCount = 0;
         StringBuffer errInfo = new StringBuffer();
         m_ret = EMC_OK;
         File    f1 = new File(parmfile.m_localFile);
         String szCPA = null;
   
         //No pool is specified
         if (m_addrList == null)
         {
            m_ret = EMC_NO_POOL_SPECIFIED;
         }
         else
         {
            remainPoolCount = m_poolCount;
            InputStream inputstream = null;
            FPTag    tag   = null;
            FPClip   clip  = null;
   
            if( remainPoolCount-- >0 )
            {
               try{
                  //create clip and put data
                  //Create Clip File use Default tags
                  clip = new FPClip( pool, "XTORM_CLIP" );
                  if (retention > 0)
                     clip.setRetentionPeriod(retention);
                  else if (m_retention > 0)
                     clip.setRetentionPeriod(m_retention);
                  //get top tags
                  FPTag    ttag = clip.getTopTag();
                  //Create user-defined tag
                  tag = new FPTag( ttag, "XTORM_TAG" );
                  ttag.Close();
                  if (parmfile.m_key.equals("BATCH"))
                     tag.setAttribute("COUNT",(long)parmfile.m_subCmd);
                  // The input stream opens only after the clip and tag exist, and all three are
                  // closed in the block below whether or not the write succeeded.
                  inputstream = new FPFileInputStream(f1);
                  tag.BlobWrite(inputstream, 2L);
                  szCPA = clip.Write();
                  //the clip id becomes the file key
                  parmfile.m_key = szCPA;
               }catch (Exception ex)
               {
                  if (ex instanceof FPLibraryException)
                  {
                     FPLibraryException fe = (FPLibraryException)ex;
                     //if Broken pipe, reconnect to another server immediately
                     if (fe.getErrorCode() == -10020)
                     {
                        try{
                           tag.Close();
                           tag = null;
                           inputstream.close();
                           inputstream = null;
                           clip.Close();
                           clip = null;
                           //reconnect to another server again
                           closePool(pool);
                           pool = openPool(errInfo);
                        }catch (Exception e){}
                     }
                     errInfo.append("Error Code="+Integer.toString(fe.getErrorCode())+" Error Message="+fe.getMessage());
                     m_ret = EMC_WRITE_FAILED;
                  }
                  else
                  {
                     errInfo.append(ex.getMessage());
                     m_ret = EMC_WRITE_FAILED;
                  }
               }
            }
            try{
               if (tag != null)
                  tag.Close();
               if (inputstream != null)
                  inputstream.close();
               if (clip != null)
                  clip.Close();
            }catch(FPLibraryException fe)
            {
               errInfo.append("Error Code="+Integer.toString(fe.getErrorCode())+" Error Message="+fe.getMessage());
               m_ret = EMC_WRITE_FAILED;
            }catch (IOException ioe)
            {
               errInfo.append(ioe.getMessage());
               m_ret = EMC_WRITE_FAILED;
            }
         }
         //delete temporary file
         if (f1 != null)
            f1.delete();
         synchronized(m_volStatus)
         {
            //send response message according to handleTransResponse() or flow
            if (m_ret != EMC_OK)
            {
               errInfo.append("#"+parmfile.m_key);  //for set key to the transact;
               transact.m_errMsg = errInfo.toString();
               setError(transact, m_ret);
               m_volStatus.updateError(getVolume(parmfile.m_key), "Put error :: " + errInfo.toString());
            }
            else
            {
               // For a list, every entry's key gets the clip id as its prefix, since the whole
               // batch sits in this one clip; a single file is answered directly here.
               if ((transact.m_data instanceof asysParmList)){
                  asysParmList alist = (asysParmList)transact.m_data;
                  m_volStatus.updateWrites(getVolume(szCPA),  alist.count());
                  for (int i=0; i<alist.count(); i++)
                  {
                     asysParmFile parmfile1 = (asysParmFile)alist.get(i);
                     parmfile1.m_key = szCPA+"/"+parmfile1.m_key+"/"+Long.toString(parmfile1.m_size);
                  }
               }
               else if ((transact.m_data instanceof asysParmFile)){
                  m_volStatus.updateWrites(getVolume(szCPA),  1);
                  m_parent.respond(transact);
               }
            }
         }
         return m_ret;
      }

      //////////////////////////////////////////////////////////////
      // Begin Get data from Archive and save to local file
      //////////////////////////////////////////////////////////////
      /**
       * @param pool Connection pool
       * @param transact Transact
       * @param parmfile File to read
       * @param parmfile2 File that receives the stream, or null to use parmfile
       */
      private int get(FPPool pool, asysTransact transact, asysParmFile parmfile, asysParmFile parmfile2)
      {
         // Reads a clip into BASEDIR/GET and attaches a stream to the result. A key is either a
         // clip id, read whole, or "clip/offset/length", read as that byte range of the clip's
         // blob.
         m_ret = EMC_OK;
         StringBuffer errInfo = new StringBuffer();
         String szKey = parmfile.m_key;
   
         FileOutputStream fileoutputstream = null;
         FPTag         tag   = null;
         FPClip        clip  = null;
         String        srcName = szKey;
         int npos = szKey.indexOf("/");
         long sOffset = 0, sLength = 0;
         // Example: a key ending in "/100/250" opens the clip named before the first "/", reads
         // 250 bytes from offset 100, and stages them under a name ending "_100_250", so parts of
         // one clip get distinct local names.
         if (npos >=  0)
         {
            String szTemp = szKey.substring(npos+1);
            szKey = szKey.substring(0, npos);
            srcName = szKey;
            int npos2 = szTemp.indexOf("/");
            String szTxt1 = szTemp.substring(0, npos2);
            String szTxt2 = szTemp.substring(npos2+1);
            srcName += "_"+szTxt1+"_"+szTxt2;
            sOffset = Long.parseLong(szTxt1);
            sLength = Long.parseLong(szTxt2);
         }
         parmfile.m_srcFile = m_baseDir+"/GET/"+srcName;
         File fOne = new File(parmfile.m_srcFile);
         // A key that would place the staged file outside GET, for example through "..", fails as
         // an invalid key before any read.
         if (!isInsideDir(new File(m_baseDir+"/GET"), fOne))
         {
            m_ret = EMC_INV_FILEKEY;
            transact.m_errMsg = "#"+parmfile.m_key;
            setError(transact, m_ret);
            return m_ret;
         }
         
         // A file staged earlier is reused as a cache: only its modified time is refreshed, so
         // cleanGetDir treats it as recent. Segment requests always read from the clip, because
         // the staged name does not include the segment range.
         if (!parmfile.m_filters.equals("$SEGMENT$") && fOne.exists())
         {//just update the modified date when the file exists and is not a segment request
            long nTime = System.currentTimeMillis();
            fOne.setLastModified(nTime);
            m_ret = EMC_OK;
         }
         else
         {
            try{
               //Get the Clip File
               clip = new FPClip(pool, szKey, 1); //Open for Read
               String sClipName = clip.getName();
               //Check for XTORM_CClip
               if (sClipName.equalsIgnoreCase("XTORM_CLIP"))
               {//get top tags
                  FPTag ttag = clip.getTopTag();
                  //Get tag "XTORM CLIP" 
                  tag = ttag.getFirstChild();
                  ttag.Close();
                  boolean isEnd = false;
                  while (!isEnd && tag != null)
                  {
                     String name = tag.getTagName();
                     if (!name.equalsIgnoreCase("XTORM_TAG"))
                     {
                        FPTag tempTag = tag;
                        tag = tempTag.getSibling();
                        tempTag.Close();
                     }
                     else
                        isEnd = true;
                  }
                  if (tag == null)
                     m_ret = EMC_INV_TAGNAME;
                  else
                  {
                     // The staged file is created, or overwritten, only after the XTORM_TAG has
                     // been found.
                     fileoutputstream = new FileOutputStream(new File(parmfile.m_srcFile));
                     if (npos < 0)
                     {//get normal blob
                        if (parmfile.m_filters.equals("$SEGMENT$"))
                        {
                           // For segment requests, m_filterParms holds "offset,length".
                           int k = parmfile.m_filterParms.indexOf(",");
                           long offset = Long.parseLong(parmfile.m_filterParms.substring(0,k).trim());
                           long length = Long.parseLong(parmfile.m_filterParms.substring(k+1).trim());
                           tag.BlobReadPartial(fileoutputstream, offset, length, 0L);
                        }
                        else
                           tag.BlobRead(fileoutputstream);
                     }
                     else
                     {//long blob
                        if (parmfile.m_filters.equals("$SEGMENT$"))
                        {
                           int k = parmfile.m_filterParms.indexOf(",");
                           long offset = Long.parseLong(parmfile.m_filterParms.substring(0,k).trim());
                           long length1 = Long.parseLong(parmfile.m_filterParms.substring(k+1).trim());
                           // The range is clamped to the part: with sLength 100, a request for 50
                           // bytes at offset 80 becomes 20 bytes at 80, and offset 150 becomes 100
                           // with length 0. The read then starts at sOffset plus that offset
                           // within the clip.
                           if (offset > sLength)
                              offset = sLength;
                           if ((offset+length1) >= sLength)
                              length1 = sLength - offset;
                           if (offset < 0)
                              offset = 0;
                           if (length1 < 0)
                              length1 = 0;
                           tag.BlobReadPartial(fileoutputstream, sOffset+offset, length1, 0L);
                        }
                        else
                           tag.BlobReadPartial(fileoutputstream, sOffset, sLength, 0L);
                     }
                  }
               }
               else
               {
                  m_ret = EMC_INV_CCLIP;
               }
            }catch (Exception ex)
            {
               if (ex instanceof FPLibraryException)
               {
                  FPLibraryException fe = (FPLibraryException)ex;
                  errInfo.append("Error Code="+Integer.toString(fe.getErrorCode())+" Error Message="+fe.getMessage());
               }
               else
                  errInfo.append(ex.getMessage());
               m_ret = EMC_READ_FAILED;
            }  
         }
         //close all content
         try{
            if (fileoutputstream != null)
               fileoutputstream.close();
            if (tag != null)
               tag.Close();
            if (clip != null)
               clip.Close();
         }catch(FPLibraryException fe)
         {
            errInfo.append("Error Code="+Integer.toString(fe.getErrorCode())+" Error Message="+fe.getMessage());
            m_ret = EMC_READ_FAILED;
         }catch (IOException ioe){
            errInfo.append(ioe.getMessage());
            m_ret = EMC_READ_FAILED;
         }
        
         if (m_ret == EMC_OK)
         {
            // Filters run only for type 1 reads and never for segments. The filter returns a new
            // local path, and an empty path ends the job with OTHER_ERROR before any response or
            // read count.
            if ((m_type !=3) && (parmfile.m_filters.length() > 0) && (!parmfile.m_filters.equals("$SEGMENT$")))
            {
               String szTempFile="";
               szTempFile = handleGetFilter(transact, parmfile.m_srcFile, parmfile.m_filters, parmfile.m_filterParms);
               m_currSize = new Long(m_currSize.longValue() + (new File(parmfile.m_srcFile)).length());
               if( szTempFile.length()==0 )
               {
                  m_ret = OTHER_ERROR;
                  return m_ret;
               }
               parmfile.m_srcFile = szTempFile;
            }
            //update data
            File f1 = new File(parmfile.m_srcFile);
            try {
               // The stream goes on parmfile for handleGet and on parmfile2 for handleDirectGet; a
               // failure to open it is ignored and leaves the entry without a new stream.
               FPFileInputStream filein = new FPFileInputStream(f1);
               if (parmfile2 == null)
               {
                  parmfile.setStream(filein);
                  parmfile.m_size = f1.length();
               }
               else
               {
                  parmfile2.setStream(filein);
                  parmfile2.m_size = f1.length();
               }
            }
            catch (Exception e) {
            }
            //handle response back to super, single file
            if (transact.m_data instanceof asysParmFile)
            {
               // Only a single-file transaction is answered here, with type 3; batch callers
               // respond after joining all their jobs.
               transact.m_type = 3;
               m_parent.respond(transact);
            }
            synchronized (m_volStatus)
            {
               m_volStatus.updateReads(getVolume(parmfile.m_key),  1);
            }
            // Adds the delivered file's size to m_currSize, which decides when GET is swept.
            m_currSize = new Long(m_currSize.longValue() + f1.length());
         }
         else
         {
            errInfo.append("#"+parmfile.m_key);  //for set key to the transact;
            transact.m_errMsg = errInfo.toString();
            setError(transact, m_ret);
            // On failure the local file is removed, whether it was a cached copy or a partly
            // written one, so a later read starts again from the clip.
            File f1 = new File(parmfile.m_srcFile);
            f1.delete();   //delete local, the file may already be in local 
         }
         return m_ret;
      }
   }

   /**
    * Removes $RETENTION$ from the ';'-separated filter list and its value from the parameter list,
    * editing both buffers in place, and returns the value, or 0. Only the first two parameter
    * slots count: if $RETENTION$ comes first, parameter 0 is the retention and parameter 1 is
    * kept; otherwise parameter 1 is the retention and parameter 0 is kept. Example: filters
    * "ZIP;$RETENTION$" with parameters "9;3600" return 3600 and leave "ZIP;" and "9".
    */
   private long getRetention(StringBuffer szFilters, StringBuffer szParms)
   {
      try{
         long lRetention = 0;
         String szF = szFilters.toString();
         String szP = szParms.toString();
         if( szF.indexOf( "$RETENTION$" ) > -1 )
         {
            String szValues[] = split(szF, ";");
            szFilters.delete(0, szFilters.length());
            for (int i=0;i<szValues.length; i++)
            {
               if (szValues[i].trim().equalsIgnoreCase("$RETENTION$"))
                  lRetention = i;
               else
               {
                  if (i == szValues.length-1)
                     szFilters.append(szValues[i]);
                  else
                     szFilters.append(szValues[i]).append(";");
               }
            }
            String szParmValues[] = split(szP, ";");
            szParms.delete(0, szParms.length());
            try{
               if (lRetention > 0)
               {
                  // A missing or non-numeric parameter prints the stack trace and returns 0, and
                  // by then the parameter buffer has already been cleared.
                  lRetention = Long.valueOf(szParmValues[1].trim()).intValue();
                  szParms.append(szParmValues[0]);
               }
               else
               {
                  lRetention = Long.valueOf(szParmValues[0].trim()).intValue();
                  if (szParmValues.length > 1)
                     szParms.append(szParmValues[1]);
               }
            }catch (Exception ee)
            {
               ee.printStackTrace();
               lRetention = 0;
            }
         }
         return lRetention;
      }catch(NullPointerException npe)
      {
         throw npe;
      }
   }
   /**
    * StringTokenizer drops empty tokens, so "a;;b" gives two elements, and positions after a blank
    * slot shift left.
    */
   private String[] split(String text, String splitter)
    {
          Vector v1 = new Vector();
          StringTokenizer st = new StringTokenizer(text, splitter);
          while(st.hasMoreTokens())
          {
                 String token = st.nextToken();
                 v1.add(token);
          }
           String s[] = new String[v1.size()];  
          for (int i=0;i<v1.size(); i++)
                s[i] = (String)v1.get(i);
           return s;
    }
}
