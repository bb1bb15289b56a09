package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

/** This class encapsulates a single authorization manager entry */
public class asysAdmAuthMngr extends asysApiBase
{
  private int m_op;

  public String m_id;
  public String m_descr;
  public String m_details;
  public String m_adminModule;
  public Vector m_props = new Vector();
  public Vector m_propVals = new Vector();
  public String m_authMngrClassId;
  public String m_icon;

  public asysAdmAuthMngr(asysConnectBase connect)
  {
    setConnect(connect);
  }

  // Class specific methods

  /** Retrieve list of properties from authorization manager
      @param thruEngine Asys engine through which call is issued
    */
  public int retrieveProperties(String thruEngine)
  {
    // Retrieve authorization manager properties
    m_op = 1;

    // Clearing before the request keeps the two lists in step and free of earlier results, even if
    // the request fails.
    m_props.clear();
    m_propVals.clear();

    asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable parms = createParm(transact, thruEngine, asysCmnd.NATIVE_FORWARDAUTH);
    parms.setValue("id", m_id);
    // Request 1000 is a generic call; the "info" command selects the property listing.
    parms.setValue("authcmd", "info");
    return xmit(transact);
  }

  // Implement ...

  /** Processes the XML response to a request */
  public int xmitResponse(asysTransact transact)
  {
    if (transact.m_rCode != 0)
    {
      setLastError(transact.m_errMsg, transact.m_reason1, transact.m_reason2);
    }
    else if (m_op == 1)
    {
      // Process authorization manager properties
      asysParmResult res = (asysParmResult) transact.m_data;
      for (int i = 0; i < res.count(); i++)
      {
        asysParmVector row = res.get(i);
        // Names and values go into parallel lists, so index i in m_props pairs with index i in
        // m_propVals.
        m_props.addElement(row.get(0));
        m_propVals.addElement(row.get(1));
      }
    }
    return transact.m_rCode;
  }

  // abstract overrides ...

  /** Returns a named field value */
  public String getField(String fname)
  {
    if (fname.equals("ID")) return m_id;
    else if (fname.equals("DESCR")) return m_descr;
    else if (fname.equals("DETAILS")) return m_details;
    else if (fname.equals("ADMINMODULE")) return m_adminModule;
    else return "";
  }
  
  /** Returns the number of elements for a collected field name */
  public int getFieldCount(String fname)
  {
    // Both names report the names list's size, which holds only while the two lists grow together.
    if (fname.equals("PROP") || fname.equals("PROPVALUE")) return m_props.size();
    else return 0;
  }

  /** Returns the value of a collected field at specified index */
  public String getField(String fname, int index)
  {
    if (fname.equals("PROP"))
    {
      // An index outside the range yields the text "Index out of bounds" instead of an exception,
      // so callers must check against getFieldCount.
      if (index >= 0 && index < m_props.size()) return (String) m_props.elementAt(index);
      else return "Index out of bounds";
    }
    else if (fname.equals("PROPVALUE"))
    {
      if (index >= 0 && index < m_propVals.size()) return (String) m_propVals.elementAt(index);
      else return "Index out of bounds";
    }
    else return "";
  }
}
