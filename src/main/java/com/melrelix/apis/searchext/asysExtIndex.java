/*
 * Holds the settings of one external index and turns calls on it into engine command transactions.
 * These create, update, delete, enable or automap the index, and add, remove or reorder its fields
 * and attributes. Each request method records the engine id and an m_op code before sending.
 * xmitResponse branches on that code: it leaves state alone for plain commands (1) and refills one
 * cached list for each retrieve code from 2 to 7. Field and attribute changes refetch their list
 * after a successful send, the getters read fixed column positions from the cached rows, and copy
 * and paste move only the scalar settings.
 */
package com.melrelix.apis.searchext;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

public class asysExtIndex extends asysApiBase
{
  /**
   * Selects how xmitResponse handles the next reply: 1 stores nothing, and 2 to 7 each refill one
   * cached list; each request method sets it before sending.
   */
  private int m_op;
  /**
   * Optional localized message source; when null, validation errors use the text exactly as given
   * (see webMsg).
   */
  private asysWebMsg m_wMsg = null;

  public String m_engineId = "";
  public String m_indexId = "";
  public String m_descr = "";
  public String m_userSClass = "";
  public String m_adminSClass = "";
  /**
   * Sent as-is by enableIndex, then flipped locally between 0 and 1 after a successful send.
   */
  public int m_nStatus = 0;
  public String m_PHP = "";
  public String m_WorkSpace = "";
  public String m_WSProfile = "";
  public int m_nUseWSProfile = 0;
  public String m_searchValidationModule = "";
  /**
   * Rows from retrieveFields, one asysParmVector per field, read by the getField* accessors by
   * column position.
   */
  public Vector m_fieldIds = new Vector();
  public Vector m_attrs = new Vector();
  public Vector m_attrNames = new Vector();
  public Vector m_gatewayAttrNames = new Vector();
  /**
   * Rows from retrieveProfileProperties; column 0 holds the name matched by
   * getProfileProperty(String).
   */
  public asysParmList m_AvailableProfileProperties = new asysParmList();
  /**
   * Flat list filled by retrieveProfiles and read as pairs; the second element of each pair is
   * what getProfile returns.
   */
  public Vector m_vAvailableProfiles = new Vector();

  public asysExtIndex(asysConnectBase c, asysWebMsg wMsg)
  {
    setConnect(c);
    m_wMsg = wMsg;
  }

