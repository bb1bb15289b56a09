package com.melrelix.util;

import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;

import java.io.BufferedReader;
import java.io.File;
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
 * asysList is a general purpose xml serialization utility for java.util.Hashtable. It stores a list (array) of hashtables as xml file.
 * <p>The following example will create list.xml file containing store items.
 * <p>
 * <pre>
 * 
 * Hashtable store1 = new Hashtable();
 * store1.put("name", "zStore");
 * store1.put("site", "southern1");
 * 
 * Hashtable store2 = new Hashtable();
 * store2.put("name", "zAmerica");
 * store2.put("site", "northern1");
 * 
 * asysList list = new asysList("list.xml", "./test", "UNICODE");
 * list.setName("supermarket");
 * list.setType("store");
 * list.add("name");
 * list.add("site");
 * list.addInfo("version", "1.0");
 * list.addInfo("comment", "all stores");
 * list.add(store1);
 * list.add(store2);
 * list.serializeToXML();
 *
 * 
 * The list.xml file has content like the following
 * 
 * <list>
 * 	<structure name="supermarket" type="store">
 * 		<key name="name" />
 * 		<key name="site" />
 * 	</structure>
 * 	<information>
 * 		<data name="version" value="1.0" />
 * 		<data name="comment" value="all stores" />
 * 	</information>
 * 	<store name="zStore" site="southern1" />
 * 	<store name="zAmerica" site="northern1" />
 * </list>
 * 
 * 
 * Each information pair is stored as a <code>Hashtable</code>. 
 * The <code>elements</code> are also stored as <code>Hashtable</code>. 
 * <code>getParmList()</code> returns a <code>com.melrelix.base.asysParmList</code> object. 
 * The <code>Enumeration</code> returned by <code>getDataElements()</code> and <code>getDataKeys()</code>
 * can be used to access the items and their combined key values. 
 * 
 * asysList is able to load xml files with Unicode encoding.
 * </pre>
 * 
 */
public class asysList {
 

	protected Hashtable data = new Hashtable();
	protected LinkedList keys = new LinkedList();
	protected LinkedList information = new LinkedList();
	
	/**
	 * Held by each instance: add, get, remove and serializeToXML check it before using this list.
	 */
	protected boolean ready = false;
	protected String name = null;
	protected String filename = null;
	protected String path = null;
	protected String basedir = null;
	protected String type = null;
	protected String errorMessage = "";
	protected String encoding = "";
	
	/**
	 * asysList
	 */
	public asysList() {
		encoding = "";
	}
	
	/**
	 * asysList
	 * @param filename
	 * @param basedir
	 * @param encoding
	 */
	public asysList(String filename, String basedir, String encoding) {
		this.setBaseDir(basedir);
		this.setFileName(filename);
		this.setEncoding(encoding);
	}
		
	/**
	 * add an item into list.  The item must have search key and all keys must not be null.  
	 * An exception will be thrown when an item with keys not found in the search keys.
	 * @param Hashtable item
	 * @throws asysListException
	 */
	public void add(Hashtable item) throws asysListException {

		// The lookup key is the search-key values joined with no separator, in key order, so keys
		// "a","b" give "x"+"yz" and "xy"+"z" the same entry "xyz".
		String keyvalue = "";

		if(ready == false){
			throw new asysListException("List is not initialized.");
		}

		ListIterator i = keys.listIterator();
		while(i.hasNext()){
			String key = (String) i.next();			
			String attr = (String) item.get(key);
			if(attr == null){
				throw new asysListException("Invalid search key "+ key);
			}

			keyvalue = keyvalue + attr;
		}

		// A second item with the same joined key value replaces the first without notice.
		data.put(keyvalue, item);
	}
	
