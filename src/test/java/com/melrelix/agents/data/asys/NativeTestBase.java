package com.melrelix.agents.data.asys;

import com.melrelix.agents.data.DataTestBase;
import com.melrelix.apis.asysConnectData;
import com.melrelix.test.TestServer;

/**
 * The native engine's tests: the DATA agent as DataTestBase sets it up (engine XVARM_MAIN, auth
 * manager XVARMDB, the database of -Dasys.db), with the ARCHIVE agent ARC1 on a folder of the
 * server's temp folder when a test needs content.
 */
public class NativeTestBase extends DataTestBase
{
	static final String ENG = "XVARM_MAIN";

	static String archiveAgent()
	{
		return "<AGENT NAME=\"ARC1\" TYPE=\"ARCHIVE\" DESC=\"file-system archive\" CLASS=\"com.melrelix.agents.archive.asysAgentArchive\" MSGFILE=\"msg/archive.mc\">\n"
			+ " <SCHEDULER CLASS=\"com.melrelix.agents.archive.asysAgentArSchedFifo\" QTIMEOUT=\"300\" ITERATIONOP=\"60\" RSTIME=\"600\"/>\n"
			+ " <DEVICEIF CLASS=\"com.melrelix.agents.archive.asysAgentArMediaSnapLock\" BASEDIR=\"archive/ARC1\" HASHDIRS=\"10\""
			+ " FILESYSTEMCLASS=\"com.melrelix.agents.archive.asysFileSystemCall\" FILESYSTEMKB=\"FALSE\""
			+ " RETENTION=\"0\" MOUNTPT=\"archive/ARC1\" VOLUME=\"archive/ARC1\" CHECKHEALTH=\"FALSE\"/>\n"
			+ " <THREADPOOL OPS=\"read,write,delete\" COUNT=\"4\"/>\n"
			+ "</AGENT>\n";
	}

	/** COMM and DATA. */
	static TestServer startNative() throws Exception
	{
		return startData();
	}

	/** COMM, DATA and ARC1. */
	static TestServer startWithArchive() throws Exception
	{
		return TestServer.start(dataAgent("", URL) + archiveAgent());
	}

	/** A short name unique to this run, for the ids a test makes. */
	static String uniq()
	{
		return Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
	}
}
