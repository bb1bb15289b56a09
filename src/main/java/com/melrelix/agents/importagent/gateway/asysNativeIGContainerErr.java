/*
 * Re-reads a range of records from an existing batch, marking every record whose number is a
 * multiple of 200 with a self-generated error. reimport checks the base directory, a status file
 * and index.dat, then skips to startRange. It calls getDataElement for each record up to endRange
 * and collects the records in an asysParmBundle whose status sums up the run. getDataElement
 * parses as the parent does, but it does not trim values or handle STORPROC, and it applies the
 * configured ids by different rules. The inherited startParms must have run, so that directory and
 * delimiters are set.
 */
package com.melrelix.agents.importagent.gateway;

import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmHashtable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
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
public class asysNativeIGContainerErr extends asysNativeIGContainer {

  public asysNativeIGContainerErr() {
    super();
  }

  /**
   * The parent's copy is private, so this class needs its own; it uses the same canonical-path
   * rule and returns false on IOException.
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
 ** Re-import data elements                                                   **
 *******************************************************************************
 */
 
	public asysParmBundle reimport(String batchID, long startRange,
	                               long endRange) {
	    // Always returns a bundle, whose status code gives the outcome. It is 6 with no base
	    // directory, 7 with no status file or no index.dat, 1 on FileNotFoundException and 2 on
	    // another read error. It is 3 when a record failed validation, and 0 otherwise. Both range
	    // ends are zero-based line positions and inclusive.
	    boolean exists = false;
	    boolean error = false;
	    int i = -1;
	    // j lives outside the loops so the IOException handler can report which element was being
	    // read.
	    long j = -1;
	    asysParmBundle bundle = null;
	    File dirOfBatches = null;
	    File statusFile = null;
	    File indexFile = null;
	    BufferedReader in = null;
	    asysParmHashtable element = null;
	    String msg = null;
	    /*
	     ** Initializations
	     */
	    bundle = new asysParmBundle();
	    dirOfBatches = new File(this.directory);
	    indexFile = new File(this.directory + "/" + batchID + "/index.dat");
		bundle.setBatchID(batchID);
		bundle.setSeqNumber(startRange);
	    bundle.setSeqNumber(endRange);
	    
	    // make sure the directory exists
	    if (!dirOfBatches.exists()) {
            bundle.setStatus(6,"Batch directory not found.");
	        // write to trace
		    writeToTrace("Re-Import - The import directory (" +
                           this.directory + ") does not exists - Import Gateway (" +
                           this.name + ").");
            // write to log
		    writeToLog(912,
		    			"Re-Import - The import directory (%1) does not exists - Import Gateway (%2).",
		    			this.directory,
                        this.name);
	        return bundle;
	    }
	    // see if this is a valid batch id by looking for any of the status files
	    for (i = 0;i < this.fileType.length;i++){  
	        // The batch is accepted as soon as any status file named with one of the inherited
	        // fileType entries exists.
	        statusFile = new File(this.directory + "/" + batchID + "/status" + this.fileType[i]);
	        if (statusFile.exists()){
	          exists = true;
	          break;
	        }
	      }
	      if (exists == false){
	      // this is an invalid batch id
	        bundle.setStatus(7,"Invalid batch - status file not found.");
	        // write to trace
		    writeToTrace("Re-Import - This batch id (" +
                           batchID + ") is not valided - Import Gateway (" +
                           this.name + ").");
	        // write to log
		    writeToLog(913,
		    			"Re-Import - This batch id (%1) is not valid - Import Gateway (%2).",
		    			batchID,
                        this.name);
	        return bundle;
	      }
	      if (!indexFile.exists()){
	         // the batch has no index file
	          bundle.setStatus(7,"Invalid batch - index file not found.");
	          // write to trace
		      writeToTrace("Re-Import - Error batch has no index file (" +
                             this.directory + "/" + batchID + "/index.dat" + ") - Import Gateway(" +
                      	   this.name + ").");
	          // write to log
		      writeToLog(914,
		    			 "Re-Import - Error batch has no index file (%1/index.dat) - Import Gateway(%2).",
		    			 this.directory + "/" + batchID,
                         this.name);
	
	          return bundle;
	      }
	      try {
	          writeToTrace("Opening file " + this.directory + "/" + batchID + "/index.dat for re-importing.");
	          // open the index file
	          in = openIndexFile(indexFile);
	          // skip to the start of the range
	          for (j = 0; j < startRange && in.ready();j++){
	          	// Raw lines are dropped without parsing, so empty lines count toward startRange.
	          	in.readLine();
	          }
	          for (j = startRange; j<= endRange && in.ready();j++){
	          	// get the element in the range
	            element = getDataElement(in,
	                                     batchID,
	                                     this.directory + "/" + batchID,
		                                 j);
	            // An empty line gives null but still uses up a value of j, so sequence numbers
	            // stay equal to line positions.
	            if (element != null){
	              
	              // Every element here carries a Status value, so the getValue result is not null.
	              // Only the self generated test errors are reset to OK; records that failed
	              // validation stay in error and fail the bundle.
	              if (element.getValue("Status").equalsIgnoreCase("Error")
	                  && "Self generated error for testing purposes".equals(element.getValue("ErrorDetails"))){
	              	// reset the status to OK for re-import
	                element.setValue("Status", "OK");
	              }
	              else if (element.getValue("Status").equalsIgnoreCase("Error"))
	                error = true;
	              // Failing records are still added, so the bundle holds every parsed record in
	              // the range.
	              bundle.add(element);
	            }
	          }
	          // close file
	          in.close();
	            if (error){
	              bundle.setStatus(3,"Error importing one or more elements.");
                }
	            else {
	              bundle.setStatus(0,"OK");
	            }
        }
	    catch (FileNotFoundException fileX){
            // This path sets only the status, with no trace or log entry.
            bundle.setStatus(1,"Batch not found.");
        }
	    catch (IOException lineX){
	    	bundle.setStatus(2,"Error reading element " + j + ", batch " + batchID + ", start " + startRange + ", end " + endRange + ".");
            msg = "Re-Import - Error reading element " + j + ", batch " + batchID + ", start " + startRange + ", end " + endRange + ".";
            writeToTrace("Re-Import - Error reading element (" + j + " in " + batchID + ":" + startRange + ":" + endRange + ") - Import Gateway (" + this.name + ").");
            writeToLog(916,
		    			"Re-Import - Error reading element (%1) - Import Gateway (%2).",
		    			j + " in " + batchID + ":" + startRange + ":" + endRange,
                        this.name);
	        // A failure while closing is ignored, so the bundle keeps the read-error status.
	        try {
	                in.close();
	              }
	        catch (IOException iox0){
	              }
	    }
	    return bundle;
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
    // Overrides the parent's parser, so reimport builds records through this version with the same
    // line format and keys. Here values are not trimmed, a non-numeric CONTAINER skips to the next
    // pair, and ARCHIVEID and CCLASSID count even when empty. STORPROC becomes a literal field,
    // and records passing every check are set to Error when recCnt is a multiple of 200.
    asysParmHashtable element = new asysParmHashtable();
    Hashtable fields = new Hashtable();
    StringTokenizer linest = null;
    StringTokenizer fieldst = null;
    // An INDEXID pair replaces this for every literal field on the line, wherever it appears.
    String indexID = this.currentIndexID;
    String key = null;
    String name = null;
    String value = null;
    String line = null;
    String errorDetails = "";
    boolean ok = true;
    boolean bEClassId = false;
    boolean bSClassId = false;
    boolean bArchiveId = false;
    boolean bCClassId = false;
    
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
        // Values keep surrounding spaces: CUST: 42 stores " 42".
        fieldst = new StringTokenizer(field,this.pvdelimiter);
        if (fieldst.hasMoreTokens()){
          value = null;
          name = fieldst.nextToken();
          if (fieldst.hasMoreTokens()){
            value = fieldst.nextToken();
          }
          if (name != null && name.equals("OBJECT")){
            if (value != null && value.length() > 0){
              File f = new File(path + "/" + value);
              // Paths resolving outside the batch directory, such as ../other/x, are rejected
              // before the existence check.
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
            // Must be numeric or the record is marked as failed. The value is stored relative to the record
            // number; at record 10 with CONTAINER:3 it becomes 7.
            long container = 0;
            try {
              // Because values are not trimmed, CONTAINER: 3 fails here, and so does a pair with
              // no value.
              container = Long.parseLong(value);
            }
            catch (NumberFormatException containerX) {
              ok = false;
              errorDetails = errorDetails.concat("Container must be numeric. ");
              continue;
            }
            container = recCnt - container; 
            element.setValue("container",Long.toString(container));
          }
          else if (name != null && name.equals("ECLASSID")){
            bEClassId = true;
            element.setValue("EClassID",value);
          }
          else if (name != null && name.equals("SCLASSID")){
            bSClassId = true;
            if (value != null)
              element.setValue("SecureClassID",value);
            else 
              element.setValue("SecureClassID","NONE");
          }
          else if (name != null && name.equals("INDEXID")){
            indexID = value;
          }
          else if (name != null && name.equals("ARCHIVEID")){
            // Unlike the parent, an empty or missing value still sets the flag, which suppresses
            // both configured defaults below.
            bArchiveId = true;
            element.setValue("ArchiveID",value);
          }
          else if (name != null && name.equals("CCLASSID")){
            bCClassId = true;
            element.setValue("ContentClassID",value);
          }
          else {
            // STORPROC has no branch here, so it lands in fields as an ordinary indexed field; a
            // repeated name overwrites the earlier value.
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
      // With index IX1, delimiter _ and pair CUST:42, the key is IX1_CUST.
      key = indexID + this.tfdelimiter + name;
      element.setValue(key,value);
    }
    if (ok){
      // every 200th element is marked as failed for testing
      if (recCnt % 200 == 0) {
        element.setValue("ErrorDetails", "Self generated error for testing purposes");
        element.setValue("Status", "Error");
      } else {
        element.setValue("Status","OK");
      }
    }
    else {
      // A failed check wins, since the self-generated message is set only when every check passed.
      element.setValue("ErrorDetails",errorDetails);
      element.setValue("Status","Error");
    }
    element.setValue("BatchID",batchID);
    element.setValue("SeqNumber",String.valueOf(recCnt));
    if (bEClassId == false)
      element.setValue("EClassID",this.eClassID);
    if (bSClassId == false){
      // Unlike the parent, the configured value is used as is, even when blank.
      if (this.userSecureClassID != null)
        element.setValue("SecureClassID",this.userSecureClassID);
      else
        element.setValue("SecureClassID","NONE");
    }
    element.setValue("Delimiter",this.tfdelimiter);
    if (bArchiveId == false && bCClassId == false){
    	// The archive id is the default only when no content class is configured; an empty
    	// contentClassID still wins, since only null is tested.
    	if (this.archiveID != null && this.contentClassID == null){
    		element.setValue("ArchiveID", this.archiveID);
    	}
    	else if (this.contentClassID != null)
    		element.setValue("ContentClassID", this.contentClassID);
    }
    return element;
  }
}
