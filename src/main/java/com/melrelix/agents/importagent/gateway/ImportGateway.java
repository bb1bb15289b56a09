/*
 * Turns lines of a batch's index.dat into asysParmHashtable records holding index values, an
 * optional document path and size, a description, and batch and status metadata, and re-imports a
 * chosen range of those lines. reimportBatch checks the import directory, the batch id, a status
 * file and the index file, then opens a reader, skips to the start line and calls parseRecord once
 * per line. Each call to parseRecord consumes one line from that shared reader. Field layouts come
 * from the inherited indexFields and descriptionFields lists. A record with problems is still
 * returned, marked "Error", and is counted into the bundle's status.
 */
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
 * Import gateway that reads fixed-position records from a batch index file.
 */

public class ImportGateway extends asysAllisysIGateway  {
	/**
	 * Reads exactly one line from bf per call, so the reader's position is the record position.
	 * Returns null at end of data; otherwise every returned map has Status set. Non-numeric or
	 * absent POSITION or LENGTH text (NumberFormatException) and a bad date pattern propagate
	 * through the rethrow.
	 */
	protected asysParmHashtable parseRecord(BufferedReader bf, String batchID, String importPath, long sequenceNumber) {
		try {
			LinkedList fieldDefs = null;
			LinkedList indexLL = null;
			Hashtable indexHT = null;
			String line = null;
			String errorDetails = "";
			String description = "";
			boolean processOK = true;
			
			asysParmHashtable result = new asysParmHashtable();
			
			try {
				line = bf.readLine();
			}
			catch(IOException ioe) {
				// A read failure still yields a record with status, error text, batch and
				// sequence, so the caller counts it as an error.
				errorDetails = errorDetails.concat("IO Exception reading from the import data file.");
				result.setValue("Status", "Error");
				result.setValue("ErrorDetails", errorDetails);
				result.setValue("BatchID", batchID);
				result.setValue("SeqNumber", String.valueOf(sequenceNumber));
				return(result);
			}
			
			// if we failed to read a line then there is an end of data condition
			if(line == null || line.length() <= 0) {
				// An empty line in the middle of the file also ends up here and produces no record
				// rather than an error.
				return(null);
			}
			
			// parse out the index fields
			ListIterator iter = indexFields.listIterator();
			while(iter.hasNext()) {
				indexHT = (Hashtable)iter.next();
				String indexName = (String)indexHT.get("index");
				
				fieldDefs = (LinkedList)indexHT.get("fields");
				ListIterator fiter = fieldDefs.listIterator();
				while(fiter.hasNext()) {
					
					Hashtable fieldHT = (Hashtable)fiter.next();
					String name = (String)fieldHT.get("NAME");
					// POSITION is 1-based: POSITION "5" with LENGTH "3" gives pos 4 and endPos 7,
					// so substring(4, 7) takes the 5th to 7th characters.
					int pos = Integer.parseInt((String)fieldHT.get("POSITION"))-1;
					int length = Integer.parseInt((String)fieldHT.get("LENGTH"));
					int endPos = pos + length;
					String fullName = indexName + delimiter + name;
					String defVal = (String)fieldHT.get("DEFAULT");
					if(defVal == null)	defVal = "";
					
					// Rejects POSITION below 1, a field running past the end of the line, and a
					// negative LENGTH. The key is still stored empty and parsing continues, so
					// every problem is collected.
					if(pos < 0 || line.length() < endPos || pos > endPos) {
						processOK = false;
						errorDetails = errorDetails.concat("Unable to extract index field (" + fullName + "). ");
						result.setValue(fullName,"");
					}
					else { 			
						String fieldVal = line.substring(pos, endPos).trim();
						if(fieldVal.length() == 0) {
							// A blank field takes its default. "$DATE$" followed by a
							// SimpleDateFormat pattern stores today's date; an empty pattern means
							// yyyyMMdd. "$NULL$" leaves the key unset, and any other default,
							// including "", is stored as it is.
							if(defVal.startsWith("$DATE$")) {
								String dateFormat = defVal.substring(6);
								if(dateFormat == null || dateFormat.length() <= 0) dateFormat = "yyyyMMdd";
								SimpleDateFormat dfmt = new SimpleDateFormat(dateFormat);
								GregorianCalendar gc = new GregorianCalendar();
								String today = dfmt.format(gc.getTime());
								result.setValue(fullName, today);
							}
							else if(!defVal.equals("$NULL$")) {
								result.setValue(fullName, defVal);
							}
						}
						else result.setValue(fullName,fieldVal);
					}
				}
			}
	
			// Document name included, add it.
			if(documentPosition > -1) {					
				long fsize = 0;
				String dName = "";
				int documentPositionIndex = documentPosition;
				
				// Positions 0 and 1 both map to index 0; otherwise the 1-based position is
				// converted. For example, 20 becomes 19, and the name is the rest of the line from
				// its 20th character, trimmed.
				if(documentPosition > 0)	documentPositionIndex = documentPosition - 1;
				
				if(line.length() > documentPositionIndex) {
					dName = line.substring(documentPositionIndex).trim();
					
				}
				else {
					processOK = false;
					errorDetails = errorDetails.concat("Unable to extract document name field. ");
					dName = "";
				}
	
				if(dName != null && dName.length()>0) {
					File doc = new File(importPath + "/" + dName);
					boolean docFound = doc.exists();
					// Containment is checked before existence is acted on, so a name that climbs
					// out with ".." is rejected even when that file exists.
					if(!isInsideFolder(new File(importPath), doc)) {
						processOK = false;
						errorDetails = errorDetails.concat("Document is outside the import folder. ");
						dName = "";
					}
					else if(docFound) {
						fsize = doc.length();
						// A zero-length file passes only when allowZeroLength is set; on success
						// both "document" (the joined path) and "fsize" are stored.
						if(allowZeroLength || fsize != 0) {
							result.setValue("document", importPath + "/" + dName);
							String sFsize = Long.toString(fsize);
							result.setValue("fsize", sFsize);
						}
						else {
							processOK = false;
							errorDetails = errorDetails.concat("Document cannot be 0 length. ");
							dName = "";
						}
					}
					else {
						processOK = false;
						errorDetails = errorDetails.concat("Document does not exist. ");
						dName = "";					
					}
				}
			}
	
			// parse out the description fields
			iter = descriptionFields.listIterator();
			while(iter.hasNext()) {
				Hashtable fieldHT = (Hashtable)iter.next();
				// Pieces are trimmed and joined with no separator, so "ABC " and " DEF" give
				// "ABCDEF". An out-of-range piece adds nothing but marks the record as failed.
				int pos = Integer.parseInt((String)fieldHT.get("POSITION")) - 1;
		
				int length = Integer.parseInt((String)fieldHT.get("LENGTH"));
				int endPos = pos + length;
		
				String descriptionPiece = "";
		
				if(pos < 0 || line.length() < endPos || pos > endPos) {
					processOK = false;
					errorDetails = errorDetails.concat("Unable to extract description field (Position " + (String)fieldHT.get("POSITION") + ", Length " + (String)fieldHT.get("LENGTH") + ").");		
				}
				else		descriptionPiece = line.substring(pos, endPos).trim();
		
				description = description.concat(descriptionPiece);
			}
		
			result.setValue("description", description);

			// now set the processing status
			if(processOK) {
				result.setValue("Status", "OK");
			}
			else {
				result.setValue("ErrorDetails", errorDetails);
				result.setValue("Status", "Error");
			}

			result.setValue("BatchID", batchID);
			result.setValue("SeqNumber", String.valueOf(sequenceNumber));
			result.setValue("EClassID", eClassId);
			
			// if secure class id doesn't exist default to "NONE"
			
			if(secureClassId != null)	result.setValue("SecureClassID", secureClassId);
			else						result.setValue("SecureClassID", "NONE");
			
			result.setValue("Delimiter", delimiter);
			// A content class id takes precedence over an archive id; when both are null, neither
			// key is set.
			if(archiveId != null && contentClassId == null)	result.setValue("ArchiveID", archiveId);			
			else if(contentClassId != null)	result.setValue("ContentClassID", contentClassId);	
		
			// log the parsed line
			logMessage("Batch: " + batchID + " Sequence Number: " + String.valueOf(sequenceNumber) + " Line: " + line);

			return(result);
		}
		catch(IllegalArgumentException iae) {
			throw iae;
		}
	}
	
