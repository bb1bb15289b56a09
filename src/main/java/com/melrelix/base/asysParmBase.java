/*
 * Serves as the base type of the parameter blocks, carrying a list flag, a command id and a
 * sub-command. Its serialization methods and SAX-style parse callbacks do nothing here and are
 * overridden by subclasses such as asysParmAgent. It also provides static helpers that escape text
 * for XML attributes, strip control and undefined characters, and check class names against a
 * fixed list of parameter block classes.
 */
package com.melrelix.base;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class asysParmBase {

    /** Holds value of flag that says this block is a list of blocks. */
    public boolean m_isList = false;

    /** Holds value of command id embedded in this block. */
    public String m_id = "";

    /** Holds value of sub command embedded in this block. */
    public int m_subCmd = 0;

	public asysParmBase() {
	}

    public asysParmBase makeDuplicate() {
        asysParmBase p = this;
        return p;
    }
        
	/**
	 * Both serializeXml forms return an empty string here; asysParmAgent uses a non-empty return
	 * to carry an error message.
	 */
	public String serializeXml(Document x, Element p) {
		return "";
	}

	public String serializeXml(StringWriter xml)
	{
		return "";
	}

	public void newElement(String name, Attributes attrs) {
	}

	public void endElement(String name) {
	}

	public void newChars(char[] ch, int start, int len) {
	}

	public String getValue(String field) {
		return "";
	}

	/**
	 * escapes <, >, " and & (leaving &# references alone) and turns
	 * leading spaces into dots. the result cannot be undone.
	 */
	public static String cleanChars(String xml) {
		return cleanChars(xml, true);
	}

	public static String cleanChars(String xml, boolean bSpaceToDot) {
		// Null becomes an empty string, so callers can pass unset fields.
		if (xml == null) return ("");
		//  nothing to escape, return as is
		int pos1 = xml.indexOf('<');
		int pos2 = xml.indexOf('>');
		int pos3 = xml.indexOf('"');
		int pos4 = xml.indexOf('&');
		// In this case the same String object is returned, not a copy.
		if (pos1 < 0 && pos2 < 0 && pos3 < 0 && pos4 < 0 && !xml.startsWith(" ")) return xml;
		StringBuffer sb = new StringBuffer(xml);
		// Only leading spaces are converted, one dot per space, e.g. "  ab" becomes "..ab"; inner
		// spaces are kept.
		if (bSpaceToDot) {
			int count = 0;
			//  if it starts with spaces, replace with dots
			for (int i=0; i<sb.length(); i++) {
				if (sb.charAt(i) == ' ') {
					count++;
				}
				else {
					break;
				}
			}
			if (count > 0) {
				sb.delete(0,count);
				for (int i=0; i<count; i++) sb.insert(0,".");
			}
		}
		//  resolve &
		StringBuffer sbt = new StringBuffer(sb.toString());
		sb.delete(0, sb.length()); 
		// The & pass must run before the > < " pass, or the & in the "&gt;", "&lt;" and "&quot;"
		// just inserted would be escaped again. An & followed by # is copied as is, so "&#38;"
		// survives, while a trailing & or any other & becomes "&amp;".
		for (int i=0; i<sbt.length(); i++) {
			if (sbt.charAt(i) == '&') {
				//  keep character references as they are
				if (i<sbt.length()-1 && sbt.charAt(i+1) == '#') {
					sb.append('&');
				}
				else {
					sb.append("&amp;");
				}
			}
			else {
				sb.append(sbt.charAt(i));
			}
		}
		sbt = null;
		boolean didOne = true;
		// Each replacement restarts the scan from the start, and the loop ends because the
		// inserted entities contain none of the three characters. Example: "  a<b & c" with
		// bSpaceToDot true gives "..a&lt;b &amp; c".
		while (didOne) {
			didOne = false;
			for (int i=0; i<sb.length(); i++) {
				if (sb.charAt(i) == '>') {
					sb.replace(i,i+1,"&gt;");
					didOne = true;
					break;
				}
				if (sb.charAt(i) == '<') {
					sb.replace(i,i+1,"&lt;");
					didOne = true;
					break;
				}
				if (sb.charAt(i) == '"') {
					sb.replace(i,i+1,"&quot;");
					didOne = true;
					break;
				}
			}
		}
		return sb.toString();
	}

	/**
	 * escapes <, >, " and every & and turns leading spaces into dots.
	 * the result cannot be undone.
	 */
	public static String cleanClientChars(String xml) {
		//  nothing to escape, return as is
		int pos1 = xml.indexOf('<');
		int pos2 = xml.indexOf('>');
		int pos3 = xml.indexOf('"');
		int pos4 = xml.indexOf('&');
		if (pos1 < 0 && pos2 < 0 && pos3 < 0 && pos4 < 0 && !xml.startsWith(" ")) return xml;
		StringBuffer sb = new StringBuffer(xml);
		int count = 0;
		//  if it starts with spaces, replace with dots
		for (int i=0; i<sb.length(); i++) {
			if (sb.charAt(i) == ' ') {
				count++;
			}
			else {
				break;
			}
		}
		if (count > 0) {
			sb.delete(0,count);
			for (int i=0; i<count; i++) sb.insert(0,".");
		}
		//  resolve &
		StringBuffer sbt = new StringBuffer(sb.toString());
		sb.delete(0, sb.length()); 
		for (int i=0; i<sbt.length(); i++) {
			// Every & is escaped, including "&#" references, so "&#38;" becomes "&amp;#38;".
			if (sbt.charAt(i) == '&') {
				sb.append("&amp;");
			}
			else {
				sb.append(sbt.charAt(i));
			}
		}
		sbt = null;
		boolean didOne = true;
		while (didOne) {
			didOne = false;
			for (int i=0; i<sb.length(); i++) {
				if (sb.charAt(i) == '>') {
					sb.replace(i,i+1,"&gt;");
					didOne = true;
					break;
				}
				if (sb.charAt(i) == '<') {
					sb.replace(i,i+1,"&lt;");
					didOne = true;
					break;
				}
				if (sb.charAt(i) == '"') {
					sb.replace(i,i+1,"&quot;");
					didOne = true;
					break;
				}
			}
		}
		return sb.toString();
	}

	public static String validUnicode(String src) {
		StringBuffer ret = new StringBuffer();
		for (int i=0; i<src.length(); i++) {
			char ch = src.charAt(i);
			int cType = Character.getType(ch);
			// Drops control characters, which include tab, newline and carriage return, as well as
			// any character Character.isDefined rejects; e.g. "a\tb" becomes "ab".
			if (cType == Character.CONTROL) {
				continue;
			}
			if (Character.isDefined(ch)) {
				ret.append(ch);
			}
		}
		return ret.toString();
	}

	public static String getXtormName(String s) {
		String s1 = "";
		// Returns its argument when it is one of the twelve listed class names, and an empty
		// string otherwise; a null argument throws NullPointerException.
		if(s.equals("com.melrelix.base.asysParmHashtable"))
			s1 = "com.melrelix.base.asysParmHashtable";
		else
		if(s.equals("com.melrelix.base.asysParmList"))
			s1 = "com.melrelix.base.asysParmList";
		else
		if(s.equals("com.melrelix.base.asysParmVector"))
			s1 = "com.melrelix.base.asysParmVector";
		else
		if(s.equals("com.melrelix.base.asysParmResult"))
			s1 = "com.melrelix.base.asysParmResult";
		else
		if(s.equals("com.melrelix.base.asysParmRedirect"))
			s1 = "com.melrelix.base.asysParmRedirect";
		else
		if(s.equals("com.melrelix.base.asysParmFile"))
			s1 = "com.melrelix.base.asysParmFile";
		else
		if(s.equals("com.melrelix.base.asysParmField"))
			s1 = "com.melrelix.base.asysParmField";
		else
		if(s.equals("com.melrelix.base.asysParmNameValue"))
			s1 = "com.melrelix.base.asysParmNameValue";
		else
		if(s.equals("com.melrelix.base.asysParmAgent"))
			s1 = "com.melrelix.base.asysParmAgent";
		else
		if(s.equals("com.melrelix.base.asysParmBundle"))
			s1 = "com.melrelix.base.asysParmBundle";
		else
		if(s.equals("com.melrelix.base.asysParmSimple"))
			s1 = "com.melrelix.base.asysParmSimple";
		else
		if(s.equals("com.melrelix.base.asysParmTrace"))
			s1 = "com.melrelix.base.asysParmTrace";
		return s1;
	}

	public static String getXvarmName(String s) {
		String s1 = "";
		// Applies the same test over the same twelve names as getXtormName.
		if(s.equals("com.melrelix.base.asysParmHashtable"))
			s1 = "com.melrelix.base.asysParmHashtable";
		else
		if(s.equals("com.melrelix.base.asysParmList"))
			s1 = "com.melrelix.base.asysParmList";
		else
		if(s.equals("com.melrelix.base.asysParmVector"))
			s1 = "com.melrelix.base.asysParmVector";
		else
		if(s.equals("com.melrelix.base.asysParmResult"))
			s1 = "com.melrelix.base.asysParmResult";
		else
		if(s.equals("com.melrelix.base.asysParmRedirect"))
			s1 = "com.melrelix.base.asysParmRedirect";
		else
		if(s.equals("com.melrelix.base.asysParmFile"))
			s1 = "com.melrelix.base.asysParmFile";
		else
		if(s.equals("com.melrelix.base.asysParmField"))
			s1 = "com.melrelix.base.asysParmField";
		else
		if(s.equals("com.melrelix.base.asysParmNameValue"))
			s1 = "com.melrelix.base.asysParmNameValue";
		else
		if(s.equals("com.melrelix.base.asysParmAgent"))
			s1 = "com.melrelix.base.asysParmAgent";
		else
		if(s.equals("com.melrelix.base.asysParmBundle"))
			s1 = "com.melrelix.base.asysParmBundle";
		else
		if(s.equals("com.melrelix.base.asysParmSimple"))
			s1 = "com.melrelix.base.asysParmSimple";
		else
		if(s.equals("com.melrelix.base.asysParmTrace"))
			s1 = "com.melrelix.base.asysParmTrace";
		return s1;
	}

	public void dump(PrintWriter pDump)
	{
		// Prints the runtime class name, so subclasses are reported under their own name.
		pDump.println("Class " + getClass().getName());
	}

	@Override
	public String toString() {
		return "asysParmBase [m_id=" + m_id + ", m_subCmd=" + m_subCmd + "]";
	}
    
}
