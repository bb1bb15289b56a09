package com.melrelix.agents.archive;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysListSpool;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

import netapp.manage.NaElement;
import netapp.manage.NaServer;

public class asysAgentArMediaSnapLock extends asysAgentArMedia
{
    // BASEDIR
    private String m_baseDir = "";
    
    // HASHDIRS
    private int m_hashDirs = 10;
    
    // current hash value
    private int m_curHash = 0;
    
    // date format string to append to base directory
    private String m_dateformat = "";
    
    // physical file system wrapper
    private String m_volClass="";
    /**
     * Shared by all instances in the JVM and created by the first one that names a class.
     */
    private static asysFileSystemIF PHYSICAL_FS = null;
    
    // retention limit in seconds
    private long m_retentionLimit=0;
    /**
     * "0" is a period counted from the file's mtime, "1" is absolute epoch seconds, and any other
     * value is absolute epoch seconds capped by m_retentionLimit.
     */
    private String m_retentionType="1";
    private String m_mountpt = "";
    private String m_volume = "";
    private String m_filer;
    private String m_filerListFile=null;
    /**
     * Maps volume to filer; null when no filer list was given or it was empty.
     */
    private Hashtable m_filerList=null;
    /**
     * Maps mount point to volume; null unless some filer list line has a third column.
     */
    private Hashtable m_mountList = null;
    /**
     * Number of leading characters of the filer-side path used as the filer-list key.
     */
    private int m_filerCompLen = 0;
    private String m_user;
    private String m_passwd;
    private boolean m_bInfo;
    private boolean m_bCheckConn;
    private int m_checkport = 2049;
    /**
     * Connect timeout for the filer probe, in milliseconds.
     */
    private int m_checktimeout = 1000;

    /**
     * Return codes of snaplock_commit_file; other failures there return -2.
     */
    private static final int SL_SUCCESS=0;
    private static final int SL_ERR_BAD_PERIOD=-1;
    private static final long SL_RETENTION_EPOCH=1044057600L ;

    /**
     * Initializes the data access object with the specified attributes.
     * This method also reads the optional filer list file.
     *
     * @param parms     the parameters to initialize the repository object with.
     *
     * @exception Exception thrown if the physical file system class
     *          cannot be created.
     */
    @Override
    protected void initialize(Hashtable parms) throws Exception
    {
        m_baseDir = (String)parms.get("BASEDIR");
        String hashDirs = (String)parms.get("HASHDIRS");

        // A HASHDIRS value that does not parse keeps the default of 10. The value is used as a
        // modulus in handlePreparePut, so it must be positive.
        if(hashDirs != null)
        {
            try
            {
                m_hashDirs = Integer.parseInt(hashDirs);
            }
            catch(Exception e)
            {
            }
        }

        // check base dir
        if(m_baseDir == null)
        {
            m_baseDir = "";
        }
        else
        {
            m_baseDir = m_baseDir.trim();
        }

        // trim if the baseDir ends with a '/'
        if(m_baseDir.length() > 0)
        {
            // Only one trailing '/' is removed, so joining base and key adds exactly one
            // separator. A base of "/" becomes empty, and keys are then used as given.
            if(m_baseDir.charAt(m_baseDir.length()-1) == '/')
            {
                m_baseDir = m_baseDir.substring(0, m_baseDir.length()-1);
            }
        }
        
        m_volClass = (String)parms.get("FILESYSTEMCLASS");

        if ( m_volClass != null && m_volClass.length()>0 )
        {
           // PHYSICAL_FS is static: the first instance with a FILESYSTEMCLASS creates it, every
           // instance in the JVM shares it, and later classes are ignored. The class's first
           // public constructor must take a single Boolean, which is set from FILESYSTEMKB.
           if ( PHYSICAL_FS == null )
           {
              try
              {
                 // create the physical file system object hierarchy
                 Class mediaClass = Class.forName(m_volClass);
                 Constructor[] cons = mediaClass.getConstructors();
 
                 Object args[];
                 String kb = (String)parms.get("FILESYSTEMKB");

                 if ( kb != null && kb.equalsIgnoreCase("TRUE") )
                 {
                    args = new Object[] {Boolean.TRUE};
                    PHYSICAL_FS = (asysFileSystemIF)cons[0].newInstance(args);
                 } 
                 else
                 {
                    args = new Object[] {Boolean.FALSE};
                    PHYSICAL_FS = (asysFileSystemIF)cons[0].newInstance(args);
                 } 
              }
              catch (Exception e)
              {
                 throw e;
              }
           }
        }
        
        // check configuration for the date format 
        String dateFormatValue = (String)parms.get("DATEFORMAT");

        if(dateFormatValue != null && dateFormatValue.length() > 0)
        {   
            m_dateformat = dateFormatValue;     
        }
        
        String retention= (String)parms.get("RETENTION");
        String retention_limit= (String)parms.get("RETENTIONLIMIT");
        
        // RETENTIONTYPE defaults to "1", an absolute time. See snaplock_commit_file for "0" and
        // other values.
        m_retentionType = (String)parms.get("RETENTIONTYPE");
        if(m_retentionType == null)
          m_retentionType = "1";
        m_mountpt = (String)parms.get("MOUNTPT");
        m_volume = (String)parms.get("VOLUME");
        m_filer = (String)parms.get("FILER");
        m_filerListFile = (String)parms.get("FILERLIST");
        String sfilerCompLen = (String)parms.get("FILERCOMPARELENGTH");
        m_user = (String)parms.get("USER");
        m_passwd = (String)parms.get("PASSWD");
        
        String sInfo = (String)parms.get("INFO");
        if(sInfo != null && sInfo.equalsIgnoreCase("TRUE"))
          m_bInfo = true;
        else
          m_bInfo = false;
        
        String sCheck = (String)parms.get("CHECKHEALTH");
        // The filer probe before writes stays on unless CHECKHEALTH is "FALSE" in any letter case.
        if(sCheck != null && sCheck.equalsIgnoreCase("FALSE"))
          m_bCheckConn = false;
        else
          m_bCheckConn = true;

        String sCheckPort = (String)parms.get("CHECKPORT");
        // CHECKPORT and CHECKTIMEOUT (milliseconds) fall back to 2049 and 1000 when not numeric.
        if(sCheckPort != null)
        {
          try {
              m_checkport = Integer.parseInt(sCheckPort);
          }
          catch(Exception e) { m_checkport = 2049; }
        }

        String sCheckTime = (String)parms.get("CHECKTIMEOUT");
        if(sCheckTime != null)
        {
           try {
           m_checktimeout = Integer.parseInt(sCheckTime);
           }
           catch(Exception e) { m_checktimeout = 1000; }
        }
        
        if(m_mountpt == null )
          m_mountpt = "";
        else {
          m_mountpt = m_mountpt.trim();
          // A mount point of "/" keeps its slash, while longer ones lose one trailing '/'.
          if(m_mountpt.length() > 1 ) {
            if(m_mountpt.charAt(m_mountpt.length()-1) == '/')
              m_mountpt = m_mountpt.substring(0, m_mountpt.length()-1);
          }   
        }
          
        if(m_volume == null )
        {
          m_volume = "";
        }
        else m_volume = m_volume.trim();
        
        if(m_filer == null )
          m_filer = "";
        else m_filer = m_filer.trim();

        if(m_user == null )
          m_user = "";
        else m_user = m_user.trim();

        if(m_passwd == null )
          m_passwd = "";
        else m_passwd = m_passwd.trim();
        
        // Without MOUNTPT, the base directory serves as the mount point.
        if(m_mountpt.length()<1)
          m_mountpt = m_baseDir;

        // Without VOLUME, the volume name is "/vol" followed by the base directory minus its
        // leading separator.
        if(m_volume.length()<1)
        {
          String imsibase = "";
          if((m_baseDir.length()>0) &&
             (m_baseDir.charAt(0)=='/' || m_baseDir.charAt(0)=='\\' )
            )
          {
            if(m_baseDir.length()>1) 
              imsibase = m_baseDir.substring(1);
            else
              imsibase = "";
          }
          m_volume = "/vol"+imsibase;
        }
        
        if(sfilerCompLen != null )
        {
          try {
              m_filerCompLen = Integer.parseInt(sfilerCompLen);
          }
          catch(Exception e) { m_filerCompLen = 0; }
        }
        // check configuration for explicit retention policy
        if(retention != null )
        {
           // RETENTION is the default used by puts whose request carries no retention. A bad value
           // leaves the field as it was.
           try {
                      m_retentionPeriod = Integer.parseInt(retention);
           }
           catch(Exception e)  { }
        }
        // RETENTIONLIMIT is counted in seconds after the file's modification time and only applies
        // to retention types other than "0" and "1".
        if(retention_limit != null )
        {
           try {
                      m_retentionLimit = Integer.parseInt(retention_limit);
           }
           catch(Exception e) { m_retentionLimit=0; }
        }
        // The volume-to-filer map is always allocated here and set back to null if it stays empty,
        // so later code falls back to FILER when m_filerList is null. A third column also fills
        // m_mountList, which switches snaplock_commit_file to mount-point matching.
        if(m_filerListFile != null )
        {
           /* each line: volume,filer[,mountpoint]
              lines starting with '#' are skipped
           */
           
           m_filerList = new Hashtable();

           BufferedReader reader = null;
           String sepline[];
           String line;
           
           try {
   
             reader = new BufferedReader(new InputStreamReader(
                   new FileInputStream(m_filerListFile)));
   
             line = null;
             while ((line = reader.readLine()) != null)
             {
                if(line.startsWith("#")) continue;

                sepline = line.split(",");
                if ( sepline.length >= 2) {
                  m_filerList.put(sepline[0].trim(),sepline[1].trim());
                } 
                if(sepline.length >= 3) {
                  if ( m_mountList == null ) 
                    m_mountList = new Hashtable();
                  String mountpt = sepline[2].trim();
                  m_mountList.put(mountpt,sepline[0].trim());
                  if(m_bInfo)
                    System.out.println("mountpt="+mountpt+", vol="+sepline[0].trim());
                }      
             }
             
             reader.close();
           }
           catch ( Exception exp) {
              // A read error stops parsing but keeps the lines already read. A missing file leaves
              // the map empty, so it becomes null.
              if ( reader != null)  {
                try {
                  reader.close();
                } 
                catch ( Exception e) { }
              }
           }        

           if ( m_filerList.size() < 1 ) m_filerList=null;
        }     
    } // end of initialize


