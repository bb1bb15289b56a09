package com.melrelix.agents.control;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.asysTraceMngr;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmAgent;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmTrace;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysPassword;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The operator functions of the control agent.  All operator commands are first
 * validated for a correct operator userid and password before processed.
 * 
 */
public class asysAgentContOperator
{
  private asysAgentControl m_cagent;// our control agent
  /**
   * Created on first use by checkPswd or getExtPassword.
   */
  private asysPassword m_pswd = null;// for password validation
  private int m_maxTransCount = 50;

  /**
   * Constructor.
   * 
   * @param cagent    the control agent
   */
  public asysAgentContOperator(asysAgentControl cagent)
  {
    m_cagent = cagent;
  }

  /**
   * Handle the operator requests.  The request must have an
   * operator userid and correct password.
   * 
   * @param transact   the request
   */
  public void handleCmd(asysTransact transact)
  {
    // checkPswd sends the error reply itself, so nothing more is sent on failure.
    boolean ok = checkPswd(transact);// validate operator
    if (!ok)
      return;

    // Commands not listed get no reply.
    switch (transact.m_cmd)
    {
    case asysCmnd.CONTROL_GETAGENTS:
      handleGetAgents(transact);
      break;
    case asysCmnd.CONTROL_GETTRACES:
      handleGetTraces(transact);
      break;
    case asysCmnd.CONTROL_SETTRACEOPTION:
      handleTraceOption(transact);
      break;
    case asysCmnd.CONTROL_SETTRACEENABLED:
      handleTraceEnabled(transact);
      break;
    case asysCmnd.CONTROL_GETTRACEBUFFER:
      handleGetTraceBuffer(transact);
      break;
    case asysCmnd.CONTROL_CLEARTRACEBUFFER:
      handleClearTraceBuffer(transact);
      break;
    case asysCmnd.CONTROL_GETTEXTFILE:
      handleGetTextFile(transact);
      break;
    case asysCmnd.CONTROL_GETSERVERS:
      handleServers(transact);
      break;
    case asysCmnd.CONTROL_GETACTIVITY:
      handleActivity(transact);
      break;
    case asysCmnd.CONTROL_CHANGEPSWD:
      handleChPswd(transact);
      break;
    case 20:
      handleLicenseInfo(transact);
      break;
    case 21:
      handleLicenseStatus(transact);
      break;
    case asysCmnd.CONTROL_UPLOADFILE:
      handleUploadFile(transact);
      break;
    case asysCmnd.CONTROL_GETEXTPSWDS:
      handleGetExtPswds(transact);
      break;
    case asysCmnd.CONTROL_ADDEXTPSWD:
      handleAddExtPswd(transact);
      break;
    case asysCmnd.CONTROL_DELEXTPSWD:
      handleDelExtPswd(transact);
      break;
    case asysCmnd.CONTROL_GETVERSION:
      handleGetVersion(transact);
      break;
    case asysCmnd.CONTROL_GETPSWDS:
      handleGetPswds(transact);
      break;
    }
  }

  /**
   * Handle those operator requests which do not need operator authentication.
   * 
   * @param transact    the request
   */
  public void handleUnsecuredCmd(asysTransact transact)
  {
    // No password check runs here, and m_pswd may still be null, so none of these commands may use
    // it. GETAGENTPULSE replies with the transaction unchanged.
    switch (transact.m_cmd)
    {
    case asysCmnd.CONTROL_GETTRANSCOUNT:
      handleGetTransCount(transact);
      break;
    case asysCmnd.CONTROL_GETSCHEDCMDS:
      handleGetSchedCmds(transact);
      break;
    case asysCmnd.CONTROL_GETAGENTPULSE:
    	{
	    m_cagent.respond(transact);
	    break;
    	}
    case asysCmnd.CONTROL_AGENTGETSERVERS:
      handleServers(transact);
      break;
    }
  }

