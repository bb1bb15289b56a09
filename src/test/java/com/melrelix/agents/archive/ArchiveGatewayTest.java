/*
 * Tests the asysAgentArMediaHTTP and asysAgentArMediaHCP archive media against two
 * ArchiveGatewayServer nodes. Both nodes are created with port 0, addressed through getPort, and
 * share one store folder, so an object written through either node is visible through the other.
 * On disk, an object sits under fcfs_data and its retention under fcfs_metadata. Each test builds
 * the agent with gatewayAgent, runs commands through ArcCall and the base-class helpers, and stops
 * both nodes in finally, so they end even when an assertion fails. Several tests stop the first
 * node partway through to force calls onto the second.
 */
package com.melrelix.agents.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import archivegateway.ArchiveGatewayServer;
import com.melrelix.apis.asysConnectData;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmVector;
import com.melrelix.test.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The HTTP and HCP archives against two nodes of the archive gateway stand-in, both serving
 * one store (a folder), as the nodes of one gateway do.
 */
class ArchiveGatewayTest extends ArchiveTestBase
{
	@TempDir
	Path tmp;

	/**
	 * Builds one agent named ARCH whose BASEURL lists both nodes, first node first, separated by
	 * ';', with objects under BASEDIR fcfs_data and RETRIES 2, RETRYWAIT 100 and TIMEOUT 5000;
	 * domain is empty for HTTP. Tests edit this string with replace, so the texts " RETRIES=\"2\""
	 * and " TIMEOUT" must stay exactly as written.
	 */
	private String gatewayAgent(String mediaClass, ArchiveGatewayServer n1, ArchiveGatewayServer n2, String domain)
	{
		return agent("ARCH", mediaClass, "BASEURL=\"http://127.0.0.1:" + n1.getPort() + ";http://127.0.0.1:" + n2.getPort() + "\""
			+ " BASEDIR=\"fcfs_data\" HASHDIRS=\"3\" TEMPDIR=\"" + tmp.resolve("work") + "\" SECURETYPE=\"0\" SECUREUSER=\"\""
			+ " SECUREPSWD=\"\" SECUREDOMAIN=\"" + domain + "\" SECURESERVER=\"\" RETRIES=\"2\" RETRYWAIT=\"100\" TIMEOUT=\"5000\"", POOL);
	}

