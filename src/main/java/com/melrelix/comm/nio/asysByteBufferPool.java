package com.melrelix.comm.nio;

import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.IdentityHashMap;
import java.util.Vector;

/**
 * Buffers for the non-blocking COMM server. Up to memBytes are held as heap buffers, kept for
 * reuse once released; past that, buffers are cut from a file of fileBytes mapped into memory
 * (the temp file, made on first use and deleted by terminate). A request that fits in neither
 * gets a plain heap buffer that is not kept.
 */
public class asysByteBufferPool
{
	/**
	 * Both limits are in bytes.
	 */
	private int m_memBytes;
	private int m_fileBytes;
	private File m_tmpFile;

	private long m_memAllocated = 0;	// bytes of the heap buffers made (in use or free)
	private Vector m_memFree = new Vector();
	/**
	 * Identity maps are needed because ByteBuffer.equals compares remaining contents, so two
	 * distinct buffers could otherwise be mistaken for one.
	 */
	private IdentityHashMap m_memInUse = new IdentityHashMap();

	private RandomAccessFile m_raf = null;
	private MappedByteBuffer m_mapped = null;
	private Vector m_fileFree = new Vector();	// free extents {offset,length} by offset
	private IdentityHashMap m_fileInUse = new IdentityHashMap(); // buffer -> extent

	public asysByteBufferPool(int memBytes, int fileBytes, File tmp)
	{
		m_memBytes = memBytes;
		m_fileBytes = fileBytes;
		m_tmpFile = tmp;
		m_fileFree.addElement(new int[] { 0, fileBytes });
	}

	/**
	 * Best fit. With free buffers of 4096 and 8192, a request for 5000 gets the 8192 buffer,
	 * cleared. The capacity can therefore exceed size.
	 */
	public synchronized ByteBuffer getMemoryBuffer(int size)
	{
		// the smallest free heap buffer that is big enough
		int best = -1;
		for (int i=0; i<m_memFree.size(); i++)
		{
			ByteBuffer b = (ByteBuffer)m_memFree.elementAt(i);
			if (b.capacity() >= size && (best < 0 || b.capacity() < ((ByteBuffer)m_memFree.elementAt(best)).capacity()))
				best = i;
		}
		if (best >= 0)
		{
			ByteBuffer b = (ByteBuffer)m_memFree.remove(best);
			b.clear();
			m_memInUse.put(b, b);
			return b;
		}
		// make room by dropping free buffers that are too small
		while (m_memAllocated + size > m_memBytes && !m_memFree.isEmpty())
			m_memAllocated -= ((ByteBuffer)m_memFree.remove(0)).capacity();
		if (m_memAllocated + size <= m_memBytes)
		{
			ByteBuffer b = ByteBuffer.allocate(size);
			m_memAllocated += size;
			m_memInUse.put(b, b);
			return b;
		}
		ByteBuffer b = getFileBuffer(size);
		if (b != null)
			return b;
		// Not recorded in either map, so releaseBuffer ignores it.
		return ByteBuffer.allocate(size);
	}

	// A slice of the mapped file (first free extent that fits), or null
	private ByteBuffer getFileBuffer(int size)
	{
		for (int i=0; i<m_fileFree.size(); i++)
		{
			int[] ext = (int[])m_fileFree.elementAt(i);
			if (ext[1] < size)
				continue;
			try
			{
				if (m_mapped == null)
				{
					m_raf = new RandomAccessFile(m_tmpFile, "rw");
					m_raf.setLength(m_fileBytes);
					m_mapped = m_raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, m_fileBytes);
				}
			}
			catch (Exception e)
			{
				return null;
			}
			// Works on a duplicate so the shared mapping's position and limit never change.
			ByteBuffer d = m_mapped.duplicate();
			d.position(ext[0]);
			d.limit(ext[0] + size);
			ByteBuffer b = d.slice();
			m_fileInUse.put(b, new int[] { ext[0], size });
			if (ext[1] == size)
				m_fileFree.removeElementAt(i);
			else
				m_fileFree.setElementAt(new int[] { ext[0] + size, ext[1] - size }, i);
			return b;
		}
		return null;
	}

	/**
	 * Releasing an unknown or already released buffer does nothing.
	 */
	public synchronized void releaseBuffer(ByteBuffer buf)
	{
		if (m_memInUse.remove(buf) != null)
		{
			m_memFree.addElement(buf);
			return;
		}
		int[] ext = (int[])m_fileInUse.remove(buf);
		if (ext == null)
			return;
		// put the extent back in offset order, joined with its neighbours
		int i = 0;
		// Example: with free extents {0,100},{300,100}, releasing {100,200} inserts it at index 1,
		// merges it with the next extent into {100,300}, then with the previous one into {0,400}.
		while (i < m_fileFree.size() && ((int[])m_fileFree.elementAt(i))[0] < ext[0])
			i++;
		m_fileFree.insertElementAt(ext, i);
		if (i + 1 < m_fileFree.size())
		{
			int[] next = (int[])m_fileFree.elementAt(i + 1);
			if (ext[0] + ext[1] == next[0])
			{
				ext[1] += next[1];
				m_fileFree.removeElementAt(i + 1);
			}
		}
		if (i > 0)
		{
			int[] prev = (int[])m_fileFree.elementAt(i - 1);
			if (prev[0] + prev[1] == ext[0])
			{
				prev[1] += ext[1];
				m_fileFree.removeElementAt(i);
			}
		}
	}

	/**
	 * Buffers handed out earlier are no longer tracked, so releasing them afterwards does nothing.
	 */
	public synchronized void terminate()
	{
		m_memFree.removeAllElements();
		m_memInUse.clear();
		m_fileInUse.clear();
		m_fileFree.removeAllElements();
		m_fileFree.addElement(new int[] { 0, m_fileBytes });
		m_memAllocated = 0;
		m_mapped = null;
		if (m_raf != null)
		{
			try { m_raf.close(); } catch (Exception e) { }
			m_raf = null;
			m_tmpFile.delete();
		}
	}

	// Rows: Memory/File, size, bytes in use, buffers in use
	public synchronized void getDetails(asysParmList details)
	{
		long memUsed = 0;
		for (Object b : m_memInUse.keySet())
			memUsed += ((ByteBuffer)b).capacity();
		asysParmVector row = new asysParmVector();
		row.setValues("Memory", Integer.toString(m_memBytes), Long.toString(memUsed), Integer.toString(m_memInUse.size()));
		details.add(row);
		long fileUsed = 0;
		for (Object e : m_fileInUse.values())
			fileUsed += ((int[])e)[1];
		row = new asysParmVector();
		row.setValues("File", Integer.toString(m_fileBytes), Long.toString(fileUsed), Integer.toString(m_fileInUse.size()));
		details.add(row);
	}
}
