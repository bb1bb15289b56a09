package com.melrelix.base;

import com.melrelix.agents.data.searchext.Codecs;

import java.io.StringWriter;

import org.xml.sax.Attributes;

/**
 *class used to provide Field values
 */
public class asysParmField extends asysParmBase {

    /**
     *m_index is String representation of index value. Example 100, 1, 2,".."
     */
    public String m_index = "";

    /**
     *m_col is the field name of the SQL table
     */
    public String m_col = "";

    /**
     *m_colOper is an operator used to fields.. Example "&gt;","&lt;"
     */
    public String m_colOper = "";

    /**
     *m_value is the field value
     */
    public String m_value = "";

    /**
     *m_oper is an operator usually joins field with others. Example "and", "
     * or"
     */
    public String m_oper = "";

    /**
     *m_base64Value if true, value is base64 encoded
     */
    public boolean m_base64Value = false;

    public asysParmField() {
    };

    public asysParmField(String index, String col, String colOper,
	    String value, String oper) {
	m_index = index;
	m_col = col;
	m_colOper = colOper;
	m_value = value;
	m_oper = oper;
    }

    /**
     * Writes only the attributes and the closing ">" of a start tag, so the caller supplies the
     * element name and end tag. The return value is always "".
     */
    public String serializeXml(StringWriter xml) {
	xml.write("index=\"" + cleanChars(m_index) + "\" ");
	xml.write("col=\"" + cleanChars(m_col) + "\" ");
	xml.write("coloper=\"" + cleanChars(m_colOper) + "\" ");
	// When flagged, the value is written base64-encoded with base64value="true", which lets
	// newElement decode it back.
	if (m_base64Value) {
	    xml.write("value=\"" + Codecs.base64Encode(m_value) + "\" ");
	    xml.write("base64value=\"true\" ");
	} else {
	    xml.write("value=\"" + cleanChars(m_value, false) + "\" ");
	}
	xml.write("oper=\"" + cleanChars(m_oper) + "\" ");
	xml.write(">");

	return "";
    }

    public void newElement(String name, Attributes attrs) {
	// SAX getValue returns null for an absent attribute, so a missing attribute here sets the
	// field to null, not "".
	m_index = attrs.getValue("index");
	m_col = attrs.getValue("col");
	m_colOper = attrs.getValue("coloper");
	String base64value = attrs.getValue("base64value");
	// The flag is matched case-insensitively. Any other value, or no flag at all, keeps the value
	// as it was read.
	if (base64value != null && base64value.equalsIgnoreCase("true")) {
	    m_value = Codecs.base64Decode(attrs.getValue("value"));
	} else {
	    m_value = attrs.getValue("value");
	}
	m_oper = attrs.getValue("oper");
    }

    public void endElement(String name) {
    }

    public void newChars(char[] ch, int start, int len) {
    }
}
