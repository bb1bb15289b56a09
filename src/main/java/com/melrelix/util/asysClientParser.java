package com.melrelix.util;

import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The <code>asysClientParser</code> class is a very basic XML parser
 * that returns a vector of hashtables. Vector will have one hashtable
 * per found item. Attribute names are upper cased in the hashtable.
 *
 */
public class asysClientParser extends DefaultHandler
{
	private Vector 	m_items = new Vector();
	private String 	m_section;
	private String	m_id;
	private int 	m_inSection = 0;
	public asysClientParser(String section, String id)
	{
		m_section = section;
		m_id = id;
	}
	public void startDocument() throws SAXException
	{
	}
	public void endDocument() throws SAXException
	{
	}
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// Matching ignores case, and a nested id outside the section is ignored.
		if(qName.equalsIgnoreCase(m_section) == true)
		{
			m_inSection = 1;
		}
		else if(qName.equalsIgnoreCase(m_id) == true && m_inSection == 1)
		{
			m_inSection = 2;
			// An id element with no attributes adds no entry, so items match only attributed
			// elements.
			if( attributes != null && attributes.getLength() > 0)
			{
				// Grab attributes
				Hashtable ht = new Hashtable();
				for(int i = 0; i < attributes.getLength(); i++)
					ht.put(attributes.getQName(i).toUpperCase(), attributes.getValue(i));
				m_items.addElement(ht);
			}
		}
	}
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if(qName.equalsIgnoreCase(m_section) == true)
		{
			if(m_inSection == 1)
				m_inSection = 0;
		}
		else if(qName.equalsIgnoreCase(m_id) == true && m_inSection == 2)
		{
			m_inSection = 1;
		}
	}
	public void characters (char[] ch, int start, int length) throws SAXException
	{
	}
	public Vector getItems() { return m_items; }
}
