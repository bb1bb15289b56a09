/*
 * Moves files over a socket connection in both directions. The send methods read each file from
 * its open stream, or hand it to FileChannel.transferTo when a SocketChannel is given, and the
 * read methods write the incoming bytes to local files. Both sides work from the size carried in
 * asysParmFile: senders pad a short file with zero bytes up to that size and the receiver reads
 * exactly that many bytes, so consecutive files in one stream stay aligned. The readFile overload
 * that opens its own output file reads, when the size is zero, until the file's unique id appears
 * as an end marker. Sources prefixed "DIRECT:" send no data, and the receiver copies the named
 * path locally. After a batch, sendFiles writes one status byte (0 good, 1 bad) and readFiles
 * reads one, while progress and errors go to an optional asysTransmitSnooper and to
 * caller-supplied StringBuffers.
 */
package com.melrelix.comm;

import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmList;
import com.melrelix.util.asysBytePooler;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;

/**
 * Has only static helpers and keeps no state between calls; each transfer works from the
 * asysParmFile, the streams and the error buffers passed in.
 */
public class asysSockBaseFiles {

  /**
   * Ignores null and prints a close failure instead of throwing it, so the finally block in
   * nioBufferCopy still reaches all four handles when one of them fails.
   */
  private static void close(Closeable closable) { 
       if (closable != null) { 
           try {
        	   closable.close(); 
           } catch (IOException e) { 
        	   e.printStackTrace();
        	   } 
           } 
      }

