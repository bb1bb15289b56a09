/*
 * Holds one archive record and sends admin commands for it to an engine. create and update check
 * the record's fields, then copy them into a DATA engine command; delete and the volume and filter
 * methods send the archive id plus their own arguments. Each request gets a transaction from
 * newTransact, fills the parameter table that createParm returns for it, and returns the int
 * result of xmit. A failed local check stores a message through setLastError and returns 3 before
 * any transaction is built. getField exposes the record's fields by upper-case name.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

/** This class encapsulates a single archive entry */
public class asysAdmArchive extends asysApiBase
{
  // Generic variables

  private int m_op;

  /**
   * Optional message source for error texts; when null, webMsg returns the built-in English text
   * unchanged.
   */
  private asysWebMsg m_wMsg = null;

  // Application variables

  public String m_archiveId = "";
  public String m_descr     = "";
  public String m_serverId  = "";
  /**
   * Ranks are kept as text; create and update accept only text that Integer.parseInt reads, and
   * they send that text, not the parsed number.
   */
  public String m_machineRank = "";
  public String m_domainRank  = "";
  public String m_usageAlgorithm = "";
  public String m_adminSClass = "";

  /**
   * Filter usage and parameters are filled by asysAdmArchiveColl for filter-based lookups and are
   * not sent by create or update.
   */
  public String m_fUsage = "";
  public String m_fParms = "";

  /**
   * create and update send both of these as decimal text, and the constructor starts both at 1.
   */
  public int m_blockSize;
  public int m_autoWritable;

  // Construction

  public asysAdmArchive(asysConnectBase connect, asysWebMsg wMsg)
  {
    // Initialize ...
    m_blockSize = 1;
    m_autoWritable = 1;

    setConnect(connect);
    m_wMsg = wMsg;
  }

  // Class-specific methods

  public int create(String engine)
  {
    // Validate
    if (m_archiveId == null || m_archiveId.trim().length() == 0) { String error = webMsg("asys.archiveedit", "Invalid Archive Id"); setLastError(error); return 3; }
    // Each check treats null, empty and all-blank text alike, so "  " fails just as "" does; the
    // first failing field sets the error and ends the call.
    if (m_descr == null || m_descr.trim().length() == 0) { String error = webMsg("asys.archiveedit", "Invalid Description"); setLastError(error); return 3; }
    if (m_serverId == null || m_serverId.trim().length() == 0) { String error = webMsg("asys.archiveedit", "Invalid Server"); setLastError(error); return 3; }

    int mrank = 0;
    try
    {
      // parseInt rejects blanks and surrounding spaces: "12" and "-3" pass, while " 12", "" or
      // null land in the catch and return 3.
      mrank = Integer.parseInt(m_machineRank);
    }
    catch (Exception e)
    {
      String error = webMsg("asys.archiveedit", "Invalid machine rank");
      setLastError(error);
      return 3;
    }
    if (mrank < Integer.MIN_VALUE || mrank > Integer.MAX_VALUE) { String error = webMsg("asys.archiveedit", "Invalid machine rank"); setLastError(error); return 3; }

    int drank = 0;
    try
    {
      drank = Integer.parseInt(m_domainRank);
    }
    catch (Exception e)
    {
      String error = webMsg("asys.archiveedit", "Invalid domain rank");
      setLastError(error);
      return 3;
    }
    if (drank < Integer.MIN_VALUE || drank > Integer.MAX_VALUE) { String error = webMsg("asys.archiveedit", "Invalid domain rank"); setLastError(error); return 3; }

    // Execute
    m_op = 1;
    // The parameter table comes from createParm on this same transaction, and the values set below
    // go to xmit with it.
    asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable parms = createParm(transact, engine, asysCmnd.NATIVE_ADM_ADDARCHIVE);
    parms.setValue("archiveid", m_archiveId);
    parms.setValue("descr", m_descr);
    parms.setValue("server", m_serverId);
    // The raw rank strings go out, so "007" is sent as "007", not as 7.
    parms.setValue("mrank", m_machineRank);
    parms.setValue("drank", m_domainRank);
    parms.setValue("usage", m_usageAlgorithm);
    parms.setValue("adminsclass", m_adminSClass);
    // If neither field was changed after construction, both go out as "1".
    parms.setValue("blocksize", Integer.toString(m_blockSize));
    parms.setValue("autowritable", Integer.toString(m_autoWritable));
    // Returns whatever xmit returns; the 3 above is produced only by the local checks.
    return xmit(transact);
  }