    /**
     * Dummy method
     */
    @Override
    protected void terminate()
    {
    } // end terminate
    
    /**
     * Retrieves one or more files from the archive.
     *
     * @param t     a pointer to the transaction object containing the
     *              information for the request.
     * @param multiple  a flag indicating whether this is a multiple GET operation.
     */
    @Override
    protected void handleGet(asysTransact t, boolean multiple)
    {
        String sFile = "";            // the actual file to open
        File file;                  // the file to access
        asysParmFile pf;            // a file parameter
        asysParmList l;             // the list of file parameters
        
        if(!multiple)
        {   
            pf = (asysParmFile)t.m_data;
            
            // set directory information
            if(m_baseDir.length() <= 0)
            {
                sFile = pf.m_key;
            }
            else
            {   
                sFile = m_baseDir + "/" + pf.m_key;
            }

            if(m_bInfo)
                System.out.println("["+getFormattedTime(System.currentTimeMillis())+"] GET : "+sFile);

            try
            {
                // The key is joined to the base and must resolve inside it, so a key such as
                // "../x" is refused.
                if(!isInBase(sFile))
                {
                    throw new IOException("File is outside of the base directory");
                }

                // "$SEGMENT$" is handled directly below. Any other non-empty filter passes the
                // file to handleGetFilter, which returns the path to read, or "" after it has
                // reported the error itself.
                if(pf.m_filters.length() > 0 && !pf.m_filters.equals("$SEGMENT$"))
                {
                    // invoke compressed or encrypted filter
                    sFile = handleGetFilter(t, sFile, pf.m_filters, pf.m_filterParms);

                    // check if the file was returned
                    if(sFile.length() == 0)            // an error was reported so return
                    {
                       return;
                    }
                }

                file = new File(sFile);
                FileInputStream fileinputstream = new FileInputStream(file);
                try
                {
                    // "$SEGMENT$" parameters are "offset,length" in bytes. At most length bytes
                    // from offset are buffered in memory, and m_size is the count actually read;
                    // for example "100, 50" serves bytes 100 to 149. If the parameters do not
                    // parse, for example with no comma, the catch below serves the whole file
                    // instead.
                    if(pf.m_filters.equals("$SEGMENT$"))
                    {        
                        // process file segment
                        int commaIndex = pf.m_filterParms.indexOf(",");        
                        long offset = Long.parseLong(pf.m_filterParms.substring(0,commaIndex).trim());
                        long length = Long.parseLong(pf.m_filterParms.substring(commaIndex+1).trim());
                
                        // seek to the location in the file
                        fileinputstream.skip(offset);
                
                        // read the specified number of bytes
                        byte buffer[] = new byte[(int)length];
                        int bytesRead = fileinputstream.read(buffer);
                        ByteArrayInputStream segmentStream = new ByteArrayInputStream(buffer, 0, bytesRead);
                        fileinputstream.close();

                        // set output parameters
                        pf.setStream(segmentStream);
                        pf.m_size = (long)bytesRead;
                    }
                    else
                    {        
                        // normal file, set stream and size
                        pf.setStream(fileinputstream);
                        pf.m_size = file.length();
                    }
                }
                catch(Exception ex)
                {        
                    // normal file, set stream and size
                    pf.setStream(fileinputstream);
                    pf.m_size = file.length();
                }
                catch(Throwable th)
                {
                    // Errors that are not Exceptions are wrapped so the outer handler reports them
                    // as a GET failure.
                    throw new Exception(th);
                }
    
                // set type to a response and return to the controller
                t.m_type = 3;
                m_parent.respond(t);

                // update volume stats
                m_volStatus.updateReads(getVolume(pf.m_key), 1);
            }
            catch(Exception e)
            {
                // an error occurred get the file
                m_parent.respond(t, 3, 505, "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).", e.getMessage(), sFile);

                // update volume stats
                m_volStatus.updateError(getVolume(pf.m_key), "Get error :: " + e.getMessage());
    
                return;
            }
        }
        else
        {
           l = (asysParmList)t.m_data;
           for(int i=0; i<l.count(); ++i)
           {
               pf = (asysParmFile)l.get(i);
    
               // set directory information
               if(m_baseDir.length() <= 0)
               {
                   sFile = pf.m_key;
               }
               else
               {   
                   sFile = m_baseDir + "/" + pf.m_key;
               }

               if(m_bInfo)
                   System.out.println("["+getFormattedTime(System.currentTimeMillis())+"] GET : "+sFile);
    
               try
               {
                   if(!isInBase(sFile))
                   {
                       throw new IOException("File is outside of the base directory");
                   }

                   if(pf.m_filters.length() > 0 && !pf.m_filters.equals("$SEGMENT$"))
                   {
                       // invoke compressed or encrypted filter
                       sFile = handleGetFilter(t, sFile, pf.m_filters, pf.m_filterParms);
    
                       // check if the file was returned
                       if(sFile.length() == 0)            // an error was reported so return
                       {
                           // close any previous entries in the list
                           for(int j=0; j<i; ++j)
                           {
                               // The filter has already reported its error; the streams opened for
                               // entries 0..i-1 are closed before giving up.
                               pf = (asysParmFile)l.get(j);
                               try
                               {
                                  pf.m_stream.close();
                               }
                               catch(Exception e){}
                           }
                           return;
                       }
                   }
    
                   file = new File(sFile);
                   FileInputStream fileinputstream = new FileInputStream(file);
                   try
                   {
                      if(pf.m_filters.equals("$SEGMENT$"))
                      {
                          // process file segment
                          int commaIndex = pf.m_filterParms.indexOf(",");
                          long offset = Long.parseLong(pf.m_filterParms.substring(0,commaIndex).trim());
                          long length = Long.parseLong(pf.m_filterParms.substring(commaIndex+1).trim());

                          // seek to the location in the file
                          fileinputstream.skip(offset);
                
                          // read the specified number of bytes
                          byte buffer[] = new byte[(int)length];
                          int bytesRead = fileinputstream.read(buffer);
                          ByteArrayInputStream segmentStream = new ByteArrayInputStream(buffer, 0, bytesRead);
                          fileinputstream.close();

                          // set output parameters
                          pf.setStream(segmentStream);
                          pf.m_size = (long)bytesRead;
                      }
                      else
                      {
                          // normal file, set stream and size
                          pf.setStream(fileinputstream);
                          pf.m_size = file.length();
                      }
                   }
                   catch(Exception ex)
                   {
                      // normal file, set stream and size
                      pf.setStream(fileinputstream);
                      pf.m_size = file.length();
                   }
                   catch(Throwable th)
                   {
                      throw new Exception(th);
                   }
       
                   // update volume stats
                   m_volStatus.updateReads(getVolume(pf.m_key), 1);
               }
               catch(Exception e)
               {
                  // Any failure aborts the whole list: streams opened for earlier entries are
                  // closed and one error response is sent.
                  for(int j=0; j<i; ++j)
                  {
                      pf = (asysParmFile)l.get(j);
                      try
                      {
                          pf.m_stream.close();
                      }
                      catch(Exception e2){}
                  }

                  // an error occurred get the file
                  m_parent.respond(t, 3, 505,"An error occurred accessing a file for a GET operation (Error=%1) (File=%2).", e.getMessage(), sFile);
                  // update volume stats
                  m_volStatus.updateError(getVolume(pf.m_key), "Get error :: " + e.getMessage());
                  return;
               }
           }
           
           // set type to a response and return to the controller
           t.m_type = 4;
           m_parent.respond(t);
        }
    } // end of handleGet
    
