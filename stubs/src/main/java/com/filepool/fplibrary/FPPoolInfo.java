// Stand-in for the content-addressed storage SDK's pool information (com.filepool.fplibrary), a vendor
// library no registry serves: the sizes of the file system that holds the pool's folder.
package com.filepool.fplibrary;

public class FPPoolInfo
{
	private long m_capacity;
	private long m_freeSpace;

	FPPoolInfo(long capacity, long freeSpace)
	{
		m_capacity = capacity;
		m_freeSpace = freeSpace;
	}

	public long getCapacity()
	{
		return m_capacity;
	}

	public long getFreeSpace()
	{
		return m_freeSpace;
	}
}
