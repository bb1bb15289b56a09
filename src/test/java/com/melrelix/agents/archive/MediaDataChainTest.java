/*
 * Drives the data-chain archive media through MediaClient, configured by a DEVICEIF string that
 * names the service's actual port, against three local services: a DataChainServer over a
 * temporary store, a JDK HttpServer that holds its reply until released, and a bare ServerSocket
 * that only records the first bytes it receives. Each test sends puts and gets through c.put and
 * c.transact, then checks result codes and reads fetched files back with c.read. Each service is
 * stopped or closed when its test ends, also when an assertion fails.
 */
package com.melrelix.agents.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysTransact;

import com.sun.net.httpserver.HttpServer;

import datachain.DataChainServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The data-chain media against the stand-in service (stubs/, datachain.DataChainServer). */
public class MediaDataChainTest
{
	@Test
	public void putGetMultiGetDelete() throws Exception
	{
		// The temp folder is a sibling derived from the store's name, e.g. store media-dc123 gives
		// media-dc123-tmp, so temp files stay out of the folder the put is checked against.
		Path store = Files.createTempDirectory("media-dc");
		// The port is passed as 0 and read back with getPort() for BASEURL, so the test fixes no
		// port.
		DataChainServer dc = new DataChainServer(0, store.toFile());
		try (MediaClient c = new MediaClient("<DEVICEIF CLASS=\"com.melrelix.agents.archive.asysAgentArMediaDataChain\" BASEURL=\"127.0.0.1:" + dc.getPort()
			+ "\" TEMPDIR=\"" + store.resolveSibling(store.getFileName() + "-tmp") + "\"/>"))
		{
			asysParmHashtable parm = new asysParmHashtable();
			parm.setValue("DESC", "d1.txt");
			asysTransact put = c.put(MediaClient.file("D1", "chained content"), parm);
			assertEquals(0, put.m_rCode, put.m_errMsg + "\n" + c.server.output());
			String key = ((asysParmFile)put.m_data).m_key;
			// The key the put answers is the stored file's name under the store folder, so the
			// content is read straight from disk.
			assertEquals("chained content", new String(Files.readAllBytes(store.resolve(key))));

			asysParmFile get = MediaClient.key(key, c.local("got"));
			asysTransact res = c.transact(asysCmnd.DATA_GETFILE, 0, get, null);
			assertEquals(0, res.m_rCode, res.m_errMsg);
			assertEquals("chained content", c.read(get));

			asysParmList list = new asysParmList();
			list.add(MediaClient.key(key, c.local("multi")));
			// A one-element list get must write into the local path carried by its element, just
			// as the single get did.
			res = c.transact(asysCmnd.DATA_GETFILES, 0, list, null);
			assertEquals(0, res.m_rCode, res.m_errMsg);
			assertEquals("chained content", c.read((asysParmFile)list.get(0)));

			res = c.transact(asysCmnd.DATA_DELETEFILE, 0, MediaClient.key(key, ""), null);
			assertEquals(0, res.m_rCode, res.m_errMsg);
			// A get of the deleted key must fail, which shows the delete removed the object.
			res = c.transact(asysCmnd.DATA_GETFILE, 0, MediaClient.key(key, c.local("gone")), null);
			assertNotEquals(0, res.m_rCode);
		}
		finally
		{
			dc.stop();
		}
	}

