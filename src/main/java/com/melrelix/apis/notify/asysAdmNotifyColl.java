package com.melrelix.apis.notify;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

/**
 * This class is the API object for the admNotifyColl command.
 *
 *   Sample Usage:	asysAdmNotifyColl notifies = new asysAdmNotifyColl(pConn,false,null);
 *	 		notifies.retrieve(pEngine);
 */

public class asysAdmNotifyColl extends asysApiBase
{
  /**
   * Records which request is outstanding so xmitResponse knows how to read the reply; only the
   * value 1 is used here.
   */
  private int m_op;
  private asysWebMsg m_wMsg = null;
  /**
   * Holds asysAdmNotify objects, replaced on each successful retrieve.
   */
  public Vector m_notifys = new Vector();

  // Constructor
  public asysAdmNotifyColl(asysConnectBase c, boolean saveOrg, asysWebMsg wMsg)
  {
    super();
    setConnect(c);
    m_saveOrg = saveOrg;
    m_wMsg = wMsg;
  }


  /**
   * Retrieve is called by the GUI to retrieve all alerts for
   * the engine defined .
   *@param engine the name of the engine.
   *@return The return code (0 = success).
   */
  public int retrieve(String engine)
  {
    // create the asysTransact object
    m_op = 1;
    // Row columns 2 through 11 map to the notify fields in xmitResponse, so a change to the
    // request must keep that column order.
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
    createParm(t,engine,asysCmnd.NOTIFY_ADM_GETNOTIFYS);
    return (xmit(t));
  }


  /**
   * Parses the responses xml (or parm list) and fills in data accordingly.
   *
   *@param t a response object from the server.
   */
   public int xmitResponse(asysTransact t)
   {
    if (t.m_rCode != 0)
      setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
    else
    {
      if (m_op == 1)
      {
	// The old list is cleared only on success; on an error the previous entries stay in place.
	m_notifys.removeAllElements();
	asysParmResult res = (asysParmResult) t.m_data;
	for(int i=0; i < res.count(); i++)
	{
	  asysParmVector row = res.get(i);
	  asysAdmNotify n = new asysAdmNotify(getConnect(), m_wMsg);
          // Each column is cast to String, so a row with a non-String value in these positions
          // throws ClassCastException.
          n.m_notifyId = row.get(2);
          n.m_descr = row.get(3);
          n.m_component = row.get(4);
	  n.m_subject = row.get(5);
	  n.m_body = row.get(6);
          n.m_adminSClass = row.get(7);
	  n.m_repeatCount = row.get(8);
	  n.m_repeatInterval = row.get(9);
          n.m_historyFlg = row.get(10);	
          n.m_errorFlg = row.get(11);	
	  m_notifys.addElement(n);
	}
      }
    }
    // The raw response is kept whether or not the request failed.
    if (m_saveOrg)
      m_xmlData = t.m_orgData;

    return(t.m_rCode);

   }


  /**
   * Linear search by id; returns null when no entry matches or the list is empty.
   */
  public asysAdmNotify findNotify(String id)
  {
    asysAdmNotify ret = null;

    for(int i=0; i< m_notifys.size(); i++)
    {
      ret = (asysAdmNotify) m_notifys.elementAt(i);
      // An entry with a null id throws NullPointerException here.
      if (ret.m_notifyId.equals(id))
	break;
      ret = null;
    }

    return(ret);
  }

    /**
     * getCollCount returns the number of notifications in the collection.
     *@return the number of notifications in the collection
     */
  public int getCollCount()
  {
    return(m_notifys.size());
  }

    /**
     * getCollObject gets the asysApiBase object at the specified index .
     *@param index the index of the object.
     *@return The asysApiBase object at the specified index.
     */
  public asysApiBase getCollObject(int index)
  {
    // Out-of-range indexes return null instead of throwing.
    if ( (index <0) || (index >= m_notifys.size()) )
      return(null);
    else
      return((asysApiBase)m_notifys.elementAt(index));
  }
}