	/**
	 * Copies source to target_f through file channels in 4096-byte chunks and returns null on
	 * success or the IOException message on failure; readFile turns a non-null result into a
	 * DIRECT copy error.
	 */
	private static String nioBufferCopy(File source, File target_f) {
	     FileChannel in = null;
	     FileChannel out = null;
	     FileInputStream fi = null;
	     FileOutputStream fo = null;
	     try {
	          fi = new FileInputStream(source);
	          fo = new FileOutputStream(target_f);
	          in = fi.getChannel();
	          out = fo.getChannel();
		      ByteBuffer buffer = ByteBuffer.allocate(4096);
		      	while ((in.read(buffer)) != -1) {
		                // flip limits the buffer to the bytes just read so write sends only those,
		                // and clear then reopens the whole buffer for the next read.
		                buffer.flip();
		                out.write(buffer);
		                buffer.clear();
	            } //while()
	          } catch (IOException e) {
	        	  return e.getMessage();
	          } finally {
	        	  // The streams and their channels are both closed; close skips nulls, so a
	        	  // failure while opening either file still closes whatever was opened.
	        	  close(fi);
	        	  close(in);
	   		 	  close(fo);
	   		 	  close(out);
	          } //try-finally
		return null;
	    } //nioBufferCopy

	
  /**
   * Receives one file from in into f.m_localFile, appends any failure text to err, and returns
   * whether the file arrived intact. With a positive f.m_size it reads exactly that many bytes in
   * chunks of at most 500 KB. Otherwise it reads until the bytes of f.m_uniqueId close the data
   * and then sets f.m_size to the data length. When readAck is set, one status byte after the data
   * is checked, and bCheckFileSize compares the finished file with f.m_size.
   */
  public static boolean readFile(InputStream in, asysParmFile f, boolean readAck, StringBuffer err,
  												asysTransmitSnooper snooper, boolean bCheckFileSize) {
    FileOutputStream out = null;
    boolean readOk = true;
    boolean streamEnd = false;
    boolean fileStreaming = false;
    boolean fileStreamEnd = false;
    f.setStream(null);
    // 500 KB caps both the pooled buffer and each read, so a large file never needs a buffer of
    // its full size.
    int nBufferSize = 500 * 1024;
    boolean done = false;
    byte[]  buf = null;
    byte[]  endFileBuf = null;
    // The snooper is told there is one file; its size is set only when the sender announced one.
    if (snooper != null) {
      snooper.setTotalFiles(1);
      snooper.setFileCount(1);
      if (f.m_size > 0) {
        snooper.setSize(f.m_size);
      }
      snooper.setByteCount(0);
      snooper.setLastError(err.toString());
      snooper.sendEvent();
    }
    FileChannel fch_in = null;
    FileChannel fch_out = null;
    boolean bDirect = false;
    String DIRECT = "DIRECT:";
    // A DIRECT source puts no file bytes on the socket, because sendFile skips them, so the
    // receiver copies the path after the prefix straight into m_localFile.
    if (f.m_srcFile.indexOf(DIRECT) >= 0) {
      bDirect = true;
    }
    if (bDirect) {
      String realFile = f.m_srcFile.substring(DIRECT.length());
      String retStr = nioBufferCopy(new File(realFile), new File(f.m_localFile));
      if (retStr != null) {
    	done = true;
        readOk = false;
        err.append("DIRECT copy failure -> " + realFile + "(" + retStr + ")");
      }
    } else {
      try {
        // If the local file cannot be opened, out stays null and the known-size loop still reads
        // every incoming byte without writing any, which keeps the stream positioned at the next
        // file.
        out = new FileOutputStream(f.m_localFile);
      } catch(Exception e) {
        err.append("Error creating local file in file transfer :: " + e.getMessage() + " -> " + f.m_uniqueId);
        readOk = false;
      }
      try {
        // Buffer sizing: m_size 2,000,000 gives a 512,000-byte buffer reused for each chunk,
        // m_size 3000 gives exactly 3000, and zero gives 10000 bytes as a first buffer for the
        // marker scan.
        if (f.m_size > nBufferSize) {
          buf = asysBytePooler.getPool().allocateBuffer(nBufferSize);
        }
        else if (f.m_size == 0) {
          buf = asysBytePooler.getPool().allocateBuffer(10000);
        }
        else {
          buf = asysBytePooler.getPool().allocateBuffer((int)f.m_size);
        }
      } catch (OutOfMemoryError oome) {
        err.append("[Out of memory]");
        readOk = false;
        // cleanReadError deletes the partial file and discards m_size bytes from in, so whatever
        // follows this file is still read from the right place; out is then nulled so nothing
        // writes to it or closes it again.
        cleanReadError(in, f.m_size, out, f.m_localFile);
        out = null;
        done = true;
      }
      // totalRead counts every byte taken from in, the marker included; beforeRead keeps the
      // previous read's length, so privBuf is flushed only after a read at least as long as the
      // marker has filled it.
      long totalRead = 0;
      long fileRead = 0;
      long beforeRead = 0;
      // the unique id marks the end of a stream of unknown size
      byte[] boundary = f.m_uniqueId.getBytes();
      // privBuf holds the last boundary.length bytes of the previous read, which are written only
      // once the next read shows they are file data and not the start of the marker.
      byte[] privBuf = new byte[boundary.length];

      
      // Each pass makes one read. The known-size branch stops when totalRead reaches m_size, and
      // the marker branch stops when it finds the marker or a read returns no bytes.
      while (!done) {
        try {
          if (f.m_size > 0) {
            long actualRead = 0;
            long toRead;
            // toRead is the smaller of what remains and 500 KB; for m_size 1,200,000 that is
            // 512,000, 512,000 and then 176,000, and a shorter read just leaves more for the next
            // pass.
            if (f.m_size - totalRead > nBufferSize) {
              toRead = nBufferSize;
            }
            else {
              toRead = f.m_size - totalRead;
            }
            // A -1 before totalRead reaches m_size means the sender's stream ended early, which is
            // reported as an error and not as a short file.
            if ((actualRead = in.read(buf, 0, (int)toRead)) > -1) {
              totalRead += actualRead;
              if (snooper != null) {
                snooper.setByteCount(totalRead);
                snooper.setLastError(err.toString());
                snooper.sendEvent();
              }
              if (out != null && actualRead > 0) {
                try {
                  out.write(buf, 0, (int)actualRead);
                }
                catch( Exception fe) {
                  readOk = false;
                  done = true;
                  err.append("Error writing file during file transfer :: " + fe.getMessage() + " -> " + f.m_uniqueId);
                  // Ok, trash the file
                  try {
                    out.close();
                    File f2 = new File(f.m_localFile);
                    f2.delete();
                  }
                  catch(Exception e)
                  {
                    // nothing here;
                  }
                  out = null;
                }
              }

              if (totalRead >= f.m_size) {
                done = true;
              }
            } //if
            else {
              done = true;
              readOk = false;
              err.append("Unexpected end of socket input when reading file. -> " + f.m_uniqueId);
            }
          }
          // this is to read unknown size file.
          else {
        	// available() only sizes the buffer: when more than a marker's worth is waiting, buf
        	// becomes a new array of exactly that size so one read can take it all; otherwise the
        	// previous buffer is reused.
        	int tmpInt = in.available();
            if( tmpInt != 0 && tmpInt > boundary.length){
          	  buf = new byte[tmpInt];
            }
    	    long actualRead = in.read(buf);
  	        if (actualRead > -1) {
              totalRead += actualRead;
              // A short read may complete a marker that began in the held-back tail. With an
              // 8-byte marker and a 3-byte read, endFilelength is 5 and endFilepos is 3, and
              // mergeBoundary is privBuf[3..8) followed by buf[0..3); if that equals the marker,
              // privBuf[0..3) is the last file data.
              if(actualRead < boundary.length){
	              int endFilelength = (int)(boundary.length - actualRead);
	              int endFilepos = boundary.length - endFilelength;
	              byte[] startBoundary = new byte[endFilelength];
	              System.arraycopy(privBuf, endFilepos, startBoundary, 0, endFilelength);
	              byte[] mergeBoundary = new byte[boundary.length];
	              System.arraycopy(startBoundary, 0, mergeBoundary, 0, startBoundary.length);
	              System.arraycopy(buf, 0, mergeBoundary, startBoundary.length, (int)actualRead);
	              
	              // Counts matching leading bytes and stops at the first mismatch, so the count
	              // equals boundary.length only on a full match.
	              int boundaryCompareCnt = 0;
	              for(int i=0; i< boundary.length; i++){ 
	            	if(mergeBoundary[i] == boundary[i]){
	            		boundaryCompareCnt++;
	            	}
	            	else{
	            		break;
	            	}
	              }
	              // if this is the end of file
	              if(boundaryCompareCnt == boundary.length){
	            	  endFileBuf = new byte[endFilepos];
	            	  System.arraycopy(privBuf, 0, endFileBuf, 0, endFilepos);
	            	  streamEnd = true;
	            	  fileStreamEnd = true;
	            	  done = true;
	            	  // m_size becomes the data length without the marker, which is the value the
	            	  // bCheckFileSize test later compares with the file on disk.
	            	  f.m_size = totalRead-boundary.length;
	              }
	              else{
	            	  // write last read file.
	            	  if(beforeRead >= boundary.length)
	            	  {
	                     // No marker: the held-back tail is real data and is written first, ahead
	                     // of the short read written further down; privBuf itself is not refreshed
	                     // here.
	                     out.write(privBuf, 0, privBuf.length);
	            	  }
	            	  beforeRead = actualRead;
	              }
              }
              else{
            	  // A read at least as long as the marker either ends with the marker or supplies
            	  // a new tail to hold back.
            	  if(actualRead >= boundary.length) {
            		  // write the tail held back from the previous read
            		  if(beforeRead >= boundary.length)
            		  {
            			  out.write(privBuf, 0, privBuf.length);
            		  }
	            	  int boundaryCompareCnt = 0;
	            	  // Walks the last boundary.length bytes of buf in order: i counts down as the
	            	  // offset from the end while boundaryCompareCnt moves forward through the
	            	  // marker.
	            	  for (int i = boundary.length; i > 0; i--,boundaryCompareCnt++){
	            		if (buf[(int)actualRead-i] != boundary[boundaryCompareCnt])
	            			break;
	            	  }
	            	  //  if this is the end of file
	            	  if(boundaryCompareCnt == boundary.length){
		            	  streamEnd = true;
		            	  // The whole marker is inside this read, so the write below leaves out
		            	  // its last boundary.length bytes.
		            	  f.m_size = totalRead-boundary.length;
		            	  done = true;
		              }
		              else{
		            	  // hold back the tail in case it starts the boundary
	            	      beforeRead = actualRead;
	                      // The write below leaves out these same bytes, so the tail is written
	                      // from privBuf on a later pass and not now.
	                      System.arraycopy(buf, (int)(actualRead-boundary.length), privBuf, 0, boundary.length);
		              }
		          }
              }
            }
   
            if (snooper != null) {
              snooper.setByteCount(totalRead);
              snooper.setLastError(err.toString());
              snooper.sendEvent();
            }
            if (out != null && actualRead > 0) {
              try {
                // Picks what goes to the file: only endFileBuf for a split marker; everything
                // except the last boundary.length bytes when the read is longer than the marker;
                // and the whole short read when no marker was found. A read of exactly the marker
                // length writes nothing here, because all of it is in privBuf.
                if(fileStreamEnd && streamEnd){
	              out.write(endFileBuf, 0, endFileBuf.length);
                }
                else if(actualRead > boundary.length){
                  out.write(buf, 0, (int)actualRead - boundary.length);
                }
                else if(actualRead < boundary.length && streamEnd != true){
                  out.write(buf, 0, (int)actualRead);
                }
              }
              catch( Exception fe)
              {
                readOk = false;
                done = true;
                err.append("Error writing file during file transfer :: " + fe.getMessage() + " -> " + f.m_uniqueId);
                // Ok, trash the file
                try {
                  out.close();
                  File f2 = new File(f.m_localFile);
                  f2.delete();
                }
                catch(Exception e)
                {
                  // nothing here;
                }
                out = null;
              }
            } //if
            else {
              // A read of zero bytes or -1, or a missing output file, ends the marker scan and
              // takes the bytes counted so far as the size.
              done = true;
              f.m_size = totalRead;
            }
          }
        }
        catch ( Exception e) {
          e.printStackTrace();
          done = true;
          readOk = false;
          err.append("Sockets error reading file :: " + e.getMessage() + " -> " + f.m_uniqueId);
        }
      } //while(!done);
    } //else != DIRECT
    // Get the ack back
    if (readAck && streamEnd != true) {
        try {
          long actualRead=0;
          if (buf == null) {
              buf = asysBytePooler.getPool().allocateBuffer(1);
          }
          // buf[0] is preset to 1 and the read repeats while zero bytes arrive; at end of stream
          // the read returns -1 and the byte stays 1, so a closed connection counts as a negative
          // ack just like a received 1.
          buf[0] = 1;
          while (actualRead == 0) {
            actualRead = in.read(buf, 0, 1);
          }
          if (buf[0] == 1) {
            readOk = false;
            err.append("Unknown file transfer error - negative ack received from partner. -> " + f.m_uniqueId);
          }
        }
        catch (Exception e) {
          readOk = false;
          err.append("Sockets error reading ack for file :: " + e.getMessage() + " -> " + f.m_uniqueId);
        }
    }
    if (buf != null) {
      // The buffer goes back to the pool at this one point, whichever path was taken; in the
      // DIRECT case without an ack it is still null.
      asysBytePooler.getPool().releaseBuffer(buf);
    }
    if (out != null) {
      try {
        out.close();
        out = null;
      }
      catch(Exception e) {
        readOk = false;
        err.append("Error close file during file transfer :: " + e.getMessage() + " -> " + f.m_uniqueId);
      }
    }
    if (bCheckFileSize) {
      // Runs after out is closed so length() sees every byte written; a mismatch deletes the file,
      // for socket reads and DIRECT copies alike.
      long actualSize = new File(f.m_localFile).length();
      if (f.m_size != actualSize) {
        readOk = false;
        err.append("File is corrupted (actual size is " + actualSize + ". -> " + f.m_uniqueId);
        File f2 = new File(f.m_localFile);
        f2.delete();
      }
    }
    if (snooper != null && !readOk) {
      snooper.setLastError(err.toString());
      snooper.sendEvent();
    }
    return readOk;
  } //readFile

  
  /**
   * Works like the other readFile for a known size, but appends to a stream the caller opened and
   * keeps open; readFiles uses it to merge several entries into one file. There is no marker mode:
   * with m_size 0 the buffer has length zero, the first read asks for zero bytes and returns 0,
   * and the loop ends with totalRead 0.
   */
  public static boolean readFile(InputStream in, FileOutputStream out, asysParmFile f, boolean readAck, StringBuffer err,
																							 asysTransmitSnooper snooper) {
		boolean readOk = true;
		f.setStream(null);
		int nBufferSize = 500 * 1024;
		boolean done = false;
		byte[]  buf = null;
		if (snooper != null) {
		  snooper.setTotalFiles(1);
		  snooper.setFileCount(1);
		  snooper.setSize(f.m_size);
		  snooper.setByteCount(0);
		  snooper.setLastError(err.toString());
		  snooper.sendEvent();
		}
		FileChannel fch_in = null;
		FileChannel fch_out = null;
		boolean bDirect = false;
		String DIRECT = "DIRECT:";
		if (f.m_srcFile.indexOf(DIRECT) >= 0) {
		  bDirect = true;
		}
		if (bDirect) {
		  String realFile = f.m_srcFile.substring(DIRECT.length());
		  try {
		    fch_in = new FileInputStream(realFile).getChannel();
		    // fch_out shares the caller's stream and is left open, because later entries may still
		    // be appended to it.
		    fch_out = out.getChannel();
		    // transferTo writes at fch_out's current position, so merged files land one after
		    // another in list order.
		    fch_in.transferTo(0, f.m_size, fch_out);
		    done = true;
		  }
		  catch(Exception e) {
		    done = true;
		    readOk = false;
		    err.append("DIRECT copy failure -> " + realFile + "(" + e.getMessage() + ")");
		  }
		  finally {
		    try {
		      if (fch_in != null) {
		        fch_in.close();
		      }
		    }
		    catch(Exception e) {
		      readOk = false;
		      err.append("DIRECT copy close failure -> " + realFile + "(" + e.getMessage() + ")");
		    }
		  }
		}
		else {
		  try {
		    if (f.m_size > nBufferSize) {
		      buf = asysBytePooler.getPool().allocateBuffer(nBufferSize);
		    }
		    else {
		      buf = asysBytePooler.getPool().allocateBuffer((int)f.m_size);
		    }
		  } catch (OutOfMemoryError oome) {
		    err.append("[Out of memory]");
		    readOk = false;
		    // On out of memory, the caller's stream is closed, the file named by m_localFile is
		    // deleted, and this entry's bytes are drained from in.
		    cleanReadError(in, f.m_size, out, f.m_localFile);
		    out = null;
		    done = true;
		  }
		  long totalRead = 0;
		  while (!done) {
		    try {
		      long toRead;
		      if (f.m_size - totalRead > nBufferSize) {
		        toRead = nBufferSize;
		      }
		      else {
		        toRead = f.m_size - totalRead;
		      }
		      long actualRead = 0;
		      if ((actualRead = in.read(buf, 0, (int)toRead)) > -1) {
		        totalRead += actualRead;
		        if (snooper != null) {
		          snooper.setByteCount(totalRead);
		          snooper.setLastError(err.toString());
		          snooper.sendEvent();
		        }
		        if (out != null && actualRead > 0) {
		          try {
		            out.write(buf, 0, (int)actualRead);
		          }
		          catch( Exception fe) {
		            readOk = false;
		            done = true;
		            err.append("Error writing file during file transfer :: " + fe.getMessage() + " -> " + f.m_uniqueId);
		            // Ok, trash the file
		            try {
		              out.close();
		              File f2 = new File(f.m_localFile);
		              f2.delete();
		            }
		            catch(Exception e)
		            {
		              // nothing here;
		            }
		            out = null;
		          }
		        }

		        if (totalRead >= f.m_size) {
		          done = true;
		        }
		      } //if
		      else {
		        done = true;
		        readOk = false;
		        err.append("Unexpected end of socket input when reading file. -> " + f.m_uniqueId);
		      }
		    }
		    catch ( Exception e) {
		      done = true;
		      readOk = false;
		      err.append("Sockets error reading file :: " + e.getMessage() + " -> " + f.m_uniqueId);
		    }
		  } //while(!done);
		} //else != DIRECT
		// Get the ack back
	    if (readAck) {
	      try {
	        long actualRead=0;
	        if (buf == null) {
	          buf = asysBytePooler.getPool().allocateBuffer(1);
	        }
	        buf[0] = 1;
	        while (actualRead == 0) {
	          actualRead = in.read(buf, 0, 1);
	        }
	        if (buf[0] == 1) {
	          readOk = false;
	          err.append("Unknown file transfer error - negative ack received from partner. -> " + f.m_uniqueId);
	        }
	      }
	      catch (Exception e) {
	        readOk = false;
	        err.append("Sockets error reading ack for file :: " + e.getMessage() + " -> " + f.m_uniqueId);
	      }
	    }
	    if (buf != null) {
	      asysBytePooler.getPool().releaseBuffer(buf);
	    }
	    if (snooper != null && !readOk) {
	      snooper.setLastError(err.toString());
	      snooper.sendEvent();
	    }
	    return readOk;
	  } //readFile
  
