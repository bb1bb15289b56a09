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
 * One instance serves every transaction its parent hands over; the Centera field is this
 * instance's reference to the pool shared through m_scheduler and stays null until openPool
 * succeeds, which is why every handler checks it first.
 */
public class asysAgentArMediaEMCCenteraBatchCacheShred extends asysAgentArMedia implements FPLibraryErrors {
    /**
     * Base directory with at most one trailing slash removed; it becomes empty when BASEDIR is
     * missing or blank, in which case the cache folders resolve to "/GET" and "/PUT".
     */
    private String m_baseDir = "";
    /**
     * Trimmed, non-blank addresses taken from POOLADDRLIST up to any '?'; stays null when none are
     * found, which makes EMCCenteraPut return EMC_NO_POOL_SPECIFIED.
     */
    private String m_addrList[] = null;
    /**
     * Raw POOLADDRLIST text; when it holds a '?' past its first character, openPool and the health
     * check pass this whole string to FPPool instead of the address list.
     */
    private String m_addrStr = "";
    /**
     * When set, a get downloads only the element's byte range straight into a file named by its
     * unique id, so no bundle is cached and no shredding happens.
     */
    private boolean m_isBlobPartialRead = false;
    /**
     * On by default; only C_AVOIDANCE=FALSE turns it off, and it is applied as a pool option when
     * the shared pool is first created.
     */
    private boolean m_isCollisionAvoidance = true;
    /**
     * Selects FPClip.AuditedDelete instead of FPClip.Delete in EMCCenteraDelete.
     */
    private boolean m_isAuditedDelete = false;
    /**
     * When set, EMCCenteraDelete skips the age-against-retention check and deletes at once.
     */
    private boolean m_isRetentionDelete = false;
    /**
     * Pool buffer size in bytes; 0 means the option is not set on the pool.
     */
    private int m_bufferSize = 0;
    /**
     * Pool timeout in milliseconds; 0 means the option is not set on the pool.
     */
    private int m_timeOut = 0;
    /**
     * Number of configured addresses, which also caps the write attempts in EMCCenteraPut.
     */
    private int m_poolCount = 0;
    /**
     * When false, the four temp-file delete helpers return at once; terminate still clears the
     * folders.
     */
    private boolean m_tempDel = true;
    private FPPool Centera = null;
    
    /**
     * Result codes of the EMC* helpers; setError maps each non-zero one to a message number
     * between 518 and 535, and any other value falls to the generic message 505.
     */
    private static final int EMC_OK       = 0;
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
     * When set, clip names and tag names are not checked, and the first tag found is used.
     */
    private boolean m_bIgnoreClipName = false;
    /**
     * Makes EMCCenteraGetSpace report capacity and free space in KB rather than bytes.
     */
    private boolean m_kb = false;
    /**
     * Turns on the global embedding threshold in openPool; the size is in KB, so the default 100
     * becomes 102400 bytes.
     */
    private boolean m_embeddedBolb = false;
    private int m_embeddedBolbSize = 100;

    /**
     * Every key is optional, and a missing key keeps the field default; flag keys turn on with
     * TRUE or YES in any case, while TEMPDEL and C_AVOIDANCE only turn off with FALSE.
     */
    protected void initialize(Hashtable parms) throws Exception {

        String szTmp = "";

        //** Ignore Clip name flag
    	szTmp = (String) parms.get("IGNORECLIPNAME");
    	if(szTmp!=null && (szTmp.trim().equalsIgnoreCase("TRUE") || szTmp.trim().equalsIgnoreCase("YES")))
    	{
    		m_bIgnoreClipName = true;
    	}

        //** Base directory setup
        m_baseDir = (String) parms.get("BASEDIR");
        // Only one trailing slash is dropped, so "/data/" becomes "/data" and the "/GET" suffix
        // joins cleanly.
        if (m_baseDir != null && m_baseDir.trim().length() > 0) {
            try {
                if (m_baseDir.charAt(m_baseDir.length()-1) == '/') {
                    m_baseDir = m_baseDir.substring(0, m_baseDir.length()-1);
                }
                String szFile = m_baseDir + "/GET";
                File abstractFile = new File(szFile);
                // The cache folders are made up front; any failure is swallowed here and shows up
                // later when a temp file cannot be written.
                abstractFile.mkdirs();
                szFile  = m_baseDir + "/PUT";
                abstractFile = new File(szFile);
                abstractFile.mkdirs();
            } catch (Exception e) { }
        } else {
            m_baseDir = "";
        }

        //** Connection pool list config.
        szTmp = (String) parms.get("POOLADDRLIST");
        if (szTmp != null) {
            m_addrStr = szTmp;
            Vector v = new Vector();
            StringTokenizer st = null;
            int pos = -1;
            // Only the text before a '?' at index 1 or later is split into addresses, so "a,b?x"
            // yields "a" and "b" while m_addrStr keeps the whole string; a '?' at index 0 is not
            // treated this way.
            if ((pos = szTmp.indexOf('?')) > 0) {
                String tmpStr = szTmp.substring(0, pos);
                st = new StringTokenizer(tmpStr, ",");
            } else {
                st = new StringTokenizer(szTmp, ",");
            }
            while (st.hasMoreTokens()) {
                String addr = st.nextToken();
        // Blank tokens are dropped, so "a, ,b" still yields two addresses.
        if (addr != null && addr.trim().length() > 0) {
        	addr = addr.trim();
            v.addElement(addr);
        } 
            }

            // With no usable address, m_addrList and m_poolCount keep their defaults of null and
            // 0.
            if (v.size() > 0) {
                m_poolCount = v.size();
                m_addrList = new String[v.size()];
                for (int i = 0; i < v.size(); i++) {
                    m_addrList[i] = (String)v.get(i);
                }
            }
        }
        
        //** Connection buffer size
        szTmp = (String) parms.get("POOLBUFFERSIZE");
        if (szTmp != null) {
            try {
                m_bufferSize = Integer.parseInt(szTmp);
                // POOLBUFFERSIZE is in KB with a floor of 4: "16" becomes 16384 bytes, while "2"
                // or unparsable text becomes 0 and the option is left unset.
                if (m_bufferSize < 4) {
                    m_bufferSize = 0;
                } else {
                    m_bufferSize = m_bufferSize * 1024;
                }
            } catch (Exception e) {
                m_bufferSize = 0;
            }
        }
        
        //** I/O Connection timeout
        szTmp = (String) parms.get("TIMEOUT");
        if (szTmp != null) {
            try {
                m_timeOut = Integer.parseInt(szTmp);
                // TIMEOUT is in seconds with a floor of 60: "120" becomes 120000 ms, while
                // anything lower or unparsable becomes 0 and the option is left unset.
                if (m_timeOut < 60) {
                    m_timeOut = 0;
                } else {
                    m_timeOut = m_timeOut * 1000;
                }
            } catch (Exception e) {
                m_timeOut = 0;
            }
        }

        //** Centera default retention period
        szTmp = (String) parms.get("RETENTION");
        if (szTmp != null) {
            try {
                // Sets the inherited retention field; unparsable text gives 0, which EMCCenteraPut
                // treats as no explicit retention on the clip.
                m_retentionPeriod = Integer.parseInt(szTmp);
            } catch (NumberFormatException nfe) {
                m_retentionPeriod = 0;
            }
        }

        //** Temp file deletion control
        String tDel = (String) parms.get("TEMPDEL");
        if (tDel != null && tDel.equalsIgnoreCase("FALSE")) {
            m_tempDel = false;
        }
        
        //** Blob partial read mode
        String blobPartialRead = (String) parms.get("BLOBPARTIALREAD");
        if (blobPartialRead != null && (blobPartialRead.equalsIgnoreCase("TRUE") || blobPartialRead.equalsIgnoreCase("YES"))) {
            m_isBlobPartialRead = true;
        }

        //** Centera C_AVOIDANCE set
        String collisionavoidance = (String) parms.get("C_AVOIDANCE");
        if (collisionavoidance != null && collisionavoidance.equalsIgnoreCase("FALSE")) {
            m_isCollisionAvoidance = false;
        }

        //** Audited delete of clips
        String auditedDelete = (String) parms.get("AUDITEDDELETE");
        if(auditedDelete!= null && (auditedDelete.equalsIgnoreCase("TRUE") || auditedDelete.equalsIgnoreCase("YES"))){
        	m_isAuditedDelete  = true;
        }
        
        //** Retention Delete 
        String retentionDelete = (String) parms.get("RETENTIONDELETE");
        if(retentionDelete!= null && (retentionDelete.equalsIgnoreCase("TRUE") || retentionDelete.equalsIgnoreCase("YES"))){
        	m_isRetentionDelete  = true;
        }
        
        //** Report pool space in KB
        String kb = (String) parms.get("FILESYSTEMKB");
        if(kb!= null && (kb.equalsIgnoreCase("TRUE") || kb.equalsIgnoreCase("YES"))){
        	m_kb  = true;
        }

        //** Embedded blob option
        String embeddedBolb = (String) parms.get("EMBEDDEDBLOB");
        if (embeddedBolb != null &&
            (embeddedBolb.equalsIgnoreCase("TRUE") || 
             embeddedBolb.equalsIgnoreCase("YES"))) 
        {
            m_embeddedBolb = true;
        }

        // Read even when EMBEDDEDBLOB is off, but only used by openPool when it is on; unparsable
        // text restores the 100 KB default.
        szTmp = (String) parms.get("EMBEDDEDBLOBSIZE");
        if (szTmp != null) {
            try {
                m_embeddedBolbSize = Integer.parseInt(szTmp);
            } catch (NumberFormatException nfe) { 
                m_embeddedBolbSize = 100;
            } 
        }
    }

    /**
     * Clears both cache maps, gives up this instance's share of the pool, then deletes each
     * regular file directly inside GET and PUT; subfolders are left alone, and TEMPDEL is not
     * consulted here.
     */
    protected void terminate() {
        m_tempGetFilePool.clear();
        m_tempGetFilePoolOngoing.clear();

        // closePool only really closes the shared pool when this is the last registered user.
        if(Centera != null)
        	closePool(Centera);

        String szFile = m_baseDir + "/GET";
        File f = new File(szFile);

        if(f.isDirectory()) {
            File[] files = f.listFiles();
            for (int i=0; i < files.length; i++) {
                if (files[i].isFile()) {
                    File f2 = files[i].getAbsoluteFile();
                    f2.delete();
                }
            }
        }

        szFile  = m_baseDir + "/PUT";
        f = new File(szFile);

        if(f.isDirectory()) {
            File[] files = f.listFiles();
            for (int i=0; i < files.length; i++) {
                if (files[i].isFile()) {               
                    File f2 = files[i].getAbsoluteFile();
                    f2.delete();
                }
            }
        }

    }

