/*
 * Runs the WebDAV archive media against a WebDAV server that must already be listening at DAV.
 * Each test makes a fresh collection with collection(), points the agent at it, and checks stored
 * objects through exists(), which sends a HEAD request. The asysAgentArMediaDAV media takes the
 * server and collection as BASEURL and BASEDIR. The batch media take them from the ADDR of a DPOOL
 * entry and use BASEDIR as a local work folder; they store the items of one list put as one
 * bundle, and each item is read back by its own key.
 */
package com.melrelix.agents.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectData;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.test.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.WebdavResource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.io.TempDir;

/**
 * The WebDAV archives against the WebDAV server that .ci/setup-archive.sh starts on
 * 127.0.0.1:8098. Each test works in a collection of its own.
 */
class ArchiveWebDavTest extends ArchiveTestBase
{
	/**
	 * Base URL of the WebDAV server; every path passed to collection and exists is resolved
	 * against it.
	 */
	static final String DAV = "http://127.0.0.1:8098";

	@TempDir
	Path tmp;

	/** A new collection on the WebDAV server; its path. */
	private static String collection(String prefix) throws Exception
	{
		// System.nanoTime makes each collection name, such as "/dav" followed by the number,
		// differ from earlier ones on the same server, so a test never sees another test's
		// objects.
		String col = "/" + prefix + System.nanoTime();
		WebdavResource root = new WebdavResource(new HttpURL(DAV + "/"));
		try
		{
			// MKCOL must succeed; false fails the test at once, with the collection and the server
			// named in the message.
			assertTrue(root.mkcolMethod(col), "MKCOL " + col + " on " + DAV);
		}
		finally
		{
			// Closing in finally releases the resource even when the assertion throws.
			root.close();
		}
		return col;
	}

	/**
	 * Reports whether a HEAD request on the path succeeds, which the tests use as the path
	 * existing on the server.
	 */
	private static boolean exists(String path) throws Exception
	{
		WebdavResource root = new WebdavResource(new HttpURL(DAV + "/"));
		try
		{
			return root.headMethod(path);
		}
		finally
		{
			root.close();
		}
	}

	@Test
	void davArchive() throws Exception
	{
		String col = collection("dav");
		try (TestServer s = TestServer.start(agent("ARCD", "asysAgentArMediaDAV", "BASEURL=\"" + DAV + "\" BASEDIR=\"" + col + "\""
			+ " HASHDIRS=\"3\" TEMPDIR=\"" + tmp + "\" SECURETYPE=\"0\" SECUREUSER=\"\" SECUREPSWD=\"\" SECUREDOMAIN=\"\""
			+ " SECURESERVER=\"\" RETRIES=\"1\" RETRYWAIT=\"100\"", POOL)))
		{
			asysConnectData c = connect(s);
			ArcCall p = put(c, "ARCD", "obj1", "over webdav".getBytes(), "", "");
			assertEquals(0, p.m_in.m_rCode, p.getLastError());
			String key = key(p);
			// The plain media stores an object at the collection, a '/', then the key.
			assertTrue(exists(col + "/" + key));
			assertArrayEquals("over webdav".getBytes(), get(c, s, "ARCD", key, "", ""));

			asysParmFile df = new asysParmFile();
			df.m_key = key;
			ArcCall a = new ArcCall(c);
			assertEquals(0, a.send("ARCD", asysCmnd.DATA_DELETEFILE, 0, null, df, ""), a.getLastError());
			// After the delete, HEAD on the same path must no longer succeed.
			assertFalse(exists(col + "/" + key));
			c.close();
		}
	}

	/** An inventory of a volume the WebDAV server lacks is an error, not an empty list. */
	@Test
	void davInventoryOfAMissingVolumeFails() throws Exception
	{
		String col = collection("dvi");
		try (TestServer s = TestServer.start(agent("ARCD", "asysAgentArMediaDAV", "BASEURL=\"" + DAV + "\" BASEDIR=\"" + col + "\""
			+ " HASHDIRS=\"3\" TEMPDIR=\"" + tmp + "\" SECURETYPE=\"0\" SECUREUSER=\"\" SECUREPSWD=\"\" SECUREDOMAIN=\"\""
			+ " SECURESERVER=\"\" RETRIES=\"1\" RETRYWAIT=\"100\"", POOL)))
		{
			asysConnectData c = connect(s);
			asysParmHashtable h = new asysParmHashtable();
			h.setValue("volume", "missing");
			ArcCall a = new ArcCall(c);
			// Volume "missing" was never created in the new collection, so the inventory is
			// answered with return 3 and server code 505.
			assertEquals(3, a.send("ARCD", asysCmnd.DATA_GETINVENTORY, 0, h, null, ""));
			assertEquals(505, a.m_srvrR1);
			c.close();
		}
	}

