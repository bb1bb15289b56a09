package com.melrelix.base;

import java.io.StringWriter;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class asysParmTrace extends asysParmBase
{
	public String m_name = "";
	public boolean m_enabled = false;
	public int m_refCount = 0;
	public String m_options = "";
	
	public asysParmTrace()
	{
	}
	
	/**
	 * Fills every field at once; m_refCount is stored as given, never changed here.
	 */
	public asysParmTrace(String name, boolean enabled, int refCount, String options)
	{
		m_name = name;
		m_enabled = enabled;
		m_refCount = refCount;
		m_options = options;
	}

	// Each asysParm managed object must be able to serialize itself based on whether
	// the document in being written into an XML DOM tree or output to a String.
	// This function handles the first case.
	public String serializeXml(Document x, Element p)
	{
		try {
			p.setAttribute("name", m_name);
			if(m_enabled)
				p.setAttribute("enabled", "TRUE");
			else
				p.setAttribute("enabled", "FALSE");
			p.setAttribute("refcount", Integer.toString(m_refCount));
			p.setAttribute("options", m_options);
		} catch(DOMException e) {
			return "asysParmTrace::serializeXML --> " + e.getMessage();
		}
		return "";
	}
	
	// This function uses a String buffer instead of creating a DOM tree
	public String serializeXml(StringWriter xml)
	{
		// Name and options are written without escaping, unlike vector items.
		xml.write("name=\"" + m_name + "\" ");
		if(m_enabled)
			xml.write("enabled=\"TRUE\" ");
		else
			xml.write("enabled=\"FALSE\" ");
		xml.write("refcount=\"" + Integer.toString(m_refCount) + "\" ");
		xml.write("options=\"" + m_options + "\" ");
		xml.write(">");
		return "";
	}
	
	/**
	 * "enabled" must be present: a missing value gives null and equals throws. Any value other
	 * than exactly "TRUE" means disabled.
	 */
	public void newElement(String name, Attributes attrs)
	{
		m_name = attrs.getValue("name");
		String sEnabled = attrs.getValue("enabled");
		if(sEnabled.equals("TRUE"))
			m_enabled = true;
		else
			m_enabled = false;
		m_refCount = Integer.parseInt(attrs.getValue("refcount"));
		m_options = attrs.getValue("options");
	}

	/**
	 * Field names are matched case-sensitively, and an unknown name returns a message string
	 * instead of null, so callers cannot tell it from a real value.
	 */
	public String getValue(String field)
	{
		if(field.equals("NAME")) {
			return m_name;
		} else if(field.equals("ENABLED")) {
			if(m_enabled)
				return "TRUE";
			else
				return "FALSE";
		} else if(field.equals("REFCOUNT")) {
			return Integer.toString(m_refCount);
		} else if(field.equals("OPTIONS")) {
			return m_options;
		}
		
		return "Unknown field in ParmTrace";
	}
}