    /**
     * Determines whether a file exists in the archive and if it does the size of the file
     * is also retrieved.
     *
     * @param t     a pointer to the transaction object containing the
     *              information for the request.
     */
    @Override
    protected void handleFileExists(asysTransact t)
    {
        String sFile = "";                  // the file to access
        asysParmVector res;         // the result parameter
        File f;                     // the file
        asysParmNameValue v;        // the name value parameter
        
        v = (asysParmNameValue)t.m_parm;

       // set directory information
       if(m_baseDir.length() <= 0)
       {
           sFile = v.m_value;
       }
       else
       {   
           sFile = m_baseDir + "/" + v.m_value;
       }

       try
       {
           if(!isInBase(sFile))
           {
               throw new IOException("File is outside of the base directory");
           }
           res = new asysParmVector();
           f = new File(sFile);
           // exists() is also true for a directory.
           if(f.exists())
           res.setValues("valid", Long.toString(f.length()));
           else
           res.setValues("invalid", "0");
            
           // return the parameter and process transaction
           t.m_data = res;
           m_parent.respond(t);
       }
       catch(Exception e)
       {
          m_parent.respond(t, 3, 517,  "An error occurred accessing a file for a FILEEXITS operation (Error=%1) (File=%2).", e.getMessage(), sFile);
       }
    } // end of handleFileExists

    /**
     * Determines whether multiple files exist in the archive and if it does the size of the file
     * is also retrieved.
     *
     * @param t     a pointer to the transaction object containing the
     *              information for the request.
     */
    @Override
    protected void handleFilesExist(asysTransact t)
    {
        String sFile = "";                  // the file to access
        asysParmVector res;         // the result parameter
        asysParmList ret;           // the return list
        asysParmList list;          // the list of items
        File f;                     // the file
        asysParmNameValue v;        // the name value parameter
    
        ret = new asysParmList();
        list = (asysParmList)t.m_parm;
        // The result list is attached before the loop. The first entry that fails stops the loop
        // with an error response, and the rows gathered so far stay in t.m_data.
        t.m_data = ret;
        
        // process thru the list of files
        for(int i=0; i<list.count(); ++i)
        {
            v = (asysParmNameValue)list.get(i);

            // set directory information
            if(m_baseDir.length() <= 0)
            {
                sFile = v.m_value;
            }
            else
            {   
                sFile = m_baseDir + "/" + v.m_value;
            }

            try
            {
                if(!isInBase(sFile))
                {
                    throw new IOException("File is outside of the base directory");
                }
                res = new asysParmVector();
                f = new File(sFile);
                if(f.exists())
                res.setValues("valid", Long.toString(f.length()), v.m_value);
                else
                res.setValues("invalid", "0", v.m_value);
                ret.add(res);
            }
            catch(Exception e)
            {   
                m_parent.respond(t, 3, 527,  "An error occurred accessing a file for a FILESEXIST operation (Error=%1) (File=%2).", e.getMessage(), sFile);
                return;
            }
        }

        // return the parameter and process transaction
        m_parent.respond(t);
    } // end of handleFilesExist

    /**
     * Retrieves an inventory of files for the specified volume on the device.
     *
     * @param t     a pointer to the transaction object containing the
     *              information for the request.
     */
    @Override
    protected void handleGetInventory(asysTransact t)
    {
        LinkedList list = new LinkedList();     // the list of items
        String sFile = "";            // the actual file to open
        File rootVol;               // the volume to read
        asysParmHashtable p;        // first parameter
        asysParmResult dres;        // the data to return
        asysParmNameValue pVolume;  // the volume name
        asysListSpool spool;        // the spool file
        int pos = 0;
        
        pVolume = new asysParmNameValue();
        
        // get the volume name
        p = (asysParmHashtable)t.m_parm;
        
        // set directory information
        if(m_baseDir.length() <= 0)
        {
            sFile = p.getValue("volume");
        }
        else
        {   
            sFile = m_baseDir + "/" + p.getValue("volume");
            File baseDir = new File(m_baseDir);
            String path = baseDir.getAbsolutePath();
            // pos marks where the key starts in an absolute path, so inventory keys are relative
            // to the base. Example: base "/data" gives pos 6, and "/data/v1/0/u1" is listed as
            // "v1/0/u1". With no base, pos stays 0 and absolute paths are listed.
            pos = path.length() + 1;
        }

        rootVol = new File(sFile);
        // A volume outside the base, or one that is not a directory, is answered with t.m_data set
        // to null rather than an error.
        if(isInBase(sFile) && rootVol.isDirectory())   // the file does exist
        {
            
            // build the return table
            dres = new asysParmResult();
            // The row size 76 is reported in "rowsize" and also used to create the spool list, so
            // the two must stay equal.
            dres.getColumnList().setValues("FILEKEY", "SIZE");
            dres.getColumnClass().setValues("", "");
            
            // set an initial row size
            p.setValue("rowsize", "76");
            
            // create the spool file
            spool = ((asysAgentArchive)m_parent).m_listMngr.createList(76, "");
            p.setValue("listid", spool.m_listId);
            
            // set the list column list
            spool.setColInfo(dres.getColumnList(), dres.getColumnClass());
            
            // create the file list for the specified volume and its children
            getInventory(rootVol, spool, pos);
            
            // flush and set the total
            spool.setLastRow();
            p.setValue("totalrecs", Integer.toString(spool.m_total));
            
            // put the data in the transaction data field
            t.m_data = dres;
        }
        else
        {
            t.m_data = null;
        }
       
        m_parent.respond(t);

    } // end of handleGetInventory

    /**
     * Retrieves the inventory list
     *
     * @param t     a pointer to the transaction object containing the
     *              information for the request.
     */
    @Override
    protected void handleGetInventoryList(asysTransact t)
    {
       ((asysAgentArchive)m_parent).m_listMngr.handleRead(t);
    } // end of handleGetInventoryList

    /**
     * Closes the inventory list
     *
     * @param t     a pointer to the transaction object containing the
     *              information for the request.
     */
    @Override
    protected void handleGetInventoryClose(asysTransact t)
    {
       ((asysAgentArchive)m_parent).m_listMngr.handleClose(t);
    } // end of handleGetInventoryClose

    /**
     * Retrieves one or more files from the archive for any client that supports
     * file system access to the device. This differs from handleGet() in that
     * the data sources are unchanged and the streams are set on the destination list.
     *
     * @param src   the source list.
     * @param dst   the list to be filled.
     * @param err   a buffer to set an error message if an error occurs retrieving
     *              the items requested.
     *
     * @return the index of the item that could not be retrieved, or -1 if all
     *          items were opened.
     */
    @Override
    protected int handleDirectGet(asysParmList src, asysParmList dst, StringBuffer err)
    {
        String sFile;               // the actual file to open
        File f;                     // the file access handle
        FileInputStream fs;         // the file input stream
        asysParmFile pf;            // a file parameter
        asysParmFile pfOut;         // a file parameter
        
        // process each file
        for(int i=0; i<src.count(); ++i)
        {
            pf = (asysParmFile)src.get(i);
            // dst must have at least as many entries as src. Entry i of src supplies the key, and
            // entry i of dst receives the stream and size.
            pfOut = (asysParmFile)dst.get(i);
            
            // set directory information
            if(m_baseDir.length() <= 0)
            {
                sFile = pf.m_key;
            }
            else
            {   
                sFile = m_baseDir + "/" + pf.m_key;
            }

            try
            {
                if(!isInBase(sFile))
                {
                    throw new IOException("File is outside of the base directory");
                }
                f = new File(sFile);
                fs = new FileInputStream(f);
                pfOut.setStream(fs);
                pfOut.m_size = f.length();
        
                // update volume stats
                m_volStatus.updateReads(getVolume(pf.m_key), 1);
            }
            catch(Exception e)
            {
                // close all the streams in the list
                for(int j=0; j<i; ++j)
                {
                    // On the first failure, the streams already set on dst entries 0..i-1 are
                    // closed and i is returned, so the caller is left with no open streams from
                    // this call.
                    pf = (asysParmFile)dst.get(j);
                    try
                    {
                        pf.m_stream.close();
                    }
                    catch(Exception e2)
                    {
                    }
                }
                err.append("Error=" + e.getMessage() + ", File=" + sFile);
                
                // update volume stats
                m_volStatus.updateError(getVolume(pf.m_key), "Get error :: " + e.getMessage());
                return i;
            }
        }

        return -1;           // all files have been opened
    } // end of handleDirectGet
    
