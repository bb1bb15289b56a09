package com.melrelix.agents.process.process.prod;

import com.melrelix.agents.process.modelBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.StringTokenizer;

/**
* StartupModelFile - model file class for the Startup model which allows
* creating, updating, and copying of the file (manipulating the interface
* is not supported).
**/

public class StartupModelFile extends modelBase
{
	/** Model ID */
	public String modelId = "";

	/** Process model file name */
	public String fileName = "";
	/** Template file name for process model */
	public String templateFileName = "";

	/** Startup model template */
	private String startupTemplate[] = {
		"<?xml version=\"1.0\" encoding=\"UTF-16\"?>",
		"<MODEL ID=\"STARTUP\" STATUS=\"Last updated 2002-07-17 at 09:09:56\">",
		"  <DRAWING WIDTH=\"2000\" HEIGHT=\"1000\" CONDISP=\"0\" ACTDISP=\"0\" />",
		"  <DESCRIPTION>Startup</DESCRIPTION>",
		"  <AUTHOR></AUTHOR>",
		"  <VENDOR>Example Vendor</VENDOR>",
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
		"</MODEL>",
	};

/** Initialize model **/
	public StartupModelFile(String procFileName, String startupTemplateFileName)
	{
		// Setup process model interface
		fileName = procFileName;
		templateFileName = startupTemplateFileName;

		return;
	}

/** Read a model's details from its file **/
	public boolean readDetails(String absPath, StringBuffer details)
	{
		BufferedReader startupReader;
		String thisLine;
		String mayMatch;

		try
		{
			// Open the file
			startupReader = new BufferedReader(new InputStreamReader(new FileInputStream(absPath), "Unicode"));

			// Loop until reach EOF
			for (thisLine = startupReader.readLine(); thisLine != null; thisLine = startupReader.readLine())
			{
				// Do a case insensitive match on "<MODEL"
				mayMatch = "";
				// A line of exactly six characters never matches, so the tag must be followed by
				// at least one more character.
				if (thisLine.length() > 6)
					mayMatch = thisLine.substring(0, 6);
				if (mayMatch.equalsIgnoreCase("<MODEL") == true)
				{
					StringTokenizer tokenizer;
					int tokenCnt;

					// Split the model line on quotes
					tokenizer = new StringTokenizer(thisLine, "\"");
					// Splitting on quotes gives text-before, the ID value, text-between and the
					// STATUS value, so token index 2 is read as the status only when ID is the
					// first quoted attribute.
					for (tokenCnt = 0; tokenizer.hasMoreTokens(); tokenCnt++)
					{
						// Grab the third field as the status
						if (tokenCnt == 2)
						{
							// Every line starting with <MODEL overwrites the status, so the last
							// such line in the file wins.
							m_status = tokenizer.nextToken();
							break;
						}

						// Skip the intervening field
						tokenizer.nextToken();
					}
				}
			}

			// Close the file
			startupReader.close();
		}
		// If file not found, then not an error
		catch (FileNotFoundException exc)
		{
			// A missing file counts as success but is marked unread, so callers can tell "no file
			// yet" from a read failure.
			m_fileRead = false;
			return(true);
		}
		catch (Exception exc)
		{
			// Decoding or read errors report through details and return false; the reader is left
			// unclosed on this path.
			details.append(exc.getMessage());
			return(false);
		}

		return(true);
	}

/** Save a model's details in its file **/
	public boolean saveDetails(String absPath, StringBuffer details)
	{
		BufferedReader startupReader;
		OutputStreamWriter startupWriter;
		String thisLine;
		String mayMatch;

		try
		{
			// Open the input file
			startupReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "Unicode"));
			// Open the output copy in a temp file
			startupWriter = new OutputStreamWriter(new FileOutputStream(fileName + "_tmp", false), "Unicode");

			// Loop until reach EOF
			for (thisLine = startupReader.readLine(); thisLine != null; thisLine = startupReader.readLine())
			{
				// Do a case insensitive match on "<MODEL"
				mayMatch = "";
				// Same six-character prefix test as readDetails, so both methods recognise the
				// same model line.
				if (thisLine.length() > 6)
					mayMatch = thisLine.substring(0, 6);
				if (mayMatch.equalsIgnoreCase("<MODEL") == true)
				{
					// Regenerate the model line
					thisLine = "<MODEL id=\"" + modelId + "\" STATUS=\"" + m_status + "\">" + "\r\n";
				}

				// Write the updated line back out
				startupWriter.write(thisLine + "\r\n");
			}

			// Close both files
			startupReader.close(); startupWriter.close();

			// Overwrite old file with new version
			(new File(fileName)).delete();
			(new File(fileName + "_tmp")).renameTo(new File(fileName));
		}
		catch (Exception exc)
		{
			details.append(exc.getMessage());
			return(false);
		}

		return(true);
	}

/** Copy another model file to this model file **/
	public void copy(modelBase srcModel)
	{
		BufferedReader fromReader;
		OutputStreamWriter toWriter;
		String thisLine;

		// Copy template file to startup model
		try
		{
			// Open the template file
			fromReader = new BufferedReader(new InputStreamReader(new FileInputStream(templateFileName), "Unicode"));
			// Open the target copy
			toWriter = new OutputStreamWriter(new FileOutputStream(fileName, false), "Unicode");

			// Loop until reach EOF
			for (thisLine = fromReader.readLine(); thisLine != null; thisLine = fromReader.readLine())
			{
				// Write the line back out
				toWriter.write(thisLine + "\r\n");
			}

			// Close both files
			fromReader.close(); toWriter.close();
		}
		catch (Exception exc)
		{
			// Copy errors are ignored
		}

		return;
	}

/** Write out startup model template to a file **/
	public boolean writeStartupTemplate(String absPath, StringBuffer details)
	{
		OutputStreamWriter startupWriter;
		int lineCnt;

		try
		{
			// Open the output copy
			startupWriter = new OutputStreamWriter(new FileOutputStream(absPath, false), "Unicode");

			// Loop on all the lines in the template
			for (lineCnt=0; lineCnt<startupTemplate.length; lineCnt++)
			{
				// Write the line out
				startupWriter.write(startupTemplate[lineCnt] + "\r\n");
			}

			// Close the file
			startupWriter.close();
		}
		catch (Exception exc)
		{
			details.append(exc.getMessage());
			return(false);
		}

		return(true);
	}
}
