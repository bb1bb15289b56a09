package com.melrelix.apis;

import java.awt.Event;

/**
 * Progress event for file transfers carrying file counts, byte counts and a last error message.
 */
public class asysSnooperEvent extends Event
{
    private long   m_totalSize     = 0;
    private int    m_fileCount     = 0;
    private long   m_byteCount     = 0;
    private int    m_totalFiles    = 0;
    private String m_lastErrorMsg  = "";

    /**
     * Constructor
     */
    public asysSnooperEvent()
    {
        // Passes a null target and a fixed event id of 1; the argument field is null.
        super(null, 1, null);
    }

    /**
     * Constructor
     * @param totalFiles number of files
     * @param fileCount current file count
     * @param totalSize total size of all files
     * @param byteCount bytes transfered
     */
    public asysSnooperEvent(int totalFiles, int fileCount, long totalSize, long byteCount)
    {
        super(null, 1, null);
        m_totalFiles = totalFiles;
        m_fileCount  = fileCount;
        m_totalSize  = totalSize;
        m_byteCount  = byteCount;
    }

    /**
     * Get byte count
     * @return byte count
     */
    public long getByteCount()
    {
        return m_byteCount;
    }

    /**
     * Get file count
     * @return file count
     */
    public int getFileCount()
    {
        return m_fileCount;
    }

    /**
     * Get last error
     * @return last error
     */
    public String getLastError()
    {
        return m_lastErrorMsg;
    }

    /**
     * Get total size
     * @return total size
     */
    public long getTotalSize()
    {
        return m_totalSize;
    }

    /**
     * Get total file count
     * @return total file count
     */
    public int getTotalFiles()
    {
        return m_totalFiles;
    }

    /**
     * Set byte count
     * @param byteCount byte count
     */
    public void setByteCount(int byteCount)
    {
        m_byteCount = byteCount;
    }

    /**
     * Set file count
     * @param fileCount file count
     */
    public void setFileCount(int fileCount)
    {
        m_fileCount  = fileCount;
    }

    /**
     * Set last error
     */
    public void setLastError(String msg)
    {
        m_lastErrorMsg = msg;
    }

    /**
     * Set total size
     * @param totalSize total size
     */
    public void setTotalSize(int totalSize)
    {
        m_totalSize = totalSize;
    }

    /**
     * Set total file count
     * @param totalFiles total file count
     */
    public void setTotalFiles(int totalFiles)
    {
        m_totalFiles = totalFiles;
    }
}