	/** The WebDAV batch media: a put of several files is one bundle on the server, its items got back by offset. */
	@ParameterizedTest
	@ValueSource(strings = { "asysAgentArMediaWebDavBatchCache", "asysAgentArMediaWebDavBatchCacheDirect" })
	void webDavBatchArchive(String media) throws Exception
	{
		String col = collection("wdb");
		File work = tmp.resolve(media).toFile();
		// BASEDIR is a local work folder of its own for each media under tmp, while the server
		// side comes from the DPOOL's ADDR, which already includes the collection.
		try (TestServer s = TestServer.start(agent("ARCW", media, "BASEDIR=\"" + work + "\" HASHDIRS=\"3\" RETENTION=\"0\"",
			"<DPOOL NAME=\"n1\" ADDR=\"" + DAV + col + "\" USER=\"\" PSWD=\"\" COUNT=\"2\" PRECONNECT=\"1\"/>" + POOL)))
		{
			asysConnectData c = connect(s);
			ArcCall p = put(c, "ARCW", "one", "single file".getBytes(), "", "");
			assertEquals(0, p.m_in.m_rCode, p.getLastError());
			String key = key(p);
			// The key is appended to the collection path as it is, with no separator added.
			assertTrue(exists(col + key));
			assertArrayEquals("single file".getBytes(), get(c, s, "ARCW", key, "", ""));

			byte[][] items = { "first".getBytes(), "second".getBytes(), "third".getBytes() };
			ArcCall batch = putList(c, "ARCW", "b", items);
			assertEquals(0, batch.m_in.m_rCode, batch.getLastError());
			asysParmList keys = (asysParmList)batch.m_in.m_data;
			// A batch item's key is the bundle's path, a comma, then further fields; the part
			// before the first comma must be the same for all three items and must exist on the
			// server.
			String bundle = ((asysParmFile)keys.get(0)).m_key.split(",")[0];
			assertTrue(exists(col + bundle), "bundle " + bundle);
			for (int i = 0; i < items.length; i++)
			{
				asysParmFile item = (asysParmFile)keys.get(i);
				assertEquals(bundle, item.m_key.split(",")[0]);
				File f = tmp.resolve("item" + i).toFile();
				// Each item is fetched by its full key and size into a local file of its own,
				// which must hold just that item's bytes.
				assertEquals(0, c.getArchiveDirect(new asysApiBase(), "127.0.0.1", s.port, "ARCW", f.getPath(),
					item.m_size, item.m_key, "", "", "get" + i));
				assertArrayEquals(items[i], Files.readAllBytes(f.toPath()));
			}
			// a second batch of the same ids is a bundle of its own: each item reads back its own bytes
			ArcCall again = putList(c, "ARCW", "b", "FIRST".getBytes(), "SECOND".getBytes(), "THIRD".getBytes());
			assertEquals(0, again.m_in.m_rCode, again.getLastError());
			keys = (asysParmList)again.m_in.m_data;
			for (int i = 0; i < items.length; i++)
			{
				asysParmFile item = (asysParmFile)keys.get(i);
				File f = tmp.resolve("again" + i).toFile();
				assertEquals(0, c.getArchiveDirect(new asysApiBase(), "127.0.0.1", s.port, "ARCW", f.getPath(),
					item.m_size, item.m_key, "", "", "again" + i));
				// The second bundle must give back the upper-case forms, such as "FIRST", not the
				// bytes stored earlier under the same ids.
				assertArrayEquals(new String(items[i]).toUpperCase().getBytes(), Files.readAllBytes(f.toPath()));
			}

			asysParmFile df = new asysParmFile();
			df.m_key = key;
			ArcCall a = new ArcCall(c);
			assertEquals(0, a.send("ARCW", asysCmnd.DATA_DELETEFILE, 0, null, df, ""), a.getLastError());
			assertFalse(exists(col + key));
			c.close();
		}
	}

	/** Without HASHDIRS the WebDAV batch media still store a put (it failed on the collection cache). */
	@ParameterizedTest
	@ValueSource(strings = { "asysAgentArMediaWebDavBatchCache", "asysAgentArMediaWebDavBatchCacheDirect" })
	void webDavBatchPutWithoutHashDirs(String media) throws Exception
	{
		String col = collection("wdh");
		// The attributes carry no HASHDIRS at all, and the put must still succeed and appear on
		// the server.
		try (TestServer s = TestServer.start(agent("ARCH", media, "BASEDIR=\"" + tmp.resolve(media) + "\" RETENTION=\"0\"",
			"<DPOOL NAME=\"n1\" ADDR=\"" + DAV + col + "\" USER=\"\" PSWD=\"\" COUNT=\"1\" PRECONNECT=\"1\"/>" + POOL)))
		{
			asysConnectData c = connect(s);
			ArcCall p = put(c, "ARCH", "nohash", "no hash dirs".getBytes(), "", "");
			assertEquals(0, p.m_in.m_rCode, p.getLastError());
			assertTrue(exists(col + key(p)));
			c.close();
		}
	}

	/** A stored item is found by a file-exists (111) and a files-exist (113) check under the pool address's collection. */
	@ParameterizedTest
	@ValueSource(strings = { "asysAgentArMediaWebDavBatchCache", "asysAgentArMediaWebDavBatchCacheDirect" })
	void webDavBatchStoredItemExists(String media) throws Exception
	{
		String col = collection("wde");
		try (TestServer s = TestServer.start(agent("ARCE", media, "BASEDIR=\"" + tmp.resolve(media) + "\" HASHDIRS=\"3\" RETENTION=\"0\"",
			"<DPOOL NAME=\"n1\" ADDR=\"" + DAV + col + "\" USER=\"\" PSWD=\"\" COUNT=\"1\" PRECONNECT=\"1\"/>" + POOL)))
		{
			asysConnectData c = connect(s);
			ArcCall p = put(c, "ARCE", "there", "stored".getBytes(), "", "");
			assertEquals(0, p.m_in.m_rCode, p.getLastError());
			ArcCall a = new ArcCall(c);
			// The single-key check (111) takes the key as a name-value pair and must return 0 for
			// the item just stored.
			assertEquals(0, a.send("ARCE", asysCmnd.DATA_FILEEXIST, 0, new asysParmNameValue("key", key(p)), null, ""), a.getLastError());
			asysParmList keys = new asysParmList();
			keys.add(new asysParmNameValue("key", key(p)));
			// The list check (113) takes a list of name-value pairs and must return 0 as well.
			assertEquals(0, a.send("ARCE", asysCmnd.DATA_FILESEXIST, 0, keys, null, ""), a.getLastError());
			c.close();
		}
	}
}
