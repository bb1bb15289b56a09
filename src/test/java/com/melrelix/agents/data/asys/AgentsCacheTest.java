package com.melrelix.agents.data.asys;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectSimple;
import com.melrelix.apis.asys.asysUsrElement;
import com.melrelix.apis.asysadmin.asysAdmCClass;
import com.melrelix.apis.asysadmin.asysAdmCState;
import com.melrelix.apis.asysadmin.asysAdmCache;
import com.melrelix.apis.oper.asysOperActivity;
import com.melrelix.apis.oper.asysOperSchedHist;
import com.melrelix.apis.oper.asysOperTask;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.test.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * A cache cleanup runs on its own schedule (RUN="auto") and on demand (a
 * SCHEDULER task running the cache agent's 4102 command). The content class stores new content
 * in cache C (40 bytes at most, on archive A, set up as NativeTestBase does); 20 % of it is to be
 * kept free, so with two 20-byte elements in it each run deletes the least recently used one from
 * the database and from the archive. Each run is recorded in the cache agent's history.
 */
public class AgentsCacheTest extends NativeTestBase
{
	@Test
	void cleanupFreesCacheOnScheduleAndOnDemand() throws Exception
	{
		String n = uniq();
		Path dir = Files.createTempDirectory("agents-cache");
		String agents = "<AGENT NAME=\"CACHE\" TYPE=\"CACHE\" CLASS=\"com.melrelix.agents.cache.asysAgentCache\" MSGFILE=\"msg/cache.mc\">"
			+ "<CACHE AGENTDATASERVER=\"\" TARGET=\"" + ENG + "\" CACHE=\"C" + n + "\"/>"
			+ "<SCHEDULE RUN=\"auto\" STARTAFTER=\"0\" RUNEVERY=\"600\"/><CLEAN PCTFREE=\"20\"/>"
			+ "<LOGGING BASEDIR=\"" + dir + "\" DATEFORMAT=\"yyyy-MM-dd HH:mm:ss\" MAXENTRIES=\"10\"/></AGENT>"
			+ "<AGENT NAME=\"SCHED\" TYPE=\"SCHEDULER\" CLASS=\"com.melrelix.agents.scheduler.asysAgentSched\" MSGFILE=\"msg/sched.mc\">"
			+ "<INFO VIEW=\"50\" DATETIMEFORMAT=\"yyyy-MM-dd HH:mm:ss\" DATEFORMAT=\"yyyy-MM-dd\" TIMEFORMAT=\"HH:mm:ss\"/>"
			+ "<TASKS BASEDIR=\"" + dir + "\" FILENAME=\"tasks.xml\"/>"
			+ "<HISTORY BASEDIR=\"" + dir + "\" FILENAME=\"history.xml\" AGEINDAYS=\"30\"/>"
			+ "<HISTORIES BASEDIR=\"" + dir + "/tasks\" MAX=\"10\"/></AGENT>";

		// the first scheduled check is 10 s after the start: the cache is filled before
		try (TestServer s = TestServer.start(dataAgent("", URL) + archiveAgent("A" + n) + agents); Connection db = db())
		{
			asysConnectData a = admin(s);
			storage(a, s, n);
			index(a, n, "", "", "");
			asysAdmCache c = new asysAdmCache(a, null);
			c.m_cacheId = "C" + n; c.m_descr = "cache " + n; c.m_maxSize = "40"; c.m_currentSize = "0";
			c.m_archiveId = "A" + n; c.m_overflowAction = "0"; c.m_type = "0"; c.m_adminSClass = "ADMIN";
			assertEquals(0, c.create(ENG), c.getLastError() + s.log());
			asysAdmCState st = new asysAdmCState(a, null);
			st.m_stateId = "T" + n; st.m_descr = "state " + n; st.m_timing = "1"; st.m_condition = "ageunder(100,DAYS)"; st.m_adminSClass = "ADMIN";
			assertEquals(0, st.create(ENG), st.getLastError() + s.log());
			assertEquals(0, st.addLoc(ENG, "C" + n, "2"), st.getLastError());
			asysAdmCClass cc = new asysAdmCClass(a, null);
			cc.m_contentClassId = "K" + n; cc.m_descr = "cclass " + n; cc.m_userSClass = "PUBLIC"; cc.m_adminSClass = "ADMIN";
			assertEquals(0, cc.create(ENG), cc.getLastError() + s.log());
			assertEquals(0, cc.addState(ENG, "T" + n), cc.getLastError());

			String e1 = put(a, s, n, "1"), e2 = put(a, s, n, "2");
			assertEquals(e1 + " " + e2 + " 40", cached(db, n), s.log());
			assertEquals(2, files(s, n));

			// the scheduled run frees the least recently used element
			asysConnectSimple cs = new asysConnectSimple("127.0.0.1", s.port, "test");
			asysOperActivity op = new asysOperActivity(cs, false);
			assertEquals("1", runs(op, n, 1), s.log());
			assertEquals(e2 + " 20", cached(db, n), s.log());
			assertEquals(1, files(s, n));

			// on demand, through a scheduler task, after a third element filled the cache again
			String e3 = put(a, s, n, "3");
			assertEquals(e2 + " " + e3 + " 40", cached(db, n), s.log());
			asysOperTask t = new asysOperTask(cs, false, null, "SCHED");
			t.setField("TASKID", "CLEAN" + n);
			t.setField("TYPE", "XVARM");
			t.setField("SERVER", "");
			t.setField("AGENT", "CACHE");
			t.setField("COMMANDID", "4102");
			t.setField("COMMANDDESC", "Cache Cleanup Start");
			t.setField("SCHEDULINGSTR", "21 every 1 day(s) at 23:59:59 starting on 2020-01-01");
			t.setParameterValue("parm1", "");
			t.setParameterValue("parm2", ENG);
			t.setParameterValue("parm3", "C" + n);
			assertEquals(0, t.add("SCHED"), t.getLastError());
			assertEquals(0, t.now("SCHED"), t.getLastError());
			assertEquals("2", runs(op, n, 2), s.log());
			assertEquals(e3 + " 20", cached(db, n), s.log());
			assertEquals(1, files(s, n));

			asysOperSchedHist h = new asysOperSchedHist(cs, false, "SCHED");
			assertEquals(0, h.retrieve("SCHED"));
			assertEquals("The schedule command was started successfully.", h.getField(0, "STATUS"));

			// the lines of the runs
			assertEquals(0, op.retrieve("CACHE", "historydetail", "*" + ENG + "*C" + n));
			String detail = "";
			asysParmList l = (asysParmList)op.m_data;
			for (int i = 0; i < l.count(); i++)
				detail += ((asysParmVector)l.get(i)).get(2) + "=" + ((asysParmVector)l.get(i)).get(3) + "\n";
			assertEquals(("CacheInfo=Maximum size=40, Current size=40\nRecords=To delete=1\n"
				+ "Statistics=1 db cache deletes, 1 file deletes\n").repeat(2), detail);
			cs.close();
		}
	}

	/** Cache items deleted from one volume give it back their whole size, also above 2 GB. */
	@Test
	void deletedItemsGiveBackLargeSpace() throws Exception
	{
		String n = uniq();
		try (TestServer s = startWithArchive(n); Connection db = db())
		{
			asysConnectData a = admin(s);
			storage(a, s, n);
			asysAdmCache c = new asysAdmCache(a, null);
			c.m_cacheId = "C" + n; c.m_descr = "cache " + n; c.m_maxSize = "40"; c.m_currentSize = "0";
			c.m_archiveId = "A" + n; c.m_overflowAction = "0"; c.m_type = "0"; c.m_adminSClass = "ADMIN";
			assertEquals(0, c.create(ENG), c.getLastError() + s.log());
			asysParmList rows = new asysParmList();
			for (int i = 1; i <= 2; i++)
			{
				asysParmVector row = new asysParmVector();
				row.setValues("X" + n + i, "V" + n, "C" + n, "1500000000");
				rows.add(row);
			}
			asysApiBase del = new asysApiBase();
			del.setConnect(a);
			asysTransact t = del.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
			del.createParm(t, ENG, asysCmnd.NATIVE_BATCH_DELCACHEITEMS);
			t.m_data = rows;
			assertEquals(0, del.xmit(t), del.getLastError() + s.log());
			try (ResultSet rs = db.createStatement().executeQuery("select SpaceLeft from asysVolume where VolumeId = 'V" + n + "'"))
			{
				assertTrue(rs.next());
				assertEquals(100000000L + 3000000000L, rs.getLong(1));
			}
		}
	}

	// an element of content class K with 20 bytes of content, put into the cache
	private static String put(asysConnectData a, TestServer s, String n, String i) throws Exception
	{
		asysUsrElement e = element(a, n, "doc " + i, file(s, "in" + i + ".txt", ("content " + i + " " + n + "..................").substring(0, 20)));
		e.m_cClassId = "K" + n;
		assertEquals(0, e.create(ENG), e.getLastError() + s.log());
		Thread.sleep(50);
		return nativeCmdUsrElement.convertExternalId(e.m_elementId);
	}

	// the elements in cache C, oldest access first, and the cache's current size
	private static String cached(Connection db, String n) throws Exception
	{
		String r = "";
		try (ResultSet rs = db.createStatement().executeQuery("select o.ElementId from asysCacheObject o, asysContentElement e"
			+ " where o.CacheId = 'C" + n + "' and e.ElementId = o.ElementId order by o.LastAccess"))
		{
			while (rs.next())
				r += rs.getString(1).trim() + " ";
		}
		try (ResultSet rs = db.createStatement().executeQuery("select CurrentSize from asysCache where CacheId = 'C" + n + "'"))
		{
			rs.next();
			return r + rs.getLong(1);
		}
	}

	// the content files in archive A's folder
	private static long files(TestServer s, String n) throws Exception
	{
		try (Stream<Path> w = Files.walk(s.dir.resolve("archive/A" + n)))
		{
			return w.filter(Files::isRegularFile).count();
		}
	}

	// waits until the cache agent's history of cache C shows n runs; gives the number shown
	private static String runs(asysOperActivity a, String c, int n) throws InterruptedException
	{
		String runs = "";
		for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; Thread.sleep(500))
		{
			assertEquals(0, a.retrieve("CACHE", "history", ""), a.getLastError());
			asysParmList l = (asysParmList)a.m_data;
			if (l != null && l.count() == 1)
			{
				runs = ((asysParmVector)l.get(0)).get(5);
				if (runs.equals(Integer.toString(n)))
					break;
			}
		}
		return runs;
	}
}
