/*
 * Holds one byte-array buffer pool, built when the class loads, with five buffer sizes from 10 to
 * 512000 bytes. Each size starts with one buffer and allows up to 1000. getPool returns the pool
 * through the shared instance. setEnabled passes the flag to the pool and prints the new status.
 */
package com.melrelix.util;

public class asysBytePooler
{
	
	private static asysBytePooler instance = new asysBytePooler();
	private asysByteArrayBufferPool pool = null;
	private boolean enabled;

	public static asysBytePooler getInstance()
	{
		if(instance == null)
			instance = new asysBytePooler();
		return instance;
	}
	
	public static synchronized asysByteArrayBufferPool getPool()
	{ 
		return getInstance().pool; 		
	}
	public void setEnabled(boolean enable)
	{
		if(pool != null)
		{
			pool.setEnabled(enable);
			System.out.println("BytePool status : " + enable);
		}
	}
	public asysBytePooler()
	{	
		int iBufSizes[]  = {10, 1024, 10240, 102400, 512000};
		int iInitAllocs[] = {1, 1, 1, 1, 1};
	    int iMaxAllocs[] = {1000, 1000, 1000, 1000, 1000};

	    pool = new asysByteArrayBufferPool(iBufSizes, iInitAllocs,
	    							 iMaxAllocs, false, 1, 1000);
	    
	}
}
