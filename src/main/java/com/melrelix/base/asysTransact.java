/*
 * Represents a transaction header that moves between machines and agents, carrying command,
 * routing, result, error and credential fields on top of asysParmBase. Two writers emit the header
 * as XML: one sets attributes on a DOM element, the other writes raw attribute text into a
 * StringWriter. newElement rebuilds the fields from the TRANS, ERROR and AUTH elements a parser
 * reports. makeCopy clones the header for a related transaction, while start and end make sure a
 * transactionId exists.
 */
package com.melrelix.base;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class asysTransact extends asysParmBase
{
	// ++++++++++++++ TYPES ++++++++++++++++
	// flags - m_flags

	public final static int NORSP = 1;				// one way transaction, no rsp expected
	public final static int RSP_REQUESTED = 2;		// mech ready to receive a response
	public final static int RSP = 3;				// rsp in sender entity

	// data types

	public final static int DATTYPE_REDIR = 1;
	public final static int DATTYPE_REDIRS = 2;
	public final static int DATTYPE_FILE = 3;   // all data in a file on server
	public final static int DATTYPE_FILES = 4;  // all data in files on server
	public final static int DATTYPE_LIST = 5;
	public final static int DATTYPE_TRANSINF = 6;

	// ++++++++++++++ RETURN CODES ++++++++++++++++ 

	public final static int RCODE_OK = 0;
	public final static int RCODE_NODATA = 1;
	public final static int RCODE_WARNING = 2;
	public final static int RCODE_ERROR = 3;

	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Public members for the transaction header block
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

	// main header area
	public int m_cmd = 0;
	// m_subCmd in asysParmBase is used for defining the sub commands
	public int m_type = 0;			// transaction type
	/**
	 * New transactions default to one way, so no response is expected unless the flags are
	 * changed.
	 */
	public int m_flags = NORSP;
	public int m_rCode = 0;

	public String m_targetMach = "";	// specific target mach
	public String m_targetAgent = "";	// specific target mach agent

	public String m_srcMach = "";			// originating mach for this transaction
	public String m_srcAgent = "";			// originating mach's agent for this transaction

	public String m_syncId = "";			// (engine) synchronous response of this id 

	// local helper data for response
	public Integer m_returnLink = null;		// link back to the originating engine
	/**
	 * Not written by either XML writer and not carried over by makeCopy.
	 */
	public byte[] m_orgData = null;			// original data

	// request data
	public asysParmBase m_parm = null;			// additional required parameters for processing
	public asysParmBase m_data = null;			// request data

	// error data
	public int m_reason1 = 0;
	public int m_reason2 = 0;
	public String m_errMsg = "";

	public String m_user = "";
	public String m_pswd = "";
	public String m_authCode = "";

	public String m_archiveInfo = "";
	public String m_descr = "";

	/**
	 * Written only when non-empty; start and end fill it with a random UUID when it is null or
	 * empty.
	 */
	public String transactionId;
	
	public int m_retryCount	= 0;

	public int m_schedulerDeleteErrorCnt = 0;
	
	@Override
	public String serializeXml(Document x, Element p)
		{
		// A DOMException raised while building the element is returned as a message string, so an
		// empty return means success.
		try
			{
			p.setAttribute("cmd", Integer.toString(m_cmd));
			p.setAttribute("type", Integer.toString(m_type));
			p.setAttribute("flags", Integer.toString(m_flags));
			p.setAttribute("rcode", Integer.toString(m_rCode));
			p.setAttribute("id", m_id);
			p.setAttribute("subcmd", Integer.toString(m_subCmd));
			p.setAttribute("tmach", m_targetMach);
			p.setAttribute("tagent", m_targetAgent);
			p.setAttribute("smach", m_srcMach);
			p.setAttribute("sagent", m_srcAgent);
			p.setAttribute("tarchive", m_archiveInfo);
			p.setAttribute("descr", m_descr);
	
			if (m_rCode != 0)
				{
				Element errSection = x.createElement("ERROR");
				errSection.setAttribute("r1", Integer.toString(m_reason1));
				errSection.setAttribute("r2", Integer.toString(m_reason2));
				errSection.setAttribute("msg", m_errMsg);
				p.appendChild(errSection);
				}
	
			// AUTH is added only for a non-empty user and carries the password as stored in
			// m_pswd.
			if (!m_user.equals(""))
				{
				Element authSection = x.createElement("AUTH");
				authSection.setAttribute("user", m_user);
				authSection.setAttribute("pswd", m_pswd);
				authSection.setAttribute("authcode", m_authCode);
				p.appendChild(authSection);
				}
			
			// Both optional attributes are skipped when empty; newElement leaves transactionId
			// null and m_syncId empty when they are absent.
			if (transactionId!=null && transactionId.length()>0) {
				p.setAttribute("transactionid", transactionId);
			}
			if (m_syncId.length()>0) {
				p.setAttribute("syncid", m_syncId);
			}
			}
		catch (DOMException e)
			{
			return "asysTransact::serializeXML --> " + e.getMessage();
			}
		return "";
		}

	@Override
	public String serializeXml(StringWriter xml)
		{
		// Writes only the attributes and the closing '>' of a start tag, with no element name and
		// no end tag, so the text is valid XML only after a start tag name.
		xml.write("cmd=\"" + Integer.toString(m_cmd) + "\" ");
		xml.write("type=\"" + Integer.toString(m_type) + "\" ");
		xml.write("flags=\"" + Integer.toString(m_flags) + "\" ");
		xml.write("rcode=\"" + Integer.toString(m_rCode) + "\" ");
		xml.write("id=\"" + attrValue(m_id) + "\" ");
		// subcmd is written by both writers, and newElement requires it when it reads the
		// data back.
		xml.write("subcmd=\"" + Integer.toString(m_subCmd) + "\" ");
		xml.write("tmach=\"" + attrValue(m_targetMach) + "\" ");
		xml.write("tagent=\"" + attrValue(m_targetAgent) + "\" ");
		xml.write("smach=\"" + attrValue(m_srcMach) + "\" ");
		xml.write("sagent=\"" + attrValue(m_srcAgent) + "\" ");
		xml.write("tarchive=\"" + attrValue(m_archiveInfo) + "\" ");
		xml.write("descr=\"" + attrValue(m_descr) + "\" ");
		
		if (null != transactionId && transactionId.length()>0) {
			xml.write("transactionid=\"" + attrValue(transactionId) + "\" ");
		}
		if (m_syncId.length()>0) {
			xml.write("syncid=\"" + attrValue(m_syncId) + "\" ");
		}
		
		// Closes the start tag, so the ERROR and AUTH children written next nest inside the
		// element.
		xml.write(">");

		if (m_rCode != 0)
			{
			xml.write("<ERROR ");
			xml.write("r1=\"" + Integer.toString(m_reason1) + "\" ");
			xml.write("r2=\"" + Integer.toString(m_reason2) + "\" ");
			// The message goes through cleanChars directly rather than through attrValue.
			xml.write("msg=\"" + cleanChars(m_errMsg) + "\" ");
			xml.write(" />");
			}

		if (!m_user.equals(""))
			{
			xml.write("<AUTH ");
			xml.write("user=\"" + attrValue(m_user) + "\" ");
			xml.write("pswd=\"" + cleanChars(m_pswd) + "\" ");
			xml.write("authcode=\"" + attrValue(m_authCode) + "\" ");
			xml.write(" />");
			}
		
		return "";
		}

	/**
	 * String.valueOf turns a null value into the text "null" before cleanChars runs, so cleanChars
	 * never receives null from here.
	 */
	private String attrValue(String value)
		{
		return cleanChars(String.valueOf(value));
		}
	
	@Override
	public void newElement(String name, Attributes attrs)
		{
			// Each call handles one element; a TRANS element followed by its ERROR and AUTH
			// children, as the writers produce it, fills the whole header.
			if (name.equals("TRANS"))
				{		
				// Integer.parseInt throws NumberFormatException when cmd, type, flags, rcode or
				// subcmd is missing or not a number, so these attributes are required.
				m_cmd = Integer.parseInt(attrs.getValue("cmd"));
				m_type = Integer.parseInt(attrs.getValue("type"));
				m_flags = Integer.parseInt(attrs.getValue("flags"));
				m_rCode = Integer.parseInt(attrs.getValue("rcode"));
				m_id = attrs.getValue("id");
				m_subCmd = Integer.parseInt(attrs.getValue("subcmd"));
				m_targetMach = attrs.getValue("tmach");
				m_targetAgent = attrs.getValue("tagent");
				m_srcMach = attrs.getValue("smach");
				m_srcAgent = attrs.getValue("sagent");
				m_syncId = attrs.getValue("syncid");
				// Both writers call m_syncId.length(), so a missing syncid becomes an empty string
				// instead of null.
				if (null==m_syncId) m_syncId="";
				m_archiveInfo = attrs.getValue("tarchive");
				m_descr = attrs.getValue("descr");
				transactionId = attrs.getValue("transactionid");
				}
			else if (name.equals("ERROR"))
				{
				m_reason1 = Integer.parseInt(attrs.getValue("r1"));
				m_reason2 = Integer.parseInt(attrs.getValue("r2"));
				m_errMsg = attrs.getValue("msg");
				}
			else if (name.equals("AUTH"))
				{
				m_user = attrs.getValue("user");
				m_pswd = attrs.getValue("pswd");
				m_authCode = attrs.getValue("authcode");
				}
		}
		
	/**
	 * All header data lives in attributes, so end tags and text content are ignored.
	 */
	@Override
	public void endElement(String name)
		{}
		
	@Override
	public void newChars(char[] ch, int start, int len)
		{}		
	
	
	@Override
	public void dump(PrintWriter pDump)
		{
		pDump.println("cmd=" + Integer.toString(m_cmd));
		pDump.println("type=" + Integer.toString(m_type));
		pDump.println("flags=" + Integer.toString(m_flags));
		pDump.println("rCode=" + Integer.toString(m_rCode));
		pDump.println("id='" + m_id + "'");
		pDump.println("targetMach='" + m_targetMach + "'");
		pDump.println("targetAgent='" + m_targetAgent + "'");
		pDump.println("srcMach='" + m_srcMach + "'");
		pDump.println("srcAgent='" + m_srcAgent + "'");
		pDump.println("tarchive='" + m_archiveInfo + "'");
		pDump.println("descr='" + m_descr + "'");
		pDump.println("user='" + m_user + "'");
		// the password is never written to the dump
		pDump.println("pswd='********'");
		pDump.println("authCode='" + m_authCode + "'");
		pDump.println("reason1=" + Integer.toString(m_reason1));
		pDump.println("reason2=" + Integer.toString(m_reason2));
		pDump.println("errMsg='" + m_errMsg + "'");
		}
	
	// general copy, m_id is not copied
	public asysTransact makeCopy()
		{
		// m_parm and m_data are assigned by reference, so the copy shares those parameter objects
		// with this transaction; transactionId, m_orgData and m_schedulerDeleteErrorCnt stay at
		// their defaults.
		asysTransact ret = new asysTransact();
		ret.m_cmd = m_cmd;
		ret.m_subCmd = m_subCmd;
		ret.m_syncId = m_syncId;
		ret.m_type = m_type;
		ret.m_flags = m_flags;
		ret.m_rCode = m_rCode;
		ret.m_targetMach = m_targetMach;
		ret.m_targetAgent = m_targetAgent;
		ret.m_srcMach = m_srcMach;
		ret.m_srcAgent = m_srcAgent;
		ret.m_archiveInfo = m_archiveInfo;
		ret.m_descr = m_descr;
		ret.m_returnLink = m_returnLink;
		ret.m_parm = m_parm;
		ret.m_data = m_data;
		ret.m_reason1 = m_reason1;
		ret.m_reason2 = m_reason2;
		ret.m_errMsg = m_errMsg;
		ret.m_user = m_user;
		ret.m_pswd = m_pswd;
		ret.m_authCode = m_authCode;
		ret.m_retryCount = m_retryCount;
		return ret;
		}
	
	/**
	 * Calling start twice keeps the first id, because a new UUID is created only when none is set.
	 */
	public void start(){
		if (transactionId==null || transactionId.length()<1){
			transactionId=UUID.randomUUID().toString();
		}
	}
	/**
	 * Makes sure an id exists even if start was never called, then returns success unchanged.
	 */
	public boolean end(boolean success, String errorMessage){
		if (transactionId==null || transactionId.length()<1)
			transactionId=UUID.randomUUID().toString();
		return success;
	}
	/**
	 * m_user, m_pswd and m_authCode are left out of this text.
	 */
	@Override
	public String toString() {
		return "asysTransact [m_cmd=" + m_cmd + ", m_subCmd=" + m_subCmd + ", m_type=" + m_type + ", m_flags="
				+ m_flags + ", m_rCode=" + m_rCode + ", m_targetMach=" + m_targetMach + ", m_targetAgent="
				+ m_targetAgent + ", m_srcMach=" + m_srcMach + ", m_srcAgent=" + m_srcAgent + ", m_syncId=" + m_syncId
				+ ", m_returnLink=" + m_returnLink + ", m_parm=" + m_parm
				+ ", m_data=" + m_data + ", transactionId=" + transactionId + "]";
	}
	
	
}
