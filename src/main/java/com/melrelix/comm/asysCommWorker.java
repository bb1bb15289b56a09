/*
 * Runs one side of a socket connection that exchanges XML-described transactions, sometimes
 * followed by raw file contents. On receive, receiveProcess reads an 8-byte decimal length and
 * then that many bytes of XML. The inner DataParser turns the XML into an asysTransact, and for
 * file transactions readFile or readFiles pull the file bytes in blocking mode before the result
 * goes to the observer. On send, sendProcess serializes the session's current transaction to
 * UTF-16 XML, writes it, and for file transactions pushes the contents with sendFile or sendFiles.
 * A file transfer ends with a one-byte acknowledgement, 0x00 for success and 0x01 for failure, so
 * the send and read helpers must be used in matching pairs.
 */
package com.melrelix.comm;

import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysTransact;
import com.melrelix.comm.nio.Session;
import com.melrelix.comm.nio.asysByteBufferPool;
import com.melrelix.comm.nio.asysCommThreadPool;
import com.melrelix.comm.nio.asysCommThreadWorker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class asysCommWorker extends asysCommThreadWorker {
	
	/**
	 * Each constructor builds a separate parser through initialize, so no parser is shared between
	 * workers; a SAXParser holds parse state and is not safe for concurrent parses.
	 */
	private SAXParser		m_parser = null;
	public	 boolean		m_debug = false;
	/**
	 * When set, readFile and readFiles compare the written file's length against the announced
	 * size and delete the file on mismatch.
	 */
	public 	 boolean		m_bCheckFileSize = false;
	private  asysSockRate	m_sockRate;
	private  asysTransactInIF m_notify = null;
	
	private  asysCommThreadPool<asysCommWorker> threadPooler;

	
	/**
	 * Copy constructor: shares the master's thread pool and notify sink but builds a separate
	 * parser for this worker.
	 */
	public asysCommWorker(asysCommWorker master) throws Exception {
		super(master);
		
		this.threadPooler = master.threadPooler;
		this.m_notify = master.getNotify();

		initialize();
	}

	public asysCommWorker(asysCommThreadPool<asysCommWorker> threadPooler,
						  asysByteBufferPool bufferPool) 
	throws Exception 
	{
		super(bufferPool, 0);
		this.threadPooler = threadPooler;
		
		initialize();
	}
	
	/**
	 * Leaves threadPooler unset; setThreadPooler can supply it later.
	 */
	public asysCommWorker() throws Exception {
		initialize();
	}
	
	
	
	/**
	 * Features are set in their own try, so a parser implementation that rejects one of them is
	 * still created. If newSAXParser itself fails, m_parser stays null, and each later parse
	 * throws inside receiveProcess's inner catch, which closes the connection.
	 */
	private void initialize() {
		try {
			SAXParserFactory factory	= SAXParserFactory.newInstance();
			// incoming XML comes from the network: no external entities or DTDs
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch(Exception fe) {}
			m_parser = factory.newSAXParser();

		}
		catch(Exception e) {
			if (m_debug) {
				System.out.println("asysSockBase - " + e.getMessage());
				e.printStackTrace(System.out);
			}
		}
	}
		

	

	public void setThreadPooler(asysCommThreadPool<asysCommWorker> threadPooler) {
		this.threadPooler = threadPooler;
	}
	
	
	
	protected void fireReleased() {
	}


	public void setDebug(boolean flg)
	{
		m_debug = flg;
	}

	public void setCheckFileSize(boolean flg)
	{
		m_bCheckFileSize = flg;
	}
	
	public void setNotify(asysTransactInIF notify) {
		this.m_notify = notify;
	}
	
	public asysTransactInIF getNotify() {
		return this.m_notify;
	}

	
	/**
	 * msg carries %1 and %2 placeholders paired with p1 and p2, as the calls in this class show;
	 * nothing is logged when no notify sink is set.
	 */
	protected void log(int level, 
					   java.lang.String msg, 
					   java.lang.String p1, 
					   java.lang.String p2)
	{
		if (m_notify != null)
			m_notify.debug(level, msg, p1, p2);
	}


	/**
	 * Handles one inbound message. The observer gets the parsed transaction, or null when the
	 * header or body could not be read or the XML failed to parse, so it must accept null. Only an
	 * exception outside the inner parse block skips the observer; that path just closes the
	 * connection and records the error.
	 */
	protected void receiveProcess(Session session) throws Exception {
		
		log(5, "[%1] receive processRequest", getName(), "");
		
		asysTransact	   trans = null;
		
		

		
		try {
			 // 8-byte length header precedes the XML message
			 byte[] blen = getMessage(session, 8);
			 
			 if (blen != null) {
				 // trim removes surrounding padding, so a header of five spaces followed by 512
				 // makes the next read exactly 512 bytes. A non-numeric header throws
				 // NumberFormatException, which lands in the outer catch.
				 String	 slen = new String(blen);
				 slen = slen.trim();
				 Integer iLen = new Integer(slen);
				 // Only the body length is counted; the 8 header bytes are not added.
				 session.addTotalReceived(iLen.intValue());

				 byte[] bdata = getMessage(session, iLen);
				 if (bdata != null ) {
					 if (m_notify != null) {
						// Debug level 6 prints every received message in full to standard output.
						if (m_notify.getDebugLevel() == 6) {
							System.out.println("RECEIVED: (" + iLen + ") " + new String(bdata));
						}
					 }
					 
					 
					 if (m_debug) {
						 dumpIncoming(bdata);
					 }
					 
						 
					ByteArrayInputStream bs = new ByteArrayInputStream(bdata);
					try {
						trans = new asysTransact();
						DataParser dp = new DataParser(trans);
						trace("XML Parsing...");
						// DataParser's callbacks fill trans during this call. An unknown PARM or
						// DATA class raises a SAXException here, which goes to the catch below.
						m_parser.parse(bs, dp);
						trace("XML Parse Done");
						dp = null;
						// Keeps the raw XML bytes on the transaction once parsing succeeds.
						trans.m_orgData = bdata;
						
						// single file transfer
						if (trans.m_type == asysTransact.DATTYPE_FILE) {
							StringBuffer sb = new StringBuffer();
							boolean xferRet = false;
							asysTransmitSnooper snooper = new asysTransmitSnooper();
							long lstart = System.currentTimeMillis();
								
							
							// The file bytes follow the XML on the same socket, so the session is
							// switched to blocking mode for the fixed-length read and back to
							// non-blocking afterwards; the multi-file branch does the same.
							super.configureBlocking(session, true);
							InputStream is = super.getInputStream(session);
							xferRet = asysCommWorker.readFile(
								session,
								is, 
								(asysParmFile)trans.m_data, 
								true, 
								sb, 
								snooper, 
								m_bCheckFileSize);  
							log(1, "FILE PUT TIME (%1 : %2ms)", 
								((asysParmFile)trans.m_data).m_key, 
								Long.toString(System.currentTimeMillis()-lstart));
							
							// A failed transfer does not drop the transaction: it is still passed
							// to the observer, marked RCODE_ERROR and carrying the collected
							// message.
							if (xferRet != true) {
								trans.m_rCode = asysTransact.RCODE_ERROR;
								trans.m_reason1 = -1;
								trans.m_errMsg = sb.toString();
							}
							super.configureBlocking(session, false);
							session.addTotalFilesReceived();
						}
						// multi-file transfer
						else if (trans.m_type == asysTransact.DATTYPE_FILES) {
							StringBuffer sb = new StringBuffer();
							asysTransmitSnooper snooper = new asysTransmitSnooper();

							super.configureBlocking(session, true);
							InputStream is = super.getInputStream(session);
							if (asysCommWorker.readFiles(
									session,
									is,
									(asysParmList)trans.m_data, 
									sb, 
									snooper, 
									m_bCheckFileSize) != true) 
							{
								trans.m_rCode = asysTransact.RCODE_ERROR;
								trans.m_reason1 = -1;
								trans.m_errMsg = sb.toString();
							}

							super.configureBlocking(session, false);
							session.addTotalFilesReceived(((asysParmList)trans.m_data).count());					
								
						}

					}
					catch(Exception e) {
						if (m_debug) {
							System.out.println("asysSockBase.receive() - 1 " + e.getMessage());
							e.printStackTrace(System.out);
						}
						// Any failure after the body arrived closes the connection and discards
						// the transaction. The raw bytes are dumped to a file even when m_debug is
						// off.
						closeConnection(session, true);
						trans = null;
						session.setLastError(e.getMessage());
						dumpIncoming(bdata);
					}
					
					catch(OutOfMemoryError me){
						// OutOfMemoryError is an Error, not an Exception, so the catch above would
						// not see it; this path does not dump the bytes.
						trans = null;
						session.setLastError("Parser out of memory Exception " + me.getMessage());
						closeConnection(session, true);
						
						
					}

				} else { 
					session.setLastError("Reading XML content");								
				}

			} else { 
				session.setLastError("Reading XML length");	
			}
			

			 // Reached both on success and from the read-failure branches above, with trans
			 // possibly null.
			 getObserver().transact(session, trans);


		}catch (Exception ex) {
			if (m_debug) {
				System.out.println("asysSockBase.receive() - 2 " + ex.getMessage());
				ex.printStackTrace(System.out);
			}
			closeConnection(session, true);
			session.setLastError(ex.getMessage());
		}
		
		
		log(6, "[%1] receive processRequest [end]", getName(), "");
	}
	
	
   /**
    * Receives one file of exactly m_size bytes. A source name containing DIRECT: hands the whole
    * job to asysSockBaseFiles with the same stream. Otherwise bytes go from the session's socket
    * channel straight into m_localFile, while the optional trailing ack byte is read through in.
    * Any failure appends its reason to err and returns false, and a snooper, if given, gets a
    * start event and, on failure, one carrying err.
    */
   public static boolean readFile(Session session,
						    InputStream in,
						    asysParmFile parmFile,
						    boolean readAck,
						    StringBuffer err,
							asysTransmitSnooper snooper,
							boolean bCheckFileSize) 
	{
		FileOutputStream out = null;
		boolean readOk = true;
		boolean bDirect = false;
		String DIRECT = "DIRECT:";
		
		if (parmFile.m_srcFile.indexOf(DIRECT) >= 0) {
			bDirect = true;
		}
		if (bDirect) {
			return asysSockBaseFiles.readFile(in, parmFile, readAck, err, snooper, bCheckFileSize);
		}
	
		parmFile.setStream(null);
		try {
			// If the file cannot be created, out stays null, and the getChannel call below throws,
			// so the transfer catch also records a failure.
			out = new FileOutputStream(parmFile.m_localFile);
		}
		catch(Exception e) {
			err.append("Error creating local file in file transfer :: " + e.getMessage() + " -> " + parmFile.m_uniqueId);
			readOk = false;
		}
		boolean done = false;	
		if (snooper != null)
		{
		   snooper.setTotalFiles(1);
		   snooper.setFileCount(1);
		   snooper.setSize(parmFile.m_size);
		   snooper.setByteCount(0);
		   snooper.setLastError(err.toString());
		   snooper.sendEvent();
		}

		try {	
			long toRead = parmFile.m_size;
			
			FileChannel fileChannel =  out.getChannel(); 
			long position = fileChannel.position();
			// transferFrom may move fewer bytes than asked: with m_size 10000 and a first transfer
			// of 8192, toRead becomes 1808 at position 8192. A result of zero or less is treated
			// as the partner closing, which also keeps the loop from spinning.
			while(toRead > 0) {
				long transferedSize = 
					fileChannel.transferFrom(session.getSocketChannel(),
											 position, 
											 toRead);
				if (transferedSize <= 0)
					throw new IOException("Connection closed by partner during file transfer");
				toRead -= transferedSize;
				position += transferedSize;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			done = true;
			readOk = false;
			err.append("Sockets error reading file :: " + e.getMessage() + " -> " + parmFile.m_uniqueId);
		}

		
		// buf[0] starts at 1, so end of stream, where read returns -1 and leaves buf untouched,
		// also counts as a negative ack; reads returning 0 are retried. The sender writes 0x00 for
		// success.
		if (readAck) {
			try {
				long actualRead = 0;
				byte[] buf = new byte[1];
				buf[0] = 1;
				while (actualRead == 0)
				{
					actualRead = in.read(buf,0,1);
				}
	
				if (buf[0] == 1) {
					readOk = false;
					err.append("Unknown file transfer error - negative ack received from partner. -> " + parmFile.m_uniqueId);
				} 
			} catch (Exception e) {
				readOk = false;
				err.append("Sockets error reading ack for file :: " + e.getMessage() + " -> " + parmFile.m_uniqueId);
			}
		}
	
		if (out != null) {
			try {
				out.close();
				out = null;
			} catch (Exception e) {
			}
		}
		
		// Checked only after close, so the length on disk is final; 10000 bytes announced but 8192
		// on disk fails the read and deletes the partial file.
		if (bCheckFileSize) {
			long actualSize = new File(parmFile.m_localFile).length();
				
			if (parmFile.m_size != actualSize) {
				readOk = false;
				err.append("File is corrupted (actual size is " + actualSize + ". -> " + parmFile.m_uniqueId);

				File staleFile = new File(parmFile.m_localFile);
				staleFile.delete();
			}
		}	
		if (snooper != null && readOk == false)
		{
			snooper.setLastError(err.toString());
			snooper.sendEvent();
		}
		return readOk;
	}
	
	/**
	 * Receives a batch sent by sendFiles in list order, with no per-file ack and one batch ack at
	 * the end. If the first entry's local name contains MERGEFILETO, every file's bytes are
	 * appended into one output instead of separate files. Returns false if any file, the merged
	 * size check or the final ack fails.
	 */
	public static boolean readFiles(Session session,
									InputStream in,
									asysParmList list,
									StringBuffer err,
									asysTransmitSnooper snooper,
									boolean bCheckFileSize)
	{
		boolean bAllOk = true;
		FileOutputStream fos = null;
		boolean isMerge = false;
		String localFileName = null;
		long totalFileSize = 0 ;
		
		long lstart = System.currentTimeMillis();

		for (int i = 0; i < list.count(); i++)
		{
			asysParmFile parmFile = (asysParmFile)list.get(i);
			
			// Sums every announced size; the total is used only to check the merged file's length.
			totalFileSize += parmFile.m_size;
			
			if (i == 0) {
				 // Only the first entry decides merging; a local name of MERGEFILETO##out.bin
				 // writes all files into out.bin. If nothing follows ##, the index throws, the
				 // error is recorded and isMerge stays false, so each file is read into its own
				 // local name.
				 if (parmFile.m_localFile.indexOf("MERGEFILETO") > -1) {
					String[] fName = parmFile.m_localFile.split("##");
					try {
						localFileName = fName[1];
						fos = new FileOutputStream( new File(fName[1]));
						isMerge = true;
					}
					catch(Exception e) {
						err.append("Error creating local file in file transfer :: " + e.getMessage() + " -> " + parmFile.m_uniqueId);
						bAllOk = false;
					}
				 }
			}
			
			if (snooper != null)
			{
				snooper.setTotalFiles(list.count());
				snooper.setFileCount(i);
				snooper.setLastError(err.toString());
				snooper.sendEvent();
			}
			if (isMerge) {
				if (asysSockBaseFiles.readFile(in, fos, parmFile , false, err, snooper) != true)
				{
					bAllOk = false;
				}
			} else {
				// readAck is false because the sending side skips per-file acks inside a batch.
				if (readFile(session, in, parmFile , false, err, snooper, bCheckFileSize) != true)
				{
					bAllOk = false;
				}
			}
		}
		
		// Closed before measuring so the merged length is final; files of 300 and 700 bytes must
		// leave a 1000-byte file, or it is deleted.
		if (isMerge && fos != null) {
			try {
				fos.close();
				fos = null;
			} catch (Exception e) {
			}
			
			if (bCheckFileSize && localFileName != null) {
				long actualSize = new File(localFileName).length();
					
				if (totalFileSize != actualSize) {
					bAllOk = false;
					err.append("File is corrupted (actual size is " + actualSize + ". -> " + localFileName);

					File staleFile = new File(localFileName);
					staleFile.delete();
				}
			}
			
		}
	
		try {
			int actualRead = 0;
			// Same ack convention as readFile: presetting buf[0] to 1 turns end of stream into a
			// failure, and only the first byte of the buffer is read.
			byte[] buf = new byte[5];
			buf[0] = 1;
			while(actualRead == 0)
				actualRead = in.read(buf, 0, 1);
	
			if (buf[0] == 1) {
				bAllOk = false;
				err.append("Unknown file transfer error - negative ack received from partner");
			} 
		} catch (Exception e) {
			err.append("Error reading ack for file xfer :: " + e.getMessage());
			bAllOk = false;
		} 
		if (snooper != null && bAllOk == false)
		{
			snooper.setLastError(err.toString());
			snooper.sendEvent();
		}

		return bAllOk;	

	}
   
	/**
	 * Closes and deletes a partly written file, then reads and discards up to size bytes so the
	 * stream is past that file's data, stopping early at end of stream. Errors in either step are
	 * ignored.
	 */
	private static void cleanReadError(InputStream in, long size, FileOutputStream fOut, String fName) 	{
		  if (fOut != null) {
			try {
			  fOut.close();
			  File localFile = new File(fName);
			  localFile.delete();
			}
			catch(Exception e) { }
		 }
  
		 try {
			for(int i=0; i<size; i++){
				int val = in.read();
				if (val == -1)
					return;
			}
		 }
		 catch(Exception ec) { }
	}
	

	/**
	 * Appends raw bytes to a file in the working directory named from the current time to the
	 * second, so messages in the same second share one file. Any failure is ignored.
	 */
	private void dumpIncoming(byte[] rawData) 
	{
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_hhmmss");
			String file = formatter.format(new Date(System.currentTimeMillis()));
			file += "_XML_IN.log";
	
			FileOutputStream fDump = new FileOutputStream(file, true);
			fDump.write(rawData);
	
			fDump.close();
		}
		catch(Exception e) {}
	}
	
	
	/**
	 * Sends the transaction stored as the session's current data and clears it in finally,
	 * including on the early returns after failed file transfers. The XML holds a TRANS element,
	 * plus PARM and DATA when present, inside XTORM. Each class attribute goes through
	 * getXvarmName, and DataParser on the receiving side passes it through getXvarmName again
	 * before loading the class. Errors are recorded on the session rather than thrown.
	 */
	protected void sendProcess(Session session)
	{
		
		SocketChannel channel = session.getSocketChannel();
		
		
		
		asysTransact trans = (asysTransact) session.getCurrentData();
		
		log(6, "[%1] send processRequest", getName(), "");
		
		if (trans == null) 
			return;
		
		StringWriter xml = new StringWriter(2000);
        try {
			xml.write("<?xml version=\"1.0\" encoding=\"UTF-16\"?><XTORM>");
			xml.write("<TRANS ");
			trans.serializeXml(xml);
			xml.write("</TRANS>");
			
			if (trans.m_parm != null) {
				xml.write("<PARM ");
				String parmClass = asysParmBase.getXvarmName(trans.m_parm.getClass().getName());
				xml.write("class=\"" + parmClass + "\" ");				
				trans.m_parm.serializeXml(xml);
				xml.write("</PARM>");
			}
			if (trans.m_data != null) {
				xml.write("<DATA ");
				String dataClass = asysParmBase.getXvarmName(trans.m_data.getClass().getName());
				xml.write("class=\"" + dataClass + "\" ");				
				trans.m_data.serializeXml(xml);
				xml.write("</DATA>");
			
			} 
			xml.write("</XTORM>");
			
			// Java's "Unicode" charset encodes UTF-16 with a byte-order mark, matching the UTF-16
			// declaration at the start of the XML.
			byte[] buf = xml.toString().getBytes("Unicode");
			
			if (m_debug) {
				// The debug dump uses the platform default charset, so it holds the same text but
				// not the exact bytes sent.
				dumpOutgoing(xml.toString().getBytes());
			}

			if (m_notify != null && m_notify.getDebugLevel() == 6)
				System.out.println("SEND : " + xml.toString());
			

			
			
	        // The file payload must follow the XML on the same connection, in the order
	        // receiveProcess reads it.
	        super.write(session, buf, true);
			session.addTotalSent(buf.length);
			
			
			// single file transfer
			if (trans.m_type == asysTransact.DATTYPE_FILE)
			{
				
				super.configureBlocking(session, true);
				// Writes through a channel socket's stream throw IllegalBlockingModeException in
				// non-blocking mode, so blocking is set before the stream is used.
				OutputStream out = channel.socket().getOutputStream();
				
				StringBuffer sb = new StringBuffer();
				StringBuffer fileErr = new StringBuffer();
				boolean xferRet = false;
				asysTransmitSnooper snooper = new asysTransmitSnooper();	
				
				long lstart = System.currentTimeMillis();
				// sendAck is true because a single file carries its own ack byte, which the
				// receiving side reads with readAck true.
				xferRet = sendFile(session,
								   out, 
								   (asysParmFile)trans.m_data, 
								   true, 
								   fileErr,
								   sb, 
								   snooper );
				
				if (m_notify != null)
					m_notify.debug(2, "FILE GET TIME (%1 : %2ms)", 
						((asysParmFile)trans.m_data).m_key, 
						Long.toString(System.currentTimeMillis()-lstart));
				
				
				// Socket errors come first, then file errors, joined into one session error.
				if (xferRet != true) {
					String lastError = sb.toString();
					if (fileErr.length() > 0)
						lastError += fileErr.toString();
					session.setLastError(lastError);
					return;
				}
				
				session.addTotalFilesSent();
				out.flush();
				
				super.configureBlocking(session, false);
				
			}
			
			// multi-file transfer
			else if (trans.m_type == asysTransact.DATTYPE_FILES) 
			{
				super.configureBlocking(session, true);
				
				OutputStream out = channel.socket().getOutputStream();
				StringBuffer sb = new StringBuffer();
				asysTransmitSnooper snooper = new asysTransmitSnooper();
				
			
				if (sendFiles(session,
							  out, 
							  (asysParmList)trans.m_data, 
							  m_sockRate, 
							  sb,
							  snooper) != true) 
				{
					session.setLastError(sb.toString());
					return;
				}
				
				session.addTotalFilesSent(((asysParmList)trans.m_data).count());
				
				out.flush();
				
				super.configureBlocking(session, false);
			}
			
            
           
          
			
        }
        catch(Exception ex) {
			if (m_notify != null) {
				if (m_notify.getDebugLevel() >= 5) {
					System.out.println("asysSockBase.send() - " + ex.getMessage());
					System.out.println(xml!=null?xml.toString():"null");
					ex.printStackTrace(System.out);
				}
			}
			session.setLastError(ex.getMessage());

        }
        finally {
			session.setCurrentData(null);			
			
        }
        

		log(6, "[%1] send processRequest [end]", getName(), "");
	
		
	}
	
	/**
	 * Sends one file's bytes and optionally a trailing ack. A FileInputStream source goes through
	 * FileChannel.transferTo into the session's socket channel. Any other stream type is delegated
	 * to asysSockBaseFiles, and its result is returned at once. A FileInputStream whose source
	 * name contains DIRECT: sends no content and counts the full size as sent. IOExceptions are
	 * reported in sockErr, other errors in err.
	 */
	public static boolean sendFile(Session session,
								   OutputStream out,
								   asysParmFile parmFile, 
									boolean sendAck,
									StringBuffer err,
									StringBuffer sockErr,
									asysTransmitSnooper snooper) 
	{
		boolean done = false;
		boolean sentOk = true;
		long bytesSent = 0;
		boolean bStreamTransfer = false;
		
		if( parmFile.m_stream instanceof FileInputStream )
		{
			boolean bDirect = false;
			String DIRECT = "DIRECT:";
			if (parmFile.m_srcFile.indexOf(DIRECT) >= 0) {
				bDirect = true;
			}
			if (bDirect) {
				done = true;
				sentOk = true;
				bytesSent = parmFile.m_size;
			}
		   
		   if (snooper != null)
		   {
			  snooper.setTotalFiles(1);
			  snooper.setFileCount(1);
			  snooper.setSize(parmFile.m_size);
			  snooper.setByteCount(0);
			  snooper.setLastError(err.toString());
			  snooper.sendEvent();
		   }
	  
		}
		else
			bStreamTransfer = true;

		

		
		if (!done) {
			try {
				
				if (!bStreamTransfer)
				{
					FileChannel in = ((FileInputStream)parmFile.m_stream).getChannel();
					
					long toSend = in.size();
					long position = in.position();
					// transferTo may send fewer bytes than asked, so the loop moves position
					// forward by each result until the channel's size is covered.
					while(toSend > 0) {
						long transferedSize = 
							in.transferTo(position, toSend, session.getSocketChannel());
								  						
						toSend -= transferedSize;
						bytesSent += transferedSize;
						position += transferedSize;
					}
				}
				
				else
				{												
					sentOk = asysSockBaseFiles.sendFile( out, parmFile, sendAck, err, sockErr, snooper);
				}
			}
			catch(java.io.IOException ioe) {
				sockErr.append("Error sending file to socket :: " + ioe.getMessage() + " -> " + parmFile.m_uniqueId);
				sentOk = false;
				done = true;
			}
			catch(Exception e) {
				err.append("Error sending file to socket :: " + e.getMessage() + " -> " + parmFile.m_uniqueId);
				sentOk = false;
				done = true;
			}
			if (bStreamTransfer)
				return sentOk;		
		}
		
		// Pads with zero bytes up to m_size when the transfer stopped early: a failure after 6000
		// of 10000 bytes writes 4000 zeros, so the receiver's fixed-length read still ends where
		// the ack byte is expected. The ack then reports 0x01.
		if (out != null) {
			while (bytesSent < parmFile.m_size) 
			{
				try 
				{
					out.write(0x00);
					bytesSent++;
				}
				catch(Exception e) { break;}
			}
				
			if (sendAck) {
				try {
					if (sentOk)
						out.write(0x00);
					else
						out.write(0x01);
				} catch (Exception e) {
				}
			}
		}
		
		try 
		{
			// Closes the source stream and clears it on the parameter, so no open handle is left
			// with the caller.
			if( (parmFile.m_stream) != null)
			{
				parmFile.m_stream.close();
				parmFile.m_stream = null;
			}
			out.flush();
		}
		catch(Exception e) {
			
		}
		if (snooper != null)
		{
			
			snooper.setLastError(err.toString());
			snooper.sendEvent();
		}

	
		return sentOk;
	}
	
	/**
	 * Sends each file in list order with per-file acks off, then writes one batch ack, 0x00 only
	 * if every file succeeded, matching what readFiles reads. An optional asysSockRate throttles:
	 * before each file the thread sleeps waitSend() milliseconds when that is positive, and
	 * startData and dataSent bracket the file. Error text gathered in fileErr is not passed back;
	 * only sockErr reaches the caller.
	 */
	public static boolean sendFiles(Session session,
									OutputStream out, 
									asysParmList list,
									asysSockRate sockRate,
							        StringBuffer sockErr,
								    asysTransmitSnooper snooper)
	{
		StringBuffer fileErr = new StringBuffer();
		boolean bAllOk = true;
				
		long lstart = System.currentTimeMillis();
	
		for (int i = 0; i < list.count(); i++)
		{
			asysParmFile parmFile = (asysParmFile)list.get(i);
			int waitLen = (sockRate != null) ? sockRate.waitSend() : 0;
			if (waitLen > 0) 
			{
				try
				{
					Thread.sleep(waitLen);
				}
				catch(Exception e) 
				{
				}
			}

			if (snooper != null)
			{
				snooper.setTotalFiles(list.count());
				snooper.setFileCount(i);
				snooper.setLastError(sockErr.toString());
				snooper.sendEvent();
			}

			if (sockRate != null)
				sockRate.startData(parmFile.m_size);
			
			if (sendFile(session,
						 out, 
						 parmFile, 
						 false, 
						 fileErr,
						 sockErr, 
						 snooper) != true) 
			{
				bAllOk = false;
			}
			if (sockRate != null)
				sockRate.dataSent();
		}
		
		try {
			if (bAllOk)
				out.write(0x00);
			else
				out.write(0x01);

		} catch (Exception e) {
			sockErr.append("Error sending ack for file xfer :: " + e.getMessage());
			bAllOk = false;
		} 
		
		if(bAllOk != true)
		{
			if(sockErr.length() == 0)
				return true;	
		}
		
		return bAllOk;
	}

	
	
	/**
	 * SAX handler that routes parse events into the transaction. After a TRANS start, every nested
	 * element, end tag and text goes to m_trans until TRANS closes. A PARM or DATA start creates
	 * an instance of the class named by its class attribute and routes events to it until the
	 * matching end tag. Elements outside these sections, such as the XTORM root, are ignored.
	 */
	class DataParser extends DefaultHandler
	{
		private asysTransact	m_trans;
		private asysParmBase	m_parms = null;
		private asysParmBase	m_data = null;
		
		private boolean m_inParms = false;
		private boolean m_inData = false;
		private boolean m_inTrans = false;
		
		
		public DataParser(asysTransact trans)
		{
			m_trans = trans;
		}

		public void startDocument() throws SAXException
		{
		}
		
		/**
		 * Drops references once parsing ends; the caller still holds the filled transaction.
		 */
		public void endDocument() throws SAXException
		{
			m_trans = null;
			m_parms = null;
			m_data = null;
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
		{
			if (qName.equals("TRANS") || m_inTrans) 
			{
				m_inTrans = true;
				m_trans.newElement(qName, attributes);
			}
			else if (qName.equals("PARM")) 
			{
				m_inParms = true;
				try {
					// Loads the class without initializing it, and asSubclass rejects anything
					// that is not an asysParmBase. That failure, or a missing public no-argument
					// constructor, becomes a SAXException that ends the parse.
					Class parmClass = Class.forName(asysParmBase.getXvarmName(attributes.getValue("class")),
													false,
													asysCommWorker.class.getClassLoader()).asSubclass(asysParmBase.class);
					
                    

					Object[] args = new Object[]{};
					Class[] classes = new Class[]{};
					Constructor constr = parmClass.getConstructor(classes);
					m_parms = (asysParmBase)constr.newInstance(args);
					m_trans.m_parm = m_parms;
					m_parms.newElement(qName, attributes);
				}
				catch(Exception e) {
					throw new SAXException("Unknown parm class " + attributes.getValue("class"));
				}
				
			}
			else if (m_inParms) {
				m_parms.newElement(qName, attributes);
			}
			
			else if (qName.equals("DATA")) {			
				m_inData = true;
				
				try {
					Class dataClass = Class.forName(asysParmBase.getXvarmName(attributes.getValue("class")),
													false,
													asysCommWorker.class.getClassLoader()).asSubclass(asysParmBase.class);
						
					Object[] args = new Object[]{};
					Class[] classes = new Class[]{};
					Constructor constr = dataClass.getConstructor(classes);
					m_data = (asysParmBase)constr.newInstance(args);
					m_trans.m_data = m_data;
					m_data.newElement(qName, attributes);
				}
				catch(Exception e) {
					throw new SAXException("Unknown data class " + attributes.getValue("class"));
				}
				
			}
			else if (m_inData) {
				m_data.newElement(qName, attributes);
			}
			
		}
		
		/**
		 * Section end tags are checked first, so the closing TRANS, PARM or DATA tag is still
		 * passed to its object after routing for that section stops.
		 */
		public void endElement(String uri, String localName, String qName) throws SAXException 
		{
			if (qName.equals("TRANS")) {
				m_inTrans = false;
				m_trans.endElement(qName);
			}
			else if (qName.equals("PARM")) {
				m_inParms = false;
				m_parms.endElement(qName);
			}
			else if (qName.equals("DATA")) {
				m_inData = false;
				m_data.endElement(qName);
			}
			else if (m_inTrans) {
				m_trans.endElement(qName);
			}
			else if (m_inParms) {
				m_parms.endElement(qName);
			}
			else if (m_inData) {
				m_data.endElement(qName);
			}
		}
		
		/**
		 * Text goes to whichever section is open, and character data outside them is dropped. SAX
		 * may split one text run across several calls, so the targets can receive it in pieces.
		 */
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (m_inTrans)
				m_trans.newChars(ch, start, length);
			else if (m_inParms) {
				m_parms.newChars(ch, start, length);
			}
			else if (m_inData) {
				m_data.newChars(ch, start, length);
			}
		}
	}

	/**
	 * Works like dumpIncoming but writes to a file with the _XML_OUT.log suffix.
	 */
	private void dumpOutgoing(byte[] rawData) 
	{
		try {
			
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_hhmmss");
			String file = formatter.format(new Date(System.currentTimeMillis()));
			file += "_XML_OUT.log";
	
			FileOutputStream fDump = new FileOutputStream(file, true);
			fDump.write(rawData);
	
			fDump.close();
		}
		catch(Exception e) {}
	}

	
	private void trace(java.lang.String msg)
	{
		if (m_notify != null)
			m_notify.trace(msg);
	}
}
