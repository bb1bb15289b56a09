/*
 * Starts a server in a child JVM, runs asysScript in its folder on a bundled script with the
 * server's address and the OPER user, and checks that the run exits with 0 and prints lines for
 * both the CONTROL and COMM agents.
 */
package com.melrelix.apis;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.test.TestServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** asysScript file.js args runs a script that lists the agents of the running server. */
public class ApisScriptTest
{
	@Test
	public void scriptListsAgents() throws Exception
	{
		try (TestServer s = TestServer.start(""))
		{
			// Written before the tool starts, in the folder the tool runs in.
			Files.write(s.dir.resolve("xsyscontrol"), "OPER=secret\n".getBytes(StandardCharsets.ISO_8859_1));
			Path script = Paths.get(ApisScriptTest.class.getResource("/apis/agents.js").toURI());
			TestServer.Result r = s.tool("com.melrelix.apis.asysScript", script.toString(),
				"127.0.0.1", Integer.toString(s.port), "OPER", "secret");
			// The message gives the exit code and the whole output on failure.
			assertEquals(0, r.code, r.toString());
			assertTrue(r.out.contains("agent CONTROL CONTROL"), r.toString());
			assertTrue(r.out.contains("agent COMM COMM"), r.toString());
		}
	}
}
