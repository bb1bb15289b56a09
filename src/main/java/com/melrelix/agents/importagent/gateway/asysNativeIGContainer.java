/*
 * Reads the gateway's settings from an IMPORTGATEWAY parameter element and turns each line of a
 * batch's index file into one import record. startParms must run first, because it fills the
 * inherited fields that getDataElement later uses for parsing and as defaults: directory, class
 * and archive ids, delimiters and stored procedure. getDataElement splits a line into name-value
 * pairs and checks that any referenced document lies inside the batch directory. It returns an
 * asysParmHashtable holding Status, BatchID, SeqNumber and the index fields keyed by index id.
 * main runs getDataElement over one index file and dumps each record.
 */
package com.melrelix.agents.importagent.gateway;

import com.melrelix.base.asysParmHashtable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/*
 **************************************************************************** 
 **                                                                        **
 ** Native import gateway object for container                             **
 **                                                                        **
 **************************************************************************** 
 */
public class asysNativeIGContainer extends asysNativeIGateway {

	/**
	 * Separates a field's name from its value, as in CUST:42; StringTokenizer treats each
	 * character of this string as a separate delimiter.
	 */
	protected String	pvdelimiter = ":";
	/**
	 * Separates the name-value pairs within one index line, with the same per-character
	 * tokenizing.
	 */
	protected String	fdelimiter = ",";
	/**
	 * Joins the index id to a field name when record keys are built, and is copied into every
	 * record under Delimiter.
	 */
	protected String	tfdelimiter = "_";

	/**
	 * Acts only on the IMPORTGATEWAY element; any other name changes nothing and returns null. A
	 * missing NAME or BASEDIR returns an error at once. A non-numeric STARTSEQNUMBER or INTERVAL
	 * makes Integer.parseInt throw NumberFormatException out of this method.
	 */
	public String startParms(String name, Hashtable parmAttrs) {
	    ParmsComparator comp = new ParmsComparator();
	    String errmsg = null;

	    if (name.equalsIgnoreCase("IMPORTGATEWAY")) {
	      /*
         ** Name
         */
	      setName((String) parmAttrs.get("NAME"));
	      if (this.name == null || this.name.length() <= 0) {
	        validParam = false;
	        errmsg = new String("Invalid gateway parameter Element(IMPORTGATEWAY) Attribute(NAME) Value()");
	        return errmsg;
	      }
	      /*
         ** Directory
         */
        setDirectory((String) parmAttrs.get("BASEDIR"));
        if (this.directory == null || this.directory.length() <= 0) {
          validParam = false;
          errmsg = new String("Invalid gateway parameter Element(IMPORTGATEWAY) Attribute(BASEDIR) Value()");
          return errmsg;
        }
	      /*
         ** ECLASSID
         ** If ECLASSID is not passed as a parameter in index data file
         ** then use this one.
         */
        this.eClassID = (String) parmAttrs.get("ECLASSID");
	      /*
         ** USERSC
         ** If USERSC is not passed as a parameter in index data file
         ** then use this one.
         */
        this.userSecureClassID = (String) parmAttrs.get("USERSECURECLASSID");
	      /*
         ** ARCHIVEID
         ** If ARCHIVEID is not passed as a parameter in index data file
         ** then use this one.
         */
         this.archiveID = (String) parmAttrs.get("ARCHIVEID");
	      /*
         ** CONTENTCLASSID
         */
        this.contentClassID = (String) parmAttrs.get("CONTENTCLASSID");
	      /*
         ** INDEXID
         */
        this.currentIndexID = (String) parmAttrs.get("INDEXID");
	      /*
         ** ENCODING
         */
        this.encoding = (String) parmAttrs.get("ENCODING");
	      /*
         ** BATCHID
         */
        this.recoveryBatchID = (String) parmAttrs.get("BATCHID");
	      /*
         ** STARTSEQNUM
         */
        String startSeqNumStr = (String) parmAttrs.get("STARTSEQNUMBER");
        // Despite the indentation, only the next assignment depends on this test; INTERVAL and the
        // delimiters below are read whatever STARTSEQNUMBER holds.
        if (startSeqNumStr != null && startSeqNumStr.length() > 0)
          this.startSeqNum = Integer.parseInt(startSeqNumStr);
          /*
           ** WAITINSECONDS
           */
          String waitInSecondsStr = (String) parmAttrs.get("INTERVAL");
          if (waitInSecondsStr != null && waitInSecondsStr.length() > 0)
            this.waitInSeconds = Integer.parseInt(waitInSecondsStr);
          /*
           ** PVDELIMITER
           */
          String s = (String) parmAttrs.get("PVDELIMITER");
          // Empty or absent delimiter attributes keep the defaults declared on the fields.
          if (s != null && s.length() > 0)
            this.pvdelimiter = s;
	      /*
         ** FIELDDELIMITER
         */
        s = (String) parmAttrs.get("FDELIMITER");
        if (s != null && s.length() > 0)
          this.fdelimiter = s;
	      /*
         ** TOKENFIELDDELIMITER
         */
        s = (String) parmAttrs.get("TFDELIMITER");
        if (s != null && s.length() > 0){
          // the following letters are not permitted as id delimiter
          String invalid = "~`!@#$%^&*()+={}[]|\\/?><,;'\"";
          // Each listed character is tested on its own. A match sets validParam false and the
          // error message, but the loop goes on and the value is still stored by the assignment
          // below.
          for (int i=0;i<invalid.length();i++){
            char ch = invalid.charAt(i);
            if (s.indexOf(ch) >= 0){
              validParam = false;
              errmsg = new String("Invalid gateway parameter Element(INDEX) Attribute(TFDELIMITER) Value(" + s + ")");
            }
          }
          this.tfdelimiter = s;
        }
          /*
           ** STORPROC
           */
          s = (String) parmAttrs.get("STORPROC");
	        if (s != null && s.length() > 0)
	          this.storproc = s;
	    }

	    // On the IMPORTGATEWAY path, errmsg is non-null here only when TFDELIMITER held a
	    // forbidden character.
	    return errmsg;
	}
	
