/*
 * Checks that validation modules named when the index is set up refuse bad index values, bad
 * search values and incomplete rows, and that a required column is enforced on create but not on
 * an update of another column. Each test sets up its own index, named from uniq(), on a server
 * from startNative, and creates elements through element; a refusal is asserted as a non-zero
 * return plus the module's error text.
 */
package com.melrelix.agents.data.asys;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.asys.asysUsrElement;
import com.melrelix.apis.asys.asysUsrIndex;
import com.melrelix.apis.asysadmin.asysAdmFieldType;
import com.melrelix.apis.data.asysDataIndex;
import com.melrelix.test.TestServer;

import org.junit.jupiter.api.Test;

/**
 * Validation modules named by the field type (index and search values) and by the index
 * (the whole row) are loaded by name; a value they reject is refused.
 */
public class NativeValidationTest extends NativeTestBase
{
	@Test
	void modulesRefuseBadValues() throws Exception
	{
		String n = uniq();
		try (TestServer s = startNative())
		{
			asysConnectData a = admin(s);
			// Three module names and the extra column "code" go to the index helper; the error
			// texts checked below are those the modules report.
			index(a, n, "brivavio.vIndexDigits", "brivavio.vNoWildcard", "brivavio.vIndexAllFields", "code");

			// Title "123" and code "456" are all digits and the row is complete, so this element
			// is accepted and is the one the search below must find.
			asysUsrElement ok = element(a, n, "123", null);
			((java.util.Hashtable)ok.m_indexs.get("I" + n)).put("code", "456");
			assertEquals(0, ok.create(ENG), ok.getLastError() + s.log());

			asysUsrElement letters = element(a, n, "12a", null);
			((java.util.Hashtable)letters.m_indexs.get("I" + n)).put("code", "1");
			assertNotEquals(0, letters.create(ENG));
			assertTrue(letters.getLastError().contains("Must be all digits"), letters.getLastError());

			// "789" passes the digit check, but no code is set, so the check on the whole row
			// refuses it.
			asysUsrElement missing = element(a, n, "789", null);
			assertNotEquals(0, missing.create(ENG));
			assertTrue(missing.getLastError().contains("All fields must be set"), missing.getLastError());

			asysDataIndex ix = new asysDataIndex(a);
			ix.m_engineId = ENG;
			ix.m_indexId = "I" + n;
			// "12%" holds a wildcard, so the search value is refused before any search runs.
			ix.addSearchField("I" + n, "title", "like", "12%", "");
			assertNotEquals(0, ix.find(10, "USER_VIEW", ""));
			assertTrue(ix.getLastError().contains("No wildcards"), ix.getLastError());
			// The refused condition is cleared, else it would be sent again with the exact one.
			ix.clearSearchFields();
			ix.addSearchField("I" + n, "title", "=", "123", "");
			assertEquals(0, ix.find(10, "USER_VIEW", ""), ix.getLastError());
			assertTrue(ix.getResults().nextRow());
			assertEquals(ok.m_elementId, ix.getResults().getElementId());
		}
	}

	/** A new element that leaves out a required index column is refused; an update of another column is not. */
	@Test
	void requiredColumnLeftOut() throws Exception
	{
		String n = uniq();
		try (TestServer s = startNative())
		{
			asysConnectData a = admin(s);
			index(a, n, "", "", "", "code");
			asysAdmFieldType ft = new asysAdmFieldType(a, null);
			ft.m_fieldTypeId = "T" + n; ft.m_descr = "type " + n; ft.m_sqlType = "1"; ft.m_entryLength = "40";
			ft.m_entryMask = ""; ft.m_canSearch = "1"; ft.m_required = "1"; ft.m_listType = "0"; ft.m_hasDepth = "0";
			ft.m_indexValidationModule = ""; ft.m_searchValidationModule = ""; ft.m_adminSClass = "ADMIN";
			// The field type is saved as required, so the next create without code must fail.
			assertEquals(0, ft.update(ENG), ft.getLastError());

			asysUsrElement missing = element(a, n, "t1", null);
			assertNotEquals(0, missing.create(ENG));
			// The refusal names the missing column, code.
			assertTrue(missing.getLastError().contains("code"), missing.getLastError());

			asysUsrElement ok = element(a, n, "t2", null);
			((java.util.Hashtable)ok.m_indexs.get("I" + n)).put("code", "2");
			assertEquals(0, ok.create(ENG), ok.getLastError() + s.log());
			asysUsrIndex ui = new asysUsrIndex(a);
			ui.setIndex(ENG + "::I" + n + "::DEF");
			// Only title is sent; the update succeeds although code, which is required, is not
			// given again.
			ui.addIndexValue("title", "t3");
			assertEquals(0, ui.update(ok.m_elementId), ui.getLastError() + s.log());
		}
	}
}
