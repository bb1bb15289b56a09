/*
 * Imports batches of documents from a base directory. Each subdirectory holding a status file and
 * an index.dat is one batch, and each non-empty line of index.dat becomes one element whose values
 * are cut from fixed columns. startParms and endParms build the column layout (index fields,
 * description fields, document position) from configuration elements, and that layout must be in
 * place before getDataElement reads lines. runImport polls for batches, optionally runs recovery
 * first, reads one line per loop pass and closes each batch with an EndOfBatch element. The status
 * file's suffix records each batch's stage: .flg on arrival, .queued once picked up, .process
 * through preBatchProcess, and .done or .error through postBatchProcess. reimport reads a range of
 * lines again and returns them in a bundle instead of queuing them.
 */
package com.melrelix.agents.importagent.gateway;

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

/**
 * name, parmsList, recoveryBatchID, startSeqNum, currSeqNum, currBatchID, lastBatchID,
 * continueLooping, allowZeroFiles, validParam and traces are not declared here and come from the
 * superclass, as do addToList, writeToLog, writeToTrace, waitWhileSuspended and stop.
 */
public class asysNativeIGateway_debug extends asysImportGateway implements asysImportGatewayIF {
    /**
     * One Hashtable per configured index, mapping "index" to its ID and "fields" to a LinkedList
     * of field attribute tables; endParms appends them in configuration order, which is the order
     * getDataElement extracts them in.
     */
    protected LinkedList indexList = new LinkedList();
    /**
     * Attribute tables of field elements seen outside any index element; getDataElement cuts their
     * slices from each line and joins them in this order into the "description" value.
     */
    protected LinkedList descriptionFields = new LinkedList();
    /**
     * Field list of the index element being configured: created by startParms("index"), handed to
     * indexList and set back to null by endParms("index").
     */
    private LinkedList fields = null;
    /**
     * 1-based column where the document file name starts; the name runs to the end of the line. -1
     * means no document element was configured, so elements get no "document" value, and 0 behaves
     * like 1.
     */
    protected int documentPos = -1;
    /**
     * Non-null only between the start and end of an index element; startParms uses this to tell
     * index fields from description fields.
     */
    protected String currentIndexID = null;
    protected String directory;
    protected String eClassID = null;
    /**
     * Joins index ID and field name into an element key, e.g. "INV" + "_" + "DATE" gives
     * "INV_DATE". It is read when lines are processed, so the last DELIMITER configured applies to
     * every index.
     */
    protected String delimiter = "_";
    protected String userSecureClassID = null;
    protected String archiveID = null;
    protected String contentClassID = null;
    /**
     * Charset name for index.dat; when empty or null, openIndexFile probes for a byte order mark.
     * startParms overwrites it with the ENCODING attribute, which may be absent.
     */
    protected String encoding = "";
    /**
     * Pause between directory scans that found no batch; set from INTERVAL.
     */
    protected long waitInSeconds = 1L;
    protected asysTrace statusTrace = null;
    /**
     * Copied into every element as "storproc" when non-empty; the last STORPROC attribute
     * configured applies to all indexes.
     */
    protected String storproc = null;
    /**
     * Status suffixes reimport accepts as proof that a batch exists; .queued is not among them, so
     * a batch whose only status file is status.queued is refused.
     */
    protected String[] fileType = new String[]{".flg", ".error", ".process", ".done"};
    /**
     * Suffixes postBatchProcess searches, in this order, for the batch's current status file; the
     * first one present is the one renamed.
     */
    private String[] postFileType = new String[]{".process", ".error", ".done"};

    public asysNativeIGateway_debug() {
    }

    /**
     * Tries deleteDirectory up to three times, five seconds apart, returning at the first success.
     * A new err buffer is made per attempt, so log entry 927 carries only the messages of the last
     * failed attempt. An interrupted pause is caught and the next attempt follows.
     */
    public boolean deleteBatch(String batchID) {
        StringBuffer err = new StringBuffer();
        File batchDir = null;
        boolean deleted = false;
        System.out.println("asysNativeGateway.deleteBatch() - batchID : " + batchID);
        batchDir = new File(this.directory + "/" + batchID);
        if (batchDir.exists()) {
            for(int i = 0; i < 3; ++i) {
                err = new StringBuffer();
                deleted = this.deleteDirectory(batchDir, err);
                if (deleted) {
                    return deleted;
                }

                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    ;
                }
            }
        } else {
            // A batch directory that is already gone counts as deleted, so deleting the same batch
            // twice returns true both times.
            deleted = true;
        }

        if (!deleted) {
            this.writeToLog(927, "Import Gateway (%1) - Unable to delete batch - error message (%2).", this.name + " : " + batchID, err.toString());
        }

