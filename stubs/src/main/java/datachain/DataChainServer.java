// Stand-in for the vendor's data-chain storage HTTP service that asysAgentArMediaDataChain talks to,
// which can't be had here. It keeps each object as a file under a folder, named by the id it hands out:
//   POST /file?user=U   multipart/form-data with a part "file": stores it, answers 200 with the new id
//   GET /file/<id>      answers 200 with the object (POST there with an X-SEC header does the same);
//                       "<id>,offset,length" answers that part of it; 404 when there is no such object
//   DELETE /data/<id>   answers 200, or 404 when there is no such object
//   java -cp target/classes datachain.DataChainServer PORT FOLDER   (listens on 127.0.0.1)
package datachain;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executors;

public class DataChainServer
{
	private File m_root;
	private HttpServer m_server;

	public DataChainServer(int port, File root) throws Exception
	{
		m_root = root.getCanonicalFile();
		m_root.mkdirs();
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
			System.err.println("usage: DataChainServer PORT FOLDER");
			System.exit(1);
		}
		DataChainServer s = new DataChainServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("DataChainServer on 127.0.0.1:" + s.getPort() + " storing to " + s.m_root);
	}

	private void handle(HttpExchange ex)
	{
		try
		{
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (method.equals("POST") && path.equals("/file"))
				store(ex, body);
			else if ((method.equals("GET") || method.equals("POST")) && path.startsWith("/file/"))
				fetch(ex, path.substring(6));
			else if (method.equals("DELETE") && path.startsWith("/data/"))
			{
				File f = object(path.substring(6));
				reply(ex, (f != null && f.delete()) ? 200 : 404, new byte[0]);
			}
			else
				reply(ex, 400, ("no such request: " + method + " " + path).getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			try { reply(ex, 500, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8)); } catch (Exception e2) { }
		}
		finally
		{
			ex.close();
		}
	}

	// the content of the part named "file" of a multipart/form-data body goes to a new object
	private void store(HttpExchange ex, byte[] body) throws Exception
	{
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = (type == null) ? -1 : type.indexOf("boundary=");
		if (b < 0)
		{
			reply(ex, 400, "multipart body expected".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] delim = ("--" + type.substring(b + 9).replace("\"", "").split(";")[0]).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0)
		{
			int head = pos + delim.length + 2;
			int end = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
			int next = indexOf(body, delim, head);
			if (end < 0 || next < 0)
				break;
			String headers = new String(body, head, end - head, StandardCharsets.ISO_8859_1);
			if (headers.matches("(?is).*content-disposition:[^\r\n]*name=\"file\".*"))
			{
				String id = UUID.randomUUID().toString().replace("-", "");
				try (OutputStream out = new FileOutputStream(new File(m_root, id)))
				{
					out.write(body, end + 4, next - 2 - (end + 4));
				}
				reply(ex, 200, id.getBytes(StandardCharsets.UTF_8));
				return;
			}
			pos = next;
		}
		reply(ex, 400, "no part named file".getBytes(StandardCharsets.UTF_8));
	}

	private void fetch(HttpExchange ex, String ref) throws Exception
	{
		String[] parts = ref.split(",");
		File f = object(parts[0]);
		if (f == null || !f.isFile())
		{
			reply(ex, 404, ("no object " + parts[0]).getBytes(StandardCharsets.UTF_8));
			return;
		}
		try (RandomAccessFile in = new RandomAccessFile(f, "r"))
		{
			long off = (parts.length > 2) ? Long.parseLong(parts[1].trim()) : 0;
			long len = (parts.length > 2) ? Long.parseLong(parts[2].trim()) : in.length();
			byte[] data = new byte[(int)Math.max(0, Math.min(len, in.length() - off))];
			in.seek(off);
			in.readFully(data);
			reply(ex, 200, data);
		}
	}

	private File object(String id)
	{
		return id.matches("[0-9A-Za-z]+") ? new File(m_root, id) : null;
	}

	private static void reply(HttpExchange ex, int code, byte[] data) throws Exception
	{
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0)
			ex.getResponseBody().write(data);
	}

	private static int indexOf(byte[] a, byte[] p, int from)
	{
		for (int i = Math.max(0, from); i <= a.length - p.length; i++)
		{
			int j = 0;
			while (j < p.length && a[i + j] == p[j])
				j++;
			if (j == p.length)
				return i;
		}
		return -1;
	}
}
