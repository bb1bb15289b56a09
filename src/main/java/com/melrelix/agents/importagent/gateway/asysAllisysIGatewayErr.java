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
 * Gateway variant that reads fixed-width lines of an index file into elements, and forces every
 * 200th otherwise good record into an error status so error handling downstream can be exercised.
 */
public class asysAllisysIGatewayErr extends asysAllisysIGateway
{

  /**
   * True only when f resolves to a path strictly below base; canonical paths fold away ".." and
   * links, and the added separator stops "/data/b1x" from matching base "/data/b1". Any
   * IOException from resolving counts as outside.
   */
  private static boolean isInsideFolder(File base, File f)
  {
    try
    {
      String basePath = base.getCanonicalPath();
      String filePath = f.getCanonicalPath();
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return filePath.startsWith(prefix);
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /**
   * Builds one element from the next line of the reader. Returns null when the line is null or
   * empty; otherwise always returns an element with Status, BatchID and SeqNumber set. Field
   * problems only add to ErrorDetails and set Status "Error", so every field is still attempted.
   */
  protected asysParmHashtable getDataElement(BufferedReader in, String batchID, String path, long recCnt)
  {
    String key = null;
    String line = null;
    String value = null;
    String defaultstr = null;
    String errorDetails = "";
    String description = "";

    boolean ok = true;

    asysParmHashtable element = new asysParmHashtable();

    // get next line
    try
    {
      line = in.readLine();
    }
    catch (IOException lineX)
    {
      // A read failure returns at once with only the four status keys; no index or description
      // keys are set.
      errorDetails = errorDetails.concat("IO Exception reading from the import data file.");
      element.setValue("Status", "Error");
      element.setValue("ErrorDetails", errorDetails);
      element.setValue("BatchID", batchID);
      element.setValue("SeqNumber", String.valueOf(recCnt));
      return element;
    }

    if (line != null && line.length() > 0)
    {
      // lets loop through the index fields and grab them
      ListIterator i = indexList.listIterator();
      while (i.hasNext())
      {
        Hashtable index = (Hashtable) i.next();
        // get inner data
        String indexName = (String) index.get("index");

        LinkedList fields = (LinkedList) index.get("fields");
        ListIterator j = fields.listIterator();
        while (j.hasNext())
        {
          Hashtable field = (Hashtable) j.next();
          // pull out the field data
          String name = (String) field.get("NAME");
          // pos contain index + len to deal with
          int beginindex = Integer.parseInt((String) field.get("POSITION")) - 1;
          int length = Integer.parseInt((String) field.get("LENGTH"));
          int endindex = beginindex + length;
          key = indexName + delimiter + name;
          // check for a default value
          defaultstr = (String) field.get("DEFAULT");
          if (defaultstr == null)
          {
            // We only want to default if
            // a.) we have default data
            // b.) the extracted field data has a length of 0
            defaultstr = "";
          }
          // bounds checking
          if (!(beginindex >= 0 && line.length() >= endindex && beginindex <= endindex))
          {
            ok = false;
            errorDetails = errorDetails.concat("Unable to extract index field (" + key + "). ");
            value = "";
            // write error for now and grab the next
            element.setValue(key, value);
          }
          else
          {
            value = line.substring(beginindex, endindex).trim();
            // A blank field (all spaces after trim) takes the default: "$DATE$" gives today's date
            // in the format after the token, or yyyyMMdd if none is given; "$NULL$" leaves the key
            // unset; anything else is stored as is. With no DEFAULT the empty string is stored.
            if (value.length() == 0)
            {
              // check if we have default
              if (defaultstr.startsWith("$DATE$"))
              {
                // Check to see if a format has been supplied
                String formatstr = defaultstr.substring(6);
                if (formatstr == null || formatstr.length() <= 0)
                {
                  formatstr = "yyyyMMdd";
                }
                SimpleDateFormat formatter = new SimpleDateFormat(formatstr);
                GregorianCalendar now = new GregorianCalendar();
                value = formatter.format(now.getTime());
                element.setValue(key, value);
              }
              else if (defaultstr.equals("$NULL$"))
              {
                // nothing
              }
              else
              {
                // just fill with default
                element.setValue(key, defaultstr);
              }
            }
            else
            {
              element.setValue(key, value);
            }
          }
        }
      }

      // do we have a document name if yes then proccess
      if (documentPos > -1)
      {
        // file size
        long flen = 0;
        int docPos;
        // documentPos is 1-based like POSITION, but 0 is treated the same as 1; the name runs from
        // there to the end of the line.
        if (documentPos > 0)
          docPos = documentPos - 1;
        else
          docPos = documentPos;

        if (line.length() > docPos)
        {
          value = line.substring(docPos).trim();
        }
        else
        {
          ok = false;
          errorDetails = errorDetails.concat("Unable to extract document name field. ");
          value = "";
        }
        // check if file exists if yes then add
        if (value != null && value.length() > 0)
        {
          // append with path
          File f = new File(path + "/" + value);
          // Stops names such as "../x" from reaching files outside the batch directory.
          if (!isInsideFolder(new File(path), f))
          {
            ok = false;
            errorDetails = errorDetails.concat("Document name is not within the batch directory. ");
            value = "";
          }
          else if (f.exists())
          {
            flen = f.length();
            // is 0 length file ok
            if (allowZeroFiles || (!allowZeroFiles && flen != 0) )
            {
              // ok
              element.setValue("document", path + "/" + value);
              element.setValue("fsize", Long.toString(flen));
            }
            else
            {
              ok = false;
              errorDetails = errorDetails = errorDetails.concat("Document cannot be 0 length. ");
              value = "";
            }
          }
          else
          {
            ok = false;
            errorDetails = errorDetails = errorDetails.concat("Document does not exist. ");
            value = "";
          }
        }
      }

      // lets loop through the the description fields and add them
      ListIterator i2 = descriptionFields.listIterator();
      while (i2.hasNext())
      {
        Hashtable descField = (Hashtable) i2.next();
        // pull out the field data
        // pos contain index + len to deal with
        int beginindex = Integer.parseInt((String) descField.get("POSITION")) - 1;
        int length = Integer.parseInt((String) descField.get("LENGTH"));
        int endindex = beginindex + length;
        // bounds checking
        if (!(beginindex >= 0 && line.length() >= endindex && beginindex <= endindex))
        {
          ok = false;
          errorDetails = errorDetails.concat("Unable to extract description field (Position " + (String) descField.get("POSITION") + ", Length " + (String) descField.get("LENGTH") + ").");
          value = "";
        }
        else
        {
          value = line.substring(beginindex, endindex).trim();
        }
        // Description fields are joined with no separator between them.
        description = description.concat(value);
      }

      // write the description data
      element.setValue("description", description);
      // write status and error or OK
      if (ok)
      {
        // lets throw a error periodically to test the error propagation
        if ((recCnt % 200) == 0)
        {
          element.setValue("ErrorDetails", "Self generated error for testing purposes");
          element.setValue("Status", "Error");
        }
        else
        {
          element.setValue("Status", "OK");
        }
      }
      else
      {
        element.setValue("ErrorDetails", errorDetails);
        element.setValue("Status", "Error");
      }
      // write batch id
      element.setValue("BatchID", batchID);
      // write line (detail) number
      element.setValue("SeqNumber", String.valueOf(recCnt));
      // write eClaassID
      element.setValue("EClassID", eClassID);
      // write the secure classid
      if (userSecureClassID != null)
      {
        element.setValue("SecureClassID", userSecureClassID);
      }
      else
      {
        // set to None
        element.setValue("SecureClassID", "NONE");
      }

      // write delimiter
      element.setValue("Delimiter", delimiter);

      // write archiveID
      if (archiveID != null && contentClassID == null)
      {
        element.setValue("ArchiveID", archiveID);
      }
      else if (contentClassID != null)
      {
        // write content class id
        element.setValue("ContentClassID", contentClassID);
      }
      // trace if option turned on
      writeToTrace("Batch: " + batchID + " Sequence Number: " + String.valueOf(recCnt) + " Line: " + line);
      return element;
    }
    else
    {
      return null;
    }
  }



  /**
   * Rereads records startRange to endRange, inclusive and counted from 0, of the batch's
   * index.dat. Status 6 means the directory is missing, 7 an invalid batch, 0 OK, 1 file not
   * found, 2 a read error, 3 a record in error.
   */
  public asysParmBundle reimport(String batchID, long startRange, long endRange)
  {
    boolean exists = false;
    boolean error = false;
    int i = -1;
    long j = -1;

    File statusFile = null;
    BufferedReader in = null;
    asysParmBundle bundle = new asysParmBundle();
    File dirOfBatches = new File(directory);
    File indexFile = new File(directory + "/" + importdir + "/index.dat");

    // write the keys
    bundle.setBatchID(batchID);
    bundle.setSeqNumber(startRange);
    // This second call overwrites startRange, so the bundle holds only endRange.
    bundle.setSeqNumber(endRange);

    // Check the directory exists
    if (! dirOfBatches.exists())
    {
      bundle.setStatus(6, "Batch directory not found.");
      writeToTrace("Re-Import - The import directory (" + directory + ") does not exists - Import Gateway (" + name + ").");
      writeToLog(912, "Re-Import - The import directory (%1) does not exists - Import Gateway (%2).", directory, name);
      return bundle;
    }

    // check to see that he batch is ok to re-import
    boolean check = checkBatch(batchID);
    if (!check)
    {
      bundle.setStatus(7, "Invalid batch - invalid import data for this batchid.");
      writeToTrace("Re-Import - This batch id (" + batchID + ") is not valided - Import Gateway (" + name + ").");
      writeToLog(913, "Re-Import - This batch id (%1) is not valid - Import Gateway (%2).", batchID, name);
      return bundle;
    }
    // look for the status file; if there is none set the bundle status
    // and return immediately.
    for (i = 0; i < fileType.length; i++)
    {
      statusFile = new File(directory + "/" + importdir + "/status" + fileType[i]);
      if (statusFile.exists())
      {
        exists = true;
        break;
      }
    }
    if (!exists)
    {
      bundle.setStatus(7, "Invalid batch - status file not found.");
      writeToTrace("Re-Import - This batch id (" + batchID + " or " + importdir + ") is not valided - Import Gateway (" + name + ").");
      writeToLog(913, "Re-Import - This batch id (%1) is not valid - Import Gateway (%2).", batchID + " or " + importdir, name);
      return bundle;
    }
    else
    {
      // the batch needs an index file to re-read
      if (!(indexFile.exists()))
      {
        bundle.setStatus(7, "Invalid batch - index file not found.");
        writeToTrace("Re-Import - Error batch has no index file (" + directory + "/" + importdir + "/index.dat) - Import Gateway(" + name + ").");
        writeToLog(914, "Re-Import - Error batch has no index file (%1/index.dat) - Import Gateway(%2).", directory + "/" + importdir, name);
        return bundle;
      }
      else
      {
        // Read the index.dat and pull the data elements with the coordinates
        try
        {
          writeToTrace("Opening file " + directory + "/" + importdir + "/index.dat for re-importing.");

          in = openIndexFile(indexFile);
          // Skips the first startRange lines; ready() stops early at end of file or when no input
          // is buffered.
          for (j = 0; (j < startRange) && (in.ready()); j++)
          {
            // keep reading until we get to the right position
            in.readLine();
          }
          for (j = startRange; (j <= endRange) && (in.ready()); j++)
          {
            asysParmHashtable element = getDataElement(in, batchID, directory + "/" + importdir, j);
            if (element != null)
            {
              // Only do this if we have a valid element.  It might
              // return null at the end of the file for CR.

              // Reset only the self generated test error to OK; any other error fails the bundle
              if (element.getValue("Status").equalsIgnoreCase("Error")
                  && "Self generated error for testing purposes".equals(element.getValue("ErrorDetails")))
              {
                element.setValue("Status", "OK");
              }
              else if (element.getValue("Status").equalsIgnoreCase("Error"))
              {
                error = true;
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
        catch (FileNotFoundException fileX)
        {
          bundle.setStatus(1, "Batch not found.");
        }
        catch (IOException lineX)
        {
          bundle.setStatus(2, "Error reading element " + j + ", batch " + batchID + ", start " + startRange + ", end " + endRange + ".");
          String msg = "Re-Import - Error reading element " + j + ", batch " + batchID+ ", start "+ startRange + ", end " + endRange + ".";
          writeToTrace("Re-Import - Error reading element (" + j + " in " + batchID + ":" + startRange + ":" + endRange + ") - Import Gateway (" + name + ").");
          writeToLog(916, "Re-Import - Error reading element (%1) - Import Gateway (%2).", j + " in " + batchID + ":" + startRange + ":" + endRange, name);
          try
          {
            in.close();
          }
          catch (IOException e)
          {
          }
        }
      }
      return bundle;
    }
  }

}
