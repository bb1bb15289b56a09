package com.melrelix.agents.scheduler;

import com.melrelix.util.TraceException;
import com.melrelix.util.ScheduleListBase;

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

/** XML List implementation (for schedules).
 *  Provides a file-based implementation of <code>ScheduleListBase</code> and
 *  adds schedule-based functions: <code>readXml()</code> and
 *  <code>writeXml()</code>.
 *  Each <code>entry</code> in the list's data must be  a schedule
 *  entry; ie., there must be a <code>ScheduleSpec</code>
 *  called next in the entry.
*/

public class ScheduleListFile extends ScheduleListBase
{
    public ScheduleListFile()
	{
	    super();
	}
    public ScheduleListFile(String filePath, String encoding, String type)
	{
	    super(filePath, encoding, type);
	}

    //Write the file for the list in XML format, based on the current data
    public void writeXml() throws TraceException
    {
	try
	    {
		OutputStreamWriter outStream = null ;
		int putl = 0;
		int isSimpleEntry = 1;
		Object o = null;
		if(!initialized)
		    {
			// writeXml refuses to run before the list is initialised, so no partial file is
			// created.
			throw new TraceException("List is not initialized.");
		    }
		try
		    {
			// An empty encoding uses the platform default charset but still declares ISO-8859-1,
			// so the two agree only when the default matches.
			if(encoding.length()>0)
			    {
				outStream = new OutputStreamWriter(new FileOutputStream(this.filePath, false), encoding);
				if (encoding.equalsIgnoreCase("UNICODE"))
				    outStream.write("<?xml version=\"1.0\" encoding=\"UTF-16\"?>\r\n");
				else
				    outStream.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n");
			    }
			else
			    {
				outStream = new OutputStreamWriter(new FileOutputStream(this.filePath, false));
				outStream.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n");
			    }
			outStream.write("<list>\r\n<structure name=\"" + structureName + "\" type=\"" + structureType + "\">\r\n");
			ListIterator keyIter = keys.listIterator();
			while(keyIter.hasNext())
			    {
				String thisKey = (String)keyIter.next();
				// Key names are written unescaped; a quote in a key would break the attribute.
				outStream.write("<key name=\"" + thisKey + "\" />\r\n");
			    }
			outStream.write("</structure>\r\n");
			if(dataItems.size() >0)
			    {
				outStream.write("<information>\r\n");
				for(int i = 0; i <dataItems.size(); i++)
				    {
					outStream.write("<data");
					Hashtable nextData = (Hashtable)dataItems.get(i);
					String name = (String)(nextData.get("name"));
					String value = (String)(nextData.get("value"));
					outStream.write(" name=\"" + name + "\" value=\"" + value + "\"/>\r\n");
				    }
				outStream.write("</information>\r\n");
			    }
			Enumeration entryEnum = (Enumeration)(entries.elements());
			while(entryEnum.hasMoreElements())
			    {
				putl = 0;
				isSimpleEntry = 1;
				Hashtable nextEntry = (Hashtable)entryEnum.nextElement();
				String entryVal = "";
				// The element name for each entry is structureType, which readXml checks against
				// getEntryType() when reading back.
				outStream.write("<" + structureType );
				//First pass writes out simple attributes, and checks
				//for if there are any nonsimple types
				Enumeration attributEnum = nextEntry.keys();
				while(attributEnum.hasMoreElements())
				    {
					String tagType = (String)(attributEnum.nextElement());
					entryVal = "";
					// "next" holds a parsed ScheduleSpec and is rebuilt from "schedule" on read,
					// so it is never written out.
					if(!tagType.equalsIgnoreCase("parmlist") && !tagType.equalsIgnoreCase("blockedlist") && !tagType.equalsIgnoreCase("next"))
					    {
						String theString = (String)nextEntry.get(tagType);
						// Ampersands, less-than signs and quotes are escaped in every string
						// attribute.
						if(tagType.equalsIgnoreCase("arguments"))
						    outStream.write(" " + tagType + "=\"" + escapeQuotes(escapeMarkup(theString)) + "\"");
						else
						    outStream.write(" " + tagType + "=\"" + escapeMarkup(theString) + "\"");
					    }
					// putl records that a second pass is needed for nested lists; the first pass
					// writes only attributes.
					if(tagType.equalsIgnoreCase("parmlist") || tagType.equalsIgnoreCase("blockedlist"))
					    putl = 1;
				    }
				if(  putl == 1)
				    {
					//If there are non-simple types, print them out
					attributEnum = nextEntry.keys();
					while(attributEnum.hasMoreElements())
					    {
						String tagType = (String)(attributEnum.nextElement());
						if(tagType.equalsIgnoreCase("parmlist"))
						    {
							Hashtable pHash = (Hashtable)nextEntry.get(tagType);
							if(!(pHash.isEmpty()))
							    {
								// The start tag stays open until the first non-empty list, so an
								// entry whose lists are all empty still closes as " />".
								if(isSimpleEntry == 1)
								    {
									outStream.write(">\r\n");
									isSimpleEntry = 0;
								    }
								outStream.write("<parmlist>\r\n");
								Enumeration pEnum = (Enumeration)(pHash.keys());
								while(pEnum.hasMoreElements())
								    {
									String pHashName = (String)(pEnum.nextElement());
									String pHashVal = (String)(pHash.get(pHashName));
									outStream.write("<parm name=\"" + escapeMarkup(pHashName) + "\" value=\"" +escapeMarkup(pHashVal) + "\"/>\r\n");
								    }
								outStream.write("</parmlist>\r\n");
							    }
						    }
						else if(tagType.equalsIgnoreCase("blockedlist"))
						    {
							LinkedList b = (LinkedList)nextEntry.get(tagType);
							if(!b.isEmpty())
							    {
								if(isSimpleEntry == 1)
								    {
									outStream.write(">\r\n");
									isSimpleEntry = 0;
								    }
								outStream.write("<blockedlist>\r\n");
								ListIterator bi = b.listIterator();
								while(bi.hasNext())
								    {
									Hashtable nextBlock = (Hashtable)bi.next();
									String startTime = (String)nextBlock.get("start");
									String endTime = (String)nextBlock.get("end");
									outStream.write ("<blocked start=\"" + escapeMarkup(startTime) + "\" end=\"" + escapeMarkup(endTime) + "\"/>\r\n");
								    }
								outStream.write("</blockedlist>\r\n");
							    }
						    }
					    }
					// isSimpleEntry still 1 means every list was empty, so the self-closing form
					// is used instead of an end tag.
					if(isSimpleEntry  == 1)
					    outStream.write(" />\r\n");
					else
					    outStream.write("</" +  structureType + ">\r\n");
				    }
				else
				    {
					//If there are no non-simple types, close tag and write a /
					outStream.write(" />\r\n");
				    }
			    }
			outStream.write("</list>\r\n");
			// On an IOException the stream is left open, and the file may hold a partial document.
			outStream.close();

		    }catch(IOException ioe)
			{
			    throw new TraceException("IOException: "+ ioe.getMessage());
			}
	    } catch (IllegalArgumentException e) {throw e;}
    }