        return deleted;
    }

    /**
     * Deletes depth first: plain files are removed, subdirectories are recursed into, then the
     * directory itself. The results of the recursive calls are not used; a failure below shows up
     * as this directory's own delete failing, since File.delete cannot remove a non-empty
     * directory. append changes the caller's buffer in place, so messages from every level collect
     * there.
     */
    protected boolean deleteDirectory(File dir, StringBuffer err) {
        File[] files = dir.listFiles();
        System.out.println("asysNativeGateway.deleteDirectory() - dir : " + dir.getName());

        int i;
        for(i = 0; i < files.length; ++i) {
            if (files[i].isDirectory()) {
                this.deleteDirectory(files[i], err);
            } else if (!files[i].delete()) {
                err = err.append("File was not deleted (" + files[i].getAbsolutePath() + "); ");
            }
        }

        // The returned result reflects only whether this directory itself was removed.
        boolean ok = dir.delete();
        if (!ok) {
            err = err.append("Directory was not deleted (" + dir.getAbsolutePath() + "); ");
        }

        return ok;
    }

    /**
     * Closes an index element: packs its ID and field list into a new table, appends it to
     * indexList and clears both, so field elements seen afterwards count as description fields
     * until the next index starts. Hashtable rejects null values, so the index element must have
     * had an INDEXID. Other element names are ignored.
     */
    public void endParms(String name) {
        if (name.equalsIgnoreCase("index")) {
            Hashtable index = new Hashtable();
            index.put("index", this.currentIndexID);
            index.put("fields", this.fields);
            this.currentIndexID = null;
            this.fields = null;
            this.indexList.add(index);
        }

    }

    /**
     * Reads exactly one line and turns it into one element. Returns null at end of stream or on an
     * empty line. An IOException yields an element with Status "Error", BatchID and SeqNumber but
     * no field values. Every other extraction problem is collected in ErrorDetails while
     * extraction goes on, and the element is still returned with Status "Error" so the caller can
     * queue or bundle it.
     */
    protected asysParmHashtable getDataElement(BufferedReader in, String batchID, String path, long recCnt) {
        String key = null;
        String line = null;
        String value = null;
        String errorDetails = "";
        String description = "";
        boolean ok = true;
        asysParmHashtable element = new asysParmHashtable();

        try {
            line = in.readLine();
        } catch (IOException lineX) {
            errorDetails = errorDetails.concat("IO Exception reading from the import data file.");
            element.setValue("Status", "Error");
            element.setValue("ErrorDetails", errorDetails);
            element.setValue("BatchID", batchID);
            element.setValue("SeqNumber", String.valueOf(recCnt));
            return element;
        }

        // A line of only spaces is not empty and goes through extraction, where its fields come
        // out blank and fall to their defaults.
        if (line != null && line.length() > 0) {
            ListIterator i = this.indexList.listIterator();

            // The body of this loop runs once: after the loop over indexes ends, control falls
            // through to the return at its end.
            while(true) {
                while(i.hasNext()) {
                    Hashtable index = (Hashtable)i.next();
                    String indexName = (String)index.get("index");
                    LinkedList fields = (LinkedList)index.get("fields");
                    ListIterator j = fields.listIterator();

                    while(j.hasNext()) {
                        Hashtable field = (Hashtable)j.next();
                        String name = (String)field.get("NAME");
                        // POSITION is 1-based and LENGTH counts characters. With POSITION "5" and
                        // LENGTH "3", beginindex is 4 and endindex is 7, so substring(4, 7) takes
                        // the fifth to seventh characters, and the line must be at least 7 long. A
                        // missing or non-numeric value throws NumberFormatException out of this
                        // method.
                        int beginindex = Integer.parseInt((String)field.get("POSITION")) - 1;
                        int length = Integer.parseInt((String)field.get("LENGTH"));
                        int endindex = beginindex + length;
                        key = indexName + this.delimiter + name;
                        String defaultstr = (String)field.get("DEFAULT");
                        if (defaultstr == null) {
                            defaultstr = "";
                        }

                        // A field running past the end of a short line, a POSITION of 0 or below,
                        // or a negative LENGTH marks the element as an error and stores an empty
                        // value under the key instead of the default.
                        if (beginindex >= 0 && line.length() >= endindex && beginindex <= endindex) {
                            value = line.substring(beginindex, endindex).trim();
                            // trim strips the padding of the column; a non-blank value wins, and a
                            // blank slice falls to DEFAULT.
                            if (value.length() != 0) {
                                element.setValue(key, value);
                            } else if (defaultstr.startsWith("$DATE$")) {
                                // "$DATE$" followed by an optional date pattern fills in the current date
                                String formatstr = defaultstr.substring(6);
                                // With nothing after the marker the pattern is yyyyMMdd; a pattern
                                // SimpleDateFormat rejects throws IllegalArgumentException out of
                                // this method.
                                if (formatstr == null || formatstr.length() <= 0) {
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
                            ok = false;
                            errorDetails = errorDetails.concat("Unable to extract index field (" + key + "). ");
                            value = "";
                            element.setValue(key, value);
                        }
                    }
                }

                long flen = 0L;
                int docPos;
                // Turns the 1-based column into a string index; 0 stays 0, and -1 stays -1 and is
                // skipped below. With documentPos 21 and a 40-character line, substring(20) takes
                // characters 21 to 40, then trims them.
                if (this.documentPos > 0) {
                    docPos = this.documentPos - 1;
                } else {
                    docPos = this.documentPos;
                }

                if (this.documentPos > -1) {
                    // A line no longer than docPos has no name column, which is an error.
                    if (line.length() > docPos) {
                        value = line.substring(docPos).trim();
                    } else {
                        ok = false;
                        errorDetails = errorDetails.concat("Unable to extract document name field. ");
                        value = "";
                    }

                    // A blank name after trimming adds no document and no error; the element then
                    // simply has no "document" key.
                    if (value != null && value.length() > 0) {
                        File f = new File(path + "/" + value);
                        // A name that resolves outside the batch directory, such as "../B2/x.pdf",
                        // is refused before its existence is checked.
                        if (!this.isInsideDirectory(new File(path), f)) {
                            ok = false;
                            errorDetails = errorDetails.concat("Document is outside of the batch directory. ");
                            value = "";
                        } else if (f.exists()) {
                            flen = f.length();
                            // Empty documents are refused unless allowZeroFiles is set.
                            if (!this.allowZeroFiles && flen == 0L) {
                                ok = false;
                                errorDetails = errorDetails = errorDetails.concat("Document cannot be 0 length. ");
                                value = "";
                            } else {
                                // "document" holds the path built with "/" and "fsize" the byte
                                // count as a decimal string.
                                element.setValue("document", path + "/" + value);
                                element.setValue("fsize", Long.toString(flen));
                            }
                        } else {
                            ok = false;
                            errorDetails = errorDetails = errorDetails.concat("Document does not exist. ");
                            value = "";
                        }
                    }
                }

                // Description slices are joined in configuration order with no separator, e.g.
                // "ABC" and "12" give "ABC12"; a slice that cannot be cut adds nothing and records
                // its position and length in ErrorDetails.
                ListIterator i1 = this.descriptionFields.listIterator();

                int beginindex;
                while(i1.hasNext()) {
                    Hashtable descField = (Hashtable)i1.next();
                    beginindex = Integer.parseInt((String)descField.get("POSITION")) - 1;
                    int length = Integer.parseInt((String)descField.get("LENGTH"));
                    int endindex = beginindex + length;
                    docPos = line.length();
                    if (beginindex >= 0 && line.length() >= endindex && beginindex <= endindex) {
                        value = line.substring(beginindex, endindex).trim();
                    } else {
                        ok = false;
                        errorDetails = errorDetails.concat("Unable to extract description field (Position " + (String)descField.get("POSITION") + ", Length " + (String)descField.get("LENGTH") + ").");
                        value = "";
                    }

                    description = description.concat(value);
                }

                element.setValue("description", description);
                // Status is "OK" only when every index, document and description extraction above
                // succeeded; ErrorDetails is set only on error.
                if (ok) {
                    element.setValue("Status", "OK");
                } else {
                    element.setValue("ErrorDetails", errorDetails);
                    element.setValue("Status", "Error");
                }

                element.setValue("BatchID", batchID);
                element.setValue("SeqNumber", String.valueOf(recCnt));
                element.setValue("EClassID", this.eClassID);
                if (this.storproc != null && this.storproc.length() > 0) {
                    element.setValue("storproc", this.storproc);
                }

                // The trim is written back to the field, so later elements see the trimmed value;
                // a null or blank ID becomes "NONE".
                if (this.userSecureClassID != null) {
                    this.userSecureClassID = this.userSecureClassID.trim();
                }

                if (this.userSecureClassID != null && this.userSecureClassID.length() > 0) {
                    element.setValue("SecureClassID", this.userSecureClassID);
                } else {
                    element.setValue("SecureClassID", "NONE");
                }

                element.setValue("Delimiter", this.delimiter);
                if (this.contentClassID != null) {
                    this.contentClassID = this.contentClassID.trim();
                }

                if (this.archiveID != null) {
                    this.archiveID = this.archiveID.trim();
                }

                // At most one of the two keys is set: ContentClassID wins when both are non-blank,
                // and neither is set when both are blank.
                if (this.contentClassID != null && this.contentClassID.length() > 0) {
                    element.setValue("ContentClassID", this.contentClassID);
                } else if (this.archiveID != null && this.archiveID.length() > 0) {
                    element.setValue("ArchiveID", this.archiveID);
                }

                // The whole raw line goes to the trace for every element, alongside its batch and
                // sequence number.
                this.writeToTrace("Batch: " + batchID + " Sequence Number: " + String.valueOf(recCnt) + " Line: " + line);
                return element;
            }
        } else {
            return null;
        }
    }

    /**
     * Canonical paths remove "." and ".." components, so "/imp/B1/../B2/x" becomes "/imp/B2/x".
     * The separator is appended so that base "/imp/B1" becomes "/imp/B1/" and a file under
     * "/imp/B10" does not match by prefix; a path equal to the base itself does not match either.
     * An IOException counts as outside.
     */
    private boolean isInsideDirectory(File base, File f) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }

            return f.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the next sequence number: unchanged when nothing was read, otherwise one higher. If
     * the wait inside addToList is interrupted, the interrupt flag is restored, entry 904 is
     * logged and the number is still advanced, so it is not given to the next line.
     */
    protected long getData(BufferedReader in, String batchID, String path, long recCnt) throws InterruptedException {
        asysParmHashtable element = this.getDataElement(in, batchID, path, recCnt);
        if (element == null) {
            return recCnt;
        } else {
            try {
                this.addToList(element);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                this.writeToTrace("Thread Interrupted - Waiting to add an element to the element queue - Import Gateway (" + this.name + ").");
                this.writeToLog(904, "Thread Interrupted - Waiting to add an element to the element queue - Import Gateway(%1).", this.name, "");
            }

            ++recCnt;
            return recCnt;
        }
    }

    /**
     * A ready batch is a subdirectory holding status.flg. One that has status.flg but no index.dat
     * is logged as 905 and its status renamed to status.error, so later scans skip it. Directories
     * with any other status or none are ignored. The batches come in the order listFiles returns
     * them, which File does not specify.
     */
    protected Object[] getNewBatches() {
        LinkedList list = new LinkedList();
        File dirOfBatches = new File(this.directory);
        // listFiles returns null when the directory cannot be read; then no batch is returned.
        File[] files = dirOfBatches.listFiles();
        if (files == null) {
            return list.toArray();
        }

        for(int i = 0; i < files.length; ++i) {
            if (files[i].isDirectory()) {
                String batchid = files[i].getName();
                File statusFile = new File(this.directory + "/" + batchid + "/status.flg");
                if (statusFile.exists()) {
                    File indexFile = new File(this.directory + "/" + batchid + "/index.dat");
                    if (!indexFile.exists()) {
                        String msg = "Importing Data - the batch does not have an index file " + this.directory + "/" + batchid;
                        this.writeToTrace("Importing Data - the batch does not have an index file (" + this.directory + "/" + batchid + "/.index.dat) - Import Gateway(" + this.name + ").");
                        this.writeToLog(905, "Importing Data - the batch does not have an index file (%1/.index.dat) - Import Gateway (%2).", this.directory + "/" + batchid, this.name);
                        File renameFile = new File(this.directory + "/" + batchid + "/status.error");
                        statusFile.renameTo(renameFile);
                    } else {
                        list.add(files[i]);
                    }
                }
            }
        }

        return list.toArray();
    }

    /**
     * The reader returned is owned by the caller, who must close it.
     */
    protected BufferedReader openIndexFile(File indexFile) throws FileNotFoundException {
        BufferedReader in = null;
        // A configured encoding is used as given. If Java does not support it, the failure is
        // logged and FileNotFoundException is thrown, so callers never receive a null reader.
        if (this.encoding != null && this.encoding.length() != 0) {
            try {
                in = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile.getPath()), this.encoding));
            } catch (UnsupportedEncodingException e) {
                this.writeToLog(925, "Unsupported Encoding (%1) for index.dat - Import Gateway (%2).", this.encoding, this.name);
                throw new FileNotFoundException("Unsupported Encoding (" + this.encoding + ") for " + indexFile.getPath());
            }
        } else {
            // No encoding configured: probe whether the file can be read as "Unicode", otherwise use the platform default
            boolean isUnicode = true;
            InputStreamReader streamTst = null;

            try {
                streamTst = new InputStreamReader(new FileInputStream(indexFile.getPath()), "UTF-16BE");
                // The "Unicode" decoder accepts any input, so the file is taken as Unicode only
                // when its first character is a byte order mark. Otherwise, or on any failure,
                // the platform default charset is used.
                int first = streamTst.read();
                // Bytes FE FF decode to U+FEFF and FF FE to U+FFFE; anything else, including an
                // empty file where read returns -1, selects the platform default.
                isUnicode = first == 0xFEFF || first == 0xFFFE;
                streamTst.close();
            } catch (Exception e) {
                isUnicode = false;
                if (streamTst != null) {
                    try {
                        streamTst.close();
                    } catch (Exception e1) {
                        ;
                    }
                }
            }

            if (isUnicode) {
                try {
                    in = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile.getPath()), "Unicode"));
                } catch (UnsupportedEncodingException e) {
                    this.writeToLog(925, "Unsupported Encoding (%1) for index.dat - Import Gateway (%2).", "Unicode", this.name);
                }
            } else {
                in = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile.getPath())));
            }
        }

        return in;
    }

    /**
     * Moves every batch back from status.queued to status.flg, so getNewBatches offers them again;
     * recovery calls this before re-reading its batch. The results of the renames are not checked.
     */
    protected void resetBatchInProcess() {
        new LinkedList();
        File dirOfBatches = new File(this.directory);
        File[] files = dirOfBatches.listFiles();
        System.out.println("asysNativeGateway.resetBatchInProcess() - dirOfBatches : " + dirOfBatches.getName());

        for(int i = 0; i < files.length; ++i) {
            if (files[i].isDirectory()) {
                String batchid = files[i].getName();
                File statusFile = new File(this.directory + "/" + batchid + "/status.queued");
                if (statusFile.exists()) {
                    System.out.println("asysNativeGateway.resetBatchInProcess() - " + this.directory + "/" + batchid + " .queued to .flg");
                    File newStatusFile = new File(this.directory + "/" + batchid + "/status.flg");
                    statusFile.renameTo(newStatusFile);
                }
            }
        }

    }

    /**
     * Returns the display rows startParms builds, kept sorted by ParmsComparator.
     */
    public asysParmList getParams() {
        return this.parmsList;
    }

    /**
     * Moves a batch from status.queued to status.process and returns false when it is not in the
     * queued state. The rename is tried up to three times, five seconds apart, so a failing call
     * can take about fifteen seconds; an interrupted pause is caught and the next try follows.
     */
    public boolean preBatchProcess(String batchID) {
        File newFile = null;
        File renameFile = null;
        boolean exists = false;
        boolean renamed = false;
        renameFile = new File(this.directory + "/" + batchID + "/status.queued");
        if (!renameFile.exists()) {
            return false;
        } else {
            System.out.println("asysNativeGateway.preBatchProcess() - " + this.directory + "/" + batchID + " .queued to .process");
            newFile = new File(this.directory + "/" + batchID + "/status.process");

            for(int i = 0; i < 3; ++i) {
                renamed = renameFile.renameTo(newFile);
                if (renamed) {
                    return renamed;
                }

                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    ;
                }
            }

            return renamed;
        }
    }

    public boolean postBatchProcess(String batchID, int successCode) {
        File newFile = null;
        File renameFile = null;
        boolean exists = false;
        boolean renamed = false;
        System.out.println("asysNativeGateway.postBatchProcess() - " + this.directory + "/" + batchID);

        int i;
        // When none of the suffixes exists, renameFile is left at the last candidate, status.done,
        // and exists stays false.
        for(i = 0; i < this.postFileType.length; ++i) {
            renameFile = new File(this.directory + "/" + batchID + "/status" + this.postFileType[i]);
            if (renameFile.exists()) {
                exists = true;
                break;
            }
        }

        // A successCode of 0 targets status.done; every other code targets status.error.
        switch(successCode) {
            case 0:
                newFile = new File(this.directory + "/" + batchID + "/status.done");
                break;
            default:
                newFile = new File(this.directory + "/" + batchID + "/status.error");
        }

        // Already in the target state, e.g. code 0 with status.done found first, counts as
        // success.
        if (renameFile.equals(newFile) && exists) {
            return true;
        } else if (newFile.exists() && !exists) {
            return true;
        } else if (newFile.exists() && exists) {
            // When a status file and the target both exist, the found file is deleted and the
            // target kept, leaving one status file.
            renameFile.delete();
            return true;
        } else if (!exists) {
            return false;
        } else {
            // Otherwise the found file is renamed, e.g. status.process to status.done for code 0,
            // or status.done to status.error for code 3, with up to three tries five seconds
            // apart.
            for(i = 0; i < 3; ++i) {
                renamed = renameFile.renameTo(newFile);
                if (renamed) {
                    return renamed;
                }

                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    ;
                }
            }

            return renamed;
        }
    }

    /**
     * Re-reads the batch named by recoveryBatchID from startSeqNum on, queuing its elements before
     * normal polling resumes. Returns false only when waiting to start is interrupted or the base
     * directory is missing, and runImport then ends; every other outcome, including read errors,
     * returns true.
     */
    public boolean recovery() {
        String[] batches = null;
        BufferedReader in = null;
        boolean addAtLeastOne = false;

        try {
            this.waitWhileSuspended();
        } catch (InterruptedException x) {
            Thread.currentThread().interrupt();
            this.writeToTrace("Thread Interrupted - Waiting in recovery to start or resume - Import Gateway (" + this.name + ").");
            this.writeToLog(906, "Thread Interrupted - Waiting in recovery to start or resume - Import Gateway (%2).", this.name, "");
            return false;
        }

        System.out.println("asysNativeGateway.recovery() - recoveryBatchID : " + this.recoveryBatchID);
        // No recovery batch configured means nothing to recover.
        if (this.recoveryBatchID != null && this.recoveryBatchID.length() > 0) {
            File dirOfBatches = new File(this.directory);
            File statusFile;
            if (!dirOfBatches.exists()) {
                this.writeToTrace("Recovery - The import directory does not exists - Import Gateway (" + this.name + ").");
                this.writeToLog(907, "Recovery - The import directory does not exists - Import Gateway (%1).", this.name, "");
                return false;
            } else {
                File indexFile = new File(this.directory + "/" + this.recoveryBatchID + "/index.dat");
                statusFile = new File(this.directory + "/" + this.recoveryBatchID + "/status.process");
                File statusFileDone = new File(this.directory + "/" + this.recoveryBatchID + "/status.done");
                // Only a batch already started, with status.process or status.done, is recovered;
                // anything else logs warning 908 and is left to normal scanning.
                if (!statusFile.exists() && !statusFileDone.exists()) {
                    this.writeToTrace("Recovery - Warning recovery batch (" + this.directory + "/" + this.recoveryBatchID + ") has not been initially processed - Import Gateway (" + this.name + ").");
                    this.writeToLog(908, "Recovery - Warning recovery batch (%1) has not been initially processed - Import Gateway (%2).", this.directory + "/" + this.recoveryBatchID, this.name);
                    return true;
                } else {
                    // When index.dat is missing, openIndexFile throws FileNotFoundException below,
                    // which logs the same warning a second time.
                    if (!indexFile.exists()) {
                        this.writeToTrace("Recovery - Warning recovery batch has no index file (" + this.directory + "/" + this.recoveryBatchID + "/.index.dat) - Import Gateway(" + this.name + ").");
                        this.writeToLog(909, "Recovery - Warning recovery batch has no index file (%1/.index.dat) - Import Gateway(%2).", this.directory + "/" + this.recoveryBatchID, this.name);
                    }

                    try {
                        this.resetBatchInProcess();
                        in = this.openIndexFile(indexFile);

                        // skip the lines before the configured start sequence number
                        int i;
                        for(i = 0; i < this.startSeqNum && in.ready(); ++i) {
                            in.readLine();
                        }

                        // Counting starts at startSeqNum, so with 5 the first queued element gets
                        // SeqNumber "5"; empty lines do not advance the count.
                        long recCnt = (long)this.startSeqNum;

                        while(in.ready()) {
                            try {
                                recCnt = this.getData(in, this.recoveryBatchID, this.directory + "/" + this.recoveryBatchID, recCnt);
                                // Set once any element has been queued, i.e. the count has risen
                                // above its start.
                                if (recCnt > (long)this.startSeqNum) {
                                    addAtLeastOne = true;
                                }
                            } catch (InterruptedException ie) {
                                Thread.currentThread().interrupt();
                                this.writeToTrace("Thread Interrupted - Waiting in recovery to get next data element - Import Gateway (" + this.name + ").");
                                this.writeToLog(910, "Thread Interrupted - Waiting in recovery to get next data element - Import Gateway (%1).", this.name, "");
                            }
                        }

                        in.close();
                        // The EndOfBatch marker is queued only when something was queued; unlike
                        // the one in runImport it carries no Status value.
                        if (addAtLeastOne) {
                            asysParmHashtable element = new asysParmHashtable();
                            element.setValue("BatchID", this.recoveryBatchID);
                            element.setValue("SeqNumber", "EndOfBatch");

                            try {
                                this.addToList(element);
                            } catch (InterruptedException e) {
                                ;
                            }
                        }
                    } catch (FileNotFoundException fileX) {
                        this.writeToTrace("Recovery - Warning recovery batch has no index file (" + this.directory + "/" + this.recoveryBatchID + "/.index.dat) - Import Gateway(" + this.name + ").");
                        this.writeToLog(909, "Recovery - Warning recovery batch has no index file (%1/.index.dat) - Import Gateway(%2).", this.directory + "/" + this.recoveryBatchID, this.name);
                    } catch (IOException lineX) {
                        this.writeToTrace("Recovery - Error reading line in batch (" + this.directory + "/" + this.recoveryBatchID + ") - Import Gateway (" + this.name + ").");
                        this.writeToLog(911, "Recovery - Error reading line in batch (%1) - Import Gateway (%2).", this.directory + "/" + this.recoveryBatchID, this.name);

                        try {
                            in.close();
                        } catch (IOException e) {
                            ;
                        }
                    }

                    return true;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * Reads lines startRange to endRange of a batch again and returns their elements in a bundle
     * rather than queuing them. Bundle status codes: 6 for a missing base directory, 7 for no
     * status file or no index.dat, 1 when the index file cannot be opened, 2 on a read error, 3
     * when any element has Status "Error", and 0 otherwise.
     */
    public asysParmBundle reimport(String batchID, long startRange, long endRange) {
        boolean deleted = false;
        boolean exists = false;
        boolean error = false;
        int i = -1;
        long j = -1L;
        File statusFile = null;
        BufferedReader in = null;
        asysParmBundle bundle = new asysParmBundle();
        File dirOfBatches = new File(this.directory);
        File indexFile = new File(this.directory + "/" + batchID + "/index.dat");
        bundle.setBatchID(batchID);
        bundle.setSeqNumber(startRange);
        bundle.setSeqNumber(endRange);
        System.out.println("asysNativeGateway.reimport() - batchID : " + batchID);
        System.out.println("asysNativeGateway.reimport() - startRange : " + startRange + ", endRange : " + endRange);
        if (!dirOfBatches.exists()) {
            bundle.setStatus(6, "Batch directory not found.");
            this.writeToTrace("Re-Import - The import directory (" + this.directory + ") does not exists - Import Gateway (" + this.name + ").");
            this.writeToLog(912, "Re-Import - The import directory (%1) does not exists - Import Gateway (%2).", this.directory, this.name);
            return bundle;
        } else {
            // The batch counts as valid when any of the status files listed in fileType exists,
            // whatever its stage.
            for(i = 0; i < this.fileType.length; ++i) {
                statusFile = new File(this.directory + "/" + batchID + "/status" + this.fileType[i]);
                if (statusFile.exists()) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                bundle.setStatus(7, "Invalid batch - status file not found.");
                this.writeToTrace("Re-Import - This batch id (" + batchID + ") is not valided - Import Gateway (" + this.name + ").");
                this.writeToLog(913, "Re-Import - This batch id (%1) is not valid - Import Gateway (%2).", batchID, this.name);
                return bundle;
            } else if (!indexFile.exists()) {
                bundle.setStatus(7, "Invalid batch - index file not found.");
                this.writeToTrace("Re-Import - Error batch has no index file (" + this.directory + "/" + batchID + "/index.dat) - Import Gateway(" + this.name + ").");
                this.writeToLog(914, "Re-Import - Error batch has no index file (%1/index.dat) - Import Gateway(%2).", this.directory + "/" + batchID, this.name);
                return bundle;
            } else {
                try {
                    this.writeToTrace("Opening file " + this.directory + "/" + batchID + "/index.dat for re-importing.");
                    in = this.openIndexFile(indexFile);

                    for(j = 0L; j < startRange && in.ready(); ++j) {
                        in.readLine();
                    }

                    // The range is inclusive: 10 to 12 reads up to three lines numbered 10, 11 and
                    // 12, stopping early at the end of the file. An empty line uses up a number
                    // without adding an element, unlike getData where it does not advance the
                    // count.
                    for(j = startRange; j <= endRange && in.ready(); ++j) {
                        asysParmHashtable element = this.getDataElement(in, batchID, this.directory + "/" + batchID, j);
                        if (element != null) {
                            // An element with errors is logged as 915 and still added; the bundle
                            // as a whole then gets status 3.
                            if (element.getValue("Status").equalsIgnoreCase("Error")) {
                                error = true;
                                this.writeToTrace("Warning in Re-Import - Error importing element (" + element.getValue("BatchID") + ":" + element.getValue("SeqNumber") + " message (" + element.getValue("ErrorDetails") + ")) - Import Gateway (" + this.name + ").");
                                this.writeToLog(915, "Warning in Re-Import - Error importing element (%1) - Import Gateway (%2).", element.getValue("BatchID") + ":" + element.getValue("SeqNumber") + " message (" + element.getValue("ErrorDetails") + ")", this.name);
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
                } catch (FileNotFoundException fileX) {
                    bundle.setStatus(1, "Batch not found.");
                } catch (IOException lineX) {
                    // j is the line reached when reading failed, which may still be in the
                    // skipping loop.
                    bundle.setStatus(2, "Error reading element " + j + ", batch " + batchID + ", start " + startRange + ", end " + endRange + ".");
                    String msg = "Re-Import - Error reading element " + j + ", batch " + batchID + ", start " + startRange + ", end " + endRange + ".";
                    this.writeToTrace("Re-Import - Error reading element (" + j + " in " + batchID + ":" + startRange + ":" + endRange + ") - Import Gateway (" + this.name + ").");
                    this.writeToLog(916, "Re-Import - Error reading element (%1) - Import Gateway (%2).", j + " in " + batchID + ":" + startRange + ":" + endRange, this.name);

                    try {
                        in.close();
                    } catch (IOException e) {
                        ;
                    }
                }

                return bundle;
            }
        }
    }

    /**
     * Import loop run until continueLooping turns false. Each pass waits while suspended, rescans
     * when the batch list is used up, switches to the next batch when the current reader is
     * exhausted, and then reads one line through getData, so suspension and stopping take effect
     * between lines.
     */
    protected void runImport(boolean doRecovery) {
        asysParmHashtable element = null;
        int batchCnt = 0;
        int batchesToGo = 0;
        int totalBatches = 0;
        File renameFile = null;
        Object[] batches = null;
        File indexFile = null;
        BufferedReader in = null;
        File rootDir = new File(this.directory);
        System.out.println("asysNativeGateway.runImport() - directory: " + this.directory);
        // While the base directory is missing, each round logs 917, calls stop() and then waits
        // while suspended before checking again.
        while(this.continueLooping && !rootDir.exists()) {
            this.writeToTrace("Importing Data - The import directory (" + this.directory + ") does not exists - Import Gateway (" + this.name + ").");
            this.writeToLog(917, "Importing Data - The import directory (%1) does not exist - Import Gateway (%2).", this.directory, this.name);
            this.stop();

            try {
                this.waitWhileSuspended();
            } catch (InterruptedException x) {
                Thread.currentThread().interrupt();
                this.writeToTrace("Thread Interrupted - Waiting in import data to start or resume - Import Gateway (" + this.name + ").");
                this.writeToLog(918, "Thread Interrupted - Waiting in import data to start or resume - Import Gateway (%2).", this.name, "");
            }
        }

        // statusTrace receives messages about failed renames from status.flg to status.queued.
        if (this.continueLooping) {
            if (this.traces != null) {
                this.statusTrace = this.traces.create("status.flg trace");
            }

            // When recovery reports failure, the import ends here without polling.
            if (doRecovery && !this.recovery()) {
                return;
            }

            while(this.continueLooping) {
                try {
                    this.waitWhileSuspended();
                } catch (InterruptedException x) {
                    Thread.currentThread().interrupt();
                    this.writeToTrace("Thread Interrupted - Waiting in import data to start or resume - Import Gateway (" + this.name + ").");
                    this.writeToLog(918, "Thread Interrupted - Waiting in import data to start or resume - Import Gateway (%2).", this.name, "");
                    continue;
                }

                // Rescans only once every batch from the previous scan is done. If a scan finds B1
                // and B2, batchesToGo is 2 and batchCnt 0; after B1 ends they become 1 and 1,
                // after B2 ends 0, and the next pass scans again.
                if (batchesToGo == 0) {
                    batchCnt = 0;
                    this.currSeqNum = 0L;
                    batches = this.getNewBatches();
                    batchesToGo = batches.length;
                    if (batchesToGo == 0) {
                        totalBatches += batchesToGo;

                        try {
                            this.writeToTrace("Importing Data - Sleeping for " + String.valueOf(this.waitInSeconds) + " seconds before checking for more import data.");
                            Thread.sleep(this.waitInSeconds * 1000L);
                            this.writeToTrace("Importing Data - After Sleeping for " + String.valueOf(this.waitInSeconds) + " seconds before checking for more import data.");
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            this.writeToTrace("Thread Interrupted - Waiting in import data for more import data - Import Gateway (" + this.name + ").");
                            this.writeToLog(919, "Thread Interrupted - Waiting in import data for more import data - Import Gateway (%1).", this.name, "");
                        }
                        continue;
                    }
                }

                try {
                    // No reader means the first batch of a list is about to open; a reader that is
                    // not ready means the current batch has been read to its end.
                    if (in == null || !in.ready()) {
                        this.writeToTrace("Importing Data - in == null || !in.ready()");
                        if (in != null) {
                            // current batch is exhausted: signal its end and move on to the next one
                            this.writeToTrace("Importing Data - in != null");

                            try {
                                in.close();
                            } catch (IOException e) {
                                ;
                            }

                            // The EndOfBatch marker tells the consumer that every element of
                            // currBatchID has been queued; it carries Status "OK".
                            element = new asysParmHashtable();
                            element.setValue("BatchID", this.currBatchID);
                            element.setValue("SeqNumber", "EndOfBatch");
                            element.setValue("Status", "OK");

                            try {
                                this.addToList(element);
                            } catch (InterruptedException ie) {
                                Thread.currentThread().interrupt();
                                this.writeToTrace("Thread Interrupted - Waiting in importing data to add a end of batch element - Import Gateway (" + this.name + ").");
                                this.writeToLog(920, "Thread Interrupted - Waiting in importing data to add a end of batch element - Import Gateway (%1).", this.name, "");
                                continue;
                            }

                            in = null;
                            ++batchCnt;
                            --batchesToGo;
                            this.currSeqNum = 0L;
                            this.lastBatchID = this.currBatchID;
                            this.currBatchID = "";
                            // After the last batch of the list the loop goes back to the top to
                            // scan again.
                            if (batchesToGo == 0) {
                                continue;
                            }
                        }

                        // batchCnt indexes the next unread batch of the current scan.
                        this.currBatchID = ((File)batches[batchCnt]).getName();
                        indexFile = new File(this.directory + "/" + this.currBatchID + "/index.dat");
                        File statusFile = new File(this.directory + "/" + this.currBatchID + "/status.flg");
                        // Renaming status.flg to status.queued marks the batch as taken; when
                        // status.flg is absent the batch is opened anyway.
                        if (statusFile.exists()) {
                            renameFile = new File(this.directory + "/" + this.currBatchID + "/status.queued");
                            // A failed rename skips the batch without reading it; its status.flg
                            // stays, so a later scan offers it again.
                            if (!statusFile.renameTo(renameFile)) {
                                this.writeToTrace(this.statusTrace, "Could not change the status file from flg to queued. (batch=" + this.currBatchID + ")");
                                ++batchCnt;
                                --batchesToGo;
                                this.currSeqNum = 0L;
                                this.lastBatchID = this.currBatchID;
                                this.currBatchID = "";
                                continue;
                            }

                            this.writeToTrace("Importing Data - Changed name on status file for " + this.currBatchID);
                        }

                        this.writeToTrace("Batch is " + this.currBatchID + " Index File is " + indexFile.getPath());
                        in = this.openIndexFile(indexFile);
                    }
                } catch (FileNotFoundException fileX) {
                    this.writeToTrace("Importing Data - the batch does not have an index file (" + indexFile.getPath() + ") - Import Gateway (" + this.name + ").");
                    this.writeToLog(921, "Importing Data - the batch does not have an index file (%1) - Import Gateway (%2).", indexFile.getPath(), this.name);
                    ++batchCnt;
                    --batchesToGo;
                    this.currSeqNum = 0L;
                    continue;
                } catch (IOException lineX) {
                    this.writeToTrace("Importing Data - checking for EOF (end of file) failed for " + indexFile.getPath() + " file - Import Gateway (" + this.name + ").");
                    this.writeToLog(922, "Importing Data - checking for EOF (end of file) failed for %1 file - Import Gateway (%2).", indexFile.getPath(), this.name);

                    try {
                        in.close();
                    } catch (IOException e) {
                        ;
                    }

                    in = null;
                    ++batchCnt;
                    --batchesToGo;
                    this.currSeqNum = 0L;
                    continue;
                }

                try {
                    // Reads one line of the current batch; currSeqNum numbers the elements from 0
                    // within each batch.
                    this.currSeqNum = this.getData(in, this.currBatchID, this.directory + "/" + this.currBatchID, this.currSeqNum);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    this.writeToTrace("Thread Interrupted - Waiting in importing data to get next data element - Import Gateway (" + this.name + ").");
                    this.writeToLog(923, "Thread Interrupted - Waiting in importing data to get next data element - Import Gateway (%1).", this.name, "");
                }
            }

        }
    }

    protected void setDirectory(String directory) {
        this.directory = directory;
    }

    /**
     * Called once for each configuration element as it starts, with its attributes; endParms is
     * called when it ends. Returns an error message, after setting validParam to false, or null
     * when the element is accepted. Unknown element names are ignored.
     */
    public String startParms(String name, Hashtable attrs) {
        asysNativeIGateway_debug.ParmsComparator c = new asysNativeIGateway_debug.ParmsComparator();
        String ret = null;
        // The gateway element needs a non-empty NAME and BASEDIR; the other attributes are
        // optional.
        if (name.equalsIgnoreCase("IMPORTGATEWAY")) {
            this.setName((String)attrs.get("NAME"));
            if (this.name != null && this.name.length() > 0) {
                this.setDirectory((String)attrs.get("BASEDIR"));
                if (this.directory != null && this.directory.length() > 0) {
                    this.eClassID = (String)attrs.get("ECLASSID");
                    this.userSecureClassID = (String)attrs.get("USERSECURECLASSID");
                    this.archiveID = (String)attrs.get("ARCHIVEID");
                    this.contentClassID = (String)attrs.get("CONTENTCLASSID");
                    this.encoding = (String)attrs.get("ENCODING");
                    this.recoveryBatchID = (String)attrs.get("BATCHID");
                    String startSeqNumStr = (String)attrs.get("STARTSEQNUMBER");
                    if (startSeqNumStr != null && startSeqNumStr.length() > 0) {
                        // A non-numeric STARTSEQNUMBER or INTERVAL throws NumberFormatException
                        // out of this method.
                        this.startSeqNum = Integer.parseInt(startSeqNumStr);
                    }

                    String waitInSecondsStr = (String)attrs.get("INTERVAL");
                    if (waitInSecondsStr != null && waitInSecondsStr.length() > 0) {
                        this.waitInSeconds = (long)Integer.parseInt(waitInSecondsStr);
                    }
                } else {
                    this.validParam = false;
                    ret = new String("Invalid gateway parameter Element(IMPORTGATEWAY) Attribute(BASEDIR) Value()");
                }
            } else {
                this.validParam = false;
                ret = new String("Invalid gateway parameter Element(IMPORTGATEWAY) Attribute(NAME) Value()");
            }
        } else if (name.equalsIgnoreCase("index")) {
            // Starts an index: later field elements belong to it until endParms("index").
            this.currentIndexID = (String)attrs.get("INDEXID");
            String s = (String)attrs.get("DELIMITER");
            String invalid;
            if (s != null && s.length() > 0) {
                invalid = "~`!@#$%^&*()+={}[]|\\/?><,;'\"";

                // Each listed character found in the delimiter marks the configuration invalid;
                // "-" is accepted, "#" is not. The delimiter is stored even when invalid.
                for(int i = 0; i < invalid.length(); ++i) {
                    char ch = invalid.charAt(i);
                    if (s.indexOf(ch) >= 0) {
                        this.validParam = false;
                        ret = new String("Invalid gateway parameter Element(INDEX) Attribute(DELIMITER) Value(" + s + ")");
                    }
                }

                this.delimiter = s;
            }

            // The STORPROC row is keyed "<INDEXID> STORPROC" so it sorts beside that index's rows.
            s = (String)attrs.get("STORPROC");
            if (s != null && s.length() > 0) {
                this.storproc = s;
                asysParmVector row = new asysParmVector();
                invalid = new String("StorProc=" + this.storproc);
                row.setValues(this.currentIndexID + " " + "STORPROC", invalid);
                this.parmsList.add(row);
                this.parmsList.sort(c);
            }

            // A new list for this index's fields, later handed over by endParms.
            this.fields = new LinkedList();
        } else if (name.equalsIgnoreCase("field")) {
            String value;
            // A field outside any index element describes a slice of the description; only its
            // POSITION and LENGTH are used.
            if (this.currentIndexID == null) {
                // a field outside of an index element describes a part of the description
                asysParmVector row2 = new asysParmVector();
                value = new String("Position=" + attrs.get("POSITION") + "  Length=" + attrs.get("LENGTH"));
                row2.setValues("DESCRIPTION " + name, value);
                this.parmsList.add(row2);
                this.parmsList.sort(c);
                this.descriptionFields.add(attrs);
            } else {
                asysParmVector row = new asysParmVector();
                value = null;
                String defaultstr = "";
                // The default shown in the row is only for display; the attribute table itself is
                // stored unchanged and read by getDataElement.
                if (attrs.get("DEFAULT") != null && ((String)attrs.get("DEFAULT")).length() > 0) {
                    defaultstr = (String)attrs.get("DEFAULT");
                }

                value = new String("IndexID=" + this.currentIndexID + "  Name=" + attrs.get("NAME") + "  Position=" + attrs.get("POSITION") + "  Length=" + attrs.get("LENGTH") + "  Default=( \"" + defaultstr + "\" )" + "  Delimiter=( \"" + this.delimiter + "\" )");
                row.setValues("INDEX " + name, value);
                this.parmsList.add(row);
                this.parmsList.sort(c);
                this.fields.add(attrs);
            }
        } else if (name.equalsIgnoreCase("document")) {
            asysParmVector row1 = new asysParmVector();
            String value = new String("Position=" + attrs.get("POSITION"));
            row1.setValues(name + " " + "FIELD", value);
            this.parmsList.add(row1);
            this.parmsList.sort(c);
            // POSITION is required: a missing or non-numeric value throws NumberFormatException.
            this.documentPos = Integer.parseInt((String)attrs.get("POSITION"));
        }

        return ret;
    }

    // Orders parameter rows by their first column; rows without one sort first
    class ParmsComparator implements Comparator {
        ParmsComparator() {
        }

        public int compare(Object o1, Object o2) {
            asysParmVector v1 = (asysParmVector)o1;
            asysParmVector v2 = (asysParmVector)o2;
            String batchid1 = v1.get(0);
            String batchid2 = v2.get(0);
            // Rows compare by String.compareTo on their first column, so "DESCRIPTION field" sorts
            // before "INDEX field"; two rows without a first column compare as equal.
            return batchid1 != null && batchid2 != null ? batchid1.compareTo(batchid2) : (batchid1 != null && batchid2 == null ? 1 : (batchid1 == null && batchid2 != null ? -1 : 0));
        }
    }
}
