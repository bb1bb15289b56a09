/*
 * Holds a model of a Java class (class name, instancing, container, init method with its
 * parameters, failure restart value and a list of method definitions) and stores it as XML.
 * readDetails(String) opens the file and passes it to readDetails(BufferedReader), whose SAX
 * handler writes straight into these fields. saveDetails writes the same element layout back, but
 * only when m_changes is set. The editing methods set that flag. Parameter names and types live in
 * parallel vectors, and every add, remove and move changes both at the same index.
 */
package com.melrelix.agents.process.invoke;

import com.melrelix.agents.process.modelBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * javaClassModel contains the model definition that is
 * stored to disk for a class modelled via Java Core reflection.
 *
 */
public class javaClassModel extends modelBase
{
	/** class method definition */
	public class method
	{
		public method()
		{
		}
		/**
		 * Copies the scalar fields and takes shallow clones of the two parameter vectors, so
		 * either copy's lists can be edited without affecting the other while the String elements
		 * stay shared.
		 */
		public void copy(method src)
		{
			m_name = src.m_name;
			m_descr = src.m_descr;
			m_retType = src.m_retType;
			m_retDescr = src.m_retDescr;
			m_parms = (Vector)src.m_parms.clone();
			m_parmTypes = (Vector)src.m_parmTypes.clone();
		}

		/** method name */
		public String m_name = "";
		/** method descr */
		public String m_descr = "";
		/** method return type */
		public String m_retType = "";
		/** method return description */
		public String m_retDescr = "";
		/** method parameter names */
		public Vector m_parms = new Vector();
		/** method parameter types */
		public Vector m_parmTypes = new Vector();
	}
	
	/**
	 * Values for m_instancing; readDetails parses the "instance" attribute as a plain int without
	 * checking it against these two.
	 */
	public final static int ONCE = 1;
	public final static int REPEATED = 2;

	/** process class name */
	public String m_class;
	/** process instancing: ONCE or REPEATED */
	public int m_instancing;
	/** process container */
	public String m_container;
	/** process init method name */
	public String m_initMethod;
	/** process init method parameter names */
	public Vector m_initParms;
	/** process init method parameter types */
	public Vector m_initParmTypes;
	/** process failure restart */
	public int m_failureRestart;
	/** process methods */
	public Vector m_methods;
	
	
	/**
	 * Starts with empty strings and empty vectors so saves and queries work before any read. A
	 * failure restart of 0 is also what readDetails keeps when the failrestart attribute is
	 * absent.
	 */
	public javaClassModel()
	{
		m_class = "";
		m_instancing = ONCE;
		m_container = "";
		m_initMethod = "";
		m_initParms = new Vector();
		m_initParmTypes = new Vector();
		m_failureRestart = 0;
		m_methods = new Vector();
	}

	/**
	* readDetails extracts the process definition from the specified file
	* @param file Process fille name
	* @param err Fatal error
	* @return true on success / false on failure
	*/
	public boolean readDetails(String file, StringBuffer err)
	{
		try
		{
			// The charset named "Unicode" decodes the UTF-16 text that saveDetails writes; a
			// missing file raises FileNotFoundException here.
			BufferedReader fi = new BufferedReader(new InputStreamReader(new FileInputStream(file), "Unicode"));
			if (!readDetails(fi, err))
				return false;

			m_fileRead = true;

			return true;
		}
		catch (FileNotFoundException fnf)
		{
			// A missing file is not treated as an error: the method returns true with m_fileRead
			// false, so the caller proceeds with the constructor defaults.
			m_fileRead = false;
			return true;
		}
		catch (Exception e)
		{
			err.append(e.getMessage());
		}

		return false;
	}

	/**
	* readDetails extracts the process definition from the specified buffer reader
	* @param fi Buffer reader
	* @param err Fatal error
	*/
	public boolean readDetails(BufferedReader fi, StringBuffer err)
	{
		try
		{
			// A new parser and handler are built per call. Parsed methods and init parameters are
			// appended to the existing vectors, so reading into a model that already holds methods
			// adds to them rather than replacing them.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// external entities are never needed by the model files
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			xmlParser xp = new xmlParser();
			// Any SAXException, including a NumberFormatException from an unparsable "instance" or
			// "failrestart" attribute, ends here and the method returns false with the message in
			// err.
			parser.parse(new InputSource(fi), xp);

			return true;
		}
		catch (Exception e)
		{
			err.append(e.getMessage());
		}

		return false;
	}
	/**
	* xmlParser parses the process definition stored as XML, updating any necessary local
	* members.
	*/
	class xmlParser extends DefaultHandler
	{
		/**
		 * The METHOD whose PARM children are being collected; it is null outside a METHOD, so a
		 * PARM there is dropped unless it is inside INITMETHOD.
		 */
		private method m_curMethod = null;
		private boolean m_inInitMethod = false;
		private boolean m_inMethod = false;

