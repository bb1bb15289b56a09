package com.melrelix.base;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 *asysParmList holds a list of parameter items of one class.
 */
public class asysParmList extends asysParmBase {

    /**
     * Entries must be asysParmBase instances, because get, dump and both serializers cast them.
     */
    public Vector m_items = new Vector();

    /**
     * m_class is used to specify the subclass used for each element of the
     * list.
     */
    public String m_class = "";

    public asysParmList() {
	super();
	// Sets the inherited m_isList flag.
	m_isList = true;
    }

    public void add(Object item) {
	m_items.addElement(item);
    }

    public int count() {
	return m_items.size();
    }

    public void clear() {
        m_items.removeAllElements();
    }
    
    public asysParmBase get(int i) {
	// An index past the end returns null. A negative index still throws from elementAt.
	if (i < m_items.size())
	    return (asysParmBase) m_items.elementAt(i);
	else
	    return null;
    }

    public String serializeXml(Document x, Element p) {
	try {
	    p.setAttribute("count", Integer.toString(m_items.size()));
	    if (m_items.size() > 0) {
		asysParmBase parm = (asysParmBase) m_items.elementAt(0);
		// Only the first item's class is recorded, so a list of mixed classes reads back as that
		// one class.
		String itemClass = getXvarmName(parm.getClass().getName());
		p.setAttribute("itemclass", itemClass);

		for (int i = 0; i < m_items.size(); i++) {
		    Element itemSection = x.createElement("LITEM");
		    p.appendChild(itemSection);

		    parm = (asysParmBase) m_items.elementAt(i);
		    String sRet = parm.serializeXml(x, itemSection);

		    if ((sRet != null) && (sRet.length() > 0))
			return sRet;
		}
		return "";
	    } else {
		return "";
	    }
	} catch (DOMException e) {
	    return "asysParmAgent::serializeXML --> " + e.getMessage();
	}

    }

    /**
     * WriteXML; all objects in list are recursively written output
     * 
     * @param xml
     *            object
     * 
     * @return a string indicating the success or fail status of the process
     */

    public String serializeXml(StringWriter xml) {
	xml.write("count=\"" + Integer.toString(m_items.size()) + "\" ");
	if (m_items.size() > 0) {
	    asysParmBase parm = (asysParmBase) m_items.elementAt(0);
	    String itemClass = getXvarmName(parm.getClass().getName());
	    xml.write("itemclass=\"" + itemClass + "\" ");

	    xml.write(">"); // Complete begining element
	    for (int i = 0; i < m_items.size(); i++) {
		parm = (asysParmBase) m_items.elementAt(i);
		xml.write("<LITEM ");

		parm.serializeXml(xml);

		// Rows here end with CRLF, while asysParmBundle writes its LITEM elements without one.
		xml.write("</LITEM>\r\n");
	    }
	} else {
	    xml.write(">");

	}

	return "";
    }

    private boolean m_inItem = false;
    private asysParmBase m_curParm = null;

    public void newElement(String name, Attributes attrs) {
	if (name.equals("LITEM") && !m_inItem) {
	    try {
		// The item class needs a public no-argument constructor. Any failure is swallowed, so the
		// LITEM is dropped and m_inItem stays false.
		Class itemClass = Class.forName(getXvarmName(m_class));
		Object args[] = new Object[0];
		Class classes[] = new Class[0];
		Constructor constr = itemClass
			.getConstructor(classes);
		m_curParm = (asysParmBase) constr.newInstance(args);
		m_items.addElement(m_curParm);
		m_curParm.newElement(name, attrs);
		m_inItem = true;
	    } catch (Exception e) {
	    }

	} else if (!m_inItem && m_class.equals("")) {
	    String itemClass = attrs.getValue("itemclass");
	    if (itemClass != null)
		m_class = itemClass;
	} else if (m_inItem) {
	    m_curParm.newElement(name, attrs);
	}
    }

    public void endElement(String name) {
	if (name.equals("LITEM") && m_inItem) {
	    m_inItem = false;
	}
    }

    public void newChars(char ch[], int start, int len) {
    }

    /**
     * dst ends up sharing the same item objects, and its previous items are discarded first.
     */
    public void copyInto(asysParmList dst) {
	dst.m_class = m_class;
	dst.m_items.removeAllElements();
	for (int i = 0; i < m_items.size(); i++)
	    dst.m_items.addElement(m_items.elementAt(i));
    }

    public void append(asysParmList src) {
	// If not yet set, then set class-type
	if (m_class.equals(""))
	    m_class = src.m_class;

	// For all source items, add to new list... but by reference!!
	// DOES not copy!!
	for (int i = 0; i < src.count(); i++) {
	    add(src.get(i));
	}
    }

    /**
     * sorts the list using the comparator
     */
    public synchronized void sort(Comparator c) {
	// Arrays.sort with a Comparator is stable, so equal items keep their order. For an empty list
	// addAll returns false and m_items is kept.
	Vector items = new Vector();

	// Sort the array in ascending order
	Object array[] = m_items.toArray();
	Arrays.sort(array, c);

	// Convert back to Vector
	List list = Arrays.asList(array);
	if (items.addAll(list)) {
	    // The old Vector is emptied before being replaced, so anyone still holding it sees no
	    // items.
	    m_items.clear();
	    m_items = items;
	}
    }

    public void dump(PrintWriter pDump) {
	pDump.println("Class='" + m_class + "'");
	for (int i = 0; i < count(); i++) {
	    asysParmBase item = get(i);
	    if (item != null)
		item.dump(pDump);
	}
    }
}
