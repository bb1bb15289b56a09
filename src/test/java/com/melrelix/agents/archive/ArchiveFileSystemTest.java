/*
 * Drives the file-system archive media end to end. Each test starts a TestServer with agents that
 * fsAgent builds over folders in a JUnit temporary directory. It sends commands through ArcCall
 * and the base class's put, putList, get and key helpers, then checks each result both in the
 * reply and directly on disk. The first test runs its steps in a fixed order on shared state:
 * later steps reuse the keys, volume and list id that earlier puts and inventories produced, and
 * the activity counts at its end depend on every read and delete before them. The short-read test
 * uses asysParmFile alone, without a server.
 */
package com.melrelix.agents.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.misc.asysArchiveFile;
import com.melrelix.apis.misc.asysArchiveFileColl;
import com.melrelix.apis.oper.asysOperActivity;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.test.TestServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file-system archive (the SnapLock media on a local folder, RETENTION="0"). */
class ArchiveFileSystemTest extends ArchiveTestBase
{
	/**
	 * JUnit creates a fresh folder for each test and removes it afterwards, so archive folders and
	 * outside files never carry over from one test to the next.
	 */
	@TempDir
	Path tmp;

	@Test
	void fileSystemArchive() throws Exception
	{
		// Two separate folders let the copy step show that a file sent from ARC1 lands in ARC2's
		// folder and not in its own.
		File base1 = tmp.resolve("arc1").toFile(), base2 = tmp.resolve("arc2").toFile();
		base1.mkdirs();
		base2.mkdirs();
		// Both agents run in one server process behind one port, and both use the thread pool
		// configuration POOL from the base class.
		try (TestServer s = TestServer.start(fsAgent("ARC1", base1, POOL) + fsAgent("ARC2", base2, POOL)))
		{
			asysConnectData c = connect(s);
			ArcCall a = new ArcCall(c);

			// put one file, then several in one transaction
			ArcCall one = put(c, "ARC1", "one", "hello archive".getBytes(), "", "");
			assertEquals(0, one.m_in.m_rCode, one.getLastError());
			// A put with no filters is expected to describe itself as "0::" in its reply.
			assertEquals("0::", one.m_in.m_descr);
			// The key is a path relative to the archive folder, so the stored bytes can be read
			// straight from base1 plus the key.
			String key = key(one);
			assertEquals("hello archive", Files.readString(new File(base1, key).toPath()));
			ArcCall many = putList(c, "ARC1", "many", "a".getBytes(), "bb".getBytes(), "ccc".getBytes());
			assertEquals(0, many.m_in.m_rCode, many.getLastError());
			asysParmList keys = (asysParmList)many.m_in.m_data;
			// The three list items are one, two and three bytes long, so item i must have the file
			// length i + 1.
			for (int i = 0; i < 3; i++)
				assertEquals(i + 1, new File(base1, ((asysParmFile)keys.get(i)).m_key).length());

			// get whole and a segment
			assertArrayEquals("hello archive".getBytes(), get(c, s, "ARC1", key, "", ""));
			// The segment parameters are offset and length: offset 6 of "hello archive" skips
			// "hello " and length 7 takes "archive".
			assertArrayEquals("archive".getBytes(), get(c, s, "ARC1", key, "$SEGMENT$", "6,7"));

			// file exists
			assertEquals(0, a.send("ARC1", asysCmnd.DATA_FILEEXIST, 0, new asysParmNameValue("key", key), null, ""));
			// The reply vector holds the state and the size as text; 13 is the length of "hello
			// archive".
			assertEquals("valid", ((asysParmVector)a.m_in.m_data).get(0));
			assertEquals("13", ((asysParmVector)a.m_in.m_data).get(1));

			// inventory of the key's volume (its hash folder): open, read, close
			String vol = key.substring(0, key.indexOf('/'));
			asysParmHashtable h = new asysParmHashtable();
			h.setValue("volume", vol);
			assertEquals(0, a.send("ARC1", asysCmnd.DATA_GETINVENTORY, 0, h, null, ""));
			h = (asysParmHashtable)a.m_in.m_parm;
			// The reply parameters carry the record count and a list id, and the later read and
			// close must pass that same id; two records are expected in this folder.
			assertEquals("2", h.getValue("totalrecs"));
			String listId = h.getValue("listid");
			h = new asysParmHashtable();
			h.setValue("listid", listId);
			h.setValue("start", "0");
			h.setValue("count", "10");
			assertEquals(0, a.send("ARC1", asysCmnd.DATA_GETAGENTLIST, 0, h, null, ""));
			asysParmResult rows = (asysParmResult)a.m_in.m_data;
			boolean listed = false;
			// The rows are only scanned for the key, so the check holds whatever order the
			// inventory returns.
			for (int i = 0; i < rows.m_items.size(); i++)
				listed |= ((asysParmVector)rows.m_items.get(i)).get(0).equals(key);
			assertTrue(listed, "inventory lists " + key);
			h = new asysParmHashtable();
			h.setValue("listid", listId);
			assertEquals(0, a.send("ARC1", asysCmnd.DATA_GETAGENTCLOSE, 0, h, null, ""));

			// free space (219): total, free, usable
			h = new asysParmHashtable();
			h.setValue("mountpt", base1.getPath());
			assertEquals(0, a.send("ARC1", asysCmnd.DATA_GETINFO, 0, h, null, ""));
			h = (asysParmHashtable)a.m_in.m_parm;
			assertEquals(base1.getTotalSpace(), Long.parseLong(h.getValue("totalspace")));
			long free = Long.parseLong(h.getValue("freespace"));
			// Free space is read twice at different moments, so the two values may differ by less
			// than 64L << 20 bytes (64 MiB) while other processes write to the disk.
			assertTrue(Math.abs(base1.getFreeSpace() - free) < 64L << 20, "freespace " + free + " is the free space");
			// This media answers the same value for usable space as for free space.
			assertEquals(h.getValue("usablespace"), h.getValue("freespace"));

			// update retention (116): the file is committed until then
			String multiKey = ((asysParmFile)keys.get(2)).m_key;
			// The retention end is given in seconds since the epoch, here one hour ahead, and
			// passed as the command's text argument.
			long until = System.currentTimeMillis() / 1000 + 3600;
			asysParmFile rf = new asysParmFile();
			rf.m_key = multiKey;
			assertEquals(0, a.send("ARC1", asysCmnd.DATA_UPDRETENTION, 0, null, rf, Long.toString(until)), a.getLastError());
			Path committed = new File(base1, multiKey).toPath();
			// The commit is checked on disk: the last-access time holds the retention end in
			// milliseconds (until * 1000), and the owner has lost write permission.
			assertEquals(FileTime.fromMillis(until * 1000L), Files.getAttribute(committed, "lastAccessTime"));
			assertFalse(Files.getPosixFilePermissions(committed).contains(PosixFilePermission.OWNER_WRITE));

			// control: $EXIST$
			Hashtable res = new Hashtable();
			// controlArchiveDirect fills res with the answer, and the second call reuses the same
			// table, overwriting "result".
			assertEquals(0, c.controlArchiveDirect(new asysApiBase(), "127.0.0.1", s.port, "ARC1", key, "$EXIST$", "", res));
			assertEquals("TRUE", res.get("result"));
			// vol + "/none" names a file in an existing hash folder under which nothing was
			// stored.
			assertEquals(0, c.controlArchiveDirect(new asysApiBase(), "127.0.0.1", s.port, "ARC1", vol + "/none", "$EXIST$", "", res));
			assertEquals("FALSE", res.get("result"));

			// copy to another archive (108, through 109 on ARC2)
			h = new asysParmHashtable();
			h.setValue("archiveid", "ARC2");
			// The copy target is addressed through the same server's port, so ARC1 reaches ARC2
			// over the network like any other archive.
			h.setValue("addr", "127.0.0.1:" + s.port);
			asysParmList copy = new asysParmList();
			asysParmFile cf = new asysParmFile();
			cf.m_key = key;
			cf.m_uniqueId = "copied";
			copy.add(cf);
			assertEquals(0, a.send("ARC1", asysCmnd.DATA_SENDDIRECT, 0, h, copy, ""), a.getLastError());
			// The copy's key on ARC2 is taken from the reply list rather than assumed equal to the
			// source key.
			String copyKey = ((asysParmFile)((asysParmList)a.m_in.m_data).get(0)).m_key;
			assertEquals("hello archive", Files.readString(new File(base2, copyKey).toPath()));

			// delete one, then a list
			asysParmFile df = new asysParmFile();
			df.m_key = key;
			assertEquals(0, a.send("ARC1", asysCmnd.DATA_DELETEFILE, 0, null, df, ""), a.getLastError());
			// Deletion is checked on disk, not only by the return code.
			assertFalse(new File(base1, key).exists());
			asysParmList dl = new asysParmList();
			// Only the first two list items are deleted here; the third, committed one stays.
			for (int i = 0; i < 2; i++)
			{
				asysParmFile f = new asysParmFile();
				f.m_key = ((asysParmFile)keys.get(i)).m_key;
				dl.add(f);
			}
			assertEquals(0, a.send("ARC1", asysCmnd.DATA_DELETEFILES, 0, null, dl, ""), a.getLastError());
			assertFalse(new File(base1, ((asysParmFile)keys.get(0)).m_key).exists());
			assertFalse(new File(base1, ((asysParmFile)keys.get(1)).m_key).exists());

			// activity and status: the threads and the volumes' counts
			asysOperActivity act = new asysOperActivity(c, false);
			assertEquals(0, act.retrieve("ARC1", "threads", ""), act.getLastError());
			asysParmList threads = (asysParmList)act.m_data;
			// POOL is expected to yield two thread rows, and column 1 of the first row lists that
			// thread's operations.
			assertEquals(2, threads.count());
			assertEquals("read,write,delete", ((asysParmVector)threads.get(0)).get(1));
			assertEquals(0, act.retrieve("ARC1", "volumes", ""), act.getLastError());
			// one row a hash folder read or deleted in: volume, reads, writes (counted for a target volume only), deletes, last error
			asysParmList vols = (asysParmList)act.m_data;
			assertEquals(3, vols.count());
			for (int i = 0; i < vols.count(); i++)
			{
				asysParmVector v = (asysParmVector)vols.get(i);
				// Every row must show zero writes and one delete, so the key and the first two
				// list items lie in three different folders; reads are "3" only in the key's
				// folder and "0" elsewhere, so a command added or removed that reads the key
				// changes this expectation.
				assertEquals(Arrays.asList(v.get(0), v.get(0).equals(vol) ? "3" : "0", "0", "1", ""), v.m_items);
			}
			// The client connection is closed before try-with-resources stops the server.
			c.close();
		}
	}

