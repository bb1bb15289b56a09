package com.melrelix.agents.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysTransact;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** media job 2: the content-addressed storage media against the stand-in SDK (a pool in a folder). */
public class MediaCenteraTest
{
	static int clips(Path pool)
	{
		return new File(pool.toString()).list((d, n) -> n.endsWith(".clip")).length;
	}

	@ParameterizedTest
	@ValueSource(strings = { "EMCCentera", "EMCCenteraBatch", "EMCCenteraBatchCache", "EMCCenteraBatchCacheDirect",
		"EMCCenteraBatchCacheDirectAVIVAFN", "EMCCenteraBatchCacheShred" })
	public void putGetDelete(String media) throws Exception
	{
		Path pool = Files.createTempDirectory("media-pool");
		try (MediaClient c = new MediaClient("<DEVICEIF CLASS=\"com.melrelix.agents.archive.asysAgentArMedia" + media
			+ "\" BASEDIR=\"work\" TEMPDIR=\"work/tmp\" POOLADDRLIST=\"" + pool + "\"/>"))
		{
			asysTransact put = c.put(MediaClient.file("E1", "hello centera"));
			assertEquals(0, put.m_rCode, put.m_errMsg + "\n" + c.server.log());
			assertEquals(1, clips(pool));
			String key = ((asysParmFile)put.m_data).m_key;
			asysParmFile get = MediaClient.key(key, c.local("got1"));
			asysTransact res = c.transact(101, 0, get, null);
			assertEquals(0, res.m_rCode, res.m_errMsg);
			assertEquals("hello centera", c.read(get));
			res = c.transact(105, 0, MediaClient.key(key, ""), null);
			assertEquals(0, res.m_rCode, res.m_errMsg);
			assertEquals(0, clips(pool));
		}
	}
}
