/*
 * Spools the rows of a list result: up to MAX_MEMORY rows are kept in m_items, and once that many
 * are held, those rows and every later row are written to a file named after the integer id. Each
 * row is stored as its columns joined by "$#@!" and padded or cut to exactly m_rowSize chars, so a
 * record is found by skipping whole records. Callers add rows with addRow, then call setLastRow to
 * close the writer, then page with getRows. getRows waits for setLastRow and loads the requested
 * window through moveToMemory. close releases the reader and writer and deletes the spool file if
 * one was opened.
 */
package com.melrelix.util;

import com.melrelix.agents.comm.asysAgentComm;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Vector;

public class asysListSpool {
	/**
	 * Static, so the limit is shared by every spool, and setMaxMemory changes it for all of them.
	 */
	private static int MAX_MEMORY = 250;

	public asysParmVector m_colList;
	public asysParmVector m_colClass;
	public Vector m_items = new Vector();
	public String m_lastError = "";
	public String m_authFilter = "";
	public String m_listId = "";
	public int m_intId = 0;
	public int m_total = 0;
	public int m_curPos = 0;

	private boolean m_stillWriting = true;
	private int m_curFilePos = 0;
	private int m_firstMemRow = 0;
	private String m_listFile = "";
	private int m_rowSize = 0;
	private FileWriter m_writer = null;
	private FileReader m_reader = null;
	private boolean m_fileExists = false;

	public asysListSpool(String listDir, int intId, String fullId, int maxRowSize, String authFilter) {
		m_listFile = listDir + "/" + Integer.toString(intId) + ".lst";
		m_rowSize = maxRowSize;
		m_authFilter = authFilter;
		m_intId = intId;
		m_listId = fullId;
	}

	public void setColInfo(asysParmVector colList, asysParmVector colClass) {
		m_colList = colList;
		m_colClass = colClass;
		// Example: with 3 column classes this adds (3+2)*4 = 20 chars and the next line adds 3*6 =
		// 18, so a base row size of 100 becomes 138.
		m_rowSize += (m_colClass.count() + 2) * 4;		// 4 separator chars for each element, including 2 extra elements
		m_rowSize += m_colClass.count() * 6;				// extra padding for each column
	}

	public void setMaxMemory(String memcache) {
		try {
			// A value that is not an integer leaves the previous limit unchanged.
			MAX_MEMORY = Integer.parseInt(memcache);
		}
		catch (NumberFormatException e) {}
	}

   public boolean addRow(asysParmVector row) {
      boolean ret = false;

      // Counted even when the write below fails; getRows checks its ranges against this total.
      m_total++;
      if (m_items.size() >= MAX_MEMORY) {
         // On the first overflow, every buffered row is written before the new one, so file order
         // matches insertion order and record numbers equal row numbers.
         if (m_writer == null) {
         // we are over MAX memory, write everything out now
            if (newWriter()) {
               m_fileExists = true;
               for (int i=0; i<m_items.size(); i++) {
                  ret = writeLine((asysParmVector)m_items.elementAt(i));
                  if (!ret)
                     break;
               }

               // The new row is written only if every buffered row was written.
               if (ret)
                  ret = writeLine(row);
         		return ret;
            }
         }
         else {
            ret = writeLine(row);
         }
      }
      else {
         m_items.addElement(row);
         ret = true;
      }
      return ret;
   }

   public void setLastRow() {
      // we have written everything now
      m_stillWriting = false;
      stopWriter();
   }

   public asysParmResult getRows(int start, int count) {
      asysParmResult ret = null;

      // Polls every 100 ms until setLastRow has cleared m_stillWriting.
      waitTillDone();

      // A window reaching past the last added row yields null, as does a failed load.
      if (start + count <= m_total) {
         if (moveToMemory(start, count)) {
            ret = new asysParmResult();
            ret.m_colClass = m_colClass;
            ret.m_colList = m_colClass;
            for (int i=0; i<count; i++) {
               // Turns the absolute row number into a position in the window that starts at
               // m_firstMemRow.
               asysParmVector row = (asysParmVector)m_items.elementAt(start - m_firstMemRow + i);
               ret.add(row);
            }
         }
      }
      return ret;
   }

