package com.melrelix.agents.cache;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.apis.asysConnectSimple;
import com.melrelix.apis.oper.asysOperActivity;
import com.melrelix.apis.oper.asysOperSchedHist;
import com.melrelix.apis.oper.asysOperTask;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.test.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * CACHE job: a cache cleanup runs on its own schedule (RUN="auto") and on demand (a SCHEDULER
 * task running the cache agent's 4102 command); each run asks the DATA agent's native engine for
 * the cache's details and is recorded in the cache agent's history. The test's cache AGTC1 is
 * within its limits (100 of 1000 used, 20 % to keep free), so nothing is deleted.
 */
public class AgentsCacheTest
{
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/" + System.getProperty("asys.db", "asys");

	@Test
	public void cleanupRunsOnScheduleAndOnDemand() throws Exception
	{
		try (Connection db = DriverManager.getConnection(URL, "postgres", ""); Statement st = db.createStatement())
		{
			st.execute("insert into asysArchive (ArchiveId, Descr, ServerId) values ('AGTARC', 'Cache test archive', 'SERVER1') on conflict do nothing");
			st.execute("insert into asysCache (CacheId, Descr, MaxSize, CurrentSize, ArchiveId) values ('AGTC1', 'Cache test', 1000, 100, 'AGTARC') on conflict do nothing");
		}
		try
		{
			cleanups();
		}
		finally
		{
			try (Connection db = DriverManager.getConnection(URL, "postgres", ""); Statement st = db.createStatement())
			{
				st.execute("delete from asysCache where CacheId = 'AGTC1'");
				st.execute("delete from asysArchive where ArchiveId = 'AGTARC'");
			}
		}
	}

	private void cleanups() throws Exception
	{
		Path dir = Files.createTempDirectory("agents-cache");
		String agents = "<AGENT NAME=\"DATA\" TYPE=\"DATA\" CLASS=\"com.melrelix.agents.data.asysAgentData\" MSGFILE=\"msg/data.mc\">"
			+ "<DBPOOL NAME=\"asys\" DRIVER=\"org.postgresql.Driver\" USER=\"postgres\" PSWD=\"\" COUNT=\"2\" PRECONNECT=\"TRUE\" UNICODE=\"FALSE\""
			+ " DBTYPE=\"9\" CONNECTIONTIMEOUT=\"5\" CONNECTIONPROPERTIES=\"escapeSyntaxCallMode=callIfNoReturn\">"
			+ "<CONNECT URL=\"" + URL + "\"/></DBPOOL>"
			+ "<KERNAL MAINPOOL=\"asys\" LISTDIR=\"spool/DATA\" LISTTIMEOUT=\"60\" MINTHREADS=\"2\" MAXTHREADS=\"10\"/>"
			+ "<ENGINE ID=\"XVARM_MAIN\" CLASS=\"com.melrelix.agents.data.asys.nativeMain\"/></AGENT>"
			+ "<AGENT NAME=\"CACHE\" TYPE=\"CACHE\" CLASS=\"com.melrelix.agents.cache.asysAgentCache\" MSGFILE=\"msg/cache.mc\">"
			+ "<CACHE AGENTDATASERVER=\"\" TARGET=\"XVARM_MAIN\" CACHE=\"AGTC1\"/>"
			+ "<SCHEDULE RUN=\"auto\" STARTAFTER=\"0\" RUNEVERY=\"600\"/><CLEAN PCTFREE=\"20\"/>"
			+ "<LOGGING BASEDIR=\"" + dir + "\" DATEFORMAT=\"yyyy-MM-dd HH:mm:ss\" MAXENTRIES=\"10\"/></AGENT>"
			+ "<AGENT NAME=\"SCHED\" TYPE=\"SCHEDULER\" CLASS=\"com.melrelix.agents.scheduler.asysAgentSched\" MSGFILE=\"msg/sched.mc\">"
			+ "<INFO VIEW=\"50\" DATETIMEFORMAT=\"yyyy-MM-dd HH:mm:ss\" DATEFORMAT=\"yyyy-MM-dd\" TIMEFORMAT=\"HH:mm:ss\"/>"
			+ "<TASKS BASEDIR=\"" + dir + "\" FILENAME=\"tasks.xml\"/>"
			+ "<HISTORY BASEDIR=\"" + dir + "\" FILENAME=\"history.xml\" AGEINDAYS=\"30\"/>"
			+ "<HISTORIES BASEDIR=\"" + dir + "/tasks\" MAX=\"10\"/></AGENT>";

		try (TestServer s = TestServer.start(agents))
		{
			asysConnectSimple c = new asysConnectSimple("127.0.0.1", s.port, "test");
			asysOperActivity a = new asysOperActivity(c, false);

			// the scheduled run: the first check is 10 s after the start
			assertEquals("1", runs(a, 1));

			// on demand, through a scheduler task
			asysOperTask t = new asysOperTask(c, false, null, "SCHED");
			t.setField("TASKID", "CLEAN1");
			t.setField("TYPE", "XVARM");
			t.setField("SERVER", "");
			t.setField("AGENT", "CACHE");
			t.setField("COMMANDID", "4102");
			t.setField("COMMANDDESC", "Cache Cleanup Start");
			t.setField("SCHEDULINGSTR", "21 every 1 day(s) at 23:59:59 starting on 2020-01-01");
			t.setParameterValue("parm1", "");
			t.setParameterValue("parm2", "XVARM_MAIN");
			t.setParameterValue("parm3", "AGTC1");
			assertEquals(0, t.add("SCHED"), t.getLastError());
			assertEquals(0, t.now("SCHED"), t.getLastError());
			assertEquals("2", runs(a, 2));

			asysOperSchedHist h = new asysOperSchedHist(c, false, "SCHED");
			assertEquals(0, h.retrieve("SCHED"));
			assertEquals("The schedule command was started successfully.", h.getField(0, "STATUS"));

			// the lines of the runs: the cache's details from the DATA agent, and the result
			assertEquals(0, a.retrieve("CACHE", "historydetail", "*XVARM_MAIN*AGTC1"));
			String detail = "";
			asysParmList l = (asysParmList)a.m_data;
			for (int i = 0; i < l.count(); i++)
				detail += ((asysParmVector)l.get(i)).get(2) + "=" + ((asysParmVector)l.get(i)).get(3) + "\n";
			assertEquals(("CacheInfo=Maximum size=1000, Current size=100\nResult=Cache within defined limits - no deletes done\n").repeat(2), detail);
			c.close();
		}
	}

	// waits until the history of cache C1 shows n runs; gives the number of runs shown
	private static String runs(asysOperActivity a, int n) throws InterruptedException
	{
		String runs = "";
		for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; Thread.sleep(500))
		{
			assertEquals(0, a.retrieve("CACHE", "history", ""), a.getLastError());
			asysParmList l = (asysParmList)a.m_data;
			if (l != null && l.count() == 1)
			{
				asysParmVector v = (asysParmVector)l.get(0);
				runs = v.get(5);
				if (runs.equals(Integer.toString(n)))
					break;
			}
		}
		return runs;
	}
}