  /**
   * Receives every entry of l in list order from one stream, each sized by its m_size, then reads
   * one batch status byte. When the first entry's local name contains "MERGEFILETO", the part
   * after "##" names one file that takes all entries back to back and is checked against the sum
   * of their sizes. Otherwise each entry goes to its own m_localFile. Returns false if any file,
   * the merge target or the ack failed.
   */
  public static boolean readFiles(InputStream in, asysParmList l, StringBuffer err, asysTransmitSnooper snooper,
  																							  boolean bCheckFileSize) {
    boolean bAllOk = true;
    FileOutputStream fos = null;
    boolean isMerge = false;
    String localFileName = null;
    long totalFileSize = 0;
    long startTime = System.currentTimeMillis();
    for (int i=0; i< l.count(); i++) {
      asysParmFile f = (asysParmFile) l.get(i);
      // The sum is taken before each read, and the merge path never changes m_size, so it is the
      // length the merged file must reach.
      totalFileSize += f.m_size;
      // Only the first entry decides the mode; if the merge target cannot be created, isMerge
      // stays false and each entry is read into its own file.
      if( i==0 && f.m_localFile.indexOf("MERGEFILETO") > -1){
  	      String[] fName = f.m_localFile.split("##");
  		  try {
  			  localFileName = fName[1];
  			  fos = new FileOutputStream(new File(fName[1]));
  			  isMerge = true;
  		  } catch(Exception e) {
  		    err.append("Error creating local file in file transfer :: " + e.getMessage() + " -> " + f.m_uniqueId);
  		     bAllOk = false;
  		  }
      }
      if (snooper != null) {
        snooper.setTotalFiles(l.count());
        // The file count is the zero-based index, reported before the entry is read.
        snooper.setFileCount(i);
        snooper.setLastError(err.toString());
        snooper.sendEvent();
      }
      if(isMerge){
    	  // Both calls pass readAck false, so no per-file status byte is read inside a batch; the
    	  // single byte read after the loop matches the one sendFiles writes after its loop.
    	  if (!readFile(in, fos, f, false, err, snooper)) {
  	          bAllOk = false;
  	      }
      }
      else{
	      if (!readFile(in, f, false, err, snooper, bCheckFileSize)) {
	        bAllOk = false;
	      }
      }
    } //for
    
    if (isMerge && fos != null) {
        try {
  	      fos.close();
  	      fos = null;
        } catch(Exception e) {
  	       bAllOk = false;
  	       err.append("Error close file during file transfer :: " + e.getMessage() + " -> " + localFileName);
        }
    
	    if (bCheckFileSize && localFileName != null) {
		        long actualSize = new File(localFileName).length();
		        // A merged file whose length differs from the summed sizes is deleted whole.
		        if (totalFileSize != actualSize) {
		          bAllOk = false;
		          err.append("File is corrupted (actual size is " + actualSize + ". -> " + localFileName);
		          File f2 = new File(localFileName);
		          f2.delete();
		        }
	        }
    }
    // get last-ditch ack
    try {
      int actualRead=0;
      byte[] buf = asysBytePooler.getPool().allocateBuffer(5);
      // Same preset-to-1 rule as in readFile: end of stream is taken as a negative ack.
      buf[0] = 1;
      while (actualRead == 0) {
        actualRead = in.read(buf, 0, 1);
      }
      if (buf[0] == 1) {
        bAllOk = false;
        err.append("Unknown file transfer error - negative ack received from partner");
      }
      if (buf != null) {
        asysBytePooler.getPool().releaseBuffer(buf);
      }
    } catch(Exception e) {
      err.append("Error reading ack for file xfer :: " + e.getMessage());
      bAllOk = false;
    }
    if (snooper != null && !bAllOk) {
      snooper.setLastError(err.toString());
      snooper.sendEvent();
    }
    return bAllOk;
  } //readFiles

