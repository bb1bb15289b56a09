/*
 * Moves transactions over one socket as length-framed XML documents, each optionally followed by
 * raw file content. The constructor sets up the input side, with a SAX parser that is reused,
 * and/or the output side. send writes an 8-byte space-padded decimal length, then the UTF-16 XML
 * of the transaction, its parameter object and its data object, then streams any file or file
 * list. receive reads that frame back and rebuilds the transaction through the inner DataParser,
 * which instantiates the parameter and data classes named in the document, then reads the file
 * bytes that follow. Counters and m_lastError are shared across calls, and an exception during
 * send or receive closes the whole socket.
 */
package com.melrelix.comm;

import com.melrelix.apis.asysSnooperListenerIF;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysTransact;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is the root class supporting asymetrical sockets
 */
public class asysSockBase
{
// socket class variables
   private Socket m_socket;           // socket
   /**
    * Set only when the constructor is told it will receive. Without it, readStream fails at once,
    * so every receive returns null with "Reading XML length".
    */
   private InputStream m_is;          // input stream
   /**
    * Set only for a sending instance. A send without it hits an exception, closes the socket and
    * returns false.
    */
   private OutputStream m_os;         // output stream

   /**
    * Created along with the input stream and reused for each received document, so receives on one
    * instance must not overlap.
    */
   private SAXParser m_parser;        // document parser
   /**
    * Counts only XML body bytes, not the 8-byte length header or any file content.
    */
   public int m_sent;                 // bytes sent
   /**
    * Adds the announced XML length before the body is read, so it grows even when the body read
    * then fails.
    */
   public int m_received;             // bytes received
   /**
    * Grows by one per single file and by the list count per file list, but only after the transfer
    * succeeded.
    */
   public int m_filesSent;            // files sent
   /**
    * Unlike m_filesSent, this is counted even when the file read fails, because that failure is
    * only recorded in the returned transaction.
    */
   public int m_filesReceived;        // files received
   /**
    * When set, each sent and received XML body is appended to a timestamped log file in the
    * working directory, and receive errors print stack traces.
    */
   public boolean m_debug;            // debug flag
   /**
    * Used only by the asysSockBaseFiles read paths, that is, when the caller supplies no output
    * stream.
    */
   public boolean m_bCheckFileSize = false;   // check file size flag
   /**
    * Built from the constructor's maxRate and used only when sending a file list.
    */
   private asysSockRate m_sockRate;   // socket data rate
   /**
    * send resets this to empty at its start; whether it is still empty decides the success flag
    * passed to the transaction's end.
    */
   public String m_lastError;         // last error
   /**
    * Optional. When null, trace messages and file timing lines are dropped and send's verbose
    * error output is off.
    */
   private asysTransactInIF m_notify; // notification / trace target

//
// asysSockBase - socket comn constructor
//
   public asysSockBase(Socket socket, boolean willReceive, boolean willSend, int maxRate, int timewait)
   {
      // Every field is reset before setup, so a failure part-way leaves nulls that Close simply
      // skips.
      m_socket = null;
      m_is = null;
      m_os = null;
      m_parser = null;
      m_sent = 0;
      m_received = 0;
      m_filesSent = 0;
      m_filesReceived = 0;
      m_debug = false;
      m_lastError = "";
      m_notify = null;

      m_socket = socket;

      try
      {
         // timewait is in seconds, e.g. 30 gives a 30000 ms read timeout, and 0 lets reads block
         // without limit. A timed-out read makes readStream return null, which receive reports as
         // "Reading XML length" or "Reading XML content".
         m_socket.setSoTimeout(timewait * 1000);

         m_sockRate = new asysSockRate(maxRate);

         if(willReceive)
         {
            m_is = m_socket.getInputStream();

            // Only receiving instances get a parser, since only receive parses.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // do not resolve external entities in received documents
            try
            {
               // Both features are set in one try. If the first is unsupported the second is not
               // attempted, and either failure leaves the factory as it was.
               factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
               factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception fe)
            {
               // feature not supported by this parser
            }
            m_parser = factory.newSAXParser();
         }
         if(willSend)
            m_os = m_socket.getOutputStream();
      }
      catch (Exception e)
      {
         // The constructor does not throw, so a setup failure is visible to the caller only
         // through m_lastError.
         m_lastError = e.getMessage();
         if(m_debug)
         {
            System.out.println("asysSockBase - "+e.getMessage());
            e.printStackTrace(System.out);
         }

         // Close shuts down and closes the socket and any stream already obtained. Clearing
         // m_socket again covers the case where Close failed before nulling it.
         Close();
         m_socket = null;
      }
   }

//
// closeOutput - closes the output
//
   public boolean closeOutput()
   {
      // In Java, closing a socket's output stream also closes the socket, so after this call the
      // instance cannot receive either. If close throws, this returns false with m_lastError set
      // and m_os left in place.
      try
      {
         if(m_os != null)
         {
            m_os.close();
            m_os = null;
         }
      }
      catch(Exception ex)
      {
         m_lastError = ex.getMessage();
         return false;
      }

      return true;
   }

//
// Close - closes the socket class
//
   public boolean Close()
   {
      // Steps run in this order and stop at the first exception, which returns false with
      // m_lastError set and leaves the later fields untouched. Each field is nulled after closing,
      // so a second Close skips what is already done.
      try
      {
         if(m_socket != null)
         {
            m_socket.shutdownInput();
            m_socket.shutdownOutput();
            m_socket.close();
            m_socket = null;
         }

         if(m_os != null)
         {
            m_os.close();
            m_os = null;
         }

         if(m_is != null)
         {
            m_is.close();
            m_is = null;
         }

         return true;
      }
      catch(Exception ex)
      {
            m_lastError = ex.getMessage();
            return false;
      }
   }

//
// setDebug - sets the debuug flag
//
   public void setDebug(boolean flg)
   {
      m_debug = flg;
   }
//
//  setCheckFileSize - sets the check file size flag
//
   public void setCheckFileSize(boolean flg)
   {
      m_bCheckFileSize = flg;
   }

//
// send - sends a transact
//
   public boolean send(asysTransact t, InputStream fStream, asysSnooperListenerIF listener)
   {
      // The XML is built in memory first because its encoded size must be written ahead of it.
      // Elements follow the order TRANS, then optional PARM and DATA; the latter two carry a class
      // attribute made by getXvarmName so the receiver can instantiate the same type.
      StringWriter xml = new StringWriter(2000);
      m_lastError = "";

      try
      {
         xml.write("<?xml version=\"1.0\" encoding=\"UTF-16\"?>");
         xml.write("<XTORM>");

         xml.write("<TRANS ");
         t.serializeXml(xml);
         xml.write("</TRANS>");

         if(t.m_parm != null)
         {
            xml.write("<PARM ");

            String parmClass = asysParmBase.getXvarmName(t.m_parm.getClass().getName());
            xml.write("class=\""+parmClass+"\" ");
            t.m_parm.serializeXml(xml);

            xml.write("</PARM>");
         }

         if(t.m_data != null)
         {
            xml.write("<DATA ");

            String dataClass = asysParmBase.getXvarmName(t.m_data.getClass().getName());
            xml.write("class=\""+dataClass+"\" ");
            t.m_data.serializeXml(xml);

            xml.write("</DATA>");
         }

         xml.write("</XTORM>");

         // The "Unicode" charset yields UTF-16 with a byte-order mark, matching the declared
         // encoding; the length header counts these bytes.
         byte buf[] = xml.toString().getBytes("Unicode");

         // The debug dump encodes with the platform default charset, so its bytes differ from the
         // bytes actually sent.
         if(m_debug)
            dumpOutgoing(xml.toString().getBytes());

         Integer iLen = new Integer(buf.length);
         String sLen = iLen.toString();
         StringBuffer sbLen = new StringBuffer(sLen);
         // Pads the decimal length on the right to 8 characters, e.g. 1234 bytes becomes "1234"
         // plus four spaces. receive reads 8 bytes and trims, so the frame holds lengths up to
         // 99999999.
         for(int i = sLen.length(); i < 8; i++)
            sbLen.append(" ");

         sLen = sbLen.toString();

         // Header, body and any file bytes go out on the same stream in this order, which is the
         // order receive reads them back.
         m_os.write(sLen.getBytes());  // write length of transaction

         m_os.write(buf);              // write transaction
         m_sent += buf.length;

         // m_data is cast to asysParmFile, so a file transaction must carry that type; otherwise
         // the cast throws and the socket is closed.
         if(t.m_type == asysTransact.DATTYPE_FILE)
         {
            StringBuffer sb = new StringBuffer();
            StringBuffer fileErr = new StringBuffer();
            boolean xferRet = false;

                // create file snooper
                asysTransmitSnooper snooper = new asysTransmitSnooper();

                if(listener != null)
                    snooper.addSnooperListener(listener);

                long lstart = System.currentTimeMillis();

                // With a caller stream, the file bytes come from that stream via
                // asysSockBaseFileBytes. Otherwise asysSockBaseFiles reads the file itself and can
                // report a separate file error.
                if(fStream != null) // stream supplied by caller
                    xferRet = asysSockBaseFileBytes.sendFile(m_os, fStream, (asysParmFile)t.m_data, true, sb, snooper);
                else
                    xferRet = asysSockBaseFiles.sendFile(m_os, (asysParmFile)t.m_data, true, fileErr, sb, snooper);

                // print out transfer time
                if(m_notify != null)
                    m_notify.debug(2, "FILE GET TIME (%1 : %2ms)" , ((asysParmFile)t.m_data).m_key, Long.toString(System.currentTimeMillis() - lstart));

                // A failed transfer returns false without closing the socket. The finally block
                // then ends the transaction with the message collected here.
                if(!xferRet)
                {
                    m_lastError = sb.toString();
                    if(fileErr.length() > 0)
                        m_lastError += fileErr.toString();
                    return false;
                }
                m_filesSent++;
         }
         else if(t.m_type == asysTransact.DATTYPE_FILES)
         {
            StringBuffer sb = new StringBuffer();

            asysTransmitSnooper snooper = new asysTransmitSnooper();

            if(listener != null)
               snooper.addSnooperListener(listener);

            // The file list is sent under the rate limit held in m_sockRate. On success every
            // listed file is counted.
            if(!asysSockBaseFiles.sendFiles(m_os, (asysParmList)t.m_data,
               m_sockRate, sb, snooper))
            {
               m_lastError = sb.toString();
               return false;
            }

            m_filesSent += ((asysParmList)t.m_data).count();
         }

         m_os.flush();
      }
      catch(Exception ex)
      {
           // Verbose output here depends on the notify target's debug level being 5 or more, not
           // on m_debug.
           if(m_notify != null && m_notify.getDebugLevel() >= 5)
           {
               System.out.println("asysSockBase.send() - "+ex.getMessage());
               System.out.println(xml!=null?xml.toString():"null");

               ex.printStackTrace(System.out);
           }

           // Close runs before m_lastError is set, so any message from a failed Close is replaced
           // by the send exception's message.
           Close();
           m_lastError = ex.getMessage();

           return false;
      }
      finally
      {
          // Runs on every exit, including the early false returns, so each send ends its
          // transaction once. It reports success only when m_lastError is still the empty string
          // set at the start, and failure for any message or null.
          if(m_lastError != null && m_lastError.length() <= 0)
              t.end(true, m_lastError);
          else
          {
              System.out.println("m_lastError null");
              t.end(false, m_lastError);
          }
      }

      return true;
   }

//
// receive - receives a transact
//
   public asysTransact receive(ByteArrayOutputStream fStream)
   {
       // Delegates with no progress listener.
       return receive(fStream, null);
   }
   /**
    * Reads one frame: the 8-byte length, the XML body, then any file content the parsed type calls
    * for. Returns null with m_lastError set when the header or body cannot be read or parsing
    * fails; a failed file transfer instead returns the transaction marked as an error.
    */
   public asysTransact receive(ByteArrayOutputStream fStream, asysSnooperListenerIF listener)
   {
      try
      {
         asysTransact t = null;

         // first block = length of incoming data
         byte[] blen = readStream(8);
         // readStream returns null on end of stream, timeout or another read error, and this path
         // leaves the socket open.
         if(blen != null)
         {
            String slen = new String(blen);
            slen = slen.trim();

            // A header that is not a number after trimming, e.g. "12ab    ", throws here and
            // reaches the outer catch, which closes the socket. A negative value such as "-5"
            // makes readStream return null instead.
            Integer iLen = new Integer(slen);
            m_received += iLen.intValue();

            // A length of 0 yields an empty array, which the parser then rejects.
            byte[] bdata = readStream(iLen.intValue());
            if(bdata != null)
            {
               if(m_debug)
                  dumpIncoming(bdata);

               // parse bdata and create transaction
               ByteArrayInputStream bs = new ByteArrayInputStream(bdata);

               try
               {
                  t = new asysTransact();

                  // create SAX input handler
                  DataParser dp = new DataParser(t);

                  trace("XML Parsing...");
                  // The handler fills t in place and attaches new PARM and DATA objects to it. An
                  // unknown or unsuitable class aborts parsing with a SAXException.
                  m_parser.parse(bs, dp);  // m_parser is re-used
                  trace("XML Parse Done");

                  // start is called only after a complete parse and before any file bytes are
                  // read.
                  t.start();
                  dp = null;

                  // Keeps the raw received body on the transaction.
                  t.m_orgData = bdata;

                  // File content follows the XML directly on the same stream, so it must be
                  // consumed here; otherwise the next frame header would be read from file bytes.
                  if(t.m_type == asysTransact.DATTYPE_FILE)
                  {
                     StringBuffer sb = new StringBuffer();
                     boolean xferRet = false;

                     // create file snooper
                     asysTransmitSnooper snooper = new asysTransmitSnooper();

                     if(listener != null)
                        snooper.addSnooperListener(listener);

                     long lstart = System.currentTimeMillis();
                     // A caller stream receives the bytes through asysSockBaseFileBytes. Without
                     // one, asysSockBaseFiles handles the file and applies m_bCheckFileSize.
                     if(fStream != null) // stream supplied by caller
                            xferRet = asysSockBaseFileBytes.readFile(m_is, fStream, (asysParmFile)t.m_data, true, sb, snooper);
                     else
                        xferRet = asysSockBaseFiles.readFile(m_is, (asysParmFile)t.m_data, true, sb, snooper, m_bCheckFileSize);

                     if(m_notify != null)
                        m_notify.debug(2, "FILE PUT TIME (%1 : %2ms)" , ((asysParmFile)t.m_data).m_key, Long.toString(System.currentTimeMillis() - lstart));

                     // A failed transfer does not close the socket; the error is recorded on the
                     // returned transaction instead.
                     if(!xferRet)
                     {
                        t.m_rCode = asysTransact.RCODE_ERROR;
                        t.m_reason1 = -1;
                        t.m_errMsg = sb.toString();
                     }

                     // Counted even when the transfer failed.
                     m_filesReceived++;
                  }
                  else if(t.m_type == asysTransact.DATTYPE_FILES)
                  {
                     StringBuffer sb = new StringBuffer();

                     asysTransmitSnooper snooper = new asysTransmitSnooper();

                     if(listener != null)
                        snooper.addSnooperListener(listener);

                     if(!asysSockBaseFiles.readFiles(m_is, (asysParmList)t.m_data,
                        sb, snooper, m_bCheckFileSize))
                     {
                        t.m_rCode = asysTransact.RCODE_ERROR;
                        t.m_reason1 = -1;
                        t.m_errMsg = sb.toString();
                     }

                     // Adds the whole list count regardless of what readFiles returned.
                     m_filesReceived += ((asysParmList)t.m_data).count();
                  }
               }
               catch(Exception e)
               {
                  if(m_debug)
                  {
                     System.out.println("asysSockBase.receive() - 1 "+e.getMessage());
                     e.printStackTrace(System.out);
                  }

                  // A failure while parsing or reading file content closes the socket and discards
                  // the partly built transaction.
                  Close();
                  t = null;
                  m_lastError = e.getMessage();

                  // The raw body is dumped to an _XML_IN log whether or not debug is on.
                  dumpIncoming(bdata);
               }
               catch(OutOfMemoryError me)
               {
                  // Out-of-memory during parsing or file reading is caught, so the caller gets
                  // null and a message instead of the error propagating.
                  t = null;
                  m_lastError = "Parser out of memory Exception " + me.getMessage();
                  Close();
               }
            }
            else
               m_lastError = "Reading XML content";
         }
         else
            m_lastError = "Reading XML length";

         // t is still null here on the two read-failure paths above.
         return t;
      }
      catch(Exception ex)
      {
         if(m_debug)
         {
            System.out.println("asysSockBase.receive() - 2 "+ex.getMessage());
            ex.printStackTrace(System.out);
         }
         Close();
         m_lastError = ex.getMessage();

         return null;
      }
   }
   
