package com.melrelix.agents.audit;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* asysAgentAuditWriterFile is the audit writer class that write the audit records to the files. Each record is a line in the file.
* The fields in an audit record is seperated by a delimiter, which is default to '|'.
* Each file is limited to a certain size. When it reaches the limit, the current file is renamed with the current time stamp and a new file is started. The max filesize is configurable from the property file.
* Each audit record contain a date field followed by the list of configurable fields (field name followed by value). The order of the fields in the record will be the same as they listed in the property file. 
* All the audit record fields that are not listed in the property file will be place in a field called "*", if this field is configured.
* 
* Note:
* The time stamp added to a renamed file is in the format of:  yyyy_MM_dd_HHmmss.       ie.    audit_2004_01_20_134523.log 
**/
public class asysAgentAuditWriterFile extends asysAgentAuditWriter
{
   private String m_szBaseDir = ".";
   private String m_szFilename = "auditfile.log";
   private String m_szFile;
   private long   m_nMaxSize = 0;                       /** The size of each file for audit, from property file in K bytes, kept in bytes **/
   private long   m_nCurrWriteSize = 0;                 /** The current total number of bytes written to the audit file. **/
   private SimpleDateFormat m_szFormatter;

   private int m_nTotalTrans    = 0; /** total number of transactions processed by this agent **/
   private int m_nGetTotalTrans = 0; /** total number of transactions processed by this agent with requestType=GET**/
   private int m_nPutTotalTrans = 0; /** total number of transactions processed by this agent with requestType=PUT**/

   private int m_nGetSucceed = 0; /** total number of GET agents successfully invoked **/
   private int m_nGetFailed = 0;  /** total number of GET agents unsuccessfully invoked (failed) **/
   private int m_nPutSucceed = 0; /** total number of PUT agents successfully invoked **/
   private int m_nPutFailed = 0;       /** total number of PUT agents unsuccessfully invoked (failed) **/

   private BufferedWriter m_auditLog = null;

   private asysParmList m_parmsWriterParms = new asysParmList();

   private boolean m_blnDeleteOnFull = false;           /**"Y" or "YES" or "1" for yes, else for no**/

   private Hashtable m_htFields = new Hashtable();      /** List of all the fields to extract from the audit record, and the field name to be use for the data **/
   private Vector m_vFields = new Vector();             /** order List of all the fields to extract from the audit record, and the field name to be use for the data **/
   private String m_szWildCardField = null;             /** The field name to save all the fields that are not in the fields list. **/

   private String  m_szLastErrorMsg;
   private String  m_szFieldDelimiter = "|";            //Default delimiter, can be set from property file
   private String  m_szOneCopyName = null;              //file name that is saved for only one old copy

   /**
    * Sets the default date format and the leading DATE field.
    */
   public asysAgentAuditWriterFile()
   {
      // This default format is used for the DATE field unless DATEFORMAT gives a non-empty
      // pattern.
      m_szFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

      // DATE is always the first configured field and maps to itself, which the record builder
      // relies on.
      m_vFields.addElement("DATE");
      m_htFields.put("DATE","DATE");

      return;
   }

   protected void terminate()
   {
      super.terminate();

      closeWriter();
      return;
   }

