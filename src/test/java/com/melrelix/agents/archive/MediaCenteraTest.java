package com.melrelix.agents.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysTransact;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Each content-addressed storage media against the stand-in SDK (a pool in a folder): a
 * single put, a list put (one clip for the batch media but the shredding one), gets of single and bundled files (whole blob,
 * partial blob read where BLOBPARTIALREAD is set, else the cached bundle cut by shredding), a new
 * retention (116) that then holds off a delete, and a delete (audited where AUDITEDDELETE is set).
 */
public class MediaCenteraTest
{
	static int clips(Path pool)
	{
		return new File(pool.toString()).list((d, n) -> n.endsWith(".clip")).length;
	}

	@ParameterizedTest
	@ValueSource(strings = { "EMCCentera", "EMCCenteraBatch", "EMCCenteraBatchCache", "EMCCenteraBatchCacheDirect",
		"EMCCenteraBatchCacheDirectAVIVAFN", "EMCCenteraBatchCacheShred" })
	public void putGetRetentionDelete(String media) throws Exception
	{
		boolean oneClip = media.contains("Batch") && !media.endsWith("Shred");
		boolean audited = Arrays.asList("EMCCenteraBatch", "EMCCenteraBatchCacheDirect", "EMCCenteraBatchCacheShred").contains(media);
		boolean retention = media.contains("BatchCache");
		boolean partial = media.endsWith("Direct") || media.endsWith("Shred");
		Path pool = Files.createTempDirectory("media-pool");
		try (MediaClient c = new MediaClient("<DEVICEIF CLASS=\"com.melrelix.agents.archive.asysAgentArMedia" + media
			+ "\" BASEDIR=\"work\" TEMPDIR=\"work/tmp\" POOLADDRLIST=\"" + pool + "\" AUDITEDDELETE=\"TRUE\" BLOBPARTIALREAD=\"" + partial + "\"/>"))
		{
			asysTransact put = c.put(MediaClient.file("E1", "hello centera"));
			assertEquals(0, put.m_rCode, put.m_errMsg + "\n" + c.server.log());
			assertEquals(1, clips(pool));
			String key = ((asysParmFile)put.m_data).m_key;
			asysParmFile get = MediaClient.key(key, c.local("got1"));
			get.m_uniqueId = "E1";
			get.m_size = 13;
			asysTransact res = c.transact(asysCmnd.DATA_GETFILE, 0, get, null);
			assertEquals(0, res.m_rCode, res.m_errMsg);
			assertEquals("hello centera", c.read(get));

			asysParmList files = new asysParmList();
			files.add(MediaClient.file("E2", "first of two"));
			files.add(MediaClient.file("E3", "second of two"));
			put = c.put(files);
			assertEquals(0, put.m_rCode, put.m_errMsg + "\n" + c.server.log());
			assertEquals(oneClip ? 2 : 3, clips(pool));
			asysParmList keys = (asysParmList)put.m_data;
			for (int i = 1; i >= 0; i--)
			{
				asysParmFile pf = (asysParmFile)keys.get(i);
				get = MediaClient.key(pf.m_key, c.local("bundled" + i));
				get.m_uniqueId = pf.m_uniqueId;
				get.m_size = pf.m_size;
				res = c.transact(asysCmnd.DATA_GETFILE, 0, get, null);
				assertEquals(0, res.m_rCode, res.m_errMsg);
				assertEquals(i == 0 ? "first of two" : "second of two", c.read(get));
			}
			// a list get (102) answers the list
			asysParmList gets = new asysParmList();
			for (int i = 0; i < 2; i++)
			{
				asysParmFile pf = (asysParmFile)keys.get(i);
				get = MediaClient.key(pf.m_key, c.local("listed" + i));
				get.m_uniqueId = pf.m_uniqueId;
				get.m_size = pf.m_size;
				gets.add(get);
			}
			res = c.transact(asysCmnd.DATA_GETFILES, 0, gets, null);
			assertEquals(0, res.m_rCode, res.m_errMsg);
			assertEquals("first of two", c.read((asysParmFile)gets.get(0)));
			assertEquals("second of two", c.read((asysParmFile)gets.get(1)));

			if (retention)
			{
				asysTransact upd = c.transact(asysCmnd.DATA_UPDRETENTION, 0, MediaClient.key(key, ""), null, "3600");
				assertEquals(0, upd.m_rCode, upd.m_errMsg);
				res = c.transact(asysCmnd.DATA_DELETEFILE, 0, MediaClient.key(upd.m_descr, ""), null);
				assertNotEquals(0, res.m_rCode);
			}

			res = c.transact(asysCmnd.DATA_DELETEFILE, 0, MediaClient.key(key, ""), null);
			assertEquals(0, res.m_rCode, res.m_errMsg);
			assertEquals(audited, pool.resolve("audit.log").toFile().exists());
		}
	}

