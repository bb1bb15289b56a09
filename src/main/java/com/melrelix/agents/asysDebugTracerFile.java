/*
 * Writes timestamped trace lines to one appending file per debugger id and rotates a file past its
 * size limit. startParms must run first for an id: it records the limit and path, seeds a running
 * size and opens the writer. logMessage writes, flushes and updates that size, and close closes
 * every writer.
 */
package com.melrelix.agents;

import com.melrelix.util.asysTrace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

//-------------------------------------------------------------------
/** Write debug (trace) tracer to a designated file.
 * */
//-------------------------------------------------------------------
public class asysDebugTracerFile implements asysDebugTraceIF {

	/**
	 * All three maps are keyed by debugger id: the open writer, the "size::path" string, and the
	 * running size in characters used for rotation.
	 */
	Hashtable m_tracers;
	Hashtable m_debugFiles;
	Hashtable m_debugFileSize;
	SimpleDateFormat m_formatter;
	SimpleDateFormat m_filenameFormatter;
	String m_lastError = "";

	public asysDebugTracerFile() {
		m_tracers = new Hashtable();
		m_debugFiles = new Hashtable();
		m_debugFileSize = new Hashtable();
		m_formatter = new SimpleDateFormat("yyyy-MM-dd 'at' hh:mm:ss"); // a text format for date time
		m_filenameFormatter = new SimpleDateFormat("yyyyMMddhhmmss"); // a text format for date time
	}

	public void setConsole(asysTrace console) {
	}

	public synchronized void logMessage(String debugerId, String debugMsg) {
		StringBuffer sb = new StringBuffer();
		sb.append(m_formatter.format(new Date(asysAgent.getCurrentTimeMillis())));
		sb.append(" ");
		sb.append(debugMsg);

		OutputStreamWriter m_log = (OutputStreamWriter)m_tracers.get(debugerId);
		// Ids never set up by startParms, or whose file failed to open, are ignored silently.
		if (m_log == null)
			return;
		// Any failure here, including a non-numeric SIZE in parseInt or a failed reopen, is
		// swallowed and m_lastError is left unchanged.
		try {
			m_log.write(sb.toString() + "\r\n");
			m_log.flush();

			Integer tmp = (Integer)m_debugFileSize.get(debugerId);
			if (tmp != null) {
				int traceSize = tmp.intValue();
				String fileInfo = (String)m_debugFiles.get(debugerId);
				// For SIZE "100" and FILE "t.log" the entry is "100::t.log", giving a limit of
				// 102400.
				String[] fInfo = fileInfo.split("::");
				int limitSize = Integer.parseInt(fInfo[0]);
				limitSize = limitSize*1024;
				// The test uses the total from before this message; with SIZE "0" the limit is 0,
				// so the file never rotates.
				if (limitSize > 0 && traceSize > limitSize) {
					// The encoding is read before closing so the new writer matches it; the old
					// file is renamed with a yyyyMMddhhmmss suffix and the same path is reopened.
					String enc = m_log.getEncoding();
					m_log.close();
					m_log = null;
					File tFile = new File(fInfo[1]);
					tFile.renameTo(new File(fInfo[1] + '_' 
											+ m_filenameFormatter.format(new Date(asysAgent.getCurrentTimeMillis()))));
					m_log = new OutputStreamWriter(new FileOutputStream(fInfo[1], true), enc);
					m_tracers.put(debugerId, m_log);
					m_debugFileSize.put(debugerId, new Integer(0));
				} else {
					// Adds the message length plus 2 for the CRLF, counting characters, not
					// encoded bytes.
					m_debugFileSize.put(debugerId, new Integer(traceSize + sb.length() + 2));
				}
			} else {
				System.out.println("Why was " + debugerId + " nulled?");
				m_debugFileSize.put(debugerId, new Integer(sb.length() + 2));
			}
		} catch (Exception e) {
		}
	}

	public void close() {
		try {
			Enumeration em = m_tracers.elements();
			OutputStreamWriter m_log;
			while (em.hasMoreElements()) {
				m_log = (OutputStreamWriter)em.nextElement();
				if (m_log != null)
					m_log.close();
			}
			m_debugFiles.clear();
			m_debugFileSize.clear();
		} catch (Exception e) {
		}
	}

	public String getLastError() {
		return m_lastError;
	}

	/**
	 * Reads ID, SIZE in Kbytes, ENCODING, DATEFORMAT and FILE from attrs; an empty or missing SIZE
	 * means no limit.
	 */
	public void startParms(String name, Hashtable attrs) {
		String id = (String) attrs.get("ID");
		String size = (String) attrs.get("SIZE"); // size limit (Kbytes)
		if (size == null || size.length() < 1)
			size = "0"; // <= 0 mean no limit
		String encoding = (String) attrs.get("ENCODING");
		if (encoding == null)
			encoding = "";
		String dateFormat = (String) attrs.get("DATEFORMAT"); // a text format for date time
		// DATEFORMAT replaces the single formatter shared by every id, not just this one.
		if ((dateFormat != null) && (!dateFormat.equals(""))) {
			m_formatter = new SimpleDateFormat(dateFormat);
		}
		String file = (String) attrs.get("FILE");
		if (file != null) {
			m_debugFiles.put(id, size + "::" + file);
			// init trace size
			File fileCheck = new File(file);
			// Seeding from the existing length makes text already in an appended file count toward
			// the limit.
			if (fileCheck.exists())
				m_debugFileSize.put(id, new Integer((int)fileCheck.length()));
			else
				m_debugFileSize.put(id, new Integer(0));

			try {
				OutputStreamWriter m_log = null;
				if (encoding.equals("")) {
					m_log = new OutputStreamWriter(new FileOutputStream(file, true));
				} else {
					m_log = new OutputStreamWriter(new FileOutputStream(file, true), encoding);
				}
				m_tracers.put(id, m_log);
				logMessage(id, "***** Debugging Started *****");
			} catch (Exception e) {
				// If the first open fails, for example on an unknown encoding, the error is kept
				// and the file is opened again with the default encoding.
				m_lastError = e.getMessage();
				// retry opening the file with the default encoding
				try {
					OutputStreamWriter m_log = new OutputStreamWriter(new FileOutputStream(file, true));
					m_tracers.put(id, m_log);
					logMessage(id, "***** Debugging Started *****");
				} catch (Exception e2) {
					m_lastError = e2.getMessage();
				}
			}
		} else {
			m_lastError = "File 'name' parameter not specified";
		}

	}
	
	public void endParms(String name) {
	}
}
