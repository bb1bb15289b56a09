/*
 * Keeps a process model in memory as two lists, activities and data fields, and moves it to and
 * from an XML file in UTF-16. readDetails runs a SAX handler that appends the parsed activities
 * and fields to those lists. The edit methods change the lists and set the inherited m_changes
 * flag, and saveDetails writes the file only while that flag is set. Each activity keeps its
 * outputs and their actions in two vectors matched index for index, and its parameter mappings in
 * three such vectors, so every add and remove touches all vectors of a set together. In the file,
 * an activity's SPLIT lists transition IDs, and the later TRANSITION elements are tied back to
 * that activity through those IDs.
 */
package com.melrelix.agents.process.process.seq;

import com.melrelix.agents.process.modelBase;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class seqModel extends modelBase
{
	/**
	 * Values stored in act.m_handlerType; getActivities returns them as decimal text, so callers
	 * see "2" for USER, "3" for PROGRAM and so on.
	 */
	public static final int NONE = 0;
	public static final int USER = 2;
	public static final int PROGRAM = 3;
	public static final int SUBPROC = 4;

	public String m_id = "";
	public String m_descr = "";
	public String m_created = "";
	private Vector m_fields = new Vector();
	private Vector m_acts = new Vector();
	public String m_editStatus = "";

	public seqModel()
	{
	}

	/**
	 * status goes into the inherited m_status, which saveDetails writes as the MODEL status
	 * attribute and readDetails replaces from that attribute.
	 */
	public seqModel( String id, String descr, String created, String status )
	{
		m_id = id;
		m_descr = descr; 
		m_created = created;
		m_status = status;
	} //seqModel

	/**
	 * One activity; its int m_handlerType starts at 0, which equals NONE, until the reader or a
	 * caller sets it.
	 */
	public class act
	{
		public String m_id;
		public String m_descr;
		public String m_handlerId;
		public int m_handlerType;
		/**
		 * Entry i of m_actions is the action that leads to output i in m_outs, so the two vectors
		 * must stay the same length.
		 */
		public Vector m_actions = new Vector();
		public Vector m_outs = new Vector();
		/**
		 * Entry i of these three vectors together form one parameter mapping: source data,
		 * destination parameter and pass type.
		 */
		public Vector m_srcData = new Vector();
		public Vector m_dstParms = new Vector();
		public Vector m_dstParmTypes = new Vector();

		public act()
		{
		} //act

		public void copy( act src )
		{
			m_id = src.m_id;
			m_descr = src.m_descr;
			m_handlerId = src.m_handlerId;
			m_handlerType = src.m_handlerType;
			// Vector clone copies the list but shares its elements; they are strings, which can't
			// change, so later edits to either list don't reach the other.
			m_actions = (Vector)( src.m_actions.clone() );
			m_outs = (Vector)( src.m_outs.clone() );
			m_srcData = (Vector)( src.m_srcData.clone() );
			m_dstParms = (Vector)( src.m_dstParms.clone() );
			m_dstParmTypes = (Vector)( src.m_dstParmTypes.clone() );

		} //copy
	} //act

	/**
	 * One data field of the model, listed by getFields and written as a DATA element.
	 */
	public class field
	{
		public String m_id;
		public String m_descr;
		public String m_type;
		public int m_length;

		public field()
		{
		} //field

		public void copy( field src )
		{
			m_id = src.m_id;
			m_descr = src.m_descr;
			m_type = src.m_type;
			m_length = src.m_length;

		} //copy
	} //field

	/**
	 * Parsed items are appended to the current lists rather than replacing them. A missing file
	 * returns true with m_fileRead false and nothing in err; any other failure, including a parse
	 * error, returns false with the exception message appended to err.
	 */
	public boolean readDetails( String file, StringBuffer err )
	{
		boolean ret = true;

		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Turning off external entities and external DTD loading keeps the parser from reading
			// other files or URLs named in the document; a parser that doesn't know one of these
			// features throws here, and the method returns false.
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			SAXParser parser = factory.newSAXParser();
			// The file is decoded as UTF-16, the same encoding saveDetails writes with.
			BufferedReader fi = new BufferedReader( new InputStreamReader( new FileInputStream(file), "Unicode" ) );
			xmlParser xp = new xmlParser();
			parser.parse(new InputSource( fi ), xp );
			m_fileRead = true;
		} //try
		catch( FileNotFoundException fnf )
		{
			m_fileRead = false;
		} //catch
		catch( Exception e )
		{
			ret = false;
			err.append( e.getMessage() );
		} //catch

		return ret;
	} //readDetails

	/**
	 * Tracks its place in the document through the current field, activity and transition plus one
	 * flag per text element; text is stored only while the matching flag and its owner are both
	 * set.
	 */
	class xmlParser extends DefaultHandler
	{
		/**
		 * Set of participant IDs seen so far, used to tell user roles from programs.
		 */
		private Hashtable m_userRoles = new Hashtable();
		/**
		 * Maps each transition ID listed in a SPLIT to the activity that listed it, so a later
		 * TRANSITION can find its source.
		 */
		private Hashtable m_transIds = new Hashtable();
		private field m_curField = null;
		private act m_curAct = null;
		private String m_curTransId = null;
		/**
		 * Counts OPERAND elements inside the current TRANSITION; only the second one holds the
		 * action text.
		 */
		private int m_curOperand = 0;
		private boolean m_inDataType = false;
		private boolean m_inName = false;
		private boolean m_inLength = false;
		private boolean m_inDescription = false;
		private boolean m_inOperand = true;
		/**
		 * The text of the current element so far; the parser may deliver it in several chunks.
		 */
		private StringBuffer m_text = new StringBuffer();

		public xmlParser()
		{
		} //xmlParser

		public void startDocument() throws SAXException 
		{
		} //startDocument

		public void endDocument() throws SAXException 
		{
		} //endDocument

		public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException 
		{
			// Cleared here and at each end tag so that characters sees only the text of the
			// current element.
			m_text.setLength( 0 );
			// Element names match in any case, but attribute names are looked up exactly as
			// written: lowercase status on MODEL, uppercase elsewhere, as saveDetails writes them.
			String name = qName.toUpperCase();

			if( name.equals( "MODEL" ) )
			{
				m_status = attributes.getValue( "status" );
			} //if
			else if( name.equals( "PARTICIPANT" ) )
			{
				String roleId = attributes.getValue( "ID" );
				m_userRoles.put( roleId, roleId );
			} //if
			else if( name.equals( "DATA" ) )
			{
				m_curField = new field();
				m_curField.m_id = attributes.getValue( "ID" );
				m_fields.addElement( m_curField );
			} //else
			else if( name.equals( "ACTIVITY" ) )
			{
				m_curAct = new act();
				m_curAct.m_id = attributes.getValue( "ID" );
				m_acts.addElement( m_curAct );
			} //else
			else if( name.equals( "IMPLEMENTATION" ) && m_curAct != null )
			{
				String type = attributes.getValue( "TYPE" );
				// Only an empty TYPE sets NONE; any other type leaves the handler type to be set
				// by SYNCHR and PERFORMER.
				if( type.equalsIgnoreCase( "" ) )
				{
					m_curAct.m_handlerType = NONE;
				} //if
			} //else
			else if( name.equals( "SYNCHR" ) && m_curAct != null ) // subprocess
			{
				// saveDetails writes SYNCHR inside IMPLEMENTATION, before PERFORMER, so the type
				// is already SUBPROC by the time PERFORMER is handled.
				m_curAct.m_handlerType = SUBPROC;
				m_curAct.m_handlerId = attributes.getValue( "IDREF" );
			} //else
			else if( name.equals( "PERFORMER" ) && m_curAct != null )
			{
				// For a subprocess this replaces the SYNCHR IDREF; saveDetails writes the same
				// handler ID into both, so nothing is lost.
				m_curAct.m_handlerId = attributes.getValue( "IDREF" );

				if( m_curAct.m_handlerId.length() > 0 )
				{
					// A performer counts as a user role only if a PARTICIPANT with that ID
					// appeared earlier in the document. Any other non-empty performer is treated
					// as a program, unless SYNCHR made the activity a subprocess. saveDetails
					// writes participants before the workflow, so this order holds when reading
					// a file this class wrote.
					String tst = (String)( m_userRoles.get( m_curAct.m_handlerId ) );

					if( tst != null ) m_curAct.m_handlerType = USER;
					else if( m_curAct.m_handlerType != SUBPROC ) m_curAct.m_handlerType = PROGRAM;
				} //if
			} //else
			else if( name.equals( "SPLIT" ) && m_curAct != null )
			{
				// IDREFS is a whitespace-separated list; with IDREFS="t_0 t_1", both t_0 and t_1
				// map to the current activity.
				String transIds = attributes.getValue( "IDREFS" );
				Vector tIds = parseTrans( transIds );
				for( int i = 0; i < tIds.size(); i++ )
				{
					String tId = (String)( tIds.elementAt( i ) );
					m_transIds.put( tId, m_curAct );
				} //for
			} //else
			else if( name.equals( "PARM" ) && m_curAct != null )
			{
				// The three values are appended together so index i matches across the vectors; a
				// missing attribute is stored as null.
				m_curAct.m_srcData.addElement( attributes.getValue( "SRC" ) );
				m_curAct.m_dstParms.addElement( attributes.getValue( "PARM" ) );
				m_curAct.m_dstParmTypes.addElement( attributes.getValue( "PASSTYPE" ) );
			} //else
			else if( name.equals( "TRANSITION" ) )
			{
				// Transitions are found through m_transIds, so this relies on the SPLIT that lists
				// the ID having come earlier, as it does in files saveDetails writes; the FROM
				// element is not read.
				m_curTransId = attributes.getValue( "ID" );
				m_curOperand = 0;
			} //else
			else if( name.equals( "TO" ) && m_curTransId != null )
			{
				act a = (act)( m_transIds.get( m_curTransId ) ); 
				// An empty action is added with each output so the two vectors stay aligned; the
				// second operand's text replaces it, and if that operand has no text, the action
				// stays empty.
				a.m_outs.addElement( attributes.getValue( "IDREF" ) );
				a.m_actions.addElement("");
			} //else			
			else if( name.equals( "DATATYPE" ) )
			{
				m_inDataType = true;
			} //else
			else if( name.equals( "NAME" ) )
			{
				m_inName = true;
			} //else
			else if( name.equals( "LENGTH" ) )
			{
				m_inLength = true;
			} //else
			else if( name.equals( "DESCRIPTION" ) )
			{
				m_inDescription = true;
			} //else
			else if( name.equals( "OPERAND" ) )
			{
				m_inOperand = true;
				// saveDetails writes an empty OPERAND IDREF="ACTION" first (count 1) and the
				// action text second (count 2).
				m_curOperand++;
			} //else
		} //startElement

		public void endElement( String uri, String localName, String qName ) throws SAXException 
		{
			m_text.setLength( 0 );
			String name = qName.toUpperCase();

			if( name.equals( "DATA" ) )
			{
				m_curField = null;
			} //if
			else if( name.equals( "ACTIVITY" ) )
			{
				m_curAct = null;
			} //else
			else if( name.equals( "TRANSITION" ) )
			{
				m_curTransId = null;
			} //else
			else if( name.equals( "DATATYPE" ) )
			{
				m_inDataType = false;
			} //else
			else if( name.equals( "NAME" ) )
			{
				m_inName = false;
			} //else
			else if( name.equals( "LENGTH" ) )
			{
				m_inLength = false;
			} //else
			else if( name.equals( "DESCRIPTION" ) )
			{
				m_inDescription = false;
			} //else
			else if( name.equals( "OPERAND" ) )
			{
				m_inOperand = false;
			} //else
		} //endElement

		/**
		 * SAX may deliver one text in several chunks; each branch rewrites its target with all the
		 * text so far, so after the last chunk the target holds the whole text. The checks run in
		 * order, so inside a DATA element the field branches win over the activity and transition
		 * ones.
		 */
		public void characters( char[] ch, int start, int length ) throws SAXException
		{
			m_text.append( ch, start, length );
			if( m_curField != null && m_inDataType == true )
			{
				String data = m_text.toString();
				m_curField.m_type = data;
			} //if
			else if( m_curField != null && m_inName == true )
			{
				// Only a NAME inside DATA is stored; NAME elements of the model, participants and
				// activities are skipped, and an activity's ID comes from its ID attribute
				// instead.
				m_curField.m_descr = m_text.toString();
			} //else if
			else if( m_curField != null && m_inLength == true )
			{
				String data = m_text.toString();
				// A non-numeric LENGTH text throws NumberFormatException, which aborts the whole
				// parse.
				m_curField.m_length = Integer.parseInt( data );
			} //else if
			else if( m_curField != null && m_inDataType == true )
			{
				String data = m_text.toString();
				m_curField.m_type = data;
			} //else if
			else if( m_curAct != null && m_inDescription == true )
			{
				// Model and participant descriptions arrive while no activity is open, so they are
				// not stored.
				m_curAct.m_descr = m_text.toString();
			} //else if
			else if( m_curTransId != null && m_inOperand == true && m_curOperand == 2 )
			{
				// Example: for output B, text delivered as "app" then "rove" turns the empty
				// action into "app" and then "approve"; since each pass first removes the last
				// action, the vectors stay the same length.
				act a = (act)( m_transIds.get( m_curTransId ) );
				String action = m_text.toString();

				// Replace the empty action added for the TO element with the operand text.
				if( a.m_actions.size() > 0 && a.m_actions.size() == a.m_outs.size() )
					a.m_actions.removeElementAt( a.m_actions.size() -1 ); 
				a.m_actions.addElement( action );
			} //else if
		} //characters
	} //xmlParser

	/**
	 * Returns true without touching the file when nothing has changed; on an error it returns
	 * false with the message appended to err.
	 */
	public boolean saveDetails( String file, StringBuffer err )
	{
		boolean ret = true;

		if( m_changes )
		{
			try
			{
				// The false flag truncates any existing file; "Unicode" writes UTF-16, matching
				// the declaration below and what the reader decodes.
				OutputStreamWriter log = new OutputStreamWriter( new FileOutputStream( file, false ), "Unicode" );

				log.write( "<?xml version=\"1.0\" encoding=\"UTF-16\"?>\r\n" );
				log.write( "<MODEL id=\"" + escapeXml( m_id ) + "\" status=\"" + escapeXml( m_status ) + "\">\r\n" );
				log.write( "  <VENDOR>exampleVendor</VENDOR>\r\n" );
				log.write( "  <CREATED>" + escapeXml( m_created ) + "</CREATED>\r\n" );
				log.write( "  <NAME>" + escapeXml( m_id ) + "</NAME>\r\n" );
				log.write( "  <DESCRIPTION>" + escapeXml( m_descr ) + "</DESCRIPTION>\r\n" );
				log.write( "  <AUTHOR>Xvarm Process Manager</AUTHOR>\r\n" );
				log.write( "  <STATUS></STATUS>\r\n" );

				// One PARTICIPANT is written per USER activity, before the workflow, so the reader
				// knows the roles when it reaches PERFORMER. Two activities with the same role
				// give two PARTICIPANT elements, which the reader's map folds into one.
				for( int i = 0; i < m_acts.size(); i++ )
				{
					act a = (act)( m_acts.elementAt( i ) );

					if( a.m_handlerType == USER )
					{
						log.write( "  <PARTICIPANT ID=\"" + escapeXml( a.m_handlerId ) + "\" TYPE=\"ROLE\">\r\n" );
						log.write( "    <DESCRIPTION>RoleId " + escapeXml( a.m_handlerId ) + "</DESCRIPTION>\r\n" );
						log.write( "    <NAME>" + escapeXml( a.m_handlerId ) + "</NAME>\r\n" );
						log.write( "  </PARTICIPANT>\r\n" );
					} //if
				} //for

				for( int i = 0; i < m_acts.size(); i++ )
				{
					act a = (act)( m_acts.elementAt( i ) );

					if( a.m_handlerType == PROGRAM )
					{
					} //if
				} //for

				// Each field is written with the three elements the reader stores: DATATYPE, NAME
				// and LENGTH.
				for( int i = 0; i < m_fields.size(); i++ )
				{
					field f = (field)( m_fields.elementAt( i ) );

					log.write( "  <DATA ID=\""+ escapeXml( f.m_id )+"\">\r\n" );
					log.write( "    <DATATYPE>" + escapeXml( f.m_type ) + "</DATATYPE>\r\n" );
					log.write( "    <NAME>" + escapeXml( f.m_descr ) + "</NAME>\r\n" );
					log.write( "    <LENGTH>" + Integer.toString( f.m_length ) + "</LENGTH>\r\n" );
					log.write( "  </DATA>\r\n" );
				} //for

				log.write( "  <WORKFLOW ID=\"" + escapeXml( m_id ) + "\">\r\n" );
				log.write( "  <CREATED>" + escapeXml( m_created ) + "</CREATED>\r\n" );
				log.write( "  <NAME>" + escapeXml( m_id ) + "</NAME>\r\n" );

				// Transition IDs are numbered across all activities in list order, here and again
				// in the transition loop below, so each SPLIT names exactly the TRANSITION
				// elements written for its outputs. Example: A with two outputs and B with one
				// give A's SPLIT "t_0 t_1" and B's "t_2", then transitions t_0 and t_1 from A and
				// t_2 from B.
				int totalTransitions = 0;
				for( int i = 0; i < m_acts.size(); i++ )
				{
					act a = (act)( m_acts.elementAt( i ) );

					log.write( "    <ACTIVITY ID=\"" + escapeXml( a.m_id ) + "\">\r\n" );
					log.write( "      <NAME>" + escapeXml( a.m_id ) + "</NAME>\r\n" );
					log.write( "      <DESCRIPTION>" + escapeXml( a.m_descr ) + "</DESCRIPTION>\r\n" );

					if( a.m_handlerType == USER )
					{
						// A user activity writes no PARMS, so its parameter mappings are not
						// saved.
						log.write( "      <IMPLEMENTATION TYPE=\"APPLICATIONS\">\r\n" );
					} //if
					else if( a.m_handlerType == PROGRAM )
					{
						log.write( "      <IMPLEMENTATION TYPE=\"APPLICATIONS\">\r\n" );
						log.write( "        <PARMS>\r\n" );

						for( int j = 0; j < a.m_srcData.size(); j++ )
						{
							String src = (String)( a.m_srcData.elementAt( j ) );
							String dst = (String)( a.m_dstParms.elementAt( j ) );
							String passType = (String)( a.m_dstParmTypes.elementAt( j ) );
							log.write( "          <PARM SRC=\"" + escapeXml( src ) + "\" PARM=\"" + escapeXml( dst ) + "\" PASSTYPE=\"" + escapeXml( passType ) + "\" />\r\n" );
						} //for

						log.write( "        </PARMS>\r\n" );
					} //else if
					else if( a.m_handlerType == SUBPROC )
					{
						log.write( "      <IMPLEMENTATION TYPE=\"WORKFLOW\">\r\n" );
						log.write( "        <SYNCHR IDREF=\"" + escapeXml( a.m_handlerId ) + "\" />\r\n" );
						log.write( "        <PARMS>\r\n" );

						for( int j = 0; j < a.m_srcData.size(); j++ )
						{
							String src = (String)( a.m_srcData.elementAt( j ) );
							String dst = (String)( a.m_dstParms.elementAt( j ) );
							String passType = (String)( a.m_dstParmTypes.elementAt( j ) );
							log.write( "          <PARM SRC=\"" + escapeXml( src ) + "\" PARM=\"" + escapeXml( dst ) + "\" PASSTYPE=\"" + escapeXml( passType ) + "\" />\r\n" );
						} //for

						log.write( "        </PARMS>\r\n" );
					} //else if
					else if( a.m_handlerType == NONE )
					{
						// Written with an empty TYPE, which the reader maps back to NONE.
						log.write( "      <IMPLEMENTATION TYPE=\"\">\r\n" );
					} //else if

					log.write( "      </IMPLEMENTATION>\r\n" );
					// Written for every type; for a user activity the reader finds this ID among
					// the participants and restores USER.
					log.write( "      <PERFORMER IDREF=\"" + escapeXml( a.m_handlerId ) + "\" />\r\n" );

					StringBuffer idRefs = new StringBuffer();

					for( int j = 0; j < a.m_outs.size(); j++ )
					{
						String outId = "t_" + Integer.toString( totalTransitions );
						totalTransitions++;
						if( idRefs.length() == 0 ) idRefs.append( outId );
						else idRefs.append( " " + outId );
					} //for

					log.write( "      <SPLIT TYPE=\"XOR\" IDREFS=\"" + idRefs.toString() + "\" />\r\n" );
					log.write( "    </ACTIVITY>\r\n" );
				} //for

				totalTransitions = 0;
				for( int i = 0; i < m_acts.size(); i++ )
				{
					act a = (act)( m_acts.elementAt( i ) );

					for( int j = 0; j < a.m_outs.size(); j++ )
					{
						String outId = (String)( a.m_outs.elementAt( j ) );
						// m_actions is read at the same index as m_outs, which relies on the two
						// vectors having the same length.
						String action = (String)( a.m_actions.elementAt( j ) );
						String transId = "t_" + Integer.toString( totalTransitions );
						log.write( "    <TRANSITION ID=\"" + transId + "\">\r\n" );
						log.write( "      <FROM IDREF=\"" + escapeXml( a.m_id ) + "\" />\r\n" );
						log.write( "      <TO IDREF=\"" + escapeXml( outId ) + "\" />\r\n" );
						log.write( "      <CONDITION>\r\n" );
						log.write( "        <OPERAND IDREF=\"ACTION\" />\r\n" );
						log.write( "        <EQUALS/>\r\n" );
						log.write( "        <OPERAND>" + escapeXml( action ) + "</OPERAND>\r\n" );
						log.write( "      </CONDITION>\r\n" );
						log.write( "    </TRANSITION>\r\n" );
						totalTransitions++;
					} //for
				} //for

				log.write( "  </WORKFLOW>\r\n" );
				log.write( "</MODEL>\r\n" );
				log.close();
			} //try
			catch( Exception e )
			{
				ret = false;
				err.append( e.getMessage() );
			} //catch
		} //if

		return ret;
	} //saveDetails

	/**
	 * Only the ID, the description and the two lists are taken from the source, and copied items
	 * are appended to this model's lists. Fields and activities are new objects, so later edits to
	 * either model don't reach the other. A source that is not a seqModel throws
	 * ClassCastException.
	 */
	public void copy( modelBase psrc )
	{
		seqModel src = (seqModel)psrc;

		m_id = src.m_id;
		m_descr = src.m_descr;

		for( int i = 0; i < src.m_fields.size(); i++ )
		{
			field srcFld = (field)( src.m_fields.elementAt( i ) );
			field dstFld = new field();
			dstFld.copy( srcFld );
			m_fields.addElement( dstFld );
		} //for

		for( int i = 0; i < src.m_acts.size(); i++ )
		{
			act srcAct = (act)( src.m_acts.elementAt( i ) );
			act dstAct = new act();
			dstAct.copy( srcAct );
			m_acts.addElement( dstAct );
		} //for
	} //copy

	public asysParmResult getActivities()
	{
		// Insertion sort on a clone: each activity goes before the first sorted one whose ID is
		// greater ignoring case, or else at the end, so equal IDs keep their list order. Example:
		// IDs b, A, a give [b], then [A, b]; then A is not greater than a but b is, so [A, a, b].
		Vector unsorted = (Vector)m_acts.clone();
		Vector sorted = new Vector();

		while( unsorted.size() > 0 )
		{
			act a = (act)( unsorted.elementAt( 0 ) );
			unsorted.removeElementAt( 0 );
			boolean inserted = false;

			for( int i = 0; i < sorted.size(); i++ )
			{
				act tst = (act)sorted.elementAt( i );

				if( tst.m_id.compareToIgnoreCase( a.m_id ) > 0 )
				{
					sorted.insertElementAt( a, i );
					inserted = true;
					break;
				} //if
			} //for

			if( inserted == false )
			{
				sorted.addElement( a );
			} //if
		} //while

		asysParmResult res = new asysParmResult();

		for( int i = 0; i < sorted.size(); i++ )
		{
			act a = (act)( sorted.elementAt( i ) );
			asysParmVector row = new asysParmVector();
			// Each row holds the ID, the description, the handler ID and the handler type as a
			// number string.
			row.setValues( a.m_id, a.m_descr, a.m_handlerId, Integer.toString( a.m_handlerType  ) );
			res.add( row );
		} //for

		return res;
	} //getActivities

	public asysParmResult getActOutputs( String actId )
	{
		// An unknown activity gives an empty result.
		asysParmResult res = new asysParmResult();

		act a = findAct( actId );
		if( a != null )
		{
			Vector unsorted = (Vector)a.m_outs.clone();
			Vector aunsorted = (Vector)a.m_actions.clone();
			Vector sorted = new Vector();
			Vector asorted = new Vector();

			// Same insertion sort as getActivities, on the output IDs, with each action moved in
			// step so every row pairs an output with its own action.
			while( unsorted.size() > 0 )
			{
				String out = (String)( unsorted.elementAt( 0 ) );
				String aout = (String)( aunsorted.elementAt( 0 ) );
				unsorted.removeElementAt( 0 );
				aunsorted.removeElementAt( 0 );
				boolean inserted = false;

				for( int i = 0; i < sorted.size(); i++ )
				{
					String tst = (String)sorted.elementAt( i );
					String atst = (String)asorted.elementAt( i );

					if( tst.compareToIgnoreCase( out ) > 0 )
					{
						sorted.insertElementAt( out, i );
						asorted.insertElementAt( aout, i );
						inserted = true;
						break;
					} //if
				} //for

				if( inserted == false )
				{
					sorted.addElement( out );
					asorted.addElement( aout );
				} //if
			} //while

			for( int i = 0; i < sorted.size(); i++ )
			{
				asysParmVector row = new asysParmVector();
				row.setValues( (String)( sorted.elementAt( i ) ), (String)( asorted.elementAt( i ) ) );
				res.add( row );
			} //for
		} //if

		return res;
	} //getActOutputs

	/**
	 * Rows come in stored order, each holding source, destination parameter and pass type; an
	 * unknown activity gives an empty result.
	 */
	public asysParmResult getActParmMap( String actId )
	{
		asysParmResult res = new asysParmResult();

		act a = findAct( actId );
		if( a!= null )
		{
			for( int i = 0; i < a.m_srcData.size(); i++ )
			{
				asysParmVector row = new asysParmVector();
				row.setValues( (String)( a.m_srcData.elementAt( i ) ), (String)( a.m_dstParms.elementAt( i ) ), (String)( a.m_dstParmTypes.elementAt( i ) ) );
				res.add( row );
			} //for
		} //if

		return res;
	} //getActParmMap

	/**
	 * IDs are not checked for duplicates; findAct and the remove methods act on the first activity
	 * with a given ID.
	 */
	public void addActivity( String id, String descr, String handlerId, int handlerType )
	{
		act a = new act();
		a.m_id = id;
		a.m_descr = descr;
		a.m_handlerId = handlerId;
		a.m_handlerType = handlerType;
		m_acts.addElement( a );
		m_changes = true;
	} //addActivity

	/**
	 * Removes only the first activity with this ID, then drops from every other activity the first
	 * output that points to it, together with its action.
	 */
	public void removeActivity( String id )
	{
		for( int i = 0; i < m_acts.size(); )
		{
			act a = (act)( m_acts.elementAt( i ) );

			if( a.m_id.equals( id ) )
			{
				m_changes = true;
				m_acts.removeElementAt( i );

				for( int j = 0; j < m_acts.size(); j++ )
				{
					a = (act)( m_acts.elementAt( j ) );

					for( int k = 0; k < a.m_outs.size(); k++ )
					{
						String outId = (String)( a.m_outs.elementAt( k ) );

						if( outId.equals( id ) )
						{
							a.m_outs.removeElementAt( k );
							a.m_actions.removeElementAt( k );
							break;
						} //if
					} //for
				} //for

				break;
			} //if
			else i++;
		} //for
	} //removeActivity

	/**
	 * An unknown ID leaves both the model and m_changes unchanged.
	 */
	public void updateActivity( String id, String descr, String handlerId, int handlerType )
	{
		act a = findAct( id );

		if( a != null )
		{
			a.m_descr = descr;
			a.m_handlerId = handlerId;
			a.m_handlerType = handlerType;
			m_changes = true;
		} //if
	} //updateActivity

	/**
	 * Output and action are appended together to keep index i paired; duplicates are allowed.
	 */
	public void addActOutput( String id, String output, String action )
	{
		act a = findAct( id );

		if( a != null )
		{
			a.m_outs.addElement( output );
			a.m_actions.addElement( action );
			m_changes = true;
		} //if
	} //addActOutput

	/**
	 * The output is found by its action text, not by its ID, and only the first match is removed.
	 */
	public void removeActOutput( String id, String action )
	{
		act a = findAct( id );

		if( a != null )
		{
			for( int i = 0; i < a.m_actions.size(); i++ )
			{
				String tstAction = (String)( a.m_actions.elementAt( i ) );

				if( tstAction.equals( action ) )
				{
					a.m_outs.removeElementAt( i );
					a.m_actions.removeElementAt( i );
					m_changes = true;
					break;
				} //if
			} //for
		} //if
	} //removeActOutput

	public void addActParmMap( String id, String src, String parm, String parmType )
	{
		act a = findAct( id );

		if( a != null )
		{
			a.m_srcData.addElement( src );
			a.m_dstParms.addElement( parm );
			a.m_dstParmTypes.addElement( parmType );
			m_changes = true;
		} //if
	} //addActParmMap

	/**
	 * The mapping is found by destination parameter name; only the first match is removed,
	 * together with its source and pass type.
	 */
	public void removeActParmMap( String id, String parm )
	{
		act a = findAct( id );

		if( a != null )
		{
			for( int i = 0; i < a.m_dstParms.size(); i++ )
			{
				String tstParm = (String)( a.m_dstParms.elementAt( i ) );

				if( tstParm.equals( parm ) )
				{
					a.m_srcData.removeElementAt( i );
					a.m_dstParms.removeElementAt( i );
					a.m_dstParmTypes.removeElementAt( i );
					m_changes = true;
					break;
				} //if
			} //for
		} //if
	} //removeActParmMap

	/**
	 * Same insertion sort as getActivities, by field ID ignoring case; rows hold ID, description,
	 * type and length as text.
	 */
	public asysParmResult getFields()
	{
		Vector unsorted = (Vector)m_fields.clone();
		Vector sorted = new Vector();

		while( unsorted.size() > 0 )
		{
			field f = (field)( unsorted.elementAt( 0 ) );
			unsorted.removeElementAt( 0 );
			boolean inserted = false;

			for( int i = 0; i < sorted.size(); i++ )
			{
				field tst = (field)sorted.elementAt( i );

				if( tst.m_id.compareToIgnoreCase( f.m_id ) > 0 )
				{
					sorted.insertElementAt( f, i );
					inserted = true;
					break;
				} //if
			} //for

			if( inserted == false )
			{
				sorted.addElement( f );
			} //if
		} //while

		asysParmResult res = new asysParmResult();

		for( int i = 0; i < sorted.size(); i++ )
		{
			field f = (field)( sorted.elementAt( i ) );
			asysParmVector row = new asysParmVector();
			row.setValues( f.m_id, f.m_descr, f.m_type, Integer.toString( f.m_length  ) );
			res.add( row );
		} //for

		return res;
	} //getFields

	public void addField( String id, String descr, String type, int length )
	{
		field f = new field();
		f.m_id = id;
		f.m_descr = descr;
		f.m_type = type;
		f.m_length = length;
		m_fields.addElement( f );
		m_changes = true;
	} //addField

	public void removeField( String id )
	{
		for( int i = 0; i < m_fields.size(); i++ )
		{
			field f = (field)( m_fields.elementAt( i ) );

			if( f.m_id.equals( id ) )
			{
				m_fields.removeElementAt( i );
				m_changes = true;
				break;
			} //if
		} //for
	} //removeField

	public void updateField( String id, String descr, String type, int length )
	{
		field f = findField( id );

		if( f != null )
		{
			f.m_descr = descr;
			f.m_type = type;
			f.m_length = length;
			m_changes = true;
		} //if
	} //updateField

	/**
	 * Splits on StringTokenizer's default delimiters (space, tab, newline, carriage return, form
	 * feed), so runs of spaces give no empty IDs.
	 */
	private Vector parseTrans( String trans )
	{
		Vector ret = new Vector();

		StringTokenizer st = new StringTokenizer( trans );
		while( st.hasMoreTokens() )
		{
			ret.addElement( st.nextToken() );
		} //while

		return ret;
	} //parseTrans

	/**
	 * Exact, case-sensitive match, while the get methods sort ignoring case; returns null when no
	 * ID matches.
	 */
	private act findAct( String id )
	{
		act ret = null;

		for( int i = 0; i < m_acts.size(); i++ )
		{
			act a = (act)( m_acts.elementAt( i ) );

			if( a.m_id.equals( id ) )
			{
				ret = a;
				break;
			} //if
		} //for

		return ret;
	} //findAct

	private field findField( String id )
	{
		field ret = null;

		for( int i = 0; i < m_fields.size(); i++ )
		{
			field f = (field)( m_fields.elementAt( i ) );

			if( f.m_id.equals( id ) )
			{
				ret = f;
				break;
			} //if
		} //for

		return ret;
	} //findField

	/**
	 * Escapes the five XML special characters so values fit both in quoted attributes and in
	 * element text. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeXml( String value )
	{
		// Null is written as an empty text, which the reader also gives back as null.
		if( value == null ) return "";

		StringBuffer sb = new StringBuffer( value.length() );
		for( int i = 0; i < value.length(); i++ )
		{
			char c = value.charAt( i );
			switch( c )
			{
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '"': sb.append( "&quot;" ); break;
				case '\'': sb.append( "&apos;" ); break;
				default: sb.append( c );
			} //switch
		} //for

		return sb.toString();
	} //escapeXml
} //seqModel
