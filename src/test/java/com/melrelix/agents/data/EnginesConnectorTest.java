/*
 * Starts a remote server that hosts a simple SQL engine under a per-run name, and records that
 * server and engine in the farm tables. It then starts a local DATA agent whose added engine is
 * only the connector. A select sent to the local server for the remote engine must come back with
 * the remote's answer. The finally block deletes the farm rows.
 */
package com.melrelix.agents.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrelix.apis.data.asysDataResult;
import com.melrelix.apis.misc.asysSimpleSql;
import com.melrelix.test.TestServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

/**
 * The connector engine of one server forwards a call for an engine it does not host to the
 * server the farm tables (asysEngine, asysServer) name for it, and hands the answer back.
 */
public class EnginesConnectorTest
{
	@Test
	public void forwardsUnknownEngine() throws Exception
	{
		String tag = Long.toString(System.nanoTime() % 100000000L);
		String engine = "REMSQL" + tag;
		String server = "ENGSRV" + tag;
		try (TestServer remote = EnginesServer.start(
			"<ENGINE ID=\"" + engine + "\" CLASS=\"com.melrelix.agents.data.sql.simpleSql\" DBPOOL=\"asys\"/>");
			Connection db = DriverManager.getConnection(EnginesServer.JDBC, "postgres", ""))
		{
			try
			{
				// The server row takes the remote's real port, which is the address recorded for
				// the remote engine's server.
				update(db, "insert into asysServer values (?, 'engines test remote', '127.0.0.1', ?, 'ADMIN')", server, Integer.valueOf(remote.port));
				update(db, "insert into asysEngine values (?, 'engines test remote sql', 'NATIVE', ?, 'ADMIN')", engine, server);
				// The local agent starts only after both rows exist, so its farm tables already
				// name the remote engine.
				try (TestServer local = TestServer.start(EnginesServer.dataAgent(
					"<ENGINE ID=\"CONNECT\" CLASS=\"com.melrelix.agents.data.connector.simpleConnector\"/>", true)))
				{
					asysSimpleSql sql = new asysSimpleSql(EnginesServer.connect(local, "admin", "admin"));
					// The failure message carries both servers' logs, because the error may arise
					// on either side.
					assertEquals(0, sql.executeSelect(engine, "select 'forwarded' as answer"), sql.getLastError() + "\n" + local.log() + "\n" + remote.log());
					asysDataResult res = sql.getResults();
					assertEquals(true, res.nextRow());
					assertEquals("forwarded", res.getColValue(0).trim());
				}
			}
			finally
			{
				update(db, "delete from asysEngine where EngineId=?", engine);
				update(db, "delete from asysServer where ServerId=?", server);
			}
		}
	}

	/**
	 * Runs one update statement with vals bound in order to parameters 1 through n through
	 * setObject.
	 */
	static void update(Connection db, String sql, Object... vals) throws Exception
	{
		try (PreparedStatement ps = db.prepareStatement(sql))
		{
			for (int i = 0; i < vals.length; i++)
				ps.setObject(i + 1, vals[i]);
			ps.executeUpdate();
		}
	}
}
