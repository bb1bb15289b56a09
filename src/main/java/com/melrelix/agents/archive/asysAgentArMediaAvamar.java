/*
 * Stores and retrieves archive files by running an external shell script against a pool of storage
 * hosts, with at most one script run per host at a time. A PUT is staged by handlePreparePut under
 * a per-object directory whose name carries a prefix, a host picked round-robin and the object's
 * unique id; handlePut then finalizes and filters the files and asks the script to create an
 * archive from that directory. GET, existence, delete and health requests derive that directory
 * name (the label) from the file key, read the host out of it, and go through doCLi. doCLi locks
 * the host in a list held on m_scheduler, runs the script and judges success from its last output
 * line. Extracted files are tracked in inherited temp-file pools, so concurrent requests for one
 * key wait for a single extract instead of starting another.
 */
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class asysAgentArMediaAvamar extends asysAgentArMedia {
    /**
     * Root of the staging directories, kept without a trailing slash; empty when BASEDIR is unset,
     * which makes handlePreparePut refuse every put.
     */
    private String m_baseDir             = "";
    /**
     * When TEMPDEL is "false", staged put directories and extracted get files are left on disk
     * instead of being deleted.
     */
    private boolean m_tempDel             = true;
    /**
     * Path of the script run by doCLi; every handler except delete and health checks that this
     * file exists before doing anything.
     */
    private String m_commandShell    = "avamarCtl.sh";
    /**
     * Directory where doCLi appends a failed script run's full output, one log file per thread
     * name.
     */
    private String m_errLogDir        = "log";
    /**
     * Set from OSTYPE only while still 0, so a value read once is kept.
     */
    private int m_osType             = 0;
    /**
     * Static, so shared by every instance: host name to the Vector of instances blocked in
     * lockAvamarHost on that host; unLockAvamarHost empties the queue and wakes each entry.
     */
    private static Hashtable m_waitingHosts            = new Hashtable(10);
    /**
     * Per-instance flag that waitResponse checks before calling wait(); it is set under the
     * m_scheduler lock and cleared by putResponse, so a wake-up that arrives before the wait is
     * not lost.
     */
    private boolean     m_needWait                = false;
    /**
     * Static host pool, filled only by the first initialize call that finds at least one non-blank
     * POOLADDRLIST entry; later instances reuse it unchanged.
     */
    private static Vector     m_hostList                = null;
    /**
     * Host name to the location string that doCLi passes as the script's first argument; paired by
     * position with m_hostList.
     */
    private static Hashtable m_hostLocs                = new Hashtable();
    /**
     * Static round-robin cursor into m_hostList, shared by all instances.
     */
    private static int         m_avmHostCurrentIdx        = 0;
    /**
     * Number of one-second polls EMCAvamarGet makes while another thread extracts the same file,
     * so the wait lasts at most about 120 seconds.
     */
    private final static int m_tryCnt                = 120;
    /**
     * Created only when BGTHREADPOOL is given; terminate stops its workers.
     */
    private asysThreadPoolMngr m_tpMngr             = null;
    // Error code definition
    private static final int EMC_OK                 = 0;
    private static final int EMC_AVAMAR_ERROR         = 11;
    private static final int BUSINESS_PROC_ERROR     = 12;
    private final static int OS_TYPE_UNIX            = 1;
    private final static int OS_TYPE_WINDOWS         = 2;
    // prefix for Avamar
    public final static String AVAMAR_PREFIX_SEP     = "_";
    public final static String AVAMAR_SINGLEFILE_PREFIX
                                                     ="avm_s_";
    public final static String AVAMAR_MULTIFILE_PREFIX
                                                    ="avm_m_";

    @Override
    protected void initialize(Hashtable parms) throws Exception {
        // A non-numeric BGTHREADPOOL value throws NumberFormatException out of initialize.
        String bgThreadPool = (String)parms.get("BGTHREADPOOL");
        if(bgThreadPool != null && !bgThreadPool.equals(""))
            m_tpMngr = new asysThreadPoolMngr(Integer.parseInt(bgThreadPool));
        m_baseDir = (String)parms.get("BASEDIR");
        if(m_baseDir != null && m_baseDir.trim().length() > 0) {
            try {
                // Only one trailing slash is removed, so that paths built as m_baseDir + "/" +
                // name do not get a doubled separator.
                if(m_baseDir.charAt(m_baseDir.length()-1) == '/')
                    m_baseDir = m_baseDir.substring(0,m_baseDir.length()-1);
                
                String szFile = m_baseDir;
                File abstractFile
                  = new File(szFile);
        
                // Failures to create the directory are swallowed; a bad path shows up later when
                // staging files.
                abstractFile.mkdirs();
            } catch (Exception e) {
            }
        } else
            m_baseDir = "";
        String szTmp = (String)parms.get("POOLADDRLIST");
        // m_hostList is static, so only the first instance parses the list; if every entry is
        // blank the field stays null.
        if(szTmp != null && m_hostList == null) {
            Vector v = new Vector();
            StringTokenizer st = null;
            st = new StringTokenizer(szTmp, ",");
            while(st.hasMoreTokens()){
                String addr = st.nextToken();
                if(addr != null && addr.trim().length() > 0)
                    v.addElement(addr.trim());
            }
            if(v.size() > 0)
                m_hostList = v;
        }
        // Locations are paired in order with the already-loaded m_hostList: POOLADDRLIST "h1,h2"
        // with HOSTLOCLIST "x,y" maps h1 to x and h2 to y. A blank location is skipped without
        // advancing hostPos, so it shifts the remaining pairs.
        szTmp = (String)parms.get("HOSTLOCLIST");
        if(szTmp != null){
            StringTokenizer st = null;
            st = new StringTokenizer(szTmp, ",");
            int hostPos = 0;
            while(st.hasMoreTokens()){
                String strLoc = st.nextToken();
                if(strLoc != null && strLoc.trim().length() > 0)
                    m_hostLocs.put((String)m_hostList.get(hostPos++),strLoc.trim());
            }
        }
        // A missing or blank CMDSHELL is stored as an empty string rather than null, so the later
        // new File(m_commandShell) calls always get a value.
        m_commandShell = (String)parms.get("CMDSHELL");
        if(m_commandShell == null || m_commandShell.trim().length() <= 0)
            m_commandShell = "";
            
        // The error-log directory is created if needed and defaults to the relative path "log".
        m_errLogDir = (String)parms.get("ERRLOG");
        if(m_errLogDir != null && m_errLogDir.trim().length() > 0){
            try {            
                File abstractFile
                  = new File(m_errLogDir);
                if(!abstractFile.exists())
                      abstractFile.mkdirs();
            } catch (Exception e) {
            }
        } else
            m_errLogDir = "log";
        // Retention defaults to 0 and stays 0 when the value is not a number; EMCAvamarPut treats
        // it as seconds and converts it to whole days.
        m_retentionPeriod = 0;
        szTmp = (String)parms.get("RETENTION");
        if (szTmp != null)  {
            try {
                m_retentionPeriod = Integer.parseInt(szTmp);
            } catch (NumberFormatException e) {
              // nothing to do
            }
        }
        // Only the text "false", in any case, turns deletion of temporary files off; any other
        // value keeps it on.
        String tDel = (String)parms.get("TEMPDEL");
        if(tDel != null && tDel.equalsIgnoreCase("FALSE"))
            m_tempDel = false;
        String strOSType = (String)parms.get("OSTYPE");
        if(m_osType == 0 && strOSType != null)
            m_osType = Integer.parseInt(strOSType);
    }
    
    @Override
    protected void terminate() {
        // Both temp-file pools are emptied before the staging root is removed, so no later lookup
        // finds entries for deleted files.
        m_tempGetFilePool.clear();
        m_tempGetFilePoolOngoing.clear();
        File f = new File(m_baseDir);
        deleteObject(f,false);
        if(m_tpMngr != null)
            m_tpMngr.stopRequestAllWorkers();
    }
    private String getAvamarHost() {
        // Returns the host at the shared cursor and advances it, wrapping to 0: with hosts
        // [h0,h1,h2] successive calls return h0, h1, h2, h0.
        String retHost = (String)m_hostList.get(m_avmHostCurrentIdx);
        m_avmHostCurrentIdx++;
        if(m_avmHostCurrentIdx >= m_hostList.size())
            m_avmHostCurrentIdx = 0;
        
        return retHost;
    }
    /**
     * Blocks until this thread owns hostName in the list on m_scheduler; the only exit sets ret to
     * true, so a return always means the host is now claimed and must be released with
     * unLockAvamarHost.
     */
    private boolean lockAvamarHost(String hostName){
        boolean ret = false;
        boolean doLoop = true;
        
        while(doLoop) {
            // The check and the claim happen under one m_scheduler lock, so two threads cannot
            // both see the host as free.
            synchronized(m_scheduler){
                if(m_scheduler.m_conMngr == null)
                    m_scheduler.m_conMngr = new ArrayList(10);
                ArrayList workingHostList = (ArrayList)m_scheduler.m_conMngr;
                if(!workingHostList.contains(hostName)){
                    workingHostList.add(hostName);
                    m_needWait = false;
                    doLoop = false;
                    ret = true;
                    break;
                }
                // This Avamar Host is busy. Then, queue this object.
                Vector waitingQueue = (Vector)m_waitingHosts.get(hostName);
                if(waitingQueue == null){
                    waitingQueue = new Vector();
                    waitingQueue.addElement(this);
                    m_waitingHosts.put(hostName,waitingQueue);
                }
                else
                    waitingQueue.addElement(this);
                // The flag is set while m_scheduler is still held; unLockAvamarHost needs that
                // same lock to call putResponse, so the release cannot slip in between enqueueing
                // and setting the flag.
                m_needWait = true;
            }
            // The wait happens outside the m_scheduler lock so that the owner can release the
            // host; after waking, the loop re-checks, and a thread that loses the race enqueues
            // itself again.
            waitResponse(hostName);
        }
        return ret;
    }
    private void unLockAvamarHost(String hostName) {
        // Every waiter on the host is woken, not only one; they compete again in lockAvamarHost,
        // where one claims the host and the rest queue up anew.
        synchronized(m_scheduler){
            ArrayList workingHostList = (ArrayList)m_scheduler.m_conMngr;
            //    Remove target Avamar Host from current connection manager list
            if(workingHostList.contains(hostName))
                workingHostList.remove(hostName);
            
            // Get Waiting queue and restart pending threads.
            if(m_waitingHosts.containsKey(hostName)){
                Vector waitingQueue = (Vector)m_waitingHosts.get(hostName);
                if(waitingQueue != null){
                    while(waitingQueue.size() > 0){
                        asysAgentArMediaAvamar tr = 
                                    (asysAgentArMediaAvamar)waitingQueue.remove(0);
                        if(tr!=null)
                            tr.putResponse(false);
                    }
                }
            }
        }
    }
    /**
     * Waits at most once per call; an interrupt or spurious wake-up simply returns, and
     * lockAvamarHost's loop retries the claim.
     */
    private synchronized void waitResponse(String hostName) {
        try{
            if(m_needWait)
                wait();
        } catch(Exception e) {
        }
    }
 
    /**
     * Called by another thread with this instance's monitor held, so the flag change and notify
     * happen together with the check in waitResponse.
     */
    public synchronized void putResponse(boolean needWait) {
        m_needWait = needWait;
        notify();
    }
    /**
     * Closes each entry's stream before deleting its extracted file; the path is dropped from
     * m_tempGetFilePool only when the delete succeeds, so a file that could not be deleted stays
     * reusable by later gets.
     */
    private void deleteGetTempFile(asysParmList l) {
        if(!m_tempDel) return;
        for (int i = 0; i < l.count(); i++) {
            asysParmFile pf = (asysParmFile)l.get(i);
            try {
                File f = new File(pf.m_srcFile);
                if(f.exists()) {
                    if(pf.m_stream != null)
                        pf.m_stream.close();
                    boolean resDel = f.delete();
                    if(resDel) {
                        synchronized(m_tempGetFilePool) {
                            m_tempGetFilePool.remove(pf.m_srcFile);
                        }
                    }
                }
            }catch (Exception e) {}
        }
    }
    private void deleteGetTempFile(asysParmFile pf) {
        if(!m_tempDel) return;
        try {
            File f = new File(pf.m_srcFile);
            if(f.exists()) {
                if(pf.m_stream != null)
                    pf.m_stream.close();
                boolean resDel = f.delete();
                if(resDel) {
                    synchronized(m_tempGetFilePool) {
                        m_tempGetFilePool.remove(pf.m_srcFile);
                    }
                }
            }
        }catch (Exception e) {
        }
    }
    /**
     * All files of a multi-file put share one staging directory, so the first entry alone locates
     * the directory to remove.
     */
    private void deletePutTempFile(asysParmList l) {
        asysParmFile pf = (asysParmFile)l.get(0);
        deletePutTempFile(pf);
    }
    private void deletePutTempFile(asysParmFile pf) {
        if(!m_tempDel) return;
        // The staging directory is the parent of m_localFile, for example "/stage/avm_s_h1_ABC"
        // for "/stage/avm_s_h1_ABC/ABC", and it is removed as a whole.
        int pos = pf.m_localFile.lastIndexOf("/");
        String tmpDir = pf.m_localFile.substring(0,pos);
        deleteObject(new File(tmpDir), true);
    }
    @Override
    protected void handleGet(asysTransact t, boolean multiple) {
        File cmdFile = new File(m_commandShell);
        if(!cmdFile.exists()){
            m_parent.respond(t, 3, 505,
                             "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).", "Invalid shell command", m_commandShell);
            m_volStatus.updateError(getVolume(),"Get error :: Invalid shell command,"+m_commandShell);
            return;
        }
        String sFile = "";
        // Single get: extract the file to its key path, check it exists, apply filters, open a
        // stream into pf and answer once.
        if(!multiple) {
            asysParmFile pf = (asysParmFile)t.m_data;
            sFile = pf.m_key;
            StringBuffer errBuff = new StringBuffer();
            // EMCAvamarGet extracts into the key's own parent directory, so on success the file is
            // expected at pf.m_key itself.
            int ret = EMCAvamarGet(pf, errBuff);
            if(ret != EMC_OK) {
                m_parent.respond(t, 3, 505,
                        "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).", errBuff.toString(), sFile);
                m_volStatus.updateError(getVolume(),"Get error :: "+errBuff.toString());
                return;
            }
            File tFile = new File(sFile);
            if(!tFile.exists()) {
                m_parent.respond(t, 3, 505,
                "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).",
                "The target file does not exists!", sFile);
                m_volStatus.updateError(getVolume(),"Get error :: The target file does not exists!");
                return;
            }
            try {
                // A filter may return a different path to read from; an empty result means the
                // filter has already answered the transaction with an error.
                if (pf.m_filters.length() > 0) {
                        sFile = handleGetFilter(t, sFile, pf.m_filters, pf.m_filterParms);
                    if (sFile.length() == 0) {
                        deleteGetTempFile(pf);
                        // filter already reported the error, so just return
                      return;
                    }
                }
                boolean doLoop = true;
                int loopCnt = 0;
                // Opening is retried up to 10 times with 200 ms pauses, about 2 seconds in total,
                // to cover a file that is not yet readable; the tenth failure becomes an exception
                // answered below with 505.
                while(doLoop && loopCnt < 10) {
                    try {
                        File f = new File(sFile);
                        FileInputStream fs = new FileInputStream(f);
                        pf.setStream(fs);
                        pf.m_size = f.length();
                        t.m_type = 3;
                        // Success
                        doLoop= false;
                    }catch(Exception ioe) {
                        try{ Thread.sleep(200); } catch(Exception e){ }
                        doLoop = true;
                        if(++loopCnt == 10) throw new Exception(ioe.getMessage());
                    }
                }
    
                m_parent.respond(t);
                m_volStatus.updateReads(getVolume(), 1);
            } catch (Exception e) {
                m_parent.respond(t, 3, 505,
                    "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).", e.getMessage(), sFile);
                m_volStatus.updateError(getVolume(),"Get error :: "+e.getMessage());
            }
            return;
        }
        // GetMultiple
        asysParmList l = (asysParmList) t.m_data;
        int i = 0;
        while(i < l.count()) {
            asysParmFile pf = (asysParmFile)l.get(i);
            sFile = pf.m_key;
            StringBuffer errBuff = new StringBuffer();
            int ret = EMCAvamarGet(pf, errBuff);
            if(ret != EMC_OK) {
                m_parent.respond(t, 3, 517,
                            "An error occurred accessing a file for a FILEEXITS operation (Error=%1) (File=%2).", errBuff.toString(), sFile);
                m_volStatus.updateError(getVolume(),"Get error :: "+errBuff.toString());
                return;
            }
            File tFile = new File(sFile);
            if(!tFile.exists()) {
                m_parent.respond(t, 3, 517,
                    "An error occurred accessing a file for a FILEEXITS operation (Error=%1) (File=%2).",
                    "The target file does not exists!", sFile);
                m_volStatus.updateError(getVolume(),"Get error :: The target file does not exists!");
                return;
            }
            try {
                if (pf.m_filters.length() > 0) {
                        sFile = handleGetFilter(t, sFile, pf.m_filters, pf.m_filterParms);
                    if (sFile.length() == 0) {
                        deleteGetTempFile(pf);
                        // filter already reported the error => exit
                        return;
                    }
                }
                boolean doLoop = true;
                int loopCnt = 0;
                while(doLoop && loopCnt < 10) {
                    try {
                        File f = new File(sFile);
                        FileInputStream fs = new FileInputStream(f);
                        pf.setStream(fs);
                        pf.m_size = f.length();
                        // Success
                        doLoop= false;
                    }catch(Exception ioe) {
                        try{ Thread.sleep(200); } catch(Exception e){ }
                        doLoop = true;
                        if(++loopCnt == 10) throw new Exception(ioe.getMessage());
                    }
                }
    
                m_volStatus.updateReads(getVolume(), 1);
                i++;
            } catch (Exception e) {
                    m_parent.respond(t, 3, 505,
                        "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).", e.getMessage(), sFile);
                m_volStatus.updateError(getVolume(),"Get error :: "+e.getMessage());
                // We have to delete all of temporary file except the file which
                // had been deleted previously by its filter's operation
                deleteGetTempFile(l);
                return;
            }
        }
        t.m_type = 4;
        m_parent.respond(t);
    }
    @Override
    protected void handleFileExists(asysTransact t) {
        File cmdFile = new File(m_commandShell);
        if(!cmdFile.exists()){
            m_parent.respond(t, 3, 517,
                             "An error occurred accessing a file for a FILEEXITS operation (Error=%1) (File=%2).", "Invalid shell command", m_commandShell);
            return;
        }
        String sFile = "";

        // The path to check comes from the name/value parameter's value, not from t.m_data.
        asysParmNameValue v = (asysParmNameValue)t.m_parm;
        sFile = v.m_value;
    
        try {        
            asysParmVector res = new asysParmVector();
            StringBuffer msgBuff = new StringBuffer();
            // On success msgBuff holds the file size parsed from the search output, which becomes
            // the "valid" value; on failure the error text is discarded and "0" is returned.
            int ret = EMCAvamarCheck(sFile, msgBuff);
            if(ret == EMC_OK) {
                res.setValues("valid", msgBuff.toString());
            } else {
                res.setValues("invalid", "0");
            }                            
            t.m_data = res;                    
            m_parent.respond(t);
        } catch (Exception e) {
            m_parent.respond(t, 3, 517,
                "An error occurred accessing a file for a FILEEXITS operation (Error=%1) (File=%2).", e.getMessage(), sFile);
        }
        return;
    }
    @Override
    protected void handleFilesExist(asysTransact t) {
        File cmdFile = new File(m_commandShell);
        if(!cmdFile.exists()){
            m_parent.respond(t, 3, 517,
                             "An error occurred accessing a file for a FILEEXITS operation (Error=%1) (File=%2).", "Invalid shell command", m_commandShell);
            return;
        }
        String sFile = "";
        asysParmList ret = new asysParmList();
        // One result vector per requested name is added in request order, and t.m_data is set
        // before the loop, so the list is already attached if a later entry throws.
        asysParmList list = (asysParmList)t.m_parm;                        
        t.m_data = ret;    

        int i = 0;
        while (i < list.count()) {
            asysParmNameValue v = (asysParmNameValue)list.get(i);
            sFile = v.m_value;

            try {
                asysParmVector res = new asysParmVector();
                StringBuffer msgBuff = new StringBuffer();
                int retVal = EMCAvamarCheck(sFile, msgBuff);
                if(retVal == EMC_OK) {
                    res.setValues("valid", msgBuff.toString());
                } else {
                    res.setValues("invalid", "0");
                }
                ret.add(res);
                i++;
            } catch (Exception e) {
                m_parent.respond(t, 3, 527,
                "An error occurred accessing a file for a FILESEXIST operation (Error=%1) (File=%2).", e.getMessage(), sFile);
                return;
            }
        }
        m_parent.respond(t);
    }

    @Override
    protected void handleGetInventory(asysTransact t) {
        m_parent.respond(t, 3, 536,
            "Invalid operation request (%1).", "This transaction is not implemented for EMC AVAMAR.");
    }
    
    @Override
    protected void handleGetInventoryList(asysTransact t) {
        m_parent.respond(t, 3, 536,
            "Invalid operation request (%1).", "This transaction is not implemented for EMC AVAMAR.");
    }
    
    @Override
    protected void handleGetInventoryClose(asysTransact t) {
        m_parent.respond(t, 3, 536,
            "Invalid operation request (%1).", "This transaction is not implemented for EMC AVAMAR.");
    }
    @Override
    protected int handleDirectGet(asysParmList src, asysParmList dst, StringBuffer err) {
        File cmdFile = new File(m_commandShell);
        if(!cmdFile.exists()){
            err.append("Error=Invalid shell command, File="+m_commandShell);
            m_volStatus.updateError(getVolume(),"Get error :: "+err.toString());
            return 0;
        }
        // Keys are collected by their parent directory so each label is extracted only once;
        // "/s/avm_m_h1_7/a" and "/s/avm_m_h1_7/b" both give "/s/avm_m_h1_7". The stored values are
        // never read.
        Hashtable labels = new Hashtable();
        for(int i=0; i<src.count(); i++) {
            asysParmFile pf = (asysParmFile)src.get(i);
            String sFile = pf.m_key;
            int lastPos = sFile.lastIndexOf("/");
            String strLabel = sFile.substring(0,lastPos);
            labels.put(strLabel, "EMC_OK");
        }
        
        Enumeration enm = labels.keys();
        while(enm.hasMoreElements()){
            String strLabel = (String)enm.nextElement();
            StringBuffer errBuff = new StringBuffer();
            int ret = EMCAvamarLabelGet(strLabel, errBuff);
            if(ret != EMC_OK){
                err.append("Error="+errBuff.toString() + ", Label="+strLabel);
                m_volStatus.updateError(getVolume(),"Get error :: "+errBuff.toString());
                String[] labelInfo = getLabelInfo(strLabel);
                // Only the batch directory of the label that failed is deleted; labels extracted
                // earlier in this loop are left in place.
                deleteObject(new File(labelInfo[1]), true);
                return 0;
            }
        }
        
        int i=0;
        while(i<src.count()) {
            asysParmFile pf = (asysParmFile)src.get(i);
            asysParmFile pfOut = (asysParmFile)dst.get(i);
            String sFile = pf.m_key;
            
            int lastPos = sFile.lastIndexOf("/");
            String strLabel = sFile.substring(0,lastPos);
            String strFileName = sFile.substring(lastPos+1,sFile.length());
            
            // Files are read from the label's batch copy: label "/s/avm_m_h1_7" and name "a" give
            // "/s/batch/avm_m_h1_7/a".
            String[] labelInfo = getLabelInfo(strLabel);
            sFile= labelInfo[1]+"/"+strFileName;

            try {
                File f = new File(sFile);
                FileInputStream fs = new FileInputStream(f);
                pfOut.setStream(fs);
                pfOut.m_size = f.length();
                m_volStatus.updateReads(getVolume(), 1);
                i++;
            } catch(Exception e) {
                err.append("Error="+e.getMessage() + ", File="+sFile);
                m_volStatus.updateError(getVolume(),"Get error :: "+e.getMessage());
                deleteGetTempFile(src);
                deleteGetTempFile(dst);
                return i;
            }
        }
        return -1;
    }
    @Override
    protected synchronized void handlePreparePut(asysTransact t, boolean multiple) {
        if(m_baseDir == null || m_baseDir.length() < 1) {
            m_parent.m_compLog.logMessage(516,
                "An error was reported during file transfer for a PUT operation (%1).", "Invalid base directory", "");
            m_parent.respond(t);
            return;
        }
        String avmHost = getAvamarHost();
        if(avmHost == null){
            m_parent.m_compLog.logMessage(516,
                                "An error was reported during file transfer for a PUT operation (%1).",
                                "There is no enabled AVAMAR Host.", "");
            m_parent.respond(t);
            return;
        }
        
        if(!multiple) {
            asysParmFile f = (asysParmFile) t.m_data;
            try {
                String szFile
                  = m_baseDir + "/" + AVAMAR_SINGLEFILE_PREFIX + avmHost +
                      AVAMAR_PREFIX_SEP + f.m_uniqueId.trim();
                
                File abstractFile
                  = new File(szFile);
        
                abstractFile.mkdirs();
                f.m_localFile = szFile + "/" + f.m_uniqueId;
            } catch (Exception e) {
                m_parent.m_compLog.logMessage(516,
                    "An error was reported during file transfer for a PUT operation (%1).", "Error at handlePreparePut()," +e.getMessage(), "");
                m_parent.respond(t);
                return;
            }
        } else {
            // Put Multiple
            asysParmList l = (asysParmList) t.m_data;
            String szFile;
            try {
                asysParmFile f = (asysParmFile) l.get(0);
                // One directory, named from the first entry's unique id, holds every file of the
                // list, so the whole list is archived under one label and one host.
                szFile
                  = m_baseDir + "/" + AVAMAR_MULTIFILE_PREFIX + avmHost +
                      AVAMAR_PREFIX_SEP + f.m_uniqueId.trim();
                
                File abstractFile
                  = new File(szFile);
        
                abstractFile.mkdirs();
            } catch (Exception e) {
                m_parent.m_compLog.logMessage(516,
                    "An error was reported during file transfer for a PUT operation (%1).", "Error at handlePreparePut()," +e.getMessage(), "");
                m_parent.respond(t);
                return;
            }
            for (int i = 0; i < l.count(); i++) {
                    asysParmFile f = (asysParmFile) l.get(i);
                    f.m_localFile = szFile + "/" + f.m_uniqueId;
            }
        }
        m_parent.respond(t);
    }
    @Override
    protected void handlePut(asysTransact t, boolean multiple){
        File cmdFile = new File(m_commandShell);
        if(!cmdFile.exists()){
            m_parent.m_compLog.logMessage(516,
                            "An error was reported during file transfer for a PUT operation (%1).", "Invalid shell command," + m_commandShell, "");
            m_volStatus.updateError(getVolume(),"Put error :: Invalid shell command,"+m_commandShell);
            m_parent.respond(t, 3, 516,
                            "An error was reported during file transfer for a PUT operation (%1).", "Invalid shell command," + m_commandShell);
            if (multiple)
                deletePutTempFile((asysParmList)t.m_data);
            else
                deletePutTempFile((asysParmFile)t.m_data);
            return;
        }
        StringBuffer err = new StringBuffer();
        // The type is reset before any answer so that respond reports this transaction as a normal
        // put result.
        t.m_type = 0;
    
        // A non-zero return code here means the data transfer had already failed; the error is
        // logged and answered without touching the archive.
        if (t.m_rCode != 0) {
            m_parent.m_compLog.logMessage(516,
                "An error was reported during file transfer for a PUT operation (%1).", t.m_errMsg, "");
            m_parent.respond(t);
            return;
        }
    
        // Check expiration
        if(m_retentionPeriod > -2){
            // The retention value, followed by "::", is placed in the description so it goes back
            // with the answer, for example "0::" when no retention is set.
            t.m_descr = Integer.toString(m_retentionPeriod)+"::";
        }
    
        if (multiple) {
            asysParmList l = (asysParmList) t.m_data;
            boolean hadProblem = false;
            for (int i = 0; i < l.count(); i++) {
                asysParmFile pf = (asysParmFile) l.get(i);
                // A finalize failure answers with 506 and sets hadProblem, which skips the archive
                // step but still removes the staging directory below.
                if (!pf.finalizeFile(err)) {
                    m_parent.respond(t, 3, 506,
                            "An error occurred creating or writing a new file for a PUT operation (%1).", err.toString());
                    m_volStatus.updateError(getVolume(),"Put error :: "+err.toString());
                    hadProblem = true;
                    break;
                }
                if (pf.m_filters.length() > 0) {
                    if (handlePutFilter(t, pf.m_localFile, pf.m_filters, pf.m_filterParms,
                                null, i) != true) {
                            m_volStatus.updateError(getVolume(),"Put error :: Filter");
                    
                      deletePutTempFile(l);
                      return;
                    }
                    // After a filter has rewritten the staged file, its new length is appended to
                    // m_targetVol, for example "vol1::AFTER::2048"; the length is truncated to
                    // int.
                    File changed = new File(pf.m_localFile);
                    if (changed.exists()) {
                        pf.m_targetVol = pf.m_targetVol + "::AFTER::" +
                                            Integer.toString((int)changed.length());
                    }
                }
            }
            if (hadProblem == false) {
                // Without problem, Let's do putMultiple()
                int rc = EMCAvamarPut(l, err);
                if (rc != 0) {
                    m_volStatus.updateError(getVolume(),"Put error :: "+err.toString());
                    t.m_errMsg = err.toString();
                    setError(t, 516);
                } else {
                    m_volStatus.updateWrites(getVolume(), l.count());
                    m_parent.respond(t);
                }
            }
            deletePutTempFile(l);
        } else {
            asysParmFile f = (asysParmFile) t.m_data;
            if (!f.finalizeFile(err)) {
                    m_parent.respond(t, 3, 506,
                        "An error occurred creating or writing a new file for a PUT operation (%1).", err.toString());
                m_volStatus.updateError(getVolume(),"Put error :: "+err.toString());
            } else {
                if (f.m_filters.length() > 0) {
                    if (handlePutFilter(t, f.m_localFile, f.m_filters, f.m_filterParms,
                                null, 0) != true) {
                        deletePutTempFile(f);
                        return;
                    }
                    File changed = new File(f.m_localFile);
                    if (changed.exists()) {
                        f.m_targetVol = f.m_targetVol + "::AFTER::" +
                                            Integer.toString((int)changed.length());
                    }
                }
                int rc = EMCAvamarPut(f, err);
                if (rc == 0) {
                    m_volStatus.updateWrites(getVolume(), 1);
                    m_parent.respond(t);
                } else {
                    m_volStatus.updateError(getVolume(),"Put error :: "+err.toString());
                    t.m_errMsg = err.toString();
                    setError(t, 516);
                }
                deletePutTempFile(f);
            }
        }
    }
    
    @Override
    protected void handleDelete(asysTransact t, boolean multiple) {    
        if (!multiple) {
            asysParmFile pf = (asysParmFile) t.m_data;
            try {
                StringBuffer err = new StringBuffer();
                // EMCAvamarDelete sends only the label derived from the key, so the command
                // targets the whole staging directory the file was archived from.
                int ret = EMCAvamarDelete(pf, err);
                if(ret == EMC_OK){
                    // handleTransResponse answers only when t.m_flags is 2; otherwise a success is
                    // silent and an error is only logged.
                    handleTransResponse(t, 0, 0, "", "", "");
                    m_volStatus.updateDeletes(getVolume(), 1);
                } else {
                    t.m_errMsg = err.toString();
                    setError(t, 508);
                    m_volStatus.updateError(getVolume(),"Delete error");
                }
            } catch (Exception e) {
                handleTransResponse(t, 3, 508,
                    "An error occurred deleting the file %1 from the archive (%2).", pf.m_key, e.getMessage());
                m_volStatus.updateError(getVolume(),"Delete error :: "+e.getMessage());
            }
        } else {
            asysParmList l = (asysParmList) t.m_data;
            // Deletes stop at the first failure; entries before it are already counted as deleted
            // and are not restored.
            for (int i = 0; i < l.count(); i++) {
                asysParmFile pf = (asysParmFile) l.get(i);
                try {
                    StringBuffer err = new StringBuffer();
                    int ret = EMCAvamarDelete(pf, err);
                    if(ret == EMC_OK){
                        m_volStatus.updateDeletes(getVolume(), 1);
                    } else {
                        t.m_errMsg = err.toString();
                        setError(t, 508);
                        m_volStatus.updateError(getVolume(),"Delete error");
                        return;
                    }
                } catch (Exception e) {
                    handleTransResponse(t, 3, 508,
                        "An error occurred deleting the file %1 from the archive (%2).", pf.m_key, e.getMessage());
                    m_volStatus.updateError(getVolume(),"Delete error :: "+e.getMessage());
                    return;
                }
            }    
            // The list is answered once: after the first failure, or when every entry is deleted.
            handleTransResponse(t, 0, 0, "", "", "");
        }    
        return;    
    }
    @Override
    protected void handleHealthStatus(asysTransact t) {
        // Appends one status vector to the list in t.m_data: "1" with a normal message when every
        // host passes, otherwise "5" with the names of the failing hosts.
        asysParmList l = (asysParmList) t.m_data;
        asysParmVector v = new asysParmVector();
        StringBuffer err = new StringBuffer();
        
        int ret = EMCAvamarStatus(err);
        if(ret == EMC_OK)
            v.setValues(m_parent.m_type, m_parent.m_name, "running normally...", "1");
        else
            v.setValues(m_parent.m_type, m_parent.m_name, err.toString(), "5");
        l.add(v);
    
        m_parent.respond(t);
    }
    /**
     * With t.m_flags equal to 2 the caller waits for an answer, so success or error is sent back;
     * with any other flag only errors are written to the component log.
     */
    private void handleTransResponse(asysTransact t, int err, int msg, String smsg, String ins1, String ins2) {
        if (t.m_flags == 2) {
            if (err == 0) {
              m_parent.respond(t);
            } else {
              m_parent.respond(t, err, msg, smsg, ins1, ins2);
            }
        } else if (err != 0) {
            m_parent.m_compLog.logMessage(msg, smsg, ins1, ins2);
        }
    }
    /**
     * Fixed name under which every read, write, delete and error of this agent is counted in
     * m_volStatus.
     */
    private String getVolume()
    {
        return "EMCAvamar";
    }
    private void setError(asysTransact t, int errNum)
    {
        // Marks the transaction as failed (return code 3) and then picks the message text and
        // inserts that match errNum.
        t.m_rCode = 3;
            int nMsgNbr = 0;
        String szMsg = "";
        String szIns1 = "";
        String szIns2 = "";
        String szKey = "";
     
        asysParmFile pf = null;
        // Classes are compared by exact name, so subclasses of these parameter types fall through
        // to an empty key.
        if ((t.m_data != null) && (t.m_data.getClass().getName().equals("com.melrelix.base.asysParmFile")))
        {
          pf = (asysParmFile)t.m_data;
          szKey = pf.m_key;
        }
        else if (((t.m_data != null) && (t.m_data.getClass().getName().equals("com.melrelix.base.asysParmList"))) ||
                 ((t.m_parm != null) && (t.m_parm.getClass().getName().equals("com.melrelix.base.asysParmList"))) ||
                 ((t.m_parm != null) && (t.m_parm.getClass().getName().equals("com.melrelix.base.asysParmNameValue"))))
        {
        // For list and name/value requests, the key is the text after the last "#" in the error
        // message, which is cut off there: "timeout#/a/b" becomes message "timeout" and key
        // "/a/b". With no "#", the whole message is used as the key.
        szKey = t.m_errMsg;
        int nPos = szKey.lastIndexOf("#");
        try
             {
        if (nPos >= 0)
        {
          szKey = szKey.substring(nPos+1);
          t.m_errMsg = t.m_errMsg.substring(0, nPos);
        }
             }
        catch (Exception e)
             {
             }
        }
    
        nMsgNbr = errNum;
        // Only 508, 516 and 505 get message text; any other number is answered with an empty
        // message.
        switch (errNum)
        {
        case 508 :
          szMsg = "An error occurred deleting the file %1 from the archive (%2).";
          szIns1 = t.m_errMsg;
          szIns2 = szKey;
          break;
        case 516 :
          szMsg = "An error was reported during file transfer for a PUT operation (%1).";
          szIns1 = t.m_errMsg;
          szIns2 = szKey;
          break;
        case 505 :
          szMsg = "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).";
          szIns1 = t.m_errMsg;
          szIns2 = szKey;
          break;
        default:
          break;
        }
        handleTransResponse(t, 3, nMsgNbr, szMsg, szIns1, szIns2);
    }
    private String[] getLabelInfo(String labelDir){
        // Returns the label name and a batch directory beside the label, creating the batch parent
        // if needed: "/s/avm_m_h1_7" gives ["avm_m_h1_7", "/s/batch/avm_m_h1_7"].
        String[] retVal = new String[2];
        
        int pos = labelDir.lastIndexOf("/");
        retVal[0] = labelDir.substring(pos+1,labelDir.length());
        
        String strBatchBase = labelDir.substring(0,pos)+"/batch";
        
        File batchBase = new File(strBatchBase);
        if(!batchBase.exists())
            batchBase.mkdirs();
        
        retVal[1] = strBatchBase + "/"+retVal[0];
        
        return retVal;
    }
    // Avamar Functions
    private int EMCAvamarPut(Object dstObject, StringBuffer err) {
        int rCode = EMC_OK;
        int iRetention = 0;
        // Retention is converted from seconds to whole days, truncating: 2592000 gives 30 and
        // 100000 gives 1; zero or negative values send 0.
        if(m_retentionPeriod <= 0)
            iRetention = 0;
        else
            iRetention = m_retentionPeriod/(24*60*60);
        
        if(dstObject instanceof asysParmFile){
            // Put into the Avamar, Single file.
            asysParmFile pf = (asysParmFile)dstObject;
            String tmpStr = pf.m_localFile;
            // The key is set to the staged path so that later get, check and delete calls derive
            // the same label and host from it.
            pf.m_key = pf.m_localFile;
            int pos = tmpStr.lastIndexOf("/");
            String destDir = tmpStr.substring(0,pos);
            
            pos = destDir.lastIndexOf("/");
            String strLabel = destDir.substring(pos+1,destDir.length());
            
            rCode = doCLi(new String[] {"create", Integer.toString(iRetention), destDir}, strLabel, err);
        } else if(dstObject instanceof asysParmList){
            // Put into the Avamar, multiple files with a label.
            asysParmList pl = (asysParmList)dstObject;
            asysParmFile pf = (asysParmFile)pl.get(0);
            String tmpStr = pf.m_localFile;
            int pos = tmpStr.lastIndexOf("/");
            String destDir = tmpStr.substring(0,pos);
            
            pos = destDir.lastIndexOf("/");
            String strLabel = destDir.substring(pos+1,destDir.length());
            
            rCode = doCLi(new String[] {"create", Integer.toString(iRetention), destDir}, strLabel, err);
            
            // Every entry's key becomes its staged path, whatever rc the create run returned.
            for (int i=0; i<pl.count(); i++){
                asysParmFile tmpPf = (asysParmFile)pl.get(i);
                tmpPf.m_key = tmpPf.m_localFile;
            }
        }
            
        return rCode;
    }
    /**
     * Returns 0 once the file at pf.m_key is present locally. It reuses an earlier extract when it
     * is recorded in m_tempGetFilePool and still on disk, waits when another thread's extract is
     * recorded in m_tempGetFilePoolOngoing, and otherwise runs the extract itself.
     */
    private int EMCAvamarGet(asysParmFile pf, StringBuffer err){
        String sFile = pf.m_key;
        boolean isExist = false;
        boolean isExistOngoing = false;
        int rc = 0;
        try {
            synchronized(m_tempGetFilePool){
                isExist = m_tempGetFilePool.containsKey(sFile);
                if(isExist) {
                    File temp = new File(sFile);
                    isExist = temp.exists();
                }
            }
            // The check and the registration happen under one lock, so only the first thread to
            // ask for a path marks it as in progress and runs the extract.
            synchronized (m_tempGetFilePoolOngoing) {
                isExistOngoing = m_tempGetFilePoolOngoing.containsKey(sFile);
                if (isExistOngoing == false) {
                  m_tempGetFilePoolOngoing.put(sFile, new Long(asysAgent.getCurrentTimeMillis()));
                }
            }
            if ((isExist == false) && (isExistOngoing == true)) {
                boolean isDone = false;
                int cnt;
                // Polls once a second for the other thread to record the finished file; after
                // m_tryCnt polls without it, the call fails with -1.
                for (cnt = 0; ((isDone == false) && (cnt < m_tryCnt)); cnt++) {
                    Thread.sleep(1000);
                    if (m_tempGetFilePool.containsKey(sFile)) {
                        isDone = true;
                    }
                }
                if ((isDone == false) && (cnt >= m_tryCnt)) {
                    err.append("Other thread is trying to get the same file from Webdav. Please,try again.");
                    return -1;
                }
            }
            if ((isExist == false) && (isExistOngoing == false)) {
                int pos = sFile.lastIndexOf("/");
                String destDir = sFile.substring(0,pos);
                pos = destDir.lastIndexOf("/");
                String strLabel = destDir.substring(pos+1,destDir.length());
                // The file is extracted into its own parent directory, whose name is the label;
                // for example "/s/avm_s_h1_ABC/ABC" runs "extract" with destination
                // "/s/avm_s_h1_ABC" and label "avm_s_h1_ABC".
                rc = doCLi(new String[] {"extract", sFile, destDir}, strLabel, err);
            }
            // The in-progress mark is cleared whether the extract succeeded or not, so a later
            // request can try again.
            synchronized (m_tempGetFilePoolOngoing) {
                m_tempGetFilePoolOngoing.remove(sFile);
            }
            // Only a successful run is recorded as done, which is what waiting threads poll for.
            if (rc == 0) {
                synchronized (m_tempGetFilePool) {
                  m_tempGetFilePool.put(sFile, new Long(asysAgent.getCurrentTimeMillis()));
                }
            }
        } catch(Exception e) {
            // The in-progress mark is also cleared when an exception occurs, so no other thread
            // keeps polling for this path.
            synchronized (m_tempGetFilePoolOngoing) {
                m_tempGetFilePoolOngoing.remove(sFile);
            }
            rc = -1;
            err.append("asysAgentArMediaAvamar.getContent(), " + e.getClass() + ", " + e.getMessage());
        }
        return rc;
      }
    private int EMCAvamarLabelGet(String labelDir, StringBuffer err) {
        String[] labelInfo = getLabelInfo(labelDir);

        // The whole label is extracted into its batch directory; on success the directory is
        // recorded with a timestamp in m_tempDeletePool.
        int rc = doCLi(new String[] {"extract", labelDir, labelInfo[1]}, labelInfo[0], err);
        
        if(rc == EMC_OK) {
            synchronized(m_tempDeletePool) {
                m_tempDeletePool.put(labelInfo[1], new Long(asysAgent.getCurrentTimeMillis()));
            }
        }
        
        return rc;
    }
    private int EMCAvamarCheck(String fileLoc, StringBuffer msg) {
        int rCode = EMC_OK;
        // Search file from the Avamar with "search" option.
        // return to TSM with collected information.
        int pos = fileLoc.lastIndexOf("/");
        String destDir = fileLoc.substring(0,pos);
        pos = destDir.lastIndexOf("/");
        String strLabel = destDir.substring(pos+1,destDir.length());
        // fileLoc contains whole path.
        rCode = doCLi(new String[] {"search", fileLoc}, strLabel, msg);
        return rCode;
    }
    private int EMCAvamarDelete(asysParmFile pf, StringBuffer err) {
        int rCode = EMC_OK;
        String fileLoc = pf.m_key;
        int pos = fileLoc.lastIndexOf("/");
        String destDir = fileLoc.substring(0,pos);
        pos = destDir.lastIndexOf("/");
        String strLabel = destDir.substring(pos+1,destDir.length());
        // Goes through the string overload, which splits "delete" into a one-element argument
        // array before the label is added.
        rCode = doCLi("delete", strLabel, err);
        return rCode;
    }
    private int EMCAvamarStatus(StringBuffer msg){
        int rCode = EMC_OK;
        int statusSum = 0;
        // Each host gets a status run with the label "avm_c_<host>_dummy"; index 2 of that label
        // is the host, and because it has neither put prefix, doCLi does not pass it to the
        // script.
        for(int i=0; i<m_hostList.size(); i++){
            StringBuffer sb = new StringBuffer();
            String strHost = (String)m_hostList.get(i);
            rCode = doCLi("status","avm_c_"+ strHost +"_dummy",sb);
            if(rCode == EMC_OK)
                statusSum++;
            else{
                if(msg.length() > 0)
                    msg.append(",");
                msg.append(strHost+" abnormal");
            }
        }
        // The overall result is an error if any host failed, even when the last host passed: with
        // hosts h1,h2 and h1 failing, msg is "h1 abnormal" and 11 is returned.
        if(statusSum != m_hostList.size())
            rCode = EMC_AVAMAR_ERROR;
        return rCode;
    }
    /**
     * Reads and discards a stream on a daemon thread so that a process writing a lot to stderr
     * cannot fill that pipe and stall while stdout is being read, and so the reader does not keep
     * the JVM alive.
     */
    private static void drainStream(final InputStream in) {
        Thread drainer = new Thread() {
            public void run() {
                try {
                    byte[] buf = new byte[1024];
                    while (in.read(buf) != -1) { }
                } catch (Exception e) {
                } finally {
                    try { in.close(); } catch (Exception e) { }
                }
            }
        };
        drainer.setDaemon(true);
        drainer.start();
    }
    /**
     * Splits the command on whitespace, so an argument containing spaces would become several
     * arguments; only used with single-word commands such as "delete" and "status".
     */
    public int doCLi(String cmd, String strLabel, StringBuffer errBuff) {
        StringTokenizer st = new StringTokenizer(cmd);
        String[] cmdArgs = new String[st.countTokens()];
        for (int i = 0; st.hasMoreTokens(); i++)
            cmdArgs[i] = st.nextToken();
        return doCLi(cmdArgs, strLabel, errBuff);
    }
    /**
     * Runs the script once for one host and returns EMC_OK, EMC_AVAMAR_ERROR or
     * BUSINESS_PROC_ERROR, putting a message (or, for a search, the file size) into errBuff.
     */
    private int doCLi(String[] cmdArgs, String strLabel, StringBuffer errBuff) {
        StringBuffer cmdBuff = new StringBuffer();
        for (int i = 0; i < cmdArgs.length; i++) {
            if (i > 0)
                cmdBuff.append(" ");
            cmdBuff.append(cmdArgs[i]);
        }
        // The joined text is used only to tell search and status runs apart; the process itself
        // gets the separate arguments.
        String cmd = cmdBuff.toString();
        int ret = EMC_OK;
        String hostName = "";
        try {
            // The log file name includes the thread name so that concurrent runs write to
            // different files; the script receives the bare name, while this method appends to the
            // copy in m_errLogDir.
            String errFile = "AVAMAR_LOG_"+Thread.currentThread().getName()+".log" ;
            String errFileName = m_errLogDir +"/" + errFile;
            
            // extract hostname
            String[] strTmps = strLabel.split("_");
            hostName = strTmps[2];
            
            Process p = null;
            boolean isSearchCmd = false;
            boolean isStatusCmd = false;
            // The host stays locked until the script has exited; each later path (launch failure,
            // normal end, exception) calls unLockAvamarHost.
            boolean isLockingSuccess = lockAvamarHost(hostName);
            if(!isLockingSuccess) {
                ret = BUSINESS_PROC_ERROR;
                errBuff.append("AVAMAR Host, "+hostName +" had not been allowed. Try again!");
                return ret;
            }
            
            // A host without a configured location gets null here, which String.valueOf below
            // turns into the text "null".
            String hostLoc = (String)m_hostLocs.get(hostName);
            
            // Check cmd
            if(cmd.indexOf("search") > -1)
                isSearchCmd = true;
            else if(cmd.indexOf("status") > -1)
                isStatusCmd = true;
            
            // each argument is passed separately, so file paths with spaces stay intact.
            ArrayList cmdList = new ArrayList();
            cmdList.add(m_commandShell);
            cmdList.add(String.valueOf(hostLoc));
            cmdList.add("/" + hostName);
            for (int i = 0; i < cmdArgs.length; i++)
                cmdList.add(cmdArgs[i]);
            if(strLabel!= null && (strLabel.indexOf(AVAMAR_SINGLEFILE_PREFIX) > -1 || strLabel.indexOf(AVAMAR_MULTIFILE_PREFIX) > -1))
                cmdList.add(strLabel);
            cmdList.add(errFile);
            String[] cmdArray = (String[])cmdList.toArray(new String[cmdList.size()]);
            // The joined form only feeds the error message when the launch fails.
            StringBuffer totalCmd = new StringBuffer();
            for (int i = 0; i < cmdArray.length; i++) {
                if (i > 0)
                    totalCmd.append(" ");
                totalCmd.append(cmdArray[i]);
            }
            try{
                p = Runtime.getRuntime().exec(cmdArray);
            } catch(Exception ex){
                unLockAvamarHost(hostName);
                errBuff.append("Could not execute the command (" + totalCmd + ")"+ex.getMessage());
                ret = BUSINESS_PROC_ERROR;
                return ret;
            }
            
            // Closing stdin gives the script end-of-input at once, so it cannot block waiting for
            // data.
            try { p.getOutputStream().close(); } catch (Exception ex) { }
            drainStream(p.getErrorStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String lastLine = "";
            String fileInfoLine = "";
            String statusInfoLine = "";
            String line = "";
            int lineCnt = 0;
            // logging
            StringBuffer printOut = new StringBuffer();
            try {
                // All output is kept for the error log; the last line decides success, a search
                // keeps the last line containing the marker "<5538>", and a status run keeps the
                // first line.
                while ((line = br.readLine()) != null) {
                    printOut.append(line+"\r\n");
                    lastLine = line;
                    if(isSearchCmd){
                        if(line.indexOf("<5538>") > -1) // Success!!
                            fileInfoLine = line;
                    }
                    if(isStatusCmd){
                        if(lineCnt == 0)
                            statusInfoLine = line;
                    }
                    lineCnt++;
                }
            } finally {
                br.close();
            }
            // The process is waited for before the host is released, so the next run on this host
            // starts only after this one has ended; the exit status itself is not used.
            p.waitFor();
            unLockAvamarHost(hostName);
            // Output with no lines, or an empty last line, gives no verdict and is reported as
            // BUSINESS_PROC_ERROR.
            if(lastLine == null || lastLine.equals("")){
                errBuff.append("Could not read the result message of AVAMAR.");
                ret = BUSINESS_PROC_ERROR;
                return ret;
            }
            // Success means the last line contains "EXIT CODE 0: SUCCESS" in any case; otherwise
            // the whole output is appended to the thread's log file and errBuff points to it.
            if(lastLine.toUpperCase().indexOf("EXIT CODE 0: SUCCESS") < 0){
                ret = EMC_AVAMAR_ERROR;
                errBuff.append("Check -> "+errFileName);
                // Write down into the error file
                BufferedWriter outBuff = new BufferedWriter(new FileWriter(errFileName,true));
                outBuff.write(printOut.toString(),0,printOut.length());
                outBuff.flush();
                outBuff.close();
            } else if(isSearchCmd && fileInfoLine.length() > 0){
                // return file size
                String[] tmp = fileInfoLine.split(",");
                String fSize = tmp[tmp.length-1];
                fSize = fSize.toUpperCase();
                int pos = fSize.indexOf("BYTES");
                fSize = fSize.substring(0,pos-1);
                errBuff.append(fSize.trim());
            } else if(isStatusCmd && statusInfoLine.length() > 0){
                // A status run passes only if its first output line contains "CLIENT AGENT IS
                // RUNNING"; otherwise the output is logged as for a failed command.
                if(statusInfoLine.toUpperCase().indexOf("CLIENT AGENT IS RUNNING") < 0){
                    ret = EMC_AVAMAR_ERROR;
                    errBuff.append("Check -> "+errFileName);
                    // Write down into the error file
                    BufferedWriter outBuff = new BufferedWriter(new FileWriter(errFileName,true));
                    outBuff.write(printOut.toString(),0,printOut.length());
                    outBuff.flush();
                    outBuff.close();
                }
            }
        } catch (Exception e) {
            // Any exception, including one from reading the output or writing the log, releases
            // the host and is reported as BUSINESS_PROC_ERROR with its message.
            unLockAvamarHost(hostName);
            errBuff.append(e.getMessage());
            ret = BUSINESS_PROC_ERROR;
        }
        return ret;
    }
}
