/*
 * Describes one file transfer: its metadata travels as XML attributes, and the content is read
 * from an attached input stream. setStream attaches the stream and sets the m_xfer flag. After
 * newElement has restored the attributes, finalizeFile copies exactly m_size bytes from the stream
 * to a file or to a caller-supplied output stream. It then closes the input and clears the flag,
 * so a second call copies nothing.
 */
package com.melrelix.base;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 *asysParmFile used to return FileInputStream
 */

public class asysParmFile extends asysParmBase {

    public InputStream m_stream = null;
    /**
     * A "TRUE"/"FALSE" string rather than a boolean; it is what gets written as the xfer
     * attribute, and it is what hasStream and finalizeFile test.
     */
    public String m_xfer = "FALSE";
    public long m_size = 0;
    public String m_localFile = "";
    public String m_srcFile = "";
    public String m_uniqueId = "";
    public String m_targetVol = "";
    public String m_key = "";
    public String m_filters = "";
    public String m_filterParms = "";
    public String m_checksum = "";

    /**
     * setStream(null) binds to this overload, the more specific one; both overloads set the flag
     * the same way.
     */
    public void setStream(FileInputStream fs) {
	m_stream = fs;
	if (fs != null) {
	    m_xfer = "TRUE";
	} else {
	    m_xfer = "FALSE";
	}
    }

    public void setStream(InputStream is) {
	m_stream = is;
	if (is != null) {
	    m_xfer = "TRUE";
	} else {
	    m_xfer = "FALSE";
	}
    }

    /**
     * Answers from the flag, not from m_stream, so a value restored by newElement can report a
     * stream even though none is attached.
     */
    public boolean hasStream() {
	if (m_xfer.equals("TRUE"))
	    return true;
	return false;
    }

    /**
     * A null or "0" checksum is written as an empty string. Unlike the StringWriter form, this
     * form writes no filters or fparms attributes.
     */
    public String serializeXml(Document x, Element p) {
	try {
	    p.setAttribute("xfer", m_xfer);
	    p.setAttribute("size", Long.toString(m_size));
	    p.setAttribute("localfile", cleanChars(m_localFile));
	    p.setAttribute("srcfile", cleanChars(m_srcFile));
	    p.setAttribute("uniqueid", m_uniqueId);
	    p.setAttribute("targetvol", m_targetVol);
	    p.setAttribute("key", m_key);
	    p.setAttribute("checksum", ((m_checksum == null) || (m_checksum
		    .equals("0"))) ? "" : m_checksum);
	    return "";
	} catch (DOMException e) {
	    return "asysParmFile::serializeXML --> " + e.getMessage();
	}
    }

    /**
     * The attributes are written into an opening tag the caller has started, and ">" ends it.
     */
    public String serializeXml(StringWriter xml) {
	xml.write("xfer=\"" + m_xfer + "\" ");
	xml.write("size=\"" + Long.toString(m_size) + "\" ");
	xml.write("localfile=\"" + cleanChars(m_localFile) + "\" ");
	xml.write("srcfile=\"" + cleanChars(m_srcFile) + "\" ");
	xml.write("uniqueid=\"" + m_uniqueId + "\" ");
	xml.write("targetvol=\"" + m_targetVol + "\" ");
	xml.write("key=\"" + m_key + "\" ");
	xml
		.write("checksum=\""
			+ ((m_checksum == null) || (m_checksum.equals("0")) ? ""
				: m_checksum) + "\" ");
	xml.write("filters=\"" + m_filters + "\" ");
	xml.write("fparms=\"" + m_filterParms + "\" ");
	xml.write(">");
	return "";
    }

    /**
     * size is required, since Long.parseLong throws NumberFormatException on a missing attribute.
     * The checksum is normalised the same way as on output, so "0" comes back as "".
     */
    public void newElement(String name, Attributes attrs) {
	m_xfer = attrs.getValue("xfer");
	m_size = Long.parseLong(attrs.getValue("size"));
	m_localFile = attrs.getValue("localfile");
	m_srcFile = attrs.getValue("srcfile");
	m_uniqueId = attrs.getValue("uniqueid");
	m_targetVol = attrs.getValue("targetvol");
	m_key = attrs.getValue("key");
	m_checksum = attrs.getValue("checksum");
	m_checksum = ((m_checksum == null) || (m_checksum.equals("0")) ? ""
		: m_checksum);
	m_filters = attrs.getValue("filters");
	m_filterParms = attrs.getValue("fparms");
    }

