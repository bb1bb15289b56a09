package com.melrelix.agents.data.asys;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.asys.asysUsrElement;
import com.melrelix.apis.asys.asysUsrIndex;
import com.melrelix.apis.asys.asysUsrXRef;
import com.melrelix.apis.asysadmin.asysAdmGroup;
import com.melrelix.apis.asysadmin.asysAdmSecureClass;
import com.melrelix.apis.asysadmin.asysAdmUser;
import com.melrelix.apis.asysadmin.asysAdmUserColl;
import com.melrelix.apis.data.asysDataIndex;
import com.melrelix.apis.data.asysDataResult;
import com.melrelix.test.TestServer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Elements with index values and content files are created, read, found through their index and paged in
 * the result list, updated, recycled and restored, deleted.
 */
public class NativeElementsTest extends NativeTestBase
{
	@Test
	void createSearchPageUpdateRecycleDelete() throws Exception
	{
		String n = uniq();
		try (TestServer s = startWithArchive(n))
		{
			asysConnectData a = admin(s);
			storage(a, s, n);
			index(a, n, "", "", "");
			List<String> ids = new ArrayList<String>();
			for (int i = 1; i <= 3; i++)
			{
				asysUsrElement e = element(a, n, "t" + n + "-" + i, file(s, "f" + i, "content " + i));
				assertEquals(0, e.create(ENG), e.getLastError() + s.log());
				ids.add(e.m_elementId);
			}

			// the server keeps the list; read 2 rows at a time, the client fetches the rest from it
			assertEquals(ids, search(a, n, 2));
			assertEquals(ids.subList(0, 2), search(a, n, 100, 2));

			asysUsrElement e = new asysUsrElement(a);
			e.m_elementId = ids.get(0);
			assertEquals(0, e.updateDescr("changed " + n), e.getLastError());
			asysUsrElement r = new asysUsrElement(a);
			assertEquals(0, r.retrieveProps(ids.get(0), false, false), r.getLastError());
			assertEquals("changed " + n, r.m_descr.trim());
			assertEquals("E" + n, r.m_eClassId.trim());

			// a recycled element drops out of the index, a restored one comes back
			assertEquals(0, e.recycleAll(), e.getLastError() + s.log());
			assertEquals(ids.subList(1, 3), search(a, n, 10));
			assertEquals(0, e.restoreAll(), e.getLastError() + s.log());
			assertEquals(ids, search(a, n, 10));

			asysUsrElement d = new asysUsrElement(a);
			d.m_elementId = ids.get(2);
			assertEquals(0, d.delete(), d.getLastError() + s.log());
			assertEquals(ids.subList(0, 2), search(a, n, 10));
			assertNotEquals(0, r.retrieveProps(ids.get(2), false, false));

			// an element with index rows only is deleted too
			asysUsrElement x = element(a, n, "x" + n, null);
			assertEquals(0, x.create(ENG), x.getLastError() + s.log());
			assertEquals(0, x.delete(), x.getLastError() + s.log());
			assertNotEquals(0, r.retrieveProps(x.m_elementId, false, false));
		}
	}

	/** An element whose description holds a quote is found by a search on its description. */
	@Test
	void searchByDescriptionWithQuote() throws Exception
	{
		String n = uniq();
		try (TestServer s = startNative())
		{
			asysConnectData a = admin(s);
			index(a, n, "", "", "");
			asysUsrElement e = element(a, n, "t" + n + "-1", null);
			e.m_descr = "Bob's " + n;
			assertEquals(0, e.create(ENG), e.getLastError() + s.log());
			asysDataIndex ix = new asysDataIndex(a);
			ix.m_engineId = ENG;
			ix.m_indexId = "I" + n;
			ix.addSearchField("I" + n, "$DESCR$", "=", "Bob's " + n, "");
			ix.addResultField("title");
			assertEquals(0, ix.open(10, "USER_VIEW", ""), ix.getLastError() + s.log());
			asysDataResult res = ix.getResults();
			assertTrue(res.nextRow());
			assertEquals(e.m_elementId, res.getElementId());
			res.close();
		}
	}