  /**
   * Validate the operator userid and correct password.
   * 
   * @param transact   the request just received
   * @return boolean   true if password is valid
   */
  private boolean checkPswd(asysTransact transact)
  {
    // Both failure paths reset m_pswd to null, so the next request retries initialization.
    // getExtPassword uses the same password file, so both paths share one store.
    if (m_pswd == null)
    {
      // Create the password class.
      m_pswd = new asysPassword();
      if (m_pswd.getLastErrorCode() != 0)
      {
        m_cagent.respond(transact, asysTransact.RCODE_ERROR,
            111,
            "Error loading or initializing the password control class " +
            "(ErrCode=%1, %2).  No user can access the operator program until " +
            "the problem is resolved.",
            Integer.toString(m_pswd.getLastErrorCode()),
            m_pswd.getLastErrorMsg());
        m_pswd = null;
        return(false);
      }
      if (m_pswd.setPasswordFile("xsyscontrol") != 0)
      {
        m_cagent.respond(transact, asysTransact.RCODE_ERROR,
            111,
            "Error loading or initializing the password control class " +
            "(ErrCode=%1, %2).  No user can access the operator program until " +
            "the problem is resolved.",
            Integer.toString(m_pswd.getLastErrorCode()),
            m_pswd.getLastErrorMsg());
        m_pswd = null;
        return(false);
      }
    }

    int ret = m_pswd.validate(transact.m_user, transact.m_pswd);
    if (ret != 0)
    {
      m_cagent.respond(transact, asysTransact.RCODE_ERROR, 112,
          "The password for the operator user is not correct.");
      return(false);
    }

    return(true);
  }

  /**
   * Handle the get agents command.
   * 
   * @param transact   the transaction with no extra information
   */
  private void handleGetAgents(asysTransact transact)
  {
    Vector names = m_cagent.m_localAgents.getAll();

    asysParmList list = new asysParmList();

    // for each agent, put the name, type, and default class name
    for (int i=0; i < names.size(); i++)
    {
      asysAgent agent = m_cagent.m_localAgents.get(((String) names.elementAt(i)));

      asysParmAgent parmAgent = new asysParmAgent(agent.m_name,
          agent.m_type,
          agent.m_desc,
          agent.m_opclass,
          agent.m_lastError);
      list.add(parmAgent);
    }
    transact.m_data = list;
    m_cagent.respond(transact);
  }
  
  /**
   * Handle the scheduled commands command.
   * 
   * @param transact   the transaction with no extra information
   */
  private void handleGetSchedCmds(asysTransact transact)
  {
    Vector names = m_cagent.m_localAgents.getAll();

    asysParmList list = new asysParmList();

    // for each agent, get task information
    for (int i=0; i < names.size(); i++)
    {
      asysAgent agent = m_cagent.m_localAgents.get(((String) names.elementAt(i)));
      // Each agent's tasks are appended in getAll order, and every entry carries the requested
      // target machine.
      asysParmList cmnds = agent.getSchedTasks(transact.m_targetMach);
      list.append(cmnds);
    }
    transact.m_data = list;
    m_cagent.respond(transact);
  }
  
  /**
   * Handle the get traces command.
   * 
   * @param transact    the transaction with no extra information
   */
  private void handleGetTraces(asysTransact transact)
  {
    Vector traces = m_cagent.m_traces.getAll();

    // respond with no data if there are currently no traces.
    if (traces.size() == 0)
      m_cagent.respond(transact, asysTransact.RCODE_NODATA);
    else
    {
      asysParmList list = new asysParmList();
      transact.m_data = list;
  
      for (int i=0; i < traces.size(); i++)
      {
        asysTraceMngr.trace trace = (asysTraceMngr.trace) traces.elementAt(i);
  
        asysParmTrace parmTrace = new asysParmTrace(trace.m_name,
                                                    trace.m_enabled,
                                                    trace.m_refCount, "");
        StringBuffer sb = new StringBuffer();
        // Options are joined as key=value pairs separated by ';'. Hashtable order is undefined, so
        // a=1 and b=2 may come out as "a=1;b=2" or "b=2;a=1".
        Enumeration keys = trace.m_options.keys();
        while (keys.hasMoreElements())
        {
          String option = (String) keys.nextElement();
          String value = (String) trace.m_options.get(option);
          if (sb.length() == 0)
            sb.append(option + "=" + value);
          else
            sb.append(";" + option + "=" + value);
        }
        parmTrace.m_options = sb.toString();
        list.add(parmTrace);
      }
      m_cagent.respond(transact);
    }
  }

