package com.melrelix.agents.importagent.gateway;

import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmHashtable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

/**
*	Native Import Gateway Class with Error.
*/

public class asysNativeIGatewayErr extends asysNativeIGateway
{
	/**
	*	Reads an import element and returns a parameter hashtable.
	*	The returned hashtable contains an entry for each component of the import element.
	*	<p>
	*	Note: for testing purposes, this method returns a test error for
	*	 every record whose sequence number is a multiple of 200.
	*	<p>
	*	@param in An open buffered reader on an import element.
	*	@param batchID Batch ID for the element.
	*	@param path Directory that holds the batch documents.
	*	@param recCnt The sequence number of the element.
	*	@return A populated parameter hashtable, or null on end-of-file.
	*/

	@Override
	protected asysParmHashtable getDataElement(BufferedReader in, String batchID, String path, long recCnt)
	{
		// errorDetails accumulates one message per failed field so a single error record can
		// report every problem in the line at once.
		String key =null, line=null, value=null, errorDetails = "", description = "";
		boolean ok = true;
		asysParmHashtable element = new asysParmHashtable();

		try {
			line = in.readLine();
		}
		catch (IOException lineX)  { // handling IO error reading a record
			errorDetails = errorDetails.concat("IO Exception reading from the import data file.");
			// set error status
			element.setValue("Status","Error");
			element.setValue("ErrorDetails", errorDetails);
			element.setValue("BatchID", batchID);
			element.setValue("SeqNumber", String.valueOf(recCnt));
			return element;
		}

		// A null line means end of file and an empty line is treated the same way, so both return
		// null and the caller stops reading.
		if (line != null && line.length() > 0)
		{
			// build the element
			ListIterator i = indexList.listIterator();
			while (i.hasNext()) {
				Hashtable index = (Hashtable)i.next();
				String indexName = (String) index.get("index");
				LinkedList fields = (LinkedList) index.get("fields");
				ListIterator j = fields.listIterator();
				while (j.hasNext()) {
					Hashtable field = (Hashtable) j.next();

					String  name = (String) field.get("NAME");
					// POSITION is read as 1-based: POSITION 5 with LENGTH 3 takes characters 4..6
					// of the line, i.e. substring(4, 7).
					int beginindex = Integer.parseInt((String)field.get("POSITION")) - 1; 	// POSITION is 1-based, position-1 is zero indexed
					int length = Integer.parseInt((String) field.get("LENGTH"));
					int endindex = beginindex + length;
					key = indexName + delimiter + name;

					/////in case of default value
					String defaultstr	= (String)field.get("DEFAULT");
					if (defaultstr == null) {
						defaultstr	= ""; // default properties are optional, so if they are not there make them blank
					}
					/////////////////////////

					if (beginindex < 0 || line.length() < endindex || beginindex > endindex) {	// file cannot support required position parms
						ok = false;
						errorDetails = errorDetails.concat("Unable to extract index field ("+ key + "). ");
						value = "";
						element.setValue(key,value);    // just need the key in key value hash....
					} else {    // trim to prevent trailing white space

						value = line.substring(beginindex, endindex).trim();

						// Defaults apply only when the extracted text is blank after trimming; a
						// non-blank value always wins over DEFAULT.
						if (value.length() == 0) {  // code for Default Values
							if (defaultstr.startsWith("$DATE$")) {
								// "$DATE$" is six characters, so "$DATE$MM/dd/yyyy" yields the
								// pattern "MM/dd/yyyy"; a bare "$DATE$" falls back to yyyyMMdd,
								// e.g. 20240131.
								String formatstr = defaultstr.substring(6); // remove "$DATE$" from default property value
								if (formatstr == null || formatstr.length() <= 0) {	// if no format is specified then use yyyyMMdd
									formatstr	= "yyyyMMdd";
								}

								SimpleDateFormat formatter = new SimpleDateFormat(formatstr);
								GregorianCalendar now = new GregorianCalendar();
								value = formatter.format(now.getTime());
								element.setValue(key,value);
							} else {
								// With "$NULL$" the key is left out of the element entirely rather
								// than stored as an empty string.
								if (!defaultstr.equals("$NULL$")) { // value $NULL$ in defaults represents actual null instead of 0 length string
									element.setValue(key,defaultstr);
								}
							}
						} else { // normal code to load values into elements
							element.setValue(key,value);
						}
					}
				}
			}

			// grab the doc name
			if (documentPos > -1) {
				int docPos;
				long flen = 0;
				// A document position of 0 and of 1 both map to index 0; larger values are 1-based
				// like POSITION.
				if (documentPos > 0) {
					docPos = documentPos - 1;
				}
				else {
					 docPos = documentPos;
				}
				if (line.length() > docPos) {
					// The document name runs from its position to the end of the line, so it must
					// be the last field in the record.
					value = line.substring(docPos).trim();
				}
				else {
					ok = false;
					errorDetails = errorDetails.concat("Unable to extract document name field. ");
					value = "";
				}
				if (value != null && value.length() > 0) {
					File f = new File(path + "/" + value);
					// The resolved document path must stay under the batch directory; a name such
					// as "../x" is rejected before the file is checked or sized.
					if (!isInsideDir(new File(path + "/"), f)) {
						ok = false;
						errorDetails = errorDetails.concat("Document is outside the batch directory. ");
						value = "";
					}
					else if (f.exists()) {
						flen = f.length();
						// Zero-length documents are rejected unless allowZeroFiles is set; only
						// documents that pass get the document and fsize keys.
						if (!allowZeroFiles && flen == 0) {
							ok = false;
							errorDetails = errorDetails = errorDetails.concat("Document cannot be 0 length. ");
							value = "";
						}
						else {
 							element.setValue("document", path + "/" + value);
							element.setValue("fsize", java.lang.Long.toString(flen));
						}
					}
					else {
						ok = false;
						errorDetails = errorDetails = errorDetails.concat("Document does not exist. ");
						value = "";
					}
				}
			}

			// grab the description field if it exist
			ListIterator i1 = descriptionFields.listIterator();
			while (i1.hasNext()) {
			  Hashtable descField = (Hashtable) i1.next();
			  int beginindex = Integer.parseInt((String)descField.get("POSITION")) - 1; 	// POSITION is 1-based, position-1 is zero indexed

			  int length = Integer.parseInt((String) descField.get("LENGTH"));
			  int endindex = beginindex + length;
			  if (beginindex < 0 || line.length() < endindex || beginindex > endindex) {	// file cannot support required position parms
				  ok = false;
				  errorDetails = errorDetails.concat("Unable to extract description field (Position " +  (String)descField.get("POSITION") + ", Length " + (String)descField.get("LENGTH") + ").");
				  value = "";
			  }
			  else {    // trim to prevent trailing white space
				  value = line.substring(beginindex, endindex).trim();
			  }
			  // All description fields are concatenated in configuration order with no separator;
			  // a field that cannot be extracted adds nothing but fails the record.
			  description = description.concat(value);
			}
			element.setValue("description", description);


			if (ok) {
				// test catch error-----------------------------------------------------------
				if (recCnt % 200 == 0) {
					element.setValue("ErrorDetails", "Self generated error for testing purposes");
					element.setValue("Status", "Error");
				}
				else {
				// ------------------------------------------------------------------------------------------------------------
				element.setValue("Status", "OK");
				}
				// test catch error-----------------------------------------------------------
			}
			else {
				// mark the element as failed
				element.setValue("ErrorDetails", errorDetails);
				element.setValue("Status", "Error");
			}
			element.setValue("BatchID", batchID);
			element.setValue("SeqNumber", String.valueOf(recCnt));
			element.setValue("EClassID", eClassID);
			if(userSecureClassID != null) {
				element.setValue("SecureClassID", userSecureClassID);
			}
			else {
				element.setValue("SecureClassID", "NONE");
			}
			element.setValue("Delimiter", delimiter);
			// ArchiveID is written only when no content class is set; when contentClassID is
			// present it takes precedence.
			if (archiveID != null && contentClassID == null) {
				element.setValue("ArchiveID", archiveID);
			}
			else if (contentClassID != null) {
				element.setValue("ContentClassID",contentClassID);
			}
			writeToTrace("Batch: " + batchID + " Sequence Number: " + String.valueOf(recCnt) + " Line: " + line);
			return element;
		}
		return null;

	}
	private static boolean isInsideDir(File base, File f)
	{
		try {
			String basePath = base.getCanonicalPath();
			String filePath = f.getCanonicalPath();
			// Adding the trailing separator stops a sibling such as "batch12" from matching the
			// base "batch1" by prefix.
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return filePath.startsWith(basePath);
		}
		catch (IOException e) {
			// A path that cannot be canonicalized is treated as outside the directory.
			return false;
		}
	}

