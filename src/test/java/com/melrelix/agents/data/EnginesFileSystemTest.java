package com.melrelix.agents.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.data.asysDataIndex;
import com.melrelix.apis.data.asysDataResult;
import com.melrelix.apis.searchext.asysExtElemInfo;
import com.melrelix.apis.searchext.asysExtIndex;
import com.melrelix.test.TestServer;
import com.melrelix.util.asysWebMsg;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The file-system engine on a local folder: define an index, list and search, read one file's data. */
public class EnginesFileSystemTest
{
	/**
	 * The sizes expected below are the byte lengths of the written contents: "first file" is 10,
	 * "second" 6 and "log" 3.
	 */
	@Test
	public void defineListSearchRead() throws Exception
	{
		Path dir = Files.createTempDirectory("engines-fs");
		Files.write(dir.resolve("alpha.txt"), "first file".getBytes("UTF-8"));
		Files.write(dir.resolve("beta.txt"), "second".getBytes("UTF-8"));
		Files.write(dir.resolve("gamma.log"), "log".getBytes("UTF-8"));
		// Backslashes become forward slashes so the folder goes into the WORKINGDIR attribute and
		// the index workspace in one form on every platform.
		String work = dir.toString().replace('\\', '/');

		try (TestServer s = EnginesServer.start(
			"<ENGINE ID=\"FS\" CLASS=\"com.melrelix.agents.data.filesystem.fsMain\" DBPOOL=\"asys\" WORKINGDIR=\"" + work + "\"/>"))
		{
			asysConnectData con = EnginesServer.connect(s, "admin", "admin");
			asysExtIndex idx = new asysExtIndex(con, new asysWebMsg());
			idx.m_indexId = "FSIDX";
			// Dropping FSIDX first lets a run create it again when an earlier run left it behind;
			// the result is not checked because the index may not exist.
			idx.delete("FS");
			idx.m_descr = "local folder";
			idx.m_adminSClass = "ADMIN";
			idx.m_userSClass = "PUBLIC";
			idx.m_WorkSpace = work;
			assertEquals(0, idx.create("FS"), idx.getLastError() + "\n" + s.log());

			asysDataIndex di = new asysDataIndex(con);
			di.m_engineId = "FS";
			di.m_indexId = "FSIDX";
			di.addResultField("Name");
			di.addResultField("FileSize");
			// "=" with "%" matches every file, so all three come back, the .log file included.
			di.addSearchField("FSIDX", "Name", "=", "%", "AND");
			assertEquals(0, di.find(100, "", ""), di.getLastError() + "\n" + s.log());
			// rows() sorts into a TreeSet, so the order the engine returns rows in does not
			// matter.
			assertEquals("[alpha.txt=10, beta.txt=6, gamma.log=3]", rows(di.getResults()));

			di.clearSearchFields();
			di.addSearchField("FSIDX", "Name", "LIKE", "%.txt", "AND");
			assertEquals(0, di.find(100, "", ""), di.getLastError());
			asysDataResult res = di.getResults();
			String alphaId = null;
			java.util.TreeSet found = new java.util.TreeSet();
			while (res.nextRow())
			{
				found.add(name(res.getColValue(0)));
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
			asysExtIndex idx = new asysExtIndex(con, new asysWebMsg());
			idx.m_indexId = "FSIDX";
			idx.delete("FS");
			idx.m_descr = "local folder";
			idx.m_adminSClass = "ADMIN";
			idx.m_userSClass = "PUBLIC";
			idx.m_WorkSpace = work;
			assertEquals(0, idx.create("FS"), idx.getLastError() + "\n" + s.log());

			asysDataIndex di = new asysDataIndex(con);
			di.m_engineId = "FS";
			di.m_indexId = "FSIDX";
			di.addResultField("Name");
			di.addResultField("FileSize");
			di.addSearchField("FSIDX", "Name", "LIKE", "alpha%.txt", "AND");
			assertEquals(0, di.find(100, "", ""), di.getLastError() + "\n" + s.log());
			assertEquals("[alpha.txt=10]", rows(di.getResults()));

			di.clearSearchFields();
			di.addSearchField("FSIDX", "Name", "LIKE", "be%t%", "AND");
			assertEquals(0, di.find(100, "", ""), di.getLastError());
			assertEquals("[beta.txt=6]", rows(di.getResults()));
		}
	}

	/**
	 * The column may hold a full path with either separator and padding; only the part after the
	 * last slash is kept. With no slash, lastIndexOf gives -1 and the whole trimmed string stays.
	 */
	static String name(String path)
	{
		path = path.trim().replace('\\', '/');
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * "name=size" for the first two columns of every row, sorted, e.g. "[alpha.txt=10,
	 * beta.txt=6]".
	 */
	static String rows(asysDataResult res)
	{
		java.util.TreeSet rows = new java.util.TreeSet();
		while (res.nextRow())
			rows.add(name(res.getColValue(0)) + "=" + res.getColValue(1).trim());
		return rows.toString();
	}
}
