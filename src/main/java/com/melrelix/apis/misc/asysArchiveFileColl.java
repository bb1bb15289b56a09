package com.melrelix.apis.misc;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

/**
 * This class models a collection of ArchiveSystem files, with information about 
 * volume names these files reside on. 
 */
public class asysArchiveFileColl extends asysApiBase
{
   /**
    * Operation codes held in m_op that tell xmitResponse how to read the reply.
    */
   private static final int GETINVENTORY = 0;
   private static final int FILEEXIST = 1;

   private int m_op;
   private String m_gateway;
   private String m_archive;
   private String m_volume;

   /**
    * While set, the collection is browsed through this server-side list and m_files is not used.
    */
   private asysAgentResult m_results;
   /** All archive files in the collection. */
   public Vector m_files;


   /** 
    * Constructor. 
    * An application should *not* create objects of this class directly.
    * @param connect Connection object.
    */
   public asysArchiveFileColl(asysConnectBase connect, boolean saveOrg)
   {
      m_results = null;
      m_files = new Vector();

      setConnect(connect);

      m_saveOrg = saveOrg; 
   }


   // this function closes the list on server
   public void close()
   {
      if (m_results != null)
      {
         // Closes the list on the server before dropping the reference, so no list stays open.
         m_results.close();
         m_results = null;
      }
   }


   /** 
    * This function retrieves information about Archived files residing on a 
    * given volume. 
    * @param engine A Gateway Engine Name hosting files on disk.
    * @param archive A Archive Name hosting files on disk. 
    * @param volume A Name of the volume from which files are retrieved.
    * @return 0 in case of success; 1 otherwise.
    */
   public int getVolumeInventory(String engine, String archive, String volume)
   {
      m_op = GETINVENTORY;
      m_gateway = engine;
      m_archive = archive;
      m_volume = volume;

      // Command 112 targets the archive; the engine is set as the transaction id and the volume as
      // a parameter.
      asysTransact transact = newTransact(asysCmnd.DATA_GETINVENTORY, archive);
      transact.m_id = engine;
      asysParmHashtable parmHash = new asysParmHashtable();
      parmHash.setValue("volume", volume);

      transact.m_parm = parmHash;

      return xmit(transact);
   }


   /** 
    * This function verifies if the objects exist on disk. The appropriate 
    * fields are filled up with information returned from the server. 
    * @param engine A Gateway Engine Name hosting files on disk.
    * @param archive A Archive Name hosting files on disk.
    * @return 0 in case of success; 1 otherwise.
    */
   public int filesExist(String engine, String archive)
   {
      m_op = FILEEXIST;
      asysTransact transact = newTransact(asysCmnd.DATA_FILESEXIST, archive);
      transact.m_id = engine;

      asysParmList list = new asysParmList();

      // With a server list active, getCollObject builds new objects on each call: they are kept in
      // m_files and the server list is closed, so the reply's results apply to these files.
      for (int i = 0; i < getCollCount(); i++)
      {
         asysArchiveFile arFile = (asysArchiveFile)getCollObject(i);
         if (m_results != null)
            m_files.add(arFile);

         asysParmNameValue parm = new asysParmNameValue("file", arFile.m_filekey);
         list.add(parm);
      }
      close();

      transact.m_parm = list;

      return xmit(transact);
   }



   /**
    * Returns the first file with a matching key, or null; keys missing from m_files are skipped by
    * the caller.
    */
   private asysArchiveFile findFind(String filekey)
   {
      asysArchiveFile ret = null;

      for (int i = 0; i < m_files.size(); i++)
      {
         ret = (asysArchiveFile)m_files.elementAt(i);
         if (ret.m_filekey.equals(filekey))
            break;
         else
            ret = null;
      }

      return ret;
   }


   /** 
    * This function is called as a result of the transmit operation. The function additionally processes 
    * the reply depending on which function was called or which API interface is involved.
    * @param transact This parameter holds a transact for the reply.
    * @return 0 in case of success; 1 otherwise.
    */
   public int xmitResponse(asysTransact transact)
   {
      if (transact.m_rCode != 0)
         setLastError(transact.m_errMsg, transact.m_reason1, transact.m_reason2);
      else 
      {
         // Any earlier server list is closed before the new reply is processed, whatever the
         // operation.
         close();
         if (m_op == GETINVENTORY)
         {
            // Entries loaded earlier are dropped, and only the server list holds the inventory.
            m_files.clear();
            if (transact.m_data != null)
            {
               m_results = new asysAgentResult(getConnect());
               m_results.setResultInfo(transact, m_gateway, m_archive);
               // Positions the cursor on row 1 to load the first row.
               m_results.nextRow();
            }
         }
         else if (m_op == FILEEXIST)
         {
            asysParmList list = (asysParmList)transact.m_data;
            if (list != null)
            {
               for (int i = 0; i < list.count(); i++)
               {
                  asysParmVector row = (asysParmVector)list.get(i);

                  String status = row.get(0);
                  String size = row.get(1);
                  String filekey = row.get(2);

                  // Results are applied to the files held in m_files.
                  asysArchiveFile arFile = findFind(filekey);
                  if (arFile != null)
                  {
                     if (status.equalsIgnoreCase("valid"))                
                        arFile.exist(true);
                     else
                        arFile.exist(false);

                     try
                     {
                        arFile.m_fileSize = Long.parseLong(size);
                     }
                     catch (Exception  e )
                     {
                        arFile.m_fileSize = 0L; 
                     }
                  }
               }
            }
         }
      }

      // Saved even when the reply failed, unlike asysArchiveFile.
      if (m_saveOrg)
         m_xmlData = transact.m_orgData;

      return transact.m_rCode;
   }


   /** 
    * Returns the number of objects in the collection.
    * @return Number of objects.
    */
   public int getCollCount()
   {
      // With a server list the count is the server's total, not the number of rows fetched so far.
      if (m_results != null)
         return m_results.m_totalRecs;
      else
         return m_files.size();
   }


   /** 
    * Returns an object, which belongs to the collection.
    * @param index Index of the object.
    * @return An object of type asysArchiveFile; null if the reference index goes beyond 
    *         the size of the collection.
    */
   public asysApiBase getCollObject(int index)
   {
      if (m_results != null)
      {
         // Indexes are 0-based here but rows are 1-based in asysAgentResult, so index 0 is row 1.
         if (m_results.setRowPos(index + 1))
         {
            asysArchiveFile file = new asysArchiveFile(getConnect(), false);
            file.m_filekey = m_results.getColValue(0);
            // Files listed in a volume inventory are marked existing without a separate check.
            file.exist(true);
            try
            {
               file.m_fileSize = Long.parseLong(m_results.getColValue(1));
            }
            catch (Exception  e )
            {
               file.m_fileSize = 0L; 
            }
            file.m_gateway = m_gateway;
            file.m_volume = m_volume;
            file.m_archive = m_archive;

            return file;
         }
         else
            return null;
      }
      else
      {
         if (index >= 0 && index < m_files.size())
            return (asysApiBase)m_files.elementAt(index);
         else
            return null;
      }
   }
}
