package com.melrelix.base;

import java.io.StringWriter;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

// This asysParm contains a single result from a single table
// It is the result of a successful query operations.
// It includes a vector of column descriptions that can be used to
// interpret the data values.  The values themselves are in the items
// vector.

public class asysParmResult extends asysParmBase
{
	public asysParmVector m_colList;		// Vector of strings for columns
	public asysParmVector m_colClass;		// Vector of class names for columns
	public Vector m_items;					// Vector of asysParmVectors
	public int m_totalRecs = 0;
	public int m_listPos = 0;
	public int m_startCol = 2;
	public int m_numCols = 0;

	public asysParmResult()
	{
		m_colList = new asysParmVector();
		m_colClass = new asysParmVector();
		m_items = new Vector();
	}
	
	public asysParmVector getColumnList() { return m_colList; }
	public asysParmVector getColumnClass() { return m_colClass; }
	
	public void add(asysParmVector item) { m_items.addElement(item); }
	public int count() { return m_items.size(); }
	/**
	 * Indexes past the end return null; a negative index still throws from elementAt.
	 */
	public asysParmVector get(int index)
	{
		if(index < m_items.size())
			return (asysParmVector)m_items.elementAt(index);
		else
			return (asysParmVector)null;
	}
	public void remove(int index) { m_items.removeElementAt(index); }
	public void removeAll() { m_items.removeAllElements(); }
	
	// Creates a copy of this result, including the column lists and
	// a copy of every row.
	public asysParmResult makeClone()
	{
		asysParmResult ret = new asysParmResult();
		
		ret.m_totalRecs = m_totalRecs;
		ret.m_listPos = m_listPos;
		ret.m_startCol = m_startCol;
		ret.m_numCols = m_numCols;
		
		ret.m_colList = m_colList.makeClone();
		ret.m_colClass = m_colClass.makeClone();
		for(int i=0; i < m_items.size(); i++) {
			asysParmVector row = (asysParmVector)m_items.elementAt(i);
			ret.m_items.add(row.makeClone());
		}
		
		return ret;
	}

	// Sorts the rows by the given column, ignoring case
	public void sort(int col)
	{
		Vector newItems = new Vector();
		for(int i=0; i < m_items.size(); i++) {
			asysParmVector row = (asysParmVector)m_items.elementAt(i);
			boolean inserted = false;
			for(int j=0; j < newItems.size(); j++) {
				asysParmVector tst = (asysParmVector)newItems.elementAt(j);
				// Compares with compareToIgnoreCase, so a row whose column is missing (get returns
				// null) throws a NullPointerException here or inside the comparison.
				int compare = tst.get(col).compareToIgnoreCase(row.get(col));
				if(compare > 0) {
					newItems.insertElementAt(row,j);
					inserted = true;
					break;
				}
			}
			if(inserted == false) {
				newItems.addElement(row);
			}
		}
		// The Vector is replaced, not reordered in place, so any caller holding the old m_items
		// still sees the unsorted rows.
		m_items = newItems;
	}
	
	// Each row is represented as its own Element in the XML DomTree.
	// These Elements are all identified by the tag "ROW", one for each
	// entry in m_items.  newElement translates them back into a Vector
	// of asysParmVectors.
	public String serializeXml(Document x, Element p)
	{
		try {
			p.setAttribute("count", Integer.toString(m_items.size()));
			p.setAttribute("totalrecs", Integer.toString(m_totalRecs));
			p.setAttribute("listpos", Integer.toString(m_listPos));
			p.setAttribute("startcol", Integer.toString(m_startCol));
			p.setAttribute("numcols", Integer.toString(m_numCols));
			
			Element section;
			section = x.createElement("COLLIST");
			p.appendChild(section);
			m_colList.serializeXml(x,section);
			
			section = x.createElement("COLCLASS");
			p.appendChild(section);
			m_colClass.serializeXml(x,section);
					
			for(int i=0; i < m_items.size(); i++) {
				asysParmVector pv = (asysParmVector)m_items.elementAt(i);
				section = x.createElement("ROW");
				p.appendChild(section);
				pv.serializeXml(x, section);
			}
		} catch(DOMException e) {
			return "asysParmResult::serializeXML --> " + e.getMessage();
		}
		return "";
	}
	/**
	 * Each section is written as an open tag followed by the nested serializer, which writes its
	 * own attributes and closing ">". Order is header, COLLIST, COLCLASS, then one ROW per item.
	 */
	public String serializeXml(StringWriter xml)
	{
		xml.write("count=\"" + Integer.toString(m_items.size()) + "\" ");
		xml.write("totalrecs=\"" + Integer.toString(m_totalRecs) + "\" ");
		xml.write("listpos=\"" + Integer.toString(m_listPos) + "\" ");
		xml.write("startcol=\"" + Integer.toString(m_startCol) + "\" ");
		xml.write("numcols=\"" + Integer.toString(m_numCols) + "\" ");
		xml.write(">");
		
		// First, the column list is formatted
		xml.write("<COLLIST ");
		m_colList.serializeXml(xml);
		xml.write("</COLLIST>");
		
		// Then we format the column class list
		xml.write("<COLCLASS ");
		m_colClass.serializeXml(xml);
		xml.write("</COLCLASS>");
		
		// Then we go through and format each row contained in m_items
		for(int i=0; i < m_items.size(); i++) {
			asysParmVector pv = (asysParmVector)m_items.elementAt(i);
			xml.write("<ROW ");
			pv.serializeXml(xml);
			xml.write("</ROW>\r\n");
		}
		
		return "";
	}
	
	// These variables save state in the deserialization process
	// so we can know who the callbacks are for
	private boolean inColList = false;
	private boolean inColClass = false;
	private asysParmVector curRow = null;
	
	/**
	 * SAX callback. Nested elements are routed to whichever section is open, so these flags must
	 * be cleared by endElement or later ROW elements would be fed into the column lists.
	 */
	public void newElement(String name, Attributes attrs)
	{
		if(inColList) {
			m_colList.newElement(name, attrs);
		} else if(inColClass) {
			m_colClass.newElement(name, attrs);
		} else if(curRow != null) {
			curRow.newElement(name, attrs);
		} else if(name.equals("DATA") || name.equals("PARM")) {
			m_totalRecs = Integer.parseInt(attrs.getValue("totalrecs"));
			m_listPos = Integer.parseInt(attrs.getValue("listpos"));
			m_startCol = Integer.parseInt(attrs.getValue("startcol"));
			m_numCols = Integer.parseInt(attrs.getValue("numcols"));
		} else if(name.equals("COLLIST")) {
			m_colList.newElement(name, attrs);
			inColList = true;
		} else if(name.equals("COLCLASS")) {
			m_colClass.newElement(name, attrs);
			inColClass = true;
		} else if(name.equals("ROW")) {
			// The row is added before its ITEM children arrive; curRow stays set until the
			// matching ROW end tag.
			curRow = new asysParmVector();
			m_items.addElement(curRow);
			curRow.newElement(name, attrs);
		}
	}

	public void endElement(String name)
	{
		if(name.equals("COLLIST")) {
			inColList = false;
		} else if(name.equals("COLCLASS")) {
			inColClass = false;
		} else if(name.equals("ROW")) {
			curRow = null;
		}
	}

	public void newChars(char[] ch, int start, int len) { }
	
}
