/*
 * Runs the PROCESS agent end to end against a real server process and a PostgreSQL database,
 * driving it only through the client library. start() writes this run's rows into the database and
 * a server configuration into a temporary directory, then launch() starts the server and waits
 * until it answers. The tests share the static connection and the ids built from RUN, and their
 * Order values set up what later tests rely on: admin() creates the staff resource STAFF and the
 * two-activity process PROC that most later tests start instances of. restart() stops and
 * relaunches the server in the middle of the run, which replaces both server and con.
 */
package com.melrelix.agents.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.oper.asysOperActivityProcess;
import com.melrelix.apis.process.asysAdmProcInvJava;
import com.melrelix.apis.process.asysAdmProcProd;
import com.melrelix.apis.process.asysAdmProcProdScripts;
import com.melrelix.apis.process.asysAdmProcRemote;
import com.melrelix.apis.process.asysAdmProcRemoteColl;
import com.melrelix.apis.process.asysAdmProcRoles;
import com.melrelix.apis.process.asysAdmProcSeq;
import com.melrelix.apis.process.asysAdmProcSeqAct;
import com.melrelix.apis.process.asysAdmProcServerColl;
import com.melrelix.apis.process.asysAdmProcSubInternal;
import com.melrelix.apis.process.asysAdmProcessor;
import com.melrelix.apis.process.asysAdmProcessorColl;
import com.melrelix.apis.process.asysProcMisc;
import com.melrelix.apis.processwm.asysWMProcDef;
import com.melrelix.apis.processwm.asysWMProcDefColl;
import com.melrelix.apis.processwm.asysWMProcInst;
import com.melrelix.apis.processwm.asysWMRoleColl;
import com.melrelix.apis.processwm.asysWMWorkItem;
import com.melrelix.apis.processwm.asysWMWorkItemColl;
import com.melrelix.apis.processwm.asysWMXT;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.test.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The PROCESS agent, from the server's start (COMM, DATA on PostgreSQL with the engines
 * XVARM_MAIN and XPROC_MAIN, an ARCHIVE agent for the definitions' content, PROCESS and an invoke
 * container), through the client library. Database: asys (system property asys.db), loaded from
 * conf/schema; the archive and its server row for this run's port are added here.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ProcessJobsTest
{
	/**
	 * Database name, taken from the asys.db system property with "asys" as the default; it is used
	 * both for the JDBC URL here and for the DATA agent's pool in the generated configuration.
	 */
	static final String DB = System.getProperty("asys.db", "asys");
	/**
	 * The same URL serves the direct JDBC setup in start() and the DATA agent's CONNECT element,
	 * so both act on one database.
	 */
	static final String URL = "jdbc:postgresql://127.0.0.1:5432/" + DB;
	// ids of this run: the instance tables of a committed revision stay in the database
	static final String RUN = Long.toString(System.currentTimeMillis() % 100000000L, 36).toUpperCase();
	/**
	 * RUN is the current time in milliseconds modulo 100000000, written in base 36 and
	 * upper-cased, so it has at most six characters; for example 12345678 becomes "7CLZI", which
	 * makes PROC "XPO7CLZI". Every id this class creates starts with "XP", which the cleanup
	 * deletes in start() rely on.
	 */
	static final String PROC = "XPO" + RUN;
	static final String STAFF = "XPS" + RUN;

	/**
	 * State shared by all tests. port and dir are set once in start(); server and con are replaced
	 * on every launch().
	 */
	static int port;
	static Path dir;
	static Process server;
	static asysConnectData con;

	/**
	 * Reports whether a class can be loaded from the test's class path. A ClassNotFoundException
	 * turns into false instead of failing the test.
	 */
	static boolean built(String cls)
	{
		try
		{
			Class.forName(cls);
			return true;
		}
		catch (ClassNotFoundException e)
		{
			return false;
		}
	}

	@BeforeAll
	static void start() throws Exception
	{
		// the definitions are content elements: the native engine and an archive must be in the build
		assumeTrue(built("com.melrelix.agents.data.asys.nativeMain") && built("com.melrelix.agents.archive.asysAgentArchive"),
			"the native engine or the ARCHIVE agent is not in the build");
		// The archive's server row must carry the server's port before the DATA agent reads the
		// farm tables, so the port is chosen here and the server started with TestServer's launcher.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			// The port is read while the socket is open; the try closes the socket again so that
			// the server can bind the port itself.
			port = ss.getLocalPort();
		}
		// Everything the server reads or writes lives under this temporary directory: log for the
		// LOGFILE path, process as the EDITDIR edit folder, process/scripts, and archive as the
		// archive agent's base directory.
		dir = Files.createTempDirectory("xproc");
		Files.createDirectories(dir.resolve("log"));
		Files.createDirectories(dir.resolve("process/scripts"));
		Files.createDirectories(dir.resolve("archive"));
		// The key file is copied from the test's working directory into the server's directory.
		// Files.copy throws if the file is missing, which fails the setup.
		Files.copy(Path.of("xsyspwkey"), dir.resolve("xsyspwkey"));
		// The connection uses the postgres user with an empty password, the same credentials the
		// DATA agent's pool is given in the configuration.
		try (Connection c = DriverManager.getConnection(URL, "postgres", ""); Statement st = c.createStatement())
		{
			// this run's server, its archive XPARC and a volume; what an earlier run left goes
			st.execute("delete from asysArchiveVolume where ArchiveId='XPARC'");
			// The archive and volume rows are deleted only after the link row that joins them has
			// gone. The server row goes next, after the archive row that names it.
			st.execute("delete from asysArchive where ArchiveId='XPARC'");
			st.execute("delete from asysVolume where VolumeId='XPVOL'");
			st.execute("delete from asysServer where ServerId='XPTEST'");
			// These deletes clear the process index and revision rows that earlier runs left
			// behind with "XP" ids; the class comment says those rows stay in the database after a
			// commit.
			st.execute("delete from PROCESS_SERVER1 where Id like 'XP%'");
			st.execute("delete from PROCESS_SERVER1_REVS where ProcId like 'XP%'");
			st.execute("delete from asysProcessRemote where RemoteAgent='XPINVOKE'");
			// The server row is inserted by position with five values, and the port is bound from
			// the socket chosen above. It must exist before the archive row, which names XPTEST as
			// its server.
			PreparedStatement ps = c.prepareStatement("insert into asysServer values ('XPTEST', 'process test', '127.0.0.1', ?, 'ADMIN')");
			ps.setInt(1, port);
			ps.execute();
			// The archive id XPARC matches the ARCHIVE agent's NAME in the configuration and the
			// PROCESS agent's DEFARCHIVE, so content stored through the XVARM gateway lands in
			// this archive.
			st.execute("insert into asysArchive (ArchiveId, Descr, ServerId, UsageAlgorithm, AdminSClass, BlockSize, AutoWritable)"
				+ " values ('XPARC', 'process test', 'XPTEST', 2, 'ADMIN', 1, 1)");
			st.execute("insert into asysVolume (VolumeId, Descr, MaxSpace, SpaceLeft, Status, AdminSClass)"
				+ " values ('XPVOL', 'process test', 100000000, 100000000, 1, 'ADMIN')");
			// Links volume XPVOL to archive XPARC, giving the archive space to write into.
			st.execute("insert into asysArchiveVolume values ('XPARC', 'XPVOL', 1)");
		}
		// The same absolute path is used as the device's BASEDIR, MOUNTPT and VOLUME.
		String arc = dir.resolve("archive").toString();
		// The configuration has five local agents. COMM listens on port. DATA runs both engines on
		// the asys pool. XPARC is the archive. PROCESS reaches XPROC_MAIN and XVARM_MAIN through
		// gateways addressed at this same server and port. XPINVOKE is the invoke container that
		// admin() registers as a remote agent and that javaClass() names as a container. EDITDIR
		// "process" is the folder that filesKeptInEditFolder() expects file access to be limited
		// to.
		String conf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<XVARM>\n<SERVER>\n"
			+ "<LOGWRITER CLASS=\"com.melrelix.agents.asysLogWriterFile\" LEVEL=\"1\"><LOGFILE NAME=\"log/server.log\"/></LOGWRITER>\n"
			+ "</SERVER>\n<LOCALAGENTS>\n"
			+ "<AGENT NAME=\"COMM\" TYPE=\"COMM\" CLASS=\"com.melrelix.agents.comm.asysAgentComm\" MSGFILE=\"msg/comm.mc\">"
			+ "<SOCKETS PORT=\"" + port + "\" HOSTNAME=\"127.0.0.1\"/></AGENT>\n"
			+ "<AGENT NAME=\"DATA\" TYPE=\"DATA\" CLASS=\"com.melrelix.agents.data.asysAgentData\" MSGFILE=\"msg/data.mc\">\n"
			+ " <DBPOOL NAME=\"asys\" DRIVER=\"org.postgresql.Driver\" USER=\"postgres\" PSWD=\"\" COUNT=\"10\" PRECONNECT=\"TRUE\""
			+ " UNICODE=\"FALSE\" DBTYPE=\"9\" MAXTRANS=\"0\" PREFIX=\"\" CONNECTIONTIMEOUT=\"10\""
			+ " CONNECTIONPROPERTIES=\"escapeSyntaxCallMode=callIfNoReturn;stringtype=unspecified\"><CONNECT URL=\"" + URL + "\"/></DBPOOL>\n"
			+ " <KERNAL MAINPOOL=\"asys\" LISTDIR=\"spool/DATA\" LISTTIMEOUT=\"60\" MINTHREADS=\"10\" MAXTHREADS=\"200\""
			+ " THREADALIVE=\"60\" RETRIES=\"100\" DISPATCH=\"0\" USEDBDEFS=\"TRUE\"/>\n"
			+ " <OPTIONS CHECKSUM=\"0\" LOCALTIME=\"UTC\"/>\n"
			+ " <ENGINE ID=\"XVARM_MAIN\" CLASS=\"com.melrelix.agents.data.asys.nativeMain\"/>\n"
			+ " <ENGINE ID=\"XPROC_MAIN\" CLASS=\"com.melrelix.agents.data.process.procMain\" DBPOOL=\"asys\" INDEXID=\"PROCESS_SERVER1\"/>\n"
			+ " <AUTHMNGR ID=\"XVARMDB\" CLASS=\"com.melrelix.agents.data.asys.nativeAuthDB\" ENG1=\"XVARM_MAIN\" ENG2=\"XPROC_MAIN\"/>\n"
			+ "</AGENT>\n"
			+ "<AGENT NAME=\"XPARC\" TYPE=\"ARCHIVE\" CLASS=\"com.melrelix.agents.archive.asysAgentArchive\" MSGFILE=\"msg/archive.mc\">\n"
			+ " <SCHEDULER CLASS=\"com.melrelix.agents.archive.asysAgentArSchedFifo\" QTIMEOUT=\"300\" ITERATIONOP=\"60\" RSTIME=\"600\"/>\n"
			+ " <DEVICEIF CLASS=\"com.melrelix.agents.archive.asysAgentArMediaSnapLock\" BASEDIR=\"" + arc + "\" HASHDIRS=\"10\""
			+ " FILESYSTEMCLASS=\"com.melrelix.agents.archive.asysFileSystemCall\" FILESYSTEMKB=\"FALSE\" RETENTION=\"0\""
			+ " MOUNTPT=\"" + arc + "\" VOLUME=\"" + arc + "\" CHECKHEALTH=\"FALSE\"/>\n"
			+ " <THREADPOOL OPS=\"read,write,delete\" COUNT=\"4\"/>\n"
			+ "</AGENT>\n"
			+ "<AGENT NAME=\"PROCESS\" TYPE=\"PROCESS\" CLASS=\"com.melrelix.agents.process.asysAgentProcess\" MSGFILE=\"msg/process.mc\">\n"
			+ " <PROCESSGATEWAY TARGET=\"XPROC_MAIN\" AGENTDATASERVER=\"127.0.0.1:" + port + "\"/>\n"
			+ " <XVARMGATEWAY TARGET=\"XVARM_MAIN\" AGENTDATASERVER=\"127.0.0.1:" + port + "\" DEFARCHIVE=\"XPARC\" DEFECLASS=\"FOLDER\"/>\n"
			+ " <LOCAL EDITDIR=\"process\"/>\n"
			+ "</AGENT>\n"
			+ "<AGENT NAME=\"XPINVOKE\" TYPE=\"PROCINVOKE\" CLASS=\"com.melrelix.agents.process.invoke.asysAgentProcInvoke\" MSGFILE=\"msg/process.mc\"/>\n"
			+ "</LOCALAGENTS>\n</XVARM>\n";
		// The configuration is written as UTF-8, matching its XML declaration, and launch() passes
		// it to the server by the relative name conf.xml.
		Files.write(dir.resolve("conf.xml"), conf.getBytes(StandardCharsets.UTF_8));
		launch();
	}

	/**
	 * Starts the server and returns only once it accepts TCP connections and lists its processors.
	 * It also rebuilds con, so any client objects created before a relaunch still hold the old
	 * connection.
	 */
	static void launch() throws Exception
	{
		server = TestServer.java(dir, "com.melrelix.agents.asysStartup", "conf.xml", "AUTOSTART")
			.redirectOutput(dir.resolve("server.out").toFile()).start();
		// Connection attempts are retried every 200 ms for up to 30 seconds. Each attempt has its
		// own one-second connect timeout.
		long end = System.currentTimeMillis() + 30000;
		while (true)
		{
			try (Socket so = new Socket())
			{
				so.connect(new InetSocketAddress("127.0.0.1", port), 1000);
				break;
			}
			catch (IOException e)
			{
				// A server process that has already exited fails at once instead of waiting for
				// the timeout, and the server log is added to the exception message.
				if (!server.isAlive() || System.currentTimeMillis() > end)
					throw new IllegalStateException("server did not start on port " + port + log());
				Thread.sleep(200);
			}
		}
		// The client connects as user ADMIN with password asys; createChecksPassword() builds its
		// own connection with a wrong password.
		con = new asysConnectData("127.0.0.1", port, "test", "ADMIN", "asys");
		// the processors exist once the agent's start-up steps through the gateways are done
		asysAdmProcessorColl coll = new asysAdmProcessorColl(con, false);
		// retrieveProcs(1) is retried every 200 ms, at most 100 times (about 20 seconds), until it
		// returns 0. If it never does, launch() still returns and the following assertions report
		// the failure.
		for (int i = 0; i < 100 && coll.retrieveProcs(1) != 0; i++)
			Thread.sleep(200);
	}

	/**
	 * Also called directly by restart(). The stop command is sent only while the server process is
	 * alive.
	 */
	@AfterAll
	static void stop() throws Exception
	{
		if (server != null && server.isAlive())
		{
			TestServer.run(dir, "com.melrelix.agents.asysStop", "127.0.0.1", Integer.toString(port));
			// The server gets 20 seconds to exit after asysStop. After that it is killed, and the
			// kill is given 10 more seconds.
			if (!server.waitFor(20, TimeUnit.SECONDS))
				server.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
	}

	/**
	 * Every assertion message gets the full server log appended, so a failure shows what the
	 * server recorded. If the log file does not exist yet, only a newline is added.
	 */
	static String log() throws IOException
	{
		Path f = dir.resolve("log/server.log");
		return "\n" + (Files.exists(f) ? new String(Files.readAllBytes(f), StandardCharsets.UTF_8) : "");
	}

	/**
	 * Java's "Unicode" charset writes UTF-16 with a byte-order mark, which matches the
	 * encoding="UTF-16" declaration of the models uploaded with this stream.
	 */
	static ByteArrayOutputStream utf16(String text) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(text.getBytes("Unicode"));
		return b;
	}

	// an exception raised on an activity (type 0, EXPT1) goes to the clerks' worklist
	static final String EXPTS = "<EXPTS EXPT1=\"" + STAFF + ".clerk\" EXPT2=\"\" EXPT3=\"\" EXPT4=\"\" EXPT5=\"\" EXPT6=\"\" EXPT7=\"\" />";

	/**
	 * The main test process. Enter is the first activity (First()) and Approve the last (Last()),
	 * joined by one transition with an empty condition. Both are role activities for STAFF's clerk
	 * role and both carry EXPTS. The description's & is written as &amp; so that the XML stays
	 * well formed.
	 */
	static final String MODEL =
		"<?xml version=\"1.0\" encoding=\"UTF-16\"?>\r\n"
		+ "<MODEL ID=\"\" STATUS=\"\">\r\n"
		+ "  <DESCRIPTION>Order &amp; approval</DESCRIPTION>\r\n"
		+ "  <DATA ID=\"Amount\"><NAME>Amount</NAME><DATATYPE>XPROC_DESCR</DATATYPE></DATA>\r\n"
		+ "  <WORKFLOW>\r\n"
		+ "    <ACTIVITY id=\"Enter\"><ENTRYCOND EXPR=\"First()\" /><NAME>Enter</NAME>"
		+ "<IMPLEMENTATION TYPE=\"ROLE\" /><PERFORMER IDREF=\"" + STAFF + ".clerk\" />" + EXPTS + "</ACTIVITY>\r\n"
		+ "    <ACTIVITY id=\"Approve\"><EXITCOND EXPR=\"Last()\" /><NAME>Approve</NAME>"
		+ "<IMPLEMENTATION TYPE=\"ROLE\" /><PERFORMER IDREF=\"" + STAFF + ".clerk\" />" + EXPTS + "</ACTIVITY>\r\n"
		+ "    <TRANSITION><FROM IDREF=\"Enter\" /><TO IDREF=\"Approve\" /><CONDITION EXPR=\"\" /></TRANSITION>\r\n"
		+ "  </WORKFLOW>\r\n"
		+ "</MODEL>\r\n";

	/**
	 * Creates a processor with PUBLIC user and ADMIN admin security classes and then opens an edit
	 * session. The caller must end that session, through commit() or through the
	 * commitEdits/enable calls in define().
	 */
	static asysAdmProcessor newProc(String id, String cls) throws Exception
	{
		asysAdmProcessor p = new asysAdmProcessor(con);
		p.m_id = id;
		p.m_descr = "Test " + id;
		p.m_procClass = cls;
		p.m_userSClass = "PUBLIC";
		p.m_adminSClass = "ADMIN";
		assertEquals(0, p.create(), p.getLastError() + log());
		assertEquals(0, p.startEdits(), p.getLastError() + log());
		return p;
	}

	/**
	 * Saves and commits the open edits and then enables the processor. Each step has to return 0
	 * before the next one runs.
	 */
	static void commit(asysAdmProcessor p) throws Exception
	{
		assertEquals(0, p.saveEdits(), p.getLastError() + log());
		assertEquals(0, p.commitEdits(), p.getLastError() + log());
		assertEquals(0, p.enable(true), p.getLastError() + log());
	}

	/**
	 * Process server admin: roles and participants of a staff resource, a process with its
	 * staging definition and a committed revision, a script uploaded and compiled, a remote agent.
	 */
	@Test
	@Order(1)
	void admin() throws Exception
	{
		// The staff resource must exist before PROC is defined, because PROC's activities name
		// STAFF.clerk as their performer.
		asysAdmProcessor staff = newProc(STAFF, "USERGROUP");
		asysAdmProcRoles roles = new asysAdmProcRoles(con);
		roles.setInfo(STAFF, "staging");
		assertEquals(0, roles.createRole("clerk", "Clerks"), roles.getLastError() + log());
		// User ADMIN is added to clerk with participant type "u". sequenceAndStaff() later adds
		// group SUPER with type "g" and expects ADMIN to get that role as well.
		assertEquals(0, roles.addParticipant("clerk", "ADMIN", "u"), roles.getLastError() + log());
		commit(staff);
		// The participant is read back from the prod side after the commit, which shows that the
		// commit carried the staging role over.
		roles.setInfo(STAFF, "prod");
		assertEquals(0, roles.retrieveParticipants("clerk"), roles.getLastError() + log());
		assertEquals(1, roles.getParticipantCount(), log());

		asysAdmProcessor p = newProc(PROC, "PROCESS");

		// The model is uploaded into staging as a UTF-16 stream, and the commit below makes it the
		// first revision. Unlike commit(), this path calls no saveEdits before commitEdits.
		asysAdmProcProd prod = new asysAdmProcProd(con);
		prod.setInfo(PROC, "staging");
		assertEquals(0, prod.uploadFile(utf16(MODEL)), prod.getLastError() + log());
		assertEquals(0, p.commitEdits(), p.getLastError() + log());
		assertEquals(0, p.enable(true), p.getLastError() + log());

		// The new process must be listed by a fresh retrieve with an m_state of "2".
		asysAdmProcessorColl coll = new asysAdmProcessorColl(con, false);
		assertEquals(0, coll.retrieveProcs(1), coll.getLastError() + log());
		asysAdmProcessor found = coll.findProc(PROC);
		assertTrue(found != null && found.m_state.equals("2"), log());
		// After the first commit the process has exactly one revision.
		assertEquals(0, prod.retrieveRevisions(), prod.getLastError() + log());
		assertEquals(1, prod.getRevCount(), log());

		// The staging script gets a function onReady, which is uploaded and then compiled twice.
		// compileScript returns 0 even for bad source: the outcome is read from m_compileMsg,
		// which holds "Success!" only when the compile succeeded.
		asysAdmProcProdScripts scripts = new asysAdmProcProdScripts(con);
		scripts.setInfo(PROC, "staging");
		Vector lines = new Vector();
		lines.addElement("function onReady(item) {");
		lines.addElement("  return 1;");
		lines.addElement("}");
		scripts.updateFunction("onReady", lines);
		assertEquals(0, scripts.uploadFile(), scripts.getLastError() + log());
		assertEquals(0, scripts.compileScript(lines), scripts.getLastError() + log());
		assertEquals("Success!", scripts.m_compileMsg, log());
		// The second line becomes "  return 1 +;", which cannot compile, so the message must
		// differ from "Success!".
		lines.setElementAt("  return 1 +;", 1);
		assertEquals(0, scripts.compileScript(lines), scripts.getLastError() + log());
		assertTrue(!scripts.m_compileMsg.equals("Success!"), log());

		// Registers XPINVOKE on server XPTEST as a remote agent of type "1". It must be the only
		// remote agent listed, since start() deleted any earlier XPINVOKE row.
		asysAdmProcRemote rem = new asysAdmProcRemote(con);
		rem.m_serverId = "XPTEST";
		rem.m_remoteAgent = "XPINVOKE";
		rem.m_descr = "Invoke container";
		rem.m_agentType = "1";
		rem.m_adminSClass = "ADMIN";
		assertEquals(0, rem.create(), rem.getLastError() + log());
		asysAdmProcRemoteColl rc = new asysAdmProcRemoteColl(con, false);
		// retrieveAgents("") is expected to list exactly this one agent, so a leftover row from
		// another source would fail the count.
		assertEquals(0, rc.retrieveAgents(""), rc.getLastError() + log());
		assertEquals(1, rc.getCollCount(), log());
	}

	/**
	 * Polls the handler worklist of STAFF.clerk for a work item of the given activity in the given
	 * instance. It tries 50 times, 200 ms apart (about 10 seconds), and returns null if nothing
	 * matches.
	 */
	static asysWMWorkItem handlerItem(String procInstId, String act) throws Exception
	{
		asysWMWorkItemColl wl = new asysWMWorkItemColl(con, false);
		for (int i = 0; i < 50; i++)
		{
			assertEquals(0, wl.retrieve(asysWMWorkItemColl.WORKLIST_TYPEHANDLER, STAFF + ".clerk",
				asysWMWorkItemColl.WORKLIST_SORTBY_PRI, 100), wl.getLastError() + log());
			for (int j = 0; j < wl.getCollCount(); j++)
			{
				asysWMWorkItem w = (asysWMWorkItem)wl.getCollObject(j);
				// The instance id held by the client may carry a prefix ending in ":" before the
				// id that the work item reports, so a suffix match is accepted as well as an exact
				// one.
				if ((procInstId.endsWith(":" + w.m_procInstId) || procInstId.equals(w.m_procInstId)) && act.equals(w.m_actClassId))
					return w;
			}
			Thread.sleep(200);
		}
		return null;
	}

	/**
	 * Server files are read and written in the edit folder only: a file there comes back, one
	 * outside it ("process/../x") is refused, by the admin and by the process's file commands.
	 */
	@Test
	@Order(2)
	void filesKeptInEditFolder() throws Exception
	{
		// Both files are written in the "Unicode" charset, the encoding the server reads them
		// with. One lies inside the edit folder, the other one level above it.
		Files.write(dir.resolve("process/notes.txt"), "inside".getBytes("Unicode"));
		Files.write(dir.resolve("outside.txt"), "outside".getBytes("Unicode"));
		asysProcMisc misc = new asysProcMisc(con, false);
		assertEquals(0, misc.retrieveFile("process/notes.txt"), misc.getLastError() + log());
		// The file comes back with "\r\n" appended to its single line of text.
		assertEquals("inside\r\n", new String(misc.makeFileStream().readAllBytes(), "Unicode"));
		// A path that climbs out of the edit folder with ".." has to fail with a non-zero return.
		assertTrue(misc.retrieveFile("process/../outside.txt") != 0, log());

		asysAdmProcProdScripts files = new asysAdmProcProdScripts(con);
		files.setInfo(PROC, "staging");
		assertEquals(0, files.retrieveTextFile("process/notes.txt"), files.getLastError() + log());
		assertEquals("inside", ((asysParmNameValue)files.m_iFile.get(0)).m_value);
		// For the text-file command an outside path still returns 0, so the check is on the
		// content: the first entry must not hold the outside file's text.
		assertEquals(0, files.retrieveTextFile("process/../outside.txt"), files.getLastError() + log());
		assertTrue(!((asysParmNameValue)files.m_iFile.get(0)).m_value.equals("outside"), log());
		// An upload to an outside path must fail, and the file must not have been created in the
		// server directory.
		assertTrue(files.uploadTextFile("process/../put.txt") != 0, log());
		assertTrue(!Files.exists(dir.resolve("put.txt")), log());
	}

	/**
	 * Creating an instance checks the user's password, whatever auth code the request carries.
	 */
	@Test
	@Order(2)
	void createChecksPassword() throws Exception
	{
		// The connection combines a wrong password with a preset auth code; starting an instance
		// through it must still fail.
		asysConnectData bad = new asysConnectData("127.0.0.1", port, "test", "ADMIN", "wrong");
		bad.setAuthCode("$$00$$");
		asysWMProcInst inst = new asysWMProcInst(bad, PROC);
		assertTrue(inst.start() != 0, log());
		bad.close();
	}

	/**
	 * The workflow client runs one instance of the two-activity process to its end, through
	 * an exception retried and one skipped, and terminates another.
	 */
	@Test
	@Order(2)
	void workflow() throws Exception
	{
		// Connects the workflow client and then finds PROC's definition among those the server
		// lists. The definition exists only after admin() has committed it.
		asysWMXT xt = new asysWMXT(con);
		assertEquals(0, xt.connect(), xt.getLastError() + log());
		asysWMProcDefColl defs = new asysWMProcDefColl(con, false);
		assertEquals(0, defs.retrieve(), defs.getLastError() + log());
		asysWMProcDef def = defs.findProcDef(PROC);
		assertNotNull(def, log());

		// The attribute is set before start and again after suspend and resume, and a data
		// retrieve must return the later value "15".
		asysWMProcInst inst = def.createProcInst();
		assertEquals(0, inst.assignAttr("Amount", "12"), inst.getLastError() + log());
		assertEquals(0, inst.start(), inst.getLastError() + log());
		assertEquals(0, inst.suspend(), inst.getLastError() + log());
		assertEquals(0, inst.resume(), inst.getLastError() + log());
		assertEquals(0, inst.assignAttr("Amount", "15"), inst.getLastError() + log());
		assertEquals(0, inst.retrieveAttrs(asysWMProcInst.PROCINST_ATTRS_DATA), inst.getLastError() + log());
		assertEquals("15", inst.findAttr("Amount").m_value, log());

		// each activity is put in exception; its exception work item retries Enter (ready again,
		// then completed) and skips Approve (completed, the instance ends)
		for (String act : new String[] {"Enter", "Approve"})
		{
			// Each pass checks out the activity's normal work item and raises an exception on it.
			// This creates a second work item whose activity id ends in "_$EXPT$" on the clerks'
			// handler worklist.
			asysWMWorkItem w = handlerItem(inst.m_id, act);
			assertNotNull(w, act + log());
			assertEquals(0, w.checkout(), w.getLastError() + log());
			assertEquals(0, w.Exception("check " + act), w.getLastError() + log());
			asysWMWorkItem x = handlerItem(inst.m_id, act + "_$EXPT$");
			assertNotNull(x, act + log());
			assertEquals(0, x.checkout(), x.getLastError() + log());
			// Approve's exception item is skipped, which completes the activity and ends the
			// instance, so nothing remains to check out for it.
			if (act.equals("Approve"))
			{
				assertEquals(0, x.skip(), x.getLastError() + log());
				continue;
			}
			// Retrying Enter's exception makes Enter ready again. Its new work item then has to be
			// found, checked out and completed, which makes Approve ready for the next pass.
			assertEquals(0, x.retry(), x.getLastError() + log());
			w = handlerItem(inst.m_id, act);
			assertNotNull(w, act + log());
			assertEquals(0, w.checkout(), w.getLastError() + log());
			assertEquals(0, w.complete(), w.getLastError() + log());
		}
		// Once Approve's exception has been skipped, $STATE$ must read "3", the same value the
		// other tests poll for when they wait for an instance to end. There must also be at least
		// two audit entries.
		assertEquals(0, inst.retrieveAttrs(asysWMProcInst.PROCINST_ATTRS_GENERAL), inst.getLastError() + log());
		assertEquals("3", inst.findAttr("$STATE$").m_value, log());
		assertEquals(0, inst.retrieveAudits(), inst.getLastError() + log());
		assertTrue(inst.getAuditCollCount() >= 2, log());

		// A second instance is started and then terminated. A suspend after the termination must
		// be refused with a non-zero return.
		asysWMProcInst other = def.createProcInst();
		assertEquals(0, other.start(), other.getLastError() + log());
		assertEquals(0, other.terminate(), other.getLastError() + log());
		assertTrue(other.suspend() != 0, log());
	}

	/**
	 * Builds a model with one activity that is both first and last, so the instance ends when that
	 * activity completes. inner supplies the implementation, performer and any other child
	 * elements.
	 */
	static String oneActModel(String act, String inner)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-16\"?>\r\n"
			+ "<MODEL ID=\"\" STATUS=\"\">\r\n  <WORKFLOW>\r\n"
			+ "    <ACTIVITY id=\"" + act + "\"><ENTRYCOND EXPR=\"First()\" /><EXITCOND EXPR=\"Last()\" /><NAME>" + act + "</NAME>"
			+ inner + "</ACTIVITY>\r\n  </WORKFLOW>\r\n</MODEL>\r\n";
	}

	/**
	 * Creates, uploads, commits and enables a PROCESS definition in one call. As in admin(), no
	 * saveEdits is called between the upload and commitEdits.
	 */
	static void define(String id, String model) throws Exception
	{
		asysAdmProcessor p = newProc(id, "PROCESS");
		asysAdmProcProd prod = new asysAdmProcProd(con);
		prod.setInfo(id, "staging");
		assertEquals(0, prod.uploadFile(utf16(model)), prod.getLastError() + log());
		assertEquals(0, p.commitEdits(), p.getLastError() + log());
		assertEquals(0, p.enable(true), p.getLastError() + log());
	}

	/**
	 * Starts an instance of a definition by id, without looking the definition up through the
	 * workflow client first.
	 */
	static asysWMProcInst startInst(String def) throws Exception
	{
		asysWMProcInst inst = new asysWMProcInst(con, def);
		assertEquals(0, inst.start(), inst.getLastError() + log());
		return inst;
	}

	/**
	 * A handler worklist lists a ready work item, a user worklist the one the user checked
	 * out; an activity start deadline (one minute) expires and its hint fires an exception.
	 */
	@Test
	@Order(3)
	void queuesAndDeadlines() throws Exception
	{
		// This one-activity definition has a start deadline on its activity, and its instance is
		// started before the worklist checks so that the deadline is already running during them.
		String dl = "XPD" + RUN;
		define(dl, oneActModel("Wait", "<IMPLEMENTATION TYPE=\"ROLE\" /><PERFORMER IDREF=\"" + STAFF + ".clerk\" />"
			+ "<ASDEADLINE TIME=\"1\" UNITS=\"3\" />"));
		asysWMProcInst late = startInst(dl);

		asysWMProcInst inst = startInst(PROC);
		asysWMWorkItem w = handlerItem(inst.m_id, "Enter");
		assertNotNull(w, log());
		assertEquals(0, w.checkout(), w.getLastError() + log());
		asysWMWorkItemColl mine = new asysWMWorkItemColl(con, false);
		// Once checked out, the item must show up on ADMIN's own user worklist, sorted by ready
		// time.
		assertEquals(0, mine.retrieve(asysWMWorkItemColl.WORKLIST_TYPEUSER, "ADMIN",
			asysWMWorkItemColl.WORKLIST_SORTBY_READY, 100), mine.getLastError() + log());
		assertNotNull(mine.findWorkItem(w.m_id), log());
		assertEquals(0, w.complete(), w.getLastError() + log());

		// $DEADLINE$ looks at the hints every 30 seconds
		long end = System.currentTimeMillis() + 150000;
		// According to the comment above, hints are checked every 30 seconds, so a one-minute
		// deadline can take up to about 90 seconds to fire. The 150-second budget, polled every 5
		// seconds, allows for that.
		boolean fired = false;
		while (!fired && System.currentTimeMillis() < end)
		{
			// The test counts the deadline as fired when any activity audit of the waiting
			// instance reaches state "6", the exception state named elsewhere in this class.
			Thread.sleep(5000);
			assertEquals(0, late.retrieveActAudits(), late.getLastError() + log());
			for (int i = 0; i < late.getActAuditCollCount(); i++)
				if (late.getActAuditCollObject(i).m_state.equals("6"))
					fired = true;
		}
		assertTrue(fired, log());
	}

	/**
	 * A user worklist asked for with a handler other than the user's name is closed by the
	 * client's close, so no user worklist thread stays active.
	 */
	@Test
	@Order(3)
	void userWorklistClosed() throws Exception
	{
		// The user worklist is requested with the role STAFF.clerk as its handler instead of a
		// user name, which is the case the doc comment describes.
		asysWMWorkItemColl mine = new asysWMWorkItemColl(con, false);
		assertEquals(0, mine.retrieve(asysWMWorkItemColl.WORKLIST_TYPEUSER, STAFF + ".clerk",
			asysWMWorkItemColl.WORKLIST_SORTBY_PRI, 100), mine.getLastError() + log());
		asysOperActivityProcess st = new asysOperActivityProcess(con, false);
		// Lists the active entries of $QUEUEMNGR$. No result row may have "2" in its first column,
		// which the test takes as a user worklist thread that is still active.
		assertEquals(0, st.retrieve("$QUEUEMNGR$", "active", ""), st.getLastError() + log());
		asysParmResult res = (asysParmResult)st.m_data;
		for (int i = 0; i < res.count(); i++)
			assertTrue(!res.get(i).get(0).equals("2"), log());
	}

	/**
	 * A test checkin of a checked-out work item, which would make the next activity ready, is answered.
	 */
	@Test
	@Order(3)
	void testCheckin() throws Exception
	{
		// Enter's work item is checked out and then test-completed. Completing it for real would
		// make Approve ready, and the test requires only that the server answers with 0.
		asysWMProcInst inst = startInst(PROC);
		asysWMWorkItem w = handlerItem(inst.m_id, "Enter");
		assertNotNull(w, log());
		assertEquals(0, w.checkout(), w.getLastError() + log());
		assertEquals(0, w.testComplete(), w.getLastError() + log());
	}

	/**
	 * Defines a JAVACLASS processor with one method. parms holds name and type pairs, so
	 * parms.length must be even, or parms[i + 1] throws. For example
	 * "proc_id","int","parm","String" adds two parameters. An empty container runs the class
	 * locally; a container name runs it in that invoke agent.
	 */
	static void javaClass(String id, String cls, String container, String method, String retType, String... parms) throws Exception
	{
		asysAdmProcessor p = newProc(id, "JAVACLASS");
		asysAdmProcInvJava inv = new asysAdmProcInvJava(con);
		inv.setInfo(id, "staging");
		inv.m_classname = cls;
		inv.m_instancing = "1";
		inv.m_container = container;
		inv.m_initmethod = "";
		inv.m_failrestart = "0";
		assertEquals(0, inv.updateBasicInfo(), inv.getLastError() + log());
		assertEquals(0, inv.addMethod(method, method, retType, ""), inv.getLastError() + log());
		// Parameters are added in the order given, two array entries at a time.
		for (int i = 0; i < parms.length; i += 2)
			assertEquals(0, inv.addMethodParm(method, parms[i], parms[i + 1]), inv.getLastError() + log());
		commit(p);
	}

	/**
	 * Fetches the attribute group given by type and returns the named value, or null if the
	 * attribute is absent. This lets polling loops compare with "3".equals(...) without a null
	 * check.
	 */
	static String attr(asysWMProcInst inst, int type, String name) throws Exception
	{
		assertEquals(0, inst.retrieveAttrs(type), inst.getLastError() + log());
		return inst.findAttr(name) == null ? null : inst.findAttr(name).m_value;
	}

	/**
	 * Builds one activity element. first carries the entry or exit condition or is empty. in and
	 * out are PARM elements placed inside INPARMS and OUTPARMS.
	 */
	static String act(String id, String first, String type, String performer, String in, String out)
	{
		return "    <ACTIVITY id=\"" + id + "\">" + first + "<NAME>" + id + "</NAME><IMPLEMENTATION TYPE=\"" + type
			+ "\" /><PERFORMER IDREF=\"" + performer + "\" /><INPARMS>" + in + "</INPARMS><OUTPARMS>" + out + "</OUTPARMS></ACTIVITY>\r\n";
	}

	/**
	 * A literal input parameter. The value is inserted without escaping, so it must not contain a
	 * double quote.
	 */
	static String lit(String id, String val)
	{
		return "<PARM ID=\"" + id + "\" SRC=\"" + val + "\" TYPE=\"literal\" />";
	}

	/**
	 * A transition with an empty condition. Callers can replace EXPR="" to add a condition, as
	 * conditionWithTwoComparisons() does.
	 */
	static String next(String from, String to)
	{
		return "    <TRANSITION><FROM IDREF=\"" + from + "\" /><TO IDREF=\"" + to + "\" /><CONDITION EXPR=\"\" /></TRANSITION>\r\n";
	}

	/**
	 * Invoked code: a Java-class activity runs brivavio.procEcho locally and brivavio.procLog
	 * in the invoke container, a JavaScript activity runs its script, and a sub-process activity
	 * starts a child instance; the instance runs to its end on its own.
	 */
	@Test
	@Order(4)
	void invoked() throws Exception
	{
		// Each processor id combines a distinct prefix with RUN, so the definitions of this test
		// do not collide with each other in one run.
		String echo = "XPJ" + RUN, plog = "XPL" + RUN, js = "XPX" + RUN, sub = "XPB" + RUN, child = "XPC" + RUN, top = "XPI" + RUN;
		Path logFile = dir.resolve("proclog.txt");
		Path script = dir.resolve("invoke.js");
		// The script's invoke function returns "js " followed by item.procDef. The test later
		// expects this to equal the top-level definition's id.
		Files.write(script, "function invoke(item, srv) { return \"js \" + item.procDef; }\n".getBytes(StandardCharsets.UTF_8));

		// procEcho runs locally with no container. Its StringBuffer parameter bufstr is mapped out
		// to Echoed and must come back holding "hello".
		javaClass(echo, "brivavio.procEcho", "", "echo", "void", "proc_id", "int", "parm", "String", "bufstr", "StringBuffer");
		// procLog runs in the XPINVOKE container. Its String return value is mapped through the
		// "RETURN:write" output parameter into Logged.
		javaClass(plog, "brivavio.procLog", "XPINVOKE", "write", "String", "log_dir", "String", "parm", "String", "bufstr", "StringBuffer");
		// The JavaScript processor is only created and enabled. It gets no edit session and no
		// commit, and its activity names it with ".execute".
		asysAdmProcessor jsp = new asysAdmProcessor(con);
		jsp.m_id = js;
		jsp.m_descr = "Test " + js;
		jsp.m_procClass = "JAVASCRIPT";
		jsp.m_userSClass = "PUBLIC";
		jsp.m_adminSClass = "ADMIN";
		assertEquals(0, jsp.create(), jsp.getLastError() + log());
		assertEquals(0, jsp.enable(true), jsp.getLastError() + log());

		// The child is a one-activity definition that echoes through the local Java class. It must
		// exist before the sub-process processor can list it.
		define(child, oneActModel("Echo", "<IMPLEMENTATION TYPE=\"APPLICATIONS\" /><PERFORMER IDREF=\"" + echo + ".echo\" />"
			+ "<INPARMS>" + lit("proc_id", "2") + lit("parm", "child") + lit("bufstr", "") + "</INPARMS>"));
		// The sub-process processor lists the child definition. After the commit, the prod side
		// must report that child as its first entry.
		asysAdmProcessor sp = newProc(sub, "SUBPROCESS");
		asysAdmProcSubInternal si = new asysAdmProcSubInternal(con);
		si.setInfo(sub, "staging");
		assertEquals(0, si.addProc(child), si.getLastError() + log());
		commit(sp);
		si.setInfo(sub, "prod");
		assertEquals(0, si.retrieveProcs(), si.getLastError() + log());
		assertEquals(child, si.getProcId(0), log());

		// The top definition chains Echo, Log, Script and Sub in that order. Only Echo has an
		// entry condition and only Sub an exit condition, so the instance ends after the child
		// instance that Sub starts is done.
		String model = "<?xml version=\"1.0\" encoding=\"UTF-16\"?>\r\n<MODEL ID=\"\" STATUS=\"\">\r\n"
			+ "  <DATA ID=\"Echoed\"><NAME>Echoed</NAME><DATATYPE>XPROC_DESCR</DATATYPE></DATA>\r\n"
			+ "  <DATA ID=\"Logged\"><NAME>Logged</NAME><DATATYPE>XPROC_DESCR</DATATYPE></DATA>\r\n"
			+ "  <DATA ID=\"Scripted\"><NAME>Scripted</NAME><DATATYPE>XPROC_DESCR</DATATYPE></DATA>\r\n  <WORKFLOW>\r\n"
			+ act("Echo", "<ENTRYCOND EXPR=\"First()\" />", "APPLICATIONS", echo + ".echo",
				lit("proc_id", "1") + lit("parm", "hello") + lit("bufstr", ""), "<PARM ID=\"bufstr\" DST=\"Echoed\" />")
			+ act("Log", "", "APPLICATIONS", plog + ".write",
				lit("log_dir", logFile.toString()) + lit("parm", "logged") + lit("bufstr", ""), "<PARM ID=\"RETURN:write\" DST=\"Logged\" />")
			+ act("Script", "", "APPLICATIONS", js + ".execute", lit("Script File", script.toString()), "<PARM ID=\"result\" DST=\"Scripted\" />")
			+ act("Sub", "<EXITCOND EXPR=\"Last()\" />", "WORKFLOW", sub + "." + child, "", "")
			+ next("Echo", "Log") + next("Log", "Script") + next("Script", "Sub")
			+ "  </WORKFLOW>\r\n</MODEL>\r\n";
		// No worklist is involved: every activity is automatic, so the loop below only waits for
		// the instance to reach "3", polling every 500 ms for up to 60 seconds.
		define(top, model);

		asysWMProcInst inst = startInst(top);
		long end = System.currentTimeMillis() + 60000;
		while (!"3".equals(attr(inst, asysWMProcInst.PROCINST_ATTRS_GENERAL, "$STATE$")) && System.currentTimeMillis() < end)
			Thread.sleep(500);
		assertEquals("3", attr(inst, asysWMProcInst.PROCINST_ATTRS_GENERAL, "$STATE$"), log());
		assertEquals("hello", attr(inst, asysWMProcInst.PROCINST_ATTRS_DATA, "Echoed"), log());
		// Logged must hold "0", the value that procLog's write method returns here. The log file
		// must then contain " logged".
		assertEquals("0", attr(inst, asysWMProcInst.PROCINST_ATTRS_DATA, "Logged"), log());
		assertEquals("js " + top, attr(inst, asysWMProcInst.PROCINST_ATTRS_DATA, "Scripted"), log());
		assertTrue(new String(Files.readAllBytes(logFile), StandardCharsets.UTF_8).contains(" logged"), log());

		// a script that fails leaves its activity in exception (state 6), not complete
		Path bad = dir.resolve("bad.js");
		// This script throws instead of returning, so its activity must go into exception instead
		// of completing.
		Files.write(bad, "function invoke(item, srv) { throw \"no\"; }\n".getBytes(StandardCharsets.UTF_8));
		String fail = "XPF" + RUN;
		define(fail, oneActModel("Script", "<IMPLEMENTATION TYPE=\"APPLICATIONS\" /><PERFORMER IDREF=\"" + js + ".execute\" />"
			+ "<INPARMS>" + lit("Script File", bad.toString()) + "</INPARMS>"));
		asysWMProcInst failed = startInst(fail);
		String state = "";
		end = System.currentTimeMillis() + 60000;
		// Activity audits are polled every 500 ms for up to 60 seconds. state keeps the value of
		// the last Script audit seen in each pass.
		while (!state.equals("6") && System.currentTimeMillis() < end)
		{
			Thread.sleep(500);
			assertEquals(0, failed.retrieveActAudits(), failed.getLastError() + log());
			for (int i = 0; i < failed.getActAuditCollCount(); i++)
				if (failed.getActAuditCollObject(i).m_actClassId.equals("Script"))
					state = failed.getActAuditCollObject(i).m_state;
		}
		assertEquals("6", state, log());
	}

	/**
	 * Two sub-process activities of one instance each start a child; after the parent is suspended
	 * and resumed, each child's completion completes its own activity with the child's value.
	 */
	@Test
	@Order(4)
	void subprocesses() throws Exception
	{
		// The shared data snippet defines Note. It is added to the child model, and copies renamed
		// Got1 and Got2 go into the parent.
		String sub = "XPU" + RUN, kid = "XPK" + RUN, top = "XPT" + RUN, data = "  <DATA ID=\"Note\"><NAME>Note</NAME><DATATYPE>XPROC_DESCR</DATATYPE></DATA>\r\n";
		// The child model's workflow line is prefixed with the Note data element, so the child
		// carries a Note field that its role activity can set.
		define(kid, oneActModel("Kid", "<IMPLEMENTATION TYPE=\"ROLE\" /><PERFORMER IDREF=\"" + STAFF + ".clerk\" />").replace("  <WORKFLOW>", data + "  <WORKFLOW>"));
		asysAdmProcessor sp = newProc(sub, "SUBPROCESS");
		asysAdmProcSubInternal si = new asysAdmProcSubInternal(con);
		si.setInfo(sub, "staging");
		assertEquals(0, si.addProc(kid), si.getLastError() + log());
		commit(sp);
		// a no-op start activity leads to both sub-process activities
		String last = "<EXITCOND EXPR=\"Last()\" />";
		// Go has no implementation and is the first activity. Both of its transitions make Sub1
		// and Sub2 ready, and each maps the child's Note output into its own parent field.
		define(top, "<?xml version=\"1.0\" encoding=\"UTF-16\"?>\r\n<MODEL ID=\"\" STATUS=\"\">\r\n"
			+ data.replace("Note", "Got1") + data.replace("Note", "Got2") + "  <WORKFLOW>\r\n"
			+ "    <ACTIVITY id=\"Go\"><ENTRYCOND EXPR=\"First()\" /><NAME>Go</NAME></ACTIVITY>\r\n"
			+ act("Sub1", last, "WORKFLOW", sub + "." + kid, "", "<PARM ID=\"Note\" DST=\"Got1\" />")
			+ act("Sub2", last, "WORKFLOW", sub + "." + kid, "", "<PARM ID=\"Note\" DST=\"Got2\" />")
			+ next("Go", "Sub1") + next("Go", "Sub2") + "  </WORKFLOW>\r\n</MODEL>\r\n");

		// Two child instances have to show up as two Kid items on the clerks' handler worklist
		// before the test continues.
		asysWMProcInst inst = startInst(top);
		Vector kids = new Vector();
		asysWMWorkItemColl wl = new asysWMWorkItemColl(con, false);
		// Up to 50 polls, 200 ms apart. The list is rebuilt on every poll, so the count reflects
		// only the latest worklist.
		for (int i = 0; i < 50 && kids.size() < 2; i++)
		{
			Thread.sleep(200);
			kids.clear();
			assertEquals(0, wl.retrieve(asysWMWorkItemColl.WORKLIST_TYPEHANDLER, STAFF + ".clerk",
				asysWMWorkItemColl.WORKLIST_SORTBY_PRI, 100), wl.getLastError() + log());
			for (int j = 0; j < wl.getCollCount(); j++)
				if (((asysWMWorkItem)wl.getCollObject(j)).m_actClassId.equals("Kid"))
					kids.addElement(wl.getCollObject(j));
		}
		assertEquals(2, kids.size(), log());
		// The parent is suspended and resumed while both children are still open. After that, each
		// child's completion must still reach the activity that started it.
		assertEquals(0, inst.suspend(), inst.getLastError() + log());
		assertEquals(0, inst.resume(), inst.getLastError() + log());
		for (int i = 0; i < 2; i++)
		{
			asysWMWorkItem w = (asysWMWorkItem)kids.elementAt(i);
			assertEquals(0, w.checkout(), w.getLastError() + log());
			// Setting Note to "done" on each child's work item is what the parent later reads back
			// through Got1 and Got2.
			w.assignAttr(asysWMWorkItem.WIATTR_FIELD, "Note", "done");
			assertEquals(0, w.complete(), w.getLastError() + log());
		}
		// Completing both children should end the parent. The loop allows 30 seconds, polling
		// every 500 ms.
		long end = System.currentTimeMillis() + 30000;
		while (!"3".equals(attr(inst, asysWMProcInst.PROCINST_ATTRS_GENERAL, "$STATE$")) && System.currentTimeMillis() < end)
			Thread.sleep(500);
		assertEquals("3", attr(inst, asysWMProcInst.PROCINST_ATTRS_GENERAL, "$STATE$"), log());
		assertEquals("done", attr(inst, asysWMProcInst.PROCINST_ATTRS_DATA, "Got1"), log());
		assertEquals("done", attr(inst, asysWMProcInst.PROCINST_ATTRS_DATA, "Got2"), log());
	}

	/**
	 * The sequence model editor keeps fields and activities through a commit; a user's
	 * roles come from the staff resource, directly and through a group (SUPER holds ADMIN).
	 */
	@Test
	@Order(5)
	void sequenceAndStaff() throws Exception
	{
		// A SEQUENCE definition is built through the sequence editor, and its field and activity
		// descriptions contain "&". Reading them back after the commit shows that the text
		// survives unchanged.
		String seq = "XPQ" + RUN;
		asysAdmProcessor p = newProc(seq, "SEQUENCE");
		asysAdmProcSeq ed = new asysAdmProcSeq(con);
		ed.setInfo(seq, "staging");
		// One field of type XPROC_DESCR with length 64. After the commit, exactly one field must
		// be listed on the prod side.
		assertEquals(0, ed.addField("Amount", "Amount & total", "XPROC_DESCR", 64), ed.getLastError() + log());
		for (String id : new String[] {"Enter", "Approve"})
		{
			asysAdmProcSeqAct a = new asysAdmProcSeqAct(con);
			a.m_procId = seq;
			a.m_actId = id;
			a.m_descr = id + " & check";
			a.m_handlerId = STAFF + ".clerk";
			// Both activities are handled by STAFF.clerk with handler type "2".
			a.m_handlerType = "2";
			assertEquals(0, a.create(), a.getLastError() + log());
		}
		// The commit also enables the sequence, the same as for any processor that goes through
		// commit().
		commit(p);
		ed.setInfo(seq, "prod");
		assertEquals(0, ed.retrieveFields(), ed.getLastError() + log());
		assertEquals(1, ed.getFieldCount(), log());
		assertEquals(0, ed.retrieveActivities(), ed.getLastError() + log());
		String descr = null;
		for (int i = 0; i < ed.getCollCount(); i++)
			if (((asysAdmProcSeqAct)ed.getCollObject(i)).m_actId.equals("Enter"))
				descr = ((asysAdmProcSeqAct)ed.getCollObject(i)).m_descr;
		assertEquals("Enter & check", descr, log());

		asysAdmProcRoles roles = new asysAdmProcRoles(con);
		roles.setInfo(STAFF, "staging");
		// STAFF was committed and enabled in admin(). A new object with only its id set is enough
		// to open fresh edits, and no enable is needed afterwards.
		asysAdmProcessor staff = new asysAdmProcessor(con);
		staff.m_id = STAFF;
		assertEquals(0, staff.startEdits(), staff.getLastError() + log());
		assertEquals(0, roles.createRole("approver", "Approvers"), roles.getLastError() + log());
		// The approver role gets group SUPER with participant type "g". The role list for ADMIN
		// must then contain approver through the group as well as clerk directly.
		assertEquals(0, roles.addParticipant("approver", "SUPER", "g"), roles.getLastError() + log());
		assertEquals(0, staff.saveEdits(), staff.getLastError() + log());
		assertEquals(0, staff.commitEdits(), staff.getLastError() + log());
		// The role list is the one for the connection's user, ADMIN.
		asysWMRoleColl mine = new asysWMRoleColl(con, false);
		assertEquals(0, mine.retrieve(), mine.getLastError() + log());
		assertNotNull(mine.findRole(STAFF + ".clerk"), log());
		assertNotNull(mine.findRole(STAFF + ".approver"), log());
	}

	/**
	 * A second retrieve of an instance's audits replaces those of the first.
	 */
	@Test
	@Order(5)
	void auditsRetrievedAgain() throws Exception
	{
		// Waiting for Enter's work item makes sure the instance has produced audits before the
		// first retrieve.
		asysWMProcInst inst = startInst(PROC);
		assertNotNull(handlerItem(inst.m_id, "Enter"), log());
		assertEquals(0, inst.retrieveAudits(), inst.getLastError() + log());
		int n = inst.getAuditCollCount();
		assertTrue(n > 0, log());
		// A second retrieve must return the same count as the first.
		assertEquals(0, inst.retrieveAudits(), inst.getLastError() + log());
		assertEquals(n, inst.getAuditCollCount(), log());
	}

	/**
	 * A second retrieve of the process servers replaces those of the first.
	 */
	@Test
	@Order(5)
	void serversRetrievedAgain() throws Exception
	{
		// A second retrieveServers must return the same count as the first.
		asysAdmProcServerColl srvs = new asysAdmProcServerColl(con, false, null);
		assertEquals(0, srvs.retrieveServers(), srvs.getLastError() + log());
		int n = srvs.getCollCount();
		assertTrue(n > 0, log());
		// The count must match the first retrieve.
		assertEquals(0, srvs.retrieveServers(), srvs.getLastError() + log());
		assertEquals(n, srvs.getCollCount(), log());
	}

	/**
	 * After a restart an instance started before it is read from the database (not the
	 * cache) and its work item checked out and completed; a Java-class definition keeps its init
	 * method and fail-restart.
	 */
	@Test
	@Order(6)
	void restart() throws Exception
	{
		// This JAVACLASS definition sets an init method and fail-restart "1". After the restart,
		// both must still read back from prod.
		String jc = "XPR" + RUN;
		asysAdmProcessor p = newProc(jc, "JAVACLASS");
		asysAdmProcInvJava inv = new asysAdmProcInvJava(con);
		inv.setInfo(jc, "staging");
		inv.m_classname = "brivavio.procEcho";
		inv.m_instancing = "1";
		inv.m_initmethod = "echo";
		// The two values are checked through a new client object once the server has been
		// relaunched.
		inv.m_failrestart = "1";
		assertEquals(0, inv.updateBasicInfo(), inv.getLastError() + log());
		assertEquals(0, inv.addMethod("echo", "echo", "void", ""), inv.getLastError() + log());
		commit(p);
		asysWMProcInst inst = startInst(PROC);
		assertNotNull(handlerItem(inst.m_id, "Enter"), log());

		// stop() sends asysStop and waits for the process to exit. launch() then starts a new
		// server on the same port and directory and replaces con. The instance started just before
		// must still deliver its Enter item to the new server.
		stop();
		launch();
		// The work item is fetched again through the new connection. Completing it must make
		// Approve ready, which shows the instance continues after the restart.
		asysWMWorkItem w = handlerItem(inst.m_id, "Enter");
		assertNotNull(w, log());
		assertEquals(0, w.checkout(), w.getLastError() + log());
		assertEquals(0, w.complete(), w.getLastError() + log());
		assertNotNull(handlerItem(inst.m_id, "Approve"), log());

		// A new editor object is created because the old one holds the connection from before the
		// restart.
		inv = new asysAdmProcInvJava(con);
		inv.setInfo(jc, "prod");
		assertEquals(0, inv.retrieveBasicInfo(), inv.getLastError() + log());
		assertEquals("echo", inv.m_initmethod, log());
		assertEquals("1", inv.m_failrestart, log());
	}

	/** A transition condition joining two comparisons with and takes the right branch. */
	@Test
	@Order(7)
	void conditionWithTwoComparisons() throws Exception
	{
		// Say echoes "hello" into Said. Both transitions leave Say, each with its own condition,
		// and the instance should take exactly one of them.
		String echo = "XPK" + RUN, top = "XPW" + RUN;
		javaClass(echo, "brivavio.procEcho", "", "echo", "void", "proc_id", "int", "parm", "String", "bufstr", "StringBuffer");
		// In the XML, &lt;&gt; stands for <>, so the first condition reads Said = 'hello' and Said
		// <> 'bye'. With Said set to "hello" it is true and the second condition false, so Hi runs
		// and writes "hi".
		define(top, "<?xml version=\"1.0\" encoding=\"UTF-16\"?>\r\n<MODEL ID=\"\" STATUS=\"\">\r\n"
			+ "  <DATA ID=\"Said\"><NAME>Said</NAME><DATATYPE>XPROC_DESCR</DATATYPE></DATA>\r\n  <WORKFLOW>\r\n"
			+ act("Say", "<ENTRYCOND EXPR=\"First()\" />", "APPLICATIONS", echo + ".echo", lit("proc_id", "1") + lit("parm", "hello") + lit("bufstr", ""), "<PARM ID=\"bufstr\" DST=\"Said\" />")
			+ act("Hi", "<EXITCOND EXPR=\"Last()\" />", "APPLICATIONS", echo + ".echo", lit("proc_id", "1") + lit("parm", "hi") + lit("bufstr", ""), "<PARM ID=\"bufstr\" DST=\"Said\" />")
			+ act("Lo", "<EXITCOND EXPR=\"Last()\" />", "APPLICATIONS", echo + ".echo", lit("proc_id", "1") + lit("parm", "lo") + lit("bufstr", ""), "<PARM ID=\"bufstr\" DST=\"Said\" />")
			+ next("Say", "Hi").replace("EXPR=\"\"", "EXPR=\"Said = 'hello' and Said &lt;&gt; 'bye'\"")
			+ next("Say", "Lo").replace("EXPR=\"\"", "EXPR=\"Said = 'bye'\"")
			+ "  </WORKFLOW>\r\n</MODEL>\r\n");
		// Everything runs without a worklist. The loop waits up to 60 seconds, polling every 500
		// ms, for state "3".
		asysWMProcInst inst = startInst(top);
		for (long end = System.currentTimeMillis() + 60000; !"3".equals(attr(inst, asysWMProcInst.PROCINST_ATTRS_GENERAL, "$STATE$")) && System.currentTimeMillis() < end; )
			Thread.sleep(500);
		// Said must end as "hi"; "lo" would mean the other branch ran.
		assertEquals("hi", attr(inst, asysWMProcInst.PROCINST_ATTRS_DATA, "Said"), log());
	}
}
