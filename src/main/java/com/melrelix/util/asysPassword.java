package com.melrelix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Password store kept in a file (default "xsyscontrol" in the working folder), one entry a
 * line in java.util.Properties form: key=password. Keys starting with "$$" hold external
 * passwords. Every call reads the file again, so several instances on one file agree.
 * Return codes: 0 OK, 105 key absent or password wrong, 106 key already there, 101 file error.
 */
public class asysPassword
{
	/**
	 * Static, so every instance in this JVM shares it and one instance's load-change-save never
	 * interleaves with another's.
	 */
	private static final Object s_lock = new Object();

	private String m_file = "xsyscontrol";
	private int m_lastErrorCode = 0;
	private String m_lastErrorMsg = "";

	public asysPassword()
	{
	}

	public asysPassword(String file)
	{
		setPasswordFile(file);
	}

	public int getLastErrorCode()
	{
		return m_lastErrorCode;
	}

	public String getLastErrorMsg()
	{
		return m_lastErrorMsg;
	}

	public int setPasswordFile(String file)
	{
		m_file = file;
		// A read error returns 101 but keeps the new file name. A file that does not exist yet is
		// not an error.
		if (load() == null)
			return m_lastErrorCode;
		return setError(0, "");
	}

	// 0 when the password of user is pswd, else 105
	public int validate(String user, String pswd)
	{
		StringBuffer sb = new StringBuffer();
		int ret = getPswd(user, sb);
		if (ret != 0)
			return ret;
		// A null password never matches, since a stored value is never null.
		if (pswd == null || !pswd.equals(sb.toString()))
			return setError(105, "The password for " + user + " is not correct.");
		return 0;
	}

	public int getPswd(String key, StringBuffer pswd)
	{
		synchronized (s_lock)
		{
			Properties p = load();
			if (p == null)
				return m_lastErrorCode;
			String val = p.getProperty(key);
			if (val == null)
				return setError(105, "No password for " + key + ".");
			// The caller's buffer is changed only when the key is found.
			pswd.setLength(0);
			pswd.append(val);
			return setError(0, "");
		}
	}

	// Adds a key that is not there yet
	public int create(String key, String pswd)
	{
		synchronized (s_lock)
		{
			Properties p = load();
			if (p == null)
				return m_lastErrorCode;
			// An existing key gives 106 and leaves the file as it is.
			if (p.getProperty(key) != null)
				return setError(106, "A password for " + key + " already exists.");
			p.setProperty(key, pswd);
			return save(p);
		}
	}

	// Sets the password of a key, adding the key when it is not there
	public int update(String key, String pswd)
	{
		synchronized (s_lock)
		{
			Properties p = load();
			if (p == null)
				return m_lastErrorCode;
			p.setProperty(key, pswd);
			return save(p);
		}
	}

	public int delete(String key)
	{
		synchronized (s_lock)
		{
			Properties p = load();
			if (p == null)
				return m_lastErrorCode;
			// Properties.remove gives null when the key was absent, and then the file is not
			// rewritten.
			if (p.remove(key) == null)
				return setError(105, "No password for " + key + ".");
			return save(p);
		}
	}

	// All keys and their passwords, or null on error
	public Hashtable list()
	{
		synchronized (s_lock)
		{
			Properties p = load();
			if (p == null)
				return null;
			Hashtable all = new Hashtable();
			Enumeration e = p.propertyNames();
			while (e.hasMoreElements())
			{
				String key = (String)e.nextElement();
				all.put(key, p.getProperty(key));
			}
			// On a read error, the 101 set by load stays as the last error.
			setError(0, "");
			return all;
		}
	}

	// The file's entries (none when there is no file yet), or null on a read error
	private Properties load()
	{
		Properties p = new Properties();
		File f = new File(m_file);
		// A missing file gives an empty set without error. The first create or update writes it.
		if (!f.exists())
			return p;
		FileInputStream in = null;
		try
		{
			in = new FileInputStream(f);
			p.load(in);
			return p;
		}
		catch (Exception e)
		{
			setError(101, "Error reading password file " + m_file + " (" + e.getMessage() + ")");
			return null;
		}
		finally
		{
			try { if (in != null) in.close(); } catch (Exception e) { }
		}
	}

	private int save(Properties p)
	{
		FileOutputStream out = null;
		try
		{
			// The file is rewritten whole from p, so p must hold every entry. That is why each
			// caller loads first under the lock.
			out = new FileOutputStream(m_file);
			p.store(out, null);
			return setError(0, "");
		}
		catch (Exception e)
		{
			return setError(101, "Error writing password file " + m_file + " (" + e.getMessage() + ")");
		}
		finally
		{
			try { if (out != null) out.close(); } catch (Exception e) { }
		}
	}

	private int setError(int code, String msg)
	{
		m_lastErrorCode = code;
		m_lastErrorMsg = msg;
		return code;
	}
}
