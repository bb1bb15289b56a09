package com.melrelix.agents.process.process.prod;

import com.melrelix.agents.process.modelBase;
import com.melrelix.apis.process.asysAdmProcProdScripts;
import com.melrelix.util.asysDataParser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Process product model.  All definitions are loaded from here including the list of fields.
 */
public class prodModel extends modelBase
{
  // Form source constants
  public static final String FORMSRC_FIELD = "1";
  /**
   * The spelling "PROCEESS" is part of the public constant name, so any rename must also change
   * every caller.
   */
  public static final String FORMSRC_PROCEESS = "2";
  public static final String FORMSRC_PLAIN = "3";
  public static final String FORMSRC_INSTR = "4";

  // Process model data
  public String m_id = "";
  public String m_descr = "";
  public String m_status = "New";
  public String m_author = "";
  public String m_company = "";
  public String m_exptHandler = "";
  public Vector m_flds = new Vector();   // List of field names
  public Vector m_fldDescrs = new Vector();
  public Vector m_fldTypes = new Vector();
  public Vector m_formLabels = new Vector();
  public Vector m_formCtrls = new Vector();
  public Vector m_formFields = new Vector();
  public Vector m_formValues = new Vector();
  public Vector m_acts = new Vector();  // List of activities (prodModelAct)
  public Vector m_cons = new Vector();  // List of transitions between activities (con)
  public asysAdmProcProdScripts m_scripts;

  /**
   * Read the model details from the file
   * @param file Name of the file to read
   * @param err The text describing the error if a failure occurs
   * @return Flag to indicate if the model details were read.  Returns true if the file was read or not found and false if error
   */
  @Override
  public boolean readDetails(String file, StringBuffer err)
  {
    try
    {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser parser = factory.newSAXParser();
      // The file is decoded with the "Unicode" charset, which reads a byte-order mark. Files saved
      // in another encoding without a BOM will be misread.
      BufferedReader fi = new BufferedReader(new InputStreamReader(new FileInputStream(file), "Unicode"));
      xmlParser xp = new xmlParser();
      parser.parse(new InputSource(fi), xp);
      // m_fileRead separates a parsed file from a missing one, since both cases return true.
      m_fileRead = true;
      return true;
    }
    catch (FileNotFoundException fnf)
    {
      // A missing file is not an error. The model stays at its defaults, and m_fileRead tells
      // callers that nothing was loaded.
      m_fileRead = false;
      return true;
    }
    catch (Exception e)
    {
      // The model may be left partly filled, because the handler adds to the vectors as it parses.
      err.append(e.getMessage());
    }
    return false;
  }
  /**
   * Internal class for parsing XML document.
   */
  class xmlParser extends DefaultHandler
  {
    // Variables to indicate where the parsing is located.
    private boolean m_inAnnotation = false;
    private boolean m_inAct = false;
    private prodModelAct m_curAct = null;
    private boolean m_inCon = false;
    private con m_curCon = null;
    private boolean m_inFld = false;
    private boolean m_inFldDescr = false;
    private boolean m_inFldType = false;
    private String m_fldId = "";
    private String m_fldDescr = "";
    private String m_fldType = "";
    private boolean m_inDescr = false;
    private boolean m_inAuthor = false;
    private boolean m_inCompany = false;
    private boolean m_inExpt = false;
    private boolean m_inForm = false;