	@Test
	void aWriteGoesToTheThreadThatOffersItAndIsRefusedWhereNoneDoes() throws Exception
	{
		File base = tmp.resolve("split").toFile(), ro = tmp.resolve("ro").toFile();
		base.mkdirs();
		ro.mkdirs();
		// SPLIT gets one thread for reads and another for writes and deletes, while READONLY gets
		// only a read thread; the put and delete on SPLIT must find the second thread, and
		// READONLY has no thread that can take a put.
		String split = "<THREADPOOL OPS=\"read\" COUNT=\"1\"/><THREADPOOL OPS=\"write,delete\" COUNT=\"1\"/>";
		try (TestServer s = TestServer.start(fsAgent("SPLIT", base, split)
			+ fsAgent("READONLY", ro, "<THREADPOOL OPS=\"read\" COUNT=\"1\"/>")))
		{
			asysConnectData c = connect(s);
			ArcCall p = put(c, "SPLIT", "w", "written".getBytes(), "", "");
			assertEquals(0, p.m_in.m_rCode, p.getLastError());
			asysParmFile df = new asysParmFile();
			df.m_key = key(p);
			ArcCall a = new ArcCall(c);
			assertEquals(0, a.send("SPLIT", asysCmnd.DATA_DELETEFILE, 0, null, df, ""), a.getLastError());
			assertFalse(new File(base, key(p)).exists());

			asysParmFile pf = new asysParmFile();
			pf.m_uniqueId = "r";
			// The put carries no data, yet it is refused before anything is stored: return 3,
			// server code 536, and a message naming the only operation on offer.
			assertEquals(3, a.send("READONLY", asysCmnd.DATA_PUTFILE, 0, null, pf, ""));
			assertEquals(536, a.m_srvrR1);
			assertTrue(a.getLastError().contains("Only 'read' available"), a.getLastError());
			c.close();
		}
	}

