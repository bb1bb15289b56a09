package com.melrelix.base;

import java.io.StringWriter;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;

// This object holds a single string value, written as the element's text.

public class asysParmSimple extends asysParmBase
{
	/**
	 * Held as the text content of the element, not as an attribute.
	 */
	public String m_parm = "";

	public String serializeXml(Document x, Element p)
	{
		try {
			Text textNode = x.createTextNode(m_parm);
			p.appendChild(textNode);
		} catch(DOMException e) {
			return "asysParmSimple::serializeXML --> " + e.getMessage();
		}
		return "";
	}
	
	/**
	 * Writes ">" to close the caller's start tag, then the escaped text; the caller writes the end
	 * tag.
	 */
	public String serializeXml(StringWriter xml)
	{
		xml.write(">");
		xml.write(cleanChars(m_parm));
		return "";
	}
	
	public void newElement(String name, Attributes attrs) { }
	public void endElement(String name) { }
	
	/**
	 * SAX may deliver text in several chunks; each call appends to m_parm, so the whole text is
	 * kept.
	 */
	public void newChars(char [] ch, int start, int len)
	{
		m_parm += new String(ch, start, len);
		String x = m_parm;
	}

}
