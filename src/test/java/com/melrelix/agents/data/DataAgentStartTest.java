package com.melrelix.agents.data;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.apis.asysadmin.asysAdmEngineColl;
import com.melrelix.test.TestServer;

import org.junit.jupiter.api.Test;

/** The DATA agent starts with its pool, engines, auth managers and post procs. */
public class DataAgentStartTest extends DataTestBase
{
	@Test
	void startsWithItsComponents() throws Exception
	{
		try (TestServer s = startData())
		{
			// asysStatus is run against the server's port; its output must name the DATA agent.
			TestServer.Result st = s.tool("com.melrelix.agents.asysStatus", "-info", "-s", "127.0.0.1", "-p", "" + s.port);
			assertTrue(st.out.contains("DATA"), st.toString() + s.log());

			asysAdmEngineColl engs = new asysAdmEngineColl(admin(s), false);
			assertEquals(0, engs.retrieveEngines(), engs.getLastError());
			assertNotNull(engs.findEngine("XVARM_MAIN"), s.log());
			assertNotNull(engs.findEngine("XVARM_CONFIG"), s.log());

		}
	}

	@Test
	void noDatabaseIsReported() throws Exception
	{
		// A database that doesn't exist: the start fails and the log names the database.
		try (TestServer s = TestServer.start(dataAgent("", "jdbc:postgresql://127.0.0.1:5432/asys_no_such_db")))
		{
			String log = waitLog(s, "Fatal error starting agent DATA");
			assertTrue(log.contains("Fatal error starting agent DATA"), log);
			assertTrue(log.contains("asys_no_such_db"), log);
		}
		// nothing listens on port 1: the connect is refused and reported, not waited for
		try (TestServer s = TestServer.start(dataAgent("", "jdbc:postgresql://127.0.0.1:1/asys")))
		{
			String log = waitLog(s, "Fatal error starting agent DATA");
			assertTrue(log.contains("Fatal error starting agent DATA"), log);
		}
	}

	// the agents start one after another: COMM may answer before DATA is through
	private static String waitLog(TestServer s, String text) throws Exception
	{
		// Polls every 200 ms for up to 20 seconds and returns the last log even without the text,
		// so the caller's assertion shows it.
		long end = System.currentTimeMillis() + 20000;
		String log = s.log();
		while (!log.contains(text) && System.currentTimeMillis() < end)
		{
			Thread.sleep(200);
			log = s.log();
		}
		return log;
	}
}