	/**
	 * add a search key into search key list.
	 * @param String name
	 * @throws asysListException
	 */
	public void add(String name) throws asysListException {
	
		boolean result = false;

		if(keys.contains(name) == false){
			result = keys.add(name);
			if(result == false){
				throw new asysListException("Unable to add key "+ name);
			}

			// Ready needs at least one key, a file name, a list name and a type; setFileName,
			// setName, setType and remove repeat this test, so the order of those calls does not
			// matter.
			if(keys.isEmpty() == false && filename != null
					 && this.name != null && type != null){
				ready = true;
			}	
		}
	}
	
	/**
	 * add an information pair (name - value) into list. 
	 * A list can have zero or more information pairs.
	 * @param name
	 * @param value
	 */
	public void addInfo(String name, String value) {
		
		Hashtable pair = new Hashtable();
		pair.put("name", name);
		pair.put("value", value);

		// search for instance of name in pair list
		// remove if found.
		this.removeInfo(name);

		information.add(pair);
	}
	
	/**
	 * count total items in list
	 * @return int
	 */
	public int count() {
		return data.size();
	}
	
	/**
	 * check if the list file exists
	 * @return
	 */
	public boolean exists(){
		
		if(path == null){
			return false;
		}
	
		File xmlFile = new File(path);
		
		return xmlFile.exists();
	}
	
	/**
	 * get a specified item in list
	 * Note: the hashtable contains search key information for the 
	 * item to return.  i.e. if search key is "modulename", 
	 * "modulename" key and value pair must be in this hashtable.
	 * 
	 * 
	 * @param keyhash
	 * @return Hashtable
	 * @throws asysListException
	 */
	public Hashtable get(Hashtable keyhash) throws asysListException {
	
		String keyvalue = "";
		
		// Returns null here instead of throwing, unlike add and remove.
		if(ready == false){
			return null;
		}

		// The key must be built exactly as add builds it, with the same keys in the same order, or
		// nothing is found.
		ListIterator i = keys.listIterator();
		while(i.hasNext()){
			
			String key = (String) i.next();
			String attr = (String) keyhash.get(key);
			if(attr == null){
				throw new asysListException("Invalid search key "+ key);
			}

			keyvalue = keyvalue + attr;
		}

		return (Hashtable) data.get(keyvalue);
	}
	
	
	/**
	 * get the base directory
	 * @return String basedir
	 */
	public String getBaseDir() {
		return this.basedir;
	}
	
	/**
	 * get list file name
	 * @return
	 */
	public String getFileName() {
		return filename;
	}
	
	/**
	 * get a enumerator for the items in this list
	 * The enumerator object is a collection of <code>Hashtable</code> objects
	 * @return Enumeration
	 */
	public Enumeration getDataElements() {
		return data.elements();
	}
	
	/**
	 * get a enumeration of keys in this list 
	 * The enumerator object is a collection of <code>String</code> objects
	 * @return Enumeration
	 */
	public Enumeration getDataKeys() {
		return data.keys();
	}
	
	/**
	 * get the last error.
	 * @return String message
	 */
	public String getMessage() {
		return errorMessage;
	}
	
	/**
	 * get information value
	 * @param {name}
	 * @return String value
	 */
	public String getInfo(String name) {
		// Names are compared ignoring case, so "Version" finds "version"; a pair whose name is
		// null throws NullPointerException here.
		for(int i = 0; i < information.size(); i++) {
			Hashtable pair = (Hashtable) information.get(i);
			String namevalue = (String) pair.get("name");
			
			// found value!
			if(namevalue.equalsIgnoreCase(name) == true) {
				return (String) pair.get("value");
			}
		}
		
		return null;
	}
	
	/**
	 * get the file full path name
	 * @return String path
	 */
	public String getPath() {
		// Throws NullPointerException while no file name has been set, because path is still null.
		File xmlFile = new File(path);
		
		return xmlFile.getPath(); 
	}
	
	/**
	 * get a list of search keys used by this list
	 * @return {search keys}
	 */
	public ListIterator getSearchKeys() {
		return keys.listIterator();
	}
	
