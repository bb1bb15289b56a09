/*
 * Reads batches of documents from a base directory, where each batch is a subdirectory holding a
 * status file and an index.dat of fixed-width text lines, and turns each line into a parameter
 * table that is queued for the parent import agent. startParms and endParms receive the
 * configuration elements (IMPORTGATEWAY, index, field, document) and build the index field
 * layouts, the description fields and the document column, which getDataElement then uses to slice
 * every line. runImport polls for batches marked status.flg, renames that to status.queued, reads
 * one index line per pass and queues an EndOfBatch element when the file runs out. preBatchProcess
 * and postBatchProcess then move the status on to .process and finally .done or .error, while
 * recovery and reimport reread a given batch from a sequence number.
 */
package com.melrelix.agents.importagent.gateway;

import com.melrelix.agents.importagent.asysAgentImport;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysTrace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

public class asysNativeIGateway extends asysImportGateway implements asysImportGatewayIF
{
	/**
	 * One Hashtable per closed index element, holding the index id under "index" and its list of
	 * field attribute tables under "fields". Filled by endParms and walked in configuration order
	 * for every line read.
	 */
	protected LinkedList indexList = new LinkedList();
	/**
	 * Attribute tables of field elements that appear outside any index element; their slices are
	 * joined in this order into the "description" value.
	 */
	protected LinkedList descriptionFields = new LinkedList();
	/**
	 * Field list of the index element currently being parsed; created in startParms, then moved
	 * into indexList and reset to null by endParms.
	 */
	private LinkedList fields = null;
	
	/**
	 * One-based column where the document file name starts and runs to the end of the line. -1
	 * means no document element was configured, so no document is attached; 0 is accepted and
	 * starts at the same column as 1.
	 */
	protected int documentPos = -1;
	/**
	 * delimiter joins index id and field name into element keys, e.g. index "INV" and field "DATE"
	 * give "INV_DATE". It is one value shared by all indexes, so the last DELIMITER configured is
	 * used for every key.
	 */
	protected String currentIndexID = null, directory, eClassID = null, delimiter = "_",
					 userSecureClassID = null, archiveID = null, contentClassID = null,
					 encoding = "";
	/**
	 * Pause between directory scans when no batch is ready, set from INTERVAL.
	 */
	protected long waitInSeconds = 1;
	protected asysTrace statusTrace = null;
	protected String storproc = null;
	/**
	 * Status suffixes that make reimport accept a directory as a batch; a batch whose only status
	 * file is status.queued is not among them.
	 */
	protected String[] fileType = { ".flg", ".error", ".process", ".done" };
	/**
	 * Order in which postBatchProcess looks for the current status file; the first one found is
	 * used.
	 */
	private String[] postFileType = { ".process", ".error", ".done" };

	/**
	 * Removes the batch directory, making up to three attempts with 5 second pauses, so a failing
	 * delete can block the caller for about 15 seconds. A batch directory that does not exist
	 * counts as deleted.
	 */
	public boolean deleteBatch(String batchID)
	{
		boolean deleted = false;
		StringBuffer err = new StringBuffer();
		File batchDir = new File(directory + "/" + batchID);
	
		if (batchDir.exists())
		{
			// try 3 times with 5 second between tries
			for (int i = 0; i < 3; i++)
			{
				// A fresh buffer per attempt means the logged message holds only the errors of the
				// last attempt.
				err = new StringBuffer();
				deleted = deleteDirectory(batchDir, err);
				if (deleted)
				{
					return deleted;
				}
				else
				{
					// wait 5 seconds before retry
					try{Thread.sleep(5000);}catch(InterruptedException e){}
				}
			}		
		}
		else deleted = true;
	
		// Reached with false only after all three attempts failed.
		if (deleted == false)
		{
			writeToLog(927, "Import Gateway (%1) - Unable to delete batch - error message (%2).", name + " : " + batchID, err.toString());
		}
		return deleted;
	}

