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
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * IMPORT job: a batch folder (status.flg, index.dat) is read by the native gateway, bundled and sent
 * to the DATA agent. The DATA agent here serves no engine called XVARM_MAIN, so it refuses the
 * bundle: the bundle lands in the error list and the batch in the statistics, the batch ends in
 * status.error; the bundle is reprocessed (refused again) and then deleted, after which the batch is
 * complete and its folder gets status.done. A container batch (name:value lines, a folder and its
 * document) goes the same way through the container gateway.
 */
public class AgentsImportTest
{
	@Test
	public void batchErrorsStatisticsReprocessDelete() throws Exception
	{
		Path dir = Files.createTempDirectory("agents-import");
		Path batch = Files.createDirectories(dir.resolve("import/B1"));
		Files.write(batch.resolve("index.dat"), "D0001\nD0002\n".getBytes());
		Files.createFile(batch.resolve("status.flg"));
		String agents = "<AGENT NAME=\"DATA\" TYPE=\"DATA\" CLASS=\"com.melrelix.agents.data.asysAgentData\" MSGFILE=\"msg/data.mc\">"
			+ "<DBPOOL NAME=\"asys\" DRIVER=\"org.postgresql.Driver\" USER=\"postgres\" PSWD=\"\" COUNT=\"2\" PRECONNECT=\"TRUE\" UNICODE=\"FALSE\""
			+ " DBTYPE=\"9\" CONNECTIONTIMEOUT=\"5\" CONNECTIONPROPERTIES=\"escapeSyntaxCallMode=callIfNoReturn\">"
			+ "<CONNECT URL=\"jdbc:postgresql://127.0.0.1:5432/" + System.getProperty("asys.db", "asys") + "\"/></DBPOOL>"
			+ "<KERNAL MAINPOOL=\"asys\" LISTDIR=\"spool/DATA\" LISTTIMEOUT=\"60\" MINTHREADS=\"2\" MAXTHREADS=\"10\"/></AGENT>"
			+ "<AGENT NAME=\"IMPORT\" TYPE=\"IMPORT\" CLASS=\"com.melrelix.agents.importagent.asysAgentImport\" MSGFILE=\"msg/import.mc\">"
			+ "<STARTUP BUNDLESIZE=\"10\" THREADS=\"2\" HIGHWATERELEMENT=\"100\" LOWWATERELEMENT=\"50\" HIGHWATERBUNDLE=\"10\""
			+ " LOWWATERBUNDLE=\"5\" DELETE=\"NO\" POSTPROCESS=\"YES\" AGENTDATA=\"DATA\" TARGET=\"XVARM_MAIN\" AGENTDATASERVER=\"\"/>"
			+ "<RECOVERY BASEDIR=\"" + dir + "/imp\" FILENAME=\"recovery.xml\"/>"
			+ "<ERROR BASEDIR=\"" + dir + "/imp\" FILENAME=\"errors.xml\" AGEINDAYS=\"30\" CURRENT=\"100\"/>"
			+ "<STATISTIC BASEDIR=\"" + dir + "/imp\" FILENAME=\"statistics.xml\" AGEINDAYS=\"30\" CURRENT=\"100\"/>"
			+ "<IMPORTGATEWAY CLASS=\"com.melrelix.agents.importagent.gateway.asysNativeIGateway\" START=\"YES\" NAME=\"NATIVE1\""
			+ " BASEDIR=\"" + dir + "/import\" ECLASSID=\"AGT_DOC\" USERSECURECLASSID=\"PUBLIC\" INTERVAL=\"1\">"
			+ "<INDEX INDEXID=\"AGT_IMPORT\" DELIMITER=\"_\"><FIELD NAME=\"DocNo\" POSITION=\"1\" LENGTH=\"5\"/></INDEX>"
			+ "</IMPORTGATEWAY></AGENT>"
			+ "<AGENT NAME=\"IMPORTC\" TYPE=\"IMPORT\" CLASS=\"com.melrelix.agents.importagent.asysAgentImport\" MSGFILE=\"msg/import.mc\">"
			+ "<STARTUP BUNDLESIZE=\"10\" THREADS=\"2\" HIGHWATERELEMENT=\"100\" LOWWATERELEMENT=\"50\" HIGHWATERBUNDLE=\"10\""
			+ " LOWWATERBUNDLE=\"5\" DELETE=\"NO\" POSTPROCESS=\"YES\" AGENTDATA=\"DATA\" TARGET=\"XVARM_MAIN\" AGENTDATASERVER=\"\"/>"
			+ "<RECOVERY BASEDIR=\"" + dir + "/impc\" FILENAME=\"recovery.xml\"/>"
			+ "<ERROR BASEDIR=\"" + dir + "/impc\" FILENAME=\"errors.xml\" AGEINDAYS=\"30\" CURRENT=\"100\"/>"
			+ "<STATISTIC BASEDIR=\"" + dir + "/impc\" FILENAME=\"statistics.xml\" AGEINDAYS=\"30\" CURRENT=\"100\"/>"
			+ "<IMPORTGATEWAY CLASS=\"com.melrelix.agents.importagent.gateway.asysNativeIGContainer\" START=\"YES\" NAME=\"CONTAINER1\""
			+ " BASEDIR=\"" + dir + "/importc\" ECLASSID=\"AGT_DOC\" USERSECURECLASSID=\"PUBLIC\" INTERVAL=\"1\""
			+ " PVDELIMITER=\":\" FDELIMITER=\",\" TFDELIMITER=\"_\"/></AGENT>";
		// a container batch: a folder and the document it holds
		Path cbatch = Files.createDirectories(dir.resolve("importc/C1"));
		Files.write(cbatch.resolve("doc1.txt"), "text".getBytes());
		Files.write(cbatch.resolve("index.dat"), ("INDEXID:AGT_IMPORT,DocNo:F0001,DESCRIPTION:folder\n"
			+ "INDEXID:AGT_IMPORT,DocNo:D0001,OBJECT:doc1.txt,CONTAINER:1\n").getBytes());
		Files.createFile(cbatch.resolve("status.flg"));

		try (TestServer s = TestServer.start(agents))
		{
			asysOperActivityImport imp = new asysOperActivityImport(new asysConnectSimple("127.0.0.1", s.port, "test"), false);

			// the batch is taken (status.process by the agent's pre batch step), refused, and ends in error
			waitFor(batch.resolve("status.error").toFile(), 60);
			assertEquals(0, imp.getStatistics("IMPORT", "current"), imp.getLastError());
			asysParmHashtable stat = (asysParmHashtable)((asysParmList)imp.m_data).get(0);
			assertEquals("B1 2 1 0 Error", stat.getValue("BATCHID") + " " + stat.getValue("RECORDS") + " "
				+ stat.getValue("ERROR") + " " + stat.getValue("GOOD") + " " + stat.getValue("STATUS"));
			String bundle = errorBundle(imp);
			assertEquals("B1:0:1", bundle);

			// reprocessed, the bundle is refused again and is back in the error list
			Vector v = new Vector();
			v.add("x:" + bundle + ":current");
			assertEquals(0, imp.importBundles("IMPORT", v, "current"), imp.getLastError());
			for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(300))
				if (errorBundle(imp).length() > 0 && "1".equals(stat(imp).getValue("ERROR"))) break;
			assertEquals("B1:0:1", errorBundle(imp));

			// deleted, the batch has no bundle left in error and is done
			assertEquals(0, imp.delBundles("IMPORT", v, "current"), imp.getLastError());
			assertEquals("", errorBundle(imp));
			assertEquals("0 Complete", stat(imp).getValue("ERROR") + " " + stat(imp).getValue("STATUS"));
			assertTrue(batch.resolve("status.done").toFile().exists());

			// the container batch went the same way through the container gateway
			waitFor(cbatch.resolve("status.error").toFile(), 60);
			asysOperActivityImport impc = new asysOperActivityImport(new asysConnectSimple("127.0.0.1", s.port, "test"), false);
			assertEquals(0, impc.getStatistics("IMPORTC", "current"), impc.getLastError());
			stat = (asysParmHashtable)((asysParmList)impc.m_data).get(0);
			assertEquals("C1 2 1", stat.getValue("BATCHID") + " " + stat.getValue("RECORDS") + " " + stat.getValue("ERROR"));
		}
	}

	/** The container gateway's own program reads c:/ImportData/00001/index.dat and dumps its elements. */
	@Test
	public void containerGatewayMain() throws Exception
	{
		Path dir = Files.createTempDirectory("agents-importc");
		Path batch = Files.createDirectories(dir.resolve("c:/ImportData/00001"));
		Files.write(batch.resolve("doc1.txt"), "text".getBytes());
		Files.write(batch.resolve("index.dat"), "ECLASSID:DOC,INDEXID:IX,ACCT:A1,OBJECT:doc1.txt\nECLASSID:DOC,INDEXID:IX,ACCT:A2,OBJECT:nosuch.txt\n".getBytes());
		TestServer.Result r = TestServer.run(dir, "com.melrelix.agents.importagent.gateway.asysNativeIGContainer");
		assertEquals(0, r.code, r.out);
		String dump = new String(Files.readAllBytes(dir.resolve("gatewaydata.txt")));
		assertTrue(dump.contains("EClassID='DOC'") && dump.contains("IX_ACCT='A1'") && dump.contains("document='c:/ImportData/00001/doc1.txt'"), dump);
		assertTrue(dump.contains("IX_ACCT='A2'") && dump.contains("Document does not exist."), dump);
	}

	private static asysParmHashtable stat(asysOperActivityImport imp)
	{
		assertEquals(0, imp.getStatistics("IMPORT", "current"), imp.getLastError());
		return (asysParmHashtable)((asysParmList)imp.m_data).get(0);
	}

	// "batch:start:end" of the bundle in error, "" when there is none
	private static String errorBundle(asysOperActivityImport imp)
	{
		assertEquals(0, imp.getErrors("IMPORT", "current"), imp.getLastError());
		asysParmList l = (asysParmList)imp.m_data;
		if (l == null || l.count() == 0)
			return "";
		asysParmHashtable h = (asysParmHashtable)l.get(0);
		return h.getValue("BATCHID") + ":" + h.getValue("STARTSEQ") + ":" + h.getValue("ENDSEQ");
	}

	private static void waitFor(File f, int seconds) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + seconds * 1000L; !f.exists() && System.currentTimeMillis() < end; )
			Thread.sleep(300);
		assertTrue(f.exists(), f + " was not written");
	}
}
