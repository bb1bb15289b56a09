/*
 * Sends one asysTransact to an HTTP endpoint as a POST and turns the reply into another
 * asysTransact. Each message, both ways, is an eight-byte space-padded decimal length, then that
 * many bytes of XML, then file bytes when the transaction type is a single file or a file list.
 * Transact writes the request and closes the output side, then calls receive. receive reads the
 * length, parses the XML through the inner DataParser and reads any trailing data. A failure to
 * connect, send or parse returns null and leaves text in m_lastError, while the counters keep
 * adding up across calls on one instance.
 */
package com.melrelix.comm;

import com.melrelix.agents.asysAgent;
import com.melrelix.apis.asysSnooperListenerIF;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysTransact;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class asysHttpClient {

	/**
	 * Used by every receive call on this instance; stays null if the constructor's try failed.
	 */
	private SAXParser m_parser = null;

	public String	m_url;
	public String	m_lastError = "";
	public String	m_ourHost = "";
	/**
	 * Sum of the XML lengths announced in reply headers; the file bytes that follow them are not
	 * counted.
	 */
	public int		m_received = 0;
	public int		m_filesSent = 0;
	public int		m_filesReceived = 0;
	/**
	 * Holds the bytes that trail the XML of a reply whose type is neither a single file nor a file
	 * list; each such reply replaces it.
	 */
	public ByteArrayOutputStream m_bFile = null;

	public asysHttpClient(String url) {

		m_url = url;
		try {
			InetAddress addr = InetAddress.getLocalHost();
			String hostName = addr.getHostName();	
			m_ourHost = hostName.toUpperCase();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				// Turning off external entities keeps the parser from loading files or URLs named
				// inside incoming XML.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// parser does not support these features; keep its defaults
			}
			m_parser = factory.newSAXParser();
		} catch (Exception e) {
			// Host lookup and parser creation share this try, so a failed lookup also leaves
			// m_parser null.
			m_lastError = e.getMessage();
		}
	}

	public void Close() {
	}

	/**
	 * With no streams given, the file branches in both directions fall back to asysSockBaseFiles.
	 */
	public asysTransact Transact(asysTransact in) {

		return Transact(in, (ByteArrayInputStream)null, (ByteArrayOutputStream)null);
	}

	public asysTransact Transact(asysTransact in, ByteArrayInputStream fIn, ByteArrayOutputStream fOut) {
		return Transact(in, (InputStream)fIn, fOut);
	}

	public asysTransact Transact(asysTransact in, InputStream fIn, ByteArrayOutputStream fOut) {
		return Transact(in, fIn, (OutputStream)fOut, (asysSnooperListenerIF)null);
	}

	public asysTransact Transact(asysTransact in, InputStream fIn, OutputStream fOut, asysSnooperListenerIF listener) {

		asysTransact ret = null;
		try {

			URL url = new URL(m_url);
			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setUseCaches(false);
			con.setAllowUserInteraction(false);
			if (con instanceof HttpURLConnection) {
				HttpURLConnection hcon = (HttpURLConnection) con;
				// This setter is static, so it turns off redirect following for every
				// HttpURLConnection made later in the JVM, not only this one.
				HttpURLConnection.setFollowRedirects(false);
				hcon.setRequestMethod("POST");
			}
			con.connect();

			OutputStream os = con.getOutputStream();

			byte[] xml = makeXml(in);

			// 8 byte length header, then the XML content
			String sLen = makeLenString(xml.length);
			manualSend(os, sLen.getBytes());
			manualSend(os, xml);

			// The file body goes right after the XML on the same stream; fIn, when given, supplies
			// the bytes instead of asysSockBaseFiles.
			if (in.m_type == asysTransact.DATTYPE_FILE) {

				StringBuffer sb = new StringBuffer();
				boolean xferRet = false;
				if (fIn != null) {
					xferRet = asysSockBaseFileBytes.sendFile(
						os, fIn, (asysParmFile)in.m_data, true, sb, null);
				} else {
					StringBuffer fileErr = new StringBuffer();
					xferRet = asysSockBaseFiles.sendFile(os, (asysParmFile)in.m_data, true, fileErr, sb, null);
				}
				if (xferRet == false) {
					m_lastError = sb.toString();
					return null;
				}
				m_filesSent++;
			} else if (in.m_type == asysTransact.DATTYPE_FILES) {
				StringBuffer sb = new StringBuffer();
				asysSockRate sockRate = new asysSockRate(0);
				if (asysSockBaseFiles.sendFiles(os, (asysParmList)in.m_data, sockRate, sb, null) == false) {
					m_lastError = sb.toString();
					return null;
				}
				// Each entry of the list counts as one file sent.
				m_filesSent += ((asysParmList)in.m_data).count();
			}

			// Closing the output ends the request body; the response stream is fetched only after
			// this.
			os.close();

			InputStream is = con.getInputStream();

			ret = receive(is, fOut, listener);
			is.close();

		} catch (Exception e) {
			m_lastError = "asysHttpClient Exception :: " + e.getMessage();
		} catch (OutOfMemoryError me) {
			m_lastError = "asysHttpClient Out of Memory Exception :: " + me.getMessage();
		}

		return ret;
	}

	/**
	 * Writes one byte at a time; the bytes on the stream are the same as one write of the whole
	 * array.
	 */
	private void manualSend(OutputStream os, byte[] data) throws IOException {

		for (int i=0; i < data.length; i++) {

			os.write(data[i]);
		}

	}

	/**
	 * Left-aligns the decimal length and pads it with spaces to eight characters, so 1234 gives
	 * "1234    "; a length with eight or more digits gets no padding.
	 */
	private String makeLenString(int len) {

		Integer iLen = new Integer(len);
		String sLen = iLen.toString();

		StringBuffer sbLen = new StringBuffer(sLen);

		for (int i=sLen.length(); i<8; i++) {

			sbLen.append(" ");
		}
		return sbLen.toString();
	}

	private int parseLenString(byte[] in) {

		String slen = new String(in);
		slen = slen.trim();

		Integer iLen = new Integer(slen);
		return iLen.intValue();
	}

	/**
	 * Builds an XTORM element holding TRANS and, when present, PARM and DATA elements. Their class
	 * attribute carries the getXvarmName form, so DataParser can build the same class on the other
	 * side. Each serializeXml call must write its attributes, close the open tag and write its
	 * content, since only the closing tag follows.
	 */
	private byte[] makeXml(asysTransact t) {

		try {

			StringWriter xml = new StringWriter(2000);

			xml.write("<?xml version=\"1.0\" encoding=\"UTF-16\"?><XTORM>");

			xml.write("<TRANS ");
			t.serializeXml(xml);
			xml.write("</TRANS>");

			if (t.m_parm != null) {

				xml.write("<PARM ");
				String parmClass = asysParmBase.getXvarmName(t.m_parm.getClass().getName());
				xml.write("class=\"" + parmClass + "\" ");
				t.m_parm.serializeXml(xml);
				xml.write("</PARM>");
			}
			if (t.m_data != null) {

				xml.write("<DATA ");
				String dataClass = asysParmBase.getXvarmName(t.m_data.getClass().getName());
				xml.write("class=\"" + dataClass + "\" ");
				t.m_data.serializeXml(xml);
				xml.write("</DATA>");
			}

			xml.write("</XTORM>");

			// Java's "Unicode" charset writes UTF-16 with a byte-order mark, which matches the
			// declared encoding; if anything above throws, the method returns null.
			byte[] buf = xml.toString().getBytes("Unicode");

			return buf;

		} catch (Exception e) {
			return null;
		}
	}

	private asysTransact receive(InputStream is, OutputStream fStream, asysSnooperListenerIF listener) {

		asysTransact t = null;

		byte[] blen = readStream(is, 8);
		if (blen != null) {
			String slen = new String(blen);
			slen = slen.trim();
			// A header that is not a decimal number throws here, outside the inner try, and the
			// exception reaches the catch in Transact.
			Integer iLen = new Integer(slen);
			m_received += iLen.intValue();

			byte[] bdata = readStream(is, iLen.intValue());
			if (bdata != null) {

				ByteArrayInputStream bs = new ByteArrayInputStream(bdata);

				try {
					t = new asysTransact();

					DataParser dp = new DataParser(t);
					m_parser.parse(bs, dp);
					dp = null;

					// Keeps the raw XML bytes on the returned transaction.
					t.m_orgData = bdata;

					if (t.m_type == asysTransact.DATTYPE_FILE) {

						StringBuffer sb = new StringBuffer();

						boolean xferRet = false;
						asysTransmitSnooper snooper = new asysTransmitSnooper();
						if (listener != null)
							snooper.addSnooperListener(listener);
						if (fStream != null) {
							xferRet = asysSockBaseFileBytes.readFile(is, fStream,
								(asysParmFile)t.m_data, true, sb, snooper);
						} else {
							xferRet = asysSockBaseFiles.readFile(is, (asysParmFile)t.m_data, true, sb, snooper, false);
						}
						if (xferRet == false) {
							// A failed transfer still returns the transaction, marked as an error
							// with reason -1 and the transfer message.
							t.m_rCode = asysTransact.RCODE_ERROR;
							t.m_reason1 = -1;
							t.m_errMsg = sb.toString();
						}
						m_filesReceived++;
					} else if (t.m_type == asysTransact.DATTYPE_FILES) {

						StringBuffer sb = new StringBuffer();
						asysTransmitSnooper snooper = new asysTransmitSnooper();
						if (listener != null)
							snooper.addSnooperListener(listener);
						if (asysSockBaseFiles.readFiles(is, (asysParmList)t.m_data, sb, snooper, false) == false) {
							t.m_rCode = asysTransact.RCODE_ERROR;
							t.m_reason1 = -1;
							t.m_errMsg = sb.toString();
						}
						m_filesReceived += ((asysParmList)t.m_data).count();
					} else {

						// For any other type, the rest of the stream up to its end is copied into
						// m_bFile.
						m_bFile = new ByteArrayOutputStream(2000);

						int byt = is.read();
						while (byt != -1) {
							m_bFile.write(byt);
							byt = is.read();
						}
					}

				} catch (Exception e) {
					t = null;
					m_lastError = e.getMessage();

					// Only the Exception branch dumps the payload; the OutOfMemoryError branch
					// does not.
					dumpIncoming(bdata);

				} catch (OutOfMemoryError me) {

					t = null;
					m_lastError = "Parser out of memory Exception " + me.getMessage();
				}

			} else m_lastError = "Reading XML content";

		} else m_lastError = "Reading XML length";

		return t;
	}

	/**
	 * Loops because read may return fewer bytes than asked. Returns the buffer only once num bytes
	 * have arrived, and null on end of stream or an I/O error. A num of 0 returns an empty array
	 * without reading.
	 */
	private byte[] readStream(InputStream is, int num) {

		byte[] bret = null;
		int actualRead = 0;
		int lenData = 0;
		bret = new byte[num];

		int toRead = num;

		try {
			while (lenData < num) {

				actualRead = is.read(bret, lenData, toRead);

				if (actualRead > -1) {

					lenData += actualRead;
					toRead = num - lenData;

				} else return null;

			}
		} catch (Exception e) {
			return null;
		}
		return bret;
	}

	/**
	 * Appends the raw reply to a file in the working directory named from the agent's current time
	 * in the form yyyy_MM_dd_hhmmss_XML_IN.log; any error while writing is ignored.
	 */
	private void dumpIncoming(byte[] rawData) {

		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_hhmmss");

			String file = formatter.format( new Date( asysAgent.getCurrentTimeMillis() ) );

			file = file + "_XML_IN.log";

			FileOutputStream fDump = new FileOutputStream(file, true);
			fDump.write(rawData);
			fDump.close();

		} catch (Exception e) {

		}
	}
	
	/**
	 * Routes SAX events to the object that owns the open section: the transaction inside TRANS,
	 * the reflected parm object inside PARM and the reflected data object inside DATA. The three
	 * flags record which section is open.
	 */
	class DataParser extends DefaultHandler {

		private asysTransact m_trans;
		private asysParmBase m_parms = null;
		private asysParmBase m_data = null;
		private boolean m_inParms = false;
		private boolean m_inData = false;
		private boolean m_inTrans = false;


		public DataParser (asysTransact t) {

			m_trans = t;
		}

		public void startDocument() throws SAXException {

		}

		public void endDocument() throws SAXException {
			// Drops references only; the caller still holds the filled transaction.
			m_trans = null;
			m_parms = null;
			m_data = null;
		}

		public void startElement(
			String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

			// Because m_inTrans is checked first, every element nested in TRANS goes to the
			// transaction, even one named PARM or DATA.
			if (qName.equals("TRANS") || m_inTrans == true) {
				m_inTrans = true;
				m_trans.newElement(qName, attributes);
			} else if (qName.equals("PARM")) {
				m_inParms = true;
				try {
					// Maps the class attribute back to a class name, loads it and calls its public
					// no-argument constructor; any failure becomes a SAXException, which aborts
					// the parse.
					Class parmClass = Class.forName(asysParmBase.getXvarmName(attributes.getValue("class")));
					Object[] args = new Object[0];
					Class[] classes = new Class[0];
					Constructor constr = parmClass.getConstructor(classes);
					m_parms = (asysParmBase)constr.newInstance(args);
					m_trans.m_parm = m_parms;
					m_parms.newElement(qName, attributes);
				} catch (Exception e) {
					throw new SAXException("Unknown parm class " + attributes.getValue("class"));
				}
			} else if (m_inParms == true) {
				m_parms.newElement(qName, attributes);
			} else if (qName.equals("DATA")) {
				m_inData = true;
				try {
					Class dataClass = Class.forName(asysParmBase.getXvarmName(attributes.getValue("class")));
					Object[] args = new Object[0];
					Class[] classes = new Class[0];
					Constructor constr = dataClass.getConstructor(classes);
					m_data = (asysParmBase)constr.newInstance(args);
					m_trans.m_data = m_data;
					m_data.newElement(qName, attributes);
				} catch (Exception e) {
					throw new SAXException("Unknown data class " + attributes.getValue("class"));
				}
			} else if (m_inData == true) {
				m_data.newElement(qName, attributes);
			}
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {

			if (qName.equals("TRANS")) {
				m_inTrans = false;
				m_trans.endElement(qName);
			} else if (qName.equals("PARM")) {
				m_inParms = false;
				m_parms.endElement(qName);
			} else if (qName.equals("DATA")) {
				m_inData = false;
				m_data.endElement(qName);
			} else if (m_inTrans == true) {
				m_trans.endElement(qName);
			} else if (m_inParms == true) {
				m_parms.endElement(qName);
			} else if (m_inData == true) {
				m_data.endElement(qName);
			}
		}

		/**
		 * Text outside the three sections is dropped.
		 */
		public void characters(char[] ch, int start, int length) throws SAXException {

			if (m_inTrans == true) {
				m_trans.newChars(ch, start, length);
			} else if (m_inParms == true) {
				m_parms.newChars(ch, start, length);
			} else if (m_inData == true) {
				m_data.newChars(ch, start, length);
			}
		}

	}

}