	/** A list get (102) of a bundled file, then of a file stored alone: the lone file comes whole, not cut at the other's offset. */
	@ParameterizedTest
	@ValueSource(strings = { "EMCCenteraBatchCache", "EMCCenteraBatchCacheDirectAVIVAFN" })
	void listGetOfABundledThenALoneFile(String media) throws Exception
	{
		Path pool = Files.createTempDirectory("media-pool");
		try (MediaClient c = new MediaClient("<DEVICEIF CLASS=\"com.melrelix.agents.archive.asysAgentArMedia" + media
			+ "\" BASEDIR=\"work\" TEMPDIR=\"work/tmp\" POOLADDRLIST=\"" + pool + "\"/>"))
		{
			asysTransact put = c.put(MediaClient.file("L1", "stored alone"));
			assertEquals(0, put.m_rCode, put.m_errMsg);
			asysParmFile lone = (asysParmFile)put.m_data;
			asysParmList files = new asysParmList();
			files.add(MediaClient.file("L2", "first of two"));
			files.add(MediaClient.file("L3", "second of two"));
			put = c.put(files);
			assertEquals(0, put.m_rCode, put.m_errMsg);
			asysParmList gets = new asysParmList();
			for (asysParmFile pf : new asysParmFile[] { (asysParmFile)((asysParmList)put.m_data).get(1), lone })
			{
				asysParmFile get = MediaClient.key(pf.m_key, c.local("got" + pf.m_uniqueId));
				get.m_uniqueId = pf.m_uniqueId;
				get.m_size = pf.m_size;
				gets.add(get);
			}
			asysTransact res = c.transact(asysCmnd.DATA_GETFILES, 0, gets, null);
			assertEquals(0, res.m_rCode, res.m_errMsg);
			assertEquals("stored alone", c.read((asysParmFile)gets.get(1)));
		}
	}

	/** With BLOBPARTIALREAD, the get of the second of two bundled files reads its part of the clip alone. */
	@Test
	void aPartialReadGetsTheBundledFileAlone() throws Exception
	{
		Path pool = Files.createTempDirectory("media-pool");
		try (MediaClient c = new MediaClient("<DEVICEIF CLASS=\"com.melrelix.agents.archive.asysAgentArMediaEMCCenteraBatchCacheDirectAVIVAFN\" BASEDIR=\"work\" TEMPDIR=\"work/tmp\" POOLADDRLIST=\"" + pool + "\" BLOBPARTIALREAD=\"TRUE\"/>"))
		{
			asysParmList files = new asysParmList();
			files.add(MediaClient.file("P1", "first of two"));
			files.add(MediaClient.file("P2", "second of two"));
			asysTransact put = c.put(files);
			assertEquals(0, put.m_rCode, put.m_errMsg);
			asysParmFile pf = (asysParmFile)((asysParmList)put.m_data).get(1);
			asysParmFile get = MediaClient.key(pf.m_key, c.local("got"));
			get.m_uniqueId = pf.m_uniqueId;
			get.m_size = pf.m_size;
			asysTransact res = c.transact(asysCmnd.DATA_GETFILE, 0, get, null);
			assertEquals(0, res.m_rCode, res.m_errMsg);
			assertEquals("second of two", c.read(get));
		}
	}

	/** A list put of one file, then its delete: the batch clip counts one file, so the clip goes. */
	@Test
	void deletingTheOnlyFileOfABatchClipDeletesTheClip() throws Exception
	{
		Path pool = Files.createTempDirectory("media-pool");
		try (MediaClient c = new MediaClient("<DEVICEIF CLASS=\"com.melrelix.agents.archive.asysAgentArMediaEMCCenteraBatchCacheDirect\" BASEDIR=\"work\" TEMPDIR=\"work/tmp\" POOLADDRLIST=\"" + pool + "\"/>"))
		{
			asysParmList files = new asysParmList();
			files.add(MediaClient.file("D1", "the only file"));
			asysTransact put = c.put(files);
			assertEquals(0, put.m_rCode, put.m_errMsg);
			String key = ((asysParmFile)((asysParmList)put.m_data).get(0)).m_key;
			asysTransact res = c.transact(asysCmnd.DATA_DELETEFILE, 0, MediaClient.key(key, ""), null);
			assertEquals(0, res.m_rCode, res.m_errMsg);
			assertEquals(0, clips(pool));
		}
	}

