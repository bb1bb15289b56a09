/*
 * Stores and retrieves archive files on a WebDAV server, staging them in a local cache directory
 * with GET and PUT subdirectories. A batch put joins the files of a list into one bundle file and
 * uploads it into a collection named volume/hash. Each file's key then becomes
 * "collection/bundle,offset". A get splits that key again, downloads the whole bundle once into
 * the GET cache, and copies the element out by offset and size into its own file, whose stream is
 * handed back; a pool map and an in-progress map keep threads from fetching the same bundle twice.
 * initialize must run with START before any handler, because only that call creates the collection
 * helper every handler uses.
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
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The cache maps m_tempGetFilePool and m_tempGetFilePoolOngoing, m_volStatus, m_parent,
 * m_scheduler and m_retentionPeriod are not declared here and come from the superclass.
 */
public class asysAgentArMediaWebDavBatchCacheDirect extends asysAgentArMedia {
   /**
    * Root of the local cache: GET holds downloaded bundles and extracted elements, and PUT holds
    * staged uploads and built bundles. It is set once from BASEDIR with any trailing slash
    * removed.
    */
   private String m_baseDir;
   /**
    * Passed to every openCon call; TIMEOUT replaces the default of 60.
    */
   private int m_timeOut;
   /**
    * Number handed to the volume status to pick the hash collection under a volume. It stays zero
    * until HASHDIRS sets it or the START call forces 10.
    */
   private int m_hashDirs;
   /**
    * When false (TEMPDEL=FALSE), none of the four delete helpers removes cached or staged files.
    */
   private boolean m_tempDel;
   private SimpleDateFormat m_idFormatter;
   /**
    * Counter appended in base 36 to ids built with the same thread suffix in the same second; it
    * restarts whenever that prefix changes.
    */
   private int m_ticker;
   /**
    * Prefix (thread suffix plus timestamp) of the last id, compared to decide whether the ticker
    * restarts.
    */
   private String m_lastId;
   private boolean m_perFile;
   /**
    * Copied into the collection helper at START. The value is in milliseconds, defaults to one
    * minute, and is set from NODECHECK given in seconds.
    */
   private long m_nodecheck;
   /**
    * Pools are registered here during configuration. At START the manager moves to the scheduler
    * if the scheduler has none, and this field becomes null.
    */
   private asysAgentArMediaWebDavConMngr m_conMngr;
   /**
    * Created only by the START call and used by every handler and by terminate, so START must come
    * first.
    */
   private asysAgentArMediaWebDavColl m_webdavColl;
   /**
    * Pool parameter tables already registered. Vector.contains compares Hashtables by content, so
    * identical settings are added only once.
    */
   private Vector m_mediaPools;
   /**
    * Shared by all instances: collection paths of the form volume/hash known to exist on the
    * server. handlePut fills it after checkColl succeeds, and parsing HASHDIRS replaces it
    * wholesale.
    */
   private static Hashtable m_collExist = new Hashtable();
   /**
    * Path part of the first pool address, without a trailing slash; it is prefixed to every remote
    * location.
    */
   private String m_rootURI;

   /**
    * Sets defaults. The connection manager is created here so pool entries from initialize have
    * somewhere to go before START hands it over.
    */
   public asysAgentArMediaWebDavBatchCacheDirect() {
      this.m_baseDir = "";
      this.m_timeOut = 60;
      this.m_hashDirs = 0;
      this.m_tempDel = true;
      this.m_ticker = 0;
      this.m_lastId = "";
      this.m_perFile = false;
      this.m_nodecheck = 60000L;
      this.m_conMngr = null;
      this.m_webdavColl = null;
      this.m_mediaPools = new Vector();
      this.m_rootURI = "";
      this.m_conMngr = new asysAgentArMediaWebDavConMngr();
      this.m_idFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
      this.m_ticker = 0;
   }

   /**
    * Ignores the key and returns one constant, so every read, write, delete and error counter is
    * booked under the same volume name.
    */
   private String getVolume(String key) {
      return "WebDav";
   }

   /**
    * Resolves both paths canonically, so '..' segments and symbolic links are followed before
    * comparing. The target must lie strictly below the directory: dir '/c/GET' accepts '/c/GET/a'
    * but rejects '/c/GET', '/c/GETX/a' and '/c/GET/../PUT/a'. An IOException from either
    * resolution counts as outside.
    */
   private static boolean isInside(String dir, String path) {
      try {
         String base = new File(dir).getCanonicalPath();
         String target = new File(path).getCanonicalPath();
         return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
      } catch (IOException e) {
         return false;
      }
   }

   // Builds an id from the thread number, the timestamp and a base-36 ticker.
   private String makeId(java.util.Date use) {
      // The id starts with the text after the last underscore of the thread name, or the whole
      // name if it has none. Example: thread 'Worker_7', formatted time T and ticker 11 give '7' +
      // T + 'b'.
      String[] tmp = Thread.currentThread().getName().split("_");
      String ret = tmp[tmp.length - 1];
      if (use == null) {
         ret = ret + this.m_idFormatter.format(new java.util.Date(asysAgent.getCurrentTimeMillis()));
      } else {
         ret = ret + this.m_idFormatter.format(use);
      }

      // A new prefix restarts the ticker, so the ticker only counts ids made in the same second by
      // threads with the same suffix.
      if (!this.m_lastId.equals(ret)) {
         this.m_ticker = 0;
         this.m_lastId = ret;
      }

      ret = ret + Integer.toString(this.m_ticker, 36);
      ++this.m_ticker;
      // 1296 is 36 squared. The id just built with ticker 1296 ('100') is discarded, and the
      // method sleeps half a second and starts over with the current time. Returned tickers
      // therefore stay within '0' to 'zz'. If the second has not changed, the ticker keeps
      // climbing and the call repeats.
      if (this.m_ticker > 1296) {
         try {
            Thread.sleep(500L);
         } catch (Exception e) {
         }

         ret = this.makeId((java.util.Date)null);
      }

      return ret;
   }

