package com.melrelix.agents.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.searchext.asysExtIndex;
import com.melrelix.test.TestServer;
import com.melrelix.util.asysWebMsg;

/**
 * For the engine tests: a server (TestServer) whose DATA agent has the given ENGINE /
 * AUTHMNGR elements, on the database of conf/schema (property asys.db, default asys).
 */
public class EnginesServer
{
	public static final String DB = System.getProperty("asys.db", "asys");
	public static final String JDBC = "jdbc:postgresql://127.0.0.1:5432/" + DB;

	public static String dataAgent(String components)
	{
		return dataAgent(components, false);
	}

	/** useDbDefs: the farm definitions (asysServer, asysEngine ...) are read from the database too. */
	public static String dataAgent(String components, boolean useDbDefs)
	{
		return "<AGENT NAME=\"DATA\" TYPE=\"DATA\" CLASS=\"com.melrelix.agents.data.asysAgentData\" MSGFILE=\"msg/data.mc\">\n"
			+ " <DBPOOL NAME=\"asys\" DRIVER=\"org.postgresql.Driver\" USER=\"postgres\" PSWD=\"\" COUNT=\"4\" PRECONNECT=\"TRUE\""
			+ " UNICODE=\"FALSE\" DBTYPE=\"9\" MAXTRANS=\"0\" PREFIX=\"\" CONNECTIONTIMEOUT=\"10\""
			+ " CONNECTIONPROPERTIES=\"escapeSyntaxCallMode=callIfNoReturn;stringtype=unspecified\">\n"
			+ "  <CONNECT URL=\"" + JDBC + "\"/>\n"
			+ " </DBPOOL>\n"
			+ " <KERNAL MAINPOOL=\"asys\" LISTDIR=\"spool/DATA\" LISTTIMEOUT=\"60\" MINTHREADS=\"4\" MAXTHREADS=\"20\""
			+ " THREADALIVE=\"60\" RETRIES=\"10\" DISPATCH=\"0\" USEDBDEFS=\"" + (useDbDefs ? "TRUE" : "FALSE") + "\"/>\n"
			+ " <OPTIONS CHECKSUM=\"0\" LOCALTIME=\"UTC\"/>\n"
			+ components + "\n"
			+ "</AGENT>\n";
	}

	public static TestServer start(String components) throws Exception
	{
		return TestServer.start(dataAgent(components));
	}

	public static asysConnectData connect(TestServer s, String user, String pswd)
	{
		return new asysConnectData("127.0.0.1", s.port, "engines-test", user, pswd);
	}

	/** Creates the external index indexId (dropped first) of engine over the folder ws of php, classes ADMIN / PUBLIC. */
	public static asysExtIndex createIndex(TestServer s, asysConnectData con, String engine, String indexId, String descr, String php, String ws) throws Exception
	{
		asysExtIndex idx = new asysExtIndex(con, new asysWebMsg());
		idx.m_indexId = indexId;
		idx.delete(engine);
		idx.m_descr = descr;
		idx.m_adminSClass = "ADMIN";
		idx.m_userSClass = "PUBLIC";
		idx.m_PHP = php;
		idx.m_WorkSpace = ws;
		assertEquals(0, idx.create(engine), idx.getLastError() + "\n" + s.log());
		return idx;
	}
}