   protected void startParms(String szName, Hashtable parms)
   {
      asysParmVector row = new asysParmVector();
      //Get all item
      Enumeration keys = parms.keys();
      while (keys.hasMoreElements())
      {
         String key = (String )keys.nextElement();
         String value = (String )parms.get(key);
         row.setValues(szName,key,value);
      }
      m_parmsWriterParms.add(row);
      //Get selected items
      if (szName.equals("AUDITWRITER"))
      {
         String szTmp = (String)parms.get("NAME");
         if (szTmp != null)
         {
            m_szAuditWriterName = szTmp;
         }
         szTmp = (String)parms.get("DESC");
         if (szTmp != null)
         {
            m_szAuditWriterDesc = szTmp;
         }
         szTmp = (String)parms.get("CLASS");
         if (szTmp != null)
         {
            m_szAuditWriterClassName = szTmp;
         }
         szTmp = (String)parms.get("ENCODING");
         if (szTmp != null)
         {
            m_szAuditWriterEncoding = szTmp;
         }
         szTmp = (String)parms.get("ID");
         if (szTmp != null)
         {
            m_szAuditWriterId = szTmp.toUpperCase();
         }
         szTmp = (String)parms.get("OPCLASS");
         if (szTmp != null)
         {
            m_szAuditWriterOpClass = szTmp;
         }
         szTmp = (String)parms.get("EXPR");
         if (szTmp != null)
         {
            m_szExpr = szTmp;
         }
         szTmp = (String)parms.get("DATEFORMAT");
         if (szTmp != null && !szTmp.equals(""))
         {
            m_szFormatter = new SimpleDateFormat(szTmp);
         }
      }
      else if (szName.equals("FILE"))
      {
         String szTmp = (String)parms.get("BASEDIR");
         if (szTmp != null)
         {
            m_szBaseDir = szTmp;
         }
         szTmp = (String)parms.get("FILENAME");
         if (szTmp != null)
         {
            m_szFilename = szTmp;
         }
         szTmp = (String)parms.get("MAXSIZE");
         if (szTmp != null)
         {
            try
            {
               // MAXSIZE is given in K bytes, for example 1024 becomes 1048576. Negative values
               // become 0, which disables rotation. A value that cannot be parsed leaves the
               // previous size in place.
               m_nMaxSize = Integer.parseInt(szTmp);
               if (m_nMaxSize < 0)
               {
                  m_nMaxSize = 0;
               }
               //Entered value is in K bytes, actual value is multiply by 1024. ie. 1MB - 1048576
               m_nMaxSize = m_nMaxSize*1024;
            }
            catch(Exception ex)
            {
            }
         }
         // The full path is rebuilt only when a FILE section is read, from whatever BASEDIR and
         // FILENAME are set at that point.
         m_szFile = m_szBaseDir + "/" + m_szFilename;
         szTmp = (String)parms.get("DELETEONFULL");
         if (szTmp != null)
         {
            szTmp = szTmp.toUpperCase();
         }
         if (szTmp != null && (szTmp.equals("Y") || szTmp.equals("YES") || szTmp.equals("1")))
         {
            m_blnDeleteOnFull = true;
         }
         szTmp = (String)parms.get("FIELDDELIMITER");

         if (szTmp != null)
         {
            m_szFieldDelimiter = szTmp;
         }

      }
      else if (szName.equals("FIELD"))
      {
         Enumeration fieldKeys = parms.keys();
         while (fieldKeys.hasMoreElements())
         {
            String key = (String )fieldKeys.nextElement();
            String value = (String )parms.get(key);
            // Each FIELD entry maps the upper-case audit key to the output name, which is the
            // parameter name. The order in which the table yields these entries sets their order
            // in the record, after DATE.
            value = value.toUpperCase();
            m_htFields.put(value,key);
            m_vFields.addElement(value);
         }
      }
      return;
   }

   protected void endParms(String name)
   {
      //Create wildcard field
      Enumeration keys = m_htFields.keys();
      while (keys.hasMoreElements())
      {
         String key = (String )keys.nextElement();
         String value = (String )m_htFields.get(key);
         // The output name configured for "*" becomes the label of the field that collects all
         // unlisted keys.
         if (key.equals("*"))
         {
            m_szWildCardField = value;
            break;
         }
      }
      // The writer id must be non-null by the time the parameters end.
      m_szAuditWriterId = m_szAuditWriterId.toUpperCase();
      return;
   }

   protected void handleGet(asysTransact t)
   {
      // A GET only updates the counters and always counts as a success.
      m_nTotalTrans++;
      m_nGetTotalTrans++;
      //Do nothing exceptn log counter
      m_nGetSucceed++;
      return;
   }

