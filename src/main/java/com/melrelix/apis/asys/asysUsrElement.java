/*
 * Models one stored element on the client side. It builds element requests, sends them over the
 * connection held by asysApiBase and copies the replies into its public fields. Each request
 * method follows the same steps: it sets m_op, makes a DATA_ENGINECMD transaction with
 * newTransact, fills the table returned by createParm, then calls xmit and returns its code.
 * xmitResponse reads m_op to choose which reply fields to copy, so the value m_op held when a
 * request was sent decides what is kept. The id, description, classes, extra attributes and index
 * values are shared state: setters and retrieve calls fill them, and create, copyContent and the
 * container calls read them. Content moves through a local file name, through a stream parked in
 * m_fileIn or m_fileOut for a single xmit, through a segmented download into a temporary file, or
 * through direct archive calls driven by the parsed m_contentKey.
 */
package com.melrelix.apis.asys;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.asysSnooperListenerIF;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmField;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Inherits the transaction, connection and error helpers used throughout, along with the m_fileIn,
 * m_fileOut and m_listenerOut slots that these methods fill before sending.
 */
public class asysUsrElement extends asysApiBase  {
    /**
     * Operation code for the request in flight, which xmitResponse branches on. Values used: 1 for
     * plain updates, replace, delete, get content and the container calls; 2 for create; 3 for
     * attributes; 4 for properties; 5 for content class details; 6 for the content key; 7 for
     * dynamic info; 8 for archives; 9 for user data; 10 for empty; 20 for copy; 21 for migration.
     */
    private int m_op;
    
    /**
     * m_elementId is read as gateway::id::version. getGateway takes the text before the first "::"
     * and getShortID the text between the first and the last. getContentDirect passes on the
     * middle part only when splitting gives exactly three pieces.
     */
    public    String          m_elementId = "",        // Full element id including gateway
                              m_fullElementId = "",    // Full element id
                              m_descr = "",            // Element description
                              m_userSClass = "",       // User security class
                              m_eClassId = "",         // Element class
                              m_localFile = "",        // Element content filename (local)
                              m_contentKey = "";       // Element volume key for the content archive
    /**
     * Filled from reply field fsize by ops 1, 2 and 5, and from FSIZE by op 20. getContentStream
     * reads it from a freshly retrieved element to learn how many bytes to fetch.
     */
    public    long            m_contentSize = 0;       // Element content size
    public    String          m_contentDate = "",      // Element content date
                              m_archive = "",          // Element content archive
                              m_cClassId = "",         // Content class
                              m_dynamicIndexId = "",   // Dynamic index
                              m_dynamicCriteria = "",
                              m_containerSource = "";  // element identifier for the container that is responsible for this content

                                 // Associations for element attributes, index values, etc.
    public Hashtable          m_exAttrs = new Hashtable(),
                              m_indexs;        
    /**
     * Replaced with a new collection on every getContainerElements call.
     */
    public asysUsrElementColl m_content = null;        // Container content elements
    
    /**
     * Result rows from retrieveContentArchives. getArchiveInfo reads columns 2, 3 and 4 of each
     * row.
     */
    public asysParmResult    m_archives = null;
    public String            m_contentUserData = "";
    public String            m_contentCheckHint = "";
    
    /**
     * Set by the reply to empty. It becomes false only when the reply's deleteall equals No in any
     * letter case, and true otherwise.
     */
    public boolean           m_emptyall=true;  //empty type in container info
    public String            m_volumeId = "";
    public String            m_lastAccessDate = "";
    public String            m_contentType = "";
    /**
     * When true, bundleCreateIndexes flags every index field it builds with m_base64Value.
     */
    public boolean           m_base64Value = false;    //index value encoding value
    
    /**
     * Protected with no setter in this class, so it stays false unless a subclass or same-package
     * code sets it. When true, bundleCreate adds CHECKALLOWVERSIONS=TRUE.
     */
    protected boolean        m_checkAllowVersions=false;
    
    /**
     * Copied from the checksumval and ischksumdone reply values for ops 1 and 2, and only when
     * those values are present and non-empty.
     */
    public String            m_checksum = "";
    public boolean           m_ischksumdone = false;

    // user id sent along when creating elements
    public String            m_userId = "";
    
    /**
     * Only stores the connection. Every other field keeps its default until it is set or
     * retrieved.
     */
    public asysUsrElement(asysConnectBase connect) {
        setConnect(connect);
    }
    
    /**
     * Sets the values that create sends as DESC, SCLA and ECLA, plus the local content file. The
     * file-based create refuses to send while ECLA or SCLA is empty.
     */
    public void setInfo(String descr, String userSClass, String eClassId, String file) {
        m_descr = descr;
        m_userSClass = userSClass;
        m_eClassId = eClassId;
        m_localFile = file;
    }
    
    /**
     * Stored locally only. The values are sent as IDXDYN and IDXCRI by create or copyContent, and
     * only when indexId is non-empty.
     */
    public void setDynamicInfo(String indexId, String criteria) {
        m_dynamicIndexId = indexId;
        m_dynamicCriteria = criteria;
    }
    
    /**
     * Stored locally only and reaches the server with the next create or copyContent, unlike
     * addAttr, which sends at once. Hashtable rejects null keys and values with a
     * NullPointerException.
     */
    public void setExAttribute(String attr, String val) {
        m_exAttrs.put(attr, val);
    }
    
    public String getExAttribute(String attr) {
        return (String)m_exAttrs.get(attr);
    }
    
    /**
     * Groups values by index id. Repeated calls with the same indexId add fields to one inner
     * table, and a repeated field overwrites the earlier value. Example: adding (I1, F1, a) and
     * then (I1, F1, b) leaves I1 -> {F1=b}.
     */
    public void addIndexValue(String indexId, String field, String value) {
        if (m_indexs == null) m_indexs = new Hashtable();
        Hashtable fields = (Hashtable)m_indexs.get(indexId);
        if (fields != null) {
            fields.put(field, value);
        }
        else {
            fields = new Hashtable();
            fields.put(field, value);
            m_indexs.put(indexId, fields);
        }
    }
    
    /**
     * Setting the table to null, rather than clearing it, makes bundleCreateIndexes return null,
     * so no index data is attached to the next create or copy.
     */
    public void clearIndexes() {
        m_indexs = null;
    }
 