   /**
    * Delegates with no progress listener.
    */
   public asysTransact receive(OutputStream fStream)
   {
       return receive(fStream, null);
   }
   /**
    * Same steps as the ByteArrayOutputStream overload but accepts any OutputStream for the file
    * bytes. The body is duplicated, so any change to frame handling must be made in both.
    */
   public asysTransact receive(OutputStream fStream, asysSnooperListenerIF listener)
   {
      try
      {
         asysTransact t = null;

         // first block = length of incoming data
         byte[] blen = readStream(8);
         if(blen != null)
         {
            String slen = new String(blen);
            slen = slen.trim();

            Integer iLen = new Integer(slen);
            m_received += iLen.intValue();

            byte[] bdata = readStream(iLen.intValue());
            if(bdata != null)
            {
               if(m_debug)
                  dumpIncoming(bdata);

               // parse bdata and create transaction
               ByteArrayInputStream bs = new ByteArrayInputStream(bdata);

               try
               {
                  t = new asysTransact();

                  // create SAX input handler
                  DataParser dp = new DataParser(t);

                  trace("XML Parsing...");
                  m_parser.parse(bs, dp);  // m_parser is re-used
                  trace("XML Parse Done");

                  t.start();
                  dp = null;

                  t.m_orgData = bdata;

                  if(t.m_type == asysTransact.DATTYPE_FILE)
                  {
                     StringBuffer sb = new StringBuffer();
                     boolean xferRet = false;

                     // create file snooper
                     asysTransmitSnooper snooper = new asysTransmitSnooper();

                     if(listener != null)
                        snooper.addSnooperListener(listener);

                     long lstart = System.currentTimeMillis();
                     if(fStream != null) // stream supplied by caller
                            xferRet = asysSockBaseFileBytes.readFile(m_is, fStream, (asysParmFile)t.m_data, true, sb, snooper);
                     else
                        xferRet = asysSockBaseFiles.readFile(m_is, (asysParmFile)t.m_data, true, sb, snooper, m_bCheckFileSize);

                     if(m_notify != null)
                        m_notify.debug(2, "FILE PUT TIME (%1 : %2ms)" , ((asysParmFile)t.m_data).m_key, Long.toString(System.currentTimeMillis() - lstart));

                     if(!xferRet)
                     {
                        t.m_rCode = asysTransact.RCODE_ERROR;
                        t.m_reason1 = -1;
                        t.m_errMsg = sb.toString();
                     }

                     m_filesReceived++;
                  }
                  else if(t.m_type == asysTransact.DATTYPE_FILES)
                  {
                     StringBuffer sb = new StringBuffer();

                     asysTransmitSnooper snooper = new asysTransmitSnooper();

                     if(listener != null)
                        snooper.addSnooperListener(listener);

                     if(!asysSockBaseFiles.readFiles(m_is, (asysParmList)t.m_data,
                        sb, snooper, m_bCheckFileSize))
                     {
                        t.m_rCode = asysTransact.RCODE_ERROR;
                        t.m_reason1 = -1;
                        t.m_errMsg = sb.toString();
                     }

                     m_filesReceived += ((asysParmList)t.m_data).count();
                  }
               }
               catch(Exception e)
               {
                  if(m_debug)
                  {
                     System.out.println("asysSockBase.receive() - 1 "+e.getMessage());
                     e.printStackTrace(System.out);
                  }

                  Close();
                  t = null;
                  m_lastError = e.getMessage();

                  dumpIncoming(bdata);
               }
               catch(OutOfMemoryError me)
               {
                  t = null;
                  m_lastError = "Parser out of memory Exception " + me.getMessage();
                  Close();
               }
            }
            else
               m_lastError = "Reading XML content";
         }
         else
            m_lastError = "Reading XML length";

         return t;
      }
      catch(Exception ex)
      {
         if(m_debug)
         {
            System.out.println("asysSockBase.receive() - 2 "+ex.getMessage());
            ex.printStackTrace(System.out);
         }
         Close();
         m_lastError = ex.getMessage();

         return null;
      }
   }
   
