package com.melrelix.agents.audit;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.apis.asys.asysAgentAuditAPI;
import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.asysConnectSimple;
import com.melrelix.apis.asysadmin.asysAdmUserColl;
import com.melrelix.apis.oper.asysOperActivity;
import com.melrelix.apis.oper.asysOperAuditAPI;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.test.TestServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * Records sent through the operator and the agent audit APIs land in the file writer
 * and the buffer writer; writer status, stop and start; a DATA call in a group of conf/audit.xml is
 * written by the file writer.
 */
public class AgentsAuditTest
{
	/**
	 * The database name comes from the asys.db system property, default asys; the DATA agent's
	 * pool and the direct check both use it.
	 */
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/" + System.getProperty("asys.db", "asys");

	@Test
	public void recordsLandInTheWriters() throws Exception
	{
		Path dir = Files.createTempDirectory("agents-audit");
		// The millisecond suffix gives each run its own table, which is dropped after the check.
		String table = "agt_audit_" + System.currentTimeMillis();
		// Three writers (file, buffer and a table reached through the DATA agent's SQL1 engine)
		// sit in one AUDIT agent; the assertions show the Other="*" column receiving the remaining
		// values such as subCmd.
		String agent = "<AGENT NAME=\"AUDIT\" TYPE=\"AUDIT\" CLASS=\"com.melrelix.agents.audit.asysAgentAudit\" MSGFILE=\"msg/audit.mc\">"
			+ "<AUDITWRITER ID=\"FILE1\" NAME=\"File\" CLASS=\"com.melrelix.agents.audit.asysAgentAuditWriterFile\" DATEFORMAT=\"yyyy-MM-dd\" ENCODING=\"UTF-8\">"
			+ "<FILE BASEDIR=\"" + dir + "\" FILENAME=\"audit.log\" MAXSIZE=\"1024\" FIELDDELIMITER=\"|\"/>"
			+ "<FIELD User=\"USERID\" Date=\"DATE\" Other=\"*\"/></AUDITWRITER>"
			+ "<AUDITWRITER ID=\"BUF1\" NAME=\"Buffer\" CLASS=\"com.melrelix.agents.audit.asysAgentAuditWriterBuffer\">"
			+ "<BUFFER MAXRECORD=\"10\"/><FIELD User=\"USERID\" Other=\"*\"/></AUDITWRITER>"
			+ "<AUDITWRITER ID=\"TBL1\" NAME=\"Table\" CLASS=\"com.melrelix.agents.audit.asysAgentAuditWriterTable\""
			+ " AGENTDATA=\"DATA\" AGENTDATASERVER=\"\" SQLGATEWAY=\"SQL1\" DBTYPE=\"9\">"
			+ "<TABLE TABLENAME=\"" + table + "\"/><COLUMN UserId=\"USERID\" TYPE=\"varchar\" LENGTH=\"32\"/>"
			+ "<COLUMN Other=\"*\" TYPE=\"varchar\" LENGTH=\"255\"/></AUDITWRITER></AGENT>"
			+ "<AGENT NAME=\"DATA\" TYPE=\"DATA\" CLASS=\"com.melrelix.agents.data.asysAgentData\" MSGFILE=\"msg/data.mc\">"
			+ "<DBPOOL NAME=\"asys\" DRIVER=\"org.postgresql.Driver\" USER=\"postgres\" PSWD=\"\" COUNT=\"2\" PRECONNECT=\"TRUE\" UNICODE=\"FALSE\""
			+ " DBTYPE=\"9\" CONNECTIONTIMEOUT=\"5\" CONNECTIONPROPERTIES=\"escapeSyntaxCallMode=callIfNoReturn;stringtype=unspecified\">"
			+ "<CONNECT URL=\"" + URL + "\"/></DBPOOL>"
			+ "<KERNAL MAINPOOL=\"asys\" LISTDIR=\"spool/DATA\" LISTTIMEOUT=\"60\" MINTHREADS=\"2\" MAXTHREADS=\"10\"/>"
			+ "<ENGINE ID=\"SQL1\" CLASS=\"com.melrelix.agents.data.sql.simpleSql\" DBPOOL=\"asys\"/></AGENT>";

		try (TestServer s = TestServer.start(agent))
		{
			asysConnectSimple c = new asysConnectSimple("127.0.0.1", s.port, "test");
			asysOperAuditAPI oper = new asysOperAuditAPI(c);
			// One record per writer, all from bob with sub-command 1303.
			assertEquals(0, oper.send(record("FILE1", "bob", 1303), "AUDIT"), oper.getLastError());
			assertEquals(0, oper.send(record("BUF1", "bob", 1303), "AUDIT"), oper.getLastError());
			assertEquals(0, oper.send(record("TBL1", "bob", 1303), "AUDIT"), oper.getLastError());
			// no destination and the default action: before the DATA agent sends the groups no
			// group holds the sub-command, so the record is acknowledged and not written (sent over a
			// connection of its own: each writer acknowledges it)
			asysParmHashtable plain = record("", "eve", 1303);
			plain.setValue("auditAction", "0");
			asysConnectSimple c2 = new asysConnectSimple("127.0.0.1", s.port, "test");
			asysOperAuditAPI oper2 = new asysOperAuditAPI(c2);
			assertEquals(0, oper2.send(plain, "AUDIT"), oper2.getLastError());
			c2.close();
			asysAgentAuditAPI api = new asysAgentAuditAPI(c);
			// The agent API sends on the same connection; amy's record with 1304 becomes the
			// second line of audit.log.
			assertEquals(0, api.send(record("FILE1", "amy", 1304), "AUDIT"), api.getLastError());

			asysOperActivity a = new asysOperActivity(c, false);
			assertEquals(0, a.retrieve("AUDIT", "BUF1", "writerdetail"));
			String buf = rows(a);
			assertTrue(buf.contains("bob") && buf.contains("subCmd=\"1303\""), buf);

			// a stopped writer takes no records; started again it does
			assertEquals(0, a.retrieve("AUDIT", "BUF1", "stopwriter"));
			assertEquals(0, a.retrieve("AUDIT", "BUF1", "writerstatus"));
			// A status row holds the writer id and its state.
			assertEquals("BUF1 stop", rows(a).trim());
			// cid is sent while BUF1 is stopped and must be absent later; dan, sent after the
			// start, must be present.
			assertEquals(0, oper.send(record("BUF1", "cid", 1303), "AUDIT"), oper.getLastError());
			assertEquals(0, a.retrieve("AUDIT", "BUF1", "startwriter"));
			assertEquals(0, oper.send(record("BUF1", "dan", 1303), "AUDIT"), oper.getLastError());
			assertEquals(0, a.retrieve("AUDIT", "BUF1", "writerdetail"));
			buf = rows(a);
			assertTrue(buf.contains("dan") && !buf.contains("cid"), buf);
			c.close();
		}
		// the table writer's insert went through the DATA agent's SQL gateway; the table was
		// created on the first insert that failed for want of it
		try (Connection db = DriverManager.getConnection(URL, "postgres", ""); Statement st = db.createStatement())
		{
			String rows = "";
			// Polls every 300 ms for up to 10 s until a row appears; a query failure, such as the
			// table not existing yet, is swallowed and retried.
			for (long end = System.currentTimeMillis() + 10000; rows.length() == 0 && System.currentTimeMillis() < end; Thread.sleep(300))
			{
				try (ResultSet rs = st.executeQuery("select UserId, Other, TransDate from " + table))
				{
					while (rs.next())
						rows += rs.getString(1) + " " + rs.getString(2) + " " + (rs.getTimestamp(3) != null) + "\n";
				}
				catch (Exception e)
				{
				}
			}
			// The table is dropped before the assertion so a failure leaves no table behind.
			st.execute("drop table if exists " + table);
			assertEquals("bob subCmd=\"1303\" true\n", rows);
		}
		String file = new String(Files.readAllBytes(dir.resolve("audit.log")), StandardCharsets.UTF_8);
		// trim drops the final newline so split yields no empty last element; both LF and CRLF
		// endings are accepted.
		String[] lines = file.trim().split("\r?\n");
		// Only bob's FILE1 record and amy's reach the file.
		assertEquals(2, lines.length, file);
		// the sub-command the API put in the transaction is written with the record, and a DATE
		// column after the first keeps the columns before it
		assertTrue(lines[0].contains("USER=\"bob\"") && lines[0].contains("subCmd=\"1303\""), lines[0]);
		// The line must start with a date in the DATEFORMAT pattern followed by the delimiter, and
		// end with the DATE field.
		assertTrue(lines[0].matches("\\d{4}-\\d\\d-\\d\\d\\|.*\\|DATE=\"\\d{4}-\\d\\d-\\d\\d\""), lines[0]);
		assertFalse(file.contains("eve"), file);
		assertTrue(lines[1].contains("USER=\"amy\"") && lines[1].contains("subCmd=\"1304\""), lines[1]);
	}

