/*
 * Inserts 1100 element rows on one volume straight into the database, then reads them back through
 * asysUsrElementColl, which fetches them in two pages. It checks that every row is present with a
 * distinct content key and that nothing lies past the end, then closes the list. Next it
 * hand-builds a list read for an id this server never handed out, and checks that the read is
 * refused with an error naming the id. The finally block deletes the rows whether or not the test
 * passed.
 */
package com.melrelix.agents.data;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.apis.asys.asysUsrElement;
import com.melrelix.apis.asys.asysUsrElementColl;
import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.data.asysDataResult;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransact;
import com.melrelix.test.TestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * A paged result read through the list commands 201 (read) and 202 (close); a list id the
 * server does not hold is refused.
 */
public class DataListReadTest extends DataTestBase
{
	@Test
	void pagedListReadAndClose() throws Exception
	{
		String n = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
		String vol = "V" + n;
		// n padded on the right with zeros to ten characters, for example "7CLZI" becomes
		// "7CLZI00000"; every element id starts with this prefix, which the cleanup's like pattern
		// matches.
		String base = String.format("%-10s", n).replace(' ', '0');
		// more rows than the 1000 asysUsrElementColl reads a page: the list is read in two pages
		int rows = 1100;
		try (Connection db = db())
		{
			try (PreparedStatement e = db.prepareStatement("insert into asysElement (ElementId, Descr, UserSClass, EClassId) values (?,?,'PUBLIC','DOC')");
				 PreparedStatement c = db.prepareStatement("insert into asysContentElement (ElementId, VolumeId, FileKey, FileSize, CreateDate, LastAccess) values (?,?,?,?,current_timestamp,current_timestamp)"))
			{
				for (int i = 0; i < rows; i++)
				{
					// The six-digit row number is appended, so row 42 on that base becomes
					// "7CLZI00000000042", a 16-character id.
					String eid = base + String.format("%06d", i);
					e.setString(1, eid); e.setString(2, "element " + i); e.executeUpdate();
					c.setString(1, eid); c.setString(2, vol); c.setString(3, "key" + i); c.setLong(4, i); c.executeUpdate();
				}
			}
			try (TestServer s = startData())
			{
				asysConnectData a = admin(s);
				asysUsrElementColl coll = new asysUsrElementColl(a, false);
				assertEquals(0, coll.retrieveElementsByVol(vol, "XVARM_MAIN"), coll.getLastError() + s.log());
				assertEquals(rows, coll.getCollCount());
				Set<String> keys = new HashSet<String>();
				for (int i = 0; i < rows; i++)
				{
					asysUsrElement el = (asysUsrElement)coll.getCollObject(i);
					assertNotNull(el, "row " + i);
					keys.add(el.m_contentKey);
				}
				// A set of content keys the same size as the row count proves that no page
				// repeated or skipped a row.
				assertEquals(rows, keys.size());
				// Index rows is one past the last row, where getCollObject gives null.
				assertNull(coll.getCollObject(rows));
				coll.close();

				// a list id this server never handed out
				asysDataResult r = new asysDataResult(a);
				asysTransact t = new asysTransact();
				asysParmHashtable p = new asysParmHashtable();
				// The id has the form address:port#number and uses this server's own port, so only
				// the number 99999 makes it unknown to the server.
				p.setValue("listid", "127.0.0.1:" + s.port + "#99999");
				p.setValue("rowsize", "200");
				p.setValue("totalrecs", "10");
				t.m_parm = p;
				t.m_data = new asysParmResult();
				// With this transaction attached, nextRow reads from the given list id on
				// XVARM_MAIN; the refusal shows up as false and as an error that contains the id.
				r.setResultInfo(t, "XVARM_MAIN");
				assertFalse(r.nextRow());
				assertTrue(r.getLastError().contains("#99999"), r.getLastError());
			}
		}
		finally
		{
			try (Connection db = db();
				 PreparedStatement c = db.prepareStatement("delete from asysContentElement where VolumeId=?");
				 PreparedStatement e = db.prepareStatement("delete from asysElement where ElementId like ?"))
			{
				c.setString(1, vol); c.executeUpdate();
				e.setString(1, base + "%"); e.executeUpdate();
			}
		}
	}
}