	@Test
	void httpArchive() throws Exception
	{
		File g = tmp.resolve("store").toFile();
		// Both nodes get the same folder g, which lets a read through one node find what the other
		// node wrote.
		ArchiveGatewayServer n1 = new ArchiveGatewayServer(0, g), n2 = new ArchiveGatewayServer(0, g);
		try (TestServer s = TestServer.start(gatewayAgent("asysAgentArMediaHTTP", n1, n2, "")))
		{
			asysConnectData c = connect(s);
			ArcCall a = new ArcCall(c);

			ArcCall p = put(c, "ARCH", "obj1", "over http".getBytes(), "", "");
			assertEquals(0, p.m_in.m_rCode, p.getLastError());
			String key = key(p);
			// The node stores the object at g/fcfs_data/ plus the key, so its bytes are checked
			// directly on disk.
			assertEquals("over http", Files.readString(new File(g, "fcfs_data/" + key).toPath()));
			assertArrayEquals("over http".getBytes(), get(c, s, "ARCH", key, "", ""));
			// "5,4" is offset 5 of "over http", skipping "over ", and 4 bytes, giving "http".
			assertArrayEquals("http".getBytes(), get(c, s, "ARCH", key, "$SEGMENT$", "5,4"));

			assertEquals(0, a.send("ARCH", asysCmnd.DATA_FILEEXIST, 0, new asysParmNameValue("key", key), null, ""));
			assertEquals("valid", ((asysParmVector)a.m_in.m_data).get(0));
			// "9" is the length of "over http".
			assertEquals("9", ((asysParmVector)a.m_in.m_data).get(1));

			asysParmHashtable h = new asysParmHashtable();
			// An empty mount point is accepted, and the total space answered equals the disk total
			// of the store folder.
			h.setValue("mountpt", "");
			assertEquals(0, a.send("ARCH", asysCmnd.DATA_GETINFO, 0, h, null, ""));
			h = (asysParmHashtable)a.m_in.m_parm;
			assertEquals(Long.toString(g.getTotalSpace()), h.getValue("totalspace"));
			assertTrue(Long.parseLong(h.getValue("freespace")) > 0);

			// retention: written to the object's metadata on the node
			asysParmFile rf = new asysParmFile();
			rf.m_key = key;
			assertEquals(0, a.send("ARCH", asysCmnd.DATA_UPDRETENTION, 0, null, rf, Long.toString(System.currentTimeMillis() / 1000 + 7200)), a.getLastError());
			// The node records the retention relative to now: 7200 seconds gives "N+2h", but if a
			// second passes before it is written, 7199 seconds gives "N+1h+3599s", which the
			// second alternative matches.
			assertTrue(Files.readString(new File(g, "fcfs_metadata/" + key + "/retention.txt").toPath()).matches("N\\+(2h|1h\\+35\\d\\ds)"));
			// the gateway refuses to delete it within its retention
			asysParmFile df = new asysParmFile();
			df.m_key = key;
			// A delete within the retention is refused with return 3 and server code 507, and the
			// object stays on disk.
			assertEquals(3, a.send("ARCH", asysCmnd.DATA_DELETEFILE, 0, null, df, ""));
			assertEquals(507, a.m_srvrR1);
			assertTrue(new File(g, "fcfs_data/" + key).exists());

			// a list delete answers once: the next command on the connection gets its own answer
			ArcCall p2 = put(c, "ARCH", "obj2", "second".getBytes(), "", "");
			assertEquals(0, p2.m_in.m_rCode, p2.getLastError());
			ArcCall p3 = put(c, "ARCH", "obj3", "third".getBytes(), "", "");
			assertEquals(0, p3.m_in.m_rCode, p3.getLastError());
			asysParmList dl = new asysParmList();
			// The keys are listed in reverse put order.
			for (String k : new String[] { key(p3), key(p2) })
			{
				asysParmFile f = new asysParmFile();
				f.m_key = k;
				dl.add(f);
			}
			assertEquals(0, a.send("ARCH", asysCmnd.DATA_DELETEFILES, 0, null, dl, ""), a.getLastError());
			// The answer's m_cmd shows that this reply belongs to the list delete.
			assertEquals(asysCmnd.DATA_DELETEFILES, a.m_in.m_cmd);
			assertFalse(new File(g, "fcfs_data/" + key(p3)).exists());
			// p2 was deleted too, so the existence check answers 3 with server code 517; m_cmd
			// being DATA_FILEEXIST shows this is its own reply and not a second answer left over
			// from the list delete.
			assertEquals(3, a.send("ARCH", asysCmnd.DATA_FILEEXIST, 0, new asysParmNameValue("key", key(p2)), null, ""));
			assertEquals(asysCmnd.DATA_FILEEXIST, a.m_in.m_cmd);
			assertEquals(517, a.m_srvrR1);

			// failover: with the first node down, puts and gets go to the second
			n1.stop();
			// Two puts in a row show the agent keeps working with one node down, not only on the
			// first call after it went away.
			for (int i = 0; i < 2; i++)
			{
				ArcCall f = put(c, "ARCH", "fo" + i, ("failover " + i).getBytes(), "", "");
				assertEquals(0, f.m_in.m_rCode, f.getLastError());
				assertTrue(new File(g, "fcfs_data/" + key(f)).exists());
				assertArrayEquals(("failover " + i).getBytes(), get(c, s, "ARCH", key(f), "", ""));
			}
			c.close();
		}
		finally
		{
			// Runs on every exit, including after the test has already stopped n1.
			n1.stop();
			n2.stop();
		}
	}