		public xmlParser() {}
		public void startDocument() throws SAXException {}
		public void endDocument() throws SAXException {}
		/**
		 * All model data is carried in attributes, so text content and whitespace between elements
		 * are ignored.
		 */
		public void characters (char buf [], int offset, int len) throws SAXException
		{
		}
		public void startElement (String uri, String localName,
			String qName, Attributes attributes)
		throws SAXException
		{
			// Element names are matched without regard to case, but attribute names are looked up
			// exactly as written.
			String name = qName.toUpperCase();

			if (name.equals("PROGRAM"))
			{
				m_status = attributes.getValue("status");
			}
			else if (name.equals("CREATE"))
			{
				m_class = attributes.getValue("class");
				// "instance" is required: a missing value reaches parseInt as null and fails the
				// whole read.
				m_instancing = Integer.parseInt(attributes.getValue("instance"));
				m_container = attributes.getValue("container");
				// "failrestart" is optional; when it is absent, the earlier value (0 from the
				// constructor) is kept.
				String fail = attributes.getValue("failrestart");
				if (fail != null)
					m_failureRestart = Integer.parseInt(fail);
			}
			else if (name.equals("INITMETHOD"))
			{
				m_initMethod = attributes.getValue("method");
				// Until the closing INITMETHOD, every PARM goes to the init vectors.
				m_inInitMethod = true;
			}
			else if (name.equals("METHOD"))
			{
				m_curMethod = new method();
				m_curMethod.m_name = attributes.getValue("name");
				m_curMethod.m_descr = attributes.getValue("descr");
				m_curMethod.m_retType = attributes.getValue("rettype");
				m_curMethod.m_retDescr = attributes.getValue("retdescr");
				// The method is added to the list at its start tag; later PARM elements change the
				// same object, so they appear in the list without further steps.
				m_methods.addElement(m_curMethod);
			}
			else if (name.equals("PARM"))
			{
				String parm = attributes.getValue("name");
				String pType = attributes.getValue("type");

				// The init flag is checked first, so a PARM inside INITMETHOD never goes to a
				// method.
				if (m_inInitMethod)
				{
					m_initParms.addElement(parm);
					m_initParmTypes.addElement(pType);
				}
				else if (m_curMethod != null)
				{
					m_curMethod.m_parms.addElement(parm);
					m_curMethod.m_parmTypes.addElement(pType);
				}
			}
		}

		public void endElement (String uri, String localName, String qName)
		throws SAXException
		{
			String name = qName.toUpperCase();
			if (name.equals("INITMETHOD"))
			{
				m_inInitMethod = false;
			}
			else if (name.equals("METHOD"))
			{
				m_inMethod = false;
				m_curMethod = null;
			}
		}
	}