  /**
   * Handles a failed buffer allocation: closes and deletes the partial local file, then reads and
   * discards up to size single bytes so in is left past this file's data. It returns early at end
   * of stream and ignores any error. With size 0 nothing is drained.
   */
  private static void cleanReadError(InputStream in, long size, FileOutputStream fOut, String fName) {
    if (fOut != null) {
      try {
        fOut.close();
        File f = new File(fName);
        f.delete();
      }
      catch(Exception e) {
        // do nothing;
      }
    }
    // drain the remaining bytes of this file from the stream
    try {
      for (int i=0; i< size; i++) {
        int val = in.read();
        if (val == -1) {
          return;
        }
      }
    }
    catch(Exception e) {
      // do nothing
    }
  }

  /**
   * Sends one file from f.m_stream to out in chunks of at most 500 KB, flushing after each one,
   * then pads with zero bytes up to f.m_size and, if sendAck is set, writes a status byte. Errors
   * reading the source go to err and errors after the read go to sockErr, so callers can tell a
   * bad file from a broken connection. f.m_stream is closed and cleared before every return, so
   * the caller need not close it.
   */
  public static boolean sendFile(OutputStream out, asysParmFile f, boolean sendAck, StringBuffer err, StringBuffer sockErr,
  															   asysTransmitSnooper snooper) {
    boolean done = false;
    boolean sentOk = true;
    long bytesSent = 0;
    int nBufferSize = 500 * 1024;
    byte[] buf = null;
    boolean bDirect = false;
    String DIRECT = "DIRECT:";
    if (f.m_srcFile.indexOf(DIRECT) >= 0) {
      bDirect = true;
    }
    if (!bDirect) {
      try {
        if (f.m_size > nBufferSize) {
          buf = asysBytePooler.getPool().allocateBuffer(nBufferSize);
        }
        else {
          buf = asysBytePooler.getPool().allocateBuffer((int)f.m_size);
        }
      } catch (OutOfMemoryError oome) {
        err.append("[Out of memory]");
        sentOk = false;
        done = true;
      }
      if (snooper != null) {
        snooper.setTotalFiles(1);
        snooper.setFileCount(1);
        snooper.setSize(f.m_size);
        snooper.setByteCount(0);
        snooper.setLastError(err.toString());
        snooper.sendEvent();
      }
      while (!done) {
        // step records whether a failure came from reading the source (1) or from the work after
        // it (2), which picks err or sockErr in the catch.
        int step = 1;
        try {
          long bytesToRead;
          if (f.m_size - bytesSent > nBufferSize) {
            bytesToRead = nBufferSize;
          }
          else {
            bytesToRead = f.m_size - bytesSent;
          }
          step = 1;
          long bytesRead = f.m_stream.read(buf, 0, (int)bytesToRead);
          // A source shorter than m_size is an error, but the padding below still writes the
          // announced size.
          if (bytesRead < 0) {
            err.append("Unexpected end of file in transfer.  Expected file size = " + Long.toString(f.m_size) + " -> " + f.m_uniqueId);
            sentOk = false;
            done = true;
            continue;
          }
          step = 2;
          bytesSent += bytesRead;
          if (snooper != null) {
            snooper.setByteCount(bytesSent);
            snooper.setLastError(err.toString());
            snooper.sendEvent();
          }
          out.write(buf, 0, (int)bytesRead);
          out.flush();
          // might not be the end of file!
          if (bytesSent >= f.m_size) {
            done = true;
          }
        }
        catch ( Exception e) {
          if (step == 1) {
            err.append("Error sending file to socket :: " + e.getMessage() + " -> " + f.m_uniqueId);
          }
          else {
            sockErr.append("Error sending file to socket :: " + e.getMessage() + " -> " + f.m_uniqueId);
          }
          sentOk = false;
          done = true;
        }
        catch ( OutOfMemoryError me) {
          // An out-of-memory error during the loop closes the source and returns at once, with no
          // padding and no status byte.
          sockErr.append("Out of memory error sending file to socket -> " + f.m_uniqueId);
          sentOk = false;
          done = true;
            try {
              if (f.m_stream != null) {
                f.m_stream.close();
                f.m_stream = null;
              }
              out.flush();
            }
            catch( Exception e) {
              // do nothing
            }
          return sentOk;
        }
      } //while(!done);
      if (buf != null) {
        asysBytePooler.getPool().releaseBuffer(buf);
      }
      // pad the rest of the announced size with zeros
      while (bytesSent < f.m_size) {
        // The known-size readFile reads exactly m_size bytes, so after a short source or a failed
        // allocation these zeros keep the next file aligned; a failed write stops the padding.
        try {
          out.write(0);
          bytesSent++;
        }
        catch( Exception ex) {
          break;
        }
      }
    }
    else {
      // DIRECT sources send no data, only the optional status byte below, and the receiving
      // readFile copies the path itself.
      done = true;
      sentOk = true;
      bytesSent = f.m_size;
    } //else
    // 0 means success and 1 means failure, the values readFile checks.
    if (sendAck) {
      try {
        if (sentOk) {
          // request ack
         out.write(0);
        }
        else {
          // negative ack
          out.write(1);
        }
      }
      catch (Exception e) {
        // nothin
      }
    }
    try {
      if (f.m_stream != null) {
        f.m_stream.close();
        f.m_stream = null;
      }
       out.flush();
    }
    catch( Exception e) {
      // do nothing
    }
    if (snooper != null) {
      snooper.setLastError(err.toString());
      snooper.sendEvent();
    }
    return sentOk;
  } //sendFile

