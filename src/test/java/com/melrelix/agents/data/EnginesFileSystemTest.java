/*
 * Runs the file-system engine with a fresh temporary folder as its working directory. Each test
 * writes known files, starts a server with one FS engine, creates index FSIDX over the folder
 * through EnginesServer.createIndex, and searches by file name with asysDataIndex. The helpers
 * rows and name strip any path from the name column and sort the rows, so results can be compared
 * with fixed strings. The last test also sends a raw add-element transaction, checking that a file
 * outside the workspace is not copied when the request claims it was already sent.
 */
package com.melrelix.agents.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.data.asysDataElement;
import com.melrelix.apis.data.asysDataIndex;
import com.melrelix.apis.data.asysDataResult;
import com.melrelix.apis.searchext.asysExtElemInfo;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.test.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The file-system engine on a local folder: define an index, list and search, read one file's data. */
public class EnginesFileSystemTest
{
	@Test
	public void defineListSearchRead() throws Exception
	{
		Path dir = Files.createTempDirectory("engines-fs");
		Files.write(dir.resolve("alpha.txt"), "first file".getBytes("UTF-8"));
		Files.write(dir.resolve("beta.txt"), "second".getBytes("UTF-8"));
		Files.write(dir.resolve("gamma.log"), "log".getBytes("UTF-8"));
		// Backslashes become slashes, so the path written into the WORKINGDIR attribute has one
		// separator form.
		String work = dir.toString().replace('\\', '/');

		try (TestServer s = EnginesServer.start(
			"<ENGINE ID=\"FS\" CLASS=\"com.melrelix.agents.data.filesystem.fsMain\" DBPOOL=\"asys\" WORKINGDIR=\"" + work + "\"/>"))
		{
			asysConnectData con = EnginesServer.connect(s, "admin", "admin");
			EnginesServer.createIndex(s, con, "FS", "FSIDX", "local folder", "", work);

			asysDataIndex di = new asysDataIndex(con);
			di.m_engineId = "FS";
			di.m_indexId = "FSIDX";
			di.addResultField("Name");
			di.addResultField("FileSize");
			// = with % lists every file; sizes are byte counts: first file is 10, second is 6 and
			// log is 3.
			di.addSearchField("FSIDX", "Name", "=", "%", "AND");
			assertEquals(0, di.find(100, "", ""), di.getLastError() + "\n" + s.log());
			assertEquals("[alpha.txt=10, beta.txt=6, gamma.log=3]", rows(di.getResults()));

			// Removes the = condition so only the LIKE applies to the second find.
			di.clearSearchFields();
			// %.txt keeps alpha.txt and beta.txt and drops gamma.log.
			di.addSearchField("FSIDX", "Name", "LIKE", "%.txt", "AND");
			assertEquals(0, di.find(100, "", ""), di.getLastError());
			asysDataResult res = di.getResults();
			String alphaId = null;
			java.util.TreeSet found = new java.util.TreeSet();
			while (res.nextRow())
			{
				found.add(name(res.getColValue(0)));
				// The name helper strips any path before comparing.
				if (name(res.getColValue(0)).equals("alpha.txt"))
					alphaId = res.getElementId();
			}
			assertEquals("[alpha.txt, beta.txt]", found.toString());

			asysExtElemInfo info = new asysExtElemInfo(con);
			info.m_elementId = alphaId;
			assertEquals(0, info.retrieve(), info.getLastError() + "\n" + s.log());
			assertTrue(info.m_htElemInfo.m_table.toString().contains("alpha.txt"), info.m_htElemInfo.m_table.toString());
		}
	}

