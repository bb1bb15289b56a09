/*
 * Starts one ARCHIVE agent through MediaClient whose DEVICEIF runs the shell script named in
 * CMDSHELL, with a pool of two threads. One test puts a file, reads it back, checks the agent's
 * health row and deletes the file. It then runs two puts at once on the single host listed in
 * POOLADDRLIST and counts the avm_ entries left in that host's folder.
 */
package com.melrelix.agents.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/** The backup-grid media driving the stand-in command line (stubs/avamar/avamarCtl.sh). */
public class MediaAvamarTest
{
	@Test
	public void putGetDeleteStatusBusyHost() throws Exception
	{
		// The temporary base directory holds the agent's work directory, its error log and the
		// grid folder passed as HOSTLOCLIST; the stored entries show up under grid/host1.
		Path base = Files.createTempDirectory("media-avm");
		Path loc = Files.createDirectories(base.resolve("grid"));
		String shell = Paths.get("stubs/avamar/avamarCtl.sh").toAbsolutePath().toString();
		try (MediaClient c = new MediaClient("<DEVICEIF CLASS=\"com.melrelix.agents.archive.asysAgentArMediaAvamar\" BASEDIR=\"" + base.resolve("work")
			+ "\" POOLADDRLIST=\"host1\" HOSTLOCLIST=\"" + loc + "\" CMDSHELL=\"" + shell + "\" ERRLOG=\"" + base.resolve("log") + "\"/>",
			"read,write,delete", 2))
		{
			asysTransact put = c.put(MediaClient.file("A1", "to the grid"));
			assertEquals(0, put.m_rCode, put.m_errMsg + "\n" + c.server.log());
			String key = ((asysParmFile)put.m_data).m_key;
			// The key the agent returns does not name an existing local file.
			assertFalse(new File(key).exists());

			asysParmFile get = MediaClient.key(key, c.local("got"));
			asysTransact res = c.transact(asysCmnd.DATA_GETFILE, 0, get, null);
			assertEquals(0, res.m_rCode, res.m_errMsg);
			assertEquals("to the grid", c.read(get));

			res = c.transact(asysCmnd.CONTROL_GETAGENTHEALTH, 0, new asysParmList(), null);
			asysParmVector row = (asysParmVector)((asysParmList)res.m_data).get(0);
			// Column 3 of the first health row must read "1".
			assertEquals("1", row.get(3), row.toString());

			res = c.transact(asysCmnd.DATA_DELETEFILE, 0, MediaClient.key(key, ""), null);
			assertEquals(0, res.m_rCode, res.m_errMsg);
			// After the delete, no avm_ entry is left in host1's folder.
			assertEquals(0, loc.resolve("host1").toFile().list((d, n) -> n.startsWith("avm_")).length);

			// two puts at once on the one host: the second waits for the first instead of failing as busy
			Files.write(loc.resolve(".delay"), "2".getBytes());
			// c2 opens a second socket to the same server, so the two puts arrive on separate
			// connections; THREADPOOL COUNT is 2, so both can be picked up at once.
			try (MediaClient c2 = new MediaClient(c))
			{
				CompletableFuture<asysTransact> first = CompletableFuture.supplyAsync(() -> put(c, "A2"));
				asysTransact second = put(c2, "A3");
				assertEquals(0, second.m_rCode, second.m_errMsg);
				assertEquals(0, first.get().m_rCode, first.get().m_errMsg);
			}
			// Two entries remain, one from each concurrent put; A1's was deleted earlier.
			assertEquals(2, loc.resolve("host1").toFile().list((d, n) -> n.startsWith("avm_")).length);
		}
	}

	/**
	 * Wraps checked exceptions in a RuntimeException because a supplyAsync Supplier cannot throw
	 * them; first.get() then rethrows the failure wrapped in an ExecutionException.
	 */
	static asysTransact put(MediaClient c, String id)
	{
		try
		{
			return c.put(MediaClient.file(id, "busy " + id));
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
