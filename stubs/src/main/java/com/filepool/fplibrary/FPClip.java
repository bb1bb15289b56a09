// Stand-in for the content-addressed storage SDK's clip (com.filepool.fplibrary), a vendor device library no
// registry serves. A clip is a descriptor file "<id>.clip" in the pool's folder (name, retention in seconds,
// creation time, tags with their attributes and blob addresses); blob contents are files under "blobs/",
// named by their SHA-256. Write stores the clip under a new id (the old one stays, as on the device);
// Delete refuses a clip younger than its retention (seconds; 0 or less: none); AuditedDelete with
// option 1 (privileged) deletes it all the same; both audited ones note the reason in "audit.log".
// Opening mode (1 or 2) doesn't change what is read here.
package com.filepool.fplibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class FPClip
{
	FPPool m_pool;
	String m_name;
	long m_retention = 0;
	long m_created;
	Hashtable m_desc = new Hashtable();
	Vector m_tags = new Vector();
	int m_fetch = 0;

	public FPClip(FPPool pool, String name) throws FPLibraryException
	{
		pool.check();
		m_pool = pool;
		m_name = name;
		m_created = System.currentTimeMillis();
	}

	public FPClip(FPPool pool, String clipId, int mode) throws FPLibraryException
	{
		m_pool = pool;
		Properties p = load(pool, clipId);
		m_name = p.getProperty("name");
		m_retention = Long.parseLong(p.getProperty("retention"));
		m_created = Long.parseLong(p.getProperty("created"));
		int n = Integer.parseInt(p.getProperty("tags"));
		for (int i = 0; i < n; i++)
		{
			FPTag tag = new FPTag(this, p.getProperty("tag." + i + ".name"));
			tag.m_blob = p.getProperty("tag." + i + ".blob", "");
			tag.m_blobSize = Long.parseLong(p.getProperty("tag." + i + ".size", "0"));
			m_tags.addElement(tag);
		}
		for (Enumeration e = p.propertyNames(); e.hasMoreElements(); )
		{
			String key = (String)e.nextElement();
			if (key.startsWith("desc."))
				m_desc.put(key.substring(5), p.getProperty(key));
			else if (key.startsWith("tag.") && key.indexOf(".attr.") > 0)
			{
				int i = Integer.parseInt(key.substring(4, key.indexOf('.', 4)));
				((FPTag)m_tags.get(i)).m_attrs.put(key.substring(key.indexOf(".attr.") + 6), p.getProperty(key));
			}
		}
	}

	public String getName()
	{
		return m_name;
	}

	public FPTag getTopTag() throws FPLibraryException
	{
		return new FPTag(this, -1);
	}

	public FPTag FetchNext()
	{
		return (m_fetch < m_tags.size()) ? (FPTag)m_tags.get(m_fetch++) : null;
	}

	public int getNumBlobs() throws FPLibraryException
	{
		int n = 0;
		for (int i = 0; i < m_tags.size(); i++)
			if (((FPTag)m_tags.get(i)).m_blob.length() > 0)
				n++;
		return n;
	}

	public void setRetentionPeriod(long seconds)
	{
		m_retention = seconds;
	}

	public long getRetentionPeriod()
	{
		return m_retention;
	}

	public long getCreationDate()
	{
		return m_created;
	}

	public String getDescriptionAttribute(String name)
	{
		return (String)m_desc.get(name);
	}

	public String Write() throws FPLibraryException
	{
		Properties p = new Properties();
		p.setProperty("name", m_name);
		p.setProperty("retention", Long.toString(m_retention));
		p.setProperty("created", Long.toString(m_created));
		p.setProperty("tags", Integer.toString(m_tags.size()));
		for (Enumeration e = m_desc.keys(); e.hasMoreElements(); )
		{
			String key = (String)e.nextElement();
			p.setProperty("desc." + key, (String)m_desc.get(key));
		}
		for (int i = 0; i < m_tags.size(); i++)
		{
			FPTag tag = (FPTag)m_tags.get(i);
			p.setProperty("tag." + i + ".name", tag.m_name);
			p.setProperty("tag." + i + ".blob", tag.m_blob);
			p.setProperty("tag." + i + ".size", Long.toString(tag.m_blobSize));
			for (Enumeration e = tag.m_attrs.keys(); e.hasMoreElements(); )
			{
				String key = (String)e.nextElement();
				p.setProperty("tag." + i + ".attr." + key, (String)tag.m_attrs.get(key));
			}
		}
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update((p.toString() + System.nanoTime()).getBytes("UTF-8"));
			String id = FPTag.hex(md.digest()).toUpperCase();
			try (FileOutputStream out = new FileOutputStream(new File(m_pool.check(), id + ".clip")))
			{
				p.store(out, null);
			}
			return id;
		}
		catch (FPLibraryException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new FPLibraryException(-10022, "Clip write failed: " + e.getMessage());
		}
	}

	/**
	 * Does nothing in this stub, while the SDK's Close frees the resources the clip holds.
	 */
	public void Close() throws FPLibraryException
	{
	}

	public static void Delete(FPPool pool, String clipId) throws FPLibraryException
	{
		Properties p = load(pool, clipId);
		long retention = Long.parseLong(p.getProperty("retention"));
		long age = System.currentTimeMillis() - Long.parseLong(p.getProperty("created"));
		if (age < retention * 1000)
			throw new FPLibraryException(-10023, "Clip " + clipId + " is under retention");
		remove(pool, clipId, p);
	}

	public static void AuditedDelete(FPPool pool, String clipId, String reason, long options) throws FPLibraryException
	{
		if ((options & 1) == 0)
			Delete(pool, clipId);
		else
			remove(pool, clipId, load(pool, clipId));
		try (FileWriter w = new FileWriter(new File(pool.check(), "audit.log"), true))
		{
			w.write(new Date() + "\tdelete\t" + clipId + "\t" + reason + "\t" + options + "\n");
		}
		catch (IOException e)
		{
			throw new FPLibraryException(-10022, "Audit write failed: " + e.getMessage());
		}
	}

	static Properties load(FPPool pool, String clipId) throws FPLibraryException
	{
		File f = new File(pool.check(), clipId + ".clip");
		if (clipId.indexOf('/') >= 0 || clipId.indexOf('\\') >= 0 || !f.isFile())
			throw new FPLibraryException(-10021, "No such clip: " + clipId);
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f))
		{
			p.load(in);
		}
		catch (IOException e)
		{
			throw new FPLibraryException(-10022, "Clip read failed: " + e.getMessage());
		}
		return p;
	}

	// drops the descriptor, then each of its blobs that no other clip names
	static void remove(FPPool pool, String clipId, Properties p) throws FPLibraryException
	{
		File dir = pool.check();
		new File(dir, clipId + ".clip").delete();
		File[] clips = dir.listFiles((d, n) -> n.endsWith(".clip"));
		int n = Integer.parseInt(p.getProperty("tags"));
		for (int i = 0; i < n; i++)
		{
			String blob = p.getProperty("tag." + i + ".blob", "");
			boolean used = blob.length() == 0;
			for (int j = 0; clips != null && j < clips.length && !used; j++)
			{
				Properties o = new Properties();
				try (InputStream in = new FileInputStream(clips[j]))
				{
					o.load(in);
				}
				catch (IOException e)
				{
					continue;
				}
				used = o.containsValue(blob);
			}
			if (!used)
				new File(new File(dir, "blobs"), blob).delete();
		}
	}
}
