/*
 * Collects archive metadata from the index files in one directory. doIt lists the regular files
 * whose names start with "IDXBKP_", passes each to asysConfigReader with a fresh metaLog, and
 * keeps every successfully filled metaLog in m_bkpLogs. The getArchive methods then read that list
 * by index, giving each index file's archive id and volume attribute tables. getLogs is
 * independent and reads any text file into a buffer.
 */
package com.melrelix.util;

import com.melrelix.agents.asysAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;
import java.util.Vector;

public class asysDataRead
{
  private Vector m_bkpFiles = new Vector();
  private Vector m_bkpLogs = new Vector();
  public String m_baseLoc = "";

  /**
   * Expects the directory as the first argument; with no arguments, args[0] throws.
   */
  public static void main(String[] args)
  {

    asysDataRead adr = new asysDataRead();

    adr.doIt(args[0]);

  }

  /**
   * Repeated calls replace the file list but keep appending to m_bkpLogs.
   */
  public void doIt(String fileDir)
  {
    m_baseLoc = fileDir;

    m_bkpFiles = getIdxFiles(fileDir);
    readXml();

  }

  public int getArchiveCnt()
  {
    if (m_bkpLogs == null) {
      return 0;
    }
    else {
      return m_bkpLogs.size();
    }
  }

  /**
   * idx must be below getArchiveCnt(), or Vector.get throws.
   */
  public String getArchiveId(int idx)
  {
    if (m_bkpLogs == null) {
      return null;
    }
    else {
      metaLog ml = (metaLog)m_bkpLogs.get(idx);
      return ml.m_archiveId;
    }
  }

  /**
   * Each element is the attribute Hashtable of one VOLUME entry, in the order received.
   */
  public Vector getArchiveVolumes(int idx)
  {
    if (m_bkpLogs == null) {
      return null;
    }
    else {
      metaLog ml = (metaLog)m_bkpLogs.get(idx);
      return ml.m_volumes;
    }
  }

  public void readXml()
  {
    // getIdxFiles yields null when no index files were found
    if (m_bkpFiles == null) {
      return;
    }
    for (int i=0; i < m_bkpFiles.size(); ++i) {
      metaLog ml = new metaLog();
      asysConfigReader cr = new asysConfigReader((String)m_bkpFiles.get(i), ml);
      String cfgError = cr.parse();
      if (cfgError.length() > 0) {
        System.out.println("Error : " +cfgError);
        // The first file whose parse returns an error message stops the loop, so later files are
        // not read; logs added before it stay in the list.
        break;
      } else {
        m_bkpLogs.addElement(ml);
      }
    }
  }

  /**
   * Returns null rather than an empty Vector when baseDir is not a directory or holds no matching
   * file.
   */
  public Vector getIdxFiles(String baseDir)
  {
    File baseRoot = new File(baseDir);
    Vector res = null;

    if (baseRoot.isDirectory())
    {
      String dirs[]=baseRoot.list();
      for (int i = 0; i < dirs.length; ++i)
      {
        String idxFile = dirs[i].trim();
        File folder = new File(baseDir + File.separator + idxFile);
        if (!folder.isDirectory() && idxFile.startsWith("IDXBKP_")){
          if (res == null) {
            res = new Vector();
          }
          res.addElement(folder.getAbsolutePath());
        }
      }
    }

    return res;
  }

  /**
   * Get the target log file contents.
   * Return 0 if successful.
   */
  public int getLogs(String fileLoc, StringBuffer content)
  {
    int ret = 0;

    File res_dataFile = new File(fileLoc);
    BufferedReader resbuf = null;
    try
    {
      resbuf = new BufferedReader(new FileReader(res_dataFile));
      String res_lines = null;

      while ((res_lines = resbuf.readLine()) != null)
      {
        // Each line is appended followed by "\n", so CR-LF endings become LF and a last line
        // without a newline gains one.
        content.append(res_lines);
        content.append("\n");
      }
    }
    catch (Exception e)
    {
    	System.out.println(asysAgent.getCurrentTime());
      e.printStackTrace(System.out);
      // On failure, content may already hold the lines read before the error.
      ret = -1;
    }
    finally
    {
      if (resbuf != null) {
        try {
          resbuf.close();
        } catch (Exception e) {
        }
      }
    }

    return ret;
  }

  /**
   * Handed to asysConfigReader in readXml. An IDXBKP element sets the archive id from its
   * ARCHIVEID attribute, with the last one winning and null if absent, and each VOLUME element
   * adds its whole attribute table; other elements and all end callbacks are ignored.
   */
  public class metaLog implements asysConfigIF
  {
    String m_archiveId = "";
    Vector m_volumes = new Vector();

    @Override
    public void startParms(String szName, Hashtable attrs) {
      if (szName.equals("IDXBKP")) {
        m_archiveId = (String)attrs.get("ARCHIVEID");
      } else if (szName.equals("VOLUME")) {
        m_volumes.addElement(attrs);
      }
    }

    @Override
    public void endParms(String szName) { }
  }

}
