/*
 * Moves one file's bytes across a socket connection. readFile pulls exactly parm.m_size bytes from
 * the input into a caller's output stream. sendFile pushes the bytes of a file or stream out,
 * either a declared count or until the stream ends. Both borrow a scratch buffer from the shared
 * asysBytePooler, report progress to an optional snooper as a one-file transfer, and append
 * failure text to the caller's errMsg instead of throwing. With wackReply set, sendFile ends with
 * one acknowledgement write, and readFile reads one byte after the data, where the value 1 (the
 * byte sendFile writes on failure) means the partner rejected the file.
 */
package com.melrelix.comm;

import com.melrelix.base.asysParmFile;
import com.melrelix.util.asysBytePooler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class asysSockBaseFileBytes {
    public asysSockBaseFileBytes() {
    }


    /**
     * Reads exactly parm.m_size bytes from in into out in chunks of at most 4096. For example, a
     * size of 10000 is read as 4096, 4096 and 1808 when every read is full, and short reads just
     * take more passes. Returns false, with text appended to errMsg, if the input ends early, a
     * read or write throws, or the partner's acknowledgement is 1.
     */
    public static boolean readFile(InputStream in,
                                   ByteArrayOutputStream out,
                                   asysParmFile parm,
                                   boolean wackReply,
                                   StringBuffer errMsg,
                                   asysTransmitSnooper snooper) {
        boolean reply = true;
        // The stream slot on parm is emptied; this direction reads only from in and writes only to
        // out.
        parm.setStream(null);
        // Discards anything already in out so that it ends up holding just this file's bytes.
        out.reset();
        byte[] buf = null;
        // No path in this method returns before the release below, so the pooled buffer always
        // goes back.
        buf = asysBytePooler.getPool().allocateBuffer(4096);
        long bytesRead = 0;
        boolean done = false;
        long numToRead;
        long bytesActuallyRead;

        // The first event announces a one-file transfer of m_size bytes with none done yet, and
        // passes on any error text the caller already put in errMsg.
        if (snooper != null) {
            snooper.setTotalFiles(1);
            snooper.setFileCount(1);
            snooper.setSize(parm.m_size);
            snooper.setByteCount(0);
            snooper.setLastError(errMsg.toString());
            snooper.sendEvent();
        }

        while (!done) {
            try {
                // Never asks for more than the bytes still owed, so data that follows this file on
                // the same input is left unread. With m_size of zero the count is zero, the read
                // returns 0, and the first pass ends the loop.
                if ((parm.m_size - bytesRead) > 4096) {
                    numToRead = 4096;
                }
                else {
                    numToRead = parm.m_size - bytesRead;
                }

                bytesActuallyRead = in.read(buf, 0, (int) numToRead);

                // -1 means the input ended before m_size bytes arrived. A zero-length read counts
                // as no progress and the loop simply tries again.
                if (bytesActuallyRead > -1) {
                    bytesRead += bytesActuallyRead;

                    if (snooper != null) {
                        snooper.setByteCount(bytesRead);
                        snooper.setLastError(errMsg.toString());
                        snooper.sendEvent();
                    }

                    try {
                        out.write(buf, 0, (int) bytesActuallyRead);
                    }
                    catch (Exception oe) {
                        reply = false;
                        errMsg.append("Error writing file during file transfer :: " +
                                      oe.getMessage() + " -> " +
                                      parm.m_uniqueId);
                        out = null;
                        done = true;
                    }
                    if (bytesRead >= parm.m_size) {
                        done = true;
                    }
                }
                else {
                    done = true;
                    reply = false;
                    errMsg.append("Unexpected end of socket input when reading file. -> " + parm.m_uniqueId);
                }
            }
            catch (Exception e) {
                System.out.println("asysSockBaseFileBytes.readFile() - 1 " + e.getMessage() + " -> " + parm.m_uniqueId);
                e.printStackTrace(System.out);
                done = true;
                reply = false;
                errMsg.append("Sockets error reading file :: " + e.getMessage() + " -> " + parm.m_uniqueId);
            }
        }

        // buf[0] is preset to 1, so an input that ends here (read returns -1) leaves 1 in place
        // and counts as a negative ack, while zero-length reads are retried. Only the first byte
        // is examined, and any value other than 1 counts as success.
        if (wackReply) {
            try {
                bytesActuallyRead = 0;
                buf[0] = (byte) 1;
                while (bytesActuallyRead == 0) {
                    bytesActuallyRead = in.read(buf, 0, 1);
                }

                if (buf[0] == (byte) 1) {
                    reply = false;
                    errMsg.append("Unknown file transfer error - negative ack received from partner. -> " + parm.m_uniqueId);
                }
            }
            catch (Exception e) {
                System.out.println("asysSockBaseFileBytes.readFile() - 2 " + e.getMessage() + " -> " + parm.m_uniqueId);
                e.printStackTrace(System.out);
                reply = false;
                errMsg.append("Sockets error reading ack for file :: " + e.getMessage() + " -> " + parm.m_uniqueId);
            }
        }

        // Returns the pooled buffer whether the transfer succeeded or failed.
        if (buf != null) {
            asysBytePooler.getPool().releaseBuffer(buf);
        }

        // Only a failure gets a closing event carrying the full error text; on success the last
        // progress event already shows all m_size bytes.
        if (snooper != null) {
            if (!reply) {
                snooper.setLastError(errMsg.toString());
                snooper.sendEvent();
            }
        }

        return reply;
    }


    /**
     * Same transfer as the ByteArrayOutputStream overload, but for any OutputStream. out is not
     * cleared first, so the file's bytes follow whatever the stream already received.
     */
    public static boolean readFile(InputStream in,
                                   OutputStream out,
                                   asysParmFile parm,
                                   boolean wackReply,
                                   StringBuffer errMsg,
                                   asysTransmitSnooper snooper) {
        boolean reply = true;
        parm.setStream(null);
        byte[] buf = null;
        buf = asysBytePooler.getPool().allocateBuffer(4096);
        long bytesRead = 0;
        boolean done = false;
        long numToRead;
        long bytesActuallyRead;

        if (snooper != null) {
            snooper.setTotalFiles(1);
            snooper.setFileCount(1);
            snooper.setSize(parm.m_size);
            snooper.setByteCount(0);
            snooper.setLastError(errMsg.toString());
            snooper.sendEvent();
        }

        while (!done) {
            try {
                if ((parm.m_size - bytesRead) > 4096) {
                    numToRead = 4096;
                }
                else {
                    numToRead = parm.m_size - bytesRead;
                }

                bytesActuallyRead = in.read(buf, 0, (int) numToRead);

                if (bytesActuallyRead > -1) {
                    bytesRead += bytesActuallyRead;

                    if (snooper != null) {
                        snooper.setByteCount(bytesRead);
                        snooper.setLastError(errMsg.toString());
                        snooper.sendEvent();
                    }

                    try {
                        out.write(buf, 0, (int) bytesActuallyRead);
                    }
                    catch (Exception oe) {
                        reply = false;
                        errMsg.append("Error writing file during file transfer :: " +
                                      oe.getMessage() + " -> " +
                                      parm.m_uniqueId);
                        out = null;
                        done = true;
                    }
                    if (bytesRead >= parm.m_size) {
                        done = true;
                    }
                }
                else {
                    done = true;
                    reply = false;
                    errMsg.append("Unexpected end of socket input when reading file. -> " + parm.m_uniqueId);
                }
            }
            catch (Exception e) {
                System.out.println("asysSockBaseFileBytes.readFile() - 1 " + e.getMessage() + " -> " + parm.m_uniqueId);
                e.printStackTrace(System.out);
                done = true;
                reply = false;
                errMsg.append("Sockets error reading file :: " + e.getMessage() + " -> " + parm.m_uniqueId);
            }
        }

        // Same one-byte acknowledgement check as the other overload, where an input that has ended
        // also counts as a negative ack.
        if (wackReply) {
            try {
                bytesActuallyRead = 0;
                buf[0] = (byte) 1;
                while (bytesActuallyRead == 0) {
                    bytesActuallyRead = in.read(buf, 0, 1);
                }

                if (buf[0] == (byte) 1) {
                    reply = false;
                    errMsg.append("Unknown file transfer error - negative ack received from partner. -> " + parm.m_uniqueId);
                }
            }
            catch (Exception e) {
                System.out.println("asysSockBaseFileBytes.readFile() - 2 " + e.getMessage() + " -> " + parm.m_uniqueId);
                e.printStackTrace(System.out);
                reply = false;
                errMsg.append("Sockets error reading ack for file :: " + e.getMessage() + " -> " + parm.m_uniqueId);
            }
        }

        if (buf != null) {
            asysBytePooler.getPool().releaseBuffer(buf);
        }

        if (snooper != null) {
            if (!reply) {
                snooper.setLastError(errMsg.toString());
                snooper.sendEvent();
            }
        }

        return reply;
    }


    /**
     * Sends the bytes of in to out. With parm.m_size above zero it sends exactly that many;
     * otherwise it sends until in ends and then records the count in parm.m_size. Returns false,
     * with text appended to errMsg, on a read or write exception, on an early end in size mode, or
     * when nothing at all was sent.
     */
    public static boolean sendFile(OutputStream out,
                                   InputStream in,
                                   asysParmFile parm,
                                   boolean wackReply,
                                   StringBuffer errMsg,
                                   asysTransmitSnooper snooper)
    {
        boolean fromStream = false;

        // All three branches store in as parm's stream, which the loop below reads from; only a
        // ByteArrayInputStream is rewound first.
        if (in instanceof FileInputStream) {
            parm.m_stream = in;
        }
        else if (in instanceof ByteArrayInputStream) {
            parm.m_stream = in;
            // reset moves a byte array stream back to its mark, which is the start unless a mark
            // was set, so bytes consumed earlier are sent again. A failure here is only printed.
            try {
                ((ByteArrayInputStream) in).reset();
            }
            catch (Exception ie) {
                ie.printStackTrace();
            }
        }
        else {
            parm.m_stream = in;
        }

        // Chunks here are 10000 bytes against 4096 in readFile; the sizes need not match, because
        // each side loops until its own count is met.
        byte buf[] = asysBytePooler.getPool().allocateBuffer(10000);
        long bytesRead = 0;
        boolean done = false;
        long numToRead;
        long bytesActuallyRead;
        boolean reply = true;

        if (snooper != null) {
            snooper.setTotalFiles(1);
            snooper.setFileCount(1);
            // Without a declared size the total is not yet known, so the snooper is given
            // Long.MAX_VALUE as its size.
            if (parm.m_size > 0) {
                snooper.setSize(parm.m_size);
            }
            else {
                snooper.setSize(Long.MAX_VALUE);
            }
            snooper.setByteCount(0);
            snooper.setLastError(errMsg.toString());
            snooper.sendEvent();
        }

        while (!done) {
            try {
                // m_size is tested on every pass, and a zero or negative value selects stream
                // mode. For example, a size of 25000 with full reads goes out as 10000, 10000 and
                // 5000.
                if (parm.m_size > 0) { // size mode

                    if ((parm.m_size - bytesRead) > 10000) {
                        numToRead = 10000;
                    }
                    else {
                        numToRead = parm.m_size - bytesRead;
                    }

                    bytesActuallyRead = parm.m_stream.read(buf, 0, (int) numToRead);

                    // In size mode an end of stream before the declared size counts as truncation;
                    // a short read just continues on the next pass.
                    if (bytesActuallyRead < 0) {
                        errMsg.append("Unexpected end of file in transfer.  Expected file size = " + Long.toString(parm.m_size) + " -> " + parm.m_uniqueId);
                        reply = false;
                        done = true;
                        continue;
                    }
                    else {
                        bytesRead += bytesActuallyRead;

                        if (snooper != null) {
                            snooper.setByteCount(bytesRead);
                            snooper.setLastError(errMsg.toString());
                            snooper.sendEvent();
                        }

                        // Each chunk is flushed right away, so the partner can read it without
                        // waiting for a later write.
                        out.write(buf, 0, (int) bytesActuallyRead);
                        out.flush();

                        if (bytesRead >= parm.m_size) {
                            done = true;
                        }
                    }
                }
                else { // stream mode
                    // fromStream later picks the acknowledgement: a stream-mode success sends the
                    // unique id's bytes instead of a single 0 byte.
                    fromStream = true;
                    bytesActuallyRead = parm.m_stream.read(buf);
                    if (bytesActuallyRead > -1) {
                        bytesRead += bytesActuallyRead;
                        if (snooper != null) {
                            snooper.setByteCount(bytesRead);
                            snooper.setLastError(errMsg.toString());
                            snooper.sendEvent();
                        }
                        out.write(buf, 0, (int) bytesActuallyRead);
                        out.flush();
                    }
                    else {
                        done = true;
                        // The byte count becomes the file size, so a stream that was empty from
                        // the start sets m_size to 0 and takes the zero-size failure path below.
                        parm.m_size = bytesRead;
                    }
                }
            }
            catch (Exception e) {
                System.out.println("asysSockBaseFileBytes.sendFile() - 0 " + e.getMessage() + " -> " + parm.m_uniqueId);
                e.printStackTrace(System.out);
                errMsg.append("Error sending file to socket :: " + e.getMessage() + " -> " + parm.m_uniqueId);
                reply = false;
                done = true;
            }
        }

        // Zero bytes is treated as failure. This early return skips releasing the pooled buffer;
        // with an ack it writes the failure byte first.
        if (parm.m_size == 0) {
            errMsg.append("Unexpected end of file in transfer.  putfile size = " + Long.toString(parm.m_size) + " -> " + parm.m_uniqueId);
            reply = false;
            done = true;
            if (wackReply) {
                try {
                    out.write(1);
                }
                catch (Exception ie) {
                    System.out.println("asysSockBaseFileBytes.sendFile() - 2 " + ie.getMessage() + " -> " + parm.m_uniqueId);
                    ie.printStackTrace(System.out);
                }
            }
            return false;
        }

        if (buf != null) {
            asysBytePooler.getPool().releaseBuffer(buf);
        }
        if (reply) {
            // Only a size-mode early end of stream leaves bytes unsent, and that sets reply to
            // false, so when reply is true this padding normally writes nothing.
            while ( bytesRead < parm.m_size) {
                try {
                    out.write(0);
                    bytesRead += 1;
                }
                catch (Exception e) {

                    System.out.println("asysSockBaseFileBytes.sendFile() - 1 " + e.getMessage() + " -> " +  parm.m_uniqueId);
                    e.printStackTrace(System.out);

                    break;
                }
            }
          }

        // The acknowledgement is the unique id's bytes in the platform default charset for a
        // stream-mode success, 0 for a size-mode success, and 1 for failure. A failure to write it
        // is only printed and does not change the return value.
        if (wackReply) {
            try {
                if (reply && fromStream) {
                    out.write(parm.m_uniqueId.getBytes());
                }
                else if (reply) {
                    out.write(0);
                }
                else {
                    out.write(1);
                }
            }
            catch (Exception ie) {
                System.out.println("asysSockBaseFileBytes.sendFile() - 2 " + ie.getMessage() + " -> " + parm.m_uniqueId);
                ie.printStackTrace(System.out);
            }
        }

        // Unlike readFile, a closing event goes out on success as well, carrying whatever errMsg
        // holds; only the zero-size early return skips it.
        if (snooper != null) {
            snooper.setLastError(errMsg.toString());
            snooper.sendEvent();
        }
        return reply;
    }


}