    /**
     * Sets the SnapLock retention time of the file on the filer.
     */
     public int snaplock_commit_file(String path,long secs,
        String mountpt,String volume,
        String filer,String user,String pwd,
        StringBuffer errmsg) {
      // Returns 0 on success and SL_ERR_BAD_PERIOD (-1) when the time fails the checks below. It
      // returns -2 for a path outside the base, a missing file, no matching mount point or a filer
      // error. In every failure case errmsg holds the reason. path is a key relative to the base
      // directory.
      int result = 0; 
      NaServer s = null;
      NaElement xi = null,xo = null;
      if(m_baseDir.length() > 0) {
        path = m_baseDir+"/"+path;
      }
      // Collapses doubled separators so the mount-point prefix tests below match. Example: base
      // "/mnt/a" and key "/v1/3/u1" join to "/mnt/a//v1/3/u1", which becomes "/mnt/a/v1/3/u1".
      path = path.replaceAll("//","/");

      if(!isInBase(path))
      {
        errmsg.append("file is outside of the base directory:"+path);
        return -2;
      }

      File f; 
      f = new File(path);
      if(!f.exists())
      {
        errmsg.append("file not exist:"+f.getAbsolutePath());
        return -2;
      }

      // All retention rules below use the file's last-modified time in whole seconds since the
      // epoch as their reference. This is why the file must already exist on disk.
      long mtime = f.lastModified()/1000L;

      // RETENTIONTYPE "0" means the caller passes a period in seconds counted from the file's
      // last-modified time. It is turned into an absolute time here so the shared branch below
      // handles types "0" and "1" alike. Example: mtime 1,000,000,000 and secs 86,400 give
      // 1,000,086,400.
      if(m_retentionType.equals("0")) {
        secs += mtime;
      }

      // For types "0" and "1", secs is now an absolute time in epoch seconds. It is reduced to the
      // period after mtime, checked and then rebuilt. Example: type "1", mtime 1,000,000,000 and
      // secs 1,500,000,000 leave a period of 500,000,000, and 1,500,000,000 is sent unchanged.
      if(m_retentionType.equals("0") || m_retentionType.equals("1")) {
        
        secs -= mtime;
        
        // A time at or before the file's modification time is refused, for example a type "0"
        // period that is not positive.
        if (secs <= 0L) {
          errmsg.append("bad retention time");
          return SL_ERR_BAD_PERIOD;
        }
      
        // If the absolute time mtime + secs would pass Integer.MAX_VALUE, the value sent is
        // counted on past Integer.MAX_VALUE instead: secs becomes absolute - Integer.MAX_VALUE +
        // 1. Example: mtime 2,000,000,000 with a period of 200,000,000 gives absolute
        // 2,200,000,000, which is sent as 52,516,354. A counted-on value at or above
        // SL_RETENTION_EPOCH is rejected with SL_ERR_BAD_PERIOD.
        if (secs > (Integer.MAX_VALUE - mtime)) {
          secs -= (Integer.MAX_VALUE - mtime - 1);
          if(secs >= SL_RETENTION_EPOCH) {
            errmsg.append("bad period");
            return SL_ERR_BAD_PERIOD;
          }
        }
        else {
          secs = mtime + secs;
        }
      }
      else {
        // For any other RETENTIONTYPE, secs is an absolute time that must lie more than one second
        // after mtime, and it is capped at mtime + RETENTIONLIMIT. Example: mtime 1,000,000,000,
        // limit 86,400 and secs 2,000,000,000 give 1,000,086,400. With RETENTIONLIMIT left at 0,
        // every accepted time is cut down to mtime.
        if (secs <= mtime+1L) {
          errmsg.append("bad retention time");
          return SL_ERR_BAD_PERIOD;
        }
        if(secs > (mtime + m_retentionLimit)) {
          secs = (mtime + m_retentionLimit);
        }
      }

      String snapvol;
      
      // When a mount list was read from the filer list file, the mountpt and volume arguments are
      // replaced by the first mount point that prefixes the path. Hashtable enumeration order is
      // unspecified, so if one mount point is a prefix of another, either may match. If none
      // matches, the method returns -2.
      if ( m_mountList !=null) {
        mountpt = null;
        Enumeration  enm = m_mountList.keys();
        while(enm.hasMoreElements()) {
          String mpt = (String)enm.nextElement();
          if(path.startsWith(mpt)) {
            mountpt = mpt;
            volume = (String)m_mountList.get(mpt);
            break;
          }
        }

        if(mountpt == null ) {
          errmsg.append("invalid mount point configuration : not exists (path="+path+")");
          return -2;
        }
        
        // Maps the local path to the filer-side path by swapping the mount point and its separator
        // for the volume. The path must be longer than the mount point. Example: mount "/mnt/a",
        // volume "/vol/a" and path "/mnt/a/v1/3/u1" give "/vol/a/v1/3/u1".
        snapvol = volume + "/"+ path.substring(mountpt.length()+1); 
      }
      else {
        if(!path.startsWith(mountpt)) {
          errmsg.append("invalid mount point configuration "+mountpt);
          return -2;
        }
        snapvol = volume + "/"+ path.substring(mountpt.length()+1); 
      }

      // The filer is chosen by looking up the first FILERCOMPARELENGTH characters of the
      // filer-side path in the volume column of the filer list. A miss keeps the filer passed in.
      // Example: length 6 and "/vol/a/v1/3/u1" look up "/vol/a". A length beyond the path is cut
      // to the path's length.
      if(m_filerList!=null)
      {
         int tCompLen = m_filerCompLen;
         if(tCompLen > snapvol.length())
         {
            tCompLen = snapvol.length();
         }

         String tmpfiler = (String) m_filerList.get(snapvol.substring(0, tCompLen));
         if(tmpfiler != null) filer = tmpfiler;
      }

      // The filer is contacted only after every local check has passed. Any exception from
      // connecting, logging in or the API call becomes -2, with the filer-side path appended to
      // the message.
      try  {
          s = new NaServer(filer, 1, 4);
          s.setStyle(1);
          s.setAdminUser(user, pwd);
          xi = new NaElement("file-set-snaplock-retention-time");
          xi.addNewChild("path", snapvol);
          xi.addNewChild("retention-time", Long.toString(secs));
          xo = s.invokeElem(xi);       
          s.close();
      }  
      catch (Exception e) {
          result = -2;
          errmsg.append(e.getMessage()+":"+snapvol);
      }    
      
      return result;
   }

  /**
   * Performs the same filer lookup as snaplock_commit_file and is used by the health check before
   * a put. path must be longer than mountpt.
   */
  private String getFiler(String path, String mountpt, String volume)
  {
    String filer=m_filer;
    String snapvol = volume + "/"+ path.substring(mountpt.length()+1); 
      if(m_filerList!=null)
      {
         int tCompLen = m_filerCompLen;
         String tmpfiler; 
         if(tCompLen > snapvol.length())
         {
            tCompLen = snapvol.length();
         }

         tmpfiler = (String) m_filerList.get(snapvol.substring(0, tCompLen));
         if(tmpfiler != null) filer = tmpfiler;
      }

      return filer; 
  }

  /**
   * A reachability probe: a plain TCP connect to host:port within connectTimeout milliseconds,
   * closed straight away. An empty host, a timeout or any other error returns false.
   */
  private boolean checkConnection(String host, int port, int connectTimeout)
  {
     Socket socket = null;

     if(host.length() <1) {
       return false;
     }

     try
     {
        InetSocketAddress addr = new InetSocketAddress(host, port);
        socket = new Socket();
        socket.bind(null);
        socket.connect(addr, connectTimeout);
     }
     catch(SocketTimeoutException ex)
     {
        return false;
     }
     catch(Exception ex)
     {
        return false;
     }
     finally
     {
         try
         {
            if (socket != null) socket.close();
            socket = null;
         }
         catch (Exception ignored) {}
     }
     return true;
  }

