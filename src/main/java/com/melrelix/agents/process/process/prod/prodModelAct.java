/*
 * Holds one activity of a process model, filled in by SAX callbacks and then prepared for running.
 * startElement, endElement and characters copy the ACTIVITY element and its children into the
 * public fields, using the m_in* flags to tell which enclosing element (INPARMS, OUTPARMS,
 * JOINIDS, FORM, NAME) a nested tag or text belongs to. Several vectors run in parallel, so index
 * i of each describes the same parameter or form field. After parsing, initWork must be called to
 * turn the condition and source-parameter strings into parser objects; the query methods then read
 * the loaded lists.
 */
package com.melrelix.agents.process.process.prod;

import com.melrelix.apis.process.asysAdmECondParser;
import com.melrelix.apis.process.asysAdmLiteralParser;

import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class represents a Process Model Activity within the Domain Model.
 */

public class prodModelAct 
{
	// Expression Target Types
	public static final int NONE				= 0;
	/**
	 * startElement sets m_handlerType from the IMPLEMENTATION TYPE attribute: ROLE gives USER,
	 * APPLICATIONS gives PROGRAM, WORKFLOW gives SUBPROC; any other TYPE leaves the constructor's
	 * value in place.
	 */
	public static final int USER				= 2;
	public static final int PROGRAM			= 3;
	public static final int SUBPROC			= 4;
	
	// Activity Exception Types
	public static final int EXPT_USER			= 0;
	/**
	 * Together with EXPT_USER and the deadline types below, these are the indexes 0 to 6 into
	 * m_exptHandlers; index n holds attribute EXPT(n+1) of the EXPTS element, so EXPT_DL_EXITCOND
	 * (6) reads EXPT7.
	 */
	public static final int EXPT_HANDLER		= 1;
	public static final int EXPT_DEFINITION	= 2;

	// Deadline Exception Types
	public static final int EXPT_DL_PROCSTART	= 3;
	public static final int EXPT_DL_ACTSTART	= 4;
	public static final int EXPT_DL_ENTRYCOND	= 5;
	public static final int EXPT_DL_EXITCOND	= 6;
	
	// Deadline Units
	public static final int DL_UNITS_WEEKS	= 0;
	/**
	 * m_psDeadlineUnits and m_asDeadlineUnits hold one of these, parsed as a plain integer from
	 * the UNITS attribute; DAYS (1) is the default.
	 */
	public static final int DL_UNITS_DAYS		= 1;
	public static final int DL_UNITS_HOURS	= 2;
	public static final int DL_UNITS_MINUTES	= 3;

	/**
	 * Compared against the m_formSrcTypes entries; in this class only FORMSRC_FIELD is tested, by
	 * hasFormField.
	 */
	public static final String FORMSRC_FIELD	= "1";
	public static final String FORMSRC_PROCEESS= "2";
	public static final String FORMSRC_PLAIN	= "3";
	public static final String FORMSRC_INSTR	= "4";

	// Properties
	public String				m_id;				// id
	public String				m_descr;			// description
	public int				m_handlerType;	// one of the targets above
	/**
	 * Taken from the IDREF attribute of PERFORMER.
	 */
	public String				m_handler;		// ID of target
	/**
	 * TIME of PSDEADLINE; stays 0 when the element is absent, and the same holds for m_asDeadline
	 * with ASDEADLINE.
	 */
	public int				m_psDeadline;
	public int				m_psDeadlineUnits;
	public int				m_asDeadline;
	public int				m_asDeadlineUnits;
	