	@Test
	void hcpArchive() throws Exception
	{
		File g = tmp.resolve("store").toFile();
		ArchiveGatewayServer n1 = new ArchiveGatewayServer(0, g), n2 = new ArchiveGatewayServer(0, g);
		try (TestServer s = TestServer.start(gatewayAgent("asysAgentArMediaHCP", n1, n2, "ns1.tenant1")))
		{
			asysConnectData c = connect(s);
			ArcCall a = new ArcCall(c);

			ArcCall p = put(c, "ARCH", "obj1", "over hcp".getBytes(), "", "");
			assertEquals(0, p.m_in.m_rCode, p.getLastError());
			String key = key(p);
			assertArrayEquals("over hcp".getBytes(), get(c, s, "ARCH", key, "", ""));

			// a retention given with the put goes with the object
			ArcCall r = put(c, "ARCH", "kept", "kept".getBytes(), "$RETENTION$", "1900000000");
			assertEquals(0, r.m_in.m_rCode, r.getLastError());
			String kept = key(r);
			// A $RETENTION$ filter takes an absolute time in seconds: the key must end in "R" plus
			// that number, and the node's metadata holds the number as given rather than the
			// relative "N+" form a retention update produces.
			assertTrue(kept.endsWith("R1900000000"), kept);
			assertEquals("1900000000", Files.readString(new File(g, "fcfs_metadata/" + kept + "/retention.txt").toPath()));

			// free space from the node's statistics
			asysParmHashtable h = new asysParmHashtable();
			h.setValue("mountpt", "");
			assertEquals(0, a.send("ARCH", asysCmnd.DATA_GETINFO, 0, h, null, ""));
			h = (asysParmHashtable)a.m_in.m_parm;
			assertEquals(Long.toString(g.getTotalSpace()), h.getValue("totalspace"));
			assertTrue(Long.parseLong(h.getValue("freespace")) > 0);

			asysParmFile df = new asysParmFile();
			df.m_key = key;
			// This object has no retention, so its delete succeeds and it disappears from disk.
			assertEquals(0, a.send("ARCH", asysCmnd.DATA_DELETEFILE, 0, null, df, ""), a.getLastError());
			assertFalse(new File(g, "fcfs_data/" + key).exists());

			n1.stop();
			for (int i = 0; i < 2; i++)
			{
				ArcCall f = put(c, "ARCH", "fo" + i, ("failover " + i).getBytes(), "", "");
				assertEquals(0, f.m_in.m_rCode, f.getLastError());
				assertTrue(new File(g, "fcfs_data/" + key(f)).exists());
				assertArrayEquals(("failover " + i).getBytes(), get(c, s, "ARCH", key(f), "", ""));
			}
			c.close();

			// asysStop ends the server by itself
			s.tool("com.melrelix.agents.asysStop", "127.0.0.1", Integer.toString(s.port));
			// asysStop runs as a separate tool against the server port, and the server process
			// must then exit on its own within 20 seconds; its output is shown if it does not.
			assertTrue(s.process.waitFor(20, TimeUnit.SECONDS), s.output());
		}
		finally
		{
			n1.stop();
			n2.stop();
		}
	}

	/** Without RETRIES a failed call goes on to the other nodes (as many tries as nodes). */
	@ParameterizedTest
	@ValueSource(strings = { "asysAgentArMediaHTTP", "asysAgentArMediaHCP" })
	void failoverWithoutRetries(String media) throws Exception
	{
		File g = tmp.resolve("store").toFile();
		ArchiveGatewayServer n1 = new ArchiveGatewayServer(0, g), n2 = new ArchiveGatewayServer(0, g);
		// replace removes RETRIES, and the first node is stopped before any call; each put must
		// still reach the second node.
		try (TestServer s = TestServer.start(gatewayAgent(media, n1, n2, "").replace(" RETRIES=\"2\"", "")))
		{
			asysConnectData c = connect(s);
			n1.stop();
			for (int i = 0; i < 2; i++)
			{
				ArcCall f = put(c, "ARCH", "fo" + i, ("failover " + i).getBytes(), "", "");
				assertEquals(0, f.m_in.m_rCode, f.getLastError());
			}
			c.close();
		}
		finally
		{
			n1.stop();
			n2.stop();
		}
	}