	/**
	 * Covers keys that name no file and keys that climb out of the archive folder with "..", for
	 * delete, get and retention update; outside.bin sits next to the archive folder, so its
	 * survival shows the relative path was never followed.
	 */
	@Test
	void missingAndOutsideFilesAreRefused() throws Exception
	{
		File base = tmp.resolve("err").toFile();
		base.mkdirs();
		Files.writeString(tmp.resolve("outside.bin"), "not archived");
		try (TestServer s = TestServer.start(fsAgent("ARC1", base, POOL)))
		{
			asysConnectData c = connect(s);
			ArcCall a = new ArcCall(c);
			asysParmFile df = new asysParmFile();
			df.m_key = "0/none";
			// A missing file is refused with return 3 and server code 507.
			assertEquals(3, a.send("ARC1", asysCmnd.DATA_DELETEFILE, 0, null, df, ""));
			assertEquals(507, a.m_srvrR1);
			df.m_key = "../outside.bin";
			// The escaping key gets the same return code, and the check that counts is that
			// outside.bin still exists afterwards.
			assertEquals(3, a.send("ARC1", asysCmnd.DATA_DELETEFILE, 0, null, df, ""));
			assertTrue(Files.exists(tmp.resolve("outside.bin")));
			// get yields null when the archive sends no data, for both the missing key and the
			// escaping one.
			assertNull(get(c, s, "ARC1", "0/none", "", ""));
			assertNull(get(c, s, "ARC1", "../outside.bin", "", ""));
			asysParmFile rf = new asysParmFile();
			rf.m_key = "0/none";
			// A retention update on a missing file is refused with server code 535, a different
			// code from the delete's.
			assertEquals(3, a.send("ARC1", asysCmnd.DATA_UPDRETENTION, 0, null, rf, Long.toString(System.currentTimeMillis() / 1000 + 60)));
			assertEquals(535, a.m_srvrR1);
			c.close();
		}
	}