  /**
   * Handle the get trace buffer command.
   * 
   * @param transact  the command just received
   */
  private void handleGetTraceBuffer(asysTransact transact)
  {
    asysParmNameValue parm = (asysParmNameValue) transact.m_parm;

    // m_value is parsed as a line count, and a non-numeric value throws out of this handler with
    // no reply.
    Vector lines = m_cagent.m_traces.getBuffer(parm.m_name,
        Integer.parseInt(parm.m_value));
    if (lines.size() == 0)
      m_cagent.respond(transact, asysTransact.RCODE_NODATA);
    else
    {
      asysParmList list = new asysParmList();
      transact.m_data = list;

      for (int i=0; i < lines.size(); i++)
      {
        asysParmNameValue line = new asysParmNameValue("",
            (String) lines.elementAt(i));
        list.add(line);
      }
      m_cagent.respond(transact);
    }
  }

  /**
   * Handle the trace enabled command.
   * 
   * @param transact   the command just received
   */
  private void handleTraceEnabled(asysTransact transact)
  {
    asysParmNameValue parm = (asysParmNameValue) transact.m_parm;
    boolean enable = true;
    // The match is exact and case-sensitive: only "TRUE" enables, so "true" or anything else
    // disables.
    if (!parm.m_value.equals("TRUE"))
      enable = false;
    m_cagent.m_traces.setEnabled(parm.m_name, enable);
    m_cagent.respond(transact);
  }
  
  /**
   * Handle the clear trace buffer command.
   * 
   * @param transact   the command just received
   */
  private void handleClearTraceBuffer(asysTransact transact)
  {
    asysParmNameValue parm = (asysParmNameValue) transact.m_parm;
    m_cagent.m_traces.clearBuffer(parm.m_name);
    m_cagent.respond(transact);
  }
  
  /**
   * Handle the trace option command.
   * 
   * @param transact  the command just received
   */
  private void handleTraceOption(asysTransact transact)
  {
    asysParmNameValue parm = (asysParmNameValue) transact.m_parm;

    // Splits at the first '=', so "a=b=c" sets option a to "b=c". No '=' or an empty option name
    // changes nothing, yet success is still returned.
    int pos = parm.m_value.indexOf("=");
    if (pos > 0)
    {
      String opt = parm.m_value.substring(0, pos);
      String val = parm.m_value.substring((pos+1));
      m_cagent.m_traces.setOption(parm.m_name, opt, val);
    }
    m_cagent.respond(transact);
  }

  /**
   * Handle the text file command.
   * 
   * @param transact   the command just received
   */
  private void handleGetTextFile(asysTransact transact)
  {
    asysParmNameValue parm = (asysParmNameValue) transact.m_parm;

    try
    {
      int lineCount = 0;
      int maxLines = Integer.parseInt(parm.m_value);
      Vector lines = new Vector();
      Vector lineNums = new Vector();
      BufferedReader reader;

      // The file is opened once just to check for a byte order mark. Java's "Unicode" charset then
      // uses that mark to choose the byte order, and other files are read in the platform default
      // encoding.
      boolean blnUnicode = isUnicode(parm.m_name);
      if (blnUnicode)
        reader = new BufferedReader(new InputStreamReader(new
            FileInputStream(parm.m_name), "Unicode"));
      else
        reader = new BufferedReader(new FileReader(parm.m_name));

      String line = reader.readLine();
      while (line != null)
      {
        lineCount++;
        lines.addElement(line);
        lineNums.addElement(Integer.toString(lineCount));
        if (maxLines < lines.size())
        {
          lines.removeElementAt(0);
          lineNums.removeElementAt(0);
        }
        line = reader.readLine();
      }
      reader.close();

      asysParmList list = new asysParmList();
      transact.m_data = list;

      asysParmNameValue entry;
      // The entry named "0" is a header telling the caller the encoding. File lines follow, named
      // by their line number.
      if (blnUnicode)
        entry = new asysParmNameValue("0", "Unicode");
      else
        entry = new asysParmNameValue("0", "");
      list.add(entry);
      for (lineCount=0; lineCount < lines.size(); lineCount++)
      {
        entry = new asysParmNameValue((String) lineNums.elementAt(lineCount),
            (String) lines.elementAt(lineCount));
        list.add(entry);
      }

      m_cagent.respond(transact);
    }
    catch (Exception ex)
    {
      m_cagent.respond(transact, asysTransact.RCODE_ERROR, 108,
        "Exception reading text file (%1).", ex.getMessage());
    }
  }