	/**
	 * The ID of each ACTID found inside JOINIDS; its size is what getJoinCount returns.
	 */
	public Vector			m_joinIds;
	/**
	 * Raw EXPR strings of ENTRYCOND elements in document order, which may include the First() and
	 * Last() markers that initWork skips.
	 */
	public Vector			m_entryConds;
	/**
	 * Filled together with m_inParmDescrs, m_srcParms and m_srcParmTypes, one entry each per PARM
	 * inside INPARMS.
	 */
	public Vector			m_inParms;
	public Vector			m_inParmDescrs;
	public Vector			m_srcParms;
	public Vector			m_srcParmTypes;
	public Vector			m_exitConds;
	/**
	 * Filled together with m_outParmDescrs and m_dstParms, one entry each per PARM inside
	 * OUTPARMS.
	 */
	public Vector			m_outParms;
	public Vector			m_outParmDescrs;
	public Vector			m_dstParms;
	/**
	 * The four form vectors grow together, one entry each per FORMFIELD inside FORM.
	 */
	public Vector			m_formLabels;
	public Vector			m_formCtrls;
	public Vector			m_formSrcs;
	public Vector			m_formSrcTypes;

	/**
	 * Holds exactly seven entries, one per exception type; EXPTS replaces them in place, and a
	 * missing attribute leaves null in its slot.
	 */
	public Vector			m_exptHandlers;

	/**
	 * Filled by initWork with one parser and one variable vector per entry condition other than
	 * the markers, so these indexes can differ from m_entryConds: conditions ["First()", "a>1"]
	 * give a single parser, at index 0, for "a>1".
	 */
	public Vector			m_entryExprs;
	public Vector			m_entryExprVars;
	public Vector			m_exitExprs;
	public Vector			m_exitExprVars;
	/**
	 * Unlike the condition lists, these get one entry for every m_srcParms entry, so index i
	 * matches source parameter i.
	 */
	public Vector			m_srcParmExprs;
	public Vector			m_srcParmVars;
	
	/**
	 * Constructor.
	 */

	public prodModelAct()
	{
		m_id				= "";
		m_descr			= "";
		m_handlerType		= prodModelAct.EXPT_HANDLER;
		m_handler			= "";
		m_psDeadline		= 0;
		m_psDeadlineUnits	= prodModelAct.DL_UNITS_DAYS;
		m_asDeadline		= 0;
		m_asDeadlineUnits	= prodModelAct.DL_UNITS_DAYS;
		
		m_joinIds		= new Vector();
		m_entryConds	= new Vector();
		m_inParms		= new Vector();
		m_inParmDescrs	= new Vector();
		m_srcParms		= new Vector();
		m_srcParmTypes	= new Vector();
		m_exitConds		= new Vector();
		m_outParms		= new Vector();
		m_outParmDescrs	= new Vector();
		m_dstParms		= new Vector();
		m_formLabels	= new Vector();
		m_formCtrls		= new Vector();
		m_formSrcs		= new Vector();
		m_formSrcTypes	= new Vector();

		m_exptHandlers	= new Vector();
		// Seven blank slots let getExptHandler and addExptHandlers index 0 to 6 even when no EXPTS
		// element is read.
		m_exptHandlers.addElement("");
		m_exptHandlers.addElement("");
		m_exptHandlers.addElement("");
		m_exptHandlers.addElement("");
		m_exptHandlers.addElement("");
		m_exptHandlers.addElement("");
		m_exptHandlers.addElement("");

		m_entryExprs	= new Vector();
		m_entryExprVars	= new Vector();
		m_exitExprs		= new Vector();
		m_exitExprVars	= new Vector();
		m_srcParmExprs	= new Vector();
		m_srcParmVars	= new Vector();
	}

	/**
	 * Adds exception handlers (non-blank) to the supplied list.
	 * @param loadList : Hashtable of exception handler names
	 */
	
	public void addExptHandlers( Hashtable loadList )
	{
		String eHandler;
		
		// The bound of 7 matches the seven slots in m_exptHandlers.
		for (int i = 0; i < 7; i++)
		{
			eHandler = (String)m_exptHandlers.elementAt(i);
			// Blank entries and the $PROCESS placeholder that the blank model puts in every slot
			// are not added; using the name as both key and value makes the table a set, so a
			// handler named in several slots is stored once.
			if (( !eHandler.equals("") ) &&
				 ( !eHandler.equals("$PROCESS")) )
			{
				loadList.put(eHandler, eHandler);
			}
		}
	}
	
