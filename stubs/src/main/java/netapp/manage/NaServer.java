// Stand-in for NetApp's Manageability SDK class netapp.manage.NaServer (a vendor device API no
// registry serves). The "filer" is this machine: the volume path of a request is a path on the
// local file system (set the SnapLock media's MOUNTPT and VOLUME to its BASEDIR). It carries out
// "file-set-snaplock-retention-time" as a SnapLock volume does: the file's access time becomes its
// retention time and the file turns read-only. Other APIs fail as unknown ones do on a filer.
package netapp.manage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;

public class NaServer
{
	private String m_host;
	private int m_style = 0;
	private String m_user = "";

	public NaServer(String host, int majorVersion, int minorVersion)
	{
		m_host = host;
	}

	public void setStyle(int style)
	{
		m_style = style;
	}

	/**
	 * The password is ignored here; the real NaServer sends it to the filer to log in.
	 */
	public void setAdminUser(String user, String password)
	{
		m_user = user;
	}

	public NaElement invokeElem(NaElement in) throws Exception
	{
		if (!"file-set-snaplock-retention-time".equals(in.m_name))
			throw new Exception("Unable to find API: " + in.m_name);
		String path = (String)in.m_children.get("path");
		String time = (String)in.m_children.get("retention-time");
		if (path == null || time == null)
			throw new Exception("Missing input: " + (path == null ? "path" : "retention-time"));
		File f = new File(path);
		if (!f.isFile())
			throw new Exception("No such file: " + path);
		Files.setAttribute(f.toPath(), "lastAccessTime", FileTime.fromMillis(Long.parseLong(time) * 1000L));
		f.setReadOnly();
		return new NaElement("results");
	}

	public void close()
	{
	}
}