  /**
   * Handle the upload file command.
   * 
   * @param transact  the command just received
   */
  private void handleUploadFile(asysTransact transact)
  {
    transact.m_type = 0;

    // If an error occurred before we got here, just return.
    if (transact.m_rCode != 0)
    {
      m_cagent.respond(transact);
      return;
    }

    m_cagent.respond(transact);
  }

  /**
   * Handle the get servers command.
   * 
   * @param transact   the command just received
   */
  private void handleServers(asysTransact transact)
  {
    asysParmList list = new asysParmList();
    asysParmNameValue nameValue = null;
    transact.m_data = list;

    for (int i=0; i < m_cagent.m_servers.size(); i++)
    {
      Hashtable server = (Hashtable) m_cagent.m_servers.elementAt(i);
      String addr = (String) server.get("address");
      String name = (String) server.get("name");
      // A server without a name gets a placeholder from its 1-based position, so an unnamed third
      // entry becomes "$NAME$3".
      if ((name != null) && (name.length() > 0))
        nameValue = new asysParmNameValue(name, addr);
      else
        nameValue = new asysParmNameValue("$NAME$" + Integer.toString((i + 1)), addr);
      list.add(nameValue);
    }
    m_cagent.respond(transact);
  }

  /**
   * Handle the get activity command.
   * 
   * @param transact   the command
   */
  private void handleActivity(asysTransact transact)
  {
    asysParmHashtable data = new asysParmHashtable();

    // What is our own address?
    data.setValue("address", m_cagent.m_localAgents.getOurTarget());

    // What config file are we using right now?
    data.setValue("cfgfile", m_cagent.m_cfgFile);

    // How many transactions have we processed so far?
    int trans = m_cagent.m_localAgents.getTransCount();
    data.setValue("transcount", Integer.toString(trans));

    transact.m_data = data;
    m_cagent.respond(transact);
  }

  /**
   * Handle the change password command.
   * 
   * @param transact   the command just received
   */
  private void handleChPswd(asysTransact transact)
  {
    asysParmNameValue parm = (asysParmNameValue) transact.m_parm;
    // m_pswd is non-null here because handleCmd always runs checkPswd first. m_name is the user
    // and m_value the new password.
    int ret = m_pswd.update(parm.m_name, parm.m_value);

    if (ret != 0)
      m_cagent.respond(transact, asysTransact.RCODE_ERROR, 113,
          "An internal error (ErrCode=%1, %2) occurred updating the " +
          "operator password.",
          Integer.toString(m_pswd.getLastErrorCode()), m_pswd.getLastErrorMsg());
    else
      m_cagent.respond(transact);
  }

  /**
   * Handle the transaction count command, which does NOT
   * validate the password.
   * 
   * @param transact   the command just received
   */
  private void handleGetTransCount(asysTransact transact)
  {
    asysParmNameValue parm = new asysParmNameValue();
    parm.m_name = Integer.toString(m_cagent.m_localAgents.getTransCount());
    transact.m_data = parm;
    m_cagent.respond(transact);
  }

  /**
   * Handle the get license info command.
   * 
   * @param transact   the command just received
   */
  private void handleLicenseInfo(asysTransact transact)
  {
    asysParmList list = m_cagent.m_licManager.retrieve();
    transact.m_data = list;
    m_cagent.respond(transact);
  }

  /**
   * Handle the get license status command.
   * 
   * @param transact   the command just received
   */
  private void handleLicenseStatus(asysTransact transact)
  {
    asysParmNameValue nameValue = m_cagent.m_licManager.retrieveLicenseStatus();
    transact.m_data = nameValue;
    m_cagent.respond(transact);
  }

  // Check whether the file can be read as Unicode.
  private boolean isUnicode(String szFile)
  {
    boolean blnUnicode = true;
    FileInputStream reader = null;
    try
    {
      reader = new FileInputStream(szFile);

      // a Unicode (UTF-16) file starts with its byte order mark
      int b1 = reader.read(), b2 = reader.read();
      // FE FF marks big-endian and FF FE little-endian. A file shorter than two bytes reads -1 and
      // counts as not Unicode, as does a file that cannot be opened.
      blnUnicode = (b1 == 0xFE && b2 == 0xFF) || (b1 == 0xFF && b2 == 0xFE);
      reader.close();
    }
    catch(Exception ex)
    {
      blnUnicode = false;
      if (reader != null)
      {
        try { reader.close(); }
        catch (Exception ex1) { }
      }
    }
    return blnUnicode;
  }
  
