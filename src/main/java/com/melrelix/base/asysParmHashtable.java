/*
 * Holds free-form string key/value pairs and maps each pair to an XML attribute, with asysId and
 * asysSubCmd reserved for the inherited id and sub-command. newElement places those two into m_id
 * and m_subCmd and every other attribute into the table, so a round trip rebuilds the same object.
 */
package com.melrelix.base;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 *class used to represent a Hashtable
 */
public class asysParmHashtable extends asysParmBase {

    /**
     *used to store key/value pair
     */
    public Hashtable m_table = new Hashtable();

    public void setValue(String key, String value) {
	m_table.put(key, value);
    }

    public String serializeXml(Document x, Element p) {
	try {
	    // This DOM form copies the keys as they are, without cleanChars and without skipping
	    // "class".
	    p.setAttribute("asysId", m_id);
	    p.setAttribute("asysSubCmd", Integer.toString(m_subCmd));

	    // Enumerate over Hashtable
	    Enumeration e = m_table.keys();
	    while (e.hasMoreElements()) {
		String key = (String) e.nextElement();
		String value = (String) m_table.get(key);
		p.setAttribute(key, value);
	    }

	    return "";
	} catch (DOMException e) {
	    return "asysParmHashtable::serializeXML --> " + e.getMessage();
	}
    }

    public String serializeXml(StringWriter xml) {
	xml.write("asysId=\"" + m_id + "\" ");
	xml.write("asysSubCmd=\"" + Integer.toString(m_subCmd) + "\" ");

	// Enumerate over Hashtable
	Enumeration e = m_table.keys();
	while (e.hasMoreElements()) {
	    String key = (String) e.nextElement();
	    String value = (String) m_table.get(key);
	    // The key "class" is left out of the text form, and the other keys and values go through
	    // cleanChars. Hashtable enumeration order is unspecified, so the attribute order can
	    // differ between runs.
	    if (key.equals("class") == false) // skip class
		xml.write(cleanChars(key) + "=\"" + cleanChars(value) + "\" ");
	}

	xml.write(">"); // Complete begining element

	return "";
    }

    public void newElement(String name, Attributes attrs) {
	// Get all XML attributes from the tag, and place them in the Hashtable
	int count = attrs.getLength();
	for (int i = 0; i < count; i++) {
	    String key = attrs.getQName(i);
	    String value = attrs.getValue(i);
	    if (key.equals("asysId")) {
		m_id = value;
	    } else if (key.equals("asysSubCmd")) {
		m_subCmd = Integer.parseInt(value);
	    } else {
		m_table.put(key, value);
	    }
	}
    }

    /**
     * A missing key gives "" rather than null.
     */
    public String getValue(String value) {
	String ret = (String) m_table.get(value);
	if (ret == null)
	    ret = "";
	return ret;
    }

    public void dump(PrintWriter pDump) {
	super.dump(pDump);

	pDump.println("ID='" + m_id + "'");
	pDump.println("SubCmd='" + m_subCmd + "'");

	pDump.println("--* table *--");
	Enumeration e = m_table.keys();
	while (e.hasMoreElements()) {
	    String key = (String) e.nextElement();
	    String value = (String) m_table.get(key);
	    pDump.println(key + "='" + value + "'");
	}
    }

    /**
     * Hashtable.clone copies only the table structure, but the entries are immutable Strings, so
     * the copy's table can be changed without affecting this one.
     */
    public asysParmBase makeDuplicate() {
	asysParmHashtable ret = new asysParmHashtable();
	ret.m_isList = m_isList;
	ret.m_id = m_id;
	ret.m_subCmd = m_subCmd;
	ret.m_table = (Hashtable) m_table.clone();
	return ret;
    }
}
