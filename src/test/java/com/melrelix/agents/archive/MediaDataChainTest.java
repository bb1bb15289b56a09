package com.melrelix.agents.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysTransact;

import datachain.DataChainServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The data-chain media against the stand-in service (stubs/, datachain.DataChainServer). */
public class MediaDataChainTest
{
	@Test
	public void putGetMultiGetDelete() throws Exception
	{
		// The media stores each object under its key inside this directory, so the stored bytes
		// can be read straight from store.resolve(key).
		Path store = Files.createTempDirectory("media-dc");
		// Port 0 lets the server take any free port; getPort() gives the one it bound, which goes
		// into BASEURL.
		DataChainServer dc = new DataChainServer(0, store.toFile());
		// TEMPDIR is a sibling of the store directory, not inside it, so nothing written there
		// shows up among the stored objects.
		try (MediaClient c = new MediaClient("<DEVICEIF CLASS=\"com.melrelix.agents.archive.asysAgentArMediaDataChain\" BASEURL=\"127.0.0.1:" + dc.getPort()
			+ "\" TEMPDIR=\"" + store.resolveSibling(store.getFileName() + "-tmp") + "\"/>"))
		{
			asysParmHashtable parm = new asysParmHashtable();
			parm.setValue("DESC", "d1.txt");
			asysTransact put = c.put(MediaClient.file("D1", "chained content"), parm);
			assertEquals(0, put.m_rCode, put.m_errMsg + "\n" + c.server.output());
			String key = ((asysParmFile)put.m_data).m_key;
			assertEquals("chained content", new String(Files.readAllBytes(store.resolve(key))));

			asysParmFile get = MediaClient.key(key, c.local("got"));
			asysTransact res = c.transact(asysCmnd.DATA_GETFILE, 0, get, null);
			assertEquals(0, res.m_rCode, res.m_errMsg);
			assertEquals("chained content", c.read(get));

			asysParmList list = new asysParmList();
			list.add(MediaClient.key(key, c.local("multi")));
			res = c.transact(asysCmnd.DATA_GETFILES, 0, list, null);
			assertEquals(0, res.m_rCode, res.m_errMsg);
			assertEquals("chained content", c.read((asysParmFile)list.get(0)));

			// A delete needs only the key, so the local path is left empty.
			res = c.transact(asysCmnd.DATA_DELETEFILE, 0, MediaClient.key(key, ""), null);
			assertEquals(0, res.m_rCode, res.m_errMsg);
			// After the delete a get of the same key has to fail with a nonzero return code.
			res = c.transact(asysCmnd.DATA_GETFILE, 0, MediaClient.key(key, c.local("gone")), null);
			assertNotEquals(0, res.m_rCode);
		}
		finally
		{
			// Stopped in finally so the server also ends when an assertion fails.
			dc.stop();
		}
	}
}
