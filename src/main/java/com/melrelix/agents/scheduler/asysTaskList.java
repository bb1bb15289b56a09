/*
 * Loads and saves a scheduler task list as XML on top of the asysList storage it extends.
 * serializeToXML writes a structure element with the list name, type and keys, then optional
 * name/value information, then one element per entry named after the list type. Each entry's
 * string fields become attributes, and its optional parmlist and blockedlist become child
 * elements. parse reads the same layout through the listParser SAX handler, which rebuilds each
 * entry, derives its next run from the schedule attribute as an asysTimeSched and adds the entry
 * to the list. That derived next value is skipped when writing, so it is recomputed on every load.
 */
package com.melrelix.agents.scheduler;

import com.melrelix.util.asysList;
import com.melrelix.util.asysListException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Task list stored as an XML file.
 * 
 */

public class asysTaskList extends asysList {
	public asysTaskList() {
		super();
	}

	public asysTaskList(String filename, String basedir,
			String encoding) {
		super(filename, basedir, encoding);
	}
	

	/**
	 * Requires the list to be ready and overwrites the file at path. UTF-16 is declared only when
	 * encoding is "UNICODE" in any case. For any other value, or none, ISO-8859-1 is declared,
	 * while the writer uses the named charset or the platform default.
	 */
	public void serializeToXML() throws asysListException {
	    // needEndTag marks an entry that has a parmlist or blockedlist key. needEnd stays true
	    // until the start tag has been closed with ">". Both are reset for each entry.
	    boolean needEndTag = false;
	    boolean needEnd = true;
		OutputStreamWriter out = null;
		
		if(!ready) {
			throw new asysListException("List is not initialized.");
		}
		try {
			if(encoding.length() > 0) {
				out =  new OutputStreamWriter( new FileOutputStream(path,false), encoding );
	  			if(encoding.equalsIgnoreCase("UNICODE")) {
	  				out.write("<?xml version=\"1.0\" encoding=\"UTF-16\"?>\r\n");
	  			}  
	  			else {				
					out.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n");
	  			}			
			}
			else {
				out =  new OutputStreamWriter(new FileOutputStream(path,false));				
				out.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n");
			}
  			// name, type, keys, information and data come from asysList; structure and key values
  			// are written without escaping.
  			out.write("<list>\r\n<structure name=\"" + name + "\" type=\"" + type + "\">\r\n");
  			ListIterator i = keys.listIterator();
  			while(i.hasNext()) {
  				String key = (String)i.next();
  				out.write("<key name=\"" + key+"\" />\r\n");
  			}
  			out.write("</structure>\r\n");
  			if(information.size() > 0) { //write information to xml file
  				out.write("<information>\r\n");
  				for(int idx = 0; idx<information.size(); idx++) {
  					out.write("<data");
  					Hashtable pair = (Hashtable) information.get(idx);
  					String name = (String)pair.get("name");
  					String value = (String)pair.get("value");
  					// Information names and values are written unescaped, unlike entry attributes.
  					out.write(" name=\"" + name + "\" value=\"" + value + "\"/>\r\n");
  				}
  				out.write("</information>\r\n");			
  			}
  			//write list elements
  			Enumeration e = data.elements();
  			while(e.hasMoreElements()) {
  				needEndTag = false;
  			    needEnd = true;
  				String key;
  				String value;
  				Hashtable h = (Hashtable) e.nextElement();
  				out.write("<" + type);
  				// Attributes follow Hashtable enumeration order, not insertion order.
  				Enumeration ek = h.keys();
  				while(ek.hasMoreElements())  {
  					key = (String)ek.nextElement();
  					value = "";
  					// parmlist and blockedlist become child elements and next is a derived
  					// schedule object, so all three are kept out of the attributes. Every other
  					// value is cast to String.
  					if(!key.equalsIgnoreCase("parmlist") && !key.equalsIgnoreCase("blockedlist") && !key.equalsIgnoreCase("next")) {
  						value = (String)h.get(key);
  						if(key.equalsIgnoreCase("arguments")) {
  							out.write(" " +key +"=\"" + escapeXml(value)+"\"");
  						}
  						else {
  							out.write(" " +key +"=\"" + escapeXml(value) +"\"");
  						}
  					}
  					if(key.equalsIgnoreCase("parmlist") || key.equalsIgnoreCase("blockedlist")) {
  						needEndTag = true;
  					}
  				}						
  				// Example with type task and parmlist {a=1}: the writer emits <task id="7">,
  				// <parmlist>, <parm name="a" value="1"/>, </parmlist> and </task>.
  				if (needEndTag) {
  				    Enumeration elementKeys = h.keys();
  				    while (elementKeys.hasMoreElements()) {
  				        String elKey = (String)elementKeys.nextElement();
  				        if (elKey.equalsIgnoreCase("parmlist")) {
  				            Hashtable parms = (Hashtable)h.get(elKey);
  				            if (!parms.isEmpty()) {
  			    			    // The first non-empty child list closes the start tag, and needEnd
  			    			    // stops a second list from writing ">" again.
  			    			    if (needEnd) {
  			    			    	out.write(">\r\n");
  			    			        needEnd = false;
  			    			    }
  				                out.write("<parmlist>\r\n");
  				                Enumeration parmsek = parms.keys();
  					  			while(parmsek.hasMoreElements()) {
  					  				String pkey = (String)parmsek.nextElement();
  					  				String pvalue = (String)parms.get(pkey);
  					  				out.write("<parm name=\"" + escapeXml(pkey) + "\" value=\"" + escapeXml(pvalue)+"\"/>\r\n");
  					  			}
  				                out.write("</parmlist>\r\n");
  				            }
  				        }
  				        else if (elKey.equalsIgnoreCase("blockedlist")) {
  				            LinkedList periods = (LinkedList)h.get(elKey);
  				            if (!periods.isEmpty()) {
  			    			    if (needEnd) {
  			    			    	out.write(">\r\n");
  			    			        needEnd = false;
  			    			    }
  				                out.write("<blockedlist>\r\n");
  				                ListIterator periodIt = periods.listIterator();
  					  			while(periodIt.hasNext()) {
  					  			    Hashtable period = (Hashtable)periodIt.next();
  					  				String start = (String)period.get("start");
   					  				String end = (String)period.get("end");
  					  				out.write("<blocked start=\"" + escapeXml(start) + "\" end=\"" + escapeXml(end) + "\"/>\r\n");
  					  			}
  				                out.write("</blockedlist>\r\n");
   				            }
  				        }
  				    }
  				    // If both child lists were empty, nothing was written after the attributes, so
  				    // the start tag is closed as empty.
  				    if (needEnd) {
  				        out.write(" />\r\n");
  				    }
  				    else {
			  			out.write("</" + type + ">\r\n");
  				    }
  				}
  				else { // no child elements, just write close tag
  					out.write(" />\r\n");
  				}
  			}
  			out.write("</list>\r\n");
			out.close();
		}
		catch(IOException e) {
			// Write failures surface as asysListException carrying the IOException message.
			throw new asysListException("IOException: " + e.getMessage());
		}
	}
	/**
	 * parse - parses the xml file representing the list
	 * @throws asysListException
	 */
	public boolean parse() throws asysListException {
		BufferedReader fi;
		// Fails if filename is null or the file is missing. Every failure, including SAXExceptions
		// raised by the handler, is wrapped in asysListException, so true is the only return
		// value.
		if(filename == null) 
			throw new asysListException("File name undefined");
		try {
			if(!exists())
				throw new asysListException("XML File does not exist.");
	    	listParser lp = new listParser(this);

			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			// The "Unicode" charset decodes UTF-16 using the byte-order mark, matching files
			// written with the UTF-16 declaration. Because the parser receives a character stream,
			// the encoding named in the XML declaration is not consulted.
			if(isUnicode()) {
				fi = new BufferedReader(new InputStreamReader(
					new FileInputStream(path),"Unicode"));
			}
			else {
				fi = new BufferedReader(new InputStreamReader(
						new FileInputStream(path)));
			}
			parser.parse(new InputSource(fi), lp);
		}
		catch(Exception e) {
			throw new asysListException("Exception in Parsing XML File " + e.getMessage());
		}		
		return true;
	}
	/**
	 * Fills the given list while tracking the open section with the in* flags. element, parms and
	 * periods hold the entry, parameter table and blocked periods being built, and each is cleared
	 * at its end tag.
	 */
	protected class listParser extends DefaultHandler {
		private asysList list;
		private boolean inStructure = false;
		private boolean inInformation = false;
		private boolean inElement = false;
		private boolean inParmlist = false;
		private boolean inBlockedlist = false;
		private Hashtable element = null;
		private Hashtable parms = null;
		private LinkedList periods = null;
		public listParser(asysList list) {
			this.list = list;
		}
		public void characters(char[] ch, int start, int length) throws SAXException {
		}