  /**
   * Sends every entry of l in order over one stream, waiting as sockRate asks before each entry
   * and bracketing each one with startData and dataSent, then writes one status byte for the
   * batch. Per-file errors collect in a local buffer that is dropped, so only sockErr reaches the
   * caller.
   */
  public static boolean sendFiles(OutputStream out, asysParmList l, asysSockRate sockRate, StringBuffer sockErr, asysTransmitSnooper snooper) {
    StringBuffer fileErr = new StringBuffer();
    boolean bAllOk = true;
    long startTime = System.currentTimeMillis();
    for (int i=0; i< l.count(); i++) {
      asysParmFile f = (asysParmFile) l.get(i);
      // waitSend gives a delay that is slept in milliseconds before the entry; an interrupted
      // sleep is ignored.
      int waitLen = sockRate.waitSend();
      if (waitLen > 0) {
        try {
          Thread.sleep(waitLen);
        }
        catch(Exception e) {
          // nothin'
        }
      }
      if (snooper != null) {
         snooper.setTotalFiles(l.count());
         snooper.setFileCount(i);
         snooper.setLastError(sockErr.toString());
         snooper.sendEvent();
      }
      // dataSent follows whatever sendFile returned, so sockRate sees every entry.
      sockRate.startData(f.m_size);
        if (!sendFile(out, f, false, fileErr, sockErr, snooper)) {
          bAllOk = false;
      }
      sockRate.dataSent();
    } //for
    try {
      if (bAllOk) {
        // 0 means every entry was sent; 1 means at least one failed, and readFiles treats end of
        // stream the same as 1.
        out.write(0);
      }
      else {
        // negative ack
        out.write(1);
      }
    }
    catch (Exception e) {
      sockErr.append("Error sending ack for file xfer :: " + e.getMessage());
      bAllOk = false;
    }
    if (!bAllOk && sockErr.length() == 0) {
      // only file-level failures, no socket error: report the batch as sent
      return true;
    }
    return bAllOk;
  } //sendFiles