	/**
	 * Load the text expressions
	 * @param err - returned cause of failure
	 */

	public boolean initWork( StringBuffer err )
	{
		// Appends to the expression vectors, so calling it twice adds everything again; on the
		// first failed parse it returns false at once, leaving the parsers already added and
		// whatever the parser wrote into err.
		int i;
		String expr;
		Vector vars;
		
		for (i = 0; i < m_entryConds.size(); i++)
		{
			expr = (String)m_entryConds.elementAt(i);	
			// Markers are skipped case-insensitively here, but without trimming, whereas isFirst
			// and isLast trim and match case exactly.
			if (( expr.equalsIgnoreCase("First()")) ||
				( expr.equalsIgnoreCase("Last()")) )
			{
				continue;
			}
			
			// Each expression gets a new parser and a new variable vector that parse fills.
			vars				= new Vector();
			asysAdmECondParser parser = new asysAdmECondParser();
			if (parser.parse(expr, vars, err) == false)
			{
				return false;
			}

			m_entryExprs.addElement( parser );
			m_entryExprVars.addElement( vars );
		}

		for (i = 0; i < m_exitConds.size(); i++)
		{
			expr			  = (String)m_exitConds.elementAt(i);
			if (( expr.equalsIgnoreCase("First()")) ||
				( expr.equalsIgnoreCase("Last()")) )
			{
				continue;
			}

			vars				= new Vector();
			asysAdmECondParser parser = new asysAdmECondParser();

			if (parser.parse(expr, vars, err) == false)
			{
				return false;
			}
			m_exitExprs.addElement( parser );
			m_exitExprVars.addElement( vars );
		}
		
		for (i = 0; i < m_srcParms.size(); i++)
		{
			expr			= (String)m_srcParms.elementAt(i);
			// Relies on m_srcParmTypes having the same length as m_srcParms, which startElement
			// keeps by adding to both for each input PARM.
			String pType	= (String)m_srcParmTypes.elementAt(i);
			if ( !pType.equals( "field" ) )
			{
				asysAdmLiteralParser parser = new asysAdmLiteralParser();
				vars = new Vector();
				if (parser.parse(expr, vars, err) == false)
				{
					return false;
				}
				m_srcParmExprs.addElement( parser );
				m_srcParmVars.addElement( vars );
			}
			else
			{
				// A source of type "field" is not parsed; an empty parser and vector are stored so
				// later indexes stay aligned with m_srcParms.
				m_srcParmExprs.addElement( new asysAdmLiteralParser() );
				m_srcParmVars.addElement( new Vector() );
			}
		}

		return true;
	}

	/**
	 * Set when the matching start tag is seen and cleared by its end tag, so a PARM, ACTID or
	 * FORMFIELD is only recorded inside its parent; all start false.
	 */
	boolean	m_inJoinIds;
	boolean	m_inName,m_inInParms,m_inOutParms,m_inForm;

