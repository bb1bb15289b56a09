/*
 * Creates an index, its table and an element class in the PostgreSQL database by JDBC, writes
 * batch folders under a temp folder, and starts a test server whose import agents read those
 * folders. The tests then poll for status files in the folders and check the results in two
 * places: the AGTIMPORT table, and the statistics and error lists asysOperActivityImport returns.
 * The helpers share the convention that a batch is a folder holding index.dat and an empty
 * status.flg. The finally block and per-test cleanup remove the rows again.
 */
package com.melrelix.agents.importagent;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.apis.asysConnectSimple;
import com.melrelix.apis.oper.asysOperActivityImport;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.test.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Batch folders (status.flg, index.dat) are read by the native gateway, bundled and
 * imported through the DATA agent's native engine (elements of class AGTDOC with index AGTIMPORT).
 * A batch whose record can't be read lands in the error list; reprocessed once the record is
 * fixed it is imported, deleted it is dropped; either way the batch ends done. A container batch
 * (name:value lines) goes in through the container gateway.
 */
public class AgentsImportTest
{
	/**
	 * The database name comes from the asys.db system property, default "asys". Every JDBC
	 * connection here and the DATA agent's pool use this URL, with user postgres and an empty
	 * password.
	 */
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/" + System.getProperty("asys.db", "asys");

