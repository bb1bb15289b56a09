package com.melrelix.util;

import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML configuration file and hands each element to an <code>asysConfigIF</code>:
 * startParms(element, attributes) at its start and endParms(element) at its end. Element and
 * attribute names are given in upper case; attribute values are kept as written.
 */
public class asysConfigReader extends DefaultHandler
{
	private String m_file = "";
	private asysConfigIF m_target = null;

	public asysConfigReader(String file, asysConfigIF target)
	{
		m_file = file;
		m_target = target;
	}

	/**
	 * Parses the file.
	 * @return "" on success, else the error text
	 */
	public String parse()
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			// Parsing is synchronous: every startParms and endParms call to the target has
			// happened by the time this returns.
			parser.parse(new File(m_file), this);
		}
		catch (SAXParseException e)
		{
			return "line " + e.getLineNumber() + ": " + e.getMessage();
		}
		catch (Exception e)
		{
			if (e.getMessage() == null)
				return e.toString();
			return e.getMessage();
		}
		return "";
	}

	public void startElement(String uri, String localName, String qName, Attributes attrs)
	{
		Hashtable parms = new Hashtable();
		for (int i=0; i<attrs.getLength(); i++)
			parms.put(attrs.getQName(i).toUpperCase(), attrs.getValue(i));
		// The default factory is not namespace aware, so qName carries the element name, prefix
		// included.
		m_target.startParms(qName.toUpperCase(), parms);
	}

	public void endElement(String uri, String localName, String qName)
	{
		m_target.endParms(qName.toUpperCase());
	}
}