	/**
	* saveDetails persists the current model definition by writing it to the passed file.
	* @param file Process file name
	* @param err Fatal error
	* @return true on success / false on failure
	*/
	public boolean saveDetails(String file, StringBuffer err)
	{
		// An unchanged model never rewrites the file and reports success.
		if (!m_changes)
			return true;
		
		try
		{
			// false truncates any existing file; the "Unicode" encoder writes UTF-16 with a
			// byte-order mark, matching the encoding declared on the first line.
			OutputStreamWriter log = new OutputStreamWriter(new FileOutputStream(file, false), "Unicode");
			return saveDetails(log, err);
		}
		catch (Exception e)
		{
			err.append(e.getMessage());
		}

		return false;
	}	
	/**
	* saveDetails persists the current model definition to a writer
	* @param log Writer
	* @param err Fatal error
	* @return true on success / false on failure
	*/
	public boolean saveDetails(OutputStreamWriter log, StringBuffer err)
	{
		try
		{
			log.write("<?xml version=\"1.0\" encoding=\"UTF-16\"?>\r\n");
			log.write("<PROGRAM status=\"" + xmlAttr(m_status) + "\">\r\n");
			// Instancing and failrestart are written as decimal integers so parseInt in the reader
			// reads them back.
			log.write("  <CREATE class=\"" + xmlAttr(m_class) +
				"\" instance=\"" + Integer.toString(m_instancing) + "\" container=\"" + xmlAttr(m_container) + "\" failrestart=\"" + Integer.toString(m_failureRestart) + "\"></CREATE>\r\n");
			// No line break follows this start tag, so the first PARM shares its line; the reader
			// ignores the whitespace either way.
			log.write("  <INITMETHOD method=\"" + xmlAttr(m_initMethod) + "\">");
			// Types are taken by the same index as names, which relies on both vectors being the
			// same length.
			for (int i = 0; i < m_initParms.size(); i++)
			{
				String parm = (String)m_initParms.elementAt(i);
				String parmType = (String)m_initParmTypes.elementAt(i);
				log.write("     <PARM name=\"" + xmlAttr(parm) + "\" type=\"" + xmlAttr(parmType) + "\"></PARM>\r\n");
			}
			log.write("  </INITMETHOD>\r\n");

			for (int i = 0; i < m_methods.size(); i++)
			{
				method m = (method)m_methods.elementAt(i);
				log.write("  <METHOD name=\"" + xmlAttr(m.m_name) + "\" descr=\"" + xmlAttr(m.m_descr) +
					"\" rettype=\"" + xmlAttr(m.m_retType) + "\" retdescr=\"" + xmlAttr(m.m_retDescr) + "\">\r\n");
				
				for (int j = 0; j < m.m_parms.size(); j++)
				{
					String parm = (String)m.m_parms.elementAt(j);
					String parmType = (String)m.m_parmTypes.elementAt(j);
					log.write("     <PARM name=\"" + xmlAttr(parm) + "\" type=\"" + xmlAttr(parmType) + "\"></PARM>\r\n");
				}

				log.write("  </METHOD>\r\n");
			}

			log.write("</PROGRAM>\r\n");
			// The writer is closed here, so a writer passed to this overload cannot be used after
			// the call.
			log.close();

			return true;
		}
		catch (Exception e)
		{
			err.append(e.getMessage());
		}

		return false;
	}