	/** The put and get filters loaded by name (brivavio.fpCheckZero, brivavio.frCheckZero). */
	@Test
	void putAndGetFiltersLoadedByName() throws Exception
	{
		File base = tmp.resolve("flt").toFile();
		base.mkdirs();
		// fewZeros holds two zero bytes and manyZeros five; with filter parameter "3" the put
		// filter accepts the first and refuses the second with server code 515.
		byte[] fewZeros = { 'a', 0, 0, 'b' };
		byte[] manyZeros = { 'a', 0, 0, 0, 0, 0, 'b' };
		try (TestServer s = TestServer.start(fsAgent("ARC1", base, POOL)))
		{
			asysConnectData c = connect(s);
			ArcCall ok = put(c, "ARC1", "few", fewZeros, "brivavio.fpCheckZero", "3");
			assertEquals(0, ok.m_in.m_rCode, ok.getLastError());
			ArcCall refused = put(c, "ARC1", "many", manyZeros, "brivavio.fpCheckZero", "3");
			assertEquals(3, refused.m_in.m_rCode);
			assertEquals(515, refused.m_srvrR1);
			// The refused put still reports a key, but no file may remain under it.
			assertFalse(new File(base, key(refused)).exists());

			assertArrayEquals(fewZeros, get(c, s, "ARC1", key(ok), "brivavio.frCheckZero", "3"));
			ArcCall plain = put(c, "ARC1", "plain", manyZeros, "", "");
			assertEquals(0, plain.m_in.m_rCode, plain.getLastError());
			// plain was stored unfiltered with five zeros, so reading it through frCheckZero with
			// "3" gives null, while a get with no filter returns it whole.
			assertNull(get(c, s, "ARC1", key(plain), "brivavio.frCheckZero", "3"));
			assertArrayEquals(manyZeros, get(c, s, "ARC1", key(plain), "", ""));
			// The two puts use distinct ids and must get distinct keys.
			assertNotEquals(key(ok), key(plain));
			c.close();
		}
	}

