/*
 * Starts servers whose DATA agent has two engines on the same pool, SQL (simpleSql) and TSQL
 * (TransactSql), and drives both through asysSimpleSql clients. SQL sets up each table, checks it
 * and drops it at the end. TSQL runs updates with values for ? markers inside a session that is
 * then ended by rollback, commit or cancel. Outcomes are read back through SQL with rows, or
 * through a direct JDBC connection, so each check sees only what the database really holds.
 */
package com.melrelix.agents.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.data.asysDataResult;
import com.melrelix.apis.misc.asysSimpleSql;
import com.melrelix.test.TestServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** The SQL gateways (simpleSql, TransactSql) through asysSimpleSql. */
public class EnginesSqlTest
{
	@Test
	public void selectUpdateBatchAndTransactions() throws Exception
	{
		// Both engines name DBPOOL "asys", so whatever TSQL commits is visible to the selects sent
		// to SQL.
		try (TestServer s = EnginesServer.start(
			"<ENGINE ID=\"SQL\" CLASS=\"com.melrelix.agents.data.sql.simpleSql\" DBPOOL=\"asys\"/>\n"
			+ "<ENGINE ID=\"TSQL\" CLASS=\"com.melrelix.agents.data.sql.TransactSql\" DBPOOL=\"asys\"/>"))
		{
			asysConnectData con = EnginesServer.connect(s, "admin", "admin");
			// simpleSql: plain statements
			asysSimpleSql sql = new asysSimpleSql(con);
			// Only the first check adds s.log(), so a server that failed to set up the pool shows
			// its log.
			assertEquals(0, sql.executeUpdate("SQL", "drop table if exists engsqltest"), sql.getLastError() + "\n" + s.log());
			assertEquals(0, sql.executeUpdate("SQL", "create table engsqltest (id integer, name varchar(20))"), sql.getLastError());
			assertEquals(0, sql.executeUpdate("SQL", "insert into engsqltest values (1, 'one')"), sql.getLastError());
			// getRowsAffected gives the count of the last executeUpdate, here the one inserted
			// row.
			assertEquals(1, sql.getRowsAffected());
			sql.addUpdate("insert into engsqltest values (2, 'two')");
			sql.addUpdate("update engsqltest set name='uno' where id=1");
			// addUpdate queues statements and executeMultiUpdates sends the queue in one call;
			// getMultiRowsAffected then holds one count per statement in queue order, here one
			// inserted and one renamed row, [1, 1].
			assertEquals(0, sql.executeMultiUpdates("SQL"), sql.getLastError());
			assertEquals("[1, 1]", java.util.Arrays.toString(sql.getMultiRowsAffected()));
			assertEquals("1=uno;2=two;", rows(sql, "SQL", "select id, name from engsqltest order by id"));

			// TransactSql: values for ?, a held session; an aborted update is gone, a committed one stays
			asysSimpleSql tx = new asysSimpleSql(con);
			// A non-empty session id is required before the first update on TSQL.
			String session = tx.getSessionId("TSQL");
			assertEquals(true, session != null && session.length() > 0, tx.getLastError());
			// The array gives the values for the ? markers in order; row 2 is deleted inside the
			// session.
			assertEquals(0, tx.executeUpdate("TSQL", "delete from engsqltest where name=?", new String[] {"two"}), tx.getLastError());
			assertEquals(1, tx.getRowsAffected());
			assertEquals(0, tx.rollback("TSQL"), tx.getLastError());
			// After the rollback, row 2 must still be there when read through SQL.
			assertEquals("1=uno;2=two;", rows(sql, "SQL", "select id, name from engsqltest order by id"));
			// A session is asked for again after the rollback; its value is not checked.
			tx.getSessionId("TSQL");
			assertEquals(0, tx.executeUpdate("TSQL", "update engsqltest set name=? where name=?", new String[] {"eins", "uno"}), tx.getLastError());
			assertEquals(0, tx.commit("TSQL"), tx.getLastError());
			assertEquals("1=eins;2=two;", rows(sql, "SQL", "select id, name from engsqltest order by id"));
			// TransactSql: a batch gives one count per statement; a value for an integer column
			asysSimpleSql tb = new asysSimpleSql(con);
			// Values also work in a batch: the rename hits row 1 and the delete matches no row, so
			// the counts are [1, 0].
			tb.addUpdate("update engsqltest set name=? where id=1", new String[] {"un"});
			tb.addUpdate("delete from engsqltest where name=?", new String[] {"none"});
			assertEquals(0, tb.executeMultiUpdates("TSQL"), tb.getLastError());
			assertEquals("[1, 0]", java.util.Arrays.toString(tb.getMultiRowsAffected()));
			// The value "3" for the integer column id is passed as a string; after the commit row
			// 2 shows as 3.
			assertEquals(0, tb.executeUpdate("TSQL", "update engsqltest set id=? where name=?", new String[] {"3", "two"}), tb.getLastError());
			assertEquals(0, tb.commit("TSQL"), tb.getLastError());
			assertEquals("1=un;3=two;", rows(sql, "SQL", "select id, name from engsqltest order by id"));
			// TransactSql: a batch with a statement without values before one with values
			asysSimpleSql tn = new asysSimpleSql(con);
			// A statement without values comes before one with two; both hit one row, leaving only
			// row 1 after the commit.
			tn.addUpdate("delete from engsqltest where id=3");
			tn.addUpdate("update engsqltest set name=? where id=?", new String[] {"uno", "1"});
			assertEquals(0, tn.executeMultiUpdates("TSQL"), tn.getLastError());
			assertEquals("[1, 1]", java.util.Arrays.toString(tn.getMultiRowsAffected()));
			assertEquals(0, tn.commit("TSQL"), tn.getLastError());
			assertEquals("1=uno;", rows(sql, "SQL", "select id, name from engsqltest order by id"));
			sql.executeUpdate("SQL", "drop table engsqltest");
		}
	}

