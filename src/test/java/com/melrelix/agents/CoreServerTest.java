package com.melrelix.agents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.test.TestServer;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The server start (CONTROL + COMM from a conf.xml, headless), asysStatus -info/-check and
 * asysStop, each against a server in a child JVM.
 */
public class CoreServerTest
{
	private static TestServer.Result status(TestServer s, String op) throws Exception
	{
		return s.tool("com.melrelix.agents.asysStatus", op, "-s", "127.0.0.1", "-p", Integer.toString(s.port), "-t", "30");
	}

	@Test
	public void headlessStartListensAndLogs() throws Exception
	{
		try (TestServer s = TestServer.start(""))
		{
			TestServer.Result r = status(s, "-info");
			assertEquals(0, r.code, r.toString());
			assertTrue(r.out.contains("type=CONTROL, name=CONTROL  running normally"), r.out);
			assertTrue(r.out.contains("type=COMM, name=COMM  running normally"), r.out);
			assertTrue(s.log().contains("Listening on well known port " + s.port), s.log());
		}
	}

	// CONTROL's own row has five values: the check must read the level, and a second check must
	// not find the first one still "running".
	@Test
	public void statusCheckAnswersEveryTime() throws Exception
	{
		try (TestServer s = TestServer.start(""))
		{
			for (int i=0; i<2; i++)
			{
				TestServer.Result r = status(s, "-check");
				assertEquals(0, r.code, r.toString());
				assertTrue(r.out.contains("name=CONTROL  running normally"), r.out);
				assertFalse(r.out.contains("another process's checking"), r.out);
			}
		}
	}

	@Test
	public void stopEndsTheProcess() throws Exception
	{
		try (TestServer s = TestServer.start(""))
		{
			TestServer.Result r = s.tool("com.melrelix.agents.asysStop", "127.0.0.1", Integer.toString(s.port));
			assertEquals(0, r.code, r.toString());
			assertTrue(s.process.waitFor(30, TimeUnit.SECONDS), "server still running");
			assertEquals(0, s.process.exitValue());
			assertTrue(s.log().contains("Agent CONTROL stopped normally"), s.log());
		}
	}

	// NONBLOCKING="YES" takes the NIO server (asysSockSrvrAsync) and its worker pool.
	@Test
	public void nonBlockingStartAnswers() throws Exception
	{
		try (TestServer s = TestServer.start("", "", "NONBLOCKING=\"YES\""))
		{
			TestServer.Result r = status(s, "-info");
			assertEquals(0, r.code, r.toString());
			assertTrue(r.out.contains("type=COMM, name=COMM  running normally"), r.out);
			// logged once COMM's startFinal has let the listener go
			assertTrue(s.log().contains("Listening on well known port " + s.port), s.log());
			r = s.tool("com.melrelix.agents.asysStop", "127.0.0.1", Integer.toString(s.port));
			assertEquals(0, r.code, r.toString());
			assertTrue(s.process.waitFor(30, TimeUnit.SECONDS), "server still running");
		}
	}

	// asysStatusRsp returns to its caller: a call that answered within -t stays a success after the -t
	// has passed.
	@Test
	public void statusRspKeepsSuccessPastTimeout() throws Exception
	{
		try (TestServer s = TestServer.start(""))
		{
			asysStatusRsp r = new asysStatusRsp(new String[] { "-info", "-s", "127.0.0.1", "-p", Integer.toString(s.port), "-t", "2" });
			r.start();
			assertEquals(0, r.getErrorCode(), r.getLastError());
			Thread.sleep(3000);
			assertEquals(0, r.getErrorCode(), r.getLastError());
		}
	}
}