   /**
    * Called with two kinds of parameter tables. A table with a non-empty START builds the
    * collection helper from the settings gathered so far. Any other table adds settings and, when
    * it names a pool, registers it, so settings must arrive before START. RETENTION and NODECHECK
    * values that are not integers make the call throw.
    */
   protected void initialize(Hashtable parms) throws Exception {
      String arcName = (String)parms.get("START");
      if (arcName != null && arcName.length() > 0) {
         // The first START caller whose scheduler has no manager gives its own. Later callers keep
         // theirs, but the collection helper below always uses the scheduler's manager.
         if (this.m_scheduler.m_conMngr == null) {
            this.m_scheduler.m_conMngr = this.m_conMngr;
            this.m_conMngr = null;
         }

         this.m_webdavColl = new asysAgentArMediaWebDavColl();
         // These values are copied now, so changes to them after START do not reach the helper.
         this.m_webdavColl.m_retentionPeriod = this.m_retentionPeriod;
         this.m_webdavColl.m_perFile = this.m_perFile;
         this.m_webdavColl.m_nodecheck = this.m_nodecheck;
         this.m_webdavColl.setCon(this.m_scheduler.m_conMngr);
         if (this.m_hashDirs <= 0) {
            this.m_hashDirs = 10;
         }
      } else {
         // BASEDIR is read only while no base directory is set, so the first non-empty value wins.
         if (this.m_baseDir == null || this.m_baseDir.length() < 1) {
            this.m_baseDir = (String)parms.get("BASEDIR");
         }

         if (this.m_baseDir != null && this.m_baseDir.trim().length() > 0) {
            try {
               // Strips one trailing slash so paths built as base + '/GET/...' get no double
               // slash. mkdirs failures are ignored here and show up later when files are written.
               if (this.m_baseDir.charAt(this.m_baseDir.length() - 1) == '/') {
                  this.m_baseDir = this.m_baseDir.substring(0, this.m_baseDir.length() - 1);
               }

               String tmp = "/GET";
               String szFile = this.m_baseDir + tmp;
               File f = new File(szFile);
               f.mkdirs();
               tmp = "/PUT";
               szFile = this.m_baseDir + tmp;
               f = new File(szFile);
               f.mkdirs();
            } catch (Exception e) {
            }
         }

         String hashDirs = (String)parms.get("HASHDIRS");
         // Applied only while the count is still unset. Parsing also replaces the shared
         // collection cache, forgetting collections known from any instance; a bad number leaves
         // both unchanged.
         if (this.m_hashDirs <= 0 && hashDirs != null) {
            try {
               this.m_hashDirs = Integer.parseInt(hashDirs);
               m_collExist = new Hashtable(this.m_hashDirs);
            } catch (Exception e) {
            }
         }

         String tDel = (String)parms.get("TEMPDEL");
         // Any value other than FALSE, in any case, keeps deletion on.
         if (tDel != null && tDel.equalsIgnoreCase("FALSE")) {
            this.m_tempDel = false;
         }

         String szTmp = (String)parms.get("TIMEOUT");
         // TIMEOUT replaces the default value. A number that fails to parse
         // falls back to 60.
         if (szTmp != null && szTmp.trim().length() > 0) {
            try {
               this.m_timeOut = Integer.parseInt(szTmp);
            } catch (Exception e) {
               this.m_timeOut = 60;
            }
         }

         szTmp = (String)parms.get("RETENTION");
         if (szTmp != null && szTmp.trim().length() > 0) {
            // Unlike TIMEOUT, a bad number here propagates out of initialize.
            this.m_retentionPeriod = Integer.parseInt(szTmp.trim());
         }

         szTmp = (String)parms.get("PERFILE");
         if (szTmp != null && szTmp.trim().length() > 0 && szTmp.trim().equalsIgnoreCase("TRUE")) {
            this.m_perFile = true;
         }

         szTmp = (String)parms.get("NODECHECK");
         if (szTmp != null && szTmp.trim().length() > 0) {
            // Converts seconds to milliseconds: NODECHECK '30' becomes 30000. Zero or a negative
            // value keeps the default of 60000.
            int tmp = Integer.parseInt(szTmp);
            if (tmp > 0) {
               this.m_nodecheck = tmp * 1000L;
            }
         }

         // A table counts as a pool definition only when all four keys are present. USER and PSWD
         // may be absent and are then passed as null.
         if (parms.containsKey("NAME") && parms.containsKey("ADDR") && parms.containsKey("COUNT") && parms.containsKey("PRECONNECT")) {
            String tmp = (String)parms.get("ADDR");
            if (this.m_rootURI.equals("") && tmp != null && tmp.length() > 0) {
               // the root URI is the path after "scheme://host"
               int pos = tmp.indexOf(47);
               pos = tmp.indexOf(47, pos + 1);
               pos = tmp.indexOf(47, pos + 1);
               this.m_rootURI = tmp.substring(pos);
               if (this.m_rootURI.endsWith("/")) {
                  this.m_rootURI = this.m_rootURI.substring(0, this.m_rootURI.length() - 1);
               }
            }

            // The pool is registered with the local connection manager, which relies on START not
            // having run yet, because START may null that field.
            if (!this.m_mediaPools.contains(parms)) {
               this.m_mediaPools.addElement(parms);
               this.m_conMngr.addPool((String)parms.get("NAME"), (String)parms.get("ADDR"), (String)parms.get("USER"), (String)parms.get("PSWD"), (String)parms.get("COUNT"), (String)parms.get("PRECONNECT"));
            }
         }

      }
   }

   /**
    * Stops the collection helper, empties both cache maps and deletes the regular files directly
    * inside GET and PUT; subdirectories and their contents stay.
    */
   protected void terminate() {
      this.m_webdavColl.stop();
      this.m_tempGetFilePool.clear();
      this.m_tempGetFilePoolOngoing.clear();
      String szFile = this.m_baseDir + "/GET";
      File f = new File(szFile);
      int i;
      // listFiles is only called on an existing directory, and an empty directory gives an empty
      // array, so nothing is deleted.
      if (f.isDirectory()) {
         File[] files = f.listFiles();

         for(i = 0; i < files.length; ++i) {
            if (files[i].isFile()) {
               File f2 = files[i].getAbsoluteFile();
               f2.delete();
            }
         }
      }

      szFile = this.m_baseDir + "/PUT";
      f = new File(szFile);
      if (f.isDirectory()) {
         File[] files = f.listFiles();

         for(i = 0; i < files.length; ++i) {
            if (files[i].isFile()) {
               File f2 = files[i].getAbsoluteFile();
               f2.delete();
            }
         }
      }

   }

   /**
    * The rCode argument selects the message and inserts, but the transaction's return code is
    * always set to 3. For a single asysParmFile the key insert is its file key. For a list or
    * name-value parameter, callers append '#key' to m_errMsg and it is split off here. Class names
    * are compared exactly, so subclasses take neither branch, and codes not listed leave the
    * message empty.
    */
   private void setError(asysTransact t, int rCode) {
      t.m_rCode = 3;
      String szMsg = "";
      String szIns1 = "";
      String szIns2 = "";
      String szKey = "";
      asysParmFile pf = null;
      if (t.m_data != null && t.m_data.getClass().getName().equals("com.melrelix.base.asysParmFile")) {
         pf = (asysParmFile)t.m_data;
         szKey = pf.m_key;
      } else if (t.m_data != null && t.m_data.getClass().getName().equals("com.melrelix.base.asysParmList") || t.m_parm != null && t.m_parm.getClass().getName().equals("com.melrelix.base.asysParmList") || t.m_parm != null && t.m_parm.getClass().getName().equals("com.melrelix.base.asysParmNameValue")) {
         // the key is appended to the error message after the last '#'
         szKey = t.m_errMsg;
         // Example: m_errMsg 'not found#VOL1/3/abc' gives key 'VOL1/3/abc' and message 'not
         // found'. Without a '#', the whole message also becomes the key.
         int nPos = szKey.lastIndexOf("#");

         try {
            if (nPos >= 0) {
               szKey = szKey.substring(nPos + 1);
               t.m_errMsg = t.m_errMsg.substring(0, nPos);
            }
         } catch (Exception e) {
         }
      }

      switch (rCode) {
         case 505:
            szMsg = "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).";
            szIns1 = szKey;
            szIns2 = t.m_errMsg;
            break;
         case 506:
            szMsg = "An error occurred creating or writing a new file for a PUT operation (%1).";
            szIns1 = t.m_errMsg;
            break;
         case 508:
            szMsg = "An error occurred deleting the file %1 from the archive (%2).";
            szIns1 = szKey;
            szIns2 = t.m_errMsg;
            break;
         case 516:
            szMsg = "An error was reported during file transfer for a PUT operation (%1).";
            szIns1 = t.m_errMsg;
            break;
         case 517:
            szMsg = "An error occurred accessing a file for a FILEEXISTS operation (Error=%1) (File=%2).";
            szIns1 = szKey;
            szIns2 = t.m_errMsg;
            break;
         case 527:
            szMsg = "An error occurred accessing a file for a FILESEXIST operation (Error=%1) (File=%2).";
            szIns1 = szKey;
            szIns2 = t.m_errMsg;
            break;
         case 535:
            szMsg = "Error updating retention period [%1] (%2).";
            szIns1 = szKey;
            szIns2 = t.m_errMsg;
      }

      this.handleTransResponse(t, 3, rCode, szMsg, szIns1, szIns2);
   }