    public void endElement(String name) {
    }

    public void newChars(char ch[], int start, int len) {
    }

    /**
     *Reads m_size bytes from the stream and writes them to the local file
     */
    public boolean finalizeFile(StringBuffer err) {
	boolean ret = true;
	// The buffer holds at most 500 * 1024 = 512000 bytes; a smaller m_size gets a buffer of
	// exactly that size.
	int nBufferSize = 500 * 1024;
	if (m_xfer.equals("TRUE")) {
	    // create the file
	    try {
		FileOutputStream os = new FileOutputStream(
			m_localFile, false);
		boolean done = false;
		byte chunk[] = null;
		try {
		    if (m_size > nBufferSize) {
			chunk = new byte[nBufferSize];
		    } else {
			chunk = new byte[(int) m_size];
		    }
		} catch (OutOfMemoryError oome) {
		    // If the buffer cannot be allocated, the loop is skipped, but the output file has
		    // already been created and is left empty.
		    err.append("Out of memory");
		    done = true;
		    ret = false;
		}
		long bytesWritten = 0;
		long bytesToRead;
		// Each pass reads at most the smaller of the buffer size and the remaining bytes. For an
		// m_size of 1200000 with full reads, that is 512000, 512000 and then 176000. A short read
		// only adds what it got, and the loop repeats.
		while (done == false) {
		    if (m_size - bytesWritten > nBufferSize) {
			bytesToRead = nBufferSize;
		    } else {
			bytesToRead = m_size - bytesWritten;
		    }
		    long bytesRead = m_stream.read(chunk, 0, (int) bytesToRead);
		    // End of stream before m_size bytes have arrived is reported as a failure, but the
		    // bytes already written stay in the file.
		    if (bytesRead < 0) {
			err.append("Unexpected end of file in transfer.");
			ret = false;
			done = true;
		    } else {
			bytesWritten += bytesRead;
			os.write(chunk, 0, (int) bytesRead);
			if (bytesWritten >= m_size) {
			    done = true;
			}
		    }
		}
		os.flush();
		os.close();
		m_stream.close();
		// Resets the flag to "FALSE", so hasStream becomes false and a later finalizeFile does
		// nothing and returns true.
		setStream(null);
	    } catch (Exception e) {
		err.append("Unexpected Exception : " + e.getMessage());
		ret = false;
	    }
	}

	return ret;
    }

    /**
     * Copies in the same way into a stream owned by the caller. That stream is only flushed, never
     * closed, while the input stream is still closed here.
     */
    public boolean finalizeFile(FileOutputStream os, StringBuffer err) {
	boolean ret = true;
	int nBufferSize = 500 * 1024;
	if (m_xfer.equals("TRUE")) {
	    try {
		boolean done = false;
		byte chunk[] = null;
		try {
		    if (m_size > nBufferSize) {
			chunk = new byte[nBufferSize];
		    } else {
			chunk = new byte[(int) m_size];
		    }
		} catch (OutOfMemoryError oome) {
		    err.append("Out of memory");
		    done = true;
		    ret = false;
		}
		long bytesWritten = 0;
		long bytesToRead;
		while (done == false) {
		    if (m_size - bytesWritten > nBufferSize) {
			bytesToRead = nBufferSize;
		    } else {
			bytesToRead = m_size - bytesWritten;
		    }
		    long bytesRead = m_stream.read(chunk, 0, (int) bytesToRead);
		    if (bytesRead < 0) {
			err.append("Unexpected end of file in transfer.");
			ret = false;
			done = true;
		    } else {
			bytesWritten += bytesRead;
			os.write(chunk, 0, (int) bytesRead);
			if (bytesWritten >= m_size) {
			    done = true;
			}
		    }
		}
		os.flush();
		m_stream.close();
		setStream(null);
	    } catch (Exception e) {
		err.append("Unexpected Exception : " + e.getMessage());
		ret = false;
	    }
	}

	return ret;
    }
}