	@Test
	public void dataCallsInTheShippedGroupsAreAudited() throws Exception
	{
		// the AUDIT and DATA agents as conf/conf.xml gives them (AUDITSERVER naming the AUDIT agent's
		// server), the DATA agent's engines and audit post proc (conf/audit.xml) named here
		String conf = new String(Files.readAllBytes(Paths.get("conf/conf.xml")), StandardCharsets.UTF_8);
		// (?s) lets . cross newlines, and the lazy .*? stops at the AUDIT agent's own closing tag,
		// so the whole text collapses to that one element.
		try (TestServer a = TestServer.start(conf.replaceAll("(?s).*(<AGENT NAME=\"AUDIT\".*?</AGENT>).*", "$1")))
		{
			// The DATA element is taken without its closing tag so engines and the post proc can
			// be appended; the JDBC URL is swapped for URL and the ":2102" port for the audit
			// server's port.
			String data = conf.replaceAll("(?s).*(<AGENT NAME=\"DATA\".*?)</AGENT>.*", "$1")
				.replace("jdbc:postgresql://127.0.0.1:5432/asys\"", URL + "\"").replace(":2102", ":" + a.port)
				+ "<ENGINE ID=\"XVARM_MAIN\" CLASS=\"com.melrelix.agents.data.asys.nativeMain\"/>"
				+ "<AUTHMNGR ID=\"XVARMDB\" CLASS=\"com.melrelix.agents.data.asys.nativeAuthDB\" ENG1=\"XVARM_MAIN\"/>"
				+ "<POSTPROC ID=\"AUDIT\" CLASS=\"com.melrelix.agents.data.asys.auditPostProc\""
				+ " CONFIGFILE=\"" + Paths.get("conf/audit.xml").toAbsolutePath() + "\" ENG1=\"XVARM_MAIN\"/></AGENT>";
			try (TestServer d = TestServer.start(data))
			{
				asysConnectData c = new asysConnectData("127.0.0.1", d.port, "test", "ADMIN", "asys");
				asysAdmUserColl users = new asysAdmUserColl(c, false, null);
				// retrieveUsers is the audited DATA call; the ADMIN user in the log comes from
				// this connection.
				assertEquals(0, users.retrieveUsers("XVARM_MAIN", "XVARMDB", "SUPER"), users.getLastError());
				c.close();
			}
			Path log = a.dir.resolve("audit.log");
			String file = "";
			// Polls every 300 ms for up to 10 s, since the record may reach the file after the
			// DATA server has closed.
			for (long end = System.currentTimeMillis() + 10000; !file.contains("subCmd=\"1000\"") && System.currentTimeMillis() < end; Thread.sleep(300))
				file = Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
			assertTrue(file.contains("USER=\"ADMIN\"") && file.contains("authcmd=\"usermembers\"") && file.contains("subCmd=\"1000\""), file + a.log());
		}
	}

