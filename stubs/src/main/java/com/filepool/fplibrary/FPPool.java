// Stand-in for the content-addressed storage SDK's pool (com.filepool.fplibrary), a vendor device library
// no registry serves. A pool is a local folder: the address (the first of a ','-list, text after '?' left
// out) names a folder that must exist; each clip is a sub-folder of it named by the clip's id.
package com.filepool.fplibrary;

import java.io.File;
import java.util.Hashtable;

public class FPPool
{
	static Hashtable s_globalOptions = new Hashtable();

	File m_dir;
	Hashtable m_options = new Hashtable();

	public FPPool(String addr) throws FPLibraryException
	{
		this(addr.split("\\?")[0].split(","));
	}

	public FPPool(String[] addrs) throws FPLibraryException
	{
		for (int i = 0; i < addrs.length && m_dir == null; i++)
		{
			File f = new File(addrs[i].split("\\?")[0].trim());
			if (f.isDirectory())
				m_dir = f;
		}
		if (m_dir == null)
			throw new FPLibraryException(-10020, "Pool not reachable: " + String.join(",", addrs));
	}

	public static void setGlobalOption(String name, long value)
	{
		s_globalOptions.put(name, Long.valueOf(value));
	}

	public void setOption(String name, long value)
	{
		m_options.put(name, Long.valueOf(value));
	}

	public FPPoolInfo getPoolInfo() throws FPLibraryException
	{
		check();
		return new FPPoolInfo(m_dir.getTotalSpace(), m_dir.getUsableSpace());
	}

	public long getClusterTime() throws FPLibraryException
	{
		check();
		return System.currentTimeMillis();
	}

	public void Close()
	{
	}

	File check() throws FPLibraryException
	{
		if (!m_dir.isDirectory())
			throw new FPLibraryException(-10020, "Pool not reachable: " + m_dir);
		return m_dir;
	}
}
