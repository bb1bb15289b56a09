package com.melrelix.agents.scheduler;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.apis.asysConnectSimple;
import com.melrelix.apis.oper.asysOperActivitySched;
import com.melrelix.apis.oper.asysOperSchedHist;
import com.melrelix.apis.oper.asysOperTask;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.test.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * Tasks are added, updated, listed and deleted through the operator classes; a task
 * due while the server was down runs at the next start (and not at the one after), an external
 * program runs and the task it triggers follows, an agent command (COMM's dump, 4105) runs on
 * demand; all of it shows in the history. A chained task follows once after update and delete.
 */
public class AgentsSchedulerTest
{
	@Test
	public void tasksRunAtTheirTimeChainedAndOnDemand() throws Exception
	{
		Path dir = Files.createTempDirectory("agents-sched");
		String agent = agent(dir);
		File ran1 = dir.resolve("ran1").toFile(), ran2 = dir.resolve("ran2").toFile(), dump = dir.resolve("dump.txt").toFile();
		long due = System.currentTimeMillis() + 2000;

		try (TestServer s = TestServer.start(agent))
		{
			asysConnectSimple c = new asysConnectSimple("127.0.0.1", s.port, "test");
			// T1 runs once, at its time; T2 follows T1 when T1 ends with code 0
			asysOperTask t1 = task(c, "T1", "10 " + new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss").format(new Date(due)), "/bin/touch " + ran1);
			assertEquals(0, t1.add("SCHED"), t1.getLastError());
			asysOperTask t2 = task(c, "T2", "60 Triggering Task ID T1 Triggering Code 0", "/bin/touch " + ran2);
			assertEquals(0, t2.add("SCHED"), t2.getLastError());
			t2.setField("DESCRIPTION", "after T1");
			assertEquals(0, t2.update("SCHED"), t2.getLastError());
			// T3 runs COMM's dump command; it is due every day at 23:59:59 and is started on demand
			asysOperTask t3 = new asysOperTask(c, false, null, "SCHED");
			t3.setField("TASKID", "T3");
			t3.setField("TYPE", "XVARM");
			t3.setField("SERVER", "");
			t3.setField("AGENT", "COMM");
			t3.setField("COMMANDID", "4105");
			t3.setField("COMMANDDESC", "Dump logging");
			t3.setField("SCHEDULINGSTR", "21 every 1 day(s) at 23:59:59 starting on 2020-01-01");
			t3.setParameterValue("parm1", dump.getPath());
			assertEquals(0, t3.add("SCHED"), t3.getLastError());
			asysOperTask t4 = task(c, "T4", "21 every 1 day(s) at 23:59:59 starting on 2020-01-01", "/bin/true T4");
			assertEquals(0, t4.add("SCHED"), t4.getLastError());
			assertEquals(0, t4.delete("SCHED"), t4.getLastError());

			asysOperActivitySched a = new asysOperActivitySched(c, false);
			assertEquals(0, a.getTasks("SCHED"));
			assertEquals(2, a.numOfTasks());
			assertEquals(0, a.getTrigTasks("SCHED"));
			assertEquals(1, a.numOfTrigTasks());
			assertEquals("T2", a.getTrigTask(0, "TASKID"));
			assertEquals("T1 (0)", a.getTrigTask(0, "TRIGGER"));

			assertEquals(0, t3.now("SCHED"), t3.getLastError());
			waitFor(dump);

			// a program writing more than a pipe holds still ends
			Path big = dir.resolve("big.txt");
			Files.write(big, new byte[512 * 1024]);
			asysOperTask t5 = task(c, "T5", "21 every 1 day(s) at 23:59:59 starting on 2020-01-01", "/bin/cat " + big);
			assertEquals(0, t5.add("SCHED"), t5.getLastError());
			assertEquals(0, t5.now("SCHED"), t5.getLastError());
			String runs = "";
			for (long end = System.currentTimeMillis() + 20000; !runs.contains("completed") && System.currentTimeMillis() < end; Thread.sleep(300))
			{
				asysOperSchedHist h = new asysOperSchedHist(c, false, "SCHED");
				assertEquals(0, h.retrieve("SCHED", "T5"));
				runs = h.count() > 0 ? h.getField(0, "STATUS") : "";
			}
			assertEquals("The executable task completed with a return code of 0", runs);
			c.close();
		}
		while (System.currentTimeMillis() < due + 1000) Thread.sleep(200);

		// the next start runs T1, due while the server was down, and then T2
		try (TestServer s = TestServer.start(agent))
		{
			waitFor(ran1);
			waitFor(ran2);
			asysConnectSimple c = new asysConnectSimple("127.0.0.1", s.port, "test");
			asysOperSchedHist h = new asysOperSchedHist(c, false, "SCHED");
			String runs = "";
			for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(500))
			{
				h = new asysOperSchedHist(c, false, "SCHED");
				assertEquals(0, h.retrieve("SCHED"));
				runs = "";
				for (int i = 0; i < h.count(); i++)
					runs += h.getField(i, "TASKID") + ": " + h.getField(i, "STATUS") + "\n";
				if (h.count() == 4 && !runs.contains("without finishing")) break;
			}
			assertTrue(runs.contains("T1: The executable task completed with a return code of 0"), runs);
			assertTrue(runs.contains("T2: The executable task completed with a return code of 0"), runs);
			assertTrue(runs.matches("(?s).*T3: .*") && !runs.contains("without finishing"), runs);
			c.close();
		}

		// T1 ran once: the start after does not run it again
		assertTrue(ran1.delete());
		try (TestServer s = TestServer.start(agent))
		{
			Thread.sleep(5000);
			assertFalse(ran1.exists(), s.log());
		}
	}

	@Test
	public void chainedTaskFollowsOnceAfterUpdateAndDelete() throws Exception
	{
		try (TestServer s = TestServer.start(agent(Files.createTempDirectory("agents-sched"))))
		{
			asysConnectSimple c = new asysConnectSimple("127.0.0.1", s.port, "test");
			asysOperTask t1 = task(c, "T1", "21 every 1 day(s) at 23:59:59 starting on 2020-01-01", "/bin/true T1");
			assertEquals(0, t1.add("SCHED"), t1.getLastError());
			// T2 follows T1 and is updated; T3 follows T1 and is deleted
			asysOperTask t2 = task(c, "T2", "60 Triggering Task ID T1", "/bin/true T2");
			assertEquals(0, t2.add("SCHED"), t2.getLastError());
			asysOperTask t3 = task(c, "T3", "60 Triggering Task ID T1", "/bin/true T3");
			assertEquals(0, t3.add("SCHED"), t3.getLastError());
			t2.setField("DESCRIPTION", "after T1");
			assertEquals(0, t2.update("SCHED"), t2.getLastError());
			assertEquals(0, t3.delete("SCHED"), t3.getLastError());

			assertEquals(0, t1.now("SCHED"), t1.getLastError());
			String runs = "";
			for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(500))
			{
				asysOperSchedHist h = new asysOperSchedHist(c, false, "SCHED");
				assertEquals(0, h.retrieve("SCHED"));
				runs = "";
				for (int i = 0; i < h.count(); i++)
					runs += h.getField(i, "TASKID") + ": " + h.getField(i, "STATUS") + "\n";
				if (runs.contains("T2: ") && !runs.contains("without finishing")) break;
			}
			// T2 ran once, after T1
			assertEquals(1, runs.split("T2: ", -1).length - 1, runs + s.log());
			c.close();
		}
	}

	@Test
	public void historyWithoutFormatsIsAnError() throws Exception
	{
		try (TestServer s = TestServer.start(""))
		{
			asysConnectSimple c = new asysConnectSimple("127.0.0.1", s.port, "test");
			// the format request to an agent that is not there fails; the history retrieves answer their own error
			asysOperSchedHist h = new asysOperSchedHist(c, false, "NOSUCH");
			assertNotEquals(0, h.retrieve("NOSUCH"));
			assertNotEquals(0, h.retrieve("NOSUCH", "T1"));
			c.close();
		}
	}

	@Test
	public void tasksFileKeepsMarkupAndABadUpdateKeepsTheTask() throws Exception
	{
		String dir = Files.createTempDirectory("agents-sched").toString();
		asysTasks tasks = new asysTasks("tasks.xml", dir, null, null, new asysRunningTasks(null, null), "");
		tasks.load();
		tasks.add(entry("T1", "A & <B> \"C\"", "21 every 1 day(s) at 23:59:59 starting on 2020-01-01"));
		// an update with a bad schedule is refused and keeps the task; the file reloads with the markup
		assertThrows(asysTimeSchedException.class, () -> tasks.update(entry("T1", "x", "21 bad")));
		asysTasks again = new asysTasks("tasks.xml", dir, null, null, new asysRunningTasks(null, null), "");
		again.load();
		assertEquals("A & <B> \"C\"", again.get("T1").get("description"));
	}

	@Test
	public void dueAgentTaskWithoutCommandIdIsSkipped() throws Exception
	{
		asysSchedExec x = new asysSchedExec(new asysAgentSched(), null, null, null, null, null, "", 1, null);
		Hashtable h = new Hashtable();
		h.put("taskid", "TX");
		h.put("type", "xvarm");
		h.put("commandid", "");
		// an agent task with no command id is skipped, not thrown out of the scheduling pass
		x.execute(h, "20200101000000000", "started", true);
		x.terminate();
	}

	private static asysParmList entry(String id, String desc, String sched)
	{
		asysParmHashtable h = new asysParmHashtable();
		h.setValue("TAG", "TASK");
		h.setValue("TASKID", id);
		h.setValue("DESCRIPTION", desc);
		h.setValue("SCHEDULINGSTR", sched);
		h.setValue("TYPE", "EXECUTABLE");
		asysParmList l = new asysParmList();
		l.add(h);
		return l;
	}

	private static String agent(Path dir)
	{
		return "<AGENT NAME=\"SCHED\" TYPE=\"SCHEDULER\" CLASS=\"com.melrelix.agents.scheduler.asysAgentSched\" MSGFILE=\"msg/sched.mc\">"
			+ "<INFO VIEW=\"50\" DATETIMEFORMAT=\"yyyy-MM-dd HH:mm:ss\" DATEFORMAT=\"yyyy-MM-dd\" TIMEFORMAT=\"HH:mm:ss\"/>"
			+ "<TASKS BASEDIR=\"" + dir + "\" FILENAME=\"tasks.xml\"/>"
			+ "<HISTORY BASEDIR=\"" + dir + "\" FILENAME=\"history.xml\" AGEINDAYS=\"30\"/>"
			+ "<HISTORIES BASEDIR=\"" + dir + "/tasks\" MAX=\"10\"/></AGENT>";
	}

	private static asysOperTask task(asysConnectSimple c, String id, String sched, String cmd)
	{
		asysOperTask t = new asysOperTask(c, false, null, "SCHED");
		t.setField("TASKID", id);
		t.setField("DESCRIPTION", id);
		t.setField("TYPE", "EXECUTABLE");
		t.setField("SCHEDULINGSTR", sched);
		t.setField("EXECUTABLE", cmd.substring(0, cmd.indexOf(' ')));
		t.setField("ARGUMENTS", cmd.substring(cmd.indexOf(' ') + 1));
		return t;
	}

	private static void waitFor(File f) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 20000; !f.exists() && System.currentTimeMillis() < end; )
			Thread.sleep(200);
		assertTrue(f.exists(), f + " was not written");
	}
}