	/** A start or stop of a writer id that is not configured is refused; the agent goes on. */
	@Test
	public void unknownWriterIsRefused() throws Exception
	{
		try (TestServer s = TestServer.start(bufferAgent("10")))
		{
			asysConnectSimple c = new asysConnectSimple("127.0.0.1", s.port, "test");
			asysOperActivity a = new asysOperActivity(c, false);
			assertNotEquals(0, a.retrieve("AUDIT", "NOPE", "startwriter"));
			assertNotEquals(0, a.retrieve("AUDIT", "NOPE", "stopwriter"));
			// BUF1 still answers its status after the refused commands, showing the agent kept
			// running.
			assertEquals(0, a.retrieve("AUDIT", "BUF1", "writerstatus"));
			assertEquals("BUF1 start", rows(a).trim());
			c.close();
		}
	}

	/** A selection joining two comparisons with and takes each comparison's result. */
	@Test
	public void selectionWithTwoComparisons() throws Exception
	{
		try (TestServer s = TestServer.start(bufferAgent("10")))
		{
			asysConnectSimple c = new asysConnectSimple("127.0.0.1", s.port, "test");
			asysOperAuditAPI oper = new asysOperAuditAPI(c);
			for (String user : new String[] {"bob", "eve"})
			{
				asysParmHashtable r = record("BUF1", user, 1303);
				r.setValue("auditAction", "1");
				// bob satisfies both comparisons, eve fails the first, so only bob is buffered.
				r.setValue("expr", "USERID = 'bob' and USERID <> 'amy'");
				assertEquals(0, oper.send(r, "AUDIT"), oper.getLastError());
			}
			asysOperActivity a = new asysOperActivity(c, false);
			assertEquals(0, a.retrieve("AUDIT", "BUF1", "writerdetail"));
			String buf = rows(a);
			assertTrue(buf.contains("bob") && !buf.contains("eve"), buf);
			c.close();
		}
	}

