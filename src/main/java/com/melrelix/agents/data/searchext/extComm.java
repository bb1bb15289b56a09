/*
 * Carries out one HTTP or WebDAV exchange through java.net.http and turns the answer into the
 * Vector shapes the search code reads. Calls go in order: Connect builds the client, sendRequest
 * sends and may retry once with digest credentials, readResponse decodes the body and maps the
 * status to a code, and parseResponseData or parsePropFindXvarm fills the caller's Vector. Each
 * step that fails leaves its reason in m_errMsg. The parent extSearch supplies the default search
 * depth and goes to the response parser.
 */
package com.melrelix.agents.data.searchext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * One HTTP/WebDAV request of an external search gateway (PROPFIND, SEARCH,
 * PROPPATCH, GET, PUT, DELETE, MKCOL, COPY, MOVE, ...) and its response.
 * The int methods return 0 or an extConstant code; getErrMsg() tells why.
 */
public class extComm {
	private extSearch		m_parent;
	private String			m_url;
	private String			m_method;
	/**
	 * Never null after construction; null entries are skipped when sending.
	 */
	private NVPair[]		m_hdrs;
	private byte[]			m_body;
	private String			m_userId = "";
	private String			m_password = "";
	/**
	 * Seconds; 0 or less gives no request timeout and a 60 s connect timeout.
	 */
	private int				m_timeout = 60;
	/**
	 * False sends Basic credentials with the first request; true waits for a Digest challenge.
	 */
	private boolean			m_digest = false;
	private String			m_errMsg = "";

	private HttpClient		m_client = null;
	private HttpResponse	m_response = null;
	/**
	 * Set by readResponse after content decoding; both parse methods use it.
	 */
	private byte[]			m_respBody = null;
	private String			m_location = null;

	public extComm(extSearch parent, String url, String method, NVPair[] hdrs, byte[] body) {
		m_parent = parent;
		m_url = url;
		// Uppercased so the "GET" and "PUT" checks in parseResponseData also match a lowercase
		// method.
		m_method = method.toUpperCase();
		m_hdrs = (hdrs == null) ? new NVPair[0] : hdrs;
		m_body = body;
	}

	public void setUserId(String userId) {
		m_userId = (userId == null) ? "" : userId;
	}

	public void setPassword(String password) {
		m_password = (password == null) ? "" : password;
	}

	/** Seconds for the connect and for the whole response. */
	public void setTimeout(int timeout) {
		m_timeout = timeout;
	}

	public void setBasicAuthentication() {
		m_digest = false;
	}

	public void setDigestAuthentication() {
		m_digest = true;
	}

	public int Connect() {
		try {
			// Makes no network call: URI.create and toURL throw on malformed or relative URLs,
			// which returns EXT_SOCK_ERROR. Redirects are not followed, so readResponse can report
			// them.
			URI.create(m_url).toURL();
			m_client = HttpClient.newBuilder()
				.version(HttpClient.Version.HTTP_1_1)
				.followRedirects(HttpClient.Redirect.NEVER)
				.connectTimeout(Duration.ofSeconds(m_timeout > 0 ? m_timeout : 60))
				.build();
		} catch (Exception e) {
			m_errMsg = m_url + ": " + e.getMessage();
			return extConstant.EXT_SOCK_ERROR;
		}
		return 0;
	}

	public int sendRequest() {
		try {
			String auth = null;
			// With digest the first request goes without credentials.
			if (m_userId.length() > 0 && !m_digest) {
				auth = "Basic " + Base64.getEncoder().encodeToString((m_userId + ":" + m_password).getBytes("UTF-8"));
			}
			m_response = send(auth);
			// Repeats the request once, only for a 401 whose challenge starts with "Digest"; any
			// other 401 is left for readResponse.
			if (m_response.statusCode() == 401 && m_userId.length() > 0 && m_digest) {
				String challenge = m_response.headers().firstValue("WWW-Authenticate").orElse("");
				if (challenge.regionMatches(true, 0, "Digest", 0, 6)) {
					m_response = send(digestAuth(challenge));
				}
			}
		} catch (java.net.http.HttpTimeoutException e) {
			// Connect timeouts land here too, since HttpConnectTimeoutException extends
			// HttpTimeoutException.
			m_errMsg = "";
			return extConstant.EXT_NO_RESP_HEADER;
		} catch (java.net.ConnectException e) {
			m_errMsg = m_url + ": " + e.getMessage();
			return extConstant.EXT_SOCK_ERROR;
		} catch (Exception e) {
			m_errMsg = m_url + ": " + e.getMessage();
			return extConstant.EXT_SEND_REQ_ERROR;
		}
		return 0;
	}