	private static boolean isInsideFolder(File base, File doc) {
		try {
			// Canonical paths resolve ".." and links first. The trailing separator stops base
			// "/imp/b" from accepting "/imp/b2/x". The base folder itself fails, and an
			// IOException counts as outside.
			String basePath = base.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return doc.getCanonicalPath().startsWith(prefix);
		}
		catch(IOException ioe) {
			return false;
		}
	}
	
	/**
	 * The bundle's status code reports the outcome: 6 means no import directory; 7 means an
	 * invalid batch id, no status file or no index file; 1 means not found on open; 2 means a read
	 * error; 3 means some records were flagged Error; 0 means all OK.
	 */
	public asysParmBundle reimportBatch(String importBatchID, long startSeqNumber, long endSeqNumber) {
		try {
			boolean breakOutOfLoop = false;
			
			boolean statusFound = false;
			asysParmHashtable pbHT = null;
			int resultCode = 0, processCount = 0;
			long seqNumber = -1;
			String errorMessage = null;
			BufferedReader bf = null;
			asysParmBundle returnPB = new asysParmBundle();
			File iDir = new File(importDirectory);
			File iFile = new File(importDirectory + "/" + batchFolder + "/index.dat");
			returnPB.setBatchID(importBatchID);
			returnPB.setSeqNumber(startSeqNumber);
			returnPB.setSeqNumber(endSeqNumber);
				
			if(!iDir.exists()) {
				returnPB.setStatus(6, "Batch directory not found.");
				logMessage("Re-Import - The import directory (" + importDirectory + ") does not exists - Import Gateway (" + gatewayName + ").");
				reportError(912, "Re-Import - The import directory (%1) does not exists - Import Gateway (%2).", importDirectory, gatewayName);
				return(returnPB);
			}
			
			if(!isValidBatchID(importBatchID)) {
				returnPB.setStatus(7, "Invalid batch - invalid import data for this batchid.");
				logMessage("Re-Import - This batch id (" + importBatchID + ") is not valided - Import Gateway (" + gatewayName + ").");
				reportError(913, "Re-Import - This batch id (%1) is not valid - Import Gateway (%2).", importBatchID, gatewayName);
				return(returnPB);
			}
			
			int i = 0;
			// One existing status<suffix> file in the batch folder, for any entry of
			// statusSuffixes, is enough.
			for(i=0; i<statusSuffixes.length; i++) {
				File sFile = new File(importDirectory + "/" + batchFolder + "/status" + statusSuffixes[i]);
				if(sFile.exists()) {
					statusFound = true;
					break;
				}
			}
			
			if(!statusFound) {
				returnPB.setStatus(7, "Invalid batch - status file not found.");
				logMessage("Re-Import - This batch id (" + importBatchID + " or " + batchFolder + ") is not valided - Import Gateway (" + gatewayName + ").");
				reportError(913, "Re-Import - This batch id (%1) is not valid - Import Gateway (%2).", importBatchID + " or " + batchFolder, gatewayName);
				return(returnPB);
			}
			
			if(!iFile.exists()) {
				returnPB.setStatus(7, "Invalid batch - index file not found.");
				logMessage("Re-Import - Error batch has no index file (" + importDirectory + "/" + batchFolder + "/index.dat) - Import Gateway(" + gatewayName + ").");
				reportError(914, "Re-Import - Error batch has no index file (%1/index.dat) - Import Gateway(%2).", importDirectory + "/" + batchFolder, gatewayName);
				return(returnPB);
			}
			
			try {
				logMessage("Opening file " + importDirectory + "/" + batchFolder + "/index.dat for re-importing.");
				bf = openReader(iFile);
				
				for(seqNumber=0; seqNumber<startSeqNumber && bf.ready(); seqNumber++)	bf.readLine();
				
				// The range includes endSeqNumber and stops early once the reader reports nothing
				// ready. Null results from empty lines are skipped but still use up a sequence
				// number.
				for(seqNumber = startSeqNumber; seqNumber <= endSeqNumber && bf.ready(); seqNumber++) {
					pbHT = parseRecord(bf, importBatchID, importDirectory + "/" + batchFolder, seqNumber);

					if(pbHT != null) {
						if(pbHT.getValue("Status").equalsIgnoreCase("Error"))	processCount++;
					
						returnPB.add(pbHT);
					}
				}
				
				bf.close();
				if(processCount != 0)	returnPB.setStatus(3, "Error importing one or more elements.");
				else					returnPB.setStatus(0, "OK");
			}	 
			catch(FileNotFoundException e) { 
				// FileNotFoundException is a subclass of IOException and is caught first, so a
				// failure to open the index file gets code 1 instead of 2.
				returnPB.setStatus(1, "Batch not found.");
			}
			catch(IOException e) {
				// seqNumber is the element being read when the failure happened, including a line
				// still being skipped.
				returnPB.setStatus(2, "Error reading element " + seqNumber + ", batch " + importBatchID + ", start " + startSeqNumber + ", end " + endSeqNumber + ".");
				errorMessage = "Re-Import - Error reading element " + seqNumber + ", batch " + importBatchID + ", start " + startSeqNumber + ", end " + endSeqNumber + ".";
				logMessage("Re-Import - Error reading element (" + seqNumber + " in " + importBatchID + ":" + startSeqNumber + ":" + endSeqNumber + ") - Import Gateway (" + gatewayName + ").");
				reportError(916, "Re-Import - Error reading element (%1) - Import Gateway (%2).", seqNumber + " in " + importBatchID + ":" + startSeqNumber + ":" + endSeqNumber, gatewayName);
				try {
					bf.close();
				}
				catch(IOException ignored) {}
			}
			
			return(returnPB);
		}
		catch(IndexOutOfBoundsException ie) {
			throw ie;
		}
	}
	
}