	@Test
	public void batchesImportedErrorsReprocessedAndDeleted() throws Exception
	{
		// Each insert uses "on conflict do nothing" and the table uses "if not exists", so setup
		// still passes when rows from an earlier run remain.
		try (Connection db = DriverManager.getConnection(URL, "postgres", ""); Statement st = db.createStatement())
		{
			st.execute("insert into asysFieldType (FieldTypeId, Descr, SqlType, EntryLength, CanSearch, AdminSClass) values"
				+ " ('AGTTEXT', 'Import test text', 1, 32, 1, 'ADMIN') on conflict do nothing");
			st.execute("insert into asysIndexes values ('AGTIMPORT', 'Import test index', 'XVARM_MAIN', 'PUBLIC', 'ADMIN') on conflict do nothing");
			st.execute("insert into asysOpenIndex (IndexId, UserTable, HasElements, HasDuplicates, IndexType, ElementType, Status)"
				+ " values ('AGTIMPORT', 'AGTIMPORT', 1, 0, 0, 1, 1) on conflict do nothing");
			st.execute("insert into asysOpenIndexFields values ('AGTIMPORT', 'DocNo', 'Document number', 'AGTTEXT', 'PUBLIC', 1) on conflict do nothing");
			// Table the index AGTIMPORT keeps its DocNo values in; docs() reads it to see what was
			// imported.
			st.execute("create table if not exists AGTIMPORT (ElementId char(16) not null, DocNo varchar(32), constraint PK_AGTIMPORT primary key (ElementId))");
			st.execute("insert into asysEClass values ('AGTDOC', 'Import test documents', 0, 0, 0, 'PUBLIC', 'ADMIN') on conflict do nothing");
		}
		// Run prefix so this run's document numbers can be told from older rows: e.g. 1234567 ms
		// gives 34567 % 100000 = "34567", and 7 would give "00007".
		String run = String.format("%05d", System.currentTimeMillis() % 100000);
		Path dir = Files.createTempDirectory("agents-import");
		// Each B1 record is 5 prefix chars plus 5 more, filling the DocNo field exactly (POSITION
		// 1, LENGTH 10). The one-char records of B2 and B3 are too short for it.
		Path b1 = batch(dir.resolve("import/B1"), run + "D0001\n" + run + "D0002\n");
		Path b2 = batch(dir.resolve("import/B2"), "X\n");
		Path b3 = batch(dir.resolve("import/B3"), "Y\n");
		// Container records are comma-separated NAME:value pairs that name their own index, so the
		// IMPORTC gateway gets no INDEX element.
		Path c1 = batch(dir.resolve("importc/C1"), "INDEXID:AGTIMPORT,DocNo:" + run + "C0001,DESCRIPTION:first\n"
			+ "INDEXID:AGTIMPORT,DocNo:" + run + "C0002\n");
		String agents = "<AGENT NAME=\"DATA\" TYPE=\"DATA\" CLASS=\"com.melrelix.agents.data.asysAgentData\" MSGFILE=\"msg/data.mc\">"
			+ "<DBPOOL NAME=\"asys\" DRIVER=\"org.postgresql.Driver\" USER=\"postgres\" PSWD=\"\" COUNT=\"4\" PRECONNECT=\"TRUE\" UNICODE=\"FALSE\""
			+ " DBTYPE=\"9\" CONNECTIONTIMEOUT=\"5\" CONNECTIONPROPERTIES=\"escapeSyntaxCallMode=callIfNoReturn;stringtype=unspecified\">"
			+ "<CONNECT URL=\"" + URL + "\"/></DBPOOL>"
			+ "<KERNAL MAINPOOL=\"asys\" LISTDIR=\"spool/DATA\" LISTTIMEOUT=\"60\" MINTHREADS=\"2\" MAXTHREADS=\"10\"/>"
			+ "<ENGINE ID=\"XVARM_MAIN\" CLASS=\"com.melrelix.agents.data.asys.nativeMain\"/>"
			+ "<AUTHMNGR ID=\"XVARMDB\" CLASS=\"com.melrelix.agents.data.asys.nativeAuthDB\" ENG1=\"XVARM_MAIN\"/></AGENT>"
			+ importAgent("IMPORT", dir, "imp", "asysNativeIGateway", "import",
				"<INDEX INDEXID=\"AGTIMPORT\" DELIMITER=\"_\"><FIELD NAME=\"DocNo\" POSITION=\"1\" LENGTH=\"10\"/></INDEX>")
			+ importAgent("IMPORTC", dir, "impc", "asysNativeIGContainer", "importc", "");

		// Closing the server in try-with-resources stops it before the finally block deletes its
		// data.
		try (TestServer s = TestServer.start(agents))
		{
			importAndCheck(s, run, b1, b2, b3, c1);
		}
		finally
		{
			// the test's elements, index and class leave the database
			try (Connection db = DriverManager.getConnection(URL, "postgres", ""); Statement st = db.createStatement())
			{
				// The child tables are emptied first because this subquery finds their element ids
				// only while the asysElement rows still exist.
				String eids = "(select ElementId from asysElement where EClassId = 'AGTDOC')";
				st.execute("delete from asysElementXedrm where ElementId in " + eids);
				st.execute("delete from asysElementAttr where ElementId in " + eids);
				st.execute("delete from asysElement where EClassId = 'AGTDOC'");
				// Index and class definitions go after the elements and table that refer to them.
				st.execute("drop table if exists AGTIMPORT");
				st.execute("delete from asysOpenIndexFields where IndexId = 'AGTIMPORT'");
				st.execute("delete from asysOpenIndex where IndexId = 'AGTIMPORT'");
				st.execute("delete from asysIndexes where IndexId = 'AGTIMPORT'");
				st.execute("delete from asysEClass where EClassId = 'AGTDOC'");
				st.execute("delete from asysFieldType where FieldTypeId = 'AGTTEXT'");
			}
		}
	}