	/**
	 * Deletes depth first: the plain files of dir are deleted and subdirectories are recursed
	 * into, then dir itself is deleted. The result is that of this directory's own delete; a file
	 * left below keeps the directory non-empty, so such a failure also shows up here.
	 */
	protected boolean deleteDirectory(File dir, StringBuffer err)
	{
		boolean ok = false;
		File[] files = dir.listFiles();
		for (int i = 0; i  < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				deleteDirectory(files[i], err);
			}
			else 
			{
				if (files[i].delete() == false)
				{
					// Appending changes the caller's buffer, which is how deleteBatch receives the
					// messages.
					err = err.append("File was not deleted (" + files[i].getAbsolutePath() + "); ");
				}
			}
		}
		ok = dir.delete();
		if (ok == false)
		{
			err = err.append("Directory was not deleted (" + dir.getAbsolutePath() + "); ");
		}
		return ok;
	}

	/**
	 * The closing index element packs the id and field list into indexList. Clearing
	 * currentIndexID makes any later field element count as a description field until the next
	 * index element opens.
	 */
	public void endParms(String name)
	{
		if (name.equalsIgnoreCase("index"))
		{
			Hashtable index = new Hashtable();
			index.put("index", currentIndexID);
			index.put("fields", fields);
			currentIndexID = null;
			fields = null;
			indexList.add( index );
		}
	}

	/**
	 * Reads exactly one line. Returns null at end of data or on a blank line, and on an
	 * IOException returns an Error element carrying only ErrorDetails, Status, BatchID and
	 * SeqNumber. Otherwise it fills one key per index field, the document keys, the description
	 * and the batch-wide settings.
	 */
	protected asysParmHashtable getDataElement(BufferedReader in, String batchID,
											   String path, long recCnt)
	{
		String key = null, line = null, value = null, errorDetails = "", description = "";
		boolean ok = true;
		asysParmHashtable element = new asysParmHashtable();

		try
		{
			line = in.readLine();
		}
		catch (IOException lineX)
		{
			errorDetails = errorDetails.concat( "IO Exception reading from the import data file." );
			element.setValue("Status", "Error");
			element.setValue("ErrorDetails", errorDetails);
			element.setValue("BatchID", batchID);
			element.setValue("SeqNumber", String.valueOf(recCnt));
			return element;		
		}
		// getData treats null as nothing read and does not advance the sequence number.
		if (line == null || line.length() <= 0)
		{
			return null;
		}

		ListIterator i = indexList.listIterator();
		while (i.hasNext())
		{
			Hashtable index = (Hashtable)i.next();
			String indexName = (String)index.get( "index" );
			LinkedList fields = (LinkedList)index.get( "fields" );
			ListIterator j = fields.listIterator();
			while (j.hasNext())
			{
				Hashtable field = (Hashtable)j.next();
				String name = (String)field.get( "NAME" );
				// POSITION is one-based; POSITION 5 with LENGTH 3 gives beginindex 4 and endindex
				// 7, the 5th to 7th characters of the line.
				int beginindex = Integer.parseInt((String)field.get( "POSITION" )) - 1;
				int length = Integer.parseInt((String)field.get( "LENGTH" ));
				int endindex = beginindex + length;
				key = indexName + delimiter + name;
				String defaultstr = (String)field.get( "DEFAULT" );
				if( defaultstr == null )
					defaultstr = "";
				// Fails when POSITION is below 1, the line ends before the field does, or LENGTH
				// is negative. The key is still set to "" and parsing continues, so every failing
				// field is named in ErrorDetails.
				if (beginindex < 0 || line.length() < endindex || beginindex > endindex)
				{
					ok = false;
					errorDetails = errorDetails.concat( "Unable to extract index field" +
																	" (" + key + "). " );
					value = "";
					element.setValue( key, value );
				}
				else 
				{
					value = line.substring(beginindex, endindex).trim();
					// A field that is blank after trimming falls back to its DEFAULT rules.
					if( value.length() == 0 )
					{
						// "$DATE$" followed by a SimpleDateFormat pattern fills in today's date,
						// e.g. "$DATE$yyyy-MM-dd"; "$DATE$" alone uses yyyyMMdd.
						if( defaultstr.startsWith( "$DATE$" ) )
						{
							// get the rest of the format string
							String formatstr = defaultstr.substring( 6 );
							if( formatstr == null || formatstr.length() <= 0 )
								formatstr = "yyyyMMdd";

							// current date => string
							SimpleDateFormat formatter = new SimpleDateFormat(formatstr);
							GregorianCalendar now = new GregorianCalendar();
							value = formatter.format(now.getTime());
							element.setValue( key, value );
						}
						else if( !defaultstr.equals("$NULL$") )
						{
							// Any default other than "$NULL$" is stored, including "" when no
							// DEFAULT was given; "$NULL$" leaves the key absent from the element.
							element.setValue( key, defaultstr );
						}
					}
					else
					{
						element.setValue( key, value );
					}
				}
			}
		}
		// The document name is everything from the document column to the end of the line,
		// trimmed.
		if (documentPos > -1)
		{
			long flen = 0;
			int docPos;
			//check documentPos
			if (documentPos > 0) {
				//if gt zero subtract one to get correct index for 'substring'
				docPos = documentPos - 1;
			} else {
				// A documentPos of 0 is used unchanged, so 0 and 1 both start at the first
				// character.
				docPos = documentPos;
			}
			// With documentPos 40 the index is 39, so the line must be at least 40 characters
			// long.
			if (line.length() > docPos)
			{
				value = line.substring(docPos).trim();
			}
			else
			{
				ok = false;
				errorDetails = errorDetails.concat( "Unable to extract document" +
														 " name field. " );
				value = "";
			}
			// A name that trims to empty adds no document keys and does not mark the element as an
			// error.
			if (value != null && value.length() > 0)
			{
				File f = new File(path + "/" + value);
				// Canonical paths are compared, so a name such as "../other/file" that resolves
				// outside the batch directory is rejected even if the file exists.
				if (isWithinDirectory(new File(path), f) == false)
				{
					ok = false;
					errorDetails = errorDetails.concat( "Document" +
												" is not in the batch directory. " );
					value = "";
				}
				else if (f.exists())
				{
					flen = f.length();
					// allowZeroFiles is inherited; empty files are accepted only when it is set.
					if (allowZeroFiles || flen != 0)
					{
						// The stored path is the batch path plus the name as written, not the
						// canonical path.
						element.setValue("document", path + "/" + value);
						element.setValue("fsize", Long.toString(flen));
					}
					else
					{
						ok = false;
						errorDetails = errorDetails = errorDetails.concat( "Document" +
								" cannot be 0 length. " );				
						value = "";					
					}
				}
				else
				{
					ok = false;
					errorDetails = errorDetails = errorDetails.concat( "Document" +
												" does not exist. " );
					value = "";
				}

			}
		}
		// Description slices are concatenated with no separator; a slice that cannot be extracted
		// adds "" and marks the element as an error.
		i = descriptionFields.listIterator();
		while (i.hasNext())
		{
			Hashtable descField = (Hashtable)i.next();
			int beginindex = Integer.parseInt((String)descField.get( "POSITION" )) - 1;
			int length = Integer.parseInt((String)descField.get( "LENGTH" ));
			int endindex = beginindex + length;

			if (beginindex < 0 || line.length() < endindex || beginindex > endindex)
			{
				ok = false;
				errorDetails = errorDetails.concat( "Unable to extract description" +
							 " field (Position " + (String)descField.get( "POSITION" ) +
							 ", Length " + (String)descField.get( "LENGTH" ) + ")." );
				value = "";
			}
			else
			{
				value = line.substring(beginindex, endindex).trim();
			}
			description = description.concat( value );
		}
		element.setValue("description", description);

		// Status is OK only when every index field, the document and every description field were
		// extracted.
		if (ok)
		{
			element.setValue("Status", "OK");
		}
		else
		{
			element.setValue("ErrorDetails", errorDetails);
			element.setValue("Status", "Error");
		}
		element.setValue("BatchID", batchID);
		element.setValue("SeqNumber", String.valueOf(recCnt));
		element.setValue("EClassID", eClassID);
		if (storproc != null && storproc.length() > 0)
		{
			element.setValue( "storproc", storproc );
		}
		// The configured value is trimmed in place; null or blank is sent as "NONE".
		if(userSecureClassID != null)
			userSecureClassID = userSecureClassID.trim();
		if(userSecureClassID !=null && userSecureClassID.length() > 0)
		{
			element.setValue("SecureClassID", userSecureClassID);
		}
		else
		{
			element.setValue("SecureClassID", "NONE");
		}

		element.setValue("Delimiter", delimiter);
		if(contentClassID != null)
			contentClassID = contentClassID.trim();
		if(archiveID != null)
			archiveID = archiveID.trim();
		// ContentClassID takes precedence; ArchiveID is set only when the content class is blank,
		// and neither is set when both are blank.
		if(contentClassID !=null && contentClassID.length() > 0)
			element.setValue("ContentClassID", contentClassID);
		else if(archiveID !=null && archiveID.length() > 0)
		{
			element.setValue("ArchiveID", archiveID);
		}
		
		// The raw, untrimmed line is traced for each element.
		writeToTrace("Batch: " + batchID + " Sequence Number: " + 
					 String.valueOf(recCnt) + " Line: " + line );		 
		
		return element;
	}

	/**
	 * The separator is appended so that a sibling such as "/base/b1x" is not taken to be inside
	 * "/base/b1". Any IOException from canonicalisation counts as outside.
	 */
	private boolean isWithinDirectory(File dir, File f)
	{
		try
		{
			String dirPath = dir.getCanonicalPath();
			if (dirPath.endsWith(File.separator) == false)
			{
				dirPath = dirPath + File.separator;
			}
			return f.getCanonicalPath().startsWith(dirPath);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	//get and add data to the queue
	protected long getData(BufferedReader in, String batchID,
						   String path, long recCnt) throws InterruptedException
	{
		// Returns recCnt unchanged when no line was read, otherwise queues the element and returns
		// recCnt + 1. The count advances even when an interrupt stopped the element from being
		// queued.
		asysParmHashtable element = null;
		
		element = getDataElement( in, batchID, path, recCnt );
		if( element == null )
			return recCnt;

		try
		{
			addToList( element );
		}
		catch (InterruptedException ie)
		{
			// Catching the exception clears the thread's interrupt status, so it is set again for
			// the calling loop to see.
			Thread.currentThread().interrupt();
			writeToTrace("Thread Interrupted - Waiting to add an element to the " +
						 "element queue - Import Gateway (" + name + ")." );
			writeToLog(904, "Thread Interrupted - Waiting to add an element to " +
						"the element queue - Import Gateway(%1).", name, "");
		}
		recCnt++;
		return recCnt;
	}

	/**
	 * Returns the batch directories that carry status.flg and an index.dat, in listFiles order,
	 * which the File API leaves unspecified. A flagged batch without index.dat is reported through
	 * the error and batch stored procedures and has its flag renamed to status.error.
	 */
	protected Object[] getNewBatches()
	{
		LinkedList list = new LinkedList();

		File dirOfBatches = new File(directory);
		File[] files = dirOfBatches.listFiles();
		// listFiles returns null when the directory is missing or cannot be read; an empty array
		// is returned then.
		if (files == null)
		{
			return list.toArray();
		}
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				String batchid = files[i].getName();
				File statusFile = new File(directory + "/" + batchid + "/status.flg");
				if (statusFile.exists())
				{
					File indexFile = new File(directory + "/" + batchid + "/index.dat");
					if (indexFile.exists() == false)
					{
						String msg = "Importing Data - the batch does not have an index file " + directory + "/" + batchid;
						
						writeToTrace("Importing Data - the batch does not have an index " +
									 "file (" + directory + "/" + batchid + "/.index.dat) " +
									 "- Import Gateway(" + name + ").");
						writeToLog(905, "Importing Data - the batch does not have an index " +
								   "file (%1/.index.dat) - Import Gateway (%2).",
								directory + "/" + batchid, name);
						((asysAgentImport)parent).callErrorStoredProc
									(batchid, "", "Missing index file (" + directory + "/" + 
									 batchid + "/index.dat)." );
						((asysAgentImport)parent).callBatchStoredProc
												(batchid, "Error");

						// Renaming the flag takes the batch out of later scans, which look only
						// for status.flg.
						File renameFile = new File(directory + "/" + batchid +
												   "/status.error");
						statusFile.renameTo(renameFile);				
					}
					else
					{
						list.add(files[i]);
					}
				}
			}
		}
		return list.toArray();
	}

	//open the index file
	protected BufferedReader openIndexFile( File indexFile ) 
																	throws FileNotFoundException
	{
		// Uses the ENCODING attribute when it is set, otherwise the platform default charset. An
		// unsupported encoding is logged and rethrown as FileNotFoundException, so callers handle
		// it like a missing index file.
		BufferedReader in = null;
		if( encoding != null && encoding.length() != 0 )
		{
			try
			{
				in = new BufferedReader(new InputStreamReader(new 
						FileInputStream(indexFile.getPath()), encoding ));
			}
			catch( UnsupportedEncodingException e )
			{
				writeToLog(925, "Unsupported Encoding (%1) for index.dat - " +
							"Import Gateway (%2).", encoding, name);
				throw new FileNotFoundException("Unsupported Encoding (" + encoding + ") for " + indexFile.getPath());
			}
		}
		else
		{
			in = new BufferedReader(new InputStreamReader(new 
											FileInputStream(indexFile.getPath())));
		}
		return in;
	}
	
	//Sets every queued batch back to status.flg
	protected void resetBatchInProcess()
	{
		// Renames every status.queued back to status.flg so that batches queued but never moved to
		// status.process are picked up again by the next scan. recovery calls this before
		// replaying its batch.
		LinkedList list = new LinkedList();
		File dirOfBatches = new File(directory);
		File[] files = dirOfBatches.listFiles();
	
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				String batchid = files[i].getName();
				File statusFile = new File(directory + "/" + batchid + "/status.queued");
				if (statusFile.exists())
				{
					File newStatusFile = new File(directory + "/" + batchid + "/status.flg");
					statusFile.renameTo(newStatusFile);		
				}		
			}
		}
	}

	/**
	 * Returns the display rows collected and sorted by startParms.
	 */
	public asysParmList getParams()
	{
		return parmsList;
	}

	//Change the status file from queued to process
	public boolean preBatchProcess(String batchID)
	{
 		// Only a batch in status.queued can move to status.process; false means no queued status
 		// or three failed renames with 5 second pauses.
 		File newFile = null;
		File renameFile = null;
		boolean exists = false, renamed = false;
		renameFile = new File(directory + "/" + batchID + "/status" + ".queued");
		if(renameFile.exists() == false)
		{
			return false;
		}
		newFile = new File(directory + "/" + batchID + "/status" + ".process");
		
		//try 3 times with 5 second between tries
		for (int i = 0; i < 3; i++)
		{
			renamed = renameFile.renameTo(newFile);
			if (renamed)
			{
				return renamed;
			}
			else
			{
				//wait 5 seconds before retry
				try{Thread.sleep(5000);}catch(InterruptedException e){}
			}
		}
		return renamed;
	}

	public boolean postBatchProcess(String batchID, int successCode)
	{
		// Finds the current status (.process, then .error, then .done) and moves it to .done for
		// successCode 0 or .error for any other code, e.g. status.process with code 2 becomes
		// status.error. Returns false only when no status file exists or all three renames fail.
		File newFile = null;
		File renameFile = null;
		boolean exists = false, renamed = false;
		// Find the current status file; it is normally status.process,
		// but it may already be status.error or status.done
		for(int i = 0; i < postFileType.length; i++)
		{
			renameFile = new File(directory + "/" + batchID + "/status" + postFileType[i]);
			if (renameFile.exists())
			{
				exists = true;
				break;
			}
		}
		
		switch (successCode)
		{
			case 0:
				newFile = new File(directory + "/" + batchID + "/status.done");
			break;
			default:
				newFile = new File(directory + "/" + batchID + "/status.error");
			break;
		}

		// When no status file was found, renameFile still points at the last candidate,
		// status.done, so exists must be checked as well as equality.
		if(renameFile.equals(newFile) && exists)
		{
			return true;
		}
		if(newFile.exists() && exists == false)
		{
			return true;
		}
		else if(newFile.exists() && exists)
		{
			// The target status already exists, so the other status file is removed to leave the
			// batch with a single status.
			renameFile.delete();
			return true;
		}		
		else if(exists == false)
		{
			return false;
		}
		//try 3 times with 5 second between tries
		for (int i = 0; i < 3; i++)
		{
			renamed = renameFile.renameTo(newFile);
			if (renamed)
			{
				return renamed;
			}
			else
			{
				//wait 5 seconds before retry
				try{Thread.sleep(5000);}catch(InterruptedException e){}
			}
		}
		return renamed;
	}

	public boolean recovery()
	{
		// Replays the batch named by BATCHID from STARTSEQNUMBER before normal polling begins.
		// Returns false only when interrupted while waiting or when the base directory is missing,
		// which makes runImport return; every other outcome, including a skipped batch or a read
		// error, returns true.
		String[] batches = null;
		BufferedReader in = null;
		boolean addAtLeastOne = false;
	
		try
		{
			waitWhileSuspended();
		}
		catch (InterruptedException x)
		{
			Thread.currentThread().interrupt();
			writeToTrace("Thread Interrupted - Waiting in recovery to start or resume" +
						" - Import Gateway (" + name + ")." );
			writeToLog(906, "Thread Interrupted - Waiting in recovery to start" +
						" or resume - Import Gateway (%2).", name, "");
			//End of import data						
			return false;
		}

		//Wait for recovery to finish the recovery batch
		//before continuing to import data
		if( recoveryBatchID != null && recoveryBatchID.length() > 0 )
		{
			File dirOfBatches = new File(directory);
			if (dirOfBatches.exists() == false)
			{
				writeToTrace("Recovery - The import directory does not exists - " +
							 "Import Gateway (" + name + ")." );
				writeToLog(907, "Recovery - The import directory does not exists - " +
						  "Import Gateway (%1).", name, "");
				//End of import data						
				return false;
			}

			File indexFile = new File(directory + "/" + recoveryBatchID + "/index.dat");
			File statusFileProcess = new File(directory + "/" + recoveryBatchID + "/status.process");
			File statusFileDone = new File(directory + "/" + recoveryBatchID + "/status.done");

			// The batch must have reached status.process or status.done; otherwise it is only
			// warned about and nothing is replayed.
			if (statusFileProcess.exists() == false && statusFileDone.exists() == false)
			{
				writeToTrace("Recovery - Warning recovery batch (" + directory + "/" + recoveryBatchID + ") has not been initially " +
							"processed - Import Gateway (" + name + ")." );
				writeToLog(908, "Recovery - Warning recovery batch (%1) has not " +
						   "been initially processed - Import Gateway (%2).",
						   directory + "/" + recoveryBatchID, name);
				return true;
			}
			// A missing index is only warned about here; openIndexFile then throws
			// FileNotFoundException, which is handled below with the same message.
			if (indexFile.exists() == false)
			{
				writeToTrace("Recovery - Warning recovery batch has no index file " +
							 "(" + directory + "/" + recoveryBatchID + "/.index.dat) " +
							 "- Import Gateway(" + name + ").");
				writeToLog(909, "Recovery - Warning recovery batch has no index " +
						   "file (%1/.index.dat) - Import Gateway(%2).",
						   directory + "/" + recoveryBatchID, name);
												
			}
			try
			{
				//recovery has started. Initialize it 
				resetBatchInProcess();
				in = openIndexFile( indexFile );
				for( int i = 0; i < startSeqNum && in.ready(); i++ )
					in.readLine();
				long recCnt = startSeqNum;
				while( in.ready() )
				{
					try
					{
						recCnt = getData(in, recoveryBatchID, 
							directory + "/" + recoveryBatchID, recCnt );
						// Becomes true once any line produced a queued element and advanced the
						// count.
						if( recCnt > startSeqNum )
							addAtLeastOne = true;
					}
					catch (InterruptedException ie)
					{
						Thread.currentThread().interrupt();
						writeToTrace("Thread Interrupted - Waiting in recovery to get " +
									  "next data element - Import Gateway (" + name + ")." );
						writeToLog(910, "Thread Interrupted - Waiting in recovery to " +
								   "get next data element - Import Gateway (%1).", name, "");
					}
				}
				in.close();
			
				//the end of batch is written to let the main
				//thread that it is time to write to the database
				//We only want to do this if we added an element
				if (addAtLeastOne)
				{
					// This end-of-batch marker carries no Status value, unlike the one runImport
					// queues.
					asysParmHashtable element = new asysParmHashtable();
					element.setValue("BatchID", recoveryBatchID);
					element.setValue("SeqNumber", "EndOfBatch");
					try
					{
						addToList( element );
					}
					catch (InterruptedException ie) { }
				}
			}
			catch(FileNotFoundException fileX)
			{
				writeToTrace("Recovery - Warning recovery batch has no index file " +
							  "(" + directory + "/" + recoveryBatchID + "/.index.dat) - " +
							  "Import Gateway(" + name + ").");
				writeToLog(909, "Recovery - Warning recovery batch has no index file " +
						   "(%1/.index.dat) - Import Gateway(%2).",
								directory + "/" + recoveryBatchID, name);
			}
			catch (IOException lineX)
			{
				writeToTrace("Recovery - Error reading line in batch (" + 
							 directory + "/" + recoveryBatchID + ") - " +
							 "Import Gateway (" + name + ").");
				writeToLog(911, "Recovery - Error reading line in batch (%1) - " +
						   "Import Gateway (%2).", directory + "/" + 
						   recoveryBatchID, name);
				try{in.close();}catch(IOException e){}
			}
		}
		//END OF RECOVERY
		return true;
	}

	public asysParmBundle reimport(String batchID, long startRange, long endRange)
	{
		// Returns the elements for sequence numbers startRange to endRange inclusive in a bundle
		// instead of queueing them. Status codes are 6 when the base directory is missing, 7 when
		// the status or index file is missing, 1 when the index cannot be opened, 2 on a read
		// error, 3 when some element failed and 0 otherwise.
		boolean deleted = false, exists = false, error = false;
		int i = -1;
		long j = -1;
		File statusFile = null;
		
		BufferedReader in = null;
		asysParmBundle bundle = new asysParmBundle();
		File dirOfBatches = new File(directory);
		File indexFile = new File(directory + "/" + batchID + "/index.dat");
		
		bundle.setBatchID(batchID);
		bundle.setSeqNumber(startRange);
		bundle.setSeqNumber(endRange);

		if (dirOfBatches.exists() == false)
		{
			bundle.setStatus(6, "Batch directory not found.");
			writeToTrace("Re-Import - The import directory (" + directory + ") " + 
						 "does not exists - Import Gateway (" + name + ").");
			writeToLog(912, "Re-Import - The import directory (%1) does not exists - " +
						"Import Gateway (%2).", directory, name);
			return bundle;
		}
		// Any of .flg, .error, .process or .done counts as a valid batch.
		for (i = 0; i < fileType.length; i++)
		{
			statusFile = new File(directory + "/" + batchID + "/status" + fileType[i]);
			if (statusFile.exists())
			{
				exists = true;
				break;
			}
		}
		if (exists == false)
		{
			bundle.setStatus(7, "Invalid batch - status file not found.");
			writeToTrace("Re-Import - This batch id (" + batchID + ") is not " +
						 "valided - Import Gateway (" + name + ").");
			writeToLog(913, "Re-Import - This batch id (%1) is not valid - " +
						"Import Gateway (%2).", batchID, name);
			return bundle;
		}
		if (indexFile.exists() == false)
		{
			bundle.setStatus(7, "Invalid batch - index file not found.");
			writeToTrace("Re-Import - Error batch has no index file (" + directory + "/" + batchID + "/index.dat) " +
						 "- Import Gateway(" + name + ").");
			writeToLog(914, "Re-Import - Error batch has no index file (%1/index.dat) - " +
					   "Import Gateway(%2).", directory + "/" + batchID, name);
			return bundle;
		}

		try
		{
			writeToTrace("Opening file " + directory + "/" + batchID + "/index.dat for re-importing.");
			in = openIndexFile( indexFile );
		
			//move to the first sequence number
			for (j = 0; j < startRange && in.ready(); j++)
			{
				in.readLine();
			}
		
			for (j = startRange; j <= endRange && in.ready(); j++)
			{
				asysParmHashtable element = getDataElement(in, batchID, directory + "/" + batchID, j);
				if (element != null)
				{
					// Failed elements are still added to the bundle; the bundle status then
					// becomes 3.
					if (element.getValue("Status").equalsIgnoreCase("Error"))
					{
						error = true;
						writeToTrace("Warning in Re-Import - Error importing element (" +
									 element.getValue("BatchID") + ":" +
									 element.getValue("SeqNumber") + " message (" + 
									 element.getValue("ErrorDetails") + ")) " +
									 "- Import Gateway (" + name + ").");
						writeToLog(915, "Warning in Re-Import - Error importing element (%1) " +
								   	   "- Import Gateway (%2).", 
								   	   element.getValue("BatchID") + ":" +
								   	   element.getValue("SeqNumber") + " message (" + 
								   	   element.getValue("ErrorDetails") + ")", name);
					}
					bundle.add(element);
				}
			}
			in.close();
			if (error)
			{
				bundle.setStatus(3, "Error importing one or more elements.");
			}
			else
			{
				bundle.setStatus(0, "OK");
			}
		}
		catch(FileNotFoundException fileX)
		{
			bundle.setStatus(1, "Batch not found.");
		}
		catch (IOException lineX)
		{
			// j holds the sequence number that was being read when the failure occurred.
			bundle.setStatus(2, "Error reading element " + j +
									", batch " + batchID + ", start " +
									startRange + ", end " + endRange + ".");
			String msg = "Re-Import - Error reading element " + j + 
						 ", batch " + batchID + ", start " + 
						 startRange + ", end " + endRange + ".";
			writeToTrace("Re-Import - Error reading element (" + j + " in " + batchID + ":" +
						 startRange + ":" + endRange + ") " +
						 "- Import Gateway (" + name + ").");
			writeToLog(916, "Re-Import - Error reading element (%1) " +
						"- Import Gateway (%2).",
						j + " in " + batchID + ":" +
						   startRange + ":" + endRange, name);
			try{in.close();}catch(IOException e){}
		}
		return bundle;
	}

	//Begin loading data
	protected void runImport( boolean doRecovery )
	{

		// batches is the current scan result, batchCnt the index of the batch being read,
		// batchesToGo how many remain and in the reader of the open batch. Each pass of the main
		// loop reads at most one line, so suspension and stopping are checked between lines.
		int batchCnt = 0, batchesToGo = 0, totalBatches = 0;
		Object[] batches = null;
		File indexFile = null;
		BufferedReader in = null;

		//Wait for the import directory to be good before we continue
		File rootDir = new File(directory);
		// While the base directory is missing, the gateway stops itself and waits to be resumed
		// before checking again.
		while (continueLooping && rootDir.exists() == false)
		{
			writeToTrace("Importing Data - The import directory (" + directory + ") " +
						 "does not exists - Import Gateway (" + name + ").");
			writeToLog(917, "Importing Data - The import directory (%1) does not " +
					   "exist - Import Gateway (%2).", directory, name);
			stop();
			try
			{
				waitWhileSuspended();
			}
			catch (InterruptedException x)
			{
				Thread.currentThread().interrupt();
				writeToTrace("Thread Interrupted - Waiting in import data to start" +
								" or resume - Import Gateway (" + name + ")." );
				writeToLog(918, "Thread Interrupted - Waiting in import data to start" +
							" or resume - Import Gateway (%2).", name, "");
			}
		}
		//End check the import
		if (continueLooping == false)
		{
			return;
		}
		// statusTrace records batches whose flag could not be renamed to status.queued.
		if (traces != null)
		{
			statusTrace = traces.create("status.flg trace");
		}
		// Recovery runs once before polling; a false result ends the import.
		if (doRecovery)
			if( recovery() == false )
				return;
			
		//Begin import data				
		while (continueLooping)
		{
			try
			{
				waitWhileSuspended();
			}
			catch (InterruptedException x)
			{
				Thread.currentThread().interrupt();
				writeToTrace("Thread Interrupted - Waiting in import data to start or resume - Import Gateway (" + name + ")." );			 
				writeToLog(918, "Thread Interrupted - Waiting in import data to start or resume - Import Gateway (%2).", name, "");
				continue;
			}
			// A new scan happens only once every batch of the previous scan has been handled.
			if (batchesToGo == 0)
			{
				batchCnt = 0;
				currSeqNum = 0;
				batches = getNewBatches();
				batchesToGo = batches.length;

				if (batchesToGo == 0)
				{
					totalBatches += batchesToGo;
					try
					{
						writeToTrace("Importing Data - Sleeping for " + String.valueOf(waitInSeconds) +
									 " seconds before checking for more import data.");
						// INTERVAL 30 gives a pause of 30000 milliseconds before the next scan.
						Thread.sleep(waitInSeconds * 1000);
						writeToTrace("Importing Data - After Sleeping for " + String.valueOf(waitInSeconds) +
								 " seconds before checking for more import data.");
					}
					catch (InterruptedException ie)
					{
						Thread.currentThread().interrupt();
						writeToTrace("Thread Interrupted - Waiting in import data for more import data - Import Gateway (" + name + ")." );
						writeToLog(919, "Thread Interrupted - Waiting in import data for more import data - Import Gateway (%1).", name, "");
					}
					continue;
				}
			}

			try
			{
				// in is null when no batch is open; ready() false is taken as the end of the
				// current index file.
				if (in == null || in.ready() == false)
				{
					writeToTrace("Importing Data - in == null || !in.ready()");
					if (in != null)
					{
						writeToTrace("Importing Data - in != null");
						try{in.close();}catch(IOException e){}
						//Write the End of Batch element to the queue
						asysParmHashtable element = new asysParmHashtable();
						// The EndOfBatch element with Status OK tells the queue consumer that
						// every line of this batch has been queued.
						element.setValue("BatchID", currBatchID);
						element.setValue("SeqNumber", "EndOfBatch");
						element.setValue("Status", "OK");
						try
						{
							//end of batch element added to queue
							addToList( element );
						}
						catch (InterruptedException ie)
						{
							Thread.currentThread().interrupt();
							writeToTrace("Thread Interrupted - Waiting in importing data to add a end of batch element - Import Gateway (" + name + ")." );
							writeToLog(920, "Thread Interrupted - Waiting in importing data to add a end of batch element - Import Gateway (%1).", name, "");
							continue;
						}
						in = null;
						batchCnt++;
						batchesToGo--;
						currSeqNum = 0;
						lastBatchID = currBatchID;
						currBatchID = "";
						// After the last batch of the scan, control returns to the top of the loop
						// to rescan.
						if (batchesToGo == 0)
						{
							continue;
						}
					}

					// batchCnt selects the next unread batch from the scan result.
					currBatchID = ((File)batches[batchCnt]).getName();
					indexFile = new File(directory + "/" + currBatchID + "/index.dat");

					//Change status.flg to status.queued so the batch
					//is not picked up again while its data is being read
					File statusFile = new File(directory + "/" + currBatchID + "/status.flg");
					// Renaming the flag to status.queued keeps the next scan from returning this
					// batch again while it is being read. If status.flg is already gone, the batch
					// is read anyway.
					if (statusFile.exists())
					{
						File renameFile = new File(directory + "/" + currBatchID + "/status.queued");
						boolean renamed = statusFile.renameTo(renameFile);
						// The batch is skipped without reading; it keeps status.flg and appears
						// again in the next scan.
						if (renamed == false)
						{
							writeToTrace(statusTrace, "Could not change the status file from flg to queued. (batch=" + currBatchID + ")");
							batchCnt++;
							batchesToGo--;
							currSeqNum = 0;
							lastBatchID = currBatchID;
							currBatchID = "";
							continue;
						}
						writeToTrace("Importing Data - Changed name on status file for " + currBatchID);
					}
					
					writeToTrace("Batch is " + currBatchID + " Index File is " + indexFile.getPath());
					in = openIndexFile(indexFile);
				}
			}
			catch (FileNotFoundException fileX)
			{
				// The index file could not be opened, so the batch is skipped and its counters
				// advanced; its status file stays as renamed above.
				writeToTrace("Importing Data - the batch does not have an index file (" + indexFile.getPath() + ") - Import Gateway (" + name + ")." );
				writeToLog(921, "Importing Data - the batch does not have an index file (%1) - Import Gateway (%2).", indexFile.getPath(), name);
				batchCnt++;									
				batchesToGo--;
				currSeqNum = 0;									
				continue;
			}
			catch (IOException lineX)
			{
				writeToTrace("Importing Data - checking for EOF (end of file) failed for " + indexFile.getPath() + " file - Import Gateway (" + name + ")." );
				writeToLog(922, "Importing Data - checking for EOF (end of file) failed for %1 file - Import Gateway (%2).", indexFile.getPath(), name);
				try{in.close();}catch(IOException e){}
				in = null;
				batchCnt++;
				batchesToGo--;
				currSeqNum = 0;
				continue;
			}

			// currSeqNum carries the next sequence number for this batch across loop passes.
			try
			{
				//read the next element of the current batch
				currSeqNum = getData(in, currBatchID, directory + "/" + currBatchID, 
									 currSeqNum);
			}
			catch (InterruptedException ie)
			{
				Thread.currentThread().interrupt();
				writeToTrace("Thread Interrupted - Waiting in importing data to get next data element - Import Gateway (" + name + ")." );
				writeToLog(923, "Thread Interrupted - Waiting in importing data to get next data element - Import Gateway (%1).", name, "");
			}
		}
	}

	protected void setDirectory(String directory)
	{
		this.directory = directory;
	}

    /**
     * Handles one opening configuration element and returns an error text, or null when the
     * element is accepted; errors also clear validParam. IMPORTGATEWAY sets the batch-wide
     * settings, index opens a field list that endParms closes, field adds an index or description
     * field, and document sets the document column.
     */
    public String startParms(String name, Hashtable attrs)
    {
    	ParmsComparator c = new ParmsComparator();
		String ret = null;
		
		if (name.equalsIgnoreCase("IMPORTGATEWAY"))
		{
			setName((String)attrs.get("NAME"));
			if (this.name == null || this.name.length() <= 0)
			{
				validParam = false;
				ret = new String("Invalid gateway parameter Element(IMPORTGATEWAY) Attribute(NAME) Value()");	
				return ret;			
			}		

			setDirectory((String)attrs.get("BASEDIR"));
			if (directory == null || directory.length() <= 0)
			{
				validParam = false;
				ret = new String("Invalid gateway parameter Element(IMPORTGATEWAY) Attribute(BASEDIR) Value()");	
				return ret;			
			}		
			
		    eClassID = (String)attrs.get("ECLASSID");
			userSecureClassID = (String)attrs.get("USERSECURECLASSID");
			archiveID=(String)attrs.get("ARCHIVEID");
			contentClassID=(String)attrs.get("CONTENTCLASSID");
			encoding = (String)attrs.get( "ENCODING" );
			recoveryBatchID = (String)attrs.get( "BATCHID" );
			String startSeqNumStr = (String)attrs.get( "STARTSEQNUMBER" );
			if( startSeqNumStr != null && startSeqNumStr.length() > 0 )
			{
				// A non-numeric STARTSEQNUMBER or INTERVAL throws NumberFormatException out of
				// this method.
				startSeqNum = Integer.parseInt( startSeqNumStr );
			}
			String waitInSecondsStr = (String)attrs.get( "INTERVAL" );
			if( waitInSecondsStr != null && waitInSecondsStr.length() > 0 )
			{
				waitInSeconds = Integer.parseInt( waitInSecondsStr );
			}
		}
		else if (name.equalsIgnoreCase("index"))
		{
			currentIndexID = (String)attrs.get( "INDEXID" );
			String s = (String)attrs.get( "DELIMITER" );
			if( s != null && s.length() > 0 )
			{
				// A delimiter containing any of these characters produces the error text, but the
				// value is still assigned below.
				String invalid = "~`!@#$%^&*()+={}[]|\\/?><,;'\"";
				for (int i=0; i<invalid.length(); i++)
				{
					char ch = invalid.charAt(i);
					if (s.indexOf(ch) >= 0)
					{
						validParam = false;
						ret = new String("Invalid gateway parameter Element(INDEX) Attribute(DELIMITER) Value(" + s + ")");	
					}
				}

				delimiter = s;
			}			
			
			s = (String)attrs.get( "STORPROC" );
			if (s != null && s.length() > 0)
			{
				// One value shared by all indexes, so the last STORPROC configured is sent with
				// every element.
				storproc = s;
				asysParmVector row = new asysParmVector();
				String value = new String( "StorProc=" + storproc );
				row.setValues( currentIndexID + " STORPROC", value );
				parmsList.add( row );
				parmsList.sort(c);			
			
			}

			// A new list per index element, so fields that follow belong to this index until
			// endParms.
			fields = new LinkedList();
		}
		else if (name.equalsIgnoreCase("field"))
		{
			// A field outside an index element, whether before the first index or after one has
			// closed, becomes a description field.
			if ( currentIndexID == null )
			{
				asysParmVector row = new asysParmVector();
				String value = new String( "Position=" + attrs.get( "POSITION" ) +
											"  Length=" + attrs.get ( "LENGTH" ) );
				row.setValues("DESCRIPTION " + name, value);
				parmsList.add( row );
				parmsList.sort(c);				
				descriptionFields.add( attrs );
			}
			else
			{
				asysParmVector row = new asysParmVector();
				String value = null;
				String defaultstr = "";
				if( attrs.get( "DEFAULT" ) != null && ((String)attrs.get("DEFAULT")).length() > 0) {
					defaultstr = (String)attrs.get("DEFAULT");
				}
				value = new String( "IndexID=" + currentIndexID + "  Name=" + attrs.get( "NAME" ) +
										"  Position=" + attrs.get( "POSITION" ) +
										"  Length=" + attrs.get( "LENGTH" ) + "  Default=( \"" +  
										defaultstr  + "\" )  Delimiter=( \"" + delimiter + "\" )" );
				// name here is the element name ("field"), not the NAME attribute, so every row
				// label reads "INDEX field"; the field details are in the value text.
				row.setValues("INDEX" + " " + name, value);
				parmsList.add( row );
				parmsList.sort(c);

				// The attribute table itself is kept and read later for NAME, POSITION, LENGTH and
				// DEFAULT.
				fields.add( attrs );
			}
		}
		else if (name.equalsIgnoreCase("document"))
		{
			asysParmVector row = new asysParmVector();
			String value = new String( "Position=" + attrs.get( "POSITION" ) );
			row.setValues(name + " " + "FIELD", value);
			parmsList.add( row );
			parmsList.sort(c);			
			// The document element's POSITION must be numeric, or NumberFormatException is thrown.
			documentPos = Integer.parseInt( (String)attrs.get( "POSITION" ) );
		}		
		
		return ret;
    }
	
	/**
	 * Orders parameter rows by their first value with String.compareTo, placing rows whose first
	 * value is null before all others.
	 */
	class ParmsComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			asysParmVector v1 = (asysParmVector)o1;
			asysParmVector v2 = (asysParmVector)o2;
			String batchid1 = v1.get(0), batchid2 = v2.get(0);
		
			if (batchid1 != null && batchid2 != null)
			{
				return batchid1.compareTo(batchid2);
			}
			else if (batchid1 != null && batchid2 == null)
			{
				return 1;
			}
			else if (batchid1 == null && batchid2 != null)
			{
				return -1;
			}
			return 0;
		}
	}	
}