	/**
	 * Start of Activity definition, override built-in
	 */
	public void startElement( String uri, String localName, String qName, Attributes attributes )
				throws SAXException
	{
		String sCond;

		if (qName.equalsIgnoreCase("ACTIVITY") == true)
		{
			// SAX attribute lookup matches names exactly, so the lowercase "id" is required here,
			// while the other elements use uppercase names.
			m_id = attributes.getValue("id");
		}
		else if (qName.equalsIgnoreCase("IMPLEMENTATION") == true)
		{
			String iType = attributes.getValue("TYPE");
			
			if (iType.equals("ROLE"))
			{
				m_handlerType = prodModelAct.USER;
			}
			else if (iType.equals("APPLICATIONS"))
			{
				m_handlerType = prodModelAct.PROGRAM;
			}
			else if (iType.equals("WORKFLOW"))
			{
				m_handlerType = prodModelAct.SUBPROC;
			}
		}
		else if (qName.equalsIgnoreCase("PERFORMER") == true)
		{
			m_handler = attributes.getValue("IDREF");
		}
		else if (qName.equalsIgnoreCase("INPARMS") == true)
		{
			m_inInParms = true;
		}
		else if (qName.equalsIgnoreCase("OUTPARMS") == true)
		{
			m_inOutParms = true;
		}
		else if ((qName.equalsIgnoreCase("PARM") == true) && m_inInParms)
		{
			// A PARM outside both INPARMS and OUTPARMS matches no branch and is ignored.
			m_inParms.addElement(attributes.getValue("ID"));
			m_inParmDescrs.addElement(attributes.getValue("DESCR"));
			m_srcParms.addElement(attributes.getValue("SRC"));
			m_srcParmTypes.addElement(attributes.getValue("TYPE"));
		}
		else if ((qName.equalsIgnoreCase("PARM") == true) && m_inOutParms)
		{
			m_outParms.addElement(attributes.getValue("ID"));
			m_outParmDescrs.addElement(attributes.getValue("DESCR"));
			m_dstParms.addElement(attributes.getValue("DST"));
		}
		else if (qName.equalsIgnoreCase("NAME") == true)
		{
			m_inName = true;
			// Clearing m_descr makes a later NAME replace the earlier text rather than add to it.
			m_descr = "";
		}
		else if (qName.equalsIgnoreCase("ENTRYCOND") == true)
		{
			sCond = attributes.getValue("EXPR");
			m_entryConds.addElement( sCond );
		}
		else if (qName.equalsIgnoreCase("JOINIDS") == true)
		{
			m_inJoinIds = true;
		}
		else if ((qName.equalsIgnoreCase("ACTID") == true) && m_inJoinIds)
		{
			m_joinIds.addElement( attributes.getValue("ID") );
		}
		else if (qName.equalsIgnoreCase("EXITCOND") == true)
		{
			sCond = attributes.getValue("EXPR");
			m_exitConds.addElement( sCond );
		}
		else if (qName.equalsIgnoreCase("PSDEADLINE") == true)
		{
			// Integer.parseInt throws NumberFormatException for a missing or non-numeric TIME or
			// UNITS, and that is not a SAXException.
			m_psDeadline = Integer.parseInt( attributes.getValue("TIME") );
			m_psDeadlineUnits = Integer.parseInt( attributes.getValue("UNITS") );
		}
		else if (qName.equalsIgnoreCase("ASDEADLINE") == true)
		{
			m_asDeadline = Integer.parseInt( attributes.getValue("TIME") );
			m_asDeadlineUnits = Integer.parseInt( attributes.getValue("UNITS") );
		}
		else if (qName.equalsIgnoreCase("FORM") == true)
		{
			m_inForm = true;
		}
		else if ((qName.equalsIgnoreCase("FORMFIELD") == true) && m_inForm)
		{
			m_formLabels.addElement(attributes.getValue("LABEL"));
			m_formCtrls.addElement(attributes.getValue("CTRL"));
			m_formSrcs.addElement(attributes.getValue("SRC"));
			m_formSrcTypes.addElement(attributes.getValue("TYPE"));
		}
		else if (qName.equalsIgnoreCase("EXPTS") == true)
		{
			// Each removeElementAt and insertElementAt pair at the same index replaces one slot,
			// keeping the order and the size of seven.
			m_exptHandlers.removeElementAt(0);
			m_exptHandlers.insertElementAt(attributes.getValue("EXPT1"), 0);
			m_exptHandlers.removeElementAt(1);
			m_exptHandlers.insertElementAt(attributes.getValue("EXPT2"), 1);
			m_exptHandlers.removeElementAt(2);
			m_exptHandlers.insertElementAt(attributes.getValue("EXPT3"), 2);
			m_exptHandlers.removeElementAt(3);
			m_exptHandlers.insertElementAt(attributes.getValue("EXPT4"), 3);
			m_exptHandlers.removeElementAt(4);
			m_exptHandlers.insertElementAt(attributes.getValue("EXPT5"), 4);
			m_exptHandlers.removeElementAt(5);
			m_exptHandlers.insertElementAt(attributes.getValue("EXPT6"), 5);
			m_exptHandlers.removeElementAt(6);
			m_exptHandlers.insertElementAt(attributes.getValue("EXPT7"), 6);
		}
	}

