/*
 * Drives the database gateway engine against a table that each test builds itself over JDBC. Each
 * test recreates its table, starts a server with one engine of id DB, and defines an index with
 * its fields, a search statement on the table and that statement's output columns. It then
 * searches through asysDataIndex. The first test also lists tables and columns through
 * asysDiscoverDb, checks a field update and repeated index listing, defines an element class with
 * a function and runs it on a found row. It reads that change back over JDBC. The second test
 * searches on a date-typed field.
 */
package com.melrelix.agents.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.data.asysDataIndex;
import com.melrelix.apis.data.asysDataResult;
import com.melrelix.apis.dbadmin.asysAdmDbEClass;
import com.melrelix.apis.dbadmin.asysAdmDbEClassFunc;
import com.melrelix.apis.dbadmin.asysAdmDbIndex;
import com.melrelix.apis.dbadmin.asysAdmDbIndexColl;
import com.melrelix.apis.dbadmin.asysAdmDbIndexField;
import com.melrelix.apis.dbadmin.asysAdmDbIndexStmt;
import com.melrelix.apis.dbadmin.asysAdmDbIndexStmtOut;
import com.melrelix.apis.dbadmin.asysDiscoverDb;
import com.melrelix.apis.dbuser.asysDbEClassFunc;
import com.melrelix.test.TestServer;
import com.melrelix.util.asysWebMsg;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The database gateway: discover a table and its columns, define an element class with a
 * function and an index with a search statement, search, run the function on a found element.
 */
