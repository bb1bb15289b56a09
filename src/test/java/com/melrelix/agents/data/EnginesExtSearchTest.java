/*
 * Exercises the external search engine over a WebDAV server. Most server tests make a fresh
 * collection named with the nanosecond clock and fill it through send, then start a server with
 * one EXT engine whose PHP and WORKSPACE attributes point at that collection. Field maps tie
 * engine field names to DAV properties. An index made with EnginesServer.createIndex gets fields
 * over those maps before asysDataIndex searches it. Other tests read element info, pass a PROPFIND
 * through, add and insert files, refuse an index with no admin class under the native auth
 * manager, and check the ISO date conversion in extUtil, which needs no server.
 */
package com.melrelix.agents.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.agents.data.searchext.extUtil;
import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.data.asysDataElement;
import com.melrelix.apis.data.asysDataIndex;
import com.melrelix.apis.data.asysDataResult;
import com.melrelix.apis.searchext.asysExtElemInfo;
import com.melrelix.apis.searchext.asysExtFieldMap;
import com.melrelix.apis.searchext.asysExtIndex;
import com.melrelix.apis.searchext.asysExtWebDav;
import com.melrelix.base.asysParmList;
import com.melrelix.test.TestServer;
import com.melrelix.util.asysWebMsg;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * An external search index over the WebDAV server of .ci/setup-engines.sh
 * (http://127.0.0.1:8088/dav/, DASL SEARCH by the stand-in): define it, search it, read an
 * element, WebDAV passthrough.
 */
public class EnginesExtSearchTest
{
	/**
	 * Base URL of the WebDAV server; each test appends its collection path to it.
	 */
	static final String DAV = "http://127.0.0.1:8088/";

	@Test
	public void defineSearchReadAndPassThrough() throws Exception
	{
		// The clock suffix gives each run its own collection, so files from earlier runs do not
		// enter the search.
		String ws = "dav/ext" + System.nanoTime();
		HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(java.time.Duration.ofSeconds(10)).build();
		// MKCOL makes the collection before the PUTs write three files into it; the response
		// bodies are not checked.
		send(http, "MKCOL", DAV + ws + "/", null);
		send(http, "PUT", DAV + ws + "/report.txt", "quarterly report");
		send(http, "PUT", DAV + ws + "/notes.txt", "notes");
		send(http, "PUT", DAV + ws + "/image.png", "png");

		try (TestServer s = EnginesServer.start(
			"<ENGINE ID=\"EXT\" CLASS=\"com.melrelix.agents.data.searchext.extMain\" DBPOOL=\"asys\""
			+ " GMODULE=\"com.melrelix.agents.data.searchext.extSearchBasic\" PHP=\"" + DAV + "\" WORKSPACE=\"" + ws + "\"/>"))
		{
			asysConnectData con = EnginesServer.connect(s, "admin", "admin");
			asysExtFieldMap map = new asysExtFieldMap(con);
			// Map ids join engine and map name; the results are ignored so a clean start without
			// these maps does not fail the test.
			map.deleteFieldMap("EXT", "EXT:DISPLAYNAME");
			map.deleteFieldMap("EXT", "EXT:CONTENTLENGTH");
			// The index fields added below refer to the map names DISPLAYNAME and CONTENTLENGTH,
			// not to the DAV property names.
			assertEquals(0, map.addFieldMap("EXT", "EXT", "DISPLAYNAME", "DAV:displayname"), map.getLastError() + "\n" + s.log());
			assertEquals(0, map.addFieldMap("EXT", "EXT", "CONTENTLENGTH", "DAV:getcontentlength"), map.getLastError());

			asysExtIndex idx = EnginesServer.createIndex(s, con, "EXT", "EXTIDX", "files of the workspace", DAV, ws);
			assertEquals(0, idx.addField("EXT", "Name", "File name", "DISPLAYNAME", 1, 64, 0, "", ""), idx.getLastError());
			assertEquals(0, idx.addField("EXT", "Size", "File size", "CONTENTLENGTH", 2, 16, 1, "", ""), idx.getLastError());
			idx.m_nStatus = 0;
			assertEquals(0, idx.enableIndex("EXT"), idx.getLastError());

			asysDataIndex di = new asysDataIndex(con);
			di.m_engineId = "EXT";
			di.m_indexId = "EXTIDX";
			// LIKE %.txt keeps notes.txt and report.txt and drops image.png.
			di.addSearchField("EXTIDX", "Name", "LIKE", "%.txt", "AND");
			di.addResultField("Name");
			di.addResultField("Size");
			assertEquals(0, di.find(100, "", ""), di.getLastError() + "\n" + s.log());
			asysDataResult res = di.getResults();
			StringBuffer rows = new StringBuffer();
			String reportId = null;
			while (res.nextRow())
			{
				rows.append(res.getColValue(0).trim()).append('=').append(res.getColValue(1).trim()).append(';');
				if (res.getColValue(0).trim().equals("report.txt"))
					reportId = res.getElementId();
			}
			// Sizes are the byte lengths of the bodies PUT above: notes is 5 and quarterly report
			// is 16. The expected string also fixes notes.txt before report.txt.
			assertEquals("notes.txt=5;report.txt=16;", rows.toString());

			asysExtElemInfo info = new asysExtElemInfo(con);
			// reportId comes from the report.txt row; if that row were missing, the assertion
			// above would already have failed.
			info.m_elementId = reportId;
			assertEquals(0, info.retrieve(), info.getLastError() + "\n" + s.log());
			assertTrue(info.m_htElemInfo.m_table.toString().contains("report.txt"), info.m_htElemInfo.m_table.toString());

			asysExtWebDav dav = new asysExtWebDav(con);
			Hashtable parms = new Hashtable();
			// source names the workspace collection and depth 1 asks for its direct members, so
			// image.png is expected in the reply although the search excluded it.
			parms.put("source", DAV + ws + "/");
			parms.put("depth", "1");
			assertEquals(0, dav.webdav("EXT", "PROPFIND", "<?xml version=\"1.0\"?><D:propfind xmlns:D=\"DAV:\"><D:prop><D:getcontentlength/></D:prop></D:propfind>", parms), dav.getLastError() + "\n" + s.log());
			asysParmList reply = (asysParmList)dav.m_data;
			// The reply is a list of parameter tables, and the body of the PROPFIND answer is read
			// from the last one.
			String body = ((com.melrelix.base.asysParmHashtable)reply.get(reply.count() - 1)).getValue("body");
			assertTrue(body.contains("image.png") && body.contains("multistatus"), body);
		}
	}

	@Test
	public void searchValueWithAmpersand() throws Exception
	{
		String ws = "dav/amp" + System.nanoTime();
		HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(java.time.Duration.ofSeconds(10)).build();
		send(http, "MKCOL", DAV + ws + "/", null);
		// The %26 in the URL stores the file under the name R&D.txt.
		send(http, "PUT", DAV + ws + "/R%26D.txt", "research");
		send(http, "PUT", DAV + ws + "/sales.txt", "sales");

		try (TestServer s = EnginesServer.start(
			"<ENGINE ID=\"EXT\" CLASS=\"com.melrelix.agents.data.searchext.extMain\" DBPOOL=\"asys\""
			+ " GMODULE=\"com.melrelix.agents.data.searchext.extSearchBasic\" PHP=\"" + DAV + "\" WORKSPACE=\"" + ws + "\"/>"))
		{
			asysConnectData con = EnginesServer.connect(s, "admin", "admin");
			asysExtFieldMap map = new asysExtFieldMap(con);
			map.deleteFieldMap("EXT", "EXT:DISPLAYNAME");
			assertEquals(0, map.addFieldMap("EXT", "EXT", "DISPLAYNAME", "DAV:displayname"), map.getLastError() + "\n" + s.log());

			asysExtIndex idx = EnginesServer.createIndex(s, con, "EXT", "AMPIDX", "files with markup in their names", DAV, ws);
			assertEquals(0, idx.addField("EXT", "Name", "File name", "DISPLAYNAME", 1, 64, 0, "", ""), idx.getLastError());
			idx.m_nStatus = 0;
			assertEquals(0, idx.enableIndex("EXT"), idx.getLastError());

			asysDataIndex di = new asysDataIndex(con);
			di.m_engineId = "EXT";
			di.m_indexId = "AMPIDX";
			// The ampersand has to reach the search intact: R&D% must match R&D.txt alone, leaving
			// out sales.txt.
			di.addSearchField("AMPIDX", "Name", "LIKE", "R&D%", "AND");
			di.addResultField("Name");
			assertEquals(0, di.find(100, "", ""), di.getLastError() + "\n" + s.log());
			asysDataResult res = di.getResults();
			StringBuffer rows = new StringBuffer();
			while (res.nextRow())
				rows.append(res.getColValue(0).trim()).append(';');
			assertEquals("R&D.txt;", rows.toString());
		}
	}

	/**
	 * Under the native auth manager: an index asked for with an empty admin security class is not
	 * created (no one holds that class), one with its class is; a field map (no class) is added.
	 */
	@Test
	public void indexWithoutAdminClassRefused() throws Exception
	{
		// The AUTHMNGR entry names EXT in ENG1, tying the engine to nativeAuthDB; the login below
		// uses ADMIN rather than the admin account of the other tests.
		try (TestServer s = EnginesServer.start(
			"<ENGINE ID=\"EXT\" CLASS=\"com.melrelix.agents.data.searchext.extMain\" DBPOOL=\"asys\""
			+ " GMODULE=\"com.melrelix.agents.data.searchext.extSearchBasic\" PHP=\"" + DAV + "\" WORKSPACE=\"dav\"/>\n"
			+ "<AUTHMNGR ID=\"XVARMDB\" CLASS=\"com.melrelix.agents.data.asys.nativeAuthDB\" ENG1=\"EXT\"/>"))
		{
			asysConnectData con = EnginesServer.connect(s, "ADMIN", "asys");
			asysExtFieldMap map = new asysExtFieldMap(con);
			map.deleteFieldMap("EXT", "EXT:DISPLAYNAME");
			assertEquals(0, map.addFieldMap("EXT", "EXT", "DISPLAYNAME", "DAV:displayname"), map.getLastError() + "\n" + s.log());
			asysExtIndex idx = new asysExtIndex(con, new asysWebMsg());
			// A time-based id keeps this run from meeting an index left by an earlier one.
			idx.m_indexId = "NA" + System.nanoTime() % 100000000;
			idx.m_descr = "no admin class";
			idx.m_adminSClass = "";
			idx.m_userSClass = "PUBLIC";
			idx.m_PHP = DAV;
			idx.m_WorkSpace = "dav";
			// Only a nonzero code is required; since nothing was created, the same id is free for
			// the next create, which must succeed with ADMIN.
			assertTrue(idx.create("EXT") != 0, "created without an admin class\n" + s.log());
			idx.m_adminSClass = "ADMIN";
			assertEquals(0, idx.create("EXT"), idx.getLastError() + "\n" + s.log());
			assertEquals(0, idx.delete("EXT"), idx.getLastError());
		}
	}

	/** An ISO date's zone offset is taken off; a fraction of any length is read to milliseconds. */
	@Test
	public void isoDateWithOffsetOrLongFraction()
	{
		extUtil u = new extUtil();
		// 10:00 at +01:30 is 08:30 in GMT, so both strings must convert to the same value.
		assertEquals(u.ConvISO8601DateToGMT("2024-01-15T08:30:00Z"), u.ConvISO8601DateToGMT("2024-01-15T10:00:00+01:30"));
		// The seven-digit fraction must parse, and the result must equal the whole-second time, so
		// the fraction does not change the converted value.
		assertEquals(u.ConvISO8601DateToGMT("2024-01-15T10:00:00Z"), u.ConvISO8601DateToGMT("2024-01-15T10:00:00.1234567Z"));
	}

	/** A file added to the index's folder is stored on the WebDAV server with its content. */
	@Test
	public void addedFileKeepsItsContent() throws Exception
	{
		String ws = "dav/add" + System.nanoTime();
		HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(java.time.Duration.ofSeconds(10)).build();
		send(http, "MKCOL", DAV + ws + "/", null);
		// The source file sits in the local temp folder, outside the DAV collection.
		Path src = Files.createTempFile("extadd", ".txt");
		Files.write(src, "added content".getBytes("UTF-8"));

		try (TestServer s = EnginesServer.start(
			"<ENGINE ID=\"EXT\" CLASS=\"com.melrelix.agents.data.searchext.extMain\" DBPOOL=\"asys\""
			+ " GMODULE=\"com.melrelix.agents.data.searchext.extSearchBasic\" PHP=\"" + DAV + "\" WORKSPACE=\"" + ws + "\"/>"))
		{
			asysConnectData con = EnginesServer.connect(s, "admin", "admin");
			con.setHostname("127.0.0.1");
			EnginesServer.createIndex(s, con, "EXT", "ADDIDX", "files added", DAV, ws);
			asysDataElement el = new asysDataElement(con);
			// The element id names the root folder of ADDIDX, and create adds the new file under
			// it.
			el.m_elementId = "EXT::/:ADDIDX::Folder";
			// The last argument is the local path whose content is sent; the GET below reads that
			// content back from the server.
			el.setInfo("added.txt", "PUBLIC", "File", src.toString());
			assertEquals(0, el.create("EXT"), el.getLastError() + "\n" + s.log());
			assertEquals("added content", send(http, "GET", DAV + ws + "/added.txt", null));
		}
		finally
		{
			// Removes the temporary source even when an assertion failed.
			Files.deleteIfExists(src);
		}
	}

	/** A file inserted into the index's folder is stored with its content; no temporary copy of it stays. */
	@Test
	public void insertedFileKeepsContentLeavesNoTempFile() throws Exception
	{
		String ws = "dav/ins" + System.nanoTime();
		// The content carries the unique workspace name, so the temp-file scan below cannot match
		// a copy left by another run.
		String content = "inserted " + ws;
		HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(java.time.Duration.ofSeconds(10)).build();
		send(http, "MKCOL", DAV + ws + "/", null);
		// The source lies in the subfolder in, so after the insert it is read back from the root
		// as source.txt.
		send(http, "MKCOL", DAV + ws + "/in/", null);
		send(http, "PUT", DAV + ws + "/in/source.txt", content);

		try (TestServer s = EnginesServer.start(
			"<ENGINE ID=\"EXT\" CLASS=\"com.melrelix.agents.data.searchext.extMain\" DBPOOL=\"asys\""
			+ " GMODULE=\"com.melrelix.agents.data.searchext.extSearchBasic\" PHP=\"" + DAV + "\" WORKSPACE=\"" + ws + "\"/>"))
		{
			asysConnectData con = EnginesServer.connect(s, "admin", "admin");
			EnginesServer.createIndex(s, con, "EXT", "INSIDX", "files inserted", DAV, ws);
			asysDataElement box = new asysDataElement(con);
			box.m_elementId = "EXT::/:INSIDX::Folder";
			// insert is called on the root folder element with the source element's id.
			assertEquals(0, box.insert("EXT::/in/source.txt:INSIDX::File"), box.getLastError() + "\n" + s.log());
			assertEquals(content, send(http, "GET", DAV + ws + "/source.txt", null));
			// Scans the temp folder for names like webdav*.tmp; canRead is tested first, so an
			// unreadable file is skipped before its bytes are read.
			for (java.io.File f : new java.io.File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.matches("webdav.*\\.tmp")))
				assertFalse(f.canRead() && content.equals(new String(Files.readAllBytes(f.toPath()), "UTF-8")), "temporary copy left: " + f);
		}
	}

	static String send(HttpClient http, String method, String url, String body) throws Exception
	{
		// A null body sends no body, as MKCOL and GET need; otherwise the string becomes the
		// request body.
		HttpRequest.BodyPublisher pub = body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body);
		// Uses a 20-second request timeout and returns the response body as a string without
		// checking the status code.
		return http.send(HttpRequest.newBuilder(URI.create(url)).timeout(java.time.Duration.ofSeconds(20)).method(method, pub).build(), HttpResponse.BodyHandlers.ofString()).body();
	}
}
