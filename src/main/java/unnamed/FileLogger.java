package unnamed;

import com.melrelix.agents.asysAgent;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class appends date prefixed lines to a log file. 
 *
 */
public class FileLogger {


// class members

	private SimpleDateFormat dateFormatter =
		new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss");


// class constructor

	/**
	 * Default constructor. 
	 */
	public FileLogger() {

		super();

	}  // constructor
	

// methods

	/**
	 * This method appends a date prefixed line to a specified log
	 * file.
	 *
	 * @return "0" on success or "1" on error
	 */
	public String appendLine(
		String logName,
		String message,
		StringBuffer errorBuffer) {

		try {

			// The file is opened in append mode and each call opens and closes it, so lines from
			// separate calls add up rather than overwrite.
			OutputStreamWriter LOG =
				new OutputStreamWriter(
					new FileOutputStream(logName,true)
				);

			// The time comes from the agent clock, not the system clock, and each line ends in
			// CRLF.
			LOG.write(
				dateFormatter.format(
					new Date(asysAgent.getCurrentTimeMillis())
				)+
				" "+message+
				"\r\n"

			);
			LOG.close();
			return "0";

		} catch (Exception e) {

			// The status is returned as a string; the error text goes to the buffer.
			errorBuffer.append(e.getMessage());
			return "1";

		}
	
	}  // appendLine


}  // FileLogger
