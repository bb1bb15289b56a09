package com.melrelix.apis.notify;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

/**
 * This class executes an alert
 */

public class asysUsrNotify extends asysApiBase
{
  private int m_op;
  private asysWebMsg m_wMsg = null;
  /**
   * The five cache vectors are created together, lazily, by createCache, so one null check covers
   * all of them.
   */
  private Vector m_cachedParms;
  private Vector m_cachedVals;
  private Vector m_cachedUsers;
  private Vector m_cachedGroups;
  private Vector m_cachedDirect;

  // Constructor
  public asysUsrNotify(asysConnectBase c, asysWebMsg wMsg)
  {
    super();
    setConnect(c);
    m_wMsg = wMsg;
  }

  /**
   * allows caller to publish a notify
   *@param adapter A unique identifier for back end coordination with
   * the engine.
   *@param notifyId A String representing the alert id to launch
   *@param parms A Vector of String objects representing the
   * variable names
   *@param vals A Vector of String objects representing the
   * values of variables
   *@return The return code (0 = success).
   */

  public int execute(String adapter, String notifyId, Vector parms, Vector vals)
  {
     // With no direct addresses, users or groups, the request carries only the notify id and
     // variables.
     return execute(adapter, notifyId,new Vector(),new Vector(), new Vector(),parms, vals);
  }

  /**
   * allows caller to publish a notify
   *@param adapter A unique identifier for back end coordination with
   * the engine.
   *@param notifyId A String representing the alert id to
   * launch
   *@param notifyIds A Vector of String objects representing the
   * addresses to publish to directly
   *@param userIds A Vector of String objects representing the
   * users to publish to
   *@param groupIds A Vector of String objects representing the
   * groups to publish to
   *@param parms A Vector of String objects representing the
   * variable names
   *@param vals A Vector of String objects representing the
   * values of variables
   *@return The return code (0 == success).
   */
  public int execute(String adapter, String notifyId,
                     Vector notifyIds, Vector userIds, Vector groupIds,
	             Vector parms, Vector vals
		    )
  {
    asysParmNameValue nv;
    asysParmHashtable p;
    asysParmList l;
    // create the asysTransact object
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    p = createParm(t,adapter,asysCmnd.NOTIFY_USR_NOTIFY);

    // Set before the variables, so a variable named "notifyid" replaces this value.
    p.setValue("notifyid",notifyId);
    // The vals vector must be at least as long as parms; a shorter one throws
    // ArrayIndexOutOfBoundsException, and extra values are ignored.
    for (int i = 0 ; i < parms.size() ; i++)
    {
      // A repeated variable name keeps only its last value.
      p.setValue((String)parms.elementAt(i),(String)vals.elementAt(i));
    }
    // All recipients go in one list, direct addresses first, then users, then groups; the value of
    // each entry tells the kind.
    l = new asysParmList();
    // recipient kind: 1 = direct address, 2 = user, 3 = group
    for (int i = 0 ; i<notifyIds.size() ; i++)
    {
      nv = new asysParmNameValue();
      nv.m_name = (String) notifyIds.elementAt(i);
      nv.m_value = "1";
      l.add(nv);
    }
    for (int i = 0 ; i<userIds.size() ; i++)
    {
      nv = new asysParmNameValue();
      nv.m_name = (String) userIds.elementAt(i);
      nv.m_value = "2";
      l.add(nv);
    }
    for (int i = 0 ; i<groupIds.size() ; i++)
    {
      nv = new asysParmNameValue();
      nv.m_name = (String) groupIds.elementAt(i);
      nv.m_value = "3";
      l.add(nv);
    }
    // The recipient list is sent as data, separate from the parameters built by createParm.
    t.m_data = l;
    return (xmit(t));
  }

  /**
   * Adds a variable name and value pair to be passed in a published
   * notify.
   *@param parm name of the variable.
   *@param value value of the variable.
   */
  public void addParm(String parm, String value)
  {
	// Every public cache method calls createCache first, so the vectors are never null when used.
	createCache();
	m_cachedParms.addElement(parm);
	m_cachedVals.addElement(value);
  }

  /**
   * Adds a user to be sent the notify message
   *@param user the user id to which the notification should be sent.
   */
  public void addUser(String user)
  {
	createCache();
	m_cachedUsers.addElement(user);
  }

  /**
   * Adds a group to be sent the notify message
   *@param group the group id to which the notification should be sent.
   */
  public void addGroup(String group)
  {
	createCache();
	m_cachedGroups.addElement(group);
  }

  /**
   * Adds an e-mail or other address to be sent the notify message
   *@param addr the address to which the notification should be sent.
   */
  public void addAddress(String addr)
  {
	createCache();
	m_cachedDirect.addElement(addr);
  }

  /**
   * Clears the cached parm name value pairs and list of recipients.
   */
  public void clear()
  {
	// Clearing also builds the cache, so clear on a fresh object just leaves it empty.
	createCache();
	m_cachedParms.clear();
	m_cachedVals.clear();
	m_cachedUsers.clear();
	m_cachedGroups.clear();
	m_cachedDirect.clear();
  }

  /**
   * Sends the notification in a message according to the cached items.
   *@param adapter A unique identifier for back end coordination with
   * the engine.
   *@param notifyId the notify id that should be used to form the
   * message.
   *@return The return code (0 == success).
   */
  public int send(String adapter, String notifyId)
  {
	// The cache is passed as is and not cleared afterwards, so a second send repeats the same
	// recipients and variables unless clear is called.
	createCache();
	return(execute(adapter, 
		notifyId,
		m_cachedDirect,
		m_cachedUsers,
		m_cachedGroups,
		m_cachedParms,
		m_cachedVals));
  }

  /**
   * creates internal cache, if there is not one.
   */
  private void createCache()
  {
    if (m_cachedParms == null)
    {
      m_cachedParms  = new Vector();
      m_cachedVals   = new Vector();
      m_cachedUsers  = new Vector();
      m_cachedGroups = new Vector();
      m_cachedDirect = new Vector();
    }
  }

  /**
   * Parses the responses xml (or parm list) and fills in data accordingly.
   *
   *@param t a response object from the server.
   */
   public int xmitResponse(asysTransact t)
   {
    // A successful reply carries no data to keep, so nothing is read from it.
    if (t.m_rCode != 0)
      setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
    else if (m_op == 1)
    {
    }

    return(t.m_rCode);
   }

  /**
   *   Retrieves a message from the message web module.
   */
  private String webMsg(String p, String m)
  {
    if (m_wMsg != null)
      return(m_wMsg.getMsg(p,m));
    else
      return (m);
  }

}