	/**
	 * get list type
	 * @return type
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * convert list data to a asysParmList object
	 * @return asysParmList
	 * @throws asysListException
	 */
	public asysParmList getParmList() throws asysListException {
		if(ready == false)
			throw new asysListException("List is not initialized.");
		
		asysParmList list = new asysParmList();
		Enumeration e = data.elements();
		while(e.hasMoreElements() == true) {
			Hashtable h = (Hashtable) e.nextElement();
			asysParmHashtable element = new asysParmHashtable();

			// Every value in the item is cast to String, so a non-String value throws
			// ClassCastException.
			Enumeration ek = h.keys();
			while(ek.hasMoreElements() == true) {
				String key = (String) ek.nextElement();
				String value = (String) h.get(key);
				element.setValue(key, value);
			}
			
			list.add(element);
		}
		
		return list;
	}
	
	/**
	 * check if the asysList object can be used.
	 * @return boolean
	 */
	public boolean isReady() {
		return ready;
	}
	
	/**
	 * check if the list has no items.
	 * This function checks the hashtable isEmpty() .
	 * @return boolean
	 */
	public boolean isEmpty() {
		return data.isEmpty();
	}
	
	/**
	 * read the list data from the xml file.  The file is read as Unicode if it parses
	 * as Unicode, otherwise with the configured encoding, or the platform default if none is set.
	 * @return boolean result
	 * @throws asysListException
	 */
	public boolean parse() throws asysListException {
		
		if(filename == null) {
			throw new asysListException("File name undefined");
		}
		
		try {
			if(this.exists() == false){
				throw new asysListException("XML File does not exist.");
			}
			
			// The handler fills this same object, so parsing adds to any keys, information and
			// items already held.
			listParser lp = new listParser(this);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			// External entities are switched off so the file cannot pull in other files or URLs
			// while it is parsed.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			
			BufferedReader fi = null;
			// The file is first parsed as Unicode in full; only if that fails is it read again
			// with the configured encoding, or the platform default if none is set.
			if(this.isUnicode() == true) {
				fi	= new BufferedReader(
							new InputStreamReader(
								new FileInputStream(path), "Unicode"));
			} else {
				fi	= new BufferedReader(
							encoding.length() > 0
								? new InputStreamReader(new FileInputStream(path), encoding)
								: new InputStreamReader(new FileInputStream(path)));
			}
			
			parser.parse(new InputSource(fi), lp);
			
			fi.close();
		} catch(Exception e) {
			throw new asysListException("Exception in Parsing XML File "+ e.getMessage());
		}

		return true;
	}
	
	/**
	 * remove a specified item in list
	 * <p>Note: the hashtable contains search key information for the 
	 * <p>item to return.  i.e. if search key is "modulename", 
	 * <p>"modulename" key and value pair must be in this hashtable.
	 * 
	 * @param keyhash
	 * @throws asysListException
	 */
	public void remove(Hashtable keyhash) throws asysListException {

		String keyvalue = "";

		if(ready == false){
			throw new asysListException("List is not initialized.");
		}

		ListIterator i = keys.listIterator();
		while(i.hasNext()){
			String key = (String) i.next();			
			String attr = (String) keyhash.get(key);
			if(attr == null){
				throw new asysListException("Invalid search key "+ key);
			}

			keyvalue = keyvalue + attr;
		}

		data.remove(keyvalue);
	}
	
	/**
	 * remove information from list
	 * @param {name}
	 */
	public void removeInfo(String name) {
		for(int i = 0; i < information.size(); i++) {
			Hashtable pair = (Hashtable) information.get(i);
			String namevalue = (String) pair.get("name");
			
			// found value!
			if(namevalue.equalsIgnoreCase(name) == true) {
				// Only the first match is removed; addInfo never stores two names that match.
				information.remove(i);
				return;
			}
		}
	}

	/**
	 * clear everything from list
	 */
	public void clear() {
		// Items are removed one by one; keys, information, name and type are kept.
		Enumeration e = data.keys();
		while(e.hasMoreElements() == true) {
			String key = (String) e.nextElement();
			if(key != null) {
				data.remove(key);
			}
		}
	}
	