	/** A put whose write meets the reconnect error on its only attempt (one pool address, its folder gone) is answered as failed. */
	@Test
	void aPutWhosePoolIsUnreachableOnTheLastAttemptFails() throws Exception
	{
		Path pool = Files.createTempDirectory("media-pool");
		try (MediaClient c = new MediaClient("<DEVICEIF CLASS=\"com.melrelix.agents.archive.asysAgentArMediaEMCCentera\" BASEDIR=\"work\" TEMPDIR=\"work/tmp\" POOLADDRLIST=\"" + pool + "\"/>"))
		{
			Files.move(pool, pool.resolveSibling(pool.getFileName() + "-gone"));
			asysTransact put = c.put(MediaClient.file("U1", "not stored"));
			assertNotEquals(0, put.m_rCode, "answered " + ((asysParmFile)put.m_data).m_key);
		}
	}

	/** A list get (102) of eleven files whose first has no clip is answered once, as a failure: each ten jobs joined are checked. */
	@Test
	void aListGetWithAFailedFileInTheFirstTenIsAnsweredOnce() throws Exception
	{
		Path pool = Files.createTempDirectory("media-pool");
		try (MediaClient c = new MediaClient("<DEVICEIF CLASS=\"com.melrelix.agents.archive.asysAgentArMediaEMCCentera\" BASEDIR=\"work\" TEMPDIR=\"work/tmp\" POOLADDRLIST=\"" + pool + "\"/>"))
		{
			String key = ((asysParmFile)c.put(MediaClient.file("F1", "stored")).m_data).m_key;
			asysParmList gets = new asysParmList();
			for (int i = 0; i < 11; i++)
				gets.add(MediaClient.key(i == 0 ? "NOCLIP" : key, c.local("got" + i)));
			assertNotEquals(0, c.transact(asysCmnd.DATA_GETFILES, 0, gets, null).m_rCode);
			// the next request waits for the list get to end; a second answer would come back and be logged as not routed
			c.transact(asysCmnd.DATA_GETFILE, 0, MediaClient.key(key, c.local("after")), null);
			assertFalse(c.server.log().contains("cannot be routed"), c.server.log());
		}
	}

	/** A list get (102) whose get filter cannot be loaded is answered once, with the filter's error; a second answer could lose the first, hence the timeout. */
	@Test
	@Timeout(60)
	void aListGetWhoseFilterRejectsAFileIsAnsweredOnce() throws Exception
	{
		Path pool = Files.createTempDirectory("media-pool");
		try (MediaClient c = new MediaClient("<DEVICEIF CLASS=\"com.melrelix.agents.archive.asysAgentArMediaEMCCentera\" BASEDIR=\"work\" TEMPDIR=\"work/tmp\" POOLADDRLIST=\"" + pool + "\"/>"))
		{
			asysParmFile get = MediaClient.key(((asysParmFile)c.put(MediaClient.file("G1", "stored")).m_data).m_key, c.local("got"));
			get.m_filters = "com.melrelix.NoSuchFilter";
			asysParmList gets = new asysParmList();
			gets.add(get);
			assertEquals(513, c.transact(asysCmnd.DATA_GETFILES, 0, gets, null).m_reason1);
			// a second answer would come back to the agent, be run again and logged as not routed, without end
			Thread.sleep(1000);
			assertFalse(c.server.log().contains("cannot be routed"), "answered again");
		}
	}

	/** A control (117) setting a retention not longer than the clip's is refused, and no second clip is written. */
	@Test
	void aShorterRetentionIsRefusedAndTheClipKept() throws Exception
	{
		Path pool = Files.createTempDirectory("media-pool");
		try (MediaClient c = new MediaClient("<DEVICEIF CLASS=\"com.melrelix.agents.archive.asysAgentArMediaEMCCentera\" BASEDIR=\"work\" TEMPDIR=\"work/tmp\" POOLADDRLIST=\"" + pool + "\" RETENTION=\"3600\"/>"))
		{
			asysParmFile pf = MediaClient.key(((asysParmFile)c.put(MediaClient.file("R1", "kept")).m_data).m_key, "");
			pf.m_filters = "$RETENTION$";
			pf.m_filterParms = "1";
			assertNotEquals(0, c.transact(asysCmnd.DATA_CONTROLFILE, 0, pf, null).m_rCode);
			assertEquals(1, clips(pool));
		}
	}
}
