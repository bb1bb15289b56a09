package com.melrelix.apis.misc;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

/**
 * This class models an ImageStore File.
 */
public class asysArchiveFile extends asysApiBase
{
   /** Archive Engine Name. */
   public String m_gateway;
   /** Name of the Archive where this file belongs. */
   public String m_archive;
   /** Volume Name where this file belongs. */
   public String m_volume;
   /** File Name. */
   public String m_filekey;
   /** File Size*/
   public long m_fileSize; 

   /**
    * Operation code stored in m_op so xmitResponse knows the reply holds status and size.
    */
   private static final int FILEEXIST = 0;

   private int m_op;
   /**
    * 0 unknown, 1 exists, 2 does not exist; only exist(boolean) and the reply change it.
    */
   private int m_exist;


   /** 
    * Constructor. 
    * An application should *not* create objects of this class directly.
    */
   public asysArchiveFile(asysConnectBase connect, boolean saveOrg)
   {
      // Stays 0 until a check or exist(boolean) sets it.
      m_exist = 0; // existence unknown

      setConnect(connect);
      m_saveOrg = saveOrg; 
   }


   /** 
    * Allows API programmer to set/reset the flag indicating if these ImageStore
    * file exists.
    * @param bExist True/False: the file exists/does not exist.
    */
   public void exist(boolean bExist)
   {
      if (bExist)
         m_exist = 1;
      else
         m_exist = 2;
   }


   /** 
    * Tests if the object exists on disk.
    * @return true if the file is known to exist; false otherwise.
    */
   public boolean exist()
   {
      if (m_exist == 1)
         return true;
      else
         return false;
   }


    /** 
     * This function verifies if the object exists on disk, using the gateway, archive
     * and file key of this object.
    * @return 0 in case of success; 1 otherwise.
    */
   public int fileExist()
   {
      return fileExist(m_gateway, m_archive, m_filekey);
   }


   /** 
    * This function verifies if the object exists on disk. The appropriate 
    * fields are filled up with information returned from the server. 
    * @param engine A Gateway Engine Name hosting files on disk.
    * @param archive A Archive Name hosting files on disk.
    * @param fileKey A Filename, which information are gathered about.
    * @return 0 in case of success; 1 otherwise.
    */
   public int fileExist(String engine, String archive, String fileKey)
   {
      // Only this object's fields are updated from the reply, even when the arguments differ from
      // m_gateway, m_archive and m_filekey.
      m_op = FILEEXIST;
      // Command 111 goes to the archive as target, and the engine name is set as the transaction
      // id.
      asysTransact transact = newTransact(asysCmnd.DATA_FILEEXIST, archive);
      transact.m_id = engine;
      asysParmNameValue parm = new asysParmNameValue("file", fileKey);

      transact.m_parm = parm;
      
      return xmit(transact);
   }
      

   /** 
    * Returns operation status: whether the object exists or not.
    * @return an integer flag specifying the file existence: 0 unknown; 1 yes; 2 no.
    */
   public int status()
   {
      return m_exist;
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
           // Reply data is a vector of status then size; any status other than "valid", ignoring
           // case, counts as missing.
           if (m_op == FILEEXIST) 
           {
              asysParmVector res = (asysParmVector)transact.m_data;
              
              String status = res.get(0);
              String size = res.get(1);
              
              if (status.equalsIgnoreCase("valid"))                
                 exist(true);
              else
                 exist(false);
              
              // A size that cannot be parsed sets the size to 0 instead of failing the call.
              try
              {
                 m_fileSize = Long.parseLong(size);
              }
              catch (Exception  e )
              {
                 m_fileSize = 0L; 
              }
              
           }  
           
           // With saveOrg the raw reply is kept in m_xmlData for the caller.
           if (m_saveOrg)
               m_xmlData = transact.m_orgData;
      }

      return transact.m_rCode;
   }
}
