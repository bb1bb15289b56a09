/*
 * Starts the native test server, makes two user indexes and three elements in it, then points the
 * SERVER1 farm row at that server's port so that a second server can reach it. The second server's
 * DATA agent reads its farm definitions from the database and runs the AGGR engine. An aggregate
 * index is created there with one Title field mapped to the title field of each component index,
 * then enabled and searched. The saved port is written back in the finally block.
 */
package com.melrelix.agents.data.asys;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrelix.agents.data.EnginesServer;
import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.data.asysDataIndex;
import com.melrelix.apis.data.asysDataResult;
import com.melrelix.apis.searchaggr.asysAggrIndex;
import com.melrelix.apis.searchaggr.asysAggrIndexMap;
import com.melrelix.test.TestServer;
import com.melrelix.util.asysWebMsg;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * An aggregate index over two native user indexes, searched at once. The native engine's
 * farm row (server SERVER1) points at the native test server while the test runs.
 */
public class EnginesAggrNativeTest extends NativeTestBase
{
	@Test
	void searchTwoNativeIndexes() throws Exception
	{
		String n1 = uniq() + "A";
		String n2 = uniq() + "B";
		try (TestServer s = startNative(); Connection db = db())
		{
			asysConnectData a = admin(s);
			index(a, n1, "", "", "");
			index(a, n2, "", "", "");
			// Pairs of index suffix and title: only "apple" (first index) and "apricot" (second)
			// match "ap%", so the expected result shows that both components were searched and
			// that "banana" was filtered out.
			String[][] elems = {{n1, "apple"}, {n2, "apricot"}, {n2, "banana"}};
			for (int i = 0; i < elems.length; i++)
				assertEquals(0, element(a, elems[i][0], elems[i][1], null).create(ENG), s.log());

			// Saved before the update so the finally block can restore the row.
			String oldPort;
			try (ResultSet rs = db.createStatement().executeQuery("select Port from asysServer where ServerId='SERVER1'"))
			{
				rs.next();
				oldPort = rs.getString(1);
			}
			// The update runs before the second server starts, because that server is started with
			// useDbDefs true and takes the farm definitions from the database.
			db.createStatement().executeUpdate("update asysServer set Port=" + s.port + " where ServerId='SERVER1'");
			try (TestServer local = TestServer.start(EnginesServer.dataAgent(
				"<ENGINE ID=\"AGGR\" CLASS=\"com.melrelix.agents.data.searchaggr.aggrMain\" DBPOOL=\"asys\"/>", true)))
			{
				// the component searches go out with the caller's credentials: those of the native auth manager
				asysConnectData con = EnginesServer.connect(local, "ADMIN", "asys");
				asysAggrIndex ag = new asysAggrIndex(con, new asysWebMsg());
				ag.m_indexId = "AG" + n1;
				ag.m_descr = "two native indexes";
				ag.m_adminSClass = "ADMIN";
				ag.m_userSClass = "PUBLIC";
				assertEquals(0, ag.create("AGGR"), ag.getLastError() + "\n" + local.log());
				assertEquals(0, ag.addField("AGGR", "Title", "title", 1), ag.getLastError());
				String[] comps = {"I" + n1, "I" + n2};
				for (int i = 0; i < comps.length; i++)
				{
					assertEquals(0, ag.addCompIndex("AGGR", comps[i]), ag.getLastError() + "\n" + local.log());
					asysAggrIndexMap map = new asysAggrIndexMap(con);
					map.m_indexId = ag.m_indexId;
					map.m_fieldId = "Title";
					map.m_compIndexId = comps[i];
					map.m_srcFieldId = "title";
					assertEquals(0, map.create("AGGR"), map.getLastError());
				}
				assertEquals(0, ag.enable("AGGR"), ag.getLastError());

				asysDataIndex di = new asysDataIndex(con);
				di.m_engineId = "AGGR";
				di.m_indexId = ag.m_indexId;
				di.addResultField("Title");
				di.addSearchField(ag.m_indexId, "Title", "LIKE", "ap%", "AND");
				assertEquals(0, di.find(100, "", ""), di.getLastError() + "\n" + local.log() + "\n" + s.log());
				asysDataResult res = di.getResults();
				// A sorted set makes the comparison independent of the order in which the two
				// components return their rows.
				TreeSet titles = new TreeSet();
				while (res.nextRow())
					titles.add(res.getColValue(0).trim());
				assertEquals("[apple, apricot]", titles.toString(), res.getWarnings() + "\n" + local.log() + "\n" + s.log());
			}
			finally
			{
				// Runs even when the inner server or an assertion fails, so the shared SERVER1 row
				// keeps its old port.
				db.createStatement().executeUpdate("update asysServer set Port=" + oldPort + " where ServerId='SERVER1'");
			}
		}
	}
}
