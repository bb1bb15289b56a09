/*
 * Carries a redirect's target machine, port, agent, access type, source engine, transaction id and
 * result code, reason and message, and converts them to and from XML attributes. Both serializeXml
 * overloads write the same nine attribute names that newElement reads back, so all three methods
 * must change together.
 */
package com.melrelix.base;

import java.io.StringWriter;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class asysParmRedirect extends asysParmBase
{
	/**
	 * Values for m_type, written out as plain numbers, e.g. type="2" for a GET redirect.
	 */
	public static final int REDIR_TYPE_PUT = 1;
	public static final int REDIR_TYPE_GET = 2;
	public static final int REDIR_TYPE_DELETE = 3;
	public static final int REDIR_TYPE_COPY = 4;
	
	public String m_mach = "";		// Machine to redirect to
	public int m_port = 2102;		// Portal Port for redirection
	public String m_agent = "";		// Actual Agent
	public int m_type = 0;			// Type of object access for this redirect
									// see REDIR_TYPE_ values above
	public String m_srcEngine = "";
	public int m_transId = 0;
	public int m_rCode = 0;
	public int m_reason = 0;
	public String m_errMsg = "";

	/**
	 * Returns an empty string on success or a message built from the DOMException; string fields
	 * are set as-is here, with no escXml step.
	 */
	public String serializeXml(Document x, Element p)
	{
		try {
			p.setAttribute("mach", m_mach);
			p.setAttribute("port", Integer.toString(m_port));
			p.setAttribute("agent", m_agent);
			p.setAttribute("type", Integer.toString(m_type));
			p.setAttribute("rcode", Integer.toString(m_rCode));
			p.setAttribute("reason", Integer.toString(m_reason));
			p.setAttribute("errmsg", m_errMsg);
			p.setAttribute("srcengine", m_srcEngine);
			p.setAttribute("transid", Integer.toString(m_transId));
		} catch(DOMException e) {
			return "asysParmRedirect::serializeXML --> " + e.getMessage();
		}
		return "";
	}
	
	/**
	 * The values of m_mach, m_agent, m_errMsg and m_srcEngine are escaped for use in XML
	 * attributes; the trailing ">" closes the start tag the caller opened.
	 */
	public String serializeXml(StringWriter xml)
	{
		xml.write("mach=\"" + escXml(m_mach) + "\" ");
		xml.write("port=\"" + Integer.toString(m_port) + "\" ");
		xml.write("agent=\"" + escXml(m_agent) + "\" ");
		xml.write("type=\"" + Integer.toString(m_type) + "\" ");
		xml.write("rcode=\"" + Integer.toString(m_rCode) + "\" ");
		xml.write("reason=\"" + Integer.toString(m_reason) + "\" ");
		xml.write("errmsg=\"" + escXml(m_errMsg) + "\" ");
		xml.write("srcengine=\"" + escXml(m_srcEngine) + "\" ");
		xml.write("transid=\"" + Integer.toString(m_transId) + "\" ");
		xml.write(">");
		return "";
	}

	/**
	 * Replaces the five XML special characters with entities, e.g. a<b&c becomes a&lt;b&amp;c; a
	 * null input becomes the text null through String.valueOf instead of throwing.
	 */
	private static String escXml(String s)
	{
		StringBuilder b = new StringBuilder();
		for (char c : String.valueOf(s).toCharArray()) {
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&apos;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
	
	/**
	 * Ignores name and reads every field from attrs. A missing string attribute leaves its field
	 * null; a missing or non-numeric number makes Integer.parseInt throw NumberFormatException,
	 * leaving the fields assigned before it already overwritten.
	 */
	public void newElement(String name, Attributes attrs)
	{
		m_mach = attrs.getValue("mach");
		m_port = Integer.parseInt(attrs.getValue("port"));
		m_agent = attrs.getValue("agent");
		m_type = Integer.parseInt(attrs.getValue("type"));
		m_rCode = Integer.parseInt(attrs.getValue("rcode"));
		m_reason = Integer.parseInt(attrs.getValue("reason"));
		m_errMsg = attrs.getValue("errmsg");
		m_srcEngine = attrs.getValue("srcengine");
		m_transId = Integer.parseInt(attrs.getValue("transid"));
	}

	public void endElement(String name) { }
	public void newChars(char[] ch, int start, int len) { }

}