	private static void importAndCheck(TestServer s, String run, Path b1, Path b2, Path b3, Path c1) throws Exception
	{
		{
			asysOperActivityImport imp = new asysOperActivityImport(new asysConnectSimple("127.0.0.1", s.port, "test"), false);

			// B1 is imported; B2 and B3 are in error (their records are too short for the index field)
			done(b1, "status.done");
			// docs joins the matching DocNo values sorted and space-separated.
			assertEquals(run + "D0001 " + run + "D0002", docs(run + "D%"));
			// Reads as records, good bundles, bundles in error, status. Both B1 records fit one
			// bundle (BUNDLESIZE 10): 2 records, 1 good bundle, none in error.
			assertEquals("2 1 0 Complete", stat(imp, "IMPORT", "B1"));
			done(b2, "status.error");
			done(b3, "status.error");
			assertEquals("1 0 1 Error", stat(imp, "IMPORT", "B2"));
			// Each failed batch has one error bundle, reported as batch:start:end and sorted.
			assertEquals("B2:0:0 B3:0:0", errors(imp));

			// B2's record fixed and reprocessed: imported
			Files.write(b2.resolve("index.dat"), (run + "E0001\n").getBytes());
			// The rewritten index.dat is read again when the bundle is reprocessed. done then
			// waits for status.done, because status.error already exists.
			assertEquals(0, imp.importBundles("IMPORT", bundle("B2"), "current"), imp.getLastError());
			done(b2, "status.done");
			assertEquals(run + "E0001", docs(run + "E%"));
			assertEquals("1 1 0 Complete", stat(imp, "IMPORT", "B2"));

			// B3's bundle deleted: the batch is done with nothing imported
			assertEquals(0, imp.delBundles("IMPORT", bundle("B3"), "current"), imp.getLastError());
			// Once B3's only bundle is deleted, no error bundles remain.
			assertEquals("", errors(imp));
			assertEquals("1 0 0 Complete", stat(imp, "IMPORT", "B3"));
			// Checked once with no polling, unlike done().
			assertTrue(b3.resolve("status.done").toFile().exists());

			// the container batch
			done(c1, "status.done");
			// The extra DESCRIPTION pair of the first record does not change its DocNo.
			assertEquals(run + "C0001 " + run + "C0002", docs(run + "C%"));
		}
	}

	/** Container records with a literal field without value or a CONTAINER that is no number are error records; the batch goes on. */
	@Test
	public void containerRecordsWithBadFieldsAreErrors() throws Exception
	{
		Path dir = Files.createTempDirectory("agents-importc");
		// Record one has DocNo without a value, record two has a CONTAINER that is no number, and
		// record three is valid. No DATA agent is started for this test.
		Path c = batch(dir.resolve("importc/C1"), "INDEXID:AGTIMPORT,DocNo\nINDEXID:AGTIMPORT,DocNo:1,CONTAINER:x\nINDEXID:AGTIMPORT,DocNo:2\n");
		try (TestServer s = TestServer.start(importAgent("IMPORTC", dir, "impc", "asysNativeIGContainer", "importc", "")))
		{
			// All three records fall into one bundle (BUNDLESIZE 10), so one error bundle and no
			// good one.
			done(c, "status.error");
			// all three records read, their bundle in error
			assertEquals("3 0 1 Error", stat(new asysOperActivityImport(new asysConnectSimple("127.0.0.1", s.port, "test"), false), "IMPORTC", "C1"));
		}
	}

	/** The Allisys gateway without ENCODING reads an index file without byte order mark as plain text. */
	@Test
	public void allisysPlainIndexFileImported() throws Exception
	{
		// Same five-digit run prefix as in the first test.
		String run = String.format("%05d", System.currentTimeMillis() % 100000);
		Path dir = Files.createTempDirectory("agents-importa");
		Path a1 = batch(dir.resolve("importa/A1"), run + "A0001\n");
		// The replace works because " INTERVAL=" occurs once in importAgent's output, on the
		// IMPORTGATEWAY element; it adds IMPORTDIR="A1" in front of it.
		String agents = "<AGENT NAME=\"DATA\" TYPE=\"DATA\" CLASS=\"com.melrelix.agents.data.asysAgentData\" MSGFILE=\"msg/data.mc\">"
			+ "<DBPOOL NAME=\"asys\" DRIVER=\"org.postgresql.Driver\" USER=\"postgres\" PSWD=\"\" COUNT=\"4\" PRECONNECT=\"TRUE\" UNICODE=\"FALSE\""
			+ " DBTYPE=\"9\" CONNECTIONTIMEOUT=\"5\" CONNECTIONPROPERTIES=\"escapeSyntaxCallMode=callIfNoReturn;stringtype=unspecified\">"
			+ "<CONNECT URL=\"" + URL + "\"/></DBPOOL>"
			+ "<KERNAL MAINPOOL=\"asys\" LISTDIR=\"spool/DATA\" LISTTIMEOUT=\"60\" MINTHREADS=\"2\" MAXTHREADS=\"10\"/>"
			+ "<ENGINE ID=\"XVARM_MAIN\" CLASS=\"com.melrelix.agents.data.asys.nativeMain\"/>"
			+ "<AUTHMNGR ID=\"XVARMDB\" CLASS=\"com.melrelix.agents.data.asys.nativeAuthDB\" ENG1=\"XVARM_MAIN\"/></AGENT>"
			+ importAgent("IMPORTA", dir, "impa", "asysAllisysIGateway", "importa", "<FIELD POSITION=\"1\" LENGTH=\"10\"/>")
				.replace(" INTERVAL=", " IMPORTDIR=\"A1\" INTERVAL=");
		try (Connection db = DriverManager.getConnection(URL, "postgres", ""); Statement st = db.createStatement())
		{
			// The element class must exist before the server starts importing into it.
			st.execute("insert into asysEClass values ('AGTDOC', 'Import test documents', 0, 0, 0, 'PUBLIC', 'ADMIN') on conflict do nothing");
			try (TestServer s = TestServer.start(agents))
			{
				String descr = "";
				// Polls every 300 ms for up to 90 s and stops at the first non-empty description.
				// On failure the server log becomes the assertion message.
				for (long end = System.currentTimeMillis() + 90000; descr.length() == 0 && System.currentTimeMillis() < end; Thread.sleep(300))
				{
					ResultSet rs = st.executeQuery("select Descr from asysElement where EClassId = 'AGTDOC'");
					descr = rs.next() ? rs.getString(1) : "";
				}
				assertEquals(run + "A0001", descr, s.log());
			}
			finally
			{
				// Runs whether or not the server started, while the statement is still open.
				st.execute("delete from asysElement where EClassId = 'AGTDOC'");
				st.execute("delete from asysEClass where EClassId = 'AGTDOC'");
			}
		}
	}

