/*
 * Two tests run against the native test server. The first creates an element class and changes it,
 * adds field types, and builds a user index with three fields. It then enables the index in two
 * calls: a call with empty SQL returns the generated statements in m_sqlLines, and a second call
 * receives them joined by newlines. Next it checks the resulting PostgreSQL columns through
 * information_schema, and finally removes the index and the class and checks that both are gone.
 * The second test repeats the two-call enable for an attribute index of the auth manager XVARMDB.
 * It then checks that the index exists and that retrieving it twice still lists it once.
 */
package com.melrelix.agents.data.asys;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.asysadmin.asysAdmEClass;
import com.melrelix.apis.asysadmin.asysAdmEClassColl;
import com.melrelix.apis.asysadmin.asysAdmFieldTypeUG;
import com.melrelix.apis.asysadmin.asysAdmFieldType;
import com.melrelix.apis.asysadmin.asysAdmFieldTypeColl;
import com.melrelix.apis.asysadmin.asysAdmIndexFieldColl;
import com.melrelix.apis.asysadmin.asysAdmOpenIndex;
import com.melrelix.apis.asysadmin.asysAdmOpenIndexColl;
import com.melrelix.apis.asysadmin.asysAdmOpenIndexUG;
import com.melrelix.apis.asysadmin.asysAdmOpenIndexUGColl;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.test.TestServer;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * Element classes, field types, user indexes and their fields; enabling an index creates
 * its table in PostgreSQL from the statements the engine generates.
 */