  /**
   * Sends one file through channel with FileChannel.transferTo when f.m_stream is a
   * FileInputStream; any other stream goes to the stream-based sendFile, which then handles
   * padding, the status byte and cleanup itself. After a channel transfer, out carries the zero
   * padding up to m_size and the optional status byte.
   */
  public static boolean sendFile(SocketChannel channel, OutputStream out, asysParmFile f, boolean sendAck, StringBuffer err, StringBuffer sockErr, asysTransmitSnooper snooper) {
    boolean done = false;
    boolean sentOk = true;
    long bytesSent = 0;
    boolean bStreamTransfer = false;
    if (f.m_stream instanceof FileInputStream) {
      boolean bDirect = false;
      String DIRECT = "DIRECT:";
      if (f.m_srcFile.indexOf(DIRECT) >= 0) {
        bDirect = true;
      }
      if (bDirect) {
        // For DIRECT nothing is transferred, and setting bytesSent to m_size means no padding is
        // written either.
        done = true;
        sentOk = true;
        bytesSent = f.m_size;
      }
      // The snooper is set up only for file streams here; the delegated sendFile sets it up for
      // other streams.
      if (snooper != null) {
        snooper.setTotalFiles(1);
        snooper.setFileCount(1);
        snooper.setSize(f.m_size);
        snooper.setByteCount(0);
        snooper.setLastError(err.toString());
        snooper.sendEvent();
      }
    } else {
      bStreamTransfer = true;
    }
    try {
      if (!bStreamTransfer) {
        if (!done) {
          FileChannel in = ((FileInputStream)f.m_stream).getChannel();
          // transferTo may move fewer bytes than asked, so it repeats from the updated offset
          // until the file's length on disk has gone; it reads by absolute position and leaves the
          // stream's own position unchanged.
          while (bytesSent < in.size()) {
            bytesSent += in.transferTo(bytesSent, in.size() - bytesSent, channel);
          }
        }
      } else {
        sentOk = sendFile(out, f, sendAck, err, sockErr, snooper);
      }
    }
    catch (IOException e) {
      // I/O failures count as socket errors and anything else as a file error, the same split the
      // stream-based sendFile makes.
      sockErr.append("Error sending file to socket :: " + e.getMessage() + " -> " + f.m_uniqueId);
      sentOk = false;
      done = true;
    }
    catch (Exception e) {
      err.append("Error sending file to socket :: " + e.getMessage() + " -> " + f.m_uniqueId);
      sentOk = false;
      done = true;
    }
    // The delegated call has already padded, acked, closed the stream and reported, so none of
    // that is repeated.
    if (bStreamTransfer) return sentOk;
    if (out != null) {
      // pad the rest of the announced size with zeros
      while (bytesSent < f.m_size) {
        try {
          out.write(0);
          bytesSent++;
        }
        catch( Exception ex) {
          break;
        }
      }
      if (sendAck) {
        try {
          if (sentOk) {
            // request ack
            out.write(0);
          }
          else {
            // negative ack
            out.write(1);
          }
        }
        catch (Exception e) {
          // do nothing
        }
      }
    }
    try {
      if (f.m_stream != null) {
        f.m_stream.close();
        f.m_stream = null;
      }
       out.flush();
    }
    catch( Exception e) {
      // do nothing
    }
    if (snooper != null) {
      snooper.setLastError(err.toString());
      snooper.sendEvent();
    }
    return sentOk;
  } //sendFile

