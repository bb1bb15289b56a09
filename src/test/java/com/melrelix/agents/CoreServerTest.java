package com.melrelix.agents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysTransact;
import com.melrelix.comm.asysSockBaseFileBytes;
import com.melrelix.comm.asysSockClient;
import com.melrelix.test.TestServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The server start (CONTROL + COMM from a conf.xml, headless), asysStatus -info/-check and
 * asysStop, each against a server in a child JVM.
 */
public class CoreServerTest
{
	/**
	 * Runs asysStatus with the given option against this server's port, with "-t" set to 30.
	 */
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
			// waitFor with a limit returns false when the process is still alive after 30 s, so a
			// hang fails the test instead of blocking it.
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
			// 3000 ms is one second past the 2 s given with "-t".
			Thread.sleep(3000);
			assertEquals(0, r.getErrorCode(), r.getLastError());
		}
	}

	// CONTROL's command 19 sends the request back as it came.
	private static asysTransact echo(TestServer s, asysTransact t, InputStream file)
	{
		t.m_cmd = asysCmnd.CONTROL_GETAGENTPULSE;
		t.m_flags = 2;
		t.m_targetAgent = "CONTROL";
		t.m_srcAgent = "TEST";
		t.m_srcMach = "TESTCLIENT";
		// Transact answers null when no reply comes back; the callers assert on that.
		return new asysSockClient("127.0.0.1", s.port, 30).Transact(t, file, (ByteArrayOutputStream) null);
	}

	// A reply larger than the socket's send buffer must reach the client whole through the NIO
	// worker's write.
	@Test
	public void nonBlockingLargeReplyArrivesWhole() throws Exception
	{
		try (TestServer s = TestServer.start("", "", "NONBLOCKING=\"YES\""))
		{
			asysTransact t = new asysTransact();
			// 4,000,000 characters, so the reply cannot go out in one socket write.
			String big = "x".repeat(4000000);
			t.m_parm = new asysParmNameValue("echo", big);
			asysTransact r = echo(s, t, null);
			assertNotNull(r, s.log());
			assertEquals(big, ((asysParmNameValue) r.m_parm).m_value);
		}
	}

	// A multi-file reply goes out through the NIO worker's sendFiles.
	@Test
	public void nonBlockingMultiFileReplyArrives() throws Exception
	{
		try (TestServer s = TestServer.start("", "", "NONBLOCKING=\"YES\""))
		{
			asysParmFile f = new asysParmFile();
			f.m_srcFile = "DIRECT:" + Files.write(s.dir.resolve("in.txt"), "hello".getBytes());
			f.m_localFile = s.dir.resolve("out.txt").toString();
			// 5 is the length of "hello".
			f.m_size = 5;
			asysParmList l = new asysParmList();
			l.add(f);
			asysTransact t = new asysTransact();
			t.m_type = 4;
			t.m_data = l;
			asysTransact r = echo(s, t, null);
			assertNotNull(r, s.log());
			assertEquals(0, r.m_rCode, r.m_errMsg);
			assertEquals("hello", Files.readString(s.dir.resolve("out.txt")));
		}
	}

	// A client that stops in the middle of a file upload must not hang the only NIO worker.
	@Test
	public void nonBlockingCutUploadFreesWorker() throws Exception
	{
		// With one worker in the pool, a worker held by the cut upload leaves nobody to answer the
		// next request.
		try (TestServer s = TestServer.start("", "", "NONBLOCKING=\"YES\" RECEIVERPOOLCOUNT=\"1\" RECEIVERPOOLMAXCOUNT=\"1\""))
		{
			asysParmFile f = new asysParmFile();
			f.m_localFile = s.dir.resolve("cut.txt").toString();
			// The size promises 1000 bytes but the stream below gives only 10, so the upload stops
			// 990 bytes short.
			f.m_size = 1000;
			asysTransact t = new asysTransact();
			t.m_type = 3;
			t.m_data = f;
			echo(s, t, new ByteArrayInputStream(new byte[10]));
			// A fresh request on the same server must still be answered, which shows the worker
			// was freed.
			asysTransact r = echo(s, new asysTransact(), null);
			// Killed before the assertion, because a failing assertion would leave the server for
			// a stop that a hung worker holds up.
			if (r == null)
				s.process.destroyForcibly(); // a hung worker would hold up asysStop too
			assertNotNull(r, s.log());
		}
	}

	// A stream that gives its bytes in two reads is sent whole, followed by the 0 ack.
	@Test
	public void shortReadsAreSentWhole() throws Exception
	{
		asysParmFile f = new asysParmFile();
		f.m_size = 6;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = new SequenceInputStream(new ByteArrayInputStream("abc".getBytes()), new ByteArrayInputStream("def".getBytes()));
		assertTrue(asysSockBaseFileBytes.sendFile(out, in, f, true, new StringBuffer(), null));
		// Six data bytes, then one zero byte as the ack.
		assertEquals("abcdef\0", out.toString());
	}
}
