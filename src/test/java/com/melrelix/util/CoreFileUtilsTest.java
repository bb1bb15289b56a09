package com.melrelix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * asysFileUtils moves a folder into another.
 */
public class CoreFileUtilsTest
{
	// a target file of the same length but other content is replaced by the source
	@Test
	public void moveDirReplacesTargetOfSameLength() throws Exception
	{
		Path src = Files.createTempDirectory("core-files-src"), dst = Files.createTempDirectory("core-files-dst");
		Files.write(src.resolve("a.txt"), "new".getBytes());
		Files.write(dst.resolve("a.txt"), "old".getBytes());
		asysFileUtils.moveDir(src.toString(), dst.toString(), false);
		assertEquals("new", new String(Files.readAllBytes(dst.resolve("a.txt"))));
	}
}