    /**
     * Prepares a file or a list of files for writing to the archive.
     * The correct hash directory location for the archive will be
     * set.
     *
     * @param t     a pointer to the transaction object containing the
     *              information for the request.
     * @param multiple  a flag indicating whether this is a multiple PUT operation.
     */
    @Override
    protected synchronized void handlePreparePut(asysTransact t, boolean multiple)
    {
        String dirPath = "";        // the directory path to write to
        asysParmFile altparmfile;   // a file parameter
        asysParmList altparmlist;   // a list of files
        int i = 0;
        // The method is synchronized because m_curHash is a round-robin counter shared by all
        // requests. The date part is computed once, so every entry of one request lands under the
        // same date directory.
        String DF=getDateFormat();
        String errmsg2;
        boolean bHealth = false;
        
        if(!multiple)
        {
            altparmfile = (asysParmFile)t.m_data;
            if(altparmfile.m_targetVol.equals(""))
            {
                // Untargeted files rotate over hash directories 0..HASHDIRS-1 under the base.
                // Example: with no DATEFORMAT, hash 3 and unique id "u1", the directory is
                // "<base>/3" and the key is "3/u1". The next file uses 4, and with HASHDIRS 10 the
                // counter wraps from 9 back to 0.
                if(m_baseDir.length() <= 0)
                {
                    dirPath = DF + Integer.toString(m_curHash);
                }
                else if(m_baseDir.endsWith("/"))
                {
                    dirPath = m_baseDir + DF + Integer.toString(m_curHash);
                }
                else
                {
                    dirPath = m_baseDir + "/" + DF + Integer.toString(m_curHash);
                }
                // The key is relative to the base directory, and all later operations join it to
                // the base again. m_localFile receives the full path below.
                altparmfile.m_key = DF + Integer.toString(m_curHash) + "/" +altparmfile.m_uniqueId;
                m_curHash = (m_curHash + 1) % m_hashDirs;
            }
            else
            {                
                // get current hash for volume
                i = m_volStatus.getCurrentHash(altparmfile.m_targetVol, m_hashDirs);
                
                // With a target volume, the hash comes from that volume's own counter and the
                // volume becomes the first key component. Example: key "v1/3/u1" is stored under
                // "<base>/v1/3".
                if(m_baseDir.length() <= 0)
                {
                    dirPath = altparmfile.m_targetVol + "/" + DF +Integer.toString(i);
                }
                else if(m_baseDir.endsWith("/"))
                {
                    dirPath = m_baseDir + altparmfile.m_targetVol + "/" + DF + Integer.toString(i);
                }
                else
                {
                    dirPath = m_baseDir + "/" + altparmfile.m_targetVol + "/" + DF + Integer.toString(i);
                }
                altparmfile.m_key = altparmfile.m_targetVol + "/" + DF + Integer.toString(i) + "/" + altparmfile.m_uniqueId;
                // update volume stats
                m_volStatus.updateWrites(altparmfile.m_targetVol, 1);
            }

            // check netapp
            if(m_bCheckConn) 
            {
               if(m_bInfo) 
                   System.out.println("["+getFormattedTime(System.currentTimeMillis())+"] HEALTH CHECK : checking..");

               // Before any directory is created, the filer that would hold this file is probed.
               // If it is unreachable, the request fails with 506 and nothing is created.
               bHealth = checkConnection(getFiler(m_baseDir+"/"+altparmfile.m_key, m_mountpt, m_volume),m_checkport,m_checktimeout);
               if(!bHealth)
               {
                  if(m_bInfo) {
                   System.out.println("getFiler value ::"+m_baseDir+"/"+altparmfile.m_key+","+
                      m_mountpt+","+m_volume+","+m_checkport);
                   System.out.println("["+getFormattedTime(System.currentTimeMillis())+"] HEALTH CHECK : failed");
                  }       
                  errmsg2 = "NetApp connection failed";
                  m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", errmsg2);
                  // update volume stats
                  m_volStatus.updateError(altparmfile.m_targetVol, "Put error :: " + errmsg2);
                  return;
               }
               else
               { 
                 if(m_bInfo) 
                   System.out.println("["+getFormattedTime(System.currentTimeMillis())+"] HEALTH CHECK : success");
               }
            }

            // create the archive directory if it does not exist
            try
            {
                boolean ok;
                File abstractFile = new File(dirPath);
                // mkdirs is retried up to three more times, 5 ms apart. A remaining failure is
                // ignored here and only shows up when the file is written to m_localFile.
                if(!abstractFile.exists())
                {
                    ok = abstractFile.mkdirs();
                    for(int k = 0; k < 3 && !ok; ++k, ok = abstractFile.mkdirs())
                    {
                        Thread.currentThread();
                        Thread.sleep(5);
                    }
                }
            }
            catch(Exception e)
            {
            }

            dirPath = dirPath + "/" +altparmfile.m_uniqueId; 
            // check for explicit retention filter
            if(altparmfile.m_filters.equals("$RETENTION$"))
            {
               //verify parm
               try {
                 // A numeric "$RETENTION$" parameter is appended to both the file name and the key
                 // after "R": "u1" with "86400" becomes "u1R86400". A non-numeric parameter is
                 // dropped silently and the names stay unchanged.
                 Long.parseLong(altparmfile.m_filterParms);
                 dirPath = dirPath + "R"+altparmfile.m_filterParms;
                 altparmfile.m_key = altparmfile.m_key+"R"+altparmfile.m_filterParms;
               }
               catch (Exception e) {}
            }
            // set the new local file location to properly add to the archive
            altparmfile.m_localFile = dirPath;
            if(m_bInfo) 
              System.out.println("["+getFormattedTime(System.currentTimeMillis())+"] PREPARE_PUT : "+altparmfile.m_localFile);
        }
        else
        {
            // Each list entry gets the same treatment as a single file. The shared hash counter
            // advances once per untargeted entry.
            altparmlist = (asysParmList)t.m_data;
            // process each file in the list
            for(int j=0; j<altparmlist.count(); ++j)
            {
                altparmfile = (asysParmFile)altparmlist.get(j);

                if(altparmfile.m_targetVol.equals(""))
                {
                    if(m_baseDir.length() <= 0)
                    {
                        dirPath = DF + Integer.toString(m_curHash);
                    }
                    else if(m_baseDir.endsWith("/"))
                    {
                        dirPath = m_baseDir + DF + Integer.toString(m_curHash);
                    }
                    else
                    {
                        dirPath = m_baseDir + "/" + DF + Integer.toString(m_curHash);
                    }
                    altparmfile.m_key = DF + Integer.toString(m_curHash) + "/"+altparmfile.m_uniqueId;
                    m_curHash = (m_curHash + 1) % m_hashDirs;
                }
                else
                {
                    // get current hash for volume
                    i = m_volStatus.getCurrentHash(altparmfile.m_targetVol, m_hashDirs);

                    if(m_baseDir.length() <= 0)
                    {
                        dirPath = altparmfile.m_targetVol + "/"+ DF +Integer.toString(i);
                    }
                    else if(m_baseDir.endsWith("/"))
                    {
                        dirPath = m_baseDir + altparmfile.m_targetVol + "/"+ DF + Integer.toString(i);
                    }
                    else
                    {
                        dirPath = m_baseDir + "/" + altparmfile.m_targetVol + "/"+ DF + Integer.toString(i);
                    }
                    altparmfile.m_key = altparmfile.m_targetVol + "/"+ DF + Integer.toString(i) + "/" + altparmfile.m_uniqueId;
                    // update volume stats
                    m_volStatus.updateWrites(altparmfile.m_targetVol, 1);
                }
    
                // check netapp
                if(m_bCheckConn && j==0)
                {
                  // In a list, only the first entry's filer is probed, and later entries are not
                  // probed even if they map to another filer.
                  bHealth = checkConnection(getFiler(m_baseDir+"/"+altparmfile.m_key, m_mountpt, m_volume),m_checkport,m_checktimeout);
                  if(!bHealth)
                  {
                    errmsg2 = "NetApp connection failed";
                    m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", errmsg2);
                    // update volume stats
                    m_volStatus.updateError(altparmfile.m_targetVol, "Put error :: " + errmsg2);
                    return;
                  }
                }

              
                // create the archive directory if it does not exist
                try
                {
                    boolean ok;
                    File abstractFile = new File(dirPath);
                    if(!abstractFile.exists())
                    {
                        ok = abstractFile.mkdirs();
                        for(int k = 0; k < 3 && !ok; ++k, ok = abstractFile.mkdirs())
                        {
                            Thread.currentThread();
                            Thread.sleep(5);
                        }
                    }
                }
                catch(Exception e)
                {
                }

                dirPath = dirPath + "/" + altparmfile.m_uniqueId;

                 // check for explicit retention filter
                 if(altparmfile.m_filters.equals("$RETENTION$"))
                 {
                    //verify parm
                    try {
                      Long.parseLong(altparmfile.m_filterParms);
                      dirPath = dirPath + "R"+altparmfile.m_filterParms;
                      altparmfile.m_key = altparmfile.m_key + "R"+altparmfile.m_filterParms;
                    }
                    catch (Exception e) {}
                 }

                 // set the new local file location to properly add to the archive
                altparmfile.m_localFile = dirPath;
                if(m_bInfo) 
                  System.out.println("["+getFormattedTime(System.currentTimeMillis())+"] PREPARE_PUT : "+dirPath);
            }
        }
    
        m_parent.respond(t);
    } // end of handlePreparePut