	/** A buffer writer with MAXRECORD 0 keeps no record and answers each put. */
	@Test
	public void bufferOfNoRecordsAnswersPuts() throws Exception
	{
		try (TestServer s = TestServer.start(bufferAgent("0")))
		{
			asysConnectSimple c = new asysConnectSimple("127.0.0.1", s.port, "test");
			asysOperAuditAPI oper = new asysOperAuditAPI(c);
			// Each send gets a 20 s preemptive timeout so a put left unanswered fails the test
			// instead of hanging it; the second send checks the writer still answers.
			for (int i = 0; i < 2; i++)
				assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(20),
					() -> oper.send(record("BUF1", "bob", 1303), "AUDIT")), oper.getLastError());
			c.close();
		}
	}

	private static String bufferAgent(String max)
	{
		return "<AGENT NAME=\"AUDIT\" TYPE=\"AUDIT\" CLASS=\"com.melrelix.agents.audit.asysAgentAudit\" MSGFILE=\"msg/audit.mc\">"
			+ "<AUDITWRITER ID=\"BUF1\" NAME=\"Buffer\" CLASS=\"com.melrelix.agents.audit.asysAgentAuditWriterBuffer\">"
			+ "<BUFFER MAXRECORD=\"" + max + "\"/><FIELD User=\"USERID\" Other=\"*\"/></AUDITWRITER></AGENT>";
	}

	/**
	 * auditAction 3 is the default here; m_subCmd is written as subCmd in the file writer's line.
	 */
	private static asysParmHashtable record(String writer, String user, int subCmd)
	{
		asysParmHashtable ht = new asysParmHashtable();
		ht.setValue("dest", writer);
		ht.setValue("auditAction", "3");
		ht.setValue("USERID", user);
		ht.m_subCmd = subCmd;
		return ht;
	}

	/**
	 * A null m_data gives an empty string; a status row of BUF1 and stop becomes "BUF1 stop" plus
	 * a newline.
	 */
	private static String rows(asysOperActivity a)
	{
		String s = "";
		asysParmList l = (asysParmList)a.m_data;
		for (int i = 0; l != null && i < l.count(); i++)
		{
			asysParmVector v = (asysParmVector)l.get(i);
			for (int j = 0; j < v.count(); j++)
				s += (j > 0 ? " " : "") + v.get(j);
			s += "\n";
		}
		return s;
	}
}
