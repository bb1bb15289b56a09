/*
 * Archive media agent that stores files as clips in a pool reached through the FPLibrary API, and
 * serves get, put, delete, exists, retention-update, health and space requests. A put of several
 * files joins them into one temporary batch file that is written as the blob of a single clip, and
 * each file's key becomes the clip id plus its byte offset. A get fetches the whole blob, or with
 * partial reads only the element's range, into BASEDIR/GET, cuts the element out into its own file
 * and gives the caller a stream to it. Two maps from the parent class, m_tempGetFilePool and
 * m_tempGetFilePoolOngoing, let concurrent threads reuse fetched files and wait for fetches in
 * progress. One pool connection is shared through m_scheduler, opened lazily by whichever handler
 * first finds the Centera field null, and pool errors are mapped to message numbers by setError.
 */
package com.melrelix.agents.archive;

import com.filepool.fplibrary.FPClip;
import com.filepool.fplibrary.FPFileInputStream;
import com.filepool.fplibrary.FPLibraryErrors;
import com.filepool.fplibrary.FPLibraryException;
import com.filepool.fplibrary.FPPool;
import com.filepool.fplibrary.FPPoolInfo;
import com.filepool.fplibrary.FPTag;
import com.melrelix.agents.asysAgent;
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
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * EMC Centera Archive Media Agent.
 */