	/** The media's RETENTION protects a put (single and list) without its own retention: A+5s on the gateway. */
	@ParameterizedTest
	@ValueSource(strings = { "asysAgentArMediaHTTP", "asysAgentArMediaHCP" })
	void defaultRetention(String media) throws Exception
	{
		File g = tmp.resolve("store").toFile();
		ArchiveGatewayServer n1 = new ArchiveGatewayServer(0, g), n2 = new ArchiveGatewayServer(0, g);
		// RETENTION="5" is inserted before TIMEOUT; puts without their own retention, single and
		// list alike, must then get "A+5s" on the node, and a delete right afterwards is refused
		// with return 3 while the object stays.
		try (TestServer s = TestServer.start(gatewayAgent(media, n1, n2, "").replace(" TIMEOUT", " RETENTION=\"5\" TIMEOUT")))
		{
			asysConnectData c = connect(s);
			ArcCall p = put(c, "ARCH", "obj", "kept".getBytes(), "", ""), l = putList(c, "ARCH", "l", "kept too".getBytes());
			assertEquals(0, p.m_in.m_rCode, p.getLastError());
			assertEquals(0, l.m_in.m_rCode, l.getLastError());
			for (String k : new String[] { key(p), ((asysParmFile)((asysParmList)l.m_in.m_data).get(0)).m_key })
			{
				assertEquals("A+5s", Files.readString(new File(g, "fcfs_metadata/" + k + "/retention.txt").toPath()));
				asysParmFile df = new asysParmFile();
				df.m_key = k;
				assertEquals(3, new ArcCall(c).send("ARCH", asysCmnd.DATA_DELETEFILE, 0, null, df, ""));
				assertTrue(new File(g, "fcfs_data/" + k).exists());
			}
			c.close();
		}
		finally
		{
			n1.stop();
			n2.stop();
		}
	}

	/** An HTTP inventory with both nodes down is an error, not an empty list. */
	@Test
	void httpInventoryWithTheNodesDownFails() throws Exception
	{
		File g = tmp.resolve("store").toFile();
		ArchiveGatewayServer n1 = new ArchiveGatewayServer(0, g), n2 = new ArchiveGatewayServer(0, g);
		try (TestServer s = TestServer.start(gatewayAgent("asysAgentArMediaHTTP", n1, n2, "")))
		{
			asysConnectData c = connect(s);
			// Both nodes are stopped before the inventory, and the expected answer is return 3
			// with server code 505, not 0 with no rows.
			n1.stop();
			n2.stop();
			asysParmHashtable h = new asysParmHashtable();
			h.setValue("volume", "000");
			ArcCall a = new ArcCall(c);
			assertEquals(3, a.send("ARCH", asysCmnd.DATA_GETINVENTORY, 0, h, null, ""));
			assertEquals(505, a.m_srvrR1);
			c.close();
		}
		finally
		{
			n1.stop();
			n2.stop();
		}
	}

	/** HTTP "files exist" (113) answers each object's size, as 111 does. */
	@Test
	void httpFilesExistSizes() throws Exception
	{
		File g = tmp.resolve("store").toFile();
		ArchiveGatewayServer n1 = new ArchiveGatewayServer(0, g), n2 = new ArchiveGatewayServer(0, g);
		try (TestServer s = TestServer.start(gatewayAgent("asysAgentArMediaHTTP", n1, n2, "")))
		{
			asysConnectData c = connect(s);
			asysParmList l = new asysParmList();
			// Objects of 123456, 21 and 7 zero bytes, all of different sizes, so a row in the
			// wrong order or a size taken from the wrong object fails the check.
			int[] sizes = { 123456, 21, 7 };
			for (int n : sizes)
			{
				ArcCall p = put(c, "ARCH", "o" + n, new byte[n], "", "");
				assertEquals(0, p.m_in.m_rCode, p.getLastError());
				// Keys are added in put order, and the reply rows are read back by the same index.
				l.add(new asysParmNameValue("key", key(p)));
			}
			ArcCall a = new ArcCall(c);
			assertEquals(0, a.send("ARCH", asysCmnd.DATA_FILESEXIST, 0, l, null, ""), a.getLastError());
			for (int i = 0; i < sizes.length; i++)
			{
				asysParmVector r = (asysParmVector)((asysParmList)a.m_in.m_data).get(i);
				// Each row's state and size are joined for comparison, for example "valid,123456"
				// for the first object.
				assertEquals("valid," + sizes[i], r.get(0) + "," + r.get(1));
			}
			c.close();
		}
		finally
		{
			n1.stop();
			n2.stop();
		}
	}
}