    //*****************************************************************************************
    // Common code needed by Get, Put, and Delete methods..
    //*****************************************************************************************
    private void deleteGetTempFile(asysParmList l) {
        // The stream is closed before the delete because the file may still be open from the
        // response; the cache entry is dropped only when the delete succeeded, and errors on one
        // element are swallowed so the loop goes on.
        if(!m_tempDel) return;
        for (int i = 0; i < l.count(); i++) {
            asysParmFile pf = (asysParmFile)l.get(i);
            try {
                File f = new File(pf.m_srcFile);
                if(f.exists()) {
                    if(pf.m_stream != null) pf.m_stream.close();
                    boolean resDel = f.delete();
                    if(resDel) {
                        synchronized(m_tempGetFilePool) {
                            m_tempGetFilePool.remove(pf.m_srcFile);
                        }
                    }
                }
            } catch (Exception e) { }
        }
    }

    /**
     * Single-element form of the list version: closes the stream, deletes m_srcFile and drops its
     * cache entry only when the delete worked.
     */
    private void deleteGetTempFile(asysParmFile pf) {
        if(!m_tempDel) return;
        try {
               File f = new File(pf.m_srcFile);
               if(f.exists()) {
                    if(pf.m_stream != null) pf.m_stream.close();
                    boolean resDel = f.delete();
                    if(resDel) {
                        synchronized(m_tempGetFilePool) {
                            m_tempGetFilePool.remove(pf.m_srcFile);
                        }
                    }
               }
        } catch (Exception e) { }
    }

    /**
     * Deletes each element's local PUT file, retrying up to 100 more times 100 ms apart (about 10
     * seconds) while another handle still holds it, then giving up silently; the GET cache maps
     * are not touched.
     */
    private void deletePutTempFile(asysParmList l) {
        if(!m_tempDel) return;
        for (int i = 0; i < l.count(); i++) {
            asysParmFile pf = (asysParmFile)l.get(i);
            try {
                File f = new File(pf.m_localFile);
                boolean resDel = false;
                int cntLoop = 0;
                if(f.exists()) {
                    resDel = f.delete();
                    while(!resDel && cntLoop < 100) {
                        try { Thread.sleep(100); } catch (Exception e) {}
                        resDel = f.delete(); cntLoop++;
                    }
                }
            } catch (Exception e) { }
        }
    }

    /**
     * Single-element form of the list version, with the same retry of about 10 seconds.
     */
    private void deletePutTempFile(asysParmFile pf) {
        if(!m_tempDel) return;
        try {
            File f = new File(pf.m_localFile);
            boolean resDel = false;
            int cntLoop = 0;
            if(f.exists()) {
                resDel = f.delete();
                while(!resDel && cntLoop < 100) {
                    try { Thread.sleep(100); } catch (Exception e) {}
                    resDel = f.delete(); cntLoop++;
                }
            }
        } catch (Exception e) { }
    }