public class EnginesDbTest
{
	@Test
	public void discoverDefineSearch() throws Exception
	{
		try (Connection db = DriverManager.getConnection(EnginesServer.JDBC, "postgres", "");
			Statement st = db.createStatement())
		{
			// Dropping and recreating the table fixes its rows to the ones inserted next, which
			// the exact result assertions later depend on.
			st.executeUpdate("drop table if exists engdbparts");
			st.executeUpdate("create table engdbparts (partno varchar(10) primary key, descr varchar(40))");
			st.executeUpdate("insert into engdbparts values ('P1', 'bolt'), ('P2', 'nut'), ('P3', 'washer')");
		}
		try (TestServer s = EnginesServer.start(
			"<ENGINE ID=\"DB\" CLASS=\"com.melrelix.agents.data.db.main\" DBPOOL=\"asys\" DBPOOL_DEFS=\"asys\"/>"))
		{
			asysConnectData con = EnginesServer.connect(s, "admin", "admin");
			asysDiscoverDb disc = new asysDiscoverDb(con);
			assertEquals(0, disc.retrieveTables("DB"), disc.getLastError() + "\n" + s.log());
			// A TreeSet sorts the names, so its toString does not depend on the order the server
			// lists them; trim and toLowerCase absorb padding or case differences in returned
			// names.
			TreeSet names = new TreeSet();
			for (int i = 0; i < disc.getTableCount(); i++)
				names.add(disc.getTableName(i).trim().toLowerCase());
			assertTrue(names.contains("engdbparts"), names.toString());
			assertEquals(0, disc.retrieveTableColumns("DB", "engdbparts"), disc.getLastError());
			names.clear();
			for (int i = 0; i < disc.getColumnCount(); i++)
				names.add(disc.getColumnName(i).trim().toLowerCase());
			// Exactly two columns are expected, shown in sorted order.
			assertEquals("[descr, partno]", names.toString());

			asysWebMsg msg = new asysWebMsg();
			asysAdmDbIndex idx = new asysAdmDbIndex(con, msg);
			idx.m_indexId = "DBPARTS";
			// Removes a DBPARTS left by an earlier run; the result is ignored because on a clean
			// database there is nothing to delete.
			idx.delete("DB");
			idx.m_descr = "parts";
			idx.m_userSClass = "PUBLIC";
			idx.m_adminSClass = "ADMIN";
			idx.m_defEClass = "PART";
			idx.m_status = "1";
			assertEquals(0, idx.create("DB"), idx.getLastError() + "\n" + s.log());
			// The lengths 10 and 40 match the varchar sizes of partno and descr in the table.
			assertEquals(0, idx.createField("DB", "partno", "Part number", 10, "char", "", ""), idx.getLastError());
			assertEquals(0, idx.createField("DB", "descr", "Description", 40, "char", "", ""), idx.getLastError());
			// a field update sends the new values, and a second retrieve lists each index once
			assertEquals(0, idx.retrieveFields("DB"), idx.getLastError());
			asysAdmDbIndexField fld = idx.findField("descr");
			// Updates the field found by retrieveFields, then retrieves again to see the new
			// description as the server stores it.
			assertEquals(0, fld.update("DB", "descr", "Part description", 40, "char", "", ""), fld.getLastError());
			assertEquals(0, idx.retrieveFields("DB"), idx.getLastError());
			assertEquals("Part description", idx.findField("descr").m_fieldDesc.trim());
			asysAdmDbIndexColl all = new asysAdmDbIndexColl(con, false, msg);
			assertEquals(0, all.retrieveIndexes("DB"), all.getLastError());
			// If the first retrieve gives 3 entries, the second into the same collection must
			// still give 3, not 6.
			int count = all.getCollCount();
			assertEquals(0, all.retrieveIndexes("DB"), all.getLastError());
			assertEquals(count, all.getCollCount());
			asysAdmDbIndexStmt stmt = new asysAdmDbIndexStmt(con, msg);
			stmt.m_indexId = "DBPARTS";
			stmt.m_statement = "engdbparts";
			stmt.m_type = "1";
			// create fills stmt.m_statementId, which each output below copies, so the outputs have
			// to be created after this call.
			assertEquals(0, stmt.create("DB"), stmt.getLastError() + "\n" + s.log());
			// Each pair is an output column and its key flag: partno is the key, descr is not.
			String[][] outs = {{"partno", "1"}, {"descr", "0"}};
			for (int i = 0; i < outs.length; i++)
			{
				asysAdmDbIndexStmtOut out = new asysAdmDbIndexStmtOut(con, msg);
				out.m_indexId = "DBPARTS";
				out.m_statementId = stmt.m_statementId;
				out.m_outField = outs[i][0];
				out.m_isKey = outs[i][1];
				out.m_isSClass = "0";
				assertEquals(0, out.create("DB"), out.getLastError() + "\n" + s.log());
			}

			asysAdmDbEClass ec = new asysAdmDbEClass(con, msg);
			ec.m_eClassId = "PART";
			// Deletes a leftover PART class first and ignores the result, as with the index above.
			ec.delete("DB");
			ec.m_statementId = "0";
			ec.m_contentType = "0";
			ec.m_userSClass = "PUBLIC";
			ec.m_adminSClass = "ADMIN";
			assertEquals(0, ec.create("DB"), ec.getLastError() + "\n" + s.log());
			asysAdmDbEClassFunc fn = new asysAdmDbEClassFunc(con, msg);
			fn.m_eClassId = "PART";
			fn.m_funcName = "rename";
			// At the run below, descr is passed as a parameter with the value hex nut, and the
			// element found for P2 supplies partno; the JDBC read afterwards expects P2's descr to
			// be hex nut.
			fn.m_statement = "update engdbparts set descr='@descr@' where partno='$partno$'";
			assertEquals(0, fn.create("DB"), fn.getLastError() + "\n" + s.log());

			asysDataIndex di = new asysDataIndex(con);
			di.m_engineId = "DB";
			di.m_indexId = "DBPARTS";
			di.addResultField("partno");
			di.addResultField("descr");
			// descr like %t matches bolt and nut (P1, P2), and partno = P3 matches washer, so the
			// expected result is all three rows.
			di.addSearchField("DBPARTS", "descr", "like", "%t", "OR");
			di.addSearchField("DBPARTS", "partno", "=", "P3", "AND");
			assertEquals(0, di.find(100, "", ""), di.getLastError() + "\n" + s.log());
			asysDataResult res = di.getResults();
			names.clear();
			// Stays null if no P2 row came back, but then the assertion on all three rows fails
			// before execute is reached.
			String nutId = null;
			while (res.nextRow())
			{
				names.add(res.getColValue(0).trim() + "=" + res.getColValue(1).trim());
				if (res.getColValue(0).trim().equals("P2"))
					nutId = res.getElementId();
			}
			assertEquals("[P1=bolt, P2=nut, P3=washer]", names.toString());

			// the element class's function on the found element
			asysDbEClassFunc run = new asysDbEClassFunc(con, msg);
			// parms and vals are parallel: the name at each index pairs with the value at the same
			// index.
			Vector parms = new Vector();
			Vector vals = new Vector();
			parms.addElement("descr");
			vals.addElement("hex nut");
			assertEquals(0, run.execute(nutId, "rename", parms, vals), run.getLastError() + "\n" + s.log());
			// Reads the row straight from the database, so the check does not rely on the engine's
			// own view of the change.
			try (Connection db = DriverManager.getConnection(EnginesServer.JDBC, "postgres", "");
				java.sql.ResultSet rs = db.createStatement().executeQuery("select descr from engdbparts where partno='P2'"))
			{
				rs.next();
				assertEquals("hex nut", rs.getString(1));
			}
		}
	}

