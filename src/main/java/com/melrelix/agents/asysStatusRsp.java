/*
 * Runs the server status query the way the command-line status tool does, but keeps the outcome
 * for a calling program instead of exiting. A caller builds it with the same style of flags
 * (without -h), calls start, and then reads getErrorCode and getLastError. start runs statusServer
 * on a worker thread, optionally races it against a checkTimeout thread, and waits for whichever
 * finishes first. It then prints the result and closes the connection. m_cmdRet and m_errorMsg are
 * written during start and hold a result only after it returns.
 */
package com.melrelix.agents;

import com.melrelix.apis.asysConnectSimple;
import com.melrelix.apis.oper.asysOperMisc;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;

//---------------------------------------------------------------------------
// This class will call the status command and return the results.
//---------------------------------------------------------------------------
public class asysStatusRsp
{

   //----------------------------------------------------------
   // Class data
   //----------------------------------------------------------
   public String m_cfgSrvr = "LocalHost";
   public int m_cfgPort = 2102;
   public String m_cfgOp = "info";
   /**
    * Seconds to wait for the reply; 0 or less starts no timer, so start waits as long as the
    * status call takes.
    */
   public int m_cfgTimeout = 0;

   private asysOperMisc m_cmd;
   private int m_cmdRet;
   /**
    * Stays empty after a successful query; otherwise holds the timeout message or the operation's
    * last error.
    */
   private String m_errorMsg = "";

   //----------------------------------------------------------
   // Main - run command
   //----------------------------------------------------------
   public static void main(String args[])
   {
      asysStatus sCmd = new asysStatus(args);
      sCmd.start();
   }

   //----------------------------------------------------------
   // Get the error code
   //----------------------------------------------------------
   public int getErrorCode()
   {
      // 0 for success, 10 for a timeout, otherwise the status call's own code; read it after
      // start.
      return m_cmdRet;
   }

   //----------------------------------------------------------
   // Get the last error
   //----------------------------------------------------------
   public String getLastError()
   {
      return m_errorMsg;
   }

   //--------------------------------------------------------------------------
   // Constructor - parse arguments
   //--------------------------------------------------------------------------
   public asysStatusRsp(String args[])
   {
      try
      {
         // Same parsing rules as the command-line tool: later flags win and unknown ones are
         // skipped. A missing or non-numeric value throws; the exception is ignored and parsing
         // stops.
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
      // Created before the worker thread starts, since runCommand.run uses it.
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

      // Waits until the worker or the timer signals; the complete flag lets a result that arrived
      // before this call return at once.
      rc.waitComplete();

      if (m_cmdRet == 0)
      {
         System.out.println("Server accessed successfully:");
         // Each element of the reply list is a vector, printed as the type, the name and a third
         // field.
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
         String msg = "Timeout.  Server not responding.";
         System.out.println(msg);
         // The timeout text is printed and also kept for getLastError.
         m_errorMsg = msg;
      }
      else
      {
         System.out.println(m_cmd.m_lastError);
         m_errorMsg = m_cmd.m_lastError;
      }

      // Returns to the caller instead of exiting. A started timer thread keeps sleeping until its
      // delay ends and then finds complete already set.
      con.close();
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
         // Once the worker has reported, a timer firing later returns here, so the real result
         // code is not replaced by 10.
         if ( complete )
         {
            return;
         }
         complete = true;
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
            // Converts seconds to milliseconds: -t 3 gives a 3000 ms wait.
            Thread.sleep(m_cfgTimeout * 1000);
            m_rc.setTimeout();
         }
         catch (Exception e) {}
      }
   }
}