    /**
     * Initializes the parser to be used.
     */
    public xmlParser()
    {
    }
    /**
     * Starts the parser.
     */
    @Override
    public void startDocument() throws SAXException
    {
    }
    /**
     * Ends the parse.
     */
    @Override
    public void endDocument() throws SAXException
    {
    }
    /**
     * Called when a new element is found.
     * @param qName Name of the element found.
     * @param attributes List of the attributes of the element found.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
      if (qName.equalsIgnoreCase("MODEL"))
      {
        // Read in the model ID
        m_id = attributes.getValue("ID");
        // Missing ID or STATUS attributes become "", not null. This replaces the "New" default
        // status as soon as a MODEL element appears.
        if (m_id == null)
        {
          m_id = "";
        }
        m_status = attributes.getValue("STATUS");
        if (m_status == null)
        {
          m_status = "";
        }
      }
      else if (qName.equalsIgnoreCase("ANNOTATIONS"))
      {
        // Everything inside ANNOTATIONS is skipped until its end tag. Nested ANNOTATIONS are not
        // counted, so the first closing tag ends the skip.
        m_inAnnotation = true;
      }
      else if (!m_inAnnotation)
      {
        // Anything in the ANNOTATIONS tag we ignore.
        if (qName.equalsIgnoreCase("STARTFORM"))
        {
          m_inForm = true;
        }
        else if (qName.equalsIgnoreCase("STARTFORMFIELD") && m_inForm)
        {
          // The four form vectors grow together and stay index-aligned. One STARTFORMFIELD adds
          // one entry to each, and a missing attribute adds null.
          m_formLabels.addElement(attributes.getValue("LABEL"));
          m_formCtrls.addElement(attributes.getValue("CTRL"));
          m_formFields.addElement(attributes.getValue("SRC"));
          m_formValues.addElement(attributes.getValue("TYPE"));
        }
        else if (qName.equalsIgnoreCase("ACTIVITY"))
        {
          // Read in the activity
          m_inAct = true;
          // Every element nested in ACTIVITY is passed on to the activity, including the ACTIVITY
          // element itself, so it can read its own attributes.
          m_curAct = new prodModelAct();
          m_acts.addElement(m_curAct);
          m_curAct.startElement(uri, localName, qName, attributes);
        }
        else if (m_inAct)
        {
          // Handle the data read in for the activity
          m_curAct.startElement(uri, localName, qName, attributes);
        }
        else if (qName.equalsIgnoreCase("TRANSITION"))
        {
          // Read in the transition from one activity to another
          m_inCon = true;
          m_curCon = new con();
          m_cons.addElement(m_curCon);
          m_curCon.startElement(uri, localName, qName, attributes);
        }
        else if (m_inCon)
        {
          // Handle the data read in for the connection
          m_curCon.startElement(uri, localName, qName, attributes);
        }
        else if (qName.equalsIgnoreCase("DATA"))
        {
          // Read in a field, store for adding to the list
          m_inFld = true;
          // The ID, name and type are held until the DATA element ends, and then appended as one
          // aligned triple.
          m_fldId = attributes.getValue("ID");
        }
        else if (m_inFld)
        {
          if (qName.equalsIgnoreCase("NAME"))
          {
            m_inFldDescr = true;
            m_fldDescr = "";
          }
          else if (qName.equalsIgnoreCase("DATATYPE"))
          {
            m_inFldType = true;
            m_fldType = "";
          }
        }
        else if (qName.equalsIgnoreCase("DRAWING"))
        {
          // Drawing tag is ignored
        }
        else if (qName.equalsIgnoreCase("DESCRIPTION"))
        {
          m_inDescr = true;
          m_descr = "";
        }
        else if (qName.equalsIgnoreCase("AUTHOR"))
        {
          m_inAuthor = true;
          m_author = "";
        }
        else if (qName.equalsIgnoreCase("VENDOR"))
        {
          m_inCompany = true;
          m_company = "";
        }
        else if (qName.equalsIgnoreCase("EXPTHANDLER"))
        {
          m_inExpt = true;
          m_exptHandler = "";
        }
      }
    }
    /**
     * Called when the element is exited.
     * @param qName Name of the element exited.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
      if (qName.equalsIgnoreCase("ANNOTATIONS"))
      {
        m_inAnnotation = false;
      }
      else if (qName.equalsIgnoreCase("STARTFORM") && m_inForm)
      {
        m_inForm = false;
      }
      else if (qName.equalsIgnoreCase("ACTIVITY"))
      {
        m_curAct.endElement(uri, localName, qName);
        m_inAct = false;
      }
      else if (m_inAct)
      {
        // Handle the data read in for the activity
        m_curAct.endElement(uri, localName, qName);
      }
      else if (qName.equalsIgnoreCase("TRANSITION"))
      {
        m_curCon.endElement(uri, localName, qName);
        m_inCon = false;
      }
      else if (m_inCon)
      {
        // Handle the data read in for the connection
        m_curCon.endElement(uri, localName, qName);
      }
      else if (qName.equalsIgnoreCase("DATA"))
      {
        m_inFld = false;
        // The three field vectors stay index-aligned. The description and type are not reset
        // between DATA elements, so a field with no NAME or DATATYPE inherits the previous field's
        // values.
        m_flds.addElement(m_fldId);
        m_fldDescrs.addElement(m_fldDescr);
        m_fldTypes.addElement(m_fldType);
      }
      else if (m_inFld)
      {
        if (qName.equalsIgnoreCase("NAME"))
        {
          m_inFldDescr = false;
        }
        else if (qName.equalsIgnoreCase("DATATYPE"))
        {
          m_inFldType = false;
        }
      }
      else if (qName.equalsIgnoreCase("DESCRIPTION"))
      {
        m_inDescr = false;
      }
      else if (qName.equalsIgnoreCase("AUTHOR"))
      {
        m_inAuthor = false;
      }
      else if (qName.equalsIgnoreCase("VENDOR"))
      {
        m_inCompany = false;
      }
      else if (qName.equalsIgnoreCase("EXPTHANDLER") && m_inExpt)
      {
        m_inExpt = false;
      }
    }
    /**
     * Called with the character data of the current element.  The text is in ch[] starting at offset "start" for "length" characters.
     * @param ch List of characters to process.
     * @param start Offset of the character display.
     * @param length Length of the string to process.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
      // The parser may deliver one text in several chunks; each is added to the value, which
      // startElement cleared.
      if (m_inAct)
      {
        m_curAct.characters(ch, start, length);
      }
      else if (m_inFldDescr)
      {
        m_fldDescr += new String(ch, start, length);
      }
      else if (m_inFldType)
      {
        m_fldType += new String(ch, start, length);
      }
      else if (m_inDescr)
      {
        m_descr += new String(ch, start, length);
      }
      else if (m_inAuthor)
      {
        m_author += new String(ch, start, length);
      }
      else if (m_inCompany)
      {
        m_company += new String(ch, start, length);
      }
      else if (m_inExpt)
      {
        m_exptHandler += new String(ch, start, length);
      }
    }
  }
  /**
   * Internal class used to hold the connection between two activities and the
   * expression that describes the path.
   */
  private class con
  {
    public String m_condition = "";
    public String m_fromAct = "";
    public String m_toAct = "";
    /**
     * Each transition has its own parser. Its condition is parsed later, by initializeActs, and
     * not while the file is read.
     */
    public asysDataParser m_parser = new asysDataParser();
    public Vector m_exprVars = new Vector();
    boolean m_inDescr = false;

