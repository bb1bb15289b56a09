package com.melrelix.apis;

import java.awt.Event;

/**
 * Progress event for a transfer; counts are int, so a byte total above 2147483647 overflows.
 */
public class asysSnooperEvent extends Event
{
	private int totalSize;
	private int fileCount;
	private int byteCount;
	private int totalFiles;
	private String lastError = "";

	// Constructors
	public asysSnooperEvent()
	{
		// Passes a null target and null argument, and every instance carries id 1.
		super(null, 1, null);
		totalSize = 0;		// total bytes to transmit
		fileCount = 0;		// count of files transmitted so far
		byteCount = 0;		// count of bytes transmitted so far
		totalFiles = 0;		// total files to transmit
		lastError = "";		// most recent connection error, if any
	}

	public asysSnooperEvent(int tf, int fc, int ts, int bc)
	{
		// lastError keeps its empty-string initializer here because this constructor does not set
		// it.
		super(null, 1, null);
		totalFiles = tf;
		fileCount = fc;
		totalSize = ts;
		byteCount = bc;
	}

	// Field retrieval methods
	public int getByteCount()
	{
		return byteCount;
	}
	public int getFileCount()
	{
		return fileCount;
	}
	public String getLastError()
	{
		return lastError;
	}
	public int getTotalSize()
	{
		return totalSize;
	}
	public int getTotalFiles()
	{
		return totalFiles;
	}

	// Field setting methods
	public void setByteCount(int bc)
	{
		byteCount = bc;
	}
	public void setFileCount(int fc)
	{
		fileCount = fc;
	}
	public void setLastError(String lastError)
	{
		this.lastError = lastError;
	}
	public void setTotalSize(int ts)
	{
		totalSize = ts;
	}
	public void setTotalFiles(int tf)
	{
		totalFiles = tf;
	}
}
