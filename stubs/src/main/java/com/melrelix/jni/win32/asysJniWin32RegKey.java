package com.melrelix.jni.win32;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Stand-in for the Windows registry binding (a JNI class of the Windows build, used by
 * asysLogWriterNTEvent to register event sources). It keeps each key as a folder under
 * "registry/" in the working folder (registry/<root>/<path with \ as />) and the key's values in
 * the file "values.properties" of that folder.
 */
public class asysJniWin32RegKey
{
	private File m_dir;

	public asysJniWin32RegKey(int root, String path)
	{
		m_dir = new File("registry" + File.separator + Integer.toHexString(root),
				path.replace('\\', File.separatorChar));
	}

	public void createKey()
	{
		if (!m_dir.isDirectory() && !m_dir.mkdirs())
			throw new asysJniWin32RegKeyException("Cannot create key " + m_dir.getPath());
	}

	public void setValue(String name, String value)
	{
		store(name, value);
	}

	public void setValue(String name, Integer value)
	{
		store(name, value.toString());
	}

	private synchronized void store(String name, String value)
	{
		File f = new File(m_dir, "values.properties");
		Properties p = new Properties();
		try
		{
			if (f.exists())
			{
				FileInputStream in = new FileInputStream(f);
				p.load(in);
				in.close();
			}
			p.setProperty(name, value);
			FileOutputStream out = new FileOutputStream(f);
			p.store(out, null);
			out.close();
		}
		catch (Exception e)
		{
			throw new asysJniWin32RegKeyException("Cannot set value " + name + " of key " + m_dir.getPath() + " (" + e.getMessage() + ")");
		}
	}
}