	/** A result read a row per fetch is positioned ahead and back; index values are read, then updated. */
	@Test
	void resultPositionsAndIndexValues() throws Exception
	{
		String n = uniq();
		try (TestServer s = startNative())
		{
			asysConnectData a = admin(s);
			index(a, n, "", "", "");
			List<String> ids = new ArrayList<String>();
			for (int i = 1; i <= 3; i++)
			{
				asysUsrElement e = element(a, n, "t" + n + "-" + i, null);
				assertEquals(0, e.create(ENG), e.getLastError() + s.log());
				ids.add(e.m_elementId);
			}
			asysDataIndex ix = new asysDataIndex(a);
			ix.m_engineId = ENG;
			ix.m_indexId = "I" + n;
			ix.addSearchField("I" + n, "title", "like", "t" + n + "-%", "");
			ix.addResultField("title");
			assertEquals(0, ix.open(100, "USER_VIEW", "order by a.title"), ix.getLastError());
			asysDataResult res = ix.getResults();
			res.m_maxCount = 1;
			assertTrue(res.setRowPos(3));
			assertEquals(ids.get(2), res.getElementId());
			assertTrue(res.setRowPos(1));
			assertEquals(ids.get(0), res.getElementId());
			res.close();

			asysUsrIndex ui = new asysUsrIndex(a);
			ui.setIndex(ENG + "::I" + n + "::DEF");
			assertEquals(0, ui.getFields(ids.get(0)), ui.getLastError());
			ui.addIndexValue("title", "u" + n);
			assertEquals(0, ui.update(ids.get(0)), ui.getLastError() + s.log());
			assertEquals(0, ui.getFields(ids.get(0)), ui.getLastError());
			assertEquals("u" + n, ui.getFieldVal("title"));
		}
	}

	/** A search sorts on index columns, asc or desc; a sort order that is more than columns and directions is refused. */
	@Test
	void searchSortOrder() throws Exception
	{
		String n = uniq();
		try (TestServer s = startNative())
		{
			asysConnectData a = admin(s);
			index(a, n, "", "", "");
			List<String> ids = new ArrayList<String>();
			for (int i = 1; i <= 3; i++)
			{
				asysUsrElement e = element(a, n, "t" + n + "-" + i, null);
				assertEquals(0, e.create(ENG), e.getLastError() + s.log());
				ids.add(0, e.m_elementId);
			}
			assertEquals(ids, sorted(a, n, "order by a.title desc", null));
			assertEquals(ids, sorted(a, n, "", "desc"));
			assertNull(sorted(a, n, "order by a.title desc limit 1", null));
			assertNull(sorted(a, n, "", "desc limit 1"));
		}
	}

	/** The element ids whose title starts with "t" + n, in the order given (and descending creation order), or null if refused. */
	static List<String> sorted(asysConnectData a, String n, String orderBy, String createDate)
	{
		asysDataIndex ix = new asysDataIndex(a);
		ix.m_engineId = ENG;
		ix.m_indexId = "I" + n;
		ix.addSearchField("I" + n, "title", "like", "t" + n + "-%", "");
		ix.addResultField("title");
		if (createDate != null)
			ix.m_orderByFields.put("$CREATEDATE$", createDate);
		if (ix.open(100, "USER_VIEW", orderBy) != 0)
			return null;
		asysDataResult res = ix.getResults();
		List<String> ids = new ArrayList<String>();
		while (res.nextRow())
			ids.add(res.getElementId());
		res.close();
		return ids;
	}

