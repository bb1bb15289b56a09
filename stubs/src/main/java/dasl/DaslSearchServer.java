/*
 * Each SEARCH body is parsed as namespace-aware XML, and handle answers 400 for an
 * IllegalArgumentException, 500 for any other failure and 405 for any method other than SEARCH.
 * The 400 case covers a body that won't parse, a missing basicsearch, an unknown operator or a bad
 * nresults number. search maps the scope href under the served URL path to a folder, collects
 * files by depth through walk, keeps those that eval accepts for the where condition, sorts them
 * by orderby, cuts them to the limit and writes the selected properties that prop derives for each
 * file. child, children and text pass a missing element on as null, an empty list or empty text.
 */
package dasl;

// Stand-in for the DASL SEARCH part of a WebDAV server (RFC 5323 DAV:basicsearch), which the
// WebDAV server used for the tests (apache2 mod_dav) does not answer. The web server hands every
// SEARCH request to this one; it answers from the same folder the web server serves, with a
// 207 multistatus of the live properties of the files and folders that match.
// Run: java DaslSearchServer.java PORT FOLDER URLPATH   (URLPATH: where the web server serves FOLDER)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DaslSearchServer {
	static final String DAV = "DAV:";
	private final File m_root;
	private final String m_urlPath;

	public DaslSearchServer(File root, String urlPath) {
		m_root = root;
		m_urlPath = urlPath.endsWith("/") ? urlPath.substring(0, urlPath.length() - 1) : urlPath;
	}

	public static void main(String[] args) throws Exception {
		DaslSearchServer s = new DaslSearchServer(new File(args[1]), args[2]);
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		srv.createContext("/", s::handle);
		srv.start();
	}

	void handle(HttpExchange ex) {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			if (!ex.getRequestMethod().equalsIgnoreCase("SEARCH")) {
				ex.getResponseHeaders().add("Allow", "SEARCH");
				ex.sendResponseHeaders(405, -1);
				return;
			}
			byte[] out;
			int status = 207;
			try {
				out = search(body).getBytes(StandardCharsets.UTF_8);
			} catch (IllegalArgumentException x) {
				status = 400;
				out = x.getMessage().getBytes(StandardCharsets.UTF_8);
			}
			ex.getResponseHeaders().add("Content-Type", status == 207 ? "text/xml; charset=utf-8" : "text/plain");
			ex.sendResponseHeaders(status, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception x) {
			try { ex.sendResponseHeaders(500, -1); } catch (Exception y) { }
		} finally {
			ex.close();
		}
	}

	String search(byte[] body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc;
		try {
			doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		} catch (Exception x) {
			throw new IllegalArgumentException("bad search request: " + x.getMessage());
		}
		Element bs = child(doc.getDocumentElement(), "basicsearch");
		if (bs == null) {
			throw new IllegalArgumentException("only DAV:basicsearch is supported");
		}
		List<Element> select = children(child(child(bs, "select"), "prop"));
		Element scope = child(child(bs, "from"), "scope");
		String href = text(child(scope, "href"));
		String depth = child(scope, "depth") == null ? "infinity" : text(child(scope, "depth"));
		Element where = child(bs, "where");
		Element cond = where == null ? null : firstElement(where);

		URI base = URI.create(href.endsWith("/") ? href : href + "/");
		String path = URLDecoder.decode(base.getRawPath(), "UTF-8");
		if (!path.startsWith(m_urlPath + "/")) {
			throw new IllegalArgumentException("scope outside " + m_urlPath + ": " + href);
		}
		File dir = new File(m_root, path.substring(m_urlPath.length()));
		List<File> found = new ArrayList<>();
		if (depth.equals("0")) {
			found.add(dir);
		} else {
			walk(dir, depth.equalsIgnoreCase("infinity"), found);
		}
		List<File> hits = new ArrayList<>();
		for (File file : found) {
			if (cond == null || eval(cond, file)) {
				hits.add(file);
			}
		}
		Element orderby = child(bs, "orderby");
		if (orderby != null) {
			List<Element> orders = children(orderby);
			hits.sort((a, b) -> {
				for (Element o : orders) {
					Element p = firstElement(child(o, "prop"));
					int c = compare(prop(a, p), prop(b, p), !"0".equals(o.getAttributeNS(DAV, "casesensitive")));
					if (c != 0) {
						return child(o, "descending") != null ? -c : c;
					}
				}
				return 0;
			});
		}
		Element limit = child(bs, "limit");
		if (limit != null && child(limit, "nresults") != null) {
			int n = Integer.parseInt(text(child(limit, "nresults")).trim());
			if (hits.size() > n) {
				hits = hits.subList(0, n);
			}
		}

		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
		for (File file : hits) {
			String rel = m_root.toURI().relativize(file.toURI()).getRawPath();
			String h = base.resolve("/").toString() + m_urlPath.substring(1) + "/" + rel;
			sb.append("<D:response><D:href>").append(esc(h)).append("</D:href><D:propstat><D:prop>");
			for (Element p : select) {
				String v = prop(file, p);
				if (v == null) {
					continue;
				}
				String name = p.getLocalName();
				if (name.equals("resourcetype")) {
					sb.append(file.isDirectory() ? "<D:resourcetype><D:collection/></D:resourcetype>" : "<D:resourcetype/>");
				} else {
					sb.append("<D:").append(name).append(">").append(esc(v)).append("</D:").append(name).append(">");
				}
			}
			sb.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
		}
		sb.append("</D:multistatus>\n");
		return sb.toString();
	}

	private void walk(File dir, boolean deep, List<File> out) {
		File[] list = dir.listFiles();
		if (list == null) {
			return;
		}
		java.util.Arrays.sort(list);
		for (File f : list) {
			out.add(f);
			if (deep && f.isDirectory()) {
				walk(f, true, out);
			}
		}
	}

	/** A live property of a file (DAV: namespace), null where the file has none. */
	String prop(File f, Element p) {
		if (p == null || !DAV.equals(p.getNamespaceURI())) {
			return null;
		}
		switch (p.getLocalName()) {
			case "displayname": return f.getName();
			case "getcontentlength": return f.isDirectory() ? "0" : Long.toString(f.length());
			case "getcontenttype":
				if (f.isDirectory()) return "httpd/unix-directory";
				try {
					String t = Files.probeContentType(f.toPath());
					return t == null ? "application/octet-stream" : t;
				} catch (Exception x) {
					return "application/octet-stream";
				}
			case "getlastmodified": {
				SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				df.setTimeZone(TimeZone.getTimeZone("GMT"));
				return df.format(new Date(f.lastModified()));
			}
			// Taken from the file's last-modified time, so it names the same instant as
			// getlastmodified, while WebDAV defines creationdate as the time the resource was
			// created.
			case "creationdate": {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
				df.setTimeZone(TimeZone.getTimeZone("GMT"));
				return df.format(new Date(f.lastModified()));
			}
			case "iscollection": return f.isDirectory() ? "1" : "0";
			case "resourcetype": return f.isDirectory() ? "collection" : "";
			default: return null;
		}
	}

	boolean eval(Element c, File f) throws Exception {
		String op = c.getLocalName();
		switch (op) {
			case "and":
				for (Element e : children(c)) if (!eval(e, f)) return false;
				return true;
			case "or":
				for (Element e : children(c)) if (eval(e, f)) return true;
				return false;
			case "not":
				return !eval(firstElement(c), f);
			case "is-collection":
				return f.isDirectory();
			case "contains":
				return !f.isDirectory() && new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
					.toLowerCase().contains(text(c).trim().toLowerCase());
		}
		String v = prop(f, firstElement(child(c, "prop")));
		String lit = text(child(c, "literal"));
		boolean cs = !"0".equals(c.getAttributeNS(DAV, "casesensitive"));
		if (v == null) {
			return false;
		}
		switch (op) {
			case "eq": return compare(v, lit, cs) == 0;
			case "lt": return compare(v, lit, cs) < 0;
			case "lte": return compare(v, lit, cs) <= 0;
			case "gt": return compare(v, lit, cs) > 0;
			case "gte": return compare(v, lit, cs) >= 0;
			case "like": return like(cs ? v : v.toLowerCase(), cs ? lit : lit.toLowerCase());
		}
		throw new IllegalArgumentException("unknown operator " + op);
	}

	static int compare(String a, String b, boolean cs) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException x) {
			return cs ? a.compareTo(b) : a.compareToIgnoreCase(b);
		}
	}

	/** SQL-style pattern: % any run, _ one character. */
	static boolean like(String v, String pat) {
		StringBuilder re = new StringBuilder();
		for (char ch : pat.toCharArray()) {
			if (ch == '%') re.append(".*");
			else if (ch == '_') re.append('.');
			else re.append(java.util.regex.Pattern.quote(String.valueOf(ch)));
		}
		return v.matches(re.toString());
	}

	static Element child(Element e, String name) {
		if (e == null) return null;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && DAV.equals(n.getNamespaceURI()) && name.equals(n.getLocalName())) {
				return (Element) n;
			}
		}
		return null;
	}

	static List<Element> children(Element e) {
		List<Element> l = new ArrayList<>();
		if (e == null) return l;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) l.add((Element) n);
		}
		return l;
	}

	static Element firstElement(Element e) {
		List<Element> l = children(e);
		return l.isEmpty() ? null : l.get(0);
	}

	static String text(Element e) {
		return e == null ? "" : e.getTextContent();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