    /**
     * Copies the file referenced by the transaction object to the
     * archive. This is invoked by the controller when a file is to
     * be transferred to this archive media wrapper.
     *
     * @param t     a pointer to the transaction object containing the
     *              information for the request.
     * @param multiple  a flag indicating whether this is a multiple PUT operation.
     *
     */
    @Override
    protected void handlePut(asysTransact t, boolean multiple)
    {
        StringBuffer err = new StringBuffer();   // the error message if a failure occurred
        asysParmFile f;             // a file parameter
        File changed;               // the output file if converted by a filter
        File del;                   // a file to be deleted
        asysParmList l;             // the list of file parameters
        boolean hadProblem;         // a flag saying whether a problem occurred
        long retention=0;
        long now;
        long lstart=System.currentTimeMillis();
        StringBuffer errmsg;
        
        // set type to a response
        t.m_type = 0;           // assume we'll succeed
        
        // check for failure
        if(t.m_rCode != 0)
        {
            // log an error message
            m_parent.m_compLog.logMessage(516, "An error was reported during file transfer for a PUT operation (%1).", t.m_errMsg, "");
            
            // respond to the caller
            m_parent.respond(t);
            return;
        }
        
        // For each file, the retention comes from a numeric "$RETENTION$" parameter, or else from
        // the configured RETENTION. The file is finalized first, then the retention is committed
        // on the filer, which needs the finished file's modification time, and only then does any
        // real put filter run.
        if(multiple)
        {
            l = (asysParmList)t.m_data;
            // hadProblem suppresses the success response once an error response has been sent.
            // Entries already finalized and committed before the failure are not undone.
            hadProblem = false;
            for(int i=0; i<l.count(); ++i)
            {
                f=(asysParmFile)l.get(i);
                retention = 0;

                // check for explicit retention filter
                if(f.m_filters.equals("$RETENTION$"))
                {
                   try {
                        retention = Long.parseLong(f.m_filterParms);
                   }
                   catch (Exception e) {
                      String errmsg2 = "Invalid retetion time";
                      m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", errmsg2);
                      // update volume stats
                      m_volStatus.updateError(f.m_targetVol, "Put error :: " + errmsg2);
                      hadProblem=true;
                      break; 
                   }

                }
                if(retention == 0 ) {
                  retention = m_retentionPeriod;
                 }
                // t.m_descr carries "<retention>::" back for any retention above -2, including 0;
                // for example 86400 gives "86400::". In a list, only the last entry's value
                // remains.
                if(retention > -2 ) 
                  t.m_descr = Long.toString(retention)+"::";
    
                // finalize the file
                if(!f.finalizeFile(err))
                {
                    // set the file in error and return
                    m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", err.toString());
                    // update volume stats
                    m_volStatus.updateError(f.m_targetVol, "Put error :: " + err.toString());
                    hadProblem=true;
                    break; 
                 }
                // A retention of 0 leaves the file without a SnapLock retention time.
                if(retention != 0 ) {
                  errmsg =new StringBuffer("");
                  if(m_bInfo) 
                     System.out.println("["+getFormattedTime(System.currentTimeMillis())+"] PUT_RETENTION : "+f.m_key);

                  // f.m_key is relative to the base, and snaplock_commit_file adds the base
                  // itself.
                  int ret = 
                     snaplock_commit_file(f.m_key, retention,
                         m_mountpt, m_volume, m_filer, m_user, m_passwd, errmsg);
  
                  if(ret!=0) {
                    String errmsg2 = "NetApp api error ("+errmsg.toString()+")";
                    // respond with error
                    m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", errmsg2);
                    // update volume stats
                    m_volStatus.updateError(f.m_targetVol, "Put error :: " + errmsg);
                    hadProblem=true;
                    break;
                  }
                }

                // check for filter
                if(f.m_filters.length() > 0 && !f.m_filters.startsWith("$"))
                {
                    // invoke filter with the specified parameters
                    if(!handlePutFilter(t, f.m_localFile, f.m_filters, f.m_filterParms, null, i))
                    {
                        // file is in error, delete the file and return
                        try
                        {
                           // When a filter fails, the stored file is deleted and the rest of the
                           // list is skipped.
                           del = new File(f.m_localFile);
                           del.delete();
                        }
                        catch(Exception e)
                        {            }
                        return;
                     }
                     // Filters whose names start with "$" are markers handled in this class and
                     // never reach handlePutFilter. After a filter has rewritten the file, its new
                     // size is recorded and appended to m_targetVol, so "v1" becomes
                     // "v1::AFTER::1200".
                     changed = new File(f.m_localFile);
                     if(changed.exists())
                     {
                          f.m_targetVol = f.m_targetVol + "::AFTER::" + Long.toString(changed.length());
                          f.m_size = changed.length();
                     }
               }
    
               // the DATA agent's marker 1940 asks for the checksum of the stored file
               if("1940".equals(f.m_checksum))
                   f.m_checksum = calcHashValue(f.m_localFile, err);
               if(m_bInfo) 
                   System.out.println("["+getFormattedTime(System.currentTimeMillis())+"] PUT_DONE : "+f.m_key);
            }
            //succeed
            if(!hadProblem)  
              m_parent.respond(t);
        }
        else
        {
            f = (asysParmFile)t.m_data;
        
                // check for explicit retention filter
                if(f.m_filters.equals("$RETENTION$"))
                {
                   try {
                        retention = Long.parseLong(f.m_filterParms);
                   }
                   catch (Exception e) {
                      String errmsg2 = "Invalid retetion time";
                      m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", errmsg2);
                      // update volume stats
                      m_volStatus.updateError(f.m_targetVol, "Put error :: " + errmsg2);
                      return;
                   }
                }
                if(retention == 0 ) {
                  retention = m_retentionPeriod;
                }
                if(retention > -2 ) 
                  t.m_descr = Long.toString(retention)+"::";
    
                // finalize the file
                if(!f.finalizeFile(err))
                {
                    // set the file in error and return
                    m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", err.toString());
                    // update volume stats
                    m_volStatus.updateError(f.m_targetVol, "Put error :: " + err.toString());
                }
                else
                {
                   // The commit happens only after finalizeFile has succeeded. A commit failure
                   // responds with 506 and skips the filter and the checksum.
                   if(retention != 0 ) {
                      errmsg =new StringBuffer("");
                      int ret = 
                         snaplock_commit_file(f.m_key, retention,
                           m_mountpt, m_volume, m_filer, m_user, m_passwd, errmsg);
      
                      if(ret!=0) {
                        String errmsg2 = "NetApp api error ("+errmsg.toString()+")";
                        // respond with error
                        m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", errmsg2);
                        // update volume stats
                        m_volStatus.updateError(f.m_targetVol, "Put error :: " + errmsg);
                        return;
                      }
                   }
                
                    // check for filter
                    if(f.m_filters.length() > 0 && !f.m_filters.startsWith("$"))
                    {
                        // invoke filter with the specified parameters
                        if(!handlePutFilter(t, f.m_localFile, f.m_filters, f.m_filterParms, null, 0))
                        {
                            // file is in error, delete the file and return
                            try
                            {
                               del = new File(f.m_localFile);
                               del.delete();
                            }
                            catch(Exception e)
                            {
                            }
                            return;
                        }
                        changed = new File(f.m_localFile);
                        if(changed.exists())
                        {
                            f.m_targetVol = f.m_targetVol + "::AFTER::" + Long.toString(changed.length());
                            f.m_size = changed.length();
                        }
        
                    }
                    // the DATA agent's marker 1940 asks for the checksum of the stored file
                    if("1940".equals(f.m_checksum))
                        f.m_checksum = calcHashValue(f.m_localFile, err);
        
                    m_parent.respond(t);
                }
            
            // In INFO mode the elapsed milliseconds since the method was entered are logged with
            // the key.
            if(m_bInfo) {
              now = System.currentTimeMillis();
              System.out.println("["+getFormattedTime(now)+"]\t"+(now-lstart)+"\tPUT: "+f.m_key);
            }
        }
    } // end of handlePut
    