	/** A search value for a field that is not of a char type goes to the database as a value, not as sql text. */
	@Test
	public void searchOnDateField() throws Exception
	{
		try (Connection db = DriverManager.getConnection(EnginesServer.JDBC, "postgres", "");
			Statement st = db.createStatement())
		{
			// Recreated each run so exactly two parts with different dates exist.
			st.executeUpdate("drop table if exists engdbdates");
			st.executeUpdate("create table engdbdates (partno varchar(10) primary key, made date)");
			st.executeUpdate("insert into engdbdates values ('P1', '2024-01-02'), ('P2', '2024-03-04')");
		}
		try (TestServer s = EnginesServer.start(
			"<ENGINE ID=\"DB\" CLASS=\"com.melrelix.agents.data.db.main\" DBPOOL=\"asys\" DBPOOL_DEFS=\"asys\"/>"))
		{
			asysConnectData con = EnginesServer.connect(s, "admin", "admin");
			asysWebMsg msg = new asysWebMsg();
			asysAdmDbIndex idx = new asysAdmDbIndex(con, msg);
			idx.m_indexId = "DBDATES";
			idx.delete("DB");
			idx.m_descr = "dates";
			idx.m_userSClass = "PUBLIC";
			idx.m_adminSClass = "ADMIN";
			idx.m_defEClass = "PART";
			idx.m_status = "1";
			assertEquals(0, idx.create("DB"), idx.getLastError() + "\n" + s.log());
			assertEquals(0, idx.createField("DB", "partno", "Part number", 10, "char", "", ""), idx.getLastError());
			assertEquals(0, idx.createField("DB", "made", "Made on", 10, "date", "", ""), idx.getLastError());
			asysAdmDbIndexStmt stmt = new asysAdmDbIndexStmt(con, msg);
			stmt.m_indexId = "DBDATES";
			stmt.m_statement = "engdbdates";
			stmt.m_type = "1";
			assertEquals(0, stmt.create("DB"), stmt.getLastError() + "\n" + s.log());
			// Only partno is an output column, with key flag 1; made is a searchable index field
			// without being output.
			asysAdmDbIndexStmtOut out = new asysAdmDbIndexStmtOut(con, msg);
			out.m_indexId = "DBDATES";
			out.m_statementId = stmt.m_statementId;
			out.m_outField = "partno";
			out.m_isKey = "1";
			out.m_isSClass = "0";
			assertEquals(0, out.create("DB"), out.getLastError() + "\n" + s.log());

			asysDataIndex di = new asysDataIndex(con);
			di.m_engineId = "DB";
			di.m_indexId = "DBDATES";
			di.addResultField("partno");
			// Only P1's made value equals the searched one, so the set must hold P1 alone.
			di.addSearchField("DBDATES", "made", "=", "2024-01-02", "AND");
			assertEquals(0, di.find(100, "", ""), di.getLastError() + "\n" + s.log());
			asysDataResult res = di.getResults();
			TreeSet names = new TreeSet();
			while (res.nextRow())
				names.add(res.getColValue(0).trim());
			assertEquals("[P1]", names.toString());
		}
	}
}