	/** A name pattern with text on both sides of a wildcard, or with a second wildcard, finds its files. */
	@Test
	public void namePatternsWithWildcardsInside() throws Exception
	{
		Path dir = Files.createTempDirectory("engines-fs");
		Files.write(dir.resolve("alpha.txt"), "first file".getBytes("UTF-8"));
		Files.write(dir.resolve("beta.txt"), "second".getBytes("UTF-8"));
		String work = dir.toString().replace('\\', '/');

		try (TestServer s = EnginesServer.start(
			"<ENGINE ID=\"FS\" CLASS=\"com.melrelix.agents.data.filesystem.fsMain\" DBPOOL=\"asys\" WORKINGDIR=\"" + work + "\"/>"))
		{
			asysConnectData con = EnginesServer.connect(s, "admin", "admin");
			EnginesServer.createIndex(s, con, "FS", "FSIDX", "local folder", "", work);

			asysDataIndex di = new asysDataIndex(con);
			di.m_engineId = "FS";
			di.m_indexId = "FSIDX";
			di.addResultField("Name");
			di.addResultField("FileSize");
			// The % matches the empty string between alpha and .txt, giving alpha.txt only.
			di.addSearchField("FSIDX", "Name", "LIKE", "alpha%.txt", "AND");
			assertEquals(0, di.find(100, "", ""), di.getLastError() + "\n" + s.log());
			assertEquals("[alpha.txt=10]", rows(di.getResults()));

			di.clearSearchFields();
			// be%t% matches beta.txt (be, then ta., t, xt) but not alpha.txt, which does not start
			// with be.
			di.addSearchField("FSIDX", "Name", "LIKE", "be%t%", "AND");
			assertEquals(0, di.find(100, "", ""), di.getLastError());
			assertEquals("[beta.txt=6]", rows(di.getResults()));
		}
	}

	/**
	 * A client on the server's machine adds a file from a path outside the workspace: it arrives
	 * with its data. A request that says such a path was already sent is not copied from.
	 */
	@Test
	public void addFileFromOutsideWorkspace() throws Exception
	{
		Path dir = Files.createTempDirectory("engines-fs");
		// outside the workspace and outside the temp folder (/tmp), where requested files land
		Path srcDir = Files.createTempDirectory(java.nio.file.Paths.get(System.getProperty("user.home")), "engines-fs-src");
		Path src = srcDir.resolve("delta.txt");
		Files.write(src, "fourth".getBytes("UTF-8"));
		String work = dir.toString().replace('\\', '/');

		try (TestServer s = EnginesServer.start(
			"<ENGINE ID=\"FS\" CLASS=\"com.melrelix.agents.data.filesystem.fsMain\" DBPOOL=\"asys\" WORKINGDIR=\"" + work + "\"/>"))
		{
			asysConnectData con = EnginesServer.connect(s, "admin", "admin");
			con.setHostname("127.0.0.1");
			EnginesServer.createIndex(s, con, "FS", "FSIDX", "local folder", "", work);

			asysDataElement el = new asysDataElement(con);
			el.m_elementId = "FS::/:FSIDX::Folder";
			el.setInfo("delta.txt", "PUBLIC", "File", src.toString());
			assertEquals(0, el.create("FS"), el.getLastError() + "\n" + s.log());
			// Reads the copy straight from the workspace folder.
			assertEquals("fourth", new String(Files.readAllBytes(dir.resolve("delta.txt")), "UTF-8"));

			asysApiBase api = new asysApiBase();
			api.setConnect(EnginesServer.connect(s, "admin", "admin"));
			asysTransact t = api.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
			asysParmHashtable p = api.createParm(t, "FS", asysCmnd.DATA_ADDELEMENT);
			p.setValue("econid", "FS::/:FSIDX::Folder");
			p.setValue("DESC", "copy.txt");
			p.setValue("ECLA", "File");
			p.setValue("FILE", src.toString());
			// FSIZE 6 is the byte length of fourth, and FILEREQUIRED 1 states that the file was
			// already sent.
			p.setValue("FSIZE", "6");
			p.setValue("FILEREQUIRED", "1");
			// The return of xmit is not checked; only the absence of copy.txt matters.
			api.xmit(t);
			assertFalse(Files.exists(dir.resolve("copy.txt")), "copied from outside the workspace");
		}
		finally
		{
			// src goes first, because deleteIfExists throws on a folder that is not empty.
			Files.deleteIfExists(src);
			Files.deleteIfExists(srcDir);
		}
	}

	static String name(String path)
	{
		// Example: C:\w\alpha.txt becomes C:/w/alpha.txt and then alpha.txt; with no slash,
		// lastIndexOf gives -1 and the whole trimmed string is kept.
		path = path.trim().replace('\\', '/');
		return path.substring(path.lastIndexOf('/') + 1);
	}

	static String rows(asysDataResult res)
	{
		// A TreeSet sorts the entries and merges duplicates, each of the form alpha.txt=10.
		java.util.TreeSet rows = new java.util.TreeSet();
		while (res.nextRow())
			rows.add(name(res.getColValue(0)) + "=" + res.getColValue(1).trim());
		return rows.toString();
	}
}