   /**
    * Fills a caller-supplied buffer, which must hold at least num bytes, with exactly num bytes.
    * It loops because a single read may return fewer, and returns null on end of stream or any
    * exception.
    */
   private byte[] readStream(byte[] bret, int num)
   {
      int actualRead = 0;
      int toRead = num;     // toRead is amount left to read
      int lenData = 0;

      try
      {
         while(lenData < num)
         {
            actualRead = m_is.read(bret, lenData, toRead);
            if(actualRead > - 1)
            {
               // update amount read
               lenData += actualRead;
               toRead = num - lenData;
            }
            else  // -1 = end of stream
               return null;
         }
         return bret;
      }
      catch(Exception e)
      {
         return null;
      }
   }

   /**
    * Reads exactly num bytes into a new array. Returns null for a negative num, end of stream or
    * any read error, including a socket timeout.
    */
   private byte[] readStream(int num)
   {
      if(num < 0)
         return null;

      int actualRead = 0;
      // buffer grows with the data actually received, not the announced length
      byte[] bret = new byte[Math.min(num, 8192)];
      int toRead = num;     // toRead is amount left to read
      int lenData = 0;

      try
      {
         while(lenData < num)
         {
            // When the buffer is full it doubles but never past num, so the returned array is
            // exactly num long. For example, num 20000 gives sizes 8192, 16384, then 20000.
            if(lenData == bret.length)
            {
               byte[] grown = new byte[(int)Math.min((long)num, (long)bret.length * 2)];
               System.arraycopy(bret, 0, grown, 0, lenData);
               bret = grown;
            }
            // Each read is capped to the free space left in the current buffer.
            actualRead = m_is.read(bret, lenData, Math.min(toRead, bret.length - lenData));
            if(actualRead > - 1)
            {
               // update amount read
               lenData += actualRead;
               toRead = num - lenData;
            }
            else  // -1 = end of stream
               return null;
         }
         // For num 0 the loop is skipped and an empty array is returned.
         return bret;
      }
      catch(Exception e)
      {
         return null;
      }
   }