    //Read the XML file, check for correctness and populate our data structures
    public boolean readXml() throws TraceException
    {
		if (fileName == null)
		{
			throw new TraceException("File name undefined");
		}

		try
	    {
			if (!fileExists())
			{
				throw new TraceException("XML File does not exist.");
			}

			listParser parser = new listParser(this);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Turning off external entities keeps parsing limited to the file's own content.
			factory.setValidating(false);
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			BufferedReader in = null;
			// The reader's charset must match the one writeXml used, or the byte-order mark and
			// text decode wrongly.
			if(this.isUnicode())
			    in = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "Unicode"));
			else
			    in =  new BufferedReader(new InputStreamReader(new FileInputStream(filePath)));
			saxParser.parse(new InputSource(in), parser);
	    }

		catch (Exception e)
		{
			// Every failure, including a missing file or a bad schedule string from the handler,
			// surfaces as one TraceException.
			throw new TraceException("Exception in Parsing XML File "+ e.getMessage());
		}
		return true;
    }


    //Escape quotes in the list attributes so that quotes will not throw off the parser
    private String escapeQuotes(String str)   {
	try  {
	    int index = 0;
	    int lnth = 0;
	    String result;
	    result= new String(str);
	    // The search runs backwards from the end, so an inserted &quot; is never rescanned; "a\"b"
	    // becomes "a&quot;b".
	    while((index = result.lastIndexOf("\""))!= -1)
		result  = new StringBuffer(result).replace(index, index+1, "&quot;").toString();
	    return result;
	}
	catch(IndexOutOfBoundsException e)
	    {
		throw e;
	    }
    }


    //Escape ampersands, less-than signs and quotes so attribute values stay well-formed
    private String escapeMarkup(String str) {
	if (str == null)
	    return null;
	return escapeQuotes(str.replace("&", "&amp;").replace("<", "&lt;"));
    }


    //Turn escaped quotes read from the XML file back into quotes
    private  String unescapeQuotes(String str) {
	try  {
	    int index = 0;
	    int lnth = 0;
	    String result;
	    result= new String(str);
	    String ampString = "&quot;";
	    // The search runs backwards and each match is replaced by a single quote character, so
	    // "x&quot;y" becomes "x\"y".
	    while((index = result.lastIndexOf(ampString))!= -1)
		result  = new StringBuffer(result).replace(index, index+6, "\"").toString();
	    return result;
	}
	catch(IndexOutOfBoundsException e)
	    {
		throw e;
	    }

    }

