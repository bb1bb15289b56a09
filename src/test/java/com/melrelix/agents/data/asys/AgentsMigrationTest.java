package com.melrelix.agents.data.asys;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.asysConnectSimple;
import com.melrelix.apis.asys.asysUsrElement;
import com.melrelix.apis.asysadmin.asysAdmCClass;
import com.melrelix.apis.asysadmin.asysAdmCState;
import com.melrelix.apis.oper.asysOperActivity;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.test.TestServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * A content-class migration run moves an element's content from
 * archive A1 to archive A2 (the content class's state places it in A2 only), records its run in
 * the agent's history and its statistics (MIGSTAT) in the native engine's asysMigStat; a second
 * run is started and stopped. The native engine and the two ARCHIVE agents are set up as
 * NativeTestBase does.
 */
public class AgentsMigrationTest extends NativeTestBase
{
	@Test
	void runMovesContentAndIsRecorded() throws Exception
	{
		// The suffixes 1 and 2 name the two storages, archives (A…1, A…2) and volumes (V…1, V…2);
		// the run moves content from the first set to the second.
		String n = uniq(), n1 = n + "1", n2 = n + "2";
		Path dir = Files.createTempDirectory("agents-mig");
		String mig = "<AGENT NAME=\"MIG\" TYPE=\"MIGRATION\" CLASS=\"com.melrelix.agents.migration.asysAgentMig\" MSGFILE=\"msg/mig.mc\">"
			+ "<DEFAULTS MAXREQS=\"4\" BUNDLESIZE=\"10\" MAXLISTSIZE=\"500\"/>"
			+ "<CCLASS AGENTDATASERVER=\"\" TARGET=\"" + ENG + "\" CCLASS=\"K" + n + "\" MIGSTAT=\"YES\"/>"
			+ "<LOGGING BASEDIR=\"" + dir + "\" DATEFORMAT=\"yyyy-MM-dd HH:mm:ss\" MAXENTRIES=\"10\"/></AGENT>";
		// Both ARCHIVE agents run in the same server as the MIG agent, because the run copies to
		// A2 and deletes from A1.
		try (TestServer s = TestServer.start(dataAgent("", URL) + archiveAgent("A" + n1) + archiveAgent("A" + n2) + mig);
			Connection db = db())
		{
			asysConnectData a = admin(s);
			storage(a, s, n1);
			storage(a, s, n2);
			index(a, n1, "", "", "");
			// the class stores new content in A1 (timing 1, at commit) and keeps it in A2 (timing 5, ongoing)
			String[][] states = {{"1", "ageunder(100,DAYS)", n1}, {"5", "ageunder(100,DAYS)", n2}};
			asysAdmCClass cc = new asysAdmCClass(a, null);
			cc.m_contentClassId = "K" + n; cc.m_descr = "cclass " + n; cc.m_userSClass = "PUBLIC"; cc.m_adminSClass = "ADMIN";
			assertEquals(0, cc.create(ENG), cc.getLastError() + s.log());
			for (String[] t : states)
			{
				asysAdmCState st = new asysAdmCState(a, null);
				st.m_stateId = "T" + n + t[0]; st.m_descr = "state " + n; st.m_timing = t[0]; st.m_condition = t[1]; st.m_adminSClass = "ADMIN";
				assertEquals(0, st.create(ENG), st.getLastError() + s.log());
				assertEquals(0, st.addLoc(ENG, "A" + t[2], "1"), st.getLastError());
				assertEquals(0, cc.addState(ENG, "T" + n + t[0]), cc.getLastError());
			}

			asysUsrElement e = element(a, n1, "doc " + n, file(s, "in.txt", "migrated content " + n));
			e.m_cClassId = "K" + n;
			assertEquals(0, e.create(ENG), e.getLastError() + s.log());
			// The content starts on A1's volume only, so finding V…2 alone later shows it was
			// moved rather than just copied.
			assertEquals("V" + n1, volumes(db, e.m_elementId));

			asysOperActivity op = new asysOperActivity(new asysConnectSimple("127.0.0.1", s.port, "test"), false);
			assertEquals(0, op.retrieve("MIG", "getclasses", ""), op.getLastError());
			// Columns 0, 2, 3 and 5 of the first getclasses row, joined by spaces; before any run
			// the class is listed as Idle.
			assertEquals("0 " + ENG + " K" + n + " Idle", row(op, 0, new int[] {0, 2, 3, 5}));
			// The class argument has the form "*engine*class"; an unknown class answers 3, not 0.
			assertEquals(3, op.retrieve("MIG", "startclass", "*" + ENG + "*NOSUCH"));

			// the run copies the content to A2, then deletes the copy in A1
			assertEquals(0, op.retrieve("MIG", "startclass", "*" + ENG + "*K" + n), op.getLastError());
			// runs() returns the last count it saw, so a timeout fails here with that count in the
			// message.
			assertEquals("1", runs(op, 1), s.log());
			assertEquals("V" + n2, volumes(db, e.m_elementId), s.log());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			asysUsrElement g = new asysUsrElement(a);
			g.m_elementId = e.m_elementId;
			assertEquals(0, g.getContent(out, "", ""), g.getLastError() + s.log());
			assertEquals("migrated content " + n, out.toString(StandardCharsets.UTF_8));
			// There is one asysMigStat row per run of the class; the first run copied one file to
			// A2 and deleted one from A1.
			try (ResultSet rs = db.createStatement().executeQuery("select CopyCount, CopyArchive, DeleteCount, DeleteArchive from asysMigStat"
				+ " where ContentClassId = 'K" + n + "'"))
			{
				assertTrue(rs.next(), s.log());
				assertEquals("1 A" + n2 + " 1 A" + n1, rs.getLong(1) + " " + rs.getString(2) + " " + rs.getLong(3) + " " + rs.getString(4));
			}
			assertEquals(0, op.retrieve("MIG", "historydetail", "*" + ENG + "*K" + n), op.getLastError());
			String detail = "";
			asysParmList l = (asysParmList)op.m_data;
			for (int i = 0; i < l.count(); i++)
				detail += row(op, i, new int[] {2, 3}) + "\n";
			// Each row is columns 2 and 3 plus "\n", so the contains checks below match whole rows
			// and not the prefix of a longer archive id.
			assertTrue(detail.startsWith("StartupTime "), detail);
			assertTrue(detail.contains("FinalStat 1 copied to A" + n2 + "\n"), detail);
			assertTrue(detail.contains("FinalStat 1 deleted from A" + n1 + "\n"), detail);

			// a second run, stopped by the operator
			assertEquals(0, op.retrieve("MIG", "startclass", "*" + ENG + "*K" + n), op.getLastError());
			// The stop is sent right after the start; the stopped run copies nothing (CopyCount 0
			// below).
			assertEquals(0, op.retrieve("MIG", "stopclass", "*" + ENG + "*K" + n), op.getLastError());
			assertEquals("2", runs(op, 2), s.log());
			assertEquals(0, op.retrieve("MIG", "historydetail", "*" + ENG + "*K" + n), op.getLastError());
			assertEquals("EarlyAbort User action", row(op, 1, new int[] {2, 3}));
			// the statistics of the stopped run tell of the operator's stop (end type 1)
			try (ResultSet rs = db.createStatement().executeQuery("select CopyCount, EndType from asysMigStat"
				+ " where ContentClassId = 'K" + n + "' order by CopyCount"))
			{
				assertTrue(rs.next());
				assertEquals("0 1", rs.getLong(1) + " " + rs.getString(2).trim());
				assertTrue(rs.next());
				assertEquals("1 0", rs.getLong(1) + " " + rs.getString(2).trim());
			}
			assertEquals(0, op.retrieve("MIG", "getclasses", ""), op.getLastError());
			// After the stop the class is back to Idle.
			assertEquals("Idle", row(op, 0, new int[] {5}));
		}
	}

	// waits until the history shows n runs of the class; gives the number shown
	private static String runs(asysOperActivity a, int n) throws InterruptedException
	{
		String runs = "";
		// Polls every 500 ms for up to 30 s. Column 5 is read only when the history has exactly
		// one row; otherwise the last value read is kept.
		for (long end = System.currentTimeMillis() + 30000; !runs.equals("" + n) && System.currentTimeMillis() < end; Thread.sleep(500))
		{
			assertEquals(0, a.retrieve("MIG", "history", ""), a.getLastError());
			if (((asysParmList)a.m_data).count() == 1)
				runs = row(a, 0, new int[] {5});
		}
		return runs;
	}

	// the volumes that hold the element's content
	private static String volumes(Connection db, String eid) throws Exception
	{
		String v = "";
		try (ResultSet rs = db.createStatement().executeQuery("select VolumeId from asysContentElement where ElementId='"
			+ nativeCmdUsrElement.convertExternalId(eid) + "' order by VolumeId"))
		{
			while (rs.next())
				v += (v.length() > 0 ? " " : "") + rs.getString(1).trim();
		}
		return v;
	}

	/**
	 * Joins the given columns of row i of the last retrieve's result with spaces; for example, {2,
	 * 3} gives "FinalStat 1 copied to A…".
	 */
	private static String row(asysOperActivity a, int i, int[] cols)
	{
		asysParmVector v = (asysParmVector)((asysParmList)a.m_data).get(i);
		String s = "";
		for (int j = 0; j < cols.length; j++)
			s += (j > 0 ? " " : "") + v.get(cols[j]);
		return s;
	}
}
