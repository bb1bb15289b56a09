/*
 * Sends a notification as an e-mail through JavaMail, with one TO recipient per id and each
 * attachment path sent as a file part. initialize must run first because it reads the Protocol,
 * Server and From attributes. sendMessage then builds a fresh Session from those values on every
 * call. Failures come back as false, with the exception message appended to err.
 */
package com.melrelix.agents.data.notify;

import com.melrelix.agents.asysAgent;

import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class email extends channelBase {
   private String m_protocol;
   private String m_mailServer;
   private String m_from;

   public boolean initialize(Hashtable parms, StringBuffer err) {
      // Protocol is the property key under which the Server value is stored. When it is absent,
      // the SMTP host key is used.
      m_protocol = (String) parms.get("Protocol");
      if (m_protocol == null || m_protocol.length() == 0)
         m_protocol = "mail.smtp.host";
      m_mailServer = (String) parms.get("Server");
      if (m_mailServer == null || m_mailServer.length() == 0) {
         err.append("Mail server (Server) must be a channel attribute");
         return false;
      }
      m_from = (String) parms.get("From");
      // A missing From becomes the empty string, and an empty From leaves the sender to the
      // session's default address.
      if (m_from == null)
         m_from = "";
      return true;
   }

   public boolean sendMessage(Vector ids, String subject, String body, Vector attachments, StringBuffer err) {
      try {
         Properties props = new Properties();
         props.put(m_protocol, m_mailServer);
         // Passing null as the authenticator means no login credentials are supplied to the
         // session.
         Session session = Session.getInstance(props, null);

         Message msg = new MimeMessage(session);
         if (m_from.length() == 0)
            msg.setFrom();
         else
            msg.setFrom(new InternetAddress(m_from));
         // Each id must be a String that InternetAddress can parse. A malformed address throws
         // AddressException, which is a MessagingException, so the send ends with false.
         InternetAddress[] address = new InternetAddress[ids.size()];
         for (int i = 0; i < ids.size(); i++) {
            String to = (String) ids.elementAt(i);
            address[i] = new InternetAddress(to);
         }
         msg.setRecipients(Message.RecipientType.TO, address);
         msg.setSubject(subject);
         // The sent date comes from the agent's clock instead of a plain new Date().
         msg.setSentDate(new Date(asysAgent.getCurrentTimeMillis()));
         // With no attachments the body is sent as plain text. Otherwise the body becomes the
         // first part of a multipart, followed by one part per file, each named with the last path
         // component of its file.
         if (attachments.size() == 0)
            msg.setText(body);
         else {
            MimeBodyPart tpart = new MimeBodyPart();
            tpart.setText(body);
            Multipart mp = new MimeMultipart();
            mp.addBodyPart(tpart);
            for (int i = 0; i < attachments.size(); i++) {
               String filename = (String) attachments.elementAt(i);
               MimeBodyPart apart = new MimeBodyPart();
               FileDataSource fds = new FileDataSource(filename);
               apart.setDataHandler(new DataHandler(fds));
               apart.setFileName(fds.getName());
               mp.addBodyPart(apart);
            }
            msg.setContent(mp);
         }
         Transport.send(msg);
         return true;
      } catch (MessagingException mex) {
         System.out.println("\n--Exception handling");
         err.append(mex.getMessage());
         return false;
      } catch (Exception ex) {
         System.out.println("\n--Exception handling");
         err.append(ex.getMessage());
         return false;
      }
   }
   public void stop() {
   }
}
