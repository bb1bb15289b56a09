/*
 * Appends one timestamped line to the file named by log_dir and returns a status string, copying
 * any exception message into the caller's buffer.
 */
package brivavio;

import com.melrelix.agents.asysAgent;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class procLog
{
	private SimpleDateFormat m_formatter = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss");
	
	public String write( String log_dir, String parm, StringBuffer bufstr)
	{
		int err_code = 0;
		try {
			// Open the log
			OutputStreamWriter file_log = new OutputStreamWriter( new FileOutputStream(log_dir, true));
			// The stream opens in append mode, so earlier entries are kept.
			file_log.write(m_formatter.format(new Date(asysAgent.getCurrentTimeMillis())) + " " + parm + "\r\n");
			file_log.close();
		}
		catch(Exception e)
		{
			// Error = return a non-0 error code
			bufstr.append(e.getMessage());
			err_code = 1;
		}
		// Returns "0" on success, "1" on any failure.
		return(""+err_code);
	}
}
