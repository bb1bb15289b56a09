package com.melrelix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.melrelix.test.TestServer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The hardware-signature tools: each prints the signature and writes it to xvarmsig.out in its
 * working folder.
 */
public class CoreHSFinderTest
{
	// IPv4 address of an interface with an Ethernet address, or null
	private static String ethernetIp() throws Exception
	{
		String ip = null;
		// Keeps the first IPv4 address found; the ip == null check stops later ones from replacing
		// it.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			if (ni.isUp() && !ni.isLoopback() && ni.getHardwareAddress() != null && ni.getHardwareAddress().length == 6)
				for (InetAddress a : Collections.list(ni.getInetAddresses()))
					if (a instanceof Inet4Address && ip == null)
						ip = a.getHostAddress();
		return ip;
	}

	// asysHSFinder reads the address from the output of ifconfig
	@Test
	public void hsFinderPrintsAndWritesSignature() throws Exception
	{
		// assumeTrue skips the test, rather than failing it, on machines without such an
		// interface.
		assumeTrue(ethernetIp() != null, "no Ethernet interface");
		Path dir = Files.createTempDirectory("asys-hs");
		TestServer.Result r = TestServer.run(dir, "com.melrelix.util.asysHSFinder");
		assertEquals(0, r.code, r.toString());
		Matcher m = Pattern.compile("EIMS Hardware Signature: (\\w+)").matcher(r.out);
		assertTrue(m.find(), r.out);
		// asysHSFinder ends the file with the platform line separator; zentaVo_2 below ends it
		// with "\r\n" on every platform.
		assertEquals(m.group(1) + System.lineSeparator(), Files.readString(dir.resolve("xvarmsig.out")));
	}

	// zentaVo_2 <ip> takes the hardware address of the interface holding ip (the loopback has none)
	@Test
	public void zentaVoPrintsAndWritesSignatureOfAnInterface() throws Exception
	{
		String ip = ethernetIp();
		assumeTrue(ip != null, "no Ethernet interface");

		Path dir = Files.createTempDirectory("asys-hs");
		TestServer.Result r = TestServer.run(dir, "zentaVo.zentaVo_2", ip);
		assertEquals(0, r.code, r.toString());
		Matcher m = Pattern.compile("Xvarm Hardware Signature: (\\w+)").matcher(r.out);
		assertTrue(m.find(), r.out);
		assertEquals(12, m.group(1).length(), r.out); // two characters a byte of the address
		assertEquals(m.group(1) + "\r\n", Files.readString(dir.resolve("xvarmsig.out")));
	}
}