   protected void handlePut(asysTransact t)
   {
      asysParmHashtable sentParms;

      // A transaction carrying a non-empty "auditsender" is answered as done and successful, but
      // nothing is written and none of the counters move.
      sentParms = (asysParmHashtable )t.m_parm;
      String szSender = sentParms.getValue("auditsender");
      if (szSender != null && szSender.length()>0)
      {
         //Means this is audit for the Sender so don't do any thing, but reply
         sentParms.setValue("hasDone","YES");
         handleTransResponse(t,0,0,"","","");
         return;
      }

      m_nTotalTrans++;
      m_nPutTotalTrans++;
      // The file is opened lazily on the first PUT, and reopened here if an earlier open failed.
      // On failure the PUT counts as failed and is answered with code 3/1008.
      if (m_auditLog == null)
      {
        boolean blnOK =  openWriter();
        if (blnOK==false)
        {
           m_nPutFailed ++;
           sentParms.setValue("hasDone","YES");
           handleTransResponse(t,asysTransact.RCODE_ERROR,1008,"An error occurred creating or openning an audit file [%1], error = %2.",m_szFile,m_szLastErrorMsg);
           return;
        }
      }
      String szData = "";
      String szWildCardData = "";
      asysParmHashtable parms = (asysParmHashtable )t.m_parm;
      Hashtable htUCase = new Hashtable();

      //Convert the key to upper case.
      Enumeration keys = parms.m_table.keys();
      while (keys.hasMoreElements())
      {
         String key = (String )keys.nextElement();
         // These routing and control keys are never written to the record, not even into the
         // wildcard field.
         if (key.equalsIgnoreCase("dest")) continue;
         if (key.equalsIgnoreCase("auditActivity")) continue;
         if (key.equalsIgnoreCase("class")) continue;
         if (key.equalsIgnoreCase("auditSource")) continue;
         if (key.equalsIgnoreCase("auditAction")) continue;
         if (key.equalsIgnoreCase("hasDone")) continue;
         String upperKey = key.toUpperCase();
         String value = (String )parms.m_table.get(key);
         String fieldName = (String )m_htFields.get(upperKey);
         // SUBCMD must hold an integer string. It is replaced by the text getCommand returns for
         // that number before it is stored.
         if (upperKey != null && upperKey.equals("SUBCMD"))
         {
            int nCmd = Integer.parseInt(value);
            value = getCommand(nCmd);
         }

         // Keys not configured as fields go into the wildcard field as key="value" pairs separated
         // by spaces, using the key's original case. They are dropped when no "*" field is
         // configured.
         if (fieldName == null)
         {
            //Add all not defined to wild card field
            if (m_szWildCardField != null)
            {
                if (szWildCardData.length()==0)
                {
                   szWildCardData = key +"=" +"\"" + value +"\"" ;
                }
                else
                {
                   szWildCardData += " " + key +"=" +"\"" + value +"\"" ;
                }
            }
         }
         else
         {
            htUCase.put(upperKey,value);
         }
      }
      String szDate = m_szFormatter.format(new Date(asysAgent.getCurrentTimeMillis()));
      //Extract values by keys, appended after the field names
      int nSize = m_vFields.size();
      // m_vFields is used as scratch space. One value is appended for each configured field name,
      // so for N names the vector grows to 2N and name i pairs with value i+N. The "*" entry takes
      // the wildcard text and DATE takes the formatted current time.
      for(int i=0;i<nSize;i++)
      {
         String key = (String )m_vFields.get(i);
         if (key.equals("*"))
         {
            m_vFields.addElement(szWildCardData);
            continue;
         }
         String value = (String )htUCase.get(key);
         if (value == null)
         {
            //No value so just add empty space
            if (key.equals("DATE"))
            {
               m_vFields.addElement(szDate);
            }
            else
            {
               value = "";
               m_vFields.addElement(value);
            }
         }
         else
         {
            m_vFields.addElement(value);
         }
      }
      //Build the delimited record
      nSize = m_vFields.size();
      int nSizeHalf = nSize/2;
      // This pairs name i with value nSizeHalf, which starts at N. m_htFields maps the upper-case
      // field to its output name, and DATE maps to itself. A DATE entry that comes first is
      // written as the bare date. With fields DATE and USER, the record is, for example,
      // 2004-01-20 13:45:23|User="bob".
      for (int i=0;i<nSize/2;i++)
      {
         String key = (String )m_vFields.get(i);
         String value = (String )m_htFields.get(key);
         key = (String )m_vFields.get(nSizeHalf);
         if (value.equals("DATE"))
         {
            if (szData.length()==0)
            {
               szData = key;
            }
            else
            {
               szData += m_szFieldDelimiter + value + "=" + "\"" + key +"\"";
            }
         }
         else if (szData.length()==0)
         {
            szData = value + "=" + "\"" + key +"\"";
         }
         else
         {
            szData += m_szFieldDelimiter + value + "=" + "\"" + key +"\"";
         }
         nSizeHalf++;
      }
      //Cleanup the submitted vector
      for (int i=nSize-1;i>=nSize/2;i--)
      {
         m_vFields.remove(i);
      }

      //Write to file
      szData += "\r\n";

      //Name for the full file, stamped with the current time
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
      String file ;
      // The rotated name inserts the timestamp before the last dot, so audit.log becomes
      // audit_2004_01_20_134523.log. With no dot, or a dot only at index 0, the timestamp is
      // appended to the end.
      int nPos2 = m_szFile.lastIndexOf(".");
      if (nPos2 > 0)
      {
         file = m_szFile.substring(0,nPos2) + "_" + formatter.format(new Date(asysAgent.getCurrentTimeMillis())) + m_szFile.substring(nPos2);
      }
      else
      {
         file = m_szFile + "_" + formatter.format(new Date(asysAgent.getCurrentTimeMillis()));
      }

      boolean blnRename = false;
      try
      {
         // A MAXSIZE of 0 turns rotation off. The size is counted in characters of the record
         // string, not in encoded bytes. Rotation happens before the write, so a record never
         // straddles two files.
         if (m_nMaxSize > 0 && m_nCurrWriteSize + szData.length() > m_nMaxSize)
         {
            //Rename the current file and create a new file
            closeWriter();

            File oldFile = new File(m_szFile);
            File newFile = new File(file);
            oldFile.renameTo(newFile);

            newFile = null;
            oldFile = null;

            blnRename = true;

            openWriter();

         }
         m_auditLog.write(szData);
         m_auditLog.flush();
         m_nCurrWriteSize += szData.length();
         //Delete old file
         if (blnRename)
         {
            // With DELETEONFULL only the most recent rotated copy is kept. The previously kept
            // copy is deleted, and the new one is remembered for the next rotation.
            if (m_blnDeleteOnFull)
            {
               if (m_szOneCopyName != null)
               {
                  //One copy is saved in the past, we want to delete this now and save the new one
                  File oldCopy = new File(m_szOneCopyName);
                  oldCopy.delete();
                  oldCopy = null;
               }
               m_szOneCopyName = file;
            }
         }
         sentParms.setValue("hasDone","YES");
         handleTransResponse(t,0,0,"","","");
         m_nPutSucceed ++;
         // A successful write restores a health level of 2, set by an earlier failure, back to 1.
         if (m_parent.m_nHealthLevel == 2)
         {
             m_parent.m_nHealthLevel = 1;
             m_parent.m_szHealthStatus = "running normally...";
         }
      }
      catch(Exception ex)
      {
         m_parent.m_nHealthLevel = 2;
         m_parent.m_szHealthStatus = m_szAuditWriterId + " writer can not write audit record to the file - " + m_szFile;
         sentParms.setValue("hasDone","YES");
         handleTransResponse(t,asysTransact.RCODE_ERROR,1009,"An error occurred writing a new audit record to audit writer [ %1 ], error = %2.",m_szAuditWriterId,ex.getMessage());
         m_szLastErrorMsg = ex.getMessage();

         //If there is a problem, change back the file to the orginal
         if (blnRename)
         {
            closeWriter();

            File oldFile = new File(m_szFile);
            File newFile = new File(file);
            newFile.renameTo(oldFile);

            newFile = null;
            oldFile = null;

         }
      }
      return;
   }

