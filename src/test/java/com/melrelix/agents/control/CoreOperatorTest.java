package com.melrelix.agents.control;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.oper.asysOperFiles;
import com.melrelix.apis.oper.asysOperMisc;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.test.TestServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * CONTROL's operator commands that rest on core classes: the operator password file
 * (asysPassword, file xsyscontrol) and reading a server text file as plain or Unicode text.
 */
public class CoreOperatorTest
{
	/**
	 * Value of row i from the last retrieveText; row 0 holds the encoding.
	 */
	private static String line(asysOperFiles f, int i)
	{
		return ((asysParmNameValue)f.m_list.m_items.elementAt(i)).m_value;
	}

	@Test
	public void textFilesAndOperatorPassword() throws Exception
	{
		try (TestServer s = TestServer.start(""))
		{
			// The operator password file in the server directory, one user=password line.
			Files.write(s.dir.resolve("xsyscontrol"), "oper=secret\n".getBytes(StandardCharsets.ISO_8859_1));
			Files.write(s.dir.resolve("plain.txt"), "first line\nsecond line\n".getBytes(StandardCharsets.US_ASCII));
			Files.write(s.dir.resolve("wide.txt"), "wide line\n".getBytes("Unicode")); // UTF-16 with its byte order mark

			// Logs in with the user and password written to the file above.
			asysConnectData c = new asysConnectData("127.0.0.1", s.port, "TEST", "oper", "secret");
			asysOperFiles f = new asysOperFiles(c, false);
			assertEquals(0, f.retrieveText(s.dir.resolve("plain.txt").toString(), 10), f.getLastError());
			assertEquals("", line(f, 0)); // row 0 tells the encoding: "" plain, "Unicode"
			assertEquals("first line", line(f, 1));
			assertEquals("second line", line(f, 2));
			assertEquals(0, f.retrieveText(s.dir.resolve("wide.txt").toString(), 10), f.getLastError());
			assertEquals("Unicode", line(f, 0));
			assertEquals("wide line", line(f, 1));

			// a changed password is kept in the file: the old one no longer passes
			asysOperMisc m = new asysOperMisc(c, false);
			assertEquals(0, m.changePswd("oper", "other"), m.getLastError());
			// The connection still sends the old password, so this call fails with 3.
			assertEquals(3, f.retrieveText(s.dir.resolve("plain.txt").toString(), 10));
			// With the new password on the connection the same call succeeds again.
			c.setNewPassword("other");
			assertEquals(0, f.retrieveText(s.dir.resolve("plain.txt").toString(), 10), f.getLastError());
			c.close();
		}
	}
}