	/** A cancel with no statement running ends the session: its uncommitted update holds no row lock. */
	@Test
	public void cancelRollsBackTheSession() throws Exception
	{
		try (TestServer s = EnginesServer.start(
			"<ENGINE ID=\"SQL\" CLASS=\"com.melrelix.agents.data.sql.simpleSql\" DBPOOL=\"asys\"/>\n"
			+ "<ENGINE ID=\"TSQL\" CLASS=\"com.melrelix.agents.data.sql.TransactSql\" DBPOOL=\"asys\"/>"))
		{
			asysSimpleSql sql = new asysSimpleSql(EnginesServer.connect(s, "admin", "admin"));
			sql.executeUpdate("SQL", "drop table if exists engsqlcancel");
			assertEquals(0, sql.executeUpdate("SQL", "create table engsqlcancel (id integer, name varchar(20))"), sql.getLastError() + "\n" + s.log());
			assertEquals(0, sql.executeUpdate("SQL", "insert into engsqlcancel values (1, 'one')"), sql.getLastError());
			// tx has its own connection, apart from sql.
			asysSimpleSql tx = new asysSimpleSql(EnginesServer.connect(s, "admin", "admin"));
			tx.getSessionId("TSQL");
			assertEquals(0, tx.executeUpdate("TSQL", "update engsqlcancel set name=? where id=1", new String[] {"uno"}), tx.getLastError());
			assertEquals(0, tx.cancel("TSQL"), tx.getLastError());
			// The check bypasses the server: "for update nowait" fails at once if any lock on row
			// 1 is still held, so reading "one" shows the update was undone and its lock released.
			try (Connection db = DriverManager.getConnection(EnginesServer.JDBC, "postgres", "");
				ResultSet rs = db.createStatement().executeQuery("select name from engsqlcancel where id=1 for update nowait"))
			{
				assertEquals(true, rs.next());
				assertEquals("one", rs.getString(1));
			}
			sql.executeUpdate("SQL", "drop table engsqlcancel");
		}
	}

	/**
	 * Runs select on engine and joins the trimmed first and second columns of each row as
	 * "id=name;", for example rows (1, uno) and (2, two) give "1=uno;2=two;".
	 */
	private static String rows(asysSimpleSql sql, String engine, String select)
	{
		assertEquals(0, sql.executeSelect(engine, select), sql.getLastError());
		asysDataResult res = sql.getResults();
		StringBuffer rows = new StringBuffer();
		while (res.nextRow())
			rows.append(res.getColValue(0).trim()).append('=').append(res.getColValue(1).trim()).append(';');
		return rows.toString();
	}
}