	/**
	 * remove a search key from search key list.
	 * @param String name
	 */
	public void remove(String name) {
	
		keys.remove(name);
	
		// Removing the last key never clears ready; an item added after that is stored under the
		// empty key.
		if(keys.isEmpty() == false && filename != null
				 && this.name != null && type != null){
			ready = true;
		}
	}
	
	/**
	 * convert list object data into xml file
	 * @throws asysListException
	 */
	public void serializeToXML() throws asysListException {

		OutputStreamWriter out = null;
		
		if(ready == false)
			throw new asysListException("List is not initialized.");

		try {

			// xml header
			if(encoding.length() > 0) {
				out = new OutputStreamWriter(
						new FileOutputStream(path, false), 
						this.encoding);

				if(encoding.equalsIgnoreCase("UNICODE") == true) {
					out.write("<?xml version=\"1.0\" encoding=\"UTF-16\"?>\r\n");
				} else {
					out.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n");
				}
			} else {
				out = new OutputStreamWriter(
						new FileOutputStream(path, false));

				out.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n");
			}

			// list structure
			out.write("<list>\r\n"
					 +"<structure name=\""+ escapeAttribute(this.name) +"\" type=\""+ escapeAttribute(type) +"\">\r\n");
			ListIterator i = keys.listIterator();
			while(i.hasNext()) {

				String key = (String) i.next();			

				out.write("<key name=\""+ escapeAttribute(key) +"\" />\r\n");
			}	
			out.write("</structure>\r\n");
			
			// list information
			if(information.size() > 0) {
				out.write("<information>\r\n");
				
				for(int j = 0; j < information.size(); j++) {
					out.write("<data");
					
					Hashtable pair = (Hashtable) information.get(j);
					String name = (String) pair.get("name");
					String value = (String) pair.get("value");
					
					out.write(" name=\""+ escapeAttribute(name) +"\" value=\""+ escapeAttribute(value) +"\"/>\r\n");
				}
				
				out.write("</information>\r\n");
			}

			// list data
			Enumeration e = data.elements();
			while(e.hasMoreElements() == true) {
				Hashtable h = (Hashtable) e.nextElement();

				// The type and attribute names are written without escaping, so they must already
				// be valid XML names.
				out.write("<"+ type);

				Enumeration ek = h.keys();
				while(ek.hasMoreElements() == true) {

					String key = (String) ek.nextElement();
					String value = (String) h.get(key);

					// Attribute order follows Hashtable order, not the order of the search keys.
					out.write(" "+ key +"=\""+ escapeAttribute(value) +"\"");
				}
				out.write(" />\r\n");
			}
			out.write("</list>\r\n");		
			out.close();
		} catch(IOException e) {
			throw new asysListException("IOException: "+ e.getMessage());
		}
	}
	