public class NativeClassesIndexesTest extends NativeTestBase
{
	@Test
	void classesFieldTypesIndexes() throws Exception
	{
		String n = uniq();
		try (TestServer s = startNative(); Connection db = db())
		{
			asysConnectData a = admin(s);

			asysAdmEClass ec = new asysAdmEClass(a, null);
			ec.m_eClassId = "E" + n; ec.m_descr = "class " + n; ec.m_userSClass = "PUBLIC"; ec.m_adminSClass = "ADMIN";
			assertEquals(0, ec.create(ENG), ec.getLastError() + s.log());
			ec.m_descr = "class changed";
			// Only the description changes. The retrieve below reads it back, and the value is
			// trimmed before it is compared.
			assertEquals(0, ec.update(ENG), ec.getLastError());
			assertEquals(0, ec.addAttr(ENG, "COLOR", "blue"), ec.getLastError());
			asysAdmEClassColl ecs = new asysAdmEClassColl(a, false, null);
			assertEquals(0, ecs.retrieveEClasses(ENG), ecs.getLastError());
			assertEquals("class changed", ecs.findEClass("E" + n).m_descr.trim());

			// a text, a number and a date field type
			String[][] types = { { "T" + n, "1", "20" }, { "N" + n, "2", "0" }, { "D" + n, "4", "0" } };
			// Each row holds an id, an SQL type and an entry length. The column check shows type 1
			// becoming character varying, type 2 integer and type 4 timestamp without time zone.
			for (String[] t : types)
			{
				asysAdmFieldType ft = new asysAdmFieldType(a, null);
				ft.m_fieldTypeId = t[0]; ft.m_descr = "type " + t[0]; ft.m_sqlType = t[1]; ft.m_entryLength = t[2];
				ft.m_entryMask = ""; ft.m_canSearch = "1"; ft.m_required = "0"; ft.m_listType = "0"; ft.m_hasDepth = "0";
				ft.m_indexValidationModule = ""; ft.m_searchValidationModule = ""; ft.m_adminSClass = "ADMIN";
				assertEquals(0, ft.create(ENG), ft.getLastError() + s.log());
			}
			asysAdmFieldTypeColl fts = new asysAdmFieldTypeColl(a, false, null);
			assertEquals(0, fts.retrieveFTypes(ENG), fts.getLastError());
			assertNotNull(fts.findType("D" + n));

			// The name is lower case because PostgreSQL stores unquoted identifiers in lower case
			// and the information_schema lookup compares table_name exactly.
			String table = "ut" + n.toLowerCase();
			asysAdmOpenIndex ix = new asysAdmOpenIndex(a, null);
			ix.m_indexId = "I" + n; ix.m_descr = "index " + n; ix.m_userSClass = "PUBLIC"; ix.m_adminSClass = "ADMIN";
			// With m_hasElements "1", the generated table starts with an elementid column, as the
			// expected column list shows.
			ix.m_userTable = table; ix.m_hasElements = "1"; ix.m_hasDuplicates = "0"; ix.m_secureColumn = "";
			ix.m_indexValidationModule = ""; ix.m_searchValidationModule = ""; ix.m_indexType = "0"; ix.m_elementType = "1";
			assertEquals(0, ix.create(ENG), ix.getLastError() + s.log());
			// The last argument orders the fields, and the table columns follow that order: title,
			// amount, dated.
			assertEquals(0, ix.createField(ENG, "title", "Title", "T" + n, "PUBLIC", "1"), ix.getLastError());
			assertEquals(0, ix.createField(ENG, "amount", "Amount", "N" + n, "PUBLIC", "2"), ix.getLastError());
			assertEquals(0, ix.createField(ENG, "dated", "Date", "D" + n, "PUBLIC", "3"), ix.getLastError());
			asysAdmIndexFieldColl flds = new asysAdmIndexFieldColl(a, false);
			assertEquals(0, flds.retrieveFields(ENG, "I" + n), flds.getLastError());
			assertEquals(3, flds.getCollCount());

			// no table yet: the engine answers with the statements that make it, run on the second call
			assertEquals(0, ix.enable(ENG, ""), ix.getLastError() + s.log());
			assertNotNull(ix.m_sqlLines);
			StringBuilder sql = new StringBuilder();
			// Each m_sqlLines entry is a name/value pair whose m_value holds one statement line,
			// and the lines are joined with newlines for the second enable.
			for (int i = 0; i < ix.m_sqlLines.count(); i++)
				sql.append(((asysParmNameValue)ix.m_sqlLines.get(i)).m_value).append('\n');
			assertEquals(0, ix.enable(ENG, sql.toString()), ix.getLastError() + "\n" + sql + s.log());
			try (ResultSet rs = db.createStatement().executeQuery("select column_name, data_type from information_schema.columns"
				+ " where table_name='" + table + "' order by ordinal_position"))
			{
				StringBuilder cols = new StringBuilder();
				while (rs.next())
					cols.append(rs.getString(1)).append(' ').append(rs.getString(2)).append(';');
				assertEquals("elementid character;title character varying;amount integer;dated timestamp without time zone;", cols.toString());
			}
			asysAdmOpenIndexColl ixs = new asysAdmOpenIndexColl(a, false, null);
			assertEquals(0, ixs.retrieveIndexes(ENG), ixs.getLastError());
			// A status of "1" marks the index as enabled once its table exists.
			assertEquals("1", ixs.findIndex("I" + n).m_status.trim());

			assertEquals(0, ix.disable(ENG), ix.getLastError());
			assertEquals(0, ix.delete(ENG), ix.getLastError());
			// A new collection object is retrieved so the check reads the current list rather than
			// the one loaded before the delete.
			ixs = new asysAdmOpenIndexColl(a, false, null);
			assertEquals(0, ixs.retrieveIndexes(ENG), ixs.getLastError());
			assertNull(ixs.findIndex("I" + n));
			assertEquals(0, ec.delete(ENG), ec.getLastError());
			ecs = new asysAdmEClassColl(a, false, null);
			assertEquals(0, ecs.retrieveEClasses(ENG), ecs.getLastError());
			assertNull(ecs.findEClass("E" + n));
		}
	}

