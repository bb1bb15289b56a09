/*
 * A test notification channel that prints each message to standard output instead of sending it,
 * and can be set to refuse a given number of calls first.
 */
package com.melrelix.agents.data.notify;

import java.util.Hashtable;
import java.util.Vector;

public class debug extends channelBase {
   /**
    * m_tries counts refusals since the last success and resets to 0 on success. With FAILTRIES set
    * to 2, successive calls go fail, fail, succeed, and then the cycle starts again.
    */
   private int m_tries = 0;
   private int m_failTries = 0;

   public boolean initialize(Hashtable parms, StringBuffer err) {
      String tmp = (String) parms.get("FAILTRIES");
      if (tmp != null && tmp.length() > 0)
         m_failTries = Integer.parseInt(tmp);
      return true;
   }

   public boolean sendMessage(Vector ids, String subject, String body, Vector attachments, StringBuffer err) {
      if (m_tries < m_failTries) {
         System.out.println("----- Debug Failure!!!!! -----");
         m_tries++;
         err.append("Debug error detail");
         return false;
      } else {
         m_tries = 0;
         System.out.println("----- Debug Notification -----");
         System.out.println("   Subject : " + subject);
         System.out.println("   Body : " + body);
         for (int i = 0; i < attachments.size(); i++)
            System.out.println("   + Attachment : " + (String) attachments.elementAt(i));
         for (int i = 0; i < ids.size(); i++)
            System.out.println("   --> " + (String) ids.elementAt(i));
         return true;
      }
   }
   public void stop() {
   }
}