  /**
   * Channel counterpart of sendFiles with the same pacing, batch status byte and return rule,
   * sending each entry through the channel-based sendFile.
   */
  public static boolean sendFiles(SocketChannel channel, OutputStream out, asysParmList l, asysSockRate sockRate, StringBuffer sockErr, asysTransmitSnooper snooper) {
      StringBuffer fileErr = new StringBuffer();
      boolean bAllOk = true;
      long startTime = System.currentTimeMillis();
      for (int i=0; i< l.count(); i++) {
        asysParmFile f = (asysParmFile) l.get(i);
        int waitLen = sockRate.waitSend();
        if (waitLen > 0) {
          try {
            Thread.sleep(waitLen);
          }
          catch(Exception e) {
            // nothin'
          }
        }
        if (snooper != null) {
           snooper.setTotalFiles(l.count());
           snooper.setFileCount(i);
           snooper.setLastError(sockErr.toString());
           snooper.sendEvent();
        }
        sockRate.startData(f.m_size);
        if (!sendFile(channel, out, f, false, fileErr, sockErr, snooper)) {
          bAllOk = false;
        }
        sockRate.dataSent();
      } //for
    try {
      if (bAllOk) {
        out.write(0);
      }
      else {
        // negative ack
        out.write(1);
      }
    }
    catch (Exception e) {
      sockErr.append("Error sending ack for file xfer :: " + e.getMessage());
      bAllOk = false;
    }
    if (!bAllOk && sockErr.length() == 0) {
      // only file-level failures, no socket error: report the batch as sent
      return true;
    }
    return bAllOk;
  } //sendFiles