	/** The file-password user list shows no password; a user edited from the list keeps it. */
	@Test
	void fileUserListKeepsPasswordsIn() throws Exception
	{
		String n = uniq();
		try (TestServer s = startNative())
		{
			// the manager checks the caller against its password file too
			Files.writeString(s.dir.resolve("xcontrol"), "ADMIN=asys\n");
			asysConnectData a = admin(s);
			asysAdmUser u = new asysAdmUser(a, null);
			u.m_userId = "U" + n; u.m_descr = "user " + n; u.m_priority = "1"; u.m_adminSClass = "ADMIN"; u.m_pswd = "pw" + n;
			assertEquals(0, u.create(ENG, "XVARMFILE"), u.getLastError() + s.log());
			asysAdmUserColl users = new asysAdmUserColl(a, false, null);
			assertEquals(0, users.retrieveUsers(ENG, "XVARMFILE"), users.getLastError() + s.log());
			asysAdmUser listed = users.findUser("U" + n);
			assertEquals("", listed.m_pswd);
			listed.m_descr = "changed " + n;
			assertEquals(0, listed.update(ENG, "XVARMFILE"), listed.getLastError() + s.log());
			assertTrue(Files.readString(s.dir.resolve("xcontrol")).contains("U" + n + "=pw" + n), s.log());
		}
	}

	/** A user who may update an element may not change its cross-reference of a class closed to the user. */
	@Test
	void xrefOfAClosedClassIsNotUpdated() throws Exception
	{
		String n = uniq();
		try (TestServer s = startNative())
		{
			asysConnectData a = admin(s);
			index(a, n, "", "", "");
			asysAdmGroup g = new asysAdmGroup(a, null);
			g.m_roleId = "G" + n; g.m_descr = "group " + n; g.m_adminSClass = "ADMIN";
			assertEquals(0, g.create(ENG, "XVARMDB"), g.getLastError());
			asysAdmUser u = new asysAdmUser(a, null);
			u.m_userId = "U" + n; u.m_descr = "user " + n; u.m_priority = "1"; u.m_adminSClass = "ADMIN"; u.m_pswd = "pw" + n;
			assertEquals(0, u.create(ENG, "XVARMDB"), u.getLastError());
			assertEquals(0, u.addToGroup(ENG, "XVARMDB", "G" + n), u.getLastError());
			asysAdmSecureClass c = new asysAdmSecureClass(a, null);
			c.m_secureClassId = "C" + n; c.m_descr = "open " + n; c.m_secureType = "1"; c.m_adminSClass = "ADMIN";
			assertEquals(0, c.create(ENG, "XVARMDB"), c.getLastError());
			assertEquals(0, c.addPriv(ENG, "XVARMDB", "G" + n, "USER_UPDATE"), c.getLastError());
			c.m_secureClassId = "K" + n; c.m_descr = "closed " + n;
			assertEquals(0, c.create(ENG, "XVARMDB"), c.getLastError());

			asysUsrElement e = element(a, n, "t" + n, null);
			e.m_userSClass = "C" + n;
			assertEquals(0, e.create(ENG), e.getLastError() + s.log());
			asysUsrXRef x = new asysUsrXRef(a);
			x.m_elementId = e.m_elementId; x.m_attachId = "X" + n; x.m_descr = "xref"; x.m_connection = "c";
			x.m_content = "c"; x.m_contentType = "1"; x.m_isRedaction = "0"; x.m_userSClass = "K" + n;
			assertEquals(0, x.create(), x.getLastError() + s.log());

			x.setConnect(new asysConnectData("127.0.0.1", s.port, "test", "U" + n, "pw" + n));
			x.m_userSClass = "C" + n;
			assertNotEquals(0, x.update());
		}
	}

	static List<String> search(asysConnectData a, String n, int page)
	{
		return search(a, n, page, 100);
	}

	/** The element ids (at most max) whose title starts with "t" + n, in title order, read page rows at a time. */
	static List<String> search(asysConnectData a, String n, int page, int max)
	{
		asysDataIndex ix = new asysDataIndex(a);
		ix.m_engineId = ENG;
		ix.m_indexId = "I" + n;
		ix.addSearchField("I" + n, "title", "like", "t" + n + "-%", "");
		ix.addResultField("title");
		assertEquals(0, ix.open(max, "USER_VIEW", "order by a.title"), ix.getLastError());
		asysDataResult res = ix.getResults();
		res.m_maxCount = page;
		List<String> ids = new ArrayList<String>();
		while (res.nextRow())
			ids.add(res.getElementId());
		res.close();
		return ids;
	}
}
