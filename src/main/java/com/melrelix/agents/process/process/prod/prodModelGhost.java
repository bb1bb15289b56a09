/*
 * Keeps a model's MODEL header line in sync between a production file and a staging file, both
 * read and written as UTF-16 through Java's "Unicode" charset. readDetails scans a file for the
 * line that starts with <MODEL and takes its STATUS value into the inherited m_status. saveDetails
 * rebuilds that line in the staging file from m_id and m_status by way of a _tmp copy, copy
 * overwrites staging with the production file, and defaultStaging writes a built-in blank model
 * holding a Start and an End activity.
 */
package com.melrelix.agents.process.process.prod;

import com.melrelix.agents.process.modelBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Ghost of proc model.
 */

public class prodModelGhost extends modelBase
{
	/**
	 * Written into the MODEL line by saveDetails; readDetails does not fill it, so it stays ""
	 * unless a caller sets it.
	 */
	public String m_id;
	public String m_stageFile;
	public String m_prodFile;

	/**
	 * Constructor.
	 */

	public prodModelGhost( String stageFile, String prodFile )
	{
		// just init data
		m_id			= "";
		m_stageFile	= stageFile;
		m_prodFile	= prodFile;
	}
	
	/**
	 * Reads the model status from the given file.
	 */
	
	@Override
	public boolean readDetails( String file, StringBuffer err )
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "Unicode"));
		
			String line = in.readLine();
			
			while (line != null)
			{		
				String start = "";
				
				// The length test keeps substring(0,6) in range; a line that is exactly "<MODEL"
				// (6 characters) is not matched.
				if (line.length() > 6)
				{
					start	= line.substring(0,6);
				}
		
				if (start.equalsIgnoreCase("<MODEL"))
				{
					// The STATUS value is the quoted text after STATUS=, whether the ID value is
					// empty or not.
					int pos = line.toUpperCase().indexOf("STATUS=\"") + 8;
					int end = line.indexOf('"', pos);
					// If STATUS=" is absent, indexOf gives -1 and pos becomes 7, so the test pos
					// >= 8 rejects it and m_status keeps its earlier value.
					if (pos >= 8 && end >= 0)
						m_status = line.substring(pos, end);
				}
					
				line = in.readLine();
			}
			
			in.close();
		}
		catch (FileNotFoundException fnf)
		{
			// A missing file is reported as success with m_fileRead false, so a caller can tell
			// that nothing was read.
			m_fileRead = false;
			return true;
		}
		catch (Exception e)
		{
			err.append(e.getMessage());
			return false;
		}
		
		return true;
	}


	/**
	 * Save changes to staging file.
	 */
	
	@Override
	public boolean saveDetails( String file, StringBuffer err )
	{
		try
		{
			// Reads and rewrites m_stageFile whatever file is passed in.
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(m_stageFile), "Unicode"));
			OutputStreamWriter out = new 	OutputStreamWriter(new FileOutputStream(m_stageFile + "_tmp", false), "Unicode");
			
			String line = in.readLine();
			
			while (line != null)
			{		
				String start = "";
				
				if (line.length() > 6)
				{
					start	= line.substring(0,6);
				}
		
				if (start.equalsIgnoreCase("<MODEL"))
				{
					// The whole MODEL line, including any other attributes, becomes just id and
					// STATUS; readDetails finds STATUS without regard to case, so it reads back
					// what is written here. All other lines are copied unchanged.
					line = "<MODEL id=\"" + m_id + 
							  "\" STATUS=\"" +  m_status + "\">\r\n";
				}
					
				out.write( line + "\r\n" );
				line = in.readLine();
			}
		
			in.close();
			out.close();		
		
			// The original is deleted first so the _tmp file can be renamed to its name.
			File f = new File(m_stageFile);
			f.delete();
		
			f = new File(m_stageFile + "_tmp");
			f.renameTo( new File(m_stageFile) );
		}
		catch (Exception e)
		{
			err.append(e.getMessage());
			return false;
		}
		return true;
	}

	/** Copy production model file to this staging file.
	 * @param psrc - source model (not used)
	 */

	@Override
	public void copy( modelBase psrc )
	{
		try
		{
			// psrc is ignored; the production file replaces the staging file's contents, since the
			// output is opened without append.
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(m_prodFile), "Unicode"));
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(m_stageFile, false), "Unicode");
			String line = in.readLine();
			while (line != null)
			{
				out.write( line + "\r\n" );
				line = in.readLine();
			}
			in.close();
			out.close();			
		}	
		catch (Exception e)
		{
			// cant do much here
		}
	}

	/**
	 * The Start activity carries the First() entry condition and the End activity the Last() exit
	 * condition, the markers isFirst and isLast look for; every EXPTS slot is $PROCESS, which
	 * addExptHandlers skips.
	 */
	private String[] blankModel = {
"<?xml version=\"1.0\" encoding=\"UTF-16\"?>",
"<MODEL ID=\"STARTUP\" STATUS=\"Last updated 2002-07-17 at 09:09:56\">",
"  <DRAWING WIDTH=\"2000\" HEIGHT=\"1000\" CONDISP=\"0\" ACTDISP=\"0\" />",
"  <DESCRIPTION>Startup</DESCRIPTION>",
"  <AUTHOR></AUTHOR>",
"  <VENDOR>acmeSoft</VENDOR>",
"  <EXPTHANDLER></EXPTHANDLER>",
"  <ANNOTATIONS>",
"    <IMAGE BASEY=\"10\" BASEX=\"10\" ICON=\"logo.gif\" />",
"  </ANNOTATIONS>",
"  <WORKFLOW>",
"    <ACTIVITY id=\"Start\">",
"      <ENTRYCOND EXPR=\"First()\" />",
"      <JOINIDS>",
"      </JOINIDS>",
"      <INPARMS>",
"      </INPARMS>",
"      <OUTPARMS>",
"      </OUTPARMS>",
"      <NAME>Start</NAME>",
"      <PSDEADLINE TIME=\"0\" UNITS=\"1\" />",
"      <ASDEADLINE TIME=\"0\" UNITS=\"1\" />",
"      <EXPTS EXPT1=\"$PROCESS\" EXPT2=\"$PROCESS\" EXPT3=\"$PROCESS\" EXPT4=\"$PROCESS\" EXPT5=\"$PROCESS\" EXPT6=\"$PROCESS\" EXPT7=\"$PROCESS\" />",
"      <DISPLAY FFAMILY=\"Arial\" B=\"0\" FITALIC=\"0\" TEXTLOC=\"2\" TEXTBKG=\"0\" R=\"0\" FBOLD=\"0\" BASEY=\"120\" BASEX=\"100\" ICON=\"start2.gif\" FSIZE=\"12\" G=\"0\" DISPOPT=\"0\" />",
"    </ACTIVITY>",
"    <ACTIVITY id=\"End\">",
"      <JOINIDS>",
"      </JOINIDS>",
"      <EXITCOND EXPR=\"Last()\" />",
"      <INPARMS>",
"      </INPARMS>",
"      <OUTPARMS>",
"      </OUTPARMS>",
"      <NAME>End</NAME>",
"      <PSDEADLINE TIME=\"0\" UNITS=\"1\" />",
"      <ASDEADLINE TIME=\"0\" UNITS=\"1\" />",
"      <EXPTS EXPT1=\"$PROCESS\" EXPT2=\"$PROCESS\" EXPT3=\"$PROCESS\" EXPT4=\"$PROCESS\" EXPT5=\"$PROCESS\" EXPT6=\"$PROCESS\" EXPT7=\"$PROCESS\" />",
"      <DISPLAY FFAMILY=\"Arial\" B=\"0\" FITALIC=\"0\" TEXTLOC=\"2\" TEXTBKG=\"0\" R=\"0\" FBOLD=\"0\" BASEY=\"170\" BASEX=\"340\" ICON=\"end2.gif\" FSIZE=\"12\" G=\"0\" DISPOPT=\"0\" />",
"    </ACTIVITY>",
"  </WORKFLOW>",
"</MODEL>"};


	/**
	 * Fill the given file with the default blank model.
	 */
	
	public boolean defaultStaging( String file, StringBuffer err )
	{
		try
		{
			// The Unicode writer produces UTF-16, which matches the encoding declared in the blank
			// model's first line; any existing content of file is replaced.
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file, false), "Unicode");

			for (int i = 0; i < blankModel.length; i++)
			{
				out.write(blankModel[i] + "\r\n");
			}
			out.close();
		}
		catch (Exception e)
		{
			err.append(e.getMessage());
			return false;
		}

		return true;
	}
}