	/** The container gateway's own program reads c:/ImportData/00001/index.dat and dumps its elements. */
	@Test
	public void containerGatewayMain() throws Exception
	{
		Path dir = Files.createTempDirectory("agents-importc");
		// Resolving "c:/ImportData/00001" against the temp folder gives nested folders named c:,
		// ImportData and 00001, with no drive letter.
		Path batch = Files.createDirectories(dir.resolve("c:/ImportData/00001"));
		Files.write(batch.resolve("doc1.txt"), "text".getBytes());
		// The second record names a file that is not there; the dump must report it as missing.
		Files.write(batch.resolve("index.dat"), "ECLASSID:DOC,INDEXID:IX,ACCT:A1,OBJECT:doc1.txt\nECLASSID:DOC,INDEXID:IX,ACCT:A2,OBJECT:nosuch.txt\n".getBytes());
		TestServer.Result r = TestServer.run(dir, "com.melrelix.agents.importagent.gateway.asysNativeIGContainer");
		// A non-zero exit code fails with the program's output as the message.
		assertEquals(0, r.code, r.out);
		String dump = new String(Files.readAllBytes(dir.resolve("gatewaydata.txt")));
		assertTrue(dump.contains("EClassID='DOC'") && dump.contains("IX_ACCT='A1'") && dump.contains("document='c:/ImportData/00001/doc1.txt'"), dump);
		assertTrue(dump.contains("IX_ACCT='A2'") && dump.contains("Document does not exist."), dump);
	}

	/**
	 * lists is the folder for the recovery, error and statistics files, batches is the gateway's
	 * BASEDIR, and index is placed inside IMPORTGATEWAY.
	 */
	private static String importAgent(String name, Path dir, String lists, String gateway, String batches, String index)
	{
		return "<AGENT NAME=\"" + name + "\" TYPE=\"IMPORT\" CLASS=\"com.melrelix.agents.importagent.asysAgentImport\" MSGFILE=\"msg/import.mc\">"
			+ "<STARTUP BUNDLESIZE=\"10\" THREADS=\"2\" HIGHWATERELEMENT=\"100\" LOWWATERELEMENT=\"50\" HIGHWATERBUNDLE=\"10\""
			+ " LOWWATERBUNDLE=\"5\" DELETE=\"NO\" POSTPROCESS=\"YES\" AGENTDATA=\"DATA\" TARGET=\"XVARM_MAIN\" AGENTDATASERVER=\"\"/>"
			+ "<RECOVERY BASEDIR=\"" + dir + "/" + lists + "\" FILENAME=\"recovery.xml\"/>"
			+ "<ERROR BASEDIR=\"" + dir + "/" + lists + "\" FILENAME=\"errors.xml\" AGEINDAYS=\"30\" CURRENT=\"100\"/>"
			+ "<STATISTIC BASEDIR=\"" + dir + "/" + lists + "\" FILENAME=\"statistics.xml\" AGEINDAYS=\"30\" CURRENT=\"100\"/>"
			+ "<IMPORTGATEWAY CLASS=\"com.melrelix.agents.importagent.gateway." + gateway + "\" START=\"YES\" NAME=\"" + name + "GW\""
			+ " BASEDIR=\"" + dir + "/" + batches + "\" ECLASSID=\"AGTDOC\" USERSECURECLASSID=\"PUBLIC\" INTERVAL=\"1\">"
			+ index + "</IMPORTGATEWAY></AGENT>";
	}