//A utility class used to parse the XML, this class must extend org.xml.sax.helpers.DefaultHandler
    protected class listParser extends DefaultHandler
    {
	private ScheduleListBase list;
	private boolean inStructure;
	private boolean inInformation;
	private boolean inEntry;
	private boolean inParmList;
	private boolean inBlockedList;
	private Hashtable currentEntry;
	private Hashtable parameters;
	private LinkedList blockedEntries;

	//Constructor
	public listParser(ScheduleListBase sList)
	    {
		super();
		inStructure = false;
		inInformation = false;
		inEntry = false;
		inParmList = false;
		inBlockedList = false;
		currentEntry = null;
		parameters = null;
		blockedEntries = null;
		list = sList;
	    }

   //Callback to begin executing code that will deal with parsing each tag
	public void startDocument() throws SAXException
	{
	    try
		{
		}
	    catch(IllegalArgumentException e)
		{
		    throw e;
		}
	}

   //Callback to finish execution and finish the parsing process
	public void endDocument() throws SAXException
	{
	    try
		{
		}
	    catch(IllegalArgumentException e)
		{
		    throw e;
		}
	}

   //Callback to perform handling when the start of an element is encountered
	public void startElement(String namespaceURI, String sName, String qName, Attributes attributes) throws SAXException
	{

	    try
		{
		    Hashtable elementTable = new Hashtable();
		    for (int i = 0; i < attributes.getLength(); i++)
			{
			    String attrName = attributes.getQName(i);
			    String attrValue = attributes.getValue(i);
			    if(attrName.equalsIgnoreCase("arguments"))
				attrValue = unescapeValue(ScheduleListFile.this, attrValue);
			    elementTable.put(attrName, attrValue);
			}

		    //Checking on structure tags
		    if (qName.equalsIgnoreCase("structure"))
			{
			    inStructure = true;

			    //Grab the structure name and type
			    list.setStructureName((String)elementTable.get("name"));
			    list.setStructureType((String)elementTable.get("type"));
			}

		    //Checking on keys
		    else if (qName.equalsIgnoreCase("key"))
			{
			    //Check structure
			    if (!inStructure)
				  throw new SAXException("Incorrect structure element format");

			    //Get the required key information
			    String key = (String)elementTable.get("name");

			    //Add the key
			    try
				{
				    list.addKey(key);
				}
			    catch (TraceException te)
				{
				    throw new SAXException("Bad key element in list: " + elementTable.toString());
				}
			}

		    //Checking for information tags
		    else if (qName.equalsIgnoreCase("information"))
			{
			    inInformation = true;
			}

		    //Checking for data elements
		    else if (inInformation && qName.equalsIgnoreCase("data"))
			{
			    list.addData((String)elementTable.get("name"),(String)elementTable.get("value"));
			}

		    //Checking for a generic entry
		    else if (list.getEntryType() != null && qName.equalsIgnoreCase(list.getEntryType()))
			{
			    //Check structure
			    if (inStructure || inBlockedList || inParmList)
				throw new SAXException("Incorrect "+list.getEntryType()+" element format");
			    inEntry = true;
			    currentEntry = elementTable;
			}

		    //Checking for parameter list
		    else if (qName.equalsIgnoreCase("parmlist"))
			{
			    //Check structure
			    if (inBlockedList || inStructure || !inEntry )
				throw new SAXException("Incorrect parmlist element format");

			    inParmList = true;
			    parameters = new Hashtable();
			}

		    //Checking for blocked list
		    else if (qName.equalsIgnoreCase("blockedlist"))
			{
			    //Check structure
			    if (inParmList || inStructure || !inEntry)
				throw new SAXException("Incorrect blockedlist element format");

			    inBlockedList = true;
			    blockedEntries = new LinkedList();
			}

		    //Checking for parameter
		    else if (qName.equalsIgnoreCase("parm"))
			{
			    //Check structure
			    if (inBlockedList || inStructure || !inEntry || !inParmList)
				throw new SAXException("Incorrect parm element format");

			    //Grab parm
			    String parmName = (String)elementTable.get("name");
			    String parmValue = (String)elementTable.get("value");

			    //Update parameter table
		    parameters.put(parmName, parmValue);
			}

		    //Checking for blocked listing
		    else if (qName.equalsIgnoreCase("blocked"))
			{
			    //Check structure
			    if (inParmList || inStructure || !inEntry || !inBlockedList)
				throw new SAXException("Incorrect blocked element format");
			    // Each blocked element keeps its whole attribute table, including start and end,
			    // as writeXml expects.
			    blockedEntries.add(elementTable);
			}
		}
	    catch(IllegalArgumentException e)
		{
		    throw e;
		}
	}

   //Callback to perform handling when the end of an element is encountered
	public void endElement(String namespaceURI, String sName, String qName) throws SAXException
	{
	    try
		{
		    if (qName.equalsIgnoreCase("structure"))
			{
			    //Done with structure tag
			    inStructure = false;
			}
		    else if (qName.equalsIgnoreCase("information"))
			{
			    inInformation = false;
			}
		    else if (qName.equalsIgnoreCase(list.getEntryType()))
			{
			    //Make sure we have a schedule that is valid
			    ScheduleSpec sched = (ScheduleSpec)null;

			    //Grab the schedule text and parse it
			    String sstring = (String)currentEntry.get("schedule");
			    try
				{
				    sched = new ScheduleSpec(sstring);
				}
			    catch (ScheduleParseException spe)
				{
				    throw new SAXException("Bad scheduling string: " + sstring);
				}

			    //Store the parsed schedule as the entry's next occurrence
			    currentEntry.put("next", sched);

			    //Add our entry to the list
			    try
				{
				    list.addEntry(currentEntry);
				}
			    catch (TraceException te)
				{
				    throw new SAXException("Bad data element in list: " + currentEntry.toString());
				}


			    //Reset current entry
			    inEntry = false;
			    currentEntry = null;

			}
		    else if (qName.equalsIgnoreCase("parmlist"))
			{
			    //Add our parameter list
			    currentEntry.put("parmlist",parameters);

			    //Reset our parameter list
			    inParmList = false;
			    parameters = null;
			}
		    else if (qName.equalsIgnoreCase("blockedlist"))
			{
			    //Add our blocked list
			    currentEntry.put("blockedlist",blockedEntries);

			    //Reset our blocked list
			    inBlockedList = false;
			    blockedEntries = null;
			}
		}
	    catch(java.lang.NullPointerException e)
		{
		    throw e;
		}

	}

   //Callback to perform handling when element characters are encountered
	public void characters (char buf[], int offset, int len) throws SAXException
	{
	    try
		{
		}
	    catch(IllegalArgumentException e)
		{
		    throw e;
		}
	}

    }

    static String unescapeValue(ScheduleListFile sf, String val)
    {
	try
	    {
		// Called from the inner parser through the outer instance so it can reach the private
		// unescapeQuotes.
		String returnString = sf.unescapeQuotes(val);
		return returnString;
	    }
	catch(NullPointerException npe)
	    {
		throw npe;
	    }

	catch(IndexOutOfBoundsException ioob)
	    {
		throw ioob;
	    }
    }

}
