/*
 * Holds an ordered list of strings and moves it to and from XML as a count attribute followed by
 * one ITEM child per entry, each carrying a value attribute. The DOM and StringWriter serializers
 * produce the same layout, and newElement rebuilds the list by appending one entry per ITEM start
 * tag, so items come back in document order. asysParmResult uses instances of this class for its
 * column names, column classes and each row.
 */
package com.melrelix.base;

import java.io.StringWriter;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class asysParmVector extends asysParmBase
{
	/**
	 * Entries are read back with a String cast in get and both serializers, so anything stored
	 * here other than a String or null throws ClassCastException there.
	 */
	public Vector m_items;
	
	public asysParmVector()
	{
		m_items = new Vector();
	}
	
	public void add(String item) { m_items.addElement(item); }
	public int count() { return m_items.size(); }
	/**
	 * Returns null for any index at or past the end, e.g. get(3) on a two-item list; a negative
	 * index still reaches elementAt and throws ArrayIndexOutOfBoundsException.
	 */
	public String get(int index)
	{
		if(index < m_items.size())
			return (String)m_items.elementAt(index);
		else
			return (String)null;
	}
	public void remove(int index) { m_items.removeElementAt(index); }
	/**
	 * Overwrites an existing slot only; setElementAt throws ArrayIndexOutOfBoundsException unless
	 * index is below count(), so this cannot append.
	 */
	public void replace(int index, String newVal)
	{
		m_items.setElementAt(newVal, index);
	}
	
	// Creates a copy of this vector with its own list of items.
	public asysParmVector makeClone()
	{
		asysParmVector ret = new asysParmVector();
		// Vector.clone copies the list but shares the String objects; strings are immutable, so
		// adding, removing or replacing items in the copy leaves the original unchanged.
		ret.m_items = (Vector)m_items.clone();
		return ret;
	}
	
	// Each asysParm managed object must be able to serialize itself based on whether
	// the document in being written into an XML DOM tree or output to a String.
	// This function handles the first case.
	public String serializeXml(Document x, Element p)
	{
		// Writes count first, then appends one ITEM element per entry in list order; returns an
		// empty string on success or a message built from the DOMException.
		try {
			p.setAttribute("count", Integer.toString(m_items.size()));
			if(m_items.size() > 0) {
				for(int i=0; i < m_items.size(); i++) {
					Element itemSection;
					itemSection = x.createElement("ITEM");
					p.appendChild(itemSection);
					String val = (String)m_items.elementAt(i);
					// The attribute holds cleanChars(val), not val itself.
					itemSection.setAttribute("value", cleanChars(val));
				}
			}
		} catch(DOMException e) {
			return "asysParmVector::serializeXML --> " + e.getMessage();
		}
		return "";
	}
	
	// This function uses a String buffer instead of creating a DOM tree
	public String serializeXml(StringWriter xml)
	{
		// Continues a start tag the caller has opened, e.g. after "<ROW ": writes count, closes
		// the tag with ">", then appends self-closing ITEM elements; the caller writes the
		// matching end tag, as asysParmResult does with </ROW>.
		xml.write("count=\"" + Integer.toString(m_items.size()) + "\" ");
		xml.write(">");
		if(m_items.size() > 0) {
			for(int i=0; i < m_items.size(); i++) {
				xml.write("<ITEM ");
				String val = (String)m_items.elementAt(i);
				xml.write("value=\"" + cleanChars(val) + "\" ");
				xml.write(" />");
			}
		}
		return "";
	}
	
	// Each ITEM element adds its value to the list
	public void newElement(String name, Attributes attrs)
	{
		// Any other name, including the enclosing tag that asysParmResult forwards when a ROW or
		// COLLIST opens, is ignored, so count is never read and the list length comes from the
		// number of ITEM tags alone. A missing value attribute adds a null entry, and entries
		// append, so calling this on a non-empty vector extends it.
		if(name.equals("ITEM")) {
			try {
				m_items.addElement(attrs.getValue("value"));
			} catch(Exception er) {
			}
		}
	}

	public void endElement(String name)	{ }
	public void newChars(char[] ch, int start, int len) { }

	/**
	 * The setValues overloads append one to fifteen values in argument order after any existing
	 * items without clearing the list, e.g. setValues("a","b") on a vector holding "x" gives x, a,
	 * b.
	 */
	public void setValues(String v1)
	{
		m_items.addElement(v1);
	}
	public void setValues(String v1, String v2)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
	}
	public void setValues(String v1, String v2, String v3)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
	}
	public void setValues(String v1, String v2, String v3, String v4)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
		m_items.addElement(v4);
	}
	public void setValues(String v1, String v2, String v3, String v4, String v5)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
		m_items.addElement(v4);
		m_items.addElement(v5);
	}
	public void setValues(String v1, String v2, String v3, String v4, String v5, String v6)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
		m_items.addElement(v4);
		m_items.addElement(v5);
		m_items.addElement(v6);
	}
	public void setValues(String v1, String v2, String v3, String v4, String v5, String v6, String v7)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
		m_items.addElement(v4);
		m_items.addElement(v5);
		m_items.addElement(v6);
		m_items.addElement(v7);
	}
	public void setValues(String v1, String v2, String v3, String v4, String v5, String v6, String v7, String v8)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
		m_items.addElement(v4);
		m_items.addElement(v5);
		m_items.addElement(v6);
		m_items.addElement(v7);
		m_items.addElement(v8);
	}
	public void setValues(String v1, String v2, String v3, String v4, String v5, String v6, String v7, String v8, String v9)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
		m_items.addElement(v4);
		m_items.addElement(v5);
		m_items.addElement(v6);
		m_items.addElement(v7);
		m_items.addElement(v8);
		m_items.addElement(v9);
	}
	public void setValues(String v1, String v2, String v3, String v4, String v5, String v6, String v7, String v8, String v9, String v10)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
		m_items.addElement(v4);
		m_items.addElement(v5);
		m_items.addElement(v6);
		m_items.addElement(v7);
		m_items.addElement(v8);
		m_items.addElement(v9);
		m_items.addElement(v10);
	}
	public void setValues(String v1, String v2, String v3, String v4, String v5, String v6, String v7, String v8, String v9, String v10, String v11)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
		m_items.addElement(v4);
		m_items.addElement(v5);
		m_items.addElement(v6);
		m_items.addElement(v7);
		m_items.addElement(v8);
		m_items.addElement(v9);
		m_items.addElement(v10);
		m_items.addElement(v11);
	}
	public void setValues(String v1, String v2, String v3, String v4, String v5, String v6, String v7, String v8, String v9, String v10, String v11, String v12)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
		m_items.addElement(v4);
		m_items.addElement(v5);
		m_items.addElement(v6);
		m_items.addElement(v7);
		m_items.addElement(v8);
		m_items.addElement(v9);
		m_items.addElement(v10);
		m_items.addElement(v11);
		m_items.addElement(v12);
	}
	public void setValues(String v1, String v2, String v3, String v4, String v5, String v6, String v7, String v8, String v9, String v10, String v11, String v12, String v13)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
		m_items.addElement(v4);
		m_items.addElement(v5);
		m_items.addElement(v6);
		m_items.addElement(v7);
		m_items.addElement(v8);
		m_items.addElement(v9);
		m_items.addElement(v10);
		m_items.addElement(v11);
		m_items.addElement(v12);
		m_items.addElement(v13);
	}
	public void setValues(String v1, String v2, String v3, String v4, String v5, String v6, String v7, String v8, String v9, String v10, String v11, String v12, String v13, String v14)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
		m_items.addElement(v4);
		m_items.addElement(v5);
		m_items.addElement(v6);
		m_items.addElement(v7);
		m_items.addElement(v8);
		m_items.addElement(v9);
		m_items.addElement(v10);
		m_items.addElement(v11);
		m_items.addElement(v12);
		m_items.addElement(v13);
		m_items.addElement(v14);
	}
	/**
	 * Largest overload; a row of more than fifteen values needs further add or setValues calls.
	 */
	public void setValues(String v1, String v2, String v3, String v4, String v5, String v6, String v7, String v8, String v9, String v10, String v11, String v12, String v13, String v14, String v15)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
		m_items.addElement(v4);
		m_items.addElement(v5);
		m_items.addElement(v6);
		m_items.addElement(v7);
		m_items.addElement(v8);
		m_items.addElement(v9);
		m_items.addElement(v10);
		m_items.addElement(v11);
		m_items.addElement(v12);
		m_items.addElement(v13);
		m_items.addElement(v14);
		m_items.addElement(v15);
	}

}