	/** The one write thread busy on a slow service and a read thread idle: a second put waits for the write thread, it is not refused. */
	@Test
	public void aPutWaitsForTheBusyThreadThatOffersIt() throws Exception
	{
		// held opens once the handler has read the first put's body, proving the write thread is
		// inside the call; release lets the handler answer.
		CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
		slow.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			held.countDown();
			// The wait is bounded at 60 s so the handler thread ends even if release never comes;
			// an interrupt is ignored.
			try { release.await(60, TimeUnit.SECONDS); } catch (InterruptedException e) { }
			byte[] id = "SLOW1".getBytes();
			ex.sendResponseHeaders(200, id.length);
			ex.getResponseBody().write(id);
			ex.close();
		});
		// A cached pool lets a further request be served while the first handler waits on release.
		slow.setExecutor(Executors.newCachedThreadPool());
		slow.start();
		Path tmp = Files.createTempDirectory("media-dc-tmp");
		ExecutorService calls = Executors.newFixedThreadPool(2);
		// The THREADPOOL element gives read operations their own single thread, so a read thread
		// stays idle while the write thread is held.
		try (MediaClient c = new MediaClient("<DEVICEIF CLASS=\"com.melrelix.agents.archive.asysAgentArMediaDataChain\" BASEURL=\"127.0.0.1:" + slow.getAddress().getPort()
				+ "\" TEMPDIR=\"" + tmp + "\"/>\n  <THREADPOOL OPS=\"read\" COUNT=\"1\"/>", "write,delete", 1);
			MediaClient c2 = new MediaClient(c))
		{
			Future<asysTransact> first = calls.submit(() -> c.put(MediaClient.file("W1", "slow"), new asysParmHashtable()));
			// The second put is sent only after the first is held; if the handler is never
			// reached, the message shows the server output.
			assertTrue(held.await(60, TimeUnit.SECONDS), c.server.output());
			Future<asysTransact> second = calls.submit(() -> c2.transact(asysCmnd.DATA_PUTFILE, 0, MediaClient.file("W2", "waits"), new asysParmHashtable()));
			// A second still pending after one second shows it was queued, not answered while the
			// write thread was busy.
			Thread.sleep(1000);
			if (second.isDone())
				fail("answered while the write thread was busy: " + second.get().m_rCode + " " + second.get().m_errMsg);
			release.countDown();
			asysTransact res = first.get(60, TimeUnit.SECONDS);
			assertEquals(0, res.m_rCode, res.m_errMsg);
			res = second.get(60, TimeUnit.SECONDS);
			assertEquals(0, res.m_rCode, res.m_errMsg);
		}
		finally
		{
			// Counted down again in case an assertion failed before the release; a second
			// countDown is a no-op.
			release.countDown();
			calls.shutdownNow();
			slow.stop(0);
		}
	}

	/** BASEURL with https: the put with a secret code opens with a TLS handshake (a record of type 0x16), the code does not travel in clear. */
	@Test
	public void anHttpsBaseUrlSendsTheSecretCodeOverTls() throws Exception
	{
		// The socket never replies; it only captures what the client sends first.
		try (ServerSocket service = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1")))
		{
			service.setSoTimeout(20000);
			ExecutorService accept = Executors.newSingleThreadExecutor();
			Future<byte[]> first = accept.submit(() -> {
				try (Socket s = service.accept())
				{
					s.setSoTimeout(5000);
					byte[] b = new byte[512];
					int n = s.getInputStream().read(b);
					// read returns -1 at end of stream; Math.max turns that into an empty array
					// instead of a negative copy length.
					return Arrays.copyOf(b, Math.max(n, 0));
				}
			});
			Path tmp = Files.createTempDirectory("media-dc-tmp");
			try (MediaClient c = new MediaClient("<DEVICEIF CLASS=\"com.melrelix.agents.archive.asysAgentArMediaDataChain\" BASEURL=\"https://127.0.0.1:" + service.getLocalPort()
				+ "\" TEMPDIR=\"" + tmp + "\" SECRETCODE=\"chain-secret\"/>"))
			{
				// The put's answer is not checked, only the bytes it put on the wire.
				c.put(MediaClient.file("S1", "sent encrypted"), new asysParmHashtable());
				byte[] got = first.get(60, TimeUnit.SECONDS);
				assertTrue(got.length > 0 && got[0] == 0x16, new String(got, StandardCharsets.ISO_8859_1));
				// ISO-8859-1 maps each byte to one char, so the search runs over the raw bytes.
				assertFalse(new String(got, StandardCharsets.ISO_8859_1).contains("chain-secret"));
			}
			finally
			{
				accept.shutdownNow();
			}
		}
	}
}
