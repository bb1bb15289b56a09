package com.melrelix.agents.data.asys;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.asys.asysUsrElement;
import com.melrelix.apis.data.asysDataIndex;
import com.melrelix.apis.data.asysDataResult;
import com.melrelix.test.TestServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Job 3: elements with index values and content files are created, read, found through their index and paged in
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
