package com.melrelix.base;

import java.io.StringWriter;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class asysParmAgent extends asysParmBase {
   /** Holds value of property name. */
    public String m_name;
    /** Holds value of property type. */
    public String m_type;
    /** Holds value of property desc. */
    public String m_desc;
    /** Holds value of property opclass. */
    public String m_opclass;
    /** Holds value of property lastError. */
    public String m_lastError;
    
	public asysParmAgent() {
		m_name = "";
		m_type = "";
		m_desc = "";
		m_opclass = "";
		m_lastError = "";
	}
	
	public asysParmAgent(String name, String type, String desc, String opclass, String lastError) {
		m_name = name;
		m_type = type;
		m_desc = desc;
		m_opclass =opclass;
		m_lastError = lastError;
	}

	/**
	 * Returns an empty string on success, or the DOM error text if an attribute could not be set.
	 */
	public String serializeXml(Document x, Element p) {
		String res = "";
		try {
			p.setAttribute("name",m_name);
			p.setAttribute("type",m_type);
			p.setAttribute("desc",m_desc);
			p.setAttribute("opclass",m_opclass);
			p.setAttribute("lasterror",m_lastError);
		}
		catch(DOMException dom) {
			res = "asysParmAgent::serializeXML --> " + dom.getMessage();
		}
		return res;

	}
	
	/**
	 * Writes only the attributes and the closing ">" of the start tag, so the caller must write
	 * the element name first. All attribute values are escaped.
	 */
	public String serializeXml(StringWriter xml)
	{
		xml.write("name=\""+cleanChars(m_name, false)+"\" ");
		xml.write("type=\""+cleanChars(m_type, false)+"\" ");
		xml.write("desc=\""+cleanChars(m_desc, false)+"\" ");
		xml.write("opclass=\""+cleanChars(m_opclass, false)+"\" ");
		xml.write("lasterror=\""+cleanChars(m_lastError)+"\" ");
		xml.write(">");
		return "";
	}
	
	/**
	 * Missing attributes become null here, unlike the constructor's "" defaults.
	 */
	public void newElement(String name, Attributes attrs) {
		m_name = attrs.getValue("name");
		m_type = attrs.getValue("type");
		m_desc = attrs.getValue("desc");
		m_opclass = attrs.getValue("opclass");
		m_lastError = attrs.getValue("lasterror");
	}

	public void endElement(String name) {
	}
	
	public void newChars(char[] ch, int start, int len) {
	}

	/**
	 * DESC and OPCLASS cannot be fetched here. An unknown field returns a text message instead of
	 * null.
	 */
	public String getValue(String field) {
		if (field.equals("NAME")) return m_name;
		else if (field.equals("TYPE")) return m_type;
		else if (field.equals("LASTERROR")) return m_lastError;
		else return "Unknown field in ParmAgent";
	}
	
}