    /**
     * Reads the transition's source, target and condition from the element attributes.
     * @param attributes List of attributes
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
      if (qName.equalsIgnoreCase("TRANSITION"))
      {
      }
      else if (qName.equalsIgnoreCase("FROM"))
      {
        // getValue returns null when IDREF is missing. getActOuts would then throw on
        // m_fromAct.equals.
        m_fromAct = attributes.getValue("IDREF");
      }
      else if (qName.equalsIgnoreCase("TO"))
      {
        m_toAct = attributes.getValue("IDREF");
      }
      else if (qName.equalsIgnoreCase("CONDITION"))
      {
        // A CONDITION with no EXPR sets null here, and the trim() call in initializeActs would
        // then throw.
        m_condition = attributes.getValue("EXPR");
      }
      else if (qName.equalsIgnoreCase("DISPLAY"))
      {
      }
      else if (qName.equalsIgnoreCase("DESCRIPTION"))
      {
        m_inDescr = true;
      }
    }
    /**
     * Tracks the end of the description element.
     * @param qName Name of the element exited
     */
    public void endElement(String uri, String localName, String qName)
    {
      if (qName.equalsIgnoreCase("DESCRIPTION"))
      {
        m_inDescr = false;
      }
    }
  }


  @Override
  public boolean saveDetails(String file, StringBuffer err)
  {
    // Returns true to indicate it can be saved.  This
    // model is really a starting point for running
    // the instances.  Currently, there isn't any
    // save operation in the process manager.
    return true;
  }
  /**
   * Goes through the list of activities and initializes them by parsing the associated work.
   * @param err The text describing the error if a failure occurs
   * @return Flag to indicate if the initializations were successful
   */
  public boolean initializeActs(StringBuffer err)
  {
    // This stops at the first failure, leaving later activities and all conditions uninitialized.
    // err holds only the first failure's text.
    for (int i=0; i < m_acts.size(); i++)
    {
      prodModelAct act = (prodModelAct) m_acts.elementAt(i);
      if (!act.initWork(err))
      {
        return false;
      }
    }
    // Also initialize all of the conditional expressions
    for (int i=0; i < m_cons.size(); i++)
    {
      con tst = (con) m_cons.elementAt(i);
      // An empty or blank condition is not parsed, so that transition is always allowed.
      if (tst.m_condition.trim().length() > 0)
      {
        if (!tst.m_parser.parse(tst.m_condition, tst.m_exprVars))
        {
          err.append("Conditional expression parse error");
          return false;
        }
      }
    }
    return true;
  }
  /**
   * Checks the field ID for validity.  Only works for standard fields.
   * @param fldId ID to check
   * @return If the field matches one of the standard fields returns true, false if not.
   */
  public boolean isFldStandard(String fldId)
  {
    for (int i=0; i < m_flds.size(); i++)
    {
      String tst = (String) m_flds.elementAt(i);
      if (tst.equals(fldId))
      {
        return true;
      }
    }
    return false;
  }
  /**
   * Returns the first activity in the transition.
   * @return The activity that is to go first in the transition or null if not found
   */
  public prodModelAct getFirstAct()
  {
    for (int i=0; i < m_acts.size(); i++)
    {
      prodModelAct act = (prodModelAct) m_acts.elementAt(i);
      if (act.isFirst())
      {
        return act;
      }
    }
    return null;
  }
  /**
   * Accumulates the activities that come after the current one, as well as
   * the conditional expression
   * @param from Activity ID we're looking for.
   * @param toConds List of expressions that need to be passed to be able to execute the follow activity
   * @param toVars List of parser-parsed variables
   * @param toActModels List of activities that follow the current activity.
   */
  public void getActOuts(String from, Vector toConds, Vector toVars, Vector toActModels)
  {
    // A missing target activity ID still adds a null to toActModels. The three output vectors stay
    // index-aligned per transition.
    for (int i=0; i < m_cons.size(); i++)
    {
      con tst = (con) m_cons.elementAt(i);
      if (tst.m_fromAct.equals(from))
      {
        toConds.addElement(tst.m_parser);
        toVars.addElement(tst.m_exprVars);
        toActModels.addElement(getActModel(tst.m_toAct));
      }
    }
  }
  /**
   * Screens through the process and returns the activity associated with the ID.
   * @param id Activity ID we're working with
   * @return Activity if found or null if not
   */
  public prodModelAct getActModel(String id)
  {
    for (int i=0; i < m_acts.size(); i++)
    {
      prodModelAct act = (prodModelAct) m_acts.elementAt(i);
      if (act.m_id.equals(id))
      {
        return act;
      }
    }
    return null;
  }
  /**
   * Creates a map from the external ID to the action it represents.
   * @return Map of the external IDs to an exception it represents
   */
  public Hashtable makeHandlerMap()
  {
    Hashtable ret = new Hashtable();
    for (int i=0; i < m_acts.size(); i++)
    {
      prodModelAct act = (prodModelAct) m_acts.elementAt(i);
      // Both the activity's handler ID and its own exception handlers go into the map. A later
      // duplicate key replaces the earlier one.
      if (act.m_handler.length() > 0)
      {
        ret.put(act.m_handler,act.m_id);
        act.addExptHandlers(ret);
      }
    }
    // The model's own handler maps to itself. "$SYSTEM" and "" are left out, since neither names
    // an activity.
    if (!m_exptHandler.equals("") && !m_exptHandler.equals("$SYSTEM"))
    {
      ret.put(m_exptHandler,m_exptHandler);
    }
    return ret;
  }
  /**
   * Screens the list to make sure that each field it maps to an actual field
   * @param tst List of fields to verify
   * @return Result of the check
   */
  public boolean isFieldSubset(Vector tst)
  {
    for (int i=0; i < tst.size(); i++)
    {
      String oFld = (String) tst.elementAt(i);
      if (!isFldStandard(oFld))
      {
        return false;
      }
    }
    return true;
  }
  /**
   * Scans the field list to see if there are any actual fields on the launch form.
   * @return True if there is a form field and false if all are plain or fields from a webform
   */
  public boolean hasFormField()
  {
    // Each index is read through m_formValues, the TYPE attribute, and not m_formFields. "1"
    // equals FORMSRC_FIELD. A null TYPE throws here.
    for (int i=0; i < m_formFields.size(); i++)
    {
      String fldType = (String) m_formValues.elementAt(i);
      if (fldType.equals("1"))
      {
        return true;
      }
    }
    return false;
  }
}