  /**
   * Returns actualRead when the last boundary.length bytes of buf match boundary, actualRead plus
   * the number of matched priv bytes when buf is shorter than the marker, or -1 on a mismatch.
   * With an 8-byte boundary and actualRead 3, i from 0 to 4 compares priv[6 - i] with boundary[i]
   * and i from 5 to 7 compares buf[i - 5], giving 8 when all of them match.
   */
  private static long countBoundary(byte[] priv, byte[] buf, long actualRead, byte[] boundary) {
	  // shortcut: the last five bytes read match the start of the boundary
	  if(actualRead >= boundary.length){
		if (buf[(int)actualRead-5] == boundary[0] && buf[(int)actualRead-4] == boundary[1] &&
		    buf[(int)actualRead-3] == boundary[2] && buf[(int)actualRead-2] == boundary[3] &&
		    buf[(int)actualRead-1] == boundary[4]) {
			return actualRead;
		}
	  }
	  int count = 0;
	  for(int i=0; i< boundary.length; i++){
    	if(actualRead >= boundary.length && buf[(int)actualRead-boundary.length+i] != boundary[i]){
    		return -1;
    	}
    	else if(actualRead < boundary.length && (boundary.length-i) <= actualRead && buf[(int)actualRead-boundary.length+i] != boundary[i]){
    		return -1;
    	}
    	else if(actualRead < boundary.length && (boundary.length-i) > actualRead && priv[boundary.length-i-2] != boundary[i]){
    		return -1;
    	}
    	else if(actualRead < boundary.length && (boundary.length-i) > actualRead && priv[boundary.length-i-2] == boundary[i]){
    		count++;
    	}
      }
	  return actualRead+count;
  }
} //asysSockBaseFiles
