package com.melrelix.agents.data.asys;

import com.melrelix.agents.data.DataTestBase;
import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.asysadmin.asysAdmArchive;
import com.melrelix.apis.asysadmin.asysAdmServer;
import com.melrelix.apis.asysadmin.asysAdmVolume;
import com.melrelix.test.TestServer;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The native engine's tests: the DATA agent as DataTestBase sets it up (engine XVARM_MAIN, auth
 * manager XVARMDB, the database of -Dasys.db), with the ARCHIVE agent ARC1 on a folder of the
 * server's temp folder when a test needs content.
 */
public class NativeTestBase extends DataTestBase
{
	static final String ENG = "XVARM_MAIN";

	static String archiveAgent(String name)
	{
		return "<AGENT NAME=\"" + name + "\" TYPE=\"ARCHIVE\" DESC=\"file-system archive\" CLASS=\"com.melrelix.agents.archive.asysAgentArchive\" MSGFILE=\"msg/archive.mc\">\n"
			+ " <SCHEDULER CLASS=\"com.melrelix.agents.archive.asysAgentArSchedFifo\" QTIMEOUT=\"300\" ITERATIONOP=\"60\" RSTIME=\"600\"/>\n"
			+ " <DEVICEIF CLASS=\"com.melrelix.agents.archive.asysAgentArMediaSnapLock\" BASEDIR=\"archive/" + name + "\" HASHDIRS=\"10\""
			+ " FILESYSTEMCLASS=\"com.melrelix.agents.archive.asysFileSystemCall\" FILESYSTEMKB=\"FALSE\""
			+ " RETENTION=\"0\" MOUNTPT=\"archive/" + name + "\" VOLUME=\"archive/" + name + "\" CHECKHEALTH=\"FALSE\"/>\n"
			+ " <THREADPOOL OPS=\"read,write,delete\" COUNT=\"4\"/>\n"
			+ "</AGENT>\n";
	}

	/** COMM and DATA. */
	static TestServer startNative() throws Exception
	{
		return startData();
	}

	/** COMM, DATA and the ARCHIVE agent "A" + n. */
	static TestServer startWithArchive(String n) throws Exception
	{
		return TestServer.start(dataAgent("", URL) + archiveAgent("A" + n));
	}

	/**
	 * Server "S" + n (this test server's address), archive "A" + n on it (named as its ARCHIVE
	 * agent) and volume "V" + n in the archive.
	 */
	static void storage(asysConnectData a, TestServer s, String n)
	{
		asysAdmServer sv = new asysAdmServer(a, null);
		sv.m_serverId = "S" + n; sv.m_descr = "server " + n; sv.m_address = "127.0.0.1"; sv.m_port = "2102"; sv.m_adminSClass = "ADMIN";
		assertEquals(0, sv.create(ENG), sv.getLastError());
		// create takes ports up to 32767 only, update any: the free port of the test server is higher
		sv.m_port = "" + s.port;
		assertEquals(0, sv.update(ENG), sv.getLastError());
		asysAdmArchive ar = new asysAdmArchive(a, null);
		ar.m_archiveId = "A" + n; ar.m_descr = "archive " + n; ar.m_serverId = "S" + n; ar.m_machineRank = "0"; ar.m_domainRank = "0";
		ar.m_usageAlgorithm = "1"; ar.m_adminSClass = "ADMIN"; ar.m_blockSize = 1; ar.m_autoWritable = 0;
		assertEquals(0, ar.create(ENG), ar.getLastError());
		asysAdmVolume v = new asysAdmVolume(a, null);
		v.m_volumeId = "V" + n; v.m_descr = "volume " + n; v.m_maxSpace = "100000000"; v.m_spaceLeft = "100000000";
		v.m_parmPhysical = ""; v.m_usableSpace = "100000000"; v.m_recoverSpace = "0"; v.m_status = "0"; v.m_adminSClass = "ADMIN";
		assertEquals(0, v.create(ENG), v.getLastError());
		assertEquals(0, ar.addVolume(ENG, "V" + n, "1"), ar.getLastError());
	}

	/** A short name unique to this run, for the ids a test makes. */
	static String uniq()
	{
		return Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
	}
}