	private HttpResponse send(String auth) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(m_url));
		if (m_timeout > 0) {
			b.timeout(Duration.ofSeconds(m_timeout));
		}
		for (int i = 0; i < m_hdrs.length; i++) {
			if (m_hdrs[i] == null) {
				continue;
			}
			// HttpRequest.Builder rejects these restricted names with IllegalArgumentException, so
			// passing them on would fail the request.
			String name = m_hdrs[i].getName();
			// the client sets these itself
			if (name.equalsIgnoreCase("Connection") || name.equalsIgnoreCase("Content-Length")
				|| name.equalsIgnoreCase("Host") || name.equalsIgnoreCase("Expect") || name.equalsIgnoreCase("Upgrade")) {
				continue;
			}
			b.header(name, m_hdrs[i].getValue());
		}
		if (auth != null) {
			b.header("Authorization", auth);
		}
		// Any method name, WebDAV ones such as PROPFIND included, goes through method(); a null
		// body sends none.
		HttpRequest.BodyPublisher pub = (m_body == null) ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(m_body);
		b.method(m_method, pub);
		return m_client.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	private String digestAuth(String challenge) throws Exception {
		Hashtable ch = new Hashtable();
		String s = challenge.substring(6).trim();
		// Reads key=value and key="value" pairs after "Digest"; realm="dav", nonce="abc",
		// qop="auth,auth-int" gives realm dav, nonce abc and qop "auth,auth-int".
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w+)=(\"([^\"]*)\"|([^,\\s]*))").matcher(s);
		while (m.find()) {
			ch.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(4));
		}
		String realm = (String) ch.get("realm");
		String nonce = (String) ch.get("nonce");
		String qop = (String) ch.get("qop");
		String opaque = (String) ch.get("opaque");
		URI u = URI.create(m_url);
		String uri = u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
		// HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri).
		String ha1 = md5(m_userId + ":" + realm + ":" + m_password);
		String ha2 = md5(m_method + ":" + uri);
		// The client nonce is nanoTime in hex; nc is fixed at 00000001, and each extComm answers a
		// challenge at most once.
		String cnonce = Long.toHexString(System.nanoTime());
		String nc = "00000001";
		String resp;
		if (qop != null) {
			// Any offered qop is answered as auth, with response
			// MD5(HA1:nonce:nc:cnonce:auth:HA2); without qop the form MD5(HA1:nonce:HA2) is used.
			qop = "auth";
			resp = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
		} else {
			resp = md5(ha1 + ":" + nonce + ":" + ha2);
		}
		StringBuffer sb = new StringBuffer("Digest username=\"" + m_userId + "\", realm=\"" + realm + "\", nonce=\"" + nonce
			+ "\", uri=\"" + uri + "\", response=\"" + resp + "\"");
		if (qop != null) {
			sb.append(", qop=" + qop + ", nc=" + nc + ", cnonce=\"" + cnonce + "\"");
		}
		if (opaque != null) {
			sb.append(", opaque=\"" + opaque + "\"");
		}
		return sb.toString();
	}

	private static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < d.length; i++) {
			// Lowercase hex, two digits per byte, so 32 characters.
			sb.append(String.format("%02x", d[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * 0 for a 2xx answer; 21 with getURL() the new location for a redirect.
	 */
	public int readResponse() {
		if (m_response == null) {
			m_errMsg = "";
			return extConstant.EXT_NO_RESP_HEADER;
		}
		int status = m_response.statusCode();
		try {
			// The body is decoded before the status is looked at, so a decoding failure returns
			// EXT_READ_RESP_BODY whatever the status.
			m_respBody = decode((byte[]) m_response.body());
		} catch (Exception e) {
			m_errMsg = e.getMessage();
			return extConstant.EXT_READ_RESP_BODY;
		}
		if (status >= 200 && status < 300) {
			return 0;
		}
		if (status >= 300 && status < 400) {
			String loc = m_response.headers().firstValue("Location").orElse(null);
			if (loc != null) {
				m_location = URI.create(m_url).resolve(loc).toString();
				return extConstant.EXT_LOCATION_CHANGE;
			}
		}
		m_errMsg = "HTTP " + status + " " + m_method + " " + m_url;
		// The message stays "HTTP 401 method url"; 404 and 405/501 replace it with just the URL or
		// the method.
		if (status == 401 || status == 403) {
			return extConstant.EXT_NO_AUTHORITY;
		}
		if (status == 404) {
			m_errMsg = m_url;
			return extConstant.EXT_FILE_NOTFOUND;
		}
		if (status == 405 || status == 501) {
			m_errMsg = m_method;
			return extConstant.EXT_INV_HTTP_METHOD;
		}
		return extConstant.EXT_INV_RESP_HEADER;
	}

	private byte[] decode(byte[] data) throws Exception {
		String enc = m_response.headers().firstValue("Content-Encoding").orElse("");
		InputStream in = null;
		// deflate is read as zlib-wrapped data; any other encoding, or none, returns the bytes as
		// received.
		if (enc.equalsIgnoreCase("gzip") || enc.equalsIgnoreCase("x-gzip")) {
			in = new GZIPInputStream(new ByteArrayInputStream(data));
		} else if (enc.equalsIgnoreCase("deflate")) {
			in = new InflaterInputStream(new ByteArrayInputStream(data));
		}
		if (in == null) {
			return data;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * Fills vRes with the response: a Hashtable of the response headers,
	 * then the body as text when there is one. GET writes the body to a
	 * temporary file and puts its name and size in front; PUT puts the
	 * resource URL in front.
	 */
	public int parseResponseData(Vector vRes) {
		Hashtable ht = new Hashtable();
		Map map = m_response.headers().map();
		Iterator it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			List vals = (List) e.getValue();
			// Repeated values of one header are joined with ", ".
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < vals.size(); i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append((String) vals.get(i));
			}
			ht.put((String) e.getKey(), sb.toString());
		}
		// GET gives [file path, size, headers] and no body text; PUT gives [url, headers, text?];
		// other methods give [headers, text?].
		if (m_method.equals("GET")) {
			try {
				// The file is deleted when the JVM exits; callers read it by its path.
				File f = File.createTempFile("ext", ".dat");
				f.deleteOnExit();
				FileOutputStream fos = new FileOutputStream(f);
				fos.write(m_respBody);
				fos.close();
				vRes.addElement(f.getPath());
				vRes.addElement(Long.toString(f.length()));
			} catch (Exception e) {
				m_errMsg = e.getMessage();
				return extConstant.EXT_WRITEFILE_ERROR;
			}
			vRes.addElement(ht);
			return 0;
		}
		if (m_method.equals("PUT")) {
			vRes.addElement(m_url);
		}
		vRes.addElement(ht);
		if (m_respBody != null && m_respBody.length > 0) {
			vRes.addElement(new String(m_respBody, charset()));
		}
		return 0;
	}

	private java.nio.charset.Charset charset() {
		String ct = getContentType();
		// Everything after charset= with quotes removed is the name: text/xml;
		// charset="ISO-8859-1" gives ISO-8859-1. A missing or unknown name falls back to UTF-8.
		int pos = (ct == null) ? -1 : ct.toLowerCase().indexOf("charset=");
		if (pos >= 0) {
			try {
				return java.nio.charset.Charset.forName(ct.substring(pos + 8).replace("\"", "").trim());
			} catch (Exception e) {
			}
		}
		return java.nio.charset.StandardCharsets.UTF_8;
	}

	/**
	 * Parses a multistatus answer (PROPFIND, SEARCH) into extElement entries.
	 */
	public int parsePropFindXvarm(Vector vRes) {
		if (m_respBody == null || m_respBody.length == 0) {
			m_errMsg = "";
			return extConstant.EXT_NO_RESP_BODY;
		}
		String depth = m_parent.m_szSearchDepth;
		// A Depth request header overrides the parent's depth; when several are sent, the last one
		// wins.
		for (int i = 0; i < m_hdrs.length; i++) {
			if (m_hdrs[i] != null && m_hdrs[i].getName().equalsIgnoreCase("Depth")) {
				depth = m_hdrs[i].getValue();
			}
		}
		try {
			// the parser keeps every response; the requested resource itself is left out below,
			// once a server-relative href ("/dav/x") has been made a full URL like the request's
			extRespParser parser = new extRespParser(m_parent, m_url, "0");
			SAXParserFactory f = SAXParserFactory.newInstance();
			f.setNamespaceAware(true);
			f.newSAXParser().parse(new ByteArrayInputStream(m_respBody), parser);
			URI u = URI.create(m_url);
			String server = u.getScheme() + "://" + u.getRawAuthority();
			String self = m_url.endsWith("/") ? m_url.substring(0, m_url.length() - 1) : m_url;
			Vector props = parser.getProps();
			for (int i = 0; i < props.size(); i++) {
				extElement elem = (extElement) props.elementAt(i);
				String href = elem.getHREF();
				if (href != null && href.startsWith("/")) {
					href = server + href;
					elem.setProp("dav:href", href);
					elem.setElementId(href);
				}
				if (!depth.equals("0") && href != null && href.equalsIgnoreCase(self)) {
					continue;
				}
				vRes.addElement(elem);
			}
		} catch (Exception e) {
			m_errMsg = e.getMessage();
			return extConstant.EXT_PARSE_RESP_BODY;
		}
		return 0;
	}

	public String getErrMsg() {
		return m_errMsg;
	}

	public String getContentType() {
		// Null before sendRequest has a response or after disConnect.
		if (m_response == null) {
			return null;
		}
		return m_response.headers().firstValue("Content-Type").orElse(null);
	}

	/** The location of a redirect (readResponse returned 21). */
	public String getURL() {
		return m_location;
	}

	public void disConnect() {
		// Drops only the client and response references; parse methods and getContentType need the
		// response, so they belong before this call.
		m_response = null;
		m_client = null;
	}
}
