/*
 * Fetches lists of archive records from an engine and keeps them as asysAdmArchive objects in
 * m_archives. Each retrieve method records in m_op how reply rows are to be read, builds a DATA
 * engine command with its own code and parameter, and returns the result of xmit. xmitResponse
 * turns each reply row into an archive: columns 2 to 8 fill the common fields, while columns 9 and
 * 10 hold block size and auto-writable for m_op 1, or filter usage and parameters for m_op 2.
 * findArchive, removeArchive and the collection accessors then work on the list in memory.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

/** This class encapsulates a collection of archive entries */
public class asysAdmArchiveColl extends asysApiBase
{
  // Generic variables

  private int m_op;

  /**
   * Passed on to each archive built from a reply, so their error texts use the same message
   * source.
   */
  private asysWebMsg m_wMsg = null;

  // Application variables

  public Vector m_archives = new Vector();

  // Construction

  public asysAdmArchiveColl(asysConnectBase connect, boolean saveOrg, asysWebMsg wMsg)
  {
    // Initialize ...
    setConnect(connect);

    // When true, xmitResponse keeps the reply's original data in m_xmlData, even for a reply with
    // a nonzero code.
    m_saveOrg = saveOrg;
    m_wMsg = wMsg;
  }

  // Class-specific methods

  public int retrieveArchives(String engine)
  {
    // Execute
    m_op = 1;
    asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    createParm(transact, engine, asysCmnd.NATIVE_ADM_GETARCHIVES);
    return xmit(transact);
  }

  public int retrieveVolumeArchives(String engine, String volumeid)
  {
    // Execute
    m_op = 1;
    asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable parms = createParm(transact, engine, asysCmnd.NATIVE_ADM_GETVOLUMEARCHIVES);
    parms.setValue("volumeid", volumeid);
    return xmit(transact);
  }

  /**
   * m_op 2 makes columns 9 and 10 of each row fill the filter usage and parameters instead of the
   * numeric fields; retrieveServerArchives uses the same layout.
   */
  public int retrieveFilterArchives(String engine, String filterid)
  {
    // Execute
    m_op = 2;
    asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable parms = createParm(transact, engine, asysCmnd.NATIVE_ADM_GETFILTERARCHIVES);
    parms.setValue("filterid", filterid);
    return xmit(transact);
  }

  public int retrieveServerArchives(String engine, String serverid)
  {
    // Execute
    m_op = 2;
    asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable parms = createParm(transact, engine, asysCmnd.NATIVE_ADM_GETSERVERARCHIVES);
    parms.setValue("serverid", serverid);
    return xmit(transact);
  }

  public int retrieveArchiveRecord(String engine, String archiveid)
  {
    // Execute
    m_op = 1;
    asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable parms = createParm(transact, engine, asysCmnd.NATIVE_ADM_GETARCHIVERECORD);
    parms.setValue("archiveid", archiveid);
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
    else if (m_op == 1 || m_op == 2)
    {
      // Rows are appended to m_archives, and no retrieve method clears the list, so a second call
      // adds its rows after those already held.
      asysParmResult res = (asysParmResult) transact.m_data;
      for (int i = 0; i < res.count(); i++)
      {
        asysParmVector row = res.get(i);

        asysAdmArchive archive = new asysAdmArchive(getConnect(), m_wMsg);
        archive.m_archiveId = row.get(2);
        archive.m_descr = row.get(3);
        archive.m_serverId = row.get(4);
        archive.m_machineRank = row.get(5);
        archive.m_domainRank = row.get(6);
        archive.m_usageAlgorithm = row.get(7);
        archive.m_adminSClass = row.get(8);
        if (m_op == 1)
        {
          try
          {
            // If a column does not parse, the exception is dropped and that field keeps its
            // default of 1; a bad column 10 still leaves a parsed column 9 in place.
            archive.m_blockSize = Integer.parseInt(row.get(9));
            archive.m_autoWritable = Integer.parseInt(row.get(10));
          }
          catch (Exception e)
          {
          }
        }
        else if (m_op == 2)
        {
          archive.m_fUsage = row.get(9);
          archive.m_fParms = row.get(10);
        }
        m_archives.addElement(archive);
      }
    }
    if (m_saveOrg)
      m_xmlData = transact.m_orgData;
    return transact.m_rCode;
  }

  // Local ...

  public asysAdmArchive findArchive(String id)
  {
    // Returns the first archive whose id equals id exactly, or null when none matches, because ret
    // is reset to null after each miss.
    asysAdmArchive ret = null;
    for (int i = 0; i < m_archives.size(); i++)
    {
      ret = (asysAdmArchive) m_archives.elementAt(i);
      if (ret.m_archiveId.equals(id)) break;
      ret = null;
    }
    return ret;
  }

  /**
   * Removes only the first match and does nothing when the id is not present.
   */
  public void removeArchive(String id)
  {
    for (int i = 0; i < m_archives.size(); i++)
    {
      asysAdmArchive archive = (asysAdmArchive) m_archives.elementAt(i);
      if (archive.m_archiveId.equals(id))
      {
        m_archives.removeElementAt(i);
        break;
      }
    }
  }

  // asysApiBase abstract methods ...

  /** returns the count of items in the collection */
  public int getCollCount()
  {
    return m_archives.size();
  }

  /** returns the collected item at specified index */
  public asysApiBase getCollObject(int index)
  {
    // An index outside 0 to size-1 gives null rather than an exception.
    if (index >= 0 && index < m_archives.size())
      return (asysApiBase)m_archives.elementAt(index);
    else
      return null;
  }
}
