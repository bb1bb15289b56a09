// Stand-in for an archive gateway's HTTP server (the storage node that the HTTP and HCP archive
// media, HTTPInterface and HCPInterface, talk to), which can't be had here. It stores the objects
// as files under a folder: PUT (any ?retention= query; parent folders are made as needed) answers
// 201, or 409 when the object exists; GET answers 200, or 206 for a "Range: bytes=a-b"; HEAD on an
// object or folder answers 200 with Content-Length, and on "/" also the X-ArcTotalCapacity and
// X-ArcAvailableCapacity headers; DELETE answers 200, or 403 while the object's retention lasts;
// the retention of an object under fcfs_data, given on its PUT (?retention=...) or by a form POST
// "retention=..." on it, is written to fcfs_metadata/<the same path>/retention.txt, as a PUT there
// does: epoch seconds, -1 (for ever), or an offset from the object's store (A+) or from the
// setting (N+) such as N+1d+2h+30s (units y M w d h m s);
// GET /proc/statistics lists totalCapacityBytes, usedCapacityBytes and objectCount. Capacity is
// that of the file system under the folder. The folders fcfs_data and fcfs_metadata always exist.
//   java -cp target/classes archivegateway.ArchiveGatewayServer PORT FOLDER   (listens on 127.0.0.1)
package archivegateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArchiveGatewayServer
{
	private static final long[] UNITS = { 1, 60, 3600, 86400, 7 * 86400, 30 * 86400, 365 * 86400 };
	private File m_root;
	private HttpServer m_server;

	public ArchiveGatewayServer(int port, File root) throws Exception
	{
		m_root = root.getCanonicalFile();
		new File(m_root, "fcfs_data").mkdirs();
		new File(m_root, "fcfs_metadata").mkdirs();
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		m_server.createContext("/", this::handle);
		m_server.setExecutor(Executors.newFixedThreadPool(8));
		m_server.start();
	}

	public int getPort()
	{
		return m_server.getAddress().getPort();
	}

	public void stop()
	{
		m_server.stop(0);
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.err.println("usage: ArchiveGatewayServer PORT FOLDER");
			System.exit(1);
		}
		ArchiveGatewayServer s = new ArchiveGatewayServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("archive gateway on 127.0.0.1:" + s.getPort() + " storing to " + s.m_root);
	}

	private File toFile(String path) throws Exception
	{
		File f = new File(m_root, URLDecoder.decode(path, "UTF-8")).getCanonicalFile();
		if (!f.equals(m_root) && !f.getPath().startsWith(m_root.getPath() + File.separator))
			throw new SecurityException("outside of the store: " + path);
		return f;
	}

	private void handle(HttpExchange ex)
	{
		try
		{
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getRawPath();
			File f = toFile(path);
			if (method.equals("PUT"))
				put(ex, f, path);
			else if (method.equals("GET") && path.equals("/proc/statistics"))
				statistics(ex);
			else if (method.equals("GET"))
				get(ex, f);
			else if (method.equals("HEAD"))
				head(ex, f, path.equals("/"));
			else if (method.equals("DELETE"))
				delete(ex, f, path);
			else if (method.equals("POST"))
				post(ex, f, path);
			else
				reply(ex, 405, null);
		}
		catch (SecurityException e)
		{
			reply(ex, 403, null);
		}
		catch (Exception e)
		{
			reply(ex, 500, null);
		}
		finally
		{
			ex.close();
		}
	}

	private void reply(HttpExchange ex, int status, byte[] body)
	{
		try
		{
			ex.sendResponseHeaders(status, body == null ? -1 : body.length);
			if (body != null)
				ex.getResponseBody().write(body);
		}
		catch (Exception e)
		{
		}
	}

	private void put(HttpExchange ex, File f, String path) throws Exception
	{
		if (f.exists())
		{
			drain(ex.getRequestBody());
			reply(ex, 409, null);
			return;
		}
		store(ex.getRequestBody(), f);
		String query = ex.getRequestURI().getRawQuery();
		if (query != null && query.startsWith("retention="))
			setRetention(path, query.substring(10));
		reply(ex, 201, null);
	}

	private void setRetention(String path, String retention) throws Exception
	{
		if (path.indexOf("fcfs_data") < 0)
			return;
		File meta = toFile(path.replaceFirst("fcfs_data", "fcfs_metadata") + "/retention.txt");
		meta.delete();
		store(new ByteArrayInputStream(retention.getBytes("ISO-8859-1")), meta);
	}

	private synchronized void store(InputStream in, File f) throws Exception
	{
		f.getParentFile().mkdirs();
		File tmp = new File(f.getPath() + ".part");
		OutputStream out = new FileOutputStream(tmp);
		try
		{
			copy(in, out, Long.MAX_VALUE);
		}
		finally
		{
			out.close();
		}
		if (!tmp.renameTo(f))
		{
			tmp.delete();
			throw new Exception("can't store " + f);
		}
	}

	private void get(HttpExchange ex, File f) throws Exception
	{
		if (!f.isFile())
		{
			reply(ex, 404, null);
			return;
		}
		long size = f.length();
		long start = 0;
		long end = size - 1;
		int status = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes="))
		{
			String[] se = range.substring(6).split("-", 2);
			start = Long.parseLong(se[0].trim());
			if (se.length > 1 && se[1].trim().length() > 0)
				end = Math.min(Long.parseLong(se[1].trim()), size - 1);
			if (start > end || start >= size)
			{
				ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
				reply(ex, 416, null);
				return;
			}
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
		}
		long len = end - start + 1;
		ex.sendResponseHeaders(status, len == 0 ? -1 : len);
		if (len > 0)
		{
			RandomAccessFile raf = new RandomAccessFile(f, "r");
			try
			{
				raf.seek(start);
				copy(new FileInputStream(raf.getFD()), ex.getResponseBody(), len);
			}
			finally
			{
				raf.close();
			}
		}
	}

	private void head(HttpExchange ex, File f, boolean root) throws Exception
	{
		if (!f.exists())
		{
			reply(ex, 404, null);
			return;
		}
		if (root)
		{
			ex.getResponseHeaders().set("X-ArcTotalCapacity", Long.toString(m_root.getTotalSpace()));
			ex.getResponseHeaders().set("X-ArcAvailableCapacity", Long.toString(m_root.getUsableSpace()));
		}
		ex.getResponseHeaders().set("Content-Length", Long.toString(f.isFile() ? f.length() : 0));
		ex.sendResponseHeaders(200, -1);
	}

	private synchronized void delete(HttpExchange ex, File f, String path) throws Exception
	{
		if (!f.isFile())
			reply(ex, 404, null);
		else if (retainedUntil(f, path) > System.currentTimeMillis())
			reply(ex, 403, null);
		else if (f.delete())
			reply(ex, 200, null);
		else
			reply(ex, 403, null);
	}

	/** The end of an object's retention in milliseconds; 0 where none was set. */
	private long retainedUntil(File f, String path) throws Exception
	{
		if (path.indexOf("fcfs_data") < 0)
			return 0;
		File meta = toFile(path.replaceFirst("fcfs_data", "fcfs_metadata") + "/retention.txt");
		if (!meta.isFile())
			return 0;
		String r = new String(Files.readAllBytes(meta.toPath()), "ISO-8859-1").trim();
		if (r.equals("-1"))
			return Long.MAX_VALUE;
		if (!r.startsWith("A+") && !r.startsWith("N+"))
			return Long.parseLong(r) * 1000L;
		long until = r.startsWith("A") ? f.lastModified() : meta.lastModified();
		Matcher m = Pattern.compile("(\\d+)([yMwdhms])").matcher(r);
		while (m.find())
			until += Long.parseLong(m.group(1)) * 1000L * UNITS["smhdwMy".indexOf(m.group(2))];
		return until;
	}

	private void post(HttpExchange ex, File f, String path) throws Exception
	{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		copy(ex.getRequestBody(), bo, Long.MAX_VALUE);
		String retention = null;
		String[] pairs = bo.toString("ISO-8859-1").split("&");
		for (int i = 0; i < pairs.length; i++)
			if (pairs[i].startsWith("retention="))
				retention = URLDecoder.decode(pairs[i].substring(10), "UTF-8");
		if (retention == null)
		{
			reply(ex, 400, null);
			return;
		}
		if (!f.isFile())
		{
			reply(ex, 404, null);
			return;
		}
		setRetention(path, retention);
		reply(ex, 200, null);
	}

	private void statistics(HttpExchange ex) throws Exception
	{
		long total = m_root.getTotalSpace();
		long used = total - m_root.getUsableSpace();
		String body = "<statistics\n"
			+ "    totalCapacityBytes=\"" + total + "\"\n"
			+ "    usedCapacityBytes=\"" + used + "\"\n"
			+ "    objectCount=\"" + count(new File(m_root, "fcfs_data")) + "\"\n"
			+ "/>\n";
		ex.getResponseHeaders().set("Content-Type", "text/xml");
		reply(ex, 200, body.getBytes("UTF-8"));
	}

	private long count(File dir)
	{
		long n = 0;
		File[] list = dir.listFiles();
		for (int i = 0; list != null && i < list.length; i++)
			n += list[i].isDirectory() ? count(list[i]) : 1;
		return n;
	}

	private static void drain(InputStream in) throws Exception
	{
		byte[] b = new byte[8192];
		while (in.read(b) != -1)
			;
	}

	private static void copy(InputStream in, OutputStream out, long max) throws Exception
	{
		byte[] b = new byte[8192];
		long left = max;
		int n;
		while (left > 0 && (n = in.read(b, 0, (int)Math.min(b.length, left))) != -1)
		{
			out.write(b, 0, n);
			left -= n;
		}
	}
}