		public void endDocument() throws SAXException {
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			if(qName.equalsIgnoreCase("structure")) { //end of list structure
				inStructure = false;
			}
			else if(qName.equalsIgnoreCase("information")) { //end of information
				inInformation = false;
			}
			else if(qName.equalsIgnoreCase(list.getType())) { //end of list element
				// At an entry's end tag its schedule attribute is parsed into an asysTimeSched
				// stored under next before the entry is added. A bad schedule or an entry the list
				// rejects aborts the whole parse.
				asysTimeSched next = null;
				String schedulingStr = (String)element.get("schedule");
				try {
					next = new asysTimeSched(schedulingStr);
				}
				catch(asysTimeSchedException e) {
					throw new SAXException("Bad scheduling string: " + schedulingStr);					
				}
				element.put("next", next);
				try {
					list.add(element);
				}
				catch(asysListException e) {
					throw new SAXException("Bad data element in list: " + element.toString());
				}
				inElement = false;
				element = null;
			}
			else if(qName.equalsIgnoreCase("parmlist")) { //end of parmlist element
				// Child lists are attached to the current entry only at their end tags, so an
				// entry holds them only if they appear in the file.
				element.put("parmlist", parms);
				inParmlist = false;
				parms = null;
			}
			else if(qName.equalsIgnoreCase("blockedlist")) { //end of blockedlist element
				element.put("blockedlist", periods);
				inBlockedlist = false;
				periods = null;
			}
		}

