/*
 * Log writer that sends each message to a trace console as one line, using a "-- %1 " prefix with
 * the message number as the insert, followed by the text. Closing and the parameter hooks do
 * nothing.
 */
package com.melrelix.agents;

import com.melrelix.util.asysTrace;

import java.util.Hashtable;

public class asysLogWriterConsole implements asysLogWriterIF {
   private asysTrace console;
   String lastError = "";

   /**
    * Must run before logMessage, which otherwise throws NullPointerException on the unset console.
    */
   public void setConsole(asysTrace trace) {
      try {
         this.console = trace;
      } catch (IndexOutOfBoundsException e) {
         throw e;
      } catch (NullPointerException e) {
         throw e;
      }
   }

   /**
    * Synchronized so that calls through this writer reach the shared console one at a time.
    */
   public synchronized void logMessage(String source, int severity, int msgNumber, String text, String ins1, String ins2) {
      try {
         this.console.writeln(new StringBuffer().append("-- %1 ").append(text).toString(), Integer.toString(msgNumber));
      } catch (IllegalArgumentException e) {
         throw e;
      } catch (NullPointerException e) {
         throw e;
      }
   }

   public void close() {
      try {
         ;
      } catch (IllegalArgumentException e) {
         throw e;
      }
   }

   /**
    * Nothing in this class assigns lastError, so this returns the empty string.
    */
   public String getLastError() {
      try {
         return this.lastError;
      } catch (IllegalArgumentException e) {
         throw e;
      } catch (NullPointerException e) {
         throw e;
      }
   }

   public void startParms(String name, Hashtable parms) {
      try {
         ;
      } catch (IllegalArgumentException e) {
         throw e;
      }
   }

   public void endParms(String name) {
      try {
         ;
      } catch (IllegalArgumentException e) {
         throw e;
      }
   }
}
