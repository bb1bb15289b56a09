package com.melrelix.agents.migration;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.apis.asysConnectSimple;
import com.melrelix.apis.oper.asysOperActivity;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.test.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * MIGRATION job: a content-class migration run is started and stopped through the operator
 * activity commands and recorded in the agent's history. Each run first asks the DATA agent for
 * the content class's migration candidates; the DATA agent here serves no engine XVARM_MAIN, so
 * the run ends at that step.
 */
public class AgentsMigrationTest
{
	@Test
	public void runIsStartedStoppedAndRecorded() throws Exception
	{
		Path dir = Files.createTempDirectory("agents-mig");
		String agents = "<AGENT NAME=\"DATA\" TYPE=\"DATA\" CLASS=\"com.melrelix.agents.data.asysAgentData\" MSGFILE=\"msg/data.mc\">"
			+ "<DBPOOL NAME=\"asys\" DRIVER=\"org.postgresql.Driver\" USER=\"postgres\" PSWD=\"\" COUNT=\"2\" PRECONNECT=\"TRUE\" UNICODE=\"FALSE\""
			+ " DBTYPE=\"9\" CONNECTIONTIMEOUT=\"5\" CONNECTIONPROPERTIES=\"escapeSyntaxCallMode=callIfNoReturn\">"
			+ "<CONNECT URL=\"jdbc:postgresql://127.0.0.1:5432/" + System.getProperty("asys.db", "asys") + "\"/></DBPOOL>"
			+ "<KERNAL MAINPOOL=\"asys\" LISTDIR=\"spool/DATA\" LISTTIMEOUT=\"60\" MINTHREADS=\"2\" MAXTHREADS=\"10\"/></AGENT>"
			+ "<AGENT NAME=\"MIG\" TYPE=\"MIGRATION\" CLASS=\"com.melrelix.agents.migration.asysAgentMig\" MSGFILE=\"msg/mig.mc\">"
			+ "<DEFAULTS MAXREQS=\"4\" BUNDLESIZE=\"10\" MAXLISTSIZE=\"500\"/>"
			+ "<CCLASS AGENTDATASERVER=\"\" TARGET=\"XVARM_MAIN\" CCLASS=\"CC1\"/>"
			+ "<LOGGING BASEDIR=\"" + dir + "\" DATEFORMAT=\"yyyy-MM-dd HH:mm:ss\" MAXENTRIES=\"10\"/></AGENT>";

		try (TestServer s = TestServer.start(agents))
		{
			asysOperActivity a = new asysOperActivity(new asysConnectSimple("127.0.0.1", s.port, "test"), false);
			assertEquals(0, a.retrieve("MIG", "getclasses", ""), a.getLastError());
			assertEquals("0 XVARM_MAIN CC1 Idle", row(a, 0, new int[] {0, 2, 3, 5}));

			assertEquals(0, a.retrieve("MIG", "startclass", "*XVARM_MAIN*CC1"), a.getLastError());
			assertEquals(0, a.retrieve("MIG", "stopclass", "*XVARM_MAIN*CC1"), a.getLastError());
			assertEquals(3, a.retrieve("MIG", "startclass", "*XVARM_MAIN*NOSUCH"));

			String runs = "";
			for (long end = System.currentTimeMillis() + 30000; !runs.equals("1") && System.currentTimeMillis() < end; Thread.sleep(500))
			{
				assertEquals(0, a.retrieve("MIG", "history", ""), a.getLastError());
				if (((asysParmList)a.m_data).count() == 1)
					runs = row(a, 0, new int[] {5});
			}
			assertEquals("1", runs);
			assertEquals(0, a.retrieve("MIG", "getclasses", ""), a.getLastError());
			assertEquals("Idle", row(a, 0, new int[] {5}));

			assertEquals(0, a.retrieve("MIG", "historydetail", "*XVARM_MAIN*CC1"), a.getLastError());
			String detail = "";
			asysParmList l = (asysParmList)a.m_data;
			for (int i = 0; i < l.count(); i++)
				detail += row(a, i, new int[] {2, 3}) + "\n";
			assertTrue(detail.startsWith("StartupTime "), detail);
		}
	}

	private static String row(asysOperActivity a, int i, int[] cols)
	{
		asysParmVector v = (asysParmVector)((asysParmList)a.m_data).get(i);
		String s = "";
		for (int j = 0; j < cols.length; j++)
			s += (j > 0 ? " " : "") + v.get(cols[j]);
		return s;
	}
}
