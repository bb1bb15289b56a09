/*
 * Re-imports a range of records from a batch stored under the import directory. reImport first
 * checks that the import root exists, that the batch directory holds a status file, and that it
 * holds an index.dat file. It then reads index.dat line by line and hands each line in the range
 * to parseRecord. parseRecord splits the line into key/value fields, checks any referenced
 * document file, fills in default class and archive ids, and returns a table that reImport adds to
 * the bundle. Settings such as the directory, separators and defaults are static fields inherited
 * through the class, and isInside keeps both batch and document paths inside their base directory.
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
import java.util.StringTokenizer;

public class ReImportGateway extends asysNativeIGContainer
{
    /**
     * Outcome codes set on the bundle: 0 for OK, 1 when the file is not found, 2 for a read error,
     * 3 when a record is in error, 6 when the import directory is missing, 7 when the batch is
     * invalid. Range ends are inclusive, so a start of 5 and an end of 7 returns up to three
     * records.
     */
    public asysParmBundle reImport(final String batchId, final long startSeq, final long endSeq) {
        try {
            final int count = 0;
            // hasErrors counts records whose Status is Error; any nonzero count turns the final
            // outcome into 3.
            int hasErrors = 0;
            // statusFound is used as a flag: it becomes 1 once any status file exists, and 0 after
            // the loop means the batch is invalid.
            int statusFound = 0;
            int errorIndex = -1;
            // seq holds -1 until the skip loop starts, so an I/O error raised before that point
            // reports element -1.
            long seq = -1L;
            Object skippedLine = null;
            BufferedReader bufferedReader = null;
            final asysParmBundle asysParmBundle = new asysParmBundle();
            // file is the import root. indexFile is the batch's index.dat, where each line is one
            // record, numbered from 0.
            final File file = new File(ReImportGateway.importDirectory);
            final File indexFile = new File(ReImportGateway.importDirectory + "/" + batchId + "/" + "index.dat");
            asysParmBundle.setBatchID(batchId);
            asysParmBundle.setSeqNumber(startSeq);
            asysParmBundle.setSeqNumber(endSeq);
            // Each early return leaves the bundle with no records, carrying only the batch id,
            // sequence number and status.
            if (!file.exists()) {
                asysParmBundle.setStatus(6, "Batch directory not found.");
                this.traceMessage("Re-Import - The import directory (" + ReImportGateway.importDirectory + ") does not exists - Import Gateway (" + ReImportGateway.gatewayName + ").");
                this.logEvent(912, "Re-Import - The import directory (%1) does not exists - Import Gateway (%2).", ReImportGateway.importDirectory, ReImportGateway.gatewayName);
                return asysParmBundle;
            }
            // A batch is valid only if one of the known status files is present
            final boolean inImportDirectory = isInside(file, new File(ReImportGateway.importDirectory + "/" + batchId));
            int i = 0;
            while (inImportDirectory && i < ReImportGateway.statusSuffixes.length) {
                // Status files are named status followed by each entry of statusSuffixes, tried in
                // array order; the first one that exists ends the search.
                final File statusFile = new File(ReImportGateway.importDirectory + "/" + batchId + "/" + "status" + ReImportGateway.statusSuffixes[i]);
                if (statusFile.exists()) {
                    statusFound = 1;
                    break;
                }
                ++i;
            }
            if (statusFound == 0) {
                asysParmBundle.setStatus(7, "Invalid batch - status file not found.");
                this.traceMessage("Re-Import - This batch id (" + batchId + ") is not valided - Import Gateway (" + ReImportGateway.gatewayName + ").");
                this.logEvent(913, "Re-Import - This batch id (%1) is not valid - Import Gateway (%2).", batchId, ReImportGateway.gatewayName);
                return asysParmBundle;
            }
            // The index file is checked only after a status file is found, so a batch missing both
            // reports the status-file message.
            if (!indexFile.exists()) {
                asysParmBundle.setStatus(7, "Invalid batch - index file not found.");
                this.traceMessage("Re-Import - Error batch has no index file (" + ReImportGateway.importDirectory + "/" + batchId + "/" + "index.dat" + ") - Import Gateway(" + ReImportGateway.gatewayName + ").");
                this.logEvent(914, "Re-Import - Error batch has no index file (%1/index.dat) - Import Gateway(%2).", ReImportGateway.importDirectory + "/" + batchId, ReImportGateway.gatewayName);
                return asysParmBundle;
            }
            try {
                this.traceMessage("Opening file " + ReImportGateway.importDirectory + "/" + batchId + "/" + "index.dat" + " for re-importing.");
                bufferedReader = this.openReader(indexFile);
                // Skip the records before the requested start
                for (seq = 0L; seq < startSeq && bufferedReader.ready(); ++seq) {
                    // Skipped lines are read and discarded. A file shorter than startSeq yields no
                    // records: either ready() ends the main loop, or parseRecord returns null for
                    // the missing lines.
                    skippedLine = bufferedReader.readLine();
                }
                // seq is reset to startSeq so that record numbers follow the requested range even
                // when the skip loop stopped early.
                seq = startSeq;
                while (seq <= endSeq && bufferedReader.ready()) {
                    // parseRecord reads exactly one line per call, which keeps seq and the reader
                    // in step.
                    final asysParmHashtable record = this.parseRecord(bufferedReader, batchId, ReImportGateway.importDirectory + "/" + batchId, seq);
                    // A blank line gives null, so nothing is added for it, but it still uses up
                    // its sequence number.
                    if (record != null) {
                        // Records that parsing flagged as errors are counted, so the bundle
                        // reports them.
                        if (record.getValue("Status").equalsIgnoreCase("Error")) {
                            ++hasErrors;
                        }
                        // Error records are still added, so callers see their ErrorDetails
                        // alongside the good records.
                        asysParmBundle.add(record);
                    }
                    ++seq;
                }
                bufferedReader.close();
                // Outcome 3 is set when at least one record failed, even if the others succeeded.
                if (hasErrors != 0) {
                    asysParmBundle.setStatus(3, "Error importing one or more elements.");
                }
                else {
                    asysParmBundle.setStatus(0, "OK");
                }
            }
            catch (FileNotFoundException ex) {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass of IOException and the reverse order would
                // not compile.
                asysParmBundle.setStatus(1, "Batch not found.");
            }
            catch (IOException ioEx) {
                // Both the status text and the log carry seq, startSeq and endSeq, so the failing
                // line can be located in index.dat.
                asysParmBundle.setStatus(2, "Error reading element " + seq + ", batch " + batchId + ", start " + startSeq + ", end " + endSeq + ".");
                final String errorMessage = "Re-Import - Error reading element " + seq + ", batch " + batchId + ", start " + startSeq + ", end " + endSeq + ".";
                this.traceMessage("Re-Import - Error reading element (" + seq + " in " + batchId + ":" + startSeq + ":" + endSeq + ") - Import Gateway (" + ReImportGateway.gatewayName + ").");
                this.logEvent(916, "Re-Import - Error reading element (%1) - Import Gateway (%2).", seq + " in " + batchId + ":" + startSeq + ":" + endSeq, ReImportGateway.gatewayName);
                try {
                    // A failure on close is ignored, so the bundle with outcome 2 is still
                    // returned.
                    bufferedReader.close();
                }
                catch (IOException closeEx) {}
            }
            // Records parsed before an I/O error stay in the bundle alongside outcome 2.
            return asysParmBundle;
        }
        catch (IndexOutOfBoundsException indexEx) {
            throw indexEx;
        }
    }
    
    /**
     * Reads one index line and turns it into a record table. Fields are split by fieldSeparator,
     * and each field is split into a key and an optional value by valueSeparator. A missing or
     * empty line returns null. A read error returns only Status Error, ErrorDetails, BatchID and
     * SeqNumber. Any other line always has Status, BatchID, SeqNumber, EClassID, SecureClassID and
     * Delimiter set.
     */
    protected asysParmHashtable parseRecord(final BufferedReader bufferedReader, final String batchId, final String batchDir, final long seq) {
        try {
            final asysParmHashtable asysParmHashtable = new asysParmHashtable();
            final Hashtable hashtable = new Hashtable();
            Object documentPath = null;
            Object description = null;
            // indexId starts at the configured default and is replaced when the line has an
            // INDEXID field; it becomes the prefix of every generic field name.
            String indexId = ReImportGateway.defaultIndexId;
            Object eClassId = null;
            Object secureClassId = null;
            Object archiveId = null;
            Object contentClassId = null;
            // errorDetails gathers one sentence per problem, so a line with a missing document and
            // a bad container reports "Document does not exist. Container is not a number. ".
            String errorDetails = "";
            // valid goes false on any problem, but parsing goes on, so the remaining fields are
            // still stored.
            boolean valid = true;
            // These flags record which class and archive fields appeared, so the defaults applied
            // below fill in only the missing ones.
            boolean hasEClass = false;
            boolean hasSecureClass = false;
            boolean hasIndexId = false;
            boolean hasArchive = false;
            boolean hasContentClass = false;
            String line;
            try {
                line = bufferedReader.readLine();
            }
            catch (IOException ioEx) {
                // A read error still returns a record marked Error, so reImport counts it and
                // moves on instead of stopping the batch.
                errorDetails += "IO Exception reading from the import data file.";
                asysParmHashtable.setValue("Status", "Error");
                asysParmHashtable.setValue("ErrorDetails", errorDetails);
                asysParmHashtable.setValue("BatchID", batchId);
                asysParmHashtable.setValue("SeqNumber", String.valueOf(seq));
                return asysParmHashtable;
            }
            if (line == null || line.length() <= 0) {
                // null tells reImport to skip the line: an empty line or end of input produces no
                // record.
                return null;
            }
            // StringTokenizer treats every character of fieldSeparator as a delimiter and never
            // returns empty tokens, so doubled separators produce no empty fields.
            final StringTokenizer tokenizer = new StringTokenizer(line, ReImportGateway.fieldSeparator);
            while (tokenizer.hasMoreTokens()) {
                final String field = tokenizer.nextToken();
                if (field == null || field.length() <= 0) {
                    continue;
                }
                // Only the first two tokens are used: a field that splits into three tokens keeps
                // the first as the key and the second as the value, and drops the third. A key
                // with no value gets a null value.
                final StringTokenizer pairTokenizer = new StringTokenizer(field, ReImportGateway.valueSeparator);
                if (!pairTokenizer.hasMoreTokens()) {
                    final Object emptyKey = null;
                    final Object emptyValue = null;
                }
                else {
                    String value = null;
                    final String key = pairTokenizer.nextToken();
                    if (pairTokenizer.hasMoreTokens()) {
                        value = pairTokenizer.nextToken();
                    }
                    if (key != null && key.equals("OBJECT")) {
                        // An OBJECT field with no value is ignored and does not mark the record
                        // invalid.
                        if (value == null || value.length() <= 0) {
                            continue;
                        }
                        final File file = new File(batchDir + "/" + value);
                        // A document path that resolves outside the batch directory counts as
                        // missing, so the record is marked invalid with "Document does not
                        // exist.".
                        final boolean exists = isInside(new File(batchDir), file) && file.exists();
                        long length = 0L;
                        if (exists) {
                            length = file.length();
                            // Zero-length documents are rejected unless allowEmptyDocuments is
                            // set; a rejected document stores neither document nor fsize.
                            if (!ReImportGateway.allowEmptyDocuments && length == 0L) {
                                valid = false;
                                errorDetails = errorDetails.concat("Document cannot be 0 length. ");
                                final String blank = "";
                            }
                            else {
                                // The stored path is batchDir joined with the value as written,
                                // not the normalized path that isInside checked.
                                asysParmHashtable.setValue("document", batchDir + "/" + value);
                                asysParmHashtable.setValue("fsize", Long.toString(length));
                            }
                        }
                        else {
                            valid = false;
                            errorDetails = errorDetails.concat("Document does not exist. ");
                            final String blank = "";
                        }
                    }
                    else if (key != null && key.equals("DESCRIPTION")) {
                        asysParmHashtable.setValue("description", value);
                    }
                    else if (key != null && key.equals("CONTAINER")) {
                        // The container is given relative to the current sequence number
                        try {
                            // Example: at seq 10 a value of 3 stores container 7. A missing value
                            // makes parseLong throw NumberFormatException, which is reported as
                            // not a number.
                            asysParmHashtable.setValue("container", Long.toString(seq - Long.parseLong(value)));
                        }
                        catch (NumberFormatException numEx) {
                            valid = false;
                            errorDetails = errorDetails.concat("Container is not a number. ");
                        }
                    }
                    else if (key != null && key.equals("ECLASSID")) {
                        hasEClass = true;
                        // ECLASSID is stored as given, even when the field has no value.
                        asysParmHashtable.setValue("EClassID", value);
                    }
                    else if (key != null && key.equals("SCLASSID")) {
                        hasSecureClass = true;
                        // A bare SCLASSID with no value stores NONE, the same fallback used when
                        // no default is configured.
                        if (value != null) {
                            asysParmHashtable.setValue("SecureClassID", value);
                        }
                        else {
                            asysParmHashtable.setValue("SecureClassID", "NONE");
                        }
                    }
                    else if (key != null && key.equals("INDEXID")) {
                        // Because prefixing happens after the loop, INDEXID applies to all generic
                        // fields on the line, whether they appear before or after it.
                        indexId = value;
                    }
                    else if (key != null && key.equals("ARCHIVEID")) {
                        hasArchive = true;
                        // Seeing either ARCHIVEID or CCLASSID suppresses both the archive and the
                        // content class defaults below.
                        asysParmHashtable.setValue("ArchiveID", value);
                    }
                    else if (key != null && key.equals("CCLASSID")) {
                        hasContentClass = true;
                        asysParmHashtable.setValue("ContentClassID", value);
                    }
                    else {
                        // Unknown keys go into hashtable, where a later duplicate key overwrites
                        // the earlier value.
                        if (key == null || key.length() <= 0) {
                            continue;
                        }
                        hashtable.put(key, value);
                    }
                }
            }
            // Remaining fields are stored under the index id prefix
            final Iterator<String> iterator = hashtable.keySet().iterator();
            // Hashtable iteration order is unspecified, so the prefixed values are not set in line
            // order. A field KEY is stored as indexId, then indexDelimiter, then KEY.
            while (iterator.hasNext()) {
                final String next = iterator.next();
                asysParmHashtable.setValue(indexId + ReImportGateway.indexDelimiter + next, (String) hashtable.get(next));
            }
            // Status reflects every check above; ErrorDetails is set only when the record is
            // invalid.
            if (valid) {
                asysParmHashtable.setValue("Status", "OK");
            }
            else {
                asysParmHashtable.setValue("ErrorDetails", errorDetails);
                asysParmHashtable.setValue("Status", "Error");
            }
            asysParmHashtable.setValue("BatchID", batchId);
            asysParmHashtable.setValue("SeqNumber", String.valueOf(seq));
            if (!hasEClass) {
                asysParmHashtable.setValue("EClassID", ReImportGateway.defaultEClassId);
            }
            if (!hasSecureClass) {
                // With no SCLASSID field and no configured default, NONE is stored, so a parsed
                // line always carries a SecureClassID value.
                if (ReImportGateway.defaultSecureClassId != null) {
                    asysParmHashtable.setValue("SecureClassID", ReImportGateway.defaultSecureClassId);
                }
                else {
                    asysParmHashtable.setValue("SecureClassID", "NONE");
                }
            }
            // The delimiter used to build the prefixed keys is stored with the record.
            asysParmHashtable.setValue("Delimiter", ReImportGateway.indexDelimiter);
            // At most one default is applied. A configured content class default wins; the archive
            // default is used only when no content class default exists, and nothing is set when
            // both are null.
            if (!hasArchive && !hasContentClass) {
                if (ReImportGateway.defaultArchiveId != null && ReImportGateway.defaultContentClassId == null) {
                    asysParmHashtable.setValue("ArchiveID", ReImportGateway.defaultArchiveId);
                }
                else if (ReImportGateway.defaultContentClassId != null) {
                    asysParmHashtable.setValue("ContentClassID", ReImportGateway.defaultContentClassId);
                }
            }
            return asysParmHashtable;
        }
        catch (IllegalArgumentException argEx) {
            throw argEx;
        }
    }
    
    /**
     * Compares absolute, normalized paths element by element, so base/sub is inside base,
     * base/../x is not, and baseX is not inside base because startsWith matches whole name
     * elements. A path string the platform rejects returns false.
     */
    private static boolean isInside(final File base, final File target) {
        try {
            return target.toPath().toAbsolutePath().normalize().startsWith(base.toPath().toAbsolutePath().normalize());
        }
        catch (java.nio.file.InvalidPathException ex) {
            return false;
        }
    }
}