  /**
   * Same checks and parameter set as create, with only the command code different, so a new field
   * has to be added to both methods.
   */
  public int update(String engine)
  {
    // Validate
    if (m_archiveId == null || m_archiveId.trim().length() == 0) { String error = webMsg("asys.archiveedit", "Invalid Archive Id"); setLastError(error); return 3; }
    if (m_descr == null || m_descr.trim().length() == 0) { String error = webMsg("asys.archiveedit", "Invalid Description"); setLastError(error); return 3; }
    if (m_serverId == null || m_serverId.trim().length() == 0) { String error = webMsg("asys.archiveedit", "Invalid Server"); setLastError(error); return 3; }

    int mrank = 0;
    try
    {
      mrank = Integer.parseInt(m_machineRank);
    }
    catch (Exception e)
    {
      String error = webMsg("asys.archiveedit", "Invalid machine rank");
      setLastError(error);
      return 3;
    }
    if (mrank < Integer.MIN_VALUE || mrank > Integer.MAX_VALUE) { String error = webMsg("asys.archiveedit", "Invalid machine rank"); setLastError(error); return 3; }

    int drank = 0;
    try
    {
      drank = Integer.parseInt(m_domainRank);
    }
    catch (Exception e)
    {
      String error = webMsg("asys.archiveedit", "Invalid domain rank");
      setLastError(error);
      return 3;
    }
    if (drank < Integer.MIN_VALUE || drank > Integer.MAX_VALUE) { String error = webMsg("asys.archiveedit", "Invalid domain rank"); setLastError(error); return 3; }

    // Execute
    m_op = 1;
    asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable parms = createParm(transact, engine, asysCmnd.NATIVE_ADM_UPDARCHIVE);
    parms.setValue("archiveid", m_archiveId);
    parms.setValue("descr", m_descr);
    parms.setValue("server", m_serverId);
    parms.setValue("mrank", m_machineRank);
    parms.setValue("drank", m_domainRank);
    parms.setValue("usage", m_usageAlgorithm);
    parms.setValue("adminsclass", m_adminSClass);
    parms.setValue("blocksize", Integer.toString(m_blockSize));
    parms.setValue("autowritable", Integer.toString(m_autoWritable));
    return xmit(transact);
  }

  /**
   * No local checks here: m_archiveId is passed as it stands, even when empty, and it is the only
   * parameter.
   */
  public int delete(String engine)
  {
    // Execute
    m_op = 1;
    asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable parms = createParm(transact, engine, asysCmnd.NATIVE_ADM_DELARCHIVE);
    parms.setValue("archiveid", m_archiveId);
    return xmit(transact);
  }

  /**
   * Only fillorder is checked; it must parse as an int from 0 to 9999 inclusive, so "42" passes
   * while "10000" and "-1" return 3.
   */
  public int addVolume(String engine, String volid, String fillorder)
  {
    // Validate
    int ifillorder = 0;
    try
    {
      ifillorder = Integer.parseInt(fillorder);
    }
    catch (Exception e)
    {
      String error = webMsg("asys.archivevols", "Invalid fill order");
      setLastError(error);
      return 3;
    }
    if (ifillorder < 0 || ifillorder > 9999) { String error = webMsg("asys.archivevols", "Invalid fill order"); setLastError(error); return 3; }

    // Execute
    m_op = 1;
    asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable parms = createParm(transact, engine, asysCmnd.NATIVE_ADM_ADDARCHIVEVOLUME);
    parms.setValue("archiveid", m_archiveId);
    parms.setValue("volid", volid);
    // The original text is forwarded, so "0042" passes the check as 42 and goes out as "0042".
    parms.setValue("fillorder", fillorder);
    return xmit(transact);
  }