   /**
    * Flag value 2 marks a transaction that expects an answer: success responds plainly, and
    * failure responds with code and inserts. For any other flag, success sends nothing and failure
    * is only written to the component log.
    */
   private void handleTransResponse(asysTransact t, int err, int msg, String smsg, String ins1, String ins2) {
      if (t.m_flags == 2) {
         if (err == 0) {
            this.m_parent.respond(t);
         } else {
            this.m_parent.respond(t, err, msg, smsg, ins1, ins2);
         }
      } else if (err != 0) {
         this.m_parent.m_compLog.logMessage(msg, smsg, ins1, ins2);
      }

   }

   // Walks the path one collection at a time, creating missing collections on the way.
   private synchronized boolean checkColl(String baseURI, String path, StringBuffer err) {
      // Holds this object's lock and the shared cache lock for the whole walk. exist is read as 0
      // for an existing collection and -1 for a missing one, and a positive value is reported as a
      // same-named file. Example: base '/dav/arc' and path 'VOL1/3' check '/dav/arc/VOL1', then
      // recurse with base '/dav/arc/VOL1' and path '3', creating each missing level with MKCOL.
      // The cache is only read here; callers add the full path after success.
      int rc = 0;
      if (path == null) {
         err.append("Invalid path. null");
         return false;
      } else {
         synchronized(m_collExist) {
            // In the recursive calls, the key looked up is the remaining tail of the path, not the
            // full one.
            if (m_collExist.containsKey(path)) {
               return true;
            } else {
               String toDo = "";
               // indexOf > 0 means a slash after the first character. A path starting with '/' or
               // holding no slash is handled as the last segment.
               if (path.indexOf('/') > 0) {
                  String[] temp = path.split("/");
                  toDo = baseURI + "/" + temp[0];
                  int pos = path.indexOf("/");
                  path = path.substring(pos + 1);
                  rc = (int)this.m_webdavColl.exist(toDo, err);
                  if (rc == 0) {
                     return this.checkColl(toDo, path, err);
                  } else if (rc == -1) {
                     boolean res = this.createColl(toDo, err);
                     if (res) {
                        res = this.checkColl(toDo, path, err);
                     }

                     return res;
                  } else if (rc != -2 && rc <= 0) {
                     return false;
                  } else {
                     if (rc > 0) {
                        err.setLength(0);
                        err.append("It can't make collection. There is a File with the same name already.");
                     }

                     return false;
                  }
               } else {
                  toDo = baseURI + "/" + path;
                  rc = (int)this.m_webdavColl.exist(toDo, err);
                  if (rc == 0) {
                     return true;
                  } else if (rc == -1) {
                     return this.createColl(toDo, err);
                  } else if (rc != -2 && rc <= 0) {
                     return false;
                  } else {
                     if (rc > 0) {
                        err.setLength(0);
                        err.append("It can't make collection. There is a File with the same name already.");
                     }

                     return false;
                  }
               }
            }
         }
      }
   }

   /**
    * Synchronized on this object; checkColl already holds that lock when it calls here, and Java
    * locks are reentrant.
    */
   private synchronized boolean createColl(String path, StringBuffer err) {
      boolean res = false;
      res = this.m_webdavColl.mkcol(path, err);
      return res;
   }

   /**
    * Removes the cached files of a failed list get. An entry's m_srcFile is the extracted element
    * after a successful shred, or the downloaded bundle if the failure came earlier, so a bundle
    * can be removed too. An open stream is closed before the delete. The pool entry is dropped
    * only when the delete worked, and an exception on one entry does not stop the others.
    */
   private void deleteGetTempFile(asysParmList l) {
      if (this.m_tempDel) {
         for(int i = 0; i < l.count(); ++i) {
            asysParmFile pf = (asysParmFile)l.get(i);

            try {
               File f = new File(pf.m_srcFile);
               if (f.exists()) {
                  if (pf.m_stream != null) {
                     pf.m_stream.close();
                  }

                  boolean resDel = f.delete();
                  if (resDel) {
                     synchronized(m_tempGetFilePool) {
                        m_tempGetFilePool.remove(pf.m_srcFile);
                     }
                  }
               }
            } catch (Exception e) {
            }
         }

      }
   }

   /**
    * Single-file form of the list version above, with the same rules.
    */
   private void deleteGetTempFile(asysParmFile pf) {
      if (this.m_tempDel) {
         try {
            File f = new File(pf.m_srcFile);
            if (f.exists()) {
               if (pf.m_stream != null) {
                  pf.m_stream.close();
               }

               boolean resDel = f.delete();
               if (resDel) {
                  synchronized(m_tempGetFilePool) {
                     m_tempGetFilePool.remove(pf.m_srcFile);
                  }
               }
            }
         } catch (Exception e) {
         }

      }
   }

   /**
    * Deletes staged upload files, retrying a failed delete every 100 ms up to 100 more times,
    * about ten seconds. Unlike the GET helpers, it leaves the cache pools alone.
    */
   private void deletePutTempFile(asysParmList l) {
      if (this.m_tempDel) {
         for(int i = 0; i < l.count(); ++i) {
            asysParmFile pf = (asysParmFile)l.get(i);

            try {
               File f = new File(pf.m_localFile);
               int cntLoop = 0;
               if (f.exists()) {
                  for(boolean resDel = f.delete(); !resDel && cntLoop < 100; resDel = f.delete()) {
                     try {
                        Thread.sleep(100L);
                     } catch (Exception e) {
                     }

                     ++cntLoop;
                  }
               }
            } catch (Exception e) {
            }
         }

      }
   }

   /**
    * Single-file form of the list version, with the same retry limits.
    */
   private void deletePutTempFile(asysParmFile pf) {
      if (this.m_tempDel) {
         try {
            File f = new File(pf.m_localFile);
            int cntLoop = 0;
            if (f.exists()) {
               for(boolean resDel = f.delete(); !resDel && cntLoop < 100; resDel = f.delete()) {
                  try {
                     Thread.sleep(100L);
                  } catch (Exception e) {
                  }

                  ++cntLoop;
               }
            }
         } catch (Exception e) {
         }

      }
   }