	/** A list put whose first file has its own retention ($RETENTION$) and the second none: the second is not committed. */
	@Test
	void aRetentionOfOneFileOfAListPutStaysWithIt() throws Exception
	{
		File base = tmp.resolve("ret").toFile();
		base.mkdirs();
		try (TestServer s = TestServer.start(fsAgent("ARC1", base, POOL)))
		{
			ArcCall a = new ArcCall(connect(s));
			asysParmList l = new asysParmList();
			for (int i = 0; i < 2; i++)
			{
				asysParmFile pf = new asysParmFile();
				pf.m_uniqueId = "ret" + i;
				l.add(pf);
			}
			((asysParmFile)l.get(0)).m_filters = "$RETENTION$";
			((asysParmFile)l.get(0)).m_filterParms = Long.toString(System.currentTimeMillis() / 1000 + 3600);
			// The first PUTFILES call, with 0 as its third argument, sends only the list without
			// data; the list it gets back is what the second call, with 4, sends again with the
			// data attached.
			assertEquals(0, a.send("ARC1", asysCmnd.DATA_PUTFILES, 0, null, l, ""), a.getLastError());
			l = (asysParmList)a.m_in.m_data;
			// Each item gets the single byte 'x', with m_size set to match the stream's length.
			for (int i = 0; i < 2; i++)
			{
				((asysParmFile)l.get(i)).m_size = 1;
				((asysParmFile)l.get(i)).setStream(new ByteArrayInputStream(new byte[] { 'x' }));
			}
			assertEquals(0, a.send("ARC1", asysCmnd.DATA_PUTFILES, 4, null, l, ""), a.getLastError());
			l = (asysParmList)a.m_in.m_data;
			// Only the first file, the one whose filters carried $RETENTION$, loses owner write;
			// the second keeps it.
			assertFalse(Files.getPosixFilePermissions(new File(base, ((asysParmFile)l.get(0)).m_key).toPath()).contains(PosixFilePermission.OWNER_WRITE));
			assertTrue(Files.getPosixFilePermissions(new File(base, ((asysParmFile)l.get(1)).m_key).toPath()).contains(PosixFilePermission.OWNER_WRITE));
		}
	}

	/** A retention update (116) to 0 is answered. */
	@Test
	void aZeroRetentionUpdateIsAnswered() throws Exception
	{
		File base = tmp.resolve("zero").toFile();
		base.mkdirs();
		try (TestServer s = TestServer.start(fsAgent("ARC1", base, POOL)))
		{
			asysConnectData c = connect(s);
			ArcCall p = put(c, "ARC1", "z", "no retention".getBytes(), "", "");
			asysParmFile rf = new asysParmFile();
			rf.m_key = key(p);
			ArcCall a = new ArcCall(c);
			// The text argument "0" asks for no retention, and the call must still return 0; the
			// put's own result is not checked.
			assertEquals(0, a.send("ARC1", asysCmnd.DATA_UPDRETENTION, 0, null, rf, "0"));
			c.close();
		}
	}

	/** A stream that gives the data in short reads is finalized whole. */
	@Test
	void aShortReadingStreamIsFinalizedWhole() throws Exception
	{
		asysParmFile f = new asysParmFile();
		// SequenceInputStream hands out "ab" and "cd" from separate streams, so one read returns
		// at most two bytes, and finalizeFile must keep reading until m_size, 4 bytes, is reached.
		f.setStream(new SequenceInputStream(new ByteArrayInputStream("ab".getBytes()), new ByteArrayInputStream("cd".getBytes())));
		f.m_size = 4;
		// finalizeFile writes to m_localFile; err collects the message shown if it returns false.
		f.m_localFile = tmp.resolve("short").toString();
		StringBuffer err = new StringBuffer();
		assertTrue(f.finalizeFile(err), err.toString());
		assertEquals("abcd", new String(Files.readAllBytes(tmp.resolve("short"))));
	}

	/** An existence check after a volume inventory keeps the inventory and sets each file's result. */
	@Test
	void filesExistAfterInventoryKeepsTheFiles() throws Exception
	{
		File base = tmp.resolve("inv").toFile();
		base.mkdirs();
		try (TestServer s = TestServer.start(fsAgent("ARC1", base, POOL)))
		{
			asysConnectData c = connect(s);
			String key = key(put(c, "ARC1", "inv", "four".getBytes(), "", ""));
			asysArchiveFileColl coll = new asysArchiveFileColl(c, false);
			// The inventory loads the collection with the one file in the key's hash folder, the
			// part of the key before '/'.
			assertEquals(0, coll.getVolumeInventory("", "ARC1", key.substring(0, key.indexOf('/'))), coll.getLastError());
			assertEquals(1, coll.getCollCount());
			// filesExist works on the collection already loaded: it must keep the single entry
			// rather than clear or duplicate it, and set that entry's existence and its size, 4
			// for "four".
			assertEquals(0, coll.filesExist("", "ARC1"), coll.getLastError());
			assertEquals(1, coll.getCollCount());
			asysArchiveFile f = (asysArchiveFile)coll.getCollObject(0);
			assertEquals(key, f.m_filekey);
			assertTrue(f.exist());
			assertEquals(4, f.m_fileSize);
			c.close();
		}
	}
}
