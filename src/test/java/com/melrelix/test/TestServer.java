package com.melrelix.test;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Shared test helper: runs the whole server (asysStartup conf.xml AUTOSTART) in a child JVM.
 *
 * <pre>
 * try (TestServer s = TestServer.start("&lt;AGENT NAME=\"DATA\" .../&gt;")) {
 *     int port = s.port;            // COMM listens on 127.0.0.1:port
 *     Path dir = s.dir;             // the temp folder: conf.xml, log/server.log, server.out
 *     TestServer.Result r = s.tool("com.melrelix.agents.asysStatus", "-info", "-s", "127.0.0.1", "-p", "" + port);
 * }                                 // close(): asysStop, wait for the exit, else destroy
 * </pre>
 *
 * start(agents) writes dir/conf.xml with SERVER (asysLogWriterFile to log/server.log, LEVEL 1)
 * and LOCALAGENTS holding the COMM agent on a free 127.0.0.1 port plus the caller's AGENT XML;
 * start(server, agents, sockets) adds XML inside SERVER and attributes to COMM's SOCKETS element
 * (e.g. NONBLOCKING="YES"); start(dir, server, agents, sockets) uses a folder the caller prepared
 * (files that agents read at start). The folder gets the repository's key file of the stored user
 * passwords, xsyspwkey, unless it has one. The child JVM runs with the test class path and working folder dir;
 * start returns once the port answers. Its stdout/stderr go to dir/server.out.
 */
public class TestServer implements AutoCloseable
{
	public final Path dir;
	public final int port;
	public final Process process;

	/** Exit code (-1 on timeout) and the output of a tool run. */
	public static class Result
	{
		public final int code;
		public final String out;
		Result(int code, String out) { this.code = code; this.out = out; }
		public String toString() { return "rc=" + code + "\n" + out; }
	}

	private TestServer(Path dir, int port, Process process)
	{
		this.dir = dir;
		this.port = port;
		this.process = process;
	}

	public static TestServer start(String agentsXml) throws Exception
	{
		return start("", agentsXml, "");
	}

	public static TestServer start(String serverXml, String agentsXml, String socketsAttrs) throws Exception
	{
		return start(Files.createTempDirectory("asys-server"), serverXml, agentsXml, socketsAttrs);
	}

	/** As above, in a folder the caller made (and may have filled with files the agents read at start). */
	public static TestServer start(Path dir, String serverXml, String agentsXml, String socketsAttrs) throws Exception
	{
		Files.createDirectories(dir.resolve("log"));
		if (!Files.exists(dir.resolve("xsyspwkey")))
			Files.copy(Path.of("xsyspwkey"), dir.resolve("xsyspwkey"));
		int port;
		try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
		{
			port = ss.getLocalPort();
		}
		String conf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<XVARM>\n"
			+ "  <SERVER>\n"
			+ "    <LOGWRITER CLASS=\"com.melrelix.agents.asysLogWriterFile\" LEVEL=\"1\">\n"
			+ "      <LOGFILE NAME=\"log/server.log\"/>\n"
			+ "    </LOGWRITER>\n" + serverXml + "\n  </SERVER>\n"
			+ "  <LOCALAGENTS>\n"
			+ "    <AGENT NAME=\"COMM\" TYPE=\"COMM\" CLASS=\"com.melrelix.agents.comm.asysAgentComm\" MSGFILE=\"msg/comm.mc\">\n"
			+ "      <SOCKETS PORT=\"" + port + "\" HOSTNAME=\"127.0.0.1\" " + socketsAttrs + "/>\n"
			+ "    </AGENT>\n" + agentsXml + "\n  </LOCALAGENTS>\n</XVARM>\n";
		Files.write(dir.resolve("conf.xml"), conf.getBytes(StandardCharsets.UTF_8));

		Process p = java(dir, "com.melrelix.agents.asysStartup", "conf.xml", "AUTOSTART")
			.redirectOutput(dir.resolve("server.out").toFile()).start();
		TestServer s = new TestServer(dir, port, p);
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroyForcibly));
		long end = System.currentTimeMillis() + 30000;
		while (true)
		{
			try (Socket so = new Socket())
			{
				so.connect(new InetSocketAddress("127.0.0.1", port), 1000);
				return s;
			}
			catch (IOException e)
			{
				if (!p.isAlive() || System.currentTimeMillis() > end)
				{
					p.destroyForcibly();
					throw new IllegalStateException("server did not start on port " + port + ":\n" + s.output());
				}
				Thread.sleep(200);
			}
		}
	}

	/** A command line "java -cp <test class path> mainClass args" with working folder dir, stderr joined to stdout. */
	public static ProcessBuilder java(Path dir, String mainClass, String... args)
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList(
			System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
			"-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
	}

	/** Runs a tool (a class with main) in a child JVM in dir; gives up after 60 s. */
	public static Result run(Path dir, String mainClass, String... args) throws Exception
	{
		Process p = java(dir, mainClass, args).start();
		byte[] out = p.getInputStream().readAllBytes();
		int code = p.waitFor(60, TimeUnit.SECONDS) ? p.exitValue() : -1;
		p.destroyForcibly();
		return new Result(code, new String(out, StandardCharsets.UTF_8));
	}

	/** Runs a tool in this server's folder. */
	public Result tool(String mainClass, String... args) throws Exception
	{
		return run(dir, mainClass, args);
	}

	/** The server's stdout/stderr so far. */
	public String output() throws IOException
	{
		Path f = dir.resolve("server.out");
		return Files.exists(f) ? new String(Files.readAllBytes(f), StandardCharsets.UTF_8) : "";
	}

	/** The server log (log/server.log) so far. */
	public String log() throws IOException
	{
		Path f = dir.resolve("log/server.log");
		return Files.exists(f) ? new String(Files.readAllBytes(f), StandardCharsets.UTF_8) : "";
	}

	/** asysStop 127.0.0.1 port; if the server is still up 20 s later, it is destroyed. */
	public void close() throws Exception
	{
		if (process.isAlive())
		{
			Process stop = java(dir, "com.melrelix.agents.asysStop", "127.0.0.1", Integer.toString(port)).start();
			stop.getInputStream().readAllBytes();
			stop.waitFor(20, TimeUnit.SECONDS);
			stop.destroyForcibly();
			if (!process.waitFor(20, TimeUnit.SECONDS))
				process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
	}
}
