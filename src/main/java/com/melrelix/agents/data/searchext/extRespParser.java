/*
 * Turns a WebDAV multistatus XML response into a Vector of extElement objects, one per response
 * element, through SAX callbacks. m_currLevel acts as a small state machine tracking where the
 * parser is inside response, href, propstat, status, prop and property values. Character data
 * builds up in m_dataString and is interpreted by parseData at each end tag, according to the
 * level current at that moment. Unless the depth is "0", the response whose href matches the
 * requested URL is dropped, so only the other resources are kept. getProps returns the collected
 * elements after parsing.
 */
package com.melrelix.agents.data.searchext;

import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

//////////////////////////////////////////////////////////////////////////////
//
//  extRespParser
//
//  This class parses the XML webdav responses for propfind and
//  webdav searches
//	 
//
//////////////////////////////////////////////////////////////////////////////
public class extRespParser extends DefaultHandler {
	
	private Vector			    m_props = new Vector();
	private	String				m_statusCode = "";
	private	String				m_propName = "";
	private	extElement 		    m_elem = null;
	private String              m_szOrigURL;
    private extSearch           m_parent;
    private String              m_szDepth = "1";
	private int					m_currLevel = 0;	// 0=wait; 1=in response; 2=in href; 
													// 3=in propstat; 4=in status; 5=in prop
												// 6=in responsedescr; 7=in prop value
												// 8=in propertyorder/keywords
    private boolean             m_blnPropNameAdded;
    /**
     * Text can arrive in several characters calls, so it is joined here until the next end tag.
     */
    private String              m_dataString = "";
    /**
     * Numbers successive propertyorder values and is reset at each propertyorder or keywords start
     * tag.
     */
    private int                 m_nOrder = 0;
    /**
     * Lowercased full name of the open propertyorder or keywords property that the values at level
     * 8 belong to.
     */
    private String              m_szName = "";

    /**
     * The URL must be non-empty. Its trailing slash is removed so that it compares equal to hrefs,
     * which parseData strips the same way.
     */
    public  extRespParser(extSearch parent, String url, String szDepth) {
        m_szOrigURL = url;
        if (m_szOrigURL.charAt(m_szOrigURL.length() -1) == '/')
            m_szOrigURL = m_szOrigURL.substring(0, m_szOrigURL.length() - 1);
        m_parent = parent;
        m_szDepth = szDepth;
        m_blnPropNameAdded = false;
    } /* function extRespParser */
    
	public void startDocument() throws SAXException {
	} /* function startDocument */

	public void endDocument() throws SAXException {
	} /* function endDocument */

	/**
	 * Tag names are lowercased, and each structural tag is accepted only under its expected parent
	 * level. Any other tag is treated as a property name, and its text becomes that property's
	 * value.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		localName = localName.toLowerCase();
        if ( localName.equals("multistatus")) 	
            m_currLevel = 0;
        else if ( localName.equals("response")) 	
            m_currLevel = 1;
        else if ( (m_currLevel == 1) && localName.equals("href"))
            m_currLevel = 2;
        else if ( (m_currLevel == 1) && localName.equals("propstat")) 	
            m_currLevel = 3;
        else if ( (m_currLevel == 3) && localName.equals("status")) 	
            m_currLevel = 4;
        else if ( (m_currLevel == 3) && localName.equals("prop")) 	
            m_currLevel = 5;
        else if ( (m_currLevel == 1) && localName.equals("responsedescription")) 
            m_currLevel = 6;
        else if ( (m_currLevel == 7) && localName.equals("href")) {
            // An href inside a property value leaves the level at 7, so its text is stored under
            // the enclosing property.
            ; // HREF of collection
        } else if ( (m_currLevel == 5) &&
                    (    localName.equals("propertyorder")
                      || localName.equalsIgnoreCase("Keywords"))) {
            m_currLevel = 8;
            m_nOrder = 0;
            
            // Full names are the namespace URI plus the local name, without doubling a trailing
            // colon. For example, uri "DAV:" with local name "resourcetype" becomes
            // "dav:resourcetype" after lowercasing.
            if (uri.trim().length() > 0) {
                if (uri.charAt(uri.length() - 1) == ':')
                    m_szName = uri + localName;
                else
                    m_szName = uri + ":" + localName;
            } else
                m_szName = qName;
                
            m_szName = m_szName.toLowerCase();           
        } else {
            // m_propName still holds the enclosing property name here, so a collection tag inside
            // dav:resourcetype marks the element as a collection.
            if (   localName.equals("collection") 
                && m_propName.equals("dav:resourcetype")) {
                if (m_elem == null) 
                    m_elem = new extElement();
                m_elem.setProp(m_propName, "collection");
            }
            
            // Level 8 is kept so that elements nested in propertyorder or keywords add to that
            // list.
            if (m_currLevel != 8)
                m_currLevel = 7; // property value
            if (uri.trim().length() > 0) {
                if (uri.charAt(uri.length() - 1) == ':')
                    m_propName = uri + localName;
                else
                    m_propName = uri + ":" + localName;
            } else
                m_propName = qName;
            
            m_propName = m_propName.toLowerCase();
        }
	} /* function startElement */

