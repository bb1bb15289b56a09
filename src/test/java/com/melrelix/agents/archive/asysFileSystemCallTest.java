/*
 * Calls asysFileSystemCall.main on a JUnit temporary directory with System.out captured, then
 * reads the number after "::" on each printed line. The first run compares bytes with File's space
 * figures; the second run, with "true", checks kilobytes.
 */
package com.melrelix.agents.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** "asysFileSystemCall <path> [true]" prints total, used and free space. */
class asysFileSystemCallTest
{
	@TempDir
	Path dir;

	private String[] run(String... args)
	{
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			asysFileSystemCall.main(args);
		}
		finally
		{
			// Restored in finally, so a throwing main still leaves later output on the real
			// stream.
			System.setOut(old);
		}
		// \R matches any line break, so both \n and \r\n output split into lines.
		return out.toString().split("\\R");
	}

	private static long value(String line)
	{
		return Long.parseLong(line.substring(line.indexOf("::") + 2).trim());
	}

	@Test
	void printsTotalUsedAndFreeInBytesAndKilobytes()
	{
		File f = dir.toFile();
		String[] bytes = run(f.getPath());
		assertEquals("STORAGE PATH :: " + f.getPath(), bytes[0]);
		long total = value(bytes[1]), used = value(bytes[2]), free = value(bytes[3]);
		assertEquals(f.getTotalSpace(), total);
		assertEquals(total, used + free);
		// Free space can change between main's read and this one, so it only has to agree within
		// 64 MB; the kilobyte check allows the same margin, 64 × 1024 KB.
		assertTrue(Math.abs(f.getFreeSpace() - free) < 64L * 1024 * 1024);

		String[] kb = run(f.getPath(), "true");
		assertEquals(total / 1024L, value(kb[1]));
		assertTrue(Math.abs(free / 1024L - value(kb[3])) < 64L * 1024);
	}
}