   // Fetches the bundle into the local cache unless it is already there or another thread is fetching it.
   private int getBundleContent(String wdFileLoc, String sFile, StringBuffer err) {
      // Returns 0 when the bundle file is present in GET, and a nonzero value with a message in
      // err otherwise. The path check comes first: a location whose last segment resolves outside
      // GET is refused with -1 before anything is downloaded.
      boolean isExist = false;
      boolean isExistOngoing = false;
      int rc = 0;
      if (!isInside(this.m_baseDir + "/GET", sFile)) {
         err.append("Invalid file name. " + sFile);
         return -1;
      }

      try {
         synchronized(m_tempGetFilePool) {
            // A pool entry counts only if the file still exists on disk.
            isExist = m_tempGetFilePool.containsKey(sFile);
            if (isExist) {
               File temp = new File(sFile);
               isExist = temp.exists();
            }
         }

         synchronized(m_tempGetFilePoolOngoing) {
            isExistOngoing = m_tempGetFilePoolOngoing.containsKey(sFile);
            // Whoever finds no marker puts one and becomes the downloader, even when the file is
            // already cached; the marker is removed at the end either way.
            if (!isExistOngoing) {
               m_tempGetFilePoolOngoing.put(sFile, new Long(asysAgent.getCurrentTimeMillis()));
            }
         }

         int cnt;
         // Another thread is downloading, so this one polls once a second for up to 600 seconds.
         // Success is the file appearing in the pool. The marker vanishing without it means that
         // download failed, which ends the wait with an error, as the timeout does.
         if (!isExist && isExistOngoing) {
            boolean isDone = false;

            for(cnt = 0; !isDone && cnt < 600; ++cnt) {
               Thread.sleep(1000L);
               boolean stillOngoing = m_tempGetFilePoolOngoing.containsKey(sFile);
               if (m_tempGetFilePool.containsKey(sFile)) {
                  isDone = true;
               } else if (!stillOngoing) {
                  break;
               }
            }

            if (!isDone) {
               err.append("Other thread is trying to get the same file from Webdav. Please,try again.");
               return -1;
            }
         }

         // Downloads only when the bundle is neither cached nor being fetched; in the other cases
         // rc stays 0.
         if (!isExist && !isExistOngoing) {
            rc = this.m_webdavColl.get(this.m_rootURI + "/" + wdFileLoc, sFile, err);
         }

         // Also runs after a cache hit or a finished wait, refreshing the timestamp stored for the
         // file.
         if (rc == 0) {
            synchronized(m_tempGetFilePool) {
               m_tempGetFilePool.put(sFile, new Long(asysAgent.getCurrentTimeMillis()));
            }
         }

         synchronized(m_tempGetFilePoolOngoing) {
            m_tempGetFilePoolOngoing.remove(sFile);
         }
      } catch (Exception e) {
         // The marker is removed on failure too, so a waiting thread sees the download end instead
         // of polling until its timeout.
         synchronized(m_tempGetFilePoolOngoing) {
            m_tempGetFilePoolOngoing.remove(sFile);
         }

         rc = -1;
         err.append("asysAgentArMediaWebDavBatchCache.getBundleContent(), " + e.getClass() + ", " + e.getMessage());
      }

      return rc;
   }

