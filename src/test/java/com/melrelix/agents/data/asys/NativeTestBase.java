package com.melrelix.agents.data.asys;

import com.melrelix.agents.data.DataTestBase;
import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.asys.asysUsrElement;
import com.melrelix.apis.asysadmin.asysAdmArchive;
import com.melrelix.apis.asysadmin.asysAdmEClass;
import com.melrelix.apis.asysadmin.asysAdmFieldType;
import com.melrelix.apis.asysadmin.asysAdmOpenIndex;
import com.melrelix.apis.asysadmin.asysAdmServer;
import com.melrelix.apis.asysadmin.asysAdmVolume;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.test.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The native engine's tests: the DATA agent as DataTestBase sets it up (engine XVARM_MAIN, auth
 * manager XVARMDB, the database of -Dasys.db), with the ARCHIVE agent ARC1 on a folder of the
 * server's temp folder when a test needs content.
 */
public class NativeTestBase extends DataTestBase
{
	/**
	 * Every engine call in these tests goes to this engine id.
	 */
	static final String ENG = "XVARM_MAIN";

	/**
	 * The ARCHIVE agent named by the argument keeps its files under archive/<name>, relative to
	 * the server's folder, spread over 10 hash dirs.
	 */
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
		// The agent name is "A" + n, the same id storage() gives the archive. The archive is tied
		// to its agent by that name.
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
		// Volume of 100000000 bytes, all of it left and usable. NativeStorageTest checks spaceLeft
		// against this value.
		v.m_volumeId = "V" + n; v.m_descr = "volume " + n; v.m_maxSpace = "100000000"; v.m_spaceLeft = "100000000";
		v.m_parmPhysical = ""; v.m_usableSpace = "100000000"; v.m_recoverSpace = "1"; v.m_status = "1"; v.m_adminSClass = "ADMIN";
		assertEquals(0, v.create(ENG), v.getLastError());
		assertEquals(0, ar.addVolume(ENG, "V" + n, "1"), ar.getLastError());
	}

	/**
	 * Element class "E" + n, text field type "T" + n, user index "I" + n (table "ut" + n, the
	 * searchable column "title" and the extra columns given, validation modules as given) enabled
	 * with the statements the engine generates.
	 */
	static void index(asysConnectData a, String n, String fieldModule, String searchModule, String indexModule,
		String... extraCols) throws Exception
	{
		asysAdmEClass ec = new asysAdmEClass(a, null);
		ec.m_eClassId = "E" + n; ec.m_descr = "class " + n; ec.m_userSClass = "PUBLIC"; ec.m_adminSClass = "ADMIN";
		assertEquals(0, ec.create(ENG), ec.getLastError());
		asysAdmFieldType ft = new asysAdmFieldType(a, null);
		ft.m_fieldTypeId = "T" + n; ft.m_descr = "type " + n; ft.m_sqlType = "1"; ft.m_entryLength = "40";
		ft.m_entryMask = ""; ft.m_canSearch = "1"; ft.m_required = "0"; ft.m_listType = "0"; ft.m_hasDepth = "0";
		ft.m_indexValidationModule = fieldModule; ft.m_searchValidationModule = searchModule; ft.m_adminSClass = "ADMIN";
		assertEquals(0, ft.create(ENG), ft.getLastError());
		asysAdmOpenIndex ix = new asysAdmOpenIndex(a, null);
		ix.m_indexId = "I" + n; ix.m_descr = "index " + n; ix.m_userSClass = "PUBLIC"; ix.m_adminSClass = "ADMIN";
		// The user table name is lower-cased. uniq() returns upper-case letters.
		ix.m_userTable = "ut" + n.toLowerCase(); ix.m_hasElements = "1"; ix.m_hasDuplicates = "0"; ix.m_secureColumn = "";
		ix.m_indexValidationModule = indexModule; ix.m_searchValidationModule = ""; ix.m_indexType = "1"; ix.m_elementType = "1";
		assertEquals(0, ix.create(ENG), ix.getLastError());
		// title is field 1; the extra columns get positions 2, 3 and so on, in the order given.
		assertEquals(0, ix.createField(ENG, "title", "Title", "T" + n, "PUBLIC", "1"), ix.getLastError());
		for (int i = 0; i < extraCols.length; i++)
			assertEquals(0, ix.createField(ENG, extraCols[i], extraCols[i], "T" + n, "PUBLIC", "" + (i + 2)), ix.getLastError());
		// The first enable, with no SQL, returns the statements the engine generates in
		// m_sqlLines. The second enable runs them, joined one per line. If m_sqlLines is null, the
		// second call gets an empty string.
		assertEquals(0, ix.enable(ENG, ""), ix.getLastError());
		StringBuilder sql = new StringBuilder();
		for (int i = 0; ix.m_sqlLines != null && i < ix.m_sqlLines.count(); i++)
			sql.append(((asysParmNameValue)ix.m_sqlLines.get(i)).m_value).append('\n');
		assertEquals(0, ix.enable(ENG, sql.toString()), ix.getLastError());
	}

	/** An element of class "E" + n with index "I" + n's title, content from the file given (or none). */
	static asysUsrElement element(asysConnectData a, String n, String title, File content)
	{
		asysUsrElement e = new asysUsrElement(a);
		e.m_eClassId = "E" + n; e.m_userSClass = "PUBLIC"; e.m_descr = "element " + title;
		// m_indexs maps an index id to a table of field name to value. The title is the only field
		// set here.
		Hashtable vals = new Hashtable();
		vals.put("title", title);
		e.m_indexs = new Hashtable();
		e.m_indexs.put("I" + n, vals);
		if (content != null)
		{
			e.m_localFile = content.getPath();
			e.m_archive = "A" + n;
		}
		return e;
	}

	static File file(TestServer s, String name, String text) throws Exception
	{
		File f = s.dir.resolve(name).toFile();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** A short name unique to this run, for the ids a test makes. */
	static String uniq()
	{
		// nanoTime modulo 100000000 written in base 36 and upper-cased gives at most 6 characters,
		// 0-9 and A-Z.
		return Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
	}
}
