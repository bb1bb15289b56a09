/*
 * Packs a list of same-class parameter items together with batch metadata (command, status, batch
 * id and a sequence range) and moves it to and from XML. It inherits the item vector and
 * item-class name from asysParmList and adds its own attributes to the header element. When the
 * bundle is read back, a SAX-style pair of newElement and endElement calls rebuilds it: the header
 * attributes are taken first, then each LITEM element creates one item that receives every nested
 * element until its LITEM closes.
 */
package com.melrelix.base;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 *asysParmBundle used to capsule a number of parameteres into one level
 */

public class asysParmBundle extends

asysParmList {
    private int bundleCmnd = 0;
    private String detail = "OK";
    private int error = 0;
    private String batchid = null;
    private long startseq = -1;
    private long endseq = -1;

    /**
     * The constructor runs after the field initialisers, so a new bundle starts with command 1
     * instead of the 0 set on the field.
     */
    public asysParmBundle() {
	super();
	bundleCmnd = 1;

    }

    public String getBatchID() {
	return batchid;
    }

    public int getCommand() {
	return bundleCmnd;
    }

    public String getDetail() {
	return detail;
    }

    public long getEndSeq() {
	return endseq;
    }

    public int getError() {
	return error;
    }

    public long getStartSeq() {
	return startseq;
    }

    public void setBatchID(String batchid) {
	this.batchid = batchid;
    }

    public void setCommand(int cmnd) {
	bundleCmnd = cmnd;
    }

    /**
     * Widens the range to cover each number it is given, with -1/-1 meaning empty. For example,
     * calls with 5, 3, 9 and 7 give start=end=5, then start=3, then end=9, and 7 leaves both
     * unchanged.
     */
    public void setSeqNumber(long seqNumber) {
	if (startseq == -1 && endseq == -1) {
	    startseq = endseq = seqNumber;
	} else if (seqNumber < startseq) {
	    startseq = seqNumber;
	} else if (seqNumber > endseq) {
	    endseq = seqNumber;
	}
    }

    public void setStatus(int error, String detail) {
	this.detail = detail;
	this.error = error;
    }

    /**
     * The item class is taken only from the first element, so all items must share one class.
     * Serialisation stops at the first item that returns a non-empty message, and that message is
     * returned; any DOMException becomes a prefixed message.
     */
    public String serializeXml(Document x, Element p) {
	try {
	    p.setAttribute("count", Integer.toString(m_items.size()));
	    p.setAttribute("detail", detail);
	    p.setAttribute("error", Integer.toString(error));
	    p.setAttribute("command", Integer.toString(bundleCmnd));
	    p.setAttribute("batchid", batchid);
	    p.setAttribute("startseq", Long.toString(startseq));
	    p.setAttribute("endseq", Long.toString(endseq));

	    if (m_items.size() > 0) {
		asysParmBase parm = (asysParmBase) m_items.elementAt(0);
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
	    }
	    return "";
	} catch (DOMException e) {
	    return "asysParmAgent::serializeXML --> " + e.getMessage();
	}
    }

    /**
     * Writes only attributes into an opening tag that the caller has already begun, then closes it
     * with ">" and appends one LITEM per item; the caller must write the bundle's closing tag.
     */
    public String serializeXml(StringWriter xml) {
	xml.write("count=\"" + Integer.toString(m_items.size()) + "\" ");
	xml.write("detail=\"" + detail + "\" ");
	xml.write("command=\"" + Integer.toString(bundleCmnd) + "\" ");
	xml.write("error=\"" + Integer.toString(error) + "\" ");
	xml.write("batchid=\"" + batchid + "\" ");
	xml.write("startseq=\"" + Long.toString(startseq) + "\" ");
	xml.write("endseq=\"" + Long.toString(endseq) + "\" ");

	if (m_items.size() > 0) {
	    asysParmBase parm = (asysParmBase) m_items.elementAt(0);
	    String itemClass = getXvarmName(parm.getClass().getName());
	    xml.write("itemclass=\"" + itemClass + "\" ");

	    xml.write(">"); // Complete begining element
	    for (int i = 0; i < m_items.size(); i++) {
		parm = (asysParmBase) m_items.elementAt(i);
		xml.write("<LITEM ");

		parm.serializeXml(xml);

		xml.write("</LITEM>");
	    }
	} else {
	    xml.write(">"); // Complete begining element

	}

	return "";
    }

    private boolean m_inItem = false;
    private asysParmBase m_curParm = null;

    /**
     * The header branch runs only while m_class is still empty. It needs error, command, startseq
     * and endseq present, because Integer.parseInt and Long.parseLong throw NumberFormatException
     * on null. LITEM builds an instance of m_class through its no-argument constructor.
     */
    public void newElement(String name, Attributes attrs) {
	if (name.equals("LITEM") && !m_inItem) {
	    try {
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
	    detail = attrs.getValue("detail");
	    error = Integer.parseInt(attrs.getValue("error"));
	    bundleCmnd = Integer.parseInt(attrs.getValue("command"));
	    batchid = attrs.getValue("batchid");
	    startseq = Long.parseLong(attrs.getValue("startseq"));
	    endseq = Long.parseLong(attrs.getValue("endseq"));
	} else if (m_inItem) {
	    m_curParm.newElement(name, attrs);
	}
    }

    /**
     * Clearing the flag lets the next LITEM start a new item instead of being forwarded to the
     * current one.
     */
    public void endElement(String name) {
	if (name.equals("LITEM") && m_inItem) {
	    m_inItem = false;
	}
    }

    /**
     * The inherited list output comes first, followed by the bundle's own fields.
     */
    public void dump(PrintWriter pDump) {
	super.dump(pDump);
	pDump.println("Batchid='" + batchid + "'");
	pDump.println("StartSeq='" + Long.toString(startseq));
	pDump.println("EndSeq=" + Long.toString(endseq));
	pDump.println("bundleCmnd=" + Integer.toString(bundleCmnd));
	pDump.println("detail='" + detail + "'");
	pDump.println("error=" + Integer.toString(error));
    }

}
