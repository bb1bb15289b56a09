/*
 * Command-line client that asks a server for its status and prints the agent list. The constructor
 * parses flags into the public cfg fields. start then opens an asysConnectSimple and runs
 * statusServer on a worker thread through runCommand. It blocks in waitComplete until either the
 * worker or the optional checkTimeout thread marks the run complete. Both threads write the result
 * code in m_cmdRet, which chooses the output and becomes the process exit status.
 */
package com.melrelix.agents;

import com.melrelix.apis.asysConnectSimple;
import com.melrelix.apis.oper.asysOperMisc;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;

public class asysStatus
{
  //----------------------------------------------------------
  // Class data
  //----------------------------------------------------------
  public String m_cfgSrvr = "LocalHost";
  public int m_cfgPort = 2102;
  public String m_cfgOp = "info";
  /**
   * Seconds to wait for the reply; 0 or less means no timer thread is started and the wait is
   * unbounded.
   */
  public int m_cfgTimeout = 0;

  public String m_hostName = "";

  private asysOperMisc m_cmd;
  /**
   * 0 on success, 10 when the timer fired, otherwise the code returned by statusServer.
   */
  private int m_cmdRet;

  //----------------------------------------------------------
  // Main - run command
  //----------------------------------------------------------
  public static void main(String args[])
  {
    asysStatus sCmd = new asysStatus(args);
    sCmd.start();
  }

  //--------------------------------------------------------------------------
  // Constructor - parse arguments
  //--------------------------------------------------------------------------
  public asysStatus(String args[])
  {
    try
    {
      // Flags may come in any order, later ones override earlier ones, and unknown arguments are
      // skipped. A flag missing its value, or a non-numeric -p or -t value, throws; the exception
      // is swallowed and parsing ends with the settings read so far.
      for (int i = 0 ; i < args.length ; i++)
      {
        if (args[i].equals("-check"))
        {
          m_cfgOp = "check";
        }
        else if (args[i].equals("-info"))
        {
          m_cfgOp = "info";
        }
        else if (args[i].equals("-s"))
        {
          m_cfgSrvr = args[i+1];
          i++;
        }
        else if (args[i].equals("-p"))
        {
          m_cfgPort = Integer.parseInt(args[i+1]);
          i++;
        }
        else if (args[i].equals("-t"))
        {
          m_cfgTimeout = Integer.parseInt(args[i+1]);
          i++;
        }
        else if (args[i].equals("-h"))
        {
          m_hostName = args[i+1];
          i++;
        }
      }
    }
    catch (Exception ex) {}
  }

  //----------------------------------------------------------
  // Start method
  //----------------------------------------------------------
  public void start()
  {
    asysConnectSimple con = new asysConnectSimple(m_cfgSrvr, m_cfgPort, "Status");
    if (m_hostName !=null && !m_hostName.equals("")) con.setHostname(m_hostName);
    // m_cmd must be assigned before the worker thread starts, because runCommand.run reads it.
    m_cmd = new asysOperMisc(con, false);

    //----------------------------------------------------------
    // Call status
    //----------------------------------------------------------
    runCommand rc = new runCommand();
    if (m_cfgTimeout > 0)
    {
      Thread tt = new Thread(new checkTimeout(rc));
      tt.start();
    }

    Thread t  = new Thread(rc);
    t.start();

    // Blocks the main thread until setComplete or setTimeout calls notify; the complete flag
    // covers a worker that finishes before this wait begins.
    rc.waitComplete();

    if (m_cmdRet == 0)
    {
      System.out.println("Server accessed successfully:");
      // On success the reply data is a list of vectors, each printed as the agent type, the name
      // and a third element.
      asysParmList l = (asysParmList) m_cmd.m_data;
      for (int i = 0; i < l.count(); i++)
      {
        asysParmVector agent = (asysParmVector) l.get(i);
        System.out.println("   "+
                           "Agent type="+agent.get(0)+
                           ", name="+agent.get(1)+
                           "  "+agent.get(2) );
      }
    }
    else if (m_cmdRet == 10)
    {
      System.out.println("Timeout.  Server not responding.");
    }
    else
    {
      System.out.println(m_cmd.m_lastError);
    }

    con.close();
    // exit ends the JVM even while a timer or worker thread is still running, and reports m_cmdRet
    // as the exit status, for example 10 after a timeout.
    System.exit(m_cmdRet);
  }

  //----------------------------------------------------------
  // Runner class
  //----------------------------------------------------------
  class runCommand implements Runnable
  {
    public boolean complete = false;

    public void run()
    {
      m_cmdRet = m_cmd.statusServer(m_cfgOp);
      setComplete();
    }

    private synchronized void waitComplete()
    {
      try
      { 
        if ( !complete )
        {
          wait(); 	
        }
      }
      catch (Exception e) {}
    }

    public synchronized void setComplete()
    {
      complete = true;
      notify();
    }

    public synchronized void setTimeout()
    {
      complete = true;
      // 10 is the code that start reports as a timeout.
      m_cmdRet = 10;
      notify();
    }

  }

  //----------------------------------------------------------
  // Check timeout class
  //----------------------------------------------------------
  class checkTimeout implements Runnable
  {
    private runCommand m_rc;

    public checkTimeout(runCommand rc)
    {
      m_rc = rc;
    }

    public void run()
    {
      try
      {
        // Converts seconds to milliseconds: -t 5 sleeps 5000 ms before declaring a timeout.
        Thread.sleep(m_cfgTimeout * 1000);
        m_rc.setTimeout();
      }
      catch (Exception e) {}
    }
  }
}
