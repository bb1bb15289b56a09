package com.melrelix.agents.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.data.asysDataIndex;
import com.melrelix.apis.data.asysDataResult;
import com.melrelix.apis.searchaggr.asysAggrIndex;
import com.melrelix.apis.searchaggr.asysAggrIndexMap;
import com.melrelix.apis.searchext.asysExtIndex;
import com.melrelix.test.TestServer;
import com.melrelix.util.asysWebMsg;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * Job 2: an aggregate index over two component indexes (here two file-system indexes, each on its
 * own engine of another server named in the farm tables), searched at once.
 */
public class EnginesAggrTest
{
	@Test
	public void searchTwoIndexesAtOnce() throws Exception
	{
		String tag = Long.toString(System.nanoTime() % 10000000L);
		String server = "AGGSRV" + tag;
		Path[] dirs = {Files.createTempDirectory("engines-aggr"), Files.createTempDirectory("engines-aggr")};
		Files.write(dirs[0].resolve("one.txt"), "1".getBytes("UTF-8"));
		Files.write(dirs[0].resolve("skip.log"), "1".getBytes("UTF-8"));
		Files.write(dirs[1].resolve("two.txt"), "2".getBytes("UTF-8"));
		String[] engines = {"FSA" + tag, "FSB" + tag};
		String[] indexes = {"IA" + tag, "IB" + tag};
		try (TestServer remote = EnginesServer.start(
			"<ENGINE ID=\"" + engines[0] + "\" CLASS=\"com.melrelix.agents.data.filesystem.fsMain\" DBPOOL=\"asys\"/>\n"
			+ "<ENGINE ID=\"" + engines[1] + "\" CLASS=\"com.melrelix.agents.data.filesystem.fsMain\" DBPOOL=\"asys\"/>");
			Connection db = DriverManager.getConnection(EnginesServer.JDBC, "postgres", ""))
		{
			try
			{
				asysConnectData rcon = EnginesServer.connect(remote, "admin", "admin");
				for (int i = 0; i < 2; i++)
				{
					asysExtIndex idx = new asysExtIndex(rcon, new asysWebMsg());
					idx.m_indexId = indexes[i];
					idx.m_descr = "component " + i;
					idx.m_adminSClass = "ADMIN";
					idx.m_userSClass = "PUBLIC";
					idx.m_WorkSpace = dirs[i].toString().replace('\\', '/');
					assertEquals(0, idx.create(engines[i]), idx.getLastError() + "\n" + remote.log());
				}
				EnginesConnectorTest.update(db, "insert into asysServer values (?, 'engines test components', '127.0.0.1', ?, 'ADMIN')", server, Integer.valueOf(remote.port));
				for (int i = 0; i < 2; i++)
					EnginesConnectorTest.update(db, "insert into asysEngine values (?, 'engines test fs', 'NATIVE', ?, 'ADMIN')", engines[i], server);

				try (TestServer local = TestServer.start(EnginesServer.dataAgent(
					"<ENGINE ID=\"AGGR\" CLASS=\"com.melrelix.agents.data.searchaggr.aggrMain\" DBPOOL=\"asys\"/>", true)))
				{
					asysConnectData con = EnginesServer.connect(local, "admin", "admin");
					asysAggrIndex ag = new asysAggrIndex(con, new asysWebMsg());
					ag.m_indexId = "AG" + tag;
					ag.m_descr = "both folders";
					ag.m_adminSClass = "ADMIN";
					ag.m_userSClass = "PUBLIC";
					assertEquals(0, ag.create("AGGR"), ag.getLastError() + "\n" + local.log());
					assertEquals(0, ag.addField("AGGR", "FileName", "file name", 1), ag.getLastError());
					for (int i = 0; i < 2; i++)
					{
						assertEquals(0, ag.addCompIndex("AGGR", indexes[i]), ag.getLastError() + "\n" + local.log());
						asysAggrIndexMap map = new asysAggrIndexMap(con);
						map.m_indexId = ag.m_indexId;
						map.m_fieldId = "FileName";
						map.m_compIndexId = indexes[i];
						map.m_srcFieldId = "Name";
						assertEquals(0, map.create("AGGR"), map.getLastError());
					}
					assertEquals(0, ag.enable("AGGR"), ag.getLastError());

					asysDataIndex di = new asysDataIndex(con);
					di.m_engineId = "AGGR";
					di.m_indexId = ag.m_indexId;
					di.addResultField("FileName");
					di.addSearchField(ag.m_indexId, "FileName", "LIKE", "%.txt", "AND");
					assertEquals(0, di.find(100, "", ""), di.getLastError() + "\n" + local.log() + "\n" + remote.log());
					asysDataResult res = di.getResults();
					TreeSet names = new TreeSet();
					while (res.nextRow())
						names.add(EnginesFileSystemTest.name(res.getColValue(0)));
					assertEquals("[one.txt, two.txt]", names.toString());
				}
			}
			finally
			{
				for (int i = 0; i < 2; i++)
					EnginesConnectorTest.update(db, "delete from asysEngine where EngineId=?", engines[i]);
				EnginesConnectorTest.update(db, "delete from asysServer where ServerId=?", server);
			}
		}
	}
}