	/**
	 * End of Activity definition, override built-in
	 */
	public void endElement( String uri, String localName, String qName )
								throws SAXException
	{
		// A flag is only cleared when it is set, and end tags of other elements change nothing.
		if (qName.equalsIgnoreCase("NAME") && m_inName)
		{
			m_inName = false;
		}
		else if (qName.equalsIgnoreCase("INPARMS") && m_inInParms)
		{
			m_inInParms = false;
		}
		else if (qName.equalsIgnoreCase("OUTPARMS") && m_inOutParms)
		{
			m_inOutParms = false;
		}
		else if (qName.equalsIgnoreCase("FORM") && m_inForm)
		{
			m_inForm = false;
		}
		else if (qName.equalsIgnoreCase("JOINIDS") && m_inJoinIds)
		{
			m_inJoinIds = false;
		}
	}
			
	/**
	 * Characters (text content), override built-in.
	 */

	public void characters( char ch[], int start, int length ) throws SAXException
	{
		if (m_inName)
		{
			// A NAME may come in several characters callbacks; each chunk is added.
			m_descr	+= new String(ch, start, length);
		}	
	}
		
	/**
	 * Returns true if first activity on path, false otherwise.
	 */
	public boolean isFirst()
	{
		for( int i = 0; i < m_entryConds.size(); i++ )
		{
			String cond = (String)m_entryConds.elementAt(i);
			// Trimming lets " First() " count, but "first()" does not.
			cond = cond.trim();
			if( cond.equals("First()") )
			{
				return true;
			}
		}
		return false;

	}

	/**
	 * Returns true if last activity on path, false otherwise.
	*/
	public boolean isLast()
	{
		// Last() is looked for among the entry conditions and the exit conditions, since the
		// blank model puts Last() in an exit condition of its End activity.
		for( int i = 0; i < m_entryConds.size(); i++ )
		{
			String cond = (String)m_entryConds.elementAt(i);
			cond = cond.trim();
			if( cond.equals("Last()") )
			{
				return true;
			}
		}
		for( int i = 0; i < m_exitConds.size(); i++ )
		{
			String cond = (String)m_exitConds.elementAt(i);
			cond = cond.trim();
			if( cond.equals("Last()") )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the specified handler
	 * @param type Handler Type, one of EXPT_xxx manifest constants
	 */

	public String getExptHandler(int type)
	{
		String ret = "";
		// A type below 7 returns its slot, which may be blank; 7 or more returns "".
		if (type < 7)
		{
			ret = (String)m_exptHandlers.elementAt(type);
		}
		return ret;
	}
	
	/**
	 * Returns # join IDs to this activity
	 */
	
	public int getJoinCount()
	{
		return m_joinIds.size();
	}

	/** True if has any form fields, false otherwise.
	 */

	public boolean hasFormField()
	{
		// Loops over the m_formSrcs size but reads m_formSrcTypes at the same index; the two grow
		// together in startElement.
		for (int i = 0; i < m_formSrcs.size(); i++)
		{
			String srcType = (String)m_formSrcTypes.elementAt(i);
			if (srcType.equals(FORMSRC_FIELD))
			{
				return true;
			}
		}
		return false;
	}
}
