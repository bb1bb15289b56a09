package com.melrelix.agents.data;

import com.melrelix.apis.asysConnectData;
import com.melrelix.test.TestServer;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * The DATA agent as conf/conf.xml sets it up, on the database named by -Dasys.db (default asys,
 * made by .ci/setup-data.sh), with its engines, auth managers and post proc named in the conf
 * (the server rows of the schema name port 2102, the test server runs on a free port).
 */
public class DataTestBase
{
	/**
	 * Set with -Dasys.db; the default is "asys".
	 */
	public static final String DB = System.getProperty("asys.db", "asys");
	public static final String URL = "jdbc:postgresql://127.0.0.1:5432/" + DB;

	public static String dataAgent(String pswd, String url)
	{
		// DataListsTest counts on this conf: two engines, two auth managers, the AUDIT post proc,
		// and the pdf and txt mime types. The pgjdbc property stringtype=unspecified lets string
		// parameters bind to columns that are not text.
		return "<AGENT NAME=\"DATA\" TYPE=\"DATA\" CLASS=\"com.melrelix.agents.data.asysAgentData\" MSGFILE=\"msg/data.mc\">\n"
			+ " <DBPOOL NAME=\"asys\" DRIVER=\"org.postgresql.Driver\" USER=\"postgres\" PSWD=\"" + pswd + "\" COUNT=\"5\""
			+ " PRECONNECT=\"TRUE\" UNICODE=\"FALSE\" DBTYPE=\"9\" CONNECTIONTIMEOUT=\"5\""
			+ " CONNECTIONPROPERTIES=\"escapeSyntaxCallMode=callIfNoReturn;stringtype=unspecified\">\n"
			+ "  <CONNECT URL=\"" + url + "\"/>\n"
			+ " </DBPOOL>\n"
			+ " <KERNAL MAINPOOL=\"asys\" LISTDIR=\"spool/DATA\" LISTTIMEOUT=\"60\" MINTHREADS=\"4\" MAXTHREADS=\"50\"/>\n"
			+ " <OPTIONS LOCALTIME=\"UTC\"/>\n"
			+ " <MIMETYPE EXT=\"pdf\" TYPE=\"application/pdf\" ICON=\"pdf.gif\"/>\n"
			+ " <MIMETYPE EXT=\"txt\" TYPE=\"text/plain\" ICON=\"text.gif\"/>\n"
			+ " <ENGINE ID=\"XVARM_MAIN\" CLASS=\"com.melrelix.agents.data.asys.nativeMain\"/>\n"
			+ " <ENGINE ID=\"XVARM_CONFIG\" CLASS=\"com.melrelix.agents.data.asys.nativeMainConfig\"/>\n"
			+ " <AUTHMNGR ID=\"XVARMDB\" CLASS=\"com.melrelix.agents.data.asys.nativeAuthDB\" ENG1=\"XVARM_MAIN\" ENG2=\"XVARM_CONFIG\"/>\n"
			+ " <AUTHMNGR ID=\"XVARMFILE\" CLASS=\"com.melrelix.agents.data.asys.nativeAuth\"/>\n"
			+ " <POSTPROC ID=\"AUDIT\" CLASS=\"com.melrelix.agents.data.asys.auditPostProc\" CONFIGFILE=\"audit.xml\"/>\n"
			+ "</AGENT>\n";
	}

	public static TestServer startData() throws Exception
	{
		// Starts with an empty database password on the URL above.
		return TestServer.start(dataAgent("", URL));
	}

	/** A client logged in as the administrator of the schema's first rows. */
	public static asysConnectData admin(TestServer s)
	{
		// The server runs on a free port, so the client takes it from s.port rather than 2102.
		return new asysConnectData("127.0.0.1", s.port, "test", "ADMIN", "asys");
	}

	/**
	 * A direct JDBC connection for setting up and removing rows outside the server.
	 */
	public static Connection db() throws Exception
	{
		return DriverManager.getConnection(URL, "postgres", "");
	}
}