    /**
     * Writes the creation parameters into ret. Returns 0, or RCODE_FILENOTFOUND with m_lastError
     * set when a named local file has no length. USERID is always written, even when empty. File
     * keys and FSIZE are added only when m_localFile is non-empty.
     */
    public int bundleCreate(asysParmHashtable ret) {
        ret.setValue("DESC", m_descr);
        ret.setValue("SCLA", m_userSClass);
        ret.setValue("ECLA", m_eClassId);
        // If user id is available send it along
        ret.setValue("USERID", m_userId);
        
        if(m_checkAllowVersions){
		ret.setValue("CHECKALLOWVERSIONS", "TRUE");
	}
        
        // The criteria are sent only together with a non-empty dynamic index id, so criteria set
        // without an id are dropped.
        if(m_dynamicIndexId.length()>0){ 
          ret.setValue("IDXDYN", m_dynamicIndexId); 
          ret.setValue("IDXCRI", m_dynamicCriteria); 
        }
        
        if (m_exAttrs != null) {
            Enumeration e = m_exAttrs.keys();
            while (e.hasMoreElements()) {
                String key = (String)e.nextElement();
                ret.setValue("EXA_" + key, (String)m_exAttrs.get(key));
            }
        }
        if (!m_localFile.equals("")) {
            ret.setValue("FILE", m_localFile);
            ret.setValue("ORIGINALFILE", m_contentKey);
            ret.setValue("ARCH", m_archive);
            ret.setValue("CCLA", m_cClassId);
            // $BYTESTREAM$ marks content that comes from m_fileIn rather than from a path. For a
            // FileInputStream the channel size gives the whole file length. Any other stream
            // reports available(), which for a ByteArrayInputStream is its count of unread bytes.
            if (m_localFile.equals("$BYTESTREAM$")) {
                try {
                    if(m_fileIn instanceof FileInputStream){
                        FileInputStream fis = (FileInputStream)m_fileIn;
                        ret.setValue("FSIZE", Long.toString(fis.getChannel().size()));
                    }else{
                        ret.setValue("FSIZE", Long.toString(m_fileIn.available()));
                    }
                } catch(IOException e) { e.printStackTrace(); }                 }
            else {
                //Evaluate file size
                String DIRECT = "DIRECT:";  
	        String optionalFile = m_localFile;
                // A name that contains DIRECT: has its first seven characters dropped before
                // measuring, so DIRECT:/tmp/a.pdf is measured as /tmp/a.pdf. FILE still carries
                // the name with the prefix.
                if(optionalFile.indexOf(DIRECT)>=0) {
                 optionalFile = optionalFile.substring(DIRECT.length());
                }
                File f = new File(optionalFile);
                long flen = f.length();
                    // File.length returns 0 for a missing file, so both a missing file and an
                    // empty file stop the create here, before anything is sent.
                    if(flen<=0){ 
                         m_lastError = "File " + m_localFile + " referenced in batch does not exist";
                         return RCODE_FILENOTFOUND;
                    }
                ret.setValue("FSIZE", Long.toString(flen));
            }
        }
        return 0;
        
    }
    
    /**
     * Flattens m_indexs into one asysParmField per field, carrying the index id, field name and
     * value. Returns null when no index values were added. Field order follows the Hashtable
     * enumeration order.
     */
    private asysParmList bundleCreateIndexes() {
        asysParmList ret = null;
        if (m_indexs != null) {
            asysParmField fld;
            
            ret = new asysParmList();
            Enumeration idx = m_indexs.keys();
            while (idx.hasMoreElements()) {
                String indexId = (String)idx.nextElement();
                Hashtable vals = (Hashtable)m_indexs.get(indexId);
                Enumeration e = vals.keys();
                while (e.hasMoreElements()) {
                    String key = (String)e.nextElement();
                    fld = new asysParmField(indexId, key, "", (String)vals.get(key), "");
                    if(m_base64Value) fld.m_base64Value = true;
                    ret.add(fld);
                }
            }
        }
        return ret;
    }
    
    /**
     * The shorter create forms default the filter, the filter parameters and the remote archive to
     * empty strings.
     */
    public int create(String engine) {
        return create(engine, "", "");
    }
    public int create(String engine, String remoteArchive) {
        return create(engine, "", "", remoteArchive);
    }
    
    public int create(String engine, String filter, String filterParms) {
        return create(engine, filter, filterParms, "");
    }    
    
    
    /**
     * Creates the element from the local file set in m_localFile, with optional Filter and FilterParms.
     */
   public int create(String engine, String filter, String filterParms, String remoteArchive) {
        // Checks both classes first, so an incomplete element fails locally with
        // RCODE_CLIENTERROR. The transaction is sent only when bundleCreate returns 0. A
        // successful op 2 reply replaces m_elementId and may set the size, checksum and file key.
        if (m_eClassId == null || m_eClassId.length() < 1) { 
            setLastError("The m_eClassId is empty.");
            return RCODE_CLIENTERROR;}
       
        if (m_userSClass == null || m_userSClass.length() < 1) { 
              setLastError("The m_userSClass is empty.");
            return RCODE_CLIENTERROR;}
       
        asysParmHashtable p;
        asysTransact     t;
        int ret;
        
        m_op = 2;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        // The remote archive travels on the transaction itself, not in the parameter table.
        t.m_archiveInfo = remoteArchive;
        p = createParm(t, engine, asysCmnd.NATIVE_USR_ADDELEMENT);
        p.setValue("FILTER", filter);
        p.setValue("FILTERPARMS", filterParms);
        // econid carries whatever m_elementId holds before the call. After a successful reply,
        // m_elementId is overwritten with the returned elementid.
        p.setValue("econid", m_elementId);
        //inorder to send the fsize
        ret = bundleCreate(p);
        if (ret == 0) {
            t.m_data = bundleCreateIndexes();
            ret = xmit(t);
        }
       
        
        return ret;
        
    }
   
    /**
    * Must use this when a fData is a ByteArrayInputStream.
    */
    public int create(String engine, ByteArrayInputStream fData, String filter, String filterParms) {
            // Points m_fileIn at the caller's stream and sets m_localFile to $BYTESTREAM$, so
            // bundleCreate sizes the stream rather than a file. For a stream, bundleCreate always
            // returns 0 because only the file branch can fail. m_fileIn is cleared after xmit, but
            // m_localFile keeps the marker. No class checks are made here.
            asysParmHashtable p;
            asysTransact     t;
            int ret;

            m_op = 2;
            m_fileIn = fData;
            m_localFile = "$BYTESTREAM$";
            t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
            p = createParm(t, engine, asysCmnd.NATIVE_USR_ADDELEMENT);
            p.setValue("FILTER", filter);
            p.setValue("FILTERPARMS", filterParms);
            p.setValue("econid", m_elementId);
            //inorder to send the fsize
            ret = bundleCreate(p);
            if (ret == 0) {
                    t.m_data = bundleCreateIndexes();
            }
            ret = xmit(t);
            m_fileIn = null;

            return ret;
    }
    
    /**
    * Must use this routine when fData is an InputStream (instead of local file).
    */
    public int create(String engine, InputStream fData, String filter, String filterParms) {
            // Same steps as the ByteArrayInputStream form. FSIZE comes from the channel for a
            // FileInputStream and from available() for any other stream.
            asysParmHashtable p;
            asysTransact     t;
            int ret;

            m_op = 2;
            m_fileIn = fData;
            m_localFile = "$BYTESTREAM$";
            t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
            p = createParm(t, engine, asysCmnd.NATIVE_USR_ADDELEMENT);
            p.setValue("FILTER", filter);
            p.setValue("FILTERPARMS", filterParms);
            p.setValue("econid", m_elementId);
            //inorder to send the fsize
            ret = bundleCreate(p);
            if (ret == 0) {
                    t.m_data = bundleCreateIndexes();
            }
            ret = xmit(t);
            m_fileIn = null;

            return ret;
    }
    
    public int create(String engine, ByteArrayInputStream fData, String filter, String filterParms, String remoteArchive) {
            // Same as the four-argument stream form, and also sets the transaction's remote
            // archive.
            asysParmHashtable p;
            asysTransact     t;
            int ret;
            
            m_op = 2;
            m_fileIn = fData;
            m_localFile = "$BYTESTREAM$";
            t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
            t.m_archiveInfo = remoteArchive;
            p = createParm(t, engine, asysCmnd.NATIVE_USR_ADDELEMENT);
            p.setValue("FILTER", filter);
            p.setValue("FILTERPARMS", filterParms);
            p.setValue("econid", m_elementId);
            //inorder to send the fsize
            ret = bundleCreate(p);
            if (ret == 0) {
                    t.m_data = bundleCreateIndexes();
            }
            ret = xmit(t);
            m_fileIn = null;

            return ret;
    }
        