    /**
     * Deletes a file or multiple files from the current volume. This is done as a response
     * to a client request to delete a file from the current set of archives.
     *
     * @param t     a pointer to the transaction object containing the
     *              information for the request.
     * @param multiple  a flag indicating whether this is a multiple DELETE operation.
     */
    @Override
    protected void handleDelete(asysTransact t, boolean multiple)
    {
        File f;                     // the file handle of the file
        asysParmFile pf;            // a file parameter
        asysParmList l;             // the list of objects
        String sFile = "";            // the actual file
        boolean ok;
        
        if(!multiple)
        {
            pf = (asysParmFile)t.m_data;
            // a checksum duplicate comes as "uploadedKey@CHKSUM@existingKey": the uploaded copy goes
            if(pf.m_key.indexOf("@CHKSUM@") > 0) pf.m_key = pf.m_key.substring(0, pf.m_key.indexOf("@CHKSUM@"));
            
            // set directory information
            if(m_baseDir.length() <= 0)
            {
                sFile =  pf.m_key;
            }
            else
            {   
                sFile = m_baseDir + "/" + pf.m_key;
            }

            try
            {
                if(!isInBase(sFile))
                {
                    throw new IOException("File is outside of the base directory");
                }
                f = new File(sFile);
                ok = f.delete();
                if(ok)
                {        
                   handleTransResponse(t, 0, 0, "", "", "");
                   // update volume stats
                   m_volStatus.updateDeletes(getVolume(pf.m_key), 1);
                }
                else
                {     
                   // When delete fails, the reason is taken from the file's state: a regular file
                   // still present is reported as missing authority, a directory as such, and
                   // anything else as not existing.
                   if(f.exists())
                   {
                       if(f.isFile())
                       {
                          handleTransResponse(t, 3, 507, "An error occurred deleting the file %1 from the archive (%2).", sFile, "User has no authority to delete the file.");
                       }
                       else
                       {
                          handleTransResponse(t, 3, 507, "An error occurred deleting the file %1 from the archive (%2).", sFile, "File is directory.");
                       }
                    }
                   else
                   {
                       handleTransResponse(t, 3, 507, "An error occurred deleting the file %1 from the archive (%2).", sFile, "File doesn't exist.");
                   }
                   // update volume stats
                   m_volStatus.updateError(getVolume(pf.m_key), "Delete error");
                }
            }
            catch(Exception e)
            {
                handleTransResponse(t, 3, 508, "An error occurred deleting the file %1 from the archive (%2).", sFile, e.getMessage());
                // update volume stats
                m_volStatus.updateError(getVolume(pf.m_key), "Delete error :: " + e.getMessage());
            }
       }
       else
       {
           // Unlike the single form, keys here are not cut at "@CHKSUM@". Deletion stops at the
           // first failure, files removed before it stay removed, and the success response is sent
           // only when every entry was deleted.
           l = (asysParmList)t.m_data;
           for(int i=0; i<l.count(); ++i)
           {
               pf = (asysParmFile)l.get(i);
               
               // set directory information
               if(m_baseDir.length() <= 0)
               {
                   sFile = pf.m_key;
               }
               else
               {   
                   sFile = m_baseDir + "/" + pf.m_key;
               }
    
               try
               {
                   if(!isInBase(sFile))
                   {
                       throw new IOException("File is outside of the base directory");
                   }
                   f = new File(sFile);
                   ok = f.delete();
                   if(ok)
                   {        
                      // update volume stats
                      m_volStatus.updateDeletes(getVolume(pf.m_key), 1);
                   }
                   else
                   {     
                      if(f.exists())
                      {
                          if(f.isFile())
                          {
                             handleTransResponse(t, 3, 507, "An error occurred deleting the file %1 from the archive (%2).", sFile, "User has no authority to delete the file.");
                          }
                          else
                          {
                             handleTransResponse(t, 3, 507, "An error occurred deleting the file %1 from the archive (%2).", sFile, "File is directory.");
                          }
                       }
                      else
                      {
                          handleTransResponse(t, 3, 507, "An error occurred deleting the file %1 from the archive (%2).", sFile, "File doesn't exist.");
                      }
                      // update volume stats
                      m_volStatus.updateError(getVolume(pf.m_key), "Delete error");
                      return;
                   }
               }
               catch(Exception e)
               {
                   handleTransResponse(t, 3, 508, "An error occurred deleting the file %1 from the archive (%2).", sFile, e.getMessage());
                   // update volume stats
                   m_volStatus.updateError(getVolume(pf.m_key), "Delete error :: " + e.getMessage());
                   return;
               }
           }
           handleTransResponse(t, 0, 0, "", "", "");
       }
    } // end of handleDelete
    
    /**
     * Updates the retention for a specific file based on information in the passed
     * parameter.
     *
     * @param t     a pointer to the transaction object containing the
     *              information for the request.
     */
    @Override
    protected void handleUpdRetention(asysTransact t)
    {  
        boolean res = false;                  // the result of the set operation
        StringBuffer msg = new StringBuffer(); // the error message
        asysParmFile pf;            // the file parameter
        String errmsg2;
        long retention;
        
        // get actual file specifier
        pf = (asysParmFile)t.m_data;
        // t.m_descr must hold only the number of seconds. It is parsed before the try, so a
        // non-numeric value throws out of this method without a response.
        retention = Long.parseLong(t.m_descr);

        try
        {
            // A retention of 0 reports success without contacting the filer.
            if(retention == 0) {
              handleTransResponse(t, 0, 0, "", "", "");
              return;
            }
            
            StringBuffer errmsg =new StringBuffer("");
            int ret = 
               snaplock_commit_file(pf.m_key, retention,
                           m_mountpt, m_volume, m_filer, m_user,m_passwd, errmsg);
      
            if(ret==0) {
              // respond with success
              handleTransResponse(t, 0, 0, "", "", "");
            }
            else { 
               errmsg2 = "NetApp api error ("+errmsg.toString()+")";
               m_parent.respond(t, 3, 535, "Error updating retention period [%1] (%2).", pf.m_key, errmsg2);
               m_volStatus.updateError(getVolume(pf.m_key), "retention error :: " + errmsg2);
            }
           
        }
        catch(Exception e)
        {
          errmsg2 = e.getClass().toString()+", "+e.getMessage();
          // respond with error
          m_parent.respond(t, 3, 535, "Error updating retention period [%1] (%2).", pf.m_key, errmsg2);
          // update volume stats
          m_volStatus.updateError(getVolume(pf.m_key), "retention error :: " + errmsg2);
        }

    } // end of handleUpdRetention
    
    /**
     * Determines the health of the archive agent. This method is invoked thru
     * a health status thread in the storage agent controller. 
     *
     * @param t     a pointer to the transaction object containing the
     *              information for the request.
     */
    @Override
    protected void handleHealthStatus(asysTransact t)
    {

        asysParmList l;             // the status list
        asysParmVector v;           // the result parameter
        File tst;
        boolean worked;
        
        // get the return list
        l = (asysParmList)t.m_data;
    
        // construct new entry
        v = new asysParmVector();
    
        // Here, if the media provided to a storage agent instance becomes unavailable
        //  for this storage agent to read to/from report a status of something
        //  other than "1"
        worked = true;
        // With no base directory the status is always "1". Otherwise the status is "5" when the
        // base directory cannot be read.
        if(m_baseDir.length() > 0)
        {
            try
            {
               tst = new File(m_baseDir);
               worked = tst.canRead();
            }
            catch(Exception e)
            {
                worked = false;
            }
        }
        if(worked)
        {
            v.setValues(m_parent.m_type, m_parent.m_name, "running normally...", "1");
        }
        else
        {
            v.setValues(m_parent.m_type, m_parent.m_name, "can't access " + m_baseDir, "5");
        }
    
        // add the return data to the list
        l.add(v);

        // respond
        m_parent.respond(t);
    } // end of handleHealthStatus