	/**
	 * Nothing needs finishing when an element closes; all settings are taken in startParms.
	 */
	public void endParms(String name) {
	}

  /**
   * Resolves both paths with getCanonicalPath, which removes . and .. segments, then tests the
   * prefix. The appended separator stops base /data/b1 from accepting /data/b10/x. For file
   * /data/b1/../b2/x the canonical path is /data/b2/x, so the result is false. A path that cannot
   * be resolved counts as outside.
   */
  private static boolean isWithinDirectory(String base, File f) {
    try {
      String dir = new File(base).getCanonicalPath();
      if (!dir.endsWith(File.separator))
        dir = dir + File.separator;
      return f.getCanonicalPath().startsWith(dir);
    }
    catch (IOException e) {
      return false;
    }
  }
  
/*
 *******************************************************************************
 ** Get import data                                                           **
 *******************************************************************************
 */
  protected asysParmHashtable getDataElement(BufferedReader in,
                                             String batchID,
                                             String path,
                                             long recCnt) {
    // Reads exactly one line, and returns null at end of file or on an empty line. A read failure
    // yields an Error record instead of throwing. Otherwise the record always ends with Status,
    // BatchID, SeqNumber, SecureClassID and Delimiter; recCnt becomes SeqNumber and the base for
    // CONTAINER.
    asysParmHashtable element = new asysParmHashtable();
    Hashtable fields = new Hashtable();
    StringTokenizer linest = null;
    StringTokenizer fieldst = null;
    // An INDEXID pair anywhere on the line replaces this for every literal field, since keys are
    // built only after the whole line is parsed.
    String indexID = this.currentIndexID;
    String key = null;
    String name = null;
    String value = null;
    String line = null;
    String errorDetails = "";
    // Cleared by any failed check; later pairs are still parsed so all problems collect in
    // errorDetails.
    boolean ok = true;
    // These flags note which ids the line supplied itself, so configured defaults fill only the
    // rest.
    boolean bEClassId = false;
    boolean bSClassId = false;
    boolean bArchiveId = false;
    boolean bCClassId = false;
    boolean bStorProc = false;
    
    try{
    line = in.readLine();
    }
    catch (IOException lineX){
      errorDetails = errorDetails.concat("IO Exception reading from the import data file.");
      element.setValue("Status","Error");
      element.setValue("ErrorDetails",errorDetails);
      element.setValue("BatchID",batchID);
      element.setValue("SeqNumber",String.valueOf(recCnt));
      return element;
    }
    // EOF?
    if (line == null || line.length() <= 0){
      return null;
    }
    // Break line at the field delimiter
    linest = new StringTokenizer(line,this.fdelimiter);
    while (linest.hasMoreTokens()){
      String field = linest.nextToken();
      if (field != null && field.length() > 0){
        // Only the first two tokens are used: NAME:x:y gives value x, while NAME alone or NAME:
        // leaves value null.
        fieldst = new StringTokenizer(field,this.pvdelimiter);
        if (fieldst.hasMoreTokens()){
          value = null;
          name = fieldst.nextToken();
          if (fieldst.hasMoreTokens()){
            value = fieldst.nextToken();
            if (value != null)
            	value = value.trim();
          }
          if (name != null && name.equals("OBJECT")){
            if (value != null && value.length() > 0){
              // The value is relative to the batch directory; ../other/doc.pdf resolves outside it
              // and is rejected before the existence test.
              File f = new File(path + "/" + value);
              if (!isWithinDirectory(path, f)){
                ok = false;
                errorDetails = errorDetails.concat("Document must be located in the batch directory. ");
                value = "";
              }
              // make sure the file exists
              else if (f.exists()){
                long flen = 0;
                  flen = f.length();
                  // don't allow zero length files
                  if (this.allowZeroFiles == false && flen == 0){
                    ok = false;
                    errorDetails = errorDetails = errorDetails.concat("Document cannot be 0 length. ");
                    value = "";
                    // Skipping to the next pair leaves out the document and fsize keys.
                    continue;
                  }
                element.setValue("document",path + "/" + value);
                element.setValue("fsize",Long.toString(flen));
              }
              else {
                ok = false;
                errorDetails = errorDetails = errorDetails.concat("Document does not exist. ");
                value = "";
              }
            }
          }
          // don't add these to the hash table
          else if (name != null && name.equals("DESCRIPTION")){
            element.setValue("description",value);
          }
          else if (name != null && name.equals("CONTAINER")){
            // CONTAINER must be numeric, or the record is marked as an error. The stored
            // value is relative to this record; at record 10 with CONTAINER:3 it becomes 7. A
            // missing value is also an error.
            try {
              // CONTAINER:0 stores the record's own number, and a value above recCnt gives a
              // negative result.
              long container = Long.parseLong(value);
              container = recCnt - container; 
              element.setValue("container",Long.toString(container));
            }
            catch (NumberFormatException nfe){
              ok = false;
              errorDetails = errorDetails.concat("Container value is not valid. ");
            }
          }
          else if (name != null && name.equals("ECLASSID")){
            bEClassId = true;
            element.setValue("EClassID",value);
          }
          else if (name != null && name.equals("SCLASSID")){
            // SCLASSID without a value still counts as supplied and becomes NONE, overriding the
            // configured default.
            bSClassId = true;
            if (value != null)
              element.setValue("SecureClassID",value);
            else 
              element.setValue("SecureClassID","NONE");
          }
          else if (name != null && name.equals("INDEXID")){
            indexID = value;
          }
          else if (name != null && name.equals("ARCHIVEID") && value != null && value.length() > 0){
              bArchiveId = true;
              element.setValue("ArchiveID",value);
          }
          else if (name != null && name.equals("CCLASSID") && value != null && value.length() > 0){
              bCClassId = true;
              element.setValue("ContentClassID",value);
          }
          else if (name != null && name.equals("STORPROC") && value != null && value.length() > 0){
	              bStorProc = true;
	              element.setValue("storproc",value);
          }
          else {
            // A repeated name overwrites its earlier value in fields.
            if (name != null && name.length() > 0){
              // this is a literal name ID.
              fields.put(name,value != null ? value : "");
            }
          }
        }
        else {
          // the name-value pair is not valid
          // we don't need to report an error since we
          // will catch this later and report then
          name = null;
          value = null;
        }
      }
    }
    // now run through the fields hash table and add them to asysParmHashtable
    Set names = fields.keySet();
    Iterator i = names.iterator();
    while (i.hasNext()){
      name = (String)i.next();
      value = (String)fields.get(name);
      // With index IX1, delimiter _ and pair CUST:42, the key is IX1_CUST with value 42.
      key = indexID + this.tfdelimiter + name;
      element.setValue(key,value);
    }
    if (ok){
      element.setValue("Status","OK");
    }
    else {
      element.setValue("ErrorDetails",errorDetails);
      element.setValue("Status","Error");
    }
    element.setValue("BatchID",batchID);
    element.setValue("SeqNumber",String.valueOf(recCnt));
    if (bEClassId == false)
      element.setValue("EClassID",this.eClassID);
    if (bSClassId == false){
      if (this.userSecureClassID != null){
        // Trimming writes back to the field, so the value stays trimmed for later records.
        this.userSecureClassID = this.userSecureClassID.trim();
      }
      if (this.userSecureClassID != null && this.userSecureClassID.length() > 0)
        element.setValue("SecureClassID",this.userSecureClassID);
      else
        element.setValue("SecureClassID","NONE");
    }
    element.setValue("Delimiter",this.tfdelimiter);
    // If the line named neither id, a configured content class takes priority and the archive id
    // is used only when none is set.
    if (bArchiveId == false && bCClassId == false){
    	if (this.contentClassID != null){
    		this.contentClassID = this.contentClassID.trim();
    	}
    	if (this.archiveID != null){
    		this.archiveID = this.archiveID.trim();
    	}
    	if (this.contentClassID != null && this.contentClassID.length() > 0){
    		element.setValue("ContentClassID", this.contentClassID);
    	}
    	else if (this.archiveID != null && this.archiveID.length() > 0){
    		element.setValue("ArchiveID", this.archiveID);
    	}
    		
    }
    if (bStorProc == false){
    		if (this.storproc != null && this.storproc.length() > 0)
    			element.setValue("storproc", this.storproc);
    }
    return element;
}

/*
 ***********************************
 ** Debugging entry point
 ***********************************
 */
  public static void main(String[] args){
  	// Nothing calls startParms here, so the delimiters are the defaults and the configured ids
  	// stay unset.
  	BufferedWriter out = null;
    File file = null;
    File indexFile = null;
    BufferedReader in = null;
    asysNativeIGContainer obj = null;
    asysParmHashtable elem = null;
    long recCnt = 0;
    
    file = new File("gatewaydata.txt");
    try{
      if (file.exists())
        file.createNewFile();
      out = new BufferedWriter(new FileWriter("gatewaydata.txt",true));
    }
    catch (IOException e){}
    PrintWriter pt = new PrintWriter(out);
    obj = new asysNativeIGContainer();
    indexFile = new File("c:/ImportData/00001/index.dat");
    try {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile.getPath())));
      }
    catch (IOException e){}
    
    try {
    // read all elements from index file
    while (in.ready()){
      // recCnt advances only for non-null results, so empty lines use up no sequence number here.
      elem = obj.getDataElement(in,"00001","c:/ImportData/00001",recCnt);
      if (elem != null){
        elem.dump(pt);
        recCnt += 1;
      }
    }
    }
    catch (IOException e){}
    try {
    out.close();
    in.close();
    }
    catch (IOException e){}
  }
}
