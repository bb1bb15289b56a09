package brivavio;

import com.melrelix.agents.asysAgent;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Sample procedural extension for logging data.
 *
 */
public class procLog
{
    private SimpleDateFormat m_formatter = new SimpleDateFormat ("yyyy-MM-dd 'at' HH:mm:ss");

    // Demo of procedural extension writing data to a file with a date/time stamp      
    public String write(String filename, String logText, StringBuffer errMsg)
    {
        try
        {
            // Opened with append true, so earlier log lines are kept.
            OutputStreamWriter os = new OutputStreamWriter(
                new FileOutputStream(filename, true));

            String date = m_formatter.format(new Date(asysAgent.getCurrentTimeMillis()));
            // Example line: "2000-01-31 at 13:05:09 text" followed by CRLF.
            logText = date + " " + logText + "\r\n";
            os.write(logText);
            os.close();
            return "0";
        }
        catch (Exception e)
        {
            errMsg.append(e.getMessage());
            return "1";
        }
    }
}
