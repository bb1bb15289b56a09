package com.melrelix.agents.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectData;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysTransact;
import com.melrelix.test.TestServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * What the archive tests share: the ARCHIVE agent's conf.xml element and its commands sent through
 * the client library's connection (asysConnectData), as the client library and the DATA agent send
 * them.
 */
abstract class ArchiveTestBase
{
	/**
	 * One pool of two threads serves read, write and delete alike, so two commands can be in the
	 * agent at the same time.
	 */
	static final String POOL = "<THREADPOOL OPS=\"read,write,delete\" COUNT=\"2\"/>";

	/** An ARCHIVE agent with the FIFO scheduler, the given DEVICEIF attributes and thread pools. */
	static String agent(String name, String mediaClass, String deviceAttrs, String pools)
	{
		return "<AGENT NAME=\"" + name + "\" TYPE=\"ARCHIVE\" CLASS=\"com.melrelix.agents.archive.asysAgentArchive\" MSGFILE=\"msg/archive.mc\">\n"
			+ " <SCHEDULER CLASS=\"com.melrelix.agents.archive.asysAgentArSchedFifo\"/>\n"
			+ " <DEVICEIF CLASS=\"com.melrelix.agents.archive." + mediaClass + "\" " + deviceAttrs + "/>\n"
			+ " " + pools + "\n</AGENT>\n";
	}

	/** The file-system media (SnapLock's on a local folder), as conf/conf.xml has it. */
	static String fsAgent(String name, File base, String pools)
	{
		// The one folder serves as BASEDIR, MOUNTPT and VOLUME, so everything the media writes
		// stays under the test's own directory.
		String b = base.getPath();
		return agent(name, "asysAgentArMediaSnapLock", "BASEDIR=\"" + b + "\" HASHDIRS=\"3\""
			+ " FILESYSTEMCLASS=\"com.melrelix.agents.archive.asysFileSystemCall\" FILESYSTEMKB=\"FALSE\""
			+ " RETENTION=\"0\" MOUNTPT=\"" + b + "\" VOLUME=\"" + b + "\" CHECKHEALTH=\"FALSE\"", pools);
	}

	/** A client connection; a call that gets no answer in 60 s fails. */
	static asysConnectData connect(TestServer s)
	{
		asysConnectData c = new asysConnectData("127.0.0.1", s.port, "ARCTEST", "", "");
		c.setTimeout(60);
		return c;
	}

	/** One command to an archive agent over the client library's connection; m_in holds the reply. */
	static class ArcCall extends asysApiBase
	{
		asysTransact m_in;

		ArcCall(asysConnectData c)
		{
			setConnect(c);
		}

		int send(String agent, int cmd, int type, asysParmBase parm, asysParmBase data, String descr)
		{
			asysTransact t = newTransact(cmd, agent);
			t.m_type = type;
			t.m_parm = parm;
			t.m_data = data;
			t.m_descr = descr;
			// Cleared so that a reply left from an earlier send is never read as this one's. It
			// stays null when no reply reaches xmitResponse.
			m_in = null;
			return xmit(t);
		}

		/**
		 * Receives the reply. A non-zero return code also sets the last error, so getLastError()
		 * explains a failed assertion.
		 */
		public int xmitResponse(asysTransact t)
		{
			m_in = t;
			if (t.m_rCode != 0)
				setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
			return t.m_rCode;
		}
	}

	/** A put: the prepare step (the agent names the key), then the content. Returns the reply. */
	static ArcCall put(asysConnectData c, String agent, String uid, byte[] content, String filters, String filterParms)
	{
		ArcCall a = new ArcCall(c);
		asysParmFile pf = new asysParmFile();
		pf.m_uniqueId = uid;
		pf.m_filters = filters;
		pf.m_filterParms = filterParms;
		assertEquals(0, a.send(agent, asysCmnd.DATA_PUTFILE, 0, null, pf, ""), a.getLastError());
		// The reply's data replaces the request's. It carries the key the agent named, and the
		// content step must send that object back.
		pf = (asysParmFile)a.m_in.m_data;
		pf.m_size = content.length;
		pf.setStream(new ByteArrayInputStream(content));
		// The return code is not checked here. Callers assert m_in.m_rCode themselves.
		a.send(agent, asysCmnd.DATA_PUTFILE, 3, null, pf, "");
		return a;
	}

	/** A put of several files in one transaction (104). Returns the reply, its data the list. */
	static ArcCall putList(asysConnectData c, String agent, String uidPrefix, byte[]... contents)
	{
		ArcCall a = new ArcCall(c);
		asysParmList l = new asysParmList();
		for (int i = 0; i < contents.length; i++)
		{
			asysParmFile pf = new asysParmFile();
			pf.m_uniqueId = uidPrefix + i;
			l.add(pf);
		}
		assertEquals(0, a.send(agent, asysCmnd.DATA_PUTFILES, 0, null, l, ""), a.getLastError());
		// The prepared list comes from the reply, and its items are paired with contents by
		// position. The agent must therefore answer in request order.
		l = (asysParmList)a.m_in.m_data;
		for (int i = 0; i < l.count(); i++)
		{
			asysParmFile pf = (asysParmFile)l.get(i);
			pf.m_size = contents[i].length;
			pf.setStream(new ByteArrayInputStream(contents[i]));
		}
		a.send(agent, asysCmnd.DATA_PUTFILES, 4, null, l, "");
		return a;
	}

	static String key(ArcCall put)
	{
		return ((asysParmFile)put.m_in.m_data).m_key;
	}

	/**
	 * A get through the client library's direct archive call; null when the agent refused it. (The
	 * connection must have sent one command before: this call takes the host name set by then.)
	 */
	static byte[] get(asysConnectData c, TestServer s, String agent, String key, String filter, String filterParms) throws Exception
	{
		// createTempFile only reserves a unique name. Deleting the file leaves the get to create
		// it, and a failed get leaves nothing behind for the finally to miss.
		File f = File.createTempFile("arcget", ".bin");
		f.delete();
		try
		{
			asysApiBase api = new asysApiBase();
			int rc = c.getArchiveDirect(api, "127.0.0.1", s.port, agent, f.getPath(), 0, key, filter, filterParms);
			// A non-zero return code yields null rather than the bytes of a partly written file.
			return rc == 0 ? Files.readAllBytes(f.toPath()) : null;
		}
		finally
		{
			f.delete();
		}
	}
}