	private static Path batch(Path dir, String index) throws Exception
	{
		// index.dat is written before the empty status.flg. Files.createFile fails if the flag
		// already exists, so each batch folder must be new.
		Files.createDirectories(dir);
		Files.write(dir.resolve("index.dat"), index.getBytes());
		Files.createFile(dir.resolve("status.flg"));
		return dir;
	}

	// the batch folder gets the status file (the completion pass runs every 30 s)
	private static void done(Path batch, String status) throws InterruptedException
	{
		File f = batch.resolve(status).toFile();
		// Waits up to 90 s, long enough for several 30 s completion passes.
		for (long end = System.currentTimeMillis() + 90000; !f.exists() && System.currentTimeMillis() < end; )
			Thread.sleep(300);
		assertTrue(f.exists(), f + " was not written");
	}

	private static String docs(String like) throws Exception
	{
		String s = "";
		// The like pattern is pasted into the SQL text; callers pass run prefixes with a trailing
		// %.
		try (Connection db = DriverManager.getConnection(URL, "postgres", ""); Statement st = db.createStatement();
			ResultSet rs = st.executeQuery("select DocNo from AGTIMPORT where DocNo like '" + like + "' order by DocNo"))
		{
			while (rs.next())
				s += (s.length() > 0 ? " " : "") + rs.getString(1);
		}
		// An empty string means no matching row.
		return s;
	}

	// records, good bundles, bundles in error, status
	private static String stat(asysOperActivityImport imp, String agent, String batch)
	{
		// Statistics are fetched again on each call, so every assertion sees the current counts.
		assertEquals(0, imp.getStatistics(agent, "current"), imp.getLastError());
		asysParmList l = (asysParmList)imp.m_data;
		for (int i = 0; i < l.count(); i++)
		{
			asysParmHashtable h = (asysParmHashtable)l.get(i);
			if (h.getValue("BATCHID").equals(batch))
				return h.getValue("RECORDS") + " " + h.getValue("GOOD") + " " + h.getValue("ERROR") + " " + h.getValue("STATUS");
		}
		// A batch missing from the statistics gives "", so the assertion fails and shows it.
		return "";
	}

	// the bundles in error, "batch:start:end" sorted
	private static String errors(asysOperActivityImport imp)
	{
		// Always reads the IMPORT agent's current list; a null list counts as empty and gives "".
		assertEquals(0, imp.getErrors("IMPORT", "current"), imp.getLastError());
		asysParmList l = (asysParmList)imp.m_data;
		// The TreeSet sorts the entries, so the result does not depend on the order the server
		// returns them.
		java.util.TreeSet t = new java.util.TreeSet();
		for (int i = 0; l != null && i < l.count(); i++)
		{
			asysParmHashtable h = (asysParmHashtable)l.get(i);
			t.add(h.getValue("BATCHID") + ":" + h.getValue("STARTSEQ") + ":" + h.getValue("ENDSEQ"));
		}
		return String.join(" ", t);
	}

	private static Vector bundle(String batch)
	{
		Vector v = new Vector();
		// A single colon-separated bundle entry for the batch, with start and end sequence 0 as
		// errors() reports them and the list "current".
		v.add("x:" + batch + ":0:0:current");
		return v;
	}
}
