/*
 * Requests name/value attribute lists from an engine and keeps each row as an asysAdmAttr in
 * m_attrs. The event-class methods pass engine to createParm, while the configuration methods pass
 * cfgEngine and send the engine, manager, post-processor or class id as a parameter. Each request
 * sets m_op to 1, 2 or 3 and returns the result of xmit. xmitResponse reads all three the same
 * way, taking column 2 as the name and column 3 as the value of each row. getAttrValue then looks
 * names up in the list without regard to case.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

/** This class encapsulates a set of attributes */
public class asysAdmAttrColl extends asysApiBase
{
  /**
   * Set by each retrieve method; any value other than 1, 2 or 3 would make xmitResponse skip the
   * reply rows.
   */
  private int m_op;

  /**
   * Holds asysAdmAttr objects in reply order; each retrieve adds to it without clearing it.
   */
  public Vector m_attrs = new Vector();

  public asysAdmAttrColl(asysConnectBase connect, boolean saveOrg)
  {
    setConnect(connect);

    // When true, the raw reply is kept in m_xmlData after every response, success or not.
    m_saveOrg = saveOrg;
  }

  public int retrieveEClassAttrs(String engine, String classid)
  {
    // Retrieve event class attributes
    m_op = 1;

    asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable parms = createParm(transact, engine, asysCmnd.NATIVE_ADM_GETECLASSATTRS);
    parms.setValue("classid", classid);
    return xmit(transact);
  }

  public int retrieveEClassRestricts(String engine, String classid)
  {
    // Retrieve event class restrictions
    m_op = 2;

    asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable parms = createParm(transact, engine, asysCmnd.NATIVE_ADM_GETECLASSRSTS);
    parms.setValue("classid", classid);
    return xmit(transact);
  }

  public int retrieveFieldTypeList(String engine, String fieldid)
  {
    // Retrieve field type list
    m_op = 3;

    asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable parms = createParm(transact, engine, asysCmnd.NATIVE_ADM_GETEFLDTYPELIST);
    parms.setValue("fieldid", fieldid);
    return xmit(transact);
  }

  /**
   * The target engine goes in the engineid parameter, while cfgEngine is the engine handed to
   * createParm.
   */
  public int retrieveEngineAttrs(String cfgEngine, String engine)
  {
    // Retrieve engine attributes
    m_op = 1;

    asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable parms = createParm(transact, cfgEngine, asysCmnd.NATIVE_CFGADM_GETENGINEATTRS);
    parms.setValue("engineid", engine);
    return xmit(transact);
  }

  public int retrieveAuthMngrAttrs(String cfgEngine, String authmngr)
  {
    // Retrieve authorization manager attributes
    m_op = 1;

    asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable parms = createParm(transact, cfgEngine, asysCmnd.NATIVE_CFGADM_GETAUTHMNGRATTRS);
    parms.setValue("authmngrid", authmngr);
    return xmit(transact);
  }

  public int retrievePostProcAttrs(String cfgEngine, String postproc)
  {
    // Retrieve postproc attributes
    m_op = 1;

    asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable parms = createParm(transact, cfgEngine, asysCmnd.NATIVE_CFGADM_GETPOSTPROCATTRS);
    parms.setValue("postprocid", postproc);
    return xmit(transact);
  }

  public int retrieveEngineClassAttrs(String cfgEngine, String cls)
  {
    // Retrieve engine class attributes
    m_op = 1;

    asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable parms = createParm(transact, cfgEngine, asysCmnd.NATIVE_CFGADM_GETENGINECLASSATTRS);
    parms.setValue("clsid", cls);
    return xmit(transact);
  }

  public int retrieveAuthMngrClassAttrs(String cfgEngine, String cls)
  {
    // Retrieve authorization manager class attributes
    m_op = 1;

    asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable parms = createParm(transact, cfgEngine, asysCmnd.NATIVE_CFGADM_GETAUTHMNGRCLASSATTRS);
    parms.setValue("clsid", cls);
    return xmit(transact);
  }

  public int retrievePostProcClassAttrs(String cfgEngine, String cls)
  {
    // Retrieve postproc class attributes
    m_op = 1;

    asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable parms = createParm(transact, cfgEngine, asysCmnd.NATIVE_CFGADM_GETPOSTPROCCLASSATTRS);
    parms.setValue("clsid", cls);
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
    else if (m_op == 1 || m_op == 2 || m_op == 3)
    {
      // Each reply row adds one attribute, so a name returned twice is stored twice.
      asysParmResult res = (asysParmResult) transact.m_data;
      for (int i = 0; i < res.count(); i++)
      {
        asysParmVector row = res.get(i);

        asysAdmAttr attr = new asysAdmAttr(getConnect());
        attr.m_attr = row.get(2);
        attr.m_val  = row.get(3);
        m_attrs.addElement(attr);
      }
    }

    if (m_saveOrg)
      m_xmlData = transact.m_orgData;

    return transact.m_rCode;
  }

  // asysApiBase abstract methods ...

  /** returns the count of items in the collection */
  public int getCollCount()
  {
    return m_attrs.size();
  }

  /** returns the collected item at specified index */
  public asysApiBase getCollObject(int index)
  {
    // Out-of-range indexes return null; getAttrValue stays within range, so its cast never sees
    // null.
    if (index >= 0 && index < m_attrs.size())
      return (asysApiBase)m_attrs.elementAt(index);
    else
      return null;
  }

  /** Locates attribute */
  public String getAttrValue(String name, String def)
  {
    // Search
    for (int i = 0; i < getCollCount(); i++)
    {
      asysAdmAttr attr = (asysAdmAttr) getCollObject(i);
      // Case is ignored and the first match wins: with rows (Port, 80) and (PORT, 81),
      // getAttrValue("port", "0") returns "80".
      if (attr.m_attr.equalsIgnoreCase(name))
      {
        return attr.m_val;
      }
    }
    // When no row matches, including on an empty list, the caller's default is returned unchanged,
    // even if it is null.
    return def;
  }
}
