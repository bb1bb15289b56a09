/*
 * Command-line tool that sends a shutdown request to a server and exits with the code the stop
 * operation returns. The arguments are the server, the port and a hostname, given by position.
 */
package com.melrelix.agents;

import com.melrelix.apis.asysConnectSimple;
import com.melrelix.apis.oper.asysOperMisc;

public class asysStop
{

  public static String m_stopHostName = "";

  //----------------------------------------------------------
  // Main - Stop server
  //----------------------------------------------------------
  public static void main(String args[])
  {
    String cfgSrvr = "LocalHost";
    int cfgPort = 2102;
    // With no arguments it targets LocalHost on port 2102. A port that cannot be parsed keeps
    // 2102, and the hostname is taken only when exactly three arguments are given.
    if (args.length>0)
    {
      cfgSrvr = args[0];
      if (args.length>1) 
      {
        try
        {
          cfgPort = Integer.parseInt(args[1]);
        }
        catch (Exception e) {}
      }
      if (args.length==3) m_stopHostName = args[2];
    }

    asysConnectSimple con = new asysConnectSimple(cfgSrvr, cfgPort, "Shutdown");
    if (m_stopHostName !=null && !m_stopHostName.equals("")) con.setHostname(m_stopHostName);
    asysOperMisc cmd = new asysOperMisc(con, false);
    int ret = cmd.stopServer();
    con.close();
    System.exit(ret);
  }

}
