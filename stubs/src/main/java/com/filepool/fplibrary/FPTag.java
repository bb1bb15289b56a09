// Stand-in for the content-addressed storage SDK's tag (com.filepool.fplibrary), a vendor device library no
// registry serves. The tags of a clip are the children of its top tag, in the order they were made; a tag
// holds attributes and at most one blob, a file under the pool's "blobs/" folder named by its SHA-256.
package com.filepool.fplibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Hashtable;

public class FPTag
{
	FPClip m_clip;
	int m_index;
	String m_name;
	String m_blob = "";
	long m_blobSize = 0;
	Hashtable m_attrs = new Hashtable();

	FPTag(FPClip clip, int index)
	{
		m_clip = clip;
		m_index = index;
		m_name = (index < 0) ? clip.m_name : null;
	}

	FPTag(FPClip clip, String name)
	{
		m_clip = clip;
		m_name = name;
	}

	/**
	 * Any parent, not only the top tag, appends the new tag to the clip's one flat list, so the
	 * tag comes out as a child of the top tag rather than of parent, unlike the SDK, where tags
	 * nest under the tag they were made from.
	 */
	public FPTag(FPTag parent, String name)
	{
		this(parent.m_clip, name);
		m_index = m_clip.m_tags.size();
		m_clip.m_tags.addElement(this);
	}

	public String getTagName()
	{
		return m_name;
	}

	public FPTag getFirstChild()
	{
		return (m_index < 0 && m_clip.m_tags.size() > 0) ? (FPTag)m_clip.m_tags.get(0) : null;
	}

	public FPTag getSibling()
	{
		int i = m_clip.m_tags.indexOf(this);
		return (i >= 0 && i + 1 < m_clip.m_tags.size()) ? (FPTag)m_clip.m_tags.get(i + 1) : null;
	}

	public void setAttribute(String name, long value)
	{
		m_attrs.put(name, Long.toString(value));
	}

	public long getLongAttribute(String name) throws FPLibraryException
	{
		String v = (String)m_attrs.get(name);
		if (v == null)
			throw new FPLibraryException(-10022, "No attribute " + name + " on tag " + m_name);
		return Long.parseLong(v);
	}

	public void BlobWrite(InputStream in, long options) throws FPLibraryException
	{
		File dir = new File(m_clip.m_pool.check(), "blobs");
		dir.mkdirs();
		File tmp = new File(dir, "tmp-" + System.nanoTime() + "-" + Thread.currentThread().getId());
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			long size = 0;
			try (OutputStream out = new FileOutputStream(tmp))
			{
				byte[] buf = new byte[65536];
				int n;
				while ((n = in.read(buf)) > 0)
				{
					md.update(buf, 0, n);
					out.write(buf, 0, n);
					size += n;
				}
			}
			String name = hex(md.digest());
			File blob = new File(dir, name);
			if (blob.exists())
				tmp.delete();
			else if (!tmp.renameTo(blob))
				throw new IOException("can't store blob " + name);
			m_blob = name;
			m_blobSize = size;
		}
		catch (Exception e)
		{
			tmp.delete();
			throw new FPLibraryException(-10022, "Blob write failed: " + e.getMessage());
		}
	}

	public int BlobExists() throws FPLibraryException
	{
		if (m_blob.length() == 0)
			return -1;
		return new File(new File(m_clip.m_pool.check(), "blobs"), m_blob).isFile() ? 1 : 0;
	}

	public long getBlobSize()
	{
		return m_blobSize;
	}

	public void BlobRead(OutputStream out) throws FPLibraryException
	{
		BlobReadPartial(out, 0, -1, 0);
	}

	public void BlobReadPartial(OutputStream out, long offset, long length, long options) throws FPLibraryException
	{
		if (BlobExists() != 1)
			throw new FPLibraryException(-10022, "No blob on tag " + m_name);
		try (RandomAccessFile in = new RandomAccessFile(new File(new File(m_clip.m_pool.m_dir, "blobs"), m_blob), "r"))
		{
			in.seek(offset);
			long left = (length < 0) ? in.length() - offset : length;
			byte[] buf = new byte[65536];
			int n;
			while (left > 0 && (n = in.read(buf, 0, (int)Math.min(buf.length, left))) > 0)
			{
				out.write(buf, 0, n);
				left -= n;
			}
		}
		catch (IOException e)
		{
			throw new FPLibraryException(-10022, "Blob read failed: " + e.getMessage());
		}
	}

	/**
	 * Does nothing in this stub, while the SDK's Close frees the resources the tag holds.
	 */
	public void Close() throws FPLibraryException
	{
	}

	static String hex(byte[] b)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++)
			sb.append(String.format("%02x", b[i] & 0xff));
		return sb.toString();
	}
}