		public void startDocument() throws SAXException {
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Attributes are copied into a fresh table keyed by qualified name, and for an entry
			// element this table becomes the entry itself.
			Hashtable attrs = new Hashtable();
			for(int i = 0; i<attributes.getLength(); i++) {
				String attrName = attributes.getQName(i);
				String attrValue = attributes.getValue(i);
				if(attrName.equalsIgnoreCase("arguments")) {
					// SAX has already turned &quot; into a double quote, so only text still
					// reading &quot; after unescaping changes. For example, &amp;quot; in the file
					// arrives as &quot; and becomes a double quote.
					attrValue = convertToQuot(attrValue);
				}
				attrs.put(attrName, attrValue);
			}
			
			if(qName.equalsIgnoreCase("structure")) { //element is the list structure
				inStructure = true;
				list.setName((String)attrs.get("name"));
				list.setType((String)attrs.get("type"));
			}
			else if(qName.equalsIgnoreCase("key")) {
				// key elements are accepted only inside structure.
				if(!inStructure) {
					throw new SAXException("Incorrect structure element format");
				}
				else { 
					String key = (String)attrs.get("name");
					try {
						list.add(key);
					}
					catch(asysListException e) {
						throw new SAXException("Bad key element in list: " + attrs.toString());
					}
				}			
			}
			else if(qName.equalsIgnoreCase("information")) { //element is the list information
				inInformation = true;
			}
			else if(inInformation && qName.equalsIgnoreCase("data")) {
				list.addInfo((String)attrs.get("name"),(String)attrs.get("value"));
			}
			else if(list.getType() != null && qName.equalsIgnoreCase(list.getType())) { //start of list element
				if(inStructure || inBlockedlist || inParmlist) {
					throw new SAXException("Incorrect " + list.getType() + " element format");
				}
				inElement = true;
				element = attrs;
			}
			else if(qName.equalsIgnoreCase("parmlist")) { //start of parmlist element
				if(inBlockedlist || inStructure || !inElement ) {
					throw new SAXException("Incorrect parmlist element format");
				}
				inParmlist = true;
				parms = new Hashtable();
			}
			else if(qName.equalsIgnoreCase("blockedlist")) { //start of blockedlist element
				if(inParmlist || inStructure || !inElement) {
					throw new SAXException("Incorrect blockedlist element format");
					
				}
				inBlockedlist = true;
				periods = new LinkedList();
			}
			else if(qName.equalsIgnoreCase("parm")) { //start of parm element
				// A parm needs an open entry and parmlist. For a repeated name the last value
				// wins.
				if(inBlockedlist || inStructure || !inElement || !inParmlist) {
					throw new SAXException("Incorrect parm element format");
				}
				else { 
					String key = (String)attrs.get("name");
					String value = (String)attrs.get("value");
					parms.put(key,value);
				}		
			}
			else if(qName.equalsIgnoreCase("blocked")) { //start of blocked element
				if(inParmlist || inStructure || !inElement || !inBlockedlist) {
					throw new SAXException("Incorrect blocked element format");
				}
				else { 
					// Each period keeps all its attributes, but serializeToXML writes back only
					// start and end.
					periods.add(attrs);
				}			
			}
		}
	}
	/**
	 * Replaces every double quote in the value with &amp;quot;.
	 */
	private String convertQuot(String value) {
		int start = 0;
		int index = 0;
		StringBuffer tmpbuf; 
		String tmp = new String(value);
		
		// Each pass replaces the last quote with text containing no quote, so the loop ends.
		// Example: a"b"c becomes a"b&quot;c and then a&quot;b&quot;c.
		while((index = tmp.lastIndexOf("\"")) != -1) {
			
			tmpbuf = new StringBuffer(tmp);
			tmpbuf = tmpbuf.replace(index, index + 1, "&quot;");
			tmp = tmpbuf.toString();
		}
		return tmp;
	}
	/**
	 * Escapes the XML special characters of an attribute value.
	 */
	private String escapeXml(String value) {
		if(value == null) {
			// A null value stays null, and string concatenation in the caller then writes the text
			// null.
			return null;
		}
		// & must be replaced first, or the & of the entities added afterwards would be escaped
		// again. Example: a<b&"c becomes a&lt;b&amp;&quot;c.
		return convertQuot(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
	}
	/**
	 * Replaces every &amp;quot; in the value with a double quote.
	 */
	private String convertToQuot(String value) {
		int start = 0;
		int index = 0;
		StringBuffer tmpbuf; 
		String tmp = new String(value);
				
		// Works backwards from the last &quot;. Example: x&quot;y&quot; becomes x&quot;y" and then
		// x"y".
		while((index = tmp.lastIndexOf("&quot;")) != -1) {
			tmpbuf = new StringBuffer(tmp);
			tmpbuf = tmpbuf.replace(index, index + 6, "\"");
			tmp = tmpbuf.toString();
		}
		return tmp;
	}
}