  /**
   * Checks the id and description before anything is sent; a null, empty or whitespace-only value
   * sets a localized error and returns 3 without contacting the engine. Otherwise returns the xmit
   * result, where 0 is the value the other methods treat as success.
   */
  public int create(String engine)
  {
    m_engineId = engine;
    m_op = 1;
    if (m_indexId == null || m_indexId.trim().length() == 0) {
      String error = webMsg("ext.edit", "Invalid Index Id");
      setLastError(error);
      return 3;
    }
    if (m_descr == null || m_descr.trim().length() == 0) {
      String error = webMsg("ext.edit", "Invalid Description");
      setLastError(error);
      return 3;
    }

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.EXT_ADM_ADDEXTINDEX);
    p.setValue("indexid", m_indexId);
    p.setValue("descr", m_descr);
    p.setValue("usersclass", m_userSClass);
    p.setValue("adminsclass", m_adminSClass);
    p.setValue("php", m_PHP);
    p.setValue("workspace", m_WorkSpace);
    p.setValue("wsprofile", m_WSProfile);
    p.setValue("searchvalidationmodule", m_searchValidationModule);
    return xmit(t);
  }

  /**
   * Same checks and parameters as create. Blank PHP and workspace values, including null, are
   * first reset to the empty string, so those parameters are never set from null; create sends
   * them unchanged.
   */
  public int update(String engine)
  {
    m_engineId = engine;
    m_op = 1;
    if (m_indexId == null || m_indexId.trim().length() == 0) {
      String error = webMsg("ext.edit", "Invalid Index Id");
      setLastError(error);
      return 3;
    }
    if (m_descr == null || m_descr.trim().length() == 0) {
      String error = webMsg("ext.edit", "Invalid Description");
      setLastError(error);
      return 3;
    }
    if (m_PHP == null || m_PHP.trim().length() == 0) {
      m_PHP = "";
    }
    if (m_WorkSpace == null || m_WorkSpace.trim().length() == 0) {
      m_WorkSpace = "";
    }

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.EXT_ADM_UPDEXTINDEX);
    p.setValue("indexid", m_indexId);
    p.setValue("descr", m_descr);
    p.setValue("usersclass", m_userSClass);
    p.setValue("adminsclass", m_adminSClass);
    p.setValue("php", m_PHP);
    p.setValue("workspace", m_WorkSpace);
    p.setValue("wsprofile", m_WSProfile);
    p.setValue("searchvalidationmodule", m_searchValidationModule);
    return xmit(t);
  }

  /**
   * Sends only the index id with no local check, so an empty m_indexId goes to the engine as it
   * is.
   */
  public int delete(String engine)
  {
    m_engineId = engine;
    m_op = 1;

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.EXT_ADM_DELEXTINDEX);
    p.setValue("indexid", m_indexId);
    return xmit(t);
  }

  public int retrieveFields(String engine)
  {
    m_engineId = engine;
    m_op = 2;

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.EXT_ADM_GETEXTINDEXFIELDS);
    p.setValue("indexid", m_indexId);
    return xmit(t);
  }

  public int retrieveAttrs(String engine)
  {
    m_engineId = engine;
    m_op = 3;

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.EXT_ADM_GETEXTINDEXATTRS);
    p.setValue("indexid", m_indexId);
    return xmit(t);
  }

  /**
   * Asks for attribute names across the whole engine, so no index id is sent; the reply fills
   * m_attrNames.
   */
  public int retrieveIndexAttrNames(String engine)
  {
    m_engineId = engine;
    m_op = 4;

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    createParm(t, engine, asysCmnd.EXT_ADM_GETEXTINDEXATTRNAMES);
    return xmit(t);
  }

  /**
   * Like retrieveIndexAttrNames, but for the gateway attribute names, which are stored in
   * m_gatewayAttrNames.
   */
  public int retrieveGatewayAttrNames(String engine)
  {
    m_engineId = engine;
    m_op = 5;

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    createParm(t, engine, asysCmnd.EXT_ADM_GETEXTENGINEATTRNAMES);
    return xmit(t);
  }

  /**
   * Lists the profiles for the current PHP and workspace settings; the reply is stored flat in
   * m_vAvailableProfiles.
   */
  public int retrieveProfiles(String engine)
  {
    m_engineId = engine;
    m_op = 6;

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.EXT_GETEXTPROFILES);
    p.setValue("php", m_PHP);
    p.setValue("workspace", m_WorkSpace);
    return xmit(t);
  }

  /**
   * The property list is cleared before the check, so choosing the "--None--" profile leaves it
   * empty; in that case nothing is sent and 0 is returned.
   */
  public int retrieveProfileProperties(String engine)
  {
    m_engineId = engine;
    m_AvailableProfileProperties.clear();
    if (m_WSProfile.equals("--None--"))
      return 0;

    m_op = 7;

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.EXT_GETEXTPROFILEPROPS);
    p.setValue("php", m_PHP);
    p.setValue("workspace", m_WorkSpace);
    p.setValue("wsprofile", m_WSProfile);
    return xmit(t);
  }

  /**
   * Requires a non-blank field id and map, else returns 3 with an error. It then normalizes size
   * and type before sending and, on success, refetches all fields so m_fieldIds includes the new
   * row.
   */
  public int addField(String engine,
                      String fieldId,
                      String fieldDesc,
                      String fieldMap,
                      int fieldOrder,
                      int fieldSize,
                      int fieldType,
                      String fieldMask,
                      String searchValidationModule)
  {
    m_engineId = engine;
    if (fieldId == null || fieldId.trim().length() == 0) {
      String error = webMsg("ext.editfields", "Invalid Field Id");
      setLastError(error);
      return 3;
    }
    if (fieldMap == null || fieldMap.trim().length() == 0) {
      String error = webMsg("ext.editfields", "Invalid Field Map");
      setLastError(error);
      return 3;
    }

    m_op = 1;

    // A size of zero or below falls back to 64, and a type outside 0 to 3 falls back to 0, so
    // fieldType 5 is sent as "0".
    if (fieldSize <= 0) {
      fieldSize = 64;
    }
    if (fieldType < 0 || fieldType > 3) {
      fieldType = 0;
    }

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.EXT_ADM_ADDEXTINDEXFIELD);
    p.setValue("indexid", m_indexId);
    p.setValue("fieldid", fieldId);
    p.setValue("descr", fieldDesc);
    p.setValue("fieldorder", Integer.toString(fieldOrder));
    p.setValue("fieldmap", fieldMap);
    p.setValue("fieldsize", Integer.toString(fieldSize));
    p.setValue("fieldtype", Integer.toString(fieldType));
    p.setValue("fieldmask", fieldMask);
    p.setValue("searchvalidationmodule", searchValidationModule);
    // If the refetch fails, its code replaces the add's 0, so a nonzero return does not by itself
    // mean the field was not added.
    int ret = xmit(t);
    if (ret == 0) {
      ret = retrieveFields(engine);
    }
    return ret;
  }

  /**
   * Removes a field by id and refetches the field list on success; the field id is not checked
   * locally.
   */
  public int deleteField(String engine, String fieldId)
  {
    m_engineId = engine;
    m_op = 1;

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.EXT_ADM_DELEXTINDEXFIELD);
    p.setValue("indexid", m_indexId);
    p.setValue("fieldid", fieldId);
    int ret = xmit(t);
    if (ret == 0) {
      ret = retrieveFields(engine);
    }
    return ret;
  }

  /**
   * Reorders a field through the update command, passing direction as a decimal string for the
   * engine to interpret, then refetches the fields so the cached order matches.
   */
  public int moveField(String engine, String fieldId, int direction)
  {
    m_engineId = engine;
    m_op = 1;

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.EXT_ADM_UPDEXTINDEXFIELD);
    p.setValue("indexid", m_indexId);
    p.setValue("fieldid", fieldId);
    p.setValue("direction", Integer.toString(direction));
    int ret = xmit(t);
    if (ret == 0) {
      ret = retrieveFields(engine);
    }
    return ret;
  }

  /**
   * Needs a non-blank name, while a null value is sent as the empty string; on success the
   * attribute list is refetched into m_attrs.
   */
  public int addAttr(String engine, String attrname, String attrvalue)
  {
    m_engineId = engine;
    if (attrname == null || attrname.trim().length() == 0) {
      String error = webMsg("ext.editattrs", "Invalid Attribute Name");
      setLastError(error);
      return 3;
    }

    m_op = 1;

    if (attrvalue == null)
      attrvalue = "";

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.EXT_ADM_ADDEXTINDEXATTR);
    p.setValue("indexid", m_indexId);
    p.setValue("attrname", attrname);
    p.setValue("attrvalue", attrvalue);
    int ret = xmit(t);
    if (ret == 0) {
      ret = retrieveAttrs(engine);
    }
    return ret;
  }

  /**
   * Removes an attribute by name and refetches m_attrs on success.
   */
  public int deleteAttr(String engine, String attrname)
  {
    m_engineId = engine;
    m_op = 1;

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.EXT_ADM_DELEXTINDEXATTR);
    p.setValue("indexid", m_indexId);
    p.setValue("attrname", attrname);
    int ret = xmit(t);
    if (ret == 0) {
      ret = retrieveAttrs(engine);
    }
    return ret;
  }

  /**
   * Sends the current m_nStatus, not the new one, and flips the local value only after a 0 result.
   * 0 becomes 1 and any other value becomes 0, so a status of 2 sent successfully ends as 0.
   */
  public int enableIndex(String engine)
  {
    m_engineId = engine;
    m_op = 1;

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.EXT_ADM_ENABLEEXTINDEX);
    p.setValue("indexid", m_indexId);
    p.setValue("status", Integer.toString(m_nStatus));
    int ret = xmit(t);
    if (ret == 0) {
      if (m_nStatus == 0)
        m_nStatus = 1;
      else
        m_nStatus = 0;
    }
    return ret;
  }


  /**
   * Sends the profile, PHP and workspace settings with the index id, then on success refetches the
   * fields so m_fieldIds shows the result.
   */
  public int automapIndex(String engine)
  {
    m_engineId = engine;
    m_op = 1;

    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, engine, asysCmnd.EXT_AUTOMAPEXTINDEX);
    p.setValue("indexid", m_indexId);
    p.setValue("wsprofile", m_WSProfile);
    p.setValue("php", m_PHP);
    p.setValue("workspace", m_WorkSpace);
    int ret = xmit(t);
    if (ret == 0) {
      ret = retrieveFields(engine);
    }
    return ret;
  }

  /**
   * On a nonzero code, the error text and both reasons go to setLastError and no cached list is
   * touched; the code is returned either way.
   */
  public int xmitResponse(asysTransact t)
  {
    if (t.m_rCode != 0)
      setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
    else {
      if (m_op == 1) {
        // only issue single command - no response expected
      } else if (m_op == 2) {
        // retrieve the fields of the index
        m_fieldIds.clear();
        // For codes 2 to 5 the reply data is cast to asysParmResult and copied row by row after
        // the matching list is cleared, so each retrieve replaces its list rather than appending
        // to it.
        asysParmResult res = (asysParmResult)t.m_data;
        for (int i = 0; i < res.count(); ++i) {
          asysParmVector row = res.get(i);
          m_fieldIds.addElement(row);
        }
      } else if (m_op == 3){
        // retrieve the attributes of the index
        m_attrs.clear();
        asysParmResult res = (asysParmResult)t.m_data;
        for (int i = 0; i < res.count(); ++i) {
          asysParmVector row = res.get(i);
          m_attrs.addElement(row);
        }
      } else if (m_op == 4) {
        // retrieve index attribute names
        m_attrNames.clear();
        asysParmResult res = (asysParmResult)t.m_data;
        for (int i = 0; i < res.count(); ++i) {
          asysParmVector row = res.get(i);
          m_attrNames.addElement(row);
        }
      } else if (m_op == 5) {
        // retrieve gateway attribute names
        m_gatewayAttrNames.clear();
        asysParmResult res = (asysParmResult)t.m_data;
        for (int i = 0; i < res.count(); ++i) {
          asysParmVector row = res.get(i);
          m_gatewayAttrNames.addElement(row);
        }
      } else if (m_op == 6) {
        m_vAvailableProfiles.clear();
        // Profile replies arrive as one asysParmVector; a null payload leaves the list empty.
        asysParmVector pv = (asysParmVector)t.m_data;
        if (pv != null) {
          for (int i = 0; i < pv.count(); ++i) {
            m_vAvailableProfiles.addElement(pv.get(i));
          }
        }
      } else if (m_op == 7) {
        m_AvailableProfileProperties.clear();
        // Property replies arrive as an asysParmList whose entries are cast to rows; a null
        // payload leaves the list empty.
        asysParmList res = (asysParmList)t.m_data;
        if (res != null) {
          for (int i = 0; i < res.count(); ++i) {
            asysParmVector row = (asysParmVector)res.get(i);
            m_AvailableProfileProperties.add(row);
          }
        }
      }
    }
    return t.m_rCode;
  }

  public int getFieldCount()
  {
    return m_fieldIds.size();
  }

  /**
   * Field rows keep the id at column 3, then description 4, order 5, map 6, size 7, type 8, mask 9
   * and validation module 10. Each getter returns null for an index outside 0 to
   * getFieldCount()-1.
   */
  public String getFieldId(int idx)
  {
    if (idx >= 0 && idx < m_fieldIds.size()) {
      asysParmVector v = (asysParmVector)m_fieldIds.elementAt(idx);
      return v.get(3);
    }
    return null;
  }

  public String getFieldDesc(int idx)
  {
    if (idx >= 0 && idx < m_fieldIds.size()) {
      asysParmVector v = (asysParmVector)m_fieldIds.elementAt(idx);
      return v.get(4);
    }
    return null;
  }

  public String getFieldOrder(int idx)
  {
    if (idx >= 0 && idx < m_fieldIds.size()) {
      asysParmVector v = (asysParmVector)m_fieldIds.elementAt(idx);
      return v.get(5);
    }
    return null;
  }

  public String getFieldMap(int idx)
  {
    if (idx >= 0 && idx < m_fieldIds.size()) {
      asysParmVector v = (asysParmVector)m_fieldIds.elementAt(idx);
      return v.get(6);
    }
    return null;
  }

  public String getFieldSize(int idx)
  {
    if (idx >= 0 && idx < m_fieldIds.size()) {
      asysParmVector v = (asysParmVector)m_fieldIds.elementAt(idx);
      return v.get(7);
    }
    return null;
  }

  public String getFieldType(int idx)
  {
    if (idx >= 0 && idx < m_fieldIds.size()) {
      asysParmVector v = (asysParmVector)m_fieldIds.elementAt(idx);
      return v.get(8);
    }
    return null;
  }

  public String getFieldMask(int idx)
  {
    if (idx >= 0 && idx < m_fieldIds.size()) {
      asysParmVector v = (asysParmVector)m_fieldIds.elementAt(idx);
      return v.get(9);
    }
    return null;
  }

  public String getFieldValidationModule(int idx)
  {
    if (idx >= 0 && idx < m_fieldIds.size()) {
      asysParmVector v = (asysParmVector)m_fieldIds.elementAt(idx);
      return v.get(10);
    }
    return null;
  }


  public int getAttrCount()
  {
    return m_attrs.size();
  }

  /**
   * Attribute rows keep the name at column 3 and the value at column 4; an out-of-range index
   * gives null.
   */
  public String getAttrName(int idx)
  {
    if (idx >= 0 && idx < m_attrs.size()) {
      asysParmVector v = (asysParmVector)m_attrs.elementAt(idx);
      return v.get(3);
    }
    return null;
  }

  public String getAttrValue(int idx)
  {
    if (idx >= 0 && idx < m_attrs.size()) {
      asysParmVector v = (asysParmVector)m_attrs.elementAt(idx);
      return v.get(4);
    }
    return null;
  }

  /**
   * Profiles are stored in pairs, so six elements give 3 profiles; with an odd count, the last
   * element is not counted.
   */
  public int getProfileCount()
  {
    return m_vAvailableProfiles.size() / 2;
  }

  public String getProfile(int idx)
  {
    // Pair idx starts at element idx*2 and its second element is returned, so getProfile(1) reads
    // element 3.
    if (idx >= 0 && idx < m_vAvailableProfiles.size()/2)
      return (String)m_vAvailableProfiles.elementAt(idx * 2 + 1);
    return null;
  }

  public int getProfilePropertyCount()
  {
    return m_AvailableProfileProperties.count();
  }

  public asysParmVector getProfileProperty(int idx)
  {
    if (idx >= 0 && idx < m_AvailableProfileProperties.count()) {
      return (asysParmVector)m_AvailableProfileProperties.get(idx);
    }
    return null;
  }

  /**
   * Linear search on column 0. v is reset after each miss, so the method returns the first
   * matching row, or null when none matches.
   */
  public asysParmVector getProfileProperty(String profileName)
  {
    asysParmVector v = null;
    for (int i = 0; i < m_AvailableProfileProperties.count(); ++i) {
      v = (asysParmVector)m_AvailableProfileProperties.get(i);
      if (v.get(0).equals(profileName))
        break;
      v = null;
    }
    return v;
  }

  /**
   * Maps upper-case keys to the scalar settings, giving status and the profile flag as decimal
   * strings; an unknown key gives the empty string.
   */
  public String getField(String fname)
  {
    if (fname.equals("INDEXID")) {
      return m_indexId;
    } else if (fname.equals("DESCR")) {
      return m_descr;
    } else if (fname.equals("USERSCLASS")) {
      return m_userSClass;
    } else if (fname.equals("ADMINSCLASS")) {
      return m_adminSClass;
    } else if (fname.equals("PHP")) {
      return m_PHP;
    } else if (fname.equals("WORKSPACE")) {
      return m_WorkSpace;
    } else if (fname.equals("WSPROFILE")) {
      return m_WSProfile;
    } else if (fname.equals("SEARCHVALIDATIONMODULE")) {
      return m_searchValidationModule;
    } else if (fname.equals("STATUS")) {
      return Integer.toString(m_nStatus);
    } else if (fname.equals("USEPROFILE")) {
      return Integer.toString(m_nUseWSProfile);
    }
    return "";
  }

  /**
   * Looks the text up on the given page of the message source, falling back to the text itself
   * when there is no source.
   */
  private String webMsg(String page, String msg)
  {
    if (m_wMsg != null)
      return m_wMsg.getMsg(page, msg);
    return msg;
  }

  /**
   * Copies only the scalar settings into a new instance on the same connection; the field,
   * attribute and profile lists of the copy start empty.
   */
  public asysExtIndex copy()
  {
    asysExtIndex aei = new asysExtIndex(getConnect(), m_wMsg);
    aei.m_engineId = m_engineId;
    aei.m_indexId = m_indexId;
    aei.m_descr = m_descr;
    aei.m_userSClass = m_userSClass;
    aei.m_adminSClass = m_adminSClass;
    aei.m_nStatus = m_nStatus;
    aei.m_PHP = m_PHP;
    aei.m_WorkSpace = m_WorkSpace;
    aei.m_WSProfile = m_WSProfile;
    aei.m_nUseWSProfile = m_nUseWSProfile;
    aei.m_searchValidationModule = m_searchValidationModule;
    return aei;
  }

  /**
   * Overwrites the scalar settings from aei, leaving this instance's cached lists and m_op
   * unchanged.
   */
  public void paste(asysExtIndex aei)
  {
    m_engineId = aei.m_engineId;
    m_indexId = aei.m_indexId;
    m_descr = aei.m_descr;
    m_userSClass = aei.m_userSClass;
    m_adminSClass = aei.m_adminSClass;
    m_nStatus = aei.m_nStatus;
    m_PHP = aei.m_PHP;
    m_WorkSpace = aei.m_WorkSpace;
    m_WSProfile = aei.m_WSProfile;
    m_nUseWSProfile = aei.m_nUseWSProfile;
    m_searchValidationModule = aei.m_searchValidationModule;
  }


}
