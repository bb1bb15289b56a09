package com.melrelix.agents.data.db;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * HtmlReportWriter writes name/value pairs to a HTML file
 * as a report displayed in a HTML table.
 */

public class HtmlReportWriter
{

  // HTML line headers
  public String[] headerLines = {
    "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">\r\n",
    "<HTML><HEAD><META content=\"text/html; charset=unicode\" http-equiv=Content-Type></HEAD>\r\n",
    "<link href=\"/xvarm/xvarm.css\" rel=\"stylesheet\" type=\"text/css\">\r\n",
    "<BODY>\r\n"
  };

  // HTML line footers
  public String[] footerLines = {
    "</BODY>\r\n",
    "</HTML>\r\n"
  };

  // Output stream writer
  private OutputStreamWriter writer ;

  // default constructor
  public HtmlReportWriter()
  {
  }

  // begin the HTML report
  public boolean beginHtmlReport( String outputFile,
        java.lang.String reportType,
        java.lang.String title,
        java.lang.StringBuffer output )
  {
     // Any checked or runtime failure in the inner block becomes a false return, with the message
     // added to output; the outer catch rarely sees anything.
     try  {
        boolean result = false;

        // open the file for writing
        try  {
           // open an output stream -- false to overwrite
           writer = new OutputStreamWriter(
                            new FileOutputStream( outputFile, false ), "UTF-8");
           // This result is overwritten below, so a header write failure only shows in output
           // while the method still returns true.
           result = writeLines( headerLines, output );

           //
           // begin the report body
           writer.write("<TABLE WIDTH=90% align=center CELLSPACING=10 BORDER=0>\r\n");
           // The title is written without HTML escaping, so markup in it reaches the page as is.
           // These rows close with a second TR instead of /TR.
           writer.write("<TR><TD align=center colspan=4><strong>" + title + "</strong></TD><TR>\r\n");
           writer.write("<TR><TD align=center colspan=4><HR></TD><TR>\r\n");
           result = true;
        }  catch ( Exception ex ) {
           // getMessage may be null, which StringBuffer.append writes as the text "null".
           output.append(ex.getMessage());
           result = false;
        }
        return( result );
     }  // try
     catch( IllegalArgumentException ex )
     {
       throw( ex );
     }
  }   // beginHtmlReport

  // write line to the file
  public boolean writeRow( String name, String value,
                            java.lang.StringBuffer output)
  {
     try  {
        boolean result = false;
        try  {
           // Each row holds four columns at 25 percent each: writeRow opens the row with the first
           // pair and writeRowEnd closes it with the second. Calls must alternate for the table to
           // stay well formed.
           writer.write("<TR><TD align=right width=25%>&nbsp;&nbsp;&nbsp;" + name + "</TD>\r\n");
           writer.write("<TD align=left width=25%><em><font color=#800000>" +
                           "&nbsp;&nbsp;&nbsp;" + value + "</font></em></TD>\r\n");
           // Calling this before beginHtmlReport leaves writer null; the resulting
           // NullPointerException is caught above and turned into false.
           result = true;
        }  catch ( Exception ex ) {
           output.append(ex.getMessage());
           result = false;
        }
        return result;
     }  // trys
     catch( IllegalArgumentException //$JL-XCEPT$
           | NullPointerException
           | IndexOutOfBoundsException ex )
     {
        throw( ex );
     }
  }  // writerow

  // write line to the file and end the row
  public boolean writeRowEnd( String name, String value,
                            java.lang.StringBuffer output)
  {
     try  {
        boolean result = false;
        try  {
           // Writes the second name/value pair and closes the row that writeRow opened.
           writer.write("<TD align=right width=25%>&nbsp;&nbsp;&nbsp;" + name + "</TD>\r\n");
           writer.write("<TD align=left width=25%><em><font color=#800000>" +
                           "&nbsp;&nbsp;&nbsp;" + value + "</font></em></TD></TR>\r\n");
           result = true;
        }  catch ( Exception ex ) {
           output.append(ex.getMessage());
           result = false;
        }
        return result;
     }  // trys
     catch( IllegalArgumentException //$JL-XCEPT$
           | NullPointerException
           | IndexOutOfBoundsException ex )
     {
        throw( ex );
     }
  }  // writeRowEnd

  // end the HTML report
  public void endHtmlReport()
  {
     // Every error, including a null writer, is swallowed here, so the caller never learns whether
     // the file was closed.
     try  {
        try  {
           // end the table and write the footer lines
           writer.write("</TABLE>\r\n");
           // Footer errors go into a throwaway buffer, and close still runs afterwards.
           writeLines( footerLines, new StringBuffer() );
           // close the file stream
           writer.close();
        }  catch ( Exception ex ) {
           // ignore
        }
     }  // try
     catch( IllegalArgumentException //$JL-XCEPT$
           | NullPointerException
           | IndexOutOfBoundsException ex )
     {
        throw( ex );
     }
  }   // end htmlreport

  // write a series of lines to the file
  private boolean writeLines( String[] lines, java.lang.StringBuffer output )
  {
     // If any write fails the loop stops there, so some lines may already be in the file when
     // false comes back.
     try  {
        boolean result = false;
        try  {
           for ( int i = 0; i < lines.length; i++ ) {
              writer.write( lines[i] );
           }
           result = true;
        }  catch ( Exception ex ) {
           output.append(ex.getMessage());
           result = false;
        }
        return result;
     }  // try
     catch( IllegalArgumentException //$JL-XCEPT$
           | NullPointerException
           | IndexOutOfBoundsException ex )
     {
        throw( ex );
     }
  }   // writeLines
}
