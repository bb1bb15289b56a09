package com.melrelix.agents.archive;

import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysTransact;
import com.melrelix.comm.asysSockClient;
import com.melrelix.test.TestServer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * media tests: an ARCHIVE agent with one DEVICEIF, started from a conf.xml through TestServer, reached by
 * the client library's socket client the way asysConnectData's redirects reach an archive agent: a PUT
 * announces the file (103/104), then sends it with the prepared reply; GET (101/102) writes to each
 * asysParmFile's m_localFile; DELETE is 105/106; other commands as given.
 */
class MediaClient implements AutoCloseable
{
	final TestServer server;
	final asysSockClient sock;
	final Path dir;
	/**
	 * Only the constructor that started the server closes it, so a second connection can close
	 * without stopping the first.
	 */
	final boolean own;
	String agent = "ARC";

	MediaClient(String deviceIf) throws Exception
	{
		this(deviceIf, "read,write,delete", 1);
	}

	MediaClient(String deviceIf, String ops, int count) throws Exception
	{
		this(deviceIf, ops, count, "");
	}

	/** As above, with more agents (conf.xml elements) in the same server. */
	MediaClient(String deviceIf, String ops, int count, String more) throws Exception
	{
		server = TestServer.start("<AGENT NAME=\"ARC\" TYPE=\"ARCHIVE\" CLASS=\"com.melrelix.agents.archive.asysAgentArchive\" MSGFILE=\"msg/archive.mc\">\n"
			+ "  <SCHEDULER CLASS=\"com.melrelix.agents.archive.asysAgentArSchedFifo\"/>\n"
			+ "  " + deviceIf + "\n"
			+ "  <THREADPOOL OPS=\"" + ops + "\" COUNT=\"" + count + "\"/>\n"
			+ "</AGENT>" + more);
		dir = server.dir;
		sock = new asysSockClient("127.0.0.1", server.port);
		// Set before any transaction, whose source machine is taken from sock.m_ourHost.
		sock.setHostName("127.0.0.1");
		own = true;
	}

	/** Another connection to the same server (closing it leaves the server running). */
	MediaClient(MediaClient other)
	{
		server = other.server;
		dir = other.dir;
		sock = new asysSockClient("127.0.0.1", server.port);
		sock.setHostName("127.0.0.1");
		own = false;
	}

	asysTransact transact(int cmd, int type, asysParmBase data, asysParmBase parm) throws Exception
	{
		return transact(cmd, type, data, parm, "");
	}

	asysTransact transact(int cmd, int type, asysParmBase data, asysParmBase parm, String descr) throws Exception
	{
		asysTransact t = new asysTransact();
		t.m_targetMach = "127.0.0.1:" + server.port;
		t.m_targetAgent = agent;
		t.m_srcAgent = "MEDIATEST";
		t.m_srcMach = sock.m_ourHost;
		t.m_flags = 2;
		t.m_cmd = cmd;
		t.m_type = type;
		t.m_data = data;
		t.m_parm = parm;
		t.m_descr = descr;
		asysTransact res = sock.Transact(t, null, null);
		// A null answer carries no return code. It becomes an exception holding the socket's error
		// and the server log.
		if (res == null)
			throw new IllegalStateException("no answer to " + cmd + ": " + sock.m_lastError + "\n" + server.log());
		return res;
	}

	static asysParmFile file(String uniqueId, String content) throws Exception
	{
		File f = File.createTempFile("media", ".src");
		// The file has to outlive file(), because the content step reopens it through m_srcFile.
		// It is removed at JVM exit.
		f.deleteOnExit();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		asysParmFile pf = new asysParmFile();
		pf.m_uniqueId = uniqueId;
		pf.m_targetVol = "VOL1";
		pf.m_srcFile = f.getPath();
		pf.m_size = f.length();
		return pf;
	}

	/** 103 (one file) or 104 (a list): prepare, then send the files; the answer's data holds the keys. */
	asysTransact put(asysParmBase data) throws Exception
	{
		return put(data, null);
	}

	/** As put(data), with the request's parameters (asysConnectData sends the caller's with both steps). */
	asysTransact put(asysParmBase data, asysParmBase parm) throws Exception
	{
		boolean list = data instanceof asysParmList;
		asysTransact prep = transact(list ? asysCmnd.DATA_PUTFILES : asysCmnd.DATA_PUTFILE, 0, data, parm);
		if (prep.m_rCode != 0)
			return prep;
		// The prepared reply's objects are sent back, so the agent's answer must keep each
		// m_srcFile for the stream to be opened from it.
		asysParmList files = list ? (asysParmList)prep.m_data : null;
		for (int i = 0; i < (list ? files.count() : 1); i++)
		{
			asysParmFile pf = list ? (asysParmFile)files.get(i) : (asysParmFile)prep.m_data;
			File f = new File(pf.m_srcFile);
			pf.setStream(new FileInputStream(f));
			// The size is taken again from the file, in case the prepared reply changed it.
			pf.m_size = f.length();
		}
		// The prepare reply's descr goes back with the content step, together with the same
		// parameters.
		return transact(list ? asysCmnd.DATA_PUTFILES : asysCmnd.DATA_PUTFILE, list ? 4 : 3, prep.m_data, parm, prep.m_descr);
	}

	static asysParmFile key(String key, String localFile)
	{
		asysParmFile pf = new asysParmFile();
		pf.m_key = key;
		pf.m_localFile = localFile;
		return pf;
	}

	String read(asysParmFile pf) throws Exception
	{
		return new String(Files.readAllBytes(new File(pf.m_localFile).toPath()), StandardCharsets.UTF_8);
	}

	String local(String name)
	{
		return dir.resolve(name).toString();
	}

	public void close() throws Exception
	{
		sock.Close();
		if (own)
			server.close();
	}
}
