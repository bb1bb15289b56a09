/*
 * Command-line tool that asks a server to stop, targeting LocalHost port 2102 unless a host and
 * port are given.
 */
package com.melrelix.agents;

import com.melrelix.apis.asysConnectSimple;
import com.melrelix.apis.oper.asysOperMisc;

public class asysStop {
   // Asks the server at host/port (optional arguments) to shut down and exits with its reply code.
   public static void main(String[] args) {
      try {
         String host = "LocalHost";
         int port = 2102;
         if (args.length > 0) {
            host = args[0];
            if (args.length > 1) {
               try {
                  // A port that is not a number is ignored and 2102 is kept.
                  port = Integer.parseInt(args[1]);
               } catch (Exception e) {
               }
            }
         }

         asysConnectSimple connection = new asysConnectSimple(host, port, "Shutdown");
         int rc = new asysOperMisc(connection, false).stopServer();
         connection.close();
         // The exit status is the stopServer return code, taken after the connection is closed.
         System.exit(rc);
      } catch (IndexOutOfBoundsException e) {
         throw e;
      } catch (IllegalArgumentException e) {
         throw e;
      }
   }
}