	/**
	*	Re-imports elements of a batch.  The identification
	*	of the batch is required, and the sequence number can restrict the duplication
	*	to a range of elements.
	*	@param batchID Specifies the batch to reimport.
	*	@param startRange Starting element in the batch (0-based relative to the batch).
	*	@param endRange End element in the batch (0-based relative to the batch).
	*	@return errCode Import status
	*	<ul>
	*		<li> 0 Success.
	*		<li> 1 Batch not found
	*		<li> 2 Error reading an element
	*		<li> 3 Error importing one or more elements
	*		<li> 6 Batch directory not found
	*		<li> 7 Invalid - Status file or index file not found
	*	</ul>
	*/

	@Override
 	 public asysParmBundle reimport(String batchID, long startRange, long endRange)
	 {
		boolean deleted = false, exists = false, error = false;
		int i = -1;
		long j = -1;
		File statusFile = null;
		BufferedReader in = null;
		asysParmBundle bundle = new asysParmBundle();
		java.io.File  dirOfBatches = new java.io.File(directory);
		java.io.File  indexFile = new java.io.File(directory + "/" + batchID + "/index.dat");

		bundle.setBatchID(batchID);
		bundle.setSeqNumber(startRange);
		// The second call replaces the start range, so the bundle carries only endRange as its
		// sequence number.
		bundle.setSeqNumber(endRange);

		if(!dirOfBatches.exists()) {
			bundle.setStatus(6, "Batch directory not found.");
			writeToTrace("Re-Import - The import directory (" + directory + ") does not exists - Import Gateway (" + name + ").");
			writeToLog(912, "Re-Import - The import directory (%1) does not exists - Import Gateway (%2).", directory, name);
			return bundle;
		}


		//because the batch ID is not unique, there could be more than one status file.
		// need to check them all
		for (i = 0; i < fileType.length; i++) {
			statusFile = new File(directory + "/" + batchID + "/status" + fileType[i]);
			if(statusFile.exists()) {
				exists = true;
				break;
			}
		}

		if(!exists){
			bundle.setStatus(7, "Invalid batch - status file not found.");
			writeToTrace("Re-Import - This batch id (" + batchID + ") is not valided - Import Gateway (" + name + ").");
			writeToLog(913, "Re-Import - This batch id (%1) is not valid - Import Gateway (%2).", batchID, name);
			return bundle;
		}

		if(!indexFile.exists()) {
			bundle.setStatus(7, "Invalid batch - index file not found.");
			writeToTrace("Re-Import - Error batch has no index file (" + directory + "/" + batchID + "/index.dat) - Import Gateway(" + name + ").");
			writeToLog(914, "Re-Import - Error batch has no index file (%1/index.dat) - Import Gateway(%2).", directory + "/" + batchID, name);

			return bundle;
		}

		try {
			// open the file
			writeToTrace("Opening file " + directory + "/" + batchID + "/index.dat for re-importing.");
			in = openIndexFile(indexFile);

			// skip to the start range
			for (j = 0; j < startRange && in.ready(); j++) {
				in.readLine();
			}

			// import the elements
			for (j = startRange; j <= endRange && in.ready(); j++) {
				asysParmHashtable element = getDataElement(in, batchID, directory +  "/" + batchID, j);
				if (element != null) {
					if (element.getValue("Status").equalsIgnoreCase("Error")
						&& "Self generated error for testing purposes".equals(element.getValue("ErrorDetails"))) {
						// Only the self-generated test errors are reset to OK; records that
						// failed validation stay in error and fail the bundle.
						element.setValue("Status", "OK");
					}
					else if (element.getValue("Status").equalsIgnoreCase("Error"))
						error = true;

					bundle.add(element);
				}
			}

			in.close();

			if (error) {
				bundle.setStatus(3, "Error importing one or more elements.");
			}
			else {
				bundle.setStatus(0, "OK");
			}
		}
		catch (FileNotFoundException fileX) {
			bundle.setStatus(1, "Batch not found.");
		}
		catch (IOException lineX) {
			bundle.setStatus(2, "Error reading element " + j + ", batch " + batchID + ", start " + startRange + ", end " + endRange + ".");

			String msg = "Re-Import - Error reading element " + j + ", batch " + batchID + ", start " + startRange + ", end " + endRange + ".";
			writeToTrace("Re-Import - Error reading element (" + j + " in " + batchID + ":" + startRange + ":" + endRange + ") - Import Gateway (" + name + ").");
			writeToLog(916, "Re-Import - Error reading element (%1) - Import Gateway (%2).", j + " in " + batchID + ":" + startRange + ":" + endRange, name);


			try {
				in.close();
			}
			catch (IOException e) {
			}
		}

		return bundle;
	}

}
