/*
 * Launches the agent server either with no window or behind a small AWT window. main reads the
 * config path and an option, builds an asysStartup and calls init. With the option AUTOSTART, init
 * starts an asysAgentControl at once, using a trace that discards its output. Otherwise init
 * builds the window, and its Start, Stop and Clear buttons drive the controller through
 * ButtonListener, while ConsoleTrace appends trace lines to the on-screen list. The running
 * controller is held in the static m_main, which the listener, the window-close handler and the
 * static mainstop and getPort all share; it is null while no server is running.
 */
package com.melrelix.agents;

import com.melrelix.agents.control.asysAgentControl;
import com.melrelix.util.asysTrace;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.List;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.UIManager;

public class asysStartup 
{
  //----------------------------------------------------------
  // Agent startup (main controller)
  //----------------------------------------------------------
  static asysAgentControl m_main = null;

  //----------------------------------------------------------
  // Frame
  //----------------------------------------------------------
  static Frame frame;

  //----------------------------------------------------------
  // Other class data
  //----------------------------------------------------------
  private String m_cfgFile = "";
  /**
   * Only the exact text AUTOSTART changes behaviour; any other value, including the empty default,
   * shows the window.
   */
  private String m_opt = "";
  /**
   * Created at the end of the window branch of init and passed to each controller started from the
   * Start button; stays null in AUTOSTART mode.
   */
  private ConsoleTrace m_console = null;
  private Button m_start, m_stop, m_clear;
  private List m_consoleList;


  //----------------------------------------------------------
  // Constructor method
  //----------------------------------------------------------
  public asysStartup(String cfgFile, String opt)
  {
    m_cfgFile = cfgFile;
    m_opt = opt;
  }

  //----------------------------------------------------------
  // Initialize method
  //----------------------------------------------------------
  public void init()
  {
    // equals is called on m_opt, so any caller of the constructor must pass a non-null option;
    // main always passes at least an empty string.
    if (!m_opt.equals("AUTOSTART"))
    {
      //----------------------------------------------------------
      // Add GUI
      //----------------------------------------------------------
      try 
      {
        // If the system look and feel cannot be set, the error is logged with a timestamp and the
        // window is still built.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      }
      catch (Exception e) 
      {
        System.err.println(asysAgent.getCurrentTime());
        e.printStackTrace();
      }

      m_start = new Button("Start Server");
      m_stop = new Button("Stop Server");
      m_clear = new Button("Clear Console");

      ButtonListener myListener = new ButtonListener();
      m_start.addActionListener(myListener);
      m_stop.addActionListener(myListener);
      m_clear.addActionListener(myListener);

      Panel p = new Panel();
      p.setLayout(new FlowLayout(FlowLayout.CENTER));
      p.add(m_start);
      p.add(m_stop);
      p.add(m_clear);

      Panel mp = new Panel(new BorderLayout());
      mp.add(p, BorderLayout.NORTH);

      m_consoleList = new List(20);
      mp.add(m_consoleList, BorderLayout.CENTER);

      frame = new Frame("Xvarm Server");
      frame.addWindowListener(
            new WindowAdapter() 
            {
               // Stops a running server before ending the JVM, so closing the window acts as Stop
               // followed by exit.
               public void windowClosing(WindowEvent e) 
               {
                 if (m_main!=null) m_main.stop();
                 System.exit(0);
               }
            }
      );

      try
      {
        // The icon is looked up by a file name relative to the working directory; any exception
        // here is ignored and the frame keeps its default icon.
        Image icon = Toolkit.getDefaultToolkit().getImage("xvarm.gif");
        frame.setIconImage(icon);
      }
      catch (Exception e) {}

      frame.add(mp);

      frame.setSize(600, 300);
      frame.setVisible(true);

      // No controller exists yet, so only Start is usable until the first start.
      m_stop.setEnabled(false);

      m_console = new ConsoleTrace();

    }
    else
    {
      //----------------------------------------------------------
      // Start up
      //----------------------------------------------------------
      m_main = new asysAgentControl();
      m_main.start(m_cfgFile, new StubTrace());
    }
  }

  //----------------------------------------------------------
  // Button listener
  //----------------------------------------------------------
  class ButtonListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      String action = e.getActionCommand();
      // Dispatch compares the action command, which for an AWT Button defaults to its label, so a
      // label changed in init must be matched here.
      if (action.equals("Start Server"))
      {
        // A fresh controller is built on each Start and is given the console trace.
        m_main = new asysAgentControl();
        // The file named on the command line, else conf.xml
        m_main.start(m_cfgFile, m_console);
        // Swapping the enabled buttons keeps Start and Stop alternating, so the window's Stop runs
        // only while m_main holds a controller.
        m_start.setEnabled(false);
        m_stop.setEnabled(true);
      }
      else if (action.equals("Stop Server"))
      {
        m_main.stop();
        m_start.setEnabled(true);
        m_stop.setEnabled(false);
        // Clearing m_main lets getPort fall back to 2102 and makes mainstop and the window-close
        // handler skip their stop call.
        m_main = null;
      }
      else if (action.equals("Clear Console"))
      {
        m_consoleList.removeAll();
      }
    }
  }

  //----------------------------------------------------------
  // Trace classes
  //----------------------------------------------------------
  class ConsoleTrace extends asysTrace
  {
    protected synchronized void flushLine(String line)
    {
      // Each flushed line becomes one list item; the newest item is selected and then deselected
      // at once, so no line stays highlighted.
      m_consoleList.add(line);
      m_consoleList.select(m_consoleList.getItemCount()-1);
      m_consoleList.deselect(m_consoleList.getItemCount()-1);
    }
  }

  class StubTrace extends asysTrace
  {
    /**
     * Discards every line; used in AUTOSTART mode, where no window exists to show the trace.
     */
    protected synchronized void flushLine(String line)
    {
    }
  }

  //----------------------------------------------------------
  // Main - run command
  //----------------------------------------------------------
  public static void main(String args[])
  {
    String cfgFile = "conf.xml";
    String opt = "";
    // Arguments are positional: first the config file, then the option. With none, the config is
    // conf.xml and the window is shown.
    if (args.length>0)
    {
      cfgFile = args[0];
      if (args.length>1) opt = args[1];
    }
    asysStartup obj = new asysStartup(cfgFile, opt);
    obj.init();
  }

  //----------------------------------------------------------
  // Main stop
  //----------------------------------------------------------
  public static void mainstop()
  { 
    // Static entry for stopping the server from outside the window; clearing m_main afterwards
    // makes a repeated call do nothing.
    if (m_main!=null) 
    {
      m_main.stop();
      m_main = null;
    }
  }


  //----------------------------------------------------------
  // Get port number
  //----------------------------------------------------------
  public static int getPort()
  {
    // Default returned when no controller is running or its target carries no port.
    int ret = 2102;
    if (m_main != null)
    {
      String ourTarget = m_main.m_localAgents.getOurTarget();
      // The target is read as host:port. For "server1:2200", pos is 7 and the text after the first
      // colon, "2200", gives 2200. A colon at position 0, or no colon at all, keeps 2102, and
      // non-numeric text after the colon makes parseInt throw NumberFormatException.
      int pos = ourTarget.indexOf(":");
      if (pos>0)
      {
        String sPort = ourTarget.substring(pos+1);
        ret = Integer.parseInt(sPort);
      }
    }
    return ret;
  }
}
