package com.melrelix.agents.data.asys;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.asys.asysUsrElement;
import com.melrelix.test.TestServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * Content is stored in the ARCHIVE agent through the redirect, retrieved, copied to a new
 * element, replaced and deleted; the volume's space follows.
 */
public class NativeContentTest extends NativeTestBase
{
	@Test
	void storeRetrieveReplaceDelete() throws Exception
	{
		String n = uniq();
		try (TestServer s = startWithArchive(n); Connection db = db())
		{
			asysConnectData a = admin(s);
			storage(a, s, n);
			index(a, n, "", "", "");

			asysUsrElement e = element(a, n, "doc " + n, file(s, "in.txt", "first content " + n));
			assertEquals(0, e.create(ENG), e.getLastError() + s.log());
			assertTrue(e.m_elementId.length() > 0);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			asysUsrElement g = new asysUsrElement(a);
			g.m_elementId = e.m_elementId;
			assertEquals(0, g.getContent(out, "", ""), g.getLastError() + s.log());
			assertEquals("first content " + n, out.toString(StandardCharsets.UTF_8));
			// Space is taken in stored bytes; the string length matches that only while the text
			// is single-byte.
			assertEquals(100000000L - ("first content " + n).length(), spaceLeft(db, "V" + n));

			// a copy is a new element with its own stored copy of the content
			asysUsrElement c = element(a, n, "copy " + n, null);
			// copyContent starts from the source's id and leaves the new element's id in
			// c.m_elementId.
			c.m_elementId = e.m_elementId;
			c.m_archive = "A" + n;
			assertEquals(0, c.copyContent("", ""), c.getLastError() + s.log());
			assertNotEquals(e.m_elementId, c.m_elementId);
			out.reset();
			assertEquals(0, c.getContent(out, "", ""), c.getLastError() + s.log());
			assertEquals("first content " + n, out.toString(StandardCharsets.UTF_8));
			// The copy is deleted here so that, by the space check after the replace, the volume
			// holds only g's content.
			assertEquals(0, c.delete(), c.getLastError() + s.log());

			assertEquals(0, g.replaceContent(file(s, "in2.txt", "second " + n).getPath()), g.getLastError() + s.log());
			out.reset();
			assertEquals(0, g.getContent(out, "", ""), g.getLastError());
			assertEquals("second " + n, out.toString(StandardCharsets.UTF_8));
			// the replaced copy's space comes back, the new one's is taken
			assertEquals(100000000L - ("second " + n).length(), spaceLeft(db, "V" + n));

			assertEquals(0, g.delete(), g.getLastError() + s.log());
			try (ResultSet rs = db.createStatement().executeQuery("select count(*) from asysContentElement where ElementId='"
				+ nativeCmdUsrElement.convertExternalId(e.m_elementId) + "'"))
			{
				rs.next();
				assertEquals(0, rs.getInt(1));
			}
			// After the delete no content rows remain and the volume's full space is back.
			assertEquals(100000000L, spaceLeft(db, "V" + n));
		}
	}

	/**
	 * OPTIONS CHECKSUM="1940": the ARCHIVE agent records the stored file's SHA-256, and a second
	 * element with the same content points at the first one's file instead of a new copy.
	 */
	@Test
	void checksumKeptAndShared() throws Exception
	{
		String n = uniq();
		// The option is added by replacing the first "<OPTIONS "; if the data agent's XML had no
		// such tag, the option would not be set at all.
		try (TestServer s = TestServer.start(dataAgent("", URL).replace("<OPTIONS ", "<OPTIONS CHECKSUM=\"1940\" ") + archiveAgent("A" + n));
			Connection db = db())
		{
			asysConnectData a = admin(s);
			storage(a, s, n);
			index(a, n, "", "", "");
			String text = "same content " + n;
			byte[] h = java.security.MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			// %064x pads with leading zeros to 64 hex digits; signum 1 keeps the value
			// non-negative.
			String sha = String.format("%064x", new java.math.BigInteger(1, h));

			asysUsrElement e = element(a, n, "doc " + n, file(s, "c1.txt", text));
			assertEquals(0, e.create(ENG), e.getLastError() + s.log());
			assertEquals(sha, e.m_checksum);
			// Only the duplicate is flagged as sharing an existing file; the first element stored
			// its own.
			assertFalse(e.m_ischksumdone);
			asysUsrElement d = element(a, n, "dup " + n, file(s, "c2.txt", text));
			assertEquals(0, d.create(ENG), d.getLastError() + s.log());
			assertTrue(d.m_ischksumdone);
			// The two elements share one stored file: the same FileKey and the same CheckSum.
			assertEquals(keyAndSum(db, e.m_elementId), keyAndSum(db, d.m_elementId));
			// only the first copy takes space, and the uploaded copy leaves the archive folder
			assertEquals(100000000L - text.length(), spaceLeft(db, "V" + n));
			long files = 0;
			// The uploaded copy may take time to leave the archive folder, so the file count is
			// polled for up to 5 s (50 × 100 ms) until it reaches 1.
			for (int i = 0; i < 50 && files != 1; i++, Thread.sleep(100))
				files = Files.walk(s.dir.resolve("archive/A" + n)).filter(Files::isRegularFile).count();
			assertEquals(1, files, s.log());

			// deleting one element leaves the shared file to the other
			assertEquals(0, e.delete(), e.getLastError() + s.log());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertEquals(0, d.getContent(out, "", ""), d.getLastError() + s.log());
			assertEquals(text, out.toString(StandardCharsets.UTF_8));
		}
	}

	static String keyAndSum(Connection db, String eid) throws Exception
	{
		try (ResultSet rs = db.createStatement().executeQuery("select FileKey, CheckSum from asysContentElement where ElementId='"
			+ nativeCmdUsrElement.convertExternalId(eid) + "'"))
		{
			assertTrue(rs.next());
			return rs.getString(1) + " " + rs.getString(2);
		}
	}

	static long spaceLeft(Connection db, String vol) throws Exception
	{
		try (ResultSet rs = db.createStatement().executeQuery("select SpaceLeft from asysVolume where VolumeId='" + vol + "'"))
		{
			rs.next();
			return rs.getLong(1);
		}
	}
}