	public void endElement(String uri, String localName, String qName) throws SAXException {
        // Pending text is parsed before the level changes, so it is interpreted at the level it
        // was read in.
        parseData(m_dataString);
        m_dataString = "";

		localName = localName.toLowerCase();
        if ( localName.equals("multistatus")) 	
            m_currLevel = 0;
        else if ( localName.equals("response")) {
            m_currLevel = 0;
            if (m_elem != null) {
                // With depth "0" every response is kept. Otherwise the response for the requested
                // URL itself, compared case-insensitively, is skipped.
                if (   m_szDepth.equals("0") 
                    || !m_elem.getHREF().equalsIgnoreCase(m_szOrigURL)) {
                    // The element's id is its href.
                    m_elem.setElementId(m_elem.getHREF());
                    m_props.addElement(m_elem);
                }
                m_elem = null;
            }
        } else if ( (m_currLevel == 2) && localName.equals("href"))
            m_currLevel = 1;
        else if ( (m_currLevel == 3) && localName.equals("propstat")) 	
            m_currLevel = 1;
        else if ( (m_currLevel == 6) && localName.equals("responsedescription")) 
            m_currLevel = 1;
        else if ( (m_currLevel == 4) && localName.equals("status")) {
            m_currLevel = 3;
            
        } else if ( (m_currLevel == 5) && localName.equals("prop")) 	
            m_currLevel = 3;
        else if (m_currLevel == 7)
            m_currLevel = 5;
        else if ( (m_currLevel == 8) && (localName.equals("propertyorder") || localName.equalsIgnoreCase("Keywords")))
            m_currLevel = 5;
	} /* function endElement */

	public void characters(char ch[], int start, int length) throws SAXException {
		String data = (new String(ch, start, length));
		
        m_dataString += data;
	} /* function characters */

    private void parseData(String data) {
		data = data.trim();
        // Whitespace-only text is ignored.
        if (data.length() <= 0)
            return;
            
		switch(m_currLevel) {
			case 2:
				if (m_elem == null) 
					m_elem = new extElement();
                data = extUtil.convertHeaderToString(data);
                // The decoded href loses its trailing slash so it matches the stored request URL.
                if (data.charAt(data.length() - 1) == '/')
                    data = data.substring(0, data.length() - 1);
				m_elem.setProp("dav:href", data);
				break;
			case 4:
				// A status line such as "HTTP/1.1 200 OK" yields code 200 from its second token.
				// Only 200 is recorded on the element. A non-numeric second token throws
				// NumberFormatException out of the handler.
				StringTokenizer st = new StringTokenizer(data, " \t");

				if (st.hasMoreTokens()) {
					st.nextToken(); // HTTP version
					if (st.hasMoreTokens()) {
						m_statusCode = st.nextToken().trim();
						int nStatus = Integer.parseInt(m_statusCode);

						if (nStatus == 200) {
							if (m_elem == null) 
								m_elem = new extElement();
                            data = extUtil.convertHeaderToString(data);
                            m_elem.setStatus(data);
                            m_elem.setStatusCode(nStatus);
						}
					}
				}
				break;
			case 6:
				if (m_elem == null) 
					m_elem = new extElement();
                data = extUtil.convertHeaderToString(data);

                m_elem.setResponseDesc(data);
				break;
			case 7:
				if (m_elem == null) 
					m_elem = new extElement();
                data = extUtil.convertHeaderToString(data);

                m_elem.setProp(m_propName, data);
				break;
            case 8:
                if (m_elem == null)
                    m_elem = new extElement();
                data = extUtil.convertHeaderToString(data);
                
                // For propertyorder, only the text after the last '#' is kept, stored as
                // propertyorder0, propertyorder1 and so on; for example, "urn:x#title" is stored
                // as "title". Keyword values are joined with ';', so "a" then "b" become "a;b".
                if (m_szName.indexOf("propertyorder") >= 0) {
                    int nPos = data.lastIndexOf("#");
                    if (nPos >= 0)
                        data = data.substring(nPos + 1);
                        
                    m_elem.setProp("propertyorder" + Integer.toString(m_nOrder), data);
                    m_nOrder++;
                } else {
                    String szKey = m_elem.getProp(m_szName);
                    if (szKey == null)
                        m_elem.setProp(m_szName, data);
                    else
                        m_elem.setProp(m_szName, szKey + ";" + data);
                }
                break;
		}
    } /* function parseData */
    
	public Vector getProps() {
		// Returns the handler's own vector, which holds the elements collected so far.
		return m_props;
	} /* function getProps */
	
}; /* class extRespParser */
