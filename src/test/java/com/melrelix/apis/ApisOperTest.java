/*
 * Each test starts a server in a child JVM through TestServer and calls its CONTROL agent through
 * the operator classes, over a connection to the COMM port on 127.0.0.1. Before any
 * password-checked call, the test writes the OPER password into the server folder's xsyscontrol
 * file. A call returns 0 on success. A refused call returns 3 and leaves the server's reason in
 * m_srvrR1. The tests read the same file again after a password change, and read agent
 * descriptions and transaction counts straight from the replies.
 */
package com.melrelix.apis;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.apis.oper.asysOperAgents;
import com.melrelix.apis.oper.asysOperFiles;
import com.melrelix.apis.oper.asysOperLicenses;
import com.melrelix.apis.oper.asysOperMisc;
import com.melrelix.apis.oper.asysOperTraces;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmTrace;
import com.melrelix.test.TestServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Operator calls through the client library against CONTROL of a running server. */
public class ApisOperTest
{
	/**
	 * Writes name=password lines in ISO-8859-1, replacing the file. Tests call it after start
	 * returns, so the server has to read the file when a call arrives, not only at startup.
	 */
	private static void writePasswords(TestServer s, String text) throws Exception
	{
		Files.write(s.dir.resolve("xsyscontrol"), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void operatorCalls() throws Exception
	{
		try (TestServer s = TestServer.start(""))
		{
			writePasswords(s, "OPER=secret\n");
			Path plain = s.dir.resolve("plain.txt");
			Files.write(plain, "line one\nline two\nline three\n".getBytes(StandardCharsets.US_ASCII));

			asysConnectData c = new asysConnectData("127.0.0.1", s.port, "TEST", "OPER", "secret");
			try
			{
				asysOperAgents agents = new asysOperAgents(c, false);
				assertEquals(0, agents.retrieve(), agents.getLastError());
				assertNotNull(agents.findAgent("CONTROL"));
				assertEquals("COMM", agents.findAgent("COMM").m_type);

				asysOperTraces traces = new asysOperTraces(c, false);
				assertEquals(0, traces.retrieve(), traces.getLastError());
				assertTrue(traces.count() > 0);
				String name = ((asysParmTrace) traces.get(0)).m_name;
				// The trace is read back with a new retrieve, so the test relies on the first
				// entry naming the same trace both times.
				assertEquals(0, traces.enable(name, false), traces.getLastError());
				assertEquals(0, traces.retrieve());
				assertFalse(((asysParmTrace) traces.get(0)).m_enabled);

				// the last 2 lines, after a first entry "0" naming the encoding
				asysOperFiles files = new asysOperFiles(c, false);
				assertEquals(0, files.retrieveText(plain.toString(), 2), files.getLastError());
				assertEquals(3, files.count());
				assertEquals("", ((asysParmNameValue) files.get(0)).m_value);
				assertEquals("2", ((asysParmNameValue) files.get(1)).m_name);
				assertEquals("line two", ((asysParmNameValue) files.get(1)).m_value);
				assertEquals("line three", ((asysParmNameValue) files.get(2)).m_value);

				asysOperMisc misc = new asysOperMisc(c, false);
				assertEquals(0, misc.retrieveTransCount());
				assertTrue(misc.getTransCount() > 0);

				asysOperLicenses lic = new asysOperLicenses(c, false);
				assertEquals(0, lic.retrieve(), lic.getLastError());
				assertNotNull(lic.m_LicInfo);
				assertEquals(0, lic.retrieveLicenseStatus(), lic.getLastError());
				assertNotNull(lic.m_LicStatus);

				// This stays the last call in the block, because after it the password "secret" is
				// no longer valid.
				assertEquals(0, misc.changePswd("OPER", "newpw"), misc.getLastError());
			}
			finally
			{
				c.close();
			}
			// The check runs after the connection is closed and reads the file the server rewrote.
			assertTrue(new String(Files.readAllBytes(s.dir.resolve("xsyscontrol")), StandardCharsets.ISO_8859_1).contains("OPER=newpw"));
		}
	}

	@Test
	public void operatorRefusals() throws Exception
	{
		try (TestServer s = TestServer.start(""))
		{
			writePasswords(s, "OPER=secret\n");
			asysConnectData bad = new asysConnectData("127.0.0.1", s.port, "TEST", "OPER", "wrong");
			asysConnectData good = new asysConnectData("127.0.0.1", s.port, "TEST", "OPER", "secret");
			try
			{
				// a wrong password is refused with reason 112, and the password stays
				asysOperMisc misc = new asysOperMisc(bad, false);
				assertEquals(3, misc.changePswd("OPER", "taken"));
				assertEquals(112, misc.m_srvrR1);
				// The same bad connection is refused for the agent list too, so the password check
				// is not limited to changePswd.
				assertEquals(3, new asysOperAgents(bad, false).retrieve());
				assertTrue(new String(Files.readAllBytes(s.dir.resolve("xsyscontrol")), StandardCharsets.ISO_8859_1).contains("OPER=secret"));

				// the transaction count asks for no password
				assertEquals(0, misc.retrieveTransCount());

				// a file the server cannot read
				asysOperFiles files = new asysOperFiles(good, false);
				// Reason 108 here, unlike 112 for a wrong password, tells the two refusals apart.
				assertEquals(3, files.retrieveText(s.dir.resolve("absent.txt").toString(), 5));
				assertEquals(108, files.m_srvrR1);
				// The upload fails with a different code, 16, and its message names the full path
				// given as the first argument.
				assertEquals(16, files.uploadFile(s.dir.resolve("absent.txt").toString(), "absent.txt"));
				assertEquals("File " + s.dir.resolve("absent.txt") + " not found", files.getLastError());
			}
			finally
			{
				// Both connections are closed even when an assertion above fails.
				bad.close();
				good.close();
			}
		}
	}

	// an agent whose DESC holds "&" is listed, and its description read back whole
	@Test
	public void agentDescWithAmpersandIsListed() throws Exception
	{
		// The conf XML carries the ampersand escaped as &amp;, and the description has to come
		// back with a single "&".
		try (TestServer s = TestServer.start("<AGENT NAME=\"SCHED\" TYPE=\"SCHEDULER\" DESC=\"Tasks &amp; jobs\" CLASS=\"com.melrelix.agents.scheduler.asysAgentSched\" MSGFILE=\"msg/sched.mc\">"
			+ "<TASKS BASEDIR=\".\" FILENAME=\"tasks.xml\"/><HISTORY BASEDIR=\".\" FILENAME=\"history.xml\" AGEINDAYS=\"30\"/><HISTORIES BASEDIR=\"tasks\" MAX=\"10\"/></AGENT>"))
		{
			writePasswords(s, "OPER=secret\n");
			asysConnectData c = new asysConnectData("127.0.0.1", s.port, "TEST", "OPER", "secret");
			try
			{
				asysOperAgents agents = new asysOperAgents(c, false);
				assertEquals(0, agents.retrieve(), agents.getLastError());
				assertEquals("Tasks & jobs", agents.findAgent("SCHED").m_desc);
			}
			finally
			{
				c.close();
			}
		}
	}

	// a status check's requests and replies between CONTROL and COMM on the server count once each:
	// the status call, two requests, two replies and the second count call
	@Test
	public void transCountCountsLocalDispatchOnce() throws Exception
	{
		try (TestServer s = TestServer.start(""))
		{
			// This connection gives no user or password, and both the status call and the count
			// calls are expected to succeed without them.
			asysConnectSimple c = new asysConnectSimple("127.0.0.1", s.port, "TEST");
			try
			{
				asysOperMisc misc = new asysOperMisc(c, false);
				assertEquals(0, misc.retrieveTransCount(), misc.getLastError());
				int before = misc.getTransCount();
				assertEquals(0, misc.statusServer("info"), misc.getLastError());
				assertEquals(0, misc.retrieveTransCount(), misc.getLastError());
				// The first count is read into before, so only later traffic adds up: 1 status
				// call, plus 2 requests, plus 2 replies, plus 1 count call, makes 6.
				assertEquals(6, misc.getTransCount() - before);
			}
			finally
			{
				c.close();
			}
		}
	}
}