  /**
   * Handle the get external passwords command.
   * 
   * @param transact   the command just received
   */
  private void handleGetExtPswds(asysTransact transact)
  {
    Hashtable all = m_pswd.list();
    if (all == null)
    {
      m_cagent.respond(transact, asysTransact.RCODE_ERROR, 119,
          "An internal error (ErrCode=%1, %2) occured getting the external " +
          "encrypted passwords.", Integer.toString(m_pswd.getLastErrorCode()),
          m_pswd.getLastErrorMsg());
      return;
    }

    asysParmList list = new asysParmList();
    transact.m_data = list;
    Enumeration keys = all.keys();
    while (keys.hasMoreElements())
    {
      String passkey = (String) keys.nextElement();
      // Keys starting with "$$" are external passwords. handleGetPswds returns exactly the other
      // keys, so the two lists split the store.
      if (passkey.startsWith("$$"))
      {
        String pswd = (String) all.get(passkey);
        asysParmNameValue nameValue = new asysParmNameValue(passkey, pswd);
        list.add(nameValue);
      }
    }
    m_cagent.respond(transact);
  }

  /**
   * Handle the get passwords command.
   * 
   * @param transact   the command just received
   */
  private void handleGetPswds(asysTransact transact)
  {
    Hashtable all = m_pswd.list();
    if (all == null)
    {
      m_cagent.respond(transact, asysTransact.RCODE_ERROR, 119,
          "An internal error (ErrCode=%1, %2) occured getting the external " +
          "encrypted passwords.", Integer.toString(m_pswd.getLastErrorCode()),
          m_pswd.getLastErrorMsg());
      return;
    }

    asysParmList list = new asysParmList();
    transact.m_data = list;
    Enumeration keys = all.keys();
    while (keys.hasMoreElements())
    {
      String passkey = (String) keys.nextElement();
      if (!passkey.startsWith("$$"))
      {
        String pswd = (String) all.get(passkey);
        asysParmNameValue nameValue = new asysParmNameValue(passkey, pswd);
        list.add(nameValue);
      }
    }
    m_cagent.respond(transact);
  }
  
  /**
   * Handle the add external password command.
   * 
   * @param transact   the command just received
   */
  private void handleAddExtPswd(asysTransact transact)
  {
    asysParmNameValue parm = (asysParmNameValue) transact.m_parm;
    StringBuffer pswd = new StringBuffer();

    // getPswd only probes for existence: 0 means update, 105 means create, and anything else is an
    // error. All failures use code 118.
    int ret = m_pswd.getPswd(parm.m_name, pswd);
    if (ret == 0)
    {
      ret = m_pswd.update(parm.m_name, parm.m_value);
      if (ret != 0)
        m_cagent.respond(transact, asysTransact.RCODE_ERROR,
            118,
            "An internal error (ErrCode=%1, %2) occured adding or " +
            "updating an external encrypted password.",
            Integer.toString(m_pswd.getLastErrorCode()),
            m_pswd.getLastErrorMsg());
      else
        m_cagent.respond(transact);
    }
    else if (ret == 105)// password does not exist yet
    {
      ret = m_pswd.create(parm.m_name, parm.m_value);
      if (ret != 0)
        m_cagent.respond(transact, asysTransact.RCODE_ERROR,
            118,
            "An internal error (ErrCode=%1, %2) occured adding or " +
            "updating an external encrypted password.",
            Integer.toString(m_pswd.getLastErrorCode()),
            m_pswd.getLastErrorMsg());
      else
        m_cagent.respond(transact);
    }
    else
    {
      m_cagent.respond(transact, asysTransact.RCODE_ERROR,
          118,
          "An internal error (ErrCode=%1, %2) occured adding or updating " +
          "an external encrypted password.",
          Integer.toString(m_pswd.getLastErrorCode()),
          m_pswd.getLastErrorMsg());
    }
  }

  /**
   * Handle the delete external password command.
   * 
   * @param transact   the command just received
   */
  private void handleDelExtPswd(asysTransact transact)
  {
    asysParmNameValue parm = (asysParmNameValue) transact.m_parm;
    
    // Delete failures reuse code 118 and the add/update message.
    int ret = m_pswd.delete(parm.m_name);
    if (ret != 0)
        m_cagent.respond(transact, asysTransact.RCODE_ERROR,
            118,
            "An internal error (ErrCode=%1, %2) occured adding or " +
            "updating an external encrypted password.",
            Integer.toString(m_pswd.getLastErrorCode()),
            m_pswd.getLastErrorMsg());
      else
        m_cagent.respond(transact);
  }