   // DataParser - document handler class for XML parsing
   class DataParser extends DefaultHandler
   {
      /**
       * DataParser uses these flags to route SAX events: anything inside TRANS goes to the
       * transaction, inside PARM to the parameter object, and inside DATA to the data object.
       */
      private asysTransact m_trans;       // transaction associated
      /**
       * Created by reflection on the PARM start tag and attached to the transaction as m_parm.
       */
      private asysParmBase m_parms = null;   // parms
      private asysParmBase m_data = null;    // data
      private boolean m_inParms = false;  // parsing parms
      private boolean m_inData = false;   // parsing data
      private boolean m_inTrans = false;  // parsing trans

      public DataParser(asysTransact t)
      {
         m_trans = t;
      }

      // document start/end callbacks
      public void startDocument() throws SAXException
      {
      }

      /**
       * Drops the references once the document ends, so the handler keeps nothing after a parse.
       */
      public void endDocument() throws SAXException
      {
         m_trans = null;
         m_parms = null;
         m_data = null;
      }

       // element start callback
       // uri, localName, qname, attributes
      public void startElement(String uri, String localName, String qName, Attributes attributes)
         throws SAXException
      {
         // Once inside TRANS, every nested start tag goes to the transaction whatever its name,
         // and the TRANS tag itself is passed too.
         if(qName.equals("TRANS") || m_inTrans)
         {
            m_inTrans = true;
            m_trans.newElement(qName, attributes);
         }
         else if(qName.equals("PARM"))
         {
            m_inParms = true;

            try
            {
               // create appropriate parms transact handler
               Class parmClass = Class.forName(asysParmBase.getXvarmName(attributes.getValue("class")));
               // The named class must be a subclass of asysParmBase with a public no-arg
               // constructor. Any failure here becomes a SAXException that ends the parse.
               if(!asysParmBase.class.isAssignableFrom(parmClass))
                  throw new ClassCastException(parmClass.getName());

               Object[] args = new Object[]{};
               Class[] classes = new Class[]{  };

               Constructor constr = parmClass.getConstructor(classes);
               m_parms = (asysParmBase)constr.newInstance(args);

               // The object is attached to the transaction before its own start tag is passed on.
               m_trans.m_parm = m_parms;
               m_parms.newElement(qName, attributes);
            }
            catch (Exception e)
            {
               // The original exception is replaced, and only the class attribute value is
               // reported.
               throw new SAXException("Unknown parm class "+attributes.getValue("class"));
            }
         }
         else if(m_inParms)
            m_parms.newElement(qName, attributes);
         else if(qName.equals("DATA"))
         {
            m_inData = true;

            try
            {
               // create data transact handler
               Class dataClass = Class.forName(asysParmBase.getXvarmName(attributes.getValue("class")));
               // The same subclass and no-arg constructor rule as for PARM applies to the DATA
               // class.
               if(!asysParmBase.class.isAssignableFrom(dataClass))
                  throw new ClassCastException(dataClass.getName());

               Object[] args = new Object[]{};
               Class[] classes = new Class[]{  };

               Constructor constr = dataClass.getConstructor(classes);
               m_data = (asysParmBase)constr.newInstance(args);

               // Attached as the transaction's m_data, which receive later casts for file
               // transfers.
               m_trans.m_data = m_data;

               m_data.newElement(qName, attributes);
            }
            catch (Exception e)
            {
               throw new SAXException("Unknown data class "+attributes.getValue("class"));
            }
         }
         else if(m_inData)
            m_data.newElement(qName, attributes);
      }