	/**
	 * The user and group attribute indexes of the auth manager XVARMDB (authcmd enable_index): its
	 * table is made in PostgreSQL from the statements it generates, with a national text and a date column.
	 */
	@Test
	void attributeIndexTable() throws Exception
	{
		String n = uniq();
		// The index id doubles as the table name, so the generated table carries it, and the
		// finally block drops it by the same name.
		String table = "ug" + n.toLowerCase();
		try (TestServer s = startNative(); Connection db = db())
		{
			asysConnectData a = admin(s);
			// SQL types 1 and 3 both come out as character varying, and type 4 comes out as
			// timestamp without time zone.
			String[][] types = { { "T" + n, "1" }, { "U" + n, "3" }, { "D" + n, "4" } };
			asysAdmOpenIndexUG ix = new asysAdmOpenIndexUG(a, null);
			ix.m_indexId = table; ix.m_descr = "attributes " + n; ix.m_adminSClass = "ADMIN";
			assertEquals(0, ix.create(ENG, "XVARMDB"), ix.getLastError() + s.log());
			for (int i = 0; i < types.length; i++)
			{
				asysAdmFieldTypeUG ft = new asysAdmFieldTypeUG(a, null);
				ft.m_fieldTypeId = types[i][0]; ft.m_descr = "type " + types[i][0]; ft.m_sqlType = types[i][1];
				ft.m_entryLength = "20"; ft.m_adminSClass = "ADMIN";
				assertEquals(0, ft.create(ENG, "XVARMDB"), ft.getLastError() + s.log());
				// The columns are named c0 to c2, with orders 1 to 3, so they appear in that order
				// after elementid.
				assertEquals(0, ix.createField(ENG, "XVARMDB", "c" + i, "column " + i, types[i][0], "PUBLIC", "" + (i + 1)),
					ix.getLastError());
			}
			assertEquals(0, ix.enable(ENG, "XVARMDB", ""), ix.getLastError() + s.log());
			assertNotNull(ix.m_sqlLines);
			StringBuilder sql = new StringBuilder();
			for (int i = 0; i < ix.m_sqlLines.count(); i++)
				sql.append(((asysParmNameValue)ix.m_sqlLines.get(i)).m_value).append('\n');
			assertEquals(0, ix.enable(ENG, "XVARMDB", sql.toString()), ix.getLastError() + "\n" + sql + s.log());
			try (ResultSet rs = db.createStatement().executeQuery("select column_name, data_type from information_schema.columns"
				+ " where table_name='" + table + "' order by ordinal_position"))
			{
				StringBuilder cols = new StringBuilder();
				while (rs.next())
					cols.append(rs.getString(1)).append(' ').append(rs.getString(2)).append(';');
				assertEquals("elementid character;c0 character varying;c1 character varying;c2 timestamp without time zone;",
					cols.toString());
			}
			assertEquals(0, ix.exists(ENG, "XVARMDB"), ix.getLastError());
			// The exists call returns 0 and reports its answer through the m_exists flag.
			assertTrue(ix.m_exists);
			// a second retrieve lists the index once
			asysAdmOpenIndexUGColl all = new asysAdmOpenIndexUGColl(a, false, null);
			// The same collection is retrieved twice, and the count of entries with this id must
			// stay 1, so a repeated retrieve does not add duplicate entries.
			assertEquals(0, all.retrieveIndexes(ENG, "XVARMDB"), all.getLastError());
			assertEquals(0, all.retrieveIndexes(ENG, "XVARMDB"), all.getLastError());
			assertEquals(1, all.m_indexes.stream().filter(x -> ((asysAdmOpenIndexUG)x).m_indexId.trim().equals(table)).count());
		}
		finally
		{
			// The table was made in the shared database by the test's own SQL, so it is dropped
			// even when an assertion fails; "if exists" covers a failure before the enable created
			// it.
			try (Connection db = db())
			{
				db.createStatement().executeUpdate("drop table if exists " + table);
			}
		}
	}
}