   // Copies one element out of the bundle file, starting at the given offset.
   private int doShredding(String sFile, asysParmFile pf, long offSet, StringBuffer err) {
      // A negative offset means the key had no offset and the downloaded file is the element
      // itself, so pf.m_srcFile keeps pointing at it and 0 is returned. Otherwise pf.m_size must
      // already hold the element length. Example: offset 4096 and size 1000 copy bytes 4096 to
      // 5095 of the bundle into GET/<uniqueId>.
      int res = 0;
      long nRead = 0L;
      boolean isExist = false;
      if (offSet < 0L) {
         return res;
      } else {
         String eaFile = this.m_baseDir + "/GET/" + pf.m_uniqueId;
         if (!isInside(this.m_baseDir + "/GET", eaFile)) {
            err.append("Invalid file name. " + pf.m_uniqueId);
            return -1;
         }

         long size = pf.m_size;
         pf.m_srcFile = eaFile;
         // The whole extraction runs under the pool lock, so extractions by different threads
         // happen one at a time, and an element file enters the pool only after it has been fully
         // written.
         synchronized(m_tempGetFilePool) {
            isExist = m_tempGetFilePool.containsKey(eaFile);
            if (isExist) {
               File temp = new File(eaFile);
               isExist = temp.exists();
            }

            if (!isExist) {
               File bundledFile = new File(sFile);
               // The element is read into one array of its full size, so its length must fit in an
               // int.
               byte[] bData = new byte[(int)size];
               RandomAccessFile fi = null;
               FileOutputStream fileOut = null;

               try {
                  fi = new RandomAccessFile(bundledFile, "rw");
                  fileOut = new FileOutputStream(eaFile);
                  int nOffset = 0;
                  fi.seek(offSet);
                  nRead = (long)fi.read(bData, nOffset, (int)size);
                  long nTotalRead = nRead;

                  // read may return fewer bytes than asked, so the loop keeps reading into the
                  // rest of the array until size bytes are in.
                  while(nTotalRead < size) {
                     nOffset = (int)((long)nOffset + nRead);
                     nRead = (long)fi.read(bData, nOffset, (int)(size - nTotalRead));
                     nTotalRead += nRead;
                  }

                  fi.close();
                  fi = null;
                  fileOut.write(bData);
                  fileOut.close();
                  fileOut = null;
               } catch (Exception ex) {
                  res = -1;
                  err.append("asysAgentArMediaWebDavBatch.getBundleContent(), " + ex.getClass() + ", " + ex.getMessage());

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

            // Reached after a fresh extraction or a cache hit; either way the entry's timestamp is
            // refreshed.
            m_tempGetFilePool.put(eaFile, new Long(asysAgent.getCurrentTimeMillis()));
            return res;
         }
      }
   }

   /**
    * Opens the connection, then for each requested file downloads its bundle, extracts the
    * element, runs any get filter and attaches a stream to the resulting file. A list stops at the
    * first failure, deletes its cached files and answers 505. A single file answers type 3 with
    * its stream, and a list answers type 4. openCon reports failure by writing into err, which is
    * checked as length over 1.
    */
   protected void handleGet(asysTransact t, boolean multiple) {
      int errLevel = 0;
      String wdFileLoc = "";
      StringBuffer err = new StringBuffer();
      this.m_webdavColl.openCon(this.m_timeOut, err);
      if (err.length() > 1) {
         asysParmFile pf = null;
         if (!multiple) {
            pf = (asysParmFile)t.m_data;
         } else {
            asysParmList l = (asysParmList)t.m_data;
            if (l.count() > 0) {
               pf = (asysParmFile)l.get(0);
            } else {
               pf = new asysParmFile();
            }
         }

         t.m_errMsg = "Webdav connection fail. " + err.toString();
         this.setError(t, 505);
         // On a failed connection, the first list entry or an empty placeholder only supplies the
         // volume for the error counter.
         this.m_volStatus.updateError(this.getVolume(pf.m_targetVol), "Get error :: " + t.m_errMsg);
      } else {
         String eaFile;
         long offSet;
         String[] parms;
         String[] temp;
         String elementId;
         int rc;
         int i;
         File f;
         FileInputStream fs;
         if (multiple) {
            eaFile = "";
            offSet = -1L;
            asysParmList l = (asysParmList)t.m_data;
            boolean hadProblem = false;
            boolean isResponded = false;

            for(i = 0; i < l.count(); ++i) {
               wdFileLoc = "";
               offSet = -1L;
               asysParmFile pf = (asysParmFile)l.get(i);
               // a key of the form "location,offset" points into a bundle
               if (pf.m_key.indexOf(44) > -1) {
                  parms = pf.m_key.split(",");
                  wdFileLoc = parms[0].trim();
                  offSet = Long.parseLong(parms[1]);
               } else {
                  wdFileLoc = pf.m_key;
               }

               // Example: key 'VOL1/3/7abc,4096' gives location 'VOL1/3/7abc' and offset 4096, and
               // the bundle is cached as GET/7abc. A key without a comma keeps offset -1 and names
               // a file stored whole.
               temp = wdFileLoc.split("/");
               elementId = temp[temp.length - 1];
               eaFile = this.m_baseDir + "/GET/" + elementId;
               rc = 0;
               pf.m_srcFile = eaFile;
               // Elements of one bundle share the cached bundle, so only the first of them causes
               // a download.
               rc = this.getBundleContent(wdFileLoc, eaFile, err);
               if (rc != 0) {
                  this.m_volStatus.updateError(this.getVolume(pf.m_targetVol), "Get error :: " + err.toString());
                  hadProblem = true;
                  // Only a download failure passes -1 to closeCon; other failures close with 0.
                  errLevel = -1;
                  break;
               }

               rc = this.doShredding(eaFile, pf, offSet, err);
               if (rc != 0) {
                  this.m_volStatus.updateError(this.getVolume(pf.m_targetVol), "Get error :: " + err.toString());
                  hadProblem = true;
                  break;
               }

               eaFile = pf.m_srcFile;
               if (pf.m_filters.length() > 0) {
                  // An empty name from the filter marks failure; isResponded then skips the 505
                  // answer below.
                  eaFile = this.handleGetFilter(t, pf.m_srcFile, pf.m_filters, pf.m_filterParms);
                  if (eaFile.length() == 0) {
                     err.append("Error : Unexpected result from get filter, " + pf.m_filters + ", " + pf.m_filterParms);
                     this.m_volStatus.updateError(this.getVolume(pf.m_targetVol), "Get error :: " + err.toString());
                     hadProblem = true;
                     isResponded = true;
                     break;
                  }
               }

               try {
                  f = new File(eaFile);
                  fs = new FileInputStream(f);
                  pf.setStream(fs);
                  // The size reported back is that of the file actually streamed, which after a
                  // filter can differ from the stored element.
                  pf.m_size = f.length();
                  this.m_volStatus.updateReads(this.getVolume(pf.m_key), 1);
               } catch (Exception e) {
                  err.append("Exception : " + String.valueOf(e.getCause()) + ", " + e.getMessage());
                  this.m_volStatus.updateError(this.getVolume(pf.m_targetVol), "Get error :: " + err.toString());
                  hadProblem = true;
                  break;
               }
            }

            if (hadProblem) {
               this.deleteGetTempFile(l);
               this.m_webdavColl.closeCon(errLevel);
               if (!isResponded) {
                  t.m_errMsg = err.toString();
                  this.setError(t, 505);
               }
            } else {
               this.m_webdavColl.closeCon(0);
               t.m_type = 4;
               this.m_parent.respond(t);
            }
         } else {
            eaFile = "";
            offSet = -1L;
            asysParmFile pf = (asysParmFile)t.m_data;
            if (pf.m_key.indexOf(44) > -1) {
               parms = pf.m_key.split(",");
               wdFileLoc = parms[0].trim();
               offSet = Long.parseLong(parms[1]);
            } else {
               wdFileLoc = pf.m_key;
            }

            temp = wdFileLoc.split("/");
            elementId = temp[temp.length - 1];
            eaFile = this.m_baseDir + "/GET/" + elementId;
            rc = 0;
            pf.m_srcFile = eaFile;
            rc = this.getBundleContent(wdFileLoc, eaFile, err);
            if (rc != 0) {
               // Single files close the connection right after the download, since extraction and
               // filtering only touch local files.
               this.m_webdavColl.closeCon(-1);
               t.m_errMsg = err.toString();
               this.setError(t, 505);
               this.m_volStatus.updateError(this.getVolume(pf.m_targetVol), "Get error :: " + t.m_errMsg);
            } else {
               this.m_webdavColl.closeCon(0);
               rc = this.doShredding(eaFile, pf, offSet, err);
               if (rc != 0) {
                  t.m_errMsg = err.toString();
                  this.setError(t, 505);
                  this.m_volStatus.updateError(this.getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
               } else {
                  eaFile = pf.m_srcFile;
                  if (pf.m_filters.length() > 0) {
                     eaFile = this.handleGetFilter(t, pf.m_srcFile, pf.m_filters, pf.m_filterParms);
                     // On an empty filter result, no answer is sent from here; only the extracted
                     // file is deleted.
                     if (eaFile.length() == 0) {
                        this.deleteGetTempFile(pf);
                        return;
                     }
                  }

                  try {
                     f = new File(eaFile);
                     fs = new FileInputStream(f);
                     pf.setStream(fs);
                     pf.m_size = f.length();
                     t.m_type = 3;
                     this.m_parent.respond(t);
                     this.m_volStatus.updateReads(this.getVolume(pf.m_key), 1);
                  } catch (Exception e) {
                     t.m_errMsg = err.toString();
                     this.setError(t, 505);
                     this.m_volStatus.updateError(this.getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
                  }
               }
            }
         }

      }
   }

   /**
    * Checks only that the object named by the key exists as a file. The offset of a bundled key is
    * ignored, so any element of an existing bundle reports valid. A result of zero, which
    * checkColl reads as an existing collection, counts as invalid here. Failures append '#value'
    * so setError reports the queried key.
    */
   protected void handleFileExists(asysTransact t) {
      asysParmNameValue v = (asysParmNameValue)t.m_parm;
      StringBuffer err = new StringBuffer();
      this.m_webdavColl.openCon(this.m_timeOut, err);
      if (err.length() > 1) {
         err.append("#" + v.m_value);
         t.m_errMsg = "Webdav connection fail." + err.toString();
         this.setError(t, 517);
      } else {
         try {
            asysParmVector res = new asysParmVector();
            String wdFileLoc = "";
            if (v.m_value.indexOf(44) > -1) {
               String[] parms = v.m_value.split(",");
               wdFileLoc = parms[0].trim();
            } else {
               wdFileLoc = v.m_value;
            }

            long rc = this.m_webdavColl.exist(this.m_rootURI + "/" + wdFileLoc, err);
            if (rc > 0L) {
               res.setValues("valid", Long.toString(rc), v.m_value);
               this.m_parent.respond(t);
            } else {
               res.setValues("invalid", Long.toString(rc), v.m_value);
               err.append("#" + v.m_value);
               t.m_errMsg = err.toString();
               this.setError(t, 517);
            }
         } catch (Exception e) {
            this.m_parent.respond(t, 3, 517, "An error occurred accessing a file for a FILEEXISTS operation (Error=%1) (File=%2).", e.getMessage(), v.m_value);
         }

         this.m_webdavColl.closeCon(0);
      }
   }

   /**
    * Checks each name in order and stops at the first that is not a file, answering 527 for it.
    * The valid results found before it stay in the list attached as t.m_data, each holding
    * 'valid', the exist value and the queried name. Only when every entry passes is a plain answer
    * sent. i advances only on success, and every other path returns.
    */
   protected void handleFilesExist(asysTransact t) {
      asysParmList ret = new asysParmList();
      asysParmList list = (asysParmList)t.m_parm;
      String wdFileLoc = "";
      int i = 0;
      StringBuffer err = new StringBuffer();
      this.m_webdavColl.openCon(this.m_timeOut, err);
      if (err.length() > 1) {
         this.m_parent.respond(t, 3, 527, "An error occurred accessing a file for a FILESEXIST operation (Error=%1) (File=%2).", "Webdav connection fail." + err.toString(), "batch");
      } else {
         t.m_data = ret;

         while(i < list.count()) {
            asysParmNameValue v = (asysParmNameValue)list.get(i);

            try {
               asysParmVector res = new asysParmVector();
               wdFileLoc = "";
               if (v.m_value.indexOf(44) > -1) {
                  String[] parms = v.m_value.split(",");
                  wdFileLoc = parms[0].trim();
               } else {
                  wdFileLoc = v.m_value;
               }

               long rc = this.m_webdavColl.exist(this.m_rootURI + "/" + wdFileLoc, err);
               if (rc > 0L) {
                  res.setValues("valid", Long.toString(rc), v.m_value);
                  ret.add(res);
                  ++i;
               } else {
                  res.setValues("invalid", Long.toString(rc), v.m_value);
                  err.append("#" + v.m_value);
                  t.m_errMsg = err.toString();
                  this.setError(t, 527);
                  this.m_webdavColl.closeCon(0);
                  return;
               }
            } catch (Exception e) {
               this.m_parent.respond(t, 3, 527, "An error occurred accessing a file for a FILESEXIST operation (Error=%1) (File=%2).", e.getMessage(), v.m_value);
               this.m_webdavColl.closeCon(0);
               return;
            }
         }

         this.m_parent.respond(t);
         this.m_webdavColl.closeCon(0);
      }
   }

   /**
    * The three inventory transactions all answer error 533.
    */
   protected void handleGetInventory(asysTransact t) {
      this.m_parent.respond(t, 3, 533, "This transaction is not implemented for Webdav storage.", "", "");
   }

   protected void handleGetInventoryList(asysTransact t) {
      this.m_parent.respond(t, 3, 533, "This transaction is not implemented for Webdav storage.", "", "");
   }

   protected void handleGetInventoryClose(asysTransact t) {
      this.m_parent.respond(t, 3, 533, "This transaction is not implemented for Webdav storage.", "", "");
   }

   /**
    * Works without a transaction: it fills the stream and size of dst entry i from src entry i, so
    * dst must have at least as many entries, in the same order. No get filters are applied. It
    * returns -1 when all succeed, the index of the first failing entry otherwise, and 4 when the
    * connection fails; after a failure the cache files of src are deleted.
    */
   protected int handleDirectGet(asysParmList src, asysParmList dst, StringBuffer err) {
      int res = -1;
      this.m_webdavColl.openCon(this.m_timeOut, err);
      if (err.length() > 1) {
         asysParmFile pf = null;
         if (src.count() > 0) {
            pf = (asysParmFile)src.get(0);
         } else {
            pf = new asysParmFile();
         }

         err.append("Error=Webdav connection fail." + err.toString());
         this.m_volStatus.updateError(this.getVolume(pf.m_targetVol), "Get error :: " + err.toString());
         return 4;
      } else {
         boolean hadProblem = false;
         int errLevel = 0;
         String eaFile = "";
         int i = 0;

         while(i < src.count()) {
            String wdFileLoc = "";
            long offSet = -1L;
            asysParmFile pf = (asysParmFile)src.get(i);
            if (pf.m_key.indexOf(44) > -1) {
               String[] parms = pf.m_key.split(",");
               wdFileLoc = parms[0].trim();
               offSet = Long.parseLong(parms[1]);
            } else {
               wdFileLoc = pf.m_key;
            }

            String[] temp = wdFileLoc.split("/");
            String elementId = temp[temp.length - 1];
            eaFile = this.m_baseDir + "/GET/" + elementId;
            int rc = 0;
            pf.m_srcFile = eaFile;
            rc = this.getBundleContent(wdFileLoc, eaFile, err);
            if (rc != 0) {
               this.m_volStatus.updateError(this.getVolume(pf.m_targetVol), "Get error :: " + err.toString());
               errLevel = -1;
               hadProblem = true;
               res = i;
               break;
            }

            rc = this.doShredding(eaFile, pf, offSet, err);
            if (rc != 0) {
               this.m_volStatus.updateError(this.getVolume(pf.m_targetVol), "Get error :: " + err.toString());
               hadProblem = true;
               res = i;
               break;
            }

            eaFile = pf.m_srcFile;

            try {
               asysParmFile pfOut = (asysParmFile)dst.get(i);
               File f = new File(eaFile);
               FileInputStream fs = new FileInputStream(f);
               pfOut.setStream(fs);
               pfOut.m_size = f.length();
               this.m_volStatus.updateReads(this.getVolume(pf.m_key), 1);
               ++i;
            } catch (Exception e) {
               err.append("Error=" + e.getMessage() + ", File=" + eaFile);
               this.m_volStatus.updateError(this.getVolume(pf.m_targetVol), "Get error :: " + e.getMessage());
               hadProblem = true;
               res = i;
               break;
            }
         }

         // errLevel is -1 only after a download failure.
         this.m_webdavColl.closeCon(errLevel);
         if (hadProblem) {
            this.deleteGetTempFile(src);
         }

         return res;
      }
   }

   /**
    * Assigns each incoming file its staging path PUT/<uniqueId> before the transfer. For a list
    * sent from another machine without filters, every entry instead gets 'MERGEFILETO##' plus one
    * bundle path built from a single new id, so all entries point at the same file; handlePut
    * reads the path after '##'. Machine names compare case-insensitively. A uniqueId resolving
    * outside PUT answers 506 and stops.
    */
   protected synchronized void handlePreparePut(asysTransact t, boolean multiple) {
      if (!multiple) {
         asysParmFile f = (asysParmFile)t.m_data;
         f.m_localFile = this.m_baseDir + "/PUT/" + f.m_uniqueId;
         if (!isInside(this.m_baseDir + "/PUT", f.m_localFile)) {
            this.m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", "Invalid file name. " + f.m_uniqueId);
            return;
         }
      } else {
         asysParmList l = (asysParmList)t.m_data;
         String bundleId = this.makeId(new java.util.Date(asysAgent.getCurrentTimeMillis()));

         for(int i = 0; i < l.count(); ++i) {
            asysParmFile f = (asysParmFile)l.get(i);
            f.m_localFile = this.m_baseDir + "/PUT/" + f.m_uniqueId;
            if (!isInside(this.m_baseDir + "/PUT", f.m_localFile)) {
               this.m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", "Invalid file name. " + f.m_uniqueId);
               return;
            }
            if (!t.m_srcMach.toUpperCase().equals(t.m_targetMach.toUpperCase()) && f.m_filters.length() < 1) {
               f.m_localFile = "MERGEFILETO##" + this.m_baseDir + "/PUT/" + bundleId;
            }
         }
      }

      this.m_parent.respond(t);
   }

   /**
    * Uploads files received into PUT to the server. A list becomes one bundle file whose offsets
    * go into the keys, while a single file is uploaded as is and keyed by collection and uniqueId.
    * The collection is volume/hash, created on demand by checkColl. For lists, the local bundle is
    * deleted after the answer.
    */
   protected void handlePut(asysTransact t, boolean multiple) {
      StringBuffer err = new StringBuffer();
      t.m_type = 0;
      // A transfer error reported by the sender is logged, and the transaction is returned as
      // received without contacting the server.
      if (t.m_rCode != 0) {
         this.m_parent.m_compLog.logMessage(516, "An error was reported during file transfer for a PUT operation (%1).", t.m_errMsg, "");
         this.m_parent.respond(t);
      } else {
         this.m_webdavColl.openCon(this.m_timeOut, err);
         if (err.length() > 1) {
            t.m_errMsg = "Webdav connection fail. " + err.toString();
            // On a failed connection, setError answers 516, and the first entry only supplies the
            // volume name for the counter.
            this.setError(t, 516);
            asysParmFile pf = null;
            if (!multiple) {
               pf = (asysParmFile)t.m_data;
            } else {
               asysParmList l = (asysParmList)t.m_data;
               if (l.count() > 0) {
                  pf = (asysParmFile)l.get(0);
               } else {
                  pf = new asysParmFile();
               }
            }

            this.m_volStatus.updateError(this.getVolume(pf.m_targetVol), "Put error :: " + t.m_errMsg);
         } else {
            // A retention setting above -2 is carried in t.m_descr as 'N::', for example '30::'.
            if (this.m_retentionPeriod > -2) {
               t.m_descr = Integer.toString(this.m_retentionPeriod) + "::";
            }

            String sFile = "";
            if (multiple) {
               // all files of the list are merged into one bundle file; each key keeps its offset
               String uniqueId = "";
               File wdfile = null;
               FileOutputStream fileOut = null;
               boolean isNetworkThrough = false;
               boolean isFilterChecked = true;
               boolean hadProblem = false;
               int offset = 0;
               String volumeId = "";
               if (!t.m_srcMach.toUpperCase().equals(t.m_targetMach.toUpperCase())) {
                  isNetworkThrough = true;
               }

               asysParmList l = (asysParmList)t.m_data;
               // Only the first entry decides. If it has no filters, the whole list is bundled
               // directly; otherwise every entry goes through finalize and filter, followed by a
               // later copy into a new bundle.
               asysParmFile checkOne = (asysParmFile)l.get(0);
               if (checkOne.m_filters.length() < 1) {
                  isFilterChecked = false;
                  // On the same machine, the bundle is created here and finalizeFile receives its
                  // stream. From another machine, fileOut stays null and the bundle path comes
                  // from the MERGEFILETO value.
                  if (!isNetworkThrough) {
                     uniqueId = this.makeId(new java.util.Date(asysAgent.getCurrentTimeMillis()));
                     wdfile = new File(this.m_baseDir + "/PUT/" + uniqueId);

                     try {
                        fileOut = new FileOutputStream(wdfile);
                     } catch (Exception e) {
                     }
                  }
               }

               String[] fName;
               for(int i = 0; i < l.count(); ++i) {
                  asysParmFile pf = (asysParmFile)l.get(i);
                  if (i == 0) {
                     // The volume is taken from the first entry before any '::AFTER::' suffix is
                     // added, and it names the collection for the whole list.
                     volumeId = pf.m_targetVol;
                  }

                  if (i == 0 && isNetworkThrough && !isFilterChecked) {
                     // fName[1] is the bundle path after 'MERGEFILETO##', set for every entry by
                     // handlePreparePut; only the first entry's copy is read.
                     fName = pf.m_localFile.split("##");
                     wdfile = new File(fName[1]);
                  }

                  if (isFilterChecked) {
                     if (!pf.finalizeFile(err)) {
                        this.m_volStatus.updateError(this.getVolume(pf.m_targetVol), "Put error :: " + err.toString());
                        hadProblem = true;
                        break;
                     }

                     if (!this.handlePutFilter(t, pf.m_localFile, pf.m_filters, pf.m_filterParms, null, i)) {
                        this.m_volStatus.updateError(this.getVolume(pf.m_targetVol), "Put error :: Filter");
                        hadProblem = true;
                        break;
                     }

                     File changed = new File(pf.m_localFile);
                     if (changed.exists()) {
                        // The filtered length is appended to the target volume as
                        // '::AFTER::<length>' and becomes the size used for the bundle offsets.
                        pf.m_targetVol = pf.m_targetVol + "::AFTER::" + Long.toString(changed.length());
                        pf.m_size = changed.length();
                     }
                  } else if (!pf.finalizeFile(fileOut, err)) {
                     this.m_volStatus.updateError(this.getVolume(pf.m_targetVol), "Put error :: " + err.toString());
                     hadProblem = true;
                     break;
                  } else {
                     // The key temporarily holds the running offset. Example: sizes 100, 250 and
                     // 40 give keys '0', '100' and '350'.
                     pf.m_key = Integer.toString(offset);
                     offset = (int)((long)offset + pf.m_size);
                  }
               }

               // Closing the stream of a directly written bundle finishes it, and a close failure
               // marks the whole put as failed.
               if (!isFilterChecked && fileOut != null) {
                  try {
                     fileOut.close();
                     fileOut = null;
                  } catch (Exception e) {
                     hadProblem = true;
                  }
               }

               if (!hadProblem) {
                  if (isFilterChecked) {
                     // Filtered files are copied one after another into a fresh bundle, each read
                     // fully into a buffer of its size. Offsets are assigned the same way as for
                     // unfiltered lists.
                     int nBatchOffset = 0;

                     try {
                        uniqueId = this.makeId(new java.util.Date(asysAgent.getCurrentTimeMillis()));
                        wdfile = new File(this.m_baseDir + "/PUT/" + uniqueId);
                        fileOut = new FileOutputStream(wdfile);

                        for(int i = 0; i < l.count(); ++i) {
                           asysParmFile pf = (asysParmFile)l.get(i);
                           File filename = new File(pf.m_localFile);
                           byte[] bData = new byte[(int)pf.m_size];
                           FileInputStream fi = new FileInputStream(filename);
                           int nOffset = 0;
                           long nRead = 0L;
                           long nLength = pf.m_size;
                           nRead = (long)fi.read(bData, nOffset, (int)nLength);
                           long nTotalRead = nRead;

                           while(nTotalRead < pf.m_size) {
                              nOffset = (int)((long)nOffset + nRead);
                              nRead = (long)fi.read(bData, nOffset, (int)(pf.m_size - nTotalRead));
                              nTotalRead += nRead;
                           }

                           fi.close();
                           fileOut.write(bData);
                           pf.m_key = Integer.toString(nBatchOffset);
                           nBatchOffset = (int)((long)nBatchOffset + pf.m_size);
                        }

                        fileOut.close();
                     } catch (Exception fe) {
                        // On failure the partial bundle is closed and deleted.
                        hadProblem = true;
                        if (fileOut != null) {
                           try {
                              fileOut.close();
                           } catch (Exception e) {
                           }

                           fileOut = null;
                           wdfile.delete();
                        }

                        err.append(fe.getMessage());
                        this.m_volStatus.updateError(this.getVolume(""), "Put error :: " + err.toString());
                     }
                  }

                  if (!hadProblem) {
                     // Example: volume 'VOL1' with hash 3 targets collection 'VOL1/3' under the
                     // root URI.
                     int curHash = this.m_volStatus.getCurrentHash(volumeId, this.m_hashDirs);
                     sFile = volumeId + "/" + Integer.toString(curHash);
                     boolean checked = this.checkColl(this.m_rootURI, sFile, err);
                     if (!checked) {
                        this.m_volStatus.updateError(this.getVolume(""), "Put error :: " + err.toString());
                        t.m_errMsg = err.toString();
                        hadProblem = true;
                     } else {
                        // The collection is remembered before the upload, so a failed upload still
                        // skips the existence check next time.
                        m_collExist.put(sFile, "Y");
                        int rc = this.m_webdavColl.put(wdfile.getAbsolutePath(), this.m_rootURI + "/" + sFile, err);
                        if (rc == 0) {
                           this.m_volStatus.updateWrites(this.getVolume(""), l.count());

                           for(int i = 0; i < l.count(); ++i) {
                              asysParmFile pf = (asysParmFile)l.get(i);
                              // The final key joins collection, local bundle file name and offset,
                              // for example 'VOL1/3/7abc,100', the form handleGet splits again.
                              pf.m_key = sFile + "/" + wdfile.getName() + "," + pf.m_key;
                           }
                        } else {
                           this.m_volStatus.updateError(this.getVolume(""), "Put error :: " + err.toString());
                           t.m_errMsg = err.toString();
                           hadProblem = true;
                        }
                     }
                  }
               }

               this.m_webdavColl.closeCon(0);
               if (!hadProblem) {
                  this.m_parent.respond(t);
               } else {
                  this.m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", err.toString());
               }

               // The local bundle is removed whether or not the upload worked; staged filter
               // inputs are removed only for filtered lists.
               if (wdfile != null && wdfile.exists()) {
                  wdfile.delete();
               }

               if (isFilterChecked) {
                  this.deletePutTempFile(l);
               }
            } else {
               asysParmFile f = (asysParmFile)t.m_data;
               if (!f.finalizeFile(err)) {
                  this.m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", err.toString());
                  this.m_volStatus.updateError(this.getVolume(f.m_targetVol), "Put error :: " + err.toString());
                  this.m_webdavColl.closeCon(0);
               } else {
                  String volumeId = f.m_targetVol;
                  // Only the filter path changes the target volume; the collection still uses the
                  // volume read before it.
                  if (f.m_filters.length() > 0) {
                     if (!this.handlePutFilter(t, f.m_localFile, f.m_filters, f.m_filterParms, null, 0)) {
                        this.m_volStatus.updateError(this.getVolume(f.m_targetVol), "Put error :: Filter");
                        this.m_webdavColl.closeCon(0);
                        this.deletePutTempFile(f);
                        return;
                     }

                     File changed = new File(f.m_localFile);
                     if (changed.exists()) {
                        f.m_targetVol = f.m_targetVol + "::AFTER::" + Long.toString(changed.length());
                        f.m_size = changed.length();
                     }
                  }

                  int curHash = this.m_volStatus.getCurrentHash(volumeId, this.m_hashDirs);
                  sFile = volumeId + "/" + Integer.toString(curHash);
                  boolean checked = this.checkColl(this.m_rootURI, sFile, err);
                  if (!checked) {
                     this.m_volStatus.updateError(this.getVolume(f.m_targetVol), "Put error :: " + err.toString());
                     t.m_errMsg = err.toString();
                     this.setError(t, 506);
                     this.m_webdavColl.closeCon(0);
                     this.deletePutTempFile(f);
                  } else {
                     m_collExist.put(sFile, "Y");
                     int rc = this.m_webdavColl.put(f.m_localFile, this.m_rootURI + "/" + sFile, err);
                     if (rc == 0) {
                        // A single-file key has no offset, so handleGet downloads the object and
                        // uses it whole.
                        f.m_key = sFile + "/" + f.m_uniqueId;
                        this.m_volStatus.updateWrites(this.getVolume(f.m_targetVol), 1);
                        this.m_parent.respond(t);
                     } else {
                        this.m_volStatus.updateError(this.getVolume(f.m_targetVol), "Put error :: " + err.toString());
                        t.m_errMsg = err.toString();
                        this.setError(t, 506);
                     }

                     this.m_webdavColl.closeCon(0);
                     this.deletePutTempFile(f);
                  }
               }
            }
         }

      }
   }

   /**
    * Deletes the object behind each key after stripping any ',offset'. For a bundled key that
    * object is the whole bundle, so every element stored in it is removed too. A list stops at the
    * first failure, and deletions done before it stay done. Success goes through
    * handleTransResponse, so it is answered only for transactions with flag 2.
    */
   protected void handleDelete(asysTransact t, boolean multiple) {
      boolean res = false;
      StringBuffer err = new StringBuffer();
      this.m_webdavColl.openCon(this.m_timeOut, err);
      if (err.length() > 1) {
         asysParmFile pf = null;
         if (!multiple) {
            pf = (asysParmFile)t.m_data;
         } else {
            asysParmList l = (asysParmList)t.m_data;
            if (l.count() > 0) {
               pf = (asysParmFile)l.get(0);
            } else {
               pf = new asysParmFile();
            }
         }

         t.m_errMsg = "Cannot connect to webdav server." + err.toString();
         this.setError(t, 508);
         this.m_volStatus.updateError(this.getVolume(pf.m_targetVol), "Delete error :: " + t.m_errMsg);
      } else {
         if (!multiple) {
            asysParmFile pf = (asysParmFile)t.m_data;

            try {
               String mKey = pf.m_key;
               int pos = mKey.indexOf(44);
               if (pos > -1) {
                  mKey = mKey.substring(0, pos);
               }

               res = this.m_webdavColl.delete(this.m_rootURI + "/" + mKey, err);
               if (res) {
                  this.handleTransResponse(t, 0, 0, "", "", "");
                  this.m_volStatus.updateDeletes(this.getVolume(pf.m_targetVol), 1);
               } else {
                  t.m_errMsg = err.toString();
                  this.setError(t, 508);
                  this.m_volStatus.updateError(this.getVolume(pf.m_targetVol), "Delete error :: " + err.toString());
               }
            } catch (Exception e) {
               t.m_errMsg = e.getClass().toString() + ", " + e.getMessage();
               this.setError(t, 508);
               this.m_volStatus.updateError(this.getVolume(pf.m_targetVol), "Delete error :: " + e.getMessage());
            }
         } else {
            asysParmList l = (asysParmList)t.m_data;

            for(int i = 0; i < l.count(); ++i) {
               asysParmFile pf = (asysParmFile)l.get(i);

               try {
                  String mKey = pf.m_key;
                  int pos = mKey.indexOf(44);
                  if (pos > -1) {
                     mKey = mKey.substring(0, pos);
                  }

                  res = this.m_webdavColl.delete(this.m_rootURI + "/" + mKey, err);
                  if (!res) {
                     // The message is rebuilt as archive info plus '#key' so that setError can
                     // split off the key of the failing entry.
                     err.setLength(0);
                     err.append(t.m_archiveInfo);
                     err.append("#" + pf.m_key);
                     t.m_errMsg = err.toString();
                     this.m_volStatus.updateError(this.getVolume(pf.m_targetVol), "Delete error :: " + err.toString());
                     this.setError(t, 508);
                     this.m_webdavColl.closeCon(0);
                     return;
                  }

                  this.m_volStatus.updateDeletes(this.getVolume(pf.m_targetVol), 1);
               } catch (Exception e) {
                  t.m_errMsg = e.getClass().toString() + ", " + e.getMessage();
                  this.setError(t, 508);
                  this.m_volStatus.updateError(this.getVolume(pf.m_targetVol), "Delete error :: " + e.getMessage());
                  this.m_webdavColl.closeCon(0);
                  return;
               }
            }

            this.handleTransResponse(t, 0, 0, "", "", "");
         }

         this.m_webdavColl.closeCon(0);
      }
   }

   /**
    * Sets the retention on the object behind the key, which for a bundled key is again the whole
    * bundle. The new value is read from t.m_descr as a long.
    */
   protected void handleUpdRetention(asysTransact t) {
      boolean res = false;
      StringBuffer err = new StringBuffer();
      this.m_webdavColl.openCon(this.m_timeOut, err);
      if (err.length() > 1) {
         t.m_errMsg = "Cannot connect to webdav server." + err.toString();
         this.setError(t, 508);
      } else {
         asysParmFile pf = (asysParmFile)t.m_data;
         long retention = Long.parseLong(t.m_descr);

         try {
            String mKey = pf.m_key;
            int pos = mKey.indexOf(44);
            if (pos > -1) {
               mKey = mKey.substring(0, pos);
            }

            res = this.m_webdavColl.setRetention(this.m_rootURI + "/" + mKey, retention, err);
            if (res) {
               this.handleTransResponse(t, 0, 0, "", "", "");
            } else {
               t.m_errMsg = err.toString();
               this.setError(t, 535);
            }
         } catch (Exception e) {
            t.m_errMsg = e.getClass().toString() + ", " + e.getMessage();
            this.setError(t, 535);
         }

         this.m_webdavColl.closeCon(0);
      }
   }

   /**
    * Answers by appending one status vector with type, name, a fixed text and '1'; the WebDAV
    * server is not contacted.
    */
   protected void handleHealthStatus(asysTransact t) {
      asysParmList l = (asysParmList)t.m_data;
      asysParmVector v = new asysParmVector();
      v.setValues(this.m_parent.m_type, this.m_parent.m_name, "running normally...", "1");
      l.add(v);
      this.m_parent.respond(t);
   }
}