	/** escapes a value for use inside a double-quoted XML attribute */
	private static String xmlAttr(String s)
	{
		// A null value is written as the text null, which reads back as the four-character string
		// "null", not as null.
		if (s == null)
			return "null";
		// Ampersands are replaced first so entities made by later replacements are not escaped
		// again: a<b becomes a&lt;b, not a&amp;lt;b.
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	public void copy(modelBase srcBase)
	{
		// A model of another subclass causes a ClassCastException here. Only fields declared in
		// this class are copied, and the source's methods are appended to this model's list.
		javaClassModel src = (javaClassModel)srcBase;
		
		m_class = src.m_class;
		m_instancing = src.m_instancing;
		m_container = src.m_container;
		m_initMethod = src.m_initMethod;
		m_initParms = (Vector)src.m_initParms.clone();
		m_initParmTypes = (Vector)src.m_initParmTypes.clone();
		m_failureRestart = src.m_failureRestart;
		for (int i = 0; i < src.m_methods.size(); i++)
		{
			method srcMethod = (method)src.m_methods.elementAt(i);
			method dstMethod = new method();
			// Each method is copied through method.copy, so later edits here do not reach the
			// source's method objects.
			dstMethod.copy(srcMethod);
			m_methods.addElement(dstMethod);
		}
	}
	
	public boolean haveMethod()
	{
		if (m_methods.size() > 0)
			return true;
		
		return false;
	}
	
	/**
	 * Writes the scalar fields into p, then returns one row per method sorted by name without
	 * regard to case. The insertion sort works on a clone, so the stored order, which is also the
	 * save order, is unchanged.
	 */
	public asysParmResult getBasicInfo(asysParmHashtable p)
	{
		p.setValue("classname", m_class);
		p.setValue("instancing", Integer.toString(m_instancing));
		p.setValue("container", m_container);
		p.setValue("initmethod", m_initMethod);
		p.setValue("failrestart", Integer.toString(m_failureRestart));
		
		Vector unsorted = (Vector)m_methods.clone();
		Vector sorted = new Vector();

		while (unsorted.size() > 0)
		{
			method m = (method)unsorted.elementAt(0);
			unsorted.removeElementAt(0);
			boolean inserted = false;
			for (int i = 0; i < sorted.size(); i++)
			{
				method tst = (method)sorted.elementAt(i);
				// Each method is inserted before the first sorted entry that compares greater.
				// Equal names therefore keep their original order: b, A, a gives [b], then [A, b],
				// then [A, a, b].
				if (tst.m_name.compareToIgnoreCase(m.m_name) > 0)
				{
					sorted.insertElementAt(m, i);
					inserted = true;
					break;
				}
			}
			if (!inserted)
				sorted.addElement(m);
		}

		asysParmResult res = new asysParmResult();
		for (int i = 0; i < sorted.size(); i++)
		{
			method m = (method)sorted.elementAt(i);
			asysParmVector row = new asysParmVector();
			// Row columns are name, description, return type, return description and the parameter
			// signature.
			row.setValues(m.m_name, m.m_descr, m.m_retType, m.m_retDescr, getMethodParmSig(m));
			res.add(row);
		}
		
		return res;
	}
	
	public Vector getHandlerIds()
	{
		Vector ret = new Vector();
		for (int i = 0; i < m_methods.size(); i++)
		{
			method m = (method)m_methods.elementAt(i);
			ret.addElement(m.m_name);
		}
		
		return ret;
	}
	
	public asysParmResult getMethodParameters(String name)
	{
		asysParmResult res = new asysParmResult();

		Vector parms;
		Vector parmsT;
		
		// A name equal to the init method's name is resolved to the init parameters even if a
		// method of that name also exists; an unknown name gives an empty result.
		if (!name.equals(m_initMethod))
		{
			method m = findMethod(name);
			if (m == null)
				return res;
			parms = (Vector)m.m_parms.clone();
			parmsT = (Vector)m.m_parmTypes.clone();
		}
		else
		{
			parms = (Vector)m_initParms.clone();
			parmsT = (Vector)m_initParmTypes.clone();
		}

		for (int i = 0; i < parms.size(); i++)
		{
			asysParmVector row = new asysParmVector();
			row.setValues((String)parms.elementAt(i), (String)parmsT.elementAt(i));
			res.add(row);
		}

		return res;
	}

	/**
	 * An unknown name leaves both buffers as they were; values are appended, so callers pass empty
	 * buffers.
	 */
	public void getMethodReturnInfo(String name, StringBuffer retType, StringBuffer retDescr)
	{
		method m = findMethod(name);
		if (m != null)
		{
			retType.append(m.m_retType);
			retDescr.append(m.m_retDescr);
		}
	}
	
	public void updateBasicInfo(String cName, int instancing, String container, String initMethod, int failureRestart)
	{
		m_class = cName;
		m_instancing = instancing;
		m_container = container;
		// The init parameter vectors are left as they are when the init method name changes.
		m_initMethod = initMethod;
		m_failureRestart = failureRestart;

		m_changes = true;
	}

	/**
	 * Names are not checked for duplicates; findMethod and the other lookups only ever see the
	 * first method of a given name.
	 */
	public void addMethod(String name, String descr, String retType, String retDescr)
	{
		method m = new method();
		m.m_name = name;
		m.m_descr = descr;
		m.m_retType = retType;
		m.m_retDescr = retDescr;
		
		m_methods.add(m);
		m_changes = true;
	}

	public void removeMethod(String name)
	{
		for (int i = 0; i < m_methods.size(); i++)
		{
			method m = (method)m_methods.elementAt(i);
			// Only the first method with this exact name is removed.
			if (m.m_name.equals(name))
			{
				m_methods.removeElementAt(i);
				m_changes = true;
				break;
			}
		}
	}

	public void addMethodParameter(String methodName, String parm, String parmT)
	{
		// findMethod only searches m_methods, so parameters of the init method are never edited
		// through this method or the remove and move methods below.
		method m = findMethod(methodName);
		if (m != null)
		{
			m.m_parms.addElement(parm);
			m.m_parmTypes.addElement(parmT);
			m_changes = true;
		}
	}
	
	public void removeMethodParameter(String methodName, String parm)
	{
		method m = findMethod(methodName);
		if (m != null)
		{
			for (int i = 0; i < m.m_parms.size(); i++)
			{
				String tst = (String)m.m_parms.elementAt(i);
				// Removes the first parameter with this name together with its type at the same
				// index.
				if (tst.equals(parm))
				{
					m.m_parms.removeElementAt(i);
					m.m_parmTypes.removeElementAt(i);
					m_changes = true;
					break;
				}
			}
		}
	}

	public void moveMethodParmUp(String methodName, String parm)
	{
		method m = findMethod(methodName);
		if (m != null)
		{
			for (int i = 0; i < m.m_parms.size(); i++)
			{
				String tparm = (String)m.m_parms.elementAt(i);
				if (tparm.equals(parm))
				{
					String tparmType = (String)m.m_parmTypes.elementAt(i);
					// A parameter already at the top is left in place and m_changes stays unset.
					// Example: moving c up in [a, b, c] gives [a, c, b].
					if (i > 0)
					{
						m.m_parms.removeElementAt(i);
						m.m_parmTypes.removeElementAt(i);
						m.m_parms.insertElementAt(tparm, i - 1);
						m.m_parmTypes.insertElementAt(tparmType, i - 1);
						m_changes = true;
					}
					break;
				}
			}
		}
	}
	
	public void moveMethodParmDown(String methodName, String parm)
	{
		method m = findMethod(methodName);
		if (m != null)
		{
			for (int i = 0; i < m.m_parms.size(); i++)
			{
				String tparm = (String)m.m_parms.elementAt(i);
				if (tparm.equals(parm))
				{
					String tparmType = (String)m.m_parmTypes.elementAt(i);
					// A parameter already at the end is left in place; moving a down in [a, b, c]
					// gives [b, a, c].
					if (i < m.m_parms.size() - 1)
					{
						m.m_parms.removeElementAt(i);
						m.m_parmTypes.removeElementAt(i);
						m.m_parms.insertElementAt(tparm, i + 1);
						m.m_parmTypes.insertElementAt(tparmType, i + 1);
						m_changes = true;
					}
					break;
				}
			}
		}
	}
	
	/** get method parameter definitions
	 * @param mName method name
	 * @return parameter names collection (java.util.Vector)
	*/
	public Vector getMethodParms(String mName)
	{
		// The model's own vector is returned, not a copy, so a caller that edits it changes the
		// model without setting m_changes.
		for (int i = 0; i < m_methods.size(); i++)
		{
			method m = (method)m_methods.elementAt(i);
			if (m.m_name.equals(mName))
				return m.m_parms;
		}
		
		return null;
	}

	/** get method parameter type definitions
	 * @param mName method name
	 * @return parameter type collection (java.util.Vector)
	*/
	public Vector getMethodParmTypes(String mName)
	{
		for (int i = 0; i < m_methods.size(); i++)
		{
			method m = (method)m_methods.elementAt(i);
			if (m.m_name.equals(mName))
				return m.m_parmTypes;
		}
		
		return null;
	}

	/** get method return type
	 * @param mName method name
	 */
	public String getMethodReturn(String mName)
	{
		// Returns null when no method of that name exists, which callers must tell apart from an
		// empty return type.
		for (int i = 0; i < m_methods.size(); i++)
		{
			method m = (method)m_methods.elementAt(i);
			if (m.m_name.equals(mName))
				return m.m_retType;
		}
		
		return null;
	}

	/**
	 * Matching is exact and case-sensitive, and returns the first method of that name.
	 */
	private method findMethod(String cName)
	{
		for (int i = 0; i < m_methods.size(); i++)
		{
			method m = (method)m_methods.elementAt(i);
			if (m.m_name.equals(cName))
				return m;
		}
		
		return null;
	}
	
	/**
	 * Formats each parameter as [type] name, separated by commas: names x, y with types int,
	 * String give "[int] x, [String] y". A method without parameters gives an empty string.
	 */
	public String getMethodParmSig(method m)
	{
		StringBuffer ret = new StringBuffer();
		
		for (int i = 0; i < m.m_parms.size(); i++)
		{
			String parm = (String)m.m_parms.elementAt(i);
			String parmT = (String)m.m_parmTypes.elementAt(i);
			if (ret.length() > 0)
				ret.append(", ");
			
			ret.append("[" + parmT + "] " + parm);
		}
		
		return ret.toString();
	}

}
