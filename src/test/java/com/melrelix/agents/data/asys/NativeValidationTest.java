package com.melrelix.agents.data.asys;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.asys.asysUsrElement;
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
			// Field values must be all digits and search values may not hold wildcards. The row
			// module needs both title and the extra column code set.
			index(a, n, "brivavio.vIndexDigits", "brivavio.vNoWildcard", "brivavio.vIndexAllFields", "code");

			asysUsrElement ok = element(a, n, "123", null);
			((java.util.Hashtable)ok.m_indexs.get("I" + n)).put("code", "456");
			assertEquals(0, ok.create(ENG), ok.getLastError() + s.log());

			// "12a" is refused by the field module even though code is set.
			asysUsrElement letters = element(a, n, "12a", null);
			((java.util.Hashtable)letters.m_indexs.get("I" + n)).put("code", "1");
			assertNotEquals(0, letters.create(ENG));
			assertTrue(letters.getLastError().contains("Must be all digits"), letters.getLastError());

			// All-digit title but no code: the row module refuses it.
			asysUsrElement missing = element(a, n, "789", null);
			assertNotEquals(0, missing.create(ENG));
			assertTrue(missing.getLastError().contains("All fields must be set"), missing.getLastError());

			asysDataIndex ix = new asysDataIndex(a);
			ix.m_engineId = ENG;
			ix.m_indexId = "I" + n;
			// The wildcard search is refused; the same field searched with "=" then finds the one
			// element created.
			ix.addSearchField("I" + n, "title", "like", "12%", "");
			assertNotEquals(0, ix.find(10, "USER_VIEW", ""));
			assertTrue(ix.getLastError().contains("No wildcards"), ix.getLastError());
			ix.clearSearchFields();
			ix.addSearchField("I" + n, "title", "=", "123", "");
			assertEquals(0, ix.find(10, "USER_VIEW", ""), ix.getLastError());
			assertTrue(ix.getResults().nextRow());
			assertEquals(ok.m_elementId, ix.getResults().getElementId());
		}
	}
}
