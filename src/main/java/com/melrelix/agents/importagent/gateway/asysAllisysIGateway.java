package com.melrelix.agents.importagent.gateway;

import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysTrace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

/***************************************************************************
*
*  asysAllisysIGateway.java - Allisys Import Gateway
*
*  Note - This is a flat file import gateway.
*
*  1. indexList - a Linked List of hashtables, each containing an index
*     name (index) and a list of field objects (fields) for that index.
*
*  2. fields - a Linked List of hashtables representing a field.
*     The hashtables contain the field name (NAME), the
*     field position (POSITION), field length (LENGTH), and
*     default value (DEFAULT).
*
****************************************************************************/
public class asysAllisysIGateway extends asysImportGateway
	implements asysImportGatewayIF {

	// Contains the information describing the index
	protected LinkedList indexList = new LinkedList();
	// Contains the fields containing the description
	protected LinkedList descriptionFields = new LinkedList();
	// Contains the fields for a particular index
	private LinkedList fields = null;
	// Flat file position for the document/attribute/image filename
	protected int documentPos = -1;
	// Saves the curren index id so that it can be added to the fields hashtable
	protected String currentIndexID = null; 

	protected String directory;
	protected String eClassID = null;
	protected String delimiter = "_";
	protected String userSecureClassID = null;
	protected String archiveID = null;
	protected String contentClassID = null;
	protected String encoding = "";
	protected long waitInSeconds = 1;
	protected asysTrace statusTrace=null;

	//check if status file is there one of the file types
	protected String[] fileType = { ".flg", ".error", ".process", ".done" };
	//check if status file is there one of the file types
	private String[] postFileType = { ".process", ".error", ".done" };
	protected String importdir;
	protected String storproc = null;

   /*************************************************************************
	* boolean	deleteBatch(String batchID) 
	*
	*		. Searches in directory for the directory and delete it and 
	*			all of it's contents
	*
	*		. Returns true if successful
	*
	*************************************************************************/
	@Override
	public boolean	deleteBatch(String batchID) {
		// The batch is the single directory importdir below directory; batchID is not used to find
		// it.
		boolean deleted = false;
		int i;
		File batchDir = new File(directory + "/" + importdir);
		if (batchDir.exists()) {
			// Up to three tries five seconds apart, about ten seconds in all, since files in the
			// batch may still be held open for a short time.
			for (i = 0; i < 3; i++) {
				deleted = deleteDirectory(batchDir);
				if (deleted) {
					return deleted;
				}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {}
			}
		} else {
			// A batch directory that is already gone counts as deleted.
			deleted = true;
		}
		return deleted;
	}
   /*************************************************************************
    * protected boolean deleteDirectory(File dir)
    *
    *		. This method deletes a directory and all files in it and 
    *			sub-directories.
    *
    *		. Returns true if the operation succeeds.
    *
    *************************************************************************/

	protected boolean deleteDirectory(File dir) {
		// Parameter Definitions
		File		dir_param = dir;
		// List of sub-directories
		File		[] dir_list=null;

		// listFiles returns null when dir is not a readable directory, which this loop does not
		// allow for.
		dir_list = dir_param.listFiles();

		// Contents go first because a directory is only removed once it is empty; a failed child
		// delete shows up as a false result on the parent.
		for (int i=0; i<dir_list.length; i++) {
			if (dir_list[i].isDirectory())
				deleteDirectory(dir_list[i]);
			else dir_list[i].delete();
		}
		return dir_param.delete();
	}
   /*************************************************************************
    * void	endParms(String)
    *
    *		. Called at the end element of the XML parms file.
	*
	*		. Stores the finished index with its fields in indexList.
    *
    *************************************************************************/
	@Override
	public void	endParms(String name) {
		// variables
		Hashtable		index = null;
		
		// Only the closing index element stores anything; fields are collected between
		// startParms("index") and here, and both holders are cleared for the next index.
		if (name.equalsIgnoreCase("index")) {
			index = new Hashtable();
			index.put("index", currentIndexID);
			index.put("fields", fields);
			currentIndexID = null;
			fields = null;
			indexList.add(index);
		}
	}
	
	
   /*************************************************************************
    * asysParmHashtable getDataElement(BufferedReader, String, String, long) 
	*
    *		. This method reads a new line and loads the data element into
    *		     	a data element hashtable.
	*
	*		. Returns null if the line is empty or the end of the file
	*			is reached.
	*
    *************************************************************************/
	protected asysParmHashtable getDataElement(BufferedReader in, String batchID,
		String path, long recCnt) {
		// variables
		String key = null;
		String line = null;
        String value = null;
		String errorDetails = "";
		String description = "";
		boolean ok = true;
		asysParmHashtable element=new asysParmHashtable();

		try {
			line = in.readLine();
		}
		catch	(IOException lineX) {
			errorDetails = errorDetails.concat("IO Exception reading from the import data file.");
			element.setValue("Status", "Error");
			element.setValue("ErrorDetails", errorDetails);
			element.setValue("BatchID", batchID);
			element.setValue("SeqNumber", String.valueOf(recCnt));
			return element;
		}
		if (line != null && line.length() > 0) {
			ListIterator i = indexList.listIterator();
			while (i.hasNext()) {
				Hashtable index = (Hashtable)i.next();
				String indexName = (String)index.get("index");
				LinkedList fields = (LinkedList)index.get("fields");
				ListIterator j = fields.listIterator();
				while (j.hasNext()) {
					Hashtable field = (Hashtable)j.next();
					String name = (String)field.get("NAME");
					// POSITION in the parms file is one based; subtracting one turns it into a
					// substring start index, so POSITION 5 with LENGTH 3 takes characters 4 to 6
					// of the line (end index 7).
					int beginindex = Integer.parseInt((String)field.get("POSITION")) - 1;
					int length = Integer.parseInt((String)field.get("LENGTH"));
					int endindex = beginindex + length;
					key = indexName + delimiter + name;
					String defaultstr = (String)field.get("DEFAULT");
					if (defaultstr == null) {
						defaultstr = "";
					}
					// A field that runs past the end of the line is not padded; the record is
					// marked in error and the key is still set to an empty value so every
					// configured key is present.
					if (beginindex >= 0 && line.length() >= endindex && 
						         beginindex <= endindex) {
						value = line.substring(beginindex, endindex).trim();
						// A blank field falls back to DEFAULT: "$DATE$" followed by a pattern
						// gives today's date in that pattern, "$NULL$" leaves the key unset, and
						// any other text is stored as is.
						if (value.length() == 0) {
							if (defaultstr.startsWith("$DATE$")) {
								// The text after the six characters of "$DATE$" is the date
								// pattern, so "$DATE$MMddyyyy" formats today with MMddyyyy.
								String formatstr = defaultstr.substring(6);
								if (formatstr == null || formatstr.length() <= 0) {
									// A bare "$DATE$" uses yyyyMMdd, giving eight digits such as
									// 20240131.
									formatstr = "yyyyMMdd";
								}
								SimpleDateFormat formatter = new SimpleDateFormat(formatstr);
								GregorianCalendar now = new GregorianCalendar();
								value = formatter.format(now.getTime());
								element.setValue(key, value);
							} else if (!defaultstr.equals("$NULL$")) {
								element.setValue(key, defaultstr);
							}
						} else {
							element.setValue(key, value);
						}
					} else {
						ok = false;
						errorDetails = errorDetails.concat("Unable to extract index " +
							"field ("+key+"). ");
						value = "";
						element.setValue(key, value);
					}
				}
			}
			// documentPos stays -1 unless a document element was read from the parms file, so
			// records carry no document entry without one.
			if (documentPos > -1) {
				long flen = 0;
				int docPos;
				// POSITION is one based like the index fields, but a POSITION of 0 is used as
				// index 0 as well, so 0 and 1 both start at the first character.
				if (documentPos > 0) {
					docPos = documentPos - 1;
				} else {
					docPos = documentPos;
				}
				if (line.length() > docPos) {
					// The document name takes the rest of the line from its position, so it has to
					// be the last item on each record.
					value = line.substring(docPos).trim();
				} else {
					ok = false;
					errorDetails = errorDetails.concat("Unable to extract "  +
						"document name field. ");
					value = "";
				}
				if (value != null && value.length() > 0) {
					File f = new File(path+"/"+value);
					// The name comes from the data file; a name such as "../x" that resolves
					// outside the batch directory fails the record rather than pointing at another
					// file.
					if (!isInsideDirectory(new File(path), f)) {
						ok = false;
						errorDetails = errorDetails.concat("Document is not " +
							"within the batch directory. ");
						value = "";
					} else if (f.exists()) {
						flen = f.length();
						// A zero length document is accepted only when allowZeroFiles is set.
						if (allowZeroFiles || flen != 0) {
							element.setValue("document", path+"/"+value);
							element.setValue("fsize", Long.toString(flen));
						} else {
							ok = false;
							errorDetails = errorDetails = 
								errorDetails.concat("Document cannot " +
										"be 0 length. ");
							value = "";
						}	
					} else {
						ok = false;
						errorDetails = errorDetails = 
							errorDetails.concat("Document does not " +
								"exist. ");
						value = "";
					}
				}
			}

			ListIterator i1 = descriptionFields.listIterator();
			while (i1.hasNext()) {
				Hashtable descField = (Hashtable)i1.next();
				int beginindex = Integer.parseInt((String)descField.get("POSITION")) - 1;
				int length = Integer.parseInt((String)descField.get("LENGTH"));
				int endindex = beginindex + length;
				// Description fields keep the order they appear in the parms file and are joined
				// with no separator; one that cannot be extracted adds nothing but fails the
				// record.
				if (beginindex >= 0 && line.length() >= endindex && beginindex <= endindex) {
					value = line.substring(beginindex, endindex).trim();
				} else {
					ok = false;
					errorDetails = errorDetails.concat("Unable to extract description field " +
						"(Position " + (String)descField.get("POSITION") + ", Length " + 
						(String)descField.get("LENGTH") + ").");
					value = "";
				}
				description = description.concat(value);
			}
			element.setValue("description", description);
			if (ok) {
				element.setValue("Status", "OK");
			} else {
				element.setValue("ErrorDetails", errorDetails);
				element.setValue("Status", "Error");
			}
			element.setValue("BatchID", batchID);
			element.setValue("SeqNumber", String.valueOf(recCnt));
			element.setValue("EClassID", eClassID);
			if (storproc != null && storproc.length() > 0) {
				element.setValue("storproc", storproc);
			}
			// The optional ids are trimmed here on every record, so blanks around a value in the
			// parms file are ignored; an id that is empty after trimming counts as not given.
			if (userSecureClassID != null) {
				userSecureClassID = userSecureClassID.trim();
			}
			if (userSecureClassID != null && userSecureClassID.length() > 0) {
				element.setValue("SecureClassID", userSecureClassID);
			} else {
				// With no user secure class the element carries the literal "NONE".
				element.setValue("SecureClassID", "NONE");
			}
            				element.setValue("Delimiter", delimiter);

			if (contentClassID != null) {
				contentClassID = contentClassID.trim();
			}
			if (archiveID != null) {
				archiveID = archiveID.trim();
			}
			// ContentClassID takes precedence; ArchiveID is only sent when no content class is
			// set.
			if (contentClassID != null && contentClassID.length() > 0) {
				element.setValue("ContentClassID", contentClassID);
			} else if (archiveID != null && archiveID.length() > 0) {
				element.setValue("ArchiveID", archiveID);
			}
			writeToTrace("Batch: " + batchID + " Sequence Number: " + String.valueOf(recCnt)
					+ " Line: " + line);
			return element;
		} 
		// An empty line also returns null, so a blank line in the data file adds no element and
		// does not advance the sequence number.
		return null;
	}

	/**
	 * Both paths are made canonical so "..", "." and links are resolved before the prefix test;
	 * the trailing separator stops a sibling such as "batch2" matching a base of "batch".
	 */
	private static boolean isInsideDirectory(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return filePath.startsWith(basePath);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as outside the directory.
			return false;
		}
	}

   /*************************************************************************
    * long getData(BufferedReader, String, String, long) 
	*
    *		. Reads the next data element and puts it into the
    *		     	element queue.
	*
	*		. Returns the next sequence number.
	*
    *************************************************************************/
	protected long getData(BufferedReader in, String batchID, 
								String path, long recCnt) throws InterruptedException {
		// Read a line from the input file
		 asysParmHashtable element = getDataElement(in, batchID, path, recCnt);
		 // Nothing was read, so the sequence number is returned unchanged and the caller does not
		 // count the line.
		 if (element == null) {
		 	return recCnt;
		 }

		// Save the row into the holding area (Element Queue)
		try {
			addToList(element);
		} catch(InterruptedException ie) {
			// The interrupt flag is set again so later waits see it; the sequence number still
			// advances even though the element may not have been queued.
			Thread.currentThread().interrupt();
			writeToTrace("Thread Interrupted - Waiting to add an element to the element queue "+
				"- Import Gateway ("+name+").");
			writeToLog(904, "Thread Interrupted - Waiting to add an element to the " +
				"element queue - Import Gateway(%1).", name, "");
		}
		// The returned value is the sequence number for the next record.
		recCnt++;
		return recCnt;
	}

	/*************************************************************************
	*	Object[] getNewBatches()
	*
	*		. Returns the directory specified by importdir if its status
	*			file is flg and it has an index file
	*
	*		. A batch without an index file gets the error status
	*
	*************************************************************************/
	protected Object[]	getNewBatches() {
		LinkedList	list = new LinkedList();
		File	dir = new File(directory + "/" + importdir);
		// if the status file does not exist do not process
		File statusFile = new File(directory + "/" + importdir + "/status.flg");
		// Only a batch whose status file is status.flg is offered; at most one directory is ever
		// returned.
		if (statusFile.exists()) {
			File	indexFile = new File(directory + "/" + importdir + "/index.dat");
			if (!indexFile.exists()) {
				String msg = "Importing Data - the batch does not have an index file " + directory +
						"/" + importdir;
				writeToTrace("Importing Data - the batch does not have an index file " +
						"(" + directory + "/" + importdir + "/.index.dat) - Import Gateway" +
						"(" + name + ").");
				writeToLog(905, "Importing Data - the batch does not have an index file " +
						"(%1/.index.dat) - Import Gateway (%2).", directory + "/" + importdir,
						name);
				// Error the batch
				File	renameFile = new File(directory + "/" + importdir + "/status.error");
				// Renaming to status.error keeps the batch from being offered again on every poll.
				statusFile.renameTo(renameFile);
			} else {
				list.add(dir);
			}
		}
		return list.toArray();
	}

	/*************************************************************************
	*	BufferedReader openIndexFile(File indexFile)
	*
	*
	*		. Tries to open a file as a Unicode file if encoding is blank
	*
	*		. Returns a reader for the file
	*
	*************************************************************************/
	protected BufferedReader openIndexFile(File indexFile)
			throws FileNotFoundException {
		BufferedReader	in = null;
		// A null or empty ENCODING means the file is first tried as "Unicode", which Java reads by
		// byte order mark.
		if (encoding == null || encoding.length() == 0) {
			boolean	isUnicode = true;
			FileInputStream streamTst = null;
			try {
				streamTst = new FileInputStream(indexFile.getPath());
				// A UTF-16 byte order mark in the first two bytes is the test; without one, or if
				// reading throws, the file is opened with the platform default charset instead.
				int b1 = streamTst.read();
				int b2 = streamTst.read();
				isUnicode = (b1 == 0xFE && b2 == 0xFF) || (b1 == 0xFF && b2 == 0xFE);
				streamTst.close();
			}
			catch (Exception e) {
				isUnicode = false;
				if (streamTst != null) {
					try {
						streamTst.close();
					} catch (Exception e1) {}
				}
			}
			if (isUnicode) {
				try {
					in = new BufferedReader(new InputStreamReader(
						new FileInputStream(indexFile.getPath()), "Unicode"));
				}
				catch (UnsupportedEncodingException e) {
					writeToLog(925, "Unsupported Encoding (%1) for index.dat - " +
						"Import Gateway (%2).", "Unicode", name);
					throw new FileNotFoundException("Unsupported encoding Unicode for " +
						indexFile.getPath());
				}
			} else {
				in = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile.getPath())));
			}
		} else {
			try {
				in = new BufferedReader(new InputStreamReader(
					new FileInputStream(indexFile.getPath()), encoding));
			}
			catch (UnsupportedEncodingException e) {
				writeToLog(925, "Unsupported Encoding (%1) for index.dat - " +
					"Import Gateway (%2).", encoding, name);
				throw new FileNotFoundException("Unsupported encoding " + encoding + " for " +
					indexFile.getPath());
			}
		}
		// After an unsupported encoding is logged FileNotFoundException is thrown, so callers
		// never receive a null reader.
		return in;
	}

	/*************************************************************************
	*	void resetBatchInProcess()
	*
	*		. Rename the import files that have a Queued status
	*			back to flg.
	*
	*************************************************************************/
	protected void	resetBatchInProcess() {
		LinkedList	list = new LinkedList();
		File dirOfBatches = new File(directory);
		File[]	files = dirOfBatches.listFiles();
		// The status check uses importdir, not the directory being visited, so the same
		// status.queued is renamed at most once however many subdirectories there are.
		for (int i=0; i<files.length; i++) {
			if (files[i].isDirectory()) {
				String	tempfile = files[i].getName();
				// Check if the batch is queued for processing
				File statusFile = new File(directory + "/" + importdir + "/status.queued");
				if (statusFile.exists()) {
					// Change name to indicate it is ready again
					File newStatusFile = new File(directory + "/" + importdir + "/status.flg");
					// Batches left queued when the gateway stopped go back to flg so the next poll
					// picks them up again.
					statusFile.renameTo(newStatusFile);
				}
			}
		}
	}
	/*************************************************************************
	* asysParmList	getParams() (asysImportGatewayIF method)
	*		Returns the gateway parameters read from the XML parms file
	*		RETURNS: asysParmList
	*
	*************************************************************************/
	@Override
	public asysParmList	getParams() {
		return parmsList;
	}
	/*************************************************************************
	*	boolean preBatchProcess(String batchID)
	*(asysImportGatewayIF method)
	*
	*		. Rename the status file that has a queued status to process.
	*		. Return false if the file does not exist or the rename 
	*			fails.
	*
	*************************************************************************/
	@Override
	public boolean preBatchProcess(String batchID) {
		File		newFile = null, renameFile=null;
		boolean		exists = false, renamed = false; 
		int 		i;
        // if the status file does not exist do not process
		renameFile = new File(directory+"/"+importdir+"/status.queued");
		// Only a queued batch, one that runImport has claimed, can move to process.
		if (!renameFile.exists()) return false;
		// Change name to indicate processing
		newFile = new File(directory+"/"+importdir+"/status.process");
		// Three tries five seconds apart, as in deleteBatch.
		for (i = 0; i < 3; i++) {
			renamed = renameFile.renameTo(newFile);
			if (renamed) {
				return renamed;
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {}
		}
		return renamed;
	}
	/*************************************************************************
	*	boolean postBatchProcess(String batchID, int successCode)
	*	(asysImportGatewayIF method)
	*
	*		. Rename the status file to done on success, else to error.
	*		. Return false if no status file exists or the rename 
	*			fails.
	*
	*************************************************************************/
	@Override
	public boolean postBatchProcess(String batchID, int successCode) { 
		File		newFile = null, renameFile=null;
		boolean		exists = false, renamed = false; 
		int 		i;
		// postFileType is searched in order process, error, done, so an existing process file is
		// the one renamed.
		for (i = 0; i < postFileType.length; i++) {
			renameFile = new File(directory+"/"+importdir+"/status"+postFileType[i]);
			if (renameFile.exists()) {
				exists = true;
				break;
			}
		}
		switch (successCode) {
		// Success !
		case 0:
			newFile = new File(directory+"/"+importdir+"/status.done");
			break;	
		// default, anything else is a problem...
		default:
		 	newFile = new File(directory+"/"+importdir+"/status.error");
		    break;
		}
		// The batch already has the wanted status, so nothing is renamed.
		if (renameFile.equals(newFile) && exists) {
			return true;
		}
		// No source status but the target already exists, so the batch is taken as already
		// finished.
		if (newFile.exists() && !exists) {
			return true;
		}
		// Both exist; the old status is removed so the batch keeps a single status file.
		if (newFile.exists() && exists) {
			renameFile.delete();
			return true;
		}
		if (!exists) {
			return false;
		}
		for (i = 0; i < 3; i++) {
			renamed = renameFile.renameTo(newFile);
			if (renamed) {
				return renamed;
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {}
		}
		return renamed;
	}
	/*************************************************************************
	* boolean recovery()
	*
	*		. This method reads a index file from the start sequence to end.
	*			Called in runImport()
	*
	*************************************************************************/
	public boolean recovery() {
		// Variables
        String[]	batches = null;
		BufferedReader in = null;
		boolean addAtLeastOne = false;
		boolean check = false;
		try {
			waitWhileSuspended();
		} catch (InterruptedException x) {
			Thread.currentThread().interrupt();
			writeToTrace("Thread Interrupted - Waiting in recovery to start or resume - " +
				"Import Gateway ("+name+").");
			writeToLog(906, "Thread Interrupted - Waiting in recovery to start or resume " +
				"- Import Gateway (%2).", name, "");
			return false;
		}

		// checkBatch also returns true for an empty recovery id, which then skips the recovery
		// block below.
		check = checkBatch(recoveryBatchID);
		if (!check) {
			writeToTrace("Recovery - Warning recovery batch - " +
				"invalid import data for this batchid (" + recoveryBatchID + ")" +
				" - Import Gateway (" + name + ").");
			writeToLog(926, "Recovery - Warning recovery batch - invalid import data " +
				"for this batchid (%1) - Import Gateway(%2).",recoveryBatchID,name);
			return true;	// this is not an error...
		}
		if (recoveryBatchID != null && recoveryBatchID.length() > 0) {
			// Check that the directory is valid
			File dirOfBatches = new File(directory);
			if (!dirOfBatches.exists()) {
				writeToTrace("Recovery - The import directory does not exists " +
						"- Import Gateway (" +name+ ").");
				writeToLog(907, "Recovery - The import directory does not exists " +
						"- Import Gateway (%1).", name, "");
				return false;
			}
			File indexFile = new File(directory + "/" +importdir + "/index.dat");
			File statusFileProcess = new File(directory + "/" +importdir + "/status.process");
			File statusFileDone = new File(directory + "/" +importdir + "/status.done");
			// Recovery only replays a batch that reached process or done.
			if (!statusFileProcess.exists() && !statusFileDone.exists()) {
				writeToTrace("Recovery - Warning recovery batch (" + directory + "/" + importdir +
						") has not been initially processed - Import Gateway (" + name + ").");
				writeToLog(908, "Recovery - Warning recovery batch (%1) has not been " +
						"initially processed - Import Gateway (%2).",
						directory + "/" + importdir, name);
				return true;	// this is not an error...
			}
			if (!indexFile.exists()) {
				writeToTrace("Recovery - Warning recovery batch has no index file " +
						"(" + directory + "/" + importdir + "/.index.dat) - Import Gateway(" +
						name + ").");
				writeToLog(909, "Recovery - Warning recovery batch has no index file " +
						"(%1/.index.dat) - Import Gateway(%2).", directory + "/" + importdir,
						name);
			}
			try {
				resetBatchInProcess();
				in = openIndexFile(indexFile);
		 		// Beginning sequence number
				int i=0;
				// Skips startSeqNum lines so replay resumes at that sequence number, numbered from
				// zero.
				for (i=0; i < startSeqNum && in.ready(); i++) {
					in.readLine();
				}
				long recCnt = startSeqNum;
				// ready() stands in for end of file; a reader that cannot say whether a read would
				// block ends the loop early.
				while(in.ready()) { 
					try {
						recCnt = getData(in,recoveryBatchID, directory +
								"/" + importdir, recCnt);
						if (recCnt > startSeqNum) {
							addAtLeastOne = true;
						}
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
						writeToTrace("Thread Interrupted - Waiting in recovery to get next " +
								"data element - Import Gateway ("+name+").");
						writeToLog(910, "Thread Interrupted - Waiting in recovery to get next " +
								"data element - Import Gateway (%1).", name, "");
					}
				}
				in.close();
				// An end of batch element is sent only when at least one record was queued, so an
				// empty replay leaves no empty batch behind.
				if (addAtLeastOne) {
					asysParmHashtable element = new asysParmHashtable();
					element.setValue("BatchID", recoveryBatchID);
					element.setValue("SeqNumber", "EndOfBatch");
					try {
						addToList(element);
					} catch (InterruptedException e) {}
				}
			} catch(FileNotFoundException fileX) {
				writeToTrace("Recovery - Warning recovery batch has no index file " +
						"(" + directory + "/" + importdir + "/.index.dat) - Import Gateway(" +
						name + ").");
				writeToLog(909, "Recovery - Warning recovery batch has no index file " +
						"(%1/.index.dat) - Import Gateway(%2).", directory + "/" + importdir,
						name); 
			} catch(IOException lineX){
				writeToTrace("Recovery - Error reading line in batch " +
						"(" + directory + "/" + importdir + ") - Import Gateway ("+name+").");
				writeToLog(911, "Recovery - Error reading line in batch (%1) - Import Gateway " +
						"(%2).", directory + "/" + importdir, name);
				try {
					in.close();
				} catch(IOException e)
				{}
			}
		}
		return true;
	}
	/*************************************************************************
	*	asysParmBundle reimport(String batchID, long startRange,long endRange) {
	*
	*		. This method reads a file with a specific batchID range,
	*		     	and returns a asysParmBundle with the status and elements
	*		     	for the specific batch range
	*
	*************************************************************************/
	@Override
	public asysParmBundle reimport(String batchID, long startRange, long endRange) {
		// Variables
		boolean deleted = false;
		boolean exists = false;
        boolean error = false;
		int	i = -1;
		long j = -1;
		File	statusFile=null;  
		BufferedReader in = null;
		// Initialize variables
		asysParmBundle	bundle=new asysParmBundle();
		File dirOfBatches = new File(directory);
		File indexFile = new File(directory + "/" +importdir + "/index.dat");
		// Set the parameters onto the bundle
		bundle.setBatchID(batchID);
		// The second call replaces the first, so the bundle keeps endRange.
		bundle.setSeqNumber(startRange);
		bundle.setSeqNumber(endRange);

		if (!dirOfBatches.exists()) {
			bundle.setStatus(6, "Batch directory not found.");
			writeToTrace("Re-Import - The import directory ("+directory+") does not exists" +
					" - Import Gateway ("+ name +").");
			writeToLog(912, "Re-Import - The import directory (%1) does not exists - " +
					"Import Gateway (%2).", directory, name);
			return bundle;
		}
		boolean check = checkBatch(batchID);
		if (!check) {
			bundle.setStatus(7, "Invalid batch - invalid import " +
				"data for this batchid."); 
			writeToTrace("Re-Import - This batch id (" + batchID + ") is not valided" +
					" - Import Gateway (" + name + ").");
			writeToLog(913, "Re-Import - This batch id (%1) is not valid - Import Gateway " +
					"(%2).", batchID, name);
			return bundle;
		}
		// Any known status counts; fileType lists flg, error, process and done.
		for (i = 0; i < fileType.length; i++) {
			statusFile = new File(directory + "/" +importdir + "/status" + fileType[i]);
			if (statusFile.exists()) {
				exists = true;
				break;
			}
		}
		if (!exists) {
			bundle.setStatus(7, "Invalid batch - status file not found."); 
			writeToTrace("Re-Import - This batch id (" + batchID + " or " + importdir +
					") is not valided - Import Gateway (" + name + ").");
			writeToLog(913, "Re-Import - This batch id (%1) is not valid - Import Gateway " +
					"(%2).", batchID + " or " + importdir, name);
			return bundle;
		}		 
		if (!indexFile.exists()) {
			bundle.setStatus(7, "Invalid batch - index file not found.");
			writeToTrace("Re-Import - Error batch has no index file ("+directory+"/"+importdir+
					"/index.dat) - Import Gateway("+name+").");
			writeToLog(914, "Re-Import - Error batch has no index file " +
					"(%1/index.dat) - Import Gateway(%2).",
					directory+"/"+importdir, name);
			return bundle;
		}
		try {
			writeToTrace("Opening file " + directory + "/" + importdir +
					"/index.dat for re-importing.");
			in = openIndexFile(indexFile);
			// Advance past unwanted records
			for (j = 0; j < startRange && in.ready(); j++) {
				in.readLine();
			}

			// Import the elements within the range
			asysParmHashtable element = null;
			// The range includes both ends; line startRange is treated as sequence number
			// startRange, so lines are numbered from zero.
			for (j = startRange; j <= endRange && in.ready(); j++) {
				element = getDataElement(in, batchID, directory + "/" +
						importdir, j);
				// Set the import status of this element
				if (element != null) {
                    // Every element built has a Status here, since getDataElement sets it on all
                    // its return paths.
                    if (element.getValue("Status").equalsIgnoreCase("Error")) {
                        error = true;
						writeToTrace("Warning in Re-Import - Error importing " +
								"element ("+element.getValue("BatchID") +":"+
								element.getValue("SeqNumber")+ " message (" + 
								element.getValue("ErrorDetails") + ")) - Import Gateway (" +
								name + ").");
						writeToLog(915, "Warning in Re-Import - Error importing " +
							"element (%1) - Import Gateway (%2).",
							element.getValue("BatchID") +":"+
							element.getValue("SeqNumber")+ " message (" + 
							element.getValue("ErrorDetails") + ")", name);
					}
					bundle.add(element);
				}
			}
			in.close();
			if (error) {
				bundle.setStatus(3, "Error importing one or more elements.");
			} else {
				bundle.setStatus(0, "OK");
			}
		} catch(FileNotFoundException fileX) {
			bundle.setStatus(1, "Batch not found.");
		} catch(IOException lineX){
			bundle.setStatus(2,
			"Error reading element " + j +
			", batch " + batchID +
			", start " + startRange +
			", end " + endRange + ".");
			String msg = "Re-Import - Error reading element "+j+", batch " + 
				batchID + ", start " + startRange + ", end " + endRange + ".";
			writeToTrace("Re-Import - Error reading element (" + j + " in " +
				batchID + ":" + startRange + ":" + endRange + ") - Import Gateway (" +
				name + ").");
			writeToLog(916, "Re-Import - Error reading element (%1) - Import Gateway (%2).",
				j + " in " + batchID + ":" + startRange + ":" + endRange, name);
			try {
				in.close();
			} catch(IOException e) {}
		}
		return bundle;
	}
	/*************************************************************************
	*   runImport(boolean doRecovery)
	*
	*      Waits for the import directory, optionally runs recovery and
	*      then polls for new batches, putting their data elements and an
	*      end of batch element into the element queue.
	*
	*      Note - loops until continueLooping is cleared.
	*
	*************************************************************************/
	@Override
	protected void	runImport(boolean doRecovery) {
		// variables
		int batchCnt = 0;
		int batchesToGo = 0;
		int totalBatches = 0;
		Object[]	batches = null;
		File	indexFile = null;
        BufferedReader in = null;
		SimpleDateFormat batchformatter = new 
			SimpleDateFormat("yyyyMMddHHmmss");
		File rootDir = new File(directory);
		// The gateway stops itself and waits to be resumed while the base directory is missing,
		// checking again after each resume.
		while (continueLooping && !rootDir.exists()) {
			writeToTrace("Importing Data - The import directory (" + directory +
					") does not exists - Import Gateway (" + name + ").");
			writeToLog(917, "Importing Data - The import directory (%1) does not exist - " +
					"Import Gateway (%2).", directory, name);
			stop();
			try {
				waitWhileSuspended();
			} catch (InterruptedException x) {
				Thread.currentThread().interrupt();
				writeToTrace("Thread Interrupted - Waiting in import data to start or resume " +
						"- Import Gateway ("+name+").");
				writeToLog(918, "Thread Interrupted - Waiting in import data to start or resume " +
						"- Import Gateway (%2).", name, "");
			}
		}
		if (!continueLooping) {
			return;
		}
		// statusTrace records failed flg to queued renames in their own trace.
		if (traces != null) {
			statusTrace = traces.create("status.flg trace");
		}
		// Start with recovery if enabled
		if (doRecovery && !recovery())
			return;

		while (continueLooping) {
			try {
				waitWhileSuspended();
			} catch (InterruptedException x) {
				Thread.currentThread().interrupt();
				writeToTrace("Thread Interrupted - Waiting in import data to start or resume " +
						"- Import Gateway ("+name+").");
				writeToLog(918, "Thread Interrupted - Waiting in import data to start or resume " +
						"- Import Gateway (%2).", name, "");
				continue;
			}
			// Sequence numbers restart at zero for each new poll.
			if (batchesToGo == 0) {
				batchCnt = 0;
				currSeqNum = 0;
				// all batches done, get more batches
				batches = getNewBatches();
				batchesToGo = batches.length;
				// totalBatches only ever adds zero here.
				if (batchesToGo == 0) { // polling functionality
					totalBatches += batchesToGo;
					try {
						writeToTrace("Importing Data - Sleeping for " + String.valueOf(waitInSeconds) + " seconds before checking for more import data.");
						Thread.sleep(waitInSeconds * 1000);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
						writeToTrace("Thread Interrupted - Waiting in import data for " +
								"more import data - Import Gateway ("+name+").");
						writeToLog(919, "Thread Interrupted - Waiting in import data for " +
								"more import data - Import Gateway (%1).", name, "");
					}
					continue;
				}
			}
			try {
				// The current batch is finished once its reader reports nothing more to read; its
				// end of batch element must be queued before the next batch starts.
				if (in == null || !in.ready()) { // get new batch
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
						}
						// finish old batch before starting a new one
						asysParmHashtable element = new asysParmHashtable();
						element.setValue("BatchID", currBatchID);
						element.setValue("SeqNumber", "EndOfBatch");
						element.setValue("Status", "OK");
						try {
							addToList(element);
						} catch(InterruptedException ie) {
							Thread.currentThread().interrupt();
							writeToTrace("Thread Interrupted - Waiting in importing data " +
									"to add a end of batch element - " +
									"Import Gateway ("+name+").");
							writeToLog(920, "Thread Interrupted - Waiting in importing data " +
									"to add a end of batch element - " +
									"Import Gateway (%1).", name, "");
							// When queuing the end of batch element is interrupted, the reader is
							// already closed but kept, so the next pass closes it again and
							// retries the same element.
							continue;
						}
						in = null;
						batchCnt++;
						batchesToGo--;
						currSeqNum = 0;
						lastBatchID = currBatchID;
						currBatchID = "";
						// The last batch of this poll is done, so the loop returns to polling
						// rather than opening the same directory again.
						if (batchesToGo == 0)
							continue;
					}
					// start a new batch
					GregorianCalendar now = new GregorianCalendar();
					// The batch id is the start time to the second, for example 20240131093005;
					// two batches started within the same second would get the same id.
					currBatchID = batchformatter.format(now.getTime());
					// batchid.info is written before the status changes so checkBatch can match
					// this id for recovery and reimport.
					indexFile = new File(directory + "/" +importdir +
						"/index.dat");
					saveBatch(currBatchID);
					File statusFile = new File(directory + "/" +importdir +
						"/status.flg");
					if (statusFile.exists()) {
						File renameFile = new File(directory + "/" +importdir +
							"/status.queued");
						// flg to queued claims the batch; preBatchProcess later moves queued to
						// process.
						boolean success = statusFile.renameTo(renameFile);
						if (!success) {
							writeToTrace(statusTrace, "Could not change the status file from " +
									"flg to queued. (batch=" + currBatchID + ")");
							try {
								writeToTrace("Importing Data - Sleeping for " + String.valueOf(waitInSeconds) + " seconds because status file can not be changed to queued.");
								// The wait is a fixed five seconds whatever INTERVAL says.
								Thread.sleep(5000);
							} catch (InterruptedException ie) {
								Thread.currentThread().interrupt();
								writeToTrace("Thread Interrupted - Waiting because status file " +
										"can not be changed to queued. - Import Gateway ("+name+")."); 
							}
							batchCnt++;
							batchesToGo--;
							currSeqNum = 0;
							lastBatchID = currBatchID;
							currBatchID = "";
							continue;
						}
						writeToTrace("Importing Data - Changed name on status file for " + currBatchID);
					}
					writeToTrace("Batch is "+currBatchID + " Index File is "+indexFile.getPath());
					in = openIndexFile(indexFile);
				}
			} catch(FileNotFoundException fileX) {
				// This is an error
				writeToTrace("Importing Data - the batch does not have an index file (" +
					indexFile.getPath() + ") - Import Gateway ("+name+").");
				writeToLog(921, "Importing Data - the batch does not have an index file " +
					"(%1) - Import Gateway (%2).", indexFile.getPath(), name);
				// The batch is skipped without an end of batch element.
				batchCnt++;
				batchesToGo--;
				currSeqNum = 0;
				continue;
			} catch(IOException lineX){
				// This is an error
				writeToTrace("Importing Data - checking for EOF (end of file) failed" +
					" for "+indexFile.getPath()+ " file - Import Gateway ("+name+").");
				writeToLog(922, "Importing Data - checking for EOF (end of file) " +
					"failed for %1 file - Import Gateway (%2).", indexFile.getPath(), name);
				try {
					in.close();
				} catch(IOException e)
				{}
				in = null;
				batchCnt++;
				batchesToGo--;
				currSeqNum = 0;
				continue;
			}
			// Get a new element
			try {
				// One record is read per pass, so suspend and stop are checked between records.
				currSeqNum = getData(in, currBatchID, directory +
							"/" +importdir, currSeqNum);
			} catch(InterruptedException ie) {
				Thread.currentThread().interrupt();
				writeToTrace("Thread Interrupted - Waiting in importing data to get " +
						"next data element - Import Gateway ("+name+").");
				writeToLog(923, "Thread Interrupted - Waiting in importing data to get " +
						"next data element - Import Gateway (%1).", name, "");
			}
		}
	}

	/*************************************************************************
	*	void	saveBatch(String batchid)
	*
	*		. Saves the batchid so if a resume or pause occurs you
	*			have the batchid saved
	*
	*************************************************************************/
	protected void	saveBatch(String batchid) throws IOException {
		File batchidFile = new File(directory + "/" +importdir + "/batchid.info");
		if (batchidFile.exists()) {
			// The file is deleted first so only the new id is left in it.
			batchidFile.delete();
		}
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(batchidFile)));
		out.println(batchid);
		out.close();
	}
	/*************************************************************************
	*	boolean	checkBatch(String batchid)
	*
	*		. Verifies the batchid match with the batchid.info file
	*
	*************************************************************************/
	protected boolean	checkBatch(String batchid) {
		String	filebatchid = null;
		BufferedReader in = null;
		
		// A missing batch id matches without any check.
		if (batchid == null || batchid.length() == 0) {
			return true;
		}
		File batchidFile = new File(directory + "/" +importdir + "/batchid.info");
		if (!batchidFile.exists()) {
			return false;
		}
		try { 
			in = new BufferedReader(new FileReader(batchidFile));
			filebatchid = in.readLine();
			
		} catch (Exception e) {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e1) {}
			}
			return false;
		}
		if (in != null) {
			try {
				in.close();
			} catch (Exception e) {}
		}
		// Only the first line of batchid.info is compared, and the comparison is case sensitive.
		if (batchid.equals(filebatchid)) {
			return true;
		} else {
			return false;
		}
	}
   /*************************************************************************
    *    void setDirectory(String)
    *
	*		. Utility for setting the base directory.
    *
    *************************************************************************/

	protected void	setDirectory(String directory) {
		// Save the directory for parsing in the parameters
		this.directory = directory;
	}
   /*************************************************************************
    *    void setImportDir (String)
    *
	*
	*		. Utility for setting the importdir directory.
    *
    *************************************************************************/

	protected void	setImportDir(String directory) {
		// Save the directory for parsing in the parameters
		importdir = directory;
	}
	/*************************************************************************
	* startParms
	*	loads gateway parameters from the XML parms file
	*
	*   RETURNS: String representing error message
	*
	*************************************************************************/
	@Override
	public String startParms(String name, Hashtable attrs) {	
		// Variables
		ParmsComparator c = new ParmsComparator();
		String ret = null;

		// Get the parameters from the xml file
		if (name.equalsIgnoreCase("IMPORTGATEWAY")) {
			setName((String)attrs.get("NAME"));
    		// Check for a valid name
			if (this.name == null || this.name.length() <= 0) {
				validParam = false;
				ret = new String("Invalid gateway parameter Element(IMPORTGATEWAY) Attribute(NAME) Value()");
				return ret;
			}
			setDirectory((String)attrs.get("BASEDIR"));
    		// Check for a valid directory
			if (directory == null || directory.length() <= 0) {
				validParam = false;
				ret = new String("Invalid gateway parameter Element(IMPORTGATEWAY) Attribute(BASEDIR) Value()");
				return ret;
			}
			setImportDir((String)attrs.get("IMPORTDIR"));
    		// Check for a valid importdir directory
			if (importdir == null || importdir.length() <= 0) {
				validParam = false;
				ret = new String("Invalid gateway parameter Element(IMPORTGATEWAY) Attribute(IMPORTDIR) Value()");
				return ret;
			}
			eClassID = (String)attrs.get("ECLASSID");

        	userSecureClassID = (String)attrs.get("USERSECURECLASSID");

			archiveID = (String)attrs.get("ARCHIVEID");
			contentClassID = (String)attrs.get("CONTENTCLASSID");
			encoding = (String)attrs.get("ENCODING");

			recoveryBatchID = (String)attrs.get("BATCHID");
			String startSeqNumStr = (String)attrs.get("STARTSEQNUMBER");
			if (startSeqNumStr != null && startSeqNumStr.length() > 0) {
				// STARTSEQNUMBER and INTERVAL must be whole numbers; anything else throws
				// NumberFormatException out of this method.
				startSeqNum = Integer.parseInt((String)attrs.get("STARTSEQNUMBER"));
			}
			String waitInSecondsStr = (String)attrs.get("INTERVAL");
			if (waitInSecondsStr != null && waitInSecondsStr.length() > 0) {
				waitInSeconds = Integer.parseInt((String)attrs.get("INTERVAL"));
			}
        // Get the parameters from the xml file
		} else if(name.equalsIgnoreCase("index")) {
			currentIndexID = (String)attrs.get("INDEXID");
			String s1 = (String)attrs.get("DELIMITER");
			if (s1 != null && s1.length() > 0) {
				// string of disallowed chars
				String invalid = "~`!@#$%^&*()+={}[]|\\/?><,;'\""; 
				// Every listed character is refused; the delimiter is still saved, but validParam
				// is cleared and the error message is returned.
				for (int i = 0; i < invalid.length(); i++) {
					char ch = invalid.charAt(i);
					if (s1.indexOf(ch) >= 0) {
				 		validParam = false; 
						ret = new String("Invalid gateway parameter Element(INDEX) " +
							"Attribute(DELIMITER) Value("+s1+")");
					}
				}
				// The delimiter applies to all later indexes as well, since it is never reset.
				delimiter = s1;
			}
			// store the STORPROC in the parameters
			s1 = (String)attrs.get("STORPROC");
			if (s1 != null && s1.length() > 0) {
				// Only the last STORPROC read is kept and added to each record.
				this.storproc = s1;
				// add to the parms vector
				asysParmVector row = new asysParmVector();
				String value = new String("StorProc="+this.storproc);
				row.setValues(currentIndexID + " STORPROC", value);
				parmsList.add(row);
				parmsList.sort(c);
			}
			fields = new LinkedList();
		} else if(name.equalsIgnoreCase("field")) {
			// A field outside any index element is a description field; its attributes are stored
			// as they are.
			if (currentIndexID == null) {
				asysParmVector row = new asysParmVector();
				String value = new String("Position=" + attrs.get("POSITION") +
					"  Length=" +attrs.get("LENGTH"));
				row.setValues("DESCRIPTION "+name, value);
				parmsList.add(row);
				parmsList.sort(c);
				descriptionFields.add(attrs);
			} else {
				// add to the parms vector
				asysParmVector row = new asysParmVector();
				String value = null;
				String defaultstr = "";
				if (attrs.get("DEFAULT") != null && ((String)attrs.get("DEFAULT")).length() > 0) {
					defaultstr = (String)attrs.get("DEFAULT");
				}
	
				value = new String("IndexID=" + currentIndexID +
				"  Name=" + attrs.get("NAME") + "  Position=" + attrs.get("POSITION")
				+ "  Length=" + attrs.get("LENGTH") + "  Default=( \"" + defaultstr + "\" )  Delimiter=( \"" + delimiter + "\" )");
				row.setValues("INDEX "+ name, value);
				parmsList.add(row);	
				parmsList.sort(c);
				// Fields keep their parms file order within an index and are read from each line
				// in that order.
				fields.add(attrs);
			}
		} else if (name.equalsIgnoreCase("document")) {
			asysParmVector row = new asysParmVector();
			String value = new String("Position=" + attrs.get("POSITION"));
			row.setValues(name+" FIELD", value);
			parmsList.add(row);	
			parmsList.sort(c);
			// A non numeric document POSITION throws NumberFormatException out of this method.
			documentPos = Integer.parseInt((String)attrs.get("POSITION"));
		}
		return ret;
	}

    /**
     * Orders parm rows by their first value, with null first and plain string order otherwise.
     */
    class ParmsComparator implements Comparator {
	@Override
	public int compare(Object o1, Object o2) {
		String batchid1, batchid2;

		asysParmVector v1 = (asysParmVector)o1;
		asysParmVector v2 = (asysParmVector)o2;

		batchid1 = v1.get(0);
		batchid2 = v2.get(0);
		if (batchid1 != null && batchid2 != null) {
			return (batchid1.compareTo(batchid2));
		} else if (batchid1 != null && batchid2 == null) {
			return 1;
		} else if (batchid1 == null && batchid2 != null) {
			return -1;
		} else {
			return 0;
		}
	}
}
}