  /**
   * Handle the get version command.
   * 
   * @param transact   the command just received
   */
  private void handleGetVersion(asysTransact transact)
  {
    asysParmList list = new asysParmList();
    asysParmNameValue nameValue = null;
    transact.m_data = list;

    try
    {
      // Reads the Version attribute from the manifest of the jar holding asysAgent. Any failure,
      // such as classes not loaded from a jar or a missing manifest, is swallowed, and the reply
      // carries whatever entries were already added.
      File jarFile = new File(asysAgent.class.getProtectionDomain().getCodeSource().getLocation().getFile());
      nameValue = new asysParmNameValue("JAR", jarFile.getAbsolutePath());
      list.add(nameValue);
      
      JarFile jar = new JarFile(jarFile);
      Manifest manifest = jar.getManifest();
      jar.close();
      String version = manifest.getMainAttributes().getValue("Version");
      nameValue = new asysParmNameValue("VERSION", version);
      list.add(nameValue);
    }
    catch (Exception ex)
    {
    }
    m_cagent.respond(transact);
  }

  /**
   * Gets an external encrypted password.
   * 
   * @param key   the name of the password, for instance $$FTPPASS
   * 
   * @return String   the value or "" if an error
   */
  public String getExtPassword(String key)
  {
    // Lazy initialization as in checkPswd, but logged, since there is no transaction to answer.
    // Returns "" both on failure and for an unknown key.
    if (m_pswd == null)
    {
      // Create the password class.
      m_pswd = new asysPassword();
      if (m_pswd.getLastErrorCode() != 0)
      {
        m_cagent.m_baseLog.logMessage(120,
            "Error loading or initializing the password control class " +
            "(ErrCode=%1, %2).  The server cannot completely start until " +
            "the problem is resolved.",
            Integer.toString(m_pswd.getLastErrorCode()),
            m_pswd.getLastErrorMsg());
        m_pswd = null;
        return("");
      }
      if (m_pswd.setPasswordFile("xsyscontrol") != 0)
      {
        m_cagent.m_baseLog.logMessage(120,
            "Error loading or initializing the password control class " +
            "(ErrCode=%1, %2).  The server cannot completely start until " +
            "the problem is resolved.",
            Integer.toString(m_pswd.getLastErrorCode()),
            m_pswd.getLastErrorMsg());
        m_pswd = null;
        return("");
      }
    }

    Hashtable all = m_pswd.list();
    if (all == null)
    {
      m_cagent.m_baseLog.logMessage(119,
          "An internal error (ErrCode=%1, %2) occured getting the external " +
          "encrypted passwords.", Integer.toString(m_pswd.getLastErrorCode()),
          m_pswd.getLastErrorMsg());
      return("");
    }

    String pswd = (String) all.get(key);
    if (pswd == null)
      pswd = "";

    return(pswd);
  }
  
  /**
   * Gets an external encrypted password.
   * 
   * @param key   the name of the password, for instance $$FTPPASS
   * @param err   receives the error code and message on failure
   * 
   * @return String   the value or null if error
   */
  public String getExtPassword(String key, StringBuffer err)
  {
    if (m_pswd == null)
    {
      // Create the password class.
      m_pswd = new asysPassword();
      if (m_pswd.getLastErrorCode() != 0)
      {
        err.append(m_pswd.getLastErrorCode() + ":" + m_pswd.getLastErrorMsg());
        m_pswd = null;
        return(null);
      }
      if (m_pswd.setPasswordFile("xsyscontrol") != 0)
      {
        err.append(m_pswd.getLastErrorCode() + ":" + m_pswd.getLastErrorMsg());
        m_pswd = null;
        return(null);
      }
    }

    Hashtable all = m_pswd.list();
    if (all == null)
    {
      err.append(m_pswd.getLastErrorCode() + ":" + m_pswd.getLastErrorMsg());
      return(null);
    }

    // Null is also returned for an unknown key. In that case err stays empty, which tells it apart
    // from a failure.
    String pswd = (String) all.get(key);

    return(pswd);
  }
}