   public void close() {
      if (m_writer != null)
         stopWriter();
      if (m_reader != null)
         stopReader();
      // Set only when newWriter opened the spool file, so a list held wholly in memory deletes
      // nothing.
      if (m_fileExists) {
			try {
				// delete list file
				File f = new File(m_listFile);
				f.delete();
			}
			catch (Exception e) {m_lastError = e.getMessage();}
      }
   }

   private void waitTillDone() {
      while (m_stillWriting) {
         try {Thread.sleep(100);}
         catch (Exception e) {}
      }
   }

   private boolean newWriter() {
      try {
         // make sure list directory exists
         String spoolDir = m_listFile;
         int pos = spoolDir.lastIndexOf("/");
         if (pos > 0)
            spoolDir = spoolDir.substring(0, pos);

         File abstractFile = new File(spoolDir);

         if (!abstractFile.exists())
         	abstractFile.mkdirs();
         
         if(asysAgentComm.m_bCheckFilePermission==true) {
	         File tmp = new File(m_listFile);
	        
	         if(tmp.exists()==true && tmp.canRead()==false) {
	        	 System.out.println("Warning File permission denied : "+ tmp.getAbsolutePath());
	        	 tmp.setReadable(true);
	        	 tmp.setWritable(true);
	        	 tmp.setExecutable(true);
	         }
         }

			// Opened in overwrite mode, so an older file for the same id is truncated.
			m_writer = new FileWriter(m_listFile, false);
			return true;
      }
      catch (Exception e) {
         m_lastError = e.getMessage();
			return false;
      }
   }

   private void stopWriter() {
      try {
         m_writer.flush();
         m_writer.close();
      }
      catch (Exception e) {
         m_lastError = e.getMessage();
      }
      m_writer = null;
   }

   private boolean writeLine(asysParmVector line) {
      try {
         StringBuffer sb = new StringBuffer();
         char[] chs = new char[m_rowSize];
         for (int i=0; i<line.count(); i++) {
            String scol = line.get(i);
            sb.append(scol);
            sb.append("$#@!");
         }

         // Pads with null chars or cuts, so every record is exactly m_rowSize chars and can be
         // skipped by size.
         sb.setLength(m_rowSize);
         sb.toString().getChars(0, m_rowSize, chs, 0);

         m_writer.write(chs);
         return true;
      }
      catch (Exception e) {
         m_lastError = e.getMessage();
         return false;
      }
	}

   /**
    * The current window is reused when it covers start through start+count; otherwise it is
    * cleared and refilled from the file.
    */
   private boolean moveToMemory(int start, int count) {
	   boolean ret = false;

	   try {
	      // if the required records are already in memory, use it
	      if (start >= m_firstMemRow && count <= m_items.size() - (start - m_firstMemRow))
	         return true;

	      // if not, reclaim memory
	      m_items.removeAllElements();

	      // now load the required number of records into memory
	      char[] chs = new char[m_rowSize];

	      // A reader only moves forward, so a start before the current record reopens the file at
	      // record 0.
	      if (m_reader != null && start < m_curFilePos) {
	         m_reader.close();
	         m_reader = null;
	      }

	      if (m_reader == null) {
	         m_reader = new FileReader(m_listFile);
	         m_curFilePos = 0;
	      }

         // Example: with the reader at record 5 and start 12, seven records of m_rowSize chars are
         // skipped.
         int skipRecs = start-m_curFilePos;
         for (int i=0; i<skipRecs; i++) {
            m_reader.skip(m_rowSize);
            m_curFilePos++;
         }

         m_firstMemRow = start;
			for (int i=0; i<count; i++) {
				m_reader.read(chs);
				m_curFilePos++;

	         m_items.addElement(parseRecord(chs));
			}

			ret = true;
	   }
	   catch (Exception e) {
	      m_lastError = e.getMessage();
	   }
      return ret;
   }

   private void stopReader() {
      try {
         m_reader.close();
      }
      catch (Exception e) {
         m_lastError = e.getMessage();
      }
      m_reader = null;
   }

   private asysParmVector parseRecord(char[] chs) {
      // each record holds the columns plus two extra fields, separated by "$#@!"
      String src = new String(chs);
      // Reads the column count plus two extra fields; the padding after the last separator is
      // dropped.
      int cols = m_colList.count() + 2;
      asysParmVector ret = new asysParmVector();
      for (int i=0; i<cols; i++) {
         int pos = src.indexOf("$#@!");
         ret.add(src.substring(0, pos));
         src = src.substring(pos + 4, src.length());
      }

      return ret;
   }
}