    /**
     * Handles a control request: checks whether the file exists ($EXIST$)
     * or sets its retention time ($RETENTION$).
     *
     * @param t     a pointer to the transaction object containing the
     *              information for the request.
     */
    @Override
    protected void handleControl(asysTransact t)
    {
        asysParmFile pf;            // a file parameter
        String sFile = "";            // the actual file
        asysParmHashtable p;        // the transaction parameters

        p = (asysParmHashtable)t.m_parm;
        
        pf = (asysParmFile)t.m_data;
        
        // set directory information
        if(m_baseDir.length() <= 0)
        {
            sFile = pf.m_key;
        }
        else
        {   
            sFile = m_baseDir + "/" + pf.m_key;
        }
        
        try
        {
                long retention;
                StringBuffer errmsg;
                File file;                  // the file to access
                String errmsg2;

                // Keys that resolve outside the base are refused for every control filter.
                if(!isInBase(sFile))
                {
                    throw new IOException("File is outside of the base directory");
                }
                file = new File(sFile);
            try
            {
                // check for explicit exist filter
                if(pf.m_filters.equals("$EXIST$"))
                {
                   // "$EXIST$" answers through the "result" parameter as "TRUE" or "FALSE", and a
                   // directory also counts as existing.
                   if(file.exists()) 
                      p.setValue("result","TRUE");
                   else
                      p.setValue("result","FALSE");
                }
                else if(pf.m_filters.equals("$RETENTION$"))
                {
                   // "$RETENTION$" needs numeric parameters, and a parse failure ends in the
                   // generic 506 error below. A value of 0 succeeds without contacting the filer.
                   retention = Long.parseLong(pf.m_filterParms);
                   if(retention != 0 ) {
                      errmsg =new StringBuffer("");
                      int ret = 
                         snaplock_commit_file(pf.m_key, retention,
                               m_mountpt, m_volume, m_filer, m_user, m_passwd, errmsg);
                      if(ret!=0) {
                        errmsg2 = "CONTROL// NetApp api error ("+errmsg.toString()+")";
                        // respond with error
                        m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", errmsg2);
                        // update volume stats
                        m_volStatus.updateError(getVolume(pf.m_key), "Control error :: " + errmsg2);
                        return;
                      }
                   }
                }
                else {
                  errmsg2 = "CONTROL// not supported filter:"+pf.m_filters;
                  // respond with error
                  m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", errmsg2);
                  // update volume stats
                  m_volStatus.updateError(getVolume(pf.m_key), "Control error :: " + errmsg2);
                  return;
                }
                 }
            catch(Exception e)
            {
                // Every failure is wrapped so the outer catch sends exactly one error response.
                throw new Exception(e);
            }
            catch(Throwable th)
            {
                throw new Exception(th);
            }
        
                m_parent.respond(t);
       }
       catch(Exception e)
       {
                // respond with error
                m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", e.getMessage());
                // update volume stats
                m_volStatus.updateError(getVolume(pf.m_key), "Control error :: " + e.getMessage());
       }
    } // end of handleControl

    /**
     * Obtains the current size and free space for the volume or volumes
     * managed by this agent
     *
     * @param t     a pointer to the transaction object containing the
     *              information for the request.
     */
    @Override
    protected void handleGetInfo(asysTransact t)
    {
        asysParmHashtable p;        // the table parameter to get info on
        String mountpt;
        String all;

        p= (asysParmHashtable)t.m_parm;
        mountpt = p.getValue("mountpt");

        all = (PHYSICAL_FS != null) ? PHYSICAL_FS.getSpace(mountpt) : null;

        if(all!=null) {
          // getSpace answers with comma-separated figures: the first is the total, and the third
          // is reported as both free and usable space. Example: "1000,400,600" sets total 1000 and
          // free and usable 600. Fewer than three fields set all three to -1. Without a file
          // system object, or with a null answer, the parameters stay untouched.
          String values[] = all.split(",");
          if(values!=null && values.length >= 3)
          { 
              p.setValue("totalspace",values[0]);
              p.setValue("freespace",values[2]);
              p.setValue("usablespace",values[2]);
          }
          else {
               m_parent.m_compLog.debug(0, 
                  "An error occurred accessing a physical file system for a GETINFO operation (MountPT=%1)", 
                  mountpt, "");
               p.setValue("totalspace","-1");
               p.setValue("freespace","-1");
               p.setValue("usablespace","-1");
          }    
        }
        m_parent.respond(t);

    } // end of handleGetInfo

   private String getFormattedTime(long start)
   {
    SimpleDateFormat dateformat = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss.SS");
    String formatted = dateformat.format(new Date(start));
    return formatted;
   }


    /**
     * Content copying is not supported by this media.
     *
     * @param f     the file to duplicate.
     * @param err   a buffer to set an error message.
     *
     * @return always false.
     */
    private boolean copyContent(asysParmFile f, StringBuffer err)
    {
        return false;
    } // end of copyContent

    /**
     * Responds only when t.m_flags is 2, i.e. the requester is waiting. Otherwise successes are
     * silent and errors go only to the component log.
     */
    private void handleTransResponse(asysTransact t, int err, int msg, String smsg, String ins1, String ins2)
    {
       // check if the requestor is waiting
       if(t.m_flags == 2)
       {
           // did an error occurred
           if(err == 0)
           {
               m_parent.respond(t);
           }
           else
           {   
               m_parent.respond(t, err, msg, smsg, ins1, ins2);
           }
       }
       else if(err != 0)
       {
           m_parent.m_compLog.logMessage(msg, smsg, ins1, ins2);
       }
    }

    /**
     * Compares normalized absolute paths by whole name components, so ".." steps are resolved
     * before the test and "/data2/x" is not inside base "/data". Relative paths resolve against
     * the process working directory. Any error counts as outside, and an empty base accepts every
     * path.
     */
    private boolean isInBase(String sFile)
    {
       if(m_baseDir.length() <= 0)
       {
           return true;
       }
       try
       {
           Path base = new File(m_baseDir).getAbsoluteFile().toPath().normalize();
           Path target = new File(sFile).getAbsoluteFile().toPath().normalize();
           return target.startsWith(base);
       }
       catch(Exception e)
       {
           return false;
       }
    }

    /**
     * Returns the first component of a key, keeping a leading '/'. "v1/3/u1" gives "v1",
     * "/v1/3/u1" gives "/v1", and a key without a separator is returned whole. For untargeted keys
     * such as "3/u1" the result is the hash directory "3".
     */
    private String getVolume(String key)
    {
       int pos = -1;

       if(key.startsWith("/"))
        pos = key.indexOf("/", 1);
       else
        pos = key.indexOf("/");

       if(pos > 0)
       {
          return key.substring(0, pos);
       }
       else
       {
          return key;
       }
    }

   /**
    * Aids the method handleGetInventory() by recursively scanning
    * the volumes and subdirectories for the list of files.
    *
    * @param root  the root of the subdirectory to check for files.
    * @param fileList  a list containing the files found in the root branch.
    */
   private void getInventory(File root, asysListSpool fileList, int pos)
   {
      asysParmVector row;
      File[] files;                  // the list of entries in the current branch
      String path;
      
      // get the list of entries in the specified root
      files = root.listFiles();
      
      // process the list to make sure all the leaves of the branch are obtained
      for(int i=0; i<files.length; ++i)
      {
          if(files[i].isDirectory())
          {
              getInventory(files[i], fileList, pos);
          }
          else
          {
              row = new asysParmVector();
              
              // get file name
              path = files[i].getAbsolutePath();
              // Cuts the base prefix at pos and turns backslashes into '/', so listed keys have
              // the same form as the keys used for GET and DELETE.
              if(path.length() > pos) path = path.substring(pos);
              
              // make sure path doesn't have the native dir chars
              path = path.replace('\\', '/');
              
              row.setValues(path, Long.toString(files[i].length()), "", "");
              
              // add the row to the container
              fileList.addRow(row);
          }
      }
   } // end of getInventory
   
   /**
    * Obtains the date format string and returns the new portion of the 
    * directory to append to the base directory path for the media.
    * 
    * @return the directory format to append to the media's base path. 
    */
   private String getDateFormat() 
   {      
       // The pattern is applied to the agent clock and may itself contain '/', which produces
       // nested directories. The trailing '/' lets callers append the hash number directly.
       // SimpleDateFormat is not thread-safe, so building one per call keeps it unshared.
       if(m_dateformat.length() > 0)
       {   
           SimpleDateFormat simpledateformat = new SimpleDateFormat(m_dateformat);
           return simpledateformat.format(new Date(asysAgent.getCurrentTimeMillis())) + "/";
       }  
       return "";
   } // end of getDateFormat   
}
