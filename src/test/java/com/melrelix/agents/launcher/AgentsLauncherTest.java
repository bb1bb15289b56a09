package com.melrelix.agents.launcher;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.apis.asysConnectSimple;
import com.melrelix.apis.oper.asysOperActivity;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.test.TestServer;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/**
 * Client connections made to the launcher's port are relayed to a COMM agent and
 * spread over its targets; a disabled target gets no new connection until it is enabled again;
 * the status shows each target and its relays.
 */
public class AgentsLauncherTest
{
	@Test
	public void relaysAndSpreadsConnections() throws Exception
	{
		try (TestServer target = TestServer.start(""))
		{
			int lport;
			// Binding port 0 gives a free port. The socket is closed so the launcher can open that
			// port.
			try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
			{
				lport = ss.getLocalPort();
			}
			String agent = "<AGENT NAME=\"LAUNCHER\" TYPE=\"LAUNCHER\" CLASS=\"com.melrelix.agents.launcher.asysAgentLauncher\" MSGFILE=\"msg/launcher.mc\">"
				+ "<SOCKETS PORT=\"" + lport + "\" DPORT=\"" + target.port + "\" DHOST=\"127.0.0.1,localhost\" COUNT=\"10\" PRECONNECT=\"FALSE\"/>"
				+ "<CHECKER ITERATION=\"1\" IDLETIME=\"1\"/></AGENT>";
			try (TestServer s = TestServer.start(agent))
			{
				asysOperActivity oper = new asysOperActivity(new asysConnectSimple("127.0.0.1", s.port, "test"), false);
				// Key of the target to switch: listen port, target port, host. The last argument
				// of activate is false to disable and true to enable.
				String disable = lport + ":" + target.port + ":127.0.0.1";

				// two clients through the launcher: one relay on each target
				asysOperActivity c1 = client(lport), c2 = client(lport);
				assertEquals("127.0.0.1,OK,1 localhost,OK,1", status(oper));

				// with 127.0.0.1 disabled the next client goes to localhost
				assertEquals(0, oper.activate("LAUNCHER", "status", disable, false));
				asysOperActivity c3 = client(lport);
				// The disabled target keeps its relay count of 1. The clients are never closed, so
				// their relays count in every later status.
				assertEquals("127.0.0.1,Disconnect,1 localhost,OK,2", status(oper));

				assertEquals(0, oper.activate("LAUNCHER", "status", disable, true));
				assertEquals("127.0.0.1,OK,1 localhost,OK,2", status(oper));
			}
		}
	}

	/** A SOCKETS entry without target ports opens no port and is left out of the status. */
	@Test
	public void entryWithoutTargetPortsIsLeftOut() throws Exception
	{
		int lport;
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			lport = ss.getLocalPort();
		}
		String agent = "<AGENT NAME=\"LAUNCHER\" TYPE=\"LAUNCHER\" CLASS=\"com.melrelix.agents.launcher.asysAgentLauncher\" MSGFILE=\"msg/launcher.mc\">"
			+ "<SOCKETS PORT=\"" + lport + "\" DPORT=\"1\" DHOST=\"127.0.0.1\" COUNT=\"10\" PRECONNECT=\"FALSE\"/>"
			+ "<SOCKETS PORT=\"" + lport + "\" DHOST=\"127.0.0.1\"/></AGENT>";
		try (TestServer s = TestServer.start(agent))
		{
			asysOperActivity oper = new asysOperActivity(new asysConnectSimple("127.0.0.1", s.port, "test"), false);
			assertEquals(0, oper.retrieve("LAUNCHER", "status", ""), oper.getLastError());
			// Both entries use the same PORT; only the one with a DPORT is listed.
			assertEquals(1, ((asysParmList)oper.m_data).count());
		}
	}

	// a client whose call reaches the target server's COMM agent through the launcher
	// (the launcher may start listening a little after COMM: a refused connection is tried again)
	private static asysOperActivity client(int port) throws Exception
	{
		// Up to 50 retries 200 ms apart, about 10 s. Any other code, or 11 on the last try, fails
		// the assertion.
		for (int i = 0; ; i++)
		{
			asysOperActivity a = new asysOperActivity(new asysConnectSimple("127.0.0.1", port, "test"), false);
			int rc = a.retrieve("COMM");
			if (rc == 11 && i < 50)
			{
				Thread.sleep(200);
				continue;
			}
			assertEquals(0, rc, a.getLastError());
			return a;
		}
	}

	private static String status(asysOperActivity oper)
	{
		assertEquals(0, oper.retrieve("LAUNCHER", "status", ""), oper.getLastError());
		// Only the first status row is read: host, state and relay count of targets 0 and 1.
		asysParmHashtable h = (asysParmHashtable)((asysParmList)oper.m_data).get(0);
		return h.getValue("launcherDHost_0_0") + " " + h.getValue("launcherDHost_1_0");
	}
}