public class asysAgentArMediaEMCCenteraBatchCache extends asysAgentArMedia
   implements FPLibraryErrors
{
/* Base directory for temporary files when sending and receiving
   from EMC Centera */
private String m_baseDir = "";

/**
 * Pool addresses from POOLADDRLIST, trimmed and with empty entries dropped; it stays null when the
 * list yields none, and EMCCenteraPut then returns EMC_NO_POOL_SPECIFIED.
 */
private String[] m_addrList = null;

/**
 * Full POOLADDRLIST text, including anything after '?'; when it holds a '?' after its first
 * character, openPool and the health check pass this whole string to FPPool instead of m_addrList.
 */
private String m_addrStr = "";

/**
 * When true (BLOBPARTIALREAD=TRUE), gets read only the element's byte range from the blob straight
 * into GET/<uniqueId>, instead of fetching the whole blob and cutting the element out with
 * doShredding.
 */
private boolean m_isBlobPartialRead = false;

/**
 * Turns on the pool's collisionavoidance option in openPool; only C_AVOIDANCE=FALSE clears it.
 */
private boolean m_isCollisionAvoidance = true;

/**
 * Pool buffersize option in bytes; 0 means the option is not set.
 */
private int m_bufferSize = 0;

/**
 * Pool timeout option in milliseconds; 0 means the option is not set.
 */
private int m_timeOut = 0;

/**
 * Number of parsed addresses; EMCCenteraPut uses it as its total number of write attempts.
 */
private int m_poolCount = 0;

/* Whether to delete temporary files when done with them */
private boolean m_tempDel = true;

/**
 * Shared pool handle taken from m_scheduler.m_conMngr by openPool; each handler calls openPool
 * first when it is null.
 */
private FPPool Centera = null;
    
// Error codes 
private static final int EMC_OK = 0;
/**
 * Local result codes returned by the EMCCentera* helpers and turned into message numbers by
 * setError; library error codes can also reach setError and fall to its default case.
 */
private static final int EMC_INV_FILEKEY = 1;
private static final int EMC_INV_CCLIP = 2;
private static final int EMC_INV_TAGNAME = 3;
private static final int EMC_CHECKFILE_FAILED = 4;
private static final int EMC_DELETE_FAILED = 5;
private static final int EMC_READ_FAILED = 6;
private static final int EMC_OPENPOOL_FAILED = 7;
private static final int EMC_WRITE_FAILED = 8;
private static final int EMC_NO_POOL_SPECIFIED = 9;
private static final int EMC_SERVER_ERROR = 10;
private static final int EMC_UPDRETENTION_ERROR = 11;


    
    
    
    
/**
 * Called when the agent is constructed to initialize it.
 *
 * @param parms  Initialization parameters 
 * from the <strong>conf.xml</strong> file for this agent.
 */
protected void initialize (Hashtable parms)
throws Exception
{
// BASEDIR is the root of the GET and PUT subdirectories; a missing or blank value leaves m_baseDir
// empty, so the temporary paths become /GET/... and /PUT/... .
m_baseDir = (String) parms.get ("BASEDIR");
if (m_baseDir != null && m_baseDir.trim().length() > 0)
{
    try {
        // A trailing slash is removed so paths built as m_baseDir + "/GET/" have no double slash;
        // errors while creating the directories are swallowed.
        if (m_baseDir.charAt(m_baseDir.length()-1) == '/')
          m_baseDir = m_baseDir.substring (0, m_baseDir.length()-1);
          String szFile = m_baseDir + "/GET";
          File abstractFile = new File (szFile);
          abstractFile.mkdirs();
          szFile = m_baseDir + "/PUT";
          abstractFile = new File (szFile);
          abstractFile.mkdirs();
    } catch (Exception e) {
    }
}    
else
    m_baseDir = "";


// POOLADDRLIST is a comma list; the part from the first '?' onwards is kept only in m_addrStr.
// Example: "hostA, ,hostB?opts" gives m_addrList {"hostA","hostB"} and m_poolCount 2. A '?' at
// index 0 is not treated as a separator, so the whole text is tokenized.
String szTmp = (String) parms.get("POOLADDRLIST");
if (szTmp != null)
{
    m_addrStr = szTmp;
    Vector v = new Vector();
    StringTokenizer st = null;
    
    int pos = -1;
    if ((pos=szTmp.indexOf('?')) > 0)
    {
        String tmpStr = szTmp.substring(0,pos);
        st = new StringTokenizer(tmpStr,",");
    }
    else
        st = new StringTokenizer(szTmp,",");
        
    while (st.hasMoreTokens())
    {
        String addr = st.nextToken();
        if (addr != null && addr.trim().length() > 0)
        {
            addr = addr.trim();
            v.addElement(addr);
        }
    }
    
    if (v.size() > 0)
    {
        m_poolCount = v.size();
        m_addrList = new String[v.size()];
        for (int i = 0; i < v.size(); i++)
            m_addrList[i] = (String) v.get(i);
    }
}

// POOLBUFFERSIZE is given in kilobytes; values below 4 or text that does not parse leave the
// option unset. Example: 64 becomes 65536 bytes.
szTmp = (String) parms.get ("POOLBUFFERSIZE");
if (szTmp != null)
{
    try
    {
        m_bufferSize = Integer.parseInt(szTmp);
        if (m_bufferSize < 4)
            m_bufferSize = 0;
        else
            m_bufferSize = m_bufferSize * 1024;
    }
    catch (Exception e)
    {
        m_bufferSize = 0;       
    }
}

// TIMEOUT is given in seconds with a floor of 60; lower values or text that does not parse leave
// the option unset. Example: 90 becomes 90000 ms.
szTmp = (String) parms.get ("TIMEOUT");
if (szTmp != null)
{
    try
    {
        m_timeOut = Integer.parseInt(szTmp);
        if (m_timeOut < 60)
            m_timeOut = 0;
        else
            m_timeOut *= 1000;
    }
    catch (Exception e)
    {
        m_timeOut = 0;      
    }
}

// RETENTION sets the inherited m_retentionPeriod, which EMCCenteraPut applies to each new clip
// when it is not 0; a value that does not parse becomes 0, so no period is set.
szTmp = (String) parms.get ("RETENTION");
if (szTmp != null)
{
    try {m_retentionPeriod = Integer.parseInt(szTmp);} catch (NumberFormatException nfe) {m_retentionPeriod=0;}
}

/* Optional agent setting TEMPDEL controls deletion of any temporary
   files created by filters or by the retrieve from EMC Centera process.
   Defaults to true if not set. */
String tDel = (String) parms.get ("TEMPDEL");
if (tDel != null && tDel.equalsIgnoreCase("FALSE"))
   m_tempDel = false;


// These flags are compared case-insensitively and change from their defaults only on the exact
// opposite word; any other value keeps the default.
String blobPartialRead = (String) parms.get ("BLOBPARTIALREAD");
if (blobPartialRead != null && blobPartialRead.equalsIgnoreCase("TRUE"))
   m_isBlobPartialRead = true;

String collisionavoidance = (String) parms.get ("C_AVOIDANCE");
if (collisionavoidance != null && collisionavoidance.equalsIgnoreCase("FALSE"))
   m_isCollisionAvoidance = false;

}

/**
 * Called when the agent is to be terminated.
 */     
protected void terminate()
{
    // Forgets all cached and in-progress GET entries before the files themselves are removed
    // below.
    m_tempGetFilePool.clear();
    m_tempGetFilePoolOngoing.clear();
    // Releases this agent's share of the pool; the handle is closed only once no other agent on
    // the scheduler still counts as a user.
    if (Centera != null)
    {
        closePool(Centera);
    }
    
    // Deletes only plain files directly inside GET and PUT; subdirectories and the two directories
    // themselves are kept.
    String szFile = m_baseDir + "/GET";
    File f = new File(szFile);
    if (f.isDirectory())
    {
       File[] files = f.listFiles();

       for (int i=0; i<files.length; i++) 
       {
        if (files[i].isFile())
        {
            File f2 = files[i].getAbsoluteFile();
            f2.delete();
        }
       }
    }
    
    szFile = m_baseDir + "/PUT";
    f = new File(szFile);
    if (f.isDirectory())
    {
       File[] files = f.listFiles();

       for (int i=0; i<files.length; i++) 
       {
        if (files[i].isFile())
        {
            File f2 = files[i].getAbsoluteFile();
            f2.delete();
        }
       }
    }
}

/**
 * Deletes the temporary GET files of all entries in the list,
 * closing their streams first.
 */
private void deleteGetTempFile(asysParmList l)
{
    // With TEMPDEL=FALSE nothing is deleted and the cache map keeps all its entries.
    if (!m_tempDel)
       return;
       
    for(int i=0; i<l.count(); i++)
    {  
        asysParmFile pf = (asysParmFile) l.get(i);
        try
        {
            File f = new File (pf.m_srcFile);
            if (f.exists())
            {
                // The stream handed to the caller is closed before the delete, since an open
                // stream can keep the file from being removed on some platforms.
                if(pf.m_stream != null)
                    pf.m_stream.close();
    
                boolean resDel = f.delete();
                // The cache entry is dropped only when the delete succeeded, so a file that could
                // not be removed is still found and reused by later gets.
                if (resDel)
                {
                    synchronized(m_tempGetFilePool)
                    {
                        m_tempGetFilePool.remove(pf.m_srcFile);
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }
}    

/**
 * Deletes the temporary GET file of the entry, closing its
 * stream first.
 */
private void deleteGetTempFile(asysParmFile pf)
{
    // Same steps as the list form for one entry; any failure, including an error while closing the
    // stream, is swallowed and leaves the cache entry in place.
    if (!m_tempDel)
       return;
       
    try
    {
        File f = new File (pf.m_srcFile);
        if (f.exists())
        {
            if(pf.m_stream != null)
                pf.m_stream.close();

           boolean resDel = f.delete();
           if (resDel)
           {
                synchronized(m_tempGetFilePool)
                {
                    m_tempGetFilePool.remove(pf.m_srcFile);
                }
           }
        }
    }
    catch (Exception e)
    {
    }
    
}
    
    /**
     * Deletes each entry's PUT-side local file; when a delete fails it is retried up to 100 more
     * times, 100 ms apart, so one file can hold the loop for about ten seconds.
     */
    private void deletePutTempFile(asysParmList l)
    {
        if (!m_tempDel)
            return;
        
        for(int i=0; i<l.count(); i++) {
            asysParmFile pf = (asysParmFile) l.get(i);
            try
            {
                File f = new File (pf.m_localFile);
                int cntLoop = 0;
                if (f.exists())
                {
                    boolean resDel = f.delete();
                    while(!resDel && cntLoop < 100)
                    {
                        try
                        {
                            Thread.sleep(100);
                        }
                        catch(Exception e){}
                        resDel = f.delete();
                        cntLoop++;
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
    }
    
    /**
     * Single-entry form of the list variant with the same budget of 100 extra attempts.
     */
    private void deletePutTempFile(asysParmFile pf)
    {
        if (!m_tempDel)
            return;
        
        try
        {
            File f = new File (pf.m_localFile);
            int cntLoop = 0;
            if (f.exists())
            {
                boolean resDel = f.delete();
                while(!resDel && cntLoop < 100)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch(Exception e){}
                    resDel = f.delete();
                    cntLoop++;
                }
            }
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Makes sure the blob file sFile is present in GET, fetching it at most once across threads.
     * m_tempGetFilePool maps files already fetched to the time they were added, and
     * m_tempGetFilePoolOngoing marks files being fetched. Returns 0 on success, -1 after a timeout
     * or exception, or the code from EMCCenteraBundleGet.
     */
    private int getBundleContent(asysParmFile pf, String sFile, StringBuffer err)
    {
        boolean isExist = false;
        boolean isExistOngoing = false;
        int rc = 0;
        try
        {
            // A map entry counts only when the file is also still on disk.
            synchronized(m_tempGetFilePool)
            {
                isExist = m_tempGetFilePool.containsKey(sFile);
                if (isExist)
                {
                   File temp = new File (sFile);
                   isExist  = temp.exists();
                }
            }
            
            // Checking and claiming the in-progress mark happen under one lock, so of two threads
            // asking for the same file only the first claims the fetch.
            synchronized(m_tempGetFilePoolOngoing)
            {
                isExistOngoing = m_tempGetFilePoolOngoing.containsKey(sFile);
                if (!isExistOngoing)
                    m_tempGetFilePoolOngoing.put(sFile, new Long(asysAgent.getCurrentTimeMillis()));
            }
            
            // Another thread is fetching this file: the done map is polled once a second for up to
            // 600 tries, about ten minutes, before giving up with -1.
            if(!isExist && isExistOngoing)
            {
                boolean isDone = false;
                int cnt = 0;
                while(!isDone && cnt < 600)
                {
                    Thread.sleep(1000);
                    if (m_tempGetFilePool.containsKey(sFile))
                        isDone =  true;
                    cnt++;
                }
                if(!isDone && (cnt >= 600))
                {
                    err.append("Other thread is trying to get the same file from Webdav. Please,try again.");
                    return -1;
                }
            }
            
            // Only the thread that claimed the mark fetches; a thread that waited successfully
            // keeps rc at 0 and uses the file the other thread wrote.
            if (!isExist && !isExistOngoing)
                rc = EMCCenteraBundleGet(pf, err);
            
            // The mark is cleared whatever the result, so a later request can try a failed fetch
            // again.
            synchronized(m_tempGetFilePoolOngoing)
            {
                m_tempGetFilePoolOngoing.remove(sFile);
            }
            
            // A successful fetch is recorded with the current time; a thread that only waited also
            // puts the entry again, which refreshes its time.
            if (rc == 0)
            {
                synchronized(m_tempGetFilePool)
                {
                    m_tempGetFilePool.put(sFile, new Long(asysAgent.getCurrentTimeMillis()));
                }
            }
        }
        catch (Exception e)
        {
            // On any exception the mark is removed so other threads stop waiting for this fetch.
            synchronized(m_tempGetFilePoolOngoing)
            {
                m_tempGetFilePoolOngoing.remove(sFile);
            }
            rc = -1;
            err.append ("asysAgentArMediaWebDavBatchCache.getBundleContent(), " + e.getClass() + ", " + e.getMessage());
    }
    return rc;
    }
    
    /**
     * Compares canonical paths, which resolve ".." and links, and appends the separator so a
     * sibling such as GET2 does not pass as inside GET. Example: dir "/base/GET" and path
     * "/base/GET/../PUT/x" resolve to "/base/PUT/x", which is rejected. Returns false when a path
     * cannot be resolved.
     */
    private static boolean isInDir(String dir, String path)
    {
        try
        {
            String base = new File(dir).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Cuts one element out of a fetched batch blob: copies pf.m_size bytes starting at offSet from
     * sFile into GET/<uniqueId> and points pf.m_srcFile at that file. Example: key "CLIP,1024"
     * with m_size 500 copies bytes 1024 to 1523.
     */
    private int doShredding(String sFile, asysParmFile pf, long offSet, StringBuffer err)
    {
        int res = 0;
        boolean isExist = false;
        // A negative offset means the key had no offset part, so the whole blob file is the
        // element and pf.m_srcFile is left as it is.
        if (offSet < 0)
            return res;
            
        // m_uniqueId comes from the request, so the built path must resolve inside GET before
        // anything is written to it.
        String eaFile = m_baseDir + "/GET/" + pf.m_uniqueId;            
        if (!isInDir(m_baseDir + "/GET", eaFile))
        {
            err.append ("asysAgentArMediaEMCCenteraBatch.getBundleContent(), Invalid element id (" + pf.m_uniqueId + ")");
            return -1;
        }
        // The whole element is held in one array, so its size must fit in an int.
        int size = (int) pf.m_size;
        pf.m_srcFile = eaFile; // src real file to replace
            
        // The lock is held during the copy so two threads cannot write the same element file at
        // once; an element that is already cached and still on disk is reused without copying.
        synchronized(m_tempGetFilePool)
        {
            isExist = m_tempGetFilePool.containsKey(eaFile);
            if (isExist)
            {
               File temp = new File (eaFile);
               isExist  = temp.exists();
            }
            
        if (!isExist)
            {
                File bundledFile = new File(sFile);
                byte bData[] = new byte[size];
                RandomAccessFile fi = null;
                FileOutputStream fileOut = null;
            
                try
                {
                    fi = new RandomAccessFile(bundledFile, "rw");
                    fileOut = new FileOutputStream (eaFile);
                    fi.seek(offSet);
                    int nOffset = 0;
                    int nLength = size;
                    int nRead = 0;
                    nRead = fi.read (bData, nOffset, nLength);
                    int nTotalRead = nRead;
                    // read can return fewer bytes than asked, so the loop keeps reading until size
                    // bytes are in the buffer.
                    while (nTotalRead < size)
                    {                           
                        nOffset += nRead;
                        nRead = fi.read (bData, nOffset, size - nTotalRead);
                        nTotalRead += nRead;
                    }
                    fi.close();
                    fi = null;
                    fileOut.write(bData);
                    fileOut.close();
                    fileOut = null;
                }
                catch (Exception ex)
                {
                    res = -1;
                    err.append ("asysAgentArMediaEMCCenteraBatch.getBundleContent(), " + ex.getClass() + ", " + ex.getMessage());
                    try
                    {
                        if (fi != null)
                            fi.close();
                        if (fileOut != null)
                            fileOut.close();
                    }
                    catch (Exception e)
                    {
                    }
                    return res;
                }
            }
            // The element file is recorded in the cache map so deleteGetTempFile can later drop
            // its entry along with the file.
            m_tempGetFilePool.put(eaFile, new Long(asysAgent.getCurrentTimeMillis()));
        }
        
        return res;
    }

/**
 * Handles a Get transaction.
 */

protected void handleGet (asysTransact t, boolean multiple)
{
// The pool is opened lazily; if that fails, the error is recorded against the first entry, or
// against an empty entry when the list is empty.
StringBuffer err = new StringBuffer();

if (Centera == null)
{
    openPool(err);
    if (Centera == null || err.length() > 0)
    {
       t.m_errMsg = err.toString();
       setError (t, EMC_OPENPOOL_FAILED);
       asysParmFile pf = null;
       if (!multiple)
           pf = (asysParmFile) t.m_data;
       else
       {
           asysParmList l = (asysParmList) t.m_data;
           if (l.count() > 0)
               pf = (asysParmFile) l.get(0);
           else
               pf = new asysParmFile();
       }
       m_volStatus.updateError (getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
       return;
    }
}

String sFile = "";
long offSet = -1;
int rc = 0;
                        
// Single-file path: the transaction data is one asysParmFile.
if (!multiple)
{
    asysParmFile pf = (asysParmFile) t.m_data;
    
    sFile = m_baseDir + "/GET/";
    
    // A key "clipId,offset" names a clip that holds a batch. Without partial reads the whole blob
    // goes to GET/clipId and is cut up later; with partial reads only the element is read,
    // straight into GET/<uniqueId>. A key without a comma is a whole-clip id used as the file
    // name.
    if (pf.m_key.indexOf(',') > -1)
    {
        String[] parms = pf.m_key.split(",");
        offSet = Long.parseLong(parms[1]);
        if (m_isBlobPartialRead)
            sFile += pf.m_uniqueId;
        else
            sFile += parms[0].trim();
    }
    else
        sFile += pf.m_key; 
    
    
    pf.m_srcFile = sFile;           
                
    // setError sends the error back only when the transaction flags equal 2; otherwise it is only
    // logged.
    rc = getBundleContent (pf, sFile, err);
        
    if (rc != 0)
    {
        t.m_errMsg = err.toString();
        setError (t, rc);
        
        m_volStatus.updateError (getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
        return;
        }
        
        // After shredding, pf.m_srcFile points at the element file, or still at the blob file when
        // the key had no offset.
        if (!m_isBlobPartialRead)
        {
        rc = doShredding(sFile, pf, offSet, err);
        if (rc != 0)
        {
            t.m_errMsg = err.toString();
            setError (t, rc);
            m_volStatus.updateError (getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
            return;
        }
    }
    else
        pf.m_srcFile = sFile;
                
            sFile = pf.m_srcFile;
    // $SEGMENT$ is a byte range served below rather than a filter program, so it skips
    // handleGetFilter. An empty result from handleGetFilter ends the request after deleting the
    // temp file, with no response sent here.
    if (pf.m_filters.length() > 0 && !pf.m_filters.equals("$SEGMENT$"))
    {
            sFile = handleGetFilter(t, pf.m_srcFile, pf.m_filters, pf.m_filterParms);
            if (sFile.length() == 0)
            {
              deleteGetTempFile(pf);
              return;
            }
    }

    try
    {
        boolean doLoop = true;
        int loopCnt = 0;
                
        // Opening the file is tried up to 10 times, 200 ms apart, and the debug log reports each
        // failure as a file conflict; the failure on the tenth try is rethrown.
        while (doLoop && loopCnt < 10)
        {
            try
            {
                File file = new File(sFile);
            FileInputStream fis = new FileInputStream(file);

            try
            {
                // $SEGMENT$ parameters are "offset,length" into the local file. Example: "100,50"
                // skips 100 bytes and serves up to 50 bytes from memory; a single read call is
                // made, so bytesRead can be smaller than the length.
                if(pf.m_filters.equals("$SEGMENT$"))
                {
                   int commaPos = pf.m_filterParms.indexOf(',');
                   long segOffset = Long.parseLong(pf.m_filterParms.substring(0, commaPos).trim());
                   long segLength = Long.parseLong(pf.m_filterParms.substring(commaPos+1).trim());

                   fis.skip(segOffset);
    
                   byte[] buf = new byte[(int) segLength];
                   int bytesRead = fis.read(buf);
                   java.io.ByteArrayInputStream bas = new ByteArrayInputStream(buf,0,bytesRead);
                   fis.close();
                   pf.setStream(bas);
                   pf.m_size = bytesRead;
                }
                else
                {
                   pf.setStream (fis);
                   pf.m_size = file.length();
                }
            }
                catch (Exception e)
                {
                    // If parsing the segment or reading it fails with an Exception, the whole file
                    // is served instead.
                    pf.setStream (fis);
                pf.m_size = file.length();
                }
                catch (Throwable th)
                {
                    // An Error such as OutOfMemoryError sets the counter so the retry handler's
                    // increment reaches 10 and the failure is rethrown at once.
                    loopCnt = 9;
                    throw new Exception(th);
                }
        
            // Response type 3 is set only once the stream is in place; the single path responds
            // below, the list path once after all entries.
            t.m_type = 3;
            doLoop = false;
        }
        catch (Exception ioe)
        {
                            
            if (m_parent.m_debuggerId != null && m_parent.m_debuggerId.length() > 0)
            {
                asysAgent.m_debugTracer.logMessage(m_parent.m_debuggerId, "asysAgentArMediaEMCCenteraBatchCache",
                                               "["+m_parent.m_name+"] handleGet(),file conflict:"+sFile);
            }       
            try
            {
                Thread.sleep(200);
            }
            catch (Exception e){}
                    
            doLoop = true;
            loopCnt++;
            if (loopCnt==10)
            {
               throw new Exception(ioe.getMessage());
           }
        }
        }
        
        m_parent.respond (t);
    m_volStatus.updateReads (getVolume(pf.m_key), 1);
    }
    catch (Exception e)
    {
        // rc is still 0 at this point, so setError uses its default GET message with the text
        // gathered in err.
        t.m_errMsg = err.toString();
        setError (t, rc);
        m_volStatus.updateError (getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
    }
}
else
{
    // List path: each entry is handled as in the single path, with t.m_descr set to the entry's
    // unique id; the first failure stops the loop, so later entries are not fetched.
    asysParmList l = (asysParmList) t.m_data;
    
    for (int i = 0; i < l.count(); i++)
    {
        asysParmFile pf = (asysParmFile) l.get(i);
        t.m_descr = pf.m_uniqueId;
            sFile = m_baseDir + "/GET/";
            offSet = -1;
                
        if (pf.m_key.indexOf(',') > -1)
        {
            String[] parms = pf.m_key.split(",");
            offSet = Long.parseLong(parms[1]);
            if (m_isBlobPartialRead)
                sFile += pf.m_uniqueId;
            else
                sFile += parms[0].trim();
        }
        else
            sFile += pf.m_key;
                        
    pf.m_srcFile = sFile;           
                
    rc = getBundleContent (pf, sFile, err);
        
    if (rc != 0)
    {
        t.m_errMsg = err.toString();
        setError (t, rc);
        
        m_volStatus.updateError (getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
        return;
    }
        
    
    if (!m_isBlobPartialRead)
    {
        rc = doShredding(sFile, pf, offSet, err);
        if (rc != 0)
        {
            t.m_errMsg = err.toString();
            setError (t, rc);
            m_volStatus.updateError (getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
            return;
        }
    }
    else
        pf.m_srcFile = sFile;
                
            sFile = pf.m_srcFile;
    if (pf.m_filters.length() > 0 && !pf.m_filters.equals("$SEGMENT$"))
    {
            sFile = handleGetFilter(t, pf.m_srcFile, pf.m_filters, pf.m_filterParms);
            if (sFile.length() == 0)
          {
              deleteGetTempFile(pf);
              return;
          }
    }

    try
    {
        boolean doLoop = true;
        int loopCnt = 0;
                
        while (doLoop && loopCnt < 10)
        {
            try
            {
                File file = new File(sFile);
            FileInputStream fis = new FileInputStream(file);

            try
            {
                if(pf.m_filters.equals("$SEGMENT$"))
                    {
                       int commaPos = pf.m_filterParms.indexOf(',');
                       long segOffset = Long.parseLong(pf.m_filterParms.substring(0, commaPos).trim());
                       long segLength = Long.parseLong(pf.m_filterParms.substring(commaPos+1).trim());
    
                       fis.skip(segOffset);
    
                       byte[] buf = new byte[(int) segLength];
                       int bytesRead = fis.read(buf);
                       java.io.ByteArrayInputStream bas = new ByteArrayInputStream(buf,0,bytesRead);
                       fis.close();
                       pf.setStream(bas);
                       pf.m_size = bytesRead;
                }
                else
                {
                       pf.setStream (fis);
                       pf.m_size = file.length();
                }
            }
                catch (Exception e)
                {
                    pf.setStream (fis);
                pf.m_size = file.length();
                }
                catch (Throwable th)
                {
                    loopCnt = 9;
                    throw new Exception(th);
                }
        
            doLoop = false;
        }
        catch (Exception ioe)
        {
                            
            if (m_parent.m_debuggerId != null && m_parent.m_debuggerId.length() > 0)
            {
                asysAgent.m_debugTracer.logMessage(m_parent.m_debuggerId, "asysAgentArMediaEMCCenteraBatchCache",
                                               "["+m_parent.m_name+"] handleGet(),file conflict:"+sFile);
            }       
            try
            {
                Thread.sleep(200);
            }
            catch (Exception e){}
                    
            doLoop = true;
            loopCnt++;
            if (loopCnt==10)
            {
               throw new Exception(ioe.getMessage());
           }
        }
        }
        
        // Only the read counter is updated per entry; one response with type 4 is sent after the
        // whole list succeeded.
        m_volStatus.updateReads (getVolume(pf.m_key), 1);
    }
    catch (Exception e)
    {
        t.m_errMsg = err.toString();
        setError (t, rc);
        m_volStatus.updateError (getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
        // This exit also deletes the GET temp files of every entry in the list, which the earlier
        // failure exits do not.
        deleteGetTempFile(l);
        return;
    }
    }
    t.m_type = 4;
    m_parent.respond (t);
}   
}

/**
 * Handles a File Exists transaction.
 */
protected void handleFileExists (asysTransact t)
{
// v.m_value is a file key with or without ",offset". The result vector is attached even when the
// clip is invalid; on failure the key is appended after '#' so setError can split it back out of
// the message.
asysParmNameValue v = (asysParmNameValue) t.m_parm;
StringBuffer err = new StringBuffer ();

try
{
    asysParmVector res = new asysParmVector();
    int rc = EMCCenteraFileExists (v.m_value, res, err);

    t.m_data = res;
    if (rc == EMC_OK)
    m_parent.respond (t);
    else
    {
        err.append ("#" + v.m_value);
        t.m_errMsg = err.toString();
        setError (t, rc);
    
    }
}
catch (Exception e)
{
    m_parent.respond (t, 3, 
               517, 
               "An error occurred accessing a file for a FILEEXISTS operation (Error=%1) (File=%2).", e.getMessage(), v.m_value);
}   
}

/**
 * Handles a get files exists transaction.
 */
protected void handleFilesExist (asysTransact t)
{
// Checks each key in order and collects one result vector per key; the first failing key ends the
// transaction through setError with no success response.
asysParmList ret = new asysParmList();
asysParmList list = (asysParmList) t.m_parm;
StringBuffer err = new StringBuffer ();

t.m_data = ret;
for (int i = 0; i < list.count(); i++)
{
    asysParmNameValue v = (asysParmNameValue) list.get(i);

    try
    {
        asysParmVector res = new asysParmVector();
        int rc = EMCCenteraFileExists (v.m_value, res, err);

        if (rc == EMC_OK)
        ret.add (res);
        else
        {
        err.append ("#" + v.m_value);
        t.m_errMsg = err.toString();
        setError (t, rc);
        return;
        }
    }
    catch (Exception e)
    {
        m_parent.respond (t, 3, 
               527, 
               "An error occurred accessing a file for a FILESEXIST operation (Error=%1) (File=%2).", e.getMessage(), v.m_value);
        return;
    }
}

m_parent.respond (t);
}

/**
 * Handles a get inventory transaction.
 */
protected void handleGetInventory (asysTransact t)
{
// We can't get an inventory of this storage unit.
m_parent.respond (t, 3, 
               529, 
               "This transaction is not implemented for EMC Centera.", "", "");
}

/**
 * Handles a get inventory list transaction.
 */
protected void handleGetInventoryList (asysTransact t)
{
// We can't get an inventory of this storage unit.
m_parent.respond (t, 3, 
               529, 
               "This transaction is not implemented for EMC Centera.", "", "");
}

/**
 * Handles a get inventory close transaction.
 */
protected void handleGetInventoryClose (asysTransact t)
{
// We can't get an inventory of this storage unit.
m_parent.respond (t, 3, 
               529, 
               "This transaction is not implemented for EMC Centera.", "", "");
}

/**
 * Handles a DirectGet transaction list
 */
protected int handleDirectGet (asysParmList src, asysParmList dst, StringBuffer err)
{
    // Fetches each source entry as handleGet does and puts a stream to its local file into the dst
    // entry at the same index, so dst needs at least as many entries as src. Returns -1 when all
    // entries succeeded, or the index of the first failing entry; a failed pool open returns
    // EMC_OPENPOOL_FAILED.
    if (Centera == null)
    {
        openPool(err);
        if (Centera == null || err.length() > 0)
        {
           asysParmFile pf = null;
           if (src.count() > 0)
               pf = (asysParmFile)src.get(0);
           else
               pf = new asysParmFile();
               
           // A local transaction carries the entry so setError can build its message from the
           // entry's key.
           asysTransact t = new asysTransact();
           t.m_data = pf;
           t.m_errMsg = err.toString();
           setError (t, EMC_OPENPOOL_FAILED);
           m_volStatus.updateError (getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
           return EMC_OPENPOOL_FAILED;
        }
    }
    
    String sFile = "";
    long offSet = -1;
    int rc = 0;
    
    for (int i = 0; i < src.count(); i++)
    {
        asysParmFile pf = (asysParmFile) src.get(i);
        asysTransact t = new asysTransact();
        t.m_data = pf;
        
        sFile = m_baseDir + "/GET/";
        offSet = -1;
        
        if (pf.m_key.indexOf(',') > -1)
        {
            String[] parms = pf.m_key.split(",");
            offSet = Long.parseLong(parms[1]);
            if (m_isBlobPartialRead)
                sFile += pf.m_uniqueId;
            else
                sFile += parms[0].trim();
        }
        else
            sFile += pf.m_key; 
                
        pf.m_srcFile = sFile;
                    
        rc = getBundleContent (pf, sFile, err);
            
        if (rc != 0)
        {
            t.m_errMsg = err.toString();
            setError (t, rc);
            
            m_volStatus.updateError (getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
            // On failure the GET temp files of all source entries are deleted, including those
            // fetched for earlier indexes.
            deleteGetTempFile(src);
            return i;
        }
    
        if (!m_isBlobPartialRead)
        {
            rc = doShredding(sFile, pf, offSet, err);
            if (rc != 0)
            {
                t.m_errMsg = err.toString();
                setError (t, rc);
                m_volStatus.updateError (getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
                deleteGetTempFile(src);
                return i;
            }
        }
        else
            pf.m_srcFile = sFile;
                    
        sFile = pf.m_srcFile;
        try
        {
            asysParmFile pfOut = (asysParmFile) dst.get(i);
        
            boolean doLoop = true;
            int loopCnt = 0;
        
            // After 10 failed opens an exception is thrown, so the entry is reported as failed.
            while (doLoop && loopCnt<10)
            {
                try
                {
                    File f = new File (sFile);
                    FileInputStream fs = new FileInputStream (f);
                    pfOut.setStream (fs);
                    pfOut.m_size = f.length();
            
                    doLoop = false;
                }
                catch (Exception ioe)
                {
                        
                    if (m_parent.m_debuggerId != null && m_parent.m_debuggerId.length() > 0)
                    {
                        asysAgent.m_debugTracer.logMessage(m_parent.m_debuggerId, "asysAgentArMediaEMCCenteraBatchCache",
                                           "["+m_parent.m_name+"] handleDirectGet(),file conflict:"+sFile);
                    }       
                    try
                    {
                        Thread.sleep(200);
                    }
                    catch (Exception e){}
                
                    doLoop = true;
                    loopCnt++;
            }
            }
            // doLoop is still true only when all 10 opens failed.
            if (doLoop)
                throw new Exception(err.append("Unable to open local file " + sFile).toString());
            m_volStatus.updateReads (getVolume(pf.m_key), 1);
        }
        catch (Exception e)
        {
            t.m_errMsg = err.toString();
            setError (t, rc);
            m_volStatus.updateError (getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
            deleteGetTempFile(src);
            deleteGetTempFile(dst);
            return i;
        }
    }
    
    
    return -1;
}
    
/**
 * Gives each file its upload target PUT/<uniqueId> and rejects any unique id that would resolve
 * outside PUT; in list mode the first bad id ends the transaction, and earlier entries keep the
 * paths already set.
 */
protected synchronized void handlePreparePut(asysTransact t, boolean multiple)
{            
  if (!multiple)
  {
      asysParmFile f = (asysParmFile) t.m_data;
          f.m_localFile = m_baseDir + "/PUT/" + f.m_uniqueId;
      if (!isInDir(m_baseDir + "/PUT", f.m_localFile))
      {
          m_parent.respond (t, 3, 506,
                  "An error occurred creating or writing a new file for a PUT operation (%1).", f.m_uniqueId);
          return;
      }
  }
  else
  {
      asysParmList l = (asysParmList) t.m_data;
      for(int i=0; i<l.count(); i++) {
          asysParmFile f = (asysParmFile) l.get(i);
          f.m_localFile = m_baseDir + "/PUT/" + f.m_uniqueId;
          if (!isInDir(m_baseDir + "/PUT", f.m_localFile))
          {
              m_parent.respond (t, 3, 506,
                      "An error occurred creating or writing a new file for a PUT operation (%1).", f.m_uniqueId);
              return;
          }
      }
  }
  
  m_parent.respond (t);
}
    
protected void handlePut(asysTransact t, boolean multiple)
{
StringBuffer err = new StringBuffer();

t.m_type = 0;

// Do we need special handling?
if (t.m_rCode != 0)
{
    // A non-zero m_rCode means the upload into the local file already failed; the error is logged
    // and the transaction is returned as it is, without touching the pool.
    m_parent.m_compLog.logMessage (516, 
                    "An error was reported during file transfer for a PUT operation (%1).", 
                    t.m_errMsg, "");
    m_parent.respond (t);
    return;
}

if (Centera == null)
{
    openPool(err);
    if (Centera == null || err.length() > 0)
       {
           t.m_errMsg = err.toString();
           setError (t, EMC_OPENPOOL_FAILED);
           asysParmFile pf = null;
           if (!multiple)
               pf = (asysParmFile) t.m_data;
           else
           {
               asysParmList l = (asysParmList) t.m_data;
               if (l.count() > 0)
                   pf = (asysParmFile) l.get(0);
               else
                   pf = new asysParmFile();
           }
           m_volStatus.updateError (getVolume(pf.m_key), "Put error :: " + t.m_errMsg);
           return;
       }
}
   
// When the retention period is above -2, t.m_descr becomes "<period>::", for example "3600::" for
// RETENTION=3600.
if (m_retentionPeriod > -2)
    t.m_descr = Integer.toString(m_retentionPeriod) + "::";
 
StringBuffer errCode = new StringBuffer();

if (multiple)
{
    asysParmList l = (asysParmList) t.m_data;
    boolean hadProblem = false;
    
    String szLocalBatchFile = "";
        
    for(int i=0; i<l.count(); i++) {
        asysParmFile pf = (asysParmFile) l.get(i);
        
        // finalizeFile completes the uploaded local file; on failure error 506 is sent, the batch
        // is skipped and the cleanup below still runs.
        if (!pf.finalizeFile(err))
        {
            m_parent.respond (t, 3,
                            506, 
                            "An error occurred creating or writing a new file for a PUT operation (%1).", err.toString());
            m_volStatus.updateError (getVolume(pf.m_key), "Put error :: " + err.toString());
            hadProblem = true;
            break;
        }
        
        // When a put filter ran and the file still exists, its new length is appended to
        // m_targetVol as "::AFTER::<length>"; a filter failure deletes all PUT temp files and
        // returns.
        if (pf.m_filters.length() > 0)
        {
            if (!handlePutFilter(t, pf.m_localFile, pf.m_filters, pf.m_filterParms, null, i))
            {
                m_volStatus.updateError (getVolume(pf.m_targetVol), "Put error :: Filter");
                deletePutTempFile(l);
                return;
            }
        
            File changed = new File (pf.m_localFile);
    
            if (changed.exists())
                pf.m_targetVol += "::AFTER::" + Integer.toString((int)changed.length());
        }
    }
                
    // Joins all local files in list order into one temp file in BASEDIR, and each entry's m_key
    // becomes its start offset. Example: sizes 100, 250 and 40 give keys "0", "100" and "350" and
    // a batch of 390 bytes.
    if (!hadProblem) 
    {
        File emcfile = null;
        FileOutputStream fileOut = null;
        int nBatchOffset = 0;
        try
        {
            emcfile = File.createTempFile("EMCCentera", ".tmp", new File(m_baseDir));
            fileOut = new FileOutputStream (emcfile);
            for(int i=0; i<l.count(); i++) 
            {
                asysParmFile pf = (asysParmFile) l.get(i);
                File filename = new File (pf.m_localFile);
                int fSize = (int)pf.m_size;
                // Each file is read whole into memory using its m_size, so each size must fit in
                // an int.
                byte bData[] = new byte[fSize];

                FileInputStream fi = new FileInputStream(filename);
                int nOffset = 0;
                int nLength = fSize;
                int nRead = 0;
                nRead = fi.read (bData, nOffset, nLength);
                int nTotalRead = nRead;
                while (nTotalRead < pf.m_size)
                {                       
                    nOffset += nRead;
                    nRead = fi.read (bData, nOffset, fSize - nTotalRead);
                    nTotalRead += nRead;
                }
                fi.close();
                fileOut.write(bData);
                
                pf.m_key = Integer.toString(nBatchOffset); //offset
                nBatchOffset += pf.m_size;
            }
            fileOut.close();
        }
        catch (Exception fe)
        {
            hadProblem = true;
            // The partial batch file is deleted only when its output stream had been opened.
            if (fileOut != null)
            {
                try
                {
                    fileOut.close();
                }
                catch (Exception e)
                {
                }
                fileOut = null;
                emcfile.delete();
            }
            err.append(fe.getMessage());                            
            m_parent.respond (t, 3, 506, 
                                            "An error occurred creating or writing a new file for a PUT operation (%1).", 
                       err.toString());
            m_volStatus.updateError (getVolume(""), "Put error :: " + err.toString());
        }
        
        if (!hadProblem)
        {
            if (fileOut != null)
            {
                try
                {
                    fileOut.close();
                }
                catch (Exception e)
                {
                }
                fileOut = null;
            }
            // The batch is written as one clip under the key "BATCH"; EMCCenteraPut replaces the
            // key with the new clip id and deletes the batch file, and m_subCmd carries the entry
            // count.
            asysParmFile pfbatch = new asysParmFile();
                
            szLocalBatchFile = emcfile.getAbsolutePath();
            pfbatch.m_localFile = szLocalBatchFile;
                
            emcfile = null;
            pfbatch.m_size = nBatchOffset;
            pfbatch.m_key = "BATCH";
            pfbatch.m_subCmd = l.count();
                
            EMCCenteraPut(pfbatch, errCode, err);
            // EMCCenteraPut gives its code both as return value and as decimal text in errCode;
            // the text is parsed here.
            int rc = Integer.parseInt(errCode.toString());
            if (rc != EMC_OK)
            {
                err.append ("#" + pfbatch.m_key);
                t.m_errMsg = err.toString();
                setError (t, rc);
                hadProblem = true;
                m_volStatus.updateError (getVolume(pfbatch.m_key), "Put error :: " + err.toString());
            }
            else
            {
                    m_volStatus.updateWrites (getVolume(pfbatch.m_key), l.count());
                    // Each entry's key becomes "<clipId>,<offset>", for example "ABC,100", which
                    // the get, delete and exists paths later split at the comma.
                    for(int i=0; i<l.count(); i++) 
                    {
                        asysParmFile pf = (asysParmFile) l.get(i); 
                        pf.m_key = pfbatch.m_key + "," + pf.m_key;
                    }
                    m_parent.respond (t);
            }
        }
    }
    
    // Runs for every list outcome: removes the batch file if it still exists and then all PUT temp
    // files of the list.
    try
    {
        File ff = new File(szLocalBatchFile);
        if (ff.exists())
            ff.delete();
            
        deletePutTempFile(l);
    }
    catch (Exception e) {}
}
else
{
    // A single file is written as its own clip, so its key becomes the bare clip id with no
    // offset.
    asysParmFile f = (asysParmFile) t.m_data;
        if (!f.finalizeFile(err))
    {
        m_parent.respond (t, 3,
                            506, 
                            "An error occurred creating or writing a new file for a PUT operation (%1).", err.toString());
        m_volStatus.updateError (getVolume(f.m_key), "Put error :: " + err.toString());
    }
    else
    {
        if (f.m_filters.length() > 0)
        {
            if (!handlePutFilter(t, f.m_localFile, f.m_filters, f.m_filterParms, null, 0))
            {
                deletePutTempFile(f);
                return;
            }
    
            File changed = new File (f.m_localFile);
    
            if (changed.exists())
                f.m_targetVol += "::AFTER::" + Integer.toString((int)changed.length());
        }
    
            EMCCenteraPut(f, errCode, err);
        int rc = Integer.parseInt(errCode.toString());
        if (rc == EMC_OK)
        {
            m_volStatus.updateWrites (getVolume(f.m_key), 1);
                m_parent.respond (t);
        }
        else
        {
            m_volStatus.updateError (getVolume(f.m_key), "Put error :: " + err.toString());
            t.m_errMsg = err.toString();
            setError (t, rc);
        }
        
        // The local file is removed after either outcome; EMCCenteraPut has already deleted it
        // unless the pool could not be opened.
        deletePutTempFile(f);
    }
}
}

/**
 * Handles a delete files transaction.
 */
protected void handleDelete (asysTransact t, boolean multiple)
{
StringBuffer err = new StringBuffer();

if (Centera == null)
{
    openPool(err);
    if (Centera == null || err.length() > 0)
       {
           t.m_errMsg = err.toString();
           setError (t, EMC_OPENPOOL_FAILED);
           asysParmFile pf = null;
           if (!multiple)
               pf = (asysParmFile) t.m_data;
           else
           {
               asysParmList l = (asysParmList) t.m_data;
               if (l.count() > 0)
                   pf = (asysParmFile) l.get(0);
               else
                   pf = new asysParmFile();
           }
           m_volStatus.updateError (getVolume(pf.m_key), "Delete error :: " + t.m_errMsg);
           return;
       }
}

// Only the clip id before any comma is deleted, so deleting one element of a batch deletes the
// whole batch clip; pf.m_key is overwritten with the bare id.
if (!multiple)
{
    asysParmFile pf = (asysParmFile) t.m_data;
    try
    {
        String mKey = pf.m_key;
        int pos = mKey.indexOf(',');
        if (pos > -1)
        {
            mKey = mKey.substring(0, pos);
            pf.m_key = mKey;
        }
        // Success goes through handleTransResponse, so a reply is sent only when the transaction
        // flags equal 2.
        int res = EMCCenteraDelete (pf, err);
        if (res == EMC_OK)
        {
            handleTransResponse (t, 0, 0, "", "", "");
            m_volStatus.updateDeletes (getVolume(pf.m_key), 1);
        }
        else
        {
            t.m_errMsg = err.toString();
            setError (t, res);
            m_volStatus.updateError (getVolume(pf.m_key), "Delete error");
        }
    }
    catch (Exception e)
    {
        handleTransResponse (t, 3,
                508,
                "An error occurred deleting the file %1 from the archive (%2).", 
                pf.m_key, e.getMessage());
        m_volStatus.updateError (getVolume(pf.m_key), "Delete error :: " + e.getMessage());
    }
}
else
{
    asysParmList l = (asysParmList) t.m_data;
    // Deletes in list order and stops at the first failure; clips deleted before it stay deleted.
    for (int i = 0; i < l.count(); i++)
    {
        asysParmFile pf = (asysParmFile) l.get(i);

        try
        {
            String mKey = pf.m_key;
            int pos = mKey.indexOf(',');
            if (pos > -1)
            {
                mKey = mKey.substring(0, pos);
                pf.m_key = mKey;
            }
            
            int res = EMCCenteraDelete (pf, err);                           
            if (res == EMC_OK)
            { 
                m_volStatus.updateDeletes (getVolume(pf.m_key), 1);
            }
            else
            {
                err.append ("#" + pf.m_key);
                t.m_errMsg = err.toString();
                m_volStatus.updateError (getVolume(pf.m_key), "Delete error");
                setError (t, res);
                return;
            }
        }
        catch (Exception e)
        {
            handleTransResponse (t, 3,
                508,
                "An error occurred deleting the file %1 from the archive (%2).", 
                pf.m_key, e.getMessage());
            m_volStatus.updateError (getVolume(pf.m_key), "Delete error :: " + e.getMessage());
            return;
        } 
    }
    handleTransResponse (t, 0, 0, "", "", "");
}
}

protected void handleUpdRetention(asysTransact t)
{
    StringBuffer err = new StringBuffer();
    if(Centera == null)
    {
        openPool(err);
        if (Centera == null || err.length() > 0)
        {
           t.m_errMsg = err.toString();
           setError (t, EMC_OPENPOOL_FAILED);
           return;
        }
    }
    
    asysParmFile pf = (asysParmFile) t.m_data;    
    // On entry t.m_descr holds the new retention period as a number; on success it is replaced
    // with the id of the rewritten clip, otherwise it stays empty.
    int retention = Integer.parseInt(t.m_descr);
    t.m_descr = "";
    int res = EMC_UPDRETENTION_ERROR;
    try {
        String mKey = pf.m_key;
        int pos = mKey.indexOf(',');
        // The offset part is dropped, so a batch element changes the retention of its whole batch
        // clip.
        if (pos > -1)
            mKey = mKey.substring(0, pos);
        
        pf.m_key = mKey;
        res = EMCCenteraUpdRetention(pf, retention, err);
        
        if (res == EMC_OK)
        {
            t.m_descr = pf.m_uniqueId;
            handleTransResponse (t, 0, 0, "", "", "");
        }
        else
        {
            t.m_errMsg = err.toString();
            setError (t, EMC_UPDRETENTION_ERROR);
        }
    } catch (Exception e) {
        t.m_errMsg = e.getClass().toString() + ", " + e.getMessage();
        setError (t, EMC_UPDRETENTION_ERROR);
    }
    
}

/**
 * Handles a health status transaction.
 */
protected void handleHealthStatus (asysTransact t)
{
// The status vector built by EMCCenteraHealthStatus is added to the list already in t.m_data, and
// a success response follows; connection problems show only inside the vector.
asysParmList l = (asysParmList) t.m_data;
 
asysParmVector v = new asysParmVector();

EMCCenteraHealthStatus(t, v);
l.add (v);              
m_parent.respond (t);
}

/**
 * Handles an archive GetInfo transaction: an EXPORT,GETINFO to obtain total space, free space and usable space. 
 */
protected void handleGetInfo (asysTransact t)
{
asysParmHashtable p = (asysParmHashtable) t.m_parm;

p.getValue ("mountpt");
StringBuffer err = new StringBuffer();

// EMCCenteraGetSpace gives "total,free,free"; on failure its text has fewer than three parts, so
// all three values become -1. Example: "1000,400,400" sets total 1000 and both free and usable
// 400.
String all = EMCCenteraGetSpace(err);
if (all == null) all = "";
if (all != null)
{
    String[] values = all.split(",");
    if(values == null || values.length < 3)
    {
        m_parent.m_compLog.debug (0, "An error occurred accessing a physical file system for a GETINFO operation (%1)", err.toString(), "");
        p.setValue("totalspace", "-1"); // total space   
        p.setValue("freespace", "-1");  // free space
        p.setValue("usablespace", "-1"); // usable free space
    }
    else
    {
        p.setValue("totalspace", values[0]); // total space   
        p.setValue("freespace", values[1]);  // free space
        p.setValue("usablespace", values[2]); // usable free space
    }
}

m_parent.respond (t);
}

private String EMCCenteraGetSpace(StringBuffer err)
{    
    if (Centera == null)
    {
        openPool(err);
        if (Centera == null || err.length() > 0)
           {
               return "";
           }
    }
    
    try
    {
        FPPoolInfo poolInfo  = Centera.getPoolInfo();
        long lTotal = poolInfo.getCapacity();
        long lFree = poolInfo.getFreeSpace();
        
        // Usable space is reported with the same free-space figure.
        return lTotal + "," + lFree + "," + lFree;
    }
    catch(FPLibraryException fe)
    {
        err.append(fe.getErrorCode()+", "+fe.getMessage());
        return "";
    }
}

/**
 * With m_flags 2 both success and errors are sent back through m_parent; with any other value
 * nothing is sent and only errors are logged.
 */
private void handleTransResponse (asysTransact t, int err, int msg, String smsg, String ins1, String ins2)
{
// According to the transaction flags, handle the response
// in different ways.
if (t.m_flags == 2)
{
    if (err == 0)
    m_parent.respond (t);
    else
    m_parent.respond (t, err, msg, smsg, ins1, ins2);
}
else
{
    // An error message is logged if one occurres
    if (err != 0)
    m_parent.m_compLog.logMessage (msg, smsg, ins1, ins2);
}
}

/**
 * Every operation is counted against one fixed volume name; the key is ignored.
 */
private String getVolume (String key)
{
    return "EMCCentera";
}

/**
 * Writes the local file as the blob of a new clip named XTORM_CLIP, under one XTORM_TAG below the
 * top tag, and stores the returned clip id in pf.m_key. Returns an EMC_* code, also appended to
 * errCode as text, and deletes the local file afterwards.
 */
private int EMCCenteraPut (asysParmFile pf, StringBuffer errCode, StringBuffer err)
{
    if (Centera == null)
    {
        openPool(err);
        if (Centera == null || err.length() > 0)
           {
               return EMC_OPENPOOL_FAILED;
           }
    }
    
    int rCode = EMC_OK;
    File filename = new File (pf.m_localFile);
    if (m_addrList != null)
    {
    // Library error -10020 is retried with fresh handles, with m_poolCount attempts in total;
    // success or any other error leaves the loop through a break.
    int nTryCount = m_poolCount;

    FPFileInputStream ImageStream = null;
    FPTag ImageTag = null;
    FPClip ImageClip = null;
    String ImageId = null;
    while (nTryCount-- > 0)
    {
    try
    {
        //**** Open the C-Clip top tag and   ****/
        //**** write blob data                                 ****/
        ImageClip = new FPClip (Centera, "XTORM_CLIP");
        // Set the retentionPeriod
        if (m_retentionPeriod != 0)
            ImageClip.setRetentionPeriod(m_retentionPeriod);
        // Write file as a blob to a clip
        FPTag TopTag = ImageClip.getTopTag ();
        ImageTag = new FPTag (TopTag, "XTORM_TAG");
        TopTag.Close ();
        
        ImageStream = new FPFileInputStream(filename);
        ImageTag.BlobWrite (ImageStream, 2L);

        //**** Write the C-Clip to the EMC Centera Cluster  ****/ 
        ImageId = ImageClip.Write();
    
        // A missing or empty clip id means the write failed.
        if (ImageId != null && ImageId.length() >= 1)
        pf.m_key = ImageId;
        else
        {
            err.append ("EMCCenteraPut Error : Invalid file key returned (" + 
                    ImageId + ")");
            rCode = EMC_WRITE_FAILED;
        }
    }
    catch (Exception e)
    {
        if(e instanceof FPLibraryException)
        {
            FPLibraryException fpe = (FPLibraryException)e;
            if(fpe.getErrorCode() == -10020)
            {
                // Release the handles and retry
                try
                {
                    ImageTag.Close();
                    ImageTag = null;
                    ImageStream.close();
                    ImageStream = null;
                    ImageClip.Close();
                    ImageClip = null;
                }catch (Exception ee) {}
                continue;
            }
            else
            {
                err.append ("Error Code=" + Integer.toString(fpe.getErrorCode()) +
                        " Error Message=" + fpe.getMessage());
                rCode = EMC_WRITE_FAILED;
                break;
            }
        }
        else
        {
            err.append (e.getMessage());
            rCode = EMC_WRITE_FAILED;
            break;
        }
    }
    break;
    }
    // nTryCount drops below zero only when the loop test failed, which happens only after every
    // attempt hit -10020. Example: with 2 addresses the test runs with 2, 1 and 0, leaving -1.
    if (nTryCount < 0)
    {
        err.append ("EMCCenteraPut Error : Write attempts exhausted (Error Code=-10020)");
        rCode = EMC_WRITE_FAILED;
    }
    
    // Handles are closed whatever the outcome; an error while closing turns the result into
    // EMC_WRITE_FAILED.
    try
    {
        //**** House keeping - Close tag, stream and clip handles  ****/
        if (ImageTag != null) ImageTag.Close();
        if (ImageStream != null) ImageStream.close();
        if (ImageClip != null) ImageClip.Close();
    }
    catch (FPLibraryException fpe)
    {
        err.append("Error Code=" + Integer.toString(fpe.getErrorCode()) +
                " Error Message=" + fpe.getMessage());
        rCode = EMC_WRITE_FAILED;
    }
    catch (IOException e)
    {
        err.append(e.getMessage());
        rCode = EMC_WRITE_FAILED;
    }
    }
    else
        rCode = EMC_NO_POOL_SPECIFIED;
    
    // The local file is deleted on success and on failure alike.
    if (filename != null)
        filename.delete();
    errCode.append(rCode);
    return rCode;
}

/**
 * Fetches a clip's blob into GET. With key "clipId,offset" and partial reads, only pf.m_size bytes
 * from the offset go to GET/<uniqueId>; otherwise the whole blob goes to GET/<clipId>, and
 * pf.m_srcFile is set to the target path.
 */
private int EMCCenteraBundleGet (asysParmFile pf, StringBuffer err)
{
    if (Centera == null)
    {
        openPool(err);
        if (Centera == null || err.length() > 0)
           {
               return EMC_OPENPOOL_FAILED;
           }
    }
    
    int rCode = EMC_OK;
    String ImageId = pf.m_key;
    FileOutputStream ImageStream = null;
    FPTag ImageTag = null;
    FPClip ImageClip = null;
        String szFile = ImageId;
    int offset = -1;
        
    int nPos = ImageId.indexOf(",");
    if(nPos >= 0)
    {
        String[] szTmp = ImageId.split(",");
        ImageId = szTmp[0];
        // A key with nothing before the comma, such as ",100", is rejected as a read failure.
        if (ImageId == null || ImageId.length() < 1)
        {
            err.append("EMCCenteraBundleGet Error : Invalid file key (" + 
                    pf.m_key + ")");
                    return EMC_READ_FAILED;
        }
            szFile = ImageId;
            if (m_isBlobPartialRead)
            {
                szFile = pf.m_uniqueId;
                offset = Integer.parseInt(szTmp[1]);
            }
    }
pf.m_srcFile = m_baseDir + "/GET/" + szFile;
    // The clip id or unique id comes from the request, so a target path that would resolve outside
    // GET is rejected with EMC_INV_FILEKEY.
    if (!isInDir(m_baseDir + "/GET", pf.m_srcFile))
    {
        err.append("EMCCenteraBundleGet Error : Invalid file key (" + 
                pf.m_key + ")");
        return EMC_INV_FILEKEY;
    }
    try
        {
            // Only clips named XTORM_CLIP are read; tags are scanned with FetchNext up to the
            // first XTORM_TAG, and reaching the end without one returns EMC_INV_TAGNAME.
            ImageClip = new FPClip (Centera, ImageId, 2);
        String name = ImageClip.getName();
            if(name.equalsIgnoreCase("XTORM_CLIP"))
            {
                while ((ImageTag = ImageClip.FetchNext()) != null)
                {
                    name = ImageTag.getTagName();
                    if(name.equalsIgnoreCase("XTORM_TAG"))
                        break;
                }
                
                if(ImageTag == null)
                {
                    rCode = EMC_INV_TAGNAME;
                }
                else
                {
                    ImageStream = new FileOutputStream(new File(pf.m_srcFile));
                    // offset stays -1 without partial reads or without an offset in the key, which
                    // selects BlobRead of the whole blob.
                    if (m_isBlobPartialRead && offset >= 0)
                    {
                        ImageTag.BlobReadPartial (ImageStream, offset, pf.m_size, 0L);
                    }
                    else
                        ImageTag.BlobRead (ImageStream);
                }
            }
            else
            {
                rCode = EMC_INV_CCLIP;
            }
        }
    catch (Exception e)
    {
        if(e instanceof FPLibraryException)
        {
            FPLibraryException fpe = (FPLibraryException)e;
            err.append("Error Code=" + Integer.toString(fpe.getErrorCode()) +
                " Error Message=" + fpe.getMessage());
        }
        else
            err.append(e.getMessage());
        rCode = EMC_READ_FAILED;
        }
     // The file stream is closed before the tag and clip; an error while closing turns the result
     // into EMC_READ_FAILED.
     try
    {
        //**** House keeping - Close tag, stream and clip handles  ****/
        if (ImageStream != null) ImageStream.close();
        if (ImageTag != null) ImageTag.Close();
        if (ImageClip != null) ImageClip.Close();
    }
    catch (FPLibraryException fpe)
    {
        err.append("Error Code=" + Integer.toString(fpe.getErrorCode()) +
                " Error Message=" + fpe.getMessage());
        rCode = EMC_READ_FAILED;
    }
    catch (IOException e)
    {
        err.append(e.getMessage());
        rCode = EMC_READ_FAILED;
    }
    
    return rCode;
    }
    
/**
 * Deletes a clip once its retention has run out, first following its "prev.clip" description
 * attribute recursively so older linked clips are deleted before it. The recursion overwrites
 * pf.m_key with the ids it visits.
 */
private int EMCCenteraDelete (asysParmFile pf, StringBuffer err)
{
    int rCode = 0;
    FPClip ImageClip = null;
    String cdfID = pf.m_key;
    
    try
    {
        if (Centera == null)
        {
                openPool(err);
                if (Centera == null || err.length() > 0)
                   {
                      return EMC_OPENPOOL_FAILED;
                   }
        }
        ImageClip = new FPClip (Centera, cdfID, 2);
        String name = ImageClip.getName();
        if(!name.equalsIgnoreCase("XTORM_CLIP"))
        {
                rCode = EMC_INV_CCLIP;
        }
        else
        {
            // Age is cluster time minus creation time, and the retention period is multiplied by
            // 1000 to compare in the same unit. Example: period 3600 and age 1,000,000 give
            // 3,600,000, larger than the age, so the delete is refused with 2600 seconds left.
            long clipAge = Centera.getClusterTime() - ImageClip.getCreationDate();
                long retentionTime = ImageClip.getRetentionPeriod() * 1000;
                
                boolean canDelete = clipAge >= retentionTime;
                if (canDelete)
                {
                    // Delete the clip referenced by prev.clip first, then this one.
                    String prevClipID = ImageClip.getDescriptionAttribute("prev.clip");
                    if(prevClipID != null && prevClipID.length() > 0)
                    {
                        pf.m_key = prevClipID;
                        rCode = EMCCenteraDelete(pf, err);
                        // If deleting an older linked clip fails, this clip is kept and that error
                        // code is returned.
                        if(rCode == 0)
                        {
                            ImageClip.Close ();
                            FPClip.Delete (Centera, cdfID);
                        }
                    }
                    else
                    {
                        ImageClip.Close ();
                        FPClip.Delete (Centera, pf.m_key);
                    }
                }
                else {
                    err.append("Error Code=-1 Error Message=The use of this operation is restricted. (Retention period still remain " + (retentionTime - clipAge)/1000 + " seconds)");
                    rCode = EMC_DELETE_FAILED;
                }
                    }
        }
        catch (FPLibraryException fpe)
        {
            err.append ("Error Code=" + Integer.toString(fpe.getErrorCode()) +
                    " Error Message=" + fpe.getMessage());
            rCode = EMC_DELETE_FAILED;
        }
        
        try
        {
            if (ImageClip != null)
                ImageClip.Close ();
        }
        catch (FPLibraryException fpe)
        {
            err.append("Error Code=" + Integer.toString(fpe.getErrorCode()) +
                " Error Message=" + fpe.getMessage());
            rCode = EMC_DELETE_FAILED;
        }
        
        return rCode;
    }
    
/**
 * Rewrites a clip with a new retention period and returns the new clip id in pf.m_uniqueId, which
 * is cleared first so a failure leaves it empty.
 */
private int EMCCenteraUpdRetention(asysParmFile pf, int newRetention, StringBuffer err)
{
    int rCode = 0;
    if (Centera == null)
    {
            openPool(err);
            if (Centera == null || err.length() > 0)
                return EMC_OPENPOOL_FAILED;
    }
        
    FPClip ImageClip = null;
    try
    {
        String oldClipId = pf.m_key;
        ImageClip = new FPClip (Centera, oldClipId, 1);
        String name = ImageClip.getName();
        if(!name.equalsIgnoreCase("XTORM_CLIP"))
        {
            rCode = EMC_INV_CCLIP;
        }
        else
        {           
            pf.m_uniqueId = ""; //Clear out new CDF Id sent from caller
            long oldRetention = ImageClip.getRetentionPeriod();
            // A clip whose old period is -1 cannot be changed; a new period of -1 or less skips
            // the comparison below and is set as it is.
            if(oldRetention == -1)
            {
                err.append("The original retention period is forever. (oldRetention : " + 
                    oldRetention + ")");
                return EMC_UPDRETENTION_ERROR;
            }
            if(newRetention > -1)
            {
                // The new period must be strictly greater: old 3600 with new 3600 is refused.
                if(oldRetention >= newRetention)
                {
                    err.append("The new retention period should be bigger than the old one. (oldRetention : " + 
                        oldRetention + ", newRetention : " + newRetention + ")");
                    return EMC_UPDRETENTION_ERROR;
                }
            }
            
            ImageClip.setRetentionPeriod(newRetention);
            // Write returns the id of the rewritten clip, which handleUpdRetention sends back in
            // t.m_descr.
            pf.m_uniqueId = ImageClip.Write();
        }
    }
    catch (Exception e)
    {
        if(e instanceof FPLibraryException)
        {
            FPLibraryException fpe = (FPLibraryException)e;
            err.append("Error Code=" + Integer.toString(fpe.getErrorCode()) +
                    " Error Message=" + fpe.getMessage());
        }
        else
            err.append(e.getMessage());
        
        rCode = EMC_UPDRETENTION_ERROR;
    }
    
    try
    {
        if (ImageClip != null)
            ImageClip.Close ();
    }
    catch (FPLibraryException fpe)
    {
        err.append("Error Code=" + Integer.toString(fpe.getErrorCode()) +
                " Error Message=" + fpe.getMessage());
        rCode = EMC_UPDRETENTION_ERROR;
    }

    return rCode;
}

/**
 * Checks that a clip and its blobs exist and puts "valid" or "invalid" plus the total blob size
 * into vRes. The offset part of a batch key is ignored, so the size is that of the whole batch
 * blob.
 */
private int EMCCenteraFileExists(String szKey, asysParmVector vRes, StringBuffer err)
{
    int rCode = EMC_OK;
    long nFileSize = 0;
    String ImageId = szKey;
        int nPos = ImageId.indexOf(",");
    if(nPos >= 0)
    {
        ImageId = ImageId.substring(0, nPos);
    }
    try
    {   
        if (Centera == null)
        {
                openPool(err);
                if (Centera == null || err.length() > 0)
                {
                    return EMC_OPENPOOL_FAILED;
                }
        }
            nFileSize = EMCCenteraFileExists(ImageId, err);
        // A size of -1 (blob mismatch) sets rCode to EMC_CHECKFILE_FAILED, and the result is
        // reported as invalid.
        if(nFileSize > -1)
            rCode = EMC_OK;
        else
            rCode = EMC_CHECKFILE_FAILED;
    }
    catch(FPLibraryException e)
    {
        // A library failure returns the library's own error code in place of an EMC_* code, and
        // that code reaches setError.
        rCode = e.getErrorCode();
        err.append ("Error Code=" + rCode + " Error Message=" + e.getMessage()); 
    }
    
    if (rCode == EMC_OK)
    vRes.setValues ("valid", Long.toString(nFileSize));
    else
    vRes.setValues ("invalid", Long.toString(nFileSize));

    return rCode;
}

/**
 * Walks every tag from the top tag onwards, counting tags whose blob exists and summing their
 * sizes, then compares the count with getNumBlobs. Returns the total size, or -1 when err holds
 * more than one character after the walk. Example: 3 blobs expected and 2 found append "clip,BLOB
 * missing:BLOB-missing<name>\t" to err and return -1.
 */
private long EMCCenteraFileExists(String clipId, StringBuffer err) throws FPLibraryException
{
        long fileSize = 0;
    int numBlobs= 0;
    FPClip fpClip = null;
        FPTag nextTag = null;
    
    StringBuffer blobExistMsg = new StringBuffer ();

    try {
            try {
                fpClip = new FPClip(Centera, clipId, 2);
            }
            catch(FPLibraryException feclip) {
                throw (new FPLibraryException(feclip.getErrorCode(), "Can't open CDF : " +
                        clipId + "," + feclip.getMessage()));
            }
            
            try {
                numBlobs = fpClip.getNumBlobs();
            }
            catch(FPLibraryException feclip) {
                throw (new FPLibraryException(feclip.getErrorCode(), "Can't take a number of BLOBs for this CDF : " +
                        clipId + "," + feclip.getMessage()));
            }
            
            int checkBlobs=0;
            try {
                nextTag = fpClip.getTopTag();
            }
            catch(FPLibraryException fetag) {
                throw (new FPLibraryException(fetag.getErrorCode(), "Can't open Top Tag : " +
                        clipId + "," + fetag.getMessage()));
            }
            
        while (nextTag != null)
        {
            // Only a result of 1 counts toward the total; -1 and 0 add a note naming the tag, and
            // any other value is ignored.
            switch(nextTag.BlobExists()) 
            {
                    case -1:
                                    //We don't abort because we want to collect all the blobs that
                                    //don't exists. Just to add clarity to the message output...
                                    blobExistMsg.append("No-associated-BLOB<" + nextTag.getTagName() + ">\t");
                                    break;
                    case 0:
                                    blobExistMsg.append("BLOB-missing<" + nextTag.getTagName() + ">\t");
                                    break;
                    case 1:
                                    checkBlobs++;
                                    fileSize += nextTag.getBlobSize();
                                    break;
                    default: break;
                
            }
            nextTag.Close();
                nextTag = fpClip.FetchNext();
        }

        if(checkBlobs<numBlobs) {
                    err.append (clipId+",BLOB missing:" + blobExistMsg.toString());
        }
        else if (checkBlobs>numBlobs) {
                    err.append(clipId + ",BLOB too many:" + blobExistMsg.toString());
        }

            if(err.length() > 1)
                    fileSize = -1;
                
        if (nextTag != null) nextTag.Close();
            fpClip.Close();
            return fileSize;
        }
        catch (FPLibraryException ex) 
        {
            if (nextTag   != null) nextTag.Close();
            if (fpClip != null) fpClip.Close();
            throw ex;
        }
 }

/**
 * Probes each address by opening and closing a separate pool, apart from the shared one; each
 * failure writes an error status with level "5", and "running normally..." with level "1" is
 * written only when no open failed. An address string holding '?' is probed once as a whole.
 */
private void EMCCenteraHealthStatus (asysTransact t, asysParmVector vRes)
{
FPPool centera = null;
String addr = "";
boolean blnOneFailed = false;

if (m_addrStr != null && m_addrStr.indexOf('?') > 0)
{
    try
    {
        centera = new FPPool(m_addrStr );
        if( centera != null )
        {
            centera.Close();
            centera = null;
        }
    }
    catch (Exception e)
    {
        vRes.setValues (m_parent.m_type,
                        m_parent.m_name, 
                        "Unable to open connection with " + m_addrStr + " Error:" + e.getMessage(), 
                        "5");
        blnOneFailed = true;
    }
}
else
{
    for(int i = 0; i < m_addrList.length; i++)
    {
        addr = m_addrList[i];
        
        try
        {
            centera = new FPPool(addr );
            if( centera != null )
            {
                centera.Close();
                centera = null;
            }
        }
        catch (Exception e)
        {
            vRes.setValues (m_parent.m_type,
                            m_parent.m_name, 
                            "Unable to open connection with " + addr + " Error:" + e.getMessage(), 
                            "5");
            blnOneFailed = true;
        }
    }
}
if (!blnOneFailed)
    vRes.setValues (m_parent.m_type, m_parent.m_name, "running normally...", "1");
}

/**
 * Error transaction due to specified error code.
 */
private void setError (asysTransact t, int rCode)
{
// Perform error handling for the agent.
t.m_rCode = 3;

// Sets m_rCode to 3, works out the key for the message, maps rCode to a message number and
// template, and hands them to handleTransResponse.
int nMsgNbr = 0;
String szMsg = "";
String szIns1 = "";
String szIns2 = "";
String szKey = "";

asysParmFile pf = null;
// For a single file the key is its m_key. For lists and name/value parameters the key is the text
// after the last '#' in m_errMsg, which is cut off the message. Example: "Error Message=x#ABC,0"
// gives key "ABC,0" and message "Error Message=x".
if (t.m_data != null && t.m_data.getClass().getName().equals("com.melrelix.base.asysParmFile"))
{
    pf = (asysParmFile) t.m_data;
    szKey = pf.m_key;
}   
else if((t.m_data != null && t.m_data.getClass().getName().equals("com.melrelix.base.asysParmList")) || 
   (t.m_parm != null && t.m_parm.getClass().getName().equals("com.melrelix.base.asysParmList")) || 
   (t.m_parm != null && t.m_parm.getClass().getName().equals("com.melrelix.base.asysParmNameValue")))
{
    szKey = t.m_errMsg;
    int nPos = szKey.lastIndexOf ("#");
    try
    {
        if (nPos >= 0)
        {
            szKey = szKey.substring(nPos+1);
            t.m_errMsg = t.m_errMsg.substring (0, nPos);
        }
    }
       catch (Exception e) {}
}

switch (rCode)
{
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
    szIns2 = t.m_errMsg;
    break;
    
case EMC_DELETE_FAILED:
    nMsgNbr = 522;
    szMsg = "Unable to delete file for C-Clip. File Key = %1. Error:%2.";
    szIns1 = szKey;
    szIns2 = t.m_errMsg;
    break;

case EMC_READ_FAILED:
    nMsgNbr = 523;
    szMsg = "Unable to read file for C-Clip. File Key = %1. Error:%2.";
    szIns1 = szKey;
    szIns2 = t.m_errMsg;
    break;
    
// The message lists all configured addresses joined by commas, appended to any key already found.
case EMC_OPENPOOL_FAILED:
    nMsgNbr = 524;
    szMsg = "Unable to open connection to cluster. Pool Address List = %1. Error:%2.";
    for (int i = 0; i < m_addrList.length; i++)
    {
        if (i != 0) szKey += ",";
        szKey += m_addrList[i];
    }
    szIns1 = szKey;
    szIns2 = t.m_errMsg;
    break;
    
case EMC_WRITE_FAILED:
    nMsgNbr = 525;
    szMsg = "Unable to write file for C-Clip. Element Id = %1. Error:%2.";
    // For write failures a single file is named by its element id instead of its key.
    if (pf != null)
        szKey = pf.m_uniqueId;
    szIns1 = szKey;
    szIns2 = t.m_errMsg;
    break;
    
case EMC_NO_POOL_SPECIFIED:
    nMsgNbr = 526;
    szMsg = "No connection pool address defined in conf.xml file.";
    break;
    
case EMC_SERVER_ERROR:
    nMsgNbr = 528;
    szMsg = "EMC Centera server error. File Key = %1. Error:%2";
    szIns1 = szKey;
    szIns2 = t.m_errMsg;
    break;

case EMC_UPDRETENTION_ERROR:
    nMsgNbr = 535;
    szMsg = "Error updating retention period [%1] (%2).";
    szIns1 = szKey;
    szIns2 = t.m_errMsg;
    break;

// Any other code, including 0, -1 from getBundleContent and library error codes, uses the generic
// GET message with the error text as its first insert.
default:
    nMsgNbr = 505;
    szMsg = "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).";
    szIns1 = t.m_errMsg;
    szIns2 = szKey;
    break;
}

handleTransResponse (t, 3, nMsgNbr, szMsg, szIns1, szIns2);
}

/**
 * A single FPPool is shared by all agents that use m_scheduler. The first caller creates it and
 * sets its options; later callers reuse it. Each agent that takes it is counted until it closes it.
 */
private synchronized void openPool (StringBuffer err)
{
    try
    {
        synchronized(m_scheduler)
        {
            if (m_scheduler.m_conMngr == null)
            {
            // openstrategy is a global library option and is set before the shared pool is
            // created.
            FPPool.setGlobalOption("openstrategy", 1);
                FPPool Centera_local = null;  
                // An address string holding '?' after its first character is passed whole;
                // otherwise the parsed address array is used.
                if (m_addrStr != null && m_addrStr.indexOf('?') > 0)
                {
                    Centera_local = new FPPool(m_addrStr);
                }
                else
                {
                    Centera_local = new FPPool(m_addrList);
                }
                System.out.println("Connection open OK to Centera");
                if (Centera_local != null)
                {
                    if (m_bufferSize > 0)
                        Centera_local.setOption("buffersize", m_bufferSize);
                    if (m_timeOut > 0)
                        Centera_local.setOption("timeout", m_timeOut);
        
                    if (m_isCollisionAvoidance)
                        Centera_local.setOption("collisionavoidance", 1);

                    m_scheduler.m_conMngr = Centera_local;
                    Centera_local = null;
            
                    Centera = (FPPool) m_scheduler.m_conMngr;
                }
            }
            else
            {
                Centera = (FPPool) m_scheduler.m_conMngr;
            }
            // m_conUsers rises once for each call that obtains a handle; closePool lowers it and
            // closes the handle when it reaches zero.
            if (Centera != null)
                m_scheduler.m_conUsers++;
        }
    }
    catch (FPLibraryException fpe)
    {
        err.append ("Error Code=" + Integer.toString(fpe.getErrorCode()) +
            " Error Message=" + fpe.getMessage());
    }
}

/**
 * The last agent on this scheduler to close the shared connection closes and clears it. The
 * parameter shadows the field, so the field itself is not cleared here.
 */
private synchronized void closePool (FPPool Centera)
{
    try
    {
    if (Centera != null)
    {
        synchronized(m_scheduler)
        {
            // The pre-decrement makes the user who brings the count to zero or below close the
            // handle. Example: with two users, the first close leaves 1 and the second leaves 0
            // and closes.
            if (m_scheduler.m_conMngr != null && --m_scheduler.m_conUsers <= 0)
            {
                Centera.Close();
                System.out.println("Connection close OK to Centera.");
                m_scheduler.m_conMngr = null;
            }
        }
        }
        Centera = null;
    }
    catch (Exception e)
    {
    }
}

}
