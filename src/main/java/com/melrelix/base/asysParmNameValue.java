/*
 * A single name/value pair stored as the name and value attributes of an element. The value can be
 * sent base64-encoded, with a base64value="true" marker that newElement uses to decode it when
 * reading.
 */
package com.melrelix.base;

import com.melrelix.agents.data.searchext.Codecs;

import java.io.StringWriter;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 *asysParmNameValue used to define a name/value pair.
 */

public class asysParmNameValue extends asysParmBase {

    /**
     *holds the name field
     */
    public String m_name = "";

    /**
     *holds the value field
     */
    public String m_value = "";

    /**
     *m_base64Value if true, value is base64 encoded
     */
    public boolean m_base64Value = false;

    public asysParmNameValue() {
    };

    public asysParmNameValue(String nm, String val) {
	m_name = nm;
	m_value = val;
    }

    public String serializeXml(Document x, Element p) {
	try {
	    p.setAttribute("name", cleanChars(m_name));
	    // Only this DOM form honours m_base64Value. The StringWriter form below always writes the
	    // value through cleanChars(m_value, false).
	    if (m_base64Value) {
		p.setAttribute("value", Codecs.base64Encode(m_value));
		p.setAttribute("base64value", "true");
	    } else {
		p.setAttribute("value", cleanChars(m_value, false));
	    }

	    return "";
	} catch (DOMException e) {
	    return "asysParmNameValue::serializeXML --> " + e.getMessage();
	}
    }

    public String serializeXml(StringWriter xml) {
	xml.write("name=\"" + cleanChars(m_name) + "\" ");
	xml.write("value=\"" + cleanChars(m_value, false) + "\" ");
	xml.write(">");

	return "";
    }

    public void newElement(String name, Attributes attrs) {
	m_name = attrs.getValue("name");
	String base64value = attrs.getValue("base64value");
	// The marker is compared without regard to case. Decoding does not set m_base64Value, so
	// serialising again writes plain text.
	if (base64value != null && base64value.equalsIgnoreCase("true")) {
	    m_value = Codecs.base64Decode(attrs.getValue("value"));
	} else {
	    m_value = attrs.getValue("value");
	}
    }

    /**
     * Field names must be exactly "NAME" or "VALUE"; any other name returns a fixed message string
     * instead of null.
     */
    public String getValue(String sParam) {
	if (sParam.equals("NAME")) {
	    return m_name;
	} else if (sParam.equals("VALUE")) {
	    return m_value;
	} else {
	    return "Unknown field in ParmTrace";
	}
    }
}