    //*****************************************************************************************
    // handleGet, handleGetInventory, and helper functions..
    //*****************************************************************************************
    private boolean isInGetFolder(String path) {
        try {
            String base = new File(m_baseDir + "/GET").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Same containment test as isInGetFolder, against the PUT folder.
     */
    private boolean isInPutFolder(String path) {
        try {
            String base = new File(m_baseDir + "/PUT").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Makes sure the bundle file sFile exists in the cache and returns 0, an EMC_* code or -1;
     * m_tempGetFilePool holds finished files with a timestamp, and m_tempGetFilePoolOngoing marks
     * downloads in progress so only one thread fetches a given file.
     */
    private int getBundleContent(asysParmFile pf, String sFile, StringBuffer err) {
        boolean isExist = false; 
        boolean isExistOngoing = false;
        int rc = 0;

        // The path is built from the request key, so it must stay inside the GET folder before any
        // map or file access.
        if (!isInGetFolder(sFile)) {
            err.append("Invalid file key (" + pf.m_key + ")");
            return EMC_INV_FILEKEY;
        }

        try {
        	// A hit needs both the map entry and the file on disk; an entry whose file has been
        	// deleted leads to a fresh download.
        	synchronized(m_tempGetFilePool) {
                isExist = m_tempGetFilePool.containsKey(sFile);
                if(isExist) {
                    File temp = new File(sFile);
                    isExist = temp.exists(); 
                }
            }

        	// The check and the claim happen under one lock, so exactly one of several concurrent
        	// callers sees no entry and becomes the downloader.
        	synchronized(m_tempGetFilePoolOngoing) {
                isExistOngoing = m_tempGetFilePoolOngoing.containsKey(sFile);
                if(!isExistOngoing) {
                    m_tempGetFilePoolOngoing.put(sFile, new Long(asysAgent.getCurrentTimeMillis()));
                }
            }

            // A caller that found the file being fetched by another thread polls once a second, up
            // to 600 times (about ten minutes), for the file to appear in the finished map, and
            // returns -1 if it never does.
            if(!isExist && isExistOngoing) {
                boolean isDone = false;
                int cnt = 0;
                while(!isDone && cnt < 600) {                
                    Thread.sleep(1000);
                    if(m_tempGetFilePool.containsKey(sFile)) isDone = true;
                    cnt++;
                }
                if(!isDone && cnt >= 600) {
                    err.append("Other thread is trying to get the same file from Webdav. Please,try again.");
                    return -1;
                }
            }

            // Only the thread that claimed the download fetches; cache hits and waiters leave rc
            // at 0.
            if(!isExist && !isExistOngoing) {
                rc = EMCCenteraBundleGet(pf, err);
            }

            // The claim is released whatever the fetch returned, so a failed download can be tried
            // again by the next call.
            synchronized(m_tempGetFilePoolOngoing) {
                m_tempGetFilePoolOngoing.remove(sFile);
            }

            // A successful fetch, a cache hit or a finished wait all stamp the file with the
            // current time, which refreshes the stamp of an existing entry.
            if(rc==0) {
                synchronized(m_tempGetFilePool) {
                    m_tempGetFilePool.put(sFile, new Long(asysAgent.getCurrentTimeMillis()));
                }
            }
        } catch (Exception e) {
            synchronized(m_tempGetFilePoolOngoing) {
                m_tempGetFilePoolOngoing.remove(sFile);
            }
            rc = -1;
            err.append(new StringBuffer().append("asysAgentArMediaWebDavBatchCache.getBundleContent(), ").append(e.getClass()).append(", ").append(e.getMessage()).toString());
        }         

        return rc;
    }
    
    /**
     * Copies pf.m_size bytes starting at offSet from the bundle file into GET/<uniqueId> and
     * points pf.m_srcFile at that copy; a negative offset returns 0 and leaves m_srcFile
     * unchanged, and the whole check-and-write runs under the finished-file map's lock so two
     * threads never write the same element file.
     */
    private int doShredding(String sFile, asysParmFile pf, long offSet, StringBuffer err) {
        int res = 0;
        boolean isExist = false;
        
        if(offSet < 0) return res;

        // The element file is named by the request's unique id, so it gets the same containment
        // check as bundle keys.
        String eaFile = m_baseDir + "/GET/" + pf.m_uniqueId;
        if (!isInGetFolder(eaFile)) {
            err.append("Invalid element id (" + pf.m_uniqueId + ")");
            return -1;
        }
        
        // The element size is cast to int and a buffer of exactly that many bytes is allocated.
        int size = (int)pf.m_size;
        pf.m_srcFile = eaFile;
        
    	synchronized(m_tempGetFilePool) {
            isExist = m_tempGetFilePool.containsKey(eaFile);
            if(isExist) {
                File temp = new File(eaFile);
                isExist = temp.exists(); 
            }
            
            // An element file already cached and present on disk is reused without reading the
            // bundle.
            if(!isExist) {
                File bundledFile = new File(sFile);
                byte[] bData = new byte[size];
                RandomAccessFile fi = null;
                FileOutputStream fileOut = null;

                try {
                    fi = new RandomAccessFile(bundledFile, "rw");
                    fileOut = new FileOutputStream(eaFile); 
                    fi.seek(offSet);
                    
                    int nOffset = 0;
                    int nLength = size;
                    int nRead, nTotalRead;
                    
                    // RandomAccessFile.read may return fewer bytes than asked, so the loop keeps
                    // reading into the rest of the buffer: for a size of 5000 with a first read of
                    // 4096, the second read asks for 904 bytes at buffer offset 4096.
                    nRead = fi.read(bData, nOffset, nLength);
                    nTotalRead = nRead;
                    
                    while (nTotalRead < size) {
                        nOffset = nOffset + nRead;
                        nRead = fi.read(bData, nOffset, size - nTotalRead);
                        nTotalRead = nTotalRead + nRead;                    
                    }
                    
                    fi.close();
                    fi = null;
              
                    fileOut.write(bData);
                    fileOut.close();     
                    fileOut = null;
                } catch (Exception ex) {
                    res = -1;
                    err.append(new StringBuffer().append("asysAgentArMediaEMCCenteraBatchCacheShred.getBundleContent(), ").append(ex.getClass()).append(", ").append(ex.getMessage()).toString());
                    try {
                           if (fi != null) fi.close();
                        if (fileOut != null) fileOut.close();
                    } catch (Exception e) {
                    }
                    
                    return res;
                }
            } 
            
            // Registers the element file, or refreshes its stamp, so later gets and
            // deleteGetTempFile can find it.
            m_tempGetFilePool.put(eaFile, new Long(asysAgent.getCurrentTimeMillis()));
    	}
        
        return res;
    }
    
    /**
     * Serves a get for one asysParmFile or a list of them; a key containing '/' is split on '/',
     * otherwise on ',', so "clip1,4096" names bundle "clip1" (or the unique id under partial read)
     * with offset 4096, while a key with neither separator names the cache file directly and is
     * never shredded.
     */
    protected void handleGet(asysTransact t, boolean multiple) {
        StringBuffer err = new StringBuffer();

        // The pool is opened on first use; if that fails, the error is reported through setError
        // and counted once, against the first element or an empty one.
        if(Centera == null) {
            openPool(err);

        	if(Centera == null || err.length() > 0) {
        		t.m_errMsg = err.toString();
        		setError(t, EMC_OPENPOOL_FAILED);
        		asysParmFile pf = null;
                if(!multiple) pf = (asysParmFile)t.m_data;
                else {
                    asysParmList l = (asysParmList)t.m_data;
                    if(l.count() > 0)
                        pf = (asysParmFile)l.get(0);
                    else 
                        pf = new asysParmFile();
                }
                // getVolume ignores the key, so every read and error is counted under a single
                // fixed volume name.
                m_volStatus.updateError(getVolume(pf.m_key), "Get error :: " + t.m_errMsg);

                return;
            }
        }

        String sFile = "";
        long offSet = -1;
        int rc = 0;

        if (!multiple) {
            asysParmFile pf = (asysParmFile) t.m_data;

            sFile = m_baseDir + "/GET/";

            String separator = "";
            int nPos = pf.m_key.indexOf('/');
            
            // '/' takes precedence, and ',' is only looked for when the key has no '/'.
            if(nPos > -1) separator = "/";
            else {
                nPos = pf.m_key.indexOf(',');
                separator = ",";
            }
            
            if (nPos > -1) {
                String[] parms = pf.m_key.split(separator);
                // The second field must be a number; any third field is read later by
                // EMCCenteraBundleGet as the size for partial reads.
                offSet = Long.parseLong(parms[1]);
                // Under partial read, the downloaded file already is the element, so it is named
                // by unique id instead of the clip id.
                if (m_isBlobPartialRead) sFile += pf.m_uniqueId;
                else                     sFile += parms[0].trim();
            } else {
                sFile += pf.m_key;
            }

            pf.m_srcFile = sFile;
            rc = getBundleContent(pf, sFile, err);
            
            if(rc != 0) {
                t.m_errMsg = err.toString();
                setError(t, rc);
                m_volStatus.updateError(getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
                return;
            }
            
            // Shredding runs only when the whole bundle was fetched and the key carried an offset;
            // doShredding then replaces m_srcFile with the element file.
            if (!m_isBlobPartialRead && nPos > -1) {
                rc = doShredding(sFile, pf, offSet, err);
                
                if (rc != 0) {
                    t.m_errMsg = err.toString();
                    setError(t, rc);
                    m_volStatus.updateError(getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
                    return;
                }
            } else {
                pf.m_srcFile = sFile;
            }
            
            sFile = pf.m_srcFile;
            // "$SEGMENT$" is handled below as a byte range, and any other filter runs through
            // handleGetFilter, whose output path replaces the source; an empty path deletes the
            // temp file and returns without a reply from here.
            if(pf.m_filters.length() > 0 && !pf.m_filters.equals("$SEGMENT$")) {
                sFile = handleGetFilter(t, pf.m_srcFile, pf.m_filters, pf.m_filterParms);
                if(sFile.length() == 0) {
                    deleteGetTempFile(pf);
                    return;
                }
            }
            
            try {
                boolean doLoop = true;
                int loopCnt = 0;
                // Opening is retried up to 10 times 200 ms apart (about two seconds) in case
                // another thread still holds the file; the tenth failure is rethrown to the outer
                // catch.
                while(doLoop && loopCnt < 10) {
                    try {
                        File file = new File(sFile);
                        FileInputStream fileinputstream = new FileInputStream(file);
                        
                        try {
                            // The segment parameters are "offset,length": "100,50" skips 100 bytes
                            // and returns at most 50 bytes from one read, so m_size is the count
                            // actually read and the file stream is closed in favour of an
                            // in-memory copy.
                            if (pf.m_filters.equals("$SEGMENT$")) {
                                int commaIndex = pf.m_filterParms.indexOf(",");
                                long offsetValue = Long.parseLong(pf.m_filterParms.substring(0,commaIndex).trim());
                                long lengthValue = Long.parseLong(pf.m_filterParms.substring(commaIndex+1).trim());
                                fileinputstream.skip(offsetValue);
                                byte[] segment = new byte[(int)lengthValue]; 
                                int bytesRead = fileinputstream.read(segment);
                                ByteArrayInputStream bas = new ByteArrayInputStream(segment,0,bytesRead);
                                fileinputstream.close();
                                pf.setStream(bas);
                                pf.m_size = bytesRead;
                            } else {
                                pf.setStream(fileinputstream);
                                pf.m_size = file.length();
                            }
                        } catch (Exception ex)                   { pf.setStream(fileinputstream);
                                                                   pf.m_size = file.length();
                        } catch (Throwable th)                   { loopCnt = 9;
                                                                   throw new Exception(th);
                        }
                        
                        // Response type 3 marks a single-file reply; the list form uses 4 after
                        // all elements are done.
                        t.m_type = 3;
                        doLoop = false;
                    } catch (Exception ioe) {
                        if(m_parent.m_debuggerId != null && m_parent.m_debuggerId.length() > 0) {
                            asysAgent.m_debugTracer.logMessage(m_parent.m_debuggerId, "asysAgentArMediaEMCCenteraBatchCacheShred", "[" + m_parent.m_name + "] handleGet(),file conflict:" + sFile);
                        }
                        
                        try { 
                            Thread.sleep(200); 
                        } catch (Exception e) {
                        }
                        
                        doLoop = true;
                        loopCnt++;
                        if(loopCnt == 10) throw new Exception(ioe.getMessage());
                    }
                }
                
                m_parent.respond(t);
                m_volStatus.updateReads(getVolume(pf.m_key), 1);    
            } catch (Exception e) {
                t.m_errMsg = err.toString();
                setError(t, rc);
                m_volStatus.updateError(getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
            }
        } else {
            // Elements are handled in order with the same steps as the single case, and t.m_descr
            // names the current element; the first failure ends the transaction with an error
            // reply, and no reply is sent for the elements before it.
            asysParmList l = (asysParmList) t.m_data;

            for (int i = 0; i < l.count(); i++) {
                asysParmFile pf = (asysParmFile) l.get(i);
                t.m_descr = pf.m_uniqueId;

                sFile = m_baseDir + "/GET/";

                String separator = "";
                int nPos = pf.m_key.indexOf('/');
                
                if(nPos > -1) separator = "/";
                else {
                    nPos = pf.m_key.indexOf(',');
                    separator = ",";
                }
                
                if (nPos > -1) {
                    String[] parms = pf.m_key.split(separator);
                    offSet = Long.parseLong(parms[1]);
                    if (m_isBlobPartialRead) sFile += pf.m_uniqueId;
                    else                     sFile += parms[0].trim();
                } else {
                    sFile += pf.m_key;
                }
    
                pf.m_srcFile = sFile;
                rc = getBundleContent(pf, sFile, err);
                
                if(rc != 0) {
                    t.m_errMsg = err.toString();
                    setError(t, rc);
                    m_volStatus.updateError(getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
                    return;
                }
                
                if (!m_isBlobPartialRead && nPos > -1) {
                    rc = doShredding(sFile, pf, offSet, err);
                    
                    if (rc != 0) {
                        t.m_errMsg = err.toString();
                        setError(t, rc);
                        m_volStatus.updateError(getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
                        return;
                    }
                } else {
                    pf.m_srcFile = sFile;
                }
                
                sFile = pf.m_srcFile;
                if(pf.m_filters.length() > 0 && !pf.m_filters.equals("$SEGMENT$")) {
                    sFile = handleGetFilter(t, pf.m_srcFile, pf.m_filters, pf.m_filterParms);
                    if(sFile.length() == 0) {
                        deleteGetTempFile(pf);
                        return;
                    }
                }
                
                try {                
                    boolean doLoop = true;
                    int loopCnt = 0;
                    while(doLoop && loopCnt < 10) {
                        try {
                            File file = new File(sFile);
                            FileInputStream fileinputstream = new FileInputStream(file);
                            
                            try {
                                if (pf.m_filters.equals("$SEGMENT$")) {
                                    int commaIndex = pf.m_filterParms.indexOf(",");
                                    long offsetValue = Long.parseLong(pf.m_filterParms.substring(0,commaIndex).trim());
                                    long lengthValue = Long.parseLong(pf.m_filterParms.substring(commaIndex+1).trim());
                                    fileinputstream.skip(offsetValue);
                                    byte[] segment = new byte[(int)lengthValue]; 
                                    int bytesRead = fileinputstream.read(segment);
                                    ByteArrayInputStream bas = new ByteArrayInputStream(segment,0,bytesRead);
                                    fileinputstream.close();
                                    pf.setStream(bas);
                                    pf.m_size = bytesRead;
                                } else {
                                    pf.setStream(fileinputstream);
                                    pf.m_size = file.length();
                                }
                            } catch (Exception ex)                   { pf.setStream(fileinputstream);
                                                                       pf.m_size = file.length();
                            } catch (Throwable th)                   { loopCnt = 9;
                                                                       throw new Exception(th);
                            }

                            doLoop = false;
                        } catch (Exception ioe) {
                            if(m_parent.m_debuggerId != null && m_parent.m_debuggerId.length() > 0) {
                                asysAgent.m_debugTracer.logMessage(m_parent.m_debuggerId, "asysAgentArMediaEMCCenteraBatchCacheShred", "[" + m_parent.m_name + "] handleGet(),file conflict:" + sFile);
                            }
                            
                            try { 
                                Thread.sleep(200); 
                            } catch (Exception e) {
                            }
                            
                            doLoop = true;
                            loopCnt++;
                            if(loopCnt == 10) throw new Exception(ioe.getMessage());
                        }            
                    }
                } catch (Exception e) {
                    t.m_errMsg = err.toString();
                    setError(t, rc);
                    m_volStatus.updateError(getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
                    // Closes the streams already handed out and deletes the temp files of every
                    // element in the list, not only the one that failed.
                    deleteGetTempFile(l);
                    return; // -->
                }
                
                m_volStatus.updateReads(getVolume(pf.m_key), 1);
            }

            // One reply carries all elements once each has its stream and size.
            t.m_type = 4;
            m_parent.respond(t);
        }
    }

    /**
     * Checks one key whose text is in the name-value parameter; the reply data is a vector of
     * "valid" or "invalid" plus the total blob size.
     */
    protected void handleFileExists(asysTransact t) {
        asysParmNameValue v = (asysParmNameValue) t.m_parm;
        int rc;
        StringBuffer err = new StringBuffer();

        try {
            asysParmVector res = new asysParmVector();

            rc = EMCCenteraFileExists(v.m_value, res, err);
            t.m_data = res;

            if (rc == 0) {
                m_parent.respond(t);
            } else {
                // The "#key" suffix lets setError take the key from the end of m_errMsg and strip
                // it from the message.
                err.append("#" + v.m_value);
                t.m_errMsg = err.toString();
                setError(t, rc);
            }
        }
        catch (Exception e) {
            m_parent.respond(t, 3, 517, "An error occurred accessing a file for a FILEEXISTS operation (Error=%1) (File=%2).", e.getMessage(), v.m_value);
        }
    }

    /**
     * Checks each key in turn, adding one vector per key to the reply list; the first failing key
     * ends the transaction with an error and nothing is sent for the keys before it.
     */
    protected void handleFilesExist(asysTransact t) {
        asysParmList ret = new asysParmList();
        asysParmList list = (asysParmList) t.m_parm;
        int rc;
        StringBuffer err = new StringBuffer();

        t.m_data = ret;
        for (int i = 0; i < list.count(); i++) {
            asysParmNameValue v = (asysParmNameValue) list.get(i);

            try {
                asysParmVector res = new asysParmVector();
                rc = EMCCenteraFileExists(v.m_value, res, err);

                if (rc == 0) {
                    ret.add(res);
                } else {
                	err.append("#" + v.m_value);
                    t.m_errMsg = err.toString();
                    setError(t, rc);
                    return; // -->
                }
            }
            catch (Exception e) {
                m_parent.respond(t, 3, 527, "An error occurred accessing a file for a FILESEXIST operation (Error=%1) (File=%2).", e.getMessage(), v.m_value);
                return; // -->
            }
        }

        m_parent.respond(t);
    }

    /**
     * Inventory transactions are answered with error 529 for this media.
     */
    protected void handleGetInventory(asysTransact t) {
        m_parent.respond(t, 3, 529, "This transaction is not implemented for EMC Centera.", "", "");
    }

    protected void handleGetInventoryList(asysTransact t) {
        m_parent.respond(t, 3, 529, "This transaction is not implemented for EMC Centera.", "", "");
    }

    protected void handleGetInventoryClose(asysTransact t) {
        m_parent.respond(t, 3, 529, "This transaction is not implemented for EMC Centera.", "", "");
    }

    //*****************************************************************************************
    // handleDirectGet(): subclass can support this method.
    //*****************************************************************************************
    protected int handleDirectGet(asysParmList src, asysParmList dst, StringBuffer err) {
        if(Centera == null) {
            openPool(err);
        	if(Centera == null || err.length() > 0) {
            	asysParmFile pf = null;
    	        if(src.count() > 0)
    	            pf = (asysParmFile)src.get(0);
    	        else 
    	            pf = new asysParmFile();
    	        asysTransact t = new asysTransact();
    	        t.m_data = pf;
        		t.m_errMsg = err.toString();
        		setError(t, EMC_OPENPOOL_FAILED);
                m_volStatus.updateError(getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
                return EMC_OPENPOOL_FAILED;
            }
        }

        String sFile = "";
        long offSet = -1;
        int rc = 0;

        for (int i = 0; i < src.count(); i++) {
            asysParmFile pf = (asysParmFile) src.get(i);

    	    // A throwaway transaction carries the element so setError can build its message and
    	    // hand it to handleTransResponse.
    	    asysTransact t = new asysTransact();
    	    t.m_data = pf;

            sFile = m_baseDir + "/GET/";

            String separator = "";
            int nPos = pf.m_key.indexOf('/');
            
            if(nPos > -1) separator = "/";
            else {
                nPos = pf.m_key.indexOf(',');
                separator = ",";
            }            
            if (nPos > -1) {
                String[] parms = pf.m_key.split(separator);
                offSet = Long.parseLong(parms[1]);
                if (m_isBlobPartialRead) sFile += pf.m_uniqueId;
                else                     sFile += parms[0].trim();
            } else {
                sFile += pf.m_key;
            }

            pf.m_srcFile = sFile;
            rc = getBundleContent(pf, sFile, err);
            
            if(rc != 0) {
                t.m_errMsg = err.toString();
                setError(t, rc);
                m_volStatus.updateError(getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
                // Deletes the temp files of every source element, including those already fetched.
                deleteGetTempFile(src);
                return i; // -->
            }
            
            if (!m_isBlobPartialRead && nPos > -1) {
                rc = doShredding(sFile, pf, offSet, err);
                
                if (rc != 0) {
                    t.m_errMsg = err.toString();
                    setError(t, rc);
                    m_volStatus.updateError(getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
                    deleteGetTempFile(src);
                    return i; // -->
                }
            } else {
                pf.m_srcFile = sFile;
            }
            
            sFile = pf.m_srcFile;
            try {
                // No filters run on this path; the caller gets the raw cached or shredded file.
                asysParmFile pfOut = (asysParmFile) dst.get(i);
                boolean doLoop = true;
                int loopCnt = 0;

                while(doLoop && loopCnt < 10) {
                    try {
                        File f = new File(sFile);
                        FileInputStream fs = new FileInputStream(f);
                        pfOut.setStream(fs);
                        pfOut.m_size = f.length();
                        doLoop = false;
                    } catch (Exception ioe) {
                        if(m_parent.m_debuggerId != null && m_parent.m_debuggerId.length() > 0) {
                            asysAgent.m_debugTracer.logMessage(m_parent.m_debuggerId, "asysAgentArMediaEMCCenteraBatchCacheShred", "[" + m_parent.m_name + "] handleDirectGet(),file conflict:" + sFile);
                        }

                        try { Thread.sleep(200); } catch (Exception e) {}
                        doLoop = true;
                        loopCnt++;
                        if(loopCnt == 10) throw new Exception(ioe.getMessage());
                    }
                }

                m_volStatus.updateReads(getVolume(pf.m_key), 1);
            } catch (Exception e) {
                t.m_errMsg = err.toString();
                setError(t, rc);
                m_volStatus.updateError(getVolume(pf.m_key), "Get error :: " + t.m_errMsg);
                deleteGetTempFile(src);
                // Destination elements are cleaned as well, closing any streams already handed to
                // them.
                deleteGetTempFile(dst);
                return i; // -->
            }
        }

        return -1;
    }

    //*****************************************************************************************
    // handlePut, handleDelete, and helper functions..
    //*****************************************************************************************
    protected synchronized void handlePreparePut(asysTransact t, boolean multiple) {
        if (!multiple) {
            asysParmFile f = (asysParmFile) t.m_data;
            f.m_localFile = m_baseDir + "/PUT/" + f.m_uniqueId;
            if (!isInPutFolder(f.m_localFile)) {
                m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", "Invalid element id (" + f.m_uniqueId + ")");
                return;
            }
        } else {
            asysParmList l = (asysParmList) t.m_data;

            for (int i = 0; i < l.count(); i++) {
                asysParmFile f = (asysParmFile) l.get(i);
                f.m_localFile = m_baseDir + "/PUT/" + f.m_uniqueId;
                if (!isInPutFolder(f.m_localFile)) {
                    m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", "Invalid element id (" + f.m_uniqueId + ")");
                    return;
                }
            }
        }

        m_parent.respond(t);
    }

    /**
     * Runs after the transfer: each local file is finalized, optionally filtered, written to the
     * pool by EMCCenteraPut and then deleted; on success the element's m_key holds the new clip
     * id.
     */
    protected void handlePut(asysTransact t, boolean multiple) {
        StringBuffer err = new StringBuffer();
        t.m_type = 0;
    
        // A transfer that already failed is logged and its transaction returned as it stands,
        // without touching the pool.
        if (t.m_rCode != 0) {
            m_parent.m_compLog.logMessage(516, "An error was reported during file transfer for a PUT operation (%1).", t.m_errMsg, "");
            m_parent.respond(t);
            return;
        }

        if(Centera == null) {
            openPool(err);
        	if(Centera == null || err.length() > 0) {
        		t.m_errMsg = err.toString();
        		setError(t, EMC_OPENPOOL_FAILED);
                asysParmFile pf = null;
                if(!multiple) pf = (asysParmFile)t.m_data;
                else {
                    asysParmList l = (asysParmList)t.m_data;
                    if(l.count() > 0)
                        pf = (asysParmFile)l.get(0);
                    else
                        pf = new asysParmFile();
                }
                m_volStatus.updateError(getVolume(pf.m_key), "Put error :: " + t.m_errMsg);
                return;
            }
        }

        // Any retention of -1 or more is passed back in t.m_descr as "<period>::", e.g. 3600 gives
        // "3600::".
        if (m_retentionPeriod > -2)
            t.m_descr = Integer.toString(m_retentionPeriod) + "::";

        StringBuffer errCode = new StringBuffer();

        if (multiple) {
            asysParmList l = (asysParmList) t.m_data;
            boolean hadProblem = false;

            for (int i = 0; i < l.count(); i++) {
                asysParmFile pf = (asysParmFile) l.get(i);
                if (!pf.finalizeFile(err)) {
                    m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", err.toString());
                    m_volStatus.updateError(getVolume(pf.m_key), "Put error :: " + err.toString());
                    hadProblem = true;
                    break; // -->
                }
                
                // A filter may rewrite the local file; if the file still exists, its new length is
                // stored in m_size and appended to m_targetVol, so a 2048-byte result turns "vol"
                // into "vol::AFTER::2048".
                if(pf.m_filters.length() > 0) {
                    if (!handlePutFilter(t, pf.m_localFile, pf.m_filters, pf.m_filterParms, null, i)) {
                        m_volStatus.updateError(getVolume(pf.m_targetVol), "Put error :: Filter");
                        deletePutTempFile(l);
                        return;
                    }
    
                    File changed = new File(pf.m_localFile);
                    if(changed.exists()) {
    	                pf.m_targetVol = pf.m_targetVol + "::AFTER::" + Long.toString(changed.length());
                        pf.m_size = changed.length();
                    }
                }
                
                EMCCenteraPut(pf, errCode, err);
                // errCode is shared across the loop and only reaches later elements while every
                // result so far is 0, so "00" parses as 0 and "08" as 8.
                int rc = Integer.parseInt(errCode.toString());

                if (rc == 0) {
                    m_volStatus.updateWrites(getVolume(pf.m_key), 1);
                } else {
                	err.append("#" + pf.m_key);
                    t.m_errMsg = err.toString();
                    setError(t, rc);
                    hadProblem = true;
                    m_volStatus.updateError(getVolume(pf.m_key), "Put error :: " + err.toString());
                    break; // -->
                }
            }

            // Error replies were already sent by the failing branch, so only the all-success path
            // replies here.
            if (!hadProblem) {
                m_parent.respond(t);
            }
            
            try {
            	// Local files are removed whatever the outcome; EMCCenteraPut has already deleted
            	// its own input file.
            	deletePutTempFile(l);
            } catch (Exception e) {
            	//do nothing
            }
        } else {
            // Single-file form of the same steps: finalize, filter, write, count, then remove the
            // local file.
            asysParmFile f = (asysParmFile) t.m_data;
            if (!f.finalizeFile(err)) {
                m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", err.toString());
                m_volStatus.updateError(getVolume(f.m_key), "Put error :: " + err.toString());
            } else {
                if(f.m_filters.length() > 0) {
                    if (!handlePutFilter(t, f.m_localFile, f.m_filters, f.m_filterParms, null, 0)) {
                        deletePutTempFile(f);
                        return;
                    }

                    File changed = new File(f.m_localFile);
                    if(changed.exists()) {
    	                f.m_targetVol = f.m_targetVol + "::AFTER::" + Long.toString(changed.length());
                        f.m_size = changed.length();
                    }
                }

                EMCCenteraPut(f, errCode, err);
                int rc = Integer.parseInt(errCode.toString());
                if (rc == 0) {
                    m_volStatus.updateWrites(getVolume(f.m_key), 1);
                    m_parent.respond(t);
                } else {
                    m_volStatus.updateError(getVolume(f.m_key), "Put error :: " + err.toString());
                    t.m_errMsg = err.toString();
                    setError(t, rc);
                }

                deletePutTempFile(f);
            }
        }
    }

    /**
     * Deletes one clip or a list of clips; replies go through handleTransResponse, so a reply is
     * sent only when t.m_flags is 2, and otherwise only errors are logged; the list form stops at
     * its first failure.
     */
    protected void handleDelete(asysTransact t, boolean multiple) {
        StringBuffer err = new StringBuffer();

        if(Centera == null) {
            openPool(err);
        	if(Centera == null || err.length() > 0) {
        		t.m_errMsg = err.toString();
        		setError(t, EMC_OPENPOOL_FAILED);
                asysParmFile pf = null;
                if(!multiple) pf = (asysParmFile)t.m_data;
                else {
                    asysParmList l = (asysParmList)t.m_data;
                    if(l.count() > 0)
                        pf = (asysParmFile)l.get(0);
                    else
                        pf = new asysParmFile();
                }
                m_volStatus.updateError(getVolume(pf.m_key), "Delete error :: " + t.m_errMsg);
                return;
            }
        }

        if (!multiple) {
            asysParmFile pf = (asysParmFile) t.m_data;

            try {
                int rc = EMCCenteraDelete(pf, err);
                if (rc == 0) {
                    handleTransResponse(t, 0, 0, "", "", "");
                    m_volStatus.updateDeletes(getVolume(pf.m_key), 1);
                } else {
                    t.m_errMsg = err.toString();
                    setError(t, rc);
                    m_volStatus.updateError(getVolume(pf.m_key), "Delete error");
                }
            } catch (Exception e) {
                handleTransResponse(t, 3, 508, "An error occurred deleting the file %1 from the archive (%2).", pf.m_key, e.getMessage());
                m_volStatus.updateError(getVolume(pf.m_key), "Delete error :: " + e.getMessage());
            }
        } else {
            asysParmList l = (asysParmList) t.m_data;

            for (int i = 0; i < l.count(); i++) {
                asysParmFile pf = (asysParmFile) l.get(i);
                try {
                    int rc = EMCCenteraDelete(pf, err);
                    if (rc == 0) {
                        m_volStatus.updateDeletes(getVolume(pf.m_key), 1);
                    } else {
                    	err.append("#" + pf.m_key);
                        t.m_errMsg = err.toString();
                        m_volStatus.updateError(getVolume(pf.m_key), "Delete error");
                        setError(t, rc);
                        return; // -->
                    }
                } catch (Exception e) {
                    handleTransResponse(t, 3, 508, "An error occurred deleting the file %1 from the archive (%2).", pf.m_key, e.getMessage());
                    m_volStatus.updateError(getVolume(pf.m_key), "Delete error :: " + e.getMessage());
                    return; // -->
                }
            }

            handleTransResponse(t, 0, 0, "", "", "");
        }
    }

    //*****************************************************************************************
    // handleUpdRetention. handleControl, and helper functions..
    //*****************************************************************************************
    protected void handleUpdRetention(asysTransact t) {
        StringBuffer err = new StringBuffer();
        
        if(Centera == null) {
            openPool(err);
            if(Centera == null || err.length() > 0) {
        		t.m_errMsg = err.toString();
        		setError(t, EMC_OPENPOOL_FAILED);
                return;
            }
        }

        asysParmFile pf = (asysParmFile)t.m_data;
        long retention = Long.parseLong(t.m_descr);
        // Cleared so that a failure reply does not echo the requested period.
        t.m_descr = "";

        try {
        	String mKey = pf.m_key;
    		int pos = mKey.indexOf(',');
    		if(pos > -1) mKey = mKey.substring(0, pos);
    		pf.m_key = mKey;
            int res = EMCCenteraUpdRetention(pf, retention, err);
            if(res == 0) {
                t.m_descr = pf.m_uniqueId;
                handleTransResponse(t, 0, 0, "", "", "");
            } else {
                t.m_errMsg = err.toString();
                setError(t, EMC_UPDRETENTION_ERROR);
            }
        } catch (Exception e) {
        	t.m_errMsg = e.getClass().toString() + ", " + e.getMessage();
        	setError(t, EMC_UPDRETENTION_ERROR);
        }
    }
    
    /**
     * Sets retention from a "$RETENTION$" entry among the element's filters; only a period above 0
     * is applied, and any other outcome is reported as an invalid retention period.
     */
    protected void handleControl(asysTransact t) {
        String sFile = "";

        asysParmHashtable p = (asysParmHashtable) t.m_parm;
        asysParmFile pf = (asysParmFile) t.m_data;

        StringBuffer err = new StringBuffer();

        try {
            try {
                StringBuffer filter = new StringBuffer(pf.m_filters);
                StringBuffer filterParms = new StringBuffer(pf.m_filterParms);

                // get retention
                long retention = getRetention(filter,filterParms);
                if (retention > 0) {
                    try {
                    	String mKey = pf.m_key;
                		// Only ',' is treated as a separator here, so the key is cut to the clip
                		// id before the update.
                		int pos = mKey.indexOf(',');
                		if(pos > -1) mKey = mKey.substring(0, pos);
                		pf.m_key = mKey;
                        int res = EMCCenteraUpdRetention(pf, retention, err);
                        if(res == 0) {
                            t.m_descr = pf.m_uniqueId;
                            handleTransResponse(t, 0, 0, "", "", "");
                        } else {
                            t.m_errMsg = err.toString();
                            setError(t, EMC_UPDRETENTION_ERROR);
                        }
                    } catch (Exception e) {
                    	t.m_errMsg = e.getClass().toString() + ", " + e.getMessage();
                    	setError(t, EMC_UPDRETENTION_ERROR);
                    }
                } else {
                    t.m_errMsg = "Invalid retention period";
                    setError(t, EMC_UPDRETENTION_ERROR);
                }
            } catch (Exception e) {
                throw new Exception(e);
            }
        } catch (Exception e) {
            m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", e.getMessage());
            m_volStatus.updateError(getVolume(pf.m_key), "Control error :: " + e.getMessage());
        }
    }

    /**
     * Filters and their parameters are parallel ';'-separated lists; this removes the
     * "$RETENTION$" entry from the filter buffer and its value from the parameter buffer,
     * returning the value, or 0 when there is no such entry or the value cannot be read.
     */
    private long getRetention(StringBuffer filter, StringBuffer filterParms) {
        try {
            long retention = 0;
            String filterText = filter.toString();
            String filterParmsText = filterParms.toString();
            if (filterText.indexOf("$RETENTION$") > -1) {
                String[] filterParts = split(filterText, ";");
                filter.delete(0, filter.length());
                for (int i = 0; i < filterParts.length; i++) {
                    if (filterParts[i].trim().equalsIgnoreCase("$RETENTION$")) {
                        // retention briefly holds the position of the entry, so 0 means it came
                        // first and any higher value means it came later.
                        retention = i;
                    }
                    else {
                        if (i == filterParts.length - 1)
                            filter.append(filterParts[i]);
                        else
                            filter.append(filterParts[i]).append(";");
                    }
                }

                String[] parmParts = split(filterParmsText, ";");
                filterParms.delete(0, filterParms.length());

                try {
                    if (retention > 0) {
                        // Only positions 0 and 1 are handled: for filter "$RETENTION$;ZIP" with
                        // parameters "3600;lvl9", the result is 3600, the filter becomes "ZIP" and
                        // the parameters become "lvl9".
                        retention = Long.valueOf(parmParts[1].trim()).longValue();
                        filterParms.append(parmParts[0]);
                    }
                    else {
                        retention = Long.valueOf(parmParts[0].trim()).longValue();
                        if(parmParts.length > 1) filterParms.append(parmParts[1]);
                    }
                }
                catch (Exception ex) // retention period parameter format wrong!
                {
                	ex.printStackTrace();
                    retention = 0;
                }
            }

            return retention; // -->
        }
        catch (NullPointerException npe) {
            throw npe;
        }
    }

    /**
     * StringTokenizer drops empty tokens, so "a;;b" gives two parts, unlike String.split.
     */
    private String[] split(String text, String delimiter) {
        Vector tokens = new Vector();
        StringTokenizer tokenizer = new StringTokenizer(text, delimiter);
        while(tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            tokens.add(token);
        }

        String[] ret = new String[tokens.size()];
        for (int i = 0; i < tokens.size(); i++) {
            ret[i] = (String)tokens.get(i);
        }

        return ret;
    }

    //*****************************************************************************************
    // handleHealthStatus and handleGetInfo methods..
    //*****************************************************************************************
    protected void handleHealthStatus(asysTransact t) {
        asysParmList l = (asysParmList)t.m_data;

        //** Fill one asysParmVector with the health values for the response.
        asysParmVector v = new asysParmVector();
        EMCCenteraHealthStatus(t, v);
        l.add(v);

        m_parent.respond(t);
    }

    /**
     * Fills totalspace, freespace and usablespace in the parameter table; when the space string
     * has fewer than three parts, including the empty string returned on failure, all three become
     * -1.
     */
    protected void handleGetInfo(asysTransact t) {
        asysParmHashtable p = (asysParmHashtable) t.m_parm;
        String mountPT = p.getValue("mountpt");
        StringBuffer err = new StringBuffer();

        //** Get capacity and free space of the Centera pool...
        String all = EMCCenteraGetSpace(err);

        if (all == null) {
            all = "";
        }

        if (all != null) {
	
            // "".split(",") gives a single empty element, so a failed lookup lands in the -1
            // branch.
            String[] values = all.split(","); //* Total, Available and Usable (for this system/account)
            if (values == null || values.length < 3) {
                m_parent.m_compLog.debug(0, "An error occurred accessing a physical file system for a GETINFO operation (%1)", err.toString(), "" );
                p.setValue("totalspace", "-1");
                p.setValue("freespace", "-1");
                p.setValue("usablespace", "-1");
            } else {
                p.setValue("totalspace", values[0]);
                p.setValue("freespace", values[1]);
                p.setValue("usablespace", values[2]);
            }
        }
        m_parent.respond(t);
    }

    /**
     * Returns "total,free,free", with free space reported as both free and usable space; with
     * m_kb, 2097152 bytes becomes 2048, and any failure returns "" with details in err.
     */
    private String EMCCenteraGetSpace(StringBuffer err) {
    	if(Centera == null) {
            openPool(err);
    		if(Centera == null || err.length() > 0)
    			return "";
    	}

        try {
            FPPoolInfo poolInfo = Centera.getPoolInfo();
            long lTotal = poolInfo.getCapacity();
            long lFree = poolInfo.getFreeSpace();
            
    		if(m_kb) {
    			lTotal = lTotal/1024;
    			lFree = lFree/1024;	
    		}
            return lTotal + "," + lFree + ","  + lFree;
        }
        catch (FPLibraryException fe) {
            err.append(fe.getErrorCode() + ", " + fe.getMessage());
            return "";
        }
    }

    //*****************************************************************************************
    // Common internal functions here...
    //*****************************************************************************************
    private void handleTransResponse(asysTransact t, int err, int msg, String smsg, String ins1, String ins2) {
        if (t.m_flags == 2) {
            if (err == 0) {
                m_parent.respond(t);
            } else {
                m_parent.respond(t, err, msg, smsg, ins1, ins2);
            }
        } else {
            if (err != 0) {
                m_parent.m_compLog.logMessage(msg, smsg, ins1, ins2);
            }
        }
    }

    /**
     * Always returns the same fixed name whatever the key.
     */
    private String getVolume(String key) {
        return "EMCCentera";
    }

    /**
     * Writes the local file as one blob under tag XTORM_TAG in a new clip named XTORM_CLIP and
     * stores the returned clip id in pf.m_key; the local file is deleted afterwards whatever the
     * result, and rCode is both returned and appended to errCode.
     */
    private int EMCCenteraPut(asysParmFile pf, StringBuffer errCode, StringBuffer err) {
    	if(Centera == null) {
            openPool(err);
    		if(Centera == null || err.length() > 0)
    			return EMC_OPENPOOL_FAILED;
    	}

    	int rCode    = EMC_OK;
    	File filename   = new File(pf.m_localFile);

        if (m_addrList != null) {
            int nTryCount = m_poolCount;
            FPFileInputStream ImageStream = null;
            FPTag ImageTag    = null;
            FPClip ImageClip  = null;
            String ImageId    = null;

            // Post-decrement allows m_poolCount attempts: with 2 addresses, the tries run at
            // counts 2 and 1, and if both retry, the counter ends at -1, which is how the check
            // below tells exhaustion from a break.
            while (nTryCount-- > 0) {
                try {
                    ImageClip = new FPClip(Centera, "XTORM_CLIP");
                    
                    // A period of 0 leaves the clip with the pool's default retention.
                    if (m_retentionPeriod != 0) {
                        ImageClip.setRetentionPeriod(m_retentionPeriod);
                    }

                    FPTag TopTag = ImageClip.getTopTag();
    
                    ImageTag = new FPTag(TopTag,"XTORM_TAG");
                    // The top tag is only needed to create the child, so it is closed at once.
                    TopTag.Close();
    
                    ImageStream = new FPFileInputStream(filename);
                    ImageTag.BlobWrite( ImageStream, 2L );                  
                    ImageId = ImageClip.Write();

                    // An empty id fails the write but still leaves the loop, since retrying would
                    // write a second clip.
                    if ( (ImageId == null) || (ImageId.length() < 1) ) {
                        err.append("EMCCenteraPut Error : Invalid file key returned (" + ImageId + ")");
                        rCode = EMC_WRITE_FAILED;
                    } else {
                        pf.m_key = ImageId;
                    }
    
                    break; // -->
                } catch (Exception e) {
                    if(e instanceof FPLibraryException) {
                        FPLibraryException fpe = (FPLibraryException)e;

                        // Only this one library error code is retried; every other failure ends
                        // the loop with EMC_WRITE_FAILED.
                        if (fpe.getErrorCode() == -10020) {
                            try {
                                // Handles from the failed attempt are released and nulled before
                                // the next try, so the final cleanup only closes the last
                                // attempt's handles; errors while closing are ignored.
                                ImageTag.Close();
                                ImageTag = null;

                                ImageStream.close();
                                ImageStream = null;

                                ImageClip.Close();
                                ImageClip = null;
                            } catch (Exception e2) {
    
                            }
                            
                            continue;
                        } else {
                            err.append("Error Code=" + Integer.toString(fpe.getErrorCode()) + " Error Message=" + fpe.getMessage());
                            rCode = EMC_WRITE_FAILED;
                        }
                    } else {
                        err.append(e.getMessage());
                        rCode = EMC_WRITE_FAILED;
                    }
                    
    				break; // -->
                }
            }

            if (nTryCount < 0) {
                err.append("EMCCenteraPut Error : Pool busy, write retries exhausted");
                rCode = EMC_WRITE_FAILED;
            }

            // A failure while closing turns an otherwise good result into EMC_WRITE_FAILED.
            try {
                if (ImageTag != null) {
                    ImageTag.Close();
                }
                
                if (ImageStream != null) {
                    ImageStream.close();
                }
                
                if (ImageClip != null) {
                    ImageClip.Close();
                }
            } catch( FPLibraryException fpe ) {
                err.append("Error Code=" + Integer.toString(fpe.getErrorCode()) + " Error Message=" + fpe.getMessage());
                rCode = EMC_WRITE_FAILED;
            } catch( IOException e ) {
                err.append(e.getMessage());
                rCode = EMC_WRITE_FAILED;
            }
        } else {
            rCode = EMC_NO_POOL_SPECIFIED;
        }
            
        if(filename!=null) {
            filename.delete();
        }
            
        errCode.append(rCode);
        return rCode;
    }
    
    /**
     * Downloads a blob into GET/<clip id>, or under partial read with an offset in the key, only
     * pf.m_size bytes at that offset into GET/<unique id>; the clip must be named XTORM_CLIP and
     * the first tag named XTORM_TAG is read, unless names are ignored, in which case the first tag
     * is used.
     */
    private int EMCCenteraBundleGet(asysParmFile pf, StringBuffer err) {

    	long cDownTime = System.currentTimeMillis();
    	if(Centera == null) {
            openPool(err);
        	if(Centera == null || err.length() > 0)
        		return EMC_OPENPOOL_FAILED;
    	}

		int rCode = EMC_OK;
		String ImageId = pf.m_key;
		FileOutputStream ImageStream = null;
		FPTag ImageTag = null;
		FPClip ImageClip = null;
		String szFile = ImageId;
		int offset = -1;

        String separator = "";
        int nPos = pf.m_key.indexOf('/');
        
        if(nPos > -1) separator = "/";
        else {
            nPos = pf.m_key.indexOf(',');
            separator = ",";
        }

        if (nPos > -1) {
		    String[] szTmp = ImageId.split(separator);
            ImageId = szTmp[0];
            if ((ImageId == null) || (ImageId.length() < 1) ) {
                err.append("EMCCenteraBundleGet Error : Invalid file key (" + pf.m_key + ")");
                return EMC_READ_FAILED;
            }
            
            szFile = ImageId;
            if (m_isBlobPartialRead) {
                szFile = pf.m_uniqueId;
                // Under partial read, key "abc,1024,300" opens clip "abc" and reads 300 bytes from
                // offset 1024; without a third field, the size already in pf.m_size is used.
                offset = Integer.parseInt(szTmp[1]);    		
                if(szTmp.length > 2) {
                    pf.m_size = Integer.parseInt(szTmp[2]);
                }
            } 
        }

		pf.m_srcFile = m_baseDir + "/GET/" + szFile;
		// The file name comes from the key or the unique id, so it is checked against the GET
		// folder before anything is written.
		if (!isInGetFolder(pf.m_srcFile)) {
			err.append("EMCCenteraBundleGet Error : Invalid file key (" + pf.m_key + ")");
			return EMC_INV_FILEKEY;
		}

        try {
            ImageClip = new FPClip(Centera,ImageId,2);
            String name = ImageClip.getName();
            if ( m_bIgnoreClipName || name.equalsIgnoreCase("XTORM_CLIP")) {
                // The loop ends with a null tag when no tag matches, which is reported as
                // EMC_INV_TAGNAME.
                while ((ImageTag = ImageClip.FetchNext()) != null) {
                    name = ImageTag.getTagName();
                    if (name.equalsIgnoreCase("XTORM_TAG")  || m_bIgnoreClipName) {
                        break; // -->
                    }
                }

                if(ImageTag == null) {
                    rCode = EMC_INV_TAGNAME;
                } else {
                    File imgFile = new File( pf.m_srcFile );
                    ImageStream = new FileOutputStream( imgFile );
                    if (m_isBlobPartialRead && offset >= 0) {
                        ImageTag.BlobReadPartial( ImageStream, offset, pf.m_size, 0L);
                    } else {
                        ImageTag.BlobRead( ImageStream );
                    }
                }
            } else {
                rCode = EMC_INV_CCLIP;
            }

            // Elapsed time since entry, pool opening included, is logged at debug level for both
            // outcomes.
            long etime = System.currentTimeMillis() - cDownTime; 
			m_log.debug(5, "[Elapsed time] Centera ClipId  : %1 : %2 ", ImageId, Long.toString(etime) + "ms");
        } catch (Exception e) {
			if(e instanceof FPLibraryException) {
				FPLibraryException fpe = (FPLibraryException)e;
				err.append("Error Code=" + Integer.toString(fpe.getErrorCode()) + " Error Message=" + fpe.getMessage());
			} else {
				err.append(e.getMessage());
			}

			long etime = System.currentTimeMillis() - cDownTime; 
			m_log.debug(5, "[Elapsed time] Centera ClipId FAILED : %1 : %2 ", ImageId, Long.toString(etime) + "ms");

            rCode = EMC_READ_FAILED;
        }

        // Resources are closed in the reverse order of opening, and a close failure overrides the
        // result with EMC_READ_FAILED.
        try {
            if (ImageStream != null) {
                ImageStream.close();
            }

            if (ImageTag != null) {
                ImageTag.Close();
            }

            if (ImageClip != null) {
                ImageClip.Close();
            }
        } catch (FPLibraryException fpe) {
            err.append("Error Code=" + Integer.toString(fpe.getErrorCode()) + " Error Message=" + fpe.getMessage());
            rCode = EMC_READ_FAILED;
        } catch (IOException e) {
            err.append(e.getMessage());
            rCode = EMC_READ_FAILED;
        }

        return rCode;
    }
    
    /**
     * Cuts the key to the clip id before any '/' or ',' and stores it back in pf.m_key, then
     * deletes only once the retention allows it; a clip with a "prev.clip" attribute first has
     * that older clip deleted, a key that named an element lowers the tag's COUNT and deletes the
     * clip only when COUNT is 1, and any other key deletes the whole clip.
     */
    private int EMCCenteraDelete(asysParmFile pf, StringBuffer err) {
		int rCode            = EMC_OK;
		FPClip ImageClip     = null;
		String cdfID         = pf.m_key;
		int nPos = pf.m_key.indexOf('/');
	    if (nPos < 0) {
	        nPos = pf.m_key.indexOf(',');
	    }
	    if (nPos > -1) {
	        cdfID = pf.m_key.substring(0, nPos);
	        pf.m_key = cdfID;
	    }
	    try
		{
	    	if(Centera == null)
	    	{
	            openPool(err);
	    		if(Centera == null || err.length() > 0)
	    			return EMC_OPENPOOL_FAILED;
	    	}
	    	
	        ImageClip = new FPClip(Centera,cdfID,2);
	        String name = ImageClip.getName();

			if ( m_bIgnoreClipName || name.equalsIgnoreCase("XTORM_CLIP")) {
				long clipAge = 0;
				long retentionTime = 0;
				boolean canDelete = false;

		        if(m_isRetentionDelete) {
		        	canDelete = true;
		        } else {
			        // Age and retention are compared in milliseconds: a retention of 3600 becomes
			        // 3600000, so a clip aged 1000000 is refused with 2600 seconds reported as
			        // left.
			        clipAge = Centera.getClusterTime() - ImageClip.getCreationDate();
			        retentionTime   = ImageClip.getRetentionPeriod();
			        retentionTime   = retentionTime * 1000;
			        canDelete = (clipAge >= retentionTime);
		        }
	
		        if(canDelete) {
                	// The older clip is deleted first through a recursive call with pf.m_key
                	// pointing at it; this clip is deleted only when that succeeds, and otherwise
                	// the older clip's error code is returned.
                	String prevClipID = ImageClip.getDescriptionAttribute("prev.clip");
					if(prevClipID != null && prevClipID.length() > 0)
					{
						pf.m_key = prevClipID;
						rCode = EMCCenteraDelete(pf, err);
						if(rCode == EMC_OK) {
							ImageClip.Close();
			                if(m_isAuditedDelete){
			                	FPClip.AuditedDelete(Centera,cdfID,"configuration",1) ;
			                }
			                else {
			                	FPClip.Delete(Centera,cdfID);
			                }
						}
					}
	                else if (nPos >= 0) {
	        			FPTag tag = null;
	        			FPTag topTag = ImageClip.getTopTag();
	        			tag = topTag.getFirstChild();
	                    topTag.Close();
	                    // Skipped sibling tags are closed while walking toward the first
	                    // XTORM_TAG.
	                    while(tag != null) {
	        	            String tagName = tag.getTagName();

	        	        	if (tagName.equalsIgnoreCase("XTORM_TAG")) {
	                        	break; // -->
	                    	}
	        	            FPTag current = tag;
	        				tag = current.getSibling();
	        				current.Close();
	        			}

	                    if(tag == null) {
	        	            //** Could not find valid tag...
	                        rCode=EMC_INV_TAGNAME;
	                    } else {
	                        //** Check to make sure that this is the only blob associated
	            			//* with this tag...
	            			long count = tag.getLongAttribute("COUNT");
	            			if (count == 1) {
	                            //**  This is the only Tag in this C-Clip, delete this C-Clip
	            				tag.Close();
	            				ImageClip.Close();

	            				if(m_isAuditedDelete) {
	            					// pf.m_key equals cdfID here, since the key was cut to the
	            					// clip id on entry.
	            					FPClip.AuditedDelete(Centera, pf.m_key, "configuration", 1) ;
	            				}
	            				else {
	            					FPClip.Delete(Centera,pf.m_key);
	            				}
	            			} else {
	                            //** This C-Clip has multiple Blobs associated with it.
	            				//** Decrement the count of this Tag...
	            				count = count - 1; //** Decrement count.
	            				tag.setAttribute("COUNT", count);
	            			}
	                    }
					}
					else
					{
						ImageClip.Close();
		                if(m_isAuditedDelete){
		                	FPClip.AuditedDelete(Centera,pf.m_key,"configuration",1) ;
		                }
		                else {
		                	FPClip.Delete(Centera,pf.m_key);
		                }
					}
				} 
                else {
                    // The remaining time is reported in seconds, computed from the millisecond
                    // values above.
                    err.append("Error Code=-1 Error Message=The use of this operation is restricted. (Retention period still remain " + (retentionTime - clipAge) / 1000 + " seconds)");
					rCode = EMC_DELETE_FAILED;
				}
			}
	        else
	        {
	            rCode=EMC_INV_CCLIP;
	        }
	    }
	    catch( FPLibraryException fpe )
		{
	        err.append("Error Code=" + Integer.toString(fpe.getErrorCode()) + " Error Message=" + fpe.getMessage());
	        rCode=EMC_DELETE_FAILED;
		}

        // A close failure here turns the result into EMC_DELETE_FAILED even after a successful
        // delete.
        try
		{
            if (ImageClip != null) {
                ImageClip.Close();
            }
		}
        catch( FPLibraryException fpe )
		{
            err.append("Error Code=" + Integer.toString(fpe.getErrorCode()) + " Error Message=" + fpe.getMessage());
            rCode=EMC_DELETE_FAILED;
		}

        return rCode;
    }
    
    /**
     * Raises a clip's retention: a period of -1 on the clip is refused, a new period of 0 or more
     * must be strictly greater than the old one (3600 to 7200 passes, 3600 to 3600 fails), and a
     * new period of -1 skips that comparison; writing the clip yields a new clip id stored in both
     * m_uniqueId and m_key.
     */
    private int EMCCenteraUpdRetention(asysParmFile pf, long newRetention, StringBuffer err) {
    	int rCode = EMC_OK;

    	if(Centera == null) {
            openPool(err);
    		if(Centera == null || err.length() > 0)
    			return EMC_OPENPOOL_FAILED;
    	}

		FPClip ImageClip = null;
		
		try {
			String oldClipId = pf.m_key;
			ImageClip = new FPClip(Centera, oldClipId, 1);
			String name = ImageClip.getName();
			if(m_bIgnoreClipName || name.equalsIgnoreCase("XTORM_CLIP")) {
				// Cleared first so a refused or failed update leaves no clip id behind.
				pf.m_uniqueId = "";
				long oldRetention = ImageClip.getRetentionPeriod();
				
				if (oldRetention == -1) {
					err.append("The original retention period is forever. (oldRetention : " + oldRetention + ")");
					return EMC_UPDRETENTION_ERROR;
				} else if (newRetention > -1 && oldRetention >= newRetention) {
					err.append("The new retention period should be bigger than the old one. (oldRetention : " + oldRetention + ", newRetention : " + newRetention + ")");
					return EMC_UPDRETENTION_ERROR;
				}
				
				ImageClip.setRetentionPeriod(newRetention);
				pf.m_uniqueId = ImageClip.Write();
				pf.m_key = pf.m_uniqueId;
			} else {
				rCode = EMC_INV_CCLIP;
			}
		} catch (Exception e) {
			if(e instanceof FPLibraryException) {
				FPLibraryException fpe = (FPLibraryException)e;
				err.append("Error Code=" + Integer.toString(fpe.getErrorCode()) + " Error Message=" + fpe.getMessage());
			} else {
				err.append(e.getMessage());
			}
			rCode = EMC_UPDRETENTION_ERROR;
		}

		try {
            if (ImageClip != null) {
                ImageClip.Close();
            }
        } catch (FPLibraryException fpe) {
            err.append("Error Code=" + Integer.toString(fpe.getErrorCode()) + " Error Message=" + fpe.getMessage());
            rCode = EMC_UPDRETENTION_ERROR;
        }

		return rCode;
	}
    
    /**
     * Checks the clip before any '/' or ',' in the key and fills vRes with "valid" and the total
     * blob size, or "invalid" with 0 or -1; a library exception returns its own error code as the
     * result, which setError reports with the generic message unless it equals one of the EMC_*
     * codes.
     */
    private int EMCCenteraFileExists(String szKey, asysParmVector vRes, StringBuffer err) {
		int rCode = EMC_OK;
		long nFileSize = 0;
		String ImageId = szKey;

	    int nPos = ImageId.indexOf('/');
	    if(nPos < 0) {
	        nPos = ImageId.indexOf(',');
	    }
	        
	    if (nPos > -1) {
	        ImageId = ImageId.substring(0,nPos);
	    }

	    try
		{
	    	if(Centera == null) {
	            openPool(err);
	    		if(Centera == null || err.length() > 0)
	    			return EMC_OPENPOOL_FAILED;
	    	}

	        nFileSize = EMCCenteraFileExists(ImageId, err);
	        // -1 from the inner check means the blob count did not match or err already held text.
	        if (nFileSize > -1) {
	        	rCode = EMC_OK;
	        } else {
	        	rCode = EMC_CHECKFILE_FAILED;
	        }
	    }
	    catch( FPLibraryException e )
		{
	        rCode = e.getErrorCode();
	        err.append("Error Code=" + rCode + " Error Message=" + e.getMessage());
		}

	    if (rCode == 0) {
	        vRes.setValues("valid", Long.toString(nFileSize));
	    }
	    else {
	        vRes.setValues("invalid", Long.toString(nFileSize));
	    }

		return rCode;
	}
    
    /**
     * Walks the top tag and every tag after it, adding the size of each tag whose blob exists and
     * noting the others; the sum is returned only when that count equals the clip's blob count,
     * otherwise -1 is returned and the mismatch is appended to err.
     */
    private long EMCCenteraFileExists( String clipId, StringBuffer err) throws com.filepool.fplibrary.FPLibraryException {
        long fileSize = 0;
        int numBlobs = 0;
        FPClip fpClip = null;
        FPTag nextTag = null;
        StringBuffer blobExistMsg = new StringBuffer();

        try {
            try {
                fpClip = new FPClip(Centera, clipId, 2);
            }
            catch(FPLibraryException feclip) {
                // Each step wraps its library error with a message saying which step failed,
                // keeping the original error code.
                throw new FPLibraryException( feclip.getErrorCode(), "Can't open CDF : " + clipId + "," + feclip.getMessage());
            }
            
            try {
                numBlobs = fpClip.getNumBlobs();
            }
            catch(FPLibraryException feclip) {
                throw new FPLibraryException( feclip.getErrorCode(), "Can't take a number of BLOBs for this CDF : " + clipId + "," + feclip.getMessage());
            }
            
            int checkBlobs = 0;
            
            try {
                nextTag = fpClip.getTopTag();
            }
            catch(FPLibraryException fetag) {
                throw new FPLibraryException( fetag.getErrorCode(), "Can't open Top Tag : " + clipId + "," + fetag.getMessage());
            }
            
            while(  nextTag != null  ){
                // BlobExists returns 1 for a present blob, 0 for a missing one and -1 for a tag
                // without a blob; only 1 adds to the size and the count.
                switch(nextTag.BlobExists()) {
                     case -1:
    	                        blobExistMsg.append("No-associated-BLOB<" + nextTag.getTagName() + ">\t");
                                break;
                     case 0:    
    	                        blobExistMsg.append("BLOB-missing<" + nextTag.getTagName() + ">\t");
                                break;
                     case 1:    
                                checkBlobs++;
                                fileSize = fileSize + nextTag.getBlobSize();
                                break;
              }
                 nextTag.Close();
                 nextTag = fpClip.FetchNext();
            }
            
            if (checkBlobs < numBlobs) {
                 err.append(clipId + ",BLOB missing:" + blobExistMsg.toString());
            } else if(checkBlobs > numBlobs) {
                 err.append(clipId + ",BLOB too many:" + blobExistMsg.toString());
            }
            
            // Any text in err, whether from this call or put there earlier by the caller, forces
            // the -1 result.
            if(err.length() > 1)
                fileSize = -1;

            if(nextTag!=null) nextTag.Close();
            fpClip.Close();

            return fileSize;
        }
        catch (FPLibraryException ex) {
            // Handles are released before the exception goes on to the caller.
            if(nextTag!=null) nextTag.Close();
            if(fpClip!=null) fpClip.Close();

            throw ex;
        }
    } //** End of EMCCenteraFileExists
    
    
    /**
     * Opens and at once closes a separate FPPool for the whole query string, or for each address
     * in turn, without touching the shared pool; each failure adds a row with status "5", and one
     * "running normally..." row with status "1" is added only when none failed.
     */
    private void EMCCenteraHealthStatus(asysTransact t, asysParmVector vRes) {
        FPPool centera = null;
        String addr = "";
        boolean blnOneFailed = false;	
        if(m_addrStr != null && m_addrStr.indexOf('?') > 0) {
            try {
                centera = new FPPool(m_addrStr);

                if(centera != null) {
                    centera.Close();
                    centera = null;
                }
            } catch (Exception e) {
                vRes.setValues(m_parent.m_type, m_parent.m_name, "Unable to open connection with " + m_addrStr + " Error:" + e.getMessage(), "5" );
                blnOneFailed = true;
            }
        } else {
            for (int i = 0; i < m_addrList.length; i++) {
                addr = m_addrList[i];
                try {
                    centera = new FPPool(addr);

                    if(centera != null) {
                        centera.Close();
                        centera = null;
                    }
                } catch (Exception e) {
                    vRes.setValues(m_parent.m_type, m_parent.m_name, "Unable to open connection with " + addr + " Error:" + e.getMessage(), "5" );
                    blnOneFailed = true;
                }
            }
        }
		 
        if (!blnOneFailed) 
        	vRes.setValues(m_parent.m_type, m_parent.m_name, "running normally...", "1");	 	 
    }

    /**
     * Marks the transaction failed with code 3 and picks the message for rCode; for a single file
     * the key comes from its m_key, while for list and name-value transactions it is the text
     * after the last '#' in m_errMsg, so "Error Code=-1 ...#abc" yields key "abc" and the message
     * loses its suffix.
     */
    private void setError(asysTransact t, int rCode) {
    	t.m_rCode = 3;
        int nMsgNbr = 0;
    	String szMsg = "";
    	String szIns1 = "";
    	String szIns2 = "";
    	String szKey = "";
        asysParmFile pf = null;
        if (t.m_data != null &&
            t.m_data.getClass().getName().equals("com.melrelix.base.asysParmFile")) {
        pf = (asysParmFile)t.m_data;
        szKey = pf.m_key;
        } else if ( (t.m_data != null &&
        	         t.m_data.getClass().getName().equals("com.melrelix.base.asysParmList")) ||
        	        (t.m_parm != null &&
        	         t.m_parm.getClass().getName().equals("com.melrelix.base.asysParmList")) ||
        	        (t.m_parm != null &&
        	        	t.m_parm.getClass().getName().equals("com.melrelix.base.asysParmNameValue") ) ) {
	    	szKey = t.m_errMsg;
	    	int nPos = szKey.lastIndexOf("#");
	    	
	    	try {
	    	    if (nPos >= 0)
	    	    {
	    	        szKey = szKey.substring(nPos+1);
	    	        t.m_errMsg = t.m_errMsg.substring(0, nPos);
	    	    }
	    	}
	    	catch (Exception e) {};
        }
        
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
    			
    		case EMC_OPENPOOL_FAILED:
    			nMsgNbr = 524;
    			szMsg = "Unable to open connection to cluster. Pool Address List = %1. Error:%2.";
    			// For pool-open failures, every configured address is appended to the key,
    			// separated by commas.
    			for(int i=0; i < m_addrList.length; i++) {
    				if(i != 0) szKey += ",";
    				szKey += m_addrList[i];
    			}
    			szIns1 = szKey;
    			szIns2 = t.m_errMsg;
    			break;
    			
    		case EMC_WRITE_FAILED:
    			nMsgNbr = 525;
    			szMsg = "Unable to write file for C-Clip. Element Id = %1. Error:%2.";
    			// Write failures name the element's unique id, since no clip id exists yet.
    			if(pf != null) szKey = pf.m_uniqueId;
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
    			
    		// Codes without a case, including -1 and the library's own error codes, use the
    		// generic message with the error text first and the key second.
    		default:
    			nMsgNbr = 505;
    			szMsg = "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).";
    			szIns1 = t.m_errMsg;
    			szIns2 = szKey;
    			break;
    	} // switch
    	
    	handleTransResponse(t, 3, nMsgNbr, szMsg, szIns1, szIns2); 
    }
    
    /**
     * The method lock only guards this instance, so the pool itself is guarded by m_scheduler: the
     * first caller sets the global options and creates the pool, later callers reuse it, and each
     * successful attach raises m_conUsers, which closePool lowers again.
     */
    private synchronized void openPool(StringBuffer err) {
        try {
        	synchronized(m_scheduler) {
                if(m_scheduler.m_conMngr == null) {
            		// Global options are set before the pool is built so they apply to it.
            		FPPool.setGlobalOption("openstrategy",1);
                    FPPool Centera_local = null;
            		if(m_embeddedBolb) {
                	    FPPool.setGlobalOption("embedding_threshold",m_embeddedBolbSize*1024);
                	   	// The threshold is printed in KB while the option itself is set in bytes.
                	   	System.out.println("FP_OPTION_EMBEDDED_DATA_THRESHOLD :" + m_embeddedBolbSize + "kb");
            		}
            		
            		if( m_addrStr != null && m_addrStr.indexOf('?') > 0 ) {
                        Centera_local = new FPPool(m_addrStr);
                    } else {
                        Centera_local = new FPPool(m_addrList);
                    }
            		
                    System.out.println("Connection open OK to Centera");
                    
                    if(Centera_local != null) {
                        // Options are applied only when the shared pool is created, so settings
                        // from agents that attach later have no effect on it.
                        if(m_bufferSize > 0) Centera_local.setOption("buffersize",m_bufferSize);
                        if(m_timeOut > 0) Centera_local.setOption("timeout",m_timeOut);
                        if(m_isCollisionAvoidance) Centera_local.setOption("collisionavoidance",1);

                        m_scheduler.m_conMngr = Centera_local;
                        Centera_local = null;
                        Centera = (FPPool)m_scheduler.m_conMngr;
                    }
                } else {
                    Centera = (FPPool)m_scheduler.m_conMngr;
                }
                if(Centera != null)
                    m_scheduler.m_conUsers++;
        	}
        }
        catch( FPLibraryException fpe ) {
        	err.append("Error Code=" + Integer.toString(fpe.getErrorCode()) + " Error Message=" + fpe.getMessage());
        }
    }
    
    /**
     * Pre-decrement closes the shared pool only when the count reaches 0 or less: with two users,
     * the first call takes it from 2 to 1 and keeps the pool, and the second takes it from 1 to 0,
     * closes it and clears m_conMngr.
     */
    private synchronized void closePool(FPPool Centera) {
        try {
            if(Centera != null) {
            	synchronized(m_scheduler) {
                    if(m_scheduler.m_conMngr != null && --m_scheduler.m_conUsers <= 0) {
                        Centera.Close();
                        System.out.println("Connection close OK to Centera.");
                        m_scheduler.m_conMngr = null;
                    }
            	}
            }
            Centera = null;
        }
        catch (Exception e) {

        }
    }
}