  public int deleteVolume(String engine, String volid)
  {
    // Execute
    m_op = 1;
    asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable parms = createParm(transact, engine, asysCmnd.NATIVE_ADM_DELARCHIVEVOLUME);
    parms.setValue("archiveid", m_archiveId);
    parms.setValue("volid", volid);
    return xmit(transact);
  }

  /**
   * Uses the same update command as moveVolumeDown; only the direction value, "1" here and "2"
   * there, tells the two apart.
   */
  public int moveVolumeUp(String engine, String volid)
  {
    // Execute
    m_op = 1;
    asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable parms = createParm(transact, engine, asysCmnd.NATIVE_ADM_UPDARCHIVEVOLUME);
    parms.setValue("archiveid", m_archiveId);
    parms.setValue("volid", volid);
    parms.setValue("direction", "1");
    return xmit(transact);
  }

  public int moveVolumeDown(String engine, String volid)
  {
    // Execute
    m_op = 1;
    asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable parms = createParm(transact, engine, asysCmnd.NATIVE_ADM_UPDARCHIVEVOLUME);
    parms.setValue("archiveid", m_archiveId);
    parms.setValue("volid", volid);
    parms.setValue("direction", "2");
    return xmit(transact);
  }

  /**
   * Neither the filter id nor its usage or parameter text is checked here; all three are passed
   * through unchanged.
   */
  public int addFilter(String engine, String fid, String usage, String parmsText)
  {
    // Execute
    m_op = 1;
    asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable parms = createParm(transact, engine, asysCmnd.NATIVE_ADM_ADDARCHIVEFILTER);
    parms.setValue("archiveid", m_archiveId);
    parms.setValue("fid", fid);
    parms.setValue("usage", usage);
    parms.setValue("parms", parmsText);
    return xmit(transact);
  }

  public int deleteFilter(String engine, String fid)
  {
    // Execute
    m_op = 1;
    asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable parms = createParm(transact, engine, asysCmnd.NATIVE_ADM_DELARCHIVEFILTER);
    parms.setValue("archiveid", m_archiveId);
    parms.setValue("fid", fid);
    return xmit(transact);
  }

  // Implement ...

  /** Processes the XML response to a request */
  public int xmitResponse(asysTransact transact)
  {
    // A nonzero return code copies the message and both reasons into the last-error state; a zero
    // code with m_op 1 does nothing more, so nothing from the reply is stored on this object.
    if (transact.m_rCode != 0)
    {
      setLastError(transact.m_errMsg, transact.m_reason1, transact.m_reason2);
    }
    else if (m_op == 1)
    {
    }
    return transact.m_rCode;
  }

  /** Returns a named field value */
  public String getField(String fname)
  {
    // Names match case-sensitively and fname must not be null; an unknown name yields an empty
    // string, and the two int fields come back as decimal text.
    if (fname.equals("ARCHIVEID")) return m_archiveId;
    else if (fname.equals("DESCR")) return m_descr;
    else if (fname.equals("SERVERID")) return m_serverId;
    else if (fname.equals("MRANK")) return m_machineRank;
    else if (fname.equals("DRANK")) return m_domainRank;
    else if (fname.equals("USAGE")) return m_usageAlgorithm;
    else if (fname.equals("ADMINSCLASS")) return m_adminSClass;
    else if (fname.equals("FUSAGE")) return m_fUsage;
    else if (fname.equals("FPARMS")) return m_fParms;
    else if (fname.equals("BLOCKSIZE")) return Integer.toString(m_blockSize);
    else if (fname.equals("AUTOWRITABLE")) return Integer.toString(m_autoWritable);
    else return "";
  }

  // Local ...

  private String webMsg(String page, String msg)
  {
    // Falls back to the literal text when no message source was given, so "Invalid Server" is
    // returned as is.
    return m_wMsg != null ? m_wMsg.getMsg(page, msg) : msg;
  }
}