	/**
	 * escape a text for use inside a double quoted xml attribute value
	 * (null is written as "null")
	 */
	private static String escapeAttribute(String s) {
		String text = String.valueOf(s);
		// Only &, < and the double quote are replaced, which is enough inside a double quoted
		// value.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
	
	/**
	 * set the full path of base directory (no path separator at the end)
	 * 
	 * @param basedir
	 */
	public void setBaseDir (String basedir) {

		this.basedir = basedir;
		File btmp = new File(basedir);

		// Creates the directory at once; new File(null) throws NullPointerException, so basedir
		// may not be null here.
		if(btmp.exists() == false){
		  btmp.mkdirs();
		}

		// The path is rebuilt only when a file name is already known; setFileName covers the
		// opposite order.
		if(filename != null){		  
			String path = null;
			if(basedir == null){
				path = filename;
			}else{
				path = basedir +"/"+ filename;
			}
			this.path = path;
		}
	}
	
	/**
	 * set encoding for file (for Unicode support) 
	 * 
	 * @param encoding
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;		
	}
	
	/**
	 * set the file name.  This string does not have path name.
	 * 
	 * @param name
	 */
	public void setFileName(String name) {
		filename = name;

		if(filename != null){
			String path = null;
			if(basedir == null){
				path = filename;
			}else{
				path = basedir +"/"+ filename;
			}
			this.path = path;
		}

		if(keys.isEmpty() == false && filename != null
				&& this.name != null && type != null){
			ready = true;
		}
	}
	
	/**
	 * set list name
	 */
	public void setName(String name) {		
		this.name = name;

		if(keys.isEmpty() == false && filename != null
				&& this.name != null && type != null){
			ready = true;
		}		
	}
	
	/**
	 * set list type
	 */
	public void setType(String type) {
		this.type = type;

		if(keys.isEmpty() == false && filename != null && name != null 
				&& this.type != null) {
			ready = true;
		}		
	}
	
	/**
	 * check whether the list file can be parsed when read as Unicode
	 * @return boolean
	 */
	protected boolean isUnicode(){
		String Path = "";
		BufferedReader fi = null;		
		boolean isUnicode = true;		

		if(this.basedir == null){
		  // This writes the instance path field; the local Path declared above is never used.
		  path = this.filename;
		}else{
		  path = this.basedir +"/"+ this.filename;
		}

		try {

			// A separate throwaway list takes the parsed data, so this test leaves the current
			// list unchanged.
			asysList probe = new asysList();
			probe.setFileName(this.filename);
			listParser lp = new listParser(probe);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			
		  	fi = new BufferedReader(
								new InputStreamReader(
									new FileInputStream(path), "Unicode"));
			parser.parse(new InputSource(fi), lp);
			fi.close();
		} catch(Exception e) {
			isUnicode = false;

			try {
				if(fi != null){
					fi.close();
				}
			} catch(Exception e1) {}	  
		}
		return isUnicode;
	}
	
	protected class listParser extends DefaultHandler {

		private asysList list = null;
		boolean inStructure = false;
		boolean inInformation = false;

		public listParser(asysList list) {
			this.list = list;
		}
		
		public void startDocument() throws SAXException {}

		public void endDocument() throws SAXException {}

		public void startElement(String uri, String localName, String qName, 
					 Attributes attributes) throws SAXException {

			Hashtable attrs = new Hashtable();
			for(int i = 0; i < attributes.getLength(); i++) {
				attrs.put(attributes.getQName(i), attributes.getValue(i));
			}

			// Element names are matched ignoring case.
			if(qName.equalsIgnoreCase("structure") == true) {
				inStructure = true;
				list.setName((String) attrs.get("name"));
				list.setType((String) attrs.get("type"));
			} else if(qName.equalsIgnoreCase("key") == true) {

				if(inStructure == false) {
					throw new SAXException("Incorrect structure element format");
				}

				String key = (String) attrs.get("name");
				try {
					list.add(key);
				} catch(asysListException e) {
					throw new SAXException("Bad key element in list: "+ attrs.toString());
				}
			} else if(qName.equalsIgnoreCase("information") == true) {
				inInformation = true;
			} else if(inInformation == true && qName.equalsIgnoreCase("data") == true) {
				list.addInfo((String) attrs.get("name"), (String) attrs.get("value"));
			} else if(list.type != null && qName.equalsIgnoreCase(list.type) == true) {

				if(inStructure == true) {
					throw new SAXException("Incorrect "+ list.type +" element format");
				}

				try {
					list.add(attrs);
				} catch(asysListException e) {
					throw new SAXException("Bad data element in list: "+ attrs.toString());
				}
			}
		}

		public void endElement(String uri, String localName, String qName) 
					    throws SAXException {

			if(qName.equalsIgnoreCase("structure") == true) {
				inStructure = false;
			} else if(qName.equalsIgnoreCase("information") == true) {
				inInformation = false;
			}
		}

		public void characters(char[] ch, int start, int length) 
				    throws SAXException {}
	}
}