   protected void handleActivity(asysTransact t)
   {
      asysParmList pl = getActivity();
      t.m_data = pl;
      handleTransResponse(t,0,0,"","","");
      return ;
   }

   private asysParmList getActivity()
   {
      asysParmList pl = new asysParmList();
      asysParmVector row = new asysParmVector();
      row.setValues(m_szAuditWriterId);
      // The row holds the id, then total, succeeded and failed counts for GET and PUT combined.
      row.setValues(Integer.toString(m_nPutTotalTrans + m_nGetTotalTrans));
      row.setValues(String.valueOf(m_nPutSucceed+m_nGetSucceed));
      row.setValues(String.valueOf(m_nPutFailed+m_nGetFailed));
      pl.add(row);
      return pl;
   }

   protected void handleConfig(asysTransact t)
   {
      t.m_data = m_parmsWriterParms;
      handleTransResponse(t,0,0,"","","");
      return ;
   }

   private boolean openWriter()
   {
      boolean blnOK;

      closeWriter();

      File f = new File(m_szFile);
      // When appending to an existing file, the size count resumes from that file's current
      // length. This has to follow closeWriter, which resets the count to 0.
      if (f.exists())
      {
         m_nCurrWriteSize = f.length();
      }
      f = null;

      try
      {
         // An empty ENCODING uses the platform default charset. The encoding must not be null.
         if (m_szAuditWriterEncoding.equals(""))
         {
            m_auditLog = new BufferedWriter(new OutputStreamWriter (new FileOutputStream(m_szFile,true)));
         }
         else
         {
            m_auditLog = new BufferedWriter(new OutputStreamWriter (new FileOutputStream(m_szFile,true),m_szAuditWriterEncoding));
         }
         blnOK = true;
      }
      catch(Exception ex)
      {
         m_szLastErrorMsg = ex.getMessage();
         blnOK = false;
         m_parent.m_nHealthLevel = 2;
         m_parent.m_szHealthStatus = m_szAuditWriterId + " writer can not open file - " + m_szFile;
      }
      return blnOK;
   }

   private void closeWriter()
   {
      if (m_auditLog != null)
      {
         try
         {
            m_auditLog.close();
            m_auditLog = null;
            // The size count resets only when close succeeds. If close throws, the writer
            // reference is kept.
            m_nCurrWriteSize = 0;
         }
         catch(Exception ex)
         {
         }
      }
      return;
   }
}