    /**
    * Retrieves the element content. If localFile is not blank, the element content
    * will be stored in the file specified.
    */
    public int getContent(String localFile, String filter, String filterParms, String remoteArchive) {
            // A null or blank localFile keeps the previous m_localFile, so a file name set earlier
            // is reused. The op 1 reply may refresh the size, checksum and m_contentKey.
            asysParmHashtable p;
            asysTransact     t;

            if (localFile != null && localFile.length() > 0) m_localFile = localFile;
            m_op = 1;
            t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
            t.m_archiveInfo = remoteArchive;
            p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_GETCONTENT);
            p.setValue("EID", m_elementId);
            p.setValue("FILE", m_localFile);
            p.setValue("FILTER", filter);
            p.setValue("FILTERPARMS", filterParms);
            addAddressParms(p);

            return xmit(t);
    }

    /**
    * Retrieves the element content to a ByteArrayOutputStream.
    */
    public int getContent(ByteArrayOutputStream fileOut, String filter, String filterParms, String remoteArchive) {
        // Sends an empty FILE and parks fileOut in m_fileOut for this single xmit. Clearing it
        // afterwards keeps later requests from writing into the caller's stream.
        asysParmHashtable p;
        asysTransact      t;
        int               ret;

        m_op = 1;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        t.m_archiveInfo = remoteArchive;
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_GETCONTENT);
        p.setValue("EID", m_elementId);
        p.setValue("FILE", "");
        p.setValue("FILTER", filter);
        p.setValue("FILTERPARMS", filterParms);
        addAddressParms(p);
        m_fileOut = fileOut;

        ret = xmit(t);
        m_fileOut = null;
        return ret;
    }
    
    /**
     * Defaults the filter, the filter parameters and the remote archive to empty strings.
     */
    public int getContent(String localFile) {
        return getContent(localFile, "", "", "");
    }
    
    public int getContent(String localFile, String filter, String filterParms) {
        return getContent(localFile, filter, filterParms, "");
    }
    
    public int getContent(String localFile, String remoteArchive) {
        return getContent(localFile, "", "", remoteArchive);
    }
    
    /**
     * Defaults the filter and the filter parameters to empty strings.
     */
    public int getContent(ByteArrayOutputStream fileOut, String remoteArchive) {
        return getContent(fileOut, "", "", remoteArchive);
    }
    
    public int getContent(ByteArrayOutputStream fileOut, String filter, String filterParms) {
        // Same as the four-argument stream form, without a remote archive.
        asysParmHashtable p;
        asysTransact      t;
        int               ret;

        m_op = 1;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_GETCONTENT);
        p.setValue("EID", m_elementId);
        p.setValue("FILE", "");
        p.setValue("FILTER", filter);
        p.setValue("FILTERPARMS", filterParms);
        addAddressParms(p);
        m_fileOut = fileOut;

        ret = xmit(t);
        m_fileOut = null;
        return ret;
    }
    
     
    public int getContent(ByteArrayOutputStream fileOut, String filter, String filterParms, int paketsize) {
        asysParmHashtable p;
        asysTransact      t;
        int               ret;

        m_op = 1;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_GETCONTENT);
        p.setValue("EID", m_elementId);
        p.setValue("FILE", "");
        p.setValue("FILTER", filter);
        p.setValue("FILTERPARMS", filterParms);
        addAddressParms(p);
        
        m_fileOut = fileOut;
        ret = xmit(t);
        m_fileOut = null;
        return ret;
        
    }

    /**
     * Accepts any OutputStream. getContentStream uses the ByteArrayOutputStream form with filter
     * $SEGMENT$ to fetch one slice per call.
     */
    public int getContent(OutputStream fileOut, String filter, String filterParms) {
        asysParmHashtable p;
        asysTransact      t;
        int               ret;

        m_op = 1;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_GETCONTENT);
        p.setValue("EID", m_elementId);
        p.setValue("FILE", "");
        p.setValue("FILTER", filter);
        p.setValue("FILTERPARMS", filterParms);
        addAddressParms(p);
        m_fileOut = fileOut;

        ret = xmit(t);
        m_fileOut = null;
        return ret;
    }
    
    // Segment download into a temporary ".spn" file, renamed to the target file when complete
    public int getContentStream(String Path_SaveLocFile,long buffersize, boolean bOldFileDelete)
    {
      // Returns 0 on success, the failing code from retrieveProps or from a segment fetch,
      // RCODE_CLIENTERROR when a rename fails, or 16 for any exception, with the exception message
      // stored as the last error.
      int rCode=-1;
      long tempOffSetPos = 0;
      long fileSumSize = 0;
      long contentSize = 0;
      // The download is written to the target name plus .spn and renamed only when complete, so a
      // partly written file never carries the target name.
      String Path_tempFile = Path_SaveLocFile +".spn";
      
      try
      {
          File fiOri = new File(Path_SaveLocFile);
          File fiTemp = new File(Path_tempFile);
          
        // A second element on the same connection reads the size, so this element's own fields are
        // not overwritten by the property, attribute and class replies.
        asysUsrElement ue = new asysUsrElement(m_connect);
        rCode = ue.retrieveProps(m_elementId,true,true);
        
        if(rCode == 0)
        {
          contentSize = ue.m_contentSize;
          
          // An existing target is either deleted (bOldFileDelete) or left alone. In the second
          // case the method returns 0 without downloading.
          if(fiOri.exists())
          {
              if(bOldFileDelete) //store type retry overwrite
              {
                 fiOri.delete();
              }
              else
              {
                 return rCode; //store type don't retry
              }
          }  
            
          if(fiTemp.exists())
          {
              // A .spn file already at least contentSize long is treated as complete and is only
              // renamed. A shorter one is resumed from its length. Example: contentSize 1000 with
              // a 600-byte .spn resumes at offset 600.
              if(fiTemp.length()>= contentSize)
              {
                  if(!changeFileName(Path_tempFile,Path_SaveLocFile))
                  {
                      setLastError("Failed to rename a File :: " + Path_tempFile + "->" + Path_SaveLocFile);
                      return RCODE_CLIENTERROR;
                  }
                  return rCode; 
              }
              else
              {
                  tempOffSetPos = fiTemp.length();
                  fileSumSize = tempOffSetPos;
              }
          }
          
          // A buffersize of 0 selects the default segment size of 524288 bytes.
          if(buffersize==0)
          {
              buffersize = 524288; 
          }  
          
          do
          {
        	 ByteArrayOutputStream fileOut = new ByteArrayOutputStream();
                 // The last segment is cut to what remains. Example: contentSize 1300000 with
                 // 524288 per segment requests 524288 at 0, then 524288 at 524288, then 251424 at
                 // 1048576.
                 long bufferRemainCheck = contentSize - fileSumSize; 
                 if(bufferRemainCheck<buffersize)
                 {
                     buffersize = bufferRemainCheck;
                 } 
                
                 // The segment is requested as offset,length in the filter parameters, for example
                 // 524288,524288 for the second slice.
                 rCode = ue.getContent(fileOut,"$SEGMENT$",tempOffSetPos+","+buffersize);
             
                 if(rCode != 0)
                 {
                   setLastError(ue.getLastError());
                   return rCode;
                 }
                 
                 byte[] tmp=fileOut.toByteArray();  
                 // Each segment is appended and closed at once, so an interrupted run leaves a
                 // partial .spn file that the next call resumes from.
                 FileOutputStream fos = new FileOutputStream(Path_tempFile,true);
                 fos.write(tmp);
                 fos.flush();
                 fos.close();
                 // The offset advances by the bytes actually returned, not by the size requested.
                 fileSumSize = (fileSumSize + tmp.length);
                 
                 tempOffSetPos = fileSumSize;
		                   
         }while(contentSize > fileSumSize);
        
         boolean filerename = changeFileName(Path_tempFile,Path_SaveLocFile);
            
            if(!filerename)
            {
				// Retries the rename up to five times as i takes the values 0, 2, 4, 6 and 8,
				// calling System.gc before each attempt.
				for (int i =0; i < 10;i++, i++) {
					System.gc();
					filerename = changeFileName(Path_tempFile,Path_SaveLocFile);
					if(filerename)
						break;
				}
				if(!filerename)
				{
					setLastError("Failed to rename a File :: " + Path_tempFile + "->" + Path_SaveLocFile);
					return RCODE_CLIENTERROR;
				}
				else
					return rCode;
            }
            return rCode;         
        }
        else
        {
          setLastError(ue.getLastError());
          return rCode;
        }
      } 
      catch(Exception e)
      {
        setLastError(e.getMessage());
        return 16;
      }
    }
    
    /**
     * Returns the result of File.renameTo. When it is false, the temporary file keeps its name.
     */
    public static boolean changeFileName(String Path_tempFile, String Path_SaveLocFile)
	{
          File file1 = new File( Path_tempFile );
          File deset = new File( Path_SaveLocFile );
	  boolean filerename = file1.renameTo(deset); 
          return filerename;
	}
    
    
    /**
    * Retrieves the element content storage key. Right now, the key is consisted of this pattern:
    * <code>ArchiveName###HostName###Port###VolumeID###FileSize###VolumeKey</code>
    * 
    * When an element has more than 1 volume associated, the parameter <b>idx</b> indicates which
    * volume is returned.
    */
    public int getContentKey(int idx, String domainHost, String domainIP, String filter, String filterParms) {
        asysParmHashtable p;
        asysTransact      t;

        // Volume indexes start at 1, so 0 or a negative value fails locally. A non-empty host or
        // IP replaces the default address parameters; when both are empty, addAddressParms
        // supplies them. The op 6 reply stores the value of the returned name/value pair in
        // m_contentKey.
        if (idx < 1) {
            setLastError("Index value has to be set by bigger than 0.");
            return RCODE_CLIENTERROR;
        }
        
        m_op = 6;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_GETCONTENTKEY);
        p.setValue("EID", m_elementId);
        p.setValue("FILTER", filter);
        p.setValue("FILTERPARMS", filterParms);
        p.setValue("CONTENTINDEX", Integer.toString(idx));
        if (domainHost.length()>0 || domainIP.length()>0) {
            p.setValue("hostname", domainHost);
            p.setValue("ipaddr", domainIP);
        }
        else {
        	addAddressParms(p);
        }

        return xmit(t);
    }
    
    
    /**
     * Sends the request with an empty filter and empty filter parameters.
     */
    public int getContentKey(int idx, String domainHost, String domainIP) {
        return getContentKey(idx, domainHost, domainIP, "", "");
    }
    
    /**
    * Replaces the element content with the file specified. If localFile is blank,
    * m_localFile is used.
    */
    public int replaceContent(String localFile) {
        // FSIZE is File.length of the chosen file, which is 0 for a missing file. A null or blank
        // localFile keeps the previous m_localFile. The op 1 reply may refresh the size, checksum
        // and m_contentKey.
        asysParmHashtable p;
        asysTransact     t;

        if (localFile != null && localFile.length() > 0) m_localFile = localFile;
        m_op = 1;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_REPLACECONTENT);
        p.setValue("EID", m_elementId);
        p.setValue("FILE", m_localFile);
        //capture the file size
        File f = new File(m_localFile);
        long flen = f.length();
        p.setValue("FSIZE",Long.toString(flen));
        addAddressParms(p);

        return xmit(t);
    }
    /**
     * Sends the request without a remote archive.
     */
    public int replaceContent(String localFile, String filter, String filterParms) {
        return replaceContent(localFile, filter, filterParms, "");
    }
    public int replaceContent(String localFile, String filter, String filterParms, String remoteArchive) {
        // Same as the one-argument form, and also sends the filter, the filter parameters and the
        // remote archive.
        asysParmHashtable p;
        asysTransact     t;

        if (localFile != null && localFile.length() > 0) m_localFile = localFile;
        m_op = 1;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        t.m_archiveInfo = remoteArchive;
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_REPLACECONTENT);
        p.setValue("EID", m_elementId);
        p.setValue("FILE", m_localFile);
        p.setValue("FILTER", filter);
        p.setValue("FILTERPARMS", filterParms);
        //capture the file size
        File f = new File(m_localFile);
        long flen = f.length();
        p.setValue("FSIZE",Long.toString(flen));
        addAddressParms(p);

        return xmit(t);
    }

    /**
    * Copies the element content to a different location.
    */
    public int copyContent(String filter, String filterParms) {
    	// Sends the current id as both FILE and EID, along with the descriptive, dynamic index,
    	// EXA_ attribute and index data that create sends, but without USERID, CHECKALLOWVERSIONS
    	// or FSIZE. The op 20 reply replaces m_elementId and reads the size from upper-case FSIZE,
    	// not from create's fsize.
    	asysParmHashtable p;
        asysTransact t;
        int ret;
        
        m_op = 20;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_COPYCONTENT);
        p.setValue("FILE", m_elementId);
        p.setValue("EID", m_elementId);
        p.setValue("FILTER", filter);
        p.setValue("FILTERPARMS", filterParms);
       
        p.setValue("DESC", m_descr);
        p.setValue("SCLA", m_userSClass);
        p.setValue("ECLA", m_eClassId);
        
        if(m_dynamicIndexId.length()>0){ 
          p.setValue("IDXDYN", m_dynamicIndexId); 
          p.setValue("IDXCRI", m_dynamicCriteria); 
        }
       
        if (m_exAttrs != null) {
            Enumeration e = m_exAttrs.keys();
            while (e.hasMoreElements()) {
                String key = (String)e.nextElement();
                p.setValue("EXA_" + key, (String)m_exAttrs.get(key));
            }
        }
        
        p.setValue("ORIGINALFILE", m_contentKey);
        p.setValue("ARCH", m_archive);
        p.setValue("CCLA", m_cClassId);
        addAddressParms(p);
        
        t.m_data = bundleCreateIndexes();
        ret = xmit(t);
        
        return ret;
    }
    
    //migration of content
    public int migContent(String filter, String filterParms, String userdata) {
    	// Op 21 has no branch in xmitResponse, so only the return code, or the error on failure,
    	// is kept.
    	asysParmHashtable p;
        asysTransact t;
        
        m_op = 21;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_MIGCONTENT);
        p.setValue("FILE", m_elementId);
        p.setValue("EID", m_elementId);
        p.setValue("FILTER", filter);
        p.setValue("FILTERPARMS", filterParms);
        p.setValue("UDATA", userdata);
        addAddressParms(p);

        return xmit(t);
    }

    /**
     * Sends only the id. No local fields are cleared, so this object still holds the deleted
     * element's data.
     */
    public int delete() {
        asysParmHashtable p;
        asysTransact     t;

        m_op = 1;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_DELELEMENT);
        p.setValue("EID", m_elementId);

        return xmit(t);
    }	

    /**
     * Sends only the engine and the command. No element fields go with it, and the op 2 reply
     * handling still applies.
     */
    public int createElement(String engine) {
        asysTransact      t;

        m_op = 2;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        createParm(t, engine, asysCmnd.EXT_USR_CREELEMENT);
        return xmit(t);
    }
    
    /**
     * The list travels as transaction data, and targetId addresses the request. The reply sets
     * m_emptyall.
     */
    public int empty(asysParmList list, String targetId) {
        m_op = 10;
        asysTransact      t;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        createParm(t, targetId, asysCmnd.NATIVE_USR_EMPTYELEMENTS);
        t.m_data = list;
        return xmit(t);
    }
    
    /**
     * Uses TYPE 0 and an empty INFO. The two-argument form lets the caller choose both.
     */
    public int recycleAll() {
        asysParmHashtable p;
        asysTransact     t;

        m_op = 1;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_ADDRECYCLEBIN);
        p.setValue("EID", m_elementId);
        p.setValue("TYPE", "0");
        p.setValue("INFO", "");
        
        return xmit(t);
    }
    
    public int recycleAll(String strType, String strInfo) {
        asysParmHashtable p;
        asysTransact     t;

        m_op = 1;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_ADDRECYCLEBIN);
        p.setValue("EID", m_elementId);
        p.setValue("TYPE", strType);
        p.setValue("INFO", strInfo);
        
        return xmit(t);
    }
    
    /**
     * Always sends TYPE 0, with no INFO value.
     */
    public int restoreAll() {
        asysParmHashtable p;
        asysTransact     t;

        m_op = 1;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_RESTRECYCLEBIN);
        p.setValue("EID", m_elementId);
        p.setValue("TYPE", "0");
        return xmit(t);
    }
    
    /**
     * Treats this element as the content and containerId as the container. insert reverses the
     * roles and uses this element as the container.
     */
    public int insertContainer(String containerId) {
        m_op = 1;
        asysTransact t;
        asysParmHashtable p;
        
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, containerId, asysCmnd.NATIVE_USR_INSERTELEMENT);
        p.setValue("eid", m_elementId);
        p.setValue("econid", containerId);
        
        return xmit(t);
    }

    public int insert(String elementId) {
        m_op = 1;
        asysTransact t;
        asysParmHashtable p;
        
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_INSERTELEMENT);
        p.setValue("eid", elementId);
        p.setValue("econid", m_elementId);
        
        return xmit(t);
    }
    
    /**
     * Mirrors insertContainer: this element is removed from containerId. remove takes this element
     * as the container.
     */
    public int removeContainer(String containerId) {
        m_op = 1;
        asysTransact t;
        asysParmHashtable p;
        
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, containerId, asysCmnd.NATIVE_USR_REMOVEELEMENT);
        p.setValue("eid", m_elementId);
        p.setValue("econid", containerId);
        
        return xmit(t);
    }

    public int remove(String elementId) {
        m_op = 1;
        asysTransact t;
        asysParmHashtable p;
        
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_REMOVEELEMENT);
        p.setValue("eid", elementId);
        p.setValue("econid", m_elementId);
        
        return xmit(t);
    }
    
    /**
    * This method is used when the <b>Active Element</b> is a content element. The parameter <b>newOrder</b>
    * indicate the wanted position of this element in the container list.
    */
    public int reorderContainer(String containerId, int newOrder) {
        // neworder is sent as decimal text, and the request is addressed to the container.
        m_op = 1;
        asysTransact t;
        asysParmHashtable p;
        
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, containerId, asysCmnd.NATIVE_USR_REORDERELEMENT);
        p.setValue("eid", m_elementId);
        p.setValue("econid", containerId);
        p.setValue("neworder", Integer.toString(newOrder));
        
        return xmit(t);
    }

    /**
    * This method is used when the <b>Active Element</b> is a container element. The parameter <b>newOrder</b>
    * indicate the wanted position of the given element in the container list.
    */
    public int reorder(String elementId, int newOrder) {
        // Same request as reorderContainer, with this element as the container and elementId as
        // the member being moved.
        m_op = 1;
        asysTransact t;
        asysParmHashtable p;
        
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_REORDERELEMENT);
        p.setValue("eid", elementId);
        p.setValue("econid", m_elementId);
        p.setValue("neworder", Integer.toString(newOrder));
        
        return xmit(t);
    }

    /**
     * setDownloadListener and setListener both store the listener in the same m_listenerOut slot,
     * so the later call wins.
     */
    public void setDownloadListener(asysSnooperListenerIF listener) {
        m_listenerOut = listener;
    }
    
    public void setListener(asysSnooperListenerIF listener) {
        m_listenerOut = listener;
    }
    
    /**
    * Get the elements that belongs to the current container. This method is meaningful when the current 
    * element is a container only.
    */
    public int getContainerElements() {
        // Builds a new collection on each call. On failure, the collection's error is copied to
        // this element, and m_content still refers to the new collection.
        m_content = new asysUsrElementColl(getConnect(), false);
        int ret = m_content.retrieve(m_elementId);
        if (ret != 0) setLastError(m_content);
        
        return ret;

    }

    /**
     * The op 3 reply clears m_exAttrs and refills it from columns 3 and 4 of each result row.
     * Attributes that were set only locally are lost.
     */
    public int retrieveAttrs() {
        asysParmHashtable p;
        asysTransact     t;

        m_op = 3;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_GETELEMENTATTRS);
        p.setValue("eid", m_elementId);

        return xmit(t);
    }
    
    /**
     * The local table is updated only after the server accepts the change, so m_exAttrs follows
     * the server.
     */
    public int addAttr(String attr, String val) {
        asysParmHashtable p;
        asysTransact     t;
        int              ret;
        
        m_op = 1;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_ADDELEMENTATTR);
        p.setValue("eid", m_elementId);
        p.setValue("attr", attr);
        p.setValue("value", val);
        
        ret = xmit(t);
        if (ret == 0) m_exAttrs.put(attr, val);
        
        return ret;
    }
    
    /**
     * The attribute is removed locally only after the server accepts the delete.
     */
    public int deleteAttr(String attr) {
        asysParmHashtable p;
        asysTransact     t;
        int              ret;
        
        m_op = 1;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_DELELEMENTATTR);
        p.setValue("eid", m_elementId);
        p.setValue("attr", attr);

        ret = xmit(t);
        if (ret == 0) m_exAttrs.remove(attr);
        
        return ret;
    }
    
    public int retrieveProps(String elementId, boolean includeAttrs, boolean includeCClass) {
        // An empty id fails locally; otherwise the id becomes m_elementId before sending.
        // Attributes are fetched only when the properties succeed and includeAttrs is set. The
        // content class is fetched only when the attributes also succeed, so includeCClass alone
        // does nothing. The first non-zero code ends the chain and is returned.
        if (elementId == null || elementId.length() < 1) { 
        	setLastError("The elementId is empty.");
            return RCODE_CLIENTERROR;
        }
            
        asysParmHashtable p;
        asysTransact     t;
        int              ret;
        
        m_op = 4;
        if (elementId != null && elementId.length() > 0) m_elementId = elementId;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_GETELEMENTPROPS);
        p.setValue("eid", m_elementId);

        ret = xmit(t);

        if (ret == 0 && includeAttrs) {
            ret = retrieveAttrs();
            if (ret == 0 && includeCClass) ret = retrieveCClassId();
        }

        return ret;
    }
    
    public int retrieveProps(String elementId, boolean includeAttrs, boolean includeCClass, int startPos, int endPos) {
        // Same chain as the three-argument form, and also sends startpos and endpos as decimal
        // text.
        if (elementId == null || elementId.length() < 1) { 
        	setLastError("The elementId is empty.");
            return RCODE_CLIENTERROR;
        }
            
        asysParmHashtable p;
        asysTransact     t;
        int              ret;
        
        m_op = 4;
        if (elementId != null && elementId.length() > 0) m_elementId = elementId;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_GETELEMENTPROPS);
        p.setValue("eid", m_elementId);
        p.setValue("startpos", Integer.toString(startPos));
        p.setValue("endpos", Integer.toString(endPos));

        ret = xmit(t);

        if (ret == 0 && includeAttrs) {
            ret = retrieveAttrs();
            if (ret == 0 && includeCClass) ret = retrieveCClassId();
        }

        return ret;
    }
    
    /**
     * m_descr changes only after the server accepts the new text.
     */
    public int updateDescr(String descr) {
        asysParmHashtable p;
        asysTransact     t;
        int              ret;
        
        m_op = 1;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_UPDELEMENTDESCR);
        p.setValue("eid", m_elementId);
        p.setValue("descr", descr);
        
        ret = xmit(t);
        if (ret == 0) m_descr = descr;
        
        return ret;
    }
    
    /**
    * Updates the content RETENTION attribute, then sends the file locations returned by the server
    * in a second request.
    */
    public int updateExpiration(String archiveId, int retention) {
        // Makes two round trips. The first reply's table holds a comma-separated archives list,
        // one location value keyed by each archive id, and newlocs. The second request joins those
        // locations with ## in list order, so archives A,B with locations x and y give x##y. The
        // second request's code is returned. A failed first request stops here.
        asysParmHashtable p;
        asysTransact     t;
        int              ret,i;
        
        m_op = 1;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_UPDCONTENTRETENTION);
        p.setValue("EID", m_elementId);
        p.setValue("ARCHIVE", archiveId);
        p.setValue("RETENTION", Integer.toString(retention));
        ret = xmit(t);
       
        if (ret == 0) {
            // The reply is read from t before t is replaced by the second transaction.
            asysParmHashtable fLocs = (asysParmHashtable)t.m_data;
            t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
            asysParmHashtable newP = createParm(t, m_elementId, asysCmnd.NATIVE_USR_UPDELEMENTEXPIRATION);
            newP.setValue("RETENTION", Integer.toString(retention));
            StringBuffer locs = new StringBuffer();
            String archives = fLocs.getValue("archives");
            String newLocs = fLocs.getValue("newlocs");
            String[] archive = archives.split(",");
            for (i=0; i < archive.length; i++) {
            	String fLoc = fLocs.getValue(archive[i]);
                locs.append(fLoc);
                if (i < (archive.length - 1)) locs.append("##");
            }
            newP.setValue("LOCATIONS", locs.toString());
            newP.setValue("NEWLOCS", newLocs);
            
            ret = xmit(t);
        }
        
        return ret;
    }

    /**
     * The op 5 reply sets m_cClassId, m_contentSize and m_contentDate. Its fsize must parse as a
     * long.
     */
    public int retrieveCClassId() {
    	m_op = 5;
        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_GETELEMENTCCLASS);
        p.setValue("eid", m_elementId);
        int ret = xmit(t);

        return ret;
    }
    
    /**
     * m_cClassId changes only after the server accepts the update.
     */
    public int updateCClass(String cclassId) {
        asysParmHashtable p;
        asysTransact     t;
        int              ret;
        
        m_op = 1;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_UPDELEMENTCCLASS);
        p.setValue("eid", m_elementId);
        p.setValue("cclass", cclassId);
        ret = xmit(t);
        if (ret == 0) m_cClassId = cclassId;
        
        return ret;
    }
    
    /**
     * m_userSClass changes only after the server accepts the update.
     */
    public int updateSecureClass(String sclassId) {
        asysParmHashtable p;
        asysTransact     t;
        int              ret;
        
        m_op = 1;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_UPDELEMENTSCLASS);
        p.setValue("eid", m_elementId);
        p.setValue("sclass", sclassId);
        ret = xmit(t);
        if (ret == 0) m_userSClass = sclassId;
        
        return ret;
    }
    
    public int getContentDirect(String localFile) {
        // Parses m_contentKey as seven ###-separated fields followed by a tail: archive, host,
        // port, volume, size, file key, filter, then the filter parameters. Example:
        // A###h###9000###V1###2048###K###F###p gives port 9000, size 2048, filter F and parameters
        // p. A missing separator makes indexOf return -1 and substring throw. A non-numeric port
        // or size throws NumberFormatException.
        if (localFile.length() == 0) localFile = m_localFile;
        String tmp = m_contentKey;
        int pos;
        
        String elementid = "";
        // The middle part of a three-part gateway::id::version id is passed on. Any other shape
        // sends an empty id.
        String[] fullElementid = m_elementId.split("::");
        if (fullElementid.length == 3) {
        	elementid = fullElementid[1];
        }
        
        // Parse volume key (from content)
        pos = tmp.indexOf("###");
        String archive = tmp.substring(0, pos);
        tmp = tmp.substring(pos+3);
        
        pos = tmp.indexOf("###");
        String mach = tmp.substring(0, pos);
        tmp = tmp.substring(pos+3);
        
        pos = tmp.indexOf("###");
        String port = tmp.substring(0, pos);
        tmp = tmp.substring(pos+3);
        
        pos = tmp.indexOf("###");
        String vol = tmp.substring(0,pos);
        tmp = tmp.substring(pos+3);
        
        pos = tmp.indexOf("###");
        String fsize = tmp.substring(0, pos);
        tmp = tmp.substring(pos+3);
        
        pos = tmp.indexOf("###");
        String fkey = tmp.substring(0, pos);
        tmp = tmp.substring(pos+3);

        pos = tmp.indexOf("###");
        String filter = tmp.substring(0, pos);
        tmp = tmp.substring(pos+3);
        String filterParms = tmp;
        
        asysConnectData con = (asysConnectData)getConnect();
        int ret = con.getArchiveDirect(this, mach, Integer.parseInt(port), archive, localFile, Long.parseLong(fsize), fkey, filter, filterParms, elementid);

        return ret;
    }
    
    public int getContentDirect(String localFile, String filter, String filterParms) {
    	// Parses only the first six key fields. The filter and its parameters come from the caller
    	// instead of the key.
    	if (localFile.length() == 0) localFile = m_localFile;
        String tmp = m_contentKey;
        int pos;
        
        String elementid = "";
        String[] fullElementid = m_elementId.split("::");
        if (fullElementid.length == 3) {
        	elementid = fullElementid[1];
        }
        
        // Parse volume key (from content)
        pos = tmp.indexOf("###");
        String archive = tmp.substring(0, pos);
        tmp = tmp.substring(pos+3);
        
        pos = tmp.indexOf("###");
        String mach = tmp.substring(0, pos);
        tmp = tmp.substring(pos+3);
        
        pos = tmp.indexOf("###");
        String port = tmp.substring(0, pos);
        tmp = tmp.substring(pos+3);
        
        pos = tmp.indexOf("###");
        String vol = tmp.substring(0,pos);
        tmp = tmp.substring(pos+3);
        
        pos = tmp.indexOf("###");
        String fsize = tmp.substring(0, pos);
        tmp = tmp.substring(pos+3);
        
        pos = tmp.indexOf("###");
        String fkey = tmp.substring(0, pos);
        tmp = tmp.substring(pos+3);
        
        asysConnectData con = (asysConnectData)getConnect();
        int ret = con.getArchiveDirect(this, mach, Integer.parseInt(port), archive, localFile, Long.parseLong(fsize), fkey, filter, filterParms, elementid);

        return ret;
    }
    
    
    /**
     * When the archive call succeeds and leaves a non-empty filekey in ht, the new key, volume and
     * size are sent through updateFileKey, and that call's code is returned.
     */
    public int controlContentDirect(Hashtable ht, String server, int port, String archive, String vol, String fkey, long fsize, String filter, String filterParms) {
        asysConnectData con = (asysConnectData)getConnect();
        int ret = con.controlArchiveDirect(this, server, port, archive, fkey, filter, filterParms, ht);
        if (ret == 0) {
        	String filekey = (String)ht.get("filekey");
        	if ( filekey != null && filekey.length() > 0 )
        		ret = updateFileKey(vol, filekey, fsize);
        }
        return ret;
    }
    
    public int controlContentDirect(Hashtable ht) {
        // Takes every argument from m_contentKey using the same seven-field parse as
        // getContentDirect, then follows the flow of the explicit form.
        String tmp = m_contentKey;
        int pos;
        
        pos = tmp.indexOf("###");
        String archive = tmp.substring(0, pos);
        tmp = tmp.substring(pos+3);
        
        pos = tmp.indexOf("###");
        String mach = tmp.substring(0, pos);
        tmp = tmp.substring(pos+3);
        
        pos = tmp.indexOf("###");
        String port = tmp.substring(0, pos);
        tmp = tmp.substring(pos+3);
        
        pos = tmp.indexOf("###");
        String vol = tmp.substring(0,pos);
        tmp = tmp.substring(pos+3);
        
        pos = tmp.indexOf("###");
        String fsize = tmp.substring(0, pos);
        tmp = tmp.substring(pos+3);
        
        pos = tmp.indexOf("###");
        String fkey = tmp.substring(0, pos);
        tmp = tmp.substring(pos+3);

        pos = tmp.indexOf("###");
        String filter = tmp.substring(0, pos);
        tmp = tmp.substring(pos+3);
        String filterParms = tmp;

        asysConnectData con = (asysConnectData)getConnect();
        int ret = con.controlArchiveDirect(this, mach, Integer.parseInt(port), archive, fkey, filter, filterParms, ht);
        if (ret == 0) {
        	String filekey = (String)ht.get("filekey");
        	if ( filekey != null && filekey.length() > 0 )
        		ret = updateFileKey(vol, filekey, Long.parseLong(fsize));
        }
        return ret;
    }
    
    /**
     * filesize is sent as decimal text. A filekey in the op 1 reply may replace m_contentKey.
     */
    public int updateFileKey(String volid, String filekey, long lFilesize) {
        asysParmHashtable p;
        asysTransact     t;
        
        m_op = 1;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_UPDCONTENTFILEKEY);
        p.setValue("eid", m_elementId);
        p.setValue("filekey", filekey);
        p.setValue("volid", volid);
        p.setValue("filesize", Long.toString(lFilesize));
        
        return xmit(t);
    }
    /**
    * Retrieves the content class, size and date of the current element: <b>elementId</b> 
    */     
    public int retrieveContentDetails() {
    	// Sends the same request with the same op as retrieveCClassId, so both fill the same three
    	// fields.
    	m_op = 5;
        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_GETELEMENTCCLASS);
        p.setValue("eid", m_elementId);
        int ret = xmit(t);

        return ret;
    }
    
    /**
     * The op 7 reply sets m_dynamicIndexId and m_dynamicCriteria.
     */
    public int retrieveDynamicInfo() {
    	m_op = 7;
        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_GETDYNAMICCONTENT);
        p.setValue("eid", m_elementId);

        return xmit(t);
    }
    
    
    /**
     * The local dynamic info changes only after the server accepts the update.
     */
    public int updateDynamicInfo(String indexId, String criteria) {
        asysParmHashtable p;
        asysTransact     t;
        int              ret;
        
        m_op = 1;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_UPDDYNAMICCONTENT);
        p.setValue("eid", m_elementId);
        p.setValue("indexid", indexId);
        p.setValue("criteria", criteria);
        ret = xmit(t);
        if (ret == 0) setDynamicInfo(indexId, criteria);
        
        return ret;
    }
    
    /**
     * The op 8 reply stores the whole result in m_archives for getArchiveInfo.
     */
    public int retrieveContentArchives() {
    	m_op = 8;
        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_GETCONTENTARCHIVES);
        p.setValue("eid", m_elementId);
        int ret = xmit(t);

        return ret;
    }
    
    /**
     * The op 9 reply sets m_contentUserData and m_contentCheckHint.
     */
    public int retrieveContentUserData() {
    	m_op = 9;
        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_GETCONTENTUSERDATA);
        p.setValue("eid", m_elementId);
        int ret = xmit(t);

        return ret;
    }

    /**
     * m_contentUserData is not updated locally. Call retrieveContentUserData to refresh it.
     */
    public int updateContentUserData(String uData) {
        asysParmHashtable p;
        asysTransact     t;
        
        m_op = 1;
        t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_UPDCONTENTUSERDATA);
        p.setValue("eid", m_elementId);
        p.setValue("udata", uData);
        
        return xmit(t);
    }
    
    
    /**
     * On a non-zero code, only the error text and reasons are recorded, and no field changes.
     * Otherwise the branch for m_op copies reply fields. For ops 1 and 2 each value is copied only
     * when present and non-empty, so earlier values survive a reply that omits them. Returns the
     * transaction's code unchanged.
     */
    @Override
    public int xmitResponse(asysTransact t) {
        if (t.m_rCode != 0) {
        	setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
        }
        else {
    		if (m_op == 1) {
                asysParmHashtable p = (asysParmHashtable)t.m_parm;
                if ( p != null ) {
	                if (p.getValue("fsize") != null && ! p.getValue("fsize").equalsIgnoreCase("") )
	                 m_contentSize = Long.parseLong(p.getValue("fsize"));
	                if (p.getValue("ischksumdone") != null && ! p.getValue("ischksumdone").equalsIgnoreCase("") )
	                 m_ischksumdone = Boolean.parseBoolean(p.getValue("ischksumdone"));
	                if (p.getValue("checksumval") != null && ! p.getValue("checksumval").equalsIgnoreCase("") )
	                 m_checksum = p.getValue("checksumval");
                 	if (p.getValue("filekey") != null && ! p.getValue("filekey").equalsIgnoreCase("") )
                 m_contentKey = p.getValue("filekey");
                }
    		}
    		else if (m_op == 2 || m_op == 20) {
        		asysParmHashtable p = (asysParmHashtable)t.m_parm;
        		if ( p != null ) {
		            // Both create and copy take the new element id from the reply without checking
		            // it.
		            m_elementId = p.getValue("elementid");
		            if (m_op == 2) {
		            	if (p.getValue("fsize") != null && ! p.getValue("fsize").equalsIgnoreCase("") )
		            	   m_contentSize = Long.parseLong(p.getValue("fsize"));
		                if (p.getValue("ischksumdone") != null && ! p.getValue("ischksumdone").equalsIgnoreCase("") )
		                 m_ischksumdone = Boolean.parseBoolean(p.getValue("ischksumdone"));
		                if (p.getValue("checksumval") != null && ! p.getValue("checksumval").equalsIgnoreCase("") )
		                 m_checksum = p.getValue("checksumval");
                        if (p.getValue("filekey") != null && ! p.getValue("filekey").equalsIgnoreCase("") )
                         m_contentKey = p.getValue("filekey");
		            }
		            else if (m_op == 20) {
		                                                                        
		            	if (p.getValue("FSIZE") != null && ! p.getValue("FSIZE").equalsIgnoreCase("") )
		            	   m_contentSize = Long.parseLong(p.getValue("FSIZE"));
		            

                                if (p.getValue("filekey") != null && ! p.getValue("filekey").equalsIgnoreCase("") )
                                 m_contentKey = p.getValue("filekey");
		            }
        		}
        	}
    		else if (m_op == 10) {
        		asysParmHashtable p = (asysParmHashtable)t.m_parm;
        		String s = p.getValue("deleteall");
        		if (s.equalsIgnoreCase("No")) {
        			m_emptyall = false;
        		}
        		else {
        			m_emptyall = true;
        		}
        	}
    		else if (m_op == 3) {
                // Clearing first makes the table an exact copy of the server's rows.
                m_exAttrs.clear();
                asysParmResult res = (asysParmResult) t.m_data;
                for (int i=0; i<res.count(); i++) {
                    asysParmVector row = res.get(i);
                    m_exAttrs.put(row.get(3), row.get(4));
                }
            }
    		else if (m_op == 4) {
        		// Op 4 overwrites the description and both classes without the empty checks used
        		// for ops 1 and 2.
        		asysParmHashtable p = (asysParmHashtable)t.m_parm;
                m_descr = p.getValue("DESC");
                m_userSClass = p.getValue("SCLA");
                m_eClassId = p.getValue("ECLA");
            }
    		else if (m_op == 5) {
    			asysParmHashtable p = (asysParmHashtable)t.m_parm;
    			m_cClassId = p.getValue("cclass");
    			m_contentSize = Long.parseLong(p.getValue("fsize"));
    			m_contentDate = p.getValue("cdate");
    		}
    		else if (m_op == 6) {
    			// Op 6 reads the reply data as one name/value pair and keeps only its value.
    			asysParmNameValue p=(asysParmNameValue) t.m_data;
    			m_contentKey = p.m_value;
    		}
    		else if (m_op == 7) {
    			asysParmHashtable p = (asysParmHashtable)t.m_parm;
                m_dynamicIndexId = p.getValue("indexid");
                m_dynamicCriteria = p.getValue("criteria");
    		}
    		else if (m_op == 8) {
    			m_archives = (asysParmResult)t.m_data;
    		}
    		else if (m_op == 9) {
    			asysParmHashtable p = (asysParmHashtable)t.m_parm;
                m_contentUserData = p.getValue("udata");
                m_contentCheckHint = p.getValue("checkhint");
    		}
        }
        return t.m_rCode;
    }
    
    
    @Override
    public String getField(String fname) {
        // ELEMENTID is the only recognised name. Any other name returns an empty string.
        if (fname.equals("ELEMENTID")) {
            return m_elementId;
        }
        else {
            return "";
        }
    }
    
    public String getShortID() {
    	// Example: G::E1::3 gives E1. An id with fewer than two "::" separators makes substring
    	// throw, because the start then lies past the end.
    	int pos = m_elementId.indexOf("::"); // remove gateway part up to the element id part
     	int epos = m_elementId.lastIndexOf("::"); // remove the versions id 
  		String shortID = m_elementId.substring(pos+2,epos);
        return shortID;
    }

    public String getGateway() {
     	// Example: G::E1::3 gives G. An id without "::" makes substring(0, -1) throw.
     	int pos = m_elementId.indexOf("::");
     	return m_elementId.substring(0,pos); 
    }
    
    public int getExAttrCount() {
        return m_exAttrs.size();
    }
    
    /**
     * Walks the key enumeration to position idx, so the numbering follows the Hashtable's internal
     * order and can change after a put or remove. An idx outside 0 to count-1 returns an empty
     * string.
     */
    public String getExAttr(int idx) {
        String ret = "";
        int enVal = 0;
        
        Enumeration e=m_exAttrs.keys();
        while(e.hasMoreElements()) {
            // Attr number idx is the one we're looking for.
            if (idx == enVal) {
                ret = (String)e.nextElement();
                break;
            }
            else {
                e.nextElement();
            }
            enVal++;

        }
        
        return ret;
    }
    
    public String getExAttrVal(String attr) {
        return (String)m_exAttrs.get(attr);
    }
    
    /**
     * Matches names ignoring letter case and returns def when none matches. If keys differ only by
     * case, the first one in enumeration order wins.
     */
    public String getExAttrVal(String attr, String def) {
    	String tstAttr;
        Enumeration e=m_exAttrs.keys();
        while(e.hasMoreElements()) {
        	tstAttr = (String)e.nextElement();
        	if ( tstAttr.equalsIgnoreCase(attr) ) return (String)m_exAttrs.get(tstAttr);
        }
        return def;
    }
    
    /**
    * Returns the element description with a blank inserted whenever there are more than 15 continuous non blank characters.
    * It is used in situations where the display of element description happens to be in a tree or any fixed size window.
    * Without this routine the description will overlap to the other fields in the tree/window Creating disturbance to the viewer.
    */
    public String getDisplayDescr() {
    	// A blank is added after every 16 consecutive non-space characters. Spaces and inserted
    	// blanks both reset the count. Example: 20 letters with no spaces become the first 16, a
    	// space, then the remaining 4.
    	char[] chs = m_descr.toCharArray();
    	StringBuffer disp = new StringBuffer();
        int nonBlanks = 0;
    	for (int i=0; i < chs.length; i++) {
    		disp.append(chs[i]);
    		if (chs[i] == ' ') {
    			nonBlanks = 0;
    		}
    		else {
    			nonBlanks++;
   			    if (nonBlanks > 15) {
 				  disp.append(' ');
 				  nonBlanks = 0;
 			    }
    		}
    	}
    	
    	return disp.toString();
    }
    
    /**
     * Returns 0 until retrieveContentArchives has stored a result.
     */
    public int getArchiveInfoCount() {
        if (m_archives != null) return m_archives.count(); else return 0;
    }
    
    public String getArchiveInfo(int idx, StringBuffer volume) {
        return getArchiveInfo(idx, volume, null);
    }
    
    /**
     * Clears volume first so it holds only this row's value. expiration is appended to, not
     * cleared. Returns column 2 of row idx, puts column 3 in volume and column 4 in expiration. An
     * idx outside the rows returns an empty string and leaves volume empty.
     */
    public String getArchiveInfo(int idx, StringBuffer volume, StringBuffer expiration) {
        volume.setLength(0);
        
        if (getArchiveInfoCount() > idx && idx >= 0) {
            asysParmVector row = m_archives.get(idx);
            volume.append(row.get(3));
            if (expiration != null) expiration.append(row.get(4));
            return row.get(2);
        }
        else return "";
    }
    
    
}