      // element end callback
      public void endElement(String uri, String localName, String qName) throws SAXException
      {
         // The section tags are matched by name before the flags are checked. Each closing section
         // tag clears its flag and is then passed to its owner.
         if(qName.equals("TRANS"))
         {
            m_inTrans = false;
            m_trans.endElement(qName);
         }
         else if(qName.equals("PARM"))
         {
            m_inParms = false;
            m_parms.endElement(qName);
         }
         else if(qName.equals("DATA"))
         {
            m_inData = false;
            m_data.endElement(qName);
         }
         else if(m_inTrans)
            m_trans.endElement(qName);
         else if(m_inParms)
            m_parms.endElement(qName);
         else if(m_inData)
            m_data.endElement(qName);
      }

      // characters callback
      public void characters(char[] ch, int start, int length) throws SAXException
      {
         // Text outside all three sections is ignored.
         if(m_inTrans)
            m_trans.newChars(ch, start, length);
         else if(m_inParms)
            m_parms.newChars(ch, start, length);
         else if(m_inData)
            m_data.newChars(ch, start, length);
      }
   } // end parser

   /**
    * Appends to a file in the working directory named from the current time to the second plus
    * "_XML_IN.log", so dumps within one second share a file. Write errors are ignored.
    */
   private void dumpIncoming(byte[] rawData)
   {
      try
      {
         SimpleDateFormat formatter = new SimpleDateFormat ("yyyy_MM_dd_hhmmss");
         String file = formatter.format(new Date(System.currentTimeMillis()));
         file += "_XML_IN.log";

         FileOutputStream fDump = new FileOutputStream(file, true);
         fDump.write(rawData);
         fDump.close();
      }
      catch(Exception e)
      {
      };
   }

   /**
    * Works like dumpIncoming but with "_XML_OUT.log", and receives the default-charset bytes of
    * the XML built by send.
    */
   private void dumpOutgoing(byte[] rawData)
   {
      try
      {
         SimpleDateFormat formatter = new SimpleDateFormat ("yyyy_MM_dd_hhmmss");
         String file = formatter.format(new Date(System.currentTimeMillis()));
         file += "_XML_OUT.log";

         FileOutputStream fDump = new FileOutputStream(file, true);
         fDump.write(rawData);
         fDump.close();
      }
      catch(Exception e)
      {
      };
   }

   /**
    * Passes parser progress messages to the notify target when one is set.
    */
   private void trace(String msg)
   {
      if (m_notify != null)
         m_notify.trace(msg);
   }

   /**
    * May be called at any time and takes effect from the next message.
    */
   public void setNotify(asysTransactInIF notify)
   {
      m_notify = notify;
   }

}
